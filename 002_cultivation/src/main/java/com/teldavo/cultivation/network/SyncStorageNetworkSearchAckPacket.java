/*
 * Acknowledges one search request on a storage-network menu, carrying the container id, request
 * id, snapshot revision, an apply status and a matching count. encode rejects negative numbers and
 * a null status, and decode rejects negative numbers and any status ordinal outside
 * SearchApplyStatus.values(). Either side throws rather than write or deliver a malformed
 * acknowledgement. On the client, handle passes the values to
 * StorageNetworkMenu.applySearchAcknowledgement only when the open container id matches.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.inventory.StorageNetworkMenu;

import io.netty.handler.codec.DecoderException;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** Exact acknowledgement for one storage-network search request. */
public final class SyncStorageNetworkSearchAckPacket {
    private final int containerId;
    private final int requestId;
    private final long snapshotRevision;
    private final StorageNetworkMenu.SearchApplyStatus status;
    private final int matchingCount;

    public SyncStorageNetworkSearchAckPacket(int containerId, int requestId, long snapshotRevision,
                                             StorageNetworkMenu.SearchApplyStatus status, int matchingCount) {
        this.containerId = containerId;
        this.requestId = requestId;
        this.snapshotRevision = snapshotRevision;
        this.status = status;
        this.matchingCount = matchingCount;
    }

    public int containerId() { return containerId; }
    public int requestId() { return requestId; }
    public long snapshotRevision() { return snapshotRevision; }
    public StorageNetworkMenu.SearchApplyStatus status() { return status; }
    public int matchingCount() { return matchingCount; }

    public static void encode(SyncStorageNetworkSearchAckPacket message, FriendlyByteBuf buffer) {
        // Encoding fails fast with IllegalArgumentException rather than writing values that decode
        // would reject.
        if (message.containerId < 0 || message.requestId < 0 || message.snapshotRevision < 0L
                || message.status == null || message.matchingCount < 0) {
            throw new IllegalArgumentException("Invalid storage-network search acknowledgement");
        }
        buffer.m_130130_(message.containerId);
        buffer.m_130130_(message.requestId);
        buffer.m_130103_(message.snapshotRevision);
        // The status travels as its enum ordinal, so server and client must share the same
        // SearchApplyStatus constant order; ordinal 1 always maps to the second declared constant.
        buffer.m_130130_(message.status.ordinal());
        buffer.m_130130_(message.matchingCount);
    }

    public static SyncStorageNetworkSearchAckPacket decode(FriendlyByteBuf buffer) {
        int containerId = buffer.m_130242_();
        int requestId = buffer.m_130242_();
        long revision = buffer.m_130258_();
        int statusOrdinal = buffer.m_130242_();
        int matchingCount = buffer.m_130242_();
        StorageNetworkMenu.SearchApplyStatus[] statuses = StorageNetworkMenu.SearchApplyStatus.values();
        // Every field is read before validation; a status ordinal equal to values().length, for
        // example 3 for a three-constant enum, is rejected here instead of indexing past the
        // array.
        if (containerId < 0 || requestId < 0 || revision < 0L || matchingCount < 0
                || statusOrdinal < 0 || statusOrdinal >= statuses.length) {
            throw new DecoderException("Invalid storage-network search acknowledgement");
        }
        return new SyncStorageNetworkSearchAckPacket(containerId, requestId, revision,
                statuses[statusOrdinal], matchingCount);
    }

    public static void handle(SyncStorageNetworkSearchAckPacket message,
                              Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            LocalPlayer player = Minecraft.m_91087_().f_91074_;
            // An acknowledgement for a container that has closed is dropped, and the instanceof
            // test below skips any other menu type that happens to share the id.
            if (player == null || player.f_36096_.f_38840_ != message.containerId) {
                return;
            }
            if (player.f_36096_ instanceof StorageNetworkMenu menu) {
                menu.applySearchAcknowledgement(message.requestId, message.snapshotRevision,
                        message.status, message.matchingCount);
            }
        });
        context.setPacketHandled(true);
    }
}
