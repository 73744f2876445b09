/*
 * Runtime game tests for cultivator trading: batch purchases paid in items or favorability,
 * re-selecting a trade row after the offers are rebuilt, and the set-bonus ladder tooltip driven
 * by explicit wearer state. The trade tests share one flow: openFixture builds a fake survival
 * player, an AI-less cultivator and a menu bound to both, stockSpiritStones or a worn item puts
 * goods in front of the NPC and rebuilds its offers, and the service call gets the menu's offer
 * revision plus the row fingerprint. The counting helpers then check where items moved, and
 * TradeFixture.close runs in a finally block to unbind and discard everything. The tooltip tests
 * need no fixture and read the translatable arguments and colours of the produced lines.
 */
package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.equipment.EquipmentSet;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.entity.npc.CultivatorInteractionService;
import com.teldavo.cultivation.entity.npc.CultivatorTradePaymentMode;
import com.teldavo.cultivation.entity.npc.NpcFavorabilityEconomy;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.inventory.WanderingCultivatorMenu;
import com.teldavo.cultivation.item.equipment.SetBonusTooltip;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * 交易 UX 的运行期证明。
 *
 * <p>覆盖三个方向：批量购买量实际有效、再次选中命中成交重排后的行、
 * 整套加成提示按被查看者的状态显示。</p>
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class TradeUxRound2GameTests {
    private static final String BATCH = "tradeUxRound2Batch";
    private static final String TEMPLATE = "sect_cleanup_empty";
    /**
     * Quantity placed in the NPC inventory by stockSpiritStones; the tests expect it back as the
     * row's use count and as the largest number of units a batch can deliver.
     */
    private static final int STOCK = 10;

    /**
     * Holds only static test methods, so instances are never needed.
     */
    private TradeUxRound2GameTests() {
    }

    /**
     * Asks for 64 units against a stock of ten paid in items, and expects the batch to stop at
     * ten, charge once per unit and rebuild the offers once.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177047_ = 2L,
            m_177042_ = 80)
    public static void itemBatchBuysWholeStockAndPaysPerUnit(GameTestHelper helper) {
        // Each test passes its own player name, UUID suffix and container id to the shared fixture
        // builder.
        TradeFixture fixture = openFixture(helper, "P10Stock", 2305L, 901);
        try {
            ItemStack goods = stockSpiritStones(helper, fixture);
            // The row is found by its result rather than a fixed index, because regenerateOffers
            // decides where the stocked goods appear.
            int index = indexOfResult(fixture.npc.m_6616_(), goods);
            MerchantOffer offer = fixture.npc.m_6616_().get(index);
            helper.m_246336_(offer.m_45373_() == STOCK
                            && offer.m_45368_().m_41613_() == 1,
                    "The stocked row must expose one unit per use and the whole stock as uses");
            // A detached copy of the first cost stack, used as the template for funding the buyer
            // and for counting what was paid.
            ItemStack cost = offer.m_45358_().m_41777_();
            fundPlayer(fixture.player, cost);
            // Measured after funding so the expected payment is a plain difference: with a
            // two-item price and a 64-stack cost item, fundPlayer gives 256, and ten units must
            // leave 256 - 2 * 10 = 236.
            int fundsBefore = countMatching(fixture.player.m_150109_(), cost);
            // Read before the trade both to pass to the service and to prove afterwards that the
            // whole batch raised it by exactly one.
            int revision = fixture.menu.getOfferRevision();

            // 64 is far above the ten in stock, so a correct result shows the request being
            // clamped to what the row can still supply.
            CultivatorInteractionService.TradeBatchResult batch = CultivatorInteractionService.tradeBatch(
                    fixture.player,
                    fixture.menu,
                    fixture.npc,
                    index,
                    CultivatorTradePaymentMode.ITEM,
                    revision,
                    NpcFavorabilityEconomy.offerFingerprint(offer),
                    64);

            helper.m_246336_(batch.succeeded() && batch.tradedCount() == STOCK,
                    "A 64-unit request must fill exactly the ten units that were in stock, got "
                            + batch.tradedCount());
            // Uses the SimpleContainer overload for the NPC and the Inventory overload for the
            // player; both sum across every slot, so split stacks still count.
            helper.m_246336_(countMatching(fixture.npc.m_35311_(), goods) == 0
                            && countMatching(fixture.player.m_150109_(), goods) == STOCK,
                    "Every stocked unit must move from the NPC to the buyer");
            helper.m_246336_(countMatching(fixture.player.m_150109_(), cost)
                            == fundsBefore - cost.m_41613_() * STOCK,
                    "The buyer must pay the unit price once per delivered unit");
            helper.m_246336_(fixture.menu.getOfferRevision() == revision + 1,
                    "One confirmation must rebuild and bump the offers exactly once");
            helper.m_177412_();
        } finally {
            fixture.close();
        }
    }

    /**
     * Pays with favorability worth exactly three units and expects the batch to stop there,
     * leaving seven of the ten stones with the NPC.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177047_ = 2L,
            m_177042_ = 80)
    public static void favorabilityBatchStopsWhenTheBalanceRunsOut(GameTestHelper helper) {
        TradeFixture fixture = openFixture(helper, "P10Favor", 2306L, 902);
        try {
            ItemStack goods = stockSpiritStones(helper, fixture);
            int index = indexOfResult(fixture.npc.m_6616_(), goods);
            MerchantOffer offer = fixture.npc.m_6616_().get(index);
            // The per-unit price is derived from the row's result stack, so the balance below is
            // set in whole units of it.
            int unitCost = NpcFavorabilityEconomy.tradeFavorabilityCost(offer.m_45368_());
            helper.m_246336_(unitCost > 0,
                    "The favorability price floor must keep this row paid");
            int affordable = 3;
            // Replaces the 500 favorability given by openFixture; with a unit cost of 40 the
            // balance becomes 120, three units drain it to 0 and a fourth cannot be paid.
            fixture.npc.setFavorabilityToward(
                    fixture.player,
                    unitCost * affordable);
            int before = fixture.npc.getFavorabilityToward(fixture.player);
            helper.m_246336_(before == unitCost * affordable,
                    "The fixture must hold exactly three units of favorability");
            int revision = fixture.menu.getOfferRevision();

            CultivatorInteractionService.TradeBatchResult batch = CultivatorInteractionService.tradeBatch(
                    fixture.player,
                    fixture.menu,
                    fixture.npc,
                    index,
                    CultivatorTradePaymentMode.FAVORABILITY,
                    revision,
                    NpcFavorabilityEconomy.offerFingerprint(offer),
                    64);

            helper.m_246336_(batch.succeeded() && batch.tradedCount() == affordable,
                    "The batch must stop at the last affordable unit, got " + batch.tradedCount());
            helper.m_246336_(fixture.npc.getFavorabilityToward(fixture.player) == 0
                            && batch.before() == before
                            && batch.after() == 0,
                    "Total favorability spent must be the unit price times the delivered units");
            // Three units go to the buyer and 10 - 3 = 7 stay in the NPC inventory, so units
            // delivered before the balance ran out are kept.
            helper.m_246336_(countMatching(fixture.player.m_150109_(), goods) == affordable
                            && countMatching(fixture.npc.m_35311_(), goods) == STOCK - affordable,
                    "A partially filled batch keeps the units already committed and no more");
            helper.m_177412_();
        } finally {
            fixture.close();
        }
    }

    /**
     * Sells an item worn in the NPC's head slot and checks that a 64-unit request commits only one
     * copy.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177047_ = 2L,
            m_177042_ = 80)
    public static void formalEquipmentBatchCommitsExactlyOneUnit(GameTestHelper helper) {
        TradeFixture fixture = openFixture(helper, "P10Equipment", 2307L, 903);
        try {
            // The original stack stays as the comparison template; only its copy is given to the
            // NPC, so later counts are not affected by what the NPC holds.
            ItemStack armor = new ItemStack(ModItems.GUIYUAN_CAP.get());
            fixture.npc.m_8061_(EquipmentSlot.HEAD, armor.m_41777_());
            // Offers are rebuilt after equipping so the worn piece shows up as a row.
            fixture.npc.regenerateOffers();
            int index = indexOfResult(fixture.npc.m_6616_(), armor);
            MerchantOffer offer = fixture.npc.m_6616_().get(index);
            helper.m_246336_(offer.m_45373_() == 1,
                    "A worn formal piece is single-copy stock");
            ItemStack cost = offer.m_45358_().m_41777_();
            fundPlayer(fixture.player, cost);
            int revision = fixture.menu.getOfferRevision();

            CultivatorInteractionService.TradeBatchResult batch = CultivatorInteractionService.tradeBatch(
                    fixture.player,
                    fixture.menu,
                    fixture.npc,
                    index,
                    CultivatorTradePaymentMode.ITEM,
                    revision,
                    NpcFavorabilityEconomy.offerFingerprint(offer),
                    64);

            helper.m_246336_(batch.succeeded() && batch.tradedCount() == 1,
                    "A 64-unit request against one-copy stock must commit once, got "
                            + batch.tradedCount());
            // The head slot must be empty and the player must hold exactly one matching item, so
            // the one copy was not handed out twice.
            helper.m_246336_(fixture.npc.m_6844_(EquipmentSlot.HEAD).m_41619_()
                            && countMatching(fixture.player.m_150109_(), armor) == 1,
                    "The sold slot is cleared once and the buyer receives one copy");
            helper.m_246336_(fixture.menu.getOfferRevision() == revision + 1,
                    "The batch still refreshes the offers exactly once");
            helper.m_177412_();
        } finally {
            fixture.close();
        }
    }

    /**
     * Buys one unit, then checks that the selection key still finds the same deal in the rebuilt
     * offers even though the row's fingerprint has changed, and finally buys out the rest.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177047_ = 2L,
            m_177042_ = 80)
    public static void purchaseKeepsSelectionKeyWhileChangingFingerprint(GameTestHelper helper) {
        TradeFixture fixture = openFixture(helper, "P9Rebind", 2308L, 904);
        try {
            ItemStack goods = stockSpiritStones(helper, fixture);
            int index = indexOfResult(fixture.npc.m_6616_(), goods);
            MerchantOffer offer = fixture.npc.m_6616_().get(index);
            // The key is taken from the row before any purchase, so the later lookups test whether
            // it survives a rebuild.
            WanderingCultivatorMenu.TradeSelectionKey key =
                    WanderingCultivatorMenu.TradeSelectionKey.of(offer);
            long fingerprintBefore = NpcFavorabilityEconomy.offerFingerprint(offer);
            fundPlayer(fixture.player, offer.m_45358_().m_41777_());

            // A single-unit trade using the current revision and the pre-purchase fingerprint,
            // which both still match at this point.
            CultivatorInteractionService.TradeResult first = CultivatorInteractionService.trade(
                    fixture.player,
                    fixture.menu,
                    fixture.npc,
                    index,
                    CultivatorTradePaymentMode.ITEM,
                    fixture.menu.getOfferRevision(),
                    fingerprintBefore);
            helper.m_246336_(first.succeeded(),
                    "The P9 fixture must complete its first purchase");

            // The offers are read again because the purchase rebuilt them; the earlier row object
            // no longer describes the live list.
            MerchantOffers rebuilt = fixture.npc.m_6616_();
            int rebound = indexOfKey(rebuilt, key);
            helper.m_246336_(countKeyMatches(rebuilt, key) == 1 && rebound >= 0,
                    "Exactly one rebuilt row must still offer the same deal to re-select");
            helper.m_246336_(!rebuilt.get(rebound).m_45380_(),
                    "The re-bound row must still be purchasable");
            helper.m_246336_(NpcFavorabilityEconomy.offerFingerprint(rebuilt.get(rebound))
                            != fingerprintBefore,
                    "Regression guard: remaining stock is part of the fingerprint, so a fingerprint-only"
                            + " selection check always drops the row");

            // The follow-up batch must send the fingerprint of the rebuilt row; fingerprintBefore
            // would no longer match it.
            MerchantOffer remaining = rebuilt.get(rebound);
            CultivatorInteractionService.TradeBatchResult rest =
                    CultivatorInteractionService.tradeBatch(
                            fixture.player,
                            fixture.menu,
                            fixture.npc,
                            rebound,
                            CultivatorTradePaymentMode.ITEM,
                            fixture.menu.getOfferRevision(),
                            NpcFavorabilityEconomy.offerFingerprint(remaining),
                            64);
            // After one unit was bought, 10 - 1 = 9 remain, so buying everything must report nine
            // trades.
            helper.m_246336_(rest.succeeded() && rest.tradedCount() == STOCK - 1,
                    "Buying out the rest must clear the stock, got " + rest.tradedCount());
            helper.m_246336_(countKeyMatches(fixture.npc.m_6616_(), key) == 0,
                    "A sold-out deal must leave no row to re-select, so the popup clears it");
            helper.m_177412_();
        } finally {
            fixture.close();
        }
    }

    /**
     * Builds stand-alone offers to pin down what the selection key compares: the same price and
     * result match whatever the use count or current uses, but a finite row never matches an
     * Integer.MAX_VALUE row and a different price never matches.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177047_ = 2L,
            m_177042_ = 80)
    public static void selectionKeyIgnoresStockButNotKnowledge(GameTestHelper helper) {
        ItemStack cost = new ItemStack(ModItems.LOW_SPIRIT_STONE.get(), 3);
        ItemStack result = new ItemStack(ModItems.MID_SPIRIT_STONE.get());
        MerchantOffer knowledge = new MerchantOffer(
                cost.m_41777_(),
                result.m_41777_(),
                Integer.MAX_VALUE,
                0,
                0.0F);
        MerchantOffer finite = new MerchantOffer(
                cost.m_41777_(),
                result.m_41777_(),
                1,
                0,
                0.0F);
        MerchantOffer partlyUsed = new MerchantOffer(
                cost.m_41777_(),
                result.m_41777_(),
                7,
                0,
                0.0F);
        // Records one use, so partlyUsed differs from finite in both its limit (7 against 1) and
        // its current uses (1 against 0).
        partlyUsed.m_45374_();
        WanderingCultivatorMenu.TradeSelectionKey finiteKey =
                WanderingCultivatorMenu.TradeSelectionKey.of(finite);
        helper.m_246336_(finiteKey != null && finiteKey.matches(partlyUsed),
                "Uses and remaining stock must not be part of the row identity");
        helper.m_246336_(!finiteKey.matches(knowledge),
                "A finite copy must never re-bind onto an infinite knowledge row");
        WanderingCultivatorMenu.TradeSelectionKey knowledgeKey =
                WanderingCultivatorMenu.TradeSelectionKey.of(knowledge);
        helper.m_246336_(knowledgeKey != null && knowledgeKey.matches(knowledge)
                        && !knowledgeKey.matches(finite),
                "A knowledge row must only re-bind onto another infinite row");
        // Same result and the same finite limit as finite; only the price count differs, 4 instead
        // of 3.
        MerchantOffer otherPrice = new MerchantOffer(
                new ItemStack(ModItems.LOW_SPIRIT_STONE.get(), 4),
                result.m_41777_(),
                1,
                0,
                0.0F);
        helper.m_246336_(!finiteKey.matches(otherPrice),
                "A different price is a different deal and must not be re-selected");
        helper.m_177412_();
    }

    /**
     * Compares a ladder drawn for a wearer state with four LOW pieces against one drawn with
     * nothing worn, both for an IMMORTAL piece, to show which values come from the state and which
     * from the hovered item.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177047_ = 2L,
            m_177042_ = 80)
    public static void explicitStateDrivesLadderInsteadOfLocalPlayer(GameTestHelper helper) {
        // Four lines are expected: the first carries the resolved tier as its first argument and
        // the next three are the thresholds, whose colour shows whether each is met.
        List<Component> worn = new ArrayList<>();
        SetBonusTooltip.appendBonusLadder(
                worn,
                EquipmentSet.TAIXUAN,
                ItemTier.IMMORTAL,
                new SetBonusTooltip.TooltipState(4, ItemTier.LOW, 0));
        helper.m_246336_(worn.size() == 4,
                "One resolved-tier line plus the two/three/four thresholds, got " + worn.size());
        helper.m_246336_(firstArgumentText(worn.get(0))
                        .equals(ItemTier.LOW.displayName().getString()),
                "The resolved tier must come from the examined wearer, not the hovered piece");
        helper.m_246336_(colored(worn.get(1), ChatFormatting.GREEN)
                        && colored(worn.get(2), ChatFormatting.GREEN)
                        && colored(worn.get(3), ChatFormatting.GREEN),
                "Four worn pieces must light every threshold of the examined wearer");

        // A state with zero pieces and a null tier makes the ladder take the tier from the hovered
        // piece and light no threshold.
        List<Component> preview = new ArrayList<>();
        SetBonusTooltip.appendBonusLadder(
                preview,
                EquipmentSet.TAIXUAN,
                ItemTier.IMMORTAL,
                new SetBonusTooltip.TooltipState(0, null, 0));
        helper.m_246336_(firstArgumentText(preview.get(0))
                        .equals(ItemTier.IMMORTAL.displayName().getString()),
                "An unworn preview resolves the tier from the hovered piece itself");
        helper.m_246336_(colored(preview.get(1), ChatFormatting.DARK_GRAY)
                        && colored(preview.get(2), ChatFormatting.DARK_GRAY)
                        && colored(preview.get(3), ChatFormatting.DARK_GRAY),
                "Nothing is worn in a preview, so no threshold may light up");
        helper.m_177412_();
    }

    /**
     * Checks that withContext supplies the state to the three-argument appendBonusLadder while its
     * body runs, that an inner context is undone when it returns, and that nothing stays bound
     * after the outer call.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177047_ = 2L,
            m_177042_ = 80)
    public static void tooltipContextBindsAndAlwaysRestores(GameTestHelper helper) {
        // Returns three MID pieces for any set, so the two- and three-piece thresholds are green
        // and the four-piece one stays dark gray.
        SetBonusTooltip.TooltipContext three =
                set -> new SetBonusTooltip.TooltipState(3, ItemTier.MID, 0);
        List<Component> inside = new ArrayList<>();
        SetBonusTooltip.withContext(
                three,
                () -> SetBonusTooltip.appendBonusLadder(
                        inside,
                        EquipmentSet.TAIXUAN,
                        ItemTier.IMMORTAL));
        helper.m_246336_(inside.size() == 4
                        && firstArgumentText(inside.get(0))
                        .equals(ItemTier.MID.displayName().getString())
                        && colored(inside.get(1), ChatFormatting.GREEN)
                        && colored(inside.get(2), ChatFormatting.GREEN)
                        && colored(inside.get(3), ChatFormatting.DARK_GRAY),
                "A bound context must light exactly the thresholds the examined wearer meets");

        List<Component> nested = new ArrayList<>();
        // The inner context binds four LOW pieces but its body is empty; the ladder is appended
        // after it returns, so it must still see the outer three-piece MID state.
        SetBonusTooltip.withContext(three, () -> {
            SetBonusTooltip.withContext(
                    set -> new SetBonusTooltip.TooltipState(4, ItemTier.LOW, 0),
                    () -> {
                    });
            SetBonusTooltip.appendBonusLadder(
                    nested,
                    EquipmentSet.TAIXUAN,
                    ItemTier.IMMORTAL);
        });
        helper.m_246336_(firstArgumentText(nested.get(0))
                        .equals(ItemTier.MID.displayName().getString())
                        && colored(nested.get(3), ChatFormatting.DARK_GRAY),
                "An inner context must restore the outer one instead of leaking");

        // Called outside any withContext, so the expected IMMORTAL tier and unlit first threshold
        // show that the earlier contexts were released.
        List<Component> released = new ArrayList<>();
        SetBonusTooltip.appendBonusLadder(
                released,
                EquipmentSet.TAIXUAN,
                ItemTier.IMMORTAL);
        helper.m_246336_(firstArgumentText(released.get(0))
                        .equals(ItemTier.IMMORTAL.displayName().getString())
                        && colored(released.get(1), ChatFormatting.DARK_GRAY),
                "After the render the ladder must fall back to the local reader again");
        helper.m_177412_();
    }

    /**
     * Draws the same blood-set ladder for two wearers who differ only in morality (-500 against 0)
     * and checks that the third line's arguments differ while the line count stays at four.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177047_ = 2L,
            m_177042_ = 80)
    public static void bloodLadderReadsTheExaminedMorality(GameTestHelper helper) {
        List<Component> evil = new ArrayList<>();
        SetBonusTooltip.appendBonusLadder(
                evil,
                EquipmentSet.XUESHA,
                ItemTier.MID,
                new SetBonusTooltip.TooltipState(4, ItemTier.MID, -500));
        List<Component> neutral = new ArrayList<>();
        SetBonusTooltip.appendBonusLadder(
                neutral,
                EquipmentSet.XUESHA,
                ItemTier.MID,
                new SetBonusTooltip.TooltipState(4, ItemTier.MID, 0));
        helper.m_246336_(evil.size() == neutral.size() && evil.size() == 4,
                "Both blood ladders must render the same three thresholds");
        helper.m_246336_(!Arrays.equals(
                        translatableArguments(evil.get(2)),
                        translatableArguments(neutral.get(2))),
                "The blood set's live values must follow the examined wearer's morality");
        helper.m_177412_();
    }

    /**
     * Puts ten low spirit stones in NPC inventory slot 0, marks the container changed, rebuilds
     * the offers and asserts that a row exists. It returns a single-count stack used as the
     * matching template, since the matching helpers ignore the template's count.
     */
    private static ItemStack stockSpiritStones(GameTestHelper helper, TradeFixture fixture) {
        ItemStack goods = new ItemStack(ModItems.LOW_SPIRIT_STONE.get());
        ItemStack stocked = goods.m_41777_();
        stocked.m_41764_(STOCK);
        fixture.npc.m_35311_().m_6836_(0, stocked);
        fixture.npc.m_35311_().m_6596_();
        fixture.npc.regenerateOffers();
        helper.m_246336_(indexOfResult(fixture.npc.m_6616_(), goods) >= 0,
                "The stocked goods must produce a merchant row");
        return goods;
    }

    /**
     * Overwrites player inventory slots 0 to 3 with copies of the cost item, each at its maximum
     * stack size capped at 64 and never below 1. A 64-stack item yields 256 units, a 16-stack item
     * 64, and an unstackable item 4.
     */
    private static void fundPlayer(FakePlayer player, ItemStack cost) {
        for (int slot = 0; slot < 4; slot++) {
            ItemStack funds = cost.m_41777_();
            funds.m_41764_(Math.max(1, Math.min(cost.m_41741_(), 64)));
            player.m_150109_().m_6836_(slot, funds);
        }
        player.m_150109_().m_6596_();
    }

    /**
     * Returns the first row whose result is exactly one item with the same item and tags as
     * expected, or -1. Requiring a count of one skips rows that hand out several units per use.
     */
    private static int indexOfResult(MerchantOffers offers, ItemStack expected) {
        for (int index = 0; index < offers.size(); index++) {
            ItemStack result = offers.get(index).m_45368_();
            if (result.m_41613_() == 1 && ItemStack.m_150942_(result, expected)) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Gives the first row the key accepts, or -1 when the deal is gone, for example after a
     * sell-out.
     */
    private static int indexOfKey(
            MerchantOffers offers,
            WanderingCultivatorMenu.TradeSelectionKey key) {
        for (int index = 0; index < offers.size(); index++) {
            if (key.matches(offers.get(index))) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Counts every accepted row so the tests can show a key re-binds to exactly one row, or to
     * none.
     */
    private static int countKeyMatches(
            MerchantOffers offers,
            WanderingCultivatorMenu.TradeSelectionKey key) {
        int count = 0;
        for (MerchantOffer offer : offers) {
            if (key.matches(offer)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Sums the counts of all slots holding the same item and tags as expected, ignoring the count
     * of expected itself; used for the NPC's container.
     */
    private static int countMatching(SimpleContainer inventory, ItemStack expected) {
        int count = 0;
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            ItemStack stack = inventory.m_8020_(slot);
            if (ItemStack.m_150942_(stack, expected)) {
                count += stack.m_41613_();
            }
        }
        return count;
    }

    /**
     * Same slot-by-slot sum as the SimpleContainer overload, for the player's Inventory.
     */
    private static int countMatching(Inventory inventory, ItemStack expected) {
        int count = 0;
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            ItemStack stack = inventory.m_8020_(slot);
            if (ItemStack.m_150942_(stack, expected)) {
                count += stack.m_41613_();
            }
        }
        return count;
    }

    /**
     * Returns an empty array for lines that are not translatable, so Arrays.equals and
     * firstArgumentText can work on any line.
     */
    private static Object[] translatableArguments(Component line) {
        return line.m_214077_() instanceof TranslatableContents contents
                ? contents.m_237523_()
                : new Object[0];
    }

    /**
     * Turns the first translatable argument into text, using getString for components and
     * String.valueOf for anything else; a line without arguments gives an empty string rather than
     * an exception.
     */
    private static String firstArgumentText(Component line) {
        Object[] arguments = translatableArguments(line);
        if (arguments.length == 0) {
            return "";
        }
        return arguments[0] instanceof Component component
                ? component.getString()
                : String.valueOf(arguments[0]);
    }

    /**
     * Compares only the line's own style colour with the colour of the given formatting; a
     * formatting without a colour always gives false.
     */
    private static boolean colored(Component line, ChatFormatting formatting) {
        TextColor expected = TextColor.m_131270_(formatting);
        return expected != null && expected.equals(line.m_7383_().m_131135_());
    }

    /**
     * Builds the trade fixture: a survival fake player with an empty inventory and a fixed-prefix
     * UUID, plus a golden-core cultivator with no AI and an empty inventory placed at relative
     * block 5,3,5. It then opens a menu between them, sets 500 favorability and asserts that the
     * service authorizes this player, menu and NPC together.
     */
    private static TradeFixture openFixture(
            GameTestHelper helper,
            String name,
            long uuidSuffix,
            int containerId) {
        ServerLevel level = helper.m_177100_();
        FakePlayer player = new FakePlayer(
                level,
                new GameProfile(new UUID(0x9100000000000000L, uuidSuffix), name));
        player.m_143403_(GameType.SURVIVAL);
        player.m_150109_().m_6211_();
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        helper.m_246336_(npc != null,
                "Expected a round-two trade cultivator fixture");
        // Throws as well as asserting, so the method never continues with a null NPC even if the
        // assertion does not stop it.
        if (npc == null) {
            throw new IllegalStateException("Missing round-two cultivator fixture");
        }
        npc.makeEphemeralForGameTest();
        npc.m_21557_(true);
        npc.setRealmForGameTest(Realm.GOLDEN_CORE);
        npc.m_35311_().m_6211_();
        // The relative position is turned into an absolute one, and the NPC stands at the centre
        // of that block.
        BlockPos pos = helper.m_177449_(new BlockPos(5, 3, 5));
        npc.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(),
                pos.m_123343_() + 0.5D, 0.0F, 0.0F);
        // The player is placed exactly at the NPC's coordinates.
        player.m_7678_(npc.m_20185_(), npc.m_20186_(), npc.m_20189_(), 0.0F, 0.0F);
        helper.m_246336_(level.m_7967_(npc),
                "Round-two cultivator must enter the level");
        WanderingCultivatorMenu menu = new WanderingCultivatorMenu(
                containerId,
                player.m_150109_(),
                npc);
        // The player's open menu, the NPC's trading player and the menu's own NPC now all point at
        // each other; the authorization check below runs on these bindings.
        player.f_36096_ = menu;
        npc.m_7189_(player);
        npc.setFavorabilityToward(player, 500);
        helper.m_246336_(CultivatorInteractionService.isAuthorized(player, menu, npc),
                "Round-two fixture must pass exact trader/menu authorization");
        return new TradeFixture(player, npc, menu);
    }

    /**
     * Bundles the three objects a trade test drives, so close can undo the fixture's bindings from
     * a single place.
     */
    private record TradeFixture(
            FakePlayer player,
            WanderingCultivatorEntity npc,
            WanderingCultivatorMenu menu) {
        /**
         * Undoes openFixture in reverse: clears the NPC's trading player, resets the player's open
         * menu to its inventory menu, empties the inventory and discards the NPC. Each test calls
         * it from finally, so it also runs when an assertion throws.
         */
        private void close() {
            npc.m_7189_(null);
            player.f_36096_ = player.f_36095_;
            player.m_150109_().m_6211_();
            npc.m_146870_();
        }
    }
}
