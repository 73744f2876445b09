/*
 * Applies the server's storage bag search packets on the client. Each handler first finds the
 * player's open container and acts only when it is a StorageBagMenu whose id matches the packet,
 * so packets for a closed or replaced menu are dropped. Mirror data updates the menu's item
 * snapshot, acknowledgement fragments deliver filter results, and window packets set the visible
 * range.
 */
package com.teldavo.cultivation.client;

import com.teldavo.cultivation.client.screen.StorageBagScreen;
import com.teldavo.cultivation.inventory.StorageBagMenu;
import com.teldavo.cultivation.network.StorageBagFilterAckPacket;
import com.teldavo.cultivation.network.StorageBagMirrorPacket;
import com.teldavo.cultivation.network.StorageBagWindowPacket;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class StorageBagSearchClient {
    private StorageBagSearchClient() {}

    public static void applyMirror(StorageBagMirrorPacket msg) {
        StorageBagMenu menu = openMenu(msg.containerId());
        if (menu == null) return;
        menu.applyClientMirror(msg.revision(), msg.reset(), msg.complete(),
                msg.entries());
        // The screen is refreshed only when it is displaying this exact menu instance, not merely
        // any storage bag screen.
        if (Minecraft.m_91087_().f_91080_ instanceof StorageBagScreen screen
                && screen.m_6262_() == menu) {
            screen.onMirrorUpdated();
        }
    }

    public static void applyAck(StorageBagFilterAckPacket msg) {
        StorageBagMenu menu = openMenu(msg.containerId());
        if (menu == null) return;
        // Result indices arrive in fragments tagged with the request id and offsets; the menu
        // reassembles them.
        menu.applyClientAckFragment(msg.requestId(), msg.active(),
                msg.rowOffset(), msg.start(), msg.complete(), msg.indices());
    }

    public static void applyWindow(StorageBagWindowPacket msg) {
        StorageBagMenu menu = openMenu(msg.containerId());
        if (menu != null) menu.applyClientWindow(msg.size(), msg.offset());
    }

    /**
     * Returns null when there is no local player, when the open container is another type, or when
     * its id differs from the packet's.
     */
    private static StorageBagMenu openMenu(int containerId) {
        var mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null
                || !(mc.f_91074_.f_36096_ instanceof StorageBagMenu menu)
                || menu.f_38840_ != containerId) return null;
        return menu;
    }
}
