/*
 * A harmful mob effect with a fixed colour and no overridden behaviour.
 */
package com.teldavo.cultivation.cultivation.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public final class HungryGhostEffect extends MobEffect {
	public HungryGhostEffect() {
		super(MobEffectCategory.HARMFUL, 0x7a7d44);
	}
}
