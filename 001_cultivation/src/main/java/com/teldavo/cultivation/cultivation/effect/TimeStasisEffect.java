package com.teldavo.cultivation.cultivation.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

/**
 * Non-periodic, so the effect itself never runs an effect tick.
 */
public class TimeStasisEffect extends MobEffect {
    public TimeStasisEffect() {
        super(MobEffectCategory.HARMFUL, 0xBFC4CC);
    }

    @Override
    public boolean m_6584_(int duration, int amplifier) {
        return false;
    }
}
