/*
 * Settles a fireball talisman projectile's impact on the server. canResolve is a check with no
 * side effects. resolve repeats those checks, reserves a terrain carve (skipped under
 * PRESERVE_TERRAIN) and passes to resolveAdmittedImpact, which damages sect barriers, settles
 * personal shields, applies pull, records target health, detonates inside scoped markers, and then
 * runs evolution hit effects and ignition. A failed detonation cancels the terrain reservation, so
 * no carve is left behind without a blast. resolvePersonalShieldImpact is a separate path for a
 * direct shield hit that only damages that barrier and plays feedback. Explosion power, derived
 * from AREA_PLUS_HALF applications, sizes every radius along the way.
 */
package com.teldavo.cultivation.talisman;

import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.talisman.TalismanEvolutionType;
import com.teldavo.cultivation.entity.summon.SummonOwnerRules;
import com.teldavo.cultivation.entity.talisman.TalismanProjectileEntity;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import com.teldavo.cultivation.event.SectCombatHandler;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.event.SoulStateHandler;
import com.teldavo.cultivation.event.SpellExplosionMarker;
import com.teldavo.cultivation.util.SpellScalingHelper;
import com.teldavo.cultivation.util.SpellTerrainDestructionHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Resolves a fireball talisman impact: barrier and shield settlement, terrain reservation,
 * detonation, and ignition of nearby targets and blocks.
 */
final class TalismanFireballImpactRuntime {
    /**
     * Power with no AREA_PLUS_HALF applications; explosionPower also uses it as the lower clamp
     * bound.
     */
    private static final float BASE_EXPLOSION_POWER = 2.0F;
    /**
     * Passed to the per-target ignition call in igniteEligibleLiving.
     */
    private static final int IGNITE_SECONDS = 5;

    private TalismanFireballImpactRuntime() {
    }

    /**
     * True only when the projectile is in a server level, the center is finite, an owner exists,
     * the blast footprint is loaded, and terrain is either preserved or could be scheduled within
     * the budget. Unlike resolve, it does not check that the owner is in the same level or may use
     * ordinary talismans, so true here does not guarantee that resolve succeeds.
     */
    static boolean canResolve(TalismanProjectileEntity projectile, Vec3 center) {
        if (projectile == null
                || !(projectile.m_9236_() instanceof ServerLevel level)
                || !TalismanExecutor.finite(center)) {
            return false;
        }
        LivingEntity owner = projectile.ownerLiving();
        float power = explosionPower(projectile);
        int terrainBudget = TalismanExecutor.terrainMutationBudget(
                projectile.destructionMultiplier());
        return owner != null
                && TalismanExplosionFootprint.isLoaded(level, center, power)
                && (projectile.hasEvolution(TalismanEvolutionType.PRESERVE_TERRAIN)
                || TalismanTerrainCarveSavedData.canSchedule(level, owner, center,
                projectile.destructionMultiplier(), terrainBudget));
    }

    /**
     * Returns false with nothing changed when any gate fails. The terrain reservation is the first
     * step with a lasting effect. After it succeeds, resolveAdmittedImpact carries the impact
     * through and cancels the reservation itself if detonation fails.
     */
    static boolean resolve(TalismanProjectileEntity projectile, Vec3 center) {
        if (projectile == null
                || !(projectile.m_9236_() instanceof ServerLevel level)
                || !TalismanExecutor.finite(center)) {
            return false;
        }
        LivingEntity owner = projectile.ownerLiving();
        // The owner must be in the projectile's level, because every later query and effect runs
        // in that level.
        if (owner == null || owner.m_9236_() != level
                || !TalismanExecutor.canUseOrdinaryTalisman(owner)) {
            return false;
        }
        int terrainBudget = TalismanExecutor.terrainMutationBudget(
                projectile.destructionMultiplier());
        if (!canAdmitImpact(level, owner, projectile, center, terrainBudget)) {
            return false;
        }
        // PRESERVE_TERRAIN yields an accepted reservation holding null, so no carve is scheduled,
        // yet the admitted check below and any later cancel treat both cases the same way.
        TalismanTerrainCarveReservation terrain = projectile.hasEvolution(
                TalismanEvolutionType.PRESERVE_TERRAIN)
                ? TalismanTerrainCarveReservation.accepted(null)
                : TalismanTerrainCarveSavedData.schedule(level, owner, center,
                projectile.destructionMultiplier(), terrainBudget);
        // schedule can still refuse after canAdmitImpact passed, so its own result decides.
        if (!terrain.admitted()) {
            return false;
        }
        resolveAdmittedImpact(level, owner, projectile, center, terrain);
        return true;
    }

    /**
     * The hit must be flagged as a personal shield and have a finite position, and the owner must
     * pass the same checks as in resolve. If consuming the barrier hit with the fireball barrier
     * damage fails, false is returned and no particle or sound plays.
     */
    static boolean resolvePersonalShieldImpact(
            TalismanProjectileEntity projectile,
            SectProtectionDomeHandler.BarrierHit directShieldHit) {
        if (projectile == null
                || !(projectile.m_9236_() instanceof ServerLevel level)
                || directShieldHit == null
                || !directShieldHit.isPersonalShield()
                || !TalismanExecutor.finite(directShieldHit.hitPos())) {
            return false;
        }
        LivingEntity owner = projectile.ownerLiving();
        if (owner == null || owner.m_9236_() != level
                || !TalismanExecutor.canUseOrdinaryTalisman(owner)) {
            return false;
        }
        if (!SectProtectionDomeHandler.consumeProjectileBarrierHit(
                level,
                directShieldHit,
                TalismanExecutor.fireballBarrierDamage(projectile),
                projectile)) {
            return false;
        }
        // A direct shield hit only damages the barrier: no terrain mutation, ignition,
        // or explosion entity effects happen here.
        Vec3 center = directShieldHit.hitPos();
        // A single particle at the hit point, with zero spread and speed.
        level.m_8767_(ParticleTypes.f_123813_,
                center.f_82479_, center.f_82480_, center.f_82481_,
                1, 0.0, 0.0, 0.0, 0.0);
        // Passes the projectile's sound group id, as resolveAdmittedImpact does, so both impact
        // paths key playSoundOnce the same way.
        QuietTalismanExplosion.playSoundOnce(level, center, projectile.soundGroupId());
        return true;
    }

    /**
     * The loaded-footprint and terrain-schedulability part of canResolve, used by resolve after
     * its owner checks.
     */
    private static boolean canAdmitImpact(ServerLevel level, LivingEntity owner,
            TalismanProjectileEntity projectile, Vec3 center, int terrainBudget) {
        return TalismanExplosionFootprint.isLoaded(level, center,
                explosionPower(projectile))
                && (projectile.hasEvolution(TalismanEvolutionType.PRESERVE_TERRAIN)
                || TalismanTerrainCarveSavedData.canSchedule(level, owner, center,
                projectile.destructionMultiplier(), terrainBudget));
    }

    /**
     * Returns nothing, so a failed detonation is handled here by cancelling the reservation before
     * any hit effects run.
     */
    private static void resolveAdmittedImpact(ServerLevel level, LivingEntity owner,
            TalismanProjectileEntity projectile, Vec3 center,
            TalismanTerrainCarveReservation terrain) {
        float power = explosionPower(projectile);
        boolean preserveTerrain = projectile.hasEvolution(TalismanEvolutionType.PRESERVE_TERRAIN);
        // The touch radius is the larger of power + 2 and either power + 1 (terrain preserved) or
        // terrain radius + 1. For example, power 3 with PRESERVE_TERRAIN gives max(5, 4) = 5;
        // without it, the terrain radius decides once it exceeds 4.
        SectProtectionDomeHandler.onSpellAreaTouchedBarrier(
                level, center,
                Math.max(power + 2.0,
                        preserveTerrain ? power + 1.0
                                : TalismanExecutor.terrainRadius(projectile.destructionMultiplier()) + 1.0),
                owner, TalismanExecutor.fireballBarrierDamage(projectile));
        // Product of the projectile's multiplier, its inherited reflection factor and the owner's
        // FIREBALL scaling; it reaches the damage marker unclamped.
        float exactDamageMultiplier = projectile.damageMultiplier()
                * projectile.inheritedReflectionMultiplier()
                * (float) SpellScalingHelper.damageMultiplier(owner, Spell.FIREBALL);
        // For shield settlement only, a non-finite product falls back to 1 and anything below 1 is
        // raised to 1, so a weak multiplier never shrinks shield damage below the base equivalent.
        float shieldDamageMultiplier = Float.isFinite(exactDamageMultiplier)
                ? Math.max(1.0F, exactDamageMultiplier) : 1.0F;
        // Base equivalent for this power times that multiplier times the BARRIER_DAMAGE_X2 factor,
        // computed in double and capped at Float.MAX_VALUE so the float cast cannot become
        // infinite.
        float shieldDamageEquivalent = (float) Math.min(
                Float.MAX_VALUE,
                (double) SpellExplosionMarker.conservativeVanillaDamageEquivalent(power)
                        * shieldDamageMultiplier
                        * TalismanExecutor.barrierDamageMultiplier(projectile.evolutionApplications(
                        TalismanEvolutionType.BARRIER_DAMAGE_X2)));

        // Personal shields are settled before payload damage and before terrain can change.
        Set<UUID> shieldResolvedOwners =
                PersonalSpiritShieldHandler.settlePersonalBarrierAreaHits(
                        level, center,
                        SpellExplosionMarker.vanillaEntityEffectRadius(power),
                        projectile, shieldDamageEquivalent,
                        target -> eligibleExplosionTarget(owner, target));

        // Pull runs after shield settlement so it receives the settled owner ids. It also runs
        // before the health snapshot, so the snapshot's area query finds targets at their pulled
        // positions.
        if (projectile.pullApplications() > 0) {
            TalismanPullRuntime.pull(level, owner, center,
                    projectile.pullApplications(), shieldResolvedOwners);
        }
        // Health is recorded before detonation so afterDamage can compare against it;
        // shield-settled owners are left out.
        Map<LivingEntity, Float> blastHealthSnapshot = snapshotEligibleHealth(
                level, owner, center,
                SpellExplosionMarker.vanillaEntityEffectRadius(power),
                shieldResolvedOwners);

        boolean detonated = detonate(level, projectile, center, power,
                exactDamageMultiplier, shieldResolvedOwners);
        // A failed detonation releases the terrain reservation and skips the sound, hit effects
        // and ignition.
        if (!detonated) {
            TalismanTerrainCarveSavedData.cancel(level, terrain);
            return;
        }
        QuietTalismanExplosion.playSoundOnce(
                level, center, projectile.soundGroupId());
        // A snapshot target gets evolution hit effects if it still passes the same test used as
        // the query filter, or if its health fell. The boolean passed to afterDamage reports
        // whether health actually dropped.
        blastHealthSnapshot.forEach((target, healthBefore) -> {
            if (target.m_6084_() || target.m_21223_() < healthBefore) {
                TalismanEvolutionHitRuntime.afterDamage(
                        level, owner, projectile, target, healthBefore,
                        target.m_21223_() < healthBefore, center);
            }
        });
        // The requested radius is twice the power, raised to at least 3 inside
        // igniteEligibleLiving; shield-settled owners are skipped.
        igniteEligibleLiving(level, owner, center, power * 2.0, shieldResolvedOwners);
        // Block ignition is skipped entirely under PRESERVE_TERRAIN; the terrain radius plus 0.75
        // is later clamped into 2 to 4.
        if (!preserveTerrain) {
            igniteEligibleBlocks(level, owner, center,
                    TalismanExecutor.terrainRadius(projectile.destructionMultiplier()) + 0.75);
        }
    }

    /**
     * Three nested scopes wrap the explosion: the execution guard, the spell-explosion marker
     * carrying the shield-settled owners, and the fireball damage marker carrying the exact
     * multiplier. Try-with-resources closes them in reverse order even if detonate throws, so the
     * markers cover only this explosion.
     */
    private static boolean detonate(ServerLevel level,
            TalismanProjectileEntity projectile,
            Vec3 center,
            float power,
            float exactDamage,
            Set<UUID> shieldResolvedOwners) {
        try (TalismanExecutionGuard.Scope ignored = TalismanExecutionGuard.enter(
                projectile.executionContext());
                SpellExplosionMarker.Scope spell = SpellExplosionMarker.spellExplosion(
                        shieldResolvedOwners);
                TalismanFireballDamageMarker.Scope damage =
                        TalismanFireballDamageMarker.mark(projectile, exactDamage)) {
            return QuietTalismanExplosion.detonate(level, projectile, center, power,
                    shieldResolvedOwners);
        }
    }

    /**
     * Records the health of living, eligible targets around the center that were not already
     * settled by a personal shield. Callers run this before detonation.
     */
    static Map<LivingEntity, Float> snapshotEligibleHealth(ServerLevel level, LivingEntity owner,
            Vec3 center, double radius, Set<UUID> shieldResolvedOwners) {
        Map<LivingEntity, Float> snapshot = new HashMap<>();
        // The box extends from the center by the radius, never less than 1. Unlike
        // igniteEligibleLiving, no spherical distance filter follows, so targets in the box
        // corners are included.
        AABB bounds = new AABB(center, center)
                .m_82400_(Math.max(1.0, radius));
        for (LivingEntity target : level.m_6443_(LivingEntity.class, bounds,
                LivingEntity::m_6084_)) {
            // Skips the owner, owners already settled by a shield, and targets failing
            // eligibleExplosionTarget.
            if (target == owner || shieldResolvedOwners.contains(target.m_20148_())
                    || !eligibleExplosionTarget(owner, target)) {
                continue;
            }
            snapshot.put(target, target.m_21223_());
        }
        return snapshot;
    }

    private static void igniteEligibleLiving(ServerLevel level, LivingEntity owner, Vec3 center,
            double requestedRadius,
            Set<UUID> shieldResolvedOwners) {
        // Small or negative requests still ignite within 3 blocks.
        double radius = Math.max(3.0, requestedRadius);
        AABB bounds = new AABB(center, center)
                .m_82400_(radius);
        for (LivingEntity target : level.m_6443_(LivingEntity.class, bounds,
                LivingEntity::m_6084_)) {
            // The squared-distance test trims box corners to a sphere. The remaining checks match
            // eligibleExplosionTarget, plus the shield-settled exclusion.
            if (target == owner || target.m_20238_(center) > radius * radius
                    || shieldResolvedOwners.contains(target.m_20148_())
                    || !SoulStateHandler.canOrdinaryAffect(owner, target)
                    || SummonOwnerRules.isFriendlyTo(owner, target)
                    || !SectCombatHandler.canApplyOffensiveEffect(owner, target)
                    || SectProtectionDomeHandler.isEntityProtectedByOwnDome(target, owner)) {
                continue;
            }
            TalismanPassiveRouter.suppressTalismanObservableEdges(target);
            target.m_20254_(IGNITE_SECONDS);
        }
    }

    /**
     * Excludes the owner, targets friendly to it, targets covered by the owner's own dome, and
     * targets that soul-state or sect-combat rules forbid. snapshotEligibleHealth uses it here and
     * for the immediate-explosion runtime.
     */
    static boolean eligibleExplosionTarget(LivingEntity owner,
            LivingEntity target) {
        return target != owner
                && !SummonOwnerRules.isFriendlyTo(owner, target)
                && !SectProtectionDomeHandler.isEntityProtectedByOwnDome(target, owner)
                && SoulStateHandler.canOrdinaryAffect(owner, target)
                && SectCombatHandler.canApplyOffensiveEffect(owner, target);
    }

    private static void igniteEligibleBlocks(ServerLevel level, Entity caster, Vec3 center,
            double requestedRadius) {
        // Places no fire unless the game rule checked here is on and the caster may modify blocks.
        if (!level.m_46469_().m_46207_(GameRules.f_46132_)
                || !SpellTerrainDestructionHelper.canModifyBlocks(level, caster)) {
            return;
        }
        // Raised to at least 2, then capped at 4: a request of 0.9 gives 2, and 5.75 gives 4.
        double radius = Mth.m_14008_(Math.max(2.0, requestedRadius), 0.0, 4.0);
        List<BlockPos> candidates = collectFireCandidates(level, center, radius);
        // At most 16 fires, further limited by what the shared terrain mutation budget grants.
        // Because candidates are sorted nearest-first, the closest spots win when the grant is
        // short.
        int limit = TalismanTerrainMutationBudget.claimUpTo(
                level, Math.min(16, candidates.size()));
        for (int index = 0; index < limit; index++) {
            BlockPos firePos = candidates.get(index);
            BlockState fire =
                    BaseFireBlock.m_49245_(level, firePos);
            // Flag 3 combines the neighbour-update and client-notify block flags.
            SpellTerrainDestructionHelper.setBlock(level, firePos, fire, 3, caster);
        }
    }

    private static List<BlockPos> collectFireCandidates(
            ServerLevel level, Vec3 center, double radius) {
        // whole sets the half-size of the cube scanned around the center; the spherical test below
        // keeps only positions within the radius.
        int whole = Mth.m_14165_(radius);
        BlockPos min = BlockPos.m_274446_(center)
                .m_7918_(-whole, -whole, -whole);
        BlockPos max = BlockPos.m_274446_(center)
                .m_7918_(whole, whole, whole);
        List<BlockPos> candidates = new ArrayList<>();
        for (BlockPos cursor
                : BlockPos.m_121940_(min, max)) {
            // Squared distance is compared with radius squared, so no square root is needed.
            if (cursor.m_203198_(center.f_82479_, center.f_82480_, center.f_82481_)
                    > radius * radius) {
                continue;
            }
            BlockPos firePos = cursor.m_7949_();
            if (canPlaceFire(level, firePos)) {
                candidates.add(firePos);
            }
        }
        // The nearest-first order lets igniteEligibleBlocks keep the closest spots when its limit
        // cuts the list.
        candidates.sort(Comparator.comparingDouble(pos -> pos.m_203198_(
                center.f_82479_, center.f_82480_, center.f_82481_)));
        return candidates;
    }

    private static boolean canPlaceFire(ServerLevel level,
            BlockPos firePos) {
        // A fire spot needs itself, its neighbours and its support loaded. It must also pass the
        // state check on the spot, lie under no sect dome, have a breakable support, and pass the
        // fire block's placement check facing up.
        BlockPos support = firePos.m_7495_();
        return mutationNeighborhoodLoaded(level, firePos)
                && isBlockLoaded(level, support)
                && level.m_8055_(firePos).m_60795_()
                && !SectProtectionDomeHandler
                .isProtectedByAnySectProtectionDome(level, firePos)
                && SpellTerrainDestructionHelper
                .canBreakTerrainBlock(level, support)
                && BaseFireBlock.m_49255_(
                level, firePos, Direction.UP);
    }

    private static boolean isBlockLoaded(ServerLevel level, BlockPos pos) {
        // Loaded here means within the level's height range, passing the world-border check, and
        // with the chunk (block x and z shifted right by 4) returned non-null by the chunk source.
        return pos.m_123342_() >= level.m_141937_()
                && pos.m_123342_() < level.m_151558_()
                && level.m_6857_().m_61937_(pos)
                && level.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4) != null;
    }

    /**
     * Requires the position and each of its six direction neighbours to be loaded, so the
     * placement's immediate surroundings are loaded too.
     */
    private static boolean mutationNeighborhoodLoaded(ServerLevel level,
            BlockPos pos) {
        if (!isBlockLoaded(level, pos)) {
            return false;
        }
        for (Direction direction
                : Direction.values()) {
            if (!isBlockLoaded(level, pos.m_121945_(direction))) {
                return false;
            }
        }
        return true;
    }

    private static float explosionPower(TalismanProjectileEntity projectile) {
        // Multiplied by 1.5 per AREA_PLUS_HALF application, then clamped into 2 to 7: one
        // application gives 3, two give 4.5, three give 6.75, and four or more hit 7. A null
        // projectile gives 2.
        double result = BASE_EXPLOSION_POWER;
        int applications = projectile == null ? 0 : projectile.evolutionApplications(TalismanEvolutionType.AREA_PLUS_HALF);
        for (int index = 0; index < applications; index++) {
            result *= 1.5;
        }
        return (float) Mth.m_14008_(result, BASE_EXPLOSION_POWER, 7.0);
    }
}
