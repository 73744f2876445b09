/*
 * Carries a lift direction from a client to the server, where TransportRuntime.lift moves the
 * sending player on the main thread.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.transport.TransportRuntime;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record TransportLiftPacket(int direction) {
    /**
     * Only the low eight bits are sent, and decode reads them back as a signed byte. So 1 and -1
     * arrive unchanged, but 200 arrives as -56.
     */
    public static void encode(TransportLiftPacket p, FriendlyByteBuf b) { b.writeByte(p.direction); }
    public static TransportLiftPacket decode(FriendlyByteBuf b) { return new TransportLiftPacket(b.readByte()); }
    public static void handle(TransportLiftPacket p, Supplier<NetworkEvent.Context> supplier) { NetworkEvent.Context context = supplier.get(); context.enqueueWork(() -> { if (context.getSender() != null) TransportRuntime.lift(context.getSender(), p.direction); }); context.setPacketHandled(true); }
}
