/*
 * Wraps the baked inventory model for InscribedTalismanItem.REGISTRY_ID in an
 * InscribedTalismanBakedModel once model baking finishes, on the client only. A missing model is
 * left alone, and a model that is already wrapped is skipped, so the event firing again never
 * nests wrappers.
 */
package com.teldavo.cultivation.client;

import com.teldavo.cultivation.client.model.InscribedTalismanBakedModel;
import com.teldavo.cultivation.item.talisman.InscribedTalismanItem;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class TalismanItemModelHooks {
	/**
	 * Key into the baking result map, using the item's "inventory" variant.
	 */
	private static final ModelResourceLocation MODEL = new ModelResourceLocation(
		InscribedTalismanItem.REGISTRY_ID,
		"inventory"
	);

	private TalismanItemModelHooks() {
	}

	@SubscribeEvent
	public static void onModifyBakingResult(ModelEvent.ModifyBakingResult event) {
		BakedModel current = event.getModels().get(MODEL);
		if (current == null || current instanceof InscribedTalismanBakedModel) {
			return;
		}
		event.getModels().put(MODEL, new InscribedTalismanBakedModel(current));
	}
}
