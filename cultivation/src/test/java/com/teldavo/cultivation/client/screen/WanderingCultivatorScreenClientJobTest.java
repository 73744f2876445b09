/*
 * Two jobs on the wandering cultivator's screen. The first stocks a freshly summoned cultivator by
 * hand, rebuilds its offers and finds the diamond's offer row. It hands the player a copy of that
 * offer's price, buys through the screen's numbered buy button, then sells iron from the sell
 * slot, checking inventory counts and the favourability the screen shows. The second binds a
 * summoned cultivator to the player in the companion ledger and reads his profile on the screen,
 * then opens a summoned Bingyong and reads its arts. Both restore the player's position; the
 * second also undoes the bond and the intimacy and discards both summons.
 */
package com.teldavo.cultivation.client.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.companion.CompanionLedger;
import com.teldavo.cultivation.entity.summon.BingyongEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.inventory.WanderingCultivatorMenu;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffer;
import org.junit.jupiter.api.Test;

/**
 * A summoned cultivator sells the player a later offer row's item and buys a favourite of its own from the sell slot;
 * the screen shows a paired cultivator's companion profile and a Bingyong soldier's arts.
 */
class WanderingCultivatorScreenClientJobTest {
    /**
     * Sums the stack sizes of every inventory slot holding the item, 0 when there is none; stacks
     * of 3 and 2 give 5.
     */
    private static int count(Launcher host, Item item) {
        int n = 0;
        for (int i = 0; i < host.player.m_150109_().m_6643_(); i++) {
            ItemStack stack = host.player.m_150109_().m_8020_(i);
            if (stack.m_150930_(item)) n += stack.m_41613_();
        }
        return n;
    }

    @Test
    void theScreenBuysAnOfferAndSellsTheSellSlot() {
        Launcher host = TestHost.get();
        double x = host.player.m_20185_(), y = host.player.m_20186_(), z = host.player.m_20189_();
        try {
            host.player.m_6021_(3.5, 65, 6.5);
            host.run("/summon teldavo_cultivation:wandering_cultivator 3 65 3");
            WanderingCultivatorEntity npc = null;
            // The cultivator with the largest m_19879_ value is taken as the one just summoned.
            for (Entity entity : host.level.m_8583_()) {
                if (entity instanceof WanderingCultivatorEntity found && (npc == null || found.m_19879_() > npc.m_19879_())) npc = found;
            }
            // A summoned cultivator carries nothing: it stocks gold and a diamond, has spirit stones to pay with and likes iron.
            npc.m_35311_().m_6836_(0, new ItemStack(Items.f_42417_));
            npc.m_35311_().m_6836_(1, new ItemStack(ModItems.LOW_SPIRIT_STONE.get(), 10));
            npc.m_35311_().m_6836_(2, new ItemStack(Items.f_42415_));
            npc.setFavoriteItems(List.of(Items.f_42416_));
            // Offers are rebuilt only after the stock and favourite items are set, so the rows
            // reflect them.
            npc.regenerateOffers();
            int row = 0;
            while (!npc.m_6616_().get(row).m_45368_().m_150930_(Items.f_42415_)) row++;
            // Requiring row > 0 makes the buy press below hit a later row, not simply the first
            // button.
            assertTrue(row > 0, "the diamond's row comes after the gold's");
            MerchantOffer offer = npc.m_6616_().get(row);
            // The player gets a copy of the offer's m_45352_ stack, and after buying the count of
            // that item must be 0.
            host.player.m_150109_().m_36054_(offer.m_45352_().m_41777_());
            host.run("tick 1");
            host.run("interact " + npc.m_19879_());
            host.run("tick 2");
            assertInstanceOf(WanderingCultivatorScreen.class, Minecraft.m_91087_().f_91080_, TestHost.output());

            // The buy buttons are numbered from 1 while rows count from 0, so row 1 is pressed as
            // "buy 2".
            host.run("press screen.teldavo_cultivation.wandering_cultivator.buy " + (row + 1));
            assertEquals(1, count(host, Items.f_42415_), "the player bought the diamond: " + TestHost.output());
            assertEquals(0, count(host, offer.m_45352_().m_41720_()), "and paid for it");

            host.run("/give Dev minecraft:iron_ingot 1");
            host.run("tick 1");
            // The cast relies on the interaction above having left this menu open.
            WanderingCultivatorMenu menu = (WanderingCultivatorMenu) host.player.f_36096_;
            int before = count(host, ModItems.LOW_SPIRIT_STONE.get());
            // The iron is clicked from the player's slots on the screen into the sell slot (menu slot 0).
            for (int slot = 1; slot < menu.f_38839_.size(); slot++) {
                if (menu.m_38853_(slot).m_7993_().m_150930_(Items.f_42416_)) {
                    host.run("slot " + slot);
                    host.run("slot 0");
                }
            }
            assertTrue(menu.getSellContainer().m_8020_(0).m_150930_(Items.f_42416_), "the click put the iron in the sell slot: " + TestHost.output());
            host.run("press screen.teldavo_cultivation.wandering_cultivator.sell");
            assertTrue(menu.getSellContainer().m_8020_(0).m_41619_(), "the cultivator took the iron: " + TestHost.output());
            // The count taken before selling must rise by exactly one spirit stone.
            assertEquals(before + 1, count(host, ModItems.LOW_SPIRIT_STONE.get()), "and paid a spirit stone");
            // The screen shows the favour the cultivator now holds toward the player.
            host.run("tick 1");
            // The output is read and dropped here, so the assertion below is made on what is read
            // after the screen dump.
            TestHost.output();
            host.run("screen");
            // The expected text carries the favourability the cultivator reports after the sale,
            // in brackets after the key.
            assertTrue(TestHost.output().contains("text screen.teldavo_cultivation.wandering_cultivator.favorability["
                    + npc.getFavorabilityToward(host.player) + "]"));
        } finally {
            host.run("close");
            host.player.m_6021_(x, y, z);
        }
    }

    @Test
    void theScreenShowsAPartnersProfileAndASoldiersArts() {
        Launcher host = TestHost.get();
        double x = host.player.m_20185_(), y = host.player.m_20186_(), z = host.player.m_20189_();
        CompanionLedger ledger = CompanionLedger.get(host.server);
        WanderingCultivatorEntity npc = null;
        BingyongEntity soldier = null;
        try {
            host.player.m_6021_(3.5, 65, 6.5);
            host.run("/summon teldavo_cultivation:wandering_cultivator 3 65 3");
            host.run("/summon teldavo_cultivation:xianjin_bingyong_winged 4 65 3");
            for (Entity entity : host.level.m_8583_()) {
                if (entity instanceof WanderingCultivatorEntity found && (npc == null || found.m_19879_() > npc.m_19879_())) npc = found;
                // Unlike the cultivator, the soldier is whichever BingyongEntity the loop meets
                // last.
                if (entity instanceof BingyongEntity found) soldier = found;
            }
            // Set here, as 50 intimacy of gifts and the bond's four questions leave them: the cultivator paired with the player.
            assertTrue(ledger.bind(npc, host.player));
            // The change of 50 is what the screen must show as companion.intimacy[50].
            ledger.change(npc, host.player.m_20148_(), 50);
            host.run("interact " + npc.m_19879_());
            // The profile is synced every 20 ticks.
            host.run("tick 21");
            TestHost.output();
            host.run("screen");
            String shown = TestHost.output();
            assertTrue(shown.contains("text companion.partner[Dev]"), shown);
            assertTrue(shown.contains("text companion.intimacy[50]"), shown);
            assertTrue(shown.contains("text companion.practice.label["), shown);
            // The screen is closed before the next interact, so the dump that follows is the
            // soldier's.
            host.run("close");

            host.run("interact " + soldier.m_19879_());
            TestHost.output();
            host.run("screen");
            shown = TestHost.output();
            assertTrue(shown.contains("text bingyong.art.flight"), shown);
            // The expected stat is the attribute value cast to int, so 7.5 would be shown as 7.
            assertTrue(shown.contains("text bingyong.art.thrust.stats[" + (int) soldier.m_21133_(Attributes.f_22281_) + ", "), shown);
        } finally {
            host.run("close");
            if (npc != null) {
                ledger.separate(host.player.m_20148_(), npc.m_20148_());
                // Changing by minus the current intimacy brings it to zero; 50 is changed by −50.
                ledger.change(npc, host.player.m_20148_(), -ledger.intimacy(npc, host.player.m_20148_()));
                // The summons are only passed to m_146870_ when found, since either lookup may
                // have left them null.
                npc.m_146870_();
            }
            if (soldier != null) soldier.m_146870_();
            host.player.m_6021_(x, y, z);
        }
    }
}
