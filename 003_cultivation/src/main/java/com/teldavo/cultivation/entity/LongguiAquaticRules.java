package com.teldavo.cultivation.entity;

import net.minecraft.util.Mth;

/**
 * Server-side rules for 蛟桂龍魔 (Longgui), which patrols in water and on
 * shoreline ground: swim speed relative to land speed, water and shore spawn
 * bands, tail sweep geometry and forward leap timing.
 */
public final class LongguiAquaticRules {
    private LongguiAquaticRules() {
    }

    /** Swim speed as a multiple of land speed. */
    public static final double SWIM_SPEED_MULTIPLIER = 3.0;
    /** Swim speed multiple for half-demon players. */
    public static final double HALF_DEMON_SWIM_MULTIPLIER = 2.0;
    /** Land movement speed attribute. */
    public static final double LAND_MOVEMENT_SPEED = 0.22;

    // Vanilla living-entity movement constants, duplicated as named constants so
    // the terminal speeds can be computed without an attribute instance.
    public static final double VANILLA_WATER_BASE_ACCELERATION = 0.02;
    public static final double VANILLA_WATER_DRAG = 0.8;
    public static final double VANILLA_FRICTION_REFERENCE = 0.21600002;
    public static final double DEFAULT_BLOCK_FRICTION = 0.6;
    public static final double VANILLA_GROUND_DRAG = 0.91;

    /** Spawn bands relative to sea level, and the shore spawn requirements. */
    public static final int WATER_BAND_BELOW_SEA = 13;
    public static final int SHORE_BAND_BELOW_SEA = 8;
    public static final int SHORE_BAND_ABOVE_SEA = 4;
    public static final int SHORE_WATER_RADIUS = 6;
    public static final int SHORE_MIN_LIGHT = 8;

    /** Rectangular torso size in blocks. */
    public static final float TORSO_WIDTH_BLOCKS = 2.6F;
    public static final float TORSO_HEIGHT_BLOCKS = 2.2F;
    /** Render scale applied to the model. */
    public static final float RENDER_SCALE = 0.8F;
    public static final double TORSO_HALF_LENGTH_BLOCKS = 1.3;
    public static final double TAIL_HALF_WIDTH_BLOCKS = 1.0;
    public static final double MELEE_ORIGIN_FORWARD_BLOCKS = 0.9;

    public static final int FORWARD_LEAP_DURATION_TICKS = 52;
    public static final int FORWARD_LEAP_TAKEOFF_TICK = 12;
    public static final int FORWARD_LEAP_APEX_TICK = 20;
    public static final int FORWARD_LEAP_LANDING_TICK = 30;
    public static final double FORWARD_LEAP_DISPLACEMENT_BLOCKS = 8.0;
    public static final double FORWARD_LEAP_APEX_HEIGHT_BLOCKS = 1.125;

    public static final int TAIL_SWEEP_DURATION_TICKS = 76;
    public static final int TAIL_SWEEP_WINDOW_START_TICK = 28;
    public static final int TAIL_SWEEP_WINDOW_END_TICK = 37;
    public static final double TAIL_SWEEP_HALF_ARC_DEGREES = 90.0;

    /** Terminal ground speed on default block friction at the land movement speed. */
    public static double landTerminalSpeed() {
        return landTerminalSpeed(LAND_MOVEMENT_SPEED);
    }

    public static double landTerminalSpeed(double movementSpeed) {
        double friction = DEFAULT_BLOCK_FRICTION;
        double acceleration = movementSpeed
                * (VANILLA_FRICTION_REFERENCE / (friction * friction * friction));
        double keep = friction * VANILLA_GROUND_DRAG;
        // Each tick speed becomes (v + a) × keep, and the fixed point is a·keep / (1 − keep). With
        // keep = 0.546, a speed of 0.22 gives ≈ 0.265 blocks/tick.
        return acceleration * keep / (1.0 - keep);
    }

    public static double waterTerminalSpeed(double swimAttribute) {
        double acceleration = VANILLA_WATER_BASE_ACCELERATION * swimAttribute;
        // Same fixed point with drag 0.8: attribute 1.0 gives 0.02 × 0.8 / 0.2 = 0.08.
        return acceleration * VANILLA_WATER_DRAG / (1.0 - VANILLA_WATER_DRAG);
    }

    public static double beastSwimSpeedAttributeBase() {
        // 3 × 0.265 / 0.08 ≈ 9.92. This is the swim attribute that makes water terminal speed
        // three times land terminal speed.
        return SWIM_SPEED_MULTIPLIER * landTerminalSpeed() / waterTerminalSpeed(1.0);
    }

    /** Modifier amount that brings a player's swim speed to its target multiple. */
    public static double playerSwimSpeedModifierAmount(boolean halfDemon) {
        double target = halfDemon ? HALF_DEMON_SWIM_MULTIPLIER : SWIM_SPEED_MULTIPLIER;
        // The amount is the target minus the 1× base: 2.0 normally, 1.0 for half-demons.
        return target - 1.0;
    }

    public static boolean isInWaterSpawnBand(int y, int seaLevel) {
        // Both ends inclusive: sea level 63 gives 50–63. The literal matches WATER_BAND_BELOW_SEA.
        return y >= seaLevel - 13 && y <= seaLevel;
    }

    public static boolean isInShoreSpawnBand(int y, int seaLevel) {
        // Sea level 63 gives 55–67, inclusive.
        return y >= seaLevel - 8 && y <= seaLevel + 4;
    }

    /**
     * Ground spawning stays near the shore: within the shore band, with light
     * above {@link #SHORE_MIN_LIGHT} and water nearby.
     */
    public static boolean shoreSpawnAllowed(int y, int seaLevel, int blockLight, boolean waterWithin6) {
        // Strictly above: light 8 fails, 9 passes.
        return isInShoreSpawnBand(y, seaLevel) && blockLight > 8 && waterWithin6;
    }

    public static boolean preferWater(boolean hasTarget, boolean targetInWater, boolean selfInWater) {
        // With a target, the target's medium decides. Without one, the entity's own medium
        // decides.
        return hasTarget ? targetInWater : selfInWater;
    }

    /** Returns {right, forward} in the body frame. */
    public static double[] toLocal(double dx, double dz, float bodyYDegrees) {
        double yaw = Math.toRadians(bodyYDegrees);
        double cos = Math.cos(yaw);
        double sin = Math.sin(yaw);
        // Forward is (−sin, cos) for the yaw. Yaw 0 gives right = dx, forward = dz. Yaw 90 gives
        // right = dz, forward = −dx.
        double forward = -sin * dx + cos * dz;
        double right = cos * dx + sin * dz;
        return new double[]{right, forward};
    }

    public static boolean isTailRegion(double localX, double localZ) {
        // The point must be strictly behind the torso's rear edge at 1.3 and within 1.0 of the
        // centre line.
        return localZ < -TORSO_HALF_LENGTH_BLOCKS && Math.abs(localX) <= TAIL_HALF_WIDTH_BLOCKS;
    }

    public static double[] meleeOriginOffset(float bodyYDegrees) {
        double yaw = Math.toRadians(bodyYDegrees);
        // Uses the same forward axis as toLocal, placed 0.9 blocks out.
        return new double[]{-Math.sin(yaw) * MELEE_ORIGIN_FORWARD_BLOCKS,
                Math.cos(yaw) * MELEE_ORIGIN_FORWARD_BLOCKS};
    }

    /**
     * Rear-only sector, not merely a rear-half plane: 180 degrees wide with the
     * default half arc.
     */
    public static boolean tailSweepHits(double dx, double dz, float bodyYDegrees, double radius) {
        return tailSweepHits(dx, dz, bodyYDegrees, radius, TAIL_SWEEP_HALF_ARC_DEGREES);
    }

    public static boolean tailSweepHits(double dx, double dz, float bodyYDegrees, double radius,
                                        double halfArcDegrees) {
        double dist = Math.sqrt(dx * dx + dz * dz);
        // A point at the origin has no direction, so it never counts as hit.
        if (dist > radius || dist < 1.0e-6) {
            return false;
        }
        double[] local = toLocal(dx, dz, bodyYDegrees);
        // 0 degrees is straight behind and ±180 straight ahead. The default 90 includes points
        // exactly abeam.
        double angleFromBack = Math.toDegrees(Math.atan2(local[0], -local[1]));
        return Math.abs(angleFromBack) <= halfArcDegrees;
    }

    public static boolean inTailSweepWindow(int tick) {
        // Inclusive: ticks 28–37, ten ticks.
        return tick >= TAIL_SWEEP_WINDOW_START_TICK && tick <= TAIL_SWEEP_WINDOW_END_TICK;
    }

    public static double leapProgress(int tick) {
        if (tick <= FORWARD_LEAP_TAKEOFF_TICK) {
            return 0.0;
        }
        if (tick >= FORWARD_LEAP_LANDING_TICK) {
            return 1.0;
        }
        // Smoothstep over ticks 12–30. Tick 21 is halfway, 4 of 8 blocks.
        double t = (tick - FORWARD_LEAP_TAKEOFF_TICK)
                / (double) (FORWARD_LEAP_LANDING_TICK - FORWARD_LEAP_TAKEOFF_TICK);
        return t * t * (3.0 - 2.0 * t);
    }

    public static double leapDisplacementDelta(int previousTick, int tick) {
        // A repeated or earlier tick yields no movement, never a backward step.
        if (tick <= previousTick) {
            return 0.0;
        }
        // Deltas over consecutive ticks sum to the full 8 blocks.
        return (leapProgress(tick) - leapProgress(previousTick)) * FORWARD_LEAP_DISPLACEMENT_BLOCKS;
    }

    public static double leapHeight(int tick) {
        if (tick <= FORWARD_LEAP_TAKEOFF_TICK || tick >= FORWARD_LEAP_LANDING_TICK) {
            return 0.0;
        }
        double t = (tick - FORWARD_LEAP_TAKEOFF_TICK)
                / (double) (FORWARD_LEAP_LANDING_TICK - FORWARD_LEAP_TAKEOFF_TICK);
        // 4t(1 − t) peaks at t = 0.5, tick 21, giving 1.125 blocks. It is 0 at takeoff and
        // landing.
        return FORWARD_LEAP_APEX_HEIGHT_BLOCKS * Mth.m_14008_(4.0 * t * (1.0 - t), 0.0, 1.0);
    }
}
