/*
 * Keeps a saved, per-level ledger of block positions where protection barriers are to be removed
 * (writing back a stored restore state) or legacy restores are to be replayed, and works through
 * it in bounded slices each server tick. Work enters through enqueueRemoval, enqueueLegacyRestore
 * or staged enqueueRemovalBatch batches, and mergeWork folds each position into a per-chunk bucket
 * and puts that chunk on a round-robin queue. tick first wakes rows deferred on source chunks
 * named by onSourceChunkLoaded, then moves staged batch positions into the ledger, then lets
 * process run processPosition or validateApplied on each runnable row of the scheduled chunks.
 * Rows go from pending to applied, become runnable again for validation after a save or reload,
 * and are dropped once their source cores acknowledge them. Rows waiting on source cores in
 * unloaded chunks are parked in deferredPositionsBySourceChunk, and each public instance method is
 * synchronized.
 */
package com.teldavo.cultivation.block.formation;

import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.registry.ModBlocks;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.gametest.ForgeGameTestHooks;

import org.jetbrains.annotations.NotNull;

/**
 * Persistent queue of barrier removal and restore work.
 *
 * <p>
 * Positions are grouped by chunk and processed in bounded rounds each tick;
 * rows whose source cores sit in unloaded chunks wait until those chunks load.
 */
public final class FormationShellMaintenanceSavedData extends SavedData {
    private static final String DATA_NAME = "teldavo_cultivation_formation_shell_maintenance";
    /**
     * Written into every save; load treats rows from saves whose version is below 4 differently
     * for legacy restore rows.
     */
    private static final int DATA_VERSION = 5;
    private static final String NBT_VERSION = "Version";
    private static final String NBT_CHUNKS = "Chunks";
    private static final String NBT_CHUNK_POS = "ChunkPos";
    private static final String NBT_POSITIONS = "Positions";
    private static final String NBT_MODES = "Modes";
    private static final String NBT_PHASES = "Phases";
    private static final String NBT_COMPLETION_KINDS = "CompletionKinds";
    private static final String NBT_SOURCE_CORE_POSITIONS = "SourceCorePositions";
    private static final String NBT_HAS_SOURCE_CORES = "HasSourceCores";
    private static final String NBT_SOURCE_JOB_MOST = "SourceJobMost";
    private static final String NBT_SOURCE_JOB_LEAST = "SourceJobLeast";
    private static final String NBT_HAS_SOURCE_JOBS = "HasSourceJobs";
    private static final String NBT_SOURCE_ROWS = "SourceRows";
    private static final String NBT_SOURCE_INDEX = "Index";
    private static final String NBT_SOURCE_CORES = "CorePositions";
    private static final String NBT_SOURCE_JOBS_MOST = "JobMost";
    private static final String NBT_SOURCE_JOBS_LEAST = "JobLeast";
    private static final String NBT_LEGACY_SOURCE_CORE_POSITIONS = "LegacySourceCorePositions";
    private static final String NBT_HAS_LEGACY_SOURCE_CORES = "HasLegacySourceCores";
    private static final String NBT_RESTORE_STATES = "RestoreStates";
    private static final String NBT_RESTORE_INDEX = "Index";
    private static final String NBT_RESTORE_STATE = "State";
    private static final String NBT_INGESTION_BATCHES = "IngestionBatches";
    /**
     * Mode, phase and completion codes are stored as bytes in the save; load maps any unknown byte
     * to MODE_REMOVE, PHASE_PENDING or COMPLETION_RESTORED.
     */
    private static final byte MODE_REMOVE = 0;
    private static final byte MODE_LEGACY_RESTORE = 1;
    private static final byte PHASE_PENDING = 0;
    private static final byte PHASE_APPLIED = 1;
    private static final byte COMPLETION_RESTORED = 0;
    private static final byte COMPLETION_ADOPTED = 1;
    /**
     * Per-tick budgets: chunk probes and positions bound process, ingestions bound how many staged
     * positions move into the ledger, and the source-wake pair bounds processSourceWakeups.
     */
    private static final int MAX_CHUNK_PROBES_PER_TICK = 32;
    private static final int MAX_POSITIONS_PER_TICK = 256;
    private static final int MAX_INGESTIONS_PER_TICK = 4096;
    private static final int MAX_SOURCE_WAKE_CHUNK_PROBES_PER_TICK = 32;
    private static final int MAX_SOURCE_WAKE_POSITIONS_PER_TICK = 256;
    /**
     * Passed unchanged to every m_7731_ block write made here.
     */
    private static final int BLOCK_UPDATE_FLAGS = 2;
    /**
     * Default restore state; normalizeRestore turns a missing restore into this, and the save
     * omits restores that are air.
     */
    private static final BlockState AIR = Blocks.f_50016_.m_49966_();
    /**
     * Chunk key to bucket, kept in insertion order; a bucket exists only while it still holds
     * rows, because process removes emptied buckets.
     */
    private final Map<Long, ChunkBucket> buckets = new LinkedHashMap<>();
    /**
     * FIFO of chunks waiting to be processed; scheduledChunks mirrors its contents so that a chunk
     * is queued at most once.
     */
    private final ArrayDeque<Long> roundRobinChunks = new ArrayDeque<>();
    private final Set<Long> scheduledChunks = new LinkedHashSet<>();
    /**
     * Staged removal batches that ingestRemovalBatches drains a slice at a time; they are saved so
     * that staged work survives a restart.
     */
    private final ArrayDeque<RemovalIngestionBatch> ingestionBatches = new ArrayDeque<>();
    /**
     * Reverse index from a source core's chunk key to the target positions whose rows wait on it;
     * it mirrors WorkEntry.waitingSourceChunks. Neither this nor the wake queue is written by
     * m_7176_, so deferrals start empty after a load.
     */
    private final Map<Long, Set<Long>> deferredPositionsBySourceChunk = new HashMap<>();
    /**
     * Source chunks whose deferred rows should be re-checked; scheduledSourceWakeups keeps each
     * chunk in it at most once, and also covers the chunk of the active batch.
     */
    private final ArrayDeque<Long> sourceWakeQueue = new ArrayDeque<>();
    private final Set<Long> scheduledSourceWakeups = new LinkedHashSet<>();
    /**
     * The wake batch currently being consumed; it carries over to later ticks when the position
     * budget runs out mid-batch.
     */
    private SourceWakeBatch activeSourceWakeBatch;
    /**
     * Fetches the level's instance through its data storage, building it with load from saved data
     * or with the empty constructor otherwise; it throws when called off the server thread.
     */
    public static FormationShellMaintenanceSavedData get(ServerLevel level) {
        Objects.requireNonNull(level, "Formation shell maintenance requires a server level");
        if (!level.m_7654_().m_18695_()) {
            throw new IllegalStateException(
                    "Formation shell maintenance SavedData must run on the server thread");
        }
        return level.m_8895_().m_164861_(
                FormationShellMaintenanceSavedData::load,
                FormationShellMaintenanceSavedData::new,
                DATA_NAME);
    }

    /**
     * Removal with no source core, so the rows carry no source jobs and are treated as disposable
     * removals in mergeWork.
     */
    public synchronized int enqueueRemoval(Collection<Long> positions, Map<Long, BlockState> restoreStates) {
        return enqueueRemoval(null, null, positions, restoreStates);
    }

    /**
     * Merges each position as a pending removal row whose only source is sourceCorePos with
     * sourceJobId; when either is null the rows get no source. The return value counts newly
     * inserted rows only, so positions already in the ledger add nothing even when mergeWork
     * changes them. Example: positions {a, b} where a already has a row returns 1. Null positions
     * are skipped and a position missing from restoreStates gets AIR.
     */
    public synchronized int enqueueRemoval(
            BlockPos sourceCorePos,
            UUID sourceJobId,
            Collection<Long> positions,
            Map<Long, BlockState> restoreStates) {
        if (positions == null || positions.isEmpty()) return 0;
        Map<Long, BlockState> restores = restoreStates == null ? Map.of() : restoreStates;
        // The core is stored in packed form, the same key the source-authority checks decode back
        // into a BlockPos.
        Map<Long, UUID> sourceJobs = sourceCorePos == null || sourceJobId == null
                ? Map.of()
                : Map.of(sourceCorePos.m_121878_(), sourceJobId);
        int inserted = 0;
        boolean changed = false;
        for (Long boxed : positions) {
            if (boxed == null) continue;
            long packed = boxed;
            BlockState restore = normalizeRestore(restores.get(packed));
            MergeResult result = mergeWork(
                    packed,
                    MODE_REMOVE,
                    restore,
                    sourceJobs,
                    null,
                    PHASE_PENDING,
                    COMPLETION_RESTORED,
                    false);
            if (result.inserted()) inserted++;
            changed |= result.changed();
        }
        // m_77762_ is only called when at least one row was inserted or altered.
        if (changed) m_77762_();
        return inserted;
    }

    /// Stages a set of positions for removal. The staged positions are merged
    /// into the ledger in bounded slices on later ticks.
    public synchronized int enqueueRemovalBatch(Set<Long> ownedPositions, Map<Long, BlockState> ownedRestoreStates) {
        // Returns the number staged, which is the set size before any merging, so it may include
        // positions already in the ledger.
        if (ownedPositions == null || ownedPositions.isEmpty()) return 0;
        // A mutable map is needed because ingestRemovalBatches removes each restore from it as its
        // position is merged.
        Map<Long, BlockState> restores = ownedRestoreStates == null ? new LinkedHashMap<>() : ownedRestoreStates;
        int staged = ownedPositions.size();
        // The batch keeps the caller's set and map and consumes them in place through a cached
        // iterator, so the caller must not reuse or change them after this call.
        ingestionBatches.addLast(new RemovalIngestionBatch(ownedPositions, restores));
        // Called even though the ledger is untouched, because staged batches are part of the saved
        // data.
        m_77762_();
        return staged;
    }

    public synchronized int enqueueLegacyRestore(Map<Long, BlockState> restoreStates) {
        return enqueueLegacyRestore(null, restoreStates);
    }

    /**
     * Each map key becomes a legacy restore row whose restore state is the map value, with
     * sourceCorePos, when given, stored as the row's legacy core rather than as a source job. Null
     * keys are skipped, and the return counts new rows only.
     */
    public synchronized int enqueueLegacyRestore(BlockPos sourceCorePos, Map<Long, BlockState> restoreStates) {
        if (restoreStates == null || restoreStates.isEmpty()) return 0;
        int inserted = 0;
        boolean changed = false;
        for (Map.Entry<Long, BlockState> source : restoreStates.entrySet()) {
            if (source.getKey() == null) continue;
            MergeResult result = mergeWork(
                    source.getKey(),
                    MODE_LEGACY_RESTORE,
                    normalizeRestore(source.getValue()),
                    Map.of(),
                    sourceCorePos == null ? null : sourceCorePos.m_121878_(),
                    PHASE_PENDING,
                    COMPLETION_RESTORED,
                    false);
            if (result.inserted()) inserted++;
            changed |= result.changed();
        }
        if (changed) m_77762_();
        return inserted;
    }

    /**
     * The order matters: waking deferred rows and ingesting staged positions first both schedule
     * chunks, and process sizes its pass from the queue as it stands when it starts, so that work
     * can run in the same tick.
     */
    public synchronized void tick(ServerLevel level) {
        requireCompatibleServerLevel(level);
        processSourceWakeups(level, MAX_SOURCE_WAKE_CHUNK_PROBES_PER_TICK, MAX_SOURCE_WAKE_POSITIONS_PER_TICK);
        ingestRemovalBatches(MAX_INGESTIONS_PER_TICK);
        process(level, MAX_CHUNK_PROBES_PER_TICK, MAX_POSITIONS_PER_TICK);
    }

    /**
     * Only queues a wake when some rows are deferred on this chunk; the rows are actually
     * re-enabled during later ticks.
     */
    public synchronized void onSourceChunkLoaded(ServerLevel level, ChunkPos sourceChunk) {
        requireCompatibleServerLevel(level);
        if (sourceChunk == null) return;
        long sourceChunkKey = sourceChunk.m_45588_();
        if (!deferredPositionsBySourceChunk.containsKey(sourceChunkKey)) return;
        scheduleSourceWake(sourceChunkKey);
    }

    /**
     * Counts staged batch positions plus every ledger row, including applied rows that are only
     * waiting for validation.
     */
    public synchronized int pendingCountForGameTest() {
        requireGameTest();
        return pendingCount();
    }

    public synchronized int appliedCountForGameTest() {
        requireGameTest();
        int count = 0;
        for (ChunkBucket bucket : buckets.values())
            for (WorkEntry work : bucket.entries.values())
                if (work.phase == PHASE_APPLIED) count++;
        return count;
    }

    /**
     * Returns the first pending row in bucket and row insertion order, and throws when there is
     * none.
     */
    public synchronized BlockPos firstPendingPositionForGameTest() {
        requireGameTest();
        for (ChunkBucket bucket : buckets.values())
            for (Map.Entry<Long, WorkEntry> entry : bucket.entries.entrySet())
                if (entry.getValue().phase == PHASE_PENDING)
                    return BlockPos.m_122022_(entry.getKey());
        throw new IllegalStateException("Formation shell maintenance fixture has no pending row");
    }

    public synchronized int ingestionCountForGameTest() {
        requireGameTest();
        int count = 0;
        for (RemovalIngestionBatch batch : ingestionBatches) count += batch.positions.size();
        return count;
    }

    /**
     * Same steps as tick, returning how many positions made progress in the processing pass.
     */
    public synchronized int tickForGameTest(ServerLevel level) {
        requireGameTest();
        requireCompatibleServerLevel(level);
        processSourceWakeups(level, MAX_SOURCE_WAKE_CHUNK_PROBES_PER_TICK, MAX_SOURCE_WAKE_POSITIONS_PER_TICK);
        ingestRemovalBatches(MAX_INGESTIONS_PER_TICK);
        return process(level, MAX_CHUNK_PROBES_PER_TICK, MAX_POSITIONS_PER_TICK).progressedPositions();
    }

    /**
     * Runs the wake and ingestion steps with no limits, then probes each chunk that is queued at
     * that moment once. Chunks rescheduled during the pass are not probed again in this call.
     */
    public synchronized int drainLoadedForGameTest(ServerLevel level) {
        requireGameTest();
        requireCompatibleServerLevel(level);
        processSourceWakeups(level, Integer.MAX_VALUE, Integer.MAX_VALUE);
        ingestRemovalBatches(Integer.MAX_VALUE);
        if (roundRobinChunks.isEmpty()) return 0;
        return process(level, roundRobinChunks.size(), Integer.MAX_VALUE).progressedPositions();
    }

    public synchronized int sourceDeferredCountForGameTest() {
        requireGameTest();
        int count = 0;
        for (ChunkBucket bucket : buckets.values()) {
            for (WorkEntry work : bucket.entries.values()) {
                if (work.sourceDeferred) count++;
            }
        }
        return count;
    }

    public synchronized int queuedSourceWakeCountForGameTest() {
        requireGameTest();
        // An active wake batch counts as one queued wake, beside the chunks still in the queue.
        return sourceWakeQueue.size() + (activeSourceWakeBatch == null ? 0 : 1);
    }

    public synchronized void clearForGameTest() {
        requireGameTest();
        // Returns early when everything is already empty so that m_77762_ is not called.
        if (buckets.isEmpty()
                && roundRobinChunks.isEmpty()
                && scheduledChunks.isEmpty()
                && ingestionBatches.isEmpty()
                && deferredPositionsBySourceChunk.isEmpty()
                && sourceWakeQueue.isEmpty()
                && scheduledSourceWakeups.isEmpty()
                && activeSourceWakeBatch == null) {
            return;
        }
        buckets.clear();
        roundRobinChunks.clear();
        scheduledChunks.clear();
        ingestionBatches.clear();
        deferredPositionsBySourceChunk.clear();
        sourceWakeQueue.clear();
        scheduledSourceWakeups.clear();
        activeSourceWakeBatch = null;
        m_77762_();
    }

    public synchronized CompoundTag saveForGameTest() {
        requireGameTest();
        return m_7176_(new CompoundTag());
    }

    public static FormationShellMaintenanceSavedData loadForGameTest(CompoundTag tag) {
        requireGameTest();
        // A null tag loads as an empty ledger.
        return load(tag == null ? new CompoundTag() : tag.m_6426_());
    }

    @Override
    public synchronized @NotNull CompoundTag m_7176_(@NotNull CompoundTag tag) {
        tag.m_128405_(NBT_VERSION, DATA_VERSION);
        ListTag stagedBatches = new ListTag();
        for (RemovalIngestionBatch batch : ingestionBatches) {
            // Batches that have been partly ingested already lack the taken positions, since
            // ingestion removes them from the set, so only the remainder is saved.
            if (batch.positions.isEmpty()) continue;
            CompoundTag batchTag = new CompoundTag();
            // Positions are sorted and restores are stored against their index in this array.
            // Example: positions [5, 9] with a restore only for 9 give one restore entry with
            // Index 1.
            long[] positions = batch.positions.stream().filter(Objects::nonNull).sorted().mapToLong(Long::longValue).toArray();
            batchTag.m_128388_(NBT_POSITIONS, positions);
            ListTag restoreStates = new ListTag();
            for (int index = 0; index < positions.length; index++) {
                BlockState restore = normalizeRestore(batch.restoreStates.get(positions[index]));
                // Air restores are left out because load turns any missing restore back into AIR.
                if (restore.m_60795_()) continue;
                CompoundTag restoreTag = new CompoundTag();
                restoreTag.m_128405_(NBT_RESTORE_INDEX, index);
                restoreTag.m_128365_(NBT_RESTORE_STATE, NbtUtils.m_129202_(restore));
                restoreStates.add(restoreTag);
            }
            if (!restoreStates.isEmpty()) batchTag.m_128365_(NBT_RESTORE_STATES, restoreStates);
            stagedBatches.add(batchTag);
        }
        if (!stagedBatches.isEmpty()) tag.m_128365_(NBT_INGESTION_BATCHES, stagedBatches);

        ListTag chunks = new ListTag();
        // Buckets are written in chunk key order so the output does not depend on map order;
        // buckets without rows are skipped.
        buckets.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .forEach(entry -> {
                    ChunkBucket bucket = entry.getValue();
                    if (bucket.entries.isEmpty()) return;
                    CompoundTag chunkTag = new CompoundTag();
                    chunkTag.m_128356_(NBT_CHUNK_POS, entry.getKey());
                    // Slot i of the mode, phase, completion and legacy arrays all describe the
                    // i-th position of this sorted array.
                    long[] chunkPositions = bucket.entries.keySet().stream().sorted().mapToLong(Long::longValue).toArray();
                    byte[] modes = new byte[chunkPositions.length];
                    byte[] phases = new byte[chunkPositions.length];
                    byte[] completionKinds = new byte[chunkPositions.length];
                    ListTag sourceRows = new ListTag();
                    long[] legacySourceCorePositions = new long[chunkPositions.length];
                    byte[] hasLegacySourceCores = new byte[chunkPositions.length];
                    ListTag chunkRestoreStates = new ListTag();
                    for (int slot = 0; slot < chunkPositions.length; slot++) {
                        WorkEntry work = bucket.entries.get(chunkPositions[slot]);
                        modes[slot] = work.mode;
                        phases[slot] = work.phase;
                        completionKinds[slot] = work.completionKind;
                        // Source rows are sparse and name their slot. Each row lists its cores in
                        // sorted order, with each job UUID split into its most and least
                        // significant halves stored at the same index.
                        if (!work.sourceJobs.isEmpty()) {
                            CompoundTag sourceRow = new CompoundTag();
                            sourceRow.m_128405_(NBT_SOURCE_INDEX, slot);
                            long[] cores = work.sourceJobs.keySet().stream()
                                    .sorted()
                                    .mapToLong(Long::longValue)
                                    .toArray();
                            long[] jobsMost = new long[cores.length];
                            long[] jobsLeast = new long[cores.length];
                            for (int sourceIndex = 0; sourceIndex < cores.length; sourceIndex++) {
                                UUID job = work.sourceJobs.get(cores[sourceIndex]);
                                jobsMost[sourceIndex] = job.getMostSignificantBits();
                                jobsLeast[sourceIndex] = job.getLeastSignificantBits();
                            }
                            sourceRow.m_128388_(NBT_SOURCE_CORES, cores);
                            sourceRow.m_128388_(NBT_SOURCE_JOBS_MOST, jobsMost);
                            sourceRow.m_128388_(NBT_SOURCE_JOBS_LEAST, jobsLeast);
                            sourceRows.add(sourceRow);
                        }
                        // A flag array marks which slots have a legacy core, since the long array
                        // holds 0 for slots that have none.
                        if (work.legacySourceCorePos != null) {
                            hasLegacySourceCores[slot] = 1;
                            legacySourceCorePositions[slot] = work.legacySourceCorePos;
                        }
                        if (!work.restoreState.m_60795_()) {
                            CompoundTag chunkRestoreTag = new CompoundTag();
                            chunkRestoreTag.m_128405_(NBT_RESTORE_INDEX, slot);
                            chunkRestoreTag.m_128365_(NBT_RESTORE_STATE, NbtUtils.m_129202_(work.restoreState));
                            chunkRestoreStates.add(chunkRestoreTag);
                        }
                    }
                    chunkTag.m_128388_(NBT_POSITIONS, chunkPositions);
                    chunkTag.m_128382_(NBT_MODES, modes);
                    chunkTag.m_128382_(NBT_PHASES, phases);
                    chunkTag.m_128382_(NBT_COMPLETION_KINDS, completionKinds);
                    if (!sourceRows.isEmpty()) chunkTag.m_128365_(NBT_SOURCE_ROWS, sourceRows);
                    chunkTag.m_128388_(NBT_LEGACY_SOURCE_CORE_POSITIONS, legacySourceCorePositions);
                    chunkTag.m_128382_(NBT_HAS_LEGACY_SOURCE_CORES, hasLegacySourceCores);
                    if (!chunkRestoreStates.isEmpty()) chunkTag.m_128365_(NBT_RESTORE_STATES, chunkRestoreStates);
                    chunks.add(chunkTag);
                });
        tag.m_128365_(NBT_CHUNKS, chunks);
        // Applied rows with no source cores are flagged here for one validation pass after a save,
        // but only once no staged batches remain.
        if (ingestionBatches.isEmpty()) markAppliedRowsCheckpointed();
        return tag;
    }

    /**
     * Rebuilds the ledger by feeding every saved row through mergeWork with loadedFromDisk set, so
     * a position that appears more than once merges instead of duplicating. Staged batches are
     * restored first as batches, not merged.
     */
    private static FormationShellMaintenanceSavedData load(CompoundTag tag) {
        FormationShellMaintenanceSavedData data = new FormationShellMaintenanceSavedData();
        HolderLookup.RegistryLookup<Block> blockLookup = BuiltInRegistries.f_256975_.m_255303_();
        ListTag stagedBatches = tag.m_128437_(NBT_INGESTION_BATCHES, 10);
        for (int batchIndex = 0; batchIndex < stagedBatches.size(); batchIndex++) {
            CompoundTag batchTag = stagedBatches.m_128728_(batchIndex);
            long[] positions = batchTag.m_128467_(NBT_POSITIONS);
            Set<Long> stagedPositions = new LinkedHashSet<>();
            for (long packed : positions) stagedPositions.add(packed);
            Map<Long, BlockState> restoreStates = new LinkedHashMap<>();
            ListTag restoreRows = batchTag.m_128437_(NBT_RESTORE_STATES, 10);
            for (int restoreIndex = 0; restoreIndex < restoreRows.size(); restoreIndex++) {
                CompoundTag restoreTag = restoreRows.m_128728_(restoreIndex);
                int index = restoreTag.m_128451_(NBT_RESTORE_INDEX);
                // Restore entries with an index outside the positions array or without a compound
                // state are ignored.
                if (index < 0 || index >= positions.length || !restoreTag.m_128425_(NBT_RESTORE_STATE, 10)) continue;
                restoreStates.put(positions[index], NbtUtils.m_247651_(blockLookup, restoreTag.m_128469_(NBT_RESTORE_STATE)));
            }
            // Batches whose positions array is empty are dropped.
            if (!stagedPositions.isEmpty()) {
                data.ingestionBatches.addLast(new RemovalIngestionBatch(stagedPositions, restoreStates));
            }
        }
        ListTag chunks = tag.m_128437_(NBT_CHUNKS, 10);
        for (int chunkIndex = 0; chunkIndex < chunks.size(); chunkIndex++) {
            CompoundTag chunkTag = chunks.m_128728_(chunkIndex);
            long[] positions = chunkTag.m_128467_(NBT_POSITIONS);
            byte[] modes = chunkTag.m_128463_(NBT_MODES);
            byte[] phases = chunkTag.m_128463_(NBT_PHASES);
            byte[] completionKinds = chunkTag.m_128463_(NBT_COMPLETION_KINDS);
            // These per-slot single core and job keys are read here but never written by m_7176_;
            // they fill a slot's sources only when that slot has no SourceRows entry.
            long[] sourceCorePositions = chunkTag.m_128467_(NBT_SOURCE_CORE_POSITIONS);
            byte[] hasSourceCores = chunkTag.m_128463_(NBT_HAS_SOURCE_CORES);
            long[] sourceJobMost = chunkTag.m_128467_(NBT_SOURCE_JOB_MOST);
            long[] sourceJobLeast = chunkTag.m_128467_(NBT_SOURCE_JOB_LEAST);
            byte[] hasSourceJobs = chunkTag.m_128463_(NBT_HAS_SOURCE_JOBS);
            Map<Integer, Map<Long, UUID>> sourceJobsByIndex = new LinkedHashMap<>();
            ListTag sourceRows = chunkTag.m_128437_(NBT_SOURCE_ROWS, 10);
            for (int sourceRowIndex = 0; sourceRowIndex < sourceRows.size(); sourceRowIndex++) {
                CompoundTag sourceRow = sourceRows.m_128728_(sourceRowIndex);
                int positionIndex = sourceRow.m_128451_(NBT_SOURCE_INDEX);
                if (positionIndex < 0 || positionIndex >= positions.length) continue;
                long[] cores = sourceRow.m_128467_(NBT_SOURCE_CORES);
                long[] jobsMost = sourceRow.m_128467_(NBT_SOURCE_JOBS_MOST);
                long[] jobsLeast = sourceRow.m_128467_(NBT_SOURCE_JOBS_LEAST);
                Map<Long, UUID> jobs = new LinkedHashMap<>();
                // If the three arrays differ in length, only as many sources as the shortest array
                // are read.
                int sourceCount = Math.min(cores.length, Math.min(jobsMost.length, jobsLeast.length));
                for (int sourceIndex = 0; sourceIndex < sourceCount; sourceIndex++) {
                    jobs.put(cores[sourceIndex], new UUID(jobsMost[sourceIndex], jobsLeast[sourceIndex]));
                }
                if (!jobs.isEmpty()) sourceJobsByIndex.put(positionIndex, jobs);
            }
            long[] legacySourceCorePositions = chunkTag.m_128467_(NBT_LEGACY_SOURCE_CORE_POSITIONS);
            byte[] hasLegacySourceCores = chunkTag.m_128463_(NBT_HAS_LEGACY_SOURCE_CORES);
            Map<Integer, BlockState> restoreStates = new LinkedHashMap<>();
            ListTag restoreRows = chunkTag.m_128437_(NBT_RESTORE_STATES, 10);
            for (int restoreIndex = 0; restoreIndex < restoreRows.size(); restoreIndex++) {
                CompoundTag restoreTag = restoreRows.m_128728_(restoreIndex);
                int index = restoreTag.m_128451_(NBT_RESTORE_INDEX);
                if (index < 0 || index >= positions.length) continue;
                if (!restoreTag.m_128425_(NBT_RESTORE_STATE, 10)) continue;
                restoreStates.put(index, NbtUtils.m_247651_(blockLookup, restoreTag.m_128469_(NBT_RESTORE_STATE)));
            }
            // Missing or out-of-range array entries fall back to remove, pending and restored.
            for (int index = 0; index < positions.length; index++) {
                byte mode = index < modes.length && modes[index] == MODE_LEGACY_RESTORE
                        ? MODE_LEGACY_RESTORE
                        : MODE_REMOVE;
                byte phase = index < phases.length && phases[index] == PHASE_APPLIED
                        ? PHASE_APPLIED
                        : PHASE_PENDING;
                byte completionKind = index < completionKinds.length
                        && completionKinds[index] == COMPLETION_ADOPTED
                        ? COMPLETION_ADOPTED
                        : COMPLETION_RESTORED;
                Long serializedSourceCorePos = index < hasSourceCores.length && hasSourceCores[index] != 0
                        && index < sourceCorePositions.length
                        ? Long.valueOf(sourceCorePositions[index])
                        : null;
                UUID sourceJobId = index < hasSourceJobs.length && hasSourceJobs[index] != 0
                        && index < sourceJobMost.length && index < sourceJobLeast.length
                        ? new UUID(sourceJobMost[index], sourceJobLeast[index])
                        : null;
                Map<Long, UUID> sourceJobs = sourceJobsByIndex.get(index);
                // The per-slot core and job pair is used only when both are present and the slot
                // has no source row.
                if ((sourceJobs == null || sourceJobs.isEmpty()) && serializedSourceCorePos != null && sourceJobId != null) {
                    sourceJobs = Map.of(serializedSourceCorePos, sourceJobId);
                }
                if (sourceJobs == null) sourceJobs = Map.of();
                Long legacySourceCorePos = index < hasLegacySourceCores.length
                        && hasLegacySourceCores[index] != 0
                        && index < legacySourceCorePositions.length
                        ? Long.valueOf(legacySourceCorePositions[index])
                        : null;
                // For saves below version 4 a legacy restore row's core is taken from the per-slot
                // source core, and its source jobs are dropped.
                if (tag.m_128451_(NBT_VERSION) < 4 && mode == MODE_LEGACY_RESTORE) {
                    legacySourceCorePos = serializedSourceCorePos;
                    sourceJobs = Map.of();
                }
                data.mergeWork(
                        positions[index],
                        mode,
                        normalizeRestore(restoreStates.get(index)),
                        sourceJobs,
                        legacySourceCorePos,
                        phase,
                        completionKind,
                        true);
            }
        }
        return data;
    }

    /**
     * Moves up to budget staged positions into the ledger as source-less pending removals, oldest
     * batch first. Each batch remembers its iterator, so a batch cut off by the budget resumes on
     * a later tick. Example: a 5000-position batch with the 4096 budget merges 4096 positions now
     * and the remaining 904 on the next tick.
     */
    private int ingestRemovalBatches(int budget) {
        if (budget <= 0 || ingestionBatches.isEmpty()) return 0;
        int ingested = 0;
        boolean changed = false;
        while (ingested < budget && !ingestionBatches.isEmpty()) {
            RemovalIngestionBatch batch = ingestionBatches.peekFirst();
            if (batch == null) break;
            Iterator<Long> iterator = batch.iterator();
            // Fully consumed batches are removed; this does not count against the budget.
            if (!iterator.hasNext()) {
                ingestionBatches.removeFirst();
                changed = true;
                continue;
            }
            Long boxed = iterator.next();
            // Removing each position from the set as it is taken keeps the saved remainder of the
            // batch accurate.
            iterator.remove();
            // Null positions are dropped without using budget.
            if (boxed == null) continue;
            long packed = boxed;
            BlockState restore = normalizeRestore(batch.restoreStates.remove(packed));
            MergeResult result = mergeWork(
                    packed,
                    MODE_REMOVE,
                    restore,
                    Map.of(),
                    null,
                    PHASE_PENDING,
                    COMPLETION_RESTORED,
                    false);
            changed |= result.changed();
            ingested++;
        }
        // Dirty when anything was taken, because the staged sets shrank even if mergeWork changed
        // nothing.
        if (changed || ingested > 0) m_77762_();
        return ingested;
    }

    /**
     * Inserts a new row or reconciles an incoming request with an existing row at the same
     * position, then schedules the chunk if the row is runnable. The branches decide whether the
     * request reopens an applied row, switches it to legacy restore, fills in a missing restore,
     * or only makes it runnable for validation.
     */
    private MergeResult mergeWork(long packed, byte mode, BlockState restoreState,
            Map<Long, UUID> incomingSourceJobs, Long legacySourceCorePos, byte phase, byte completionKind,
            boolean loadedFromDisk) {
        BlockPos pos = BlockPos.m_122022_(packed);
        // Block x and z are shifted right by 4 to get chunk coordinates; the shift rounds toward
        // negative infinity, so x = -1 falls in chunk -1.
        long chunkKey = ChunkPos.m_45589_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        ChunkBucket bucket = buckets.computeIfAbsent(chunkKey, ignored -> new ChunkBucket());
        WorkEntry existing = bucket.entries.get(packed);
        if (existing == null) {
            WorkEntry inserted = new WorkEntry(
                    mode,
                    restoreState,
                    incomingSourceJobs,
                    legacySourceCorePos,
                    phase,
                    completionKind,
                    loadedFromDisk);
            bucket.entries.put(packed, inserted);
            // New pending rows are always runnable; new applied rows only when loadedFromDisk is
            // set, as with rows read back by load.
            if (inserted.isRunnable()) scheduleChunk(chunkKey);
            return new MergeResult(true, true);
        }

        boolean changed = false;
        Map<Long, UUID> sources = incomingSourceJobs == null ? Map.of() : incomingSourceJobs;
        boolean disposableRemoval = mode == MODE_REMOVE && sources.isEmpty();
        boolean newOrdinarySource = false;
        boolean sameCoreGenerationChange = false;
        boolean matchingOrdinarySource = false;
        // Compares incoming sources with the row's. Example: existing {c1: J1} and incoming {c1:
        // J2} sets newOrdinarySource and sameCoreGenerationChange, incoming {c1: J1} sets
        // matchingOrdinarySource, and incoming {c2: J3} sets only newOrdinarySource.
        if (mode == MODE_REMOVE) {
            for (Map.Entry<Long, UUID> source : sources.entrySet()) {
                UUID previous = existing.sourceJobs.get(source.getKey());
                matchingOrdinarySource |= Objects.equals(previous, source.getValue());
                if (!Objects.equals(previous, source.getValue())) {
                    newOrdinarySource = true;
                    sameCoreGenerationChange |= previous != null;
                }
            }
        }
        // Reopening only happens for live pending removals, either a source-less removal arriving
        // after the row was applied, or a source job the row does not have yet. A source-less
        // removal over a row that is still pending changes nothing here.
        boolean replayExpiredBarrierTombstone =
                mode == MODE_REMOVE && phase == PHASE_PENDING && !loadedFromDisk
                        && (disposableRemoval && existing.phase == PHASE_APPLIED || newOrdinarySource);
        if (replayExpiredBarrierTombstone) {
            // A source-less removal or a new job from an already known core
            // replaces the restore; any other new source only fills in a
            // missing one. Legacy restore rows keep their restore.
            if (existing.mode == MODE_LEGACY_RESTORE
                    || (!disposableRemoval && !sameCoreGenerationChange)) {
                if (existing.mode != MODE_LEGACY_RESTORE
                        && existing.restoreState.m_60795_()
                        && !restoreState.m_60795_()) {
                    existing.restoreState = restoreState;
                }
            } else {
                existing.restoreState = restoreState;
            }
            // Incoming jobs overwrite older jobs for the same core and add new cores; no source is
            // ever removed.
            existing.sourceJobs.putAll(sources);
            existing.phase = PHASE_PENDING;
            existing.completionKind = COMPLETION_RESTORED;
            existing.loadedFromDisk = false;
            existing.sourceCheckpointed = false;
            clearSourceDeferral(packed, existing);
            changed = true;
        }
        // A legacy restore over a removal row turns it into a pending legacy row with the new
        // restore and legacy core; its source jobs are kept.
        if (mode == MODE_LEGACY_RESTORE && existing.mode != MODE_LEGACY_RESTORE) {
            existing.mode = MODE_LEGACY_RESTORE;
            existing.restoreState = restoreState;
            existing.legacySourceCorePos = legacySourceCorePos;
            existing.phase = PHASE_PENDING;
            existing.completionKind = COMPLETION_RESTORED;
            existing.loadedFromDisk = false;
            existing.sourceCheckpointed = false;
            clearSourceDeferral(packed, existing);
            changed = true;
        } else if (mode == MODE_LEGACY_RESTORE
                && !Objects.equals(existing.legacySourceCorePos, legacySourceCorePos)) {
            existing.legacySourceCorePos = legacySourceCorePos;
            existing.phase = PHASE_PENDING;
            existing.loadedFromDisk = false;
            existing.sourceCheckpointed = false;
            clearSourceDeferral(packed, existing);
            changed = true;
        } else if (mode == MODE_LEGACY_RESTORE
                && existing.restoreState.m_60795_()
                && !restoreState.m_60795_()) {
            existing.restoreState = restoreState;
            changed = true;
        }

        // A duplicate applied row read from disk marks the row checkpointed and runnable, so it is
        // validated once.
        if (loadedFromDisk && phase == PHASE_APPLIED && existing.phase == PHASE_APPLIED) {
            existing.loadedFromDisk = true;
            existing.sourceCheckpointed = true;
            clearSourceDeferral(packed, existing);
            changed = true;
        } else if (!loadedFromDisk && phase == PHASE_PENDING
                && existing.phase == PHASE_APPLIED && existing.sourceCheckpointed
                && (matchingOrdinarySource
                || mode == MODE_LEGACY_RESTORE
                && Objects.equals(existing.legacySourceCorePos, legacySourceCorePos))) {
            // The same source enqueuing an applied, checkpointed row again only
            // makes it runnable for validation instead of reopening it.
            existing.loadedFromDisk = true;
            clearSourceDeferral(packed, existing);
            changed = true;
        } else if (!loadedFromDisk && phase == PHASE_PENDING
                && existing.phase == PHASE_PENDING && existing.sourceDeferred
                && (matchingOrdinarySource
                || mode == MODE_LEGACY_RESTORE
                && Objects.equals(existing.legacySourceCorePos, legacySourceCorePos))) {
            // The same source enqueuing a deferred pending row lifts the deferral.
            clearSourceDeferral(packed, existing);
            changed = true;
        }
        // Scheduling is attempted even when nothing changed; scheduleChunk ignores chunks already
        // queued.
        if (existing.isRunnable()) scheduleChunk(chunkKey);
        return new MergeResult(false, changed);
    }

    /**
     * Polls up to chunkBudget scheduled chunks, capped at the queue length when it starts, and
     * since polling is FIFO each of those chunks is probed once. Within a loaded chunk, runnable
     * rows are tried in insertion order until positionBudget attempts are used, and rows returning
     * NO_PROGRESS stay runnable for a later pass. Example: with 40 chunks queued and a budget of
     * 32, the last 8 chunks wait for the next tick.
     */
    private ProcessResult process(ServerLevel level, int chunkBudget, int positionBudget) {
        if (chunkBudget <= 0 || positionBudget <= 0 || roundRobinChunks.isEmpty()) return ProcessResult.EMPTY;
        int probes = 0;
        int attempted = 0;
        int progressed = 0;
        int probeLimit = Math.min(chunkBudget, roundRobinChunks.size());
        while (probes < probeLimit && attempted < positionBudget) {
            Long chunkKey = pollScheduledChunk();
            if (chunkKey == null) break;
            probes++;
            ChunkBucket bucket = buckets.get(chunkKey);
            // A queued chunk can have lost its bucket or rows in the meantime; the stale entry is
            // dropped.
            if (bucket == null || bucket.entries.isEmpty()) {
                buckets.remove(chunkKey);
                continue;
            }

            int chunkX = ChunkPos.m_45592_(chunkKey);
            int chunkZ = ChunkPos.m_45602_(chunkKey);
            // Chunks that are not loaded are skipped but still rescheduled below while they hold
            // runnable rows, so they keep cycling through the queue.
            if (level.m_7232_(chunkX, chunkZ)) {
                Iterator<Map.Entry<Long, WorkEntry>> iterator = bucket.entries.entrySet().iterator();
                while (iterator.hasNext() && attempted < positionBudget) {
                    Map.Entry<Long, WorkEntry> pending = iterator.next();
                    // Applied rows waiting for a checkpoint and deferred rows are skipped and do
                    // not use position budget.
                    if (!pending.getValue().isRunnable()) continue;
                    attempted++;
                    PositionResult result = processPosition(level, pending.getKey(),
                            pending.getValue());
                    if (result == PositionResult.COMPACTED) {
                        iterator.remove();
                        progressed++;
                    } else if (result == PositionResult.PROGRESSED) {
                        progressed++;
                    }
                }
            }
            // A chunk cut off by the position budget is requeued at the tail and rescans its rows
            // from the start next time.
            if (bucket.entries.isEmpty()) buckets.remove(chunkKey);
            else if (bucket.hasRunnableEntries()) scheduleChunk(chunkKey);
        }
        if (progressed > 0) m_77762_();
        return new ProcessResult(probes, attempted, progressed);
    }

    /**
     * Applies one runnable row and reports the outcome: COMPACTED removes the row, PROGRESSED
     * keeps it after a state change, and NO_PROGRESS means a block write failed and the row is
     * retried as it is.
     */
    private PositionResult processPosition(ServerLevel level, long packed, WorkEntry work) {
        BlockPos pos = BlockPos.m_122022_(packed);
        BlockState current = level.m_8055_(pos);
        boolean isBarrier = current.m_60713_(ModBlocks.SECT_PROTECTION_BARRIER.get());
        // The position is air while the row holds a non-air restore, so the restored block has
        // gone missing and must be written again.
        boolean needsMissingPayloadRestore = current.m_60795_() && !work.restoreState.m_60795_();

        // Removal rows that would touch the world first check that each source core still owns
        // this removal, and this happens for applied rows too. A stale source drops the row; a
        // source in an unloaded chunk defers it.
        if (work.mode == MODE_REMOVE && (isBarrier || needsMissingPayloadRestore)) {
            SourceAuthority authority = ordinarySourceAuthority(level, pos, work);
            if (authority == SourceAuthority.STALE) return PositionResult.COMPACTED;
            if (authority == SourceAuthority.WAITING) {
                deferForSource(level, packed, work);
                return PositionResult.PROGRESSED;
            }
        }

        if (work.phase == PHASE_APPLIED) {
            return validateApplied(level, pos, isBarrier, current.m_60795_(), work);
        }

        if (work.mode == MODE_REMOVE) {
            // If something other than the barrier now stands here, it is only overwritten when it
            // is air and a restore exists; otherwise the row counts as done as it is.
            if (!isBarrier) {
                if (needsMissingPayloadRestore
                        && !level.m_7731_(pos, work.restoreState, BLOCK_UPDATE_FLAGS)) {
                    return PositionResult.NO_PROGRESS;
                }
                work.markApplied(COMPLETION_RESTORED);
                return PositionResult.PROGRESSED;
            }
            FormationCorePlateBlockEntity activeDome =
                    SectProtectionDomeHandler.domeOwningProtectedShell(level, pos);
            if (activeDome != null) {
                // An active dome still protects this position: hand the barrier
                // and its restore state over to the dome instead of restoring.
                activeDome.adoptDeferredBarrier(pos, work.restoreState);
                work.markApplied(COMPLETION_ADOPTED);
                return PositionResult.PROGRESSED;
            }
            // With no dome claiming the position, the barrier is replaced by the restore state,
            // which may be air.
            if (!level.m_7731_(pos, work.restoreState, BLOCK_UPDATE_FLAGS)) {
                return PositionResult.NO_PROGRESS;
            }
            work.markApplied(COMPLETION_RESTORED);
            return PositionResult.PROGRESSED;
        }

        // Legacy rows are done at once when no barrier is present and nothing is missing;
        // otherwise the restore is written, and a failed write leaves the row pending.
        if ((!isBarrier && !needsMissingPayloadRestore)
                || level.m_7731_(pos, work.restoreState, BLOCK_UPDATE_FLAGS)) {
            work.markApplied(COMPLETION_RESTORED);
            return PositionResult.PROGRESSED;
        }
        return PositionResult.NO_PROGRESS;
    }

    /**
     * Re-checks an applied row that was made runnable by a save or reload. It repairs the world if
     * the barrier returned or the restore went missing, and then asks the row's cores to
     * acknowledge it. Acknowledged rows are compacted; repaired rows call requireCheckpoint and go
     * idle until they are made runnable again, which the next save does for rows without sources
     * and a reload does for the rest.
     */
    private PositionResult validateApplied(ServerLevel level, BlockPos pos, boolean isBarrier, boolean isAir,
            WorkEntry work) {
        if (work.mode == MODE_LEGACY_RESTORE) {
            boolean needsMissingPayloadRestore = isAir && !work.restoreState.m_60795_();
            if (isBarrier || needsMissingPayloadRestore) {
                if (!level.m_7731_(pos, work.restoreState, BLOCK_UPDATE_FLAGS)) {
                    return PositionResult.NO_PROGRESS;
                }
                work.requireCheckpoint();
                return PositionResult.PROGRESSED;
            }
            // Both the legacy core and any ordinary source cores must acknowledge before the row
            // can be dropped.
            SourceAck sourceAck = acknowledgeLegacySourceIfLoaded(level, pos, work);
            if (sourceAck == SourceAck.WAITING) {
                deferForSource(level, pos.m_121878_(), work);
                return PositionResult.PROGRESSED;
            }
            SourceAck ordinaryAck = acknowledgeOrdinarySourceIfLoaded(level, pos, work);
            if (ordinaryAck == SourceAck.WAITING) {
                deferForSource(level, pos.m_121878_(), work);
                return PositionResult.PROGRESSED;
            }
            return PositionResult.COMPACTED;
        }

        // When a barrier stands and a dome claims it, the row is dropped only once the dome holds
        // the barrier with this exact restore state and the sources have acknowledged it.
        if (isBarrier) {
            FormationCorePlateBlockEntity activeDome =
                    SectProtectionDomeHandler.domeOwningProtectedShell(level, pos);
            if (activeDome != null) {
                if (activeDome.ownsDeferredBarrierWithRestore(pos, work.restoreState)) {
                    SourceAck sourceAck = acknowledgeOrdinarySourceIfLoaded(level, pos, work);
                    if (sourceAck == SourceAck.WAITING) {
                        deferForSource(level, pos.m_121878_(), work);
                        return PositionResult.PROGRESSED;
                    }
                    return PositionResult.COMPACTED;
                }
                // The dome does not hold this barrier with this restore state
                // yet; hand it over and require a new checkpoint.
                activeDome.adoptDeferredBarrier(pos, work.restoreState);
                work.completionKind = COMPLETION_ADOPTED;
                work.requireCheckpoint();
                return PositionResult.PROGRESSED;
            }
        }

        // No barrier: a missing restore is written again; otherwise the sources are asked to
        // acknowledge and the row is dropped once they do.
        if (!isBarrier) {
            if (isAir && !work.restoreState.m_60795_()) {
                if (!level.m_7731_(pos, work.restoreState, BLOCK_UPDATE_FLAGS)) {
                    return PositionResult.NO_PROGRESS;
                }
                work.completionKind = COMPLETION_RESTORED;
                work.requireCheckpoint();
                return PositionResult.PROGRESSED;
            }
            SourceAck sourceAck = acknowledgeOrdinarySourceIfLoaded(level, pos, work);
            if (sourceAck == SourceAck.WAITING) {
                deferForSource(level, pos.m_121878_(), work);
                return PositionResult.PROGRESSED;
            }
            return PositionResult.COMPACTED;
        }
        // A barrier stands with no dome claiming it, so the restore is written again and the row
        // needs a new checkpoint.
        if (!level.m_7731_(pos, work.restoreState, BLOCK_UPDATE_FLAGS)) return PositionResult.NO_PROGRESS;
        work.completionKind = COMPLETION_RESTORED;
        work.requireCheckpoint();
        return PositionResult.PROGRESSED;
    }

    /**
     * Rebuilds the row's waiting set from scratch and waits only on source chunks that are not
     * loaded. Example: sources in chunks K1 (loaded) and K2 (not loaded) leave the row deferred on
     * K2 alone. If every source chunk is loaded, for instance when a loaded core declines to
     * acknowledge, the row is not deferred, and it stays runnable only if it is pending or applied
     * and checkpointed.
     */
    private void deferForSource(ServerLevel level, long targetPacked, WorkEntry work) {
        clearSourceDeferral(targetPacked, work);
        for (long sourceCorePacked : work.sourceJobs.keySet()) {
            BlockPos sourceCorePos = BlockPos.m_122022_(sourceCorePacked);
            long sourceChunkKey = ChunkPos.m_45589_(sourceCorePos.m_123341_() >> 4, sourceCorePos.m_123343_() >> 4);
            if (!level.m_7232_(ChunkPos.m_45592_(sourceChunkKey), ChunkPos.m_45602_(sourceChunkKey))) {
                work.waitingSourceChunks.add(sourceChunkKey);
            }
        }
        if (work.legacySourceCorePos != null) {
            BlockPos sourceCorePos = BlockPos.m_122022_(work.legacySourceCorePos);
            long sourceChunkKey = ChunkPos.m_45589_(sourceCorePos.m_123341_() >> 4, sourceCorePos.m_123343_() >> 4);
            if (!level.m_7232_(ChunkPos.m_45592_(sourceChunkKey), ChunkPos.m_45602_(sourceChunkKey))) {
                work.waitingSourceChunks.add(sourceChunkKey);
            }
        }
        if (work.waitingSourceChunks.isEmpty()) {
            work.sourceDeferred = false;
            work.loadedFromDisk = work.phase == PHASE_APPLIED && work.sourceCheckpointed;
            return;
        }
        // Deferred rows lose their validation flag; a wake sets it back only for applied rows that
        // are checkpointed.
        work.loadedFromDisk = false;
        work.sourceDeferred = true;
        for (Long l : work.waitingSourceChunks) {
            long sourceChunkKey = l;
            deferredPositionsBySourceChunk
                    .computeIfAbsent(sourceChunkKey, ignored -> new LinkedHashSet<>())
                    .add(targetPacked);
        }
    }

    /**
     * Undoes a deferral in both directions: the target leaves each reverse-index set it was in,
     * sets that become empty are removed, and the row's waiting set and flag are cleared.
     */
    private void clearSourceDeferral(long targetPacked, WorkEntry work) {
        for (long sourceChunkKey : work.waitingSourceChunks) {
            Set<Long> positions = deferredPositionsBySourceChunk.get(sourceChunkKey);
            if (positions == null) continue;
            positions.remove(targetPacked);
            if (positions.isEmpty()) deferredPositionsBySourceChunk.remove(sourceChunkKey);
        }
        work.sourceDeferred = false;
        work.waitingSourceChunks.clear();
    }

    private void scheduleSourceWake(long sourceChunkKey) {
        if (scheduledSourceWakeups.add(sourceChunkKey)) sourceWakeQueue.addLast(sourceChunkKey);
    }

    /**
     * Consumes queued source chunks up to sourceChunkBudget polls and inspects up to
     * positionBudget deferred targets in all. Each chunk's target set is detached from the reverse
     * index when its batch starts, so rows that defer on that chunk during the batch land in a new
     * set. A row is re-enabled and its chunk scheduled only once its last waiting chunk has
     * cleared.
     */
    private int processSourceWakeups(ServerLevel level, int sourceChunkBudget, int positionBudget) {
        if (sourceChunkBudget <= 0 || positionBudget <= 0) return 0;
        int sourceChunkProbes = 0;
        int inspected = 0;
        while (inspected < positionBudget) {
            if (activeSourceWakeBatch == null) {
                if (sourceChunkProbes >= sourceChunkBudget) return inspected;
                Long sourceChunkKey = sourceWakeQueue.pollFirst();
                if (sourceChunkKey == null) return inspected;
                sourceChunkProbes++;
                Set<Long> positions = deferredPositionsBySourceChunk.remove(sourceChunkKey);
                // A queued chunk with no deferred rows left is simply dropped from the wake set.
                if (positions == null || positions.isEmpty()) {
                    scheduledSourceWakeups.remove(sourceChunkKey);
                    continue;
                }
                activeSourceWakeBatch = new SourceWakeBatch(sourceChunkKey, positions);
            }
            SourceWakeBatch wake = activeSourceWakeBatch;
            Iterator<Long> iterator = wake.iterator();
            while (inspected < positionBudget && iterator.hasNext()) {
                long targetPacked = iterator.next();
                iterator.remove();
                inspected++;
                BlockPos targetPos = BlockPos.m_122022_(targetPacked);
                long targetChunkKey = ChunkPos.m_45589_(targetPos.m_123341_() >> 4, targetPos.m_123343_() >> 4);
                ChunkBucket bucket = buckets.get(targetChunkKey);
                WorkEntry work = bucket == null ? null : bucket.entries.get(targetPacked);
                // Targets whose row no longer exists or is no longer deferred are skipped.
                if (work == null || !work.sourceDeferred) continue;
                // Example: a row waiting on {K1, K2} woken for K1 keeps waiting on {K2} and stays
                // deferred.
                if (work.waitingSourceChunks.remove(wake.sourceChunkKey) && work.waitingSourceChunks.isEmpty()) {
                    work.sourceDeferred = false;
                    if (work.phase == PHASE_APPLIED && work.sourceCheckpointed) work.loadedFromDisk = true;
                    scheduleChunk(targetChunkKey);
                }
            }
            // Budget ran out mid-batch; the batch stays active and its chunk stays in the wake
            // set, so a new load event does not queue it twice.
            if (iterator.hasNext()) return inspected;
            long completedSourceChunk = wake.sourceChunkKey;
            activeSourceWakeBatch = null;
            scheduledSourceWakeups.remove(completedSourceChunk);
            // Rows deferred on this chunk while the batch was running get another
            // wake as long as the chunk is still loaded.
            if (deferredPositionsBySourceChunk.containsKey(completedSourceChunk)
                    && level.m_7232_(ChunkPos.m_45592_(completedSourceChunk), ChunkPos.m_45602_(completedSourceChunk))) {
                scheduleSourceWake(completedSourceChunk);
            }
        }
        return inspected;
    }

    /**
     * Gives applied rows that have no ordinary or legacy source one validation pass by setting
     * their flag, then schedules every bucket holding a runnable row. Rows that have sources are
     * not flagged here.
     */
    private void markAppliedRowsCheckpointed() {
        for (Map.Entry<Long, ChunkBucket> bucketEntry : buckets.entrySet()) {
            boolean runnable = false;
            for (WorkEntry work : bucketEntry.getValue().entries.values()) {
                if (work.phase == PHASE_APPLIED && !work.loadedFromDisk
                        && work.sourceJobs.isEmpty() && work.legacySourceCorePos == null) {
                    work.loadedFromDisk = true;
                }
                runnable |= work.isRunnable();
            }
            if (runnable) scheduleChunk(bucketEntry.getKey());
        }
    }

    /**
     * ACKNOWLEDGED when there is no legacy core or the block entity at its position is not a core
     * plate; WAITING when its chunk is not loaded or the core declines the restore.
     */
    private static SourceAck acknowledgeLegacySourceIfLoaded(ServerLevel level, BlockPos restoredPos,
            WorkEntry work) {
        if (work.legacySourceCorePos == null) return SourceAck.ACKNOWLEDGED;
        BlockPos corePos = BlockPos.m_122022_(work.legacySourceCorePos);
        if (!level.m_7232_(corePos.m_123341_() >> 4, corePos.m_123343_() >> 4)) {
            return SourceAck.WAITING;
        }
        var blockEntity = level.m_7702_(corePos);
        if (blockEntity instanceof FormationCorePlateBlockEntity core
                && !core.acknowledgeDurableLegacyRestore(restoredPos, work.restoreState)) {
            return SourceAck.WAITING;
        }
        return SourceAck.ACKNOWLEDGED;
    }

    /**
     * Asks every loaded source core, without stopping at the first refusal, and reports WAITING if
     * any core is in an unloaded chunk or declines. Positions holding no core plate count as
     * acknowledged.
     */
    private static SourceAck acknowledgeOrdinarySourceIfLoaded(ServerLevel level, BlockPos restoredPos, WorkEntry work) {
        if (work.sourceJobs.isEmpty()) return SourceAck.ACKNOWLEDGED;
        boolean waiting = false;
        for (Map.Entry<Long, UUID> source : work.sourceJobs.entrySet()) {
            BlockPos corePos = BlockPos.m_122022_(source.getKey());
            if (!level.m_7232_(corePos.m_123341_() >> 4, corePos.m_123343_() >> 4)) {
                waiting = true;
                continue;
            }
            var blockEntity = level.m_7702_(corePos);
            if (blockEntity instanceof FormationCorePlateBlockEntity core
                    && !core.acknowledgeDurableShellRemoval(restoredPos, source.getValue())) {
                waiting = true;
            }
        }
        return waiting ? SourceAck.WAITING : SourceAck.ACKNOWLEDGED;
    }

    /**
     * Decides whether the row's source jobs still own the removal at targetPos. A core whose chunk
     * is not loaded yields WAITING, which wins over staleness. A loaded core that does not own the
     * removal under this job marks the row STALE. On STALE, every core that owns it or still has
     * some pending removal there is asked to replay it. Example: c1 owns it and c2 has a different
     * pending removal, so both are asked and the row is dropped.
     */
    private static SourceAuthority ordinarySourceAuthority(ServerLevel level, BlockPos targetPos, WorkEntry work) {
        if (work.sourceJobs.isEmpty()) return SourceAuthority.CURRENT;
        boolean waiting = false;
        boolean stale = false;
        Set<FormationCorePlateBlockEntity> replayOwners = new LinkedHashSet<>();
        for (Map.Entry<Long, UUID> source : work.sourceJobs.entrySet()) {
            BlockPos corePos = BlockPos.m_122022_(source.getKey());
            if (!level.m_7232_(corePos.m_123341_() >> 4, corePos.m_123343_() >> 4)) {
                waiting = true;
                continue;
            }
            var blockEntity = level.m_7702_(corePos);
            // A position without a core plate neither blocks nor stales the row.
            if (blockEntity instanceof FormationCorePlateBlockEntity core) {
                if (core.ownsPendingShellRemoval(targetPos, source.getValue())) {
                    replayOwners.add(core);
                } else {
                    stale = true;
                    if (core.hasPendingShellRemoval(targetPos)) replayOwners.add(core);
                }
            }
        }
        if (waiting) return SourceAuthority.WAITING;
        if (stale) {
            for (FormationCorePlateBlockEntity core : replayOwners) {
                core.requestPendingShellRemovalReplay(targetPos);
            }
            return SourceAuthority.STALE;
        }
        return SourceAuthority.CURRENT;
    }

    /**
     * Adding to the set first keeps each chunk in the queue at most once.
     */
    private void scheduleChunk(long chunkKey) {
        if (scheduledChunks.add(chunkKey)) roundRobinChunks.addLast(chunkKey);
    }

    /**
     * Removing the chunk from the set lets it be scheduled again while it is being processed.
     */
    private Long pollScheduledChunk() {
        Long chunkKey = roundRobinChunks.pollFirst();
        if (chunkKey != null) scheduledChunks.remove(chunkKey);
        return chunkKey;
    }

    /**
     * Ledger rows are counted whatever their phase, so applied rows are included.
     */
    private int pendingCount() {
        int count = 0;
        for (RemovalIngestionBatch batch : ingestionBatches) count += batch.positions.size();
        for (ChunkBucket bucket : buckets.values()) count += bucket.entries.size();
        return count;
    }

    private static BlockState normalizeRestore(BlockState state) {
        return state == null ? AIR : state;
    }

    private static void requireCompatibleServerLevel(ServerLevel level) {
        Objects.requireNonNull(level, "Formation shell maintenance requires a server level");
        if (!level.m_7654_().m_18695_()) {
            throw new IllegalStateException("Formation shell maintenance must run on the server thread");
        }
    }

    private static void requireGameTest() {
        if (!ForgeGameTestHooks.isGametestServer()) {
            throw new IllegalStateException("Formation shell maintenance test seam is GameTest-only");
        }
    }

    /**
     * Rows of one chunk keyed by packed position, in insertion order, which sets the order process
     * tries them in.
     */
    private static final class ChunkBucket {
        private final Map<Long, WorkEntry> entries = new LinkedHashMap<>();

        private boolean hasRunnableEntries() {
            for (WorkEntry work : entries.values()) {
                if (work.isRunnable()) return true;
            }
            return false;
        }
    }

    /**
     * Holds a caller-owned set and restore map; the cached iterator lets ingestion resume where it
     * stopped, so the set must only change through that iterator.
     */
    private static final class RemovalIngestionBatch {
        private final Set<Long> positions;
        private final Map<Long, BlockState> restoreStates;
        private Iterator<Long> iterator;

        private RemovalIngestionBatch(Set<Long> positions, Map<Long, BlockState> restoreStates) {
            this.positions = positions;
            this.restoreStates = restoreStates;
        }

        private Iterator<Long> iterator() {
            if (iterator == null) iterator = positions.iterator();
            return iterator;
        }
    }

    /**
     * A set of target positions detached from the reverse index for one source chunk, consumed
     * through a cached iterator across ticks.
     */
    private static final class SourceWakeBatch {
        private final long sourceChunkKey;
        private final Set<Long> positions;
        private Iterator<Long> iterator;

        private SourceWakeBatch(long sourceChunkKey, Set<Long> positions) {
            this.sourceChunkKey = sourceChunkKey;
            this.positions = positions;
        }

        private Iterator<Long> iterator() {
            if (iterator == null) iterator = positions.iterator();
            return iterator;
        }
    }

    /**
     * Mutable state of one ledger row. For applied rows, loadedFromDisk is what makes them
     * runnable for validation, sourceCheckpointed records that the applied state was read from
     * disk, and sourceDeferred with waitingSourceChunks mirrors the reverse index.
     */
    private static final class WorkEntry {
        private byte mode;
        private BlockState restoreState;
        private final Map<Long, UUID> sourceJobs;
        private Long legacySourceCorePos;
        private byte phase;
        private byte completionKind;
        private boolean loadedFromDisk;
        private boolean sourceCheckpointed;
        private boolean sourceDeferred;
        private final Set<Long> waitingSourceChunks = new LinkedHashSet<>();

        private WorkEntry(byte mode, BlockState restoreState, Map<Long, UUID> sourceJobs,
                Long legacySourceCorePos, byte phase, byte completionKind,
                boolean loadedFromDisk) {
            this.mode = mode;
            this.restoreState = restoreState;
            // Keeps its own mutable copy, since mergeWork later adds jobs to it with putAll.
            this.sourceJobs = new LinkedHashMap<>(sourceJobs == null ? Map.of() : sourceJobs);
            this.legacySourceCorePos = legacySourceCorePos;
            this.phase = phase;
            this.completionKind = completionKind;
            this.loadedFromDisk = loadedFromDisk;
            // Only applied rows read from disk start checkpointed.
            this.sourceCheckpointed = loadedFromDisk && phase == PHASE_APPLIED;
            this.sourceDeferred = false;
        }

        /**
         * Pending rows run unless deferred; applied rows run only while loadedFromDisk is set.
         * Example: an applied row just after markApplied is not runnable.
         */
        private boolean isRunnable() {
            return !sourceDeferred && (phase == PHASE_PENDING || loadedFromDisk);
        }

        /**
         * An applied row goes idle until a save or reload flags it for validation.
         */
        private void markApplied(byte completionKind) {
            this.phase = PHASE_APPLIED;
            this.completionKind = completionKind;
            this.loadedFromDisk = false;
            this.sourceCheckpointed = false;
            this.sourceDeferred = false;
            this.waitingSourceChunks.clear();
        }

        /**
         * Keeps phase and completion kind but clears the flags, so the row waits for a new
         * checkpoint before it is validated again.
         */
        private void requireCheckpoint() {
            this.loadedFromDisk = false;
            this.sourceCheckpointed = false;
            this.sourceDeferred = false;
            this.waitingSourceChunks.clear();
        }
    }

    private record MergeResult(boolean inserted, boolean changed) {
    }

    /**
     * COMPACTED rows are removed from their bucket, and both COMPACTED and PROGRESSED count as
     * progress that triggers m_77762_.
     */
    private enum PositionResult {
        NO_PROGRESS,
        PROGRESSED,
        COMPACTED
    }

    private enum SourceAck {
        WAITING,
        ACKNOWLEDGED
    }

    private enum SourceAuthority {
        CURRENT,
        WAITING,
        STALE
    }

    /**
     * Counts from one processing pass; only progressedPositions is read, and only by the GameTest
     * helpers.
     */
    private record ProcessResult(int probedChunks, int attemptedPositions, int progressedPositions) {
        private static final ProcessResult EMPTY = new ProcessResult(0, 0, 0);
    }
}
