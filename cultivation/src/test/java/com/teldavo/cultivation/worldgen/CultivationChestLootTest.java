/*
 * Drives the warehouse chest loot through two chests standing next to each other, one passed as
 * selected and one not. The selected chest must receive loot on its first call and keep the same
 * item count when called again with another seed. The unselected chest must stay empty, even after
 * a later call passes it as selected. Every stocked item is also checked against the overworld
 * loot rule, and both chests are removed in finally.
 */
package com.teldavo.cultivation.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import host.Launcher;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import org.junit.jupiter.api.Test;

class CultivationChestLootTest {
    /**
     * Gathers the non-empty slots in slot order. Only their number and the items themselves are
     * used in the checks.
     */
    private static List<ItemStack> contents(RandomizableContainerBlockEntity chest) {
        List<ItemStack> items = new ArrayList<>();
        for (int i = 0; i < chest.m_6643_(); i++) {
            if (!chest.m_8020_(i).m_41619_()) items.add(chest.m_8020_(i).m_41777_());
        }
        return items;
    }

    @Test
    void aSelectedWarehouseChestIsFilledOnceAndAnUnselectedOneStaysEmpty() {
        Launcher host = TestHost.get();
        // The second chest is the first chest's direct neighbour, so the cleanup only has to touch
        // two positions.
        BlockPos selectedPos = new BlockPos(17150, 64, 20), otherPos = selectedPos.m_122029_();
        host.level.m_7731_(selectedPos, Blocks.f_50087_.m_49966_(), 3);
        host.level.m_7731_(otherPos, Blocks.f_50087_.m_49966_(), 3);
        try {
            RandomizableContainerBlockEntity selected = assertInstanceOf(RandomizableContainerBlockEntity.class, host.level.m_7702_(selectedPos));
            RandomizableContainerBlockEntity other = assertInstanceOf(RandomizableContainerBlockEntity.class, host.level.m_7702_(otherPos));
            // Seed 42 and the flag true make up the first and only stocking this chest should get.
            CultivationChestLoot.initializeWarehouseContainer(selected, RandomSource.m_216335_(42L), true);
            List<ItemStack> first = contents(selected);
            assertFalse(first.isEmpty(), "the selected chest holds sect loot");
            // Seed 43 would give a fresh roll if the chest were stocked a second time. The
            // unchanged count is the test's sign that it was not.
            CultivationChestLoot.initializeWarehouseContainer(selected, RandomSource.m_216335_(43L), true);
            assertEquals(first.size(), contents(selected).size(), "a chest is stocked only once");
            // With the flag false, this call leaves the chest empty but marks it. The call with
            // true that follows shows the mark holds.
            CultivationChestLoot.initializeWarehouseContainer(other, RandomSource.m_216335_(42L), false);
            assertTrue(contents(other).isEmpty());
            CultivationChestLoot.initializeWarehouseContainer(other, RandomSource.m_216335_(42L), true);
            assertTrue(contents(other).isEmpty(), "an unselected chest is marked and never filled later");
            // Each stack from the selected chest is checked against the loot rule for the level's
            // own dimension.
            assertTrue(first.stream().allMatch(s -> com.teldavo.cultivation.loot.WorldNaturalLoot.allowed(host.level.m_46472_(), s)),
                    "nothing above the overworld cap");
        } finally {
            host.level.m_7731_(selectedPos, Blocks.f_50016_.m_49966_(), 3);
            host.level.m_7731_(otherPos, Blocks.f_50016_.m_49966_(), 3);
        }
    }
}
