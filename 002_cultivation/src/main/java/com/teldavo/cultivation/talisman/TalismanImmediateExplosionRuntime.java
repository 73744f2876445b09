/*
 * Runs a compiled explosion operation at a point, optionally split into generations of branch
 * points. canExecute checks finite inputs, a positive radius, loaded footprints for every branch,
 * and a batch terrain check with the budget summed across branches. execute reserves terrain for
 * every branch before any blast; if one reservation fails, those already made are cancelled and
 * nothing detonates. Each branch then damages barriers, settles personal shields, records health,
 * detonates inside scoped markers and runs evolution hit effects, cancelling only its own
 * reservation when its detonation fails. Health snapshots come from TalismanFireballImpactRuntime.
 */
package com.teldavo.cultivation.talisman;

import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.talisman.CompiledTalismanOperation;
import com.teldavo.cultivation.cultivation.talisman.TalismanEvolutionType;
import com.teldavo.cultivation.entity.summon.SummonOwnerRules;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import com.teldavo.cultivation.event.SectCombatHandler;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.event.SoulStateHandler;
import com.teldavo.cultivation.event.SpellExplosionMarker;
import com.teldavo.cultivation.util.SpellScalingHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Executes compiled explosion operations, including split branches, with terrain reserved
 * for all branches up front.
 */
final class TalismanImmediateExplosionRuntime {
    private TalismanImmediateExplosionRuntime() {
    }

    /**
     * Returns true once all reservations succeed, even if no branch detonates; false only when the
     * check or the reservations fail. The terrain list lines up index-for-index with branches,
     * which is why a failed branch cancels terrain.get(index).
     */
    static boolean execute(ServerLevel level,
                           LivingEntity caster,
                           Vec3 center,
                           Vec3 direction,
                           CompiledTalismanOperation.Explosion operation,
                           TalismanExecutionGuard.Context context) {
        if (!canExecute(level, caster, center, direction, operation)) {
            return false;
        }
        // The radius also serves as the explosion power for footprint, shield and detonation
        // sizing.
        float radius = operation.radius();
        Entity source = caster;
        List<Vec3> branches = branches(
                center, direction, radius, operation.splitApplications());
        boolean preserveTerrain = operation.modifiers()
                .has(TalismanEvolutionType.PRESERVE_TERRAIN);
        // A per-branch budget; canExecute already checked the total across all branches.
        int branchTerrainBudget = TalismanExecutor.terrainMutationBudget(
                operation.destructionMultiplier());
        List<TalismanTerrainCarveReservation> terrain = reserveTerrain(
                level, caster, branches, operation.destructionMultiplier(),
                branchTerrainBudget, preserveTerrain);
        if (terrain == null) {
            return false;
        }
        // Operation damage times the caster's FIREBALL scaling, passed unclamped to the damage
        // marker. Unlike the projectile path, no reflection factor applies.
        float scopedDamageMultiplier = (float) operation.damageMultiplier()
                * (float) SpellScalingHelper.damageMultiplier(caster, Spell.FIREBALL);
        // For shield settlement only, a non-finite value falls back to 1 and values below 1 rise
        // to 1.
        float shieldDamageMultiplier = Float.isFinite(scopedDamageMultiplier)
                ? Math.max(1.0F, scopedDamageMultiplier) : 1.0F;
        // Computed once and reused for every branch; capped in double at Float.MAX_VALUE before
        // the cast.
        float shieldDamageEquivalent = (float) Math.min(
                Float.MAX_VALUE,
                (double) SpellExplosionMarker.conservativeVanillaDamageEquivalent(radius)
                        * shieldDamageMultiplier
                        * TalismanExecutor.barrierDamageMultiplier(
                                operation.modifiers()));
        float barrierMultiplier = TalismanExecutor.barrierDamageMultiplier(
                operation.modifiers());
        boolean anyDetonated = false;
        for (int index = 0; index < branches.size(); index++) {
            Vec3 branch = branches.get(index);
            // Barrier damage is radius × 4 × operation damage × barrier factor, at least 1. For
            // example, radius 2, damage 1.5 and factor 2 give 24.
            SectProtectionDomeHandler.onSpellAreaTouchedBarrier(
                    level, branch,
                    Math.max(radius + 2.0, TalismanExecutor.terrainRadius(
                            operation.destructionMultiplier()) + 1.0),
                    source,
                    Math.max(1.0F, radius * 4.0F * operation.damageMultiplier()
                            * barrierMultiplier));
            // The inline filter repeats the five checks of
            // TalismanFireballImpactRuntime.eligibleExplosionTarget in a different order.
            Set<UUID> shieldResolvedOwners =
                    PersonalSpiritShieldHandler.settlePersonalBarrierAreaHits(
                            level, branch,
                            SpellExplosionMarker.vanillaEntityEffectRadius(radius),
                            source,
                            shieldDamageEquivalent,
                            target -> target != caster
                                    && !SummonOwnerRules.isFriendlyTo(caster, target)
                                    && !SectProtectionDomeHandler.isEntityProtectedByOwnDome(
                                            target, caster)
                                    && SoulStateHandler.canOrdinaryAffect(caster, target)
                                    && SectCombatHandler.canApplyOffensiveEffect(
                                            caster, target));
            // Taken per branch, so a target near two branches gets a fresh baseline for each and
            // can reach afterDamage once per branch.
            Map<LivingEntity, Float> blastHealthSnapshot =
                    TalismanFireballImpactRuntime.snapshotEligibleHealth(
                            level, caster, branch,
                            SpellExplosionMarker.vanillaEntityEffectRadius(radius),
                            shieldResolvedOwners);
            boolean detonated;
            // The scopes are entered per branch and closed before the next one, so each detonation
            // carries only its own shield-settled set.
            try (TalismanExecutionGuard.Scope ignored =
                         TalismanExecutionGuard.enter(context);
                 SpellExplosionMarker.Scope spell =
                         SpellExplosionMarker.spellExplosion(shieldResolvedOwners);
                 TalismanFireballDamageMarker.Scope damage =
                         TalismanFireballDamageMarker.mark(
                                 source, scopedDamageMultiplier)) {
                detonated = QuietTalismanExplosion.detonate(
                        level, source, branch, radius, shieldResolvedOwners);
            }
            if (detonated) {
                anyDetonated = true;
                blastHealthSnapshot.forEach((target, healthBefore) -> {
                    if (target.m_6084_() || target.m_21223_() < healthBefore) {
                        TalismanEvolutionHitRuntime.afterDamage(
                                level, caster, operation.modifiers(), target,
                                healthBefore,
                                target.m_21223_() < healthBefore, branch);
                    }
                });
            } else {
                // Releases only this branch's reservation; reservations of branches that detonated
                // remain.
                TalismanTerrainCarveSavedData.cancel(level, terrain.get(index));
            }
        }
        // One sound for the whole operation, at the original center.
        if (anyDetonated) {
            QuietTalismanExplosion.playSound(level, center);
        }
        return true;
    }

    /**
     * Reserves each branch in order. On the first refusal, every reservation already taken is
     * cancelled and null is returned, so execute aborts without detonating. Under PRESERVE_TERRAIN
     * every entry is an accepted null reservation. The returned list is unmodifiable.
     */
    @Nullable
    private static List<TalismanTerrainCarveReservation> reserveTerrain(
            ServerLevel level, LivingEntity caster, List<Vec3> branches,
            float multiplier, int branchBudget, boolean preserveTerrain) {
        List<TalismanTerrainCarveReservation> reserved =
                new ArrayList<>(branches.size());
        for (Vec3 branch : branches) {
            if (preserveTerrain) {
                reserved.add(TalismanTerrainCarveReservation.accepted(null));
                continue;
            }
            TalismanTerrainCarveReservation reservation =
                    TalismanTerrainCarveSavedData.schedule(
                            level, caster, branch, multiplier, branchBudget);
            if (!reservation.admitted()) {
                reserved.forEach(value ->
                        TalismanTerrainCarveSavedData.cancel(level, value));
                return null;
            }
            reserved.add(reservation);
        }
        return List.copyOf(reserved);
    }

    /**
     * Has no side effects. The terrain total is computed in long so the per-branch budget times
     * the branch count cannot overflow int; a total above Integer.MAX_VALUE fails the check.
     */
    static boolean canExecute(ServerLevel level,
                              LivingEntity caster,
                              Vec3 center,
                              Vec3 direction,
                              CompiledTalismanOperation.Explosion operation) {
        if (level == null || operation == null
                || !TalismanExecutor.finite(center)
                || !TalismanExecutor.finite(direction)
                || !Float.isFinite(operation.radius())
                || operation.radius() <= 0.0F) {
            return false;
        }
        List<Vec3> branches = branches(
                center, direction, operation.radius(), operation.splitApplications());
        boolean preserveTerrain = operation.modifiers()
                .has(TalismanEvolutionType.PRESERVE_TERRAIN);
        long totalTerrainBudget =
                (long) TalismanExecutor.terrainMutationBudget(
                        operation.destructionMultiplier()) * branches.size();
        return allFootprintsLoaded(level, branches, operation.radius())
                && totalTerrainBudget <= Integer.MAX_VALUE
                && (preserveTerrain
                || TalismanTerrainCarveSavedData.canScheduleBatch(
                        level, caster, branches,
                        operation.destructionMultiplier(),
                        (int) totalTerrainBudget));
    }

    private static boolean allFootprintsLoaded(ServerLevel level,
                                               List<Vec3> branches,
                                               float radius) {
        for (Vec3 branch : branches) {
            if (!TalismanExplosionFootprint.isLoaded(level, branch, radius)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Each split generation replaces every point with three, so n applications give 3^n points,
     * and once n is 1 or more the center itself is dropped. right is perpendicular to forward and
     * world up, falling back to world X when forward is vertical; up completes the frame. With
     * radius 2, the spread is max(0.75, 1.3) = 1.3 in generation 0 and 2.0 in generation 1.
     */
    private static List<Vec3> branches(Vec3 center, Vec3 direction, float radius,
                                       int splitApplications) {
        List<Vec3> branches = List.of(center);
        Vec3 forward = TalismanExecutor.safeDirection(direction);
        Vec3 right = forward.m_82537_(new Vec3(0.0, 1.0, 0.0));
        if (right.m_82556_() < 1.0E-8) {
            right = forward.m_82537_(new Vec3(1.0, 0.0, 0.0));
        }
        right = TalismanExecutor.safeDirection(right);
        Vec3 up = TalismanExecutor.safeDirection(right.m_82537_(forward));
        for (int generation = 0; generation < splitApplications; generation++) {
            List<Vec3> next = new ArrayList<>(branches.size() * 3);
            double spread = Math.max(0.75, radius * (0.65 + generation * 0.35));
            for (Vec3 branch : branches) {
                // Left and right children lift by 20% of the spread, while the forward child dips
                // by 15%.
                next.add(branch.m_82549_(right.m_82490_(-spread))
                        .m_82549_(up.m_82490_(0.20 * spread)));
                next.add(branch.m_82549_(forward.m_82490_(spread))
                        .m_82549_(up.m_82490_(-0.15 * spread)));
                next.add(branch.m_82549_(right.m_82490_(spread))
                        .m_82549_(up.m_82490_(0.20 * spread)));
            }
            branches = List.copyOf(next);
        }
        return branches;
    }
}
