/*
 * Fills Qingqiu containers with seeded loot, either during generation or through Lootr when that
 * compat reports it took the container over.
 */
package com.teldavo.cultivation.worldgen;

import com.teldavo.cultivation.compat.LootrCompat;
import com.teldavo.cultivation.loot.JiangshiGuideLoot;

import java.util.ArrayList;

import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;

/**
 * Qingqiu container fill. Warehouses are protected from Lootr and only the selected one is filled
 * at generation; other containers go through Lootr when available, else are filled directly.
 */
public final class QingqiuContainerLoot
{
    /**
     * Warehouses are shielded from Lootr and always get their warehouse setup from the seed; other
     * containers are filled directly only when prepare returns false.
     */
    public static void fillGenerated(WorldGenLevel level,
            RandomizableContainerBlockEntity container, long seed, boolean warehouse,
            boolean selectedEntrance)
    {
        if (warehouse)
        {
            LootrCompat.protect(container);
            // The selected warehouse is filled during generation rather than on first access.
            if (selectedEntrance) fill(container, seed);
            CultivationChestLoot
                    .initializeWarehouseContainer(container, RandomSource.m_216335_(seed), false);
            return;
        }
        if (!LootrCompat.prepare(level, container, LootrCompat.Profile.QINGQIU, seed, false))
            fill(container, seed);
    }

    private QingqiuContainerLoot() {}

    public static void fill(RandomizableContainerBlockEntity container, long seed)
    {
        if (CultivationChestLoot.isSectLootInitializedForTest(container)) return;
        // Loot is placed only into an empty container; a container that already holds items skips
        // straight to the warehouse setup below.
        if (container.m_7983_())
        {
            RandomSource random = RandomSource.m_216335_(seed);
            ArrayList<Integer> slots = new ArrayList<>();
            for (int i = 0; i < container.m_6643_(); i++) slots.add(i);
            for (ItemStack stack : CultivationChestLoot.createQingqiuLoot(random))
            {
                if (slots.isEmpty()) break;
                // Each stack takes a slot removed at random from the free list, so no two stacks
                // share a slot and stacks beyond the slot count are dropped; the same seed always
                // gives the same layout.
                container.m_6836_(slots.remove(random.m_188503_(slots.size())), stack);
            }
            JiangshiGuideLoot.fill(container, random, false);
        }
        CultivationChestLoot
                .initializeWarehouseContainer(container, RandomSource.m_216335_(seed), false);
    }
}
