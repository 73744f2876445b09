/*
 * Sends a client's storage-network search filter to the server and answers it with an
 * acknowledgement. The request carries a container id, a request id, the snapshot revision the
 * client used, an active flag and up to MAX_WORDS matching words. encode and decode enforce the
 * same bounds, so a malformed message fails on either side. handle checks the sender's open menu
 * and lets StorageNetworkMenu.applySearchFilterIntent decide the outcome. It replies with a
 * SyncStorageNetworkSearchAckPacket that echoes the container and request ids.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.inventory.StorageNetworkMenu;

import io.netty.handler.codec.DecoderException;

import java.util.Arrays;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public final class SetStorageNetworkSearchPacket {
    /**
     * Upper bound on the number of longs, which limits both the array decode allocates and the
     * number of bytes it reads.
     */
    public static final int MAX_WORDS = 512;

    private final int containerId;
    private final int requestId;
    private final long snapshotRevision;
    private final boolean active;
    private final long[] matchingWords;

    public SetStorageNetworkSearchPacket(int containerId, int requestId, long snapshotRevision,
                                         boolean active, long[] matchingWords) {
        this.containerId = containerId;
        this.requestId = requestId;
        this.snapshotRevision = snapshotRevision;
        this.active = active;
        // The array is copied, so later changes to the caller's array don't alter the packet. Null
        // becomes an empty array, which is valid whether or not active is set.
        this.matchingWords = matchingWords == null ? new long[0] : Arrays.copyOf(matchingWords, matchingWords.length);
    }

    public int containerId() {
        return containerId;
    }

    public int requestId() {
        return requestId;
    }

    public long snapshotRevision() {
        return snapshotRevision;
    }

    public boolean active() {
        return active;
    }

    public long[] matchingWords() {
        // Returns a copy, so callers cannot modify the words the packet will encode.
        return Arrays.copyOf(matchingWords, matchingWords.length);
    }

    public static void encode(SetStorageNetworkSearchPacket message, FriendlyByteBuf buffer) {
        // An inactive filter must carry no words. For example, active=false with 3 words throws
        // here instead of being sent.
        if (message.containerId < 0 || message.requestId < 0 || message.snapshotRevision < 0L
                || message.matchingWords.length > MAX_WORDS
                || (!message.active && message.matchingWords.length != 0)) {
            throw new IllegalArgumentException("Invalid storage-network search intent");
        }
        buffer.m_130130_(message.containerId);
        buffer.m_130130_(message.requestId);
        buffer.m_130103_(message.snapshotRevision);
        buffer.writeBoolean(message.active);
        buffer.m_130130_(message.matchingWords.length);
        for (long word : message.matchingWords) buffer.writeLong(word);
    }

    public static SetStorageNetworkSearchPacket decode(FriendlyByteBuf buffer) {
        int containerId = buffer.m_130242_();
        int requestId = buffer.m_130242_();
        long snapshotRevision = buffer.m_130258_();
        boolean active = buffer.readBoolean();
        int count = buffer.m_130242_();
        // The count is checked before the array is allocated, so a negative count or a count such
        // as 600 (above 512) throws DecoderException without allocating.
        if (containerId < 0 || requestId < 0 || snapshotRevision < 0L || count < 0 || count > MAX_WORDS
                || (!active && count != 0)) {
            throw new DecoderException("Invalid storage-network search bounds");
        }
        long[] words = new long[count];
        for (int index = 0; index < count; index++) words[index] = buffer.readLong();
        return new SetStorageNetworkSearchPacket(
                containerId, requestId, snapshotRevision, active, words);
    }

    public static void handle(SetStorageNetworkSearchPacket message,
                              Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // The request is dropped with no acknowledgement unless all three hold: the sender's
            // f_36096_ has this containerId in f_38840_, it is a StorageNetworkMenu, and it passes
            // m_6875_ for the player.
            if (player == null || player.f_36096_.f_38840_ != message.containerId
                    || !(player.f_36096_ instanceof StorageNetworkMenu menu)
                    || !menu.m_6875_(player)) return;
            StorageNetworkMenu.SearchApplyResult result = menu.applySearchFilterIntent(
                    message.requestId, message.snapshotRevision, message.active, message.matchingWords,
                    player.m_9236_().m_46467_());
            // containerId and requestId are echoed from the request. The revision, status and
            // count come from the menu's result, so the reply can carry a revision other than the
            // one requested.
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                    new SyncStorageNetworkSearchAckPacket(message.containerId, message.requestId,
                            result.snapshotRevision(), result.status(), result.matchingCount()));
        });
        context.setPacketHandled(true);
    }
}
