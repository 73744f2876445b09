/*
 * Checks the talisman offers of a naturally spawned Golden Core cultivator with a fixed UUID.
 * NpcTalismanRules.rollNaturalStock, called with the same UUID and realm, tells the test which
 * talisman plans to expect. It then adds a second stack of the first plan and a bare inscribed
 * talisman. Each plan must get exactly one offer, priced in low spirit stones at
 * tradeLowSpiritStoneCost and selling one item per trade. The bare paper must not be listed, and
 * the offer for the first plan must count both of its stacks. A second test checks that
 * priceForInvItem asks two stacks of 64 supreme spirit stones for a tribulation stone.
 */
package com.teldavo.cultivation.entity.npc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import java.util.List;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffer;
import org.junit.jupiter.api.Test;

/**
 * A cultivator sells the talisman papers it carries: one offer per plan, at the flow-aware price in low spirit stones;
 * a listed price above one stack is asked in two.
 */
class CultivatorTradesTest {
    @Test
    void carriedTalismansAreOfferedOncePerPlanAtTheirFlowPriceAndBarePapersAreNotForSale() {
        Launcher host = TestHost.get();
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        // The UUID is fixed before finalizing the spawn, so the stock rolled during the spawn
        // matches what rollNaturalStock returns below for the same UUID and realm.
        npc.m_20084_(new UUID(35_500L, 1L));
        CompoundTag forced = new CompoundTag();
        forced.m_128359_("forcedRealmId", Realm.GOLDEN_CORE.id());
        npc.m_6518_(host.level, new DifficultyInstance(host.level.m_46791_(), 0L, 0L, 0F), MobSpawnType.NATURAL, null, forced);
        List<NpcTalismanRules.StockEntry> stock = NpcTalismanRules.rollNaturalStock(npc.m_20148_(), Realm.GOLDEN_CORE);
        ItemStack first = stock.get(0).createStack();
        // A second stack is made from the first rolled plan with m_255036_(2). The offer for that
        // plan must then have first's count plus 2 uses.
        npc.m_35311_().m_19173_(first.m_255036_(2));
        // The bare inscribed talisman is added so the count check can show it gets no offer row.
        npc.m_35311_().m_19173_(new ItemStack(ModItems.INSCRIBED_TALISMAN.get()));
        npc.regenerateOffers();

        List<MerchantOffer> talismans = npc.m_6616_().stream().filter(offer -> NpcTalismanRules.isTalisman(offer.m_45368_())).toList();
        assertEquals(stock.size(), talismans.size(), "one offer per plan; the bare paper is not listed");
        for (MerchantOffer offer : talismans) {
            assertTrue(offer.m_45358_().m_150930_(ModItems.LOW_SPIRIT_STONE.get()));
            // Each talisman row must cost exactly tradeLowSpiritStoneCost of its result, in low
            // spirit stones, and hand over one item per trade.
            assertEquals(NpcTalismanRules.tradeLowSpiritStoneCost(offer.m_45368_()), offer.m_45358_().m_41613_());
            assertEquals(1, offer.m_45368_().m_41613_());
        }
        // The offer for the first plan is found by comparing its result with first using
        // ItemStack.m_150942_.
        MerchantOffer merged = talismans.stream().filter(offer -> ItemStack.m_150942_(offer.m_45368_(), first)).findFirst().orElseThrow();
        assertEquals(first.m_41613_() + 2, merged.m_45373_(), "papers of one plan from every slot sell together");
    }
    @Test
    void aTribulationStoneIsAskedInTwoFullStacksOfSupremeStones() {
        TestHost.get();
        // The false argument is passed through as is. The price must come back as an array of two
        // stacks, each of 64 supreme spirit stones.
        ItemStack[] price = CultivatorTrades.priceForInvItem(new ItemStack(ModItems.TRIBULATION_STONE.get()), false);
        assertEquals(2, price.length);
        for (ItemStack stack : price) {
            assertTrue(stack.m_150930_(ModItems.SUPREME_SPIRIT_STONE.get()) && stack.m_41613_() == 64);
        }
    }
}
