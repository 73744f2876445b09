/*
 * Keeps one Snapshot per player UUID and accepts a new state only when its revision is positive
 * and strictly above the stored one. active and latest hand out new Snapshot copies, and the
 * record copies its stack on construction and on read, so callers cannot change a cached stack.
 * Every method synchronizes on the cache instance.
 */
package com.teldavo.cultivation.network;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.item.ItemStack;

/**
 * Client cache of sword flight state per player, ordered by revision.
 * Older revisions never reactivate replicated state.
 */
public final class SwordFlightSnapshotCache {
    private final Map<UUID, Snapshot> snapshots = new HashMap<>();

    public synchronized boolean accept(SwordFlightStatePacket message) {
        // Revision 0 or below is rejected, so the first accepted update needs revision 1 or more.
        if (message == null || message.playerId() == null || message.revision() <= 0L) {
            return false;
        }
        Snapshot current = snapshots.get(message.playerId());
        // Equal revisions are dropped too: with stored revision 5, a message at 5 returns false
        // and one at 6 replaces it.
        if (current != null && message.revision() <= current.revision()) {
            return false;
        }
        // A message flagged active but carrying an m_41619_ stack is stored as inactive with
        // ItemStack.f_41583_.
        boolean active = message.active() && !message.sword().m_41619_();
        snapshots.put(message.playerId(), new Snapshot(
                message.revision(),
                message.entityId(),
                active,
                active ? message.sword() : ItemStack.f_41583_));
        return true;
    }

    public synchronized Snapshot active(UUID playerId) {
        Snapshot snapshot = snapshots.get(playerId);
        return snapshot == null || !snapshot.active() ? null : snapshot.copy();
    }

    public synchronized Snapshot latest(UUID playerId) {
        Snapshot snapshot = snapshots.get(playerId);
        return snapshot == null ? null : snapshot.copy();
    }

    public synchronized void clear() {
        snapshots.clear();
    }

    public record Snapshot(long revision, int entityId, boolean active, ItemStack sword) {
        public Snapshot {
            sword = sword == null ? ItemStack.f_41583_ : sword.m_41777_();
        }

        public ItemStack sword() {
            return sword.m_41777_();
        }

        private Snapshot copy() {
            return new Snapshot(revision, entityId, active, sword);
        }
    }
}
