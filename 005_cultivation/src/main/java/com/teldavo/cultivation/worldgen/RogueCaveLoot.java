/*
 * Fills rogue cave and ruin containers from a seed, either directly through CultivationChestLoot
 * or through a Lootr profile when LootrCompat.prepare accepts the container. Ruined containers
 * carry a boolean in persistent data so isRuinContainer can recognise them later. The overloads
 * differ in profile and divisor: a ruined fill uses SECT scale with divisor 2 through fill, but
 * divisor 3 through fillRogue.
 */
package com.teldavo.cultivation.worldgen;

import com.teldavo.cultivation.compat.LootrCompat;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;

import org.jetbrains.annotations.Nullable;

public final class RogueCaveLoot {
    private static final String RUIN_CONTAINER_TAG = "teldavo_cultivation.worldgen_ruin_container";

    private RogueCaveLoot() {
    }

    public static boolean isGeneratedContainer(@Nullable BlockEntity blockEntity) {
        return CultivationChestLoot.isGeneratedContainer(blockEntity);
    }

    public static boolean isRuinContainer(@Nullable BlockEntity blockEntity) {
        return blockEntity != null
                && blockEntity.getPersistentData().m_128471_(RUIN_CONTAINER_TAG);
    }

    public static void fill(RandomizableContainerBlockEntity container, long seed, boolean ruined) {
        fill(container, seed, ruined, ruined ? 2 : 3);
    }

    private static void fill(
            RandomizableContainerBlockEntity container,
            long seed,
            boolean ruined,
            int divisor
    ) {
        // A null container is a no-op.
        if (container == null) {
            return;
        }

        // The flag is written only when absent, so m_6596_ is called just on the first marking.
        if (ruined && !isRuinContainer(container)) {
            container.getPersistentData().m_128379_(RUIN_CONTAINER_TAG, true);
            container.m_6596_();
        }

        CultivationChestLoot.fillContainer(
                container,
                RandomSource.m_216335_(seed),
                ruined ? CultivationChestLoot.LootScale.SECT : CultivationChestLoot.LootScale.ROGUE_CAVE,
                divisor
        );
    }

    public static void fill(
            WorldGenLevel level,
            RandomizableContainerBlockEntity container,
            long seed,
            boolean ruined
    ) {
        // The tag is set before prepare so it exists whichever path fills the container; the inner
        // fill then finds it set and skips its own write.
        if (ruined) {
            container.getPersistentData().m_128379_(RUIN_CONTAINER_TAG, true);
        }
        LootrCompat.Profile profile = ruined ? LootrCompat.Profile.SECT : LootrCompat.Profile.ROGUE_CAVE;
        if (!LootrCompat.prepare(level, container, profile, seed, false)) {
            fill(container, seed, ruined);
        }
    }

    public static void fillRogue(
            WorldGenLevel level,
            RandomizableContainerBlockEntity container,
            long seed,
            boolean ruined
    ) {
        if (ruined) {
            container.getPersistentData().m_128379_(RUIN_CONTAINER_TAG, true);
        }
        LootrCompat.Profile profile = ruined
                ? LootrCompat.Profile.ROGUE_RUIN
                : LootrCompat.Profile.ROGUE_CAVE;
        if (!LootrCompat.prepare(level, container, profile, seed, false)) {
            // Unlike fill, this fallback always passes divisor 3, even for ruins.
            fill(container, seed, ruined, 3);
        }
    }

}
