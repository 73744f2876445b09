package com.teldavo.cultivation.entity;

/**
 * The Qingqiu fox's pounce curve over the pounce's phase (0 = launch, 1 = landing): forward
 * travel in blocks along the heading, rising smoothly to {@link #DISTANCE_BLOCKS}, and height in
 * blocks above the launch point, a parabola peaking at {@link #PEAK_HEIGHT_BLOCKS} mid-leap.
 * Callers step by differences of {@link #forward}, so any pounce length runs the same curve.
 */
public final class QingqiuPounceMotion {
    public static final double DISTANCE_BLOCKS = 6.0D;
    public static final double PEAK_HEIGHT_BLOCKS = 1.5D;

    private QingqiuPounceMotion() {
    }

    /** Blocks travelled forward at this phase (clamped to 0..1). */
    public static double forward(double phase) {
        double t = Math.max(0.0D, Math.min(1.0D, phase));
        return DISTANCE_BLOCKS * t * t * (3.0D - 2.0D * t);
    }

    /** Blocks above the launch point at this phase; 0 outside the leap. */
    public static double height(double phase) {
        if (phase <= 0.0D || phase >= 1.0D) return 0.0D;
        return 4.0D * PEAK_HEIGHT_BLOCKS * phase * (1.0D - phase);
    }
}
