/*
 * Holds the lunge's tick timings and a per-tick table of cumulative forward travel for a 4-block
 * reference lunge. forwardFraction divides by that reference so that callers can scale the curve
 * to any lunge length.
 */
package com.teldavo.cultivation.entity;

public final class ShuangyaXuelangLungeMotion {
    public static final int DURATION_TICKS = 24;
    public static final int TAKEOFF_TICK = 5;
    public static final int HIT_WINDOW_START_TICK = 13;
    public static final int HIT_WINDOW_END_TICK = 15;
    public static final double REFERENCE_DISTANCE_BLOCKS = 4.0D;
    public static final double INITIAL_VERTICAL_SPEED = 0.35D;

    // Cumulative forward travel per tick for a lunge of the reference distance.
    private static final double[] FORWARD_BLOCKS = {
            -0.0D, -0.0D, -0.0D, -0.0D, -0.0D, -0.0D,
            0.21777775D, 0.62222225D, 0.8400000D, 1.1462500D, 1.8200000D, 2.4937500D,
            2.8000000D, 3.069629625D, 3.570370375D, 3.8400000D, 3.9200000D, 4.0000000D,
            4.0000000D, 4.0000000D, 4.0000000D, 4.0000000D, 4.0000000D, 4.0000000D,
            4.0000000D
    };

    private ShuangyaXuelangLungeMotion() {
    }

    /**
     * The tick is clamped to 0..24, matching the table's 25 entries: -3 reads index 0 and 30 reads
     * index 24.
     */
    public static double forwardBlocksAtTick(int tick) {
        return FORWARD_BLOCKS[Math.max(0, Math.min(DURATION_TICKS, tick))];
    }

    /**
     * For example, tick 10 gives 1.82 / 4 = 0.455 of the lunge distance.
     */
    public static double forwardFraction(int tick) {
        return forwardBlocksAtTick(tick) / REFERENCE_DISTANCE_BLOCKS;
    }
}
