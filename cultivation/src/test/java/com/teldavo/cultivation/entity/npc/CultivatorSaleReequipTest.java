/*
 * Checks a sale through CultivatorInteractionService.trade of the cap a Golden Core cultivator
 * wears. The helmet in its backpack slot 0 must take the cap's place, and the cap must end up with
 * the player. Before the sale, the cultivator wears a clear heart pendant in cultivation slot 4
 * and carries an identical one in backpack slot 1, and only one offer row may exist for that item.
 * The menu is opened by hand: it is set as the player's container and the player as the
 * cultivator's trading partner. The finally block undoes both and removes the cultivator.
 */
package com.teldavo.cultivation.entity.npc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.inventory.WanderingCultivatorMenu;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import org.junit.jupiter.api.Test;

/**
 * Selling a worn piece through the trade service puts the carried replacement on in its place, and a
 * carried twin of a worn piece is not listed apart from it.
 */
class CultivatorSaleReequipTest {
    @Test
    void aSoldHelmetIsReplacedFromTheBackpackAndACarriedTwinIsNotListedTwice() {
        Launcher host = TestHost.get();
        Inventory inv = host.player.m_150109_();
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        WanderingCultivatorMenu menu = new WanderingCultivatorMenu(57, inv, npc);
        try {
            npc.m_7678_(144_030.5, 70, 30.5, 0.0F, 0.0F);
            host.player.m_6034_(144_030.5, 70, 30.5);
            npc.setRealmForGameTest(Realm.GOLDEN_CORE);
            npc.m_21557_(true);
            // The cultivator's container is emptied first, so backpack slots 0 and 1 hold only the
            // items this test puts there.
            npc.m_35311_().m_6211_();
            host.level.m_7967_(npc);
            host.player.f_36096_ = menu;
            npc.m_7189_(host.player);

            npc.trySetCultivationEquipmentSlot(4, new ItemStack(ModItems.CLEAR_HEART_PENDANT.get()));
            npc.m_35311_().m_6836_(1, new ItemStack(ModItems.CLEAR_HEART_PENDANT.get()));
            npc.m_8061_(EquipmentSlot.HEAD, new ItemStack(ModItems.GUIYUAN_CAP.get()));
            npc.m_35311_().m_6836_(0, new ItemStack(ModItems.WHITE_TIGER_HELMET.get()));
            npc.regenerateOffers();
            // The worn pendant and its carried twin must give exactly one offer row.
            assertEquals(1, rows(npc.m_6616_(), ModItems.CLEAR_HEART_PENDANT.get()), "the twin rides on the worn row");

            // index ends as the position of the last row whose result is the cap, or stays -1 if
            // there is none.
            int index = -1;
            for (int i = 0; i < npc.m_6616_().size(); i++) {
                if (npc.m_6616_().get(i).m_45368_().m_150930_(ModItems.GUIYUAN_CAP.get())) index = i;
            }
            assertTrue(index >= 0, "the worn cap is for sale");
            MerchantOffer offer = npc.m_6616_().get(index);
            // The player's inventory is emptied and a copy of the cap's first cost is put in slot
            // 0, so the player holds exactly the price and nothing else matches.
            inv.m_6211_();
            inv.m_6836_(0, offer.m_45358_().m_41777_());
            // The trade quotes the menu's current offer revision and the offer's fingerprint, and
            // pays with ITEM.
            CultivatorInteractionService.TradeResult result = CultivatorInteractionService.trade(host.player, menu, npc,
                    index, CultivatorTradePaymentMode.ITEM, menu.getOfferRevision(), NpcFavorabilityEconomy.offerFingerprint(offer));
            assertTrue(result.succeeded(), result.status().name());
            // After the sale the helmet must be on the head, backpack slot 0 must be empty, and
            // the player must hold one cap.
            assertSame(ModItems.WHITE_TIGER_HELMET.get(), npc.m_6844_(EquipmentSlot.HEAD).m_41720_(), "the replacement is worn");
            assertTrue(npc.m_35311_().m_8020_(0).m_41619_(), "and left the backpack");
            assertEquals(1, inv.m_18947_(ModItems.GUIYUAN_CAP.get()));
        } finally {
            npc.m_7189_(null);
            host.player.f_36096_ = host.player.f_36095_;
            npc.m_146870_();
            host.tick(1);
        }
    }

    /**
     * Counts the offer rows whose result is the given item.
     */
    private static int rows(MerchantOffers offers, Item item) {
        int n = 0;
        for (MerchantOffer offer : offers) if (offer.m_45368_().m_150930_(item)) n++;
        return n;
    }
}
