package com.teldavo.cultivation.entity.npc;
import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.inventory.WanderingCultivatorMenu;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.util.CultivationRandomPools;
import java.util.Arrays;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.RegistryObject;

// Game tests for NPC trade prices, gift transactions and favorability payments.
@PrefixGameTestTemplate(false)
@GameTestHolder("teldavo_cultivation")
public final class CultivatorTradeGameTests {
    /**
     * Bundles the fake player, NPC and open menu so a test can carry them as one value and close
     * them together in its finally block.
     */
    private record R1MenuFixture(FakePlayer player, WanderingCultivatorEntity npc, WanderingCultivatorMenu menu) {
    }

    private static final TagKey<Block> TCONSTRUCT_STRUCTURE_AIR = TagKey.m_203882_(Registries.f_256747_,
            Objects.requireNonNull(ResourceLocation.m_135820_("tconstruct:structure_air")));
    /**
     * Each identity is the lowercase form of a test method name and appears in that test's START
     * and PASS log lines.
     */
    private static final String R1_GIFT_TRANSACTION_TEST = "npcgifttransactionisexactandreplaysafe";
    private static final String R1_TRADE_PAYMENT_TEST = "npctradesupportsatomicitemandfavorabilitypayment";
    private static final String R1_ANTI_ARBITRAGE_TEST = "npcfavorabilityeconomypreventsgifttradearbitrage";
    private static final String R1_DIMINISHING_BANDS_TEST = "npcgiftdiminishingusesthreemultiplierbands";
    private static final String R1_DIMINISHING_PERSISTENCE_TEST = "npcgiftdiminishingwindowpersistsexpiresandstaysbounded";
    private static final String R1_PERSONAL_HOSTILITY_REGRESSION_TEST = "npcfavorabilitydefaultsandpersonalhostility";
    private static final String SURGING_WAVE_TARGET_GATE_FIXTURE_TAG = "teldavo_gametest:surging_wave_target_gate";

    private CultivatorTradeGameTests() {
    }
    private static void startR1VerificationGameTest(final String identity) {
        TeldavoCultivationMod.LOGGER.info("R1 GameTest START {}", identity);
    }

    /**
     * PASS is logged only here, so a test that throws before succeeding leaves a START line with
     * no PASS line.
     */
    private static void succeedR1VerificationGameTest(final GameTestHelper helper, final String identity) {
        TeldavoCultivationMod.LOGGER.info("R1 GameTest PASS {}", identity);
        helper.m_177412_();
    }
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 20)
    public static void cultivationPillPricesFollowNpcTradeSpec(final GameTestHelper helper) {
        assertSingleCost(helper, ModItems.PILL_CULTIVATION_LOW.get(), Items.f_42616_, 1);
        assertSingleCost(helper, ModItems.PILL_CULTIVATION_MID.get(), ModItems.LOW_SPIRIT_STONE.get(), 5);
        assertSingleCost(helper, ModItems.PILL_CULTIVATION_HIGH.get(), ModItems.MID_SPIRIT_STONE.get(), 5);
        assertSingleCost(helper, ModItems.PILL_CULTIVATION_SUPREME.get(), ModItems.HIGH_SPIRIT_STONE.get(), 5);
        assertSingleCost(helper, ModItems.PILL_CULTIVATION_IMMORTAL.get(), ModItems.SUPREME_SPIRIT_STONE.get(), 1);
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 20)
    public static void npcSpecialSuppliesHaveTradePrices(final GameTestHelper helper) {
        assertSingleCost(helper, ModItems.HERB.get(), ModItems.LOW_SPIRIT_STONE.get(), 1);
        // The boolean selects mortal-trader pricing when true and cultivator pricing when false,
        // as the Rune Insight test shows.
        assertSingleCost(helper, ModItems.CINNABAR.get(), false, ModItems.LOW_SPIRIT_STONE.get(), 1);
        assertSingleCost(helper, ModItems.CINNABAR.get(), true, Items.f_42616_, 1);
        assertSingleCost(helper, ModItems.YOUTH_PILL.get(), ModItems.HIGH_SPIRIT_STONE.get(), 1);
        assertSingleCost(helper, ModItems.SEX_CHANGE_PILL.get(), ModItems.MID_SPIRIT_STONE.get(), 3);
        assertSingleCost(helper, ModItems.FORMATION_COMPASS.get(), ModItems.MID_SPIRIT_STONE.get(), 2);
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "runeInsightBatch", m_177042_ = 20)
    public static void runeInsightManualsPriceAtOneHighStoneForCultivatorsOnly(final GameTestHelper helper) {
        for (final RegistryObject<Item> manual : ModItems.RUNE_INSIGHT_ITEMS) {
            assertSingleCost(helper, manual.get(), false,
                    ModItems.HIGH_SPIRIT_STONE.get(), 1);
            // A null price means mortal traders do not list the item at all.
            helper.m_246336_(CultivatorTrades.priceForInvItem(manual.get(), true) == null,
                    "Mortal traders must not list Rune Insight manuals: " + manual.get());
        }
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "npcGrandBatchN3Batch", m_177042_ = 100)
    public static void n3NpcRefiningMaterialRateInventoryAndTradeGate(final GameTestHelper helper) {
        final int samples = 100_000;
        // Starting at -1 lets the first realm pass; after that, chance and minimum count must
        // never fall as realms advance in declaration order.
        int previousChance = -1;
        int previousMinimum = -1;

        for (final Realm realm : Realm.values()) {
            final CultivationRandomPools.NpcRefiningMaterialProfile profile =
                    CultivationRandomPools.npcRefiningMaterialProfile(realm);
            helper.m_246336_(
                    profile.chancePercent() >= previousChance && profile.minCount() >= previousMinimum,
                    "N3 NPC refining-material realm profile must be monotonic");
            previousChance = profile.chancePercent();
            previousMinimum = profile.minCount();

            int hits = 0;
            long totalCount = 0L;
            final int[] materialCounts = new int[CultivationRandomPools.refiningMaterialItems().size()];
            // Multiplication binds tighter than XOR, so the seed is the constant XOR (ordinal *
            // multiplier); the first realm's seed is the constant itself, and each realm's rolls
            // repeat identically across runs.
            final RandomSource random = RandomSource.m_216335_(
                    0x4E33_5F4E_5043_5F00L ^ realm.ordinal() * -7046029254386353131L);
            for (int sample = 0; sample < samples; sample++) {
                final ItemStack rolled = CultivationRandomPools.rollNpcRefiningMaterial(realm, random);
                if (!rolled.m_41619_()) {
                    hits++;
                    totalCount += rolled.m_41613_();
                    // Index -1 means the roll returned an item outside the canonical list; the
                    // assertion below throws before it is used to index materialCounts.
                    final int materialIndex = CultivationRandomPools.refiningMaterialItems()
                            .indexOf(rolled.m_41720_());
                    helper.m_246336_(materialIndex >= 0
                                    && profile.materialWeights().get(materialIndex) > 0,
                            "N3 NPC roll must use only realm-eligible canonical refining materials");
                    helper.m_246336_(rolled.m_41613_() >= profile.minCount()
                                    && rolled.m_41613_() <= profile.maxCount(),
                            "N3 NPC refining-material quantity must stay inside the realm profile");
                    materialCounts[materialIndex]++;
                }
            }

            final double expectedRate = profile.chancePercent() / 100.0D;
            final double observedRate = (double) hits / samples;
            // Six standard deviations of a binomial rate plus a small floor. At 50% over 100,000
            // samples: sqrt(0.25 / 100000) = 0.00158, times 6 = 0.0095, plus 0.0005 gives about
            // 0.0100.
            final double sixSigma = 6.0D * Math.sqrt(
                    expectedRate * (1.0D - expectedRate) / samples) + 0.0005D;
            helper.m_246336_(Math.abs(observedRate - expectedRate) <= sixSigma,
                    "N3 NPC refining-material rate drifted for " + realm.id()
                            + ": expected=" + expectedRate + " observed=" + observedRate);
            // The hits guard avoids dividing by zero, but the assertion still needs hits > 0, so a
            // realm with a 0% chance fails here.
            final double observedMean = hits == 0 ? 0.0D : (double) totalCount / hits;
            // Counts are expected to average the inclusive min/max midpoint; for min 2 and max 5
            // that is 3.5, within 0.05.
            final double expectedMean = (profile.minCount() + profile.maxCount()) / 2.0D;
            helper.m_246336_(hits > 0 && Math.abs(observedMean - expectedMean) <= 0.05D,
                    "N3 NPC refining-material quantity mean drifted for " + realm.id());
            TeldavoCultivationMod.LOGGER.info(
                    "N3_NPC_MATERIAL_GATE realm={} samples={} hits={} rate={} mean={} materialCounts={}",
                    realm.id(), samples, hits, observedRate, observedMean,
                    Arrays.toString(materialCounts));
        }

        final WanderingCultivatorEntity npc =
                ModEntities.WANDERING_CULTIVATOR.get().m_20615_(helper.m_177100_());
        helper.m_246336_(npc != null, "N3 must create an NPC inventory-authority fixture");
        UUID productionUuid = null;
        ItemStack expectedMaterialStack = ItemStack.f_41583_;
        // Stock is seeded from the UUID and realm, so scanning fixed UUIDs finds a repeatable one
        // whose roll is non-empty; if none of 10,000 does, productionUuid stays null and the next
        // assertion fails.
        for (long candidate = 0L; candidate < 10_000L; candidate++) {
            final UUID candidateUuid = new UUID(0x4E33_5F4E_5043_5F49L, candidate);
            final ItemStack rolled = CultivationRandomPools.rollNpcRefiningMaterial(
                    Realm.TRUE_IMMORTAL,
                    WanderingCultivatorEntity.refiningMaterialStockRandom(
                            candidateUuid, Realm.TRUE_IMMORTAL));
            if (!rolled.m_41619_()) {
                productionUuid = candidateUuid;
                expectedMaterialStack = rolled.m_41777_();
                break;
            }
        }
        helper.m_246336_(productionUuid != null && !expectedMaterialStack.m_41619_(),
                "N3 must find a deterministic UUID whose production stock roll succeeds");
        // The UUID has to be set before finalizeSpawn, which rolls the stock from it; setting it
        // afterwards would not match expectedMaterialStack.
        npc.m_20084_(productionUuid);
        final BlockPos npcPos = helper.m_177449_(new BlockPos(12, 3, 12));
        npc.m_7678_(npcPos.m_123341_() + 0.5D, npcPos.m_123342_(),
                npcPos.m_123343_() + 0.5D, 0.0F, 0.0F);
        // The forced realm must be the same realm used in the UUID search, or the spawn would roll
        // different stock.
        final CompoundTag forcedSpawn = new CompoundTag();
        forcedSpawn.m_128359_("forcedRealmId", Realm.TRUE_IMMORTAL.id());
        forcedSpawn.m_128359_("forcedSubStageId", SubStage.EARLY.id());
        npc.m_6518_(helper.m_177100_(), helper.m_177100_().m_6436_(npcPos),
                MobSpawnType.STRUCTURE, null, forcedSpawn);
        helper.m_246336_(npc.getRealm() == Realm.TRUE_IMMORTAL,
                "N3 production finalizeSpawn fixture must honor its forced realm");

        int ordinaryMaterialCount = 0;
        int ordinaryMaterialStacks = 0;
        Item ordinaryMaterial = Items.f_41852_;
        final ItemStack[] ordinarySnapshot = new ItemStack[npc.m_35311_().m_6643_()];
        for (int slot = 0; slot < npc.m_35311_().m_6643_(); slot++) {
            final ItemStack stack = npc.m_35311_().m_8020_(slot);
            ordinarySnapshot[slot] = stack.m_41777_();
            if (CultivationRandomPools.isRefiningMaterial(stack)) {
                ordinaryMaterialStacks++;
                ordinaryMaterialCount += stack.m_41613_();
                ordinaryMaterial = stack.m_41720_();
            }
        }
        // Exactly one stack means the roll is neither split nor duplicated across slots.
        helper.m_246336_(ordinaryMaterialStacks == 1
                        && ordinaryMaterial == expectedMaterialStack.m_41720_()
                        && ordinaryMaterialCount == expectedMaterialStack.m_41613_(),
                "N3 finalizeSpawn must place its exact UUID-derived material roll in ordinary inventory");
        // Slots 0 to 3 of both treasure and accessory slots make up the 8 loadout slots the
        // message names.
        for (int slot = 0; slot < 4; slot++) {
            helper.m_246336_(!CultivationRandomPools.isRefiningMaterial(npc.getCultivationTreasureSlot(slot))
                            && !CultivationRandomPools.isRefiningMaterial(npc.getCultivationAccessorySlot(slot)),
                    "N3 trade stock must not leak into the formal 8-slot cultivation loadout");
        }

        final Item expectedOfferItem = ordinaryMaterial;
        final int expectedOfferUses = ordinaryMaterialCount;
        // The offer must yield one item per trade and allow as many uses as the NPC holds, so
        // stock runs out after that many trades.
        helper.m_246336_(CultivatorTrades.generateOffers(npc).stream().anyMatch(offer ->
                        offer.m_45368_().m_150930_(expectedOfferItem)
                                && offer.m_45368_().m_41613_() == 1
                                && offer.m_45373_() == expectedOfferUses),
                "N3 NPC material stock must become a finite one-at-a-time trade offer");

        final WanderingCultivatorEntity reloaded =
                ModEntities.WANDERING_CULTIVATOR.get().m_20615_(helper.m_177100_());
        helper.m_246336_(reloaded != null, "N3 must create an NPC reload fixture");
        // The copy is loaded from saved NBT without going through finalizeSpawn, so any material
        // it holds must come from the save rather than a fresh roll.
        reloaded.m_20258_(npc.m_20240_(new CompoundTag()));
        int reloadedMaterialCount = 0;
        for (int slot = 0; slot < reloaded.m_35311_().m_6643_(); slot++) {
            final ItemStack stack = reloaded.m_35311_().m_8020_(slot);
            // Slots are compared against copies taken before the save, checking item, count and
            // tag slot by slot.
            helper.m_246336_(ItemStack.m_41728_(ordinarySnapshot[slot], stack),
                    "N3 ordinary inventory must survive NBT reload slot-for-slot");
            if (CultivationRandomPools.isRefiningMaterial(stack)) {
                helper.m_246336_(stack.m_150930_(expectedOfferItem),
                        "N3 NBT reload must preserve the exact refining-material identity");
                reloadedMaterialCount += stack.m_41613_();
            }
        }
        helper.m_246336_(reloadedMaterialCount == ordinaryMaterialCount,
                "N3 NPC refining-material stock must survive NBT reload without rerolling");
        helper.m_246336_(CultivatorTrades.generateOffers(reloaded).stream().anyMatch(offer ->
                        offer.m_45368_().m_150930_(expectedOfferItem)
                                && offer.m_45373_() == expectedOfferUses),
                "N3 reloaded material stock must remain a finite trade offer");

        assertSingleCost(helper, ModItems.REFINED_IRON.get(), false, ModItems.LOW_SPIRIT_STONE.get(), 2);
        assertSingleCost(helper, ModItems.REFINED_GOLD.get(), false, ModItems.LOW_SPIRIT_STONE.get(), 3);
        assertSingleCost(helper, ModItems.RED_COPPER.get(), false, ModItems.LOW_SPIRIT_STONE.get(), 3);
        assertSingleCost(helper, ModItems.XUAN_IRON.get(), false, ModItems.MID_SPIRIT_STONE.get(), 2);
        assertSingleCost(helper, ModItems.COLD_IRON.get(), false, ModItems.MID_SPIRIT_STONE.get(), 3);
        assertSingleCost(helper, ModItems.REFINED_IRON.get(), true, Items.f_42616_, 2);
        assertSingleCost(helper, ModItems.REFINED_GOLD.get(), true, Items.f_42616_, 3);
        assertSingleCost(helper, ModItems.RED_COPPER.get(), true, Items.f_42616_, 3);
        assertSingleCost(helper, ModItems.XUAN_IRON.get(), true, Items.f_42616_, 12);
        assertSingleCost(helper, ModItems.COLD_IRON.get(), true, Items.f_42616_, 16);
        // Both entities are discarded before success so neither stays in the test level.
        npc.m_146870_();
        reloaded.m_146870_();
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 20)
    public static void spiritPlantPricesFollowNpcTradeSpec(final GameTestHelper helper) {
        assertSingleCostForAllNpcKinds(helper, ModItems.GOURD.get(), ModItems.LOW_SPIRIT_STONE.get(), 1);
        assertSingleCostForAllNpcKinds(helper, ModItems.SPIRIT_GATHERING_FLOWER.get(), ModItems.LOW_SPIRIT_STONE.get(), 1);
        assertSingleCostForAllNpcKinds(helper, ModItems.FLAME_PEPPER.get(), ModItems.LOW_SPIRIT_STONE.get(), 2);
        assertSingleCostForAllNpcKinds(helper, ModItems.SNOW_SOUL_LOTUS.get(), ModItems.MID_SPIRIT_STONE.get(), 1);
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 20)
    public static void storageBagSuppliesHaveTradePrices(final GameTestHelper helper) {
        assertSingleCostForAllNpcKinds(helper, ModItems.STORAGE_BAG_LOW.get(), ModItems.LOW_SPIRIT_STONE.get(), 8);
        assertSingleCostForAllNpcKinds(helper, ModItems.STORAGE_BAG_MID.get(), ModItems.MID_SPIRIT_STONE.get(), 3);
        assertSingleCostForAllNpcKinds(helper, ModItems.STORAGE_BAG_HIGH.get(), ModItems.HIGH_SPIRIT_STONE.get(), 2);
        assertSingleCostForAllNpcKinds(helper, ModItems.STORAGE_BAG_SUPREME.get(), ModItems.SUPREME_SPIRIT_STONE.get(), 2);
        assertSingleCostForAllNpcKinds(helper, ModItems.STORAGE_BAG_IMMORTAL.get(), ModItems.SUPREME_SPIRIT_STONE.get(), 12);
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "npcFavorabilityTradeR1Batch", m_177042_ = 40)
    public static void npcGiftTransactionIsExactAndReplaySafe(final GameTestHelper helper) {
        startR1VerificationGameTest(
                R1_GIFT_TRANSACTION_TEST);
        final R1MenuFixture fixture = openR1Menu(helper, "00000000-0000-0000-0000-000000147101",
                "R1GiftPlayer", 0, 701);
        // The finally block closes the menu even when an assertion throws, so the fake player does
        // not keep it open.
        try {
            final ItemStack diamonds = new ItemStack(Items.f_42415_, 2);
            // A copy goes into the slot so the local diamonds stack stays at 2 for the fingerprint
            // and favorability calculations.
            fixture.player().m_150109_().m_6836_(0, diamonds.m_41777_());
            final long fingerprint = NpcFavorabilityEconomy.stackFingerprint(diamonds);
            // The first use of a nonce is accepted and the same nonce is refused right after.
            helper.m_246336_(fixture.menu().acceptGiftNonce(7101L)
                            && !fixture.menu().acceptGiftNonce(7101L),
                    "Gift request nonces must reject exact replays before mutation");

            // Flipping one bit gives a fingerprint that does not match the held stack; the gift
            // must be refused, leaving 2 diamonds and 0 favorability.
            assertGiftStaleIsUnchanged(helper, fixture, fingerprint ^ 1L, 2, 0);

            // The gain is computed from the two-diamond stack while only one diamond is consumed,
            // so the test requires that gift value not scale with stack count.
            final int expectedGain = NpcFavorabilityEconomy.giftFavorability(diamonds);
            final CultivatorInteractionService.GiftResult success =
                    CultivatorInteractionService.gift(fixture.player(), fixture.menu(),
                            fixture.npc(), 0, fingerprint);
            helper.m_246336_(success.succeeded() && success.gain() == expectedGain
                            && expectedGain >= 60,
                    "One diamond gift must commit its shared-value favorability gain");
            helper.m_246336_(fixture.player().m_150109_().m_8020_(0).m_41613_() == 1
                            && fixture.npc().getFavorabilityToward(fixture.player()) == expectedGain
                            && fixture.menu().getViewerFavorability() == expectedGain,
                    "A successful gift must consume exactly one item and sync the viewer value");
            // Resending the pre-gift fingerprint must now be refused, leaving one diamond and the
            // gain already earned.
            assertGiftStaleIsUnchanged(helper, fixture, fingerprint, 1, expectedGain);
            assertZeroValueGiftConsumesExactlyOne(helper, fixture, expectedGain);
        } finally {
            closeR1Menu(fixture);
        }
        // Success is reported only after the menu has been closed.
        succeedR1VerificationGameTest(helper,
                R1_GIFT_TRANSACTION_TEST);
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "npcFavorabilityTradeR1Batch", m_177042_ = 60)
    public static void npcTradeSupportsAtomicItemAndFavorabilityPayment(final GameTestHelper helper) {
        startR1VerificationGameTest(
                R1_TRADE_PAYMENT_TEST);
        // The sub-checks run in order on one helper; the first failed assertion throws and skips
        // the rest.
        assertItemPaymentUsesOnlyItems(helper);
        assertFavorabilityPaymentUsesOnlyFavorability(helper);
        assertFailedFavorabilityTradesAreAtomic(helper);
        assertMissingSectFavorabilityWriteIsAtomic(helper);
        assertMergedMultiStackPaymentIsExact(helper);
        assertFullNpcInventoryRejectsPaymentWithoutRefundDrop(helper);
        succeedR1VerificationGameTest(helper,
                R1_TRADE_PAYMENT_TEST);
    }

}
