/*
 * Builds a deterministic voxel layout for one peak of a five-peak mountain from a seed, a peak
 * index and a size in permille, and returns it as a Plan. create scales the peak's spec, fills a
 * tapering, noise-edged stack of layers, marks voxels with an empty face as surface, and sorts the
 * blocks by y, then x, then z. From that sorted list it derives the lowest block of each column,
 * 2×2×2 coarse cells that border empty cells, the bounding box and an order-dependent hash. Every
 * varied choice comes from the stateless mix function over seed, peak and position, so equal
 * inputs give equal plans.
 */
package com.teldavo.cultivation.entity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/** Deterministic block layout for a single Five Peaks seal mountain. */
public final class FivePeaksSealShape {
    public static final int PEAK_COUNT = 5;
    public static final int MAX_SHAPE_BLOCKS = 12_000;
    public static final int CENTRAL_RADIUS = 7;
    public static final int CENTRAL_HEIGHT = 24;
    public static final int OUTER_RADIUS = 5;
    public static final int OUTER_HEIGHT = 17;
    public static final int OUTER_OFFSET = 15;
    /**
     * Cap for absorbed blocks; nothing in this class reads it.
     */
    public static final int MAX_ABSORBED_BLOCKS = 512;
    /**
     * A coarse cell spans 2 blocks per axis, so it groups up to 8 blocks, matching the initial
     * list capacity used in buildCoarseExterior2.
     */
    public static final int COARSE_RENDER_CELL_SIZE = 2;
    public static final int CENTRAL_PEAK_INDEX = 0;

    /**
     * Index 0 is the central peak at the origin; indices 1 to 4 sit OUTER_OFFSET blocks away along
     * +x, +z, -x and -z. addPeak does not apply these offsets, so each plan's positions are
     * centred on its own peak.
     */
    private static final PeakSpec[] PEAKS = {
            new PeakSpec(0, 0, CENTRAL_RADIUS, CENTRAL_HEIGHT),
            new PeakSpec(OUTER_OFFSET, 0, OUTER_RADIUS, OUTER_HEIGHT),
            new PeakSpec(0, OUTER_OFFSET, OUTER_RADIUS, OUTER_HEIGHT),
            new PeakSpec(-OUTER_OFFSET, 0, OUTER_RADIUS, OUTER_HEIGHT),
            new PeakSpec(0, -OUTER_OFFSET, OUTER_RADIUS, OUTER_HEIGHT)
    };
    /**
     * Maps the central peak to slot 4 and outer peaks 1 to 4 to slots 0 to 3.
     */
    private static final int[] DROP_SLOT = {4, 0, 1, 2, 3};
    /**
     * The six face neighbours used to decide whether a voxel is on the surface.
     */
    private static final BlockPos[] NEIGHBOURS = {
            new BlockPos(1, 0, 0), new BlockPos(-1, 0, 0),
            new BlockPos(0, 1, 0), new BlockPos(0, -1, 0),
            new BlockPos(0, 0, 1), new BlockPos(0, 0, -1)
    };

    private FivePeaksSealShape() {}

    /**
     * Out-of-range indices are clamped rather than rejected, so -3 reads peak 0 and 9 reads peak
     * 4; every accessor below goes through this.
     */
    public static int clampPeakIndex(int peakIndex) {
        return Mth.m_14045_(peakIndex, 0, PEAK_COUNT - 1);
    }

    public static int peakOffsetX(int peakIndex) {
        return PEAKS[clampPeakIndex(peakIndex)].offsetX();
    }

    public static int peakOffsetZ(int peakIndex) {
        return PEAKS[clampPeakIndex(peakIndex)].offsetZ();
    }

    public static int peakRadius(int peakIndex) {
        return PEAKS[clampPeakIndex(peakIndex)].radius();
    }

    public static int peakHeight(int peakIndex) {
        return PEAKS[clampPeakIndex(peakIndex)].height();
    }

    public static int dropSlot(int peakIndex) {
        return DROP_SLOT[clampPeakIndex(peakIndex)];
    }

    /** Minimum seal size in permille of the baseline Five Peaks footprint. */
    public static final int MIN_SIZE_PERMILLE = 200;
    /** Maximum seal size in permille of the baseline Five Peaks footprint. */
    public static final int MAX_SIZE_PERMILLE = 1900;
    /** Default size in permille (100% of the baseline footprint). */
    public static final int DEFAULT_SIZE_PERMILLE = 1000;

    /**
     * Sizes are clamped to the 200 to 1900 permille range, so 50 behaves as 200 and 5000 as 1900.
     */
    public static int clampSizePermille(int sizePermille) {
        return Mth.m_14045_(sizePermille, MIN_SIZE_PERMILLE, MAX_SIZE_PERMILLE);
    }

    public static int scaledPeakRadius(int peakIndex, int sizePermille) {
        return scaledSpec(clampPeakIndex(peakIndex), clampSizePermille(sizePermille)).radius();
    }

    public static int scaledPeakHeight(int peakIndex, int sizePermille) {
        return scaledSpec(clampPeakIndex(peakIndex), clampSizePermille(sizePermille)).height();
    }

    public static Plan create(int visualSeed, int peakIndex) {
        return create(visualSeed, peakIndex, DEFAULT_SIZE_PERMILLE);
    }

    public static Plan create(int visualSeed, int peakIndex, int sizePermille) {
        // A zero seed is replaced by a fixed non-zero constant, so seed 0 and that constant give
        // identical plans.
        int seed = visualSeed == 0 ? 0x4650_534C : visualSeed;
        int peak = clampPeakIndex(peakIndex);
        Map<Long, MutableVoxel> voxels = new LinkedHashMap<>();
        addPeak(voxels, scaledSpec(peak, clampSizePermille(sizePermille)), peak, seed);
        // The cap is checked after every voxel is generated, so it bounds the plan size, not the
        // work done. At 1900 permille the central peak reaches radius 13 and height 46.
        if (voxels.size() > MAX_SHAPE_BLOCKS) {
            throw new IllegalStateException("Five Peaks deterministic plan exceeded hard cap");
        }

        // Capacity is doubled so the map need not grow while all voxels are inserted under the
        // default load factor.
        Map<Long, MountainBlock> indexed = new HashMap<>(voxels.size() * 2);
        List<MountainBlock> blocks = new ArrayList<>(voxels.size());
        for (MutableVoxel voxel : voxels.values()) {
            boolean surface = false;
            for (BlockPos direction : NEIGHBOURS) {
                // A voxel is surface when any of its six neighbours is absent from the generated
                // set; interior voxels have all six.
                if (!voxels.containsKey(voxel.pos.m_121955_(direction).m_121878_())) {
                    surface = true;
                    break;
                }
            }
            MountainBlock block = new MountainBlock(voxel.pos.m_7949_(), voxel.state, voxel.peakIndex, surface);
            blocks.add(block);
            indexed.put(block.localPos().m_121878_(), block);
        }
        // The sorted order fixes the row indices stored in coarse cells and the value of
        // stableHash, so changing BLOCK_ORDER changes both.
        blocks.sort(BLOCK_ORDER);

        Map<Long, MountainBlock> lowestByColumn = new HashMap<>();
        for (MountainBlock block : blocks) {
            long column = columnKey(block.localPos().m_123341_(), block.localPos().m_123343_());
            MountainBlock current = lowestByColumn.get(column);
            // Blocks arrive sorted by y first, so the first block seen in a column is already its
            // lowest and the strict comparison keeps it.
            if (current == null || block.localPos().m_123342_() < current.localPos().m_123342_()) {
                lowestByColumn.put(column, block);
            }
        }
        List<MountainBlock> bottom = new ArrayList<>(lowestByColumn.values());
        bottom.sort(Comparator
                .comparingInt((MountainBlock block) -> block.localPos().m_123341_())
                .thenComparingInt(block -> block.localPos().m_123343_())
                .thenComparingInt(block -> block.localPos().m_123342_()));

        List<CoarseExteriorCell> coarseExterior2 = buildCoarseExterior2(blocks);
        AABB bounds = boundsOf(blocks);
        return new Plan(List.copyOf(blocks), Map.copyOf(indexed), List.copyOf(bottom),
                coarseExterior2, bounds, stableHash(blocks));
    }

    private static PeakSpec scaledSpec(int peakIndex, int sizePermille) {
        PeakSpec base = PEAKS[peakIndex];
        if (sizePermille == DEFAULT_SIZE_PERMILLE) return base;
        // The product is taken in int before the float division and then rounded. At 200 permille
        // an outer peak gets radius round(1.0) = 1 and height round(3.4) = 3, and the central peak
        // gets radius 1 and height 5; the minimums of 1 and 3 guard smaller results.
        int radius = Math.max(1, Math.round(base.radius() * sizePermille / 1000.0F));
        int height = Math.max(3, Math.round(base.height() * sizePermille / 1000.0F));
        return new PeakSpec(base.offsetX(), base.offsetZ(), radius, height);
    }

    private static void addPeak(Map<Long, MutableVoxel> voxels, PeakSpec spec, int peakIndex, int seed) {
        for (int y = 0; y < spec.height; y++) {
            // Progress runs from 0 at the base to 1 at the top layer; with height 24, layer 12 has
            // progress 12/23, about 0.52.
            double progress = spec.height <= 1 ? 1.0D : (double) y / (spec.height - 1);
            // The radius shrinks by (1 - progress) raised to 0.72 and never drops below 0.35:
            // radius 7 at the base, about 4.2 at progress 0.52, and 0.35 on the top layer.
            double radius = Math.max(0.35D, spec.radius * Math.pow(Math.max(0.0D, 1.0D - progress), 0.72D));
            // The square scanned per layer extends a little past the current radius, so noisy
            // edges that push outward can still be reached.
            int scan = Math.max(1, Mth.m_14165_(radius + 0.45D));
            for (int dx = -scan; dx <= scan; dx++) {
                for (int dz = -scan; dz <= scan; dz++) {
                    double distance = Math.sqrt(dx * dx + dz * dz);
                    // The hash gives a value in [0, 1), shifted to [-0.5, 0.5) and scaled by 12%
                    // of the radius up to 0.72; at radius 7 the edge moves by at most about 0.36.
                    double edgeNoise = (unitHash(seed, peakIndex, dx, y, dz) - 0.5D)
                            * Math.min(0.72D, radius * 0.12D);
                    // On the base layer the full-radius cross along both axes is always filled, so
                    // noise cannot cut the foundation's arms short.
                    boolean cardinalFoundation = y == 0 && ((dx == 0 && Math.abs(dz) <= spec.radius)
                            || (dz == 0 && Math.abs(dx) <= spec.radius));
                    boolean summit = y == spec.height - 1 && dx == 0 && dz == 0;
                    if (!cardinalFoundation && !summit && distance > radius + edgeNoise) continue;
                    BlockPos pos = new BlockPos(dx, y, dz);
                    // Each (dx, y, dz) is visited once per layer, so putIfAbsent keeps the first
                    // state if a key ever repeats.
                    voxels.putIfAbsent(pos.m_121878_(), new MutableVoxel(
                            pos, palette(seed, peakIndex, pos, y, spec.height), peakIndex));
                }
            }
        }
    }

    /** Deterministic block state for a skirt position around a peak. */
    public static BlockState skirtState(int visualSeed, int peakIndex, BlockPos local) {
        // Uses the same seed substitution, hash and thresholds as the lower band of palette, so
        // skirt blocks match a peak's lower layers: 55%, 23% and 22% for the three states.
        int seed = visualSeed == 0 ? 0x4650_534C : visualSeed;
        int choice = Math.floorMod(mix(seed, clampPeakIndex(peakIndex),
                local.m_123341_(), local.m_123342_(), local.m_123343_()), 100);
        if (choice < 55) return Blocks.f_152550_.m_49966_();
        if (choice < 78) return Blocks.f_152496_.m_49966_();
        return Blocks.f_50069_.m_49966_();
    }

    private static BlockState palette(int seed, int peakIndex, BlockPos pos, int y, int height) {
        // floorMod keeps the choice in 0 to 99 even when mix returns a negative int.
        int choice = Math.floorMod(mix(seed, peakIndex, pos.m_123341_(), y, pos.m_123343_()), 100);
        double depth = (double) y / Math.max(1, height - 1);
        // Layers in the lowest 30% of the height use one mix of states; higher layers use a
        // different split of 62%, 22% and 16%.
        if (depth < 0.30D) {
            if (choice < 55) return Blocks.f_152550_.m_49966_();
            if (choice < 78) return Blocks.f_152496_.m_49966_();
            return Blocks.f_50069_.m_49966_();
        }
        if (choice < 62) return Blocks.f_50069_.m_49966_();
        if (choice < 84) return Blocks.f_152496_.m_49966_();
        return Blocks.f_152550_.m_49966_();
    }

    private static List<CoarseExteriorCell> buildCoarseExterior2(List<MountainBlock> blocks) {
        Map<Long, MutableCoarseCell> occupied = new HashMap<>();
        for (int rowIndex = 0; rowIndex < blocks.size(); rowIndex++) {
            MountainBlock block = blocks.get(rowIndex);
            BlockPos local = block.localPos();
            // floorDiv rounds toward negative infinity, so x = -1 and x = -2 both fall in cell -1
            // while x = 1 falls in cell 0.
            int cellX = Math.floorDiv(local.m_123341_(), COARSE_RENDER_CELL_SIZE);
            int cellY = Math.floorDiv(local.m_123342_(), COARSE_RENDER_CELL_SIZE);
            int cellZ = Math.floorDiv(local.m_123343_(), COARSE_RENDER_CELL_SIZE);
            long cellKey = BlockPos.m_121882_(cellX, cellY, cellZ);
            // The representative state is that of the first block in row order for the cell, which
            // is its lowest, then smallest-x, then smallest-z block.
            MutableCoarseCell cell = occupied.computeIfAbsent(cellKey,
                    ignored -> new MutableCoarseCell(new BlockPos(cellX, cellY, cellZ),
                            block.state(), new ArrayList<>(8)));
            cell.rowIndices().add(rowIndex);
        }

        List<CoarseExteriorCell> exterior = new ArrayList<>(occupied.size());
        for (MutableCoarseCell cell : occupied.values()) {
            BlockPos pos = cell.cellPos();
            // Only cells with at least one of their six neighbouring cells unoccupied are kept;
            // fully enclosed cells are dropped.
            if (!isCoarseExterior(occupied, pos)) continue;
            exterior.add(new CoarseExteriorCell(
                    pos, cell.representativeState(), cell.rowIndices()));
        }
        exterior.sort(Comparator
                .comparingInt((CoarseExteriorCell cell) -> cell.cellPos().m_123342_())
                .thenComparingInt(cell -> cell.cellPos().m_123341_())
                .thenComparingInt(cell -> cell.cellPos().m_123343_()));
        return List.copyOf(exterior);
    }

    private static boolean isCoarseExterior(Map<Long, MutableCoarseCell> occupied, BlockPos cell) {
        int x = cell.m_123341_();
        int y = cell.m_123342_();
        int z = cell.m_123343_();
        return !occupied.containsKey(BlockPos.m_121882_(x + 1, y, z))
                || !occupied.containsKey(BlockPos.m_121882_(x - 1, y, z))
                || !occupied.containsKey(BlockPos.m_121882_(x, y + 1, z))
                || !occupied.containsKey(BlockPos.m_121882_(x, y - 1, z))
                || !occupied.containsKey(BlockPos.m_121882_(x, y, z + 1))
                || !occupied.containsKey(BlockPos.m_121882_(x, y, z - 1));
    }

    private static AABB boundsOf(List<MountainBlock> blocks) {
        // A unit box stands in for an empty list; create always fills the origin on the base
        // layer, so its plans reach the loop.
        if (blocks.isEmpty()) return new AABB(0, 0, 0, 1, 1, 1);
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (MountainBlock block : blocks) {
            BlockPos pos = block.localPos();
            minX = Math.min(minX, pos.m_123341_());
            minY = Math.min(minY, pos.m_123342_());
            minZ = Math.min(minZ, pos.m_123343_());
            maxX = Math.max(maxX, pos.m_123341_());
            maxY = Math.max(maxY, pos.m_123342_());
            maxZ = Math.max(maxZ, pos.m_123343_());
        }
        // One is added to each maximum because every block fills a unit cube starting at its
        // integer position.
        return new AABB(minX, minY, minZ, maxX + 1.0D, maxY + 1.0D, maxZ + 1.0D);
    }

    /**
     * Combines position, a registry integer for the block and the peak index with the multiplier
     * 31 in list order, so the same blocks in another order give a different value.
     */
    private static int stableHash(List<MountainBlock> blocks) {
        int hash = 1;
        for (MountainBlock block : blocks) {
            hash = 31 * hash + block.localPos().hashCode();
            hash = 31 * hash + BuiltInRegistries.f_256975_.m_7447_(block.state().m_60734_());
            hash = 31 * hash + block.peakIndex();
        }
        return hash;
    }

    private static long columnKey(int x, int z) {
        // z is masked to 32 unsigned bits so a negative z does not sign-extend and flip x's bits
        // in the high half; z = -1 contributes 0xffffffff only to the low half.
        return ((long) x << 32) ^ (z & 0xffff_ffffL);
    }

    private static double unitHash(int seed, int peakIndex, int x, int y, int z) {
        // Dividing the unsigned 32-bit hash by 2^32 maps it into [0, 1).
        return Integer.toUnsignedLong(mix(seed, peakIndex, x, y, z)) / 4_294_967_296.0D;
    }

    /**
     * Stateless integer hash: inputs are folded in with multiplications, rotations and xors, then
     * finished with xor-shift and multiply rounds, so the result depends only on the five
     * arguments.
     */
    private static int mix(int seed, int peakIndex, int x, int y, int z) {
        int value = seed;
        value ^= peakIndex * 0x9e37_79b9;
        value ^= x * 0x632b_e5ab;
        value = Integer.rotateLeft(value, 13);
        value ^= y * 0x8515_7af5;
        value = Integer.rotateLeft(value, 11);
        value ^= z * 0x58f3_8ded;
        value ^= value >>> 16;
        value *= 0x7feb_352d;
        value ^= value >>> 15;
        value *= 0x846c_a68b;
        return value ^ (value >>> 16);
    }

    private record PeakSpec(int offsetX, int offsetZ, int radius, int height) {}
    private record MutableVoxel(BlockPos pos, BlockState state, int peakIndex) {}

    public record MountainBlock(BlockPos localPos, BlockState state, int peakIndex, boolean surface) {}

    private record MutableCoarseCell(BlockPos cellPos, BlockState representativeState,
            List<Integer> rowIndices) {}

    public record CoarseExteriorCell(BlockPos cellPos, BlockState representativeState,
            List<Integer> rowIndices) {
        /**
         * Rebuilds cellPos with the position call used for block positions in create and copies
         * the row indices into an unmodifiable list, so the mutable list from buildCoarseExterior2
         * can no longer change the cell.
         */
        public CoarseExteriorCell {
            cellPos = cellPos.m_7949_();
            rowIndices = List.copyOf(rowIndices);
        }
    }

    public record Plan(List<MountainBlock> blocks, Map<Long, MountainBlock> indexed,
                       List<MountainBlock> bottomBlocks,
                       List<CoarseExteriorCell> coarseExterior2, AABB localBounds,
                       int stableHash) {
        public boolean contains(BlockPos localPos) {
            // Returns false for null instead of throwing, and looks up the position's long key in
            // the index built by create.
            return localPos != null && indexed.containsKey(localPos.m_121878_());
        }

        /**
         * Counts on every call by scanning all blocks; the result is not stored.
         */
        public int surfaceBlockCount() {
            int count = 0;
            for (MountainBlock block : blocks) if (block.surface()) count++;
            return count;
        }
    }

    /**
     * Orders blocks by y, then x, then z, with peak index as the last tie-breaker.
     */
    private static final Comparator<MountainBlock> BLOCK_ORDER = Comparator
            .comparingInt((MountainBlock block) -> block.localPos().m_123342_())
            .thenComparingInt(block -> block.localPos().m_123341_())
            .thenComparingInt(block -> block.localPos().m_123343_())
            .thenComparingInt(MountainBlock::peakIndex);
}
