/*
 * Sends a player's reincarnation path choice, tied to an npc id and a nonce, to the server. There,
 * handle passes it to MengPoReincarnationHandler.resolve with the sending player, on the main
 * thread.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.event.MengPoReincarnationHandler;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record MengPoReincarnationChoicePacket(int npcId, UUID nonce, String path) {
    public static void encode(MengPoReincarnationChoicePacket packet, FriendlyByteBuf buffer) {
        buffer.m_130130_(packet.npcId);
        buffer.m_130077_(packet.nonce);
        // The limit 24 passed here must stay equal to the one decode reads with, or path values
        // near the limit fail to round-trip.
        buffer.m_130072_(packet.path, 24);
    }

    public static MengPoReincarnationChoicePacket decode(FriendlyByteBuf buffer) {
        return new MengPoReincarnationChoicePacket(buffer.m_130242_(), buffer.m_130259_(),
                buffer.m_130136_(24));
    }

    public static void handle(MengPoReincarnationChoicePacket packet, Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context ctx = context.get();
        ctx.enqueueWork(() -> {
            // A packet with no sender player is dropped without error, but it is still marked
            // handled below.
            if (ctx.getSender() != null)
                MengPoReincarnationHandler.resolve(ctx.getSender(), packet.npcId, packet.nonce, packet.path);
        });
        ctx.setPacketHandled(true);
    }
}
