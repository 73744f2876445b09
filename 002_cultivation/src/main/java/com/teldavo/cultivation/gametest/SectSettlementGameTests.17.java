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
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.network.RequestBreakthroughPacket;
import com.teldavo.cultivation.registry.ModItems;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for sect settlement. Several tests share the per-level SectSavedData, so any forced
 * behaviour a test turns on is reset in a finally block before the test ends.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class SectSettlementGameTests {
    /**
     * Checks that the rules shared with sect NPCs give exactly the same numbers as the player-side
     * code for the same realm, sub-stage, physique and technique state.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 20)
    public static void sectNpcProgressionRulesStayHomologousWithPlayerRules(GameTestHelper helper) {
        CultivationData playerData = new CultivationData();
        playerData.setRealm(Realm.GOLDEN_CORE);
        playerData.setSubStage(SubStage.LATE);
        playerData.setPhysique(Physique.CHAOS_BODY);

        helper.m_246336_(playerData.getMaxCultivation()
                        == CultivationProgressionRules.maxCultivation(
                        Realm.GOLDEN_CORE, SubStage.LATE, Physique.CHAOS_BODY
                ),
                "NPC shared max-cultivation rule must equal CultivationData#getMaxCultivation"
        );

        CultivationData mortalWithTechnique = new CultivationData();
        mortalWithTechnique.setRealm(Realm.MORTAL);
        mortalWithTechnique.setEquippedTechniqueId(Technique.BASIC_MIND.id());
        // The two trailing true arguments stand for the mortal's state here, which has a technique
        // equipped. If the player helper and the shared rule ever compute the multiplier
        // separately, this equality is what catches the drift.
        helper.m_246336_(PlayerQiAbsorptionHelper.baseAbsorbMultiplier(mortalWithTechnique)
                        == CultivationProgressionRules.baseAbsorbMultiplier(Realm.MORTAL, true, true),
                "NPC shared base absorb multiplier must equal player PlayerQiAbsorptionHelper output"
        );

        helper.m_177412_();
    }

    /**
     * Runs the player path for every Mahayana sub-stage, then settles a Mahayana peak sect NPC
     * through the sect life tick.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void mahayanaBreakthroughStartsForPlayersAndSectNpcs(GameTestHelper helper) {
        var level = helper.m_177100_();
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        ServerPlayer player = createDebugPlayer(level, center.m_7918_(-2, 0, 0), "MahayanaTribulation");
        // A one-element array is used because the lambda cannot assign a local variable. The null
        // check must pass before the try block dereferences the data.
        CultivationData[] playerData = new CultivationData[1]; CultivationCapability.get(player).ifPresent(data -> playerData[0] = data); helper.m_246336_(playerData[0] != null, "The Mahayana breakthrough fixture must expose cultivation data");
        try {
        // Starts from fresh data so nothing left on the fake player from earlier runs affects the
        // realm or tribulation checks.
        playerData[0].copyFrom(new CultivationData());
        for (SubStage subStage : SubStage.values()) {
            // Each sub-stage needs a clean state, since the previous iteration leaves a
            // tribulation active.
            playerData[0].clearTribulation();
            playerData[0].setRealm(Realm.MAHAYANA);
            playerData[0].setSubStage(subStage);
            // Breakthrough is requested at full progress, so the request is expected to start a
            // tribulation rather than be refused.
            playerData[0].setCultivationProgress(playerData[0].getMaxCultivation());
            RequestBreakthroughPacket.handleServerForGameTest(player, new RequestBreakthroughPacket());
            // Only the PEAK sub-stage expects 9 bolts per wave. Every other sub-stage expects 8,
            // while strikes remaining stay at 9 for all of them.
            int expectedBolts = subStage == SubStage.PEAK ? 9 : 8;
            helper.m_246336_(playerData[0].getRealm() == Realm.MAHAYANA
                    && playerData[0].getSubStage() == subStage
                    && playerData[0].isInTribulation()
                    && playerData[0].getTribulationStrikesRemaining() == 9
                    && playerData[0].getTribulationBoltsPerWave() == expectedBolts
                    && playerData[0].getCurrentTribulationStrikeDamage() == 100
                    && playerData[0].getTribulationCooldown() == 60,
                    "The production request must start, not skip, Mahayana " + subStage + " tribulation"
            );
            // The second request must leave the strike count and cooldown unchanged. An active
            // tribulation is kept, not restarted.
            int cooldownBeforeDuplicate = playerData[0].getTribulationCooldown();
            RequestBreakthroughPacket.handleServerForGameTest(player, new RequestBreakthroughPacket());
            helper.m_246336_(playerData[0].getTribulationStrikesRemaining() == 9
                    && playerData[0].getTribulationCooldown() == cooldownBeforeDuplicate,
                    "A duplicate breakthrough request must not reset an active Mahayana tribulation"
            );
        }
        } finally {
            // Clears the cultivation data and quarantines the fake player even when a check fails,
            // so the player state does not leak into later tests.
            if (playerData[0] != null) { playerData[0].copyFrom(new CultivationData()); } GameTestEntityIsolationHooks.quarantineFakePlayer(level, player);
        }

        SectSavedData sectData = SectSavedData.get(level);
        SectSavedData.SectRecord sect = sectData.getOrCreateGeneratedSect(
                level, 111913L, center.m_122030_(4), false, 32
        );
        WanderingCultivatorEntity npc = createSectNpc(
                helper, level, sectData, sect, SectRole.OUTER_DISCIPLE,
                center.m_7918_(3, 0, 1)
        );
        // Peak Mahayana is set directly on the roster record so the tick sees a member at full
        // cultivation.
        sectData.setMemberCultivationForGameTest(
                sect.id, npc.m_20148_(), Realm.MAHAYANA, SubStage.PEAK
        );
        sectData.setMemberLifeForGameTest(sect.id, npc.m_20148_(), 100.0, 1.0);
        // Forces the NPC tribulation to succeed so the test can assert an exact advance. It is
        // cleared in the finally block below.
        sectData.setNpcTribulationOutcomeForGameTest(sect.id, true, false);
        try {
            helper.m_246336_(sectData.tickSectLifeForGameTest(level, sect.id, 0.1D, null),
                    "A full-cultivation Mahayana sect NPC must settle its breakthrough"
            );
            // Success must move exactly one step, from Mahayana peak to Tribulation Transcendence
            // early. Both the saved record and the loaded entity must agree.
            helper.m_246336_(Realm.TRIBULATION_TRANSCENDENCE.id().equals(
                            sectData.memberRealmIdForGameTest(sect.id, npc.m_20148_()))
                            && SubStage.EARLY.id().equals(
                            sectData.memberSubStageIdForGameTest(sect.id, npc.m_20148_()))
                            && npc.getRealm() == Realm.TRIBULATION_TRANSCENDENCE,
                    "A successful NPC Mahayana peak tribulation must advance exactly to Tribulation Transcendence early"
            );
            helper.m_246336_(sectData.eventCountForGameTest(
                            sect.id, SectSavedData.SectEventType.TRIBULATION_START) == 1
                            && sectData.eventCountForGameTest(
                            sect.id, SectSavedData.SectEventType.TRIBULATION_SUCCESS) == 1,
                    "NPC Mahayana breakthrough must record one start and one success event"
            );
        } finally {
            // Passing null removes the forced outcome, so later ticks on this shared saved data go
            // back to normal resolution.
            sectData.setNpcTribulationOutcomeForGameTest(sect.id, null, false);
        }
        helper.m_177412_();
    }

    /**
     * Two loads of the same saved baseline, caught up to the same day, must produce identical
     * fingerprints. Catch-up therefore must depend only on seed, creation time and interaction
     * time, with no shared random state.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void distantSectCatchUpIsDeterministicForSameSeedAndDay(GameTestHelper helper) {
        var level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 111901L, center, false, 32);
        WanderingCultivatorEntity master = createSectNpc(helper, level, data, sect, SectRole.MASTER, center.m_7918_(1, 0, 1));
        WanderingCultivatorEntity elder = createSectNpc(helper, level, data, sect, SectRole.ELDER, center.m_7918_(2, 0, 1));
        data.setMemberLifeForGameTest(sect.id, master.m_20148_(), 30.0D, 0.2);
        data.setMemberLifeForGameTest(sect.id, elder.m_20148_(), 25.0D, 0.3);
        data.setMemberLifespanForGameTest(sect.id, master.m_20148_(), 900);
        data.setMemberLifespanForGameTest(sect.id, elder.m_20148_(), 900);
        data.setPopulationBaselineForGameTest(sect.id, 2);
        // A creation time of 0 is what makes the sect eligible for distant catch-up. A negative
        // value takes the old-save path tested further down.
        data.setSectCreatedGameTimeForGameTest(sect.id, 0L);
        data.setSectInteractedForGameTest(sect.id, false);

        CompoundTag baseline = data.m_7176_(new CompoundTag());
        SectSavedData first = SectSavedData.load(baseline.m_6426_());
        SectSavedData second = SectSavedData.load(baseline.m_6426_());
        // 200 days at 24000 ticks per day gives 4,800,000 ticks, which is below the 300-day cap.
        long interactionGameTime = 200L * 24000L;
        helper.m_246336_(first.markSectInteractedForGameTest(sect.id, interactionGameTime),
                "First deterministic catch-up should complete");
        helper.m_246336_(second.markSectInteractedForGameTest(sect.id, interactionGameTime),
                "Second deterministic catch-up should complete");
        helper.m_246336_(first.distantCatchUpFingerprintForGameTest(sect.id)
                        .equals(second.distantCatchUpFingerprintForGameTest(sect.id)),
                "Same sect seed, generated day, and interaction day should produce the same catch-up result");
        helper.m_177412_();
    }

    /**
     * Catch-up to day 500 must settle only the capped number of days, compress the rest, and keep
     * the master seat and the population floor.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void distantSectCatchUpCapsDaysAndKeepsSuccessionPopulationAndRetrospectiveLog(GameTestHelper helper) {
        var level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 111902L, center, false, 32);
        WanderingCultivatorEntity master = createSectNpc(helper, level, data, sect, SectRole.MASTER, center.m_7918_(1, 0, 1));
        WanderingCultivatorEntity grandElder = createSectNpc(helper, level, data, sect, SectRole.GRAND_ELDER, center.m_7918_(2, 0, 1));
        WanderingCultivatorEntity disciple = createSectNpc(helper, level, data, sect, SectRole.OUTER_DISCIPLE, center.m_7918_(3, 0, 1));
        data.setMemberCultivationForGameTest(sect.id, disciple.m_20148_(), Realm.QI_REFINING, SubStage.EARLY);
        // The lifespan is read right after setting Qi Refining, before any override, so it must
        // come straight from the realm's base lifespan.
        helper.m_246336_(data.memberLifespanDaysForGameTest(sect.id, disciple.m_20148_()) == Realm.QI_REFINING.baseLifespan(),
                "Qi Refining NPC lifespan should use the shared realm lifespan table");
        // Age 99 against a lifespan of 100 means the master dies early in the settled window,
        // which exercises succession during catch-up.
        data.setMemberLifeForGameTest(sect.id, master.m_20148_(), 99.0D, 0.2);
        data.setMemberLifespanForGameTest(sect.id, master.m_20148_(), 100);
        data.setMemberLifeForGameTest(sect.id, grandElder.m_20148_(), 40.0D, 0.2);
        // Integer.MAX_VALUE lifespans keep the grand elder and disciple from dying of old age,
        // leaving the master as the only lifespan death.
        data.setMemberLifespanForGameTest(sect.id, grandElder.m_20148_(), Integer.MAX_VALUE);
        data.setMemberLifeForGameTest(sect.id, disciple.m_20148_(), 20.0D, 0.2);
        data.setMemberLifespanForGameTest(sect.id, disciple.m_20148_(), Integer.MAX_VALUE);
        // A baseline of 10 against 3 members forces replenishment, which the population floor
        // check relies on.
        data.setPopulationBaselineForGameTest(sect.id, 10);
        data.setSectCreatedGameTimeForGameTest(sect.id, 0L);
        data.setSectInteractedForGameTest(sect.id, false);

        helper.m_246336_(data.markSectInteractedForGameTest(sect.id, 500L * 24000L),
                "Distant catch-up should complete for a generated uncontacted sect");
        helper.m_246336_(data.lineageSummarySettledDaysForGameTest(sect.id) == data.distantCatchUpDayCapForGameTest(),
                "Distant catch-up should settle no more than the named 300-day cap");
        // 500 elapsed days minus the 300-day cap leaves at least 200 days for the summary.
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

    /**
     * A sect with no creation time, stored as -1, is marked interacted but must not get any
     * invented history.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void distantSectOldSaveWithoutCreatedTimeSkipsCatchUp(GameTestHelper helper) {
        var level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 111903L, center, false, 32);
        createSectNpc(helper, level, data, sect, SectRole.MASTER, center.m_7918_(1, 0, 1));
        data.setSectCreatedGameTimeForGameTest(sect.id, -1L);
        data.setSectInteractedForGameTest(sect.id, false);

        // The return value is false when catch-up is skipped, even though the interacted flag is
        // still set.
        helper.m_246336_(!data.markSectInteractedForGameTest(sect.id, 500L * 24000L),
                "Old saves without generated time should mark interacted but skip catch-up");
        helper.m_246336_(data.sectInteractedForGameTest(sect.id),
                "Old-save safety path should still mark the sect as interacted");
        helper.m_246336_(data.retrospectiveEventCountForGameTest(sect.id) == 0,
                "Old-save safety path should not synthesize retrospective events");
        helper.m_246336_(!data.hasRetrospectiveLineageSummaryForGameTest(sect.id),
                "Old-save safety path should not write a lineage summary");
        helper.m_177412_();
    }

    /**
     * 127 TASK_POSTED events plus 2 more make 129, one over the 128 limit, so the oldest is
     * dropped across save and load.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void sectEventRingMigratesTo128AndSnapshotsCategories(GameTestHelper helper) {
        var level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 111904L, center, false, 32);
        for (int i = 0; i < 127; ++i) {
            data.addEventForGameTest(sect.id, SectSavedData.SectEventType.TASK_POSTED, i);
        }
        data.addEventForGameTest(sect.id, SectSavedData.SectEventType.BREAKTHROUGH, 200L);
        data.addEventForGameTest(sect.id, SectSavedData.SectEventType.RECRUITMENT, 201L);

        SectSavedData loaded = SectSavedData.load(data.m_7176_(new CompoundTag()));
        ListTag snapshot = loaded.eventsSnapshotForGameTest(sect.id);
        helper.m_246336_(snapshot.size() == loaded.eventLimitForGameTest(),
                "Event ring should keep 128 records after save/load migration");
        // The snapshot is ordered newest first: index 0 is the last event added (recruitment), and
        // index 1 is breakthrough.
        helper.m_246336_("expedition_recruitment".equals(snapshot.m_128728_(0).m_128461_("category")),
                "Newest recruitment event snapshot should map to the expedition recruitment category");
        helper.m_246336_("breakthrough".equals(snapshot.m_128728_(1).m_128461_("category")),
                "Breakthrough event snapshot should map to the breakthrough category");
        helper.m_246336_("warehouse".equals(loaded.eventCategoryForGameTest(SectSavedData.SectEventType.WAREHOUSE_INCOME)),
                "Warehouse event category mapping should be stable for the event filter");
        helper.m_177412_();
    }

    /**
     * A lifespan death must first run a visible terminal performance. Roster removal, relic
     * transfer and events happen only after it completes.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void sectLifeDeathStoresRelicsAndEvent(GameTestHelper helper) {
        var level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 111603L, center, false, 32);
        BlockPos npcPos = center.m_7918_(1, 0, 1);
        WanderingCultivatorEntity elder = createSectNpc(helper, level, data, sect, SectRole.ELDER, npcPos);
        setNpcRealmAndRefresh(data, sect, elder, SectRole.ELDER, npcPos, Realm.GOLDEN_CORE);
        // The inventory is cleared first so the warehouse count afterwards reflects only the 4
        // stones added here.
        elder.m_35311_().m_6211_();
        elder.m_35311_().m_19173_(new ItemStack(ModItems.MID_SPIRIT_STONE.get(), 4));
        // Age 1.0 with a lifespan of 1 puts the elder at its cap, so a single tick of 1.0 starts
        // the death.
        data.setMemberLifeForGameTest(sect.id, elder.m_20148_(), 1.0, 0.1);
        data.setMemberLifespanForGameTest(sect.id, elder.m_20148_(), 1);

        helper.m_246336_(data.tickSectLifeForGameTest(level, sect.id, 1.0D, false),
                "Forced lifespan tick should start the terminal death transition");
        helper.m_246336_(data.hasMemberForGameTest(sect.id, elder.m_20148_())
                        && elder.isTerminalSectPerformanceActive(),
                "A loaded NPC must remain LIVING during its visible lifespan-death performance");
        helper.m_246336_(data.eventCountForGameTest(sect.id, SectSavedData.SectEventType.LIFESPAN_DEATH) == 0
                        && data.eventCountForGameTest(sect.id, SectSavedData.SectEventType.WAREHOUSE_INCOME) == 0,
                "Lifespan death and relic data must wait for the physical performance to complete");
        completeTerminalSectDeath(helper, elder, "Lifespan death");
        helper.m_246336_(!data.hasMemberForGameTest(sect.id, elder.m_20148_()), "NPC at lifespan cap should be removed from the sect roster");
        helper.m_246336_(data.warehouseItemCountForGameTest(sect.id) >= 4, "NPC relic inventory should be moved into sect warehouse data");
        helper.m_246336_(data.eventCountForGameTest(sect.id, SectSavedData.SectEventType.LIFESPAN_DEATH) == 1,
                "Lifespan death should append a sect dynamic event");
        helper.m_246336_(data.eventCountForGameTest(sect.id, SectSavedData.SectEventType.WAREHOUSE_INCOME) == 1,
                "Relic transfer should append a warehouse income event");
        helper.m_177412_();
    }

    /**
     * After the master dies, the grand elder takes the master seat and the disciple that grand
     * elder mentors fills the freed grand elder seat. That gives at least two succession events.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void sectMasterDeathPromotesGrandElderAndDiscipleChain(GameTestHelper helper) {
        var level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 111604L, center, false, 32);
        BlockPos masterPos = center.m_7918_(1, 0, 1);
        BlockPos grandElderPos = center.m_7918_(3, 0, 1);
        BlockPos disciplePos = center.m_7918_(4, 0, 1);
        WanderingCultivatorEntity master = createSectNpc(helper, level, data, sect, SectRole.MASTER, masterPos);
        WanderingCultivatorEntity grandElder = createSectNpc(helper, level, data, sect, SectRole.GRAND_ELDER, grandElderPos);
        WanderingCultivatorEntity disciple = createSectNpc(helper, level, data, sect, SectRole.DIRECT_DISCIPLE, disciplePos);
        setNpcRealmAndRefresh(data, sect, master, SectRole.MASTER, masterPos, Realm.NASCENT_SOUL);
        setNpcRealmAndRefresh(data, sect, grandElder, SectRole.GRAND_ELDER, grandElderPos, Realm.SOUL_FORMATION);
        setNpcRealmAndRefresh(data, sect, disciple, SectRole.DIRECT_DISCIPLE, disciplePos, Realm.GOLDEN_CORE);
        // The grand elder at x+3 is the nearest elder to the disciple at x+4. Mentorship is
        // asserted before the death because the chain promotion depends on it.
        helper.m_246336_(grandElder.m_20148_().equals(data.memberMentorIdForGameTest(sect.id, disciple.m_20148_())),
                "Direct disciple should be assigned to the nearest elder mentor before succession");
        data.setMemberLifeForGameTest(sect.id, master.m_20148_(), 1.0, 0.1);
        data.setMemberLifespanForGameTest(sect.id, master.m_20148_(), 1);

        helper.m_246336_(data.tickSectLifeForGameTest(level, sect.id, 1.0D, false),
                "Master lifespan death should start the terminal transition");
        // Before the performance completes, roles and the succession count must still be
        // unchanged.
        helper.m_246336_(data.hasMemberForGameTest(sect.id, master.m_20148_())
                        && master.isTerminalSectPerformanceActive()
                        && SectRole.GRAND_ELDER.id().equals(data.memberRoleIdForGameTest(sect.id, grandElder.m_20148_()))
                        && SectRole.DIRECT_DISCIPLE.id().equals(data.memberRoleIdForGameTest(sect.id, disciple.m_20148_()))
                        && data.eventCountForGameTest(sect.id, SectSavedData.SectEventType.SUCCESSION) == 0,
                "Master succession must wait until the loaded terminal performance completes");
        completeTerminalSectDeath(helper, master, "Master lifespan death");
        helper.m_246336_(!data.hasMemberForGameTest(sect.id, master.m_20148_()), "Dead master should be removed from the sect roster");
        helper.m_246336_(SectRole.MASTER.id().equals(data.memberRoleIdForGameTest(sect.id, grandElder.m_20148_())),
                "Highest grand elder should inherit the master seat");
        helper.m_246336_(SectRole.GRAND_ELDER.id().equals(data.memberRoleIdForGameTest(sect.id, disciple.m_20148_())),
                "Mentored disciple should fill the vacated grand elder seat");
        helper.m_246336_(data.eventCountForGameTest(sect.id, SectSavedData.SectEventType.SUCCESSION) >= 2,
                "Master death should record both succession steps");
        helper.m_177412_();
    }

}
