/*
 * Client-side handlers that pass the contents of the two storage bag packets to the StorageBagMenu
 * the local player has open, but only when the menu's container id matches the packet's; packets
 * for any other or closed menu are dropped. A mirror update also notifies the StorageBagScreen
 * showing that same menu, so it can refresh.
 */
package com.teldavo.cultivation.client;

import com.teldavo.cultivation.client.screen.StorageBagScreen;
import com.teldavo.cultivation.inventory.StorageBagMenu;
import com.teldavo.cultivation.network.StorageBagFilterAckPacket;
import com.teldavo.cultivation.network.StorageBagMirrorPacket;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Applies storage bag mirror and filter packets only to the matching open container. */
@OnlyIn(Dist.CLIENT)
public final class StorageBagSearchClient {

    private StorageBagSearchClient() {
    }

    public static void applyMirror(StorageBagMirrorPacket msg) {
        StorageBagMenu menu = openMenu(msg.containerId());
        if (menu == null) {
            return;
        }
        menu.applyClientMirror(
                msg.revision(), msg.reset(), msg.complete(), msg.entries());
        // Compares against the same menu instance, so a screen left over from another menu is not
        // notified.
        if (Minecraft.m_91087_().f_91080_ instanceof StorageBagScreen screen
                && screen.m_6262_() == menu) {
            screen.onMirrorUpdated();
        }
    }

    public static void applyAck(StorageBagFilterAckPacket msg) {
        StorageBagMenu menu = openMenu(msg.containerId());
        if (menu != null) {
            menu.applyClientFilterAck(
                    msg.requestId(), msg.active(), msg.rowOffset(), msg.indices());
        }
    }

    private static StorageBagMenu openMenu(int containerId) {
        Minecraft mc = Minecraft.m_91087_();
        // Returns null if there is no local player, the open menu is not a StorageBagMenu, or its
        // f_38840_ differs from containerId.
        return mc.f_91074_ != null
                && mc.f_91074_.f_36096_ instanceof StorageBagMenu menu
                && menu.f_38840_ == containerId ? menu : null;
    }
}
