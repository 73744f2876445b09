/*
 * Computes each of the 36 blades' position, opacity and facing purely from blade index and age in
 * ticks. Blades orbit in three bands around a frame built from the axis and launch every 2 ticks
 * after FORM_TICKS. For 12 ticks each follows a cubic Bézier to a point 24 units along the axis,
 * then cruises along the axis. direction differentiates point numerically.
 */
package com.teldavo.cultivation.cultivation.sword;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** 本命万剑的环绕、错峰发射与飞行轨迹都由时间决定。 */
public final class NatalMyriadPath {
    public static final int BLADES = 36;
    public static final int FORM_TICKS = 32;
    public static final int FLIGHT_TICKS = 44;
    /**
     * This equals the last blade's launch (32 + 35 × 2 = 102) plus FLIGHT_TICKS (44).
     */
    public static final int TOTAL_TICKS = 146;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    private NatalMyriadPath() {}

    public static double launch(int index) {
        return FORM_TICKS + index * 2.0;
    }

    /** 首尾只做局部淡入淡出。 */
    public static double opacity(int index, double age) {
        // The blade fades in over 9 ticks from index × 0.45 and fades out over the 8 ticks before
        // launch + FLIGHT_TICKS; blade 0 is fully opaque from age 9 to 68 and gone by 76.
        double spawn = index * 0.45;
        return Mth.m_14008_((age - spawn) / 9.0, 0, 1)
                * Mth.m_14008_((launch(index) + FLIGHT_TICKS - age) / 8.0, 0, 1);
    }

    private static Vec3 right(Vec3 axis) {
        // This is the axis rotated in the horizontal plane; for a vertical axis it is zero, so (1,
        // 0, 0) is passed as the fallback.
        Vec3 preferred = new Vec3(axis.f_82481_, 0, -axis.f_82479_);
        return NatalSwordSteering.normalizeOr(preferred, new Vec3(1, 0, 0));
    }

    private static Vec3 orbit(Vec3 axis, int index, double time) {
        int band = index % 3;
        // Integer division spaces the 12 blades of each band 30 degrees apart; outer bands sit on
        // larger radii (3.6, 4.6, 5.6), spin faster and ride higher.
        double angle = index / 3 * Math.PI / 6 + band * 0.33 + time * (0.075 + band * 0.009);
        double radius = 3.6 + band * 1.0;
        Vec3 horizontal = right(axis);
        Vec3 vertical = horizontal.m_82537_(UP);
        return horizontal.m_82490_(Math.cos(angle) * radius)
                .m_82549_(vertical.m_82490_(Math.sin(angle) * radius * 0.8))
                .m_82520_(0, 1.35 + band * 1.15 + 0.32 * Math.sin(angle * 2 + band), 0);
    }

    public static Vec3 point(Vec3 axis, int index, double age) {
        double launch = launch(index);
        if (age <= launch) return orbit(axis, index, Math.max(0, age));

        double launchAge = age - launch;
        Vec3 start = orbit(axis, index, launch);
        // A central difference over 0.02 ticks, times 50, gives the orbital velocity per tick at
        // launch, so the curve leaves the orbit smoothly.
        Vec3 tangent = orbit(axis, index, launch + 0.01)
                .m_82546_(orbit(axis, index, launch - 0.01)).m_82490_(50);
        Vec3 firstControl = start.m_82549_(tangent.m_82490_(4));
        double angle = index * 2.399963;
        Vec3 spread = right(axis).m_82490_(Math.sin(angle) * 0.6)
                .m_82549_(UP.m_82490_(Math.cos(angle) * 0.45));
        Vec3 secondControl = axis.m_82490_(14).m_82549_(spread);
        Vec3 target = axis.m_82490_(24).m_82549_(spread);

        // The first 12 ticks use a cubic Bézier from the orbit point through two control points to
        // the target.
        if (launchAge < 12) {
            double blend = launchAge / 12;
            double inverse = 1 - blend;
            return start.m_82490_(inverse * inverse * inverse)
                    .m_82549_(firstControl.m_82490_(3 * inverse * inverse * blend))
                    .m_82549_(secondControl.m_82490_(3 * inverse * blend * blend))
                    .m_82549_(target.m_82490_(blend * blend * blend));
        }
        double cruiseAge = launchAge - 12;
        Vec3 initialVelocity = target.m_82546_(secondControl).m_82490_(0.25);
        Vec3 attackVelocity = axis.m_82490_(2.7);
        // The offset starts at 0 and approaches 5 × (initialVelocity − attackVelocity). The
        // velocity therefore starts at initialVelocity, which equals the Bézier's end slope 3 ×
        // (target − secondControl) / 12, and decays toward 2.7 along the axis.
        Vec3 response = initialVelocity.m_82546_(attackVelocity).m_82490_(5 * (1 - Math.exp(-cruiseAge / 5)));
        return target.m_82549_(attackVelocity.m_82490_(cruiseAge)).m_82549_(response);
    }

    public static Vec3 direction(Vec3 axis, int index, double age) {
        // A central difference over ±0.03 ticks gives the heading, with the axis as the fallback.
        return NatalSwordSteering.normalizeOr(point(axis, index, age + 0.03).m_82546_(point(axis, index, age - 0.03)), axis);
    }
}
