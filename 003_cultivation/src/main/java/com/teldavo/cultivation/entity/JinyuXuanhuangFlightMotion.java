package com.teldavo.cultivation.entity;

import net.minecraft.world.phys.Vec3;

/**
 * Pure flight kinematics; every step is clamped by a speed cap.
 */
public final class JinyuXuanhuangFlightMotion {
    /** Blocks per tick over ground. */
    public static final double CRUISE_SPEED = 0.45D;
    /** Blocks per tick in the fast descent. */
    public static final double DIVE_SPEED = 0.9D;
    /** Blocks per tick for the altitude approach. */
    public static final double VERTICAL_SPEED = 0.3D;
    /** Horizontal distance considered "arrived" at a target. */
    public static final double ARRIVE_RADIUS = 1.5D;

    private JinyuXuanhuangFlightMotion() {
    }

    /** Steps {@code value} toward {@code target} by at most {@code maxStep}, never overshooting. */
    public static double approach(double value, double target, double maxStep) {
        // Never overshoots, and a negative maxStep is treated as its magnitude. Example: from 10
        // toward 11 with step 0.3 gives 10.3. Toward 10.2 it returns exactly 10.2.
        double delta = target - value;
        double limit = Math.abs(maxStep);
        if (Math.abs(delta) <= limit) {
            return target;
        }
        return value + Math.copySign(limit, delta);
    }

    /**
     * One flight step from {@code from} toward {@code to} at {@code desiredY}. The
     * horizontal component never exceeds {@code horizontalSpeed}; the altitude
     * approaches {@code desiredY} at {@link #VERTICAL_SPEED}.
     */
    public static Vec3 step(Vec3 from, Vec3 to, double desiredY, double horizontalSpeed) {
        double dx = to.f_82479_ - from.f_82479_;
        double dz = to.f_82481_ - from.f_82481_;
        double horizontalDistance = Math.sqrt(dx * dx + dz * dz);

        double stepX = 0.0D;
        double stepZ = 0.0D;
        // Below 1.0E-6 there is no horizontal motion, which avoids dividing by a near-zero
        // distance.
        if (horizontalDistance > 1.0E-6D) {
            // Capped by the distance left, so a target 0.2 away at speed 0.45 moves only 0.2.
            double limit = Math.min(horizontalDistance, Math.abs(horizontalSpeed));
            stepX = dx / horizontalDistance * limit;
            stepZ = dz / horizontalDistance * limit;
        }
        double stepY = approach(from.f_82480_, desiredY, VERTICAL_SPEED) - from.f_82480_;
        return new Vec3(stepX, stepY, stepZ);
    }

    /** A purely vertical approach toward {@code desiredY}, horizontal rest. */
    public static Vec3 verticalStep(Vec3 from, double desiredY) {
        return new Vec3(0.0D, approach(from.f_82480_, desiredY, VERTICAL_SPEED) - from.f_82480_, 0.0D);
    }

    public static double horizontalDistance(Vec3 a, Vec3 b) {
        double dx = a.f_82479_ - b.f_82479_;
        double dz = a.f_82481_ - b.f_82481_;
        return Math.sqrt(dx * dx + dz * dz);
    }

    public static boolean arrived(Vec3 from, Vec3 to) {
        // Arrival is horizontal only; height is ignored.
        return horizontalDistance(from, to) <= ARRIVE_RADIUS;
    }

    /** A step along {@code toTarget}, capped by {@link #DIVE_SPEED} and the remaining distance. */
    public static Vec3 diveStep(Vec3 toTarget, double distance) {
        // A near-zero vector returns zero instead of being normalised.
        if (toTarget.m_82556_() < 1.0E-8D) {
            return Vec3.f_82478_;
        }
        // The distance is passed separately from the vector. The step is its absolute value capped
        // at 0.9, so 0.5 remaining gives 0.5.
        double scale = Math.min(Math.abs(distance), DIVE_SPEED);
        return toTarget.m_82541_().m_82490_(scale);
    }
}
