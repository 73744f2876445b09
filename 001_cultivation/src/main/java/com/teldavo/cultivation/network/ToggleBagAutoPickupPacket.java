/*
 * Lets the client turn auto pickup on or off for an open storage bag; the server applies it only
 * when the sender's current menu is a StorageBagMenu.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.inventory.StorageBagMenu;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraftforge.network.NetworkEvent;

public class ToggleBagAutoPickupPacket {
    private final boolean enabled;

    public ToggleBagAutoPickupPacket(boolean enabled) {
        this.enabled = enabled;
    }

    public static void encode(ToggleBagAutoPickupPacket msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.enabled);
    }

    public static ToggleBagAutoPickupPacket decode(FriendlyByteBuf buf) {
        return new ToggleBagAutoPickupPacket(buf.readBoolean());
    }

    public static void handle(ToggleBagAutoPickupPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null) {
                return;
            }
            // A menu of any other type ignores the request, so a packet that arrives after the bag
            // is closed does nothing.
            AbstractContainerMenu container = player.f_36096_;
            if (container instanceof StorageBagMenu menu) {
                menu.setAutoPickup(msg.enabled);
                menu.m_38946_(); // broadcast
            }
        });
        ctx.setPacketHandled(true);
    }
}
