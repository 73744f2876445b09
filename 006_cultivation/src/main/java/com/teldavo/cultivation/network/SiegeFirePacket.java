/*
 * Client-to-server request to fire the siege machine behind the seat the sender is on.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.siege.SiegeSeatEntity;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record SiegeFirePacket(int seat, UUID identity) {
    public static void encode(SiegeFirePacket packet, FriendlyByteBuf buffer) {
        buffer.m_130130_(packet.seat);
        buffer.m_130077_(packet.identity);
    }

    public static SiegeFirePacket decode(FriendlyByteBuf buffer) {
        return new SiegeFirePacket(buffer.m_130242_(), buffer.m_130259_());
    }

    public static void handle(SiegeFirePacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // Fires only when the sender's m_20202_() is a SiegeSeatEntity whose m_19879_() equals
            // seat, whose identity equals the packet's, and whose machine is non-null. Any
            // mismatch, such as a stale seat id or identity, is silently ignored.
            if (player != null && player.m_20202_() instanceof SiegeSeatEntity seat
                    && seat.m_19879_() == packet.seat && seat.identity().equals(packet.identity)
                    && seat.machine() != null) {
                seat.machine().requestFire(player);
            }
        });
        context.setPacketHandled(true);
    }
}
