package com.teldavo.cultivation.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Client side of DomainBleedingLevelPacket: the bleeding level the server last reported for each
 * entity (by network id), for the renderers and the HUD to read.
 */
public final class DomainBleedingLevelClient {
    private static final Map<Integer, Integer> LEVELS = new ConcurrentHashMap<>();

    private DomainBleedingLevelClient() {
    }

    /** The server's bleeding level for the entity (1..255). */
    public static void onSync(int entityId, int level) {
        LEVELS.put(entityId, level);
    }

    /** The last level reported for the entity, 0 when none. */
    public static int level(int entityId) {
        return LEVELS.getOrDefault(entityId, 0);
    }
}
