/*
 * Holds the fixed tuning values for the natal sword arts, grouped by art, along with small pure
 * functions. These functions turn a sword tier, a charged qi amount or a cultivation realm into
 * blade counts, spire scale, damage and reach. They keep no state and read only their arguments
 * and the constants here. rank() maps a realm and a calamity count onto a scale from 0 to 12.5.
 * The rank-based formulas treat negative ranks as zero and grow linearly from there.
 */
package com.teldavo.cultivation.cultivation.sword;

import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.realm.Realm;

/**
 * Tuning constants and combat formulas for the natal sword arts.
 */
public final class NatalSwordArtRules {
    /**
     * This is the upper bound in bladeCount. Any tier ordinal of 4 or higher yields this many
     * blades.
     */
    public static final int MAX_BLADES = 5;
    public static final double DEPART_OUT = 1.45;
    public static final double DEPART_UP = 1.45;
    public static final int DEPART_OUT_TICKS = 4;
    public static final int DEPART_UP_TICKS = 4;
    public static final double CORRIDOR_BACK = 2.0;
    public static final double CORRIDOR_UP = 3.05;
    public static final double DOCK_APPROACH = 0.82;
    public static final double DOCK_ARRIVE = 0.35;
    public static final double GROUND_CLEARANCE = .60;
    public static final int PRELUDE_TICKS = 3;
    public static final int OWNER_GRACE_TICKS = 20;
    public static final int MAX_AGE = 900;
    public static final int HIT_COOLDOWN_TICKS = 10;
    public static final double SWEEP_INFLATE = 0.72;
    public static final double TARGET_INFLATE = 0.38;

    /**
     * Steering gains and speed caps come in pairs, one pair per flight phase. Docking has a speed
     * cap here but no steering gain.
     */
    public static final double STEER_DEPART = 0.22;
    public static final double VMAX_DEPART = 0.82;
    public static final double STEER_RISE = 0.20;
    public static final double VMAX_RISE = 0.88;
    public static final double STEER_PURSUE = 0.25;
    public static final double VMAX_PURSUE = 1.42;
    public static final double STEER_CORRIDOR = 0.19;
    public static final double VMAX_CORRIDOR = 1.02;
    public static final double VMAX_DOCK = 0.58;
    public static final double MIN_SPEED = 0.08;
    public static final double OVERSHOOT = 1.15;
    public static final double ARC_SIDE = 2.35;
    public static final double ARC_UP = 0.70;
    public static final double TURN_BRAKE_FLOOR = 0.40;
    public static final double FLY_ACCEL = 0.22;

    public static final double TURN_PURSUE_DEG = 15.0;
    public static final double TURN_CORRIDOR_DEG = 13.0;
    public static final double TURN_COMMAND_DEG = 16.0;
    public static final double COMMAND_STRIKE_SPEED_FACTOR = 1.40;
    public static final double TURN_ARC_DEG = 18.0;

    public static final int JINGHONG_QI = 10;
    public static final int JINGHONG_BASE = 18;
    public static final double JINGHONG_RANGE = 24.0;
    /**
     * As the cosine of a cone's half-angle, 0.975 corresponds to about 12.8 degrees.
     */
    public static final double LOCK_CONE_COS = .975;
    public static final int JINGHONG_RETARGET_MAX = 2;
    public static final int JINGHONG_RETARGET_QI = 6;
    public static final float JINGHONG_RETURN_FACTOR = 0.50F;
    public static final int JINGHONG_PURSUE_MAX_TICKS = 60;

    public static final int RESONANCE_SLOT_COOLDOWN = 100;
    public static final int RESONANCE_SORTIE_QI = 3;
    public static final int RESONANCE_MIN_QI = 20;
    public static final int RESONANCE_BASE = 8;
    public static final int RESONANCE_SCAN_INTERVAL = 5;
    public static final double RESONANCE_RANGE = 10.0;
    public static final int ENGAGE_TICKS = 100;

    /**
     * DEPART, OUT, LOOP and HOME add up to 4 + 12 + 7 + 9 = 32, which equals SORTIE_TOTAL.
     * SORTIE_RETURN is not part of that sum.
     */
    public static final int SORTIE_DEPART = 4;
    public static final int SORTIE_OUT = 12;
    public static final int SORTIE_LOOP = 7;
    public static final int SORTIE_HOME = 9;
    public static final int SORTIE_RETURN = 16;
    public static final int SORTIE_TOTAL = 32;
    public static final double SORTIE_EXIT_LEAD = 3.0;
    public static final int SORTIE_LEAD_TICKS = 6;
    public static final double SORTIE_OVERSHOOT = 1.5;

    public static final int STAR_COUNT = 7;
    public static final int STAR_WINDOW_TICKS = 240;
    public static final double STAR_CLEAR_RANGE = 24.0;
    public static final int BIGDIPPER_SWEEP_BASE = 24;
    public static final double BIGDIPPER_SWEEP_RADIUS = 3.0;
    public static final int BIGDIPPER_SWEEP_MAX_TARGETS = 6;
    public static final int BIGDIPPER_SWEEP_TICKS = 12;

    public static final int SPLIT_QI = 15;
    public static final int SPLIT_MAIN_BASE = 14;
    public static final int SPLIT_SHADOW_BASE = 8;
    public static final int SPLIT_RING_TICKS = 20;
    public static final double SPLIT_RING_RADIUS = 2.2;
    public static final double SPLIT_RING_HEIGHT = 1.08;
    public static final int SPLIT_RING_SWEEP_BASE = 6;
    public static final double SPLIT_RING_SWEEP_REACH = 2.6;
    public static final double SPLIT_LAUNCH_RANGE = 16.0;
    public static final int SPLIT_FLIGHT_TICKS = 12;
    public static final int SPLIT_SHADOW_FADE_TICKS = 8;
    public static final double SPLIT_FAN_DEGREES = 25.0;
    public static final double SPLIT_BEYOND = 3.0;

    /**
     * The tilt settles around 45 with a wobble of ±6, and the wobble's period is 60 ticks.
     */
    public static final double RING_TILT_DEG = 45.0;
    public static final double RING_TILT_WOBBLE_DEG = 6.0;
    public static final int RING_TILT_PERIOD = 60;
    public static final double RING_PRECESSION_DEG_PER_TICK = 0.7;
    public static final double RING_OMEGA_DEG_PER_TICK = 18.0;
    /**
     * The surge rate is about 2.2 times the base rate of 18.
     */
    public static final double RING_OMEGA_SURGE_DEG_PER_TICK = 40.0;

    public static final int CAGE_QI = 24;

    private NatalSwordArtRules() {}

    /** Formation size belongs to the sword's quality, not to the wielder. */
    public static int bladeCount(ItemTier tier) {
        return tier == null ? 1 : Math.max(1, Math.min(MAX_BLADES, tier.ordinal() + 1));
    }

    /**
     * This uses the same clamp as the tier overload but takes a raw ordinal. A negative ordinal
     * still gives 1.
     */
    public static int bladeCount(int tierOrdinal) {
        return Math.max(1, Math.min(MAX_BLADES, tierOrdinal + 1));
    }

    /**
     * The five stage lengths add up to 118, which is the value of CAGE_TOTAL_TICKS.
     */
    public static final int[] CAGE_STAGE_TICKS = { 20, 20, 24, 24, 30 };
    public static final int CAGE_TOTAL_TICKS = 118;
    /**
     * There is one base value per sweep stage, and the three entries match CAGE_SWEEP_STAGES.
     */
    public static final int[] CAGE_SWEEP_BASE = { 10, 11, 12 };
    public static final int CAGE_BURST_BASE = 45;
    public static final double CAGE_BURST_RADIUS = 4.2;
    public static final double CAGE_BURST_HEIGHT = 3.6;
    public static final double CAGE_BURST_EDGE_FACTOR = .35;
    public static final double CAGE_RADIUS = 3.4;
    public static final double CAGE_COLLAPSE_RADIUS = 3.02;
    public static final double CAGE_MAX_SWEEP_RADIUS = 14.0;
    public static final double CAGE_RANGE = 20.0;
    public static final double CAGE_LEASH = 32.0;
    public static final double CAGE_ESCAPE_DISTANCE = 6.0;
    public static final double CAGE_RISE = 4.5;
    public static final int CAGE_SLOW_TICKS = 24;
    public static final int CAGE_SLOW_AMPLIFIER = 3;
    public static final int CAGE_SWEEP_STAGES = 3;

    /**
     * The Dharma Spire's scale grows with the charged qi (capped at 100) and with
     * the releaser's rank above 5, never exceeding 14.
     */
    public static float dharmaScale(long chargedQi, double releaserRank) {
        // Charge is clamped to 0..DHARMA_CHARGE_CAP before scaling, so overcharging adds nothing,
        // and negative charge counts as zero.
        double energy = Math.max(0, Math.min(DHARMA_CHARGE_CAP, chargedQi));
        // Ranks at or below 5 add nothing, so the result is 6 at zero charge. For example, 100 qi
        // at rank 8 gives 6 + 6 + 0.9 = 12.9.
        double holding = 6.0 + 0.06 * energy + 0.30 * Math.max(0, releaserRank - 5.0);
        // Reaching the cap of 14 needs full charge and a rank of about 11.67 or higher. For
        // example, rank 12.5 gives 14.25, which is cut down to 14.
        return (float) Math.min(14.0, holding);
    }

    public static float dharmaDirectBase(long chargedQi) {
        // This uses the same 0..100 clamp as dharmaScale, so a negative charge gives only the bare
        // DHARMA_BASE of 18.
        double energy = Math.max(0, Math.min(DHARMA_CHARGE_CAP, chargedQi));
        // 100 qi gives 18 + 8 = 26.
        return (float) (DHARMA_BASE + DHARMA_BASE_PER_CHARGE * energy);
    }

    /**
     * Both radii grow linearly with the spire scale. At scale 6 the hit radius is 2.28 and the
     * carve radius is 1.62. At scale 14 they are 3.72 and 2.58.
     */
    public static double dharmaHitRadius(double spireScale) { return 1.2 + 0.18 * spireScale; }
    public static double dharmaCarveRadius(double spireScale) { return 0.9 + 0.12 * spireScale; }

    public static final int DHARMA_QI = 25;
    public static final int DHARMA_BASE = 18;
    public static final double DHARMA_BASE_PER_CHARGE = 0.08;
    /**
     * This is the clamp bound used by both charge-based formulas above.
     */
    public static final long DHARMA_CHARGE_CAP = 100L;
    public static final double DHARMA_RANGE = 40.0;
    public static final double DHARMA_DIVE_MAX_DISTANCE = 128.0;
    public static final double DHARMA_TERMINAL_BELOW_SPAWN_EYE = 2.0;
    public static final double DHARMA_RENDER_DISTANCE = 256.0;
    public static final int DHARMA_SUMMON_TICKS = 64;
    public static final int DHARMA_GROW_TICKS = 64;
    public static final double DHARMA_SKY_TIP_FORWARD = 18.0;
    public static final double DHARMA_SKY_TIP_HEIGHT = 34.0;
    public static final double DHARMA_EMERGENCE_TRAVEL = 24.0;
    public static final int DHARMA_BRACE_TICKS = 64;
    public static final double DHARMA_BRACE_PULLBACK = 1.2;
    public static final double DHARMA_RUSH_SPEED = 4.0;
    public static final int DHARMA_RUSH_ACCEL_TICKS = 4;
    public static final int DHARMA_RUSH_MAX_TICKS = 36;
    public static final double DHARMA_RUSH_MIN_TIP = 1.0;
    /**
     * DHARMA_SCALE_MIN equals the floor of 6.0 that dharmaScale returns at zero charge with a rank
     * of 5 or lower.
     */
    public static final float DHARMA_SCALE_MIN = 6.0f;
    public static final float DHARMA_SCALE_MAX = 12.0f;
    public static final double DHARMA_LENGTH_MIN = 40.0;
    public static final double DHARMA_LENGTH_MAX = 84.0;
    public static final double DHARMA_LENGTH_PER_SCALE = 1.5;
    public static final double DHARMA_ENTITY_OVERSHOOT = 2.0;
    public static final double DHARMA_KNOCKBACK = 0.9;
    public static final double DHARMA_CARVE_OWNER_CLEARANCE = 2.5;
    public static final int DHARMA_CARVE_MAX_PER_TICK = 600;
    public static final int DHARMA_DEBRIS_PER_TICK = 10;
    public static final int DHARMA_TERRAIN_SCANS_PER_TICK = 4096;
    public static final int DHARMA_IMPACT_FADE_TICKS = 40;
    /**
     * From penetration through fade, the speed thresholds step down as 0.90, 0.65, 0.55 and 0.20.
     */
    public static final double DHARMA_PENETRATE_START_SPEED = 0.90;
    public static final double DHARMA_PENETRATE_END_SPEED = 0.65;
    public static final double DHARMA_FADE_START_SPEED = 0.55;
    public static final double DHARMA_FADE_END_SPEED = 0.20;
    public static final float DHARMA_COMPANION_DAMAGE_FACTOR = 0.08f;
    public static final double DHARMA_COMPANION_HIT_RADIUS = 0.35;
    public static final int DHARMA_COMPANION_FADE_TICKS = 10;
    public static final int DHARMA_TERRAIN_DRAIN_TICKS = 32;

    /** Command speed and leash both rise linearly with rank. */
    public static double commandMaxSpeed(double rank) {
        // Rank 0 gives a speed of 1.0, and the top rank of 12.5 gives 2.875.
        return 1.0 + 0.15 * Math.max(0, rank);
    }

    public static double commandLeash(double rank) {
        // Under the same clamp, rank 0 gives a leash of 32 and rank 12.5 gives 132.
        return 32.0 + 8.0 * Math.max(0, rank);
    }

    public static final int COMMAND_QI = 5;
    public static final int COMMAND_HOVER_UPKEEP_PER_SECOND = 1;
    public static final int COMMAND_GUARD_UPKEEP_PER_SECOND = 2;
    public static final int COMMAND_THRUST_QI = 2;
    public static final int COMMAND_THRUST_BASE = 12;
    public static final int COMMAND_RIPOSTE_BASE = 24;
    public static final int COMMAND_PARRY_QI = 6;
    public static final float COMMAND_PARRY_REDUCTION = 0.30F;
    public static final int COMMAND_RIPOSTE_WINDOW_TICKS = 4;
    public static final int COMMAND_PARRY_INTERVAL_TICKS = 10;
    public static final double COMMAND_PARRY_RANGE = 4.0;
    public static final double COMMAND_HOLD_FORWARD = 2.6;
    public static final double COMMAND_HOLD_RIGHT = 1.2;
    public static final double COMMAND_HOLD_UP = -0.28;
    public static final float COMMAND_HOLD_SCALE = 0.80F;
    public static final double COMMAND_HOLD_SNAP = 2.2;
    public static final double COMMAND_HOLD_FOLLOW = 0.55;
    public static final double COMMAND_DASH_RANGE = 24.0;
    public static final double COMMAND_DASH_ARRIVE = 1.0;
    public static final int COMMAND_DASH_MAX_TICKS = 40;
    public static final int COMMAND_LOCK_PREP_TICKS = 3;
    public static final double COMMAND_GUARD_RADIUS = 1.55;
    public static final double COMMAND_GUARD_HEIGHT = 1.05;
    public static final double COMMAND_GUARD_ORBIT_DEG_PER_TICK = 18.0;
    public static final double COMMAND_GUARD_LUNGE = 0.28;
    public static final double COMMAND_PROJECTILE_REBOUND = 0.35;
    public static final float COMMAND_SHADOW_FACTOR = 0.60F;
    public static final int COMMAND_SHADOW_QI = 1;
    public static final int COMMAND_MAX_VERBS_PER_TICK = 2;

    /**
     * Each realm below immortality maps to a whole step from 0 to 8. Loose Immortal slides from 9
     * to 12 with calamity, and every higher realm is fixed at 12.5.
     */
    public static double rank(Realm realm, int calamity) {
        // A null realm ranks 0, the same as Mortal.
        if (realm == null) return 0.0;
        // This switch expression has no default. Because it must cover every Realm constant, a
        // newly added realm will not compile until it is placed in one of these cases.
        return switch (realm) {
            case MORTAL, QI_REFINING -> 0.0;
            case FOUNDATION_BUILDING -> 1.0;
            case GOLDEN_CORE -> 2.0;
            case NASCENT_SOUL -> 3.0;
            case SOUL_FORMATION -> 4.0;
            case VOID_REFINING -> 5.0;
            case BODY_INTEGRATION -> 6.0;
            case MAHAYANA -> 7.0;
            case TRIBULATION_TRANSCENDENCE -> 8.0;
            // Calamity is clamped to 0..9, and each point adds a third of a rank. Calamity 3 gives
            // 10.0, and calamity 9 or more gives 12.0.
            case LOOSE_IMMORTAL -> 9.0 + 3.0 * Math.min(9, Math.max(0, calamity)) / 9.0;
            case TRUE_IMMORTAL, EARTH_IMMORTAL, CELESTIAL_IMMORTAL, PERFECTED_IMMORTAL, MYSTIC_IMMORTAL,
                    GOLDEN_IMMORTAL, TAIYI_GOLDEN_IMMORTAL, DALUO_GOLDEN_IMMORTAL, QUASI_SAINT,
                    HUNYUAN_GOLDEN_IMMORTAL, SAINT, HUNYUAN_DALUO_GOLDEN_IMMORTAL, DAO_ANCESTOR,
                    HUNYUAN_WUJI_DALUO_GOLDEN_IMMORTAL, GREAT_DAO_SAINT -> 12.5;
        };
    }
}
