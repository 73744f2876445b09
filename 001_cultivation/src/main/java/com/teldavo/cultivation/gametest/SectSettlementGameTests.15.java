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

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class SectSettlementGameTests {
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void sectLifeDeathStoresRelicsAndEvent(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        // Each test passes its own seed. All later checks look up members and events through
        // sect.id.
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 111_603L, center, false, 32);
        BlockPos npcPos = center.m_7918_(1, 0, 1);
        WanderingCultivatorEntity elder = createSectNpc(helper, level, data, sect, SectRole.ELDER, npcPos);
        setNpcRealmAndRefresh(data, sect, elder, SectRole.ELDER, npcPos, Realm.GOLDEN_CORE);
        // The inventory is cleared and then given exactly 4 stones, so the relics moved into the
        // warehouse come only from this stack. The warehouse check uses >= 4 rather than == 4, so
        // extra warehouse items still pass.
        elder.m_35311_().m_6211_();
        elder.m_35311_().m_19173_(new ItemStack(ModItems.MID_SPIRIT_STONE.get(), 4));
        // Age and lifespan are both 1, so the NPC is already at its cap. The 1.0-day tick at line
        // 50 then starts its death.
        data.setMemberLifeForGameTest(sect.id, elder.m_20148_(), 1.0, 0.1D);
        data.setMemberLifespanForGameTest(sect.id, elder.m_20148_(), 1);

        // The forced tick only starts the death performance. The checks right after it require the
        // member to stay on the roster with no death or income event until
        // completeTerminalSectDeath runs.
        helper.m_246336_(data.tickSectLifeForGameTest(level, sect.id, 1.0D, false),
            "Forced lifespan tick should start the terminal death transition");
        helper.m_246336_(data.hasMemberForGameTest(sect.id, elder.m_20148_())
                && elder.isTerminalSectPerformanceActive(),
            "A loaded NPC must remain LIVING during its visible lifespan-death performance");
        helper.m_246336_(data.eventCountForGameTest(sect.id, SectSavedData.SectEventType.LIFESPAN_DEATH) == 0
                && data.eventCountForGameTest(sect.id, SectSavedData.SectEventType.WAREHOUSE_INCOME) == 0,
            "Lifespan death and relic data must wait for the physical performance to complete");
        completeTerminalSectDeath(helper, elder, "Lifespan death");
        helper.m_246336_(!data.hasMemberForGameTest(sect.id, elder.m_20148_()),
            "NPC at lifespan cap should be removed from the sect roster");
        helper.m_246336_(data.warehouseItemCountForGameTest(sect.id) >= 4,
            "NPC relic inventory should be moved into sect warehouse data");
        helper.m_246336_(data.eventCountForGameTest(sect.id, SectSavedData.SectEventType.LIFESPAN_DEATH) == 1,
            "Lifespan death should append a sect dynamic event");
        helper.m_246336_(data.eventCountForGameTest(sect.id, SectSavedData.SectEventType.WAREHOUSE_INCOME) == 1,
            "Relic transfer should append a warehouse income event");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void sectMasterDeathPromotesGrandElderAndDiscipleChain(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 111_604L, center, false, 32);
        BlockPos masterPos = center.m_7918_(1, 0, 1);
        BlockPos grandElderPos = center.m_7918_(3, 0, 1);
        BlockPos disciplePos = center.m_7918_(4, 0, 1);
        WanderingCultivatorEntity master = createSectNpc(helper, level, data, sect, SectRole.MASTER, masterPos);
        WanderingCultivatorEntity grandElder = createSectNpc(helper, level, data, sect, SectRole.GRAND_ELDER, grandElderPos);
        WanderingCultivatorEntity disciple = createSectNpc(helper, level, data, sect, SectRole.DIRECT_DISCIPLE, disciplePos);
        setNpcRealmAndRefresh(data, sect, master, SectRole.MASTER, masterPos, Realm.NASCENT_SOUL);
        setNpcRealmAndRefresh(data, sect, grandElder, SectRole.GRAND_ELDER, grandElderPos, Realm.SOUL_FORMATION);
        setNpcRealmAndRefresh(data, sect, disciple, SectRole.DIRECT_DISCIPLE, disciplePos, Realm.GOLDEN_CORE);
        // The grand elder stands one block from the disciple and the master three, so the nearest
        // senior member is the grand elder. Mentor assignment has to run during registration for
        // this to hold before any death.
        helper.m_246336_(grandElder.m_20148_().equals(data.memberMentorIdForGameTest(sect.id, disciple.m_20148_())),
            "Direct disciple should be assigned to the nearest elder mentor before succession");

        data.setMemberLifeForGameTest(sect.id, master.m_20148_(), 1.0, 0.1D);
        data.setMemberLifespanForGameTest(sect.id, master.m_20148_(), 1);
        helper.m_246336_(data.tickSectLifeForGameTest(level, sect.id, 1.0D, false),
            "Master lifespan death should start the terminal transition");
        // Before the master's performance completes, the grand elder and disciple must still hold
        // their old roles and no succession event may exist. This proves promotion is deferred
        // along with the removal.
        helper.m_246336_(data.hasMemberForGameTest(sect.id, master.m_20148_())
                && master.isTerminalSectPerformanceActive()
                && SectRole.GRAND_ELDER.id().equals(data.memberRoleIdForGameTest(sect.id, grandElder.m_20148_()))
                && SectRole.DIRECT_DISCIPLE.id().equals(data.memberRoleIdForGameTest(sect.id, disciple.m_20148_()))
                && data.eventCountForGameTest(sect.id, SectSavedData.SectEventType.SUCCESSION) == 0,
            "Master succession must wait until the loaded terminal performance completes");
        completeTerminalSectDeath(helper, master, "Master lifespan death");
        helper.m_246336_(!data.hasMemberForGameTest(sect.id, master.m_20148_()),
            "Dead master should be removed from the sect roster");
        helper.m_246336_(SectRole.MASTER.id().equals(data.memberRoleIdForGameTest(sect.id, grandElder.m_20148_())),
            "Highest grand elder should inherit the master seat");
        helper.m_246336_(SectRole.GRAND_ELDER.id().equals(data.memberRoleIdForGameTest(sect.id, disciple.m_20148_())),
            "Mentored disciple should fill the vacated grand elder seat");
        // The check uses >= 2 because one master death yields two promotions: the grand elder
        // becomes master, and the mentored disciple takes the freed grand elder seat.
        helper.m_246336_(data.eventCountForGameTest(sect.id, SectSavedData.SectEventType.SUCCESSION) >= 2,
            "Master death should record both succession steps");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void sectElderDeathPromotesMentoredDisciple(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 111_605L, center, false, 32);
        BlockPos elderPos = center.m_7918_(1, 0, 1);
        BlockPos disciplePos = center.m_7918_(2, 0, 1);
        WanderingCultivatorEntity elder = createSectNpc(helper, level, data, sect, SectRole.ELDER, elderPos);
        WanderingCultivatorEntity disciple = createSectNpc(helper, level, data, sect, SectRole.DIRECT_DISCIPLE, disciplePos);
        setNpcRealmAndRefresh(data, sect, elder, SectRole.ELDER, elderPos, Realm.GOLDEN_CORE);
        setNpcRealmAndRefresh(data, sect, disciple, SectRole.DIRECT_DISCIPLE, disciplePos, Realm.FOUNDATION_BUILDING);
        helper.m_246336_(elder.m_20148_().equals(data.memberMentorIdForGameTest(sect.id, disciple.m_20148_())),
            "Direct disciple should be tied to the elder mentor before elder succession");

        data.setMemberLifeForGameTest(sect.id, elder.m_20148_(), 1.0, 0.1D);
        data.setMemberLifespanForGameTest(sect.id, elder.m_20148_(), 1);
        helper.m_246336_(data.tickSectLifeForGameTest(level, sect.id, 1.0D, false),
            "Elder lifespan death should start the terminal transition");
        helper.m_246336_(data.hasMemberForGameTest(sect.id, elder.m_20148_())
                && elder.isTerminalSectPerformanceActive()
                && SectRole.DIRECT_DISCIPLE.id().equals(data.memberRoleIdForGameTest(sect.id, disciple.m_20148_()))
                && data.eventCountForGameTest(sect.id, SectSavedData.SectEventType.SUCCESSION) == 0,
            "Elder succession must wait until the loaded terminal performance completes");
        completeTerminalSectDeath(helper, elder, "Elder lifespan death");
        helper.m_246336_(!data.hasMemberForGameTest(sect.id, elder.m_20148_()),
            "Dead elder should be removed from the sect roster");
        // The disciple is only at Foundation Building, yet it still inherits the seat because the
        // elder mentored it.
        helper.m_246336_(SectRole.ELDER.id().equals(data.memberRoleIdForGameTest(sect.id, disciple.m_20148_())),
            "Mentored direct disciple should inherit the elder seat");
        // An elder death promotes one member, so exactly one succession event is expected.
        helper.m_246336_(data.eventCountForGameTest(sect.id, SectSavedData.SectEventType.SUCCESSION) == 1,
            "Elder death should record one succession event");
        helper.m_177412_();
    }

    /**
     * This builds a save tag in the older member layout, with no ageDays, lifespan,
     * cultivationProgress or mentorId keys. It checks that load fills each of them in.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void sectMemberRecordMigrationBackfillsLifeAndMentor(GameTestHelper helper) {
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        UUID elderId = UUID.fromString("00000000-0000-0000-0000-000000111606");
        UUID discipleId = UUID.fromString("00000000-0000-0000-0000-000000111607");
        // The unsigned form keeps a negative long from putting a minus sign into the sect id.
        String sectId = "migration_life_" + Long.toUnsignedString(center.m_121878_());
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
        // The elder and disciple homes are one block apart, so the backfilled mentor can only be
        // this elder.
        members.add(oldMemberTag(elderId, "Old Elder", SectRole.ELDER, Realm.GOLDEN_CORE, center.m_7918_(1, 0, 1)));
        members.add(oldMemberTag(discipleId, "Old Disciple", SectRole.OUTER_DISCIPLE, Realm.QI_REFINING, center.m_7918_(2, 0, 1)));
        sectTag.m_128365_("members", members);
        ListTag sects = new ListTag();
        sects.add(sectTag);
        root.m_128365_("sects", sects);

        SectSavedData loaded = SectSavedData.load(root);
        helper.m_246336_(loaded.memberAgeDaysForGameTest(sectId, discipleId) > 0.0D,
            "Old MemberRecord without ageDays should receive a typical age");
        helper.m_246336_(loaded.memberLifespanDaysForGameTest(sectId, discipleId) == Realm.QI_REFINING.baseLifespan(),
            "Old MemberRecord lifespan should be backfilled from the shared realm lifespan table");
        double progress = loaded.memberCultivationProgressForGameTest(sectId, discipleId);
        double maxProgress = CultivationProgressionRules.maxCultivation(
            Realm.QI_REFINING, SubStage.EARLY, Physique.MORTAL_BODY);
        // Progress is bounded by 60% of the cap for early Qi Refining with a mortal body. For
        // example, a cap of 1000 allows any value from 0 to 600.
        helper.m_246336_(progress >= 0.0D && progress <= maxProgress * 0.60D,
            "Old MemberRecord without cultivationProgress should receive a 0..60% initial progress value");
        helper.m_246336_(elderId.equals(loaded.memberMentorIdForGameTest(sectId, discipleId)),
            "Old disciple without mentorId should be assigned to a nearby elder mentor");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void sectLifeTickDoesNotAgeOrKillPlayerMembers(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 111_608L, center, false, 32);
        // The fake player has a fixed UUID, so each run joins the sect as the same member.
        ServerPlayer player = FakePlayerFactory.get(level,
            new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000111608"), "PlayerSectLife"));
        // The player stands 4.5 blocks east of the centre, inside the radius of 32.
        player.m_7678_(center.m_123341_() + 4.5, center.m_123342_(), center.m_123343_() + 0.5, 0.0F, 0.0F);
        data.joinPlayer(player, sect.id);
        // The player starts at age 1.0 and lifespan 1, which would kill an NPC. After a 20-day
        // tick the age may rise by at most 0.01, to 1.01.
        data.setMemberLifeForGameTest(sect.id, player.m_20148_(), 1.0D, 0.99D);
        data.setMemberLifespanForGameTest(sect.id, player.m_20148_(), 1);

        // The final argument is true here, while the NPC death tests pass false, so player
        // exclusion is checked on this tick path.
        data.tickSectLifeForGameTest(level, sect.id, 20.0D, true);

        helper.m_246336_(data.hasMemberForGameTest(sect.id, player.m_20148_()),
            "Player members should not be removed by NPC lifespan simulation");
        helper.m_246336_(data.memberAgeDaysForGameTest(sect.id, player.m_20148_()) <= 1.01D,
            "Player members should not age through NPC sect life ticks");
        helper.m_246336_(data.eventCountForGameTest(sect.id, SectSavedData.SectEventType.LIFESPAN_DEATH) == 0,
            "Player members should not create NPC lifespan death events");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177047_ = 2L, m_177042_ = 180)
    public static void livingSectDeathPerformanceCommitsDataAndCorpseTogether(GameTestHelper helper) {
        // Leftover fixture entities from earlier runs are purged before spawning, so they cannot
        // affect the corpse count.
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        prepareNpcPerformanceCell(level, center);
        // A radius-1 sect centred on the NPC keeps this test's sect small.
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 11_112_105L, center, false, 1);
        WanderingCultivatorEntity npc = createSectNpc(helper, level, data, sect, SectRole.ELDER, center);
        // The tag lets the isolation hooks recognise and purge this NPC in later runs.
        GameTestEntityIsolationHooks.markFixture(helper, npc,
            "teldavo_gametest:living_sect_death_fixture");
        ServerPlayer player = createDebugPlayer(level, center.m_7918_(1, 0, 0), "S4Death");
        UUID deadNpcId = npc.m_20148_();
        // The list is declared outside the try so the finally block can discard corpses even when
        // a check throws part way through.
        List<CorpseEntity> matchingCorpses = new ArrayList<>();
        try {
            SectSavedData.TaskActionResult result = data.debugPerform(player, npc, "death");
            helper.m_246336_(result.changed(), "Debug death should run the real lifespan death data path");
            helper.m_246336_(data.hasMemberForGameTest(sect.id, npc.m_20148_()) && npc.isTerminalSectPerformanceActive()
                    && data.eventCountForGameTest(sect.id, SectSavedData.SectEventType.LIFESPAN_DEATH) == 0,
                "Debug death must keep the member LIVING during its direct terminal performance");
            completeTerminalSectDeath(helper, npc, "Debug lifespan death");
            helper.m_246336_(!data.hasMemberForGameTest(sect.id, npc.m_20148_()),
                "Death data path should remove the member only after physical completion");
            // Corpses are matched by this run's NPC UUID and the NPC-corpse flag. Any other corpse
            // inside the 8x6x8 box is ignored, and exactly one must remain.
            matchingCorpses.addAll(level.m_6443_(CorpseEntity.class, new AABB(center).m_82377_(8.0, 6.0, 8.0),
                corpse -> corpse.isNpcCorpse() && deadNpcId.equals(corpse.getOwnerUuid())));
            helper.m_246336_(matchingCorpses.size() == 1,
                "Death performance should leave exactly one corpse owned by this run's NPC");
            helper.m_177412_();
        } finally {
            matchingCorpses.forEach(Entity::m_146870_);
            npc.m_146870_();
            GameTestEntityIsolationHooks.quarantineFakePlayer(level, player);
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
        // The performance counter is pushed to 1_201 ticks and one update runs directly. The
        // performance must then end on that single update.
        npc.setSectPerformanceTicksForGameTest(1_201);

        npc.m_8107_();

        helper.m_246336_(!npc.isSectPerformanceActive(),
            "Timeout insurance should force a stuck performance to complete");
        helper.m_177412_();
    }

    private static void assertNpcMoralityMatchesSectAlignment(GameTestHelper helper,
                                                              WanderingCultivatorEntity npc,
                                                              SectAlignment alignment,
                                                              String label) {
        int morality = npc.getMorality();
        helper.m_246336_(alignment.contains(morality),
            "NPC in " + label + " should have morality inside " + alignment.minMorality()
                + ".." + alignment.maxMorality() + ", got " + morality);
        helper.m_246336_(MoralityHelper.pathFor(morality) == expectedPathForAlignment(alignment),
            "NPC in " + label + " should display the matching morality path");
    }

    private static MoralityHelper.Path expectedPathForAlignment(SectAlignment alignment) {
        return switch (alignment) {
            case RIGHTEOUS -> MoralityHelper.Path.RIGHTEOUS;
            case NEUTRAL -> MoralityHelper.Path.NEUTRAL;
            case EVIL -> MoralityHelper.Path.EVIL;
        };
    }

    /**
     * Only the older member fields are written, so SectSavedData.load must take its backfill path
     * for age, lifespan, progress and mentor. Home and core positions share one value.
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

    /**
     * The realm is set on the entity first. Registering the member again then writes a record that
     * reflects that realm and, per the checks above, its mentor link.
     */
    private static void setNpcRealmAndRefresh(SectSavedData data,
                                              SectSavedData.SectRecord sect,
                                              WanderingCultivatorEntity npc,
                                              SectRole role,
                                              BlockPos pos,
                                              Realm realm) {
        npc.setRealmForGameTest(realm);
        data.registerNpcMember(npc, sect.id, role, pos, null, null, null);
    }

}
