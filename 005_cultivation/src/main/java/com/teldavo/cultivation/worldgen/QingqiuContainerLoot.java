/*
 * Fills Qingqiu containers during world generation from a seed: warehouses are protected and given
 * warehouse contents straight away, while other containers go to LootrCompat under the SECT
 * profile and get sect loot directly only when prepare returns false.
 */
package com.teldavo.cultivation.worldgen;

import com.teldavo.cultivation.compat.LootrCompat;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;

public final class QingqiuContainerLoot {
    public static void fillGenerated(
            WorldGenLevel level,
            RandomizableContainerBlockEntity container,
            long seed,
            boolean warehouse
    ) {
        if (warehouse) {
            LootrCompat.protect(container);
            CultivationChestLoot.initializeWarehouseContainer(container, RandomSource.m_216335_(seed), false);
            return;
        }

        if (!LootrCompat.prepare(level, container, LootrCompat.Profile.SECT, seed, false)) {
            fill(container, seed);
        }
    }

    private QingqiuContainerLoot() {
    }

    public static void fill(RandomizableContainerBlockEntity container, long seed) {
        // A fresh RandomSource from the same seed yields the same contents each time.
        CultivationChestLoot.fillSectContainer(container, RandomSource.m_216335_(seed));
    }
}
