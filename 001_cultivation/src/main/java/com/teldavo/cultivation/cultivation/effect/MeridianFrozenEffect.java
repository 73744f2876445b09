/*
 * Defines a harmful effect with no attribute modifiers whose tick check is always false, so its
 * per-tick hook never runs.
 */
package com.teldavo.cultivation.cultivation.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public class MeridianFrozenEffect extends MobEffect {
    public MeridianFrozenEffect() {
        super(MobEffectCategory.HARMFUL, 0xB8E0FF);
    }
    @Override public boolean m_6584_(int duration, int amplifier) { return false; }
}
