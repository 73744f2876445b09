/*
 * Absorbs incoming damage into a per-entity shield value, spending qi to top it up, and keeps a
 * set of physical barrier blocks around the shielded entity in line with a desired set.
 * triggerAndAbsorb drives a hit from start to end: it refreshes timestamps, reconciles the
 * barrier, deducts the absorbed amount, fires talisman triggers, shows the ripple and particles,
 * and removes or parks a depleted shield. While a dharma manifestation is active, the barrier is
 * rebuilt as a staged transaction that keeps committed predecessor coverage until the successor
 * completes. All state is held in static concurrent maps keyed by dimension, and the level-unload
 * subscriber drops that dimension's runtime entries.
 */
package com.teldavo.cultivation.event;
import com.teldavo.cultivation.cultivation.talisman.TalismanTriggerType;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.talisman.TalismanExecutionGuard;
import com.teldavo.cultivation.talisman.TalismanPassiveRouter;
import com.teldavo.cultivation.talisman.TalismanTriggerEventRuntime;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class PersonalSpiritShieldHandler {
    /**
     * Shield state per dimension and entity, created lazily by triggerAndAbsorb through
     * computeIfAbsent; off the server the entry is simply removed once the shield reaches zero.
     */
    private static final Map<ShieldKey, ShieldState> SHIELDS = new ConcurrentHashMap<>();
    // Ripple rate-limit is runtime state, never block-entity/persistent state.
    private static final Map<ShieldKey, RippleGate> PERSONAL_RIPPLE_GATES = new ConcurrentHashMap<>();
    /**
     * A set of long values per dimension; the whole entry is dropped when a server level unloads.
     */
    private static final Map<ResourceKey<Level>, Set<Long>> READY_CHUNK_WORK =
            new ConcurrentHashMap<>();
    /**
     * Cleared for a dimension whenever any level of that dimension unloads, client or server,
     * using the dimension carried by ProjectileSweepKey.
     */
    private static final Map<ProjectileSweepKey, ProjectileSweepSnapshot> VANILLA_PROJECTILE_SWEEPS =
            new ConcurrentHashMap<>();
    /**
     * Keyed like SHIELDS, so its entries are removed per dimension on unload in the same way.
     */
    private static final Map<ShieldKey, LivingMovementSnapshot> DHARMA_ACCEPTED_LIVING_POSITIONS =
            new ConcurrentHashMap<>();
    /**
     * Keyed by the entity object rather than a ShieldKey, so unload cleanup filters on the
     * dimension stored in each value instead.
     */
    private static final Map<LivingEntity, PendingLivingAdmission> DHARMA_PENDING_LIVING_ADMISSIONS =
            new ConcurrentHashMap<>();

    /**
     * Snapshot of one barrier pass, holding the coverage before the pass, the requested blocks,
     * the blocks held afterwards, and the blocks claimed and released during it. A new revision is
     * taken from state.barrierRevision only when a result is published.
     */
    public record BarrierUpdateResult(
            UUID shieldOwnerId,
            long revision,
            BarrierUpdateOutcome outcome,
            Vec3 targetCenter,
            Set<BlockPos> previousBlocks,
            Set<BlockPos> desiredBlocks,
            Set<BlockPos> activeBlocks,
            Set<BlockPos> claimedBlocks,
            Set<BlockPos> releasedBlocks) {
        /**
         * Every set goes through immutableBlockSet, including the Set.of() placeholders used by
         * the short-circuit and suppression paths.
         */
        public BarrierUpdateResult {
            previousBlocks = immutableBlockSet(previousBlocks);
            desiredBlocks = immutableBlockSet(desiredBlocks);
            activeBlocks = immutableBlockSet(activeBlocks);
            claimedBlocks = immutableBlockSet(claimedBlocks);
            releasedBlocks = immutableBlockSet(releasedBlocks);
        }
    }

    /**
     * In this code STABLE comes only from the low-shield dharma short-circuit, DEFERRED from the
     * deferral paths, and COMMITTED from completed reconciliation or suppression.
     */
    public enum BarrierUpdateOutcome { STABLE, COMMITTED, DEFERRED, REMOVED }

    /**
     * Record equality covers both fields, so the same entity UUID in two dimensions maps to two
     * independent shield states.
     */
    private record ShieldKey(
            net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension,
            UUID entityId) {
    }

    /**
     * Returns how much of incomingDamage the shield absorbed, with 0 meaning none. Example without
     * qi: shieldValue 5 against 12 damage gives capacity 5, the shield drops to 0 and is flagged
     * broken, the depleted shield is removed or parked, and 5 is returned.
     */
    private static float triggerAndAbsorb(
            LivingEntity target,
            float incomingDamage,
            Vec3 impactNormal,
            boolean melee,
            boolean allowPartial,
            Entity attackSource,
            LivingEntity fallbackAttacker) {
        // Rejects NaN, infinite, zero and negative damage, and targets without the shield enabled,
        // before any state is created.
        if (!Float.isFinite(incomingDamage) || incomingDamage <= 0.0F || !hasPersonalShieldEnabled(target)) {
            return 0.0F;
        }
        // When partial absorption is not allowed, the hit must be fully coverable or nothing is
        // absorbed and no state is touched.
        if (!allowPartial && !canCoverAfterTrigger(target, incomingDamage)) {
            return 0.0F;
        }
        ShieldKey key = key(target);
        ShieldState state = SHIELDS.computeIfAbsent(key, ignored -> new ShieldState());
        // Clamps the stored value before any spending or deduction happens.
        clampShieldValue(target, state);
        boolean dharmaActive = DharmaBodyManifestationHandler.hasActiveState(target);
        // The && short-circuits, so qi is never spent while a dharma manifestation is active; in
        // that case only the existing shield value can absorb.
        boolean paid = !dharmaActive && spendQi(target, 10L);
        if (paid) {
            addShieldValue(target, state, 20.0);
        } else if (state.shieldValue <= 0.0) {
            if (target.m_9236_() instanceof ServerLevel serverLevel) {
                if (dharmaActive) {
                    parkDepletedDharmaShield(serverLevel, key, target, state);
                } else {
                    removeShield(serverLevel, key, state);
                }
            } else {
                SHIELDS.remove(key);
            }
            return 0.0F;
        }
        // safeNormal is given a fallback vector from the target for an unusable impact normal.
        state.normal = safeNormal(impactNormal, target.m_20154_());
        // Timestamps and barrier reconciliation run only on the server and always before the
        // damage is deducted.
        if (target.m_9236_() instanceof ServerLevel serverLevel) {
            long now = serverLevel.m_46467_();
            if (state.lastUpkeepTick <= 0L) {
                // First trigger after insertion has no measurable upkeep interval yet.
                state.lastUpkeepTick = now;
            }
            state.lastTouchedTick = now;
            state.lastOwnerObservedTick = now;
            // Reconciles barrier blocks and resolves dharma living collisions for the current
            // position before the hit is applied.
            updatePersonalBarrierBlocksAndLivingCollisions(serverLevel, key, target, state);
        }
        // Absorption is capped by both the hit and the remaining shield: 12 damage against 30
        // shield absorbs 12 and leaves 18.
        float capacity = (float) Math.min(incomingDamage, state.shieldValue);
        // Guards against a shield value that is no longer positive at this point; the shield is
        // cleaned up and nothing is absorbed.
        if (capacity <= 0.0F) {
            if (target.m_9236_() instanceof ServerLevel serverLevel) {
                removeShield(serverLevel, key, state);
            } else {
                SHIELDS.remove(key);
            }
            return 0.0F;
        }
        double shieldBefore = state.shieldValue;
        state.shieldValue = Math.max(0.0, state.shieldValue - capacity);
        // Broken is true only when this call moved the value from positive to zero.
        boolean broken = shieldBefore > 0.0 && state.shieldValue <= 0.0;
        notifyNpcAttacker(target, attackSource, fallbackAttacker);
        // Talisman triggers fire after the deduction, so the broken flag reflects this hit.
        offerPersonalShieldTrigger(target, attackSource, broken);
        if (target.m_9236_() instanceof ServerLevel serverLevel) {
            // Status is synced only while shield remains; a depleted shield goes through the
            // removal or parking below instead.
            if (state.shieldValue > 0.0) {
                syncShieldStatus(serverLevel, target, state, true);
            }
            // The ripple is placed at a contact point on the barrier, the normal is replaced by
            // the surface normal there, and both are stored on the state for later use.
            Vec3 ripplePoint = resolvePersonalRippleContact(serverLevel, state, target, state.normal);
            state.normal = personalRippleSurfaceNormal(state, target, ripplePoint, state.normal);
            state.lastBarrierContact = ripplePoint;
            emitPersonalBarrierRipple(serverLevel, key, ripplePoint, state.normal, attackSource);
        }
        spawnImpactParticles(target, state.normal, capacity, melee);
        if (melee) {
            applyMeleeShockwave(target);
        }
        // Repeats the depletion cleanup from the unpaid branch, now after the ripple and particles
        // for the breaking hit have been emitted.
        if (state.shieldValue <= 0.0) {
            if (target.m_9236_() instanceof ServerLevel serverLevel) {
                if (dharmaActive) {
                    parkDepletedDharmaShield(serverLevel, key, target, state);
                } else {
                    removeShield(serverLevel, key, state);
                }
            } else {
                SHIELDS.remove(key);
            }
        }
        return capacity;
    }

    /**
     * Offers talisman triggers for a shielded hit on a server player only.
     */
    private static void offerPersonalShieldTrigger(LivingEntity target, Entity source, boolean broken) {
        // Skipped while a talisman execution context is active or when the source descends from a
        // talisman, so talisman effects do not raise these triggers themselves.
        if (!(target instanceof ServerPlayer player) || !(target.m_9236_() instanceof ServerLevel level)
                || TalismanExecutionGuard.currentContext() != null
                || TalismanPassiveRouter.isTalismanDescendantEntity(source)) {
            return;
        }
        // A null attacker is still allowed through; only a resolved attacker that cannot contest
        // this shield suppresses the trigger.
        LivingEntity attacker = combatOwnerOf(level, source);
        if (attacker != null && !canContestPersonalShield(level, target, attacker)) {
            return;
        }
        // A break is always offered, even with a null attacker, while SUCCESSFUL_GUARD needs a
        // resolved attacker.
        if (broken) {
            TalismanTriggerEventRuntime.offerShieldBroken(player, attacker);
        } else if (attacker != null) {
            TalismanPassiveRouter.offerServerEvent(player, TalismanTriggerType.SUCCESSFUL_GUARD, attacker);
        }
    }

    /**
     * Has two modes. With dharma active, the geometry is rebuilt when shouldRefreshDharmaGeometry
     * says so; otherwise pending local repairs and retries run. Without dharma, any dharma staging
     * and geometry are cleared and the barrier is either suppressed or reconciled
     * non-transactionally.
     */
    private static BarrierUpdateResult updatePersonalBarrierBlocks(
            ServerLevel level,
            ShieldKey key,
            LivingEntity target,
            ShieldState state) {
        if (DharmaBodyManifestationHandler.hasActiveState(target)) {
            DharmaBodyProtectionGeometry.GeometryKey geometryKey =
                    DharmaBodyProtectionGeometry.cacheKey(target);
            long now = level.m_46467_();
            boolean refreshGeometry = shouldRefreshDharmaGeometry(target, state, geometryKey, now);
            if (refreshGeometry) {
                // A geometry change drops the pending staging transaction before building the new one.
                rollbackDharmaStaging(level, key, state);
                clearDharmaRepairQueues(state);
                DharmaBodyProtectionGeometry geometry = DharmaBodyProtectionGeometry.of(target);
                DharmaBodyProtectionGeometry.ShellMetrics metrics = geometry.shellMetrics(target);
                // Sets the earliest tick at which a small movement drift can trigger another
                // rebuild.
                state.nextDharmaMovementRefreshTick = now + 10L;
                // Over-budget geometry is remembered under its key so the same key is not rebuilt
                // again, retries are disabled, and a DEFERRED result is reported while the current
                // blocks stay in place.
                if (metrics.budgetReached() || !dharmaDestinationFitsBucketBudget(metrics.blocks())) {
                    state.dharmaRejectedGeometryKey = geometryKey;
                    state.dharmaBarrierNeedsRetry = false;
                    state.nextDharmaBarrierRetryTick = Long.MAX_VALUE;
                    clearDharmaRepairQueues(state);
                    return deferDharmaBarrierUpdate(key, target, state, metrics.blocks());
                }
                state.dharmaRejectedGeometryKey = null;
                state.dharmaGeometryKey = geometryKey;
                state.dharmaBarrierGeometry = geometry;
                state.dharmaDesiredBarrierBlocks = metrics.blocks();
                // Marked for retry, although the reconcile call at the end of this branch clears
                // the flag again when it runs.
                state.dharmaBarrierNeedsRetry = true;
                state.nextDharmaBarrierRetryTick = now;
            }

            if (!refreshGeometry) {
                processDharmaLocalRepairs(level, key, state);
                if (state.dharmaBarrierNeedsRetry) {
                    // Retry the desired shell; the committed predecessor coverage is kept meanwhile.
                    state.dharmaBarrierNeedsRetry = false;
                    return reconcilePhysicalBarrierBlocks(level, key, target, state,
                            state.dharmaDesiredBarrierBlocks, true);
                }
                // With nothing to rebuild or retry, the previous result is returned unchanged and
                // no revision is taken.
                return state.lastBarrierUpdate;
            }

            return reconcilePhysicalBarrierBlocks(level, key, target, state,
                    state.dharmaDesiredBarrierBlocks, true);
        }

        // Leaving dharma mode drops any staged successor and its geometry before the plain barrier
        // takes over.
        rollbackDharmaStaging(level, key, state);
        clearDharmaBarrierGeometry(state);

        if (!usesPhysicalBarrierBlocks(target)) {
            return suppressPhysicalBarrierBlocks(level, key, target, state);
        }

        // Passing false makes unloaded chunks and unclaimable solid blocks non-transactional: they
        // are skipped without queuing repairs.
        return reconcilePhysicalBarrierBlocks(level, key, target, state,
                computePersonalBarrierBlocks(target), false);
    }

    /**
     * Wraps the barrier update and runs the dharma living-collision pass, marking a full sweep
     * when the update changed the barrier.
     */
    private static BarrierUpdateResult updatePersonalBarrierBlocksAndLivingCollisions(
            ServerLevel level,
            ShieldKey key,
            LivingEntity target,
            ShieldState state) {
        // With dharma active, no geometry built yet and the shield under 10% of its maximum (say
        // 15 of 200, against a threshold of 20), no barrier is built. The returned STABLE result
        // is never published and takes no new revision.
        if (state.dharmaBarrierGeometry == null
                && DharmaBodyManifestationHandler.hasActiveState(target)
                && state.shieldValue < maximumShieldValue(target) * 0.10) {
            state.dharmaLivingEgressUntil.clear();
            return new BarrierUpdateResult(
                    key.entityId(), state.barrierRevision, BarrierUpdateOutcome.STABLE,
                    centerOf(target), Set.of(), Set.of(), Set.of(), Set.of(), Set.of());
        }
        // The revision and geometry are captured before the update so the collision pass can tell
        // whether this update changed the barrier.
        long barrierRevisionBeforeUpdate = state.barrierRevision;
        DharmaBodyProtectionGeometry geometryBeforeUpdate = state.dharmaBarrierGeometry;
        BarrierUpdateResult result = updatePersonalBarrierBlocks(level, key, target, state);
        resolveDharmaLivingCollisions(level, key, target, state, dharmaLivingSweepRequired(
                barrierRevisionBeforeUpdate, state.barrierRevision,
                geometryBeforeUpdate, state.dharmaBarrierGeometry));
        return result;
    }

    private static boolean dharmaLivingSweepRequired(
            long barrierRevisionBeforeUpdate,
            long barrierRevisionAfterUpdate,
            DharmaBodyProtectionGeometry geometryBeforeUpdate,
            DharmaBodyProtectionGeometry geometryAfterUpdate) {
        // Geometry is compared by reference, so any newly built geometry object counts as a change
        // even if its shape is the same.
        return barrierRevisionAfterUpdate != barrierRevisionBeforeUpdate
                || geometryAfterUpdate != geometryBeforeUpdate;
    }

    /**
     * The checks run in order: a rejected key never refreshes; a missing key, a new scale bucket
     * or a new phase always refreshes; with no stored geometry nothing refreshes; after that,
     * anchor drift decides.
     */
    private static boolean shouldRefreshDharmaGeometry(
            LivingEntity target,
            ShieldState state,
            DharmaBodyProtectionGeometry.GeometryKey geometryKey,
            long now) {
        if (geometryKey.equals(state.dharmaRejectedGeometryKey)) {
            return false;
        }
        DharmaBodyProtectionGeometry.GeometryKey previous = state.dharmaGeometryKey;
        if (previous == null) {
            return true;
        }
        if (previous.scaleBucket() != geometryKey.scaleBucket()) {
            return true;
        }
        if (previous.phase() != geometryKey.phase()) {
            return true;
        }
        DharmaBodyProtectionGeometry previousGeometry = state.dharmaBarrierGeometry;
        if (previousGeometry == null) {
            return false;
        }

        double anchorDisplacement = previousGeometry.playerAnchorDriftSqr(target);
        // A squared drift of 64 or more forces a rebuild regardless of the movement refresh tick.
        if (anchorDisplacement >= 64.0) {
            return true;
        }

        // Smaller drifts refresh only past a scale-relative threshold and not before the
        // movement refresh tick.
        double continuousThreshold = 1.25 * previousGeometry.scale();
        // Example: scale 2 gives a threshold of 2.5 and a squared threshold of 6.25, so a squared
        // drift of 7 rebuilds once now reaches nextDharmaMovementRefreshTick.
        return anchorDisplacement >= continuousThreshold * continuousThreshold
                && now >= state.nextDharmaMovementRefreshTick;
    }

    /**
     * Walks the desired positions, keeping barrier blocks that are still intact, claiming new
     * ones, recording terrain contacts and noting unloaded or blocked positions. It then decides
     * whether to commit and release obsolete coverage or defer, updates the dharma staging and
     * committed sets, and publishes a result only on a change or a new deferral.
     */
    private static BarrierUpdateResult reconcilePhysicalBarrierBlocks(
            ServerLevel level,
            ShieldKey key,
            LivingEntity target,
            ShieldState state,
            Set<BlockPos> desired,
            boolean deferSharedAcrossUnloadedDestination) {
        // Copies are taken because the loop below changes placedBarrierBlocks and the terrain
        // contacts.
        Set<BlockPos> previous = new LinkedHashSet<>(state.placedBarrierBlocks);
        Set<BlockPos> previousTerrain = new LinkedHashSet<>(state.dharmaTerrainContactBlocks);
        if (deferSharedAcrossUnloadedDestination
                && state.dharmaCommittedBarrierBlocks.isEmpty()
                && state.dharmaStagingBarrierBlocks.isEmpty()
                && state.dharmaCommittedTerrainContactBlocks.isEmpty()
                && state.dharmaStagingTerrainContactBlocks.isEmpty()
                && (!previous.isEmpty() || !previousTerrain.isEmpty())) {
            // Migrate pre-existing physical coverage into the committed set so a later
            // successor pass does not release it while the successor is still staging.
            state.dharmaCommittedBarrierBlocks.addAll(previous);
            state.dharmaCommittedTerrainContactBlocks.addAll(previousTerrain);
        }
        // The coverage that existed before this pass; a deferred pass later splits the held blocks
        // against it into committed and staging sets.
        Set<BlockPos> committedPredecessorCoverage =
                new LinkedHashSet<>(state.dharmaCommittedBarrierBlocks);
        committedPredecessorCoverage.addAll(state.dharmaCommittedTerrainContactBlocks);
        Set<BlockPos> claimed = new LinkedHashSet<>();
        boolean unloadedDestination = false;
        boolean commitBlocked = false;
        if (deferSharedAcrossUnloadedDestination) {
            // Dharma passes rebuild the repair queues from scratch during the loop below.
            clearDharmaRepairQueues(state);
        }
        for (BlockPos pos : desired) {
            // Chunk coordinates come from block x and z shifted right by 4, so 37 maps to 2 and -1
            // to -1. A null chunk is treated as unloaded.
            LevelChunk chunk = level.m_7726_().m_7131_(
                    pos.m_123341_() >> 4, pos.m_123343_() >> 4);
            if (deferSharedAcrossUnloadedDestination) {
                // Counts every desired position visited by a dharma pass.
                state.dharmaBarrierDesiredVisitCount++;
            }
            // A held position is kept untouched when its chunk is null, and kept after a
            // visibility check when the barrier block is still there; anything else falls through
            // to be claimed again.
            if (state.placedBarrierBlocks.contains(pos)) {
                if (chunk == null) {
                    continue;
                }
                if (chunk.m_8055_(pos).m_60713_(ModBlocks.PERSONAL_SPIRIT_SHIELD_BARRIER.get())) {
                    ensureBarrierVerificationVisibility(level, pos, deferSharedAcrossUnloadedDestination);
                    continue;
                }
            }

            // The position is removed from the held set first, so it counts as held again only if
            // the claim below succeeds.
            removePlacedBarrierBlock(state, pos);
            // Positions failing either level check are dropped, including any terrain contact they
            // had.
            if (level.m_151570_(pos) || !level.m_6857_().m_61937_(pos)) {
                removeDharmaTerrainContactBlock(state, pos);
                continue;
            }
            if (chunk == null) {
                unloadedDestination = true;
                if (deferSharedAcrossUnloadedDestination) {
                    state.dharmaDeferredTransactionBlocks.add(pos.m_7949_());
                    // Retry this position once its chunk loads.
                    deferDharmaRepairUntilChunkLoad(state, pos);
                }
                continue;
            }
            if (claimPersonalBarrierBlock(level, key, state, pos, deferSharedAcrossUnloadedDestination)) {
                // A claimed barrier block replaces any terrain contact at the same position.
                removeDharmaTerrainContactBlock(state, pos);
                claimed.add(pos.m_7949_());
            } else if (chunk.m_8055_(pos).m_60795_()) {
                // An air position that could not be claimed fails the transaction; it is
                // queued for repair while the predecessor coverage is kept.
                removeDharmaTerrainContactBlock(state, pos);
                commitBlocked = true;
                if (deferSharedAcrossUnloadedDestination) {
                    state.dharmaDeferredTransactionBlocks.add(pos.m_7949_());
                    queueDharmaRepair(state, pos, false);
                }
            } else {
                if (deferSharedAcrossUnloadedDestination) {
                    if (!addDharmaTerrainContactBlock(state, pos)) {
                        commitBlocked = true;
                        state.dharmaDeferredTransactionBlocks.add(pos.m_7949_());
                    }
                    queueDharmaRepair(state, pos, false);
                }
            }
        }
        // Every dharma pass ends the retry cycle; deferred positions come back through the
        // chunk-load and repair queues.
        if (deferSharedAcrossUnloadedDestination) {
            state.dharmaBarrierNeedsRetry = false;
            state.nextDharmaBarrierRetryTick = Long.MAX_VALUE;
        }
        // Desired positions actually held after the loop, as barrier blocks or terrain contacts.
        Set<BlockPos> committedDesired = new LinkedHashSet<>(state.placedBarrierBlocks);
        committedDesired.addAll(state.dharmaTerrainContactBlocks);
        committedDesired.retainAll(desired);
        // Earlier coverage the new shape no longer wants.
        Set<BlockPos> obsolete = new LinkedHashSet<>(previous);
        obsolete.addAll(previousTerrain);
        obsolete.removeAll(desired);
        boolean previousBarrierEmpty = previous.isEmpty() && previousTerrain.isEmpty();
        boolean transactionIncomplete = unloadedDestination || commitBlocked;
        boolean deferred;
        // Example: previous {A,B}, desired {B,C}, with C's chunk unloaded. obsolete is {A} and the
        // pass is incomplete, so it defers and A is kept. Non-dharma mode also requires that
        // nothing was claimed; if C had been claimed, it commits and releases A.
        if (deferSharedAcrossUnloadedDestination) {
            // Dharma transactions defer only while obsolete predecessor coverage still exists
            // and the successor could not be completed.
            deferred = previousBarrierEmpty
                    ? committedDesired.isEmpty() && transactionIncomplete
                    : !obsolete.isEmpty() && transactionIncomplete;
        } else {
            deferred = previousBarrierEmpty
                    ? committedDesired.isEmpty() && transactionIncomplete
                    : !obsolete.isEmpty() && claimed.isEmpty() && transactionIncomplete;
        }
        Set<BlockPos> released = new LinkedHashSet<>();
        // Obsolete coverage is dropped only on commit. Only barrier blocks are listed as released;
        // terrain contacts are removed without a record.
        if (!deferred) {
            for (BlockPos oldPos : previous) {
                if (!desired.contains(oldPos)) {
                    releasePersonalBarrierBlock(level, key, state, oldPos);
                    released.add(oldPos.m_7949_());
                }
            }
            for (BlockPos oldPos : previousTerrain) {
                if (!desired.contains(oldPos)) {
                    removeDharmaTerrainContactBlock(state, oldPos);
                }
            }
        }
        if (deferSharedAcrossUnloadedDestination) {
            // On deferral, staging gets the held blocks outside the predecessor coverage and
            // committed keeps only the held predecessor blocks. On commit, staging is emptied and
            // committed becomes everything held.
            if (deferred) {
                state.dharmaStagingBarrierBlocks.clear();
                state.dharmaStagingBarrierBlocks.addAll(state.placedBarrierBlocks);
                state.dharmaStagingBarrierBlocks.removeAll(committedPredecessorCoverage);
                state.dharmaStagingTerrainContactBlocks.clear();
                state.dharmaStagingTerrainContactBlocks.addAll(state.dharmaTerrainContactBlocks);
                state.dharmaStagingTerrainContactBlocks
                        .removeAll(committedPredecessorCoverage);

                Set<BlockPos> committedPhysical = new LinkedHashSet<>(state.placedBarrierBlocks);
                committedPhysical.retainAll(committedPredecessorCoverage);
                state.dharmaCommittedBarrierBlocks.clear();
                state.dharmaCommittedBarrierBlocks.addAll(committedPhysical);
                Set<BlockPos> committedTerrain = new LinkedHashSet<>(state.dharmaTerrainContactBlocks);
                committedTerrain.retainAll(committedPredecessorCoverage);
                state.dharmaCommittedTerrainContactBlocks.clear();
                state.dharmaCommittedTerrainContactBlocks.addAll(committedTerrain);
            } else {
                state.dharmaStagingBarrierBlocks.clear();
                state.dharmaStagingTerrainContactBlocks.clear();
                state.dharmaCommittedBarrierBlocks.clear();
                state.dharmaCommittedBarrierBlocks.addAll(state.placedBarrierBlocks);
                state.dharmaCommittedTerrainContactBlocks.clear();
                state.dharmaCommittedTerrainContactBlocks.addAll(state.dharmaTerrainContactBlocks);
            }
        }
        Set<BlockPos> active = new LinkedHashSet<>(state.placedBarrierBlocks);
        Set<BlockPos> activeTerrain = new LinkedHashSet<>(state.dharmaTerrainContactBlocks);
        boolean activeCoverageChanged = !active.equals(previous)
                || !activeTerrain.equals(previousTerrain);
        boolean structuralChange = activeCoverageChanged
                || !claimed.isEmpty()
                || !released.isEmpty();
        // With no change, no deferral and no pending DEFERRED result, the last result is returned
        // as is, which is null if nothing has been published yet.
        if (!deferred && !structuralChange
                && (state.lastBarrierUpdate == null
                || state.lastBarrierUpdate.outcome() != BarrierUpdateOutcome.DEFERRED)) {
            return state.lastBarrierUpdate;
        }

        Vec3 targetCenter = centerOf(target);
        BarrierUpdateResult previousResult = state.lastBarrierUpdate;
        // A repeated deferral with an unchanged center (within 1.0E-8 by m_82557_), the same
        // desired set and the same held set reuses the previous result, so no new revision is
        // taken.
        if (deferred && !structuralChange && previousResult != null
                && previousResult.outcome() == BarrierUpdateOutcome.DEFERRED
                && previousResult.targetCenter().m_82557_(targetCenter) <= 1.0E-8
                && previousResult.desiredBlocks().equals(desired)
                && previousResult.activeBlocks().equals(active)) {
            return previousResult;
        }

        BarrierUpdateOutcome outcome = deferred
                ? BarrierUpdateOutcome.DEFERRED : BarrierUpdateOutcome.COMMITTED;
        // The revision is pre-incremented, so each published result carries a revision greater
        // than any earlier one.
        BarrierUpdateResult result = new BarrierUpdateResult(
                key.entityId(), ++state.barrierRevision, outcome, targetCenter,
                previous, desired, active, claimed, released);
        publishBarrierUpdate(state, result);
        return result;
    }

    /**
     * Reports a deferral without touching any blocks: the previous and active sets are both the
     * current held blocks, and nothing is claimed or released. An identical earlier deferral is
     * reused as is.
     */
    private static BarrierUpdateResult deferDharmaBarrierUpdate(
            ShieldKey key,
            LivingEntity target,
            ShieldState state,
            Set<BlockPos> attemptedDesired) {
        Set<BlockPos> active = new LinkedHashSet<>(state.placedBarrierBlocks);
        BarrierUpdateResult previous = state.lastBarrierUpdate;
        if (previous != null
                && previous.outcome() == BarrierUpdateOutcome.DEFERRED
                && previous.targetCenter().m_82557_(centerOf(target)) <= 1.0E-8
                && previous.desiredBlocks().equals(attemptedDesired)
                && previous.activeBlocks().equals(active)) {
            return previous;
        }
        BarrierUpdateResult result = new BarrierUpdateResult(
                key.entityId(), ++state.barrierRevision, BarrierUpdateOutcome.DEFERRED,
                centerOf(target), active, attemptedDesired, active, Set.of(), Set.of());
        publishBarrierUpdate(state, result);
        return result;
    }

    /**
     * Releases every held barrier block and reports them as both the previous and released sets
     * under a COMMITTED outcome; when none are held, the last result is returned without a new
     * revision.
     */
    private static BarrierUpdateResult suppressPhysicalBarrierBlocks(
            ServerLevel level,
            ShieldKey key,
            LivingEntity target,
            ShieldState state) {
        if (state.placedBarrierBlocks.isEmpty()) {
            return state.lastBarrierUpdate;
        }
        Set<BlockPos> previous = new LinkedHashSet<>(state.placedBarrierBlocks);
        for (BlockPos pos : previous) {
            releasePersonalBarrierBlock(level, key, state, pos);
        }
        BarrierUpdateResult result = new BarrierUpdateResult(
                key.entityId(), ++state.barrierRevision, BarrierUpdateOutcome.COMMITTED,
                centerOf(target), previous, Set.of(), Set.of(), Set.of(), previous);
        publishBarrierUpdate(state, result);
        return result;
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        // Projectile sweeps and dharma living maps are cleared for any unloading level of the
        // dimension, while ripple gates and ready-chunk work are cleared only for server levels.
        if (event.getLevel() instanceof Level level) {
            if (level instanceof ServerLevel) {
                PERSONAL_RIPPLE_GATES.keySet().removeIf(key -> key.dimension().equals(level.m_46472_()));
                // The ready-chunk index is per dimension; drop it when the level unloads.
                READY_CHUNK_WORK.remove(level.m_46472_());
            }
            VANILLA_PROJECTILE_SWEEPS.keySet().removeIf(key -> key.dimension().equals(level.m_46472_()));
            DHARMA_ACCEPTED_LIVING_POSITIONS.keySet().removeIf(key -> key.dimension().equals(level.m_46472_()));
            // Pending admissions are keyed by entity, so the dimension recorded in each value
            // selects what to drop.
            DHARMA_PENDING_LIVING_ADMISSIONS.entrySet().removeIf(entry ->
                    entry.getValue().dimension().equals(level.m_46472_()));
        }
    }

}
