/*
 * Gathers the natal flying sword's tuning in one stateless place. It covers flight and steering
 * values, the cost, range and timing of each technique, the resident ring and cage, the dharma
 * form and the command mode. Besides constants it offers pure formulas: blade count from an item
 * tier, dharma scale, base damage and radii from charged qi, and command speed and leash from a
 * rank. rank maps a realm and a tribulation count to a number that rises through the realms listed
 * in its switch. Formulas that take a rank treat a negative rank as zero, so out-of-range input
 * falls back to the weakest result instead of going below it.
 */
package com.teldavo.cultivation.cultivation.sword;

import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.realm.Realm;

/**
 * 本命飞剑「剑术」纯数值法则：飞行、各剑技与法相的常量及公式集中在此，实体层只消费这些常量。
 */
public final class NatalSwordArtRules {

    /**
     * Private and empty so the class is never instantiated; every member is static and read
     * straight from the class.
     */
    private NatalSwordArtRules() {
    }

    /** 飞剑数量上限 */
    public static final int MAX_BLADES = 5;

    public static final double DEPART_OUT = 1.45;
    public static final double DEPART_UP = 1.45;
    public static final int DEPART_OUT_TICKS = 4;
    public static final int DEPART_UP_TICKS = 4;

    public static final double CORRIDOR_BACK = 2.0;
    public static final double CORRIDOR_UP = 3.05;
    public static final double DOCK_APPROACH = 0.82;
    public static final double DOCK_ARRIVE = 0.35;

    public static final double GROUND_CLEARANCE = 0.6;

    public static final int PRELUDE_TICKS = 3;

    public static final int OWNER_GRACE_TICKS = 20;
    public static final int MAX_AGE = 900;

    public static final int HIT_COOLDOWN_TICKS = 10;

    /** 扫掠检测体膨胀 */
    public static final double SWEEP_INFLATE = 0.72;
    /** 目标碰撞壳膨胀 */
    public static final double TARGET_INFLATE = 0.38;

    // ── 运动参数 ──
    public static final double STEER_DEPART = 0.22;
    /**
     * Paired with STEER_DEPART above. Among the speed caps in this block VMAX_PURSUE (1.42) is the
     * largest and VMAX_DOCK (0.58) the smallest, so retuning one phase can change how it ranks
     * against the others.
     */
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
    public static final double ARC_UP = 0.7;

    public static final double TURN_BRAKE_FLOOR = 0.4;
    public static final double FLY_ACCEL = 0.22;

    public static final double TURN_PURSUE_DEG = 15.0;
    public static final double TURN_CORRIDOR_DEG = 13.0;
    public static final double TURN_COMMAND_DEG = 16.0;
    /**
     * A plain multiplier, not an angle, even though it sits among the turn limits in degrees.
     */
    public static final double COMMAND_STRIKE_SPEED_FACTOR = 1.4;
    public static final double TURN_ARC_DEG = 18.0;

    // ── 剑技常量 ──
    public static final int JINGHONG_QI = 10;
    public static final int JINGHONG_BASE = 18;
    public static final double JINGHONG_RANGE = 24.0;
    public static final double LOCK_CONE_COS = 0.975;
    public static final int JINGHONG_RETARGET_MAX = 2;
    public static final int JINGHONG_RETARGET_QI = 6;
    public static final float JINGHONG_RETURN_FACTOR = 0.5f;
    public static final int JINGHONG_PURSUE_MAX_TICKS = 60;

    public static final int RESONANCE_SLOT_COOLDOWN = 100;
    public static final int RESONANCE_SORTIE_QI = 3;
    public static final int RESONANCE_MIN_QI = 20;
    public static final int RESONANCE_BASE = 8;
    public static final int RESONANCE_SCAN_INTERVAL = 5;
    public static final double RESONANCE_RANGE = 10.0;

    public static final int ENGAGE_TICKS = 100;
    public static final int SORTIE_DEPART = 4;
    public static final int SORTIE_OUT = 12;
    public static final int SORTIE_LOOP = 7;
    public static final int SORTIE_HOME = 9;
    public static final int SORTIE_RETURN = 16;
    /**
     * Equals SORTIE_DEPART + SORTIE_OUT + SORTIE_LOOP + SORTIE_HOME (4 + 12 + 7 + 9 = 32). It is
     * written as a literal and not computed, so editing any of those four leaves this total stale
     * unless it is edited too.
     */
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

    public static final int SPLIT_QI = 30;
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

    // ── 常驻剑环 ──
    public static final double RING_TILT_DEG = 45.0;
    public static final double RING_TILT_WOBBLE_DEG = 6.0;
    public static final int RING_TILT_PERIOD = 60;
    public static final double RING_PRECESSION_DEG_PER_TICK = 0.7;
    public static final double RING_OMEGA_DEG_PER_TICK = 18.0;
    public static final double RING_OMEGA_SURGE_DEG_PER_TICK = 40.0;
    public static final int CAGE_QI = 60;
    /**
     * The five stage lengths sum to 20 + 20 + 24 + 24 + 30 = 118, which is CAGE_TOTAL_TICKS. The
     * total is a separate literal, so changing an entry or adding a stage means updating it by
     * hand.
     */
    public static final int[] CAGE_STAGE_TICKS = {20, 20, 24, 24, 30};
    public static final int CAGE_TOTAL_TICKS = 118;
    /**
     * Holds three entries, the same count as CAGE_SWEEP_STAGES; the array length and that constant
     * must change together.
     */
    public static final int[] CAGE_SWEEP_BASE = {10, 11, 12};
    public static final int CAGE_BURST_BASE = 45;
    public static final double CAGE_BURST_RADIUS = 4.2;
    public static final double CAGE_BURST_HEIGHT = 3.6;
    public static final double CAGE_BURST_EDGE_FACTOR = 0.35;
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
    public static final int DHARMA_QI = 100;
    public static final int DHARMA_BASE = 55;
    public static final double DHARMA_BASE_PER_CHARGE = 0.30;
    /**
     * Upper clamp on charged qi in dharmaScale and dharmaDirectBase; at this cap the direct base
     * reaches 55 + 0.30 * 100 = 85.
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
    public static final double DHARMA_RUSH_MIN_TIP = 1.00;
    public static final float DHARMA_SCALE_MIN = 6.0F;
    public static final float DHARMA_SCALE_MAX = 12.0F;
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
    public static final double DHARMA_PENETRATE_START_SPEED = 0.90;
    public static final double DHARMA_PENETRATE_END_SPEED = 0.65;
    public static final double DHARMA_FADE_START_SPEED = 0.55;
    public static final double DHARMA_FADE_END_SPEED = 0.20;
    public static final float DHARMA_COMPANION_DAMAGE_FACTOR = 0.08F;
    public static final double DHARMA_COMPANION_HIT_RADIUS = 0.35;
    public static final int DHARMA_COMPANION_FADE_TICKS = 10;
    public static final int DHARMA_TERRAIN_DRAIN_TICKS = 32;
    public static final int COMMAND_QI = 5;
    public static final int COMMAND_HOVER_UPKEEP_PER_SECOND = 1;
    /**
     * upkeepPerSecond adds this on top of the hover cost, so a guarding sword costs 1 + 2 = 3 per
     * second and a hovering one costs 1.
     */
    public static final int COMMAND_GUARD_UPKEEP_PER_SECOND = 2;
    public static final int COMMAND_THRUST_QI = 2;
    public static final int COMMAND_THRUST_BASE = 12;
    /**
     * riposteDamage uses only the ratio of this to COMMAND_THRUST_BASE, 24 / 12, so raising both
     * together keeps a riposte at double the thrust damage.
     */
    public static final int COMMAND_RIPOSTE_BASE = 24;

    public static final int COMMAND_PARRY_QI = 6;
    public static final float COMMAND_PARRY_REDUCTION = 0.30F;
    public static final int COMMAND_RIPOSTE_WINDOW_TICKS = 4;
    public static final int COMMAND_PARRY_INTERVAL_TICKS = 10;
    /**
     * parryApplies refuses attackers farther than this distance; an attacker at exactly 4.0 still
     * qualifies.
     */
    public static final double COMMAND_PARRY_RANGE = 4.0;
    public static final double COMMAND_HOLD_FORWARD = 2.6;
    public static final double COMMAND_HOLD_RIGHT = 1.2;
    public static final double COMMAND_HOLD_UP = -0.28;
    public static final float COMMAND_HOLD_SCALE = 0.8F;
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
    public static final float COMMAND_SHADOW_FACTOR = 0.6F;
    public static final int COMMAND_SHADOW_QI = 1;
    public static final int COMMAND_MAX_VERBS_PER_TICK = 2;

    /** 飞剑数量：品阶序号 + 1，限定在 1..MAX_BLADES；无品阶时为 1。 */
    public static int bladeCount(ItemTier tier) {
        return tier == null ? 1 : Math.max(1, Math.min(MAX_BLADES, tier.ordinal() + 1));
    }

    /**
     * Same clamp as the tier overload but with no null case. A negative ordinal such as -3 gives
     * max(1, -2) = 1, ordinal 2 gives 3, and ordinal 9 is cut to 5.
     */
    public static int bladeCount(int tierOrdinal) {
        return Math.max(1, Math.min(MAX_BLADES, tierOrdinal + 1));
    }

    /**
     * Clamps charge to 0..DHARMA_CHARGE_CAP, then adds 0.06 per qi and 0.30 per rank point above 5
     * to a floor of 6, with a ceiling of 14. Charge 50 at rank 3 gives 6 + 3 + 0 = 9. Full charge
     * at rank 12.5 gives 6 + 6 + 2.25 = 14.25, which is cut to 14.
     */
    public static float dharmaScale(long chargedQi, double rank) {
        double c = Math.max(0.0, Math.min(DHARMA_CHARGE_CAP, chargedQi));
        double scale = 6.0 + 0.06 * c + 0.30 * Math.max(0.0, rank - 5.0);
        return (float) Math.min(14.0, scale);
    }

    /**
     * Uses the same charge clamp as dharmaScale, so negative charge yields 55 and anything from
     * 100 up yields 85; rank plays no part here.
     */
    public static float dharmaDirectBase(long chargedQi) {
        double c = Math.max(0.0, Math.min(DHARMA_CHARGE_CAP, chargedQi));
        return (float) (DHARMA_BASE + DHARMA_BASE_PER_CHARGE * c);
    }

    /**
     * Linear in scale: scale 6 gives 2.28 and scale 14 gives 3.72. For any non-negative scale this
     * exceeds dharmaCarveRadius by 0.30 + 0.06 * scale, so the hit zone reaches past the carved
     * terrain.
     */
    public static double dharmaHitRadius(double scale) {
        return 1.20 + 0.18 * scale;
    }

    /**
     * 法相开凿地形的半径，只决定地形雕不雕，不影响命中。
     */
    public static double dharmaCarveRadius(double scale) {
        // Scale 6 gives 1.62 and scale 14 gives 2.58.
        return 0.90 + 0.12 * scale;
    }

    /**
     * A negative rank counts as zero and gives 1.0. Each rank point adds 0.15, so the highest
     * value rank() returns, 12.5, gives 2.875.
     */
    public static double commandMaxSpeed(double rank) {
        return 1.0 + 0.15 * Math.max(0.0, rank);
    }

    /**
     * Same clamp as commandMaxSpeed: 32 at rank 0, 72 at rank 5, and 132 at rank 12.5.
     */
    public static double commandLeash(double rank) {
        return 32.0 + 8.0 * Math.max(0.0, rank);
    }

    /**
     * A null realm yields 0, the same as mortals and qi refining. Only the loose immortal branch
     * reads tribulations, clamped to 0..9: 3 * t is an int divided by 9.0, so t = 3 gives 10.0 and
     * t = 9 or more gives 12.0, still below the fixed 12.5 of every later realm.
     */
    public static double rank(Realm realm, int tribulations) {
        if (realm == null) {
            return 0.0;
        }
        // A switch expression over the enum with no default, so adding a Realm constant without
        // listing it here fails to compile instead of silently getting a rank.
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
            case LOOSE_IMMORTAL -> 9.0 + 3.0 * Math.min(9, Math.max(0, tribulations)) / 9.0;
            case TRUE_IMMORTAL, CELESTIAL_IMMORTAL, PERFECTED_IMMORTAL, MYSTIC_IMMORTAL,
                 GOLDEN_IMMORTAL, TAIYI_GOLDEN_IMMORTAL, DALUO_GOLDEN_IMMORTAL,
                 QUASI_SAINT, HUNYUAN_GOLDEN_IMMORTAL, SAINT,
                 HUNYUAN_DALUO_GOLDEN_IMMORTAL, DAO_ANCESTOR,
                 HUNYUAN_WUJI_DALUO_GOLDEN_IMMORTAL, GREAT_DAO_SAINT -> 12.5;
        };
    }
}
