/*
 * Game tests that check server-side work beside an unloaded chunk never blocks the server thread
 * and never loads that chunk. Three tests share one batch, and each reserves its own far-off edge
 * chunk. Each test holds only the edge chunk with a custom distance-0 ticket, then checks the work
 * waits for the cold east neighbour within a 50 ms budget. It then holds the neighbour and checks
 * the work completes. A fourth test, in its own batch, plans Qingqiu settlements twice off-thread
 * from identical seeds and requires the plans to match. The afterBatch hook releases every ticket
 * these tests might take.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.block.formation.FormationShellMaintenanceSavedData;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.worldgen.SectSettlementFeature;
import com.teldavo.cultivation.worldgen.qingqiu.QingqiuBiomeSource;
import com.teldavo.cultivation.worldgen.qingqiu.QingqiuOriginArrival;
import com.teldavo.cultivation.worldgen.qingqiu.QingqiuRegion;
import com.teldavo.cultivation.worldgen.qingqiu.QingqiuRegionIdentity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.AfterBatch;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.FixedBiomeSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class SyncLoadHotfix02971GameTests {
    /**
     * Batch name shared by the three chunk-edge tests, so afterBatch runs once after all of them.
     */
    public static final String BATCH = "syncLoadHotfix02971Batch";
    /**
     * Separate batch for the off-thread planning test, which takes no tickets and so is not
     * covered by afterBatch.
     */
    public static final String QINGQIU_BATCH = "syncLoadHotfix02971QingqiuBatch";

    /**
     * 50 ms, the most a single call may take before the tests treat it as blocking on a chunk
     * load.
     */
    private static final long NON_BLOCKING_CALL_BUDGET_NANOS = 50_000_000L;
    /**
     * 240 s of real time; failAfterWallClock reports a failure only after this much has passed.
     */
    private static final long WALL_CLOCK_LIMIT_NANOS = 240_000_000_000L;
    /**
     * Tick limit handed to each test, set high so the wall-clock limit, not the tick count,
     * decides when a stalled test fails.
     */
    private static final int TICK_BACKSTOP = 1_200_000;
    /**
     * Custom ticket type shared by hold and release; both pass the chunk itself as the ticket key,
     * so a release matches the earlier hold.
     */
    private static final TicketType<ChunkPos> HOLD =
            TicketType.m_9462_("teldavo_sync_load_02971", Comparator.comparingLong(ChunkPos::m_45588_));

    // Dedicated fixture chunks far from the other tests; afterBatch releases
    // their tickets however a case ends.
    private static final ChunkPos SHELL_EDGE = new ChunkPos(-63_000, -63_600);
    /**
     * Fixture edges sit 40 chunks apart on x, so one fixture's edge and four neighbours never
     * overlap another's.
     */
    private static final ChunkPos REMOVAL_EDGE = new ChunkPos(-63_040, -63_600);
    private static final ChunkPos INIT_EDGE = new ChunkPos(-63_080, -63_600);
    /**
     * Fixture block height used by all three edge tests.
     */
    private static final int CELL_Y = 300;
    /**
     * Radius of the test sphere, and the offset from the centre to the cells checked in the shell
     * test.
     */
    private static final int SHELL_RADIUS = 3;
    /**
     * Seed given to both Qingqiu generators and to every planning call, so the two runs can agree.
     */
    private static final long QINGQIU_SEED = 20260920L;

    private SyncLoadHotfix02971GameTests() {
    }

    /**
     * Releases all 15 chunks the edge tests could hold: each of the three edges plus its four side
     * neighbours. This runs however a test ended, including after a failure that skipped its own
     * release calls.
     */
    @AfterBatch(m_177036_ = BATCH)
    public static void afterBatch(ServerLevel level) {
        for (ChunkPos edge : List.of(SHELL_EDGE, REMOVAL_EDGE, INIT_EDGE)) {
            for (ChunkPos chunk : List.of(edge, east(edge), west(edge), north(edge), south(edge))) {
                release(level, chunk);
            }
        }
    }

    /**
     * Checks that placing a shell across a chunk boundary parks the boundary column while the east
     * neighbour is unloaded, then finishes it once the neighbour is resident. Phase 0 waits for
     * the edge chunk, checks the parking, and asks for the neighbour. Phase 1 waits for the
     * neighbour and drains the job. Phase 2 means the test is done.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = TICK_BACKSTOP)
    public static void stagedShellEdgeColumnParksUntilNeighbourChunkIsResident(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos platePos = helper.m_177449_(new BlockPos(1, 2, 1));
        level.m_7731_(platePos, ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_49966_(), 3);
        // Placing the plate block must create its block entity; without it the shell job cannot be
        // driven.
        if (!(level.m_7702_(platePos) instanceof FormationCorePlateBlockEntity plate)) {
            helper.m_177284_("The formation core plate block entity must exist");
            return;
        }

        // Both chunks must start unloaded, or the later "neighbour stays cold" checks would prove
        // nothing.
        ChunkPos neighbour = east(SHELL_EDGE);
        helper.m_246336_(!resident(level, SHELL_EDGE) && !resident(level, neighbour),
                "Both reserved shell chunks must start truly unloaded");
        // A distance-0 ticket loads only this chunk. The lambda below returns early until the
        // chunk is resident and is run again on later ticks.
        hold(level, SHELL_EDGE);
        // Centre sits on the edge chunk's boundary column. edgeCell is above it, innerCell is
        // toward the chunk interior, and neighbourCell falls in the east neighbour.
        BlockPos center = new BlockPos(SHELL_EDGE.m_45608_(), CELL_Y, SHELL_EDGE.m_45605_() + 8);
        BlockPos edgeCell = center.m_6630_(SHELL_RADIUS);
        BlockPos innerCell = center.m_122025_(SHELL_RADIUS);
        BlockPos neighbourCell = center.m_122030_(SHELL_RADIUS);
        Block barrier = ModBlocks.SECT_PROTECTION_BARRIER.get();
        // Phase counter shared across lambda runs. 0 waits for the edge chunk, 1 waits for the
        // neighbour, 2 makes later runs no-ops.
        AtomicInteger phase = new AtomicInteger();
        // Start of the wall-clock window measured by failAfterWallClock and reported by log.
        long startedAt = System.nanoTime();
        helper.m_177423_(() -> {
            if (phase.get() == 0) {
                if (!resident(level, SHELL_EDGE)) {
                    failAfterWallClock(helper, startedAt, "edge chunk " + SHELL_EDGE + " never became resident");
                    return;
                }
                helper.m_246336_(!resident(level, neighbour),
                        "A distance-0 ticket must leave the east neighbour non-resident");
                // Removes barriers left in this chunk by an earlier run, so the placed-or-not
                // checks below see only this run's work.
                clearBarriers(level, center, SHELL_EDGE);
                plate.startShellPlacementForGameTest(List.of(new FormationCorePlateBlockEntity.FormationSphere(center, SHELL_RADIUS)));
                // Six timed advances. Each must stay under 50 ms and leave the neighbour unloaded,
                // which shows the job skips rather than loading the chunk.
                for (int round = 0; round < 6; round++) {
                    long start = System.nanoTime();
                    plate.advanceShellPlacementJobsForGameTest();
                    long elapsed = System.nanoTime() - start;
                    boolean neighbourCold = !resident(level, neighbour);
                    helper.m_246336_(elapsed < NON_BLOCKING_CALL_BUDGET_NANOS && neighbourCold,
                            "Advancing an edge column must neither block nor load the neighbour; ms="
                                    + elapsed / 1_000_000L + " neighbourCold=" + neighbourCold);
                }
                // The job must still be pending, and neither the edge cell nor the inner cell may
                // hold a barrier. The whole column waits, not just the cell next to the cold
                // chunk.
                helper.m_246336_(plate.hasPendingShellPlacement()
                                && !level.m_8055_(edgeCell).m_60713_(barrier)
                                && !level.m_8055_(innerCell).m_60713_(barrier),
                        "The resident edge column must park as a whole while its east neighbour is cold");
                // Only now is the neighbour requested. Its load happens on later ticks, which
                // phase 1 waits for.
                hold(level, neighbour);
                phase.set(1);
                return;
            }
            if (phase.get() != 1) {
                return;
            }
            if (!resident(level, neighbour)) {
                failAfterWallClock(helper, startedAt, "neighbour chunk " + neighbour + " never became resident");
                return;
            }
            // Tells the plate the neighbour chunk is loaded so the parked column can resume.
            plate.notifyShellPlacementChunkLoaded(neighbour);
            // At most 200 advances, stopping early once nothing is pending, so an unfinished job
            // ends the loop instead of spinning forever.
            for (int round = 0; round < 200 && plate.hasPendingShellPlacement(); round++) {
                plate.advanceShellPlacementJobsForGameTest();
            }
            boolean completed = !plate.hasPendingShellPlacement();
            boolean edgePlaced = level.m_8055_(edgeCell).m_60713_(barrier);
            boolean innerPlaced = level.m_8055_(innerCell).m_60713_(barrier);
            boolean neighbourPlaced = level.m_8055_(neighbourCell).m_60713_(barrier);
            // Results are read before cleanup, and both chunks are cleared and released before the
            // final check. This leaves no barriers or tickets behind whatever that check decides.
            clearBarriers(level, center, SHELL_EDGE);
            clearBarriers(level, center, neighbour);
            release(level, SHELL_EDGE);
            release(level, neighbour);
            phase.set(2);
            helper.m_246336_(completed && edgePlaced && innerPlaced && neighbourPlaced,
                    "After the neighbour is resident the parked edge column must complete, not be swallowed; completed="
                            + completed + " edge=" + edgePlaced + " inner=" + innerPlaced + " neighbour=" + neighbourPlaced);
            log("shellEdge", startedAt, "edge column parked while east neighbour cold, completed after wake");
            helper.m_177412_();
        });
    }

    /**
     * Checks that the shell-removal journal restores an interior cell at once but keeps the row
     * for a cell on the chunk's east edge until the east neighbour is resident. It then checks
     * that row drains after a save and another tick.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = TICK_BACKSTOP)
    public static void shellRemovalAtChunkEdgeWaitsForNeighbourChunks(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // Saved data shared by the level; it holds the pending removal rows this test enqueues and
        // inspects.
        FormationShellMaintenanceSavedData data = FormationShellMaintenanceSavedData.get(level);
        ChunkPos neighbour = east(REMOVAL_EDGE);
        helper.m_246336_(!resident(level, REMOVAL_EDGE) && !resident(level, neighbour),
                "Both reserved removal chunks must start truly unloaded");
        hold(level, REMOVAL_EDGE);
        // edgeTarget lies on the edge chunk's boundary column, and interiorTarget is SHELL_RADIUS
        // blocks further into the same chunk.
        BlockPos edgeTarget = new BlockPos(REMOVAL_EDGE.m_45608_(), CELL_Y, REMOVAL_EDGE.m_45605_() + 8);
        BlockPos interiorTarget = edgeTarget.m_122025_(SHELL_RADIUS);
        Block barrier = ModBlocks.SECT_PROTECTION_BARRIER.get();
        AtomicInteger phase = new AtomicInteger();
        long startedAt = System.nanoTime();
        helper.m_177423_(() -> {
            if (phase.get() == 0) {
                if (!resident(level, REMOVAL_EDGE)) {
                    failAfterWallClock(helper, startedAt, "edge chunk " + REMOVAL_EDGE + " never became resident");
                    return;
                }
                // Places the two fixture barriers directly inside the loaded edge chunk, so the
                // journal has real blocks to restore.
                for (BlockPos target : List.of(edgeTarget, interiorTarget)) {
                    level.m_7731_(target, barrier.m_49966_(), 18);
                }
                helper.m_246336_(!resident(level, neighbour),
                        "Placing the fixture barriers must not load the east neighbour");
                // Positions go in as packed longs, the same form the pending-row checks look up.
                data.enqueueRemoval(List.of(edgeTarget.m_121878_(), interiorTarget.m_121878_()), Map.of());
                helper.m_246336_(data.hasPendingPositionForGameTest(edgeTarget.m_121878_())
                                && data.hasPendingPositionForGameTest(interiorTarget.m_121878_()),
                        "The fixture rows must be on the journal");
                // Five timed ticks. Each must stay under 50 ms and leave the neighbour unloaded
                // while the journal works through its rows.
                for (int round = 0; round < 5; round++) {
                    long start = System.nanoTime();
                    data.tickForGameTest(level);
                    long elapsed = System.nanoTime() - start;
                    boolean neighbourCold = !resident(level, neighbour);
                    helper.m_246336_(elapsed < NON_BLOCKING_CALL_BUDGET_NANOS && neighbourCold,
                            "Restoring next to a cold neighbour must neither block nor load it; ms="
                                    + elapsed / 1_000_000L + " neighbourCold=" + neighbourCold);
                }
                // The interior cell must already be air: a cold neighbour may hold back only the
                // cell beside it, not its whole bucket.
                helper.m_246336_(level.m_8055_(interiorTarget).m_60795_(),
                        "An interior cell of the same resident bucket must still be restored");
                helper.m_246336_(data.hasPendingPositionForGameTest(edgeTarget.m_121878_())
                                && level.m_8055_(edgeTarget).m_60713_(barrier),
                        "The edge cell must wait (barrier kept, row retained) while its east neighbour is cold");
                // Requests the neighbour. Phase 1 waits until it is resident before ticking the
                // journal again.
                hold(level, neighbour);
                phase.set(1);
                return;
            }
            if (phase.get() != 1) {
                return;
            }
            if (!resident(level, neighbour)) {
                failAfterWallClock(helper, startedAt, "neighbour chunk " + neighbour + " never became resident");
                return;
            }
            // Saves, then ticks once per lambda run. If rows remain, the run returns and the next
            // tick tries again until the wall-clock limit.
            data.saveForGameTest();
            data.tickForGameTest(level);
            if (data.hasPendingPositionForGameTest(edgeTarget.m_121878_())
                    || data.hasPendingPositionForGameTest(interiorTarget.m_121878_())) {
                failAfterWallClock(helper, startedAt, "the fixture rows never drained after the neighbour was resident");
                return;
            }
            boolean restored = level.m_8055_(edgeTarget).m_60795_();
            // Tickets are released and the phase set before the final check, so the chunks are let
            // go whatever it decides.
            release(level, REMOVAL_EDGE);
            release(level, neighbour);
            phase.set(2);
            helper.m_246336_(restored,
                    "Once the east neighbour is resident the waiting edge row must restore the cell to AIR");
            log("removalEdge", startedAt, "interior restored, edge waited, edge restored after neighbour");
            helper.m_177412_();
        });
    }

    /**
     * Checks that deferred sect initialization answers WAITING_CHUNK for a piece on the chunk's
     * east edge while the neighbour is unloaded, without loading it. It also checks an interior
     * piece gets READY straight away, and the edge piece gets READY once the neighbour is
     * resident.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = TICK_BACKSTOP)
    public static void deferredSectInitializationWaitsForNeighbourHalo(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ChunkPos neighbour = east(INIT_EDGE);
        helper.m_246336_(!resident(level, INIT_EDGE) && !resident(level, neighbour),
                "Both reserved initialization chunks must start truly unloaded");
        hold(level, INIT_EDGE);
        // Fixed seed passed to every probe call, so all three calls describe the same settlement.
        long seed = 10_609L;
        BlockPos center = new BlockPos(INIT_EDGE.m_45604_() + 8, CELL_Y, INIT_EDGE.m_45605_() + 8);
        BlockPos edgePiece = new BlockPos(INIT_EDGE.m_45608_(), CELL_Y, INIT_EDGE.m_45605_() + 8);
        // Same position as center: the chunk's middle, eight blocks from every side.
        BlockPos interiorPiece = new BlockPos(INIT_EDGE.m_45604_() + 8, CELL_Y, INIT_EDGE.m_45605_() + 8);
        AtomicInteger phase = new AtomicInteger();
        long startedAt = System.nanoTime();
        helper.m_177423_(() -> {
            if (phase.get() == 0) {
                if (!resident(level, INIT_EDGE)) {
                    failAfterWallClock(helper, startedAt, "edge chunk " + INIT_EDGE + " never became resident");
                    return;
                }
                helper.m_246336_(!resident(level, neighbour),
                        "A distance-0 ticket must leave the east neighbour non-resident");
                // Only a piece that can reach the boundary waits: an interior
                // piece must not be held by a neighbour chunk it can never touch.
                helper.m_246336_("READY".equals(SectSettlementFeature.deferredInitializationProbeForGameTest(
                                level, seed, center, interiorPiece, true)),
                        "An interior one-block piece must not wait for a neighbour it cannot reach");
                long start = System.nanoTime();
                // Only this probe is timed and followed by a neighbour check, since it is the one
                // that could reach into the cold chunk.
                String result = SectSettlementFeature.deferredInitializationProbeForGameTest(level, seed, center, edgePiece, false);
                long elapsed = System.nanoTime() - start;
                boolean neighbourCold = !resident(level, neighbour);
                helper.m_246336_("WAITING_CHUNK".equals(result) && elapsed < NON_BLOCKING_CALL_BUDGET_NANOS && neighbourCold,
                        "A container on the chunk edge must wait for the east neighbour instead of loading it; result="
                                + result + " ms=" + elapsed / 1_000_000L + " neighbourCold=" + neighbourCold);
                // After WAITING_CHUNK the neighbour is requested. Phase 1 probes again once it is
                // resident.
                hold(level, neighbour);
                phase.set(1);
                return;
            }
            if (phase.get() != 1) {
                return;
            }
            if (!resident(level, neighbour)) {
                failAfterWallClock(helper, startedAt, "neighbour chunk " + neighbour + " never became resident");
                return;
            }
            // Same probe as phase 1's READY check, with the last argument set as for the interior
            // piece, now with the halo loaded.
            String gates = SectSettlementFeature.deferredInitializationProbeForGameTest(level, seed, center, edgePiece, true);
            release(level, INIT_EDGE);
            release(level, neighbour);
            phase.set(2);
            helper.m_246336_("READY".equals(gates),
                    "Once the east neighbour is resident the edge piece gates must open; got " + gates);
            log("deferredInitHalo", startedAt, "edge WAITING_CHUNK without loading, READY after neighbour");
            helper.m_177412_();
        });
    }

    /**
     * Plans the ancestral-land structure over up to 256 candidate chunks on two independent
     * generators built from the same seed. It checks submitting the work takes under 50 ms, both
     * runs produce identical per-candidate results, and at least one candidate is valid.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = QINGQIU_BATCH,
            m_177042_ = TICK_BACKSTOP)
    public static void qingqiuSettlementPlanningRunsOffThreadDeterministically(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        Registry<Biome> biomes = level.m_9598_().m_175515_(Registries.f_256952_);
        Holder.Reference<Biome> plains = biomes.m_246971_(Biomes.f_48202_);
        Holder.Reference<Biome> grove = biomes.m_246971_(QingqiuRegion.GROVE);
        Holder.Reference<Biome> highlands = biomes.m_246971_(QingqiuRegion.HIGHLANDS);
        Holder.Reference<Biome> waters = biomes.m_246971_(QingqiuRegion.WATERS);
        Holder.Reference<NoiseGeneratorSettings> noiseSettings = level.m_9598_()
                .m_175515_(Registries.f_256932_).m_246971_(NoiseGeneratorSettings.f_64432_);

        // Two independent generators with the same seed; agreement between their
        // plans is the determinism the async path has to guarantee.
        QingqiuBiomeSource first = new QingqiuBiomeSource(new FixedBiomeSource(plains),
                QINGQIU_SEED, grove, highlands, waters);
        // Each run gets its own biome source, random state and generator, so shared state cannot
        // make the two runs agree by accident.
        QingqiuBiomeSource second = new QingqiuBiomeSource(new FixedBiomeSource(plains),
                QINGQIU_SEED, grove, highlands, waters);
        RandomState firstState = RandomState.m_255302_(noiseSettings.m_203334_(),
                level.m_9598_().m_255025_(Registries.f_256865_), QINGQIU_SEED);
        RandomState secondState = RandomState.m_255302_(noiseSettings.m_203334_(),
                level.m_9598_().m_255025_(Registries.f_256865_), QINGQIU_SEED);
        ChunkGenerator firstGenerator = new NoiseBasedChunkGenerator(first, noiseSettings);
        ChunkGenerator secondGenerator = new NoiseBasedChunkGenerator(second, noiseSettings);

        // Scan along a fixed row for the first region that exists.
        QingqiuRegionIdentity.Region region = null;
        // Samples 33 points from -4096 to 4096 in steps of 256 at z -2648, stopping at the first
        // one where regionAt returns a region.
        for (int x = -4_096; x <= 4_096 && region == null; x += 256) {
            region = first.regionAt(x, -2_648, firstState.m_224579_());
        }
        helper.m_246336_(region != null, "The deterministic Qingqiu fixture region must exist");
        // At most the first 256 candidates, turned into chunk positions in the region's own order.
        List<ChunkPos> candidates = region.candidates().stream().limit(256).map(ChunkPos::new).toList();

        Structure structure = level.m_9598_()
                .m_175515_(Registries.f_256944_)
                .m_7745_(ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "qingqiu_ancestral_land"));
        helper.m_246336_(structure != null, "The ancestral-land structure must be registered");

        // Times only the submission of both planning chains, not the planning itself.
        long submitted = System.nanoTime();
        CompletableFuture<List<String>> firstPlans = planAll(level, structure, firstGenerator, first, firstState, candidates);
        CompletableFuture<List<String>> secondPlans = planAll(level, structure, secondGenerator, second, secondState, candidates);
        long submitNanos = System.nanoTime() - submitted;
        helper.m_246336_(submitNanos < NON_BLOCKING_CALL_BUDGET_NANOS,
                "Submitting settlement planning must not run it on the server thread; ms=" + submitNanos / 1_000_000L);

        long startedAt = System.nanoTime();
        helper.m_177423_(() -> {
            // Waits across ticks for both chains to finish; failAfterWallClock reports a failure
            // only after 240 s.
            if (!firstPlans.isDone() || !secondPlans.isDone()) {
                failAfterWallClock(helper, startedAt, "off-thread settlement planning did not finish");
                return;
            }
            List<String> firstPlanList = firstPlans.join();
            List<String> secondPlanList = secondPlans.join();
            // Plans that did not produce a valid start end with "=invalid"; only the others count
            // toward the "at least one" check and the log.
            List<String> valid = firstPlanList.stream().filter(plan -> !plan.endsWith("=invalid")).toList();
            helper.m_246336_(firstPlanList.size() == candidates.size() && firstPlanList.equals(secondPlanList),
                    "Independent off-thread plans must agree per candidate; first=" + valid + " second="
                            + secondPlanList.stream().filter(plan -> !plan.endsWith("=invalid")).toList());
            helper.m_246336_(!valid.isEmpty(),
                    "At least one candidate must plan a real ancestral land off-thread; checked " + firstPlanList.size());
            log("qingqiuPlan", startedAt, "valid=" + valid.size() + "/" + firstPlanList.size() + " plans=" + valid);
            helper.m_177412_();
        });
    }

    /**
     * Chains one async plan per candidate, so candidates are planned one at a time in list order.
     * The returned list holds one "chunk=description" entry per candidate in that same order.
     */
    private static CompletableFuture<List<String>> planAll(
            ServerLevel level,
            Structure structure,
            ChunkGenerator generator,
            QingqiuBiomeSource source,
            RandomState state,
            List<ChunkPos> candidates
    ) {
        // One list is passed down the whole chain. Only one stage touches it at a time, since each
        // stage starts after the previous one completes.
        CompletableFuture<List<String>> chain = CompletableFuture.completedFuture(new ArrayList<>());
        for (ChunkPos candidate : candidates) {
            // Each stage starts its candidate's plan only after the previous candidate's plan has
            // been added.
            chain = chain.thenCompose(plans -> QingqiuOriginArrival.planAsync(
                            level, structure, generator, source, state, QINGQIU_SEED, candidate)
                    .thenApply(start -> {
                        plans.add(candidate + "=" + describe(start));
                        return plans;
                    }));
        }
        return chain;
    }

    /**
     * A valid start becomes its piece count, "@", and the value of m_73601_. Anything else becomes
     * "invalid", which the planning test filters on.
     */
    private static String describe(StructureStart start) {
        return start.m_73603_() ? start.m_73602_().size() + "@" + start.m_73601_() : "invalid";
    }

    /**
     * Logs a passing test with its elapsed wall time in milliseconds.
     */
    private static void log(String test, long startedAt, String detail) {
        TeldavoCultivationMod.LOGGER.info("[S2FIX-02971] {} PASS wallMs={} {}", test,
                (System.nanoTime() - startedAt) / 1_000_000L, detail);
    }

    /**
     * Does nothing while under 240 s, so the caller's lambda returns and waits another tick. Past
     * that, the test fails with the given reason.
     */
    private static void failAfterWallClock(GameTestHelper helper, long startedAt, String what) {
        if (System.nanoTime() - startedAt > WALL_CLOCK_LIMIT_NANOS) {
            helper.m_177284_(what + " within " + (WALL_CLOCK_LIMIT_NANOS / 1_000_000_000L) + " s wall clock");
        }
    }

    /**
     * Turns barriers back into air within a 7×7×7 cube around center, limited to the columns that
     * fall inside the given chunk. It only touches a chunk the caller already holds.
     */
    private static void clearBarriers(ServerLevel level, BlockPos center, ChunkPos chunk) {
        Block barrier = ModBlocks.SECT_PROTECTION_BARRIER.get();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int x = center.m_123341_() - 3; x <= center.m_123341_() + 3; x++) {
            // An arithmetic shift floors, so negative coordinates map to the right chunk; for
            // example, block x -1,008,001 >> 4 is -63,001.
            if ((x >> 4) != chunk.f_45578_) {
                continue;
            }
            for (int z = center.m_123343_() - 3; z <= center.m_123343_() + 3; z++) {
                if ((z >> 4) != chunk.f_45579_) {
                    continue;
                }
                for (int y = center.m_123342_() - 3; y <= center.m_123342_() + 3; y++) {
                    cursor.m_122178_(x, y, z);
                    if (level.m_8055_(cursor).m_60713_(barrier)) {
                        level.m_7731_(cursor, Blocks.f_50016_.m_49966_(), 18);
                    }
                }
            }
        }
    }

    /**
     * A chunk counts as resident when the chunk source returns it for this query without it being
     * created here.
     */
    private static boolean resident(ServerLevel level, ChunkPos chunk) {
        return level.m_7726_().m_7131_(chunk.f_45578_, chunk.f_45579_) != null;
    }

    /**
     * Adds a distance-0 ticket keyed by the chunk itself; a neighbour of a held chunk stays
     * unloaded unless it gets its own ticket.
     */
    private static void hold(ServerLevel level, ChunkPos chunk) {
        level.m_7726_().m_8387_(HOLD, chunk, 0, chunk);
    }

    private static void release(ServerLevel level, ChunkPos chunk) {
        level.m_7726_().m_8438_(HOLD, chunk, 0, chunk);
    }

    /**
     * East, west, north and south step one chunk on x or z; the tests use east, while afterBatch
     * uses all four.
     */
    private static ChunkPos east(ChunkPos chunk) {
        return new ChunkPos(chunk.f_45578_ + 1, chunk.f_45579_);
    }

    private static ChunkPos west(ChunkPos chunk) {
        return new ChunkPos(chunk.f_45578_ - 1, chunk.f_45579_);
    }

    private static ChunkPos north(ChunkPos chunk) {
        return new ChunkPos(chunk.f_45578_, chunk.f_45579_ - 1);
    }

    private static ChunkPos south(ChunkPos chunk) {
        return new ChunkPos(chunk.f_45578_, chunk.f_45579_ + 1);
    }
}
