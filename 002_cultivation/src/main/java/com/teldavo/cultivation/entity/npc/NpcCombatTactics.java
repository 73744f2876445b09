/*
 * Scores an NPC's candidate combat spells and treasure abilities against one target and returns
 * the highest-scoring choice, alongside helpers that set how often the NPC makes decisions.
 * chooseCombatSpell first drops spells it cannot afford. Outside an emergency it also drops
 * non-escape spells that would dip below the survivalReserve. The rest get fixed bonuses and
 * penalties from target state, nearby allies, remaining orbiting shields and the NPC's range
 * preference. chooseCombatTreasure gives each ability its own formula over squared distance and
 * health or qi state, and discards negative scores. Both add a 0–8 jitter derived from the entity
 * id and the enum ordinal, and they update the shared atomic profiler counters only when
 * NpcCombatProfilerScope includes the NPC.
 */
package com.teldavo.cultivation.entity.npc;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.equipment.TreasureAbility;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.event.IceShellRestraintHandler;
import com.teldavo.cultivation.event.SpiritLockHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.event.UnbreakableShieldOrbitHandler;
import com.teldavo.cultivation.event.WaterPrisonHandler;
import com.teldavo.cultivation.item.equipment.ActiveTreasureEquipment;
import com.teldavo.cultivation.item.weapon.ExorcismWeapon;
import com.teldavo.cultivation.registry.ModEffects;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/** Tactical evaluator for cultivator-NPC spell and treasure choices. */
public final class NpcCombatTactics {

    /**
     * Immobilising spells: scored down when the target is already controlled or more than one ally
     * is on it.
     */
    private static final Set<Spell> CONTROL = EnumSet.of(
            Spell.TIME_STASIS, Spell.SPIRIT_LOCK, Spell.WATER_PRISON,
            Spell.VERDANT_BIND, Spell.FIVE_PEAKS_SEAL, Spell.NINE_HEAVENS_THUNDER_PRISON);

    /**
     * Damage spells that gain when the target is controlled, charging or low, and lose 25 while
     * the target still has orbit shields.
     */
    private static final Set<Spell> FINISHERS = EnumSet.of(
            Spell.GREAT_FIREBALL, Spell.SWORD_CONVERGENCE, Spell.SKY_SPLITTING_SWORD_AURA,
            Spell.STAR_FALL, Spell.HEAVEN_PIERCING_CONE, Spell.BUDDHA_FIRE_LOTUS,
            Spell.LIGHTNING_BOLT, Spell.BLOOD_DEMON_BLADE_ART);

    /**
     * Mobility arts: exempt from the reserve filter, and the cheapest one known sets
     * survivalReserve.
     */
    private static final Set<Spell> ESCAPES = EnumSet.of(
            Spell.BLOOD_SHADOW_DASH, Spell.THUNDER_BLINK, Spell.FLAME_DASH, Spell.VOID_ESCAPE);

    /**
     * Static counters shared by every NPC; AtomicLong keeps concurrent increments from being lost.
     */
    private static final AtomicLong DECISIONS = new AtomicLong();
    private static final AtomicLong LOCAL_ALLY_SCANS = new AtomicLong();
    private static final AtomicLong LOCAL_ALLY_CANDIDATES = new AtomicLong();
    private static final AtomicLong DECISION_NANOS = new AtomicLong();
    private static final AtomicLong LOCAL_ALLY_SCAN_NANOS = new AtomicLong();

    public static final int MINIMUM_AGGRESSIVE_CADENCE_TICKS = 4;
    public static final long QI_COMFORT_PERCENT = 35L;
    private static final int CONTROL_SLOWDOWN_MIN_TICKS = 18;

    private NpcCombatTactics() {}

    public static boolean prefersRangedCombat(WanderingCultivatorEntity npc) {
        return npc != null && NpcSpellCaster.hasRangedCombatSpell(npc);
    }

    /**
     * Higher realm ordinals decide faster, with the result clamped to 6..16 ticks: ordinal 0 or a
     * null NPC gives 16, ordinal 3 gives 13, and ordinal 10 or above gives 6.
     */
    public static int decisionInterval(WanderingCultivatorEntity npc) {
        int realmPressure = npc == null ? 0 : npc.getRealm().ordinal();
        return Math.max(6, 16 - Math.min(10, realmPressure));
    }

    /** Halves the decision interval while qi is at or above the comfort percentage. */
    public static int castCadence(WanderingCultivatorEntity npc) {
        int base = decisionInterval(npc);
        if (npc == null) {
            return base;
        }
        long maximum = npc.getMaxQi();
        long current = npc.getCurrentQi();
        // Multiplying both sides avoids integer division. With max 1000 and current 350, 35000 >=
        // 35000, so base 13 becomes 6, while base 6 halves to 3 and is raised to 4. A zero max
        // never qualifies.
        if (maximum > 0L && current * 100L >= maximum * QI_COMFORT_PERCENT) {
            return Math.max(MINIMUM_AGGRESSIVE_CADENCE_TICKS, base / 2);
        }
        return base;
    }

    /** Shortest decision cadence, independent of the current qi. */
    public static int minimumDecisionCadence(WanderingCultivatorEntity npc) {
        // Uses the same halving as the high-qi branch of castCadence, so this equals the fastest
        // value castCadence can return for this NPC.
        return Math.max(MINIMUM_AGGRESSIVE_CADENCE_TICKS, decisionInterval(npc) / 2);
    }

    public static boolean shortTermCannotWin(WanderingCultivatorEntity npc, LivingEntity target,
                                             int targetCombatTicks, float targetDamageFraction,
                                             float npcDamageFraction) {
        // A null NPC or target, or a target whose m_6084_() is false, is never treated as
        // unwinnable.
        if (npc == null || target == null || !target.m_6084_()) {
            return false;
        }
        // A non-positive max yields 0 instead of dividing by zero, and the NPC's own maximum is
        // floored at 1 for the same reason.
        float targetHealth = target.m_21233_() <= 0.0F ? 0.0F
                : target.m_21223_() / target.m_21233_();
        float ownMaximum = Math.max(1.0F, npc.effectiveMaxHealth());
        float targetToOwnMaximum = target.m_21233_() / ownMaximum;
        // The actual threshold test lives in NpcTalismanCombatController; this method only derives
        // the two ratios.
        return NpcTalismanCombatController.shortTermSampleQualifies(targetCombatTicks,
                targetDamageFraction, npcDamageFraction, targetHealth, targetToOwnMaximum);
    }

    /** Qi held back while not critical so a last-resort mobility art remains affordable. */
    public static long survivalReserve(WanderingCultivatorEntity npc) {
        if (npc == null) {
            return 0;
        }
        // Long.MAX_VALUE is a sentinel meaning no known escape with a positive cost was found.
        long cheapestEscape = Long.MAX_VALUE;
        for (Spell escape : ESCAPES) {
            if (!NpcSpellCaster.knows(npc, escape)) {
                continue;
            }
            // VOID_ESCAPE is priced by the channel controller's projected cost; the other escapes
            // use spellCost.
            long cost = escape == Spell.VOID_ESCAPE
                    ? NpcCombatChannelController.projectedQiCost(npc, escape)
                    : NpcSpellCaster.spellCost(npc, escape);
            if (cost > 0L) {
                cheapestEscape = Math.min(cheapestEscape, cost);
            }
        }
        // The baseline is one twelfth of max qi, and the reserve is the larger of the baseline and
        // the cheapest escape. Example: max 1200 gives a baseline of 100, so an escape costing 150
        // yields 150 and one costing 60 yields 100.
        long baseline = Math.max(0L, npc.getMaxQi() / 12L);
        if (cheapestEscape == Long.MAX_VALUE) {
            return baseline;
        }
        return Math.max(baseline, cheapestEscape);
    }

    public static Spell chooseCombatSpell(WanderingCultivatorEntity npc, LivingEntity target, List<Spell> candidates) {
        if (npc == null || target == null || candidates == null || candidates.isEmpty()) {
            return null;
        }
        // Timing and counting are skipped entirely for NPCs outside the profiler scope.
        boolean profiling = NpcCombatProfilerScope.includes(npc);
        long started = profiling ? System.nanoTime() : 0L;
        if (profiling) {
            DECISIONS.incrementAndGet();
        }
        long reserve = survivalReserve(npc);
        // Emergency means health at or below 28% of effective max; it lifts the reserve
        // restriction for every spell.
        boolean emergency = npc.m_21223_() <= npc.effectiveMaxHealth() * 0.28F;
        boolean targetControlled = targetIsControlled(target);
        boolean targetCharging = targetIsCharging(target);
        // The filter does not exclude the caller, so this count can include the NPC itself if it
        // targets the same entity.
        int allies = alliesOnTarget(npc, target);
        int remainingAegis = UnbreakableShieldOrbitHandler.remainingShields(target);

        List<ScoredSpell> scored = new ArrayList<>();
        for (Spell spell : candidates) {
            // Spells with a windup are priced by their projected channel cost; instant spells use
            // spellCostForCast.
            long cost = NpcCombatChannelController.requiresWindup(spell)
                    ? NpcCombatChannelController.projectedQiCost(npc, spell)
                    : NpcSpellCaster.spellCostForCast(npc, spell);
            // Spells the NPC cannot pay for are skipped even in an emergency.
            if (cost > npc.getCurrentQi()) {
                continue;
            }
            boolean affordableForOffense = npc.getCurrentQi() - cost >= reserve;
            if (!emergency && !affordableForOffense && !ESCAPES.contains(spell)) {
                continue;
            }
            // Example: a controlled target and a finisher with no shields gives 10 + 32 = 42. A
            // target at or below 35% health adds 20, giving 62, and a ranged-preferring NPC adds
            // 10 more when the spell is not short range.
            int score = 10;
            if (targetControlled && FINISHERS.contains(spell)) {
                score += 32;
            }
            if (targetControlled && CONTROL.contains(spell)) {
                score -= 60;
            }
            if (remainingAegis > 0) {
                // While shields remain, cheap spells are favoured: cost 100 gives 30 - 5 = 25, and
                // a cost of 600 or more gives 0.
                score += Math.max(0, 30 - (int) (cost / 20L));
                if (FINISHERS.contains(spell)) {
                    score -= 25;
                }
            }
            if (targetCharging && (FINISHERS.contains(spell) || spell == Spell.SPIRIT_LOCK)) {
                score += 28;
            }
            if (allies > 1 && CONTROL.contains(spell)) {
                score -= 45;
            }
            if (allies > 2 && isShortRange(spell)) {
                score -= 20;
            }
            if (prefersRangedCombat(npc) && !isShortRange(spell)) {
                score += 10;
            }
            if (targetIsVulnerableToFinish(target) && FINISHERS.contains(spell)) {
                score += 20;
            }
            // Penalty supplied by the NPC for recently repeated successful spells.
            score -= npc.successfulCombatSpellRepeatPenalty(spell);
            // floorMod keeps the jitter in 0..8 even if the product overflows negative. It is
            // fixed per NPC and spell, so one NPC ranks spells consistently while different NPCs
            // break ties differently.
            score += Math.floorMod(npc.m_19879_() * 31 + spell.ordinal() * 17, 9);
            scored.add(new ScoredSpell(spell, score));
        }
        // Stream.max keeps the earlier element on equal scores, so ties go to the candidate listed
        // first. The result is null when every candidate was filtered out.
        Spell selected = scored.stream().max(Comparator.comparingInt(ScoredSpell::score))
                .map(ScoredSpell::spell)
                .orElse(null);
        if (profiling) {
            // The elapsed time is clamped at zero before being added to the shared total.
            DECISION_NANOS.addAndGet(Math.max(0L, System.nanoTime() - started));
        }
        return selected;
    }

    public static TreasureAction chooseCombatTreasure(WanderingCultivatorEntity npc, LivingEntity target,
                                                     List<TreasureAction> candidates) {
        if (npc == null || target == null || candidates == null || candidates.isEmpty()) {
            return null;
        }
        // Same 28% emergency threshold as chooseCombatSpell.
        boolean emergency = npc.m_21223_() <= npc.effectiveMaxHealth() * 0.28F;
        boolean targetControlled = targetIsControlled(target);
        // All range checks below compare squared values, for example 16 = 4², 12.25 = 3.5², 49 =
        // 7², 100 = 10² and 256 = 16².
        double distanceSq = npc.m_20280_(target);
        List<ScoredTreasure> scored = new ArrayList<>();
        for (TreasureAction action : candidates) {
            // Skips null actions, stacks whose m_41619_() is true, missing abilities, and items
            // that are not ActiveTreasureEquipment owning the requested ability.
            if (action == null || action.source().m_41619_() || action.ability() == null
                    || !(action.source().m_41720_() instanceof ActiveTreasureEquipment item)
                    || !item.ownsAbility(action.ability())) {
                continue;
            }
            // Exhaustive switch over the ability enum. Example: AZURE_DRAGON_REND at distanceSq 9
            // on a bleeding target scores 78 + 34 - 20 = 92.
            int score = switch (action.ability()) {
                case AZURE_DRAGON_REND -> 78 + (distanceSq <= 16.0 ? 34 : 0)
                        - (target.m_21023_(ModEffects.BLEEDING.get()) ? 20 : 0);
                case BINDING_DEMON_ROPE -> 64 + (distanceSq >= 16.0 && distanceSq <= 100.0 ? 22 : 0)
                        + (targetIsCharging(target) ? 18 : 0) - (targetControlled ? 54 : 0);
                case AZURE_DRAGON_GALE_DASH -> 70 + (distanceSq >= 9.0 && distanceSq <= 49.0 ? 30 : 0)
                        + (emergency ? 22 : 0);
                case PEACH_SWORD_THUNDER -> 54 + (distanceSq <= 100.0 ? 26 : 0)
                        + (ExorcismWeapon.isExorcismTarget(target) ? 20 : 0)
                        + (target.m_21223_() <= target.m_21233_() * 0.30F ? 12 : 0);
                case UNBREAKABLE_SHIELD_BASH -> 74 + (distanceSq <= 12.25 ? 38 : 0)
                        + (targetIsCharging(target) ? 16 : 0);
                case PEACH_SWORD_STORM_IMBUE -> 56 + (prefersRangedCombat(npc) ? 22 : 0);
                case THUNDERSTRUCK_PEACH_SWORD_STORM_IMBUE -> 56 + (prefersRangedCombat(npc) ? 40 : 0);
                case THUNDERSTRUCK_PEACH_SWORD_STORM_RIFT -> 52 + (distanceSq >= 4.0 && distanceSq <= 256.0 ? 26 : 0)
                        + Math.min(18, nearbyEnemiesAtTarget(npc, target) * 6);
                case AZURE_WIND_FAN -> 52 + (distanceSq <= 12.25 ? 24 : 0) + (emergency ? 20 : 0);
                case UNBREAKABLE_SHIELD_BASTION -> 62 + (emergency ? 54 : 0)
                        + (npc.m_21223_() <= npc.effectiveMaxHealth() * 0.55F ? 24 : 0);
                // Only used at or below three quarters of max qi: 86 at or below one third,
                // otherwise 58. With max 1200, qi 400 gives 86, qi 900 gives 58, and qi 901 gives
                // -1.
                case SPIRIT_NURTURING_GOURD -> {
                    long maximum = npc.getMaxQi();
                    long qi = npc.getCurrentQi();
                    yield maximum > 0L && qi <= maximum - maximum / 4L
                            ? (qi <= maximum / 3L ? 86 : 58) : -1;
                }
                case MOUNTAIN_SUPPRESSING_SEAL -> 62 + (distanceSq <= 9.0 ? 16 : 0)
                        - (targetControlled ? 48 : 0);
                case LI_FIRE_ORB -> 58 + Math.min(30, nearbyEnemiesAtTarget(npc, target) * 10)
                        + (target.m_21223_() <= target.m_21233_() * 0.30F ? 14 : 0)
                        - (distanceSq <= 9.0 ? 18 : 0);
                // Always negative, so this ability is never chosen by combat scoring.
                case SPIRIT_PACT_ORB -> -1;
            };
            // Only SPIRIT_NURTURING_GOURD and SPIRIT_PACT_ORB can produce negative scores; every
            // other formula stays at 10 or above.
            if (score < 0) {
                continue;
            }
            // Same id and ordinal jitter as the spell scoring.
            score += Math.floorMod(npc.m_19879_() * 31 + action.ability().ordinal() * 17, 9);
            scored.add(new ScoredTreasure(action, score));
        }
        return scored.stream().max(Comparator.comparingInt(ScoredTreasure::score))
                .map(ScoredTreasure::action).orElse(null);
    }

    /**
     * Health at or below 35% qualifies any entity. Otherwise only cultivator NPCs and players with
     * capability data are checked for qi at or below 35%.
     */
    public static boolean targetIsVulnerableToFinish(LivingEntity target) {
        if (target == null) {
            return false;
        }
        if (target.m_21223_() <= target.m_21233_() * 0.35F) {
            return true;
        }
        long maximum = 0L;
        long current = 0L;
        if (target instanceof WanderingCultivatorEntity other) {
            maximum = other.getMaxQi();
            current = other.getCurrentQi();
        } else if (target instanceof ServerPlayer player) {
            // A player without capability data keeps max 0, so the qi test fails.
            CultivationData data = CultivationCapability.get(player).orElse(null);
            if (data != null) {
                maximum = data.getMaxQi();
                current = data.getCurrentQi();
            }
        }
        return maximum > 0L && current * 100L <= maximum * 35L;
    }

    /**
     * Any one of the restraint handlers, a long enough slowdown, or the MobEffects.f_19620_ effect
     * counts as controlled.
     */
    public static boolean targetIsControlled(LivingEntity target) {
        return TimeStasisHandler.isEntityStopped(target)
                || SpiritLockHandler.isEntityLocked(target)
                || WaterPrisonHandler.isImprisoned(target)
                || IceShellRestraintHandler.isRestrained(target)
                || hasControlGradeSlowdown(target)
                || target.m_21023_(MobEffects.f_19620_);
    }

    private static boolean hasControlGradeSlowdown(LivingEntity target) {
        MobEffectInstance slowdown = target.m_21124_(MobEffects.f_19597_);
        // Short slowdowns below CONTROL_SLOWDOWN_MIN_TICKS do not count, measured by the
        // instance's m_19557_() value.
        return slowdown != null && slowdown.m_19557_() >= CONTROL_SLOWDOWN_MIN_TICKS;
    }

    /**
     * Only cultivator NPCs (combat channeling) and players (capability charging flag) can be
     * charging; any other entity returns false.
     */
    public static boolean targetIsCharging(LivingEntity target) {
        if (target instanceof WanderingCultivatorEntity npc) {
            return npc.isNpcCombatChanneling();
        }
        if (target instanceof ServerPlayer player) {
            return CultivationCapability.get(player).map(CultivationData::isCharging).orElse(false);
        }
        return false;
    }

    private static int alliesOnTarget(WanderingCultivatorEntity npc, LivingEntity target) {
        boolean profiling = NpcCombatProfilerScope.includes(npc);
        long started = profiling ? System.nanoTime() : 0L;
        if (profiling) {
            LOCAL_ALLY_SCANS.incrementAndGet();
        }
        // Searches an 18-block expansion of the NPC's box for cultivators aimed at the same
        // target. A sectless NPC counts all of them; a sect member counts only those with an equal
        // sect id.
        List<WanderingCultivatorEntity> found = npc.m_9236_().m_6443_(WanderingCultivatorEntity.class,
                npc.m_20191_().m_82400_(18.0),
                other -> other.m_6084_() && other.m_5448_() == target
                        && (!npc.hasSectMembership() || npc.getSectId().equals(other.getSectId())));
        if (profiling) {
            LOCAL_ALLY_CANDIDATES.addAndGet(found.size());
            LOCAL_ALLY_SCAN_NANOS.addAndGet(Math.max(0L, System.nanoTime() - started));
        }
        return found.size();
    }

    private static int nearbyEnemiesAtTarget(WanderingCultivatorEntity npc, LivingEntity target) {
        // Counts entities within 3 blocks of the target's box, excluding the NPC, that the NPC may
        // attack, which may include the target itself. The callers cap this: four entities give
        // min(30, 40) = 30 for the orb.
        return npc.m_9236_().m_6443_(LivingEntity.class, target.m_20191_().m_82400_(3.0),
                entity -> entity != npc && entity.m_6084_() && npc.canUseCombatTarget(entity)).size();
    }

    /**
     * Pairs the item stack that grants an ability with the ability to use; both are validated in
     * chooseCombatTreasure.
     */
    public record TreasureAction(ItemStack source, TreasureAbility ability) {}

    private record ScoredSpell(Spell spell, int score) {}
    private record ScoredTreasure(TreasureAction action, int score) {}

    /**
     * Short-range spells are penalised when more than two allies crowd the target and miss the
     * ranged-preference bonus.
     */
    private static boolean isShortRange(Spell spell) {
        return spell == Spell.FLAME_DASH || spell == Spell.BLOOD_SHADOW_DASH
                || spell == Spell.WITHER_TOUCH || spell == Spell.POISON_MIST
                || spell == Spell.WIND_BLADE;
    }

    public static ProfilerSnapshot profilerSnapshot() {
        // Each counter is read separately, so the values are not one atomic moment if other
        // threads are updating them.
        return new ProfilerSnapshot(DECISIONS.get(), LOCAL_ALLY_SCANS.get(),
                LOCAL_ALLY_CANDIDATES.get(), DECISION_NANOS.get(), LOCAL_ALLY_SCAN_NANOS.get());
    }

    /**
     * Zeroes every profiler counter so a test starts from a known baseline.
     */
    public static void resetProfilerForGameTest() {
        DECISIONS.set(0L);
        LOCAL_ALLY_SCANS.set(0L);
        LOCAL_ALLY_CANDIDATES.set(0L);
        DECISION_NANOS.set(0L);
        LOCAL_ALLY_SCAN_NANOS.set(0L);
    }

    public record ProfilerSnapshot(long decisions, long localAllyScans, long localAllyCandidates,
                                   long decisionNanos, long localAllyScanNanos) {
    }
}
