/*
 * Sends a player's choice in a companion dialogue to the server, where it is passed unchanged to
 * CompanionDialogue.answer along with its nonce and revision.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.cultivation.companion.CompanionDialogue;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record CompanionAnswerPacket(UUID nonce, int revision, int answer) {
    public static void encode(CompanionAnswerPacket m, FriendlyByteBuf b) { b.m_130077_(m.nonce); b.m_130130_(m.revision); b.m_130130_(m.answer); }
    public static CompanionAnswerPacket decode(FriendlyByteBuf b) {
        return new CompanionAnswerPacket(b.m_130259_(), b.m_130242_(), b.m_130242_());
    }
    public static void handle(CompanionAnswerPacket m, Supplier<NetworkEvent.Context> c) {
        NetworkEvent.Context ctx = c.get();
        // Requests without a sending player are dropped. Checking the nonce, the revision and the
        // answer index is left entirely to CompanionDialogue.
        ctx.enqueueWork(() -> { if (ctx.getSender() != null) CompanionDialogue.answer(ctx.getSender(), m.nonce, m.revision, m.answer); });
        ctx.setPacketHandled(true);
    }
}
