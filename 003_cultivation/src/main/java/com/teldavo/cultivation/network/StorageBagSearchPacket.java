/*
 * Client request to run one SearchOp on the open storage bag menu, with a request id, a keepOffset
 * flag and a list of slot indices. The op crosses the wire as a number and is mapped back through
 * SearchOp.byWireId. On the server, handle calls menu.handleSearch only when the sender's open
 * menu is a StorageBagMenu with a matching container id. It passes the level's m_46467_ value
 * along.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.inventory.StorageBagMenu;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client request to run a search operation on the open storage bag menu. */
public record StorageBagSearchPacket(int containerId, StorageBagMenu.SearchOp op,
                                     int requestId,
                                     boolean keepOffset, int[] indices) {
    /** Largest number of indices sent or accepted. */
    public static final int MAX_INDICES = 4608;

    /**
     * Copies the array and turns null into an empty array, as StorageBagFilterAckPacket does.
     */
    public StorageBagSearchPacket {
        indices = indices == null ? new int[0] : indices.clone();
    }

    public static void encode(StorageBagSearchPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.containerId);
        // A null op is sent as -1. encode writes the ordinal while decode reads through byWireId,
        // so the two must agree on numbering whenever SearchOp constants change.
        buf.m_130130_(msg.op == null ? -1 : msg.op.ordinal());
        buf.m_130130_(msg.requestId);
        buf.writeBoolean(msg.keepOffset);
        // Indices past MAX_INDICES are dropped; 5000 indices send only the first 4608.
        int count = Math.min(MAX_INDICES, msg.indices.length);
        buf.m_130130_(count);
        for (int i = 0; i < count; i++) buf.m_130130_(msg.indices[i]);
    }

    public static StorageBagSearchPacket decode(FriendlyByteBuf buf) {
        int id = buf.m_130242_();
        StorageBagMenu.SearchOp op = StorageBagMenu.SearchOp.byWireId(buf.m_130242_());
        int requestId = buf.m_130242_();
        boolean keepOffset = buf.readBoolean();
        int count = buf.m_130242_();
        // A count outside 0 to MAX_INDICES throws instead of allocating the array.
        if (count < 0 || count > MAX_INDICES) {
            throw new IllegalArgumentException("storage bag search: " + count + " indices");
        }
        int[] indices = new int[count];
        for (int i = 0; i < count; i++) indices[i] = buf.m_130242_();
        return new StorageBagSearchPacket(id, op, requestId, keepOffset, indices);
    }

    public static void handle(StorageBagSearchPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            // Requests with no sender or a null op are dropped here.
            if (player == null || msg.op == null) return;
            if (player.f_36096_ instanceof StorageBagMenu menu
                    && menu.f_38840_ == msg.containerId) {
                menu.handleSearch(msg.op, msg.requestId, msg.keepOffset, msg.indices,
                        player.m_9236_().m_46467_());
            }
        });
        ctx.setPacketHandled(true);
    }
}
