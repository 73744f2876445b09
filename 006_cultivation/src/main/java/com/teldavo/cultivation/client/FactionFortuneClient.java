/*
 * Stores a single point value delivered through receive and answers for either side; the other
 * side is derived as the complement of 10000. The value resets to -1 on logout, so stale data from
 * one server never carries over.
 */
package com.teldavo.cultivation.client;

import com.teldavo.cultivation.cultivation.MoralityHelper;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Client cache of the received righteous fortune points (out of 10000); -1 when unknown. */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class FactionFortuneClient {
    private static int righteous = -1;
    private FactionFortuneClient() {}
    public static void receive(int points) { righteous = points; }
    public static int points(MoralityHelper.Path side) {
        if (righteous < 0) return -1;
        // Any side other than RIGHTEOUS gets the complement, e.g. a stored 6500 gives 3500.
        return side == MoralityHelper.Path.RIGHTEOUS ? righteous : 10000 - righteous;
    }
    @SubscribeEvent public static void disconnect(ClientPlayerNetworkEvent.LoggingOut event) { righteous = -1; }
}
