/*
 * Stocks an isolated sect's warehouse with two stacks, 3 of one kind and 2 of another, and asks
 * upgradeMiningPickForGameTest to upgrade a worker NPC's pick. The worker stands two blocks east
 * of the sect center but is never put on the roster; only its UUID reaches the upgrade. The result
 * must be exactly 1, the main hand must hold the expected item, and the overhead bubble line must
 * match the MINING_HALL context.
 */
package com.teldavo.cultivation.cultivation.sect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** A mining worker's pick upgrade shows the Mining Hall line over its head. */
class SectMiningPickUpgradeTest {
    @Test
    void anUpgradedPickShowsAMiningHallBubble() {
        Launcher host = TestHost.get();
        SectSavedData data = SectSavedData.get(host.level);
        String id = data.createIsolatedGeneratedSectForGameTest(host.level, 162_002L, new BlockPos(162_100, 100, 10), false, 1).id;
        WanderingCultivatorEntity worker = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        try {
            worker.m_6034_(162_102.5D, 100.0D, 10.5D);
            host.level.m_7967_(worker);
            data.addWarehouseStackForGameTest(id, new ItemStack(Items.f_42594_, 3));
            data.addWarehouseStackForGameTest(id, new ItemStack(Items.f_42398_, 2));
            assertEquals(1, data.upgradeMiningPickForGameTest(host.level, id, worker.m_20148_()));
            assertTrue(worker.m_6844_(EquipmentSlot.MAINHAND).m_150930_(Items.f_42427_));
            // The failure message carries the actual line id, so a mismatch shows which line was
            // chosen.
            assertTrue(SectNpcOverheadBubbleRules.lineMatchesContext(worker.getSectOverheadBubbleLineId(),
                    SectNpcOverheadBubbleRules.Context.MINING_HALL), "line " + worker.getSectOverheadBubbleLineId());
        } finally {
            worker.m_146870_();
            data.removeGeneratedSectRecordForGameTest(id);
        }
    }
}
