/*
 * Opens the cultivation equipment menu on the server when a client asks; the message has no
 * payload. The handler ignores any message not travelling client to server, then, on the main
 * thread, gives the sender a menu over their own inventory through NetworkHooks, which also tells
 * the client to show the matching screen.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.inventory.CultivationEquipMenu;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkHooks;

/**
 * Client to server: the player asks to open the cultivation equipment screen (the equipment key).
 * The server opens the equipment menu over the sender's own inventory.
 */
public final class OpenCultivationEquipPacket {

    public OpenCultivationEquipPacket() {
    }

    public static void encode(OpenCultivationEquipPacket msg, FriendlyByteBuf buf) {
        // No payload.
    }

    public static OpenCultivationEquipPacket decode(FriendlyByteBuf buf) {
        return new OpenCultivationEquipPacket();
    }

    public static void handle(OpenCultivationEquipPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        // A message arriving in the other direction is marked handled and does nothing, so it can
        // never open a menu.
        if (ctx.getDirection() != NetworkDirection.PLAY_TO_SERVER) {
            ctx.setPacketHandled(true);
            return;
        }
        // Opening a menu changes game state, so it is queued for the main thread rather than run
        // on the network thread.
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null) return;
            NetworkHooks.openScreen(player, new SimpleMenuProvider(
                    (containerId, inventory, ignored) -> new CultivationEquipMenu(containerId, inventory),
                    Component.m_237115_("screen.teldavo_cultivation.equipment.title")));
        });
        // The packet is marked handled at once, before the queued work runs.
        ctx.setPacketHandled(true);
    }
}
