/*
 * GameTests for a wandering cultivator NPC selling the equipment it wears or holds in its
 * cultivation treasure and accessory slots. Each test builds a fixture with openFixture, which
 * links a fake player, the NPC and an open trade menu. It then equips marked stacks, regenerates
 * the offers and either checks the generated rows or drives CultivatorInteractionService.trade
 * with a menu revision and an offer fingerprint. Stacks are told apart by a string written into
 * their NBT under MARKER_KEY. The counting helpers read that string back across offers, equipment
 * and inventories. The fixture's close runs in a finally block, so the NPC is discarded and the
 * player's menu is reset even when an assertion throws.
 */
package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.entity.npc.CultivatorInteractionService;
import com.teldavo.cultivation.entity.npc.CultivatorTradePaymentMode;
import com.teldavo.cultivation.entity.npc.NpcFavorabilityEconomy;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.inventory.WanderingCultivatorMenu;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** 正式装备交易的实际物品、价格不变量和重放测试。 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class NpcEquipmentTradeGameTests {
    /**
     * Batch name shared by every test in this class, so they run together.
     */
    private static final String BATCH = "npcEquipmentTradeBatch";
    /**
     * Structure template that every test loads; the NPC is placed at a fixed offset inside it.
     */
    private static final String TEMPLATE = "sect_cleanup_empty";
    /**
     * NBT key that marked writes and marker reads; its value gives each test stack an identity
     * that survives copying.
     */
    private static final String MARKER_KEY = "p5EquipmentTradeMarker";

    /**
     * Only static tests and helpers; no instances.
     */
    private NpcEquipmentTradeGameTests() {}

    /**
     * Every test uses the same namespace, template and batch, with a 2L setup-tick value and an
     * 80-tick timeout.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
            m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 80)
    public static void formalOffersKeepNbtUseTierPricesAndSkipMortals(GameTestHelper helper) {
        // The fixture NPC starts at GOLDEN_CORE realm, and the prices below are checked at that
        // realm.
        TradeFixture fixture = openFixture(helper, "P5Offer", 0x501L, 501);
        try {
            // Covers the three formal domains: worn armor, a treasure slot and an accessory slot,
            // each with its own marker.
            ItemStack armor = marked(ModItems.GUIYUAN_CAP.get(), "armor-mid");
            ItemStack immortalArmor = marked(ModItems.VERMILION_BIRD_ARMOR.get(), "armor-immortal");
            ItemStack treasure = marked(ModItems.MOUNTAIN_SUPPRESSING_SEAL.get(), "treasure-mid");
            ItemStack accessory = marked(ModItems.CLEAR_HEART_PENDANT.get(), "accessory-low");
            // The NPC receives copies, so the originals stay unchanged as the expected results
            // that assertOffer compares against, NBT included.
            fixture.npc.m_8061_(EquipmentSlot.HEAD, armor.m_41777_());
            fixture.npc.m_8061_(EquipmentSlot.CHEST, immortalArmor.m_41777_());
            // Index 0 feeds a treasure slot and index 4 an accessory slot, as the other tests read
            // index 4 back as accessory slot 0.
            helper.m_246336_(fixture.npc.trySetCultivationEquipmentSlot(0, treasure)
                    && fixture.npc.trySetCultivationEquipmentSlot(4, accessory),
                    "P5 price fixtures must enter all three formal equipment domains");
            // Offers are rebuilt only on request, so equipment changes must be followed by
            // regenerateOffers before rows are read.
            fixture.npc.regenerateOffers();
            // Expected costs: the two mid-marked items each cost one high spirit stone, the
            // immortal armor costs 16 supreme spirit stones and the low accessory costs two mid
            // spirit stones.
            assertOffer(helper, fixture.npc.m_6616_(), armor,
                    new ItemStack((ItemLike) ModItems.HIGH_SPIRIT_STONE.get()), "armor-mid");
            assertOffer(helper, fixture.npc.m_6616_(), immortalArmor,
                    new ItemStack((ItemLike) ModItems.SUPREME_SPIRIT_STONE.get(), 16), "armor-immortal");
            assertOffer(helper, fixture.npc.m_6616_(), treasure,
                    new ItemStack((ItemLike) ModItems.HIGH_SPIRIT_STONE.get()), "treasure-mid");
            assertOffer(helper, fixture.npc.m_6616_(), accessory,
                    new ItemStack((ItemLike) ModItems.MID_SPIRIT_STONE.get(), 2), "accessory-low");

            // After dropping the NPC to MORTAL and regenerating, none of the four marked rows may
            // remain.
            fixture.npc.setRealmForGameTest(Realm.MORTAL);
            fixture.npc.regenerateOffers();
            helper.m_246336_(indexOfMarker(fixture.npc.m_6616_(), "armor-mid") < 0
                    && indexOfMarker(fixture.npc.m_6616_(), "armor-immortal") < 0
                    && indexOfMarker(fixture.npc.m_6616_(), "treasure-mid") < 0
                    && indexOfMarker(fixture.npc.m_6616_(), "accessory-low") < 0,
                    "Mortal NPCs must not list new formal-equipment offers");
            // Marks the test as passed; reaching it means no assertion threw.
            helper.m_177412_();
        } finally {
            // Runs even when an assertion throws, so the NPC is discarded and the player's menu is
            // restored.
            fixture.close();
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
            m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 80)
    public static void duplicateAccessoriesClearOneAndRejectReplay(GameTestHelper helper) {
        TradeFixture fixture = openFixture(helper, "P5Duplicate", 0x502L, 502);
        try {
            ItemStack duplicate = marked(ModItems.CLEAR_HEART_PENDANT.get(), "duplicate");
            // The same stack object goes into two accessory slots, so both slots hold identical
            // NBT and the same marker.
            helper.m_246336_(fixture.npc.trySetCultivationEquipmentSlot(4, duplicate)
                    && fixture.npc.trySetCultivationEquipmentSlot(5, duplicate),
                    "Both identical accessory slots must accept the exact same NBT image");
            fixture.npc.regenerateOffers();
            MerchantOffers offers = fixture.npc.m_6616_();
            // Identical items are not merged: each occupied slot yields its own row.
            helper.m_246336_(countOffersWithMarker(offers, "duplicate") == 2,
                    "Two occupied formal slots must expose two finite rows");
            int offerIndex = indexOfMarker(offers, "duplicate");
            helper.m_246336_(offerIndex >= 0,
                    "At least one duplicate formal row must remain addressable");
            MerchantOffer offer = offers.get(offerIndex);
            // The revision and fingerprint captured here identify the offer image the client would
            // have seen; the replay below reuses them.
            int revision = fixture.menu.getOfferRevision();
            long fingerprint = NpcFavorabilityEconomy.offerFingerprint(offer);
            // Gives the player exactly the cost of the row, so the ITEM payment can succeed.
            fixture.player.m_150109_().m_6836_(0, offer.m_45358_().m_41777_());
            // ITEM payment must leave favorability unchanged, so the value is recorded first.
            int favorabilityBefore = fixture.npc.getFavorabilityToward(fixture.player);

            CultivatorInteractionService.TradeResult result = CultivatorInteractionService.trade(
                    fixture.player, fixture.menu, fixture.npc,
                    offerIndex, CultivatorTradePaymentMode.ITEM, revision, fingerprint);
            // A success must touch only one of the twin slots, put one copy in the player's
            // inventory, raise the menu revision by exactly one and record one use on the offer.
            helper.m_246336_(result.succeeded()
                    && countFormalMarker(fixture.npc, "duplicate") == 1
                    && countInventoryMarker(fixture.player.m_150109_(), "duplicate") == 1
                    && fixture.npc.getFavorabilityToward(fixture.player) == favorabilityBefore
                    && fixture.menu.getOfferRevision() == revision + 1
                    && offer.m_45371_() == 1,
                    "One trade must clear and deliver exactly one duplicate slot and bump once");

            // Same index, revision and fingerprint as before; the revision has moved on, so the
            // service must answer STALE and change nothing.
            CultivatorInteractionService.TradeResult replay = CultivatorInteractionService.trade(
                    fixture.player, fixture.menu, fixture.npc,
                    offerIndex, CultivatorTradePaymentMode.ITEM, revision, fingerprint);
            helper.m_246336_(replay.status() == CultivatorInteractionService.TradeStatus.STALE
                    && countFormalMarker(fixture.npc, "duplicate") == 1
                    && countInventoryMarker(fixture.player.m_150109_(), "duplicate") == 1,
                    "The old revision/fingerprint image must not clear or deliver a second copy");
            helper.m_177412_();
        } finally {
            fixture.close();
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
            m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 80)
    public static void matchingInventoryCopyReequipsWithoutDuplication(GameTestHelper helper) {
        // Another test in this class reuses the same UUID suffix and container id.
        TradeFixture fixture = openFixture(helper, "P5InventoryCopy", 0x505L, 505);
        try {
            ItemStack copy = marked(ModItems.CLEAR_HEART_PENDANT.get(), "inventory-copy");
            helper.m_246336_(fixture.npc.trySetCultivationEquipmentSlot(4, copy),
                    "The formal copy must enter accessory slot zero");
            // A matching copy with the same marker is also placed in the NPC's own inventory; the
            // copy is stored so the original stays unchanged.
            fixture.npc.m_35311_().m_6836_(0, copy.m_41777_());
            fixture.npc.m_35311_().m_6596_();
            fixture.npc.regenerateOffers();
            MerchantOffers offers = fixture.npc.m_6616_();
            // Carried stock that matches a formal item does not produce a second row, so exactly
            // one row is expected.
            helper.m_246336_(countOffersWithMarker(offers, "inventory-copy") == 1,
                    "Matching carried stock must not duplicate the formal row");
            int offerIndex = indexOfMarker(offers, "inventory-copy");
            helper.m_246336_(offerIndex >= 0, "The formal row must be addressable");
            MerchantOffer offer = offers.get(offerIndex);
            int revision = fixture.menu.getOfferRevision();
            long fingerprint = NpcFavorabilityEconomy.offerFingerprint(offer);
            fixture.player.m_150109_().m_6836_(0, offer.m_45358_().m_41777_());
            CultivatorInteractionService.TradeResult result = CultivatorInteractionService.trade(
                    fixture.player, fixture.menu, fixture.npc,
                    offerIndex, CultivatorTradePaymentMode.ITEM, revision, fingerprint);
            // After the sale the carried twin moves into the emptied formal slot. The formal count
            // stays 1, the NPC inventory count drops to 0, the player holds 1 and a row is listed
            // again for the re-equipped copy.
            helper.m_246336_(result.succeeded()
                    && countFormalMarker(fixture.npc, "inventory-copy") == 1
                    && countInventoryMarker(fixture.npc.m_35311_(), "inventory-copy") == 0
                    && countInventoryMarker(fixture.player.m_150109_(), "inventory-copy") == 1
                    && countOffersWithMarker(fixture.npc.m_6616_(), "inventory-copy") == 1,
                    "The carried twin must re-equip while exactly one sold copy reaches the player");
            CultivatorInteractionService.TradeResult replay = CultivatorInteractionService.trade(
                    fixture.player, fixture.menu, fixture.npc,
                    offerIndex, CultivatorTradePaymentMode.ITEM, revision, fingerprint);
            // The replay uses the offer image from before the re-equip and must be STALE, so the
            // replacement is not sold again.
            helper.m_246336_(replay.status() == CultivatorInteractionService.TradeStatus.STALE
                    && countFormalMarker(fixture.npc, "inventory-copy") == 1
                    && countInventoryMarker(fixture.player.m_150109_(), "inventory-copy") == 1,
                    "The pre-reequip offer image must not sell the replacement a second time");
            helper.m_177412_();
        } finally {
            fixture.close();
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
            m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 80)
    public static void soldArmorReconcilesReplacementAndInvalidatesOldOffer(GameTestHelper helper) {
        TradeFixture fixture = openFixture(helper, "P5Replacement", 0x503L, 503);
        try {
            // The replacement head item sits in the NPC inventory, not in an equipment slot, until
            // the sale frees the head slot.
            ItemStack sold = marked(ModItems.GUIYUAN_CAP.get(), "sold-head");
            ItemStack replacement = marked(ModItems.WHITE_TIGER_HELMET.get(), "replacement-head");
            fixture.npc.m_8061_(EquipmentSlot.HEAD, sold.m_41777_());
            fixture.npc.m_35311_().m_6836_(0, replacement.m_41777_());
            fixture.npc.m_35311_().m_6596_();
            fixture.npc.regenerateOffers();
            // Only the worn item is looked up; worn armor is expected to appear as a limited
            // formal row.
            int offerIndex = indexOfMarker(fixture.npc.m_6616_(), "sold-head");
            helper.m_246336_(offerIndex >= 0, "The worn armor must be finite formal stock");
            MerchantOffer offer = fixture.npc.m_6616_().get(offerIndex);
            int revision = fixture.menu.getOfferRevision();
            long fingerprint = NpcFavorabilityEconomy.offerFingerprint(offer);
            fixture.player.m_150109_().m_6836_(0, offer.m_45358_().m_41777_());

            CultivatorInteractionService.TradeResult result = CultivatorInteractionService.trade(
                    fixture.player, fixture.menu, fixture.npc,
                    offerIndex, CultivatorTradePaymentMode.ITEM, revision, fingerprint);
            // After the sale the head slot must hold the replacement and the inventory must have
            // lost it. The player must receive the sold item with its marker, and a new row must
            // be listed for the replacement.
            helper.m_246336_(result.succeeded()
                    && marker(fixture.npc.m_6844_(EquipmentSlot.HEAD)).equals("replacement-head")
                    && countInventoryMarker(fixture.npc.m_35311_(), "replacement-head") == 0
                    && countInventoryMarker(fixture.player.m_150109_(), "sold-head") == 1
                    && indexOfMarker(fixture.npc.m_6616_(), "replacement-head") >= 0,
                    "Selling armor must deliver its exact NBT and equip the inventory replacement");
            CultivatorInteractionService.TradeResult replay = CultivatorInteractionService.trade(
                    fixture.player, fixture.menu, fixture.npc,
                    offerIndex, CultivatorTradePaymentMode.ITEM, revision, fingerprint);
            // Regenerating offers for the replacement changes the revision, so the old request for
            // the sold helmet is rejected as STALE and the head slot keeps the replacement.
            helper.m_246336_(replay.status() == CultivatorInteractionService.TradeStatus.STALE
                    && marker(fixture.npc.m_6844_(EquipmentSlot.HEAD)).equals("replacement-head"),
                    "A regenerated replacement offer must invalidate the sold armor request");
            helper.m_177412_();
        } finally {
            fixture.close();
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
            m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 80)
    public static void fullNpcInventoryRejectsFormalSaleAtomically(GameTestHelper helper) {
        TradeFixture fixture = openFixture(helper, "P5Full", 0x504L, 504);
        try {
            ItemStack formal = marked(ModItems.CLEAR_HEART_PENDANT.get(), "full-formal");
            helper.m_246336_(fixture.npc.trySetCultivationEquipmentSlot(4, formal),
                    "The full-inventory fixture needs a formal accessory");
            // Fills every NPC inventory slot with a full stack of 64 plain items, leaving no room
            // to take in the payment.
            for (int slot = 0; slot < fixture.npc.m_35311_().m_6643_(); slot++) {
                fixture.npc.m_35311_().m_6836_(slot, new ItemStack(Items.f_42594_, 64));
            }
            fixture.npc.m_35311_().m_6596_();
            fixture.npc.regenerateOffers();
            int offerIndex = indexOfMarker(fixture.npc.m_6616_(), "full-formal");
            helper.m_246336_(offerIndex >= 0,
                    "The full-inventory fixture must retain its formal offer");
            MerchantOffer offer = fixture.npc.m_6616_().get(offerIndex);
            int revision = fixture.menu.getOfferRevision();
            // The payment copy is kept aside so the test can later confirm that the player's slot
            // 0 still holds the same count and tags.
            ItemStack payment = offer.m_45358_().m_41777_();
            fixture.player.m_150109_().m_6836_(0, payment.m_41777_());
            int before = fixture.npc.getFavorabilityToward(fixture.player);

            CultivatorInteractionService.TradeResult result = CultivatorInteractionService.trade(
                    fixture.player, fixture.menu, fixture.npc,
                    offerIndex, CultivatorTradePaymentMode.ITEM, revision,
                    NpcFavorabilityEconomy.offerFingerprint(offer));
            // The NPC_INVENTORY_FULL outcome must be all-or-nothing. The accessory stays equipped,
            // the payment stays with the player and no marked item is delivered. Favorability and
            // revision are unchanged and the offer records no use.
            helper.m_246336_(result.status() == CultivatorInteractionService.TradeStatus.NPC_INVENTORY_FULL
                    && marker(fixture.npc.getCultivationAccessorySlot(0)).equals("full-formal")
                    && sameStack(fixture.player.m_150109_().m_8020_(0), payment)
                    && countInventoryMarker(fixture.player.m_150109_(), "full-formal") == 0
                    && fixture.npc.getFavorabilityToward(fixture.player) == before
                    && fixture.menu.getOfferRevision() == revision
                    && offer.m_45371_() == 0,
                    "Failed payment insertion must preserve formal stock, payment, favorability, and revision");
            helper.m_177412_();
        } finally {
            fixture.close();
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
            m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 80)
    public static void fullPlayerInventoryRejectsFormalSaleAtomically(GameTestHelper helper) {
        // The same UUID suffix and container id are also used by the inventory-copy test.
        TradeFixture fixture = openFixture(helper, "P5PlayerFull", 0x505L, 505);
        try {
            ItemStack formal = marked(ModItems.CLEAR_HEART_PENDANT.get(), "player-full-formal");
            helper.m_246336_(fixture.npc.trySetCultivationEquipmentSlot(4, formal),
                    "The player-full fixture needs a formal accessory");
            fixture.npc.regenerateOffers();
            int offerIndex = indexOfMarker(fixture.npc.m_6616_(), "player-full-formal");
            helper.m_246336_(offerIndex >= 0,
                    "The player-full fixture must retain its formal offer");
            MerchantOffer offer = fixture.npc.m_6616_().get(offerIndex);
            int revision = fixture.menu.getOfferRevision();
            // The player's inventory is filled after the offer is read, so delivery fails only
            // because of the player side. This run pays with FAVORABILITY, so no payment item is
            // given.
            for (int slot = 0; slot < fixture.player.m_150109_().m_6643_(); slot++) {
                fixture.player.m_150109_().m_6836_(slot, new ItemStack(Items.f_42594_, 64));
            }
            fixture.player.m_150109_().m_6596_();
            int before = fixture.npc.getFavorabilityToward(fixture.player);

            CultivatorInteractionService.TradeResult result = CultivatorInteractionService.trade(
                    fixture.player, fixture.menu, fixture.npc,
                    offerIndex, CultivatorTradePaymentMode.FAVORABILITY, revision,
                    NpcFavorabilityEconomy.offerFingerprint(offer));
            // INVENTORY_FULL must leave the formal item equipped and unsold. The 500 favorability
            // from the fixture must be unchanged, the revision must stay the same and the use
            // count must stay at zero.
            helper.m_246336_(result.status() == CultivatorInteractionService.TradeStatus.INVENTORY_FULL
                    && marker(fixture.npc.getCultivationAccessorySlot(0)).equals("player-full-formal")
                    && countInventoryMarker(fixture.player.m_150109_(), "player-full-formal") == 0
                    && fixture.npc.getFavorabilityToward(fixture.player) == before
                    && fixture.menu.getOfferRevision() == revision
                    && offer.m_45371_() == 0,
                    "A full player inventory must preserve formal stock, favorability, and revision");
            helper.m_177412_();
        } finally {
            fixture.close();
        }
    }

    /**
     * Builds the shared trade setup. Authorization is checked only after the menu is opened and
     * the NPC's trading player is set, because the check requires an exact trader and menu match.
     */
    private static TradeFixture openFixture(GameTestHelper helper, String name,
            long uuidSuffix, int containerId) {
        ServerLevel level = helper.m_177100_();
        // The fixed high half plus a per-test suffix gives each fake player its UUID.
        FakePlayer player = new FakePlayer(level,
                new GameProfile(new UUID(5779525696799899648L, uuidSuffix), name));
        player.m_143403_(GameType.SURVIVAL);
        player.m_150109_().m_6211_();
        // The cast assumes the registered entity type creates a WanderingCultivatorEntity.
        WanderingCultivatorEntity npc = (WanderingCultivatorEntity) ((EntityType<?>) ModEntities.WANDERING_CULTIVATOR.get())
                .m_20615_(level);
        helper.m_246336_(npc != null, "Expected a P5 cultivator fixture");
        // From here on npc is known to be non-null.
        if (npc == null) {
            throw new IllegalStateException("Missing P5 cultivator fixture");
        }
        // Fixture-only setup: an ephemeral NPC with AI turned off, so it stays where it is placed
        // and does not alter the equipment being tested.
        npc.makeEphemeralForGameTest();
        npc.m_21557_(true);
        // GOLDEN_CORE is the non-mortal realm under which formal offers and their prices are
        // tested; the first test switches to MORTAL to compare.
        npc.setRealmForGameTest(Realm.GOLDEN_CORE);
        // Starts from an empty NPC inventory, so only stacks a test inserts can show up in the
        // inventory counts.
        npc.m_35311_().m_6211_();
        // Converts the relative template position (5, 3, 5) to world coordinates and centres the
        // NPC on that block.
        BlockPos pos = helper.m_177449_(new BlockPos(5, 3, 5));
        npc.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, 0.0F, 0.0F);
        // The player stands at the NPC's exact position, so any distance check in authorization
        // passes.
        player.m_7678_(npc.m_20185_(), npc.m_20186_(), npc.m_20189_(), 0.0F, 0.0F);
        helper.m_246336_(level.m_7967_(npc), "P5 cultivator must enter the test level");
        // The container id sets the menu's window id; the player's open container becomes this
        // menu.
        WanderingCultivatorMenu menu =
                new WanderingCultivatorMenu(containerId, player.m_150109_(), npc);
        player.f_36096_ = menu;
        // Binds the NPC's trading player to this player; close clears it again with null.
        npc.m_7189_(player);
        // Gives a favorability of 500 as the budget for FAVORABILITY payments and the baseline
        // that failed trades must keep.
        npc.setFavorabilityToward(player, 500);
        helper.m_246336_(CultivatorInteractionService.isAuthorized(player, menu, npc),
                "P5 fixture must pass exact trader/menu authorization");
        return new TradeFixture(player, npc, menu);
    }

    /**
     * Looks the row up by the marker on its result, then checks the exact result stack, the exact
     * first cost, an empty second cost and one maximum use.
     */
    private static void assertOffer(GameTestHelper helper, MerchantOffers offers,
            ItemStack expectedResult, ItemStack expectedCost, String expectedMarker) {
        int index = indexOfMarker(offers, expectedMarker);
        helper.m_246336_(index >= 0, "Missing formal offer " + expectedMarker);
        MerchantOffer offer = offers.get(index);
        helper.m_246336_(sameStack(offer.m_45368_(), expectedResult)
                && sameStack(offer.m_45358_(), expectedCost)
                && offer.m_45364_().m_41619_()
                && offer.m_45373_() == 1,
                expectedMarker + " must preserve NBT, count one, tier price, and one use");
    }

    /**
     * Returns the first row whose result carries the marker, or -1 if none does. With two
     * duplicate rows, for example, it returns the lower index.
     */
    private static int indexOfMarker(MerchantOffers offers, String expectedMarker) {
        for (int index = 0; index < offers.size(); index++) {
            if (marker(offers.get(index).m_45368_()).equals(expectedMarker)) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Counts rows, not items, whose result carries the marker.
     */
    private static int countOffersWithMarker(MerchantOffers offers, String expectedMarker) {
        int count = 0;
        for (MerchantOffer offer : offers) {
            if (marker(offer.m_45368_()).equals(expectedMarker)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Checks the head slot plus four treasure and four accessory slots, nine places in all. Other
     * armor slots are not counted.
     */
    private static int countFormalMarker(WanderingCultivatorEntity npc, String expectedMarker) {
        int count = marker(npc.m_6844_(EquipmentSlot.HEAD)).equals(expectedMarker) ? 1 : 0;
        for (int slot = 0; slot < 4; slot++) {
            if (marker(npc.getCultivationTreasureSlot(slot)).equals(expectedMarker)) {
                count++;
            }
            if (marker(npc.getCultivationAccessorySlot(slot)).equals(expectedMarker)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Sums stack sizes, not slots, so one stack of 2 marked items counts as 2. This overload reads
     * the NPC's SimpleContainer.
     */
    private static int countInventoryMarker(SimpleContainer inventory, String expectedMarker) {
        int count = 0;
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            ItemStack stack = inventory.m_8020_(slot);
            if (marker(stack).equals(expectedMarker)) {
                count += stack.m_41613_();
            }
        }
        return count;
    }

    /**
     * Same summing as the SimpleContainer overload, over the player's Inventory.
     */
    private static int countInventoryMarker(Inventory inventory, String expectedMarker) {
        int count = 0;
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            ItemStack stack = inventory.m_8020_(slot);
            if (marker(stack).equals(expectedMarker)) {
                count += stack.m_41613_();
            }
        }
        return count;
    }

    /**
     * Creates a single-item stack whose NBT holds the marker string under MARKER_KEY.
     */
    private static ItemStack marked(Item item, String marker) {
        ItemStack stack = new ItemStack(item);
        stack.m_41784_().m_128359_(MARKER_KEY, marker);
        return stack;
    }

    /**
     * Untagged stacks give an empty marker, which never equals the non-empty markers these tests
     * use.
     */
    private static String marker(ItemStack stack) {
        return stack.m_41782_() ? stack.m_41783_().m_128461_(MARKER_KEY) : "";
    }

    /**
     * Requires equal counts as well as same item and tags, since the tag comparison alone ignores
     * count; 16 supreme spirit stones would not match 1, for example.
     */
    private static boolean sameStack(ItemStack actual, ItemStack expected) {
        return actual.m_41613_() == expected.m_41613_() && ItemStack.m_150942_(actual, expected);
    }

    /**
     * Holds the three linked objects that each test needs and that close tears down.
     */
    private record TradeFixture(FakePlayer player, WanderingCultivatorEntity npc,
            WanderingCultivatorMenu menu) {
        /**
         * Undoes openFixture. It unbinds the trader, returns the player to their own inventory
         * menu, empties the player's inventory and removes the NPC from the level.
         */
        private void close() {
            npc.m_7189_(null);
            // Setting the open container back to the player's own inventory menu stops the player
            // pointing at the discarded trade menu.
            player.f_36096_ = player.f_36095_;
            player.m_150109_().m_6211_();
            npc.m_146870_();
        }
    }
}
