package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.cultivation.sect.SectAlignment;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModItems;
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
 * Game tests for generated sect data. Every test builds its sect around the same relative point,
 * (8, 3, 8) in the template, and uses its own generation seed. A repeated seed could hand back a
 * record that another test already changed, because the call is get-or-create.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class SectSettlementGameTests {

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void generatedSectAlignmentControlsMemberMorality(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos originAbs = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData.SectRecord righteous = data.getOrCreateGeneratedSect(level, 108901L, originAbs, false, 32);
        SectSavedData.SectRecord neutral = data.getOrCreateGeneratedSect(level, 108902L, originAbs.m_122030_(2), false, 32);
        SectSavedData.SectRecord evil = data.getOrCreateGeneratedSect(level, 108903L, originAbs.m_122030_(4), false, 32);
        data.setAlignmentForGameTest(righteous.id, SectAlignment.RIGHTEOUS);
        data.setAlignmentForGameTest(neutral.id, SectAlignment.NEUTRAL);
        data.setAlignmentForGameTest(evil.id, SectAlignment.EVIL);

        WanderingCultivatorEntity righteousNpc = createSectNpc(helper, level, data, righteous, SectRole.OUTER_DISCIPLE, originAbs.m_122013_(2));
        WanderingCultivatorEntity neutralNpc = createSectNpc(helper, level, data, neutral, SectRole.OUTER_DISCIPLE, originAbs);
        // Morality is set to 120 and membership is then assigned again. The neutral check below
        // only passes if that assignment brings morality back in line with the sect's alignment,
        // so removing either line weakens the test.
        neutralNpc.setMorality(120);
        neutralNpc.assignSectMembership(neutral.id, neutral.name, SectRole.OUTER_DISCIPLE, originAbs, null, null, null, false);
        WanderingCultivatorEntity evilNpc = createSectNpc(helper, level, data, evil, SectRole.OUTER_DISCIPLE, originAbs.m_122020_(2));

        assertNpcMoralityMatchesSectAlignment(helper, righteousNpc, SectAlignment.RIGHTEOUS, "righteous sect");
        assertNpcMoralityMatchesSectAlignment(helper, neutralNpc, SectAlignment.NEUTRAL, "neutral sect");
        assertNpcMoralityMatchesSectAlignment(helper, evilNpc, SectAlignment.EVIL, "evil sect");

        // Writes the data to a fresh tag and loads it back, so the alignment check runs against
        // the reloaded copy and not the live record.
        CompoundTag tag = data.m_7176_(new CompoundTag());
        SectSavedData loaded = SectSavedData.load(tag);
        // The record is looked up by id in the loaded copy. A missing record maps to false, so the
        // check fails instead of throwing.
        helper.m_246336_(loaded.byId(evil.id)
                        .map(record -> record.alignment == SectAlignment.EVIL)
                        .orElse(false),
                "Generated sect alignment should persist through SectSavedData NBT");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void sectLifeTickAdvancesNpcAgeAndCultivationProgress(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos originAbs = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 111601L, originAbs, false, 32);
        BlockPos npcPos = originAbs.m_7918_(1, 0, 1);
        WanderingCultivatorEntity disciple = createSectNpc(helper, level, data, sect, SectRole.OUTER_DISCIPLE, npcPos);
        setNpcRealmAndRefresh(data, sect, disciple, SectRole.OUTER_DISCIPLE, npcPos, Realm.QI_REFINING);
        // The member starts at 10.0 days old with 0.1 progress. Progress is read afterwards and
        // compared with this starting value, so it must be set before the tick.
        data.setMemberLifeForGameTest(sect.id, disciple.m_20148_(), 10.0D, 0.1D);

        double progressBefore = data.memberCultivationProgressForGameTest(sect.id, disciple.m_20148_());
        boolean changed = data.tickSectLifeForGameTest(level, sect.id, 0.01D, false);

        helper.m_246336_(changed, "Forced sect life tick should advance interacted sect data");
        // A tick of 0.01 days should give an age of 10.01. The bound of 10.009 leaves 0.001 of
        // slack for floating-point rounding.
        helper.m_246336_(data.memberAgeDaysForGameTest(sect.id, disciple.m_20148_()) > 10.009D,
                "NPC age should advance by the simulated game days");
        helper.m_246336_(data.memberCultivationProgressForGameTest(sect.id, disciple.m_20148_()) > progressBefore,
                "NPC cultivation progress should advance during the sect life tick");
        helper.m_246336_(data.hasMemberForGameTest(sect.id, disciple.m_20148_()),
                "Normal life tick should not remove a living NPC member");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void npcServantSlowClockApprenticesAfterGate(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos originAbs = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 111715L, originAbs, false, 32);
        // An elder must be on the roster for the servant to be given a mentor. The servant is
        // placed at late Qi Refining so that it counts as qualified.
        WanderingCultivatorEntity elder = createSectNpc(helper, level, data, sect, SectRole.ELDER, originAbs.m_7918_(1, 0, 1));
        WanderingCultivatorEntity servant = createSectNpc(helper, level, data, sect, SectRole.SERVANT, originAbs.m_7918_(3, 0, 1));
        data.setMemberCultivationForGameTest(sect.id, servant.m_20148_(), Realm.QI_REFINING, SubStage.LATE);

        boolean changed = data.runSectMaintenanceForGameTest(level, sect.id, true);

        helper.m_246336_(changed, "Forced sect maintenance should process servant apprenticeship");
        helper.m_246336_(SectRole.OUTER_DISCIPLE.id().equals(data.memberRoleIdForGameTest(sect.id, servant.m_20148_())),
                "Qualified NPC servant should promote to outer disciple");
        helper.m_246336_(elder.m_20148_().equals(data.memberMentorIdForGameTest(sect.id, servant.m_20148_())),
                "Qualified NPC servant should be assigned to an elder mentor");
        // Exactly one MENTORSHIP event is expected, so one maintenance run must not log the
        // apprenticeship twice.
        helper.m_246336_(data.eventCountForGameTest(sect.id, SectSavedData.SectEventType.MENTORSHIP) == 1,
                "NPC servant apprenticeship should append a mentorship event");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void lowPopulationMaintenanceRecruitsMemberAndLogsEvent(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos originAbs = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 111716L, originAbs, false, 32);
        WanderingCultivatorEntity master = createSectNpc(helper, level, data, sect, SectRole.MASTER,originAbs);
        // A baseline of 10 against a roster of one puts the sect under its target population.
        data.setPopulationBaselineForGameTest(sect.id, 10);

        boolean changed = data.runSectMaintenanceForGameTest(level, sect.id, true);

        helper.m_246336_(changed, "Forced low-population maintenance should dispatch a real recruiter");
        // The count of 1 is the master alone. A recruit must only join the roster after being
        // escorted home, not when the journey starts.
        helper.m_246336_(data.memberCountForGameTest(sect.id) == 1,
                "Recruitment must not create a synthetic roster member before escorting someone home");
        helper.m_246336_("recruit".equals(data.journeyKindForGameTest(sect.id, master.m_20148_())),
                "Low-population maintenance should create a durable real recruitment journey");
        helper.m_246336_(data.eventCountForGameTest(sect.id, SectSavedData.SectEventType.RECRUITMENT) == 0,
                "Recruitment event must wait until a real cultivator returns through the gate");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void elderRecruitmentAddsMentoredDiscipleAndLogsEvent(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos originAbs = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 111717L, originAbs, false, 32);
        WanderingCultivatorEntity elder = createSectNpc(helper, level, data, sect, SectRole.ELDER, originAbs.m_7918_(1, 0, 1));
        // The single elder already meets the baseline of 1, yet a recruit journey is still
        // expected from that elder.
        data.setPopulationBaselineForGameTest(sect.id, 1);

        boolean changed = data.runSectMaintenanceForGameTest(level, sect.id, true);

        helper.m_246336_(changed, "Forced elder maintenance should dispatch a real recruitment journey");
        // Zero mentored disciples and zero RECRUITMENT events are expected. Both should only be
        // written once the escorted candidate actually arrives.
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
        BlockPos originAbs = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 111718L, originAbs, false, 32);
        WanderingCultivatorEntity elder = createSectNpc(helper, level, data, sect, SectRole.ELDER, originAbs.m_7918_(1, 0, 1));
        WanderingCultivatorEntity disciple = createSectNpc(helper, level, data, sect, SectRole.OUTER_DISCIPLE, originAbs.m_7918_(2, 0, 1));

        // The return value is ignored here. The checks below only look at which hall was assigned.
        data.runSectMaintenanceForGameTest(level, sect.id, true);
        String elderHallId = data.memberHallIdForGameTest(sect.id, elder.m_20148_());

        helper.m_246336_(elderHallId != null && !elderHallId.isBlank(),
                "Existing elder should be assigned as a hall chief");
        // The disciple has no hall of its own. It is expected to take the hall of the elder
        // created alongside it.
        helper.m_246336_(elderHallId.equals(data.memberHallIdForGameTest(sect.id, disciple.m_20148_())),
                "Disciple hallId should follow the mentor elder's hall");
        // The snapshot is taken for a fake player with a fixed profile and the elder. The hall
        // list should always hold five rows, vacant ones included.
        CompoundTag snapshot = data.snapshot(FakePlayerFactory.get(level, new GameProfile(
                UUID.fromString("00000000-0000-0000-0000-000000011718"), "HallViewer")), elder);
        // 10 is the NBT compound tag type id
        helper.m_246336_(snapshot.m_128437_("halls", 10).size() == 5,
                "Sect snapshot should render all five hall rows, including vacant halls");
        helper.m_246336_(data.hallChiefNameForGameTest(sect.id, elderHallId) != null,
                "Assigned hall should expose a chief name for UI rendering");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void sectLifeBreakthroughUpdatesRealmAndEvent(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos originAbs = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 111602L, originAbs, false, 32);
        BlockPos npcPos = originAbs.m_7918_(1, 0, 1);
        WanderingCultivatorEntity disciple = createSectNpc(helper, level, data, sect, SectRole.OUTER_DISCIPLE, npcPos);
        setNpcRealmAndRefresh(data, sect, disciple, SectRole.OUTER_DISCIPLE, npcPos, Realm.QI_REFINING);
        // Peak Qi Refining, with 9 Zhuji Dan, one Dao Foundation Fruit and one Foundation Secret
        // in the member's personal storage. These items sit with the member and not in the sect
        // warehouse.
        data.setMemberCultivationForGameTest(sect.id, disciple.m_20148_(), Realm.QI_REFINING, SubStage.PEAK);
        data.addMemberPersonalStackForGameTest(sect.id, disciple.m_20148_(), new ItemStack(ModItems.ZHUJI_DAN.get(), 9));
        data.addMemberPersonalStackForGameTest(sect.id, disciple.m_20148_(), new ItemStack(ModItems.DAO_FOUNDATION_FRUIT.get()));
        data.addMemberPersonalStackForGameTest(sect.id, disciple.m_20148_(), new ItemStack(ModItems.FOUNDATION_SECRET.get()));
        // Progress starts at 0.99 and the tick below covers a full day. After a successful
        // breakthrough, progress should drop to 0.01 or lower.
        data.setMemberLifeForGameTest(sect.id, disciple.m_20148_(), 10.0D, 0.99D);

        boolean changed = data.tickSectLifeForGameTest(level, sect.id, 1.0D, true);

        helper.m_246336_(changed, "Forced breakthrough tick should change sect life data");
        helper.m_246336_(Realm.FOUNDATION_BUILDING.id().equals(data.memberRealmIdForGameTest(sect.id, disciple.m_20148_())),
                "Successful breakthrough should advance Qi Refining to Foundation Building");
        helper.m_246336_(data.memberCultivationProgressForGameTest(sect.id, disciple.m_20148_()) <= 0.01D,
                "Successful breakthrough should reset cultivation progress");
        // Exactly one BREAKTHROUGH event is expected for the single realm change.
        helper.m_246336_(data.eventCountForGameTest(sect.id, SectSavedData.SectEventType.BREAKTHROUGH) == 1,
                "Successful breakthrough should append one sect dynamic event");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void sectNpcCultivationEnvironmentUsesGeneratedArrayCoefficient(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos originAbs = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData.SectRecord plainSect = data.getOrCreateGeneratedSect(level, 111819L, originAbs, false, 32);
        // Only this sect is generated with the array flag set to true and given an array
        // replacement claim, so it is the one expected to have the higher coefficient.
        SectSavedData.SectRecord arraySect = data.getOrCreateGeneratedSect(level, 111820L, originAbs.m_122030_(4), true, 32);
        data.claimArrayReplacement(arraySect.id, originAbs.m_122030_(6));
        WanderingCultivatorEntity plainNpc = createSectNpc(helper, level, data, plainSect, SectRole.OUTER_DISCIPLE, originAbs.m_7918_(1, 0, 1));
        WanderingCultivatorEntity arrayNpc = createSectNpc(helper, level, data, arraySect, SectRole.OUTER_DISCIPLE, originAbs.m_122030_(4).m_7918_(1, 0, 1));
        // Both members share the same realm, sub-stage, age, zero starting progress and tick
        // length. Any gap in progress can only come from the sect environment.
        data.setMemberCultivationForGameTest(plainSect.id, plainNpc.m_20148_(), Realm.QI_REFINING, SubStage.EARLY);
        data.setMemberCultivationForGameTest(arraySect.id, arrayNpc.m_20148_(), Realm.QI_REFINING, SubStage.EARLY);
        data.setMemberLifeForGameTest(plainSect.id, plainNpc.m_20148_(), 10.0D, 0.0D);
        data.setMemberLifeForGameTest(arraySect.id, arrayNpc.m_20148_(), 10.0D, 0.0D);

        helper.m_246336_(data.sectQiEnvironmentCoefficientForGameTest(arraySect.id)
                        > data.sectQiEnvironmentCoefficientForGameTest(plainSect.id),
                "Sect with generated spirit-core array data should expose a stronger Qi environment coefficient");

        data.tickSectLifeForGameTest(level, plainSect.id, 0.1D, null);
        data.tickSectLifeForGameTest(level, arraySect.id, 0.1D, null);

        helper.m_246336_(data.memberCultivationProgressForGameTest(arraySect.id, arrayNpc.m_20148_())
                        > data.memberCultivationProgressForGameTest(plainSect.id, plainNpc.m_20148_()),
                "Stronger sect Qi environment should produce higher NPC cultivation income");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void sectNpcBreakthroughMaterialsRespectWarehouseAuthority(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos originAbs = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData.SectRecord elderSect = data.getOrCreateGeneratedSect(level, 111821L, originAbs, false, 32);
        // The elder and the disciple belong to separate sects, each with its own warehouse. That
        // way the elder's withdrawal cannot empty the stock the disciple's check depends on.
        SectSavedData.SectRecord discipleSect = data.getOrCreateGeneratedSect(level, 111822L, originAbs.m_122030_(4), false, 32);
        WanderingCultivatorEntity elder = createSectNpc(helper, level, data, elderSect, SectRole.ELDER, originAbs.m_7918_(1, 0, 1));
        WanderingCultivatorEntity disciple = createSectNpc(helper, level, data, discipleSect, SectRole.OUTER_DISCIPLE, originAbs.m_122030_(4).m_7918_(1, 0, 1));
        // Both NPCs are prepared the same way and both warehouses get the same materials. Only the
        // role differs, so the outcome reflects warehouse authority alone.
        prepareQiPeakNpc(data, elderSect.id, elder.m_20148_(), 10.0D);
        prepareQiPeakNpc(data, discipleSect.id, disciple.m_20148_(), 10.0D);
        addHeavenFoundationMaterialsToWarehouse(data, elderSect.id);
        addHeavenFoundationMaterialsToWarehouse(data, discipleSect.id);

        // The elder's sect is ticked first and checked on its own. The disciple's sect is ticked
        // afterwards.
        boolean elderChanged = data.tickSectLifeForGameTest(level, elderSect.id, 0.1D, true);

        helper.m_246336_(elderChanged, "Elder should be allowed to withdraw sect warehouse materials for breakthrough");
        helper.m_246336_(Realm.FOUNDATION_BUILDING.id().equals(data.memberRealmIdForGameTest(elderSect.id, elder.m_20148_())),
                "Elder should break through after warehouse material withdrawal");
        // A count of 0 means the breakthrough used up every item the helper put in, with nothing
        // left over.
        helper.m_246336_(data.warehouseItemCountForGameTest(elderSect.id) == 0,
                "Elder breakthrough should consume all injected warehouse breakthrough materials");
        helper.m_246336_(data.eventCountForGameTest(elderSect.id, SectSavedData.SectEventType.WAREHOUSE_EXPENSE) == 1,
                "Warehouse withdrawal should append an expense event");

        data.tickSectLifeForGameTest(level, discipleSect.id, 0.1D, true);

        helper.m_246336_(Realm.QI_REFINING.id().equals(data.memberRealmIdForGameTest(discipleSect.id, disciple.m_20148_())),
                "Outer disciple should stay blocked without personal materials");
        // 11 is the untouched warehouse count: nothing taken and nothing added by the blocked
        // disciple.
        helper.m_246336_(data.warehouseItemCountForGameTest(discipleSect.id) == 11,
                "Disciple should not consume sect warehouse breakthrough materials");
        helper.m_246336_(data.eventCountForGameTest(discipleSect.id, SectSavedData.SectEventType.WAREHOUSE_EXPENSE) == 0,
                "Disciple blocked path should not append a warehouse expense event");
        helper.m_177412_();
    }


}
