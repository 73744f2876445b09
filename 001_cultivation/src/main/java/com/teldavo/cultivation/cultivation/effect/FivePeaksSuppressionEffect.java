/*
 * Registers a harmful effect with a gold tint, with no attribute modifiers and no tick logic of
 * its own.
 */
package com.teldavo.cultivation.cultivation.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public final class FivePeaksSuppressionEffect extends MobEffect {
    public FivePeaksSuppressionEffect() {
        super(MobEffectCategory.HARMFUL, 0xC99632);
    }
}
