/*
 * Registers a beneficial effect with a dark red tint, with no attribute modifiers and no tick
 * logic of its own.
 */
package com.teldavo.cultivation.cultivation.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public final class KillingIntentEffect extends MobEffect {
    public KillingIntentEffect() {
        super(MobEffectCategory.BENEFICIAL, 0x8B0018);
    }
}
