/*
 * Moves an actor through a grab lunge: start or startToward fixes a horizontal direction of length
 * one, and each tick call returns that tick's share of an eased 8-block curve, scaled by
 * plannedDistance over 8. A 30-call cooldown blocks restarts beyond the 24-call motion.
 */
package com.teldavo.cultivation.cultivation.animation;

/** Bounded root motion paired with the 24 gameplay-tick GRABCOMBO lunge clip. */
public final class GrabcomboMovement {
    public record Velocity(double x, double z) {
    }

    private static final int DURATION = 24;
    private static final int COOLDOWN = 30;
    private static final double DISTANCE = 8.0;
    private int tick = DURATION;
    private int cooldown;
    private double x;
    private double z;
    private double plannedDistance = DISTANCE;

    public boolean start(double directionX, double directionZ, boolean eligible) {
        if (!Double.isFinite(directionX) || !Double.isFinite(directionZ)) return false;
        double length = Math.hypot(directionX, directionZ);
        if (!eligible || active() || cooldown > 0 || length < 1.0e-6) return false;
        x = directionX / length;
        z = directionZ / length;
        // Reset here so a plain start never inherits a distance left by an earlier startToward.
        plannedDistance = DISTANCE;
        tick = 0;
        cooldown = COOLDOWN;
        return true;
    }

    /** Plans an approach toward a horizontal point at most 32 blocks away, scaling the lunge to its distance. */
    public boolean startToward(double deltaX, double deltaZ, boolean eligible) {
        double distance = Math.hypot(deltaX, deltaZ);
        // Checked before start, so a rejected distance leaves all state untouched; NaN or infinite
        // deltas fail the finite test.
        if (!Double.isFinite(distance) || distance < 1.0e-6 || distance > 32.0) return false;
        if (!start(deltaX, deltaZ, eligible)) return false;
        // Must come after start, which has just reset plannedDistance to 8.
        plannedDistance = distance;
        return true;
    }

    public static double distance(double seconds) {
        double u = Math.max(0.0, Math.min(1.0, (seconds - 0.65) / 0.10));
        return DISTANCE * u * u * (3.0 - 2.0 * u);
    }

    public boolean active() {
        return tick < DURATION;
    }

    public void cancel() {
        tick = DURATION;
    }

    public Velocity tick(boolean horizontalCollision) {
        if (cooldown > 0) cooldown--;
        if (horizontalCollision) cancel();
        if (!active()) return new Velocity(0.0, 0.0);
        double step = distance((tick + 1) / 20.0) - distance(tick / 20.0);
        tick++;
        // With plannedDistance 4, scale is 0.5, so the two 4-block steps at ticks 13 and 14 become
        // 2 each, totalling 4.
        double scale = plannedDistance / DISTANCE;
        return new Velocity(x * step * scale, z * step * scale);
    }
}
