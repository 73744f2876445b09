/*
 * Checks the sect shop's quote for a single item: the contribution to buy it and to sell it, and
 * which spirit stone pays the price and how many. It also checks the buy and sell helpers that
 * scale with a count, and a stone's fixed value.
 */
package com.teldavo.cultivation.cultivation.sect;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.registry.ModItems;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** What the sect shop asks and pays in contribution, and in which spirit stones the price is paid. */
class SectShopPricingTest {
    @Test
    void pricesFollowTheItemKindAndArePaidInTheLargestStoneRoundedUp() {
        TestHost.get();
        // A low spirit stone costs 10 contribution and sells back for 6, which is 10 times 60
        // percent. It is paid with one of itself.
        SectShopPricing.Quote stone = SectShopPricing.quote(new ItemStack(ModItems.LOW_SPIRIT_STONE.get()));
        assertEquals(10, stone.buyContribution());
        assertEquals(6, stone.sellContribution(), "the shop pays back 60%");
        assertEquals(ModItems.LOW_SPIRIT_STONE.get(), stone.spiritStone());
        assertEquals(1, stone.spiritStoneCount());
        assertEquals("spirit_stone", stone.category());

        SectShopPricing.Quote zhuji = SectShopPricing.quote(new ItemStack(ModItems.ZHUJI_DAN.get()));
        assertEquals(30, zhuji.buyContribution());
        assertEquals(18, zhuji.sellContribution());
        assertEquals(3, zhuji.spiritStoneCount(), "30 is paid as three low stones");
        assertEquals("breakthrough", zhuji.category());

        // This item's price is high enough that the supreme stone is chosen, and rounding up means
        // it takes two of them.
        SectShopPricing.Quote clear = SectShopPricing.quote(new ItemStack(ModItems.HEAVEN_CLEAR_QI.get()));
        assertEquals(ModItems.SUPREME_SPIRIT_STONE.get(), clear.spiritStone());
        assertEquals(2, clear.spiritStoneCount());

        // The stack quoted here is priced at zero contribution and falls in the empty category.
        SectShopPricing.Quote empty = SectShopPricing.quote(ItemStack.f_41583_);
        assertEquals(0, empty.buyContribution());
        assertEquals("empty", empty.category());
        ItemStack mid = new ItemStack(ModItems.MID_SPIRIT_STONE.get());
        // Buying the maximum int count of mid stones caps at Integer.MAX_VALUE instead of wrapping
        // to a negative number. Selling a negative count yields 0 rather than a negative payout.
        assertEquals(Integer.MAX_VALUE, SectShopPricing.buyContribution(mid, Integer.MAX_VALUE), "a huge order saturates");
        assertEquals(0, SectShopPricing.sellContribution(mid, -5));
        assertEquals(1_000, SectShopPricing.spiritStoneValue(ModItems.HIGH_SPIRIT_STONE.get()));
    }
}
