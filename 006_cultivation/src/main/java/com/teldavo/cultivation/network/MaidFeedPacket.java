/*
 * Carries a client request to feed a maid: the maid's id and UUID, the open container id, a nonce,
 * a slot and the stack the client expects in that slot. This handler only checks that a sender
 * exists; MaidFeeding.feed does the rest on the server thread.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.compat.maid.MaidFeeding;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

public record MaidFeedPacket(int entityId, UUID entityUuid, int containerId, UUID nonce, int slot, ItemStack expected) {
    public static void encode(MaidFeedPacket packet, FriendlyByteBuf buffer) {
        // Write order must match decode: entity id, UUID, container id, nonce, slot, stack.
        buffer.m_130130_(packet.entityId); buffer.m_130077_(packet.entityUuid); buffer.m_130130_(packet.containerId);
        buffer.m_130077_(packet.nonce); buffer.m_130130_(packet.slot); buffer.m_130055_(packet.expected);
    }

    public static MaidFeedPacket decode(FriendlyByteBuf buffer) {
        return new MaidFeedPacket(buffer.m_130242_(), buffer.m_130259_(), buffer.m_130242_(), buffer.m_130259_(),
            buffer.m_130242_(), buffer.m_130267_());
    }

    public static void handle(MaidFeedPacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        // Both getSender calls read the same context, so the sender checked is the one passed to
        // feed.
        context.enqueueWork(() -> { if (context.getSender() != null) MaidFeeding.feed(context.getSender(), packet); });
        context.setPacketHandled(true);
    }
}
