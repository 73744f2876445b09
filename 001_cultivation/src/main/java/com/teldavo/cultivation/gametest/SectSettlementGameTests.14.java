package com.teldavo.cultivation.gametest;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.CultivationProgressionRules;
import com.teldavo.cultivation.cultivation.Physique;
import com.teldavo.cultivation.cultivation.qi.PlayerQiAbsorptionHelper;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModItems;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for sect NPC settlement: breakthrough choice, tribulation outcomes, distant catch-up
 * and the event ring. Each test builds its own generated sect with a distinct seed in the empty
 * cleanup template.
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
        WanderingCultivatorEntity ample = createSectNpc(helper, level, data, ampleSect, SectRole.OUTER_DISCIPLE, center.m_7918_(1, 0, 1));
        WanderingCultivatorEntity tight = createSectNpc(helper, level, data, tightSect, SectRole.OUTER_DISCIPLE, center.m_122030_(4).m_7918_(1, 0, 1));
        prepareQiPeakNpc(data, ampleSect.id, ample.m_20148_(), 10.0D);
        prepareQiPeakNpc(data, tightSect.id, tight.m_20148_(), 11.0D);
        data.setMemberLifespanForGameTest(ampleSect.id, ample.m_20148_(), 120);
        // Both NPCs hold the same single pill, so the lifespans of 120 and 12 are the intended
        // difference behind the two choices below.
        data.setMemberLifespanForGameTest(tightSect.id, tight.m_20148_(), 12);
        data.addMemberPersonalStackForGameTest(ampleSect.id, ample.m_20148_(), new ItemStack(ModItems.ZHUJI_DAN.get()));
        data.addMemberPersonalStackForGameTest(tightSect.id, tight.m_20148_(), new ItemStack(ModItems.ZHUJI_DAN.get()));

        data.tickSectLifeForGameTest(level, ampleSect.id, 0.1D, true);
        // With a long lifespan left, the NPC should hold off. It stays in Qi Refining and keeps
        // the lower-route pill.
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
        WanderingCultivatorEntity success = createSectNpc(helper, level, data, successSect, SectRole.OUTER_DISCIPLE, center.m_7918_(1, 0, 1));
        prepareQiPeakNpc(data, successSect.id, success.m_20148_(), 10.0D);
        addHeavenFoundationMaterialsToPersonal(data, successSect.id, success.m_20148_());
        // The forced result only affects this sect. The failure and death sects below set their
        // own.
        data.setNpcTribulationOutcomeForGameTest(successSect.id, true, false);
        data.tickSectLifeForGameTest(level, successSect.id, 0.1D, null);
        helper.m_246336_(Realm.FOUNDATION_BUILDING.id().equals(data.memberRealmIdForGameTest(successSect.id, success.m_20148_())),
                "Forced successful tribulation should advance the NPC realm");
        helper.m_246336_(data.eventCountForGameTest(successSect.id, SectSavedData.SectEventType.TRIBULATION_START) == 1,
                "Tribulation start should be recorded");
        helper.m_246336_(data.eventCountForGameTest(successSect.id, SectSavedData.SectEventType.TRIBULATION_SUCCESS) == 1,
                "Tribulation success should be recorded");

        SectSavedData.SectRecord failureSect = data.getOrCreateGeneratedSect(level, 111826L, center.m_122030_(4), false, 32);
        WanderingCultivatorEntity failure = createSectNpc(helper, level, data, failureSect, SectRole.OUTER_DISCIPLE, center.m_122030_(4).m_7918_(1, 0, 1));
        prepareQiPeakNpc(data, failureSect.id, failure.m_20148_(), 10.0D);
        addHeavenFoundationMaterialsToPersonal(data, failureSect.id, failure.m_20148_());
        data.setNpcTribulationOutcomeForGameTest(failureSect.id, false, false);
        data.tickSectLifeForGameTest(level, failureSect.id, 0.1D, null);
        // A failure demotes peak Qi Refining by one sub-stage to late; it does not remove the
        // realm.
        helper.m_246336_(SubStage.LATE.id().equals(data.memberSubStageIdForGameTest(failureSect.id, failure.m_20148_())),
                "Forced failed tribulation should demote Qi Refining peak to late");
        helper.m_246336_(data.eventCountForGameTest(failureSect.id, SectSavedData.SectEventType.TRIBULATION_FAILURE) == 1,
                "Tribulation failure should be recorded");

        SectSavedData.SectRecord deathSect = data.getOrCreateGeneratedSect(level, 111827L, center.m_122020_(4), false, 32);
        WanderingCultivatorEntity death = createSectNpc(helper, level, data, deathSect, SectRole.OUTER_DISCIPLE, center.m_122020_(4).m_7918_(1, 0, 1));
        prepareQiPeakNpc(data, deathSect.id, death.m_20148_(), 10.0D);
        addHeavenFoundationMaterialsToPersonal(data, deathSect.id, death.m_20148_());
        data.setNpcTribulationOutcomeForGameTest(deathSect.id, false, true);
        data.tickSectLifeForGameTest(level, deathSect.id, 0.1D, null);
        // A deadly outcome must not settle in data at once. The NPC stays a member while its
        // terminal performance runs.
        helper.m_246336_(data.hasMemberForGameTest(deathSect.id, death.m_20148_())
                        && death.isTerminalSectPerformanceActive(),
                "Forced deadly tribulation must remain LIVING until its visible terminal performance completes");
        helper.m_246336_(data.eventCountForGameTest(deathSect.id, SectSavedData.SectEventType.TRIBULATION_DEATH) == 0
                        && data.eventCountForGameTest(deathSect.id, SectSavedData.SectEventType.WAREHOUSE_INCOME) == 0,
                "Tribulation death and relic data must not lead the still-loaded physical ending");

        // Finishing the visible ending is what removes the member and records the death and relic
        // events. The asserts above check that none of this happens before that point, so the
        // order must stay as written.
        completeTerminalSectDeath(helper, death, "Forced deadly tribulation");
        helper.m_246336_(!data.hasMemberForGameTest(deathSect.id, death.m_20148_()),
                "Forced deadly tribulation should remove the NPC through the S1 death path");
        helper.m_246336_(data.eventCountForGameTest(deathSect.id, SectSavedData.SectEventType.TRIBULATION_DEATH) == 1,
                "Tribulation death should be recorded");
        helper.m_246336_(data.eventCountForGameTest(deathSect.id, SectSavedData.SectEventType.WAREHOUSE_INCOME) == 1,
                "Tribulation death relics should enter the sect warehouse");

        // Clear the forced outcomes before finishing. The saved data is fetched per level, so a
        // leftover override could steer tribulations in later tests.
        data.setNpcTribulationOutcomeForGameTest(successSect.id, null, false);
        data.setNpcTribulationOutcomeForGameTest(failureSect.id, null, false);
        data.setNpcTribulationOutcomeForGameTest(deathSect.id, null, false);
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 20)
    public static void sectNpcProgressionRulesStayHomologousWithPlayerRules(GameTestHelper helper) {
        // This is a pure rule comparison with no world state, hence the shorter time limit of 20.
        CultivationData playerData = new CultivationData();
        playerData.setRealm(Realm.GOLDEN_CORE);
        playerData.setSubStage(SubStage.LATE);
        playerData.setPhysique(Physique.CHAOS_BODY);
        // If the NPC and player max-cultivation formulas drift apart, NPC and player progression
        // stop matching.
        helper.m_246336_(playerData.getMaxCultivation()
                        == CultivationProgressionRules.maxCultivation(Realm.GOLDEN_CORE, SubStage.LATE, Physique.CHAOS_BODY),
                "NPC shared max-cultivation rule must equal CultivationData#getMaxCultivation");

        CultivationData mortalWithTechnique = new CultivationData();
        mortalWithTechnique.setRealm(Realm.MORTAL);
        mortalWithTechnique.setEquippedTechniqueId(Technique.BASIC_MIND.id());
        // The player side is a mortal with a technique equipped, and the shared rule is called
        // with the matching realm and flags.
        helper.m_246336_(PlayerQiAbsorptionHelper.baseAbsorbMultiplier(mortalWithTechnique)
                        == CultivationProgressionRules.baseAbsorbMultiplier(Realm.MORTAL, true, true),
                "NPC shared base absorb multiplier must equal player PlayerQiAbsorptionHelper output");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void distantSectCatchUpIsDeterministicForSameSeedAndDay(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 111901L, center, false, 32);
        WanderingCultivatorEntity master = createSectNpc(helper, level, data, sect, SectRole.MASTER, center.m_7918_(1, 0, 1));
        WanderingCultivatorEntity elder = createSectNpc(helper, level, data, sect, SectRole.ELDER, center.m_7918_(2, 0, 1));
        data.setMemberLifeForGameTest(sect.id, master.m_20148_(), 30.0D, 0.20D);
        data.setMemberLifeForGameTest(sect.id, elder.m_20148_(), 25.0D, 0.30D);
        data.setMemberLifespanForGameTest(sect.id, master.m_20148_(), 900);
        data.setMemberLifespanForGameTest(sect.id, elder.m_20148_(), 900);
        data.setPopulationBaselineForGameTest(sect.id, 2);
        // A created time of 0 makes the whole interaction time count as unseen history.
        data.setSectCreatedGameTimeForGameTest(sect.id, 0L);
        // Catch-up only runs for a sect not yet interacted with, so the flag is reset first.
        data.setSectInteractedForGameTest(sect.id, false);
        // Both instances load from this one snapshot, so a fingerprint mismatch can only come from
        // the catch-up itself.
        CompoundTag baseline = data.m_7176_(new CompoundTag());

        SectSavedData first = SectSavedData.load(baseline.m_6426_());
        SectSavedData second = SectSavedData.load(baseline.m_6426_());
        // 20 × 24 × 10,000 = 4,800,000 ticks, which is 200 days at the standard 24,000 ticks per
        // day. This is short of the 300-day cap, so both copies settle the full span.
        long interactionGameTime = 20L * 24L * 10_000L;
        helper.m_246336_(first.markSectInteractedForGameTest(sect.id, interactionGameTime),
                "First deterministic catch-up should complete");
        helper.m_246336_(second.markSectInteractedForGameTest(sect.id, interactionGameTime),
                "Second deterministic catch-up should complete");
        // The fingerprint is the only thing compared. Any randomness in catch-up must therefore
        // come from the sect seed and the days, never from the world or the wall clock.
        helper.m_246336_(first.distantCatchUpFingerprintForGameTest(sect.id).equals(second.distantCatchUpFingerprintForGameTest(sect.id)),
                "Same sect seed, generated day, and interaction day should produce the same catch-up result");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void distantSectCatchUpCapsDaysAndKeepsSuccessionPopulationAndRetrospectiveLog(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 111902L, center, false, 32);
        WanderingCultivatorEntity master = createSectNpc(helper, level, data, sect, SectRole.MASTER, center.m_7918_(1, 0, 1));
        WanderingCultivatorEntity grandElder = createSectNpc(helper, level, data, sect, SectRole.GRAND_ELDER, center.m_7918_(2, 0, 1));
        WanderingCultivatorEntity disciple = createSectNpc(helper, level, data, sect, SectRole.OUTER_DISCIPLE, center.m_7918_(3, 0, 1));
        data.setMemberCultivationForGameTest(sect.id, disciple.m_20148_(), Realm.QI_REFINING, SubStage.EARLY);
        // The lifespan is checked right after the realm is set, before the overrides below replace
        // it.
        helper.m_246336_(data.memberLifespanDaysForGameTest(sect.id, disciple.m_20148_()) == Realm.QI_REFINING.baseLifespan(),
                "Qi Refining NPC lifespan should use the shared realm lifespan table");
        data.setMemberLifeForGameTest(sect.id, master.m_20148_(), 99.0D, 0.20D);
        data.setMemberLifespanForGameTest(sect.id, master.m_20148_(), 100);
        data.setMemberLifeForGameTest(sect.id, grandElder.m_20148_(), 40.0D, 0.20D);
        // A lifespan of Integer.MAX_VALUE stops these members from dying of age during catch-up.
        // The master, with a lifespan of 100, is the one expected to die, which forces succession.
        data.setMemberLifespanForGameTest(sect.id, grandElder.m_20148_(), Integer.MAX_VALUE);
        data.setMemberLifeForGameTest(sect.id, disciple.m_20148_(), 20.0D, 0.20D);
        data.setMemberLifespanForGameTest(sect.id, disciple.m_20148_(), Integer.MAX_VALUE);
        // A baseline of 10 with only three members created leaves the sect under strength, so the
        // floor check has to rely on replenishment.
        data.setPopulationBaselineForGameTest(sect.id, 10);
        data.setSectCreatedGameTimeForGameTest(sect.id, 0L);
        data.setSectInteractedForGameTest(sect.id, false);

        // 12,000,000 ticks is 500 days at 24,000 ticks per day. Settling caps at 300, leaving 500
        // − 300 = 200 days compressed, which matches the ≥ 200 check below.
        helper.m_246336_(data.markSectInteractedForGameTest(sect.id, 12000000L),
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
        helper.m_246336_(data.memberCountForGameTest(sect.id) >= data.populationFloorForGameTest(sect.id),
                "Distant catch-up should replenish members up to the S1b population floor");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void distantSectOldSaveWithoutCreatedTimeSkipsCatchUp(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 111903L, center, false, 32);
        createSectNpc(helper, level, data, sect, SectRole.MASTER, center.m_7918_(1, 0, 1));
        // A created time of -1 stands for a save with no generation time. Catch-up must then
        // return false but still flag the sect as interacted.
        data.setSectCreatedGameTimeForGameTest(sect.id, -1L);
        data.setSectInteractedForGameTest(sect.id, false);

        helper.m_246336_(!data.markSectInteractedForGameTest(sect.id, 12000000L),
                "Old saves without generated time should mark interacted but skip catch-up");
        helper.m_246336_(data.sectInteractedForGameTest(sect.id),
                "Old-save safety path should still mark the sect as interacted");
        helper.m_246336_(data.retrospectiveEventCountForGameTest(sect.id) == 0,
                "Old-save safety path should not synthesize retrospective events");
        helper.m_246336_(!data.hasRetrospectiveLineageSummaryForGameTest(sect.id),
                "Old-save safety path should not write a lineage summary");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void sectEventRingMigratesTo128AndSnapshotsCategories(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 111904L, center, false, 32);
        // 127 task events plus the two below make 129, one more than the 128 limit. The ring must
        // drop the oldest entry and still be full.
        for (int i = 0; i < 127; i++) {
            data.addEventForGameTest(sect.id, SectSavedData.SectEventType.TASK_POSTED, i);
        }
        data.addEventForGameTest(sect.id, SectSavedData.SectEventType.BREAKTHROUGH, 200L);
        data.addEventForGameTest(sect.id, SectSavedData.SectEventType.RECRUITMENT, 201L);
        // The limit is checked after a save/load round trip, so the loaded data must also use the
        // 128-entry ring.
        SectSavedData loaded = SectSavedData.load(data.m_7176_(new CompoundTag()));
        ListTag snapshot = loaded.eventsSnapshotForGameTest(sect.id);

        helper.m_246336_(snapshot.size() == loaded.eventLimitForGameTest(),
                "Event ring should keep 128 records after save/load migration");
        // Snapshot index 0 is the newest event. Recruitment was added last and breakthrough just
        // before it.
        helper.m_246336_("expedition_recruitment".equals(snapshot.m_128728_(0).m_128461_("category")),
                "Newest recruitment event snapshot should map to the expedition recruitment category");
        helper.m_246336_("breakthrough".equals(snapshot.m_128728_(1).m_128461_("category")),
                "Breakthrough event snapshot should map to the breakthrough category");
        // The filter depends on this category string, so renaming it breaks event filtering.
        helper.m_246336_("warehouse".equals(loaded.eventCategoryForGameTest(SectSavedData.SectEventType.WAREHOUSE_INCOME)),
                "Warehouse event category mapping should be stable for the event filter");
        helper.m_177412_();
    }

}
