/*
 * Samples height, forward distance and pitch over time for the Shiyuan underwater motions. They
 * are built from eased knot curves and Hermite segments that match position and velocity where
 * phases join.
 */
package com.teldavo.cultivation.cultivation.beast;

/** Small smooth samplers for the submerged dive, rise, bite and leap motions. */
public final class ShiyuanMotion {
    private ShiyuanMotion() {}
    public record Sample(double y, double forward, float pitch) {}
    /**
     * Quintic smootherstep: 0.5 gives 0.5, with zero slope and curvature at both ends.
     */
    public static double smooth(double t) { t = Math.max(0.0, Math.min(1.0, t)); return t * t * t * (t * (t * 6.0 - 15.0) + 10.0); }

    /**
     * knots are flat time/value pairs. rise at t 1.4 sits halfway through 0.7..2.1 and gives -44 +
     * 58 × 0.5 = -15. Before the first knot it returns the first value and past the last it
     * returns the last value.
     */
    private static double curve(double t, double... knots) {
        for (int i = 2; i < knots.length; i += 2) if (t <= knots[i]) return knots[i - 1] + (knots[i + 1] - knots[i - 1]) * smooth((t - knots[i - 2]) / (knots[i] - knots[i - 2]));
        return knots[knots.length - 1];
    }
    /**
     * Cubic Hermite over span; velocities are per unit of t, so they are multiplied by span.
     */
    private static double hermite(double t, double span, double p0, double p1, double v0, double v1) {
        double u = Math.max(0.0, Math.min(1.0, t / span));
        return (2.0 * u * u * u - 3.0 * u * u + 1.0) * p0 + (u * u * u - 2.0 * u * u + u) * span * v0
                + (-2.0 * u * u * u + 3.0 * u * u) * p1 + (u * u * u - u * u) * span * v1;
    }
    /**
     * Sinks from 8 to -54 by t 3.6 while pitch dips to -12 at t 2.
     */
    public static Sample dive(double t) { return new Sample(8.0 - 62.0 * smooth(t / 3.6), 14.0 * smooth(t / 4.0), (float)(-12.0 * Math.sin(Math.PI * Math.min(4.0, t) / 4.0))); }
    public static Sample rise(double t) { return new Sample(curve(t, 0.0, -54.0, 0.7, -44.0, 2.1, 14.0, 3.2, 8.0, 4.0, 8.0), 0.0, 0.0F); }
    public static Sample bite(double t) {
        return new Sample(curve(t, 0.0, -54.0, 0.65, -42.0, 1.6, 22.0, 2.65, -1.5, 3.7, 7.0, 5.0, 8.0),
                20.0 * smooth((t - 0.8) / 1.85), (float)curve(t, 0.0, 0.0, 1.0, 8.0, 1.65, 25.0, 2.65, 75.0, 3.1, 70.0, 5.0, 0.0));
    }

    /** Leap from -54: controlled emergence, release, ballistic parabola, then re-submergence. */
    public static Sample leap(double t, double apexBlocks) {
        apexBlocks = Math.max(6.0, Math.min(72.0, apexBlocks));
        double y0 = Math.min(8.0, apexBlocks - 4.25), peak = 1.75, end = 3.0;
        // Chosen so that flight returns to y0 at end 3.0, which is t 4.1. Apex 20 gives y0 8,
        // gravity 8 and vy 12, and 8 + 36 − 36 = 8.
        double gravity = 2.0 * (apexBlocks - 3.25 - y0) / (peak * (end - peak));
        double vy = gravity * end / 2.0;
        double y, z;
        // Emergence ends at y0 with speeds vy and 20, and flight ends at z 68, so each phase
        // starts where the one before it stops.
        if (t < 1.1) { y = hermite(t, 1.1, -54.0, y0, 0.0, vy); z = hermite(t, 1.1, 0.0, 8.0, 0.0, 20.0); }
        else if (t <= 4.1) { double a = t - 1.1; y = y0 + vy * a - 0.5 * gravity * a * a; z = 8.0 + 20.0 * a; }
        else { y = hermite(t - 4.1, 1.5, y0, -54.0, -vy, 0.0); z = hermite(t - 4.1, 1.5, 68.0, 86.0, 20.0, 0.0); }
        return new Sample(y, z, (float)curve(t, 0.0, 0.0, 1.1, 9.0, 1.8, 22.0, 2.35, 40.0, 2.85, 60.0, 3.35, 105.0, 4.1, 150.0, 4.9, 168.0, 8.0, 0.0));
    }
}
