/*
 * Rebuilds one player's list of names from `DemonHatredNamesPacket` chunks. Chunk 0 opens a batch
 * keyed by owner and sequence, and later chunks must match both and arrive in strict index order.
 * The last chunk publishes an unmodifiable copy and is the only call that returns true. `names`
 * keeps returning the previous list until then.
 */
package com.teldavo.cultivation.network;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;

public final class DemonHatredNameAssembly {
    private UUID owner;
    private long sequence = -1L;
    private int nextChunk;
    private List<Component> pending;
    private List<Component> published = List.of();

    public boolean accept(DemonHatredNamesPacket packet) {
        if (packet.chunkIndex() == 0) {
            // A chunk 0 for the same owner with a sequence no newer than the current one is
            // ignored, e.g. a repeat of sequence 5 after 5. A new owner also drops the names
            // already published.
            if (packet.playerId().equals(owner) && packet.sequence() <= sequence) return false;
            if (!packet.playerId().equals(owner)) published = List.of();
            owner = packet.playerId();
            sequence = packet.sequence();
            nextChunk = 0;
            pending = new ArrayList<>();
        }
        // Any gap or repeat, e.g. chunk 2 after chunk 0, is rejected without resetting, so that
        // batch never completes until a new chunk 0 arrives.
        if (!packet.playerId().equals(owner)
                || packet.sequence() != sequence
                || packet.chunkIndex() != nextChunk
                || pending == null) {
            return false;
        }
        pending.addAll(packet.mothers());
        nextChunk++;
        if (!packet.last()) return false;
        published = List.copyOf(pending);
        // Clearing `pending` makes stray chunks after the last one fail the check above.
        pending = null;
        return true;
    }

    public UUID owner() {
        return owner;
    }

    public List<Component> names() {
        return published;
    }

    /**
     * Resets to the initial state, so any later chunk 0 is accepted, even with sequence 0.
     */
    public void clear() {
        owner = null;
        sequence = -1L;
        nextChunk = 0;
        pending = null;
        published = List.of();
    }
}
