package com.teldavo.cultivation.cultivation.sword;

import net.minecraft.world.phys.Vec3;

/** Pure per-tick sword transforms. */
public final class NatalSwordSteering {
    public record Step(Vec3 position, Vec3 velocity, boolean arrived) {}

    private NatalSwordSteering() {}

    /**
     * Speed aims at the remaining distance, floored at 0.08 and capped by maxSpeed. Homing is
     * clamped to [0,1] and blends the old velocity (0) with the desired one (1).
     */
    public static Step step(Vec3 position, Vec3 velocity, Vec3 target, double homing, double maxSpeed, double radius) {
        Vec3 toTarget = target.m_82546_(position);
        double distance = toTarget.m_82553_();
        // Inside the radius the position is held and the velocity halved, so repeated calls let it
        // die away.
        if (distance <= radius) return new Step(position, velocity.m_82490_(0.5), true);
        double targetSpeed = Math.min(maxSpeed, Math.max(0.08, distance));
        Vec3 desired = toTarget.m_82490_(targetSpeed / distance);
        double weight = Math.max(0, Math.min(1, homing));
        Vec3 next = velocity.m_82490_(1 - weight).m_82549_(desired.m_82490_(weight));
        // A step that would reach or pass the target lands exactly on it. Arrived is true only for
        // this snap, because it compares by reference with toTarget.
        if (next.m_82553_() >= distance) next = toTarget;
        return new Step(position.m_82549_(next), next, next == toTarget);
    }

    public static Step follow(Vec3 position, Vec3 velocity, Vec3 desiredPosition, double maxSpeed) {
        Vec3 offset = desiredPosition.m_82546_(position);
        // Keeps 45% of the previous velocity and adds 14% of the remaining offset. For example,
        // offset 10 from rest gives a 1.4 step before the maxSpeed cap.
        Vec3 next = velocity.m_82490_(0.45).m_82549_(offset.m_82490_(0.14));
        double speed = next.m_82553_();
        if (speed > maxSpeed) next = next.m_82490_(maxSpeed / speed);
        // Once both offset and velocity are negligible, it steps exactly onto the desired position
        // so it stops creeping.
        if (offset.m_82556_() < 1.0E-6 && next.m_82556_() < 1.0E-6) next = offset;
        // Arrived means the offset before this move was under 0.1 (squared under 0.01).
        return new Step(position.m_82549_(next), next, offset.m_82556_() < 0.01);
    }

    private static final Vec3 UP = new Vec3(0, 1, 0);

    /**
     * Combat piloting for the sky sword. Each tick it turns the flight vector
     * toward the goal by a bounded angle (so it cannot U-turn instantly), then
     * accelerates or decelerates toward a desired speed that already accounts
     * for the turn it is about to need and brakes for arrival. That leaves it
     * flying nose-first, with a real turning radius and momentum.
     *
     * @param maxTurnDeg base per-tick turn cap in degrees.
     * @param accel      per-tick speed gain cap (throttle).
     * @param side       picks the rotation axis when the heading points
     *                   exactly away from the goal.
     */
    public static Step fly(Vec3 position, Vec3 velocity, Vec3 goal, double vMax, double maxTurnDeg, double accel,
            double arrivalRadius, int side) {
        Vec3 toGoal = goal.m_82546_(position);
        double distance = toGoal.m_82553_();
        // Already on the goal: no movement; arrival is reported only when arrival braking is
        // enabled.
        if (distance < 1.0E-6) return new Step(position, velocity, arrivalRadius > 0.0);

        Vec3 desired = toGoal.m_82490_(1.0 / distance);
        double speed0 = velocity.m_82553_();
        // From rest there is no heading to turn, so it starts facing the goal.
        Vec3 heading0 = speed0 < 1.0E-4 ? desired : velocity.m_82490_(1.0 / speed0);

        // Throttle: full speed while roughly aligned with the goal, easing down
        // to 40% when facing away; then cap speed so the coming turn still fits.
        double alignment = Math.max(-1.0, Math.min(1.0, heading0.m_82526_(desired)));
        // Throttle is continuous at alignment 0.5 (1.0). Side-on (0) gives 0.8; facing away (-1)
        // gives 0.4.
        double throttle = alignment >= 0.5 ? 1.0 : 0.40 + 0.60 * (alignment + 1.0) / 1.5;
        double vTarget = vMax * throttle;
        double sinBeta = Math.sqrt(Math.max(0.0, 1.0 - alignment * alignment));
        if (alignment < 0.985 && sinBeta > 0.001) {
            double turnRate = Math.toRadians(maxTurnDeg); // rad/tick
            double margin = 1.5;
            // Caps speed so the turn fits in the distance. For example, a 10° cap, distance 5 and
            // a 90° turn give 0.1745 * 1.5 * 5 / 2 ≈ 0.65, floored at 0.16.
            double local = turnRate * margin * distance / (2.0 * sinBeta);
            vTarget = Math.min(vTarget, Math.max(0.16, local));
        }
        // Arrival braking: at most 45% of the remaining distance per tick, never below 0.08.
        if (arrivalRadius > 0.0) vTarget = Math.min(vTarget, Math.max(0.08, distance * 0.45));

        // The throttle caps speed; this sets how fast it may change. Braking is
        // far stronger than throttling (at least twice the acceleration, or 30%
        // of the current speed), which lets it shed speed and settle on a
        // nearby target.
        double brake = Math.max(2.0 * accel, 0.30 * speed0);
        double speed = speed0 < vTarget ? Math.min(vTarget, speed0 + accel) : Math.max(vTarget, speed0 - brake);
        // The 0.08 floor keeps it moving even if that exceeds vTarget.
        speed = Math.max(0.08, speed);

        // Turn authority grows as speed drops below vMax, up to twice the base
        // rate, so a slow close-range sword can snap around harder than a fast one.
        double turn = Math.toRadians(maxTurnDeg) * Math.min(2.0, Math.sqrt(vMax / Math.max(speed, vMax * 0.25)));
        Vec3 newHeading = speed0 < 1.0E-4 ? desired : rotateTowards(heading0, desired, turn, side);
        Vec3 newVelocity = newHeading.m_82490_(speed);
        // Snaps onto the goal only if it is within arrivalRadius or one tick of travel and the old
        // heading was within 60° of it. The new velocity is kept.
        if (arrivalRadius > 0.0 && distance <= Math.max(arrivalRadius, speed) && alignment > 0.5) {
            return new Step(goal, newVelocity, true);
        }
        return new Step(position.m_82549_(newVelocity), newVelocity, false);
    }

    /** Rotate unit {@code a} toward unit {@code b} by at most {@code maxAngle}
     * radians. {@code side} picks the fallback rotation axis when {@code a} and
     * {@code b} are (near) parallel. */
    public static Vec3 rotateTowards(Vec3 a, Vec3 b, double maxAngle, int side) {
        double cos = Math.max(-1.0, Math.min(1.0, a.m_82526_(b)));
        double angle = Math.acos(cos);
        // Within the cap, b is returned exactly, so there is no overshoot.
        if (angle <= maxAngle) return b;
        Vec3 axis = a.m_82537_(b);
        // If a is vertical, a×UP vanishes and the x axis is used. Otherwise side >= 0 selects a×UP
        // and side < 0 selects UP.
        if (axis.m_82556_() < 1.0E-10) {
            // a and b (anti)parallel: pick a fallback axis.
            axis = a.m_82537_(UP).m_82556_() < 1.0E-10
                    ? new Vec3(1, 0, 0)
                    : (side >= 0 ? a.m_82537_(UP) : UP);
        }
        Vec3 k = axis.m_82541_();
        double c = Math.cos(maxAngle);
        double s = Math.sin(maxAngle);
        // Rodrigues: rotate a about k by maxAngle.
        return a.m_82490_(c).m_82549_(k.m_82537_(a).m_82490_(s)).m_82541_();
    }

    /** Angle between two directions in degrees; zero if either is (near) zero. */
    public static double turnAngleDeg(Vec3 a, Vec3 b) {
        if (a.m_82556_() < 1.0E-10 || b.m_82556_() < 1.0E-10) return 0.0;
        double cos = a.m_82541_().m_82526_(b.m_82541_());
        // Clamping keeps acos from returning NaN when rounding pushes the dot product past ±1.
        return Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0, cos))));
    }

    /** Step vector toward {@code target} of at most {@code speed}; zero if already there. */
    public static Vec3 towards(Vec3 position, Vec3 target, double speed) {
        Vec3 toTarget = target.m_82546_(position);
        double distance = toTarget.m_82553_();
        if (distance < 1.0E-6) return Vec3.f_82478_;
        return toTarget.m_82490_(Math.min(speed, distance) / distance);
    }

    public static Vec3 normalizeOr(Vec3 vector, Vec3 fallback) {
        double lengthSq = vector.m_82556_();
        // The 1e-8 squared-length cut-off is a length of 1e-4.
        return lengthSq < 1.0E-8 ? fallback : vector.m_82490_(1.0 / Math.sqrt(lengthSq));
    }

    public static double smoothstep(double value) {
        double x = Math.max(0, Math.min(1, value));
        // Maps 0, 0.5 and 1 to 0, 0.5 and 1, with zero slope at both ends. Input outside [0,1] is
        // clamped.
        return x * x * (3 - 2 * x);
    }

    public static double easeOutCubic(double value) {
        double x = 1 - Math.max(0, Math.min(1, value));
        // Fast start, slow finish: 0.5 maps to 0.875.
        return 1 - x * x * x;
    }
}
