package com.teldavo.cultivation.entity;

/**
 * Movement, attack-timeline and spawn rules for the Jiaoren.
 * Shares the wet movement model of {@link LongguiAquaticRules}.
 */
public final class JiaorenAquaticRules {
    public static final double SWIM_SPEED_MULTIPLIER = 4.0D;
    /** Swim multiplier for half-demon players. */
    public static final double HALF_DEMON_SWIM_MULTIPLIER = 2.5D;
    public static final double LAND_MOVEMENT_SPEED = 0.2D;
    /** Factor applied to the base movement speed on land. */
    public static final double LAND_SPEED_FACTOR = 0.35D;
    /** Fraction of the water terminal speed at which the fast-swim animation plays. */
    public static final double SWIM_FAST_THRESHOLD = 0.6D;

    public static final float RENDER_SCALE = 1.0F;
    public static final float HITBOX_WIDTH_BLOCKS = 0.9F;
    public static final float HITBOX_HEIGHT_BLOCKS = 3.2F;
    public static final double RENDER_DISTANCE_BLOCKS = 96.0D;
    public static final float JUVENILE_SCALE = 0.6F;

    /** Spawn depth band: 24..1 blocks below sea level. */
    public static final int DEPTH_BAND_BELOW_SEA = 24;
    public static final int DEPTH_BAND_TOP_BELOW_SEA = 1;

    /** Base spawn chance. */
    public static final double BASE_SPAWN_CHANCE = 0.12D;
    /** Spawn chance near a preferred structure. */
    public static final double STRUCTURE_SPAWN_CHANCE = 0.35D;
    /** Structure probe radius in chunks around the spawn candidate. */
    public static final int RUIN_PROBE_CHUNK_RADIUS = 6;

    /** Half-angle of the tail sweep arc. */
    public static final double TAIL_SWEEP_HALF_ARC_DEGREES = 135.0D;
    public static final double STRIKE_REACH = 2.6D;
    public static final double TAIL_SWEEP_REACH = 3.5D;
    public static final double DASH_MALE_BLOCKS = 20.0D;
    public static final double DASH_FEMALE_BLOCKS = 12.0D;
    public static final int DASH_CLEAR_WATER_BLOCKS = 4;
    public static final double DASH_MAX_STEP_PER_TICK = 1.6D;

    /**
     * Attack kinds; their timelines differ by gender.
     */
    public enum Attack { STRIKE, TAIL_SWEEP, DASH }

    /** Attack timing: total duration, hit window, reach, damage multiplier and cooldown. */
    public record Timeline(int durationTicks, int windowStart, int windowEnd, double reach,
        double damageMultiplier, int cooldownTicks) {
        public boolean inWindow(int tick) {
            // The window is inclusive on both ends. Male STRIKE (9..11) is therefore live for 3
            // ticks.
            return tick >= windowStart && tick <= windowEnd;
        }
    }

    private static final Timeline STRIKE_MALE = new Timeline(25, 9, 11, 2.6D, 1.3D, 24);
    private static final Timeline STRIKE_FEMALE = new Timeline(27, 10, 12, 2.6D, 1.3D, 24);
    private static final Timeline SWEEP_MALE = new Timeline(36, 16, 20, 3.5D, 1.4D, 120);
    private static final Timeline SWEEP_FEMALE = new Timeline(38, 17, 21, 3.5D, 1.4D, 120);
    private static final Timeline DASH_MALE = new Timeline(128, 24, 44, 1.6D, 2.0D, 140);
    private static final Timeline DASH_FEMALE = new Timeline(56, 10, 22, 1.6D, 2.0D, 140);

    private JiaorenAquaticRules() {
    }

    /** Swim-speed attribute base that makes the beast's water speed a multiple of its land speed. */
    public static double beastSwimSpeedAttributeBase() {
        return SWIM_SPEED_MULTIPLIER * LongguiAquaticRules.landTerminalSpeed(LAND_MOVEMENT_SPEED)
            / LongguiAquaticRules.waterTerminalSpeed(1.0D);
    }

    /** Swim-speed modifier amount: 4.0 for full blood, 2.5 for half demons, minus the base 1.0. */
    public static double playerSwimSpeedModifierAmount(boolean halfDemon) {
        return (halfDemon ? HALF_DEMON_SWIM_MULTIPLIER : SWIM_SPEED_MULTIPLIER) - 1.0D;
    }

    /** Land speed: base movement speed scaled by the land factor. */
    public static double landMovementSpeed() {
        // 0.2 × 0.35 = 0.07.
        return LAND_MOVEMENT_SPEED * LAND_SPEED_FACTOR;
    }

    /** True when the speed reaches the fast-swim fraction of the terminal speed. */
    public static boolean playsSwimFast(double speedBlocksPerTick, double terminalBlocksPerTick) {
        // A non-positive terminal speed never reports fast swimming. For example, with terminal
        // 0.5, speeds of 0.3 and above play SWIM_FAST.
        return terminalBlocksPerTick > 0.0D
            && speedBlocksPerTick >= terminalBlocksPerTick * SWIM_FAST_THRESHOLD;
    }

    public static Timeline timeline(Attack attack, boolean male) {
        return switch (attack) {
            case STRIKE -> male ? STRIKE_MALE : STRIKE_FEMALE;
            case TAIL_SWEEP -> male ? SWEEP_MALE : SWEEP_FEMALE;
            case DASH -> male ? DASH_MALE : DASH_FEMALE;
        };
    }

    /** Whether an offset lies within the tail sweep's reach and arc. */
    public static boolean tailSweepHits(double dx, double dz, float yawDegrees, double reach) {
        return LongguiAquaticRules.tailSweepHits(
            dx, dz, yawDegrees, reach, TAIL_SWEEP_HALF_ARC_DEGREES);
    }

    /** Total dash distance by gender. */
    public static double dashTotalBlocks(boolean male) {
        return male ? DASH_MALE_BLOCKS : DASH_FEMALE_BLOCKS;
    }

    /** Smoothstep displacement phase — eases in at cast, eases out at impact. */
    public static double dashProgress(int tick, boolean male) {
        Timeline t = timeline(Attack.DASH, male);
        // Before the window the dash has not moved, and after it the dash is complete.
        if (tick <= t.windowStart()) {
            return 0.0D;
        }
        if (tick >= t.windowEnd()) {
            return 1.0D;
        }
        double x = (double) (tick - t.windowStart()) / (t.windowEnd() - t.windowStart());
        // For example, male window 24..44 at tick 34 gives x = 0.5 and progress 0.5, which is 10
        // of 20 blocks. The peak step near mid-window is about 1.5 blocks per tick for both
        // genders, because total/window is 1 in each case.
        return x * x * (3.0D - 2.0D * x);
    }

    /** Per-tick displacement the entity should receive between two synced ticks. */
    public static double dashDisplacementDelta(int previousTick, int tick, boolean male) {
        // Repeated or out-of-order ticks yield no movement, never a backward step.
        if (tick <= previousTick) {
            return 0.0D;
        }
        // Progress differences telescope, so the steps add up to exactly dashTotalBlocks even when
        // ticks are skipped.
        return (dashProgress(tick, male) - dashProgress(previousTick, male))
            * dashTotalBlocks(male);
    }

    /** Whether y lies in the spawn depth band below sea level. */
    public static boolean isInDepthBand(int y, int seaLevel) {
        // Both bounds are inclusive. At sea level 63 the band is y 39..62.
        return y >= seaLevel - DEPTH_BAND_BELOW_SEA && y <= seaLevel - DEPTH_BAND_TOP_BELOW_SEA;
    }

    /**
     * Spawn roll: the base chance applies everywhere, the structure chance only near a
     * preferred structure.
     */
    public static boolean spawnAllowed(double roll, boolean nearPreferredStructure) {
        // Rolls below 0.12 always pass. Rolls from 0.12 up to 0.35 pass only near a preferred
        // structure.
        return roll < BASE_SPAWN_CHANCE
            || (nearPreferredStructure && roll < STRUCTURE_SPAWN_CHANCE);
    }

    /** A structure probe only changes the outcome for rolls between the base and structure chances. */
    public static boolean structureProbeWorthwhile(double roll) {
        // Outside [0.12, 0.35) the result is fixed either way, so the structure lookup can be
        // skipped.
        return roll >= BASE_SPAWN_CHANCE && roll < STRUCTURE_SPAWN_CHANCE;
    }

}
