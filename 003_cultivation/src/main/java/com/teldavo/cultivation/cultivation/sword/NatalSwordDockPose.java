/*
 * Computes where each docked sword hovers and how it drifts while idle. breath turns a time value
 * and a blade index into small sway, bob and roll offsets; the index shifts the phase so blades
 * move out of step and adds a fixed roll per fan position. maxLateral bounds how far the fan can
 * reach sideways, and spring eases a rendered position toward its target while capping the lag.
 * extraBack pushes the dock farther back for one race and bloodline.
 */
package com.teldavo.cultivation.cultivation.sword;

import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.race.Race;

import net.minecraft.world.phys.Vec3;

/**
 * 本命剑待机悬停的姿态常量与公式。
 */
public final class NatalSwordDockPose {
    private NatalSwordDockPose() {}

    public static final double CENTER_HEIGHT = 1.35;
    public static final double ARC_DROP = 0.18;
    public static final double BACK = 0.55;
    public static final double BACK_PER_ORDINAL = 0.10;
    /** 扇形横展间距 */
    public static final double FAN_SPACING = 0.56;
    public static final float SCALE = 1.1F;
    public static final float SHADOW_SCALE = 0.95F;
    /** 剑身半长 */
    public static final double HALF_LENGTH = 0.55F;

    /** 呼吸浮动：两个正弦叠加的幅度与角频率 */
    public static final double BOB_A = 0.05;

    public static final double BOB_OMEGA_A = 0.1;
    public static final double BOB_B = 0.02;
    public static final double BOB_OMEGA_B = 0.23;
    /** 待机左右微晃 */
    public static final double SWAY_AMPLITUDE = 0.04;

    public static final double SWAY_OMEGA = 0.07;
    /** 待机滚转：幅 8°，频 0.05 */
    public static final double ROLL_AMPLITUDE_DEG = 8.0;
    public static final double ROLL_OMEGA = 0.05;
    /** 扇形堆叠每一序位的滚转角 */
    public static final double FAN_ROLL_DEG = 12.0;
    public static final double SPRINT_LEAN_DEG = 12.0;
    public static final double SNEAK_DROP = 0.30;

    public static final double COMBAT_PITCH_DEG = 25.0;
    public static final double SPRING_K = 0.35;
    /** 弹簧跟随允许偏离目标位置的最大距离 */
    public static final double SPRING_MAX_OFFSET = 1.5;
    public static final int SETTLE_TICKS = 6;
    public static final int PULSE_PERIOD_DOCKED = 38;

    public static final int PULSE_PERIOD_FLYING = 13;

    /** 青丘狐血脉的妖族把剑挂得更靠后。 */
    public static double extraBack(Race race, String bloodline) {
        // Returns 1.5 only for the DEMON race with exactly the QINGQIU_FOX id; a null bloodline
        // fails the equals check and gives 0.
        return race == Race.DEMON && BeastLineage.QINGQIU_FOX.id().equals(bloodline) ? 1.5 : 0.0;
    }

    /** 非人形时至少退到体宽的三倍之后。 */
    public static double extraBack(Race race, String bloodline, boolean humanForm, double bodyWidth) {
        double base = extraBack(race, bloodline);
        // The width rule applies only when race and bloodline already give a nonzero base. Out of
        // human form, a width of 0.4 leaves 1.5 (1.2 is smaller), while 0.8 gives 2.4.
        return base != 0.0 && !humanForm ? Math.max(base, bodyWidth * 3.0) : base;
    }

    /**
     * Each index shifts the phase by 1.618. dy sums two sines for at most 0.05 + 0.02 = 0.07 up or
     * down, and dx stays within ±0.04. Roll swings ±8 degrees around fanOrdinal(i) * 12 degrees.
     */
    public static Breath breath(double t, int i) {
        double phase = i * 1.618D;
        double dy = BOB_A * Math.sin(t * BOB_OMEGA_A + phase)
                + BOB_B * Math.sin(t * BOB_OMEGA_B + phase * 0.7D);
        double dx = SWAY_AMPLITUDE * Math.sin(t * SWAY_OMEGA + phase);
        double roll = ROLL_AMPLITUDE_DEG * Math.sin(t * ROLL_OMEGA + phase)
                + NatalSwordChoreography.fanOrdinal(i) * FAN_ROLL_DEG;
        return new Breath(dx, dy, roll);
    }

    /**
     * 侧向极值：各剑侧向偏移的最大者。
     */
    public static double maxLateral(int count) {
        // Computes the ceiling of (count - 1) / 2: count 5 gives 2, count 4 gives 1 + 1 = 2, and
        // count 1 gives 0.
        int maxOrdinal = (count - 1) / 2 + (count - 1) % 2;
        double offset = maxOrdinal * FAN_SPACING + SWAY_AMPLITUDE;
        double rollRad = Math.toRadians(ROLL_AMPLITUDE_DEG + maxOrdinal * FAN_ROLL_DEG);
        // For count 5: 2 * 0.56 + 0.04 = 1.16, plus sin(8 + 24 = 32 degrees) * 0.55 ≈ 0.29, about
        // 1.45 in total.
        return offset + Math.sin(rollRad) * HALF_LENGTH;
    }

    /**
     * 主剑的侧偏极值。
     */
    public static double mainLateralLimit() {
        return 0.35D;
    }

    /**
     * 弹簧跟踪：向 desired 拉近 k，偏离超过 SPRING_MAX_OFFSET 时收回到该距离。
     */
    public static Vec3 spring(Vec3 rendered, Vec3 desired, double k) {
        // k is clamped to 0..1, so k = 0 keeps the rendered point and k = 1 jumps straight to
        // desired; either result is then still subject to the distance cap below.
        Vec3 next = rendered.m_82549_(desired.m_82546_(rendered).m_82490_(Math.max(0.0, Math.min(1.0, k))));
        Vec3 offset = next.m_82546_(desired);
        double len = offset.m_82553_();
        if (len > SPRING_MAX_OFFSET) {
            // Rescales the offset to exactly SPRING_MAX_OFFSET along the same direction, so an
            // offset of length 3 is halved to 1.5. len is above 1.5 here, so the division never
            // divides by zero.
            next = desired.m_82549_(offset.m_82490_(SPRING_MAX_OFFSET / len));
        }
        return next;
    }

    /**
     * 悬停时刀尖离脚面的最高高度。
     */
    public static double highestTipAboveFeet() {
        return 1.970000011920929;
    }

    public record Breath(double dx, double dy, double rollDeg) {
    }
}
