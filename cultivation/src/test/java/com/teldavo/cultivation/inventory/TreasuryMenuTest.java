/*
 * Checks that the sect treasury menu mirrors the sect's warehouse ledger. A generated sect with a
 * registered treasury chest is given ten of one item, and a menu built over that sect must show
 * the stock, report its page count and check the player's distance from the chest. Clicks on a
 * cell must move items through the ledger and redraw the cell from it. A withdrawal by a player
 * outside the sect must mark that player as a thief. The finally block closes the menu, deletes
 * the sect record and moves the player back, leaving the shared host as it was found.
 */
package com.teldavo.cultivation.inventory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The sect treasury menu: its cells are a page of the sect's ledger, changed only by ledger commits. */
class TreasuryMenuTest {
    @Test
    void cellClicksWithdrawAndDepositThroughTheLedgerAndMarkAnOutsiderAThief() {
        Launcher host = TestHost.get();
        SectSavedData sects = SectSavedData.get(host.level);
        BlockPos chest = new BlockPos(26_100, 70, 100);
        // Only the new sect's id is kept, and every later ledger call and the menu itself go
        // through it.
        String id = sects.createIsolatedGeneratedSectForGameTest(host.level, 26_014L, chest, false, 16).id;
        Vec3 was = host.player.m_20182_();
        // Starts as null so the finally block can tell whether the menu was ever built.
        TreasuryMenu menu = null;
        try {
            sects.registerTreasuryContainer(id, chest);
            sects.addWarehouseStackForGameTest(id, new ItemStack(Items.f_42415_, 10));
            menu = new TreasuryMenu(1, host.player.m_150109_(), id, chest);
            assertEquals(10, menu.m_38853_(0).m_7993_().m_41613_(), "cell 0 shows the ledger");
            assertEquals(1, menu.pageCount());
            assertFalse(menu.m_6366_(host.player, TreasuryMenu.BUTTON_NEXT_PAGE), "no second page");
            assertFalse(menu.m_6875_(host.player), "too far from the treasury chest");
            // This puts the player about three blocks from the chest, inside the reach named in
            // the next message.
            host.player.m_6027_(26_100.5, 70, 103.5);
            assertTrue(menu.m_6875_(host.player), "within 8 blocks");

            // Button 1 with PICKUP on slot 0 is the right click. From a cell of 10 it lifts 5 onto
            // the cursor, and the ledger count drops to 5.
            menu.m_150399_(0, 1, ClickType.PICKUP, host.player);
            assertEquals(5, menu.m_142621_().m_41613_(), "a right click takes half");
            assertEquals(5, sects.warehouseItemCountForGameTest(id, Items.f_42415_));
            assertEquals(5, menu.m_38853_(0).m_7993_().m_41613_(), "the cell is redrawn from the ledger");
            assertTrue(sects.isTreasuryThiefForGameTest(id, host.player.m_20148_()), "an outsider's withdrawal is theft");

            // A left click on the same cell drops the whole cursor stack of 5 back in, bringing
            // the ledger to 10 again.
            menu.m_150399_(0, 0, ClickType.PICKUP, host.player);
            assertTrue(menu.m_142621_().m_41619_(), "the cursor stack went back");
            assertEquals(10, sects.warehouseItemCountForGameTest(id, Items.f_42415_));
            assertFalse(menu.m_5882_(new ItemStack(Items.f_42415_), menu.m_38853_(0)), "no pick-all into a view cell");
        } finally {
            // The menu is closed only if it was built, because setup can throw before that.
            if (menu != null) menu.m_6877_(host.player);
            sects.removeGeneratedSectRecordForGameTest(id);
            host.player.m_6027_(was.f_82479_, was.f_82480_, was.f_82481_);
        }
    }
}
