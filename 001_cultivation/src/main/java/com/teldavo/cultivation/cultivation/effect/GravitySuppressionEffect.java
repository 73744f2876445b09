/*
 * Defines a harmful effect whose tick check is always true, so it asks for a tick on every game
 * tick, though it adds no tick logic itself.
 */
package com.teldavo.cultivation.cultivation.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

/**
 * 重力镇压 debuff.
 */
public class GravitySuppressionEffect extends MobEffect {
    public GravitySuppressionEffect() {
        super(MobEffectCategory.HARMFUL, 0xCCAA66);
    }

    @Override
    public boolean m_6584_(int duration, int amplifier) {
        return true;
    }
}
