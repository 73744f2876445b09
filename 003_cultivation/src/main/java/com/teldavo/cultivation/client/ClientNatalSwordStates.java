/*
 * Holds the latest natal sword state per player on the client, filled from NatalSwordStatePacket
 * messages and read through get as State records. Every accept and get first compares the current
 * client level with the one last seen and empties the cache when they differ, so states from an
 * earlier level are not returned. clear does the same reset directly and records the current
 * level.
 */
package com.teldavo.cultivation.client;

import com.teldavo.cultivation.network.NatalSwordSnapshotCache;
import com.teldavo.cultivation.network.NatalSwordStatePacket;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;

public final class ClientNatalSwordStates {

    private static final NatalSwordSnapshotCache CACHE = new NatalSwordSnapshotCache();
    /**
     * Level instance seen at the last reset, compared by reference; it starts null.
     */
    private static Object levelIdentity;

    private ClientNatalSwordStates() {
    }

    public static void accept(NatalSwordStatePacket message) {
        refreshWorldBoundary();
        // A null message still runs the level check but adds nothing.
        if (message != null) message.applyTo(CACHE);
    }

    public static State get(UUID playerId) {
        refreshWorldBoundary();
        NatalSwordSnapshotCache.Snapshot snapshot = CACHE.active(playerId);
        // Returns null when the cache has no active snapshot for this player.
        return snapshot == null ? null : new State(
                snapshot.entityId(), snapshot.phase(), snapshot.tier(), snapshot.swordLevel(), snapshot.sword());
    }

    public static void clear() {
        CACHE.clear();
        levelIdentity = Minecraft.m_91087_().f_91073_;
    }

    // Drops cached states whenever the client level instance changes.
    private static void refreshWorldBoundary() {
        Object current = Minecraft.m_91087_().f_91073_;
        if (current != levelIdentity) {
            CACHE.clear();
            levelIdentity = current;
        }
    }

    public record State(int entityId, byte phase, byte tier, int swordLevel, ItemStack sword) {
        public State {
            // sword is passed through m_41777_ here and again on every read; a null sword throws
            // here.
            sword = sword.m_41777_();
        }

        public ItemStack sword() {
            return sword.m_41777_();
        }

        /**
         * Phase 1 reads as docked and phase 0 as ritual; any other phase value is neither.
         */
        public boolean docked() {
            return phase == 1;
        }

        public boolean ritual() {
            return phase == 0;
        }
    }
}
