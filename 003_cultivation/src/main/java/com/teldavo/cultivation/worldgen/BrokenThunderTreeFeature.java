/*
 * Plans a small broken tree as a list of log positions with axes, then places it only after every
 * check passes, undoing earlier writes if a later write fails. The feature entry and the three
 * game-test helpers all build their plan through createPlan. The feature entry and
 * placeForGameTest place it through placePlannedTree, passing different random sources and
 * position predicates. After a successful feature placement, a further random draw may add a
 * tribulation stone beside the tree.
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
	private static final int MIN_TRUNK_HEIGHT = 3;
	private static final int TRUNK_HEIGHT_VARIATION = 3;
	private static final Direction[] HORIZONTAL_DIRECTIONS = {
			Direction.NORTH,
			Direction.EAST,
			Direction.SOUTH,
			Direction.WEST
	};

	public BrokenThunderTreeFeature(Codec<BlockStateConfiguration> codec) {
		super(codec);
	}

	@Override
	public boolean m_142674_(FeaturePlaceContext<BlockStateConfiguration> context) {
		WorldGenLevel level = context.m_159774_();
		boolean placed = placePlannedTree(
				level,
				context.m_159777_(),
				context.m_225041_(),
				context.m_159778_().f_67547_,
				level::m_180807_);
		// placed is tested first, so the extra draw from the context random and the stone attempt
		// happen only when the tree went down. The stone spot is offset (2, 0, 0) from the origin
		// and must pass the same predicate the tree used.
		if (placed && context.m_225041_().m_188503_(1000) == 0) {
			BlockPos stone = context.m_159777_().m_7918_(2, 0, 0);
			if (level.m_180807_(stone)) {
				TribulationStoneFeature.placeStone(level, stone);
			}
		}
		return placed;
	}

	/**
	 * Both game-test helpers build their RandomSource from the seed the same way, and createPlan
	 * is the first code to draw from it in either path. So planForGameTest shows what this call
	 * would try to place for the same origin and seed.
	 */
	public static boolean placeForGameTest(ServerLevel level, BlockPos origin, BlockState logState, long seed) {
		return placePlannedTree(level, origin, RandomSource.m_216335_(seed), logState, level::m_46805_);
	}

	public static List<PlannedLog> planForGameTest(BlockPos origin, long seed) {
		return List.copyOf(createPlan(origin, RandomSource.m_216335_(seed)));
	}

	public static boolean planFitsBuildHeightForGameTest(BlockPos origin, long seed, int minBuildHeight, int maxBuildHeight) {
		return fitsBuildHeight(createPlan(origin, RandomSource.m_216335_(seed)), minBuildHeight, maxBuildHeight);
	}

	private static boolean placePlannedTree(
			LevelAccessor level,
			BlockPos origin,
			RandomSource random,
			BlockState logState,
			Predicate<BlockPos> canWrite) {
		// Rejects log states lacking the property that each log's axis is written to below, and
		// origins whose block underneath is not in the required tag.
		if (!logState.m_61138_(RotatedPillarBlock.f_55923_)
				|| !level.m_8055_(origin.m_7495_()).m_204336_(BlockTags.f_144274_)) {
			return false;
		}

		List<PlannedLog> plan = createPlan(origin, random);
		if (!fitsBuildHeight(plan, level.m_141937_(), level.m_151558_())) {
			return false;
		}
		if (hasNearbyLeaves(level, plan)) {
			return false;
		}

		// Every position is checked before any block is written, so a plan that fails here leaves
		// the level untouched.
		for (PlannedLog planned : plan) {
			if (!canWrite.test(planned.pos()) || !TreeFeature.m_67272_(level, planned.pos())) {
				return false;
			}
		}

		// States are captured before writing. The rollback walks from the failing index back to 0,
		// restoring in reverse order, and includes the slot whose write just failed.
		List<BlockState> originals = plan.stream().map(log -> level.m_8055_(log.pos())).toList();
		for (int index = 0; index < plan.size(); index++) {
			PlannedLog planned = plan.get(index);
			if (!level.m_7731_(planned.pos(), logState.m_61124_(RotatedPillarBlock.f_55923_, planned.axis()), 2)) {
				for (int rollback = index; rollback >= 0; rollback--) {
					level.m_7731_(plan.get(rollback).pos(), originals.get(rollback), 2);
				}
				return false;
			}
		}
		return true;
	}

	private static boolean fitsBuildHeight(List<PlannedLog> plan, int minBuildHeight, int maxBuildHeight) {
		// The lower bound is inclusive and the upper exclusive: with bounds -64 and 320, a log at
		// y 319 fits, but one at y 320 rejects the whole plan.
		return plan.stream().allMatch(planned -> planned.pos().m_123342_() >= minBuildHeight
				&& planned.pos().m_123342_() < maxBuildHeight);
	}

	private static boolean hasNearbyLeaves(LevelAccessor level, List<PlannedLog> plan) {
		for (PlannedLog planned : plan) {
			// Scans the 3×3×3 cube centred on every planned log, so a tagged block touching the
			// tree even diagonally refuses it. A 5-log plan scans 135 positions, counting
			// overlaps.
			for (BlockPos scan : BlockPos.m_121940_(
					planned.pos().m_7918_(-1, -1, -1),
					planned.pos().m_7918_(1, 1, 1))) {
				if (level.m_8055_(scan).m_204336_(BlockTags.f_13035_)) {
					return true;
				}
			}
		}
		return false;
	}

	private static List<PlannedLog> createPlan(BlockPos origin, RandomSource random) {
		// Trunk logs occupy dy 0 up to trunkHeight - 1. The primary branch sits at primaryHeight,
		// two below trunkHeight: for a trunk of 4 it leaves at dy 2, the second-highest trunk log,
		// and runs primaryLength blocks outward along the direction's axis.
		int trunkHeight = MIN_TRUNK_HEIGHT + random.m_188503_(TRUNK_HEIGHT_VARIATION);
		Direction primaryDirection = HORIZONTAL_DIRECTIONS[random.m_188503_(HORIZONTAL_DIRECTIONS.length)];
		int primaryLength = 1 + random.m_188503_(2);
		int primaryHeight = trunkHeight - 2;
		// This is only a starting capacity; the ArrayList grows if the plan is longer.
		List<PlannedLog> plan = new ArrayList<>(trunkHeight + 3);

		for (int dy = 0; dy < trunkHeight; dy++) {
			plan.add(new PlannedLog(origin.m_6630_(dy), Direction.Axis.Y));
		}

		for (int distance = 1; distance <= primaryLength; distance++) {
			plan.add(new PlannedLog(
					origin.m_6630_(primaryHeight).m_5484_(primaryDirection, distance),
					primaryDirection.m_122434_()));
		}

		// The secondary branch sits one level under the primary, placed toward the direction from
		// m_122428_. Requiring a trunkHeight of at least 4 keeps that level at dy 1 or higher;
		// with a trunk of 3 it would sit at dy 0, beside the base log.
		if (trunkHeight >= 4 && random.m_188499_()) {
			Direction secondaryDirection = primaryDirection.m_122428_();
			plan.add(new PlannedLog(
					origin.m_6630_(primaryHeight - 1).m_121945_(secondaryDirection),
					secondaryDirection.m_122434_()));
		}

		return plan;
	}

	/**
	 * One planned block: where it goes and the axis its log state receives when placed.
	 */
	public record PlannedLog(BlockPos pos, Direction.Axis axis) {}
}
