/*
 * Registers a harmful effect with a pale blue tint, with no attribute modifiers and no tick logic
 * of its own.
 */
package com.teldavo.cultivation.cultivation.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public final class PermafrostChillEffect extends MobEffect {
    public PermafrostChillEffect() {
        super(MobEffectCategory.HARMFUL, 0x8FD8F0);
    }
}
