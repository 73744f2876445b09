/*
 * Registers a beneficial effect with a teal tint, with no attribute modifiers and no tick logic of
 * its own.
 */
package com.teldavo.cultivation.cultivation.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public class InverseFiveElementsEffect extends MobEffect {
    public InverseFiveElementsEffect() {
        super(MobEffectCategory.BENEFICIAL, 0x84F0E1);
    }
}
