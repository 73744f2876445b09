/*
 * Static formulas that turn developed attribute points into numbers. The four per-attribute
 * methods floor negative counts to zero before any scaling.
 */
package com.teldavo.cultivation.cultivation;

/** Growth formulas for developed attributes. */
public final class AttributeGrowth {
    private AttributeGrowth() {}

    /** Diminishing contribution of invested points, approaching {@code scale}. */
    public static double contribution(double invested, double scale) {
        // Computes scale * i / (scale + i). Invested 50 with scale 50 gives 25. Non-positive or
        // NaN input, or a non-positive or infinite scale, gives 0.0. Infinite investment returns
        // scale directly, avoiding infinity divided by infinity.
        if (invested > 0.0 && scale > 0.0 && Double.isFinite(scale)) {
            if (Double.isInfinite(invested)) {
                return scale;
            }
            return scale * (invested / (scale + invested));
        }
        return 0.0;
    }
    public static double body(int points) { return Math.max(0, points); }
    public static double spell(int points) { return Math.max(0, points); }
    public static double qi(int points) { return Math.max(0, points); }
    public static double agility(int points) { return Math.max(0, points); }
    /** Spell multiplier: +0.25% per developed spell point. */
    public static double spellMultiplier(int points) {
        // 40 points give 1.0 + 40 * 0.0025 = 1.10.
        return 1.0 + spell(points) * 0.25 / 100.0;
    }
    /**
     * Both results are rounded. qiFlat(3) is 6, while qiRecovery(5) rounds 0.5 up to 1 and
     * qiRecovery(4) rounds 0.4 down to 0.
     */
    public static long qiFlat(int points) { return Math.round(qi(points) * 2.0); }
    public static long qiRecovery(int points) { return Math.round(qi(points) * 0.1); }
}
