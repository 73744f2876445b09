/*
 * Describes what follows a grab for one chosen mode: the clip name, when the actor departs, how
 * the actor is offset over time, and a flight path for a thrown target. Flags record release,
 * impact and cancellation, so releaseOnce and impactOnce each report true at most once, and a
 * cancel blocks both.
 */
package com.teldavo.cultivation.cultivation.animation;

import net.minecraft.world.phys.Vec3;

/** Root and projectile continuation for a GRABCOMBO target. */
public final class GrabcomboContinuation {
    public enum Mode { CARRY_DASH, SKY_CARRY, SKY_SOLO, THROW }

    private final Mode mode;
    private final Vec3 direction;
    private boolean impacted;
    private boolean cancelled;
    private boolean released;

    public GrabcomboContinuation(Mode mode, Vec3 requestedDirection) {
        // Rejects a null mode or direction, and a direction whose m_82556_ is non-finite or below
        // 1e-10, before m_82541_ is applied.
        if (mode == null || requestedDirection == null || !Double.isFinite(requestedDirection.m_82556_())
            || requestedDirection.m_82556_() < 1.0e-10) throw new IllegalArgumentException("direction");
        this.mode = mode;
        this.direction = requestedDirection.m_82541_();
    }

    private static double ease(double x) {
        x = Math.max(0.0, Math.min(1.0, x));
        return x * x * (3.0 - 2.0 * x);
    }

    public String clip() {
        return switch (mode) {
            case CARRY_DASH -> "carry_dash";
            case THROW -> "throw";
            case SKY_CARRY -> "sky";
            case SKY_SOLO -> "sky_solo";
        };
    }

    public double departureSeconds() {
        return switch (mode) {
            case CARRY_DASH -> 0.65;
            case THROW -> 0.70;
            case SKY_CARRY, SKY_SOLO -> 0.38;
        };
    }

    public Vec3 actorOffset(double age) {
        return switch (mode) {
            case CARRY_DASH -> direction.m_82490_(8.0 * ease((age - 0.65) / 0.10));
            case THROW -> Vec3.f_82478_;
            case SKY_CARRY, SKY_SOLO -> {
                // The rise eases out over 0.38 to 0.76 s toward 12; at 0.57 s, u is 0.5 and the
                // height is 9.
                double u = Math.max(0.0, Math.min(1.0, (age - 0.38) / 0.38));
                yield new Vec3(0.0, 12.0 * (1.0 - Math.pow(1.0 - u, 2.0)), 0.0);
            }
        };
    }

    public Vec3 projectileOffset(double elapsedAfterRelease) {
        double t = Math.max(0.0, elapsedAfterRelease);
        // Negative elapsed time is held at 0; the middle term 1.125t − 1.5t² is zero at t 0 and
        // 0.75 and peaks near 0.21 at t 0.375.
        return direction.m_82490_(15.0 * t).m_82520_(0.0, 1.125 * t - 1.5 * t * t, 0.0);
    }

    public boolean releaseOnce(double previousAge, double nextAge) {
        // True only for THROW, when the step from previousAge to nextAge reaches 0.70 inclusively,
        // such as 0.65 to 0.70, and not after an impact or cancel.
        if (mode != Mode.THROW || released || cancelled || impacted || previousAge > .70 || nextAge < .70) return false;
        released = true;
        return true;
    }

    public boolean impactOnce() {
        if (impacted || cancelled) return false;
        impacted = true;
        return true;
    }

    public boolean holdsTarget() { return mode != Mode.SKY_SOLO && !released && !cancelled; }

    public boolean stopped() { return impacted || cancelled; }

    public void cancel() { cancelled = true; }
}
