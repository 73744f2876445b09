/*
 * A beneficial mob effect with a fixed colour whose m_6584_ override answers false for every
 * duration and level.
 */
package com.teldavo.cultivation.cultivation.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public class JadeArmorBodyEffect extends MobEffect {
	public JadeArmorBodyEffect() {
		super(MobEffectCategory.BENEFICIAL, 0x7fe7ff);
	}

	@Override
	public boolean m_6584_(int duration, int level) {
		return false;
	}
}
