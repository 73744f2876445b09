/*
 * Grows one tree of a given wood as a world-generation feature. grow checks the site, then builds
 * an ordered plan from positions to block states: a straight trunk, then a layout of branch logs
 * and leaf crowns chosen by the wood name, several shaped by crown. A breadth-first pass from the
 * logs gives each planned leaf a distance value and drops leaves that are too far away. The plan
 * is written only if every planned position passes the site check, so a tree is placed whole or
 * not at all, and the feature entry point adds roots only after a successful grow.
 */
package com.teldavo.cultivation.worldgen.lingjie;

import com.teldavo.cultivation.city.CityTerrain;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

public final class LingjieTreeFeature extends Feature<NoneFeatureConfiguration> {
    private final String wood;
    /**
     * When true, a successful placement is followed by LingjieVistaDecoration.roots at the same
     * origin; the one-argument constructor leaves it false.
     */
    private final boolean roots;

    public LingjieTreeFeature(String wood) {
        this(wood, false);
    }

    public LingjieTreeFeature(String wood, boolean roots) {
        super(NoneFeatureConfiguration.f_67815_);
        this.wood = wood;
        this.roots = roots;
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        boolean grown = grow(context.m_159774_(), context.m_159777_(), context.m_225041_(), wood);
        // Roots are added only when grow reported success, so an aborted tree leaves no roots
        // behind.
        if (grown && roots) {
            LingjieVistaDecoration.roots(context.m_159774_(), context.m_159777_(), context.m_225041_());
        }
        return grown;
    }

    /**
     * A position counts as replaceable only if the first check on m_60819_ passes and at least one
     * of the four alternatives holds.
     */
    private static boolean soft(BlockState state) {
        return state.m_60819_().m_76178_()
                && (state.m_60795_() || state.m_204336_(BlockTags.f_278411_)
                || state.m_60734_() instanceof BushBlock || state.m_204336_(BlockTags.f_13035_));
    }

    public static boolean grow(WorldGenLevel level, BlockPos pos, RandomSource random, String wood) {
        // The origin must not be vetoed by CityTerrain, its chunk (block coordinates shifted right
        // by 4, i.e. divided by 16) must pass m_7232_, and the block below must carry the
        // f_144274_ tag.
        if (CityTerrain.preventsTree(level, pos)) return false;
        if (!level.m_7232_(pos.m_123341_() >> 4, pos.m_123343_() >> 4)
                || !level.m_8055_(pos.m_7495_()).m_204336_(BlockTags.f_144274_)) {
            return false;
        }
        BlockState log = LingjieContent.block(wood + "_log").m_49966_();
        BlockState leaf = LingjieContent.block(wood + "_leaves").m_49966_();
        // Insertion order is kept so blocks are written in the order planned. put overwrites,
        // letting branch logs replace leaves, while putIfAbsent never replaces a trunk, branch or
        // earlier leaf.
        Map<BlockPos, BlockState> plan = new LinkedHashMap<>();
        // Woods not listed here (including gold_ginkgo, cinnabar_maple and jade_willow) use the
        // shorter default height; a wood matching none of the branches below gets a bare trunk.
        int trunk = switch (wood) {
            case "cloud_pine" -> 9 + random.m_188503_(5);
            case "violet_cedar", "frost_birch" -> 9 + random.m_188503_(3);
            default -> 6 + random.m_188503_(3);
        };
        for (int y = 0; y < trunk; y++) {
            plan.put(pos.m_6630_(y), log);
        }
        if (wood.equals("cloud_pine")) {
            for (int y = 3; y <= trunk; y += 2) {
                // Leaf rings sit on every second trunk height from 3; the rings above trunk - 3
                // narrow to radius 1. With trunk 10, rings fall at 3, 5, 7 and 9, and only the one
                // at 9 has radius 1.
                int r = y > trunk - 3 ? 1 : 3;
                for (int dx = -r; dx <= r; dx++) {
                    for (int dz = -r; dz <= r; dz++) {
                        // For r = 3 the test allows dx² + dz² <= 10, so (3,1) is inside while
                        // (3,2), at 13, is not; each candidate is also skipped on a random draw.
                        if (dx * dx + dz * dz <= r * r + 1 && random.m_188503_(14) != 0) {
                            plan.putIfAbsent(pos.m_7918_(dx, y, dz), leaf);
                            // Cells strictly inside the diamond |dx| + |dz| < r get a second leaf
                            // one block higher, thickening the middle of each ring.
                            if (Math.abs(dx) + Math.abs(dz) < r) {
                                plan.putIfAbsent(pos.m_7918_(dx, y + 1, dz), leaf);
                            }
                        }
                    }
                }
            }
            // The tip leaf sits at trunk + 1, one block above the highest log at trunk - 1.
            plan.put(pos.m_6630_(trunk + 1), leaf);
        } else if (wood.equals("jade_willow")) {
            // Four straight arms three blocks long at trunk - 2, each log turned to the axis of
            // its direction.
            for (Direction dir : Direction.Plane.HORIZONTAL) {
                for (int i = 1; i <= 3; i++) {
                    plan.put(pos.m_6630_(trunk - 2).m_5484_(dir, i),
                            log.m_61124_(RotatedPillarBlock.f_55923_, dir.m_122434_()));
                }
            }
            for (int x = -4; x <= 4; x++) {
                for (int z = -4; z <= 4; z++) {
                    int n = x * x + z * z;
                    if (n <= 20) {
                        // The canopy covers the disc x² + z² <= 20 and is one block lower past 10.
                        // For example, (3,1) gives 10, staying at trunk height with a second
                        // layer, while (4,2) gives 20 and drops to trunk - 1 with a single layer.
                        int top = trunk - (n > 10 ? 1 : 0);
                        plan.putIfAbsent(pos.m_7918_(x, top, z), leaf);
                        if (n < 12) plan.putIfAbsent(pos.m_7918_(x, top + 1, z), leaf);
                        // Cells with n of 10 or more may hang a column of leaves downward from
                        // just below their canopy leaf, its length set by a random draw.
                        if (n >= 10 && random.m_188503_(3) != 0) {
                            int drop = top - 2 - random.m_188503_(3);
                            for (int y = top - 1; y >= drop; y--) {
                                plan.putIfAbsent(pos.m_7918_(x, y, z), leaf);
                            }
                        }
                    }
                }
            }
        } else if (wood.equals("gold_ginkgo") || wood.equals("cinnabar_maple")) {
            boolean gold = wood.equals("gold_ginkgo");
            crown(plan, pos.m_6630_(trunk), leaf, gold ? 3 : 2, 1, random);
            for (Direction dir : Direction.Plane.HORIZONTAL) {
                int length = 2 + random.m_188503_(2);
                // Each branch starts near the trunk top and rises one block every two steps
                // outward (start + i / 2). For length 3, the log at i = 1 is at start and those at
                // i = 2 and 3 are at start + 1.
                int start = trunk - 3 + random.m_188503_(2);
                for (int i = 1; i <= length; i++) {
                    plan.put(pos.m_6630_(start + i / 2).m_5484_(dir, i),
                            log.m_61124_(RotatedPillarBlock.f_55923_, dir.m_122434_()));
                }
                // The side crown is centred one block above the branch's midpoint height at its
                // outer end.
                crown(plan, pos.m_6630_(start + length / 2 + 1).m_5484_(dir, length), leaf,
                        gold ? 3 : 2, gold ? 1 : 2, random);
            }
        } else if (wood.equals("frost_birch")) {
            crown(plan, pos.m_6630_(trunk), leaf, 2, 2, random);
            for (Direction dir : Direction.Plane.HORIZONTAL) {
                // One horizontal log per side, a few blocks below the top, carries a small crown
                // two blocks out and one block up.
                int y = trunk - 4 + random.m_188503_(2);
                plan.put(pos.m_6630_(y).m_121945_(dir), log.m_61124_(RotatedPillarBlock.f_55923_, dir.m_122434_()));
                crown(plan, pos.m_6630_(y + 1).m_5484_(dir, 2), leaf, 2, 1, random);
            }
        } else if (wood.equals("violet_cedar")) {
            for (int y = 3; y <= trunk; y += 3) {
                // Tiers every third block from height 3; tiers within two blocks of the top reach
                // one block, lower ones two, and each arm ends in a crown sized to its reach.
                int reach = y >= trunk - 2 ? 1 : 2;
                for (Direction dir : Direction.Plane.HORIZONTAL) {
                    for (int i = 1; i <= reach; i++) {
                        plan.put(pos.m_6630_(y).m_5484_(dir, i), log.m_61124_(RotatedPillarBlock.f_55923_, dir.m_122434_()));
                    }
                    crown(plan, pos.m_6630_(y + 1).m_5484_(dir, reach), leaf, reach, 1, random);
                }
            }
            crown(plan, pos.m_6630_(trunk), leaf, 1, 2, random);
        }
        // Breadth-first distance from the nearest log; leaves out of reach are dropped
        Map<BlockPos, Integer> distance = new HashMap<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        // All logs, trunk and branches alike, seed the queue at distance 0, so the search yields
        // each leaf's shortest distance to any log.
        plan.forEach((p, state) -> {
            if (state.m_60713_(log.m_60734_())) {
                distance.put(p, 0);
                queue.add(p);
            }
        });
        while (!queue.isEmpty()) {
            BlockPos at = queue.remove();
            int next = distance.get(at) + 1;
            // Nothing is expanded past distance 6, so kept leaves hold distances 1 to 6.
            if (next > 6) continue;
            for (Direction dir : Direction.values()) {
                BlockPos neighbor = at.m_121945_(dir);
                // The search moves only through planned leaf positions, so a leaf connected to a
                // log only through air or non-leaf blocks is never reached.
                if (!distance.containsKey(neighbor) && plan.get(neighbor) != null
                        && plan.get(neighbor).m_60713_(leaf.m_60734_())) {
                    distance.put(neighbor, next);
                    queue.add(neighbor);
                }
            }
        }
        plan.entrySet().removeIf(entry -> entry.getValue().m_60713_(leaf.m_60734_())
                && !distance.containsKey(entry.getKey()));
        // Each surviving leaf stores its distance in LeavesBlock.f_54418_; logs are left
        // unchanged.
        plan.replaceAll((p, state) -> state.m_60713_(leaf.m_60734_())
                ? state.m_61124_(LeavesBlock.f_54418_, distance.get(p)) : state);
        // Every planned position must be inside height limits, in a chunk passing m_7232_, and
        // soft; any failure aborts the whole tree before anything is written.
        for (BlockPos p : plan.keySet()) {
            if (!level.m_151570_(p) && level.m_7232_(p.m_123341_() >> 4, p.m_123343_() >> 4)
                    && soft(level.m_8055_(p))) {
                continue;
            }
            return false;
        }
        plan.forEach((p, state) -> level.m_7731_(p, state, 2));
        return true;
    }

    /**
     * Fills an ellipsoid of leaves around center without overwriting anything already planned; the
     * vertical term is divided by (vertical + 1)², making the crown flatter than its height bound
     * suggests.
     */
    private static void crown(Map<BlockPos, BlockState> plan, BlockPos center, BlockState leaf,
                              int radius, int vertical, RandomSource random) {
        for (int y = -vertical; y <= vertical; y++) {
            for (int x = -radius; x <= radius; x++) {
                for (int z = -radius; z <= radius; z++) {
                    double shape = (double) (x * x + z * z) / (radius * radius)
                            + (double) (y * y) / ((vertical + 1) * (vertical + 1));
                    // Cells under 0.75 are always filled, and cells from 0.75 to 1.2 are filled
                    // unless a random draw hits 0. With radius 2 and vertical 1, (2,0,0) scores
                    // 1.0 and is random, while (2,1,0) scores 1.25 and is excluded.
                    if (shape <= 1.2 && (shape < 0.75 || random.m_188503_(9) != 0)) {
                        plan.putIfAbsent(center.m_7918_(x, y, z), leaf);
                    }
                }
            }
        }
    }
}
