/*
 * Tells a client to open the reincarnation dialogue for an NPC. It carries the NPC's network id, a
 * nonce UUID, a ready flag and two long counters. The order npcId, nonce, ready, points, total
 * must match in encode and decode; swapping the two longs would still decode but swap their
 * meaning. The client hands the unpacked fields to MengPoDialogueClient.open.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.client.MengPoDialogueClient;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record OpenMengPoReincarnationPacket(int npcId, UUID nonce, boolean ready,
                                            long points, long total) {
    public static void encode(OpenMengPoReincarnationPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130130_(packet.npcId);
        buffer.m_130077_(packet.nonce);
        buffer.writeBoolean(packet.ready);
        buffer.m_130103_(packet.points);
        buffer.m_130103_(packet.total);
    }

    public static OpenMengPoReincarnationPacket decode(FriendlyByteBuf buffer) {
        return new OpenMengPoReincarnationPacket(buffer.m_130242_(), buffer.m_130259_(),
                buffer.readBoolean(), buffer.m_130258_(), buffer.m_130258_());
    }

    public static void handle(OpenMengPoReincarnationPacket packet,
                              Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context ctx = context.get();
        // DistExecutor keeps the client dialogue class from being touched unless running on the
        // client.
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () ->
                () -> MengPoDialogueClient.open(packet.npcId, packet.nonce, packet.ready,
                        packet.points, packet.total)));
        ctx.setPacketHandled(true);
    }
}
