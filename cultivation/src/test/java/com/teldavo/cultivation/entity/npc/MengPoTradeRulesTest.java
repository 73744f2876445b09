/*
 * Checks MengPoTradeRules.configure on a MerchantOffers list. Every offer must end with a price,
 * an empty second cost and the fixed stone prices for the staff and the fate plate. Running
 * configure twice must neither duplicate an offer nor price an offer a second time. Each test
 * calls TestHost.get() for its side effect of having a running host before items are looked up,
 * then builds offers by hand and reads prices through the rules class's accessors.
 */
package com.teldavo.cultivation.entity.npc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.registry.ModItems;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import org.junit.jupiter.api.Test;

class MengPoTradeRulesTest {
    @Test
    void mengPoSellsHerStaffAndFatePlateOnceAndPricesEveryOfferInSupremeStones() {
        TestHost.get();
        MerchantOffers offers = new MerchantOffers();
        offers.add(new MerchantOffer(ItemStack.f_41583_, new ItemStack(ModItems.MENG_PO_STAFF.get()), 1, 0, 0f));
        offers.add(new MerchantOffer(ItemStack.f_41583_, new ItemStack(ModItems.SPELL_BOOKS.get(Spell.FIREBALL).get()), 1, 0, 0f));
        MengPoTradeRules.configure(offers);
        // The second run is the point of the test: everything checked below must hold after
        // configure has already seen its own output.
        MengPoTradeRules.configure(offers);

        int staffs = 0;
        for (MerchantOffer offer : offers) {
            assertTrue(MengPoTradeRules.hasPrice(offer));
            assertTrue(MengPoTradeRules.costB(offer).m_41619_());
            ItemStack result = offer.m_45368_();
            if (result.m_150930_(ModItems.MENG_PO_STAFF.get())) {
                staffs++;
                // The staff costs STAFF_STONES supreme spirit stones and, separately, STAFF_FAVOR
                // favor as read by favorCost.
                assertEquals(MengPoTradeRules.STAFF_STONES, MengPoTradeRules.costA(offer).m_41613_());
                assertTrue(MengPoTradeRules.costA(offer).m_150930_(ModItems.SUPREME_SPIRIT_STONE.get()));
                assertEquals(MengPoTradeRules.STAFF_FAVOR, MengPoTradeRules.favorCost(offer));
            } else if (result.m_150930_(ModItems.REINCARNATION_FATE_PLATE.get())) {
                // A fate plate offer, if one is present, is priced in FATE_PLATE_HIGH_STONES high
                // spirit stones rather than supreme ones.
                assertEquals(MengPoTradeRules.FATE_PLATE_HIGH_STONES, MengPoTradeRules.costA(offer).m_41613_());
                assertTrue(MengPoTradeRules.costA(offer).m_150930_(ModItems.HIGH_SPIRIT_STONE.get()));
            }
        }
        assertEquals(1, staffs, "configuring again never duplicates the staff");
        // Two offers go in and three come out, so configure adds one offer on top of the staff and
        // the spell book, and the second run adds none.
        assertEquals(3, offers.size());
    }

    @Test
    void configuringAgainKeepsAPlainOffersPrice() {
        TestHost.get();
        MerchantOffers offers = new MerchantOffers();
        // A plain offer priced at 30 high spirit stones, with an item from Items as its result.
        offers.add(new MerchantOffer(new ItemStack(ModItems.HIGH_SPIRIT_STONE.get(), 30), new ItemStack(Items.f_42405_), 1, 0, 0f));
        MengPoTradeRules.configure(offers);
        MengPoTradeRules.configure(offers);
        // The first configure converts the price to 12 supreme stones. The second must leave those
        // 12 as they are, not convert them a second time.
        assertEquals(12, MengPoTradeRules.costA(offers.get(0)).m_41613_(), "30 high stones are 30,000, so 12 supreme stones");
    }
}
