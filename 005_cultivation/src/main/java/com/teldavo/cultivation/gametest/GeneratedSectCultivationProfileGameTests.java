/*
 * Regression checks, run as game tests, for the cultivation profiles that generated sects give
 * their members. Two tests sweep 512 sect ids and power scores 0 to 4 through
 * GeneratedSectCultivationProfile.forRole. They check that roles stay strictly ordered, that each
 * profile replays identically and that no role drops when power rises. Two more build an isolated
 * sect in the test level and spawn members through the production settlement spawner, then check
 * how SectSavedData stores each profile, holds the first-master gate, survives a save/load,
 * migrates stripped legacy rows and handles natural succession. Those world tests add every
 * spawned NPC to a list and clear them in a finally block, so a failed check still hands back an
 * empty sect.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.ProgressionState;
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
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class GeneratedSectCultivationProfileGameTests {
    /**
     * Every test in this holder names this same structure template.
     */
    private static final String TEMPLATE = "sect_cleanup_empty";
    /**
     * Listed from highest to lowest rank; the first test relies on this order, since each role
     * must have strictly lower progress than the one before it. ANCESTOR is left out and compared
     * only against MASTER.
     */
    private static final List<SectRole> ORDINARY_HIERARCHY = List.of(
        SectRole.MASTER,
        SectRole.GRAND_ELDER,
        SectRole.ELDER,
        SectRole.DIRECT_DISCIPLE,
        SectRole.INNER_DISCIPLE,
        SectRole.OUTER_DISCIPLE,
        SectRole.GUARD_DISCIPLE,
        SectRole.SERVANT
    );

    private GeneratedSectCultivationProfileGameTests() {
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 1L, m_177042_ = 20)
    public static void everyGeneratedRoleIsStrictlyOrderedAcrossSeedsAndPowerScores(GameTestHelper helper) {
        // Floor for every ordinary role: the progress index of early Qi Refining.
        int minimum = Realm.QI_REFINING.progressIndex(SubStage.EARLY);
        // 512 ids times 5 power scores gives 2,560 sect/power pairs, each needing 8 ordered
        // lookups plus 2 for the ancestor/master comparison.
        for (int seed = 0; seed < 512; seed++) {
            String sectId = "hierarchy:" + seed;
            for (int power = 0; power <= 4; power++) {
                // Starting at Integer.MAX_VALUE lets MASTER, the first role in the list, pass the
                // strict-descent check whatever its index is.
                int previous = Integer.MAX_VALUE;
                for (SectRole role : ORDINARY_HIERARCHY) {
                    GeneratedSectCultivationProfile.Profile profile =
                        GeneratedSectCultivationProfile.forRole(sectId, power, role);
                    // Both conditions are checked for every role, so a role can fail on the floor,
                    // on the ordering, or on both.
                    helper.m_246336_(profile.progressIndex() >= minimum,
                        "Generated sect members must never fall below Qi Refining: "
                            + sectId + " power=" + power + " role=" + role);
                    helper.m_246336_(profile.progressIndex() < previous,
                        "Every lower role must have strictly lower realm/sub-stage progress: "
                            + sectId + " power=" + power + " role=" + role);
                    // The next role is compared with this one only, so the chain proves strict
                    // descent from MASTER down to SERVANT.
                    previous = profile.progressIndex();
                }
                // The ancestor sits outside the ordered list, so a separate check keeps it
                // strictly above the master at the same power.
                GeneratedSectCultivationProfile.Profile ancestor =
                    GeneratedSectCultivationProfile.forRole(sectId, power, SectRole.ANCESTOR);
                GeneratedSectCultivationProfile.Profile master =
                    GeneratedSectCultivationProfile.forRole(sectId, power, SectRole.MASTER);
                helper.m_246336_(ancestor.progressIndex() > master.progressIndex(),
                    "A generated ancestor must remain above its sect master");
            }
        }
        // All four tests log this same line once every check in them has run.
        TeldavoCultivationMod.LOGGER.info("Population1592 legacy/natural sect regression PASS");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 1L, m_177042_ = 20)
    public static void profilesAreStableAndSectPowerNeverLowersAnyRole(GameTestHelper helper) {
        for (int seed = 0; seed < 512; seed++) {
            String sectId = "power:" + seed;
            for (SectRole role : allGeneratedRoles()) {
                // Integer.MIN_VALUE lets power 0 pass the no-lowering check whatever its progress,
                // so each role starts a fresh chain across powers 0 to 4.
                int previousPowerProgress = Integer.MIN_VALUE;
                GeneratedSectCultivationProfile.Profile previousProfile = null;
                for (int power = 0; power <= 4; power++) {
                    GeneratedSectCultivationProfile.Profile profile =
                        GeneratedSectCultivationProfile.forRole(sectId, power, role);
                    // Calling forRole twice with the same arguments and comparing the results with
                    // equals requires the profile to depend only on sectId, power and role.
                    helper.m_246336_(profile.equals(GeneratedSectCultivationProfile.forRole(sectId, power, role)),
                        "The same sect profile must replay deterministically");
                    helper.m_246336_(profile.progressIndex() >= previousPowerProgress,
                        "A stronger sect must not lower any role: " + sectId + " power=" + power
                            + " role=" + role);
                    // Because previousProfile chains from one power to the next, an ancestor that
                    // reaches TRUE_IMMORTAL at some power must stay there at every higher power.
                    if (role == SectRole.ANCESTOR
                        && previousProfile != null
                        && previousProfile.realm() == Realm.TRUE_IMMORTAL) {
                        helper.m_246336_(profile.realm() == Realm.TRUE_IMMORTAL,
                            "A stronger sect must not turn its True Immortal ancestor into a weaker Loose Immortal");
                    }
                    // A Loose Immortal ancestor must keep that realm, and its tribulation count
                    // must not fall. This is checked in addition to the progress-index check
                    // above.
                    if (role == SectRole.ANCESTOR
                        && previousProfile != null
                        && previousProfile.realm() == Realm.LOOSE_IMMORTAL) {
                        helper.m_246336_(profile.realm() == Realm.LOOSE_IMMORTAL
                                && profile.looseImmortalTribulations()
                                    >= previousProfile.looseImmortalTribulations(),
                            "A stronger sect must not reduce its Loose Immortal ancestor's tribulation level");
                    }
                    previousPowerProgress = profile.progressIndex();
                    previousProfile = profile;
                }
            }
            // A power-0 master must land between Foundation Building and Nascent Soul inclusive.
            // The bounds are compared by enum ordinal, so this check depends on the declaration
            // order of Realm.
            Realm weakMaster = GeneratedSectCultivationProfile.forRole(sectId, 0, SectRole.MASTER).realm();
            helper.m_246336_(weakMaster.ordinal() >= Realm.FOUNDATION_BUILDING.ordinal()
                    && weakMaster.ordinal() <= Realm.NASCENT_SOUL.ordinal(),
                "Small-sect masters must retain the historical Foundation-to-Nascent band");
        }
        TeldavoCultivationMod.LOGGER.info("Population1592 legacy/natural sect regression PASS");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 1L, m_177042_ = 60)
    public static void productionSpawnerPersistsProfilesAndWaitsForTheInitialMaster(
        GameTestHelper helper
    ) {
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        // The centre is given relative to the test structure and converted to an absolute world
        // position for the spawner and the sect record.
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        // sectPowerScore later reads this record's fields, so every expected profile in this test
        // follows whatever power the record reports.
        SectSavedData.SectRecord sect = data.createIsolatedGeneratedSectForGameTest(
            level, 1_261_733L, center, false, 64);
        // NPCs go into this list as soon as they spawn, so the finally block can clear them even
        // if a later check or spawn fails.
        List<WanderingCultivatorEntity> spawned = new ArrayList<>();
        try {
            // Version 1 and the pending-master flag must already be set before any member exists.
            helper.m_246336_(data.generatedCultivationProfileVersion(sect.id) == 1
                    && data.initialGeneratedMasterPendingForGameTest(sect.id),
                "A new generated sect must publish its profile schema before members spawn");

            // Every non-leader role is spawned first so that an elder is present while the master
            // seat is still empty.
            List<SectRole> rolesBeforeMaster = List.of(
                SectRole.ELDER,
                SectRole.INNER_DISCIPLE,
                SectRole.OUTER_DISCIPLE,
                SectRole.GUARD_DISCIPLE,
                SectRole.SERVANT
            );
            WanderingCultivatorEntity firstElder = null;
            for (int index = 0; index < rolesBeforeMaster.size(); index++) {
                SectRole role = rolesBeforeMaster.get(index);
                // Each NPC gets its own x offset and seed. For example, index 0 (ELDER) goes to
                // (-3,0,2) with seed 1,261,800, and index 4 (SERVANT) goes to (1,0,2) with seed
                // 1,261,804.
                WanderingCultivatorEntity npc = spawn(helper, level, data, sect, role,
                    center.m_7918_(index - 3, 0, 2), 1_261_800L + index);
                spawned.add(npc);
                // The elder is kept to check later that it was not promoted and that migration
                // raises it.
                if (role == SectRole.ELDER) {
                    firstElder = npc;
                }
                assertPersistedProfile(helper, data, sect, role, npc);
            }

            // A single sect-systems tick while the master is pending must leave the elder as an
            // elder and the master count at zero.
            data.tickSectISystemsForGameTest(level);
            helper.m_246336_(firstElder != null
                    && firstElder.getSectRole() == SectRole.ELDER
                    && data.memberRoleCountForGameTest(sect.id, SectRole.MASTER) == 0
                    && data.initialGeneratedMasterPendingForGameTest(sect.id),
                "A delayed main-hall task must not let an elder become the initial master");

            // Saving into a fresh tag and loading it as a separate SectSavedData checks
            // persistence without changing the live data.
            SectSavedData pendingReload = SectSavedData.load(data.m_7176_(new CompoundTag()));
            helper.m_246336_(pendingReload.initialGeneratedMasterPendingForGameTest(sect.id)
                    && pendingReload.generatedCultivationProfileVersion(sect.id) == 1,
                "The initial-master gate and profile schema must survive a save/reload");

            // The master spawns on the opposite side of the centre, at (0,0,-2), away from the
            // first row.
            WanderingCultivatorEntity master = spawn(helper, level, data, sect, SectRole.MASTER,
                center.m_7918_(0, 0, -2), 1_261_900L);
            spawned.add(master);
            assertPersistedProfile(helper, data, sect, SectRole.MASTER, master);
            // Right after the master registers, the gate must be closed and exactly one master
            // counted, with no tick run in between.
            helper.m_246336_(!data.initialGeneratedMasterPendingForGameTest(sect.id)
                    && data.memberRoleCountForGameTest(sect.id, SectRole.MASTER) == 1,
                "Registering the generated master must atomically release the vacancy gate");
            // The master's own UUID resolves back to MASTER, while any other UUID asking for
            // MASTER is demoted to ELDER. The UUID built here is just a second id that differs
            // from the master's.
            helper.m_246336_(
                data.resolveDeferredNpcSpawnRole(sect.id, SectRole.MASTER, master.m_20148_())
                    == SectRole.MASTER
                    && data.resolveDeferredNpcSpawnRole(
                        sect.id, SectRole.MASTER, new UUID(0L, 1_261_999L)) == SectRole.ELDER,
                "A split-save replay must preserve its own master row while rejecting a second master");

            // These roles can only be filled once the master exists. They spawn at x offsets 2 to
            // 4 on the z = -2 row, with seeds 1,261,910 to 1,261,912.
            List<SectRole> remainingRoles = List.of(
                SectRole.GRAND_ELDER,
                SectRole.DIRECT_DISCIPLE,
                SectRole.ANCESTOR
            );
            for (int index = 0; index < remainingRoles.size(); index++) {
                SectRole role = remainingRoles.get(index);
                WanderingCultivatorEntity npc = spawn(helper, level, data, sect, role,
                    center.m_7918_(index + 2, 0, -2), 1_261_910L + index);
                spawned.add(npc);
                assertPersistedProfile(helper, data, sect, role, npc);
            }

            // Pushing the master and elder roster rows down to early Qi Refining gives the
            // migration below a weak leader to raise.
            data.setMemberCultivationForGameTest(sect.id, master.m_20148_(),
                Realm.QI_REFINING, SubStage.EARLY);
            // The explicit throw keeps a missing elder from reaching the UUID lookup that follows.
            if (firstElder == null) {
                throw new IllegalStateException("Expected the generated elder fixture");
            }
            data.setMemberCultivationForGameTest(sect.id, firstElder.m_20148_(),
                Realm.QI_REFINING, SubStage.EARLY);
            // A legacy image is made by saving the live data and then deleting this sect's schema
            // version and pending-master flag from its row in the saved sect list.
            CompoundTag legacyImage = data.m_7176_(new CompoundTag());
            ListTag legacySects = legacyImage.m_128437_("sects", 10);
            for (int index = 0; index < legacySects.size(); index++) {
                CompoundTag row = legacySects.m_128728_(index);
                if (sect.id.equals(row.m_128461_("id"))) {
                    row.m_128473_("generatedCultivationProfileVersion");
                    row.m_128473_("initialGeneratedMasterPending");
                }
            }
            // The marker is removed at every depth, so the loaded data sees members as they looked
            // before that policy existed.
            removeNaturalPopulationMarker(legacyImage);
            SectSavedData migrated = SectSavedData.load(legacyImage);
            // The floors use the same power score the spawner's profile came from, so the check
            // measures migration against this sect's own role profiles.
            GeneratedSectCultivationProfile.Profile masterFloor =
                GeneratedSectCultivationProfile.forRole(sect.id, sectPowerScore(sect), SectRole.MASTER);
            GeneratedSectCultivationProfile.Profile elderFloor =
                GeneratedSectCultivationProfile.forRole(sect.id, sectPowerScore(sect), SectRole.ELDER);
            // Migration must restore version 1 and lift the weakened master and elder to at least
            // their role floors, while their roster rows stay in place.
            helper.m_246336_(migrated.generatedCultivationProfileVersion(sect.id) == 1
                    && rosterProgress(migrated, sect.id, master) >= masterFloor.progressIndex()
                    && rosterProgress(migrated, sect.id, firstElder) >= elderFloor.progressIndex(),
                "Old generated sects must migrate by raising weak leaders without resetting the roster");
        } finally {
            // Cleanup runs whether the checks pass or throw, so the shared template is left with
            // no leftover members.
            cleanup(data, spawned);
        }
        TeldavoCultivationMod.LOGGER.info("Population1592 legacy/natural sect regression PASS");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 1L, m_177042_ = 60)
    public static void naturalSuccessionPreservesRolledCultivation(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData.SectRecord sect = data.createIsolatedGeneratedSectForGameTest(
            level, 1_261_950L, center, false, 64);
        List<WanderingCultivatorEntity> spawned = new ArrayList<>();
        try {
            // A single elder is spawned at the centre with seed 1,261,952, so it is the only
            // candidate when the master seat opens.
            WanderingCultivatorEntity weakElder = spawn(helper, level, data, sect, SectRole.ELDER,
                center.m_7918_(0, 0, 0), 1_261_952L);
            spawned.add(weakElder);
            // The entity and its roster row are both set to early Qi Refining, so the later checks
            // can compare the two against the same value.
            weakElder.applySectCultivationSnapshot(Realm.QI_REFINING, SubStage.EARLY, 0);
            data.setMemberCultivationForGameTest(sect.id, weakElder.m_20148_(),
                Realm.QI_REFINING, SubStage.EARLY);
            // An Integer.MAX_VALUE lifespan is a value no reset would produce, so a later read of
            // the same value proves it was carried over.
            data.setMemberLifespanForGameTest(sect.id, weakElder.m_20148_(), Integer.MAX_VALUE);
            // Releasing the gate is what allows the following tick to promote someone to master by
            // natural succession.
            helper.m_246336_(data.releaseInitialGeneratedMasterAfterPermanentFailure(sect.id),
                "A permanently parked initial master task must release its vacancy gate");
            data.tickSectISystemsForGameTest(level);
            GeneratedSectCultivationProfile.forRole(sect.id, 0, SectRole.MASTER);
            // Promotion must change the role on both the entity and the roster, while cultivation
            // and lifespan stay exactly as they were.
            helper.m_246336_(weakElder.getSectRole() == SectRole.MASTER
                    && SectRole.MASTER.id().equals(data.memberRoleIdForGameTest(sect.id,
                        weakElder.m_20148_()))
                    && entityProgress(weakElder)
                        == Realm.QI_REFINING.progressIndex(SubStage.EARLY)
                    && rosterProgress(data, sect.id, weakElder)
                        == Realm.QI_REFINING.progressIndex(SubStage.EARLY)
                    && data.memberLifespanDaysForGameTest(sect.id, weakElder.m_20148_())
                        == Integer.MAX_VALUE,
                "A naturally generated promoted master retains cultivation and lifespan");

            // The snapshot is reapplied before each further step, so any rise in cultivation can
            // only come from that step.
            weakElder.applySectCultivationSnapshot(Realm.QI_REFINING, SubStage.EARLY, 0);
            data.tickSectISystemsForGameTest(level);
            helper.m_246336_(entityProgress(weakElder)
                    == Realm.QI_REFINING.progressIndex(SubStage.EARLY),
                "Natural master is not promoted by the legacy role floor");
            // Refreshing the NPC from the roster must not pull its cultivation up to the master's
            // role profile.
            weakElder.applySectCultivationSnapshot(Realm.QI_REFINING, SubStage.EARLY, 0);
            data.refreshNpcCultivationForGameTest(sect.id, weakElder);
            helper.m_246336_(entityProgress(weakElder)
                    == Realm.QI_REFINING.progressIndex(SubStage.EARLY)
                    && rosterProgress(data, sect.id, weakElder)
                        == Realm.QI_REFINING.progressIndex(SubStage.EARLY),
                "Opening the NPC snapshot retains natural cultivation");

            // A second elder at (2,0,0) with seed 1,261,953 is set far above any role floor, to
            // check that succession never lowers cultivation.
            WanderingCultivatorEntity advancedElder = spawn(helper, level, data, sect,
                SectRole.ELDER, center.m_7918_(2, 0, 0), 1_261_953L);
            spawned.add(advancedElder);
            advancedElder.applySectCultivationSnapshot(
                Realm.TRIBULATION_TRANSCENDENCE, SubStage.PEAK, 0);
            data.setMemberCultivationForGameTest(sect.id, advancedElder.m_20148_(),
                Realm.TRIBULATION_TRANSCENDENCE, SubStage.PEAK);
            // The acting master is taken out of the roster and then removed from the world, which
            // leaves the master seat empty for the next tick.
            helper.m_246336_(data.removeNpcMember(weakElder),
                "The acting master must be removable for the no-downgrade fixture");
            weakElder.m_146870_();
            data.tickSectISystemsForGameTest(level);
            // Both the entity and its roster row must keep exactly this index after promotion.
            int advancedProgress = Realm.TRIBULATION_TRANSCENDENCE.progressIndex(SubStage.PEAK);
            helper.m_246336_(advancedElder.getSectRole() == SectRole.MASTER
                    && entityProgress(advancedElder) == advancedProgress
                    && rosterProgress(data, sect.id, advancedElder) == advancedProgress,
                "Succession must never downgrade cultivation already above the role floor");
        } finally {
            cleanup(data, spawned);
        }
        TeldavoCultivationMod.LOGGER.info("Population1592 legacy/natural sect regression PASS");
        helper.m_177412_();
    }

    /**
     * Wraps the production spawner. It checks the result and then throws on null, so callers can
     * use the returned NPC without a null check.
     */
    private static WanderingCultivatorEntity spawn(
        GameTestHelper helper,
        ServerLevel level,
        SectSavedData data,
        SectSavedData.SectRecord sect,
        SectRole role,
        BlockPos pos,
        long seed
    ) {
        WanderingCultivatorEntity npc =
            SectSettlementFeature.spawnGeneratedSectNpcForGameTest(level, seed, sect, data, role, pos);
        helper.m_246336_(npc != null,
            "The production generated-sect spawner must create " + role);
        if (npc == null) {
            throw new IllegalStateException("Generated-sect NPC spawn unexpectedly returned null");
        }
        return npc;
    }

    private static void assertPersistedProfile(
        GameTestHelper helper,
        SectSavedData data,
        SectSavedData.SectRecord sect,
        SectRole role,
        WanderingCultivatorEntity npc
    ) {
        // The marker tag must be present and the realm must lie between Qi Refining and Loose
        // Immortal by ordinal.
        helper.m_246336_(npc.getPersistentData().m_128471_("NaturalPopulation1592")
                && npc.getRealm().ordinal() >= Realm.QI_REFINING.ordinal()
                && npc.getRealm().ordinal() <= Realm.LOOSE_IMMORTAL.ordinal(),
            "New sect member retains the post-birth cultivation preservation policy");
        GeneratedSectCultivationProfile.Profile profile =
            GeneratedSectCultivationProfile.forRole(sect.id, sectPowerScore(sect), role);
        // The expected realm and sub-stage go through the sect population's apply with the role.
        // The checks then read them back from the tag, so any rewrite apply makes becomes part of
        // the expected value.
        CompoundTag expected = new CompoundTag();
        expected.m_128359_("forcedRealmId", profile.realm().id());
        expected.m_128359_("forcedSubStageId", profile.subStage().id());
        data.population(sect.id).apply(expected, 0L, role);
        helper.m_246336_(
            npc.getRealm() == Realm.byId(expected.m_128461_("forcedRealmId"))
                && npc.getSubStage() == SubStage.byId(expected.m_128461_("forcedSubStageId"))
                && npc.getLooseImmortalTribulations() == profile.looseImmortalTribulations()
                && (npc.getRealm() != Realm.QI_REFINING
                    || npc.qiLayer() == ProgressionState.legacyLayer(profile.subStage())),
            "Production spawn must apply the exact role profile, including Qi layers and demon minimums");
        // The stored roster ids and tribulation count must equal the live entity's, so the stored
        // row and the entity agree.
        helper.m_246336_(
            npc.getRealm().id().equals(data.memberRealmIdForGameTest(sect.id, npc.m_20148_()))
                && npc.getSubStage().id().equals(data.memberSubStageIdForGameTest(
                    sect.id, npc.m_20148_()))
                && npc.getLooseImmortalTribulations()
                    == data.memberLooseImmortalTribulationsForGameTest(
                        sect.id, npc.m_20148_()),
            "Persisted role profile matches the live entity without rerolling on save");
    }

    /**
     * Strips the marker from this tag first, then recurses into child compounds and into compound
     * entries of lists. Other list entries are skipped.
     */
    private static void removeNaturalPopulationMarker(CompoundTag tag) {
        tag.m_128473_("NaturalPopulation1592");
        for (String key : tag.m_128431_()) {
            Tag value = tag.m_128423_(key);
            if (value instanceof CompoundTag child) {
                removeNaturalPopulationMarker(child);
            }
            if (value instanceof ListTag list) {
                for (Tag entry : list) {
                    if (entry instanceof CompoundTag child) {
                        removeNaturalPopulationMarker(child);
                    }
                }
            }
        }
    }

    /**
     * Reads the member's stored realm and sub-stage ids, converts them back to enums and combines
     * them into one comparable index.
     */
    private static int rosterProgress(
        SectSavedData data,
        String sectId,
        WanderingCultivatorEntity npc
    ) {
        Realm realm = Realm.byId(data.memberRealmIdForGameTest(sectId, npc.m_20148_()));
        SubStage subStage = SubStage.byId(data.memberSubStageIdForGameTest(
            sectId, npc.m_20148_()));
        return realm.progressIndex(subStage);
    }

    private static int entityProgress(WanderingCultivatorEntity npc) {
        return npc.getRealm().progressIndex(npc.getSubStage());
    }

    /**
     * The score ranges from 0 to 4, matching the loops in the first two tests. A protection array
     * adds 2, a radius of at least 130 adds 1, and a radius of at least 175 adds 1 more. For
     * example, radius 180 with an array gives 4, radius 150 without one gives 1, and radius 64
     * without one gives 0.
     */
    private static int sectPowerScore(SectSavedData.SectRecord sect) {
        int score = sect.hasProtectionArray ? 2 : 0;
        if (sect.radius >= 130) {
            score++;
        }
        if (sect.radius >= 175) {
            score++;
        }
        return score;
    }

    /**
     * Returns a new list of the eight ordinary roles followed by ANCESTOR, nine roles in all.
     */
    private static List<SectRole> allGeneratedRoles() {
        List<SectRole> roles = new ArrayList<>(ORDINARY_HIERARCHY);
        roles.add(SectRole.ANCESTOR);
        return roles;
    }

    /**
     * Removes each spawned NPC from the sect roster and the world, skipping null entries.
     */
    private static void cleanup(
        SectSavedData data,
        List<WanderingCultivatorEntity> spawned
    ) {
        for (WanderingCultivatorEntity npc : spawned) {
            if (npc == null) {
                continue;
            }
            // Membership is removed only for NPCs that still report one, such as those not already
            // taken out during the test.
            if (npc.hasSectMembership()) {
                data.removeNpcMember(npc);
            }
            npc.m_146870_();
        }
    }
}
