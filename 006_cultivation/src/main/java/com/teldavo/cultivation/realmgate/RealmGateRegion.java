/*
 * Describes a realm gate opening as cells on a two-dimensional grid whose plane is chosen by an
 * axis, with every cell given as an offset (u, v) from a core block. detect builds a region by
 * flood-filling open blocks next to the core, with frame or core blocks acting as walls. save and
 * read turn a region into a compound tag and back, and read rejects data that detect could not
 * have produced. bounds, tile and intersects turn the cells back into world boxes for collision
 * tests against a core position.
 */
package com.teldavo.cultivation.realmgate;

import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import com.teldavo.cultivation.util.ChunkResidency;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/** A one-block-thick, arbitrary-shape realm opening, stored as cells in the plane of an axis around the core. */
public record RealmGateRegion(Direction.Axis axis, List<Cell> cells) {
    /**
     * Largest allowed distance from the core along u or v, and the bias added to each coordinate
     * when cells are packed by save.
     */
    public static final int MAX_SPAN = 64;
    /**
     * With MAX_SPAN at 64 this is 62 * 62 = 3844, the largest cell count that read accepts and
     * that detect lets a fill reach.
     */
    public static final int MAX_AREA = (MAX_SPAN - 2) * (MAX_SPAN - 2);

    public record Cell(int u, int v) {
    }

    public RealmGateRegion {
        // Takes an unmodifiable copy, so the list that detect sorts or read builds cannot change
        // the record later.
        cells = List.copyOf(cells);
    }

    /**
     * Axis X puts the plane in Y-Z (u south, v up), axis Y puts it in X-Z (u east, v south), and
     * axis Z puts it in X-Y (u east, v up). In each case the axis itself is the plane's normal.
     */
    public Direction u() { return axis == Direction.Axis.X ? Direction.SOUTH : Direction.EAST; }
    public Direction v() { return axis == Direction.Axis.Y ? Direction.SOUTH : Direction.UP; }
    public Direction normal() { return Direction.m_122390_(Direction.AxisDirection.POSITIVE, axis); }
    /**
     * Moves u steps along u() and then v steps along v(), so negative offsets go the opposite way.
     */
    public BlockPos at(BlockPos core, int u, int v) { return core.m_5484_(u(), u).m_5484_(v(), v); }
    /**
     * The four extent methods return 0 for an empty cell list, so an empty region's bounds shrink
     * to the core block.
     */
    public int minU() { return cells.stream().mapToInt(Cell::u).min().orElse(0); }
    public int maxU() { return cells.stream().mapToInt(Cell::u).max().orElse(0); }
    public int minV() { return cells.stream().mapToInt(Cell::v).min().orElse(0); }
    public int maxV() { return cells.stream().mapToInt(Cell::v).max().orElse(0); }

    public AABB bounds(BlockPos core) {
        // Joins the boxes of the two extreme corner cells, covering every cell whatever shape the
        // region has.
        return new AABB(at(core, minU(), minV())).m_82367_(new AABB(at(core, maxU(), maxV())));
    }

    /** Thin physical tile, shrunk along the plane's normal, rather than the whole block volume. */
    public AABB tile(BlockPos core, Cell cell) {
        BlockPos q = at(core, cell.u, cell.v);
        // Shrinks by 0.35 on both sides along the normal only, so each one-block tile is 0.3 thick
        // in the middle of its block.
        return new AABB(q).m_165897_(axis == Direction.Axis.X ? 0.35 : 0.0,
                axis == Direction.Axis.Y ? 0.35 : 0.0, axis == Direction.Axis.Z ? 0.35 : 0.0);
    }

    public boolean intersects(BlockPos core, AABB box) {
        // Cheap whole-region test first, so the loop over each cell's tile runs only when the box
        // is near the opening.
        if (!bounds(core).m_82381_(box)) return false;
        for (Cell cell : cells) if (tile(core, cell).m_82381_(box)) return true;
        return false;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("Axis", axis.ordinal());
        // Packs each cell into one int as ((u + 64) << 8) | (v + 64). For example, u = -3 and v =
        // 2 give (61 << 8) | 66 = 15682.
        tag.m_128385_("Cells", cells.stream().mapToInt(c -> ((c.u + MAX_SPAN) << 8) | (c.v + MAX_SPAN)).toArray());
        return tag;
    }

    public static RealmGateRegion read(CompoundTag tag) {
        int axisIndex = tag.m_128451_("Axis");
        int[] encoded = tag.m_128465_("Cells");
        // Returns null for an out-of-range axis ordinal, for no cells, or for more cells than
        // MAX_AREA.
        if (axisIndex < 0 || axisIndex >= Direction.Axis.values().length || encoded.length == 0 || encoded.length > MAX_AREA) return null;
        List<Cell> list = new java.util.ArrayList<>();
        for (int value : encoded) {
            int u = (value >> 8) - MAX_SPAN;
            int v = (value & 255) - MAX_SPAN;
            // Reverses the packing, so 15682 gives 61 - 64 = -3 and 66 - 64 = 2. Offsets beyond 62
            // make the whole tag invalid.
            if (Math.abs(u) > MAX_SPAN - 2 || Math.abs(v) > MAX_SPAN - 2) return null;
            list.add(new Cell(u, v));
        }
        RealmGateRegion region = new RealmGateRegion(Direction.Axis.values()[axisIndex], list);
        // Uses the same strict span limit as detect, so only shapes that detect could have
        // accepted come back from a tag.
        return region.maxU() - region.minU() < MAX_SPAN - 2 && region.maxV() - region.minV() < MAX_SPAN - 2 ? region : null;
    }

    public static boolean frame(BlockState state) {
        return state.m_60713_(RealmGateContent.FRAME.get()) || state.m_60713_(RealmGateContent.CORE.get());
    }

    public static boolean clearPassage(BlockState state) {
        return state.m_60795_() || PersonalSpiritShieldHandler.isPhysicalPersonalShieldBarrier(state);
    }

    /** Flood-fills the opening next to the core, trying the preferred axis first, then Y, X and Z. */
    public static RealmGateRegion detect(ServerLevel level, BlockPos core, Direction.Axis preferred) {
        // The insertion-ordered set drops a repeat of the preferred axis, so each axis is tried
        // once, in order.
        LinkedHashSet<Direction.Axis> axes = new LinkedHashSet<>();
        axes.add(preferred);
        axes.add(Direction.Axis.Y);
        axes.add(Direction.Axis.X);
        axes.add(Direction.Axis.Z);
        for (Direction.Axis axis : axes) {
            RealmGateRegion axisContext = new RealmGateRegion(axis, List.of());
            Set<Cell> examined = new HashSet<>();
            // Seeds are the four cells next to the core in the plane. The core sits at (0, 0) and
            // is never a cell.
            for (Cell seed : List.of(new Cell(0, 1), new Cell(1, 0), new Cell(-1, 0), new Cell(0, -1))) {
                // Skips a seed that an earlier fill on this axis already reached, since its failed
                // result would only repeat.
                if (examined.contains(seed)) continue;
                BlockPos seedPos = axisContext.at(core, seed.u, seed.v);
                // Only a loaded, passable block can start a fill.
                if (!ChunkResidency.isResident(level, seedPos) || !clearPassage(level.m_8055_(seedPos))) continue;
                ArrayDeque<Cell> queue = new ArrayDeque<>();
                Set<Cell> found = new HashSet<>();
                queue.add(seed);
                found.add(seed);
                int minU = seed.u, maxU = seed.u, minV = seed.v, maxV = seed.v;
                boolean fits = true;
                // Breadth-first fill. The first failing neighbour stops the whole fill for this
                // seed.
                while (!queue.isEmpty() && fits) {
                    Cell current = queue.remove();
                    examined.add(current);
                    for (Cell d : List.of(new Cell(1, 0), new Cell(-1, 0), new Cell(0, 1), new Cell(0, -1))) {
                        Cell next = new Cell(current.u + d.u, current.v + d.v);
                        BlockPos pos = axisContext.at(core, next.u, next.v);
                        // The fill fails when it reaches a point beyond MAX_SPAN, outside the
                        // level's build height, outside the world border or in an unloaded chunk.
                        // This means an opening must be fully enclosed.
                        if (Math.abs(next.u) >= MAX_SPAN || Math.abs(next.v) >= MAX_SPAN || pos.m_123342_() < level.m_141937_()
                                || pos.m_123342_() >= level.m_151558_() || !level.m_6857_().m_61937_(pos) || !ChunkResidency.isResident(level, pos)) {
                            fits = false;
                            break;
                        }
                        BlockState state = level.m_8055_(pos);
                        if (frame(state)) {
                            // Frame blocks and this core bound the fill. Any other core met along
                            // the edge makes the opening invalid.
                            if (state.m_60713_(RealmGateContent.CORE.get()) && !pos.equals(core)) {
                                fits = false;
                                break;
                            }
                            continue;
                        }
                        if (!clearPassage(state)) {
                            fits = false;
                            break;
                        }
                        // Only newly found cells widen the extents and join the queue, so cells
                        // reached twice are handled once.
                        if (found.add(next)) {
                            minU = Math.min(minU, next.u);
                            maxU = Math.max(maxU, next.u);
                            minV = Math.min(minV, next.v);
                            maxV = Math.max(maxV, next.v);
                            // A fill that reaches a span of 62 cells fails, which keeps every
                            // accepted opening at 62 cells wide or less.
                            if (found.size() > MAX_AREA || maxU - minU >= MAX_SPAN - 2 || maxV - minV >= MAX_SPAN - 2) {
                                fits = false;
                                break;
                            }
                            queue.add(next);
                        }
                    }
                }
                // Marks even a failed fill's cells as examined, so later seeds inside the same
                // opening are skipped.
                examined.addAll(found);
                if (fits) {
                    List<Cell> sorted = new java.util.ArrayList<>(found);
                    // Sorts row by row (v, then u), so the stored cell order does not depend on
                    // the HashSet's iteration order.
                    sorted.sort(Comparator.comparingInt(Cell::v).thenComparingInt(Cell::u));
                    return new RealmGateRegion(axis, sorted);
                }
            }
        }
        return null;
    }
}
