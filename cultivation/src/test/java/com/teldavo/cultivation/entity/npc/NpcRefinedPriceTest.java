/*
 * Refines an item with NpcRefinementRules and checks how NpcRefinedPrice prices it. The refined
 * level must be in the rank's range and must not grow on a second refine. An unrefined offer comes
 * back as the same instance. A refined offer still shows at most a full stack of 64 stones, while
 * costA reports the full raised price and costB is empty.
 */
package com.teldavo.cultivation.entity.npc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.refining.RefinementData;
import com.teldavo.cultivation.registry.ModItems;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffer;
import org.junit.jupiter.api.Test;

/** A cultivator's refined wares cost more, by a price kept beside the shown stack when it outgrows it. */
class NpcRefinedPriceTest {
    @Test
    void aRefinedWareCostsMoreAndThePriceBeyondAStackIsPaidInFull() {
        TestHost.get();
        ItemStack sword = new ItemStack(Items.f_42383_);
        // Fixed seeds, 7 here and 8 below, make the rolled levels repeatable from run to run.
        ItemStack refined = NpcRefinementRules.refine(sword, 20, RandomSource.m_216335_(7L));
        int level = RefinementData.level(refined);
        assertTrue(level >= 38, "rank 20 rolls 38 to 84 levels: " + level);
        // Refining the already refined item with another seed must add zero levels.
        assertEquals(0, RefinementData.level(NpcRefinementRules.refine(refined, 20, RandomSource.m_216335_(8L))) - level,
                "a refined ware is never refined again");
        // The multiplier is 1 + 3L/(L + 20), which stays below 4. For L = 38 this gives 1 + 114/58
        // ≈ 2.966, and 64 × 2.966 ≈ 189.8 rounds up to 190 stones.
        int expected = (int) Math.ceil(64 * (1.0 + 3.0 * level / (level + 20.0)));

        // A 64-stone cost on the unrefined item, with the same trade numbers as the refined offer
        // below.
        MerchantOffer plain = new MerchantOffer(new ItemStack(ModItems.LOW_SPIRIT_STONE.get(), 64), sword, 4, 1, 0.05F);
        assertSame(plain, NpcRefinedPrice.apply(plain), "an unrefined ware keeps its price");
        MerchantOffer offer = NpcRefinedPrice.apply(new MerchantOffer(new ItemStack(ModItems.LOW_SPIRIT_STONE.get(), 64), refined, 4, 1, 0.05F));
        // Any expected price above 64 cannot fit the visible cost stack, so the display is capped
        // at a full stack.
        assertEquals(64, offer.m_45358_().m_41613_(), "the shown cost stops at a full stack");
        // costA reads the full price kept alongside the offer, not the capped stack shown.
        ItemStack paid = NpcRefinedPrice.costA(offer);
        assertEquals(expected, paid.m_41613_(), "the full price is paid");
        // The paid stack must carry no tag, or an empty one, so the price bookkeeping does not
        // leak onto the stones paid.
        assertTrue(!paid.m_41782_() || paid.m_41783_().m_128456_(), "the paid stones are plain stones");
        // The refined price is charged entirely through the first cost, so the second cost stays
        // empty.
        assertTrue(NpcRefinedPrice.costB(offer).m_41619_());
    }
}
