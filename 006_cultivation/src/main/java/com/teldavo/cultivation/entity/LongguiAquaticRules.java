package com.teldavo.cultivation.entity;

import net.minecraft.util.Mth;

/**
 * Pure movement, spawn-band and body-geometry rules for the long-bodied aquatic beast.
 */
public final class LongguiAquaticRules {
    public static final double SWIM_SPEED_MULTIPLIER = 3.0D;
    /** Swim-speed multiplier for the half-demon form. */
    public static final double HALF_DEMON_SWIM_MULTIPLIER = 2.0D;

    /** Reference land movement speed used for swim-speed scaling. */
    public static final double LAND_MOVEMENT_SPEED = 0.22D;
    /** Vanilla LivingEntity relative acceleration while actively swimming. */
    public static final double VANILLA_WATER_BASE_ACCELERATION = 0.02D;
    /** Vanilla per-tick horizontal drag while in water. */
    public static final double VANILLA_WATER_DRAG = 0.8D;

    /** Vanilla ground acceleration reference, divided by the cube of block friction. */
    public static final double VANILLA_FRICTION_REFERENCE = 0.21600002D;
    public static final double DEFAULT_BLOCK_FRICTION = 0.6D;
    public static final double VANILLA_GROUND_DRAG = 0.91D;

    public static final int WATER_BAND_BELOW_SEA = 13;
    public static final int SHORE_BAND_BELOW_SEA = 8;
    public static final int SHORE_BAND_ABOVE_SEA = 12;
    public static final int SHORE_WATER_RADIUS = 6;
    public static final int SHORE_MIN_LIGHT = 8;

    // Torso box size in blocks.
    public static final float TORSO_WIDTH_BLOCKS = 2.6F;
    public static final float TORSO_HEIGHT_BLOCKS = 2.2F;

    public static final float RENDER_SCALE = 0.8F;

    public static final double TORSO_HALF_LENGTH_BLOCKS = 1.3D;
    public static final double TAIL_HALF_WIDTH_BLOCKS = 1.0D;
    public static final double MELEE_ORIGIN_FORWARD_BLOCKS = 0.9D;
    // Forward-leap timing in ticks.
    public static final int FORWARD_LEAP_DURATION_TICKS = 52;
    public static final int FORWARD_LEAP_TAKEOFF_TICK = 12;
    public static final int FORWARD_LEAP_APEX_TICK = 20;
    public static final int FORWARD_LEAP_LANDING_TICK = 30;
    public static final double FORWARD_LEAP_DISPLACEMENT_BLOCKS = 8.0D;
    public static final double FORWARD_LEAP_APEX_HEIGHT_BLOCKS = 1.125D;
    /** Tail-sweep timing in ticks; hits only count inside the start..end window. */
    public static final int TAIL_SWEEP_DURATION_TICKS = 76;
    public static final int TAIL_SWEEP_WINDOW_START_TICK = 28;
    public static final int TAIL_SWEEP_WINDOW_END_TICK = 37;
    public static final double TAIL_SWEEP_HALF_ARC_DEGREES = 90.0D;

    private LongguiAquaticRules() {}

    /** Steady-state land speed per tick on default-friction ground. */
    public static double landTerminalSpeed() {
        return landTerminalSpeed(LAND_MOVEMENT_SPEED);
    }
    /**
     * Acceleration is speed × 0.21600002 / 0.6³, which is about equal to speed. Each tick keeps
     * 0.6 × 0.91 = 0.546 of velocity, so the limit is a × 0.546 / 0.454. For 0.22 that is about
     * 0.265 blocks per tick.
     */
    public static double landTerminalSpeed(double movementSpeed) {
        double acceleration = movementSpeed
                * (VANILLA_FRICTION_REFERENCE
                / (DEFAULT_BLOCK_FRICTION * DEFAULT_BLOCK_FRICTION * DEFAULT_BLOCK_FRICTION));
        double retained = DEFAULT_BLOCK_FRICTION * VANILLA_GROUND_DRAG;
        return acceleration * retained / (1.0D - retained);
    }

    /**
     * The limit is a × 0.8 / 0.2, four times the per-tick acceleration; an attribute of 1.0 gives
     * 0.08 blocks per tick.
     */
    public static double waterTerminalSpeed(double swimAttribute) {
        double acceleration = VANILLA_WATER_BASE_ACCELERATION * swimAttribute;
        return acceleration * VANILLA_WATER_DRAG / (1.0D - VANILLA_WATER_DRAG);
    }

    /** Swim-speed attribute base whose water speed is SWIM_SPEED_MULTIPLIER times the land terminal speed. */
    public static double beastSwimSpeedAttributeBase() {
        // With the defaults this is 3 × 0.265 / 0.08, about 9.92.
        return SWIM_SPEED_MULTIPLIER * landTerminalSpeed() / waterTerminalSpeed(1.0D);
    }

    /** Modifier amount that scales swim speed by the selected form's multiplier. */
    public static double playerSwimSpeedModifierAmount(boolean halfDemonVariant) {
        // Returns the multiplier minus one: 2.0 for the normal form and 1.0 for the half-demon
        // form.
        return (halfDemonVariant ? HALF_DEMON_SWIM_MULTIPLIER : SWIM_SPEED_MULTIPLIER) - 1.0D;
    }

    public static boolean isInWaterSpawnBand(int mountY, int seaLevel) {
        return WatersideSpawnRules.isInWaterSpawnBand(mountY, seaLevel);
    }
    public static boolean isInShoreSpawnBand(int mountY, int seaLevel) {
        return WatersideSpawnRules.isInShoreSpawnBand(mountY, seaLevel);
    }
    /** Shore spawns also need light above SHORE_MIN_LIGHT and water nearby. */
    public static boolean shoreSpawnAllowed(int mountY, int seaLevel, int light,
                                            boolean waterWithinRadius) {
        // Light must exceed 8; exactly 8 is refused.
        return isInShoreSpawnBand(mountY, seaLevel) && light > SHORE_MIN_LIGHT && waterWithinRadius;
    }

    /** With a target, follow the target's medium; otherwise stay in the current one. */
    public static boolean preferWater(boolean hasTarget, boolean targetInWater,
                                      boolean selfInWater) {
        return hasTarget ? targetInWater : selfInWater;
    }

    /** Rotates a horizontal offset into the body frame: [sideways, forward] for the given yaw. */
    public static double[] toLocal(double dx, double dz, float yawDegrees) {
        double yaw = Math.toRadians(yawDegrees);
        double sin = Math.sin(yaw);
        double cos = Math.cos(yaw);
        // Local Z points forward and local X sideways. At yaw 0 the offset is unchanged; at yaw
        // 90, (dx, dz) becomes (dz, -dx).
        double localX = cos * dx + sin * dz;
        double localZ = -sin * dx + cos * dz;
        return new double[]{localX, localZ};
    }
    /** Whether a body-frame point lies in the tail strip behind the torso. */
    public static boolean isTailRegion(double localX, double localZ) {
        // The tail strip is more than 1.3 blocks behind the torso centre and within 1 block of the
        // centreline.
        return localZ < -TORSO_HALF_LENGTH_BLOCKS && Math.abs(localX) <= TAIL_HALF_WIDTH_BLOCKS;
    }

    /** Horizontal offset of the melee origin ahead of the body for the given yaw. */
    public static double[] meleeOriginOffset(float yawDegrees) {
        double yaw = Math.toRadians(yawDegrees);
        // Uses the same forward axis as toLocal: yaw 0 gives (0, 0.9) and yaw 90 gives (-0.9, 0).
        return new double[]{-Math.sin(yaw) * MELEE_ORIGIN_FORWARD_BLOCKS,
                Math.cos(yaw) * MELEE_ORIGIN_FORWARD_BLOCKS};
    }

    /** Geometric tail eligibility for one target, independent of target count. */
    public static boolean tailSweepHits(double dx, double dz, float yawDegrees, double regionWidth) {
        return tailSweepHits(dx, dz, yawDegrees, regionWidth, TAIL_SWEEP_HALF_ARC_DEGREES);
    }

    public static boolean tailSweepHits(double dx, double dz, float yawDegrees, double regionWidth,
                                        double halfArcDegrees) {
        double distance = Math.sqrt(dx * dx + dz * dz);
        // regionWidth acts as a radius. A target at the body origin has no direction and never
        // counts.
        if (distance > regionWidth || distance < 1.0E-6D) return false;
        double[] local = toLocal(dx, dz, yawDegrees);
        // Zero degrees is straight behind. With the 90-degree default the whole rear half-plane
        // counts, including points exactly to the side.
        double angleFromBack = Math.toDegrees(Math.atan2(local[0], -local[1]));
        return Math.abs(angleFromBack) <= halfArcDegrees;
    }

    public static boolean inTailSweepWindow(int tickCount) {
        // Both bounds are inclusive: ticks 28 to 37, ten ticks in all.
        return tickCount >= TAIL_SWEEP_WINDOW_START_TICK
                && tickCount <= TAIL_SWEEP_WINDOW_END_TICK;
    }

    /** Smoothstep leap progress from takeoff to landing. */
    public static double leapProgress(int tickCount) {
        // Progress spans the 18 ticks from 12 to 30 and has zero slope at both ends; at tick 21 (t
        // = 0.5) it is 0.5.
        if (tickCount <= FORWARD_LEAP_TAKEOFF_TICK) return 0.0D;
        if (tickCount >= FORWARD_LEAP_LANDING_TICK) return 1.0D;
        double t = (tickCount - FORWARD_LEAP_TAKEOFF_TICK)
                / (double) (FORWARD_LEAP_LANDING_TICK - FORWARD_LEAP_TAKEOFF_TICK);
        return t * t * (3.0D - 2.0D * t);
    }

    public static double leapDisplacementDelta(int previousTickCount, int tickCount) {
        // A non-increasing tick pair moves nothing. Deltas summed over a whole leap total exactly
        // 8 blocks; for example, ticks 20 to 21 move about 0.67.
        if (tickCount <= previousTickCount) return 0.0D;
        return (leapProgress(tickCount) - leapProgress(previousTickCount))
                * FORWARD_LEAP_DISPLACEMENT_BLOCKS;
    }

    public static double leapHeight(int tickCount) {
        if (tickCount <= FORWARD_LEAP_TAKEOFF_TICK || tickCount >= FORWARD_LEAP_LANDING_TICK) {
            return 0.0D;
        }
        double t = (tickCount - FORWARD_LEAP_TAKEOFF_TICK)
                / (double) (FORWARD_LEAP_LANDING_TICK - FORWARD_LEAP_TAKEOFF_TICK);
        // The parabola 4t(1-t) peaks at 1.125 blocks when t = 0.5 (tick 21) and is zero outside
        // the takeoff-to-landing span.
        return Mth.m_14008_(4.0D * t * (1.0D - t), 0.0D, 1.0D) * FORWARD_LEAP_APEX_HEIGHT_BLOCKS;
    }
}
