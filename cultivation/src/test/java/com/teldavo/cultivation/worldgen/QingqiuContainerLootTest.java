/*
 * Three chests stand in a row, each two blocks after the one before, playing a house chest, an
 * unselected warehouse and a selected warehouse. The house chest, generated with both flags false,
 * must be filled at once and keep its item count when filled again with another seed. The two
 * warehouse chests are generated with the first flag true, and only the one with the second flag
 * also true gets loot. All three are removed in finally.
 */
package com.teldavo.cultivation.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import host.Launcher;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import org.junit.jupiter.api.Test;

class QingqiuContainerLootTest {
    /**
     * Returns the non-empty stacks themselves, without copies. Only emptiness and the count are
     * checked against them.
     */
    private static List<ItemStack> contents(RandomizableContainerBlockEntity chest) {
        List<ItemStack> items = new ArrayList<>();
        for (int i = 0; i < chest.m_6643_(); i++) if (!chest.m_8020_(i).m_41619_()) items.add(chest.m_8020_(i));
        return items;
    }

    @Test
    void aQingqiuChestIsStockedOnceAndOnlyTheSelectedWarehouseGetsLoot() {
        Launcher host = TestHost.get();
        // Each position is two neighbour steps past the one before, so there is a gap block
        // between the chests.
        BlockPos house = new BlockPos(17980, 64, 20), warehouse = house.m_122029_().m_122029_(), entrance = warehouse.m_122029_().m_122029_();
        for (BlockPos p : List.of(house, warehouse, entrance)) host.level.m_7731_(p, Blocks.f_50087_.m_49966_(), 3);
        try {
            RandomizableContainerBlockEntity houseChest = (RandomizableContainerBlockEntity) host.level.m_7702_(house);
            // Seed 77 with both flags false is the case the message describes as filling straight
            // away.
            QingqiuContainerLoot.fillGenerated(host.level, houseChest, 77L, false, false);
            int stocked = contents(houseChest).size();
            assertTrue(stocked > 0, "without Lootr a house chest is filled straight away");
            // A direct fill with seed 78 would be a second stocking. The unchanged count shows it
            // added nothing.
            QingqiuContainerLoot.fill(houseChest, 78L);
            assertEquals(stocked, contents(houseChest).size(), "a chest is stocked once");

            RandomizableContainerBlockEntity plain = (RandomizableContainerBlockEntity) host.level.m_7702_(warehouse);
            QingqiuContainerLoot.fillGenerated(host.level, plain, 77L, true, false);
            assertTrue(contents(plain).isEmpty(), "an unselected warehouse stays empty");
            RandomizableContainerBlockEntity selected = (RandomizableContainerBlockEntity) host.level.m_7702_(entrance);
            // Same seed 77 as the plain warehouse call. Only the last flag differs, so that flag
            // alone decides whether the chest gets loot.
            QingqiuContainerLoot.fillGenerated(host.level, selected, 77L, true, true);
            assertFalse(contents(selected).isEmpty(), "the selected warehouse is filled");
        } finally {
            for (BlockPos p : List.of(house, warehouse, entrance)) host.level.m_7731_(p, Blocks.f_50016_.m_49966_(), 3);
        }
    }
}
