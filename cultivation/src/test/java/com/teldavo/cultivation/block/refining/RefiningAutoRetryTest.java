/*
 * Checks auto-retry on a refining core. The test fills slot 0 with a low blade and slots 1 and 2
 * with 64 spirit stones each. It opens a refining menu as the player's current menu, sends the
 * packet that enables auto-retry, and starts an upgrade with a roll supplier returning -1. After
 * one full run the core must be crafting again with both stone slots empty. After the packet turns
 * auto-retry off, a further full run must end with the core idle.
 */
package com.teldavo.cultivation.block.refining;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.refining.RefiningRecipe;
import com.teldavo.cultivation.cultivation.refining.RefiningRecipes;
import com.teldavo.cultivation.inventory.RefiningMenu;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.SetRefiningAutoRetryPacket;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** With auto-retry on in the crafter's refining menu, a failed run starts again while the inputs last. */
class RefiningAutoRetryTest {
    @Test
    void aFailedUpgradeStartsAgainOnlyWithAutoRetryOn() {
        Launcher host = TestHost.get();
        BlockPos pos = new BlockPos(64090, 64, 20);
        // The player's current menu is saved here and restored in finally, because the test
        // replaces it with its own refining menu.
        AbstractContainerMenu previous = host.player.f_36096_;
        try {
            host.level.m_7731_(pos, ModBlocks.REFINING_CORE.get().m_49966_(), 3);
            RefiningCoreBlockEntity core = (RefiningCoreBlockEntity) host.level.m_7702_(pos);
            RefiningRecipe upgrade = RefiningRecipes.byId(host.level, "teldavo_cultivation:refining_upgrade/bloodthirst_blade_to_mid").orElseThrow();
            core.getIoContainer().m_6836_(0, new ItemStack(ModItems.BLOODTHIRST_BLADE_LOW.get()));
            core.getIoContainer().m_6836_(1, new ItemStack(ModItems.LOW_SPIRIT_STONE.get(), 64));
            core.getIoContainer().m_6836_(2, new ItemStack(ModItems.LOW_SPIRIT_STONE.get(), 64));
            RefiningMenu menu = new RefiningMenu(9, host.player.m_150109_(), pos);
            // The packet below acts on the player's current menu, so the menu must be set first.
            // The assertion after the send shows the packet was handled before it returns.
            host.player.f_36096_ = menu;
            ModNetwork.CHANNEL.sendToServer(new SetRefiningAutoRetryPacket(true));
            assertTrue(menu.isAutoRetryEnabled());
            // The supplier returns -1 for every roll, the value this test pairs with a failed
            // upgrade run.
            assertEquals(RefiningCoreBlockEntity.StartRefiningResult.SUCCESS,
                    core.tryStartRefining(upgrade, 1, () -> -1, host.player.m_20148_()));
            // The loop bound is read from getCraftingTotalTicks() on every pass, so exactly one
            // run's length of ticks is driven.
            for (int tick = 0; tick < core.getCraftingTotalTicks(); tick++) core.serverTick();
            assertTrue(core.isCrafting(), "the failed upgrade started again");
            // Slots 1 and 2 began with 64 stones each. Both being empty means the retried run drew
            // its stones from the second slot.
            assertTrue(core.getIoContainer().m_8020_(1).m_41619_() && core.getIoContainer().m_8020_(2).m_41619_(),
                    "the second run took the other stones");

            ModNetwork.CHANNEL.sendToServer(new SetRefiningAutoRetryPacket(false));
            for (int tick = 0; tick < core.getCraftingTotalTicks(); tick++) core.serverTick();
            // With auto-retry off, a second run's length of ticks must leave the core idle, not
            // restarted.
            assertFalse(core.isCrafting(), "without auto-retry the run stays finished");
        } finally {
            host.player.f_36096_ = previous;
            host.level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        }
    }
}
