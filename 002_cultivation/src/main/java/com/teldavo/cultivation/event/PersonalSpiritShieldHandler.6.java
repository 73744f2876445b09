/*
 * Tracks which barrier blocks a shield owns and which terrain positions stand in for barrier
 * blocks, and indexes each position by 4x4x4 bucket and by chunk. Active buckets are capped at
 * 4096, and barriers and terrain share that cap. A repair queue re-probes up to 32 positions per
 * game tick and classifies each one as an existing barrier, blocking terrain, or air to claim.
 * Each result is filed under the committed or the staging generation set. Releasing a barrier in
 * an unloaded chunk pushes it into a static pending-cleanup map, chunk load events mark such
 * chunks ready, and a drain step handles up to 8 ready chunks per dimension per call.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.block.formation.PersonalSpiritShieldBarrierBlock;
import com.teldavo.cultivation.registry.ModBlocks;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class PersonalSpiritShieldHandler {
    // Barrier positions in unloaded chunks that still have to be cleaned up, keyed by dimension and chunk.
    private static final Map<PendingBarrierCleanupKey, Set<BlockPos>> PENDING_BARRIER_CLEANUP = new ConcurrentHashMap<>();
    // Chunks per dimension that loaded with pending work; drained in small batches per tick.
    private static final Map<ResourceKey<Level>, Set<Long>> READY_CHUNK_WORK = new ConcurrentHashMap<>();

    /**
     * Of these outcomes, this code reads only DEFERRED. While the last update is DEFERRED,
     * repaired positions that were not already committed go to staging, and a retry is flagged
     * once no deferred transaction blocks remain.
     */
    public enum BarrierUpdateOutcome {
        STABLE,
        COMMITTED,
        DEFERRED,
        REMOVED
    }

    /**
     * Owner identity includes both dimension and actor UUID.
     */
    private record ShieldKey(ResourceKey<Level> dimension, UUID entityId) {}

    /**
     * Offline cleanup is keyed by dimension and chunk rather than owner.
     */
    private record PendingBarrierCleanupKey(ResourceKey<Level> dimension, long chunkPos) {}

    /**
     * Drops egress entries that have expired, whose entity is gone or dead, or whose collision box
     * center has left the geometry.
     */
    private static void cleanupDharmaLivingEgress(ServerLevel level, ShieldState state,
            DharmaBodyProtectionGeometry geometry, long now) {
        state.dharmaLivingEgressUntil.entrySet().removeIf(entry -> {
            // The entry value is an expiry tick and the test is strictly less-than, so an entry
            // expiring at tick 100 survives a pass at now=100 and is dropped at now=101.
            if (entry.getValue() < now) {
                return true;
            }
            Entity entity = level.m_8791_(entry.getKey());
            // A null lookup result fails instanceof, so an entity that cannot be found is dropped
            // the same way as a dead or non-living one.
            if (!(entity instanceof LivingEntity living) || !living.m_6084_()) {
                return true;
            }
            // The inflation is taken per entity, so the same center point can count as inside for
            // one living entity and outside for another.
            double inflation = livingDharmaCollisionInflation(living);
            AABB box = living.m_20191_();
            return !geometry.contains(box.m_82399_(), inflation);
        });
    }

    /**
     * Intruders are never relocated; this always reports that no move took place.
     */
    private static boolean moveDharmaIntruderOutside(ServerLevel level, LivingEntity owner, LivingEntity intruder,
            DharmaBodyProtectionGeometry geometry) {
        return false;
    }

    /**
     * Checks that the chunks under the four bottom corners of the box are loaded.
     */
    private static boolean relocationChunksLoaded(ServerLevel level, AABB box) {
        // Math.floor is used rather than a plain cast so that negative coordinates round down:
        // -0.5 becomes -1, while (int) -0.5 would give 0. The && chain stops at the first corner
        // that fails.
        int y = (int) Math.floor(box.f_82289_);
        return level.m_46749_(new BlockPos((int) Math.floor(box.f_82288_), y, (int) Math.floor(box.f_82290_)))
                && level.m_46749_(new BlockPos((int) Math.floor(box.f_82288_), y, (int) Math.floor(box.f_82293_)))
                && level.m_46749_(new BlockPos((int) Math.floor(box.f_82291_), y, (int) Math.floor(box.f_82290_)))
                && level.m_46749_(new BlockPos((int) Math.floor(box.f_82291_), y, (int) Math.floor(box.f_82293_)));
    }

    // ==================== Barrier Placement & Lifecycle ====================

    private static void rollbackDharmaStaging(ServerLevel level, ShieldKey key, ShieldState state) {
        // Release staged barrier blocks that were never committed.
        Set<BlockPos> staging = new LinkedHashSet<>(state.dharmaStagingBarrierBlocks);
        // The snapshot lets releasePersonalBarrierBlock change state sets while the loop runs, and
        // the staging set is emptied before any release happens.
        state.dharmaStagingBarrierBlocks.clear();
        for (BlockPos pos : staging) {
            // A staged position that also appears in the committed generation is left in the
            // world, because the committed shield still relies on it.
            if (!state.dharmaCommittedBarrierBlocks.contains(pos)) {
                releasePersonalBarrierBlock(level, key, state, pos);
            }
        }
        // Drop staged terrain contacts that were never committed.
        Set<BlockPos> terrainStaging = new LinkedHashSet<>(state.dharmaStagingTerrainContactBlocks);
        // Terrain contacts are only untracked here and no world block is touched, since they never
        // placed anything.
        state.dharmaStagingTerrainContactBlocks.clear();
        for (BlockPos pos : terrainStaging) {
            if (!state.dharmaCommittedTerrainContactBlocks.contains(pos)) {
                removeDharmaTerrainContactBlock(state, pos);
            }
        }
    }

    private static void clearDharmaRepairQueues(ShieldState state) {
        // The deque and its membership set are cleared together so that dharmaBarrierRepairQueued
        // keeps mirroring exactly what is in the queue.
        state.dharmaBarrierRepairQueue.clear();
        state.dharmaBarrierRepairQueued.clear();
        state.dharmaDeferredBarrierBlocksByChunk.clear();
        state.dharmaDeferredTransactionBlocks.clear();
    }

    private static void queueDharmaRepair(ShieldState state, BlockPos pos, boolean urgent) {
        BlockPos immutable = pos.m_7949_();
        // The membership set deduplicates requests. A repeat urgent request moves the existing
        // entry to the front, and a repeat non-urgent request changes nothing.
        if (!state.dharmaBarrierRepairQueued.add(immutable)) {
            if (urgent && state.dharmaBarrierRepairQueue.remove(immutable)) {
                state.dharmaBarrierRepairQueue.addFirst(immutable);
            }
            return;
        }
        if (urgent) {
            state.dharmaBarrierRepairQueue.addFirst(immutable);
        } else {
            state.dharmaBarrierRepairQueue.addLast(immutable);
        }
    }

    private static void deferDharmaRepairUntilChunkLoad(ShieldState state, BlockPos pos) {
        BlockPos immutable = pos.m_7949_();
        // The chunk coordinate uses an arithmetic shift, so x=-1 maps to chunk -1 and x=33 maps to
        // chunk 2.
        long chunkKey = ChunkPos.m_45589_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        state.dharmaDeferredBarrierBlocksByChunk.computeIfAbsent(chunkKey, ignored -> new LinkedHashSet<>())
                .add(immutable);
    }

    private static void processDharmaLocalRepairs(ServerLevel level, ShieldKey key, ShieldState state) {
        int probes = 0;
        // The pass is limited to the current queue length and to what remains of this state's
        // per-tick budget, so entries re-queued during the pass are not reached again in the same
        // pass.
        int passBudget = reserveDharmaRepairProbes(state, level.m_46467_(), state.dharmaBarrierRepairQueue.size());
        while (probes < passBudget && !state.dharmaBarrierRepairQueue.isEmpty()) {
            BlockPos pos = state.dharmaBarrierRepairQueue.removeFirst();
            // Each pop also clears the membership entry, so the re-queue calls below are accepted
            // rather than treated as duplicates.
            state.dharmaBarrierRepairQueued.remove(pos);
            probes++;

            // Because && binds tighter than ||, a position is discarded either when it is in none
            // of the three wanted sets or when either level check applies, whatever its
            // membership.
            if (!state.dharmaDesiredBarrierBlocks.contains(pos)
                    && !state.dharmaCommittedBarrierBlocks.contains(pos)
                    && !state.dharmaCommittedTerrainContactBlocks.contains(pos)
                    || level.m_151570_(pos)
                    || !level.m_6857_().m_61937_(pos)) {
                // Unwanted positions, or ones outside the build height or world border, leave all tracking.
                removePlacedBarrierBlock(state, pos);
                removeDharmaTerrainContactBlock(state, pos);
                removeDharmaGenerationMembership(state, pos);
                state.dharmaDeferredTransactionBlocks.remove(pos);
                continue;
            }

            LevelChunk chunk = level.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
            // An unloaded position leaves the queue and waits in the per-chunk deferred map; it is
            // not re-queued, so it costs no further probes until that map is acted on.
            if (chunk == null) {
                deferDharmaRepairUntilChunkLoad(state, pos);
                continue;
            }
            BlockState current = chunk.m_8055_(pos);
            // Both generation flags are read before recordDharmaRepairBacking, because that method
            // wipes the position's membership before re-filing it.
            boolean committed = isCommittedDharmaCoverage(state, pos);
            boolean staging = isStagingDharmaCoverage(state, pos);
            if (current.m_60713_(ModBlocks.PERSONAL_SPIRIT_SHIELD_BARRIER.get())) {
                // Tracking fails only when the block would open a new bucket while 4096 are
                // already active, and in that case the position is retried later from the back of
                // the queue.
                if (addPlacedBarrierBlock(state, pos)) {
                    ensureBarrierVerificationVisibility(level, pos, true);
                    removeDharmaTerrainContactBlock(state, pos);
                    recordDharmaRepairBacking(state, pos, true, committed, staging);
                    state.dharmaDeferredTransactionBlocks.remove(pos);
                } else {
                    queueDharmaRepair(state, pos, false);
                }
                continue;
            }

            // The block is no longer a barrier, so any placed-barrier tracking for it is dropped
            // before the position is reclassified.
            removePlacedBarrierBlock(state, pos);
            if (!current.m_60795_()) {
                if (addDharmaTerrainContactBlock(state, pos)) {
                    recordDharmaRepairBacking(state, pos, false, committed, staging);
                    state.dharmaDeferredTransactionBlocks.remove(pos);
                }
                // Keep probing: the blocking terrain may turn into air later.
                queueDharmaRepair(state, pos, false);
                continue;
            }
            // The position holds air here, so claiming tries to place a fresh barrier. Claiming
            // can fail if the chunk becomes unavailable, if the bucket cap is reached, or if the
            // world write is refused.
            if (claimPersonalBarrierBlock(level, key, state, pos, true)) {
                removeDharmaTerrainContactBlock(state, pos);
                recordDharmaRepairBacking(state, pos, true, committed, staging);
                state.dharmaDeferredTransactionBlocks.remove(pos);
            } else {
                queueDharmaRepair(state, pos, false);
            }
        }
        state.lastDharmaRepairProbeCount = probes;
        // A retry is flagged only when the last update was DEFERRED and every deferred transaction
        // block has been resolved during repairs.
        if (state.dharmaDeferredTransactionBlocks.isEmpty()
                && state.lastBarrierUpdate != null
                && state.lastBarrierUpdate.outcome() == BarrierUpdateOutcome.DEFERRED) {
            // Every deferred block is resolved, so the deferred update can be retried.
            state.dharmaBarrierNeedsRetry = true;
        }
    }

    /**
     * The budget is 32 probes per game tick for each state and is shared by every call within that
     * tick. For example, with 20 used and 50 requested, 12 are granted and the count reaches 32,
     * so a later call in the same tick gets 0. A negative request is treated as 0.
     */
    private static int reserveDharmaRepairProbes(ShieldState state, long gameTick, int requested) {
        if (state.dharmaRepairBudgetTick != gameTick) {
            state.dharmaRepairBudgetTick = gameTick;
            state.dharmaRepairProbesUsedThisTick = 0;
        }
        int remaining = Math.max(0, 32 - state.dharmaRepairProbesUsedThisTick);
        int granted = Math.min(Math.max(0, requested), remaining);
        state.dharmaRepairProbesUsedThisTick += granted;
        return granted;
    }

    /**
     * A position counts as committed coverage if it is in either the committed barrier set or the
     * committed terrain set.
     */
    private static boolean isCommittedDharmaCoverage(ShieldState state, BlockPos pos) {
        return state.dharmaCommittedBarrierBlocks.contains(pos)
                || state.dharmaCommittedTerrainContactBlocks.contains(pos);
    }

    private static boolean isStagingDharmaCoverage(ShieldState state, BlockPos pos) {
        return state.dharmaStagingBarrierBlocks.contains(pos)
                || state.dharmaStagingTerrainContactBlocks.contains(pos);
    }

    /**
     * Removing the position from all four generation sets is what lets callers re-file it into
     * exactly one of them.
     */
    private static void removeDharmaGenerationMembership(ShieldState state, BlockPos pos) {
        state.dharmaCommittedBarrierBlocks.remove(pos);
        state.dharmaStagingBarrierBlocks.remove(pos);
        state.dharmaCommittedTerrainContactBlocks.remove(pos);
        state.dharmaStagingTerrainContactBlocks.remove(pos);
    }

    private static void recordDharmaRepairBacking(ShieldState state, BlockPos pos, boolean physical,
                                                  boolean wasCommitted, boolean wasStaging) {
        BlockPos immutable = pos.m_7949_();
        removeDharmaGenerationMembership(state, immutable);
        boolean deferred = state.lastBarrierUpdate != null
                && state.lastBarrierUpdate.outcome() == BarrierUpdateOutcome.DEFERRED;
        // A position stays committed if it already was. Otherwise it becomes committed only if it
        // was not staging and no deferred update is pending. Example: not committed, not staging,
        // last outcome DEFERRED gives staging.
        boolean committed = wasCommitted || (!wasStaging && !deferred);
        if (physical) {
            if (committed) {
                state.dharmaCommittedBarrierBlocks.add(immutable);
            } else {
                state.dharmaStagingBarrierBlocks.add(immutable);
            }
        } else if (committed) {
            state.dharmaCommittedTerrainContactBlocks.add(immutable);
        } else {
            state.dharmaStagingTerrainContactBlocks.add(immutable);
        }
    }

    /**
     * Adding an already tracked position returns true and changes nothing. A new position in an
     * already active bucket is always accepted, and a new bucket is refused once 4096 buckets are
     * active.
     */
    private static boolean addPlacedBarrierBlock(ShieldState state, BlockPos pos) {
        BlockPos immutable = pos.m_7949_();
        if (state.placedBarrierBlocks.contains(immutable)) {
            return true;
        }
        long bucket = physicalBarrierBucketKey(immutable);
        if (!state.activeBarrierQueryBuckets.contains(bucket)
                && state.activeBarrierQueryBuckets.size() >= 4096) {
            return false;
        }
        state.placedBarrierBlocks.add(immutable);
        state.placedBarrierBlocksByBucket.computeIfAbsent(bucket, ignored -> new LinkedHashSet<>()).add(immutable);
        state.activeBarrierQueryBuckets.add(bucket);
        long chunk = ChunkPos.m_45589_(immutable.m_123341_() >> 4, immutable.m_123343_() >> 4);
        state.placedBarrierBlocksByChunk.computeIfAbsent(chunk, ignored -> new LinkedHashSet<>()).add(immutable);
        // This keeps a high-water mark of active buckets, which never drops when blocks are
        // removed.
        state.maxObservedPhysicalBarrierBucketCount =
                Math.max(state.maxObservedPhysicalBarrierBucketCount,
                        state.activeBarrierQueryBuckets.size());
        return true;
    }

    /**
     * Empty per-bucket and per-chunk sets are deleted so that containsKey in
     * refreshActiveBarrierQueryBucket reflects real occupancy.
     */
    private static boolean removePlacedBarrierBlock(ShieldState state, BlockPos pos) {
        if (!state.placedBarrierBlocks.remove(pos)) {
            return false;
        }
        long bucket = physicalBarrierBucketKey(pos);
        Set<BlockPos> blocks = state.placedBarrierBlocksByBucket.get(bucket);
        if (blocks != null) {
            blocks.remove(pos);
            if (blocks.isEmpty()) {
                state.placedBarrierBlocksByBucket.remove(bucket);
            }
        }
        // The bucket stays active if terrain contacts still occupy it, because both kinds of
        // position share activeBarrierQueryBuckets.
        refreshActiveBarrierQueryBucket(state, bucket);
        long chunk = ChunkPos.m_45589_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        Set<BlockPos> chunkBlocks = state.placedBarrierBlocksByChunk.get(chunk);
        if (chunkBlocks != null) {
            chunkBlocks.remove(pos);
            if (chunkBlocks.isEmpty()) {
                state.placedBarrierBlocksByChunk.remove(chunk);
            }
        }
        return true;
    }

    /**
     * Terrain contacts are counted against the same 4096-bucket cap as placed barriers and are
     * indexed by bucket and by chunk in the same way.
     */
    private static boolean addDharmaTerrainContactBlock(ShieldState state, BlockPos pos) {
        BlockPos immutable = pos.m_7949_();
        if (state.dharmaTerrainContactBlocks.contains(immutable)) {
            return true;
        }
        long bucket = physicalBarrierBucketKey(immutable);
        if (!state.activeBarrierQueryBuckets.contains(bucket)
                && state.activeBarrierQueryBuckets.size() >= 4096) {
            return false;
        }
        state.dharmaTerrainContactBlocks.add(immutable);
        state.dharmaTerrainContactBlocksByBucket
                .computeIfAbsent(bucket, ignored -> new LinkedHashSet<>())
                .add(immutable);
        state.activeBarrierQueryBuckets.add(bucket);
        long chunk = ChunkPos.m_45589_(immutable.m_123341_() >> 4, immutable.m_123343_() >> 4);
        state.dharmaTerrainContactBlocksByChunk.computeIfAbsent(chunk,
                ignored -> new LinkedHashSet<>()).add(immutable);
        state.maxObservedPhysicalBarrierBucketCount =
                Math.max(state.maxObservedPhysicalBarrierBucketCount, state.activeBarrierQueryBuckets.size());
        return true;
    }

    private static boolean removeDharmaTerrainContactBlock(ShieldState state, BlockPos pos) {
        if (!state.dharmaTerrainContactBlocks.remove(pos)) {
            return false;
        }
        long bucket = physicalBarrierBucketKey(pos);
        Set<BlockPos> blocks = state.dharmaTerrainContactBlocksByBucket.get(bucket);
        if (blocks != null) {
            blocks.remove(pos);
            if (blocks.isEmpty()) {
                state.dharmaTerrainContactBlocksByBucket.remove(bucket);
            }
        }
        refreshActiveBarrierQueryBucket(state, bucket);
        long chunk = ChunkPos.m_45589_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        Set<BlockPos> chunkBlocks = state.dharmaTerrainContactBlocksByChunk.get(chunk);
        if (chunkBlocks != null) {
            chunkBlocks.remove(pos);
            if (chunkBlocks.isEmpty()) {
                state.dharmaTerrainContactBlocksByChunk.remove(chunk);
            }
        }
        return true;
    }

    /**
     * The active set is recomputed from both bucket indices rather than removing the bucket
     * blindly, so shared buckets survive.
     */
    private static void refreshActiveBarrierQueryBucket(ShieldState state, long bucket) {
        if (state.placedBarrierBlocksByBucket.containsKey(bucket)
                || state.dharmaTerrainContactBlocksByBucket.containsKey(bucket)) {
            state.activeBarrierQueryBuckets.add(bucket);
        } else {
            state.activeBarrierQueryBuckets.remove(bucket);
        }
    }

    private static void clearDharmaTerrainContactBlocks(ShieldState state) {
        state.dharmaTerrainContactBlocks.clear();
        state.dharmaTerrainContactBlocksByBucket.clear();
        state.dharmaTerrainContactBlocksByChunk.clear();
        state.dharmaCommittedTerrainContactBlocks.clear();
        state.dharmaStagingTerrainContactBlocks.clear();
        state.activeBarrierQueryBuckets.clear();
        // The active buckets are rebuilt from placed barriers alone, dropping any bucket that only
        // terrain contacts used.
        state.activeBarrierQueryBuckets.addAll(state.placedBarrierBlocksByBucket.keySet());
    }

    /**
     * Each axis is shifted right by 2, so (5, -1, 9) falls in bucket (1, -1, 2).
     */
    private static long physicalBarrierBucketKey(BlockPos pos) {
        // Buckets are 4x4x4 block cells.
        return BlockPos.m_121882_(pos.m_123341_() >> 2, pos.m_123342_() >> 2, pos.m_123343_() >> 2);
    }

    /**
     * Counting stops once stopAfter distinct buckets are seen, so the result never exceeds
     * stopAfter and larger sets are not fully scanned.
     */
    private static int physicalBarrierBucketCount(Set<BlockPos> positions, int stopAfter) {
        Set<Long> buckets = new LinkedHashSet<>();
        for (BlockPos pos : positions) {
            buckets.add(physicalBarrierBucketKey(pos));
            if (buckets.size() >= stopAfter) {
                return buckets.size();
            }
        }
        return buckets.size();
    }

    private static boolean dharmaDestinationFitsBucketBudget(Set<BlockPos> positions) {
        // A destination may use at most half of the active bucket limit.
        return physicalBarrierBucketCount(positions, 2049)
                <= 2048;
    }

    /**
     * Despite its name, the flag is passed on when an existing barrier is adopted. A newly placed
     * barrier is always placed with visibility false.
     */
    private static boolean claimPersonalBarrierBlock(ServerLevel level, ShieldKey key,
                                                     ShieldState state, BlockPos pos,
                                                     boolean ignoredDharmaVerificationVisible) {
        LevelChunk chunk = level.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        // Claiming never loads a chunk; an unloaded position just fails and is left for the caller
        // to re-queue or defer.
        if (chunk == null) {
            return false;
        }
        BlockState current = chunk.m_8055_(pos);
        Block barrierBlock = ModBlocks.PERSONAL_SPIRIT_SHIELD_BARRIER.get();
        if (current.m_60713_(barrierBlock)) {
            // Already a barrier: track it if the bucket budget allows.
            if (!addPlacedBarrierBlock(state, pos)) {
                return false;
            }
            ensureBarrierVerificationVisibility(level, pos, ignoredDharmaVerificationVisible);
            return true;
        }
        if (!current.m_60795_()) {
            return false;
        }
        BlockPos immutable = pos.m_7949_();
        long bucket = physicalBarrierBucketKey(immutable);
        // The bucket cap is checked before the world write, so a block is never placed that could
        // not then be tracked.
        if (!state.activeBarrierQueryBuckets.contains(bucket)
                && state.activeBarrierQueryBuckets.size() >= 4096) {
            return false;
        }
        // New barriers are placed hidden from verification.
        BlockState placedState = barrierBlock.m_49966_()
                .m_61124_(PersonalSpiritShieldBarrierBlock.DHARMA_VERIFICATION_VISIBLE, false);
        // Tracking is recorded only if the world write reports success.
        if (level.m_7731_(immutable, placedState, 18)) {
            return addPlacedBarrierBlock(state, immutable);
        }
        return false;
    }

    private static void releasePersonalBarrierBlock(ServerLevel level, ShieldKey ownerKey,
                                                    ShieldState state, BlockPos pos) {
        // Tracking is dropped first in every branch, so this owner stops counting the block even
        // when it stays in the world.
        removePlacedBarrierBlock(state, pos);
        // When another owner also claims the position, the block is kept and only its visibility
        // is reset. Pending cleanup for it is dropped if its chunk is loaded and queued if it is
        // not.
        if (isPersonalBarrierClaimedByOther(level.m_46472_(), ownerKey, pos)) {
            if (level.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4) != null) {
                ensureBarrierVerificationVisibility(level, pos, false);
                forgetPendingBarrierCleanup(level.m_46472_(), pos);
            } else {
                // Chunk not loaded; hand the position to the pending cleanup queue.
                enqueuePendingBarrierCleanup(level.m_46472_(), pos);
            }
            return;
        }

        LevelChunk chunk = level.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        if (chunk == null) {
            enqueuePendingBarrierCleanup(level.m_46472_(), pos);
            return;
        }

        BlockState current = chunk.m_8055_(pos);
        // Air is written only if the block is still a barrier, so terrain that replaced it is left
        // alone.
        if (current.m_60713_(ModBlocks.PERSONAL_SPIRIT_SHIELD_BARRIER.get())) {
            level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 18);
        }
        forgetPendingBarrierCleanup(level.m_46472_(), pos);
    }

    private static void enqueuePendingBarrierCleanup(ResourceKey<Level> dimension, BlockPos pos) {
        PendingBarrierCleanupKey cleanupKey = pendingCleanupKey(dimension, pos);
        // computeIfAbsent on the concurrent map creates each chunk's concurrent set at most once,
        // even when called from several threads.
        PENDING_BARRIER_CLEANUP.computeIfAbsent(cleanupKey, ignored -> ConcurrentHashMap.newKeySet())
                .add(pos.m_7949_());
    }

    private static void forgetPendingBarrierCleanup(ResourceKey<Level> dimension, BlockPos pos) {
        PendingBarrierCleanupKey cleanupKey = pendingCleanupKey(dimension, pos);
        Set<BlockPos> pending = PENDING_BARRIER_CLEANUP.get(cleanupKey);
        if (pending == null) {
            return;
        }
        pending.remove(pos);
        if (pending.isEmpty()) {
            // The two-argument remove deletes the mapping only if it still points at this same
            // set, so a set that replaced it in the meantime is kept.
            PENDING_BARRIER_CLEANUP.remove(cleanupKey, pending);
        }
    }

    private static PendingBarrierCleanupKey pendingCleanupKey(ResourceKey<Level> dimension, BlockPos pos) {
        return new PendingBarrierCleanupKey(dimension,
                ChunkPos.m_45589_(pos.m_123341_() >> 4, pos.m_123343_() >> 4));
    }

    @SubscribeEvent
    public static void onChunkLoaded(ChunkEvent.Load event) {
        // Client-side levels are ignored, and pending cleanup and repairs are only handled for
        // server levels.
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        ChunkPos chunkPos = event.getChunk().m_7697_();
        PendingBarrierCleanupKey cleanupKey = new PendingBarrierCleanupKey(
                level.m_46472_(), chunkPos.m_45588_());
        boolean hasPendingCleanup = PENDING_BARRIER_CLEANUP.containsKey(cleanupKey);
        boolean hasDharmaWork = hasDharmaChunkWork(level, chunkPos);
        if (!hasPendingCleanup && !hasDharmaWork) {
            return;
        }
        // Loading only marks the chunk as ready; the actual cleanup and repair happen later in
        // drainReadyChunkWork, outside the load event.
        READY_CHUNK_WORK.computeIfAbsent(level.m_46472_(), ignored -> ConcurrentHashMap.newKeySet())
                .add(chunkPos.m_45588_());
    }

    private static void drainReadyChunkWork(MinecraftServer server) {
        for (ServerLevel level : server.m_129785_()) {
            Set<Long> readyChunks = READY_CHUNK_WORK.get(level.m_46472_());
            if (readyChunks == null || readyChunks.isEmpty()) {
                continue;
            }
            Iterator<Long> iterator = readyChunks.iterator();
            int inspected = 0;
            // At most 8 chunks per dimension are handled per call, and any remaining ready chunks
            // wait for later calls.
            while (inspected < 8 && iterator.hasNext()) {
                long chunkLong = iterator.next();
                // If remove fails, the chunk was already taken from the set, so it is skipped
                // without using up a slot.
                if (!readyChunks.remove(chunkLong)) {
                    continue;
                }
                inspected++;
                ChunkPos chunkPos = new ChunkPos(chunkLong);
                // Skip chunks that are no longer loaded.
                if (!level.m_7232_(chunkPos.f_45578_, chunkPos.f_45579_)) {
                    continue;
                }
                // Pending cleanup for the chunk is run before its repairs are activated.
                processPendingBarrierCleanup(level, chunkPos);
                activateDharmaChunkRepairs(level, chunkPos);
            }
        }
    }
}
