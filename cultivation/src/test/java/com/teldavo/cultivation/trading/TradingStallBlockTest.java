/*
 * Exercises the trading stall block and its block entity on the shared test host. The first test
 * covers a purchase paid through coin conversion with change returned, the stall's state round
 * trip, and the clamping of bad stored values. The second covers the joining of same-facing
 * neighbours through the LEFT property. The third covers the single self-drop whose BlockEntityTag
 * carries stock, owner and proceeds. Each test uses its own far-apart position and restores the
 * level in a finally block, and the purchase test also restores the player's inventory there.
 */
package com.teldavo.cultivation.trading;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.Test;

class TradingStallBlockTest {
    /**
     * Adds up the stack sizes of every slot in the inventory list f_35974_ that matches the item,
     * so a product split over several slots still counts as one total.
     */
    private static int count(Launcher host, Item item) {
        int n = 0;
        for (ItemStack stack : host.player.m_150109_().f_35974_) {
            if (stack.m_150930_(item)) n += stack.m_41613_();
        }
        return n;
    }

    @Test
    void aPlayerBuysALotPayingInCoinsWithChangeAndTheOwnerKeepsTheProceeds() {
        Launcher host = TestHost.get();
        BlockPos pos = new BlockPos(16800, 64, 30);
        List<ItemStack> saved = new ArrayList<>();
        // Copies of every slot are taken before the inventory is cleared below, so the finally
        // block can write each one back by index.
        host.player.m_150109_().f_35974_.forEach(s -> saved.add(s.m_41777_()));
        BlockState state = com.teldavo.cultivation.registry.ModBlocks.TRADING_STALL.get().m_49966_();
        host.level.m_7731_(pos, state, 3);
        try {
            // The placement hook runs with the host player, which is what makes owns(host.player)
            // true on the next lines.
            state.m_60734_().m_6402_(host.level, pos, state, host.player, ItemStack.f_41583_);
            TradingStallBlockEntity stall = assertInstanceOf(TradingStallBlockEntity.class, host.level.m_7702_(pos));
            assertTrue(stall.owns(host.player), "the one who places the stall owns it");
            stall.deposit(new ItemStack(Items.f_42410_, 10));
            // A single price entry of five copper coins is set, and active is set to true directly
            // rather than through the menu.
            stall.prices.add(new StallAmount(new ItemStack(ModItems.COPPER_COIN.get()), 5));
            stall.active = true;
            host.player.m_150109_().m_6211_();
            // After the clear, slot 0 holds one coin string and nothing else, so all of the
            // player's money is that string, worth nine coppers per the message below.
            host.player.m_150109_().m_6836_(0, new ItemStack(ModItems.COIN_STRING.get()));

            // Traced through the assertions: stock falls from 10 to 9, so one unit is sold and the
            // player holds it. The coin string is spent, the first proceeds entry reaches 5, and
            // the 9 − 5 = 4 remaining coppers come back as single coins.
            assertTrue(stall.buy(host.player, 3));
            assertEquals(1, count(host, Items.f_42410_), "nine coppers pay for one lot of five");
            assertEquals(0, count(host, ModItems.COIN_STRING.get()));
            assertEquals(4, count(host, ModItems.COPPER_COIN.get()), "the change comes back in single coins");
            assertEquals(BigInteger.valueOf(9), stall.stock);
            assertEquals(BigInteger.valueOf(5), stall.proceeds.get(0).count);
            assertFalse(stall.buy(host.player, 1), "four coppers cannot pay five");
            assertEquals(BigInteger.valueOf(9), stall.stock);

            // Depositing a different item while stock is held leaves the count at 9, so a stall
            // sells one product at a time.
            stall.deposit(new ItemStack(Items.f_42416_, 3));
            assertEquals(BigInteger.valueOf(9), stall.stock, "a stall holding stock refuses another product");
            // A fresh block entity at the same position is loaded from stall.state(true) to show
            // that stock and proceeds survive the round trip. The same tag is then edited by hand
            // to see what loading does with invalid values.
            TradingStallBlockEntity reloaded = new TradingStallBlockEntity(pos, state);
            var tag = stall.state(true);
            reloaded.m_142466_(tag);
            assertEquals(BigInteger.valueOf(9), reloaded.stock);
            assertEquals(BigInteger.valueOf(5), reloaded.proceeds.get(0).count);
            // Stock is stored as a decimal string to match the BigInteger field, so a negative
            // string can be written in. Loading turns it into zero, and turns a SaleAmount of 0
            // into 1.
            tag.m_128359_("Stock", "-4");
            tag.m_128405_("SaleAmount", 0);
            reloaded.m_142466_(tag);
            assertEquals(BigInteger.ZERO, reloaded.stock, "a signed stock loads as zero");
            assertEquals(1, reloaded.saleAmount);
        } finally {
            // Both the level position and every saved inventory slot are restored, whether or not
            // the assertions passed.
            host.level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
            for (int i = 0; i < saved.size(); i++) {
                host.player.m_150109_().m_6836_(i, saved.get(i));
            }
        }
    }

    @Test
    void aSameFacingStallSetBesideAnotherJoinsItsSideAndTurningItAwayParts() {
        Launcher host = TestHost.get();
        BlockPos center = new BlockPos(204000, 64, 10);
        BlockState state = com.teldavo.cultivation.registry.ModBlocks.TRADING_STALL.get().m_49966_();
        host.level.m_7731_(center, state, 3);
        try {
            // The neighbour is given the centre's own default state. Only that write is made, and
            // the centre's LEFT property turns true, so the centre reacts to the neighbour change
            // by itself.
            host.level.m_7731_(center.m_122024_(), state, 3);
            assertTrue(host.level.m_8055_(center).m_61143_(TradingStallBlock.LEFT), "the west neighbour joins");
            // The neighbour is rewritten with f_54117_ set to SOUTH, which differs from the
            // centre's default, and LEFT goes false. Joining therefore depends on a matching
            // facing, not only on the neighbour being a stall.
            host.level.m_7731_(center.m_122024_(), state.m_61124_(TradingStallBlock.f_54117_, net.minecraft.core.Direction.SOUTH), 3);
            assertFalse(host.level.m_8055_(center).m_61143_(TradingStallBlock.LEFT), "a turned neighbour parts");
        } finally {
            // Both positions are cleared, since the test wrote a stall at each.
            host.level.m_7731_(center, Blocks.f_50016_.m_49966_(), 3);
            host.level.m_7731_(center.m_122024_(), Blocks.f_50016_.m_49966_(), 3);
        }
    }

    @Test
    void aBrokenStallDropsItselfCarryingItsStockOwnerAndProceeds() {
        Launcher host = TestHost.get();
        BlockPos pos = new BlockPos(300_040, 64, 30);
        host.level.m_7731_(pos, com.teldavo.cultivation.registry.ModBlocks.TRADING_STALL.get().m_49966_(), 3);
        try {
            // Here the placement hook is not called, so the owner is set by hand before stock and
            // proceeds are added.
            TradingStallBlockEntity stall = assertInstanceOf(TradingStallBlockEntity.class, host.level.m_7702_(pos));
            stall.owner = host.player.m_20148_();
            stall.deposit(new ItemStack(Items.f_42410_, 12));
            stall.proceeds.add(new StallAmount(new ItemStack(ModItems.COPPER_COIN.get()), 7L));
            // The drops are computed from the current state with the stall entity passed in. The
            // block stays in the level, so finally still has to clear it.
            List<ItemStack> drops = net.minecraft.world.level.block.Block.m_49869_(host.level.m_8055_(pos), host.level, pos, stall);
            assertEquals(1, drops.size());
            net.minecraft.nbt.CompoundTag tag = drops.get(0).m_41737_("BlockEntityTag");
            assertTrue(drops.get(0).m_150930_(ModItems.TRADING_STALL.get()) && tag != null);
            // Stock and each proceeds Amount are written as strings, matching their BigInteger
            // counts. Proceeds is read as a list of compound tags, which is NBT tag type 10.
            assertEquals("12", tag.m_128461_("Stock"));
            assertEquals(host.player.m_20148_(), tag.m_128342_("Owner"));
            assertEquals("7", tag.m_128437_("Proceeds", 10).m_128728_(0).m_128461_("Amount"));
        } finally {
            host.level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        }
    }
}
