/*
 * Places fruit blocks under cave leaves during generation and gives each an age from a weighted
 * roll. place filters each candidate through the chunk box, a seeded position hash compared with
 * chance, and a check of the live blocks, then passes a second hash to rollYears for the age.
 */
package com.teldavo.cultivation.worldgen;

import com.teldavo.cultivation.block.CultivationFruitBlockEntity;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.worldgen.rogue.RogueCaveKeys;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * 生成时在散修洞府的叶片下方放置修仙果实：是否放置与果实年份（60–5000 年）由 pieceSeed 与位置确定，
 * 观测日取自世界当前时间。
 */
public final class RogueCaveFruitPlacer {
	static final int MIN_YEARS = 60;
	static final int MAX_YEARS = 5_000;

	private RogueCaveFruitPlacer() {
	}

	/**
	 * @return 本片段放置的果实数。chance 不大于 0 或叶片列表为空时直接返回 0。
	 */
	public static int place(WorldGenLevel level, List<BlockPos> leavesWithAirBelow, BoundingBox chunkBox, long pieceSeed, double chance) {
		if (chance <= 0 || leavesWithAirBelow.isEmpty()) {
			return 0;
		}
		// The observation day is read once from the world time and shared by every fruit placed in
		// this call.
		long observedDay = CultivationFruitBlockEntity.dayFromTime(level.m_6018_().m_46468_());
		int placed = 0;
		for (BlockPos leaf : leavesWithAirBelow) {
			BlockPos fruitPos = leaf.m_7495_();
			// Positions outside chunkBox are skipped, so writes stay inside the box being
			// generated.
			if (!chunkBox.m_71051_(fruitPos)) {
				continue;
			}
			// Only hashes below chance continue. The age hash further down uses a different salt
			// and mixes the position long into pieceSeed.
			if (RogueCaveKeys.positionHash(pieceSeed, fruitPos, 5076248825782886771L) >= chance) {
				continue;
			}
			if (!level.m_8055_(leaf).m_204336_(BlockTags.f_13035_) || !level.m_8055_(fruitPos).m_60795_()) {
				continue;
			}
			level.m_7731_(fruitPos, ModBlocks.CULTIVATION_FRUIT.get().m_49966_(), 2);
			BlockEntity be = level.m_7702_(fruitPos);
			// The block is set either way, but only fruit that get the expected block entity are
			// initialized and counted.
			if (be instanceof CultivationFruitBlockEntity fruit) {
				fruit.initialize(rollYears(RogueCaveKeys.derive(pieceSeed ^ fruitPos.m_121878_(), 6441661986213158751L)), observedDay);
				placed++;
			}
		}
		return placed;
	}

	/** 按分段加权抽取年份：60–300（60%）/301–1200（30%）/1201–3000（9%）/3001–5000（1%）。 */
	public static long rollYears(long hash) {
		// band picks the range and within picks the value inside it; within comes from a second
		// hash mixed from the first.
		double band = RogueCaveKeys.unit(hash);
		double within = RogueCaveKeys.unit(RogueCaveKeys.mix64(hash + 1374452334L));
		int lo;
		int hi;
		if (band < 0.60) {
			lo = MIN_YEARS;
			hi = 300;
		} else if (band < 0.90) {
			lo = 301;
			hi = 1200;
		} else if (band < 0.99) {
			lo = 1201;
			hi = 3000;
		} else {
			lo = 3001;
			hi = MAX_YEARS;
		}
		// For example, band 0.95 selects 1201–3000, a width of 1800; within 0.5 then gives 1201 +
		// floor(900) = 2101.
		return lo + (long) Math.floor(within * (hi - lo + 1));
	}
}
