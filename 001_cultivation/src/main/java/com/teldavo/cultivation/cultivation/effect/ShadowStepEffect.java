/*
 * Defines a beneficial effect with no attribute modifiers whose tick check is always false, so its
 * per-tick hook never runs.
 */
package com.teldavo.cultivation.cultivation.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public class ShadowStepEffect extends MobEffect {
    public ShadowStepEffect() {
        super(MobEffectCategory.BENEFICIAL, 0x6020A0);
    }

    @Override
    public boolean m_6584_(int duration, int amplifier) {
        return false;
    }
}
