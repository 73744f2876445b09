/*
 * Defines a harmful effect whose tick check is always true, so it requests a tick every game tick
 * but adds no tick logic itself.
 */
package com.teldavo.cultivation.cultivation.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public class PalmThunderStunEffect extends MobEffect {
    public PalmThunderStunEffect() {
        super(MobEffectCategory.HARMFUL, 0xD9CCFF);
    }

    @Override public boolean m_6584_(int duration, int amplifier) { return true; }
}
