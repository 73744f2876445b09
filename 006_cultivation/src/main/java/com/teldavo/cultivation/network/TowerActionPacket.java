/*
 * Carries a tower action from client to server: a UUID nonce and an action string of at most 16
 * characters. The handler calls TowerRuntime.action for the sender on the server thread and drops
 * the packet when there is no sending player.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.cultivation.tower.TowerRuntime;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record TowerActionPacket(java.util.UUID nonce, String action) {
    public static void encode(TowerActionPacket p, FriendlyByteBuf b) {
        b.m_130077_(p.nonce);
        // This 16-character limit must match the one used in decode.
        b.m_130072_(p.action, 16);
    }
    public static TowerActionPacket decode(FriendlyByteBuf b) {
        return new TowerActionPacket(b.m_130259_(), b.m_130136_(16));
    }
    public static void handle(TowerActionPacket p, Supplier<NetworkEvent.Context> contexts) {
        NetworkEvent.Context c = contexts.get();
        c.enqueueWork(() -> {
            ServerPlayer actor = c.getSender();
            if (actor != null) TowerRuntime.action(actor, p.nonce, p.action);
        });
        c.setPacketHandled(true);
    }
}
