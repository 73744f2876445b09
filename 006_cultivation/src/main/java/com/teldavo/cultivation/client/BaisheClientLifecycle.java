/*
 * Forwards client-side entity removal to BaisheActions and, on logout, clears the Baishe action,
 * half-pose and spell-visual caches.
 */
package com.teldavo.cultivation.client;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation",
        value = Dist.CLIENT)
public final class BaisheClientLifecycle {
    private BaisheClientLifecycle() {}

    @SubscribeEvent
    public static void leave(EntityLeaveLevelEvent event) {
        // Only removals from client-side levels are passed on, since the cache holds client state.
        if (event.getLevel().m_5776_()) BaisheActions.removed(event.getEntity());
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        BaisheActions.clear(); BaisheHalfPose.clear(); BaisheSpellVisuals.clear();
    }
}
