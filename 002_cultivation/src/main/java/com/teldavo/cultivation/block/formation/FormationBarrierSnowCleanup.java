/*
 * Removes snow layers sitting directly on top of formation barrier blocks, spreading the work over
 * server ticks. enqueueLoadedChunk and enqueueSection add a per-level cursor for each chunk
 * section that has a barrier and may hold snow in that section or the one above. Sections already
 * queued are skipped. Each call to tick or drain pops cursors in FIFO order and scans their 4096
 * cells, stopping when the section, cell or removal budget runs out. Unfinished cursors go back to
 * the tail and resume later. A level's queue is created on first enqueue and removed once empty.
 * The ForGameTest methods expose the same paths with custom budgets and throw outside a GameTest
 * server.
 */
package com.teldavo.cultivation.block.formation;

import com.teldavo.cultivation.registry.ModBlocks;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraftforge.gametest.ForgeGameTestHooks;

/**
 * Incremental snow cleanup above formation barriers.
 *
 * Loaded chunks enqueue only sections that contain a barrier and have snow in
 * the same or the next section up. Each server tick drains bounded section,
 * cell and mutation budgets.
 */
public final class FormationBarrierSnowCleanup {
    /**
     * Default budgets used by tick. A section counts against the section budget even when it is
     * dropped without scanning.
     */
    public static final int MAX_SECTIONS_PER_TICK = 8;
    public static final int MAX_CELLS_PER_TICK = 4096;
    public static final int MAX_MUTATIONS_PER_TICK = 256;

    /**
     * One 16x16x16 section, indexed 0..4095 by the cell cursor.
     */
    private static final int CELLS_PER_SECTION = 4096;
    // Block update flags: notify clients, skip neighbour shape updates.
    private static final int REMOVE_FLAGS = 18;
    /**
     * One queue per level, compared by identity. clear and an emptied drain remove the entry.
     */
    private static final Map<ServerLevel, LevelQueue> QUEUES = new IdentityHashMap<>();

    private FormationBarrierSnowCleanup() {
    }

    /** Enqueues every section that contains a barrier and may hold snow on or directly above it. */
    public static int enqueueLoadedChunk(ServerLevel level, ChunkAccess chunk) {
        if (level == null || chunk == null || !level.m_7654_().m_18695_()) {
            return 0;
        }
        int queued = 0;
        LevelChunkSection[] sections = chunk.m_7103_();
        for (int sectionIndex = 0; sectionIndex < sections.length; sectionIndex++) {
            queued += enqueueSection(level, chunk, sectionIndex);
        }
        return queued;
    }

    private static int enqueueSection(ServerLevel level, ChunkAccess chunk, int sectionIndex) {
        LevelChunkSection[] sections = chunk.m_7103_();
        if (sectionIndex < 0 || sectionIndex >= sections.length) {
            return 0;
        }
        LevelChunkSection section = sections[sectionIndex];
        // These section-wide tests only say a state may be present, so drain still checks each
        // cell before removing anything.
        if (!section.m_63002_(FormationBarrierSnowCleanup::isFormationBarrier)
                || !sectionOrUpperSectionMayContainSnow(sections, sectionIndex)) {
            return 0;
        }
        LevelQueue queue = QUEUES.computeIfAbsent(level, ignored -> new LevelQueue());
        // The key stores the section's Y coordinate, not its array index. drain converts it back
        // to an index with the level's own mapping.
        SectionKey key = new SectionKey(
                chunk.m_7697_().f_45578_, chunk.m_7697_().f_45579_, chunk.m_151568_(sectionIndex));
        // A key is queued at most once. A repeat enqueue returns 0 and adds no second cursor.
        if (!queue.queuedSections.add(key)) {
            return 0;
        }
        queue.pendingSections.addLast(new SectionCursor(key));
        return 1;
    }

    public static CleanupTickResult tick(ServerLevel level) {
        return drain(level, MAX_SECTIONS_PER_TICK, MAX_CELLS_PER_TICK, MAX_MUTATIONS_PER_TICK);
    }

    public static void clear(ServerLevel level) {
        if (level != null) {
            QUEUES.remove(level);
        }
    }

    public static int enqueueLoadedChunkForGameTest(ServerLevel level, ChunkAccess chunk) {
        requireGameTest();
        return enqueueLoadedChunk(level, chunk);
    }

    public static int enqueueSectionForGameTest(ServerLevel level, ChunkAccess chunk, int sectionY) {
        requireGameTest();
        if (level == null || chunk == null || !level.m_7654_().m_18695_()) {
            return 0;
        }
        // Converts the section Y coordinate to an array index. An out-of-range result is rejected
        // inside enqueueSection.
        return enqueueSection(level, chunk, level.m_151566_(sectionY));
    }

    public static boolean isSectionQueuedForGameTest(ServerLevel level, ChunkAccess chunk, int sectionY) {
        requireGameTest();
        LevelQueue queue = QUEUES.get(level);
        return queue != null && chunk != null
                && queue.queuedSections.contains(new SectionKey(
                chunk.m_7697_().f_45578_, chunk.m_7697_().f_45579_, sectionY));
    }

    public static CleanupTickResult tickForGameTest(
            ServerLevel level, int cellBudget, int mutationBudget) {
        requireGameTest();
        return drain(level, MAX_SECTIONS_PER_TICK, cellBudget, mutationBudget);
    }

    public static int pendingSectionCountForGameTest(ServerLevel level) {
        requireGameTest();
        LevelQueue queue = QUEUES.get(level);
        return queue == null ? 0 : queue.pendingSections.size();
    }

    public static void clearForGameTest(ServerLevel level) {
        requireGameTest();
        clear(level);
    }

    /**
     * Returns EMPTY without touching the queue when any budget is zero or negative, or when the
     * thread check fails. An existing but empty queue is removed here.
     */
    private static CleanupTickResult drain(
            ServerLevel level, int sectionBudget, int cellBudget, int mutationBudget) {
        if (level == null || !level.m_7654_().m_18695_()
                || sectionBudget <= 0 || cellBudget <= 0 || mutationBudget <= 0) {
            return CleanupTickResult.EMPTY;
        }
        LevelQueue queue = QUEUES.get(level);
        if (queue == null || queue.pendingSections.isEmpty()) {
            QUEUES.remove(level);
            return CleanupTickResult.EMPTY;
        }

        int visitedSections = 0;
        int inspectedCells = 0;
        int removedSnowLayers = 0;
        BlockPos.MutableBlockPos barrierPos = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos snowPos = new BlockPos.MutableBlockPos();

        // Stops at whichever limit is hit first. The check runs before each section, so one
        // section can spend the whole cell budget.
        while (visitedSections < sectionBudget
                && inspectedCells < cellBudget
                && removedSnowLayers < mutationBudget
                && !queue.pendingSections.isEmpty()) {
            SectionCursor cursor = queue.pendingSections.removeFirst();
            visitedSections++;

            // A chunk that is not currently available, or a section outside its range, drops the
            // key entirely. The section is not retried unless it is enqueued again.
            LevelChunk chunk = level.m_7726_().m_7131_(cursor.key.chunkX(), cursor.key.chunkZ());
            int sectionIndex = level.m_151566_(cursor.key.sectionY());
            if (chunk == null || sectionIndex < 0 || sectionIndex >= chunk.m_7103_().length) {
                queue.queuedSections.remove(cursor.key);
                continue;
            }
            LevelChunkSection section = chunk.m_183278_(sectionIndex);
            // Re-checks the section because its blocks may have changed since it was queued. If it
            // no longer qualifies, it is dropped without scanning.
            if (!section.m_63002_(FormationBarrierSnowCleanup::isFormationBarrier)
                    || !sectionOrUpperSectionMayContainSnow(chunk.m_7103_(), sectionIndex)) {
                queue.queuedSections.remove(cursor.key);
                continue;
            }

            while (cursor.nextCell < CELLS_PER_SECTION
                    && inspectedCells < cellBudget
                    && removedSnowLayers < mutationBudget) {
                // Decodes the cell as x in bits 0-3, z in bits 4-7 and y in bits 8-11. For
                // example, cell 291 (0x123) gives x=3, z=2, y=1.
                int cell = cursor.nextCell++;
                inspectedCells++;
                int x = cell & 15;
                int z = cell >>> 4 & 15;
                int y = cell >>> 8 & 15;
                if (!isFormationBarrier(section.m_62982_(x, y, z))) {
                    continue;
                }
                int worldY = SectionPos.m_123223_(cursor.key.sectionY()) + y;
                // Skips a barrier on the top buildable layer, because the cell above it would be
                // at or past the maximum build height.
                if (worldY + 1 >= level.m_151558_()) {
                    continue;
                }
                int worldX = (cursor.key.chunkX() << 4) + x;
                int worldZ = (cursor.key.chunkZ() << 4) + z;
                barrierPos.m_122178_(worldX, worldY, worldZ);
                snowPos.m_122178_(worldX, worldY + 1, worldZ);
                // Re-reads the barrier through the level and needs snow in the cell directly
                // above. A removal only counts when the block set reports success.
                if (isFormationBarrier(level.m_8055_(barrierPos))
                        && level.m_8055_(snowPos).m_60713_(Blocks.f_50125_)
                        && level.m_7731_(snowPos, Blocks.f_50016_.m_49966_(), REMOVE_FLAGS)) {
                    removedSnowLayers++;
                }
            }

            // A finished section releases its key. An unfinished one goes to the tail, so other
            // queued sections get a turn before it resumes.
            if (cursor.nextCell >= CELLS_PER_SECTION) {
                queue.queuedSections.remove(cursor.key);
            } else {
                queue.pendingSections.addLast(cursor);
            }
        }

        // Drops the level's entry once nothing is pending, so the next drain for it returns EMPTY
        // quickly.
        if (queue.pendingSections.isEmpty()) {
            QUEUES.remove(level);
        }
        return new CleanupTickResult(visitedSections, inspectedCells, removedSnowLayers);
    }

    private static boolean isFormationBarrier(BlockState state) {
        return state.m_60713_(ModBlocks.SECT_PROTECTION_BARRIER.get());
    }

    /**
     * Also checks the next section up, because snow above a barrier at local y 15 sits in the
     * section above. The top section has no upper neighbour to check.
     */
    private static boolean sectionOrUpperSectionMayContainSnow(LevelChunkSection[] sections, int sectionIndex) {
        if (sections[sectionIndex].m_63002_(state -> state.m_60713_(Blocks.f_50125_))) {
            return true;
        }
        return sectionIndex + 1 < sections.length
                && sections[sectionIndex + 1].m_63002_(state -> state.m_60713_(Blocks.f_50125_));
    }

    private static void requireGameTest() {
        if (!ForgeGameTestHooks.isGametestServer()) {
            throw new IllegalStateException(
                    "Formation barrier snow cleanup GameTest seam outside GameTest server");
        }
    }

    /**
     * Per-drain counters. EMPTY is returned whenever no work was done.
     */
    public record CleanupTickResult(
            int visitedSections, int inspectedCells, int removedSnowLayers) {
        private static final CleanupTickResult EMPTY = new CleanupTickResult(0, 0, 0);
    }

    private record SectionKey(int chunkX, int chunkZ, int sectionY) {
    }

    private static final class SectionCursor {
        private final SectionKey key;
        /**
         * Index of the next cell to inspect, from 0 up to CELLS_PER_SECTION. It lets a section
         * resume where an earlier drain stopped.
         */
        private int nextCell;

        private SectionCursor(SectionKey key) {
            this.key = key;
        }
    }

    /**
     * pendingSections holds the scan order, and queuedSections holds the same keys for duplicate
     * checks. A key leaves the set only when its cursor finishes or is dropped.
     */
    private static final class LevelQueue {
        private final ArrayDeque<SectionCursor> pendingSections = new ArrayDeque<>();
        private final Set<SectionKey> queuedSections = new HashSet<>();
    }
}
