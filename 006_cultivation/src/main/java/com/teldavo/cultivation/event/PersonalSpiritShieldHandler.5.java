/*
 * Keeps per-entity personal spirit shield barriers in sync with the block positions each shield
 * should cover. It does this either as a stepwise job that runs one block per call or as a single
 * reconcile pass. Both paths claim barrier blocks at desired positions and record solid
 * non-barrier positions as terrain contact. When nothing stands in the way, they release positions
 * that are no longer desired. Otherwise they hold the old coverage and mark the result DEFERRED.
 * Each change is published as a BarrierUpdateResult with a bumped revision from the shared
 * ShieldState. Per-dimension caches are dropped when a level unloads.
 */
package com.teldavo.cultivation.event;
import com.teldavo.cultivation.entity.BeastCombatant;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModBlocks;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class PersonalSpiritShieldHandler {

  /**
   * A plain HashMap, unlike the maps below; it is cleared on unload only for server levels.
   */
  private static final Map<NativeHitKey, NativeCharge> NATIVE_CHARGES = new HashMap<>();
  /**
   * Live shield state per dimension and entity; a moving job checks that its state is still the
   * mapped one before each step.
   */
  private static final Map<ShieldKey, ShieldState> SHIELDS = new ConcurrentHashMap<>();
  private static final Map<ShieldKey, RippleGate> PERSONAL_RIPPLE_GATES = new ConcurrentHashMap<>();
  private static final Map<ResourceKey<Level>, Set<Long>> READY_CHUNK_WORK = new ConcurrentHashMap<>();
  private static final Map<ProjectileSweepKey, ProjectileSweepSnapshot>
      VANILLA_PROJECTILE_SWEEPS = new ConcurrentHashMap<>();
  private static final Map<ShieldKey, LivingMovementSnapshot> DHARMA_ACCEPTED_LIVING_POSITIONS =
      new ConcurrentHashMap<>();
  /**
   * Keyed by the entity object rather than a ShieldKey, so unload cleanup filters on the dimension
   * held in the value.
   */
  private static final Map<LivingEntity, PendingLivingAdmission> DHARMA_PENDING_LIVING_ADMISSIONS =
      new ConcurrentHashMap<>();

  /**
   * Snapshot of one barrier transaction: previous, desired and active coverage plus the positions
   * claimed and released in that step.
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
     * Every set component is replaced by the result of immutableBlockSet before it is stored,
     * whichever caller builds the record.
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
   * STABLE and REMOVED are never produced by the methods here; these produce COMMITTED or
   * DEFERRED.
   */
  public enum BarrierUpdateOutcome {
    STABLE,
    COMMITTED,
    DEFERRED,
    REMOVED
  }

  /**
   * Identifies a shield by dimension plus entity UUID, so one entity can only have one entry per
   * dimension.
   */
  private record ShieldKey(ResourceKey<Level> dimension, UUID entityId) {}

  /**
   * Stepwise barrier move: phase 0 measures the new shell, phase 1 claims each desired block,
   * phase 2 releases old barriers that are no longer desired, and phase 3 drops old terrain
   * contacts that are no longer desired. Each call does at most one block and returns false while
   * steps remain, or true once finished or abandoned.
   */
  private static final class DharmaMovingWork implements BooleanSupplier {
    final ServerLevel level;
    final ShieldKey key;
    final LivingEntity target;
    final ShieldState state;
    final DharmaBodyProtectionGeometry.GeometryKey geometryKey;
    final DharmaBodyProtectionGeometry geometry;
    final AABB ownerBounds;
    final Set<BlockPos> previous;
    final Set<BlockPos> previousTerrain;
    final Set<BlockPos> claimed = new LinkedHashSet<>();
    final Set<BlockPos> released = new LinkedHashSet<>();
    Set<BlockPos> desired;
    Iterator<BlockPos> cursor;
    /**
     * 0 = measure, 1 = claim desired, 2 = release previous barriers, 3 = prune previous terrain;
     * any other value ends the job.
     */
    int phase;
    /**
     * Set in phase 1 when a desired block could not be settled; checked at the start of phase 2 to
     * finish as DEFERRED before anything old is released.
     */
    boolean unresolved;

    DharmaMovingWork(
        ServerLevel level,
        ShieldKey key,
        LivingEntity target,
        ShieldState state,
        DharmaBodyProtectionGeometry.GeometryKey geometryKey) {
      this.level = level;
      this.key = key;
      this.target = target;
      this.state = state;
      this.geometryKey = geometryKey;
      // Geometry and owner bounds are fixed at construction, so the shell follows the pose the
      // target had when the job began.
      this.geometry = DharmaBodyProtectionGeometry.of(target);
      this.ownerBounds = target.m_20191_();
      // Copies taken now, so later edits to the live sets during phases 1–3 do not change what
      // counts as previous coverage.
      this.previous = new LinkedHashSet<>(state.placedBarrierBlocks);
      this.previousTerrain = new LinkedHashSet<>(state.dharmaTerrainContactBlocks);
      // Repair queues are cleared up front; phase 1 refills them only for positions it cannot
      // settle.
      clearDharmaRepairQueues(state);
    }

    @Override
    public boolean getAsBoolean() {
      // A newer job or a replaced shield entry supersedes this one; it stops without touching
      // state so the newer owner's fields stay intact.
      if (state.dharmaMovingWork != this || SHIELDS.get(key) != state) {
        return true;
      }
      // Abandons the job and clears the slot when the target fails the m_6084_ check, has moved to
      // another level, or no longer has an active manifestation.
      if (!target.m_6084_()
          || target.m_9236_() != level
          || !DharmaBodyManifestationHandler.hasActiveState(target)) {
        state.dharmaMovingWork = null;
        return true;
      }
      if (phase == 0) {
        DharmaBodyProtectionGeometry.ShellMetrics metrics =
            geometry.shellMetrics(ownerBounds);
        // Over-budget shells are rejected whole; the key is remembered as rejected and no blocks
        // are touched.
        if (metrics.budgetReached()
            || !dharmaDestinationFitsBucketBudget(metrics.blocks())) {
          state.dharmaRejectedGeometryKey = geometryKey;
          state.dharmaMovingWork = null;
          return true;
        }
        desired = metrics.blocks();
        state.dharmaGeometryKey = geometryKey;
        state.dharmaRejectedGeometryKey = null;
        state.dharmaBarrierGeometry = geometry;
        state.dharmaDesiredBarrierBlocks = desired;
        // Schedules the next movement refresh 10 ticks on, e.g. a game time of 200 gives 210.
        state.nextDharmaMovementRefreshTick = level.m_46467_() + 10L;
        state.dharmaBarrierNeedsRetry = false;
        // Long.MAX_VALUE together with needsRetry=false parks the retry timer, because this job
        // now owns the update.
        state.nextDharmaBarrierRetryTick = Long.MAX_VALUE;
        cursor = desired.iterator();
        phase = 1;
        return false;
      }
      if (phase == 1) {
        if (!cursor.hasNext()) {
          cursor = previous.iterator();
          phase = 2;
          return false;
        }
        BlockPos pos = cursor.next();
        state.dharmaBarrierDesiredVisitCount += 1L;
        // Positions failing these level checks are skipped silently and do not make the move
        // unresolved.
        if (level.m_151570_(pos) || !level.m_6857_().m_61937_(pos)) {
          return false;
        }
        // Shifting block x and z right by 4 gives chunk coordinates, flooring for negatives: x=33
        // → 2, x=-1 → -1.
        LevelChunk chunk =
            level.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        // A missing chunk is treated as unloaded: the position is deferred until its chunk loads,
        // and the whole move will finish DEFERRED.
        if (chunk == null) {
          unresolved = true;
          state.dharmaDeferredTransactionBlocks.add(pos);
          deferDharmaRepairUntilChunkLoad(state, pos);
          return false;
        }
        BlockState current = chunk.m_8055_(pos);
        // Already recorded and physically a barrier, so this block needs no work.
        if (state.placedBarrierBlocks.contains(pos)
            && current.m_60713_(ModBlocks.PERSONAL_SPIRIT_SHIELD_BARRIER.get())) {
          return false;
        }
        // Drops any stale record before claiming, so placedBarrierBlocks holds only positions
        // whose claim succeeded.
        removePlacedBarrierBlock(state, pos);
        if (claimPersonalBarrierBlock(level, key, state, pos, true)) {
          removeDharmaTerrainContactBlock(state, pos);
          claimed.add(pos);
        } else if (current.m_60795_()) {
          unresolved = true;
          state.dharmaDeferredTransactionBlocks.add(pos);
          queueDharmaRepair(state, pos, false);
        } else {
          // Other unclaimable positions count as terrain contact; only a failed insert marks the
          // move unresolved, but the position is queued for repair either way.
          if (!addDharmaTerrainContactBlock(state, pos)) {
            unresolved = true;
            state.dharmaDeferredTransactionBlocks.add(pos);
          }
          queueDharmaRepair(state, pos, false);
        }
        return false;
      }
      if (phase == 2) {
        // Finishing here, before any release, keeps the old barrier standing while the new one is
        // incomplete.
        if (unresolved) {
          finish(true);
          return true;
        }
        if (!cursor.hasNext()) {
          cursor = previousTerrain.iterator();
          phase = 3;
          return false;
        }
        BlockPos pos = cursor.next();
        if (!desired.contains(pos)) {
          releasePersonalBarrierBlock(level, key, state, pos);
          released.add(pos);
        }
        return false;
      }
      if (phase == 3) {
        if (!cursor.hasNext()) {
          finish(false);
          return true;
        }
        BlockPos pos = cursor.next();
        if (!desired.contains(pos)) {
          removeDharmaTerrainContactBlock(state, pos);
        }
        return false;
      }
      return true;
    }

    /**
     * Splits the live sets for publication: when deferred, positions new since the job began go to
     * staging and pre-existing ones go to committed; when not deferred, everything goes to
     * committed.
     */
    private void finish(boolean deferred) {
      state.dharmaCommittedBarrierBlocks.clear();
      state.dharmaCommittedTerrainContactBlocks.clear();
      state.dharmaStagingBarrierBlocks.clear();
      state.dharmaStagingTerrainContactBlocks.clear();
      for (BlockPos pos : state.placedBarrierBlocks) {
        (deferred && !previous.contains(pos)
                ? state.dharmaStagingBarrierBlocks
                : state.dharmaCommittedBarrierBlocks)
            .add(pos);
      }
      for (BlockPos pos : state.dharmaTerrainContactBlocks) {
        (deferred && !previousTerrain.contains(pos)
                ? state.dharmaStagingTerrainContactBlocks
                : state.dharmaCommittedTerrainContactBlocks)
            .add(pos);
      }
      state.dharmaMovingWork = null;
      // The revision is pre-incremented, so every published result carries a number one higher
      // than the last.
      publishBarrierUpdate(
          state,
          new BarrierUpdateResult(
              key.entityId(),
              ++state.barrierRevision,
              deferred ? BarrierUpdateOutcome.DEFERRED : BarrierUpdateOutcome.COMMITTED,
              centerOf(target),
              previous,
              desired,
              state.placedBarrierBlocks,
              claimed,
              released));
    }
  }

  /** Counts runs of reconcilePhysicalBarrierBlocks; drained by game tests. */
  private static final AtomicInteger PERSONAL_RECONCILE_RUNS_FOR_GAMETEST = new AtomicInteger();

  /** Returns the reconcile run count and resets it to zero. */
  public static int drainPersonalReconcileRunsForGameTest() {
    return PERSONAL_RECONCILE_RUNS_FOR_GAMETEST.getAndSet(0);
  }

  /**
   * One-pass counterpart of DharmaMovingWork. With retainPreviousAcrossUnloadedDestination true it
   * also keeps the committed/staging split, deferral records and repair queues; with it false
   * those are left alone and a move is held back only if nothing new was claimed.
   */
  private static BarrierUpdateResult reconcilePhysicalBarrierBlocks(
      ServerLevel level,
      ShieldKey key,
      LivingEntity target,
      ShieldState state,
      Set<BlockPos> desired,
      boolean retainPreviousAcrossUnloadedDestination) {
    PERSONAL_RECONCILE_RUNS_FOR_GAMETEST.incrementAndGet();
    Set<BlockPos> previous = new LinkedHashSet<>(state.placedBarrierBlocks);
    Set<BlockPos> previousTerrain = new LinkedHashSet<>(state.dharmaTerrainContactBlocks);
    // First transactional pass with no committed or staging history: the current placement becomes
    // the committed baseline, so later deferrals have something to keep.
    if (retainPreviousAcrossUnloadedDestination
        && state.dharmaCommittedBarrierBlocks.isEmpty()
        && state.dharmaStagingBarrierBlocks.isEmpty()
        && state.dharmaCommittedTerrainContactBlocks.isEmpty()
        && state.dharmaStagingTerrainContactBlocks.isEmpty()
        && (!previous.isEmpty() || !previousTerrain.isEmpty())) {
      state.dharmaCommittedBarrierBlocks.addAll(previous);
      state.dharmaCommittedTerrainContactBlocks.addAll(previousTerrain);
    }
    // Captured before the loop changes anything; used afterwards to tell predecessor coverage from
    // newly staged blocks.
    Set<BlockPos> committedPredecessorCoverage = new LinkedHashSet<>(state.dharmaCommittedBarrierBlocks);
    committedPredecessorCoverage.addAll(state.dharmaCommittedTerrainContactBlocks);
    Set<BlockPos> claimed = new LinkedHashSet<>();
    boolean unloadedDestination = false;
    boolean commitFailed = false;
    if (retainPreviousAcrossUnloadedDestination) {
      clearDharmaRepairQueues(state);
    }

    for (BlockPos pos : desired) {
      LevelChunk chunk =
          level.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
      if (retainPreviousAcrossUnloadedDestination) {
        ++state.dharmaBarrierDesiredVisitCount;
      }
      // A recorded position whose chunk is absent is kept as is and does not count as an unloaded
      // destination; a recorded position still holding the barrier is only re-checked for
      // visibility.
      if (state.placedBarrierBlocks.contains(pos)) {
        if (chunk == null) {
          continue;
        }
        BlockState existingState = chunk.m_8055_(pos);
        if (existingState.m_60713_(ModBlocks.PERSONAL_SPIRIT_SHIELD_BARRIER.get())) {
          ensureBarrierVerificationVisibility(level, pos, existingState);
          continue;
        }
      }

      removePlacedBarrierBlock(state, pos);
      // Positions failing these level checks are dropped from both sets without marking the pass
      // unresolved.
      if (level.m_151570_(pos) || !level.m_6857_().m_61937_(pos)) {
        removeDharmaTerrainContactBlock(state, pos);
        continue;
      }

      if (chunk == null) {
        unloadedDestination = true;
        if (retainPreviousAcrossUnloadedDestination) {
          state.dharmaDeferredTransactionBlocks.add(pos.m_7949_());
          deferDharmaRepairUntilChunkLoad(state, pos);
        }
        continue;
      }

      if (claimPersonalBarrierBlock(
          level,
          key,
          state,
          pos,
          retainPreviousAcrossUnloadedDestination)) {
        removeDharmaTerrainContactBlock(state, pos);
        claimed.add(pos.m_7949_());
        continue;
      }

      // Blocks that fail m_60795_ become terrain contact only in transactional mode; in the other
      // mode they are skipped without marking a failure.
      if (!chunk.m_8055_(pos).m_60795_()) {
        if (retainPreviousAcrossUnloadedDestination) {
          if (!addDharmaTerrainContactBlock(state, pos)) {
            commitFailed = true;
            state.dharmaDeferredTransactionBlocks.add(pos.m_7949_());
          }
          queueDharmaRepair(state, pos, false);
        }
        continue;
      }

      // Remaining case: the claim failed on a position that passes m_60795_, which counts as a
      // commit failure in both modes.
      removeDharmaTerrainContactBlock(state, pos);
      commitFailed = true;
      if (retainPreviousAcrossUnloadedDestination) {
        state.dharmaDeferredTransactionBlocks.add(pos.m_7949_());
        queueDharmaRepair(state, pos, false);
      }
    }
    if (retainPreviousAcrossUnloadedDestination) {
      state.dharmaBarrierNeedsRetry = false;
      state.nextDharmaBarrierRetryTick = Long.MAX_VALUE;
    }

    Set<BlockPos> committedDesired = new LinkedHashSet<>(state.placedBarrierBlocks);
    committedDesired.addAll(state.dharmaTerrainContactBlocks);
    committedDesired.retainAll(desired);
    Set<BlockPos> obsolete = new LinkedHashSet<>(previous);
    obsolete.addAll(previousTerrain);
    obsolete.removeAll(desired);
    boolean previousCoverageEmpty = previous.isEmpty() && previousTerrain.isEmpty();
    boolean unresolvedDestination = unloadedDestination || commitFailed;
    // Example: previous {A,B}, desired {B,C}, and C's chunk is absent. Obsolete is {A} and the
    // pass is unresolved, so it is deferred in transactional mode and A is kept. In the other mode
    // B is skipped as already placed, claimed stays empty, and it is deferred too; had C been
    // claimed, A would be released. With no previous coverage, the pass defers only if nothing
    // desired was committed.
    boolean deferred =
        retainPreviousAcrossUnloadedDestination
            ? previousCoverageEmpty
                ? committedDesired.isEmpty() && unresolvedDestination
                : !obsolete.isEmpty() && unresolvedDestination
            : previousCoverageEmpty
                ? committedDesired.isEmpty() && unresolvedDestination
                : !obsolete.isEmpty() && claimed.isEmpty() && unresolvedDestination;

    Set<BlockPos> released = new LinkedHashSet<>();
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

    if (retainPreviousAcrossUnloadedDestination) {
      // Staging gets the current blocks outside predecessor coverage, and committed keeps the
      // current blocks inside it; e.g. coverage {A,B} with current {B,C} gives staging {C} and
      // committed {B}.
      if (deferred) {
        state.dharmaStagingBarrierBlocks.clear();
        state.dharmaStagingBarrierBlocks.addAll(state.placedBarrierBlocks);
        state.dharmaStagingBarrierBlocks.removeAll(committedPredecessorCoverage);
        state.dharmaStagingTerrainContactBlocks.clear();
        state.dharmaStagingTerrainContactBlocks.addAll(state.dharmaTerrainContactBlocks);
        state.dharmaStagingTerrainContactBlocks.removeAll(committedPredecessorCoverage);
        Set<BlockPos> committedPhysicalNow = new LinkedHashSet<>(state.placedBarrierBlocks);
        committedPhysicalNow.retainAll(committedPredecessorCoverage);
        state.dharmaCommittedBarrierBlocks.clear();
        state.dharmaCommittedBarrierBlocks.addAll(committedPhysicalNow);
        Set<BlockPos> committedTerrainNow = new LinkedHashSet<>(state.dharmaTerrainContactBlocks);
        committedTerrainNow.retainAll(committedPredecessorCoverage);
        state.dharmaCommittedTerrainContactBlocks.clear();
        state.dharmaCommittedTerrainContactBlocks.addAll(committedTerrainNow);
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
    boolean mutated =
        !active.equals(previous) || !activeTerrain.equals(previousTerrain)
            || !claimed.isEmpty() || !released.isEmpty();
    // A no-change pass returns the last result without bumping the revision, unless that result
    // was DEFERRED; in that case a fresh COMMITTED result is published so observers see the
    // deferral resolve.
    if (!deferred
        && !mutated
        && (state.lastBarrierUpdate == null
            || state.lastBarrierUpdate.outcome() != BarrierUpdateOutcome.DEFERRED)) {
      return state.lastBarrierUpdate;
    }

    Vec3 targetCenter = centerOf(target);
    BarrierUpdateResult last = state.lastBarrierUpdate;
    // Repeating an identical deferral, with the same center, desired and active sets and no
    // mutation, reuses the last result instead of publishing a new revision.
    if (deferred
        && !mutated
        && last != null
        && last.outcome() == BarrierUpdateOutcome.DEFERRED
        && last.targetCenter().m_82557_(targetCenter) <= 1.0E-8D
        && last.desiredBlocks().equals(desired)
        && last.activeBlocks().equals(active)) {
      return last;
    }

    BarrierUpdateOutcome outcome =
        deferred ? BarrierUpdateOutcome.DEFERRED : BarrierUpdateOutcome.COMMITTED;
    BarrierUpdateResult result =
        new BarrierUpdateResult(
            key.entityId(),
            ++state.barrierRevision,
            outcome,
            targetCenter,
            previous,
            desired,
            active,
            claimed,
            released);
    publishBarrierUpdate(state, result);
    return result;
  }

  /**
   * Publishes a DEFERRED result that leaves placement unchanged (active equals previous, nothing
   * claimed or released), deduplicated against an identical last deferral.
   */
  private static BarrierUpdateResult deferDharmaBarrierUpdate(
      ShieldKey key,
      LivingEntity target,
      ShieldState state,
      Set<BlockPos> attemptedDesired) {
    Set<BlockPos> previous = new LinkedHashSet<>(state.placedBarrierBlocks);
    BarrierUpdateResult last = state.lastBarrierUpdate;
    if (last != null
        && last.outcome() == BarrierUpdateOutcome.DEFERRED
        && last.targetCenter().m_82557_(centerOf(target)) <= 1.0E-8D
        && last.desiredBlocks().equals(attemptedDesired)
        && last.activeBlocks().equals(previous)) {
      return last;
    }
    BarrierUpdateResult result =
        new BarrierUpdateResult(
            key.entityId(),
            ++state.barrierRevision,
            BarrierUpdateOutcome.DEFERRED,
            centerOf(target),
            previous,
            attemptedDesired,
            previous,
            Set.of(),
            Set.of());
    publishBarrierUpdate(state, result);
    return result;
  }

  /**
   * Releases every placed barrier and publishes a COMMITTED result whose desired and active sets
   * are empty.
   */
  private static BarrierUpdateResult suppressPhysicalBarrierBlocks(
      ServerLevel level,
      ShieldKey key,
      LivingEntity target,
      ShieldState state) {
    // The signature and audit reset happens before the empty check, so it applies even when no
    // blocks are placed.
    state.personalBarrierSignature = null;
    state.personalBarrierDirty = true;
    state.personalBarrierAuditOrder.clear();
    state.personalBarrierAuditCursor = 0;
    if (state.placedBarrierBlocks.isEmpty()) {
      return state.lastBarrierUpdate;
    }

    Set<BlockPos> previous = new LinkedHashSet<>(state.placedBarrierBlocks);
    for (BlockPos pos : previous) {
      releasePersonalBarrierBlock(level, key, state, pos);
    }
    BarrierUpdateResult result =
        new BarrierUpdateResult(
            key.entityId(),
            ++state.barrierRevision,
            BarrierUpdateOutcome.COMMITTED,
            centerOf(target),
            previous,
            Set.of(),
            Set.of(),
            Set.of(),
            previous);
    publishBarrierUpdate(state, result);
    return result;
  }

  @SubscribeEvent
  public static void onLevelUnload(LevelEvent.Unload event) {
    if (!(event.getLevel() instanceof Level level)) {
      return;
    }
    // Charges, ripple gates and chunk work are cleared only for server levels; the maps below are
    // filtered for any Level.
    if (level instanceof ServerLevel) {
      NATIVE_CHARGES.keySet().removeIf(k -> k.shield().dimension().equals(level.m_46472_()));
      PERSONAL_RIPPLE_GATES
          .keySet()
          .removeIf(key -> key.dimension().equals(level.m_46472_()));
      READY_CHUNK_WORK.remove(level.m_46472_());
    }
    VANILLA_PROJECTILE_SWEEPS.keySet().removeIf(
        key -> key.dimension().equals(level.m_46472_()));
    DHARMA_ACCEPTED_LIVING_POSITIONS.keySet().removeIf(
        key -> key.dimension().equals(level.m_46472_()));
    DHARMA_PENDING_LIVING_ADMISSIONS.entrySet().removeIf(
        entry -> entry.getValue().dimension().equals(level.m_46472_()));
  }

  /**
   * False for beast combatants and for wandering cultivators whose isDifuReaper returns true;
   * every other living entity uses physical barrier blocks.
   */
  private static boolean usesPhysicalBarrierBlocks(LivingEntity target) {
    return !(target instanceof BeastCombatant)
        && !(target instanceof WanderingCultivatorEntity npc && npc.isDifuReaper());
  }

}
