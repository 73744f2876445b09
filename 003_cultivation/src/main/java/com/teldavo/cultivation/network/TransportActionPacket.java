/*
 * Carries a client transport request made up of a token, an action code, a destination UUID, a
 * name and a page. The server passes every field, as decoded, to TransportRuntime.action for the
 * sender.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.transport.TransportRuntime;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record TransportActionPacket(UUID token, int action, UUID destination, String name, int page) {
    public static void encode(TransportActionPacket packet, FriendlyByteBuf buffer) {
        // The action is written as one byte and read back unsigned, so only 0 to 255 arrive
        // intact; for example, 300 arrives as 44. The name is capped at 32 on both sides.
        buffer.m_130077_(packet.token); buffer.writeByte(packet.action); buffer.m_130077_(packet.destination);
        buffer.m_130072_(packet.name, 32); buffer.m_130130_(packet.page);
    }
    public static TransportActionPacket decode(FriendlyByteBuf buffer) {
        return new TransportActionPacket(buffer.m_130259_(), buffer.readUnsignedByte(), buffer.m_130259_(), buffer.m_130136_(32), buffer.m_130242_());
    }
    public static void handle(TransportActionPacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            // Nothing happens when there is no sender.
            if (context.getSender() != null) TransportRuntime.action(context.getSender(), packet.token, packet.action, packet.destination, packet.name, packet.page);
        });
        context.setPacketHandled(true);
    }
}
