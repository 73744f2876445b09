/*
 * Grows biome vegetation on one chunk of a city site's terrain apron by replaying the vegetal-step
 * placed features of the biomes found there through a restricted world view. run checks dimension,
 * generation policy, natural terrain and apron overlap, then gathers the loaded 3×3 chunks and
 * hands them to a View; it answers WAIT when the policy or a neighbour is not ready. View sorts
 * columns lazily into footprint, path and apron and finds their ground. It then runs plant
 * features from the nine chunk origins with writes limited to eligible own-chunk columns,
 * simulates tree features into a buffer and commits surviving trees whole, and finally lays snow.
 * Static LongAdder counters and the isTree cache are shared by all chunks and threads.
 */
package com.teldavo.cultivation.city;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.worldgen.lingjie.LingjieTreeFeature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.BambooSaplingBlock;
import net.minecraft.world.level.block.BambooStalkBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.CactusBlock;
import net.minecraft.world.level.block.GlowLichenBlock;
import net.minecraft.world.level.block.HugeMushroomBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.SeagrassBlock;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.SnowyDirtBlock;
import net.minecraft.world.level.block.SugarCaneBlock;
import net.minecraft.world.level.block.TallSeagrassBlock;
import net.minecraft.world.level.block.VineBlock;
import net.minecraft.world.level.block.WaterlilyBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.feature.AbstractHugeMushroomFeature;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.TreeFeature;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.placement.PlacementContext;
import net.minecraft.world.level.levelgen.placement.PlacementModifier;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Grows biome vegetation — ground plants, trees and snow — on the terrain
 * apron around a city site, running the biomes' vegetal placed features
 * against a restricted view of the chunk's 3×3 neighbourhood.  Nothing is
 * written into the site's footprint or onto its exit paths.
 */
final class CityApronVegetation {

    static final int TOE = 8;

    /** Maximum number of simulated trees tried per chunk. */
    static final int TREE_ATTEMPTS = 8;

    /** Distance from the site inside which no tree trunk is placed. */
    static final int SPILL = 8;

    /** Radius around an existing trunk in which no new tree roots. */
    static final int TRUNK_SPACING = 4;

    static final int REACH = 24;

    /**
     * Mixed into both the column hash in unit and decorationSeed, so these values differ from
     * plain mixes of the site seed.
     */
    private static final long SALT = 0x4150524f4e333735L; // "APRON375"

    /**
     * DONE tells the caller the chunk needs nothing more, including chunks skipped for dimension,
     * terrain or apron reasons; WAIT asks for a later retry and is returned only while the
     * generation policy is not ready or one of the nine chunks is not loaded.
     */
    enum Outcome {
        DONE,
        WAIT
    }

    /**
     * Index into a biome's per-step feature lists; grow skips biomes whose list has no entry at
     * this index.
     */
    private static final int VEGETAL =
            GenerationStep.Decoration.VEGETAL_DECORATION.ordinal();
    /**
     * Weak keys let entries go once a placed feature is no longer referenced elsewhere; the map is
     * synchronized because worker threads share it. Two threads may compute the same feature at
     * once, but both store the same value.
     */
    private static final Map<PlacedFeature, Boolean> TREES =
            Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Running totals over every chunk processed, filled from each View's tallies at the end of
     * grow. EXACT and INFERRED count chunks whose view had a cleared mask and chunks that had to
     * infer cleared columns.
     */
    final static java.util.concurrent.atomic.LongAdder
            CHUNKS = new java.util.concurrent.atomic.LongAdder(),
            PLANTS = new java.util.concurrent.atomic.LongAdder(),
            TREES_PLACED = new java.util.concurrent.atomic.LongAdder(),
            TREE_ATTEMPTS_MADE = new java.util.concurrent.atomic.LongAdder(),
            TREES_REJECTED = new java.util.concurrent.atomic.LongAdder(),
            SNOW = new java.util.concurrent.atomic.LongAdder(),
            WAITS = new java.util.concurrent.atomic.LongAdder(),
            FAILURES = new java.util.concurrent.atomic.LongAdder(),
            EXACT = new java.util.concurrent.atomic.LongAdder(),
            INFERRED = new java.util.concurrent.atomic.LongAdder();
    /** Cost breakdown (nanoseconds summed across worker threads), plus
     *  the number of successful tree simulations. */
    final static java.util.concurrent.atomic.LongAdder
            NANOS_SETUP = new java.util.concurrent.atomic.LongAdder(),
            NANOS_PLANTS = new java.util.concurrent.atomic.LongAdder(),
            NANOS_TREES = new java.util.concurrent.atomic.LongAdder(),
            NANOS_SNOW = new java.util.concurrent.atomic.LongAdder(),
            TREES_SIMULATED = new java.util.concurrent.atomic.LongAdder();
    /**
     * Only the first failure is logged; later ones are only counted in FAILURES.
     */
    private static boolean warned;

    /** Whether a site's terrain apron overlaps the chunk's own 16×16. */
    static boolean touchesApron(CityFeature.Site site, ChunkPos cp) {
        // Tests all 256 columns and stops at the first hit. A column counts when its distance is
        // strictly between 0 and terrainWidth, so with terrainWidth 20 a distance of 5 qualifies,
        // while 0 or 20 does not.
        int x0 = cp.m_45604_(), z0 = cp.m_45605_();
        for (int x = x0; x < x0 + 16; x++) {
            for (int z = z0; z < z0 + 16; z++) {
                double d = CityTerrain.distance(
                        x - site.x(), z - site.z(), site.size());
                if (d > 0.0 && d < site.terrainWidth()) return true;
            }
        }
        return false;
    }

    /** True iff the chunk and all eight neighbours are loaded. */
    static boolean neighboursResident(ServerLevel level, ChunkPos cp) {
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                // A null from the chunk source lookup counts as not loaded, so any single missing
                // chunk of the nine yields false.
                if (level.m_7726_().m_7131_(cp.f_45578_ + dx, cp.f_45579_ + dz) == null) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Grows the apron vegetation of one chunk, or asks to be retried
     *  later while the generation policy or a neighbour is not ready. */
    static Outcome run(ServerLevel level, LevelChunk chunk, CityFeature.Site site,
            long[] cleared) {
        // Checks run from cheapest to dearest. Wrong dimension, non-natural terrain and no apron
        // overlap end with DONE and are not retried. Only an unready policy or a missing neighbour
        // yields WAIT.
        if (!CityFeature.allowedDimension(level)) return Outcome.DONE;
        if (!CityGenerationPolicy.ready(level)) { WAITS.increment(); return Outcome.WAIT; }
        if (!CityGenerationPolicy.naturalTerrain(level, site.x(), site.z())) return Outcome.DONE;
        ChunkPos cp = chunk.m_7697_();
        if (!touchesApron(site, cp)) return Outcome.DONE;
        // All nine chunks of the 3×3 area must be loaded.
        LevelChunk[] area = new LevelChunk[9];
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                LevelChunk c = level.m_7726_().m_7131_(cp.f_45578_ + dx, cp.f_45579_ + dz);
                if (c == null) { WAITS.increment(); return Outcome.WAIT; }
                // Index layout shared with View.chunk and getChunk in the view: (dx+1)*3 + dz+1,
                // so dx=-1,dz=-1 gives 0, the centre gives 4 and dx=1,dz=1 gives 8.
                area[(dx + 1) * 3 + dz + 1] = c;
            }
        }
        // The mask is used only when it has exactly four longs, 256 bits with one per column of
        // the chunk. Anything else becomes null, and the view infers cleared columns itself.
        View view = new View(level, area, cp, site,
                cleared != null && cleared.length == 4 ? cleared : null);
        // A failure anywhere in grow still ends in DONE, so the chunk is not retried. Plants
        // written before the failure stay, and CHUNKS counts the chunk either way.
        try {
            view.grow();
        } catch (RuntimeException | LinkageError failure) {
            // Plants already placed stay; trees are only committed whole.
            FAILURES.increment();
            if (!warned) {
                warned = true;
                TeldavoCultivationMod.LOGGER.warn(
                        "City apron vegetation stopped for chunk " + cp, failure);
            }
        }
        // exact reflects whether a usable cleared mask was passed in.
        CHUNKS.increment();
        (view.exact ? EXACT : INFERRED).increment();
        return Outcome.DONE;
    }

    /** Whether any configuration of the feature places trees or huge
     *  mushrooms.  Cached per feature. */
    static boolean isTree(PlacedFeature feature) {
        // The cache is checked first. Otherwise any entry of the feature's configured-feature
        // stream that is a TreeFeature, AbstractHugeMushroomFeature or LingjieTreeFeature marks
        // the whole placed feature as a tree, so a mixed selector containing one tree counts as a
        // tree.
        Boolean known = TREES.get(feature);
        if (known != null) return known;
        boolean tree = feature.m_191781_().anyMatch(c ->
                c.f_65377_() instanceof TreeFeature
                        || c.f_65377_() instanceof AbstractHugeMushroomFeature
                        || c.f_65377_() instanceof LingjieTreeFeature);
        TREES.put(feature, tree);
        return tree;
    }

    /** Ground plants this pass may place; water plants are excluded. */
    static boolean plant(BlockState s) {
        // The water-plant exclusion runs first, so these three classes return false whatever the
        // later instanceof tests would say.
        Block b = s.m_60734_();
        if (b instanceof WaterlilyBlock
                || b instanceof SeagrassBlock
                || b instanceof TallSeagrassBlock) {
            return false;
        }
        return b instanceof BushBlock || b instanceof CactusBlock
                || b instanceof SugarCaneBlock || b instanceof BambooStalkBlock
                || b instanceof BambooSaplingBlock || b instanceof SnowLayerBlock
                || b == Blocks.f_50133_ || b == Blocks.f_50186_;
    }

    /** Leaves that were not placed by a player. */
    private static boolean naturalLeaves(BlockState s) {
        // Leaves count only while their boolean property f_54419_ is false.
        return s.m_60734_() instanceof LeavesBlock
                && !s.m_61143_(LeavesBlock.f_54419_);
    }

    /**
     * Blocks the ground scan in compute walks through: plants, natural leaves, vines and glow
     * lichen. Any of them sets COVERED on the column.
     */
    private static boolean cover(BlockState s) {
        return plant(s) || naturalLeaves(s) || s.m_60734_() instanceof VineBlock
                || s.m_60734_() instanceof GlowLichenBlock;
    }

    /**
     * Blocks in tag f_13106_ or huge-mushroom blocks; compute marks such a column TRUNK, and
     * commit refuses to place them within SPILL of the site.
     */
    private static boolean trunk(BlockState s) {
        return s.m_204336_(BlockTags.f_13106_)
                || s.m_60734_() instanceof HugeMushroomBlock;
    }

    /** Dry natural ground that vegetation may grow on. */
    private static boolean ground(BlockState s) {
        // The block must hold no fluid and match one of the listed tags or blocks; waterlogged
        // variants are rejected by the first test.
        return s.m_60819_().m_76178_()
                && (s.m_204336_(BlockTags.f_144274_) || s.m_204336_(BlockTags.f_13029_)
                        || s.m_60713_(Blocks.f_50062_) || s.m_60713_(Blocks.f_50394_)
                        || s.m_60713_(Blocks.f_49994_)
                        || s.m_204336_(BlockTags.f_13061_)
                        || s.m_60713_(Blocks.f_50127_)
                        || s.m_204336_(BlockTags.f_198156_)
                        || s.m_60713_(Blocks.f_50129_));
    }

    /** A uniform value in [0, 1) for a column. */
    private static double unit(long seed, int x, int z) {
        // Multiplying x and z by different large odd constants before the mix keeps neighbouring
        // columns apart. The top 53 bits of the mixed long, scaled by 2^-53, give a double in [0,
        // 1); a mix with those bits all set gives 1 - 2^-53. Equal seed and column give the same
        // value, so keep makes repeatable choices.
        return (CityGrid.mix(seed ^ SALT ^ x * 341873128712L ^ z * 132897987541L)
                >>> 11) * 0x1.0p-53;
    }

    /** World view over the 3×3 chunk area.  While planting, plant writes
     *  into eligible apron columns of the centre chunk go straight to the
     *  level.  While simulating trees, writes go to a buffer, reads see
     *  the buffer and earlier simulated trees, and any access outside the
     *  area marks the simulation as escaped. */
    static final class View implements WorldGenLevel {
        /**
         * Three chunks of 16 blocks per axis; a column's slot is lx*N + lz, from 0 to 2303.
         */
        private static final int N = 48; // 3×3 chunks
        /**
         * Bit flags per column in info. COMPUTED marks a filled slot. FOOTPRINT, PATH and APRON
         * exclude each other. All seven bits together make 127, which still fits a signed byte.
         */
        private static final int COMPUTED = 1, APRON = 2, PATH = 4, FOOTPRINT = 8, ELIGIBLE = 16, COVERED = 32, TRUNK = 64;

        /**
         * OFF rejects every write, PLANTING sends allowed plant writes to the level, and TREE
         * routes writes and reads through buffer and overlay.
         */
        private static final int OFF = 0, PLANTING = 1, TREE = 2;

        final ServerLevel level;
        final LevelChunk[] area;
        final ChunkPos center;
        final CityFeature.Site site;
        /**
         * Four longs, one bit per column of the centre chunk, or null when run got no usable mask.
         */
        final long[] cleared;
        final boolean exact;
        /**
         * Block coordinates of the lowest corner of the 3×3 area: for a centre chunk at x 5, minX
         * is 4 << 4 = 64 and the view covers x 64 to 111.
         */
        final int minX, minZ;
        // The site's exits; the strips in front of them are kept free.
        final List<CitySites.Exit> exits;
        /**
         * Y where compute's downward scan stopped, normally the first non-cover block of the
         * column.
         */
        private final int[] groundY = new int[N * N];
        private final byte[] info = new byte[N * N];
        private int mode = OFF;

        // Tree simulation state.
        private final LinkedHashMap<BlockPos, BlockState> buffer = new LinkedHashMap<>();
        /**
         * Set when a tree simulation reads, writes or queries a height outside the area, or asks
         * to load a chunk; place then drops what the buffer holds, and commit refuses a buffer
         * while it is set.
         */
        private boolean escaped;

        // Blocks of all trees simulated so far, seen by later simulations.
        private final HashMap<BlockPos, BlockState> overlay = new HashMap<>();

        // Successful tree simulations awaiting keep().
        private record Grown(BlockPos root, LinkedHashMap<BlockPos, BlockState> blocks) {}
        /**
         * Filled by place during one tree feature and emptied by keep, so each tree feature is
         * judged only on its own simulations. overlay, by contrast, keeps every simulated tree,
         * including ones keep later drops.
         */
        private final List<Grown> grown = new ArrayList<>();
        /**
         * Per-view tallies added to the static counters at the end of grow; attempts is never
         * reset, so TREE_ATTEMPTS caps attempts over all tree features of the chunk.
         */
        int plants, trees, attempts, rejected, snow, simulated;

        View(ServerLevel level, LevelChunk[] area, ChunkPos center, CityFeature.Site site,
                long[] cleared) {
            this.level = level;
            this.area = area;
            this.center = center;
            this.site = site;
            this.cleared = cleared;
            exact = cleared != null;
            // Shifting the neighbour chunk index by four gives its first block; see the minX
            // example above.
            minX = (center.f_45578_ - 1) << 4;
            minZ = (center.f_45579_ - 1) << 4;
            exits = CitySites.exits(site);
            // Starting at Integer.MIN_VALUE lets the first real y win Math.max. In the heightmap
            // override, MIN_VALUE + 1 loses to any real height, so untouched columns keep the
            // chunk value.
            java.util.Arrays.fill(overlayTop, Integer.MIN_VALUE);
            java.util.Arrays.fill(overlayTopNoLeaves, Integer.MIN_VALUE);
        }

        private LevelChunk chunk(int x, int z) {
            // Arithmetic shift floors negatives, so x = -1 falls in chunk -1, not 0. Anything past
            // one chunk from the centre gives null.
            int dx = (x >> 4) - center.f_45578_;
            int dz = (z >> 4) - center.f_45579_;
            return dx < -1 || dx > 1 || dz < -1 || dz > 1
                    ? null : area[(dx + 1) * 3 + dz + 1];
        }

        private boolean ownChunk(int x, int z) {
            return x >> 4 == center.f_45578_ && z >> 4 == center.f_45579_;
        }

        /** Whether the column lies in the strip (up to 3 blocks to either
         *  side) running outward from one of the site's exit gates. */
        private boolean path(int x, int z) {
            // Projects the column's offset from each gate onto that exit's facing. For a facing
            // with components 1 and 0 and a gate at (100, 50), column (110, 52) has along 10 and
            // across 2, so it is on the path; (95, 50) has along -5 and is not. The strip is 7
            // columns wide and open-ended outward.
            for (CitySites.Exit exit : exits) {
                int dx = x - exit.gate().m_123341_();
                int dz = z - exit.gate().m_123343_();
                int along = dx * exit.facing().m_122429_() + dz * exit.facing().m_122431_();
                int across = Math.abs(dx * exit.facing().m_122431_() - dz * exit.facing().m_122429_());
                if (along >= 0 && across <= 3) return true;
            }
            return false;
        }

        /**
         * Returns -1 outside the 48×48 area; has() treats -1 as having no flag. Flags are computed
         * on first access and then reused.
         */
        private int col(int x, int z) {
            int lx = x - minX, lz = z - minZ;
            if (lx < 0 || lz < 0 || lx >= N || lz >= N) return -1;
            int i = lx * N + lz;
            if (!has(i, COMPUTED)) compute(i, x, z);
            return i;
        }

        /**
         * The footprint wins over everything else. Inside terrainWidth a column becomes PATH or
         * APRON, and beyond it the column gets no region flag at all.
         */
        private void compute(int i, int x, int z) {
            int f = COMPUTED;
            double d = CityTerrain.distance(x - site.x(), z - site.z(), site.size());
            if (site.contains(x, z)) {
                f |= FOOTPRINT;
            } else if (d < site.terrainWidth()) {
                f |= path(x, z) ? PATH : APRON;
            }
            LevelChunk c = chunk(x, z);
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            // The scan starts at the chunk's surface heightmap value at the column's local
            // coordinates.
            int y = c.m_5885_(Heightmap.Types.WORLD_SURFACE, x & 15, z & 15);
            int min = level.m_141937_();
            BlockState s = null;
            // Walk down at most 64 blocks from the world surface, passing
            // through plants, leaves and vines, to the first other block.
            int n = 0;
            // The scan is capped at 64 steps, so a column whose cover runs deeper ends with s null
            // and gets neither TRUNK nor ELIGIBLE. Air is stepped over without marking COVERED;
            // only non-air cover sets it.
            while (y > min && n < 64) {
                BlockState at = c.m_8055_(pos.m_122178_(x, y, z));
                if (!at.m_60795_()) {
                    if (!cover(at)) { s = at; break; }
                    f |= COVERED;
                }
                y--;
                n++;
            }
            // Records the y where the scan stopped, whether or not a non-cover block was found.
            groundY[i] = y;
            // A trunk column also counts as COVERED, which keeps plants and snow off it.
            if (s != null && trunk(s)) {
                f |= TRUNK | COVERED;
            } else if (s != null && ground(s)) {
                // ELIGIBLE further needs a non-air, fluid-free block under the ground block that
                // is not a SnowyDirtBlock.
                BlockState below = c.m_8055_(pos.m_122178_(x, y - 1, z));
                if (!below.m_60795_() && below.m_60819_().m_76178_()
                        && !(below.m_60734_() instanceof SnowyDirtBlock)) f |= ELIGIBLE;
            }
            info[i] = (byte) f;
        }

        /**
         * i of -1 (outside the view) has no flags, which lets callers pass col() results straight
         * in.
         */
        private boolean has(int i, int flag) { return i >= 0 && (info[i] & flag) != 0; }

        /** The column's bit from the cleared mask, or -1 if unknown. */
        private int maskBit(int x, int z) {
            // Only centre-chunk columns have a bit. Bit b = (z&15)*16 + (x&15) lives in long b>>6
            // at position b&63; for x&15 = 3 and z&15 = 5, b is 83, so cleared[1] bit 19.
            if (cleared == null || !ownChunk(x, z)) return -1;
            int b = (z & 15) * 16 + (x & 15);
            return (int) ((cleared[b >> 6] >>> (b & 63)) & 1L);
        }

        /** Whether the terrain pass must have reshaped this column. */
        private boolean surelyMoved(int i, double d) {
            // True within SPILL, or when CityTerrain.height maps the column's current ground y to
            // a different y.
            int y = groundY[i];
            return d <= SPILL || CityTerrain.height(site.ground(), y, d, site.terrainWidth()) != y;
        }

        /**
         * A known mask bit decides outright. Otherwise a surely moved column counts as cleared,
         * and any other column counts only if none of the nine columns around it, itself included,
         * is COVERED. Columns outside the view return -1 and do not block it.
         */
        private boolean clearedColumn(int i, int x, int z) {
            int b = maskBit(x, z);
            if (b >= 0) return b == 1;
            double d = CityTerrain.distance(x - site.x(), z - site.z(), site.size());
            if (surelyMoved(i, d)) return true;
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    int j = col(x + dx, z + dz);
                    if (has(j, COVERED)) return false;
                }
            }
            return true;
        }

        /**
         * Plant writes need all of: centre chunk, APRON, ELIGIBLE, not COVERED, and a cleared
         * column. allowPlant and grow's bounds both rely on this test.
         */
        private boolean plantColumn(int i, int x, int z) {
            return ownChunk(x, z) && has(i, APRON) && has(i, ELIGIBLE) && !has(i, COVERED)
                    && clearedColumn(i, x, z);
        }

        /** Runs every vegetal feature of the nearby biomes: trees are
         *  simulated and committed whole, plants are placed directly,
         *  and snow is added last. */
        void grow() {
            // Timings are split into setup, plants, trees and snow for the NANOS_ counters.
            long t0 = System.nanoTime();
            int x0 = center.m_45604_(), z0 = center.m_45605_();

            // Bounds of the columns that may receive plants.
            int pMinX = Integer.MAX_VALUE, pMaxX = Integer.MIN_VALUE;
            // These bounds stay at their extreme values when no column qualifies; plantsPossible
            // below detects that.
            int pMinZ = Integer.MAX_VALUE, pMaxZ = Integer.MIN_VALUE;
            int pMinY = Integer.MAX_VALUE, pMaxY = Integer.MIN_VALUE;

            // Mirrors treeRoot's column tests but skips trunk spacing and y, so it can only rule
            // tree features out early. When false, every tree feature is skipped.
            boolean roots = false;
            for (int x = x0; x < x0 + 16; x++) {
                for (int z = z0; z < z0 + 16; z++) {
                    int i = col(x, z);
                    if (plantColumn(i, x, z)) {
                        pMinX = Math.min(pMinX, x); pMaxX = Math.max(pMaxX, x);
                        pMinZ = Math.min(pMinZ, z); pMaxZ = Math.max(pMaxZ, z);
                        pMinY = Math.min(pMinY, groundY[i]);
                        pMaxY = Math.max(pMaxY, groundY[i]);
                    }
                    if (!roots && has(i, APRON) && has(i, ELIGIBLE) && !has(i, TRUNK)
                            && CityTerrain.distance(x - site.x(), z - site.z(),
                            site.size()) > SPILL) {
                        roots = true;
                    }
                }
            }
            // The filter box pads plant columns by 8 blocks sideways, 4 below and 24 above their
            // ground. Columns at x 5..10 with ground 62..70 give x -3..18 and y 58..94.
            boolean plantsPossible = pMinX != Integer.MAX_VALUE;
            int bx0 = pMinX - 8, bx1 = pMaxX + 8;
            int bz0 = pMinZ - 8, bz1 = pMaxZ + 8;
            int by0 = pMinY - 4, by1 = pMaxY + 24;
            int bottom = level.m_141937_();
            // Placements are tested against the box before the feature runs, so features whose
            // placements land far from any plant column are not run.
            Predicate<BlockPos> near = p -> p.m_123341_() >= bx0 && p.m_123341_() <= bx1
                    && p.m_123343_() >= bz0 && p.m_123343_() <= bz1
                    && p.m_123342_() >= by0 && p.m_123342_() <= by1;
            // Each placement chain starts at the origin's corner at minimum build height; a
            // position still at that y passes the centre-chunk filter but is dropped from
            // neighbour origins.
            Predicate<BlockPos> own = p -> p.m_123342_() == bottom || near.test(p);
            Predicate<BlockPos> neighbour = p -> p.m_123342_() != bottom && near.test(p);

            // Biomes of the apron: every own column, plus every fourth
            // column of the surrounding 8-block margin.
            LinkedHashSet<Holder<Biome>> biomes = new LinkedHashSet<>();
            // The centre chunk's columns are all sampled; in the 8-block margin only columns whose
            // offsets from x0 and z0 are multiples of four, since (-8)&3 is 0 but (-7)&3 is 1.
            // Only APRON columns contribute, with the biome read one block above their ground.
            for (int x = x0 - 8; x < x0 + 16 + 8; x++) {
                for (int z = z0 - 8; z < z0 + 16 + 8; z++) {
                    if (!ownChunk(x, z) && (((x - x0) & 3) != 0 || ((z - z0) & 3) != 0)) continue;
                    int i = col(x, z);
                    if (i >= 0 && has(i, APRON))
                        biomes.add(level.m_204166_(new BlockPos(x, groundY[i] + 1, z)));
                }
            }
            // Insertion order fixes the order features run in, and putIfAbsent keeps the first key
            // when several biomes share a feature.
            LinkedHashMap<PlacedFeature, Integer> features = new LinkedHashMap<>();
            for (Holder<Biome> biome : biomes) {
                List<HolderSet<PlacedFeature>> steps =
                        biome.m_203334_().m_47536_().m_47818_();
                if (steps.size() <= VEGETAL) continue;
                for (var h : steps.get(VEGETAL)) {
                    // The key is the hash of the feature's registry key location, or the map size
                    // at the time for an unkeyed holder. It later salts the random seeding call
                    // per feature.
                    int key = h.m_203543_().map(k -> k.m_135782_().hashCode()).orElse(features.size());
                    features.putIfAbsent(h.m_203334_(), key);
                }
            }

            ChunkGenerator generator = level.m_7726_().m_8481_();
            // The random is reseeded before each feature and origin from the decoration seed, the
            // feature key and VEGETAL, so results depend on those values rather than on how many
            // features ran before.
            WorldgenRandom random = new WorldgenRandom(new LegacyRandomSource(0L));
            long t1 = System.nanoTime();
            long plantNanos = 0, treeNanos = 0;
            NANOS_SETUP.add(t1 - t0);
            for (var entry : features.entrySet()) {
                PlacedFeature feature = entry.getKey();
                boolean tree = isTree(feature);
                // Tree features need a possible root; plant features need at least one plant
                // column.
                if (tree ? !roots : !plantsPossible) continue;
                long started = System.nanoTime();
                try {
                    if (tree) {
                        // Trees run from the centre origin only, filtered by treeRoot. Every
                        // simulation is collected in grown, and keep then decides which are
                        // written.
                        random.m_190064_(decorationSeed(center), entry.getValue(), VEGETAL);
                        mode = TREE;
                        grown.clear();
                        place(feature, generator, random, center, this::treeRoot);
                        mode = OFF;
                        keep();
                        continue;
                    }
                    // Plant features are replayed from every reached origin of the 3×3, so plants
                    // another chunk's feature would scatter into this chunk still appear here.
                    mode = PLANTING;
                    for (int dx = -1; dx <= 1; dx++) {
                        for (int dz = -1; dz <= 1; dz++) {
                            // Skip neighbours that the plant bounds do not reach.
                            if ((dx < 0 && bx0 >= x0) || (dx > 0 && bx1 < x0 + 16)
                                    || (dz < 0 && bz0 >= z0) || (dz > 0 && bz1 < z0 + 16)) continue;
                            // A neighbour is skipped when the box does not reach it; dx < 0 is
                            // skipped when bx0 >= x0, so nothing west of this chunk can pass the
                            // filter.
                            ChunkPos origin = new ChunkPos(
                                    center.f_45578_ + dx, center.f_45579_ + dz);
                            random.m_190064_(decorationSeed(origin), entry.getValue(), VEGETAL);
                            place(feature, generator, random, origin,
                                    dx == 0 && dz == 0 ? own : neighbour);
                        }
                    }
                } catch (RuntimeException | LinkageError failure) {
                    // A failing feature is counted and skipped, and the loop moves on to the next
                    // one. The buffer is cleared so a half-simulated tree is not kept, and the
                    // first failure is logged.
                    FAILURES.increment();
                    buffer.clear();
                    if (!warned) {
                        warned = true;
                        TeldavoCultivationMod.LOGGER.warn(
                                "City apron vegetation skipped a feature", failure);
                    }
                } finally {
                    // Resetting here, whatever the outcome, stops later writes from being treated
                    // as tree or plant writes.
                    mode = OFF;
                    long spent = System.nanoTime() - started;
                    if (tree) treeNanos += spent; else plantNanos += spent;
                }
            }
            NANOS_PLANTS.add(plantNanos);
            NANOS_TREES.add(treeNanos);
            long tSnow = System.nanoTime();
            // Snow runs after every feature, so it can settle on leaves of trees committed in this
            // pass.
            snow(x0, z0);
            NANOS_SNOW.add(System.nanoTime() - tSnow);
            PLANTS.add(plants);
            TREES_PLACED.add(trees);
            TREE_ATTEMPTS_MADE.add(attempts);
            TREES_REJECTED.add(rejected);
            SNOW.add(snow);
            TREES_SIMULATED.add(simulated);
        }

        private long decorationSeed(ChunkPos origin) {
            // Combines site seed, SALT and the chunk's packed position times a large odd constant,
            // then mixes; each origin gets its own seed for the same site.
            return CityGrid.mix(site.seed() ^ SALT ^ origin.m_45588_() * -7046029254386353131L);
        }

        /** Runs one feature at each of its placements that pass
         *  {@code filter}. */
        @SuppressWarnings("unchecked")
        private void place(PlacedFeature feature, ChunkGenerator generator,
                RandomSource random, ChunkPos origin, Predicate<BlockPos> filter) {
            // The context runs over this view, so placement modifiers read heights and blocks
            // through its overrides. Each modifier flatMaps the positions from the previous one,
            // starting at the origin's corner at minimum build height.
            PlacementContext context =
                    new PlacementContext(this, generator, Optional.of(feature));
            Stream<BlockPos> stream = Stream.of(new BlockPos(
                    origin.m_45604_(), level.m_141937_(), origin.m_45605_()));
            for (PlacementModifier modifier : feature.f_191776_()) {
                stream = stream.flatMap(p -> modifier.m_213676_(context, random, p));
            }
            ConfiguredFeature<?, ? extends Feature<?>> configured = feature.f_191775_().m_203334_();
            // The stream is lazy, so modifiers and the feature run interleaved per position, and
            // later modifiers see the writes of earlier placements.
            stream.forEach(p -> {
                if (!filter.test(p)) return;
                // Plant mode runs the feature directly; its writes pass through setBlock in the
                // view, where allowPlant filters them.
                if (mode != TREE) {
                    configured.m_224953_(this, generator, random, p);
                    return;
                }
                // Each placement starts with an empty buffer and a cleared escape flag. A thrown
                // RuntimeException counts as a failure for this placement only, and the others
                // continue.
                buffer.clear();
                escaped = false;
                boolean ok;
                try {
                    ok = configured.m_224953_(this, generator, random, p);
                } catch (RuntimeException failure) {
                    ok = false;
                    FAILURES.increment();
                }
                // A simulation is kept only when the feature reports success, stayed inside the
                // area and wrote at least one block.
                if (ok && !escaped && !buffer.isEmpty()) {
                    // Copied because the buffer is reused by the next placement.
                    LinkedHashMap<BlockPos, BlockState> blocks = new LinkedHashMap<>(buffer);
                    grown.add(new Grown(p.m_7949_(), blocks));
                    simulated++;
                    // Every simulated block goes into the overlay, so later simulations read it as
                    // present. Non-air blocks also raise the column's recorded tops.
                    for (var e : blocks.entrySet()) {
                        BlockPos q = e.getKey();
                        overlay.put(q, e.getValue());
                        int j = col(q.m_123341_(), q.m_123343_());
                        if (j < 0 || e.getValue().m_60795_()) continue;
                        overlayTop[j] = Math.max(overlayTop[j], q.m_123342_());
                        // Blocks in tag f_13035_ raise only overlayTop, not the top kept for the
                        // no-leaves heightmap.
                        if (!e.getValue().m_204336_(BlockTags.f_13035_)) {
                            overlayTopNoLeaves[j] = Math.max(overlayTopNoLeaves[j], q.m_123342_());
                        }
                    }
                }
                buffer.clear();
            });
        }

        /** Commits the simulated trees, each kept with a probability that
         *  grows with its root's distance from the site, up to
         *  {@link #TREE_ATTEMPTS} attempts. */
        private void keep() {
            for (Grown g : grown) {
                // Candidates over the cap are dropped, and trees skipped by chance do not count
                // toward it.
                if (attempts >= TREE_ATTEMPTS) break;
                int x = g.root().m_123341_(), z = g.root().m_123343_();
                double d = CityTerrain.distance(x - site.x(), z - site.z(), site.size());
                // Kept when unit < (d - SPILL) / (terrainWidth - SPILL). With SPILL 8 and
                // terrainWidth 24, a root at distance 16 is kept for half of the unit values, and
                // one at distance 8 for none.
                if (unit(site.seed(), x, z) >= (d - SPILL) / (site.terrainWidth() - SPILL))
                    continue;
                // The buffer is loaded with the tree's blocks so commit can judge it as a whole.
                attempts++;
                buffer.clear();
                buffer.putAll(g.blocks());
                if (commit()) trees++; else rejected++;
                buffer.clear();
            }
            grown.clear();
        }

        /** Trees root only on eligible apron ground of this chunk, beyond
         *  {@link #SPILL} of the site and away from standing trunks. */
        private boolean treeRoot(BlockPos p) {
            // Checked per placement before simulating, so rejected positions cost no feature run.
            int x = p.m_123341_(), z = p.m_123343_();
            if (!ownChunk(x, z)) return false;
            // The position must sit exactly one block above the column's scanned ground.
            int i = col(x, z);
            if (i < 0 || !has(i, APRON) || !has(i, ELIGIBLE) || has(i, TRUNK)
                    || p.m_123342_() != groundY[i] + 1) return false;
            double d = CityTerrain.distance(x - site.x(), z - site.z(), site.size());
            if (d <= SPILL) return false;
            // Only trunks found by compute count here, not trunks of trees simulated in this pass.
            return !standingTree(x, z, TRUNK_SPACING);
        }

        /**
         * Checks the disc of columns within r of the centre, dx² + dz² ≤ r²; for r = 4 that is 49
         * columns.
         */
        private boolean standingTree(int x, int z, int r) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (dx * dx + dz * dz > r * r) continue;
                    if (has(col(x + dx, z + dz), TRUNK)) return true;
                }
            }
            return false;
        }

        /** Writes the buffered tree into the level, or nothing if any
         *  block would land in the site, on a path, in fluid, or over a
         *  block that is not replaceable vegetation. */
        private boolean commit() {
            // All or nothing: writes are gathered in keep and made only after every block passes,
            // so a rejected tree leaves the level untouched.
            if (escaped || buffer.isEmpty()) return false;
            List<Map.Entry<BlockPos, BlockState>> keep = new ArrayList<>(buffer.size());
            for (var e : buffer.entrySet()) {
                BlockPos p = e.getKey();
                BlockState want = e.getValue();
                int i = col(p.m_123341_(), p.m_123343_());
                // Any block outside the view, in the footprint or on a path rejects the whole
                // tree.
                if (i < 0 || has(i, FOOTPRINT) || has(i, PATH)) return false;
                // Trunk-type blocks within SPILL of the site reject the tree, even though the root
                // itself was beyond SPILL.
                if ((want.m_204336_(BlockTags.f_13106_)
                        || want.m_60734_() instanceof HugeMushroomBlock)
                        && CityTerrain.distance(p.m_123341_() - site.x(), p.m_123343_() - site.z(),
                                site.size()) <= SPILL) {
                    return false;
                }
                // Reads the real chunk, not the view, so other simulated trees do not count here.
                BlockState current = chunk(p.m_123341_(), p.m_123343_()).m_8055_(p);
                // Blocks that already match are skipped and not rewritten.
                if (current == want) continue;
                // Any fluid in the target rejects the tree.
                if (!current.m_60819_().m_76178_()) return false;
                // The current block blocks the tree when it is not air, not natural leaves, not a
                // plant (a snow layer to be cleared to air also counts as blocking), and either
                // lacks tag f_278411_ or has tag f_13035_.
                if (!current.m_60795_() && !naturalLeaves(current)
                        && (!plant(current)
                                || current.m_60734_() instanceof SnowLayerBlock && want.m_60795_())
                        && (!current.m_204336_(BlockTags.f_278411_)
                                || current.m_204336_(BlockTags.f_13035_))) {
                    // One exception: a block in tag f_144274_ replaced by another from that tag is
                    // written on APRON columns and skipped elsewhere instead of rejecting the
                    // tree.
                    if (current.m_204336_(BlockTags.f_144274_) && want.m_204336_(BlockTags.f_144274_)) {
                        // Dirt replaced by dirt is only written on the apron.
                        if (has(i, APRON)) keep.add(e);
                        continue;
                    }
                    return false;
                }
                keep.add(e);
            }
            // Blocks are written in the order the feature produced them, with flags 18.
            for (var e : keep) level.m_7731_(e.getKey(), e.getValue(), 18);
            return true;
        }

        private boolean allowPlant(BlockPos pos, BlockState state) {
            int x = pos.m_123341_(), z = pos.m_123343_();
            // Also rejects anything outside the centre chunk or not a plant(), which covers writes
            // from neighbour origins that fall outside this chunk.
            if (!ownChunk(x, z) || !plant(state)) return false;
            int i = col(x, z);
            if (!plantColumn(i, x, z)) return false;
            int y = pos.m_123342_();
            // Plants go between one and 24 blocks above the scanned ground, matching the upper
            // margin of grow's box.
            if (y <= groundY[i] || y > groundY[i] + 24) return false;
            // Reads the level itself, so only real air can be replaced, including by plants placed
            // earlier in this pass.
            if (!level.m_8055_(pos).m_60795_()) return false;
            // These two blocks need a block in tag f_144274_ beneath them; every other plant uses
            // the state's own check m_60710_ against the level.
            if (state.m_60713_(Blocks.f_50133_) || state.m_60713_(Blocks.f_50186_)) {
                return level.m_8055_(pos.m_7495_()).m_204336_(BlockTags.f_144274_);
            }
            return state.m_60710_(level, pos);
        }

        // Highest simulated tree block per column, with and without leaves.
        private final int[] overlayTop = new int[N * N], overlayTopNoLeaves = new int[N * N];

        /** Snow on the chunk's eligible apron columns where the biome
         *  would have it, on the ground or on natural leaves. */
        private void snow(int x0, int z0) {
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            for (int x = x0; x < x0 + 16; x++) {
                for (int z = z0; z < z0 + 16; z++) {
                    // A column gets snow only if it would also qualify for plants, apart from the
                    // centre-chunk test, which the loop bounds already cover.
                    int i = col(x, z);
                    if (!has(i, APRON) || !has(i, ELIGIBLE) || has(i, COVERED)
                            || !clearedColumn(i, x, z)) continue;
                    // The snow goes at the motion-blocking height, skipped when that is more than
                    // 40 blocks above the scanned ground.
                    int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z);
                    if (y > groundY[i] + 24 + 16) continue;
                    pos.m_122178_(x, y, z);
                    BlockPos below = pos.m_7495_();
                    BlockState base = level.m_8055_(below);
                    // The block under the snow must be the scanned ground or natural leaves.
                    // COVERED columns are skipped, so the leaves case only arises for leaves added
                    // by trees committed in this pass.
                    if (below.m_123342_() != groundY[i] && !naturalLeaves(base)) continue;
                    // The biome's own check at that position decides whether snow belongs there.
                    if (!level.m_204166_(pos).m_203334_().m_47519_(level, pos)) continue;
                    // The target must still be air, so plants placed earlier keep their spot.
                    if (!level.m_8055_(pos).m_60795_()) continue;
                    // Snow is written to the level directly, with flags 18.
                    level.m_7731_(pos, Blocks.f_50125_.m_49966_(), 18);
                    snow++;
                    // Mark the block under the snow as snowy.
                    if (base.m_61138_(SnowyDirtBlock.f_56637_)) {
                        level.m_7731_(below, base.m_61124_(SnowyDirtBlock.f_56637_, true), 18);
                    }
                }
            }
        }

        /**
         * Inside the 3×3 chunks and not rejected by the level's build-height test.
         */
        private boolean inArea(BlockPos p) {
            return chunk(p.m_123341_(), p.m_123343_()) != null && !level.m_151570_(p);
        }

        /**
         * In tree mode the buffer comes first and then the overlay, so a simulation sees its own
         * writes and earlier trees. Positions outside build height read as f_50626_; positions
         * outside the area read as f_50016_ and mark a tree simulation escaped.
         */
        @Override
        public BlockState m_8055_(BlockPos pos) {
            if (mode == TREE) {
                BlockState planned = buffer.get(pos);
                if (planned != null) return planned;
                planned = overlay.get(pos);
                if (planned != null) return planned;
            }
            if (level.m_151570_(pos)) return Blocks.f_50626_.m_49966_();
            LevelChunk c = chunk(pos.m_123341_(), pos.m_123343_());
            if (c == null) {
                // A tree that reads outside the area is discarded.
                if (mode == TREE) escaped = true;
                return Blocks.f_50016_.m_49966_();
            }
            return c.m_8055_(pos);
        }

        /**
         * Fluids are read from the view's block state, so simulated blocks carry their own fluid.
         */
        @Override
        public FluidState m_6425_(BlockPos pos) { return m_8055_(pos).m_60819_(); }

        /**
         * Simulated positions have no block entity, so a feature never sees the real one under a
         * planned block.
         */
        @Override
        public BlockEntity m_7702_(BlockPos pos) {
            if (mode == TREE && (buffer.containsKey(pos) || overlay.containsKey(pos))) return null;
            LevelChunk c = chunk(pos.m_123341_(), pos.m_123343_());
            return c == null ? null : c.m_5685_(pos, LevelChunk.EntityCreationType.CHECK);
        }

        /**
         * Both predicate tests go through the view's reads, so buffered and overlay blocks count.
         */
        @Override
        public boolean m_7433_(BlockPos pos, Predicate<BlockState> test) {
            return test.test(m_8055_(pos));
        }

        @Override
        public boolean m_142433_(BlockPos pos, Predicate<FluidState> test) {
            return test.test(m_6425_(pos));
        }

        /**
         * Columns outside the area return minimum build height and mark a tree simulation escaped.
         */
        @Override
        public int m_6924_(Heightmap.Types type, int x, int z) {
            LevelChunk c = chunk(x, z);
            if (c == null) {
                if (mode == TREE) escaped = true;
                return level.m_141937_();
            }
            // The _WG heightmaps are not kept in full chunks; read the
            // live ones instead, raised by simulated trees while simulating.
            Heightmap.Types live = type == Heightmap.Types.WORLD_SURFACE_WG
                    ? Heightmap.Types.WORLD_SURFACE
                    : type == Heightmap.Types.OCEAN_FLOOR_WG
                            ? Heightmap.Types.OCEAN_FLOOR : type;
            // One is added to the chunk's value; the overlay tops get the same +1, so both count
            // in the same units.
            int h = c.m_5885_(live, x & 15, z & 15) + 1;
            // Tree mode raises the height to the top of trees simulated earlier;
            // MOTION_BLOCKING_NO_LEAVES uses the top that ignores tag f_13035_.
            if (mode == TREE) {
                int j = col(x, z);
                if (j >= 0) {
                    h = Math.max(h, (live == Heightmap.Types.MOTION_BLOCKING_NO_LEAVES
                            ? overlayTopNoLeaves[j] : overlayTop[j]) + 1);
                }
            }
            return h;
        }

        /**
         * Returns a chunk of the 3×3 whatever status is asked for. Asking to load any other chunk
         * marks escape and throws; the caller in place or grow catches this and drops the tree or
         * skips the feature.
         */
        @Override
        public net.minecraft.world.level.chunk.ChunkAccess m_6522_(int x, int z,
                net.minecraft.world.level.chunk.ChunkStatus status, boolean load) {
            int dx = x - center.f_45578_, dz = z - center.f_45579_;
            if (dx >= -1 && dx <= 1 && dz >= -1 && dz <= 1) return area[(dx + 1) * 3 + dz + 1];
            if (load) {
                escaped = true;
                throw new IllegalStateException("City apron vegetation never loads chunk "
                        + x + "," + z);
            }
            return null;
        }

        /**
         * Reports only the nine chunks of the area as present.
         */
        @Override
        public boolean m_7232_(int x, int z) {
            int dx = x - center.f_45578_, dz = z - center.f_45579_;
            return dx >= -1 && dx <= 1 && dz >= -1 && dz <= 1;
        }

        /** Writes are only allowed inside the 3×3 area and build height. */
        @Override
        public boolean m_180807_(BlockPos pos) { return inArea(pos); }

        /**
         * Only tree mode and plant mode accept writes; in OFF, or when allowPlant refuses, the
         * write returns false.
         */
        @Override
        public boolean m_6933_(BlockPos pos, BlockState state, int flags, int recursion) {
            if (mode == TREE) {
                if (!inArea(pos)) {
                    // A tree reaching outside the area is discarded whole.
                    escaped = true;
                    return false;
                }
                // Writes inside the area are only recorded; nothing reaches the level until
                // commit.
                buffer.put(pos.m_7949_(), state);
                return true;
            }
            if (mode == PLANTING && allowPlant(pos, state)) {
                // A write the level refuses is reported as failed and not counted.
                if (!level.m_7731_(pos, state, 18)) return false;
                plants++;
                return true;
            }
            return false;
        }

        /**
         * Removal goes through the same write path, with the state derived from the position's
         * fluid.
         */
        @Override
        public boolean m_7471_(BlockPos pos, boolean moving) {
            return m_6933_(pos, m_6425_(pos).m_76188_(), 3, 512);
        }

        /**
         * Destroying blocks is refused in every mode.
         */
        @Override
        public boolean m_7740_(BlockPos pos, boolean drop, Entity entity, int recursion) {
            return false;
        }

        // The remaining view contract delegates to the level.
        @Override public long m_7328_() { return level.m_7328_(); }
        /**
         * Plain delegation to the level; sounds, particles, level events and game events below are
         * dropped, and the client-side query returns false.
         */
        @Override public ServerLevel m_6018_() { return level; }
        @Override public long m_183596_() { return level.m_183596_(); }
        @Override public net.minecraft.world.ticks.LevelTickAccess<net.minecraft.world.level.block.Block> m_183326_() { return level.m_183326_(); }
        @Override public net.minecraft.world.ticks.LevelTickAccess<net.minecraft.world.level.material.Fluid> m_183324_() { return level.m_183324_(); }
        @Override public net.minecraft.world.level.storage.LevelData m_6106_() { return level.m_6106_(); }
        @Override public net.minecraft.world.DifficultyInstance m_6436_(BlockPos pos) { return level.m_6436_(pos); }
        @Override public net.minecraft.server.MinecraftServer m_7654_() { return level.m_7654_(); }
        @Override public net.minecraft.world.level.chunk.ChunkSource m_7726_() { return level.m_7726_(); }
        @Override public RandomSource m_213780_() { return level.m_213780_(); }
        @Override public void m_5594_(Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {}
        @Override public void m_7106_(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {}
        @Override public void m_5898_(Player player, int type, BlockPos pos, int data) {}
        @Override public void m_214171_(net.minecraft.world.level.gameevent.GameEvent event, Vec3 pos, net.minecraft.world.level.gameevent.GameEvent.Context context) {}
        @Override public List<Entity> m_6249_(Entity except, AABB box, Predicate<? super Entity> test) { return level.m_6249_(except, box, test); }
        @Override public <T extends Entity> List<T> m_142425_(EntityTypeTest<Entity, T> type, AABB box, Predicate<? super T> test) { return level.m_142425_(type, box, test); }
        @Override public List<? extends Player> m_6907_() { return level.m_6907_(); }
        @Override public int m_7445_() { return level.m_7445_(); }
        @Override public net.minecraft.world.level.biome.BiomeManager m_7062_() { return level.m_7062_(); }
        @Override public net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> m_203675_(int x, int y, int z) { return level.m_203675_(x, y, z); }
        /**
         * The view reports itself as server-side.
         */
        @Override public boolean m_5776_() { return false; }
        @Override public int m_5736_() { return level.m_5736_(); }
        @Override public net.minecraft.world.level.dimension.DimensionType m_6042_() { return level.m_6042_(); }
        @Override public net.minecraft.core.RegistryAccess m_9598_() { return level.m_9598_(); }
        @Override public net.minecraft.world.flag.FeatureFlagSet m_246046_() { return level.m_246046_(); }
        @Override public float m_7717_(net.minecraft.core.Direction direction, boolean shade) { return level.m_7717_(direction, shade); }
        @Override public net.minecraft.world.level.lighting.LevelLightEngine m_5518_() { return level.m_5518_(); }
        @Override public net.minecraft.world.level.border.WorldBorder m_6857_() { return level.m_6857_(); }
        @Override public int m_141937_() { return level.m_141937_(); }
        @Override public int m_141928_() { return level.m_141928_(); }
    }

    /**
     * Static helpers only; no instances.
     */
    private CityApronVegetation() {}
}
