/*
 * Fixed tuning numbers for Meng Po's powers, plus helpers for a wave radius that grows with age, a
 * punch radius that grows with distance, and the nearest point on a segment.
 */
package com.teldavo.cultivation.cultivation.mengpo;

import net.minecraft.world.phys.Vec3;

public final class MengPoPowerRules {
    public static final double DOMAIN_RADIUS = 96.0D;
    public static final double PUNCH_DISTANCE = 112.0D;
    public static final double PUNCH_SPEED = 3.2D;
    public static final int STAFF_THRUST_TICK = 37;
    public static final int STAFF_GROUND_TICK = 25;
    public static final int THRUST_END_TICK = 72;
    public static final int GROUND_END_TICK = 57;
    public static final int CONTROL_TICKS = 140;
    public static final int SCANS_PER_TICK = 4096;
    public static final int WRITES_PER_TICK = 600;
    public static final int GLOBAL_WRITES_PER_TICK = 1200;
    public static final int SKY_STEP_DISTANCE = 128;
    private MengPoPowerRules() {
    }
    /**
     * Adds 3 per unit of age and stops at DOMAIN_RADIUS. Age 10 gives 30, age 32 or more gives 96,
     * and negative ages give 0.
     */
    public static double waveRadius(int age) {
        return Math.min(DOMAIN_RADIUS, Math.max(0, age) * 3.0D);
    }
    /**
     * Distance 50 gives 2.4 + 4.5 = 6.9. From about 88.9 onward the result stays at 10.4.
     */
    public static double punchRadius(double distance) {
        return 2.4D + Math.min(8.0D, distance * 0.09D);
    }
    /**
     * t is clamped to [0, 1], so the result stays on the segment. A length below 1e-9 is treated
     * as a point, and start is returned.
     */
    public static Vec3 closest(Vec3 start, Vec3 end, Vec3 point) {
        Vec3 delta = end.m_82546_(start);
        double length = delta.m_82556_();
        double t = length < 1.0e-9D ? 0.0D : Math.max(0.0D,
                Math.min(1.0D, point.m_82546_(start).m_82526_(delta) / length));
        return start.m_82549_(delta.m_82490_(t));
    }
}
