package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.cultivation.realm.Realm;

import net.minecraft.util.Mth;

/**
 * Pure movement data for 御霖神兽 — attack timelines, leap displacement curves, and spawn gates.
 *
 * <p>Every attack window is a non-empty {@code [start, end]} of tick integers, so the damage check is
 * {@code inWindow(tick)}.
 */
public final class YulinMotionRules {

    /** Base movement speed. */
    public static final double MOVEMENT_SPEED = 0.36;

    /** Ground speed of the run animation clip, in blocks per second. */
    public static final double RUN_CLIP_BLOCKS_PER_SECOND = 6.16;

    /**
     * Long leap: whole cast length, takeoff tick and landing tick.
     */
    public static final int LEAP_DURATION_TICKS = 52;
    public static final int LEAP_TAKEOFF_TICK = 13;
    public static final int LEAP_LANDING_TICK = 35;

    public static final double LEAP_DISTANCE_BLOCKS = 12.0;
    public static final double LEAP_APEX_HEIGHT_BLOCKS = 2.25;
    public static final double LEAP_MAX_STEP_PER_TICK = 1.2;
    public static final double LEAP_LANDING_RADIUS = 2.5;
    public static final double LEAP_LANDING_DAMAGE_MULTIPLIER = 2.0;

    /** Long-leap target band. */
    public static final double LEAP_MIN_DISTANCE = 4.0;
    public static final double LEAP_MAX_DISTANCE = 12.0;

    /** Natural-spawn roll: 1/n chance. */
    public static final int SPAWN_CHANCE_ONE_IN = 5;
    /** Minimum light level a spawn cell needs. */
    public static final int SPAWN_MIN_LIGHT = 8;
    /** Air cells needed above the spawn feet. */
    public static final int SPAWN_HEADROOM_BLOCKS = 2;

    public enum Attack {
        ANTLER_STRIKE,
        REAR_STOMP,
        TAIL_SWEEP,
        LONG_LEAP
    }

    /**
     * A committed attack's geometry and cast/cooldown timing.
     *
     * @param durationTicks whole cast time
     * @param windowStart   first tick a strike may connect (no connect before this)
     * @param windowEnd     last tick it may still connect (no connect after this)
     */
    public record Timeline(
            int durationTicks,
            int windowStart,
            int windowEnd,
            double reach,
            double damageMultiplier,
            double knockback,
            int cooldownTicks) {

        /** True while {@code tick} (0-based) falls inside the damage window, inclusive. */
        public boolean inWindow(int tick) {
            // Both ends are inclusive. ANTLER's 12..14 gives three ticks that can connect.
            return tick >= windowStart && tick <= windowEnd;
        }
    }

    /**
     * The fields are duration, window start, window end, reach, damage multiplier, knockback and
     * cooldown.
     */
    private static final Timeline ANTLER = new Timeline(25, 12, 14, 3.5, 1.25, 0.5, 24);
    private static final Timeline STOMP = new Timeline(42, 30, 31, 3.5, 1.5, 0.9, 120);
    private static final Timeline SWEEP = new Timeline(36, 14, 20, 3.5, 1.3, 0.7, 100);
    /**
     * The leap damage window runs from takeoff (13) to landing (35), covering the whole airborne
     * span.
     */
    private static final Timeline LEAP = new Timeline(LEAP_DURATION_TICKS, LEAP_TAKEOFF_TICK, LEAP_LANDING_TICK, 2.5, 2.0, 0.6, 160);

    private YulinMotionRules() {}

    public static int windowStartTick(double t) {
        // The epsilon keeps float error from pushing an exact tick up by one. For example, 0.6 s ×
        // 20 evaluates a hair above 12, which would otherwise ceil to 13.
        return (int) Math.ceil(t * 20.0d - 1.0E-9);
    }

    public static int windowEndTick(double t) {
        // The epsilon keeps a product just below an integer from flooring down a tick, so a window
        // never shrinks from rounding.
        return (int) Math.floor(t * 20.0d + 1.0E-9);
    }

    public static int clipTicks(double t) {
        return (int) Math.round(t * 20.0d);
    }

    public static Timeline timeline(Attack attack) {
        return switch (attack) {
            case ANTLER_STRIKE -> ANTLER;
            case REAR_STOMP -> STOMP;
            case TAIL_SWEEP -> SWEEP;
            case LONG_LEAP -> LEAP;
        };
    }

    /**
     * Half-angles of the rear arcs around the back: stomp 60°, tail sweep 125°.
     */
    public static final double STOMP_HALF_ARC_DEGREES = 60.0;
    public static final double SWEEP_HALF_ARC_DEGREES = 125.0;

    /** Rear-arc membership: within {@code reach}, inside ±{@code halfArcDegrees} of the exact back. */
    public static boolean rearArcHits(double dx, double dz, float bodyYawDegrees, double reach, double halfArcDegrees) {
        double dist = Math.sqrt(dx * dx + dz * dz);
        // A zero distance has no direction, so a target on the exact centre is never in the arc.
        if (dist > reach || dist < 1.0E-6) {
            return false;
        }
        double[] local = LongguiAquaticRules.toLocal(dx, dz, bodyYawDegrees);
        // Back is local -Z. Angle of the enemy from directly behind, signed by lateral side.
        double angleFromBack = Math.toDegrees(Math.atan2(local[0], -local[1]));
        return Math.abs(angleFromBack) <= halfArcDegrees;
    }

    /**
     * Leap ground progress: smoothstep of the tick over the flight between takeoff and landing, so
     * speed is zero at launch and touchdown and peaks mid-air. Integrate per-tick deltas for
     * displacement.
     */
    public static double leapProgress(int tick) {
        if (tick <= LEAP_TAKEOFF_TICK) return 0.0;
        if (tick >= LEAP_LANDING_TICK) return 1.0;
        double span = LEAP_LANDING_TICK - LEAP_TAKEOFF_TICK;
        double t = (tick - LEAP_TAKEOFF_TICK) / span;
        // The span is 22 ticks, and tick 24 gives t = 0.5 and progress 0.5. The steepest single
        // tick, 23→24, advances about 0.82 blocks.
        return t * t * (3.0 - 2.0 * t);
    }

    /** Horizontal delta to advance between two ticks along a leap (smoothstep-difference × distance). */
    public static double leapDisplacementDelta(int fromTick, int toTick) {
        // Reversed or equal ticks give no movement, so there is never backward travel.
        if (toTick <= fromTick) return 0.0;
        return (leapProgress(toTick) - leapProgress(fromTick)) * LEAP_DISTANCE_BLOCKS;
    }

    /** Blocks above the launch point at a given tick: parabolic arc peaking at progress 0.5. */
    public static double leapHeight(int tick) {
        if (tick <= LEAP_TAKEOFF_TICK || tick >= LEAP_LANDING_TICK) return 0.0;
        double span = LEAP_LANDING_TICK - LEAP_TAKEOFF_TICK;
        double t = (tick - LEAP_TAKEOFF_TICK) / span;
        // 4t(1−t) is 1 at t = 0.5, so the apex is 2.25 blocks at tick 24. It is 0 at takeoff and
        // landing.
        return Mth.clamp(4.0 * t * (1.0 - t), 0.0, 1.0) * LEAP_APEX_HEIGHT_BLOCKS;
    }

    /** Whether {@code gap} lies inside the long-leap target band. */
    public static boolean leapWorthwhile(double gap) {
        // Both ends are inclusive: gaps of exactly 4 and exactly 12 qualify.
        return gap >= LEAP_MIN_DISTANCE && gap <= LEAP_MAX_DISTANCE;
    }

    /**
     * Pure bloodline roll: 金丹 35% / 元婴 30% / 化神 18% / 炼虚 12% / 合体 5%.
     *
     * @param roll value in {@code [0, 100)}
     */
    public static Realm rollInnateRealm(int roll) {
        // Out-of-range rolls fall back to the lowest realm rather than failing.
        if (roll < 0 || roll >= 100) {
            return Realm.GOLDEN_CORE;
        }
        // The thresholds are cumulative: 35, 65, 83 and 95 give bands of 35, 30, 18, 12 and 5 out
        // of 100.
        if (roll < 35) {
            return Realm.GOLDEN_CORE;
        }
        if (roll < 65) {
            return Realm.NASCENT_SOUL;
        }
        if (roll < 83) {
            return Realm.SOUL_FORMATION;
        }
        if (roll < 95) {
            return Realm.VOID_REFINING;
        }
        return Realm.BODY_INTEGRATION;
    }

    public static boolean passesSpawnChance(int roll) {
        // Only a roll of exactly 0 passes.
        return roll == 0;
    }

    /**
     * Natural-spawn surface/space gate.
     */
    public static boolean spawnAllowed(boolean solidBelow, boolean feetInFluid, boolean headroomClear, int skyLight) {
        // Sky light of exactly SPAWN_MIN_LIGHT (8) is accepted.
        return solidBelow && !feetInFluid && headroomClear && skyLight >= SPAWN_MIN_LIGHT;
    }
}
