/*
 * Empties the statue and tower mesh caches when the client logs out, so they let go of the block
 * entities and level of the finished session.
 */
package com.teldavo.cultivation.client.renderer.tower;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class TowerClientEvents {
    private TowerClientEvents() {
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        SealedStatueRenderer.clear();
    }
}
