/*
 * Carries a storage network's item totals to a client menu in bounded chunks. chunkBounded, or
 * chunk, splits the entries under limits on entries per chunk, bytes per chunk and bytes per
 * snapshot, failing closed with a single empty chunk. Each packet carries one chunk with its
 * index, the chunk count, a revision and the complete and linked flags, and encode stages it in a
 * capacity-capped buffer before copying it out. decode checks the header bounds and drops empty or
 * non-positive entries, and handle passes the chunk to
 * StorageNetworkMenu.applyNetworkSnapshotChunk only when the open container id matches.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.block.formation.StorageNetwork;
import com.teldavo.cultivation.inventory.StorageNetworkMenu;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

/**
 * Bounded storage-network inventory snapshot, sent as one chunk per packet.
 */
public final class SyncStorageNetworkSnapshotPacket {
    public static final int MAX_ENTRIES_PER_CHUNK = 128;
    private static final int MAX_CHUNKS = 256;
    /**
     * MAX_ENTRIES is 128 × 256 = 32768 entries per snapshot.
     */
    private static final int MAX_ENTRIES = MAX_ENTRIES_PER_CHUNK * MAX_CHUNKS;
    /**
     * 900 × 1024 = 921600 bytes per encoded chunk; the snapshot limit below is 4 × 1024 × 1024 =
     * 4194304 bytes.
     */
    public static final int MAX_ENCODED_CHUNK_BYTES = 900 * 1024;
    public static final int MAX_ENCODED_SNAPSHOT_BYTES = 4 * 1024 * 1024;
    /**
     * Reserves 64 bytes per chunk for the header fields written before the entries, counted in
     * both the per-chunk and the per-snapshot totals.
     */
    private static final int CHUNK_HEADER_BUDGET = 64;

    private final int containerId;
    private final long revision;
    private final boolean complete;
    private final boolean linked;
    private final int chunkIndex;
    private final int chunkCount;
    private final List<StorageNetwork.Entry> entries;

    public SyncStorageNetworkSnapshotPacket(int containerId, long revision, boolean complete, boolean linked,
                                            int chunkIndex, int chunkCount,
                                            List<StorageNetwork.Entry> entries) {
        this.containerId = containerId;
        this.revision = revision;
        this.complete = complete;
        this.linked = linked;
        this.chunkIndex = chunkIndex;
        this.chunkCount = chunkCount;
        // At most the first 128 entries are kept, so a longer list passed in directly is silently
        // truncated; chunks from chunkBounded never exceed 128 because a chunk is closed once it
        // reaches that size.
        this.entries = entries.stream()
                .limit(MAX_ENTRIES_PER_CHUNK)
                .map(entry -> new StorageNetwork.Entry(entry.sample().m_255036_(1), entry.total()))
                .toList();
    }

    /**
     * Returns only the chunks, so a budget failure and an empty input both yield one empty chunk;
     * only chunkBounded's complete flag tells them apart.
     */
    public static List<List<StorageNetwork.Entry>> chunk(List<StorageNetwork.Entry> entries) {
        return chunkBounded(entries).chunks();
    }

    /**
     * The compact constructor copies chunks with List.copyOf, so the result is unmodifiable and
     * rejects null elements.
     */
    public record ChunkingResult(List<List<StorageNetwork.Entry>> chunks, boolean complete) {
        public ChunkingResult {
            chunks = List.copyOf(chunks);
        }
    }

    /** Splits entries into chunks within the entry and byte budgets; fails closed when a budget is exceeded. */
    public static ChunkingResult chunkBounded(List<StorageNetwork.Entry> entries) {
        // Too many entries fail before any encoding work, while an empty list yields one empty
        // chunk marked complete, so a zero-entry snapshot still has exactly one chunk.
        if (entries.size() > MAX_ENTRIES) return failClosedChunks();
        if (entries.isEmpty()) return new ChunkingResult(List.of(List.of()), true);
        List<List<StorageNetwork.Entry>> chunks = new ArrayList<>();
        List<StorageNetwork.Entry> current = new ArrayList<>(MAX_ENTRIES_PER_CHUNK);
        int currentBytes = CHUNK_HEADER_BUDGET;
        long snapshotBytes = 0L;
        for (StorageNetwork.Entry entry : entries) {
            int entryBytes = encodedEntrySize(entry);
            // An entry that cannot be measured (-1), or whose size plus the 64-byte header exceeds
            // 921600 bytes, could never fit any chunk, so the whole snapshot fails.
            if (entryBytes < 0 || entryBytes + CHUNK_HEADER_BUDGET > MAX_ENCODED_CHUNK_BYTES) {
                return failClosedChunks();
            }
            // A chunk is closed before adding the next entry when it already holds 128 entries or
            // the entry would push it past the byte cap; for example, 921500 bytes plus a 200-byte
            // entry gives 921700 > 921600, so a new chunk starts at 64 bytes.
            if (!current.isEmpty() && (current.size() >= MAX_ENTRIES_PER_CHUNK
                    || currentBytes + entryBytes > MAX_ENCODED_CHUNK_BYTES)) {
                chunks.add(List.copyOf(current));
                snapshotBytes += currentBytes;
                if (snapshotBytes > MAX_ENCODED_SNAPSHOT_BYTES) return failClosedChunks();
                // Reaching 256 closed chunks while entries remain means at least 257 chunks would
                // be needed, so it fails here.
                if (chunks.size() >= MAX_CHUNKS) return failClosedChunks();
                current.clear();
                currentBytes = CHUNK_HEADER_BUDGET;
            }
            try {
                // Any RuntimeException or LinkageError while copying the sample turns into the
                // fail-closed result instead of propagating.
                current.add(new StorageNetwork.Entry(entry.sample().m_255036_(1), entry.total()));
                currentBytes += entryBytes;
            } catch (RuntimeException | LinkageError unexpected) {
                return failClosedChunks();
            }
        }
        if (!current.isEmpty()) {
            chunks.add(List.copyOf(current));
            snapshotBytes += currentBytes;
        }
        // The final partial chunk is counted just above, so its bytes can still push the snapshot
        // past 4194304 and fail it.
        if (snapshotBytes > MAX_ENCODED_SNAPSHOT_BYTES) return failClosedChunks();
        if (chunks.size() > MAX_CHUNKS) return failClosedChunks();
        return new ChunkingResult(List.copyOf(chunks), true);
    }

    public static void encode(SyncStorageNetworkSnapshotPacket message, FriendlyByteBuf buffer) {
        // The staging buffer's maximum capacity is 921600 bytes, so an oversize chunk throws while
        // writing and nothing reaches the outgoing buffer unless the whole chunk fits.
        FriendlyByteBuf staged = new FriendlyByteBuf(Unpooled.buffer(256, MAX_ENCODED_CHUNK_BYTES));
        try {
            staged.m_130130_(message.containerId);
            staged.m_130103_(message.revision);
            staged.writeBoolean(message.complete);
            staged.writeBoolean(message.linked);
            staged.m_130130_(message.chunkIndex);
            staged.m_130130_(message.chunkCount);
            staged.m_130130_(message.entries.size());
            for (StorageNetwork.Entry entry : message.entries) {
                staged.m_130055_(entry.sample().m_255036_(1));
                // Negative totals are written as 0, and decode drops entries whose total is not
                // positive.
                staged.m_130130_(Math.max(0, entry.total()));
            }
            if (staged.readableBytes() > MAX_ENCODED_CHUNK_BYTES) {
                throw new EncoderException("Storage-network snapshot chunk exceeds byte budget");
            }
            buffer.writeBytes(staged, staged.readerIndex(), staged.readableBytes());
        } catch (RuntimeException | LinkageError unexpected) {
            // Every failure, including a write past the staging buffer's capacity, is rethrown as
            // EncoderException with the same message, and finally releases the staging buffer on
            // both paths.
            throw new EncoderException("Storage-network snapshot chunk exceeds byte budget", unexpected);
        } finally {
            staged.release();
        }
    }

    /**
     * Runs the real encode into a throwaway buffer, so a packet can be tested before sending; any
     * exception, including encode's EncoderException, yields false.
     */
    public static boolean canEncode(SyncStorageNetworkSnapshotPacket message) {
        FriendlyByteBuf probe = new FriendlyByteBuf(Unpooled.buffer(256, MAX_ENCODED_CHUNK_BYTES));
        try {
            encode(message, probe);
            return probe.readableBytes() <= MAX_ENCODED_CHUNK_BYTES;
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        } finally {
            probe.release();
        }
    }

    /**
     * Measures exactly the bytes encode writes for one entry, returning -1 on any failure, which
     * chunkBounded treats as an entry that cannot fit.
     */
    private static int encodedEntrySize(StorageNetwork.Entry entry) {
        FriendlyByteBuf staged = new FriendlyByteBuf(Unpooled.buffer(128, MAX_ENCODED_CHUNK_BYTES));
        try {
            staged.m_130055_(entry.sample().m_255036_(1));
            staged.m_130130_(Math.max(0, entry.total()));
            return staged.readableBytes();
        } catch (RuntimeException | LinkageError unexpected) {
            return -1;
        } finally {
            staged.release();
        }
    }

    /**
     * The failure result is one empty chunk with complete set to false, which is the only thing
     * that separates it from the empty-input result.
     */
    private static ChunkingResult failClosedChunks() {
        return new ChunkingResult(List.of(List.of()), false);
    }

    public static SyncStorageNetworkSnapshotPacket decode(FriendlyByteBuf buffer) {
        int containerId = buffer.m_130242_();
        long revision = buffer.m_130258_();
        boolean complete = buffer.readBoolean();
        boolean linked = buffer.readBoolean();
        int chunkIndex = buffer.m_130242_();
        int chunkCount = buffer.m_130242_();
        int entryCount = buffer.m_130242_();
        // Requires chunkCount in 1..256, chunkIndex in 0..chunkCount-1 and entryCount in 0..128,
        // for example index 3 with count 3 throws; this runs before any stack is read, so a huge
        // entryCount cannot size the list.
        if (chunkCount <= 0 || chunkCount > MAX_CHUNKS || chunkIndex < 0
                || chunkIndex >= chunkCount || entryCount < 0
                || entryCount > MAX_ENTRIES_PER_CHUNK) {
            throw new DecoderException("Invalid storage-network snapshot bounds");
        }
        List<StorageNetwork.Entry> entries = new ArrayList<>(entryCount);
        for (int i = 0; i < entryCount; i++) {
            ItemStack stack = buffer.m_130267_();
            int total = buffer.m_130242_();
            // Skipped entries are still read, keeping the buffer aligned; a stack for which
            // m_41619_() is true or a total of 0 or less is dropped, so a chunk may hold fewer
            // entries than entryCount.
            if (!stack.m_41619_() && total > 0) {
                entries.add(new StorageNetwork.Entry(stack.m_255036_(1), total));
            }
        }
        return new SyncStorageNetworkSnapshotPacket(
                containerId, revision, complete, linked, chunkIndex, chunkCount, entries);
    }

    public static void handle(SyncStorageNetworkSnapshotPacket message,
                              Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            LocalPlayer player = Minecraft.m_91087_().f_91074_;
            // A chunk for another or a closed container is ignored.
            if (player == null || player.f_36096_.f_38840_ != message.containerId) return;
            if (player.f_36096_ instanceof StorageNetworkMenu menu) {
                menu.applyNetworkSnapshotChunk(message.revision, message.complete, message.linked,
                        message.chunkIndex, message.chunkCount, message.entries);
            }
        });
        context.setPacketHandled(true);
    }
}
