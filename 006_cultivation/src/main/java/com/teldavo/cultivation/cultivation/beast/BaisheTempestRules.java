/*
 * Holds the pure timing, area, damage, wind and lightning-interval rules of the tempest, with no
 * world access. BaisheTempestCombat calls them each tick, and Pursuit keeps per-target strike
 * scheduling.
 */
package com.teldavo.cultivation.cultivation.beast;

/** Pure rules for the fixed-centre tempest spell. */
public final class BaisheTempestRules {
    /**
     * Tick window for rain, wind and lightning; ticks after DURATION end the cast.
     */
    public static final int START = 60;
    public static final int END = 1260;
    public static final int DURATION = 1280;
    public static final int MAX_TARGETS = 24;
    public static final int LIGHTNING_DAMAGE = 6;

    /**
     * Smoothstep on a value clamped to 0..1; for example, 0.5 stays 0.5 and 0.25 becomes 0.15625.
     */
    static double smooth(double v) {
        v = Math.max(0, Math.min(1, v));
        return v * v * (3 - 2 * v);
    }

    public static boolean eligible(double x, double y, double z,
            boolean exposed) {
        // A vertical cylinder of radius 48 around the centre, from 0.5 below to just under 28
        // above.
        return exposed && Math.hypot(x, z) <= 48 && y >= -.5 && y < 28;
    }

    /** Rain damage every 10 ticks: 2 normally, 6 from tick 1240 on. */
    public static int damage(int tick, double x, double y, double z,
            boolean exposed) {
        return tick < START || tick > END || tick % 10 != 0 ||
                !eligible(x, y, z, exposed) ? 0 : tick >= 1240 ? 6 : 2;
    }

    public static double[] force(double age, double x, double y, double z,
            boolean exposed) {
        // Age is in seconds; wind blows only from 3 to 63 seconds.
        if (age < 3 || age > 63 || !eligible(x, y, z, exposed)) {
            return new double[] {0, 0, 0};
        }
        // The push fades in over 0.6 seconds from age 3 and fades out over the last 0.3 seconds,
        // from 62.7 to 63.
        final double fade = smooth((age - 3) / 0.6) *
                (1 - smooth((age - 62.7) / 0.3));
        // The radius is at least 1, so targets at the exact centre avoid division by zero.
        final double radius = Math.max(1, Math.hypot(x, z));
        // A constant drift of (0.009, 0.004) plus a 0.005 component perpendicular to the offset
        // from the centre.
        return new double[] {(0.009 - z / radius * 0.005) * fade, 0,
                (0.004 + x / radius * 0.005) * fade};
    }

    public static int interval(int strikes) {
        // The gap shrinks by a factor of 0.82 per strike, but never below 12 ticks. One strike
        // gives 49 ticks, seven give 15, and eight give 12. The strike count is clamped to 0..64
        // first.
        return Math.max(12, (int) Math.round(
                60 * Math.pow(.82, Math.min(64, Math.max(0, strikes)))));
    }

    public static final class Pursuit {
        private int next = -1;
        private int strikes;
        private int last = -1;
        public int strikes() { return strikes; }
        public int next() { return next; }
        public void reset() { next = -1; strikes = 0; }
        /**
         * Returns true on ticks when a strike is due. Calls with a tick number not above the last
         * one do nothing.
         */
        public boolean step(int tick, boolean eligible, int slot) {
            if (tick <= last) return false;
            last = tick;
            // Losing eligibility, or leaving the window, clears the schedule and the strike count.
            if (!eligible || tick < START || tick > END) {
                reset(); return false;
            }
            if (next < 0) {
                // The first strike comes 36 to 47 ticks after a target is first seen, staggered by
                // slot; slot 17 gives 36 + 5 = 41.
                next = tick + 36 + Math.floorMod(slot, 12);
                return false;
            }
            if (tick < next) return false;
            strikes++;
            next = tick + interval(strikes);
            return true;
        }
    }

    private BaisheTempestRules() { }
}
