/*
 * Plans and places a small tree of axis-rotated logs: a short upright trunk, one or two horizontal
 * branch logs, and sometimes one more offset log. createPlan turns an origin and a random source
 * into an ordered list of PlannedLog entries. placePlannedTree checks that plan against the
 * ground, the build height, a 3×3×3 tag scan and a caller-supplied write predicate before writing
 * anything. It then writes the logs in plan order and restores earlier states if a write fails.
 * World generation and the game-test helpers share this path, so a seeded random gives the same
 * plan in both.
 */
package com.teldavo.cultivation.worldgen;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.TreeFeature;
import net.minecraft.world.level.levelgen.feature.configurations.BlockStateConfiguration;

public final class BrokenThunderTreeFeature extends Feature<BlockStateConfiguration> {
    /**
     * Trunk height is MIN_TRUNK_HEIGHT plus a draw below TRUNK_HEIGHT_VARIATION, so the trunk is
     * 3, 4 or 5 logs.
     */
    private static final int MIN_TRUNK_HEIGHT = 3;
    private static final int TRUNK_HEIGHT_VARIATION = 3;
    private static final Direction[] HORIZONTAL_DIRECTIONS = {
            Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST
    };

    public BrokenThunderTreeFeature(Codec<BlockStateConfiguration> codec) {
        super(codec);
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<BlockStateConfiguration> context) {
        WorldGenLevel level = context.m_159774_();
        // The level's own writability check is passed in as the predicate. A false result means
        // nothing was kept, and it also skips the stone roll below.
        boolean placed = placePlannedTree(level, context.m_159777_(), context.m_225041_(),
                context.m_159778_().f_67547_, level::m_180807_);
        // The && short-circuits, so the 1-in-1000 draw is taken from the same random only after a
        // tree was placed. The stone goes two blocks along +X from the origin, at the origin's
        // height.
        if (placed && context.m_225041_().m_188503_(1_000) == 0) {
            BlockPos stonePos = context.m_159777_().m_7918_(2, 0, 0);
            if (level.m_180807_(stonePos)) {
                TribulationStoneFeature.placeStone(level, stonePos);
            }
        }
        return placed;
    }

    /**
     * The fresh seeded random makes a given seed produce the same plan that planForGameTest
     * returns for that seed. Here the level's m_46805_ serves as the write check.
     */
    public static boolean placeForGameTest(ServerLevel level, BlockPos origin, BlockState logState, long seed) {
        return placePlannedTree(level, origin, RandomSource.m_216335_(seed), logState, level::m_46805_);
    }

    public static List<PlannedLog> planForGameTest(BlockPos origin, long seed) {
        // List.copyOf returns an unmodifiable copy, so callers can't change the plan they inspect.
        return List.copyOf(createPlan(origin, RandomSource.m_216335_(seed)));
    }

    public static boolean planFitsBuildHeightForGameTest(BlockPos origin, long seed, int minBuildHeight, int maxBuildHeight) {
        return fitsBuildHeight(createPlan(origin, RandomSource.m_216335_(seed)), minBuildHeight, maxBuildHeight);
    }

    private static boolean placePlannedTree(LevelAccessor level, BlockPos origin, RandomSource random,
                                            BlockState logState, Predicate<BlockPos> canWrite) {
        // The log state must carry the axis property because each log is set with its own axis
        // below. The block under the origin must also match the checked tag.
        if (!logState.m_61138_(RotatedPillarBlock.f_55923_) || !level.m_8055_(origin.m_7495_()).m_204336_(BlockTags.f_144274_)) return false;
        List<PlannedLog> plan = createPlan(origin, random);
        // Every check runs before any write, so a rejected plan leaves the world untouched.
        if (!fitsBuildHeight(plan, level.m_141937_(), level.m_151558_())) return false;
        if (hasNearbyLeaves(level, plan)) return false;
        for (PlannedLog planned : plan) {
            // Each position must pass both the caller's predicate and the tree-position check, and
            // a single failure rejects the whole tree.
            if (!canWrite.test(planned.pos()) || !TreeFeature.m_67272_(level, planned.pos())) return false;
        }
        // Original states are captured in plan order, so index i of originals matches plan entry i
        // during rollback.
        List<BlockState> originals = plan.stream().map(planned -> level.m_8055_(planned.pos())).toList();
        for (int index = 0; index < plan.size(); index++) {
            PlannedLog planned = plan.get(index);
            if (!level.m_7731_(planned.pos(), logState.m_61124_(RotatedPillarBlock.f_55923_, planned.axis()), 2)) {
                // Rollback starts at the failed index itself and walks back to 0, restoring every
                // entry up to that point. Flag 2 is used for both the writes and the restores.
                for (int rollback = index; rollback >= 0; rollback--) level.m_7731_(plan.get(rollback).pos(), originals.get(rollback), 2);
                return false;
            }
        }
        return true;
    }

    private static boolean fitsBuildHeight(List<PlannedLog> plan, int minBuildHeight, int maxBuildHeight) {
        // The lower bound is inclusive and the upper bound exclusive. With bounds 0 and 256, a log
        // at y 255 fits and one at y 256 does not.
        return plan.stream().allMatch(planned -> planned.pos().m_123342_() >= minBuildHeight && planned.pos().m_123342_() < maxBuildHeight);
    }

    private static boolean hasNearbyLeaves(LevelAccessor level, List<PlannedLog> plan) {
        for (PlannedLog planned : plan) {
            // Scans the 27 blocks of the cube around each log, including the log's own cell. Cubes
            // of neighbouring logs overlap and are rescanned, and the first match returns true.
            for (BlockPos scan : BlockPos.m_121940_(planned.pos().m_7918_(-1, -1, -1), planned.pos().m_7918_(1, 1, 1))) {
                if (level.m_8055_(scan).m_204336_(BlockTags.f_13035_)) return true;
            }
        }
        return false;
    }

    private static List<PlannedLog> createPlan(BlockPos origin, RandomSource random) {
        // The draw order is fixed: trunk height, direction, branch length, then the secondary
        // coin, which is drawn only when the trunk is 4 or more. Changing this order changes every
        // seeded plan.
        int trunkHeight = MIN_TRUNK_HEIGHT + random.m_188503_(TRUNK_HEIGHT_VARIATION);
        Direction primaryDirection = HORIZONTAL_DIRECTIONS[random.m_188503_(HORIZONTAL_DIRECTIONS.length)];
        // The primary branch is 1 or 2 logs long, counted outward from the trunk.
        int primaryLength = 1 + random.m_188503_(2);
        // The primary branch sits two below the top of the trunk. A trunk of 3 puts it at dy 1; a
        // trunk of 5 puts it at dy 3.
        int primaryHeight = trunkHeight - 2;
        // trunkHeight + 3 is the largest possible plan: the trunk, up to two primary logs and one
        // secondary log. Trunk logs come first in the list.
        List<PlannedLog> plan = new ArrayList<>(trunkHeight + 3);
        for (int dy = 0; dy < trunkHeight; dy++) plan.add(new PlannedLog(origin.m_6630_(dy), Direction.Axis.Y));
        for (int distance = 1; distance <= primaryLength; distance++) {
            plan.add(new PlannedLog(origin.m_6630_(primaryHeight).m_5484_(primaryDirection, distance), primaryDirection.m_122434_()));
        }
        // Requiring a trunk of at least 4 keeps this log at dy 1 or higher. A trunk of 4 puts the
        // primary branch at dy 2 and this log at dy 1, one block off the trunk.
        if (trunkHeight >= 4 && random.m_188499_()) {
            Direction secondaryDirection = primaryDirection.m_122428_();
            plan.add(new PlannedLog(origin.m_6630_(primaryHeight - 1).m_121945_(secondaryDirection), secondaryDirection.m_122434_()));
        }
        return plan;
    }

    /**
     * One log to place: its block position and the axis its pillar state is rotated to.
     */
    public record PlannedLog(BlockPos pos, Direction.Axis axis) {}
}
