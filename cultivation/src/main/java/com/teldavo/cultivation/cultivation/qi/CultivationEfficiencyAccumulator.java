package com.teldavo.cultivation.cultivation.qi;

/**
 * Exact fixed-point carry for cultivation efficiency: a fractional gain is paid in whole points
 * and the rest is banked in millionths of a point for the next gain, so a run of small gains adds
 * up to exactly what one gain of their sum would pay (1.35 x 19 = 25.65 pays 25 and banks
 * 650,000; one more 1.35 then pays 2 and leaves nothing).
 */
public final class CultivationEfficiencyAccumulator {
    private CultivationEfficiencyAccumulator() {}

    /** Units of the carry per whole point. */
    public static final long UNITS_PER_POINT = 1_000_000L;

    /** What one gain paid and what it left banked. */
    public record Result(int wholeAmount, long remainderUnits) {}

    /**
     * Adds the gain (non-finite or non-positive gains add nothing) to the banked remainder and pays
     * out the whole points.
     */
    public static Result accumulate(double amount, long remainderUnits) {
        long banked = Math.max(0L, remainderUnits);
        long added = Double.isFinite(amount) && amount > 0.0D
                ? Math.round(Math.min(amount, (double) Integer.MAX_VALUE) * UNITS_PER_POINT) : 0L;
        long units = banked + added;
        long whole = Math.min(Integer.MAX_VALUE, units / UNITS_PER_POINT);
        return new Result((int) whole, units - whole * UNITS_PER_POINT);
    }
}
