/*
 * Carries one combat input from client to server and, on the server thread, passes the decoded
 * record unchanged to HantianCombat.input when a sender exists.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.hantian.HantianCombat;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** Hantian combat input: action, direction and held state, one byte each. */
public record HantianInputPacket(int action, int direction, int held) {
    public static void encode(HantianInputPacket p, FriendlyByteBuf b) { b.writeByte(p.action); b.writeByte(p.direction); b.writeByte(p.held); }
    /**
     * Values come back as unsigned bytes, so anything outside 0..255 arrives as its low eight
     * bits; for example, -1 decodes as 255 and 256 as 0.
     */
    public static HantianInputPacket decode(FriendlyByteBuf b) { return new HantianInputPacket(b.readUnsignedByte(), b.readUnsignedByte(), b.readUnsignedByte()); }
    public static void handle(HantianInputPacket p, Supplier<NetworkEvent.Context> supplier) { NetworkEvent.Context c = supplier.get(); c.enqueueWork(() -> { if (c.getSender() != null) HantianCombat.input(c.getSender(), p); }); c.setPacketHandled(true); }
}
