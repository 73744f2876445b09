package com.teldavo.cultivation.cultivation.spell;

/**
 * Pure charge-progress maths for windup release gates and HUD progress.  Free of Minecraft/Forge
 * classes.
 */
public final class ChargeProgressMath {
    private ChargeProgressMath() {}

    /**
     * Progress towards the release threshold, capped at one.  Non-positive charge or threshold
     * yields zero.
     */
    public static float cappedProgress(long accumulated, long threshold) {
        // A zero or negative threshold would otherwise divide by zero or give a negative ratio, so
        // both cases report no progress.
        if (threshold <= 0L || accumulated <= 0L) {
            return 0.0F;
        }
        if (accumulated >= threshold) {
            return 1.0F;
        }
        // Reached only with 0 < accumulated < threshold, so the ratio lies strictly between zero
        // and one.
        return (float) ((double) accumulated / (double) threshold);
    }

    /**
     * Human-facing percent.  Capped at 100% unless overcharge is allowed; an overcharged value that
     * does not fit an int saturates to {@link Integer#MAX_VALUE}.
     */
    public static int displayPercent(long accumulated, long threshold, boolean allowOvercharge) {
        if (threshold <= 0L || accumulated <= 0L) {
            return 0;
        }
        if (!allowOvercharge && accumulated >= threshold) {
            return 100;
        }
        // Multiplying in double keeps accumulated * 100 from overflowing a long; with overcharge,
        // 150 of 100 gives 150.
        double percent = (double) accumulated * 100.0D / (double) threshold;
        if (!Double.isFinite(percent) || percent >= (double) Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        // The tiny nudge keeps floor from dropping a whole percent when the quotient lands a hair
        // below it.
        return Math.max(0, (int) Math.floor(percent + 1.0E-9D));
    }
}
