/*
 * Registers a beneficial effect with a red tint, with no attribute modifiers and no tick logic of
 * its own.
 */
package com.teldavo.cultivation.cultivation.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public final class BloodIgnitionEffect extends MobEffect {
    public BloodIgnitionEffect() {
        super(MobEffectCategory.BENEFICIAL, 0xD7262E);
    }
}
