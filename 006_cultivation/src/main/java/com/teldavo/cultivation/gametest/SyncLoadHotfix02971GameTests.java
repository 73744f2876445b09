/*
 * Game tests that pin far-off chunks with their own ticket type and check that staged work waits
 * for an absent neighbour chunk instead of loading it. The two chunk tests run the same two-phase
 * sequence inside the repeated tick callback. In phase 0 they wait for the held edge chunk, check
 * the east neighbour is still cold, and time the call under test. They then hold the neighbour,
 * and in phase 1 check that the parked work now completes. The third test builds two identical
 * generator stacks, plans up to 256 ancestral-land candidates on each through chained futures, and
 * later compares both ordered result lists.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.worldgen.SectSettlementFeature;
import com.teldavo.cultivation.worldgen.qingqiu.QingqiuBiomeSource;
import com.teldavo.cultivation.worldgen.qingqiu.QingqiuOriginArrival;
import com.teldavo.cultivation.worldgen.qingqiu.QingqiuRegion;
import com.teldavo.cultivation.worldgen.qingqiu.QingqiuRegionIdentity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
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

/**
 * Verifies that staged work does not synchronously load chunks.
 *
 * <p>The invariant under test is not "the touched chunk is resident", but rather
 * "advancing a unit while a neighbouring chunk is still absent never makes that
 * neighbour resident". All ancestral-land plans are submitted to the worker first;
 * the server-thread assertions only inspect completed results and resident columns.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class SyncLoadHotfix02971GameTests {
    /**
     * Batch name that ties both chunk tests to afterBatch, so tickets left by a failed test are
     * released once the batch ends.
     */
    public static final String BATCH = "syncLoadHotfix02971Batch";
    public static final String QINGQIU_BATCH = "syncLoadHotfix02971QingqiuBatch";

    /**
     * 50 ms ceiling for any single call made on the server thread, compared against
     * System.nanoTime deltas.
     */
    private static final long NON_BLOCKING_CALL_BUDGET_NANOS = 50_000_000L;
    /**
     * 240 s; until this much real time has passed, a not-yet-resident chunk or an unfinished
     * future only makes the callback return and retry later.
     */
    private static final long WALL_CLOCK_LIMIT_NANOS = 240_000_000_000L;
    /**
     * Tick timeout for each test, set high so the wall-clock limit above is normally what ends a
     * stuck test.
     */
    private static final int TICK_BACKSTOP = 1_200_000;
    /**
     * Ticket type owned by these tests; hold and release both pass it with distance 0, so they add
     * and remove the same ticket.
     */
    private static final TicketType<ChunkPos> HOLD = TicketType.m_9462_(
            "teldavo_sync_load_02971",
            Comparator.comparingLong(ChunkPos::m_45588_));

    /**
     * Reserved chunk about 1,008,000 blocks west of the origin on x (-63,000 × 16), chosen so it
     * can start unloaded; the three edges sit 40 chunks apart on the same row.
     */
    private static final ChunkPos SHELL_EDGE = new ChunkPos(-63_000, -63_600);
    private static final ChunkPos REMOVAL_EDGE = new ChunkPos(-63_040, -63_600);
    private static final ChunkPos INIT_EDGE = new ChunkPos(-63_080, -63_600);
    /**
     * Block height shared by every shell and initialization cell the tests place or probe.
     */
    private static final int CELL_Y = 300;
    /**
     * Sphere radius for the shell test; clearBarriers scans the same radius, a 7 × 7 × 7 box
     * around the centre.
     */
    private static final int SHELL_RADIUS = 3;

    /**
     * Seed passed to both biome sources, both random states and every planAsync call, so the two
     * plan lists can only differ through nondeterminism.
     */
    private static final long QINGQIU_SEED = 20_260_920L;

    private SyncLoadHotfix02971GameTests() {
    }

    /**
     * Releases the edge, east, west, north and south chunks of each reserved edge whether or not a
     * test held them. Cleanup therefore does not depend on a test reaching its own release calls.
     */
    @AfterBatch(m_177036_ = BATCH)
    public static void afterBatch(ServerLevel level) {
        for (ChunkPos edge : List.of(SHELL_EDGE, REMOVAL_EDGE, INIT_EDGE)) {
            for (ChunkPos chunk : List.of(edge, east(edge), west(edge), north(edge), south(edge))) {
                release(level, chunk);
            }
        }
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = BATCH,
            m_177047_ = 2L,
            m_177042_ = TICK_BACKSTOP)
    public static void stagedShellEdgeColumnParksUntilNeighbourChunkIsResident(GameTestHelper helper) {
        // The plate goes into the test structure's area, which is resident, while the shell is
        // centred far away on the reserved edge chunk.
        ServerLevel level = helper.m_177100_();
        BlockPos platePos = helper.m_177449_(new BlockPos(1, 2, 1));
        level.m_7731_(platePos, ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_49966_(), 3);
        // The rest of the test drives placement through this block entity, so a missing one ends
        // the test at once.
        if (!(level.m_7702_(platePos) instanceof FormationCorePlateBlockEntity plate)) {
            helper.m_177284_("The formation core plate block entity must exist");
            return;
        }

        ChunkPos neighbour = east(SHELL_EDGE);
        // Precondition: if anything else already had these chunks resident, the later
        // cold-neighbour checks would prove nothing.
        helper.m_246336_(!resident(level, SHELL_EDGE) && !resident(level, neighbour),
                "Both reserved shell chunks must start truly unloaded");
        hold(level, SHELL_EDGE);
        // The centre lies on the edge column of SHELL_EDGE, so the radius-3 sphere reaches into
        // the east neighbour, where neighbourCell is checked once that chunk is held.
        BlockPos center = new BlockPos(
                SHELL_EDGE.m_45608_(),
                CELL_Y,
                SHELL_EDGE.m_45605_() + 8);
        BlockPos edgeCell = center.m_6630_(SHELL_RADIUS);
        BlockPos innerCell = center.m_122025_(SHELL_RADIUS);
        BlockPos neighbourCell = center.m_122030_(SHELL_RADIUS);
        Block barrier = ModBlocks.SECT_PROTECTION_BARRIER.get();
        AtomicInteger phase = new AtomicInteger();
        long startedAt = System.nanoTime();

        // Runs again on later ticks; phase 0 handles the cold-neighbour checks, phase 1 the
        // wake-up, and phase 2 makes any further callbacks do nothing.
        helper.m_177423_(() -> {
            if (phase.get() == 0) {
                if (!resident(level, SHELL_EDGE)) {
                    failAfterWallClock(helper, startedAt, "edge chunk " + SHELL_EDGE + " never became resident");
                    return;
                }
                helper.m_246336_(!resident(level, neighbour),
                        "A distance-0 ticket must leave the east neighbour non-resident");
                // Removes barriers left in this chunk by an earlier run, so the not-placed checks
                // below start from no barriers.
                clearBarriers(level, center, SHELL_EDGE);
                plate.startShellPlacementForGameTest(List.of(new FormationCorePlateBlockEntity.FormationSphere(center, SHELL_RADIUS)));
                // A one-block unit whose 3x3x3 neighbourhood crosses the border is an indivisible edge column;
                // repeated awakenings must neither load the cold neighbour nor place a single cell.
                for (int round = 0; round < 6; round++) {
                    long start = System.nanoTime();
                    plate.advanceShellPlacementJobsForGameTest();
                    long elapsed = System.nanoTime() - start;
                    boolean neighbourCold = !resident(level, neighbour);
                    helper.m_246336_(elapsed < NON_BLOCKING_CALL_BUDGET_NANOS && neighbourCold,
                            "Advancing an edge column must neither block nor load the neighbour; ms="
                                    + (elapsed / 1_000_000L) + " neighbourCold=" + neighbourCold);
                }
                // Passes only if the job is still pending and neither the edge cell nor the inner
                // cell received a barrier, which shows the unit was deferred whole rather than
                // partly placed.
                helper.m_246336_(plate.hasPendingShellPlacement()
                                && !level.m_8055_(edgeCell).m_60713_(barrier)
                                && !level.m_8055_(innerCell).m_60713_(barrier),
                        "The resident edge column must park as a whole while its east neighbour is cold");

                // The neighbour is held only after the parking checks, so its ticket cannot be
                // what kept it cold earlier.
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

            // Wakes the parked job for the newly resident chunk before advancing; up to 200
            // further rounds run, stopping early once nothing is pending.
            plate.notifyShellPlacementChunkLoaded(neighbour);
            for (int round = 0; round < 200 && plate.hasPendingShellPlacement(); round++) {
                plate.advanceShellPlacementJobsForGameTest();
            }
            boolean completed = !plate.hasPendingShellPlacement();
            boolean edgePlaced = level.m_8055_(edgeCell).m_60713_(barrier);
            boolean innerPlaced = level.m_8055_(innerCell).m_60713_(barrier);
            boolean neighbourPlaced = level.m_8055_(neighbourCell).m_60713_(barrier);
            // Cleanup and ticket release come before the final assertion, and phase moves to 2, so
            // a failing check leaves no barriers or tickets and later callbacks return
            // immediately.
            clearBarriers(level, center, SHELL_EDGE);
            clearBarriers(level, center, neighbour);
            release(level, SHELL_EDGE);
            release(level, neighbour);
            phase.set(2);
            helper.m_246336_(completed && edgePlaced && innerPlaced && neighbourPlaced,
                    "After the neighbour is resident the parked edge column must complete, not be swallowed; completed="
                            + completed + " edge=" + edgePlaced + " inner=" + innerPlaced
                            + " neighbour=" + neighbourPlaced);
            log("shellEdge", startedAt, "edge column parked while east neighbour cold, completed after wake");
            helper.m_177412_();
        });
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = BATCH,
            m_177047_ = 2L,
            m_177042_ = TICK_BACKSTOP)
    public static void deferredSectInitializationWaitsForNeighbourHalo(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ChunkPos neighbour = east(INIT_EDGE);
        helper.m_246336_(!resident(level, INIT_EDGE) && !resident(level, neighbour),
                "Both reserved initialization chunks must start truly unloaded");
        hold(level, INIT_EDGE);
        // Fixed seed (103 × 103 = 10,609) used for all three probes, so the edge piece is probed
        // under the same seed before and after the neighbour is held.
        long seed = 103L * 103L;
        BlockPos center = new BlockPos(INIT_EDGE.m_45604_() + 8, CELL_Y, INIT_EDGE.m_45605_() + 8);
        // Sits on the chunk's edge column, while interiorPiece matches the centre eight blocks in
        // on both axes; only the edge piece can reach the east neighbour.
        BlockPos edgePiece = new BlockPos(INIT_EDGE.m_45608_(), CELL_Y, INIT_EDGE.m_45605_() + 8);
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
                // A one-block volume entirely inside its chunk cannot need its halo.
                helper.m_246336_("READY".equals(SectSettlementFeature.deferredInitializationProbeForGameTest(
                                level, seed, center, interiorPiece, true)),
                        "An interior one-block piece must not wait for a neighbour it cannot reach");

                // The call is timed alone so the 50 ms budget covers only the edge probe that is
                // expected to return WAITING_CHUNK.
                long start = System.nanoTime();
                String result = SectSettlementFeature.deferredInitializationProbeForGameTest(
                        level, seed, center, edgePiece, false);
                long elapsed = System.nanoTime() - start;
                boolean neighbourCold = !resident(level, neighbour);
                helper.m_246336_("WAITING_CHUNK".equals(result) && elapsed < NON_BLOCKING_CALL_BUDGET_NANOS && neighbourCold,
                        "A container on the chunk edge must wait for the east neighbour instead of loading it; result="
                                + result + " ms=" + (elapsed / 1_000_000L) + " neighbourCold=" + neighbourCold);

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

            // The same edge piece is probed again with the final flag set to true, and must now
            // report READY.
            String gates = SectSettlementFeature.deferredInitializationProbeForGameTest(
                    level, seed, center, edgePiece, true);
            // Tickets are released and phase set to 2 before asserting, so a failure leaves
            // nothing held.
            release(level, INIT_EDGE);
            release(level, neighbour);
            phase.set(2);
            helper.m_246336_("READY".equals(gates),
                    "Once the east neighbour is resident the edge piece gates must open; got " + gates);
            log("deferredInitHalo", startedAt, "edge WAITING_CHUNK without loading, READY after neighbour");
            helper.m_177412_();
        });
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = QINGQIU_BATCH,
            m_177042_ = TICK_BACKSTOP)
    public static void qingqiuSettlementPlanningRunsOffThreadDeterministically(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        Registry<Biome> biomes = level.m_9598_().m_175515_(Registries.f_256952_);
        Holder.Reference<Biome> plains = biomes.m_246971_(Biomes.f_48202_);
        Holder.Reference<Biome> grove = biomes.m_246971_(QingqiuRegion.GROVE);
        Holder.Reference<Biome> highlands = biomes.m_246971_(QingqiuRegion.HIGHLANDS);
        Holder.Reference<Biome> waters = biomes.m_246971_(QingqiuRegion.WATERS);
        Holder.Reference<NoiseGeneratorSettings> noiseSettings = level.m_9598_().m_175515_(Registries.f_256932_)
                .m_246971_(NoiseGeneratorSettings.f_64432_);
        // Two separately built sources and random states with the same seed and biomes; identical
        // plans from both show the planning depends only on its inputs.
        QingqiuBiomeSource first = new QingqiuBiomeSource(
                new FixedBiomeSource(plains), QINGQIU_SEED, grove, highlands, waters);
        QingqiuBiomeSource second = new QingqiuBiomeSource(
                new FixedBiomeSource(plains), QINGQIU_SEED, grove, highlands, waters);
        RandomState firstState = RandomState.m_255302_(noiseSettings.m_203334_(),
                level.m_9598_().m_255025_(Registries.f_256865_), QINGQIU_SEED);
        RandomState secondState = RandomState.m_255302_(noiseSettings.m_203334_(),
                level.m_9598_().m_255025_(Registries.f_256865_), QINGQIU_SEED);
        ChunkGenerator firstGenerator = new NoiseBasedChunkGenerator(first, noiseSettings);
        ChunkGenerator secondGenerator = new NoiseBasedChunkGenerator(second, noiseSettings);
        QingqiuRegionIdentity.Region region = null;
        // Scan a fixed row for the first Qingqiu region.
        for (int x = -4096; x <= 4096 && region == null; x += 256) {
            region = first.regionAt(x, -2_648, firstState.m_224579_());
        }
        helper.m_246336_(region != null, "The deterministic Qingqiu fixture region must exist");
        // Caps planning at 256 candidates to bound the work chained in planAll.
        List<ChunkPos> candidates = region.candidates().stream().limit(256).map(ChunkPos::new).toList();
        Structure structure = level.m_9598_().m_175515_(Registries.f_256944_)
                .m_7745_(ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "qingqiu_ancestral_land"));
        helper.m_246336_(structure != null, "The ancestral-land structure must be registered");

        // Only building both future chains is timed here; the planning itself must finish later,
        // off the server thread, for this to stay under 50 ms.
        long submitted = System.nanoTime();
        CompletableFuture<List<String>> firstPlans = planAll(level, structure, firstGenerator, first, firstState, candidates);
        CompletableFuture<List<String>> secondPlans = planAll(level, structure, secondGenerator, second, secondState, candidates);
        long submitNanos = System.nanoTime() - submitted;
        helper.m_246336_(submitNanos < NON_BLOCKING_CALL_BUDGET_NANOS,
                "Submitting settlement planning must not run it on the server thread; ms="
                        + submitNanos / 1_000_000L);

        long startedAt = System.nanoTime();
        helper.m_177423_(() -> {
            // Polls until both chains finish, failing only after the wall-clock limit.
            if (!firstPlans.isDone() || !secondPlans.isDone()) {
                failAfterWallClock(helper, startedAt, "off-thread settlement planning did not finish");
                return;
            }
            List<String> a = firstPlans.join();
            List<String> b = secondPlans.join();
            // Plans that did not produce a valid start end in "=invalid", the form written by
            // planAll and describe.
            List<String> valid = a.stream().filter(plan -> !plan.endsWith("=invalid")).toList();
            // Both lists are in candidate order, so equal lists mean each candidate planned the
            // same way in both runs.
            helper.m_246336_(a.size() == candidates.size() && a.equals(b),
                    "Independent off-thread plans must agree per candidate; first=" + valid
                            + " second=" + b.stream().filter(plan -> !plan.endsWith("=invalid")).toList());
            helper.m_246336_(!valid.isEmpty(),
                    "At least one candidate must plan a real ancestral land off-thread; checked " + a.size());
            log("qingqiuPlan", startedAt, "valid=" + valid.size() + "/" + a.size() + " plans=" + valid);
            helper.m_177412_();
        });
    }

    /** Plans the candidates one after another, collecting one description per candidate in order. */
    private static CompletableFuture<List<String>> planAll(ServerLevel level,
                                                           Structure structure,
                                                           ChunkGenerator generator,
                                                           QingqiuBiomeSource source,
                                                           RandomState state,
                                                           List<ChunkPos> candidates) {
        // Every step fills one shared list; each thenCompose starts the next candidate only after
        // the previous plan completes, so only one step touches the list at a time and entries
        // keep candidate order. With no candidates, the returned future is already complete with
        // an empty list.
        CompletableFuture<List<String>> chain = CompletableFuture.completedFuture(new ArrayList<>());
        for (ChunkPos candidate : candidates) {
            chain = chain.thenCompose(plans -> QingqiuOriginArrival.planAsync(
                            level, structure, generator, source, state, QINGQIU_SEED, candidate)
                    .thenApply(start -> {
                        plans.add(candidate + "=" + describe(start));
                        return plans;
                    }));
        }
        return chain;
    }

    private static String describe(StructureStart start) {
        // A valid start is written as its piece count, "@", and the value of m_73601_; anything
        // else becomes "invalid", which the filters in the Qingqiu test match by suffix.
        return start.m_73603_() ? (start.m_73602_().size() + "@" + start.m_73601_()) : "invalid";
    }

    private static void log(String test, long startedAt, String detail) {
        // Elapsed milliseconds are measured from the test's own start time, not from submission.
        TeldavoCultivationMod.LOGGER.info("[S2FIX-02971] {} PASS wallMs={} {}",
                test, (System.nanoTime() - startedAt) / 1_000_000L, detail);
    }

    private static void failAfterWallClock(GameTestHelper helper, long startedAt, String what) {
        // Before the limit this returns silently, so the caller's return simply waits for the next
        // callback; the message then reports 240 s (240,000,000,000 / 1,000,000,000).
        if (System.nanoTime() - startedAt > WALL_CLOCK_LIMIT_NANOS) {
            helper.m_177284_(what + " within " + (WALL_CLOCK_LIMIT_NANOS / 1_000_000_000L) + " s wall clock");
        }
    }

    private static void clearBarriers(ServerLevel level, BlockPos center, ChunkPos chunk) {
        Block barrier = ModBlocks.SECT_PROTECTION_BARRIER.get();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // Walks the 7 × 7 × 7 box around the centre but skips columns outside the given chunk, so
        // each call reads only blocks within that chunk.
        for (int x = center.m_123341_() - SHELL_RADIUS; x <= center.m_123341_() + SHELL_RADIUS; x++) {
            // Arithmetic shift floors negative coordinates: -1,008,000 >> 4 is -63,000
            // (SHELL_EDGE), while -1,008,001 >> 4 is -63,001, the chunk to its west.
            if ((x >> 4) != chunk.f_45578_) { continue; }
            for (int z = center.m_123343_() - SHELL_RADIUS; z <= center.m_123343_() + SHELL_RADIUS; z++) {
                if ((z >> 4) != chunk.f_45579_) { continue; }
                for (int y = center.m_123342_() - SHELL_RADIUS; y <= center.m_123342_() + SHELL_RADIUS; y++) {
                    cursor.m_122178_(x, y, z);
                    if (level.m_8055_(cursor).m_60713_(barrier)) {
                        // Update clients without neighbour shape updates.
                        level.m_7731_(cursor, Blocks.f_50016_.m_49966_(), 18);
                    }
                }
            }
        }
    }

    private static boolean resident(ServerLevel level, ChunkPos chunk) {
        // A non-null lookup result counts as resident; the cold-neighbour checks rely on this
        // lookup reporting absence rather than bringing the chunk in.
        return level.m_7726_().m_7131_(chunk.f_45578_, chunk.f_45579_) != null;
    }

    /**
     * The ticket is keyed by the chunk itself with distance 0, so it pins only that chunk; release
     * must pass the same type, distance and key to remove it.
     */
    private static void hold(ServerLevel level, ChunkPos chunk) {
        level.m_7726_().m_8387_(HOLD, chunk, 0, chunk);
    }

    private static void release(ServerLevel level, ChunkPos chunk) {
        level.m_7726_().m_8438_(HOLD, chunk, 0, chunk);
    }

    /**
     * North and south change the z coordinate by -1 and +1; east and west change x.
     */
    private static ChunkPos east(ChunkPos chunk) { return new ChunkPos(chunk.f_45578_ + 1, chunk.f_45579_); }
    private static ChunkPos west(ChunkPos chunk) { return new ChunkPos(chunk.f_45578_ - 1, chunk.f_45579_); }
    private static ChunkPos north(ChunkPos chunk) { return new ChunkPos(chunk.f_45578_, chunk.f_45579_ - 1); }
    private static ChunkPos south(ChunkPos chunk) { return new ChunkPos(chunk.f_45578_, chunk.f_45579_ + 1); }
}
