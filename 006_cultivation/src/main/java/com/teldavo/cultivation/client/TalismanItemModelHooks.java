/*
 * On the client, after model baking, swaps the inventory models of two talisman items for
 * InscribedTalismanBakedModel wrappers around the baked originals.
 */
package com.teldavo.cultivation.client;

import com.teldavo.cultivation.client.model.InscribedTalismanBakedModel;
import com.teldavo.cultivation.item.talisman.InscribedTalismanItem;

import java.util.List;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation", bus = Mod.EventBusSubscriber.Bus.MOD,
        value = Dist.CLIENT)
public final class TalismanItemModelHooks {
    private static final ModelResourceLocation MODEL =
            new ModelResourceLocation(InscribedTalismanItem.REGISTRY_ID, "inventory");

    private TalismanItemModelHooks() {
    }

    @SubscribeEvent
    public static void onModifyBakingResult(ModelEvent.ModifyBakingResult event) {
        // Both keys use the "inventory" variant, which selects each item's inventory model.
        for (ModelResourceLocation key : List.of(
                MODEL,
                new ModelResourceLocation(new ResourceLocation("teldavo_cultivation", "beast_talisman"), "inventory"))) {
            BakedModel current = event.getModels().get(key);
            // A key with no baked model is skipped, and a model that is already an
            // InscribedTalismanBakedModel is left alone so it is never wrapped twice.
            if (current != null && !(current instanceof InscribedTalismanBakedModel)) {
                // Replacing the entry in the event's map makes the wrapper the model used for that
                // key.
                event.getModels().put(key, new InscribedTalismanBakedModel(current));
            }
        }
    }
}
