package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.cultivation.CultivationCapability;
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
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.util.SpellTerrainDestructionHelper;
import java.nio.charset.StandardCharsets;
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
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class SectSettlementGameTests {

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void sectElderDeathPromotesMentoredDisciple(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        var sect = data.getOrCreateGeneratedSect(level, 111_605L, center, false, 32);
        BlockPos elderPos = center.m_7918_(1, 0, 1);
        BlockPos disciplePos = center.m_7918_(2, 0, 1);
        var elder = createSectNpc(helper, level, data, sect, SectRole.ELDER, elderPos);
        var disciple = createSectNpc(helper, level, data, sect, SectRole.DIRECT_DISCIPLE, disciplePos);
        setNpcRealmAndRefresh(data, sect, elder, SectRole.ELDER, elderPos, Realm.GOLDEN_CORE);
        setNpcRealmAndRefresh(data, sect, disciple, SectRole.DIRECT_DISCIPLE, disciplePos, Realm.FOUNDATION_BUILDING);
        helper.m_246336_(
            elder.m_20148_().equals(data.memberMentorIdForGameTest(sect.id, disciple.m_20148_())),
            "Direct disciple should be tied to the elder mentor before elder succession"
        );

        // Age 1.0 against a lifespan of 1 puts the elder at its limit, so a single 1.0-day life
        // tick must trigger the lifespan death.
        data.setMemberLifeForGameTest(sect.id, elder.m_20148_(), 1.0D, 0.1D);
        data.setMemberLifespanForGameTest(sect.id, elder.m_20148_(), 1);
        helper.m_246336_(
            data.tickSectLifeForGameTest(level, sect.id, 1.0D, false),
            "Elder lifespan death should start the terminal transition"
        );
        // Succession is deferred: while the terminal performance runs, the elder stays on the
        // roster, the disciple keeps its old role and no succession event exists yet.
        helper.m_246336_(
            data.hasMemberForGameTest(sect.id, elder.m_20148_())
                && elder.isTerminalSectPerformanceActive()
                && SectRole.DIRECT_DISCIPLE.id().equals(data.memberRoleIdForGameTest(sect.id, disciple.m_20148_()))
                && data.eventCountForGameTest(sect.id, SectSavedData.SectEventType.SUCCESSION) == 0,
            "Elder succession must wait until the loaded terminal performance completes"
        );

        // Only completing the performance commits the death, so the roster removal and the seat
        // transfer are checked after this call, not after the life tick.
        completeTerminalSectDeath(helper, elder, "Elder lifespan death");
        helper.m_246336_(!data.hasMemberForGameTest(sect.id, elder.m_20148_()), "Dead elder should be removed from the sect roster");
        helper.m_246336_(
            SectRole.ELDER.id().equals(data.memberRoleIdForGameTest(sect.id, disciple.m_20148_())),
            "Mentored direct disciple should inherit the elder seat"
        );
        helper.m_246336_(
            data.eventCountForGameTest(sect.id, SectSavedData.SectEventType.SUCCESSION) == 1,
            "Elder death should record one succession event"
        );
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void sectMemberRecordMigrationBackfillsLifeAndMentor(GameTestHelper helper) {
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        UUID elderId = UUID.fromString("00000000-0000-0000-0000-000000111606");
        UUID discipleId = UUID.fromString("00000000-0000-0000-0000-000000111607");
        // The packed center position, printed unsigned so the id never contains a minus sign,
        // makes the sect id depend on where the test runs.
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
        // Old-format members omit ageDays, lifespan, cultivationProgress and mentorId, which are
        // the fields the load is expected to backfill.
        ListTag members = new ListTag();
        members.add(oldMemberTag(elderId, "Old Elder", SectRole.ELDER, Realm.GOLDEN_CORE, center.m_7918_(1, 0, 1)));
        // One block from the elder, so the elder is the nearby mentor the migration should assign.
        members.add(oldMemberTag(discipleId, "Old Disciple", SectRole.OUTER_DISCIPLE, Realm.QI_REFINING, center.m_7918_(2, 0, 1)));
        sectTag.m_128365_("members", members);
        ListTag sects = new ListTag();
        sects.add(sectTag);
        root.m_128365_("sects", sects);

        // Loading from a raw tag rather than creating a sect exercises the migration path for old
        // records.
        SectSavedData loaded = SectSavedData.load(root);

        helper.m_246336_(
            loaded.memberAgeDaysForGameTest(sectId, discipleId) > 0.0D,
            "Old MemberRecord without ageDays should receive a typical age"
        );
        helper.m_246336_(
            loaded.memberLifespanDaysForGameTest(sectId, discipleId) == Realm.QI_REFINING.baseLifespan(),
            "Old MemberRecord lifespan should be backfilled from the shared realm lifespan table"
        );
        double progress = loaded.memberCultivationProgressForGameTest(sectId, discipleId);
        // Upper bound for the backfilled progress: 60% of the maximum for early Qi Refining on a
        // mortal body.
        double maxProgress = CultivationProgressionRules.maxCultivation(Realm.QI_REFINING, SubStage.EARLY, Physique.MORTAL_BODY);
        helper.m_246336_(
            progress >= 0.0D && progress <= maxProgress * 0.60D,
            "Old MemberRecord without cultivationProgress should receive a 0..60% initial progress value"
        );
        helper.m_246336_(
            elderId.equals(loaded.memberMentorIdForGameTest(sectId, discipleId)),
            "Old disciple without mentorId should be assigned to a nearby elder mentor"
        );
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void sectLifeTickDoesNotAgeOrKillPlayerMembers(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        var sect = data.getOrCreateGeneratedSect(level, 111_608L, center, false, 32);
        ServerPlayer player = FakePlayerFactory.get(
            level,
            new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000111608"), "PlayerSectLife")
        );
        player.m_7678_(center.m_123341_() + 4.5D, center.m_123342_(), center.m_123343_() + 0.5D, 0.0F, 0.0F);
        data.joinPlayer(player, sect.id);
        // Same near-death setup as the elder test, so only the player flag differs.
        data.setMemberLifeForGameTest(sect.id, player.m_20148_(), 1.0D, 0.99D);
        data.setMemberLifespanForGameTest(sect.id, player.m_20148_(), 1);

        // Twenty days against a one-day lifespan would kill an NPC member, so the player surviving
        // shows that player members are skipped rather than merely not yet due.
        data.tickSectLifeForGameTest(level, sect.id, 20.0D, true);

        helper.m_246336_(data.hasMemberForGameTest(sect.id, player.m_20148_()), "Player members should not be removed by NPC lifespan simulation");
        // The 1.01 bound allows for the starting age of 1.0 and fails if any real aging was
        // applied.
        helper.m_246336_(
            data.memberAgeDaysForGameTest(sect.id, player.m_20148_()) <= 1.01D,
            "Player members should not age through NPC sect life ticks"
        );
        helper.m_246336_(
            data.eventCountForGameTest(sect.id, SectSavedData.SectEventType.LIFESPAN_DEATH) == 0,
            "Player members should not create NPC lifespan death events"
        );
        helper.m_177412_();
    }

    @GameTest(
        templateNamespace = "teldavo_cultivation",
        m_177046_ = "sect_cleanup_empty",
        m_177047_ = 2L,
        m_177042_ = 180
    )
    public static void livingSectDeathPerformanceCommitsDataAndCorpseTogether(GameTestHelper helper) {
        // Clears entities left by earlier runs before this fixture is built; the NPC is marked
        // below so the same hooks can recognise it.
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        // Gives the NPC an open column and a solid block to stand on, so the performance is not
        // blocked by terrain.
        prepareNpcPerformanceCell(level, center);
        var sect = data.getOrCreateGeneratedSect(level, 11_112_105L, center, false, 1);
        var npc = createSectNpc(helper, level, data, sect, SectRole.ELDER, center);
        GameTestEntityIsolationHooks.markFixture(
            helper,
            npc,
            "teldavo_gametest:living_sect_death_fixture"
        );
        ServerPlayer player = createDebugPlayer(level, center.m_7918_(1, 0, 0), "S4Death");
        UUID deadNpcId = npc.m_20148_();
        // Declared outside the try so the finally block can discard any corpses found, even when a
        // later check fails.
        List<CorpseEntity> matchingCorpses = new ArrayList<>();
        try {
            var result = data.debugPerform(player, npc, "death");
            helper.m_246336_(result.changed(), "Debug death should run the real lifespan death data path");
            // The member record must stay and no death event may be written until the performance
            // physically completes.
            helper.m_246336_(
                data.hasMemberForGameTest(sect.id, npc.m_20148_())
                    && npc.isTerminalSectPerformanceActive()
                    && data.eventCountForGameTest(sect.id, SectSavedData.SectEventType.LIFESPAN_DEATH) == 0,
                "Debug death must keep the member LIVING during its direct terminal performance"
            );

            completeTerminalSectDeath(helper, npc, "Debug lifespan death");
            helper.m_246336_(
                !data.hasMemberForGameTest(sect.id, npc.m_20148_()),
                "Death data path should remove the member only after physical completion"
            );
            // Only NPC corpses owned by this run's NPC are counted, within 8 blocks horizontally
            // and 6 vertically of the center, so leftover corpses from other runs cannot change
            // the count.
            matchingCorpses.addAll(level.m_6443_(
                CorpseEntity.class,
                new AABB(center).m_82377_(8.0D, 6.0D, 8.0D),
                corpse -> corpse.isNpcCorpse() && deadNpcId.equals(corpse.getOwnerUuid())
            ));
            helper.m_246336_(
                matchingCorpses.size() == 1,
                "Death performance should leave exactly one corpse owned by this run's NPC"
            );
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
        var sect = data.getOrCreateGeneratedSect(level, 11_112_106L, center, false, 1);
        var npc = createSectNpc(helper, level, data, sect, SectRole.ELDER, center);

        var request = SectSavedData.SectPerformanceRequest.of(
            SectSavedData.SectPerformanceKind.MEDITATE,
            sect.id,
            npc.m_20148_()
        ).withActor(npc.getCultivatorName().getString());
        npc.startSectPerformance(request, center);
        // Pushes the performance tick count to a value the timeout must treat as stuck, so one
        // update below has to force completion.
        npc.setSectPerformanceTicksForGameTest(1201);
        npc.m_8107_();

        helper.m_246336_(
            !npc.isSectPerformanceActive(),
            "Timeout insurance should force a stuck performance to complete"
        );
        helper.m_177412_();
    }

    private static void assertNpcMoralityMatchesSectAlignment(
        GameTestHelper helper,
        WanderingCultivatorEntity npc,
        SectAlignment alignment,
        String label
    ) {
        // The morality value and the path shown for it must both agree with the sect's alignment.
        int morality = npc.getMorality();
        helper.m_246336_(
            alignment.contains(morality),
            "NPC in " + label + " should have morality inside " + alignment.minMorality()
                + ".." + alignment.maxMorality() + ", got " + morality
        );
        helper.m_246336_(
            MoralityHelper.pathFor(morality) == expectedPathForAlignment(alignment),
            "NPC in " + label + " should display the matching morality path"
        );
    }

    private static MoralityHelper.Path expectedPathForAlignment(SectAlignment alignment) {
        // A switch expression over the enum without a default, so adding an alignment fails to
        // compile until it is mapped here.
        return switch (alignment) {
            case RIGHTEOUS -> MoralityHelper.Path.RIGHTEOUS;
            case NEUTRAL -> MoralityHelper.Path.NEUTRAL;
            case EVIL -> MoralityHelper.Path.EVIL;
        };
    }

    /**
     * Writes only the fields of the old member format; home and core positions share the same
     * packed value.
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

    private static void setNpcRealmAndRefresh(
        SectSavedData data,
        SectSavedData.SectRecord sect,
        WanderingCultivatorEntity npc,
        SectRole role,
        BlockPos pos,
        Realm realm
    ) {
        npc.setRealmForGameTest(realm);
        // Registering again after the realm change refreshes the stored member record with the new
        // realm; the trailing nulls leave the optional arguments unset.
        data.registerNpcMember(npc, sect.id, role, pos, null, null, null);
    }

    private static void setPlayerCultivation(ServerPlayer player, Realm realm, SubStage subStage) {
        // Does nothing when the player has no cultivation capability.
        CultivationCapability.get(player).ifPresent(cultivation -> {
            cultivation.setRealm(realm);
            cultivation.setSubStage(subStage);
        });
    }

    private static void prepareQiPeakNpc(SectSavedData data, String sectId, UUID memberId, double ageDays) {
        data.setMemberCultivationForGameTest(sectId, memberId, Realm.QI_REFINING, SubStage.PEAK);
        data.setMemberLifeForGameTest(sectId, memberId, ageDays, 0.99D);
    }

    private static void addHeavenFoundationMaterialsToPersonal(SectSavedData data, String sectId, UUID memberId) {
        // Nine pills plus one fruit and one secret, the same set the warehouse variant adds.
        data.addMemberPersonalStackForGameTest(sectId, memberId, new ItemStack((ItemLike) ModItems.ZHUJI_DAN.get(), 9));
        data.addMemberPersonalStackForGameTest(sectId, memberId, new ItemStack((ItemLike) ModItems.DAO_FOUNDATION_FRUIT.get()));
        data.addMemberPersonalStackForGameTest(sectId, memberId, new ItemStack((ItemLike) ModItems.FOUNDATION_SECRET.get()));
    }

    private static void addHeavenFoundationMaterialsToWarehouse(SectSavedData data, String sectId) {
        data.addWarehouseStackForGameTest(sectId, new ItemStack((ItemLike) ModItems.ZHUJI_DAN.get(), 9));
        data.addWarehouseStackForGameTest(sectId, new ItemStack((ItemLike) ModItems.DAO_FOUNDATION_FRUIT.get()));
        data.addWarehouseStackForGameTest(sectId, new ItemStack((ItemLike) ModItems.FOUNDATION_SECRET.get()));
    }

    private static String nightMeditationDebug(
        WanderingCultivatorEntity npc,
        ServerLevel level,
        BlockPos foot,
        BlockPos head,
        BlockPos meditationAnchor
    ) {
        // Reduced modulo 24000 to show the time within the current day.
        return "time=" + (level.m_46468_() % 24000L)
            + ", sectId=" + npc.getSectId()
            + ", role=" + npc.getSectRole()
            + ", target=" + npc.m_5448_()
            + ", tradingFreeze=" + npc.isTradingFreeze()
            + ", activity=" + npc.getSectDailyActivity()
            + ", pos=" + npc.m_20182_()
            + ", delta=" + npc.m_20184_()
            + ", navigationDone=" + npc.m_21573_().m_26571_()
            + ", sleepingPos=" + npc.m_21257_().orElse(null)
            + ", meditationAnchor=" + meditationAnchor
            + ", footState=" + level.m_8055_(foot)
            + ", headState=" + level.m_8055_(head);
    }

    private static void assertArrayCriticalBlockMarks(
        GameTestHelper helper,
        ServerLevel level,
        SectSavedData data,
        SectSavedData.SectRecord sect,
        BlockPos pos,
        String label,
        int offsetIndex
    ) {
        // The guard is offset by 2 plus offsetIndex to the west, and the saboteur by offsetIndex,
        // so repeated calls with different indexes do not stack entities on one spot.
        var guard = createSectNpc(helper, level, data, sect, SectRole.GUARD_DISCIPLE, pos.m_7918_(-2 - offsetIndex, 0, 0));
        Zombie saboteur = EntityType.f_20501_.m_20615_(level);
        helper.m_246336_(saboteur != null, "Expected " + label + " saboteur entity to be creatable");
        saboteur.m_7678_(pos.m_123341_() + 0.5D + offsetIndex, pos.m_123342_(), pos.m_123343_() + 5.5D, 0.0F, 0.0F);
        level.m_7967_(saboteur);
        // Ownership is looked up from the current block state, so it must be checked before the
        // block is destroyed.
        SectSavedData.SectRecord owner = data.findSectByArrayBlock(pos, level.m_8055_(pos));
        helper.m_246336_(owner != null && owner.id.equals(sect.id), "Generated " + label + " should be recognized by sect data before destruction");

        // The saboteur is passed as the cause of the change, which is what lets the sect mark it
        // as an enemy and alert guards.
        boolean changed = SpellTerrainDestructionHelper.setBlock(
            level,
            pos,
            Blocks.f_50016_.m_49966_(),
            2,
            saboteur
        );

        helper.m_246336_(changed, "Spell terrain helper should destroy generated " + label);
        helper.m_246336_(data.isEnemyOfSect(sect.id, saboteur), "Destroying generated " + label + " should mark the saboteur as a sect enemy");
        helper.m_246336_(guard.m_5448_() == saboteur, "Destroying generated " + label + " should alert guard disciples");
    }

    private static ServerPlayer createDebugPlayer(ServerLevel level, BlockPos pos, String name) {
        ServerPlayer player = FakePlayerFactory.get(
            level,
            new GameProfile(UUID.nameUUIDFromBytes(("teldavo-s4-debug:" + name).getBytes(StandardCharsets.UTF_8)), name)
        );
        player.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, 0.0F, 0.0F);
        return player;
    }

    private static void completeTerminalSectDeath(
        GameTestHelper helper,
        WanderingCultivatorEntity npc,
        String label
    ) {
        helper.m_246336_(
            npc != null && npc.isTerminalSectPerformanceActive(),
            label + " must start the direct terminal performance"
        );
        // Runs at most 65 updates against the 60-tick bound named in the message below, leaving 5
        // ticks of slack, and stops as soon as the entity is removed, so a fast commit does not
        // tick a removed entity.
        for (int tick = 0; tick < 65 && !npc.m_213877_(); tick++) {
            npc.m_8107_();
        }
        // Used only for the diagnostic message; null when the NPC is not in a server level, and
        // the message then reports false.
        SectSavedData data = npc.m_9236_() instanceof ServerLevel level ? SectSavedData.get(level) : null;
        helper.m_246336_(
            npc.m_213877_(),
            label + " must commit after its bounded 60-tick performance [active="
                + npc.isTerminalSectPerformanceActive()
                + ", member=" + (data != null && data.hasMemberForGameTest(npc.getSectId(), npc.m_20148_()))
                + ", journey=" + (data != null && data.memberOnExpeditionForGameTest(npc.getSectId(), npc.m_20148_()))
                + ", pos=" + npc.m_20182_()
                + ", delta=" + npc.m_20184_()
                + ", " + npc.sectPerformanceDebugForGameTest() + "]"
        );
    }

    private static void prepareNpcPerformanceCell(ServerLevel level, BlockPos pos) {
        // Clears from the NPC's level up to the higher of 12 blocks above it or 2 above the
        // surface; for y=3 and surface 70 that is y 3 to 72.
        int surfaceY = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pos.m_123341_(), pos.m_123343_());
        int maxClearY = Math.max(pos.m_123342_() + 12, surfaceY + 2);
        for (int y = pos.m_123342_(); y <= maxClearY; y++) {
            level.m_7731_(
                new BlockPos(pos.m_123341_(), y, pos.m_123343_()),
                Blocks.f_50016_.m_49966_(),
                3
            );
        }
        // The block under the NPC is set last so the cell has a floor even if the clearing pass
        // reached it.
        level.m_7731_(pos.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
    }

    private static WanderingCultivatorEntity createSectNpc(
        GameTestHelper helper,
        ServerLevel level,
        SectSavedData data,
        SectSavedData.SectRecord sect,
        SectRole role,
        BlockPos pos
    ) {
        WanderingCultivatorEntity npc = (WanderingCultivatorEntity) ((EntityType) ModEntities.WANDERING_CULTIVATOR.get()).m_20615_(level);
        helper.m_246336_(npc != null, "Expected sect NPC entity to be creatable");
        npc.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, 0.0F, 0.0F);
        // Membership is assigned before the entity joins the level, and the saved-data
        // registration follows once it is in the world.
        npc.assignSectMembership(sect.id, sect.name, role, pos, null, null, null, false);
        if (role == SectRole.GUARD_DISCIPLE) {
            prepareArrayAlertGuardForGameTest(npc);
        }
        npc.m_21530_();
        level.m_7967_(npc);
        data.registerNpcMember(npc, sect.id, role, pos, null, null, null);
        return npc;
    }

}
