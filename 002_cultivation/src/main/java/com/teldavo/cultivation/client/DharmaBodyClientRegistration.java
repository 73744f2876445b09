/*
 * Registers on the client mod bus the classic and slim Dharma body model layers and a resource
 * reload listener that calls DharmaBodyClientEffects.onResourceReload. Each handler runs when its
 * registration event fires.
 */
package com.teldavo.cultivation.client;

import com.teldavo.cultivation.client.model.DharmaBodyModel;

import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-only mod-bus registration for the Dharma body model layers and the
 * client effect resource reload hook.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class DharmaBodyClientRegistration {
    private DharmaBodyClientRegistration() {
    }

    @SubscribeEvent
    public static void onRegisterLayerDefinitions(EntityRenderersEvent.RegisterLayerDefinitions event) {
        // Each layer location is paired with its own factory, so the classic and slim definitions
        // are built separately.
        event.registerLayerDefinition(DharmaBodyModel.CLASSIC_LAYER_LOCATION, DharmaBodyModel::createClassicLayer);
        event.registerLayerDefinition(DharmaBodyModel.SLIM_LAYER_LOCATION, DharmaBodyModel::createSlimLayer);
    }

    @SubscribeEvent
    public static void onRegisterReloadListener(RegisterClientReloadListenersEvent event) {
        // Notify the client effects whenever resources are reloaded.
        event.registerReloadListener((ResourceManagerReloadListener) resourceManager ->
                DharmaBodyClientEffects.onResourceReload());
    }
}
