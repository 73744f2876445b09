/*
 * Game tests in one batch that build a small sect and place its NPC bodies by hand, then drive
 * SectSavedData's game-test hooks directly to check how recruitment behaves. Each test gets a sect
 * by its own seed around the same relative centre and sets a population baseline of 10, above the
 * two to five members it places. It then asserts on roster rows, living counts, soul state, the
 * hall chief and logged RECRUITMENT events. The sect-journeys config flag is global state shared
 * by every test here, so tests that switch it off restore it on every exit path, and the batch
 * hook restores it again at the end. createSectNpc builds a member that is registered on both the
 * entity and the saved data, and spawnWanderer builds an unaffiliated candidate.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.config.ModCommonConfig;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModEntities;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.AfterBatch;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Holds only static test methods under the mod's namespace. With prefixing turned off, each test
 * names TEMPLATE as it stands rather than under a class-based prefix.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class SectRecruitmentHallGameTests {
    /**
     * Every test loads this same structure, and each takes its centre from the relative position
     * (8, 3, 8) through the helper.
     */
    private static final String TEMPLATE = "sect_cleanup_empty";

    /**
     * Ties every test here to the afterBatch hook, so the journeys flag is reset once after the
     * whole group.
     */
    private static final String BATCH = "sectRecruitmentHallBatch";

    /**
     * Delay handed to the helper before the post-kill checks run, so that death handling has time
     * to settle before soul rows are inspected.
     */
    private static final int SOUL_DISSOLVE_WAIT = 70;

    private SectRecruitmentHallGameTests() {
    }

    // Several tests switch sect journeys off; restore the default once the batch is done.
    @AfterBatch(m_177036_ = BATCH)
    public static void afterBatch(ServerLevel level) { ModCommonConfig.setSectJourneysEnabled(true); }

    /**
     * Kills all five members with journeys off. After the wait it runs three forced maintenance
     * passes and one life tick, then checks the sect stays wiped: no living members, every killed
     * UUID still a soul row, exactly five rows, no living uniformed body, and no RECRUITMENT
     * event.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 200)
    public static void wipedSectNeverRefillsAtHomeWithJourneysOff(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        // Each test passes a different seed (345243649 here, counting up by one in later tests),
        // so the tests in this batch do not ask for a sect by the same seed.
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 345243649L, center, false, 32);
        List<WanderingCultivatorEntity> members = new ArrayList<>();
        members.add(createSectNpc(helper, level, data, sect, SectRole.MASTER, center));
        members.add(createSectNpc(helper, level, data, sect, SectRole.ELDER, center.m_7918_(1, 0, 0)));
        members.add(createSectNpc(helper, level, data, sect, SectRole.OUTER_DISCIPLE, center.m_7918_(2, 0, 0)));
        members.add(createSectNpc(helper, level, data, sect, SectRole.OUTER_DISCIPLE, center.m_7918_(0, 0, 2)));
        members.add(createSectNpc(helper, level, data, sect, SectRole.OUTER_DISCIPLE, center.m_7918_(2, 0, 2)));
        // A baseline of 10 against the five members placed here leaves a gap that maintenance
        // could try to fill; the test checks that the gap stays open after the wipe.
        data.setPopulationBaselineForGameTest(sect.id, 10);
        // Set to true here, the opposite of distantCatchUpNeverMintsGhostRows, which clears it
        // before calling markSectInteractedForGameTest.
        data.setSectInteractedForGameTest(sect.id, true);
        // The checks after the wait look rows up by these UUIDs instead of through the entity
        // objects, which have been killed by then.
        List<UUID> ids = new ArrayList<>();
        for (WanderingCultivatorEntity member : members) ids.add(member.m_20148_());
        Player killer = helper.m_177368_();
        // Switched off before the kills. If any damage call throws, the catch restores the flag
        // before rethrowing, because in that case the callback with its finally is never
        // scheduled.
        ModCommonConfig.setSectJourneysEnabled(false);
        try {
            for (WanderingCultivatorEntity member : members) {
                // One million damage, attributed to the helper's player, is meant to kill each
                // member in a single hit whatever its realm.
                member.m_6469_(level.m_269111_().m_269075_(killer), 1E06F);
            }
        } catch (RuntimeException failure) {
            ModCommonConfig.setSectJourneysEnabled(true);
            throw failure;
        }
        helper.m_177306_(SOUL_DISSOLVE_WAIT, () -> {
            try {
                // Set off again inside the callback, because other tests in the same batch, such
                // as the dispatch test, set the flag to true while this one waits.
                ModCommonConfig.setSectJourneysEnabled(false);
                // Three passes instead of one, so a refill that would only appear on a later pass
                // is also caught.
                for (int pass = 0; pass < 3; pass++) {
                    data.runSectMaintenanceForGameTest(level, sect.id, true);
                }
                // The life tick is the other path besides maintenance that could bring members
                // back, so it runs once after the passes.
                data.tickSectLifeForGameTest(level, sect.id, 1.0, false);
                helper.m_246336_(data.livingMemberCountForGameTest(sect.id) == 0,
                        "Every killed member must stay dead; living=" + data.livingMemberCountForGameTest(sect.id));
                for (UUID id : ids) {
                    helper.m_246336_(data.memberSoulStateForGameTest(sect.id, id),
                            "A killed member must remain on the roster as a soul row: " + id);
                }
                // ids.size() is five, so any roster row minted beyond the killed members fails
                // this check.
                helper.m_246336_(data.memberCountForGameTest(sect.id) == ids.size(),
                        "No roster row may be minted after a wipe; rows=" + data.memberCountForGameTest(sect.id));
                // countSectBodies counts only living, non-soul entities carrying this sect's id,
                // so the bodies of the five dead members are not counted.
                helper.m_246336_(countSectBodies(level, sect, center) == 0,
                        "No uniformed body may appear after a wipe; bodies=" + countSectBodies(level, sect, center));
                helper.m_246336_(data.eventCountForGameTest(sect.id,
                        SectSavedData.SectEventType.RECRUITMENT) == 0,
                        "A wiped sect must log no recruitment");
                helper.m_177412_();
            } finally {
                ModCommonConfig.setSectJourneysEnabled(true);
            }
        });
    }

    /**
     * Makes the elder the recruitment chief and then removes only its entity. It spawns a wanderer
     * and checks that the next pass adds no row, leaves the wanderer unaffiliated and logs no
     * RECRUITMENT, so a chief held only on the roster does not recruit.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 100)
    public static void rosterOnlyChiefCannotRecruitWithoutLoadedBody(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 345243650L, center, false, 32);
        createSectNpc(helper, level, data, sect, SectRole.MASTER, center);
        WanderingCultivatorEntity chief = createSectNpc(helper, level, data, sect, SectRole.ELDER, center.m_7918_(1, 0, 0));
        data.setPopulationBaselineForGameTest(sect.id, 10);
        WanderingCultivatorEntity wanderer = null;
        ModCommonConfig.setSectJourneysEnabled(false);
        try {
            // The first pass runs with no wanderer present, so it can assign the hall without any
            // candidate nearby; the two checks below pin both outcomes.
            data.runSectMaintenanceForGameTest(level, sect.id, true);
            helper.m_246336_(chief.m_20148_().equals(data.hallChiefUuidForGameTest(sect.id, "recruitment")),
                    "The elder must hold the Recruitment Hall before the body is removed");
            helper.m_246336_(data.memberCountForGameTest(sect.id) == 2,
                    "Settling the hall must not recruit anyone while no wanderer is nearby");
            // The entity is taken out of the level without being killed, so no death handling runs
            // for the chief.
            chief.m_146870_();
            wanderer = spawnWanderer(helper, level, center.m_7918_(4, 0, 4));
            // Taken after the body is gone, so the comparison below measures only the effect of
            // the second pass.
            int before = data.memberCountForGameTest(sect.id);
            data.runSectMaintenanceForGameTest(level, sect.id, true);
            helper.m_246336_(data.memberCountForGameTest(sect.id) == before,
                    "A roster-only chief must not recruit; rows went " + before
                            + " -> " + data.memberCountForGameTest(sect.id));
            helper.m_246336_(!wanderer.hasSectMembership(),
                    "The wanderer must remain unaffiliated when no loaded chief is present");
            helper.m_246336_(data.eventCountForGameTest(sect.id, SectSavedData.SectEventType.RECRUITMENT) == 0,
                    "No recruitment may be logged without a loaded chief");
        } finally {
            // The finally restores the flag and removes the wanderer even when a check fails; the
            // removal is skipped if the wanderer is already removed.
            ModCommonConfig.setSectJourneysEnabled(true);
            if (wanderer != null && !wanderer.m_213877_()) wanderer.m_146870_();
        }
        helper.m_177412_();
    }

    /**
     * The first pass with nobody nearby must add no row and no body. Once a wanderer is placed
     * five blocks out on x and z, the next pass must return true and turn that same entity into
     * member three. It must now have a mentor and count as living, with one RECRUITMENT logged and
     * the elder as recruiter.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 100)
    public static void recruitmentHallConvertsRealWandererAndNeverMintsUuid(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 345243651L, center, false, 32);
        createSectNpc(helper, level, data, sect, SectRole.MASTER, center);
        WanderingCultivatorEntity chief = createSectNpc(helper, level, data, sect, SectRole.ELDER, center.m_7918_(1, 0, 0));
        data.setPopulationBaselineForGameTest(sect.id, 10);
        WanderingCultivatorEntity wanderer = null;
        ModCommonConfig.setSectJourneysEnabled(false);
        try {
            // This pass's return value is ignored; only the row and body counts are checked after
            // it.
            data.runSectMaintenanceForGameTest(level, sect.id, true);
            helper.m_246336_(data.memberCountForGameTest(sect.id) == 2,
                    "With no wanderer nearby the hall must recruit nobody (old code minted a member here)");
            helper.m_246336_(countSectBodies(level, sect, center) == 2,
                    "No body may be minted when there is nobody to recruit");
            wanderer = spawnWanderer(helper, level, center.m_7918_(5, 0, 5));
            // Read before recruitment, so finding the new row by this id shows that the existing
            // entity joined rather than a freshly minted UUID.
            UUID wandererId = wanderer.m_20148_();
            helper.m_246336_(data.runSectMaintenanceForGameTest(level, sect.id, true),
                    "With a real wanderer nearby the chief must recruit");
            helper.m_246336_(data.memberCountForGameTest(sect.id) == 3,
                    "Exactly one member must be added");
            helper.m_246336_(wanderer.hasSectMembership()
                            && data.memberMentorIdForGameTest(sect.id, wandererId) != null,
                    "The recruit must be the wanderer itself, now a mentored member");
            helper.m_246336_(!data.memberSoulStateForGameTest(sect.id, wandererId)
                            && data.livingMemberCountForGameTest(sect.id) == 3,
                    "The recruit must count as living");
            helper.m_246336_(data.eventCountForGameTest(sect.id,
                    SectSavedData.SectEventType.RECRUITMENT) == 1,
                    "Exactly one recruitment event must be logged");
            helper.m_246336_(chief.m_20148_().equals(data.hallChiefUuidForGameTest(sect.id, "recruitment")),
                    "The recruiter must be the Recruitment Hall chief");
        } finally {
            ModCommonConfig.setSectJourneysEnabled(true);
            if (wanderer != null && !wanderer.m_213877_()) wanderer.m_146870_();
        }
        helper.m_177412_();
    }

    /**
     * With journeys on and a master, a grand elder and two elders, one forced pass must pick one
     * elder as recruitment chief. Only that member may carry the "recruit" journey, and every
     * other member must report "none".
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 100)
    public static void onlyRecruitmentHallChiefDispatchesRecruitJourney(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 345243652L, center, false, 32);
        WanderingCultivatorEntity master = createSectNpc(
                helper, level, data, sect, SectRole.MASTER, center);
        WanderingCultivatorEntity grandElder = createSectNpc(
                helper, level, data, sect, SectRole.GRAND_ELDER, center.m_7918_(1, 0, 0));
        WanderingCultivatorEntity elderA = createSectNpc(
                helper, level, data, sect, SectRole.ELDER, center.m_7918_(2, 0, 0));
        WanderingCultivatorEntity elderB = createSectNpc(
                helper, level, data, sect, SectRole.ELDER, center.m_7918_(3, 0, 0));
        data.setPopulationBaselineForGameTest(sect.id, 10);
        ModCommonConfig.setSectJourneysEnabled(true);
        // Read right after setting, so a failure message can show whether another test in the
        // batch changed the flag before the pass ran.
        boolean enabledBefore = ModCommonConfig.sectJourneysEnabled();
        boolean maintained = data.runSectMaintenanceForGameTest(level, sect.id, true);
        UUID chief = data.hallChiefUuidForGameTest(sect.id, "recruitment");
        // The diagnostic text is appended only when maintained is false. It lists the flag before
        // and after, whether the sect is destroyed, the chief, living count, floor, and the
        // journey blockers for the chief and both elders.
        helper.m_246336_(maintained, "Forced maintenance must dispatch the chief"
                + (maintained ? "" : " [enabledBefore=" + enabledBefore
                + ", enabledAfter=" + ModCommonConfig.sectJourneysEnabled()
                + ", destroyed=" + data.isSectDestroyed(sect.id)
                + ", chief=" + chief
                + ", living=" + data.livingMemberCountForGameTest(sect.id)
                + ", floor=" + data.populationFloorForGameTest(sect.id)
                + ", chiefBlocker=" + data.journeyBlockerForGameTest(level, sect.id, chief)
                + ", elderA=" + data.journeyBlockerForGameTest(level, sect.id, elderA.m_20148_())
                + ", elderB=" + data.journeyBlockerForGameTest(level, sect.id, elderB.m_20148_()) + "]"));
        // Neither the master nor the grand elder passes this check; only one of the two elders may
        // hold the hall.
        helper.m_246336_(chief != null
                        && (chief.equals(elderA.m_20148_()) || chief.equals(elderB.m_20148_())),
                "One of the two elders must hold the Recruitment Hall");
        // A null chief is already rejected above, so here each member is either the chief expected
        // to carry "recruit" or a bystander expected to carry "none".
        for (WanderingCultivatorEntity member : List.of(master, grandElder, elderA, elderB)) {
            String kind = data.journeyKindForGameTest(sect.id, member.m_20148_());
            if (member.m_20148_().equals(chief)) {
                helper.m_246336_("recruit".equals(kind),
                        "The hall chief must carry the recruit journey");
            } else {
                helper.m_246336_("none".equals(kind), "Only the hall chief may be dispatched; "
                        + member.m_20148_() + " got " + kind);
            }
        }
        helper.m_177412_();
    }

    /**
     * Three members are created, then creation time is set to 0 and the sect is marked
     * uncontacted. markSectInteractedForGameTest must then report that catch-up ran to game time
     * 12,000,000, while adding no rows and logging no RECRUITMENT.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 100)
    public static void distantCatchUpNeverMintsGhostRows(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 345243653L, center, false, 32);
        List<UUID> originals = new ArrayList<>();
        originals.add(createSectNpc(helper, level, data, sect, SectRole.MASTER, center).m_20148_());
        originals.add(createSectNpc(helper, level, data, sect, SectRole.ELDER, center.m_7918_(1, 0, 0)).m_20148_());
        originals.add(createSectNpc(helper, level, data, sect, SectRole.OUTER_DISCIPLE, center.m_7918_(2, 0, 0)).m_20148_());
        data.setPopulationBaselineForGameTest(sect.id, 10);
        // Creation at 0 against 12_000_000 gives a span of 12,000,000 ticks, long enough that any
        // periodic refill would get many chances to add rows.
        data.setSectCreatedGameTimeForGameTest(sect.id, 0L);
        data.setSectInteractedForGameTest(sect.id, false);
        helper.m_246336_(data.markSectInteractedForGameTest(sect.id, 12_000_000L),
                "Distant catch-up should run for an uncontacted sect");
        // Using <= rather than == allows catch-up to lose members but not to gain any.
        helper.m_246336_(data.memberCountForGameTest(sect.id) <= originals.size(),
                "Catch-up must not add rows (old code minted ghosts up to the floor); rows="
                        + data.memberCountForGameTest(sect.id));
        helper.m_246336_(data.eventCountForGameTest(sect.id, SectSavedData.SectEventType.RECRUITMENT) == 0,
                "Catch-up must not log recruitments it never performed");
        helper.m_177412_();
    }

    /**
     * Kills one outer disciple of a two-member sect without touching the journeys flag. After the
     * wait it runs three forced passes and one level-wide systems tick, then checks the row is
     * still a soul, an obituary exists, the floor is unchanged and no RECRUITMENT was logged.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 200)
    public static void soulRowTerminalStateSurvivesMaintenance(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 345243654L, center, false, 32);
        createSectNpc(helper, level, data, sect, SectRole.MASTER, center);
        WanderingCultivatorEntity victim = createSectNpc(
                helper, level, data, sect, SectRole.OUTER_DISCIPLE, center.m_7918_(2, 0, 2));
        UUID victimId = victim.m_20148_();
        data.setPopulationBaselineForGameTest(sect.id, 10);
        // Read before the kill so the later check can compare the floor against its value from
        // before the death.
        int floorBefore = data.populationFloorForGameTest(sect.id);
        Player killer = helper.m_177368_();
        victim.m_6469_(level.m_269111_().m_269075_(killer), 1E06F);
        helper.m_177306_(SOUL_DISSOLVE_WAIT, () -> {
            for (int pass = 0; pass < 3; pass++) {
                data.runSectMaintenanceForGameTest(level, sect.id, true);
            }
            // Called with the level alone, so this tick covers all sects rather than just this
            // one.
            data.tickSectISystemsForGameTest(level);
            helper.m_246336_(data.memberSoulStateForGameTest(sect.id, victimId),
                    "The killed member must remain a soul row after maintenance");
            helper.m_246336_(data.obituaryCountForGameTest(sect.id, false) >= 1,
                    "The kill must have written an obituary");
            helper.m_246336_(data.populationFloorForGameTest(sect.id) == floorBefore,
                    "A kill must not change the population floor");
            helper.m_246336_(data.eventCountForGameTest(sect.id,
                    SectSavedData.SectEventType.RECRUITMENT) == 0,
                    "A kill must not trigger any recruitment");
            helper.m_177412_();
        });
    }

    /**
     * Counts cultivator entities in a box grown from center by 200, 64 and 200. An entity is
     * counted only if it passes the entity-state check, is not in soul state and has a sect id
     * equal to sect.id; calling equals on sect.id copes with a null id on the entity.
     */
    private static int countSectBodies(ServerLevel level, SectSavedData.SectRecord sect, BlockPos center) {
        AABB scan = new AABB(center).m_82377_(200.0, 64.0, 200.0);
        return level.m_6443_(WanderingCultivatorEntity.class, scan,
                npc -> npc.m_6084_() && !npc.isNpcSoulState() && sect.id.equals(npc.getSectId())).size();
    }

    /**
     * Builds a cultivator at the block centre with realm QI_REFINING and the same two setup calls
     * as createSectNpc. It checks that the entity entered the level and has no membership; unlike
     * createSectNpc, it writes nothing to SectSavedData.
     */
    private static WanderingCultivatorEntity spawnWanderer(GameTestHelper helper, ServerLevel level, BlockPos pos) {
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        helper.m_246336_(npc != null, "The wanderer fixture must be constructible");
        // Adding 0.5 to x and z puts the entity in the middle of the block rather than on its
        // corner.
        npc.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0.0F, 0.0F);
        npc.setRealmForGameTest(Realm.QI_REFINING);
        npc.m_21557_(true);
        npc.m_21530_();
        helper.m_246336_(level.m_7967_(npc), "The wanderer fixture must enter the level");
        helper.m_246336_(!npc.hasSectMembership(), "The wanderer fixture must start unaffiliated");
        return npc;
    }

    /**
     * Gives the entity its membership, adds it to the level and then registers the same role and
     * position in the saved data, so the entity and the roster row agree when it returns. The
     * three null arguments are passed the same way to both calls.
     */
    private static WanderingCultivatorEntity createSectNpc(GameTestHelper helper, ServerLevel level,
                                                           SectSavedData data, SectSavedData.SectRecord sect,
                                                           SectRole role, BlockPos pos) {
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        helper.m_246336_(npc != null, "Expected sect NPC entity to be creatable");
        npc.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0.0F, 0.0F);
        npc.assignSectMembership(sect.id, sect.name, role, pos, null, null, null, false);
        npc.m_21557_(true);
        npc.m_21530_();
        level.m_7967_(npc);
        data.registerNpcMember(npc, sect.id, role, pos, null, null, null);
        return npc;
    }

}
