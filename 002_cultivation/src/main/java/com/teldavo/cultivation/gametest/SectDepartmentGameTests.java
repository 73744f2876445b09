/*
 * Exercises sect department logic on a real server level. Each test builds an isolated generated
 * sect on a freshly laid floor through DepartmentFixture, places furnace structures and NPC
 * members, then drives SectSavedData directly through its reconciliation, staffing, work-credit,
 * warehouse and journey hooks and checks the stored results. The tests cover founding and
 * dissolution, leadership succession, staffing ratios, shift assignment, capped and rolled-back
 * production, isolation of player furnace contents, and a full loop from shortage order to herb
 * gathering to production. Every test body sits in try/finally so the fixture's cleanup removes
 * its NPCs, roster entries and placed blocks whatever the outcome. Member UUIDs are derived from
 * seed, center and label, so candidate ordering and tie-breaks repeat exactly from run to run.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.block.alchemy.AlchemyCoreBlock;
import com.teldavo.cultivation.block.alchemy.AlchemyCoreBlockEntity;
import com.teldavo.cultivation.block.alchemy.AlchemyFurnaceStructure;
import com.teldavo.cultivation.block.refining.RefiningCoreBlock;
import com.teldavo.cultivation.block.refining.RefiningCoreBlockEntity;
import com.teldavo.cultivation.block.refining.RefiningFurnaceStructure;
import com.teldavo.cultivation.cultivation.alchemy.AlchemyRecipes;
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
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Real-server coverage for deterministic shift work and isolated production. */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class SectDepartmentGameTests {
    /**
     * Batch names for the test annotations. The two production tests share PRODUCTION_BATCH; every
     * other test has a batch of its own.
     */
    private static final String LIFECYCLE_BATCH = "sectDepartmentLifecycleBatch";
    private static final String LEADERSHIP_BATCH = "sectDepartmentLeadershipBatch";
    private static final String STAFFING_BATCH = "sectDepartmentStaffingBatch";
    private static final String WORK_BATCH = "sectDepartmentWorkBatch";
    private static final String PRODUCTION_BATCH = "sectDepartmentProductionBatch";
    private static final String CLOSED_LOOP_BATCH = "sectDepartmentClosedLoopBatch";
    /**
     * Structure template named by every test; all geometry the tests need is laid down by
     * DepartmentFixture.create rather than taken from the template.
     */
    private static final String TEMPLATE = "sect_cleanup_empty";
    /**
     * Tag applied to each fixture entity through GameTestEntityIsolationHooks.markFixture and
     * matched again in purgeTrackedAndTagged.
     */
    private static final String FIXTURE_TAG = "teldavo_gametest:sect_department_fixture";
    /**
     * Y values are relative to the test origin. Centers are passed at FEET_Y, so the floor lies
     * one block below a member's feet and each furnace core sits CORE_Y - FEET_Y = 2 blocks above
     * center.
     */
    private static final int FLOOR_Y = 3;
    private static final int FEET_Y = FLOOR_Y + 1;
    private static final int CORE_Y = FLOOR_Y + 3;
    /**
     * Static and concurrent, so it outlives a single fixture. track adds to it, cleanup removes
     * each of its own entities from it, and purgeTrackedAndTagged empties it after removing
     * everything it holds.
     */
    private static final Set<Entity> TRACKED_ENTITIES = ConcurrentHashMap.newKeySet();

    /**
     * Holds only static tests and helpers, so it is never instantiated.
     */
    private SectDepartmentGameTests() {
    }

    /**
     * Lifecycle test. Two alchemy cores and one refining core are built in turn and broken in
     * turn. It checks that a department founds once, that repeated ticks change nothing, that
     * cores of one type pool into one department, that SavedData reloads keep them, and that only
     * the final break dissolves a type and cancels its material order.
     */
    @GameTest(m_177043_ = LIFECYCLE_BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
            m_177047_ = 2L, m_177042_ = 200)
    public static void completeStructuresFoundIdempotentMultiCoreAndLastBreakDissolves(GameTestHelper helper) {
        // Radius 14 leaves room for cores placed up to seven blocks from center.
        DepartmentFixture fixture = DepartmentFixture.create(helper, 1_171_001L, new BlockPos(16, FEET_Y, 16), 14,
                true);
        try {
            // The two alchemy cores are 10 blocks apart on X, and the refining core is 7 blocks
            // out on Z. Each one can then be built and broken without touching another core block.
            BlockPos alchemyFirst = fixture.coreAt(-5, 0);
            BlockPos alchemySecond = fixture.coreAt(5, 0);
            BlockPos refining = fixture.coreAt(0, 7);
            // buildAlchemy already registers the core through reconcileLoadedWorkshopForGameTest.
            // The following tick runs the normal department pass over that state.
            fixture.buildAlchemy(alchemyFirst, Direction.NORTH);
            fixture.tickDepartments();
            helper.m_246336_(fixture.data.departmentActiveForGameTest(fixture.sect.id, SectDepartmentType.ALCHEMY)
                            && fixture.data.departmentCoreCountForGameTest(fixture.sect.id, SectDepartmentType.ALCHEMY)
                            == 1,
                    "A complete in-range alchemy furnace must found one alchemy department");
            helper.m_246336_(fixture.data.departmentEventCountForGameTest(
                            fixture.sect.id,
                            SectDepartmentType.ALCHEMY,
                            SectSavedData.SectEventType.DEPARTMENT_FOUNDED) == 1,
                    "The first structure must append exactly one founding event");

            // Nothing changed since the previous tick. A second pass must leave both the core
            // count and the founding-event count at 1.
            fixture.tickDepartments();
            helper.m_246336_(fixture.data.departmentCoreCountForGameTest(fixture.sect.id, SectDepartmentType.ALCHEMY)
                            == 1
                            && fixture.data.departmentEventCountForGameTest(
                            fixture.sect.id,
                            SectDepartmentType.ALCHEMY,
                            SectSavedData.SectEventType.DEPARTMENT_FOUNDED) == 1,
                    "Repeated loaded reconciliation must be idempotent");

            // The EAST and WEST facings make requiredBlocks produce rotated offsets, so founding
            // is exercised on more than one orientation.
            fixture.buildAlchemy(alchemySecond, Direction.EAST);
            fixture.buildRefining(refining, Direction.WEST);
            fixture.tickDepartments();
            helper.m_246336_(fixture.data.departmentCoreCountForGameTest(fixture.sect.id, SectDepartmentType.ALCHEMY)
                            == 2,
                    "A second complete alchemy core must join the same department");
            helper.m_246336_(fixture.data.departmentActiveForGameTest(fixture.sect.id, SectDepartmentType.REFINING)
                            && fixture.data.departmentCoreCountForGameTest(fixture.sect.id, SectDepartmentType.REFINING)
                            == 1,
                    "A complete refining furnace must independently found its department");
            helper.m_246336_(fixture.data.departmentEventCountForGameTest(
                            fixture.sect.id,
                            SectDepartmentType.ALCHEMY,
                            SectSavedData.SectEventType.DEPARTMENT_FOUNDED) == 1
                            && fixture.data.departmentEventCountForGameTest(
                            fixture.sect.id,
                            SectDepartmentType.REFINING,
                            SectSavedData.SectEventType.DEPARTMENT_FOUNDED) == 1,
                    "Each department type must log one and only one founding event");

            // The tag produced from fixture.data is passed to SectSavedData.load, giving a second,
            // independent instance. Only that copy is checked here, and later steps keep using
            // fixture.data.
            SectSavedData reloaded = SectSavedData.load(fixture.data.m_7176_(new CompoundTag()));
            helper.m_246336_(reloaded.departmentCoreCountForGameTest(fixture.sect.id, SectDepartmentType.ALCHEMY) == 2
                            && reloaded.departmentCoreCountForGameTest(fixture.sect.id, SectDepartmentType.REFINING)
                            == 1,
                    "Department type and every backing core must survive SavedData round-trip");

            // Removes just the first required block, which leaves the furnace incomplete while the
            // core block itself stays.
            fixture.breakRequiredBlock(SectDepartmentType.ALCHEMY, alchemyFirst);
            fixture.tickDepartments();
            helper.m_246336_(fixture.data.departmentActiveForGameTest(fixture.sect.id, SectDepartmentType.ALCHEMY)
                            && fixture.data.departmentCoreCountForGameTest(fixture.sect.id, SectDepartmentType.ALCHEMY)
                            == 1,
                    "Breaking one of multiple cores must not dissolve a still-backed department");
            helper.m_246336_(fixture.data.departmentEventCountForGameTest(
                            fixture.sect.id,
                            SectDepartmentType.ALCHEMY,
                            SectSavedData.SectEventType.DEPARTMENT_DISSOLVED) == 0,
                    "A surviving complete core must suppress a false dissolution log");

            fixture.breakRequiredBlock(SectDepartmentType.ALCHEMY, alchemySecond);
            fixture.tickDepartments();
            helper.m_246336_(!fixture.data.departmentActiveForGameTest(fixture.sect.id, SectDepartmentType.ALCHEMY),
                    "Breaking the final alchemy structure must dissolve the department");
            helper.m_246336_(fixture.data.departmentActiveForGameTest(fixture.sect.id, SectDepartmentType.REFINING),
                    "Alchemy dissolution must not affect the refining department");
            // The herb order belongs to alchemy and must be gone. The Items.f_151050_ order still
            // backs the active refining department and must remain.
            helper.m_246336_(fixture.data.taskRequiredItemCountForGameTest(fixture.sect.id, ModItems.HERB.get()) == 0
                            && fixture.data.taskRequiredItemCountForGameTest(fixture.sect.id, Items.f_151050_) > 0,
                    "Dissolution must cancel only its unaccepted shortage order");

            // With alchemy already gone, this break leaves no department. The dissolution count
            // for alchemy must still be exactly 1, so its earlier dissolution is not logged again.
            fixture.breakRequiredBlock(SectDepartmentType.REFINING, refining);
            fixture.tickDepartments();
            helper.m_246336_(!fixture.data.departmentActiveForGameTest(fixture.sect.id, SectDepartmentType.REFINING)
                            && fixture.data.departmentEventCountForGameTest(
                            fixture.sect.id,
                            SectDepartmentType.ALCHEMY,
                            SectSavedData.SectEventType.DEPARTMENT_DISSOLVED) == 1
                            && fixture.data.departmentEventCountForGameTest(
                            fixture.sect.id,
                            SectDepartmentType.REFINING,
                            SectSavedData.SectEventType.DEPARTMENT_DISSOLVED) == 1,
                    "The final refining break must dissolve independently and log once");
            helper.m_246336_(fixture.data.systemPurchaseTaskCountForGameTest(fixture.sect.id) == 0,
                    "Removing every department must leave no stale unaccepted material order");
            // Reached only after every check above.
            helper.m_177412_();
        } finally {
            // Runs on success and on any exception, so entities and placed blocks never carry into
            // the next test.
            fixture.cleanup();
        }
    }

    /**
     * Leadership test. It starts without a seeded master, staffs halls from a mixed roster, and
     * then checks the succession results. One reconcile must install a master and four chiefs; the
     * leadership tree must stay idempotent; a stale entity role must be repaired; a late master
     * must be demoted to elder; and a dead chief must be refilled from its own hall.
     */
    @GameTest(m_177043_ = LEADERSHIP_BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
            m_177047_ = 2L, m_177042_ = 300)
    public static void smallSectLeadershipVacanciesConvergeAndRefillDeterministically(GameTestHelper helper) {
        // createWithoutLeadership skips the stable MAHAYANA master, so the reconcile below has to
        // elect leadership from the candidates.
        DepartmentFixture fixture = DepartmentFixture.createWithoutLeadership(
                helper, 1_241_001L, new BlockPos(16, FEET_Y, 16), 10, true
        );
        try {
            List<WanderingCultivatorEntity> candidates = new ArrayList<>();
            // Two direct disciples at different realms. The staffing checks below expect one of
            // them to land in treasury and one in alchemy.
            candidates.add(fixture.member("direct_treasury", SectRole.DIRECT_DISCIPLE,
                    Realm.SOUL_FORMATION, fixture.center.m_122025_(4)));
            candidates.add(fixture.member("direct_alchemy", SectRole.DIRECT_DISCIPLE,
                    Realm.GOLDEN_CORE, fixture.center.m_122025_(3)));
            // Eight inner disciples share the MAHAYANA realm, so any ordering between them has to
            // fall back to something other than realm. Their X offsets run from -4 to 3 on a row
            // three blocks out.
            for (int index = 0; index < 8; index++) {
                candidates.add(fixture.member(
                        "inner_tie_" + index,
                        SectRole.INNER_DISCIPLE,
                        Realm.MAHAYANA,
                        fixture.center.m_7918_(index - 4, 0, 3)
                ));
            }
            // Guards at two realms. The enforcement chief check expects the FOUNDATION_BUILDING
            // guard over the QI_REFINING one.
            WanderingCultivatorEntity strongGuard = fixture.member(
                    "guard_strong", SectRole.GUARD_DISCIPLE, Realm.FOUNDATION_BUILDING,
                    fixture.center.m_122030_(3)
            );
            WanderingCultivatorEntity weakGuard = fixture.member(
                    "guard_weak", SectRole.GUARD_DISCIPLE, Realm.QI_REFINING,
                    fixture.center.m_122030_(4)
            );
            candidates.add(strongGuard);
            candidates.add(weakGuard);
            // Every candidate gets the same life values, so these values cannot be what separates
            // one candidate from another in the selection.
            for (WanderingCultivatorEntity candidate : candidates) {
                fixture.data.setMemberLifeForGameTest(fixture.sect.id, candidate.m_20148_(), 10.0D, 0.25D);
            }
            // The storage plate link and the alchemy furnace are set up before the hall checks
            // below, which require all four listed halls to be active.
            fixture.data.setLinkedStoragePlateForGameTest(
                    fixture.sect.id, fixture.center.m_7918_(0, 0, 6)
            );
            // No tick yet. The department becomes active through the registration inside
            // buildAlchemy, so staffing has run while leadership is still unreconciled.
            fixture.buildAlchemy(fixture.coreAt(0, 0));
            List<SectDepartmentType> expectedHalls = List.of(
                    SectDepartmentType.ENFORCEMENT,
                    SectDepartmentType.ALCHEMY,
                    SectDepartmentType.HERBAL,
                    SectDepartmentType.TREASURY
            );
            for (SectDepartmentType type : expectedHalls) {
                helper.m_246336_(fixture.data.departmentActiveForGameTest(fixture.sect.id, type),
                        "The small-sect leadership fixture must activate " + type.id());
            }
            // Confirms the starting state: no MASTER or ELDER anywhere, so the next reconcile has
            // every leadership post vacant.
            helper.m_246336_(
                    fixture.data.memberRoleCountForGameTest(fixture.sect.id, SectRole.MASTER) == 0
                            && fixture.data.memberRoleCountForGameTest(fixture.sect.id, SectRole.ELDER) == 0,
                    "The fixture must enter reconciliation without a generated master or elder"
            );
            // Must return true. The check requires the initial generated-master gate to be
            // released explicitly before reconciliation.
            helper.m_246336_(fixture.data.releaseInitialGeneratedMasterAfterPermanentFailure(fixture.sect.id),
                    "A fixture without its worldgen master must explicitly release the initial gate");

            // Staffing has already split the roster. These lists hold the hall-local pools each
            // leadership post is expected to draw from, kept in candidate-list order.
            List<WanderingCultivatorEntity> treasuryDirects = assignedCandidates(
                    fixture, candidates, SectDepartmentType.TREASURY, SectRole.DIRECT_DISCIPLE
            );
            List<WanderingCultivatorEntity> alchemyDirects = assignedCandidates(
                    fixture, candidates, SectDepartmentType.ALCHEMY, SectRole.DIRECT_DISCIPLE
            );
            List<WanderingCultivatorEntity> herbalInners = assignedCandidates(
                    fixture, candidates, SectDepartmentType.HERBAL, SectRole.INNER_DISCIPLE
            );
            List<WanderingCultivatorEntity> alchemyInners = assignedCandidates(
                    fixture, candidates, SectDepartmentType.ALCHEMY, SectRole.INNER_DISCIPLE
            );
            // Expected pool sizes: one direct disciple each for treasury and alchemy, and two
            // inner disciples each for herbal and alchemy.
            helper.m_246336_(treasuryDirects.size() == 1 && alchemyDirects.size() == 1
                            && herbalInners.size() == 2 && alchemyInners.size() == 2,
                    "Production staffing must establish deterministic hall-local successor pools");
            UUID expectedTreasury = treasuryDirects.get(0).m_20148_();
            UUID expectedAlchemy = alchemyDirects.get(0).m_20148_();
            // Of the two herbal inners, the one with the lower UUID is expected to become master,
            // and the other one then refills the herbal chief seat that the master vacates. For
            // UUIDs a < b, a becomes master and b becomes herbal chief.
            UUID expectedHerbalMaster = lowerUuid(herbalInners.get(0).m_20148_(), herbalInners.get(1).m_20148_());
            UUID expectedHerbalRefill = expectedHerbalMaster.equals(herbalInners.get(0).m_20148_())
                    ? herbalInners.get(1).m_20148_()
                    : herbalInners.get(0).m_20148_();
            // Used only after the alchemy chief is removed later on. The lower-UUID alchemy inner
            // is the predicted successor.
            UUID expectedAlchemyRefill = lowerUuid(alchemyInners.get(0).m_20148_(), alchemyInners.get(1).m_20148_());

            // Snapshots taken before reconciliation. Afterwards, cultivation may only rise for
            // promoted members and must not change for anyone else, and spirit stones must match
            // exactly for everyone.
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
                progressBefore.put(
                        memberId, fixture.data.memberCultivationProgressForGameTest(fixture.sect.id, memberId)
                );
                lowStonesBefore.put(memberId, fixture.data.memberPersonalItemCountForGameTest(
                        fixture.sect.id, memberId, ModItems.LOW_SPIRIT_STONE.get()));
                midStonesBefore.put(memberId, fixture.data.memberPersonalItemCountForGameTest(
                        fixture.sect.id, memberId, ModItems.MID_SPIRIT_STONE.get()));
                highStonesBefore.put(memberId, fixture.data.memberPersonalItemCountForGameTest(
                        fixture.sect.id, memberId, ModItems.HIGH_SPIRIT_STONE.get()));
            }
            // Baseline for counting only the SUCCESSION events this reconcile adds.
            int successionBefore =
                    fixture.data.eventCountForGameTest(fixture.sect.id, SectSavedData.SectEventType.SUCCESSION);
            fixture.tickDepartments();
            helper.m_246336_(fixture.data.memberRoleCountForGameTest(fixture.sect.id, SectRole.MASTER) == 1,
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
            // Six events: chiefs for treasury, alchemy, herbal and enforcement, one master, and
            // the herbal refill caused by that chief becoming master.
            helper.m_246336_(
                    fixture.data.eventCountForGameTest(fixture.sect.id, SectSavedData.SectEventType.SUCCESSION)
                            - successionBefore == 6,
                    "Four chiefs, one master, and the vacated chief refill must each log one promotion"
            );

            // The five members whose role changes in this reconcile. The second alchemy inner is
            // left out because it is not promoted until the chief dies.
            Set<UUID> promotedLeadership = new LinkedHashSet<>(List.of(
                    expectedTreasury, expectedAlchemy, expectedHerbalMaster, expectedHerbalRefill,
                    strongGuard.m_20148_()
            ));
            for (WanderingCultivatorEntity candidate : candidates) {
                UUID memberId = candidate.m_20148_();
                String realmAfter = fixture.data.memberRealmIdForGameTest(fixture.sect.id, memberId);
                String subStageAfter = fixture.data.memberSubStageIdForGameTest(fixture.sect.id, memberId);
                // progressIndex folds realm and sub-stage into one comparable int, so a
                // breakthrough on either part shows up as a larger value.
                int combinedBefore = Realm.byId(realmBefore.get(memberId)).progressIndex(
                        SubStage.byId(subStageBefore.get(memberId))
                );
                int combinedAfter = Realm.byId(realmAfter).progressIndex(SubStage.byId(subStageAfter));
                helper.m_246336_(combinedAfter >= combinedBefore,
                        "Leadership reconciliation must never lower cultivation for " + memberId);
                // Non-promoted members must match exactly, including the double progress value
                // compared with Double.compare.
                if (!promotedLeadership.contains(memberId)) {
                    helper.m_246336_(
                            Objects.equals(realmBefore.get(memberId), realmAfter)
                                    && Objects.equals(subStageBefore.get(memberId), subStageAfter)
                                    && Double.compare(progressBefore.get(memberId),
                                    fixture.data.memberCultivationProgressForGameTest(fixture.sect.id, memberId)) == 0,
                            "Non-promoted members must keep their exact cultivation state for " + memberId
                    );
                }
                // This check covers every candidate, promoted or not, because stone counts must
                // survive promotion unchanged.
                helper.m_246336_(
                        lowStonesBefore.get(memberId) == fixture.data.memberPersonalItemCountForGameTest(
                                fixture.sect.id, memberId, ModItems.LOW_SPIRIT_STONE.get())
                                && midStonesBefore.get(memberId) == fixture.data.memberPersonalItemCountForGameTest(
                                fixture.sect.id, memberId, ModItems.MID_SPIRIT_STONE.get())
                                && highStonesBefore.get(memberId) == fixture.data.memberPersonalItemCountForGameTest(
                                fixture.sect.id, memberId, ModItems.HIGH_SPIRIT_STONE.get()),
                        "Leadership promotion must not reseed personal equipment for " + memberId
                );
            }
            // The entity-side role must already equal the SavedData role right after the
            // reconcile, without needing another tick.
            for (UUID promoted : List.of(expectedTreasury, expectedAlchemy, expectedHerbalMaster,
                    expectedHerbalRefill, strongGuard.m_20148_())) {
                WanderingCultivatorEntity loaded = candidateById(candidates, promoted);
                helper.m_246336_(loaded != null && loaded.getSectRole().id().equals(
                                fixture.data.memberRoleIdForGameTest(fixture.sect.id, promoted)),
                        "Loaded NPC role/title data must match SavedData immediately for " + promoted);
            }

            // A second tick over a converged tree must add no SUCCESSION event, keep the master,
            // and keep the alchemy chief.
            int convergedEvents =
                    fixture.data.eventCountForGameTest(fixture.sect.id, SectSavedData.SectEventType.SUCCESSION);
            fixture.tickDepartments();
            helper.m_246336_(convergedEvents == fixture.data.eventCountForGameTest(
                            fixture.sect.id, SectSavedData.SectEventType.SUCCESSION)
                            && SectRole.MASTER.id().equals(fixture.data.memberRoleIdForGameTest(
                                    fixture.sect.id, expectedHerbalMaster))
                            && expectedAlchemy.equals(fixture.data.firstDepartmentMemberForGameTest(
                                    fixture.sect.id, SectDepartmentType.ALCHEMY, SectRole.ELDER)),
                    "A converged leadership tree must be idempotent");

            // promotedMaster is dereferenced below, so a null entity stops the test here.
            if (promotedMaster == null) {
                throw new IllegalStateException("Promoted master entity disappeared from the fixture");
            }
            // Overwrites only the entity's role with INNER_DISCIPLE while SavedData still records
            // MASTER. The next tick must repair the entity from SavedData without counting another
            // succession.
            promotedMaster.assignSectMembershipForGameTest(
                    fixture.sect.id, fixture.sect.name, SectRole.INNER_DISCIPLE, fixture.center
            );
            fixture.tickDepartments();
            helper.m_246336_(promotedMaster.getSectRole() == SectRole.MASTER
                            && convergedEvents == fixture.data.eventCountForGameTest(
                                    fixture.sect.id, SectSavedData.SectEventType.SUCCESSION),
                    "A loaded stale entity NBT role must repair from SavedData without another promotion event");

            // While a master is seated, a deferred MASTER spawn must resolve to ELDER.
            helper.m_246336_(fixture.data.resolveDeferredNpcSpawnRole(
                            fixture.sect.id, SectRole.MASTER) == SectRole.ELDER,
                    "A late canonical worldgen master must normalize to elder");
            // The late member spawns with whatever role the resolver returns, so the checks below
            // cover the path a late worldgen master would actually take.
            WanderingCultivatorEntity lateCanonical = fixture.member(
                    "late_canonical_master",
                    fixture.data.resolveDeferredNpcSpawnRole(fixture.sect.id, SectRole.MASTER),
                    Realm.NASCENT_SOUL,
                    fixture.center.m_122020_(5)
            );
            fixture.tickDepartments();
            helper.m_246336_(
                    lateCanonical.getSectRole() == SectRole.ELDER
                            && fixture.data.memberRoleCountForGameTest(fixture.sect.id, SectRole.MASTER) == 1
                            && SectRole.MASTER.id().equals(fixture.data.memberRoleIdForGameTest(
                                    fixture.sect.id, expectedHerbalMaster)),
                    "Late main-hall work must not create a second master or depose the incumbent"
            );
            // A late elder gets no department until a hall has a vacancy of its own.
            helper.m_246336_(
                    fixture.data.memberDepartmentIdForGameTest(fixture.sect.id, lateCanonical.m_20148_()) == null,
                    "A late canonical elder must remain unassigned before a hall-local vacancy"
            );

            // The chief leaves through removeNpcMember, the same roster path cleanup uses.
            // m_146870_ is then applied to the entity as well, as cleanup also does.
            WanderingCultivatorEntity deadAlchemyChief = candidateById(candidates, expectedAlchemy);
            helper.m_246336_(deadAlchemyChief != null
                            && fixture.data.removeNpcMember(deadAlchemyChief),
                    "The death fixture must remove the current alchemy chief through the real roster path");
            if (deadAlchemyChief != null) {
                deadAlchemyChief.m_146870_();
            }
            int beforeRefill =
                    fixture.data.eventCountForGameTest(fixture.sect.id, SectSavedData.SectEventType.SUCCESSION);
            fixture.tickDepartments();
            // Read after the tick. The refill must be the predicted lower-UUID alchemy inner and
            // not the unassigned late elder.
            UUID actualAlchemyRefill = fixture.data.firstDepartmentMemberForGameTest(
                    fixture.sect.id, SectDepartmentType.ALCHEMY, SectRole.ELDER
            );
            helper.m_246336_(expectedAlchemyRefill.equals(actualAlchemyRefill),
                    "The next reconcile must promote the deterministic hall-local successor after death; expected="
                            + expectedAlchemyRefill + ", actual=" + actualAlchemyRefill);
            helper.m_246336_(
                    fixture.data.memberDepartmentIdForGameTest(fixture.sect.id, lateCanonical.m_20148_()) == null,
                    "Generic staffing must not let a late unassigned elder preempt hall-local succession"
            );
            int afterRefill =
                    fixture.data.eventCountForGameTest(fixture.sect.id, SectSavedData.SectEventType.SUCCESSION);
            // Exactly one SUCCESSION event for the single refill.
            helper.m_246336_(afterRefill == beforeRefill + 1,
                    "A hall-local death refill must append exactly one SUCCESSION event; before="
                            + beforeRefill + ", after=" + afterRefill);
            // The refill's loaded entity must show ELDER in the same tick.
            WanderingCultivatorEntity loadedRefill = candidateById(candidates, expectedAlchemyRefill);
            helper.m_246336_(loadedRefill != null && loadedRefill.getSectRole() == SectRole.ELDER,
                    "The replacement alchemy chief must sync to its loaded entity");
            helper.m_177412_();
        } finally {
            fixture.cleanup();
        }
    }

    /**
     * Staffing test. Four QI_REFINING members in each of five roles must yield exactly one per
     * role in alchemy, with the alchemy hall field set. When alchemy dissolves, every member
     * outside Enforcement must get back its original hall and mentor.
     */
    @GameTest(m_177043_ = STAFFING_BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
            m_177047_ = 2L, m_177042_ = 250)
    public static void staffingUsesQuarterRatioAndRestoresHallAndMentor(GameTestHelper helper) {
        DepartmentFixture fixture = DepartmentFixture.create(
                helper, 1_171_002L, new BlockPos(16, FEET_Y, 16), 10, true
        );
        try {
            List<WanderingCultivatorEntity> roster = new ArrayList<>();
            // Five roles times four members gives 20 members. Each role forms its own row using a
            // Z offset of role.rank() - 5, with X offsets from -2 to 1.
            SectRole[] roles = {
                    SectRole.ELDER, SectRole.DIRECT_DISCIPLE, SectRole.INNER_DISCIPLE,
                    SectRole.OUTER_DISCIPLE, SectRole.SERVANT
            };
            for (SectRole role : roles) {
                for (int index = 0; index < 4; index++) {
                    roster.add(fixture.member(role.id() + "_" + index, role, Realm.QI_REFINING,
                            fixture.center.m_7918_(index - 2, 0, role.rank() - 5)));
                }
            }
            // Hall and mentor are recorded before any department exists, since dissolution must
            // restore these exact values, including null ones, as Objects.equals allows.
            Map<UUID, String> originalHalls = new LinkedHashMap<>();
            Map<UUID, UUID> originalMentors = new LinkedHashMap<>();
            for (WanderingCultivatorEntity member : roster) {
                originalHalls.put(member.m_20148_(),
                        fixture.data.memberHallIdForGameTest(fixture.sect.id, member.m_20148_()));
                originalMentors.put(member.m_20148_(),
                        fixture.data.memberMentorIdForGameTest(fixture.sect.id, member.m_20148_()));
            }
            BlockPos core = fixture.coreAt(0, 0);
            fixture.buildAlchemy(core);
            fixture.tickDepartments();

            // One out of four per role is the quarter ratio. The failure message also reports the
            // enforcement, herbal and treasury counts so a wrong split can be located.
            for (SectRole role : roles) {
                int actual = fixture.data.departmentRoleCountForGameTest(
                        fixture.sect.id, SectDepartmentType.ALCHEMY, role
                );
                helper.m_246336_(
                        fixture.data.departmentRoleCountForGameTest(
                                fixture.sect.id, SectDepartmentType.ALCHEMY, role
                        ) == 1,
                        "Four eligible " + role.id() + " members must assign exactly one quarter to alchemy; actual="
                                + actual
                                + ", enforcement=" + fixture.data.departmentRoleCountForGameTest(
                                fixture.sect.id, SectDepartmentType.ENFORCEMENT, role
                        )
                                + ", herbal=" + fixture.data.departmentRoleCountForGameTest(
                                fixture.sect.id, SectDepartmentType.HERBAL, role
                        )
                                + ", treasury=" + fixture.data.departmentRoleCountForGameTest(
                                fixture.sect.id, SectDepartmentType.TREASURY, role
                        ));
                UUID selected = fixture.data.firstDepartmentMemberForGameTest(
                        fixture.sect.id, SectDepartmentType.ALCHEMY, role
                );
                // The assigned member's hall id must switch to the alchemy hall, not only its
                // department id.
                helper.m_246336_(selected != null && SectDepartmentType.ALCHEMY.hall().id().equals(
                                fixture.data.memberHallIdForGameTest(fixture.sect.id, selected)),
                        "Every selected role must use the S1 alchemy hall field");
            }

            fixture.breakRequiredBlock(SectDepartmentType.ALCHEMY, core);
            fixture.tickDepartments();
            helper.m_246336_(
                    !fixture.data.departmentActiveForGameTest(fixture.sect.id, SectDepartmentType.ALCHEMY),
                    "The staffing fixture must dissolve after its sole structure breaks"
            );
            // After dissolution a member with a department must be in Enforcement and its hall.
            // All others must match the snapshots exactly.
            for (WanderingCultivatorEntity member : roster) {
                UUID id = member.m_20148_();
                if (fixture.data.memberDepartmentIdForGameTest(fixture.sect.id, id) != null) {
                    helper.m_246336_(
                            SectDepartmentType.ENFORCEMENT.id().equals(
                                    fixture.data.memberDepartmentIdForGameTest(fixture.sect.id, id))
                                    && SectDepartmentType.ENFORCEMENT.hall().id().equals(
                                    fixture.data.memberHallIdForGameTest(fixture.sect.id, id)),
                            "Only the permanent Enforcement Hall may retain staff after alchemy dissolves"
                    );
                    continue;
                }
                helper.m_246336_(
                        Objects.equals(originalHalls.get(id),
                                fixture.data.memberHallIdForGameTest(fixture.sect.id, id)),
                        "Dissolution must restore the exact original S1 hall for " + id
                );
                helper.m_246336_(
                        Objects.equals(originalMentors.get(id),
                                fixture.data.memberMentorIdForGameTest(fixture.sect.id, id)),
                        "Dissolution must restore the exact original mentor link for " + id
                );
            }
            helper.m_177412_();
        } finally {
            fixture.cleanup();
        }
    }

    /**
     * Work test. An elder and an inner disciple each get exactly one of two daytime shifts.
     * Production credit must then grow by each worker's realm-weighted points: once through the
     * real NPC step at the furnace and once through the direct credit hook.
     */
    @GameTest(m_177043_ = WORK_BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
            m_177047_ = 2L, m_177042_ = 200)
    public static void shiftsPartitionWorkersAndRealmHeadcountAddCredits(GameTestHelper helper) {
        DepartmentFixture fixture = DepartmentFixture.create(
                helper, 1_171_003L, new BlockPos(16, FEET_Y, 16), 10, true
        );
        try {
            WanderingCultivatorEntity elder = fixture.member(
                    "shift_elder", SectRole.ELDER, Realm.GOLDEN_CORE, fixture.center.m_122025_(2)
            );
            WanderingCultivatorEntity inner = fixture.member(
                    "shift_inner", SectRole.INNER_DISCIPLE, Realm.QI_REFINING, fixture.center.m_122030_(2)
            );
            BlockPos core = fixture.coreAt(0, 0);
            fixture.buildAlchemy(core);
            fixture.tickDepartments();
            helper.m_246336_(fixture.data.departmentRoleCountForGameTest(
                            fixture.sect.id, SectDepartmentType.ALCHEMY, SectRole.ELDER) == 1
                            && fixture.data.departmentRoleCountForGameTest(
                            fixture.sect.id, SectDepartmentType.ALCHEMY, SectRole.INNER_DISCIPLE) == 1,
                    "Both role groups must contribute one scheduled worker");
            // Also moves each member onto its work cell, so both members stand at the furnace
            // afterwards.
            assertExactlyOneShift(helper, fixture, elder);
            assertExactlyOneShift(helper, fixture, inner);

            // Cultivation and life values are pinned so the elder's realm weight stays at
            // GOLDEN_CORE while it works. The failure message below names a breakthrough as the
            // cause of a wrong delta.
            fixture.data.setMemberCultivationForGameTest(
                    fixture.sect.id, elder.m_20148_(), Realm.GOLDEN_CORE, SubStage.EARLY
            );
            fixture.data.setMemberLifeForGameTest(fixture.sect.id, elder.m_20148_(), 20.0D, 0.0D);
            fixture.data.setMemberCultivationForGameTest(
                    fixture.sect.id, inner.m_20148_(), Realm.QI_REFINING, SubStage.EARLY
            );
            fixture.data.setMemberLifeForGameTest(fixture.sect.id, inner.m_20148_(), 20.0D, 0.0D);
            double before = fixture.data.departmentProductionCreditForGameTest(
                    fixture.sect.id, SectDepartmentType.ALCHEMY
            );
            // assertExactlyOneShift has shown that exactly one of the times 3000 and 8000 yields
            // an assignment. The code probes 3000 first and falls back to 8000.
            SectSavedData.DepartmentWorkAssignment elderFirst = fixture.data.departmentWorkAssignment(
                    fixture.level, fixture.sect.id, elder.m_20148_(), 3000L
            );
            long elderShiftTime = elderFirst == null ? 8000L : 3000L;
            SectSavedData.DepartmentWorkAssignment elderWork = elderFirst == null
                    ? fixture.data.departmentWorkAssignment(
                    fixture.level, fixture.sect.id, elder.m_20148_(), elderShiftTime)
                    : elderFirst;
            helper.m_246336_(elderWork != null,
                    "The elder must expose a real work assignment for the AI-path assertion");
            // The level receives the shift time the assignment was resolved for, and the elder is
            // placed on that assignment's work cell, so the NPC step sees the same situation.
            fixture.level.m_8615_(elderShiftTime);
            move(elder, elderWork.workPos());
            // The flag set through m_21557_ is cleared only around the single m_8107_ call and
            // then put back, matching the value member() sets at spawn.
            elder.m_21557_(false);
            elder.m_8107_();
            elder.m_21557_(true);
            double afterElder = fixture.data.departmentProductionCreditForGameTest(
                    fixture.sect.id, SectDepartmentType.ALCHEMY
            );
            helper.m_246336_(SectDepartmentType.ALCHEMY.id().equals(
                            elder.activeDepartmentWorkIdForGameTest()),
                    "The real NPC aiStep path must enter alchemy work state beside the furnace");
            // The inner disciple is credited through the direct hook with one cycle, in place of a
            // second NPC step.
            fixture.data.addDepartmentWorkCreditsForGameTest(
                    fixture.level, fixture.sect.id, SectDepartmentType.ALCHEMY, inner.m_20148_(), 1
            );
            double afterInner = fixture.data.departmentProductionCreditForGameTest(
                    fixture.sect.id, SectDepartmentType.ALCHEMY
            );
            // Exact double equality works here because each delta is one worker's points. For
            // example, weights of 3 and 1 would require afterElder - before == 3 and afterInner -
            // afterElder == 1.
            helper.m_246336_(
                    afterElder - before
                            == SectDepartmentType.workerPoints(Realm.GOLDEN_CORE),
                    "A higher-realm worker must add its realm-weighted production points: before=" + before
                            + " afterElder=" + afterElder
                            + " expected=" + SectDepartmentType.workerPoints(Realm.GOLDEN_CORE)
                            + " (a delta of a different realm weight means the elder broke through despite the pin above)"
            );
            helper.m_246336_(
                    afterInner - afterElder
                            == SectDepartmentType.workerPoints(Realm.QI_REFINING),
                    "A second worker must add an independent headcount contribution"
            );
            // afterInner must equal the sum of the two weights, which also requires the alchemy
            // credit to start this test at zero.
            helper.m_246336_(
                    afterInner == SectDepartmentType.workerPoints(Realm.GOLDEN_CORE)
                            + SectDepartmentType.workerPoints(Realm.QI_REFINING),
                    "Department credit must combine realm weight and actual worker headcount"
            );
            helper.m_177412_();
        } finally {
            fixture.cleanup();
        }
    }

    /**
     * Production test. One sect checks the daily output cap and that the cap survives a same-day
     * dissolve and rebuild. A second sect fills its warehouse to check that a blocked batch rolls
     * back completely, and then follows the cancelled order's escrow into durable refund storage
     * and back out.
     */
    @GameTest(m_177043_ = PRODUCTION_BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
            m_177047_ = 2L, m_177042_ = 300)
    public static void productionIsAtomicAndDailyCapCannotBeFarmed(GameTestHelper helper) {
        // Two fixtures 20 blocks apart on X, each with radius 6. Only the first runs the purge, so
        // purgeFixture runs once before either fixture exists.
        DepartmentFixture capped = DepartmentFixture.create(
                helper, 1_171_004L, new BlockPos(7, FEET_Y, 16), 6, true
        );
        DepartmentFixture full = DepartmentFixture.create(
                helper, 1_171_005L, new BlockPos(27, FEET_Y, 16), 6, false
        );
        try {
            WanderingCultivatorEntity alchemist = capped.member(
                    "cap_alchemist", SectRole.ELDER, Realm.QI_REFINING, capped.center
            );
            BlockPos cappedCore = capped.coreAt(0, 0);
            capped.buildAlchemy(cappedCore);
            capped.tickDepartments();
            // Stocks cap + 2 herbs and credits enough for cap + 3 batches. For a cap of 8 that is
            // 10 herbs and 11 batches' worth of credit; the checks then expect 8 produced, 8 pills
            // and 2 herbs left, so neither herbs nor credit is the limit.
            int cap = SectDepartmentType.ALCHEMY.dailyOutputCap();
            // Output is looked up from the single alchemist's realm, which the checks take as the
            // department's realm for this one-member hall.
            Item output = SectDepartmentType.ALCHEMY.outputForRealm(alchemist.getRealm());
            capped.data.addWarehouseStackForGameTest(
                    capped.sect.id, new ItemStack(ModItems.HERB.get(), cap + 2)
            );
            capped.data.addDepartmentWorkCreditsForGameTest(
                    capped.level, capped.sect.id, SectDepartmentType.ALCHEMY,
                    alchemist.m_20148_(), SectDepartmentType.ALCHEMY.workPointsPerOutput() * (cap + 3)
            );

            helper.m_246336_(
                    capped.data.departmentProducedTodayForGameTest(
                            capped.sect.id, SectDepartmentType.ALCHEMY) == cap,
                    "Alchemy must stop exactly at its monotonic-day output cap"
            );
            helper.m_246336_(
                    capped.data.warehouseItemCountForGameTest(capped.sect.id, output) == cap
                            && capped.data.warehouseItemCountForGameTest(
                            capped.sect.id, ModItems.HERB.get()) == 2,
                    "Each capped batch must atomically consume one herb and insert one pill"
            );
            // One DEPARTMENT_PRODUCTION event per committed batch, so exactly cap events.
            helper.m_246336_(
                    capped.data.eventCountForGameTest(
                            capped.sect.id, SectSavedData.SectEventType.DEPARTMENT_PRODUCTION) == cap,
                    "Every committed batch must append one production event"
            );
            // Ten more batches' worth of credit on the same day must change neither the pill count
            // nor the herb count.
            capped.data.addDepartmentWorkCreditsForGameTest(
                    capped.level, capped.sect.id, SectDepartmentType.ALCHEMY,
                    alchemist.m_20148_(), SectDepartmentType.ALCHEMY.workPointsPerOutput() * 10
            );
            helper.m_246336_(
                    capped.data.warehouseItemCountForGameTest(capped.sect.id, output) == cap
                            && capped.data.warehouseItemCountForGameTest(
                            capped.sect.id, ModItems.HERB.get()) == 2,
                    "Additional same-day credits must not consume input or mint output past the cap"
            );

            // Dissolving removes the active cores but must keep the produced-today count at cap.
            capped.breakRequiredBlock(SectDepartmentType.ALCHEMY, cappedCore);
            capped.tickDepartments();
            helper.m_246336_(
                    !capped.data.departmentActiveForGameTest(
                            capped.sect.id, SectDepartmentType.ALCHEMY)
                            && capped.data.departmentProducedTodayForGameTest(
                            capped.sect.id, SectDepartmentType.ALCHEMY) == cap,
                    "Dissolution must retain the same-day anti-farm ledger while removing active cores"
            );
            // Rebuilding on the same core position must found the department again, and the
            // retained ledger must still block further output.
            capped.buildAlchemy(cappedCore);
            capped.tickDepartments();
            helper.m_246336_(
                    capped.data.departmentActiveForGameTest(capped.sect.id, SectDepartmentType.ALCHEMY),
                    "Rebuilding a complete furnace must re-found the dissolved department"
            );
            capped.data.addDepartmentWorkCreditsForGameTest(
                    capped.level, capped.sect.id, SectDepartmentType.ALCHEMY,
                    alchemist.m_20148_(), SectDepartmentType.ALCHEMY.workPointsPerOutput() * 10
            );
            helper.m_246336_(
                    capped.data.departmentProducedTodayForGameTest(
                            capped.sect.id, SectDepartmentType.ALCHEMY) == cap
                            && capped.data.warehouseItemCountForGameTest(capped.sect.id, output) == cap
                            && capped.data.warehouseItemCountForGameTest(
                            capped.sect.id, ModItems.HERB.get()) == 2,
                    "Same-day dismantle and re-found must not reset cap or mint replacement output"
            );
            // Two foundings and one dissolution. The rebuild logs normally while the day's count
            // is carried over.
            helper.m_246336_(
                    capped.data.departmentEventCountForGameTest(
                            capped.sect.id,
                            SectDepartmentType.ALCHEMY,
                            SectSavedData.SectEventType.DEPARTMENT_FOUNDED) == 2
                            && capped.data.departmentEventCountForGameTest(
                            capped.sect.id,
                            SectDepartmentType.ALCHEMY,
                            SectSavedData.SectEventType.DEPARTMENT_DISSOLVED) == 1,
                    "The rebuild must log its real lifecycle without erasing the dormant ledger"
            );

            // The three low spirit stones are placed in the warehouse before the refining
            // department exists. The check below requires the shortage order to escrow all three
            // out of the warehouse.
            WanderingCultivatorEntity refiner = full.member(
                    "atomic_refiner", SectRole.ELDER, Realm.QI_REFINING, full.center
            );
            full.data.addWarehouseStackForGameTest(
                    full.sect.id, new ItemStack(ModItems.LOW_SPIRIT_STONE.get(), 3)
            );
            full.buildRefining(full.coreAt(0, 0));
            full.tickDepartments();
            helper.m_246336_(
                    full.data.taskRequiredItemCountForGameTest(full.sect.id, Items.f_151050_)
                            == SectDepartmentType.REFINING.inputBufferTarget()
                            && full.data.warehouseItemCountForGameTest(
                            full.sect.id, ModItems.LOW_SPIRIT_STONE.get()) == 0,
                    "The refining shortage must post its four-item buffer demand and escrow its real three-stone "
                            + "system reward even when demon-material bounties coexist"
            );
            // Two input items are added, and then 400 stacks of 64 Items.f_42594_ are pushed in to
            // fill the warehouse. More than 300 occupied slots counts as saturated for the check.
            full.data.addWarehouseStackForGameTest(full.sect.id, new ItemStack(Items.f_151050_, 2));
            for (int slot = 0; slot < 400; slot++) {
                full.data.addWarehouseStackForGameTest(full.sect.id, new ItemStack(Items.f_42594_, 64));
            }
            int fullSlots = full.data.warehouseStackSlotsForGameTest(full.sect.id);
            helper.m_246336_(fullSlots > 300,
                    "The atomic fixture must saturate the real warehouse slot limit");
            Item refiningOutput = SectDepartmentType.REFINING.outputForRealm(Realm.QI_REFINING);
            // Exactly one batch's worth of credit for a QI_REFINING refiner, so at most one batch
            // can be attempted.
            full.data.addDepartmentWorkCreditsForGameTest(
                    full.level, full.sect.id, SectDepartmentType.REFINING,
                    refiner.m_20148_(), SectDepartmentType.REFINING.workPointsPerOutput()
            );
            // The slot count, the two input items and the zero output must all be unchanged.
            // Consuming input without inserting output, or the reverse, fails this check.
            helper.m_246336_(
                    full.data.warehouseStackSlotsForGameTest(full.sect.id) == fullSlots
                            && full.data.warehouseItemCountForGameTest(full.sect.id, Items.f_151050_) == 2
                            && full.data.warehouseItemCountForGameTest(full.sect.id, refiningOutput) == 0,
                    "A full warehouse must roll back both input consumption and output insertion"
            );
            helper.m_246336_(
                    full.data.departmentProducedTodayForGameTest(
                            full.sect.id, SectDepartmentType.REFINING) == 0
                            && full.data.eventCountForGameTest(
                            full.sect.id, SectSavedData.SectEventType.DEPARTMENT_PRODUCTION) == 0,
                    "A rolled-back batch must not increment cap state or write a production log"
            );

            // Breaking the only refining structure cancels the order. With no warehouse room, all
            // three escrowed stones must sit in the refund overflow rather than in the warehouse
            // or nowhere.
            full.breakRequiredBlock(SectDepartmentType.REFINING, full.coreAt(0, 0));
            full.tickDepartments();
            helper.m_246336_(
                    full.data.systemPurchaseTaskCountForGameTest(full.sect.id) == 0
                            && full.data.systemEscrowRefundItemCountForGameTest(
                            full.sect.id, ModItems.LOW_SPIRIT_STONE.get()) == 3
                            && full.data.warehouseItemCountForGameTest(
                            full.sect.id, ModItems.LOW_SPIRIT_STONE.get()) == 0,
                    "Cancelling a full-warehouse system order must retain all escrow in durable overflow"
            );
            // Reloads from a saved tag and runs the remaining steps on the copy, so the pending
            // refund must persist through serialization.
            SectSavedData refundReloaded = SectSavedData.load(full.data.m_7176_(new CompoundTag()));
            helper.m_246336_(
                    refundReloaded.systemEscrowRefundItemCountForGameTest(
                            full.sect.id, ModItems.LOW_SPIRIT_STONE.get()) == 3,
                    "Pending system escrow refunds must survive SavedData round-trip"
            );
            // Taking one full stack of 64 out of the reloaded copy opens exactly one slot for the
            // refund.
            helper.m_246336_(
                    refundReloaded.removeWarehouseItemsForGameTest(full.sect.id, Items.f_42594_, 64) == 64,
                    "The refund fixture must free exactly one real warehouse slot"
            );
            // The reloaded copy is ticked against the live level. The three stones must move from
            // overflow into the warehouse in that single tick.
            refundReloaded.tickDepartmentsForGameTest(full.level);
            helper.m_246336_(
                    refundReloaded.systemEscrowRefundItemCountForGameTest(
                            full.sect.id, ModItems.LOW_SPIRIT_STONE.get()) == 0
                            && refundReloaded.warehouseItemCountForGameTest(
                            full.sect.id, ModItems.LOW_SPIRIT_STONE.get()) == 3,
                    "The next department tick must flush durable escrow once warehouse space exists"
            );
            helper.m_177412_();
        } finally {
            // Cleans up in reverse creation order; each cleanup ignores any later call.
            full.cleanup();
            capped.cleanup();
        }
    }


    /**
     * Isolation test. Player-style items and an active player recipe are loaded into real furnace
     * cores. NPC batches for alchemy and refining must only move items in the sect warehouse and
     * must leave each core's saved tag unchanged. When the first alchemy worker is removed,
     * another assigned worker must carry on.
     */
    @GameTest(m_177043_ = PRODUCTION_BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
            m_177047_ = 2L, m_177042_ = 300)
    public static void npcProductionNeverTouchesPlayerFurnacesAndReplacementKeepsWorking(GameTestHelper helper) {
        DepartmentFixture alchemy = DepartmentFixture.create(
                helper, 1_171_014L, new BlockPos(7, FEET_Y, 16), 6, true
        );
        DepartmentFixture refining = DepartmentFixture.create(
                helper, 1_171_015L, new BlockPos(27, FEET_Y, 16), 6, false
        );
        try {
            // Three QI_REFINING alchemy members, so runOneDepartmentBatch's fixed QI_REFINING
            // point rate matches whichever worker gets the credit.
            WanderingCultivatorEntity alchemyChief = alchemy.member(
                    "isolated_alchemy_chief", SectRole.ELDER, Realm.QI_REFINING, alchemy.center.m_122025_(2)
            );
            List<WanderingCultivatorEntity> alchemyStaff = List.of(
                    alchemyChief,
                    alchemy.member("isolated_alchemy_worker_a", SectRole.INNER_DISCIPLE,
                            Realm.QI_REFINING, alchemy.center.m_122013_(2)),
                    alchemy.member("isolated_alchemy_worker_b", SectRole.INNER_DISCIPLE,
                            Realm.QI_REFINING, alchemy.center.m_122020_(2))
            );
            BlockPos alchemyCorePos = alchemy.coreAt(0, 0);
            alchemy.buildAlchemy(alchemyCorePos);
            alchemy.tickDepartments();
            // The cast below relies on this check; a block entity of any other type would make the
            // cast throw ClassCastException.
            helper.m_246336_(
                    alchemy.level.m_7702_(alchemyCorePos) instanceof AlchemyCoreBlockEntity,
                    "The isolation fixture must load the real alchemy core"
            );
            AlchemyCoreBlockEntity alchemyCore =
                    (AlchemyCoreBlockEntity) alchemy.level.m_7702_(alchemyCorePos);
            SimpleContainer alchemyIo = alchemyCore.getIoContainer();
            // Tags every IO slot with an owner and slot marker, so any change to the slots alters
            // the saved tag compared below.
            fillTaggedPlayerFixture(alchemyIo, "alchemy_player");
            UUID playerCrafter = alchemy.uuid("isolated_player_alchemist");
            // The first recipe the registry yields is started with a fixed player crafter UUID. An
            // AssertionError is thrown when no recipe exists.
            String recipeId = AlchemyRecipes.all(alchemy.level)
                    .stream().findFirst().orElseThrow(() -> new AssertionError(
                            "Expected at least one alchemy recipe"
                    )).id();
            alchemyCore.beginCrafting(recipeId, 1, 0, playerCrafter);
            // Snapshot taken through m_187480_ after crafting began. Every later comparison with
            // equals covers slots, recipe, progress and crafter.
            CompoundTag alchemyBeforeNpcWork = alchemyCore.m_187480_();
            helper.m_246336_(
                    alchemyBeforeNpcWork.m_128403_("craftingPlayerUuid")
                            && playerCrafter.equals(alchemyBeforeNpcWork.m_128342_("craftingPlayerUuid")),
                    "The active alchemy fixture must retain the exact player crafter UUID"
            );
            // The first inner disciple in alchemy is the worker the credit goes to; the other
            // inner disciple is the one that should take over later.
            UUID firstAlchemyWorker = alchemy.data.firstDepartmentMemberForGameTest(
                    alchemy.sect.id, SectDepartmentType.ALCHEMY, SectRole.INNER_DISCIPLE
            );
            helper.m_246336_(firstAlchemyWorker != null,
                    "Alchemy staffing must select one real worker for the isolation fixture");

            // Output is resolved from the department's average realm, the same input the
            // production code is expected to use.
            Item alchemyOutput = SectDepartmentType.ALCHEMY.outputForRealm(
                    alchemy.data.averageDepartmentRealmForGameTest(
                            alchemy.sect.id, SectDepartmentType.ALCHEMY
                    )
            );
            int herbBefore = alchemy.data.warehouseItemCountForGameTest(
                    alchemy.sect.id, ModItems.HERB.get()
            );
            int alchemyOutputBefore =
                    alchemy.data.warehouseItemCountForGameTest(alchemy.sect.id, alchemyOutput);
            // Two herbs are added on top of the baseline. Each batch consumes one, so after two
            // batches the herb count returns to herbBefore.
            alchemy.data.addWarehouseStackForGameTest(
                    alchemy.sect.id, new ItemStack(ModItems.HERB.get(), 2)
            );
            runOneDepartmentBatch(alchemy, SectDepartmentType.ALCHEMY, firstAlchemyWorker);
            helper.m_246336_(
                    alchemyBeforeNpcWork.equals(alchemyCore.m_187480_()),
                    "NPC alchemy must not mutate any player furnace slot, active recipe, progress, or crafter UUID"
            );
            helper.m_246336_(
                    alchemy.data.warehouseItemCountForGameTest(
                            alchemy.sect.id, ModItems.HERB.get()) == herbBefore + 1
                            && alchemy.data.warehouseItemCountForGameTest(
                            alchemy.sect.id, alchemyOutput) == alchemyOutputBefore + 1,
                    "NPC alchemy may only consume and produce through the sect warehouse"
            );

            // The worker is removed through the roster first and then from the level. The tick
            // must leave a different living staff member assigned to alchemy.
            WanderingCultivatorEntity deadWorker = candidateById(alchemyStaff, firstAlchemyWorker);
            helper.m_246336_(deadWorker != null && alchemy.data.removeNpcMember(deadWorker),
                    "The replacement fixture must remove the original worker through roster authority");
            if (deadWorker != null) deadWorker.m_146870_();
            alchemy.tickDepartments();
            // Skips the removed worker and any entity for which m_213877_ returns true, then takes
            // the first remaining staff member whose saved department is alchemy.
            UUID replacement = alchemyStaff.stream()
                    .filter(worker -> !worker.m_20148_().equals(firstAlchemyWorker) && !worker.m_213877_()
                            && SectDepartmentType.ALCHEMY.id().equals(
                            alchemy.data.memberDepartmentIdForGameTest(alchemy.sect.id, worker.m_20148_())))
                    .map(Entity::m_20148_).findFirst().orElse(null);
            helper.m_246336_(replacement != null,
                    "A distinct living department worker must continue after the dead alchemist without waiting on a furnace claim");
            // The second batch brings the output to +2 over the baseline and uses up the second
            // herb, with the core tag still equal to the snapshot.
            runOneDepartmentBatch(alchemy, SectDepartmentType.ALCHEMY, replacement);
            helper.m_246336_(
                    alchemyBeforeNpcWork.equals(alchemyCore.m_187480_())
                            && alchemy.data.warehouseItemCountForGameTest(
                            alchemy.sect.id, ModItems.HERB.get()) == herbBefore
                            && alchemy.data.warehouseItemCountForGameTest(
                            alchemy.sect.id, alchemyOutput) == alchemyOutputBefore + 2,
                    "The replacement must continue warehouse production while player furnace state remains byte-for-byte unchanged"
            );

            WanderingCultivatorEntity refiner = refining.member(
                    "isolated_refining_worker", SectRole.ELDER, Realm.QI_REFINING, refining.center.m_122030_(2)
            );
            BlockPos refiningCorePos = refining.coreAt(0, 0);
            refining.buildRefining(refiningCorePos);
            refining.tickDepartments();
            helper.m_246336_(refining.level.m_7702_(refiningCorePos) instanceof RefiningCoreBlockEntity,
                    "The isolation fixture must load the real refining core");
            RefiningCoreBlockEntity refiningCore =
                    (RefiningCoreBlockEntity) refining.level.m_7702_(refiningCorePos);
            fillTaggedPlayerFixture(refiningCore.getIoContainer(), "refining_player");
            CompoundTag refiningBeforeNpcWork = refiningCore.m_187480_();
            Item refiningOutput = SectDepartmentType.REFINING.outputForRealm(
                    refining.data.averageDepartmentRealmForGameTest(
                            refining.sect.id, SectDepartmentType.REFINING
                    )
            );
            int rawIronBefore =
                    refining.data.warehouseItemCountForGameTest(refining.sect.id, Items.f_151050_);
            int refiningOutputBefore =
                    refining.data.warehouseItemCountForGameTest(refining.sect.id, refiningOutput);
            // One input item is added, so a single batch must bring the Items.f_151050_ count back
            // to its baseline and add one output.
            refining.data.addWarehouseStackForGameTest(refining.sect.id, new ItemStack(Items.f_151050_));
            runOneDepartmentBatch(refining, SectDepartmentType.REFINING, refiner.m_20148_());
            helper.m_246336_(refiningBeforeNpcWork.equals(refiningCore.m_187480_()),
                    "NPC refining must not mutate any player material or finished item in the core");
            helper.m_246336_(
                    refining.data.warehouseItemCountForGameTest(refining.sect.id, Items.f_151050_) == rawIronBefore
                            && refining.data.warehouseItemCountForGameTest(
                            refining.sect.id, refiningOutput) == refiningOutputBefore + 1,
                    "NPC refining may only consume and produce through the sect warehouse"
            );
            helper.m_177412_();
        } finally {
            refining.cleanup();
            alchemy.cleanup();
        }
    }

    /**
     * Closed-loop test. An empty alchemy department posts a herb order, a loaded NPC accepts it
     * and travels out, breaks real herb blocks, returns home and deposits the cargo. At the
     * furnace its real step then turns one returned herb into one pill. The expedition phases are
     * driven by explicit journey ticks and teleports rather than by pathfinding.
     */
    @GameTest(
            m_177043_ = CLOSED_LOOP_BATCH,
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177047_ = 2L,
            m_177042_ = 500
    )
    public static void shortageMarketRealHerbJourneyReturnsThenProduces(GameTestHelper helper) {
        DepartmentFixture fixture = DepartmentFixture.create(
                helper, 1_171_006L, new BlockPos(16, FEET_Y, 16), 12, true
        );
        try {
            // The elder fills the chief seat, leaving the direct disciple as the member free to
            // take the posted order.
            fixture.member("closed_loop_chief", SectRole.ELDER, Realm.GOLDEN_CORE,
                    fixture.center.m_122030_(2));
            WanderingCultivatorEntity actor = fixture.member(
                    "closed_loop_actor", SectRole.DIRECT_DISCIPLE,
                    Realm.FOUNDATION_BUILDING, fixture.center.m_122025_(2)
            );
            // The core is placed off-center, at (4, 7), so the walkway laid toward herbCenter
            // along the other axis runs clear of the furnace.
            BlockPos core = fixture.coreAt(4, 7);
            fixture.buildAlchemy(core);
            fixture.tickDepartments();
            // The order is expected to ask for exactly the alchemy input buffer target, and the
            // same number of herbs is planted and gathered below.
            int requested = SectDepartmentType.ALCHEMY.inputBufferTarget();
            helper.m_246336_(
                    fixture.data.departmentActiveForGameTest(fixture.sect.id, SectDepartmentType.ALCHEMY)
                            && fixture.data.systemPurchaseTaskCountForGameTest(fixture.sect.id) == 1
                            && fixture.data.taskRequiredItemCountForGameTest(
                            fixture.sect.id, ModItems.HERB.get()) == requested,
                    "An empty active department must post one deduplicated S3 herb demand"
            );
            helper.m_246336_(
                    fixture.data.eventCountForGameTest(
                            fixture.sect.id, SectSavedData.SectEventType.TASK_POSTED) == 1,
                    "The department shortage must be visible in the dynamic task log"
            );

            // Must report that the order was accepted; the next check expects the actor to be the
            // NPC that took it.
            helper.m_246336_(
                    fixture.data.runDepartmentMarketForGameTest(fixture.level, fixture.sect.id),
                    "The canonical loaded sect NPC must accept the posted department demand"
            );
            helper.m_246336_(
                    fixture.data.memberOnExpeditionForGameTest(fixture.sect.id, actor.m_20148_())
                            && fixture.data.eventCountForGameTest(
                            fixture.sect.id, SectSavedData.SectEventType.TASK_ACCEPTED) == 1
                            && fixture.data.eventCountForGameTest(
                            fixture.sect.id, SectSavedData.SectEventType.JOURNEY_DEPARTED) == 1,
                    "S3 acceptance must start the real SECT-A physical journey and log both transitions"
            );

            // The first journey tick resolves the departure gate. After the actor is moved there,
            // the second tick must advance the phase to outbound.
            fixture.data.tickNpcJourney(actor);
            BlockPos departureGate =
                    fixture.data.journeyTargetPosForGameTest(fixture.sect.id, actor.m_20148_());
            helper.m_246336_(departureGate != null,
                    "DEPARTING must resolve a real sect-boundary target");
            move(actor, departureGate);
            fixture.data.tickNpcJourney(actor);
            helper.m_246336_("outbound".equals(
                            fixture.data.journeyPhaseForGameTest(fixture.sect.id, actor.m_20148_())),
                    "The same canonical body must cross into OUTBOUND");

            BlockPos herbCenter = fixture.center.m_122030_(16);
            // The walkway replaces blocks in a seven-wide band along its path. The furnace is
            // rebuilt and reconciled afterwards so any part the band touched is restored before
            // production is checked.
            fixture.prepareFlatWalkway(departureGate, herbCenter);
            fixture.buildAlchemy(core);
            fixture.tickDepartments();
            List<BlockPos> plantedHerbs = fixture.placeNaturalHerbs(herbCenter, requested);
            actor.m_21557_(false);
            actor.m_6853_(true);
            move(actor, herbCenter.m_122025_(2));
            Set<BlockPos> remainingHerbs = new LinkedHashSet<>(plantedHerbs);
            // Each round picks a remaining herb, stands two blocks from it with zero motion, and
            // asks the scanner for a target. The target it picks may be a different herb, so the
            // set removes the actual target and not the anchor.
            for (int gathered = 0; gathered < requested; gathered++) {
                BlockPos anchorHerb = remainingHerbs.iterator().next();
                move(actor, anchorHerb.m_122025_(2));
                actor.m_20334_(0.0D, 0.0D, 0.0D);
                actor.m_6853_(true);
                helper.m_246336_(
                        fixture.data.acquireJourneyTargetForGameTest(
                                fixture.level, fixture.sect.id, actor
                        ),
                        "The production scanner must find natural herb " + (gathered + 1)
                );
                BlockPos target =
                        fixture.data.journeyTargetPosForGameTest(fixture.sect.id, actor.m_20148_());
                // The scanner's target must be a placed HERB block in the world, not an entry the
                // journey made up.
                helper.m_246336_(target != null && fixture.level.m_8055_(target).m_60713_(ModBlocks.HERB.get()),
                        "The scanner must select a real natural HERB block, never synthetic cargo");
                move(actor, target.m_122025_(2));
                actor.m_6853_(true);
                // Thirty journey ticks at the target give the gather step room to break the block
                // and collect its drop.
                for (int workTick = 0; workTick < 30; workTick++) {
                    fixture.data.tickNpcJourney(actor);
                }
                helper.m_246336_(fixture.level.m_8055_(target).m_60795_(),
                        "Real gather work must break the selected herb block");
                // Cargo must grow by exactly one per broken herb, so after round n it equals n.
                helper.m_246336_(
                        fixture.data.journeyCargoCountForGameTest(
                                fixture.sect.id, actor.m_20148_()) == gathered + 1,
                        "Only actual block drops may increase durable journey cargo"
                );
                remainingHerbs.remove(target);
            }
            helper.m_246336_("returning".equals(
                            fixture.data.journeyPhaseForGameTest(fixture.sect.id, actor.m_20148_())),
                    "Completing the real herb requirement must enter RETURNING");

            // Walks through the returning, arriving and none phases. Settlement must end the
            // expedition and deposit all requested herbs.
            fixture.finishPhysicalReturn(actor);
            helper.m_246336_(
                    !fixture.data.memberOnExpeditionForGameTest(fixture.sect.id, actor.m_20148_())
                            && fixture.data.warehouseItemCountForGameTest(
                            fixture.sect.id, ModItems.HERB.get()) == requested,
                    "Home arrival must complete the S3 order and deposit all real cargo in the warehouse"
            );
            helper.m_246336_(
                    fixture.data.systemPurchaseTaskCountForGameTest(fixture.sect.id) == 0
                            && fixture.data.eventCountForGameTest(
                            fixture.sect.id, SectSavedData.SectEventType.TASK_COMPLETED) == 1
                            && fixture.data.eventCountForGameTest(
                            fixture.sect.id, SectSavedData.SectEventType.JOURNEY_COMPLETED) == 1,
                    "The home terminal must close both the S3 task and SECT-A journey exactly once"
            );
            // Confirms the walkway and return movement left every required furnace block in place.
            helper.m_246336_(AlchemyFurnaceStructure.isComplete(fixture.level, core),
                    "The real expedition walkway and return path must leave the workshop structure intact");

            fixture.tickDepartments();
            helper.m_246336_(
                    fixture.data.departmentActiveForGameTest(fixture.sect.id, SectDepartmentType.ALCHEMY),
                    "The returned worker may only resume after structure-driven detection stays active"
            );
            // Credit is prefilled to one worker action short of a batch. For 10 points per output
            // and a worker worth 2, prefillCycles is 10 / 2 - 1 = 4, giving 8 = 10 - 2. One real
            // step then reaches 10 and produces one pill.
            int workerPoints = SectDepartmentType.workerPoints(actor.getRealm());
            int prefillCycles =
                    Math.max(0, SectDepartmentType.ALCHEMY.workPointsPerOutput() / workerPoints - 1);
            fixture.data.addDepartmentWorkCreditsForGameTest(
                    fixture.level, fixture.sect.id, SectDepartmentType.ALCHEMY,
                    actor.m_20148_(), prefillCycles
            );
            Item produced = SectDepartmentType.ALCHEMY.outputForRealm(
                    fixture.data.averageDepartmentRealmForGameTest(
                            fixture.sect.id, SectDepartmentType.ALCHEMY
                    )
            );
            // The expected credit of workPointsPerOutput - workerPoints holds exactly when
            // workPointsPerOutput divides evenly by workerPoints; integer division would otherwise
            // leave a different remainder.
            helper.m_246336_(
                    fixture.data.departmentProductionCreditForGameTest(
                            fixture.sect.id, SectDepartmentType.ALCHEMY)
                            == SectDepartmentType.ALCHEMY.workPointsPerOutput() - workerPoints
                            && fixture.data.warehouseItemCountForGameTest(
                            fixture.sect.id, ModItems.HERB.get()) == requested
                            && fixture.data.warehouseItemCountForGameTest(
                            fixture.sect.id, produced) == 0,
                    "Test setup may stop one real worker action short but must not mint output itself"
            );

            // Same 3000-then-8000 shift probe as the work test. The assignment must point at this
            // test's off-center core.
            SectSavedData.DepartmentWorkAssignment firstShift = fixture.data.departmentWorkAssignment(
                    fixture.level, fixture.sect.id, actor.m_20148_(), 3000L
            );
            long workTime = firstShift == null ? 8000L : 3000L;
            SectSavedData.DepartmentWorkAssignment assignment = firstShift == null
                    ? fixture.data.departmentWorkAssignment(
                    fixture.level, fixture.sect.id, actor.m_20148_(), workTime)
                    : firstShift;
            helper.m_246336_(assignment != null && assignment.corePos().equals(core),
                    "The returning NPC must receive a real shift and collision-safe furnace work cell");
            fixture.level.m_8615_(workTime);
            move(actor, assignment.workPos());
            actor.m_21557_(false);
            // The first step must enter the alchemy work state. A second step runs before the flag
            // is put back, and the production checks below are made after both steps.
            actor.m_8107_();
            helper.m_246336_(SectDepartmentType.ALCHEMY.id().equals(
                            actor.activeDepartmentWorkIdForGameTest()),
                    "The canonical NPC aiStep must enter the SECT-C alchemy work state");
            actor.m_8107_();
            actor.m_21557_(true);
            // A bubble line id must be valid. Only ACTION lines are required to match alchemy
            // work; bubbles in other categories pass this check.
            int bubbleLineId = actor.getSectOverheadBubbleLineId();
            helper.m_246336_(SectNpcOverheadBubbleRules.isValidLineId(bubbleLineId),
                    "SECT-B must publish a valid synced bubble while the NPC works at the furnace");
            SectNpcOverheadBubbleRules.Category bubbleCategory =
                    SectNpcOverheadBubbleRules.categoryForLineId(bubbleLineId);
            helper.m_246336_(
                    bubbleCategory != SectNpcOverheadBubbleRules.Category.ACTION
                            || SectNpcOverheadBubbleRules.lineMatchesActivity(
                            bubbleLineId, SectNpcOverheadBubbleRules.Activity.ALCHEMY_WORK),
                    "SECT-B must resolve a valid bubble in the alchemy work context"
            );
            // Credit back to zero, one herb consumed and one pill of the department-realm output
            // stored, from the NPC step alone.
            helper.m_246336_(
                    fixture.data.departmentProductionCreditForGameTest(
                            fixture.sect.id, SectDepartmentType.ALCHEMY) == 0.0D
                            && fixture.data.warehouseItemCountForGameTest(
                            fixture.sect.id, ModItems.HERB.get()) == requested - 1
                            && fixture.data.warehouseItemCountForGameTest(
                            fixture.sect.id, produced) == 1,
                    "The real furnace-side aiStep must consume returned herb and store one realm-scaled pill"
            );
            helper.m_246336_(
                    fixture.data.eventCountForGameTest(
                            fixture.sect.id, SectSavedData.SectEventType.DEPARTMENT_PRODUCTION) == 1,
                    "The closed loop must end in one visible department production log"
            );
            helper.m_177412_();
        } finally {
            fixture.cleanup();
        }
    }

    /**
     * Filters by the entity-side role and the SavedData department id together. Results keep
     * candidate-list order, so index 0 and 1 follow spawn order.
     */
    private static List<WanderingCultivatorEntity> assignedCandidates(
            DepartmentFixture fixture,
            List<WanderingCultivatorEntity> candidates,
            SectDepartmentType type,
            SectRole role
    ) {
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
     * Uses UUID.compareTo, which orders by the signed most-significant long and then the
     * least-significant long. On a tie it returns the first argument.
     */
    private static UUID lowerUuid(UUID first, UUID second) {
        return first.compareTo(second) <= 0 ? first : second;
    }

    /**
     * Checks one hall's leadership in both places it is stored. The first ELDER in the department
     * must be the expected NPC and the only ELDER there, and the hall chief UUID and name must
     * also match that NPC.
     */
    private static void assertDepartmentChief(
            GameTestHelper helper,
            DepartmentFixture fixture,
            SectDepartmentType type,
            WanderingCultivatorEntity expectedChief
    ) {
        helper.m_246336_(expectedChief != null && expectedChief.m_6084_(),
                type.id() + " expected chief must remain a live loaded fixture NPC");
        // After the liveness check, a null chief returns here so the UUID and name lookups below
        // never run on null.
        if (expectedChief == null) {
            return;
        }
        UUID expectedChiefId = expectedChief.m_20148_();
        UUID actualChief = fixture.data.firstDepartmentMemberForGameTest(
                fixture.sect.id, type, SectRole.ELDER
        );
        String expectedName = expectedChief.getCultivatorNameStorage();
        helper.m_246336_(
                expectedChiefId.equals(actualChief)
                        && fixture.data.departmentRoleCountForGameTest(
                        fixture.sect.id, type, SectRole.ELDER) == 1,
                type.id() + " must expose exactly the deterministic promoted chief"
        );
        helper.m_246336_(
                expectedChiefId.equals(fixture.data.hallChiefUuidForGameTest(
                                fixture.sect.id, type.hall().id()))
                        && expectedName != null
                        && Objects.equals(expectedName, fixture.data.hallChiefNameForGameTest(
                        fixture.sect.id, type.hall().id())),
                type.id() + " member-tree chief name must update in the same reconcile"
        );
    }

    /**
     * Linear lookup by UUID; returns null when no candidate matches.
     */
    private static WanderingCultivatorEntity candidateById(
            List<WanderingCultivatorEntity> candidates,
            UUID memberId
    ) {
        for (WanderingCultivatorEntity candidate : candidates) {
            if (candidate.m_20148_().equals(memberId)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Asserts that a member works exactly one of the two daytime shifts. Assignments are queried
     * at times 3000 and 8000, and exactly one of them may be non-null. The active assignment must
     * target alchemy at coreAt(0, 0), so this helper only fits fixtures with their furnace there.
     */
    private static void assertExactlyOneShift(
            GameTestHelper helper,
            DepartmentFixture fixture,
            WanderingCultivatorEntity member
    ) {
        UUID memberId = member.m_20148_();
        SectSavedData.DepartmentWorkAssignment first = fixture.data.departmentWorkAssignment(
                fixture.level, fixture.sect.id, memberId, 3000L
        );
        SectSavedData.DepartmentWorkAssignment second = fixture.data.departmentWorkAssignment(
                fixture.level, fixture.sect.id, memberId, 8000L
        );
        // Queried before the member moves, so the later move cannot influence the night result.
        SectSavedData.DepartmentWorkAssignment night = fixture.data.departmentWorkAssignment(
                fixture.level, fixture.sect.id, memberId, 18_000L
        );
        // Compares null-ness as 1 or 0 values; unequal values mean exactly one of the two shifts
        // produced an assignment.
        helper.m_246336_(((first == null ? 1 : 0) != (second == null ? 1 : 0)),
                "Each department member must belong to exactly one deterministic daytime shift");
        SectSavedData.DepartmentWorkAssignment active = first == null ? second : first;
        helper.m_246336_(
                active != null && active.type() == SectDepartmentType.ALCHEMY
                        && active.corePos().equals(fixture.coreAt(0, 0)),
                "The scheduled worker must resolve the complete alchemy core and a safe work cell"
        );
        // The member is moved onto its own work cell and the query is repeated for the same shift.
        // The cell must be kept, not treated as taken by the member standing on it.
        long activeTime = first == null ? 8000L : 3000L;
        move(member, active.workPos());
        SectSavedData.DepartmentWorkAssignment occupied = fixture.data.departmentWorkAssignment(
                fixture.level, fixture.sect.id, memberId, activeTime
        );
        helper.m_246336_(occupied != null && occupied.workPos().equals(active.workPos()),
                "A worker standing on its assigned cell must remain assigned instead of colliding with itself");
        helper.m_246336_(night == null,
                "Department assignment must release the worker outside both daytime shifts");
    }

    /**
     * Fills every slot of a furnace IO container with distinct tagged stacks. Slot s gets item s
     * mod 7 with count 1 + s mod 3; slot 8, for instance, gets the second item with count 3. Each
     * stack also carries the owner marker and its slot index, so two slots never hold identical
     * stacks.
     */
    private static void fillTaggedPlayerFixture(SimpleContainer container, String markerPrefix) {
        Item[] items = {
                Items.f_42410_, Items.f_42415_, Items.f_42417_,
                Items.f_42593_, Items.f_42584_, Items.f_42419_, Items.f_42437_
        };
        // The item table has seven entries, and containers with fewer slots are refused.
        if (container.m_6643_() < items.length) {
            throw new IllegalArgumentException("Expected at least seven furnace IO slots");
        }
        for (int slot = 0; slot < container.m_6643_(); slot++) {
            ItemStack stack = new ItemStack(items[slot % items.length], 1 + slot % 3);
            stack.m_41784_().m_128359_(
                    "SectDepartmentIsolationOwner", markerPrefix);
            stack.m_41784_().m_128405_("SectDepartmentIsolationSlot", slot);
            container.m_6836_(slot, stack);
        }
    }

    /**
     * Credits enough cycles for one output at the QI_REFINING rate, whatever the worker's realm.
     * Points are clamped to at least 1 so the division cannot be by zero. Cycles use ceiling
     * division: 10 points per output at 3 per cycle gives (10 + 2) / 3 = 4 cycles. The credit call
     * must report a committed batch.
     */
    private static void runOneDepartmentBatch(
            DepartmentFixture fixture,
            SectDepartmentType type,
            UUID workerId
    ) {
        int points = Math.max(1, SectDepartmentType.workerPoints(Realm.QI_REFINING));
        int cycles = (type.workPointsPerOutput() + points - 1) / points;
        fixture.helper.m_246336_(
                fixture.data.addDepartmentWorkCreditsForGameTest(
                        fixture.level, fixture.sect.id, type, workerId, cycles),
                "The assigned " + type.id() + " worker must commit one warehouse batch"
        );
    }

    /**
     * Places the entity at the center of the block in X and Z at the block's Y, keeping its
     * current m_146908_ and m_146909_ values.
     */
    private static void move(Entity entity, BlockPos pos) {
        entity.m_7678_(
                pos.m_123341_() + 0.5D,
                pos.m_123342_(),
                pos.m_123343_() + 0.5D,
                entity.m_146908_(),
                entity.m_146909_()
        );
    }

    /**
     * Gathers every entity this class has tracked, the level's current entity for each tracked
     * UUID (which may be a different object), and every level entity carrying FIXTURE_TAG. The
     * LinkedHashSet removes duplicates. Each NPC leaves the roster before the level, and the
     * tracked set is emptied at the end.
     */
    private static void purgeTrackedAndTagged(ServerLevel level) {
        Set<Entity> purge = new LinkedHashSet<>(TRACKED_ENTITIES);
        for (Entity tracked : List.copyOf(TRACKED_ENTITIES)) {
            Entity rehydrated = level.m_8791_(tracked.m_20148_());
            if (rehydrated != null) {
                purge.add(rehydrated);
            }
        }
        level.m_8583_().forEach(fixtureEntity -> {
            if (fixtureEntity.m_19880_().contains(FIXTURE_TAG)) {
                purge.add(fixtureEntity);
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
     * Per-test sandbox around one isolated sect. It owns the NPCs it spawned and every block it
     * set through setBlock, and cleanup undoes both. The cleaned flag makes cleanup run once per
     * fixture.
     */
    private static final class DepartmentFixture {
        private final GameTestHelper helper;
        private final ServerLevel level;
        private final SectSavedData data;
        private final SectSavedData.SectRecord sect;
        private final BlockPos center;
        /**
         * Mixed into every member UUID, so fixtures with different seeds never share member ids.
         */
        private final long seed;
        private final List<Entity> entities = new ArrayList<>();
        /**
         * Stores immutable positions, since callers may pass mutable ones.
         */
        private final Set<BlockPos> placedBlocks = new LinkedHashSet<>();
        private boolean cleaned;

        private DepartmentFixture(
                GameTestHelper helper,
                ServerLevel level,
                SectSavedData data,
                SectSavedData.SectRecord sect,
                BlockPos center,
                long seed
        ) {
            this.helper = helper;
            this.level = level;
            this.data = data;
            this.sect = sect;
            this.center = center;
            this.seed = seed;
        }

        /**
         * Default fixture: seeds a stable MAHAYANA master so leadership is settled from the start.
         */
        private static DepartmentFixture create(
                GameTestHelper helper,
                long seed,
                BlockPos relativeCenter,
                int radius,
                boolean purgeFirst
        ) {
            return create(helper, seed, relativeCenter, radius, purgeFirst, true);
        }

        /**
         * Same setup without the seeded master, leaving leadership vacant for the succession test.
         */
        private static DepartmentFixture createWithoutLeadership(
                GameTestHelper helper,
                long seed,
                BlockPos relativeCenter,
                int radius,
                boolean purgeFirst
        ) {
            return create(helper, seed, relativeCenter, radius, purgeFirst, false);
        }

        /**
         * Optionally purges earlier fixture entities, then lays a floor of Blocks.f_50069_ and
         * clears seven layers of Blocks.f_50016_ above it. Next it creates an isolated generated
         * sect at the absolute center, exempts that sect's cultivation floor, and seeds the master
         * when asked. The floor extent is max(12, radius + 8): radius 6 gives 14 and radius 14
         * gives 22.
         */
        private static DepartmentFixture create(
                GameTestHelper helper,
                long seed,
                BlockPos relativeCenter,
                int radius,
                boolean purgeFirst,
                boolean seedStableMaster
        ) {
            if (purgeFirst) {
                GameTestEntityIsolationHooks.purgeFixture(helper);
            }
            ServerLevel level = helper.m_177100_();
            BlockPos center = helper.m_177449_(relativeCenter);
            int floorRadius = Math.max(12, radius + 8);
            for (int dx = -floorRadius; dx <= floorRadius; dx++) {
                for (int dz = -floorRadius; dz <= floorRadius; dz++) {
                    // Written with flag 2 directly rather than through setBlock, so the floor and
                    // cleared layers are not recorded in placedBlocks and cleanup does not reset
                    // them.
                    level.m_7731_(
                            center.m_7918_(dx, FLOOR_Y - FEET_Y, dz),
                            Blocks.f_50069_.m_49966_(), 2
                    );
                    for (int y = FEET_Y; y <= FEET_Y + 6; y++) {
                        level.m_7731_(
                                new BlockPos(
                                        center.m_123341_() + dx,
                                        center.m_123342_() + y - FEET_Y,
                                        center.m_123343_() + dz
                                ),
                                Blocks.f_50016_.m_49966_(), 2
                        );
                    }
                }
            }
            SectSavedData data = SectSavedData.get(level);
            SectSavedData.SectRecord sect = data.createIsolatedGeneratedSectForGameTest(
                    level, seed, center, false, radius
            );
            SectSavedData.exemptGeneratedCultivationFloorForGameTest(sect.id);
            DepartmentFixture fixture = new DepartmentFixture(
                    helper, level, data, sect, center, seed
            );
            // The master stands four blocks back on Z, clear of the cores the tests place around
            // center.
            if (seedStableMaster) {
                fixture.member(
                        "stable_fixture_master", SectRole.MASTER, Realm.MAHAYANA,
                        center.m_7918_(0, 0, -4)
                );
            }
            return fixture;
        }

        /**
         * Cores sit two blocks above center, at offsets dx and dz on X and Z.
         */
        private BlockPos coreAt(int dx, int dz) {
            return new BlockPos(
                    center.m_123341_() + dx,
                    center.m_123342_() + CORE_Y - FEET_Y,
                    center.m_123343_() + dz
            );
        }

        /**
         * Spawns one sect NPC with a deterministic UUID, places it, sets its realm and membership,
         * tracks it, adds it to the level, registers it in the roster and pins its sub-stage to
         * EARLY. Tracking happens before the level add, so cleanup still reaches the entity if
         * adding fails.
         */
        private WanderingCultivatorEntity member(
                String label,
                SectRole role,
                Realm realm,
                BlockPos pos
        ) {
            WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
            helper.m_246336_(npc != null, "Expected department NPC " + label + " to be creatable");
            // Stops here when creation fails, since every later step dereferences npc.
            if (npc == null) throw new IllegalStateException("Missing wandering cultivator entity type");
            npc.m_20084_(uuid(label));
            SectDepartmentGameTests.move(npc, pos);
            npc.m_21557_(true);
            npc.m_21530_();
            npc.setRealmForGameTest(realm);
            npc.assignSectMembershipForGameTest(sect.id, sect.name, role, center);
            track(npc);
            helper.m_246336_(level.m_7967_(npc), "Department NPC " + label + " must enter the level");
            data.registerNpcMember(npc, sect.id, role, center, null, null, null);
            data.setMemberCultivationForGameTest(
                    sect.id, npc.m_20148_(), realm, SubStage.EARLY
            );
            return npc;
        }

        private void buildAlchemy(BlockPos core) {
            buildAlchemy(core, Direction.NORTH);
        }

        /**
         * Places the core with its facing, then every required block at the offsets computed for
         * that core state, and registers the workshop explicitly. The registration check also
         * passes when the department is already active, which covers a second core joining an
         * existing department. On failure the validation result is added to the message.
         */
        private void buildAlchemy(BlockPos core, Direction facing) {
            BlockState coreState = ModBlocks.ALCHEMY_CORE.get().m_49966_()
                    .m_61124_(AlchemyCoreBlock.f_54117_, facing);
            setBlock(core, coreState);
            for (AlchemyFurnaceStructure.RequiredBlock required
                    : AlchemyFurnaceStructure.requiredBlocks(coreState)) {
                setBlock(core.m_121955_(required.offset()), required.block());
            }
            helper.m_246336_(level.m_7702_(core) != null,
                    "Alchemy core placement must create its loaded block entity");
            boolean registered = data.reconcileLoadedWorkshopForGameTest(
                    level, sect.id, SectDepartmentType.ALCHEMY, core
            );
            helper.m_246336_(
                    registered || data.departmentActiveForGameTest(
                            sect.id, SectDepartmentType.ALCHEMY),
                    "Explicit alchemy fixture registration must succeed; validation="
                            + data.workshopValidationForGameTest(
                            level, sect.id, SectDepartmentType.ALCHEMY, core)
            );
        }

        private void buildRefining(BlockPos core) {
            buildRefining(core, Direction.NORTH);
        }

        /**
         * Same sequence as buildAlchemy for the refining core and its structure.
         */
        private void buildRefining(BlockPos core, Direction facing) {
            BlockState coreState = ModBlocks.REFINING_CORE.get().m_49966_()
                    .m_61124_(RefiningCoreBlock.f_54117_, facing);
            setBlock(core, coreState);
            for (RefiningFurnaceStructure.RequiredBlock required
                    : RefiningFurnaceStructure.requiredBlocks(coreState)) {
                setBlock(core.m_121955_(required.offset()), required.block());
            }
            helper.m_246336_(level.m_7702_(core) != null,
                    "Refining core placement must create its loaded block entity");
            boolean registered = data.reconcileLoadedWorkshopForGameTest(
                    level, sect.id, SectDepartmentType.REFINING, core
            );
            helper.m_246336_(
                    registered || data.departmentActiveForGameTest(
                            sect.id, SectDepartmentType.REFINING),
                    "Explicit refining fixture registration must succeed; validation="
                            + data.workshopValidationForGameTest(
                            level, sect.id, SectDepartmentType.REFINING, core)
            );
        }

        /**
         * Reads the core state that is in the world now, so the offsets follow its actual facing.
         * The first required block is then removed. That position was already recorded in
         * placedBlocks when the structure was built.
         */
        private void breakRequiredBlock(SectDepartmentType type, BlockPos core) {
            BlockState coreState = level.m_8055_(core);
            BlockPos offset = type == SectDepartmentType.ALCHEMY
                    ? AlchemyFurnaceStructure.requiredBlocks(coreState).get(0).offset()
                    : RefiningFurnaceStructure.requiredBlocks(coreState).get(0).offset();
            level.m_7731_(core.m_121955_(offset), Blocks.f_50016_.m_49966_(), 3);
        }

        private void tickDepartments() {
            data.tickDepartmentsForGameTest(level);
        }

        /**
         * Places count herbs in a line along Z, two blocks apart and centered on herbCenter. For
         * count 4, dz runs -3, -1, 1, 3. Each herb gets Blocks.f_50493_ below it and
         * Blocks.f_50016_ above it.
         */
        private List<BlockPos> placeNaturalHerbs(BlockPos herbCenter, int count) {
            List<BlockPos> herbs = new ArrayList<>();
            for (int index = 0; index < count; index++) {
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
         * Lays a 7 by 7 band at each step of a straight line from one position to another, at the
         * Y of the destination. The step count is the larger of the X and Z distances. From (0, 0)
         * to (16, 4) there are 16 steps, and step 8 lands at x 8, z 2 after rounding. Each cell
         * gets Blocks.f_50069_ below and Blocks.f_50016_ at feet and head height.
         */
        private void prepareFlatWalkway(BlockPos from, BlockPos to) {
            int steps = Math.max(
                    Math.abs(to.m_123341_() - from.m_123341_()),
                    Math.abs(to.m_123343_() - from.m_123343_())
            );
            // Loops over both endpoints inclusive. Math.max(1, steps) keeps the division valid
            // when the two positions share X and Z.
            for (int step = 0; step <= Math.max(1, steps); step++) {
                double progress = step / (double) Math.max(1, steps);
                int x = (int) Math.round(
                        from.m_123341_() + (to.m_123341_() - from.m_123341_()) * progress);
                int z = (int) Math.round(
                        from.m_123343_() + (to.m_123343_() - from.m_123343_()) * progress);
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
         * Drives the return trip through explicit journey ticks. The first tick resolves the
         * boundary target; after a move there the phase must be arriving; after a move home to
         * center it must be none, meaning the journey has settled.
         */
        private void finishPhysicalReturn(WanderingCultivatorEntity actor) {
            data.tickNpcJourney(actor);
            BlockPos boundary = data.journeyTargetPosForGameTest(sect.id, actor.m_20148_());
            helper.m_246336_(boundary != null,
                    "RETURNING must resolve a collision-safe sect boundary target");
            SectDepartmentGameTests.move(actor, boundary);
            data.tickNpcJourney(actor);
            helper.m_246336_("arriving".equals(
                            data.journeyPhaseForGameTest(sect.id, actor.m_20148_())),
                    "RETURNING must enter the explicit ARRIVING phase at the boundary");
            SectDepartmentGameTests.move(actor, center);
            data.tickNpcJourney(actor);
            helper.m_246336_("none".equals(
                            data.journeyPhaseForGameTest(sect.id, actor.m_20148_())),
                    "Arrival at home must execute the one canonical terminal settlement");
        }

        private void setBlock(BlockPos pos, Block block) {
            setBlock(pos, block.m_49966_());
        }

        /**
         * Uses flag 3 and records the position so cleanup resets it.
         */
        private void setBlock(BlockPos pos, BlockState state) {
            level.m_7731_(pos, state, 3);
            placedBlocks.add(pos.m_7949_());
        }

        /**
         * Registers an entity in all three places cleanup and purging read: the fixture tag, the
         * fixture's own list and the shared static set.
         */
        private void track(Entity entity) {
            GameTestEntityIsolationHooks.markFixture(helper, entity, FIXTURE_TAG);
            entities.add(entity);
            TRACKED_ENTITIES.add(entity);
        }

        /**
         * Name-based UUID from a key built from seed, packed center and label. Identical inputs
         * always give the same UUID, while the same label in another fixture yields a different id
         * because seed or center differs.
         */
        private UUID uuid(String label) {
            String key = "sect-department:" + seed + ":"
                    + center.m_121878_() + ":" + label;
            return UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8));
        }

        /**
         * Undoes the fixture in order. Each NPC leaves the roster and then the level, and leaves
         * the shared set. The sect is then marked destroyed if no members remain, and every placed
         * block is reset. A department tick reconciles the now-missing structures, and a final
         * purge runs last.
         */
        private void cleanup() {
            if (cleaned) return;
            cleaned = true;
            for (Entity entity : List.copyOf(entities)) {
                if (entity instanceof WanderingCultivatorEntity npc) data.removeNpcMember(npc);
                if (!entity.m_213877_()) entity.m_146870_();
                TRACKED_ENTITIES.remove(entity);
            }
            data.markDestroyedIfNoNpcMembers(sect.id);
            for (BlockPos pos : placedBlocks) {
                level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
            }
            data.tickDepartmentsForGameTest(level);
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }
}
