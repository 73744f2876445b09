/*
 * Lets a client view or act on the orders of one sect member, and answers with a "command"
 * snapshot. handle throttles each player through its own persistent-data timestamp and calls
 * SectMemberOrders.act unless the action is "view". It then takes the snapshot for the same sect
 * and member after the action, so the snapshot reflects any change. The reply is a
 * SectLaborSnapshotPacket, which the client routes to SectMemberCommandScreen along with the
 * echoed request id.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.cultivation.sect.SectMemberOrders;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Encode and decode must keep the same field order and the same string limits: 128 for sect and 12
 * for action.
 */
public record SectMemberCommandPacket(UUID request, String sect, UUID member, long revision, String action,
                                      UUID target, int days) {
    public static void encode(SectMemberCommandPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130077_(packet.request);
        buffer.m_130072_(packet.sect, 128);
        buffer.m_130077_(packet.member);
        buffer.writeLong(packet.revision);
        buffer.m_130072_(packet.action, 12);
        buffer.m_130077_(packet.target);
        buffer.writeInt(packet.days);
    }

    public static SectMemberCommandPacket decode(FriendlyByteBuf buffer) {
        return new SectMemberCommandPacket(buffer.m_130259_(), buffer.m_130136_(128), buffer.m_130259_(),
                buffer.readLong(), buffer.m_130136_(12), buffer.m_130259_(), buffer.readInt());
    }

    public static void handle(SectMemberCommandPacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;
            CompoundTag persistent = player.getPersistentData();
            long now = player.m_9236_().m_46467_();
            // Drop requests arriving within 4 ticks of the previous one
            if (persistent.m_128441_("MemberCommandAt151")
                    && now - persistent.m_128454_("MemberCommandAt151") < 4) return;
            persistent.m_128356_("MemberCommandAt151", now);
            SectMemberOrders orders = SectSavedData.get(player.m_284548_()).memberOrders;
            // For "view" the result is the literal "view" and act is never called. Otherwise the
            // Result field carries the string act returns, unchanged.
            String result = packet.action.equals("view") ? "view" : orders.act(player, packet.sect,
                    packet.member, packet.revision, packet.action, packet.target, packet.days);
            CompoundTag snapshot = orders.snapshot(player, packet.sect, packet.member);
            snapshot.m_128359_("Result", result);
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                    new SectLaborSnapshotPacket(packet.request, "command", snapshot));
        });
        context.setPacketHandled(true);
    }
}
