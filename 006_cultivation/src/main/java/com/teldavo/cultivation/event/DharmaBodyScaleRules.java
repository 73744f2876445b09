/*
 * Pure arithmetic for the Dharma Body's visual scale, its distance from the player and its Qi
 * costs, mostly derived from Max Qi with percentages rounded up.
 */
package com.teldavo.cultivation.event;

/** Pure size and Qi formulas for the Dharma Body. */
public final class DharmaBodyScaleRules {
    public static final long REFERENCE_MAX_QI = 2_000L;
    public static final float MIN_PRESENTATION_SCALE = 0.65F;
    public static final float MAX_PRESENTATION_SCALE = 2.0F;
    public static final double PLAYER_TO_DHARMA_DISTANCE_PER_SCALE = 3.3D;
    public static final int ACTIVATION_COST_PERCENT = 50;
    public static final int ACTIVATION_RESERVE_PERCENT = 5;
    public static final long MANIFESTATION_UPKEEP_QI = 4L;

    private DharmaBodyScaleRules() {}

    /** Cube-root scaling relative to 2000 Max Qi, clamped to the presentation range. */
    public static float presentationScale(long maximumQi) {
        // Max Qi below 1 counts as 1, so zero or negative input gives cbrt(1/2000) ≈ 0.079,
        // clamped up to 0.65. Example: 16000 gives cbrt(8) = 2.0.
        double safeQi = Math.max(1D, maximumQi);
        double raw = Math.cbrt(safeQi / (double) REFERENCE_MAX_QI);
        if (!Double.isFinite(raw)) return MAX_PRESENTATION_SCALE;
        return (float) Math.max(MIN_PRESENTATION_SCALE,
                Math.min(MAX_PRESENTATION_SCALE, raw));
    }

    /** Player-to-Dharma distance for a scale; non-finite scales fall back to 1. */
    public static double playerToDharmaDistance(float presentationScale) {
        float safeScale = Float.isFinite(presentationScale)
                ? Math.max(MIN_PRESENTATION_SCALE,
                        Math.min(MAX_PRESENTATION_SCALE, presentationScale))
                : 1F;
        // Scale 2.0 gives 6.6; a NaN scale falls back to 1 and gives 3.3.
        return PLAYER_TO_DHARMA_DISTANCE_PER_SCALE * safeScale;
    }

    /** Fixed Qi upkeep of an active manifestation. */
    public static long manifestationUpkeepCost() {
        return MANIFESTATION_UPKEEP_QI;
    }

    /** Upkeep as 1% of Max Qi, rounded up. */
    public static long upkeepCost(long maximumQi) {
        return ceilPercent(maximumQi, 1);
    }

    public static long activationReserve(long maximumQi) {
        return ceilPercent(maximumQi, ACTIVATION_RESERVE_PERCENT);
    }

    public static long activationNominalCost(long maximumQi) {
        return ceilPercent(maximumQi, ACTIVATION_COST_PERCENT);
    }

    /**
     * Current Qi is clamped to [0, maximum] and activation is refused below the 5% reserve.
     * Otherwise it charges 50% of Max Qi, or everything above the reserve if less is available.
     * Example: max 2000, current 600: reserve 100, nominal 1000, cost 500, remaining 100.
     */
    public static ActivationPayment activationPayment(long currentQi, long maximumQi) {
        long maximum = Math.max(0L, maximumQi);
        long current = Math.max(0L, Math.min(currentQi, maximum));
        long reserve = activationReserve(maximum);
        if (maximum <= 0L || current < reserve) {
            return new ActivationPayment(false, 0L, current, reserve);
        }
        long nominalCost = activationNominalCost(maximum);
        long cost = current >= nominalCost
                ? nominalCost
                : Math.max(0L, current - reserve);
        return new ActivationPayment(true, cost, current - cost, reserve);
    }

    /** Overflow-safe ceil(maximum * percent / 100) with percent capped at 100, saturating. */
    public static long ceilPercent(long maximum, int percent) {
        if (maximum <= 0L || percent <= 0) return 0L;
        int boundedPercent = Math.min(100, percent);
        // Splitting into hundreds and remainder keeps maximum * percent from overflowing, and only
        // the remainder part is rounded up. Example: 2050 at 5% gives 20*5 = 100 plus
        // ceil(50*5/100) = 3, total 103.
        long whole = maximum / 100L;
        long remainder = maximum % 100L;
        long base = whole * boundedPercent;
        long fractional = (remainder * boundedPercent + 99L) / 100L;
        return base > Long.MAX_VALUE - fractional ? Long.MAX_VALUE : base + fractional;
    }

    public record ActivationPayment(boolean allowed, long cost, long remainingQi, long reserveQi) {}
}
