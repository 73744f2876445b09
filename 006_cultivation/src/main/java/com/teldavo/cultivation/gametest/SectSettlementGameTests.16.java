package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.cultivation.CultivationProgressionRules;
import com.teldavo.cultivation.cultivation.MoralityHelper;
import com.teldavo.cultivation.cultivation.Physique;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.cultivation.sect.SectAlignment;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.entity.npc.CorpseEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModItems;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Sect life, death, succession and save-migration tests. Each test passes its own seed so
 * generated sects do not collide.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class SectSettlementGameTests {
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void sectEventRingMigratesTo128AndSnapshotsCategories(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 111904L, center, false, 32);
        // 127 filler events plus the two below make 129, one more than the 128-record ring holds,
        // so the oldest filler must be dropped and the two newest must survive.
        for (int i = 0; i < 127; i++) {
            data.addEventForGameTest(sect.id, SectSavedData.SectEventType.TASK_POSTED, i);
        }
        data.addEventForGameTest(sect.id, SectSavedData.SectEventType.BREAKTHROUGH, 200L);
        data.addEventForGameTest(sect.id, SectSavedData.SectEventType.RECRUITMENT, 201L);

        // Round-trips through save and load so the ring limit and category mapping are checked on
        // data that passed through migration, not only on the live instance.
        SectSavedData loaded = SectSavedData.load(data.m_7176_(new CompoundTag()));
        ListTag snapshot = loaded.eventsSnapshotForGameTest(sect.id);
        helper.m_246336_(snapshot.size() == loaded.eventLimitForGameTest(), "Event ring should keep 128 records after save/load migration");
        // The snapshot is ordered newest first: index 0 is the recruitment event stamped 201,
        // index 1 the breakthrough stamped 200.
        helper.m_246336_("expedition_recruitment".equals(snapshot.m_128728_(0).m_128461_("category")), "Newest recruitment event snapshot should map to the expedition recruitment category");
        helper.m_246336_("breakthrough".equals(snapshot.m_128728_(1).m_128461_("category")), "Breakthrough event snapshot should map to the breakthrough category");
        helper.m_246336_("warehouse".equals(loaded.eventCategoryForGameTest(SectSavedData.SectEventType.WAREHOUSE_INCOME)), "Warehouse event category mapping should be stable for the event filter");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void sectLifeDeathStoresRelicsAndEvent(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 111603L, center, false, 32);
        BlockPos npcPos = center.m_7918_(1, 0, 1);
        WanderingCultivatorEntity elder = createSectNpc(helper, level, data, sect, SectRole.ELDER, npcPos);
        setNpcRealmAndRefresh(data, sect, elder, SectRole.ELDER, npcPos, Realm.GOLDEN_CORE);
        // Clearing first means every relic counted in the warehouse afterwards comes from these
        // four stones.
        elder.m_35311_().m_6211_();
        elder.m_35311_().m_19173_(new ItemStack(ModItems.MID_SPIRIT_STONE.get(), 4));
        // Age 1.0 day against a 1-day lifespan, so one 1.0-day tick reaches the cap.
        data.setMemberLifeForGameTest(sect.id, elder.m_20148_(), 1.0D, 0.10D);
        data.setMemberLifespanForGameTest(sect.id, elder.m_20148_(), 1);
        // True means the terminal death transition has started, not that the member is already
        // gone.
        helper.m_246336_(data.tickSectLifeForGameTest(level, sect.id, 1.0D, false), "Forced lifespan tick should start the terminal death transition");
        // The member must still be on the roster while the death performance plays. Removing it
        // here would make the NPC vanish before its visible death.
        helper.m_246336_(data.hasMemberForGameTest(sect.id, elder.m_20148_())
                        && elder.isTerminalSectPerformanceActive(),
                "A loaded NPC must remain LIVING during its visible lifespan-death performance");
        // Neither the death event nor the relic transfer may be written before the performance
        // completes.
        helper.m_246336_(data.eventCountForGameTest(sect.id, SectSavedData.SectEventType.LIFESPAN_DEATH) == 0
                        && data.eventCountForGameTest(sect.id, SectSavedData.SectEventType.WAREHOUSE_INCOME) == 0,
                "Lifespan death and relic data must wait for the physical performance to complete");
        completeTerminalSectDeath(helper, elder, "Lifespan death");

        helper.m_246336_(!data.hasMemberForGameTest(sect.id, elder.m_20148_()), "NPC at lifespan cap should be removed from the sect roster");
        // At least four, because the warehouse may hold items from sect generation as well.
        helper.m_246336_(data.warehouseItemCountForGameTest(sect.id) >= 4, "NPC relic inventory should be moved into sect warehouse data");
        helper.m_246336_(data.eventCountForGameTest(sect.id, SectSavedData.SectEventType.LIFESPAN_DEATH) == 1, "Lifespan death should append a sect dynamic event");
        helper.m_246336_(data.eventCountForGameTest(sect.id, SectSavedData.SectEventType.WAREHOUSE_INCOME) == 1, "Relic transfer should append a warehouse income event");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void sectMasterDeathPromotesGrandElderAndDiscipleChain(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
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
        // The disciple stands one block from the grand elder and three from the master, so the
        // nearest elder-rank mentor must be the grand elder.
        helper.m_246336_(grandElder.m_20148_().equals(data.memberMentorIdForGameTest(sect.id, disciple.m_20148_())), "Direct disciple should be assigned to the nearest elder mentor before succession");

        data.setMemberLifeForGameTest(sect.id, master.m_20148_(), 1.0D, 0.10D);
        data.setMemberLifespanForGameTest(sect.id, master.m_20148_(), 1);
        helper.m_246336_(data.tickSectLifeForGameTest(level, sect.id, 1.0D, false), "Master lifespan death should start the terminal transition");
        // Until the performance finishes, roles stay as they were and no succession event exists.
        // Promotion must not run ahead of the visible death.
        helper.m_246336_(data.hasMemberForGameTest(sect.id, master.m_20148_())
                        && master.isTerminalSectPerformanceActive()
                        && SectRole.GRAND_ELDER.id().equals(data.memberRoleIdForGameTest(sect.id, grandElder.m_20148_()))
                        && SectRole.DIRECT_DISCIPLE.id().equals(data.memberRoleIdForGameTest(sect.id, disciple.m_20148_()))
                        && data.eventCountForGameTest(sect.id, SectSavedData.SectEventType.SUCCESSION) == 0,
                "Master succession must wait until the loaded terminal performance completes");
        completeTerminalSectDeath(helper, master, "Master lifespan death");

        helper.m_246336_(!data.hasMemberForGameTest(sect.id, master.m_20148_()), "Dead master should be removed from the sect roster");
        helper.m_246336_(SectRole.MASTER.id().equals(data.memberRoleIdForGameTest(sect.id, grandElder.m_20148_())), "Highest grand elder should inherit the master seat");
        helper.m_246336_(SectRole.GRAND_ELDER.id().equals(data.memberRoleIdForGameTest(sect.id, disciple.m_20148_())), "Mentored disciple should fill the vacated grand elder seat");
        // At least two events: the grand elder takes the master seat, then the disciple fills the
        // vacated grand elder seat.
        helper.m_246336_(data.eventCountForGameTest(sect.id, SectSavedData.SectEventType.SUCCESSION) >= 2, "Master death should record both succession steps");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void sectElderDeathPromotesMentoredDisciple(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 111605L, center, false, 32);
        BlockPos elderPos = center.m_7918_(1, 0, 1);
        BlockPos disciplePos = center.m_7918_(2, 0, 1);
        WanderingCultivatorEntity elder = createSectNpc(helper, level, data, sect, SectRole.ELDER, elderPos);
        WanderingCultivatorEntity disciple = createSectNpc(helper, level, data, sect, SectRole.DIRECT_DISCIPLE, disciplePos);
        setNpcRealmAndRefresh(data, sect, elder, SectRole.ELDER, elderPos, Realm.GOLDEN_CORE);
        setNpcRealmAndRefresh(data, sect, disciple, SectRole.DIRECT_DISCIPLE, disciplePos, Realm.FOUNDATION_BUILDING);
        helper.m_246336_(elder.m_20148_().equals(data.memberMentorIdForGameTest(sect.id, disciple.m_20148_())), "Direct disciple should be tied to the elder mentor before elder succession");

        data.setMemberLifeForGameTest(sect.id, elder.m_20148_(), 1.0D, 0.10D);
        data.setMemberLifespanForGameTest(sect.id, elder.m_20148_(), 1);
        helper.m_246336_(data.tickSectLifeForGameTest(level, sect.id, 1.0D, false), "Elder lifespan death should start the terminal transition");
        helper.m_246336_(data.hasMemberForGameTest(sect.id, elder.m_20148_())
                        && elder.isTerminalSectPerformanceActive()
                        && SectRole.DIRECT_DISCIPLE.id().equals(data.memberRoleIdForGameTest(sect.id, disciple.m_20148_()))
                        && data.eventCountForGameTest(sect.id, SectSavedData.SectEventType.SUCCESSION) == 0,
                "Elder succession must wait until the loaded terminal performance completes");
        completeTerminalSectDeath(helper, elder, "Elder lifespan death");

        helper.m_246336_(!data.hasMemberForGameTest(sect.id, elder.m_20148_()), "Dead elder should be removed from the sect roster");
        helper.m_246336_(SectRole.ELDER.id().equals(data.memberRoleIdForGameTest(sect.id, disciple.m_20148_())), "Mentored direct disciple should inherit the elder seat");
        helper.m_246336_(data.eventCountForGameTest(sect.id, SectSavedData.SectEventType.SUCCESSION) == 1, "Elder death should record one succession event");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void sectMemberRecordMigrationBackfillsLifeAndMentor(GameTestHelper helper) {
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        // Fixed UUIDs keep the roster deterministic and make the mentor assertion checkable.
        UUID elderId = UUID.fromString("00000000-0000-0000-0000-000000111606");
        UUID discipleId = UUID.fromString("00000000-0000-0000-0000-000000111607");
        // The packed position can be negative, so the unsigned form keeps a minus sign out of the
        // sect id.
        String sectId = "migration_life_" + Long.toUnsignedString(center.m_121878_());
        // Hand-built member tags leave out ageDays, lifespan, cultivationProgress and mentorId, so
        // loading has to backfill every one of them.
        CompoundTag root = new CompoundTag();
        CompoundTag sectTag = new CompoundTag();
        sectTag.m_128359_("id", sectId);
        sectTag.m_128359_("name", "Migration Life Sect");
        sectTag.m_128359_("dimension", helper.m_177100_().m_46472_().m_135782_().toString());
        sectTag.m_128356_("center", center.m_121878_());
        sectTag.m_128379_("hasProtectionArray", false);
        sectTag.m_128405_("radius", 32);
        sectTag.m_128359_("alignment", SectAlignment.RIGHTEOUS.id());
        ListTag members = new ListTag();
        members.add(oldMemberTag(elderId, "Old Elder", SectRole.ELDER, Realm.GOLDEN_CORE, center.m_7918_(1, 0, 1)));
        // The disciple is stored as an outer disciple with no mentor, yet loading is still
        // expected to link it to the elder one block away.
        members.add(oldMemberTag(discipleId, "Old Disciple", SectRole.OUTER_DISCIPLE, Realm.QI_REFINING, center.m_7918_(2, 0, 1)));
        sectTag.m_128365_("members", members);
        ListTag sects = new ListTag();
        sects.add(sectTag);
        root.m_128365_("sects", sects);

        SectSavedData loaded = SectSavedData.load(root);
        helper.m_246336_(loaded.memberAgeDaysForGameTest(sectId, discipleId) > 0.0D, "Old MemberRecord without ageDays should receive a typical age");
        helper.m_246336_(loaded.memberLifespanDaysForGameTest(sectId, discipleId) == Realm.QI_REFINING.baseLifespan(), "Old MemberRecord lifespan should be backfilled from the shared realm lifespan table");
        double progress = loaded.memberCultivationProgressForGameTest(sectId, discipleId);
        double maxProgress = CultivationProgressionRules.maxCultivation(Realm.QI_REFINING, SubStage.EARLY, Physique.MORTAL_BODY);
        // The allowed range is 0 to 60% of the early Qi Refining cap for a mortal body, matching
        // the "early" sub-stage written by oldMemberTag.
        helper.m_246336_(progress >= 0.0D && progress <= maxProgress * 0.60D, "Old MemberRecord without cultivationProgress should receive a 0..60% initial progress value");
        helper.m_246336_(elderId.equals(loaded.memberMentorIdForGameTest(sectId, discipleId)), "Old disciple without mentorId should be assigned to a nearby elder mentor");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void sectLifeTickDoesNotAgeOrKillPlayerMembers(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 111608L, center, false, 32);
        ServerPlayer player = FakePlayerFactory.get(level, new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000111608"), "PlayerSectLife"));
        player.m_7678_(center.m_123341_() + 4.5D, center.m_123342_(), center.m_123343_() + 0.5D, 0.0F, 0.0F);
        data.joinPlayer(player, sect.id);
        // Same 1-day lifespan as the NPC tests. A 20-day tick would kill an NPC, so any removal or
        // ageing here would show that players are being simulated.
        data.setMemberLifeForGameTest(sect.id, player.m_20148_(), 1.0D, 0.99D);
        data.setMemberLifespanForGameTest(sect.id, player.m_20148_(), 1);

        data.tickSectLifeForGameTest(level, sect.id, 20.0D, true);
        helper.m_246336_(data.hasMemberForGameTest(sect.id, player.m_20148_()), "Player members should not be removed by NPC lifespan simulation");
        // 1.01 leaves a small tolerance above the 1.0 age set above; ageing by even one of the 20
        // ticked days fails.
        helper.m_246336_(data.memberAgeDaysForGameTest(sect.id, player.m_20148_()) <= 1.01D, "Player members should not age through NPC sect life ticks");
        helper.m_246336_(data.eventCountForGameTest(sect.id, SectSavedData.SectEventType.LIFESPAN_DEATH) == 0, "Player members should not create NPC lifespan death events");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177047_ = 2L,
            m_177042_ = 180)
    public static void livingSectDeathPerformanceCommitsDataAndCorpseTogether(GameTestHelper helper) {
        // Clears leftover fixture entities before spawning, so the corpse count below sees only
        // this run.
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        prepareNpcPerformanceCell(level, center);
        // Radius 1 keeps the generated sect inside the small prepared cell.
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(
                level, 11_112_105L, center, false, 1);
        WanderingCultivatorEntity npc = createSectNpc(
                helper, level, data, sect, SectRole.ELDER, center);
        GameTestEntityIsolationHooks.markFixture(
                helper, npc, "teldavo_gametest:living_sect_death_fixture");
        ServerPlayer player = createDebugPlayer(level, center.m_7918_(1, 0, 0), "S4Death");
        UUID deadNpcId = npc.m_20148_();
        // Declared outside the try so the finally block can discard corpses found before an
        // assertion failed.
        List<CorpseEntity> matchingCorpses = new ArrayList<>();
        try {
            SectSavedData.TaskActionResult result =
                    data.debugPerform(player, npc, "death");
            helper.m_246336_(result.changed(),
                    "Debug death should run the real lifespan death data path");
            helper.m_246336_(data.hasMemberForGameTest(sect.id, npc.m_20148_())
                            && npc.isTerminalSectPerformanceActive()
                            && data.eventCountForGameTest(
                            sect.id, SectSavedData.SectEventType.LIFESPAN_DEATH) == 0,
                    "Debug death must keep the member LIVING during its direct terminal performance");
            completeTerminalSectDeath(helper, npc, "Debug lifespan death");
            helper.m_246336_(!data.hasMemberForGameTest(sect.id, npc.m_20148_()),
                    "Death data path should remove the member only after physical completion");
            // Counts only NPC corpses owned by this NPC's UUID, so corpses left by other tests in
            // the box do not change the count.
            matchingCorpses.addAll(level.m_6443_(
                    CorpseEntity.class,
                    new AABB(center).m_82377_(8.0D, 6.0D, 8.0D),
                    corpse -> corpse.isNpcCorpse()
                            && deadNpcId.equals(corpse.getOwnerUuid())));
            helper.m_246336_(matchingCorpses.size() == 1,
                    "Death performance should leave exactly one corpse owned by this run's NPC");
            helper.m_177412_();
        } finally {
            matchingCorpses.forEach(Entity::m_146870_);
            npc.m_146870_();
            GameTestEntityIsolationHooks
                    .quarantineFakePlayer(level, player);
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 40)
    public static void livingSectPerformanceTimeoutCompletesStuckPerformance(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 11_112_106L, center, false, 1);
        WanderingCultivatorEntity npc = createSectNpc(helper, level, data, sect, SectRole.ELDER, center);
        SectSavedData.SectPerformanceRequest request = SectSavedData.SectPerformanceRequest
                .of(SectSavedData.SectPerformanceKind.MEDITATE, sect.id, npc.m_20148_())
                .withActor(npc.getCultivatorName().getString());
        npc.startSectPerformance(request, center);
        // Pushes the performance tick counter past its timeout, so the single entity tick below
        // has to force completion.
        npc.setSectPerformanceTicksForGameTest(1201);
        npc.m_8107_();
        helper.m_246336_(!npc.isSectPerformanceActive(),
                "Timeout insurance should force a stuck performance to complete");
        helper.m_177412_();
    }

    /**
     * Checks two things: the NPC's morality lies inside the alignment's min..max range, and the
     * path derived from that value matches the alignment.
     */
    private static void assertNpcMoralityMatchesSectAlignment(
            GameTestHelper helper,
            WanderingCultivatorEntity npc,
            SectAlignment alignment,
            String label
    ) {
        int morality = npc.getMorality();
        helper.m_246336_(alignment.contains(morality),
                "NPC in " + label + " should have morality inside "
                        + alignment.minMorality() + ".." + alignment.maxMorality()
                        + ", got " + morality);
        helper.m_246336_(MoralityHelper.pathFor(morality) == expectedPathForAlignment(alignment),
                "NPC in " + label + " should display the matching morality path");
    }

    /**
     * The switch covers every alignment, so a new SectAlignment constant stops compilation until
     * it is mapped here.
     */
    private static MoralityHelper.Path expectedPathForAlignment(SectAlignment alignment) {
        return switch (alignment) {
            case RIGHTEOUS -> MoralityHelper.Path.RIGHTEOUS;
            case NEUTRAL -> MoralityHelper.Path.NEUTRAL;
            case EVIL -> MoralityHelper.Path.EVIL;
        };
    }

    /**
     * Builds a member tag in the older layout with only identity, role, position and realm fields,
     * so load-time backfilling is exercised.
     */
    private static CompoundTag oldMemberTag(UUID uuid, String name, SectRole role, Realm realm, BlockPos homePos) {
        CompoundTag tag = new CompoundTag();
        tag.m_128362_("uuid", uuid);
        tag.m_128359_("name", name);
        tag.m_128359_("role", role.id());
        tag.m_128379_("player", false);
        tag.m_128356_("homePos", homePos.m_121878_());
        tag.m_128356_("corePos", homePos.m_121878_());
        tag.m_128379_("sameSectImmunity", true);
        tag.m_128359_("realmId", realm.id());
        tag.m_128359_("subStageId", "early");
        tag.m_128405_("skinVariant", -1);
        return tag;
    }

}
