/*
 * Defines a beneficial effect with no attribute modifiers whose tick check is always false, so its
 * per-tick hook never runs.
 */
package com.teldavo.cultivation.cultivation.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public class ClearMindEffect extends MobEffect {
    public ClearMindEffect() {
        super(MobEffectCategory.BENEFICIAL, 0x80E0FF);
    }

    @Override
    public boolean m_6584_(int duration, int amplifier) {
        // 不使用定期伤害/回复
        return false;
    }
}
