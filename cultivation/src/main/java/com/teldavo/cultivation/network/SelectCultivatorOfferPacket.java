package com.teldavo.cultivation.network;

import java.util.function.Supplier;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * The first-generation trade screen's offer selection (container, offer index), one of the three
 * cultivator trading messages. The current screen keeps its selection on the client and sends the
 * chosen offer with ExecuteCultivatorTradeV2Packet, so this message only holds its id in
 * ModNetwork's table; one that still arrives is dropped.
 */
public record SelectCultivatorOfferPacket(int containerId, int offerIndex) {
    public static void encode(SelectCultivatorOfferPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.containerId);
        buf.m_130130_(msg.offerIndex);
    }

    public static SelectCultivatorOfferPacket decode(FriendlyByteBuf buf) {
        return new SelectCultivatorOfferPacket(buf.m_130242_(), buf.m_130242_());
    }

    public static void handle(SelectCultivatorOfferPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        // Consumed without effect (see the class comment).
        ctxSup.get().setPacketHandled(true);
    }
}
