/*
 * Builds a small leafless tree from one log block state: a vertical trunk, a horizontal branch and
 * sometimes a one-block side stub. createPlan turns an origin and a random source into an ordered
 * list of positions with axes. placePlannedTree checks the state, the block below the origin,
 * build height, nearby leaves and every target before writing, then writes in plan order and
 * restores earlier blocks if a write fails. The feature entry and the GameTest adapters all go
 * through createPlan, so one seed yields one plan on every path.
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

/**
 * Places a leafless broken tree from a single log state. The block below the
 * origin must be dirt-tagged and no planned log may have leaf-tagged neighbours.
 */
public final class BrokenThunderTreeFeature extends Feature<BlockStateConfiguration> {
    private static final int MIN_TRUNK_HEIGHT = 3;
    private static final int TRUNK_HEIGHT_VARIATION = 3;
    /**
     * The random index picks from this array, so reordering it changes which direction a given
     * seed produces.
     */
    private static final Direction[] HORIZONTAL_DIRECTIONS = {
            Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST
    };

    public BrokenThunderTreeFeature(final Codec<BlockStateConfiguration> codec) {
        super(codec);
    }

    @Override
    public boolean m_142674_(final FeaturePlaceContext<BlockStateConfiguration> context) {
        final WorldGenLevel level = context.m_159774_();
        return placePlannedTree(
                level,
                context.m_159777_(),
                context.m_225041_(),
                context.m_159778_().f_67547_,
                level::m_180807_
        );
    }

    /** Thin adapter used by GameTests; it does not replace the WorldGenLevel feature path. */
    public static boolean placeForGameTest(
            final ServerLevel level,
            final BlockPos origin,
            final BlockState logState,
            final long seed
    ) {
        return placePlannedTree(level, origin, RandomSource.m_216335_(seed), logState, level::m_46805_);
    }

    /** Returns an immutable copy of the plan for the given origin and seed. */
    public static List<PlannedLog> planForGameTest(final BlockPos origin, final long seed) {
        // Makes the same random calls in the same order as real placement, so a test can predict
        // the exact logs a seed would place.
        return List.copyOf(createPlan(origin, RandomSource.m_216335_(seed)));
    }

    /** Thin build-height adapter used by GameTest; production placement filters Y itself. */
    public static boolean planFitsBuildHeightForGameTest(
            final BlockPos origin,
            final long seed,
            final int minBuildHeight,
            final int maxBuildHeight
    ) {
        return fitsBuildHeight(createPlan(origin, RandomSource.m_216335_(seed)), minBuildHeight, maxBuildHeight);
    }

    private static boolean placePlannedTree(
            final LevelAccessor level,
            final BlockPos origin,
            final RandomSource random,
            final BlockState logState,
            final Predicate<BlockPos> canWrite
    ) {
        // Every planned log is written with an axis value, so a state lacking the axis property is
        // rejected before the random source is touched.
        if (!logState.m_61138_(RotatedPillarBlock.f_55923_)
                || !level.m_8055_(origin.m_7495_()).m_204336_(BlockTags.f_144274_)) {
            return false;
        }

        // The random source is only consumed once the log state and ground have been accepted.
        final List<PlannedLog> plan = createPlan(origin, random);
        if (!fitsBuildHeight(plan, level.m_141937_(), level.m_151558_())) {
            return false;
        }
        if (hasNearbyLeaves(level, plan)) {
            return false;
        }
        for (final PlannedLog planned : plan) {
            // One rejected position aborts the whole tree before anything has been written.
            if (!canWrite.test(planned.pos()) || !TreeFeature.m_67272_(level, planned.pos())) {
                return false;
            }
        }

        // Originals are captured before the first write so the rollback can restore them.
        final List<BlockState> originals = plan.stream()
                .map(planned -> level.m_8055_(planned.pos()))
                .toList();
        for (int index = 0; index < plan.size(); index++) {
            final PlannedLog planned = plan.get(index);
            if (!level.m_7731_(planned.pos(), logState.m_61124_(RotatedPillarBlock.f_55923_, planned.axis()), 2)) {
                // Walks back from the failing index to 0; a failure at index 3 rewrites positions
                // 3, 2, 1 and 0 with their saved states.
                for (int rollback = index; rollback >= 0; rollback--) {
                    level.m_7731_(plan.get(rollback).pos(), originals.get(rollback), 2);
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Every planned log must lie within [minBuildHeight, maxBuildHeight).
     */
    private static boolean fitsBuildHeight(
            final List<PlannedLog> plan,
            final int minBuildHeight,
            final int maxBuildHeight
    ) {
        // The range is half-open: with a maximum of 320, y 319 passes and y 320 fails.
        return plan.stream().allMatch(planned -> planned.pos().m_123342_() >= minBuildHeight
                && planned.pos().m_123342_() < maxBuildHeight);
    }

    private static boolean hasNearbyLeaves(final LevelAccessor level, final List<PlannedLog> plan) {
        for (final PlannedLog planned : plan) {
            // Scans the 27-block cube centred on each log, including the log's own position, and
            // returns at the first leaf-tagged block.
            for (final BlockPos scan : BlockPos.m_121940_(
                    planned.pos().m_7918_(-1, -1, -1),
                    planned.pos().m_7918_(1, 1, 1)
            )) {
                if (level.m_8055_(scan).m_204336_(BlockTags.f_13035_)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static List<PlannedLog> createPlan(final BlockPos origin, final RandomSource random) {
        // Random calls come in a fixed order: trunk height (3 to 5), then direction, then branch
        // length, then a coin flip only for trunks of 4 or more.
        final int trunkHeight = MIN_TRUNK_HEIGHT + random.m_188503_(TRUNK_HEIGHT_VARIATION);
        final Direction primaryDirection = HORIZONTAL_DIRECTIONS[
                random.m_188503_(HORIZONTAL_DIRECTIONS.length)
                ];
        final int primaryLength = 1 + random.m_188503_(2);
        // The branch starts two below the trunk top; a 5-block trunk fills heights 0 to 4, and its
        // branch sits at height 3.
        final int primaryHeight = trunkHeight - 2;
        // The largest plan is 5 trunk logs, 2 branch logs and 1 stub, which is exactly trunkHeight
        // + 3.
        final List<PlannedLog> plan = new ArrayList<>(trunkHeight + 3);
        for (int dy = 0; dy < trunkHeight; dy++) {
            plan.add(new PlannedLog(origin.m_6630_(dy), Direction.Axis.Y));
        }
        for (int distance = 1; distance <= primaryLength; distance++) {
            plan.add(new PlannedLog(
                    origin.m_6630_(primaryHeight).m_5484_(primaryDirection, distance),
                    primaryDirection.m_122434_()
            ));
        }
        // A 3-block trunk never flips the coin and never gets the stub; the stub sits one block
        // below the branch, one step out in a neighbouring direction.
        if (trunkHeight >= 4 && random.m_188499_()) {
            final Direction secondaryDirection = primaryDirection.m_122428_();
            plan.add(new PlannedLog(
                    origin.m_6630_(primaryHeight - 1).m_121945_(secondaryDirection),
                    secondaryDirection.m_122434_()
            ));
        }
        return plan;
    }

    /** A single log position and its axis within a tree plan. */
    public record PlannedLog(BlockPos pos, Direction.Axis axis) {
    }
}
