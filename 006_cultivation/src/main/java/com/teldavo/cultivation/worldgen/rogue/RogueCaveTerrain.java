package com.teldavo.cultivation.worldgen.rogue;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * Site preparation shared by the rogue caves: picking a standing height and
 * fitting the terrain in a ring around a cave's floor to that floor.
 */
public final class RogueCaveTerrain {
    /** How wide, in blocks, the ring around a cave shape is considered part of its site. */
    public static final int APRON = 6;
    /** The largest spread allowed between the sampled surface heights of a site. */
    public static final int MAX_SLOPE = 6;
    /** How far below the floor a column's ground is searched for and edited. */
    public static final int MAX_FILL = 16;

    private RogueCaveTerrain() {}

    /**
     * The terrain height the cave is fitted to, or {@link Integer#MIN_VALUE}
     * when the site is unsuitable.
     *
     * <p>Takes nine {@code surface} and {@code ocean_floor} readings. The site is
     * refused when any surface is below Y 56, when any surface sits more than a
     * block above its ocean floor (water), or when the surface heights spread
     * by more than {@link #MAX_SLOPE}.
     */
    public static int standingHeight(int[] surface, int[] oceanFloor) {
        // Any count other than exactly nine refuses the site.
        if (surface.length != 9 || oceanFloor.length != 9) return Integer.MIN_VALUE;
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        for (int i = 0; i < 9; i++) {
            if (surface[i] < 56 || surface[i] - oceanFloor[i] > 1) return Integer.MIN_VALUE;
            min = Math.min(min, surface[i]);
            max = Math.max(max, surface[i]);
        }
        if (max - min > MAX_SLOPE) return Integer.MIN_VALUE;
        int[] sorted = surface.clone();
        Arrays.sort(sorted);
        // Index 4 of nine sorted values is the median. For example, {64,64,65,63,66,64,62,65,64}
        // sorts to 62,63,64,64,64,64,65,65,66, which gives 64 (spread 4, within MAX_SLOPE).
        return sorted[4]; // median surface height
    }

    /** The authored body grown by the site ring, in world XZ. */
    public static BoundingBox bounds(BoundingBox template) {
        // Only X and Z grow, by APRON on each side. Y keeps the template's range.
        return new BoundingBox(
                template.m_162395_() - APRON,
                template.m_162396_(),
                template.m_162398_() - APRON,
                template.m_162399_() + APRON,
                template.m_162400_(),
                template.m_162401_() + APRON);
    }

    /**
     * The height a ground column is fitted to: the floor at the footprint, the
     * natural height beyond the ring, and a linear blend in between.
     */
    public static int targetHeight(int natural, int floor, int distance) {
        if (distance <= 0) return floor;
        if (distance > APRON) return natural;
        // Weights run from 6/7 next to the footprint down to 1/7 at the ring's edge. With natural
        // 70 and floor 64: distance 1 gives 65, distance 3 gives 67 (-24/7 rounds to -3), and
        // distance 6 gives 69. Beyond APRON it jumps to 70.
        return natural + (int) Math.round((floor - natural) * (APRON + 1 - distance) / (double) (APRON + 1));
    }

    /**
     * The ring a cave is fitted to: column -> distance from its footprint,
     * spreading from the non-air blocks on the floor level up to {@link #APRON}.
     */
    public static Map<BlockPos, Integer> apron(List<RogueCaveTemplateBlocks.Entry> entries, int floor) {
        Map<BlockPos, Integer> distances = new HashMap<>();
        ArrayDeque<BlockPos> pending = new ArrayDeque<>();
        for (RogueCaveTemplateBlocks.Entry e : entries) {
            if (e.pos().m_123342_() != floor || e.state().m_60795_()) continue;
            BlockPos column = new BlockPos(e.pos().m_123341_(), floor, e.pos().m_123343_());
            // Every key keeps Y = floor, and prepare reads the cave floor from it. Repeated seed
            // columns are queued only once.
            if (distances.putIfAbsent(column, 0) == null) pending.add(column);
        }
        while (!pending.isEmpty()) {
            BlockPos p = pending.remove();
            int d = distances.get(p);
            // The queue is first-in first-out, so the first distance stored for a column is its
            // shortest 4-neighbour step count. The ring is diamond-shaped around the footprint,
            // not square, and stops at APRON. The spread ignores the blocks it crosses.
            if (d == APRON) continue;
            for (BlockPos next : List.of(p.m_122012_(), p.m_122019_(), p.m_122029_(), p.m_122024_())) {
                if (distances.putIfAbsent(next, d + 1) == null) pending.add(next);
            }
        }
        // The caller receives an unmodifiable copy.
        return Map.copyOf(distances);
    }

    private static boolean soil(BlockState s) {
        return s.m_204336_(BlockTags.f_144274_)
                || s.m_204336_(BlockTags.f_13029_)
                || s.m_204336_(BlockTags.f_13061_)
                || s.m_60713_(Blocks.f_49994_)
                || s.m_60713_(Blocks.f_50129_)
                || s.m_60713_(Blocks.f_50127_)
                || s.m_60713_(Blocks.f_50352_);
    }

    private static boolean soft(BlockState s) {
        return s.m_60795_() || (s.m_247087_() && s.m_60819_().m_76178_());
    }

    /** One block of a site edit: where, what, and whether it belongs outside the shape. */
    public record Change(BlockPos pos, BlockState state, boolean outside) {}

    /** Writes the prepared changes whose {@code outside} flag matches the given one. */
    public static void apply(WorldGenLevel level, List<Change> changes, boolean outside) {
        // The flag lets footprint and ring edits be written at separate times. Calls with false
        // and with true together write every change, in list order.
        for (Change c : changes) {
            if (c.outside() == outside) level.m_7731_(c.pos(), c.state(), 2);
        }
    }

    /**
     * Computes the terrain edits that fit the ring columns inside {@code chunk}
     * to the cave floor. Only reads the level; the edits are returned as data.
     */
    public static List<Change> prepare(WorldGenLevel level, BoundingBox chunk, Map<BlockPos, Integer> columns) {
        List<Change> changes = new ArrayList<>();
        for (Map.Entry<BlockPos, Integer> e : columns.entrySet()) {
            BlockPos floor = e.getKey();
            int x = floor.m_123341_();
            int z = floor.m_123343_();
            // Only X and Z are tested, so a call never edits columns outside the given box.
            if (x < chunk.m_162395_() || x > chunk.m_162399_() || z < chunk.m_162398_() || z > chunk.m_162401_()) continue;
            // A heightmap value is one above the highest block, so top starts on that block.
            int top = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, x, z) - 1;
            int minY = Math.max(level.m_141937_(), floor.m_123342_() - MAX_FILL);
            // Skip columns whose surface is too far below or above the floor.
            if (top < minY || top > floor.m_123342_() + 8) continue;

            // Walk down through air and dry replaceable blocks to the real ground.
            BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos(x, top, z);
            while (top >= minY && soft(level.m_8055_(p))) p.m_142448_(--top);
            if (top < minY) continue;
            BlockState natural = level.m_8055_(p);
            // Only dry soil without a block entity is reshaped.
            if (!soil(natural) || natural.m_155947_() || !natural.m_60819_().m_76178_()) continue;
            int target = targetHeight(top, floor.m_123342_(), e.getValue());
            // Distance 0 is the footprint itself; everything else is the ring.
            boolean outside = e.getValue() > 0;
            // Ring columns reach 3 below the lower of top and target, so non-soil just under the
            // surface becomes fill. For example, top 60 and target 64 give low 57.
            int low = Math.max(minY, Math.min(top, target) - (outside ? 3 : 0));
            int high = Math.max(top, target);

            // Refuse the column if the edited span holds a block entity, fluid,
            // or anything that is neither soil nor soft.
            boolean safe = true;
            // Checks one block past high, because a lowered column also clears top + 1.
            for (int y = low; y <= high + 1; y++) {
                p.m_142448_(y);
                BlockState s = level.m_8055_(p);
                if (s.m_155947_() || !s.m_60819_().m_76178_() || !(soil(s) || soft(s))) {
                    safe = false;
                    break;
                }
            }
            if (!safe) continue;

            // The top keeps the natural surface block; the fill below it uses
            // dirt in place of tagged surface blocks.
            BlockState cap = natural;
            BlockState fill = natural.m_204336_(BlockTags.f_144274_) ? Blocks.f_50493_.m_49966_() : natural;

            if (outside) {
                // Existing soil is kept; anything else up to the target becomes fill.
                for (int y = low; y <= target; y++) {
                    BlockState original = level.m_8055_(new BlockPos(x, y, z));
                    changes.add(new Change(new BlockPos(x, y, z), y == target ? cap : (soil(original) ? original : fill), true));
                }
            } else {
                // Footprint columns are only built up above their natural top. When target ≤ top
                // this adds nothing.
                for (int y = top + 1; y <= target; y++) {
                    changes.add(new Change(new BlockPos(x, y, z), y == target ? cap : fill, false));
                }
            }
            // Columns lowered below their natural top are cleared down to the
            // target and capped.
            if (target < top) {
                // Starts at top + 1, the first soft block the walk passed over, so whatever sat on
                // the old ground is removed with it.
                for (int y = top + 1; y > target; y--) {
                    changes.add(new Change(new BlockPos(x, y, z), Blocks.f_50016_.m_49966_(), outside));
                }
                changes.add(new Change(new BlockPos(x, target, z), cap, outside));
            }
        }
        return changes;
    }

}
