package com.teldavo.cultivation.worldgen;

import java.util.concurrent.atomic.AtomicLongArray;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;

/**
 * Bounded, lock-free column caches for the base heights of the two worldgen
 * heightmaps ({@code WORLD_SURFACE_WG} and {@code OCEAN_FLOOR_WG}), one table per
 * generator, {@link RandomState} and height range. Other heightmap types are not
 * cached.
 */
public final class WorldgenHeights {
    /** 2^18 hashed slots per heightmap; keys pack 26 bits each of x and z, leaving 12 bits for the height. */
    private static final int BITS = 18;
    /**
     * Keys offset x and z by COORD_LIMIT (2^25), so the range [-2^25, 2^25) maps to [0, 2^26) and
     * fits COORD_MASK. Two 26-bit coordinates plus 12 value bits fill all 64 bits.
     */
    private static final int SIZE = 1 << BITS;
    private static final int MASK = SIZE - 1;
    private static final int COORD_LIMIT = 1 << 25;
    private static final long COORD_MASK = (1L << 26) - 1;
    /**
     * Stored heights are 1..4095. The value 0 is kept for "empty", so an all-zero slot never reads
     * as a hit.
     */
    private static final int VALUE_MASK = (1 << 12) - 1;
    /** Number of most recently created tables that are kept. */
    private static final int MAX_TABLES = 4;

    private static final class Table {
        final ChunkGenerator generator;
        final RandomState state;
        final int minY;
        final int height;
        final AtomicLongArray surface = new AtomicLongArray(SIZE);
        final AtomicLongArray floor = new AtomicLongArray(SIZE);

        Table(ChunkGenerator generator, RandomState state, int minY, int height) {
            this.generator = generator;
            this.state = state;
            this.minY = minY;
            this.height = height;
        }

        boolean matches(ChunkGenerator generator, RandomState state, int minY, int height) {
            // generator and state are compared by identity, not equals.
            return this.generator == generator && this.state == state
                    && this.minY == minY && this.height == height;
        }
    }

    private static volatile Table[] current = new Table[0];
    private static final LongAdder HITS = new LongAdder();
    private static final LongAdder MISSES = new LongAdder();
    /**
     * Set on the first probeForGameTest call and never cleared. The per-thread PROBE counts decide
     * what is actually counted.
     */
    private static boolean probing;

    private WorldgenHeights() {}

    /**
     * Base height of the requested heightmap, served from the cache for the two
     * worldgen types; other types and coordinates outside the key range go straight
     * to the generator.
     */
    public static int baseHeight(ChunkGenerator generator, int x, int z, Heightmap.Types type,
                                 LevelHeightAccessor heightAccessor, RandomState state) {
        // && binds tighter than ||, so the two type tests group together before the range tests.
        if (type != Heightmap.Types.WORLD_SURFACE_WG && type != Heightmap.Types.OCEAN_FLOOR_WG
                || x < -COORD_LIMIT || x >= COORD_LIMIT
                || z < -COORD_LIMIT || z >= COORD_LIMIT) {
            if (probing) probe(1);
            return generator.m_214096_(x, z, type, heightAccessor, state);
        }
        int minY = heightAccessor.m_141937_();
        int height = heightAccessor.m_141928_();
        Table table = table(generator, state, minY, height);

        // The column key and the height share one long, so a reader sees either a
        // whole entry or a miss; racing writers store the same deterministic value.
        AtomicLongArray slots = type == Heightmap.Types.WORLD_SURFACE_WG
                ? table.surface : table.floor;
        // + binds before &. For example x = -1 gives 2^25 - 1 and x = 0 gives 2^25.
        long key = ((x + (long) COORD_LIMIT & COORD_MASK) << 26)
                | (z + (long) COORD_LIMIT & COORD_MASK);
        int index = index(x, z);
        long entry = slots.get(index);
        // Slots are shared by hash, so the full key must match. A colliding column is a miss, not
        // a wrong height.
        if (entry != 0 && entry >>> 12 == key) {
            HITS.increment();
            if (probing) probe(0);
            // Example: with minY -64, a height of 100 is stored as 165 and read back as 165 - 1 -
            // 64 = 100.
            return (int) (entry & VALUE_MASK) - 1 + minY;
        }
        MISSES.increment();
        if (probing) probe(1);
        int value = generator.m_214096_(x, z, type, heightAccessor, state);
        int stored = value - minY + 1;
        // Heights that don't fit in the 12 value bits are not cached.
        if (stored >= 1 && stored <= VALUE_MASK) {
            // A collision overwrites the slot, and the last writer wins.
            slots.set(index, key << 12 | stored);
        }
        return value;
    }

    /** One below the base height. */
    public static int firstOccupiedHeight(ChunkGenerator generator, int x, int z, Heightmap.Types type,
                                          LevelHeightAccessor heightAccessor, RandomState state) {
        return baseHeight(generator, x, z, type, heightAccessor, state) - 1;
    }

    /**
     * Copy-on-write: a published array is never modified. The newest table goes first, and beyond
     * MAX_TABLES the oldest drops off because arraycopy copies one fewer element.
     */
    private static Table table(ChunkGenerator generator, RandomState state, int minY, int height) {
        Table[] tables = current;
        for (Table table : tables) {
            if (table.matches(generator, state, minY, height)) return table;
        }
        Table fresh = new Table(generator, state, minY, height);
        Table[] next = new Table[Math.min(MAX_TABLES, tables.length + 1)];
        next[0] = fresh;
        System.arraycopy(tables, 0, next, 1, next.length - 1);
        current = next;
        return fresh;
    }

    private static int index(int x, int z) {
        // Mixes x and z so nearby columns spread across slots; only the low 18 bits are used.
        long h = x * 0x9E3779B97F4A7C15L ^ z * 0xC2B2AE3D27D4EB4FL;
        h ^= h >>> 29;
        h *= 0xBF58476D1CE4E5B9L;
        h ^= h >>> 32;
        return (int) h & MASK;
    }

    /** Drops all cached tables. */
    public static void clear() {
        // Threads already holding a Table keep using it until they call table() again.
        current = new Table[0];
    }

    // Non-null only on the calling thread inside probeForGameTest.
    private static final ThreadLocal<long[]> PROBE = new ThreadLocal<>();

    private static void probe(int slot) {
        long[] counts = PROBE.get();
        if (counts != null) counts[slot]++;
    }

    /**
     * gametest-only: runs the body and counts, on the calling thread, base-height
     * calls served from the cache ({@code [0]}) and recomputed ({@code [1]}).
     */
    public static long[] probeForGameTest(Runnable body) {
        long[] counts = new long[2];
        probing = true;
        PROBE.set(counts);
        try {
            body.run();
        } finally {
            // Removed even if the body throws, so counting stops on this thread; probing stays
            // true.
            PROBE.remove();
        }
        return counts;
    }

    public static long[] statsForGameTest() {
        return new long[]{HITS.sum(), MISSES.sum()};
    }
}
