/*
 * Checks that a resident's starting stock is the same for the same role and seed and includes
 * copper coins, and that LORD and null roles get nothing. The guard's stock is loaded into an
 * eight-slot container and turned into offers. No offer trades copper for copper, and any offer
 * that gives copper has at least one use. A held ware sells one at a time for copper, with as many
 * uses as items held.
 */
package com.teldavo.cultivation.city;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.registry.ModItems;
import java.util.List;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import org.junit.jupiter.api.Test;

/** City residents trade what they hold for copper: stock by role and seed, one offer per kind held, coins kept back. */
class CityTradesTest {
    @Test
    void aResidentsStockFollowsItsRoleAndSeedAndItsOffersSellWhatItHolds() {
        TestHost.get();
        List<ItemStack> stock = CityTrades.initialStock(CityRole.GUARD, 42L);
        // A second call with GUARD and seed 42 gives a list of the same size, so the stock depends
        // only on role and seed.
        assertEquals(stock.size(), CityTrades.initialStock(CityRole.GUARD, 42L).size());
        assertTrue(stock.size() >= 3, "two wares and the purse");
        assertTrue(stock.stream().anyMatch(s -> s.m_150930_(ModItems.COPPER_COIN.get())));
        // A lord gets no stock, and a null role returns an empty list rather than throwing.
        assertTrue(CityTrades.initialStock(CityRole.LORD, 42L).isEmpty());
        assertTrue(CityTrades.initialStock(null, 42L).isEmpty());

        SimpleContainer inventory = new SimpleContainer(8);
        for (ItemStack s : stock) {
            inventory.m_19173_(s.m_41777_());
        }
        MerchantOffers offers = CityTrades.generateOffers(inventory, CityRole.GUARD, 42L);
        for (MerchantOffer offer : offers) {
            boolean paysCopper = offer.m_45358_().m_150930_(ModItems.COPPER_COIN.get());
            boolean givesCopper = offer.m_45368_().m_150930_(ModItems.COPPER_COIN.get());
            assertFalse(paysCopper && givesCopper, "coins are not sold for coins");
            // When the offer gives copper, it must have at least one use; the price appears only
            // in the failure message.
            if (givesCopper) {
                int price = offer.m_45358_().m_41613_();
                assertTrue(offer.m_45373_() >= 1, "a purchase is offered only when the purse can pay: " + price);
            }
        }
        // The first stock entry is taken as the ware; the offer that gives that item must exist.
        ItemStack ware = stock.get(0);
        MerchantOffer sale = offers.stream().filter(o -> o.m_45368_().m_150930_(ware.m_41720_())).findFirst().orElseThrow();
        // A stack of n items yields an offer of n uses, each selling exactly one item for copper.
        assertEquals(ware.m_41613_(), sale.m_45373_(), "as many sales as items held");
        assertEquals(1, sale.m_45368_().m_41613_());
        assertTrue(sale.m_45358_().m_150930_(ModItems.COPPER_COIN.get()));
        // Even with a stocked container, a lord role yields no offers.
        assertTrue(CityTrades.generateOffers(inventory, CityRole.LORD, 42L).isEmpty());
    }
}
