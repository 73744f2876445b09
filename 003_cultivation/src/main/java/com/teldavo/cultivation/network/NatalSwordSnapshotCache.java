/*
 * Keeps the newest natal sword snapshot for each player UUID, fed through
 * NatalSwordStatePacket.applyTo and read through active and latest. Every public method is
 * synchronized on the cache instance. A packet is stored only if its revision is positive and
 * greater than the one already held for that player.
 */
package com.teldavo.cultivation.network;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.item.ItemStack;

public final class NatalSwordSnapshotCache {
    private final Map<UUID, Snapshot> states = new HashMap<>();

    public synchronized boolean accept(NatalSwordStatePacket packet) {
        // Example: with revision 5 stored, packets with revision 5 or 4 are rejected and one with
        // 6 replaces it; a revision of 0 or below is never stored.
        if (packet == null || packet.playerId() == null || packet.revision() <= 0L) return false;
        Snapshot previous = states.get(packet.playerId());
        if (previous != null && packet.revision() <= previous.revision()) return false;
        // The stored active flag is this visible value, not the packet's own flag, and a snapshot
        // that is not visible stores f_41583_ instead of the packet's sword.
        boolean visible = packet.active() && !packet.sword().m_41619_();
        states.put(packet.playerId(), new Snapshot(
                packet.revision(), packet.entityId(), visible, packet.phase(), packet.tier(),
                packet.swordLevel(), visible ? packet.sword() : ItemStack.f_41583_));
        return true;
    }

    public synchronized Snapshot active(UUID playerId) {
        Snapshot current = states.get(playerId);
        // Returns null both for a player with no entry and for a stored snapshot that is not
        // visible; latest below returns either kind.
        return current != null && current.active() ? current.copy() : null;
    }

    public synchronized Snapshot latest(UUID playerId) {
        Snapshot current = states.get(playerId);
        return current == null ? null : current.copy();
    }

    public synchronized void clear() { states.clear(); }

    public record Snapshot(long revision, int entityId, boolean active, byte phase, byte tier,
                    int swordLevel, ItemStack sword) {
        public Snapshot {
            sword = sword == null ? ItemStack.f_41583_ : sword.m_41777_();
        }

        @Override
        public ItemStack sword() {
            return sword.m_41777_();
        }

        private Snapshot copy() {
            return new Snapshot(revision, entityId, active, phase, tier, swordLevel, sword);
        }
    }
}
