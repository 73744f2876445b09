/*
 * A harmful mob effect with no behaviour of its own, coloured by the caller's argument.
 */
package com.teldavo.cultivation.cultivation.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public final class BindingControlEffect extends MobEffect {
	public BindingControlEffect(int color) {
		super(MobEffectCategory.HARMFUL, color);
	}
}
