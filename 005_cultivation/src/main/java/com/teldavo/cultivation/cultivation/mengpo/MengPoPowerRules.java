/*
 * Holds fixed reach, timing and per-tick work limits for the Meng Po abilities, plus pure helpers
 * that turn an age or a distance into a radius and project a point onto a segment. Nothing here
 * keeps state.
 */
package com.teldavo.cultivation.cultivation.mengpo;

import net.minecraft.world.phys.Vec3;

/** All bounded action-budget rules used by the absolute Meng Po abilities. */
public final class MengPoPowerRules {
    public static final double DOMAIN_RADIUS = 96.0;
    public static final double PUNCH_DISTANCE = 112.0;

    public static final double PUNCH_SPEED = 3.2;
    public static final double PUNCH_OWNER_CLEARANCE = 0.25;
    public static final int STAFF_THRUST_TICK = 37;
    public static final int STAFF_GROUND_TICK = 25;
    public static final int THRUST_END_TICK = 72;
    public static final int GROUND_END_TICK = 57;
    public static final int CONTROL_TICKS = 140;

    public static final int SCANS_PER_TICK = 4096;
    public static final int WRITES_PER_TICK = 600;
    public static final int GLOBAL_WRITES_PER_TICK = 1200;
    public static final int SKY_STEP_DISTANCE = 128;

    private MengPoPowerRules() {}

    public static double waveRadius(int age) {
        // The radius grows by 3 blocks per tick of age and stops at DOMAIN_RADIUS. A negative age
        // gives 0, age 20 gives 60, and age 32 or more gives 96.
        return Math.min(DOMAIN_RADIUS, Math.max(0, age) * 3.0);
    }

    public static double punchRadius(double distance) {
        // The radius grows with distance but saturates once distance*0.09 reaches 8, near distance
        // 88.9. So distance 0 gives 2.4, 50 gives 6.9, and PUNCH_DISTANCE gives the cap of 10.4.
        return 2.4 + Math.min(8.0, distance * 0.09);
    }

    /** Closest point to {@code point} on the segment from {@code start} to {@code end}. */
    public static Vec3 closest(Vec3 start, Vec3 end, Vec3 point) {
        Vec3 segment = end.m_82546_(start);
        double length = segment.m_82556_();
        // t is the clamped projection of point onto the segment, so the result never leaves the
        // segment. A near-zero segment returns start rather than dividing by zero.
        double t = length < 1.0e-9 ? 0.0
                : Math.max(0.0, Math.min(1.0, point.m_82546_(start).m_82526_(segment) / length));
        return start.m_82549_(segment.m_82490_(t));
    }
}
