/*
 * Timing curves and positions for the descent, all driven by elapsed seconds: grow and fade ease
 * through smooth, travel slides the origin along negative z, tip extends ahead of it, and world
 * maps model offsets onto that origin.
 */
package com.teldavo.cultivation.cultivation.moyuan;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** Descent timings in seconds and the resulting positions. */
public final class MoyuanHeaven {
    private MoyuanHeaven() {}

    public static double smooth(double x) {
        x = Mth.m_14008_(x, 0, 1);
        // Quintic ease 6x^5 - 15x^4 + 10x^3 gives 0 at 0, 0.5 at 0.5 and 1 at 1, with zero slope
        // at both ends.
        return x * x * x * (10 + x * (-15 + 6 * x));
    }

    public static double grow(double seconds) { return smooth((seconds - 1.65) / 1.5); }

    public static double fade(double seconds) { return 1 - smooth((seconds - 9.95) / 0.12); }

    /** Smooth acceleration to a constant speed, capped at the full travel distance. */
    public static double travel(double seconds) {
        double elapsed = Math.max(0, seconds - 8.15), accel = .035;
        double speed = 1140.0 / (0.61 - accel / 2);
        // Quadratic ramp for the first 0.035 s, then linear; speed is set so 0.61 s gives 1140,
        // and the 3420 cap is reached at 8.15 + 1.795 = 9.945 s.
        return Math.min(3420.0, speed * (elapsed < accel ? elapsed * elapsed / (2 * accel) : elapsed - accel / 2));
    }

    /** Inverse of travel(). */
    public static double timeAtDistance(double distance) {
        double accel = .035, speed = 1140.0 / (0.61 - accel / 2);
        return 8.15 + (distance < speed * accel / 2 ? Math.sqrt(2 * accel * distance / speed) : distance / speed + accel / 2);
    }

    public static Vec3 origin(double seconds) { return new Vec3(-26, 78, 20 - travel(seconds)); }

    public static Vec3 tip(double seconds) {
        return origin(seconds).m_82520_(0, 0, -226.79999999999998 * grow(seconds));
    }

    public static Vec3 world(Vec3 local, Vec3 origin, float yaw) {
        double a = Math.toRadians(180 - yaw);
        return origin.m_82520_((local.f_82479_ * Math.cos(a) + local.f_82481_ * Math.sin(a)) / 16,
                local.f_82480_ / 16, (-local.f_82479_ * Math.sin(a) + local.f_82481_ * Math.cos(a)) / 16);
    }
}
