/*
 * Timing constants, in ticks, plus the lane geometry and damage values for BaisheFrostCombat, with
 * the pure functions that place spike onsets and test lane membership.
 */
package com.teldavo.cultivation.cultivation.beast;

public final class BaisheFrostRules {
    public static final int RELEASE = 40;
    public static final int SHATTER = 164;
    public static final int DURATION = 240;
    public static final int MAX_TARGETS = 6;
    public static final double RANGE = 24;
    public static final double HALF_WIDTH = 4;
    public static final float SPIKE_DAMAGE = 7;
    public static final float SHATTER_DAMAGE = 12;

    /**
     * Onset runs from 2.2 s at the caster to 4.0 s at full range; 12 blocks gives ceil((2.2 + 0.5
     * * 1.8) * 20) = 62.
     */
    public static int onset(double forward) {
        double clamped = Math.max(0, Math.min(RANGE, forward));
        return (int) Math.ceil((2.2 + clamped / RANGE * 1.8) * 20);
    }

    /**
     * Membership in a box 3 to min(RANGE, cleared) blocks ahead, up to 4 blocks to each side, and
     * within 2.5 blocks vertically, all measured relative to the origin.
     */
    public static boolean inLane(double forward, double side, double y, double clearedRange) {
        return forward >= 3 && forward <= Math.min(RANGE, clearedRange)
                && Math.abs(side) <= HALF_WIDTH && Math.abs(y) <= 2.5;
    }
}
