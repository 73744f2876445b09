/*
 * Writes timestamped gate events to the mod logger, at info level when the teldavo.gate.timeline
 * system property is set and otherwise at debug level when debug logging is on. Each line carries
 * the wall-clock milliseconds and the time since that gate's first noted event. once suppresses
 * repeats of a gate-and-event pair until reset or clear re-arms it.
 */
package com.teldavo.cultivation.worldgen.qingqiu;

import com.teldavo.cultivation.TeldavoCultivationMod;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class QingqiuGateTimeline {
    private static final boolean INFO = Boolean.getBoolean("teldavo.gate.timeline");
    private static final int LIMIT = 256;
    /**
     * Access order plus eviction beyond LIMIT drops the least recently noted gate, so if that gate
     * is noted again its baseline restarts.
     */
    private static final Map<UUID, Long> FIRST = new LinkedHashMap<>(32, .75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<UUID, Long> eldest) {
            return size() > LIMIT;
        }
    };

    private static final Set<String> ONCE = Collections.newSetFromMap(new LinkedHashMap<String, Boolean>(32, .75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Boolean> eldest) {
            return size() > 1024;
        }
    });

    private QingqiuGateTimeline() {
    }

    public static boolean enabled() {
        return INFO || TeldavoCultivationMod.LOGGER.isDebugEnabled();
    }

    public static void note(UUID gate, String event, String detail) {
        if (!enabled()) return;
        long now = System.currentTimeMillis();
        // The first note for a gate fixes its baseline: a first note at 1000 ms and a later one at
        // 1250 ms prints +250ms.
        long first = FIRST.computeIfAbsent(gate, g -> now);
        String line = "[GATE375] gate=" + gate +
                " event=" + event +
                " ms=" + now +
                " +" + (now - first) + "ms " +
                detail;
        if (INFO) TeldavoCultivationMod.LOGGER.info(line);
        else TeldavoCultivationMod.LOGGER.debug(line);
    }

    public static void once(UUID gate, String event, String detail) {
        if (!enabled()) return;
        if (ONCE.add(gate + ":" + event)) note(gate, event, detail);
    }

    public static void reset(UUID gate, String event) {
        ONCE.remove(gate + ":" + event);
    }

    public static void clear() {
        FIRST.clear();
        ONCE.clear();
    }
}
