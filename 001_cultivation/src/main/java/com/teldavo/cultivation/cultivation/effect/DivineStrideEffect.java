/*
 * Defines a beneficial effect with no attribute modifiers whose tick check is always false, so its
 * per-tick hook never runs.
 */
package com.teldavo.cultivation.cultivation.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public class DivineStrideEffect extends MobEffect {
    public DivineStrideEffect() {
        super(MobEffectCategory.BENEFICIAL, 0x88CCFF);
    }

    @Override
    public boolean m_6584_(int duration, int amplifier) {
        return false; // 不做定期伤害/回复
    }
}
