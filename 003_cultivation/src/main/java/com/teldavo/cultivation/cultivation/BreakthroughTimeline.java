/*
 * Holds breakthrough animation lengths in ticks and maps elapsed ticks onto a fixed visual age
 * scale.
 */
package com.teldavo.cultivation.cultivation;

public final class BreakthroughTimeline {
    public static final int MINOR_TICKS = 20 * 2;
    public static final int MAJOR_TICKS = 45 * 2;

    private BreakthroughTimeline() {}

    /**
     * Scales elapsed ticks to a range of 120 for a major realm or 60 otherwise, so 45 of 90 major
     * ticks gives 60; a non-positive total or non-finite elapsed value gives 0.
     */
    public static double visualAge(double elapsedTicks, boolean majorRealm, int totalTicks) {
        if (totalTicks <= 0 || !Double.isFinite(elapsedTicks)) return 0.0;
        return elapsedTicks * (majorRealm ? 60.0 * 2.0 : 30.0 * 2.0) / (double) totalTicks;
    }
}
