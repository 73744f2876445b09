/*
 * Drives one dodge per start: start locks a direction divided by its own length, and each tick
 * call returns that tick's slice of an eased distance curve until 17 calls pass or a horizontal
 * collision cancels it.
 */
package com.teldavo.cultivation.cultivation.animation;

/** Smoothstep root motion for the dodge, lasting 17 ticks. */
public final class DodgeMovement {
    public record Velocity(double x, double z) {
    }

    private static final int DURATION = 17;
    private static final double DISTANCE = 3.2;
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
        // Cooldown equals the duration and counts down only inside tick, so a new dodge needs 17
        // tick calls, even after a collision cancel.
        cooldown = DURATION;
        return true;
    }

    public static double distance(double seconds) {
        double u = Math.max(0.0, Math.min(1.0, (seconds - 0.10) / 0.35));
        // Eases from 0 to 3.2 between 0.10 and 0.45 s; at 0.20 s it gives about 0.63, at 0.15 s
        // about 0.18.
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
