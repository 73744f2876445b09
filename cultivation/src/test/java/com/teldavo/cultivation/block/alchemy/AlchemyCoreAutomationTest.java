/*
 * Builds a complete alchemy furnace on the shared test host, then drives the core's automation
 * through its menu and a save round trip. The core is set with every block from
 * AlchemyFurnaceStructure.requiredBlocks at its offset. The menu's toggle button enables
 * automation and records the clicking player as operator. A fresh entity loaded from the saved tag
 * must still report it enabled. The player's position is captured first and restored in finally,
 * with the furnace blocks cleared, because the host is shared across tests.
 */
package com.teldavo.cultivation.block.alchemy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.inventory.AlchemyMenu;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.technology.CoreAutomation;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** The alchemy core carries its own pipeline automation, which its menu turns on and its save keeps. */
class AlchemyCoreAutomationTest {
    @Test
    void theMenuTogglesTheCoresAlchemyAutomationAndASaveKeepsIt() {
        Launcher host = TestHost.get();
        BlockPos pos = new BlockPos(64080, 64, 20);
        // Kept so the finally block can put the player back after the move below.
        double x = host.player.m_20185_(), y = host.player.m_20186_(), z = host.player.m_20189_();
        try {
            host.player.m_6034_(64081.5, 64.0, 20.5);
            host.level.m_7731_(pos, ModBlocks.ALCHEMY_CORE.get().m_49966_(), 3);
            // Each required block goes at the core position plus its offset, so the structure is
            // whole before the entity is read.
            for (AlchemyFurnaceStructure.RequiredBlock block : AlchemyFurnaceStructure.requiredBlocks())
                host.level.m_7731_(pos.m_121955_(block.offset()), block.block().m_49966_(), 3);
            AlchemyCoreBlockEntity core = (AlchemyCoreBlockEntity) host.level.m_7702_(pos);
            // The core's automation is already of the alchemy kind before anything is clicked.
            assertTrue(core.automation().isAlchemy());
            AlchemyMenu menu = new AlchemyMenu(1, host.player.m_150109_(), pos);
            // True means the menu handled the toggle id; the same call switches automation on and
            // stores the clicking player's UUID as operator.
            assertTrue(menu.m_6366_(host.player, CoreAutomation.TOGGLE));
            assertTrue(core.automation().enabled);
            assertEquals(host.player.m_20148_(), core.automation().operator);

            // A new entity at the same position and state, loaded from the first core's saved tag,
            // shows what the save keeps without touching the copy in the level.
            AlchemyCoreBlockEntity loaded = new AlchemyCoreBlockEntity(pos, core.m_58900_());
            loaded.m_142466_(core.m_187480_());
            assertTrue(loaded.automation().enabled, "the save keeps the automation");
        } finally {
            host.player.m_6034_(x, y, z);
            host.level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
            // Clears each structure offset the same way it was filled.
            for (AlchemyFurnaceStructure.RequiredBlock block : AlchemyFurnaceStructure.requiredBlocks())
                host.level.m_7731_(pos.m_121955_(block.offset()), Blocks.f_50016_.m_49966_(), 3);
        }
    }
}
