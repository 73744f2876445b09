/*
 * Registers a client reload listener on the mod bus that calls HantianClient.clear whenever client
 * resources reload.
 */
package com.teldavo.cultivation.client.hantian;

import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class HantianResources {
    private HantianResources() {}

    @SubscribeEvent
    public static void register(RegisterClientReloadListenersEvent event) {
        // The cast picks ResourceManagerReloadListener as the lambda's interface, so it receives
        // only the manager, which it ignores.
        event.registerReloadListener((ResourceManagerReloadListener) manager -> HantianClient.clear());
    }
}
