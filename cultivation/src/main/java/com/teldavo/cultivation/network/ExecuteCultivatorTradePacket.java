package com.teldavo.cultivation.network;

import java.util.function.Supplier;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client to server: the first-generation trade request (container, cultivator entity, offer
 * index). ExecuteCultivatorTradeV2Packet replaced it; ModNetwork keeps this registration only so
 * that every later message id stays where it is. No client sends it any more, and a request that
 * still arrives is dropped: it carries none of the revision, fingerprint and nonce checks that a
 * trade now needs.
 */
public record ExecuteCultivatorTradePacket(int containerId, int entityId, int offerIndex) {
    public static void encode(ExecuteCultivatorTradePacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.containerId);
        buf.m_130130_(msg.entityId);
        buf.m_130130_(msg.offerIndex);
    }

    public static ExecuteCultivatorTradePacket decode(FriendlyByteBuf buf) {
        return new ExecuteCultivatorTradePacket(buf.m_130242_(), buf.m_130242_(), buf.m_130242_());
    }

    public static void handle(ExecuteCultivatorTradePacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        // Consumed without effect (see the class comment).
        ctxSup.get().setPacketHandled(true);
    }
}
