/*
 * Defines a beneficial effect with no attribute modifiers whose tick check is always false, so its
 * per-tick hook never runs.
 */
package com.teldavo.cultivation.cultivation.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public class TimeStasisFlowEffect extends MobEffect {
    public TimeStasisFlowEffect() {
        super(MobEffectCategory.BENEFICIAL, 0xDDE8FF);
    }

    @Override
    public boolean m_6584_(int duration, int amplifier) {
        return false;
    }
}
