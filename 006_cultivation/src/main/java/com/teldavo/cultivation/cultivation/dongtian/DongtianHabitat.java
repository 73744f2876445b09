/*
 * Builds the complete block plan for one cave from a garden plan, a list of lifts and a seed.
 * `compile` takes the landscape's roads, lifted pieces and half heights, drops some piece cells
 * from the map, then hands the map to a `Planner`. The `Planner` places containers, then trees,
 * then plants, all into one shared block map. Each placement marks a square in a shared `reserved`
 * grid, so later steps only use cells that earlier steps left free. Placement sites must also pass
 * the `Surface` land mask, which is built once, the first time `land` is called.
 */
package com.teldavo.cultivation.cultivation.dongtian;

import com.teldavo.cultivation.block.SpiritPlantCropBlock;
import com.teldavo.cultivation.registry.ModBlocks;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/** Supported terrain, loot, tree, and plant plan for one cave. */
public final class DongtianHabitat {
    /**
     * `blocks` and `loot` are keyed by packed `BlockPos` longs, and `loot` maps each container
     * position to its own loot seed. `heights` is the landscape's half-height array, and `trees`
     * and `plants` hold the position one above the ground at each placement.
     */
    public record Result(Map<Long, BlockState> blocks, int[] heights, List<Integer> lifts,
                         Map<Long, Long> loot, List<BlockPos> trees, List<BlockPos> plants) {
    }

    public static final int VERSION = 3;
    public static final int MAX_Y = 121;
    /**
     * Band n puts two containers inside the square of half-width LOOT_BANDS[n], but outside the
     * region `DongtianRules.inside` reports for LOOT_BANDS[n-1]. Band 0 only serves as the inner
     * bound for band 1.
     */
    public static final int[] LOOT_BANDS = {8, 16, 32, 48, 64, 72, 80, 96, 112, 128};

    /**
     * The grids cover x and z from -128 to 127.
     */
    private static final int SIDE = 256;

    /**
     * Row-major index with z as the row, for example (-128,-128) -> 0, (0,0) -> 32896, (127,127)
     * -> 65535. Callers must check `in` first.
     */
    private static int at(int x, int z) {
        return (z + 128) * SIDE + x + 128;
    }

    private static boolean in(int x, int z) {
        return x >= -128 && x < 128 && z >= -128 && z < 128;
    }

    private static final class Surface {
        static final boolean[] MASK = create();

        /** Land is high ground plus every low cell not reachable from the plot edge. */
        static boolean[] create() {
            // `land` starts as high ground only. `outside` collects low cells connected to the
            // plot edge.
            boolean[] land = new boolean[SIDE * SIDE];
            boolean[] outside = new boolean[land.length];
            ArrayDeque<Integer> queue = new ArrayDeque<>();
            for (int z = -128; z < 128; z++) {
                for (int x = -128; x < 128; x++) {
                    int i = at(x, z);
                    land[i] = DongtianTerrain.top(x, z) >= 86;
                    // Only low cells on the four border lines seed the flood.
                    if (!land[i] && (x == -128 || x == 127 || z == -128 || z == 127)) {
                        outside[i] = true;
                        queue.add(i);
                    }
                }
            }
            // Breadth-first flood over the four horizontal neighbours, passing only through low
            // cells. High cells are never entered, so they act as walls.
            while (!queue.isEmpty()) {
                int i = queue.removeFirst();
                int x = i % SIDE - 128, z = i / SIDE - 128;
                for (Direction d : Direction.Plane.HORIZONTAL) {
                    int nx = x + d.m_122429_(), nz = z + d.m_122431_();
                    if (!in(nx, nz)) continue;
                    int n = at(nx, nz);
                    if (!land[n] && !outside[n]) {
                        outside[n] = true;
                        queue.add(n);
                    }
                }
            }
            // Every cell the flood never reached becomes land, including high cells and low basins
            // fully ringed by high ground.
            for (int i = 0; i < land.length; i++) land[i] |= !outside[i];
            return land;
        }
    }

    private DongtianHabitat() {}

    public static boolean land(int x, int z) {
        // Cells off the plot are never land, so radius checks near the edge fail there.
        return in(x, z) && Surface.MASK[at(x, z)];
    }

    /** The central entry plateau stays flat; elsewhere the landscape height applies. */
    public static int ground(int[] heights, int x, int z) {
        // Chebyshev radius under 8 gives the flat plateau, for example (5,-7) -> 96, while (8,0)
        // falls through to the landscape height.
        return Math.max(Math.abs(x), Math.abs(z)) < 8 ? 96
                : DongtianLandscape.ground(heights, x, z);
    }

    /** Reshapes enclosed land onto the landscape heights: air above, grass on top, dirt, then stone. */
    public static BlockState terrain(int[] heights, int x, int y, int z) {
        // Non-land columns, and everything below y 85, keep the unmodified cave terrain.
        if (!land(x, z) || y < 85) {
            return DongtianTerrain.state(x, y, z);
        }
        int top = ground(heights, x, z);
        if (y > top) return Blocks.f_50016_.m_49966_();
        if (y == top) return Blocks.f_50440_.m_49966_();
        // The three layers just under the top (top-1 to top-3) use the first block and deeper
        // layers the second. For top 100 that means y 97 to 99 versus y 96 and below.
        return (y >= top - 3 ? Blocks.f_50493_ : Blocks.f_50069_).m_49966_();
    }

    /** Compiles terrain, buildings, containers, trees, and herbs as one structure. */
    public static Result compile(DongtianGardens.Plan plan, List<Integer> lifts, long seed) {
        DongtianLandscape.Result landscape = DongtianLandscape.compile(plan, lifts, seed);
        // Copying keeps the removals below from touching the landscape's own map.
        HashMap<Long, BlockState> blocks = new HashMap<>(landscape.blocks());
        for (int n = 0; n < plan.pieces().size(); n++) {
            DongtianGardens.Placement p = plan.pieces().get(n);
            for (var cell : p.asset().cells()) {
                // Only cells whose state passes the check and that sit at or below the piece's
                // local y 0 are handled.
                if (!cell.state().m_60795_() || cell.pos().m_123342_() > 0) continue;
                // The position is rotated like the piece, then offset to its x and z and to height
                // 97 + lift + local y. Whatever the landscape compiled there is dropped from the
                // map.
                BlockPos pos = DongtianGardens.rotate(
                        cell.pos().m_123341_(), cell.pos().m_123343_(), p.rotation())
                        .m_7918_(p.x(), 97 + lifts.get(n) + cell.pos().m_123342_(), p.z());
                blocks.remove(pos.m_121878_());
            }
        }
        return new Planner(plan, landscape, blocks, seed).build();
    }

    /**
     * Holds the state shared by the placement steps. `build` runs them in order and must be called
     * only once, because each step appends to the same collections.
     */
    private static final class Planner {
        final DongtianGardens.Plan plan;
        final DongtianLandscape.Result landscape;
        final Map<Long, BlockState> blocks;
        final Map<Long, Long> loot = new LinkedHashMap<>();
        final List<BlockPos> trees = new ArrayList<>(), plants = new ArrayList<>();
        /**
         * Each true cell may not host a new container, tree or plant.
         */
        final boolean[] reserved = new boolean[SIDE * SIDE];
        final Random random;
        final long seed;

        Planner(DongtianGardens.Plan plan, DongtianLandscape.Result landscape,
                Map<Long, BlockState> blocks, long seed) {
            this.plan = plan; this.landscape = landscape;
            this.blocks = blocks; this.seed = seed;
            // Mixes the seed with a constant of its own. Every placement draw comes from this one
            // stream, so the order of calls fixes the results.
            this.random = new Random(seed ^ 0x336c0ffee12L);
            for (int z = -128; z < 128; z++) {
                for (int x = -128; x < 128; x++) {
                    // Reserves the 25x25 entry square and every cell for which any piece's
                    // `contains` with margin 3 holds.
                    boolean occupied = Math.max(Math.abs(x), Math.abs(z)) < 13;
                    for (DongtianGardens.Placement piece : plan.pieces()) {
                        occupied |= piece.contains(x, z, 3);
                    }
                    reserved[at(x, z)] = occupied;
                }
            }
            // Road cells arrive packed with y 0, and each one reserves a 5x5 square around itself.
            for (long key : landscape.roadCells()) {
                BlockPos pos = BlockPos.m_122022_(key);
                reserve(pos.m_123341_(), pos.m_123343_(), 2);
            }
        }

        /**
         * Marks the (2*radius+1)^2 square clipped to the plot. Radius 0 marks a single cell.
         */
        void reserve(int x, int z, int radius) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    if (in(x + dx, z + dz)) reserved[at(x + dx, z + dz)] = true;
                }
            }
        }

        /**
         * True only if every cell of the square is land and unreserved. A square reaching off the
         * plot fails, because `land` is false there.
         */
        boolean free(int x, int z, int radius) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    int xx = x + dx, zz = z + dz;
                    if (!land(xx, zz) || reserved[at(xx, zz)]) return false;
                }
            }
            return true;
        }

        int y(int x, int z) { return ground(landscape.halfHeights(), x, z); }

        /**
         * Puts the container one above the surface with a random facing, and the barrel variant
         * sets a different facing property. The loot seed mixes the cave seed with the rotated
         * packed position. It then reserves a 7x7 square.
         */
        void chest(int x, int z, boolean barrel) {
            BlockPos pos = new BlockPos(x, y(x, z) + 1, z);
            Direction face = Direction.m_122407_(random.nextInt(4));
            BlockState state = barrel
                    ? Blocks.f_50618_.m_49966_().m_61124_(BlockStateProperties.f_61372_, face)
                    : Blocks.f_50087_.m_49966_().m_61124_(BlockStateProperties.f_61374_, face);
            blocks.put(pos.m_121878_(), state);
            loot.put(pos.m_121878_(), seed ^ Long.rotateLeft(pos.m_121878_(), 23) ^ 0x3361007L);
            reserve(x, z, 3);
        }

        void containers() {
            // The centre container skips `free`, since the entry square is already reserved. With
            // the plateau at 96 it lands at y 97.
            chest(0, 0, false);
            for (int band = 1; band < LOOT_BANDS.length; band++) {
                int placed = 0;
                for (int attempt = 0; attempt < 3000 && placed < 2; attempt++) {
                    int high = LOOT_BANDS[band];
                    // Coordinates fall in [-high, high-1]. For band 1 (high 16) that is -16 to 15,
                    // and points inside the band-0 region of 8 are rejected.
                    int x = random.nextInt(high * 2) - high;
                    int z = random.nextInt(high * 2) - high;
                    if (DongtianRules.inside(0, LOOT_BANDS[band - 1], x + .5, z + .5)) continue;
                    if (!free(x, z, 1)) continue;
                    // The first container of a band is a chest and the second a barrel.
                    chest(x, z, placed == 1);
                    placed++;
                }
                // Fewer than two sites after 3000 draws aborts the whole compile.
                if (placed != 2) {
                    throw new IllegalStateException("No supported loot sites in band " + band);
                }
            }
        }

        void trees() {
            // Aims for 48 to 72 trees. Running out of the 2400 attempts just leaves fewer, with no
            // error.
            int wanted = 48 + random.nextInt(25);
            for (int attempt = 0; attempt < 2400 && trees.size() < wanted; attempt++) {
                int x = random.nextInt(240) - 120, z = random.nextInt(240) - 120;
                // Needs a clear 9x9 square of land, wider than the 5x5 slope check below.
                if (!free(x, z, 4)) continue;
                int floor = y(x, z), low = floor, high = floor;
                for (int dx = -2; dx <= 2; dx++) {
                    for (int dz = -2; dz <= 2; dz++) {
                        low = Math.min(low, y(x + dx, z + dz));
                        high = Math.max(high, y(x + dx, z + dz));
                    }
                }
                // Rejects sites whose 5x5 footprint spans more than one block of surface height.
                if (high - low > 1) continue;

                int type = random.nextInt(3);
                // Types 0 and 1 are 5 to 7 tall and type 2 is 7 to 9 tall.
                int height = (type == 2 ? 7 : 5) + random.nextInt(3);
                Block log = type == 0 ? Blocks.f_49999_
                        : type == 1 ? Blocks.f_50001_ : Blocks.f_50000_;
                Block leaves = type == 0 ? Blocks.f_50050_
                        : type == 1 ? Blocks.f_50052_ : Blocks.f_50051_;

                // Type 2 stacks layers from dy 2 to height+1 with radius (height+1-dy)/2 capped at
                // 3. For height 8 that gives radius 3 at dy 2, 2 at dy 5 and 0 at dy 8. The other
                // types use radius 2 below `height` and 1 from `height` up.
                for (int dy = type == 2 ? 2 : height - 3; dy <= height + 1; dy++) {
                    int radius = type == 2 ? Math.min(3, Math.max(0, (height + 1 - dy) / 2))
                            : dy >= height ? 1 : 2;
                    for (int dx = -radius; dx <= radius; dx++) {
                        for (int dz = -radius; dz <= radius; dz++) {
                            // Each corner of a ring is dropped on a coin flip.
                            if (radius > 0 && Math.abs(dx) == radius
                                    && Math.abs(dz) == radius && random.nextBoolean()) continue;
                            // The stored value is the Manhattan offset plus the rise above
                            // `height`, kept within 1 to 6. For example dx 2, dz 1 at dy height+1
                            // gives 4.
                            int distance = Math.min(6, Math.abs(dx) + Math.abs(dz)
                                    + Math.max(0, dy - height));
                            blocks.put(BlockPos.m_121882_(x + dx, floor + dy, z + dz), leaves
                                    .m_49966_()
                                    .m_61124_(LeavesBlock.f_54418_, Math.max(1, distance)));
                        }
                    }
                }
                // The trunk is written after the leaves so that it overwrites leaf cells in its
                // own column.
                for (int dy = 1; dy <= height; dy++) {
                    blocks.put(BlockPos.m_121882_(x, floor + dy, z), log.m_49966_());
                }
                trees.add(new BlockPos(x, floor + 1, z));
                reserve(x, z, 4);
            }
        }

        void plants() {
            Block[] flowers = {
                    Blocks.f_50111_, Blocks.f_50112_, Blocks.f_50115_, Blocks.f_50120_,
                    Blocks.f_50121_, Blocks.f_50114_, Blocks.f_50118_,
                    Blocks.f_50119_
            };
            // Runs 3000 draws with no target, and cells already taken are skipped. Rolls 0-64 give
            // the first block (65%), 65-79 the second (15%), 80-98 a random flower (19%) and 99
            // the last (1%).
            for (int n = 0; n < 3000; n++) {
                int x = random.nextInt(246) - 123, z = random.nextInt(246) - 123;
                if (!free(x, z, 0)) continue;
                int roll = random.nextInt(100);
                Block block = roll < 65 ? Blocks.f_50034_
                        : roll < 80 ? Blocks.f_50035_
                        : roll < 99 ? flowers[random.nextInt(flowers.length)] : Blocks.f_50133_;
                BlockPos pos = new BlockPos(x, y(x, z) + 1, z);
                blocks.put(pos.m_121878_(), block.m_49966_());
                plants.add(pos);
                // Radius 0 lets decorations sit side by side.
                reserve(x, z, 0);
            }

            Block[] herbs = {
                    ModBlocks.SPIRIT_GATHERING_FLOWER.get(), ModBlocks.CLEAR_HEART_ORCHID.get(),
                    ModBlocks.FLAME_PEPPER.get(), ModBlocks.SPRING_RETURN_HERB.get(),
                    ModBlocks.WIND_FEATHER_GRASS.get(), ModBlocks.EARTH_MARROW_GINSENG.get(),
                    ModBlocks.BLOOD_GANODERMA.get(), ModBlocks.GOLDEN_CHRYSANTHEMUM.get(),
                    ModBlocks.YOUTH_BLOOM.get(), ModBlocks.YINYANG_FLOWER.get(),
                    ModBlocks.SNOW_SOUL_LOTUS.get(), ModBlocks.NETHERWORLD_BLOOM.get()
            };
            // Places 24 to 36 mature herbs, each needing a clear 3x3 of land that the earlier
            // decorations have not taken. Each herb then reserves 5x5, so no two herbs are closer
            // than 3 cells on both axes.
            int placed = 0, wanted = 24 + random.nextInt(13);
            for (int n = 0; n < 2000 && placed < wanted; n++) {
                int x = random.nextInt(240) - 120, z = random.nextInt(240) - 120;
                if (!free(x, z, 1)) continue;
                BlockPos pos = new BlockPos(x, y(x, z) + 1, z);
                blocks.put(pos.m_121878_(), herbs[random.nextInt(herbs.length)]
                        .m_49966_().m_61124_(SpiritPlantCropBlock.AGE, 3));
                plants.add(pos);
                reserve(x, z, 2);
                placed++;
            }
        }

        Result build() {
            // The order matters: containers claim sites first and can throw, then trees and plants
            // fill what is left.
            containers();
            trees();
            plants();
            // The maps are wrapped read-only, but the heights array is passed through as is.
            return new Result(Collections.unmodifiableMap(blocks), landscape.halfHeights(),
                    landscape.lifts(), Collections.unmodifiableMap(loot),
                    List.copyOf(trees), List.copyOf(plants));
        }
    }
}
