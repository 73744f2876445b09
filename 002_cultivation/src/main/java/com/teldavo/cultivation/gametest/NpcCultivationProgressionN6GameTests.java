/*
 * Game tests that put real wandering-cultivator NPCs through the rules a player uses: absorbing
 * pure Qi on a cushion, eating pills and fruit near a bottleneck, claiming one cushion for a
 * breakthrough, and learning from gifted technique and spell books. Each test builds its NPCs with
 * configuredNpc and, where it needs a player to compare with or a donor, a fake player with
 * configuredPlayer, and tags each with FIXTURE_TAG. NPC behaviour is stepped by hand through
 * triggerAutonomy rather than by waiting for world ticks. Results are checked against player-side
 * helpers or NBT round trips, and each test discards its entities in finally blocks.
 */
package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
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
import com.teldavo.cultivation.cultivation.alchemy.PillEffectSpecs;
import com.teldavo.cultivation.cultivation.qi.IQiConsumer;
import com.teldavo.cultivation.cultivation.qi.consumer.PlayerQiConsumer;
import com.teldavo.cultivation.cultivation.qi.consumer.WanderingCultivatorConsumer;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.cultivation.technique.TechniqueLoadoutRules;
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
import com.teldavo.cultivation.item.TechniqueBookItem;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.util.SpellScalingHelper;

import java.util.Arrays;
import java.util.List;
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
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Production oracle for NPC mount, NPC-purpose consumables, one-cushion breakthrough, and all-tier gifts. */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class NpcCultivationProgressionN6GameTests {
    /**
     * Every test in the class shares this batch and the empty structure template below.
     */
    private static final String BATCH = "npcGrandBatchN6Batch";
    private static final String TEMPLATE = "sect_cleanup_empty";
    /**
     * Tag passed to GameTestEntityIsolationHooks.markFixture for every NPC, fake player and seat
     * these tests create.
     */
    private static final String FIXTURE_TAG = "teldavo_gametest:npc_cultivation_progression_n6_fixture";
    /**
     * Tolerance for comparing the player and NPC per-particle efficiency doubles, which are
     * compared with a difference check rather than ==.
     */
    private static final double EPSILON = 1.0e-9D;

    /**
     * Holds only static test methods, so it is never instantiated.
     */
    private NpcCultivationProgressionN6GameTests() { }

    /**
     * Mounts a Qi Refining NPC on a cushion and waits until a Qi orb's own consumer search picks
     * that NPC. It then checks that the NPC and an identically set-up fake player earn the same
     * cultivation, and that progress and its remainder survive a save and load. Two callbacks
     * race, and a shared flag lets only one of them decide the outcome.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 100)
    public static void mountedMeditationMatchesPlayerAbsorptionAndPersistsProgress(GameTestHelper helper) {
        // Called before this test spawns anything, so it cannot touch this test's own fixtures.
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        // Realm QI_REFINING and the single BASIC_MIND technique match what configuredPlayer gives
        // the fake player, so the two rates can be compared directly.
        WanderingCultivatorEntity npc = configuredNpc(
                helper,
                new BlockPos(4, 2, 4),
                Realm.QI_REFINING,
                List.of(Technique.BASIC_MIND));
        ServerPlayer player = configuredPlayer(
                helper,
                npc,
                UUID.fromString("00000000-0000-0000-0000-000000001806"),
                "NpcCultivationN6Rate");
        // The cushion goes at y 1, directly under the NPC's block at y 2.
        SeatEntity seat = mountOnCushion(helper, npc, new BlockPos(4, 1, 4));
        // A one-element array, so both lambdas can read and set the same flag; whichever callback
        // first sees a decided outcome sets it, and the other then returns at once.
        boolean[] finished = {false};
        // Shared by both callbacks so the seat, the NPC and the fake player are released whichever
        // path ends the test.
        Runnable cleanup = () -> {
            seat.m_146870_();
            npc.m_146870_();
            GameTestEntityIsolationHooks.quarantineFakePlayer(level, player);
        };

        // This callback does nothing until the orb query selects the NPC. The flag check keeps it
        // from asserting and cleaning up a second time.
        helper.m_177423_(() -> {
            if (finished[0] || !productionOrbSelectsNpc(player, npc, level)) {
                return;
            }
            finished[0] = true;
            // Declared outside the try so the finally block can discard the restore target even
            // when a check throws.
            WanderingCultivatorEntity restored = null;
            try {
                assertSameCultivationRate(helper, player, npc);
                // The NPC's state is written into a CompoundTag and read into a freshly created
                // cultivator. Comparing the two shows what persists.
                CompoundTag image = npc.m_20240_(new CompoundTag());
                restored = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
                helper.m_246336_(restored != null, "Expected an N6 NBT round-trip target");
                // Throws right after the null check so the code below never works on a missing
                // entity.
                if (restored == null) {
                    throw new IllegalStateException("Missing N6 restore target");
                }
                restored.m_20258_(image);
                // Both the whole progress and the remainder units must match. If only progress
                // were saved, the fractions built up by the forty orbs in
                // assertSameCultivationRate would reset on reload.
                helper.m_246336_(
                        restored.getCultivationProgress() == npc.getCultivationProgress()
                                && restored.getQiAbsorptionRemainderUnits() == npc.getQiAbsorptionRemainderUnits(),
                        "Cultivation progress and its fractional remainder must survive NBT");
            } finally {
                if (restored != null) {
                    restored.m_146870_();
                }
                cleanup.run();
            }
            // Reached only when the try block finished without throwing, after cleanup has already
            // run.
            helper.m_177412_();
        });
        // The callback registered with 40L fails the test only if the orb query still does not
        // pick the NPC. It returns if the first callback already finished or if selection has now
        // succeeded.
        helper.m_177306_(40L, () -> {
            if (finished[0] || productionOrbSelectsNpc(player, npc, level)) {
                return;
            }
            finished[0] = true;
            // Records removal, life, meditation, Qi and cultivation state so a failure shows why
            // the NPC was not attracting orbs.
            String detail = "Fresh meditating NPC never entered the production Qi-orb query within 40 ticks"
                    + " [removed=" + npc.m_213877_()
                    + ", alive=" + npc.m_6084_()
                    + ", meditating=" + npc.isMeditatingOnCushion()
                    + ", qi=" + npc.getCurrentQi() + "/" + npc.getMaxQi()
                    + ", cultivation=" + npc.getCultivationProgress() + "/" + npc.getMaxCultivation()
                    + "]";
            // Cleanup sits in finally so the failure call cannot leave the seat, NPC or fake
            // player in the level.
            try {
                helper.m_177284_(detail);
            } finally {
                cleanup.run();
            }
        });
    }

    /**
     * Fills a Mortal NPC's natural technique budget, then checks that a healthy NPC keeps a
     * cultivation pill and fruit in its inventory. Once forced near the end of its lifespan, it
     * must eat each one with the same result the player-side item formulas give.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 100)
    public static void inventoryPillsAndFruitUsePlayerRulesAtBottleneck(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        // Picks the first nine human-dao techniques that a Mortal with no spirit root and a mortal
        // body can learn, skipping FRAGMENT, BASIC_BODY and SHADOW_CLOAK, the three the
        // gifted-book test hands over as books.
        List<Technique> naturalTechniqueCap = Arrays.stream(Technique.values())
                .filter(technique -> technique != Technique.FRAGMENT)
                .filter(technique -> technique != Technique.BASIC_BODY)
                .filter(technique -> technique != Technique.SHADOW_CLOAK)
                .filter(Technique::isHumanDao)
                .filter(technique -> SpiritRootBonusHelper.canLearnTechnique(
                        Realm.MORTAL, SpiritRoot.NONE, Physique.MORTAL_BODY, technique))
                .limit(9L)
                .toList();
        // If fewer than nine techniques qualify, the limit yields a shorter list, and this check
        // reports that the budget is not full.
        helper.m_246336_(naturalTechniqueCap.size() == 9,
                "The fixture must fill the ordinary natural technique budget");
        WanderingCultivatorEntity npc = configuredNpc(
                helper, new BlockPos(5, 2, 5), Realm.MORTAL, naturalTechniqueCap);
        // Pills are checked before fruit. Each check sets its own starting progress, so the pill's
        // gain does not carry into the fruit case.
        try {
            assertAutonomousPillUse(helper, npc);
            assertAutonomousFruitUse(helper, npc);
            helper.m_177412_();
        } finally {
            npc.m_146870_();
        }
    }

    /**
     * Two Mortal NPCs at full progress compete for one cushion. Only the first may claim it, and
     * damage must cancel its windup without spending progress. The second then takes the freed
     * cushion and completes the breakthrough to Qi Refining, after which foundation-route bonuses
     * are checked.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 200)
    public static void fullProgressClaimsOneCushionAndDamageCancelsBreakthrough(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        List<Technique> loadout = List.of(
                Technique.BASIC_MIND,
                Technique.BASIC_BODY);
        // The NPCs stand at x 4 and x 6 on either side of the cushion at x 5, with the same
        // two-technique loadout.
        WanderingCultivatorEntity first = configuredNpc(helper, new BlockPos(4, 2, 5), Realm.MORTAL, loadout);
        WanderingCultivatorEntity second = configuredNpc(helper, new BlockPos(6, 2, 5), Realm.MORTAL, loadout);
        BlockPos cushion = helper.m_177449_(new BlockPos(5, 1, 5));
        helper.m_177100_().m_7731_(cushion, ModBlocks.CUSHION.get().m_49966_(), 3);
        // The finally block discards both NPCs and any seat entities near the cushion, then calls
        // m_7471_ on the cushion position.
        try {
            assertSingleClaimAndInterruption(helper, first, second, cushion);
            assertSecondNpcCompletesBreakthrough(helper, second);
            helper.m_177412_();
        } finally {
            first.m_146870_();
            second.m_146870_();
            discardSeats(helper.m_177100_(), cushion);
            helper.m_177100_().m_7471_(cushion, false);
        }
    }

    /**
     * A Mortal NPC with a full natural technique budget is given technique and spell books by a
     * fake player through the real gift transaction. It is checked at Mortal, where spell realm
     * gates hold back two books, and again after a jump to Soul Formation with a saturated spell
     * budget. Repeated gifts and an NBT round trip are checked last.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 100)
    public static void giftedBooksKeepSpellRealmGatesAndPublishKnowledge(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        // The same nine-technique list as the pill test, built by the shared helper.
        List<Technique> naturalTechniqueCap = mortalNaturalTechniqueCap();
        helper.m_246336_(naturalTechniqueCap.size() == 9,
                "The gifted-book fixture must fill the natural technique budget");
        WanderingCultivatorEntity npc = configuredNpc(
                helper, new BlockPos(5, 2, 5), Realm.MORTAL, naturalTechniqueCap);
        WanderingCultivatorEntity restored = null;
        ServerPlayer donor = configuredPlayer(
                helper,
                npc,
                UUID.fromString("00000000-0000-0000-0000-000000002806"),
                "NpcCultivationN6Gift");
        // The menu is assigned to the donor, and the donor is passed to the NPC through m_7189_.
        // The finally block undoes both, restoring f_36096_ from f_36095_ and passing null.
        WanderingCultivatorMenu menu = new WanderingCultivatorMenu(6, donor.m_150109_(), npc);
        donor.f_36096_ = menu;
        npc.m_7189_(donor);
        try {
            prepareGiftedBooks(helper, donor, menu, npc);
            // Three separate steps at tick counts 20, 40 and 60 give the NPC several chances to
            // act on the six gifted books before the Mortal checks.
            triggerAutonomy(npc, 20);
            triggerAutonomy(npc, 40);
            triggerAutonomy(npc, 60);
            assertMortalBookGate(helper, npc);

            // Moves the NPC to Soul Formation while keeping its current progress, so the only
            // change is the realm gate on the two held-back spell books.
            npc.applySectCultivationSnapshot(
                    Realm.SOUL_FORMATION,
                    SubStage.EARLY,
                    0,
                    npc.getCultivationProgress(),
                    FoundationDao.NONE,
                    GoldenCoreDao.NONE);
            // The natural spell budget is filled before stepping, so the gifted spells must be
            // learned on top of it and cannot slip into free budget.
            saturateNaturalSpellBudget(npc);
            triggerAutonomy(npc, 80);
            triggerAutonomy(npc, 100);
            triggerAutonomy(npc, 120);
            assertUnlockedKnowledge(helper, npc);
            // Run after the knowledge checks, because it measures copies on top of whatever the
            // earlier steps left.
            assertRepeatedBookGiftsNeverMultiply(helper, donor, menu, npc);
            // Done last so the restored copy reflects the final knowledge. The returned entity is
            // discarded in the finally block.
            restored = roundTripKnowledge(helper, npc);
            helper.m_177412_();
        } finally {
            if (restored != null) {
                restored.m_146870_();
            }
            npc.m_7189_(null);
            donor.f_36096_ = donor.f_36095_;
            npc.m_146870_();
            GameTestEntityIsolationHooks.quarantineFakePlayer(helper.m_177100_(), donor);
        }
    }

    /**
     * First compares the per-particle cultivation efficiency averages for pure Qi within EPSILON.
     * It then feeds forty single pure units to each consumer and requires equal summed return
     * values and equal cultivation progress, which also covers rounding of fractional gains.
     */
    private static void assertSameCultivationRate(
            GameTestHelper helper,
            ServerPlayer player,
            WanderingCultivatorEntity npc) {
        CultivationData data = CultivationCapability.get(player).orElseThrow();
        PlayerQiConsumer playerConsumer = PlayerQiConsumer.wrap(player);
        WanderingCultivatorConsumer npcConsumer = WanderingCultivatorConsumer.wrap(npc);
        helper.m_246336_(
                playerConsumer != null && npcConsumer != null,
                "Prepared player and NPC must both be production Qi consumers");
        // Throws after the check so the rate comparison below never runs with a null consumer.
        if (playerConsumer == null || npcConsumer == null) {
            throw new IllegalStateException("Missing N6 cultivation consumer");
        }

        double playerRate = PlayerQiConsumer.cultivationEfficiencyPerParticleAverage(
                player, data, QiElement.PURE);
        double npcRate = WanderingCultivatorConsumer.cultivationEfficiencyPerParticleAverage(npc, QiElement.PURE);
        helper.m_246336_(
                Math.abs(playerRate - npcRate) <= EPSILON,
                "Mounted player/NPC cultivation rates must match: " + playerRate + " vs " + npcRate);

        // Each side gets forty calls of receiveQi(PURE, 1). The sums of the returned amounts must
        // be equal.
        int playerPaid = receivePlayerQi(playerConsumer, 40);
        int npcPaid = receiveNpcQi(npcConsumer, 40);
        helper.m_246336_(
                playerPaid == npcPaid
                        && data.getCultivationProgress() == npc.getCultivationProgress(),
                "Forty identical orbs must grant identical player/NPC cultivation totals");
    }

    /**
     * Asks a newly built pure Qi orb which consumer it would attract and reports whether that is
     * the given NPC. The player is moved far away during the query and its pose is put back
     * afterwards.
     */
    private static boolean productionOrbSelectsNpc(
            ServerPlayer player,
            WanderingCultivatorEntity npc,
            ServerLevel level) {
        // The player's position and rotation are saved so the finally block can restore them
        // exactly.
        double oldX = player.m_20185_();
        double oldY = player.m_20186_();
        double oldZ = player.m_20189_();
        float oldYRot = player.m_146908_();
        float oldXRot = player.m_146909_();
        try {
            // The player goes 100 blocks along x from the NPC, and the orb is placed 10 blocks
            // along x. The orb is then about 10 blocks from the NPC and 90 from the player, so the
            // player, who earlier stood on the NPC, is not the nearby candidate.
            player.m_7678_(npc.m_20185_() + 100.0D, npc.m_20186_(), npc.m_20189_(), 0.0F, 0.0F);
            QiOrbEntity orb = new QiOrbEntity(
                    level, npc.m_20185_() + 10.0D, npc.m_20186_() + 0.5D, npc.m_20189_(), QiElement.PURE);
            IQiConsumer selected = orb.findAttractingConsumerForGameTest();
            // Both the consumer type and the exact NPC instance must match. A different cultivator
            // in range does not count.
            return selected instanceof WanderingCultivatorConsumer consumer
                    && consumer.npc() == npc;
        } finally {
            // Restored in finally so the player's pose is unchanged whether the query returns or
            // throws.
            player.m_7678_(oldX, oldY, oldZ, oldYRot, oldXRot);
        }
    }

    /**
     * The progress is set 3 below the maximum, for example 97 of 100. A healthy step must leave
     * progress at 97 and the pill in the inventory. A near-lifespan step must land exactly on the
     * player formula's result and use up the one pill.
     */
    private static void assertAutonomousPillUse(GameTestHelper helper, WanderingCultivatorEntity npc) {
        Item pillItem = ModItems.PILL_CULTIVATION_LOW.get();
        helper.m_246336_(pillItem instanceof CultivationPillItem,
                "The low cultivation pill fixture must retain its production item type");
        // This throw after the check ensures that pill is bound as a CultivationPillItem for all
        // code below.
        if (!(pillItem instanceof CultivationPillItem pill)) {
            throw new IllegalStateException("Invalid low cultivation pill fixture");
        }
        long maximum = npc.getMaxCultivation();
        // Starting just under the maximum puts the pill's gain against the bottleneck, so the
        // expected value exercises the limit in progressAfterConsumption.
        long before = maximum - 3L;
        npc.setCultivationProgress(before);
        helper.m_246336_(npc.acceptInventoryGift(new ItemStack(pill)),
                "The generic R1 gift endpoint must accept a cultivation pill");
        triggerAutonomy(npc, 20);
        helper.m_246336_(npc.getCultivationProgress() == before
                        && countInventoryItem(npc, pill) == 1,
                "A healthy NPC must hoard its cultivation pill for trade (P13)");

        // The near-lifespan flag is set for just one step and cleared straight after, so the fruit
        // check that follows starts with a healthy NPC.
        npc.forceNearLifespanEndForGameTest(true);
        // The expected progress comes from the player-side helpers before the step, so the check
        // passes only if the NPC applies the same effective Qi amount and the same consumption
        // arithmetic.
        int effective = PillEffectSpecs.qiAmount(pill, pill.qiAmount());
        long expected = CultivationPillItem.progressAfterConsumption(before, maximum, effective);
        triggerAutonomy(npc, 20);
        npc.forceNearLifespanEndForGameTest(false);
        helper.m_246336_(
                npc.getCultivationProgress() == expected && countInventoryItem(npc, pill) == 0,
                "A near-lifespan NPC pill use must share the player bottleneck clamp and consume one item");
    }

    /**
     * A 12-year fruit with progress 5 below the maximum. The expected value is the starting
     * progress plus CultivationFruitItem.cultivationGain for those years. The healthy and
     * near-lifespan steps use tick count 40.
     */
    private static void assertAutonomousFruitUse(GameTestHelper helper, WanderingCultivatorEntity npc) {
        ItemStack fruit = new ItemStack(ModItems.CULTIVATION_FRUIT.get());
        CultivationFruitItem.setYears(fruit, 12L);
        long maximum = npc.getMaxCultivation();
        long before = maximum - 5L;
        npc.setCultivationProgress(before);
        helper.m_246336_(npc.acceptInventoryGift(fruit),
                "The generic R1 gift endpoint must accept a cultivation fruit");
        // Computed from the fruit stack before it is handed over. The NPC must reach this exact
        // value only on the near-lifespan step.
        long expected = before + CultivationFruitItem.cultivationGain(
                before, maximum, CultivationFruitItem.getYears(fruit));
        triggerAutonomy(npc, 40);
        helper.m_246336_(npc.getCultivationProgress() == before
                        && countInventoryItem(npc, ModItems.CULTIVATION_FRUIT.get()) == 1,
                "A healthy NPC must hoard its cultivation fruit for trade (P13)");

        npc.forceNearLifespanEndForGameTest(true);
        triggerAutonomy(npc, 40);
        npc.forceNearLifespanEndForGameTest(false);
        helper.m_246336_(npc.getCultivationProgress() == expected
                        && countInventoryItem(npc, ModItems.CULTIVATION_FRUIT.get()) == 0,
                "Near-lifespan NPC fruit use must share the player age gain and bottleneck clamp");
    }

    /**
     * Both NPCs are filled to maximum progress and stepped once at tick 1, first before second.
     * The first must claim the cushion and the second must not, with exactly one occupied seat.
     * The first then takes 1.0 damage from a level damage source. It must accept the hit, stop
     * meditating, stay Mortal and keep full progress.
     */
    private static void assertSingleClaimAndInterruption(
            GameTestHelper helper,
            WanderingCultivatorEntity first,
            WanderingCultivatorEntity second,
            BlockPos cushion) {
        first.setCultivationProgress(first.getMaxCultivation());
        second.setCultivationProgress(second.getMaxCultivation());
        triggerAutonomy(first, 1);
        triggerAutonomy(second, 1);
        helper.m_246336_(
                first.isMeditatingOnCushion()
                        && !second.isMeditatingOnCushion()
                        && occupiedSeatCount(helper.m_177100_(), cushion) == 1,
                "Two full NPCs must produce exactly one occupied cushion claim");

        long fullProgress = first.getCultivationProgress();
        boolean accepted = first.m_6469_(helper.m_177100_().m_269111_().m_269264_(), 1.0F);
        helper.m_246336_(
                accepted
                        && !first.isMeditatingOnCushion()
                        && first.getRealm() == Realm.MORTAL
                        && first.getCultivationProgress() == fullProgress,
                "Accepted non-tribulation damage must cancel windup without spending progress");
        // Zeroing the first NPC's progress stops it competing for the cushion again when the
        // second NPC is stepped.
        first.setCultivationProgress(0L);
    }

    /**
     * The second NPC, still at full progress, must claim the freed cushion on a step at tick 2 and
     * then break through. Equipped technique count and maximum Qi are recorded first so the change
     * can be compared.
     */
    private static void assertSecondNpcCompletesBreakthrough(
            GameTestHelper helper,
            WanderingCultivatorEntity npc) {
        int oldCapacity = npc.getEquippedTechniqueIds().size();
        long oldMaxQi = npc.getMaxQi();
        triggerAutonomy(npc, 2);
        helper.m_246336_(npc.isMeditatingOnCushion(),
                "The waiting NPC must acquire the released cushion claim");
        // Steps at most 101 times, counting ticks 0 to 100, and stops as soon as the realm leaves
        // Mortal.
        for (int tick = 0; tick <= 100 && npc.getRealm() == Realm.MORTAL; tick++) {
            npc.m_8107_();
        }

        // The expected cap uses MORTAL_BODY because configuredNpc writes that physique into every
        // NPC's identity.
        long expectedMaximum = CultivationProgressionRules.maxCultivation(
                Realm.QI_REFINING, SubStage.EARLY, Physique.MORTAL_BODY);
        helper.m_246336_(
                npc.getRealm() == Realm.QI_REFINING
                        && npc.getSubStage() == SubStage.EARLY
                        && npc.getCultivationProgress() == 0L
                        && npc.getMaxCultivation() == expectedMaximum,
                "A completed mortal windup must enter Qi Refining and reset progress");
        // The two-technique loadout must have had exactly one technique equipped at Mortal. After
        // the breakthrough the equipped count must equal the Qi Refining human capacity, and
        // maximum Qi must have grown.
        helper.m_246336_(
                oldCapacity == 1
                        && npc.getEquippedTechniqueIds().size()
                        == TechniqueLoadoutRules.humanCapacity(Realm.QI_REFINING)
                        && npc.getMaxQi() > oldMaxQi,
                "Breakthrough-derived Qi and active technique capacity must update together");
        assertFoundationRouteBonusesFollowSnapshot(helper, npc);
    }

    /**
     * The NPC is moved to Foundation Building with the HUMAN route to record body defense,
     * Fireball damage multiplier and Fireball cost. It is then switched to EARTH with nothing in
     * between, and defense and damage must rise while cost falls. Since nothing runs between the
     * snapshot and the reads, the change must be immediate.
     */
    private static void assertFoundationRouteBonusesFollowSnapshot(
            GameTestHelper helper,
            WanderingCultivatorEntity npc) {
        npc.applySectCultivationSnapshot(
                Realm.FOUNDATION_BUILDING,
                SubStage.EARLY,
                0,
                0L,
                FoundationDao.HUMAN,
                GoldenCoreDao.NONE);
        int humanDefense = npc.getBodyDefense();
        double humanSpellDamage = SpellScalingHelper.npcDamageMultiplier(npc, Spell.FIREBALL);
        long humanSpellCost = NpcSpellCaster.spellCost(npc, Spell.FIREBALL);

        npc.applySectCultivationSnapshot(
                Realm.FOUNDATION_BUILDING,
                SubStage.EARLY,
                0,
                0L,
                FoundationDao.EARTH,
                GoldenCoreDao.NONE);
        helper.m_246336_(
                npc.getBodyDefense() > humanDefense
                        && SpellScalingHelper.npcDamageMultiplier(npc, Spell.FIREBALL) > humanSpellDamage
                        && NpcSpellCaster.spellCost(npc, Spell.FIREBALL) < humanSpellCost,
                "A non-Human foundation route must immediately update defense, spell damage, and Qi cost");
    }

    /**
     * Removes FIREBALL and WATER_PRISON from the NPC's spells, checks the Mortal learning rules
     * the test relies on, then gifts six books in order: SHADOW_CLOAK, WATER_PRISON, QI_MENDING,
     * BASIC_BODY, FIREBALL and FRAGMENT. Each gift must leave exactly one copy in the NPC's
     * inventory.
     */
    private static void prepareGiftedBooks(
            GameTestHelper helper,
            ServerPlayer donor,
            WanderingCultivatorMenu menu,
            WanderingCultivatorEntity npc) {
        // Forgetting these makes sure a learned FIREBALL can only come from the gift, and that
        // WATER_PRISON starts unknown.
        npc.forgetSpellForGameTest(Spell.FIREBALL);
        npc.forgetSpellForGameTest(Spell.WATER_PRISON);
        // The test assumes any technique is learnable at Mortal while WATER_PRISON stays locked.
        // If the rules change, this check fails before the gift checks mislead.
        helper.m_246336_(
                RealmLearningRules.canLearnTechniqueAtRealm(Realm.MORTAL, Technique.SHADOW_CLOAK)
                        && !RealmLearningRules.canLearnSpellAtRealm(Realm.MORTAL, Spell.WATER_PRISON),
                "Mortal NPCs must admit every technique tier while spell realm gates remain active");
        giftBook(helper, donor, menu, npc, ModItems.techniqueBookItem(Technique.SHADOW_CLOAK));
        giftBook(helper, donor, menu, npc, ModItems.spellBookItem(Spell.WATER_PRISON));
        giftBook(helper, donor, menu, npc, ModItems.spellBookItem(Spell.QI_MENDING));
        giftBook(helper, donor, menu, npc, ModItems.techniqueBookItem(Technique.BASIC_BODY));
        giftBook(helper, donor, menu, npc, ModItems.spellBookItem(Spell.FIREBALL));
        giftBook(helper, donor, menu, npc, ModItems.techniqueBookItem(Technique.FRAGMENT));
    }

    /**
     * At Mortal, each gifted technique must be either known or held as one book. FIREBALL must be
     * learned, and SHADOW_CLOAK must be learned with its book used up. WATER_PRISON and QI_MENDING
     * must each stay as one unread book, and any carried technique books must appear in the NPC's
     * trade offers.
     */
    private static void assertMortalBookGate(GameTestHelper helper, WanderingCultivatorEntity npc) {
        assertTechniqueGiftLedger(helper, npc, Technique.BASIC_BODY);
        assertTechniqueGiftLedger(helper, npc, Technique.FRAGMENT);
        assertTechniqueGiftLedger(helper, npc, Technique.SHADOW_CLOAK);
        helper.m_246336_(npc.getSpellIds().contains(Spell.FIREBALL.id()),
                "Learnable spell gifts must still become NPC knowledge at Mortal");
        // With nine natural techniques plus gifts, more than nine must be accounted for as known
        // ids or carried technique books, so some gift was kept beyond the natural budget.
        helper.m_246336_(
                accountedTechniques(npc) > 9,
                "Mortal NPC must retain learnable gifts beyond the natural pool budget, as knowledge or as carried books; accounted="
                        + accountedTechniques(npc));
        helper.m_246336_(npc.getTechniqueIds().contains(Technique.SHADOW_CLOAK.id())
                        && countInventoryItem(npc, ModItems.techniqueBookItem(Technique.SHADOW_CLOAK)) == 0,
                "Mortal NPC must absorb the higher-tier Shadow Cloak exactly once");
        helper.m_246336_(
                !npc.getSpellIds().contains(Spell.WATER_PRISON.id())
                        && !npc.getSpellIds().contains(Spell.QI_MENDING.id())
                        && countInventoryItem(npc, ModItems.spellBookItem(Spell.WATER_PRISON)) == 1
                        && countInventoryItem(npc, ModItems.spellBookItem(Spell.QI_MENDING)) == 1,
                "Realm-locked spell gifts must remain owned and unlearned at Mortal");
        assertCarriedTechniqueBooksArePublished(helper, npc);
    }

    /**
     * Fails if the NPC holds more than one book of the technique. Otherwise exactly one of known
     * or one book must be true. For example, known with zero books passes, while known with one
     * book, or unknown with none, fails.
     */
    private static void assertTechniqueGiftLedger(
            GameTestHelper helper,
            WanderingCultivatorEntity npc,
            Technique technique) {
        boolean known = npc.getTechniqueIds().contains(technique.id());
        int books = countInventoryItem(npc, ModItems.techniqueBookItem(technique));
        helper.m_246336_(books <= 1,
                "A single gifted book must never multiply: " + technique.id() + " books=" + books);
        helper.m_246336_(known != (books == 1),
                "Every gifted art must survive as knowledge XOR exactly one carried book: "
                        + technique.id() + " known=" + known + " books=" + books);
    }

    /**
     * Adds the number of known technique ids to the stack counts of every technique book in the
     * inventory, whatever technique the book holds.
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

    /**
     * For each carried technique book, except a null technique or FRAGMENT, one of the offers from
     * CultivatorTrades.generateOffers must have an m_45368_ stack of the same item. The offers are
     * built once before the loop.
     */
    private static void assertCarriedTechniqueBooksArePublished(
            GameTestHelper helper, WanderingCultivatorEntity npc) {
        MerchantOffers offers = CultivatorTrades.generateOffers(npc);
        SimpleContainer inventory = npc.m_35311_();
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            ItemStack stack = inventory.m_8020_(slot);
            if (!(stack.m_41720_() instanceof TechniqueBookItem book)) {
                continue;
            }
            Technique technique = book.technique();
            if (technique == null || technique == Technique.FRAGMENT) {
                continue;
            }
            boolean published = false;
            for (MerchantOffer offer : offers) {
                if (offer.m_45368_().m_150930_(stack.m_41720_())) {
                    published = true;
                    break;
                }
            }
            helper.m_246336_(published,
                    "Every carried technique book must stay purchasable knowledge: " + technique.id());
        }
    }

    /**
     * After the jump to Soul Formation, both held-back spells must be learnable and known, with
     * their books used up. More than 18 spells must be known, the technique ledger must still
     * hold, and carried books must stay on offer. QI_MENDING, the later of the two gifts, must be
     * the last spell id.
     */
    private static void assertUnlockedKnowledge(GameTestHelper helper, WanderingCultivatorEntity npc) {
        helper.m_246336_(
                RealmLearningRules.canLearnSpellAtRealm(Realm.SOUL_FORMATION, Spell.WATER_PRISON)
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
        helper.m_246336_(
                npc.getSpellIds().get(npc.getSpellIds().size() - 1).equals(Spell.QI_MENDING.id()),
                "Newest taught spell knowledge must occupy the popup-priority tail ordering");
    }

    /**
     * Force-learns up to 18 spells that the NPC can retain, does not yet know and could learn at
     * Soul Formation, skipping the two gifted ones so they still depend on their books. If fewer
     * than 18 qualify, all qualifying spells are learned.
     */
    private static void saturateNaturalSpellBudget(WanderingCultivatorEntity npc) {
        Arrays.stream(Spell.values())
                .filter(spell -> spell != Spell.QI_MENDING)
                .filter(spell -> spell != Spell.WATER_PRISON)
                .filter(NpcSpellCaster::isRetainableByNpc)
                .filter(spell -> !npc.getSpellIds().contains(spell.id()))
                .filter(spell -> RealmLearningRules.canLearnSpellAtRealm(Realm.SOUL_FORMATION, spell))
                .limit(18L)
                .forEach(npc::forceLearnSpellForGameTest);
    }

    /**
     * Same selection as the pill test's inline list, so both tests fill the natural budget with
     * the same nine techniques.
     */
    private static List<Technique> mortalNaturalTechniqueCap() {
        return Arrays.stream(Technique.values())
                .filter(technique -> technique != Technique.BASIC_BODY)
                .filter(technique -> technique != Technique.SHADOW_CLOAK)
                .filter(technique -> technique != Technique.FRAGMENT)
                .filter(Technique::isHumanDao)
                .filter(technique -> SpiritRootBonusHelper.canLearnTechnique(
                        Realm.MORTAL, SpiritRoot.NONE, Physique.MORTAL_BODY, technique))
                .limit(9L)
                .toList();
    }

    /**
     * Copies the source's saved tag into a new cultivator. Because List.equals compares order,
     * technique and spell ids must survive in the same order. The caller is responsible for
     * discarding the returned entity.
     */
    private static WanderingCultivatorEntity roundTripKnowledge(
            GameTestHelper helper,
            WanderingCultivatorEntity source) {
        WanderingCultivatorEntity restored =
                ModEntities.WANDERING_CULTIVATOR.get().m_20615_(helper.m_177100_());
        helper.m_246336_(restored != null, "Expected an N6 knowledge restore target");
        if (restored == null) {
            // Throws after the check so the load below never runs on a null entity.
            throw new IllegalStateException("Missing knowledge restore target");
        }
        restored.m_20258_(source.m_20240_(new CompoundTag()));
        helper.m_246336_(
                restored.getTechniqueIds().equals(source.getTechniqueIds())
                        && restored.getSpellIds().equals(source.getSpellIds()),
                "Popup-visible technique and spell knowledge must survive NBT");
        return restored;
    }

    /**
     * Creates one NPC and sets its spirit root and physique by editing its own saved tag and
     * loading it back. It then applies a realm snapshot, a loadout and zeroed progress, turns off
     * automatic combat targeting, centres it on the given block, adds it to the level and tags it
     * as a fixture.
     */
    private static WanderingCultivatorEntity configuredNpc(
            GameTestHelper helper,
            BlockPos relativePos,
            Realm realm,
            List<Technique> techniques) {
        ServerLevel level = helper.m_177100_();
        WanderingCultivatorEntity npc =
                ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        helper.m_246336_(npc != null, "Expected an N6 wandering-cultivator fixture");
        if (npc == null) {
            throw new IllegalStateException("Missing N6 NPC fixture");
        }

        // Root and physique are changed by rewriting the keys spiritRoot and physique in the NPC's
        // saved tag, then reading the tag back into the same NPC.
        CompoundTag identity = npc.m_20240_(new CompoundTag());
        identity.m_128359_("spiritRoot", SpiritRoot.NONE.id());
        identity.m_128359_("physique", Physique.MORTAL_BODY.id());
        npc.m_20258_(identity);
        npc.applySectCultivationSnapshot(
                realm,
                SubStage.EARLY,
                0,
                0L,
                FoundationDao.NONE,
                GoldenCoreDao.NONE);
        npc.setTechniqueLoadoutForGameTest(techniques);
        // Progress and remainder are zeroed after the snapshot, so each test starts the NPC from
        // nothing at EARLY.
        npc.setCultivationProgress(0L);
        npc.setQiAbsorptionRemainderUnits(0L);
        npc.disableAutomaticCombatTargetingForGameTest();
        npc.makeEphemeralForGameTest();
        npc.m_21557_(true);
        BlockPos pos = helper.m_177449_(relativePos);
        // Adding 0.5 to x and z puts the NPC at the centre of the block.
        npc.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, 0.0F, 0.0F);
        // The NPC must enter the level before it is tagged, and a failed add is reported here.
        helper.m_246336_(level.m_7967_(npc), "Expected the N6 NPC fixture to enter the level");
        GameTestEntityIsolationHooks.markFixture(helper, npc, FIXTURE_TAG);
        return npc;
    }

    /**
     * Gets the fake player for the given profile and revives it if removed, then clears its
     * inventory and moves it onto the NPC. Its cultivation data is rebuilt to mirror the first
     * test's NPC: Qi Refining early, no root, mortal body, BASIC_MIND equipped, meditating, with
     * Qi, progress, total absorbed and efficiency remainder at zero.
     */
    private static ServerPlayer configuredPlayer(
            GameTestHelper helper,
            WanderingCultivatorEntity npc,
            UUID playerId,
            String playerName) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = FakePlayerFactory.get(level, new GameProfile(playerId, playerName));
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
        // Loading a fresh CultivationData's serialized state clears anything left by earlier use
        // of this cached profile before the fields below are set.
        data.deserializeNBT(new CultivationData().serializeNBT());
        data.setRealm(Realm.QI_REFINING);
        data.setSubStage(SubStage.EARLY);
        data.setSpiritRoot(SpiritRoot.NONE);
        data.setPhysique(Physique.MORTAL_BODY);
        data.learnTechnique(Technique.BASIC_MIND.id());
        // Equipping must return EQUIPPED. Otherwise the player's rate would not use the same
        // technique as the NPC.
        helper.m_246336_(data.equipTechnique(Technique.BASIC_MIND.id())
                        == CultivationData.TechniqueEquipResult.EQUIPPED,
                "The player oracle must equip the same technique as the NPC");
        data.setMeditating(true);
        data.setCurrentQi(0L);
        data.setCultivationProgress(0L);
        data.setTotalQiAbsorbed(0L);
        data.setCultivationEfficiencyRemainderUnits(0L);
        return player;
    }

    /**
     * Places a cushion block, creates a seat entity on it, tags the seat, then both adds the seat
     * to the level and mounts the NPC on it. Returns the seat so the caller's cleanup can discard
     * it.
     */
    private static SeatEntity mountOnCushion(
            GameTestHelper helper,
            WanderingCultivatorEntity npc,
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
     * Puts one copy of the book in the donor's inventory slot 0 and runs
     * CultivatorInteractionService.gift for that slot with the stack's fingerprint. Success
     * requires a succeeded result, an emptied slot and exactly one copy now in the NPC's
     * inventory.
     */
    private static void giftBook(
            GameTestHelper helper,
            ServerPlayer donor,
            WanderingCultivatorMenu menu,
            WanderingCultivatorEntity npc,
            Item book) {
        ItemStack stack = new ItemStack(book);
        donor.m_150109_().m_6836_(0, stack);
        CultivatorInteractionService.GiftResult result = CultivatorInteractionService.gift(
                donor, menu, npc, 0, NpcFavorabilityEconomy.stackFingerprint(stack));
        helper.m_246336_(
                book != null
                        && result.succeeded()
                        && donor.m_150109_().m_8020_(0).m_41619_()
                        && countInventoryItem(npc, book) == 1,
                "The full R1 gift transaction must transfer each N6 book into NPC ownership");
    }

    /**
     * Gifts three more BASIC_BODY books, then steps the NPC five times at tick counts 20 to 100.
     * For example, if 1 copy was accounted before, there must be exactly 4 after, whether kept as
     * knowledge plus books or as books alone.
     */
    private static void assertRepeatedBookGiftsNeverMultiply(
            GameTestHelper helper,
            ServerPlayer donor,
            WanderingCultivatorMenu menu,
            WanderingCultivatorEntity npc) {
        Item book = ModItems.techniqueBookItem(Technique.BASIC_BODY);
        helper.m_246336_(book != null, "The duplication guard needs a registered book item");
        int extra = 3;
        // Counted before the loop because earlier steps may already have turned the first
        // BASIC_BODY book into knowledge.
        int before = accountedCopies(npc, book, Technique.BASIC_BODY);
        for (int copy = 0; copy < extra; copy++) {
            ItemStack stack = new ItemStack(book);
            donor.m_150109_().m_6836_(0, stack);
            CultivatorInteractionService.GiftResult result = CultivatorInteractionService.gift(
                    donor, menu, npc, 0, NpcFavorabilityEconomy.stackFingerprint(stack));
            helper.m_246336_(
                    result.succeeded() && donor.m_150109_().m_8020_(0).m_41619_(),
                    "Every repeated book gift must commit through the real R1 transaction");
        }
        for (int tick = 1; tick <= extra + 2; tick++) {
            triggerAutonomy(npc, tick * 20);
        }
        int after = accountedCopies(npc, book, Technique.BASIC_BODY);
        helper.m_246336_(after == before + extra,
                "Gifting one art " + extra + " more times must account for exactly "
                        + (before + extra) + " copies, got " + after);
    }

    /**
     * Counts carried copies of the book and adds one if the technique is known. Known with two
     * books gives 3.
     */
    private static int accountedCopies(
            WanderingCultivatorEntity npc, Item book, Technique technique) {
        return countInventoryItem(npc, book)
                + (npc.getTechniqueIds().contains(technique.id()) ? 1 : 0);
    }

    /**
     * Sets the NPC's tick counter to the given value and then calls m_8107_ once, so that single
     * step sees the chosen tick count rather than the entity's actual age.
     */
    private static void triggerAutonomy(WanderingCultivatorEntity npc, int tickCount) {
        npc.f_19797_ = tickCount;
        npc.m_8107_();
    }

    /**
     * Makes count separate one-unit pure Qi calls and returns the sum of what each call returned.
     */
    private static int receivePlayerQi(PlayerQiConsumer consumer, int count) {
        int total = 0;
        for (int index = 0; index < count; index++) {
            total += consumer.receiveQi(QiElement.PURE, 1);
        }
        return total;
    }

    /**
     * The same loop as receivePlayerQi, kept separate because the two consumer types are distinct
     * classes.
     */
    private static int receiveNpcQi(WanderingCultivatorConsumer consumer, int count) {
        int total = 0;
        for (int index = 0; index < count; index++) {
            total += consumer.receiveQi(QiElement.PURE, 1);
        }
        return total;
    }

    /**
     * Sums stack sizes over every inventory slot whose stack matches the item, so split stacks are
     * counted together.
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
     * Counts seat entities in a box around the cushion block that pass the non-empty m_20197_
     * filter.
     */
    private static int occupiedSeatCount(ServerLevel level, BlockPos cushion) {
        return level.m_6443_(
                SeatEntity.class,
                new AABB(cushion).m_82400_(0.5D),
                seat -> !seat.m_20197_().isEmpty()).size();
    }

    /**
     * Discards every seat entity in the same box that occupiedSeatCount searches, occupied or not.
     */
    private static void discardSeats(ServerLevel level, BlockPos cushion) {
        level.m_45976_(SeatEntity.class, new AABB(cushion).m_82400_(0.5D))
                .forEach(Entity::m_146870_);
    }
}
