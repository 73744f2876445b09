/*
 * Game tests that build isolated generated sects on a flat floor, place real alchemy and refining
 * furnaces and cultivator NPCs, and check department founding, dissolution, leadership succession,
 * staffing, shift work, production limits, escrow refunds and a full herb expedition against
 * SectSavedData. Each test creates one or more DepartmentFixture objects. Every block write goes
 * through a per-level, per-batch DepartmentWorldSnapshot so the first-seen state can be put back,
 * and every spawned entity is tagged and tracked. Fixture cleanup runs from finally blocks or
 * deferred callbacks, and the @AfterBatch hooks then clean leftovers and throw if a sect record,
 * UUID, drop or tagged entity survives. The static sets and map are shared by all tests in a
 * level, so fixtures of one batch coordinate restoration through them.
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
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.AfterBatch;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class SectDepartmentGameTests {
    private static final String LIFECYCLE_BATCH = "sectDepartmentLifecycleBatch";
    private static final String LEADERSHIP_BATCH = "sectDepartmentLeadershipBatch";
    private static final String STAFFING_BATCH = "sectDepartmentStaffingBatch";
    private static final String WORK_BATCH = "sectDepartmentWorkBatch";
    private static final String PRODUCTION_BATCH = "sectDepartmentProductionBatch";
    private static final String CLOSED_LOOP_BATCH = "sectDepartmentClosedLoopBatch";
    private static final String HYGIENE_BATCH = "sectDepartmentWorldHygieneBatch";
    /**
     * Every test loads this one template and then builds its own floor, furnaces and herbs on top
     * of it through setBlock.
     */
    private static final String TEMPLATE = "sect_cleanup_empty";
    /**
     * Base tag put on every tracked entity and captured drop. A second tag of the form FIXTURE_TAG
     * + ":" + batch lets the batch audit find leftovers of one batch without touching another
     * batch's entities.
     */
    private static final String FIXTURE_TAG = "teldavo_gametest:sect_department_fixture";
    /**
     * Relative Y levels used with helper coordinates: fixture centers and NPC feet sit at FEET_Y,
     * the sentinel floor cell at FLOOR_Y and furnace cores at CORE_Y, so coreAt lands CORE_Y -
     * FEET_Y = 2 blocks above the center.
     */
    private static final int FLOOR_Y = 3;
    private static final int FEET_Y = 4;
    private static final int CORE_Y = 6;
    /**
     * Upper bound on the one-tick retries awaitIndexed makes while waiting for spawned NPCs to
     * appear in the level's UUID lookup before it fails.
     */
    private static final int INDEX_WAIT_TICKS = 20;
    /**
     * X and Z block coordinate for probes that must sit in a chunk that is not loaded. Tests check
     * this with getChunkNow on coordinate >> 4 before relying on it.
     */
    private static final int HIDDEN_PROBE_COORDINATE = -20_012_416;
    /**
     * Fixtures created and not yet cleaned. cleanup removes a fixture from this set, and the last
     * active fixture of a level and batch is the one that restores the shared world snapshot.
     */
    private static final Set<DepartmentFixture> ACTIVE_FIXTURES = new LinkedHashSet<>();
    /**
     * Every fixture created, until its batch hook audits it. Unlike ACTIVE_FIXTURES, cleanup does
     * not remove entries here, so the after-batch audit can still verify fixtures that a test
     * already cleaned.
     */
    private static final Set<DepartmentFixture> BATCH_FIXTURE_AUDITS = new LinkedHashSet<>();
    /**
     * One shared world snapshot per level and batch, with levels compared by identity. Fixtures in
     * the same batch reuse the snapshot, so overlapping writes restore to the state seen before
     * the first of them.
     */
    private static final Map<ServerLevel, Map<String, DepartmentWorldSnapshot>> WORLD_SNAPSHOTS =
            new IdentityHashMap<>();

    /**
     * The class holds only static tests and helpers, and no instances are made.
     */
    private SectDepartmentGameTests() {
    }

    @AfterBatch(m_177036_ = LIFECYCLE_BATCH)
    public static void afterLifecycleBatch(ServerLevel level) {
        cleanupDepartmentFixtures(level, LIFECYCLE_BATCH);
    }

    @AfterBatch(m_177036_ = LEADERSHIP_BATCH)
    public static void afterLeadershipBatch(ServerLevel level) {
        cleanupDepartmentFixtures(level, LEADERSHIP_BATCH);
    }

    @AfterBatch(m_177036_ = STAFFING_BATCH)
    public static void afterStaffingBatch(ServerLevel level) {
        cleanupDepartmentFixtures(level, STAFFING_BATCH);
    }

    @AfterBatch(m_177036_ = WORK_BATCH)
    public static void afterWorkBatch(ServerLevel level) {
        cleanupDepartmentFixtures(level, WORK_BATCH);
    }

    @AfterBatch(m_177036_ = PRODUCTION_BATCH)
    public static void afterProductionBatch(ServerLevel level) {
        cleanupDepartmentFixtures(level, PRODUCTION_BATCH);
    }

    @AfterBatch(m_177036_ = CLOSED_LOOP_BATCH)
    public static void afterClosedLoopBatch(ServerLevel level) {
        cleanupDepartmentFixtures(level, CLOSED_LOOP_BATCH);
    }

    /**
     * The hygiene test also calls this hook directly as its third exit path and from its failure
     * handler, so it must cope with fixtures that are already cleaned.
     */
    @AfterBatch(m_177036_ = HYGIENE_BATCH)
    public static void afterWorldHygieneBatch(ServerLevel level) {
        cleanupDepartmentFixtures(level, HYGIENE_BATCH);
    }

    /**
     * Runs three fixtures in turn, one per exit path. Each places an elder in an unloaded chunk,
     * overwrites a floor sentinel and builds a real alchemy core with an item in its IO container.
     * It then checks four things: the hidden UUID is retired, only its sect row is gone, the floor
     * returns to its old state and an unrelated cow survives. It also checks that the core's drops
     * are captured and discarded. The timeout is 100 ticks and the setup is 2 ticks.
     */
    @GameTest(m_177046_ = TEMPLATE, m_177043_ = HYGIENE_BATCH, m_177042_ = 100,
            templateNamespace = "teldavo_cultivation", m_177047_ = 2L)
    public static void departmentCleanupRemovesHiddenUuidSectRowAndRestoresWorld(
            GameTestHelper helper) {
        // The fixtures in the loop pass purgeFirst false. This is therefore the test's only purge,
        // and it happens before the cow exists.
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        // Sentinel floor cell at the fixture center's X/Z and FLOOR_Y. Its state before any
        // fixture writes is what each exit path must bring back.
        BlockPos sentinel = helper.m_177449_(new BlockPos(16, FLOOR_Y, 16));
        BlockState before = level.m_8055_(sentinel);
        // Control entity that no fixture tracks or tags. It must still be alive after every
        // cleanup path, which shows that cleanup only touches entities the fixture owns.
        Cow unrelated = EntityType.f_20557_.m_20615_(level);
        helper.m_246336_(unrelated != null,
                "The unrelated preservation control must be creatable");
        if (unrelated == null) {
            return;
        }
        try {
            move(unrelated, helper.m_177449_(new BlockPos(29, FEET_Y, 29)));
            helper.m_246336_(level.m_7967_(unrelated),
                    "The unrelated control must be admitted");
            // Mode 0 calls fixture.cleanup() directly. Mode 1 calls it from a catch that handles
            // an injected IllegalStateException. Mode 2 runs the batch hook. Each pass builds a
            // fresh fixture with seed 1_241_003 + mode, so sect ids and NPC UUIDs differ between
            // passes.
            for (int mode = 0; mode < 3; mode++) {
                DepartmentFixture fixture = DepartmentFixture.createWithoutLeadership(
                        helper, HYGIENE_BATCH, 1_241_003L + mode,
                        new BlockPos(16, FEET_Y, 16),
                        SectDepartmentType.ALCHEMY.footprintRadius(), false);
                // Sect ids other than this fixture's, taken right after creation. After cleanup
                // the full id set must equal this copy, meaning exactly this fixture's record was
                // removed and nothing else.
                Set<String> otherSects =
                        new LinkedHashSet<>(fixture.data.allSectIdsForGameTest());
                otherSects.remove(fixture.sect.id);
                // Same Y as the fixture center but at the hidden probe X/Z, so the NPC is added in
                // a chunk that the next assertion proves is unloaded.
                BlockPos hidden = new BlockPos(HIDDEN_PROBE_COORDINATE,
                        fixture.center.m_123342_(), HIDDEN_PROBE_COORDINATE);
                helper.m_246336_(level.m_7726_().m_7131_(
                                hidden.m_123341_() >> 4, hidden.m_123343_() >> 4) == null,
                        "The cleanup control must remain in a genuinely nonresident chunk");
                // The ELDER is spawned through member(), so it is registered in SectSavedData and
                // tracked for cleanup even though the level does not return it by UUID.
                WanderingCultivatorEntity npc = fixture.member(
                        "hygiene_hidden_" + mode, SectRole.ELDER,
                        Realm.GOLDEN_CORE, hidden);
                helper.m_246336_(SectSavedData.isEntityUuidKnown(level, npc.m_20148_())
                        && level.m_8791_(npc.m_20148_()) == null,
                        "The hidden UUID must exist outside the loaded entity lookup before cleanup");
                // Written through the fixture so the sentinel's original state is captured in the
                // batch snapshot before it is overwritten.
                fixture.setBlock(sentinel, Blocks.f_50074_);
                BlockPos corePos = fixture.coreAt(0, 0);
                fixture.buildAlchemy(corePos);
                // The cast below relies on this assertion. The item put into IO slot 0 is what the
                // core drops when the snapshot restore replaces it, which feeds the drop check
                // further down.
                helper.m_246336_(level.m_7702_(corePos) instanceof AlchemyCoreBlockEntity,
                        "The cleanup control must own a real IO-bearing core");
                ((AlchemyCoreBlockEntity) level.m_7702_(corePos)).getIoContainer()
                        .m_6836_(0, new ItemStack(Items.f_42329_));
                if (mode == 0) {
                    fixture.cleanup();
                } else if (mode == 1) {
                    try {
                        // The exception is caught at once. The point is that cleanup run from
                        // inside a catch handler gives the same result as the normal path.
                        throw new IllegalStateException("Injected fixture failure");
                    } catch (IllegalStateException expected) {
                        fixture.cleanup();
                    }
                } else {
                    afterWorldHygieneBatch(level);
                }
                // Every exit path must discard the NPC, make SectSavedData forget its UUID and
                // leave nothing under that UUID in the level lookup.
                helper.m_246336_(npc.m_213877_()
                                && !SectSavedData.isEntityUuidKnown(level, npc.m_20148_())
                                && level.m_8791_(npc.m_20148_()) == null,
                        "Every exit must retire hidden UUID ownership, not just visible entities");
                helper.m_246336_(SectSavedData.get(level).allSectIdsForGameTest()
                                .equals(otherSects),
                        "Cleanup must erase its exact SectRecord instead of persisting a destroyed row");
                helper.m_246336_(level.m_8055_(sentinel).equals(before)
                                && !unrelated.m_213877_(),
                        "Cleanup must restore its original floor and preserve another fixture's body");
                // The restore sets the core cell back to its earlier state, which makes the core
                // drop its IO contents. The snapshot's join listener catches those ItemEntities.
                // They must all be discarded and unknown to SectSavedData, and the non-empty check
                // proves a drop was really produced.
                helper.m_246336_(!fixture.worldSnapshot.drops.isEmpty()
                                && fixture.worldSnapshot.drops.stream().allMatch(
                                drop -> drop.m_213877_()
                                        && !SectSavedData.isEntityUuidKnown(
                                        level, drop.m_20148_())),
                        "Restoring the real core must capture and retire its onRemove inventory drops");
                // A repeat call on an already cleaned fixture. The cleaned flag makes it return
                // right after the task-board removal, so this only proves that calling cleanup
                // again is harmless.
                fixture.cleanup();
            }
            // After three passes no fixture of this level and batch may still be active. This
            // proves every exit path removed its fixture from ACTIVE_FIXTURES.
            helper.m_246336_(ACTIVE_FIXTURES.stream().noneMatch(activeFixture ->
                            activeFixture.level == level
                                    && activeFixture.batch.equals(HYGIENE_BATCH)),
                    "The completed batch must retain no fixture cleanup records");
            // After success the hook runs once more below as a final audit. The cow is discarded
            // in a finally so it never outlives the test on either path.
            helper.m_177412_();
        } catch (RuntimeException | Error failure) {
            // Runs when an assertion fails, so the batch is cleaned and audited and the cow is
            // discarded while the original failure is still the one reported.
            try {
                afterWorldHygieneBatch(level);
            } catch (RuntimeException | Error auditFailure) {
                failure.addSuppressed(auditFailure);
            } finally {
                unrelated.m_146870_();
            }
            throw failure;
        }
        try {
            afterWorldHygieneBatch(level);
        } finally {
            unrelated.m_146870_();
        }
    }

    /**
     * Builds two alchemy furnaces and one refining furnace in one sect. Each department type must
     * log founding once, and repeated ticks must be idempotent. Core counts must survive a save
     * and load. Breaking one of two alchemy cores keeps the department, while breaking the last
     * core of a type dissolves it and cancels its unaccepted material order. Radius 14 gives a
     * floor half-width of 22.
     */
    @GameTest(m_177046_ = TEMPLATE, m_177043_ = LIFECYCLE_BATCH, m_177042_ = 200,
            templateNamespace = "teldavo_cultivation", m_177047_ = 2L)
    public static void completeStructuresFoundIdempotentMultiCoreAndLastBreakDissolves(
            GameTestHelper helper) {
        DepartmentFixture fixture = DepartmentFixture.create(helper, LIFECYCLE_BATCH,
                1_171_001L, new BlockPos(16, FEET_Y, 16), 14, true);
        try {
            // The task board is placed five blocks above the center before any furnace exists; the
            // order checks near the end read the task requirements this sect posts.
            SectTaskBoardFixture.place(helper, fixture.data, fixture.sect,
                    fixture.center.m_6630_(5));
            // Core offsets from the center: two alchemy cores 10 blocks apart on X and the
            // refining core 7 blocks toward +Z, all at CORE_Y. Different facings exercise the
            // rotated required-block layouts.
            BlockPos alchemyFirst = fixture.coreAt(-5, 0);
            BlockPos alchemySecond = fixture.coreAt(5, 0);
            BlockPos refining = fixture.coreAt(0, 7);

            fixture.buildAlchemy(alchemyFirst, Direction.NORTH);
            fixture.tickDepartments();
            helper.m_246336_(fixture.data.departmentActiveForGameTest(
                            fixture.sect.id, SectDepartmentType.ALCHEMY)
                            && fixture.data.departmentCoreCountForGameTest(
                            fixture.sect.id, SectDepartmentType.ALCHEMY) == 1,
                    "A complete in-range alchemy furnace must found one alchemy department");
            helper.m_246336_(fixture.data.departmentEventCountForGameTest(
                            fixture.sect.id, SectDepartmentType.ALCHEMY,
                            SectSavedData.SectEventType.DEPARTMENT_FOUNDED)
                            == 1,
                    "The first structure must append exactly one founding event");
            // A second tick with no world change. Core counts and event totals must not move.
            fixture.tickDepartments();
            helper.m_246336_(fixture.data.departmentCoreCountForGameTest(
                            fixture.sect.id, SectDepartmentType.ALCHEMY) == 1
                            && fixture.data.departmentEventCountForGameTest(
                            fixture.sect.id, SectDepartmentType.ALCHEMY,
                            SectSavedData.SectEventType.DEPARTMENT_FOUNDED)
                            == 1,
                    "Repeated loaded reconciliation must be idempotent");

            fixture.buildAlchemy(alchemySecond, Direction.EAST);
            fixture.buildRefining(refining, Direction.WEST);
            fixture.tickDepartments();
            helper.m_246336_(fixture.data.departmentCoreCountForGameTest(
                            fixture.sect.id, SectDepartmentType.ALCHEMY) == 2,
                    "A second complete alchemy core must join the same department");
            helper.m_246336_(fixture.data.departmentActiveForGameTest(
                            fixture.sect.id, SectDepartmentType.REFINING)
                            && fixture.data.departmentCoreCountForGameTest(
                            fixture.sect.id, SectDepartmentType.REFINING) == 1,
                    "A complete refining furnace must independently found its department");
            helper.m_246336_(fixture.data.departmentEventCountForGameTest(
                            fixture.sect.id, SectDepartmentType.ALCHEMY,
                            SectSavedData.SectEventType.DEPARTMENT_FOUNDED)
                            == 1
                            && fixture.data.departmentEventCountForGameTest(
                            fixture.sect.id, SectDepartmentType.REFINING,
                            SectSavedData.SectEventType.DEPARTMENT_FOUNDED)
                            == 1,
                    "Each department type must log one and only one founding event");

            // Saves the live data into a fresh tag and loads it into a separate instance. Only the
            // reloaded copy is inspected, so the live data used afterwards is unaffected.
            SectSavedData reloaded = SectSavedData.load(
                    fixture.data.m_7176_(new CompoundTag()));
            helper.m_246336_(reloaded.departmentCoreCountForGameTest(
                            fixture.sect.id, SectDepartmentType.ALCHEMY) == 2
                            && reloaded.departmentCoreCountForGameTest(
                            fixture.sect.id, SectDepartmentType.REFINING) == 1,
                    "Department type and every backing core must survive SavedData round-trip");

            // Replaces only the first required block of the furnace. That makes the structure
            // incomplete while the core block itself stays in place.
            fixture.breakRequiredBlock(SectDepartmentType.ALCHEMY, alchemyFirst);
            fixture.tickDepartments();
            helper.m_246336_(fixture.data.departmentActiveForGameTest(
                            fixture.sect.id, SectDepartmentType.ALCHEMY)
                            && fixture.data.departmentCoreCountForGameTest(
                            fixture.sect.id, SectDepartmentType.ALCHEMY) == 1,
                    "Breaking one of multiple cores must not dissolve a still-backed department");
            helper.m_246336_(fixture.data.departmentEventCountForGameTest(
                            fixture.sect.id, SectDepartmentType.ALCHEMY,
                            SectSavedData.SectEventType.DEPARTMENT_DISSOLVED)
                            == 0,
                    "A surviving complete core must suppress a false dissolution log");

            fixture.breakRequiredBlock(SectDepartmentType.ALCHEMY, alchemySecond);
            fixture.tickDepartments();
            helper.m_246336_(!fixture.data.departmentActiveForGameTest(
                            fixture.sect.id, SectDepartmentType.ALCHEMY),
                    "Breaking the final alchemy structure must dissolve the department");
            helper.m_246336_(fixture.data.departmentActiveForGameTest(
                            fixture.sect.id, SectDepartmentType.REFINING),
                    "Alchemy dissolution must not affect the refining department");
            // Dissolving alchemy must drop its herb requirement to zero. The order for
            // Items.f_151050_, which belongs to the still-active refining department, must stay.
            helper.m_246336_(fixture.data.taskRequiredItemCountForGameTest(
                            fixture.sect.id, ModItems.HERB.get()) == 0
                            && fixture.data.taskRequiredItemCountForGameTest(
                            fixture.sect.id, Items.f_151050_) > 0,
                    "Dissolution must cancel only its unaccepted shortage order");

            fixture.breakRequiredBlock(SectDepartmentType.REFINING, refining);
            fixture.tickDepartments();
            helper.m_246336_(!fixture.data.departmentActiveForGameTest(
                            fixture.sect.id, SectDepartmentType.REFINING)
                            && fixture.data.departmentEventCountForGameTest(
                            fixture.sect.id, SectDepartmentType.ALCHEMY,
                            SectSavedData.SectEventType.DEPARTMENT_DISSOLVED)
                            == 1
                            && fixture.data.departmentEventCountForGameTest(
                            fixture.sect.id, SectDepartmentType.REFINING,
                            SectSavedData.SectEventType.DEPARTMENT_DISSOLVED)
                            == 1,
                    "The final refining break must dissolve independently and log once");
            // With both departments gone, no system purchase task may remain.
            helper.m_246336_(fixture.data.systemPurchaseTaskCountForGameTest(
                            fixture.sect.id) == 0,
                    "Removing every department must leave no stale unaccepted material order");
            helper.m_177412_();
        } finally {
            fixture.cleanup();
        }
    }

    /**
     * Spawns twelve candidates with deferred membership: two direct disciples, eight inner
     * disciples of equal realm and two guards of different realms. Registration and every
     * assertion run inside whenIndexed, after each spawned NPC is the object the level returns for
     * its UUID, because the reconcile under test writes roles into loaded entities. On success,
     * cleanup runs in the assertion method's finally. The catch here only covers failures before
     * the callback is first scheduled.
     */
    @GameTest(m_177046_ = TEMPLATE, m_177043_ = LEADERSHIP_BATCH, m_177042_ = 300,
            templateNamespace = "teldavo_cultivation", m_177047_ = 2L)
    public static void smallSectLeadershipVacanciesConvergeAndRefillDeterministically(
            GameTestHelper helper) {
        DepartmentFixture fixture = DepartmentFixture.createWithoutLeadership(
                helper, LEADERSHIP_BATCH, 1_241_001L,
                new BlockPos(16, FEET_Y, 16), 10, true);
        try {
            List<WanderingCultivatorEntity> candidates = new ArrayList<>();
            candidates.add(fixture.memberAwaitingIndex("direct_treasury",
                    SectRole.DIRECT_DISCIPLE, Realm.SOUL_FORMATION,
                    fixture.center.m_122025_(4)));
            candidates.add(fixture.memberAwaitingIndex("direct_alchemy",
                    SectRole.DIRECT_DISCIPLE, Realm.GOLDEN_CORE,
                    fixture.center.m_122025_(3)));
            // Eight MAHAYANA inner disciples in one row at X offsets -4 to 3. Realm cannot order
            // them, and the test later expects the lower UUID to win among them.
            for (int index = 0; index < 8; index++) {
                candidates.add(fixture.memberAwaitingIndex(
                        "inner_tie_" + index, SectRole.INNER_DISCIPLE,
                        Realm.MAHAYANA, fixture.center.m_7918_(index - 4, 0, 3)));
            }
            WanderingCultivatorEntity strongGuard = fixture.memberAwaitingIndex(
                    "guard_strong", SectRole.GUARD_DISCIPLE,
                    Realm.FOUNDATION_BUILDING, fixture.center.m_122030_(3));
            WanderingCultivatorEntity weakGuard = fixture.memberAwaitingIndex(
                    "guard_weak", SectRole.GUARD_DISCIPLE,
                    Realm.QI_REFINING, fixture.center.m_122030_(4));
            candidates.add(strongGuard);
            candidates.add(weakGuard);
            // This runs after at most INDEX_WAIT_TICKS one-tick retries. registerPendingMembers
            // comes first so SectSavedData holds roles and realms before any reconcile.
            fixture.whenIndexed(() -> {
                fixture.registerPendingMembers();
                assertSmallSectLeadershipConvergence(helper, fixture,
                        candidates, strongGuard);
            });
        } catch (RuntimeException | Error failure) {
            fixture.cleanup();
            throw failure;
        }
    }

    /**
     * Runs the leadership checks once all candidates are indexed and registered. It sets every
     * candidate's life, links a storage plate and builds an alchemy furnace so four halls are
     * active, then releases the initial master gate. It derives the expected chiefs and successors
     * from the staffing the furnace build produced, ticks once, and checks the master, each chief
     * and the succession count. It also checks that cultivation never drops, spirit stones are
     * unchanged and entity roles match saved roles. Finally it covers idempotence, stale-role
     * repair, a late master normalised to elder and a refill after the alchemy chief dies.
     */
    private static void assertSmallSectLeadershipConvergence(
            GameTestHelper helper, DepartmentFixture fixture,
            List<WanderingCultivatorEntity> candidates,
            WanderingCultivatorEntity strongGuard) {
        try {
            for (WanderingCultivatorEntity candidate : candidates) {
                // Every candidate gets the same life values, 10.0 and 0.25, so life differences
                // cannot affect selection.
                fixture.data.setMemberLifeForGameTest(fixture.sect.id,
                        candidate.m_20148_(), 10.0D, 0.25D);
            }
            // The next loop requires ENFORCEMENT, ALCHEMY, HERBAL and TREASURY to be active after
            // this plate link six blocks toward +Z and the furnace build.
            fixture.data.setLinkedStoragePlateForGameTest(fixture.sect.id,
                    fixture.center.m_7918_(0, 0, 6));
            fixture.buildAlchemy(fixture.coreAt(0, 0));
            List<SectDepartmentType> expectedHalls = List.of(
                    SectDepartmentType.ENFORCEMENT, SectDepartmentType.ALCHEMY,
                    SectDepartmentType.HERBAL, SectDepartmentType.TREASURY);
            for (SectDepartmentType type : expectedHalls) {
                helper.m_246336_(fixture.data.departmentActiveForGameTest(
                                fixture.sect.id, type),
                        "The small-sect leadership fixture must activate "
                                + type.id());
            }
            helper.m_246336_(fixture.data.memberRoleCountForGameTest(
                            fixture.sect.id, SectRole.MASTER) == 0
                            && fixture.data.memberRoleCountForGameTest(
                            fixture.sect.id, SectRole.ELDER) == 0,
                    "The fixture must enter reconciliation without a generated master or elder");
            // The fixture has no generated master, so this call must return true before
            // reconciliation is run.
            helper.m_246336_(fixture.data
                            .releaseInitialGeneratedMasterAfterPermanentFailure(fixture.sect.id),
                    "A fixture without its worldgen master must explicitly release the initial gate");

            // These lists come from the staffing the furnace build already produced, filtered by
            // entity-side role and saved department id. The expected sizes are one treasury
            // direct, one alchemy direct, two herbal inners and two alchemy inners.
            List<WanderingCultivatorEntity> treasuryDirects =
                    assignedCandidates(fixture, candidates, SectDepartmentType.TREASURY,
                            SectRole.DIRECT_DISCIPLE);
            List<WanderingCultivatorEntity> alchemyDirects =
                    assignedCandidates(fixture, candidates, SectDepartmentType.ALCHEMY,
                            SectRole.DIRECT_DISCIPLE);
            List<WanderingCultivatorEntity> herbalInners =
                    assignedCandidates(fixture, candidates, SectDepartmentType.HERBAL,
                            SectRole.INNER_DISCIPLE);
            List<WanderingCultivatorEntity> alchemyInners =
                    assignedCandidates(fixture, candidates, SectDepartmentType.ALCHEMY,
                            SectRole.INNER_DISCIPLE);
            helper.m_246336_(treasuryDirects.size() == 1 && alchemyDirects.size() == 1
                            && herbalInners.size() == 2 && alchemyInners.size() == 2,
                    "Production staffing must establish deterministic hall-local successor pools");
            UUID expectedTreasury = treasuryDirects.get(0).m_20148_();
            UUID expectedAlchemy = alchemyDirects.get(0).m_20148_();
            // The herbal inner with the lower UUID by UUID.compareTo is expected to become master,
            // and the other to fill the herbal chief seat that promotion leaves empty. For
            // example, with herbal inners A and B where A.compareTo(B) < 0, A becomes master and B
            // becomes herbal chief.
            UUID expectedHerbalMaster = lowerUuid(
                    herbalInners.get(0).m_20148_(),
                    herbalInners.get(1).m_20148_());
            UUID expectedHerbalRefill = expectedHerbalMaster.equals(
                    herbalInners.get(0).m_20148_())
                    ? herbalInners.get(1).m_20148_()
                    : herbalInners.get(0).m_20148_();
            // When the alchemy chief later dies, the alchemy inner with the lower UUID is expected
            // to take the seat.
            UUID expectedAlchemyRefill = lowerUuid(
                    alchemyInners.get(0).m_20148_(),
                    alchemyInners.get(1).m_20148_());
            // Snapshots of every candidate's realm, sub-stage, progress and three spirit stone
            // counts before the reconcile. They are used to prove that promotion never lowers
            // cultivation and never reseeds personal stones.
            Map<UUID, String> realmBefore = new LinkedHashMap<>();
            Map<UUID, String> subStageBefore = new LinkedHashMap<>();
            Map<UUID, Double> progressBefore = new LinkedHashMap<>();
            Map<UUID, Integer> lowStonesBefore = new LinkedHashMap<>();
            Map<UUID, Integer> midStonesBefore = new LinkedHashMap<>();
            Map<UUID, Integer> highStonesBefore = new LinkedHashMap<>();
            for (WanderingCultivatorEntity candidate : candidates) {
                UUID memberId = candidate.m_20148_();
                realmBefore.put(memberId,
                        fixture.data.memberRealmIdForGameTest(fixture.sect.id, memberId));
                subStageBefore.put(memberId,
                        fixture.data.memberSubStageIdForGameTest(fixture.sect.id, memberId));
                progressBefore.put(memberId,
                        fixture.data.memberCultivationProgressForGameTest(
                                fixture.sect.id, memberId));
                lowStonesBefore.put(memberId,
                        fixture.data.memberPersonalItemCountForGameTest(fixture.sect.id,
                                memberId, ModItems.LOW_SPIRIT_STONE.get()));
                midStonesBefore.put(memberId,
                        fixture.data.memberPersonalItemCountForGameTest(fixture.sect.id,
                                memberId, ModItems.MID_SPIRIT_STONE.get()));
                highStonesBefore.put(memberId,
                        fixture.data.memberPersonalItemCountForGameTest(fixture.sect.id,
                                memberId, ModItems.HIGH_SPIRIT_STONE.get()));
            }
            // Counted before the reconcile so the later check sees only new SUCCESSION events:
            // four hall chiefs, one master and one refill of the herbal seat, six in all.
            int successionBefore = fixture.data.eventCountForGameTest(
                    fixture.sect.id, SectSavedData.SectEventType.SUCCESSION);
            fixture.tickDepartments();
            helper.m_246336_(fixture.data.memberRoleCountForGameTest(
                            fixture.sect.id, SectRole.MASTER) == 1,
                    "One reconcile must install exactly one sect master");
            WanderingCultivatorEntity promotedMaster =
                    candidateById(candidates, expectedHerbalMaster);
            helper.m_246336_(SectRole.MASTER.id().equals(fixture.data.memberRoleIdForGameTest(
                            fixture.sect.id, expectedHerbalMaster)),
                    "The highest-realm newly installed elder must become master");
            helper.m_246336_(promotedMaster != null
                            && Objects.equals(
                            promotedMaster.getCultivatorNameStorage(),
                            fixture.data.masterNameForGameTest(fixture.sect.id)),
                    "The overview master name must resolve to the promoted member in the same snapshot");
            // Each call checks the sole ELDER of that department and the hall's saved chief UUID
            // and name. ENFORCEMENT must go to the FOUNDATION_BUILDING guard rather than the
            // QI_REFINING one.
            assertDepartmentChief(helper, fixture, SectDepartmentType.TREASURY,
                    candidateById(candidates, expectedTreasury));
            assertDepartmentChief(helper, fixture, SectDepartmentType.ALCHEMY,
                    candidateById(candidates, expectedAlchemy));
            assertDepartmentChief(helper, fixture, SectDepartmentType.HERBAL,
                    candidateById(candidates, expectedHerbalRefill));
            assertDepartmentChief(helper, fixture, SectDepartmentType.ENFORCEMENT,
                    strongGuard);
            helper.m_246336_(fixture.data.eventCountForGameTest(fixture.sect.id,
                            SectSavedData.SectEventType.SUCCESSION) - successionBefore == 6,
                    "Four chiefs, one master, and the vacated chief refill must each log one promotion");

            // Only these five may have changed cultivation. Everyone else must keep realm,
            // sub-stage and exact progress.
            Set<UUID> promotedLeadership = new LinkedHashSet<>(List.of(
                    expectedTreasury, expectedAlchemy, expectedHerbalMaster,
                    expectedHerbalRefill, strongGuard.m_20148_()));
            for (WanderingCultivatorEntity candidate : candidates) {
                UUID memberId = candidate.m_20148_();
                String realmAfter = fixture.data.memberRealmIdForGameTest(
                        fixture.sect.id, memberId);
                String subStageAfter = fixture.data.memberSubStageIdForGameTest(
                        fixture.sect.id, memberId);
                // progressIndex turns realm and sub-stage into one ordered number, so the >= check
                // allows a promotion to raise cultivation but never to lower it.
                int combinedBefore = Realm.byId(realmBefore.get(memberId))
                        .progressIndex(SubStage.byId(subStageBefore.get(memberId)));
                int combinedAfter = Realm.byId(realmAfter)
                        .progressIndex(SubStage.byId(subStageAfter));
                helper.m_246336_(combinedAfter >= combinedBefore,
                        "Leadership reconciliation must never lower cultivation for "
                                + memberId);
                if (!promotedLeadership.contains(memberId)) {
                    // Double.compare(...) == 0 demands an exact match of progress, treating two
                    // NaNs as equal.
                    helper.m_246336_(Objects.equals(realmBefore.get(memberId), realmAfter)
                                    && Objects.equals(subStageBefore.get(memberId),
                                    subStageAfter)
                                    && Double.compare(progressBefore.get(memberId),
                                    fixture.data.memberCultivationProgressForGameTest(
                                            fixture.sect.id, memberId)) == 0,
                            "Non-promoted members must keep their exact cultivation state for "
                                    + memberId);
                }
                helper.m_246336_(lowStonesBefore.get(memberId).intValue()
                                == fixture.data.memberPersonalItemCountForGameTest(
                                fixture.sect.id, memberId, ModItems.LOW_SPIRIT_STONE.get())
                                && midStonesBefore.get(memberId).intValue()
                                == fixture.data.memberPersonalItemCountForGameTest(
                                fixture.sect.id, memberId, ModItems.MID_SPIRIT_STONE.get())
                                && highStonesBefore.get(memberId).intValue()
                                == fixture.data.memberPersonalItemCountForGameTest(
                                fixture.sect.id, memberId, ModItems.HIGH_SPIRIT_STONE.get()),
                        "Leadership promotion must not reseed personal equipment for "
                                + memberId);
            }
            // The message reports the entity's actual role and whether the level lookup returns
            // this same object. This separates a missed role sync from a wrong body being indexed.
            for (UUID promoted : List.of(expectedTreasury, expectedAlchemy,
                    expectedHerbalMaster, expectedHerbalRefill,
                    strongGuard.m_20148_())) {
                WanderingCultivatorEntity loaded = candidateById(candidates, promoted);
                helper.m_246336_(loaded != null && loaded.getSectRole().id().equals(
                                fixture.data.memberRoleIdForGameTest(
                                        fixture.sect.id, promoted)),
                        "Loaded NPC role/title data must match SavedData immediately for "
                                + promoted + "; actualRole="
                                + (loaded == null
                                ? "missing" : loaded.getSectRole().id())
                                + "; indexed="
                                + (loaded != null && fixture.level.m_8791_(promoted)
                                == loaded));
            }
            // A second reconcile with nothing changed must leave the succession count, the master
            // and the alchemy chief exactly as they were.
            int convergedEvents = fixture.data.eventCountForGameTest(
                    fixture.sect.id, SectSavedData.SectEventType.SUCCESSION);
            fixture.tickDepartments();
            helper.m_246336_(convergedEvents == fixture.data.eventCountForGameTest(
                            fixture.sect.id, SectSavedData.SectEventType.SUCCESSION)
                            && SectRole.MASTER.id().equals(
                            fixture.data.memberRoleIdForGameTest(
                                    fixture.sect.id, expectedHerbalMaster))
                            && expectedAlchemy.equals(
                            fixture.data.firstDepartmentMemberForGameTest(fixture.sect.id,
                                    SectDepartmentType.ALCHEMY, SectRole.ELDER)),
                    "A converged leadership tree must be idempotent");

            if (promotedMaster == null) {
                throw new IllegalStateException(
                        "Promoted master entity disappeared from the fixture");
            }
            // Overwrites the master's entity-side membership with INNER_DISCIPLE while
            // SectSavedData still says MASTER. The next tick must copy the saved role back onto
            // the entity without logging a new succession.
            promotedMaster.assignSectMembershipForGameTest(fixture.sect.id,
                    fixture.sect.name, SectRole.INNER_DISCIPLE, fixture.center);
            fixture.tickDepartments();
            helper.m_246336_(promotedMaster.getSectRole() == SectRole.MASTER
                            && convergedEvents == fixture.data.eventCountForGameTest(
                            fixture.sect.id, SectSavedData.SectEventType.SUCCESSION),
                    "A loaded stale entity NBT role must repair from SavedData without another promotion event");
            // A MASTER spawn role requested once the sect already has a master is expected to
            // resolve to ELDER. The same call supplies the late NPC's role below.
            helper.m_246336_(fixture.data.resolveDeferredNpcSpawnRole(
                            fixture.sect.id, SectRole.MASTER) == SectRole.ELDER,
                    "A late canonical worldgen master must normalize to elder");
            // Spawned through member(), so it is registered at once. The NASCENT_SOUL late elder
            // five blocks toward +Z must neither become master nor take a hall seat.
            WanderingCultivatorEntity lateCanonical = fixture.member(
                    "late_canonical_master",
                    fixture.data.resolveDeferredNpcSpawnRole(
                            fixture.sect.id, SectRole.MASTER),
                    Realm.NASCENT_SOUL, fixture.center.m_122020_(5));
            fixture.tickDepartments();
            helper.m_246336_(lateCanonical.getSectRole() == SectRole.ELDER
                            && fixture.data.memberRoleCountForGameTest(
                            fixture.sect.id, SectRole.MASTER) == 1
                            && SectRole.MASTER.id().equals(fixture.data.memberRoleIdForGameTest(
                            fixture.sect.id, expectedHerbalMaster)),
                    "Late main-hall work must not create a second master or depose the incumbent");
            helper.m_246336_(fixture.data.memberDepartmentIdForGameTest(
                            fixture.sect.id, lateCanonical.m_20148_()) == null,
                    "A late canonical elder must remain unassigned before a hall-local vacancy");

            WanderingCultivatorEntity deadAlchemyChief =
                    candidateById(candidates, expectedAlchemy);
            // removeNpcMember is the roster path under test. The body is discarded separately
            // afterwards so the level no longer holds it.
            helper.m_246336_(deadAlchemyChief != null && fixture.data.removeNpcMember(
                            deadAlchemyChief),
                    "The death fixture must remove the current alchemy chief through the real roster path");
            if (deadAlchemyChief != null) {
                deadAlchemyChief.m_146870_();
            }
            // The refill must add exactly one SUCCESSION event and choose the lower-UUID alchemy
            // inner, not the late unassigned elder.
            int beforeRefill = fixture.data.eventCountForGameTest(
                    fixture.sect.id, SectSavedData.SectEventType.SUCCESSION);
            fixture.tickDepartments();
            UUID actualAlchemyRefill = fixture.data
                    .firstDepartmentMemberForGameTest(fixture.sect.id,
                            SectDepartmentType.ALCHEMY, SectRole.ELDER);
            helper.m_246336_(expectedAlchemyRefill.equals(actualAlchemyRefill),
                    "The next reconcile must promote the deterministic hall-local successor after death; expected="
                            + expectedAlchemyRefill + ", actual="
                            + actualAlchemyRefill);
            helper.m_246336_(fixture.data.memberDepartmentIdForGameTest(
                            fixture.sect.id, lateCanonical.m_20148_()) == null,
                    "Generic staffing must not let a late unassigned elder preempt hall-local succession");
            int afterRefill = fixture.data.eventCountForGameTest(
                    fixture.sect.id, SectSavedData.SectEventType.SUCCESSION);
            helper.m_246336_(afterRefill == beforeRefill + 1,
                    "A hall-local death refill must append exactly one SUCCESSION event; before="
                            + beforeRefill + ", after=" + afterRefill);
            WanderingCultivatorEntity loadedRefill =
                    candidateById(candidates, expectedAlchemyRefill);
            helper.m_246336_(loadedRefill != null
                            && loadedRefill.getSectRole() == SectRole.ELDER,
                    "The replacement alchemy chief must sync to its loaded entity");
            helper.m_177412_();
        } finally {
            fixture.cleanup();
        }
    }

    /**
     * Places the only elder in an unloaded chunk, so SectSavedData knows it but the level lookup
     * does not. The reconcile is scheduled through whenIndexed, and then the NPC is moved to the
     * fixture center. The callback may only proceed once that same object is indexed. It then
     * checks that one tick promotes the NPC to MASTER in both the entity and the saved data
     * without the game time advancing, and that the callback ran once.
     */
    @GameTest(m_177046_ = TEMPLATE, m_177043_ = LEADERSHIP_BATCH, m_177042_ = 100,
            templateNamespace = "teldavo_cultivation", m_177047_ = 2L)
    public static void leadershipFixtureWaitsForEntityIndexBeforeImmediateRoleSync(
            GameTestHelper helper) {
        DepartmentFixture fixture = DepartmentFixture.createWithoutLeadership(
                helper, LEADERSHIP_BATCH, 1_241_002L,
                new BlockPos(16, FEET_Y, 16), 10, true);
        try {
            BlockPos hiddenPos = new BlockPos(HIDDEN_PROBE_COORDINATE,
                    fixture.center.m_123342_(), HIDDEN_PROBE_COORDINATE);
            helper.m_246336_(fixture.level.m_7726_().m_7131_(
                            hiddenPos.m_123341_() >> 4, hiddenPos.m_123343_() >> 4) == null,
                    "The index control must start in a genuinely nonresident chunk");
            WanderingCultivatorEntity npc = fixture.member("hidden_index_elder",
                    SectRole.ELDER, Realm.GOLDEN_CORE, hiddenPos);
            helper.m_246336_(SectSavedData.isEntityUuidKnown(fixture.level, npc.m_20148_())
                            && fixture.level.m_8791_(npc.m_20148_()) == null
                            && npc.m_6084_(),
                    "A real HIDDEN section must own a living UUID without exposing it in the level index");
            AtomicInteger reconciles = new AtomicInteger();
            fixture.whenIndexed(() -> {
                try {
                    helper.m_246336_(fixture.level.m_8791_(npc.m_20148_()) == npc,
                            "The exact admitted body must be indexed before loaded-role reconciliation");
                    helper.m_246336_(fixture.data
                                    .releaseInitialGeneratedMasterAfterPermanentFailure(fixture.sect.id),
                            "The sole elder must be eligible for succession");
                    // Game time is read before the tick and compared after it, so the role sync
                    // must happen within the same tick and not on a later one.
                    long beforeTick = fixture.level.m_46467_();
                    fixture.tickDepartments();
                    helper.m_246336_(npc.getSectRole() == SectRole.MASTER
                                    && SectRole.MASTER.id().equals(
                                    fixture.data.memberRoleIdForGameTest(
                                            fixture.sect.id, npc.m_20148_()))
                                    && beforeTick == fixture.level.m_46467_(),
                            "One same-tick reconcile must synchronize the indexed elder and SavedData master title");
                    // The counter fails the test if the callback ever runs a second time.
                    helper.m_246336_(reconciles.incrementAndGet() == 1,
                            "Index publication must release leadership reconciliation exactly once");
                    helper.m_177412_();
                } finally {
                    fixture.cleanup();
                }
            });
            // The first awaitIndexed pass runs synchronously. Because the hidden NPC is not in the
            // lookup yet, that pass only schedules a retry, so the counter must still be zero
            // here.
            helper.m_246336_(reconciles.get() == 0,
                    "Accepted but unindexed NPCs must not enter a loaded-only reconciliation assertion");
            // Only after this move into the fixture's loaded area is the NPC expected to appear in
            // the lookup and release the scheduled retry.
            move(npc, fixture.center);
        } catch (RuntimeException | Error failure) {
            fixture.cleanup();
            throw failure;
        }
    }

    /**
     * Spawns 20 QI_REFINING members, four per role, then builds one alchemy furnace. Each role
     * must send exactly one of its four members to alchemy, using the alchemy hall id. After the
     * furnace breaks and the department dissolves, a member still in a department must be in
     * ENFORCEMENT with that hall. All other members must get back the exact hall and mentor they
     * had before alchemy existed.
     */
    @GameTest(m_177046_ = TEMPLATE, m_177043_ = STAFFING_BATCH, m_177042_ = 250,
            templateNamespace = "teldavo_cultivation", m_177047_ = 2L)
    public static void staffingUsesQuarterRatioAndRestoresHallAndMentor(
            GameTestHelper helper) {
        DepartmentFixture fixture = DepartmentFixture.create(helper, STAFFING_BATCH,
                1_171_002L, new BlockPos(16, FEET_Y, 16), 10, true);
        try {
            List<WanderingCultivatorEntity> roster = new ArrayList<>();
            SectRole[] roles = {
                    SectRole.ELDER, SectRole.DIRECT_DISCIPLE,
                    SectRole.INNER_DISCIPLE, SectRole.OUTER_DISCIPLE,
                    SectRole.SERVANT
            };
            for (SectRole role : roles) {
                for (int index = 0; index < 4; index++) {
                    // Labels combine role id and index, so all 20 UUIDs differ. Positions spread
                    // index - 2 along X and role.rank() - 5 along Z, so each role fills its own
                    // row.
                    roster.add(fixture.member(role.id() + "_" + index, role,
                            Realm.QI_REFINING,
                            fixture.center.m_7918_(index - 2, 0, role.rank() - 5)));
                }
            }
            // Hall and mentor ids are recorded before any alchemy department exists. They may be
            // null, which is why the comparisons use Objects.equals.
            Map<UUID, String> originalHalls = new LinkedHashMap<>();
            Map<UUID, UUID> originalMentors = new LinkedHashMap<>();
            for (WanderingCultivatorEntity member : roster) {
                originalHalls.put(member.m_20148_(),
                        fixture.data.memberHallIdForGameTest(fixture.sect.id,
                                member.m_20148_()));
                originalMentors.put(member.m_20148_(),
                        fixture.data.memberMentorIdForGameTest(fixture.sect.id,
                                member.m_20148_()));
            }
            BlockPos core = fixture.coreAt(0, 0);
            fixture.buildAlchemy(core);
            fixture.tickDepartments();

            for (SectRole role : roles) {
                int actual = fixture.data.departmentRoleCountForGameTest(
                        fixture.sect.id, SectDepartmentType.ALCHEMY, role);
                // On failure the message also reports the counts in the other three halls, to show
                // where the quarter went.
                helper.m_246336_(fixture.data.departmentRoleCountForGameTest(
                                fixture.sect.id, SectDepartmentType.ALCHEMY, role) == 1,
                        "Four eligible " + role.id()
                                + " members must assign exactly one quarter to alchemy; actual="
                                + actual + ", enforcement="
                                + fixture.data.departmentRoleCountForGameTest(
                                fixture.sect.id, SectDepartmentType.ENFORCEMENT, role)
                                + ", herbal="
                                + fixture.data.departmentRoleCountForGameTest(
                                fixture.sect.id, SectDepartmentType.HERBAL, role)
                                + ", treasury="
                                + fixture.data.departmentRoleCountForGameTest(
                                fixture.sect.id, SectDepartmentType.TREASURY, role));
                UUID selected = fixture.data.firstDepartmentMemberForGameTest(
                        fixture.sect.id, SectDepartmentType.ALCHEMY, role);
                // Only the first alchemy member of each role is checked for the alchemy hall id.
                helper.m_246336_(selected != null
                                && SectDepartmentType.ALCHEMY.hall().id().equals(
                                fixture.data.memberHallIdForGameTest(
                                        fixture.sect.id, selected)),
                        "Every selected role must use the S1 alchemy hall field");
            }

            fixture.breakRequiredBlock(SectDepartmentType.ALCHEMY, core);
            fixture.tickDepartments();
            helper.m_246336_(!fixture.data.departmentActiveForGameTest(
                            fixture.sect.id, SectDepartmentType.ALCHEMY),
                    "The staffing fixture must dissolve after its sole structure breaks");
            for (WanderingCultivatorEntity member : roster) {
                UUID id = member.m_20148_();
                // Staff still holding a department after dissolution are allowed only in
                // ENFORCEMENT. They skip the restore checks because they were never moved back.
                if (fixture.data.memberDepartmentIdForGameTest(
                        fixture.sect.id, id) != null) {
                    helper.m_246336_(SectDepartmentType.ENFORCEMENT.id().equals(
                                    fixture.data.memberDepartmentIdForGameTest(
                                            fixture.sect.id, id))
                                    && SectDepartmentType.ENFORCEMENT.hall().id()
                                    .equals(fixture.data.memberHallIdForGameTest(
                                            fixture.sect.id, id)),
                            "Only the permanent Enforcement Hall may retain staff after alchemy dissolves");
                    continue;
                }
                helper.m_246336_(Objects.equals(originalHalls.get(id),
                                fixture.data.memberHallIdForGameTest(
                                        fixture.sect.id, id)),
                        "Dissolution must restore the exact original S1 hall for "
                                + id);
                helper.m_246336_(Objects.equals(originalMentors.get(id),
                                fixture.data.memberMentorIdForGameTest(
                                        fixture.sect.id, id)),
                        "Dissolution must restore the exact original mentor link for "
                                + id);
            }
            helper.m_177412_();
        } finally {
            fixture.cleanup();
        }
    }

    /**
     * An elder and an inner disciple staffed into alchemy must each get exactly one daytime shift.
     * With realms and life pinned, one real aiStep of the elder at its work cell and one direct
     * credit cycle for the inner must raise production credit by workerPoints of each realm. The
     * final equality assumes credit started at zero.
     */
    @GameTest(m_177046_ = TEMPLATE, m_177043_ = WORK_BATCH, m_177042_ = 200,
            templateNamespace = "teldavo_cultivation", m_177047_ = 2L)
    public static void shiftsPartitionWorkersAndRealmHeadcountAddCredits(
            GameTestHelper helper) {
        DepartmentFixture fixture = DepartmentFixture.create(helper, WORK_BATCH,
                1_171_003L, new BlockPos(16, FEET_Y, 16), 10, true);
        try {
            WanderingCultivatorEntity elder = fixture.member("shift_elder",
                    SectRole.ELDER, Realm.GOLDEN_CORE,
                    fixture.center.m_122025_(2));
            WanderingCultivatorEntity inner = fixture.member("shift_inner",
                    SectRole.INNER_DISCIPLE, Realm.QI_REFINING,
                    fixture.center.m_122030_(2));
            BlockPos core = fixture.coreAt(0, 0);
            fixture.buildAlchemy(core);
            fixture.tickDepartments();
            helper.m_246336_(fixture.data.departmentRoleCountForGameTest(
                            fixture.sect.id, SectDepartmentType.ALCHEMY, SectRole.ELDER) == 1
                            && fixture.data.departmentRoleCountForGameTest(
                            fixture.sect.id, SectDepartmentType.ALCHEMY,
                            SectRole.INNER_DISCIPLE) == 1,
                    "Both role groups must contribute one scheduled worker");
            assertExactlyOneShift(helper, fixture, elder);
            assertExactlyOneShift(helper, fixture, inner);
            // Pin both workers' realm and life so the credit deltas below match
            // their fixed realm weights.
            fixture.data.setMemberCultivationForGameTest(fixture.sect.id,
                    elder.m_20148_(), Realm.GOLDEN_CORE, SubStage.EARLY);
            fixture.data.setMemberLifeForGameTest(fixture.sect.id,
                    elder.m_20148_(), 20.0D, 0.0D);
            fixture.data.setMemberCultivationForGameTest(fixture.sect.id,
                    inner.m_20148_(), Realm.QI_REFINING, SubStage.EARLY);
            fixture.data.setMemberLifeForGameTest(fixture.sect.id,
                    inner.m_20148_(), 20.0D, 0.0D);
            double before = fixture.data.departmentProductionCreditForGameTest(
                    fixture.sect.id, SectDepartmentType.ALCHEMY);
            // Tries the shift at day time 3000 first and falls back to 8000. assertExactlyOneShift
            // already proved that exactly one of these two times returns an assignment.
            SectSavedData.DepartmentWorkAssignment elderFirst =
                    fixture.data.departmentWorkAssignment(fixture.level, fixture.sect.id,
                            elder.m_20148_(), 3_000L);
            long elderShiftTime = elderFirst == null ? 8_000L : 3_000L;
            SectSavedData.DepartmentWorkAssignment elderWork =
                    elderFirst == null
                            ? fixture.data.departmentWorkAssignment(fixture.level,
                            fixture.sect.id, elder.m_20148_(), elderShiftTime)
                            : elderFirst;
            helper.m_246336_(elderWork != null,
                    "The elder must expose a real work assignment for the AI-path assertion");
            // Sets the level's day time to the chosen shift so the elder's own AI sees the same
            // assignment, then stands it on the assigned cell.
            fixture.level.m_8615_(elderShiftTime);
            move(elder, elderWork.workPos());
            // AI is switched on for a single aiStep and off again, so exactly one AI step runs and
            // later ticks do not add more work.
            elder.m_21557_(false);
            elder.m_8107_();
            elder.m_21557_(true);
            double afterElder = fixture.data.departmentProductionCreditForGameTest(
                    fixture.sect.id, SectDepartmentType.ALCHEMY);
            helper.m_246336_(SectDepartmentType.ALCHEMY.id().equals(
                            elder.activeDepartmentWorkIdForGameTest()),
                    "The real NPC aiStep path must enter alchemy work state beside the furnace");
            // The inner's contribution is added directly as one work cycle instead of through
            // aiStep.
            fixture.data.addDepartmentWorkCreditsForGameTest(fixture.level,
                    fixture.sect.id, SectDepartmentType.ALCHEMY,
                    inner.m_20148_(), 1);
            double afterInner = fixture.data.departmentProductionCreditForGameTest(
                    fixture.sect.id, SectDepartmentType.ALCHEMY);
            // Exact == on doubles works here because workerPoints returns int values, which are
            // expected to add without rounding.
            helper.m_246336_(afterElder - before == SectDepartmentType
                            .workerPoints(Realm.GOLDEN_CORE),
                    "A higher-realm worker must add its realm-weighted production points: before="
                            + before + " afterElder=" + afterElder + " expected="
                            + SectDepartmentType.workerPoints(Realm.GOLDEN_CORE)
                            + " (a delta of a different realm weight means the elder broke through despite the pin above)");
            helper.m_246336_(afterInner - afterElder == SectDepartmentType
                            .workerPoints(Realm.QI_REFINING),
                    "A second worker must add an independent headcount contribution");
            helper.m_246336_(afterInner == SectDepartmentType
                            .workerPoints(Realm.GOLDEN_CORE)
                            + SectDepartmentType.workerPoints(Realm.QI_REFINING),
                    "Department credit must combine realm weight and actual worker headcount");
            helper.m_177412_();
        } finally {
            fixture.cleanup();
        }
    }

    /**
     * Uses two fixtures 20 blocks apart. The capped one shows that legacy work credits, even well
     * past the daily cap, produce no output, consume no herbs and log no production. It also shows
     * that dissolving and re-founding on the same day keeps the produced-today ledger. The full
     * one posts a refining shortage with a three-stone escrow and fills the warehouse. Breaking
     * the furnace must then hold the escrow as a durable refund that survives save and load and
     * flushes on the next tick once a slot is free.
     */
    @GameTest(m_177046_ = TEMPLATE, m_177043_ = PRODUCTION_BATCH, m_177042_ = 300,
            templateNamespace = "teldavo_cultivation", m_177047_ = 2L)
    public static void legacyCreditsCannotMintAndEscrowStillRefunds(
            GameTestHelper helper) {
        DepartmentFixture capped = DepartmentFixture.create(helper, PRODUCTION_BATCH,
                1_171_004L, new BlockPos(7, FEET_Y, 16), 6, true);
        // purgeFirst is false, so creating this fixture does not run a second purge after the
        // first fixture's entities exist.
        DepartmentFixture full = DepartmentFixture.create(helper, PRODUCTION_BATCH,
                1_171_005L, new BlockPos(27, FEET_Y, 16), 6, false);
        try {
            WanderingCultivatorEntity alchemist = capped.member("cap_alchemist",
                    SectRole.ELDER, Realm.QI_REFINING, capped.center);
            BlockPos cappedCore = capped.coreAt(0, 0);
            capped.buildAlchemy(cappedCore);
            capped.tickDepartments();
            // Both the cap + 2 herbs and the credits worth cap + 3 outputs exceed the cap, so a
            // production path that ignored it would show up as output or herb loss. If the cap
            // were 5, that would be 7 herbs and credits for 8 outputs.
            int cap = SectDepartmentType.ALCHEMY.dailyOutputCap();
            Item output = SectDepartmentType.ALCHEMY.outputForRealm(alchemist.getRealm());
            capped.data.addWarehouseStackForGameTest(capped.sect.id,
                    new ItemStack(ModItems.HERB.get(), cap + 2));
            capped.data.addDepartmentWorkCreditsForGameTest(capped.level,
                    capped.sect.id, SectDepartmentType.ALCHEMY,
                    alchemist.m_20148_(),
                    SectDepartmentType.ALCHEMY.workPointsPerOutput() * (cap + 3));
            // Nothing may be produced today despite the large credit.
            helper.m_246336_(capped.data.departmentProducedTodayForGameTest(
                            capped.sect.id, SectDepartmentType.ALCHEMY) == 0,
                    "Legacy work credits must not produce remotely");
            helper.m_246336_(capped.data.warehouseItemCountForGameTest(
                            capped.sect.id, output) == 0
                            && capped.data.warehouseItemCountForGameTest(
                            capped.sect.id, ModItems.HERB.get()) == cap + 2,
                    "Legacy credits leave virtual ingredients intact and mint no pills");
            helper.m_246336_(capped.data.eventCountForGameTest(capped.sect.id,
                            SectSavedData.SectEventType.DEPARTMENT_PRODUCTION)
                            == 0,
                    "Legacy credits write no production events");
            capped.data.addDepartmentWorkCreditsForGameTest(capped.level,
                    capped.sect.id, SectDepartmentType.ALCHEMY,
                    alchemist.m_20148_(),
                    SectDepartmentType.ALCHEMY.workPointsPerOutput() * 10);
            helper.m_246336_(capped.data.warehouseItemCountForGameTest(
                            capped.sect.id, output) == 0
                            && capped.data.warehouseItemCountForGameTest(
                            capped.sect.id, ModItems.HERB.get()) == cap + 2,
                    "Additional same-day credits must not consume input or mint output past the cap");
            capped.breakRequiredBlock(SectDepartmentType.ALCHEMY, cappedCore);
            capped.tickDepartments();
            helper.m_246336_(
                    !capped.data.departmentActiveForGameTest(
                            capped.sect.id, SectDepartmentType.ALCHEMY)
                            && capped.data.departmentProducedTodayForGameTest(
                            capped.sect.id, SectDepartmentType.ALCHEMY) == 0,
                    "Dissolution must retain the same-day anti-farm ledger while removing active cores");
            // The furnace is rebuilt at the same core position, so it re-founds the dissolved
            // department rather than creating a second core.
            capped.buildAlchemy(cappedCore);
            capped.tickDepartments();
            helper.m_246336_(capped.data.departmentActiveForGameTest(
                            capped.sect.id, SectDepartmentType.ALCHEMY),
                    "Rebuilding a complete furnace must re-found the dissolved department");
            capped.data.addDepartmentWorkCreditsForGameTest(capped.level,
                    capped.sect.id, SectDepartmentType.ALCHEMY,
                    alchemist.m_20148_(),
                    SectDepartmentType.ALCHEMY.workPointsPerOutput() * 10);
            helper.m_246336_(capped.data.departmentProducedTodayForGameTest(
                            capped.sect.id, SectDepartmentType.ALCHEMY) == 0
                            && capped.data.warehouseItemCountForGameTest(
                            capped.sect.id, output) == 0
                            && capped.data.warehouseItemCountForGameTest(
                            capped.sect.id, ModItems.HERB.get()) == cap + 2,
                    "Same-day dismantle and re-found must not reset cap or mint replacement output");
            helper.m_246336_(capped.data.departmentEventCountForGameTest(
                            capped.sect.id, SectDepartmentType.ALCHEMY,
                            SectSavedData.SectEventType.DEPARTMENT_FOUNDED) == 2
                            && capped.data.departmentEventCountForGameTest(
                            capped.sect.id, SectDepartmentType.ALCHEMY,
                            SectSavedData.SectEventType.DEPARTMENT_DISSOLVED) == 1,
                    "The rebuild must log its real lifecycle without erasing the dormant ledger");

            WanderingCultivatorEntity refiner = full.member("atomic_refiner",
                    SectRole.ELDER, Realm.QI_REFINING, full.center);
            // Three low spirit stones go into the warehouse. The next tick must move all three out
            // as the order's escrow, leaving zero.
            full.data.addWarehouseStackForGameTest(full.sect.id,
                    new ItemStack(ModItems.LOW_SPIRIT_STONE.get(), 3));
            SectTaskBoardFixture.place(helper, full.data, full.sect,
                    full.center.m_6630_(5));
            full.buildRefining(full.coreAt(0, 0));
            full.tickDepartments();
            // The refining order must require exactly inputBufferTarget of Items.f_151050_, and
            // the three stones must have left the warehouse.
            helper.m_246336_(full.data.taskRequiredItemCountForGameTest(
                            full.sect.id, Items.f_151050_)
                            == SectDepartmentType.REFINING.inputBufferTarget()
                            && full.data.warehouseItemCountForGameTest(
                            full.sect.id, ModItems.LOW_SPIRIT_STONE.get()) == 0,
                    "The refining shortage must post its four-item buffer demand and escrow its real three-stone system reward even when demon-material bounties coexist");
            full.data.addWarehouseStackForGameTest(full.sect.id,
                    new ItemStack(Items.f_151050_, 2));
            // Adds 400 full stacks of one item. The assertion only needs more than 300 slots in
            // use, which the test treats as reaching the warehouse slot limit.
            for (int slot = 0; slot < 400; slot++) {
                full.data.addWarehouseStackForGameTest(full.sect.id,
                        new ItemStack(Items.f_42594_, 64));
            }
            int fullSlots = full.data.warehouseStackSlotsForGameTest(full.sect.id);
            helper.m_246336_(fullSlots > 300,
                    "The atomic fixture must saturate the real warehouse slot limit");
            Item refiningOutput = SectDepartmentType.REFINING
                    .outputForRealm(Realm.QI_REFINING);
            // Adds one output's worth of credits while the warehouse is full. Slot use, input and
            // output counts must all stay unchanged.
            full.data.addDepartmentWorkCreditsForGameTest(full.level, full.sect.id,
                    SectDepartmentType.REFINING, refiner.m_20148_(),
                    SectDepartmentType.REFINING.workPointsPerOutput());
            helper.m_246336_(full.data.warehouseStackSlotsForGameTest(full.sect.id)
                            == fullSlots
                            && full.data.warehouseItemCountForGameTest(
                            full.sect.id, Items.f_151050_) == 2
                            && full.data.warehouseItemCountForGameTest(
                            full.sect.id, refiningOutput) == 0,
                    "Legacy credits never mutate stock, including a full warehouse");
            helper.m_246336_(full.data.departmentProducedTodayForGameTest(
                            full.sect.id, SectDepartmentType.REFINING) == 0
                            && full.data.eventCountForGameTest(full.sect.id,
                            SectSavedData.SectEventType.DEPARTMENT_PRODUCTION) == 0,
                    "A rolled-back batch must not increment cap state or write a production log");
            // Breaking the furnace cancels the refining order. With no room to return the stones,
            // they must be held as a refund count of 3.
            full.breakRequiredBlock(SectDepartmentType.REFINING, full.coreAt(0, 0));
            full.tickDepartments();
            helper.m_246336_(full.data.systemPurchaseTaskCountForGameTest(
                            full.sect.id) == 0
                            && full.data.systemEscrowRefundItemCountForGameTest(
                            full.sect.id, ModItems.LOW_SPIRIT_STONE.get()) == 3
                            && full.data.warehouseItemCountForGameTest(
                            full.sect.id, ModItems.LOW_SPIRIT_STONE.get()) == 0,
                    "Cancelling a full-warehouse system order must retain all escrow in durable overflow");
            // Round-trips the data through save and load. The remaining steps use only the
            // reloaded instance, so the refund has to come from the saved tag.
            SectSavedData refundReloaded =
                    SectSavedData.load(full.data.m_7176_(new CompoundTag()));
            helper.m_246336_(refundReloaded.systemEscrowRefundItemCountForGameTest(
                            full.sect.id, ModItems.LOW_SPIRIT_STONE.get()) == 3,
                    "Pending system escrow refunds must survive SavedData round-trip");
            // Removing one stack of 64 frees exactly one slot, which is enough room for the three
            // stones.
            helper.m_246336_(refundReloaded.removeWarehouseItemsForGameTest(
                            full.sect.id, Items.f_42594_, 64) == 64,
                    "The refund fixture must free exactly one real warehouse slot");
            // The reloaded data is ticked against the live level.
            refundReloaded.tickDepartmentsForGameTest(full.level);
            helper.m_246336_(refundReloaded.systemEscrowRefundItemCountForGameTest(
                            full.sect.id, ModItems.LOW_SPIRIT_STONE.get()) == 0
                            && refundReloaded.warehouseItemCountForGameTest(
                            full.sect.id, ModItems.LOW_SPIRIT_STONE.get()) == 3,
                    "The next department tick must flush durable escrow once warehouse space exists");
            helper.m_177412_();
        } finally {
            full.cleanup();
            capped.cleanup();
        }
    }

    /**
     * Fills the IO containers of real alchemy and refining cores with tagged items, starts a
     * player craft on the alchemy core and snapshots each core's saved NBT. It then adds enough
     * legacy credits for one output. Each core's NBT must stay identical, and warehouse stock must
     * neither lose input nor gain output. The alchemy worker is then removed, and a different
     * living alchemy worker must be staffed and give the same result.
     */
    @GameTest(m_177046_ = TEMPLATE, m_177043_ = PRODUCTION_BATCH, m_177042_ = 300,
            templateNamespace = "teldavo_cultivation", m_177047_ = 2L)
    public static void npcProductionNeverTouchesPlayerFurnacesAndReplacementKeepsWorking(
            GameTestHelper helper) {
        DepartmentFixture alchemy = DepartmentFixture.create(helper, PRODUCTION_BATCH,
                1_171_014L, new BlockPos(7, FEET_Y, 16), 6, true);
        DepartmentFixture refining = DepartmentFixture.create(helper, PRODUCTION_BATCH,
                1_171_015L, new BlockPos(27, FEET_Y, 16), 6, false);
        try {
            WanderingCultivatorEntity alchemyChief = alchemy.member(
                    "isolated_alchemy_chief", SectRole.ELDER, Realm.QI_REFINING,
                    alchemy.center.m_122025_(2));
            List<WanderingCultivatorEntity> alchemyStaff = List.of(
                    alchemyChief,
                    alchemy.member("isolated_alchemy_worker_a",
                            SectRole.INNER_DISCIPLE, Realm.QI_REFINING,
                            alchemy.center.m_122013_(2)),
                    alchemy.member("isolated_alchemy_worker_b",
                            SectRole.INNER_DISCIPLE, Realm.QI_REFINING,
                            alchemy.center.m_122020_(2)));
            BlockPos alchemyCorePos = alchemy.coreAt(0, 0);
            alchemy.buildAlchemy(alchemyCorePos);
            alchemy.tickDepartments();
            helper.m_246336_(alchemy.level.m_7702_(alchemyCorePos)
                            instanceof AlchemyCoreBlockEntity,
                    "The isolation fixture must load the real alchemy core");
            AlchemyCoreBlockEntity alchemyCore =
                    (AlchemyCoreBlockEntity) alchemy.level.m_7702_(alchemyCorePos);
            SimpleContainer alchemyIo = alchemyCore.getIoContainer();
            // Every IO slot gets a distinct tagged stack, so a change to any slot shows up in the
            // NBT comparison.
            fillTaggedPlayerFixture(alchemyIo, "alchemy_player");
            UUID playerCrafter = alchemy.uuid("isolated_player_alchemist");
            // Uses the first recipe the alchemy recipe list returns, and fails with an
            // AssertionError if the list is empty.
            String recipeId = AlchemyRecipes.all(alchemy.level).stream()
                    .findFirst()
                    .orElseThrow(() -> new AssertionError(
                            "Expected at least one alchemy recipe"))
                    .id();
            // Starts a one-unit craft credited to a player UUID derived from the fixture label.
            alchemyCore.beginCrafting(recipeId, 1, 0, playerCrafter);
            // Full block-entity NBT taken after the craft starts. The later equals checks catch
            // any change to slots, recipe, progress or the crafter UUID.
            CompoundTag alchemyBeforeNpcWork = alchemyCore.m_187480_();
            helper.m_246336_(alchemyBeforeNpcWork.m_128403_("craftingPlayerUuid")
                            && playerCrafter.equals(alchemyBeforeNpcWork.m_128342_("craftingPlayerUuid")),
                    "The active alchemy fixture must retain the exact player crafter UUID");
            UUID firstAlchemyWorker = alchemy.data.firstDepartmentMemberForGameTest(
                    alchemy.sect.id, SectDepartmentType.ALCHEMY, SectRole.INNER_DISCIPLE);
            helper.m_246336_(firstAlchemyWorker != null,
                    "Alchemy staffing must select one real worker for the isolation fixture");
            // The output item is chosen from the department's average realm, the same input the
            // department itself uses.
            Item alchemyOutput = SectDepartmentType.ALCHEMY.outputForRealm(
                    alchemy.data.averageDepartmentRealmForGameTest(
                            alchemy.sect.id, SectDepartmentType.ALCHEMY));
            int herbBefore = alchemy.data.warehouseItemCountForGameTest(
                    alchemy.sect.id, ModItems.HERB.get());
            int alchemyOutputBefore = alchemy.data.warehouseItemCountForGameTest(
                    alchemy.sect.id, alchemyOutput);
            // Adds two herbs that a bypass would consume. Afterwards the count must be exactly
            // herbBefore + 2.
            alchemy.data.addWarehouseStackForGameTest(alchemy.sect.id,
                    new ItemStack(ModItems.HERB.get(), 2));
            runOneDepartmentBatch(alchemy, SectDepartmentType.ALCHEMY,
                    firstAlchemyWorker);
            helper.m_246336_(alchemyBeforeNpcWork.equals(alchemyCore.m_187480_()),
                    "NPC alchemy must not mutate any player furnace slot, active recipe, progress, or crafter UUID");
            helper.m_246336_(alchemy.data.warehouseItemCountForGameTest(
                            alchemy.sect.id, ModItems.HERB.get()) == herbBefore + 2
                            && alchemy.data.warehouseItemCountForGameTest(
                            alchemy.sect.id, alchemyOutput) == alchemyOutputBefore,
                    "Legacy credits cannot bypass physical alchemy logistics");

            WanderingCultivatorEntity deadWorker = candidateById(alchemyStaff,
                    firstAlchemyWorker);
            helper.m_246336_(deadWorker != null
                            && alchemy.data.removeNpcMember(deadWorker),
                    "The replacement fixture must remove the original worker through roster authority");
            if (deadWorker != null) {
                deadWorker.m_146870_();
            }
            alchemy.tickDepartments();
            // Picks the first staff member, other than the removed worker, who is still alive and
            // assigned to alchemy after the tick.
            UUID replacement = alchemyStaff.stream()
                    .filter(worker -> !worker.m_20148_().equals(firstAlchemyWorker))
                    .filter(worker -> !worker.m_213877_())
                    .filter(worker -> SectDepartmentType.ALCHEMY.id().equals(
                            alchemy.data.memberDepartmentIdForGameTest(
                                    alchemy.sect.id, worker.m_20148_())))
                    .map(Entity::m_20148_)
                    .findFirst()
                    .orElse(null);
            helper.m_246336_(replacement != null,
                    "A distinct living department worker must continue after the dead alchemist without waiting on a furnace claim");
            runOneDepartmentBatch(alchemy, SectDepartmentType.ALCHEMY, replacement);
            helper.m_246336_(alchemyBeforeNpcWork.equals(alchemyCore.m_187480_())
                            && alchemy.data.warehouseItemCountForGameTest(
                            alchemy.sect.id, ModItems.HERB.get()) == herbBefore + 2
                            && alchemy.data.warehouseItemCountForGameTest(
                            alchemy.sect.id, alchemyOutput) == alchemyOutputBefore,
                    "The replacement must preserve virtual stock while player furnace state remains byte-for-byte unchanged");

            WanderingCultivatorEntity refiner = refining.member(
                    "isolated_refining_worker", SectRole.ELDER, Realm.QI_REFINING,
                    refining.center.m_122030_(2));
            BlockPos refiningCorePos = refining.coreAt(0, 0);
            refining.buildRefining(refiningCorePos);
            refining.tickDepartments();
            helper.m_246336_(refining.level.m_7702_(refiningCorePos)
                            instanceof RefiningCoreBlockEntity,
                    "The isolation fixture must load the real refining core");
            RefiningCoreBlockEntity refiningCore =
                    (RefiningCoreBlockEntity) refining.level.m_7702_(refiningCorePos);
            fillTaggedPlayerFixture(refiningCore.getIoContainer(), "refining_player");
            CompoundTag refiningBeforeNpcWork = refiningCore.m_187480_();
            Item refiningOutput = SectDepartmentType.REFINING.outputForRealm(
                    refining.data.averageDepartmentRealmForGameTest(
                            refining.sect.id, SectDepartmentType.REFINING));
            // One unit of the refining input Items.f_151050_ is added after the baseline is read,
            // so a bypass would leave the count below rawIronBefore + 1.
            int rawIronBefore = refining.data.warehouseItemCountForGameTest(
                    refining.sect.id, Items.f_151050_);
            int refiningOutputBefore = refining.data.warehouseItemCountForGameTest(
                    refining.sect.id, refiningOutput);
            refining.data.addWarehouseStackForGameTest(refining.sect.id,
                    new ItemStack(Items.f_151050_));
            runOneDepartmentBatch(refining, SectDepartmentType.REFINING,
                    refiner.m_20148_());
            helper.m_246336_(refiningBeforeNpcWork.equals(refiningCore.m_187480_()),
                    "NPC refining must not mutate any player material or finished item in the core");
            helper.m_246336_(refining.data.warehouseItemCountForGameTest(
                            refining.sect.id, Items.f_151050_) == rawIronBefore + 1
                            && refining.data.warehouseItemCountForGameTest(
                            refining.sect.id, refiningOutput) == refiningOutputBefore,
                    "Legacy credits cannot bypass physical refining logistics");
            helper.m_177412_();
        } finally {
            refining.cleanup();
            alchemy.cleanup();
        }
    }

    /**
     * An active, empty alchemy department posts one herb order of inputBufferTarget items, which
     * the market hands to the direct disciple. The disciple walks the real journey phases, gathers
     * planted HERB blocks one at a time, returns and deposits them. It later works at the furnace
     * through aiStep without minting output. The return and later checks run in a GameTest
     * sequence, so cleanup moves into that sequence.
     */
    @GameTest(m_177046_ = TEMPLATE, m_177043_ = CLOSED_LOOP_BATCH, m_177042_ = 500,
            templateNamespace = "teldavo_cultivation", m_177047_ = 2L)
    public static void shortageMarketRealHerbJourneyReturnsThenProduces(
            GameTestHelper helper) {
        DepartmentFixture fixture = DepartmentFixture.create(helper, CLOSED_LOOP_BATCH,
                1_171_006L, new BlockPos(16, FEET_Y, 16), 12, true);
        // Set to true once the sequence is scheduled. The outer finally then leaves cleanup to the
        // sequence's last step instead of cleaning up while the sequence is still running.
        boolean[] deferred = {false};
        try {
            // An elder chief is added before the actor; only the actor's journey is driven below.
            fixture.member("closed_loop_chief", SectRole.ELDER,
                    Realm.GOLDEN_CORE, fixture.center.m_122030_(2));
            WanderingCultivatorEntity actor = fixture.member("closed_loop_actor",
                    SectRole.DIRECT_DISCIPLE, Realm.FOUNDATION_BUILDING,
                    fixture.center.m_122025_(2));
            // The core is offset 4 on X and 7 on Z, away from the center. The walkway is cleared
            // later in a separate direction.
            BlockPos core = fixture.coreAt(4, 7);
            fixture.buildAlchemy(core);
            fixture.tickDepartments();
            int requested = SectDepartmentType.ALCHEMY.inputBufferTarget();
            // One order must be posted, it must be the only system purchase task, and its herb
            // requirement must equal the department's input buffer target.
            helper.m_246336_(fixture.data.departmentActiveForGameTest(
                            fixture.sect.id, SectDepartmentType.ALCHEMY)
                            && fixture.data.systemPurchaseTaskCountForGameTest(
                            fixture.sect.id) == 1
                            && fixture.data.taskRequiredItemCountForGameTest(
                            fixture.sect.id, ModItems.HERB.get()) == requested,
                    "An empty active department must post one deduplicated S3 herb demand");
            helper.m_246336_(fixture.data.eventCountForGameTest(fixture.sect.id,
                            SectSavedData.SectEventType.TASK_POSTED) == 1,
                    "The department shortage must be visible in the dynamic task log");

            // The market must assign the posted order; the next check ties it to the actor's
            // expedition and two log events.
            helper.m_246336_(fixture.data.runDepartmentMarketForGameTest(
                            fixture.level, fixture.sect.id),
                    "The canonical loaded sect NPC must accept the posted department demand");
            helper.m_246336_(fixture.data.memberOnExpeditionForGameTest(
                            fixture.sect.id, actor.m_20148_())
                            && fixture.data.eventCountForGameTest(fixture.sect.id,
                            SectSavedData.SectEventType.TASK_ACCEPTED) == 1
                            && fixture.data.eventCountForGameTest(fixture.sect.id,
                            SectSavedData.SectEventType.JOURNEY_DEPARTED) == 1,
                    "S3 acceptance must start the real SECT-A physical journey and log both transitions");

            // The first journey tick resolves the departure gate. Moving the actor onto it and
            // ticking again must switch the phase to outbound.
            fixture.data.tickNpcJourney(actor);
            BlockPos departureGate = fixture.data.journeyTargetPosForGameTest(
                    fixture.sect.id, actor.m_20148_());
            helper.m_246336_(departureGate != null,
                    "DEPARTING must resolve a real sect-boundary target");
            move(actor, departureGate);
            fixture.data.tickNpcJourney(actor);
            helper.m_246336_("outbound".equals(fixture.data.journeyPhaseForGameTest(
                            fixture.sect.id, actor.m_20148_())),
                    "The same canonical body must cross into OUTBOUND");

            // Herbs are planted 16 blocks along +X from the center. The walkway gives the actor
            // ground between the gate and that point.
            BlockPos herbCenter = fixture.center.m_122030_(16);
            fixture.prepareFlatWalkway(departureGate, herbCenter);
            // Rebuild the furnace so the department stays active through gathering.
            fixture.buildAlchemy(core);
            fixture.tickDepartments();
            List<BlockPos> plantedHerbs = fixture.placeNaturalHerbs(herbCenter, requested);
            // AI is off and the actor is forced on-ground, so the test moves it, not its own AI.
            // Velocity is zeroed before each scan.
            actor.m_21557_(false);
            actor.m_6853_(true);
            move(actor, herbCenter.m_122025_(2));
            Set<BlockPos> remainingHerbs = new LinkedHashSet<>(plantedHerbs);
            // One pass per requested herb. The actor stands two blocks from a remaining herb, asks
            // the scanner for a target, stands two blocks from that target and runs 30 journey
            // ticks. The block must then be gone and cargo must be one higher. The scanner may
            // pick a herb other than the anchor, so the chosen target is the one removed from the
            // set.
            for (int gathered = 0; gathered < requested; gathered++) {
                BlockPos anchorHerb = remainingHerbs.iterator().next();
                move(actor, anchorHerb.m_122025_(2));
                actor.m_20334_(0.0D, 0.0D, 0.0D);
                actor.m_6853_(true);
                helper.m_246336_(fixture.data.acquireJourneyTargetForGameTest(
                                fixture.level, fixture.sect.id, actor),
                        "The production scanner must find natural herb " + (gathered + 1));
                BlockPos target = fixture.data.journeyTargetPosForGameTest(
                        fixture.sect.id, actor.m_20148_());
                helper.m_246336_(target != null && fixture.level.m_8055_(target)
                                .m_60713_(ModBlocks.HERB.get()),
                        "The scanner must select a real natural HERB block, never synthetic cargo");
                // Stand beside the selected herb, then tick the gather work.
                move(actor, target.m_122025_(2));
                actor.m_6853_(true);
                for (int workTick = 0; workTick < 30; workTick++) {
                    fixture.data.tickNpcJourney(actor);
                }
                helper.m_246336_(fixture.level.m_8055_(target).m_60795_(),
                        "Real gather work must break the selected herb block");
                helper.m_246336_(fixture.data.journeyCargoCountForGameTest(
                                fixture.sect.id, actor.m_20148_()) == gathered + 1,
                        "Only actual block drops may increase durable journey cargo");
                remainingHerbs.remove(target);
            }
            // Once cargo reaches the requested count, the journey must be in the returning phase.
            helper.m_246336_("returning".equals(fixture.data.journeyPhaseForGameTest(
                            fixture.sect.id, actor.m_20148_())),
                    "Completing the real herb requirement must enter RETURNING");
            deferred[0] = true;
            // The wait step reruns finishPhysicalReturn each tick until the phase reads none. The
            // execute step then checks the warehouse, task and journey events, furnace integrity
            // and one aiStep-driven work entry, with cleanup in its finally. The final step marks
            // the test passed.
            helper.m_177425_().m_177552_(() -> {
                fixture.finishPhysicalReturn(actor);
                helper.m_246336_("none".equals(fixture.data.journeyPhaseForGameTest(
                                fixture.sect.id, actor.m_20148_())),
                        "Wait for resident home terminal settlement");
            }).m_177562_(() -> {
                try {
                    helper.m_246336_(!fixture.data.memberOnExpeditionForGameTest(
                                    fixture.sect.id, actor.m_20148_())
                                    && fixture.data.warehouseItemCountForGameTest(
                                    fixture.sect.id, ModItems.HERB.get()) == requested,
                            "Home arrival must complete the S3 order and deposit all real cargo in the warehouse");
                    helper.m_246336_(fixture.data.systemPurchaseTaskCountForGameTest(
                                    fixture.sect.id) == 0
                                    && fixture.data.eventCountForGameTest(fixture.sect.id,
                                    SectSavedData.SectEventType.TASK_COMPLETED) == 1
                                    && fixture.data.eventCountForGameTest(fixture.sect.id,
                                    SectSavedData.SectEventType.JOURNEY_COMPLETED) == 1,
                            "The home terminal must close both the S3 task and SECT-A journey exactly once");
                    helper.m_246336_(AlchemyFurnaceStructure.isComplete(fixture.level, core),
                            "The real expedition walkway and return path must leave the workshop structure intact");
                    fixture.tickDepartments();
                    helper.m_246336_(fixture.data.departmentActiveForGameTest(
                                    fixture.sect.id, SectDepartmentType.ALCHEMY),
                            "The returned worker may only resume after structure-driven detection stays active");
                    int workerPoints = SectDepartmentType.workerPoints(actor.getRealm());
                    // Credits fall one worker action short of an output: the whole cycles in
                    // workPointsPerOutput / workerPoints, minus one, floored at zero. For example,
                    // with 10 points per output and 2 per worker that is 4 cycles, or 8 points,
                    // which matches the workPointsPerOutput - workerPoints the next assertion
                    // expects.
                    int prefillCycles = Math.max(0,
                            SectDepartmentType.ALCHEMY.workPointsPerOutput() / workerPoints - 1);
                    fixture.data.addDepartmentWorkCreditsForGameTest(fixture.level,
                            fixture.sect.id, SectDepartmentType.ALCHEMY,
                            actor.m_20148_(), prefillCycles);
                    Item produced = SectDepartmentType.ALCHEMY.outputForRealm(
                            fixture.data.averageDepartmentRealmForGameTest(
                                    fixture.sect.id, SectDepartmentType.ALCHEMY));
                    helper.m_246336_(fixture.data.departmentProductionCreditForGameTest(
                                    fixture.sect.id, SectDepartmentType.ALCHEMY)
                                    == SectDepartmentType.ALCHEMY.workPointsPerOutput()
                                    - workerPoints
                                    && fixture.data.warehouseItemCountForGameTest(
                                    fixture.sect.id, ModItems.HERB.get()) == requested
                                    && fixture.data.warehouseItemCountForGameTest(
                                    fixture.sect.id, produced) == 0,
                            "Test setup may stop one real worker action short but must not mint output itself");
                    // Picks the shift the same way as the work test: 3000 first, then 8000.
                    SectSavedData.DepartmentWorkAssignment firstShift =
                            fixture.data.departmentWorkAssignment(fixture.level, fixture.sect.id,
                                    actor.m_20148_(), 3_000L);
                    long workTime = firstShift == null ? 8_000L : 3_000L;
                    SectSavedData.DepartmentWorkAssignment assignment =
                            firstShift == null
                                    ? fixture.data.departmentWorkAssignment(fixture.level,
                                    fixture.sect.id, actor.m_20148_(), workTime)
                                    : firstShift;
                    helper.m_246336_(assignment != null
                                    && assignment.corePos().equals(core),
                            "The returning NPC must receive a real shift and collision-safe furnace work cell");
                    fixture.level.m_8615_(workTime);
                    move(actor, assignment.workPos());
                    // AI is on for two aiStep calls. The first must enter alchemy work and the
                    // second lets the bubble line be published, and then AI is switched off again.
                    actor.m_21557_(false);
                    actor.m_8107_();
                    helper.m_246336_(SectDepartmentType.ALCHEMY.id().equals(
                                    actor.activeDepartmentWorkIdForGameTest()),
                            "The canonical NPC aiStep must enter the SECT-C alchemy work state");
                    actor.m_8107_();
                    actor.m_21557_(true);
                    int bubbleLineId = actor.getSectOverheadBubbleLineId();
                    helper.m_246336_(SectNpcOverheadBubbleRules.isValidLineId(bubbleLineId),
                            "SECT-B must publish a valid synced bubble while the NPC works at the furnace");
                    SectNpcOverheadBubbleRules.Category bubbleCategory =
                            SectNpcOverheadBubbleRules.categoryForLineId(bubbleLineId);
                    // The check passes for any bubble outside the ACTION category. An ACTION
                    // bubble passes only if its line matches the alchemy work activity.
                    helper.m_246336_(bubbleCategory
                                    != SectNpcOverheadBubbleRules.Category.ACTION
                                    || SectNpcOverheadBubbleRules.lineMatchesActivity(
                                    bubbleLineId,
                                    SectNpcOverheadBubbleRules.Activity.ALCHEMY_WORK),
                            "SECT-B must resolve a valid bubble in the alchemy work context");
                    helper.m_246336_(fixture.data.warehouseItemCountForGameTest(
                                    fixture.sect.id, ModItems.HERB.get()) == requested
                                    && fixture.data.warehouseItemCountForGameTest(
                                    fixture.sect.id, produced) == 0,
                            "Journey return preserves physical stock; two aiStep calls cannot mint a virtual batch");
                    helper.m_246336_(fixture.data.eventCountForGameTest(fixture.sect.id,
                                    SectSavedData.SectEventType.DEPARTMENT_PRODUCTION) == 0,
                            "Legacy immediate production event stays disabled");
                } finally {
                    fixture.cleanup();
                }
            }).m_177543_();
        } finally {
            // Cleans up here only when the sequence was never scheduled, that is, when something
            // before it threw.
            if (!deferred[0]) {
                fixture.cleanup();
            }
        }
    }

    /**
     * Returns candidates in input order whose entity-side role equals role and whose saved
     * department id equals the type's id. Callers index into the result, so the order matters.
     */
    private static List<WanderingCultivatorEntity> assignedCandidates(
            DepartmentFixture fixture, List<WanderingCultivatorEntity> candidates,
            SectDepartmentType type, SectRole role) {
        List<WanderingCultivatorEntity> assigned = new ArrayList<>();
        for (WanderingCultivatorEntity candidate : candidates) {
            if (candidate.getSectRole() == role
                    && type.id().equals(fixture.data.memberDepartmentIdForGameTest(
                    fixture.sect.id, candidate.m_20148_()))) {
                assigned.add(candidate);
            }
        }
        return assigned;
    }

    /**
     * Returns the smaller UUID by UUID.compareTo, which compares the most significant 64 bits and
     * then the least significant bits as signed longs. On a tie it returns first.
     */
    private static UUID lowerUuid(UUID first, UUID second) {
        return first.compareTo(second) <= 0 ? first : second;
    }

    /**
     * Fails if the expected chief is null or dead. The chief must be the first and only ELDER in
     * the department, and must match the hall's saved chief UUID and a non-null saved chief name.
     */
    private static void assertDepartmentChief(
            GameTestHelper helper, DepartmentFixture fixture, SectDepartmentType type,
            WanderingCultivatorEntity expectedChief) {
        helper.m_246336_(expectedChief != null && expectedChief.m_6084_(),
                type.id() + " expected chief must remain a live loaded fixture NPC");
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
        helper.m_246336_(expectedChiefId.equals(
                                fixture.data.hallChiefUuidForGameTest(
                                        fixture.sect.id, type.hall().id()))
                        && expectedName != null && Objects.equals(expectedName,
                        fixture.data.hallChiefNameForGameTest(
                                fixture.sect.id, type.hall().id())),
                type.id() + " member-tree chief name must update in the same reconcile");
    }

    /**
     * Linear search by UUID. It returns null when nothing matches, and callers assert against
     * that.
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
     * Queries the member's assignment at day times 3000, 8000 and 18000. Exactly one of the first
     * two must be non-null, its type and core must match the alchemy core at coreAt(0, 0), and the
     * night query must be null. The member is then stood on its own work cell and queried again at
     * the active time, which must return the same cell.
     */
    private static void assertExactlyOneShift(
            GameTestHelper helper, DepartmentFixture fixture,
            WanderingCultivatorEntity member) {
        UUID memberId = member.m_20148_();
        SectSavedData.DepartmentWorkAssignment first =
                fixture.data.departmentWorkAssignment(fixture.level, fixture.sect.id,
                        memberId, 3_000L);
        SectSavedData.DepartmentWorkAssignment second =
                fixture.data.departmentWorkAssignment(fixture.level, fixture.sect.id,
                        memberId, 8_000L);
        SectSavedData.DepartmentWorkAssignment night =
                fixture.data.departmentWorkAssignment(fixture.level, fixture.sect.id,
                        memberId, 18_000L);
        helper.m_246336_((first == null) != (second == null),
                "Each department member must belong to exactly one deterministic daytime shift");
        SectSavedData.DepartmentWorkAssignment active = first == null ? second : first;
        helper.m_246336_(active != null && active.type() == SectDepartmentType.ALCHEMY
                        && active.corePos().equals(fixture.coreAt(0, 0)),
                "The scheduled worker must resolve the complete alchemy core and a safe work cell");
        long activeTime = first == null ? 8_000L : 3_000L;
        move(member, active.workPos());
        SectSavedData.DepartmentWorkAssignment occupied =
                fixture.data.departmentWorkAssignment(fixture.level, fixture.sect.id,
                        memberId, activeTime);
        helper.m_246336_(occupied != null
                        && occupied.workPos().equals(active.workPos()),
                "A worker standing on its assigned cell must remain assigned instead of colliding with itself");
        helper.m_246336_(night == null,
                "Department assignment must release the worker outside both daytime shifts");
    }

    /**
     * Fills every slot with a stack tagged with the owner prefix and its slot number. Items cycle
     * through the seven listed by slot % 7, and counts cycle through 1, 2 and 3 by slot % 3, so
     * slot 8 gets the second item with count 3. A container with fewer than seven slots is
     * rejected.
     */
    private static void fillTaggedPlayerFixture(SimpleContainer container,
                                                String markerPrefix) {
        Item[] items = {
                Items.f_42410_, Items.f_42415_, Items.f_42417_, Items.f_42593_,
                Items.f_42584_, Items.f_42419_, Items.f_42437_
        };
        if (container.m_6643_() < items.length) {
            throw new IllegalArgumentException("Expected at least seven furnace IO slots");
        }
        for (int slot = 0; slot < container.m_6643_(); slot++) {
            ItemStack stack = new ItemStack(items[slot % items.length],
                    1 + slot % 3);
            stack.m_41784_().m_128359_("SectDepartmentIsolationOwner", markerPrefix);
            stack.m_41784_().m_128405_("SectDepartmentIsolationSlot", slot);
            container.m_6836_(slot, stack);
        }
    }

    /**
     * Adds enough work cycles for one output, taking each cycle to be worth a QI_REFINING worker's
     * points. The cycle count is the ceiling of workPointsPerOutput / points: with 10 per output
     * and 3 per cycle it is (10 + 2) / 3 = 4. points is at least 1, which avoids division by zero.
     */
    private static void runOneDepartmentBatch(DepartmentFixture fixture,
                                              SectDepartmentType type, UUID workerId) {
        int points = Math.max(1, SectDepartmentType.workerPoints(Realm.QI_REFINING));
        int cycles = (type.workPointsPerOutput() + points - 1) / points;
        fixture.data.addDepartmentWorkCreditsForGameTest(fixture.level, fixture.sect.id,
                type, workerId, cycles);
    }

    /**
     * Teleports to the block's horizontal center at the block's Y, keeping the current rotation.
     */
    private static void move(Entity entity, BlockPos pos) {
        entity.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(),
                pos.m_123343_() + 0.5D, entity.m_146908_(), entity.m_146909_());
    }

    /**
     * Cleans every audited fixture of this level and batch; already cleaned ones only repeat the
     * task-board removal. It then audits: the sect record, each tracked entity and each captured
     * drop must be gone and unknown to SectSavedData, and no entity in the level may still carry
     * the batch tag. Any leftover throws IllegalStateException. Fixtures leave
     * BATCH_FIXTURE_AUDITS only after all checks pass.
     */
    private static void cleanupDepartmentFixtures(ServerLevel level, String batch) {
        // The filtered list is fixed up front so the final removeAll drops exactly the fixtures
        // that were audited.
        List<DepartmentFixture> fixtures = BATCH_FIXTURE_AUDITS.stream()
                .filter(fixture -> fixture.level == level && fixture.batch.equals(batch))
                .toList();
        for (DepartmentFixture fixture : fixtures) {
            fixture.cleanup();
        }
        Set<String> sectIds = SectSavedData.get(level).allSectIdsForGameTest();
        for (DepartmentFixture fixture : fixtures) {
            if (sectIds.contains(fixture.sect.id)) {
                throw new IllegalStateException(
                        "Department batch retained SectRecord " + fixture.sect.id);
            }
            for (Entity entity : fixture.entities) {
                if (entity.m_213877_()
                        && !SectSavedData.isEntityUuidKnown(level, entity.m_20148_())) {
                    continue;
                }
                throw new IllegalStateException(
                        "Department batch retained fixture UUID " + entity.m_20148_()
                                + " in " + batch);
            }
            for (ItemEntity drop : fixture.worldSnapshot.drops) {
                if (drop.m_213877_()
                        && !SectSavedData.isEntityUuidKnown(level, drop.m_20148_())) {
                    continue;
                }
                throw new IllegalStateException(
                        "Department batch retained restoration drop " + drop.m_20148_());
            }
        }
        // Scans every entity the level currently holds for the batch tag. This also catches tagged
        // entities or drops that are not in any audited list.
        level.m_8583_().forEach(indexedEntity -> {
            if (indexedEntity.m_19880_().contains(FIXTURE_TAG + ":" + batch)) {
                throw new IllegalStateException(
                        "Department batch retained indexed fixture "
                                + indexedEntity.m_20148_());
            }
        });
        BATCH_FIXTURE_AUDITS.removeAll(fixtures);
    }

    /**
     * Records the original block state and block-entity NBT of every cell one batch's fixtures
     * write, plus item entities that spawn on those cells, and later puts it all back. It
     * registers on the Forge event bus when built and unregisters in restore, so it only listens
     * while its batch has live fixtures.
     */
    private static final class DepartmentWorldSnapshot {
        private final ServerLevel level;
        private final String batch;
        private final Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();
        private final Map<BlockPos, CompoundTag> blockEntities = new LinkedHashMap<>();
        private final Set<ItemEntity> drops = new LinkedHashSet<>();

        private DepartmentWorldSnapshot(ServerLevel level, String batch) {
            this.level = level;
            this.batch = batch;
            MinecraftForge.EVENT_BUS.register(this);
        }

        /**
         * Captures item entities newly spawned in this level, not loaded from disk, on a block
         * position the snapshot covers. Each gets both fixture tags so the batch audit can see it.
         */
        @SubscribeEvent
        public void onDropJoined(EntityJoinLevelEvent event) {
            if (!event.loadedFromDisk() && event.getLevel() == level
                    && event.getEntity() instanceof ItemEntity item
                    && blocks.containsKey(item.m_20183_())) {
                item.m_20049_(FIXTURE_TAG);
                item.m_20049_(FIXTURE_TAG + ":" + batch);
                drops.add(item);
            }
        }

        /**
         * Only the first capture of a position counts, so a cell written several times or by
         * several fixtures restores to its pre-batch state. The key is made immutable so a mutable
         * BlockPos passed in cannot change a map key later.
         */
        private void capture(ServerLevel level, BlockPos pos) {
            BlockPos key = pos.m_7949_();
            if (blocks.containsKey(key)) {
                return;
            }
            blocks.put(key, level.m_8055_(pos));
            BlockEntity blockEntity = level.m_7702_(pos);
            if (blockEntity != null) {
                blockEntities.put(key, blockEntity.m_187480_());
            }
        }

        private void restore(ServerLevel level) {
            // Flag 18 combines the client update (2) with 16, which skips neighbour shape updates,
            // so restoring cells does not spread changes into surrounding blocks. Block states are
            // set before any NBT is loaded, so each restored block entity exists before its saved
            // data is applied.
            blocks.forEach((pos, state) -> level.m_7731_(pos, state, 18));
            blockEntities.forEach((pos, tag) -> {
                BlockEntity blockEntity = level.m_7702_(pos);
                if (blockEntity != null) {
                    blockEntity.m_142466_(tag);
                    blockEntity.m_6596_();
                }
            });
            // Drops caused by the block resets above are already caught by the still-registered
            // listener. Discarding them here therefore also retires items that the restore itself
            // produced.
            for (ItemEntity drop : drops) {
                if (!drop.m_213877_()) {
                    drop.m_146870_();
                }
            }
            MinecraftForge.EVENT_BUS.unregister(this);
        }
    }

    /**
     * Owns one isolated generated sect, its NPCs and the world cells it writes. Block changes go
     * through setBlock to feed the shared snapshot, and entities go through track for tagging.
     * cleanup removes members and entities, deletes the sect record and, when this is the last
     * active fixture of its level and batch, restores the snapshot.
     */
    private static final class DepartmentFixture {
        private final GameTestHelper helper;
        private final String batch;
        private final ServerLevel level;
        private final SectSavedData data;
        private final SectSavedData.SectRecord sect;
        private final BlockPos center;
        private final long seed;
        /**
         * Every tracked entity. cleanup, the index wait and the batch audit all walk this list.
         */
        private final List<Entity> entities = new ArrayList<>();
        /**
         * NPCs spawned with deferred membership, with their role and realm. registerPendingMembers
         * registers them in insertion order.
         */
        private final Map<WanderingCultivatorEntity, PendingMembership> pendingMemberships =
                new LinkedHashMap<>();
        private final DepartmentWorldSnapshot worldSnapshot;
        /**
         * Set at the end of cleanup. It makes later cleanup calls return early and stops
         * awaitIndexed from running its body afterwards.
         */
        private boolean cleaned;

        private DepartmentFixture(GameTestHelper helper, String batch, ServerLevel level,
                                  SectSavedData data, SectSavedData.SectRecord sect,
                                  BlockPos center, long seed) {
            this.helper = helper;
            this.batch = batch;
            this.level = level;
            this.data = data;
            this.sect = sect;
            this.center = center;
            this.seed = seed;
            // Joins the existing snapshot for this level and batch or creates one, then records
            // the fixture in both the active and the audit sets.
            this.worldSnapshot = WORLD_SNAPSHOTS
                    .computeIfAbsent(level, ignored -> new LinkedHashMap<>())
                    .computeIfAbsent(batch,
                            ignored -> new DepartmentWorldSnapshot(level, batch));
            ACTIVE_FIXTURES.add(this);
            BATCH_FIXTURE_AUDITS.add(this);
        }

        private static DepartmentFixture create(GameTestHelper helper, String batch,
                                                long seed, BlockPos relativeCenter,
                                                int radius, boolean purgeFirst) {
            return create(helper, batch, seed, relativeCenter, radius, purgeFirst, true);
        }

        private static DepartmentFixture createWithoutLeadership(GameTestHelper helper,
                                                                 String batch,
                                                                 long seed,
                                                                 BlockPos relativeCenter,
                                                                 int radius,
                                                                 boolean purgeFirst) {
            return create(helper, batch, seed, relativeCenter, radius, purgeFirst,
                    false);
        }

        /**
         * Optionally purges leftovers, then creates an isolated generated sect at the absolute
         * center with the given radius and exempts it from the generated cultivation floor. It
         * builds the flat floor and, when seedStableMaster is set, adds a MAHAYANA master four
         * blocks toward -Z. If floor or master setup throws, the fixture is cleaned before
         * rethrowing so its sect and snapshot are not left behind.
         */
        private static DepartmentFixture create(GameTestHelper helper, String batch,
                                                long seed, BlockPos relativeCenter,
                                                int radius, boolean purgeFirst,
                                                boolean seedStableMaster) {
            if (purgeFirst) {
                GameTestEntityIsolationHooks.purgeFixture(helper);
            }
            ServerLevel level = helper.m_177100_();
            BlockPos center = helper.m_177449_(relativeCenter);
            SectSavedData data = SectSavedData.get(level);
            SectSavedData.SectRecord sect = data.createIsolatedGeneratedSectForGameTest(
                    level, seed, center, false, radius);
            SectSavedData.exemptGeneratedCultivationFloorForGameTest(sect.id);
            DepartmentFixture fixture = new DepartmentFixture(
                    helper, batch, level, data, sect, center, seed);
            try {
                fixture.prepareFloor(radius);
                if (seedStableMaster) {
                    fixture.member("stable_fixture_master", SectRole.MASTER,
                            Realm.MAHAYANA, center.m_7918_(0, 0, -4));
                }
                return fixture;
            } catch (RuntimeException | Error failure) {
                fixture.cleanup();
                throw failure;
            }
        }

        /**
         * Sets Blocks.f_50069_ one block below the center level and Blocks.f_50016_ from the
         * center level up to 6 blocks above it, over a square of half-width max(12, radius + 8).
         * Radius 6 gives 14 and radius 14 gives 22. Flag 2 sends the changes to clients without
         * notifying neighbours.
         */
        private void prepareFloor(int radius) {
            int floorRadius = Math.max(12, radius + 8);
            for (int dx = -floorRadius; dx <= floorRadius; dx++) {
                for (int dz = -floorRadius; dz <= floorRadius; dz++) {
                    setBlock(center.m_7918_(dx, -1, dz), Blocks.f_50069_.m_49966_(), 2);
                    for (int y = FEET_Y; y <= CORE_Y + 4; y++) {
                        setBlock(new BlockPos(center.m_123341_() + dx,
                                center.m_123342_() + y - FEET_Y,
                                center.m_123343_() + dz), Blocks.f_50016_.m_49966_(), 2);
                    }
                }
            }
        }

        /**
         * Core position at dx and dz from the center and CORE_Y - FEET_Y = 2 blocks above it. For
         * example, coreAt(-5, 0) is 5 blocks toward -X and 2 blocks up.
         */
        private BlockPos coreAt(int dx, int dz) {
            return new BlockPos(center.m_123341_() + dx,
                    center.m_123342_() + CORE_Y - FEET_Y,
                    center.m_123343_() + dz);
        }

        private WanderingCultivatorEntity member(String label,
                SectRole role, Realm realm, BlockPos pos) {
            return member(label, role, realm, pos, false);
        }

        private WanderingCultivatorEntity memberAwaitingIndex(String label,
                SectRole role, Realm realm, BlockPos pos) {
            return member(label, role, realm, pos, true);
        }

        /**
         * Creates a cultivator with a UUID derived from the label, places it, disables its AI,
         * marks it persistent and sets its realm. It tags and tracks the entity, then adds it to
         * the level. Without deferral, membership is set on the entity and registered in
         * SectSavedData at the EARLY sub-stage. With deferral, only role and realm are remembered
         * for registerPendingMembers. Tracking comes before the add, so an entity whose add fails
         * is still in the list for cleanup.
         */
        private WanderingCultivatorEntity member(String label, SectRole role,
                Realm realm, BlockPos pos, boolean deferMembership) {
            WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get()
                    .m_20615_(level);
            helper.m_246336_(npc != null,
                    "Expected department NPC " + label + " to be creatable");
            if (npc == null) {
                throw new IllegalStateException("Missing wandering cultivator entity type");
            }
            npc.m_20084_(uuid(label));
            move(npc, pos);
            npc.m_21557_(true);
            npc.m_21530_();
            npc.setRealmForGameTest(realm);
            if (!deferMembership) {
                npc.assignSectMembershipForGameTest(sect.id, sect.name, role, center);
            }
            track(npc);
            helper.m_246336_(level.m_7967_(npc),
                    "Department NPC " + label + " must enter the level");
            if (deferMembership) {
                pendingMemberships.put(npc, new PendingMembership(role, realm));
            } else {
                data.registerNpcMember(npc, sect.id, role, center, null, null, null);
                data.setMemberCultivationForGameTest(sect.id, npc.m_20148_(),
                        realm, SubStage.EARLY);
            }
            return npc;
        }

        /**
         * Registers deferred members in spawn order, then clears the map so none can be registered
         * twice.
         */
        private void registerPendingMembers() {
            for (Map.Entry<WanderingCultivatorEntity, PendingMembership> entry
                    : pendingMemberships.entrySet()) {
                registerMember(entry.getKey(), entry.getValue().role(),
                        entry.getValue().realm());
            }
            pendingMemberships.clear();
        }

        private void registerMember(WanderingCultivatorEntity npc, SectRole role,
                                    Realm realm) {
            npc.setRealmForGameTest(realm);
            npc.assignSectMembershipForGameTest(sect.id, sect.name, role, center);
            data.registerNpcMember(npc, sect.id, role, center, null, null, null);
            data.setMemberCultivationForGameTest(sect.id, npc.m_20148_(),
                    realm, SubStage.EARLY);
        }

        private record PendingMembership(SectRole role, Realm realm) {
        }

        /**
         * Uses the default facing NORTH.
         */
        private void buildAlchemy(BlockPos core) {
            buildAlchemy(core, Direction.NORTH);
        }

        /**
         * Places the core with the given facing and every block from requiredBlocks for that state
         * at its offset, then asserts the block entity exists and registers the workshop directly.
         * The assertion also accepts a department that is already active, and on failure it
         * reports the workshop validation result.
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
                    level, sect.id, SectDepartmentType.ALCHEMY, core);
            helper.m_246336_(registered
                            || data.departmentActiveForGameTest(sect.id, SectDepartmentType.ALCHEMY),
                    "Explicit alchemy fixture registration must succeed; validation="
                            + data.workshopValidationForGameTest(
                            level, sect.id, SectDepartmentType.ALCHEMY, core));
        }

        private void buildRefining(BlockPos core) {
            buildRefining(core, Direction.NORTH);
        }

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
                    level, sect.id, SectDepartmentType.REFINING, core);
            helper.m_246336_(registered
                            || data.departmentActiveForGameTest(sect.id, SectDepartmentType.REFINING),
                    "Explicit refining fixture registration must succeed; validation="
                            + data.workshopValidationForGameTest(
                            level, sect.id, SectDepartmentType.REFINING, core));
        }

        /**
         * Replaces the first required block listed for the core's current state with
         * Blocks.f_50016_. Reading the state from the world means the offset follows whatever
         * facing was used at build time.
         */
        private void breakRequiredBlock(SectDepartmentType type, BlockPos core) {
            BlockState coreState = level.m_8055_(core);
            BlockPos offset = type == SectDepartmentType.ALCHEMY
                    ? AlchemyFurnaceStructure.requiredBlocks(coreState).get(0).offset()
                    : RefiningFurnaceStructure.requiredBlocks(coreState).get(0).offset();
            setBlock(core.m_121955_(offset), Blocks.f_50016_.m_49966_());
        }

        /**
         * Runs one department pass directly instead of waiting for the level's own tick.
         */
        private void tickDepartments() {
            data.tickDepartmentsForGameTest(level);
        }

        private void whenIndexed(Runnable body) {
            awaitIndexed(INDEX_WAIT_TICKS, body);
        }

        /**
         * Checks each tracked entity in order. A removed entity fails at once. An entity that is
         * not yet the object the level returns for its UUID schedules a retry one tick later with
         * one tick fewer left. Once every entity passes, body runs, and with no ticks left the
         * assertion fails instead. Any failure cleans the fixture before rethrowing, and once the
         * fixture is cleaned, pending retries return without running body.
         */
        private void awaitIndexed(int remainingTicks, Runnable body) {
            if (cleaned) {
                return;
            }
            try {
                for (Entity entity : entities) {
                    helper.m_246336_(!entity.m_213877_(),
                            "Leadership fixture was removed before index publication: "
                            + entity.m_20148_() + "; reason=" + entity.m_146911_());
                    if (level.m_8791_(entity.m_20148_()) == entity) {
                        continue;
                    }
                    helper.m_246336_(remainingTicks > 0,
                            "Leadership fixture did not enter the level index within "
                            + INDEX_WAIT_TICKS + " ticks: " + entity.m_20148_()
                            + "; knownUuid="
                            + SectSavedData.isEntityUuidKnown(level, entity.m_20148_())
                            + "; entityTicking=" + level.m_143340_(entity.m_20183_())
                            + "; players=" + level.m_6907_().size());
                    helper.m_177306_(1L,
                            () -> awaitIndexed(remainingTicks - 1, body));
                    return;
                }
                body.run();
            } catch (RuntimeException | Error failure) {
                cleanup();
                throw failure;
            }
        }

        /**
         * Places count herbs in one line along Z, centred on herbCenter and one block apart, each
         * with Blocks.f_50493_ below and Blocks.f_50016_ above. For count 4, dz is -3, -1, 1 and
         * 3.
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
         * Samples steps + 1 points along the straight line from from to to, where steps is the
         * larger of |dx| and |dz|. At each point it sets a 7x7 patch at to's Y: Blocks.f_50069_
         * below, and Blocks.f_50016_ at feet level and the cell above. For a gate at (0, 0) and a
         * target at (16, 0), 17 points are sampled. When from equals to, both samples land on the
         * same point.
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
         * Moves a returning actor onto the boundary target that the journey reports and ticks it.
         * If the phase is then arriving, the actor is moved to the sect center and ticked again.
         * The sequence's wait step calls this each tick until the phase reads none.
         */
        private void finishPhysicalReturn(WanderingCultivatorEntity actor) {
            data.tickNpcJourney(actor);
            String phase = data.journeyPhaseForGameTest(
                    sect.id, actor.m_20148_());
            if ("returning".equals(phase)) {
                BlockPos boundary = data.journeyTargetPosForGameTest(
                        sect.id, actor.m_20148_());
                if (boundary == null) {
                    return;
                }
                move(actor, boundary);
                data.tickNpcJourney(actor);
            }
            if ("arriving".equals(data.journeyPhaseForGameTest(
                    sect.id, actor.m_20148_()))) {
                move(actor, center);
                data.tickNpcJourney(actor);
            }
        }

        private void setBlock(BlockPos pos, Block block) {
            setBlock(pos, block.m_49966_());
        }

        private void setBlock(BlockPos pos, BlockState state) {
            setBlock(pos, state, 3);
        }

        /**
         * Every block write first records the cell's current state in the batch snapshot, so
         * restore can put it back.
         */
        private void setBlock(BlockPos pos, BlockState state, int flags) {
            worldSnapshot.capture(level, pos);
            level.m_7731_(pos, state, flags);
        }

        /**
         * Marks the entity with the base fixture tag through the isolation hooks and with the
         * batch tag, and adds it to the list that cleanup and the audit walk.
         */
        private void track(Entity entity) {
            GameTestEntityIsolationHooks.markFixture(helper, entity, FIXTURE_TAG);
            entity.m_20049_(FIXTURE_TAG + ":" + batch);
            entities.add(entity);
        }

        /**
         * Deterministic name-based (version 3) UUID built from the seed, the center's packed long
         * and the label, so the same fixture spawns the same UUIDs on every run and different
         * labels give different ones. For example, seed 1_171_001 and label
         * "stable_fixture_master" hash the string "sect-department:1171001:<packed
         * center>:stable_fixture_master".
         */
        private UUID uuid(String label) {
            String key = "sect-department:" + seed + ":" + center.m_121878_()
                    + ":" + label;
            return UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8));
        }

        /**
         * Removes the task board on every call. The rest runs only on the first call. It clears
         * deferred members, removes each tracked NPC from the roster, discards every tracked
         * entity and retires a matching entity under the same UUID. It then deletes the sect
         * record and restores the shared snapshot if no other active fixture of this level and
         * batch remains. The fixture is marked cleaned and dropped from ACTIVE_FIXTURES, but stays
         * in BATCH_FIXTURE_AUDITS for the batch hook.
         */
        private void cleanup() {
            SectTaskBoardFixture.remove(data, sect, level);
            if (cleaned) {
                return;
            }
            pendingMemberships.clear();
            // Iterates over a copy of the entity list.
            for (Entity entity : List.copyOf(entities)) {
                if (entity instanceof WanderingCultivatorEntity npc) {
                    data.removeNpcMember(npc);
                }
                if (!entity.m_213877_()) {
                    entity.m_146870_();
                }
                // A different object indexed under the same UUID is also retired, but only when it
                // carries this batch's tag and shares one of the tracked entity's
                // "teldavo_gametest:cell:" tags. An entity that merely reuses the UUID is left
                // alone.
                Entity loaded = level.m_8791_(entity.m_20148_());
                if (loaded != null && loaded != entity
                        && loaded.m_19880_().contains(FIXTURE_TAG + ":" + batch)
                        && entity.m_19880_().stream().anyMatch(tag ->
                        tag.startsWith("teldavo_gametest:cell:")
                                && loaded.m_19880_().contains(tag))) {
                    if (loaded instanceof WanderingCultivatorEntity loadedNpc) {
                        data.removeNpcMember(loadedNpc);
                    }
                    loaded.m_146870_();
                }
            }
            data.removeGeneratedSectRecordForGameTest(sect.id);
            // Evaluated while this fixture is still in ACTIVE_FIXTURES, hence the fixture != this
            // filter. Earlier fixtures of the batch leave restoration to the last one, so shared
            // cells are not reset while another fixture still uses them.
            boolean lastInBatch = ACTIVE_FIXTURES.stream().noneMatch(fixture ->
                    fixture != this && fixture.level == level
                            && fixture.batch.equals(batch));
            if (lastInBatch) {
                // After restoring, the snapshot is removed from the map, so a later fixture in the
                // same level and batch starts a fresh snapshot of the world as it is then. The
                // level's entry is dropped when its last batch snapshot goes.
                worldSnapshot.restore(level);
                Map<String, DepartmentWorldSnapshot> snapshots =
                        WORLD_SNAPSHOTS.get(level);
                if (snapshots != null) {
                    snapshots.remove(batch);
                    if (snapshots.isEmpty()) {
                        WORLD_SNAPSHOTS.remove(level);
                    }
                }
            }
            // Set only after all the steps above succeed, so if one of them throws, a later
            // cleanup call runs them again.
            cleaned = true;
            ACTIVE_FIXTURES.remove(this);
        }
    }
}
