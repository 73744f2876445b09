/*
 * Carries a client request about mining or workforce pay to the server and answers it with a state
 * snapshot. The client builds the record, encode writes its fields in a fixed order, and decode
 * reads them back in the same order. handle then runs on the server work queue. There, a
 * per-player timestamp in persistent data throttles requests, and the kind string picks either
 * SectMiningService or the workforce held in SectSavedData. Any action other than "view" is
 * applied before the snapshot is taken, so the reply already shows the outcome. The reply goes
 * only to the sender, as a SectLaborSnapshotPacket tagged with the same request id and kind.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.cultivation.sect.SectMiningService;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * The string limits in encode (8 for kind, 128 for id, 12 for action) are repeated in decode, so a
 * change on one side must be made on both. The field order must also stay identical, or every
 * later field is misread.
 */
public record SectLaborActionPacket(UUID request, String kind, String id, BlockPos pos, String action,
        UUID member, long revision, int a, int b, int c, int d, int page) {
    public static void encode(SectLaborActionPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130077_(packet.request);
        buffer.m_130072_(packet.kind, 8);
        buffer.m_130072_(packet.id, 128);
        buffer.m_130064_(packet.pos);
        buffer.m_130072_(packet.action, 12);
        buffer.m_130077_(packet.member);
        buffer.writeLong(packet.revision);
        buffer.writeInt(packet.a);
        buffer.writeInt(packet.b);
        buffer.writeInt(packet.c);
        buffer.writeInt(packet.d);
        buffer.writeInt(packet.page);
    }

    public static SectLaborActionPacket decode(FriendlyByteBuf buffer) {
        return new SectLaborActionPacket(buffer.m_130259_(), buffer.m_130136_(8), buffer.m_130136_(128), buffer.m_130135_(),
                buffer.m_130136_(12), buffer.m_130259_(), buffer.readLong(), buffer.readInt(), buffer.readInt(),
                buffer.readInt(), buffer.readInt(), buffer.readInt());
    }

    public static void handle(SectLaborActionPacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;
            CompoundTag persistent = player.getPersistentData();
            long now = player.m_9236_().m_46467_();
            // Drop requests arriving within 4 ticks of the previous one
            if (persistent.m_128441_("LaborRequestAt") && now - persistent.m_128454_("LaborRequestAt") < 4) return;
            // The timestamp is written before kind is checked, so a request with an unknown kind
            // still starts a new 4-tick window even though it gets no reply. Example: with a
            // request accepted at 100, one at 103 is dropped and leaves 100 stored, so the next
            // one is accepted at 104.
            persistent.m_128356_("LaborRequestAt", now);
            SectSavedData data = SectSavedData.get(player.m_284548_());

            boolean success = true;
            CompoundTag snapshot;
            if (packet.kind.equals("mine")) {
                // For "mine" with any action other than "view", success is whatever act returns. A
                // "view" leaves success true, so its reply says "ok".
                if (!packet.action.equals("view")) success = SectMiningService.act(player, packet.pos, packet.id,
                        packet.action, packet.a, packet.b, packet.revision);
                snapshot = SectMiningService.snapshot(player, packet.pos);
            } else if (packet.kind.equals("pay")) {
                // For "pay", only the "set" action reaches configure. Any other non-view action
                // short-circuits to false and is reported as "denied" without touching the
                // workforce.
                if (!packet.action.equals("view")) success = packet.action.equals("set")
                        && data.workforce.configure(player, packet.id, packet.member, packet.a, packet.revision);
                snapshot = data.workforce.snapshot(player, packet.id, packet.page);
            } else return;
            snapshot.m_128359_("Result", success ? "ok" : "denied");
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                    new SectLaborSnapshotPacket(packet.request, packet.kind, snapshot));
        });
        context.setPacketHandled(true);
    }
}
