/*
 * Handles a client request to interact with a long beast. The server repeats its own pick for the
 * sender and interacts only if that pick has both the entity id and the UUID the client sent.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.entity.LongBeastInteraction;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.network.NetworkEvent;

public record LongBeastInteractPacket(int id, UUID uuid, InteractionHand hand) {
    public static void write(LongBeastInteractPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130130_(packet.id); buffer.m_130077_(packet.uuid); buffer.m_130068_(packet.hand);
    }

    public static LongBeastInteractPacket read(FriendlyByteBuf buffer) {
        return new LongBeastInteractPacket(buffer.m_130242_(), buffer.m_130259_(), buffer.m_130066_(InteractionHand.class));
    }

    public boolean apply(ServerPlayer actor) {
        // The target comes from the server's own pick, not from looking up the sent id.
        if (actor == null) return false; var picked = LongBeastInteraction.pick(actor, 1.0F);
        // Both id and UUID must match, so an id that now belongs to another entity fails.
        if (picked == null || picked.actor().m_19879_() != id || !picked.actor().m_20148_().equals(uuid)) return false;
        actor.m_36157_(picked.actor(), hand); return true;
    }

    public static void handle(LongBeastInteractPacket packet, Supplier<NetworkEvent.Context> supplier) {
        // handle ignores apply's boolean result; only direct callers of apply can see whether the
        // interaction ran.
        var context = supplier.get(); context.enqueueWork(() -> packet.apply(context.getSender())); context.setPacketHandled(true);
    }
}
