/*
 * Builds a repeatable voxel plan for one peak of a five-peak formation, and reports each peak's
 * placement offset, size and drop slot. create picks a peak spec and lets addPeak fill a tapering,
 * noise-edged cone into a position-keyed voxel map. It then derives a surface flag per block, a
 * y-then-x-then-z block order, the lowest block of every column, the exterior cells of a coarse
 * grid, local bounds and an order-dependent hash. Block choice and edge noise both come from mix,
 * so the same seed and peak index yield the same layout; skirtState reuses that hash for the
 * lower-band block mix.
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

/**
 * Deterministic multi-peak topology.  Local positions are centred on the peak's XZ axis,
 * with y == 0 at the base of the peak.
 */
public final class FivePeaksSealShape {
  public static final int PEAK_COUNT = 5;
  /**
   * Checked after a peak is filled; create throws rather than return a plan with more voxels than
   * this.
   */
  public static final int MAX_SHAPE_BLOCKS = 12_000;
  /**
   * These radius and height pairs drive addPeak's taper: the central peak starts 7 wide at y 0 and
   * narrows over 24 layers, the outer peaks start at 5 over 17 layers.
   */
  public static final int CENTRAL_RADIUS = 7;
  public static final int CENTRAL_HEIGHT = 24;
  public static final int OUTER_RADIUS = 5;
  public static final int OUTER_HEIGHT = 17;
  /**
   * The outer peaks sit this far from the centre along +X, +Z, -X and -Z. create never applies
   * offsets, so callers place each local plan via peakOffsetX and peakOffsetZ.
   */
  public static final int OUTER_OFFSET = 15;
  public static final int MAX_ABSORBED_BLOCKS = 512;
  /**
   * buildCoarseExterior2 maps blocks to cells with floorDiv, so local x of -2 and -1 share cell -1
   * while 0 and 1 share cell 0.
   */
  public static final int COARSE_RENDER_CELL_SIZE = 2;
  public static final int CENTRAL_PEAK_INDEX = 0;

  /**
   * Entries 1 to 4 share one spec and differ only by offset; because mix also takes the peak
   * index, their noise and blocks still differ.
   */
  private static final PeakSpec[] PEAKS = new PeakSpec[] {
      new PeakSpec(0, 0, CENTRAL_RADIUS, CENTRAL_HEIGHT),
      new PeakSpec(OUTER_OFFSET, 0, OUTER_RADIUS, OUTER_HEIGHT),
      new PeakSpec(0, OUTER_OFFSET, OUTER_RADIUS, OUTER_HEIGHT),
      new PeakSpec(-OUTER_OFFSET, 0, OUTER_RADIUS, OUTER_HEIGHT),
      new PeakSpec(0, -OUTER_OFFSET, OUTER_RADIUS, OUTER_HEIGHT)
  };

  /** Central peak drops slot 4; the outer peaks use slots 0 to 3. */
  private static final int[] DROP_SLOT = new int[] {4, 0, 1, 2, 3};
  /**
   * The six face-adjacent offsets that create uses to decide whether a voxel is on the surface.
   */
  private static final BlockPos[] NEIGHBOURS = new BlockPos[] {
      new BlockPos(1, 0, 0), new BlockPos(-1, 0, 0),
      new BlockPos(0, 1, 0), new BlockPos(0, -1, 0),
      new BlockPos(0, 0, 1), new BlockPos(0, 0, -1)
  };

  private FivePeaksSealShape() {}

  /**
   * Every public per-peak accessor and create route the index through Mth.m_14045_ with bounds 0
   * and PEAK_COUNT - 1 before any array lookup.
   */
  public static int clampPeakIndex(final int peakIndex) {
    return Mth.m_14045_(peakIndex, 0, PEAK_COUNT - 1);
  }

  public static int peakOffsetX(final int peakIndex) { return PEAKS[clampPeakIndex(peakIndex)].offsetX(); }

  public static int peakOffsetZ(final int peakIndex) { return PEAKS[clampPeakIndex(peakIndex)].offsetZ(); }

  public static int peakRadius(final int peakIndex) { return PEAKS[clampPeakIndex(peakIndex)].radius(); }

  public static int peakHeight(final int peakIndex) { return PEAKS[clampPeakIndex(peakIndex)].height(); }

  public static int dropSlot(final int peakIndex) { return DROP_SLOT[clampPeakIndex(peakIndex)]; }

  public static Plan create(final int visualSeed, final int peakIndex) {
    // A zero seed is swapped for a fixed constant, so seed 0 and that constant produce identical
    // plans; skirtState does the same.
    final int seed = visualSeed == 0 ? 0x4650_534C : visualSeed;
    final int peak = clampPeakIndex(peakIndex);
    final Map<Long, MutableVoxel> voxels = new LinkedHashMap<>();
    // Only the chosen peak is built, centred on the local origin.
    addPeak(voxels, PEAKS[peak], peak, seed);
    if (voxels.size() > MAX_SHAPE_BLOCKS) {
      throw new IllegalStateException("Five Peaks deterministic plan exceeded hard cap");
    }
    final Map<Long, MountainBlock> indexed = new HashMap<>(voxels.size() * 2);
    final List<MountainBlock> blocks = new ArrayList<>(voxels.size());
    // A second pass is needed because the surface test looks up all six neighbours in the finished
    // map. Every base-layer block and the top layer count as surface, since nothing exists below y
    // 0 or at y equal to height.
    for (final MutableVoxel voxel : voxels.values()) {
      boolean surface = false;
      for (final BlockPos direction : NEIGHBOURS) {
        if (!voxels.containsKey(voxel.pos.m_121955_(direction).m_121878_())) { surface = true; break; }
      }
      final MountainBlock block =
          new MountainBlock(voxel.pos.m_7949_(), voxel.state, voxel.peakIndex, surface);
      blocks.add(block);
      indexed.put(block.localPos().m_121878_(), block);
    }
    // Order matters from here: the column pass, the coarse row indices and stableHash all depend
    // on this list order.
    blocks.sort(BLOCK_ORDER);
    final Map<Long, MountainBlock> lowestByColumn = new HashMap<>();
    // With blocks ascending by y, the first block met in each column is already its lowest; the
    // strict comparison keeps it.
    for (final MountainBlock block : blocks) {
      final long column = columnKey(block.localPos().m_123341_(), block.localPos().m_123343_());
      final MountainBlock current = lowestByColumn.get(column);
      if (current == null || block.localPos().m_123342_() < current.localPos().m_123342_()) {
        lowestByColumn.put(column, block);
      }
    }
    // Re-sorted by x, z, y because the HashMap's value order carries no meaning.
    final List<MountainBlock> bottom = new ArrayList<>(lowestByColumn.values());
    bottom.sort(Comparator.comparingInt((MountainBlock block) -> block.localPos().m_123341_())
        .thenComparingInt(block -> block.localPos().m_123343_())
        .thenComparingInt(block -> block.localPos().m_123342_()));
    // Row indices point into this sorted list; List.copyOf keeps the order, so they stay valid in
    // the plan.
    final List<CoarseExteriorCell> coarseExterior2 = buildCoarseExterior2(blocks);
    final AABB bounds = boundsOf(blocks);
    return new Plan(List.copyOf(blocks), Map.copyOf(indexed), List.copyOf(bottom),
        coarseExterior2, bounds, stableHash(blocks));
  }

  private static void addPeak(
      final Map<Long, MutableVoxel> voxels, final PeakSpec spec, final int peakIndex, final int seed) {
    for (int y = 0; y < spec.height; ++y) {
      // progress runs from 0 at the base to 1 on the top layer; a one-layer peak is forced
      // straight to 1.
      final double progress = spec.height <= 1 ? 1.0D : y / (double) (spec.height - 1);
      // Central y 0 gives radius 7.0; an outer peak at y 8 has progress 0.5 and radius 5 ×
      // 0.5^0.72 ≈ 3.03; the top layer shrinks to 0 and is floored at 0.35.
      final double radius = Math.max(0.35D, spec.radius * Math.pow(Math.max(0.0D, 1.0D - progress), 0.72D));
      // Half-width of the square scanned around the axis, derived from radius plus 0.45 and never
      // below 1.
      final int scan = Math.max(1, Mth.m_14165_(radius + 0.45D));
      for (int dx = -scan; dx <= scan; ++dx) {
        for (int dz = -scan; dz <= scan; ++dz) {
          final double distance = Math.sqrt(dx * dx + dz * dz);
          // unitHash in [0, 1) becomes [-0.5, 0.5) and is scaled by an amplitude capped at 0.72.
          // At radius 7 the amplitude is min(0.72, 0.84) = 0.72, moving the rim by up to 0.36; at
          // radius 0.35 it is 0.042.
          final double edgeNoise =
              (unitHash(seed, peakIndex, dx, y, dz) - 0.5D) * Math.min(0.72D, radius * 0.12D);
          // On the base layer the two axis lines out to the full spec radius are kept whatever the
          // noise does, so the footprint always reaches its radius in four directions.
          final boolean cardinalFoundation = y == 0
              && ((dx == 0 && Math.abs(dz) <= spec.radius) || (dz == 0 && Math.abs(dx) <= spec.radius));
          // The top layer's centre column is kept without the distance test.
          final boolean summit = y == spec.height - 1 && dx == 0 && dz == 0;
          if (!cardinalFoundation && !summit && distance > radius + edgeNoise) continue;
          final BlockPos pos = new BlockPos(dx, y, dz);
          voxels.putIfAbsent(pos.m_121878_(),
              new MutableVoxel(pos, palette(seed, peakIndex, pos, y, spec.height), peakIndex));
        }
      }
    }
  }

  /**
   * Same 55/23/22 split as palette's lower band, but keyed on the given local y and a clamped peak
   * index.
   */
  public static BlockState skirtState(final int visualSeed, final int peakIndex, final BlockPos local) {
    final int seed = visualSeed == 0 ? 0x4650_534C : visualSeed;
    final int choice = Math.floorMod(
        mix(seed, clampPeakIndex(peakIndex), local.m_123341_(), local.m_123342_(), local.m_123343_()), 100);
    if (choice < 55) return Blocks.f_152550_.m_49966_();
    if (choice < 78) return Blocks.f_152496_.m_49966_();
    return Blocks.f_50069_.m_49966_();
  }

  private static BlockState palette(
      final int seed, final int peakIndex, final BlockPos pos, final int y, final int height) {
    final int choice = Math.floorMod(
        mix(seed, peakIndex, pos.m_123341_(), y, pos.m_123343_()), 100);
    // Bands by relative height: on the central peak y 0 to 6 fall below 0.30 (7/23 ≈ 0.304); on an
    // outer peak y 0 to 4 do (5/16 = 0.3125). The upper band reverses the weighting, with f_50069_
    // at 62%.
    final double depth = y / (double) Math.max(1, height - 1);
    if (depth < 0.30D) {
      if (choice < 55) return Blocks.f_152550_.m_49966_();
      if (choice < 78) return Blocks.f_152496_.m_49966_();
      return Blocks.f_50069_.m_49966_();
    }
    if (choice < 62) return Blocks.f_50069_.m_49966_();
    if (choice < 84) return Blocks.f_152496_.m_49966_();
    return Blocks.f_152550_.m_49966_();
  }

  private static List<CoarseExteriorCell> buildCoarseExterior2(final List<MountainBlock> blocks) {
    final Map<Long, MutableCoarseCell> occupied = new HashMap<>();
    for (int rowIndex = 0; rowIndex < blocks.size(); ++rowIndex) {
      final MountainBlock block = blocks.get(rowIndex);
      final BlockPos local = block.localPos();
      final int cellX = Math.floorDiv(local.m_123341_(), COARSE_RENDER_CELL_SIZE);
      final int cellY = Math.floorDiv(local.m_123342_(), COARSE_RENDER_CELL_SIZE);
      final int cellZ = Math.floorDiv(local.m_123343_(), COARSE_RENDER_CELL_SIZE);
      final long cellKey = BlockPos.m_121882_(cellX, cellY, cellZ);
      // A cell's representative state is that of its first block in BLOCK_ORDER, the lowest y,
      // then x, then z.
      final MutableCoarseCell cell = occupied.computeIfAbsent(cellKey,
          ignored -> new MutableCoarseCell(new BlockPos(cellX, cellY, cellZ), block.state(), new ArrayList<>(8)));
      cell.rowIndices().add(rowIndex);
    }
    final List<CoarseExteriorCell> exterior = new ArrayList<>(occupied.size());
    for (final MutableCoarseCell cell : occupied.values()) {
      final BlockPos pos = cell.cellPos();
      // Cells whose six face neighbours are all occupied are dropped; any empty neighbour keeps
      // the cell.
      if (!isCoarseExterior(occupied, pos)) continue;
      exterior.add(new CoarseExteriorCell(pos, cell.representativeState(), cell.rowIndices()));
    }
    // Sorted by y, x, z so the output does not depend on HashMap iteration order.
    exterior.sort(Comparator.comparingInt((CoarseExteriorCell cell) -> cell.cellPos().m_123342_())
        .thenComparingInt(cell -> cell.cellPos().m_123341_())
        .thenComparingInt(cell -> cell.cellPos().m_123343_()));
    return List.copyOf(exterior);
  }

  private static boolean isCoarseExterior(final Map<Long, MutableCoarseCell> occupied, final BlockPos cell) {
    final int x = cell.m_123341_();
    final int y = cell.m_123342_();
    final int z = cell.m_123343_();
    return !occupied.containsKey(BlockPos.m_121882_(x + 1, y, z))
        || !occupied.containsKey(BlockPos.m_121882_(x - 1, y, z))
        || !occupied.containsKey(BlockPos.m_121882_(x, y + 1, z))
        || !occupied.containsKey(BlockPos.m_121882_(x, y - 1, z))
        || !occupied.containsKey(BlockPos.m_121882_(x, y, z + 1))
        || !occupied.containsKey(BlockPos.m_121882_(x, y, z - 1));
  }

  private static AABB boundsOf(final List<MountainBlock> blocks) {
    // An empty list yields a unit box at the origin instead of a box built from the MAX and MIN
    // sentinels.
    if (blocks.isEmpty()) return new AABB(0.0D, 0.0D, 0.0D, 1.0D, 1.0D, 1.0D);
    int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
    int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
    for (final MountainBlock block : blocks) {
      final BlockPos pos = block.localPos();
      minX = Math.min(minX, pos.m_123341_()); minY = Math.min(minY, pos.m_123342_());
      minZ = Math.min(minZ, pos.m_123343_()); maxX = Math.max(maxX, pos.m_123341_());
      maxY = Math.max(maxY, pos.m_123342_()); maxZ = Math.max(maxZ, pos.m_123343_());
    }
    // Adding 1 covers the far faces: blocks at x -7 through 7 give a box from -7.0 to 8.0.
    return new AABB(minX, minY, minZ, maxX + 1.0D, maxY + 1.0D, maxZ + 1.0D);
  }

  private static int stableHash(final List<MountainBlock> blocks) {
    int hash = 1;
    for (final MountainBlock block : blocks) {
      // A 31-based polynomial over position hash, the registry integer for the state's m_60734_
      // result and peak index; reordering the blocks changes the result.
      hash = 31 * hash + block.localPos().hashCode();
      hash = 31 * hash + BuiltInRegistries.f_256975_.m_7447_(block.state().m_60734_());
      hash = 31 * hash + block.peakIndex();
    }
    return hash;
  }

  private static long columnKey(final int x, final int z) {
    // z is masked to 32 bits so a negative z cannot overwrite x; x -1, z 2 gives
    // 0xFFFFFFFF_00000002.
    return (((long) x) << 32) ^ (z & 0xFFFF_FFFFL);
  }

  private static double unitHash(final int seed, final int peakIndex, final int x, final int y, final int z) {
    // Reads the hash as unsigned and divides by 2^32, giving [0, 1): 0 maps to 0.0 and 0xFFFFFFFF
    // to just under 1.
    return Integer.toUnsignedLong(mix(seed, peakIndex, x, y, z)) / 4_294_967_296.0D;
  }

  /** Deterministic integer hash of seed, peak and coordinates. */
  private static int mix(final int seed, final int peakIndex, final int x, final int y, final int z) {
    // Each coordinate is folded in by multiply and rotate, then shift-xor and multiply rounds
    // spread the bits before the value is reduced by floorMod or unitHash.
    int value = seed ^ (peakIndex * 0x9E37_79B9);
    value ^= x * 0x632B_E5AB; value = Integer.rotateLeft(value, 13);
    value ^= y * 0x8515_7AF5; value = Integer.rotateLeft(value, 11);
    value ^= z * 0x58F3_8DED; value ^= value >>> 16; value *= 0x7FEB_352D;
    value ^= value >>> 15; value *= 0x846C_A68B; return value ^ (value >>> 16);
  }

  /**
   * The peakIndex tie-break only matters if positions repeat; within one plan every position is
   * unique.
   */
  private static final Comparator<MountainBlock> BLOCK_ORDER =
      Comparator.comparingInt((MountainBlock block) -> block.localPos().m_123342_())
          .thenComparingInt(block -> block.localPos().m_123341_())
          .thenComparingInt(block -> block.localPos().m_123343_())
          .thenComparingInt(MountainBlock::peakIndex);

  public record MountainBlock(BlockPos localPos, BlockState state, int peakIndex, boolean surface) {}

  /**
   * Exterior cell of the coarse render grid. {@code cellPos} is in units of
   * {@link #COARSE_RENDER_CELL_SIZE} blocks; {@code rowIndices} point into the plan's block list.
   */
  public record CoarseExteriorCell(BlockPos cellPos, BlockState representativeState, List<Integer> rowIndices) {
    /**
     * Copying rowIndices detaches the record from the mutable list built in buildCoarseExterior2;
     * List.copyOf also rejects null entries.
     */
    public CoarseExteriorCell {
      cellPos = cellPos.m_7949_(); rowIndices = List.copyOf(rowIndices);
    }
  }

  public record Plan(
      List<MountainBlock> blocks,
      Map<Long, MountainBlock> indexed,
      List<MountainBlock> bottomBlocks,
      List<CoarseExteriorCell> coarseExterior2,
      AABB localBounds,
      int stableHash) {
    /**
     * A null position returns false instead of throwing.
     */
    public boolean contains(final BlockPos localPos) { return localPos != null && indexed.containsKey(localPos.m_121878_()); }

    /**
     * Rescans every block on each call; nothing is cached.
     */
    public int surfaceBlockCount() {
      int count = 0;
      for (final MountainBlock block : blocks) if (block.surface()) ++count;
      return count;
    }
  }

  private record PeakSpec(int offsetX, int offsetZ, int radius, int height) {}

  private record MutableVoxel(BlockPos pos, BlockState state, int peakIndex) {}

  private record MutableCoarseCell(BlockPos cellPos, BlockState representativeState, List<Integer> rowIndices) {}
}
