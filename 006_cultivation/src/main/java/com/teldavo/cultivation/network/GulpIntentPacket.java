/*
 * Sends a gulp input change from client to server as a sequence number, the hand and whether the
 * input is down. The handler queues work on the server thread and, when there is a sender, passes
 * all three values to VoraciousGulp.intent; nothing is sent back.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.item.VoraciousGulp;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.network.NetworkEvent;

public record GulpIntentPacket(int sequence, InteractionHand hand, boolean down) {
    public static void encode(GulpIntentPacket p, FriendlyByteBuf b) { b.writeInt(p.sequence); b.m_130068_(p.hand); b.writeBoolean(p.down); }
    public static GulpIntentPacket decode(FriendlyByteBuf b) { return new GulpIntentPacket(b.readInt(), b.m_130066_(InteractionHand.class), b.readBoolean()); }
    public static void handle(GulpIntentPacket p, Supplier<NetworkEvent.Context> supplier) { NetworkEvent.Context ctx = supplier.get(); ctx.enqueueWork(() -> { if (ctx.getSender() != null) VoraciousGulp.intent(ctx.getSender(), p.sequence, p.hand, p.down); }); ctx.setPacketHandled(true); }
}
