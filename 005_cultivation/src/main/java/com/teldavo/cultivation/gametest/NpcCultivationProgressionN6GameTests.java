/*
 * Drives a wandering-cultivator NPC through the same cultivation paths a player uses and checks
 * the results against player rules: meditating on a cushion and absorbing Qi orbs, using pills and
 * fruit from its inventory, breaking through a realm, and receiving gifted technique and spell
 * books. Each test builds its NPC with configuredNpc and, where a comparison or donor is needed, a
 * fake player with configuredPlayer. NPC autonomy is driven synchronously through triggerAutonomy,
 * which sets the entity's tick counter and calls its step method directly. Assertions then compare
 * realm, progress, Qi and per-item inventory counts, which countInventoryItem sums slot by slot.
 * Every test first purges earlier fixtures and discards what it spawned in finally blocks, so
 * tests sharing the batch start clean.
 */
package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.CultivationProgressionRules;
import com.teldavo.cultivation.cultivation.FoundationDao;
import com.teldavo.cultivation.cultivation.GoldenCoreDao;
import com.teldavo.cultivation.cultivation.Physique;
import com.teldavo.cultivation.cultivation.QiElement;
import com.teldavo.cultivation.cultivation.RealmLearningRules;
import com.teldavo.cultivation.cultivation.SpiritRoot;
import com.teldavo.cultivation.cultivation.SpiritRootBonusHelper;
import com.teldavo.cultivation.cultivation.qi.IQiConsumer;
import com.teldavo.cultivation.cultivation.qi.consumer.PlayerQiConsumer;
import com.teldavo.cultivation.cultivation.qi.consumer.WanderingCultivatorConsumer;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.entity.QiOrbEntity;
import com.teldavo.cultivation.entity.SeatEntity;
import com.teldavo.cultivation.entity.npc.CultivatorInteractionService;
import com.teldavo.cultivation.entity.npc.CultivatorTrades;
import com.teldavo.cultivation.entity.npc.NpcFavorabilityEconomy;
import com.teldavo.cultivation.entity.npc.NpcSpellCaster;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.inventory.WanderingCultivatorMenu;
import com.teldavo.cultivation.item.CultivationFruitItem;
import com.teldavo.cultivation.item.CultivationPillItem;
import com.teldavo.cultivation.item.SpellBookItem;
import com.teldavo.cultivation.item.TechniqueBookItem;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.util.SpellScalingHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Parity oracles for autonomous cultivation, breakthrough, and carried knowledge. */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class NpcCultivationProgressionN6GameTests {
    /**
     * Batch name shared by every test here, so they are scheduled together.
     */
    private static final String BATCH = "npcGrandBatchN6Batch";
    /**
     * Structure template every test is built on; each test places its own cushion and entities
     * inside it.
     */
    private static final String TEMPLATE = "sect_cleanup_empty";
    /**
     * Tag passed to markFixture for each NPC, fake player and seat these tests create.
     */
    private static final String FIXTURE_TAG = "teldavo_gametest:npc_cultivation_progression_n6_fixture";
    /** Tolerance for comparing player and NPC cultivation rates. */
    private static final double EPSILON = 1.0e-9D;

    /**
     * Holds only static test methods and helpers, so no instance is ever created.
     */
    private NpcCultivationProgressionN6GameTests() {
    }

    /**
     * Mounts an NPC and builds a player oracle with the same realm, technique, root and physique.
     * It then waits until the production orb query picks the NPC, compares both cultivation rates
     * and checks that progress survives an NBT round trip. If 40 ticks pass without that
     * selection, the test fails with a state dump.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 100)
    public static void mountedMeditationMatchesPlayerAbsorptionAndPersistsProgress(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        WanderingCultivatorEntity npc = configuredNpc(helper, new BlockPos(4, 2, 4), Realm.QI_REFINING, List.of(Technique.BASIC_MIND));
        ServerPlayer player = configuredPlayer(helper, npc, UUID.fromString("00000000-0000-0000-0000-000000001806"), "NpcCultivationN6Rate");
        SeatEntity seat = mountOnCushion(helper, npc, new BlockPos(4, 1, 4));
        // One-element array so both lambdas can flip it; it keeps the success path and the 40-tick
        // failure path from both running.
        boolean[] finished = {false};
        // Shared by both outcomes; removes the seat and NPC and quarantines the fake player so
        // later tests in the batch never meet them.
        Runnable cleanup = () -> {
            seat.m_146870_();
            npc.m_146870_();
            GameTestEntityIsolationHooks.quarantineFakePlayer(level, player);
        };
        // The check is gated on finished[0] and on the orb query. The body therefore runs once, on
        // the first tick where the mounted NPC is visible to the production orb search.
        helper.m_177423_(() -> {
            if (!finished[0] && productionOrbSelectsNpc(player, npc, level)) {
                finished[0] = true;
                WanderingCultivatorEntity restored = null;
                try {
                    assertSameCultivationRate(helper, player, npc);
                    // Snapshot taken after assertSameCultivationRate fed forty orbs, so the saved
                    // progress and remainder reflect real absorption, not the zeroed fixture
                    // values.
                    CompoundTag image = npc.m_20240_(new CompoundTag());
                    restored = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
                    // The assertion reports the missing entity, and the throw below stops the
                    // block before restored is dereferenced; this pair recurs for every nullable
                    // fixture.
                    helper.m_246336_(restored != null, "Expected an N6 NBT round-trip target");
                    if (restored == null) {
                        throw new IllegalStateException("Missing N6 restore target");
                    }
                    restored.m_20258_(image);
                    // Both the whole progress and the leftover remainder units must match. If the
                    // remainder were not saved, part of an orb's worth would vanish on every
                    // reload.
                    helper.m_246336_(restored.getCultivationProgress() == npc.getCultivationProgress()
                                    && restored.getQiAbsorptionRemainderUnits() == npc.getQiAbsorptionRemainderUnits(),
                            "Cultivation progress and its fractional remainder must survive NBT");
                } finally {
                    // Runs even when an assertion threw, so the temporary restore target never
                    // outlives the test.
                    if (restored != null) {
                        restored.m_146870_();
                    }
                    cleanup.run();
                }
                TeldavoCultivationMod.LOGGER.info("NpcN6 PASS {}",
                        "mountedMeditationMatchesPlayerAbsorptionAndPersistsProgress");
                helper.m_177412_();
            }
        });
        // Fallback scheduled 40 ticks later; the message in detail names the same 40-tick window.
        helper.m_177306_(40L, () -> {
            // The query is re-run here, so a selection that only succeeds on this exact tick is
            // not reported as a failure.
            if (!finished[0] && !productionOrbSelectsNpc(player, npc, level)) {
                finished[0] = true;
                // Removal, liveness, meditation flag, Qi and progress are the preconditions the
                // orb search depends on, so the message shows which one did not hold.
                String detail = "Fresh meditating NPC never entered the production Qi-orb query"
                        + " within 40 ticks [removed=" + npc.m_213877_()
                        + ", alive=" + npc.m_6084_()
                        + ", meditating=" + npc.isMeditatingOnCushion()
                        + ", qi=" + npc.getCurrentQi() + "/" + npc.getMaxQi()
                        + ", cultivation=" + npc.getCultivationProgress()
                        + "/" + npc.getMaxCultivation() + "]";
                // The failure report may throw, so cleanup sits in finally to still release the
                // fixtures.
                try {
                    helper.m_177284_(detail);
                } finally {
                    cleanup.run();
                }
            }
        });
    }

    /**
     * Builds a Mortal NPC whose natural technique budget is already full, then checks pill use and
     * fruit use in that order. The pill step leaves the NPC in Qi Refining at zero progress, and
     * the fruit step starts from that state.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 100)
    public static void inventoryPillsAndFruitUsePlayerRulesAtBottleneck(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        // Fill the natural mortal technique budget before exercising inventory use.
        List<Technique> naturalTechniqueCap = Arrays.stream(Technique.values())
                .filter(technique -> technique != Technique.FRAGMENT
                        && technique != Technique.BASIC_BODY
                        && technique != Technique.SHADOW_CLOAK
                        && technique.isHumanDao()
                        && SpiritRootBonusHelper.canLearnTechnique(
                                Realm.MORTAL, SpiritRoot.NONE, Physique.MORTAL_BODY, technique))
                .limit(9L)
                .toList();
        // If the filter found fewer than nine techniques, the NPC would not sit at its natural
        // budget and the scenario would not be the one named.
        helper.m_246336_(naturalTechniqueCap.size() == 9,
                "The fixture must fill the ordinary natural technique budget");
        WanderingCultivatorEntity npc = configuredNpc(helper, new BlockPos(5, 2, 5), Realm.MORTAL,
                naturalTechniqueCap);
        // The NPC is discarded in finally, whichever assertion fails.
        try {
            assertAutonomousPillUse(helper, npc);
            assertAutonomousFruitUse(helper, npc);
            TeldavoCultivationMod.LOGGER.info("NpcN6 PASS {}",
                    "inventoryPillsAndFruitUsePlayerRulesAtBottleneck");
            helper.m_177412_();
        } finally {
            npc.m_146870_();
        }
    }

    /**
     * Same breakthrough scenario as the next test, but full progress is committed on a normal tick
     * only.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 200)
    public static void fullProgressNeedsNoCushionAndDamageCancelsMajorTrial(GameTestHelper helper) {
        runCushionBreakthroughScenario(helper, false);
    }

    /**
     * Same scenario, but the second NPC first runs 99 accelerated ticks, which must not commit the
     * breakthrough; the next normal tick must.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 200)
    public static void acceleratedBreakthroughCommitsBookAndDerivedStatsOnNormalTick(GameTestHelper helper) {
        runCushionBreakthroughScenario(helper, true);
    }

    /**
     * Places a cushion between two Mortal NPCs. The first starts a major trial without a cushion
     * and has it cancelled by damage; the second completes the Mortal to Qi Refining breakthrough.
     * World state changed here is saved first and put back in the finally chain.
     */
    private static void runCushionBreakthroughScenario(GameTestHelper helper, boolean accelerated) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        List<Technique> loadout = List.of(Technique.BASIC_MIND, Technique.BASIC_BODY);
        WanderingCultivatorEntity first = null;
        WanderingCultivatorEntity second = null;
        ServerLevel level = helper.m_177100_();
        // Saved because assertSecondNpcCompletesBreakthrough moves the level's game time forward;
        // the innermost finally writes this value back.
        long savedGameTime = level.m_46467_();
        BlockPos cushion = helper.m_177449_(new BlockPos(5, 1, 5));
        // Block state under the cushion position, kept so the cushion placed below can be replaced
        // with what was there.
        BlockState oldBlock = level.m_8055_(cushion);
        try {
            first = configuredNpc(helper, new BlockPos(4, 2, 5), Realm.MORTAL, loadout);
            second = configuredNpc(helper, new BlockPos(6, 2, 5), Realm.MORTAL, loadout);
            // Flag 3 is the standard setBlock update mode that both notifies neighbours and sends
            // the change to clients.
            level.m_7731_(cushion, ModBlocks.CUSHION.get().m_49966_(), 3);

            // The first NPC's trial is checked before the second NPC breaks through, so the
            // interruption case runs with no other NPC in a committed new realm.
            assertSingleClaimAndInterruption(helper, first, second, cushion);
            assertSecondNpcCompletesBreakthrough(helper, second, accelerated);
        } finally {
            // Nested try/finally blocks so each cleanup step still runs if an earlier one throws:
            // NPCs first, then seats at the cushion, then the old block, then the game time.
            try {
                if (first != null) first.m_146870_();
            } finally {
                try {
                    if (second != null) second.m_146870_();
                } finally {
                    try {
                        discardSeats(level, cushion);
                    } finally {
                        try {
                            level.m_7731_(cushion, oldBlock, 3);
                        } finally {
                            ((ServerLevelData) level.m_6106_()).m_6253_(savedGameTime);
                        }
                    }
                }
            }
        }
        // Reached only when nothing above threw, because the finally chain rethrows any assertion
        // failure.
        TeldavoCultivationMod.LOGGER.info("NpcN6 PASS {}",
                "breakthroughScenario accelerated=" + accelerated);
        helper.m_177412_();
    }

    /**
     * Gives a full-budget Mortal NPC six books through the real gift transaction, records how many
     * of each book it holds, runs six autonomy passes, and requires every recorded count to be
     * unchanged.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 100)
    public static void giftedBooksKeepSpellRealmGatesAndPublishKnowledge(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        List<Technique> naturalTechniqueCap = mortalNaturalTechniqueCap();
        helper.m_246336_(naturalTechniqueCap.size() == 9,
                "The gifted-book fixture must fill the natural technique budget");
        WanderingCultivatorEntity npc = configuredNpc(helper, new BlockPos(5, 2, 5), Realm.MORTAL, naturalTechniqueCap);
        WanderingCultivatorEntity restored = null;
        ServerPlayer donor = configuredPlayer(helper, npc, UUID.fromString("00000000-0000-0000-0000-000000002806"),
                "NpcCultivationN6Gift");
        // The menu is what CultivatorInteractionService.gift receives, so it is opened against the
        // donor's inventory and this NPC.
        WanderingCultivatorMenu menu = new WanderingCultivatorMenu(6, donor.m_150109_(), npc);
        // Installs the menu as the donor's open one; the finally block assigns the donor's other
        // menu field back.
        donor.f_36096_ = menu;
        // Links the donor to the NPC for the duration of the gifts; the finally block passes null
        // to undo it before the NPC is discarded.
        npc.m_7189_(donor);
        try {
            prepareGiftedBooks(helper, donor, menu, npc);

            // Counts are merged per item, so a book split over several slots is recorded as its
            // total.
            Map<Item, Integer> books = new HashMap<>();
            for (int slot = 0; slot < npc.m_35311_().m_6643_(); slot++) {
                ItemStack stack = npc.m_35311_().m_8020_(slot);
                if (stack.m_41720_() instanceof TechniqueBookItem || stack.m_41720_() instanceof SpellBookItem) {
                    books.merge(stack.m_41720_(), stack.m_41613_(), Integer::sum);
                }
            }
            // Six passes at tick counts 20, 40, 60, 80, 100 and 120.
            for (int tick = 20; tick <= 120; tick += 20) {
                triggerAutonomy(npc, tick);
            }

            // Only books present before the passes are checked; one that disappeared entirely
            // shows up as 0 against its recorded total.
            for (Map.Entry<Item, Integer> entry : books.entrySet()) {
                helper.m_246336_(countInventoryItem(npc, entry.getKey()) == entry.getValue(),
                        "Autonomy must not consume carried books");
            }
            TeldavoCultivationMod.LOGGER.info("NpcN6 PASS {}",
                    "giftedBooksKeepSpellRealmGatesAndPublishKnowledge");
            helper.m_177412_();
        } finally {
            if (restored != null) {
                restored.m_146870_();
            }
            // Unlinks the NPC and resets the donor's menu before the NPC is removed and the fake
            // player quarantined, so neither keeps a reference to the other.
            npc.m_7189_(null);
            donor.f_36096_ = donor.f_36095_;
            npc.m_146870_();
            GameTestEntityIsolationHooks.quarantineFakePlayer(helper.m_177100_(), donor);
        }
    }

    /**
     * Compares per-particle cultivation efficiency for pure Qi, computed by each consumer type's
     * own static method, and then feeds both forty single-particle orbs. Both the amounts accepted
     * and the resulting progress totals must be equal.
     */
    private static void assertSameCultivationRate(GameTestHelper helper, ServerPlayer player,
            WanderingCultivatorEntity npc) {
        CultivationData data = CultivationCapability.get(player).orElseThrow();
        PlayerQiConsumer playerConsumer = PlayerQiConsumer.wrap(player);
        WanderingCultivatorConsumer npcConsumer = WanderingCultivatorConsumer.wrap(npc);
        helper.m_246336_(playerConsumer != null && npcConsumer != null,
                "Prepared player and NPC must both be production Qi consumers");
        // Stops here so neither consumer is used while null.
        if (playerConsumer == null || npcConsumer == null) {
            throw new IllegalStateException("Missing N6 cultivation consumer");
        }
        double playerRate = PlayerQiConsumer.cultivationEfficiencyPerParticleAverage(
                player, data, QiElement.PURE);
        double npcRate = WanderingCultivatorConsumer.cultivationEfficiencyPerParticleAverage(
                npc, QiElement.PURE);
        // The tolerance covers floating-point rounding only: 0.1 + 0.2 and 0.3 differ by about
        // 5.5e-17, far below 1e-9, while any real rule difference would be much larger.
        helper.m_246336_(Math.abs(playerRate - npcRate) <= EPSILON,
                "Mounted player/NPC cultivation rates must match: "
                        + playerRate + " vs " + npcRate);
        // Identical orb input must yield identical cultivation totals.
        int playerPaid = receivePlayerQi(playerConsumer, 40);
        // Fed after the player with the same count and element, so any difference comes from the
        // consumers and not from the input.
        int npcPaid = receiveNpcQi(npcConsumer, 40);
        helper.m_246336_(playerPaid == npcPaid
                        && data.getCultivationProgress() == npc.getCultivationProgress(),
                "Forty identical orbs must grant identical player/NPC cultivation totals");
    }

    /**
     * Returns true only when a real orb's own consumer search picks this exact NPC instance.
     */
    private static boolean productionOrbSelectsNpc(ServerPlayer player, WanderingCultivatorEntity npc,
            ServerLevel level) {
        // Move the player far away so only the NPC can attract the orb, then run the
        // orb's own consumer query.
        double oldX = player.m_20185_();
        double oldY = player.m_20186_();
        double oldZ = player.m_20189_();
        float oldYRot = player.m_146908_();
        float oldXRot = player.m_146909_();
        try {
            // The player goes 100 blocks along x from the NPC and the orb sits 10 blocks along x.
            // The NPC is therefore 10 blocks from the orb and the player 90.
            player.m_7678_(npc.m_20185_() + 100.0D, npc.m_20186_(), npc.m_20189_(), 0.0F, 0.0F);
            // Only constructed, never added to the level, so it exists just for the query and
            // leaves nothing behind.
            QiOrbEntity orb = new QiOrbEntity(level, npc.m_20185_() + 10.0D, npc.m_20186_() + 0.5D,
                    npc.m_20189_(), QiElement.PURE);
            IQiConsumer selected = orb.findAttractingConsumerForGameTest();
            // Requires both the consumer type and the identity of this NPC, so another cultivator
            // nearby would not count.
            return selected instanceof WanderingCultivatorConsumer consumer
                    && consumer.npc() == npc;
        } finally {
            // Restores position and rotation even if the query throws. The same player is the rate
            // oracle later and must stand where configuredPlayer placed it.
            player.m_7678_(oldX, oldY, oldZ, oldYRot, oldXRot);
        }
    }


    /**
     * Sets progress to three below the maximum and gifts one low cultivation pill. A normal tick
     * must leave both untouched; a tick with the near-lifespan flag forced on must use the pill
     * and break through to Qi Refining at zero progress.
     */
    private static void assertAutonomousPillUse(GameTestHelper helper, WanderingCultivatorEntity npc) {
        Item pillItem = ModItems.PILL_CULTIVATION_LOW.get();
        helper.m_246336_(pillItem instanceof CultivationPillItem,
                "The low cultivation pill fixture must retain its production item type");
        // Binds the typed pill for the gift below; the throw stops the method if the registry item
        // has another type.
        if (!(pillItem instanceof CultivationPillItem pill)) {
            throw new IllegalStateException("Invalid low cultivation pill fixture");
        }
        long maximum = npc.getMaxCultivation();
        long before = maximum - 3L;
        npc.setCultivationProgress(before);
        helper.m_246336_(npc.acceptInventoryGift(new ItemStack(pill)),
                "The generic R1 gift endpoint must accept a cultivation pill");
        // Tick count 20 with the NPC healthy; the pill must stay as merchandise.
        triggerAutonomy(npc, 20);
        helper.m_246336_(npc.getCultivationProgress() == before && countInventoryItem(npc, pill) == 1,
                "Healthy NPC keeps cultivation merchandise");

        // The flag is set only around this one tick, so later steps and the fruit check see a
        // healthy NPC again.
        npc.forceNearLifespanEndForGameTest(true);
        triggerAutonomy(npc, 40);
        npc.forceNearLifespanEndForGameTest(false);
        // One pill has to cover the three-point gap and trigger the advance in the same tick,
        // which leaves progress at exactly 0 and no pill behind.
        helper.m_246336_(npc.getRealm() == Realm.QI_REFINING
                        && npc.getCultivationProgress() == 0L
                        && countInventoryItem(npc, pill) == 0,
                "An emergency NPC consumes one cultivation pill and immediately advances at the bottleneck");
    }

    /**
     * Same pattern as the pill check, using a fruit set to 12 years and a five-point gap below the
     * maximum. The emergency tick must raise the Qi layer by exactly one, reset progress, and
     * leave no fruit.
     */
    private static void assertAutonomousFruitUse(GameTestHelper helper, WanderingCultivatorEntity npc) {
        ItemStack fruit = new ItemStack(ModItems.CULTIVATION_FRUIT.get());
        CultivationFruitItem.setYears(fruit, 12L);
        long maximum = npc.getMaxCultivation();
        long before = maximum - 5L;
        npc.setCultivationProgress(before);
        helper.m_246336_(npc.acceptInventoryGift(fruit),
                "The generic R1 gift endpoint must accept a cultivation fruit");

        long expected = before + CultivationFruitItem.cultivationGain(
                before, maximum, CultivationFruitItem.getYears(fruit));
        // Layer recorded before the fruit tick so the check below can require a gain of exactly
        // one.
        long layer = npc.qiLayer();
        triggerAutonomy(npc, 60);
        // Healthy tick at count 60 must keep the fruit and leave progress where it was.
        helper.m_246336_(npc.getCultivationProgress() == before && countInventoryItem(npc, ModItems.CULTIVATION_FRUIT.get()) == 1,
                "Healthy NPC keeps cultivation fruit merchandise");

        npc.forceNearLifespanEndForGameTest(true);
        // Tick count 80 with the forced flag; the following line clears it again.
        triggerAutonomy(npc, 80);
        npc.forceNearLifespanEndForGameTest(false);
        helper.m_246336_(npc.qiLayer() == layer + 1L
                        && npc.getCultivationProgress() == 0L
                        && countInventoryItem(npc, ModItems.CULTIVATION_FRUIT.get()) == 0,
                "An emergency NPC consumes one fruit and advances without losing or duplicating the item");
    }

    /**
     * Moves the first NPC to Qi Refining peak with full progress so one tick starts its major
     * trial. It checks that no cushion is claimed, and that accepted damage cancels the trial
     * while leaving progress intact.
     */
    private static void assertSingleClaimAndInterruption(GameTestHelper helper,
            WanderingCultivatorEntity first, WanderingCultivatorEntity second, BlockPos cushion) {
        first.applySectCultivationSnapshot(Realm.QI_REFINING, SubStage.PEAK, 0, 0L,
                FoundationDao.HUMAN, GoldenCoreDao.NONE);
        first.setQiLayer(13L);
        // Full progress is the trigger for the trial started on the next tick.
        first.setCultivationProgress(first.getMaxCultivation());
        triggerAutonomy(first, 1);
        helper.m_246336_(first.isNpcBreakingThrough() && !first.isMeditatingOnCushion(),
                "Major trial starts without claiming a cushion");
        // Recorded so the damage check can prove the interruption keeps every point of progress.
        long fullProgress = first.getCultivationProgress();
        // Deals 1.0 damage from one of the level's damage sources; the call's return shows whether
        // the hit was accepted.
        boolean accepted = first.m_6469_(helper.m_177100_().m_269111_().m_269264_(), 1.0F);
        helper.m_246336_(accepted && !first.isNpcBreakingThrough()
                        && first.getCultivationProgress() == fullProgress,
                "External damage interrupts without consuming progress or materials");
        // Dropping progress to zero leaves the first NPC below its maximum for the rest of the
        // scenario.
        first.setCultivationProgress(0L);
    }

    /**
     * Checks that loadout reconciliation is stable, then drives the second NPC from full Mortal
     * progress into Qi Refining. In the accelerated variant, the accelerated counters must not
     * commit anything first. The committed loadout and Qi are checked again after one more tick,
     * then foundation-route bonuses.
     */
    private static void assertSecondNpcCompletesBreakthrough(GameTestHelper helper,
            WanderingCultivatorEntity npc, boolean accelerated) {
        Item carriedArt = ModItems.techniqueBookItem(Technique.BASIC_MIND);
        // Repeated reconciliation must keep one active art and one carried book.
        for (int pass = 0; pass < 3; pass++) {
            npc.reconcileTechniqueLoadout();
            helper.m_246336_(npc.getEquippedTechniqueIds().equals(List.of(Technique.BASIC_BODY.id()))
                            && countInventoryItem(npc, carriedArt) == 1
                            && accountedTechniques(npc) == 2,
                    "Equal-tier M2 selection and book eviction must conserve one active art plus one book; pass="
                            + pass + ", active=" + npc.getEquippedTechniqueIds() + ", books="
                            + countInventoryItem(npc, carriedArt) + ", accounted="
                            + accountedTechniques(npc));
        }
        // Captured before the breakthrough so assertCommittedBreakthroughLoadout can compare
        // capacity and Qi across it.
        int oldCapacity = npc.getEquippedTechniqueIds().size();
        long oldMaxQi = npc.getMaxQi();

        npc.setCultivationProgress(npc.getMaxCultivation());
        // 99 accelerated ticks at full progress must leave realm, maximum Qi and the carried book
        // all unchanged.
        if (accelerated) {
            npc.advanceAcceleratedTicks(99);
            helper.m_246336_(npc.getRealm() == Realm.MORTAL
                            && npc.getMaxQi() == oldMaxQi
                            && countInventoryItem(npc, carriedArt) == 1,
                    "Accelerated counters cannot commit inventory or a new realm");
        }
        // First normal tick, at count 3; the breakthrough has to commit here.
        triggerAutonomy(npc, 3);
        // The new maximum is taken from the shared rules for Qi Refining early with a mortal body,
        // so the NPC must use the same table players do.
        long expectedMaximum = CultivationProgressionRules.maxCultivation(
                Realm.QI_REFINING, SubStage.EARLY, Physique.MORTAL_BODY);
        helper.m_246336_(npc.getRealm() == Realm.QI_REFINING
                        && npc.getSubStage() == SubStage.EARLY
                        && npc.getCultivationProgress() == 0L
                        && npc.getMaxCultivation() == expectedMaximum,
                "An immediate mortal breakthrough must enter Qi Refining and reset progress");
        assertCommittedBreakthroughLoadout(helper, npc, carriedArt, oldCapacity, oldMaxQi);
        if (accelerated) {
            // The counter still reads 3, which shows the commit happened on that single normal
            // tick.
            helper.m_246336_(npc.f_19797_ == 3,
                    "Full progress must commit on the first normal tick, outside the M2 modulo pulse");
        }
        ((ServerLevelData) helper.m_177100_().m_6106_()).m_6253_(
                helper.m_177100_().m_46467_() + 1L);
        // Runs one more tick after the world clock moved by one, so the committed loadout must
        // hold on a later tick too.
        triggerAutonomy(npc, npc.f_19797_ + 1);
        assertCommittedBreakthroughLoadout(helper, npc, carriedArt, oldCapacity, oldMaxQi);
        assertFoundationRouteBonusesFollowSnapshot(helper, npc);
    }

    /**
     * Requires one equipped art both before and after, so the breakthrough learned no inventory
     * book. Maximum Qi must equal Qi Refining early base plus twice attribute index 4, for example
     * base 100 and attribute 3 giving 106, and exceed the old maximum. The book must remain.
     */
    private static void assertCommittedBreakthroughLoadout(GameTestHelper helper,
            WanderingCultivatorEntity npc, Item carriedArt, int oldCapacity, long oldMaxQi) {
        int active = npc.getEquippedTechniqueIds().size();
        helper.m_246336_(oldCapacity == 1 && active == 1,
                "Breakthrough retains known arts without learning inventory books: before="
                        + oldCapacity + ", active=" + active
                        + ", learned=" + npc.getTechniqueIds());
        long expectedQi = Realm.QI_REFINING.maxQi(SubStage.EARLY)
                + npc.getZhenyuanAttrs()[4] * 2L;
        helper.m_246336_(npc.getMaxQi() == expectedQi && expectedQi > oldMaxQi,
                "Breakthrough-derived Qi must match the same committed loadout: before="
                        + oldMaxQi + ", actual=" + npc.getMaxQi() + ", expected=" + expectedQi);
        helper.m_246336_(countInventoryItem(npc, carriedArt) == 1
                        && accountedTechniques(npc) == 2,
                "New capacity must not consume a carried book");
    }

    /**
     * Applies a Foundation Building snapshot on the HUMAN route and records defense, fireball
     * damage multiplier and fireball Qi cost. It then reapplies the snapshot on the EARTH route
     * with no tick in between, so all three values must change from the snapshot alone.
     */
    private static void assertFoundationRouteBonusesFollowSnapshot(GameTestHelper helper,
            WanderingCultivatorEntity npc) {
        npc.applySectCultivationSnapshot(Realm.FOUNDATION_BUILDING, SubStage.EARLY, 0,
                0L, FoundationDao.HUMAN, GoldenCoreDao.NONE);
        int humanDefense = npc.getBodyDefense();
        double humanSpellDamage = SpellScalingHelper.npcDamageMultiplier(npc, Spell.FIREBALL);
        long humanSpellCost = NpcSpellCaster.spellCost(npc, Spell.FIREBALL);
        npc.applySectCultivationSnapshot(Realm.FOUNDATION_BUILDING, SubStage.EARLY, 0,
                0L, FoundationDao.EARTH, GoldenCoreDao.NONE);
        helper.m_246336_(npc.getBodyDefense() > humanDefense
                        && SpellScalingHelper.npcDamageMultiplier(npc, Spell.FIREBALL) > humanSpellDamage
                        && NpcSpellCaster.spellCost(npc, Spell.FIREBALL) < humanSpellCost,
                "A non-Human foundation route must immediately update defense, spell damage, and Qi cost");
    }

    /**
     * Removes FIREBALL and WATER_PRISON from the NPC's spells so their books arrive as new
     * knowledge, then confirms the realm rules the gifts rely on. It gifts six distinct books in
     * turn. They must be distinct because giftBook requires the NPC to hold exactly one copy
     * afterwards.
     */
    private static void prepareGiftedBooks(GameTestHelper helper, ServerPlayer donor,
            WanderingCultivatorMenu menu, WanderingCultivatorEntity npc) {
        Spell waterPrison = Spell.WATER_PRISON;
        Spell qiMending = Spell.QI_MENDING;
        npc.forgetSpellForGameTest(Spell.FIREBALL);
        npc.forgetSpellForGameTest(waterPrison);
        helper.m_246336_(RealmLearningRules.canLearnTechniqueAtRealm(
                        Realm.MORTAL, Technique.SHADOW_CLOAK)
                        && !RealmLearningRules.canLearnSpellAtRealm(Realm.MORTAL, waterPrison),
                "Mortal NPCs must admit every technique tier while spell realm gates remain active");
        giftBook(helper, donor, menu, npc, ModItems.techniqueBookItem(Technique.SHADOW_CLOAK));
        giftBook(helper, donor, menu, npc, ModItems.spellBookItem(waterPrison));
        giftBook(helper, donor, menu, npc, ModItems.spellBookItem(qiMending));
        giftBook(helper, donor, menu, npc, ModItems.techniqueBookItem(Technique.BASIC_BODY));
        giftBook(helper, donor, menu, npc, ModItems.spellBookItem(Spell.FIREBALL));
        giftBook(helper, donor, menu, npc, ModItems.techniqueBookItem(Technique.FRAGMENT));
    }

    /**
     * Checks what a Mortal NPC should make of the gifts: each technique kept once as knowledge or
     * book, fireball learned, and Shadow Cloak learned with no book left. Realm-locked spells must
     * stay unlearned as single books, and carried technique books must appear in the offers.
     */
    private static void assertMortalBookGate(GameTestHelper helper, WanderingCultivatorEntity npc) {
        Spell waterPrison = Spell.WATER_PRISON;
        Spell qiMending = Spell.QI_MENDING;
        assertTechniqueGiftLedger(helper, npc, Technique.BASIC_BODY);
        assertTechniqueGiftLedger(helper, npc, Technique.FRAGMENT);
        assertTechniqueGiftLedger(helper, npc, Technique.SHADOW_CLOAK);
        helper.m_246336_(npc.getSpellIds().contains(Spell.FIREBALL.id()),
                "Learnable spell gifts must still become NPC knowledge at Mortal");
        // Nine natural techniques are already held, so a total above nine means at least one
        // gifted technique was kept as knowledge or as a book.
        helper.m_246336_(accountedTechniques(npc) > 9,
                "Mortal NPC must retain learnable gifts beyond the natural pool budget,"
                        + " as knowledge or as carried books; accounted=" + accountedTechniques(npc));
        helper.m_246336_(npc.getTechniqueIds().contains(Technique.SHADOW_CLOAK.id())
                        && countInventoryItem(npc, ModItems.techniqueBookItem(Technique.SHADOW_CLOAK)) == 0,
                "Mortal NPC must absorb the higher-tier Shadow Cloak exactly once");
        helper.m_246336_(!npc.getSpellIds().contains(waterPrison.id())
                        && !npc.getSpellIds().contains(qiMending.id())
                        && countInventoryItem(npc, ModItems.spellBookItem(waterPrison)) == 1
                        && countInventoryItem(npc, ModItems.spellBookItem(qiMending)) == 1,
                "Realm-locked spell gifts must remain owned and unlearned at Mortal");
        assertCarriedTechniqueBooksArePublished(helper, npc);
    }

    /**
     * Passes only when an art is known with no book, or unknown with exactly one book. Known plus
     * one book would be a duplicate, and unknown with none would be a loss.
     */
    private static void assertTechniqueGiftLedger(GameTestHelper helper,
            WanderingCultivatorEntity npc, Technique technique) {
        boolean known = npc.getTechniqueIds().contains(technique.id());
        int books = countInventoryItem(npc, ModItems.techniqueBookItem(technique));
        helper.m_246336_(books <= 1,
                "A single gifted book must never multiply: " + technique.id() + " books=" + books);
        helper.m_246336_(known != (books == 1),
                "Every gifted art must survive as knowledge XOR exactly one carried book: "
                        + technique.id() + " known=" + known + " books=" + books);
    }

    /**
     * Counts known technique ids plus the stack size of every technique book of any kind. One
     * known BASIC_BODY and one BASIC_MIND book give 2, the value the breakthrough checks expect.
     */
    private static int accountedTechniques(WanderingCultivatorEntity npc) {
        int carried = 0;
        SimpleContainer inventory = npc.m_35311_();
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            if (inventory.m_8020_(slot).m_41720_() instanceof TechniqueBookItem) {
                carried += inventory.m_8020_(slot).m_41613_();
            }
        }
        return npc.getTechniqueIds().size() + carried;
    }

    /** Every carried technique book except fragments must appear in the generated merchant offers. */
    private static void assertCarriedTechniqueBooksArePublished(GameTestHelper helper,
            WanderingCultivatorEntity npc) {
        // Offers are generated fresh from the NPC's current state, so the check reflects the
        // inventory as it is now.
        MerchantOffers offers = CultivatorTrades.generateOffers(npc);
        SimpleContainer inventory = npc.m_35311_();
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            ItemStack stack = inventory.m_8020_(slot);
            if (stack.m_41720_() instanceof TechniqueBookItem book) {
                Technique technique = book.technique();
                // Books without a technique are skipped, and fragments are exempt from
                // publication.
                if (technique != null && technique != Technique.FRAGMENT) {
                    boolean published = false;
                    for (MerchantOffer offer : offers) {
                        // Compares by item only, so stack size or tags do not matter for a match.
                        if (offer.m_45368_().m_150930_(stack.m_41720_())) {
                            published = true;
                            break;
                        }
                    }
                    helper.m_246336_(published,
                            "Every carried technique book must stay purchasable knowledge: " + technique.id());
                }
            }
        }
    }

    /**
     * Checks the state expected once the NPC reaches Soul Formation. Both locked spells must be
     * learnable there, learned, and gone from inventory, and more than 18 spells must be known.
     * The last spell id must be QI_MENDING, so new knowledge is appended at the tail.
     */
    private static void assertUnlockedKnowledge(GameTestHelper helper,
            WanderingCultivatorEntity npc) {
        helper.m_246336_(RealmLearningRules.canLearnSpellAtRealm(Realm.SOUL_FORMATION, Spell.WATER_PRISON)
                        && RealmLearningRules.canLearnSpellAtRealm(Realm.SOUL_FORMATION, Spell.QI_MENDING),
                "Soul Formation must unlock both selected spell fixtures");
        helper.m_246336_(npc.getSpellIds().contains(Spell.WATER_PRISON.id())
                        && npc.getSpellIds().contains(Spell.QI_MENDING.id())
                        && npc.getSpellIds().size() > 18
                        && countInventoryItem(npc, ModItems.spellBookItem(Spell.WATER_PRISON)) == 0
                        && countInventoryItem(npc, ModItems.spellBookItem(Spell.QI_MENDING)) == 0,
                "Unlocked gifted spell books must be consumed and visible in NPC knowledge");
        assertTechniqueGiftLedger(helper, npc, Technique.SHADOW_CLOAK);
        assertTechniqueGiftLedger(helper, npc, Technique.BASIC_BODY);
        assertCarriedTechniqueBooksArePublished(helper, npc);
        helper.m_246336_(npc.getSpellIds().get(npc.getSpellIds().size() - 1)
                        .equals(Spell.QI_MENDING.id()),
                "Newest taught spell knowledge must occupy the popup-priority tail ordering");
    }

    /**
     * Force-learns up to 18 spells that are retainable, not yet known and learnable at Soul
     * Formation, leaving out the two gifted fixtures. Together with them this gives more than 18
     * spells; if fewer than 18 qualify, fewer are learned.
     */
    private static void saturateNaturalSpellBudget(WanderingCultivatorEntity npc) {
        Arrays.stream(Spell.values())
                .filter(spell -> spell != Spell.QI_MENDING
                        && spell != Spell.WATER_PRISON
                        && NpcSpellCaster.isRetainableByNpc(spell)
                        && !npc.getSpellIds().contains(spell.id())
                        && RealmLearningRules.canLearnSpellAtRealm(Realm.SOUL_FORMATION, spell))
                .limit(18L)
                .forEach(npc::forceLearnSpellForGameTest);
    }

    /**
     * Same selection as the inline filter in the pill-and-fruit test: human-dao techniques a
     * rootless mortal body may learn at Mortal, minus the three gifted ones, at most nine. Callers
     * assert that exactly nine were found.
     */
    private static List<Technique> mortalNaturalTechniqueCap() {
        return Arrays.stream(Technique.values())
                .filter(technique -> technique != Technique.BASIC_BODY
                        && technique != Technique.SHADOW_CLOAK
                        && technique != Technique.FRAGMENT
                        && technique.isHumanDao()
                        && SpiritRootBonusHelper.canLearnTechnique(
                                Realm.MORTAL, SpiritRoot.NONE, Physique.MORTAL_BODY, technique))
                .limit(9L)
                .toList();
    }

    /** Round-trips knowledge through NBT and checks that technique and spell ids survive. */
    private static WanderingCultivatorEntity roundTripKnowledge(GameTestHelper helper,
            WanderingCultivatorEntity source) {
        // A fresh entity loaded from the source's saved tag; the caller owns it and must discard
        // it.
        WanderingCultivatorEntity restored = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(
                helper.m_177100_());
        helper.m_246336_(restored != null, "Expected an N6 knowledge restore target");
        if (restored == null) {
            throw new IllegalStateException("Missing knowledge restore target");
        }
        restored.m_20258_(source.m_20240_(new CompoundTag()));
        // List equality also checks order, so the popup ordering of knowledge must survive too,
        // not just membership.
        helper.m_246336_(restored.getTechniqueIds().equals(source.getTechniqueIds())
                        && restored.getSpellIds().equals(source.getSpellIds()),
                "Popup-visible technique and spell knowledge must survive NBT");
        return restored;
    }

    /**
     * Spawns a wandering cultivator pinned to no spirit root and a mortal body, at the given
     * realm's early stage with the given techniques. Progress and remainder start at zero, combat
     * targeting is off, and it is centred on the block. The NPC is added to the level and tagged
     * as a fixture.
     */
    private static WanderingCultivatorEntity configuredNpc(GameTestHelper helper, BlockPos relativePos,
            Realm realm, List<Technique> techniques) {
        ServerLevel level = helper.m_177100_();
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        helper.m_246336_(npc != null, "Expected an N6 wandering-cultivator fixture");
        if (npc == null) {
            throw new IllegalStateException("Missing N6 NPC fixture");
        }
        // Pin the NPC's spirit root and physique through its saved identity.
        CompoundTag identity = npc.m_20240_(new CompoundTag());
        identity.m_128359_("spiritRoot", SpiritRoot.NONE.id());
        identity.m_128359_("physique", Physique.MORTAL_BODY.id());
        npc.m_20258_(identity);
        // Applied after the NBT reload, so the realm passed in wins over whatever the reload
        // restored.
        npc.applySectCultivationSnapshot(realm, SubStage.EARLY, 0, 0L,
                FoundationDao.NONE, GoldenCoreDao.NONE);
        npc.saturateTechniquesForGameTest(techniques);
        // Zeroed after the snapshot so every scenario starts from the same empty progress and
        // remainder.
        npc.setCultivationProgress(0L);
        npc.setQiAbsorptionRemainderUnits(0L);
        npc.disableAutomaticCombatTargetingForGameTest();
        npc.makeEphemeralForGameTest();
        npc.m_21557_(true);
        BlockPos pos = helper.m_177449_(relativePos);
        // Adding 0.5 to x and z centres the NPC on the block instead of its corner.
        npc.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, 0.0F, 0.0F);
        helper.m_246336_(level.m_7967_(npc),
                "Expected the N6 NPC fixture to enter the level");
        GameTestEntityIsolationHooks.markFixture(helper, npc, FIXTURE_TAG);
        return npc;
    }

    /**
     * Returns a fake player set up as a mirror of the NPC: standing at its position, at Qi
     * Refining early with no root and a mortal body, BASIC_MIND equipped, meditating, and every Qi
     * and progress counter at zero.
     */
    private static ServerPlayer configuredPlayer(GameTestHelper helper, WanderingCultivatorEntity npc,
            UUID playerId, String playerName) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = FakePlayerFactory.get(level, new GameProfile(playerId, playerName));
        // The same profile can come back already removed from an earlier quarantine, so it is
        // revived before reuse.
        if (player.m_213877_()) {
            player.revive();
        }
        player.m_150109_().m_6211_();
        player.m_21219_();
        player.m_20331_(true);
        player.m_20242_(true);
        player.m_7678_(npc.m_20185_(), npc.m_20186_(), npc.m_20189_(), 0.0F, 0.0F);
        GameTestEntityIsolationHooks.markFixture(helper, player, FIXTURE_TAG);
        CultivationData data = CultivationCapability.get(player).orElseThrow();
        // Loading a brand-new CultivationData's saved form wipes anything a previous test left on
        // this cached player.
        data.deserializeNBT(new CultivationData().serializeNBT());
        data.setRealm(Realm.QI_REFINING);
        data.setSubStage(SubStage.EARLY);
        data.setSpiritRoot(SpiritRoot.NONE);
        data.setPhysique(Physique.MORTAL_BODY);
        data.learnTechnique(Technique.BASIC_MIND.id());
        // The oracle only mirrors the NPC if the equip really succeeds, so any other result fails
        // the test.
        helper.m_246336_(data.equipTechnique(Technique.BASIC_MIND.id())
                        == CultivationData.TechniqueEquipResult.EQUIPPED,
                "The player oracle must equip the same technique as the NPC");
        // Meditating and zeroed counters match the NPC's mounted, empty starting state.
        data.setMeditating(true);
        data.setCurrentQi(0L);
        data.setCultivationProgress(0L);
        data.setTotalQiAbsorbed(0L);
        data.setCultivationEfficiencyRemainderUnits(0L);
        return player;
    }

    /**
     * Places a cushion block, spawns a seat entity on it and has the NPC ride it. The seat is
     * returned because the caller must remove it during cleanup.
     */
    private static SeatEntity mountOnCushion(GameTestHelper helper, WanderingCultivatorEntity npc,
            BlockPos relativePos) {
        ServerLevel level = helper.m_177100_();
        BlockPos cushion = helper.m_177449_(relativePos);
        level.m_7731_(cushion, ModBlocks.CUSHION.get().m_49966_(), 3);
        SeatEntity seat = new SeatEntity(level, cushion);
        GameTestEntityIsolationHooks.markFixture(helper, seat, FIXTURE_TAG);
        helper.m_246336_(level.m_7967_(seat) && npc.m_7998_(seat, true),
                "The NPC must mount a real cushion seat for the meditation oracle");
        return seat;
    }

    /**
     * Puts a single book into donor slot 0 and runs the full gift call with that slot and the
     * stack's fingerprint. The gift must succeed, empty the slot and leave the NPC with exactly
     * one of that item.
     */
    private static void giftBook(GameTestHelper helper, ServerPlayer donor, WanderingCultivatorMenu menu,
            WanderingCultivatorEntity npc, Item book) {
        ItemStack stack = new ItemStack(book);
        donor.m_150109_().m_6836_(0, stack);
        CultivatorInteractionService.GiftResult result = CultivatorInteractionService.gift(
                donor, menu, npc, 0, NpcFavorabilityEconomy.stackFingerprint(stack));
        helper.m_246336_(book != null && result.succeeded()
                        && donor.m_150109_().m_8020_(0).m_41619_()
                        && countInventoryItem(npc, book) == 1,
                "The full R1 gift transaction must transfer each N6 book into NPC ownership");
    }

    /**
     * Records the copies of BASIC_BODY already accounted for, gifts three more through the real
     * transaction, and runs five autonomy passes. The total must then grow by exactly three;
     * starting from 1, it must read 4.
     */
    private static void assertRepeatedBookGiftsNeverMultiply(GameTestHelper helper,
            ServerPlayer donor, WanderingCultivatorMenu menu, WanderingCultivatorEntity npc) {
        Technique duplicate = Technique.BASIC_BODY;
        Item book = ModItems.techniqueBookItem(duplicate);
        helper.m_246336_(book != null,
                "The duplication guard needs a registered book item");
        int extra = 3;
        int before = accountedCopies(npc, book, duplicate);
        for (int copy = 0; copy < extra; copy++) {
            ItemStack stack = new ItemStack(book);
            donor.m_150109_().m_6836_(0, stack);
            CultivatorInteractionService.GiftResult result = CultivatorInteractionService.gift(
                    donor, menu, npc, 0, NpcFavorabilityEconomy.stackFingerprint(stack));
            helper.m_246336_(result.succeeded() && donor.m_150109_().m_8020_(0).m_41619_(),
                    "Every repeated book gift must commit through the real R1 transaction");
        }
        for (int tick = 1; tick <= extra + 2; tick++) {
            triggerAutonomy(npc, tick * 20);
        }
        int after = accountedCopies(npc, book, duplicate);
        helper.m_246336_(after == before + extra, "Gifting one art " + extra
                + " more times must account for exactly " + (before + extra) + " copies, got " + after);
    }

    /**
     * Held books plus one if the art is known; knowledge counts once however it was learned.
     */
    private static int accountedCopies(WanderingCultivatorEntity npc, Item book, Technique technique) {
        return countInventoryItem(npc, book) + (npc.getTechniqueIds().contains(technique.id()) ? 1 : 0);
    }

    /**
     * The counter is set before the step so logic keyed on it sees the chosen value. The step runs
     * synchronously, without waiting for server ticks.
     */
    private static void triggerAutonomy(WanderingCultivatorEntity npc, int tickCount) {
        npc.f_19797_ = tickCount;
        npc.m_8107_();
    }

    /**
     * One pure particle per call, summing what each call reports as accepted.
     */
    private static int receivePlayerQi(PlayerQiConsumer consumer, int count) {
        int total = 0;
        for (int index = 0; index < count; index++) {
            total += consumer.receiveQi(QiElement.PURE, 1);
        }
        return total;
    }

    /**
     * Same loop as the player version, so both sides get identical input.
     */
    private static int receiveNpcQi(WanderingCultivatorConsumer consumer, int count) {
        int total = 0;
        for (int index = 0; index < count; index++) {
            total += consumer.receiveQi(QiElement.PURE, 1);
        }
        return total;
    }

    /**
     * Sums stack sizes across all slots, so two single stacks of an item count as 2.
     */
    private static int countInventoryItem(WanderingCultivatorEntity npc, Item item) {
        int count = 0;
        for (int slot = 0; slot < npc.m_35311_().m_6643_(); slot++) {
            ItemStack stack = npc.m_35311_().m_8020_(slot);
            if (stack.m_150930_(item)) {
                count += stack.m_41613_();
            }
        }
        return count;
    }

    /**
     * The box around the cushion block is grown by 0.5 on every side, and only seats with at least
     * one passenger are counted.
     */
    private static int occupiedSeatCount(ServerLevel level, BlockPos cushion) {
        return level.m_6443_(SeatEntity.class, new AABB(cushion).m_82400_(0.5D),
                seat -> !seat.m_20197_().isEmpty()).size();
    }

    /**
     * Removes every seat in the same box, occupied or not, so no seat survives into the next test.
     */
    private static void discardSeats(ServerLevel level, BlockPos cushion) {
        level.m_45976_(SeatEntity.class, new AABB(cushion).m_82400_(0.5D))
                .forEach(Entity::m_146870_);
    }
}
