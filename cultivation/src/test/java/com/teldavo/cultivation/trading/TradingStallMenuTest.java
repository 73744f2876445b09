/*
 * Walks an owner through the trading stall menu. The menu is built over the player's inventory and
 * the stall, a shift-click moves stock from the bag into the stall, and action(player, id, value,
 * text) calls with numeric ids choose a currency, set a price, publish and close. The stall's
 * fields are read directly after each step. The player is moved next to the stall for the test and
 * sent back to the saved position home in finally, together with the saved inventory.
 */
package com.teldavo.cultivation.trading;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class TradingStallMenuTest {
    @Test
    void theOwnerStocksPricesAndPublishesTheStallThroughItsMenu() {
        Launcher host = TestHost.get();
        BlockPos pos = new BlockPos(17750, 64, 20);
        Vec3 home = host.player.m_20182_();
        List<ItemStack> saved = new ArrayList<>();
        host.player.m_150109_().f_35974_.forEach(s -> saved.add(s.m_41777_()));
        host.level.m_7731_(pos, ModBlocks.TRADING_STALL.get().m_49966_(), 3);
        try {
            host.player.m_6021_(pos.m_123341_() + 0.5, 65, pos.m_123343_() + 2.5);
            TradingStallBlockEntity stall = (TradingStallBlockEntity) host.level.m_7702_(pos);
            stall.owner = host.player.m_20148_();
            host.player.m_150109_().m_6211_();
            // After the clear, slot 9 is the only filled slot. Menu index 0 in the shift-click
            // below moves that stack, and the assertion shows the slot is left empty.
            host.player.m_150109_().m_6836_(9, new ItemStack(Items.f_42410_, 12));
            TradingStallMenu menu = new TradingStallMenu(1, host.player.m_150109_(), stall, true);

            // The publish action is tried before any stock exists and leaves the stall inactive.
            // The same call succeeds once stock and a price are set.
            menu.action(host.player, 3, 0, "");
            assertFalse(stall.active, "nothing to sell yet");
            menu.m_7648_(host.player, 0); // shift-click the apples from the bag into the stall
            assertEquals(BigInteger.valueOf(12), stall.stock);
            assertTrue(host.player.m_150109_().m_8020_(9).m_41619_());
            menu.action(host.player, 7, 0, "");   // priced in copper coins
            menu.action(host.player, 2, 0, "5");  // five of them
            // The zero price does not replace the earlier five: the price list below has one entry
            // with a count of 5.
            menu.action(host.player, 2, 0, "0");  // a price of nothing is refused
            menu.action(host.player, 3, 0, "");   // publish
            assertTrue(stall.active);
            assertEquals(1, stall.prices.size());
            assertTrue(stall.prices.get(0).item.m_150930_(ModItems.COPPER_COIN.get()));
            assertEquals(BigInteger.valueOf(5), stall.prices.get(0).count);

            // The owner is replaced after publishing, so the close action from the same open menu
            // is checked against the stall's current owner, not against whoever opened the menu.
            stall.owner = UUID.randomUUID();
            menu.action(host.player, 8, 0, "");
            assertTrue(stall.active, "a player who no longer owns the stall cannot close it");
        } finally {
            host.level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
            host.player.m_6021_(home.f_82479_, home.f_82480_, home.f_82481_);
            for (int i = 0; i < saved.size(); i++) host.player.m_150109_().m_6836_(i, saved.get(i));
        }
    }
}
