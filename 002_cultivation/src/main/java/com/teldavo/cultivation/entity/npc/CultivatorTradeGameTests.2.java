/*
 * Game tests for the cultivator NPC favorability economy and its gift flow, run against the live
 * item registry and a server-side menu. The first test walks every registered item and checks that
 * gifting it earns strictly less favorability than buying it costs, so no item can be cycled for
 * profit. The second opens a fixture with one player, one NPC and their menu, then drives
 * CultivatorInteractionService and GiftCultivatorItemPacket through the diminishing multiplier
 * bands, quote tokens, changed terms, expiry, replay and the maximum-favor cap. Both tests begin
 * with startR1VerificationGameTest and end with succeedR1VerificationGameTest, and the second
 * clears its shared ledger entry before and after it runs.
 */
package com.teldavo.cultivation.entity.npc;
import com.teldavo.cultivation.inventory.WanderingCultivatorMenu;
import com.teldavo.cultivation.network.GiftCultivatorItemPacket;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.ForgeRegistries;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class CultivatorTradeGameTests {
    /**
     * Holds the player, NPC and menu that openR1Menu returns, so each check and the cleanup in the
     * finally block use the same three objects.
     */
    private record R1MenuFixture(
            FakePlayer player,
            WanderingCultivatorEntity npc,
            WanderingCultivatorMenu menu
    ) {}
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "npcFavorabilityTradeR1Batch", m_177042_ = 40)
    public static void npcFavorabilityEconomyPreventsGiftTradeArbitrage(GameTestHelper helper) {
        startR1VerificationGameTest("npcfavorabilityeconomypreventsgifttradearbitrage");
        int checked = 0;
        // Iterates the whole registry rather than a sample, so a newly registered item with bad
        // prices fails this test.
        for (Item item : net.minecraftforge.registries.ForgeRegistries.ITEMS.getValues()) {
            ItemStack unit = new ItemStack(item);
            // Stacks for which m_41619_ is true are skipped and not counted, so they cannot fail
            // the price check.
            if (unit.m_41619_()) {
                continue;
            }
            int gift = NpcFavorabilityEconomy.giftFavorability(unit);
            int cost = NpcFavorabilityEconomy.tradeFavorabilityCost(unit);
            // All three conditions must hold. A gift of 5 against a cost of 6 passes, while a gift
            // equal to the cost, or a cost of 0, fails because the player could break even or buy
            // for free.
            helper.m_246336_(gift >= 0 && cost > 0 && gift < cost,
                    "Every registered item must lose value through gift-to-buy exchange: " + item);
            checked++;
        }
        // The lower bound catches a loop that ran over a nearly empty registry and would pass
        // without checking anything.
        helper.m_246336_(checked > 1000,
                "The anti-arbitrage audit must inspect the complete registered item catalog");
        assertRepresentativeFavorabilityValues(helper);
        succeedR1VerificationGameTest(helper, "npcfavorabilityeconomypreventsgifttradearbitrage");
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "npcFavorabilityAntiFarmR1Batch", m_177042_ = 60)
    public static void npcGiftDiminishingUsesThreeMultiplierBands(GameTestHelper helper) {
        startR1VerificationGameTest("npcgiftdiminishingusesthreemultiplierbands");
        R1MenuFixture fixture = openR1Menu(helper, "00000000-0000-0000-0000-000000147106",
                "R1Diminishing", 0, 706);
        // The ledger is saved data that outlives one test, so the entry for this player and NPC is
        // cleared first to start the window at ordinal 1.
        var ledger = NpcGiftDiminishingSavedData.get(helper.m_177100_().m_7654_());
        ledger.removeForGameTest(fixture.player().m_20148_(), fixture.npc().m_20148_());
        try {
            ItemStack diamonds = new ItemStack(Items.f_42415_, 18);
            fixture.player().m_150109_().m_6836_(0, diamonds.m_41777_());
            // Flipping the lowest bit with ^ 1L makes the fingerprint differ from the real
            // stack's. The gift must come back STALE, and because the loop below still expects
            // ordinal 1, a rejected gift that counted would break the first band check.
            var stale = CultivatorInteractionService.gift(fixture.player(), fixture.menu(),
                    fixture.npc(), 0, NpcFavorabilityEconomy.stackFingerprint(diamonds) ^ 1L);
            helper.m_246336_(stale.status() == CultivatorInteractionService.GiftStatus.STALE,
                    "A rejected gift must not advance the diminishing window");
            int baseGain = NpcFavorabilityEconomy.giftFavorability(diamonds);
            int expectedFavorability = 0;
            for (int ordinal = 1; ordinal <= 17; ordinal++) {
                // Ordinals 1 to 4 pay 100%, 5 to 16 pay 50%, and 17 pays 10%. With a base gain of
                // 30, gifts 1, 5 and 17 would give 30, 15 and 3. Integer division rounds down, so
                // a base of 7 at 10% gives 0.
                int multiplier = ordinal <= 4 ? 100 : ordinal <= 16 ? 50 : 10;
                int expectedGain = baseGain * multiplier / 100;
                // The fingerprint is taken from the live slot each time, because every gift
                // shrinks the stack and changes what the server compares against.
                ItemStack current = fixture.player().m_150109_().m_8020_(0);
                var result = CultivatorInteractionService.gift(fixture.player(), fixture.menu(),
                        fixture.npc(), 0, NpcFavorabilityEconomy.stackFingerprint(current));
                expectedFavorability += expectedGain;
                helper.m_246336_(result.succeeded() && result.baseGain() == baseGain
                                && result.multiplierPercent() == multiplier
                                && result.windowOrdinal() == ordinal
                                && result.gain() == expectedGain,
                        "Gift " + ordinal + " must use the exact approved multiplier band");
                // Favorability is checked on both the NPC and the menu to prove the gain reached
                // the viewer's menu as well as the entity.
                helper.m_246336_(fixture.player().m_150109_().m_8020_(0).m_41613_() == 18 - ordinal
                                && fixture.npc().getFavorabilityToward(fixture.player()) == expectedFavorability
                                && fixture.menu().getViewerFavorability() == expectedFavorability,
                        "Every diminished gift must consume one item and sync the exact gain");
            }
            ItemStack remainingDiamond = fixture.player().m_150109_().m_8020_(0);
            // The 18 diamonds minus 17 gifts leave one, so this quote is ordinal 18 and must stay
            // in the 10% band. The emerald quote at 100% shows the count is kept per item and not
            // per NPC.
            var repeatedQuote = CultivatorInteractionService.quoteGift(fixture.player(), fixture.menu(),
                    fixture.npc(), 0, NpcFavorabilityEconomy.stackFingerprint(remainingDiamond));
            fixture.player().m_150109_().m_6836_(1, new ItemStack(Items.f_42616_));
            ItemStack emerald = fixture.player().m_150109_().m_8020_(1);
            var differentItemQuote = CultivatorInteractionService.quoteGift(fixture.player(), fixture.menu(),
                    fixture.npc(), 1, NpcFavorabilityEconomy.stackFingerprint(emerald));
            helper.m_246336_(repeatedQuote.succeeded() && repeatedQuote.multiplierPercent() == 10
                            && differentItemQuote.succeeded() && differentItemQuote.multiplierPercent() == 100,
                    "The ledger must group repeats by registry id without penalizing another item");
            fixture.player().m_150109_().m_6836_(2, new ItemStack(Items.f_42417_, 2));
            ItemStack gold = fixture.player().m_150109_().m_8020_(2);
            long goldFingerprint = NpcFavorabilityEconomy.stackFingerprint(gold);
            var goldQuote = CultivatorInteractionService.quoteGift(fixture.player(), fixture.menu(),
                    fixture.npc(), 2, goldFingerprint);
            helper.m_246336_(goldQuote.succeeded(),
                    "The production quote-token audit requires an initial server quote");
            // The nonce is an arbitrary token. Later steps use quoteNonce + 1 and + 2 so each
            // issued quote has its own token.
            long quoteNonce = 0x5B;
            fixture.menu().issueGiftQuote(2, goldFingerprint, quoteNonce, goldQuote);
            ResourceLocation goldId = ForgeRegistries.ITEMS.getKey(Items.f_42417_);
            helper.m_246336_(goldId != null, "Gold ingot must have a registry id");
            // The explicit throw makes sure goldId is not null before it is passed to
            // recordSuccessfulGift.
            if (goldId == null) {
                throw new IllegalStateException("Missing gold ingot registry id");
            }
            int favorBeforeQuotedGift = fixture.npc().getFavorabilityToward(fixture.player());
            // Recording a gold gift behind the quote's back moves the window forward, so the
            // issued quote's terms no longer match what the server would compute now.
            ledger.recordSuccessfulGift(fixture.player().m_20148_(), fixture.npc().m_20148_(), goldId,
                    fixture.player().m_284548_().m_46467_(), false);
            var changedTerms = GiftCultivatorItemPacket.commitGiftUsingIssuedQuote(
                    fixture.player(), fixture.menu(), fixture.npc(), 2, goldFingerprint, quoteNonce);
            // The commit is rejected with no change: the slot still holds two ingots and
            // favorability is unchanged.
            helper.m_246336_(changedTerms.status() == CultivatorInteractionService.GiftStatus.STALE
                            && fixture.player().m_150109_().m_8020_(2).m_41613_() == 2
                            && fixture.npc().getFavorabilityToward(fixture.player()) == favorBeforeQuotedGift,
                    "Changed server terms must reject the quoted gift with zero mutation");
            var currentGoldQuote = CultivatorInteractionService.quoteGift(fixture.player(), fixture.menu(),
                    fixture.npc(), 2, goldFingerprint);
            helper.m_246336_(currentGoldQuote.succeeded(),
                    "Changed terms must still produce a replacement server quote");
            // A fresh quote under a new nonce replaces the stale one. Committing it succeeds once,
            // and sending the same nonce again must come back STALE without consuming the second
            // ingot or adding favor.
            fixture.menu().issueGiftQuote(2, goldFingerprint, quoteNonce + 1L, currentGoldQuote);
            var quotedSuccess = GiftCultivatorItemPacket.commitGiftUsingIssuedQuote(
                    fixture.player(), fixture.menu(), fixture.npc(), 2, goldFingerprint, quoteNonce + 1L);
            int favorAfterQuotedGift = fixture.npc().getFavorabilityToward(fixture.player());
            var replay = GiftCultivatorItemPacket.commitGiftUsingIssuedQuote(
                    fixture.player(), fixture.menu(), fixture.npc(), 2, goldFingerprint, quoteNonce + 1L);
            helper.m_246336_(quotedSuccess.succeeded()
                            && fixture.player().m_150109_().m_8020_(2).m_41613_() == 1
                            && replay.status() == CultivatorInteractionService.GiftStatus.STALE
                            && fixture.npc().getFavorabilityToward(fixture.player()) == favorAfterQuotedGift,
                    "A matching quote must commit once and the same token must not replay");
            fixture.player().m_150109_().m_6836_(3, new ItemStack(Items.f_42416_));
            ItemStack iron = fixture.player().m_150109_().m_8020_(3);
            long ironFingerprint = NpcFavorabilityEconomy.stackFingerprint(iron);
            var ironQuote = CultivatorInteractionService.quoteGift(fixture.player(), fixture.menu(),
                    fixture.npc(), 3, ironFingerprint);
            helper.m_246336_(ironQuote.succeeded(),
                    "The expiry audit requires a valid server quote before forcing its boundary");
            // The quote is rebuilt with every field unchanged except valid-until, which is set to
            // the current tick. This shows a quote is already expired on the tick it names, not
            // one tick later.
            var expiredIronQuote = new CultivatorInteractionService.GiftQuoteResult(
                    ironQuote.status(), ironQuote.gain(), ironQuote.baseGain(),
                    ironQuote.multiplierPercent(), ironQuote.windowOrdinal(),
                    fixture.player().m_284548_().m_46467_(), ironQuote.capacityFallback());
            fixture.menu().issueGiftQuote(3, ironFingerprint, quoteNonce + 2L, expiredIronQuote);
            var expiredToken = GiftCultivatorItemPacket.commitGiftUsingIssuedQuote(
                    fixture.player(), fixture.menu(), fixture.npc(), 3, ironFingerprint, quoteNonce + 2L);
            helper.m_246336_(expiredToken.status() == CultivatorInteractionService.GiftStatus.STALE
                            && fixture.player().m_150109_().m_8020_(3).m_41613_() == 1,
                    "A quote expires at its exact valid-until tick without consuming the gift");
            // Favorability is set on both the NPC and the menu so the server and viewer agree on
            // the cap before the gift is tried.
            fixture.npc().setFavorabilityToward(fixture.player(), 1000000);
            fixture.menu().setViewerFavorability(1000000);
            var atMax = CultivatorInteractionService.gift(fixture.player(), fixture.menu(),
                    fixture.npc(), 1, NpcFavorabilityEconomy.stackFingerprint(emerald));
            // The quote after the refused gift must still show ordinal 1 at 100%. That proves an
            // AT_MAX gift neither takes the emerald nor counts toward the emerald's diminishing
            // window.
            var afterAtMax = CultivatorInteractionService.quoteGift(fixture.player(), fixture.menu(),
                    fixture.npc(), 1, NpcFavorabilityEconomy.stackFingerprint(emerald));
            helper.m_246336_(atMax.status() == CultivatorInteractionService.GiftStatus.AT_MAX
                            && fixture.player().m_150109_().m_8020_(1).m_41613_() == 1
                            && afterAtMax.status() == CultivatorInteractionService.GiftStatus.AT_MAX
                            && afterAtMax.gain() == 0 && afterAtMax.multiplierPercent() == 100
                            && afterAtMax.windowOrdinal() == 1,
                    "A max-favor quote must disable confirmation, consume nothing, and not count");
        } finally {
            // Cleanup runs even when a check throws, so the ledger entry and open menu do not
            // carry over into other tests that use the same saved data.
            ledger.removeForGameTest(fixture.player().m_20148_(), fixture.npc().m_20148_());
            closeR1Menu(fixture);
        }
        // Success is reported only after the finally block has cleaned up, so a passing run leaves
        // no ledger or menu state behind.
        succeedR1VerificationGameTest(helper, "npcgiftdiminishingusesthreemultiplierbands");
    }

}
