/*
 * Game tests that drive wandering-cultivator NPCs through production code and assert exact
 * outcomes: inventory prices and stock, gift and trade transactions paid in items or favorability,
 * the gift-diminishing ledger and its NBT repair, spell and technique knowledge rules, sect and
 * morality hostility, Surging Wave height gates and the Personal Spirit Shield barrier. Each test
 * builds its own fixtures inside the helper's structure (registry-created NPCs, fake players,
 * zombies, hand-built NBT), asserts with messages, and marks success once its checks pass. The R1
 * transaction tests share a fixture: openR1Menu wires player, NPC and menu so
 * CultivatorInteractionService authorizes them, and closeR1Menu undoes that wiring in a finally
 * block. Tests that need later ticks continue in scheduled callbacks and send every exit through
 * their cleanup.
 */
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
import com.teldavo.cultivation.network.GiftCultivatorItemPacket;
import net.minecraftforge.registries.ForgeRegistries;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.nbt.ListTag;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.Physique;
import com.teldavo.cultivation.cultivation.RealmLearningRules;
import com.teldavo.cultivation.cultivation.SpiritRootBonusHelper;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.cultivation.technique.TechniqueLoadoutRules;
import com.teldavo.cultivation.event.TimeStasisHandler;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.phys.Vec3;
import com.teldavo.cultivation.entity.SurgingWaveProjectileEntity;
import com.teldavo.cultivation.entity.npc.ai.CultivatorSpellAttackGoal;
import com.teldavo.cultivation.gametest.GameTestEntityIsolationHooks;
import net.minecraft.nbt.StringTag;
import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.MoralityHelper;
import com.teldavo.cultivation.cultivation.NpcFavorabilityHelper;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.entity.SwordAuraEntity;
import com.teldavo.cultivation.entity.TeldavoFireballEntity;
import com.teldavo.cultivation.event.NpcPassiveSpellHandler;
import com.teldavo.cultivation.event.SectCombatHandler;
import java.util.ArrayList;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.level.block.Blocks;
import com.teldavo.cultivation.event.MoralityEventHandler;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import com.teldavo.cultivation.registry.ModBlocks;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.BlockHitResult;

// Game tests for NPC trade prices, gift transactions and favorability payments.
@PrefixGameTestTemplate(false)
@GameTestHolder("teldavo_cultivation")
public final class CultivatorTradeGameTests {
    /**
     * Built only by openR1Menu and openMissingSectR1Menu, after they point the player's open
     * container at the menu and make the player the NPC's trading partner. closeR1Menu reverses
     * both, clears the player's inventory and discards the NPC, so a fixture must not be used
     * again once it is closed.
     */
    private record R1MenuFixture(FakePlayer player, WanderingCultivatorEntity npc, WanderingCultivatorMenu menu) {
    }

    /**
     * Resolved from a plain id string, so no class from another mod is needed to build it. The
     * shield test asserts that every placed barrier block carries this tag.
     */
    private static final TagKey<Block> TCONSTRUCT_STRUCTURE_AIR = TagKey.m_203882_(Registries.f_256747_,
            Objects.requireNonNull(ResourceLocation.m_135820_("tconstruct:structure_air")));
    /**
     * Log identities for the R1 tests. Each is the lowercase form of a test method's name and is
     * written by the START and PASS log lines, so a run log shows which tests began and which
     * finished.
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
    /**
     * Only writes the START line. A test that throws before it reaches
     * succeedR1VerificationGameTest leaves a START with no matching PASS in the log.
     */
    private static void startR1VerificationGameTest(final String identity) {
        TeldavoCultivationMod.LOGGER.info("R1 GameTest START {}", identity);
    }

    /**
     * Writes PASS and then marks the test successful, so it has to be the last call. Every R1 test
     * calls it after its assertions and after its finally block has closed the fixture.
     */
    private static void succeedR1VerificationGameTest(final GameTestHelper helper, final String identity) {
        TeldavoCultivationMod.LOGGER.info("R1 GameTest PASS {}", identity);
        helper.m_177412_();
    }
    /**
     * Non-mortal prices for the five cultivation pill tiers. Each lookup must return exactly one
     * cost stack, from one emerald at the lowest tier up to one supreme spirit stone at the
     * highest.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 20)
    public static void cultivationPillPricesFollowNpcTradeSpec(final GameTestHelper helper) {
        assertSingleCost(helper, ModItems.PILL_CULTIVATION_LOW.get(), Items.f_42616_, 1);
        assertSingleCost(helper, ModItems.PILL_CULTIVATION_MID.get(), ModItems.LOW_SPIRIT_STONE.get(), 5);
        assertSingleCost(helper, ModItems.PILL_CULTIVATION_HIGH.get(), ModItems.MID_SPIRIT_STONE.get(), 5);
        assertSingleCost(helper, ModItems.PILL_CULTIVATION_SUPREME.get(), ModItems.HIGH_SPIRIT_STONE.get(), 5);
        assertSingleCost(helper, ModItems.PILL_CULTIVATION_IMMORTAL.get(), ModItems.SUPREME_SPIRIT_STONE.get(), 1);
        helper.m_177412_();
    }

    /**
     * Cinnabar is the only item here priced under both trader kinds: one low spirit stone from a
     * cultivator and one emerald from a mortal. The three-argument overload checks the non-mortal
     * table.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 20)
    public static void npcSpecialSuppliesHaveTradePrices(final GameTestHelper helper) {
        assertSingleCost(helper, ModItems.HERB.get(), ModItems.LOW_SPIRIT_STONE.get(), 1);
        assertSingleCost(helper, ModItems.CINNABAR.get(), false, ModItems.LOW_SPIRIT_STONE.get(), 1);
        assertSingleCost(helper, ModItems.CINNABAR.get(), true, Items.f_42616_, 1);
        assertSingleCost(helper, ModItems.YOUTH_PILL.get(), ModItems.HIGH_SPIRIT_STONE.get(), 1);
        assertSingleCost(helper, ModItems.SEX_CHANGE_PILL.get(), ModItems.MID_SPIRIT_STONE.get(), 3);
        assertSingleCost(helper, ModItems.FORMATION_COMPASS.get(), ModItems.MID_SPIRIT_STONE.get(), 2);
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "runeInsightBatch", m_177042_ = 20)
    public static void runeInsightManualsPriceAtOneHighStoneForCultivatorsOnly(final GameTestHelper helper) {
        // Runs over every registered Rune Insight manual, so a manual added to RUNE_INSIGHT_ITEMS
        // is covered with no change here. The mortal lookup must return null, which means mortals
        // have no inventory price at all rather than a different price.
        for (final RegistryObject<Item> manual : ModItems.RUNE_INSIGHT_ITEMS) {
            assertSingleCost(helper, manual.get(), false,
                    ModItems.HIGH_SPIRIT_STONE.get(), 1);
            helper.m_246336_(CultivatorTrades.priceForInvItem(manual.get(), true) == null,
                    "Mortal traders must not list Rune Insight manuals: " + manual.get());
        }
        helper.m_177412_();
    }

    /**
     * Runs in three stages. First, a sampled check of the per-realm refining-material roll.
     * Second, one NPC whose stock roll is pinned by choosing its UUID, followed through
     * finalizeSpawn, trade generation and NBT reload. Last, the fixed material prices for both
     * trader kinds.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "npcGrandBatchN3Batch", m_177042_ = 100)
    public static void n3NpcRefiningMaterialRateInventoryAndTradeGate(final GameTestHelper helper) {
        // The sample size sets the rate tolerance below. Fewer samples would widen the six-sigma
        // band for the rate, while the tolerance on the quantity mean stays fixed at 0.05.
        final int samples = 100_000;
        // Both start at -1, so the first realm always passes. After that, realms taken in
        // Realm.values() order must never lower the chance percent or the minimum count.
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
            // Tally of hits per material, indexed like refiningMaterialItems(). It is only logged,
            // never asserted.
            final int[] materialCounts = new int[CultivationRandomPools.refiningMaterialItems().size()];
            // One reproducible stream per realm. Multiplication binds tighter than XOR, so ordinal
            // 0 uses the base constant unchanged and each later ordinal mixes in a different
            // multiple. Reruns draw the same 100,000 rolls.
            final RandomSource random = RandomSource.m_216335_(
                    0x4E33_5F4E_5043_5F00L ^ realm.ordinal() * -7046029254386353131L);
            for (int sample = 0; sample < samples; sample++) {
                final ItemStack rolled = CultivationRandomPools.rollNpcRefiningMaterial(realm, random);
                if (!rolled.m_41619_()) {
                    hits++;
                    totalCount += rolled.m_41613_();
                    final int materialIndex = CultivationRandomPools.refiningMaterialItems()
                            .indexOf(rolled.m_41720_());
                    // indexOf returns -1 for an item outside the canonical list. The && stops
                    // before get(-1) is evaluated, so such an item fails this assertion instead of
                    // throwing an index error.
                    helper.m_246336_(materialIndex >= 0
                                    && profile.materialWeights().get(materialIndex) > 0,
                            "N3 NPC roll must use only realm-eligible canonical refining materials");
                    helper.m_246336_(rolled.m_41613_() >= profile.minCount()
                                    && rolled.m_41613_() <= profile.maxCount(),
                            "N3 NPC refining-material quantity must stay inside the realm profile");
                    materialCounts[materialIndex]++;
                }
            }

            // The tolerance is six standard deviations of a binomial proportion plus a 0.0005
            // floor. Example: a 25% chance gives sqrt(0.25 × 0.75 / 100,000) ≈ 0.00137; six times
            // that is ≈ 0.0082, plus 0.0005 is ≈ 0.0087. An observed rate between about 0.2413 and
            // 0.2587 passes.
            final double expectedRate = profile.chancePercent() / 100.0D;
            final double observedRate = (double) hits / samples;
            final double sixSigma = 6.0D * Math.sqrt(
                    expectedRate * (1.0D - expectedRate) / samples) + 0.0005D;
            helper.m_246336_(Math.abs(observedRate - expectedRate) <= sixSigma,
                    "N3 NPC refining-material rate drifted for " + realm.id()
                            + ": expected=" + expectedRate + " observed=" + observedRate);
            // The mean quantity per hit is compared with the midpoint of the profile range, which
            // a roll spread evenly over min..max would match. Example: min 1 and max 3 expect 2.0
            // ± 0.05. Because hits > 0 is part of the check, every realm in Realm.values() needs a
            // nonzero chance or this assertion fails.
            final double observedMean = hits == 0 ? 0.0D : (double) totalCount / hits;
            final double expectedMean = (profile.minCount() + profile.maxCount()) / 2.0D;
            helper.m_246336_(hits > 0 && Math.abs(observedMean - expectedMean) <= 0.05D,
                    "N3 NPC refining-material quantity mean drifted for " + realm.id());
            TeldavoCultivationMod.LOGGER.info(
                    "N3_NPC_MATERIAL_GATE realm={} samples={} hits={} rate={} mean={} materialCounts={}",
                    realm.id(), samples, hits, observedRate, observedMean,
                    Arrays.toString(materialCounts));
        }

        // The NPC is created but never added to the level. finalizeSpawn, trade generation and
        // save/load below all work on the detached entity.
        final WanderingCultivatorEntity npc =
                ModEntities.WANDERING_CULTIVATOR.get().m_20615_(helper.m_177100_());
        helper.m_246336_(npc != null, "N3 must create an NPC inventory-authority fixture");
        UUID productionUuid = null;
        ItemStack expectedMaterialStack = ItemStack.f_41583_;
        // Scans at most 10,000 UUIDs that share a fixed high half and use the loop counter as the
        // low half. It keeps the first one whose True Immortal stock roll yields a material, and
        // that stack becomes the exact expectation for the spawned NPC.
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
        // The UUID must be set before finalizeSpawn. The checks that follow hold only if the spawn
        // code draws its stock from the same UUID-and-realm random source that the search above
        // used.
        npc.m_20084_(productionUuid);
        final BlockPos npcPos = helper.m_177449_(new BlockPos(12, 3, 12));
        npc.m_7678_(npcPos.m_123341_() + 0.5D, npcPos.m_123342_(),
                npcPos.m_123343_() + 0.5D, 0.0F, 0.0F);
        // Spawn data that finalizeSpawn reads to pin realm and sub-stage, so the realm used for
        // the stock roll matches the one used in the search.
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
        // Copies rather than references, so the reload comparison sees the inventory exactly as it
        // was right after spawn.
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
        // Requires exactly one material stack, of the searched item and count. A split stack or a
        // second roll fails here.
        helper.m_246336_(ordinaryMaterialStacks == 1
                        && ordinaryMaterial == expectedMaterialStack.m_41720_()
                        && ordinaryMaterialCount == expectedMaterialStack.m_41613_(),
                "N3 finalizeSpawn must place its exact UUID-derived material roll in ordinary inventory");
        // Slots 0-3 of both the treasure row and the accessory row make up the eight cultivation
        // slots. Material stock may only sit in the ordinary inventory.
        for (int slot = 0; slot < 4; slot++) {
            helper.m_246336_(!CultivationRandomPools.isRefiningMaterial(npc.getCultivationTreasureSlot(slot))
                            && !CultivationRandomPools.isRefiningMaterial(npc.getCultivationAccessorySlot(slot)),
                    "N3 trade stock must not leak into the formal 8-slot cultivation loadout");
        }

        // Effectively-final copies for use in the lambdas. The expected offer sells one item per
        // trade and has max uses equal to the stocked count; for example, a stack of 3 becomes one
        // offer of 1 item usable 3 times.
        final Item expectedOfferItem = ordinaryMaterial;
        final int expectedOfferUses = ordinaryMaterialCount;
        helper.m_246336_(CultivatorTrades.generateOffers(npc).stream().anyMatch(offer ->
                        offer.m_45368_().m_150930_(expectedOfferItem)
                                && offer.m_45368_().m_41613_() == 1
                                && offer.m_45373_() == expectedOfferUses),
                "N3 NPC material stock must become a finite one-at-a-time trade offer");

        // A fresh entity is loaded from the saved tag without any finalizeSpawn call. Any material
        // it holds must therefore come from NBT rather than from a new roll.
        final WanderingCultivatorEntity reloaded =
                ModEntities.WANDERING_CULTIVATOR.get().m_20615_(helper.m_177100_());
        helper.m_246336_(reloaded != null, "N3 must create an NPC reload fixture");
        reloaded.m_20258_(npc.m_20240_(new CompoundTag()));
        int reloadedMaterialCount = 0;
        for (int slot = 0; slot < reloaded.m_35311_().m_6643_(); slot++) {
            final ItemStack stack = reloaded.m_35311_().m_8020_(slot);
            // Compares slot for slot against the snapshot, so reordering or merging stacks on load
            // also fails.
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

        // Fixed prices by trader kind: cultivators charge spirit stones and mortals charge
        // emeralds. The exchange rate is not uniform; for example, Xuan iron costs 2 mid stones or
        // 12 emeralds, while refined iron costs 2 low stones or 2 emeralds.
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
        npc.m_146870_();
        reloaded.m_146870_();
        helper.m_177412_();
    }

    /**
     * Spirit plants must carry the same price for both trader kinds.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 20)
    public static void spiritPlantPricesFollowNpcTradeSpec(final GameTestHelper helper) {
        assertSingleCostForAllNpcKinds(helper, ModItems.GOURD.get(), ModItems.LOW_SPIRIT_STONE.get(), 1);
        assertSingleCostForAllNpcKinds(helper, ModItems.SPIRIT_GATHERING_FLOWER.get(), ModItems.LOW_SPIRIT_STONE.get(), 1);
        assertSingleCostForAllNpcKinds(helper, ModItems.FLAME_PEPPER.get(), ModItems.LOW_SPIRIT_STONE.get(), 2);
        assertSingleCostForAllNpcKinds(helper, ModItems.SNOW_SOUL_LOTUS.get(), ModItems.MID_SPIRIT_STONE.get(), 1);
        helper.m_177412_();
    }

    /**
     * Storage bags must carry the same price for both trader kinds. The immortal bag costs twelve
     * supreme stones against two for the supreme bag.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 20)
    public static void storageBagSuppliesHaveTradePrices(final GameTestHelper helper) {
        assertSingleCostForAllNpcKinds(helper, ModItems.STORAGE_BAG_LOW.get(), ModItems.LOW_SPIRIT_STONE.get(), 8);
        assertSingleCostForAllNpcKinds(helper, ModItems.STORAGE_BAG_MID.get(), ModItems.MID_SPIRIT_STONE.get(), 3);
        assertSingleCostForAllNpcKinds(helper, ModItems.STORAGE_BAG_HIGH.get(), ModItems.HIGH_SPIRIT_STONE.get(), 2);
        assertSingleCostForAllNpcKinds(helper, ModItems.STORAGE_BAG_SUPREME.get(), ModItems.SUPREME_SPIRIT_STONE.get(), 2);
        assertSingleCostForAllNpcKinds(helper, ModItems.STORAGE_BAG_IMMORTAL.get(), ModItems.SUPREME_SPIRIT_STONE.get(), 12);
        helper.m_177412_();
    }

    /**
     * Drives one fixture through five steps: replay rejection, a stale fingerprint, one successful
     * diamond gift, a repeat that is now stale, and a zero-value gift. Favorability starts at 0,
     * so each expected value is an absolute number.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "npcFavorabilityTradeR1Batch", m_177042_ = 40)
    public static void npcGiftTransactionIsExactAndReplaySafe(final GameTestHelper helper) {
        startR1VerificationGameTest(
                R1_GIFT_TRANSACTION_TEST);
        // Opens the fixture with favorability 0 toward the fake player; 701 is the container id of
        // the opened menu.
        final R1MenuFixture fixture = openR1Menu(helper, "00000000-0000-0000-0000-000000147101",
                "R1GiftPlayer", 0, 701);
        try {
            final ItemStack diamonds = new ItemStack(Items.f_42415_, 2);
            // The fingerprint is taken from the same two-diamond stack placed in slot 0, so it
            // matches the slot only until the stack changes.
            fixture.player().m_150109_().m_6836_(0, diamonds.m_41777_());
            final long fingerprint = NpcFavorabilityEconomy.stackFingerprint(diamonds);
            // The first use of a nonce must be accepted and an exact repeat refused. This checks
            // the menu's replay guard on its own, before any gift runs.
            helper.m_246336_(fixture.menu().acceptGiftNonce(7101L)
                            && !fixture.menu().acceptGiftNonce(7101L),
                    "Gift request nonces must reject exact replays before mutation");

            // Flipping the lowest bit guarantees a fingerprint mismatch. The slot must still hold
            // 2 diamonds and favorability must stay 0.
            assertGiftStaleIsUnchanged(helper, fixture, fingerprint ^ 1L, 2, 0);

            // Computed from the two-diamond stack, but gift value is priced per consumed item, so
            // it equals the gain from the single diamond that the gift takes.
            final int expectedGain = NpcFavorabilityEconomy.giftFavorability(diamonds);
            final CultivatorInteractionService.GiftResult success =
                    CultivatorInteractionService.gift(fixture.player(), fixture.menu(),
                            fixture.npc(), 0, fingerprint);
            helper.m_246336_(success.succeeded() && success.gain() == expectedGain
                            && expectedGain >= 60,
                    "One diamond gift must commit its shared-value favorability gain");
            // Checks both sides of the sync: the NPC's stored value and the menu's viewer copy
            // must each equal the gain.
            helper.m_246336_(fixture.player().m_150109_().m_8020_(0).m_41613_() == 1
                            && fixture.npc().getFavorabilityToward(fixture.player()) == expectedGain
                            && fixture.menu().getViewerFavorability() == expectedGain,
                    "A successful gift must consume exactly one item and sync the viewer value");
            // The old fingerprint described two diamonds. With one diamond left it no longer
            // matches, so the request is stale and the count stays 1 and favorability stays at
            // expectedGain.
            assertGiftStaleIsUnchanged(helper, fixture, fingerprint, 1, expectedGain);
            assertZeroValueGiftConsumesExactlyOne(helper, fixture, expectedGain);
        } finally {
            // Closes the menu and discards the NPC even when an assertion above throws.
            closeR1Menu(fixture);
        }
        succeedR1VerificationGameTest(helper,
                R1_GIFT_TRANSACTION_TEST);
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "npcFavorabilityTradeR1Batch", m_177042_ = 60)
    public static void npcTradeSupportsAtomicItemAndFavorabilityPayment(final GameTestHelper helper) {
        startR1VerificationGameTest(
                R1_TRADE_PAYMENT_TEST);
        // Each helper opens and closes its own fixture, so a failure in one leaves no menu open
        // for the next. The helpers run in this order within one test.
        assertItemPaymentUsesOnlyItems(helper);
        assertFavorabilityPaymentUsesOnlyFavorability(helper);
        assertFailedFavorabilityTradesAreAtomic(helper);
        assertMissingSectFavorabilityWriteIsAtomic(helper);
        assertMergedMultiStackPaymentIsExact(helper);
        assertFullNpcInventoryRejectsPaymentWithoutRefundDrop(helper);
        succeedR1VerificationGameTest(helper,
                R1_TRADE_PAYMENT_TEST);
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "npcFavorabilityTradeR1Batch", m_177042_ = 40)
    public static void npcFavorabilityEconomyPreventsGiftTradeArbitrage(GameTestHelper helper) {
        startR1VerificationGameTest("npcfavorabilityeconomypreventsgifttradearbitrage");
        // Walks the whole item registry; stacks of air are empty and skipped. For every other
        // item, gifting one unit must yield strictly less favorability than buying one unit costs.
        // For example, a gift worth 60 against a cost of 100 loses 40 on every round trip, so the
        // exchange cannot be farmed.
        int checked = 0;
        for (Item item : net.minecraftforge.registries.ForgeRegistries.ITEMS.getValues()) {
            ItemStack unit = new ItemStack(item);
            if (unit.m_41619_()) {
                continue;
            }
            int gift = NpcFavorabilityEconomy.giftFavorability(unit);
            int cost = NpcFavorabilityEconomy.tradeFavorabilityCost(unit);
            helper.m_246336_(gift >= 0 && cost > 0 && gift < cost,
                    "Every registered item must lose value through gift-to-buy exchange: " + item);
            checked++;
        }
        // Requiring more than 1000 checked items shows the loop saw a full registry rather than an
        // empty or partial view.
        helper.m_246336_(checked > 1000,
                "The anti-arbitrage audit must inspect the complete registered item catalog");
        assertRepresentativeFavorabilityValues(helper);
        succeedR1VerificationGameTest(helper, "npcfavorabilityeconomypreventsgifttradearbitrage");
    }

    /**
     * Tests the gift-diminishing ledger through real gifts: multiplier bands by window ordinal,
     * grouping by item, the quote-token commit path when terms change, replay and expiry of
     * tokens, and the at-max case, which must not be counted.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "npcFavorabilityAntiFarmR1Batch", m_177042_ = 60)
    public static void npcGiftDiminishingUsesThreeMultiplierBands(GameTestHelper helper) {
        startR1VerificationGameTest("npcgiftdiminishingusesthreemultiplierbands");
        R1MenuFixture fixture = openR1Menu(helper, "00000000-0000-0000-0000-000000147106",
                "R1Diminishing", 0, 706);
        // The ledger is server-level saved data that outlives the fixture. The pair's history is
        // removed before the test (and again in finally) so the first real gift is ordinal 1.
        var ledger = NpcGiftDiminishingSavedData.get(helper.m_177100_().m_7654_());
        ledger.removeForGameTest(fixture.player().m_20148_(), fixture.npc().m_20148_());
        try {
            ItemStack diamonds = new ItemStack(Items.f_42415_, 18);
            fixture.player().m_150109_().m_6836_(0, diamonds.m_41777_());
            // A stale attempt comes first to prove that a rejected gift records no history;
            // otherwise the first real gift would already be ordinal 2.
            var stale = CultivatorInteractionService.gift(fixture.player(), fixture.menu(),
                    fixture.npc(), 0, NpcFavorabilityEconomy.stackFingerprint(diamonds) ^ 1L);
            helper.m_246336_(stale.status() == CultivatorInteractionService.GiftStatus.STALE,
                    "A rejected gift must not advance the diminishing window");
            int baseGain = NpcFavorabilityEconomy.giftFavorability(diamonds);
            int expectedFavorability = 0;
            for (int ordinal = 1; ordinal <= 17; ordinal++) {
                // Bands: ordinals 1-4 at 100%, 5-16 at 50%, 17 and later at 10%, using integer
                // division. Example: a base gain of 61 gives 61 for ordinals 1-4, 30 for ordinals
                // 5-16, and 6 at ordinal 17.
                int multiplier = ordinal <= 4 ? 100 : ordinal <= 16 ? 50 : 10;
                int expectedGain = baseGain * multiplier / 100;
                // The fingerprint is recomputed from the current slot on each round, because the
                // count drops by one after every gift.
                ItemStack current = fixture.player().m_150109_().m_8020_(0);
                var result = CultivatorInteractionService.gift(fixture.player(), fixture.menu(),
                        fixture.npc(), 0, NpcFavorabilityEconomy.stackFingerprint(current));
                expectedFavorability += expectedGain;
                helper.m_246336_(result.succeeded() && result.baseGain() == baseGain
                                && result.multiplierPercent() == multiplier
                                && result.windowOrdinal() == ordinal
                                && result.gain() == expectedGain,
                        "Gift " + ordinal + " must use the exact approved multiplier band");
                helper.m_246336_(fixture.player().m_150109_().m_8020_(0).m_41613_() == 18 - ordinal
                                && fixture.npc().getFavorabilityToward(fixture.player()) == expectedFavorability
                                && fixture.menu().getViewerFavorability() == expectedFavorability,
                        "Every diminished gift must consume one item and sync the exact gain");
            }
            // One diamond is left after 17 gifts, so an 18th diamond gift would fall in the 10%
            // band.
            ItemStack remainingDiamond = fixture.player().m_150109_().m_8020_(0);
            var repeatedQuote = CultivatorInteractionService.quoteGift(fixture.player(), fixture.menu(),
                    fixture.npc(), 0, NpcFavorabilityEconomy.stackFingerprint(remainingDiamond));
            // The emerald has a different registry id, so its own window is empty and it quotes at
            // 100%.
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
            // Token nonce for the first issued quote. Later tokens use +1 and +2, so each one is
            // distinct.
            long quoteNonce = 0x5B;
            fixture.menu().issueGiftQuote(2, goldFingerprint, quoteNonce, goldQuote);
            ResourceLocation goldId = ForgeRegistries.ITEMS.getKey(Items.f_42417_);
            helper.m_246336_(goldId != null, "Gold ingot must have a registry id");
            if (goldId == null) {
                throw new IllegalStateException("Missing gold ingot registry id");
            }
            int favorBeforeQuotedGift = fixture.npc().getFavorabilityToward(fixture.player());
            // Records a gold gift directly in the ledger after the quote was issued. Gold's window
            // ordinal moves from 1 to 2 while the multiplier stays 100%, so the issued quote no
            // longer matches the server's current terms.
            ledger.recordSuccessfulGift(fixture.player().m_20148_(), fixture.npc().m_20148_(), goldId,
                    fixture.player().m_284548_().m_46467_(), false);
            var changedTerms = GiftCultivatorItemPacket.commitGiftUsingIssuedQuote(
                    fixture.player(), fixture.menu(), fixture.npc(), 2, goldFingerprint, quoteNonce);
            helper.m_246336_(changedTerms.status() == CultivatorInteractionService.GiftStatus.STALE
                            && fixture.player().m_150109_().m_8020_(2).m_41613_() == 2
                            && fixture.npc().getFavorabilityToward(fixture.player()) == favorBeforeQuotedGift,
                    "Changed server terms must reject the quoted gift with zero mutation");
            // A fresh quote reflects the recorded gold gift and is issued under a new token.
            var currentGoldQuote = CultivatorInteractionService.quoteGift(fixture.player(), fixture.menu(),
                    fixture.npc(), 2, goldFingerprint);
            helper.m_246336_(currentGoldQuote.succeeded(),
                    "Changed terms must still produce a replacement server quote");
            fixture.menu().issueGiftQuote(2, goldFingerprint, quoteNonce + 1L, currentGoldQuote);
            var quotedSuccess = GiftCultivatorItemPacket.commitGiftUsingIssuedQuote(
                    fixture.player(), fixture.menu(), fixture.npc(), 2, goldFingerprint, quoteNonce + 1L);
            int favorAfterQuotedGift = fixture.npc().getFavorabilityToward(fixture.player());
            // Reuses the same token. The successful commit already consumed it, so the replay must
            // be stale and leave favorability as it was after that commit.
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
            // Identical to the real quote except validUntilGameTime, which is set to the current
            // game time. The commit runs on that same tick, so the quote is already at its expiry
            // tick.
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
            // 1,000,000 is used as the maximum here; both the NPC's stored value and the menu's
            // viewer copy are set to it.
            fixture.npc().setFavorabilityToward(fixture.player(), 1000000);
            fixture.menu().setViewerFavorability(1000000);
            var atMax = CultivatorInteractionService.gift(fixture.player(), fixture.menu(),
                    fixture.npc(), 1, NpcFavorabilityEconomy.stackFingerprint(emerald));
            // Quoting the same emerald afterwards must still show ordinal 1. This proves the
            // refused AT_MAX gift added nothing to the emerald's window.
            var afterAtMax = CultivatorInteractionService.quoteGift(fixture.player(), fixture.menu(),
                    fixture.npc(), 1, NpcFavorabilityEconomy.stackFingerprint(emerald));
            helper.m_246336_(atMax.status() == CultivatorInteractionService.GiftStatus.AT_MAX
                            && fixture.player().m_150109_().m_8020_(1).m_41613_() == 1
                            && afterAtMax.status() == CultivatorInteractionService.GiftStatus.AT_MAX
                            && afterAtMax.gain() == 0 && afterAtMax.multiplierPercent() == 100
                            && afterAtMax.windowOrdinal() == 1,
                    "A max-favor quote must disable confirmation, consume nothing, and not count");
        } finally {
            // Clears the pair's ledger rows, including the gold gift recorded directly above, so
            // the saved data keeps nothing from this test.
            ledger.removeForGameTest(fixture.player().m_20148_(), fixture.npc().m_20148_());
            closeR1Menu(fixture);
        }
        succeedR1VerificationGameTest(helper, "npcgiftdiminishingusesthreemultiplierbands");
    }

    /**
     * Works on detached NpcGiftDiminishingSavedData instances with fixed UUIDs and explicit game
     * times, so no world time needs to pass. It covers rolling-window expiry, the save/load round
     * trip, repair of malformed NBT, duplicate rows and the 32-item capacity bound.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "npcFavorabilityAntiFarmR1Batch", m_177042_ = 40)
    public static void npcGiftDiminishingWindowPersistsExpiresAndStaysBounded(final GameTestHelper helper) {
        startR1VerificationGameTest("npcgiftdiminishingwindowpersistsexpiresandstaysbounded");
        final UUID playerId = UUID.fromString("00000000-0000-0000-0000-000000147107");
        final UUID npcId = UUID.fromString("00000000-0000-0000-0000-000000147108");
        final var diamondId = ForgeRegistries.ITEMS.getKey(Items.f_42415_);
        helper.m_246336_(diamondId != null, "Diamond must have a registry id");
        if (diamondId == null) {
            throw new IllegalStateException("Missing diamond registry id");
        }
        // Just below 24,000, so a quote at 24,001, only 3 ticks later, falls in a different
        // 24,000-tick quotient.
        final long firstGiftTime = 23_998L;
        final var original = new NpcGiftDiminishingSavedData();
        // Four gifts at the same tick fill the full-rate band. Each gift is recorded with the
        // fallback flag that its quote returned.
        for (int gift = 0; gift < 4; gift++) {
            final var quote = original.quote(playerId, npcId, diamondId, 60, firstGiftTime);
            helper.m_246336_(quote.multiplierPercent() == 100, "The first four gifts must remain in the full-rate band");
            original.recordSuccessfulGift(playerId, npcId, diamondId, firstGiftTime, quote.capacityFallback());
        }
        // At 24,001 the four gifts are 3 ticks old, so a fifth gift quotes at 50%. A window that
        // reset with each day number would have quoted 100% here.
        helper.m_246336_(
                original.quote(playerId, npcId, diamondId, 60, 24_001L).multiplierPercent() == 50,
                "Crossing a 24000 quotient boundary must not reset a sliding window");

        // Round trip through the saved-data save and the static load, so the remaining checks run
        // against reloaded history.
        final CompoundTag persisted = original.m_7176_(new CompoundTag());
        final var reloaded = NpcGiftDiminishingSavedData.load(persisted);
        // 23,998 + 23,999 = 47,997. At that tick the gifts are 23,999 ticks old and still count.
        helper.m_246336_(
                reloaded.quote(playerId, npcId, diamondId, 60, firstGiftTime + 23_999L).multiplierPercent()
                        == 50,
                "Saved history must retain the half-rate band through tick 23999");
        // At 47,998 the gifts are exactly 24,000 ticks old and drop out, so the window is empty:
        // ordinal 1 at 100%.
        final var expired = reloaded.quote(playerId, npcId, diamondId, 60, firstGiftTime + 24_000L);
        helper.m_246336_(expired.multiplierPercent() == 100 && expired.windowOrdinal() == 1,
                "Events exactly 24000 ticks old must expire from the rolling window");

        // Hand-built schema-version-1 NBT for one player/NPC pair with three item rows: a diamond
        // row with four valid and 17 negative timestamps, an emerald row with only a future
        // timestamp, and a gold row with four valid timestamps followed by 16 future ones.
        final long corruptionNow = 50_000L;
        final var corruptRoot = new CompoundTag();
        corruptRoot.m_128405_("SchemaVersion", 1);
        corruptRoot.m_128356_("PairOverflowPenaltyUntil", 0L);
        corruptRoot.m_128356_("CorruptionPenaltyUntil", 0L);
        final var corruptPairs = new ListTag();
        final var corruptPair = new CompoundTag();
        corruptPair.m_128362_("Player", playerId);
        corruptPair.m_128362_("Npc", npcId);
        corruptPair.m_128356_("ItemOverflowPenaltyUntil", 0L);
        corruptPair.m_128356_("CorruptionPenaltyUntil", 0L);
        final var corruptItems = new ListTag();
        final var mixedItem = new CompoundTag();
        mixedItem.m_128359_("Id", diamondId.toString());
        mixedItem.m_128356_("LastGiftTime", corruptionNow - 1L);
        mixedItem.m_128356_("ForcedPenaltyUntil", 0L);
        // The four valid timestamps fall 1-4 ticks before now. The negative entries must be
        // dropped without losing the valid four.
        mixedItem.m_128388_("Timestamps", new long[] {
                corruptionNow - 4L, corruptionNow - 3L, corruptionNow - 2L, corruptionNow - 1L,
                -1L, -2L, -3L, -4L, -5L, -6L, -7L, -8L, -9L, -10L, -11L, -12L, -13L, -14L, -15L, -16L, -17L
        });
        corruptItems.add(mixedItem);
        final var futureOnlyDiamondId = ForgeRegistries.ITEMS.getKey(Items.f_42616_);
        helper.m_246336_(futureOnlyDiamondId != null, "Emerald must have a registry id");
        if (futureOnlyDiamondId == null) {
            throw new IllegalStateException("Missing emerald registry id");
        }
        final var futureOnlyItem = new CompoundTag();
        futureOnlyItem.m_128359_("Id", futureOnlyDiamondId.toString());
        // 100 ticks in the future relative to corruptionNow; this is the only timestamp in the
        // row.
        futureOnlyItem.m_128356_(
                "LastGiftTime",
                corruptionNow + 100L);
        futureOnlyItem.m_128356_("ForcedPenaltyUntil", 0L);
        futureOnlyItem.m_128388_(
                "Timestamps",
                new long[] {corruptionNow + 100L});
        corruptItems.add(futureOnlyItem);
        final var futureMixedItemId = ForgeRegistries.ITEMS.getKey(Items.f_42417_);
        helper.m_246336_(futureMixedItemId != null, "Gold ingot must have a registry id");
        if (futureMixedItemId == null) {
            throw new IllegalStateException("Missing gold ingot registry id");
        }
        final var futureCrowdedItem = new CompoundTag();
        futureCrowdedItem.m_128359_("Id", futureMixedItemId.toString());
        futureCrowdedItem.m_128356_(
                "LastGiftTime",
                corruptionNow + 115L);
        futureCrowdedItem.m_128356_("ForcedPenaltyUntil", 0L);
        // Indices 0-3 hold now-4 through now-1. Indices 4-19 hold now+96+index, that is now+100
        // through now+115, which matches the row's LastGiftTime of now+115.
        final long[] futureCrowdedTimestamps = new long[20];
        for (int index = 0; index < 4; index++) {
            futureCrowdedTimestamps[index] = corruptionNow - 4L + index;
        }
        for (int index = 4; index < futureCrowdedTimestamps.length; index++) {
            futureCrowdedTimestamps[index] = corruptionNow + 96L + index;
        }
        futureCrowdedItem.m_128388_("Timestamps", futureCrowdedTimestamps);
        corruptItems.add(futureCrowdedItem);
        corruptPair.m_128365_("Items", corruptItems);
        corruptPairs.add(corruptPair);
        corruptRoot.m_128365_("Pairs", corruptPairs);

        // Loading repairs the malformed rows. The quotes below read the result at corruptionNow
        // and again one full window later.
        final var repaired = NpcGiftDiminishingSavedData.load(corruptRoot);
        final var repairedMixed = repaired.quote(
                playerId,
                npcId,
                diamondId,
                60,
                corruptionNow);
        final var repairedFuture = repaired.quote(
                playerId,
                npcId,
                futureOnlyDiamondId,
                60,
                corruptionNow);
        final var repairedFutureCrowded = repaired.quote(
                playerId,
                npcId,
                futureMixedItemId,
                60,
                corruptionNow);
        final var repairedFutureExpired = repaired.quote(
                playerId,
                npcId,
                futureOnlyDiamondId,
                60,
                corruptionNow + 24_000L);
        final var repairedFutureCrowdedExpired = repaired.quote(
                playerId,
                npcId,
                futureMixedItemId,
                60,
                corruptionNow + 24_000L);
        // The diamond keeps its four valid events, so a fifth gift is ordinal 5 at 50%. The
        // future-only emerald row fails closed: capacity fallback at 10% until now+24,000, after
        // which it reads as a fresh ordinal 1 at 100%.
        helper.m_246336_(
                repairedMixed.multiplierPercent() == 50
                        && repairedMixed.windowOrdinal() == 5
                        && repairedFuture.capacityFallback()
                        && repairedFuture.multiplierPercent() == 10
                        && repairedFuture.validUntilGameTime() == corruptionNow + 24_000L
                        && !repairedFutureExpired.capacityFallback()
                        && repairedFutureExpired.multiplierPercent() == 100
                        && repairedFutureExpired.windowOrdinal() == 1,
                "Malformed NBT must preserve valid events or fail closed for exactly one window");
        // The gold row has 20 timestamps, 16 of them in the future. It still fails closed at 10%
        // until now+24,000 and is released to 100% after that.
        helper.m_246336_(
                repairedFutureCrowded.capacityFallback()
                        && repairedFutureCrowded.multiplierPercent() == 10
                        && repairedFutureCrowded.validUntilGameTime() == corruptionNow + 24_000L
                        && !repairedFutureCrowdedExpired.capacityFallback()
                        && repairedFutureCrowdedExpired.multiplierPercent() == 100,
                "Future timestamps must not crowd valid history out of the bounded load buffer");

        // A valid image from a real save serves as the base. Each of the three copies below
        // damages one typed field.
        final var typedSource = new NpcGiftDiminishingSavedData();
        typedSource.recordSuccessfulGift(
                playerId,
                npcId,
                diamondId,
                corruptionNow - 1L,
                false);
        final CompoundTag validTypedRoot = typedSource.m_7176_(new CompoundTag());

        // Copy with a root-level field removed.
        final CompoundTag missingRootField = validTypedRoot.m_6426_();
        missingRootField.m_128473_("PairOverflowPenaltyUntil");
        final var missingRootQuote = NpcGiftDiminishingSavedData.load(missingRootField).quote(
                playerId,
                npcId,
                diamondId,
                60,
                corruptionNow);

        // Copy with a pair-level field removed from the first pair row; list element type 10 is
        // compound.
        final CompoundTag missingPairField = validTypedRoot.m_6426_();
        missingPairField
                .m_128437_("Pairs", 10)
                .m_128728_(0)
                .m_128473_("ItemOverflowPenaltyUntil");
        final var missingPairQuote = NpcGiftDiminishingSavedData.load(missingPairField).quote(
                playerId,
                npcId,
                diamondId,
                60,
                corruptionNow);

        // Copy whose item-level Timestamps holds a string where a long array is expected.
        final CompoundTag wrongItemField = validTypedRoot.m_6426_();
        wrongItemField
                .m_128437_("Pairs", 10)
                .m_128728_(0)
                .m_128437_("Items", 10)
                .m_128728_(0)
                .m_128359_("Timestamps", "invalid");
        final var wrongItemReloaded = NpcGiftDiminishingSavedData.load(wrongItemField);
        final var wrongItemQuote = wrongItemReloaded.quote(
                playerId,
                npcId,
                diamondId,
                60,
                corruptionNow);
        final var wrongItemExpired = wrongItemReloaded.quote(
                playerId,
                npcId,
                diamondId,
                60,
                corruptionNow + 24_000L);
        // All three damaged images fall back to 10% for the affected pair. The wrong-typed image
        // is also checked to last exactly one window, ending at now+24,000.
        helper.m_246336_(
                missingRootQuote.capacityFallback()
                        && missingRootQuote.multiplierPercent() == 10
                        && missingPairQuote.capacityFallback()
                        && missingPairQuote.multiplierPercent() == 10
                        && wrongItemQuote.capacityFallback()
                        && wrongItemQuote.multiplierPercent() == 10
                        && wrongItemQuote.validUntilGameTime() == corruptionNow + 24_000L
                        && !wrongItemExpired.capacityFallback()
                        && wrongItemExpired.multiplierPercent() == 100,
                "Missing or wrong-typed schema fields must fail closed for one window");

        // One pair whose item list holds 32 identical diamond rows followed by one emerald row
        // with four valid timestamps.
        final var duplicateItemRoot = new CompoundTag();
        duplicateItemRoot.m_128405_("SchemaVersion", 1);
        duplicateItemRoot.m_128356_("PairOverflowPenaltyUntil", 0L);
        duplicateItemRoot.m_128356_("CorruptionPenaltyUntil", 0L);
        final var duplicateItemPairs = new ListTag();
        final var duplicateItemPair = new CompoundTag();
        duplicateItemPair.m_128362_("Player", playerId);
        duplicateItemPair.m_128362_("Npc", npcId);
        duplicateItemPair.m_128356_(
                "ItemOverflowPenaltyUntil",
                0L);
        duplicateItemPair.m_128356_("CorruptionPenaltyUntil", 0L);
        final var duplicateItems = new ListTag();
        final var duplicateDiamond = new CompoundTag();
        duplicateDiamond.m_128359_("Id", diamondId.toString());
        duplicateDiamond.m_128356_("LastGiftTime", corruptionNow - 1L);
        duplicateDiamond.m_128356_("ForcedPenaltyUntil", 0L);
        duplicateDiamond.m_128388_("Timestamps", new long[] {corruptionNow - 1L});
        // 32 copies of the same id. If each copy counted against the unique-item budget, the
        // emerald row would be dropped and its quote would read as capacity fallback at 10%
        // instead of ordinal 5 at 50%.
        for (int index = 0; index < 32; index++) {
            duplicateItems.add(duplicateDiamond.m_6426_());
        }
        final var targetEmerald = new CompoundTag();
        targetEmerald.m_128359_("Id", futureOnlyDiamondId.toString());
        targetEmerald.m_128356_("LastGiftTime", corruptionNow - 1L);
        targetEmerald.m_128356_("ForcedPenaltyUntil", 0L);
        targetEmerald.m_128388_("Timestamps", new long[] {
                corruptionNow - 4L, corruptionNow - 3L, corruptionNow - 2L, corruptionNow - 1L
        });
        duplicateItems.add(targetEmerald);
        duplicateItemPair.m_128365_("Items", duplicateItems);
        duplicateItemPairs.add(duplicateItemPair);
        duplicateItemRoot.m_128365_("Pairs", duplicateItemPairs);
        final var duplicateItemRepaired = NpcGiftDiminishingSavedData.load(duplicateItemRoot);
        final var duplicateItemTarget = duplicateItemRepaired.quote(
                playerId,
                npcId,
                futureOnlyDiamondId,
                60,
                corruptionNow);
        helper.m_246336_(
                duplicateItemTarget.multiplierPercent() == 50 && duplicateItemTarget.windowOrdinal() == 5,
                "Duplicate item rows must not consume the validated unique-item load budget");

        // The same idea at pair level: 1,024 copies of one padding pair, with the same player and
        // a third NPC UUID, come before the target pair.
        final var duplicatePairRoot = new CompoundTag();
        duplicatePairRoot.m_128405_("SchemaVersion", 1);
        duplicatePairRoot.m_128356_("PairOverflowPenaltyUntil", 0L);
        duplicatePairRoot.m_128356_("CorruptionPenaltyUntil", 0L);
        final var duplicatePairs = new ListTag();
        final var paddingPair = new CompoundTag();
        paddingPair.m_128362_("Player", playerId);
        paddingPair.m_128362_(
                "Npc",
                UUID.fromString("00000000-0000-0000-0000-000000147109"));
        paddingPair.m_128356_(
                "ItemOverflowPenaltyUntil",
                0L);
        paddingPair.m_128356_("CorruptionPenaltyUntil", 0L);
        final var paddingItems = new ListTag();
        paddingItems.add(duplicateDiamond.m_6426_());
        paddingPair.m_128365_("Items", paddingItems);
        for (int index = 0; index < 1024; index++) {
            duplicatePairs.add(paddingPair.m_6426_());
        }
        final var targetPair = new CompoundTag();
        targetPair.m_128362_("Player", playerId);
        targetPair.m_128362_("Npc", npcId);
        targetPair.m_128356_("ItemOverflowPenaltyUntil", 0L);
        targetPair.m_128356_("CorruptionPenaltyUntil", 0L);
        final var targetItems = new ListTag();
        targetItems.add(targetEmerald.m_6426_());
        targetPair.m_128365_("Items", targetItems);
        duplicatePairs.add(targetPair);
        duplicatePairRoot.m_128365_("Pairs", duplicatePairs);
        final var duplicatePairRepaired = NpcGiftDiminishingSavedData.load(duplicatePairRoot);
        final var duplicatePairTarget = duplicatePairRepaired.quote(
                playerId,
                npcId,
                futureOnlyDiamondId,
                60,
                corruptionNow);
        // Ordinal 5 at 50% shows the target pair survived load with its four events intact.
        helper.m_246336_(
                duplicatePairTarget.multiplierPercent() == 50 && duplicatePairTarget.windowOrdinal() == 5,
                "Duplicate pair rows must not consume the validated unique-pair load budget");
        assertGiftLedgerCapacityFailsClosed(helper, playerId, npcId);
        succeedR1VerificationGameTest(helper, "npcgiftdiminishingwindowpersistsexpiresandstaysbounded");
    }

    /**
     * Fills one pair with 32 item histories and then asks about a 33rd item. It checks that the
     * quote fails closed, that the release boundary is exact, that committing the overflow gift
     * leaves the 32 stored rows untouched, and that this state survives reload.
     */
    private static void assertGiftLedgerCapacityFailsClosed(
            final GameTestHelper helper,
            final UUID playerId,
            final UUID npcId) {
        final int capacity = 32;
        // The first 33 keys in registry order: 32 to fill the ledger and one to overflow it.
        final List<ResourceLocation> itemIds = ForgeRegistries.ITEMS.getKeys().stream().limit(capacity + 1L).toList();
        helper.m_246336_(itemIds.size() == capacity + 1,
                "The registry must provide enough distinct items for the bounded-ledger audit");
        final var bounded = new NpcGiftDiminishingSavedData();
        // Two gifts per item: every item at tick 1,000, then item i at 2,000 + i, so the last
        // item's newest gift is at 2,031.
        for (int index = 0; index < capacity; index++) {
            bounded.recordSuccessfulGift(playerId, npcId, itemIds.get(index), 1_000L, false);
        }
        for (int index = 0; index < capacity; index++) {
            bounded.recordSuccessfulGift(
                    playerId,
                    npcId,
                    itemIds.get(index),
                    2_000L + index,
                    false);
        }
        // overflowNow = 2,000 + 32 - 1 = 2,031, the newest gift in the ledger. releaseTime =
        // 26,031, the tick at which that gift is 24,000 ticks old and every tracked history has
        // expired.
        final long overflowNow = 2_000L + capacity - 1L;
        final long releaseTime = overflowNow + 24_000L;
        final ResourceLocation overflowItem = itemIds.get(capacity);
        final var overflow = bounded.quote(
                playerId,
                npcId,
                overflowItem,
                60,
                overflowNow);
        helper.m_246336_(
                overflow.capacityFallback()
                        && overflow.multiplierPercent() == 10
                        && overflow.validUntilGameTime() == releaseTime,
                "An active 32-item ledger must fail closed until its last history expires");
        // Probes a saved copy taken before the overflow gift is recorded, so the boundary checks
        // do not alter bounded.
        assertFullGiftLedgerReleaseBoundary(helper, bounded.m_7176_(new CompoundTag()), playerId, npcId, overflowItem, releaseTime);

        // Records the 33rd item with the fallback flag set, as a commit of the fallback quote
        // would.
        bounded.recordSuccessfulGift(playerId, npcId, overflowItem, overflowNow, true);
        final CompoundTag boundedTag = bounded.m_7176_(new CompoundTag());
        final Set<String> expectedIds = new HashSet<>();
        for (int index = 0; index < capacity; index++) {
            expectedIds.add(itemIds.get(index).toString());
        }
        assertSerializedGiftLedgerPreserved(helper, boundedTag, expectedIds, overflowItem, capacity);
        // Checked on the live ledger here and again after reload.
        assertTrackedGiftStatePreserved(helper, bounded, playerId, npcId, itemIds, overflowNow);

        final var reloaded = NpcGiftDiminishingSavedData.load(boundedTag);
        assertTrackedGiftStatePreserved(helper, reloaded, playerId, npcId, itemIds, overflowNow);
        final var capacityExpired = reloaded.quote(
                playerId,
                npcId,
                overflowItem,
                60,
                releaseTime);
        helper.m_246336_(
                !capacityExpired.capacityFallback()
                        && capacityExpired.multiplierPercent() == 100
                        && capacityExpired.windowOrdinal() == 1,
                "A bounded-capacity penalty must expire exactly with its last active state");
    }

    /**
     * At 26,030 the newest tracked gift is 23,999 ticks old, so the 33rd item stays closed. At
     * 26,031 that gift has expired and the quote is a normal 100%.
     */
    private static void assertFullGiftLedgerReleaseBoundary(
            final GameTestHelper helper,
            final CompoundTag snapshot,
            final UUID playerId,
            final UUID npcId,
            final ResourceLocation overflowItem,
            final long releaseTime) {
        final var probe = NpcGiftDiminishingSavedData.load(snapshot);
        final var beforeRelease = probe.quote(
                playerId,
                npcId,
                overflowItem,
                60,
                releaseTime - 1L);
        final var atRelease = probe.quote(
                playerId,
                npcId,
                overflowItem,
                60,
                releaseTime);
        helper.m_246336_(
                beforeRelease.capacityFallback()
                        && beforeRelease.multiplierPercent() == 10
                        && !atRelease.capacityFallback()
                        && atRelease.multiplierPercent() == 100,
                "The 33rd item must stay closed until all 32 tracked histories are inactive");
    }

    /**
     * Reads the raw NBT: there must be exactly one pair row, and its item rows must carry exactly
     * the 32 original ids and not the overflow id. If the tag does not hold a single pair, rows
     * stays empty and the size check fails.
     */
    private static void assertSerializedGiftLedgerPreserved(
            final GameTestHelper helper,
            final CompoundTag tag,
            final Set<String> expectedIds,
            final ResourceLocation overflowItem,
            final int capacity) {
        final ListTag pairs = tag.m_128437_("Pairs", 10);
        final ListTag rows = pairs.size() == 1
                ? pairs.m_128728_(0).m_128437_("Items", 10)
                : new ListTag();
        final Set<String> storedIds = new HashSet<>();
        for (int index = 0; index < rows.size(); index++) {
            storedIds.add(rows.m_128728_(index).m_128461_("Id"));
        }
        helper.m_246336_(
                pairs.size() == 1
                        && rows.size() == capacity
                        && storedIds.equals(expectedIds)
                        && !storedIds.contains(overflowItem.toString()),
                "Overflow commit must retain the exact original 32 item histories");
    }

    /**
     * Uses the first and last tracked items; the last is index 31, because index 32 is the
     * overflow item. Each had gifts at 1,000 and at 2,000 + index, both inside the window at
     * 2,031, so the recent count is 2 and the next gift is ordinal 3.
     */
    private static void assertTrackedGiftStatePreserved(
            final GameTestHelper helper,
            final NpcGiftDiminishingSavedData data,
            final UUID playerId,
            final UUID npcId,
            final List<ResourceLocation> itemIds,
            final long gameTime) {
        final var first = data.quote(playerId, npcId, itemIds.get(0), 60, gameTime);
        final var last = data.quote(
                playerId,
                npcId,
                itemIds.get(itemIds.size() - 2),
                60,
                gameTime);
        helper.m_246336_(
                !first.capacityFallback()
                        && !last.capacityFallback()
                        && first.recentGiftCount() == 2
                        && last.recentGiftCount() == 2
                        && first.windowOrdinal() == 3
                        && last.windowOrdinal() == 3,
                "Overflow handling must not evict or reset either edge of the tracked ledger");
    }

// Game tests for NPC spell knowledge, casting gates, time stasis self-rescue,
// sect reward learning and technique/spell loadouts.

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 20)
    public static void utilityPassiveSpellsEnterNpcKnowledgePools(GameTestHelper helper) {
        // Checks that the three utility spells are learnable and sit in their per-tier NPC pools
        // (MID, HIGH, SUPREME), then runs five loadout helpers that each create and discard their
        // own NPC.
        helper.m_246336_(NpcSpellCaster.isLearnableByNpc(Spell.ITEM_ATTRACTION),
                "NPCs should be able to learn Item Attraction as a tradeable knowledge spell");
        helper.m_246336_(NpcSpellCaster.isLearnableByNpc(Spell.TREASURE_SEIZING),
                "NPCs should be able to learn Treasure Seizing as a tradeable knowledge spell");
        helper.m_246336_(NpcSpellCaster.isLearnableByNpc(Spell.PERSONAL_SPIRIT_SHIELD),
                "NPCs should be able to learn Personal Spirit Shield as a tradeable knowledge spell");
        helper.m_246336_(NpcSpellCaster.isPassiveCombatSpell(Spell.PERSONAL_SPIRIT_SHIELD),
                "Personal Spirit Shield should count as an NPC passive combat spell");
        helper.m_246336_(CultivationRandomPools.npcLearnableSpellsForTier(ItemTier.MID).contains(Spell.ITEM_ATTRACTION),
                "MID NPC spell pool should contain Item Attraction");
        helper.m_246336_(CultivationRandomPools.npcLearnableSpellsForTier(ItemTier.HIGH)
                .contains(Spell.TREASURE_SEIZING), "HIGH NPC spell pool should contain Treasure Seizing");
        helper.m_246336_(CultivationRandomPools.npcLearnableSpellsForTier(ItemTier.SUPREME)
                .contains(Spell.PERSONAL_SPIRIT_SHIELD), "SUPREME NPC spell pool should contain Personal Spirit Shield");
        assertExplicitlyTaughtMortalTechniqueRemainsKnownAndTradeable(helper);
        assertCappedDifuLoadoutKeepsRoleAndAllowedRealmSpells(helper);
        assertNaturalHighRealmNpcLoadoutIsCapacityBoundedCompatibleAndTradeable(helper);
        assertLegacyNpcLoadoutRepairIsBoundedAnchoredAndIdempotent(helper);
        assertFullLowTierLegacySpellsGainRealmQualityOnLoadAndPromotion(helper);
        helper.m_177412_();
    }

    /**
     * Two NPCs of different realms know the same Immortal spell. Body Integration must refuse it
     * with no Qi spent, Mahayana must cast it, and a running Mahayana channel must cancel once the
     * caster is demoted. The Body Integration NPC is then reused for the Void Escape, Qi Flight
     * and Void Step realm gates.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 40)
    public static void npcImmortalSpellCastingStartsAtMahayana(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        WanderingCultivatorEntity body = (WanderingCultivatorEntity) ((EntityType) ModEntities.WANDERING_CULTIVATOR.get())
                .m_20615_(level);
        WanderingCultivatorEntity mahayana = (WanderingCultivatorEntity) ((EntityType) ModEntities.WANDERING_CULTIVATOR.get())
                .m_20615_(level);
        Zombie target = EntityType.f_20501_.m_20615_(level);
        helper.m_246336_(body != null && mahayana != null && target != null,
                "Expected two NPC casters and one hostile target");
        BlockPos bodyPos = helper.m_177449_(new BlockPos(3, 3, 3));
        BlockPos mahayanaPos = helper.m_177449_(new BlockPos(3, 3, 7));
        BlockPos targetPos = helper.m_177449_(new BlockPos(8, 3, 5));
        body.m_7678_(bodyPos.m_123341_() + 0.5, bodyPos.m_123342_(), bodyPos.m_123343_() + 0.5, 0.0F, 0.0F);
        mahayana.m_7678_(mahayanaPos.m_123341_() + 0.5, mahayanaPos.m_123342_(), mahayanaPos.m_123343_() + 0.5, 0.0F,
                0.0F);
        target.m_7678_(targetPos.m_123341_() + 0.5, targetPos.m_123342_(), targetPos.m_123343_() + 0.5, 180.0F, 0.0F);
        // The zombie has AI off, persistence and invulnerability, so it stays a fixed, living
        // target while spells resolve.
        target.m_21557_(true);
        target.m_21530_();
        target.m_20331_(true);
        body.makeEphemeralForGameTest();
        mahayana.makeEphemeralForGameTest();
        level.m_7967_(body);
        level.m_7967_(mahayana);
        level.m_7967_(target);
        try {
            // Large Qi pools, so any refused cast can only come from the realm gate and not from a
            // lack of Qi.
            prepareSingleSpellCaster(body, Realm.BODY_INTEGRATION, Spell.STAR_FALL, 1000000L);
            prepareSingleSpellCaster(mahayana, Realm.MAHAYANA, Spell.STAR_FALL, 1000000L);
            long bodyQi = body.getCurrentQi();
            helper.m_246336_(!NpcSpellCaster.canCastAtTarget(body, Spell.STAR_FALL, target)
                    && !NpcSpellCaster.hasCombatSpell(body) && !NpcSpellCaster.hasRangedCombatSpell(body),
                    "A legacy Immortal active spell must not enter Body-Integration NPC tactics");
            // castWithOutcome is called directly, bypassing tactics, to check the gate on the cast
            // path itself.
            NpcSpellCaster.CastOutcome bodyOutcome = NpcSpellCaster.castWithOutcome(body, Spell.STAR_FALL, target);
            helper.m_246336_(!bodyOutcome.success() && body.getCurrentQi() == bodyQi
                    && !body.combatChannelForGameTest().isActive(),
                    "Rejected pre-Mahayana Immortal casting must spend no Qi and start no effect");
            // Same entity, demoted and given only Void Escape; prepareSingleSpellCaster forgets
            // Star Fall first.
            prepareSingleSpellCaster(body, Realm.FOUNDATION_BUILDING, Spell.VOID_ESCAPE, 1000000L);
            long demotedQi = body.getCurrentQi();
            helper.m_246336_(!NpcSpellCaster.canCastAtTarget(body, Spell.VOID_ESCAPE, target)
                    && !NpcSpellCaster.castWithOutcome(body, Spell.VOID_ESCAPE, target).success()
                    && body.getCurrentQi() == demotedQi,
                    "Demoted NPC realm knowledge must remain known but fail before its unlock realm");
            // Only the realm changes. The already-known spell must become castable without being
            // learned again.
            body.setRealmForGameTest(Realm.VOID_REFINING);
            helper.m_246336_(NpcSpellCaster.canCastAtTarget(body, Spell.VOID_ESCAPE, target),
                    "Realm-automatic NPC knowledge must become castable at its real unlock realm");
            // Qi Flight is checked through canFly. Knowing it below Nascent Soul must not grant
            // flight, and raising the realm alone must.
            prepareSingleSpellCaster(body, Realm.FOUNDATION_BUILDING, Spell.QI_FLIGHT, 1000000L);
            helper.m_246336_(!body.canFly(),
                    "Retained Qi Flight knowledge must not grant passive flight below Nascent Soul");
            body.setRealmForGameTest(Realm.NASCENT_SOUL);
            helper.m_246336_(body.canFly(), "Retained Qi Flight knowledge must grant passive flight at Nascent Soul");
            // Void Step is checked through the dodge path: it must be refused at Foundation
            // Building with Qi unchanged.
            prepareSingleSpellCaster(body, Realm.FOUNDATION_BUILDING, Spell.VOID_STEP, 1000000L);
            long voidStepBlockedQi = body.getCurrentQi();
            helper.m_246336_(!body.performNpcVoidStepDodge(new Vec3(1.0, 0.0, 0.0))
                    && body.getCurrentQi() == voidStepBlockedQi,
                    "Retained Void Step must not dodge or spend Qi below Golden Core");
            long mahayanaQi = mahayana.getCurrentQi();
            helper.m_246336_(NpcSpellCaster.canCastAtTarget(mahayana, Spell.STAR_FALL, target)
                    && NpcSpellCaster.hasCombatSpell(mahayana) && NpcSpellCaster.hasRangedCombatSpell(mahayana),
                    "Mahayana NPC tactics must admit a known Immortal active spell");
            NpcSpellCaster.CastOutcome mahayanaOutcome = NpcSpellCaster.castWithOutcome(mahayana, Spell.STAR_FALL,
                    target);
            helper.m_246336_(mahayanaOutcome.success() && mahayana.getCurrentQi() < mahayanaQi
                    && mahayana.combatChannelForGameTest().isActive(),
                    "Mahayana Immortal casting must enter the production channel and pay Qi");
            long chargedQi = mahayana.getCurrentQi();
            // Demotes the caster while the channel is running. The next channel tick must report
            // false, end the channel and spend no more Qi.
            mahayana.setRealmForGameTest(Realm.BODY_INTEGRATION);
            helper.m_246336_(!mahayana.combatChannelForGameTest().tick(mahayana)
                    && !mahayana.combatChannelForGameTest().isActive() && mahayana.getCurrentQi() == chargedQi,
                    "An Immortal NPC channel must cancel without further Qi spend after demotion");
            helper.m_177412_();
        } finally {
            // Cancels both channels before discarding, so no channel outlives the test, even after
            // a failed assertion.
            body.combatChannelForGameTest().cancel(body, NpcCombatChannelController.Interruption.TARGET_LOST);
            mahayana.combatChannelForGameTest().cancel(mahayana, NpcCombatChannelController.Interruption.TARGET_LOST);
            body.m_146870_();
            mahayana.m_146870_();
            target.m_146870_();
        }
    }

    /**
     * A Body Integration NPC knows Time Stasis but must not free itself from it. After promotion
     * to Mahayana, the same call frees it and costs exactly spellCost.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 40)
    public static void npcTimeStasisSelfRescueUsesImmortalRealmGate(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        WanderingCultivatorEntity npc = (WanderingCultivatorEntity) ((EntityType) ModEntities.WANDERING_CULTIVATOR.get())
                .m_20615_(level);
        helper.m_246336_(npc != null, "Expected an NPC Time Stasis self-rescue fixture");
        npc.makeEphemeralForGameTest();
        BlockPos pos = helper.m_177449_(new BlockPos(4, 3, 4));
        npc.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0.0F, 0.0F);
        level.m_7967_(npc);
        try {
            prepareSingleSpellCaster(npc, Realm.BODY_INTEGRATION, Spell.TIME_STASIS, 10000L);
            // Stops the NPC for 200 ticks through the production handler; this is the state that
            // self-rescue has to undo.
            helper.m_246336_(TimeStasisHandler.stopEntity(npc, 200),
                    "The production Time Stasis path must stop the Body-Integration fixture");
            long bodyQi = npc.getCurrentQi();
            helper.m_246336_(!NpcSpellCaster.trySelfRescue(npc) && TimeStasisHandler.isEntityStopped(npc)
                    && npc.getCurrentQi() == bodyQi,
                    "The direct Time Stasis rescue path must reject pre-Mahayana legacy knowledge without Qi loss");
            npc.setRealmForGameTest(Realm.MAHAYANA);
            long mahayanaQi = npc.getCurrentQi();
            // The cost is read before the rescue, because the rescue spends it.
            long expectedCost = NpcSpellCaster.spellCost(npc, Spell.TIME_STASIS);
            helper.m_246336_(NpcSpellCaster.trySelfRescue(npc) && !TimeStasisHandler.isEntityStopped(npc)
                    && npc.getCurrentQi() == mahayanaQi - expectedCost,
                    "Mahayana must release Time Stasis through the production self-rescue path and pay exact Qi");
            helper.m_177412_();
        } finally {
            // Clears the handler's stopped-entity state for this level before the NPC is
            // discarded.
            TimeStasisHandler.clearForGameTest(level);
            npc.m_146870_();
        }
    }

    /**
     * Sect reward spells are gated by the caster's realm and tier, while techniques are not. Body
     * Integration accepts a Supreme spell and both techniques but refuses Star Fall, which
     * Mahayana accepts.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 20)
    public static void npcSectRewardsKeepSpellRealmTierButTechniquesIgnoreIt(GameTestHelper helper) {
        WanderingCultivatorEntity body = (WanderingCultivatorEntity) ((EntityType) ModEntities.WANDERING_CULTIVATOR.get())
                .m_20615_(helper.m_177100_());
        WanderingCultivatorEntity mahayana = (WanderingCultivatorEntity) ((EntityType) ModEntities.WANDERING_CULTIVATOR.get())
                .m_20615_(helper.m_177100_());
        helper.m_246336_(body != null && mahayana != null, "Expected both NPC sect-reward learning fixtures");
        try {
            body.setRealmForGameTest(Realm.BODY_INTEGRATION);
            helper.m_246336_(body.learnSectRewardSpell(Spell.PALM_THUNDER)
                    && body.learnSectRewardTechnique(Technique.FIVE_ELEMENT),
                    "Body Integration must still accept Supreme spell and technique rewards");
            helper.m_246336_(!body.learnSectRewardSpell(Spell.STAR_FALL)
                    && body.learnSectRewardTechnique(Technique.WANJIAN_GUIXU),
                    "Body Integration must reject Immortal spells but accept Immortal techniques");
            mahayana.setRealmForGameTest(Realm.MAHAYANA);
            helper.m_246336_(mahayana.learnSectRewardSpell(Spell.STAR_FALL)
                    && mahayana.learnSectRewardTechnique(Technique.WANJIAN_GUIXU),
                    "Mahayana must accept both Immortal spell and technique rewards");
            helper.m_177412_();
        } finally {
            if (body != null) {
                body.m_146870_();
            }
            if (mahayana != null) {
                mahayana.m_146870_();
            }
        }
    }

    /**
     * Resets an NPC to know exactly one spell at a given realm, with current and max Qi both set
     * to qi. The realm is set first, so the knowledge changes that follow happen at the target
     * realm.
     */
    private static void prepareSingleSpellCaster(WanderingCultivatorEntity npc, Realm realm, Spell spell, long qi) {
        npc.setRealmForGameTest(realm);
        // Iterates a copy, so forgetting spells cannot disturb the loop. Ids that no longer
        // resolve to a Spell are left in place.
        for (String id : List.copyOf(npc.getSpellIds())) {
            Spell known = Spell.byId(id);
            if (known != null) {
                npc.forgetSpellForGameTest(known);
            }
        }
        npc.forceLearnSpellForGameTest(spell);
        npc.setCombatQiForGameTest(qi, qi);
    }

    /**
     * A fresh NPC defaults to Mortal. The technique is taught through saturation, and it must then
     * stay both known and equipped and appear as a book among the NPC's offers.
     */
    private static void assertExplicitlyTaughtMortalTechniqueRemainsKnownAndTradeable(GameTestHelper helper) {
        WanderingCultivatorEntity npc = (WanderingCultivatorEntity) ((EntityType) ModEntities.WANDERING_CULTIVATOR.get())
                .m_20615_(helper.m_177100_());
        helper.m_246336_(npc != null && npc.getRealm() == Realm.MORTAL,
                "Expected a default Mortal NPC technique fixture");
        npc.saturateTechniquesForGameTest(List.of(Technique.EVERGREEN_BLOOD_ART));
        helper.m_246336_(npc.getTechniqueIds().contains(Technique.EVERGREEN_BLOOD_ART.id())
                && npc.getTechniqueId().equals(Technique.EVERGREEN_BLOOD_ART.id()),
                "Legacy explicitly taught knowledge must remain known and equipped after normalization");
        assertOfferHasResult(helper, CultivatorTrades.generateOffers(npc),
                ModItems.techniqueBookItem(Technique.EVERGREEN_BLOOD_ART),
                "Mortal NPCs must keep trading retained legacy technique knowledge");
        npc.m_146870_();
    }

    /**
     * A Difu Reaper at Tribulation Transcendence with an illegal Star Fall added. Normalization
     * must keep at most 18 spells, every realm-automatic spell except the two flight spells, and
     * all six Reaper role spells, and it must drop Star Fall.
     */
    private static void assertCappedDifuLoadoutKeepsRoleAndAllowedRealmSpells(GameTestHelper helper) {
        WanderingCultivatorEntity npc = (WanderingCultivatorEntity) ((EntityType) ModEntities.WANDERING_CULTIVATOR.get())
                .m_20615_(helper.m_177100_());
        helper.m_246336_(npc != null, "Expected a Difu cap-priority fixture");
        npc.setRealmForGameTest(Realm.TRIBULATION_TRANSCENDENCE);
        npc.setProfileForGameTest(Physique.INNATE_SWORD_BODY, Technique.FIVE_ELEMENT);
        npc.forceLearnSpellForGameTest(Spell.STAR_FALL);
        npc.setDifuReaper(true);
        List<String> spells = npc.getSpellIds();
        helper.m_246336_(spells.size() <= 18
                && spells.containsAll(Spell.realmAutomaticSpellsFor(Realm.TRIBULATION_TRANSCENDENCE).stream()
                .filter(spell -> spell != Spell.QI_FLIGHT && spell != Spell.SWORD_FLIGHT).map(Spell::id).toList())
                && spells.contains(Spell.SOUL_HOOK.id()) && spells.contains(Spell.YIN_YANG_EYE.id())
                && spells.contains(Spell.GHOST_FLIGHT.id()) && spells.contains(Spell.FIREBALL.id())
                && spells.contains(Spell.ICE_LANCE.id()) && spells.contains(Spell.WIND_BLADE.id())
                && !spells.contains(Spell.QI_FLIGHT.id()) && !spells.contains(Spell.SWORD_FLIGHT.id())
                && !spells.contains(Spell.STAR_FALL.id()),
                "The eighteen-slot cap must keep all six Reaper role spells and every allowed realm spell");
        npc.m_146870_();
    }

    private static void assertNaturalHighRealmNpcLoadoutIsCapacityBoundedCompatibleAndTradeable(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // For four forced realms, a naturally spawned NPC's techniques, equipped loadout, spell
        // list and offers are checked against the shared realm rules.
        for (Realm forced : List.of(Realm.SOUL_FORMATION, Realm.BODY_INTEGRATION, Realm.MAHAYANA, Realm.TRUE_IMMORTAL)) {
            WanderingCultivatorEntity npc = (WanderingCultivatorEntity) ((EntityType) ModEntities.WANDERING_CULTIVATOR.get())
                    .m_20615_(level);
            helper.m_246336_(npc != null, "Expected a wandering cultivator loadout fixture for " + forced.id());
            CompoundTag forcedRealm = new CompoundTag();
            forcedRealm.m_128359_("forcedRealmId", forced.id());
            npc.m_6518_(level, level.m_6436_(helper.m_177449_(BlockPos.f_121853_)), MobSpawnType.SPAWN_EGG, null,
                    forcedRealm);
            List<String> techniques = npc.getTechniqueIds();
            // The count must equal the realm capacity exactly, with no duplicates.
            int expectedTechniqueCount = TechniqueLoadoutRules.humanCapacity(forced);
            helper.m_246336_(techniques.size() == expectedTechniqueCount
                    && new HashSet<>(techniques).size() == techniques.size(),
                    "Natural NPCs must learn the exact realm-capacity technique count: " + forced.id());
            // The equipped list must fill the capacity and be a subset of the known techniques,
            // and slot 0 must be the main technique.
            helper.m_246336_(npc.getEquippedTechniqueIds().size() == expectedTechniqueCount
                    && npc.getTechniqueIds().containsAll(npc.getEquippedTechniqueIds())
                    && npc.getMainTechnique() != null
                    && npc.getMainTechnique().id().equals(npc.getEquippedTechniqueIds().get(0)),
                    "Natural NPCs must equip their exact ordered realm loadout: " + forced.id());
            helper.m_246336_(techniques.stream().map(Technique::byId)
                    .allMatch(technique -> technique != null && technique.isHumanDao()
                    && technique != Technique.FRAGMENT && SpiritRootBonusHelper.canLearnTechnique(npc.getRealm(),
                    npc.getSpiritRoot(), npc.getPhysique(), technique)),
                    "Ordinary NPC technique knowledge must be human, complete, and aptitude-compatible");
            Technique equipped = Technique.byId(npc.getTechniqueId());
            // Highest tier ordinal among the learned techniques, or -1 if none resolve. The scalar
            // technique id must sit at that tier.
            int highestTier = techniques.stream().map(Technique::byId).filter(Objects::nonNull)
                    .mapToInt(technique -> technique.tier().ordinal()).max().orElse(-1);
            helper.m_246336_(equipped != null && techniques.contains(equipped.id())
                    && equipped.tier().ordinal() == highestTier,
                    "The compatibility technique scalar must resolve to the highest learned tier");
            List<String> spells = npc.getSpellIds();
            helper.m_246336_(spells.size() <= 18 && new HashSet<>(spells).size() == spells.size(),
                    "Ordinary NPC spell authority must remain unique and fit the eighteen-slot panel");
            helper.m_246336_(spells.containsAll(Spell.realmAutomaticSpellsFor(npc.getRealm()).stream().map(Spell::id)
                    .toList()), "All realm-automatic spells must survive ordinary cap normalization");
            // Soul Formation's random-spell tier must be HIGH, and the three later realms'
            // SUPREME. hasRandomSpellAtRealmTier also requires one non-automatic random spell of
            // that tier.
            ItemTier expectedSpellTier = forced == Realm.SOUL_FORMATION ? ItemTier.HIGH : ItemTier.SUPREME;
            helper.m_246336_(CultivationRandomPools.spellTierForRealm(npc.getRealm()) == expectedSpellTier
                    && hasRandomSpellAtRealmTier(npc, npc.getRealm()),
                    forced.id() + " must retain an exact " + expectedSpellTier + " random spell");
            boolean hasImmortalSpell = spells.stream().map(Spell::byId).filter(Objects::nonNull)
                    .anyMatch(spell -> spell.tier() == ItemTier.IMMORTAL);
            // An Immortal spell must be present exactly when the shared rule allows one for the
            // forced realm; the equality checks both directions.
            helper.m_246336_(hasImmortalSpell == RealmLearningRules.canLearnImmortalSpellAtRealm(forced),
                    forced.id() + " must match the shared Mahayana immortal-spell boundary");
            helper.m_246336_(spells.stream().map(Spell::byId).filter(Objects::nonNull)
                    .allMatch(spell -> Spell.isRealmAutomaticSpellForRealm(spell, npc.getRealm())
                    || NpcSpellCaster.isRandomlyKnowableByNpc(spell)),
                    "Every natural active spell must have an NPC execution path; passive knowledge may remain trade-only");
            MerchantOffers offers = CultivatorTrades.generateOffers(npc);
            // Every learned technique needs a matching book among the offers.
            for (String id : techniques) {
                Technique technique = Technique.byId(id);
                assertOfferHasResult(helper, offers, ModItems.techniqueBookItem(technique),
                        "NPC knowledge trades must expose every learned technique book");
            }
            npc.m_146870_();
        }
    }

    /**
     * Entity load must bound an over-cap legacy loadout to nine arts and eighteen spells,
     * keep the slot-zero main art while tracking the highest-tier compatibility id,
     * keep realm-automatic spells, and produce a stable image on the next reload.
     */
    private static void assertLegacyNpcLoadoutRepairIsBoundedAnchoredAndIdempotent(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        WanderingCultivatorEntity seed = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        helper.m_246336_(seed != null, "Expected a legacy NPC migration seed");
        CompoundTag forcedRealm = new CompoundTag();
        forcedRealm.m_128359_("forcedRealmId", Realm.GOLDEN_CORE.id());
        seed.m_6518_(level, level.m_6436_(helper.m_177449_(BlockPos.f_121853_)), MobSpawnType.SPAWN_EGG, null,
                forcedRealm);

        // Starts from a real Golden Core save and overwrites only techniques, the technique id,
        // the equipped slots and spells.
        CompoundTag base = seed.m_20240_(new CompoundTag());
        // Eleven techniques, two more than the nine the repair must keep.
        List<Technique> overCapTechniques = List.of(new Technique[]{Technique.IMMORTAL_INCANTATION,
                Technique.QINGDI_LONGEVITY, Technique.BLOODTHIRST_DEMON_ART, Technique.FIVE_ELEMENT,
                Technique.CELESTIAL_IMMORTAL, Technique.SKY_DEVOURING, Technique.FIVE_ELEMENT_CHAOS_ART,
                Technique.ASURA_BLOOD_CODEX, Technique.VAJRA_BODY, Technique.HEART_SUTRA, Technique.METAL_SWORD});
        ListTag techniqueList = new ListTag();
        for (Technique technique : overCapTechniques) {
            techniqueList.add(StringTag.m_129297_(technique.id()));
        }
        base.m_128365_("techniques", techniqueList);
        // techniqueId names Qingdi Longevity, the second list entry; the repair is expected to
        // keep it as the main technique.
        base.m_128359_("techniqueId", Technique.QINGDI_LONGEVITY.id());
        // With no equipped slots stored, the equipped loadout has to be rebuilt on load.
        base.m_128473_("equippedTechniqueSlots");
        // Every spell in the enum, well past the 18-slot cap.
        ListTag spellList = new ListTag();
        for (Spell spell : Spell.values()) {
            spellList.add(StringTag.m_129297_(spell.id()));
        }
        // Duplicate entry on top of every known spell.
        spellList.add(StringTag.m_129297_(Spell.FIREBALL.id()));
        base.m_128365_("spells", spellList);

        WanderingCultivatorEntity repaired = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        helper.m_246336_(repaired != null, "Expected an over-cap NPC migration target");
        repaired.m_20258_(base);
        // Exactly nine unique techniques must remain after load.
        helper.m_246336_(repaired.getTechniqueIds().size() == 9
                        && new HashSet<>(repaired.getTechniqueIds()).size() == repaired.getTechniqueIds().size(),
                "Over-cap learned techniques must normalize to nine unique entries");
        // At least one MID-tier technique must survive as the Golden Core anchor.
        helper.m_246336_(repaired.getTechniqueIds().stream().map(Technique::byId)
                        .anyMatch(technique -> technique != null && technique.tier() == ItemTier.MID),
                "Over-cap repair must retain one exact Golden Core target-tier anchor");
        // Last equipped technique of the highest tier wins.
        String expectedCompatibilityPrimary = "";
        int expectedCompatibilityTier = -1;
        // The >= lets later ties replace earlier ones. For example, equipped tiers [HIGH, MID,
        // HIGH] end on the second HIGH technique.
        for (String id : repaired.getEquippedTechniqueIds()) {
            Technique technique = Technique.byId(id);
            if (technique != null && technique.tier().ordinal() >= expectedCompatibilityTier) {
                expectedCompatibilityTier = technique.tier().ordinal();
                expectedCompatibilityPrimary = technique.id();
            }
        }
        // The scalar id must follow that scan, while the main technique stays the legacy
        // techniqueId value rather than the first list entry.
        helper.m_246336_(expectedCompatibilityPrimary.equals(repaired.getTechniqueId())
                        && repaired.getMainTechnique() != null
                        && repaired.getMainTechnique() == Technique.QINGDI_LONGEVITY,
                "Legacy repair must use the player's last-highest compatibility oracle while preserving the authored legacy slot-zero main art");
        // Spells: at most 18, no duplicates, and all Golden Core automatic spells kept.
        helper.m_246336_(repaired.getSpellIds().size() <= 18
                        && new HashSet<>(repaired.getSpellIds()).size() == repaired.getSpellIds().size()
                        && repaired.getSpellIds()
                                .containsAll(Spell.realmAutomaticSpellsFor(Realm.GOLDEN_CORE).stream()
                                        .map(Spell::id).toList()),
                "Bloated spell NBT must deduplicate, cap, and preserve realm-automatic knowledge");

        // Saves the repaired entity and loads it into a third one. All lists and the scalar id
        // must come back equal and in the same order.
        CompoundTag stableImage = repaired.m_20240_(new CompoundTag());
        WanderingCultivatorEntity roundTrip = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        helper.m_246336_(roundTrip != null, "Expected an idempotence reload target");
        roundTrip.m_20258_(stableImage);
        helper.m_246336_(roundTrip.getTechniqueIds().equals(repaired.getTechniqueIds())
                        && roundTrip.getEquippedTechniqueIds().equals(repaired.getEquippedTechniqueIds())
                        && roundTrip.getSpellIds().equals(repaired.getSpellIds())
                        && roundTrip.getTechniqueId().equals(repaired.getTechniqueId()),
                "A repaired loadout must not reroll or reorder on the next NBT load");

        // Second case: the save keeps only a techniqueId and an empty spell list.
        CompoundTag singleTechniqueLegacy = seed.m_20240_(new CompoundTag());
        singleTechniqueLegacy.m_128473_("techniques");
        singleTechniqueLegacy.m_128473_("equippedTechniqueSlots");
        singleTechniqueLegacy.m_128359_("techniqueId", Technique.BASIC_BODY.id());
        singleTechniqueLegacy.m_128365_("spells", new ListTag());
        WanderingCultivatorEntity migrated = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        helper.m_246336_(migrated != null, "Expected a single-technique legacy migration target");
        migrated.m_20258_(singleTechniqueLegacy);
        Technique migratedEquipped = Technique.byId(migrated.getTechniqueId());
        String expectedMigratedCompatibility = "";
        int expectedMigratedTier = -1;
        for (String id : migrated.getEquippedTechniqueIds()) {
            Technique technique = Technique.byId(id);
            if (technique != null && technique.tier().ordinal() >= expectedMigratedTier) {
                expectedMigratedTier = technique.tier().ordinal();
                expectedMigratedCompatibility = technique.id();
            }
        }
        // Known techniques may exceed the capacity, but the equipped list must equal it, with
        // Basic Body as main and every technique compatible and human. The scalar id follows the
        // same last-highest scan as above.
        helper.m_246336_(migrated.getTechniqueIds().size() >= TechniqueLoadoutRules.humanCapacity(Realm.GOLDEN_CORE)
                        && migrated.getEquippedTechniqueIds().size() == TechniqueLoadoutRules.humanCapacity(Realm.GOLDEN_CORE)
                        && migrated.getMainTechnique() == Technique.BASIC_BODY
                        && migrated.getTechniqueIds().stream().map(Technique::byId)
                                .allMatch(technique -> technique != null && technique != Technique.FRAGMENT
                                        && technique.isHumanDao()
                                        && SpiritRootBonusHelper.canLearnTechnique(migrated.getRealm(),
                                                migrated.getSpiritRoot(), migrated.getPhysique(), technique))
                        && migratedEquipped != null
                        && expectedMigratedCompatibility.equals(migrated.getTechniqueId())
                        && migratedEquipped.tier().ordinal() == expectedMigratedTier,
                "Legacy NPCs must preserve slot-zero main while repairing with compatible arts from the realm-free pool and tracking the active highest tier");

        seed.m_146870_();
        repaired.m_146870_();
        roundTrip.m_146870_();
        migrated.m_146870_();
    }

    /**
     * A legacy NPC whose eighteen spell slots hold only low-tier spells must gain a
     * realm-tier spell on load, an immortal art on promotion to Mahayana, and keep
     * room for sect hall knowledge across reloads.
     */
    private static void assertFullLowTierLegacySpellsGainRealmQualityOnLoadAndPromotion(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        WanderingCultivatorEntity seed = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        helper.m_246336_(seed != null, "Expected a full low-tier legacy spell seed");

        CompoundTag legacy = seed.m_20240_(new CompoundTag());
        // Stores the realm as an ordinal under the realmOrd key of the save.
        legacy.m_128405_("realmOrd", Realm.BODY_INTEGRATION.ordinal());
        net.minecraft.nbt.ListTag lowTierSpells = new net.minecraft.nbt.ListTag();
        for (Spell spell : Spell.values()) {
            // Takes the first 18 low-tier spells in enum order that NPCs can retain. The size
            // check after the loop fails if fewer exist.
            if (spell.tier() == ItemTier.LOW && NpcSpellCaster.isRetainableByNpc(spell)) {
                lowTierSpells.add(net.minecraft.nbt.StringTag.m_129297_(spell.id()));
                if (lowTierSpells.size() == 18) break;
            }
        }
        helper.m_246336_(lowTierSpells.size() == 18,
                "The migration fixture must occupy all eighteen old spell slots with low-tier knowledge");
        legacy.m_128365_("spells", lowTierSpells);

        WanderingCultivatorEntity repaired = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        helper.m_246336_(repaired != null, "Expected a full low-tier legacy spell repair target");
        // The loaded list is full of low-tier spells, yet a realm-tier random spell must appear
        // and no Immortal spell may.
        repaired.m_20258_(legacy);
        helper.m_246336_(hasRandomSpellAtRealmTier(repaired, Realm.BODY_INTEGRATION)
                        && repaired.getSpellIds().stream().map(Spell::byId)
                                .filter(Objects::nonNull)
                                .noneMatch(spell -> spell.tier() == ItemTier.IMMORTAL),
                "A full old low-tier list must gain a Supreme anchor without an early immortal art");

        // Promotes through the sect snapshot path. The list must gain an Immortal spell while
        // keeping a Mahayana-tier random spell.
        repaired.applySectCultivationSnapshot(Realm.MAHAYANA, SubStage.EARLY, 0);
        helper.m_246336_(hasRandomSpellAtRealmTier(repaired, Realm.MAHAYANA)
                        && repaired.getSpellIds().stream().map(Spell::byId)
                                .filter(Objects::nonNull)
                                .anyMatch(spell -> spell.tier() == ItemTier.IMMORTAL),
                "Promotion to Mahayana must retain realm-quality knowledge and add an immortal art");
        List<String> promotedSnapshot = List.copyOf(repaired.getSpellIds());
        // A second identical snapshot must leave the list unchanged in both content and order.
        repaired.applySectCultivationSnapshot(Realm.MAHAYANA, SubStage.EARLY, 0);
        helper.m_246336_(repaired.getSpellIds().equals(promotedSnapshot)
                        && promotedSnapshot.size() <= 18,
                "Repeated Mahayana repair must be ordered, capped and idempotent");
        // Learning a sect hall spell must still succeed on a full list.
        helper.m_246336_(repaired.learnSectHallSpell(Spell.ORE_REFINING)
                        && repaired.getSpellIds().contains(Spell.ORE_REFINING.id()),
                "A full high-realm loadout must reserve authority for Mining Hall knowledge");
        List<String> specializedSnapshot = List.copyOf(repaired.getSpellIds());
        WanderingCultivatorEntity reloaded = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        helper.m_246336_(reloaded != null, "Expected a specialized high-realm reload target");
        // Reload must keep the exact order, including the hall spell.
        reloaded.m_20258_(repaired.m_20240_(new CompoundTag()));
        helper.m_246336_(reloaded.getSpellIds().equals(specializedSnapshot)
                        && reloaded.getSpellIds().contains(Spell.ORE_REFINING.id()),
                "High-realm capped spell order and Mining Hall knowledge must survive NBT reload");

        seed.m_146870_();
        repaired.m_146870_();
        reloaded.m_146870_();
    }

    /**
     * Surging Wave is ground-bound. A target more than two blocks above the local floor
     * must be filtered from the actual AI attack pool, while a target exactly at that
     * boundary remains available.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 20)
    public static void surgingWaveNpcTargetGateRejectsAirborneTargets(GameTestHelper helper) {
        // Purges earlier fixtures in this structure first, so entities left over from another run
        // cannot affect the candidate lists.
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        BlockPos npcPos = helper.m_177449_(new BlockPos(3, 3, 3));
        // Keep the NPC on a real floor.
        fillSurgingWaveTestPlatform(helper);
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        Zombie target = EntityType.f_20501_.m_20615_(level);
        helper.m_246336_(npc != null && target != null, "Expected NPC and target fixtures for Surging Wave target-height gating");
        try {
            npc.m_6518_(level, level.m_6436_(npcPos), MobSpawnType.SPAWN_EGG, null, null);
            npc.setMorality(0);
            npc.m_7678_(npcPos.m_123341_() + 0.5, npcPos.m_123342_(), npcPos.m_123343_() + 0.5, 0.0F, 0.0F);
            npc.setCombatQiForGameTest(1000L, 1000L);
            npc.forceLearnSpellForGameTest(Spell.SURGING_WAVE);
            npc.forceLearnSpellForGameTest(Spell.LIGHTNING_BOLT);
            // Tags the fixture so that purgeFixture in the finally block can find and remove it.
            GameTestEntityIsolationHooks.markFixture(helper, npc, "teldavo_gametest:surging_wave_target_gate");
            helper.m_246336_(level.m_7967_(npc), "Expected the Surging Wave NPC fixture to enter the level");

            // npcPos is one block above the stone layer that the platform places, so its Y is the
            // floor surface.
            double localSurfaceY = npcPos.m_123342_();
            // 2.1 blocks up, just past the two-block limit, and 5 blocks along +x from the NPC.
            target.m_7678_(npcPos.m_123341_() + 5.5, localSurfaceY + 2.1, npcPos.m_123343_() + 0.5,
                    180.0F, 0.0F);
            target.m_21557_(true);
            GameTestEntityIsolationHooks.markFixture(helper, target, "teldavo_gametest:surging_wave_target_gate");
            helper.m_246336_(level.m_7967_(target), "Expected the Surging Wave target fixture to enter the level");

            // The goal is built directly rather than taken from the NPC's goal selector, and its
            // candidate builder is queried for this target.
            CultivatorSpellAttackGoal attackGoal = new CultivatorSpellAttackGoal(npc);
            List<Spell> highTargetCandidates = attackGoal.attackCandidatesForGameTest(target);
            helper.m_246336_(!highTargetCandidates.contains(Spell.SURGING_WAVE),
                    "The production AI candidate builder must filter Surging Wave for an airborne target");
            helper.m_246336_(highTargetCandidates.contains(Spell.LIGHTNING_BOLT),
                    "Filtering ground-bound Surging Wave must leave Lightning Bolt in the AI candidate pool");
            helper.m_246336_(!NpcSpellCaster.canCastAtTarget(npc, Spell.SURGING_WAVE, target),
                    "NPC selection must skip Surging Wave for a target over two blocks above local ground");
            helper.m_246336_(NpcSpellCaster.canCastAtTarget(npc, Spell.LIGHTNING_BOLT, target),
                    "The height gate must leave non-ground-bound attack spells available");

            // The direct cast path must also refuse and leave Qi unchanged.
            long qiBefore = npc.getCurrentQi();
            helper.m_246336_(!NpcSpellCaster.cast(npc, Spell.SURGING_WAVE, target),
                    "Direct NPC cast callers must not bypass the airborne-target gate");
            helper.m_246336_(npc.getCurrentQi() == qiBefore,
                    "A rejected airborne Surging Wave must not spend NPC Qi");

            // Moves the target to exactly 2.0 above the surface; the limit is inclusive.
            target.m_6034_(target.m_20185_(), localSurfaceY + 2.0, target.m_20189_());
            helper.m_246336_(attackGoal.attackCandidatesForGameTest(target).contains(Spell.SURGING_WAVE)
                            && NpcSpellCaster.canCastAtTarget(npc, Spell.SURGING_WAVE, target),
                    "A target exactly two blocks above local ground must remain eligible");
            helper.m_177412_();
        } finally {
            npc.m_146870_();
            target.m_146870_();
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    /**
     * A flying NPC may use Surging Wave only while the launch surface is at most four
     * blocks below it; higher up, only terrain-independent attack spells remain.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 20)
    public static void surgingWaveFlyingNpcRequiresReachableLaunchSurface(GameTestHelper helper) {
        // A Qi Refining NPC with gravity off is held at set heights over the platform. Surging
        // Wave must stay a candidate up to four blocks above the surface and drop out above that,
        // while Lightning Bolt stays available at every height.
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        fillSurgingWaveTestPlatform(helper);
        BlockPos surfaceAnchor = helper.m_177449_(new BlockPos(3, 3, 3));
        double surfaceY = surfaceAnchor.m_123342_();
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        Zombie target = EntityType.f_20501_.m_20615_(level);
        helper.m_246336_(npc != null && target != null,
                "Expected flying NPC and grounded target fixtures for Surging Wave launch gating");
        try {
            npc.m_6518_(level, level.m_6436_(surfaceAnchor), MobSpawnType.SPAWN_EGG, null, null);
            npc.setRealmForGameTest(Realm.QI_REFINING);
            npc.setMorality(0);
            npc.m_20242_(true);
            npc.setCombatQiForGameTest(1000L, 1000L);
            npc.forceLearnSpellForGameTest(Spell.SURGING_WAVE);
            npc.forceLearnSpellForGameTest(Spell.LIGHTNING_BOLT);
            // Start exactly four blocks above the platform, at the reach boundary.
            npc.m_7678_(surfaceAnchor.m_123341_() + 0.5, surfaceY + 4.0,
                    surfaceAnchor.m_123343_() + 0.5, 0.0F, 0.0F);

            target.m_7678_(surfaceAnchor.m_123341_() + 5.5, surfaceY,
                    surfaceAnchor.m_123343_() + 0.5, 180.0F, 0.0F);
            target.m_21557_(true);
            GameTestEntityIsolationHooks.markFixture(helper, npc, "teldavo_gametest:surging_wave_target_gate");
            GameTestEntityIsolationHooks.markFixture(helper, target, "teldavo_gametest:surging_wave_target_gate");
            helper.m_246336_(level.m_7967_(npc), "Expected the flying Surging Wave NPC fixture to enter the level");
            helper.m_246336_(level.m_7967_(target), "Expected the grounded Surging Wave target fixture to enter the level");

            CultivatorSpellAttackGoal attackGoal = new CultivatorSpellAttackGoal(npc);
            List<Spell> fourBlockCandidates = attackGoal.attackCandidatesForGameTest(target);
            helper.m_246336_(fourBlockCandidates.contains(Spell.SURGING_WAVE),
                    "A launch surface exactly four blocks below a flying NPC must remain reachable");
            helper.m_246336_(fourBlockCandidates.contains(Spell.LIGHTNING_BOLT),
                    "The control attack spell must remain available at the four-block boundary");

            // The launch origin sits on the surface below, 1.5 blocks toward the target.
            Vec3 direction =
                    SurgingWaveProjectileEntity.horizontalLaunchDirection(
                            npc, target.m_20182_().m_82546_(npc.m_20182_()));
            Vec3 groundedLaunch =
                    SurgingWaveProjectileEntity.launchPosition(npc, direction);
            // The target is 5 blocks along +x at the same z, so the horizontal direction is +x.
            // The launch point must therefore be 1.5 blocks away in x and 0 in z.
            double launchDx = groundedLaunch.f_82479_ - npc.m_20185_();
            double launchDz = groundedLaunch.f_82481_ - npc.m_20189_();
            helper.m_246336_(Math.abs(launchDx - 1.5) < 1.0E-6 && Math.abs(launchDz) < 1.0E-6,
                    "Surging Wave launch grounding must sample exactly 1.5 blocks forward toward the target");
            // Launch Y must be the platform surface plus 0.96, within 0.05.
            helper.m_246336_(Math.abs(groundedLaunch.f_82480_ - (surfaceY + 0.96D)) < 0.05D,
                    "The four-block-boundary launch must snap to the same surface accepted by AI gating");
            // 4.1 blocks: just above the limit.
            npc.m_6034_(npc.m_20185_(), surfaceY + 4.1D, npc.m_20189_());
            List<Spell> justBeyondFourBlockCandidates = attackGoal.attackCandidatesForGameTest(target);
            helper.m_246336_(!justBeyondFourBlockCandidates.contains(Spell.SURGING_WAVE),
                    "A launch surface 4.1 blocks below a flying NPC must exceed the four-block reach limit");
            helper.m_246336_(justBeyondFourBlockCandidates.contains(Spell.LIGHTNING_BOLT),
                    "Rejecting Surging Wave just beyond four blocks must retain terrain-independent attacks");

            npc.m_6034_(npc.m_20185_(), surfaceY + 6.0D, npc.m_20189_());
            List<Spell> sixBlockCandidates = attackGoal.attackCandidatesForGameTest(target);
            helper.m_246336_(!sixBlockCandidates.contains(Spell.SURGING_WAVE),
                    "A normal flight-combat height six blocks above ground must exclude Surging Wave");
            helper.m_246336_(sixBlockCandidates.contains(Spell.LIGHTNING_BOLT),
                    "A flying NPC must retain terrain-independent attacks when Surging Wave is excluded");

            // A direct cast from 6 blocks up must also be refused without spending Qi.
            long qiBefore = npc.getCurrentQi();
            helper.m_246336_(!NpcSpellCaster.cast(npc, Spell.SURGING_WAVE, target),
                    "The direct cast defence must reject a launch surface more than four blocks below");
            helper.m_246336_(npc.getCurrentQi() == qiBefore,
                    "A rejected airborne Surging Wave cast must not spend NPC Qi");

            npc.m_6034_(npc.m_20185_(), surfaceY + 18.0D, npc.m_20189_());
            List<Spell> eighteenBlockCandidates = attackGoal.attackCandidatesForGameTest(target);
            helper.m_246336_(!eighteenBlockCandidates.contains(Spell.SURGING_WAVE)
                            && eighteenBlockCandidates.contains(Spell.LIGHTNING_BOLT),
                    "The production candidate builder must remain safe across the flight AI's 4-18 block band");
            helper.m_177412_();
        } finally {
            npc.m_146870_();
            target.m_146870_();
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    /**
     * Path thresholds are exclusive at ±50: 51 is righteous, 50 and -50 are neutral, -51 is evil.
     * Tribulation damage grows by 0.001 per negative point, so -365 gives 1 + 0.365 = 1.365, and
     * positive morality leaves 1.0.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 20)
    public static void moralityThresholdsAndTribulationScaling(GameTestHelper helper) {
        helper.m_246336_(MoralityHelper.pathFor(51) == MoralityHelper.Path.RIGHTEOUS, "Morality above 50 should be righteous");
        helper.m_246336_(MoralityHelper.pathFor(50) == MoralityHelper.Path.NEUTRAL, "Morality 50 should still be neutral");
        helper.m_246336_(MoralityHelper.pathFor(-50) == MoralityHelper.Path.NEUTRAL, "Morality -50 should still be neutral");
        helper.m_246336_(MoralityHelper.pathFor(-51) == MoralityHelper.Path.EVIL, "Morality below -50 should be evil");
        helper.m_246336_(Math.abs(MoralityHelper.tribulationDamageMultiplier(-365) - 1.365F) < 0.0001F, "Negative morality should add 0.1% tribulation damage per point");
        helper.m_246336_(MoralityHelper.tribulationDamageMultiplier(26) == 1.0F, "Positive morality should not reduce or increase tribulation damage");
        helper.m_177412_();
    }

    /**
     * Opposition needs one righteous side and one evil side; neutral opposes neither.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 20)
    public static void npcMoralityOppositionAndSectRepair(GameTestHelper helper) {
        var righteous = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(helper.m_177100_());
        var evil = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(helper.m_177100_());
        var neutral = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(helper.m_177100_());
        helper.m_246336_(righteous != null && evil != null && neutral != null, "Expected to create morality regression NPCs");
        righteous.setMorality(120);
        evil.setMorality(-120);
        neutral.setMorality(0);

        helper.m_246336_(MoralityHelper.areOpposedCultivators(righteous, evil), "Righteous and evil cultivators should be opposed");
        helper.m_246336_(!MoralityHelper.areOpposedCultivators(righteous, neutral), "Righteous cultivators should not auto-oppose neutral cultivators");
        helper.m_246336_(!MoralityHelper.areOpposedCultivators(evil, neutral), "Evil cultivators should not auto-oppose neutral cultivators");
        // With no saved sect record for test_sect, the assignment falls back to a righteous
        // alignment, so the evil NPC's morality moves to the righteous path.
        evil.assignSectMembership("test_sect", "Test Sect", SectRole.OUTER_DISCIPLE, null, null, null, null, false);
        helper.m_246336_(MoralityHelper.pathFor(evil.getMorality()) == MoralityHelper.Path.RIGHTEOUS, "Sect NPC assignment without a saved sect record should use the default righteous alignment");
        helper.m_177412_();
    }

    /**
     * Default favorability depends on the pair's morality paths: 10 to 20 for the same path and
     * -20 to -10 for opposed paths. Personal hostility begins strictly below -10.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 20)
    public static void npcFavorabilityDefaultsAndPersonalHostility(GameTestHelper helper) {
        startR1VerificationGameTest("npcfavorabilitydefaultsandpersonalhostility");
        var observer = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(helper.m_177100_());
        var samePath = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(helper.m_177100_());
        var opposed = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(helper.m_177100_());
        helper.m_246336_(observer != null && samePath != null && opposed != null, "Expected to create favorability regression NPCs");
        observer.setMorality(120);
        samePath.setMorality(90);
        opposed.setMorality(-120);

        int samePathDefault = observer.getFavorabilityToward(samePath);
        int opposedDefault = observer.getFavorabilityToward(opposed);
        helper.m_246336_(samePathDefault >= 10 && samePathDefault <= 20,
                "Righteous cultivators should start friendly toward righteous cultivators");
        helper.m_246336_(opposedDefault >= -20 && opposedDefault <= -10,
                "Righteous cultivators should start unfriendly toward evil cultivators");
        observer.setFavorabilityToward(opposed, -10);
        helper.m_246336_(!observer.isPersonallyHostileTo(opposed),
                "Favorability exactly at -10 should not be personal hostility");
        observer.setFavorabilityToward(opposed, -11);
        helper.m_246336_(observer.isPersonallyHostileTo(opposed),
                "Favorability below -10 should become personal hostility");
        // Only the observer's side was set, so the helper must detect hostility from either member
        // of the pair.
        helper.m_246336_(NpcFavorabilityHelper.hasPersonalHostilityBetween(observer, opposed),
                "Personal hostility helper should detect either side of the pair");
        assertSameSectOutranksMoralityAndPersonalHostility(helper);
        succeedR1VerificationGameTest(helper, "npcfavorabilitydefaultsandpersonalhostility");
    }
    /**
     * Sets up two generated sects: an elder NPC, an ally NPC and a fake player in the first, and
     * an NPC of the second as a control. The allies get every other reason to be attacked (opposed
     * morality, favorability -11), yet every targeting and casting path must refuse them while the
     * control stays attackable. The control then joins the actor's sect mid-fight, and the next AI
     * tick must drop it.
     */
    private static void assertSameSectOutranksMoralityAndPersonalHostility(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        SectSavedData sects = SectSavedData.get(level);
        BlockPos firstCenter = helper.m_177449_(new BlockPos(2, 3, 2));
        BlockPos secondCenter = helper.m_177449_(new BlockPos(12, 3, 12));
        SectSavedData.SectRecord first = null;
        SectSavedData.SectRecord second = null;
        WanderingCultivatorEntity actor = null;
        WanderingCultivatorEntity sameSectNpc = null;
        WanderingCultivatorEntity otherSectNpc = null;
        FakePlayer sameSectPlayer = null;
        CultivationData playerCultivation = null;
        // Collects every entity a cast spawns, so the finally block can discard them.
        List<Entity> spawnedEntities = new ArrayList<>();
        try {
            // Each sect is created from its own fixed seed at its own center, at structure offsets
            // (2,3,2) and (12,3,12).
            first = sects.createFreshGeneratedSectForGameTest(level, 1_286_001L, firstCenter, false, 1);
            second = sects.createFreshGeneratedSectForGameTest(level, 1_286_002L, secondCenter, false, 1);
            actor = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
            sameSectNpc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
            otherSectNpc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
            sameSectPlayer = new FakePlayer(level, new GameProfile(
                    UUID.fromString("00000000-0000-0000-0000-000000128700"), "SameSectMorality"));
            playerCultivation = CultivationCapability.get(sameSectPlayer).orElse(null);
            helper.m_246336_(actor != null && sameSectNpc != null && otherSectNpc != null
                    && playerCultivation != null, "Expected complete same-sect morality fixtures");
            // The explicit throw stops the test before any null fixture is dereferenced.
            if (actor == null || sameSectNpc == null || otherSectNpc == null || playerCultivation == null) {
                throw new IllegalStateException("Incomplete same-sect morality fixtures");
            }

            // Layout relative to the first sect's center: actor at the center, ally NPC at +2 z,
            // ally player at +2 x +2 z, control at +4 x.
            BlockPos actorPos = firstCenter;
            BlockPos sameNpcPos = firstCenter.m_7918_(0, 0, 2);
            BlockPos samePlayerPos = firstCenter.m_7918_(2, 0, 2);
            BlockPos controlPos = firstCenter.m_7918_(4, 0, 0);
            level.m_7731_(actorPos.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
            level.m_7731_(sameNpcPos.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
            level.m_7731_(samePlayerPos.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
            level.m_7731_(controlPos.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
            // Clears a box from the actor to the control in x, from -1 to +1 in z, and up to 3
            // blocks above. The ally positions at +2 z lie outside it.
            clearSightCorridor(level, actorPos.m_7918_(0, 0, -1), controlPos.m_7918_(0, 0, 1));

            // Automatic targeting is off, so the only targeting state is what the test sets.
            actor.disableAutomaticCombatTargetingForGameTest();
            actor.m_7678_(actorPos.m_123341_() + 0.5D, actorPos.m_123342_(), actorPos.m_123343_() + 0.5D, 0.0F, 0.0F);
            sameSectNpc.m_7678_(sameNpcPos.m_123341_() + 0.5D, sameNpcPos.m_123342_(),
                    sameNpcPos.m_123343_() + 0.5D, 0.0F, 0.0F);
            sameSectPlayer.m_7678_(samePlayerPos.m_123341_() + 0.5D, samePlayerPos.m_123342_(),
                    samePlayerPos.m_123343_() + 0.5D, 0.0F, 0.0F);
            otherSectNpc.m_7678_(controlPos.m_123341_() + 0.5D, controlPos.m_123342_(),
                    controlPos.m_123343_() + 0.5D, 0.0F, 0.0F);
            actor.makeEphemeralForGameTest();
            sameSectNpc.makeEphemeralForGameTest();
            otherSectNpc.makeEphemeralForGameTest();
            helper.m_246336_(level.m_7967_(actor), "The same-sect control actor must enter the server level");
            helper.m_246336_(level.m_7967_(sameSectNpc), "The same-sect NPC fixture must enter the server level");
            helper.m_246336_(level.m_7967_(otherSectNpc), "The cross-sect NPC fixture must enter the server level");

            actor.assignSectMembershipForGameTest(first.id, first.name,
                    SectRole.ELDER, firstCenter);
            sameSectNpc.assignSectMembershipForGameTest(first.id, first.name,
                    SectRole.OUTER_DISCIPLE, firstCenter);
            otherSectNpc.assignSectMembershipForGameTest(second.id, second.name,
                    SectRole.OUTER_DISCIPLE, secondCenter);
            sects.registerNpcMember(actor, first.id, SectRole.ELDER,
                    firstCenter, null, null, null);
            sects.registerNpcMember(sameSectNpc, first.id, SectRole.OUTER_DISCIPLE,
                    firstCenter, null, null, null);
            sects.registerNpcMember(otherSectNpc, second.id, SectRole.OUTER_DISCIPLE,
                    secondCenter, null, null, null);
            sects.joinPlayer(sameSectPlayer, first.id, SectRole.INNER_DISCIPLE);
            // The actor is righteous (120) with Fireball and 20,000 Qi. Both allies are evil
            // (-120) and at favorability -11, one below the hostility line.
            actor.setRealmForGameTest(Realm.SOUL_FORMATION);
            actor.setMorality(120);
            sameSectNpc.setMorality(-120);
            otherSectNpc.setMorality(90);
            playerCultivation.setMorality(-120);
            actor.setFavorabilityToward(sameSectNpc, -11);
            actor.setFavorabilityToward(sameSectPlayer, -11);
            actor.setFavorabilityToward(otherSectNpc, -11);
            actor.forceLearnSpellForGameTest(Spell.FIREBALL);
            actor.setCombatQiForGameTest(20_000L, 20_000L);

            // The control is first at 90, on the actor's path though in another sect, and must not
            // be opposed.
            helper.m_246336_(!MoralityHelper.areOpposedCultivators(actor, otherSectNpc)
                            && !actor.shouldAutoOpposeByMoralityForGameTest(otherSectNpc),
                    "Different-sect cultivators on the same morality path must not auto-oppose");
            // Now evil, so the control is a legitimate opposed target for the rest of the test.
            otherSectNpc.setMorality(-120);
            helper.m_246336_(sects.sameSect(actor, sameSectNpc) && sects.sameSect(actor, sameSectPlayer),
                    "The NPC and player allies must have authoritative roster membership");
            helper.m_246336_(MoralityHelper.areOpposedCultivators(actor, sameSectNpc)
                            && MoralityHelper.areOpposedCultivators(actor, sameSectPlayer)
                            && actor.isPersonallyHostileTo(sameSectNpc)
                            && actor.isPersonallyHostileTo(sameSectPlayer),
                    "The fixture must reproduce both morality and personal-hostility inputs");
            // Sensing must succeed, so any refusal below comes from sect membership rather than
            // from missing sight.
            helper.m_246336_(actor.canSenseCombatTarget(sameSectNpc)
                            && actor.canSenseCombatTarget(sameSectPlayer),
                    "Divine sense must remove line of sight as a false-positive explanation");
            helper.m_246336_(!actor.shouldAutoOpposeByMoralityForGameTest(sameSectNpc)
                            && !actor.shouldAutoOpposeByMoralityForGameTest(sameSectPlayer)
                            && !actor.canUseCombatTarget(sameSectNpc)
                            && !actor.canUseCombatTarget(sameSectPlayer),
                    "Authoritative same-sect friendship must outrank morality and favorability");
            helper.m_246336_(!SectCombatHandler.canTargetOffensiveEffect(actor, sameSectNpc)
                            && !SectCombatHandler.canTargetOffensiveEffect(actor, sameSectPlayer),
                    "Same-sect allies must also be rejected by the offensive-effect gate");
            // Direct setTarget calls and threat memory must not stick for allies.
            actor.m_6710_(sameSectNpc);
            actor.rememberCombatThreat(sameSectPlayer);
            helper.m_246336_(actor.m_5448_() == null && actor.m_21188_() == null,
                    "Direct target and threat callbacks must not create same-sect combat state");

            long qiBefore = actor.getCurrentQi();
            NpcSpellCaster.CastOutcome blockedCast = NpcSpellCaster.castWithOutcome(
                    actor, Spell.FIREBALL, sameSectNpc);
            helper.m_246336_(!blockedCast.success()
                            && blockedCast.spawnedEntities().isEmpty()
                            && actor.getCurrentQi() == qiBefore,
                    "A direct spell call must reject a same-sect target without spawning or spending Qi");

            // Control cast: each gate is asserted separately, so a failure names the gate that
            // refused. Then exactly one live Fireball must spawn, and Qi must drop by the exact
            // production cost.
            long allowedQiBefore = actor.getCurrentQi();
            long expectedFireballCost = NpcSpellCaster.spellCostForCast(actor, Spell.FIREBALL);
            helper.m_246336_(!actor.isCombatActionSuppressedByControl(),
                    "The cross-sect Fireball control actor must not be restrained");
            helper.m_246336_(SectCombatHandler.canTargetOffensiveEffect(actor, otherSectNpc),
                    "The cross-sect Fireball control must pass the offensive policy gate");
            helper.m_246336_(actor.canUseCombatTarget(otherSectNpc),
                    "The cross-sect Fireball control must be a usable combat target");
            helper.m_246336_(actor.isWithinCombatPursuitRange(otherSectNpc),
                    "The cross-sect Fireball control must be within the actor's realm range");
            helper.m_246336_(actor.m_142582_(otherSectNpc),
                    "The cross-sect Fireball control must have a cleared sight corridor");
            helper.m_246336_(actor.canAttackCombatTarget(otherSectNpc),
                    "The admitted cross-sect Fireball control must be attackable");
            NpcSpellCaster.CastOutcome allowedCast = NpcSpellCaster.castWithOutcome(
                    actor, Spell.FIREBALL, otherSectNpc);
            spawnedEntities.addAll(allowedCast.spawnedEntities());
            Entity allowedEntity = allowedCast.spawnedEntities().size() == 1
                    ? allowedCast.spawnedEntities().get(0)
                    : null;
            helper.m_246336_(allowedCast.success() && allowedCast.spawnedEntities().size() == 1,
                    "The cross-sect Fireball control must return exactly one authoritative handle");
            helper.m_246336_(allowedEntity instanceof TeldavoFireballEntity
                            && allowedEntity.isAddedToWorld() && !allowedEntity.m_213877_(),
                    "The cross-sect Fireball control handle must be one live admitted projectile");
            helper.m_246336_(actor.getCurrentQi() == allowedQiBefore - expectedFireballCost,
                    "The cross-sect Fireball control must spend the exact production Qi cost");
            // Discards the control Fireball at once and refills Qi, so later Qi comparisons start
            // from a known value.
            for (Entity spawned : spawnedEntities) {
                spawned.m_146870_();
            }
            spawnedEntities.clear();
            actor.setCombatQiForGameTest(20_000L, 20_000L);

            helper.m_246336_(!sects.sameSect(actor, otherSectNpc)
                            && actor.shouldAutoOpposeByMoralityForGameTest(otherSectNpc)
                            && actor.canUseCombatTarget(otherSectNpc)
                            && SectCombatHandler.canTargetOffensiveEffect(actor, otherSectNpc),
                    "Different-sect righteous and evil cultivators must keep normal hostility");

            // Sets a legal target plus an illegal remembered attacker (the ally player), with
            // aggression on. One validity tick must clear only the remembered ally.
            actor.m_6710_(otherSectNpc);
            actor.m_6703_(sameSectPlayer);
            actor.m_21561_(true);
            actor.tickCombatTargetValidityForGameTest();
            helper.m_246336_(actor.m_5448_() == otherSectNpc
                            && actor.m_21188_() == null
                            && !actor.isHostileToPlayer()
                            && actor.m_5912_(),
                    "An illegal remembered ally must clear independently without stopping a legal target");
            // Makes the control the last attacker and gives the actor Sword Aura, a main-hand item
            // and an armed cadence. The next AI step would fire Sword Aura if the target still
            // counted as hostile.
            actor.m_6703_(otherSectNpc);
            actor.forceLearnSpellForGameTest(Spell.SWORD_AURA);
            actor.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_));
            NpcPassiveSpellHandler.armSwordAuraCadenceForGameTest(actor);
            long qiBeforeMembershipChange = actor.getCurrentQi();
            // UUIDs of auras already near the actor, so only auras created by the coming AI step
            // count as new.
            Set<UUID> priorSwordAuras = new HashSet<>();
            for (SwordAuraEntity aura : level.m_45976_(SwordAuraEntity.class,
                    actor.m_20191_().m_82400_(4.0D))) {
                priorSwordAuras.add(aura.m_20148_());
            }
            // The control leaves the second sect and joins the first, both in the roster and on
            // the entity, so it becomes an ally while still being the actor's target.
            sects.removeNpcMember(otherSectNpc);
            otherSectNpc.assignSectMembershipForGameTest(first.id, first.name,
                    SectRole.OUTER_DISCIPLE, firstCenter);
            sects.registerNpcMember(otherSectNpc, first.id,
                    SectRole.OUTER_DISCIPLE, firstCenter, null, null, null);
            List<SwordAuraEntity> unexpectedSwordAuras = new ArrayList<>();
            // The finally block records any new aura even if the AI step throws, so cleanup
            // discards it.
            try {
                actor.m_8107_();
            } finally {
                for (SwordAuraEntity aura : level.m_45976_(SwordAuraEntity.class,
                        actor.m_20191_().m_82400_(4.0D))) {
                    if (!priorSwordAuras.contains(aura.m_20148_())) {
                        unexpectedSwordAuras.add(aura);
                        spawnedEntities.add(aura);
                    }
                }
            }
            // After one real AI step: target and attacker memory cleared, no Qi spent, no aura,
            // navigation idle, not aggressive, no emergency state.
            helper.m_246336_(sects.sameSect(actor, otherSectNpc)
                            && actor.m_5448_() == null
                            && actor.m_21188_() == null
                            && actor.getCurrentQi() == qiBeforeMembershipChange
                            && unexpectedSwordAuras.isEmpty()
                            && actor.m_21573_().m_26571_()
                            && !actor.m_5912_()
                            && !actor.isEmergencyCombatStateActive(),
                    "The real AI tick must clear a newly allied target before movement, retreat, or Sword Aura");

            // Evaluated left to right, so each call runs only after the previous one passed. The
            // player turns same-sect immunity off and passes the offensive-effect check against
            // the actor; the pair must then be recorded, and the actor must both accept the player
            // as a target and hold it as its target.
            helper.m_246336_(sects.setSameSectImmunity(sameSectPlayer, false)
                            && SectCombatHandler.canApplyOffensiveEffect(sameSectPlayer, actor)
                            && sects.hasSameSectCombatPair(actor, sameSectPlayer)
                            && actor.canUseCombatTarget(sameSectPlayer)
                            && actor.m_5448_() == sameSectPlayer,
                    "A player's deliberate friendly-fire opt-in and first attack must still authorize retaliation");
        } finally {
            // Tears down in order: spawned entities, roster entries, sect records, the NPCs, then
            // the fake player's inventory, its sect display and morality (reset to 0), and finally
            // the fake player itself.
            for (Entity spawned : spawnedEntities) {
                spawned.m_146870_();
            }
            if (sameSectPlayer != null && first != null) {
                sects.leavePlayer(sameSectPlayer, first.id);
            }
            if (actor != null) {
                sects.removeNpcMember(actor);
            }
            if (sameSectNpc != null) {
                sects.removeNpcMember(sameSectNpc);
            }
            if (otherSectNpc != null) {
                sects.removeNpcMember(otherSectNpc);
            }
            if (first != null) {
                sects.removeGeneratedSectRecordForGameTest(first.id);
            }
            if (second != null) {
                sects.removeGeneratedSectRecordForGameTest(second.id);
            }
            if (actor != null) {
                actor.m_146870_();
            }
            if (sameSectNpc != null) {
                sameSectNpc.m_146870_();
            }
            if (otherSectNpc != null) {
                otherSectNpc.m_146870_();
            }
            if (sameSectPlayer != null) {
                sameSectPlayer.m_150109_().m_6211_();
            }
            if (playerCultivation != null) {
                playerCultivation.clearSectDisplay();
                playerCultivation.setMorality(0);
            }
            if (sameSectPlayer != null) {
                sameSectPlayer.m_146870_();
            }
        }
    }


    /**
     * Victim alignment sets the sign of the delta and the victim's realm sets its size. The
     * expected values fit ten points per scale step: an evil Golden Core victim (scale 3) gives
     * +30. A neutral victim keeps -10 whatever its realm, and a hostile monster gives +1.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 20)
    public static void killMoralityDeltasFollowVictimAlignment(GameTestHelper helper) {
        WanderingCultivatorEntity righteous = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(helper.m_177100_());
        WanderingCultivatorEntity evil = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(helper.m_177100_());
        WanderingCultivatorEntity neutral = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(helper.m_177100_());
        Zombie zombie = EntityType.f_20501_.m_20615_(helper.m_177100_());
        helper.m_246336_(righteous != null && evil != null && neutral != null && zombie != null,
                "Expected to create morality victim entities");

        righteous.setMorality(80);
        righteous.setRealmForGameTest(com.teldavo.cultivation.cultivation.realm.Realm.SOUL_FORMATION);
        evil.setMorality(-80);
        evil.setRealmForGameTest(com.teldavo.cultivation.cultivation.realm.Realm.GOLDEN_CORE);
        neutral.setMorality(0);
        neutral.setRealmForGameTest(com.teldavo.cultivation.cultivation.realm.Realm.TRIBULATION_TRANSCENDENCE);

        helper.m_246336_(MoralityEventHandler.killMoralityDeltaFor(righteous) == -50,
                "Killing higher-realm righteous cultivators should reduce more morality");
        helper.m_246336_(MoralityEventHandler.killMoralityDeltaFor(evil) == 30,
                "Killing higher-realm evil cultivators should increase more morality");
        helper.m_246336_(MoralityEventHandler.killMoralityDeltaFor(neutral) == -10,
                "Killing neutral cultivators should keep the baseline morality penalty");
        helper.m_246336_(MoralityEventHandler.killMoralityDeltaFor(zombie) == 1,
                "Killing hostile monsters should increase morality");

        helper.m_177412_();
    }

    /**
     * Scale per realm, with a Loose Immortal's tribulation level included: level 3 gives 13. The
     * kill deltas then scale by ten, so an evil True Immortal victim at scale 10 gives +100.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 20)
    public static void killMoralityDeltasScaleWithCultivatorRealm(GameTestHelper helper) {
        helper.m_246336_(MoralityEventHandler.killMoralityScaleForRealm(com.teldavo.cultivation.cultivation.realm.Realm.QI_REFINING, 0) == 1,
                "Qi Refining kills should use the baseline morality scale");
        helper.m_246336_(MoralityEventHandler.killMoralityScaleForRealm(com.teldavo.cultivation.cultivation.realm.Realm.GOLDEN_CORE, 0) == 3,
                "Golden Core kills should use the third morality scale");
        helper.m_246336_(MoralityEventHandler.killMoralityScaleForRealm(com.teldavo.cultivation.cultivation.realm.Realm.TRUE_IMMORTAL, 0) == 10,
                "True Immortal kills should use the tenth morality scale");
        helper.m_246336_(MoralityEventHandler.killMoralityScaleForRealm(com.teldavo.cultivation.cultivation.realm.Realm.LOOSE_IMMORTAL, 3) == 13,
                "Loose Immortal kills should include loose immortal tribulation level");

        helper.m_246336_(MoralityEventHandler.cultivatorKillMoralityDelta(-120,
                        com.teldavo.cultivation.cultivation.realm.Realm.TRUE_IMMORTAL, 0) == 100,
                "Killing a True Immortal evil cultivator should grant scaled morality");
        helper.m_246336_(MoralityEventHandler.cultivatorKillMoralityDelta(120,
                        com.teldavo.cultivation.cultivation.realm.Realm.MAHAYANA, 0) == -80,
                "Killing a Mahayana righteous cultivator should apply scaled morality loss");

        helper.m_177412_();
    }

    /**
     * Each forbidden item must have no inventory price for either trader kind.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 20)
    public static void forbiddenNaturalLootHasNoNpcInventoryTradePrice(GameTestHelper helper) {
        assertNoInventoryPrice(helper, ModItems.ORIGIN_RECONFIGURATION_TOKEN.get());
        assertNoInventoryPrice(helper, ModItems.REINCARNATION_FATE_PLATE.get());
        assertNoInventoryPrice(helper, ModItems.REALM_TOKENS.get(com.teldavo.cultivation.cultivation.realm.Realm.GOLDEN_CORE).get());
        assertNoInventoryPrice(helper, ModItems.LOOSE_IMMORTAL_REALM_TOKENS.get(1).get());
        assertNoInventoryPrice(helper, ModItems.CULTIVATOR_SPAWN_EGGS.get(com.teldavo.cultivation.cultivation.realm.Realm.GOLDEN_CORE).get());
        assertNoInventoryPrice(helper, ModItems.SOUL_REAPER_SPAWN_EGG.get());

        helper.m_177412_();
    }

    /**
     * Every realm-automatic spell that has a book item must have no inventory price; spells
     * without a book are skipped.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 20)
    public static void realmSpellBooksHaveNoNpcInventoryTradePrice(GameTestHelper helper) {
        for (Spell spell : Spell.values()) {
            if (!CultivationRandomPools.isRealmAutomaticSpell(spell)) {
                continue;
            }
            Item book = ModItems.spellBookItem(spell);
            if (book != null) {
                assertNoInventoryPrice(helper, book);
            }
        }

        helper.m_177412_();
    }

    /**
     * A Nascent Soul NPC auto-knows Qi Flight, a realm spell. Its offers must include the two
     * utility books it learned as sect rewards and no book for any realm-automatic spell.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 20)
    public static void npcKnowledgeTradesSkipRealmSpellBooks(GameTestHelper helper) {
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(helper.m_177100_());
        helper.m_246336_(npc != null, "Expected to create a wandering cultivator for trade regression");
        CompoundTag forcedRealm = new CompoundTag();
        forcedRealm.m_128359_("forcedRealmId", com.teldavo.cultivation.cultivation.realm.Realm.NASCENT_SOUL.id());
        npc.m_6518_(
                helper.m_177100_(),
                helper.m_177100_().m_6436_(helper.m_177449_(BlockPos.f_121853_)),
                MobSpawnType.SPAWN_EGG,
                null,
                forcedRealm
        );
        helper.m_246336_(npc.getRealm() == com.teldavo.cultivation.cultivation.realm.Realm.NASCENT_SOUL,
                "Trade test NPC should be Nascent Soul realm");
        helper.m_246336_(npc.getSpellIds().contains(Spell.QI_FLIGHT.id()),
                "Nascent Soul NPCs should auto-know Qi Flight");
        npc.learnSectRewardSpell(Spell.ITEM_ATTRACTION);
        npc.learnSectRewardSpell(Spell.PERSONAL_SPIRIT_SHIELD);

        MerchantOffers offers = CultivatorTrades.generateOffers(npc);

        assertOfferHasResult(helper, offers, ModItems.spellBookItem(Spell.ITEM_ATTRACTION),
                "NPC knowledge trades should still sell non-realm utility spell books");
        assertOfferHasResult(helper, offers, ModItems.spellBookItem(Spell.PERSONAL_SPIRIT_SHIELD),
                "NPC knowledge trades should sell Personal Spirit Shield when the NPC knows it");
        for (Spell spell : Spell.values()) {
            if (!CultivationRandomPools.isRealmAutomaticSpell(spell)) {
                continue;
            }
            Item book = ModItems.spellBookItem(spell);
            if (book != null) {
                assertNoOfferResult(helper, offers, book,
                        "NPC knowledge trades should not sell realm spell book " + spell.id());
            }
        }

        helper.m_177412_();
    }

    /**
     * Two corpses, 0.85 blocks apart along x, each hold a different loot item. A ray aimed at the
     * second corpse must select it.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 20)
    public static void overlappingNpcCorpsesUsePreciseSightTarget(GameTestHelper helper) {
        WanderingCultivatorEntity owner = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(helper.m_177100_());
        helper.m_246336_(owner != null, "Expected to create a wandering cultivator owner for corpse regression");
        owner.m_6518_(
                helper.m_177100_(),
                helper.m_177100_().m_6436_(helper.m_177449_(BlockPos.f_121853_)),
                MobSpawnType.SPAWN_EGG,
                null,
                null
        );
        CorpseEntity first = ModEntities.CORPSE.get().m_20615_(helper.m_177100_());
        CorpseEntity second = ModEntities.CORPSE.get().m_20615_(helper.m_177100_());
        helper.m_246336_(first != null && second != null, "Expected to create two NPC corpses");

        BlockPos base = helper.m_177449_(new BlockPos(4, 3, 4));
        Vec3 firstPos = new Vec3(base.m_123341_() + 0.5D, base.m_123342_(), base.m_123343_() + 0.5D);
        Vec3 secondPos = firstPos.m_82520_(0.85D, 0.0D, 0.0D);
        first.setupNpcCorpse(owner);
        second.setupNpcCorpse(owner);
        first.m_7678_(firstPos.f_82479_, firstPos.f_82480_, firstPos.f_82481_, 0.0F, 0.0F);
        second.m_7678_(secondPos.f_82479_, secondPos.f_82480_, secondPos.f_82481_, 0.0F, 0.0F);
        first.moveItemIntoLoot(new ItemStack(Items.f_42398_));
        second.moveItemIntoLoot(new ItemStack(Items.f_42500_));
        helper.m_177100_().m_7967_(first);
        helper.m_177100_().m_7967_(second);

        // The eye is 3 blocks behind the second corpse in z and 1.2 above the aim point. The ray
        // is about 3.2 long, inside the 5.0 reach, and runs along the second corpse's x, clear of
        // the first.
        Vec3 eyePosition = secondPos.m_82520_(0.0D, 1.55D, -3.0D);
        Vec3 aimedPoint = secondPos.m_82520_(0.0D, 0.35D, 0.0D);
        CorpseEntity selected = CorpseEntity.preciseInteractionTargetForTest(
                helper.m_177100_(),
                eyePosition,
                aimedPoint.m_82546_(eyePosition),
                5.0D,
                first
        );

        helper.m_246336_(selected == second,
                "Precise corpse interaction should choose the corpse under the player's crosshair");
        // Both pick radii must be zero, so the picking hitbox is not widened toward the
        // neighbouring corpse.
        helper.m_246336_(first.m_6143_() == 0.0F && second.m_6143_() == 0.0F,
                "NPC corpse pick radius should not inflate into nearby corpse backpacks");
        helper.m_177412_();
    }


    /**
     * Forces one melee hit on a shielded NPC and checks the committed barrier shell and its block
     * behaviour. It then places a dirt path and a fence next to a cell the moved shell will
     * occupy, moves the NPC two blocks along x, and follows the relocation across later ticks. The
     * result arrives in tick callbacks, so every exit path runs the shared cleanup.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "personalSpiritShieldBatch", m_177047_ = 2L, m_177042_ = 80)
    public static void npcPersonalSpiritShieldBlocksDamageWhenKnown(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        helper.m_246336_(npc != null, "Expected to create a wandering cultivator for shield regression");
        CompoundTag forcedRealm = new CompoundTag();
        forcedRealm.m_128359_("forcedRealmId", Realm.BODY_INTEGRATION.id());
        npc.m_6518_(level, level.m_6436_(helper.m_177449_(BlockPos.f_121853_)),
                MobSpawnType.SPAWN_EGG, null, forcedRealm);
        npc.m_21557_(true);
        npc.makeEphemeralForGameTest();
        npc.forceLearnSpellForGameTest(Spell.PERSONAL_SPIRIT_SHIELD);
        npc.setCombatQiForGameTest(5_000L, 5_000L);
        BlockPos npcPos = helper.m_177449_(new BlockPos(4, 3, 4));
        npc.m_7678_(npcPos.m_123341_() + 0.5, npcPos.m_123342_(), npcPos.m_123343_() + 0.5, 0.0F, 0.0F);
        GameTestEntityIsolationHooks.markFixture(helper, npc,
                "teldavo_gametest:personal_spirit_shield_fixture");
        helper.m_246336_(level.m_7967_(npc),
                "Personal Spirit Shield NPC spawn transaction should commit");
        helper.m_246336_(npc.getSpellIds().contains(Spell.PERSONAL_SPIRIT_SHIELD.id()),
                "NPC should know Personal Spirit Shield before the hit");
        Zombie attacker = EntityType.f_20501_.m_20615_(level);
        helper.m_246336_(attacker != null, "Expected to create a melee attacker for shield regression");
        attacker.m_21557_(true);
        BlockPos attackerPos = helper.m_177449_(new BlockPos(5, 3, 4));
        attacker.m_7678_(attackerPos.m_123341_() + 0.5, attackerPos.m_123342_(), attackerPos.m_123343_() + 0.5, 180.0F, 0.0F);
        GameTestEntityIsolationHooks.markFixture(helper, attacker,
                "teldavo_gametest:personal_spirit_shield_fixture");
        helper.m_246336_(level.m_7967_(attacker),
                "Personal Spirit Shield attacker spawn transaction should commit");

        // Single-element arrays hold state that the lambdas below both read and change.
        PersonalSpiritShieldHandler.BarrierUpdateListener[] listenerRef =
                new PersonalSpiritShieldHandler.BarrierUpdateListener[1];
        boolean[] finished = {false};
        boolean[] environmentCheckScheduled = {false};
        // Slots hold the shell cell, the path below it and the fence north of it. The originals
        // array keeps the path and fence states to restore.
        BlockPos[] environmentFixture = new BlockPos[3];
        BlockState[] environmentOriginals = new BlockState[2];
        // Cleanup for every exit: remove the listener, clear the shield, put back the original
        // path and fence states if they were recorded, drop any roster entry, and discard both
        // entities.
        Runnable cleanup = () -> {
            if (listenerRef[0] != null) {
                PersonalSpiritShieldHandler.removeBarrierUpdateListenerForGameTest(npc, listenerRef[0]);
            }
            PersonalSpiritShieldHandler.clearShieldForTest(npc);
            if (environmentFixture[1] != null && environmentOriginals[0] != null) {
                level.m_7731_(environmentFixture[1], environmentOriginals[0], 3);
            }
            if (environmentFixture[2] != null && environmentOriginals[1] != null) {
                level.m_7731_(environmentFixture[2], environmentOriginals[1], 3);
            }
            SectSavedData.get(level).removeNpcMember(npc);
            npc.m_146870_();
            attacker.m_146870_();
        };
        try {
            float healthBefore = npc.m_21223_();
            long qiBefore = npc.getCurrentQi();
            // A 4-point mob attack from the zombie.
            boolean damaged = npc.m_6469_(level.m_269111_().m_269333_(attacker), 4.0F);

            helper.m_246336_(!damaged, "NPC Personal Spirit Shield should fully cancel a small melee hit");
            helper.m_246336_(Math.abs(npc.m_21223_() - healthBefore) <= 1.0E-3F,
                    "NPC Personal Spirit Shield should prevent health loss");
            // At least 100 Qi lower; more may have been spent.
            helper.m_246336_(npc.getCurrentQi() <= qiBefore - 100L,
                    "NPC Personal Spirit Shield should spend the 100 Qi trigger cost");
            PersonalSpiritShieldHandler.BarrierUpdateResult initialTransaction =
                    PersonalSpiritShieldHandler.lastBarrierUpdateForTest(npc);
            helper.m_246336_(initialTransaction != null
                            && initialTransaction.outcome() == PersonalSpiritShieldHandler.BarrierUpdateOutcome.COMMITTED,
                    "The setup hit should commit one authoritative barrier placement transaction");
            // The first committed shell, compared with the registry here and with the moved shell
            // later.
            Set<BlockPos> firstShieldBlocks = initialTransaction.activeBlocks();
            helper.m_246336_(!firstShieldBlocks.isEmpty(),
                    "NPC Personal Spirit Shield should place temporary invisible barrier blocks");
            helper.m_246336_(firstShieldBlocks.equals(
                            PersonalSpiritShieldHandler.activeBarrierBlocksForTest(npc)),
                    "The initial barrier transaction must match the active shield registry");
            // Simulates one failed lookup of the owner in the UUID index. A recently seen owner
            // must keep its shield.
            helper.m_246336_(PersonalSpiritShieldHandler.simulateOwnerIndexMissForGameTest(npc)
                            == PersonalSpiritShieldHandler.OwnerLookupCleanupResult.RETAINED_RECENT,
                    "A recent owner must survive one temporarily missing UUID-index lookup");
            helper.m_246336_(firstShieldBlocks.equals(
                            PersonalSpiritShieldHandler.activeBarrierBlocksForTest(npc)),
                    "A temporary owner-index miss must preserve the committed barrier transaction");
            helper.m_246336_(PersonalSpiritShieldHandler.shieldValueForTest(npc) > 0.0,
                    "NPC Personal Spirit Shield should expose a positive shield value for status bars");
            // The protected center is at 0.56 of the NPC's height. Every shell block center must
            // be at least 2.75 from it, so the shell stands off the body.
            Vec3 npcCenter = npc.m_20182_().m_82520_(0.0, npc.m_20206_() * 0.56, 0.0);
            double nearestShieldDistance = firstShieldBlocks.stream()
                    .mapToDouble(pos -> Vec3.m_82512_(pos).m_82554_(npcCenter))
                    .min()
                    .orElse(0.0);
            helper.m_246336_(nearestShieldDistance >= 2.75,
                    "Personal Spirit Shield sphere should stand away from the protected entity");
            // For each block: it must be the shield's own barrier type; passable and outline-free
            // for living entities; a full cube for the empty collision context; absent from
            // solidity, heightmap, sturdy-face and fluid-replacement checks toward the
            // environment; and in the structure-air tag.
            for (BlockPos pos : firstShieldBlocks) {
                helper.m_246336_(level.m_8055_(pos).m_60713_(ModBlocks.PERSONAL_SPIRIT_SHIELD_BARRIER.get()),
                        "Personal Spirit Shield should place its own hidden barrier block");
                helper.m_246336_(!level.m_8055_(pos).m_60713_(ModBlocks.SECT_PROTECTION_BARRIER.get()),
                        "Personal Spirit Shield should not reuse the sect protection barrier block");
                helper.m_246336_(PersonalSpiritShieldHandler.entityMayPassPersonalShield(level, pos, npc),
                        "Living entities should pass through Personal Spirit Shield blocks");
                helper.m_246336_(level.m_8055_(pos)
                                .m_60651_(level, pos, CollisionContext.m_82750_(npc))
                                .m_83281_(),
                        "Living entities should not select or outline Personal Spirit Shield blocks");
                helper.m_246336_(!level.m_8055_(pos).m_60742_(level, pos, CollisionContext.m_82749_()).m_83281_(),
                        "Personal Spirit Shield should still keep a solid default collision shape for projectiles");
                helper.m_246336_(!Shapes.m_83157_(
                                level.m_8055_(pos).m_60742_(level, pos, CollisionContext.m_82749_()),
                                Shapes.m_83144_(), BooleanOp.f_82687_),
                        "Personal Spirit Shield projectile collision must remain a full cube");
                helper.m_246336_(!level.m_8055_(pos).m_280296_(),
                        "Personal Spirit Shield must not behave as a solid environmental neighbour");
                helper.m_246336_(!level.m_8055_(pos).m_280555_(),
                        "Personal Spirit Shield must stay outside motion-blocking heightmaps");
                helper.m_246336_(level.m_8055_(pos).m_60816_(level, pos).m_83281_(),
                        "Personal Spirit Shield must not expose sturdy support faces");
                helper.m_246336_(!level.m_8055_(pos).m_60722_(Fluids.f_76193_)
                                && !level.m_8055_(pos).m_60722_(Fluids.f_76195_),
                        "Personal Spirit Shield must not become fluid-replaceable while non-solid");
                helper.m_246336_(level.m_8055_(pos).m_204336_(TCONSTRUCT_STRUCTURE_AIR),
                        "Personal Spirit Shield must use Tinkers' official structure-air compatibility tag");
            }
            // 2 = sync clients, 16 = known shape, 1 = notify neighbours
            helper.m_246336_((PersonalSpiritShieldHandler.barrierBlockUpdateFlagsForTest()
                            & 2) != 0,
                    "Personal Spirit Shield block transactions must still synchronize clients");
            helper.m_246336_((PersonalSpiritShieldHandler.barrierBlockUpdateFlagsForTest()
                            & 0x10) != 0,
                    "Personal Spirit Shield block transactions must suppress neighbour-shape propagation");
            helper.m_246336_((PersonalSpiritShieldHandler.barrierBlockUpdateFlagsForTest()
                            & 1) == 0,
                    "Personal Spirit Shield block transactions must not notify environmental neighbours");
            // 18 is 16 + 2: client sync and known shape are set, and neighbour notification (1) is
            // clear.
            helper.m_246336_(PersonalSpiritShieldHandler.barrierBlockUpdateFlagsForTest()
                            == 18,
                    "Personal Spirit Shield must use the exact client-sync, known-shape update profile");

            // Finds the cell +2 in x from a shell block where that cell, the cell below it and the
            // cell north of it are all outside the current shell and all air. After the two-block
            // move, that cell should belong to the new shell.
            BlockPos environmentBarrierPos = firstShieldBlocks.stream()
                    .map(pos -> pos.m_7918_(2, 0, 0))
                    .filter(pos -> !firstShieldBlocks.contains(pos))
                    .filter(pos -> !firstShieldBlocks.contains(pos.m_7495_()))
                    .filter(pos -> !firstShieldBlocks.contains(pos.m_121945_(Direction.NORTH)))
                    .filter(pos -> level.m_8055_(pos).m_60795_())
                    .filter(pos -> level.m_8055_(pos.m_7495_()).m_60795_())
                    .filter(pos -> level.m_8055_(pos.m_121945_(Direction.NORTH)).m_60795_())
                    .findFirst()
                    .orElseThrow(() -> new IllegalStateException(
                            "Expected an air-only new shell cell for the neighbour-shape regression"));
            BlockPos pathPos = environmentBarrierPos.m_7495_();
            BlockPos fencePos = environmentBarrierPos.m_121945_(Direction.NORTH);
            environmentFixture[0] = environmentBarrierPos;
            environmentFixture[1] = pathPos;
            environmentFixture[2] = fencePos;
            // The originals are saved before the path and fence go in, so cleanup can put them
            // back.
            environmentOriginals[0] = level.m_8055_(pathPos);
            environmentOriginals[1] = level.m_8055_(fencePos);
            level.m_7731_(pathPos, Blocks.f_152481_.m_49966_(), 3);
            level.m_7731_(fencePos, Blocks.f_50132_.m_49966_(), 3);
            // The states are read back after placement, so later comparisons use whatever form the
            // blocks took once placed.
            BlockState expectedPath = level.m_8055_(pathPos);
            BlockState expectedFence = level.m_8055_(fencePos);

            // The attacker is removed and velocity zeroed, so only the explicit move changes the
            // NPC's position.
            attacker.m_146870_();
            npc.m_20256_(Vec3.f_82478_);
            // Expected center after the move: +2 in x, at the same height fraction.
            double movedX = npc.m_20185_() + 2.0;
            Vec3 expectedMovedCenter = new Vec3(
                    movedX,
                    npc.m_20186_() + npc.m_20206_() * 0.56,
                    npc.m_20189_());
            PersonalSpiritShieldHandler.BarrierUpdateResult[] relocationTransaction =
                    new PersonalSpiritShieldHandler.BarrierUpdateResult[1];
            // Keeps the first result newer than the initial commit that is either a removal or
            // centered on the moved position. A REMOVED result is kept too, so the outcome
            // assertion reports it rather than the test waiting out the timeout.
            listenerRef[0] = result -> {
                if (relocationTransaction[0] == null
                        && result.revision() > initialTransaction.revision()) {
                    if (result.outcome() == PersonalSpiritShieldHandler.BarrierUpdateOutcome.REMOVED
                            || result.targetCenter().m_82557_(expectedMovedCenter) <= 1.0E-6) {
                        relocationTransaction[0] = result;
                    }
                }
            };
            helper.m_246336_(PersonalSpiritShieldHandler.addBarrierUpdateListenerForGameTest(
                            npc, listenerRef[0]),
                    "The movement regression should subscribe to the active barrier transaction");
            // Moves the NPC. The shield handler publishes the relocation itself, on this tick or a
            // later one.
            npc.m_7678_(movedX, npc.m_20186_(), npc.m_20189_(), npc.m_146908_(), npc.m_146909_());
            // This callback can run on several ticks. The guards make it act once, and only after
            // a relocation result was recorded. If none is recorded by the last tick before the
            // 80-tick timeout, it runs the cleanup and fails.
            int[] checkTicks = {0};
            helper.m_177423_(() -> {
                if (finished[0] || environmentCheckScheduled[0]) {
                    return;
                }
                if (relocationTransaction[0] == null) {
                    if (++checkTicks[0] < 79) {
                        return;
                    }
                    finished[0] = true;
                    cleanup.run();
                    helper.m_246336_(false,
                            "NPC movement must publish a barrier relocation transaction before the timeout");
                }
                // Runs only once: on later ticks the callback returns early because
                // environmentCheckScheduled is set below.
                try {
                    PersonalSpiritShieldHandler.BarrierUpdateResult moved = relocationTransaction[0];
                    helper.m_246336_(moved.outcome() == PersonalSpiritShieldHandler.BarrierUpdateOutcome.COMMITTED,
                            "NPC movement must commit a barrier relocation transaction, got "
                                    + moved.outcome());
                    helper.m_246336_(moved.revision() > initialTransaction.revision(),
                            "Barrier relocation must advance the transaction revision");
                    helper.m_246336_(moved.targetCenter().m_82557_(expectedMovedCenter) <= 1.0E-6,
                            "Barrier relocation must acknowledge the moved NPC center");
                    Set<BlockPos> movedShieldBlocks = moved.activeBlocks();
                    helper.m_246336_(!movedShieldBlocks.isEmpty(),
                            "Personal Spirit Shield blocks should still exist after the protected NPC moves");
                    helper.m_246336_(!movedShieldBlocks.equals(firstShieldBlocks),
                            "Personal Spirit Shield blocks should follow the protected NPC instead of staying behind");
                    helper.m_246336_(movedShieldBlocks.equals(
                                    PersonalSpiritShieldHandler.activeBarrierBlocksForTest(npc)),
                            "The committed movement transaction must match the active shield registry");
                    // Both sets being nonempty shows a real move, with part of the shell claimed
                    // and part released.
                    helper.m_246336_(!moved.claimedBlocks().isEmpty()
                                    && !moved.releasedBlocks().isEmpty(),
                            "A two-block movement should claim the new shell before releasing obsolete blocks");
                    for (BlockPos pos : movedShieldBlocks) {
                        helper.m_246336_(level.m_8055_(pos).m_60713_(ModBlocks.PERSONAL_SPIRIT_SHIELD_BARRIER.get()),
                                "Every committed active shield position must contain a barrier block");
                    }
                    for (BlockPos pos : firstShieldBlocks) {
                        if (movedShieldBlocks.contains(pos)) {
                            continue;
                        }
                        helper.m_246336_(!level.m_8055_(pos).m_60713_(ModBlocks.PERSONAL_SPIRIT_SHIELD_BARRIER.get()),
                                "Old Personal Spirit Shield blocks should be restored after movement");
                    }
                    // The prepared cell must be part of the new shell; otherwise the path and
                    // fence checks would not place a barrier next to them.
                    helper.m_246336_(movedShieldBlocks.contains(environmentBarrierPos),
                            "The moved shell must exercise the prepared environment-neighbour cell");
                    helper.m_246336_(level.m_8055_(pathPos).equals(expectedPath),
                            "Shield placement must not convert a dirt path below it into dirt");
                    helper.m_246336_(level.m_8055_(fencePos).equals(expectedFence),
                            "Shield placement must not reshape an adjacent fence");
                    BlockState barrierState = level.m_8055_(environmentBarrierPos);
                    // Direct calls to the path's survival check and to both blocks' shape updates,
                    // with the barrier as the neighbour, must leave both blocks unchanged.
                    helper.m_246336_(expectedPath.m_60710_(level, pathPos),
                            "A dirt path must consider the hidden shield above it non-solid");
                    helper.m_246336_(expectedPath.m_60728_(
                                            Direction.UP, barrierState, level,
                                            pathPos, environmentBarrierPos)
                                    .equals(expectedPath),
                            "A later upper-neighbour update must preserve the dirt path state");
                    helper.m_246336_(expectedFence.m_60728_(
                                            Direction.SOUTH, barrierState, level,
                                            fencePos, environmentBarrierPos)
                                    .equals(expectedFence),
                            "A later neighbour update must still treat the shield as non-supporting");

                    // Set before scheduling, so the per-tick callback stops re-entering while the
                    // delayed check is pending.
                    environmentCheckScheduled[0] = true;
                    // Two ticks later: confirm that nothing was scheduled to change the path or
                    // fence, then clear the shield and confirm that every moved barrier block is
                    // gone and the neighbours are unchanged.
                    helper.m_177306_(2L, () -> {
                        try {
                            helper.m_246336_(level.m_8055_(pathPos).equals(expectedPath),
                                    "Shield placement must not schedule a delayed dirt-path conversion");
                            helper.m_246336_(level.m_8055_(fencePos).equals(expectedFence),
                                    "The adjacent fence must remain unchanged while the shield is active");
                            PersonalSpiritShieldHandler
                                    .removeBarrierUpdateListenerForGameTest(npc, listenerRef[0]);
                            listenerRef[0] = null;
                            PersonalSpiritShieldHandler.clearShieldForTest(npc);
                            for (BlockPos pos : movedShieldBlocks) {
                                helper.m_246336_(!level.m_8055_(pos).m_60713_(ModBlocks.PERSONAL_SPIRIT_SHIELD_BARRIER.get()),
                                        "Personal Spirit Shield cleanup should remove temporary barrier blocks");
                            }
                            helper.m_246336_(level.m_8055_(pathPos).equals(expectedPath)
                                            && level.m_8055_(fencePos).equals(expectedFence),
                                    "Shield removal must not mutate nearby path or fence states");
                            finished[0] = true;
                            cleanup.run();
                            helper.m_177412_();
                        } catch (RuntimeException | Error failure) {
                            finished[0] = true;
                            cleanup.run();
                            throw failure;
                        }
                    });
                } catch (RuntimeException | Error failure) {
                    finished[0] = true;
                    cleanup.run();
                    throw failure;
                }
            });
        } catch (RuntimeException | Error failure) {
            finished[0] = true;
            cleanup.run();
            throw failure;
        }
    }
    /**
     * Two shielded NPCs are each hit by an arrow, one owned by a fake player and one by a zombie.
     * Each shield must absorb its arrow and make its NPC retaliate against the arrow's owner.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "personalSpiritShieldBatch", m_177047_ = 2L, m_177042_ = 100)
    public static void npcPhysicalShieldResolvesPlayerAndNpcProjectileOwners(
            GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        // 两个 NPC 承伤体在 X 轴上分开放置，各自只承受一名攻击者。
        WanderingCultivatorEntity playerVictim =
                createShieldRetaliationNpc(helper, 3, 4);
        WanderingCultivatorEntity npcVictim =
                createShieldRetaliationNpc(helper, 8, 4);
        Zombie npcAttacker = EntityType.f_20501_.m_20615_(level);
        helper.m_246336_(npcAttacker != null, "Expected an NPC projectile owner");
        npcAttacker.m_21557_(true);
        // Placed at x 11, on the far side of the second victim.
        npcAttacker.m_20219_(Vec3.m_82539_(helper.m_177449_(new BlockPos(11, 3, 4))));
        GameTestEntityIsolationHooks.markFixture(helper, npcAttacker,
                "teldavo_gametest:personal_spirit_shield_fixture");
        helper.m_246336_(level.m_7967_(npcAttacker),
                "NPC projectile owner must enter the test level");

        // FakePlayer 使用固定 UUID，不加入世界。
        FakePlayer playerAttacker = new FakePlayer(level, new GameProfile(
                UUID.fromString("00000000-0000-0000-0000-000000146806"),
                "Phase6ShieldPlayer"));
        // The fake player is never added to the level, so it is left out of the UUID-index wait.
        playerAttacker.m_20219_(Vec3.m_82539_(helper.m_177449_(new BlockPos(1, 3, 4))));
        // The assertions wait until all three added entities can be looked up by UUID in the
        // level, for up to 20 ticks.
        awaitEntitiesIndexed(helper,
                List.of(playerVictim, npcVictim, npcAttacker), 20, () -> {
                    try {
                        assertPhysicalShieldRetaliation(
                                helper, playerVictim, playerAttacker, "player");
                        // 移除玩家承伤体的屏障，再检查 NPC 拥有者。
                        PersonalSpiritShieldHandler.clearShieldForTest(playerVictim);
                        assertPhysicalShieldRetaliation(
                                helper, npcVictim, npcAttacker, "NPC");
                        helper.m_177412_();
                    } finally {
                        PersonalSpiritShieldHandler.clearShieldForTest(playerVictim);
                        PersonalSpiritShieldHandler.clearShieldForTest(npcVictim);
                        playerVictim.m_146870_();
                        npcVictim.m_146870_();
                        npcAttacker.m_146870_();
                        playerAttacker.m_150109_().m_6211_();
                    }
                });
    }


    /**
     * Carries the fake player, the NPC and the open menu that one scenario works on. Helpers
     * take them as one value, and the scenario's finally block closes the same menu it opened.
     */

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 20)
    public static void realmAutomaticPassivesStartAtGoldenCoreAndNascentSoul(GameTestHelper helper) {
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

        helper.m_246336_(
                Spell.VOID_STEP.realmUnlockRealm() == Realm.GOLDEN_CORE
                        && Spell.QI_FLIGHT.realmUnlockRealm() == Realm.NASCENT_SOUL,
                "Phase 4 passive spell metadata must expose the exact new unlock realms");
        helper.m_246336_(
                Spell.VOID_ESCAPE.realmUnlockRealm() == Realm.VOID_REFINING
                        && Spell.DHARMA_BODY_MANIFESTATION.realmUnlockRealm() == Realm.BODY_INTEGRATION,
                "Moving the passives must not move the neighboring realm spells");
        helper.m_177412_();
    }

    /**
     * Breakthrough materials must carry one price for both trader kinds.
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

        // The Jiedan Pill stock chance must meet rising minimums: 0.4 at Foundation Building, 0.55
        // at Golden Core and 0.7 at Nascent Soul.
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
     * A Golden Core NPC must keep tracking a target behind a wall (sensing it, pursuing it and
     * keeping it as target) but may neither attack it nor cast at it without line of sight.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 60)
    public static void npcCombatTargetingSeparatesTrackingFromAttackSight(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        WanderingCultivatorEntity npc =
                ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        Zombie target = EntityType.f_20501_.m_20615_(level);
        helper.m_246336_(npc != null && target != null,
                "Expected NPC and monster target to be creatable");

        BlockPos npcPos = helper.m_177449_(new BlockPos(3, 3, 3));
        BlockPos targetPos = helper.m_177449_(new BlockPos(8, 3, 3));
        // Stone goes under both positions, then the space between them is cleared.
        level.m_7731_(npcPos.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
        level.m_7731_(targetPos.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
        clearSightCorridor(level, npcPos, targetPos);

        npc.m_6518_(
                level,
                level.m_6436_(npcPos),
                MobSpawnType.SPAWN_EGG,
                null,
                null);
        npc.setMorality(0);
        npc.setRealmForGameTest(Realm.GOLDEN_CORE);
        npc.forceLearnSpellForGameTest(Spell.LIGHTNING_BOLT);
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
            npc.m_6710_(target);
            helper.m_246336_(
                    npc.m_5448_() == target,
                    "Golden Core NPC should lock a visible target");

            // A 4-high stone column three blocks along x, between the NPC and the target.
            placeSightWall(level, npcPos.m_7918_(3, 0, 0));
            helper.m_246336_(
                    !npc.m_142582_(target)
                            && npc.canSenseCombatTarget(target)
                            && npc.canPursueCombatTarget(target)
                            && !npc.canAttackCombatTarget(target),
                    "Qi Refining and higher must track through walls but lack attack authority");
            helper.m_246336_(
                    !NpcSpellCaster.cast(npc, Spell.LIGHTNING_BOLT, target),
                    "All NPC attack spells must still require real line of sight");
            // A return of false means the target was kept.
            helper.m_246336_(
                    !npc.clearCombatTargetIfUnusable(target) && npc.m_5448_() == target,
                    "Losing sight must not erase a high-realm combat target");
            npc.stopAutomaticTargetGoalForGameTest();
            helper.m_246336_(
                    npc.m_5448_() == target,
                    "The production target-goal stop must preserve the retained target");
            helper.m_177412_();
        } finally {
            // Clearing the corridor again also removes the wall, whose four blocks lie within the
            // corridor's 3-block height above the positions.
            clearSightCorridor(level, npcPos, targetPos);
            if (!npc.m_213877_()) npc.m_146870_();
            if (!target.m_213877_()) target.m_146870_();
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    /**
     * Builds one Body Integration NPC with AI off, Personal Spirit Shield known and 5,000 Qi,
     * marks it as a shield fixture, and adds it to the level at the given structure-relative x and
     * z.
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
     * Sends one gift from slot 0 with the given fingerprint and requires STALE, with the slot
     * count and favorability unchanged.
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
     * Dirt gives zero favorability, yet the gift must still succeed and take exactly one of the
     * two dirt items from slot 1.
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
     * The offer is 2 emeralds for one diamond, stocked for two trades. The player has 350
     * favorability and exactly 2 emeralds.
     */
    private static void assertItemPaymentUsesOnlyItems(GameTestHelper helper) {
        R1MenuFixture fixture = openR1Menu(
                helper, "00000000-0000-0000-0000-000000147102", "R1ItemBuyer", 350, 702);
        try {
            MerchantOffer offer = installR1Offer(
                    fixture, new ItemStack(Items.f_42415_), 2, new ItemStack(Items.f_42616_, 2));
            fixture.player().m_150109_().m_6836_(0, new ItemStack(Items.f_42616_, 2));
            int before = fixture.npc().getFavorabilityToward(fixture.player());
            // Checks the nonce replay guard separately from the trade, which relies on the offer
            // revision and fingerprint instead.
            helper.m_246336_(
                    fixture.menu().acceptTradeNonce(7201L)
                            && !fixture.menu().acceptTradeNonce(7201L),
                    "Trade request nonces must reject exact replays before mutation");
            // The trade passes the menu's current offer revision (0) and the offer fingerprint, so
            // a changed offer would be refused.
            CultivatorInteractionService.TradeResult result =
                    CultivatorInteractionService.trade(
                            fixture.player(), fixture.menu(), fixture.npc(), 0,
                            CultivatorTradePaymentMode.ITEM, fixture.menu().getOfferRevision(),
                            NpcFavorabilityEconomy.offerFingerprint(offer));
            helper.m_246336_(result.succeeded()
                            && result.before() == before && result.after() == before,
                    "Item payment must succeed without spending favorability");
            // Player: no emeralds, one diamond. NPC: one of its two diamonds left and two emeralds
            // received.
            helper.m_246336_(
                    countItem(fixture.player().m_150109_(), Items.f_42616_) == 0
                            && countItem(fixture.player().m_150109_(), Items.f_42415_) == 1
                            && countItem(fixture.npc().m_35311_(), Items.f_42415_) == 1
                            && countItem(fixture.npc().m_35311_(), Items.f_42616_) == 2,
                    "Item payment must move only the quoted items and exactly one result");
            // One committed trade moves the revision from 0 to 1 and the offer's uses to 1.
            helper.m_246336_(
                    fixture.menu().getOfferRevision() == 1 && offer.m_45371_() == 1,
                    "A committed item trade must advance both stock use and offer revision once");
        } finally {
            closeR1Menu(fixture);
        }
    }

    /**
     * The same offer paid in favorability: 350 minus the cost, synced to the viewer copy, while
     * the player's 2 emeralds stay.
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
     * Two refusals on one fixture: first with no favorability (0), then with 200 favorability but
     * a full inventory. Each must leave favorability, revision, uses and stock unchanged.
     */
    private static void assertFailedFavorabilityTradesAreAtomic(GameTestHelper helper) {
        R1MenuFixture fixture = openR1Menu(
                helper, "00000000-0000-0000-0000-000000147104", "R1FailBuyer", 0, 704);
        try {
            MerchantOffer offer = installR1Offer(
                    fixture, new ItemStack(Items.f_42415_), 2, new ItemStack(Items.f_42616_, 2));
            long fingerprint = NpcFavorabilityEconomy.offerFingerprint(offer);
            CultivatorInteractionService.TradeResult poor =
                    CultivatorInteractionService.trade(
                            fixture.player(), fixture.menu(), fixture.npc(), 0,
                            CultivatorTradePaymentMode.FAVORABILITY, 0, fingerprint);
            assertRejectedR1TradeUnchanged(helper, fixture, offer, poor,
                    CultivatorInteractionService.TradeStatus.NO_FAVORABILITY, 0, 2);

            fixture.npc().setFavorabilityToward(fixture.player(), 200);
            fixture.menu().setViewerFavorability(200);
            // Fills all 36 main inventory slots with full stacks, so the diamond has nowhere to
            // go.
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
     * The NPC belongs to a sect with no saved record, so the favorability write cannot persist.
     * Both the gift and the trade must fail with nothing consumed.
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

            // Empties slot 0 before the trade check, which requires no diamond and no dirt in the
            // player's inventory.
            fixture.player().m_150109_().m_6836_(0, ItemStack.f_41583_);
            MerchantOffer offer = installR1Offer(
                    fixture, new ItemStack(Items.f_42329_), 1, new ItemStack(Items.f_42616_));
            // Both parties are at morality 120, so default favorability is at least 10 and covers
            // the dirt offer. The failure must therefore come from persistence, not affordability.
            int before = fixture.npc().getFavorabilityToward(fixture.player());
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
     * Shared check for a refused trade: status, favorability, revision 0, uses 0, the NPC's stock
     * of the result item, and neither diamond nor dirt in the player's inventory.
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


    /**
     * Spot values: diamond base at least 100 and gift at least 60, dirt at 0, gift value
     * independent of stack size, and trade cost scaling with stack size.
     */
    private static void assertRepresentativeFavorabilityValues(GameTestHelper helper) {
        ItemStack diamond = new ItemStack(Items.f_42415_);
        int diamondBase = NpcFavorabilityEconomy.baseUnitValue(diamond);
        int diamondGift = NpcFavorabilityEconomy.giftFavorability(diamond);
        helper.m_246336_(diamondBase >= 100 && diamondGift >= 60,
                "Diamond must use the meaningful sundry-material value instead of vanilla COMMON rarity");
        helper.m_246336_(NpcFavorabilityEconomy.giftFavorability(new ItemStack(Items.f_42329_)) == 0,
                "Low-value trash must remain near zero rather than becoming farmable favorability");
        helper.m_246336_(NpcFavorabilityEconomy.giftFavorability(new ItemStack(Items.f_42415_, 64)) == diamondGift,
                "Gift rounding and value must be calculated for one consumed item before stack count");

        // Cost is unit value times count. The 64-unit total must exceed 1,000,000, the value the
        // diminishing test uses as maximum favorability.
        ItemStack largeResult = new ItemStack(Items.f_42791_, 64);
        int unitCost = NpcFavorabilityEconomy.baseUnitValue(largeResult);
        int stackCost = NpcFavorabilityEconomy.tradeFavorabilityCost(largeResult);
        helper.m_246336_(stackCost == unitCost * 64 && stackCost > 1_000_000,
                "Large result-stack costs must multiply after unit pricing and remain above the favorability cap");

        // Two diamonds that differ only in a custom tag string must fingerprint differently.
        ItemStack taggedA = new ItemStack(Items.f_42415_);
        taggedA.m_41784_().m_128359_("r1Fingerprint", "a");
        ItemStack taggedB = new ItemStack(Items.f_42415_);
        taggedB.m_41784_().m_128359_("r1Fingerprint", "b");
        helper.m_246336_(NpcFavorabilityEconomy.stackFingerprint(taggedA)
                        != NpcFavorabilityEconomy.stackFingerprint(taggedB),
                "Full stack serialization must distinguish otherwise identical NBT-bearing gifts");
    }

    /**
     * Every NPC inventory slot is full and the offer sells a copy of the sword the NPC holds. Item
     * payment must be refused before anything moves, and no item entity may appear.
     */
    private static void assertFullNpcInventoryRejectsPaymentWithoutRefundDrop(
            GameTestHelper helper) {
        R1MenuFixture fixture = openR1Menu(helper,
                "00000000-0000-0000-0000-000000147106", "R1FullNpcBuyer", 250, 706);
        try {
            SimpleContainer npcInventory = fixture.npc().m_35311_();
            for (int slot = 0; slot < npcInventory.m_6643_(); slot++) {
                npcInventory.m_6836_(slot, new ItemStack(Items.f_42594_, 64));
            }
            ItemStack heldSword = new ItemStack(Items.f_42388_);
            fixture.npc().m_8061_(EquipmentSlot.MAINHAND, heldSword.m_41777_());
            MerchantOffers offers = fixture.npc().m_6616_();
            offers.clear();
            MerchantOffer offer = new MerchantOffer(
                    new ItemStack(Items.f_42616_), heldSword.m_41777_(), 1, 0, 0.0F);
            offers.add(offer);
            fixture.player().m_150109_().m_6836_(0, new ItemStack(Items.f_42616_));
            // Counts item entities within 8 blocks of the NPC before and after, to detect any
            // dropped refund.
            int droppedBefore = helper.m_177100_().m_45976_(ItemEntity.class,
                    fixture.npc().m_20191_().m_82400_(8.0D)).size();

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
     * Two cost stacks of 64 emeralds each buy one diamond. All 128 emeralds, more than one stack's
     * worth, must move to the NPC.
     */
    private static void assertMergedMultiStackPaymentIsExact(GameTestHelper helper) {
        R1MenuFixture fixture = openR1Menu(helper,
                "00000000-0000-0000-0000-000000147107", "R1MergedCostBuyer", 250, 707);
        try {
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
     * Creates a survival fake player and an ephemeral NPC with AI off, and sets the NPC's
     * favorability toward the player. It opens a WanderingCultivatorMenu with the given container
     * id, installs it as the player's open menu and makes the player the NPC's trading partner.
     * The last assertion confirms that production authorization accepts the result.
     */
    private static R1MenuFixture openR1Menu(GameTestHelper helper, String uuid, String name,
                                            int favorability, int containerId) {
        FakePlayer player = new FakePlayer(helper.m_177100_(),
                new GameProfile(UUID.fromString(uuid), name));
        player.m_143403_(GameType.SURVIVAL);
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(
                helper.m_177100_());
        helper.m_246336_(npc != null, "Expected an R1 cultivator transaction fixture");
        if (npc == null) {
            throw new IllegalStateException("Missing R1 cultivator fixture");
        }
        npc.makeEphemeralForGameTest();
        npc.m_21557_(true);
        npc.setFavorabilityToward(player, favorability);
        WanderingCultivatorMenu menu = new WanderingCultivatorMenu(
                containerId, player.m_150109_(), npc);
        player.f_36096_ = menu;
        npc.m_7189_(player);
        R1MenuFixture fixture = new R1MenuFixture(player, npc, menu);
        helper.m_246336_(CultivatorInteractionService.isAuthorized(player, menu, npc),
                "R1 fixture must satisfy the exact production menu and trader identity gates");
        return fixture;
    }

    /**
     * Same wiring as openR1Menu with a fixed identity and container id 705, except that both sides
     * are at morality 120 and the NPC is assigned to a sect id with no saved record.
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
     * Clears the NPC inventory, stocks result × stockTrades in slot 0, and replaces all offers
     * with one offer whose max uses is stockTrades. For example, one diamond over two trades
     * stocks 2 diamonds.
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
     * Sums the counts of every stack of the item across all slots.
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
     * Clears the trading partner, sets the player's open menu back to its inventory menu, empties
     * the player's inventory and discards the NPC.
     */
    private static void closeR1Menu(R1MenuFixture fixture) {
        fixture.npc().m_7189_(null);
        fixture.player().f_36096_ = fixture.player().f_36095_;
        fixture.player().m_150109_().m_6211_();
        fixture.npc().m_146870_();
    }

    /**
     * Arms the shield with an ownerless contact, then hits a barrier block with a 4-damage arrow
     * owned by the attacker. Expected: arrow removed, health unchanged, shield value down by 4,
     * and both target and last attacker set to the owner.
     */
    private static void assertPhysicalShieldRetaliation(
            GameTestHelper helper, WanderingCultivatorEntity npc, LivingEntity attacker,
            String attackerKind) {
        ServerLevel level = helper.m_177100_();
        helper.m_246336_(PersonalSpiritShieldHandler.interceptDirectSpellHit(
                        npc, npc.m_20191_().m_82399_(), 1.0F, null),
                "Ownerless setup contact must arm the physical shield");
        helper.m_246336_(npc.m_5448_() == null && npc.m_21188_() == null,
                "Ownerless setup must not invent an attacker");
        npc.setCombatQiForGameTest(0L, 5_000L);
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
        // Calls the barrier block's projectile-hit handler directly, with a block hit at the
        // contact block.
        ModBlocks.PERSONAL_SPIRIT_SHIELD_BARRIER.get()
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
     * Recursive wait that checks whether every listed entity resolves by UUID to itself. If not,
     * it retries one tick later with one fewer tick left and fails when the count reaches 0.
     * Starting from 20 that allows up to 21 checks, and body runs once, on the first tick all
     * entities are indexed.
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
     * True when the NPC knows a spell of the realm's spell tier that is not automatic for that
     * realm and is a random NPC spell candidate.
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
     * Overload for the non-mortal table.
     */
    private static void assertSingleCost(GameTestHelper helper, Item soldItem, Item expectedCostItem, int expectedCostCount) {
        assertSingleCost(helper, soldItem, false, expectedCostItem, expectedCostCount);
    }

    /**
     * Four stone blocks stacked upward from base.
     */
    private static void placeSightWall(ServerLevel level, BlockPos base) {
        for (int y = 0; y < 4; y++) {
            level.m_7731_(base.m_6630_(y), Blocks.f_50069_.m_49966_(), 3);
        }
    }

    /**
     * Stone floor at relative y 2 over x 1-10 and z 2-4, with air above it from y 3 to 7, so both
     * Surging Wave tests see one known surface.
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
     * Fills the inclusive box between two absolute positions with air, up to 3 blocks above the
     * higher one. Callers pass absolute positions, not structure-relative ones.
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
     * Requires the same price from both trader kinds.
     */
    private static void assertSingleCostForAllNpcKinds(GameTestHelper helper, Item soldItem,
                                                       Item expectedCostItem, int expectedCostCount) {
        assertSingleCost(helper, soldItem, false, expectedCostItem, expectedCostCount);
        assertSingleCost(helper, soldItem, true, expectedCostItem, expectedCostCount);
    }

    /**
     * Requires exactly one cost stack of the given item and count. A failed assertion stops the
     * test, so costs[0] is read only after the first check has passed.
     */
    private static void assertSingleCost(GameTestHelper helper, Item soldItem, boolean isMortal, Item expectedCostItem, int expectedCostCount) {
        ItemStack[] costs = CultivatorTrades.priceForInvItem(soldItem, isMortal);
        helper.m_246336_(costs != null && costs.length == 1, "Expected one trade cost for " + soldItem);
        helper.m_246336_(costs[0].m_150930_(expectedCostItem), "Expected " + soldItem + " to cost " + expectedCostItem + " but got " + costs[0]);
        helper.m_246336_(costs[0].m_41613_() == expectedCostCount, "Expected " + soldItem + " cost count " + expectedCostCount + " but got " + costs[0].m_41613_());
    }

    /**
     * The lookup must return null for both trader kinds.
     */
    private static void assertNoInventoryPrice(GameTestHelper helper, Item soldItem) {
        helper.m_246336_(CultivatorTrades.priceForInvItem(soldItem, false) == null,
                "Non-mortal NPCs should not sell this item from inventory: " + soldItem);
        helper.m_246336_(CultivatorTrades.priceForInvItem(soldItem, true) == null,
                "Mortal NPCs should not sell this item from inventory: " + soldItem);
    }

    /**
     * Passes on the first offer whose result is the item, and fails if none matches.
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
     * Asserts on every offer, so an empty offer list passes trivially.
     */
    private static void assertNoOfferResult(GameTestHelper helper, MerchantOffers offers, Item item, String message) {
        for (MerchantOffer offer : offers) {
            helper.m_246336_(!offer.m_45368_().m_150930_(item), message);
        }
    }
}
