/*
 * Server-to-client answer to a storage bag search, which handle hands to
 * StorageBagSearchClient.applyAck. It carries the container id, request id, whether a filter is
 * active, a row offset and the matching slot indices. Both encode and decode cap the index list at
 * MAX_INDICES.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.client.StorageBagSearchClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** Server reply to a {@link StorageBagSearchPacket}, carrying the filter state,
 *  row offset and matching slot indices. */
public record StorageBagFilterAckPacket(int containerId, int requestId,
                                        boolean active, int rowOffset,
                                        int[] indices) {
    /** Largest number of indices sent or accepted. */
    public static final int MAX_INDICES = 4608;

    /**
     * Clones the array so the record does not share it with the caller. Null becomes an empty
     * array, so encode can always read its length.
     */
    public StorageBagFilterAckPacket {
        indices = indices == null ? new int[0] : indices.clone();
    }

    public static void encode(StorageBagFilterAckPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.containerId);
        buf.m_130130_(msg.requestId);
        buf.writeBoolean(msg.active);
        // A negative row offset is written as 0.
        buf.m_130130_(Math.max(0, msg.rowOffset));
        // Indices beyond MAX_INDICES are dropped on send. Example: 5000 indices write a count of
        // 4608 followed by only the first 4608 values.
        int count = Math.min(MAX_INDICES, msg.indices.length);
        buf.m_130130_(count);
        for (int i = 0; i < count; i++) buf.m_130130_(msg.indices[i]);
    }

    public static StorageBagFilterAckPacket decode(FriendlyByteBuf buf) {
        int id = buf.m_130242_(), requestId = buf.m_130242_();
        boolean active = buf.readBoolean();
        int rowOffset = buf.m_130242_(), count = buf.m_130242_();
        // A count outside 0 to MAX_INDICES fails decoding with an exception instead of allocating
        // an array of that size.
        if (count < 0 || count > MAX_INDICES) {
            throw new IllegalArgumentException("storage bag filter ack: " + count + " indices");
        }
        int[] indices = new int[count];
        for (int i = 0; i < count; i++) indices[i] = buf.m_130242_();
        return new StorageBagFilterAckPacket(id, requestId, active, rowOffset, indices);
    }

    public static void handle(StorageBagFilterAckPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> StorageBagSearchClient.applyAck(msg));
        ctx.setPacketHandled(true);
    }
}
