/*
 * Runs a flashdash burst: start fixes a horizontal direction scaled to length one and arms a
 * 30-call cooldown, then each tick call returns the change of an eased distance curve, so the
 * travel lands around ticks 13 to 15 of 24.
 */
package com.teldavo.cultivation.cultivation.animation;

/** Direction-locked root motion over the 24 gameplay ticks of the flashdash. */
public final class FlashdashMovement {
    public record Velocity(double x, double z) {
    }

    private static final int DURATION = 24;
    private static final int COOLDOWN = 30;
    private static final double DISTANCE = 8.0;
    private int tick = DURATION;
    private int cooldown;
    private double x;
    private double z;

    public boolean start(double directionX, double directionZ, boolean eligible) {
        if (!Double.isFinite(directionX) || !Double.isFinite(directionZ)) return false;
        double length = Math.hypot(directionX, directionZ);
        if (!eligible || active() || cooldown > 0 || length < 1.0e-6) return false;
        x = directionX / length;
        z = directionZ / length;
        tick = 0;
        // Cooldown outlasts the 24-tick motion, leaving 6 more tick calls after a full dash before
        // start can succeed again.
        cooldown = COOLDOWN;
        return true;
    }

    public static double distance(double seconds) {
        // Eases from 0 to 8 between 0.65 and 0.75 s: ticks 13 and 14 each add 4, every other tick
        // adds nothing.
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
        return new Velocity(x * step, z * step);
    }
}
