package com.teldavo.cultivation.entity.npc;

import com.teldavo.cultivation.cultivation.sect.SectShopPricing;

import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * What cultivators ask in spirit stones for a stack: the sect shop's quote, paid in the largest
 * stone that does not exceed it (stacks of at most 64 stones). Spirit stones themselves are money
 * and have no listing.
 */
public final class CultivatorTrades {
    private CultivatorTrades() {
    }

    /** The stones a sect trade asks for the stack, or null for an empty stack or money. */
    @Nullable
    public static ItemStack[] sectTradePrice(@Nullable ItemStack stack) {
        return priceForInvItem(stack, false);
    }

    /**
     * The stones a cultivator asks for one of its stock items, or null when it is not for sale.
     * selling: the price the cultivator pays for the item instead (the shop's sell share).
     */
    @Nullable
    public static ItemStack[] priceForInvItem(@Nullable ItemStack product, boolean selling) {
        if (product == null || product.m_41619_() || SectShopPricing.isSpiritStone(product.m_41720_())) return null;
        SectShopPricing.Quote quote = SectShopPricing.quote(product);
        if (quote.spiritStone() == null || quote.spiritStoneCount() <= 0) return null;
        int count = quote.spiritStoneCount();
        if (selling) count = Math.max(1, count * SectShopPricing.SELL_PERCENT / 100);
        int stacks = (count + 63) / 64;
        ItemStack[] price = new ItemStack[stacks];
        for (int i = 0; i < stacks; i++) {
            price[i] = new ItemStack(quote.spiritStone(), Math.min(64, count - i * 64));
        }
        return price;
    }

    /**
     * The value of the cheapest stone listing of the stack in low spirit stones (a mid stone is
     * worth ten low ones, a high one a hundred), or 0 when it has no listing.
     */
    public static int cheapestStoneListingValue(@Nullable ItemStack stack) {
        ItemStack[] price = priceForInvItem(stack, false);
        if (price == null) return 0;
        long total = 0L;
        for (ItemStack coin : price) {
            total += (long) SectShopPricing.spiritStoneValue(coin.m_41720_()) / 10L * coin.m_41613_();
        }
        return (int) Math.min(Integer.MAX_VALUE, total);
    }
}
