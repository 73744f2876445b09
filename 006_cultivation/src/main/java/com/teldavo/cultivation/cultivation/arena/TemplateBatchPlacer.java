/*
 * Loads structure-template NBT into checked in-memory tiles, then writes them into a ServerLevel a
 * slice at a time across server ticks. read decodes each Source into a Tile and caps the total
 * volume. A Job splits every selected tile into one Segment per chunk column it overlaps. step
 * walks those cells under a per-call Budget of cell visits and nanoseconds, and resumes from its
 * saved segment and cursor on the next call. Job holds a chunk ticket for the segment in progress,
 * and it must be closed or run to completion to drop that ticket.
 */
package com.teldavo.cultivation.cultivation.arena;

import com.teldavo.cultivation.util.ChunkResidency;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class TemplateBatchPlacer {
    /**
     * Per-call caps that Budget reads: at most this many cell visits, within a 3 ms wall-clock
     * window from which Budget subtracts its finalize headroom.
     */
    public static final int MAX_CELLS_PER_TICK = 2048;
    public static final long MAX_NANOS_PER_TICK = 3_000_000L;
    public static final int TICKET_TICKS = 100;
    /**
     * Every Job shares this ticket type and keys it with its own random lease UUID; tickets of
     * this type carry a lifetime of TICKET_TICKS.
     */
    private static final TicketType<UUID> TICKET = TicketType.m_9465_("teldavo_template274", Comparator.comparing(UUID::toString), TICKET_TICKS);

    public record Source(ResourceLocation resource, BlockPos offset) {}

    /**
     * Decoded template stored as a dense array of block states, one for each cell of its width by
     * height by depth box, with x varying fastest, then z, then y.
     */
    public static final class Tile {
        public final Source source;
        public final int width;
        public final int height;
        public final int depth;
        private final BlockState[] cells;

        /**
         * Every check runs while decoding, so a Tile exists only for a template that passes all of
         * them, and any failure throws IllegalArgumentException. Each axis must be 1..128 and
         * there must be no entities. The palette must be non-empty and hold registered
         * minecraft-namespace states without block entities. Each block row must be in bounds,
         * reference a palette entry, carry no nbt and hit its cell only once.
         */
        private Tile(Source source, CompoundTag data) {
            this.source = source;
            ListTag size = data.m_128437_("size", 3);
            if (size.size() != 3) throw new IllegalArgumentException("Template size: " + source);
            width = size.m_128763_(0);
            height = size.m_128763_(1);
            depth = size.m_128763_(2);
            if (width < 1 || height < 1 || depth < 1 || width > 128 || height > 128 || depth > 128)
                throw new IllegalArgumentException("Template exceeds 128 cubed: " + source);
            if (!data.m_128437_("entities", 10).isEmpty()) throw new IllegalArgumentException("Template entities: " + source);
            ArrayList<BlockState> palette = new ArrayList<>();
            for (Tag raw : data.m_128437_("palette", 10)) {
                CompoundTag tag = (CompoundTag) raw;
                ResourceLocation id = ResourceLocation.m_135820_(tag.m_128461_("Name"));
                if (id == null || !id.m_135827_().equals("minecraft") || !BuiltInRegistries.f_256975_.m_7804_(id))
                    throw new IllegalArgumentException("Non-vanilla/unknown palette: " + tag);
                BlockState state = NbtUtils.m_247651_(BuiltInRegistries.f_256975_.m_255303_(), tag);
                if (state.m_155947_()) throw new IllegalArgumentException("Block entity palette: " + tag);
                palette.add(state);
            }
            if (palette.isEmpty()) throw new IllegalArgumentException("Empty palette: " + source);
            cells = new BlockState[width * height * depth];
            // Cells that the blocks list never names keep this default state, so the placer still
            // writes it over whatever is in the world there.
            Arrays.fill(cells, Blocks.f_50016_.m_49966_());
            // Tracks which cells are filled, so a second row for the same position is rejected
            // rather than overwriting the first.
            BitSet seen = new BitSet(cells.length);
            for (Tag raw : data.m_128437_("blocks", 10)) {
                CompoundTag row = (CompoundTag) raw;
                ListTag p = row.m_128437_("pos", 3);
                int state = row.m_128451_("state");
                if (p.size() != 3 || row.m_128441_("nbt") || state < 0 || state >= palette.size())
                    throw new IllegalArgumentException("Unsafe template row: " + source);
                int x = p.m_128763_(0);
                int y = p.m_128763_(1);
                int z = p.m_128763_(2);
                if (x < 0 || y < 0 || z < 0 || x >= width || y >= height || z >= depth)
                    throw new IllegalArgumentException("Outside template row");
                int i = index(x, y, z);
                if (seen.get(i)) throw new IllegalArgumentException("Duplicate template cell " + i);
                seen.set(i);
                cells[i] = palette.get(state);
            }
        }

        public int size() { return cells.length; }

        /**
         * Linear layout x + z*width + y*width*depth; with width 4 and depth 3, cell (1, 2, 2) maps
         * to 1 + 8 + 24 = 33.
         */
        public int index(int x, int y, int z) { return x + z * width + y * width * depth; }

        public BlockState state(int index) { return cells[index]; }

        /**
         * Inverse of index: for 33 with width 4 and depth 3, x = 33 % 4 = 1, y = 33 / 12 = 2 and z
         * = (33 / 4) % 3 = 2.
         */
        public BlockPos local(int index) {
            return new BlockPos(index % width, index / (width * depth), index / width % depth);
        }
    }

    /**
     * Opens each resource, decodes its NBT into a Tile and returns an unmodifiable list in source
     * order, so list positions match the bit indexes of a Job's selection. Accepts 1 to 64
     * sources, and try-with-resources closes each stream even when decoding throws.
     */
    public static List<Tile> read(ResourceManager resources, List<Source> sources) throws IOException {
        if (sources.isEmpty() || sources.size() > 64) throw new IllegalArgumentException("Expected 1..64 templates");
        ArrayList<Tile> result = new ArrayList<>();
        long volume = 0L;
        for (Source source : sources) {
            try (InputStream in = resources.m_215593_(source.resource()).m_215507_()) {
                Tile tile = decode(source, NbtIo.m_128939_(in));
                volume += tile.size();
                // The running total counts full box volumes, air-like default cells included. The
                // cap of 8,388,608 equals four 128-cubed tiles and is checked after each tile.
                if (volume > 8_388_608L) throw new IllegalArgumentException("Template set volume exceeded");
                result.add(tile);
            }
        }
        return List.copyOf(result);
    }

    public static Tile decode(Source source, CompoundTag data) { return new Tile(source, data); }

    /**
     * Create a fresh Budget each tick, because start and deadline are fixed at construction.
     * Several Jobs stepped in one tick can share one Budget and draw on the same visit count and
     * deadline.
     */
    public static final class Budget {
        public static final long FINALIZE_HEADROOM_NANOS = 250_000L;
        public final long start = System.nanoTime();
        /**
         * The deadline falls 2.75 ms after construction, which leaves the 0.25 ms headroom for
         * work the caller does after stepping.
         */
        public final long deadline = start + MAX_NANOS_PER_TICK - FINALIZE_HEADROOM_NANOS;
        public int visited;
        public int writes;

        public boolean available() { return visited < MAX_CELLS_PER_TICK && System.nanoTime() < deadline; }

        /**
         * Consumes one visit only when both the cell cap and the clock allow it; otherwise it
         * returns false and consumes nothing.
         */
        public boolean take() {
            if (!available()) return false;
            visited++;
            return true;
        }
    }

    /**
     * Part of a tile inside one chunk column: local x in [x0, x1) and z in [z0, z1), spanning the
     * tile's full height.
     */
    private record Segment(Tile tile, BlockPos root, int x0, int z0, int x1, int z1) {}

    /**
     * Resumable placement of the selected tiles. segment and cursor mark the next cell to visit,
     * and visited and written are running totals. Both construction and step refuse to run off the
     * server thread.
     */
    public static final class Job implements AutoCloseable {
        private final ServerLevel level;
        private final List<Segment> segments = new ArrayList<>();
        private final UUID lease = UUID.randomUUID();
        private ChunkPos ticket;
        private int segment;
        private int cursor;
        private boolean closed;
        private final Runnable beforeWrite;
        private final Runnable afterWrite;
        public long visited;
        public long written;

        /**
         * Builds segments in selection order, going through chunk columns z-outer, x-inner. For a
         * tile rooted at x = 10 with width 20, chunk 0 gives x0 = 0, x1 = 6 and chunk 1 gives x0 =
         * 6, x1 = 20, so the columns meet without overlapping. A tile below the minimum build
         * height, reaching the maximum, or outside the world border throws, so no Job is created.
         */
        public Job(ServerLevel level, BlockPos origin, List<Tile> tiles, BitSet selected, Runnable beforeWrite, Runnable afterWrite) {
            this.level = level;
            this.beforeWrite = beforeWrite;
            this.afterWrite = afterWrite;
            if (!level.m_7654_().m_18695_()) throw new IllegalStateException("Off-thread placement");
            // length() is the highest set bit plus one, so this rejects any selected bit that
            // names no tile.
            if (selected.length() > tiles.size()) throw new IllegalArgumentException("Unknown selected tile");
            for (int t = selected.nextSetBit(0); t >= 0; t = selected.nextSetBit(t + 1)) {
                Tile tile = tiles.get(t);
                BlockPos root = origin.m_121955_(tile.source.offset());
                BlockPos end = root.m_7918_(tile.width - 1, tile.height - 1, tile.depth - 1);
                if (root.m_123342_() < level.m_141937_() || end.m_123342_() >= level.m_151558_() || !level.m_6857_().m_61937_(root) || !level.m_6857_().m_61937_(end))
                    throw new IllegalArgumentException("Template outside world");
                for (int cz = root.m_123343_() >> 4; cz <= end.m_123343_() >> 4; cz++)
                    for (int cx = root.m_123341_() >> 4; cx <= end.m_123341_() >> 4; cx++)
                        segments.add(new Segment(tile, root,
                                Math.max(0, cx * 16 - root.m_123341_()),
                                Math.max(0, cz * 16 - root.m_123343_()),
                                Math.min(tile.width, cx * 16 + 16 - root.m_123341_()),
                                Math.min(tile.depth, cz * 16 + 16 - root.m_123343_())));
            }
        }

        public boolean done() { return segment >= segments.size(); }

        public boolean step(Budget budget) {
            if (closed) return done();
            if (!level.m_7654_().m_18695_()) throw new IllegalStateException("Off-thread placement");
            while (!done() && budget.available()) {
                Segment current = segments.get(segment);
                // The ticket chunk is the chunk that holds the segment's first column. Moving to a
                // different chunk releases the old ticket before switching.
                ChunkPos center = new ChunkPos(current.root.m_7918_(current.x0, 0, current.z0));
                if (!center.equals(ticket)) {
                    release();
                    ticket = center;
                }
                // Re-adds the ticket with this Job's lease on every loop pass, so it stays held
                // for as long as placement keeps reaching this point.
                level.m_7726_().m_8387_(TICKET, ticket, 1, lease);
                // If the surrounding chunks are not loaded yet, step returns false with segment
                // and cursor unchanged and the ticket still held; the next call retries from the
                // same cell.
                if (!ChunkResidency.isHaloResident(level, ticket.m_151394_(current.root.m_123342_()), 23))
                    return false;
                int width = current.x1 - current.x0;
                int depth = current.z1 - current.z0;
                int size = width * depth * current.tile.height;
                // The cursor walks x fastest, then z, then y. In a segment 6 wide and 16 deep,
                // cursor 100 maps to x0 + 4, z0 + 0, y = 1. When the budget runs out, cursor stays
                // where the next call resumes.
                while (cursor < size && budget.take()) {
                    int x = current.x0 + cursor % width;
                    int z = current.z0 + cursor / width % depth;
                    int y = cursor / (width * depth);
                    BlockPos pos = current.root.m_7918_(x, y, z);
                    // A cell in an unloaded chunk ends the call without advancing cursor, so that
                    // same cell is retried.
                    if (!ChunkResidency.isResident(level, pos)) return false;
                    BlockState wanted = current.tile.state(current.tile.index(x, y, z));
                    visited++;
                    // Only cells that differ are written. beforeWrite and afterWrite wrap each
                    // write, and afterWrite sits in finally so it runs even when the write throws.
                    if (level.m_8055_(pos) != wanted) {
                        beforeWrite.run();
                        try {
                            boolean changed = level.m_7731_(pos, wanted, 50);
                            // A write that reports no change is accepted only if the block now
                            // matches; otherwise placement aborts. written counts only the writes
                            // the level reported as changes.
                            if (!changed && level.m_8055_(pos) != wanted)
                                throw new IllegalStateException("Template write denied at " + pos);
                            if (changed) {
                                written++;
                                budget.writes++;
                            }
                        } finally {
                            afterWrite.run();
                        }
                    }
                    cursor++;
                }
                // A partly walked segment keeps its cursor; only a fully walked segment advances,
                // and cursor then resets to 0.
                if (cursor == size) {
                    segment++;
                    cursor = 0;
                }
            }
            // Finishing closes the Job, which drops the ticket; after close, step writes nothing
            // and only reports done.
            if (done()) close();
            return done();
        }

        /**
         * Removes the held ticket using the same type, chunk, level and lease that added it. It
         * does nothing when no ticket is held, so close can safely be called more than once.
         */
        private void release() {
            if (ticket != null) {
                level.m_7726_().m_8438_(TICKET, ticket, 1, lease);
                ticket = null;
            }
        }

        @Override
        public void close() {
            release();
            closed = true;
        }
    }

    private TemplateBatchPlacer() {}
}
