/*
 * Saves or views a player's sect trade settings and returns a trade snapshot. handle throttles
 * each player with a timestamp in persistent data. It calls SectTrade.configure only when save is
 * set, and in that case also shows the result as a message. The snapshot is taken afterwards, so
 * it includes the change. Unlike the labor packets, the reply is a SectTradeSnapshotPacket
 * carrying only the request id and the tag.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.cultivation.sect.SectTrade;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * The string limits in encode and decode must match: 128 for id, item and target, and 20 for mode.
 */
public record SectTradeActionPacket(UUID request, String id, long revision, boolean save, String mode,
        String item, String target, boolean paused) {
    public static void encode(SectTradeActionPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130077_(packet.request);
        buffer.m_130072_(packet.id, 128);
        buffer.writeLong(packet.revision);
        buffer.writeBoolean(packet.save);
        buffer.m_130072_(packet.mode, 20);
        buffer.m_130072_(packet.item, 128);
        buffer.m_130072_(packet.target, 128);
        buffer.writeBoolean(packet.paused);
    }

    public static SectTradeActionPacket decode(FriendlyByteBuf buffer) {
        return new SectTradeActionPacket(buffer.m_130259_(), buffer.m_130136_(128), buffer.readLong(),
                buffer.readBoolean(), buffer.m_130136_(20), buffer.m_130136_(128), buffer.m_130136_(128),
                buffer.readBoolean());
    }

    public static void handle(SectTradeActionPacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;
            SectTrade trade = SectSavedData.get(player.m_284548_()).trade;
            long now = player.m_284548_().m_46467_();
            CompoundTag persistent = player.getPersistentData();
            // Drop requests arriving within 4 ticks of the previous one
            if (persistent.m_128441_("TradeRequestAt367")
                    && now - persistent.m_128454_("TradeRequestAt367") < 4) return;
            persistent.m_128356_("TradeRequestAt367", now);
            // Without save, the result is the literal "view", configure is not called and no
            // message is shown.
            String result = packet.save
                    ? trade.configure(player, packet.id, packet.revision, packet.mode, packet.item,
                            packet.target, packet.paused)
                    : "view";
            // The message key is built from the result string, so a configure result "x" shows the
            // text under "sect_trade.result.x". Each possible result therefore needs a matching
            // translation.
            if (packet.save) player.m_5661_(Component.m_237115_(
                    "sect_trade.result." + result),
                    true);
            CompoundTag snapshot = trade.snapshot(player, packet.id);
            snapshot.m_128359_("Result", result);
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                    new SectTradeSnapshotPacket(packet.request, snapshot));
        });
        context.setPacketHandled(true);
    }
}
