/*
 * A mob effect whose category and colour depend on the flesh flag, and which gives the client a
 * DemonHatredClient.Renderer.
 */
package com.teldavo.cultivation.cultivation.effect;

import com.teldavo.cultivation.client.DemonHatredClient;

import java.util.function.Consumer;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraftforge.client.extensions.common.IClientMobEffectExtensions;

public final class DemonHatredEffect extends MobEffect {
	public DemonHatredEffect(boolean flesh) {
		// If flesh is true, the effect is NEUTRAL with colour 0xbc4263; if false, it is HARMFUL
		// with colour 0xc17938.
		super(flesh ? MobEffectCategory.NEUTRAL : MobEffectCategory.HARMFUL, flesh ? 0xbc4263 : 0xc17938);
	}

	@Override
    public void initializeClient(Consumer<IClientMobEffectExtensions> consumer) {
    	consumer.accept(new DemonHatredClient.Renderer());
    }
}
