/*
 * Server-to-client result of a storage bag filter request, addressed by container id and request
 * id. It carries up to MAX_INDICES indices together with active, rowOffset, start and complete
 * flags, and StorageBagSearchClient.applyAck consumes it on receipt.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.client.StorageBagSearchClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record StorageBagFilterAckPacket(
        int containerId,
        int requestId,
        boolean active,
        int rowOffset,
        int[] indices,
        int start,
        boolean complete) {
    /** Most indices a single ack may carry; larger results must be sent in fragments. */
    public static final int MAX_INDICES = 1024;

    /**
     * Builds a single-piece ack, with start 0 and complete true.
     */
    public StorageBagFilterAckPacket(
            int containerId, int requestId, boolean active, int rowOffset, int[] indices) {
        this(containerId, requestId, active, rowOffset, indices, 0, true);
    }

    /**
     * A null array becomes empty and any other array is cloned, so later edits by the caller do
     * not reach the packet.
     */
    public StorageBagFilterAckPacket {
        indices = indices == null ? new int[0] : indices.clone();
    }

    public static void encode(StorageBagFilterAckPacket message, FriendlyByteBuf buffer) {
        buffer.m_130130_(message.containerId);
        buffer.m_130130_(message.requestId);
        buffer.writeBoolean(message.active);
        // A negative rowOffset is sent as 0, so a packet built with -3 decodes with 0.
        buffer.m_130130_(Math.max(0, message.rowOffset));
        // start and complete go on the wire before the indices, in a different order from the
        // record components, and decode follows this wire order.
        buffer.m_130130_(message.start);
        buffer.writeBoolean(message.complete);
        int count = message.indices.length;
        // More than 1024 indices throw here instead of being truncated.
        if (count > MAX_INDICES) {
            throw new IllegalArgumentException("Unfragmented bag ack");
        }
        buffer.m_130130_(count);
        for (int i = 0; i < count; ++i) {
            buffer.m_130130_(message.indices[i]);
        }
    }

    public static StorageBagFilterAckPacket decode(FriendlyByteBuf buffer) {
        int containerId = buffer.m_130242_();
        int requestId = buffer.m_130242_();
        boolean active = buffer.readBoolean();
        int rowOffset = buffer.m_130242_();
        int start = buffer.m_130242_();
        boolean complete = buffer.readBoolean();
        int count = buffer.m_130242_();
        // Counts that are negative or above MAX_INDICES are rejected before the array is
        // allocated, so a bad count never sizes the allocation.
        if (count < 0 || count > MAX_INDICES) {
            throw new IllegalArgumentException("storage bag filter ack: " + count + " indices");
        }
        int[] indices = new int[count];
        for (int i = 0; i < count; ++i) {
            indices[i] = buffer.m_130242_();
        }
        return new StorageBagFilterAckPacket(
                containerId, requestId, active, rowOffset, indices, start, complete);
    }

    public static void handle(StorageBagFilterAckPacket message, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> StorageBagSearchClient.applyAck(message));
        ctx.setPacketHandled(true);
    }
}
