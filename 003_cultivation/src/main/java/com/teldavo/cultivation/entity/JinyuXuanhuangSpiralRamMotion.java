package com.teldavo.cultivation.entity;

import net.minecraft.world.phys.Vec3;

/**
 * Tick-indexed motion curves for the {@link JinyuXuanhuangEntity} spiral ram
 * "螺旋神龍掠撞": a run-up along the entry heading, an aim phase that leans the
 * body onto the attack heading, an accelerating dash to contact, and a cosmetic
 * roll during the dash.
 *
 * <h2>Timeline</h2>
 * <pre>
 * 0.00–1.02s  run-up      smoothstep along the entry heading, {@link #RUNUP_UNITS} units
 * 0.54–0.96s  aim         {@link #aimWeight} eases 0 → 1
 * 0.54–1.02s  dash start  quadratic ease-in to 8 units
 * 1.02–1.70s  dash        continues to {@link #ATTACK_UNITS} units at contact
 * 0.88–1.70s  roll        {@link #ROLL_DEGREES}, back to 0 from contact on
 * </pre>
 */
public final class JinyuXuanhuangSpiralRamMotion {

    /** Total duration of one spiral ram, server ticks (3 seconds). */
    public static final int DURATION_TICKS = 60;

    /** Track units → Minecraft blocks. */
    public static final double UNITS_PER_BLOCK = 16.0;

    /** Distance (units) covered along the entry heading by the run-up. */
    public static final double RUNUP_UNITS = 24.0;

    /** Distance (units) covered along the dash heading by contact. */
    public static final double ATTACK_UNITS = 96.0;

    // -------- phase boundaries (seconds) -----------------------------------

    /** Run-up end; the dash's fast leg starts here. */
    public static final double RUNUP_END_SECONDS = 1.02;

    /** The body leans onto the attack heading between these two times. */
    public static final double AIM_START_SECONDS = 0.54;
    public static final double AIM_END_SECONDS = 0.96;

    /** Contact instant; the dash has covered {@link #ATTACK_UNITS} here. */
    public static final double CONTACT_SECONDS = 1.7;

    /** Cosmetic roll about the flight axis. */
    public static final double ROLL_START_SECONDS = 0.88;
    public static final double ROLL_END_SECONDS = 1.7;
    public static final double ROLL_DEGREES = -1080.0;

    // -------- tick resolution ----------------------------------------------

    public static final int AIM_START_TICK = (int) Math.round(AIM_START_SECONDS * 20.0);
    public static final int AIM_END_TICK = (int) Math.round(AIM_END_SECONDS * 20.0);
    public static final int SPRINT_START_TICK = (int) Math.round(RUNUP_END_SECONDS * 20.0);
    public static final int CONTACT_TICK = (int) Math.round(CONTACT_SECONDS * 20.0);

    private JinyuXuanhuangSpiralRamMotion() {}

    /** Cubic ease-in-out, clamped to [0, 1]. */
    private static double smoothstep(double u) {
        double c = Math.max(0.0, Math.min(1.0, u));
        // Equals 3c² − 2c³: 0 → 0, 0.5 → 0.5, 1 → 1, with zero slope at both ends.
        return c * c * (3.0 - 2.0 * c);
    }

    /** Cumulative run-up distance (blocks) at {@code tick}. */
    public static double runupBlocks(int tick) {
        double t = seconds(tick);
        // Past 1.02 s the clamp holds the run-up at 24 / 16 = 1.5 blocks.
        return RUNUP_UNITS * smoothstep(t / RUNUP_END_SECONDS) / UNITS_PER_BLOCK;
    }

    /** Cumulative dash distance (blocks) at {@code tick}. */
    public static double attackBlocks(int tick) {
        // Reaches 96 / 16 = 6 blocks at contact.
        return attackUnits(seconds(tick)) / UNITS_PER_BLOCK;
    }

    /** Dash progress in [0, 1] — 0 before the aim phase, 1 at/after contact. */
    public static double progress(int tick) {
        // Before 1.02 s progress stays at or below 8 / 96 ≈ 0.083.
        return attackUnits(seconds(tick)) / ATTACK_UNITS;
    }

    /** Aim weight in [0, 1] — 0 before the aim phase, easing to 1 across it. */
    public static double aimWeight(int tick) {
        double t = seconds(tick);
        // At exactly 0.54 s the weight is still 0.
        if (t <= AIM_START_SECONDS) {
            return 0.0;
        }
        if (t >= AIM_END_SECONDS) {
            return 1.0;
        }
        return smoothstep((t - AIM_START_SECONDS) / (AIM_END_SECONDS - AIM_START_SECONDS));
    }

    /** Cosmetic roll in degrees; 0 outside the roll window. */
    public static double rollDegrees(int tick) {
        double t = seconds(tick);
        if (t < ROLL_START_SECONDS) {
            return 0.0;
        }
        // From contact on the roll reads 0. The curve ends at −1080, which is three full turns and
        // the same orientation as 0.
        if (t >= ROLL_END_SECONDS) {
            return 0.0;
        }
        return ROLL_DEGREES * smoothstep((t - ROLL_START_SECONDS) / (ROLL_END_SECONDS - ROLL_START_SECONDS));
    }

    /**
     * Displacement at {@code tick}: the run-up along {@code entryDirection} plus
     * the dash along {@code dashDirection}, in blocks. A missing or zero
     * direction drops only its own leg.
     */
    public static Vec3 displacement(Vec3 entryDirection, Vec3 dashDirection, int tick) {
        // A squared length below 1e-8 (length below 1e-4) cannot be normalized reliably, so that
        // leg becomes the zero vector and adds nothing.
        Vec3 entry = entryDirection == null || entryDirection.m_82556_() < 1.0e-8
                ? Vec3.f_82478_ : entryDirection.m_82541_();
        Vec3 dash = dashDirection == null || dashDirection.m_82556_() < 1.0e-8
                ? Vec3.f_82478_ : dashDirection.m_82541_();
        return entry.m_82490_(runupBlocks(tick)).m_82549_(dash.m_82490_(attackBlocks(tick)));
    }

    /**
     * The entry heading, flattened to the horizontal and unit-length. Prefers
     * {@code afterEntryDirection}, falls back to {@code targetHeading}, and with
     * neither usable returns (0, 0, -1).
     */
    public static Vec3 entryDirection(Vec3 afterEntryDirection, Vec3 targetHeading) {
        if (afterEntryDirection != null) {
            // y is dropped before the length test, so a purely vertical heading counts as unusable
            // and falls through.
            Vec3 horizontal = new Vec3(afterEntryDirection.f_82479_, 0.0, afterEntryDirection.f_82481_);
            if (horizontal.m_82556_() > 1.0e-8) {
                return horizontal.m_82541_();
            }
        }
        if (targetHeading != null) {
            Vec3 horizontal = new Vec3(targetHeading.f_82479_, 0.0, targetHeading.f_82481_);
            if (horizontal.m_82556_() > 1.0e-8) {
                return horizontal.m_82541_();
            }
        }
        return new Vec3(0.0, 0.0, -1.0);
    }

    // ---- internals -------------------------------------------------------

    private static double seconds(int tick) {
        // Ticks are clamped to 0–60, so negative ticks read as 0 s and ticks past 60 as 3.0 s,
        // where every curve is held.
        return Math.max(0, Math.min(DURATION_TICKS, tick)) / 20.0;
    }

    /**
     * Cumulative dash units at {@code t} seconds: a quadratic ease-in to 8 units
     * by the end of the run-up, then a constant-acceleration leg that reaches
     * {@link #ATTACK_UNITS} at contact, held from there on.
     */
    private static double attackUnits(double t) {
        // Inclusive: the dash has not moved at 0.54 s.
        if (t <= AIM_START_SECONDS) {
            return 0.0;
        }
        if (t < RUNUP_END_SECONDS) {
            // u runs 0 → 1 over 0.54–1.02 s. 8u² ends at 8 units with speed 16 / 0.48 ≈ 33.3
            // units/s.
            double u = (t - AIM_START_SECONDS) / (RUNUP_END_SECONDS - AIM_START_SECONDS);
            return 8.0 * u * u;
        }
        if (t >= CONTACT_SECONDS) {
            return ATTACK_UNITS;
        }
        // Start the second leg at the ease-in's end speed and solve the
        // acceleration that lands on ATTACK_UNITS at contact.
        double peakSpeed = 2.0 * 8.0 / (RUNUP_END_SECONDS - AIM_START_SECONDS);
        double span = CONTACT_SECONDS - RUNUP_END_SECONDS;
        // With span 0.68 s: (96 − 8 − 33.3 × 0.68) / 0.4624 ≈ 65.3 / 0.4624 ≈ 141.3. Position and
        // speed both match the ease-in at 1.02 s, and dt = 0.68 lands on 96.
        double quadratic = (ATTACK_UNITS - 8.0 - peakSpeed * span) / (span * span);
        double dt = t - RUNUP_END_SECONDS;
        return 8.0 + peakSpeed * dt + quadratic * dt * dt;
    }
}
