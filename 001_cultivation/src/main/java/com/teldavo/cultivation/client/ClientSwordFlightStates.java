/*
 * Holds, on the client, the sword-flight snapshots received from packets, keyed by player UUID.
 * Both accept and get first clear the cache whenever the client level object has changed, so
 * snapshots from a previous world or level are never returned.
 */
package com.teldavo.cultivation.client;

import com.teldavo.cultivation.network.SwordFlightSnapshotCache;
import com.teldavo.cultivation.network.SwordFlightStatePacket;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;

public final class ClientSwordFlightStates {
    private static final SwordFlightSnapshotCache CACHE = new SwordFlightSnapshotCache();
    /**
     * Compared by reference in refreshWorldBoundary; null is a valid value for when there is no
     * level.
     */
    private static Object levelIdentity;

    private ClientSwordFlightStates() {}

    public static void accept(SwordFlightStatePacket message) {
        refreshWorldBoundary();
        if (message != null) {
            message.applyTo(CACHE);
        }
    }

    /**
     * The stack goes through m_41777_ both when a State is built and on every read.
     */
    public record State(int entityId, ItemStack sword) {
        public State {
            sword = sword.m_41777_();
        }

        public ItemStack sword() {
            return sword.m_41777_();
        }
    }

    /**
     * Returns null when the cache holds no active snapshot for that player.
     */
    public static State get(UUID playerId) {
        refreshWorldBoundary();
        SwordFlightSnapshotCache.Snapshot snapshot = CACHE.active(playerId);
        return snapshot == null ? null : new State(snapshot.entityId(), snapshot.sword());
    }

    /**
     * Records the current level so that the next refresh does not clear the cache a second time.
     */
    public static void clear() {
        CACHE.clear();
        levelIdentity = Minecraft.m_91087_().f_91073_;
    }

    private static void refreshWorldBoundary() {
        Object current = Minecraft.m_91087_().f_91073_;
        if (current != levelIdentity) {
            CACHE.clear();
            levelIdentity = current;
        }
    }
}
