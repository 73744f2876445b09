/*
 * Builds a whole tree or giant fungus as a plan mapping positions to block states. It then writes
 * the plan only if every planned position is inside build height, in an available chunk and
 * replaceable, so a failed check leaves the world untouched. Fungi are a straight stem under a
 * domed cap with crystal beneath. Trees need at least three ground roots, then get a trunk that
 * shifts sideways twice, two short branches and leaf clusters, whose log distances are computed
 * over the plan before writing. The static generate and soil are also used by the vegetation
 * feature, the spirit crop and the spirit plant item.
 */
package com.teldavo.cultivation.worldgen.mojie;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/** Mojie world trees: bent rooted trees or mushrooms with a cap and crystal underside.
 *  Leaves store their {@link LeavesBlock#f_54418_ distance} to the nearest log. */
public final class MojieTreeFeature extends Feature<NoneFeatureConfiguration> {
    private final boolean fungus;

    public MojieTreeFeature(boolean fungus) {
        super(NoneFeatureConfiguration.f_67815_);
        this.fungus = fungus;
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        // Delegates with this instance's fungus flag, and returns false when the ground check or
        // any planned position fails.
        return generate(ctx.m_159774_(), ctx.m_159777_(), ctx.m_225041_(), fungus);
    }

    public static boolean soil(BlockState state) {
        // Accepts a block tag, one vanilla block and the three Mojie ground blocks.
        return state.m_204336_(BlockTags.f_144274_) || state.m_60713_(Blocks.f_152544_)
                || state.m_60713_(MojieContent.LOAM.get())
                || state.m_60713_(MojieContent.MOSS.get())
                || state.m_60713_(MojieContent.SHALE.get());
    }

    private static boolean replaceable(BlockState state) {
        // Only fluid-free air, bush-type plants or existing Mojie leaves may be overwritten, so a
        // tree fails if any planned cell holds water or a solid block.
        return state.m_60819_().m_76178_()
                && (state.m_60795_() || state.m_60734_() instanceof BushBlock
                || state.m_60713_(MojieContent.LEAVES.get()));
    }

    /** True when the position is within build height and its chunk is available. */
    private static boolean loaded(WorldGenLevel level, BlockPos pos) {
        // Shifting x and z right by 4 turns block coordinates into chunk coordinates, e.g. x = -1
        // gives chunk -1 and x = 17 gives chunk 1.
        return pos.m_123342_() >= level.m_141937_() && pos.m_123342_() < level.m_151558_()
                && level.m_7232_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    public static boolean generate(WorldGenLevel level, BlockPos pos, RandomSource rng, boolean fungus) {
        if (!loaded(level, pos.m_7495_()) || !soil(level.m_8055_(pos.m_7495_()))) return false;
        // Insertion order is kept, so the check and write loops visit blocks in planning order,
        // and a later put on the same position replaces the earlier state.
        Map<BlockPos, BlockState> plan = new LinkedHashMap<>();
        if (fungus) {
            int height = 4 + rng.m_188503_(5);
            for (int y = 0; y < height; y++) plan.put(pos.m_6630_(y), MojieContent.LOG.get().m_49966_());
            for (int dx = -3; dx <= 3; dx++) for (int dz = -3; dz <= 3; dz++) {
                int d2 = dx * dx + dz * dz;
                // Cells with squared distance above 11 lie outside the cap disc, and those above 5
                // form an outer ring one block lower, giving a dome. With height 6, the inner cap
                // sits at y 6 and the ring at y 5.
                if (d2 > 11) continue;
                int y = d2 > 5 ? height - 1 : height;
                plan.put(pos.m_7918_(dx, y, dz), MojieContent.CAP.get().m_49966_());
                // The nine cells with squared distance 0, 1 or 2 get crystal one below the cap. At
                // the centre this replaces the planned top stem log.
                if (d2 < 3) plan.put(pos.m_7918_(dx, y - 1, dz), MojieContent.CRYSTAL.get().m_49966_());
            }
        } else {
            // Roots go into the plan first, and with fewer than three usable roots the tree is
            // abandoned.
            if (!roots(level, pos, rng, plan)) return false;
            // Trunk height is 7 to 12, and bend picks the sideways direction.
            int height = 7 + rng.m_188503_(6);
            int bend = rng.m_188499_() ? 1 : -1;
            // Whether the shape is mirrored across the diagonal (x and z swapped).
            boolean oneByOne = rng.m_188499_();
            for (int y = 0; y < height; y++) {
                // Example with height 9: y 0-3 sit at (0,0), y 4-6 at (bend,0) and y 7-8 at
                // (bend,bend).
                int x = y > height / 3 ? bend : 0;
                int z = y > height * 2 / 3 ? bend : 0;
                wood(plan, pos, x, y, z, oneByOne);
                // On the first row after each shift, an extra log at the previous column keeps the
                // trunk face-connected. For height 9 these are (0,4,0) and (bend,7,0).
                if (y == height / 3 + 1) wood(plan, pos, 0, y, z, oneByOne);
                if (y == height * 2 / 3 + 1) wood(plan, pos, x, y, 0, oneByOne);
            }
            for (int side : new int[]{-1, 1}) {
                // The negative-side branch starts five below the top and the positive one three
                // below. Each climbs diagonally for two steps, with an extra log on the inner side
                // at each new height. Each ends in a leaf cluster one above its tip.
                int base = height - 5 + (side > 0 ? 2 : 0);
                for (int step = 0; step <= 2; step++) {
                    wood(plan, pos, side * step, base + step, 0, oneByOne);
                    if (step > 0) wood(plan, pos, side * (step - 1), base + step, 0, oneByOne);
                }
                foliage(plan, pos, side * 2, base + 3, 0, oneByOne, rng);
            }
            // The crown is centred on the top of the shifted trunk column.
            foliage(plan, pos, bend, height, bend, oneByOne, rng);
            // Shortest orthogonal BFS distance from each leaf to the wood; leaves
            // farther than 6 keep the default 7.
            ArrayDeque<BlockPos> queue = new ArrayDeque<>();
            Map<BlockPos, Integer> distance = new HashMap<>();
            // Every log, roots and branches included, seeds the search at distance 0.
            plan.forEach((p, s) -> {
                if (s.m_60713_(MojieContent.LOG.get())) { queue.add(p); distance.put(p, 0); }
            });
            while (!queue.isEmpty()) {
                BlockPos cur = queue.remove();
                int next = distance.get(cur) + 1;
                // Leaves are reached only through other leaves, and no leaf is given a distance
                // above 6.
                if (next > 6) continue;
                for (Direction dir : Direction.values()) {
                    BlockPos np = cur.m_121945_(dir);
                    BlockState state = plan.get(np);
                    if (state != null && state.m_60713_(MojieContent.LEAVES.get())
                            && !distance.containsKey(np)) {
                        distance.put(np, next);
                        queue.add(np);
                    }
                }
            }
            // Leaves the search never reached get 7.
            plan.replaceAll((p, s) -> s.m_60713_(MojieContent.LEAVES.get())
                    ? s.m_61124_(LeavesBlock.f_54418_, distance.getOrDefault(p, 7)) : s);
        }
        // Every position is checked before any write, so a tree is placed whole or not at all.
        for (var entry : plan.entrySet())
            if (!loaded(level, entry.getKey()) || !replaceable(level.m_8055_(entry.getKey()))) return false;
        // Flag 2 sends each change to clients without neighbour updates.
        for (var entry : plan.entrySet()) level.m_7731_(entry.getKey(), entry.getValue(), 2);
        return true;
    }

    /** Lays up to four roots outward from the trunk along the ground; succeeds when
     *  at least three of them could start. */
    private static boolean roots(WorldGenLevel level, BlockPos pos, RandomSource rng,
                                 Map<BlockPos, BlockState> plan) {
        int laid = 0;
        Direction[] dirs = {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST};
        // The four sides are visited in order from a random starting side.
        int offset = rng.m_188503_(4);
        for (int i = 0; i < 4; i++) {
            Direction dir = dirs[(offset + i) % 4];
            // Each root may turn left or right once. With turnAt 2, only the third step, when
            // length is 3, uses the turn.
            Direction turn = rng.m_188499_() ? dir.m_122427_() : dir.m_122428_();
            int length = 2 + rng.m_188503_(2);
            int turnAt = 2;
            BlockPos prev = pos;
            boolean any = false;
            for (int step = 1; step <= length; step++) {
                Direction moving = step > turnAt ? turn : dir;
                BlockPos base = prev.m_121945_(moving);
                BlockPos best = null;
                // Each step tries level, then one up, then one down. It takes the first cell that
                // stays within 3 horizontally and 2 vertically of the trunk base, is replaceable
                // and sits on soil.
                for (int dy : new int[]{0, 1, -1}) {
                    BlockPos q = base.m_7918_(0, dy, 0);
                    if (Math.abs(q.m_123341_() - pos.m_123341_()) <= 3
                            && Math.abs(q.m_123343_() - pos.m_123343_()) <= 3
                            && Math.abs(q.m_123342_() - pos.m_123342_()) <= 2
                            && loaded(level, q) && loaded(level, q.m_7495_())
                            && replaceable(level.m_8055_(q))
                            && soil(level.m_8055_(q.m_7495_()))) {
                        best = q;
                        break;
                    }
                }
                // A blocked step ends this root but keeps the steps already planned.
                if (best == null) break;
                // Rising step: a log above the previous root bridges the gap.
                if (best.m_123342_() > prev.m_123342_()) {
                    BlockPos under = prev.m_7494_();
                    if (!loaded(level, under) || !replaceable(level.m_8055_(under))) break;
                    plan.put(under, MojieContent.LOG.get().m_49966_());
                } else if (best.m_123342_() < prev.m_123342_()) {
                    // Falling step: a log above the new root bridges the gap.
                    BlockPos under = best.m_7494_();
                    if (!loaded(level, under) || !replaceable(level.m_8055_(under))) break;
                    plan.put(under, MojieContent.LOG.get().m_49966_());
                }
                // Root logs lie along the step's axis; for example, a step moving EAST gets the x
                // axis.
                plan.put(best, MojieContent.LOG.get().m_49966_()
                        .m_61124_(RotatedPillarBlock.f_55923_, moving.m_122434_()));
                prev = best;
                any = true;
            }
            if (any) laid++;
        }
        // A root counts if it planned at least one step. Its logs stay in the plan even when this
        // returns false, but the caller then abandons the whole plan.
        return laid >= 3;
    }

    /** Plans a log at the offset, with x and z swapped when mirrored. */
    private static void wood(Map<BlockPos, BlockState> plan, BlockPos pos,
                             int dx, int dy, int dz, boolean single) {
        plan.put(pos.m_7918_(single ? dz : dx, dy, single ? dx : dz),
                MojieContent.LOG.get().m_49966_());
    }

    private static void foliage(Map<BlockPos, BlockState> plan, BlockPos pos,
                                int ax, int ay, int az, boolean single, RandomSource rng) {
        for (int x = -3; x <= 3; x++) for (int z = -3; z <= 3; z++)
            for (int y = ay - 1; y <= ay + 2; y++) {
                // Keeps cells within Manhattan distance 3 of the anchor, from one below it to two
                // above. x and z only run over -3..3 around the trunk base, so a cluster anchored
                // at x 2 is cut off past x 3.
                if (Math.abs(x - ax) + Math.abs(z - az) + Math.abs(y - ay) > 3) continue;
                // About one cell in twelve is left empty.
                if (rng.m_188503_(12) == 0) continue;
                // putIfAbsent keeps any log or earlier leaf already planned there.
                plan.putIfAbsent(pos.m_7918_(single ? z : x, y, single ? x : z),
                        MojieContent.LEAVES.get().m_49966_());
            }
    }
}
