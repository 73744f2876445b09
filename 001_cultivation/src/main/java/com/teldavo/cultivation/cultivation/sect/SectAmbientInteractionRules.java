/*
 * Decides when sect NPCs may start short ambient scenes, with every timing in ticks built from a
 * 20-tick check interval. canStart checks the daily phase, a per-level scene limit, at least two
 * eligible NPCs and the sect cooldown. selectKind and nextSectCooldown turn a caller's seed into a
 * scene kind and the next cooldown, using the same bit mixer and modulo, so equal seeds always
 * give equal results.
 */
package com.teldavo.cultivation.cultivation.sect;

import java.util.Locale;

public final class SectAmbientInteractionRules {
    public static final int CHECK_INTERVAL_TICKS = 20;
    /**
     * This is 90 * 20 = 1800 ticks; the maximum below is 4200 ticks, and the NPC cooldown is 3 *
     * 60 * 20 = 3600 ticks.
     */
    public static final int MIN_SECT_COOLDOWN_TICKS = 90 * CHECK_INTERVAL_TICKS;
    public static final int MAX_SECT_COOLDOWN_TICKS = 210 * CHECK_INTERVAL_TICKS;
    public static final int NPC_COOLDOWN_TICKS = 3 * 60 * CHECK_INTERVAL_TICKS;
    public static final int MAX_ACTIVE_SCENES_PER_LEVEL = 2;
    public static final int MAX_SPECTATORS = 4;
    public static final double PAIR_SEARCH_DISTANCE = 10.0D;
    public static final double PAIR_SEARCH_DISTANCE_SQ =
            PAIR_SEARCH_DISTANCE * PAIR_SEARCH_DISTANCE;

    private SectAmbientInteractionRules() {
    }

    /**
     * GREETING lasts 200 ticks and the other two kinds last 240; NONE has zero and is returned for
     * unknown network ids.
     */
    public enum Kind {
        NONE(0, 0),
        GREETING(1, 10 * CHECK_INTERVAL_TICKS),
        CONVERSATION(2, 12 * CHECK_INTERVAL_TICKS),
        SPARRING(3, 12 * CHECK_INTERVAL_TICKS);

        private final int networkId;
        private final int durationTicks;

        Kind(int networkId, int durationTicks) {
            this.networkId = networkId;
            this.durationTicks = durationTicks;
        }

        public int networkId() {
            return networkId;
        }

        public int durationTicks() {
            return durationTicks;
        }

        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }

        public static Kind byNetworkId(int id) {
            for (Kind kind : values()) {
                if (kind.networkId == id) {
                    return kind;
                }
            }
            return NONE;
        }
    }

    public static boolean canStart(
            SectDailyScheduleRules.Phase phase,
            int activeScenes,
            int eligibleNpcCount,
            long gameTime,
            long nextAllowedGameTime
    ) {
        // Both limits are strict: a third scene is refused once two are active, while a gameTime
        // equal to nextAllowedGameTime already passes.
        return phase == SectDailyScheduleRules.Phase.DAY_DUTIES
                && activeScenes < MAX_ACTIVE_SCENES_PER_LEVEL
                && eligibleNpcCount >= 2
                && gameTime >= nextAllowedGameTime;
    }

    public static Kind selectKind(long seed) {
        // roll is in 0..99: 0..44 gives GREETING (45%), 45..79 gives CONVERSATION (35%) and 80..99
        // gives SPARRING (20%).
        int roll = bounded(mix64(seed), 100);
        if (roll < 45) {
            return Kind.GREETING;
        }
        if (roll < 80) {
            return Kind.CONVERSATION;
        }
        return Kind.SPARRING;
    }

    public static int nextSectCooldown(long seed) {
        // XORing the seed first makes this draw differ from selectKind's draw for the same seed;
        // the bound 4200 - 1800 + 1 = 2401 makes the result span 1800..4200 inclusive.
        return MIN_SECT_COOLDOWN_TICKS
                + bounded(
                        mix64(seed ^ 0x6A09E667F3BCC909L),
                        MAX_SECT_COOLDOWN_TICKS - MIN_SECT_COOLDOWN_TICKS + 1
                );
    }

    public static boolean withinPairSearchDistance(double distanceSquared) {
        // NaN, infinite and negative inputs fail, while exactly 10.0 squared still passes.
        return Double.isFinite(distanceSquared)
                && distanceSquared >= 0.0D
                && distanceSquared <= PAIR_SEARCH_DISTANCE_SQ;
    }

    private static int bounded(long value, int bound) {
        // floorMod keeps a negative hash in 0..bound-1, and a bound of zero or less is raised to
        // 1, so the result is 0 instead of an exception.
        return Math.floorMod(value, Math.max(1, bound));
    }

    private static long mix64(long value) {
        long result = value;
        result = (result ^ (result >>> 30)) * 0xBF58476D1CE4E5B9L;
        result = (result ^ (result >>> 27)) * 0x94D049BB133111EBL;
        return result ^ (result >>> 31);
    }
}
