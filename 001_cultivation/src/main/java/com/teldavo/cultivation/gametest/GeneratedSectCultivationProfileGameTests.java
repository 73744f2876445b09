/*
 * Checks the cultivation profiles that generated sects give their members, in two ways. Pure loops
 * call GeneratedSectCultivationProfile.forRole over 512 seeds and power scores 0 to 4.
 * Level-backed tests create an isolated sect in SectSavedData, spawn members through
 * SectSettlementFeature, and compare each live entity with its roster row. In the level-backed
 * tests, every spawned NPC is added to a list that a finally block passes to cleanup, so sect
 * removal runs even when a check throws. Save/reload and legacy saves are simulated by passing the
 * tag from m_7176_ back into SectSavedData.load.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.cultivation.sect.GeneratedSectCultivationProfile;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.worldgen.SectSettlementFeature;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Production-spawner regression: every generated sect role receives a deterministic profile
 * corresponding to its sect's power score, the initial-master gate survives a save/reload,
 * and a delayed main-hall task cannot let an elder become the initial master.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class GeneratedSectCultivationProfileGameTests {
    /**
     * Template name shared by all four tests.
     */
    private static final String TEMPLATE = "sect_cleanup_empty";
    /**
     * Ordered from highest to lowest rank; the ordering test requires strictly falling progress
     * along this order. ANCESTOR is left out because it is checked only against MASTER, and
     * allGeneratedRoles adds it back.
     */
    private static final List<SectRole> ORDINARY_HIERARCHY = List.of(
            SectRole.MASTER, SectRole.GRAND_ELDER, SectRole.ELDER,
            SectRole.DIRECT_DISCIPLE, SectRole.INNER_DISCIPLE, SectRole.OUTER_DISCIPLE,
            SectRole.GUARD_DISCIPLE, SectRole.SERVANT);

    /**
     * Holds only static test methods and helpers, so it is never instantiated.
     */
    private GeneratedSectCultivationProfileGameTests() {
    }

    /**
     * Pure profile test that needs no spawned entities. It makes 512 seeds × 5 powers × (8 list
     * roles + 2 extra calls) = 51,200 forRole calls.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 1L, m_177042_ = 20)
    public static void everyGeneratedRoleIsStrictlyOrderedAcrossSeedsAndPowerScores(GameTestHelper helper) {
        // Lowest allowed progress: Qi Refining, early sub-stage.
        int minimum = Realm.QI_REFINING.progressIndex(SubStage.EARLY);
        for (int seed = 0; seed < 512; seed++) {
            String sectId = "hierarchy:" + seed;
            // Powers 0 to 4 cover every value sectPowerScore can return: 0 or 2 from the
            // protection array, plus up to 2 from the radius.
            for (int power = 0; power <= 4; power++) {
                // Starting at Integer.MAX_VALUE lets the first role, MASTER, pass the strict
                // check, so the list order alone decides every later comparison.
                int previous = Integer.MAX_VALUE;
                for (SectRole role : ORDINARY_HIERARCHY) {
                    GeneratedSectCultivationProfile.Profile profile = GeneratedSectCultivationProfile
                            .forRole(sectId, power, role);
                    helper.m_246336_(profile.progressIndex() >= minimum,
                            "Generated sect members must never fall below Qi Refining: " + sectId
                                    + " power=" + power + " role=" + role);
                    // A tie between neighbouring roles fails here as well, not only an inversion.
                    helper.m_246336_(profile.progressIndex() < previous,
                            "Every lower role must have strictly lower realm/sub-stage progress: "
                                    + sectId + " power=" + power + " role=" + role);
                    previous = profile.progressIndex();
                }
                // The ancestor is compared only with the master, not with the whole list.
                GeneratedSectCultivationProfile.Profile ancestor = GeneratedSectCultivationProfile
                        .forRole(sectId, power, SectRole.ANCESTOR);
                GeneratedSectCultivationProfile.Profile master = GeneratedSectCultivationProfile
                        .forRole(sectId, power, SectRole.MASTER);
                helper.m_246336_(ancestor.progressIndex() > master.progressIndex(),
                        "A generated ancestor must remain above its sect master");
            }
        }
        helper.m_177412_();
    }

    /**
     * Profiles replay deterministically and never decrease for any role as the sect power
     * score rises.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 1L, m_177042_ = 20)
    public static void profilesAreStableAndSectPowerNeverLowersAnyRole(GameTestHelper helper) {
        // Iterates over every generated role, ANCESTOR included. For each one it walks power 0 to
        // 4 in order and carries the previous step's progress and profile forward.
        for (int seed = 0; seed < 512; seed++) {
            String sectId = "power:" + seed;
            for (SectRole role : allGeneratedRoles()) {
                // Integer.MIN_VALUE lets power 0 pass without a real predecessor. From then on,
                // each power must be at least the previous one; equal values are allowed.
                int previousPowerProgress = Integer.MIN_VALUE;
                // Stays null at power 0, which skips both ancestor realm checks until a
                // predecessor exists.
                GeneratedSectCultivationProfile.Profile previousProfile = null;
                for (int power = 0; power <= 4; power++) {
                    GeneratedSectCultivationProfile.Profile profile = GeneratedSectCultivationProfile
                            .forRole(sectId, power, role);
                    // Calls forRole a second time with the same inputs and needs an equal Profile,
                    // so the result may depend only on sect id, power and role.
                    helper.m_246336_(profile.equals(GeneratedSectCultivationProfile
                                    .forRole(sectId, power, role)),
                            "The same sect profile must replay deterministically");
                    helper.m_246336_(profile.progressIndex() >= previousPowerProgress,
                            "A stronger sect must not lower any role: "
                                    + sectId + " power=" + power + " role=" + role);
                    // Progress alone does not pin the ancestor's realm. Once the ancestor reaches
                    // True Immortal at some power, every higher power must keep that realm.
                    if (role == SectRole.ANCESTOR && previousProfile != null
                            && previousProfile.realm() == Realm.TRUE_IMMORTAL) {
                                    helper.m_246336_(profile.realm() == Realm.TRUE_IMMORTAL,
                                                    "A stronger sect must not turn its True Immortal "
                                                                    + "ancestor into a weaker Loose Immortal");
                            }
                    // Once the ancestor is a Loose Immortal, a higher power must keep that realm
                    // with at least as many tribulations. For example, 2 tribulations at power 1
                    // means power 2 may give 2 or more, but not 1.
                    if (role == SectRole.ANCESTOR && previousProfile != null
                            && previousProfile.realm() == Realm.LOOSE_IMMORTAL) {
                                    helper.m_246336_(profile.realm() == Realm.LOOSE_IMMORTAL
                                                    && profile.looseImmortalTribulations()
                                                                    >= previousProfile.looseImmortalTribulations(),
                                                    "A stronger sect must not reduce its Loose Immortal "
                                                                    + "ancestor's tribulation level");
                            }
                    // Both values are updated after the checks so that the next power is compared
                    // with this one.
                    previousPowerProgress = profile.progressIndex();
                    previousProfile = profile;
                }
            }
            // Only power 0 is checked for the band, and the bounds are enum ordinals, so the test
            // depends on Realm's declaration order.
            Realm weakMaster = GeneratedSectCultivationProfile
                    .forRole(sectId, 0, SectRole.MASTER).realm();
            helper.m_246336_(weakMaster.ordinal() >= Realm.FOUNDATION_BUILDING.ordinal()
                            && weakMaster.ordinal() <= Realm.NASCENT_SOUL.ordinal(),
                    "Small-sect masters must retain the historical Foundation-to-Nascent band");
        }
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 1L, m_177042_ = 60)
    public static void productionSpawnerPersistsProfilesAndWaitsForTheInitialMaster(GameTestHelper helper) {
        // Everything below works on the level's shared SectSavedData, so each check reads the same
        // instance the spawner writes to.
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        // Sect centre in absolute coordinates. Spawn positions are offsets from it: the roles
        // spawned before the master use x offsets −3 to 1 at z +2, the master uses (0, −2), and
        // the remaining roles use x 2 to 4 at z −2, so no two spawns share a block.
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        // The literal seed makes the sect id, and so every profile, repeatable between runs.
        SectSavedData.SectRecord sect = data.createIsolatedGeneratedSectForGameTest(
                level, 1_261_733L, center, false, 64);
        List<WanderingCultivatorEntity> spawned = new ArrayList<>();
        try {
            // Before any member exists, the sect must already carry profile version 1 and a
            // pending initial-master flag.
            helper.m_246336_(data.generatedCultivationProfileVersion(sect.id) == 1
                            && data.initialGeneratedMasterPendingForGameTest(sect.id),
                    "A new generated sect must publish its profile schema before members spawn");
            // The main-hall task may be delayed.  Non-master profiles are resolved immediately,
            // but no lower role may take the initial master vacancy in the meantime.
            List<SectRole> rolesBeforeMaster = List.of(SectRole.ELDER,
                    SectRole.INNER_DISCIPLE, SectRole.OUTER_DISCIPLE,
                    SectRole.GUARD_DISCIPLE, SectRole.SERVANT);
            WanderingCultivatorEntity firstElder = null;
            // The elder is first in the list, so firstElder is set on the first pass. Each spawn
            // is recorded for cleanup before its profile check, so a failed check still gets
            // cleaned up.
            for (int index = 0; index < rolesBeforeMaster.size(); index++) {
                SectRole role = rolesBeforeMaster.get(index);
                WanderingCultivatorEntity npc = spawn(helper, level, data, sect, role,
                        center.m_7918_(index - 3, 0, 2), 1_261_800L + index);
                spawned.add(npc);
                if (role == SectRole.ELDER) {
                    firstElder = npc;
                }
                assertPersistedProfile(helper, data, sect, role, npc);
            }
            // One sect tick while the master is still missing. This is where a lower member could
            // wrongly take the empty master slot.
            data.tickSectISystemsForGameTest(level);
            helper.m_246336_(firstElder != null
                            && firstElder.getSectRole() == SectRole.ELDER
                            && data.memberRoleCountForGameTest(sect.id, SectRole.MASTER) == 0
                            && data.initialGeneratedMasterPendingForGameTest(sect.id),
                    "A delayed main-hall task must not let an elder become the initial master");
            // The pending flag must survive a save/reload before the master spawns.
            SectSavedData pendingReload = SectSavedData.load(data.m_7176_(new CompoundTag()));
            helper.m_246336_(pendingReload.initialGeneratedMasterPendingForGameTest(sect.id)
                            && pendingReload.generatedCultivationProfileVersion(sect.id) == 1,
                    "The initial-master gate and profile schema must survive a save/reload");
            // Spawning the master must both apply its profile and clear the pending flag, as the
            // next check requires.
            WanderingCultivatorEntity master = spawn(helper, level, data, sect,
                    SectRole.MASTER, center.m_7918_(0, 0, -2), 1_261_900L);
            spawned.add(master);
            assertPersistedProfile(helper, data, sect, SectRole.MASTER, master);
            helper.m_246336_(!data.initialGeneratedMasterPendingForGameTest(sect.id)
                            && data.memberRoleCountForGameTest(sect.id, SectRole.MASTER) == 1,
                    "Registering the generated master must atomically release the vacancy gate");
            // Replays a deferred master spawn twice. With the registered master's own id it must
            // still resolve to MASTER; with a different id it must fall back to ELDER, so a replay
            // cannot create a second master.
            helper.m_246336_(data.resolveDeferredNpcSpawnRole(
                                            sect.id, SectRole.MASTER, master.m_20148_()) == SectRole.MASTER
                            && data.resolveDeferredNpcSpawnRole(sect.id, SectRole.MASTER,
                                            new UUID(0L, 1_261_999L)) == SectRole.ELDER,
                    "A split-save replay must preserve its own master row while rejecting a second master");

            // GRAND_ELDER, DIRECT_DISCIPLE and ANCESTOR are spawned only after the master exists,
            // which also covers roles that were not tested while the gate was pending.
            List<SectRole> remainingRoles = List.of(SectRole.GRAND_ELDER,
                    SectRole.DIRECT_DISCIPLE, SectRole.ANCESTOR);
            for (int index = 0; index < remainingRoles.size(); index++) {
                SectRole role = remainingRoles.get(index);
                WanderingCultivatorEntity npc = spawn(helper, level, data, sect, role,
                        center.m_7918_(index + 2, 0, -2), 1_261_910L + index);
                spawned.add(npc);
                assertPersistedProfile(helper, data, sect, role, npc);
            }
            // Lower the leaders' persisted progress and strip the profile fields to simulate a
            // legacy save; loading it must raise the leaders to their floors.
            data.setMemberCultivationForGameTest(sect.id, master.m_20148_(),
                    Realm.QI_REFINING, SubStage.EARLY);
            // This makes sure firstElder is not null before its id is used below. Without it, a
            // failed earlier check would end in a NullPointerException instead of this message.
            if (firstElder == null) {
                throw new IllegalStateException("Expected the generated elder fixture");
            }
            data.setMemberCultivationForGameTest(sect.id, firstElder.m_20148_(),
                    Realm.QI_REFINING, SubStage.EARLY);
            // Serialized after both leaders have been lowered, so the tag holds weak leaders that
            // the migration must raise.
            CompoundTag legacyImage = data.m_7176_(new CompoundTag());
            ListTag legacySects = legacyImage.m_128437_("sects", 10);
            for (int index = 0; index < legacySects.size(); index++) {
                CompoundTag row = legacySects.m_128728_(index);
                // Strips the profile fields only from this sect's row. Other sects in the same
                // saved data keep their fields.
                if (sect.id.equals(row.m_128461_("id"))) {
                    row.m_128473_("generatedCultivationProfileVersion");
                    row.m_128473_("initialGeneratedMasterPending");
                }
            }
            // The floors below use the same power score as the spawner checks. For example, a sect
            // with a protection array and radius 150 scores 2 + 1 = 3.
            SectSavedData migrated = SectSavedData.load(legacyImage);
            GeneratedSectCultivationProfile.Profile masterFloor =
                    GeneratedSectCultivationProfile.forRole(sect.id, sectPowerScore(sect), SectRole.MASTER);
            GeneratedSectCultivationProfile.Profile elderFloor =
                    GeneratedSectCultivationProfile.forRole(sect.id, sectPowerScore(sect), SectRole.ELDER);
            // The version must come back as 1 even though its key was removed, and each leader's
            // roster progress must reach its role's floor. The check is 'at least', so a leader
            // already above the floor passes.
            helper.m_246336_(migrated.generatedCultivationProfileVersion(sect.id) == 1
                            && rosterProgress(migrated, sect.id, master) >= masterFloor.progressIndex()
                            && rosterProgress(migrated, sect.id, firstElder) >= elderFloor.progressIndex(),
                    "Old generated sects must migrate by raising weak leaders without resetting the roster");
        } finally {
            cleanup(data, spawned);
        }
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 1L, m_177042_ = 60)
    public static void laterSuccessionAppliesOnlyAMasterCultivationFloor(GameTestHelper helper) {
        // Covers promotion after the initial master is released, starting from a weak elder and
        // ending with a strong elder who must not be lowered.
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData.SectRecord sect = data.createIsolatedGeneratedSectForGameTest(
                level, 1_261_950L, center, false, 64);
        List<WanderingCultivatorEntity> spawned = new ArrayList<>();
        try {
            WanderingCultivatorEntity weakElder = spawn(helper, level, data, sect,
                    SectRole.ELDER, center.m_7918_(0, 0, 0), 1_261_952L);
            spawned.add(weakElder);
            // Start the elder at the lowest cultivation so that promotion must raise it to the
            // generated master floor.
            weakElder.applySectCultivationSnapshot(Realm.QI_REFINING, SubStage.EARLY, 0);
            data.setMemberCultivationForGameTest(sect.id, weakElder.m_20148_(),
                    Realm.QI_REFINING, SubStage.EARLY);
            // A maximal lifespan makes it visible if promotion shortens the lifespan: the check
            // below needs it to stay exactly Integer.MAX_VALUE.
            data.setMemberLifespanForGameTest(sect.id, weakElder.m_20148_(), Integer.MAX_VALUE);
            // Clears the initial-master gate without spawning a master, so the next tick's
            // succession may promote an existing elder. The call must return true.
            helper.m_246336_(data.releaseInitialGeneratedMasterAfterPermanentFailure(sect.id),
                    "A permanently parked initial master task must release its vacancy gate");
            data.tickSectISystemsForGameTest(level);
            // The floor is taken at power 0 rather than from sectPowerScore. The checks are 'at
            // least' this value on both the entity and the roster.
            GeneratedSectCultivationProfile.Profile masterFloor =
                    GeneratedSectCultivationProfile.forRole(sect.id, 0, SectRole.MASTER);
            helper.m_246336_(weakElder.getSectRole() == SectRole.MASTER
                            && SectRole.MASTER.id().equals(data.memberRoleIdForGameTest(
                                            sect.id, weakElder.m_20148_()))
                            && entityProgress(weakElder) >= masterFloor.progressIndex()
                            && rosterProgress(data, sect.id, weakElder) >= masterFloor.progressIndex()
                            && data.memberLifespanDaysForGameTest(sect.id, weakElder.m_20148_())
                                            == Integer.MAX_VALUE,
                    "A genuinely promoted master must receive the generated master floor on both "
                                    + "entity and roster without shortening an existing lifespan");
            // Simulate a stale low entity after promotion; the next tick must repair it from the
            // roster row instead of demoting the leader.
            weakElder.applySectCultivationSnapshot(Realm.QI_REFINING, SubStage.EARLY, 0);
            // The roster row already holds the promoted progress, so the tick must copy it onto
            // the entity rather than the stale low value onto the roster.
            data.tickSectISystemsForGameTest(level);
            helper.m_246336_(entityProgress(weakElder) >= masterFloor.progressIndex(),
                    "A later-loaded stale master entity must be repaired from the promoted roster row");
            // The NPC-details refresh path must repair a stale entity instead of copying its low
            // snapshot onto the roster row.
            weakElder.applySectCultivationSnapshot(Realm.QI_REFINING, SubStage.EARLY, 0);
            // Same stale-entity case through the NPC-details refresh, which must leave both sides
            // at or above the floor.
            data.refreshNpcCultivationForGameTest(sect.id, weakElder);
            helper.m_246336_(entityProgress(weakElder) >= masterFloor.progressIndex()
                            && rosterProgress(data, sect.id, weakElder) >= masterFloor.progressIndex(),
                    "Opening the NPC/sect snapshot must not write stale low entity NBT over the "
                                    + "master floor");

            // A successor already above the master floor must keep its own cultivation.
            WanderingCultivatorEntity advancedElder = spawn(helper, level, data, sect,
                    SectRole.ELDER, center.m_7918_(2, 0, 0), 1_261_953L);
            spawned.add(advancedElder);
            // Tribulation Transcendence at Peak is set on both the entity and the roster, so both
            // start above the floor.
            advancedElder.applySectCultivationSnapshot(Realm.TRIBULATION_TRANSCENDENCE,
                    SubStage.PEAK, 0);
            data.setMemberCultivationForGameTest(sect.id, advancedElder.m_20148_(),
                    Realm.TRIBULATION_TRANSCENDENCE, SubStage.PEAK);
            // Removing the acting master forces the next tick to choose a new master from the
            // remaining elder.
            helper.m_246336_(data.removeNpcMember(weakElder),
                    "The acting master must be removable for the no-downgrade fixture");
            weakElder.m_146870_();
            data.tickSectISystemsForGameTest(level);
            // Unlike the floor checks, this check needs exact equality. Succession must neither
            // lower nor raise progress that already exceeds the floor.
            int advancedProgress = Realm.TRIBULATION_TRANSCENDENCE.progressIndex(SubStage.PEAK);
            helper.m_246336_(advancedElder.getSectRole() == SectRole.MASTER
                            && entityProgress(advancedElder) == advancedProgress
                            && rosterProgress(data, sect.id, advancedElder) == advancedProgress,
                    "Succession must never downgrade cultivation already above the role floor");
        } finally {
            cleanup(data, spawned);
        }
        helper.m_177412_();
    }

    /**
     * Spawns through the production spawner. A null result is first recorded as a failed check
     * with the role in its message, then thrown, so callers always get a non-null NPC.
     */
    private static WanderingCultivatorEntity spawn(GameTestHelper helper, ServerLevel level,
            SectSavedData data, SectSavedData.SectRecord sect, SectRole role,
            BlockPos pos, long seed) {
        WanderingCultivatorEntity npc = SectSettlementFeature.spawnGeneratedSectNpcForGameTest(
                level, seed, sect, data, role, pos);
        helper.m_246336_(npc != null,
                "The production generated-sect spawner must create " + role);
        if (npc == null) {
            throw new IllegalStateException("Generated-sect NPC spawn unexpectedly returned null");
        }
        return npc;
    }

    /**
     * Checks the live entity and its roster row separately against the locally recomputed profile.
     * Both comparisons need exact realm, sub-stage and tribulation count, so a value that is
     * higher but different still fails.
     */
    private static void assertPersistedProfile(GameTestHelper helper, SectSavedData data,
            SectSavedData.SectRecord sect, SectRole role, WanderingCultivatorEntity npc) {
        GeneratedSectCultivationProfile.Profile expected = GeneratedSectCultivationProfile
                .forRole(sect.id, sectPowerScore(sect), role);
        helper.m_246336_(npc.getRealm() == expected.realm()
                        && npc.getSubStage() == expected.subStage()
                        && npc.getLooseImmortalTribulations()
                                        == expected.looseImmortalTribulations(),
                "The live " + role + " entity must receive its exact generated profile");
        helper.m_246336_(expected.realm().id().equals(
                                        data.memberRealmIdForGameTest(sect.id, npc.m_20148_()))
                        && expected.subStage().id().equals(
                                        data.memberSubStageIdForGameTest(sect.id, npc.m_20148_()))
                        && expected.looseImmortalTribulations() == data
                                        .memberLooseImmortalTribulationsForGameTest(
                                                        sect.id, npc.m_20148_()),
                "The persisted " + role + " roster row must match the live entity");
    }

    private static int rosterProgress(SectSavedData data, String sectId,
                                       WanderingCultivatorEntity npc) {
        // Turns the stored realm and sub-stage ids back into enums so roster rows can be compared
        // with the same progress scale as live entities.
        Realm realm = Realm.byId(data.memberRealmIdForGameTest(sectId, npc.m_20148_()));
        SubStage subStage = SubStage.byId(data.memberSubStageIdForGameTest(sectId, npc.m_20148_()));
        return realm.progressIndex(subStage);
    }

    /**
     * Progress read from the live entity's own fields, as opposed to the roster row.
     */
    private static int entityProgress(WanderingCultivatorEntity npc) {
        return npc.getRealm().progressIndex(npc.getSubStage());
    }

    /** Sect power score derived from the protection array and the sect radius. */
    private static int sectPowerScore(SectSavedData.SectRecord sect) {
        // The protection array gives 2 points and the radius up to 2 more. For example, no array
        // and radius 130 gives 1, and an array with radius 175 gives 4, the highest score.
        int score = sect.hasProtectionArray ? 2 : 0;
        if (sect.radius >= 130) {
            score++;
        }
        if (sect.radius >= 175) {
            score++;
        }
        return score;
    }

    private static List<SectRole> allGeneratedRoles() {
        // Copies the immutable list so ANCESTOR can be added last. The iteration order does not
        // matter for the power test.
        List<SectRole> roles = new ArrayList<>(ORDINARY_HIERARCHY);
        roles.add(SectRole.ANCESTOR);
        return roles;
    }

    /**
     * Runs from each level-backed test's finally block, so it can see a partly filled list.
     */
    private static void cleanup(SectSavedData data,
                                List<WanderingCultivatorEntity> spawned) {
        for (WanderingCultivatorEntity npc : spawned) {
            if (npc == null) {
                continue;
            }
            // Only NPCs that still have a membership are removed from the sect. The weak elder in
            // the succession test has already been removed by then.
            if (npc.hasSectMembership()) {
                data.removeNpcMember(npc);
            }
            // Runs for every non-null NPC, whether or not it was still a member.
            npc.m_146870_();
        }
    }
}
