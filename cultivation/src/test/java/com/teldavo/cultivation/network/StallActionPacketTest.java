/*
 * Drives a trading stall end to end through the channel: the owner configures and publishes it
 * from an open TradingStallMenu, then the same player, repositioned, buys one lot as a customer.
 * Stall actions are accepted only when both the menu id and the stall identity match the open
 * menu, and publishing fails until stock exists. Every piece of player state the test touches is
 * captured before the try and put back in finally: menu, position, angles, hand and each inventory
 * slot. The placed block is removed there as well.
 */
package com.teldavo.cultivation.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.trading.TradingStallBlockEntity;
import com.teldavo.cultivation.trading.TradingStallMenu;
import host.Launcher;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.world.InteractionHand;
import net.minecraft.core.BlockPos;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The owner sets up a stall from its menu (actions go to the open menu of that very stall, publishing needs stock); a customer buys a lot. */
class StallActionPacketTest {
    @Test
    void theOwnerPublishesAPriceThroughTheOpenMenuAndStaleRequestsAreDropped() {
        Launcher host = TestHost.get();
        BlockPos pos = new BlockPos(7400, 70, 200);
        BlockState state = ModBlocks.TRADING_STALL.get().m_49966_();
        AbstractContainerMenu previous = host.player.f_36096_;
        Vec3 home = host.player.m_20182_();
        float yaw = host.player.m_146908_();
        ItemStack hand = host.player.m_21120_(InteractionHand.MAIN_HAND);
        float pitch = host.player.m_146909_();
        // Snapshot of every inventory slot; the purchase step empties them all, so finally writes
        // each one back by index.
        List<ItemStack> inventory = new ArrayList<>();
        for (int i = 0; i < host.player.m_150109_().m_6643_(); i++) {
            inventory.add(host.player.m_150109_().m_8020_(i).m_41777_());
        }
        try {
            host.level.m_7731_(pos, state, 3);
            state.m_60734_().m_6402_(host.level, pos, state, host.player, ItemStack.f_41583_);
            TradingStallBlockEntity stall = (TradingStallBlockEntity) host.level.m_7702_(pos);
            host.player.m_6034_(7402.5, 70.0, 200.5);
            // Container id 9 is what every accepted StallActionPacket below names as its first
            // argument.
            TradingStallMenu menu = new TradingStallMenu(9, host.player.m_150109_(), stall, true);
            host.player.f_36096_ = menu;
            // Quick currency: one copper coin; lot of one.
            ModNetwork.CHANNEL.sendToServer(new StallActionPacket(9, stall.identity, 7, 0, ""));
            ModNetwork.CHANNEL.sendToServer(new StallActionPacket(9, stall.identity, 12, 0, "1"));
            ModNetwork.CHANNEL.sendToServer(new StallActionPacket(9, stall.identity, 3, 0, ""));
            assertFalse(stall.active, "nothing to sell yet");
            stall.deposit(new ItemStack(ModItems.LOW_SPIRIT_STONE.get(), 5));
            // Stock now exists, but id 8 does not match the open menu's 9, so the request is
            // ignored.
            ModNetwork.CHANNEL.sendToServer(new StallActionPacket(8, stall.identity, 3, 0, ""));
            assertFalse(stall.active, "an action for another menu is dropped");
            // Right menu id, but a random UUID instead of stall.identity, so this request is also
            // ignored.
            ModNetwork.CHANNEL.sendToServer(new StallActionPacket(9, UUID.randomUUID(), 3, 0, ""));
            assertFalse(stall.active, "an action for another stall is dropped");
            // Both the menu id and the identity match, and there is stock, so the stall goes
            // active with the one copper coin price.
            ModNetwork.CHANNEL.sendToServer(new StallActionPacket(9, stall.identity, 3, 0, ""));
            assertTrue(stall.active);
            assertEquals(1, stall.prices.size());
            assertTrue(stall.prices.get(0).matches(new ItemStack(ModItems.COPPER_COIN.get())));
            // A customer holding the price, looking at the stall, buys one lot with a left click.
            host.player.m_6034_(7400.5, 70.0, 202.5);
            host.player.m_146922_(180.0F);
            host.player.m_146926_(28.0F);
            for (int i = 0; i < host.player.m_150109_().m_6643_(); i++) {
                host.player.m_150109_().m_6836_(i, ItemStack.f_41583_);
            }
            // (The stand-in player's hand is not its inventory's selected slot, so the coin goes in both.)
            host.player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.COPPER_COIN.get(), 1));
            host.player.m_150109_().m_6836_(0, new ItemStack(ModItems.COPPER_COIN.get(), 1));
            ModNetwork.CHANNEL.sendToServer(new StallBuyPacket(pos));
            // Five stones were deposited and one lot of one was sold: 5 - 1 = 4.
            assertEquals(4, stall.stock.intValue());
            // The paid coin becomes a single proceeds entry.
            assertEquals(1, stall.proceeds.size());
            int coins = 0;
            int stones = 0;
            // Counts over the whole list rather than a single slot, so the paid coin and the
            // received stone are found wherever they ended up.
            for (ItemStack stack : host.player.m_150109_().f_35974_) {
                if (stack.m_150930_(ModItems.COPPER_COIN.get())) coins += stack.m_41613_();
                if (stack.m_150930_(ModItems.LOW_SPIRIT_STONE.get())) stones += stack.m_41613_();
            }
            assertEquals(0, coins, "the coin is paid");
            assertEquals(1, stones, "one lot of one stone");
            // Action 8, sent through the same open menu, turns the stall back off.
            ModNetwork.CHANNEL.sendToServer(new StallActionPacket(9, stall.identity, 8, 0, ""));
            assertFalse(stall.active, "closing the stall");
        } finally {
            for (int i = 0; i < inventory.size(); i++) {
                host.player.m_150109_().m_6836_(i, inventory.get(i));
            }
            // Clears the StallPurchaseTick key the buy can leave in persistent data, so a later
            // run starts without it.
            host.player.getPersistentData().m_128473_("StallPurchaseTick");
            host.player.m_146922_(yaw);
            host.player.m_146926_(pitch);
            host.player.m_21008_(InteractionHand.MAIN_HAND, hand);
            host.player.f_36096_ = previous;
            host.player.m_6034_(home.f_82479_, home.f_82480_, home.f_82481_);
            // Undoes the placement made at the start of the try.
            host.level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        }
    }
}
