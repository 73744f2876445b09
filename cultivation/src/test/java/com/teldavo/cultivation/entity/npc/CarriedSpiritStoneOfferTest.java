/*
 * Checks that a wandering cultivator turns each kind of spirit stone it carries into a trade
 * offer. The price is 10 of the next smaller money, and the number of uses equals the stones held.
 * The inventory is cleared and filled with 3 low and 1 high stone before the offers are rebuilt,
 * so only these two stacks count.
 */
package com.teldavo.cultivation.entity.npc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffer;
import org.junit.jupiter.api.Test;

/** A cultivator offers the spirit stones it carries, each for ten of the next smaller money. */
class CarriedSpiritStoneOfferTest {
    @Test
    void carriedStonesAreOfferedForTenOfTheMoneyBelow() {
        Launcher host = TestHost.get();
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        npc.m_35311_().m_6211_();
        npc.m_35311_().m_6836_(0, new ItemStack(ModItems.LOW_SPIRIT_STONE.get(), 3));
        npc.m_35311_().m_6836_(1, new ItemStack(ModItems.HIGH_SPIRIT_STONE.get(), 1));
        npc.regenerateOffers();
        MerchantOffer low = offerOf(npc, ModItems.LOW_SPIRIT_STONE.get());
        // The price of a low stone must be exactly 10 copper coins.
        assertTrue(low.m_45358_().m_150930_(ModItems.COPPER_COIN.get()) && low.m_45358_().m_41613_() == 10);
        assertEquals(3, low.m_45373_(), "the whole stock, one at a time");
        MerchantOffer high = offerOf(npc, ModItems.HIGH_SPIRIT_STONE.get());
        // A high stone is priced at 10 mid stones.
        assertTrue(high.m_45358_().m_150930_(ModItems.MID_SPIRIT_STONE.get()) && high.m_45358_().m_41613_() == 10);
    }

    /**
     * Returns the first offer whose offered item is the given stone; if none exists, orElseThrow
     * fails the test.
     */
    private static MerchantOffer offerOf(WanderingCultivatorEntity npc, net.minecraft.world.item.Item item) {
        return npc.m_6616_().stream().filter(offer -> offer.m_45368_().m_150930_(item)).findFirst().orElseThrow();
    }
}
