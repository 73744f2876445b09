/*
 * Seeds a RandomSource from the given value and hands it to the sect container fill, so callers
 * steer the loot through the seed alone.
 */
package com.teldavo.cultivation.worldgen;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;

public final class QingqiuContainerLoot {
	private QingqiuContainerLoot() {
	}

	public static void fill(RandomizableContainerBlockEntity container, long seed) {
		CultivationChestLoot.fillSectContainer(container, RandomSource.m_216335_(seed));
	}
}
