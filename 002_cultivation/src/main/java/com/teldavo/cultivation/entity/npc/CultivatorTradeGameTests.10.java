/*
 * Game-test helpers for the wandering cultivator's trading, favorability economy, spirit shield
 * and test terrain. Trade checks build a fixture with openR1Menu or openMissingSectR1Menu, replace
 * the NPC's offers, and call CultivatorInteractionService.trade with the menu's current offer
 * revision and the offer's fingerprint. They then compare both inventories and close the fixture
 * through closeR1Menu in a finally block. Other helpers place or clear blocks, wait until entities
 * resolve by UUID before running a body, and check price tables and offer lists, reporting each
 * failure through the helper's assertion message.
 */
package com.teldavo.cultivation.entity.npc;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import com.teldavo.cultivation.inventory.WanderingCultivatorMenu;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.util.CultivationRandomPools;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Registers the tests under the mod's namespace; with prefixing turned off, structure template
 * names are not prefixed by the class name.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class CultivatorTradeGameTests {

    /**
     * Checks the economy on single-item and full-stack inputs, so the pricing rules for gifts,
     * trade costs and fingerprints are each covered by one concrete case.
     */
    private static void assertRepresentativeFavorabilityValues(GameTestHelper helper) {
        ItemStack diamond = new ItemStack(Items.f_42415_);
        int diamondBase = NpcFavorabilityEconomy.baseUnitValue(diamond);
        int diamondGift = NpcFavorabilityEconomy.giftFavorability(diamond);
        helper.m_246336_(diamondBase >= 100 && diamondGift >= 60,
                "Diamond must use the meaningful sundry-material value instead of vanilla COMMON rarity");
        helper.m_246336_(NpcFavorabilityEconomy.giftFavorability(new ItemStack(Items.f_42329_)) == 0,
                "Low-value trash must remain near zero rather than becoming farmable favorability");
        // A 64-item stack must give the same favorability as one item, which proves the gift value
        // is rounded per consumed unit and not scaled by count.
        helper.m_246336_(NpcFavorabilityEconomy.giftFavorability(new ItemStack(Items.f_42415_, 64)) == diamondGift,
                "Gift rounding and value must be calculated for one consumed item before stack count");

        ItemStack largeResult = new ItemStack(Items.f_42791_, 64);
        int unitCost = NpcFavorabilityEconomy.baseUnitValue(largeResult);
        int stackCost = NpcFavorabilityEconomy.tradeFavorabilityCost(largeResult);
        // The stack cost must equal unit cost times 64 and still exceed 1,000,000, which means the
        // unit value alone must be above 15,625 (1,000,000 / 64).
        helper.m_246336_(stackCost == unitCost * 64 && stackCost > 1_000_000,
                "Large result-stack costs must multiply after unit pricing and remain above the favorability cap");

        // Two stacks of the same item that differ only in one custom string tag must get different
        // fingerprints, so the fingerprint must include NBT and not just item and count.
        ItemStack taggedA = new ItemStack(Items.f_42415_);
        taggedA.m_41784_().m_128359_("r1Fingerprint", "a");
        ItemStack taggedB = new ItemStack(Items.f_42415_);
        taggedB.m_41784_().m_128359_("r1Fingerprint", "b");
        helper.m_246336_(NpcFavorabilityEconomy.stackFingerprint(taggedA)
                        != NpcFavorabilityEconomy.stackFingerprint(taggedB),
                "Full stack serialization must distinguish otherwise identical NBT-bearing gifts");
    }

    /**
     * Shows that a trade paid in items is refused as a whole when the NPC has nowhere to put the
     * payment, and that nothing is dropped into the world as compensation.
     */
    private static void assertFullNpcInventoryRejectsPaymentWithoutRefundDrop(
            GameTestHelper helper) {
        R1MenuFixture fixture = openR1Menu(helper,
                "00000000-0000-0000-0000-000000147106", "R1FullNpcBuyer", 250, 706);
        try {
            SimpleContainer npcInventory = fixture.npc().m_35311_();
            // Every NPC slot gets a full 64-count stack, so no slot can accept the payment item.
            for (int slot = 0; slot < npcInventory.m_6643_(); slot++) {
                npcInventory.m_6836_(slot, new ItemStack(Items.f_42594_, 64));
            }
            ItemStack heldSword = new ItemStack(Items.f_42388_);
            // The offer's result is a copy of the held main-hand item, so the trade draws its
            // stock from the hand and not from the full inventory.
            fixture.npc().m_8061_(EquipmentSlot.MAINHAND, heldSword.m_41777_());
            MerchantOffers offers = fixture.npc().m_6616_();
            offers.clear();
            MerchantOffer offer = new MerchantOffer(
                    new ItemStack(Items.f_42616_), heldSword.m_41777_(), 1, 0, 0.0F);
            offers.add(offer);
            // The player holds exactly one payment item, matching the offer's single-item cost, so
            // the only reason left for rejection is the NPC's full inventory.
            fixture.player().m_150109_().m_6836_(0, new ItemStack(Items.f_42616_));
            // Counts item entities within 8 blocks of the NPC's bounding box before and after the
            // trade; equal counts show no overflow was dropped.
            int droppedBefore = helper.m_177100_().m_45976_(ItemEntity.class,
                    fixture.npc().m_20191_().m_82400_(8.0D)).size();

            // Offer index 0, the menu's live revision and the offer's own fingerprint pass the
            // staleness checks, so the result reflects only the inventory check.
            CultivatorInteractionService.TradeResult result =
                    CultivatorInteractionService.trade(fixture.player(), fixture.menu(),
                            fixture.npc(), 0, CultivatorTradePaymentMode.ITEM,
                            fixture.menu().getOfferRevision(),
                            NpcFavorabilityEconomy.offerFingerprint(offer));
            int droppedAfter = helper.m_177100_().m_45976_(ItemEntity.class,
                    fixture.npc().m_20191_().m_82400_(8.0D)).size();

            helper.m_246336_(result.status()
                            == CultivatorInteractionService.TradeStatus.NPC_INVENTORY_FULL,
                    "A full NPC inventory must reject item payment before either inventory mutates");
            // All state must be unchanged: one payment item still held, no result item gained, the
            // NPC still holding the stock, zero uses and revision 0.
            helper.m_246336_(countItem(fixture.player().m_150109_(), Items.f_42616_) == 1
                            && countItem(fixture.player().m_150109_(), Items.f_42388_) == 0
                            && fixture.npc().m_21205_().m_150930_(Items.f_42388_)
                            && offer.m_45371_() == 0
                            && fixture.menu().getOfferRevision() == 0,
                    "Rejected full-NPC payment must retain currency, held stock, uses, and revision");
            helper.m_246336_(droppedAfter == droppedBefore,
                    "Rejected NPC payment must never refund overflow as a collectible ItemEntity");
        } finally {
            closeR1Menu(fixture);
        }
    }

    /**
     * Two cost slots of 64 of the same item total 128, more than one stack can hold; the trade
     * must move all 128 into the NPC's inventory and hand over the single result.
     */
    private static void assertMergedMultiStackPaymentIsExact(GameTestHelper helper) {
        R1MenuFixture fixture = openR1Menu(helper,
                "00000000-0000-0000-0000-000000147107", "R1MergedCostBuyer", 250, 707);
        try {
            // The NPC inventory is emptied first so its one result item is the only stock and the
            // 128-count check sees only payment.
            fixture.npc().m_35311_().m_6211_();
            fixture.npc().m_35311_().m_6836_(0, new ItemStack(Items.f_42415_));
            MerchantOffers offers = fixture.npc().m_6616_();
            offers.clear();
            MerchantOffer offer = new MerchantOffer(
                    new ItemStack(Items.f_42616_, 64), new ItemStack(Items.f_42616_, 64),
                    new ItemStack(Items.f_42415_), 1, 0, 0.0F);
            offers.add(offer);
            fixture.player().m_150109_().m_6836_(0, new ItemStack(Items.f_42616_, 64));
            fixture.player().m_150109_().m_6836_(1, new ItemStack(Items.f_42616_, 64));

            CultivatorInteractionService.TradeResult result =
                    CultivatorInteractionService.trade(fixture.player(), fixture.menu(),
                            fixture.npc(), 0, CultivatorTradePaymentMode.ITEM,
                            fixture.menu().getOfferRevision(),
                            NpcFavorabilityEconomy.offerFingerprint(offer));
            helper.m_246336_(result.succeeded()
                            && countItem(fixture.player().m_150109_(), Items.f_42616_) == 0
                            && countItem(fixture.player().m_150109_(), Items.f_42415_) == 1
                            && countItem(fixture.npc().m_35311_(), Items.f_42616_) == 128
                            && countItem(fixture.npc().m_35311_(), Items.f_42415_) == 0,
                    "Merged same-stack A/B costs above max stack size must conserve all 128 items");
        } finally {
            closeR1Menu(fixture);
        }
    }

    /**
     * Builds a survival-mode fake player and a newly created cultivator, sets the NPC's
     * favorability toward that player, and links them through a new menu. The container id differs
     * per test (705, 706, 707). Authorization is asserted at the end, so a failing gate shows up
     * before any trade is attempted.
     */
    private static R1MenuFixture openR1Menu(GameTestHelper helper, String uuid, String name,
                                            int favorability, int containerId) {
        FakePlayer player = new FakePlayer(helper.m_177100_(),
                new GameProfile(UUID.fromString(uuid), name));
        player.m_143403_(GameType.SURVIVAL);
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(
                helper.m_177100_());
        helper.m_246336_(npc != null, "Expected an R1 cultivator transaction fixture");
        // The assertion alone does not stop execution, so a null NPC is turned into an exception
        // before any later line can dereference it.
        if (npc == null) {
            throw new IllegalStateException("Missing R1 cultivator fixture");
        }
        npc.makeEphemeralForGameTest();
        npc.m_21557_(true);
        npc.setFavorabilityToward(player, favorability);
        WanderingCultivatorMenu menu = new WanderingCultivatorMenu(
                containerId, player.m_150109_(), npc);
        // Points the player's container field at this menu so the authorization gate and trade see
        // the same menu instance; closeR1Menu sets it back from the player's other container
        // field.
        player.f_36096_ = menu;
        npc.m_7189_(player);
        R1MenuFixture fixture = new R1MenuFixture(player, npc, menu);
        helper.m_246336_(CultivatorInteractionService.isAuthorized(player, menu, npc),
                "R1 fixture must satisfy the exact production menu and trader identity gates");
        return fixture;
    }

    /**
     * Like openR1Menu, but with player and NPC morality both set to 120 and the NPC given an
     * outer-disciple membership whose last argument is null. Authorization must still pass, so
     * only the persistence path can fail later. Throws if either the capability or the NPC is
     * missing.
     */
    private static R1MenuFixture openMissingSectR1Menu(GameTestHelper helper) {
        FakePlayer player = new FakePlayer(helper.m_177100_(), new GameProfile(
                UUID.fromString("00000000-0000-0000-0000-000000147105"), "R1SectFailure"));
        player.m_143403_(GameType.SURVIVAL);
        CultivationData data = CultivationCapability.get(player).orElse(null);
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get()
                .m_20615_(helper.m_177100_());
        helper.m_246336_(data != null && npc != null,
                "Expected player capability and NPC for missing sect-member persistence fixture");
        if (data != null && npc != null) {
            data.setMorality(120);
            npc.setMorality(120);
            npc.makeEphemeralForGameTest();
            npc.m_21557_(true);
            npc.assignSectMembershipForGameTest("r1_missing_member_147105",
                    "R1 Missing Member", SectRole.OUTER_DISCIPLE, null);
            WanderingCultivatorMenu menu = new WanderingCultivatorMenu(705,
                    player.m_150109_(), npc);
            player.f_36096_ = menu;
            npc.m_7189_(player);
            R1MenuFixture fixture = new R1MenuFixture(player, npc, menu);
            helper.m_246336_(CultivatorInteractionService.isAuthorized(player, menu, npc),
                    "Missing-member fixture must pass every non-persistence authority gate");
            return fixture;
        }
        throw new IllegalStateException("Missing sect failure fixture");
    }

    /**
     * Replaces the NPC's inventory and offers with one offer at index 0 whose stock covers every
     * allowed use. For example, a result of 2 items with 3 trades puts 6 items in slot 0 and
     * allows 3 uses, with no experience and a 0 price multiplier. Costs and results are copied so
     * later changes to the offer do not alter the caller's stacks.
     */
    private static MerchantOffer installR1Offer(R1MenuFixture fixture, ItemStack result,
                                                int stockTrades, ItemStack cost) {
        fixture.npc().m_35311_().m_6211_();
        ItemStack stock = result.m_41777_();
        stock.m_41764_(result.m_41613_() * stockTrades);
        fixture.npc().m_35311_().m_6836_(0, stock);
        MerchantOffers offers = fixture.npc().m_6616_();
        offers.clear();
        MerchantOffer offer = new MerchantOffer(cost.m_41777_(), result.m_41777_(),
                stockTrades, 0, 0.0F);
        offers.add(offer);
        return offer;
    }

    /**
     * Adds counts across every slot of any container that hold the item; returns 0 for an empty
     * container.
     */
    private static int countItem(Container inventory, net.minecraft.world.item.Item item) {
        int count = 0;
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            ItemStack stack = inventory.m_8020_(slot);
            if (stack.m_150930_(item)) {
                count += stack.m_41613_();
            }
        }
        return count;
    }

    /**
     * Runs in each test's finally block, so even after a failed assertion the NPC's trading link
     * is cleared, the player's container is restored and the fake player's inventory is emptied
     * before the final call on the NPC.
     */
    private static void closeR1Menu(R1MenuFixture fixture) {
        fixture.npc().m_7189_(null);
        fixture.player().f_36096_ = fixture.player().f_36095_;
        fixture.player().m_150109_().m_6211_();
        fixture.npc().m_146870_();
    }

    /**
     * Groups the player, NPC and menu that openR1Menu links together, so each test passes one
     * value to trade and to closeR1Menu.
     */
    private record R1MenuFixture(FakePlayer player, WanderingCultivatorEntity npc,
                                 WanderingCultivatorMenu menu) {
    }

    /**
     * A spell hit with no owner at the NPC's center arms the shield without naming anyone as
     * attacker. With qi set, the first active barrier block is hit by an arrow from the given
     * attacker with a value of 4.0. The shield must drop by exactly 4 (for example 10 to 6) with
     * health unchanged within 0.001. The arrow must be consumed, and both target and last attacker
     * must then be the arrow's owner.
     */
    private static void assertPhysicalShieldRetaliation(
            GameTestHelper helper, WanderingCultivatorEntity npc, LivingEntity attacker,
            String attackerKind) {
        ServerLevel level = helper.m_177100_();
        helper.m_246336_(PersonalSpiritShieldHandler.interceptDirectSpellHit(
                        npc, npc.m_20191_().m_82399_(), 1.0F, null),
                "Ownerless setup contact must arm the physical shield");
        // Checked before the arrow hit, so any later target or attacker can only come from the
        // projectile's owner.
        helper.m_246336_(npc.m_5448_() == null && npc.m_21188_() == null,
                "Ownerless setup must not invent an attacker");
        npc.setCombatQiForGameTest(0L, 5_000L);
        // The first barrier position, if any, is used as the contact point; null means the shield
        // exposed no blocks and fails the next assertion.
        BlockPos contact = PersonalSpiritShieldHandler.activeBarrierBlocksForTest(npc)
                .stream().findFirst().orElse(null);
        helper.m_246336_(contact != null,
                "Physical shield must expose a barrier contact");
        float healthBefore = npc.m_21223_();
        double shieldBefore = PersonalSpiritShieldHandler.shieldValueForTest(npc);
        Arrow arrow = new Arrow(level, attacker);
        arrow.m_36781_(4.0D);
        BlockHitResult hit = new BlockHitResult(Vec3.m_82512_(contact),
                Direction.UP, contact, false);
        ((Block) ModBlocks.PERSONAL_SPIRIT_SHIELD_BARRIER.get())
                .m_5581_(level, level.m_8055_(contact), hit, arrow);
        helper.m_246336_(arrow.m_213877_()
                        && Math.abs(npc.m_21223_() - healthBefore) <= 0.001F
                        && Math.abs(PersonalSpiritShieldHandler.shieldValueForTest(npc)
                        - (shieldBefore - 4.0D)) <= 0.001D,
                "Physical shield must absorb and discard the " + attackerKind + " projectile");
        helper.m_246336_(npc.m_5448_() == attacker && npc.m_21188_() == attacker,
                "Shield hit must resolve and retaliate against the " + attackerKind + " owner");
    }

    /**
     * Checks once per tick that every entity resolves by its UUID to the same instance in the
     * level, then runs the body immediately. Each retry lowers the budget by one, so a budget of 3
     * allows up to four checks before a single failure is reported. An empty list counts as
     * indexed and runs the body at once.
     */
    private static void awaitEntitiesIndexed(GameTestHelper helper, List<? extends Entity> entities,
                                             int remainingTicks, Runnable body) {
        boolean indexed = entities.stream().allMatch(entity ->
                helper.m_177100_().m_8791_(entity.m_20148_()) == entity);
        if (indexed) {
            body.run();
            return;
        }
        if (remainingTicks <= 0) {
            helper.m_246336_(false,
                    "Shield-retaliation fixtures did not enter the UUID index");
            return;
        }
        helper.m_177306_(1L, () -> awaitEntitiesIndexed(
                helper, entities, remainingTicks - 1, body));
    }

    /**
     * Resolves each spell id, dropping unknown ids, and looks for one whose tier equals the
     * realm's random-pool tier, that is not granted automatically for that realm, and that is a
     * random NPC candidate.
     */
    private static boolean hasRandomSpellAtRealmTier(WanderingCultivatorEntity npc, Realm realm) {
        ItemTier targetTier = CultivationRandomPools.spellTierForRealm(realm);
        return npc.getSpellIds().stream()
                .map(Spell::byId)
                .filter(Objects::nonNull)
                .anyMatch(spell -> spell.tier() == targetTier
                        && !Spell.isRealmAutomaticSpellForRealm(spell, realm)
                        && CultivationRandomPools.isRandomNpcSpellCandidate(spell));
    }

    /**
     * Shorthand that checks only the non-mortal price table.
     */
    private static void assertSingleCost(GameTestHelper helper, Item soldItem, Item expectedCostItem, int expectedCostCount) {
        assertSingleCost(helper, soldItem, false, expectedCostItem, expectedCostCount);
    }

    /**
     * Places four stacked blocks from the base upward in absolute level coordinates; flag 3 sends
     * block updates and notifies clients.
     */
    private static void placeSightWall(ServerLevel level, BlockPos base) {
        for (int y = 0; y < 4; y++) {
            level.m_7731_(base.m_6630_(y), Blocks.f_50069_.m_49966_(), 3);
        }
    }

    /**
     * Lays a floor at relative y=2 over x 1..10 and z 2..4 (30 columns) and clears y 3..7 above
     * it. Positions are converted from test-relative to absolute through the helper.
     */
    private static void fillSurgingWaveTestPlatform(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        for (int x = 1; x <= 10; x++) {
            for (int z = 2; z <= 4; z++) {
                level.m_7731_(helper.m_177449_(new BlockPos(x, 2, z)),
                        Blocks.f_50069_.m_49966_(), 3);
                for (int y = 3; y <= 7; y++) {
                    level.m_7731_(helper.m_177449_(new BlockPos(x, y, z)),
                            Blocks.f_50016_.m_49966_(), 3);
                }
            }
        }
    }

    /**
     * Clears the box spanned by the two absolute positions, extending three blocks above the
     * higher one. For example, corners at y=2 and y=4 clear y 2..7 over the full x/z span.
     */
    private static void clearSightCorridor(ServerLevel level, BlockPos from, BlockPos to) {
        int minX = Math.min(from.m_123341_(), to.m_123341_());
        int maxX = Math.max(from.m_123341_(), to.m_123341_());
        int minZ = Math.min(from.m_123343_(), to.m_123343_());
        int maxZ = Math.max(from.m_123343_(), to.m_123343_());
        int minY = Math.min(from.m_123342_(), to.m_123342_());
        int maxY = Math.max(from.m_123342_(), to.m_123342_()) + 3;
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                for (int y = minY; y <= maxY; y++) {
                    level.m_7731_(new BlockPos(x, y, z),
                            Blocks.f_50016_.m_49966_(), 3);
                }
            }
        }
    }

    /**
     * Runs the same single-cost check against both the non-mortal and mortal price tables.
     */
    private static void assertSingleCostForAllNpcKinds(GameTestHelper helper, Item soldItem,
                                                       Item expectedCostItem, int expectedCostCount) {
        assertSingleCost(helper, soldItem, false, expectedCostItem, expectedCostCount);
        assertSingleCost(helper, soldItem, true, expectedCostItem, expectedCostCount);
    }

    /**
     * Requires exactly one cost stack whose item and count both match, each checked by its own
     * assertion with a message naming the sold item.
     */
    private static void assertSingleCost(GameTestHelper helper, Item soldItem, boolean isMortal, Item expectedCostItem, int expectedCostCount) {
        ItemStack[] costs = CultivatorTrades.priceForInvItem(soldItem, isMortal);
        helper.m_246336_(costs != null && costs.length == 1, "Expected one trade cost for " + soldItem);
        helper.m_246336_(costs[0].m_150930_(expectedCostItem), "Expected " + soldItem + " to cost " + expectedCostItem + " but got " + costs[0]);
        helper.m_246336_(costs[0].m_41613_() == expectedCostCount, "Expected " + soldItem + " cost count " + expectedCostCount + " but got " + costs[0].m_41613_());
    }

    /**
     * Both tables must return null for this item, meaning neither NPC kind prices it for sale from
     * inventory.
     */
    private static void assertNoInventoryPrice(GameTestHelper helper, Item soldItem) {
        helper.m_246336_(CultivatorTrades.priceForInvItem(soldItem, false) == null,
                "Non-mortal NPCs should not sell this item from inventory: " + soldItem);
        helper.m_246336_(CultivatorTrades.priceForInvItem(soldItem, true) == null,
                "Mortal NPCs should not sell this item from inventory: " + soldItem);
    }

    /**
     * Returns as soon as any offer's result matches the item; otherwise reports one failure naming
     * the item, which includes an empty offer list.
     */
    private static void assertOfferHasResult(GameTestHelper helper, MerchantOffers offers, Item item, String message) {
        helper.m_246336_(item != null, "Expected non-null offer result item");
        for (MerchantOffer offer : offers) {
            if (offer.m_45368_().m_150930_(item)) {
                return;
            }
        }
        helper.m_246336_(false, message + ": missing " + item);
    }

    /**
     * Asserts separately for each offer, so every matching offer reports its own failure; an empty
     * offer list passes.
     */
    private static void assertNoOfferResult(GameTestHelper helper, MerchantOffers offers, Item item, String message) {
        for (MerchantOffer offer : offers) {
            helper.m_246336_(!offer.m_45368_().m_150930_(item), message);
        }
    }
}
