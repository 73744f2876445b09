/*
 * Carries a disciple training action from the client to the server: a nonce and revision, an
 * action number, a slot, and an id of up to 128 characters.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.cultivation.companion.DiscipleTraining;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record DiscipleTrainingActionPacket(UUID nonce, int revision, int action,
        int slot, String id) {
    public static void encode(DiscipleTrainingActionPacket m, FriendlyByteBuf b) {
        b.m_130077_(m.nonce); b.m_130130_(m.revision); b.m_130130_(m.action);
        b.m_130130_(m.slot); b.m_130072_(m.id, 128);
    }
    public static DiscipleTrainingActionPacket decode(FriendlyByteBuf b) {
        return new DiscipleTrainingActionPacket(b.m_130259_(), b.m_130242_(),
                b.m_130242_(), b.m_130242_(), b.m_130136_(128));
    }
    public static void handle(DiscipleTrainingActionPacket m, Supplier<NetworkEvent.Context> c) {
        NetworkEvent.Context ctx = c.get();
        // Nothing is checked here except that a sender exists. Every field is passed unchanged to
        // DiscipleTraining.action, which decides what the numbers mean and whether to accept the
        // request.
        ctx.enqueueWork(() -> { if (ctx.getSender() != null) {
            DiscipleTraining.action(ctx.getSender(), m.nonce, m.revision, m.action, m.slot, m.id);
        } });
        ctx.setPacketHandled(true);
    }
}
