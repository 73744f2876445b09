/*
 * Lets a client view or change a sect treasury exchange entry, and answers with a snapshot routed
 * as "treasury". After a per-player throttle, any action other than "view" goes to
 * SectTreasuryExchange.configure along with the remaining fields. The snapshot for the same id,
 * key and page is taken afterwards. The reply reuses SectLaborSnapshotPacket, whose client side
 * sends the "treasury" kind to SectTreasuryExchangeScreen.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.cultivation.sect.SectTreasuryExchange;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public record SectTreasuryExchangePacket(UUID request, String id, String key, String action,
        String item, long flag, int value, int expected, long revision, int page) {
    /**
     * The limits of 128 for id, 160 for key and item, and 16 for action are repeated in decode,
     * and the field order must match there.
     */
    public static void encode(SectTreasuryExchangePacket packet, FriendlyByteBuf buffer) {
        buffer.m_130077_(packet.request);
        buffer.m_130072_(packet.id, 128);
        buffer.m_130072_(packet.key, 160);
        buffer.m_130072_(packet.action, 16);
        buffer.m_130072_(packet.item, 160);
        buffer.writeLong(packet.flag);
        buffer.writeInt(packet.value);
        buffer.writeInt(packet.expected);
        buffer.writeLong(packet.revision);
        buffer.writeInt(packet.page);
    }

    public static SectTreasuryExchangePacket decode(FriendlyByteBuf buffer) {
        return new SectTreasuryExchangePacket(buffer.m_130259_(), buffer.m_130136_(128), buffer.m_130136_(160),
                buffer.m_130136_(16), buffer.m_130136_(160), buffer.readLong(), buffer.readInt(), buffer.readInt(),
                buffer.readLong(), buffer.readInt());
    }

    public static void handle(SectTreasuryExchangePacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;
            CompoundTag persistent = player.getPersistentData();
            long now = player.m_9236_().m_46467_();
            // Drop requests arriving within 4 ticks of the previous one
            if (persistent.m_128441_("TreasuryRequest381")
                    && now - persistent.m_128454_("TreasuryRequest381") >= 0
                    && now - persistent.m_128454_("TreasuryRequest381") < 4) return;
            persistent.m_128356_("TreasuryRequest381", now);
            SectTreasuryExchange exchange = SectSavedData.get(player.m_284548_()).treasuryExchange;
            // A "view" request reports "hint" as its result and never calls configure.
            String result = packet.action.equals("view") ? "hint" : exchange.configure(player, packet.id,
                    packet.key, packet.action, packet.item, packet.flag, packet.value, packet.expected,
                    packet.revision);
            CompoundTag snapshot = exchange.snapshot(player, packet.id, packet.key, packet.page);
            snapshot.m_128359_("Result", result);
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                    new SectLaborSnapshotPacket(packet.request, "treasury", snapshot));
        });
        context.setPacketHandled(true);
    }
}
