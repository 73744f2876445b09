/*
 * Fills generated containers from a seed and marks those filled as ruined with a persistent flag,
 * so they can later be told apart from rogue-cave containers.
 */
package com.teldavo.cultivation.worldgen;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;

import org.jetbrains.annotations.Nullable;

/** Fills rogue-cave and ruin containers and tells them apart. */
public final class RogueCaveLoot {

    /**
     * Boolean key in the block entity's persistent data; isRuinContainer reports true only when
     * this key reads true.
     */
    private static final String RUIN_CONTAINER_TAG = "teldavo_cultivation.worldgen_ruin_container";

    private RogueCaveLoot() {}

    public static boolean isGeneratedContainer(@Nullable BlockEntity blockEntity) {
        return CultivationChestLoot.isGeneratedContainer(blockEntity);
    }

    public static boolean isRuinContainer(@Nullable BlockEntity blockEntity) {
        return blockEntity != null
                && blockEntity.getPersistentData().m_128471_(RUIN_CONTAINER_TAG);
    }

    public static void fill(RandomizableContainerBlockEntity container, long seed, boolean ruined) {
        if (container == null) return;
        // The flag is written only when it is not already set, so refilling a ruin container
        // leaves its data as it was.
        if (ruined && !isRuinContainer(container)) {
            container.getPersistentData().m_128379_(RUIN_CONTAINER_TAG, true);
            container.m_6596_();
        }
        // A fixed seed always gives the same fill; ruins use the sect scale, caves the rogue-cave
        // scale.
        CultivationChestLoot.fillContainer(container, RandomSource.m_216335_(seed),
                ruined ? CultivationChestLoot.LootScale.SECT
                        : CultivationChestLoot.LootScale.ROGUE_CAVE);
    }
}
