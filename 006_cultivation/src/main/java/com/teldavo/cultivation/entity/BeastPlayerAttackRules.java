/*
 * Holds the static rules for beast-form player attacks: the realm and form gates, the gesture
 * checks, a timing record per lineage for melee, pounce and heavy, and the helpers for reach,
 * cone, rear arc and damage. A caller gates with canMelee, canPounce or canHeavy, then resolves a
 * Timeline through melee, pounce or heavy. It then drives the move with that record's hit tick,
 * reach, cooldown and multiplier, together with withinReach, insideMeleeCone and attackDamage.
 * Lineages whose pounce is one integrated leap take their takeoff tick, landing tick, height and
 * per-tick displacement from the leap helpers instead. Many numbers come from per-lineage rule
 * classes, so the attack length and the hit frame stay tied to those sources. The class keeps no
 * mutable state.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.beast.JiangshiRules;
import com.teldavo.cultivation.cultivation.beast.JiangshiSpecies;
import com.teldavo.cultivation.cultivation.beast.MowuRules;
import com.teldavo.cultivation.cultivation.beast.MowuSpecies;
import com.teldavo.cultivation.cultivation.beast.QingqiuFoxAnimations;
import com.teldavo.cultivation.cultivation.beast.QingqiuFoxRules;
import com.teldavo.cultivation.cultivation.race.BeastFormRenderRules;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.entity.summon.SummonOwnerRules;

import java.util.function.Predicate;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Shared tuning and validation for the beast-form player attacks: the basic melee
 * (left click), the pounce and the heavy attack (Shift + left click).
 *
 * <p>Damage = attack damage attribute × the move's multiplier, gated by a minimum
 * realm. Each lineage's reach, hit tick and cooldown ride its {@link Timeline}.
 */
public final class BeastPlayerAttackRules {
    /**
     * Private constructor so the class is only used through its static members.
     */
    private BeastPlayerAttackRules() {}

    /** Minimum realm a beast form may throw its basic melee. */
    public static final Realm MELEE_REALM = Realm.MORTAL;
    /** Minimum realm for the pounce. */
    public static final Realm POUNCE_REALM = Realm.QI_REFINING;

    /** Cooldown after a pounce, in ticks. */
    public static final int POUNCE_COOLDOWN_TICKS = 30;
    /** AOE radius of the pounce. */
    public static final double POUNCE_RADIUS = 1.5;
    /** Damage multiplier of the pounce. */
    public static final float POUNCE_DAMAGE_MULTIPLIER = 1.5f;
    /** Longest a pounce may stay airborne, in ticks. */
    public static final int POUNCE_MAX_AIRBORNE_TICKS = 44;
    /** Horizontal pounce speed in blocks per tick. */
    public static final double POUNCE_FORWARD_SPEED = 8.0 / 13.0;
    private static final double VANILLA_JUMP_PEAK_BLOCKS = 1.25;

    /** Upward takeoff speed of the pounce. */
    public static final double POUNCE_UPWARD_SPEED =
            0.42 * Math.sqrt(1.3758912086486816);

    /** Cosine of the melee cone's half angle (45 degrees). */
    public static final double MELEE_CONE_COS = Math.cos(Math.PI / 4.0);

    /** Most targets one melee swing may hit. */
    public static final int MELEE_MAX_TARGETS = 3;
    /** Duration of a basic leap, in ticks. */
    public static final int BASIC_LEAP_TICKS = 20;
    /** Leap distance in blocks at zero agility. */
    public static final double BASIC_LEAP_BASE_DISTANCE = 8.0;
    /** Extra leap distance per point of agility. */
    public static final double BASIC_LEAP_DISTANCE_PER_AGILITY = 0.1;
    /** Leap apex height in blocks at zero agility. */
    public static final double BASIC_LEAP_BASE_HEIGHT = 1.6;
    /** Extra apex height per point of agility. */
    public static final double BASIC_LEAP_HEIGHT_PER_AGILITY = 0.02;
    /** Lowest per-tick displacement cap of a basic leap. */
    public static final double BASIC_LEAP_MIN_STEP = 1.2;

    /** Timing of one attack: total length, hit tick, reach, cooldown and damage multiplier. */
    public record Timeline(int durationTicks, int hitTick, double reach, int cooldownTicks, float damageMultiplier) {}

    /** Total blocks of a basic leap at this agility. */
    public static double basicLeapDistance(int agility) {
        // Negative agility is treated as zero, so the distance never drops below 8.0. For example,
        // agility 50 gives 8.0 + 0.1 × 50 = 13.0 blocks.
        return BASIC_LEAP_BASE_DISTANCE
                + BASIC_LEAP_DISTANCE_PER_AGILITY * Math.max(0, agility);
    }

    /** Apex height of a basic leap at this agility. */
    public static double basicLeapHeight(int agility) {
        // Clamped the same way as the distance. Agility 50 gives 1.6 + 0.02 × 50 = 2.6 blocks, and
        // agility -5 still gives 1.6.
        return BASIC_LEAP_BASE_HEIGHT
                + BASIC_LEAP_HEIGHT_PER_AGILITY * Math.max(0, agility);
    }

    /** Per-tick displacement cap of a basic leap: a tenth of the distance, never below the minimum step. */
    public static double basicLeapStepCap(double distance) {
        // The tenth only wins above 12 blocks. A distance of 8.0 gives 0.8, which is raised to
        // 1.2; a distance of 13.0 gives 1.3.
        return Math.max(BASIC_LEAP_MIN_STEP, distance / 10.0);
    }

    /** Shortens a step to at most {@code maxStep}; null or non-finite steps become zero. */
    public static Vec3 clampStep(@Nullable Vec3 step, double maxStep) {
        // A null step returns the constant the doc comment calls zero, so callers never receive
        // null.
        if (step == null) return Vec3.f_82478_;
        double len = step.m_82553_();
        // This branch handles two cases, and the ternary splits them. A finite len within the cap
        // returns the same instance unchanged. A NaN or infinite len returns the zero constant, so
        // no non-finite motion is passed on.
        if (!Double.isFinite(len) || len <= maxStep) {
            return Double.isFinite(len) ? step : Vec3.f_82478_;
        }
        // Reached only when len exceeds maxStep. Scaling by maxStep / len keeps the direction and
        // brings the length down to the cap. For example, a step of length 2.5 with cap 1.0 is
        // scaled by 0.4.
        return step.m_82490_(maxStep / len);
    }

    /** Clamps a heavy attack's step to {@link #HEAVY_MAX_STEP_PER_TICK}. */
    public static Vec3 clampHeavyStep(@Nullable Vec3 step) {
        // HEAVY_MAX_STEP_PER_TICK is declared further down, but it is a primitive constant set
        // from a literal, so it is already set when this runs.
        return clampStep(step, HEAVY_MAX_STEP_PER_TICK);
    }

    /** Heavy attack moves a lineage can resolve to. */
    public enum HeavyMove {
        /**
         * heavyKnockback switches over every constant with no default. A new move therefore fails
         * to compile until it has a knockback case there.
         */
        TORTOISE_SLAM,
        TORTOISE_CHARGE,
        WOLF_LUNGE_BITE,
        SUANNI_POUNCE,
        LINGHE_BITE,
        PHOENIX_SPIRAL_RAM,
        LONGGUI_HEAVY_STOMP,
        LONGGUI_TAIL_SWEEP,
        JIAOREN_TAIL_SWEEP,
        JIAOREN_HEAVY_STRIKE,
        YULIN_REAR_STOMP,
        YULIN_TAIL_SWEEP,
        FOX_TAIL_SWEEP
    }

    /** A resolved heavy attack; {@code timeline} owns motion length, hit, and cooldown. */
    public record Heavy(HeavyMove move, Timeline timeline) {}

    /** Resolve the heavy attack for a lineage, or null when it has none. */
    @Nullable
    public static Heavy heavy(@Nullable BeastLineage lineage, boolean chargeReady) {
        // Passes threatBehind as false, so the lineages that have a tail sweep resolve to their
        // front-facing heavy.
        return heavy(lineage, chargeReady, false);
    }

    @Nullable
    public static Heavy heavy(@Nullable BeastLineage lineage, boolean chargeReady,
            boolean threatBehind) {
        // Passes male as true, which selects the male Jiaoren timelines.
        return heavy(lineage, chargeReady, threatBehind, true);
    }

    /**
     * Resolve the grounded heavy for a lineage, or null when it has none. A threat behind
     * switches the lineages that have one to their tail sweep.
     */
    @Nullable
    public static Heavy heavy(@Nullable BeastLineage lineage, boolean chargeReady,
            boolean threatBehind, boolean male) {
        // A null lineage gives the same null result as lineages that have no heavy.
        if (lineage == null) return null;
        // The switch expression lists every BeastLineage constant with no default, so adding a
        // lineage forces a heavy decision here.
        return switch (lineage) {
            // When chargeReady is true, the charge replaces the slam. It hits earlier (tick 13
            // against 17), reaches further (3.55 against 3.2), hits harder (1.5 against 1.25) and
            // costs a longer cooldown (90 against 70).
            case XUAN_WU -> chargeReady
                    ? new Heavy(HeavyMove.TORTOISE_CHARGE,
                            new Timeline(22, 13, 3.55, 90, 1.5f))
                    : new Heavy(HeavyMove.TORTOISE_SLAM,
                            new Timeline(30, 17, 3.2, 70, 1.25f));
            // The duration is read from the entity's LUNGE_BITE animation track, so the player's
            // attack lasts as long as the animation.
            case SHUANG_YA -> new Heavy(HeavyMove.WOLF_LUNGE_BITE,
                    new Timeline(ShuangyaXuelangEntity.AnimationTrack.LUNGE_BITE
                            .durationTicks(), 13, 2.2, 50, 1.4f));
            // Reuses the shared pounce timeline as a heavy: 44 ticks, hit at tick 2, reach 1.5,
            // cooldown 30, multiplier 1.5.
            case XUAN_TING -> new Heavy(HeavyMove.SUANNI_POUNCE, pounce());
            // Reuses Tai Bei's basic melee timing, multiplier 1.0 included. melee never returns
            // null for TAI_BEI.
            case TAI_BEI -> new Heavy(HeavyMove.LINGHE_BITE, melee(BeastLineage.TAI_BEI));
            // The tail sweep's reach of 4.5 matches the value tailSweepReach returns for
            // XUAN_YUAN. The stomp has a longer cooldown (200) but a shorter length (60 ticks).
            case XUAN_YUAN -> threatBehind
                    ? new Heavy(HeavyMove.LONGGUI_TAIL_SWEEP,
                            new Timeline(76, 28, 4.5, 160, 1.6f))
                    : new Heavy(HeavyMove.LONGGUI_HEAVY_STOMP,
                            new Timeline(60, 31, 4.0, 200, 1.8f));
            // Both Jiaoren moves depend on male, because the Jiaoren timelines differ by sex.
            case JIAO_REN -> threatBehind
                    ? jiaorenTailSweep(male)
                    : jiaorenHeavyStrike(male);
            // The hit tick is the spiral-ram motion's sprint start, so damage lands when the
            // sprint begins.
            case JIN_YU -> new Heavy(HeavyMove.PHOENIX_SPIRAL_RAM, new Timeline(60,
                            JinyuXuanhuangSpiralRamMotion.SPRINT_START_TICK, 1.6, 140, 2.4f));
            case QINGXIAO_YULIN -> threatBehind
                    ? new Heavy(HeavyMove.YULIN_TAIL_SWEEP,
                            yulinTimeline(YulinMotionRules.Attack.TAIL_SWEEP))
                    : new Heavy(HeavyMove.YULIN_REAR_STOMP,
                            yulinTimeline(YulinMotionRules.Attack.REAR_STOMP));
            // Takes the sweep timing from QingqiuCombatRules, the same source tailSweepReach reads
            // for the fox.
            case QINGQIU_FOX -> new Heavy(HeavyMove.FOX_TAIL_SWEEP, QingqiuCombatRules.sweep());
            // Shiyuan Guyan reuses the FOX_TAIL_SWEEP move, so it gets that move's 0.65 knockback.
            // Its 128-tick length and 130-tick cooldown match its melee.
            case SHIYUAN_GUYAN -> new Heavy(HeavyMove.FOX_TAIL_SWEEP,
                    new Timeline(128, 38, 2.8, 130, 1.8f));
            // No heavy for this stage; melee also returns null for it.
            case JIANGSHI_ZI -> null;
            // The duration comes from the species table for this lineage's stage, with 3 as the
            // second argument. The hit tick stays 8 however long the duration is.
            case JIANGSHI_BAI, JIANGSHI_LV, JIANGSHI_MAO, JIANGSHI_FEI,
                    JIANGSHI_YOU, JIANGSHI_FU, JIANGSHI_BU -> new Heavy(HeavyMove.LINGHE_BITE,
                            new Timeline(JiangshiSpecies.duration(JiangshiRules.stage(lineage), 3),
                                    8, 2.6, 30, 1.0f));
            // The hit tick is 42% of the duration truncated, with a floor of 1: duration 20 gives
            // (int) 8.4 = 8, and duration 2 gives 0, raised to 1. The reach is the stage's REACH +
            // 1 with a floor of 3.2: REACH 1.5 gives 3.2, and REACH 3.0 gives 4.0. These values
            // match the Mowu melee exactly.
            case MOWU_NIE_NANG_RUSHOU, MOWU_JIE_LIEZHUA, MOWU_YANYI_LIAOMO,
                    MOWU_FUE_JITAI, MOWU_SHIXUE_HUANCHONG, MOWU_YUANHAI_JUMO,
                    MOWU_XUGUAN_YANMU, MOWU_MINGZHONG_FUHAI, MOWU_LIEJI_FUYUE,
                    MOWU_CHUILU_CHAOYAN -> new Heavy(HeavyMove.LINGHE_BITE,
                            new Timeline(MowuSpecies.duration(
                                    MowuRules.stage(lineage), 3),
                                Math.max(1, (int) (MowuSpecies.duration(
                                        MowuRules.stage(lineage), 3) * .42)),
                                Math.max(3.2, MowuSpecies.REACH[
                                        MowuRules.stage(lineage)] + 1.0f), 24, 1.15f));
            case TAOTIE, TAOTIE_KING -> new Heavy(HeavyMove.LINGHE_BITE,
                    new Timeline(16, 9, 3.8, 32, 1.35f));
            // These two lineages have a melee timeline but no heavy.
            case BAISHE, QINGLONG -> null;
            // Uses FOX_TAIL_SWEEP, so its knockback is the same 0.65.
            case MAOYAO -> new Heavy(HeavyMove.FOX_TAIL_SWEEP,
                    new Timeline(24, 10, 2.8, 28, 1.3f));
            case HUANGSHULANG -> new Heavy(HeavyMove.LINGHE_BITE,
                    melee(BeastLineage.HUANGSHULANG));
        };
    }

    /**
     * A null override keeps the source's damage multiplier.
     */
    private static Heavy jiaorenTailSweep(boolean male) {
        return new Heavy(HeavyMove.JIAOREN_TAIL_SWEEP,
                jiaorenTimeline(JiaorenAquaticRules.Attack.TAIL_SWEEP, male, null));
    }

    /**
     * Overrides the source multiplier with 1.3f. The literal equals
     * JIAOREN_HEAVY_STRIKE_MULTIPLIER but is written separately, so changing one does not change
     * the other.
     */
    private static Heavy jiaorenHeavyStrike(boolean male) {
        return new Heavy(HeavyMove.JIAOREN_HEAVY_STRIKE,
                jiaorenTimeline(JiaorenAquaticRules.Attack.STRIKE, male, 1.3f));
    }

    /**
     * Maps the Yulin motion timeline onto this record, using windowStart as the hit tick and
     * narrowing the multiplier to float. Knockback is not carried over, so heavyKnockback and
     * pounceKnockback read it from the source timeline themselves.
     */
    private static Timeline yulinTimeline(YulinMotionRules.Attack attack) {
        YulinMotionRules.Timeline source = YulinMotionRules.timeline(attack);
        return new Timeline(source.durationTicks(), source.windowStart(), source.reach(),
                source.cooldownTicks(), (float) source.damageMultiplier());
    }

    /**
     * Same mapping as yulinTimeline, except that a non-null override replaces the source
     * multiplier.
     */
    private static Timeline jiaorenTimeline(JiaorenAquaticRules.Attack attack, boolean male,
            @Nullable Float multiplierOverride) {
        JiaorenAquaticRules.Timeline source = JiaorenAquaticRules.timeline(attack, male);
        return new Timeline(source.durationTicks(), source.windowStart(), source.reach(),
                source.cooldownTicks(), multiplierOverride == null
                        ? (float) source.damageMultiplier() : multiplierOverride);
    }

    /**
     * Shorthand with chargeReady false, threatBehind false and male true. For XUAN_WU it resolves
     * to the slam.
     */
    @Nullable
    public static Heavy heavy(@Nullable BeastLineage lineage) {
        return heavy(lineage, false);
    }

    /** Realm gate of the Xuanyuan tail sweep. */
    public static Realm tailSweepRealm() {
        // Reads the realm gate from the Xuan Yuan combat controller for its TAIL_SWEEP track, so
        // the player gate follows the entity's gate.
        return XuanyuanLongguiCombatController.physicalRealmGate(
                XuanyuanLongguiEntity.AnimationTrack.TAIL_SWEEP);
    }

    /** Realm needed for the lineage's tail sweep, or null when it has none. */
    @Nullable
    public static Realm tailSweepRealm(@Nullable BeastLineage lineage) {
        // The fox's gate is fixed here. The other sweep lineages ask their own combat controller,
        // and every other lineage, including null, gets null.
        if (lineage == BeastLineage.QINGQIU_FOX) return Realm.QI_REFINING;
        if (lineage == BeastLineage.XUAN_YUAN) return tailSweepRealm();
        if (lineage == BeastLineage.JIAO_REN) {
            return JiaorenCombatController.physicalRealmGate(
                    JiaorenEntity.AnimationTrack.TAIL_SWEEP);
        }
        if (lineage == BeastLineage.QINGXIAO_YULIN) {
            return QingxiaoYulinCombatController.physicalRealmGate(
                    QingxiaoYulinEntity.AnimationTrack.TAIL_SWEEP);
        }
        return null;
    }

    /**
     * False when the lineage has no tail sweep, when realm is null, or when the realm's power
     * index is below the gate.
     */
    public static boolean canTailSweep(@Nullable BeastLineage lineage, @Nullable Realm realm) {
        Realm required = tailSweepRealm(lineage);
        return required != null && atLeast(realm, required);
    }

    /**
     * Gives 0.0 for lineages without a sweep. The values pair with tailSweepReach and can be
     * passed as the halfArcDegrees argument of hasThreatBehind.
     */
    public static double tailSweepHalfArc(@Nullable BeastLineage lineage) {
        if (lineage == BeastLineage.QINGQIU_FOX) return 150.0;
        if (lineage == BeastLineage.XUAN_YUAN) return 90.0;
        if (lineage == BeastLineage.JIAO_REN) return 135.0;
        if (lineage == BeastLineage.QINGXIAO_YULIN) return 125.0;
        return 0.0;
    }

    /**
     * Xuan Yuan's 4.5 equals the LONGGUI_TAIL_SWEEP timeline reach. Jiaoren's 3.5 is fixed here
     * rather than read from the Jiaoren timeline.
     */
    public static double tailSweepReach(@Nullable BeastLineage lineage) {
        if (lineage == BeastLineage.QINGQIU_FOX) return QingqiuCombatRules.sweep().reach();
        if (lineage == BeastLineage.XUAN_YUAN) return 4.5;
        if (lineage == BeastLineage.JIAO_REN) return 3.5;
        if (lineage == BeastLineage.QINGXIAO_YULIN) return YulinMotionRules.timeline(YulinMotionRules.Attack.TAIL_SWEEP).reach();
        return 0.0;
    }

    /** Distance band in which a charge heavy may trigger. */
    public static final double HEAVY_CHARGE_MIN_DISTANCE = 4.0;
    /**
     * chargeEligible includes both ends of the band, so 4.0 and 10.0 both qualify.
     */
    public static final double HEAVY_CHARGE_MAX_DISTANCE = 10.0;
    public static final double HEAVY_CHARGE_RUSH_STEP = 0.55;
    /** Per-tick displacement cap of a heavy attack. */
    public static final double HEAVY_MAX_STEP_PER_TICK = 1.0;
    public static final float JIAOREN_HEAVY_STRIKE_MULTIPLIER = 1.3f;
    /**
     * Returned by heavyKnockback for JIAOREN_TAIL_SWEEP.
     */
    public static final double JIAOREN_TAIL_SWEEP_KNOCKBACK = 0.9;
    /**
     * Returned by pounceKnockback for JIAO_REN.
     */
    public static final double JIAOREN_DASH_KNOCKBACK = 0.7;
    /**
     * Default pounce knockback for lineages that pounceKnockback does not single out, null
     * included.
     */
    public static final double POUNCE_KNOCKBACK = 0.6;

    /**
     * A false cooldownReady short-circuits. Otherwise a distance of 3.9 fails, while 4.0 and 10.0
     * pass.
     */
    public static boolean chargeEligible(double distance, boolean cooldownReady) {
        return cooldownReady
                && distance >= HEAVY_CHARGE_MIN_DISTANCE
                && distance <= HEAVY_CHARGE_MAX_DISTANCE;
    }

    /**
     * Whether any hostile sits in the arc centred on the attacker's rear, read with the
     * tail-sweep geometry. Server side only.
     */
    public static boolean anyThreatBehind(@Nullable LivingEntity attacker, double reach,
            @Nullable Predicate<LivingEntity> hostile) {
        // Uses a half arc of 90.0, the same value tailSweepHalfArc gives XUAN_YUAN.
        return anyThreatBehind(attacker, reach, 90.0, hostile);
    }

    public static boolean anyThreatBehind(@Nullable LivingEntity attacker, double reach,
            double halfArcDegrees, @Nullable Predicate<LivingEntity> hostile) {
        // Gives false for a null attacker or predicate, when the attacker fails the m_6084_ check,
        // or when its level is not a ServerLevel. Only a server level supports the entity query
        // below.
        if (attacker == null || hostile == null || !attacker.m_6084_()
                || !(attacker.m_9236_() instanceof ServerLevel level)) return false;
        // The offsets are taken from bounding-box centres, and only two components of the offset
        // go to LongguiAquaticRules.tailSweepHits along with the attacker's yaw. The geometry test
        // runs before the hostile predicate. The attacker can appear among the candidates, so the
        // predicate has to reject it.
        Vec3 centre = attacker.m_20191_().m_82399_();
        float yaw = attacker.m_146908_();
        // The whole filtered list is built and then tested for emptiness, so any single match
        // gives true.
        return !level.m_6443_(LivingEntity.class,
                attacker.m_20191_().m_82400_(reach), candidate -> LongguiAquaticRules.tailSweepHits(
                        candidate.m_20191_().m_82399_().f_82479_ - centre.f_82479_,
                        candidate.m_20191_().m_82399_().f_82481_ - centre.f_82481_,
                        yaw, reach, halfArcDegrees) && hostile.test(candidate)).isEmpty();
    }

    /**
     * Uses hostileToCaster as the predicate, which excludes the attacker itself, friendly summons
     * and players that are ruled out.
     */
    public static boolean hasThreatBehind(@Nullable LivingEntity attacker, double reach) {
        return anyThreatBehind(attacker, reach, victim -> hostileToCaster(attacker, victim));
    }

    /**
     * Same as the two-argument form, but the half arc is explicit, for example
     * tailSweepHalfArc(lineage).
     */
    public static boolean hasThreatBehind(
            @Nullable LivingEntity attacker, double reach, double halfArcDegrees) {
        return anyThreatBehind(
                attacker, reach, halfArcDegrees, victim -> hostileToCaster(attacker, victim));
    }

    /**
     * The result can feed the male parameter of heavy, melee and pounce, which selects the Jiaoren
     * timelines.
     */
    public static boolean isMale(@Nullable LivingEntity caster) {
        return JiaorenDivineArts.casterIsMale(caster);
    }

    /** Knockback strength of a heavy move; 0 when the move has none. */
    public static double heavyKnockback(@Nullable HeavyMove move) {
        // A null move has no knockback.
        if (move == null) return 0.0;
        return switch (move) {
            case TORTOISE_SLAM -> 0.75;
            case TORTOISE_CHARGE -> 1.05;
            case PHOENIX_SPIRAL_RAM -> 1.45;
            case LONGGUI_HEAVY_STOMP -> 0.6;
            case LONGGUI_TAIL_SWEEP -> 1.1;
            case JIAOREN_TAIL_SWEEP -> JIAOREN_TAIL_SWEEP_KNOCKBACK;
            // Yulin knockback comes from its motion timeline, because Timeline has no knockback
            // field.
            case YULIN_REAR_STOMP -> YulinMotionRules.timeline(
                    YulinMotionRules.Attack.REAR_STOMP).knockback();
            case YULIN_TAIL_SWEEP -> YulinMotionRules.timeline(
                    YulinMotionRules.Attack.TAIL_SWEEP).knockback();
            case FOX_TAIL_SWEEP -> 0.65;
            // The bites, the pounce and the Jiaoren strike give no heavy knockback.
            case LINGHE_BITE -> 0.0;
            case SUANNI_POUNCE -> 0.0;
            case WOLF_LUNGE_BITE -> 0.0;
            case JIAOREN_HEAVY_STRIKE -> 0.0;
        };
    }

    /** Heavy attack gesture: Shift held while attacking. */
    public static boolean heavyGesture(boolean shiftDown) {
        return shiftDown;
    }

    /** Heavy attack needs beast form and {@link #HEAVY_REALM}. */
    public static boolean canHeavy(@Nullable Race race, boolean humanForm,
            @Nullable BeastLineage lineage, @Nullable Realm realm) {
        // Requires beast form and a realm of at least HEAVY_REALM, which equals POUNCE_REALM.
        // HEAVY_REALM is declared below but is set at class initialisation, after POUNCE_REALM.
        return inBeastForm(race, humanForm, lineage) && atLeast(realm, HEAVY_REALM);
    }

    /** Minimum realm for a heavy. */
    public static final Realm HEAVY_REALM = POUNCE_REALM;

    /**
     * Defaults male to true.
     */
    @Nullable
    public static Timeline melee(@Nullable BeastLineage lineage) {
        return melee(lineage, true);
    }

    /** Basic melee timing of a lineage, or null when it has none. */
    @Nullable
    public static Timeline melee(@Nullable BeastLineage lineage, boolean male) {
        // A null lineage has no melee, the same as JIANGSHI_ZI.
        if (lineage == null) return null;
        return switch (lineage) {
            case XUAN_WU -> new Timeline(13, 7, 2.45, 24, 1.0f);
            case SHUANG_YA -> new Timeline(ShuangyaXuelangEntity.AnimationTrack.BITE
                    .durationTicks(), 6, 2.2, 20, 1.0f);
            case XUAN_TING -> new Timeline(26, 12, 4.5, 30, 1.0f);
            case TAI_BEI -> new Timeline(TaibeiLingheEntity.AnimationTrack.BITE
                    .durationTicks(), 8, 1.6, 30, 1.0f);
            case XUAN_YUAN -> new Timeline(24, 13, 2.8, 24, 1.0f);
            // The Jiaoren melee is the STRIKE timeline with the source multiplier. The heavy uses
            // the same strike with the multiplier set to 1.3.
            case JIAO_REN -> jiaorenTimeline(JiaorenAquaticRules.Attack.STRIKE, male, null);
            case JIN_YU -> new Timeline(14, 7, 2.6, 22, 1.0f);
            // Uses the Yulin ANTLER_STRIKE timing. The heavy uses TAIL_SWEEP or REAR_STOMP
            // instead.
            case QINGXIAO_YULIN -> yulinTimeline(YulinMotionRules.Attack.ANTLER_STRIKE);
            case QINGQIU_FOX -> QingqiuCombatRules.bite();
            // Same length, hit tick and cooldown as its heavy, but with reach 2.4 instead of 2.8
            // and multiplier 1.0 instead of 1.8.
            case SHIYUAN_GUYAN -> new Timeline(128, 38, 2.4, 130, 1.0f);
            // canMelee does not consult this table, so callers must handle the null returned for
            // this stage.
            case JIANGSHI_ZI -> null;
            // The same values as the Jiangshi heavy, so the basic attack and the heavy hit alike
            // for these stages.
            case JIANGSHI_BAI, JIANGSHI_LV, JIANGSHI_MAO, JIANGSHI_FEI,
                    JIANGSHI_YOU, JIANGSHI_FU, JIANGSHI_BU -> new Timeline(
                            JiangshiSpecies.duration(JiangshiRules.stage(lineage), 3),
                            8, 2.6, 30, 1.0f);
            // The same formula as the Mowu heavy, so both moves share timing, reach and
            // multiplier.
            case MOWU_NIE_NANG_RUSHOU, MOWU_JIE_LIEZHUA, MOWU_YANYI_LIAOMO,
                    MOWU_FUE_JITAI, MOWU_SHIXUE_HUANCHONG, MOWU_YUANHAI_JUMO,
                    MOWU_XUGUAN_YANMU, MOWU_MINGZHONG_FUHAI, MOWU_LIEJI_FUYUE,
                    MOWU_CHUILU_CHAOYAN -> new Timeline(MowuSpecies.duration(
                                    MowuRules.stage(lineage), 3),
                                Math.max(1, (int) (MowuSpecies.duration(
                                        MowuRules.stage(lineage), 3) * .42)),
                                Math.max(3.2, MowuSpecies.REACH[
                                        MowuRules.stage(lineage)] + 1.0f), 24, 1.15f);
            case TAOTIE, TAOTIE_KING -> new Timeline(20, 9, 3.2, 24, 1.15f);
            // A cooldown of 0 lets Baishe swing again as soon as the previous swing ends.
            case BAISHE -> new Timeline(28, 9, 2.2, 0, 1.0f);
            case QINGLONG -> new Timeline(22, 7, 4.0, 22, 1.0f);
            case MAOYAO -> new Timeline(18, 8, 2.4, 24, 1.0f);
            case HUANGSHULANG -> new Timeline(19, 8, 2.4, 24, 1.0f);
        };
    }

    /** Shared pounce timing used by lineages without their own leap. */
    public static Timeline pounce() {
        // The literals match POUNCE_MAX_AIRBORNE_TICKS (44), POUNCE_RADIUS used as reach (1.5),
        // POUNCE_COOLDOWN_TICKS (30) and POUNCE_DAMAGE_MULTIPLIER (1.5). They are written out
        // rather than referenced.
        return new Timeline(44, 2, 1.5, 30, 1.5f);
    }

    /**
     * Defaults male to true.
     */
    public static Timeline pounce(@Nullable BeastLineage lineage) {
        return pounce(lineage, true);
    }

    /**
     * Never returns null. A null lineage fails every equality test and gets the shared pounce.
     */
    public static Timeline pounce(@Nullable BeastLineage lineage, boolean male) {
        if (lineage == BeastLineage.QINGQIU_FOX) return new Timeline(40, 18, 3.0, 40, 1.5f);
        if (lineage == BeastLineage.QINGXIAO_YULIN) return yulinTimeline(YulinMotionRules.Attack.LONG_LEAP);
        if (lineage == BeastLineage.JIAO_REN) {
            return jiaorenTimeline(JiaorenAquaticRules.Attack.DASH, male, null);
        }
        // Every lineage other than those above, and null, gets the shared pounce.
        if (lineage != BeastLineage.XUAN_YUAN) return pounce();
        // Xuan Yuan's own leap: 52 ticks, hit at tick 12 (its takeoff tick), and a doubled
        // multiplier with a 120-tick cooldown.
        return new Timeline(52, 12, 2.0, 120, 2.0f);
    }

    /** The fox's pounce length follows its tail count; other lineages ignore the owner. */
    public static Timeline pounce(@Nullable BeastLineage lineage, boolean male, LivingEntity owner) {
        // The owner only matters for the fox; every other lineage uses the owner-free overload.
        if (lineage != BeastLineage.QINGQIU_FOX) return pounce(lineage, male);
        // The length comes from the owner's tail count, with 8 as the second argument. The hit
        // tick is ceil(47%) of that length, so 40 ticks gives ceil(18.8) = 19.
        int duration = QingqiuFoxAnimations.duration(QingqiuFoxRules.tails(owner), 8);
        return new Timeline(duration, (int) Math.ceil(duration * 0.47), 3.0, 40, 1.5f);
    }

    /**
     * For the fox, ceil(15%) of the duration, so 40 gives 6, the same as the fixed table. Other
     * lineages ignore duration.
     */
    public static int leapTakeoffTick(BeastLineage lineage, int duration) {
        return lineage == BeastLineage.QINGQIU_FOX
                ? (int) Math.ceil(duration * 0.15) : leapTakeoffTick(lineage);
    }

    /**
     * For the fox, ceil(47%) of the duration: 40 gives 19, while the fixed overload returns 18.
     */
    public static int leapLandingTick(BeastLineage lineage, int duration) {
        return lineage == BeastLineage.QINGQIU_FOX
                ? (int) Math.ceil(duration * 0.47) : leapLandingTick(lineage);
    }

    /**
     * The fox curve is sampled at tick / duration, so the duration must be positive. A duration of
     * 0 gives infinite or NaN fractions.
     */
    public static double leapDisplacementDelta(BeastLineage lineage, int previous, int tick,
            int duration) {
        if (lineage != BeastLineage.QINGQIU_FOX) return leapDisplacementDelta(lineage, previous, tick);
        // Summing the deltas over consecutive ticks gives forward(last fraction) - forward(first
        // fraction), so the fox moves along one continuous curve.
        return QingqiuPounceMotion.forward((double) tick / duration)
                - QingqiuPounceMotion.forward((double) previous / duration);
    }

    /**
     * Gives an absolute height at the tick, not a change from the previous tick, with the same
     * positive-duration rule.
     */
    public static double leapHeight(BeastLineage lineage, int tick, int duration) {
        return lineage == BeastLineage.QINGQIU_FOX
                ? QingqiuPounceMotion.height((double) tick / duration) : leapHeight(lineage, tick);
    }

    /**
     * Yulin reads its LONG_LEAP knockback, Jiaoren uses 0.7 and Xuan Yuan 0.45. Every other
     * lineage, including null, gets 0.6.
     */
    public static double pounceKnockback(@Nullable BeastLineage lineage) {
        if (lineage == BeastLineage.QINGXIAO_YULIN) {
            return YulinMotionRules.timeline(YulinMotionRules.Attack.LONG_LEAP).knockback();
        }
        if (lineage == BeastLineage.JIAO_REN) return JIAOREN_DASH_KNOCKBACK;
        return lineage == BeastLineage.XUAN_YUAN ? 0.45 : POUNCE_KNOCKBACK;
    }

    /** Whether the lineage's pounce is one leap with its own displacement curve. */
    public static boolean pounceIsIntegratedLeap(@Nullable BeastLineage lineage) {
        // True for four lineages and false for null and all others.
        if (lineage == BeastLineage.QINGQIU_FOX) return true;
        return lineage == BeastLineage.XUAN_YUAN || lineage == BeastLineage.JIAO_REN
                || lineage == BeastLineage.QINGXIAO_YULIN;
    }

    /**
     * Fixed takeoff ticks. The fox's 6 fits its fixed 40-tick timeline, and Xuan Yuan's 12 equals
     * the hit tick of its pounce timeline.
     */
    public static int leapTakeoffTick(@Nullable BeastLineage lineage) {
        if (lineage == BeastLineage.QINGQIU_FOX) return 6;
        if (lineage == BeastLineage.XUAN_YUAN) return 12;
        if (lineage == BeastLineage.QINGXIAO_YULIN) return 13;
        return 0;
    }

    /**
     * Lineages without a table entry get 0 for both takeoff and landing.
     */
    public static int leapLandingTick(@Nullable BeastLineage lineage) {
        if (lineage == BeastLineage.QINGQIU_FOX) return 18;
        if (lineage == BeastLineage.XUAN_YUAN) return 30;
        if (lineage == BeastLineage.QINGXIAO_YULIN) return 35;
        return 0;
    }

    /**
     * Total forward blocks of the integrated leap; lineages without an entry get 0.0.
     */
    public static double leapTotalBlocks(@Nullable BeastLineage lineage) {
        if (lineage == BeastLineage.QINGQIU_FOX) return 8.0;
        if (lineage == BeastLineage.XUAN_YUAN) return 8.0;
        if (lineage == BeastLineage.QINGXIAO_YULIN) return 12.0;
        return 0.0;
    }

    /** Forward displacement of the leap between two ticks. */
    public static double leapDisplacementDelta(@Nullable BeastLineage lineage, int previousTick,
            int tick) {
        // The fox's fraction uses a fixed 40 ticks, the length of the fixed fox pounce timeline.
        // Owner-scaled lengths need the duration overload.
        if (lineage == BeastLineage.QINGQIU_FOX) {
            return QingqiuPounceMotion.forward(tick / 40.0)
                    - QingqiuPounceMotion.forward(previousTick / 40.0);
        }
        // Xuan Yuan and Yulin each use their own rule class's curve, indexed by raw ticks.
        if (lineage == BeastLineage.XUAN_YUAN) {
            return LongguiAquaticRules.leapDisplacementDelta(previousTick, tick);
        }
        if (lineage == BeastLineage.QINGXIAO_YULIN) {
            return YulinMotionRules.leapDisplacementDelta(previousTick, tick);
        }
        return 0.0;
    }

    /**
     * Returns the height at the tick itself rather than a change, using the same per-lineage
     * curves.
     */
    public static double leapHeight(@Nullable BeastLineage lineage, int tick) {
        if (lineage == BeastLineage.QINGQIU_FOX) return QingqiuPounceMotion.height(tick / 40.0);
        if (lineage == BeastLineage.XUAN_YUAN) return LongguiAquaticRules.leapHeight(tick);
        if (lineage == BeastLineage.QINGXIAO_YULIN) return YulinMotionRules.leapHeight(tick);
        return 0.0;
    }

    /**
     * Yulin's 12-block leap gets a larger per-tick cap, 1.2 against 1.0; the value can serve as
     * the maxStep of clampStep.
     */
    public static double leapMaxStepPerTick(@Nullable BeastLineage lineage) {
        if (lineage == BeastLineage.QINGXIAO_YULIN) return 1.2;
        return 1.0;
    }

    /**
     * Only these two lineages return true.
     */
    public static boolean pounceNeedsLand(@Nullable BeastLineage lineage) {
        return lineage == BeastLineage.QINGXIAO_YULIN || lineage == BeastLineage.QINGQIU_FOX;
    }

    /** Whether a player is beast-shaped, using the same predicate as rendering. */
    public static boolean inBeastForm(@Nullable Race race, boolean humanForm,
            @Nullable BeastLineage lineage) {
        // Shares its predicate with rendering, so these attacks are allowed exactly when the beast
        // model would be drawn.
        return BeastFormRenderRules.isBeastShaped(race, humanForm, lineage);
    }

    public static boolean canMelee(@Nullable Race race, boolean humanForm,
            @Nullable BeastLineage lineage, @Nullable Realm realm) {
        return inBeastForm(race, humanForm, lineage) && atLeast(realm, MELEE_REALM);
    }

    public static boolean canPounce(@Nullable Race race, boolean humanForm,
            @Nullable BeastLineage lineage, @Nullable Realm realm) {
        return inBeastForm(race, humanForm, lineage) && atLeast(realm, POUNCE_REALM);
    }

    /**
     * A null realm fails every gate. Equal power indices pass, so a realm exactly at the gate
     * qualifies.
     */
    private static boolean atLeast(@Nullable Realm realm, Realm required) {
        return realm != null && realm.powerIndex() >= required.powerIndex();
    }

    /** The pounce gesture: a jump press with Shift held while sprinting or holding the sprint key. */
    public static boolean pounceGesture(boolean jumpPressEdge, boolean shiftDown,
            boolean sprintKeyDown, boolean sprinting) {
        // The jump must be a press edge, so holding jump does not repeat the pounce. With Shift
        // held and a jump press, either sprinting or holding the sprint key is enough.
        return jumpPressEdge && shiftDown && (sprintKeyDown || sprinting);
    }

    /** Reach check padded by half the target's width. */
    public static boolean withinReach(@Nullable LivingEntity attacker, @Nullable LivingEntity target,
            double reach) {
        if (attacker == null || target == null) return false;
        // Adds half of the target's m_20205_ to the reach and compares the square against
        // m_20280_, so no square root is taken. Reach 2.2 with a value of 0.6 gives 2.5, squared
        // to 6.25.
        double padded = reach + target.m_20205_() * 0.5;
        return attacker.m_20280_(target) <= padded * padded;
    }

    /** Whether {@code point} lies inside the melee cone looking along {@code look} from {@code origin}. */
    public static boolean insideMeleeCone(Vec3 origin, Vec3 look, Vec3 point) {
        Vec3 offset = point.m_82546_(origin);
        double len = offset.m_82553_();
        // A point at, or within 1e-6 of, the origin counts as inside, which avoids normalising a
        // near-zero offset.
        if (len < 1.0e-6) return true;
        // Both vectors are normalised, so look need not be unit length. The 1e-7 tolerance lets a
        // point exactly on the 45-degree edge pass despite rounding.
        return offset.m_82490_(1.0 / len).m_82526_(look.m_82541_()) >= MELEE_CONE_COS - 1.0e-7;
    }

    /** Whether the victim is a valid hostile target for the caster. */
    public static boolean hostileToCaster(@Nullable LivingEntity caster, @Nullable LivingEntity victim) {
        // Rejects a null caster or victim, the caster itself, victims failing the m_6084_ check,
        // victims passing m_5833_, and entities that SummonOwnerRules treats as friendly to the
        // caster.
        if (caster == null || victim == null || victim == caster || !victim.m_6084_()
                || victim.m_5833_() || SummonOwnerRules.isFriendlyTo(caster, victim)) return false;
        if (victim instanceof Player player) {
            // A player victim must fail the m_7500_ check. When the caster is also a player, the
            // caster's m_7099_ check against the victim must pass; non-player casters skip that
            // check.
            return !player.m_7500_() && (!(caster instanceof Player source) || source.m_7099_(player));
        }
        // Any other living entity that got past the filters counts as hostile.
        return true;
    }

    /** Attack damage attribute scaled by the multiplier, never negative. */
    public static float attackDamage(@Nullable LivingEntity attacker, float multiplier) {
        if (attacker == null) return 0.0f;
        double base = attacker.m_21133_(Attributes.f_22281_);
        // The result is clamped at zero, so a negative multiplier gives 0. For example, a base of
        // 6.0 × 1.5 gives 9.0.
        return (float) Math.max(0.0, base * multiplier);
    }

    /** Takeoff velocity of a pounce along the horizontal look direction. */
    public static Vec3 pounceVelocity(Vec3 look) {
        double x = look.f_82479_;
        double z = look.f_82481_;
        // Only two components of look are used, so pitch does not change the forward speed.
        double flat = Math.sqrt(x * x + z * z);
        // A look with no horizontal part, such as straight up or down, gives a purely vertical
        // takeoff.
        if (flat < 1.0e-6) return new Vec3(0.0, POUNCE_UPWARD_SPEED, 0.0);
        // Scaling by POUNCE_FORWARD_SPEED / flat sets the horizontal speed to 8/13 (about 0.615)
        // at any pitch. A look with 0.5 and 0 in the used components gives a scale of about 1.23,
        // and so about 0.615 on that axis.
        double scale = POUNCE_FORWARD_SPEED / flat;
        return new Vec3(x * scale, POUNCE_UPWARD_SPEED, z * scale);
    }

    public static String describe(Timeline timeline) {
        // Handles a null timeline, such as the one melee returns for JIANGSHI_ZI, by returning
        // "NONE".
        if (timeline == null) return "NONE";
        // The reach goes through Mth.m_14107_ on reach × 100 and is then divided by 100.0 before
        // printing.
        return "dur=" + timeline.durationTicks() + " hit=" + timeline.hitTick() + " reach="
                + Mth.m_14107_(timeline.reach() * 100.0) / 100.0 + " cd="
                + timeline.cooldownTicks() + " mult=" + timeline.damageMultiplier();
    }
}
