/*
 * Keeps a saved, per-level work list of block positions where the barrier block
 * (ModBlocks.SECT_PROTECTION_BARRIER) must give way to a saved block state, and works through it
 * in bounded slices on each server tick. Rows live in per-chunk buckets. Chunks with runnable rows
 * wait in a deduplicated round-robin queue, and large removal sets are first staged as batches and
 * then merged a few thousand positions per tick. A row goes from pending to applied once its block
 * has been dealt with. It is compacted once it is runnable again after a save and each source core
 * it names acknowledges it, while a row whose sources show it was superseded is dropped earlier.
 * Rows whose source core sits in an unloaded chunk are parked in an index by source chunk until
 * onSourceChunkLoaded queues a wake, and per-row generation counters stop a save confirmation from
 * landing on a row that changed after capture.
 */
package com.teldavo.cultivation.block.formation;

import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.util.AsyncSavedData;
import com.teldavo.cultivation.util.ChunkResidency;

import java.util.ArrayDeque;
import java.util.ArrayList;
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
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.gametest.ForgeGameTestHooks;

import org.jetbrains.annotations.NotNull;

/**
 * Each public instance method is synchronized on this object, and captureSaveSnapshot holds the
 * same lock while it copies the state that gets written.
 */
public final class FormationShellMaintenanceSavedData extends AsyncSavedData {
    private static final String DATA_NAME = "teldavo_cultivation_formation_shell_maintenance";
    /**
     * Written under Version; load checks for a value below 4 to read legacy restore rows from the
     * older column layout.
     */
    private static final int DATA_VERSION = 5;

    private static final String NBT_VERSION = "Version";
    private static final String NBT_CHUNKS = "Chunks";
    private static final String NBT_CHUNK_POS = "ChunkPos";
    private static final String NBT_POSITIONS = "Positions";
    private static final String NBT_MODES = "Modes";
    private static final String NBT_PHASES = "Phases";
    private static final String NBT_COMPLETION_KINDS = "CompletionKinds";
    /**
     * These flat per-row source columns are only read by load, as a fallback for rows that have no
     * SourceRows entry; m_7176_ writes SourceRows and the legacy-core columns instead.
     */
    private static final String NBT_SOURCE_CORE_POSITIONS = "SourceCorePositions";
    private static final String NBT_HAS_SOURCE_CORES = "HasSourceCores";
    private static final String NBT_SOURCE_JOB_MOST = "SourceJobMost";
    private static final String NBT_SOURCE_JOB_LEAST = "SourceJobLeast";
    private static final String NBT_HAS_SOURCE_JOBS = "HasSourceJobs";
    /**
     * Each SourceRows entry holds an Index into its chunk's sorted Positions array plus three
     * parallel arrays: the core positions and the two halves of each core's job UUID.
     */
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
     * Stored as single bytes in the Modes, Phases and CompletionKinds arrays; load maps any byte
     * other than the code 1 to the code 0, so unknown values read back as remove, pending and
     * restored.
     */
    private static final byte MODE_REMOVE = 0;
    private static final byte MODE_LEGACY_RESTORE = 1;
    private static final byte PHASE_PENDING = 0;
    private static final byte PHASE_APPLIED = 1;
    private static final byte COMPLETION_RESTORED = 0;
    private static final byte COMPLETION_ADOPTED = 1;

    /**
     * Budgets used by tick and tickForGameTest; drainLoadedForGameTest replaces them with
     * Integer.MAX_VALUE. Chunk budgets count queue polls, while position budgets count rows
     * attempted or inspected.
     */
    private static final int MAX_CHUNK_PROBES_PER_TICK = 32;
    private static final int MAX_POSITIONS_PER_TICK = 256;
    private static final int MAX_INGESTIONS_PER_TICK = 4096;
    private static final int MAX_SOURCE_WAKE_CHUNK_PROBES_PER_TICK = 32;
    private static final int MAX_SOURCE_WAKE_POSITIONS_PER_TICK = 256;
    /**
     * Flags argument for every m_7731_ write made by this class.
     */
    private static final int BLOCK_UPDATE_FLAGS = 2;
    /**
     * Default restore state: normalizeRestore returns it for a missing entry, and m_7176_ leaves
     * out any restore state that passes m_60795_, so absent restore entries load back as this
     * value.
     */
    private static final BlockState AIR = Blocks.f_50016_.m_49966_();

    /**
     * Chunk key to its bucket of rows; insertion order decides which row the test helpers meet
     * first.
     */
    private final Map<Long, ChunkBucket> buckets = new LinkedHashMap<>();
    /**
     * roundRobinChunks holds the order and scheduledChunks the membership: scheduleChunk appends
     * only when the set add succeeds, and pollScheduledChunk removes from both, so a chunk is
     * queued at most once.
     */
    private final ArrayDeque<Long> roundRobinChunks = new ArrayDeque<>();
    private final Set<Long> scheduledChunks = new LinkedHashSet<>();
    /**
     * Staged removal batches not yet merged into buckets, consumed from the head by
     * ingestRemovalBatches.
     */
    private final ArrayDeque<RemovalIngestionBatch> ingestionBatches = new ArrayDeque<>();
    /**
     * Source chunk key to the target positions waiting for that chunk; deferForSource and
     * clearSourceDeferral keep it in step with each row's waitingSourceChunks set.
     */
    private final Map<Long, Set<Long>> deferredPositionsBySourceChunk = new HashMap<>();
    /**
     * Wake queue with the same set-guarded pattern as the chunk queue. A key stays in
     * scheduledSourceWakeups until its wake batch is fully consumed, so repeated loads of that
     * chunk in the meantime queue nothing extra.
     */
    private final ArrayDeque<Long> sourceWakeQueue = new ArrayDeque<>();
    private final Set<Long> scheduledSourceWakeups = new LinkedHashSet<>();
    /**
     * The wake batch being consumed, carried over between ticks when the position budget runs out.
     */
    private SourceWakeBatch activeSourceWakeBatch;

    /**
     * Rejects a null level and, per the exception message, calls from off the server thread. It
     * then passes load, the no-argument constructor and DATA_NAME to m_164861_ on the level's
     * m_8895_ storage.
     */
    public static FormationShellMaintenanceSavedData get(ServerLevel level) {
        Objects.requireNonNull(level, "Formation shell maintenance requires a server level");
        if (!level.m_7654_().m_18695_()) {
            throw new IllegalStateException("Formation shell maintenance SavedData must run on the server thread");
        }
        return level.m_8895_().m_164861_(
                FormationShellMaintenanceSavedData::load,
                FormationShellMaintenanceSavedData::new,
                DATA_NAME
        );
    }

    /**
     * Convenience overload that records no source core or job, so the resulting rows are anonymous
     * removals.
     */
    public synchronized int enqueueRemoval(
            Collection<Long> positions,
            Map<Long, BlockState> restoreStates
    ) {
        return enqueueRemoval(null, null, positions, restoreStates);
    }

    /**
     * Merges each non-null position as a pending MODE_REMOVE row and returns how many rows were
     * newly created; positions already tracked are merged by mergeWork but not counted. For
     * example, [p, p, null] with p untracked returns 1, because the second p finds the row just
     * inserted and the null is skipped.
     */
    public synchronized int enqueueRemoval(
            BlockPos sourceCorePos,
            UUID sourceJobId,
            Collection<Long> positions,
            Map<Long, BlockState> restoreStates
    ) {
        if (positions == null || positions.isEmpty()) {
            return 0;
        }
        Map<Long, BlockState> restores = restoreStates == null ? Map.of() : restoreStates;
        // A source is recorded only when both the core and the job are given. The key is the
        // core's packed position, and every position in this call shares that one core and job.
        Map<Long, UUID> sourceJobs = sourceCorePos != null && sourceJobId != null
                ? Map.of(sourceCorePos.m_121878_(), sourceJobId)
                : Map.of();
        int inserted = 0;
        boolean changed = false;
        for (Long boxed : positions) {
            if (boxed == null) {
                continue;
            }
            long packed = boxed;
            // A position without an entry in the restore map gets AIR.
            BlockState restore = normalizeRestore(restores.get(packed));
            MergeResult result = mergeWork(packed, MODE_REMOVE, restore, sourceJobs, null, PHASE_PENDING, COMPLETION_RESTORED, false);
            if (result.inserted()) {
                inserted++;
            }
            changed |= result.changed();
        }
        // m_77762_ runs only if at least one merge reported a change, so repeating identical
        // anonymous work on pending rows leaves it uncalled.
        if (changed) {
            m_77762_();
        }
        return inserted;
    }

    /**
     * Stages the caller's set and map as they are, without merging. Ingestion later drains both by
     * removing entries from them, so they change after this call. The return is the set size,
     * which counts already-tracked positions and null entries alike, and staged rows carry no
     * source jobs. An empty or null set stages nothing and returns 0.
     */
    public synchronized int enqueueRemovalBatch(
            Set<Long> ownedPositions,
            Map<Long, BlockState> ownedRestoreStates
    ) {
        if (ownedPositions == null || ownedPositions.isEmpty()) {
            return 0;
        }
        // A null restore map is replaced by a mutable map because ingestion removes entries from
        // it.
        Map<Long, BlockState> restores = ownedRestoreStates == null ? new LinkedHashMap<>() : ownedRestoreStates;
        int staged = ownedPositions.size();
        // Staged batches are ingested incrementally by later ticks.
        ingestionBatches.addLast(new RemovalIngestionBatch(ownedPositions, restores));
        m_77762_();
        return staged;
    }

    /**
     * Overload with no legacy source core.
     */
    public synchronized int enqueueLegacyRestore(Map<Long, BlockState> restoreStates) {
        return enqueueLegacyRestore(null, restoreStates);
    }

    /**
     * Turns each non-null key into a pending MODE_LEGACY_RESTORE row whose restore state is the
     * map value (AIR when null) and whose legacy core is the given core's packed position, or
     * none. It returns the count of newly created rows, as enqueueRemoval does.
     */
    public synchronized int enqueueLegacyRestore(
            BlockPos sourceCorePos,
            Map<Long, BlockState> restoreStates
    ) {
        if (restoreStates == null || restoreStates.isEmpty()) {
            return 0;
        }
        int inserted = 0;
        boolean changed = false;
        for (Map.Entry<Long, BlockState> source : restoreStates.entrySet()) {
            if (source.getKey() == null) {
                continue;
            }
            MergeResult result = mergeWork(
                    source.getKey(),
                    MODE_LEGACY_RESTORE,
                    normalizeRestore(source.getValue()),
                    Map.of(),
                    sourceCorePos == null ? null : sourceCorePos.m_121878_(),
                    PHASE_PENDING,
                    COMPLETION_RESTORED,
                    false
            );
            if (result.inserted()) {
                inserted++;
            }
            changed |= result.changed();
        }
        if (changed) {
            m_77762_();
        }
        return inserted;
    }

    /**
     * Order matters: wakeups run first so rows released this tick are already scheduled, and
     * ingestion runs before process so freshly merged rows can be probed in the same tick.
     */
    public synchronized void tick(ServerLevel level) {
        requireCompatibleServerLevel(level);
        processSourceWakeups(level, MAX_SOURCE_WAKE_CHUNK_PROBES_PER_TICK, MAX_SOURCE_WAKE_POSITIONS_PER_TICK);
        ingestRemovalBatches(MAX_INGESTIONS_PER_TICK);
        process(level, MAX_CHUNK_PROBES_PER_TICK, MAX_POSITIONS_PER_TICK);
    }

    /**
     * Schedules a wake for rows deferred until this source chunk became
     * resident.
     */
    public synchronized void onSourceChunkLoaded(ServerLevel level, ChunkPos sourceChunk) {
        requireCompatibleServerLevel(level);
        if (sourceChunk == null) {
            return;
        }
        long sourceChunkKey = sourceChunk.m_45588_();
        // Chunks with no parked rows are ignored, so ordinary chunk loads add nothing to the wake
        // queue; the wake itself is worked off by the next tick.
        if (!deferredPositionsBySourceChunk.containsKey(sourceChunkKey)) {
            return;
        }
        scheduleSourceWake(sourceChunkKey);
    }

    public synchronized int pendingCountForGameTest() {
        requireGameTest();
        // Counts positions still staged in batches plus every tracked row, applied rows included.
        return pendingCount();
    }

    public synchronized boolean hasPendingPositionForGameTest(long packed) {
        requireGameTest();
        return tracksPosition(packed);
    }

    /**
     * Whether a row, pending or already applied, is still tracked for this
     * position.
     */
    public synchronized boolean tracksPosition(long packed) {
        // The chunk key comes from block x and z shifted right by 4: x=37, z=-1 gives chunk (2,
        // -1). A position still sitting in a staged batch reports false.
        long chunkKey = ChunkPos.m_45589_(BlockPos.m_121983_(packed) >> 4, BlockPos.m_122015_(packed) >> 4);
        ChunkBucket bucket = buckets.get(chunkKey);
        return bucket != null && bucket.entries.containsKey(packed);
    }

    /**
     * Test-only: counts rows that have been applied but not yet compacted by
     * {@link #tick}.
     */
    public synchronized int appliedCountForGameTest() {
        requireGameTest();
        int count = 0;
        for (ChunkBucket bucket : buckets.values()) {
            for (WorkEntry work : bucket.entries.values()) {
                if (work.phase == PHASE_APPLIED) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Test-only: returns the first row still in the pending phase, skipping
     * applied rows.
     */
    public synchronized BlockPos firstPendingPositionForGameTest() {
        // Walks buckets and rows in insertion order and throws when every row is applied or
        // nothing is tracked.
        requireGameTest();
        for (ChunkBucket bucket : buckets.values()) {
            for (Map.Entry<Long, WorkEntry> entry : bucket.entries.entrySet()) {
                if (entry.getValue().phase == PHASE_PENDING) {
                    return BlockPos.m_122022_(entry.getKey());
                }
            }
        }
        throw new IllegalStateException("Formation shell maintenance fixture has no pending row");
    }

    /** GameTest count of positions still staged in ingestion batches. */
    public synchronized int ingestionCountForGameTest() {
        requireGameTest();
        // Consumed positions have already been removed from each batch's set, so only the
        // unconsumed remainder is counted.
        int count = 0;
        for (RemovalIngestionBatch batch : ingestionBatches) {
            count += batch.positions.size();
        }
        return count;
    }

    public synchronized int tickForGameTest(ServerLevel level) {
        // Runs the same three steps as tick and returns how many positions the process step moved
        // forward or compacted.
        requireGameTest();
        requireCompatibleServerLevel(level);
        processSourceWakeups(level, MAX_SOURCE_WAKE_CHUNK_PROBES_PER_TICK, MAX_SOURCE_WAKE_POSITIONS_PER_TICK);
        ingestRemovalBatches(MAX_INGESTIONS_PER_TICK);
        return process(level, MAX_CHUNK_PROBES_PER_TICK, MAX_POSITIONS_PER_TICK).progressedPositions();
    }

    /**
     * Drives already-enqueued work without the per-tick budgets, probing each
     * currently scheduled chunk once. Returns the number of positions that
     * progressed, or zero when nothing is scheduled.
     */
    public synchronized int drainLoadedForGameTest(ServerLevel level) {
        requireGameTest();
        requireCompatibleServerLevel(level);
        processSourceWakeups(level, Integer.MAX_VALUE, Integer.MAX_VALUE);
        ingestRemovalBatches(Integer.MAX_VALUE);
        if (roundRobinChunks.isEmpty()) {
            return 0;
        }
        // The chunk budget equals the queue length at this moment. Chunks requeued during the pass
        // land behind it, so each scheduled chunk is probed once. Wakeups and ingestion run first,
        // without limits.
        return process(level, roundRobinChunks.size(), Integer.MAX_VALUE).progressedPositions();
    }

    /** GameTest count of rows paused until a source chunk loads. */
    public synchronized int sourceDeferredCountForGameTest() {
        // Counts rows currently parked on at least one unloaded source chunk.
        requireGameTest();
        int count = 0;
        for (ChunkBucket bucket : buckets.values()) {
            for (WorkEntry work : bucket.entries.values()) {
                if (work.sourceDeferred) {
                    count++;
                }
            }
        }
        return count;
    }

    public synchronized int queuedSourceWakeCountForGameTest() {
        requireGameTest();
        // A wake batch still being consumed counts as one queued wake, alongside the queued chunk
        // keys.
        return sourceWakeQueue.size() + (activeSourceWakeBatch == null ? 0 : 1);
    }

    /**
     * Clears all tracked, staged and scheduled work; does nothing when
     * everything is already empty.
     */
    public synchronized void clearForGameTest() {
        requireGameTest();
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
        // Reached only when something was cleared, so an already empty instance is not marked.
        m_77762_();
    }

    /**
     * Removes the given core/job pair from every row that records exactly that job for that core,
     * and returns how many rows lost it. A row left with no source jobs and no legacy core is
     * dropped. Other rows stop waiting on the retired core's chunk when no remaining source lies
     * in that chunk, and they are released and rescheduled once they wait on nothing. Null
     * arguments retire nothing.
     */
    public synchronized int retireSourceForGameTest(BlockPos sourceCorePos, UUID sourceJobId) {
        requireGameTest();
        if (sourceCorePos == null || sourceJobId == null) {
            return 0;
        }
        long sourcePacked = sourceCorePos.m_121878_();
        int retiredReferences = 0;
        Iterator<Map.Entry<Long, ChunkBucket>> bucketIterator = buckets.entrySet().iterator();
        while (bucketIterator.hasNext()) {
            Map.Entry<Long, ChunkBucket> bucketEntry = bucketIterator.next();
            long chunkKey = bucketEntry.getKey();
            ChunkBucket bucket = bucketEntry.getValue();
            Iterator<Map.Entry<Long, WorkEntry>> workIterator = bucket.entries.entrySet().iterator();
            while (workIterator.hasNext()) {
                Map.Entry<Long, WorkEntry> workEntry = workIterator.next();
                WorkEntry work = workEntry.getValue();
                // A row naming a different job for this core, or not naming the core at all, is
                // left untouched: retiring (C, J2) leaves a row holding {C: J1} unchanged.
                if (!sourceJobId.equals(work.sourceJobs.get(sourcePacked))) {
                    continue;
                }
                work.sourceJobs.remove(sourcePacked);
                retiredReferences++;
                if (work.sourceJobs.isEmpty() && work.legacySourceCorePos == null) {
                    clearSourceDeferral(workEntry.getKey(), work);
                    workIterator.remove();
                } else {
                    // Chunk key of the retired core; another source core, or the legacy core, in
                    // the same chunk keeps the row waiting on it.
                    long retiredSourceChunk = ChunkPos.m_45589_(sourceCorePos.m_123341_() >> 4, sourceCorePos.m_123343_() >> 4);
                    boolean sourceChunkStillRequired = work.sourceJobs.keySet().stream()
                            .map(BlockPos::m_122022_)
                            .anyMatch(pos -> ChunkPos.m_45589_(pos.m_123341_() >> 4, pos.m_123343_() >> 4) == retiredSourceChunk);
                    if (!sourceChunkStillRequired && work.legacySourceCorePos != null) {
                        BlockPos legacySource = BlockPos.m_122022_(work.legacySourceCorePos);
                        sourceChunkStillRequired = ChunkPos.m_45589_(legacySource.m_123341_() >> 4, legacySource.m_123343_() >> 4)
                                == retiredSourceChunk;
                    }
                    // Only a wait the row actually had is removed from the index, and an emptied
                    // index set is dropped.
                    if (!sourceChunkStillRequired && work.waitingSourceChunks.remove(retiredSourceChunk)) {
                        Set<Long> deferred = deferredPositionsBySourceChunk.get(retiredSourceChunk);
                        if (deferred != null) {
                            deferred.remove(workEntry.getKey());
                            if (deferred.isEmpty()) {
                                deferredPositionsBySourceChunk.remove(retiredSourceChunk);
                            }
                        }
                    }
                    // As with a wake, releasing the last wait makes an applied, checkpointed row
                    // runnable again, and any runnable row gets its chunk queued.
                    if (work.sourceDeferred && work.waitingSourceChunks.isEmpty()) {
                        work.sourceDeferred = false;
                        if (work.phase == PHASE_APPLIED && work.sourceCheckpointed) {
                            work.loadedFromDisk = true;
                        }
                        if (work.isRunnable()) {
                            scheduleChunk(chunkKey);
                        }
                    }
                }
            }
            // An emptied bucket is removed from the map and from both scheduling structures, so no
            // stale key stays queued.
            if (bucket.entries.isEmpty()) {
                bucketIterator.remove();
                scheduledChunks.remove(chunkKey);
                roundRobinChunks.remove(chunkKey);
            }
        }
        if (retiredReferences > 0) {
            m_77762_();
        }
        return retiredReferences;
    }

    public synchronized CompoundTag saveForGameTest() {
        requireGameTest();
        // Serializes this live instance directly, so the markAppliedRowsCheckpointed step at the
        // end of m_7176_ applies to these rows.
        return m_7176_(new CompoundTag());
    }

    public static FormationShellMaintenanceSavedData loadForGameTest(CompoundTag tag) {
        requireGameTest();
        // A null tag loads as an empty instance.
        return load(tag == null ? new CompoundTag() : tag.m_6426_());
    }

    /**
     * Copies every row and staged batch into a fresh instance under the lock. The write callback
     * serializes that copy, so later changes to live rows do not reach the written tag. Copies are
     * built with loadedFromDisk false. The deferral index and queues are not copied because
     * m_7176_ never writes them. The copy's own checkpoint marking inside m_7176_ touches only the
     * copy; live rows learn they were saved through confirmWrittenCheckpoints, using the list
     * recorded here.
     */
    @Override
    protected synchronized Snapshot captureSaveSnapshot() {
        FormationShellMaintenanceSavedData frozen = new FormationShellMaintenanceSavedData();
        ArrayList<Checkpoint> checkpoints = new ArrayList<>();
        for (Map.Entry<Long, ChunkBucket> chunk : buckets.entrySet()) {
            ChunkBucket copy = new ChunkBucket();
            for (Map.Entry<Long, WorkEntry> row : chunk.getValue().entries.entrySet()) {
                WorkEntry work = row.getValue();
                copy.entries.put(
                        row.getKey(),
                        new WorkEntry(
                                work.mode,
                                work.restoreState,
                                work.sourceJobs,
                                work.legacySourceCorePos,
                                work.phase,
                                work.completionKind,
                                false
                        )
                );
                if (work.phase == PHASE_APPLIED) {
                    // Generation plus the exact mutable object identity prevent a
                    // newer row at the same position from consuming proof that an
                    // older one was written.
                    checkpoints.add(new Checkpoint(chunk.getKey(), row.getKey(), work, work.generation));
                }
            }
            frozen.buckets.put(chunk.getKey(), copy);
        }
        for (RemovalIngestionBatch batch : ingestionBatches) {
            // Batches are copied into new collections because live ingestion keeps removing
            // entries from the originals.
            frozen.ingestionBatches.add(new RemovalIngestionBatch(
                    new LinkedHashSet<>(batch.positions),
                    new LinkedHashMap<>(batch.restoreStates)
            ));
        }
        return new Snapshot(() -> frozen.m_7176_(new CompoundTag()), () -> confirmWrittenCheckpoints(checkpoints));
    }

    /**
     * Marks a captured row as saved only if its bucket still holds the same WorkEntry object at
     * the same generation and the row is still applied. For example, a row captured at generation
     * 3 and then rewritten by requireCheckpoint is at generation 4, so this confirmation is
     * ignored and the row waits for a later save. Confirmed rows become runnable unless they are
     * parked on a source chunk, and their chunk is queued.
     */
    private void confirmWrittenCheckpoints(Collection<Checkpoint> checkpoints) {
        for (Checkpoint checkpoint : checkpoints) {
            ChunkBucket bucket = buckets.get(checkpoint.chunk());
            WorkEntry current = bucket == null ? null : bucket.entries.get(checkpoint.position());
            if (current == checkpoint.work()
                    && current.generation == checkpoint.generation()
                    && current.phase == PHASE_APPLIED) {
                current.sourceCheckpointed = true;
                if (!current.sourceDeferred) {
                    current.loadedFromDisk = true;
                }
                if (current.isRunnable()) {
                    scheduleChunk(checkpoint.chunk());
                }
            }
        }
    }

    /**
     * Identifies one applied row at capture time: its bucket key, packed position, the live entry
     * object and its generation.
     */
    private record Checkpoint(long chunk, long position, WorkEntry work, long generation) {
    }

    /**
     * Writes Version, then the non-empty staged batches, then every non-empty bucket in ascending
     * chunk key order. Within a chunk, rows are sorted by position and each per-row field sits at
     * the same index of parallel arrays. Restore states and source rows are written sparsely, each
     * tagged with that index.
     */
    @Override
    @NotNull
    public synchronized CompoundTag m_7176_(@NotNull CompoundTag tag) {
        tag.m_128405_(NBT_VERSION, DATA_VERSION);
        ListTag stagedBatches = new ListTag();
        for (RemovalIngestionBatch batch : ingestionBatches) {
            if (batch.positions.isEmpty()) {
                continue;
            }
            CompoundTag batchTag = new CompoundTag();
            // Null entries are dropped and positions sorted, so restore Index values refer to the
            // sorted array: a batch {30, 10} with a restore for 30 writes Positions [10, 30] and a
            // restore at Index 1.
            long[] positions = batch.positions.stream().filter(Objects::nonNull).sorted().mapToLong(Long::longValue).toArray();
            batchTag.m_128388_(NBT_POSITIONS, positions);
            ListTag restoreStates = new ListTag();
            for (int index = 0; index < positions.length; index++) {
                BlockState restore = normalizeRestore(batch.restoreStates.get(positions[index]));
                // Restore states passing m_60795_ are skipped; on load they come back as AIR
                // through normalizeRestore.
                if (restore.m_60795_()) {
                    continue;
                }
                CompoundTag restoreTag = new CompoundTag();
                restoreTag.m_128405_(NBT_RESTORE_INDEX, index);
                restoreTag.m_128365_(NBT_RESTORE_STATE, NbtUtils.m_129202_(restore));
                restoreStates.add(restoreTag);
            }
            if (!restoreStates.isEmpty()) {
                batchTag.m_128365_(NBT_RESTORE_STATES, restoreStates);
            }
            stagedBatches.add(batchTag);
        }
        if (!stagedBatches.isEmpty()) {
            tag.m_128365_(NBT_INGESTION_BATCHES, stagedBatches);
        }
        ListTag chunks = new ListTag();
        buckets.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .forEach(entry -> {
                    ChunkBucket bucket = entry.getValue();
                    if (bucket.entries.isEmpty()) {
                        return;
                    }
                    CompoundTag chunkTag = new CompoundTag();
                    chunkTag.m_128356_(NBT_CHUNK_POS, entry.getKey());
                    // This sorted array fixes the index used by every array and indexed list in
                    // this chunk tag.
                    long[] positions = bucket.entries.keySet().stream().sorted().mapToLong(Long::longValue).toArray();
                    byte[] modes = new byte[positions.length];
                    byte[] phases = new byte[positions.length];
                    byte[] completionKinds = new byte[positions.length];
                    ListTag sourceRows = new ListTag();
                    // The legacy columns have one slot per row. Rows without a legacy core keep 0
                    // with a 0 flag, so the flag, not the value, marks presence.
                    long[] legacySourceCorePositions = new long[positions.length];
                    byte[] hasLegacySourceCores = new byte[positions.length];
                    ListTag restoreStates = new ListTag();
                    for (int index = 0; index < positions.length; index++) {
                        WorkEntry work = bucket.entries.get(positions[index]);
                        modes[index] = work.mode;
                        phases[index] = work.phase;
                        completionKinds[index] = work.completionKind;
                        if (!work.sourceJobs.isEmpty()) {
                            CompoundTag sourceRow = new CompoundTag();
                            sourceRow.m_128405_(NBT_SOURCE_INDEX, index);
                            // Cores are sorted, and each core's job UUID is split into most and
                            // least significant halves stored at the same index.
                            long[] cores = work.sourceJobs.keySet().stream().sorted().mapToLong(Long::longValue).toArray();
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
                        if (work.legacySourceCorePos != null) {
                            hasLegacySourceCores[index] = 1;
                            legacySourceCorePositions[index] = work.legacySourceCorePos;
                        }
                        if (work.restoreState.m_60795_()) {
                            continue;
                        }
                        CompoundTag restoreTag = new CompoundTag();
                        restoreTag.m_128405_(NBT_RESTORE_INDEX, index);
                        restoreTag.m_128365_(NBT_RESTORE_STATE, NbtUtils.m_129202_(work.restoreState));
                        restoreStates.add(restoreTag);
                    }
                    chunkTag.m_128388_(NBT_POSITIONS, positions);
                    chunkTag.m_128382_(NBT_MODES, modes);
                    chunkTag.m_128382_(NBT_PHASES, phases);
                    chunkTag.m_128382_(NBT_COMPLETION_KINDS, completionKinds);
                    if (!sourceRows.isEmpty()) {
                        chunkTag.m_128365_(NBT_SOURCE_ROWS, sourceRows);
                    }
                    chunkTag.m_128388_(NBT_LEGACY_SOURCE_CORE_POSITIONS, legacySourceCorePositions);
                    chunkTag.m_128382_(NBT_HAS_LEGACY_SOURCE_CORES, hasLegacySourceCores);
                    if (!restoreStates.isEmpty()) {
                        chunkTag.m_128365_(NBT_RESTORE_STATES, restoreStates);
                    }
                    chunks.add(chunkTag);
                });
        tag.m_128365_(NBT_CHUNKS, chunks);
        // Applied rows without source references are flagged compactable only when no staged batch
        // remains in this instance.
        if (ingestionBatches.isEmpty()) {
            markAppliedRowsCheckpointed();
        }
        return tag;
    }

    /**
     * Rebuilds an instance by feeding every stored row through mergeWork with loadedFromDisk true.
     * Applied rows come back checkpointed and runnable, pending rows are scheduled, and a position
     * repeated in the tag collapses into one row. Staged batches are restored first and are not
     * merged here. Arrays shorter than Positions and unknown byte codes fall back to remove,
     * pending, restored and no source.
     */
    private static FormationShellMaintenanceSavedData load(CompoundTag tag) {
        FormationShellMaintenanceSavedData data = new FormationShellMaintenanceSavedData();
        // Block states are read back against the built-in block registry.
        HolderLookup.RegistryLookup<Block> blockLookup = BuiltInRegistries.f_256975_.m_255303_();
        // Requests a list of compound tags (NBT type 10).
        ListTag stagedBatches = tag.m_128437_(NBT_INGESTION_BATCHES, 10);
        for (int batchIndex = 0; batchIndex < stagedBatches.size(); batchIndex++) {
            CompoundTag batchTag = stagedBatches.m_128728_(batchIndex);
            long[] positions = batchTag.m_128467_(NBT_POSITIONS);
            Set<Long> stagedPositions = new LinkedHashSet<>();
            for (long packed : positions) {
                stagedPositions.add(packed);
            }
            Map<Long, BlockState> restoreStates = new LinkedHashMap<>();
            ListTag restoreRows = batchTag.m_128437_(NBT_RESTORE_STATES, 10);
            for (int restoreIndex = 0; restoreIndex < restoreRows.size(); restoreIndex++) {
                CompoundTag restoreTag = restoreRows.m_128728_(restoreIndex);
                int index = restoreTag.m_128451_(NBT_RESTORE_INDEX);
                // An index outside the batch's Positions array, or a State entry that is not a
                // compound, is dropped.
                if (index >= 0 && index < positions.length && restoreTag.m_128425_(NBT_RESTORE_STATE, 10)) {
                    restoreStates.put(positions[index], NbtUtils.m_247651_(blockLookup, restoreTag.m_128469_(NBT_RESTORE_STATE)));
                }
            }
            // A batch left empty is not restored.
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
            // Flat source columns from older saves; they are used below only for rows without a
            // SourceRows entry.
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
                if (positionIndex < 0 || positionIndex >= positions.length) {
                    continue;
                }
                long[] cores = sourceRow.m_128467_(NBT_SOURCE_CORES);
                long[] jobsMost = sourceRow.m_128467_(NBT_SOURCE_JOBS_MOST);
                long[] jobsLeast = sourceRow.m_128467_(NBT_SOURCE_JOBS_LEAST);
                Map<Long, UUID> jobs = new LinkedHashMap<>();
                // The shortest of the three arrays bounds the count, so a truncated array drops
                // trailing sources instead of failing; a row whose map ends up empty gets no entry
                // here.
                int sourceCount = Math.min(cores.length, Math.min(jobsMost.length, jobsLeast.length));
                for (int sourceIndex = 0; sourceIndex < sourceCount; sourceIndex++) {
                    jobs.put(cores[sourceIndex], new UUID(jobsMost[sourceIndex], jobsLeast[sourceIndex]));
                }
                if (!jobs.isEmpty()) {
                    sourceJobsByIndex.put(positionIndex, jobs);
                }
            }
            long[] legacySourceCorePositions = chunkTag.m_128467_(NBT_LEGACY_SOURCE_CORE_POSITIONS);
            byte[] hasLegacySourceCores = chunkTag.m_128463_(NBT_HAS_LEGACY_SOURCE_CORES);
            Map<Integer, BlockState> restoreStates = new LinkedHashMap<>();
            ListTag restoreRows = chunkTag.m_128437_(NBT_RESTORE_STATES, 10);
            for (int restoreIndex = 0; restoreIndex < restoreRows.size(); restoreIndex++) {
                CompoundTag restoreTag = restoreRows.m_128728_(restoreIndex);
                int index = restoreTag.m_128451_(NBT_RESTORE_INDEX);
                if (index >= 0 && index < positions.length && restoreTag.m_128425_(NBT_RESTORE_STATE, 10)) {
                    restoreStates.put(index, NbtUtils.m_247651_(blockLookup, restoreTag.m_128469_(NBT_RESTORE_STATE)));
                }
            }
            for (int index = 0; index < positions.length; index++) {
                // A byte missing from a short array, or any value other than the non-default code,
                // falls back to the default code.
                byte mode = index < modes.length && modes[index] == MODE_LEGACY_RESTORE
                        ? MODE_LEGACY_RESTORE
                        : MODE_REMOVE;
                byte phase = index < phases.length && phases[index] == PHASE_APPLIED
                        ? PHASE_APPLIED
                        : PHASE_PENDING;
                byte completionKind = index < completionKinds.length && completionKinds[index] == COMPLETION_ADOPTED
                        ? COMPLETION_ADOPTED
                        : COMPLETION_RESTORED;
                Long serializedSourceCorePos = index < hasSourceCores.length
                        && hasSourceCores[index] != 0
                        && index < sourceCorePositions.length
                        ? sourceCorePositions[index]
                        : null;
                UUID sourceJobId = index < hasSourceJobs.length
                        && hasSourceJobs[index] != 0
                        && index < sourceJobMost.length
                        && index < sourceJobLeast.length
                        ? new UUID(sourceJobMost[index], sourceJobLeast[index])
                        : null;
                Map<Long, UUID> sourceJobs = sourceJobsByIndex.get(index);
                // The flat single-source columns apply only when no SourceRows map was found, and
                // both the core flag and the job flag are set with values present.
                if ((sourceJobs == null || sourceJobs.isEmpty())
                        && serializedSourceCorePos != null && sourceJobId != null) {
                    sourceJobs = Map.of(serializedSourceCorePos, sourceJobId);
                }
                if (sourceJobs == null) {
                    sourceJobs = Map.of();
                }
                Long legacySourceCorePos = index < hasLegacySourceCores.length
                        && hasLegacySourceCores[index] != 0
                        && index < legacySourceCorePositions.length
                        ? legacySourceCorePositions[index]
                        : null;
                if (tag.m_128451_(NBT_VERSION) < 4 && mode == MODE_LEGACY_RESTORE) {
                    // Before version 4, legacy restore rows kept their core in the
                    // ordinary source columns and carried no source jobs.
                    legacySourceCorePos = serializedSourceCorePos;
                    sourceJobs = Map.of();
                }
                // Restore states without an entry become AIR. Because loadedFromDisk is true, an
                // applied row is runnable at once, so validateApplied rechecks it against the
                // world before it can compact.
                data.mergeWork(
                        positions[index],
                        mode,
                        normalizeRestore(restoreStates.get(index)),
                        sourceJobs,
                        legacySourceCorePos,
                        phase,
                        completionKind,
                        // Rows read from disk are already checkpointed.
                        true
                );
            }
        }
        return data;
    }

    /**
     * Pulls positions from the head batch through its persistent cursor, removing each one from
     * the batch set and its restore from the batch map, and merges them as anonymous pending
     * removals. Popping an exhausted batch and skipping a null entry spend no budget. With budget
     * 4096 and batches of 3000 and 2000 positions, the first batch empties and is popped, and 1096
     * positions come from the second, leaving 904 for the next tick.
     */
    private int ingestRemovalBatches(int budget) {
        if (budget <= 0 || ingestionBatches.isEmpty()) {
            return 0;
        }
        int ingested = 0;
        boolean changed = false;
        while (ingested < budget && !ingestionBatches.isEmpty()) {
            RemovalIngestionBatch batch = ingestionBatches.peekFirst();
            if (batch == null) {
                break;
            }
            Iterator<Long> iterator = batch.iterator();
            if (!iterator.hasNext()) {
                ingestionBatches.removeFirst();
                changed = true;
                continue;
            }
            Long boxed = iterator.next();
            // Removing before the merge means a save taken mid-batch writes only the unconsumed
            // remainder.
            iterator.remove();
            if (boxed == null) {
                continue;
            }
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
                    false
            );
            changed |= result.changed();
            ingested++;
        }
        // Marked whenever anything was consumed, since the staged batches are themselves saved
        // data.
        if (changed || ingested > 0) {
            m_77762_();
        }
        return ingested;
    }

    /**
     * Inserts a new row, or folds new work into the existing row at the same position, and returns
     * whether a row was created and whether anything changed. Each change bumps the row's
     * generation, and the row's chunk is queued whenever the row ends up runnable, whether or not
     * it changed.
     */
    private MergeResult mergeWork(
            long packed,
            byte mode,
            BlockState restoreState,
            Map<Long, UUID> incomingSourceJobs,
            Long legacySourceCorePos,
            byte phase,
            byte completionKind,
            boolean loadedFromDisk
    ) {
        BlockPos pos = BlockPos.m_122022_(packed);
        long chunkKey = ChunkPos.m_45589_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        // Buckets are created on demand, so merging into a new chunk also creates its bucket.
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
                    loadedFromDisk
            );
            bucket.entries.put(packed, inserted);
            if (inserted.isRunnable()) {
                scheduleChunk(chunkKey);
            }
            return new MergeResult(true, true);
        }
        boolean changed = false;
        Map<Long, UUID> sources = incomingSourceJobs == null ? Map.of() : incomingSourceJobs;
        // An anonymous removal names no source job. The loop below compares each incoming core's
        // job with the one the row already holds. Incoming {C: J2} against {C: J1} sets
        // newOrdinarySource and sameCoreGenerationChange; incoming {C: J1} sets only
        // matchingOrdinarySource; a core the row lacks sets newOrdinarySource alone.
        boolean anonymousRemoval = mode == MODE_REMOVE && sources.isEmpty();
        boolean newOrdinarySource = false;
        boolean sameCoreGenerationChange = false;
        boolean matchingOrdinarySource = false;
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
        // An anonymous removal of an applied row, or a removal naming a new
        // source job, resets the row to pending and drops its checkpoint.
        if (mode == MODE_REMOVE && phase == PHASE_PENDING && !loadedFromDisk
                && (anonymousRemoval && existing.phase == PHASE_APPLIED || newOrdinarySource)) {
            // The restore state is replaced when a core's job changed, or when an anonymous
            // removal brings a non-AIR state. Legacy restore rows always keep theirs here.
            if (existing.mode != MODE_LEGACY_RESTORE
                    && (sameCoreGenerationChange || (anonymousRemoval && !restoreState.m_60795_()))) {
                existing.restoreState = restoreState;
            } else if (existing.mode != MODE_LEGACY_RESTORE && existing.restoreState.m_60795_() && !restoreState.m_60795_()) {
                // An added source only fills in a restore state that was missing.
                existing.restoreState = restoreState;
            }
            // putAll overwrites the job of a core already present and keeps the other cores, so a
            // row can name several cores at once.
            existing.sourceJobs.putAll(sources);
            existing.phase = PHASE_PENDING;
            existing.completionKind = COMPLETION_RESTORED;
            existing.loadedFromDisk = false;
            existing.sourceCheckpointed = false;
            clearSourceDeferral(packed, existing);
            changed = true;
        }
        // A legacy restore over a removal row converts it completely to legacy mode, with the new
        // restore state and core, and resets it to pending; its ordinary source jobs are kept.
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
        } else if (mode == MODE_LEGACY_RESTORE && !Objects.equals(existing.legacySourceCorePos, legacySourceCorePos)) {
            // Same legacy mode but a different legacy core: the row goes back to pending under the
            // new core and keeps its restore state.
            existing.legacySourceCorePos = legacySourceCorePos;
            existing.phase = PHASE_PENDING;
            existing.loadedFromDisk = false;
            existing.sourceCheckpointed = false;
            clearSourceDeferral(packed, existing);
            changed = true;
        } else if (mode == MODE_LEGACY_RESTORE && existing.restoreState.m_60795_() && !restoreState.m_60795_()) {
            // Adopt a non-air restore state where the row only had air.
            existing.restoreState = restoreState;
            changed = true;
        }
        // Loading an applied row onto an applied row, as when a position repeats in the tag, keeps
        // it applied and checkpointed.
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
            // Re-enqueuing an applied, already saved row with a source it already holds, or with
            // the same legacy core, makes it runnable for compaction instead of resetting it to
            // pending.
            existing.loadedFromDisk = true;
            clearSourceDeferral(packed, existing);
            changed = true;
        } else if (!loadedFromDisk && phase == PHASE_PENDING && existing.phase == PHASE_PENDING
                && existing.sourceDeferred
                && (matchingOrdinarySource
                || mode == MODE_LEGACY_RESTORE
                && Objects.equals(existing.legacySourceCorePos, legacySourceCorePos))) {
            // The same source re-enqueued for a pending row that is parked on a source chunk lifts
            // the parking, so the row runs again.
            clearSourceDeferral(packed, existing);
            changed = true;
        }
        // The bump makes any checkpoint captured before this change fail its generation match in
        // confirmWrittenCheckpoints.
        if (changed) {
            existing.generation++;
        }
        if (existing.isRunnable()) {
            scheduleChunk(chunkKey);
        }
        return new MergeResult(false, changed);
    }

    /**
     * Polls scheduled chunks round-robin and stops after chunkBudget probes (capped at the queue
     * length) or positionBudget attempts. Only resident chunks are worked, and a row on a chunk
     * edge also needs the neighbouring chunk resident. COMPACTED rows are removed, PROGRESSED rows
     * stay, and NO_PROGRESS rows are left to retry. A chunk that still has runnable rows, even one
     * that is not resident, goes back to the queue tail.
     */
    private ProcessResult process(ServerLevel level, int chunkBudget, int positionBudget) {
        if (chunkBudget <= 0 || positionBudget <= 0 || roundRobinChunks.isEmpty()) {
            return ProcessResult.EMPTY;
        }
        int probes = 0;
        int attempted = 0;
        int progressed = 0;
        // With 3 chunks queued and a budget of 32 this allows 3 probes, so a chunk requeued during
        // the call is not probed again.
        int probeLimit = Math.min(chunkBudget, roundRobinChunks.size());
        while (probes < probeLimit && attempted < positionBudget) {
            Long chunkKey = pollScheduledChunk();
            if (chunkKey == null) {
                break;
            }
            probes++;
            ChunkBucket bucket = buckets.get(chunkKey);
            // A queued key whose bucket is gone or empty is dropped.
            if (bucket == null || bucket.entries.isEmpty()) {
                buckets.remove(chunkKey);
                continue;
            }
            int chunkX = ChunkPos.m_45592_(chunkKey);
            int chunkZ = ChunkPos.m_45602_(chunkKey);
            if (ChunkResidency.isResident(level, chunkX, chunkZ)) {
                EdgeResidency edges = EdgeResidency.of(level, chunkX, chunkZ);
                Iterator<Map.Entry<Long, WorkEntry>> iterator = bucket.entries.entrySet().iterator();
                while (iterator.hasNext() && attempted < positionBudget) {
                    Map.Entry<Long, WorkEntry> pending = iterator.next();
                    // Non-runnable and edge-blocked rows are skipped without spending position
                    // budget. Once the budget runs out mid-bucket, the rest waits for the chunk's
                    // next turn.
                    if (!pending.getValue().isRunnable() || !edges.allows(pending.getKey())) {
                        continue;
                    }
                    attempted++;
                    PositionResult result = processPosition(level, pending.getKey(), pending.getValue());
                    if (result == PositionResult.COMPACTED) {
                        iterator.remove();
                        progressed++;
                    } else if (result == PositionResult.PROGRESSED) {
                        progressed++;
                    }
                }
            }
            if (bucket.entries.isEmpty()) {
                buckets.remove(chunkKey);
            } else if (bucket.hasRunnableEntries()) {
                // Chunks holding only non-runnable rows are not requeued here;
                // they are scheduled again when a row becomes runnable.
                scheduleChunk(chunkKey);
            }
        }
        if (progressed > 0) {
            m_77762_();
        }
        return new ProcessResult(probes, attempted, progressed);
    }

    /**
     * Residency of the four neighbouring chunks, read once per probed chunk.
     */
    private record EdgeResidency(boolean west, boolean east, boolean north, boolean south) {
        static EdgeResidency of(ServerLevel level, int chunkX, int chunkZ) {
            return new EdgeResidency(
                    ChunkResidency.isResident(level, chunkX - 1, chunkZ),
                    ChunkResidency.isResident(level, chunkX + 1, chunkZ),
                    ChunkResidency.isResident(level, chunkX, chunkZ - 1),
                    ChunkResidency.isResident(level, chunkX, chunkZ + 1)
            );
        }

        boolean allows(long packed) {
            // Local coordinates come from the low four bits. For example, x=-17 gives 15, the east
            // edge of chunk -2, so that row needs chunk -1 resident. Rows at local 1 to 14 on both
            // axes are always allowed.
            int localX = BlockPos.m_121983_(packed) & 0xF;
            int localZ = BlockPos.m_122015_(packed) & 0xF;
            return (localX != 0 || west)
                    && (localX != 15 || east)
                    && (localZ != 0 || north)
                    && (localZ != 15 || south);
        }
    }

    /**
     * Decides one row's next step from the block now at its position. Removal rows facing a
     * barrier or an emptied position first consult their source cores. Applied rows go to
     * validateApplied, and pending rows are written or handed to an owning dome and then marked
     * applied. A write that m_7731_ reports as failed returns NO_PROGRESS and leaves the row
     * pending for a later probe.
     */
    private PositionResult processPosition(ServerLevel level, long packed, WorkEntry work) {
        BlockPos pos = BlockPos.m_122022_(packed);
        BlockState current = level.m_8055_(pos);
        boolean isBarrier = current.m_60713_(ModBlocks.SECT_PROTECTION_BARRIER.get());
        // True when the position is now air while the row carries a non-AIR restore state, meaning
        // the block to put back is gone.
        boolean needsMissingPayloadRestore = current.m_60795_() && !work.restoreState.m_60795_();
        if (work.mode == MODE_REMOVE && (isBarrier || needsMissingPayloadRestore)) {
            // The resident source cores decide whether this row is still current,
            // stale, or must wait for an unloaded source chunk.
            SourceAuthority authority = ordinarySourceAuthority(level, pos, work, isBarrier);
            if (authority == SourceAuthority.STALE) {
                // A stale row is dropped outright; ordinarySourceAuthority has already asked any
                // replay owners to replay.
                return PositionResult.COMPACTED;
            }
            if (authority == SourceAuthority.WAITING) {
                deferForSource(level, packed, work);
                // Parking counts as progress, which triggers the m_77762_ call at the end of
                // process.
                return PositionResult.PROGRESSED;
            }
        }
        if (work.phase == PHASE_APPLIED) {
            return validateApplied(level, pos, isBarrier, current.m_60795_(), work);
        }
        if (work.mode == MODE_REMOVE) {
            // Without a barrier, the restore is written only when the position is empty; either
            // way the row becomes applied as restored.
            if (!isBarrier) {
                if (needsMissingPayloadRestore && !level.m_7731_(pos, work.restoreState, BLOCK_UPDATE_FLAGS)) {
                    return PositionResult.NO_PROGRESS;
                }
                work.markApplied(COMPLETION_RESTORED);
                return PositionResult.PROGRESSED;
            }
            FormationCorePlateBlockEntity activeDome = SectProtectionDomeHandler.domeOwningProtectedShell(level, pos);
            if (activeDome != null) {
                // An active dome owning this shell takes over the barrier.
                activeDome.adoptDeferredBarrier(pos, work.restoreState);
                work.markApplied(COMPLETION_ADOPTED);
                return PositionResult.PROGRESSED;
            }
            // No active dome owns this barrier, so put the saved state back.
            if (!level.m_7731_(pos, work.restoreState, BLOCK_UPDATE_FLAGS)) {
                return PositionResult.NO_PROGRESS;
            }
            work.markApplied(COMPLETION_RESTORED);
            return PositionResult.PROGRESSED;
        }
        // Legacy restore rows write their state back over a barrier or an emptied position.
        if (isBarrier || needsMissingPayloadRestore) {
            if (!level.m_7731_(pos, work.restoreState, BLOCK_UPDATE_FLAGS)) {
                return PositionResult.NO_PROGRESS;
            }
        }
        // Legacy restore rows are applied once the block no longer needs writing.
        work.markApplied(COMPLETION_RESTORED);
        return PositionResult.PROGRESSED;
    }

    /**
     * Rechecks an applied row once it is runnable again. Any rewrite calls requireCheckpoint, so
     * the row must be saved again before it can compact. COMPACTED is returned only when the world
     * already matches and the source checks acknowledge; a WAITING answer parks the row instead.
     */
    private PositionResult validateApplied(
            ServerLevel level,
            BlockPos pos,
            boolean isBarrier,
            boolean isAir,
            WorkEntry work
    ) {
        // Legacy rows rewrite a returned barrier or a missing block first. Otherwise the legacy
        // core, and then each ordinary source core, must acknowledge before compaction.
        if (work.mode == MODE_LEGACY_RESTORE) {
            boolean needsMissingPayloadRestore = isAir && !work.restoreState.m_60795_();
            if (isBarrier || needsMissingPayloadRestore) {
                if (!level.m_7731_(pos, work.restoreState, BLOCK_UPDATE_FLAGS)) {
                    return PositionResult.NO_PROGRESS;
                }
                work.requireCheckpoint();
                return PositionResult.PROGRESSED;
            }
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
        // A barrier under an owning dome is checked against what the dome holds: a mismatch is
        // adopted again, and a match compacts once the sources acknowledge.
        if (isBarrier) {
            FormationCorePlateBlockEntity activeDome = SectProtectionDomeHandler.domeOwningProtectedShell(level, pos);
            if (activeDome != null) {
                if (!activeDome.ownsDeferredBarrierWithRestore(pos, work.restoreState)) {
                    // The dome does not yet hold this barrier with the saved
                    // restore state; adopt it again and require a new checkpoint.
                    activeDome.adoptDeferredBarrier(pos, work.restoreState);
                    work.completionKind = COMPLETION_ADOPTED;
                    work.requireCheckpoint();
                    return PositionResult.PROGRESSED;
                }
                // The dome owns the barrier; compact once the sources acknowledge.
                SourceAck sourceAck = acknowledgeOrdinarySourceIfLoaded(level, pos, work);
                if (sourceAck == SourceAck.WAITING) {
                    deferForSource(level, pos.m_121878_(), work);
                    return PositionResult.PROGRESSED;
                }
                return PositionResult.COMPACTED;
            }
        }
        // Without a barrier, a missing block is restored again, and otherwise the row compacts
        // once the sources acknowledge. A barrier with no owning dome falls through to the rewrite
        // below.
        if (!isBarrier) {
            if (isAir && !work.restoreState.m_60795_()) {
                if (!level.m_7731_(pos, work.restoreState, BLOCK_UPDATE_FLAGS)) {
                    return PositionResult.NO_PROGRESS;
                }
                work.completionKind = COMPLETION_RESTORED;
                work.requireCheckpoint();
                return PositionResult.PROGRESSED;
            }
            // The barrier is gone and nothing needs restoring; compact once the
            // sources acknowledge.
            SourceAck sourceAck = acknowledgeOrdinarySourceIfLoaded(level, pos, work);
            if (sourceAck == SourceAck.WAITING) {
                deferForSource(level, pos.m_121878_(), work);
                return PositionResult.PROGRESSED;
            }
            return PositionResult.COMPACTED;
        }
        // A barrier reappeared without an owning dome: write the restore state
        // again instead of treating it as current.
        if (!level.m_7731_(pos, work.restoreState, BLOCK_UPDATE_FLAGS)) {
            return PositionResult.NO_PROGRESS;
        }
        work.completionKind = COMPLETION_RESTORED;
        work.requireCheckpoint();
        return PositionResult.PROGRESSED;
    }

    /**
     * Pauses a row until every non-resident source chunk it names has loaded.
     */
    private void deferForSource(ServerLevel level, long targetPacked, WorkEntry work) {
        // Clearing first rebuilds the waiting set from current residency instead of adding to
        // earlier waits.
        clearSourceDeferral(targetPacked, work);
        // Each ordinary source core in an unloaded chunk adds its chunk; several cores in one
        // chunk add a single key.
        for (long sourceCorePacked : work.sourceJobs.keySet()) {
            BlockPos sourceCorePos = BlockPos.m_122022_(sourceCorePacked);
            long sourceChunkKey = ChunkPos.m_45589_(sourceCorePos.m_123341_() >> 4, sourceCorePos.m_123343_() >> 4);
            if (!ChunkResidency.isResident(
                    level,
                    ChunkPos.m_45592_(sourceChunkKey),
                    ChunkPos.m_45602_(sourceChunkKey)
            )) {
                work.waitingSourceChunks.add(sourceChunkKey);
            }
        }
        if (work.legacySourceCorePos != null) {
            BlockPos sourceCorePos = BlockPos.m_122022_(work.legacySourceCorePos);
            long sourceChunkKey = ChunkPos.m_45589_(sourceCorePos.m_123341_() >> 4, sourceCorePos.m_123343_() >> 4);
            if (!ChunkResidency.isResident(level, ChunkPos.m_45592_(sourceChunkKey), ChunkPos.m_45602_(sourceChunkKey))) {
                work.waitingSourceChunks.add(sourceChunkKey);
            }
        }
        if (work.waitingSourceChunks.isEmpty()) {
            // Every source chunk is resident, so there is nothing to wait for.
            work.sourceDeferred = false;
            // An applied row that was saved stays runnable for compaction; any other row relies on
            // its pending phase to run.
            work.loadedFromDisk = work.phase == PHASE_APPLIED && work.sourceCheckpointed;
            return;
        }
        // The row is not runnable from here until a wake, a merge or a retirement clears the
        // deferral.
        work.loadedFromDisk = false;
        work.sourceDeferred = true;
        // The row is indexed under each waiting chunk, so it is released only after every one of
        // them has woken it.
        for (long sourceChunkKey : work.waitingSourceChunks) {
            deferredPositionsBySourceChunk
                    .computeIfAbsent(sourceChunkKey, ignored -> new LinkedHashSet<>())
                    .add(targetPacked);
        }
    }

    /**
     * Unlinks the row from each source chunk it waited on, drops index sets that become empty, and
     * then clears the row's own deferral state.
     */
    private void clearSourceDeferral(long targetPacked, WorkEntry work) {
        for (long sourceChunkKey : work.waitingSourceChunks) {
            Set<Long> positions = deferredPositionsBySourceChunk.get(sourceChunkKey);
            if (positions == null) {
                continue;
            }
            positions.remove(targetPacked);
            if (positions.isEmpty()) {
                deferredPositionsBySourceChunk.remove(sourceChunkKey);
            }
        }
        work.sourceDeferred = false;
        work.waitingSourceChunks.clear();
    }

    /**
     * The set guard keeps each source chunk in the queue at most once.
     */
    private void scheduleSourceWake(long sourceChunkKey) {
        if (scheduledSourceWakeups.add(sourceChunkKey)) {
            sourceWakeQueue.addLast(sourceChunkKey);
        }
    }

    /**
     * Each wake removes the whole parked set for one source chunk from the index and consumes it,
     * possibly across several ticks, up to positionBudget inspections in total. Each target stops
     * waiting on that chunk, and when it waits on nothing else it is released and its chunk
     * queued. Rows parked on the chunk again during the batch go into a fresh index set and get a
     * new wake if the chunk is still resident when the batch ends.
     */
    private int processSourceWakeups(ServerLevel level, int sourceChunkBudget, int positionBudget) {
        if (sourceChunkBudget <= 0 || positionBudget <= 0) {
            return 0;
        }
        int sourceChunkProbes = 0;
        int inspected = 0;
        while (inspected < positionBudget) {
            if (activeSourceWakeBatch == null) {
                if (sourceChunkProbes >= sourceChunkBudget) {
                    break;
                }
                // The source chunk budget counts polls from the wake queue, including keys whose
                // parked set is already gone.
                Long sourceChunkKey = sourceWakeQueue.pollFirst();
                if (sourceChunkKey == null) {
                    break;
                }
                sourceChunkProbes++;
                Set<Long> positions = deferredPositionsBySourceChunk.remove(sourceChunkKey);
                if (positions == null || positions.isEmpty()) {
                    // Nothing is left to wake, so the guard is released and a later load can queue
                    // the chunk again.
                    scheduledSourceWakeups.remove(sourceChunkKey);
                    continue;
                }
                // The batch is consumed across ticks until every position is handled.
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
                // A target that is gone, no longer parked, or no longer waiting on this chunk (for
                // example, because a merge cleared its deferral) is skipped, but it still counts
                // against the budget.
                if (work == null || !work.sourceDeferred || !work.waitingSourceChunks.remove(wake.sourceChunkKey)) {
                    continue;
                }
                if (work.waitingSourceChunks.isEmpty()) {
                    work.sourceDeferred = false;
                    if (work.phase == PHASE_APPLIED && work.sourceCheckpointed) {
                        // A checkpointed applied row may be compacted again.
                        work.loadedFromDisk = true;
                    }
                    // The target's own chunk is queued, not the source chunk that woke it.
                    scheduleChunk(targetChunkKey);
                }
            }
            // The batch ends only when its cursor is exhausted; until then it stays active for the
            // next call.
            if (!iterator.hasNext()) {
                long completedSourceChunk = wake.sourceChunkKey;
                activeSourceWakeBatch = null;
                scheduledSourceWakeups.remove(completedSourceChunk);
                // Rows deferred on this chunk again while it is still resident
                // get another wake.
                if (deferredPositionsBySourceChunk.containsKey(completedSourceChunk)
                        && ChunkResidency.isResident(
                        level,
                        ChunkPos.m_45592_(completedSourceChunk),
                        ChunkPos.m_45602_(completedSourceChunk)
                )) {
                    scheduleSourceWake(completedSourceChunk);
                }
            }
        }
        return inspected;
    }

    /**
     * Flags applied rows with no source jobs and no legacy core as compactable after a write; rows
     * with sources rely on confirmWrittenCheckpoints instead. Each bucket with any runnable row is
     * queued.
     */
    private void markAppliedRowsCheckpointed() {
        for (Map.Entry<Long, ChunkBucket> bucketEntry : buckets.entrySet()) {
            boolean runnable = false;
            for (WorkEntry work : bucketEntry.getValue().entries.values()) {
                if (work.phase == PHASE_APPLIED && !work.loadedFromDisk
                        && work.sourceJobs.isEmpty() && work.legacySourceCorePos == null) {
                    // Applied rows without source references become eligible
                    // for compaction once they have been saved.
                    work.loadedFromDisk = true;
                }
                runnable |= work.isRunnable();
            }
            if (runnable) {
                scheduleChunk(bucketEntry.getKey());
            }
        }
    }

    /**
     * No legacy core counts as acknowledged. An unloaded core chunk, or a
     * FormationCorePlateBlockEntity that refuses acknowledgeDurableLegacyRestore, means waiting;
     * any other block entity, or none, counts as acknowledged.
     */
    private static SourceAck acknowledgeLegacySourceIfLoaded(
            ServerLevel level,
            BlockPos restoredPos,
            WorkEntry work
    ) {
        if (work.legacySourceCorePos == null) {
            return SourceAck.ACKNOWLEDGED;
        }
        BlockPos corePos = BlockPos.m_122022_(work.legacySourceCorePos);
        if (!ChunkResidency.isResident(level, corePos)) {
            return SourceAck.WAITING;
        }
        BlockEntity blockEntity = level.m_7702_(corePos);
        if (blockEntity instanceof FormationCorePlateBlockEntity core
                && !core.acknowledgeDurableLegacyRestore(restoredPos, work.restoreState)) {
            // The core has not acknowledged this restore yet.
            return SourceAck.WAITING;
        }
        return SourceAck.ACKNOWLEDGED;
    }

    /**
     * Each source core must be resident and, when it is a FormationCorePlateBlockEntity,
     * acknowledge the removal for its own job. The loop keeps going after a wait so every resident
     * core is asked; a non-core block entity, or none, counts as acknowledged.
     */
    private static SourceAck acknowledgeOrdinarySourceIfLoaded(
            ServerLevel level,
            BlockPos restoredPos,
            WorkEntry work
    ) {
        if (work.sourceJobs.isEmpty()) {
            return SourceAck.ACKNOWLEDGED;
        }
        boolean waiting = false;
        for (Map.Entry<Long, UUID> source : work.sourceJobs.entrySet()) {
            BlockPos corePos = BlockPos.m_122022_(source.getKey());
            if (!ChunkResidency.isResident(level, corePos)) {
                waiting = true;
                continue;
            }
            BlockEntity blockEntity = level.m_7702_(corePos);
            if (blockEntity instanceof FormationCorePlateBlockEntity core
                    && !core.acknowledgeDurableShellRemoval(restoredPos, source.getValue())) {
                // This source core has not acknowledged the removal for its job.
                waiting = true;
            }
        }
        return waiting ? SourceAck.WAITING : SourceAck.ACKNOWLEDGED;
    }

    /**
     * Answer from a source check: the row must wait, or it may compact.
     */
    private enum SourceAck {
        WAITING,
        ACKNOWLEDGED
    }

    /**
     * Verdict on whether a removal row still applies, must wait for an unloaded source chunk, or
     * has been superseded.
     */
    private enum SourceAuthority {
        CURRENT,
        WAITING,
        STALE
    }

    /**
     * Any unloaded source core yields WAITING before anything else is weighed. A resident core
     * that owns a pending removal here under the row's job is a replay owner. Any other core marks
     * the row stale, and is also a replay owner if it has some pending removal here. A stale
     * barrier row that no core claims stays CURRENT; otherwise replay is requested from every
     * replay owner and STALE is returned. For example, {C1: J1 owned, C2: J2 not owned} asks C1 to
     * replay and returns STALE.
     */
    private static SourceAuthority ordinarySourceAuthority(
            ServerLevel level,
            BlockPos targetPos,
            WorkEntry work,
            boolean targetIsBarrier
    ) {
        if (work.sourceJobs.isEmpty()) {
            return SourceAuthority.CURRENT;
        }
        boolean waiting = false;
        boolean stale = false;
        boolean ownedBySourceCore = false;
        Set<FormationCorePlateBlockEntity> replayOwners = new LinkedHashSet<>();
        for (Map.Entry<Long, UUID> source : work.sourceJobs.entrySet()) {
            BlockPos corePos = BlockPos.m_122022_(source.getKey());
            if (!ChunkResidency.isResident(level, corePos)) {
                waiting = true;
                continue;
            }
            BlockEntity blockEntity = level.m_7702_(corePos);
            if (blockEntity instanceof FormationCorePlateBlockEntity core) {
                if (core.ownsPendingShellRemoval(targetPos, source.getValue())) {
                    replayOwners.add(core);
                } else {
                    stale = true;
                    if (core.hasPendingShellRemoval(targetPos)) {
                        replayOwners.add(core);
                    } else if (core.isOwnedBarrier(targetPos.m_121878_())) {
                        // The source core still owns the barrier at this position
                        // under a different job.
                        ownedBySourceCore = true;
                    }
                }
            }
        }
        if (waiting) {
            return SourceAuthority.WAITING;
        }
        if (stale && replayOwners.isEmpty() && !ownedBySourceCore && targetIsBarrier) {
            // No source core claims this barrier any more, so the row still applies.
            return SourceAuthority.CURRENT;
        }
        if (stale) {
            for (FormationCorePlateBlockEntity core : replayOwners) {
                core.requestPendingShellRemovalReplay(targetPos);
            }
            return SourceAuthority.STALE;
        }
        return SourceAuthority.CURRENT;
    }

    /**
     * Appends a chunk key to the round-robin tail unless it is already queued.
     */
    private void scheduleChunk(long chunkKey) {
        if (scheduledChunks.add(chunkKey)) {
            roundRobinChunks.addLast(chunkKey);
        }
    }

    /**
     * Takes the head key and drops its membership, so a later scheduleChunk can queue it again.
     */
    private Long pollScheduledChunk() {
        Long chunkKey = roundRobinChunks.pollFirst();
        if (chunkKey != null) {
            scheduledChunks.remove(chunkKey);
        }
        return chunkKey;
    }

    /**
     * Staged positions plus tracked rows; a position that is both staged and already tracked
     * counts twice.
     */
    private int pendingCount() {
        int count = 0;
        for (RemovalIngestionBatch batch : ingestionBatches) {
            count += batch.positions.size();
        }
        for (ChunkBucket bucket : buckets.values()) {
            count += bucket.entries.size();
        }
        return count;
    }

    /**
     * Turns a missing restore state into AIR.
     */
    private static BlockState normalizeRestore(BlockState state) {
        return state == null ? AIR : state;
    }

    /**
     * The same checks as get, repeated on each entry point that works on the level.
     */
    private static void requireCompatibleServerLevel(ServerLevel level) {
        Objects.requireNonNull(level, "Formation shell maintenance requires a server level");
        if (!level.m_7654_().m_18695_()) {
            throw new IllegalStateException("Formation shell maintenance must run on the server thread");
        }
    }

    /**
     * Throws outside a GameTest server, so the test helpers fail on an ordinary server.
     */
    private static void requireGameTest() {
        if (!ForgeGameTestHooks.isGametestServer()) {
            throw new IllegalStateException("Formation shell maintenance test seam is GameTest-only");
        }
    }

    /**
     * Rows of one chunk, keyed by packed block position, in insertion order.
     */
    private static final class ChunkBucket {
        private final Map<Long, WorkEntry> entries = new LinkedHashMap<>();

        private boolean hasRunnableEntries() {
            for (WorkEntry work : entries.values()) {
                if (work.isRunnable()) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * A staged removal batch holding the caller's collections; its single cursor lets ingestion
     * resume where the previous tick stopped.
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
            // A single cursor lets the batch be consumed across several ticks.
            if (iterator == null) {
                iterator = positions.iterator();
            }
            return iterator;
        }
    }

    /**
     * One source chunk's parked positions, taken out of the index and drained through a persistent
     * cursor.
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
            if (iterator == null) {
                iterator = positions.iterator();
            }
            return iterator;
        }
    }

    /**
     * One tracked position. generation counts changes for checkpoint matching, loadedFromDisk lets
     * an applied row run again, and sourceCheckpointed records that its applied state was saved.
     * sourceDeferred and waitingSourceChunks park the row on unloaded source cores.
     */
    private static final class WorkEntry {
        private long generation;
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

        private WorkEntry(
                byte mode,
                BlockState restoreState,
                Map<Long, UUID> sourceJobs,
                Long legacySourceCorePos,
                byte phase,
                byte completionKind,
                boolean loadedFromDisk
        ) {
            this.mode = mode;
            this.restoreState = restoreState;
            // Source jobs are copied into a mutable map so that merges and retirement can change
            // them.
            this.sourceJobs = new LinkedHashMap<>(sourceJobs == null ? Map.of() : sourceJobs);
            this.legacySourceCorePos = legacySourceCorePos;
            this.phase = phase;
            this.completionKind = completionKind;
            this.loadedFromDisk = loadedFromDisk;
            // Only an applied row read back from disk starts out checkpointed.
            this.sourceCheckpointed = loadedFromDisk && phase == PHASE_APPLIED;
        }

        /**
         * Pending rows run unless parked. Applied rows run only after loadedFromDisk has been set,
         * for example by a load or a confirmed save.
         */
        private boolean isRunnable() {
            return !sourceDeferred && (phase == PHASE_PENDING || loadedFromDisk);
        }

        /**
         * An applied row stops being runnable until a save confirms it, and the generation bump
         * voids any checkpoint captured earlier.
         */
        private void markApplied(byte completionKind) {
            generation++;
            phase = PHASE_APPLIED;
            this.completionKind = completionKind;
            loadedFromDisk = false;
            sourceCheckpointed = false;
            sourceDeferred = false;
            waitingSourceChunks.clear();
        }

        /**
         * Keeps the phase but, like markApplied, bumps the generation and drops runnability until
         * the next confirmed save.
         */
        private void requireCheckpoint() {
            generation++;
            loadedFromDisk = false;
            sourceCheckpointed = false;
            sourceDeferred = false;
            waitingSourceChunks.clear();
        }
    }

    /**
     * Outcome of mergeWork: whether a row was created and whether anything changed.
     */
    private record MergeResult(boolean inserted, boolean changed) {
    }

    /**
     * NO_PROGRESS leaves the row for a retry, PROGRESSED keeps it, and COMPACTED removes it from
     * its bucket.
     */
    private enum PositionResult {
        NO_PROGRESS,
        PROGRESSED,
        COMPACTED
    }

    /**
     * Counters from one process call; the shared EMPTY result is returned when there is nothing to
     * do.
     */
    private record ProcessResult(int probedChunks, int attemptedPositions, int progressedPositions) {
        private static final ProcessResult EMPTY = new ProcessResult(0, 0, 0);
    }
}
