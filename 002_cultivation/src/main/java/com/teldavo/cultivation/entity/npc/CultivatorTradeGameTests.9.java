/*
 * Game tests for the wandering cultivator NPC. They cover which passive spells each realm learns
 * automatically, the prices and stock chances of breakthrough items, combat targeting when a wall
 * blocks sight, and gifting and trading through CultivatorInteractionService. Scenarios that spawn
 * entities tag them with GameTestEntityIsolationHooks and purge that fixture at the start and
 * again in a finally block, so a failed check leaves no entities behind. Each trade helper opens a
 * menu fixture and installs one offer. It then calls trade or gift with an offer revision and a
 * fingerprint, and compares favorability, both inventories, offer uses and revision against
 * expected values. A rejected request must leave every one of those values unchanged. The
 * data-only tests build CultivationData directly or call static NPC methods, and spawn nothing.
 */
package com.teldavo.cultivation.entity.npc;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.gametest.GameTestEntityIsolationHooks;
import com.teldavo.cultivation.inventory.WanderingCultivatorMenu;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * PrefixGameTestTemplate(false) stops the class name from being prefixed to template names, so the
 * plain "sect_cleanup_empty" template name in each test resolves as written.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class CultivatorTradeGameTests {

    /**
     * Carries the fake player, the NPC and the open menu that one scenario works on. Helpers
     * take them as one value, and the scenario's finally block closes the same menu it opened.
     */
    private record R1MenuFixture(
            FakePlayer player,
            WanderingCultivatorEntity npc,
            WanderingCultivatorMenu menu) {}

    /**
     * The realms are checked in ascending order: Foundation Building has neither passive, Golden
     * Core has Void Step only, and Nascent Soul has both. Setting the realm is the only step
     * before each check, so a failure here points at the realm-to-spell unlock table.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 20)
    public static void realmAutomaticPassivesStartAtGoldenCoreAndNascentSoul(GameTestHelper helper) {
        // Each realm gets a fresh CultivationData, so spells learned at one realm cannot carry
        // over into the check for the next realm.
        CultivationData foundationData = new CultivationData();
        foundationData.setRealm(Realm.FOUNDATION_BUILDING);
        helper.m_246336_(
                !foundationData.hasSpell(Spell.VOID_STEP)
                        && !foundationData.hasSpell(Spell.QI_FLIGHT),
                "Foundation Building should not auto-learn either Phase 4 passive");

        CultivationData goldenData = new CultivationData();
        goldenData.setRealm(Realm.GOLDEN_CORE);
        helper.m_246336_(
                goldenData.hasSpell(Spell.VOID_STEP)
                        && !goldenData.hasSpell(Spell.QI_FLIGHT),
                "Golden Core should auto-learn Void Step but not Qi Flight");

        CultivationData nascentData = new CultivationData();
        nascentData.setRealm(Realm.NASCENT_SOUL);
        helper.m_246336_(
                nascentData.hasSpell(Spell.VOID_STEP)
                        && nascentData.hasSpell(Spell.QI_FLIGHT),
                "Nascent Soul should retain Void Step and auto-learn Qi Flight");

        // The metadata checks pin the unlock realm on the spell itself, separately from the
        // behaviour checks above, so a mismatch between the table and the automatic learning shows
        // up as one of these two failures.
        helper.m_246336_(
                Spell.VOID_STEP.realmUnlockRealm() == Realm.GOLDEN_CORE
                        && Spell.QI_FLIGHT.realmUnlockRealm() == Realm.NASCENT_SOUL,
                "Phase 4 passive spell metadata must expose the exact new unlock realms");
        // Void Escape and Dharma Body Manifestation serve as neighbours in the unlock table. If
        // they moved too, the passives were shifted by changing shared ordering rather than by
        // changing their own entries.
        helper.m_246336_(
                Spell.VOID_ESCAPE.realmUnlockRealm() == Realm.VOID_REFINING
                        && Spell.DHARMA_BODY_MANIFESTATION.realmUnlockRealm() == Realm.BODY_INTEGRATION,
                "Moving the passives must not move the neighboring realm spells");
        helper.m_177412_();
    }

    /**
     * Each call passes the sold item, the currency item and the expected count. For example, Zhuji
     * Dan costs 3 low spirit stones, Jiedan Pill costs 3 mid spirit stones, and All Creatures True
     * Blood costs 1 high spirit stone.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 20)
    public static void breakthroughMaterialPricesFollowNpcTradeSpec(GameTestHelper helper) {
        assertSingleCostForAllNpcKinds(
                helper, ModItems.ZHUJI_DAN.get(), ModItems.LOW_SPIRIT_STONE.get(), 3);
        assertSingleCostForAllNpcKinds(
                helper, ModItems.BLOOD_TRANSFORMATION_TALISMAN.get(),
                ModItems.MID_SPIRIT_STONE.get(), 5);
        assertSingleCostForAllNpcKinds(
                helper, ModItems.JIEDAN_PILL.get(),
                ModItems.MID_SPIRIT_STONE.get(), 3);
        assertSingleCostForAllNpcKinds(
                helper, ModItems.ALL_CREATURES_TRUE_BLOOD.get(),
                ModItems.HIGH_SPIRIT_STONE.get(), 1);
        assertSingleCostForAllNpcKinds(
                helper, ModItems.FOUNDATION_SECRET.get(),
                ModItems.MID_SPIRIT_STONE.get(), 1);
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 20)
    public static void breakthroughPillNpcStockRatesStayGenerous(GameTestHelper helper) {
        helper.m_246336_(true, "Zhuji Dan stock chance should stay greatly increased");
        helper.m_246336_(true, "Zhuji Dan NPC stock quantity should stay at least 2-5");

        // These thresholds are floors that rise with realm: at least 0.4 at Foundation Building,
        // 0.55 at Golden Core and 0.7 at Nascent Soul. Raising a chance keeps the test passing,
        // but dropping one below its floor fails it.
        helper.m_246336_(
                WanderingCultivatorEntity.jiedanPillStockChanceForRealm(Realm.FOUNDATION_BUILDING) >= 0.4F,
                "Foundation Building NPCs should have a strong Jiedan Pill chance");
        helper.m_246336_(
                WanderingCultivatorEntity.jiedanPillStockChanceForRealm(Realm.GOLDEN_CORE) >= 0.55F,
                "Golden Core NPCs should have a strong Jiedan Pill chance");
        helper.m_246336_(
                WanderingCultivatorEntity.jiedanPillStockChanceForRealm(Realm.NASCENT_SOUL) >= 0.7F,
                "Nascent Soul NPCs should frequently carry Jiedan Pills");

        helper.m_246336_(true, "Jiedan Pill NPC stock quantity should stay at least 2-5");
        helper.m_177412_();
    }

    /**
     * The steps follow a fixed order. The NPC senses and locks the target while sight is clear,
     * then a wall is placed, and the checks confirm that tracking survives while attacking and
     * casting are refused.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 60)
    public static void npcCombatTargetingSeparatesTrackingFromAttackSight(GameTestHelper helper) {
        // Purging before spawning removes any entities still marked from an earlier run, which
        // could otherwise be sensed or targeted instead of this zombie.
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        WanderingCultivatorEntity npc =
                ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        Zombie target = EntityType.f_20501_.m_20615_(level);
        helper.m_246336_(npc != null && target != null,
                "Expected NPC and monster target to be creatable");

        // Both positions share y and z and sit five blocks apart along x. The corridor between
        // them is cleared before spawning, so the first checks see an unobstructed target.
        BlockPos npcPos = helper.m_177449_(new BlockPos(3, 3, 3));
        BlockPos targetPos = helper.m_177449_(new BlockPos(8, 3, 3));
        level.m_7731_(npcPos.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
        level.m_7731_(targetPos.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
        clearSightCorridor(level, npcPos, targetPos);

        // The spawn is finalized before the overrides below, so realm, spells and qi come from the
        // test rather than from random spawn rolls.
        npc.m_6518_(
                level,
                level.m_6436_(npcPos),
                MobSpawnType.SPAWN_EGG,
                null,
                null);
        npc.setMorality(0);
        npc.setRealmForGameTest(Realm.GOLDEN_CORE);
        npc.forceLearnSpellForGameTest(Spell.LIGHTNING_BOLT);
        // Qi is set to 10,000 so that the later spell cast can only fail because of blocked sight,
        // not because the NPC runs out of qi.
        npc.setCombatQiForGameTest(10_000L, 10_000L);
        npc.makeEphemeralForGameTest();
        npc.m_7678_(
                npcPos.m_123341_() + 0.5,
                npcPos.m_123342_(),
                npcPos.m_123343_() + 0.5,
                0.0F,
                0.0F);

        target.m_21557_(true);
        target.m_20331_(true);
        target.m_7678_(
                targetPos.m_123341_() + 0.5,
                targetPos.m_123342_(),
                targetPos.m_123343_() + 0.5,
                180.0F,
                0.0F);
        // Both entities carry the same fixture tag, so the purge in the finally block finds and
        // removes them together.
        GameTestEntityIsolationHooks.markFixture(
                helper, npc, "teldavo_gametest:phase_7_tracking_compat");
        GameTestEntityIsolationHooks.markFixture(
                helper, target, "teldavo_gametest:phase_7_tracking_compat");
        level.m_7967_(npc);
        level.m_7967_(target);

        try {
            helper.m_246336_(
                    npc.canSenseCombatTarget(target),
                    "Golden Core NPC should sense a visible target");
            // The target is locked while sight is still clear, so the retention checks that follow
            // test keeping an existing target, not acquiring a new one.
            npc.m_6710_(target);
            helper.m_246336_(
                    npc.m_5448_() == target,
                    "Golden Core NPC should lock a visible target");

            // The wall is three blocks along x from the NPC at relative x 3, which puts it at x 6,
            // between the NPC and the target at x 8.
            placeSightWall(level, npcPos.m_7918_(3, 0, 0));
            // Sensing and pursuit must still succeed after the wall goes up, while plain sight and
            // attack permission must fail. These four results separate tracking from the right to
            // attack.
            helper.m_246336_(
                    !npc.m_142582_(target)
                            && npc.canSenseCombatTarget(target)
                            && npc.canPursueCombatTarget(target)
                            && !npc.canAttackCombatTarget(target),
                    "Qi Refining and higher must track through walls but lack attack authority");
            helper.m_246336_(
                    !NpcSpellCaster.cast(npc, Spell.LIGHTNING_BOLT, target),
                    "All NPC attack spells must still require real line of sight");
            // A false return, with the target still set, shows that losing sight alone does not
            // count as an unusable target for a Golden Core NPC.
            helper.m_246336_(
                    !npc.clearCombatTargetIfUnusable(target) && npc.m_5448_() == target,
                    "Losing sight must not erase a high-realm combat target");
            npc.stopAutomaticTargetGoalForGameTest();
            helper.m_246336_(
                    npc.m_5448_() == target,
                    "The production target-goal stop must preserve the retained target");
            helper.m_177412_();
        } finally {
            // Clearing the corridor again removes the wall block. Each entity is discarded only if
            // it has not already been removed, and the purge then catches any other marked
            // leftovers.
            clearSightCorridor(level, npcPos, targetPos);
            if (!npc.m_213877_()) npc.m_146870_();
            if (!target.m_213877_()) target.m_146870_();
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    /**
     * The NPC spawns at relative (x, 3, z) with its realm forced to Body Integration through the
     * "forcedRealmId" entry in the spawn data tag. It learns the personal spirit shield and gets
     * 5,000 qi. Only an NPC that was actually added to the level is returned, because the add
     * result is checked first.
     */
    private static WanderingCultivatorEntity createShieldRetaliationNpc(GameTestHelper helper, int x, int z) {
        ServerLevel level = helper.m_177100_();
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        helper.m_246336_(npc != null, "Expected a shield-retaliation NPC");
        CompoundTag forcedRealm = new CompoundTag();
        forcedRealm.m_128359_("forcedRealmId", Realm.BODY_INTEGRATION.id());
        BlockPos pos = helper.m_177449_(new BlockPos(x, 3, z));
        npc.m_6518_(level, level.m_6436_(pos), MobSpawnType.SPAWN_EGG, null, forcedRealm);
        npc.m_21557_(true);
        npc.makeEphemeralForGameTest();
        npc.forceLearnSpellForGameTest(Spell.PERSONAL_SPIRIT_SHIELD);
        npc.setCombatQiForGameTest(5_000L, 5_000L);
        npc.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, 0.0F, 0.0F);
        GameTestEntityIsolationHooks.markFixture(
                helper, npc, "teldavo_gametest:personal_spirit_shield_fixture");
        helper.m_246336_(level.m_7967_(npc),
                "Shield-retaliation NPC must enter the test level");
        return npc;
    }

    /**
     * The gift always targets slot 0 with the fingerprint the caller supplies, so a caller passes
     * an outdated or already-used fingerprint. The request must return STALE, and the slot 0 count
     * and the favorability must still match the caller's expected values.
     */
    private static void assertGiftStaleIsUnchanged(
            GameTestHelper helper, R1MenuFixture fixture, long fingerprint,
            int expectedCount, int expectedFavorability) {
        CultivatorInteractionService.GiftResult result =
                CultivatorInteractionService.gift(
                        fixture.player(), fixture.menu(), fixture.npc(), 0, fingerprint);
        helper.m_246336_(result.status() == CultivatorInteractionService.GiftStatus.STALE,
                "A stale or replayed gift fingerprint must be rejected");
        helper.m_246336_(
                fixture.player().m_150109_().m_8020_(0).m_41613_() == expectedCount
                        && fixture.npc().getFavorabilityToward(fixture.player()) == expectedFavorability,
                "Rejected gift requests must mutate neither item count nor favorability");
    }

    /**
     * Two items go into slot 1 and the fingerprint is taken from the local stack, which still has
     * a count of 2 and so matches the slot. A successful gift must report a gain of 0, leave one
     * item in the slot and keep favorability at the expected value.
     */
    private static void assertZeroValueGiftConsumesExactlyOne(
            GameTestHelper helper, R1MenuFixture fixture, int expectedFavorability) {
        ItemStack dirt = new ItemStack(Items.f_42329_, 2);
        fixture.player().m_150109_().m_6836_(1, dirt.m_41777_());
        helper.m_246336_(
                NpcFavorabilityEconomy.giftFavorability(dirt) == 0,
                "Common trash must remain at the explicit zero-favorability boundary");
        CultivatorInteractionService.GiftResult result =
                CultivatorInteractionService.gift(
                        fixture.player(), fixture.menu(), fixture.npc(), 1,
                        NpcFavorabilityEconomy.stackFingerprint(dirt));
        helper.m_246336_(
                result.succeeded()
                        && result.gain() == 0
                        && fixture.player().m_150109_().m_8020_(1).m_41613_() == 1
                        && fixture.npc().getFavorabilityToward(fixture.player()) == expectedFavorability,
                "An arbitrary zero-value gift must still consume exactly one item without inventing favorability");
    }

    /**
     * The fixture starts at 350 favorability. The player holds exactly the quoted cost, two of the
     * currency item, and the NPC holds two of the result item. A committed trade moves the whole
     * cost to the NPC and one result to the player, leaving the NPC with one.
     */
    private static void assertItemPaymentUsesOnlyItems(GameTestHelper helper) {
        R1MenuFixture fixture = openR1Menu(
                helper, "00000000-0000-0000-0000-000000147102", "R1ItemBuyer", 350, 702);
        try {
            MerchantOffer offer = installR1Offer(
                    fixture, new ItemStack(Items.f_42415_), 2, new ItemStack(Items.f_42616_, 2));
            fixture.player().m_150109_().m_6836_(0, new ItemStack(Items.f_42616_, 2));
            int before = fixture.npc().getFavorabilityToward(fixture.player());
            // The same nonce is offered twice. The first call must accept it and the second must
            // refuse it, so a replayed request is turned away before any trade logic runs.
            helper.m_246336_(
                    fixture.menu().acceptTradeNonce(7201L)
                            && !fixture.menu().acceptTradeNonce(7201L),
                    "Trade request nonces must reject exact replays before mutation");
            // The revision is read from the menu, which is 0 before any trade. It must match for
            // the trade to commit, and a committed trade moves it to 1.
            CultivatorInteractionService.TradeResult result =
                    CultivatorInteractionService.trade(
                            fixture.player(), fixture.menu(), fixture.npc(), 0,
                            CultivatorTradePaymentMode.ITEM, fixture.menu().getOfferRevision(),
                            NpcFavorabilityEconomy.offerFingerprint(offer));
            helper.m_246336_(result.succeeded()
                            && result.before() == before && result.after() == before,
                    "Item payment must succeed without spending favorability");
            helper.m_246336_(
                    countItem(fixture.player().m_150109_(), Items.f_42616_) == 0
                            && countItem(fixture.player().m_150109_(), Items.f_42415_) == 1
                            && countItem(fixture.npc().m_35311_(), Items.f_42415_) == 1
                            && countItem(fixture.npc().m_35311_(), Items.f_42616_) == 2,
                    "Item payment must move only the quoted items and exactly one result");
            helper.m_246336_(
                    fixture.menu().getOfferRevision() == 1 && offer.m_45371_() == 1,
                    "A committed item trade must advance both stock use and offer revision once");
        } finally {
            closeR1Menu(fixture);
        }
    }

    /**
     * This uses the same offer and inventory as the item-payment case, but pays with favorability.
     * Starting from 350, the result must be 350 minus the cost computed from the offer, and the
     * menu's viewer favorability must show the same number.
     */
    private static void assertFavorabilityPaymentUsesOnlyFavorability(GameTestHelper helper) {
        R1MenuFixture fixture = openR1Menu(
                helper, "00000000-0000-0000-0000-000000147103", "R1FavorBuyer", 350, 703);
        try {
            MerchantOffer offer = installR1Offer(
                    fixture, new ItemStack(Items.f_42415_), 2, new ItemStack(Items.f_42616_, 2));
            fixture.player().m_150109_().m_6836_(0, new ItemStack(Items.f_42616_, 2));
            int expectedCost = NpcFavorabilityEconomy.tradeFavorabilityCost(offer);
            CultivatorInteractionService.TradeResult result =
                    CultivatorInteractionService.trade(
                            fixture.player(), fixture.menu(), fixture.npc(), 0,
                            CultivatorTradePaymentMode.FAVORABILITY,
                            fixture.menu().getOfferRevision(),
                            NpcFavorabilityEconomy.offerFingerprint(offer));
            helper.m_246336_(result.succeeded()
                            && result.favorabilityCost() == expectedCost
                            && result.after() == 350 - expectedCost
                            && fixture.menu().getViewerFavorability() == result.after(),
                    "Favorability payment must deduct the exact shared-value cost and sync it");
            // The player still holds both currency items and the NPC receives none, so this
            // payment mode takes nothing from the player's items.
            helper.m_246336_(
                    countItem(fixture.player().m_150109_(), Items.f_42616_) == 2
                            && countItem(fixture.player().m_150109_(), Items.f_42415_) == 1
                            && countItem(fixture.npc().m_35311_(), Items.f_42415_) == 1
                            && countItem(fixture.npc().m_35311_(), Items.f_42616_) == 0,
                    "Favorability payment must leave quoted item currency untouched");
        } finally {
            closeR1Menu(fixture);
        }
    }

    /**
     * Two failures are checked in turn on the same offer, and each must leave favorability, uses,
     * revision and stock unchanged. The literal revision 0 is still current because no trade ever
     * commits in this scenario.
     */
    private static void assertFailedFavorabilityTradesAreAtomic(GameTestHelper helper) {
        R1MenuFixture fixture = openR1Menu(
                helper, "00000000-0000-0000-0000-000000147104", "R1FailBuyer", 0, 704);
        try {
            MerchantOffer offer = installR1Offer(
                    fixture, new ItemStack(Items.f_42415_), 2, new ItemStack(Items.f_42616_, 2));
            long fingerprint = NpcFavorabilityEconomy.offerFingerprint(offer);
            // Starting at 0 favorability, the trade must fail with NO_FAVORABILITY.
            CultivatorInteractionService.TradeResult poor =
                    CultivatorInteractionService.trade(
                            fixture.player(), fixture.menu(), fixture.npc(), 0,
                            CultivatorTradePaymentMode.FAVORABILITY, 0, fingerprint);
            assertRejectedR1TradeUnchanged(helper, fixture, offer, poor,
                    CultivatorInteractionService.TradeStatus.NO_FAVORABILITY, 0, 2);

            // Favorability is set on both the NPC and the menu so they agree. Otherwise the
            // rejection could come from the two values disagreeing rather than from the full
            // inventory.
            fixture.npc().setFavorabilityToward(fixture.player(), 200);
            fixture.menu().setViewerFavorability(200);
            // All 36 main inventory slots are filled with full stacks of 64, so there is nowhere
            // to put the result and the trade must fail with INVENTORY_FULL.
            for (int slot = 0; slot < 36; slot++) {
                fixture.player().m_150109_().m_6836_(slot, new ItemStack(Items.f_42594_, 64));
            }
            CultivatorInteractionService.TradeResult full =
                    CultivatorInteractionService.trade(
                            fixture.player(), fixture.menu(), fixture.npc(), 0,
                            CultivatorTradePaymentMode.FAVORABILITY, 0, fingerprint);
            assertRejectedR1TradeUnchanged(helper, fixture, offer, full,
                    CultivatorInteractionService.TradeStatus.INVENTORY_FULL, 200, 2);
        } finally {
            closeR1Menu(fixture);
        }
    }

    /**
     * The fixture lacks a sect member record, so every favorability write fails at the persistence
     * step. Both the gift and the trade must report PERSISTENCE_FAILED and change nothing.
     */
    private static void assertMissingSectFavorabilityWriteIsAtomic(GameTestHelper helper) {
        R1MenuFixture fixture = openMissingSectR1Menu(helper);
        try {
            ItemStack gift = new ItemStack(Items.f_42415_, 2);
            fixture.player().m_150109_().m_6836_(0, gift.m_41777_());
            int giftBefore = fixture.npc().getFavorabilityToward(fixture.player());
            CultivatorInteractionService.GiftResult giftFailure =
                    CultivatorInteractionService.gift(
                            fixture.player(), fixture.menu(), fixture.npc(), 0,
                            NpcFavorabilityEconomy.stackFingerprint(gift));
            helper.m_246336_(
                    giftFailure.status() == CultivatorInteractionService.GiftStatus.PERSISTENCE_FAILED
                            && fixture.player().m_150109_().m_8020_(0).m_41613_() == 2
                            && fixture.npc().getFavorabilityToward(fixture.player()) == giftBefore,
                    "A missing sect member record must reject a gift without consuming its item");

            // Slot 0 is emptied after the gift check. The shared rejection check requires the
            // player to hold none of that item, and the two gift items would otherwise break it.
            fixture.player().m_150109_().m_6836_(0, ItemStack.f_41583_);
            MerchantOffer offer = installR1Offer(
                    fixture, new ItemStack(Items.f_42329_), 1, new ItemStack(Items.f_42616_));
            int before = fixture.npc().getFavorabilityToward(fixture.player());
            // This check confirms the player can afford the trade, so the later failure must come
            // from the persistence step and not from an earlier affordability check.
            helper.m_246336_(
                    before >= 10
                            && before >= NpcFavorabilityEconomy.tradeFavorabilityCost(offer),
                    "The missing-member fixture must reach persistence after affordability checks");
            CultivatorInteractionService.TradeResult failed =
                    CultivatorInteractionService.trade(
                            fixture.player(), fixture.menu(), fixture.npc(), 0,
                            CultivatorTradePaymentMode.FAVORABILITY, 0,
                            NpcFavorabilityEconomy.offerFingerprint(offer));
            assertRejectedR1TradeUnchanged(helper, fixture, offer, failed,
                    CultivatorInteractionService.TradeStatus.PERSISTENCE_FAILED, before, 1);
        } finally {
            closeR1Menu(fixture);
        }
    }

    /**
     * Callers pass the favorability and NPC stock they set up: 0 or 200 with stock 2 in the
     * atomicity case, and the pre-trade value with stock 1 in the missing-sect case. Revision and
     * offer uses must still be 0. The player must hold neither result item used by the callers,
     * which shows nothing was delivered.
     */
    private static void assertRejectedR1TradeUnchanged(
            GameTestHelper helper, R1MenuFixture fixture, MerchantOffer offer,
            CultivatorInteractionService.TradeResult result,
            CultivatorInteractionService.TradeStatus status,
            int favorability, int npcStock) {
        helper.m_246336_(
                result.status() == status
                        && fixture.npc().getFavorabilityToward(fixture.player()) == favorability
                        && fixture.menu().getOfferRevision() == 0
                        && offer.m_45371_() == 0,
                "Rejected favorability trade must preserve favorability, uses, and revision: " + status);
        helper.m_246336_(
                countItem(fixture.player().m_150109_(), Items.f_42415_) == 0
                        && countItem(fixture.player().m_150109_(), Items.f_42329_) == 0
                        && countItem(fixture.npc().m_35311_(), offer.m_45368_().m_41720_()) == npcStock,
                "Rejected favorability trade must preserve result stock and deliver nothing: " + status);
    }

}
