/*
 * Server game tests that build a throwaway generated sect at the test structure, fill it with NPC
 * and fake-player members, drive the sect's shop, NPC purchasing, obituary, roster-admission and
 * item-return code, and check the outcomes with the helper's boolean checks. Each test gets a
 * Fixture from fixture(), which purges marked entities, creates a fresh sect in the level's
 * SectSavedData and registers a treasure pavilion and a linked storage plate. Fixture.npc and
 * Fixture.player record what they create, so cleanup() in each finally block can unregister and
 * discard it. Persistence checks save SectSavedData to a CompoundTag and load a second instance,
 * and item-return tests register a CancelPlayerToss listener so drops are refused and
 * PlayerItemReturn has to queue the item instead.
 */
package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.cultivation.sect.SectDepartmentType;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.cultivation.sect.SectShopPricing;
import com.teldavo.cultivation.entity.npc.CorpseEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.CapabilityEvents;
import com.teldavo.cultivation.event.IdentityDrawHandler;
import com.teldavo.cultivation.event.SwordFlightHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.inventory.PlayerItemReturn;
import com.teldavo.cultivation.inventory.WanderingCultivatorMenu;
import com.teldavo.cultivation.item.SectTokenItem;
import com.teldavo.cultivation.registry.ModDimensions;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * SECT-J isolated server checks. Each method creates and reaps its own sect,
 * NPCs and players.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class SectJGameTests {
    /**
     * Structure template that every test in this class loads. Because the class is annotated with
     * PrefixGameTestTemplate(false), the name is used as written, with no class-name prefix.
     */
    private static final String TEMPLATE = "sect_cleanup_empty";
    /**
     * Tag that GameTestEntityIsolationHooks.markFixture attaches to each cultivator this class
     * spawns or reloads. purgeFixture runs both when a fixture is built and when it is cleaned up.
     */
    private static final String FIXTURE_TAG = "teldavo_gametest:sect_j_fixture";
    /**
     * Game-day length in ticks. Tests add whole days to game time, so three days after tick 10_000
     * is 10_000 + 3 * 24_000 = 82_000.
     */
    private static final long DAY = 24000L;

    private SectJGameTests() {
    }

    /**
     * Pure pricing checks on SectShopPricing with no fixture and no world state. The four
     * spirit-stone tiers step by ten (10, 100, 1000, 10_000). Items.f_42415_ has no override, so
     * it falls back to a buy price of 2 and a sell price of 1. Eleven breakthrough items are
     * priced by fixed overrides.
     */
    @GameTest(
            m_177043_ = "sectJ1PricingBatch",
            m_177046_ = TEMPLATE,
            templateNamespace = "teldavo_cultivation",
            m_177042_ = 80,
            m_177047_ = 2L
    )
    public static void pricingTableUsesFourStoneTiersAndSixtyPercentSellRate(GameTestHelper helper) {
        helper.m_246336_(SectShopPricing.spiritStoneValue(ModItems.LOW_SPIRIT_STONE.get()) == 10
                        && SectShopPricing.spiritStoneValue(ModItems.MID_SPIRIT_STONE.get()) == 100
                        && SectShopPricing.spiritStoneValue(ModItems.HIGH_SPIRIT_STONE.get()) == 1000
                        && SectShopPricing.spiritStoneValue(ModItems.SUPREME_SPIRIT_STONE.get()) == 10_000,
                "J1 must retain the four existing spirit-stone conversion tiers");
        // A buy price of 2 is below the value of one low stone (10), yet the quote still asks for
        // one low stone, so the stone count is not rounded down to zero. The sell value of 1
        // matches 60 percent of 2 (1.2) with the fraction dropped.
        SectShopPricing.Quote vanilla = SectShopPricing.quote(new ItemStack(Items.f_42415_));
        helper.m_246336_(vanilla.buyContribution() == 2 && vanilla.sellContribution() == 1
                        && vanilla.spiritStone() == ModItems.LOW_SPIRIT_STONE.get()
                        && vanilla.spiritStoneCount() == 1,
                "J1 vanilla COMMON fallback must be 2 contribution and round to one low stone");
        // Quoting the supreme stone itself gives a buy price equal to its own stone value, 10_000,
        // and a sell price of 10_000 × 0.6 = 6_000. Payment is one stone of the same top tier.
        SectShopPricing.Quote supreme = SectShopPricing.quote(
                new ItemStack((ItemLike) ModItems.SUPREME_SPIRIT_STONE.get()));
        helper.m_246336_(supreme.buyContribution() == 10_000 && supreme.sellContribution() == 6_000
                        && supreme.spiritStone() == ModItems.SUPREME_SPIRIT_STONE.get()
                        && supreme.spiritStoneCount() == 1,
                "J1 selling must use the fixed 60 percent rate at the highest stone tier");
        // Each override is quoted through the registry supplier's current item, so the lookup
        // follows whatever object the registry now holds for that id. The expected prices range
        // from 30 for ZHUJI_DAN to 30_000 for NINGZHEN_CREATION_FRUIT.
        helper.m_246336_(SectShopPricing.quote(new ItemStack((ItemLike) ModItems.ZHUJI_DAN.get())).buyContribution() == 30
                        && SectShopPricing.quote(new ItemStack((ItemLike) ModItems.FOUNDATION_SECRET.get()))
                        .buyContribution() == 100
                        && SectShopPricing.quote(new ItemStack((ItemLike) ModItems.BLOOD_SPIRIT_PILL.get()))
                        .buyContribution() == 200
                        && SectShopPricing.quote(new ItemStack((ItemLike) ModItems.DAO_FOUNDATION_FRUIT.get()))
                        .buyContribution() == 2000
                        && SectShopPricing.quote(new ItemStack((ItemLike) ModItems.JIEDAN_PILL.get()))
                        .buyContribution() == 300
                        && SectShopPricing.quote(new ItemStack((ItemLike) ModItems.ALL_CREATURES_TRUE_BLOOD.get()))
                        .buyContribution() == 1000
                        && SectShopPricing.quote(new ItemStack(
                        (ItemLike) ModItems.BLOOD_TRANSFORMATION_TALISMAN.get())).buyContribution() == 500
                        && SectShopPricing.quote(new ItemStack((ItemLike) ModItems.BLOOD_JIEDAN_PILL.get()))
                        .buyContribution() == 3000
                        && SectShopPricing.quote(new ItemStack((ItemLike) ModItems.EARTH_EVIL_QI.get()))
                        .buyContribution() == 4000
                        && SectShopPricing.quote(new ItemStack((ItemLike) ModItems.HEAVEN_CLEAR_QI.get()))
                        .buyContribution() == 20_000
                        && SectShopPricing.quote(new ItemStack((ItemLike) ModItems.NINGZHEN_CREATION_FRUIT.get()))
                        .buyContribution() == 30_000,
                "J1 breakthrough overrides must reference the live registry ids, not stale aliases");
        helper.m_177412_();
    }

    /**
     * One contribution-paid cart both buys and sells, and all four balances must move together.
     * Trace: warehouse f_42415_ goes 4 → 2, player f_42416_ goes 0 → 2, player f_42616_ goes 3 →
     * 1, warehouse f_42616_ goes 0 → 2, and contribution goes 100 − buy(2) + sell(2).
     */
    @GameTest(
            m_177043_ = "sectJ1MixedCartBatch",
            m_177046_ = TEMPLATE,
            templateNamespace = "teldavo_cultivation",
            m_177042_ = 100,
            m_177047_ = 2L
    )
    public static void mixedCartCommitsStockInventoryAndContributionTogether(GameTestHelper helper) {
        Fixture fixture = fixture(helper, "j1-mixed");
        try {
            ServerPlayer player = fixture.player(SectRole.INNER_DISCIPLE, "mixed");
            // Contribution is set directly to 100 rather than earned, so the expected balance
            // below depends only on the two pricing calls.
            fixture.data.setMemberContributionForGameTest(fixture.sect.id, player.m_20148_(), 100);
            fixture.data.addWarehouseStackForGameTest(fixture.sect.id, new ItemStack(Items.f_42415_, 4));
            player.m_150109_().m_6836_(0, new ItemStack(Items.f_42616_, 3));
            // The expected balance is worked out from the same SectShopPricing functions at
            // quantity 2, so the check follows the live prices instead of hard-coding them.
            int expected = 100 - SectShopPricing.buyContribution(new ItemStack(Items.f_42415_), 2)
                    + SectShopPricing.sellContribution(new ItemStack(Items.f_42616_), 2);
            SectSavedData.SectShopTransactionResult result = fixture.data.applySectShopTransaction(
                    fixture.level, fixture.sect.id, player,
                    List.of(new ItemStack(Items.f_42415_, 2)),
                    List.of(new ItemStack(Items.f_42616_, 2)),
                    SectSavedData.SectShopPaymentMode.CONTRIBUTION);
            helper.m_246336_(result.status() == SectSavedData.SectShopTransactionStatus.SUCCESS
                            && fixture.data.warehouseItemCountForGameTest(
                            fixture.sect.id, Items.f_42415_) == 2
                            && fixture.data.warehouseItemCountForGameTest(
                            fixture.sect.id, Items.f_42616_) == 2
                            && count(player, Items.f_42415_) == 2
                            && count(player, Items.f_42616_) == 1
                            && fixture.data.memberContribution(fixture.sect.id, player.m_20148_())
                            == expected,
                    "J1 mixed cart must commit all four authority projections as one transaction");
            helper.m_177412_();
        } finally {
            fixture.cleanup();
        }
    }

    /**
     * Pays for two f_42415_ in spirit stones through one issued treasury key, then replays the
     * same key. The player holds exactly two purchases' worth of the quoted stone
     * (spiritStoneCount × 2), so the first call leaves zero stones. The warehouse goes 3 → 1 and
     * the player holds 2. Contribution stays at 77 because stones, not contribution, paid. The
     * replay must report DUPLICATE and change nothing.
     */
    @GameTest(
            m_177043_ = "sectJ1StoneIdempotenceBatch",
            m_177046_ = TEMPLATE,
            templateNamespace = "teldavo_cultivation",
            m_177042_ = 100,
            m_177047_ = 2L
    )
    public static void stonePaymentConsumesExactTierAndReplayIsRejected(GameTestHelper helper) {
        Fixture fixture = fixture(helper, "j1-stone-replay");
        try {
            ServerPlayer player = fixture.player(SectRole.INNER_DISCIPLE, "stone");
            fixture.data.setMemberContributionForGameTest(fixture.sect.id, player.m_20148_(), 77);
            fixture.data.addWarehouseStackForGameTest(fixture.sect.id, new ItemStack(Items.f_42415_, 3));
            SectShopPricing.Quote quote = SectShopPricing.quote(new ItemStack(Items.f_42415_));
            player.m_150109_().m_6836_(0, new ItemStack(quote.spiritStone(),
                    quote.spiritStoneCount() * 2));
            // The key is issued once and passed to both apply calls. Replay detection is tied to
            // this key, not to the cart contents, which are the same in both calls.
            SectSavedData.TreasuryTransactionKey key = fixture.data.issueTreasuryTransactionForGameTest(
                    fixture.sect.id);
            SectSavedData.SectShopTransactionResult first = fixture.data
                    .applyIssuedSectShopTransactionForGameTest(
                            fixture.level, fixture.sect.id, key, player,
                            List.of(new ItemStack(Items.f_42415_, 2)), List.of(),
                            SectSavedData.SectShopPaymentMode.SPIRIT_STONE);
            SectSavedData.SectShopTransactionResult replay = fixture.data
                    .applyIssuedSectShopTransactionForGameTest(
                            fixture.level, fixture.sect.id, key, player,
                            List.of(new ItemStack(Items.f_42415_, 2)), List.of(),
                            SectSavedData.SectShopPaymentMode.SPIRIT_STONE);
            helper.m_246336_(first.status() == SectSavedData.SectShopTransactionStatus.SUCCESS
                            && replay.status() == SectSavedData.SectShopTransactionStatus.DUPLICATE
                            && count(player, quote.spiritStone()) == 0
                            && count(player, Items.f_42415_) == 2
                            && fixture.data.warehouseItemCountForGameTest(
                            fixture.sect.id, Items.f_42415_) == 1
                            && fixture.data.memberContribution(fixture.sect.id, player.m_20148_())
                            == 77,
                    "J1 issued cart replay must not duplicate stock, payment, or contribution");
            helper.m_177412_();
        } finally {
            fixture.cleanup();
        }
    }

    /**
     * With all 36 main slots full of 64-stacks, buying one f_42415_ must fail with INVENTORY_FULL.
     * The warehouse keeps its single item, contribution stays at 100 and nothing reaches the
     * inventory, so no partial debit survives the rejection.
     */
    @GameTest(
            m_177043_ = "sectJ1RollbackBatch",
            m_177046_ = TEMPLATE,
            templateNamespace = "teldavo_cultivation",
            m_177042_ = 100,
            m_177047_ = 2L
    )
    public static void fullPlayerInventoryRejectsWithoutPartialEconomicMutation(
            GameTestHelper helper) {
        Fixture fixture = fixture(helper, "j1-rollback");
        try {
            ServerPlayer player = fixture.player(SectRole.INNER_DISCIPLE, "full");
            fixture.data.setMemberContributionForGameTest(fixture.sect.id, player.m_20148_(), 100);
            fixture.data.addWarehouseStackForGameTest(fixture.sect.id, new ItemStack(Items.f_42415_));
            // Slots 0–35 are the same range fillMainInventory fills. Each gets a full stack of
            // f_42594_, which leaves no space for a new item.
            for (int slot = 0; slot < 36; slot++) {
                player.m_150109_().m_6836_(slot, new ItemStack(Items.f_42594_, 64));
            }
            SectSavedData.SectShopTransactionResult result = fixture.data
                    .applySectShopTransaction(fixture.level, fixture.sect.id, player,
                            List.of(new ItemStack(Items.f_42415_)), List.of(),
                            SectSavedData.SectShopPaymentMode.CONTRIBUTION);
            helper.m_246336_(result.status()
                            == SectSavedData.SectShopTransactionStatus.INVENTORY_FULL
                            && fixture.data.warehouseItemCountForGameTest(
                            fixture.sect.id, Items.f_42415_) == 1
                            && fixture.data.memberContribution(fixture.sect.id, player.m_20148_())
                            == 100
                            && count(player, Items.f_42415_) == 0,
                    "J1 capacity rejection must roll back warehouse, contribution, and inventory");
            helper.m_177412_();
        } finally {
            fixture.cleanup();
        }
    }

    /**
     * Same full-inventory purchase as the rollback test, but the player is in creative mode with
     * the abilities field f_35937_ set true. The transaction must still report INVENTORY_FULL and
     * keep stock and contribution unchanged rather than treating delivery as done.
     */
    @GameTest(
            m_177043_ = "sectJ1CreativeRollbackBatch",
            m_177046_ = TEMPLATE,
            templateNamespace = "teldavo_cultivation",
            m_177042_ = 100,
            m_177047_ = 2L
    )
    public static void creativeFullInventoryShopPurchaseRollsBackPaymentAndStock(
            GameTestHelper helper) {
        Fixture fixture = fixture(helper, "j1-creative-rollback");
        try {
            ServerPlayer player = fixture.player(SectRole.INNER_DISCIPLE, "creative-full");
            player.m_143403_(GameType.CREATIVE);
            // Fixture.cleanup puts the game type back to survival and this field back to false, so
            // a fake player reused by later tests does not keep creative state.
            player.m_150110_().f_35937_ = true;
            fixture.data.setMemberContributionForGameTest(fixture.sect.id, player.m_20148_(), 100);
            fixture.data.addWarehouseStackForGameTest(fixture.sect.id, new ItemStack(Items.f_42415_));
            for (int slot = 0; slot < 36; slot++) {
                player.m_150109_().m_6836_(slot, new ItemStack(Items.f_42594_, 64));
            }
            SectSavedData.SectShopTransactionResult result = fixture.data
                    .applySectShopTransaction(fixture.level, fixture.sect.id, player,
                            List.of(new ItemStack(Items.f_42415_)), List.of(),
                            SectSavedData.SectShopPaymentMode.CONTRIBUTION);
            helper.m_246336_(result.status()
                            == SectSavedData.SectShopTransactionStatus.INVENTORY_FULL
                            && fixture.data.warehouseItemCountForGameTest(
                            fixture.sect.id, Items.f_42415_) == 1
                            && fixture.data.memberContribution(fixture.sect.id, player.m_20148_())
                            == 100
                            && count(player, Items.f_42415_) == 0,
                    "J1 creative instabuild must not fake delivery or commit payment/stock");
            helper.m_177412_();
        } finally {
            fixture.cleanup();
        }
    }

    /**
     * The player buys one low spirit stone and tries to pay in spirit stones. The player holds a
     * low stone that could cover the price, so the SPIRIT_STONE_MERCHANDISE_REQUIRES_CONTRIBUTION
     * status comes from the merchandise type, not a lack of funds. Warehouse, inventory and
     * contribution must all stay as set up.
     */
    @GameTest(
            m_177043_ = "sectJ1StoneMerchandisePaymentBatch",
            m_177046_ = TEMPLATE,
            templateNamespace = "teldavo_cultivation",
            m_177042_ = 100,
            m_177047_ = 2L
    )
    public static void spiritStoneMerchandiseRejectsSpiritStonePayment(GameTestHelper helper) {
        Fixture fixture = fixture(helper, "j1-stone-merchandise");
        try {
            ServerPlayer player = fixture.player(SectRole.INNER_DISCIPLE, "stone-buyer");
            fixture.data.setMemberContributionForGameTest(fixture.sect.id, player.m_20148_(), 100);
            ItemStack stone = new ItemStack((ItemLike) ModItems.LOW_SPIRIT_STONE.get());
            // Warehouse, inventory and cart each get their own stack from stone.m_41777_(), so one
            // stack instance is not shared between the three places the test inspects.
            fixture.data.addWarehouseStackForGameTest(fixture.sect.id, stone.m_41777_());
            player.m_150109_().m_6836_(0, stone.m_41777_());
            SectSavedData.SectShopTransactionResult result = fixture.data.applySectShopTransaction(
                    fixture.level, fixture.sect.id, player, List.of(stone.m_41777_()), List.of(),
                    SectSavedData.SectShopPaymentMode.SPIRIT_STONE);
            helper.m_246336_(result.status()
                            == SectSavedData.SectShopTransactionStatus
                            .SPIRIT_STONE_MERCHANDISE_REQUIRES_CONTRIBUTION
                            && fixture.data.warehouseItemCountForGameTest(
                            fixture.sect.id, ModItems.LOW_SPIRIT_STONE.get()) == 1
                            && count(player, ModItems.LOW_SPIRIT_STONE.get()) == 1
                            && fixture.data.memberContribution(fixture.sect.id, player.m_20148_())
                            == 100,
                    "J1 every spirit-stone tier must be contribution-only merchandise");
            helper.m_177412_();
        } finally {
            fixture.cleanup();
        }
    }

    /**
     * An NPC with a need for two f_42415_, 100 contribution and three in stock must be planned for
     * a shop visit at the Treasury elder. Planning runs before
     * ensureSystemPurchaseTasksForGameTest, so the planned visit is already present when tasks are
     * considered, and the expected task count is 0. Completing the visit moves two items to the
     * NPC's personal count and leaves one in the warehouse.
     */
    @GameTest(
            m_177043_ = "sectJ2InStockBatch",
            m_177046_ = TEMPLATE,
            templateNamespace = "teldavo_cultivation",
            m_177042_ = 100,
            m_177047_ = 2L
    )
    public static void affordableStockPlansShopPurchaseBeforeAnyTask(GameTestHelper helper) {
        Fixture fixture = fixture(helper, "j2-in-stock");
        try {
            // The elder is placed at local (8, 8) and assigned the TREASURY department. The J2
            // planning tests create it before the buyer.
            fixture.treasuryElder();
            WanderingCultivatorEntity buyer = fixture.npc(SectRole.INNER_DISCIPLE, 12, 8, "buyer");
            fixture.data.setMemberCurrentNeedForGameTest(fixture.sect.id, buyer.m_20148_(),
                    new ItemStack(Items.f_42415_, 2));
            fixture.data.setMemberContributionForGameTest(fixture.sect.id, buyer.m_20148_(), 100);
            fixture.data.addWarehouseStackForGameTest(fixture.sect.id, new ItemStack(Items.f_42415_, 3));
            boolean planned = fixture.data.planNpcShopVisitsForGameTest(fixture.level, fixture.sect.id);
            fixture.data.ensureSystemPurchaseTasksForGameTest(fixture.level, fixture.sect.id);
            SectSavedData.NpcShopPurchaseResult result = fixture.data.completeNpcShopVisit(
                    fixture.level, fixture.sect.id, buyer.m_20148_());
            helper.m_246336_(planned
                            && result == SectSavedData.NpcShopPurchaseResult.SUCCESS
                            && fixture.data.systemPurchaseTaskCountForGameTest(fixture.sect.id) == 0
                            && fixture.data.warehouseItemCountForGameTest(
                            fixture.sect.id, Items.f_42415_) == 1
                            && fixture.data.memberPersonalItemCountForGameTest(
                            fixture.sect.id, buyer.m_20148_(), Items.f_42415_) == 2,
                    "J2 affordable stock must be bought at the elder without posting a task");
            helper.m_177412_();
        } finally {
            fixture.cleanup();
        }
    }

    /**
     * Same buyer and need as the in-stock test but an empty warehouse. Planning returns false and
     * records no visit, and the task pass posts exactly one system purchase task requiring two
     * f_42415_.
     */
    @GameTest(
            m_177043_ = "sectJ2OutOfStockBatch",
            m_177046_ = TEMPLATE,
            templateNamespace = "teldavo_cultivation",
            m_177042_ = 100,
            m_177047_ = 2L
    )
    public static void missingStockFallsBackToSystemPurchaseTask(GameTestHelper helper) {
        Fixture fixture = fixture(helper, "j2-out-of-stock");
        try {
            fixture.treasuryElder();
            WanderingCultivatorEntity buyer = fixture.npc(SectRole.INNER_DISCIPLE, 12, 8, "buyer");
            fixture.data.setMemberCurrentNeedForGameTest(fixture.sect.id, buyer.m_20148_(),
                    new ItemStack(Items.f_42415_, 2));
            fixture.data.setMemberContributionForGameTest(fixture.sect.id, buyer.m_20148_(), 100);
            boolean planned = fixture.data.planNpcShopVisitsForGameTest(fixture.level, fixture.sect.id);
            fixture.data.ensureSystemPurchaseTasksForGameTest(fixture.level, fixture.sect.id);
            helper.m_246336_(!planned
                            && !fixture.data.hasNpcShopVisitForGameTest(
                            fixture.sect.id, buyer.m_20148_())
                            && fixture.data.systemPurchaseTaskCountForGameTest(fixture.sect.id) == 1
                            && fixture.data.taskRequiredItemCountForGameTest(
                            fixture.sect.id, Items.f_42415_) == 2,
                    "J2 out-of-stock demand must use the existing bounded task market");
            helper.m_177412_();
        } finally {
            fixture.cleanup();
        }
    }

    /**
     * The stock exists (two f_42415_) but the buyer has 0 contribution. Planning must refuse, a
     * purchase task is posted instead, and the warehouse still holds both items with none credited
     * to the buyer.
     */
    @GameTest(
            m_177043_ = "sectJ2PoorNpcBatch",
            m_177046_ = TEMPLATE,
            templateNamespace = "teldavo_cultivation",
            m_177042_ = 100,
            m_177047_ = 2L
    )
    public static void insufficientContributionDoesNotBypassPriceAndFallsBackToTask(
            GameTestHelper helper) {
        Fixture fixture = fixture(helper, "j2-poor");
        try {
            fixture.treasuryElder();
            WanderingCultivatorEntity buyer = fixture.npc(SectRole.INNER_DISCIPLE, 12, 8, "buyer");
            fixture.data.setMemberCurrentNeedForGameTest(fixture.sect.id, buyer.m_20148_(),
                    new ItemStack(Items.f_42415_, 2));
            fixture.data.setMemberContributionForGameTest(fixture.sect.id, buyer.m_20148_(), 0);
            fixture.data.addWarehouseStackForGameTest(fixture.sect.id, new ItemStack(Items.f_42415_, 2));
            boolean planned = fixture.data.planNpcShopVisitsForGameTest(fixture.level, fixture.sect.id);
            fixture.data.ensureSystemPurchaseTasksForGameTest(fixture.level, fixture.sect.id);
            helper.m_246336_(!planned
                            && fixture.data.systemPurchaseTaskCountForGameTest(fixture.sect.id) == 1
                            && fixture.data.warehouseItemCountForGameTest(
                            fixture.sect.id, Items.f_42415_) == 2
                            && fixture.data.memberPersonalItemCountForGameTest(
                            fixture.sect.id, buyer.m_20148_(), Items.f_42415_) == 0,
                    "J2 NPCs without contribution must not withdraw free stock");
            helper.m_177412_();
        } finally {
            fixture.cleanup();
        }
    }

    /**
     * Records one obituary for an elder placed in ALCHEMY (killed at tick 42_000, cause "slain",
     * killer "Verifier") and compares digests before and after a save-and-load. The contained
     * substring shows the digest order: cause, then killer, then a boolean that is expected true
     * for a fresh record.
     */
    @GameTest(
            m_177043_ = "sectJ3PersistenceBatch",
            m_177046_ = TEMPLATE,
            templateNamespace = "teldavo_cultivation",
            m_177042_ = 100,
            m_177047_ = 2L
    )
    public static void obituaryRecordPersistsAllAuditFieldsAcrossReload(GameTestHelper helper) {
        Fixture fixture = fixture(helper, "j3-persist");
        try {
            WanderingCultivatorEntity deceased = fixture.npc(SectRole.ELDER, 8, 8, "elder");
            fixture.data.assignDepartmentForGameTest(fixture.sect.id, deceased.m_20148_(),
                    SectDepartmentType.ALCHEMY);
            helper.m_246336_(fixture.data.recordObituaryForGameTest(fixture.sect.id,
                            deceased.m_20148_(), 42_000L, "slain", "Verifier"),
                    "J3 fixture must create one obituary");
            String before = fixture.data.obituaryDigestForGameTest(fixture.sect.id);
            // The data is written into a new empty CompoundTag and loaded as a separate
            // SectSavedData, so the comparison covers the saved form, not shared memory.
            SectSavedData reloaded = SectSavedData.load(fixture.data.m_7176_(new CompoundTag()));
            helper.m_246336_(before.equals(reloaded.obituaryDigestForGameTest(fixture.sect.id))
                            && before.contains("slain|Verifier|true"),
                    "J3 UUID, identity, former placement, cause, killer, time and visibility must persist");
            helper.m_177412_();
        } finally {
            fixture.cleanup();
        }
    }

    /**
     * Checks the repair that retires corpses left by early guard falls, using data stripped of its
     * movement-safety schema version. It needs five obituary controls: empty and loot-bearing true
     * falls, which should retire; a "fall" recorded with a falling-block killer, which should
     * stay; a current-schema corpse, which should stay; and a probe for how real falling-block
     * damage is classified. It also fills the warehouse so recovered loot must go to escrow
     * refund.
     */
    @GameTest(
            m_177043_ = "sectJ3LegacyMovementCorpseBatch",
            m_177046_ = TEMPLATE,
            templateNamespace = "teldavo_cultivation",
            m_177042_ = 120,
            m_177047_ = 2L
    )
    public static void legacyProvenGuardFallCorpsesRecoverLootWithoutFalsePositive(
            GameTestHelper helper) {
        Fixture fixture = fixture(helper, "j3-legacy-movement-corpse");
        // The corpses are declared outside try so the finally block can discard any that are still
        // present if the test stops partway.
        CorpseEntity empty = null;
        CorpseEntity lootBearing = null;
        CorpseEntity fallingBlock = null;
        CorpseEntity currentSchema = null;
        try {
            WanderingCultivatorEntity emptyVictim = fixture.npc(
                    SectRole.GUARD_DISCIPLE, 8, 8, "fallen-empty");
            WanderingCultivatorEntity lootVictim = fixture.npc(
                    SectRole.GUARD_DISCIPLE, 9, 8, "fallen-loot");
            WanderingCultivatorEntity fallingBlockVictim = fixture.npc(
                    SectRole.GUARD_DISCIPLE, 10, 8, "falling-block");
            WanderingCultivatorEntity currentVictim = fixture.npc(
                    SectRole.GUARD_DISCIPLE, 11, 8, "current-schema");
            // Fifth NPC. Its obituary uses the damage source returned by
            // m_269564_(classifierProbe) instead of the shared source used for the other three
            // members, and it exists only to check which cause is written.
            WanderingCultivatorEntity classifierProbe = fixture.npc(
                    SectRole.GUARD_DISCIPLE, 12, 8, "falling-block-classifier");

            // Record the five obituary controls under the current schema.
            boolean fixtureRecorded = fixture.data.recordMemberObituary(
                    fixture.level, emptyVictim, fixture.level.m_269111_().m_268989_())
                    && fixture.data.recordMemberObituary(fixture.level, lootVictim,
                    fixture.level.m_269111_().m_268989_())
                    // A "fall" cause attributed to a falling block, recorded directly.
                    && fixture.data.recordObituaryForGameTest(fixture.sect.id,
                    fallingBlockVictim.m_20148_(), fixture.level.m_46467_(), "fall",
                    "Falling Block")
                    && fixture.data.recordMemberObituary(fixture.level, currentVictim,
                    fixture.level.m_269111_().m_268989_())
                    && fixture.data.recordMemberObituary(fixture.level, classifierProbe,
                    fixture.level.m_269111_().m_269564_(classifierProbe));
            helper.m_246336_(fixtureRecorded,
                    "Legacy movement repair fixture must create its five obituary controls");
            // The digest is a ";"-separated list of rows, each starting with "uuid|".
            // obituaryDigestRow returns the probe's row, or "" if it is missing, which makes the
            // blank check fail.
            String productionDigest = fixture.data.obituaryDigestForGameTest(fixture.sect.id);
            // Real falling-block damage must not be recorded with the "fall" cause.
            String classifierRow = obituaryDigestRow(
                    productionDigest, classifierProbe.m_20148_());
            helper.m_246336_(
                    !classifierRow.isBlank() && !classifierRow.contains("|fall|"),
                    "Falling-block damage must never be classified as an ordinary fall");

            // Builds the legacy image by saving the current data and removing
            // movementSafetySchemaVersion from every sect compound (list element type 10, NBT
            // compound), then loading it as a separate instance. fixture.data keeps the current
            // schema as a control, while legacy holds the same obituaries without the version
            // field.
            CompoundTag oldImage = fixture.data.m_7176_(new CompoundTag());
            ListTag sectRows = oldImage.m_128437_("sects", 10);
            for (int index = 0; index < sectRows.size(); index++) {
                sectRows.m_128728_(index).m_128473_("movementSafetySchemaVersion");
            }
            SectSavedData legacy = SectSavedData.load(oldImage);

            // The corpses are created from the registered type through a raw EntityType cast and
            // are not added to the level here. They are only configured and positioned for the
            // repair calls.
            empty = (CorpseEntity) ((EntityType) ModEntities.CORPSE.get()).m_20615_(fixture.level);
            lootBearing = (CorpseEntity) ((EntityType) ModEntities.CORPSE.get()).m_20615_(fixture.level);
            fallingBlock = (CorpseEntity) ((EntityType) ModEntities.CORPSE.get()).m_20615_(fixture.level);
            currentSchema = (CorpseEntity) ((EntityType) ModEntities.CORPSE.get()).m_20615_(fixture.level);
            helper.m_246336_(empty != null && lootBearing != null
                            && fallingBlock != null && currentSchema != null,
                    "Legacy movement repair fixture requires four corpse entities");
            // This explicit throw stops the method before the corpses are dereferenced, which the
            // preceding check alone does not guarantee in this code.
            if (empty == null || lootBearing == null || fallingBlock == null
                    || currentSchema == null) {
                throw new IllegalStateException("Missing corpse entity type");
            }
            empty.setupNpcCorpse(emptyVictim);
            lootBearing.setupNpcCorpse(lootVictim);
            fallingBlock.setupNpcCorpse(fallingBlockVictim);
            currentSchema.setupNpcCorpse(currentVictim);
            // Only three corpses lose movementProvenanceSchemaVersion. currentSchema keeps it and
            // acts as the current-schema corpse control.
            roundTripAsLegacyMovementCorpse(empty);
            roundTripAsLegacyMovementCorpse(lootBearing);
            roundTripAsLegacyMovementCorpse(fallingBlock);
            // The corpses sit at block centers one block apart along x: center + 0.5, 1.5, 2.5 and
            // 3.5.
            empty.m_6027_(fixture.center.m_123341_() + 0.5, fixture.center.m_123342_(),
                    fixture.center.m_123343_() + 0.5);
            lootBearing.m_6027_(fixture.center.m_123341_() + 1.5, fixture.center.m_123342_(),
                    fixture.center.m_123343_() + 0.5);
            fallingBlock.m_6027_(fixture.center.m_123341_() + 2.5, fixture.center.m_123342_(),
                    fixture.center.m_123343_() + 0.5);
            currentSchema.m_6027_(fixture.center.m_123341_() + 3.5, fixture.center.m_123342_(),
                    fixture.center.m_123343_() + 0.5);
            // Only lootBearing receives an item, so only its repair has loot to move, and that
            // loot is what the escrow count later tracks.
            helper.m_246336_(lootBearing.moveItemIntoLoot(new ItemStack(Items.f_42415_)),
                    "Loot-bearing bug corpse must accept its recovery item");

            // Saturate storage before repair so recovered loot must go to the
            // durable overflow row instead of the warehouse.
            for (int slot = 0; slot < 324; slot++) {
                // Each call adds one f_42420_, and the following check requires 324 stack slots,
                // so every single-item add must occupy its own slot.
                legacy.addWarehouseStackForGameTest(fixture.sect.id,
                        new ItemStack(Items.f_42420_));
            }
            helper.m_246336_(legacy.warehouseStackSlotsForGameTest(fixture.sect.id)
                            == 324,
                    "Recovery test must saturate every warehouse slot");

            // Control: repair against current-schema data must be a no-op.
            boolean currentRecordUntouched =
                    fixture.data.repairLegacyEarlyGuardFallCorpse(fixture.level, lootBearing);
            // Calling fixture.data first, while lootBearing is still present with its loot, shows
            // that current-schema data never retires it. Only then do the legacy calls run. The
            // expected results are: empty and loot retire, the "fall" with killer "Falling Block"
            // stays, and currentSchema stays.
            boolean removedEmpty =
                    legacy.repairLegacyEarlyGuardFallCorpse(fixture.level, empty);
            boolean removedLoot =
                    legacy.repairLegacyEarlyGuardFallCorpse(fixture.level, lootBearing);
            boolean wrongCauseUntouched =
                    legacy.repairLegacyEarlyGuardFallCorpse(fixture.level, fallingBlock);
            boolean currentCorpseUntouched =
                    legacy.repairLegacyEarlyGuardFallCorpse(fixture.level, currentSchema);
            // Expected result: the two retired corpses are removed and lootBearing's single item
            // ends in the system escrow refund count, because the warehouse has no free slot.
            // Three visible obituaries remain in legacy data, while the rejected falling-block and
            // current-schema corpses stay in the world.
            helper.m_246336_(!currentRecordUntouched
                            && removedEmpty && empty.m_213877_()
                            && removedLoot && lootBearing.m_213877_()
                            && lootBearing.lootItemCount() == 0
                            && !wrongCauseUntouched && !fallingBlock.m_213877_()
                            && !currentCorpseUntouched && !currentSchema.m_213877_()
                            && legacy.obituaryCountForGameTest(
                            fixture.sect.id, true) == 3
                            && legacy.systemEscrowRefundItemCountForGameTest(
                            fixture.sect.id, Items.f_42415_) == 1,
                    "Only proven old true-fall corpses may retire, with all loot durably recovered");

            // A second save-and-load of legacy checks that the escrowed item, all 324 warehouse
            // slots and the three visible obituaries are stored, not only held in memory.
            SectSavedData reloaded = SectSavedData.load(legacy.m_7176_(new CompoundTag()));
            helper.m_246336_(reloaded.systemEscrowRefundItemCountForGameTest(
                            fixture.sect.id, Items.f_42415_) == 1
                            && reloaded.warehouseStackSlotsForGameTest(fixture.sect.id)
                            == 324
                            && reloaded.obituaryCountForGameTest(fixture.sect.id, true) == 3,
                    "Saturated overflow and all preserved controls must survive reload");
            helper.m_177412_();
        } finally {
            // Only corpses that still exist and were not removed by the repair are discarded here.
            if (empty != null && !empty.m_213877_()) empty.m_146870_();
            if (lootBearing != null && !lootBearing.m_213877_()) lootBearing.m_146870_();
            if (fallingBlock != null && !fallingBlock.m_213877_()) fallingBlock.m_146870_();
            if (currentSchema != null && !currentSchema.m_213877_()) currentSchema.m_146870_();
            fixture.cleanup();
        }
    }

    /**
     * Records a death at tick 10_000 with cause "fall" and no killer, removes only the member row,
     * and runs maintenance at exactly 10_000 + 3 × 24_000 = 82_000. Maintenance must report a
     * change, hide the tree card (visible count 0) and keep the record (total count 1).
     */
    @GameTest(
            m_177043_ = "sectJ3ThreeDayBatch",
            m_177046_ = TEMPLATE,
            templateNamespace = "teldavo_cultivation",
            m_177042_ = 100,
            m_177047_ = 2L
    )
    public static void threeGameDaysHideTreeCardButKeepMemorialHistory(GameTestHelper helper) {
        Fixture fixture = fixture(helper, "j3-three-days");
        try {
            WanderingCultivatorEntity deceased = fixture.npc(SectRole.OUTER_DISCIPLE, 8, 8, "dead");
            fixture.data.recordObituaryForGameTest(fixture.sect.id, deceased.m_20148_(),
                    10_000L, "fall", "");
            // removeMemberRecordOnlyForGameTest drops the roster row without the death path, so
            // only the obituary remains to drive what is shown.
            fixture.data.removeMemberRecordOnlyForGameTest(fixture.sect.id, deceased.m_20148_());
            boolean changed = fixture.data.maintainObituariesForGameTest(
                    fixture.sect.id, 10_000L + 3 * DAY);
            helper.m_246336_(changed
                            && fixture.data.obituaryCountForGameTest(fixture.sect.id, true) == 0
                            && fixture.data.obituaryCountForGameTest(fixture.sect.id, false) == 1,
                    "J3 exactly three days must remove only the organization-tree projection");
            helper.m_177412_();
        } finally {
            fixture.cleanup();
        }
    }

    /**
     * Six OUTER_DISCIPLE deaths in one department (ALCHEMY), recorded at ticks 10_000 to 10_005,
     * with maintenance after each at that same tick. All ages stay far below three days, so any
     * hiding comes from a cap, not expiry. After the sixth, 5 cards are visible, 6 records exist,
     * and the oldest record is marked not visible.
     */
    @GameTest(
            m_177043_ = "sectJ3HallCapBatch",
            m_177046_ = TEMPLATE,
            templateNamespace = "teldavo_cultivation",
            m_177042_ = 120,
            m_177047_ = 2L
    )
    public static void sixthDeceasedCardEvictsOldestFromSameDepartment(GameTestHelper helper) {
        Fixture fixture = fixture(helper, "j3-cap");
        try {
            UUID oldest = null;
            for (int i = 0; i < 6; i++) {
                WanderingCultivatorEntity deceased = fixture.npc(SectRole.OUTER_DISCIPLE,
                        4 + i, 8, "dead-" + i);
                fixture.data.assignDepartmentForGameTest(fixture.sect.id, deceased.m_20148_(),
                        SectDepartmentType.ALCHEMY);
                // The first NPC's UUID is kept because it has the earliest recorded time, 10_000,
                // and is the one expected to lose its card.
                if (i == 0) oldest = deceased.m_20148_();
                fixture.data.recordObituaryForGameTest(fixture.sect.id, deceased.m_20148_(),
                        10_000L + i, "magic", "");
                fixture.data.removeMemberRecordOnlyForGameTest(fixture.sect.id, deceased.m_20148_());
                fixture.data.maintainObituariesForGameTest(fixture.sect.id, 10_000L + i);
            }
            // The check searches the text from the oldest UUID's row onward for "|false;". The
            // row's last field is the visibility flag, as in "slain|Verifier|true" above.
            String digest = fixture.data.obituaryDigestForGameTest(fixture.sect.id);
            helper.m_246336_(fixture.data.obituaryCountForGameTest(fixture.sect.id, true)
                            == 5
                            && fixture.data.obituaryCountForGameTest(fixture.sect.id, false) == 6
                            && oldest != null && digest.contains(oldest + "|")
                            && digest.substring(digest.indexOf(oldest + "|"))
                            .contains("|false;"),
                    "J3 sixth same-department death must evict only the oldest card into history");
            helper.m_177412_();
        } finally {
            fixture.cleanup();
        }
    }

    /**
     * A sect member removes a deceased card by UUID. The first call returns true and hides the
     * card, and the second returns false with no further effect. The record stays in history
     * (total 1, visible 0).
     */
    @GameTest(
            m_177043_ = "sectJ3ManualRemovalBatch",
            m_177046_ = TEMPLATE,
            templateNamespace = "teldavo_cultivation",
            m_177042_ = 100,
            m_177047_ = 2L
    )
    public static void memberManualRemovalIsConfirmedAuthorityAndIdempotent(GameTestHelper helper) {
        Fixture fixture = fixture(helper, "j3-manual");
        try {
            ServerPlayer member = fixture.player(SectRole.INNER_DISCIPLE, "viewer");
            WanderingCultivatorEntity deceased = fixture.npc(SectRole.OUTER_DISCIPLE, 8, 8, "dead");
            fixture.data.recordObituaryForGameTest(fixture.sect.id, deceased.m_20148_(),
                    12_000L, "drowning", "");
            fixture.data.removeMemberRecordOnlyForGameTest(fixture.sect.id, deceased.m_20148_());
            boolean first = fixture.data.removeObituaryCard(member, fixture.sect.id,
                    deceased.m_20148_());
            boolean replay = fixture.data.removeObituaryCard(member, fixture.sect.id,
                    deceased.m_20148_());
            helper.m_246336_(first && !replay
                            && fixture.data.obituaryCountForGameTest(fixture.sect.id, true) == 0
                            && fixture.data.obituaryCountForGameTest(fixture.sect.id, false) == 1,
                    "J3 manual removal must require a member, hide once, and retain history");
            helper.m_177412_();
        } finally {
            fixture.cleanup();
        }
    }

    /**
     * Two deaths: "visible" stays on the tree, and "hidden" is hidden directly. Both member rows
     * are then removed. The snapshot's memorial list and memorialCount must hold both, while the
     * members list holds two rows that include the visible death and leave out the hidden one.
     */
    @GameTest(
            m_177043_ = "sectJ3MemorialBatch",
            m_177046_ = TEMPLATE,
            templateNamespace = "teldavo_cultivation",
            m_177042_ = 100,
            m_177047_ = 2L
    )
    public static void memorialSnapshotContainsVisibleAndWithdrawnDeceasedRows(GameTestHelper helper) {
        Fixture fixture = fixture(helper, "j3-memorial");
        try {
            ServerPlayer viewer = fixture.player(SectRole.INNER_DISCIPLE, "viewer");
            WanderingCultivatorEntity visible = fixture.npc(SectRole.OUTER_DISCIPLE, 7, 8, "visible");
            WanderingCultivatorEntity hidden = fixture.npc(SectRole.INNER_DISCIPLE, 9, 8, "hidden");
            long now = fixture.level.m_46467_();
            fixture.data.recordObituaryForGameTest(fixture.sect.id, visible.m_20148_(),
                    now, "lava", "");
            fixture.data.recordObituaryForGameTest(fixture.sect.id, hidden.m_20148_(),
                    now + 1, "slain", "Bandit");
            fixture.data.hideObituaryForGameTest(fixture.sect.id, hidden.m_20148_());
            fixture.data.removeMemberRecordOnlyForGameTest(fixture.sect.id, visible.m_20148_());
            fixture.data.removeMemberRecordOnlyForGameTest(fixture.sect.id, hidden.m_20148_());
            // The snapshot is taken for the viewer with null as the second argument. The catch-up
            // tests pass an anchor NPC in that position instead.
            CompoundTag snapshot = fixture.data.snapshot(viewer, null);
            ListTag treeRows = snapshot.m_128437_("members", 10);
            ListTag memorialRows = snapshot.m_128437_("memorial", 10);
            helper.m_246336_(snapshot.m_128451_("memorialCount") == 2
                            && memorialRows.size() == 2
                            && treeRows.size() == 2
                            && contains(memorialRows, visible.m_20148_())
                            && contains(memorialRows, hidden.m_20148_())
                            && contains(treeRows, visible.m_20148_())
                            && !contains(treeRows, hidden.m_20148_()),
                    "J3 memorial must remain complete while the tree contains only visible deaths");
            helper.m_177412_();
        } finally {
            fixture.cleanup();
        }
    }

    /**
     * One NPC enters soul state, is marked dead as a journey actor, and then gets an obituary. The
     * roster must show exactly one row for that UUID with soulState true and deceased false,
     * nothing in the memorial, memorialCount 0 and livingMemberCount 1, even though an obituary
     * exists.
     */
    @GameTest(
            m_177043_ = "sectJ3SoulRosterStateBatch",
            m_177046_ = TEMPLATE,
            templateNamespace = "teldavo_cultivation",
            m_177042_ = 100,
            m_177047_ = 2L
    )
    public static void npcSoulHasOneSoulCardAndIsExcludedFromLivingCount(GameTestHelper helper) {
        Fixture fixture = fixture(helper, "j3-soul-state");
        try {
            ServerPlayer viewer = fixture.player(SectRole.INNER_DISCIPLE, "viewer");
            WanderingCultivatorEntity soul = fixture.npc(SectRole.OUTER_DISCIPLE, 8, 8, "soul");
            soul.enterNpcSoulState();
            helper.m_246336_(fixture.data.markJourneyActorDead(
                            fixture.level, soul.m_20148_(), fixture.level.m_46467_()),
                    "J3 soul conversion must persist the roster state");
            helper.m_246336_(fixture.data.recordObituaryForGameTest(fixture.sect.id, soul.m_20148_(),
                            fixture.level.m_46467_(), "slain", "Reaper"),
                    "J3 fixture must retain deferred death evidence");
            CompoundTag snapshot = fixture.data.snapshot(viewer, null);
            ListTag treeRows = snapshot.m_128437_("members", 10);
            ListTag memorialRows = snapshot.m_128437_("memorial", 10);
            CompoundTag soulRow = rowFor(treeRows, soul.m_20148_());
            helper.m_246336_(countRows(treeRows, soul.m_20148_()) == 1
                            && soulRow != null && soulRow.m_128471_("soulState")
                            && !soulRow.m_128471_("deceased")
                            && countRows(memorialRows, soul.m_20148_()) == 0
                            && snapshot.m_128451_("memorialCount") == 0
                            && snapshot.m_128451_("livingMemberCount") == 1,
                    "J3 one UUID must project as exactly one soul card, not living plus deceased");
            helper.m_177412_();
        } finally {
            fixture.cleanup();
        }
    }

    /**
     * Nine victims one step short of their lifespan die together during the catch-up run by the
     * sect's first popup snapshot. While their death performances run they must still show as
     * LIVING. After the performances are driven to completion, each must have been removed and
     * left one corpse and one deceased memorial row, with no extra rows.
     */
    @GameTest(
            m_177043_ = "sectJ3LoadedCatchUpDeathBatch",
            m_177046_ = TEMPLATE,
            templateNamespace = "teldavo_cultivation",
            m_177042_ = 180,
            m_177047_ = 2L
    )
    public static void loadedDistantLifespanDeathCannotLeavePermanentLivingBodyBehindPopup(
            GameTestHelper helper) {
        Fixture fixture = fixture(helper, "j3-loaded-catch-up");
        List<CorpseEntity> corpses = new ArrayList<>();
        try {
            ServerPlayer viewer = fixture.player(SectRole.NONE, "viewer");
            WanderingCultivatorEntity anchor = fixture.npc(
                    SectRole.INNER_DISCIPLE, 5, 5, "anchor");
            List<WanderingCultivatorEntity> victims = new ArrayList<>();
            // Victims are laid out in a 3×3 grid: x = 7 + (index % 3) × 2 and z = 7 + (index / 3)
            // × 2, so index 5 lands at local (11, 9).
            for (int index = 0; index < 9; index++) {
                victims.add(fixture.npc(SectRole.OUTER_DISCIPLE,
                        7 + (index % 3) * 2, 7 + (index / 3) * 2, "victim-" + index));
            }
            // A maximum lifespan keeps the anchor alive through the catch-up day, so only the
            // victims reach their lifespan.
            fixture.data.setMemberLifespanForGameTest(
                    fixture.sect.id, anchor.m_20148_(), Integer.MAX_VALUE);
            for (WanderingCultivatorEntity victim : victims) {
                // Each victim is set to 99 against a lifespan of 100, so the single day of
                // catch-up requested below is expected to end every victim.
                fixture.data.setMemberLifeForGameTest(fixture.sect.id, victim.m_20148_(), 99.0D, 0.0D);
                fixture.data.setMemberLifespanForGameTest(
                        fixture.sect.id, victim.m_20148_(), 100);
            }
            // The baseline of 10 equals the nine victims plus the anchor.
            fixture.data.setPopulationBaselineForGameTest(fixture.sect.id, 10);
            long catchUpStart = fixture.level.m_46467_();
            // The creation time is set to now and the interacted flag cleared, so the next
            // snapshot counts as the sect's first interaction and runs catch-up from this tick.
            fixture.data.setSectCreatedGameTimeForGameTest(fixture.sect.id, catchUpStart);
            fixture.data.setSectInteractedForGameTest(fixture.sect.id, false);

            // Freeze the first victim so its terminal transition starts from a
            // real stasis state.
            helper.m_246336_(TimeStasisHandler.stopEntityForGameTest(victims.get(0), 200),
                    "The first loaded body must begin from a real frozen runtime state");
            // The snapshot is taken one day (24_000 ticks) after creation, which covers exactly
            // the one day of aging the victims need.
            CompoundTag pendingSnapshot = fixture.data.snapshotAtGameTimeForGameTest(
                    viewer, anchor, catchUpStart + DAY);
            // The popup snapshot itself must run the catch-up and flip the flag.
            helper.m_246336_(fixture.data.sectInteractedForGameTest(fixture.sect.id),
                    "The first popup snapshot must run entity-aware catch-up through production ordering");
            ListTag pendingRows = pendingSnapshot.m_128437_("members", 10);
            // Each loaded body stays LIVING in the roster while its terminal
            // performance is still running.
            for (WanderingCultivatorEntity victim : victims) {
                CompoundTag row = rowFor(pendingRows, victim.m_20148_());
                helper.m_246336_(!victim.m_213877_()
                                && victim.isTerminalSectPerformanceActive()
                                && fixture.data.hasMemberForGameTest(
                                fixture.sect.id, victim.m_20148_())
                                && row != null && !row.m_128471_("deceased")
                                && !row.m_128471_("soulState"),
                        "The popup must remain LIVING until each loaded body finishes its death performance");
            }
            // The obituary count must still be 0, because no obituary may be written before a
            // physical ending. The first victim must also be out of stasis even though it was
            // frozen for 200 ticks.
            helper.m_246336_(fixture.data.obituaryCountForGameTest(fixture.sect.id, false) == 0
                            && !TimeStasisHandler.isEntityStopped(victims.get(0)),
                    "Nine simultaneous terminal transitions must bypass queue eviction and clear stasis");

            // Let the performance finish, then require a physical ending for
            // every victim.
            for (int tick = 0; tick < 65; tick++) {
                // Each iteration advances every victim that is still present by one m_8107_ call.
                // Sixty-five iterations is the time budget for all nine performances to finish.
                for (WanderingCultivatorEntity victim : victims) {
                    if (!victim.m_213877_()) victim.m_8107_();
                }
            }
            // Corpses are found within a box around the fixture center grown by 16 horizontally
            // and 8 vertically, keeping only those whose owner UUID matches a victim. This list is
            // also used to discard them in finally.
            corpses.addAll(fixture.level.m_6443_(CorpseEntity.class,
                    new AABB(fixture.center).m_82377_(16.0D, 8.0D, 16.0D),
                    corpse -> victims.stream().anyMatch(victim ->
                            victim.m_20148_().equals(corpse.getOwnerUuid()))));
            CompoundTag snapshot = fixture.data.snapshot(viewer, anchor);
            ListTag memorial = snapshot.m_128437_("memorial", 10);
            for (WanderingCultivatorEntity victim : victims) {
                CompoundTag row = rowFor(memorial, victim.m_20148_());
                helper.m_246336_(victim.m_213877_()
                                && !fixture.data.hasMemberForGameTest(
                                fixture.sect.id, victim.m_20148_())
                                && countRows(memorial, victim.m_20148_()) == 1
                                && row != null && row.m_128471_("deceased")
                                && !row.m_128471_("soulState"),
                        "Only a completed physical ending may create the one terminal memorial row");
            }
            // Nine corpses and memorialCount 9 show that none of the simultaneous deaths was
            // dropped or counted twice.
            helper.m_246336_(corpses.size() == victims.size()
                            && snapshot.m_128451_("memorialCount") == victims.size(),
                    "Every one of nine simultaneous loaded deaths must create exactly one corpse and memorial");
            helper.m_177412_();
        } finally {
            corpses.forEach(Entity::m_146870_);
            fixture.cleanup();
        }
    }

    /**
     * A victim's saved body image is taken, the entity is discarded, and its death is then settled
     * while it is unloaded, moving its three f_42415_ into the warehouse. Reloading the stale
     * image must be refused: not admitted, no lookup by UUID, no new drops or warehouse items,
     * still one obituary and one deceased row.
     */
    @GameTest(
            m_177043_ = "sectJ3StaleBodyAdmissionBatch",
            m_177046_ = TEMPLATE,
            templateNamespace = "teldavo_cultivation",
            m_177042_ = 140,
            m_177047_ = 2L
    )
    public static void unloadedDistantDeathRejectsStaleBodyReloadWithoutDrops(GameTestHelper helper) {
        Fixture fixture = fixture(helper, "j3-stale-body");
        WanderingCultivatorEntity restored = null;
        try {
            ServerPlayer viewer = fixture.player(SectRole.NONE, "viewer");
            WanderingCultivatorEntity anchor = fixture.npc(
                    SectRole.INNER_DISCIPLE, 6, 8, "anchor");
            WanderingCultivatorEntity victim = fixture.npc(
                    SectRole.OUTER_DISCIPLE, 9, 8, "victim");
            UUID victimId = victim.m_20148_();
            // The inventory is cleared before adding three f_42415_, so the later warehouse count
            // of 3 can come only from this body's recorded inventory.
            victim.m_35311_().m_6211_();
            victim.m_35311_().m_19173_(new ItemStack(Items.f_42415_, 3));
            CompoundTag staleBodyTag = new CompoundTag();
            victim.m_20240_(staleBodyTag);
            // Keep the saved body image, then unload the original entity.
            victim.m_146870_();
            helper.m_246336_(!SectSavedData.isEntityUuidKnown(fixture.level, victimId),
                    "The original body UUID must be released before testing lifecycle admission");

            fixture.data.setMemberLifespanForGameTest(
                    fixture.sect.id, anchor.m_20148_(), Integer.MAX_VALUE);
            fixture.data.setMemberLifeForGameTest(fixture.sect.id, victimId, 99.0D, 0.0D);
            fixture.data.setMemberLifespanForGameTest(fixture.sect.id, victimId, 100);
            // The baseline of 2 equals the anchor plus the single victim.
            fixture.data.setPopulationBaselineForGameTest(fixture.sect.id, 2);
            long catchUpStart = fixture.level.m_46467_();
            fixture.data.setSectCreatedGameTimeForGameTest(fixture.sect.id, catchUpStart);
            fixture.data.setSectInteractedForGameTest(fixture.sect.id, false);
            // The catch-up to one day later must report success even though the victim's entity is
            // gone, which pushes settlement through the saved roster row.
            helper.m_246336_(fixture.data.markSectInteractedForGameTest(
                            fixture.level, fixture.sect.id, catchUpStart + DAY),
                    "Unloaded distant lifespan settlement must still complete");
            // The warehouse total for all items is captured here so the check after the reload can
            // show that admission added nothing.
            int warehouseAfterDeath = fixture.data.warehouseItemCountForGameTest(fixture.sect.id);
            helper.m_246336_(fixture.data.warehouseItemCountForGameTest(
                            fixture.sect.id, Items.f_42415_) == 3,
                    "Unloaded distant death must conserve the member's recorded inventory");
            // The ground count near the viewer is taken before the reload, so any drop from the
            // rejected body would raise it.
            int worldDiamondsBefore = countWorldItems(fixture.level, viewer, Items.f_42415_);

            restored = (WanderingCultivatorEntity) ((EntityType) ModEntities.WANDERING_CULTIVATOR.get())
                    .m_20615_(fixture.level);
            helper.m_246336_(restored != null, "Expected a stale-body reload fixture");
            if (restored == null) {
                throw new IllegalStateException("Missing wandering cultivator type");
            }
            // The body is loaded from staleBodyTag.m_6426_(), leaving staleBodyTag itself
            // untouched. It is then marked with the fixture tag so purgeFixture can find it.
            restored.m_20258_(staleBodyTag.m_6426_());
            GameTestEntityIsolationHooks.markFixture(
                    helper, restored, FIXTURE_TAG);
            boolean admitted = fixture.level.m_7967_(restored);
            CompoundTag snapshot = fixture.data.snapshot(viewer, anchor);
            ListTag rows = snapshot.m_128437_("members", 10);
            helper.m_246336_(!admitted && restored.m_213877_()
                            && fixture.level.m_8791_(victimId) == null
                            && fixture.data.warehouseItemCountForGameTest(fixture.sect.id)
                            == warehouseAfterDeath
                            && countWorldItems(fixture.level, viewer, Items.f_42415_)
                            == worldDiamondsBefore
                            && fixture.data.obituaryCountForGameTest(fixture.sect.id, false) == 1
                            && countRows(rows, victimId) == 1
                            && rowFor(rows, victimId).m_128471_("deceased"),
                    "A deceased UUID must reject stale flesh without drops, duplicate relics, or resurrection");
            helper.m_177412_();
        } finally {
            if (restored != null && !restored.m_213877_()) {
                restored.m_146870_();
            }
            fixture.cleanup();
        }
    }

    /**
     * A soul body is saved before and after soul conversion and then discarded. The roster holds
     * SOUL plus an obituary. A direct registerNpcMember call with the flesh image must not lower
     * that state, and the flesh image must be refused at admission. The soul image, added in the
     * Difu level, must be accepted and show as the single soul row.
     */
    @GameTest(
            m_177043_ = "sectJ3SoulAdmissionBatch",
            m_177046_ = TEMPLATE,
            templateNamespace = "teldavo_cultivation",
            m_177042_ = 140,
            m_177047_ = 2L
    )
    public static void soulRosterAcceptsOnlyMatchingSoulBody(GameTestHelper helper) {
        Fixture fixture = fixture(helper, "j3-soul-admission");
        WanderingCultivatorEntity staleFlesh = null;
        WanderingCultivatorEntity restoredSoul = null;
        try {
            ServerPlayer viewer = fixture.player(SectRole.NONE, "viewer");
            WanderingCultivatorEntity anchor = fixture.npc(
                    SectRole.INNER_DISCIPLE, 6, 8, "anchor");
            WanderingCultivatorEntity soul = fixture.npc(
                    SectRole.OUTER_DISCIPLE, 9, 8, "soul");
            UUID soulId = soul.m_20148_();
            // The flesh image is captured before enterNpcSoulState, so it carries the pre-soul
            // state that later has to be rejected.
            CompoundTag fleshTag = new CompoundTag();
            soul.m_20240_(fleshTag);

            soul.enterNpcSoulState();
            helper.m_246336_(fixture.data.markJourneyActorDead(
                            fixture.level, soulId, fixture.level.m_46467_()),
                    "Soul conversion must promote the authoritative roster state");
            helper.m_246336_(fixture.data.recordObituaryForGameTest(fixture.sect.id, soulId,
                            fixture.level.m_46467_(), "slain", "Reaper"),
                    "Soul conversion fixture must retain deferred obituary evidence");
            // The soul image is captured after conversion, the roster update and the obituary, so
            // it matches what the roster now expects.
            CompoundTag soulTag = new CompoundTag();
            soul.m_20240_(soulTag);
            soul.m_146870_();
            helper.m_246336_(!SectSavedData.isEntityUuidKnown(fixture.level, soulId),
                    "The original soul UUID must leave its source section before admission checks");

            staleFlesh = (WanderingCultivatorEntity) ((EntityType) ModEntities.WANDERING_CULTIVATOR.get())
                    .m_20615_(fixture.level);
            helper.m_246336_(staleFlesh != null, "Expected a stale flesh fixture");
            if (staleFlesh == null) {
                throw new IllegalStateException("Missing wandering cultivator type");
            }
            staleFlesh.m_20258_(fleshTag.m_6426_());
            // This call bypasses entity admission. resolveNpcRosterLifeState is checked right
            // afterwards to show the public registration path left SOUL in place.
            fixture.data.registerNpcMember(staleFlesh, fixture.sect.id, SectRole.OUTER_DISCIPLE,
                    fixture.center, null, null, null);
            helper.m_246336_(SectSavedData.resolveNpcRosterLifeState(
                            fixture.level.m_7654_(), fixture.sect.id, soulId)
                            == SectSavedData.NpcRosterLifeState.SOUL,
                    "A direct public registration call must not downgrade a true SOUL plus obituary");
            boolean fleshAdmitted = fixture.level.m_7967_(staleFlesh);

            // The soul is admitted into the ModDimensions.DIFU level from the same server, not the
            // test level, while the snapshot still reads the sect data held by fixture.data.
            ServerLevel difu = fixture.level.m_7654_().m_129880_(ModDimensions.DIFU);
            helper.m_246336_(difu != null,
                    "Difu must be available for the cross-dimension soul admission");
            if (difu == null) {
                throw new IllegalStateException("Missing Difu level");
            }
            restoredSoul = (WanderingCultivatorEntity) ((EntityType) ModEntities.WANDERING_CULTIVATOR.get())
                    .m_20615_(difu);
            helper.m_246336_(restoredSoul != null, "Expected a true soul reload fixture");
            if (restoredSoul == null) {
                throw new IllegalStateException("Missing wandering cultivator type");
            }
            restoredSoul.m_20258_(soulTag.m_6426_());
            boolean soulAdmitted = difu.m_7967_(restoredSoul);
            CompoundTag snapshot = fixture.data.snapshot(viewer, anchor);
            ListTag rows = snapshot.m_128437_("members", 10);
            CompoundTag soulRow = rowFor(rows, soulId);
            helper.m_246336_(!fleshAdmitted && staleFlesh.m_213877_()
                            && soulAdmitted && !restoredSoul.m_213877_()
                            && restoredSoul.isNpcSoulState()
                            && soulRow != null && soulRow.m_128471_("soulState")
                            && !soulRow.m_128471_("deceased")
                            && countRows(rows, soulId) == 1
                            && snapshot.m_128451_("memorialCount") == 0,
                    "SOUL authority must accept one true soul and silently reject the stale flesh projection");
            helper.m_177412_();
        } finally {
            if (staleFlesh != null && !staleFlesh.m_213877_()) staleFlesh.m_146870_();
            // The restored soul is untracked through WanderingCultivatorEntity.untrackNpcSoul
            // whether or not it has already been removed, and is then discarded only if still
            // present.
            if (restoredSoul != null) {
                WanderingCultivatorEntity.untrackNpcSoul(restoredSoul);
                if (!restoredSoul.m_213877_()) restoredSoul.m_146870_();
            }
            fixture.cleanup();
        }
    }

    /**
     * A body marked dead as a journey actor without soul conversion or an obituary reproduces a
     * sticky SOUL roster flag. Reloading its flesh must be admitted and turn the state back to
     * LIVING. The body is then moved to another sect. A life tick at the lifespan cap must start a
     * terminal performance only for a same-sect control and must leave the moved body's life, row
     * and inventory alone.
     */
    @GameTest(
            m_177043_ = "sectJ3LegacyFalseSoulRepairBatch",
            m_177046_ = TEMPLATE,
            templateNamespace = "teldavo_cultivation",
            m_177042_ = 120,
            m_177047_ = 2L
    )
    public static void legacyStickySoulWithoutObituaryRepairsToLivingOnAdmission(
            GameTestHelper helper) {
        Fixture fixture = fixture(helper, "j3-legacy-false-soul");
        WanderingCultivatorEntity restored = null;
        List<CorpseEntity> controlCorpses = new ArrayList<>();
        try {
            ServerPlayer viewer = fixture.player(SectRole.NONE, "viewer");
            WanderingCultivatorEntity anchor = fixture.npc(
                    SectRole.INNER_DISCIPLE, 6, 8, "anchor");
            WanderingCultivatorEntity body = fixture.npc(
                    SectRole.OUTER_DISCIPLE, 9, 8, "body");
            WanderingCultivatorEntity sameSectControl = fixture.npc(
                    SectRole.OUTER_DISCIPLE, 11, 8, "same-sect-control");
            UUID bodyId = body.m_20148_();
            CompoundTag fleshTag = new CompoundTag();
            // The flesh image is saved before the SOUL flag is set, so the reload carries no soul
            // state. The mismatch comes only from the roster.
            body.m_20240_(fleshTag);

            // Reproduce the legacy sticky SOUL flag without any death evidence.
            helper.m_246336_(fixture.data.markJourneyActorDead(
                            fixture.level, bodyId, fixture.level.m_46467_()),
                    "The fixture must reproduce the legacy sticky SavedData SOUL flag");
            helper.m_246336_(fixture.data.obituaryCountForGameTest(
                            fixture.sect.id, false) == 0,
                    "The false-soul repair is valid only without death evidence");
            body.m_146870_();
            helper.m_246336_(!SectSavedData.isEntityUuidKnown(fixture.level, bodyId),
                    "The original body UUID must be released before the legacy reload");

            restored = (WanderingCultivatorEntity) ((EntityType) ModEntities.WANDERING_CULTIVATOR.get())
                    .m_20615_(fixture.level);
            helper.m_246336_(restored != null, "Expected a legacy flesh reload fixture");
            if (restored == null) {
                throw new IllegalStateException("Missing wandering cultivator type");
            }
            restored.m_20258_(fleshTag.m_6426_());
            GameTestEntityIsolationHooks.markFixture(helper, restored, FIXTURE_TAG);
            boolean admitted = fixture.level.m_7967_(restored);
            CompoundTag snapshot = fixture.data.snapshot(viewer, anchor);
            CompoundTag row = rowFor(snapshot.m_128437_("members", 10), bodyId);
            helper.m_246336_(admitted && !restored.m_213877_()
                            && row != null && !row.m_128471_("soulState")
                            && !row.m_128471_("deceased")
                            && SectSavedData.resolveNpcRosterLifeState(
                                    fixture.level.m_7654_(), fixture.sect.id, bodyId)
                            == SectSavedData.NpcRosterLifeState.LIVING,
                    "A loaded flesh body with no obituary must repair the old false SOUL flag to LIVING");

            // Move the loaded body to another sect while its old roster row
            // stays behind at the lifespan cap.
            restored.m_35311_().m_19173_(new ItemStack(Items.f_42616_, 2));
            // The body now claims membership in "other-sect", while fixture.data still holds its
            // old row in this sect. That stale row is what the life tick has to skip.
            restored.assignSectMembershipForGameTest(
                    "other-sect", "other-sect", SectRole.OUTER_DISCIPLE, fixture.center);
            // Both NPCs get the same realm, sub-stage, life value (100) and lifespan (100). Sect
            // membership is the only thing that differs between them.
            fixture.data.setMemberCultivationForGameTest(fixture.sect.id, bodyId,
                    Realm.GOLDEN_CORE, SubStage.EARLY);
            fixture.data.setMemberCultivationForGameTest(fixture.sect.id,
                    sameSectControl.m_20148_(), Realm.GOLDEN_CORE, SubStage.EARLY);
            fixture.data.setMemberLifeForGameTest(fixture.sect.id, bodyId, 100.0D, 0.0D);
            fixture.data.setMemberLifespanForGameTest(fixture.sect.id, bodyId, 100);
            // The same-sect control gets the same capped lifespan; only it may
            // complete its death.
            fixture.data.setMemberLifeForGameTest(
                    fixture.sect.id, sameSectControl.m_20148_(), 100.0D, 0.0D);
            fixture.data.setMemberLifespanForGameTest(
                    fixture.sect.id, sameSectControl.m_20148_(), 100);
            helper.m_246336_(fixture.data.memberLifespanDaysForGameTest(
                                    fixture.sect.id, bodyId) == 100
                            && fixture.data.memberLifespanDaysForGameTest(
                                    fixture.sect.id, sameSectControl.m_20148_()) == 100,
                    "Both rows must enter the same life tick pinned at the same lifespan cap");
            // One life tick with arguments 1.0 and false. The checks after it compare the two rows
            // that entered it in the same state.
            fixture.data.tickSectLifeForGameTest(fixture.level, fixture.sect.id, 1.0D, false);
            helper.m_246336_(fixture.data.memberLifespanDaysForGameTest(
                            fixture.sect.id, sameSectControl.m_20148_()) == 100,
                    "The same-sect control must reach the lifespan cap, not break through past it");
            helper.m_246336_(restored.m_6084_() && !restored.m_213877_(),
                    "The cross-sect physical body must survive the old roster's life tick");
            helper.m_246336_(restored.m_35311_().m_18947_(Items.f_42616_) == 2,
                    "The old roster must not drain the cross-sect body's inventory");
            helper.m_246336_(fixture.data.hasMemberForGameTest(fixture.sect.id, bodyId),
                    "The stale old-sect member row must be deferred instead of terminally settled");
            helper.m_246336_(!restored.isTerminalSectPerformanceActive(),
                    "The old roster must not start a terminal performance on another sect's body");

            // The long failure message reports the control's liveness, removal, membership,
            // obituary count, UUID lookup, sect id, soul state, expedition flag, age, lifespan and
            // performance state, so a failed run shows why settlement did not start.
            helper.m_246336_(sameSectControl.isTerminalSectPerformanceActive(),
                    "The same life tick must start terminal settlement for its same-sect control [alive="
                            + sameSectControl.m_6084_() + ", removed="
                            + sameSectControl.m_213877_() + ", member="
                            + fixture.data.hasMemberForGameTest(
                            fixture.sect.id, sameSectControl.m_20148_()) + ", obituary="
                            + fixture.data.obituaryCountForGameTest(fixture.sect.id, false)
                            + ", known=" + SectSavedData.isEntityUuidKnown(
                            fixture.level, sameSectControl.m_20148_()) + ", publicLookup="
                            + (fixture.data.findLoadedNpcMember(
                            fixture.level, fixture.sect.id, sameSectControl.m_20148_())
                            == sameSectControl) + ", sectId="
                            + sameSectControl.getSectId() + ", soul="
                            + sameSectControl.isNpcSoulState() + ", journey="
                            + fixture.data.memberOnExpeditionForGameTest(
                            fixture.sect.id, sameSectControl.m_20148_()) + ", age="
                            + fixture.data.memberAgeDaysForGameTest(
                            fixture.sect.id, sameSectControl.m_20148_()) + ", lifespan="
                            + fixture.data.memberLifespanDaysForGameTest(
                            fixture.sect.id, sameSectControl.m_20148_()) + ", "
                            + sameSectControl.sectPerformanceDebugForGameTest() + "]");
            helper.m_246336_(fixture.data.obituaryCountForGameTest(fixture.sect.id, false) == 0,
                    "No obituary may precede either physical terminal outcome");
            // The loop stops early once the control has been removed, and runs at most 65 steps.
            for (int tick = 0; tick < 65 && !sameSectControl.m_213877_(); tick++) {
                sameSectControl.m_8107_();
            }
            // Corpses are collected by the control's owner UUID in the same 16/8/16 box used by
            // the catch-up test, and they are discarded in finally.
            controlCorpses.addAll(fixture.level.m_6443_(CorpseEntity.class,
                    new AABB(fixture.center).m_82377_(16.0D, 8.0D, 16.0D),
                    corpse -> sameSectControl.m_20148_().equals(corpse.getOwnerUuid())));
            CompoundTag settledSnapshot = fixture.data.snapshot(viewer, anchor);
            ListTag settledMemorial = settledSnapshot.m_128437_("memorial", 10);
            helper.m_246336_(sameSectControl.m_213877_() && controlCorpses.size() == 1
                            && countRows(settledMemorial, sameSectControl.m_20148_()) == 1
                            && restored.m_6084_() && !restored.m_213877_()
                            && !restored.isTerminalSectPerformanceActive()
                            && restored.m_35311_().m_18947_(Items.f_42616_) == 2
                            && fixture.data.hasMemberForGameTest(fixture.sect.id, bodyId)
                            && countRows(settledMemorial, bodyId) == 0,
                    "Only the same-sect control may complete death; the cross-sect body must remain untouched");
            helper.m_177412_();
        } finally {
            controlCorpses.forEach(Entity::m_146870_);
            if (restored != null && !restored.m_213877_()) restored.m_146870_();
            fixture.cleanup();
        }
    }

    /**
     * Two admission cases. An NPC that joins the level before it has any roster row (UNKNOWN) must
     * be admitted and can then register as a living member. A UUID that has only an obituary left
     * must be refused both by direct registration and by admission, and the refused stale body
     * must have its stasis cleared.
     */
    @GameTest(
            m_177043_ = "sectJ3UnknownAndTombstoneBatch",
            m_177046_ = TEMPLATE,
            templateNamespace = "teldavo_cultivation",
            m_177042_ = 120,
            m_177047_ = 2L
    )
    public static void unknownRegistrationRaceIsAllowedButObituaryUuidCannotReregister(
            GameTestHelper helper) {
        Fixture fixture = fixture(helper, "j3-unknown-tombstone");
        WanderingCultivatorEntity unknown = null;
        WanderingCultivatorEntity stale = null;
        try {
            unknown = (WanderingCultivatorEntity) ((EntityType) ModEntities.WANDERING_CULTIVATOR.get())
                    .m_20615_(fixture.level);
            helper.m_246336_(unknown != null, "Expected an UNKNOWN admission fixture");
            if (unknown == null) {
                throw new IllegalStateException("Missing wandering cultivator type");
            }
            // The UUID comes from fixed bytes, so every run uses the same identity. It is set
            // before the entity is added, and the entity has no roster row when admission runs.
            UUID unknownId = UUID.nameUUIDFromBytes(
                    "sect-j:unknown-admission".getBytes(StandardCharsets.UTF_8));
            unknown.m_20084_(unknownId);
            unknown.m_7678_(fixture.center.m_123341_() + 0.5, fixture.center.m_123342_(),
                    fixture.center.m_123343_() + 0.5, 0.0F, 0.0F);
            unknown.assignSectMembershipForGameTest(fixture.sect.id, fixture.sect.name,
                    SectRole.OUTER_DISCIPLE, fixture.center);
            GameTestEntityIsolationHooks.markFixture(
                    helper, unknown, FIXTURE_TAG);
            helper.m_246336_(fixture.level.m_7967_(unknown),
                    "Join-before-register UNKNOWN must remain valid for worldgen and recruitment");
            // Registration happens only after the level has accepted the entity. This is the
            // join-before-register order the admission code must allow.
            fixture.data.registerNpcMember(unknown, fixture.sect.id, SectRole.OUTER_DISCIPLE,
                    fixture.center, null, null, null);
            helper.m_246336_(fixture.data.hasMemberForGameTest(fixture.sect.id, unknownId),
                    "An admitted UNKNOWN entity must be creatable as a living member");

            WanderingCultivatorEntity deceased = fixture.npc(SectRole.OUTER_DISCIPLE, 10, 8, "deceased");
            UUID deceasedId = deceased.m_20148_();
            CompoundTag staleTag = new CompoundTag();
            deceased.m_20240_(staleTag);
            helper.m_246336_(fixture.data.recordObituaryForGameTest(fixture.sect.id, deceasedId,
                            fixture.level.m_46467_(), "slain", "Enemy"),
                    "The tombstone fixture must have one obituary");
            // Leave only the obituary behind: drop the member row directly
            // instead of going through the full death path.
            fixture.data.removeMemberRecordOnlyForGameTest(fixture.sect.id, deceasedId);
            deceased.m_146870_();
            helper.m_246336_(!SectSavedData.isEntityUuidKnown(fixture.level, deceasedId),
                    "The tombstoned body UUID must be released before admission checks");
            stale = (WanderingCultivatorEntity) ((EntityType) ModEntities.WANDERING_CULTIVATOR.get())
                    .m_20615_(fixture.level);
            helper.m_246336_(stale != null, "Expected a tombstoned stale body fixture");
            if (stale == null) {
                throw new IllegalStateException("Missing wandering cultivator type");
            }
            stale.m_20258_(staleTag.m_6426_());
            fixture.data.registerNpcMember(stale, fixture.sect.id, SectRole.OUTER_DISCIPLE,
                    fixture.center, null, null, null);
            // Freezing for 40 ticks before admission gives the rejection path runtime state to
            // clear. The check below requires the stale body to no longer be stopped.
            helper.m_246336_(TimeStasisHandler.stopEntityForGameTest(stale, 40),
                    "The stale projection must carry runtime state before silent retirement");
            boolean staleAdmitted = fixture.level.m_7967_(stale);
            helper.m_246336_(!fixture.data.hasMemberForGameTest(fixture.sect.id, deceasedId)
                            && !staleAdmitted && stale.m_213877_()
                            && !TimeStasisHandler.isEntityStopped(stale)
                            && fixture.data.obituaryCountForGameTest(fixture.sect.id, false) == 1,
                    "Neither direct registration nor entity admission may resurrect an obituary-only UUID");
            helper.m_177412_();
        } finally {
            // The UNKNOWN NPC was not created by fixture.npc, so it is not in the fixture's NPC
            // list. Its member record is removed here explicitly before cleanup.
            if (unknown != null) {
                fixture.data.removeNpcMember(unknown);
                if (!unknown.m_213877_()) unknown.m_146870_();
            }
            if (stale != null && !stale.m_213877_()) stale.m_146870_();
            fixture.cleanup();
        }
    }

    /**
     * With a full inventory and every toss for this player cancelled, closing the NPC trade menu
     * must move the sell-slot item into the pending ledger. Afterwards the slot is empty, nothing
     * is in the inventory or on the ground, and one item is pending. Once one slot is freed, a
     * retry must deliver it exactly once.
     */
    @GameTest(
            m_177043_ = "sectJReturnSellSlotBatch",
            m_177046_ = TEMPLATE,
            templateNamespace = "teldavo_cultivation",
            m_177042_ = 100,
            m_177047_ = 2L
    )
    public static void npcSellSlotCloseConservesItemWhenInventoryFullAndTossCancelled(
            GameTestHelper helper) {
        Fixture fixture = fixture(helper, "return-sell-slot");
        CancelPlayerToss cancel = null;
        try {
            ServerPlayer player = fixture.player(SectRole.INNER_DISCIPLE, "sell-return");
            WanderingCultivatorEntity npc = fixture.npc(
                    SectRole.OUTER_DISCIPLE, 9, 8, "merchant");
            // The inventory is filled before the menu opens, so on close the item cannot go into
            // inventory. Both of the normal destinations are then blocked.
            fillMainInventory(player);
            // The menu is built directly with container id 120_601, the player's inventory and the
            // merchant NPC, without opening any screen.
            WanderingCultivatorMenu menu = new WanderingCultivatorMenu(
                    120_601, player.m_150109_(), npc);
            menu.getSellContainer().m_6836_(0, new ItemStack(Items.f_42415_));
            // The toss canceller is registered only after setup, so it refuses only drops made
            // during the close. finally unregisters it.
            cancel = new CancelPlayerToss(player.m_20148_());
            MinecraftForge.EVENT_BUS.register(cancel);
            menu.m_6877_(player);
            helper.m_246336_(cancel.canceled
                            && menu.getSellContainer().m_8020_(0).m_41619_()
                            && count(player, Items.f_42415_) == 0
                            && countWorldItems(fixture.level, player, Items.f_42415_) == 0
                            && PlayerItemReturn.pendingItemCountForGameTest(
                            player, stack -> stack.m_150930_(Items.f_42415_)) == 1,
                    "Sell-slot close must atomically move the source into durable pending state");
            // Replacing slot 0 opens exactly one space. retryPending must return 1, meaning one
            // pending row was delivered.
            player.m_150109_().m_6836_(0, ItemStack.f_41583_);
            helper.m_246336_(PlayerItemReturn.retryPending(player) == 1
                            && count(player, Items.f_42415_) == 1
                            && PlayerItemReturn.pendingItemCountForGameTest(
                            player, stack -> stack.m_150930_(Items.f_42415_)) == 0,
                    "Sell-slot pending return must replay exactly once after inventory space opens");
            helper.m_177412_();
        } finally {
            if (cancel != null) MinecraftForge.EVENT_BUS.unregister(cancel);
            fixture.cleanup();
        }
    }

    /**
     * Sword flight is started with one Items.f_42383_ before the inventory is filled.
     * SwordFlightHandler.stop must end flight and put the sword into pending state when both
     * inventory and tossing are blocked. One freed slot then lets a retry deliver it once.
     */
    @GameTest(
            m_177043_ = "sectJReturnSwordBatch",
            m_177046_ = TEMPLATE,
            templateNamespace = "teldavo_cultivation",
            m_177042_ = 100,
            m_177047_ = 2L
    )
    public static void swordFlightReturnConservesItemWhenInventoryFullAndTossCancelled(
            GameTestHelper helper) {
        Fixture fixture = fixture(helper, "return-sword");
        CancelPlayerToss cancel = null;
        try {
            ServerPlayer player = fixture.player(SectRole.INNER_DISCIPLE, "sword-return");
            CultivationData cultivation = CultivationCapability.get(player).orElseThrow();
            cultivation.startSwordFlight(new ItemStack(Items.f_42383_), 0);
            fillMainInventory(player);
            cancel = new CancelPlayerToss(player.m_20148_());
            MinecraftForge.EVENT_BUS.register(cancel);
            SwordFlightHandler.stop(player, cultivation);
            helper.m_246336_(cancel.canceled
                            && !cultivation.isSwordFlightActive()
                            && count(player, Items.f_42383_) == 0
                            && countWorldItems(fixture.level, player, Items.f_42383_) == 0
                            && PlayerItemReturn.pendingItemCountForGameTest(
                            player, stack -> stack.m_150930_(Items.f_42383_)) == 1,
                    "Sword capability may clear only after the sword has a durable destination");
            player.m_150109_().m_6836_(0, ItemStack.f_41583_);
            helper.m_246336_(PlayerItemReturn.retryPending(player) == 1
                            && count(player, Items.f_42383_) == 1
                            && PlayerItemReturn.pendingItemCountForGameTest(
                            player, stack -> stack.m_150930_(Items.f_42383_)) == 0,
                    "Queued sword return must replay without loss or duplication");
            helper.m_177412_();
        } finally {
            if (cancel != null) MinecraftForge.EVENT_BUS.unregister(cancel);
            fixture.cleanup();
        }
    }

    /**
     * PlayerItemReturn.returnContainerSlot on a throwaway one-slot container holding three
     * f_42616_, with the final argument -1. The outcome must be PENDING, the source slot empty and
     * all three items pending. A retry after freeing slot 0 must return the whole stack of three.
     */
    @GameTest(
            m_177043_ = "sectJReturnGenericMenuBatch",
            m_177046_ = TEMPLATE,
            templateNamespace = "teldavo_cultivation",
            m_177042_ = 100,
            m_177047_ = 2L
    )
    public static void genericMenuCloseSeamConservesItemWhenInventoryFullAndTossCancelled(
            GameTestHelper helper) {
        Fixture fixture = fixture(helper, "return-generic-menu");
        CancelPlayerToss cancel = null;
        try {
            ServerPlayer player = fixture.player(SectRole.INNER_DISCIPLE, "menu-return");
            fillMainInventory(player);
            SimpleContainer temporarySource = new SimpleContainer(1);
            temporarySource.m_6836_(0, new ItemStack(Items.f_42616_, 3));
            cancel = new CancelPlayerToss(player.m_20148_());
            MinecraftForge.EVENT_BUS.register(cancel);
            PlayerItemReturn.Outcome outcome =
                    PlayerItemReturn.returnContainerSlot(player, temporarySource, 0, -1);
            helper.m_246336_(outcome == PlayerItemReturn.Outcome.PENDING
                            && cancel.canceled
                            && temporarySource.m_8020_(0).m_41619_()
                            && count(player, Items.f_42616_) == 0
                            && countWorldItems(fixture.level, player, Items.f_42616_) == 0
                            && PlayerItemReturn.pendingItemCountForGameTest(
                            player, stack -> stack.m_150930_(Items.f_42616_)) == 3,
                    "Any temporary-menu close must debit its source only after durable admission");
            player.m_150109_().m_6836_(0, ItemStack.f_41583_);
            helper.m_246336_(PlayerItemReturn.retryPending(player) == 1
                            && count(player, Items.f_42616_) == 3
                            && PlayerItemReturn.pendingItemCountForGameTest(
                            player, stack -> stack.m_150930_(Items.f_42616_)) == 0,
                    "Generic close return must replay the exact original stack once");
            helper.m_177412_();
        } finally {
            if (cancel != null) MinecraftForge.EVENT_BUS.unregister(cancel);
            fixture.cleanup();
        }
    }

    /**
     * The first-login fate plate is issued once into pending when the inventory is full.
     * cancelCount shows that exactly one toss was attempted across every later login. Resetting
     * player data, an NBT round trip and mixed calls to the two login handlers must not issue a
     * second plate. After delivery, the persisted issued flag stops replacement grants.
     */
    @GameTest(
            m_177043_ = "sectJInitialFatePlateReplayBatch",
            m_177046_ = TEMPLATE,
            templateNamespace = "teldavo_cultivation",
            m_177042_ = 120,
            m_177047_ = 2L
    )
    public static void initialFatePlateLoginReplayUsesPendingAndPersistentIssuedFlag(
            GameTestHelper helper) {
        Fixture fixture = fixture(helper, "initial-fate-plate-replay");
        CancelPlayerToss cancel = null;
        try {
            ServerPlayer player = fixture.player(SectRole.NONE, "fate-replay");
            CultivationData data = CultivationCapability.get(player).orElseThrow();
            // Copying from a default CultivationData resets this player's data, so the first login
            // sees a plate that has not been issued.
            data.copyFrom(new CultivationData());
            fillMainInventory(player);
            cancel = new CancelPlayerToss(player.m_20148_());
            MinecraftForge.EVENT_BUS.register(cancel);

            // One login event object is reused for every handler call below.
            PlayerEvent.PlayerLoggedInEvent login = new PlayerEvent.PlayerLoggedInEvent(player);
            IdentityDrawHandler.onPlayerLogin(login);
            helper.m_246336_(data.isInitialFatePlateIssued()
                            && cancel.cancelCount == 1
                            && PlayerItemReturn.pendingItemCountForGameTest(
                            player, stack -> stack.m_150930_(ModItems.REINCARNATION_FATE_PLATE.get())) == 1,
                    "First login must issue once and bind the durable pending destination to the life flag");

            // Reset the player data while the pending row still holds the
            // issued fate plate.
            data.copyFrom(new CultivationData());
            // After the reset, the issued flag must come back from the pending row that still
            // holds the plate. The unchanged cancelCount of 1 shows no new plate was tossed.
            IdentityDrawHandler.onPlayerLogin(login);
            helper.m_246336_(data.isInitialFatePlateIssued()
                            && cancel.cancelCount == 1
                            && PlayerItemReturn.pendingItemCountForGameTest(
                            player, stack -> stack.m_150930_(ModItems.REINCARNATION_FATE_PLATE.get())) == 1,
                    "Pending evidence must migrate the issued flag without multiplying the fate plate");

            // A real NBT round trip, then repeated login hooks in mixed order.
            CompoundTag saved = data.serializeNBT();
            CultivationData reloaded = new CultivationData();
            reloaded.deserializeNBT(saved);
            data.copyFrom(reloaded);
            // The handlers run in the order Capability, Identity, Identity, Capability. The counts
            // must be the same as after a single login.
            CapabilityEvents.onPlayerLogin(login);
            IdentityDrawHandler.onPlayerLogin(login);
            IdentityDrawHandler.onPlayerLogin(login);
            CapabilityEvents.onPlayerLogin(login);
            helper.m_246336_(data.isInitialFatePlateIssued()
                            && cancel.cancelCount == 1
                            && PlayerItemReturn.pendingItemCountForGameTest(
                            player, stack -> stack.m_150930_(ModItems.REINCARNATION_FATE_PLATE.get())) == 1,
                    "Repeated login handler order must preserve exactly one pending fate plate");

            // Open one slot so the pending fate plate can be delivered.
            player.m_150109_().m_6836_(0, ItemStack.f_41583_);
            // With one free slot, the login handlers deliver the pending plate. The inventory
            // count becomes 1 and the pending count 0.
            CapabilityEvents.onPlayerLogin(login);
            IdentityDrawHandler.onPlayerLogin(login);
            helper.m_246336_(count(player, ModItems.REINCARNATION_FATE_PLATE.get()) == 1
                            && PlayerItemReturn.pendingItemCountForGameTest(
                            player, stack -> stack.m_150930_(ModItems.REINCARNATION_FATE_PLATE.get())) == 0,
                    "Pending replay must deliver the one originally issued fate plate exactly once");

            // The delivered plate is deleted by emptying slot 0. The login that follows must not
            // grant again: cancelCount is unchanged and no pending rows exist.
            player.m_150109_().m_6836_(0, ItemStack.f_41583_);
            IdentityDrawHandler.onPlayerLogin(login);
            helper.m_246336_(count(player, ModItems.REINCARNATION_FATE_PLATE.get()) == 0
                            && cancel.cancelCount == 1
                            && PlayerItemReturn.pendingRowCountForGameTest(player) == 0,
                    "Persistent issued state must prevent replacement grants after the item leaves inventory");
            helper.m_177412_();
        } finally {
            if (cancel != null) MinecraftForge.EVENT_BUS.unregister(cancel);
            fixture.cleanup();
        }
    }

    /**
     * 257 pending rows are blocked except one f_42616_ at index 128, and the player has room for
     * exactly one more f_42616_. Each retry scans a bounded number of rows from a rotating cursor.
     * The expected total of 136 = 17 × 8 means the cursor moves eight rows per retry and reaches
     * index 128 on the seventeenth retry.
     */
    @GameTest(
            m_177043_ = "sectJPendingBoundedScanBatch",
            m_177046_ = TEMPLATE,
            templateNamespace = "teldavo_cultivation",
            m_177042_ = 120,
            m_177047_ = 2L
    )
    public static void bulkPendingRetryScansFixedRowsAndRotatesCursor(GameTestHelper helper) {
        Fixture fixture = fixture(helper, "pending-bounded-scan");
        try {
            ServerPlayer player = fixture.player(SectRole.NONE, "pending-bulk");
            fillMainInventory(player);
            // Leave room for exactly one emerald. The first 128 diamond rows
            // cannot be delivered, so the bounded cursor must rotate past them
            // to reach row 129.
            player.m_150109_().m_6836_(0, new ItemStack(Items.f_42616_, 63));

            // Row layout: indices 0–127 are single f_42415_, index 128 is one f_42616_, and
            // indices 129–256 are f_42415_ again.
            List<ItemStack> rows = new ArrayList<>(257);
            for (int index = 0; index < 128; index++) {
                rows.add(new ItemStack(Items.f_42415_));
            }
            rows.add(new ItemStack(Items.f_42616_));
            for (int index = 0; index < 128; index++) {
                rows.add(new ItemStack(Items.f_42415_));
            }
            PlayerItemReturn.addPendingRowsForGameTest(player, rows);

            int totalScanned = 0;
            // Sixteen retries of eight rows cover indices 0–127, none of which can be delivered.
            // Each retry must stay within the per-retry limit and deliver nothing.
            for (int attempt = 0; attempt < 16; attempt++) {
                PlayerItemReturn.RetryResult result = PlayerItemReturn.retryPendingForGameTest(player);
                totalScanned += result.scannedRows();
                helper.m_246336_(result.scannedRows()
                                <= PlayerItemReturn.maxRowsScannedPerRetryForGameTest()
                                && result.deliveredRows() == 0 && result.copiedRows() == 0,
                        "A full inventory retry must consume a bounded row budget, not scan all pending rows");
            }

            // The seventeenth retry reaches index 128 and delivers it, raising the f_42616_ stack
            // from 63 to 64. All 256 f_42415_ rows stay pending.
            PlayerItemReturn.RetryResult rotating = PlayerItemReturn.retryPendingForGameTest(player);
            totalScanned += rotating.scannedRows();
            helper.m_246336_(rotating.scannedRows()
                            <= PlayerItemReturn.maxRowsScannedPerRetryForGameTest()
                            && rotating.copiedRows() == 0 && rotating.deliveredRows() == 1
                            && totalScanned == 136 && count(player, Items.f_42616_) == 64
                            && PlayerItemReturn.pendingRowCountForGameTest(player) == 256
                            && PlayerItemReturn.pendingItemCountForGameTest(
                            player, stack -> stack.m_150930_(Items.f_42415_)) == 256,
                    "The bounded cursor must eventually reach later deliverable rows without losing blocked rows");
            helper.m_177412_();
        } finally {
            fixture.cleanup();
        }
    }

    /**
     * Joining a sect with a full inventory and no toss canceller must issue exactly one personal
     * token, which lands in the world as a dropped item. Four more snapshots must not issue
     * another. The issued flag must be set both live and after a save-and-load, and inventory +
     * pending + world must equal 1.
     */
    @GameTest(
            m_177043_ = "sectJPersonalTokenWorldReplayBatch",
            m_177046_ = TEMPLATE,
            templateNamespace = "teldavo_cultivation",
            m_177042_ = 120,
            m_177047_ = 2L
    )
    public static void personalTokenWorldDeliveryRemainsExactOnceAcrossJoinSnapshots(
            GameTestHelper helper) {
        Fixture fixture = fixture(helper, "personal-token-world-replay");
        ServerPlayer player = null;
        try {
            // registerCore gives the sect a core position. personalTokenFor returns false for
            // every stack while corePos is null.
            fixture.data.registerCore(fixture.sect.id, fixture.center, fixture.sect.radius);
            player = fixture.player(SectRole.NONE, "token-world");
            fillMainInventory(player);
            Predicate<ItemStack> personalToken = personalTokenFor(player, fixture.sect);
            // Real join path followed by repeated snapshots.
            fixture.data.joinPlayer(player, fixture.sect.id, SectRole.OUTER_DISCIPLE);
            for (int replay = 0; replay < 4; replay++) {
                fixture.data.snapshot(player, null);
            }
            int inventory = count(player, personalToken);
            int pending = PlayerItemReturn.pendingItemCountForGameTest(player, personalToken);
            int world = countWorldItems(fixture.level, player, personalToken);
            SectSavedData reloaded = SectSavedData.load(fixture.data.m_7176_(new CompoundTag()));
            helper.m_246336_(fixture.data.personalTokenIssuedForGameTest(
                            fixture.sect.id, player.m_20148_())
                            && reloaded.personalTokenIssuedForGameTest(
                            fixture.sect.id, player.m_20148_()) && inventory == 0
                            && pending == 0 && world == 1 && inventory + pending + world == 1,
                    "WORLD admission must retain one issued token: liveFlag="
                            + fixture.data.personalTokenIssuedForGameTest(
                            fixture.sect.id, player.m_20148_()) + ", reloadFlag="
                            + reloaded.personalTokenIssuedForGameTest(
                            fixture.sect.id, player.m_20148_()) + ", inventory="
                            + inventory + ", pending=" + pending + ", world=" + world);
            helper.m_177412_();
        } finally {
            if (player != null) {
                // Sect-token item entities near the player are discarded before fixture cleanup.
                // Only item entities are removed here; fixture cleanup handles the member and
                // player state.
                discardWorldItems(fixture.level, player, stack ->
                        stack.m_150930_(ModItems.SECT_TOKEN.get()));
            }
            fixture.cleanup();
        }
    }

    /**
     * A pending-origin token is queued while the inventory is full and tosses are cancelled.
     * Claiming the origin sect must turn that pending row into the personal token rather than
     * issuing a second one. After a slot opens, one retry delivers exactly one personal token and
     * no pending rows remain.
     */
    @GameTest(
            m_177043_ = "sectJPendingOriginTokenUpgradeBatch",
            m_177046_ = TEMPLATE,
            templateNamespace = "teldavo_cultivation",
            m_177042_ = 120,
            m_177047_ = 2L
    )
    public static void pendingOriginTokenUpgradesInPlaceWithoutSecondPersonalToken(
            GameTestHelper helper) {
        Fixture fixture = fixture(helper, "pending-origin-token-upgrade");
        CancelPlayerToss cancel = null;
        try {
            fixture.data.registerCore(fixture.sect.id, fixture.center, fixture.sect.radius);
            ServerPlayer player = fixture.player(SectRole.NONE, "origin-token");
            CultivationData cultivation = CultivationCapability.get(player).orElseThrow();
            // The player's sect id and a pending origin claim (time argument 0) are set first,
            // because claimPendingOriginOuterDisciple depends on them.
            cultivation.setSectId(fixture.sect.id);
            cultivation.markPendingOriginSectClaim(fixture.sect.id, 0L);
            fillMainInventory(player);
            cancel = new CancelPlayerToss(player.m_20148_());
            MinecraftForge.EVENT_BUS.register(cancel);

            // With the inventory full and the toss cancelled, deliverOrQueue must return PENDING.
            // cancelCount reaches 1 here and must stay at 1 for the rest of the test.
            PlayerItemReturn.Outcome staged = PlayerItemReturn.deliverOrQueue(
                    player, SectTokenItem.createPendingOriginToken(fixture.sect.id));
            helper.m_246336_(staged == PlayerItemReturn.Outcome.PENDING && cancel.cancelCount == 1
                            && PlayerItemReturn.pendingItemCountForGameTest(player,
                            stack -> SectTokenItem.isPendingOriginToken(
                                    stack, fixture.sect.id)) == 1,
                    "Origin token fixture must enter the durable pending ledger");

            boolean claimed = fixture.data.claimPendingOriginOuterDisciple(
                    fixture.level, player, fixture.sect.id);
            // The failure message includes registration, the pending and current sect ids, the
            // protection-array flag and the core position.
            helper.m_246336_(claimed, "Pending-origin claim failed: registered="
                            + fixture.data.isRegisteredMember(player) + ", pending="
                            + cultivation.getPendingOriginSectId() + ", sect="
                            + cultivation.getSectId() + ", hasArray="
                            + fixture.sect.hasProtectionArray + ", core="
                            + fixture.sect.corePos);
            // Four snapshots after the claim check that token issuance on repeated snapshots does
            // not add a second personal token.
            for (int replay = 0; replay < 4; replay++) fixture.data.snapshot(player, null);
            Predicate<ItemStack> personalToken = personalTokenFor(player, fixture.sect);
            helper.m_246336_(fixture.data.personalTokenIssuedForGameTest(
                            fixture.sect.id, player.m_20148_()) && cancel.cancelCount == 1
                            && PlayerItemReturn.pendingItemCountForGameTest(player,
                            stack -> SectTokenItem.isPendingOriginToken(
                                    stack, fixture.sect.id)) == 0
                            && PlayerItemReturn.pendingItemCountForGameTest(player, personalToken) == 1
                            && count(player, personalToken) == 0
                            && countWorldItems(fixture.level, player, personalToken) == 0,
                    "Claim must upgrade the existing pending row instead of issuing a second token");

            player.m_150109_().m_6836_(0, ItemStack.f_41583_);
            helper.m_246336_(PlayerItemReturn.retryPending(player) == 1,
                    "One opened inventory slot must accept the upgraded pending token");
            // One snapshot after delivery checks that a token already in inventory is not issued
            // again.
            fixture.data.snapshot(player, null);
            helper.m_246336_(count(player, personalToken) == 1
                            && PlayerItemReturn.pendingRowCountForGameTest(player) == 0
                            && countWorldItems(fixture.level, player, personalToken) == 0,
                    "Upgraded origin token must deliver exactly once after claim replay");
            helper.m_177412_();
        } finally {
            if (cancel != null) MinecraftForge.EVENT_BUS.unregister(cancel);
            fixture.cleanup();
        }
    }

    /**
     * A blocked ledger of 4_097 rows must be handled in place. One retry scans exactly 8 rows,
     * copies none, delivers none and leaves 4_097 remaining, and the pending storage identity is
     * the same before and after.
     */
    @GameTest(
            m_177043_ = "sectJPendingInPlaceCostBatch",
            m_177046_ = TEMPLATE,
            templateNamespace = "teldavo_cultivation",
            m_177042_ = 160,
            m_177047_ = 2L
    )
    public static void largePendingRetryKeepsStableLedgerAndConstantStorageWork(
            GameTestHelper helper) {
        Fixture fixture = fixture(helper, "pending-in-place-cost");
        try {
            ServerPlayer player = fixture.player(SectRole.NONE, "pending-cost");
            fillMainInventory(player);
            List<ItemStack> rows = new ArrayList<>(4_097);
            for (int index = 0; index < 4_097; index++) {
                rows.add(new ItemStack(Items.f_42415_));
            }
            PlayerItemReturn.addPendingRowsForGameTest(player, rows);
            // pendingStorageIdentityForGameTest is compared before and after the retry. An equal
            // value shows the retry kept the same ledger storage instead of rebuilding it.
            int storageIdentity = PlayerItemReturn.pendingStorageIdentityForGameTest(player);
            PlayerItemReturn.RetryResult result = PlayerItemReturn.retryPendingForGameTest(player);
            helper.m_246336_(result.scannedRows() == 8 && result.copiedRows() == 0
                            && result.deliveredRows() == 0 && result.remainingRows() == 4_097
                            && PlayerItemReturn.pendingRowCountForGameTest(player) == 4_097
                            && PlayerItemReturn.pendingStorageIdentityForGameTest(player)
                            == storageIdentity,
                    "A blocked 4097-row ledger must touch eight rows and retain the same live ListTag instance");
            helper.m_177412_();
        } finally {
            fixture.cleanup();
        }
    }

    /**
     * Scans for a compound with a "uuid" entry equal to uuid. Rows without that entry are skipped,
     * and an empty list gives false.
     */
    private static boolean contains(ListTag rows, UUID uuid) {
        for (int index = 0; index < rows.size(); index++) {
            CompoundTag row = rows.m_128728_(index);
            if (row.m_128403_("uuid") && uuid.equals(row.m_128342_("uuid"))) return true;
        }
        return false;
    }

    /**
     * Counts every matching row rather than stopping at the first. This lets tests prove one UUID
     * appears exactly once, not as both a living and a deceased row.
     */
    private static int countRows(ListTag rows, UUID uuid) {
        int count = 0;
        for (int index = 0; index < rows.size(); index++) {
            CompoundTag row = rows.m_128728_(index);
            if (row.m_128403_("uuid") && uuid.equals(row.m_128342_("uuid"))) count++;
        }
        return count;
    }

    /**
     * Returns the first row whose "uuid" matches, or null when none does. Callers check for null
     * before reading flags, except where countRows has already required exactly one row.
     */
    private static CompoundTag rowFor(ListTag rows, UUID uuid) {
        for (int index = 0; index < rows.size(); index++) {
            CompoundTag row = rows.m_128728_(index);
            if (row.m_128403_("uuid") && uuid.equals(row.m_128342_("uuid"))) return row;
        }
        return null;
    }

    /**
     * Sums stack sizes, not slots, across every slot the inventory container reports, so two
     * stacks of 3 and 2 give 5.
     */
    private static int count(ServerPlayer player, Item item) {
        int count = 0;
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (stack.m_150930_(item)) count += stack.m_41613_();
        }
        return count;
    }

    /**
     * Empty stacks are skipped before the predicate runs, so predicates such as personalTokenFor
     * never see an empty stack.
     */
    private static int count(ServerPlayer player, Predicate<ItemStack> predicate) {
        int count = 0;
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (!stack.m_41619_() && predicate.test(stack)) count += stack.m_41613_();
        }
        return count;
    }

    // Counts matching dropped items within eight blocks of the player.
    private static int countWorldItems(ServerLevel level, ServerPlayer player, Item item) {
        int count = 0;
        AABB area = player.m_20191_().m_82400_(8.0D);
        for (ItemEntity entity : level.m_6443_(ItemEntity.class, area,
                candidate -> candidate.m_32055_().m_150930_(item))) {
            // Adds each item entity's stack size, so one dropped stack of three counts as 3, not
            // 1.
            count += entity.m_32055_().m_41613_();
        }
        return count;
    }

    /**
     * Same box as the Item overload, but the predicate sees the whole stack, so it can match on
     * tag data such as token links.
     */
    private static int countWorldItems(
            ServerLevel level, ServerPlayer player, Predicate<ItemStack> predicate) {
        int count = 0;
        AABB area = player.m_20191_().m_82400_(8.0D);
        for (ItemEntity entity : level.m_6443_(ItemEntity.class, area,
                candidate -> predicate.test(candidate.m_32055_()))) {
            count += entity.m_32055_().m_41613_();
        }
        return count;
    }

    /**
     * Discards every item entity in the same eight-block box that matches the predicate. It
     * changes only the world, not pending or inventory state.
     */
    private static void discardWorldItems(
            ServerLevel level, ServerPlayer player, Predicate<ItemStack> predicate) {
        AABB area = player.m_20191_().m_82400_(8.0D);
        for (ItemEntity entity : level.m_6443_(ItemEntity.class, area,
                candidate -> predicate.test(candidate.m_32055_()))) {
            entity.m_146870_();
        }
    }

    /**
     * The predicate reads sect.corePos each time it is tested, not when it is created, and returns
     * false while corePos is null. A match must be linked to that core in the player's level, not
     * temporarily linked, and usable by this player.
     */
    private static Predicate<ItemStack> personalTokenFor(
            ServerPlayer player, SectSavedData.SectRecord sect) {
        return stack -> sect.corePos != null
                && SectTokenItem.isLinkedToCore(stack, player.m_9236_(), sect.corePos)
                && !SectTokenItem.isTemporaryLinked(stack)
                && SectTokenItem.isUsableBy(stack, player);
    }

    /**
     * Puts a full 64-stack of f_42594_ in slots 0–35, replacing what was there, so no stack of
     * another item can be placed in those slots.
     */
    private static void fillMainInventory(ServerPlayer player) {
        for (int slot = 0; slot < 36; slot++) {
            player.m_150109_().m_6836_(slot, new ItemStack(Items.f_42594_, 64));
        }
    }

    /**
     * Saves the corpse, removes movementProvenanceSchemaVersion and loads the tag back into the
     * same entity. The corpse keeps its setup but loses its schema version.
     */
    private static void roundTripAsLegacyMovementCorpse(CorpseEntity corpse) {
        CompoundTag legacy = new CompoundTag();
        corpse.m_20240_(legacy);
        // Emulate a save written before CorpseEntity stored movement-provenance
        // evidence.
        legacy.m_128473_("movementProvenanceSchemaVersion");
        corpse.m_20258_(legacy);
    }

    /**
     * Returns the ";"-separated digest row that starts with "ownerId|", or "" if either argument
     * is null or no row matches. Because of the trailing "|", the prefix match is on the whole
     * UUID.
     */
    private static String obituaryDigestRow(String digest, UUID ownerId) {
        if (digest == null || ownerId == null) return "";
        String prefix = ownerId + "|";
        for (String row : digest.split(";")) {
            if (row.startsWith(prefix)) return row;
        }
        return "";
    }

    /**
     * Builds one test's sect. It first purges marked entities left from earlier runs, then
     * converts local (8, 3, 8) to an absolute center and creates a generated sect with radius 48.
     * It adds a 19×15 treasure_pavilion at center offset (−9, 0, −7) and a linked storage plate
     * one block up and two south of center.
     */
    private static Fixture fixture(GameTestHelper helper, String salt) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        // The seed is the high 64 bits of a name-based UUID built from "sect-j:" + salt. Each test
        // name gives a fixed seed that differs from the other tests.
        long seed = UUID.nameUUIDFromBytes(("sect-j:" + salt).getBytes(StandardCharsets.UTF_8))
                .getMostSignificantBits();
        SectSavedData.SectRecord sect = data.createFreshGeneratedSectForGameTest(
                level, seed, center, true, 48);
        data.registerBuilding(sect.id, "treasure_pavilion", center.m_7918_(-9, 0, -7), 19, 15);
        data.setLinkedStoragePlateForGameTest(sect.id, center.m_7918_(0, 1, 2));
        return new Fixture(helper, level, data, sect, center, salt);
    }

    /**
     * Event listener that cancels ItemTossEvent for one player UUID and counts how many times it
     * did so. Tests register it on MinecraftForge.EVENT_BUS and must unregister it in finally, or
     * it keeps refusing that player's drops in later tests.
     */
    private static final class CancelPlayerToss {
        private final UUID playerId;
        private boolean canceled;
        private int cancelCount;

        private CancelPlayerToss(UUID playerId) {
            this.playerId = playerId;
        }

        /**
         * HIGHEST priority with receiveCanceled = true means it runs early and still sees, counts
         * and cancels tosses that another listener has already cancelled.
         */
        @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
        public void onToss(ItemTossEvent event) {
            // Tosses by any other player pass through unchanged, so canceled and cancelCount
            // reflect only this player.
            if (playerId.equals(event.getPlayer().m_20148_())) {
                canceled = true;
                cancelCount++;
                event.setCanceled(true);
            }
        }
    }

    /**
     * Holds one test's level, sect data, sect record, center and salt. It tracks every NPC and
     * fake player the test creates so cleanup() can undo their roster entries and world state. The
     * salt gives each test its own NPC and player UUIDs.
     */
    private static final class Fixture {
        private final GameTestHelper helper;
        private final ServerLevel level;
        private final SectSavedData data;
        private final SectSavedData.SectRecord sect;
        private final BlockPos center;
        private final String salt;
        /**
         * Only entities created through npc() and player() are listed. Entities a test builds
         * itself must be cleaned up by that test.
         */
        private final List<WanderingCultivatorEntity> npcs = new ArrayList<>();
        private final List<ServerPlayer> players = new ArrayList<>();

        private Fixture(GameTestHelper helper, ServerLevel level, SectSavedData data,
                        SectSavedData.SectRecord sect, BlockPos center, String salt) {
            this.helper = helper;
            this.level = level;
            this.data = data;
            this.sect = sect;
            this.center = center;
            this.salt = salt;
        }

        /**
         * Creates an ELDER at local (8, 8) and assigns it to TREASURY. The J2 tests expect NPC
         * shop purchases to go through this elder.
         */
        private WanderingCultivatorEntity treasuryElder() {
            WanderingCultivatorEntity elder = npc(SectRole.ELDER, 8, 8, "treasury-elder");
            helper.m_246336_(data.assignDepartmentForGameTest(
                            sect.id, elder.m_20148_(), SectDepartmentType.TREASURY),
                    "J fixture must assign its Treasury elder");
            return elder;
        }

        /**
         * Creates a cultivator with a name-based UUID from salt and name, places it at the center
         * of local block (x, 3, z), and makes it a sect member. It is then marked for purge, added
         * to the level and registered in the roster at that position. Adding must succeed before
         * registration. The NPC is recorded for cleanup.
         */
        private WanderingCultivatorEntity npc(SectRole role, int x, int z, String name) {
            WanderingCultivatorEntity npc = (WanderingCultivatorEntity) ((EntityType) ModEntities.WANDERING_CULTIVATOR.get())
                    .m_20615_(level);
            helper.m_246336_(npc != null, "Expected a SECT-J NPC fixture");
            if (npc == null) throw new IllegalStateException("Missing wandering cultivator entity type");
            // The UUID is set before the entity is added or registered, so roster rows, obituaries
            // and saved tags all use the same deterministic identity across runs.
            npc.m_20084_(UUID.nameUUIDFromBytes(("sect-j:npc:" + salt + ":" + name)
                    .getBytes(StandardCharsets.UTF_8)));
            BlockPos pos = helper.m_177449_(new BlockPos(x, 3, z));
            npc.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0.0F, 0.0F);
            npc.m_21557_(true);
            npc.m_21530_();
            npc.assignSectMembershipForGameTest(sect.id, sect.name, role, center);
            GameTestEntityIsolationHooks.markFixture(helper, npc, FIXTURE_TAG);
            // Registration follows a successful add. The same name under a different salt gives a
            // different UUID, so tests do not collide on roster rows.
            helper.m_246336_(level.m_7967_(npc), "SECT-J NPC fixture must enter the level");
            data.registerNpcMember(npc, sect.id, role, pos, null, null, null);
            npcs.add(npc);
            return npc;
        }

        /**
         * Gets a fake player with a name-based UUID for salt and name. Because FakePlayerFactory
         * can return a player that earlier runs already used, this method first drops any member
         * row, clears the inventory and pending returns, and moves the player to the sect center.
         * Only a role other than NONE joins the sect.
         */
        private ServerPlayer player(SectRole role, String name) {
            UUID id = UUID.nameUUIDFromBytes(("sect-j:player:" + salt + ":" + name)
                    .getBytes(StandardCharsets.UTF_8));
            // The profile name is "SJ" plus the absolute name hash, cut to at most 16 characters
            // to fit the profile name limit.
            String rawName = "SJ" + Math.abs(name.hashCode());
            ServerPlayer player = FakePlayerFactory.get(level,
                    new GameProfile(id, rawName.substring(0, Math.min(16, rawName.length()))));
            data.removeMemberRecordOnlyForGameTest(sect.id, player.m_20148_());
            player.m_150109_().m_6211_();
            PlayerItemReturn.clearPendingForGameTest(player);
            player.m_7678_(center.m_123341_() + 0.5, center.m_123342_(), center.m_123343_() + 0.5, 0.0F, 0.0F);
            if (role != SectRole.NONE) data.joinPlayer(player, sect.id, role);
            players.add(player);
            return player;
        }

        /**
         * Removes each tracked NPC's roster entry and discards it if still present. For each fake
         * player it drops the member row, resets the game type and the f_35937_ field, clears the
         * inventory and pending returns, and quarantines the player. It purges marked entities
         * last.
         */
        private void cleanup() {
            for (WanderingCultivatorEntity npc : npcs) {
                data.removeNpcMember(npc);
                if (!npc.m_213877_()) npc.m_146870_();
            }
            for (ServerPlayer player : players) {
                data.removeMemberRecordOnlyForGameTest(sect.id, player.m_20148_());
                player.m_143403_(GameType.SURVIVAL);
                player.m_150110_().f_35937_ = false;
                player.m_150109_().m_6211_();
                PlayerItemReturn.clearPendingForGameTest(player);
                GameTestEntityIsolationHooks.quarantineFakePlayer(level, player);
            }
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }
}
