package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.cultivation.QiElement;
import com.teldavo.cultivation.cultivation.qi.consumer.WanderingCultivatorConsumer;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModItems;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Sect settlement game tests covering the NPC-driven sect behaviours: apprenticeship, recruitment,
 * hall assignment, breakthroughs, Qi environment effects and warehouse material use.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class SectSettlementGameTests {
    
    

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void npcServantSlowClockApprenticesAfterGate(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        // Each test uses its own seed value, so no two tests here ask for a sect with the same
        // arguments.
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 111_715L, center, false, 32);
        WanderingCultivatorEntity elder = createSectNpc(helper, level, data, sect, SectRole.ELDER, center.m_7918_(1, 0, 1));
        WanderingCultivatorEntity servant = createSectNpc(helper, level, data, sect, SectRole.SERVANT, center.m_7918_(3, 0, 1));
        // Late Qi Refining is the stage this test uses for a servant that qualifies for
        // apprenticeship.
        data.setMemberCultivationForGameTest(sect.id, servant.m_20148_(), Realm.QI_REFINING, SubStage.LATE);
        helper.m_246336_(data.runSectMaintenanceForGameTest(level, sect.id, true),
                "Forced sect maintenance should process servant apprenticeship");
        helper.m_246336_(SectRole.OUTER_DISCIPLE.id().equals(data.memberRoleIdForGameTest(sect.id, servant.m_20148_())),
                "Qualified NPC servant should promote to outer disciple");
        helper.m_246336_(elder.m_20148_().equals(data.memberMentorIdForGameTest(sect.id, servant.m_20148_())),
                "Qualified NPC servant should be assigned to an elder mentor");
        // Exactly one mentorship event is expected, so a second append on the same run would fail
        // this check.
        helper.m_246336_(data.eventCountForGameTest(sect.id, SectSavedData.SectEventType.MENTORSHIP) == 1,
                "NPC servant apprenticeship should append a mentorship event");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void lowPopulationMaintenanceRecruitsMemberAndLogsEvent(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 111_716L, center, false, 32);
        WanderingCultivatorEntity master = createSectNpc(helper, level, data, sect, SectRole.MASTER, center);
        data.setPopulationBaselineForGameTest(sect.id, 10);
        // Maintenance may still report a change for other reasons, so the check passes on either a
        // false result or the master having no journey.
        helper.m_246336_(!data.runSectMaintenanceForGameTest(level, sect.id, true)
                        || "none".equals(data.journeyKindForGameTest(sect.id, master.m_20148_())),
                "A sect whose only member is the master has no Recruitment Hall chief and must not recruit");
        helper.m_246336_(data.memberCountForGameTest(sect.id) == 1,
                "Recruitment must never create a synthetic roster member");
        // The elder joins only after the first run, so that run checks a master-only sect with no
        // Recruitment Hall chief.
        WanderingCultivatorEntity elder = createSectNpc(helper, level, data, sect, SectRole.ELDER,
                center.m_7918_(1, 0, 1));
        helper.m_246336_(data.runSectMaintenanceForGameTest(level, sect.id, true),
                "Forced low-population maintenance should dispatch the Recruitment Hall chief");
        helper.m_246336_(elder.m_20148_().equals(data.hallChiefUuidForGameTest(sect.id, "recruitment")),
                "The lone elder must hold the Recruitment Hall");
        // Two members are the master and the elder; the count must not grow until a recruit is
        // escorted home.
        helper.m_246336_(data.memberCountForGameTest(sect.id) == 2,
                "Recruitment must not create a synthetic roster member before escorting someone home");
        helper.m_246336_("recruit".equals(data.journeyKindForGameTest(sect.id, elder.m_20148_())),
                "The Recruitment Hall chief should carry the durable real recruitment journey");
        helper.m_246336_("none".equals(data.journeyKindForGameTest(sect.id, master.m_20148_())),
                "The master must not be dispatched: only the hall chief recruits");
        helper.m_246336_(data.eventCountForGameTest(sect.id, SectSavedData.SectEventType.RECRUITMENT) == 0,
                "Recruitment event must wait until a real cultivator returns through the gate");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void elderRecruitmentAddsMentoredDiscipleAndLogsEvent(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 111_717L, center, false, 32);
        WanderingCultivatorEntity elder = createSectNpc(helper, level, data, sect, SectRole.ELDER, center.m_7918_(1, 0, 1));
        // The test expects a recruitment journey even though the baseline of 1 equals the
        // one-member roster.
        data.setPopulationBaselineForGameTest(sect.id, 1);
        helper.m_246336_(data.runSectMaintenanceForGameTest(level, sect.id, true),
                "Forced elder maintenance should dispatch a real recruitment journey");
        helper.m_246336_(elder.m_20148_().equals(data.hallChiefUuidForGameTest(sect.id, "recruitment")),
                "v0.1.1494: the recruiting elder must be the Recruitment Hall chief");
        helper.m_246336_(data.mentoredDiscipleCountForGameTest(sect.id, elder.m_20148_()) == 0,
                "Elder recruitment must not fabricate a disciple before the escort returns");
        helper.m_246336_("recruit".equals(data.journeyKindForGameTest(sect.id, elder.m_20148_())),
                "Elder should carry a persisted recruitment journey");
        helper.m_246336_(data.eventCountForGameTest(sect.id, SectSavedData.SectEventType.RECRUITMENT) == 0,
                "Recruitment log must be committed only after the real candidate returns");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void sectMaintenanceAssignsHallsAndDisciplesFollowMentor(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 111_718L, center, false, 32);
        WanderingCultivatorEntity elder = createSectNpc(helper, level, data, sect, SectRole.ELDER, center.m_7918_(1, 0, 1));
        WanderingCultivatorEntity disciple = createSectNpc(helper, level, data, sect, SectRole.OUTER_DISCIPLE, center.m_7918_(2, 0, 1));
        data.runSectMaintenanceForGameTest(level, sect.id, true);

        // The disciple's hall is compared against the elder's, so both come from the same
        // maintenance run.
        String elderHall = data.memberHallIdForGameTest(sect.id, elder.m_20148_());
        helper.m_246336_(elderHall != null && !elderHall.isBlank(),
                "Existing elder should be assigned as a hall chief");
        helper.m_246336_(elderHall.equals(data.memberHallIdForGameTest(sect.id, disciple.m_20148_())),
                "Disciple hallId should follow the mentor elder's hall");
        // The snapshot is taken for a fake player viewer with the elder as the NPC.
        CompoundTag snapshot = data.snapshot(FakePlayerFactory.get(level, new GameProfile(
                UUID.fromString("00000000-0000-0000-0000-000000011718"), "HallViewer")), elder);
        // List type 10 is the NBT compound tag type; all five halls must appear even when vacant.
        helper.m_246336_(snapshot.m_128437_("halls", 10).size() == 5,
                "Sect snapshot should render all five hall rows, including vacant halls");
        helper.m_246336_(data.hallChiefNameForGameTest(sect.id, elderHall) != null,
                "Assigned hall should expose a chief name for UI rendering");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void sectLifeBreakthroughUpdatesRealmAndEvent(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 111_602L, center, false, 32);
        BlockPos npcPos = center.m_7918_(1, 0, 1);
        WanderingCultivatorEntity disciple = createSectNpc(helper, level, data, sect, SectRole.OUTER_DISCIPLE, npcPos);
        // The realm is set on the NPC first, then the member record is set to peak Qi Refining so
        // the breakthrough can be attempted.
        setNpcRealmAndRefresh(data, sect, disciple, SectRole.OUTER_DISCIPLE, npcPos, Realm.QI_REFINING);
        data.setMemberCultivationForGameTest(sect.id, disciple.m_20148_(), Realm.QI_REFINING, SubStage.PEAK);
        // Nine foundation pills, one fruit and one secret are placed in personal storage, so no
        // warehouse is needed for this breakthrough.
        data.addMemberPersonalStackForGameTest(sect.id, disciple.m_20148_(), new ItemStack(ModItems.ZHUJI_DAN.get(), 9));
        data.addMemberPersonalStackForGameTest(sect.id, disciple.m_20148_(), new ItemStack(ModItems.DAO_FOUNDATION_FRUIT.get()));
        data.addMemberPersonalStackForGameTest(sect.id, disciple.m_20148_(), new ItemStack(ModItems.FOUNDATION_SECRET.get()));
        data.setMemberLifeForGameTest(sect.id, disciple.m_20148_(), 10.0D, 0.99D);

        // The final true is what the message calls forcing the breakthrough; the environment test
        // below passes null instead.
        helper.m_246336_(data.tickSectLifeForGameTest(level, sect.id, 1.0D, true),
                "Forced breakthrough tick should change sect life data");
        helper.m_246336_(Realm.FOUNDATION_BUILDING.id().equals(
                        data.memberRealmIdForGameTest(sect.id, disciple.m_20148_())),
                "Successful breakthrough should advance Qi Refining to Foundation Building");
        // Progress is expected to drop to at most 0.01 after the breakthrough.
        helper.m_246336_(data.memberCultivationProgressForGameTest(sect.id, disciple.m_20148_()) <= 0.01D,
                "Successful breakthrough should reset cultivation progress");
        helper.m_246336_(data.eventCountForGameTest(sect.id, SectSavedData.SectEventType.BREAKTHROUGH) == 1,
                "Successful breakthrough should append one sect dynamic event");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void sectNpcCultivationEnvironmentUsesGeneratedArrayCoefficient(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData.SectRecord plain = data.getOrCreateGeneratedSect(level, 111_819L, center, false, 32);
        // Only the second sect is generated with the array flag, four blocks away, so the two
        // coefficients can differ.
        SectSavedData.SectRecord array = data.getOrCreateGeneratedSect(level, 111_820L, center.m_122030_(4), true, 32);
        data.claimArrayReplacement(array.id, center.m_122030_(6));
        WanderingCultivatorEntity plainNpc = createSectNpc(helper, level, data, plain, SectRole.OUTER_DISCIPLE,
                center.m_7918_(1, 0, 1));
        WanderingCultivatorEntity arrayNpc = createSectNpc(helper, level, data, array, SectRole.OUTER_DISCIPLE,
                center.m_122030_(4).m_7918_(1, 0, 1));
        WanderingCultivatorEntity plainOffline = createRecordedSectNpc(helper, level, data, plain,
                SectRole.OUTER_DISCIPLE, center.m_7918_(2, 0, 1));
        WanderingCultivatorEntity arrayOffline = createRecordedSectNpc(helper, level, data, array,
                SectRole.OUTER_DISCIPLE, center.m_122030_(4).m_7918_(2, 0, 1));
        // All four members start at early Qi Refining with zero progress, so any income difference
        // comes from the sect environment.
        data.setMemberCultivationForGameTest(plain.id, plainNpc.m_20148_(), Realm.QI_REFINING, SubStage.EARLY);
        data.setMemberCultivationForGameTest(array.id, arrayNpc.m_20148_(), Realm.QI_REFINING, SubStage.EARLY);
        data.setMemberCultivationForGameTest(plain.id, plainOffline.m_20148_(), Realm.QI_REFINING, SubStage.EARLY);
        data.setMemberCultivationForGameTest(array.id, arrayOffline.m_20148_(), Realm.QI_REFINING, SubStage.EARLY);
        data.setMemberLifeForGameTest(plain.id, plainNpc.m_20148_(), 10.0D, 0.0D);
        data.setMemberLifeForGameTest(array.id, arrayNpc.m_20148_(), 10.0D, 0.0D);
        data.setMemberLifeForGameTest(plain.id, plainOffline.m_20148_(), 10.0D, 0.0D);
        data.setMemberLifeForGameTest(array.id, arrayOffline.m_20148_(), 10.0D, 0.0D);

        helper.m_246336_(data.sectQiEnvironmentCoefficientForGameTest(array.id)
                        > data.sectQiEnvironmentCoefficientForGameTest(plain.id),
                "Sect with generated spirit-core array data should expose a stronger Qi environment coefficient");
        // Both sects tick by the same 0.1 step so their offline incomes are directly comparable.
        data.tickSectLifeForGameTest(level, plain.id, 0.1D, null);
        data.tickSectLifeForGameTest(level, array.id, 0.1D, null);
        // 已加载的修士是 N6 权威——慢表不记账他们
        // （否则与实体轮结算重复入账）；离线修士照旧由慢表代结。
        helper.m_246336_(data.memberCultivationProgressForGameTest(plain.id, plainNpc.m_20148_()) == 0.0D
                        && data.memberCultivationProgressForGameTest(array.id, arrayNpc.m_20148_()) == 0.0D,
                "The SavedData slow clock must not pay loaded N6 cultivation authorities");
        helper.m_246336_(data.memberCultivationProgressForGameTest(array.id, arrayOffline.m_20148_())
                        > data.memberCultivationProgressForGameTest(plain.id, plainOffline.m_20148_()),
                "Stronger sect Qi environment should increase offline SavedData cultivation income");

        // Same technique, zero progress and zero absorption remainder on both NPCs leave the sect
        // environment as the only difference in the receiveQi comparison.
        plainNpc.setTechniqueLoadoutForGameTest(List.of(Technique.SHARP_METAL_INTRO));
        arrayNpc.setTechniqueLoadoutForGameTest(List.of(Technique.SHARP_METAL_INTRO));
        plainNpc.setCultivationProgress(0L);
        arrayNpc.setCultivationProgress(0L);
        plainNpc.setQiAbsorptionRemainderUnits(0L);
        arrayNpc.setQiAbsorptionRemainderUnits(0L);
        WanderingCultivatorConsumer plainConsumer = WanderingCultivatorConsumer.wrap(plainNpc);
        WanderingCultivatorConsumer arrayConsumer = WanderingCultivatorConsumer.wrap(arrayNpc);
        // Both consumers must exist before receiveQi is called on them.
        helper.m_246336_(plainConsumer != null && arrayConsumer != null,
                "Loaded sect NPC fixtures must expose the production Qi consumer");
        helper.m_246336_(SectSavedData.loadedNpcSectQiEnvironmentCoefficient(arrayNpc)
                        > SectSavedData.loadedNpcSectQiEnvironmentCoefficient(plainNpc),
                "Loaded NPC authority must resolve its own generated-sect environment coefficient");
        // Each NPC is offered the same 100 pure Qi; the array NPC must accept more and gain more
        // progress.
        int plainAccepted = plainConsumer.receiveQi(QiElement.PURE, 100);
        int arrayAccepted = arrayConsumer.receiveQi(QiElement.PURE, 100);
        helper.m_246336_(arrayAccepted > plainAccepted
                        && arrayNpc.getCultivationProgress() > plainNpc.getCultivationProgress(),
                "Stronger sect Qi environment should produce higher loaded-NPC cultivation income");
        // Syncing copies each entity's progress into its member record; the check requires
        // equality, so a second payout on top of the entity's income would fail it.
        SectSavedData.syncNpcInventorySnapshot(plainNpc);
        SectSavedData.syncNpcInventorySnapshot(arrayNpc);
        helper.m_246336_(data.memberCultivationProgressForGameTest(array.id, arrayNpc.m_20148_())
                        == arrayNpc.getCultivationProgress()
                        && data.memberCultivationProgressForGameTest(plain.id, plainNpc.m_20148_())
                        == plainNpc.getCultivationProgress()
                        && data.memberCultivationProgressForGameTest(array.id, arrayNpc.m_20148_())
                        > data.memberCultivationProgressForGameTest(plain.id, plainNpc.m_20148_()),
                "Loaded authority income must checkpoint to the matching MemberRecord without a second payout");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void sectNpcBreakthroughMaterialsRespectWarehouseAuthority(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData.SectRecord elderSect = data.getOrCreateGeneratedSect(level, 111_821L, center, false, 32);
        // The disciple's sect is separate so the elder's withdrawal cannot empty the warehouse the
        // disciple is checked against.
        SectSavedData.SectRecord discipleSect = data.getOrCreateGeneratedSect(level, 111_822L, center.m_122030_(4), false, 32);
        WanderingCultivatorEntity elder = createSectNpc(helper, level, data, elderSect, SectRole.ELDER, center.m_7918_(1, 0, 1));
        WanderingCultivatorEntity disciple = createSectNpc(helper, level, data, discipleSect, SectRole.OUTER_DISCIPLE,
                center.m_122030_(4).m_7918_(1, 0, 1));
        // Both members get the same peak setup, so only role and warehouse access decide the
        // outcome.
        prepareQiPeakNpc(data, elderSect.id, elder.m_20148_(), 10.0D);
        prepareQiPeakNpc(data, discipleSect.id, disciple.m_20148_(), 10.0D);
        // Both warehouses get the same materials, so only the member's role differs between the
        // two outcomes.
        addHeavenFoundationMaterialsToWarehouse(data, elderSect.id);
        addHeavenFoundationMaterialsToWarehouse(data, discipleSect.id);

        helper.m_246336_(data.tickSectLifeForGameTest(level, elderSect.id, 0.1D, true),
                "Elder should be allowed to withdraw sect warehouse materials for breakthrough");
        helper.m_246336_(Realm.FOUNDATION_BUILDING.id().equals(
                        data.memberRealmIdForGameTest(elderSect.id, elder.m_20148_())),
                "Elder should break through after warehouse material withdrawal");
        // The elder must use up every injected material, leaving the warehouse at zero.
        helper.m_246336_(data.warehouseItemCountForGameTest(elderSect.id) == 0,
                "Elder breakthrough should consume all injected warehouse breakthrough materials");
        helper.m_246336_(data.eventCountForGameTest(elderSect.id, SectSavedData.SectEventType.WAREHOUSE_EXPENSE) == 1,
                "Warehouse withdrawal should append an expense event");

        // The result is not checked here, because the blocked path is expected to change neither
        // realm, warehouse nor events.
        data.tickSectLifeForGameTest(level, discipleSect.id, 0.1D, true);
        helper.m_246336_(Realm.QI_REFINING.id().equals(
                        data.memberRealmIdForGameTest(discipleSect.id, disciple.m_20148_())),
                "Outer disciple should stay blocked without personal materials");
        // The expected 11 must equal the item count addHeavenFoundationMaterialsToWarehouse
        // stores, so any change to that helper's stacks must change this figure.
        helper.m_246336_(data.warehouseItemCountForGameTest(discipleSect.id) == 11,
                "Disciple should not consume sect warehouse breakthrough materials");
        helper.m_246336_(data.eventCountForGameTest(discipleSect.id, SectSavedData.SectEventType.WAREHOUSE_EXPENSE) == 0,
                "Disciple blocked path should not append a warehouse expense event");
        helper.m_177412_();
    }

}
