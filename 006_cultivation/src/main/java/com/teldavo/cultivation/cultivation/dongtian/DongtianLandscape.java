/*
 * Turns a garden plan into a half-block height field and a block map of roads and lifted pieces.
 * `lifts` picks each piece's terrace level and `heights` needs those values. `heights` pins the
 * entry square and each piece footprint, then spreads one-step-per-cell bounds across the grid in
 * two sweeps and fills each cell with interpolated noise kept within its bounds. `compile` builds
 * 3-wide roads on those heights with fill below and clearance above, then stamps each piece moved
 * by its lift.
 */
package com.teldavo.cultivation.cultivation.dongtian;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Builds a continuous, reachable stepped landscape around the garden plan. */
public final class DongtianLandscape {
    public record Result(Map<Long, BlockState> blocks, int[] halfHeights,
                         List<Integer> lifts, Set<Long> roadCells) {
    }

    public static final int VERSION = 2;
    public static final int MAX_Y = 121;
    /**
     * `ground` maps half height h to BASE + (h+1)/2, so h 0 -> 97, h 1 and 2 -> 98, and h 10 ->
     * 102.
     */
    public static final int SIDE = 256, BASE = 97;

    private static int at(int x, int z) {
        return (z + 128) * SIDE + x + 128;
    }

    /**
     * Sums the per-axis gaps between the two footprints, less 2 each and clamped at 0. For x 0, rx
     * 3 against x 20, rx 4, the x part is 11.
     */
    private static int distance(DongtianGardens.Placement a, DongtianGardens.Placement b) {
        return Math.max(0, Math.abs(a.x() - b.x()) - a.rx() - b.rx() - 2)
                + Math.max(0, Math.abs(a.z() - b.z()) - a.rz() - b.rz() - 2);
    }

    /** Assigns each garden a terrace lift of 1 to 5 and caps neighbouring lifts so slopes stay walkable. */
    public static List<Integer> lifts(DongtianGardens.Plan plan, long seed) {
        ArrayList<Integer> values = new ArrayList<>();
        Random random = new Random(seed ^ 0x52a773beaL);
        for (int i = 0; i < plan.pieces().size(); i++) {
            DongtianGardens.Placement p = plan.pieces().get(i);
            // Measures how far the footprint, with a margin of 1, lies beyond the 12-radius entry
            // square. Half that, capped at 5, is the highest lift allowed. For example, a piece at
            // x 30, rx 5 and z 0 has 12, which gives a cap of 5, while a value under 2 aborts.
            int high = 5, centerDistance = Math.max(0, Math.abs(p.x()) - p.rx()
                    - 1 - 12)
                    + Math.max(0, Math.abs(p.z()) - p.rz()
                    - 1 - 12);
            high = Math.min(high, centerDistance / 2);
            if (high < 1) throw new IllegalStateException("Garden overlaps entry terrace");
            // The first piece prefers 5, the second 1, and the rest a random value from 1 to 5.
            int preferred = i == 0 ? 5 : i == 1 ? 1 : 1 + random.nextInt(5);
            values.add(Math.min(high, preferred));
        }
        boolean changed;
        // Caps each lift at another's lift plus half their gap, repeating until nothing changes.
        // Values only fall and never drop below the smallest one, so the loop ends and lifts stay
        // at least 1. When a piece is compared with itself the cap equals its own value.
        do {
            changed = false;
            for (int i = 0; i < values.size(); i++) {
                for (int j = 0; j < values.size(); j++) {
                    int limit = values.get(j) + distance(plan.pieces().get(i),
                            plan.pieces().get(j)) / 2;
                    if (values.get(i) > limit) {
                        values.set(i, limit);
                        changed = true;
                    }
                }
            }
        } while (changed);
        return List.copyOf(values);
    }

    private DongtianLandscape() {}

    private static void pin(int[] lower, int[] upper, int x, int z, int height) {
        int i = at(x, z);
        // Equal bounds fix the cell's height.
        lower[i] = upper[i] = height;
    }

    /**
     * Bounds may move at most one half step per cell: lower no less than the neighbour's lower
     * minus 1, upper no more than the neighbour's upper plus 1.
     */
    private static void relax(int[] lower, int[] upper, int i, int neighbor) {
        lower[i] = Math.max(lower[i], lower[neighbor] - 1);
        upper[i] = Math.min(upper[i], upper[neighbor] + 1);
    }

    private static int noise(long seed, int x, int z) {
        long n = seed ^ x * -7046029254386353131L ^ z * -4417276706812531889L;
        n = (n ^ n >>> 30) * -4658895280553007687L;
        n = (n ^ n >>> 27) * -7723592293110705685L;
        // Hashes a lattice point to 0..10, and `floorMod` keeps negative hashes in range.
        return (int) Math.floorMod(n ^ n >>> 31, 11L);
    }

    private static int desired(long seed, int x, int z) {
        // Bilinear blend of the four corner values of a 32-cell tile. For x 16, u is 0.5.
        int cx = Math.floorDiv(x, 32), cz = Math.floorDiv(z, 32);
        double u = Math.floorMod(x, 32) / 32.0, v = Math.floorMod(z, 32) / 32.0;
        return (int) Math.round((noise(seed, cx, cz) * (1 - u) + noise(seed, cx + 1, cz) * u) * (1 - v)
                + (noise(seed, cx, cz + 1) * (1 - u) + noise(seed, cx + 1, cz + 1) * u) * v);
    }

    /** Returns half-block surface heights over the full 256 by 256 plot. */
    public static int[] heights(DongtianGardens.Plan plan, List<Integer> lifts, long seed) {
        if (lifts.size() != plan.pieces().size()) throw new IllegalArgumentException("Missing terrace heights");
        int[] lower = new int[SIDE * SIDE], upper = new int[SIDE * SIDE];
        // 10 is the half height of the top lift, 5.
        Arrays.fill(upper, 10);
        for (int x = -12; x <= 12; x++) {
            for (int z = -12; z <= 12; z++) {
                pin(lower, upper, x, z, 0);
            }
        }
        for (int j = 0; j < lifts.size(); j++) {
            int lift = lifts.get(j);
            if (lift < 1 || lift > 5) throw new IllegalArgumentException("Invalid terrace height");
            DongtianGardens.Placement p = plan.pieces().get(j);
            // Pins the footprint plus one cell of margin at lift*2. Where pieces overlap, the
            // later one overwrites the earlier.
            for (int x = p.x() - p.rx() - 1; x <= p.x() + p.rx() + 1; x++) {
                for (int z = p.z() - p.rz() - 1; z <= p.z() + p.rz() + 1; z++) {
                    pin(lower, upper, x, z, lift * 2);
                }
            }
        }
        // A forward sweep from the left and upper neighbours followed by a backward one carries
        // each pin's influence across the whole grid.
        for (int z = 0; z < SIDE; z++) {
            for (int x = 0; x < SIDE; x++) {
                int i = z * SIDE + x;
                if (x > 0) relax(lower, upper, i, i - 1);
                if (z > 0) relax(lower, upper, i, i - SIDE);
            }
        }
        for (int z = SIDE - 1; z >= 0; z--) {
            for (int x = SIDE - 1; x >= 0; x--) {
                int i = z * SIDE + x;
                if (x + 1 < SIDE) relax(lower, upper, i, i + 1);
                if (z + 1 < SIDE) relax(lower, upper, i, i + SIDE);
            }
        }
        int[] result = new int[SIDE * SIDE];
        for (int z = -128; z < 128; z++) {
            for (int x = -128; x < 128; x++) {
                int i = at(x, z);
                // Fails when two pins are too steep for the distance between them.
                if (lower[i] > upper[i]) throw new IllegalStateException("Impossible terrace slope");
                result[i] = Math.max(lower[i], Math.min(upper[i], desired(seed, x, z)));
            }
        }
        return result;
    }

    public static int halfHeight(int[] heights, int x, int z) {
        return heights[at(x, z)];
    }

    public static int ground(int[] heights, int x, int z) {
        return BASE + (halfHeight(heights, x, z) + 1) / 2;
    }

    /** Raises low natural ground outside the entry up to the terrace height with dirt and grass. */
    public static BlockState terrain(int[] heights, int x, int y, int z) {
        BlockState original = DongtianTerrain.state(x, y, z);
        int oldTop = DongtianTerrain.top(x, z);
        if (Math.max(Math.abs(x), Math.abs(z)) < 12
                || oldTop < 93
                || oldTop > 97) return original;
        int top = ground(heights, x, z);
        if (y > oldTop && y < top) return Blocks.f_50493_.m_49966_();
        if (y == top) return Blocks.f_50440_.m_49966_();
        return original;
    }

    /** Compiles roads and the lifted garden pieces over the terrace heights. */
    public static Result compile(DongtianGardens.Plan plan, List<Integer> lifts, long seed) {
        int[] heights = heights(plan, lifts, seed);
        HashMap<Long, BlockState> blocks = new HashMap<>();
        LinkedHashSet<Long> roads = new LinkedHashSet<>();
        for (BlockPos center : plan.roads()) {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    // Road cells are packed with y 0 and so serve as x/z keys, and the 3x3
                    // widening can add duplicates, which the set absorbs.
                    roads.add(BlockPos.m_121882_(center.m_123341_() + dx, 0, center.m_123343_() + dz));
                }
            }
        }
        // Adds a fixed 3-wide strip from z 7 to 13 leaving the entry square.
        for (int z = 7; z <= 13; z++) {
            for (int x = -1; x <= 1; x++) roads.add(BlockPos.m_121882_(x, 0, z));
        }
        for (long packed : roads) {
            BlockPos p = BlockPos.m_122022_(packed);
            int x = p.m_123341_(), z = p.m_123343_();
            // Forces half heights -2 and -1 at z 7 and 8, so the road steps from y 96 (the plateau
            // height) to y 97 before following the terrain.
            int half = z == 7 && Math.abs(x) <= 1 ? -2
                    : z == 8 && Math.abs(x) <= 1 ? -1 : halfHeight(heights, x, z);
            // `floorDiv` rounds negative halves down, for example -2 -> 96 and -1 -> 97.
            int y = BASE + Math.floorDiv(half + 1, 2);
            for (int fy = 93; fy < y; fy++) {
                blocks.put(BlockPos.m_121882_(x, fy, z), Blocks.f_50493_.m_49966_());
            }
            // Odd half heights get one block, and even ones choose between two blocks by a
            // position hash that hits about one cell in eight.
            blocks.put(BlockPos.m_121882_(x, y, z), (Math.floorMod(half, 2) == 1
                    ? Blocks.f_50602_
                    : ((x * 31 + z * 17) & 7) == 0
                    ? Blocks.f_50079_ : Blocks.f_50334_).m_49966_());
            // Clears at least three cells above the road, or up to three above the terrain ground
            // if that is higher.
            for (int air = y + 1; air <= Math.max(y + 3, ground(heights, x, z) + 3); air++) {
                blocks.put(BlockPos.m_121882_(x, air, z), Blocks.f_50016_.m_49966_());
            }
        }
        for (int j = 0; j < plan.pieces().size(); j++) {
            DongtianGardens.Placement p = plan.pieces().get(j);
            int lift = lifts.get(j);
            // Each piece is compiled on its own and moved up by its lift. Because this runs after
            // the roads, it overwrites road cells it shares.
            Map<Long, BlockState> piece = DongtianGardens.compile(
                    new DongtianGardens.Plan(List.of(p), List.of()));
            for (Map.Entry<Long, BlockState> entry : piece.entrySet()) {
                blocks.put(BlockPos.m_122022_(entry.getKey()).m_6630_(lift).m_121878_(), entry.getValue());
            }
        }
        // `Set.copyOf` does not keep the insertion order of `roads`.
        return new Result(blocks, heights, List.copyOf(lifts), Set.copyOf(roads));
    }
}
