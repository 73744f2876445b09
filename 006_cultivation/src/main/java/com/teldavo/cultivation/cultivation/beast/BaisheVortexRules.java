/*
 * Pure geometry for the vortex, which uses plain xyz arrays for points and box corners. sweep
 * finds when a moving sphere first touches a box, and distanceSquared measures how far a point is
 * from a box. Cast is the single-use flag that lets only one impact apply damage.
 */
package com.teldavo.cultivation.cultivation.beast;

import java.util.ArrayList;
import java.util.Collections;

/** Baishe vortex sweep physics and once-only damage claim. */
public final class BaisheVortexRules {
    public static final double PROJECTILE_RADIUS = 2.25;
    public static final double SPLASH_RADIUS = 18.0;
    public static final double SPAWN_OFFSET = 3.375;
    /** A one-shot damage claim for a single cast. */
    public static final class Cast {
        private boolean spent;
        /**
         * Returns true exactly once; later calls and calls after cancel return false.
         */
        public boolean claim() { if (spent) return false; spent = true; return true; }
        public boolean spent() { return spent; }
        public void cancel() { spent = true; }
    }
    /**
     * Each axis adds the gap outside [min, max], which is zero inside. For example, p at the
     * origin and a box spanning x 3..5 (covering p on y and z) give 9.
     */
    public static double distanceSquared(double[] p, double[] min, double[] max) {
        double sum = 0;
        for (int i = 0; i < 3; i++) {
            double d = Math.max(min[i] - p[i], Math.max(0, p[i] - max[i]));
            sum += d * d;
        }
        return sum;
    }
    /**
     * Returns the fraction t in [0,1] at which the sphere first comes within radius of the box, or
     * infinity if it never does. The path is cut where the centre crosses a face plane. Within
     * each piece the set of outside axes is fixed, so the squared gap minus radius² is a quadratic
     * in t. Example: 0→10 on x, box x 5..6, radius 2.25 gives A=100, B=-100, C≈19.94 and returns
     * 0.275.
     */
    public static double sweep(double[] from, double[] to, double[] min, double[] max, double radius) {
        ArrayList<Double> times = new ArrayList<>(); times.add(0.0); times.add(1.0);
        double[] d = new double[3];
        for (int i = 0; i < 3; i++) {
            d[i] = to[i] - from[i];
            if (Math.abs(d[i]) > 1.0e-12) for (double wall : new double[]{min[i], max[i]}) {
                double t = (wall - from[i]) / d[i]; if (t > 0 && t < 1) times.add(t);
            }
        }
        Collections.sort(times);
        for (int k = 0; k < times.size() - 1; k++) {
            double lo = times.get(k), hi = times.get(k + 1), mid = (lo + hi) * .5;
            double A = 0, B = 0, C = -radius * radius;
            for (int i = 0; i < 3; i++) {
                double m = from[i] + d[i] * mid, b;
                // b is the offset from the violated face at t = 0, making that axis's gap b + d·t.
                if (m < min[i]) b = from[i] - min[i];
                else if (m > max[i]) b = from[i] - max[i];
                else continue;
                A += d[i] * d[i]; B += 2 * d[i] * b; C += b * b;
            }
            // Already touching at the piece's start.
            if (A * lo * lo + B * lo + C <= 1.0e-9) return lo;
            double disc = B * B - 4 * A * C;
            if (A > 1.0e-12 && disc >= -1.0e-9) {
                double t = (-B - Math.sqrt(Math.max(0, disc))) / (2 * A);
                if (t >= lo - 1.0e-9 && t <= hi + 1.0e-9) return Math.max(lo, Math.min(hi, t));
            }
        }
        return Double.POSITIVE_INFINITY;
    }
    private BaisheVortexRules() {}
}
