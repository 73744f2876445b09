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
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for sect settlement: hall assignment, breakthroughs, cultivation environment,
 * warehouse materials, lifespan-based choices and tribulation outcomes.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class SectSettlementGameTests {

    /**
     * Two members of one sect: an elder and an outer disciple. After one forced maintenance pass
     * the elder should chief a hall and the disciple should share that hall.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void sectMaintenanceAssignsHallsAndDisciplesFollowMentor(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 111_718L, center, false, 32);

        WanderingCultivatorEntity elder = createSectNpc(helper, level, data, sect, SectRole.ELDER, center.m_7918_(1, 0, 1));
        WanderingCultivatorEntity disciple = createSectNpc(helper, level, data, sect, SectRole.OUTER_DISCIPLE, center.m_7918_(2, 0, 1));

        // Maintenance runs after both members exist, because the disciple's hall is expected to
        // come from the elder's assignment in the same pass.
        data.runSectMaintenanceForGameTest(level, sect.id, true);

        String elderHall = data.memberHallIdForGameTest(sect.id, elder.m_20148_());
        helper.m_246336_(
                elderHall != null && !elderHall.isBlank(),
                "Existing elder should be assigned as a hall chief");
        // Calls equals on elderHall, so this relies on the non-null result checked just above.
        helper.m_246336_(
                elderHall.equals(data.memberHallIdForGameTest(sect.id, disciple.m_20148_())),
                "Disciple hallId should follow the mentor elder's hall");

        // The snapshot needs a viewing player. FakePlayerFactory supplies one from a fixed
        // profile, so no real player has to be online.
        CompoundTag snapshot = data.snapshot(
                FakePlayerFactory.get(level, new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000011718"), "HallViewer")),
                elder);
        // Exactly five rows are expected even though only one hall has a chief, so vacant halls
        // must still appear in the snapshot.
        helper.m_246336_(
                snapshot.m_128437_("halls", 10).size() == 5,
                "Sect snapshot should render all five hall rows, including vacant halls");
        helper.m_246336_(
                data.hallChiefNameForGameTest(sect.id, elderHall) != null,
                "Assigned hall should expose a chief name for UI rendering");
        helper.m_177412_();
    }

    /**
     * One Qi Refining peak disciple holding personal breakthrough materials. A forced tick should
     * move it to Foundation Building, reset its progress and log exactly one breakthrough event.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void sectLifeBreakthroughUpdatesRealmAndEvent(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 111_602L, center, false, 32);
        BlockPos npcPos = center.m_7918_(1, 0, 1);
        WanderingCultivatorEntity disciple = createSectNpc(helper, level, data, sect, SectRole.OUTER_DISCIPLE, npcPos);
        setNpcRealmAndRefresh(data, sect, disciple, SectRole.OUTER_DISCIPLE, npcPos, Realm.QI_REFINING);
        // PEAK is set after the realm refresh so the member starts from the stage a breakthrough
        // is attempted from.
        data.setMemberCultivationForGameTest(sect.id, disciple.m_20148_(), Realm.QI_REFINING, SubStage.PEAK);
        // Nine ZHUJI_DAN plus the fruit and the secret are placed in the personal stack, so
        // materials are not what blocks the breakthrough here.
        data.addMemberPersonalStackForGameTest(
                sect.id,
                disciple.m_20148_(),
                new ItemStack(ModItems.ZHUJI_DAN.get(), 9));
        data.addMemberPersonalStackForGameTest(
                sect.id,
                disciple.m_20148_(),
                new ItemStack(ModItems.DAO_FOUNDATION_FRUIT.get()));
        data.addMemberPersonalStackForGameTest(
                sect.id,
                disciple.m_20148_(),
                new ItemStack(ModItems.FOUNDATION_SECRET.get()));
        data.setMemberLifeForGameTest(sect.id, disciple.m_20148_(), 10.0, 0.99);
        helper.m_246336_(
                data.tickSectLifeForGameTest(level, sect.id, 1.0, true),
                "Forced breakthrough tick should change sect life data");
        helper.m_246336_(
                Realm.FOUNDATION_BUILDING.id().equals(data.memberRealmIdForGameTest(sect.id, disciple.m_20148_())),
                "Successful breakthrough should advance Qi Refining to Foundation Building");
        // A small tolerance rather than an exact zero lets a little progress remain after the
        // reset.
        helper.m_246336_(
                data.memberCultivationProgressForGameTest(sect.id, disciple.m_20148_()) <= 0.01D,
                "Successful breakthrough should reset cultivation progress");
        helper.m_246336_(
                data.eventCountForGameTest(sect.id, SectSavedData.SectEventType.BREAKTHROUGH) == 1,
                "Successful breakthrough should append one sect dynamic event");
        helper.m_177412_();
    }

    /**
     * Compares a plain sect with one generated with the array flag, on two paths. Recorded-only
     * members are paid by the SavedData clock. Loaded NPCs are paid through their Qi consumer.
     * Each path must pay exactly once.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void sectNpcCultivationEnvironmentUsesGeneratedArrayCoefficient(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData.SectRecord plain = data.getOrCreateGeneratedSect(level, 111_819L, center, false, 32);
        // Only this second sect is generated with the array flag. Its center is offset by 4 so it
        // gets its own record apart from the plain sect.
        SectSavedData.SectRecord array = data.getOrCreateGeneratedSect(level, 111_820L, center.m_122030_(4), true, 32);
        data.claimArrayReplacement(array.id, center.m_122030_(6));

        WanderingCultivatorEntity plainNpc = createSectNpc(helper, level, data, plain, SectRole.OUTER_DISCIPLE, center.m_7918_(1, 0, 1));
        WanderingCultivatorEntity arrayNpc = createSectNpc(helper, level, data, array, SectRole.OUTER_DISCIPLE, center.m_122030_(4).m_7918_(1, 0, 1));
        // Recorded-only members are settled by the SavedData clock instead of a loaded entity.
        WanderingCultivatorEntity plainOffline = createRecordedSectNpc(helper, level, data, plain, SectRole.OUTER_DISCIPLE, center.m_7918_(2, 0, 1));
        WanderingCultivatorEntity arrayOffline = createRecordedSectNpc(helper, level, data, array, SectRole.OUTER_DISCIPLE, center.m_122030_(4).m_7918_(2, 0, 1));
        data.setMemberCultivationForGameTest(plain.id, plainNpc.m_20148_(), Realm.QI_REFINING, SubStage.EARLY);
        data.setMemberCultivationForGameTest(array.id, arrayNpc.m_20148_(), Realm.QI_REFINING, SubStage.EARLY);
        data.setMemberCultivationForGameTest(plain.id, plainOffline.m_20148_(), Realm.QI_REFINING, SubStage.EARLY);
        data.setMemberCultivationForGameTest(array.id, arrayOffline.m_20148_(), Realm.QI_REFINING, SubStage.EARLY);
        data.setMemberLifeForGameTest(plain.id, plainNpc.m_20148_(), 10.0, 0.0);
        data.setMemberLifeForGameTest(array.id, arrayNpc.m_20148_(), 10.0, 0.0);
        data.setMemberLifeForGameTest(plain.id, plainOffline.m_20148_(), 10.0, 0.0);
        data.setMemberLifeForGameTest(array.id, arrayOffline.m_20148_(), 10.0, 0.0);

        helper.m_246336_(
                data.sectQiEnvironmentCoefficientForGameTest(array.id) > data.sectQiEnvironmentCoefficientForGameTest(plain.id),
                "Sect with generated spirit-core array data should expose a stronger Qi environment coefficient");

        // Exact 0.0 checks below hold because a loaded member must receive nothing from this
        // clock, not merely less.
        data.tickSectLifeForGameTest(level, plain.id, 0.1D, null);
        data.tickSectLifeForGameTest(level, array.id, 0.1D, null);
        helper.m_246336_(
                data.memberCultivationProgressForGameTest(plain.id, plainNpc.m_20148_()) == 0.0D
                        && data.memberCultivationProgressForGameTest(array.id, arrayNpc.m_20148_()) == 0.0D,
                "The SavedData slow clock must not pay loaded N6 cultivation authorities");
        helper.m_246336_(
                data.memberCultivationProgressForGameTest(array.id, arrayOffline.m_20148_())
                        > data.memberCultivationProgressForGameTest(plain.id, plainOffline.m_20148_()),
                "Stronger sect Qi environment should increase offline SavedData cultivation income");

        // Both loaded NPCs get the same technique loadout, so only the sect environment can
        // explain a difference in income.
        plainNpc.setTechniqueLoadoutForGameTest(List.of(Technique.SHARP_METAL_INTRO));
        arrayNpc.setTechniqueLoadoutForGameTest(List.of(Technique.SHARP_METAL_INTRO));
        // Progress and absorption remainder are zeroed on both sides. A leftover remainder on one
        // NPC would skew the accepted amounts compared below.
        plainNpc.setCultivationProgress(0L);
        arrayNpc.setCultivationProgress(0L);
        // Start both loaded NPCs from the same empty absorption state.
        plainNpc.setQiAbsorptionRemainderUnits(0L);
        arrayNpc.setQiAbsorptionRemainderUnits(0L);
        WanderingCultivatorConsumer plainConsumer = WanderingCultivatorConsumer.wrap(plainNpc);
        WanderingCultivatorConsumer arrayConsumer = WanderingCultivatorConsumer.wrap(arrayNpc);
        // wrap can return null. Both consumers must exist before receiveQi is called on them.
        helper.m_246336_(
                plainConsumer != null && arrayConsumer != null,
                "Loaded sect NPC fixtures must expose the production Qi consumer");
        helper.m_246336_(
                SectSavedData.loadedNpcSectQiEnvironmentCoefficient(arrayNpc)
                        > SectSavedData.loadedNpcSectQiEnvironmentCoefficient(plainNpc),
                "Loaded NPC authority must resolve its own generated-sect environment coefficient");
        // Same element and the same offer of 100 to each NPC. A larger accepted amount on the
        // array side must come from its coefficient.
        int plainAccepted = plainConsumer.receiveQi(QiElement.PURE, 100);
        int arrayAccepted = arrayConsumer.receiveQi(QiElement.PURE, 100);
        helper.m_246336_(
                arrayAccepted > plainAccepted
                        && arrayNpc.getCultivationProgress() > plainNpc.getCultivationProgress(),
                "Stronger sect Qi environment should produce higher loaded-NPC cultivation income");
        // The sync runs after receiveQi. The check below needs each record to equal its entity's
        // progress exactly, which proves the loaded income was copied into the record and not paid
        // a second time.
        SectSavedData.syncNpcInventorySnapshot(plainNpc);
        SectSavedData.syncNpcInventorySnapshot(arrayNpc);
        helper.m_246336_(
                data.memberCultivationProgressForGameTest(array.id, arrayNpc.m_20148_()) == arrayNpc.getCultivationProgress()
                        && data.memberCultivationProgressForGameTest(plain.id, plainNpc.m_20148_()) == plainNpc.getCultivationProgress()
                        && data.memberCultivationProgressForGameTest(array.id, arrayNpc.m_20148_())
                                > data.memberCultivationProgressForGameTest(plain.id, plainNpc.m_20148_()),
                "Loaded authority income must checkpoint to the matching MemberRecord without a second payout");
        helper.m_177412_();
    }

    /**
     * Same setup in two sects, an elder and an outer disciple, each with warehouse materials. Only
     * the elder may withdraw them. The disciple must stay blocked with the warehouse untouched.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void sectNpcBreakthroughMaterialsRespectWarehouseAuthority(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData.SectRecord elderSect = data.getOrCreateGeneratedSect(level, 111_821L, center, false, 32);
        SectSavedData.SectRecord discipleSect = data.getOrCreateGeneratedSect(level, 111_822L, center.m_122030_(4), false, 32);

        WanderingCultivatorEntity elder = createSectNpc(helper, level, data, elderSect, SectRole.ELDER, center.m_7918_(1, 0, 1));
        WanderingCultivatorEntity disciple = createSectNpc(helper, level, data, discipleSect, SectRole.OUTER_DISCIPLE, center.m_122030_(4).m_7918_(1, 0, 1));
        prepareQiPeakNpc(data, elderSect.id, elder.m_20148_(), 10.0D);
        prepareQiPeakNpc(data, discipleSect.id, disciple.m_20148_(), 10.0D);
        addHeavenFoundationMaterialsToWarehouse(data, elderSect.id);
        addHeavenFoundationMaterialsToWarehouse(data, discipleSect.id);

        helper.m_246336_(
                data.tickSectLifeForGameTest(level, elderSect.id, 0.1D, true),
                "Elder should be allowed to withdraw sect warehouse materials for breakthrough");
        helper.m_246336_(
                Realm.FOUNDATION_BUILDING.id().equals(data.memberRealmIdForGameTest(elderSect.id, elder.m_20148_())),
                "Elder should break through after warehouse material withdrawal");
        helper.m_246336_(
                data.warehouseItemCountForGameTest(elderSect.id) == 0,
                "Elder breakthrough should consume all injected warehouse breakthrough materials");
        helper.m_246336_(
                data.eventCountForGameTest(elderSect.id, SectSavedData.SectEventType.WAREHOUSE_EXPENSE) == 1,
                "Warehouse withdrawal should append an expense event");

        // The return value is not checked. The realm, the warehouse count and the event count
        // carry the result.
        data.tickSectLifeForGameTest(level, discipleSect.id, 0.1D, true);
        helper.m_246336_(
                Realm.QI_REFINING.id().equals(data.memberRealmIdForGameTest(discipleSect.id, disciple.m_20148_())),
                "Outer disciple should stay blocked without personal materials");
        // 11 is the count the injection leaves when nothing is withdrawn. The elder case shows the
        // same injection drained to 0.
        helper.m_246336_(
                data.warehouseItemCountForGameTest(discipleSect.id) == 11,
                "Disciple should not consume sect warehouse breakthrough materials");
        helper.m_246336_(
                data.eventCountForGameTest(discipleSect.id, SectSavedData.SectEventType.WAREHOUSE_EXPENSE) == 0,
                "Disciple blocked path should not append a warehouse expense event");
        helper.m_177412_();
    }

    /**
     * Both NPCs hold one ZHUJI_DAN. The one with the wide lifespan margin should keep waiting for
     * a higher route. The one near the end of its lifespan should break through at once.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void sectNpcBreakthroughChoiceUsesLifespanPressure(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData.SectRecord ampleSect = data.getOrCreateGeneratedSect(level, 111_823L, center, false, 32);
        SectSavedData.SectRecord tightSect = data.getOrCreateGeneratedSect(level, 111_824L, center.m_122030_(4), false, 32);
        WanderingCultivatorEntity ample = createSectNpc(helper, level, data, ampleSect, SectRole.OUTER_DISCIPLE, center.m_7918_(1, 0, 1));
        WanderingCultivatorEntity tight = createSectNpc(helper, level, data, tightSect, SectRole.OUTER_DISCIPLE, center.m_122030_(4).m_7918_(1, 0, 1));
        prepareQiPeakNpc(data, ampleSect.id, ample.m_20148_(), 10.0D);
        // The 10 and 11 passed here, together with lifespans of 120 and 12, set up the contrast
        // between the two NPCs.
        prepareQiPeakNpc(data, tightSect.id, tight.m_20148_(), 11.0D);
        // One NPC keeps a large lifespan reserve, the other is close to the end of its lifespan.
        data.setMemberLifespanForGameTest(ampleSect.id, ample.m_20148_(), 120);
        data.setMemberLifespanForGameTest(tightSect.id, tight.m_20148_(), 12);
        data.addMemberPersonalStackForGameTest(ampleSect.id, ample.m_20148_(), new ItemStack(ModItems.ZHUJI_DAN.get()));
        data.addMemberPersonalStackForGameTest(tightSect.id, tight.m_20148_(), new ItemStack(ModItems.ZHUJI_DAN.get()));

        data.tickSectLifeForGameTest(level, ampleSect.id, 0.1D, true);
        helper.m_246336_(
                Realm.QI_REFINING.id().equals(data.memberRealmIdForGameTest(ampleSect.id, ample.m_20148_())),
                "NPC with ample lifespan reserve should wait for a higher Foundation route");
        // At least one pill must remain, so waiting must not spend the low-route material.
        helper.m_246336_(
                data.memberPersonalItemCountForGameTest(ampleSect.id, ample.m_20148_(), ModItems.ZHUJI_DAN.get()) >= 1,
                "Waiting for a higher route should not consume the low-route material");

        data.tickSectLifeForGameTest(level, tightSect.id, 0.1D, true);
        helper.m_246336_(
                Realm.FOUNDATION_BUILDING.id().equals(data.memberRealmIdForGameTest(tightSect.id, tight.m_20148_())),
                "NPC under lifespan pressure should immediately use the available survival route");
        helper.m_246336_(
                data.memberPersonalItemCountForGameTest(tightSect.id, tight.m_20148_(), ModItems.ZHUJI_DAN.get()) == 0,
                "Immediate human-route breakthrough should consume the personal material");
        helper.m_177412_();
    }

    /**
     * Three sects, each with one forced tribulation outcome: success, failure and death. Each
     * outcome must produce its own realm change, substage change or removal, plus its events.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void sectNpcTribulationDataSettlementCoversSuccessFailureAndDeath(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));

        SectSavedData.SectRecord successSect = data.getOrCreateGeneratedSect(level, 111_825L, center, false, 32);
        WanderingCultivatorEntity success = createSectNpc(helper, level, data, successSect, SectRole.OUTER_DISCIPLE, center.m_7918_(1, 0, 1));
        prepareQiPeakNpc(data, successSect.id, success.m_20148_(), 10.0D);
        addHeavenFoundationMaterialsToPersonal(data, successSect.id, success.m_20148_());
        // Force the tribulation outcome: success, no death.
        data.setNpcTribulationOutcomeForGameTest(successSect.id, true, false);
        data.tickSectLifeForGameTest(level, successSect.id, 0.1D, null);
        helper.m_246336_(
                Realm.FOUNDATION_BUILDING.id().equals(data.memberRealmIdForGameTest(successSect.id, success.m_20148_())),
                "Forced successful tribulation should advance the NPC realm");
        helper.m_246336_(
                data.eventCountForGameTest(successSect.id, SectSavedData.SectEventType.TRIBULATION_START) == 1,
                "Tribulation start should be recorded");
        helper.m_246336_(
                data.eventCountForGameTest(successSect.id, SectSavedData.SectEventType.TRIBULATION_SUCCESS) == 1,
                "Tribulation success should be recorded");

        SectSavedData.SectRecord failureSect = data.getOrCreateGeneratedSect(level, 111_826L, center.m_122030_(4), false, 32);
        WanderingCultivatorEntity failure = createSectNpc(helper, level, data, failureSect, SectRole.OUTER_DISCIPLE, center.m_122030_(4).m_7918_(1, 0, 1));
        prepareQiPeakNpc(data, failureSect.id, failure.m_20148_(), 10.0D);
        addHeavenFoundationMaterialsToPersonal(data, failureSect.id, failure.m_20148_());
        // Force the tribulation outcome: failure, no death.
        data.setNpcTribulationOutcomeForGameTest(failureSect.id, false, false);
        data.tickSectLifeForGameTest(level, failureSect.id, 0.1D, null);
        // A failed attempt drops the substage from PEAK to LATE rather than changing the realm.
        helper.m_246336_(
                SubStage.LATE.id().equals(data.memberSubStageIdForGameTest(failureSect.id, failure.m_20148_())),
                "Forced failed tribulation should demote Qi Refining peak to late");
        helper.m_246336_(
                data.eventCountForGameTest(failureSect.id, SectSavedData.SectEventType.TRIBULATION_FAILURE) == 1,
                "Tribulation failure should be recorded");

        SectSavedData.SectRecord deathSect = data.getOrCreateGeneratedSect(level, 111_827L, center.m_122020_(4), false, 32);
        WanderingCultivatorEntity death = createSectNpc(helper, level, data, deathSect, SectRole.OUTER_DISCIPLE, center.m_122020_(4).m_7918_(1, 0, 1));
        prepareQiPeakNpc(data, deathSect.id, death.m_20148_(), 10.0D);
        addHeavenFoundationMaterialsToPersonal(data, deathSect.id, death.m_20148_());
        // Force the tribulation outcome: failure with death.
        data.setNpcTribulationOutcomeForGameTest(deathSect.id, false, true);
        data.tickSectLifeForGameTest(level, deathSect.id, 0.1D, null);
        // Order matters here. Right after the tick the member must still be recorded and its
        // terminal performance active. No death or relic events may exist until that performance
        // completes.
        helper.m_246336_(
                data.hasMemberForGameTest(deathSect.id, death.m_20148_())
                        && death.isTerminalSectPerformanceActive(),
                "Forced deadly tribulation must remain LIVING until its visible terminal performance completes");
        helper.m_246336_(
                data.eventCountForGameTest(deathSect.id, SectSavedData.SectEventType.TRIBULATION_DEATH) == 0
                        && data.eventCountForGameTest(deathSect.id, SectSavedData.SectEventType.WAREHOUSE_INCOME) == 0,
                "Tribulation death and relic data must not lead the still-loaded physical ending");
        // The death and relic bookkeeping is checked only after the performance completes. After
        // that the member must be gone and each event recorded once.
        completeTerminalSectDeath(helper, death, "Forced deadly tribulation");
        helper.m_246336_(
                !data.hasMemberForGameTest(deathSect.id, death.m_20148_()),
                "Forced deadly tribulation should remove the NPC through the S1 death path");
        helper.m_246336_(
                data.eventCountForGameTest(deathSect.id, SectSavedData.SectEventType.TRIBULATION_DEATH) == 1,
                "Tribulation death should be recorded");
        helper.m_246336_(
                data.eventCountForGameTest(deathSect.id, SectSavedData.SectEventType.WAREHOUSE_INCOME) == 1,
                "Tribulation death relics should enter the sect warehouse");
        // Clear the forced outcomes.
        data.setNpcTribulationOutcomeForGameTest(successSect.id, null, false);
        data.setNpcTribulationOutcomeForGameTest(failureSect.id, null, false);
        data.setNpcTribulationOutcomeForGameTest(deathSect.id, null, false);
        helper.m_177412_();
    }
}
