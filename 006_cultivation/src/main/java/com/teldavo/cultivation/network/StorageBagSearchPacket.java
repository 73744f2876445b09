/*
 * Client-to-server search command for a storage bag menu. It carries an operation, a request id, a
 * keepOffset flag and a slice of indices with its start position and completion flag. sendFilter
 * splits a FILTER index array into slices of at most MAX_INDICES and sends each one. The server
 * handler passes each slice, along with the game time, to the open menu's handleSearchFragment.
 * encode and decode must keep the same field order.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.inventory.StorageBagMenu;

import java.util.Arrays;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Search command from the client, sent in fragments of at most {@link #MAX_INDICES} indices. */
public record StorageBagSearchPacket(int containerId, StorageBagMenu.SearchOp op, int requestId,
                                     boolean keepOffset, int[] indices, int start,
                                     boolean complete) {
    public static final int MAX_INDICES = 1024;
    public StorageBagSearchPacket(int containerId, StorageBagMenu.SearchOp op, int requestId,
                                  boolean keepOffset, int[] indices) {
        // Single-packet form with start 0 and complete true, for commands whose indices fit in one
        // packet.
        this(containerId, op, requestId, keepOffset, indices, 0, true);
    }

    public StorageBagSearchPacket {
        // A null array becomes an empty one and any other array is cloned, so later changes to the
        // caller's array don't reach the packet.
        indices = indices == null ? new int[0] : indices.clone();
    }

    public static void sendFilter(int containerId, int requestId, boolean keepOffset, int[] indices) {
        // Slices the same way as the mirror transport. Zero indices still send one empty, complete
        // packet. 1500 indices send [0,1024) with start 0 and then [1024,1500) with start 1024,
        // and only the last is complete.
        for (int cursor = 0; cursor < Math.max(1, indices.length); cursor += MAX_INDICES) {
            int end = Math.min(indices.length, cursor + MAX_INDICES);
            ModNetwork.CHANNEL.sendToServer(new StorageBagSearchPacket(containerId,
                    StorageBagMenu.SearchOp.FILTER, requestId, keepOffset,
                    Arrays.copyOfRange(indices, cursor, end), cursor, end == indices.length));
        }
    }

    public static void encode(StorageBagSearchPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130130_(packet.containerId);
        // A null op goes out as -1; decode resolves the number through SearchOp.byWireId, and
        // handle ignores any packet whose op comes back null.
        buffer.m_130130_(packet.op == null ? -1 : packet.op.ordinal());
        buffer.m_130130_(packet.requestId);
        buffer.writeBoolean(packet.keepOffset);
        buffer.m_130130_(packet.start);
        buffer.writeBoolean(packet.complete);
        int count = packet.indices.length;
        if (count > MAX_INDICES) throw new IllegalArgumentException("Unfragmented bag search");
        buffer.m_130130_(count);
        for (int index : packet.indices) buffer.m_130130_(index);
    }

    public static StorageBagSearchPacket decode(FriendlyByteBuf buffer) {
        int containerId = buffer.m_130242_();
        StorageBagMenu.SearchOp op = StorageBagMenu.SearchOp.byWireId(buffer.m_130242_());
        int requestId = buffer.m_130242_();
        boolean keepOffset = buffer.readBoolean();
        int start = buffer.m_130242_();
        boolean complete = buffer.readBoolean();
        int count = buffer.m_130242_();
        // The count is validated before the int array is allocated.
        if (count < 0 || count > MAX_INDICES) throw new IllegalArgumentException(
                "storage bag search: " + count + " indices");
        int[] indices = new int[count];
        for (int i = 0; i < count; i++) indices[i] = buffer.m_130242_();
        return new StorageBagSearchPacket(containerId, op, requestId, keepOffset, indices, start, complete);
    }

    public static void handle(StorageBagSearchPacket packet, Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context ctx = context.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null || packet.op == null) return;
            // The fragment is applied only when the sender's f_36096_ is a StorageBagMenu whose
            // f_38840_ equals containerId; any other packet is dropped without a reply.
            if (player.f_36096_ instanceof StorageBagMenu menu && menu.f_38840_ == packet.containerId)
                menu.handleSearchFragment(packet.op, packet.requestId, packet.keepOffset,
                        packet.start, packet.complete, packet.indices, player.m_9236_().m_46467_());
        });
        ctx.setPacketHandled(true);
    }
}
