/*
 * Game tests that drive the sect department rules in SectSavedData through real blocks and real
 * NPC entities. Each test builds a DepartmentFixture, which lays a floor, creates an isolated sect
 * and can seed a master. It then spawns and registers members, builds furnace structures, runs
 * department ticks, and checks the data through its test-only accessors. Checks cover the
 * department lifecycle, leadership succession, staffing ratios, day shifts, capped and rolled-back
 * production, and a full shortage-to-production loop. Every fixture must be cleaned in a finally
 * block, because entities are also recorded in the static TRACKED_ENTITIES set, which outlives a
 * single test.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.block.alchemy.AlchemyFurnaceStructure;
import com.teldavo.cultivation.block.refining.RefiningFurnaceStructure;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.cultivation.sect.SectDepartmentType;
import com.teldavo.cultivation.cultivation.sect.SectNpcOverheadBubbleRules;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Sect department coverage: complete workshop structures found and dissolve departments,
 * staffing restores exact membership, shifts partition workers, and production is atomic
 * under a daily output cap.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class SectDepartmentGameTests {
    /**
     * Six distinct batch strings, one per test method below, so no two of these tests are tagged
     * with the same batch.
     */
    private static final String LIFECYCLE_BATCH = "sectDepartmentLifecycleBatch";
    private static final String LEADERSHIP_BATCH = "sectDepartmentLeadershipBatch";
    private static final String STAFFING_BATCH = "sectDepartmentStaffingBatch";
    private static final String WORK_BATCH = "sectDepartmentWorkBatch";
    private static final String PRODUCTION_BATCH = "sectDepartmentProductionBatch";
    private static final String CLOSED_LOOP_BATCH = "sectDepartmentClosedLoopBatch";
    /**
     * Every test names this one template; each fixture then writes its own floor and air volume
     * over it, so the tests rely on no template contents.
     */
    private static final String TEMPLATE = "sect_cleanup_empty";
    /**
     * Tag that track() attaches to every fixture entity through the isolation hooks;
     * purgeTrackedAndTagged also scans the level for it, so tagged bodies can be found even after
     * the tracked object references are gone.
     */
    private static final String FIXTURE_TAG = "teldavo_gametest:sect_department_fixture";
    /**
     * Vertical layout relative to the fixture center, which sits at FEET_Y: the floor lies one
     * block below it, and coreAt() places furnace cores CORE_Y - FEET_Y = 2 blocks above it.
     */
    private static final int FLOOR_Y = 3;
    private static final int FEET_Y = FLOOR_Y + 1;
    private static final int CORE_Y = FLOOR_Y + 3;
    /**
     * Static and shared by every fixture in every test, unlike each fixture's own entities list;
     * track() adds to it, cleanup() removes only that fixture's entries, and purgeTrackedAndTagged
     * empties it completely.
     */
    private static final Set<Entity> TRACKED_ENTITIES = ConcurrentHashMap.newKeySet();

    /**
     * Holds only static tests and helpers, so no instance is ever created.
     */
    private SectDepartmentGameTests() {
    }

    /**
     * Covers the department lifecycle. Structures found departments, repeated reconciliation adds
     * nothing, a second core joins the existing department, data survives a save round-trip, and
     * breaking cores dissolves a department only after its last core is gone. Alchemy and refining
     * stay independent throughout, including their shortage orders.
     */
    @GameTest(m_177043_ = LIFECYCLE_BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
            m_177047_ = 2L, m_177042_ = 200)
    public static void completeStructuresFoundIdempotentMultiCoreAndLastBreakDissolves(GameTestHelper helper) {
        // Radius 14 leaves room for three cores up to 7 blocks from the center; create() also
        // seeds the stable master, because this test is not about leadership.
        DepartmentFixture fixture = DepartmentFixture.create(helper, 1_171_001L, new BlockPos(16, 4, 16), 14, true);
        // Cleanup sits in finally so that the fixture's NPCs, roster entries and placed blocks are
        // removed on every exit path, including an exception thrown by a check.
        try {
            // Both alchemy cores and the refining core are 5 to 7 blocks from the center on
            // different axes, and all three sit at the CORE_Y height given by coreAt().
            BlockPos alchemyFirst = fixture.coreAt(-5, 0);
            BlockPos alchemySecond = fixture.coreAt(5, 0);
            BlockPos refining = fixture.coreAt(0, 7);

            // buildAlchemy already reconciles the workshop explicitly; the tick that follows runs
            // the periodic path, and that path must not found the department a second time.
            fixture.buildAlchemy(alchemyFirst);
            fixture.tickDepartments();
            helper.m_246336_(fixture.data.departmentActiveForGameTest(
                            fixture.sect.id, SectDepartmentType.ALCHEMY)
                            && fixture.data.departmentCoreCountForGameTest(
                            fixture.sect.id, SectDepartmentType.ALCHEMY) == 1,
                    "A complete in-range alchemy furnace must found one alchemy department");
            helper.m_246336_(fixture.data.departmentEventCountForGameTest(fixture.sect.id,
                            SectDepartmentType.ALCHEMY, SectSavedData.SectEventType.DEPARTMENT_FOUNDED) == 1,
                    "The first structure must append exactly one founding event");
            // A second tick with no world change checks idempotence: the core count must stay at 1
            // and the founding log must not grow to 2.
            fixture.tickDepartments();
            helper.m_246336_(fixture.data.departmentCoreCountForGameTest(fixture.sect.id,
                            SectDepartmentType.ALCHEMY) == 1
                            && fixture.data.departmentEventCountForGameTest(fixture.sect.id,
                            SectDepartmentType.ALCHEMY, SectSavedData.SectEventType.DEPARTMENT_FOUNDED) == 1,
                    "Repeated loaded reconciliation must be idempotent");

            // Both new structures are placed before a single tick, so one reconciliation must
            // handle a join to the existing alchemy department and a fresh refining founding.
            fixture.buildAlchemy(alchemySecond);
            fixture.buildRefining(refining);
            fixture.tickDepartments();
            helper.m_246336_(fixture.data.departmentCoreCountForGameTest(fixture.sect.id,
                            SectDepartmentType.ALCHEMY) == 2,
                    "A second complete alchemy core must join the same department");
            helper.m_246336_(fixture.data.departmentActiveForGameTest(fixture.sect.id,
                            SectDepartmentType.REFINING)
                            && fixture.data.departmentCoreCountForGameTest(
                            fixture.sect.id, SectDepartmentType.REFINING) == 1,
                    "A complete refining furnace must independently found its department");
            helper.m_246336_(fixture.data.departmentEventCountForGameTest(fixture.sect.id,
                                    SectDepartmentType.ALCHEMY, SectSavedData.SectEventType.DEPARTMENT_FOUNDED) == 1
                            && fixture.data.departmentEventCountForGameTest(fixture.sect.id,
                                    SectDepartmentType.REFINING, SectSavedData.SectEventType.DEPARTMENT_FOUNDED) == 1,
                    "Each department type must log one and only one founding event");

            // The tag produced from the live data into an empty CompoundTag is passed to
            // SectSavedData.load, which gives a separate instance. Only the core counts are
            // checked on that copy, and every later step keeps using fixture.data.
            SectSavedData reloaded = SectSavedData.load(fixture.data.m_7176_(new CompoundTag()));
            helper.m_246336_(reloaded.departmentCoreCountForGameTest(fixture.sect.id,
                                    SectDepartmentType.ALCHEMY) == 2
                            && reloaded.departmentCoreCountForGameTest(fixture.sect.id,
                                    SectDepartmentType.REFINING) == 1,
                    "Department type and every backing core must survive SavedData round-trip");

            // Removing one required block makes the first alchemy structure incomplete, while the
            // second alchemy core remains complete.
            fixture.breakRequiredBlock(SectDepartmentType.ALCHEMY, alchemyFirst);
            fixture.tickDepartments();
            helper.m_246336_(fixture.data.departmentActiveForGameTest(fixture.sect.id,
                            SectDepartmentType.ALCHEMY)
                            && fixture.data.departmentCoreCountForGameTest(fixture.sect.id,
                            SectDepartmentType.ALCHEMY) == 1,
                    "Breaking one of multiple cores must not dissolve a still-backed department");
            helper.m_246336_(fixture.data.departmentEventCountForGameTest(fixture.sect.id,
                            SectDepartmentType.ALCHEMY, SectSavedData.SectEventType.DEPARTMENT_DISSOLVED) == 0,
                    "A surviving complete core must suppress a false dissolution log");

            // The second alchemy core is now incomplete too, so no complete alchemy core is left
            // and the department must dissolve.
            fixture.breakRequiredBlock(SectDepartmentType.ALCHEMY, alchemySecond);
            fixture.tickDepartments();
            helper.m_246336_(!fixture.data.departmentActiveForGameTest(fixture.sect.id,
                            SectDepartmentType.ALCHEMY),
                    "Breaking the final alchemy structure must dissolve the department");
            helper.m_246336_(fixture.data.departmentActiveForGameTest(fixture.sect.id,
                            SectDepartmentType.REFINING),
                    "Alchemy dissolution must not affect the refining department");
            // Once alchemy has dissolved, its herb shortage order must disappear, while the order
            // for the other item must still be open; that order belongs to the still-active
            // refining department, so cancellation is per department.
            helper.m_246336_(fixture.data.taskRequiredItemCountForGameTest(
                                    fixture.sect.id, ModItems.HERB.get()) == 0
                            && fixture.data.taskRequiredItemCountForGameTest(
                                    fixture.sect.id, Items.f_151050_) > 0,
                    "Dissolution must cancel only its unaccepted shortage order");

            // With refining gone, each type has one dissolution event, and no system purchase
            // order may remain.
            fixture.breakRequiredBlock(SectDepartmentType.REFINING, refining);
            fixture.tickDepartments();
            helper.m_246336_(!fixture.data.departmentActiveForGameTest(fixture.sect.id,
                                    SectDepartmentType.REFINING)
                            && fixture.data.departmentEventCountForGameTest(fixture.sect.id,
                                    SectDepartmentType.ALCHEMY, SectSavedData.SectEventType.DEPARTMENT_DISSOLVED) == 1
                            && fixture.data.departmentEventCountForGameTest(fixture.sect.id,
                                    SectDepartmentType.REFINING, SectSavedData.SectEventType.DEPARTMENT_DISSOLVED) == 1,
                    "The final refining break must dissolve independently and log once");
            helper.m_246336_(fixture.data.systemPurchaseTaskCountForGameTest(fixture.sect.id) == 0,
                    "Removing every department must leave no stale unaccepted material order");
            helper.m_177412_();
        } finally {
            // cleanup() ignores a second call, so running it here is harmless even when the test
            // body has already failed partway.
            fixture.cleanup();
        }
    }

    /**
     * Builds a small sect with no master or elder. It checks that one reconciliation installs four
     * hall chiefs and a master, refills the chief post the master vacated, and leaves everyone's
     * cultivation and stones alone. It then checks repeat runs, a stale entity role, a late
     * canonical master and a chief's death.
     */
    @GameTest(m_177043_ = LEADERSHIP_BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
            m_177047_ = 2L, m_177042_ = 300)
    public static void smallSectLeadershipVacanciesConvergeAndRefillDeterministically(GameTestHelper helper) {
        // The fixture skips the seeded master, so the sect enters reconciliation with no top
        // leader; radius 10 keeps all candidates close to the center.
        DepartmentFixture fixture = DepartmentFixture.createWithoutLeadership(
                helper, 1_241_001L, new BlockPos(16, 4, 16), 10, true);
        try {
            List<WanderingCultivatorEntity> candidates = new ArrayList<>();
            // The two direct disciples differ in realm, and the expected chiefs below rely on
            // staffing splitting them across different halls.
            candidates.add(fixture.member("direct_treasury", SectRole.DIRECT_DISCIPLE,
                    Realm.SOUL_FORMATION, fixture.center.m_122025_(4)));
            candidates.add(fixture.member("direct_alchemy", SectRole.DIRECT_DISCIPLE,
                    Realm.GOLDEN_CORE, fixture.center.m_122025_(3)));
            // Eight inner disciples, all at the same realm and stood in a row at x offsets -4 to
            // +3, so the choice among them must fall to the UUID tie-break rather than realm.
            for (int index = 0; index < 8; index++) {
                candidates.add(fixture.member("inner_tie_" + index, SectRole.INNER_DISCIPLE,
                        Realm.MAHAYANA, fixture.center.m_7918_(index - 4, 0, 3)));
            }
            // The two guards differ only in realm, so the stronger one is expected to become
            // Enforcement chief.
            WanderingCultivatorEntity strongGuard = fixture.member("guard_strong",
                    SectRole.GUARD_DISCIPLE, Realm.FOUNDATION_BUILDING, fixture.center.m_122030_(3));
            WanderingCultivatorEntity weakGuard = fixture.member("guard_weak",
                    SectRole.GUARD_DISCIPLE, Realm.QI_REFINING, fixture.center.m_122030_(4));
            candidates.add(strongGuard);
            candidates.add(weakGuard);
            // Every candidate gets the same life values, so no candidate differs from another by
            // life during selection.
            for (WanderingCultivatorEntity candidate : candidates) {
                fixture.data.setMemberLifeForGameTest(fixture.sect.id, candidate.m_20148_(), 10.0, 0.25);
            }
            // The storage plate link and the single alchemy core are this fixture's only building
            // setup; the loop that follows requires four halls to be active anyway.
            fixture.data.setLinkedStoragePlateForGameTest(
                    fixture.sect.id, fixture.center.m_7918_(0, 0, 6));
            fixture.buildAlchemy(fixture.coreAt(0, 0));

            List<SectDepartmentType> expectedHalls = List.of(
                    SectDepartmentType.ENFORCEMENT, SectDepartmentType.ALCHEMY,
                    SectDepartmentType.HERBAL, SectDepartmentType.TREASURY);
            for (SectDepartmentType type : expectedHalls) {
                helper.m_246336_(fixture.data.departmentActiveForGameTest(fixture.sect.id, type),
                        "The small-sect leadership fixture must activate " + type.id());
            }
            helper.m_246336_(fixture.data.memberRoleCountForGameTest(fixture.sect.id, SectRole.MASTER) == 0
                            && fixture.data.memberRoleCountForGameTest(fixture.sect.id, SectRole.ELDER) == 0,
                    "The fixture must enter reconciliation without a generated master or elder");
            // Without the worldgen master, the initial gate must be released explicitly, and the
            // call must report success; the reconciliation below depends on it.
            helper.m_246336_(fixture.data.releaseInitialGeneratedMasterAfterPermanentFailure(fixture.sect.id),
                    "A fixture without its worldgen master must explicitly release the initial gate");

            // These lists are read before any tick that promotes anyone, so they capture the
            // hall-local pools that staffing produced. Each list keeps the order of candidates.
            List<WanderingCultivatorEntity> treasuryDirects = assignedCandidates(fixture, candidates,
                    SectDepartmentType.TREASURY, SectRole.DIRECT_DISCIPLE);
            List<WanderingCultivatorEntity> alchemyDirects = assignedCandidates(fixture, candidates,
                    SectDepartmentType.ALCHEMY, SectRole.DIRECT_DISCIPLE);
            List<WanderingCultivatorEntity> herbalInners = assignedCandidates(fixture, candidates,
                    SectDepartmentType.HERBAL, SectRole.INNER_DISCIPLE);
            List<WanderingCultivatorEntity> alchemyInners = assignedCandidates(fixture, candidates,
                    SectDepartmentType.ALCHEMY, SectRole.INNER_DISCIPLE);
            // One treasury direct, one alchemy direct and two inners each for herbal and alchemy;
            // the expected UUIDs below are derived from exactly these pools.
            helper.m_246336_(treasuryDirects.size() == 1 && alchemyDirects.size() == 1
                            && herbalInners.size() == 2 && alchemyInners.size() == 2,
                    "Production staffing must establish deterministic hall-local successor pools");
            // Expected outcome: each lone direct disciple chairs its hall. Of the two Mahayana
            // herbal inners, the lower UUID becomes herbal chief and then master, being the
            // highest realm among the new elders. The other herbal inner refills the herbal chief
            // post, and the lower alchemy inner is kept for the alchemy refill later. For example,
            // with herbal UUIDs a < b, a becomes master and b becomes herbal chief.
            UUID expectedTreasury = treasuryDirects.get(0).m_20148_();
            UUID expectedAlchemy = alchemyDirects.get(0).m_20148_();
            UUID expectedHerbalMaster = lowerUuid(herbalInners.get(0).m_20148_(), herbalInners.get(1).m_20148_());
            UUID expectedHerbalRefill = expectedHerbalMaster.equals(herbalInners.get(0).m_20148_())
                    ? herbalInners.get(1).m_20148_() : herbalInners.get(0).m_20148_();
            UUID expectedAlchemyRefill = lowerUuid(alchemyInners.get(0).m_20148_(), alchemyInners.get(1).m_20148_());

            // Snapshot of realm, sub-stage, progress and the three spirit stone counts for each
            // candidate, taken before the reconcile, so each member can be compared after it.
            Map<UUID, String> realmBefore = new LinkedHashMap<>();
            Map<UUID, String> subStageBefore = new LinkedHashMap<>();
            Map<UUID, Double> progressBefore = new LinkedHashMap<>();
            Map<UUID, Integer> lowStonesBefore = new LinkedHashMap<>();
            Map<UUID, Integer> midStonesBefore = new LinkedHashMap<>();
            Map<UUID, Integer> highStonesBefore = new LinkedHashMap<>();
            for (WanderingCultivatorEntity candidate : candidates) {
                UUID memberId = candidate.m_20148_();
                realmBefore.put(memberId, fixture.data.memberRealmIdForGameTest(fixture.sect.id, memberId));
                subStageBefore.put(memberId, fixture.data.memberSubStageIdForGameTest(fixture.sect.id, memberId));
                progressBefore.put(memberId, fixture.data.memberCultivationProgressForGameTest(fixture.sect.id, memberId));
                lowStonesBefore.put(memberId, fixture.data.memberPersonalItemCountForGameTest(
                        fixture.sect.id, memberId, ModItems.LOW_SPIRIT_STONE.get()));
                midStonesBefore.put(memberId, fixture.data.memberPersonalItemCountForGameTest(
                        fixture.sect.id, memberId, ModItems.MID_SPIRIT_STONE.get()));
                highStonesBefore.put(memberId, fixture.data.memberPersonalItemCountForGameTest(
                        fixture.sect.id, memberId, ModItems.HIGH_SPIRIT_STONE.get()));
            }

            // Baseline for SUCCESSION events; the checks below use differences from it and not
            // absolute counts.
            int successionBefore = fixture.data.eventCountForGameTest(fixture.sect.id,
                    SectSavedData.SectEventType.SUCCESSION);
            fixture.tickDepartments();

            helper.m_246336_(fixture.data.memberRoleCountForGameTest(
                            fixture.sect.id, SectRole.MASTER) == 1,
                    "One reconcile must install exactly one sect master");
            WanderingCultivatorEntity promotedMaster = candidateById(candidates, expectedHerbalMaster);
            helper.m_246336_(SectRole.MASTER.id().equals(fixture.data.memberRoleIdForGameTest(
                            fixture.sect.id, expectedHerbalMaster)),
                    "The highest-realm newly installed elder must become master");
            helper.m_246336_(promotedMaster != null && Objects.equals(
                            promotedMaster.getCultivatorNameStorage(),
                            fixture.data.masterNameForGameTest(fixture.sect.id)),
                    "The overview master name must resolve to the promoted member in the same snapshot");
            assertDepartmentChief(helper, fixture, SectDepartmentType.TREASURY,
                    candidateById(candidates, expectedTreasury));
            assertDepartmentChief(helper, fixture, SectDepartmentType.ALCHEMY,
                    candidateById(candidates, expectedAlchemy));
            assertDepartmentChief(helper, fixture, SectDepartmentType.HERBAL,
                    candidateById(candidates, expectedHerbalRefill));
            assertDepartmentChief(helper, fixture, SectDepartmentType.ENFORCEMENT, strongGuard);
            // Six promotions: four hall chiefs, the master, and the refill of the herbal chief
            // post that the master left, each logged once.
            helper.m_246336_(fixture.data.eventCountForGameTest(
                            fixture.sect.id, SectSavedData.SectEventType.SUCCESSION) - successionBefore == 6,
                    "Four chiefs, one master, and the vacated chief refill must each log one promotion");

            // The five members whose cultivation may rise with promotion; everyone else must keep
            // their exact state.
            Set<UUID> promotedLeadership = new LinkedHashSet<>(List.of(
                    expectedTreasury, expectedAlchemy, expectedHerbalMaster,
                    expectedHerbalRefill, strongGuard.m_20148_()));
            for (WanderingCultivatorEntity candidate : candidates) {
                UUID memberId = candidate.m_20148_();
                String realmAfter = fixture.data.memberRealmIdForGameTest(fixture.sect.id, memberId);
                String subStageAfter = fixture.data.memberSubStageIdForGameTest(fixture.sect.id, memberId);
                // Realm and sub-stage are folded into one progressIndex, so the never-lower check
                // works across realm boundaries as well as within one realm.
                int combinedBefore = Realm.byId(realmBefore.get(memberId))
                        .progressIndex(SubStage.byId(subStageBefore.get(memberId)));
                int combinedAfter = Realm.byId(realmAfter).progressIndex(SubStage.byId(subStageAfter));
                helper.m_246336_(combinedAfter >= combinedBefore,
                        "Leadership reconciliation must never lower cultivation for " + memberId);
                if (!promotedLeadership.contains(memberId)) {
                    helper.m_246336_(Objects.equals(realmBefore.get(memberId), realmAfter)
                                    && Objects.equals(subStageBefore.get(memberId), subStageAfter)
                                    && Double.compare(progressBefore.get(memberId),
                                    fixture.data.memberCultivationProgressForGameTest(fixture.sect.id, memberId)) == 0,
                            "Non-promoted members must keep their exact cultivation state for " + memberId);
                }
                // Personal spirit stone counts must match the snapshot for every candidate,
                // promoted or not.
                helper.m_246336_(lowStonesBefore.get(memberId) == fixture.data.memberPersonalItemCountForGameTest(
                                fixture.sect.id, memberId, ModItems.LOW_SPIRIT_STONE.get())
                                && midStonesBefore.get(memberId) == fixture.data.memberPersonalItemCountForGameTest(
                                fixture.sect.id, memberId, ModItems.MID_SPIRIT_STONE.get())
                                && highStonesBefore.get(memberId) == fixture.data.memberPersonalItemCountForGameTest(
                                fixture.sect.id, memberId, ModItems.HIGH_SPIRIT_STONE.get()),
                        "Leadership promotion must not reseed personal equipment for " + memberId);
            }

            // Each promoted member's loaded entity must carry the role now stored in saved data,
            // without waiting for another tick.
            for (UUID promoted : List.of(expectedTreasury, expectedAlchemy, expectedHerbalMaster,
                    expectedHerbalRefill, strongGuard.m_20148_())) {
                WanderingCultivatorEntity loaded = candidateById(candidates, promoted);
                helper.m_246336_(loaded != null && loaded.getSectRole().id().equals(
                                fixture.data.memberRoleIdForGameTest(fixture.sect.id, promoted)),
                        "Loaded NPC role/title data must match SavedData immediately for " + promoted);
            }

            // After convergence, a further tick must add no SUCCESSION event, must keep the same
            // master, and must keep the same first alchemy elder.
            int convergedEvents = fixture.data.eventCountForGameTest(fixture.sect.id,
                    SectSavedData.SectEventType.SUCCESSION);
            fixture.tickDepartments();
            helper.m_246336_(convergedEvents == fixture.data.eventCountForGameTest(
                            fixture.sect.id, SectSavedData.SectEventType.SUCCESSION)
                            && SectRole.MASTER.id().equals(fixture.data.memberRoleIdForGameTest(
                                    fixture.sect.id, expectedHerbalMaster))
                            && expectedAlchemy.equals(fixture.data.firstDepartmentMemberForGameTest(
                                    fixture.sect.id, SectDepartmentType.ALCHEMY, SectRole.ELDER)),
                    "A converged leadership tree must be idempotent");

            // Guards the entity calls below; candidateById returns null for an id missing from the
            // list.
            if (promotedMaster == null) {
                throw new IllegalStateException("Promoted master entity disappeared from the fixture");
            }
            // The rebound loaded NPC path must not let stale entity NBT duplicate or depose
            // the promoted master/elder.
            promotedMaster.assignSectMembershipForGameTest(
                    fixture.sect.id, fixture.sect.name, SectRole.INNER_DISCIPLE, fixture.center);
            fixture.tickDepartments();
            helper.m_246336_(promotedMaster.getSectRole() == SectRole.MASTER
                            && convergedEvents == fixture.data.eventCountForGameTest(
                                    fixture.sect.id, SectSavedData.SectEventType.SUCCESSION),
                    "A loaded stale entity NBT role must repair from SavedData without another promotion event");

            // A late worldgen master cannot create a parallel top authority; it enters as an
            // ordinary elder and can only fill a hall-local vacancy.
            helper.m_246336_(fixture.data.resolveDeferredNpcSpawnRole(fixture.sect.id, SectRole.MASTER)
                            == SectRole.ELDER,
                    "A late canonical worldgen master must normalize to elder");
            // Spawned with the normalized role and a high realm, this elder could outrank the hall
            // inners, so the checks below confirm that it takes no master or chief seat.
            WanderingCultivatorEntity lateCanonical = fixture.member("late_canonical_master",
                    fixture.data.resolveDeferredNpcSpawnRole(fixture.sect.id, SectRole.MASTER),
                    Realm.NASCENT_SOUL, fixture.center.m_122020_(5));
            fixture.tickDepartments();
            helper.m_246336_(lateCanonical.getSectRole() == SectRole.ELDER
                            && fixture.data.memberRoleCountForGameTest(fixture.sect.id, SectRole.MASTER) == 1
                            && SectRole.MASTER.id().equals(fixture.data.memberRoleIdForGameTest(
                                    fixture.sect.id, expectedHerbalMaster)),
                    "Late main-hall work must not create a second master or depose the incumbent");
            helper.m_246336_(fixture.data.memberDepartmentIdForGameTest(
                            fixture.sect.id, lateCanonical.m_20148_()) == null,
                    "A late canonical elder must remain unassigned before a hall-local vacancy");

            // The alchemy chief leaves the roster through removeNpcMember, the same call cleanup
            // uses, and the check requires that call to return true.
            WanderingCultivatorEntity deadAlchemyChief = candidateById(candidates, expectedAlchemy);
            // Simulate the chief's death through the roster removal path.
            helper.m_246336_(deadAlchemyChief != null
                            && fixture.data.removeNpcMember(deadAlchemyChief),
                    "The death fixture must remove the current alchemy chief through the real roster path");
            // The entity call runs only when the lookup found the chief, keeping a null from being
            // dereferenced.
            if (deadAlchemyChief != null) {
                deadAlchemyChief.m_146870_();
            }
            int beforeRefill = fixture.data.eventCountForGameTest(fixture.sect.id,
                    SectSavedData.SectEventType.SUCCESSION);
            fixture.tickDepartments();
            // The refill must be the lower-UUID alchemy inner computed earlier, chosen from the
            // hall's own pool and not the unassigned late elder.
            UUID actualAlchemyRefill = fixture.data.firstDepartmentMemberForGameTest(
                    fixture.sect.id, SectDepartmentType.ALCHEMY, SectRole.ELDER);
            helper.m_246336_(expectedAlchemyRefill.equals(actualAlchemyRefill),
                    "The next reconcile must promote the deterministic hall-local successor after death; expected="
                            + expectedAlchemyRefill + ", actual=" + actualAlchemyRefill);
            helper.m_246336_(fixture.data.memberDepartmentIdForGameTest(
                            fixture.sect.id, lateCanonical.m_20148_()) == null,
                    "Generic staffing must not let a late unassigned elder preempt hall-local succession");
            int afterRefill = fixture.data.eventCountForGameTest(fixture.sect.id,
                    SectSavedData.SectEventType.SUCCESSION);
            // Exactly one new SUCCESSION event, counted against the baseline taken just before
            // this tick.
            helper.m_246336_(afterRefill == beforeRefill + 1,
                    "A hall-local death refill must append exactly one SUCCESSION event; before="
                            + beforeRefill + ", after=" + afterRefill);
            WanderingCultivatorEntity loadedRefill = candidateById(candidates, expectedAlchemyRefill);
            helper.m_246336_(loadedRefill != null && loadedRefill.getSectRole() == SectRole.ELDER,
                    "The replacement alchemy chief must sync to its loaded entity");
            helper.m_177412_();
        } finally {
            fixture.cleanup();
        }
    }

    /**
     * Four members in each of five roles, all at the same realm, meet one alchemy core. Exactly
     * one member per role must join alchemy, and that member's hall must switch to the alchemy
     * hall. Once the only core breaks, every member not left in Enforcement must get back its
     * original hall and mentor.
     */
    @GameTest(m_177043_ = STAFFING_BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
            m_177047_ = 2L, m_177042_ = 250)
    public static void staffingUsesQuarterRatioAndRestoresHallAndMentor(GameTestHelper helper) {
        DepartmentFixture fixture = DepartmentFixture.create(helper, 1_171_002L, new BlockPos(16, 4, 16), 10, true);
        try {
            List<WanderingCultivatorEntity> roster = new ArrayList<>();
            // Five roles times four members gives twenty NPCs; a quarter of each role group is
            // one.
            SectRole[] roles = {SectRole.ELDER, SectRole.DIRECT_DISCIPLE, SectRole.INNER_DISCIPLE,
                    SectRole.OUTER_DISCIPLE, SectRole.SERVANT};
            for (SectRole role : roles) {
                for (int index = 0; index < 4; index++) {
                    // Each role gets its own row along z (role.rank() - 5) and x offsets -2 to +1,
                    // so no two of the twenty spawn points coincide.
                    roster.add(fixture.member(role.id() + "_" + index, role, Realm.QI_REFINING,
                            fixture.center.m_7918_(index - 2, 0, role.rank() - 5)));
                }
            }
            // Hall and mentor are recorded before any department exists, so the dissolution checks
            // can compare against the exact original values, including nulls.
            Map<UUID, String> originalHalls = new LinkedHashMap<>();
            Map<UUID, UUID> originalMentors = new LinkedHashMap<>();
            for (WanderingCultivatorEntity member : roster) {
                originalHalls.put(member.m_20148_(), fixture.data.memberHallIdForGameTest(
                        fixture.sect.id, member.m_20148_()));
                originalMentors.put(member.m_20148_(), fixture.data.memberMentorIdForGameTest(
                        fixture.sect.id, member.m_20148_()));
            }

            BlockPos core = fixture.coreAt(0, 0);
            fixture.buildAlchemy(core);
            fixture.tickDepartments();
            for (SectRole role : roles) {
                // The failure message also reports the counts in Enforcement, Herbal and Treasury,
                // so a broken split shows where the other members went.
                int actual = fixture.data.departmentRoleCountForGameTest(
                        fixture.sect.id, SectDepartmentType.ALCHEMY, role);
                helper.m_246336_(fixture.data.departmentRoleCountForGameTest(
                                fixture.sect.id, SectDepartmentType.ALCHEMY, role) == 1,
                        "Four eligible " + role.id()
                                + " members must assign exactly one quarter to alchemy; actual=" + actual
                                + ", enforcement=" + fixture.data.departmentRoleCountForGameTest(
                                fixture.sect.id, SectDepartmentType.ENFORCEMENT, role)
                                + ", herbal=" + fixture.data.departmentRoleCountForGameTest(
                                fixture.sect.id, SectDepartmentType.HERBAL, role)
                                + ", treasury=" + fixture.data.departmentRoleCountForGameTest(
                                fixture.sect.id, SectDepartmentType.TREASURY, role));
                // For the member picked in each role, the stored hall id must equal the hall of
                // the alchemy department type.
                UUID selected = fixture.data.firstDepartmentMemberForGameTest(
                        fixture.sect.id, SectDepartmentType.ALCHEMY, role);
                helper.m_246336_(selected != null && SectDepartmentType.ALCHEMY.hall().id().equals(
                                fixture.data.memberHallIdForGameTest(fixture.sect.id, selected)),
                        "Every selected role must use the S1 alchemy hall field");
            }

            fixture.breakRequiredBlock(SectDepartmentType.ALCHEMY, core);
            fixture.tickDepartments();
            helper.m_246336_(!fixture.data.departmentActiveForGameTest(
                            fixture.sect.id, SectDepartmentType.ALCHEMY),
                    "The staffing fixture must dissolve after its sole structure breaks");
            // Members still holding a department id must belong to Enforcement and its hall;
            // continue skips the restore checks for them, because their hall was changed on
            // purpose.
            for (WanderingCultivatorEntity member : roster) {
                UUID id = member.m_20148_();
                if (fixture.data.memberDepartmentIdForGameTest(fixture.sect.id, id) != null) {
                    helper.m_246336_(SectDepartmentType.ENFORCEMENT.id().equals(
                                    fixture.data.memberDepartmentIdForGameTest(fixture.sect.id, id))
                                    && SectDepartmentType.ENFORCEMENT.hall().id().equals(
                                    fixture.data.memberHallIdForGameTest(fixture.sect.id, id)),
                            "Only the permanent Enforcement Hall may retain staff after alchemy dissolves");
                    continue;
                }
                // Objects.equals lets a member whose original hall or mentor was null pass only if
                // it is null again.
                helper.m_246336_(Objects.equals(originalHalls.get(id),
                                fixture.data.memberHallIdForGameTest(fixture.sect.id, id)),
                        "Dissolution must restore the exact original S1 hall for " + id);
                helper.m_246336_(Objects.equals(originalMentors.get(id),
                                fixture.data.memberMentorIdForGameTest(fixture.sect.id, id)),
                        "Dissolution must restore the exact original mentor link for " + id);
            }
            helper.m_177412_();
        } finally {
            fixture.cleanup();
        }
    }

    /**
     * Checks two things for an elder and an inner disciple in one alchemy department. Each member
     * lands in exactly one of two daytime shifts and is released at night. Each worker's credit
     * also adds its realm-weighted points, one through the NPC's own step and one through the
     * direct credit call.
     */
    @GameTest(m_177043_ = WORK_BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
            m_177047_ = 2L, m_177042_ = 200)
    public static void shiftsPartitionWorkersAndRealmHeadcountAddCredits(GameTestHelper helper) {
        DepartmentFixture fixture = DepartmentFixture.create(helper, 1_171_003L, new BlockPos(16, 4, 16), 10, true);
        try {
            WanderingCultivatorEntity elder = fixture.member("shift_elder", SectRole.ELDER,
                    Realm.GOLDEN_CORE, fixture.center.m_122025_(2));
            WanderingCultivatorEntity inner = fixture.member("shift_inner", SectRole.INNER_DISCIPLE,
                    Realm.QI_REFINING, fixture.center.m_122030_(2));
            BlockPos core = fixture.coreAt(0, 0);
            // With the core at coreAt(0, 0), the core assertExactlyOneShift expects, and one tick
            // staffs both members.
            fixture.buildAlchemy(core);
            fixture.tickDepartments();
            helper.m_246336_(fixture.data.departmentRoleCountForGameTest(
                            fixture.sect.id, SectDepartmentType.ALCHEMY, SectRole.ELDER) == 1
                            && fixture.data.departmentRoleCountForGameTest(
                            fixture.sect.id, SectDepartmentType.ALCHEMY, SectRole.INNER_DISCIPLE) == 1,
                    "Both role groups must contribute one scheduled worker");

            assertExactlyOneShift(helper, fixture, elder);
            assertExactlyOneShift(helper, fixture, inner);

            // Pin both workers' realm and life state so the production credit reflects
            // the configured realms.
            fixture.data.setMemberCultivationForGameTest(
                    fixture.sect.id, elder.m_20148_(), Realm.GOLDEN_CORE, SubStage.EARLY);
            // Life is pinned for both members as well as realm, so the points each one adds follow
            // the configured realm during this test.
            fixture.data.setMemberLifeForGameTest(fixture.sect.id, elder.m_20148_(), 20.0, 0.0);
            fixture.data.setMemberCultivationForGameTest(
                    fixture.sect.id, inner.m_20148_(), Realm.QI_REFINING, SubStage.EARLY);
            fixture.data.setMemberLifeForGameTest(fixture.sect.id, inner.m_20148_(), 20.0, 0.0);
            // The credit is read before any work; the combined check below requires it to be zero,
            // because it compares the final total with the sum of two worker contributions.
            double before = fixture.data.departmentProductionCreditForGameTest(
                    fixture.sect.id, SectDepartmentType.ALCHEMY);
            // Use whichever daytime shift the elder belongs to.
            SectSavedData.DepartmentWorkAssignment elderFirst = fixture.data.departmentWorkAssignment(
                    fixture.level, fixture.sect.id, elder.m_20148_(), 3_000L);
            long elderShiftTime = elderFirst == null ? 8_000L : 3_000L;
            SectSavedData.DepartmentWorkAssignment elderWork = elderFirst == null
                    ? fixture.data.departmentWorkAssignment(fixture.level, fixture.sect.id,
                            elder.m_20148_(), elderShiftTime) : elderFirst;
            helper.m_246336_(elderWork != null,
                    "The elder must expose a real work assignment for the AI-path assertion");
            // The world time is set to the elder's shift time, so the NPC's own step resolves the
            // same assignment as the probe above.
            fixture.level.m_8615_(elderShiftTime);
            // Run exactly one AI step so only this elder pass contributes credit.
            move(elder, elderWork.workPos());
            // The toggle is flipped off around exactly one step and back to true afterwards, the
            // value member() gave it at spawn, so later ticks behave as before.
            elder.m_21557_(false);
            elder.m_8107_();
            elder.m_21557_(true);
            double afterElder = fixture.data.departmentProductionCreditForGameTest(
                    fixture.sect.id, SectDepartmentType.ALCHEMY);
            helper.m_246336_(SectDepartmentType.ALCHEMY.id().equals(
                            elder.activeDepartmentWorkIdForGameTest()),
                    "The real NPC aiStep path must enter alchemy work state beside the furnace");
            // The inner member's credit comes from the direct call with a count of 1, adding one
            // worker action at its realm weight and no AI step.
            fixture.data.addDepartmentWorkCreditsForGameTest(fixture.level, fixture.sect.id,
                    SectDepartmentType.ALCHEMY, inner.m_20148_(), 1);
            double afterInner = fixture.data.departmentProductionCreditForGameTest(
                    fixture.sect.id, SectDepartmentType.ALCHEMY);
            // The deltas are exact: afterElder - before equals workerPoints(GOLDEN_CORE), then
            // afterInner - afterElder equals workerPoints(QI_REFINING). If the two weights were 3
            // and 1, the credit would go 0, 3, 4.
            helper.m_246336_(afterElder - before == SectDepartmentType.workerPoints(Realm.GOLDEN_CORE),
                    "A higher-realm worker must add its realm-weighted production points: before="
                            + before + " afterElder=" + afterElder + " expected="
                            + SectDepartmentType.workerPoints(Realm.GOLDEN_CORE)
                            + " (a delta of a different realm weight means the elder broke through despite the pin above)");
            helper.m_246336_(afterInner - afterElder == SectDepartmentType.workerPoints(Realm.QI_REFINING),
                    "A second worker must add an independent headcount contribution");
            helper.m_246336_(afterInner == SectDepartmentType.workerPoints(Realm.GOLDEN_CORE)
                            + SectDepartmentType.workerPoints(Realm.QI_REFINING),
                    "Department credit must combine realm weight and actual worker headcount");
            helper.m_177412_();
        } finally {
            fixture.cleanup();
        }
    }

    /**
     * Uses two separate fixtures. The capped one shows that same-day production stops at the
     * alchemy daily cap, and that dissolving and re-founding does not reset it. The full one shows
     * that a batch which cannot fit is rolled back completely. It also shows that a cancelled
     * order's escrowed reward waits in an overflow store, survives a reload, and reaches the
     * warehouse once a slot frees.
     */
    @GameTest(m_177043_ = PRODUCTION_BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
            m_177047_ = 2L, m_177042_ = 300)
    public static void productionIsAtomicAndDailyCapCannotBeFarmed(GameTestHelper helper) {
        // Centers 20 blocks apart with radius 6 each; only the first passes purgeFirst = true, so
        // creating the second does not run the purge hook after the first fixture's entities
        // exist.
        DepartmentFixture capped = DepartmentFixture.create(helper, 1_171_004L, new BlockPos(7, 4, 16), 6, true);
        DepartmentFixture full = DepartmentFixture.create(helper, 1_171_005L, new BlockPos(27, 4, 16), 6, false);
        try {
            WanderingCultivatorEntity alchemist = capped.member("cap_alchemist", SectRole.ELDER,
                    Realm.QI_REFINING, capped.center);
            BlockPos cappedCore = capped.coreAt(0, 0);
            capped.buildAlchemy(cappedCore);
            capped.tickDepartments();

            // Herbs are stocked at cap + 2 and credit is sized from workPointsPerOutput times cap
            // + 3. The cap is therefore the only limit: with a cap of 5, there are 7 herbs, 5
            // batches, 5 pills and 2 herbs left.
            int cap = SectDepartmentType.ALCHEMY.dailyOutputCap();
            Item output = SectDepartmentType.ALCHEMY.outputForRealm(alchemist.getRealm());
            capped.data.addWarehouseStackForGameTest(
                    capped.sect.id, new ItemStack(ModItems.HERB.get(), cap + 2));
            capped.data.addDepartmentWorkCreditsForGameTest(capped.level, capped.sect.id,
                    SectDepartmentType.ALCHEMY, alchemist.m_20148_(),
                    SectDepartmentType.ALCHEMY.workPointsPerOutput() * (cap + 3));
            // producedToday must equal the cap, even though both the herbs and the credit would
            // allow more batches.
            helper.m_246336_(capped.data.departmentProducedTodayForGameTest(
                            capped.sect.id, SectDepartmentType.ALCHEMY) == cap,
                    "Alchemy must stop exactly at its monotonic-day output cap");
            helper.m_246336_(capped.data.warehouseItemCountForGameTest(
                            capped.sect.id, output) == cap
                            && capped.data.warehouseItemCountForGameTest(
                            capped.sect.id, ModItems.HERB.get()) == 2,
                    "Each capped batch must atomically consume one herb and insert one pill");
            helper.m_246336_(capped.data.eventCountForGameTest(
                            capped.sect.id, SectSavedData.SectEventType.DEPARTMENT_PRODUCTION) == cap,
                    "Every committed batch must append one production event");
            // A further same-day credit must leave the output count and the two remaining herbs
            // unchanged.
            capped.data.addDepartmentWorkCreditsForGameTest(capped.level, capped.sect.id,
                    SectDepartmentType.ALCHEMY, alchemist.m_20148_(),
                    SectDepartmentType.ALCHEMY.workPointsPerOutput() * 10);
            helper.m_246336_(capped.data.warehouseItemCountForGameTest(
                            capped.sect.id, output) == cap
                            && capped.data.warehouseItemCountForGameTest(
                            capped.sect.id, ModItems.HERB.get()) == 2,
                    "Additional same-day credits must not consume input or mint output past the cap");

            // Dissolution removes the active core, but the producedToday ledger must keep its
            // value for the same day.
            capped.breakRequiredBlock(SectDepartmentType.ALCHEMY, cappedCore);
            capped.tickDepartments();
            helper.m_246336_(!capped.data.departmentActiveForGameTest(
                                    capped.sect.id, SectDepartmentType.ALCHEMY)
                            && capped.data.departmentProducedTodayForGameTest(
                                    capped.sect.id, SectDepartmentType.ALCHEMY) == cap,
                    "Dissolution must retain the same-day anti-farm ledger while removing active cores");
            // Rebuilding the same core founds the department again, giving a second
            // DEPARTMENT_FOUNDED event, and the credit added next must produce nothing because the
            // retained ledger is still at the cap.
            capped.buildAlchemy(cappedCore);
            capped.tickDepartments();
            helper.m_246336_(capped.data.departmentActiveForGameTest(
                            capped.sect.id, SectDepartmentType.ALCHEMY),
                    "Rebuilding a complete furnace must re-found the dissolved department");
            capped.data.addDepartmentWorkCreditsForGameTest(capped.level, capped.sect.id,
                    SectDepartmentType.ALCHEMY, alchemist.m_20148_(),
                    SectDepartmentType.ALCHEMY.workPointsPerOutput() * 10);
            helper.m_246336_(capped.data.departmentProducedTodayForGameTest(
                            capped.sect.id, SectDepartmentType.ALCHEMY) == cap
                            && capped.data.warehouseItemCountForGameTest(capped.sect.id, output) == cap
                            && capped.data.warehouseItemCountForGameTest(
                            capped.sect.id, ModItems.HERB.get()) == 2,
                    "Same-day dismantle and re-found must not reset cap or mint replacement output");
            helper.m_246336_(capped.data.departmentEventCountForGameTest(
                                    capped.sect.id, SectDepartmentType.ALCHEMY,
                                    SectSavedData.SectEventType.DEPARTMENT_FOUNDED) == 2
                            && capped.data.departmentEventCountForGameTest(
                                    capped.sect.id, SectDepartmentType.ALCHEMY,
                                    SectSavedData.SectEventType.DEPARTMENT_DISSOLVED) == 1,
                    "The rebuild must log its real lifecycle without erasing the dormant ledger");

            // The full fixture's warehouse starts with exactly 3 low spirit stones, and the
            // refining shortage order's reward must take all of them into escrow.
            WanderingCultivatorEntity refiner = full.member("atomic_refiner", SectRole.ELDER,
                    Realm.QI_REFINING, full.center);
            full.data.addWarehouseStackForGameTest(
                    full.sect.id, new ItemStack(ModItems.LOW_SPIRIT_STONE.get(), 3));
            full.buildRefining(full.coreAt(0, 0));
            full.tickDepartments();
            helper.m_246336_(full.data.systemPurchaseTaskCountForGameTest(full.sect.id) == 1
                            && full.data.warehouseItemCountForGameTest(
                            full.sect.id, ModItems.LOW_SPIRIT_STONE.get()) == 0,
                    "The refining shortage must escrow its real three-stone system reward");
            // Two units of the item that refining orders here are the production input. The 400
            // stacks of 64 of another item then fill the warehouse, and the check requires more
            // than 300 slots in use.
            full.data.addWarehouseStackForGameTest(full.sect.id, new ItemStack(Items.f_151050_, 2));
            for (int slot = 0; slot < 400; slot++) {
                full.data.addWarehouseStackForGameTest(full.sect.id, new ItemStack(Items.f_42594_, 64));
            }
            int fullSlots = full.data.warehouseStackSlotsForGameTest(full.sect.id);
            helper.m_246336_(fullSlots > 300, "The atomic fixture must saturate the real warehouse slot limit");
            Item refiningOutput = SectDepartmentType.REFINING.outputForRealm(Realm.QI_REFINING);
            // Credit worth one output is added; the batch must fail as a whole, leaving the slot
            // count, the 2 inputs and zero outputs unchanged.
            full.data.addDepartmentWorkCreditsForGameTest(
                    full.level, full.sect.id, SectDepartmentType.REFINING,
                    refiner.m_20148_(), SectDepartmentType.REFINING.workPointsPerOutput());
            helper.m_246336_(full.data.warehouseStackSlotsForGameTest(full.sect.id) == fullSlots
                            && full.data.warehouseItemCountForGameTest(
                            full.sect.id, Items.f_151050_) == 2
                            && full.data.warehouseItemCountForGameTest(full.sect.id, refiningOutput) == 0,
                    "A full warehouse must roll back both input consumption and output insertion");
            // The failed batch must not count toward the daily cap or log a production event.
            helper.m_246336_(full.data.departmentProducedTodayForGameTest(
                            full.sect.id, SectDepartmentType.REFINING) == 0
                            && full.data.eventCountForGameTest(
                            full.sect.id, SectSavedData.SectEventType.DEPARTMENT_PRODUCTION) == 0,
                    "A rolled-back batch must not increment cap state or write a production log");
            // Breaking the only refining structure cancels its order, but with no free slot the 3
            // escrowed stones must stay in the refund overflow and not reach the warehouse.
            full.breakRequiredBlock(SectDepartmentType.REFINING, full.coreAt(0, 0));
            full.tickDepartments();
            helper.m_246336_(full.data.systemPurchaseTaskCountForGameTest(full.sect.id) == 0
                            && full.data.systemEscrowRefundItemCountForGameTest(
                            full.sect.id, ModItems.LOW_SPIRIT_STONE.get()) == 3
                            && full.data.warehouseItemCountForGameTest(
                            full.sect.id, ModItems.LOW_SPIRIT_STONE.get()) == 0,
                    "Cancelling a full-warehouse system order must retain all escrow in durable overflow");
            // The overflow is checked on a reloaded copy. The slot is freed and the flush tick
            // runs on that copy too, so the refund path is shown to work from persisted state.
            SectSavedData refundReloaded = SectSavedData.load(full.data.m_7176_(new CompoundTag()));
            helper.m_246336_(refundReloaded.systemEscrowRefundItemCountForGameTest(
                            full.sect.id, ModItems.LOW_SPIRIT_STONE.get()) == 3,
                    "Pending system escrow refunds must survive SavedData round-trip");
            // Removing exactly 64 units of the filler item empties one stack slot, which is space
            // for the 3 stones.
            helper.m_246336_(refundReloaded.removeWarehouseItemsForGameTest(
                            full.sect.id, Items.f_42594_, 64) == 64,
                    "The refund fixture must free exactly one real warehouse slot");
            refundReloaded.tickDepartmentsForGameTest(full.level);
            helper.m_246336_(refundReloaded.systemEscrowRefundItemCountForGameTest(
                            full.sect.id, ModItems.LOW_SPIRIT_STONE.get()) == 0
                            && refundReloaded.warehouseItemCountForGameTest(
                            full.sect.id, ModItems.LOW_SPIRIT_STONE.get()) == 3,
                    "The next department tick must flush durable escrow once warehouse space exists");
            helper.m_177412_();
        } finally {
            // The full fixture is cleaned before the capped one, the reverse of creation order;
            // each cleanup ignores repeat calls.
            full.cleanup();
            capped.cleanup();
        }
    }

    /**
     * Follows one herb shortage from start to finish. An empty alchemy department posts a system
     * order, the market hands it to a loaded NPC, and the NPC walks out, breaks real herb blocks
     * and walks home. Its cargo lands in the warehouse, and one further AI step at the furnace
     * turns one herb into one pill with a matching bubble and production log.
     */
    @GameTest(m_177043_ = CLOSED_LOOP_BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
            m_177047_ = 2L, m_177042_ = 500)
    public static void shortageMarketRealHerbJourneyReturnsThenProduces(GameTestHelper helper) {
        // Radius 12, and the seeded master is kept; the herb field later sits 16 blocks from the
        // center, further than this radius value.
        DepartmentFixture fixture = DepartmentFixture.create(helper, 1_171_006L, new BlockPos(16, 4, 16), 12, true);
        try {
            // Add a chief and a worker NPC registered in the sect.
            fixture.member("closed_loop_chief", SectRole.ELDER, Realm.GOLDEN_CORE, fixture.center.m_122030_(2));
            WanderingCultivatorEntity actor = fixture.member("closed_loop_actor", SectRole.DIRECT_DISCIPLE,
                    Realm.FOUNDATION_BUILDING, fixture.center.m_122025_(2));
            // Offset the workshop from the outbound route.
            BlockPos core = fixture.coreAt(4, 7);
            fixture.buildAlchemy(core);
            fixture.tickDepartments();

            // requested is the department's input buffer target; it sets the order size, the
            // number of herbs planted, and the expected warehouse count after return.
            int requested = SectDepartmentType.ALCHEMY.inputBufferTarget();
            helper.m_246336_(fixture.data.departmentActiveForGameTest(fixture.sect.id, SectDepartmentType.ALCHEMY)
                            && fixture.data.systemPurchaseTaskCountForGameTest(fixture.sect.id) == 1
                            && fixture.data.taskRequiredItemCountForGameTest(
                            fixture.sect.id, ModItems.HERB.get()) == requested,
                    "An empty active department must post one deduplicated S3 herb demand");
            helper.m_246336_(fixture.data.eventCountForGameTest(fixture.sect.id,
                            SectSavedData.SectEventType.TASK_POSTED) == 1,
                    "The department shortage must be visible in the dynamic task log");

            // The market run must return true, and the actor must then be on expedition, with one
            // TASK_ACCEPTED and one JOURNEY_DEPARTED event.
            helper.m_246336_(fixture.data.runDepartmentMarketForGameTest(fixture.level, fixture.sect.id),
                    "The canonical loaded sect NPC must accept the posted department demand");
            helper.m_246336_(fixture.data.memberOnExpeditionForGameTest(fixture.sect.id, actor.m_20148_())
                            && fixture.data.eventCountForGameTest(fixture.sect.id,
                            SectSavedData.SectEventType.TASK_ACCEPTED) == 1
                            && fixture.data.eventCountForGameTest(fixture.sect.id,
                            SectSavedData.SectEventType.JOURNEY_DEPARTED) == 1,
                    "S3 acceptance must start the real SECT-A physical journey and log both transitions");
            // The first journey tick resolves the sect-boundary departure target.
            fixture.data.tickNpcJourney(actor);
            // The target read after that first journey tick must be non-null, because the actor is
            // moved onto it to trigger the OUTBOUND change.
            BlockPos departureGate = fixture.data.journeyTargetPosForGameTest(
                    fixture.sect.id, actor.m_20148_());
            helper.m_246336_(departureGate != null,
                    "DEPARTING must resolve a real sect-boundary target");
            move(actor, departureGate);
            fixture.data.tickNpcJourney(actor);
            helper.m_246336_("outbound".equals(fixture.data.journeyPhaseForGameTest(
                            fixture.sect.id, actor.m_20148_())),
                    "The same canonical body must cross into OUTBOUND");

            // Lay a flat walkway from the departure gate to the herb field.
            BlockPos herbCenter = fixture.center.m_122030_(16);
            fixture.prepareFlatWalkway(departureGate, herbCenter);
            // Rebuild the complete furnace before the herbs are placed.
            fixture.buildAlchemy(core);
            fixture.tickDepartments();
            // The herbs are placed after the furnace rebuild, so they are not overwritten by it.
            List<BlockPos> plantedHerbs = fixture.placeNaturalHerbs(herbCenter, requested);
            actor.m_21557_(false);
            actor.m_6853_(true);
            move(actor, herbCenter.m_122025_(2));
            Set<BlockPos> remainingHerbs = new LinkedHashSet<>(plantedHerbs);
            // One pass per required herb: the actor stands near the first herb still listed, the
            // scanner picks a target, and thirty journey ticks gather it. The target the scanner
            // chose is removed from the list, even if it differs from the anchor herb, so the list
            // always matches the herbs still standing.
            for (int gathered = 0; gathered < requested; gathered++) {
                // Teleport next to the next remaining herb before each scan.
                BlockPos anchorHerb = remainingHerbs.iterator().next();
                move(actor, anchorHerb.m_122025_(2));
                // Zeroing velocity before each scan keeps the actor on the position set by the
                // move above.
                actor.m_20334_(0.0, 0.0, 0.0);
                actor.m_6853_(true);
                helper.m_246336_(fixture.data.acquireJourneyTargetForGameTest(
                                fixture.level, fixture.sect.id, actor),
                        "The production scanner must find natural herb " + (gathered + 1));
                BlockPos target = fixture.data.journeyTargetPosForGameTest(
                        fixture.sect.id, actor.m_20148_());
                // The chosen target must be an actual HERB block in the world, so cargo can only
                // come from blocks the actor breaks.
                helper.m_246336_(target != null
                                && fixture.level.m_8055_(target).m_60713_(ModBlocks.HERB.get()),
                        "The scanner must select a real natural HERB block, never synthetic cargo");
                move(actor, target.m_122025_(2));
                actor.m_6853_(true);
                for (int workTick = 0; workTick < 30; workTick++) {
                    fixture.data.tickNpcJourney(actor);
                }
                helper.m_246336_(fixture.level.m_8055_(target).m_60795_(),
                        "Real gather work must break the selected herb block");
                // Cargo must grow by exactly one per herb: after pass n, the journey cargo count
                // is n.
                helper.m_246336_(fixture.data.journeyCargoCountForGameTest(fixture.sect.id, actor.m_20148_())
                                == gathered + 1,
                        "Only actual block drops may increase durable journey cargo");
                remainingHerbs.remove(target);
            }
            // Once cargo reaches requested, the journey must already be in RETURNING, before
            // finishPhysicalReturn is called.
            helper.m_246336_("returning".equals(fixture.data.journeyPhaseForGameTest(
                            fixture.sect.id, actor.m_20148_())),
                    "Completing the real herb requirement must enter RETURNING");

            fixture.finishPhysicalReturn(actor);
            helper.m_246336_(!fixture.data.memberOnExpeditionForGameTest(fixture.sect.id, actor.m_20148_())
                            && fixture.data.warehouseItemCountForGameTest(
                            fixture.sect.id, ModItems.HERB.get()) == requested,
                    "Home arrival must complete the S3 order and deposit all real cargo in the warehouse");
            helper.m_246336_(fixture.data.systemPurchaseTaskCountForGameTest(fixture.sect.id) == 0
                            && fixture.data.eventCountForGameTest(fixture.sect.id,
                            SectSavedData.SectEventType.TASK_COMPLETED) == 1
                            && fixture.data.eventCountForGameTest(fixture.sect.id,
                            SectSavedData.SectEventType.JOURNEY_COMPLETED) == 1,
                    "The home terminal must close both the S3 task and SECT-A journey exactly once");
            // AlchemyFurnaceStructure.isComplete on the same core confirms that neither the
            // walkway nor the return route broke the furnace.
            helper.m_246336_(AlchemyFurnaceStructure.isComplete(fixture.level, core),
                    "The real expedition walkway and return path must leave the workshop structure intact");

            // The tick keeps the department active, and only while it is active does the NPC get a
            // work assignment below.
            fixture.tickDepartments();
            helper.m_246336_(fixture.data.departmentActiveForGameTest(fixture.sect.id, SectDepartmentType.ALCHEMY),
                    "The returned worker may only resume after structure-driven detection stays active");
            // Seed credit to stop one real NPC action short of an output so the AI loop
            // runs the work -> output deposit -> SECT-B feedback path itself.
            int workerPoints = SectDepartmentType.workerPoints(actor.getRealm());
            int prefillCycles = Math.max(0, SectDepartmentType.ALCHEMY.workPointsPerOutput()
                    / workerPoints - 1);
            fixture.data.addDepartmentWorkCreditsForGameTest(fixture.level, fixture.sect.id,
                    SectDepartmentType.ALCHEMY, actor.m_20148_(), prefillCycles);
            // The expected pill comes from the department's average realm, not the actor's own,
            // because that is the realm value passed to outputForRealm here.
            Item produced = SectDepartmentType.ALCHEMY.outputForRealm(
                    fixture.data.averageDepartmentRealmForGameTest(
                            fixture.sect.id, SectDepartmentType.ALCHEMY));
            // Before the final step, the credit must be exactly one action short, all returned
            // herbs must still be in the warehouse, and no pill may exist yet.
            helper.m_246336_(fixture.data.departmentProductionCreditForGameTest(
                                    fixture.sect.id, SectDepartmentType.ALCHEMY)
                            == SectDepartmentType.ALCHEMY.workPointsPerOutput() - workerPoints
                            && fixture.data.warehouseItemCountForGameTest(
                            fixture.sect.id, ModItems.HERB.get()) == requested
                            && fixture.data.warehouseItemCountForGameTest(fixture.sect.id, produced) == 0,
                    "Test setup may stop one real worker action short but must not mint output itself");

            // Same shift probing as the elder in the shift test: 3_000 first, 8_000 as the
            // fallback; the assignment must also point at this test's core.
            SectSavedData.DepartmentWorkAssignment firstShift = fixture.data.departmentWorkAssignment(
                    fixture.level, fixture.sect.id, actor.m_20148_(), 3_000L);
            long workTime = firstShift == null ? 8_000L : 3_000L;
            SectSavedData.DepartmentWorkAssignment assignment = firstShift == null
                    ? fixture.data.departmentWorkAssignment(fixture.level, fixture.sect.id,
                    actor.m_20148_(), workTime) : firstShift;
            helper.m_246336_(assignment != null && assignment.corePos().equals(core),
                    "The returning NPC must receive a real shift and collision-safe furnace work cell");
            // The first step must put the actor into alchemy work; the second supplies the last
            // worker action. The toggle goes back to true only after both steps.
            fixture.level.m_8615_(workTime);
            move(actor, assignment.workPos());
            actor.m_21557_(false);
            actor.m_8107_();
            helper.m_246336_(SectDepartmentType.ALCHEMY.id().equals(
                            actor.activeDepartmentWorkIdForGameTest()),
                    "The canonical NPC aiStep must enter the SECT-C alchemy work state");
            // A second AI step performs the worker action that completes the batch.
            actor.m_8107_();
            actor.m_21557_(true);
            int bubbleLineId = actor.getSectOverheadBubbleLineId();
            helper.m_246336_(SectNpcOverheadBubbleRules.isValidLineId(bubbleLineId),
                    "SECT-B must publish a valid synced bubble while the NPC works at the furnace");
            SectNpcOverheadBubbleRules.Category bubbleCategory =
                    SectNpcOverheadBubbleRules.categoryForLineId(bubbleLineId);
            // A bubble outside the ACTION category passes as is; an ACTION bubble must match the
            // alchemy work activity.
            helper.m_246336_(bubbleCategory != SectNpcOverheadBubbleRules.Category.ACTION
                            || SectNpcOverheadBubbleRules.lineMatchesActivity(
                                    bubbleLineId, SectNpcOverheadBubbleRules.Activity.ALCHEMY_WORK),
                    "SECT-B must resolve a valid bubble in the alchemy work context");
            // The final action completes exactly one batch: credit returns to 0.0, one herb is
            // used, one pill is stored, and one production event is logged.
            helper.m_246336_(fixture.data.departmentProductionCreditForGameTest(
                            fixture.sect.id, SectDepartmentType.ALCHEMY) == 0.0
                            && fixture.data.warehouseItemCountForGameTest(fixture.sect.id, ModItems.HERB.get())
                            == requested - 1
                            && fixture.data.warehouseItemCountForGameTest(fixture.sect.id, produced) == 1,
                    "The real furnace-side aiStep must consume returned herb and store one realm-scaled pill");
            helper.m_246336_(fixture.data.eventCountForGameTest(fixture.sect.id,
                            SectSavedData.SectEventType.DEPARTMENT_PRODUCTION) == 1,
                    "The closed loop must end in one visible department production log");
            helper.m_177412_();
        } finally {
            fixture.cleanup();
        }
    }

    /**
     * Keeps the candidates whose entity-side role equals role and whose saved department id equals
     * type's id, in the order of candidates; a member with no department never matches, because
     * type.id() is compared against the stored value.
     */
    private static List<WanderingCultivatorEntity> assignedCandidates(
            DepartmentFixture fixture, List<WanderingCultivatorEntity> candidates,
            SectDepartmentType type, SectRole role) {
        List<WanderingCultivatorEntity> assigned = new ArrayList<>();
        for (WanderingCultivatorEntity candidate : candidates) {
            if (candidate.getSectRole() == role && type.id().equals(
                    fixture.data.memberDepartmentIdForGameTest(fixture.sect.id, candidate.m_20148_()))) {
                assigned.add(candidate);
            }
        }
        return assigned;
    }

    /**
     * UUID.compareTo orders by the most significant half and then the least significant half, both
     * as signed longs; on equality the first argument is returned.
     */
    private static UUID lowerUuid(UUID first, UUID second) {
        return first.compareTo(second) <= 0 ? first : second;
    }

    /**
     * Checks that one hall's chief matches the expected entity in the department roster and in the
     * hall's chief UUID and name. The department must list exactly one ELDER, and that elder must
     * be the expected one, so an extra elder also fails the check.
     */
    private static void assertDepartmentChief(GameTestHelper helper, DepartmentFixture fixture,
            SectDepartmentType type, WanderingCultivatorEntity expectedChief) {
        helper.m_246336_(expectedChief != null && expectedChief.m_6084_(),
                type.id() + " expected chief must remain a live loaded fixture NPC");
        // The first check already records a failure for a null chief; the return stops the UUID
        // and name lookups from dereferencing it.
        if (expectedChief == null) {
            return;
        }
        UUID expectedChiefId = expectedChief.m_20148_();
        UUID actualChief = fixture.data.firstDepartmentMemberForGameTest(
                fixture.sect.id, type, SectRole.ELDER);
        String expectedName = expectedChief.getCultivatorNameStorage();
        helper.m_246336_(expectedChiefId.equals(actualChief)
                        && fixture.data.departmentRoleCountForGameTest(
                        fixture.sect.id, type, SectRole.ELDER) == 1,
                type.id() + " must expose exactly the deterministic promoted chief");
        // The hall chief UUID and name come from the hall record, keyed by type.hall().id(); a
        // null expected name fails even if the hall also stores null.
        helper.m_246336_(expectedChiefId.equals(fixture.data.hallChiefUuidForGameTest(
                        fixture.sect.id, type.hall().id()))
                        && expectedName != null && Objects.equals(expectedName,
                        fixture.data.hallChiefNameForGameTest(fixture.sect.id, type.hall().id())),
                type.id() + " member-tree chief name must update in the same reconcile");
    }

    /**
     * Linear search by entity UUID; returns null when no candidate has that id, and callers check
     * for that before using the result.
     */
    private static WanderingCultivatorEntity candidateById(
            List<WanderingCultivatorEntity> candidates, UUID memberId) {
        for (WanderingCultivatorEntity candidate : candidates) {
            if (candidate.m_20148_().equals(memberId)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Probes one member's assignment at 3_000, 8_000 and 18_000 ticks. Exactly one of the two
     * daytime probes may return an assignment, and the 18_000 probe must return none. The
     * assignment must point at the alchemy core at coreAt(0, 0), so this helper only fits fixtures
     * built with that core.
     */
    private static void assertExactlyOneShift(GameTestHelper helper,
            DepartmentFixture fixture, WanderingCultivatorEntity member) {
        UUID memberId = member.m_20148_();
        SectSavedData.DepartmentWorkAssignment first = fixture.data.departmentWorkAssignment(
                fixture.level, fixture.sect.id, memberId, 3_000L);
        SectSavedData.DepartmentWorkAssignment second = fixture.data.departmentWorkAssignment(
                fixture.level, fixture.sect.id, memberId, 8_000L);
        SectSavedData.DepartmentWorkAssignment night = fixture.data.departmentWorkAssignment(
                fixture.level, fixture.sect.id, memberId, 18_000L);
        // Inequality of the two null tests is an exclusive or: a member on both shifts or on
        // neither shift fails.
        helper.m_246336_((first == null) != (second == null),
                "Each department member must belong to exactly one deterministic daytime shift");
        SectSavedData.DepartmentWorkAssignment active = first == null ? second : first;
        helper.m_246336_(active != null
                        && active.type() == SectDepartmentType.ALCHEMY
                        && active.corePos().equals(fixture.coreAt(0, 0)),
                "The scheduled worker must resolve the complete alchemy core and a safe work cell");
        // Records which daytime time produced the assignment, so the repeat query after the move
        // asks about the same shift.
        long activeTime = first == null ? 8_000L : 3_000L;
        // The member is moved onto its own work cell and queried again; the assignment must come
        // back with the same cell, so standing on the cell must not make it count as occupied.
        move(member, active.workPos());
        SectSavedData.DepartmentWorkAssignment occupied = fixture.data.departmentWorkAssignment(
                fixture.level, fixture.sect.id, memberId, activeTime);
        helper.m_246336_(occupied != null && occupied.workPos().equals(active.workPos()),
                "A worker standing on its assigned cell must remain assigned instead of colliding with itself");
        helper.m_246336_(night == null,
                "Department assignment must release the worker outside both daytime shifts");
    }

    /**
     * Adds 0.5 to block x and z, so the entity lands in the middle of the block column rather than
     * on its corner, with y left at the block's base.
     */
    private static void move(Entity entity, BlockPos pos) {
        entity.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D,
                entity.m_146908_(), entity.m_146909_());
    }

    private static void purgeTrackedAndTagged(ServerLevel level) {
        Set<Entity> purge = new LinkedHashSet<>(TRACKED_ENTITIES);
        for (Entity tracked : List.copyOf(TRACKED_ENTITIES)) {
            Entity rehydrated = level.m_8791_(tracked.m_20148_());
            if (rehydrated != null) {
                purge.add(rehydrated);
            }
        }
        level.m_8583_().forEach(tagged -> {
            if (tagged.m_19880_().contains(FIXTURE_TAG)) {
                purge.add(tagged);
            }
        });
        SectSavedData data = SectSavedData.get(level);
        for (Entity entity : purge) {
            if (entity instanceof WanderingCultivatorEntity npc) {
                data.removeNpcMember(npc);
            }
            if (!entity.m_213877_()) {
                entity.m_146870_();
            }
        }
        TRACKED_ENTITIES.clear();
    }

    /**
     * Everything one test needs for one isolated sect: the level, the shared SectSavedData, the
     * sect record, and the center that all offsets use. It also records which entities and blocks
     * this fixture created, so cleanup can undo exactly those.
     */
    private static final class DepartmentFixture {
        private final GameTestHelper helper;
        private final ServerLevel level;
        private final SectSavedData data;
        private final SectSavedData.SectRecord sect;
        private final BlockPos center;
        /**
         * Part of every member's UUID key, so two fixtures with different seeds never produce the
         * same member ids from the same labels.
         */
        private final long seed;
        /**
         * This fixture's own entities; cleanup walks this list, whereas TRACKED_ENTITIES also
         * holds entities from other fixtures.
         */
        private final List<Entity> entities = new ArrayList<>();
        /**
         * Only positions written through setBlock are recorded; the floor that create() lays is
         * not, so cleanup resets placed structures and herbs but leaves the floor.
         */
        private final Set<BlockPos> placedBlocks = new LinkedHashSet<>();
        /**
         * Makes cleanup run once; further calls return at once.
         */
        private boolean cleaned;

        private DepartmentFixture(GameTestHelper helper, ServerLevel level, SectSavedData data,
                                  SectSavedData.SectRecord sect, BlockPos center, long seed) {
            this.helper = helper;
            this.level = level;
            this.data = data;
            this.sect = sect;
            this.center = center;
            this.seed = seed;
        }

        /**
         * Standard fixture: seeds the stable master, so leadership reconciliation has a top leader
         * from the start.
         */
        private static DepartmentFixture create(GameTestHelper helper, long seed, BlockPos relativeCenter,
                                                int radius, boolean purgeFirst) {
            return create(helper, seed, relativeCenter, radius, purgeFirst, true);
        }

        /**
         * Skips the seeded master, for the leadership test, which needs a sect with no master or
         * elder.
         */
        private static DepartmentFixture createWithoutLeadership(GameTestHelper helper, long seed,
                BlockPos relativeCenter, int radius, boolean purgeFirst) {
            return create(helper, seed, relativeCenter, radius, purgeFirst, false);
        }

        /**
         * Runs the optional purge, then prepares the ground: floorRadius is max(12, radius + 8),
         * which gives 22 for radius 14, 18 for 10 and 14 for 6. Over that square it writes one
         * block kind in the layer below center and another in the seven layers from center upward.
         * Only then is the isolated sect created and the optional master spawned, because member()
         * needs the sect record.
         */
        private static DepartmentFixture create(GameTestHelper helper, long seed, BlockPos relativeCenter,
                                                int radius, boolean purgeFirst,
                                                boolean seedStableMaster) {
            if (purgeFirst) {
                GameTestEntityIsolationHooks.purgeFixture(helper);
            }
            ServerLevel level = helper.m_177100_();
            BlockPos center = helper.m_177449_(relativeCenter);
            int floorRadius = Math.max(12, radius + 8);
            for (int dx = -floorRadius; dx <= floorRadius; dx++) {
                for (int dz = -floorRadius; dz <= floorRadius; dz++) {
                    level.m_7731_(center.m_7918_(dx, -1, dz), Blocks.f_50069_.m_49966_(), 2);
                    // y runs from FEET_Y to FEET_Y + 6, and y - FEET_Y turns that into heights 0
                    // through 6 above the center.
                    for (int y = FEET_Y; y <= FEET_Y + 6; y++) {
                        level.m_7731_(new BlockPos(center.m_123341_() + dx, center.m_123342_() + (y - FEET_Y),
                                center.m_123343_() + dz), Blocks.f_50016_.m_49966_(), 2);
                    }
                }
            }
            SectSavedData data = SectSavedData.get(level);
            // The seed, center and radius go into the isolated sect, so each test's sect is
            // separate from the others and fixed by its arguments.
            SectSavedData.SectRecord sect = data.createIsolatedGeneratedSectForGameTest(
                    level, seed, center, false, radius);
            DepartmentFixture fixture = new DepartmentFixture(helper, level, data, sect, center, seed);
            if (seedStableMaster) {
                // Seed a stable master so the sect starts with a leader in place.
                fixture.member("stable_fixture_master", SectRole.MASTER, Realm.MAHAYANA, center.m_7918_(0, 0, -4));
            }
            return fixture;
        }

        /**
         * dx and dz are horizontal offsets from the center; the height is always CORE_Y - FEET_Y =
         * 2 above it.
         */
        private BlockPos coreAt(int dx, int dz) {
            return new BlockPos(center.m_123341_() + dx, center.m_123342_() + (CORE_Y - FEET_Y),
                    center.m_123343_() + dz);
        }

        /**
         * Creates one NPC and makes it a sect member in both places the tests read: the entity's
         * own sect fields and the SectSavedData roster. track() runs before the level add, so even
         * an entity the level refuses is still removed at cleanup. The realm is set on the entity
         * and then again in saved data at SubStage.EARLY.
         */
        private WanderingCultivatorEntity member(String label, SectRole role, Realm realm, BlockPos pos) {
            WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
            helper.m_246336_(npc != null, "Expected department NPC " + label + " to be creatable");
            if (npc == null) {
                throw new IllegalStateException("Missing wandering cultivator entity type");
            }
            // The UUID is set from uuid(label) before the entity enters the level, so each
            // member's id is fixed by seed, center and label across runs.
            npc.m_20084_(uuid(label));
            SectDepartmentGameTests.move(npc, pos);
            npc.m_21557_(true);
            npc.m_21530_();
            npc.setRealmForGameTest(realm);
            npc.assignSectMembershipForGameTest(sect.id, sect.name, role, center);
            track(npc);
            helper.m_246336_(level.m_7967_(npc), "Department NPC " + label + " must enter the level");
            // The registration passes null for the last three values; every member is registered
            // with the fixture center as its home position.
            data.registerNpcMember(npc, sect.id, role, center, null, null, null);
            data.setMemberCultivationForGameTest(sect.id, npc.m_20148_(), realm, SubStage.EARLY);
            return npc;
        }

        /**
         * Places the core and every offset that AlchemyFurnaceStructure requires, then asks saved
         * data to reconcile that core at once. The check also accepts a false return when the
         * department is already active, which is the case for a second core or a core rebuilt
         * after a department was founded. On failure, the message carries the validation text for
         * that core.
         */
        private void buildAlchemy(BlockPos core) {
            setBlock(core, ModBlocks.ALCHEMY_CORE.get());
            for (AlchemyFurnaceStructure.RequiredBlock required : AlchemyFurnaceStructure.requiredBlocks()) {
                setBlock(core.m_121955_(required.offset()), required.block());
            }
            helper.m_246336_(level.m_7702_(core) != null,
                    "Alchemy core placement must create its loaded block entity");
            boolean registered = data.reconcileLoadedWorkshopForGameTest(
                    level, sect.id, SectDepartmentType.ALCHEMY, core);
            helper.m_246336_(registered
                            || data.departmentActiveForGameTest(sect.id, SectDepartmentType.ALCHEMY),
                    "Explicit alchemy fixture registration must succeed; validation="
                            + data.workshopValidationForGameTest(level, sect.id,
                            SectDepartmentType.ALCHEMY, core));
        }

        /**
         * Same sequence as buildAlchemy, using the refining core block, the
         * RefiningFurnaceStructure offsets and the REFINING department type.
         */
        private void buildRefining(BlockPos core) {
            setBlock(core, ModBlocks.REFINING_CORE.get());
            for (RefiningFurnaceStructure.RequiredBlock required : RefiningFurnaceStructure.requiredBlocks()) {
                setBlock(core.m_121955_(required.offset()), required.block());
            }
            helper.m_246336_(level.m_7702_(core) != null,
                    "Refining core placement must create its loaded block entity");
            boolean registered = data.reconcileLoadedWorkshopForGameTest(
                    level, sect.id, SectDepartmentType.REFINING, core);
            helper.m_246336_(registered
                            || data.departmentActiveForGameTest(sect.id, SectDepartmentType.REFINING),
                    "Explicit refining fixture registration must succeed; validation="
                            + data.workshopValidationForGameTest(level, sect.id,
                            SectDepartmentType.REFINING, core));
        }

        /**
         * Removes only the first required block listed for that type, enough to make the structure
         * incomplete; the position stays in placedBlocks from the build, so cleanup still covers
         * it.
         */
        private void breakRequiredBlock(SectDepartmentType type, BlockPos core) {
            // Remove the first activation requirement, not a hand-written coordinate.
            BlockPos offset = type == SectDepartmentType.ALCHEMY
                    ? AlchemyFurnaceStructure.requiredBlocks().get(0).offset()
                    : RefiningFurnaceStructure.requiredBlocks().get(0).offset();
            level.m_7731_(core.m_121955_(offset),
                    Blocks.f_50016_.m_49966_(), 3);
        }

        /**
         * Runs one department pass over the whole saved data; the tests call it to make
         * reconciliation, staffing and refunds run at a known point.
         */
        private void tickDepartments() {
            data.tickDepartmentsForGameTest(level);
        }

        /**
         * Plants count herbs in one line two blocks apart, centered on herbCenter: dz = 2 × index
         * - (count - 1), so count 5 gives -4, -2, 0, 2, 4 and count 4 gives -3, -1, 1, 3. Each
         * herb gets one block kind below it and a cleared block above it.
         */
        private List<BlockPos> placeNaturalHerbs(BlockPos herbCenter, int count) {
            List<BlockPos> herbs = new ArrayList<>();
            for (int index = 0; index < count; index++) {
                // Space the herbs two blocks apart along one line centered on herbCenter.
                int dz = index * 2 - Math.max(0, count - 1);
                BlockPos herb = herbCenter.m_7918_(0, 0, dz);
                setBlock(herb.m_7495_(), Blocks.f_50493_);
                setBlock(herb, ModBlocks.HERB.get());
                setBlock(herb.m_7494_(), Blocks.f_50016_);
                herbs.add(herb.m_7949_());
            }
            return herbs;
        }

        /**
         * Steps along the longer horizontal axis, taking steps = max(|dx|, |dz|) points, and
         * rounds each interpolated x and z. For example, from (0, 0) to (16, 4), step 8 is
         * progress 0.5, giving point (8, 2). Around each point a 7 × 7 band gets a floor block
         * under it and two cleared layers, all at the height of to. Math.max(1, steps) avoids
         * dividing by zero when the ends share x and z.
         */
        private void prepareFlatWalkway(BlockPos from, BlockPos to) {
            int steps = Math.max(Math.abs(to.m_123341_() - from.m_123341_()),
                    Math.abs(to.m_123343_() - from.m_123343_()));
            for (int step = 0; step <= Math.max(1, steps); step++) {
                double progress = step / (double) Math.max(1, steps);
                int x = (int) Math.round(from.m_123341_()
                        + (to.m_123341_() - from.m_123341_()) * progress);
                int z = (int) Math.round(from.m_123343_()
                        + (to.m_123343_() - from.m_123343_()) * progress);
                // Clear a seven-block-wide band with a solid floor along the route.
                for (int dx = -3; dx <= 3; dx++) {
                    for (int dz = -3; dz <= 3; dz++) {
                        BlockPos feet = new BlockPos(x + dx, to.m_123342_(), z + dz);
                        setBlock(feet.m_7495_(), Blocks.f_50069_);
                        setBlock(feet, Blocks.f_50016_);
                        setBlock(feet.m_7494_(), Blocks.f_50016_);
                    }
                }
            }
        }

        /**
         * Drives the return in three journey ticks, each checked: the first resolves the boundary
         * target, the second runs after moving there and must reach ARRIVING, and the third runs
         * after moving to the center and must end with phase none.
         */
        private void finishPhysicalReturn(WanderingCultivatorEntity actor) {
            data.tickNpcJourney(actor);
            BlockPos boundary = data.journeyTargetPosForGameTest(
                    sect.id, actor.m_20148_());
            helper.m_246336_(boundary != null,
                    "RETURNING must resolve a collision-safe sect boundary target");
            SectDepartmentGameTests.move(actor, boundary);
            data.tickNpcJourney(actor);
            helper.m_246336_("arriving".equals(data.journeyPhaseForGameTest(
                            sect.id, actor.m_20148_())),
                    "RETURNING must enter the explicit ARRIVING phase at the boundary");
            SectDepartmentGameTests.move(actor, center);
            data.tickNpcJourney(actor);
            helper.m_246336_("none".equals(data.journeyPhaseForGameTest(
                            sect.id, actor.m_20148_())),
                    "Arrival at home must execute the one canonical terminal settlement");
        }

        /**
         * The position is recorded, so cleanup can write the same block kind back over everything
         * this fixture placed.
         */
        private void setBlock(BlockPos pos, Block block) {
            level.m_7731_(pos, block.m_49966_(), 3);
            placedBlocks.add(pos.m_7949_());
        }

        /**
         * Records the entity in three places: the isolation hooks tag it with FIXTURE_TAG, it
         * joins this fixture's list, and it joins the static set shared by all tests.
         */
        private void track(Entity entity) {
            GameTestEntityIsolationHooks.markFixture(helper, entity, FIXTURE_TAG);
            entities.add(entity);
            TRACKED_ENTITIES.add(entity);
        }

        /**
         * A name-based UUID, from UUID.nameUUIDFromBytes over the UTF-8 key. Seed, a long taken
         * from the center, and label make the key, so equal inputs always give the same id, and
         * the same label in two fixtures gives two ids.
         */
        private UUID uuid(String label) {
            String key = "sect-department:" + seed + ":" + center.m_121878_() + ":" + label;
            return UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8));
        }

        /**
         * Undoes the fixture in order. Each entity leaves the roster before the sect is checked
         * for no NPC members. Placed blocks are reset next, and a department tick then runs so
         * reconciliation sees the removed structures. The isolation hook's purge runs last.
         * Iterating over a copy keeps the loop independent of the list itself.
         */
        private void cleanup() {
            if (cleaned) {
                return;
            }
            cleaned = true;
            for (Entity entity : List.copyOf(entities)) {
                if (entity instanceof WanderingCultivatorEntity npc) {
                    data.removeNpcMember(npc);
                }
                if (!entity.m_213877_()) {
                    entity.m_146870_();
                }
                TRACKED_ENTITIES.remove(entity);
            }
            data.markDestroyedIfNoNpcMembers(sect.id);
            for (BlockPos pos : placedBlocks) {
                level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
            }
            // Let a department tick settle the state left by the fixture removals.
            data.tickDepartmentsForGameTest(level);
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }
}
