/*
 * Keeps a per-thread detail level (0 full, 1 reduced, 2 lowest) in a one-element array. select
 * sets it and reset restores 0; the other methods read it, so callers select before building
 * geometry on that thread.
 */
package com.teldavo.cultivation.client.effect;

import java.util.ArrayList;
import java.util.List;

public final class BaisheEffectQuality {
    private static final ThreadLocal<int[]> CURRENT = ThreadLocal.withInitial(() -> new int[1]);

    private BaisheEffectQuality() {
    }

    public static void select(double distanceSquared, int nearestIndex) {
        // Distance beyond 64 or rank 16 and later gives 2; beyond 32 or rank 4 gives 1.
        CURRENT.get()[0] = distanceSquared > 4096.0 || nearestIndex >= 16 ? 2
                : distanceSquared > 1024.0 || nearestIndex >= 4 ? 1 : 0;
    }

    public static void reset() {
        CURRENT.get()[0] = 0;
    }

    public static int level() {
        return CURRENT.get()[0];
    }

    public static int segments(int original, int minimum) {
        int q = level();
        // Divides by 2 or 3 rounding up, floored at minimum and never above original: 40 gives 20
        // or 14.
        return q == 0 ? original : Math.min(original, Math.max(minimum, (original + (q == 1 ? 1 : 2))
                / (q == 1 ? 2 : 3)));
    }

    public static int stride() {
        return level() + 1;
    }

    public static int crystalSides() {
        return level() == 2 ? 4 : 6;
    }

    public static int cloudSteps() {
        return level() == 0 ? 64 : level() == 1 ? 40 : 24;
    }

    public static <T> List<T> path(List<T> points, boolean preserveCorners) {
        int step = preserveCorners ? 1 : stride();
        if (step == 1 || points.size() < 4) {
            return points;
        }
        var result = new ArrayList<T>((points.size() + step - 1) / step + 1);
        // Keeps every step-th point plus the last: 10 points at step 3 keep 0, 3, 6, 9.
        for (int i = 0; i < points.size() - 1; i += step) {
            result.add(points.get(i));
        }
        result.add(points.get(points.size() - 1));
        return result;
    }
}
