/*
 * Game tests for time acceleration. They check how the extra-tick allocator FairExtraTickBudget
 * splits whole-body ticks among entities near accelerated sources, and how
 * TimeAccelerationHandler's server-tick and server-stop handlers own one allocator per server.
 * They also check that advanceAcceleratedTicks moves NPC, beast, effect and medicine clocks by
 * arithmetic instead of replaying ticks. Each test opens a Fixture that records every change it
 * makes and undoes it in close(); ACTIVE_FIXTURES lets the after-batch hooks close fixtures a
 * failed test left open. CountingNpc and CountingCow count ticks and hits so results can be
 * compared with exact numbers, often against an oracle body given ordinary calls.
 */
package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.config.ModCommonConfig;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.FoundationDao;
import com.teldavo.cultivation.cultivation.GoldenCoreDao;
import com.teldavo.cultivation.cultivation.Physique;
import com.teldavo.cultivation.cultivation.SpiritRoot;
import com.teldavo.cultivation.cultivation.alchemy.PillTier;
import com.teldavo.cultivation.cultivation.beast.BeastCapability;
import com.teldavo.cultivation.cultivation.beast.BeastCultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.cultivation.trial.HeartDemonTrialProfile;
import com.teldavo.cultivation.entity.QiOrbEntity;
import com.teldavo.cultivation.entity.SeatEntity;
import com.teldavo.cultivation.entity.XuanGuiEntity;
import com.teldavo.cultivation.entity.ai.ResidentGroundPathNavigation;
import com.teldavo.cultivation.entity.npc.NpcCombatChannelController;
import com.teldavo.cultivation.entity.npc.NpcSpellCaster;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.entity.npc.ai.CultivatorRangedKitingGoal;
import com.teldavo.cultivation.event.BeastCultivationHandler;
import com.teldavo.cultivation.event.TimeAccelerationHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModEffects;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.util.FairExtraTickBudget;
import com.teldavo.cultivation.util.TimeAccelerated;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.AfterBatch;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for the time-acceleration entity extra-tick budget, its server
 * lifecycle and the arithmetic clocks of accelerated bodies. Every fixture
 * restores what it changed.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class TimeAccelerationBudgetGameTests {

    /**
     * Tests tagged with BATCH share the sweep in cleanupAbortedAccelerationFixtures; the two
     * End-dimension lifecycle tests use LIFECYCLE_BATCH, whose hook runs the same sweep.
     */
    private static final String BATCH = "timeAccelerationBudgetBatch";
    private static final String LIFECYCLE_BATCH = "timeAccelerationLifecycle1513Batch";
    /**
     * Structure template shared by every test here; any terrain a test needs is written through
     * Fixture.block, which records the prior state first.
     */
    private static final String TEMPLATE = "sect_cleanup_empty";

    /**
     * Fixtures still open, in creation order: each Fixture adds itself in its constructor and
     * removes itself at the end of close(). The list is static and shared by both batches, so a
     * fixture abandoned by a thrown or timed-out test stays reachable until a sweep closes it.
     */
    private static final List<Fixture> ACTIVE_FIXTURES = new ArrayList<>();

    /**
     * Only static tests and helpers live here, so no instance is ever made.
     */
    private TimeAccelerationBudgetGameTests() {
    }

    /** Closes fixtures left open by an aborted test. */
    @AfterBatch(m_177036_ = BATCH)
    public static void cleanupAbortedAccelerationFixtures(ServerLevel ignored) {
        // Iterates a copy because each close() removes its fixture from ACTIVE_FIXTURES during the
        // loop. A failing close does not stop the sweep: the first RuntimeException is kept, later
        // ones are attached to it as suppressed, and it is thrown only after every fixture has
        // been tried. An Error is not caught and leaves the loop at once.
        RuntimeException failure = null;
        for (Fixture fixture : List.copyOf(ACTIVE_FIXTURES)) {
            try {
                fixture.close();
            } catch (RuntimeException ex) {
                if (failure == null) {
                    failure = ex;
                } else {
                    failure.addSuppressed(ex);
                }
            }
        }
        if (failure != null) {
            throw failure;
        }
    }

    /**
     * The lifecycle batch reuses the same sweep, since both batches register into the one
     * ACTIVE_FIXTURES list.
     */
    @AfterBatch(m_177036_ = LIFECYCLE_BATCH)
    public static void cleanupAbortedAccelerationLifecycleFixtures(ServerLevel ignored) {
        cleanupAbortedAccelerationFixtures(ignored);
    }

    /** Sentinel thrown to abort a fixture in the middle of its setup. */
    private static final class FixtureAbort extends RuntimeException {
    }

    /**
     * Opens a fixture, gives it an NPC, a seated 100x source, a changed block and a game time
     * moved 200 ticks ahead, then throws FixtureAbort inside try-with-resources. The resource
     * statement closes the fixture before the catch block runs, so the catch inspects the already
     * restored world. If close() itself had thrown, that exception would be attached to the abort
     * as suppressed, which is why the suppressed array must be empty.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 120)
    public static void abortedAccelerationFixtureRestoresEveryOwnedResource(GameTestHelper helper) {
        Fixture fixture = new Fixture(helper);
        // One-element arrays let the catch block read the NPC and player assigned inside the try;
        // plain locals assigned there would not be definitely assigned in the catch.
        CountingNpc[] npc = new CountingNpc[1];
        ServerPlayer[] player = new ServerPlayer[1];
        BlockPos block = helper.m_177449_(new BlockPos(6, 1, 6));
        // Captured before the fixture writes the block, so the catch can compare the restored
        // state with it.
        BlockState before = helper.m_177100_().m_8055_(block);

        try (fixture) {
            npc[0] = fixture.npc(6, 2, 6);
            player[0] = fixture.source(100, 5, 2, 6);
            fixture.block(block, Blocks.f_50074_.m_49966_());
            fixture.gameTime(fixture.savedGameTime + 200L);
            throw new FixtureAbort();
        } catch (FixtureAbort expected) {
            // The abort is intentional: closing must leave no body, riding,
            // active source, changed time or changed terrain behind.
            helper.m_246336_(expected.getSuppressed().length == 0,
                    "The expected abort must not conceal a suppressed cleanup failure");
            helper.m_246336_(npc[0].m_213877_()
                            && !player[0].m_20159_()
                            && !CultivationCapability.get(player[0]).orElseThrow().isTimeAccelerationActive()
                            && helper.m_177100_().m_46467_() == fixture.savedGameTime
                            && helper.m_177100_().m_8055_(block).equals(before)
                            && !ACTIVE_FIXTURES.contains(fixture),
                    "An intentional mid-fixture failure must restore bodies, riding, active source, time and terrain");
        } finally {
            // close() is idempotent, so repeating it here is safe.
            fixture.close();
        }
        helper.m_177412_();
    }

    /**
     * Shows that a stale path toward a chunk that has really unloaded does not reload it when
     * navigation recomputes. The sequence forces both columns and waits until both are resident.
     * It then plants a one-node path toward the target, drops the target's forced ticket and waits
     * for the unload. Finally it moves the recompute throttle back and calls m_26569_. The fixture
     * is closed by the last step, by the catch, or by the task registered with 899, whichever runs
     * first; later calls return at once.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = LIFECYCLE_BATCH, m_177047_ = 2L, m_177042_ = 900)
    public static void genuinelyUnloadedTargetCannotBeReloadedByVanillaRecompute(GameTestHelper helper) {
        // Far-away End chunks keep the home and target columns free of other
        // forced tickets, so the target can really unload.
        ServerLevel level = helper.m_177100_().m_7654_().m_129880_(Level.f_46430_);
        helper.m_246336_(level != null, "The vanilla End level must exist for isolated unload evidence");
        // The two columns lie on the same z and eight chunks (128 blocks) apart in x.
        ChunkPos own = new ChunkPos(5137, -5143);
        ChunkPos target = new ChunkPos(5145, -5143);
        // This fixture works in the End level rather than the helper's level; its origin sits in
        // the home chunk at height 200 and savedGameTime is read from the End level.
        Fixture fixture = new Fixture(helper, level, own.m_151384_(0, 200, 0));

        CountingNpc[] npc = new CountingNpc[1];
        ResidentGroundPathNavigation[] navigation = new ResidentGroundPathNavigation[1];
        BlockPos targetPos = target.m_151384_(8, 200, 8);

        // fixture::close is registered with 899, one below the 900 in the annotation, so a stalled
        // sequence still drops its forced tickets and discards its NPC.
        helper.m_177127_(899L, fixture::close);
        try {
            fixture.force(own);
            fixture.force(target);

            helper.m_177425_()
                    .m_177552_(() -> helper.m_246336_(resident(level, own) && resident(level, target),
                            "Both own and target chunks must really load before the unload transition"))
                    .m_177562_(() -> fixture.guard(() -> {
                        // A mourning performance keeps the NPC busy while a path
                        // toward the loaded target is planted in vanilla's fields.
                        npc[0] = fixture.npc(8, 0, 8);
                        npc[0].m_20242_(true);
                        npc[0].startSectPerformance(SectSavedData.SectPerformanceRequest.of(
                                SectSavedData.SectPerformanceKind.MOURNING, "", npc[0].m_20148_()), null);
                        // The cast assumes the NPC uses ResidentGroundPathNavigation; the planted
                        // fields are declared on PathNavigation, so setMapped names that class as
                        // the owner.
                        navigation[0] = (ResidentGroundPathNavigation) npc[0].m_21573_();
                        // The planted Path holds a single Node at targetPos and is built with
                        // targetPos and true, so navigation holds both a target and a path inside
                        // the still-loaded target column.
                        TimeAccelerationBudgetGameTests.setMapped(PathNavigation.class, "f_26509_",
                                navigation[0], targetPos);
                        TimeAccelerationBudgetGameTests.setMapped(PathNavigation.class, "f_26496_",
                                navigation[0], new Path(List.of(new Node(
                                targetPos.m_123341_(), targetPos.m_123342_(), targetPos.m_123343_())),
                                targetPos, true));
                        helper.m_246336_(navigation[0].m_26567_().equals(targetPos)
                                        && navigation[0].m_26570_() != null,
                                "The actual vanilla navigation must retain the loaded target before its ticket leaves");
                        // Drop the target's forced ticket; the next step waits for
                        // the engine to finish unloading it.
                        level.m_8602_(target.f_45578_, target.f_45579_, false);
                    }))
                    .m_177552_(() -> helper.m_246336_(!resident(level, target) && !level.m_143319_(target.m_45588_()),
                            "The target must complete engine unload, including the entity section/cache"))
                    .m_177562_(() -> fixture.guard(() -> {
                        // Clear only the recompute throttle, so vanilla recompute
                        // runs against the unloaded target.
                        TimeAccelerationBudgetGameTests.setMapped(PathNavigation.class, "f_26507_",
                                navigation[0], level.m_46467_() - 21L);
                        navigation[0].m_26569_();
                        // The throttle field now lies 21 ticks behind the level's game time; after
                        // the call the stale path must be gone and the target column still not
                        // resident, showing recompute did not bring the chunk back.
                        helper.m_246336_(navigation[0].m_26570_() == null
                                        && !resident(level, target),
                                "Vanilla recompute must clear the stale path and leave the genuinely unloaded target cold");
                    }))
                    .m_177562_(fixture::close)
                    .m_177543_();
        } catch (RuntimeException | Error failure) {
            // Failures while building or starting the sequence close the fixture here before
            // rethrowing; steps wrapped in guard close on their own failure, and the 899 task
            // covers the rest.
            fixture.close();
            throw failure;
        }
    }

    /**
     * Drives the installed server-tick and server-stop handlers with sources in
     * two real dimensions.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = LIFECYCLE_BATCH, m_177047_ = 2L, m_177042_ = 900)
    public static void realServerEndSharesTwoDimensionBudgetAndServerStopDropsCredit(GameTestHelper helper) {
        // The proof needs a second real dimension: this fixture holds the End chunk, and
        // runTwoDimensionEnd opens a second fixture in the helper's overworld level.
        ServerLevel end = helper.m_177100_().m_7654_().m_129880_(Level.f_46430_);
        helper.m_246336_(end != null, "The real server must expose its second dimension");
        ChunkPos endChunk = new ChunkPos(5161, -5173);
        Fixture secondaryDimension = new Fixture(helper, end, endChunk.m_151384_(0, 200, 0));

        // Same 899 backstop as the unload test, releasing the forced End chunk if the sequence
        // stalls.
        helper.m_177127_(899L, secondaryDimension::close);
        try {
            // Force an own End chunk and wait until it is fully loaded with
            // ticking entities before running the proof there.
            secondaryDimension.force(endChunk);
            // Waits until the forced chunk is resident, its entities are loaded and the origin
            // passes m_143340_; the message prints each of the three values so a stall shows which
            // one is missing.
            helper.m_177425_()
                    .m_177552_(() -> helper.m_246336_(resident(end, endChunk)
                                    && end.m_143319_(endChunk.m_45588_())
                                    && end.m_143340_(secondaryDimension.origin),
                            "The second-dimension END fixture needs FULL, loaded entities and entity-ticking visibility; full="
                                    + resident(end, endChunk) + ", entitiesLoaded="
                                    + end.m_143319_(endChunk.m_45588_()) + ", entityTicking="
                                    + end.m_143340_(secondaryDimension.origin)))
                    .m_177562_(() -> secondaryDimension.guard(() -> runTwoDimensionEnd(helper, secondaryDimension)))
                    .m_177562_(secondaryDimension::close)
                    .m_177543_();
        } catch (RuntimeException | Error failure) {
            secondaryDimension.close();
            throw failure;
        }
    }

    /**
     * Runs the real TimeAccelerationHandler.onServerTick and onServerStopped with one 100x source
     * and one cow in each of two levels. The fake players join the server's player list, the
     * config caps become a per-entity cap of 3 and a global budget of 4, and the server's
     * ENTITY_BUDGETS entry is replaced by a fresh allocator. One END event must then give each cow
     * 2 extra body ticks. Each change registers its restore action on primaryDimension before it
     * is made.
     */
    private static void runTwoDimensionEnd(GameTestHelper helper, Fixture endDimension) {
        try (Fixture primaryDimension = new Fixture(helper)) {
            MinecraftServer server = primaryDimension.level.m_7654_();
            ServerPlayer overworldPlayer = primaryDimension.source(100, 6, 2, 6);
            ServerPlayer endPlayer = endDimension.source(100, 6, 0, 6);
            CountingCow overworldCow = primaryDimension.cow(5, 2, 6);
            CountingCow endCow = endDimension.cow(5, 0, 6);
            // The End cow stands in open air, so it must not fall away.
            endCow.m_20242_(true);

            helper.m_246336_(overworldPlayer.m_284548_() == primaryDimension.level
                            && endPlayer.m_284548_() == endDimension.level
                            && overworldPlayer.m_284548_() != endPlayer.m_284548_(),
                    "The END probe sources must belong to two different real server dimensions");
            // Checked before any tick, so a wrong count later cannot come from a source or cow
            // that was never eligible.
            assertOnlyEndBudgetCow(helper, overworldPlayer, overworldCow);
            assertOnlyEndBudgetCow(helper, endPlayer, endCow);
            // The server's internal player list is read by reflection and changed in place, so the
            // two fake sources appear in it while the handlers run; a restore action removes them
            // again.
            @SuppressWarnings("unchecked")
            List<ServerPlayer> players = (List<ServerPlayer>) getMapped(PlayerList.class, "f_11196_",
                    server.m_6846_());
            // Refuses to continue while any listed player already has acceleration active, rather
            // than stopping that player's acceleration for the test.
            helper.m_246336_(players.stream().noneMatch(player -> CultivationCapability.get(player)
                            .map(CultivationData::isTimeAccelerationActive).orElse(false)),
                    "An unrelated active source must not be silently suspended for this fixture");
            // The handler's live map is fetched by reflection; whatever allocator the server had
            // before, or the absence of one, is put back by the first restore action.
            Map<MinecraftServer, FairExtraTickBudget> budgets = budgets();
            FairExtraTickBudget original = budgets.get(server);
            primaryDimension.restore.add(() -> {
                if (original == null) {
                    budgets.remove(server);
                } else {
                    budgets.put(server, original);
                }
            });
            // Restore actions run newest first in close(), so the entity sweep registered below
            // runs before these, and the original allocator is put back last.
            primaryDimension.restore.add(() -> {
                players.remove(overworldPlayer);
                players.remove(endPlayer);
            });
            // Both resets are registered before the overrides are written, so a failure between
            // here and the writes still leaves the config cleared.
            primaryDimension.restore.add(() -> ModCommonConfig.overrideForGameTest(
                    ModCommonConfig.TIME_ACCELERATION_ENTITY_EXTRA_TICK_CAP, null));
            primaryDimension.restore.add(() -> ModCommonConfig.overrideForGameTest(
                    ModCommonConfig.TIME_ACCELERATION_GLOBAL_ENTITY_EXTRA_TICK_BUDGET, null));

            // Narrow caps make the shared budget observable; cleanup removes
            // the overrides again.
            ModCommonConfig.overrideForGameTest(
                    ModCommonConfig.TIME_ACCELERATION_ENTITY_EXTRA_TICK_CAP, 3);
            ModCommonConfig.overrideForGameTest(
                    ModCommonConfig.TIME_ACCELERATION_GLOBAL_ENTITY_EXTRA_TICK_BUDGET, 4);
            // A fresh allocator keeps credit left from earlier allocations on this server from
            // skewing the split.
            budgets.put(server, new FairExtraTickBudget());
            players.add(overworldPlayer);
            players.add(endPlayer);
            // Every entity present in either level before the handlers run; the restore action
            // below discards anything not in this list, including entities created during the
            // proof.
            List<Entity> residentBeforeEnd = new ArrayList<>();
            for (ServerLevel level : List.of(primaryDimension.level, endDimension.level)) {
                level.m_8583_().forEach(residentBeforeEnd::add);
            }
            // Discard any entity that appeared in either level during this proof.
            primaryDimension.restore.add(() -> {
                for (ServerLevel level : List.of(primaryDimension.level, endDimension.level)) {
                    List<Entity> current = new ArrayList<>();
                    level.m_8583_().forEach(current::add);
                    for (Entity entity : current) {
                        if (!residentBeforeEnd.contains(entity)) {
                            entity.m_146870_();
                        }
                    }
                }
            });

            // Both events target the same server; START is fired first to show it dispatches
            // nothing, then END does the work.
            TickEvent.ServerTickEvent start =
                    new TickEvent.ServerTickEvent(TickEvent.Phase.START, () -> true, server);
            TickEvent.ServerTickEvent end =
                    new TickEvent.ServerTickEvent(TickEvent.Phase.END, () -> true, server);
            TimeAccelerationHandler.onServerTick(start);
            helper.m_246336_(overworldCow.calls + endCow.calls == 0,
                    "START must not dispatch entity extras");
            TimeAccelerationHandler.onServerTick(end);

            // With a 100x multiplier one END event must add exactly 100 elapsed ticks to each
            // source, proving both were admitted.
            helper.m_246336_(CultivationCapability.get(overworldPlayer).orElseThrow()
                            .getTimeAccelerationElapsedTicks() == 100L
                            && CultivationCapability.get(endPlayer).orElseThrow()
                            .getTimeAccelerationElapsedTicks() == 100L,
                    "The actual END must admit both 100x sources; elapsed first="
                            + CultivationCapability.get(overworldPlayer).orElseThrow()
                                    .getTimeAccelerationElapsedTicks()
                            + ", second=" + CultivationCapability.get(endPlayer).orElseThrow()
                                    .getTimeAccelerationElapsedTicks());
            // Separate budgets of 4 per level would let each cow reach the cap of 3; one budget of
            // 4 shared across both levels gives 2 and 2, which is what must be seen.
            helper.m_246336_(overworldCow.calls == 2 && endCow.calls == 2,
                    "One actual server END allocates a single budget of four across both resident dimensions; actual first="
                            + overworldCow.calls + ", second=" + endCow.calls);
            assertOnlyEndBudgetCow(helper, overworldPlayer, overworldCow);
            assertOnlyEndBudgetCow(helper, endPlayer, endCow);
            // Kept so its identity can be compared after the stop handler runs.
            FairExtraTickBudget allocator = budgets.get(server);
            helper.m_246336_(allocator != null,
                    "The real END must create server-owned fairness credit");

            // Use the stop subscriber itself, not a direct map mutation, then
            // prove the next server tick creates fresh credit.
            TimeAccelerationHandler.onServerStopped(new ServerStoppedEvent(server));
            helper.m_246336_(!budgets.containsKey(server),
                    "The real stop subscriber must drop that server's credit");
            // A second END event after the stop must build a new allocator, shown by reference
            // inequality with the one kept above.
            TimeAccelerationHandler.onServerTick(end);
            helper.m_246336_(budgets.get(server) != allocator,
                    "A later server generation must obtain fresh credit");
        }
    }

    /**
     * Confirms that a source still meets the admission conditions the proof relies on: the two m_
     * flags, canUseTimeAcceleration, multiplier 100, and riding a SeatEntity. It also confirms the
     * cow is tracked by its level under its UUID and outside stopped time. It then checks that the
     * cow is the only entity near the source that could request extra ticks.
     */
    private static void assertOnlyEndBudgetCow(GameTestHelper helper, ServerPlayer player,
                                               CountingCow cow) {
        CultivationData data = CultivationCapability.get(player).orElseThrow();
        helper.m_246336_(!player.m_213877_() && !player.m_21224_()
                        && data.canUseTimeAcceleration()
                        && data.getTimeAccelerationMultiplier() == 100
                        && player.m_20202_() instanceof SeatEntity,
                "The real END source must retain its complete production admission conditions in "
                        + player.m_284548_().m_46472_().m_135782_());
        helper.m_246336_(player.m_284548_().m_8791_(cow.m_20148_()) == cow
                        && !TimeStasisHandler.isEntityStopped(cow),
                "The budget cow must already be tracked and outside stopped time in "
                        + player.m_284548_().m_46472_().m_135782_());
        // Candidates come from the source's box grown by 10.0, kept only if m_20280_ is at most
        // 100.0 and the entity is not a player, removed, a QiOrbEntity, TimeAccelerated, or given
        // beast accelerated progress.
        List<Entity> demand = player.m_284548_().m_6249_(
                (Entity) null, new AABB(player.m_20183_()).m_82400_(10.0),
                entity -> !(entity instanceof Player)
                        && !entity.m_213877_()
                        && entity.m_20280_(player) <= 100.0
                        && !(entity instanceof QiOrbEntity)
                        && !(entity instanceof TimeAccelerated)
                        && BeastCultivationHandler.acceleratedProgress(entity) == null);
        // Exactly one candidate, the cow, must remain; the message lists each candidate's type,
        // position and UUID so an intruder can be identified.
        helper.m_246336_(demand.size() == 1 && demand.get(0) == cow,
                "Exactly the owned cow must request the whole-body budget in "
                        + player.m_284548_().m_46472_().m_135782_() + "; candidates="
                        + demand.stream().map(entity -> EntityType.m_20613_(entity.m_6095_())
                        + "@" + entity.m_20183_() + "#" + entity.m_20148_()).toList());
    }

    /**
     * Reads the private static ENTITY_BUDGETS field with get(null); the result is the handler's
     * own map, so puts and removes here change the handler's state. Reflection failures are
     * rethrown as IllegalStateException.
     */
    @SuppressWarnings("unchecked")
    private static Map<MinecraftServer, FairExtraTickBudget> budgets() {
        try {
            Field field = TimeAccelerationHandler.class.getDeclaredField("ENTITY_BUDGETS");
            field.setAccessible(true);
            return (Map<MinecraftServer, FairExtraTickBudget>) field.get(null);
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException(failure);
        }
    }

    private static Object getMapped(Class<?> owner, String srg, Object target) {
        try {
            return ObfuscationReflectionHelper.findField(owner, srg).get(target);
        } catch (IllegalAccessException failure) {
            throw new IllegalStateException(failure);
        }
    }

    /**
     * Writes a field found the same way; the tests use it to plant PathNavigation state before
     * calling its methods.
     */
    private static void setMapped(Class<?> owner, String srg, Object target, Object value) {
        try {
            ObfuscationReflectionHelper.findField(owner, srg).set(target, value);
        } catch (IllegalAccessException failure) {
            throw new IllegalStateException(failure);
        }
    }

    /**
     * A column counts as resident when m_7131_ on the level's chunk source returns a non-null
     * chunk for its x and z.
     */
    private static boolean resident(ServerLevel level, ChunkPos pos) {
        return level.m_7726_().m_7131_(pos.f_45578_, pos.f_45579_) != null;
    }

    /**
     * Checks that ordinary grounded combat still works in the overworld: a path to a far target,
     * reuse of that path without a new search, one retarget on the next tick, and the kiting goal
     * yielding after forty idle ticks. It ends with an unaccelerated melee hit. That part runs on
     * later server ticks, so the scheduled callbacks take over close() once observationScheduled
     * is true; until then the finally block closes the fixture.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 160)
    public static void normalRunningPathRetargetAndKiteToMeleeRemainLive(GameTestHelper helper) {
        Fixture fixture = new Fixture(helper);
        boolean observationScheduled = false;
        try {
            // Builds a 13 by 11 pad (x 2 to 14, z 2 to 12) with one state at y 1 and another at y
            // 2 to 4: 143 columns, each recording four restore actions, 572 in all.
            for (int x = 2; x <= 14; x++) {
                for (int z = 2; z <= 12; z++) {
                    fixture.block(fixture.origin.m_7918_(x, 1, z), Blocks.f_50069_.m_49966_());
                    for (int y = 2; y <= 4; y++) {
                        fixture.block(fixture.origin.m_7918_(x, y, z), Blocks.f_50016_.m_49966_());
                    }
                }
            }
            // Both zombies stand along +x from the NPC, the far one 10 blocks away and the near
            // one 2.
            CountingNpc npc = fixture.npc(4, 2, 6);
            Zombie far = fixture.enemy(npc, 10);
            Zombie near = fixture.enemy(npc, 2);
            ResidentGroundPathNavigation navigation =
                    (ResidentGroundPathNavigation) npc.m_21573_();
            npc.m_6710_(far);
            helper.m_246336_(navigation.m_5624_(far, 1.0D)
                            && navigation.m_26572_(),
                    "Ordinary grounded combat must obtain a real running path");
            Path farPath = navigation.m_26570_();
            long exactTickSearches = navigation.admittedSearchesForGameTest();

            // Asking again for the same target must reuse the live path.
            helper.m_246336_(navigation.m_6570_(far, 0) == farPath
                            && navigation.admittedSearchesForGameTest() == exactTickSearches,
                    "The running path cache remains usable without charging another search");
            // Advance one real tick and retarget to the near enemy.
            fixture.gameTime(fixture.savedGameTime + 1L);
            npc.m_6710_(near);
            // One game-time step later, switching to the near target may cost at most one search
            // more than the count recorded above.
            helper.m_246336_(navigation.m_5624_(near, 1.0D)
                            && navigation.m_26570_() != null
                            && navigation.m_26570_().m_77403_()
                            && npc.m_142582_(near)
                            && !navigation.m_26567_().equals(farPath.m_77406_())
                            && navigation.admittedSearchesForGameTest() <= exactTickSearches + 1L,
                    "The next real tick may replace a running path with a new target exactly once");

            // A funded Fireball admits the real kiting goal against the far
            // target, which must still yield after forty idle ticks.
            npc.forceLearnSpellForGameTest(Spell.FIREBALL);
            npc.setCombatQiForGameTest(1_000L, 1_000L);
            npc.m_6710_(far);
            navigation.m_26573_();
            CultivatorRangedKitingGoal kite = new CultivatorRangedKitingGoal(npc);
            helper.m_246336_(kite.m_8036_(), "A funded ranged option at distance 10 must admit the real kiting goal");
            kite.m_8056_();
            // Ticks 2 to 41, forty steps, each with the game time moved to savedGameTime plus the
            // step number before the goal ticks.
            for (int tick = 2; tick <= 41; tick++) {
                fixture.gameTime(fixture.savedGameTime + tick);
                kite.m_8037_();
            }
            helper.m_246336_(!kite.m_8045_(),
                    "Forty real idle kiting ticks must still yield MOVE to lower-priority melee");
            kite.m_8041_();

            // Zero Qi is emergency retreat, not the melee control.
            npc.m_6710_(near);
            npc.setCombatQiForGameTest(0L, 15_000L);
            helper.m_246336_(npc.shouldEmergencyRetreatFrom(near),
                    "Zero Qi is the existing priority-1 emergency retreat, not the melee fallback control");
            long fireballCost = NpcSpellCaster.spellCostForCast(npc, Spell.FIREBALL);
            helper.m_246336_(fireballCost > 0L,
                    "The fallback control needs a positively priced ranged spell");
            // Keep the NPC above the emergency floor for the melee observation.
            npc.setCombatQiForGameTest(fireballCost * 2L, fireballCost * 20L);
            npc.m_21153_(npc.m_21233_());
            // Hand the real clock back so the production AI runs unaided.
            fixture.restoreGameTime();
            npc.m_21557_(false);
            // From here the test finishes on later server ticks through the scheduled observation.
            observeOrdinaryDeadBandMeleeUntilHit(fixture, npc, near);
            observationScheduled = true;
        } finally {
            if (!observationScheduled) {
                fixture.close();
            }
        }
    }

    /**
     * Attaches the observation so every CountingNpc aiStep is sampled. It registers a diagnostic
     * failure at 159 that also closes the fixture, then starts polling. The poll and the 159 task
     * both check fixture.closed first, so whichever runs second does nothing.
     */
    private static void observeOrdinaryDeadBandMeleeUntilHit(
            Fixture fixture, CountingNpc npc, Zombie target) {
        OrdinaryMeleeObservation observation =
                new OrdinaryMeleeObservation(npc, target);
        npc.meleeObservation = observation;
        // Fail with a diagnostic just before the 160-tick timeout.
        fixture.helper.m_177127_(159L, () -> {
            if (fixture.closed) {
                return;
            }
            try {
                fixture.helper.m_177284_("Ordinary melee observation did not finish; "
                        + observation.failureState());
            } finally {
                fixture.close();
            }
        });
        pollOrdinaryDeadBandMelee(fixture, observation);
    }

    /**
     * Each poll is registered with delay 1 and re-registers itself until the NPC lands an accepted
     * hit that lowered the target's health or until 80 server ticks have passed. terminal marks
     * the runs that end the test, by success or by any failure, and only those close the fixture;
     * a plain re-registration leaves it open.
     */
    private static void pollOrdinaryDeadBandMelee(
            Fixture fixture, OrdinaryMeleeObservation observation) {
        fixture.helper.m_177306_(1L, () -> {
            if (fixture.closed) {
                return;
            }
            boolean terminal = false;
            try {
                CountingNpc npc = observation.npc;
                Zombie target = observation.target;
                // Server ticks since the observation was built; 0 would mean the poll ran without
                // the server advancing.
                int elapsed = fixture.level.m_7654_().m_129921_()
                        - observation.startServerTick;
                requireOrdinaryMelee(fixture, observation,
                        elapsed > 0 && observation.violation == null,
                        "The real server must advance with one AI step and at most one A* per gameTime");
                boolean localized = observation.acceptedMeleeHits > 0
                        && target.m_21223_() < observation.initialHealth;
                if (localized) {
                    // Success requires that the ordinary selector closed the gap
                    // and the melee call landed without acceleration.
                    requireOrdinaryMelee(fixture, observation,
                            observation.samples > 0
                                    && observation.fullSelectorOpportunities > 0
                                    && npc.m_20270_(target) < observation.initialDistance
                                    && npc.acceleratedTicks == 0,
                            "The ordinary melee goal must actually close the gap and land the hit without acceleration");
                    terminal = true;
                    fixture.helper.m_177412_();
                } else {
                    // Until the hit arrives, 80 server ticks are allowed, half of the 160 in the
                    // annotation, leaving the 159 task as a backstop.
                    requireOrdinaryMelee(fixture, observation, elapsed < 80,
                            "With ranged payment unavailable, ordinary unaccelerated combat must reach and damage its near target");
                    pollOrdinaryDeadBandMelee(fixture, observation);
                }
            } catch (RuntimeException | Error failure) {
                terminal = true;
                throw failure;
            } finally {
                if (terminal) {
                    fixture.close();
                }
            }
        });
    }

    /**
     * Passes the message together with the full observation state to m_177284_ when the condition
     * is false.
     */
    private static void requireOrdinaryMelee(Fixture fixture,
                                             OrdinaryMeleeObservation observation,
                                             boolean condition,
                                             String message) {
        if (!condition) {
            fixture.helper.m_177284_(message + "; " + observation.failureState());
        }
    }

    /**
     * Samples every aiStep of the observed NPC and records the first step that leaves the lane
     * this control tests. That lane requires the same target, pursuit allowed, no emergency
     * retreat and no usable ranged spell; a repeated step at one game time or more than one search
     * in a step also counts. violation keeps only the first breach.
     */
    private static final class OrdinaryMeleeObservation {
        final CountingNpc npc;
        final Zombie target;
        /**
         * Server tick count, target health and distance at construction are the baselines the poll
         * compares against.
         */
        final int startServerTick;
        final float initialHealth;
        final float initialDistance;
        /**
         * Capped at 80 entries, matching the 80-tick window the poll allows.
         */
        final List<String> trace = new ArrayList<>();
        int samples;
        int fullSelectorOpportunities;
        int acceptedMeleeHits;
        /**
         * Starts at Long.MIN_VALUE so the first sampled step can never match a previous game time.
         */
        long lastGameTime = Long.MIN_VALUE;
        long searchesBefore;
        String violation;

        OrdinaryMeleeObservation(CountingNpc npc, Zombie target) {
            this.npc = npc;
            this.target = target;
            startServerTick = npc.m_9236_().m_7654_().m_129921_();
            initialHealth = target.m_21223_();
            initialDistance = npc.m_20270_(target);
        }

        void beforeAiStep() {
            long now = npc.m_9236_().m_46467_();
            // Two aiSteps at one game time would mean an extra step slipped in; only the first
            // such breach is kept.
            if (now == lastGameTime && violation == null) {
                violation = "repeated aiStep at gameTime=" + now;
            }
            lastGameTime = now;
            samples++;
            // Count the ticks on which the goal selector runs its full pass.
            int serverTick = npc.m_9236_().m_7654_().m_129921_();
            // Example: at server tick 101 an NPC with id 7 gives 108, which is even, so that step
            // counts; an entity tick of 1 or less always counts.
            if ((serverTick + npc.m_19879_()) % 2 == 0 || npc.f_19797_ <= 1) {
                fullSelectorOpportunities++;
            }
            if (violation == null
                    && (npc.m_5448_() != target
                            || !npc.canPursueCombatTarget(target)
                            || npc.shouldEmergencyRetreatFrom(target)
                            || NpcSpellCaster.hasUsableRangedCombatSpell(npc, target))) {
                // Record which condition left the lane this control exercises.
                violation = "left the legal non-emergency ranged-payment dead band"
                        + " targetSame=" + (npc.m_5448_() == target)
                        + " canPursue=" + npc.canPursueCombatTarget(target)
                        + " emergency=" + npc.shouldEmergencyRetreatFrom(target)
                        + " usableRanged=" + NpcSpellCaster.hasUsableRangedCombatSpell(npc, target)
                        + " fireballCost=" + NpcSpellCaster.spellCostForCast(npc, Spell.FIREBALL);
            }
            // Taken before super.m_8107_ so afterAiStep can tell how many searches that single
            // step admitted.
            searchesBefore = ((ResidentGroundPathNavigation) npc.m_21573_())
                    .admittedSearchesForGameTest();
        }

        void afterAiStep() {
            long searches = ((ResidentGroundPathNavigation) npc.m_21573_())
                    .admittedSearchesForGameTest();
            // More than one new search between the two snapshots breaks the one-A*-per-step rule
            // and is recorded.
            if (searches > searchesBefore + 1L && violation == null) {
                violation = "more than one A* in an aiStep";
            }
            if (trace.size() < 80) {
                trace.add(ordinaryMeleeState(npc, target));
            }
        }

        /**
         * Current state, counters, first violation and the tick trace, joined into the text every
         * failure message carries.
         */
        String failureState() {
            return ordinaryMeleeState(npc, target)
                    + " samples=" + samples
                    + " fullSelectorOpportunities=" + fullSelectorOpportunities
                    + " acceptedMeleeHits=" + acceptedMeleeHits
                    + " violation=" + violation
                    + " | tick_trace=" + String.join(" ; ", trace);
        }
    }

    /**
     * One diagnostic line of Qi, health, target, distance, movement flags, goals, path and
     * navigation state; a null path prints "null" and counts as not reaching.
     */
    private static String ordinaryMeleeState(CountingNpc npc, Zombie target) {
        Path path = npc.m_21573_().m_26570_();
        return "qi=" + npc.getCurrentQi() + "/" + npc.getMaxQi()
                + " hp=" + npc.m_21223_() + "/" + npc.m_21233_()
                + " targetHealth=" + target.m_21223_()
                + " targetRetained=" + (npc.m_5448_() == target)
                + " distance=" + npc.m_20270_(target)
                + " ground=" + npc.m_20096_()
                + " noGravity=" + npc.m_20068_()
                + " emergency=" + npc.isEmergencyCombatStateActive()
                + " pathRunning=" + npc.m_21573_().m_26572_()
                + " aiSteps=" + npc.aiSteps
                + " serverTick=" + npc.m_9236_().m_7654_().m_129921_()
                + " gameTime=" + npc.m_9236_().m_46467_()
                + " entityTick=" + npc.f_19797_
                + " id=" + npc.m_19879_()
                + " noAi=" + npc.m_21525_()
                + " usingItem=" + npc.m_6117_()
                + " channel=" + npc.isNpcCombatChanneling()
                + " pathDone=" + npc.m_21573_().m_26571_()
                + " pathNodes=" + (path == null ? "null" : path.m_77399_() + "/"
                        + path.m_77398_())
                + " pathReach=" + (path != null && path.m_77403_())
                + " entityTicking="
                + ((ServerLevel) npc.m_9236_()).m_143340_(npc.m_20183_())
                + " watchdog=" + npc.combatNoActionTicksForGameTest()
                + " goals=" + npc.runningGoalsForObservation()
                + " nav={" + ((ResidentGroundPathNavigation) npc.m_21573_())
                        .diagnosticsForGameTest() + "}";
    }

    /**
     * Five effects are added, then one m_8119_ and 99 arithmetic ticks. DAO_HEART_WOUND goes 1200,
     * 1199, 1100. The two f_19596_ instances (2000 at amplifier 0, 1200 at amplifier 1) leave 1100
     * on the live instance and 2000 - 1 - 99 = 1900 in its HiddenEffect tag. The -1 effect stays
     * -1. The 20-tick f_19606_ goes to 19 and then stops at 1 instead of falling below it, so only
     * the next ordinary tick expires it.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 120)
    public static void allEffectDurationsAndHiddenClocksPreserveHundredfoldProgress(GameTestHelper helper) {
        try (Fixture fixture = new Fixture(helper)) {
            CountingNpc npc = fixture.npc(6, 2, 6);
            npc.m_7292_(new MobEffectInstance(ModEffects.DAO_HEART_WOUND.get(), 1_200));
            npc.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 2_000, 0));
            npc.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 1_200, 1));
            npc.m_7292_(new MobEffectInstance(MobEffects.f_19607_, -1));
            npc.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 20));
            npc.startSectPerformance(SectSavedData.SectPerformanceRequest.of(
                    SectSavedData.SectPerformanceKind.MOURNING, "", npc.m_20148_()), null);

            npc.m_8119_(); // one ordinary body tick
            MobEffectInstance wound = npc.m_21124_(ModEffects.DAO_HEART_WOUND.get());
            MobEffectInstance speed = npc.m_21124_(MobEffects.f_19596_);
            helper.m_246336_(wound != null && wound.m_19557_() == 1_199 && speed != null,
                    "The ordinary body must deduct exactly one duration tick");
            // Read before the arithmetic ticks so any replayed heal or attribute change would show
            // up as a difference.
            float health = npc.m_21223_();
            double movementSpeed = npc.m_21133_(Attributes.f_22279_);
            npc.advanceAcceleratedTicks(99);

            // The same live instance keeps aging: 1200 - 1 - 99 = 1100.
            helper.m_246336_(npc.m_21124_(ModEffects.DAO_HEART_WOUND.get()) == wound
                            && wound.m_19557_() == 1_100,
                    "1200 - 1 normal - 99 arithmetic = 1100, preserving the exact live instance");
            helper.m_246336_(speed.m_19557_() == 1_100
                            && speed.m_19555_(new CompoundTag()).m_128469_("HiddenEffect")
                            .m_128451_("Duration") == 1_900,
                    "Both visible and hidden effects age by all 100 ticks without promotion");
            helper.m_246336_(npc.m_21124_(MobEffects.f_19607_).m_19557_() == -1
                            && npc.m_21124_(MobEffects.f_19606_).m_19557_() == 1,
                    "Infinite duration stays -1; finite expiry stops at 1 for the normal event owner");
            helper.m_246336_(npc.m_21223_() == health
                            && npc.m_21133_(Attributes.f_22279_) == movementSpeed,
                    "Arithmetic clocks must not replay heals, attribute changes or effect promotion");

            // Expiry of an effect left at the arithmetic floor belongs to the
            // next ordinary tick.
            npc.m_8119_();
            helper.m_246336_(!npc.m_21023_(MobEffects.f_19606_),
                    "The next ordinary tick alone expires the effect that reached the arithmetic floor");

            // Without an ordinary effect tick at the new gameTime, no extra
            // clock may be borrowed.
            fixture.gameTime(fixture.savedGameTime + 1L);
            // The game time moved one ahead with no ordinary tick at the new value, so these 99
            // ticks must leave the wound duration unchanged.
            int before = wound.m_19557_();
            npc.advanceAcceleratedTicks(99);
            helper.m_246336_(wound.m_19557_() == before,
                    "No actual normal effect phase at this gameTime means no borrowed extra clock");
        }
        helper.m_177412_();
    }

    /**
     * Checks that 200 ticks of combat channelling never count as idle evidence for the watchdog.
     * After one idle sample the NPC begins a channel, and each of 200 steps advances game time,
     * entity tick count and m_8107_ once. At step 100 the first channel is cancelled and a second
     * begun. Afterwards, at savedGameTime + 201, one safety tick must record one fresh idle
     * sample, and the 40-tick pursuit cooldown must read 0 because 201 real ticks passed.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 120)
    public static void channelTwoHundredTicksNeverBecomeIdleWatchdogEvidence(GameTestHelper helper) {
        try (Fixture fixture = new Fixture(helper)) {
            CountingNpc npc = fixture.npc(6, 2, 6);
            Zombie target = fixture.enemy(npc, 5);
            npc.setRealmForGameTest(Realm.TRUE_IMMORTAL);
            npc.setCombatQiForGameTest(100_000L, 100_000L);
            npc.m_21153_(npc.m_21233_());
            npc.m_6710_(target);
            npc.tickTimeAccelerationSafetyForGameTest();
            helper.m_246336_(npc.combatNoActionTicksForGameTest() == 1,
                    "The control must first admit one idle observation");
            // Use the real 200-tick channel entry.
            helper.m_246336_(npc.beginNpcCombatChannel(Spell.SEA_OF_OVERWHELMING_BLOOD, target),
                    "The real 200-tick production channel must begin");
            npc.armTimeAccelerationSafetyForGameTest(40);
            // Two genuine 100-tick channels cover 200 ticks; the channel must
            // own each measured AI step.
            for (int tick = 1; tick <= 200; tick++) {
                fixture.gameTime(fixture.savedGameTime + tick);
                npc.f_19797_++;
                npc.m_8107_();
                helper.m_246336_(npc.isNpcCombatChanneling(),
                        "Channel must own every observed aiStep");
                helper.m_246336_(npc.combatNoActionTicksForGameTest() <= 1,
                        "Channel time must never accumulate no-action evidence or issue rescue");
                if (tick == 100) {
                    npc.combatChannelForGameTest().cancel(npc,
                            NpcCombatChannelController.Interruption.TARGET_LOST);
                    helper.m_246336_(npc.beginNpcCombatChannel(Spell.SEA_OF_OVERWHELMING_BLOOD, target),
                            "A second genuine channel must cover the remaining 100 ticks");
                }
            }
            npc.combatChannelForGameTest().cancel(npc,
                    NpcCombatChannelController.Interruption.TARGET_LOST);
            npc.m_20242_(false);
            npc.m_20334_(0.0D, 0.0D, 0.0D);
            npc.m_21573_().m_26573_();
            fixture.gameTime(fixture.savedGameTime + 201L);
            npc.tickTimeAccelerationSafetyForGameTest();
            helper.m_246336_(npc.combatNoActionTicksForGameTest() == 1
                            && npc.movementArtPursuitCooldownForGameTest() == 0,
                    "Resumption contributes one new idle sample; the real-time cooldown elapsed during channel");
        }
        helper.m_177412_();
    }

    /**
     * A stale positive entombment probe, with 29 counted ticks and last seen at savedGameTime,
     * must not be credited with the unticked gap when the safety check next runs about 201 ticks
     * later; both the count and the result must be reset.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 120)
    public static void staleEntombmentProbeCannotCountAnUntickedGap(GameTestHelper helper)
            throws ReflectiveOperationException {
        try (Fixture fixture = new Fixture(helper)) {
            CountingNpc npc = fixture.npc(6, 2, 6);
            npc.m_6710_(fixture.enemy(npc, 5));
            // Wall off line of sight to the target.
            fixture.block(fixture.origin.m_7918_(8, 2, 6), Blocks.f_50752_.m_49966_());
            fixture.block(fixture.origin.m_7918_(8, 3, 6), Blocks.f_50752_.m_49966_());
            helper.m_246336_(!npc.m_142582_(npc.m_5448_()),
                    "The old positive probe must reach the entombment branch, not the visible-target reset");

            // The private fields are written directly to stage what an interrupted probe would
            // leave behind.
            Field ticks = WanderingCultivatorEntity.class.getDeclaredField("npcEntombedTicks");
            Field result = WanderingCultivatorEntity.class.getDeclaredField("npcEntombmentProbeResult");
            Field lastGameTick = WanderingCultivatorEntity.class.getDeclaredField("entombmentLastGameTime");
            ticks.setAccessible(true);
            result.setAccessible(true);
            lastGameTick.setAccessible(true);
            ticks.setInt(npc, 29);
            result.setBoolean(npc, true);
            lastGameTick.setLong(npc, fixture.savedGameTime);

            // Resume 201 ticks later, skipping a multiple of ten.
            long resumed = fixture.savedGameTime + 201L;
            if (resumed % 10L == 0L) {
                resumed += 1L;
            }
            fixture.gameTime(resumed);
            npc.tickTimeAccelerationSafetyForGameTest();

            helper.m_246336_(ticks.getInt(npc) == 0 && !result.getBoolean(npc),
                    "A stale positive probe cannot turn 200 unobserved ticks into confirmed burial");
        }
        helper.m_177412_();
    }

    /**
     * An NPC with a visible but unreachable target is ticked 12 times at one frozen game time,
     * each tick followed by a dispatch from two 100x sources at x 5 and 7 with the NPC at 6.
     * Expected: 12 body ticks and at most 12 aiSteps. Accelerated ticks must be 99 * 12 = 1188,
     * which only holds if overlapping sources take the larger 99 rather than adding to 198 per
     * dispatch. At most one search may be admitted.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 120)
    public static void overlappingHundredfoldSourcesNeverReplayNpcAi(GameTestHelper helper) {
        try (Fixture fixture = new Fixture(helper)) {
            CountingNpc npc = fixture.npc(6, 2, 6);
            Zombie enemy = EntityType.f_20501_.m_20615_(fixture.level);
            helper.m_246336_(enemy != null, "A live target is required");
            // Added to bodies before it joins the level, so close() discards it even if the join
            // fails.
            fixture.bodies.add(enemy);
            enemy.m_21557_(true);
            BlockPos target = helper.m_177449_(new BlockPos(14, 8, 6));
            enemy.m_7678_(target.m_123341_() + 0.5D, target.m_123342_(),
                    target.m_123343_() + 0.5D, 0.0F, 0.0F);
            helper.m_246336_(fixture.level.m_7967_(enemy), "The unreachable target must enter the level");
            // A floating 3x3 platform keeps the target visible but out of
            // walking reach.
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    fixture.block(target.m_7918_(dx, -1, dz), Blocks.f_50752_.m_49966_());
                }
            }
            npc.m_21557_(false);
            helper.m_246336_(npc.m_142582_(enemy),
                    "The unreachable fixture must remain a legal visible acquisition");
            npc.m_6710_(enemy);
            helper.m_246336_(npc.m_5448_() == enemy,
                    "The probe must retain its live unreachable target");
            ResidentGroundPathNavigation navigation =
                    (ResidentGroundPathNavigation) npc.m_21573_();
            // A null path, or one that does not reach, counts as unreachable; exactly one admitted
            // search must have produced it.
            Path attemptedPath = navigation.m_6570_(enemy, 0);
            helper.m_246336_(navigation.admittedSearchesForGameTest() == 1L
                            && (attemptedPath == null || !attemptedPath.m_77403_()),
                    "A real resident A* search must prove the visible floating platform is unreachable");

            ServerPlayer first = fixture.source(100, 5, 2, 6);
            ServerPlayer second = fixture.source(100, 7, 2, 6);
            int ticks = 12;
            long fixedGameTime = fixture.level.m_46467_();
            for (int i = 0; i < ticks; i++) {
                // Tick the body and dispatch both sources while gameTime stays
                // frozen.
                npc.f_19797_++;
                npc.m_8119_();
                fixture.dispatch(List.of(first, second), 3, 2000);
                helper.m_246336_(enemy.m_6084_() && npc.m_5448_() == enemy
                                && npc.canPursueCombatTarget(enemy),
                        "Every measured step must retain a live legal target; losing it cannot make the AI bound pass");
            }
            helper.m_246336_(fixture.level.m_46467_() == fixedGameTime,
                    "Repeated accelerated entry must not advance world time");
            helper.m_246336_(npc.bodyTicks == ticks && npc.aiSteps <= ticks,
                    "100x overlap must yield at most N body/aiStep calls, not 100*N or 199*N");
            helper.m_246336_(npc.acceleratedTicks == 99 * ticks,
                    "Overlapping 100x sources must take max 99, never add 99+99");
            // At a frozen gameTime no navigation entry may admit a second A*.
            helper.m_246336_(navigation.admittedSearchesForGameTest() <= 1L,
                    "At frozen gameTime all navigation entries admit at most one actual search");
        }
        helper.m_177412_();
    }

    /**
     * Compares natural Qi recovery under 99 arithmetic ticks with the old behaviour, where the
     * entity tick count stayed frozen during extra calls. With tickCount 20, each of 99 old calls
     * sees 20 % 20 == 0 and pays one pulse R, so the oracle is min(maxQi, 99R), not 4R from
     * floor(99/20). With tickCount 21 every call sees 21 % 20 == 1 and pays nothing.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 120)
    public static void npcRecoveryPreservesLegacyFrozenModuloPulse(GameTestHelper helper) {
        try (Fixture fixture = new Fixture(helper)) {
            CountingNpc npc = fixture.npc(6, 2, 6);
            npc.applySectCultivationSnapshot(Realm.QI_REFINING, SubStage.EARLY, 0, 0L,
                    FoundationDao.NONE, GoldenCoreDao.NONE);
            npc.setTechniqueLoadoutForGameTest(List.of());
            npc.m_35311_().m_6211_();
            npc.f_19797_ = 20; // a one-second edge
            npc.m_8107_();
            npc.deductQi(Long.MAX_VALUE);
            long recovery = npc.getNaturalQiRecoveryPerSecond();
            helper.m_246336_(recovery > 0L, "Recovery oracle must be non-zero");
            long cultivationBefore = npc.getCultivationProgress();
            int boneAgeBefore = SectSavedData.npcBoneAgeYears(npc);
            // Recomputes the old per-call rule in plain arithmetic; tickCount never changes inside
            // the loop, so the condition gives the same answer all 99 times.
            long oldExpected = 0L;
            for (int oldCall = 0; oldCall < 99; oldCall++) {
                if (npc.f_19797_ % 20 == 0) {
                    oldExpected = Math.min(npc.getMaxQi(), oldExpected + recovery);
                }
            }
            npc.advanceAcceleratedTicks(99);
            helper.m_246336_(npc.getCurrentQi() == oldExpected,
                    "Frozen phase 20 old/new must both be min(maxQi,99*R), not floor(99/20)*R");
            // Cultivation progress and bone age must stay put: the NPC's own arithmetic pays only
            // Qi recovery.
            helper.m_246336_(npc.getCultivationProgress() == cultivationBefore
                            && SectSavedData.npcBoneAgeYears(npc) == boneAgeBefore,
                    "NPC tick itself mints zero cultivation and zero roster age; QiOrb/world-time remain authority");
            npc.f_19797_ = 21; // not a one-second edge
            npc.m_8107_();
            npc.deductQi(Long.MAX_VALUE);
            npc.advanceAcceleratedTicks(99);
            helper.m_246336_(npc.getCurrentQi() == 0L,
                    "Frozen phase 21 has exactly zero old/new natural recovery");

            // A large capacity keeps 99 pulses below the maximum, so a lost
            // pulse cannot hide behind saturation.
            for (boolean reaper : new boolean[] { false, true }) {
                npc.setDifuReaper(reaper);
                // Qi is zeroed both before and after the ordinary step so recovery paid by that
                // step cannot leak into the start value. Example: with R = 100 the expectation is
                // 9 900, below the 15 000 maximum, so a lost pulse would show.
                npc.setCombatQiForGameTest(0L, 15_000L);
                npc.f_19797_ = 20;
                npc.m_8107_();
                npc.setCombatQiForGameTest(0L, 15_000L);
                long currentRecovery = npc.getNaturalQiRecoveryPerSecond();
                long expected = 99L * currentRecovery;
                helper.m_246336_(currentRecovery > 0L && expected < npc.getMaxQi(),
                        "High-capacity recovery oracle must not hide lost pulses behind saturation");
                npc.advanceAcceleratedTicks(99);
                helper.m_246336_(npc.getCurrentQi() == expected,
                        "Both ordinary NPC and reaper preserve every non-saturating 99*R pulse");
            }
        }
        helper.m_177412_();
    }

    /**
     * The accelerated body gets one ordinary m_8107_ at tickCount 21 before its spring is set,
     * then 99 arithmetic ticks; the oracle gets the same spring and 99 ordinary calls. 120 - 99 =
     * 21 remaining ticks and equal Qi on both show the arithmetic matches the old per-call
     * settlement. The body is then saved and loaded into a new entity, and the comparison is
     * repeated for a reaper at tickCount 21 and a heart-demon body at tickCount 20.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 120)
    public static void qiSpringArithmeticMatchesNinetyNineLegacyCounterCallsAndReload(
            GameTestHelper helper) {
        try (Fixture fixture = new Fixture(helper)) {
            CountingNpc accelerated = fixture.npc(6, 2, 6);
            CountingNpc oracle = fixture.npc(9, 2, 6);
            oracle.f_19797_ = 21;
            accelerated.f_19797_ = 21;
            accelerated.m_8107_();
            accelerated.deductQi(Long.MAX_VALUE);
            oracle.deductQi(Long.MAX_VALUE);
            // The first tier is the only one used, on every body in this test.
            PillTier tier = PillTier.values()[0];
            accelerated.setQiSpringRemainingTicksForGameTest(tier, 120L);
            oracle.setQiSpringRemainingTicksForGameTest(tier, 120L);
            for (int oldCall = 0; oldCall < 99; oldCall++) {
                oracle.m_8107_();
            }
            accelerated.advanceAcceleratedTicks(99);
            helper.m_246336_(accelerated.getQiSpringRemainingTicks(tier) == 21L,
                    "120 - 99 extra duration ticks must leave precisely 21");
            helper.m_246336_(accelerated.getCurrentQi() == oracle.getCurrentQi(),
                    "Four full medicine settlements must match legacy integer rounding and clamping");

            // The reloaded body is added to bodies for discard on close; it never enters the
            // level.
            CompoundTag saved = accelerated.m_20240_(new CompoundTag());
            WanderingCultivatorEntity reloaded = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(fixture.level);
            helper.m_246336_(reloaded != null, "Reload fixture must exist");
            fixture.bodies.add(reloaded);
            reloaded.m_20258_(saved);
            helper.m_246336_(reloaded.getQiSpringRemainingTicks(tier) == 21L
                            && reloaded.getCurrentQi() == accelerated.getCurrentQi(),
                    "Existing NBT retains accelerated duration and Qi without a wire-schema change");

            // Reaper and heart-demon bodies must match their legacy counters too.
            ServerPlayer owner = fixture.source(100, 3, 2, 3);
            CultivationData ownerData = CultivationCapability.get(owner).orElseThrow(IllegalStateException::new);
            for (boolean heartDemon : new boolean[] { false, true }) {
                // Each pass makes two new NPCs, so four more bodies are in the fixture by the end
                // of the loop.
                CountingNpc special = fixture.npc(5, 2, 10);
                CountingNpc specialOracle = fixture.npc(9, 2, 10);
                for (CountingNpc body : List.of(special, specialOracle)) {
                    if (heartDemon) {
                        body.configureHeartDemonTrial(owner, ownerData, HeartDemonTrialProfile.resolve(0));
                    } else {
                        body.setDifuReaper(true);
                    }
                    body.f_19797_ = heartDemon ? 20 : 21;
                    body.m_8107_();
                    body.setCombatQiForGameTest(0L, 15_000L);
                    body.setQiSpringRemainingTicksForGameTest(tier, 120L);
                }
                // Recorded before the advance so the check can show the trial controller did not
                // step.
                int controllerAge = special.heartDemonPhaseAge();
                for (int oldCall = 0; oldCall < 99; oldCall++) {
                    specialOracle.m_8107_();
                }
                special.advanceAcceleratedTicks(99);
                helper.m_246336_(special.getQiSpringRemainingTicks(tier) == 21L
                                && special.getCurrentQi() == specialOracle.getCurrentQi(),
                        "Reaper and heart-demon medicine arithmetic retains the reachable legacy phase");
                helper.m_246336_(special.heartDemonPhaseAge() == controllerAge,
                        "Medicine progress must not replay the special trial controller");
            }
        }
        helper.m_177412_();
    }

    /**
     * Two custom beasts stand at one point inside a section whose biome cells are all rewritten.
     * The oracle gets 99 legacy LivingTickEvent callbacks and the other beast gets 99 arithmetic
     * ticks, both at tickCount 100. Qi and realm must match exactly. At tickCount 101 the
     * arithmetic must add nothing and leave tickCount alone.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 120)
    public static void beastsKeepLegacyHundredTickPulseWithoutBodyTicks(GameTestHelper helper) {
        try (Fixture fixture = new Fixture(helper)) {
            XuanGuiEntity beast = ModEntities.XUAN_GUI.get().m_20615_(fixture.level);
            XuanGuiEntity oracle = ModEntities.XUAN_GUI.get().m_20615_(fixture.level);
            helper.m_246336_(beast != null && oracle != null, "Custom-beast fixtures must exist");
            fixture.bodies.add(beast);
            fixture.bodies.add(oracle);
            BlockPos biomePos = helper.m_177449_(new BlockPos(6, 2, 6));
            // Centre both bodies in a 16-block section whose biome cells are
            // all set to forest.
            biomePos = new BlockPos((biomePos.m_123341_() & ~15) + 8,
                    (biomePos.m_123342_() & ~15) + 8,
                    (biomePos.m_123343_() & ~15) + 8);
            fixture.richBiomeAt(biomePos);
            beast.m_6034_(biomePos.m_123341_(), biomePos.m_123342_(), biomePos.m_123343_());
            oracle.m_6034_(biomePos.m_123341_(), biomePos.m_123342_(), biomePos.m_123343_());
            // Both start at tickCount 100; setting 101 later tests the off-phase case.
            oracle.f_19797_ = 100;
            beast.f_19797_ = 100;
            BeastCultivationData actualData = BeastCapability.get(beast).orElseThrow(IllegalStateException::new);
            BeastCultivationData oldData = BeastCapability.get(oracle).orElseThrow(IllegalStateException::new);
            TimeAccelerated progress = BeastCultivationHandler.acceleratedProgress(beast);
            helper.m_246336_(progress != null, "A capability-backed custom beast must use the progress interface");

            // Forest density .55 grants round(.55 * 5) = 3 per legacy dispatch.
            for (int oldCall = 0; oldCall < 99; oldCall++) {
                // tickCount stays 100 for every callback, so all 99 calls fall on the same phase,
                // as the 99 * 3 check expects.
                BeastCultivationHandler.onLivingTick(new LivingEvent.LivingTickEvent(oracle));
            }
            helper.m_246336_(oldData.getQiAccumulated() == 99L * 3L,
                    "Forest density .55 grants round(.55*5)=3, hence exactly 99*3=297 legacy Qi");
            progress.advanceAcceleratedTicks(99);
            helper.m_246336_(actualData.getQiAccumulated() == oldData.getQiAccumulated()
                            && actualData.getRealm() == oldData.getRealm(),
                    "Beast phase-100 Qi and advancement must match 99 legacy callbacks exactly");
            long qiBeforePartialSecond = actualData.getQiAccumulated();
            beast.f_19797_ = 101;
            progress.advanceAcceleratedTicks(99);
            // Off phase, the arithmetic must add no Qi and must not write tickCount.
            helper.m_246336_(actualData.getQiAccumulated() == qiBeforePartialSecond
                            && beast.f_19797_ == 101,
                    "Beast phase 101 has zero progress and never changes body tickCount");
        }
        helper.m_177412_();
    }

    /**
     * Two ordinary cows near one 100x source share the fixture's single allocator. With cap 3 and
     * a global 2000 each must get exactly 3 extra body ticks instead of 99. With a global budget
     * of 4 their totals must add to 4, neither above 3.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 120)
    public static void vanillaBodiesStayWithinPerEntityAndGlobalCaps(GameTestHelper helper) {
        try (Fixture fixture = new Fixture(helper)) {
            ServerPlayer source = fixture.source(100, 6, 2, 6);
            CountingCow first = fixture.cow(5, 2, 6);
            CountingCow second = fixture.cow(7, 2, 6);
            fixture.dispatch(List.of(source), 3, 2_000);
            helper.m_246336_(first.calls == 3 && second.calls == 3,
                    "Each ordinary animal receives at most +3 whole-body ticks, not +99");

            // A global budget of four must be shared by both bodies.
            second.calls = 0;
            first.calls = 0;
            fixture.dispatch(List.of(source), 3, 4);
            helper.m_246336_(first.calls + second.calls == 4 && first.calls <= 3 && second.calls <= 3,
                    "Global budget is shared across bodies and must not reset for each source");
        }
        helper.m_177412_();
    }

    /**
     * Calls FairExtraTickBudget.allocate directly. Demands 99 and 1, cap 3 and a budget of 1 per
     * frame: each of 100 frames must hand out exactly one tick, ending 99 to 1 in proportion to
     * demand, so the slow body is served once and not starved. The same allocator then gets 2001
     * bodies each wanting 99 against 2000: the total must be exactly 2000, with no body over 3.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 100)
    public static void weightedBudgetSharesAcrossPlayersWithoutStarvation(GameTestHelper helper) {
        FairExtraTickBudget budget = new FairExtraTickBudget();
        UUID fast = new UUID(0L, 1L);
        UUID slow = new UUID(0L, 2L);
        Map<UUID, Integer> demand = Map.of(fast, 99, slow, 1);
        int fastTotal = 0;
        int slowTotal = 0;
        for (int tick = 0; tick < 100; tick++) {
            Map<UUID, Integer> grants = budget.allocate(demand, 3, 1);
            helper.m_246336_(grants.values().stream().mapToInt(Integer::intValue).sum() == 1,
                    "A loaded frame must spend exactly its available global budget");
            fastTotal += grants.getOrDefault(fast, 0);
            slowTotal += grants.getOrDefault(slow, 0);
        }
        helper.m_246336_(fastTotal == 99 && slowTotal == 1,
                "Across 100 frames, 100x:2x raw extra-tick weights receive 99:1 service, neither starves");

        Map<UUID, Integer> many = new HashMap<>();
        for (int i = 0; i < 2_001; i++) {
            many.put(new UUID(1L, i), 99);
        }
        Map<UUID, Integer> grants = budget.allocate(many, 3, 2_000);
        helper.m_246336_(grants.values().stream().mapToInt(Integer::intValue).sum() == 2_000
                        && grants.values().stream().allMatch(value -> value <= 3),
                "More than 2000 bodies cannot exceed the production whole-server budget");
        helper.m_177412_();
    }

    /**
     * The NPC at x 6.5 is one block from the source at x 5.5; moving it 11 blocks along +x puts it
     * 12 away, outside radius 10, and the count must stay 99 with nothing paid later. It is moved
     * back before the logout and dimension cases so only the event under test can stop the extras.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 120)
    public static void logoutRadiusExitAndDimensionChangeStopExtrasImmediately(GameTestHelper helper) {
        try (Fixture fixture = new Fixture(helper)) {
            CountingNpc npc = fixture.npc(6, 2, 6);
            ServerPlayer source = fixture.source(100, 5, 2, 6);
            fixture.dispatch(List.of(source), 3, 2_000);
            helper.m_246336_(npc.acceleratedTicks == 99, "Active source must first demonstrate acceleration");

            npc.m_6034_(npc.m_20185_() + 11.0D, npc.m_20186_(), npc.m_20189_());
            fixture.dispatch(List.of(source), 3, 2_000);
            helper.m_246336_(npc.acceleratedTicks == 99, "Leaving radius 10 stops immediately; no queued debt");
            npc.m_6034_(npc.m_20185_() - 11.0D, npc.m_20186_(), npc.m_20189_());

            TimeAccelerationHandler.onPlayerLoggedOut(new PlayerEvent.PlayerLoggedOutEvent(source));
            fixture.dispatch(List.of(source), 3, 2_000);
            helper.m_246336_(npc.acceleratedTicks == 99, "Logout must stop the authoritative active state");

            // Acceleration is restarted so the dimension change has an active state to revoke.
            CultivationCapability.get(source).orElseThrow(IllegalStateException::new).startTimeAcceleration(100);
            TimeAccelerationHandler.onPlayerChangedDimension(new PlayerEvent.PlayerChangedDimensionEvent(
                    source, Level.f_46428_, Level.f_46429_));
            fixture.dispatch(List.of(source), 3, 2_000);
            helper.m_246336_(npc.acceleratedTicks == 99, "Dimension handoff must revoke acceleration before discovery");
        }
        helper.m_177412_();
    }

    /**
     * A 40-tick pursuit cooldown is armed and the safety tick is called 200 times at one game
     * time: the idle counter must read 1 and the cooldown 39. One real game-time step must then
     * move each by exactly one, to 2 and 38.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 120)
    public static void watchdogAndMobilityCooldownUseGameTimeNotAiStepCount(GameTestHelper helper) {
        try (Fixture fixture = new Fixture(helper)) {
            CountingNpc npc = fixture.npc(6, 2, 6);
            Zombie enemy = EntityType.f_20501_.m_20615_(fixture.level);
            helper.m_246336_(enemy != null, "Target fixture must exist");
            fixture.bodies.add(enemy);
            enemy.m_6034_(npc.m_20185_() + 5.0D, npc.m_20186_(), npc.m_20189_());
            enemy.m_21557_(true);
            fixture.level.m_7967_(enemy);
            npc.m_6710_(enemy);
            helper.m_246336_(npc.m_5448_() == enemy, "Watchdog requires a legal target");
            npc.m_20242_(false);
            npc.m_20334_(0.0D, 0.0D, 0.0D);
            npc.m_21573_().m_26573_();
            // Arm a short 40-tick cooldown instead of waiting for the
            // production threshold.
            npc.armTimeAccelerationSafetyForGameTest(40);
            for (int i = 0; i < 200; i++) {
                npc.tickTimeAccelerationSafetyForGameTest();
            }
            helper.m_246336_(npc.combatNoActionTicksForGameTest() == 1,
                    "200 re-entrant callbacks at one gameTime count only the first real tick");
            helper.m_246336_(npc.movementArtPursuitCooldownForGameTest() == 39,
                    "A 40-tick pursuit cooldown cannot expire through repeated aiStep entries");
            fixture.gameTime(fixture.savedGameTime + 1L);
            npc.tickTimeAccelerationSafetyForGameTest();
            helper.m_246336_(npc.combatNoActionTicksForGameTest() == 2
                            && npc.movementArtPursuitCooldownForGameTest() == 38,
                    "One true world tick advances each counter once");
        }
        helper.m_177412_();
    }

    /**
     * A block is placed at (12, 8, 6) with the space above it written, and a zombie stands on it.
     * For 200 real ticks the three navigation entry points are each called 100 times per tick,
     * with recomputeTowardForGameTest added on the first tick. That makes 20 000 iterations, and
     * the admitted search count must stay between 1 and 10.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 120)
    public static void allNavigationOverloadsShareRealTickFailureBackoff(GameTestHelper helper) {
        try (Fixture fixture = new Fixture(helper)) {
            CountingNpc npc = fixture.npc(6, 2, 6);
            npc.m_6853_(true);
            ResidentGroundPathNavigation navigation =
                    (ResidentGroundPathNavigation) npc.m_21573_();
            BlockPos target = helper.m_177449_(new BlockPos(12, 8, 6));
            fixture.block(target, Blocks.f_50752_.m_49966_());
            fixture.block(target.m_7494_(), Blocks.f_50016_.m_49966_());
            Zombie targetEntity = EntityType.f_20501_.m_20615_(fixture.level);
            helper.m_246336_(targetEntity != null, "Entity-overload target must exist");
            targetEntity.m_21557_(true);
            targetEntity.m_6034_(target.m_123341_() + 0.5D, target.m_123342_(),
                    target.m_123343_() + 0.5D);
            fixture.bodies.add(targetEntity);
            fixture.level.m_7967_(targetEntity);
            navigation.m_6570_(targetEntity, 0);
            helper.m_246336_(navigation.admittedSearchesForGameTest() == 1L,
                    "Entity overload must admit a real resident search before the retry flood");

            // Every overload, called 100 times per real tick, must share the
            // same failure backoff.
            for (int tick = 0; tick < 200; tick++) {
                fixture.gameTime(fixture.savedGameTime + tick);
                for (int extra = 0; extra < 100; extra++) {
                    navigation.m_26573_();
                    navigation.m_6570_(targetEntity, 0);
                    // m_26548_ is given a one-element set holding the position above the target
                    // block.
                    navigation.m_26548_(Set.of(target.m_7494_()), 0);
                    if (tick == 0) {
                        navigation.recomputeTowardForGameTest(target);
                    }
                }
            }
            long searches = navigation.admittedSearchesForGameTest();
            helper.m_246336_(searches > 0L && searches <= 10L,
                    "20000 same-target calls over 200 real ticks allow <=10 searches (failure backoff is tighter), got "
                            + searches);
        }
        helper.m_177412_();
    }

    /**
     * Nine bodies demanding 99 each are fed to two fresh allocators, one in ascending and one in
     * descending UUID insertion order. With cap 3 and budget 4 every frame's grants must be equal,
     * and after nine frames each body must total 4 (9 frames x 4 = 36 = 9 bodies x 4). One
     * allocation with an empty map must then leave the allocator granting exactly what a brand-new
     * one grants.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 100)
    public static void budgetDropsDepartedCreditAndIsIndependentOfSourceOrder(GameTestHelper helper) {
        LinkedHashMap<UUID, Integer> forward = new LinkedHashMap<>();
        LinkedHashMap<UUID, Integer> reverse = new LinkedHashMap<>();
        for (int i = 0; i < 9; i++) {
            forward.put(new UUID(0L, i), 99);
        }
        for (int i = 8; i >= 0; i--) {
            reverse.put(new UUID(0L, i), 99);
        }
        FairExtraTickBudget left = new FairExtraTickBudget();
        FairExtraTickBudget right = new FairExtraTickBudget();
        Map<UUID, Integer> totals = new HashMap<>();
        for (int frame = 0; frame < 9; frame++) {
            Map<UUID, Integer> grants = left.allocate(forward, 3, 4);
            helper.m_246336_(grants.equals(right.allocate(reverse, 3, 4)),
                    "Source order must not determine who gets the global budget");
            grants.forEach((id, value) -> totals.merge(id, value, Integer::sum));
        }
        helper.m_246336_(totals.size() == 9 && totals.values().stream().allMatch(value -> value == 4),
                "Nine equal bodies each receive exactly four ticks in nine frames");

        left.allocate(Map.of(), 3, 4);
        helper.m_246336_(left.allocate(forward, 3, 4)
                        .equals(new FairExtraTickBudget().allocate(forward, 3, 4)),
                "Empty source set discards debt instead of paying catch-up after return");
        helper.m_177412_();
    }

    /**
     * A soul NPC must not gain soul ticks before its first ordinary step; after one step and 99
     * arithmetic ticks it reads 100 without being removed. A mortal at full progress on a cushion
     * starts its windup in one ordinary step, and 99 arithmetic ticks must not change its realm.
     * Only the next ordinary m_8107_ may raise it to QI_REFINING.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 120)
    public static void acceleratedSoulAndBreakthroughCountersDeferCompletionToNormalTick(GameTestHelper helper) {
        try (Fixture fixture = new Fixture(helper)) {
            CountingNpc soul = fixture.npc(10, 2, 6);
            soul.enterNpcSoulState();
            // A freshly entered soul has no ordinary phase yet to accelerate.
            soul.advanceAcceleratedTicks(99);
            helper.m_246336_(soul.getNpcSoulTicks() == 0,
                    "A newly entered soul cannot invent progress before reaching its ordinary phase");
            soul.m_8107_(); // ordinary phase 1
            helper.m_246336_(soul.getNpcSoulTicks() == 1,
                    "Normal soul phase must be reached by the fixture");
            soul.startSectPerformance(SectSavedData.SectPerformanceRequest.of(
                    SectSavedData.SectPerformanceKind.MOURNING, "", soul.m_20148_()), null);
            // Arithmetic reaches 100 but dissolution is left to an ordinary tick.
            soul.advanceAcceleratedTicks(99);
            helper.m_246336_(soul.getNpcSoulTicks() == 100 && !soul.m_213877_(),
                    "Normal 1 plus all 99 arithmetic ticks equals 100; dissolution stays in the normal lane");

            CountingNpc cultivating = fixture.npc(5, 2, 5);
            cultivating.setRealmForGameTest(Realm.MORTAL);
            cultivating.setTechniqueLoadoutForGameTest(List.of(Technique.BASIC_MIND, Technique.BASIC_BODY));
            cultivating.setCultivationProgress(cultivating.getMaxCultivation());
            // The cushion is placed directly below the NPC standing at (5, 2, 5).
            BlockPos cushion = helper.m_177449_(new BlockPos(5, 1, 5));
            fixture.block(cushion, ModBlocks.CUSHION.get().m_49966_());
            cultivating.f_19797_ = 1;
            cultivating.m_8107_();
            helper.m_246336_(cultivating.isMeditatingOnCushion(),
                    "The normal autonomy lane must acquire a real cushion and start the windup");
            // Cleanup also discards the seat the NPC now rides.
            fixture.bodies.add(cultivating.m_20202_());
            // The accelerated counter reaches the full windup; only the next
            // ordinary call may commit the breakthrough.
            cultivating.advanceAcceleratedTicks(99);
            helper.m_246336_(cultivating.getRealm() == Realm.MORTAL,
                    "The accelerated counter cannot execute the breakthrough event");
            cultivating.m_8107_();
            helper.m_246336_(cultivating.getRealm() == Realm.QI_REFINING,
                    "1+99 reaches the full 100-tick windup; the next ordinary call must commit it");
        }
        helper.m_177412_();
    }

    /**
     * Checks that arithmetic never moves a counter the ordinary tick could not reach. A body in a
     * mourning performance keeps retry cooldown 300, windup 1 and zero Qi, both under arithmetic
     * and over 100 ordinary calls. A plain phase-21 body goes from 301 to 201 either way. With no
     * ordinary call at a new game time, arithmetic must change nothing at all.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 120)
    public static void unreachableArithmeticPhasesNeverReceiveAcceleratedProgress(GameTestHelper helper)
            throws ReflectiveOperationException {
        try (Fixture fixture = new Fixture(helper)) {
            Field retry = WanderingCultivatorEntity.class.getDeclaredField("npcBreakthroughRetryCooldown");
            Field windup = WanderingCultivatorEntity.class.getDeclaredField("npcBreakthroughTicks");
            retry.setAccessible(true);
            windup.setAccessible(true);

            // An ordinary phase-20 call arms the retry cooldown 301 -> 300.
            CountingNpc blocked = fixture.npc(5, 2, 5);
            CountingNpc oldBlocked = fixture.npc(9, 2, 5);
            oldBlocked.f_19797_ = 20;
            blocked.f_19797_ = 20;
            // Set to 301 so the single ordinary call can be seen stepping it to 300.
            retry.setInt(blocked, 301);
            blocked.m_8107_();
            helper.m_246336_(retry.getInt(blocked) == 300,
                    "Ordinary autonomy must first arm the latch");
            // A mourning performance on both bodies returns before autonomy, so
            // cooldown and windup must not move in either.
            for (CountingNpc body : List.of(blocked, oldBlocked)) {
                retry.setInt(body, 300);
                windup.setInt(body, 1);
                body.setCombatQiForGameTest(0L, 15_000L);
                body.startSectPerformance(SectSavedData.SectPerformanceRequest.of(
                        SectSavedData.SectPerformanceKind.MOURNING, "", body.m_20148_()), null);
            }
            blocked.advanceAcceleratedTicks(99);
            helper.m_246336_(retry.getInt(blocked) == 300
                            && windup.getInt(blocked) == 1
                            && blocked.getCurrentQi() == 0L,
                    "A same-tick performance handoff revokes stale autonomy and natural-recovery admission");
            // One more ordinary call plus 99 arithmetic ticks gives blocked 100 steps while
            // performing, matching oldBlocked's 100 ordinary calls.
            blocked.m_8107_();
            blocked.advanceAcceleratedTicks(99);
            for (int oldCall = 0; oldCall < 100; oldCall++) {
                oldBlocked.m_8107_();
            }
            helper.m_246336_(retry.getInt(oldBlocked) == 300
                            && windup.getInt(oldBlocked) == 1
                            && retry.getInt(blocked) == 300
                            && windup.getInt(blocked) == 1,
                    "100 MOURNING calls return before autonomy: legacy/new cooldown 300 and windup 1 must stay equal");

            // A plain phase-21 body reaches the cooldown decay, so arithmetic
            // must match the legacy calls exactly.
            CountingNpc reachable = fixture.npc(5, 2, 10);
            CountingNpc oldReachable = fixture.npc(9, 2, 10);
            oldReachable.f_19797_ = 21;
            reachable.f_19797_ = 21;
            retry.setInt(reachable, 301);
            retry.setInt(oldReachable, 301);
            reachable.m_8107_();
            reachable.advanceAcceleratedTicks(99);
            for (int oldCall = 0; oldCall < 100; oldCall++) {
                oldReachable.m_8107_();
            }
            helper.m_246336_(retry.getInt(reachable) == 201 && retry.getInt(oldReachable) == 201,
                    "A reachable normal phase preserves 301-1-99=201 exactly");

            // Without an ordinary call at the new gameTime, arithmetic may not
            // borrow admission from the previous one.
            PillTier tier = PillTier.values()[0];
            reachable.setQiSpringRemainingTicksForGameTest(tier, 120L);
            reachable.setCombatQiForGameTest(0L, 15_000L);
            reachable.f_19797_ = 20;
            // The game time moves one ahead with no ordinary call, so the arithmetic has no
            // admission for the new time.
            fixture.gameTime(fixture.savedGameTime + 1L);
            reachable.advanceAcceleratedTicks(99);
            helper.m_246336_(retry.getInt(reachable) == 201
                            && reachable.getQiSpringRemainingTicks(tier) == 120L
                            && reachable.getCurrentQi() == 0L,
                    "No arithmetic phase may borrow admission from the previous gameTime");
        }
        helper.m_177412_();
    }

    /**
     * Owns everything one test changes. block, force and richBiomeAt record an undo action before
     * writing, and npc, enemy, cow and source add their entities to bodies or sources. close()
     * then undoes in a fixed order: game time, then sources, then bodies, then the restore actions
     * newest first. The constructor saves the level's game time and registers the fixture in
     * ACTIVE_FIXTURES.
     */
    private static final class Fixture implements AutoCloseable {
        final GameTestHelper helper;
        final ServerLevel level;
        final BlockPos origin;
        final long savedGameTime;
        /**
         * Entities close() discards, after cancelling any NPC combat channel.
         */
        final List<Entity> bodies = new ArrayList<>();
        /**
         * Fake-player sources; close() stops their acceleration, calls m_8127_ and hands them to
         * GameTestEntityIsolationHooks.
         */
        final List<ServerPlayer> sources = new ArrayList<>();
        /**
         * Private allocator used by dispatch, so credit carries across dispatches within one test
         * but not between tests.
         */
        final FairExtraTickBudget budget = new FairExtraTickBudget();
        /**
         * Undo actions in registration order; close() runs them from last to first.
         */
        final List<Runnable> restore = new ArrayList<>();
        boolean closed;
        boolean changedGameTime;

        Fixture(GameTestHelper helper) {
            // Uses the helper's own level, with the origin taken from helper.m_177449_ of
            // BlockPos.f_121853_.
            this(helper, helper.m_177100_(), helper.m_177449_(BlockPos.f_121853_));
        }

        Fixture(GameTestHelper helper, ServerLevel level, BlockPos origin) {
            this.helper = helper;
            this.level = level;
            this.origin = origin;
            // Captured before any write, so every later gameTime value is set relative to it and
            // restored to it.
            this.savedGameTime = level.m_46467_();
            ACTIVE_FIXTURES.add(this);
        }

        /**
         * Game time is level-global, so any write is restored to the saved
         * value on close.
         */
        void gameTime(long value) {
            // The flag lets restoreGameTime and close() skip the write when the time was never
            // changed.
            changedGameTime = true;
            ((ServerLevelData) level.m_6106_()).m_6253_(value);
        }

        /**
         * Writes the saved time back and clears the flag, so close() does not write it again; a
         * test may call it early to let the real clock run.
         */
        void restoreGameTime() {
            if (!changedGameTime) {
                return;
            }
            ((ServerLevelData) level.m_6106_()).m_6253_(savedGameTime);
            changedGameTime = false;
        }

        void block(BlockPos pos, BlockState state) {
            // Example: writing A and then B over an original O records restores to O and to A; run
            // newest first, they set A and then O, so the position ends at O.
            BlockState old = level.m_8055_(pos);
            restore.add(() -> level.m_7731_(pos, old, 2));
            level.m_7731_(pos, state, 2);
        }

        void force(ChunkPos chunk) {
            // Refuses a chunk that is already forced, because the restore action would unforce a
            // ticket this fixture does not own; the restore is registered before the ticket is
            // added.
            helper.m_246336_(!level.m_8902_().contains(chunk.m_45588_()),
                    "The remote fixture cannot borrow or revoke someone else's forced ticket");
            restore.add(() -> level.m_8602_(chunk.f_45578_, chunk.f_45579_, false));
            level.m_8602_(chunk.f_45578_, chunk.f_45579_, true);
        }

        /** Runs a sequence step and closes the fixture if it fails. */
        void guard(Runnable setup) {
            // Errors close the fixture too before being rethrown.
            try {
                setup.run();
            } catch (RuntimeException | Error failure) {
                close();
                throw failure;
            }
        }

        Zombie enemy(CountingNpc npc, int distance) {
            // The zombie joins bodies before entering the level, so close() discards it even if
            // the level refuses it; it stands distance blocks along +x from the NPC.
            Zombie enemy = EntityType.f_20501_.m_20615_(level);
            helper.m_246336_(enemy != null, "Target fixture must exist");
            bodies.add(enemy);
            enemy.m_6034_(npc.m_20185_() + distance, npc.m_20186_(), npc.m_20189_());
            enemy.m_21557_(true);
            helper.m_246336_(level.m_7967_(enemy), "The legal target must enter the world");
            return enemy;
        }

        void richBiomeAt(BlockPos pos) {
            // Chunk coordinates are the block coordinates shifted right by 4, so x 40 gives chunk
            // 2. The chunk must already be resident. The section's 4 x 4 x 4 = 64 biome cells are
            // each saved and overwritten, giving 64 restore actions.
            LevelChunk chunk = level.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
            helper.m_246336_(chunk != null, "Biome fixture must already be resident");
            LevelChunkSection section = chunk.m_183278_(chunk.m_151564_(pos.m_123342_()));
            @SuppressWarnings("unchecked")
            PalettedContainer<Holder<Biome>> biomes = (PalettedContainer<Holder<Biome>>) section.m_187996_();
            Holder.Reference<Biome> forest = level.m_9598_().m_175515_(Registries.f_256952_)
                    .m_246971_(Biomes.f_48205_);
            for (int bx = 0; bx < 4; bx++) {
                for (int by = 0; by < 4; by++) {
                    for (int bz = 0; bz < 4; bz++) {
                        // Final copies let each lambda capture its own cell index.
                        final int cx = bx;
                        final int cy = by;
                        final int cz = bz;
                        Holder<Biome> old = biomes.m_63087_(cx, cy, cz);
                        restore.add(() -> biomes.m_156470_(cx, cy, cz, old));
                        biomes.m_156470_(cx, cy, cz, forest);
                    }
                }
            }
        }

        /**
         * Makes a CountingNpc with a fixed identity. It writes the NPC to NBT, replaces spiritRoot
         * and physique with SpiritRoot.NONE and Physique.MORTAL_BODY, and reads the tag back. It
         * then sets realm QI_REFINING, an empty loadout, a cleared m_35311_ and the game-test
         * switches, and places the NPC at the block centre before it joins the level.
         */
        CountingNpc npc(int x, int y, int z) {
            CountingNpc npc = new CountingNpc(level);
            // Added to bodies first so close() discards it even if a later step fails.
            bodies.add(npc);
            CompoundTag identity = npc.m_20240_(new CompoundTag());
            identity.m_128359_("spiritRoot", SpiritRoot.NONE.id());
            identity.m_128359_("physique", Physique.MORTAL_BODY.id());
            npc.m_20258_(identity);
            npc.setRealmForGameTest(Realm.QI_REFINING);
            npc.setTechniqueLoadoutForGameTest(List.of());
            npc.m_35311_().m_6211_();
            npc.disableAutomaticCombatTargetingForGameTest();
            npc.makeEphemeralForGameTest();
            // Start with AI disabled and on the ground.
            npc.m_21557_(true);
            npc.m_6853_(true);
            BlockPos pos = origin.m_7918_(x, y, z);
            npc.m_6034_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D);
            helper.m_246336_(level.m_7967_(npc), "NPC fixture must enter resident level");
            return npc;
        }

        CountingCow cow(int x, int y, int z) {
            CountingCow cow = new CountingCow(level);
            bodies.add(cow);
            BlockPos pos = origin.m_7918_(x, y, z);
            cow.m_6034_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D);
            // Spawn as a calf.
            cow.m_146762_(-24_000);
            helper.m_246336_(level.m_7967_(cow), "Cow fixture must enter resident level");
            return cow;
        }

        /**
         * Creates a FakePlayer with a random UUID, revives it if it is already marked removed, and
         * restores its health. It seats the player on a new SeatEntity at the block centre, sets
         * realm FOUNDATION_BUILDING, and starts acceleration at the given multiplier. The player
         * is recorded in sources and the seat in bodies so close() undoes both.
         */
        ServerPlayer source(int multiplier, int x, int y, int z) {
            ServerPlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "accel_probe"));
            sources.add(player);
            if (player.m_213877_()) {
                player.revive();
            }
            player.m_21153_(player.m_21233_());
            BlockPos pos = origin.m_7918_(x, y, z);
            player.m_6034_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D);
            SeatEntity seat = new SeatEntity(level, pos);
            bodies.add(seat);
            player.m_7998_(seat, true);
            CultivationData data = CultivationCapability.get(player).orElseThrow(IllegalStateException::new);
            data.setRealm(Realm.FOUNDATION_BUILDING);
            data.startTimeAcceleration(multiplier);
            return player;
        }

        /**
         * Calls the handler's dispatch with this fixture's allocator, so repeated dispatches in
         * one test share its credit.
         */
        void dispatch(List<ServerPlayer> players, int perEntityCap, int globalBudget) {
            // Pass explicit caps rather than changing the shared config.
            TimeAccelerationHandler.accelerateEntityProgressForGameTest(
                    players, budget, perEntityCap, globalBudget);
        }

        /**
         * The fixture leaves ACTIVE_FIXTURES only after every action has run, even when some
         * failed, so a sweep never retries a partly closed fixture; the first failure is thrown
         * with the rest attached as suppressed.
         */
        @Override
        public void close() {
            if (closed) {
                return;
            }
            // Mark first so a repeated call cannot run the cleanup twice.
            // Every action runs; failures are reported together at the end.
            closed = true;
            List<Runnable> cleanup = new ArrayList<>();
            // Restore the game time before anything else.
            if (changedGameTime) {
                cleanup.add(this::restoreGameTime);
            }
            // Three separate actions per source, so a failure in one still lets the others run.
            for (ServerPlayer player : sources) {
                cleanup.add(() -> CultivationCapability.get(player)
                        .ifPresent(CultivationData::stopTimeAcceleration));
                cleanup.add(player::m_8127_);
                cleanup.add(() -> GameTestEntityIsolationHooks.quarantineFakePlayer(
                        player.m_284548_(), player));
            }
            // NPC channels are cancelled before the body is discarded.
            for (Entity body : bodies) {
                cleanup.add(() -> {
                    if (body instanceof WanderingCultivatorEntity npc) {
                        npc.combatChannelForGameTest().cancel(npc,
                                NpcCombatChannelController.Interruption.TARGET_LOST);
                    }
                });
                // Discard the body so no later sweep can see it.
                cleanup.add(body::m_146870_);
            }
            // Newest first, so a later change to the same block, ticket or biome cell is undone
            // before an earlier one.
            for (int i = restore.size() - 1; i >= 0; i--) {
                cleanup.add(restore.get(i));
            }
            RuntimeException failure = null;
            for (Runnable action : cleanup) {
                try {
                    action.run();
                } catch (RuntimeException ex) {
                    if (failure == null) {
                        failure = ex;
                    } else {
                        failure.addSuppressed(ex);
                    }
                }
            }
            ACTIVE_FIXTURES.remove(this);
            if (failure != null) {
                throw failure;
            }
        }
    }

    /**
     * A WanderingCultivatorEntity that counts m_8119_ calls, m_8107_ calls and requested
     * accelerated ticks, and feeds each aiStep and accepted hit to an attached
     * OrdinaryMeleeObservation.
     */
    private static final class CountingNpc extends WanderingCultivatorEntity {
        int bodyTicks;
        int aiSteps;
        int acceleratedTicks;
        OrdinaryMeleeObservation meleeObservation;

        CountingNpc(ServerLevel level) {
            super(ModEntities.WANDERING_CULTIVATOR.get(), level);
        }

        @Override
        public void m_8119_() {
            bodyTicks++;
            super.m_8119_();
        }

        /**
         * With an observation attached, the step is sampled before super.m_8107_ and always after
         * it, even when the step throws.
         */
        @Override
        public void m_8107_() {
            aiSteps++;
            if (meleeObservation == null) {
                super.m_8107_();
            } else {
                meleeObservation.beforeAiStep();
                try {
                    super.m_8107_();
                } finally {
                    meleeObservation.afterAiStep();
                }
            }
        }

        /**
         * Only hits accepted by the superclass on the observed target are counted.
         */
        @Override
        public boolean m_7327_(Entity target) {
            boolean accepted = super.m_7327_(target);
            if (accepted && meleeObservation != null && target == meleeObservation.target) {
                meleeObservation.acceptedMeleeHits++;
            }
            return accepted;
        }

        /**
         * Anonymous goal classes have an empty simple name, so the superclass name is printed for
         * them.
         */
        String runningGoalsForObservation() {
            return this.f_21345_.m_25386_()
                    .map(goal -> {
                        Goal implementation = goal.m_26015_();
                        String name = implementation.getClass().getSimpleName();
                        if (name.isEmpty()) {
                            name = implementation.getClass().getSuperclass().getSimpleName();
                        }
                        return goal.m_26012_() + ":" + name + implementation.m_7684_();
                    })
                    .collect(Collectors.joining(","));
        }

        /**
         * Counts the requested ticks before delegating, including requests the superclass then
         * declines, so tests compare acceleratedTicks with what dispatch asked for.
         */
        @Override
        public void advanceAcceleratedTicks(int ticks) {
            acceleratedTicks += ticks;
            super.advanceAcceleratedTicks(ticks);
        }
    }

    /**
     * A cow that counts every m_8119_ call, so a dispatch's whole-body extra ticks can be read off
     * calls.
     */
    private static final class CountingCow extends Cow {
        int calls;

        CountingCow(ServerLevel level) {
            super(EntityType.f_20557_, level);
        }

        @Override
        public void m_8119_() {
            calls++;
            super.m_8119_();
        }
    }
}
