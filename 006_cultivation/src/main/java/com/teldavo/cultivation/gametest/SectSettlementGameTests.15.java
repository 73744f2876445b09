package com.teldavo.cultivation.gametest;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.CultivationProgressionRules;
import com.teldavo.cultivation.cultivation.Physique;
import com.teldavo.cultivation.cultivation.qi.PlayerQiAbsorptionHelper;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.network.RequestBreakthroughPacket;
import com.teldavo.cultivation.registry.ModItems;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for how sect NPCs settle breakthroughs, tribulations and lifespan over time, and for
 * the offline catch-up of distant sects.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class SectSettlementGameTests {

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void sectNpcBreakthroughChoiceUsesLifespanPressure(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData.SectRecord ampleSect = data.getOrCreateGeneratedSect(level, 111823L, center, false, 32);
        SectSavedData.SectRecord tightSect = data.getOrCreateGeneratedSect(level, 111824L, center.m_122030_(4), false, 32);
        var ample = createSectNpc(helper, level, data, ampleSect, SectRole.OUTER_DISCIPLE, center.m_7918_(1, 0, 1));
        var tight = createSectNpc(helper, level, data, tightSect, SectRole.OUTER_DISCIPLE, center.m_122030_(4).m_7918_(1, 0, 1));
        prepareQiPeakNpc(data, ampleSect.id, ample.m_20148_(), 10.0D);
        prepareQiPeakNpc(data, tightSect.id, tight.m_20148_(), 11.0D);
        // The two NPCs differ mainly in lifespan, 120 against 12. That gap is what should split
        // the outcome into waiting for a better route versus breaking through at once.
        data.setMemberLifespanForGameTest(ampleSect.id, ample.m_20148_(), 120);
        data.setMemberLifespanForGameTest(tightSect.id, tight.m_20148_(), 12);
        // Both NPCs get the same single low-route pill, so the item count shows whether the
        // breakthrough actually consumed it.
        data.addMemberPersonalStackForGameTest(ampleSect.id, ample.m_20148_(), new ItemStack(ModItems.ZHUJI_DAN.get()));
        data.addMemberPersonalStackForGameTest(tightSect.id, tight.m_20148_(), new ItemStack(ModItems.ZHUJI_DAN.get()));
        data.tickSectLifeForGameTest(level, ampleSect.id, 0.1D, true);
        // The ample-lifespan NPC is checked before the tight sect is ticked, so its wait cannot be
        // confused with the other NPC's settlement.
        helper.m_246336_(Realm.QI_REFINING.id().equals(data.memberRealmIdForGameTest(ampleSect.id, ample.m_20148_())),
                "NPC with ample lifespan reserve should wait for a higher Foundation route");
        helper.m_246336_(data.memberPersonalItemCountForGameTest(ampleSect.id, ample.m_20148_(), ModItems.ZHUJI_DAN.get()) >= 1,
                "Waiting for a higher route should not consume the low-route material");
        data.tickSectLifeForGameTest(level, tightSect.id, 0.1D, true);
        helper.m_246336_(Realm.FOUNDATION_BUILDING.id().equals(data.memberRealmIdForGameTest(tightSect.id, tight.m_20148_())),
                "NPC under lifespan pressure should immediately use the available survival route");
        helper.m_246336_(data.memberPersonalItemCountForGameTest(tightSect.id, tight.m_20148_(), ModItems.ZHUJI_DAN.get()) == 0,
                "Immediate human-route breakthrough should consume the personal material");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void sectNpcTribulationDataSettlementCoversSuccessFailureAndDeath(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));

        SectSavedData.SectRecord successSect = data.getOrCreateGeneratedSect(level, 111825L, center, false, 32);
        var success = createSectNpc(helper, level, data, successSect, SectRole.OUTER_DISCIPLE, center.m_7918_(1, 0, 1));
        prepareQiPeakNpc(data, successSect.id, success.m_20148_(), 10.0D);
        addHeavenFoundationMaterialsToPersonal(data, successSect.id, success.m_20148_());
        // The forced outcome flags are success and death. The three sects below use success, plain
        // failure and deadly failure.
        data.setNpcTribulationOutcomeForGameTest(successSect.id, true, false);
        data.tickSectLifeForGameTest(level, successSect.id, 0.1D, null);
        helper.m_246336_(Realm.FOUNDATION_BUILDING.id().equals(data.memberRealmIdForGameTest(successSect.id, success.m_20148_())),
                "Forced successful tribulation should advance the NPC realm");
        helper.m_246336_(data.eventCountForGameTest(successSect.id, SectSavedData.SectEventType.TRIBULATION_START) == 1,
                "Tribulation start should be recorded");
        helper.m_246336_(data.eventCountForGameTest(successSect.id, SectSavedData.SectEventType.TRIBULATION_SUCCESS) == 1,
                "Tribulation success should be recorded");

        SectSavedData.SectRecord failureSect = data.getOrCreateGeneratedSect(level, 111826L, center.m_122030_(4), false, 32);
        var failure = createSectNpc(helper, level, data, failureSect, SectRole.OUTER_DISCIPLE, center.m_122030_(4).m_7918_(1, 0, 1));
        prepareQiPeakNpc(data, failureSect.id, failure.m_20148_(), 10.0D);
        addHeavenFoundationMaterialsToPersonal(data, failureSect.id, failure.m_20148_());
        data.setNpcTribulationOutcomeForGameTest(failureSect.id, false, false);
        data.tickSectLifeForGameTest(level, failureSect.id, 0.1D, null);
        helper.m_246336_(SubStage.LATE.id().equals(data.memberSubStageIdForGameTest(failureSect.id, failure.m_20148_())),
                "Forced failed tribulation should demote Qi Refining peak to late");
        helper.m_246336_(data.eventCountForGameTest(failureSect.id, SectSavedData.SectEventType.TRIBULATION_FAILURE) == 1,
                "Tribulation failure should be recorded");

        SectSavedData.SectRecord deathSect = data.getOrCreateGeneratedSect(level, 111827L, center.m_122020_(4), false, 32);
        var death = createSectNpc(helper, level, data, deathSect, SectRole.OUTER_DISCIPLE, center.m_122020_(4).m_7918_(1, 0, 1));
        prepareQiPeakNpc(data, deathSect.id, death.m_20148_(), 10.0D);
        addHeavenFoundationMaterialsToPersonal(data, deathSect.id, death.m_20148_());
        data.setNpcTribulationOutcomeForGameTest(deathSect.id, false, true);
        data.tickSectLifeForGameTest(level, deathSect.id, 0.1D, null);
        // The order matters here. A deadly tribulation must first keep the member and start the
        // visible terminal performance, with no death or relic events yet.
        helper.m_246336_(data.hasMemberForGameTest(deathSect.id, death.m_20148_()) && death.isTerminalSectPerformanceActive(),
                "Forced deadly tribulation must remain LIVING until its visible terminal performance completes");
        helper.m_246336_(
                data.eventCountForGameTest(deathSect.id, SectSavedData.SectEventType.TRIBULATION_DEATH) == 0
                        && data.eventCountForGameTest(deathSect.id, SectSavedData.SectEventType.WAREHOUSE_INCOME) == 0,
                "Tribulation death and relic data must not lead the still-loaded physical ending");
        // Only after the performance completes should the member be removed and the death and
        // warehouse income each be recorded once.
        completeTerminalSectDeath(helper, death, "Forced deadly tribulation");
        helper.m_246336_(!data.hasMemberForGameTest(deathSect.id, death.m_20148_()),
                "Forced deadly tribulation should remove the NPC through the S1 death path");
        helper.m_246336_(data.eventCountForGameTest(deathSect.id, SectSavedData.SectEventType.TRIBULATION_DEATH) == 1,
                "Tribulation death should be recorded");
        helper.m_246336_(data.eventCountForGameTest(deathSect.id, SectSavedData.SectEventType.WAREHOUSE_INCOME) == 1,
                "Tribulation death relics should enter the sect warehouse");
        // Forced outcomes are stored on the level's sect data. Setting them back to null stops
        // them from deciding later ticks of these sects.
        data.setNpcTribulationOutcomeForGameTest(successSect.id, null, false);
        data.setNpcTribulationOutcomeForGameTest(failureSect.id, null, false);
        data.setNpcTribulationOutcomeForGameTest(deathSect.id, null, false);
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 20)
    public static void sectNpcProgressionRulesStayHomologousWithPlayerRules(GameTestHelper helper) {
        CultivationData playerData = new CultivationData();
        playerData.setRealm(Realm.GOLDEN_CORE);
        playerData.setSubStage(SubStage.LATE);
        playerData.setPhysique(Physique.CHAOS_BODY);
        helper.m_246336_(
                playerData.getMaxCultivation() == CultivationProgressionRules.maxCultivation(Realm.GOLDEN_CORE, SubStage.LATE, Physique.CHAOS_BODY),
                "NPC shared max-cultivation rule must equal CultivationData#getMaxCultivation");

        CultivationData mortalWithTechnique = new CultivationData();
        mortalWithTechnique.setRealm(Realm.MORTAL);
        mortalWithTechnique.setEquippedTechniqueId(Technique.BASIC_MIND.id());
        helper.m_246336_(
                PlayerQiAbsorptionHelper.baseAbsorbMultiplier(mortalWithTechnique)
                        == CultivationProgressionRules.baseAbsorbMultiplier(Realm.MORTAL, true, true),
                "NPC shared base absorb multiplier must equal player PlayerQiAbsorptionHelper output");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void mahayanaBreakthroughStartsForPlayersAndSectNpcs(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        ServerPlayer player = createDebugPlayer(level, center.m_7918_(-2, 0, 0), "MahayanaTribulation");
        // A one-element array is used because the lambda cannot assign a local variable. It stays
        // null if the capability is absent.
        CultivationData[] playerData = new CultivationData[1];
        CultivationCapability.get(player).ifPresent(data -> playerData[0] = data);
        helper.m_246336_(playerData[0] != null, "The Mahayana breakthrough fixture must expose cultivation data");
        try {
            // The player starts from a fresh CultivationData, so state left on the fake player
            // cannot affect the first request.
            playerData[0].copyFrom(new CultivationData());
            for (SubStage subStage : SubStage.values()) {
                // The previous iteration leaves a tribulation active, and an active one blocks a
                // new start. It is cleared before every sub-stage.
                playerData[0].clearTribulation();
                playerData[0].setRealm(Realm.MAHAYANA);
                playerData[0].setSubStage(subStage);
                // Progress is set to the maximum so the request is eligible to break through at
                // every sub-stage.
                playerData[0].setCultivationProgress(playerData[0].getMaxCultivation());
                RequestBreakthroughPacket.handleServerForGameTest(player, new RequestBreakthroughPacket());
                // Only PEAK uses 9 bolts per wave; every other sub-stage uses 8. Strikes 9, damage
                // 100 and cooldown 60 are expected at every sub-stage.
                int expectedBolts = subStage == SubStage.PEAK ? 9 : 8;
                helper.m_246336_(
                        playerData[0].getRealm() == Realm.MAHAYANA
                                && playerData[0].getSubStage() == subStage
                                && playerData[0].isInTribulation()
                                && playerData[0].getTribulationStrikesRemaining() == 9
                                && playerData[0].getTribulationBoltsPerWave() == expectedBolts
                                && playerData[0].getCurrentTribulationStrikeDamage() == 100
                                && playerData[0].getTribulationCooldown() == 60,
                        "The production request must start, not skip, Mahayana " + subStage + " tribulation");

                // A second request during an active tribulation must leave both the remaining
                // strikes and the cooldown unchanged.
                int cooldownBeforeDuplicate = playerData[0].getTribulationCooldown();
                RequestBreakthroughPacket.handleServerForGameTest(player, new RequestBreakthroughPacket());
                helper.m_246336_(
                        playerData[0].getTribulationStrikesRemaining() == 9
                                && playerData[0].getTribulationCooldown() == cooldownBeforeDuplicate,
                        "A duplicate breakthrough request must not reset an active Mahayana tribulation");
            }
        } finally {
            if (playerData[0] != null) {
                playerData[0].copyFrom(new CultivationData());
            }
            GameTestEntityIsolationHooks.quarantineFakePlayer(level, player);
        }

        SectSavedData sectData = SectSavedData.get(level);
        SectSavedData.SectRecord sect = sectData.getOrCreateGeneratedSect(level, 111913L, center.m_122030_(4), false, 32);
        var npc = createSectNpc(helper, level, sectData, sect, SectRole.OUTER_DISCIPLE, center.m_7918_(3, 0, 1));
        sectData.setMemberCultivationForGameTest(sect.id, npc.m_20148_(), Realm.MAHAYANA, SubStage.PEAK);
        sectData.setMemberLifeForGameTest(sect.id, npc.m_20148_(), 100.0D, 1.0D);
        // Forced success lets the test check that a Mahayana PEAK NPC advances to exactly
        // Tribulation Transcendence EARLY.
        sectData.setNpcTribulationOutcomeForGameTest(sect.id, true, false);
        try {
            // The tick returns true when a breakthrough was settled for the sect.
            helper.m_246336_(sectData.tickSectLifeForGameTest(level, sect.id, 0.1D, null),
                    "A full-cultivation Mahayana sect NPC must settle its breakthrough");
            helper.m_246336_(
                    Realm.TRIBULATION_TRANSCENDENCE.id().equals(
                            sectData.memberRealmIdForGameTest(sect.id, npc.m_20148_()))
                            && SubStage.EARLY.id().equals(
                            sectData.memberSubStageIdForGameTest(sect.id, npc.m_20148_()))
                            && npc.getRealm() == Realm.TRIBULATION_TRANSCENDENCE,
                    "A successful NPC Mahayana peak tribulation must advance exactly to Tribulation Transcendence early");
            helper.m_246336_(
                    sectData.eventCountForGameTest(sect.id, SectSavedData.SectEventType.TRIBULATION_START) == 1
                            && sectData.eventCountForGameTest(sect.id, SectSavedData.SectEventType.TRIBULATION_SUCCESS) == 1,
                    "NPC Mahayana breakthrough must record one start and one success event");
        } finally {
            sectData.setNpcTribulationOutcomeForGameTest(sect.id, null, false);
        }
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void distantSectCatchUpIsDeterministicForSameSeedAndDay(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 111901L, center, false, 32);
        var master = createSectNpc(helper, level, data, sect, SectRole.MASTER, center.m_7918_(1, 0, 1));
        var elder = createSectNpc(helper, level, data, sect, SectRole.ELDER, center.m_7918_(2, 0, 1));
        data.setMemberLifeForGameTest(sect.id, master.m_20148_(), 30.0D, 0.2D);
        data.setMemberLifeForGameTest(sect.id, elder.m_20148_(), 25.0D, 0.3D);
        data.setMemberLifespanForGameTest(sect.id, master.m_20148_(), 900);
        data.setMemberLifespanForGameTest(sect.id, elder.m_20148_(), 900);
        data.setPopulationBaselineForGameTest(sect.id, 2);
        // A created time of 0 makes the elapsed time equal to the interaction time passed below.
        data.setSectCreatedGameTimeForGameTest(sect.id, 0L);
        // Only sects not yet interacted with run catch-up when they are marked.
        data.setSectInteractedForGameTest(sect.id, false);

        // Two separate instances are loaded from one saved baseline. Any difference between their
        // fingerprints then comes from the catch-up itself, not from different starting state.
        CompoundTag baseline = data.m_7176_(new CompoundTag());
        SectSavedData first = SectSavedData.load(baseline.m_6426_());
        SectSavedData second = SectSavedData.load(baseline.m_6426_());
        // 4,800,000 ticks is 200 days at 24,000 ticks per day.
        long interactionGameTime = 4_800_000L;
        helper.m_246336_(first.markSectInteractedForGameTest(sect.id, interactionGameTime),
                "First deterministic catch-up should complete");
        helper.m_246336_(second.markSectInteractedForGameTest(sect.id, interactionGameTime),
                "Second deterministic catch-up should complete");
        helper.m_246336_(first.distantCatchUpFingerprintForGameTest(sect.id)
                        .equals(second.distantCatchUpFingerprintForGameTest(sect.id)),
                "Same sect seed, generated day, and interaction day should produce the same catch-up result");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void distantSectCatchUpCapsDaysAndKeepsSuccessionPopulationAndRetrospectiveLog(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 111902L, center, false, 32);
        var master = createSectNpc(helper, level, data, sect, SectRole.MASTER, center.m_7918_(1, 0, 1));
        var grandElder = createSectNpc(helper, level, data, sect, SectRole.GRAND_ELDER, center.m_7918_(2, 0, 1));
        var disciple = createSectNpc(helper, level, data, sect, SectRole.OUTER_DISCIPLE, center.m_7918_(3, 0, 1));
        data.setMemberCultivationForGameTest(sect.id, disciple.m_20148_(), Realm.QI_REFINING, SubStage.EARLY);
        helper.m_246336_(data.memberLifespanDaysForGameTest(sect.id, disciple.m_20148_()) == Realm.QI_REFINING.baseLifespan(),
                "Qi Refining NPC lifespan should use the shared realm lifespan table");
        data.setMemberLifeForGameTest(sect.id, master.m_20148_(), 99.0D, 0.2D);
        data.setMemberLifespanForGameTest(sect.id, master.m_20148_(), 100);
        data.setMemberLifeForGameTest(sect.id, grandElder.m_20148_(), 40.0D, 0.2D);
        // Only the master has a finite lifespan (100). Integer.MAX_VALUE keeps the grand elder and
        // the disciple from dying of age, so a master death must end in succession.
        data.setMemberLifespanForGameTest(sect.id, grandElder.m_20148_(), Integer.MAX_VALUE);
        data.setMemberLifeForGameTest(sect.id, disciple.m_20148_(), 20.0D, 0.2D);
        data.setMemberLifespanForGameTest(sect.id, disciple.m_20148_(), Integer.MAX_VALUE);
        // The baseline of 10 is above the 3 actual members. This checks that catch-up does not
        // recruit or log recruitments to reach it.
        data.setPopulationBaselineForGameTest(sect.id, 10);
        data.setSectCreatedGameTimeForGameTest(sect.id, 0L);
        data.setSectInteractedForGameTest(sect.id, false);
        // 12,000,000 ticks is 500 days. With a 300-day cap, 300 days are settled and at least 500
        // - 300 = 200 days are compressed into the lineage summary.
        helper.m_246336_(data.markSectInteractedForGameTest(sect.id, 12_000_000L),
                "Distant catch-up should complete for a generated uncontacted sect");
        helper.m_246336_(data.lineageSummarySettledDaysForGameTest(sect.id) == data.distantCatchUpDayCapForGameTest(),
                "Distant catch-up should settle no more than the named 300-day cap");
        helper.m_246336_(data.lineageSummaryCompressedDaysForGameTest(sect.id) >= 200,
                "Older history beyond the 300-day cap should be compressed into the lineage summary");
        helper.m_246336_(data.hasRetrospectiveLineageSummaryForGameTest(sect.id),
                "Catch-up should write a retrospective lineage summary event");
        helper.m_246336_(data.retrospectiveEventCountForGameTest(sect.id) <= 16,
                "Retrospective events should be capped at 16 including the summary");
        helper.m_246336_(!data.masterNameForGameTest(sect.id).isBlank(),
                "Lifespan death during catch-up should leave a valid sect master through succession");
        helper.m_246336_(data.memberCountForGameTest(sect.id) <= 3,
                "Distant catch-up must not fabricate members to reach the population floor");
        helper.m_246336_(data.eventCountForGameTest(sect.id, SectSavedData.SectEventType.RECRUITMENT) == 0,
                "Distant catch-up must not log recruitments it never performed");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void distantSectOldSaveWithoutCreatedTimeSkipsCatchUp(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 111903L, center, false, 32);
        createSectNpc(helper, level, data, sect, SectRole.MASTER, center.m_7918_(1, 0, 1));
        // -1 stands for a save with no generated time. Marking returns false and skips catch-up,
        // but the sect is still flagged as interacted.
        data.setSectCreatedGameTimeForGameTest(sect.id, -1L);
        data.setSectInteractedForGameTest(sect.id, false);
        helper.m_246336_(!data.markSectInteractedForGameTest(sect.id, 12_000_000L),
                "Old saves without generated time should mark interacted but skip catch-up");
        helper.m_246336_(data.sectInteractedForGameTest(sect.id),
                "Old-save safety path should still mark the sect as interacted");
        helper.m_246336_(data.retrospectiveEventCountForGameTest(sect.id) == 0,
                "Old-save safety path should not synthesize retrospective events");
        helper.m_246336_(!data.hasRetrospectiveLineageSummaryForGameTest(sect.id),
                "Old-save safety path should not write a lineage summary");
        helper.m_177412_();
    }
}
