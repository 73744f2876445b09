/*
 * Constants and pure functions for BaisheFrostTideCombat. They give the wave's arrival tick at
 * each distance, map directions to sector indices, and test the wave-contact and terminal-ring
 * conditions.
 */
package com.teldavo.cultivation.cultivation.beast;

public final class BaisheFrostTideRules {
    public static final int RELEASE = 40;
    public static final int SHATTER = 150;
    public static final int DURATION = 240;
    public static final int MAX_TARGETS = 32;
    public static final int SECTORS = 32;
    public static final double RANGE = 30;
    public static final double TERMINAL_INNER = 22.5;
    public static final float WAVE_DAMAGE = 10;
    public static final float SHATTER_DAMAGE = 12;

    /**
     * The wave arrives 2 s after the cast for anything within 7 blocks and 5 s at 28 blocks and
     * beyond; at 17.5 blocks it is 2 + 10.5 / 21 * 3 = 3.5 s.
     */
    public static double onsetSeconds(double distance) {
        double clamped = Math.max(0, Math.min(RANGE - 9, distance - 7));
        return 2 + clamped / (RANGE - 9) * 3;
    }

    public static int onset(double distance) {
        return (int) Math.ceil(onsetSeconds(distance) * 20);
    }

    /**
     * The half-sector offset centres each sector on its ray angle; x = 1, z = 0 gives angle pi/2
     * and index floor(8.5) = 8.
     */
    public static int sector(double x, double z) {
        double angle = Math.atan2(x, -z);
        if (angle < 0) angle += Math.PI * 2;
        return (int) Math.floor((angle + Math.PI / SECTORS)
                / (Math.PI * 2) * SECTORS) % SECTORS;
    }

    /**
     * Non-finite inputs fail through the summed finiteness check; the allowed height runs from
     * 0.25 below the origin to 4 above it.
     */
    public static boolean inDisk(double horizontal, double y, double clearedRange) {
        return Double.isFinite(horizontal + y + clearedRange) && horizontal >= 0
                && horizontal <= Math.min(RANGE, clearedRange) && y >= -.25 && y <= 4;
    }

    /**
     * The window is 10 ticks, inclusive at both ends; at 17.5 blocks a target can be hit on ticks
     * 70 to 79.
     */
    public static boolean waveContact(int tick, double horizontal, double y,
                                      double clearedRange) {
        return inDisk(horizontal, y, clearedRange) && tick >= onset(horizontal)
                && tick <= onset(horizontal) + 9;
    }

    /**
     * The burst reaches only sectors left at full range, on a ring from 22.5 to 30 blocks, and
     * allows 5 blocks of height instead of the disk's 4.
     */
    public static boolean terminal(double horizontal, double y, double clearedRange) {
        return Double.isFinite(horizontal + y + clearedRange) && clearedRange >= RANGE
                && horizontal >= TERMINAL_INNER && horizontal <= RANGE
                && y >= -.25 && y <= 5;
    }

    private BaisheFrostTideRules() {}
}
