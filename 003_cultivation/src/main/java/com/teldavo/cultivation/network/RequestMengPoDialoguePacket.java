/*
 * Lets the client ask to talk with a Meng Po NPC by entity id; on the server thread the id is
 * looked up in the player's level and only a MengPoEntity that passes validNearby for this player
 * is handed to MengPoReincarnationHandler.interact.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.entity.npc.MengPoEntity;
import com.teldavo.cultivation.event.MengPoReincarnationHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkEvent;

public record RequestMengPoDialoguePacket(int npcId) {

    public static void encode(RequestMengPoDialoguePacket packet, FriendlyByteBuf buffer) {
        // A single id is written, and decode reads it back with the matching method.
        buffer.m_130130_(packet.npcId);
    }

    public static RequestMengPoDialoguePacket decode(FriendlyByteBuf buffer) {
        return new RequestMengPoDialoguePacket(buffer.m_130242_());
    }

    public static void handle(RequestMengPoDialoguePacket packet, Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context ctx = context.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null) return;
            // The id may name no entity or another type, and the instanceof check rejects both,
            // including null.
            Entity target = player.m_284548_().m_6815_(packet.npcId);
            if (target instanceof MengPoEntity npc && MengPoReincarnationHandler.validNearby(npc, player)) {
                MengPoReincarnationHandler.interact(npc, player);
            }
        });
        ctx.setPacketHandled(true);
    }
}
