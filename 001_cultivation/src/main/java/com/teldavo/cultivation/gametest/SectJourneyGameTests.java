/*
 * Drives the sect journey state machine held in SectSavedData end to end in GameTests. It pairs
 * real WanderingCultivatorEntity bodies, zombies, placed blocks and Forge event listeners with
 * ...ForGameTest seams that force phases, age clocks or read journey state back. Each test builds
 * a JourneyFixture, which flattens the arena, gets a generated sect for its seed and spawns
 * members whose UUIDs derive from that seed. It then walks journeys through begin, ticks and
 * terminal settlement. Spawned entities are kept in the fixture list, in the static
 * TRACKED_ENTITIES set and by FIXTURE_TAG, so per-test cleanup and the batch hooks can remove both
 * the first bodies and any re-materialized copies.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModDimensions;
import com.teldavo.cultivation.registry.ModEntities;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.AfterBatch;
import net.minecraft.gametest.framework.BeforeBatch;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Both annotations are read by Forge's GameTest discovery: the holder namespace registers the
 * tests, and turning off the template prefix lets TEMPLATE name the structure directly. Every test
 * below also names BATCH, which is what ties it to beforeJourneyBatch and afterJourneyBatch.
 */
@PrefixGameTestTemplate(false)
@GameTestHolder("teldavo_cultivation")
public final class SectJourneyGameTests {
    private static final String BATCH = "sectJourneyBatch";
    /**
     * Single structure loaded by every test. JourneyFixture.create rewrites the floor and the air
     * above relative x and z 1..31 of it before any entity is spawned.
     */
    private static final String TEMPLATE = "sect_cleanup_empty";
    /**
     * Tag attached to each entity through GameTestEntityIsolationHooks.markFixture in track.
     * purgeTrackedAndTagged scans the level for it, which catches fixture entities that no longer
     * sit in TRACKED_ENTITIES, for example after a run ended before its cleanup.
     */
    private static final String FIXTURE_TAG = "teldavo_gametest:sect_journey_fixture";
    /**
     * Test-relative heights. The fixture lays Blocks.f_50069_ at FLOOR_Y and clears ENTITY_Y
     * through ENTITY_Y + 7, eight layers, so bodies spawned at ENTITY_Y stand directly on the
     * floor.
     */
    private static final int FLOOR_Y = 2;
    private static final int ENTITY_Y = 3;

    /**
     * Static, so it outlives any single fixture and lets the batch hooks reach entities from tests
     * that never cleaned up. It is a concurrent key set: track adds to it, JourneyFixture.cleanup
     * removes its own entities one by one, and purgeTrackedAndTagged clears it entirely.
     */
    private static final Set<Entity> TRACKED_ENTITIES = ConcurrentHashMap.newKeySet();

    private SectJourneyGameTests() {
    }

    @BeforeBatch(m_177037_ = BATCH)
    public static void beforeJourneyBatch(ServerLevel level) {
        // Removes leftovers of any earlier run before the first journey test. Stale bodies and
        // member records with the same seed-derived UUIDs would otherwise meet the new batch.
        purgeTrackedAndTagged(level);
    }

    @AfterBatch(m_177036_ = BATCH)
    public static void afterJourneyBatch(ServerLevel level) {
        // Same purge after the batch. It catches entities a test left behind when its scheduled
        // callback never reached cleanup.
        purgeTrackedAndTagged(level);
    }

    /**
     * Runs three gather journeys in a row with one elder. A block recorded as player-placed must
     * not be taken, a block whose Forge break event is cancelled must survive, and a natural block
     * must be mined, carried home and committed to the warehouse once. Everything runs
     * synchronously, so a plain finally owns cleanup.
     */
    @GameTest(m_177043_ = BATCH, templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE, m_177042_ = 120, m_177047_ = 2L)
    public static void realGatherNeverDiscardsAndCommitsOnceAtHome(GameTestHelper helper) {
        // The seed fixes both the generated sect and every fixture UUID. Each test passes its own
        // seed, so member UUIDs differ between tests of the batch.
        JourneyFixture fixture = JourneyFixture.create(helper, 1161901L);
        try {
            WanderingCultivatorEntity actor = fixture.member("gather_actor", SectRole.ELDER, fixture.center);
            // The target sits eight blocks out from the center along m_122030_, inside the
            // flattened area. The next three placements put the floor block Blocks.f_50069_ under
            // it and on two of its sides.
            BlockPos artificialOre = fixture.center.m_122030_(8);
            fixture.setBlock(artificialOre, Blocks.f_49996_);
            fixture.setBlock(artificialOre.m_7495_(), Blocks.f_50069_);
            fixture.setBlock(artificialOre.m_122012_(), Blocks.f_50069_);
            fixture.setBlock(artificialOre.m_122019_(), Blocks.f_50069_);
            // Provenance is recorded after placement and before the journey begins. The execution
            // validator therefore sees the block as player-placed on the first tick after the
            // actor is moved beside it.
            fixture.data.recordJourneyPlayerPlacedBlock(artificialOre, Blocks.f_49996_.m_49966_());
            helper.m_246336_(fixture.data.beginJourneyForGameTest(fixture.level, fixture.sect.id, actor.m_20148_(),
                            SectSavedData.JourneyKind.GATHER, new ItemStack(Items.f_151050_)),
                    "The artificial-resource rejection preflight must begin a journey");
            // The target id is null because a block objective has no entity. Setting the target
            // here pins the journey to this exact block instead of letting the scanner choose.
            helper.m_246336_(fixture.data.setJourneyExecutionTargetForGameTest(fixture.sect.id, actor.m_20148_(),
                            artificialOre, null),
                    "The placed ore must enter the production execution validator");
            move(actor, artificialOre.m_122024_());
            // Only one tick runs here, against thirty for the other two blocks, so this check
            // covers just the first adjacent tick.
            fixture.data.tickNpcJourney(actor);
            helper.m_246336_(fixture.level.m_8055_(artificialOre).m_60713_(Blocks.f_49996_),
                    "EntityPlaceEvent provenance must forbid harvesting an artificial ore display");
            // Each rejected phase forces RETURNING with a reason and then runs
            // finishPhysicalReturn, which leaves the phase at none. The next
            // beginJourneyForGameTest for the same actor therefore starts from a settled state.
            helper.m_246336_(fixture.data.forceJourneyReturnForGameTest(fixture.level, fixture.sect.id,
                            actor.m_20148_(), "protected"),
                    "Rejected artificial cargo must still return through the common terminal");
            fixture.finishPhysicalReturn(actor);
            // Forgetting the provenance record and clearing the block keeps neither around for the
            // third phase, whose scanner check expects to lock the block at center + 14 rather
            // than this one.
            fixture.data.forgetJourneyPlayerPlacedBlock(artificialOre);
            fixture.setBlock(artificialOre, Blocks.f_50016_);

            BlockPos protectedOre = fixture.center.m_122030_(11);
            fixture.setBlock(protectedOre, Blocks.f_49996_);
            fixture.setBlock(protectedOre.m_7495_(), Blocks.f_50069_);
            fixture.setBlock(protectedOre.m_122012_(), Blocks.f_50069_);
            fixture.setBlock(protectedOre.m_122019_(), Blocks.f_50069_);
            // The second journey repeats the begin and target steps for the block at center + 11.
            // That block has no provenance record, so only the Forge hook can stop the break.
            helper.m_246336_(fixture.data.beginJourneyForGameTest(fixture.level, fixture.sect.id, actor.m_20148_(),
                            SectSavedData.JourneyKind.GATHER, new ItemStack(Items.f_151050_)),
                    "The Forge-protection rejection preflight must begin a journey");
            helper.m_246336_(fixture.data.setJourneyExecutionTargetForGameTest(fixture.sect.id, actor.m_20148_(),
                            protectedOre, null),
                    "The natural ore must reach the real Forge break hook");
            move(actor, protectedOre.m_122024_());
            // The listener cancels only break events for this level and position. Registration
            // lasts just the thirty ticks, and unregistering in finally keeps it off the global
            // Forge bus even if a tick throws, so later tests in the batch see normal break
            // events.
            CancelJourneyBreak rejector = new CancelJourneyBreak(fixture.level, protectedOre);
            MinecraftForge.EVENT_BUS.register(rejector);
            try {
                for (int tick = 0; tick < 30; tick++) {
                    fixture.data.tickNpcJourney(actor);
                }
            } finally {
                MinecraftForge.EVENT_BUS.unregister(rejector);
            }
            // rejected proves the Forge hook was actually reached. Without it, the block could
            // survive simply because the actor never tried to break it.
            helper.m_246336_(rejector.rejected
                            && fixture.level.m_8055_(protectedOre).m_60713_(Blocks.f_49996_),
                    "A cancelled Forge break event must preserve the protected natural block");
            helper.m_246336_(fixture.data.forceJourneyReturnForGameTest(fixture.level, fixture.sect.id,
                            actor.m_20148_(), "protected"),
                    "Protection cancellation must still return the gatherer safely");
            fixture.finishPhysicalReturn(actor);
            // Clearing with Blocks.f_50016_, the same block create fills the air layers with,
            // restores the column for the last phase.
            fixture.setBlock(protectedOre, Blocks.f_50016_);

            BlockPos ore = fixture.center.m_122030_(14);
            fixture.setBlock(ore, Blocks.f_49996_);
            fixture.setBlock(ore.m_7495_(), Blocks.f_50069_);
            fixture.setBlock(ore.m_122012_(), Blocks.f_50069_);
            fixture.setBlock(ore.m_122019_(), Blocks.f_50069_);
            // Baselines are read after both rejected journeys have settled and just before the
            // successful one. The +1 checks below therefore count only what this journey adds.
            int warehouseBefore = fixture.data.warehouseItemCountForGameTest(fixture.sect.id, Items.f_151050_);
            int departedBefore = fixture.data.eventCountForGameTest(fixture.sect.id,
                    SectSavedData.SectEventType.JOURNEY_DEPARTED);
            int completedBefore = fixture.data.eventCountForGameTest(fixture.sect.id,
                    SectSavedData.SectEventType.JOURNEY_COMPLETED);

            // The third begin is the real run. Unlike the two above, its target is left for the
            // scanner rather than set through setJourneyExecutionTargetForGameTest.
            helper.m_246336_(fixture.data.beginJourneyForGameTest(fixture.level, fixture.sect.id, actor.m_20148_(),
                            SectSavedData.JourneyKind.GATHER, new ItemStack(Items.f_151050_)),
                    "A loaded sect NPC must begin the real gather journey");
            helper.m_246336_(fixture.data.journeyPhysicalForGameTest(fixture.sect.id, actor.m_20148_()),
                    "The gatherer must own a physical journey slot");
            // Both the stored ticket flag and the level-checked full window are required here. The
            // same pair is asserted for each admitted traveller in the queue test.
            helper.m_246336_(fixture.data.journeyHasTicketForGameTest(fixture.sect.id, actor.m_20148_())
                            && fixture.data.journeyHasFullTicketWindowForGameTest(fixture.level, fixture.sect.id, actor.m_20148_()),
                    "A physical traveller must own all nine real radius-one Forge tickets");
            // Compared with the baseline taken before this begin, so the departure must be logged
            // at begin time and only once.
            helper.m_246336_(fixture.data.eventCountForGameTest(fixture.sect.id,
                            SectSavedData.SectEventType.JOURNEY_DEPARTED) == departedBefore + 1,
                    "Physical departure must append exactly one dynamic journey log");

            // The gate target is read only after this first tick. The check then requires it to be
            // set before the actor is placed on it.
            fixture.data.tickNpcJourney(actor);
            BlockPos departureGate = fixture.data.journeyTargetPosForGameTest(fixture.sect.id, actor.m_20148_());
            helper.m_246336_(departureGate != null,
                    "DEPARTING must resolve the real sect boundary gate");
            move(actor, departureGate);
            // Second tick, with the actor standing on the gate block. The phase string must then
            // read outbound, so the departing body itself crossed.
            fixture.data.tickNpcJourney(actor);
            helper.m_246336_("outbound".equals(fixture.data.journeyPhaseForGameTest(fixture.sect.id,
                            actor.m_20148_())),
                    "The same body must cross DEPARTING into OUTBOUND at the gate");

            // The walkway rewrites floor, feet and head blocks in a 5 by 5 band around each
            // sample, up to its end beside the ore. That band includes the ore's x and z, so the
            // ore and its three supports are placed again right after.
            fixture.prepareFlatWalkway(departureGate, ore.m_122024_());
            fixture.setBlock(ore, Blocks.f_49996_);
            fixture.setBlock(ore.m_7495_(), Blocks.f_50069_);
            fixture.setBlock(ore.m_122012_(), Blocks.f_50069_);
            fixture.setBlock(ore.m_122019_(), Blocks.f_50069_);
            // m_21557_(false) undoes the m_21557_(true) applied in createNpc. Together with
            // m_6853_(true), it sets up the state that the next check reads through m_21525_
            // before the scanner runs.
            actor.m_21557_(false);
            // Starting two blocks away (m_122025_(2)) rather than adjacent means the scanner has
            // to find the block by search.
            move(actor, ore.m_122025_(2));
            actor.m_6853_(true);
            helper.m_246336_(!actor.m_21525_(),
                    "The production gather scanner must run against a live pathfinding NPC");

            // acquireJourneyTargetForGameTest runs the production scanner once. The equality check
            // that follows pins its choice to exactly this position, so picking any other
            // candidate in range fails the test.
            helper.m_246336_(fixture.data.acquireJourneyTargetForGameTest(fixture.level, fixture.sect.id,
                            actor.m_20148_()),
                    "The production OUTBOUND scanner must find a real natural resource");
            helper.m_246336_(ore.equals(fixture.data.journeyTargetPosForGameTest(fixture.sect.id, actor.m_20148_())),
                    "The scanner must reject placed provenance and lock the natural iron ore");
            move(actor, ore.m_122024_());
            // Thirty ticks adjacent to the locked target. Afterwards the block must be gone and
            // the phase must be returning, so breaking the block and switching to RETURNING both
            // have to fit in this window.
            for (int tick = 0; tick < 30; tick++) {
                fixture.data.tickNpcJourney(actor);
            }

            helper.m_246336_(fixture.level.m_8055_(ore).m_60795_(),
                    "Real gathering must destroy the natural iron ore block");
            helper.m_246336_("returning".equals(fixture.data.journeyPhaseForGameTest(fixture.sect.id,
                            actor.m_20148_())),
                    "Collected cargo must send the gatherer into RETURNING");
            helper.m_246336_(actor.m_6084_() && !actor.m_213877_(),
                    "A travelling NPC must never be discarded after real work");

            // finishPhysicalReturn walks the actor through boundary targets to the home and
            // requires phase none. The checks after it read the state left by that single terminal
            // settlement.
            fixture.finishPhysicalReturn(actor);
            helper.m_246336_(actor.m_6084_() && !actor.m_213877_(),
                    "The same entity must remain alive after arriving home");
            // memberOnExpeditionForGameTest reads the durable away flag, which is separate from
            // the phase. Arrival must clear both.
            helper.m_246336_(!fixture.data.memberOnExpeditionForGameTest(fixture.sect.id, actor.m_20148_()),
                    "Arrival must clear the durable expedition state");
            helper.m_246336_(!fixture.data.journeyHasTicketForGameTest(fixture.sect.id, actor.m_20148_()),
                    "Terminal settlement must release the traveller's ticket window");
            // Exactly +1 on the warehouse and on completion events. A second commit of the same
            // cargo would show +2.
            helper.m_246336_(fixture.data.warehouseItemCountForGameTest(fixture.sect.id, Items.f_151050_)
                            == warehouseBefore + 1,
                    "The real iron drop must enter the sect warehouse exactly once");
            helper.m_246336_(fixture.data.eventCountForGameTest(fixture.sect.id,
                            SectSavedData.SectEventType.JOURNEY_COMPLETED) == completedBefore + 1,
                    "Home settlement must append exactly one completion log");
            helper.m_246336_(fixture.data.lastJourneySuccessForGameTest(fixture.sect.id, actor.m_20148_()),
                    "The completed gather journey must persist a success outcome");
            helper.m_177412_();
        } finally {
            fixture.cleanup();
        }
    }

    /**
     * Checks stuck-path recovery on one gather traveller in three stages. A forced observed stall
     * must not move the body, and a forced stall next to a hazard block must not move it either.
     * After the hazard is cleared, the same forced stall must push the body a bounded distance and
     * record recovery bit 1. All assertions run in one delayed callback.
     */
    @GameTest(m_177043_ = BATCH, templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE, m_177042_ = 700, m_177047_ = 2L)
    public static void stuckThirtySecondsUsesMicroTeleportRecoveryBitOne(GameTestHelper helper) {
        JourneyFixture fixture = JourneyFixture.create(helper, 1161902L);
        try {
            fixture.seedStableMaster();
            WanderingCultivatorEntity actor = fixture.member("stuck_actor", SectRole.ELDER, fixture.center);
            helper.m_246336_(fixture.data.beginJourneyForGameTest(fixture.level, fixture.sect.id, actor.m_20148_(),
                            SectSavedData.JourneyKind.GATHER, new ItemStack(Items.f_41837_)),
                    "The stuck-path fixture must begin a journey");
            // The callback is timed from the level clock as delay = max(1, 602 - now). With now at
            // 100 the delay is 502 ticks. Once now reaches 601 or later, the delay is clamped to
            // 1.
            long now = fixture.level.m_46467_();
            int delay = (int) Math.max(1L, 602L - now);
            // runDelayed owns cleanup on the normal path. The surrounding catch cleans up only
            // when the synchronous setup throws before or while the callback is scheduled.
            runDelayed(helper, fixture, delay, () -> {
                BlockPos target = fixture.center.m_122030_(12);
                // before is captured once and reused for all three movement checks. The first two
                // ticks must leave the body within 0.01 of it, so the final distance measures only
                // the accepted recovery.
                Vec3 before = actor.m_20182_();
                helper.m_246336_(fixture.data.forceObservedJourneyStuckForGameTest(fixture.level,
                                fixture.sect.id, actor.m_20148_(), target),
                        "The observed-path seam must age the same production progress clock");
                // This tick is where recovery would run. In the observed case it must leave the
                // position untouched.
                fixture.data.tickNpcJourney(actor);
                helper.m_246336_(before.m_82554_(actor.m_20182_()) < 0.01,
                        "A nearby observer must suppress invisible stuck-path teleportation");

                // The hazard goes four blocks from the actor along m_122030_. That is the distance
                // the accepted push is later required to cover (3.5 to 4.25), so the hazard sits
                // where a recovery landing would be tested.
                BlockPos hazard = actor.m_20183_().m_122030_(4);
                fixture.setBlock(hazard, Blocks.f_49991_);
                helper.m_246336_(fixture.data.forceJourneyStuckForGameTest(fixture.level,
                                fixture.sect.id, actor.m_20148_(), target),
                        "The GameTest seam must age the current path beyond thirty seconds");
                fixture.data.tickNpcJourney(actor);
                helper.m_246336_(before.m_82554_(actor.m_20182_()) < 0.01,
                        "The recovery layer must reject a fluid/hazard landing column");

                // The walkway from the actor to six blocks out rewrites floor, feet and head
                // blocks in a 5 by 5 band along that line. This overwrites the hazard four blocks
                // out and leaves a clear landing for the retry.
                fixture.prepareFlatWalkway(actor.m_20183_(), actor.m_20183_().m_122030_(6));
                helper.m_246336_(fixture.data.forceJourneyStuckForGameTest(fixture.level,
                                fixture.sect.id, actor.m_20148_(), target),
                        "Clearing the hazard must allow the same production recovery retry");
                fixture.data.tickNpcJourney(actor);
                // pushed is measured from the starting position. A landing at the block centre
                // four blocks along one axis gives exactly 4.0. The 3.5 to 4.25 window rejects
                // both no movement and a jump of much more than four blocks.
                double pushed = before.m_82554_(actor.m_20182_());
                helper.m_246336_(pushed >= 3.5 && pushed <= 4.25,
                        "Recovery must be a bounded four-block micro teleport, got " + pushed);
                helper.m_246336_(fixture.level.m_6425_(actor.m_20183_()).m_76178_(),
                        "The accepted recovery landing must be fluid-free");
                helper.m_246336_(actor.m_6084_() && !actor.m_213877_(),
                        "Micro teleport recovery must keep the traveller alive");
                // The recovered traveller is sent home through the normal RETURNING path, so
                // terminal settlement writes the outcome whose recovery mask is checked next.
                helper.m_246336_(fixture.data.forceJourneyReturnForGameTest(fixture.level, fixture.sect.id,
                                actor.m_20148_(), "stuck_recovered"),
                        "The recovered traveller must still be able to enter RETURNING");
                fixture.finishPhysicalReturn(actor);
                // Only (mask & 1) is tested, so other bits may also be set without failing this
                // check.
                helper.m_246336_((fixture.data.lastJourneyRecoveryMaskForGameTest(fixture.sect.id, actor.m_20148_()) & 1) != 0,
                        "The completed outcome must persist recovery bit 1");
            });
        } catch (RuntimeException | Error error) {
            fixture.cleanup();
            throw error;
        }
    }

    /**
     * Forces the mission deadline two ticks into the test and expects RETURNING on the next tick.
     * It then clears the return clock so that a RETURNING journey has no started clock, and
     * expects one more tick to restart it. Settlement at home must record recovery bit 2, keep the
     * body and release its window.
     */
    @GameTest(m_177043_ = BATCH, templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE, m_177042_ = 100, m_177047_ = 2L)
    public static void deadlineForcesReturnAndPersistsRecoveryBitTwo(GameTestHelper helper) {
        JourneyFixture fixture = JourneyFixture.create(helper, 1161903L);
        try {
            fixture.seedStableMaster();
            WanderingCultivatorEntity actor = fixture.member("deadline_actor", SectRole.ELDER, fixture.center);
            helper.m_246336_(fixture.data.beginJourneyForGameTest(fixture.level, fixture.sect.id, actor.m_20148_(),
                            SectSavedData.JourneyKind.GATHER, new ItemStack(Items.f_151053_)),
                    "The deadline fixture must begin a journey");
            // Two ticks is the whole delay; runDelayed would raise anything below 1 to 1.
            runDelayed(helper, fixture, 2, () -> {
                helper.m_246336_(fixture.data.forceJourneyDeadlineForGameTest(fixture.level, fixture.sect.id,
                                actor.m_20148_()),
                        "The GameTest seam must expire the mission deadline");
                // A single tick after the forced deadline must already read returning, with no
                // outbound work in between.
                fixture.data.tickNpcJourney(actor);
                helper.m_246336_("returning".equals(fixture.data.journeyPhaseForGameTest(fixture.sect.id,
                                actor.m_20148_())),
                        "An expired deadline must immediately force RETURNING");
                // The clear happens while the phase is already RETURNING. The following tick
                // therefore exercises the path that finds a RETURNING journey without a started
                // clock.
                helper.m_246336_(fixture.data.clearJourneyReturnTimerForGameTest(fixture.sect.id, actor.m_20148_()),
                        "The legacy-migration fixture must clear the historical return clock");
                fixture.data.tickNpcJourney(actor);
                helper.m_246336_(fixture.data.journeyReturnTimerStartedForGameTest(fixture.sect.id, actor.m_20148_()),
                        "A loaded legacy RETURNING journey must defensively start its fallback clock");
                fixture.finishPhysicalReturn(actor);
                // Tested with & 2, so only bit 2 matters here; bits set by other recovery paths do
                // not affect the result.
                helper.m_246336_((fixture.data.lastJourneyRecoveryMaskForGameTest(fixture.sect.id, actor.m_20148_()) & 2) != 0,
                        "The completed outcome must persist recovery bit 2");
                helper.m_246336_(actor.m_6084_() && !actor.m_213877_(),
                        "Deadline failure must return the same NPC instead of deleting it");
                helper.m_246336_(!fixture.data.journeyHasTicketForGameTest(fixture.sect.id, actor.m_20148_()),
                        "Deadline settlement must release the moving ticket window");
            });
        } catch (RuntimeException | Error error) {
            fixture.cleanup();
            throw error;
        }
    }

    /**
     * Exercises the return timeout through the data-layer pass only, without ticking the NPC. One
     * pass must restart a cleared clock and must not settle at once. After the clock is aged by
     * 1205, the next pass must settle the journey to none while the member stays registered.
     */
    @GameTest(m_177043_ = BATCH, templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE, m_177042_ = 100, m_177047_ = 2L)
    public static void returningJourneyTimesOutAndSettlesFromClearedClock(GameTestHelper helper) {
        JourneyFixture fixture = JourneyFixture.create(helper, 1174101L);
        try {
            WanderingCultivatorEntity actor = fixture.member("returning_timeout_actor", SectRole.ELDER, fixture.center);
            // Carve the guaranteed home so the terminal settlement has a refuge.
            helper.m_246336_(fixture.data.carveGuaranteedJourneyHomeForGameTest(fixture.level, fixture.sect.id) != null,
                    "The fixture must guarantee a journey home refuge for the terminal settlement");
            helper.m_246336_(fixture.data.beginJourneyForGameTest(fixture.level, fixture.sect.id, actor.m_20148_(),
                            SectSavedData.JourneyKind.GATHER, new ItemStack(Items.f_151050_)),
                    "The returning-timeout fixture must begin a journey");
            // Forcing RETURNING straight after begin skips the outbound leg entirely. The physical
            // check after it confirms the journey is still physical before the clock is changed.
            helper.m_246336_(fixture.data.forceJourneyReturnForGameTest(fixture.level, fixture.sect.id, actor.m_20148_(), "timeout_probe"),
                    "The fixture must force the journey into RETURNING");
            helper.m_246336_(fixture.data.journeyPhysicalForGameTest(fixture.sect.id, actor.m_20148_()),
                    "The observed traveller must be a physical RETURNING journey in the gametest");
            helper.m_246336_("returning".equals(fixture.data.journeyPhaseForGameTest(fixture.sect.id, actor.m_20148_())),
                    "The traveller must be RETURNING before the timeout probe");
            // Simulate a legacy journey whose return clock was never stamped...
            helper.m_246336_(fixture.data.clearJourneyReturnTimerForGameTest(fixture.sect.id, actor.m_20148_()),
                    "The legacy-migration fixture must clear the historical return clock");
            helper.m_246336_(!fixture.data.journeyReturnTimerStartedForGameTest(fixture.sect.id, actor.m_20148_()),
                    "The return clock must read as unset before the defensive pass");
            // ...then the data-layer pass must re-start the missing clock.
            fixture.data.tickJourneyDataLayerPassForGameTest(fixture.level);
            helper.m_246336_(fixture.data.journeyReturnTimerStartedForGameTest(fixture.sect.id, actor.m_20148_()),
                    "A cleared RETURNING return clock must be defensively re-started by the data-layer pass");
            helper.m_246336_("returning".equals(fixture.data.journeyPhaseForGameTest(fixture.sect.id, actor.m_20148_())),
                    "A freshly re-started return clock must not settle before the timeout elapses");
            // Age the clock past the timeout so the next data-layer pass settles the journey.
            helper.m_246336_(fixture.data.ageJourneyReturnStartForGameTest(fixture.sect.id, actor.m_20148_(), 1205L),
                    "The fixture must age the return clock past the return timeout threshold");
            // Second pass, after aging. The phase must now read none, the same value
            // finishPhysicalReturn requires after terminal settlement.
            fixture.data.tickJourneyDataLayerPassForGameTest(fixture.level);
            helper.m_246336_("none".equals(fixture.data.journeyPhaseForGameTest(fixture.sect.id, actor.m_20148_())),
                    "A timed-out RETURNING journey must terminally settle instead of staying stuck");
            // Timeout settlement brings the traveller home; it must not remove the member.
            helper.m_246336_(fixture.data.isRegisteredNpcMember(fixture.sect.id, actor.m_20148_()),
                    "Timeout settlement brings the traveller home; it must not remove the member");
            helper.m_177412_();
        } finally {
            fixture.cleanup();
        }
    }

    /**
     * Checks sect destruction while one member is away. With the only present defender removed,
     * markDestroyedIfNoNpcMembers must still refuse because the demoted traveller counts.
     * markDestroyedSettlingAwayJourneys must then drop that traveller from the roster, destroy the
     * sect, and return false on a second call.
     */
    @GameTest(m_177043_ = BATCH, templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE, m_177042_ = 100, m_177047_ = 2L)
    public static void strongholdFallSettlesAwayTravellersAndDestroysSect(GameTestHelper helper) {
        JourneyFixture fixture = JourneyFixture.create(helper, 1174102L);
        try {
            WanderingCultivatorEntity defender = fixture.member("stronghold_defender", SectRole.MASTER, fixture.center);
            WanderingCultivatorEntity traveller = fixture.member("stronghold_traveller", SectRole.ELDER, fixture.center.m_122030_(2));
            helper.m_246336_(fixture.data.beginJourneyForGameTest(fixture.level, fixture.sect.id, traveller.m_20148_(),
                            SectSavedData.JourneyKind.GATHER, new ItemStack(Items.f_151050_)),
                    "The traveller must begin a journey");
            helper.m_246336_(fixture.data.forceJourneyReturnForGameTest(fixture.level, fixture.sect.id, traveller.m_20148_(), "away"),
                    "The traveller must be RETURNING (away from the stronghold)");
            // demoteJourneyForGameTest turns the physical journey into a data-layer one. That is
            // the away state the two destruction paths below must handle differently.
            helper.m_246336_(fixture.data.demoteJourneyForGameTest(fixture.level, fixture.sect.id, traveller.m_20148_()),
                    "The away traveller must be a data-layer journey");
            helper.m_246336_(!fixture.data.isSectDestroyed(fixture.sect.id),
                    "The sect must start alive");
            // Kill the last present defender; the away traveller is still counted.
            helper.m_246336_(fixture.data.removeNpcMember(defender), "Killing the last present defender must change sect data");
            // The legacy (non-settling) path must NOT destroy the sect while the away traveller is
            // still counted on the roster.
            helper.m_246336_(!fixture.data.markDestroyedIfNoNpcMembers(fixture.sect.id),
                    "The legacy no-settle path must NOT destroy while an away traveller is still counted");
            helper.m_246336_(!fixture.data.isSectDestroyed(fixture.sect.id),
                    "The sect must remain alive under the legacy no-settle path");
            // The away traveller is still registered, so destruction has NOT been finalized yet.
            helper.m_246336_(fixture.data.isRegisteredNpcMember(fixture.sect.id, traveller.m_20148_()),
                    "The away traveller must still be registered before the stronghold-fall settlement");
            // Stronghold-fall settlement: removes away members, then finalizes destruction.
            helper.m_246336_(fixture.data.markDestroyedSettlingAwayJourneys(fixture.level, fixture.sect.id),
                    "The stronghold-fall path must settle away travellers and destroy the sect");
            helper.m_246336_(fixture.data.isSectDestroyed(fixture.sect.id), "Sect destruction must persist after settling away travellers");
            // The away traveller was settled out of the roster rather than returned home.
            helper.m_246336_(!fixture.data.isRegisteredNpcMember(fixture.sect.id, traveller.m_20148_()),
                    "The away traveller must be settled out of the sect so destruction can finalize");
            // A second settlement attempt on the already-destroyed sect is a no-op.
            helper.m_246336_(!fixture.data.markDestroyedSettlingAwayJourneys(fixture.level, fixture.sect.id),
                    "Sect destruction must only trigger once");
            helper.m_177412_();
        } finally {
            fixture.cleanup();
        }
    }

    /**
     * Checks task pruning by issuer. A task from a registered member survives
     * pruneOrphanedIssuerTasksForGameTest, which returns false when nothing is removed. After only
     * the member record is dropped, the next prune removes the task and returns true.
     */
    @GameTest(m_177043_ = BATCH, templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE, m_177042_ = 100, m_177047_ = 2L)
    public static void orphanedIssuerTasksArePrunedButLiveOnesAreKept(GameTestHelper helper) {
        JourneyFixture fixture = JourneyFixture.create(helper, 1174103L);
        try {
            WanderingCultivatorEntity issuer = fixture.member("task_issuer", SectRole.ELDER, fixture.center);
            // The task asks for a stack of four Items.f_151050_. The count checks below look only
            // at how many tasks the sect holds, not at the stack size.
            helper.m_246336_(fixture.data.addNpcIssuerTaskForGameTest(fixture.sect.id, issuer, new ItemStack(Items.f_151050_, 4)),
                    "The fixture must register an NPC issuer task");
            helper.m_246336_(fixture.data.taskCountForGameTest(fixture.sect.id) == 1, "The sect must hold exactly the one issued task");
            // A live (present) issuer's task must NOT be pruned.
            helper.m_246336_(!fixture.data.pruneOrphanedIssuerTasksForGameTest(fixture.sect.id),
                    "A task whose issuer is still a member must never be pruned");
            helper.m_246336_(fixture.data.taskCountForGameTest(fixture.sect.id) == 1, "The live issuer's task must survive pruning");
            // Orphan the issuer (drop their member record WITHOUT dropping their task), then verify
            // the prune removes the stranded task.
            helper.m_246336_(fixture.data.removeMemberRecordOnlyForGameTest(fixture.sect.id, issuer.m_20148_()),
                    "The fixture must remove only the issuer member record");
            helper.m_246336_(fixture.data.taskCountForGameTest(fixture.sect.id) == 1,
                    "The orphaned task must linger until the prune runs (the bloat we are fixing)");
            helper.m_246336_(fixture.data.pruneOrphanedIssuerTasksForGameTest(fixture.sect.id),
                    "The orphaned issuer task must be pruned once its issuer is gone");
            helper.m_246336_(fixture.data.taskCountForGameTest(fixture.sect.id) == 0,
                    "Pruning must remove the orphaned issuer task to stop unbounded growth");
            helper.m_177412_();
        } finally {
            fixture.cleanup();
        }
    }

    /**
     * Round-trips an active journey through SavedData serialization, carves the emergency home,
     * then unloads the body and waits 220 ticks for the missing-entity path to settle the journey
     * on its own. Settlement must commit the cargo and one completion event once, set recovery bit
     * 4, free the window and re-materialize the member near home. A second data-layer settle must
     * then change nothing.
     */
    @GameTest(m_177043_ = BATCH, templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE, m_177042_ = 260, m_177047_ = 2L)
    public static void dataLayerFallbackSettlesOnceWithRecoveryBitFour(GameTestHelper helper) {
        JourneyFixture fixture = JourneyFixture.create(helper, 1161904L);
        try {
            fixture.seedStableMaster();
            WanderingCultivatorEntity actor = fixture.member("fallback_actor", SectRole.ELDER, fixture.center);
            int warehouseBefore = fixture.data.warehouseItemCountForGameTest(fixture.sect.id, Items.f_151051_);
            int completedBefore = fixture.data.eventCountForGameTest(fixture.sect.id,
                    SectSavedData.SectEventType.JOURNEY_COMPLETED);
            helper.m_246336_(fixture.data.beginJourneyForGameTest(fixture.level, fixture.sect.id, actor.m_20148_(),
                            SectSavedData.JourneyKind.GATHER, new ItemStack(Items.f_151051_)),
                    "The data fallback fixture must begin a journey");
            // Six blocks out, with a UUID from the fixture's own uuid(label). Both values are
            // deterministic, so they can be compared exactly after the round trip.
            BlockPos persistedTarget = fixture.center.m_122030_(6);
            UUID persistedTargetId = fixture.uuid("fallback_persisted_target");
            helper.m_246336_(fixture.data.setJourneyExecutionTargetForGameTest(fixture.sect.id,
                            actor.m_20148_(), persistedTarget, persistedTargetId),
                    "The active journey must carry a deterministic persisted objective");
            // One cargo item is added through the seam so the fallback has something to commit.
            // The round trip expects a cargo count of 1, and the warehouse later expects +1.
            fixture.data.addJourneyCargoForGameTest(fixture.sect.id, actor.m_20148_(), new ItemStack(Items.f_151051_));
            helper.m_246336_(fixture.data.journeyPhysicalForGameTest(fixture.sect.id, actor.m_20148_()),
                    "The missing-entity insurance must begin from a physical journey");
            // Captured after begin has logged its departure, so the loaded copy must report
            // exactly this count, not one more.
            int departuresAfterBegin = fixture.data.eventCountForGameTest(fixture.sect.id,
                    SectSavedData.SectEventType.JOURNEY_DEPARTED);

            // m_7176_ writes the live data into a fresh CompoundTag, and load builds a separate
            // SectSavedData from it. roundTripped is only read while fixture.data keeps driving
            // the journey, so these checks compare persisted fields against what begin and the
            // seams wrote.
            SectSavedData roundTripped = SectSavedData.load(fixture.data.m_7176_(new CompoundTag()));
            helper.m_246336_("executing".equals(roundTripped.journeyPhaseForGameTest(fixture.sect.id, actor.m_20148_()))
                            && "gather".equals(roundTripped.journeyKindForGameTest(fixture.sect.id, actor.m_20148_())),
                    "Journey phase and kind must survive an active SavedData round trip");
            helper.m_246336_(persistedTarget.equals(roundTripped.journeyTargetPosForGameTest(fixture.sect.id, actor.m_20148_()))
                            && persistedTargetId.equals(roundTripped.journeyTargetIdForGameTest(fixture.sect.id, actor.m_20148_())),
                    "Objective position and UUID must survive an active SavedData round trip");
            helper.m_246336_(roundTripped.journeyDeadlineForGameTest(fixture.sect.id, actor.m_20148_()) > 0L
                            && roundTripped.journeyCargoCountForGameTest(fixture.sect.id, actor.m_20148_()) == 1
                            && roundTripped.journeyHasActorSnapshotForGameTest(fixture.sect.id, actor.m_20148_())
                            && roundTripped.journeyDepartureLoggedForGameTest(fixture.sect.id, actor.m_20148_()),
                    "Deadline, cargo, exact-body snapshot, and departure de-duplication must persist");
            helper.m_246336_(roundTripped.eventCountForGameTest(fixture.sect.id,
                            SectSavedData.SectEventType.JOURNEY_DEPARTED) == departuresAfterBegin,
                    "Loading an active journey must not append a duplicate departure event");

            // The carve must succeed before the body is unloaded. The throw after a failed check
            // keeps the 3x3 floor loop from dereferencing a null home.
            BlockPos emergencyHome = fixture.data.carveGuaranteedJourneyHomeForGameTest(fixture.level, fixture.sect.id);
            helper.m_246336_(emergencyHome != null,
                    "The final sealed/flooded-column recovery must create a guaranteed refuge");
            if (emergencyHome == null) {
                throw new IllegalStateException("Missing emergency journey home");
            }
            // Offsets -1..1 on x and z at y - 1 cover the nine floor blocks under and around the
            // home; each must be Blocks.f_50222_.
            for (int x = -1; x <= 1; x++) {
                for (int z = -1; z <= 1; z++) {
                    helper.m_246336_(fixture.level.m_8055_(emergencyHome.m_7918_(x, -1, z)).m_60713_(Blocks.f_50222_),
                            "The emergency terminal must own a complete supported 3x3 floor");
                }
            }
            helper.m_246336_(fixture.level.m_8055_(emergencyHome).m_60795_()
                            && fixture.level.m_8055_(emergencyHome.m_7494_()).m_60795_(),
                    "The emergency terminal must leave a clear two-block body column");

            // Removing with UNLOADED_TO_CHUNK takes the body out of the level without a death.
            // This is the missing-entity case the fallback has to cover from data alone.
            actor.m_142687_(Entity.RemovalReason.UNLOADED_TO_CHUNK);
            // Nothing in the test ticks the journey after this point. Settlement must therefore
            // have happened on its own within the 220-tick wait.
            runDelayed(helper, fixture, 220, () -> {
                helper.m_246336_("none".equals(fixture.data.journeyPhaseForGameTest(fixture.sect.id, actor.m_20148_())),
                        "Missing grace expiry must automatically terminally settle the journey");
                int warehouseAfter = fixture.data.warehouseItemCountForGameTest(fixture.sect.id, Items.f_151051_);
                int completedAfter = fixture.data.eventCountForGameTest(fixture.sect.id,
                        SectSavedData.SectEventType.JOURNEY_COMPLETED);
                helper.m_246336_(warehouseAfter == warehouseBefore + 1,
                        "Automatic fallback must commit existing cargo once");
                helper.m_246336_(completedAfter == completedBefore + 1,
                        "Automatic fallback must append one conclusion event");
                helper.m_246336_((fixture.data.lastJourneyRecoveryMaskForGameTest(fixture.sect.id,
                                actor.m_20148_()) & 4) != 0,
                        "Missing-entity fallback must persist recovery bit 4");
                helper.m_246336_(!fixture.data.journeyHasTicketForGameTest(fixture.sect.id, actor.m_20148_()),
                        "Missing-entity terminal recovery must release every moving ticket");
                // The restored entity is looked up by UUID and may be a new instance. adopt
                // registers it so cleanup removes this body as well as the unloaded one.
                Entity restoredRaw = fixture.level.m_8791_(actor.m_20148_());
                helper.m_246336_(restoredRaw instanceof WanderingCultivatorEntity && restoredRaw.m_6084_(),
                        "Data-layer fallback must re-materialize the member alive at home");
                fixture.adopt(restoredRaw);
                helper.m_246336_(restoredRaw.m_20183_().m_123331_(fixture.center) <= 9.0D,
                        "The fallback entity must be restored at its sect home");
                // The replay must return false and leave both counts at their post-fallback
                // values, so settlement happens once per journey rather than once per call.
                helper.m_246336_(!fixture.data.settleJourneyDataLayerForGameTest(fixture.level, fixture.sect.id, actor.m_20148_()),
                        "A settled journey must reject a second terminal commit");
                helper.m_246336_(fixture.data.warehouseItemCountForGameTest(fixture.sect.id, Items.f_151051_) == warehouseAfter,
                        "Idempotent replay must not duplicate warehouse cargo");
                helper.m_246336_(fixture.data.eventCountForGameTest(fixture.sect.id,
                                SectSavedData.SectEventType.JOURNEY_COMPLETED) == completedAfter,
                        "Idempotent replay must not duplicate the completion log");
            });
        } catch (RuntimeException | Error error) {
            fixture.cleanup();
            throw error;
        }
    }

    /**
     * Covers three failure endings. First, a forced target_missing return settles home with no
     * cargo. Second, a physical actor killed at home keeps only a roster entry as a soul. Third, a
     * living actor moved to Difu is killed there. Each must append one JOURNEY_FAILED event, end
     * its journey, release its window and leave no flesh body in the home level.
     */
    @GameTest(m_177043_ = BATCH, templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE, m_177042_ = 100, m_177047_ = 2L)
    public static void noResultFailureStillReturnsHome(GameTestHelper helper) {
        JourneyFixture fixture = JourneyFixture.create(helper, 1161905L);
        try {
            WanderingCultivatorEntity actor = fixture.member("failure_actor", SectRole.ELDER, fixture.center);
            int failedBefore = fixture.data.eventCountForGameTest(fixture.sect.id,
                    SectSavedData.SectEventType.JOURNEY_FAILED);
            int warehouseBefore = fixture.data.warehouseItemCountForGameTest(fixture.sect.id, Items.f_151053_);
            helper.m_246336_(fixture.data.beginJourneyForGameTest(fixture.level, fixture.sect.id, actor.m_20148_(),
                            SectSavedData.JourneyKind.GATHER, new ItemStack(Items.f_151053_)),
                    "The no-result fixture must begin a journey");
            // No cargo is ever added, so settlement has nothing to commit. The checks after it
            // expect a failure outcome carrying the forced reason string.
            helper.m_246336_(fixture.data.forceJourneyReturnForGameTest(fixture.level, fixture.sect.id,
                            actor.m_20148_(), "target_missing"),
                    "A missing target must enter the common RETURNING path");
            fixture.finishPhysicalReturn(actor);
            helper.m_246336_(actor.m_6084_() && !actor.m_213877_(),
                    "A failed mission must still restore the same loaded NPC at home");
            helper.m_246336_(!fixture.data.lastJourneySuccessForGameTest(fixture.sect.id, actor.m_20148_()),
                    "No cargo must persist a failed journey outcome");
            helper.m_246336_("target_missing".equals(fixture.data.lastJourneyOutcomeForGameTest(fixture.sect.id,
                            actor.m_20148_())),
                    "The failure reason must survive terminal settlement");
            helper.m_246336_(fixture.data.warehouseItemCountForGameTest(fixture.sect.id, Items.f_151053_)
                            == warehouseBefore,
                    "A failed mission must not fabricate warehouse cargo");
            helper.m_246336_(fixture.data.eventCountForGameTest(fixture.sect.id,
                            SectSavedData.SectEventType.JOURNEY_FAILED) == failedBefore + 1,
                    "Failure at home must append exactly one failed-journey log");

            // A second member starts a HUNT journey. Its death is driven on the entity itself,
            // with no journey seam, so the journey must end through the entity's own path.
            WanderingCultivatorEntity doomed = fixture.member("journey_actor_soul",
                    SectRole.INNER_DISCIPLE, fixture.center.m_122030_(2));
            UUID doomedId = doomed.m_20148_();
            int actorDeathFailuresBefore = fixture.data.eventCountForGameTest(fixture.sect.id,
                    SectSavedData.SectEventType.JOURNEY_FAILED);
            helper.m_246336_(fixture.data.beginJourneyForGameTest(fixture.level, fixture.sect.id, doomedId,
                            SectSavedData.JourneyKind.HUNT, new ItemStack(Items.f_42583_)),
                    "The actor-death fixture must begin a real physical journey");
            helper.m_246336_(fixture.data.journeyHasTicketForGameTest(fixture.sect.id, doomedId),
                    "The doomed actor must hold a ticket before the production death event");
            // Health goes to zero before m_6667_ is given a damage source from the level's
            // m_269111_. The check right after expects isNpcSoulState and phase none.
            doomed.m_21153_(0.0F);
            doomed.m_6667_(fixture.level.m_269111_().m_269264_());
            helper.m_246336_(doomed.isNpcSoulState()
                            && "none".equals(fixture.data.journeyPhaseForGameTest(fixture.sect.id, doomedId)),
                    "NPC soul conversion must terminally end its own active journey");
            helper.m_246336_(!fixture.data.journeyHasTicketForGameTest(fixture.sect.id, doomedId)
                            && "actor_died".equals(fixture.data.lastJourneyOutcomeForGameTest(fixture.sect.id, doomedId)),
                    "Actor death must release the ticket and persist an actor_died failure");
            helper.m_246336_(fixture.data.eventCountForGameTest(fixture.sect.id,
                            SectSavedData.SectEventType.JOURNEY_FAILED) == actorDeathFailuresBefore + 1,
                    "Actor death must append exactly one truthful journey-failure log");
            // Difu is looked up from the server. The assertion reports a missing level, and the
            // throw keeps the code below from using a null destination.
            ServerLevel difu = fixture.level.m_7654_().m_129880_(ModDimensions.DIFU);
            helper.m_246336_(difu != null, "The durable soul tombstone test requires Difu");
            if (difu == null) {
                throw new IllegalStateException("Missing Difu GameTest level");
            }
            // changeDimensionForSectJourneyRecovery returns the entity now in Difu, which is
            // adopted in case it is a new instance. The begin attempt after it must fail for a
            // soul that is no longer in the sect's level.
            Entity movedSoul = doomed.changeDimensionForSectJourneyRecovery(difu);
            helper.m_246336_(movedSoul instanceof WanderingCultivatorEntity soul
                            && soul.isNpcSoulState() && soul.m_20148_().equals(doomedId),
                    "The exact persistent soul must survive transfer out of the sect dimension");
            fixture.adopt(movedSoul);
            helper.m_246336_(!fixture.data.beginJourneyForGameTest(fixture.level, fixture.sect.id, doomedId,
                            SectSavedData.JourneyKind.GATHER, new ItemStack(Items.f_41837_)),
                    "An unloaded/off-dimension soul tombstone must never dispatch a replacement body");
            helper.m_246336_(fixture.data.hasMemberForGameTest(fixture.sect.id, doomedId)
                            && fixture.level.m_8791_(doomedId) == null,
                    "Soul conversion must retain only its roster tombstone, never home-dimension flesh");

            // The third actor is moved to Difu while still alive and killed there. Its death
            // therefore happens outside the level whose data owns the journey and its window.
            WanderingCultivatorEntity trueDeathActor = fixture.member(
                    "journey_actor_cross_dimension_true_death",
                    SectRole.INNER_DISCIPLE, fixture.center.m_122025_(2));
            UUID trueDeathId = trueDeathActor.m_20148_();
            int trueDeathFailuresBefore = fixture.data.eventCountForGameTest(fixture.sect.id,
                    SectSavedData.SectEventType.JOURNEY_FAILED);
            helper.m_246336_(fixture.data.beginJourneyForGameTest(fixture.level, fixture.sect.id, trueDeathId,
                            SectSavedData.JourneyKind.HUNT, new ItemStack(Items.f_42583_)),
                    "The cross-dimension true-death fixture must begin a physical journey");
            helper.m_246336_(fixture.data.journeyHasTicketForGameTest(fixture.sect.id, trueDeathId),
                    "The cross-dimension actor must own its home-level ticket before drifting");
            // The pattern check here and the throw below both guard the cast. Only a living
            // WanderingCultivatorEntity with the same UUID lets the test continue.
            Entity movedLiving = trueDeathActor.changeDimensionForSectJourneyRecovery(difu);
            helper.m_246336_(movedLiving instanceof WanderingCultivatorEntity
                            && movedLiving.m_6084_() && movedLiving.m_20148_().equals(trueDeathId),
                    "The controlled drift fixture must preserve the exact living actor UUID");
            if (!(movedLiving instanceof WanderingCultivatorEntity difuActor)) {
                throw new IllegalStateException("Journey actor failed to enter Difu");
            }
            fixture.adopt(difuActor);
            difuActor.m_21153_(0.0F);
            difuActor.m_6667_(difu.m_269111_().m_269264_());
            // SectSavedData.tickJourneys receives the whole server, so the pass that notices the
            // death in Difu runs across levels rather than through the dead actor's own journey
            // tick.
            SectSavedData.tickJourneys(fixture.level.m_7654_());
            helper.m_246336_(fixture.data.hasMemberForGameTest(fixture.sect.id, trueDeathId)
                            && difuActor.isNpcSoulState()
                            && "none".equals(fixture.data.journeyPhaseForGameTest(fixture.sect.id, trueDeathId)),
                    "Universal NPC death must retain one soul tombstone while ending the journey");
            helper.m_246336_(!fixture.data.journeyHasTicketForGameTest(fixture.sect.id, trueDeathId),
                    "Cross-dimension soul conversion must release the owning home-level ticket");
            // Both the count and the sect's last failure reason are checked: exactly one new event
            // must exist, and it must name actor_died.
            helper.m_246336_(fixture.data.eventCountForGameTest(fixture.sect.id,
                            SectSavedData.SectEventType.JOURNEY_FAILED) == trueDeathFailuresBefore + 1
                            && "actor_died".equals(fixture.data.lastJourneyFailureReasonForGameTest(fixture.sect.id)),
                    "Cross-dimension soul conversion must append exactly one truthful actor_died event");
            // The replay check and the null home lookup together show that a soul's journey cannot
            // be settled again and that settlement spawns no new body at home.
            helper.m_246336_(!fixture.data.settleJourneyDataLayerForGameTest(fixture.level, fixture.sect.id, trueDeathId)
                            && fixture.level.m_8791_(trueDeathId) == null,
                    "A soul tombstone must reject terminal replay and never respawn flesh");
            helper.m_246336_(difuActor.m_6084_() && !difuActor.m_213877_()
                            && difuActor.isNpcSoulState() && difuActor.m_9236_() == difu
                            && fixture.level.m_8791_(trueDeathId) == null,
                    "Difu must retain exactly the living soul entity, never a duplicate flesh body");
            helper.m_177412_();
        } finally {
            fixture.cleanup();
        }
    }

    /**
     * Starts four INNER_DISCIPLE gather journeys in one sect. Three must be physical travellers
     * with full windows, and one must be QUEUED with none. Settling the first traveller through
     * data must drop the physical count to 2 at once, and within ten ticks the queued one must be
     * promoted so the count is back to 3.
     */
    @GameTest(m_177043_ = BATCH, templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE, m_177042_ = 100, m_177047_ = 2L)
    public static void fourthTravellerQueuesUntilOnePhysicalSlotReleases(GameTestHelper helper) {
        JourneyFixture fixture = JourneyFixture.create(helper, 1161906L);
        try {
            List<WanderingCultivatorEntity> actors = new ArrayList<>();
            // Spawn spots use index % 2 and index / 2 as the x and z offsets. Indices 0 to 3 give
            // (0,0), (1,0), (0,1) and (1,1), four distinct blocks at the center.
            for (int index = 0; index < 4; index++) {
                WanderingCultivatorEntity actor = fixture.member("budget_actor_" + index,
                        SectRole.INNER_DISCIPLE, fixture.center.m_7918_(index % 2, 0, index / 2));
                actors.add(actor);
                helper.m_246336_(fixture.data.beginJourneyForGameTest(fixture.level, fixture.sect.id, actor.m_20148_(),
                                SectSavedData.JourneyKind.GATHER, new ItemStack(Items.f_41837_)),
                        "Budget actor " + index + " must enter the durable journey queue");
            }
            // Order matters: the first three begins take the physical slots, so the fourth, begun
            // last, is the one expected in QUEUED.
            helper.m_246336_(fixture.data.physicalJourneyCountForGameTest(fixture.sect.id) == 3,
                    "Exactly three same-sect travellers may be physical");
            helper.m_246336_(fixture.data.queuedJourneyCountForGameTest(fixture.sect.id) == 1,
                    "The fourth same-sect traveller must remain QUEUED");
            helper.m_246336_("queued".equals(fixture.data.journeyPhaseForGameTest(fixture.sect.id,
                            actors.get(3).m_20148_())),
                    "The fourth member must retain the explicit QUEUED phase");
            for (int index = 0; index < 3; index++) {
                helper.m_246336_(fixture.data.journeyHasTicketForGameTest(fixture.sect.id,
                                        actors.get(index).m_20148_())
                                && fixture.data.journeyHasFullTicketWindowForGameTest(fixture.level,
                                        fixture.sect.id, actors.get(index).m_20148_()),
                        "Each admitted traveller must own all nine real Forge tickets");
            }
            helper.m_246336_(!fixture.data.journeyHasTicketForGameTest(fixture.sect.id, actors.get(3).m_20148_()),
                    "The queued fourth traveller must not allocate any chunk ticket");

            // Cargo is added before the settle, so actor 0 is settled while carrying an item.
            fixture.data.addJourneyCargoForGameTest(fixture.sect.id, actors.get(0).m_20148_(),
                    new ItemStack(Items.f_41837_));
            helper.m_246336_(fixture.data.settleJourneyDataLayerForGameTest(
                            fixture.level, fixture.sect.id, actors.get(0).m_20148_()),
                    "Settling one active traveller must release its physical slot");
            // The count is read right after settlement and before any tick, so it shows the slot
            // freed by settlement itself. Promotion is checked only inside the delayed callback.
            helper.m_246336_(fixture.data.physicalJourneyCountForGameTest(fixture.sect.id) == 2,
                    "The slot must be released before queued promotion");
            helper.m_246336_(!fixture.data.journeyHasTicketForGameTest(fixture.sect.id, actors.get(0).m_20148_()),
                    "Terminal settlement must release the vacated traveller's ticket");
            runDelayed(helper, fixture, 10, () -> {
                helper.m_246336_(fixture.data.journeyPhysicalForGameTest(fixture.sect.id, actors.get(3).m_20148_()),
                        "The fourth traveller must acquire the newly released physical slot");
                helper.m_246336_(fixture.data.physicalJourneyCountForGameTest(fixture.sect.id) == 3,
                        "Promotion must restore, but never exceed, the three-person budget");
                helper.m_246336_(fixture.data.queuedJourneyCountForGameTest(fixture.sect.id) == 0,
                        "No queued traveller should remain after promotion");
                helper.m_246336_(fixture.data.journeyHasTicketForGameTest(fixture.sect.id, actors.get(3).m_20148_()),
                        "The promoted fourth traveller must acquire its moving ticket window");
            });
        } catch (RuntimeException | Error error) {
            fixture.cleanup();
            throw error;
        }
    }

    /**
     * Proves a physical journey can drop to data mode and come back. An already-unloaded member
     * must be refused at begin. A live member's journey is demoted after forced observer loss,
     * advanced in data while unloaded, and re-materialized by the reconciler once observation
     * returns. Phase, departure count and a single loaded body must survive, and the body must
     * reappear within 3 blocks per axis of the saved progress point.
     */
    @GameTest(m_177043_ = BATCH, templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE, m_177042_ = 360, m_177047_ = 2L)
    public static void unloadedJourneyAdvancesInDataAndRehydratesWithoutReset(GameTestHelper helper) {
        JourneyFixture fixture = JourneyFixture.create(helper, 1161907L);
        try {
            fixture.seedStableMaster();
            WanderingCultivatorEntity preDepartureUnloaded = fixture.member("predeparture_unloaded",
                    SectRole.ELDER, fixture.center.m_122020_(3));
            UUID preDepartureId = preDepartureUnloaded.m_20148_();
            int departuresBefore = fixture.data.eventCountForGameTest(fixture.sect.id,
                    SectSavedData.SectEventType.JOURNEY_DEPARTED);
            // The mission preflight snapshots only a live body; an already-unloaded member must not
            // be turned into a phantom, snapshotless journey.
            preDepartureUnloaded.m_142687_(Entity.RemovalReason.UNLOADED_TO_CHUNK);
            // The refused begin happens after the body is already removed. Any away flag or
            // departure event found afterwards would therefore come from the rejected attempt
            // itself.
            helper.m_246336_(!fixture.data.beginJourneyForGameTest(fixture.level, fixture.sect.id, preDepartureId,
                            SectSavedData.JourneyKind.GATHER, new ItemStack(Items.f_41837_)),
                    "An already-unloaded body must not create a snapshotless synthetic journey");
            helper.m_246336_(!fixture.data.memberOnExpeditionForGameTest(fixture.sect.id, preDepartureId)
                            && fixture.data.eventCountForGameTest(fixture.sect.id,
                                    SectSavedData.SectEventType.JOURNEY_DEPARTED) == departuresBefore,
                    "Rejected pre-departure unload must write neither an away flag nor departure log");
            // The real traveller sits at the center, while the refused one was placed at
            // m_122020_(3), so the two bodies never share a spawn block.
            WanderingCultivatorEntity original = fixture.member("unload_actor", SectRole.ELDER, fixture.center);
            UUID memberId = original.m_20148_();
            helper.m_246336_(fixture.data.beginJourneyForGameTest(fixture.level, fixture.sect.id, memberId,
                            SectSavedData.JourneyKind.GATHER, new ItemStack(Items.f_41837_)),
                    "The unload fixture must begin a journey");
            helper.m_246336_(!original.m_6072_(),
                    "ON_JOURNEY must reject portals before they detach the body from SavedData");
            // The forced observer logout only ages a clock. Nothing here demotes directly, so the
            // check ten ticks later shows that the server's own reconciler performed the demotion.
            helper.m_246336_(fixture.data.forceJourneyObserverLogoutForGameTest(fixture.level, fixture.sect.id, memberId),
                    "The production observer-loss clock must be aged beyond its data-mode threshold");
            // helper.m_177306_ is the same scheduling call runDelayed wraps, used directly here so
            // each nested stage can schedule the next. The stages use 10, 110 and 115. Each catch
            // cleans up only when its own stage throws, and the innermost finally owns cleanup on
            // success; cleaned makes repeated calls harmless.
            helper.m_177306_(10L, () -> {
                try {
                    helper.m_246336_(!fixture.data.journeyPhysicalForGameTest(fixture.sect.id, memberId),
                            "The global journey reconciler must demote an unobserved physical body");
                    helper.m_246336_(!fixture.data.journeyHasTicketForGameTest(fixture.sect.id, memberId),
                            "Observer-loss demotion must release the moving chunk ticket");
                    // savedProgress is taken while the journey is demoted and kept for the final
                    // distance check. A null is turned into a throw because the later subtraction
                    // needs the value.
                    BlockPos savedProgress = fixture.data.journeyLastProgressPosForGameTest(fixture.sect.id, memberId);
                    helper.m_246336_(savedProgress != null,
                            "Observer-loss demotion must preserve durable journey progress");
                    if (savedProgress == null) {
                        throw new IllegalStateException("Journey demotion lost its durable progress position");
                    }
                    // The first body is unloaded only after demotion is confirmed. From here on,
                    // the data record carries the journey rather than the entity.
                    original.m_142687_(Entity.RemovalReason.UNLOADED_TO_CHUNK);
                    helper.m_177306_(110L, () -> {
                        try {
                            String phaseBeforeReload = fixture.data.journeyPhaseForGameTest(fixture.sect.id, memberId);
                            helper.m_246336_("outbound".equals(phaseBeforeReload),
                                    "An unloaded DEPARTING journey must advance to OUTBOUND in data state");
                            helper.m_246336_(fixture.data.memberOnExpeditionForGameTest(fixture.sect.id, memberId),
                                    "Data-layer progression must preserve the durable expedition record");
                            // Simulate an observer returning so the production reconciler itself
                            // performs the re-materialization.
                            helper.m_246336_(fixture.data.forceJourneyObserverReturnForGameTest(
                                            fixture.level, fixture.sect.id, memberId),
                                    "Returning observation must release the production rehydrate gate");
                            // The third stage gives the reconciler its own delay after the
                            // observer return, and only then is the UUID looked up.
                            helper.m_177306_(115L, () -> {
                                try {
                                    Entity restoredRaw = fixture.level.m_8791_(memberId);
                                    helper.m_246336_(restoredRaw instanceof WanderingCultivatorEntity,
                                            "The production reconciler must restore the canonical UUID itself");
                                    if (!(restoredRaw instanceof WanderingCultivatorEntity reloaded)) {
                                        throw new IllegalStateException("Journey actor did not re-materialize after observer return");
                                    }
                                    fixture.adopt(reloaded);
                                    helper.m_246336_(fixture.data.journeyPhysicalForGameTest(fixture.sect.id, memberId),
                                            "The production-restored entity must reclaim a physical slot");
                                    helper.m_246336_(fixture.data.journeyHasTicketForGameTest(fixture.sect.id, memberId),
                                            "Re-materialization must reacquire the moving ticket window");
                                    helper.m_246336_(fixture.data.journeyHasFullTicketWindowForGameTest(fixture.level,
                                                    fixture.sect.id, memberId),
                                            "Re-materialization must reacquire the complete 3x3 ticket window");
                                    // phaseBeforeReload was read while the body was unloaded.
                                    // Equality afterwards shows that re-materialization kept the
                                    // data-layer phase instead of restarting the journey.
                                    helper.m_246336_(phaseBeforeReload.equals(fixture.data.journeyPhaseForGameTest(
                                                    fixture.sect.id, memberId)),
                                            "Re-materialization must not reset OUTBOUND to DEPARTING");
                                    helper.m_246336_(reloaded.m_6084_() && !reloaded.m_213877_(),
                                            "The rehydrated NPC must be a live persistent traveller");
                                    // original.m_213877_() confirms the unloaded instance stays
                                    // removed. loadedEntityCountAcrossLevels must find the UUID in
                                    // exactly one level, so no second body exists in another
                                    // dimension.
                                    helper.m_246336_(original.m_213877_()
                                                    && loadedEntityCountAcrossLevels(fixture.level, memberId) == 1,
                                            "Production recovery must leave exactly one loaded UUID body");
                                    BlockPos actualProgress = reloaded.m_20183_();
                                    // Each axis is compared separately against a tolerance of 3.
                                    // For saved (10, 3, 20) and actual (12, 3, 17) the deltas are
                                    // 2, 0 and -3, which pass. A delta of 4 on any axis fails, and
                                    // the message prints both positions.
                                    int deltaX = actualProgress.m_123341_() - savedProgress.m_123341_();
                                    int deltaY = actualProgress.m_123342_() - savedProgress.m_123342_();
                                    int deltaZ = actualProgress.m_123343_() - savedProgress.m_123343_();
                                    helper.m_246336_(Math.abs(deltaX) <= 3
                                                    && Math.abs(deltaY) <= 3
                                                    && Math.abs(deltaZ) <= 3,
                                            "Re-materialization must resume inside the production safe-search "
                                                    + "envelope; saved=" + savedProgress
                                                    + ", actual=" + actualProgress
                                                    + ", delta=(" + deltaX + "," + deltaY + "," + deltaZ + ")");
                                    // This compares against departuresBefore + 1, because the
                                    // rejected pre-departure attempt wrote no departure and only
                                    // the real begin added one.
                                    helper.m_246336_(fixture.data.eventCountForGameTest(fixture.sect.id,
                                                    SectSavedData.SectEventType.JOURNEY_DEPARTED) == departuresBefore + 1,
                                            "Re-materialization must not duplicate the departure log");
                                    helper.m_177412_();
                                } finally {
                                    fixture.cleanup();
                                }
                            });
                        } catch (RuntimeException | Error error2) {
                            fixture.cleanup();
                            throw error2;
                        }
                    });
                } catch (RuntimeException | Error error1) {
                    fixture.cleanup();
                    throw error1;
                }
            });
        } catch (RuntimeException | Error error) {
            fixture.cleanup();
            throw error;
        }
    }

    /**
     * Walks RECRUIT journeys through a sequence of candidate outcomes with one elder. A soul
     * candidate is rejected, and a scanner-locked living candidate is left by an early return.
     * Candidates are killed or unloaded after dialogue. A transfer into Difu is first refused,
     * then accepted and recovered home. Finally, a physical escort enrolls the recruit only when
     * elder and recruit are home together.
     */
    @GameTest(m_177043_ = BATCH, templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE, m_177042_ = 240, m_177047_ = 2L)
    public static void realRecruitTalksFollowsAndJoinsOnlyAtHome(GameTestHelper helper) {
        JourneyFixture fixture = JourneyFixture.create(helper, 1161908L);
        try {
            fixture.seedStableMaster();
            WanderingCultivatorEntity elder = fixture.member("recruit_elder", SectRole.ELDER, fixture.center);
            BlockPos meeting = fixture.center.m_122030_(8);
            // candidate and soulCandidate are both sectless wanderers, three blocks apart. The
            // second is put into soul state at once, so the scanner later has a soul to skip.
            WanderingCultivatorEntity candidate = fixture.wanderer("recruit_candidate", meeting);
            int recruitmentBefore = fixture.data.eventCountForGameTest(fixture.sect.id,
                    SectSavedData.SectEventType.RECRUITMENT);

            WanderingCultivatorEntity soulCandidate = fixture.wanderer("recruit_candidate_preexisting_soul",
                    meeting.m_122020_(3));
            soulCandidate.enterNpcSoulState();
            helper.m_246336_(fixture.data.beginJourneyForGameTest(fixture.level, fixture.sect.id, elder.m_20148_(),
                            SectSavedData.JourneyKind.RECRUIT, ItemStack.f_41583_),
                    "The soul-rejection preflight must begin a recruitment journey");
            helper.m_246336_(fixture.data.setJourneyExecutionTargetForGameTest(fixture.sect.id, elder.m_20148_(),
                            soulCandidate.m_20183_(), soulCandidate.m_20148_()),
                    "The execution validator must receive the pre-existing soul UUID");
            move(elder, soulCandidate.m_20183_().m_122024_());
            fixture.data.tickNpcJourney(elder);
            // The phase must stay outbound with the target id cleared, so rejection alone does not
            // end the journey. The return below is forced explicitly.
            helper.m_246336_("outbound".equals(fixture.data.journeyPhaseForGameTest(fixture.sect.id, elder.m_20148_()))
                            && fixture.data.journeyTargetIdForGameTest(fixture.sect.id, elder.m_20148_()) == null,
                    "A real NPC soul must be rejected as a recruit and its target cleared");
            helper.m_246336_(!soulCandidate.hasSectMembership()
                            && !fixture.data.hasMemberForGameTest(fixture.sect.id, soulCandidate.m_20148_()),
                    "Recruitment must never reinterpret a persistent soul as living flesh");
            helper.m_246336_(fixture.data.forceJourneyReturnForGameTest(fixture.level, fixture.sect.id,
                            elder.m_20148_(), "recruit_unavailable"),
                    "Soul rejection must still send the elder through the common return terminal");
            fixture.finishPhysicalReturn(elder);

            helper.m_246336_(fixture.data.beginJourneyForGameTest(fixture.level, fixture.sect.id, elder.m_20148_(),
                            SectSavedData.JourneyKind.RECRUIT, ItemStack.f_41583_),
                    "The elder must be able to start the objective-completion preflight");
            // No target is set this time, so the scanner must choose between the soul and the
            // living candidate. The check after it accepts only candidate's UUID.
            helper.m_246336_(fixture.data.acquireJourneyTargetForGameTest(fixture.level, fixture.sect.id, elder.m_20148_()),
                    "The production OUTBOUND scanner must locate a real sectless cultivator");
            helper.m_246336_(candidate.m_20148_().equals(fixture.data.journeyTargetIdForGameTest(fixture.sect.id, elder.m_20148_())),
                    "The scanner must reject the soul and lock the living sectless candidate");
            // Returning before dialogue leaves the objective unfinished. Settlement must then
            // neither enroll the candidate nor record success.
            helper.m_246336_(fixture.data.forceJourneyReturnForGameTest(fixture.level, fixture.sect.id,
                            elder.m_20148_(), "premature_return"),
                    "The preflight must be able to return before dialogue completes");
            fixture.finishPhysicalReturn(elder);
            helper.m_246336_(!candidate.hasSectMembership()
                            && !fixture.data.hasMemberForGameTest(fixture.sect.id, candidate.m_20148_()),
                    "A target UUID without objectiveCompleted must never recruit the candidate");
            helper.m_246336_(!fixture.data.lastJourneySuccessForGameTest(fixture.sect.id, elder.m_20148_()),
                    "Premature return must settle as failure before the real recruitment attempt");

            // A candidate that dies during the escort must remain a soul and never be cloned into
            // a recruit or a successful result.
            helper.m_246336_(fixture.data.beginJourneyForGameTest(fixture.level, fixture.sect.id, elder.m_20148_(),
                            SectSavedData.JourneyKind.RECRUIT, ItemStack.f_41583_),
                    "The death-tombstone fixture must begin a real recruitment journey");
            helper.m_246336_(fixture.data.setJourneyExecutionTargetForGameTest(fixture.sect.id, elder.m_20148_(),
                            meeting, candidate.m_20148_()),
                    "The doomed candidate must become the real dialogue target");
            // Forty ticks beside the meeting point form the dialogue window used by each recruit
            // phase here. The success phase later requires RETURNING after the same count.
            move(elder, meeting.m_122024_());
            for (int tick = 0; tick < 40; tick++) {
                fixture.data.tickNpcJourney(elder);
            }
            // Demotion comes before the death, so the data record already holds the finished
            // escort when the candidate dies. The settlement after the death then has to resolve a
            // recruit who is now a soul.
            helper.m_246336_(fixture.data.demoteJourneyForGameTest(fixture.level, fixture.sect.id, elder.m_20148_()),
                    "Observer loss must capture the completed escort before candidate death");
            UUID deadCandidateId = candidate.m_20148_();
            candidate.m_21153_(0.0F);
            candidate.m_6667_(fixture.level.m_269111_().m_269264_());
            helper.m_246336_(candidate.isNpcSoulState(),
                    "The real candidate death must enter the production NPC soul path");
            helper.m_246336_(fixture.data.settleJourneyDataLayerForGameTest(fixture.level, fixture.sect.id, elder.m_20148_()),
                    "A dead candidate must still let the elder terminally return as failure");
            // The lookup must still return the same candidate object, in soul state, so settlement
            // neither replaced nor revived it.
            Entity possibleResurrection = fixture.level.m_8791_(deadCandidateId);
            helper.m_246336_(possibleResurrection == candidate && candidate.isNpcSoulState(),
                    "A durable death tombstone must preserve the real soul and forbid flesh resurrection");
            helper.m_246336_(!fixture.data.hasMemberForGameTest(fixture.sect.id, deadCandidateId)
                            && !fixture.data.lastJourneySuccessForGameTest(fixture.sect.id, elder.m_20148_()),
                    "Candidate death must never synthesize a recruit or a successful result");

            // An unloaded recruit must likewise never be cloned or respawned as a synthetic member.
            candidate = fixture.wanderer("recruit_candidate_unloaded", meeting);
            // A fresh wanderer with its own label gets a new UUID; the dead candidate keeps its
            // own.
            UUID unloadedCandidateId = candidate.m_20148_();
            helper.m_246336_(fixture.data.beginJourneyForGameTest(fixture.level, fixture.sect.id, elder.m_20148_(),
                            SectSavedData.JourneyKind.RECRUIT, ItemStack.f_41583_),
                    "The unloaded-candidate fixture must begin a real recruitment journey");
            helper.m_246336_(fixture.data.setJourneyExecutionTargetForGameTest(fixture.sect.id, elder.m_20148_(),
                            meeting, unloadedCandidateId),
                    "The unload fixture must retain the real candidate UUID");
            move(elder, meeting.m_122024_());
            for (int tick = 0; tick < 40; tick++) {
                fixture.data.tickNpcJourney(elder);
            }
            helper.m_246336_(fixture.data.demoteJourneyForGameTest(fixture.level, fixture.sect.id, elder.m_20148_()),
                    "Observer loss must persist only the candidate recovery point, not a clone body");
            // The candidate is unloaded after demotion, leaving the elder's data record pointing
            // at a UUID that no longer resolves in the level.
            candidate.m_142687_(Entity.RemovalReason.UNLOADED_TO_CHUNK);
            helper.m_246336_(fixture.data.settleJourneyDataLayerForGameTest(fixture.level, fixture.sect.id, elder.m_20148_()),
                    "A missing exact recruit must let the living elder settle a truthful failure");
            // All three conditions must hold together: no roster entry, no body under that UUID
            // and no success. The unloaded recruit is therefore not rebuilt from stored data.
            helper.m_246336_(!fixture.data.hasMemberForGameTest(fixture.sect.id, unloadedCandidateId)
                            && fixture.level.m_8791_(unloadedCandidateId) == null
                            && !fixture.data.lastJourneySuccessForGameTest(fixture.sect.id, elder.m_20148_()),
                    "An unloaded candidate must never be reconstructed from a flesh snapshot");

            candidate = fixture.wanderer("recruit_candidate_success", meeting);
            // As with the gatherer, m_21557_(false) reverses createNpc's setting on this
            // candidate; the follow candidate later gets the same call.
            candidate.m_21557_(false);
            helper.m_246336_(fixture.data.beginJourneyForGameTest(fixture.level, fixture.sect.id, elder.m_20148_(),
                            SectSavedData.JourneyKind.RECRUIT, ItemStack.f_41583_),
                    "An elder must begin a real recruitment journey");
            helper.m_246336_(fixture.data.setJourneyExecutionTargetForGameTest(fixture.sect.id, elder.m_20148_(),
                            meeting, candidate.m_20148_()),
                    "The loaded sectless cultivator must become the real dialogue target");
            move(elder, meeting.m_122024_());
            for (int tick = 0; tick < 40; tick++) {
                fixture.data.tickNpcJourney(elder);
            }
            // The phase reaches RETURNING while the candidate is still sectless, so finishing
            // dialogue and enrolling are separate steps. Enrollment is expected only at home
            // settlement.
            helper.m_246336_("returning".equals(fixture.data.journeyPhaseForGameTest(fixture.sect.id, elder.m_20148_())),
                    "Forty real dialogue ticks must transition the elder to RETURNING");
            helper.m_246336_(!candidate.hasSectMembership()
                            && !fixture.data.hasMemberForGameTest(fixture.sect.id, candidate.m_20148_()),
                    "Dialogue alone must not enroll the candidate before the escort reaches home");

            ServerLevel difu = fixture.level.m_7654_().m_129880_(ModDimensions.DIFU);
            helper.m_246336_(difu != null, "The cross-dimension escort invariant requires the registered Difu level");
            if (difu == null) {
                throw new IllegalStateException("Missing Difu GameTest level");
            }
            UUID originalCandidateId = candidate.m_20148_();

            // A destination that rejects the exact recruit join must NOT enroll a lookup clone or
            // discard the living NPC. The source entity remains canonical.
            CancelJourneyTransfer transferRejector = new CancelJourneyTransfer(difu, originalCandidateId);
            MinecraftForge.EVENT_BUS.register(transferRejector);
            Entity rejectedTransfer;
            try {
                rejectedTransfer = candidate.changeDimensionForSectJourneyRecovery(difu);
            } finally {
                MinecraftForge.EVENT_BUS.unregister(transferRejector);
            }
            // A refused join must return null, keep the same object alive and unremoved in the
            // home level, and leave nothing under that UUID in Difu.
            helper.m_246336_(transferRejector.rejected && rejectedTransfer == null
                            && candidate.m_6084_() && !candidate.m_213877_()
                            && fixture.level.m_8791_(originalCandidateId) == candidate
                            && difu.m_8791_(originalCandidateId) == null,
                    "A rejected destination join must preserve the canonical source recruit");

            // An accepted transfer moves the exact UUID into Difu without leaving a home copy.
            Entity crossDimensionRaw = candidate.changeDimensionForSectJourneyRecovery(difu);
            helper.m_246336_(crossDimensionRaw instanceof WanderingCultivatorEntity movedCandidate
                            && originalCandidateId.equals(movedCandidate.m_20148_())
                            && movedCandidate.isAddedToWorld()
                            && fixture.level.m_8791_(originalCandidateId) == null,
                    "The exact recruit UUID must enter Difu's entity manager without a home duplicate");
            // Pattern binding, then a throw: the rest of the test keeps using the moved body
            // through this cast.
            if (!(crossDimensionRaw instanceof WanderingCultivatorEntity crossDimensionCandidate)) {
                throw new IllegalStateException("Recruit failed cross-dimension transfer");
            }
            candidate = crossDimensionCandidate;
            fixture.adopt(candidate);

            // Escort ticking must not coordinate-teleport or navigate a living recruit across
            // dimensions before terminal recovery runs.
            Vec3 crossDimensionBefore = candidate.m_20182_();
            fixture.data.tickNpcJourney(elder);
            helper.m_246336_(candidate.m_9236_() == difu
                            && candidate.m_20182_().m_82554_(crossDimensionBefore) < 0.01D,
                    "Escort ticking must not navigate or coordinate-teleport a recruit across dimensions");

            // candidate is reassigned several times in this method, so it is not effectively final
            // and cannot be captured by the lambda. These locals hold its current value and id for
            // the callback.
            UUID crossDimensionCandidateId = candidate.m_20148_();
            WanderingCultivatorEntity driftedCandidate = candidate;
            // After two ticks, the Difu lookup must return this exact object before terminal
            // recovery runs on it.
            helper.m_177306_(2L, () -> {
                try {
                    helper.m_246336_(difu.m_8791_(crossDimensionCandidateId) == driftedCandidate,
                            "The post-teleport ticket must promote the exact Difu UUID into lookup");
                    // Terminal recovery must bring the same living UUID home and enroll it.
                    helper.m_246336_(fixture.data.settleJourneyDataLayerForGameTest(fixture.level, fixture.sect.id, elder.m_20148_()),
                            "The terminal kernel must recover the real cross-dimension recruit and settle once");
                    // Recovery moved the recruit home, and the object found by UUID may be a new
                    // instance. It is adopted and then checked for membership, a roster entry and
                    // absence from Difu.
                    Entity recoveredRaw = fixture.level.m_8791_(crossDimensionCandidateId);
                    helper.m_246336_(recoveredRaw instanceof WanderingCultivatorEntity,
                            "Terminal recovery must return the exact recruit UUID to the home dimension");
                    if (!(recoveredRaw instanceof WanderingCultivatorEntity recoveredCandidate)) {
                        throw new IllegalStateException("Terminal failed to recover cross-dimension recruit");
                    }
                    fixture.adopt(recoveredCandidate);
                    helper.m_246336_(recoveredCandidate.hasSectMembership()
                                    && fixture.sect.id.equals(recoveredCandidate.getSectId())
                                    && fixture.data.hasMemberForGameTest(fixture.sect.id, crossDimensionCandidateId),
                            "Controlled terminal handoff must enroll the same real recruit at home");
                    helper.m_246336_(difu.m_8791_(crossDimensionCandidateId) == null,
                            "Cross-dimension terminal recovery must not leave a duplicate UUID in Difu");
                    // recruitmentBefore + 1 counts this first real recruitment; the later follow
                    // escort must bring the count to + 2.
                    helper.m_246336_(fixture.data.eventCountForGameTest(fixture.sect.id,
                                    SectSavedData.SectEventType.RECRUITMENT) == recruitmentBefore + 1,
                            "Cross-dimension recovery must append exactly one real recruitment log");

                    // Physical following is proven with a second escort after the cross-dimension
                    // candidate has reached a terminal state.
                    WanderingCultivatorEntity followCandidate = fixture.wanderer("recruit_candidate_follow", meeting);
                    followCandidate.m_21557_(false);
                    helper.m_246336_(fixture.data.beginJourneyForGameTest(fixture.level, fixture.sect.id, elder.m_20148_(),
                                    SectSavedData.JourneyKind.RECRUIT, ItemStack.f_41583_),
                            "The elder must begin a second journey for the physical-follow proof");
                    helper.m_246336_(fixture.data.setJourneyExecutionTargetForGameTest(fixture.sect.id, elder.m_20148_(),
                                    meeting, followCandidate.m_20148_()),
                            "The physical-follow proof must use a second real sectless candidate");
                    move(elder, meeting.m_122024_());
                    for (int tick = 0; tick < 40; tick++) {
                        fixture.data.tickNpcJourney(elder);
                    }
                    helper.m_246336_("returning".equals(fixture.data.journeyPhaseForGameTest(fixture.sect.id, elder.m_20148_()))
                                    && !followCandidate.hasSectMembership(),
                            "Dialogue must start RETURNING while the follow candidate remains sectless");

                    // Drive the RETURNING leg through collision-safe boundary targets. Both bodies
                    // stay loaded so recruitment cannot succeed until they arrive together.
                    move(elder, fixture.center);
                    // With the elder placed at home, this tick resolves a return boundary. The
                    // check then requires its m_123331_ from the center to exceed 9.0, so the
                    // return leg does not end at the home directly.
                    fixture.data.tickNpcJourney(elder);
                    BlockPos returnBoundary = fixture.data.journeyTargetPosForGameTest(fixture.sect.id, elder.m_20148_());
                    helper.m_246336_(returnBoundary != null,
                            "RETURNING must resolve a collision-safe sect boundary target");
                    helper.m_246336_(returnBoundary.m_123331_(fixture.center) > 9.0D,
                            "The real return leg must pass through a sect boundary instead of skipping home");

                    // The escort starts six blocks along m_122025_ from the boundary. The walkway
                    // between the two points is built at the boundary's height, giving both bodies
                    // a clear flat path.
                    BlockPos escortStart = returnBoundary.m_122025_(6);
                    fixture.prepareFlatWalkway(escortStart, returnBoundary);
                    // Place both bodies on a flat walkway so the follow path is deterministic.
                    move(elder, returnBoundary);
                    move(followCandidate, escortStart);
                    followCandidate.m_6853_(true);
                    helper.m_246336_(!followCandidate.m_21525_(),
                            "The successful escort candidate must have live pathfinding AI");
                    helper.m_246336_(followCandidate.m_20148_().equals(
                                    fixture.data.journeyTargetIdForGameTest(fixture.sect.id, elder.m_20148_())),
                            "The returning journey must retain the exact dialogue candidate UUID");
                    // The probe shows the walkway admits a path to the elder. m_26573_ is called
                    // before the journey tick, and the message attributes the later m_26572_ check
                    // to navigation issued by that tick.
                    helper.m_246336_(followCandidate.m_21573_().m_5624_(elder, 1.08D),
                            "The deterministic escort platform must admit a real path to the elder");
                    followCandidate.m_21573_().m_26573_();
                    // Re-evaluate the real state machine: it must issue the follow path from the
                    // boundary through ARRIVING without teleporting the candidate into place.
                    fixture.data.tickNpcJourney(elder);
                    helper.m_246336_("arriving".equals(fixture.data.journeyPhaseForGameTest(fixture.sect.id, elder.m_20148_())),
                            "The escort must pass through ARRIVING at the sect boundary");
                    helper.m_246336_(followCandidate.m_21573_().m_26572_(),
                            "The returning candidate must receive a real follow-navigation path to the elder");
                    helper.m_246336_(!followCandidate.hasSectMembership(),
                            "The candidate must remain sectless throughout the return leg");

                    WanderingCultivatorEntity successfulCandidate = followCandidate;
                    // Distance is sampled now and again ten ticks later. It must shrink by more
                    // than 0.2, so the recruit has moved toward the elder rather than standing
                    // still.
                    double followDistanceBefore = successfulCandidate.m_20270_(elder);
                    helper.m_177306_(10L, () -> {
                        try {
                            helper.m_246336_(successfulCandidate.m_20270_(elder) < followDistanceBefore - 0.2D,
                                    "The real recruit must physically follow the elder before home settlement");

                            // Home arrival is a joint precondition: an elder alone at home
                            // must wait, and only the actual recruit may join.
                            move(elder, fixture.center);
                            // With only the elder at home, the phase must stay arriving and the
                            // candidate sectless. The next tick, after the candidate is placed
                            // beside the center, is the one that enrolls.
                            fixture.data.tickNpcJourney(elder);
                            helper.m_246336_("arriving".equals(fixture.data.journeyPhaseForGameTest(fixture.sect.id, elder.m_20148_()))
                                            && !successfulCandidate.hasSectMembership(),
                                    "An elder at home must wait in ARRIVING until the actual recruit arrives");
                            move(successfulCandidate, fixture.center.m_122024_());
                            successfulCandidate.m_6853_(true);
                            fixture.data.tickNpcJourney(elder);
                            helper.m_246336_(successfulCandidate.hasSectMembership()
                                            && fixture.sect.id.equals(successfulCandidate.getSectId()),
                                    "Only joint home arrival may assign the candidate's sect identity");
                            helper.m_246336_(fixture.data.hasMemberForGameTest(
                                            fixture.sect.id, successfulCandidate.m_20148_()),
                                    "Home settlement must add the exact escorted candidate to the roster");
                            // The mentor recorded for the new member must be the elder whose
                            // journey brought it home.
                            helper.m_246336_(elder.m_20148_().equals(fixture.data.memberMentorIdForGameTest(
                                            fixture.sect.id, successfulCandidate.m_20148_())),
                                    "The returning elder must be persisted as the recruit's mentor");
                            helper.m_246336_(successfulCandidate.m_20183_().m_123331_(fixture.center) <= 9.0D,
                                    "The recruited cultivator must be physically placed at the sect home");
                            // +2 over the baseline: one from the cross-dimension recovery and one
                            // from this escort.
                            helper.m_246336_(fixture.data.eventCountForGameTest(fixture.sect.id,
                                            SectSavedData.SectEventType.RECRUITMENT) == recruitmentBefore + 2,
                                    "Each real candidate must append exactly one recruitment log at home");
                            helper.m_246336_(fixture.data.lastJourneySuccessForGameTest(fixture.sect.id, elder.m_20148_()),
                                    "The escort journey must settle as a success");
                            helper.m_177412_();
                        } finally {
                            fixture.cleanup();
                        }
                    });
                } catch (RuntimeException | Error error1) {
                    fixture.cleanup();
                    throw error1;
                }
            });
        } catch (RuntimeException | Error error) {
            fixture.cleanup();
            throw error;
        }
    }

    /**
     * Runs a HUNT journey against a zombie set up with one health and a held item. The scanner
     * must pick it, and one adjacent tick must kill it. Two ticks later the hunter must be in
     * RETURNING or ARRIVING, then settle home with the warehouse up by one and a success outcome.
     */
    @GameTest(m_177043_ = BATCH, templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE, m_177042_ = 120, m_177047_ = 2L)
    public static void realHuntTargetsFightsCollectsDropAndReturns(GameTestHelper helper) {
        JourneyFixture fixture = JourneyFixture.create(helper, 1161909L);
        try {
            WanderingCultivatorEntity hunter = fixture.member("hunt_actor", SectRole.INNER_DISCIPLE, fixture.center);
            BlockPos huntPos = fixture.center.m_122030_(8);
            // fixture.zombie gives the target a seed-derived UUID, so the scanner's choice is
            // compared against a known value.
            Zombie target = fixture.zombie("hunt_target", huntPos);
            // A one-health target with a guaranteed drop keeps the outcome deterministic while still
            // going through the real hunter state machine.
            target.m_21153_(1.0F);
            // The held stack is the same item the hunt requests, and the warehouse baseline is
            // read for that item, so the +1 later comes from this drop.
            target.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42583_));
            target.m_21409_(EquipmentSlot.MAINHAND, 2.0F);
            int warehouseBefore = fixture.data.warehouseItemCountForGameTest(fixture.sect.id, Items.f_42583_);
            helper.m_246336_(fixture.data.beginJourneyForGameTest(fixture.level, fixture.sect.id, hunter.m_20148_(),
                            SectSavedData.JourneyKind.HUNT, new ItemStack(Items.f_42583_)),
                    "The hunter must begin a real hunt journey");
            helper.m_246336_(fixture.data.acquireJourneyTargetForGameTest(fixture.level, fixture.sect.id, hunter.m_20148_()),
                    "The production OUTBOUND scanner must find the real hunt target");
            helper.m_246336_(target.m_20148_().equals(fixture.data.journeyTargetIdForGameTest(
                            fixture.sect.id, hunter.m_20148_())),
                    "The deterministic low-health zombie must become the scanner-selected target");
            move(hunter, huntPos.m_122024_());
            // One tick with the hunter adjacent must be enough, since the target has only one
            // health.
            fixture.data.tickNpcJourney(hunter);
            helper.m_246336_(!target.m_6084_(), "The production hunt tick must perform a real attack and kill the target");

            // The two-tick wait lets the drop exist in the world before the next journey tick,
            // which per the message is the only thing allowed to advance the hunt.
            helper.m_177306_(2L, () -> {
                try {
                    fixture.data.tickNpcJourney(hunter);
                    String huntPhase = fixture.data.journeyPhaseForGameTest(fixture.sect.id, hunter.m_20148_());
                    helper.m_246336_("returning".equals(huntPhase) || "arriving".equals(huntPhase),
                            "Only the post-kill ItemEntity may advance the hunt into its physical return family; phase="
                                    + huntPhase);
                    // finishPhysicalReturn also accepts ARRIVING: its boundary loop runs only for
                    // RETURNING, so a hunter already arriving goes straight to the home step.
                    fixture.finishPhysicalReturn(hunter);
                    helper.m_246336_(hunter.m_6084_() && !hunter.m_213877_(),
                            "The hunter must physically survive and return home");
                    helper.m_246336_(fixture.data.warehouseItemCountForGameTest(fixture.sect.id, Items.f_42583_)
                                    == warehouseBefore + 1,
                            "The collected world drop must enter the warehouse exactly once");
                    helper.m_246336_(fixture.data.lastJourneySuccessForGameTest(fixture.sect.id, hunter.m_20148_()),
                            "The real hunt journey must persist a success outcome");
                    helper.m_177412_();
                } finally {
                    fixture.cleanup();
                }
            });
        } catch (RuntimeException | Error error) {
            fixture.cleanup();
            throw error;
        }
    }

    /**
     * Counts levels, not bodies. Each server level from m_129785_ is asked for the UUID once, so
     * the result ranges from 0 to the number of levels. Null inputs return 0. The rehydration test
     * expects 1, meaning the UUID resolves in one dimension only.
     */
    private static int loadedEntityCountAcrossLevels(ServerLevel source, UUID entityId) {
        if (source == null || entityId == null) {
            return 0;
        }
        int count = 0;
        for (ServerLevel level : source.m_7654_().m_129785_()) {
            if (level.m_8791_(entityId) != null) {
                count++;
            }
        }
        return count;
    }

    /**
     * Wraps helper.m_177306_ and raises the delay to at least 1, so 0 or -5 both become 1.
     * m_177412_ runs only after the assertions return. Cleanup runs in finally whether they pass
     * or throw, so a failed check still removes the fixture's entities before the failure
     * propagates.
     */
    private static void runDelayed(GameTestHelper helper, JourneyFixture fixture, int delay, Runnable assertions) {
        helper.m_177306_(Math.max(1, delay), () -> {
            try {
                assertions.run();
                helper.m_177412_();
            } finally {
                fixture.cleanup();
            }
        });
    }

    /**
     * Places the entity at the horizontal centre of the block (x + 0.5, z + 0.5) and at the
     * block's bottom y, passing its current m_146908_ and m_146909_ back unchanged. For BlockPos
     * (10, 3, -4) the target is (10.5, 3.0, -3.5).
     */
    private static void move(Entity entity, BlockPos pos) {
        entity.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, entity.m_146908_(), entity.m_146909_());
    }

    /**
     * Collects three sources into one ordered set: the tracked instances, whatever the level now
     * returns for their UUIDs (a re-materialized body is a different object), and any entity
     * carrying FIXTURE_TAG. Cultivators lose their member record before removal, entities already
     * removed are skipped, and the static set is cleared last. Only the given level is searched.
     */
    private static void purgeTrackedAndTagged(ServerLevel level) {
        Set<Entity> purge = new LinkedHashSet<>(TRACKED_ENTITIES);
        for (Entity tracked : List.copyOf(TRACKED_ENTITIES)) {
            Entity rehydrated = level.m_8791_(tracked.m_20148_());
            if (rehydrated != null) {
                purge.add(rehydrated);
            }
        }
        level.m_8583_().forEach(levelEntity -> {
            if (levelEntity.m_19880_().contains(FIXTURE_TAG)) {
                purge.add(levelEntity);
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
     * Forge bus listener that cancels the break event for one block in one level and records that
     * it did. The gather test registers it only around its protected-block ticks.
     */
    private static final class CancelJourneyBreak {
        private final ServerLevel level;
        private final BlockPos target;
        private boolean rejected;

        private CancelJourneyBreak(ServerLevel level, BlockPos target) {
            this.level = level;
            // Stores target.m_7949_() rather than the caller's object; matching later uses equals,
            // so it compares coordinates.
            this.target = target.m_7949_();
        }

        @SubscribeEvent
        public void onBreak(BlockEvent.BreakEvent event) {
            // The level is compared by identity and the position by equals; break events anywhere
            // else pass through untouched.
            if (event.getLevel() == level && target.equals(event.getPos())) {
                rejected = true;
                event.setCanceled(true);
            }
        }
    }

    /**
     * Listener that cancels EntityJoinLevelEvent for one UUID joining one destination level. The
     * recruit test uses it to make a transfer into Difu fail, and rejected records that the cancel
     * actually happened.
     */
    private static final class CancelJourneyTransfer {
        private final ServerLevel destination;
        private final java.util.UUID entityId;
        private boolean rejected;

        private CancelJourneyTransfer(ServerLevel destination, java.util.UUID entityId) {
            this.destination = destination;
            this.entityId = entityId;
        }

        @SubscribeEvent
        public void onJoin(EntityJoinLevelEvent event) {
            if (event.getLevel() == destination && entityId.equals(event.getEntity().m_20148_())) {
                rejected = true;
                event.setCanceled(true);
            }
        }
    }

    /**
     * Per-test state: the level, the sect's saved data and record, the arena center and seed, plus
     * the entities this test created or adopted. cleaned makes cleanup run at most once, even when
     * both a callback and an outer catch call it.
     */
    private static final class JourneyFixture {
        private final GameTestHelper helper;
        private final ServerLevel level;
        private final SectSavedData data;
        private final SectSavedData.SectRecord sect;
        private final BlockPos center;
        private final long seed;
        /**
         * Owned by this fixture alone; cleanup walks it, while TRACKED_ENTITIES holds the same
         * entities for the batch hooks.
         */
        private final List<Entity> entities = new ArrayList<>();
        private boolean cleaned;

        private JourneyFixture(GameTestHelper helper, ServerLevel level, SectSavedData data,
                               SectSavedData.SectRecord sect, BlockPos center, long seed) {
            this.helper = helper;
            this.level = level;
            this.data = data;
            this.sect = sect;
            this.center = center;
            this.seed = seed;
        }

        /**
         * Purges any earlier fixture first. Then, for relative x and z 1..31, it places
         * Blocks.f_50069_ at FLOOR_Y and Blocks.f_50016_ from ENTITY_Y to ENTITY_Y + 7, converting
         * each position through m_177449_. The center is relative (8, ENTITY_Y, 8), seven blocks
         * in from the low edge of the cleared area and 23 from the high edge. The sect is
         * generated from the seed around it.
         */
        private static JourneyFixture create(GameTestHelper helper, long seed) {
            GameTestEntityIsolationHooks.purgeFixture(helper);
            ServerLevel level = helper.m_177100_();
            // Flatten the test area: a stone floor with clear air above it.
            for (int x = 1; x <= 31; x++) {
                for (int z = 1; z <= 31; z++) {
                    level.m_7731_(helper.m_177449_(new BlockPos(x, FLOOR_Y, z)), Blocks.f_50069_.m_49966_(), 2);
                    for (int y = ENTITY_Y; y <= ENTITY_Y + 7; y++) {
                        level.m_7731_(helper.m_177449_(new BlockPos(x, y, z)), Blocks.f_50016_.m_49966_(), 2);
                    }
                }
            }
            BlockPos center = helper.m_177449_(new BlockPos(8, ENTITY_Y, 8));
            SectSavedData data = SectSavedData.get(level);
            SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, seed, center, false, 1);
            return new JourneyFixture(helper, level, data, sect, center, seed);
        }

        /**
         * Spawns an NPC and makes it a member on both sides. The entity gets the sect id, name,
         * role and the center as home, and the saved data registers it with the same role and
         * home. Elders get Realm.GOLDEN_CORE; every other role gets Realm.QI_REFINING.
         */
        private WanderingCultivatorEntity member(String label, SectRole role, BlockPos pos) {
            WanderingCultivatorEntity npc = createNpc(label, pos);
            npc.setRealmForGameTest(role == SectRole.ELDER ? Realm.GOLDEN_CORE : Realm.QI_REFINING);
            npc.assignSectMembershipForGameTest(sect.id, sect.name, role, center);
            data.registerNpcMember(npc, sect.id, role, center, null, null, null);
            return npc;
        }

        /**
         * Adds a MASTER member four blocks from the center along m_122025_.
         */
        private void seedStableMaster() {
            member("stable_master", SectRole.MASTER, center.m_122025_(4));
        }

        /**
         * A spawned NPC with only a realm set: no sect membership and no roster entry. This is the
         * sectless candidate the recruit test scans for and escorts.
         */
        private WanderingCultivatorEntity wanderer(String label, BlockPos pos) {
            WanderingCultivatorEntity npc = createNpc(label, pos);
            npc.setRealmForGameTest(Realm.QI_REFINING);
            return npc;
        }

        /**
         * Follows the same steps as createNpc for the hunt target: seed-derived UUID, centred
         * placement, m_21557_(true) and m_20225_(true), tracking, then adding to the level. A null
         * from m_20615_ is reported and then thrown, so nothing uses it.
         */
        private Zombie zombie(String label, BlockPos pos) {
            Zombie zombie = EntityType.f_20501_.m_20615_(level);
            helper.m_246336_(zombie != null, "Expected deterministic hunt zombie to be creatable");
            if (zombie == null) {
                throw new IllegalStateException("Missing zombie entity type");
            }
            zombie.m_20084_(uuid(label));
            move(zombie, pos);
            zombie.m_21557_(true);
            zombie.m_20225_(true);
            // track runs before the level add, so even an entity whose add fails is in cleanup's
            // list.
            track(zombie);
            helper.m_246336_(level.m_7967_(zombie), "The deterministic hunt zombie must enter the level");
            return zombie;
        }

        /**
         * Builds the cultivator from the registered type and sets its UUID from the label before
         * it enters the level. It then places it, applies m_21557_(true) and m_21530_, and tracks
         * it. The UUID has to be set before m_7967_, since the level indexes entities by UUID when
         * they are added.
         */
        private WanderingCultivatorEntity createNpc(String label, BlockPos pos) {
            WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
            helper.m_246336_(npc != null, "Expected journey NPC " + label + " to be creatable");
            if (npc == null) {
                throw new IllegalStateException("Missing wandering cultivator entity type");
            }
            npc.m_20084_(uuid(label));
            move(npc, pos);
            npc.m_21557_(true);
            npc.m_21530_();
            track(npc);
            helper.m_246336_(level.m_7967_(npc), "Journey NPC " + label + " must enter the level");
            return npc;
        }

        /**
         * Registers an entity in all three places the cleanups look: the isolation tag, this
         * fixture's list and the shared static set.
         */
        private void track(Entity entity) {
            GameTestEntityIsolationHooks.markFixture(helper, entity, FIXTURE_TAG);
            entities.add(entity);
            TRACKED_ENTITIES.add(entity);
        }

        /**
         * Used for instances returned or created by the code under test, such as a body moved to
         * Difu or one re-materialized by UUID. Null is ignored, and an entity already in the list
         * is not tracked twice.
         */
        private void adopt(Entity entity) {
            if (entity == null || entities.contains(entity)) {
                return;
            }
            track(entity);
        }

        /**
         * Name-based UUID built from "sect-journey:" + seed + ":" + center.m_121878_() + ":" +
         * label, encoded as UTF-8. The same seed, center and label always give the same UUID, so a
         * rerun recreates identical ids; the purges before each fixture and batch remove leftovers
         * under those ids. Different labels in one test, or different seeds across tests, give
         * different keys.
         */
        private UUID uuid(String label) {
            String key = "sect-journey:" + seed + ":" + center.m_121878_() + ":" + label;
            return UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8));
        }

        /**
         * Writes the block's m_49966_ state with flag 2, the same flag create uses for the arena.
         */
        private void setBlock(BlockPos pos, Block block) {
            level.m_7731_(pos, block.m_49966_(), 2);
        }

        /**
         * Samples the line between the two positions at as many steps as the larger of the x and z
         * distances, rounding each sample. Around each sample it clears a 5 by 5 patch: floor
         * below, air at feet and head height. Height always comes from to. For (0,y,0) to (6,y,3)
         * there are 7 samples; step 3 has progress 0.5 and lands at x 3, z round(1.5) = 2. Equal
         * endpoints still give two samples at the same point.
         */
        private void prepareFlatWalkway(BlockPos from, BlockPos to) {
            int steps = Math.max(Math.abs(to.m_123341_() - from.m_123341_()), Math.abs(to.m_123343_() - from.m_123343_()));
            for (int step = 0; step <= Math.max(1, steps); step++) {
                double progress = step / (double) Math.max(1, steps);
                int x = (int) Math.round(from.m_123341_() + (to.m_123341_() - from.m_123341_()) * progress);
                int z = (int) Math.round(from.m_123343_() + (to.m_123343_() - from.m_123343_()) * progress);
                for (int dx = -2; dx <= 2; dx++) {
                    for (int dz = -2; dz <= 2; dz++) {
                        BlockPos feet = new BlockPos(x + dx, to.m_123342_(), z + dz);
                        setBlock(feet.m_7495_(), Blocks.f_50069_);
                        setBlock(feet, Blocks.f_50016_);
                        setBlock(feet.m_7494_(), Blocks.f_50016_);
                    }
                }
            }
        }

        /**
         * Drives an actor home. From RETURNING it ticks once to resolve a boundary target. Then,
         * up to nine times, it moves the actor one block past the current target toward the center
         * on each axis and ticks, stopping once the phase changes. It then requires ARRIVING,
         * places the actor at the center and requires one tick to settle to none. An actor already
         * arriving skips the loop. Example: boundary x 20 and center x 8 give stepX -1, so the
         * actor lands at x 19.
         */
        private void finishPhysicalReturn(WanderingCultivatorEntity actor) {
            String phase = data.journeyPhaseForGameTest(sect.id, actor.m_20148_());
            if ("returning".equals(phase)) {
                data.tickNpcJourney(actor);
                BlockPos boundary = data.journeyTargetPosForGameTest(sect.id, actor.m_20148_());
                helper.m_246336_(boundary != null,
                        "RETURNING must resolve a collision-safe sect boundary target");
                // Step one block past each refined boundary target toward home until the journey
                // leaves RETURNING, bounded to nine attempts.
                for (int attempt = 0; attempt < 9
                        && "returning".equals(data.journeyPhaseForGameTest(sect.id, actor.m_20148_()));
                        attempt++) {
                    boundary = data.journeyTargetPosForGameTest(sect.id, actor.m_20148_());
                    helper.m_246336_(boundary != null,
                            "RETURNING boundary target must remain available while following refinements");
                    int stepX = Integer.signum(center.m_123341_() - boundary.m_123341_());
                    int stepZ = Integer.signum(center.m_123343_() - boundary.m_123343_());
                    move(actor, boundary.m_7918_(stepX, 0, stepZ));
                    data.tickNpcJourney(actor);
                }
            }
            BlockPos finalTarget = data.journeyTargetPosForGameTest(sect.id, actor.m_20148_());
            helper.m_246336_("arriving".equals(data.journeyPhaseForGameTest(sect.id, actor.m_20148_())),
                    "RETURNING must reach explicit ARRIVING after bounded safe-target refinements; actor="
                            + actor.m_20183_() + ", target=" + finalTarget);
            move(actor, center);
            data.tickNpcJourney(actor);
            helper.m_246336_("none".equals(data.journeyPhaseForGameTest(sect.id, actor.m_20148_())),
                    "Arrival at the member home must run the single terminal settlement");
        }

        /**
         * Removes each fixture entity's member record, discards any entity not yet removed, and
         * drops it from the static set. It then lets GameTestEntityIsolationHooks purge the rest
         * of the fixture. cleaned is set before the loop, so a second call, whether from a
         * callback's finally or an outer catch, returns at once even if the first call threw
         * partway.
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
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }
}
