/*
 * Caches the latest orbit shield snapshot per entity id. On arrival, the packet's remaining-tick
 * count is turned into an absolute client tick. Readers go through ring, which evicts expired
 * entries lazily.
 */
package com.teldavo.cultivation.client;

import com.teldavo.cultivation.network.OrbitShieldSyncPacket;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;

/** 客户端保存各实体护盾环的最新同步快照。 */
public final class ClientOrbitShieldState {
    private static final Map<Integer, Ring> RINGS = new ConcurrentHashMap<>();

    private ClientOrbitShieldState() {
    }

    public record Ring(int remaining, int capacity, long expiresAtClientTick,
                       int shatteredIndex, long shatteredAtClientTick) {
    }

    public static void onSync(OrbitShieldSyncPacket message) {
        if (message == null) return;
        // A remaining count of zero or less removes the entry. shatteredAt is stamped only when
        // shatteredIndex is non-negative and is otherwise Long.MIN_VALUE.
        long now = clientTick();
        if (message.remaining() <= 0) {
            RINGS.remove(message.ownerEntityId());
            return;
        }
        RINGS.put(message.ownerEntityId(), new Ring(
                message.remaining(),
                message.capacity(),
                now + message.remainingTicks(),
                message.shatteredIndex(),
                message.shatteredIndex() >= 0 ? now : Long.MIN_VALUE));
    }

    public static Ring ring(int entityId) {
        Ring ring = RINGS.get(entityId);
        if (ring == null) return null;
        if (ring.expiresAtClientTick() <= clientTick()) {
            // The two-argument remove deletes only this exact snapshot, so a newer one stored by a
            // sync in between survives.
            RINGS.remove(entityId, ring);
            return null;
        }
        return ring;
    }

    public static boolean isEmpty() {
        return RINGS.isEmpty();
    }

    public static Iterable<Map.Entry<Integer, Ring>> entries() {
        return RINGS.entrySet();
    }

    public static void clear() {
        RINGS.clear();
    }

    private static long clientTick() {
        Minecraft minecraft = Minecraft.m_91087_();
        // Returns 0 when no level is loaded.
        return minecraft.f_91073_ == null ? 0L : minecraft.f_91073_.m_46467_();
    }
}
