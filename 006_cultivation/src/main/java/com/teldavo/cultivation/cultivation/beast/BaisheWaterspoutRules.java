/*
 * Time and position formulas for the waterspout, with time in seconds and positions relative to
 * the centre.
 */
package com.teldavo.cultivation.cultivation.beast;

public final class BaisheWaterspoutRules {
    public static double smooth(double x) { x = Math.max(0, Math.min(1, x)); return x * x * (3 - 2 * x); }
    /**
     * The ring radius is 0 until 7.6 s, then eases out to 24 by 9.4 s.
     */
    public static double wave(double t) { return t < 7.6 ? 0 : 24 * smooth((t - 7.6) / 1.8); }
    public static double[] force(double t, double x, double y, double z) {
        // The force ramps in over 2.4 to 3.1 s and fades over 7.1 to 7.6 s. It combines an inward
        // pull, a sideways swirl and a lift that is stronger inside 7 blocks.
        double d = Math.hypot(x, z); if (t < 2.4 || t >= 7.6 || d > 18 || y < -.5 || y > 20) return new double[]{0,0,0};
        double u = smooth((t - 2.4) / .7) * (1 - smooth((t - 7.1) / .5)), inv = 1 / Math.max(.01, d);
        double pull = .038 * Math.max(.12, 1 - d / 21), swirl = .018 * (1 - d / 24);
        return new double[]{(-x * inv * pull - z * inv * swirl) * u, (d < 7 ? .018 : .004) * u, (-z * inv * pull + x * inv * swirl) * u};
    }
    /**
     * Contact means the target sits in the ring between the previous and current tick's radius.
     * Ticks 152 to 188 are 7.6 s to 9.4 s.
     */
    public static boolean waveContact(int tick, double distance, double halfWidth) { return tick >= 152 && tick <= 188 && distance >= wave((tick - 1) / 20.0) - halfWidth && distance <= wave(tick / 20.0) + halfWidth; }
    private BaisheWaterspoutRules() {}
}
