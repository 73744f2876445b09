/*
 * Clears a mob's proposed target and, for behavior targets, also cancels the target-change event.
 */
package com.teldavo.cultivation.event;

import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;

final class TargetRejection {
	private TargetRejection() {
	}

	static void reject(LivingChangeTargetEvent event) {
		event.setNewTarget(null);
		if (event.getTargetType() == LivingChangeTargetEvent.LivingTargetType.BEHAVIOR_TARGET)
			event.setCanceled(true);
	}
}
