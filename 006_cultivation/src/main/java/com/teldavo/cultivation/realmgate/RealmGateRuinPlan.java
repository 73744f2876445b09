/*
 * Builds an in-memory block layout for a ruined gate site, keyed by positions relative to an
 * origin whose floor layer is y 0. The constructor lays an eroded floor, then either a flat altar
 * ring (variant 2) or an upright arch (any other variant), then pillars, lamps and rubble, and
 * finally a chest. Every put goes into one map, so a later put replaces an earlier state at the
 * same position. All random-looking choices come from mixing the seed with a packed position, so
 * the same variant and seed always give the same layout. Static helpers rotate positions and map a
 * turn count to a Rotation.
 */
package com.teldavo.cultivation.realmgate;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;

public final class RealmGateRuinPlan {
    /**
     * A LinkedHashMap keeps build order for anyone iterating blocks(); re-putting an existing
     * position changes its state but keeps the key's original slot.
     */
    private final Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();
    private final long seed;
    private final int variant;

    public RealmGateRuinPlan(int variant, long seed) {
        this.variant = variant;
        this.seed = seed;
        floor();
        // The floor goes first so that later structure and decoration puts replace floor cells,
        // and the chest is put last so nothing replaces it.
        if (variant == 2) altar(); else upright();
        decorations();
        put(7, 1, 3, Blocks.f_50087_.m_49966_().m_61124_(ChestBlock.f_51478_, Direction.SOUTH));
    }

    public Map<BlockPos, BlockState> blocks() {
        return Collections.unmodifiableMap(blocks);
    }

    public BlockPos core() {
        // These match where altar() and upright() put the core block: on the altar's south rim, or
        // at the base of the arch.
        return variant == 2 ? new BlockPos(0, 1, 4) : new BlockPos(0, 1, -2);
    }

    public BlockPos chest() {
        return new BlockPos(7, 1, 3);
    }

    // Columns around the chest and the gate footprint always keep their floor.
    public boolean fixedColumn(int x, int z) {
        // Example: in variant 0, (6,-4) lies in the band |x| <= 6, -4 <= z <= 0 and is fixed, and
        // (8,3) is fixed because it is within one column of the chest at (7,3).
        return Math.abs(x - 7) <= 1 && Math.abs(z - 3) <= 1
                || (variant == 2
                        ? Math.abs(x) <= 5 && Math.abs(z) <= 5
                        : Math.abs(x) <= 6 && z >= -4 && z <= 0);
    }

    // SplitMix64-style bit mixer.
    public static long mix(long value) {
        // The arithmetic wraps in 64 bits, so the result may be negative; callers bucket it with
        // floorMod, which still yields non-negative values.
        value = (value ^ (value >>> 30)) * -4658895280553007687L;
        value = (value ^ (value >>> 27)) * -7723592293110705685L;
        return value ^ (value >>> 31);
    }

    // Rotates a position by quarter turns about the Y axis.
    public static BlockPos rotate(BlockPos pos, int turn) {
        // turn & 3 reduces any int, including negatives, to 0..3, so turn -1 acts as 3; case 1
        // maps (x, y, z) to (-z, y, x), e.g. (7,1,3) becomes (-3,1,7).
        return switch (turn & 3) {
            case 1 -> new BlockPos(-pos.m_123343_(), pos.m_123342_(), pos.m_123341_());
            case 2 -> new BlockPos(-pos.m_123341_(), pos.m_123342_(), -pos.m_123343_());
            case 3 -> new BlockPos(pos.m_123343_(), pos.m_123342_(), -pos.m_123341_());
            default -> pos;
        };
    }

    public static Rotation rotation(int turn) {
        // Picks Rotation's constant by declaration order, using the same 0..3 reduction as
        // rotate().
        return Rotation.values()[turn & 3];
    }

    private void put(int x, int y, int z, Block block) {
        put(x, y, z, block.m_49966_());
    }

    private void put(int x, int y, int z, BlockState state) {
        blocks.put(new BlockPos(x, y, z), state);
    }

    private Block stone(int x, int z) {
        // weather falls in 0..10: values 0-1 (2 of 11) give the first block, 2-3 the second, and
        // 4-10 (7 of 11) the third; the packed key uses y 0, so a column gets the same block at
        // any height.
        int weather = Math.floorMod(mix(seed ^ new BlockPos(x, 0, z).m_121878_()), 11);
        return weather < 2 ? Blocks.f_50223_ : weather < 4 ? Blocks.f_50224_ : Blocks.f_50222_;
    }

    private void floor() {
        for (int x = -9; x <= 9; x++) for (int z = -8; z <= 8; z++) {
            // floorDiv halves both coordinates so 2x2 groups of columns share one erosion value (x
            // -2 and -1 both give -1); y 91 keeps these keys distinct from stone()'s y 0 keys.
            long patch = mix(seed ^ new BlockPos(Math.floorDiv(x, 2), 91, Math.floorDiv(z, 2)).m_121878_());
            int erosion = Math.floorMod(patch, 7);
            boolean fixed = fixedColumn(x, z);
            // A non-fixed column is dropped if its Manhattan distance exceeds 11 plus half the
            // erosion (11..14) or if erosion is 0..2. Example: erosion 5 gives a limit of 13, so
            // (9,4) at distance 13 is kept. Fixed columns always get a block.
            if (!fixed && Math.abs(x) + Math.abs(z) > 11 + erosion / 2 || !fixed && erosion < 3) continue;
            // Erosion 0 makes grass only for fixed columns, because non-fixed ones with erosion
            // below 3 were skipped above.
            boolean grass = erosion == 0 || !fixed && erosion == 3;
            put(x, 0, z, grass ? Blocks.f_50440_ : stone(x, z));
        }
    }

    private void upright() {
        // Variant 0 is wider and shorter (radius 4, height 8); variant 1 is narrower and taller
        // (radius 3, height 9).
        int radius = variant == 0 ? 4 : 3;
        int height = variant == 0 ? 8 : 9;
        for (int y = 1; y <= height; y++) {
            // The top row narrows by one, so in variant 0 rows span x -4..4 while the top row at y
            // 8 spans -3..3.
            int width = radius - (y == height ? 1 : 0);
            for (int x = -width; x <= width; x++) {
                boolean edge = y == 1 || y == height || Math.abs(x) == width;
                put(x, y, -2, edge ? RealmGateContent.FRAME.get() : Blocks.f_50016_);
            }
        }
        // Overwrites the centre cell of the bottom frame row put just above.
        put(0, 1, -2, RealmGateContent.CORE.get().m_49966_().m_61124_(RealmGateBlock.FACING, Direction.SOUTH));
        for (int x = -2; x <= 2; x++) {
            // Skipping x 0 leaves the cells in front of and behind the core open.
            if (x == 0) continue;
            put(x, 1, -1, Blocks.f_50222_);
            put(x, 1, -3, Blocks.f_50222_);
            put(x, 1, 0, Blocks.f_50194_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.NORTH));
            put(x, 1, -4, Blocks.f_50194_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.SOUTH));
        }
        for (int side : new int[]{-1, 1}) {
            // Side pillars stand one column outside the frame: x ±5 for variant 0, ±4 for variant
            // 1.
            int x = side * (radius + 1);
            for (int y = 1; y <= height - 1; y++) {
                put(x, y, -2, y == 1 || y == height - 1 ? Blocks.f_50225_ : Blocks.f_152555_);
                if (variant == 1 && y <= 5) put(x, y, -3, Blocks.f_152589_);
            }
            put(x, height, -2, Blocks.f_152593_);
        }
        if (variant == 0) {
            for (int x = -6; x <= 6; x++) for (int z = -3; z <= -1; z++) {
                // Variant 0's roof covers rows z -3..-1 one above the frame, raised one more at x
                // ±6; the middle row is a full block and the outer rows are stairs facing inward.
                int y = height + 1 + (Math.abs(x) == 6 ? 1 : 0);
                put(x, y, z, z == -2 ? Blocks.f_152589_.m_49966_()
                        : Blocks.f_152590_.m_49966_()
                                .m_61124_(StairBlock.f_56841_, z == -3 ? Direction.SOUTH : Direction.NORTH));
            }
        } else {
            // Variant 1 instead gets a single cap row along z -2 at y 10, marked in the middle.
            for (int x = -4; x <= 4; x++) put(x, height + 1, -2,
                    x == 0 ? Blocks.f_152593_ : Blocks.f_152591_);
        }
    }

    private void altar() {
        for (int x = -4; x <= 4; x++) for (int z = -4; z <= 4; z++) {
            // Clips the 9x9 square to Manhattan distance 6; rim cells are those with a coordinate
            // of ±4 or a distance of exactly 6, so (3,3) is rim and (2,3) is interior.
            if (Math.abs(x) + Math.abs(z) > 6) continue;
            boolean edge = Math.abs(x) == 4 || Math.abs(z) == 4 || Math.abs(x) + Math.abs(z) == 6;
            put(x, 1, z, edge ? RealmGateContent.FRAME.get() : Blocks.f_50016_);
        }
        put(0, 1, 4, RealmGateContent.CORE.get().m_49966_().m_61124_(RealmGateBlock.FACING, Direction.SOUTH));
        // Steps sit at z 5, just outside the rim, with x 0 left open in front of the core.
        for (int x : new int[]{-2, -1, 1, 2}) {
            put(x, 1, 5, Blocks.f_50194_.m_49966_()
                    .m_61124_(StairBlock.f_56841_, Direction.NORTH));
        }
    }

    private void decorations() {
        // Each triple is x, z and shaft height; every variant gets four pillars.
        int[][] pillars = variant == 2
                ? new int[][]{{-6, -6, 5}, {6, -5, 3}, {-7, 5, 1}, {6, 6, 3}}
                : variant == 1
                        ? new int[][]{{-6, -6, 5}, {7, -5, 2}, {-7, 4, 2}, {6, 6, 1}}
                        : new int[][]{{-7, -5, 3}, {7, -6, 2}, {-6, 5, 1}, {8, 4, 2}};
        for (int[] pillar : pillars) {
            int x = pillar[0], z = pillar[1], height = pillar[2];
            // Writing a base block under each pillar and lamp keeps them supported even where
            // floor() dropped that column.
            put(x, 0, z, stone(x, z));
            for (int y = 1; y <= height; y++) {
                put(x, y, z, y == 1 ? Blocks.f_50225_ : Blocks.f_50379_);
            }
            put(x, height + 1, z, Blocks.f_50411_);
        }
        for (int[] lamp : new int[][]{{-4, 6}, {6, 1}}) {
            int x = lamp[0], z = lamp[1];
            put(x, 0, z, stone(x, z));
            put(x, 1, z, Blocks.f_50225_);
            put(x, 2, z, Blocks.f_50681_);
        }
        for (int[] rubble : new int[][]{{-9, -3}, {-8, -3}, {-8, -2}, {-9, 2}, {-8, 3},
                {9, -5}, {8, -4}, {8, -3}, {4, 7}, {3, 7}}) {
            int x = rubble[0], z = rubble[1];
            // Keys on seed plus a linear offset rather than a packed position; floorMod gives
            // 0..4, so roughly one spot in five is skipped.
            if (Math.floorMod(mix(seed + x * 239L + z * 71L), 5) == 0) continue;
            put(x, 0, z, stone(x, z));
            put(x, 1, z, stone(x, z));
            // Only z values divisible by 4 get a cap; in this list that is just (8,-4).
            if ((z & 3) == 0) put(x, 2, z, Blocks.f_50411_);
        }
    }
}
