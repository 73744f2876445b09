/*
 * Picks which spell a wandering cultivator NPC casts in combat. chooseCombatSpell scores every
 * affordable candidate and returns the best one, weighing qi cost against a survival reserve kept
 * for escape spells, the target's state (controlled, charging, low health), how many same-sect
 * NPCs already target it, and whether the NPC favours ranged spells. It computes the reserve,
 * target state and ally count once, then runs a scoring loop. Static atomic counters add up call
 * counts and nanoseconds only for NPCs that NpcCombatProfilerScope includes. profilerSnapshot
 * reads these counters and resetProfilerForGameTest zeroes them.
 */
package com.teldavo.cultivation.entity.npc;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.event.SpiritLockHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.event.WaterPrisonHandler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

public final class NpcCombatTactics {
    /**
     * Control spells lose score when the target is already controlled or when more than one ally
     * is engaging it.
     */
    private static final Set<Spell> CONTROL = EnumSet.of(Spell.TIME_STASIS, Spell.SPIRIT_LOCK,
            Spell.WATER_PRISON, Spell.VERDANT_BIND, Spell.FIVE_PEAKS_SEAL, Spell.NINE_HEAVENS_THUNDER_PRISON);
    /**
     * Finishers gain score against controlled, charging or low-health targets.
     */
    private static final Set<Spell> FINISHERS = EnumSet.of(Spell.GREAT_FIREBALL, Spell.SWORD_CONVERGENCE,
            Spell.SKY_SPLITTING_SWORD_AURA, Spell.STAR_FALL, Spell.HEAVEN_PIERCING_CONE,
            Spell.BUDDHA_FIRE_LOTUS, Spell.LIGHTNING_BOLT, Spell.BLOOD_DEMON_BLADE_ART);
    /**
     * Escape spells skip the reserve check, and the cheapest known one sets the survival reserve.
     */
    private static final Set<Spell> ESCAPES = EnumSet.of(Spell.BLOOD_SHADOW_DASH, Spell.THUNDER_BLINK,
            Spell.FLAME_DASH, Spell.VOID_ESCAPE);

    /**
     * Shared by all NPCs and only grow until resetProfilerForGameTest, so the snapshot values are
     * cumulative totals.
     */
    private static final AtomicLong DECISIONS = new AtomicLong();
    private static final AtomicLong LOCAL_ALLY_SCANS = new AtomicLong();
    private static final AtomicLong LOCAL_ALLY_CANDIDATES = new AtomicLong();
    private static final AtomicLong DECISION_NANOS = new AtomicLong();
    private static final AtomicLong LOCAL_ALLY_SCAN_NANOS = new AtomicLong();

    public record ProfilerSnapshot(long decisions, long localAllyScans, long localAllyCandidates,
                                   long decisionNanos, long localAllyScanNanos) { }

    private NpcCombatTactics() { }

    public static boolean prefersRangedCombat(WanderingCultivatorEntity npc) {
        return npc != null && NpcSpellCaster.hasRangedCombatSpell(npc);
    }

    /** Higher realms re-evaluate their spell choice more often, but never below an interval of 6. */
    public static int decisionInterval(WanderingCultivatorEntity npc) {
        // A null NPC counts as rank 0. Rank 0 gives 16, rank 4 gives 12, and rank 10 or higher
        // bottoms out at 6.
        int rank = npc == null ? 0 : npc.getRealm().ordinal();
        return Math.max(6, 16 - Math.min(10, rank));
    }

    public static long survivalReserve(WanderingCultivatorEntity npc) {
        if (npc == null) return 0L;
        // Long.MAX_VALUE stays if no known escape has a positive cost, and then only the floor
        // applies.
        long cheapest = Long.MAX_VALUE;
        for (Spell spell : ESCAPES) {
            if (NpcSpellCaster.knows(npc, spell)) {
                // VOID_ESCAPE is priced by its projected channel cost. Other escapes use the plain
                // spell cost.
                long cost = spell == Spell.VOID_ESCAPE
                        ? NpcCombatChannelController.projectedQiCost(npc, spell)
                        : NpcSpellCaster.spellCost(npc, spell);
                if (cost > 0) cheapest = Math.min(cheapest, cost);
            }
        }
        // The floor is a twelfth of max qi, using integer division. With max qi 1200 the floor is
        // 100, so a cheapest escape of 150 gives a reserve of 150, while one of 60 leaves it at
        // 100.
        long floor = Math.max(0L, npc.getMaxQi() / 12L);
        return cheapest == Long.MAX_VALUE ? floor : Math.max(floor, cheapest);
    }

    public static Spell chooseCombatSpell(WanderingCultivatorEntity npc, LivingEntity target,
                                          List<Spell> candidates) {
        // Null is also returned later when no candidate survives the cost filters.
        if (npc == null || target == null || candidates == null || candidates.isEmpty()) return null;
        boolean profiled = NpcCombatProfilerScope.includes(npc);
        long startedNanos = profiled ? System.nanoTime() : 0L;
        if (profiled) DECISIONS.incrementAndGet();
        long reserve = survivalReserve(npc);
        // Emergency means the value is at or below 28% of effectiveMaxHealth. It lifts the reserve
        // rule for every spell, leaving only the current-qi check.
        boolean emergency = npc.m_21223_() <= npc.effectiveMaxHealth() * 0.28F;
        boolean controlled = targetIsControlled(target);
        boolean charging = targetIsCharging(target);
        // Computed once per decision rather than per candidate, because it runs a world entity
        // query.
        int alliesOnTarget = alliesOnTarget(npc, target);
        List<ScoredSpell> scored = new ArrayList<>();
        for (Spell spell : candidates) {
            // Spells with a windup are priced by their projected channel cost, and the rest by
            // their cast cost, so the check matches what a cast will actually spend.
            long cost = NpcCombatChannelController.requiresWindup(spell)
                    ? NpcCombatChannelController.projectedQiCost(npc, spell)
                    : NpcSpellCaster.spellCostForCast(npc, spell);
            if (cost > npc.getCurrentQi()) continue;
            // Outside an emergency, non-escape spells that would drop qi below the reserve are
            // skipped, keeping enough qi to flee.
            if (!emergency && !ESCAPES.contains(spell) && npc.getCurrentQi() - cost < reserve) continue;
            // Bonuses stack. Against a controlled, low-health target a finisher scores 10+32+20 =
            // 62 before the penalty and jitter. A control spell against a controlled target scores
            // 10-60 = -50 but is still kept, so it can win when it is the only candidate.
            int score = 10;
            if (controlled && FINISHERS.contains(spell)) score += 32;
            if (controlled && CONTROL.contains(spell)) score -= 60;
            if (charging && (FINISHERS.contains(spell) || spell == Spell.SPIRIT_LOCK)) score += 28;
            if (alliesOnTarget > 1 && CONTROL.contains(spell)) score -= 45;
            if (alliesOnTarget > 2 && isShortRange(spell)) score -= 20;
            if (prefersRangedCombat(npc) && !isShortRange(spell)) score += 10;
            if (target.m_21223_() <= target.m_21233_() * 0.30F && FINISHERS.contains(spell)) score += 20;
            score -= npc.successfulCombatSpellRepeatPenalty(spell);
            // Adds 0 to 8 points, fixed per NPC and spell, so different NPCs break ties
            // differently. floorMod stays non-negative even if the product is negative. For
            // example, value 2 and ordinal 1 give 62+17 = 79, and 79 mod 9 = 7.
            score += Math.floorMod(npc.m_19879_() * 31 + spell.ordinal() * 17, 9);
            scored.add(new ScoredSpell(spell, score));
        }
        Spell selected = scored.stream()
                .max(Comparator.comparingInt(ScoredSpell::score))
                .map(ScoredSpell::spell)
                .orElse(null);
        // Math.max keeps a non-monotonic clock reading from subtracting time.
        if (profiled) DECISION_NANOS.addAndGet(Math.max(0L, System.nanoTime() - startedNanos));
        return selected;
    }

    private static boolean targetIsControlled(LivingEntity target) {
        // True if any of the three handlers reports the target as held, or if the target has
        // either of the two listed mob effects.
        return TimeStasisHandler.isEntityStopped(target)
                || SpiritLockHandler.isEntityLocked(target)
                || WaterPrisonHandler.isImprisoned(target)
                || target.m_21023_(MobEffects.f_19597_)
                || target.m_21023_(MobEffects.f_19620_);
    }

    public static boolean targetIsCharging(LivingEntity target) {
        // An NPC counts as charging while it channels a combat spell. A player counts as charging
        // per its cultivation capability, and as not charging if the capability is absent.
        if (target instanceof WanderingCultivatorEntity npc) return npc.isNpcCombatChanneling();
        if (target instanceof ServerPlayer player) {
            return CultivationCapability.get(player).map(CultivationData::isCharging).orElse(false);
        }
        return false;
    }

    private static int alliesOnTarget(WanderingCultivatorEntity npc, LivingEntity target) {
        boolean profiled = NpcCombatProfilerScope.includes(npc);
        long startedNanos = profiled ? System.nanoTime() : 0L;
        if (profiled) LOCAL_ALLY_SCANS.incrementAndGet();
        // The filter does not exclude the calling NPC, so it counts too if it targets the same
        // entity. An NPC without sect membership counts every matching NPC, whatever their sect.
        List<WanderingCultivatorEntity> candidates = npc.m_9236_().m_6443_(
                WanderingCultivatorEntity.class,
                npc.m_20191_().m_82400_(18.0),
                other -> other.m_6084_() && other.m_5448_() == target
                        && (!npc.hasSectMembership() || npc.getSectId().equals(other.getSectId())));
        if (profiled) {
            LOCAL_ALLY_CANDIDATES.addAndGet(candidates.size());
            LOCAL_ALLY_SCAN_NANOS.addAndGet(Math.max(0L, System.nanoTime() - startedNanos));
        }
        return candidates.size();
    }

    /**
     * Listed spells get no ranged bonus and lose 20 when more than two allies share the target.
     */
    private static boolean isShortRange(Spell spell) {
        return spell == Spell.FLAME_DASH || spell == Spell.BLOOD_SHADOW_DASH
                || spell == Spell.WITHER_TOUCH || spell == Spell.POISON_MIST
                || spell == Spell.WIND_BLADE;
    }

    /**
     * Each counter is read on its own, so concurrent updates can leave the five values slightly
     * out of step.
     */
    public static ProfilerSnapshot profilerSnapshot() {
        return new ProfilerSnapshot(DECISIONS.get(), LOCAL_ALLY_SCANS.get(), LOCAL_ALLY_CANDIDATES.get(),
                DECISION_NANOS.get(), LOCAL_ALLY_SCAN_NANOS.get());
    }

    public static void resetProfilerForGameTest() {
        DECISIONS.set(0L);
        LOCAL_ALLY_SCANS.set(0L);
        LOCAL_ALLY_CANDIDATES.set(0L);
        DECISION_NANOS.set(0L);
        LOCAL_ALLY_SCAN_NANOS.set(0L);
    }

    /**
     * Lives only inside one chooseCombatSpell call.
     */
    private record ScoredSpell(Spell spell, int score) { }
}
