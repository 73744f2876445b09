/*
 * Game tests that measure the cost of worldgen and chunk-edge code and check that the faster paths
 * give the same results as the slow ones. The worldgen tests build their own noise generator from
 * the level's registries and the fixed seed. They run their heavy comparisons on a daemon worker
 * thread, and awaitWork polls that future once per tick. The chunk-edge tests and the lotus crater
 * test each run a per-tick phase machine kept in an AtomicInteger. They hold chunks with a private
 * ticket type and release them before passing. Waits go through failAfterWallClock, which lets a
 * test retry on later ticks until the wall-clock limit passes, and each batch's AfterBatch hook
 * releases the tickets of its reserved chunks.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.block.alchemy.AlchemyCoreBlockEntity;
import com.teldavo.cultivation.block.refining.RefiningCoreBlockEntity;
import com.teldavo.cultivation.block.spirit.SpiritVeinCoreBlockEntity;
import com.teldavo.cultivation.config.ModCommonConfig;
import com.teldavo.cultivation.event.BuddhaFireLotusExplosionHandler;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.worldgen.SectPlacementPolicy;
import com.teldavo.cultivation.worldgen.SectSettlementFeature;
import com.teldavo.cultivation.worldgen.SectSiteSelector;
import com.teldavo.cultivation.worldgen.WorldgenHeights;
import com.teldavo.cultivation.worldgen.WorldgenPlanner;
import com.teldavo.cultivation.worldgen.floating.FloatingSectPopulation;
import com.teldavo.cultivation.worldgen.qingqiu.QingqiuBiomeSource;
import com.teldavo.cultivation.worldgen.qingqiu.QingqiuRegion;
import com.teldavo.cultivation.worldgen.qingqiu.QingqiuRegionIdentity;
import com.teldavo.cultivation.worldgen.qingqiu.QingqiuSpawnPolicy;
import com.teldavo.cultivation.worldgen.qingqiu.QingqiuVillageStructure;
import com.teldavo.cultivation.worldgen.qingqiu.QingqiuWorldgen;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.Util;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.AfterBatch;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.biome.MultiNoiseBiomeSourceParameterList;
import net.minecraft.world.level.biome.MultiNoiseBiomeSourceParameterLists;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.WorldGenerationContext;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Worldgen cost guards.
 *
 * <p>The negative tests first set up the state they guard against: a chunk of their own column is
 * held loaded while its neighbour is ticketed but not yet resident. Only then do they call the
 * production path and check that it does not load the neighbour, and repeat the call once the
 * neighbour is resident to check that nothing was dropped.
 *
 * <p>All non-blocking calls are measured against a 50 ms wall-clock budget. Every test is bounded
 * by {@value #WALL_CLOCK_LIMIT_NANOS} ns of wall clock and a tick backstop, and {@code @AfterBatch}
 * releases every ticket the tests opened.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class WorldgenCost0298GameTests {
    /**
     * Batch name that groups the worldgen and chunk-edge tests, so that afterBatch runs once after
     * all of them.
     */
    public static final String BATCH = "worldgenCost0298Batch";
    /** World seed used by every worldgen fixture. */
    public static final long SEASON2_SEED = -8907100915099904232L;

    /**
     * 50 ms in nanoseconds. Every check compares strictly against it, so an elapsed time of
     * 49,999,999 ns passes and 50,000,000 ns fails.
     */
    private static final long NON_BLOCKING_CALL_BUDGET_NANOS = 50_000_000L;
    /**
     * 240 s in nanoseconds. failAfterWallClock reports a failure only after this much time, and
     * divides it by 1e9 to print "240 s" in its message.
     */
    private static final long WALL_CLOCK_LIMIT_NANOS = 240_000_000_000L;
    /**
     * Given as the tick limit in every GameTest annotation here, beside the wall-clock limit.
     */
    private static final int TICK_BACKSTOP = 1_200_000;
    /** Update clients, known shape. */
    private static final int FIXTURE_FLAGS = 18;
    /**
     * Starts a new daemon thread for each task, so slow worldgen work runs off the server thread
     * and a task that never returns cannot keep the JVM alive.
     */
    private static final Executor TEST_EXECUTOR = runnable -> {
        Thread thread = new Thread(runnable, "worldgen-cost-0298-test");
        thread.setDaemon(true);
        thread.start();
    };
    /**
     * Private ticket type. hold and release pass the same ChunkPos as both position and value, so
     * each release matches the ticket its hold added.
     */
    private static final TicketType<ChunkPos> HOLD = TicketType.m_9462_(
            "teldavo_worldgen_cost_0298", Comparator.comparingLong(ChunkPos::m_45588_));
    /** Each negative fixture gets its own far-away column plus its neighbour. */
    private static final ChunkPos VEIN_EDGE = new ChunkPos(-64000, -64400);
    /**
     * The three negative fixtures sit 40 chunks apart on the same z row, so no fixture's neighbour
     * overlaps another fixture. VEIN uses -64000 and -63999, SEAT uses -64040 and -64039, and CORE
     * uses -64080 and -64081.
     */
    private static final ChunkPos SEAT_EDGE = new ChunkPos(-64040, -64400);
    /**
     * The crafting-core chunk uses its west neighbour as a keeper chunk, not an east neighbour
     * like the other two fixtures.
     */
    private static final ChunkPos CORE_CHUNK = new ChunkPos(-64080, -64400);
    /**
     * Block height at which each negative fixture places its blocks.
     */
    private static final int CELL_Y = 300;
    /**
     * Every chunk a BATCH test may hold. afterBatch releases all six, so a test that fails halfway
     * does not leave them ticketed for later batches.
     */
    private static final List<ChunkPos> RESERVED = List.of(
            VEIN_EDGE, east(VEIN_EDGE), SEAT_EDGE, east(SEAT_EDGE), CORE_CHUNK, west(CORE_CHUNK));

    /**
     * Holder of static test methods only; it is never instantiated.
     */
    private WorldgenCost0298GameTests() {
    }

    /**
     * Runs after the whole BATCH, including after failed tests, and cleans up tickets that a
     * test's own cleanup did not reach.
     */
    @AfterBatch(m_177036_ = BATCH)
    public static void afterBatch(ServerLevel level) {
        // Walks all six reserved chunks.
        for (ChunkPos chunk : RESERVED) {
            // Releases at distances 0 and 1 for each chunk. The tests in this batch hold at
            // distance 0.
            for (int distance = 0; distance <= 1; distance++) {
                // Removes the HOLD ticket for this chunk at this distance, matching the arguments
                // that hold uses.
                release(level, chunk, distance);
            }
        }
    }

    // ---- lotus mega crater ----------------------------------------------------------------------

    /** Dedicated End column holding the lotus crater fixture. */
    private static final ChunkPos LOTUS_CHUNK = new ChunkPos(-64200, -64400);
    /**
     * Separate batch, so the End-level crater fixture gets its own AfterBatch cleanup.
     */
    public static final String LOTUS_BATCH = "worldgenCost0298LotusBatch";
    /**
     * Vertical middle of the fixture box. With LOTUS_HALF_HEIGHT the box spans y 170 to 230.
     */
    private static final int LOTUS_Y = 200;
    /** Half extents of the 141x141x61 fixture box. */
    private static final int LOTUS_HALF = 70;
    /**
     * Half height of the box. 2 * 30 + 1 gives the 61 layers named above.
     */
    private static final int LOTUS_HALF_HEIGHT = 30;
    /** Crater radii passed to the carve. */
    private static final float LOTUS_H_RADIUS = 72.0F;
    /**
     * Both radii are larger than the box half extents (72 > 70 and 48 > 30), so the air masks see
     * only the part of the crater that falls inside the box.
     */
    private static final float LOTUS_V_RADIUS = 48.0F;

    /**
     * Releases the distance-6 hold that the lotus test placed on the End level, even when the test
     * failed before its own release.
     */
    @AfterBatch(m_177036_ = LOTUS_BATCH)
    public static void afterLotusBatch(ServerLevel level) {
        // Uses the same level, chunk and distance as the hold in the test, so the ticket is
        // matched.
        release(lotusLevel(level), LOTUS_CHUNK, 6);
    }

    /**
     * Looks up the End level through the server. A missing level throws here with a clear message,
     * instead of failing later with a null.
     */
    private static ServerLevel lotusLevel(ServerLevel level) {
        // Resolved from the server each time, so it works whichever test level the helper
        // supplies.
        ServerLevel end = level.m_7654_().m_129880_(Level.f_46430_);
        if (end == null) {
            throw new IllegalStateException("the lotus fixture needs the End level");
        }
        // Never returns null.
        return end;
    }

    /**
     * Carves the lotus core crater into a stone-filled fixture on the End level, once as a single
     * tick reference and once budgeted:
     * <ul>
     *   <li>the budgeted crater must remove exactly the blocks the reference removed;</li>
     *   <li>the budgeted crater must be split into several slices, each under 250 ms CPU;</li>
     *   <li>a full {@code explode} must stay under 250 ms CPU, every crater slice it queues must
     *       stay under 250 ms, and once its crater jobs are drained every block of the reference
     *       crater must be gone.</li>
     * </ul>
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = LOTUS_BATCH, m_177042_ = TICK_BACKSTOP, m_177047_ = 2L)
    public static void buddhaFireLotusMegaCraterIsBudgetedAndBlockIdentical(GameTestHelper helper) {
        // The test's own level is used only for the caster and for server tick counts. All crater
        // blocks live on the End level.
        ServerLevel level = helper.m_177100_();
        // The caster passed to the carve and to explode. It is spawned in the test structure, not
        // near the crater.
        Zombie caster = FlameDashGameTestFixtures.spawnHusk(helper, level,
                new BlockPos(3, 3, 3), "lotus crater caster");
        // Sets two flags on the caster before it is used as the crater's source.
        caster.m_20331_(true);
        caster.m_20242_(true);
        // Resolved once and captured by the tick lambda, so every phase works on the same level.
        ServerLevel end = lotusLevel(level);
        // Distance 6 around the fixture chunk. Phase 0 waits until the 11x11 chunks that can hold
        // the box are resident.
        hold(end, LOTUS_CHUNK, 6);
        // The crater centre is the fixture chunk's block column at LOTUS_Y. The box and both masks
        // are built around its floored x and z.
        Vec3 center = Vec3.m_82512_(new BlockPos(LOTUS_CHUNK.m_151390_(), LOTUS_Y,
                LOTUS_CHUNK.m_151393_()));
        // 0 = prepare, carve twice and explode; 1 = wait for crater jobs and check; 2 = finished,
        // later ticks do nothing.
        AtomicInteger phase = new AtomicInteger();
        // Server tick of the explosion. Phase 1 uses it to read only tick times from later ticks.
        AtomicLong explodeTick = new AtomicLong();
        // Worst CPU time in nanoseconds. It starts from explode's own CPU time and is raised by
        // the worst crater slice.
        AtomicLong maxTickNanos = new AtomicLong();
        // Worst recorded server tick time after the explosion tick. It is only logged, never
        // checked.
        AtomicLong serverTickNanos = new AtomicLong();
        AtomicLong explodeMsHolder = new AtomicLong();
        // -1 until the crater jobs near the centre have drained, then the server tick at which
        // that was first seen.
        AtomicLong craterDoneTick = new AtomicLong(-1L);
        // Air mask of the single-tick reference carve. Phase 1 checks that the full explosion
        // removed every bit of it.
        AtomicReference<BitSet> referenceCrater = new AtomicReference<>();
        AtomicReference<String> craterDetail = new AtomicReference<>();
        long startedAt = System.nanoTime();
        // Runs every tick until the helper is told the test succeeded or failed. Each phase
        // returns early to retry on the next tick.
        helper.m_177423_(() -> {
            switch (phase.get()) {
                case 0 -> {
                    // dx and dz from -5 to 5 cover the box from any centre inside the chunk. For
                    // example, local x 0 minus 70 is -70, which is 5 chunks west, and local x 15
                    // plus 70 is 85, which is 5 chunks east.
                    for (int dx = -5; dx <= 5; dx++) {
                        for (int dz = -5; dz <= 5; dz++) {
                            // A chunk that is not yet resident just retries next tick. Only after
                            // the wall-clock limit is the test failed.
                            if (!resident(end, new ChunkPos(LOTUS_CHUNK.f_45578_ + dx, LOTUS_CHUNK.f_45579_ + dz))) {
                                failAfterWallClock(helper, startedAt, "lotus fixture chunks never became resident");
                                return;
                            }
                        }
                    }
                    // Refills the box with stone so each carve starts from the same blocks.
                    fillLotusFixture(end, center, Blocks.f_50069_.m_49966_());
                    // Reference: the single-tick carve.
                    long[] reference = BuddhaFireLotusExplosionHandler.carveCoreCraterForGameTest(
                            end, center, LOTUS_H_RADIUS, LOTUS_V_RADIUS, caster, true);
                    // Read right after the reference carve, before the next refill erases it.
                    BitSet referenceAir = lotusAir(end, center);
                    // Refills so the budgeted carve starts from blocks identical to the reference
                    // run.
                    fillLotusFixture(end, center, Blocks.f_50069_.m_49966_());
                    // The last argument selects the budgeted, sliced carve instead of the
                    // single-tick one. The returned array is read as changed count, slice count,
                    // worst slice wall time and worst slice CPU time.
                    long[] budgeted = BuddhaFireLotusExplosionHandler.carveCoreCraterForGameTest(
                            end, center, LOTUS_H_RADIUS, LOTUS_V_RADIUS, caster, false);
                    BitSet budgetedAir = lotusAir(end, center);
                    // Nanoseconds converted to whole milliseconds, rounded down; used in messages
                    // only.
                    long maxSliceMs = budgeted[2] / 1_000_000L;
                    // The CPU time of the worst slice, in ms, is what the 250 ms limit is checked
                    // against.
                    long maxSliceCpuMs = budgeted[3] / 1_000_000L;
                    // More than 20,000 removed blocks makes sure the crater is large enough to
                    // need slicing. Equal masks show the budgeted carve is block-identical to the
                    // reference, and budgeted[0] must equal the count in its own mask.
                    helper.m_246336_(referenceAir.cardinality() > 20_000
                                    && referenceAir.equals(budgetedAir)
                                    && budgeted[0] == budgetedAir.cardinality(),
                            "The budgeted crater must remove exactly the blocks the single-tick crater"
                                    + " removed; reference=" + referenceAir.cardinality()
                                    + " budgeted=" + budgetedAir.cardinality()
                                    + " changed=" + budgeted[0]);
                    // At least two slices are required, so a crater done in one step fails even if
                    // it is fast.
                    helper.m_246336_(budgeted[1] > 1L && maxSliceCpuMs < 250L,
                            "A MEGA crater must be split into slices under 250 ms; slices="
                                    + budgeted[1] + " maxSliceCpuMs=" + maxSliceCpuMs
                                    + " maxSliceWallMs=" + maxSliceMs
                                    + " referenceSingleTickMs=" + (reference[2] / 1_000_000L));
                    // Kept for phase 1, which compares the full explosion against this mask.
                    referenceCrater.set(referenceAir);
                    craterDetail.set("blocks=" + budgetedAir.cardinality()
                            + " referenceSingleTickMs=" + (reference[2] / 1_000_000L)
                            + " referenceCpuMs=" + (reference[3] / 1_000_000L)
                            + " slices=" + budgeted[1]
                            + " maxSliceWallMs=" + maxSliceMs
                            + " maxSliceCpuMs=" + maxSliceCpuMs);
                    // Full explosion: reset the level-tick and slice stats first so phase 1 only
                    // reads what this explosion caused.
                    fillLotusFixture(end, center, Blocks.f_50069_.m_49966_());
                    // Both take calls are made before explode and their results are discarded.
                    // They reset the stats, so phase 1 reads only what this explosion produced.
                    BuddhaFireLotusExplosionHandler.takeMaxLevelTickNanosForGameTest();
                    BuddhaFireLotusExplosionHandler.takeCraterSliceStatsForGameTest();
                    // Thread CPU time of the server thread is used, so waiting and other threads
                    // are not counted against explode.
                    ThreadMXBean threads = ManagementFactory.getThreadMXBean();
                    long start = System.nanoTime();
                    long cpuStart = threads.getCurrentThreadCpuTime();
                    // The explosion runs on the End level with the husk as both causing entities.
                    // Its crater work may be queued as jobs that later ticks process.
                    BuddhaFireLotusExplosionHandler.explode(end, caster,
                            caster, center, 400.0F,
                            LOTUS_V_RADIUS, 6000, 0, false, false);
                    long explodeMs = (System.nanoTime() - start) / 1_000_000L;
                    long explodeCpuMs = (threads.getCurrentThreadCpuTime() - cpuStart) / 1_000_000L;
                    // Only CPU time is checked. Wall time appears in the message for diagnosis.
                    helper.m_246336_(explodeCpuMs < 250L,
                            "explode() must stay under 250 ms; cpuMs=" + explodeCpuMs
                                    + " wallMs=" + explodeMs);
                    // Starts the worst-case CPU tracker at explode's cost, converted back to
                    // nanoseconds after rounding down to ms. For example, 123.7 ms is stored as
                    // 123,000,000.
                    maxTickNanos.set(explodeCpuMs * 1_000_000L);
                    explodeMsHolder.set(explodeMs);
                    // The server tick of the explosion. Phase 1 skips tick times up to and
                    // including it.
                    explodeTick.set(level.m_7654_().m_129921_());
                    phase.set(1);
                }
                case 1 -> {
                    // The tick just before the current one, whose recorded duration is complete.
                    int previous = level.m_7654_().m_129921_() - 1;
                    // Reads from a 100-slot ring indexed by tick modulo 100, so tick 1233 reads
                    // slot 33. The value is treated as nanoseconds.
                    long lastTick = level.m_7654_().f_129748_[Math.floorMod(previous, 100)];
                    // Excludes the explosion tick itself, which already contains explode's cost.
                    if (previous > explodeTick.get()) {
                        // Keeps the largest tick time seen since the explosion.
                        serverTickNanos.accumulateAndGet(lastTick, Math::max);
                    }
                    if (craterDoneTick.get() < 0L) {
                        // Wait until no crater job is pending near the fixture.
                        if (BuddhaFireLotusExplosionHandler.pendingCraterJobsForGameTest(
                                end, center, 8.0D) > 0) {
                            // Jobs still pending is the normal case for a while; the test fails
                            // only after the wall-clock limit.
                            failAfterWallClock(helper, startedAt, "the lotus crater never finished");
                            return;
                        }
                        // Recorded once, so the 50-tick wait below counts from the first tick with
                        // no pending jobs.
                        craterDoneTick.set(level.m_7654_().m_129921_());
                    }
                    // Waits 50 more ticks after the jobs drain before reading stats.
                    if (level.m_7654_().m_129921_() - craterDoneTick.get() < 50L) {
                        return;
                    }
                    // This take both reads and resets. Index 0 is the worst slice wall time, 1 the
                    // worst slice CPU time and 2 the slice count.
                    long[] slices = BuddhaFireLotusExplosionHandler.takeCraterSliceStatsForGameTest();
                    maxTickNanos.accumulateAndGet(slices[1], Math::max);
                    // The lotus level's own worst tick.
                    long levelTickMs = BuddhaFireLotusExplosionHandler.takeMaxLevelTickNanosForGameTest()
                            / 1_000_000L;
                    // The larger of explode's CPU time and the worst slice's CPU time, in ms.
                    long maxMs = maxTickNanos.get() / 1_000_000L;
                    BitSet carved = lotusAir(end, center);
                    int carvedBelow = carved.cardinality();
                    // Cloned, because andNot changes the set in place. The result lists
                    // reference-crater positions that still hold stone after the full explosion.
                    BitSet missing = (BitSet) referenceCrater.get().clone();
                    missing.andNot(carved);
                    // Clean up only after the air mask has been measured.
                    BuddhaFireLotusExplosionHandler.clearRuntimeInArea(end, center, 200.0D);
                    // Clearing the box and releasing the chunks happens before the final check, so
                    // teardown does not depend on that check passing.
                    fillLotusFixture(end, center, Blocks.f_50016_.m_49966_());
                    // Removes the caster so it does not stay in the test structure.
                    caster.m_146870_();
                    release(end, LOTUS_CHUNK, 6);
                    // Set before the check, so any later tick falls into the empty default branch.
                    phase.set(2);
                    // Passes only if the worst CPU cost stayed under 250 ms and no
                    // reference-crater block was left.
                    helper.m_246336_(maxMs < 250L && missing.isEmpty(), "explode() and every crater slice"
                                    + " after it must stay under 250 ms and the full explosion must remove"
                                    + " every block of the reference crater; maxCpuMs=" + maxMs
                                    + " slices=" + slices[2]
                                    + " maxSliceWallMs=" + (slices[0] / 1_000_000L)
                                    + " referenceBlocksLeft=" + missing.cardinality()
                                    + " carved=" + carvedBelow);
                    log("lotusMegaCrater", startedAt, craterDetail.get()
                            + " explodeWallMs=" + explodeMsHolder.get()
                            + " fullExplodeSlices=" + slices[2]
                            + " fullExplodeMaxSliceWallMs=" + (slices[0] / 1_000_000L)
                            + " maxCpuMs=" + maxMs
                            + " lotusLevelTickMaxWallMs=" + levelTickMs
                            + " serverMaxTickMs=" + (serverTickNanos.get() / 1_000_000L)
                            + " carvedByFullExplode=" + carvedBelow);
                    // Marks the test as passed after the log line has been written.
                    helper.m_177412_();
                }
                default -> {
                }
            }
        });
    }

    /** Writes {@code state} straight into the chunk sections of the whole fixture box. */
    private static void fillLotusFixture(ServerLevel level, Vec3 center, BlockState state) {
        // The centre is floored to block coordinates; the box is centre plus or minus 70 in x and
        // z.
        int cx = (int) Math.floor(center.f_82479_);
        int cz = (int) Math.floor(center.f_82481_);
        for (int x = cx - LOTUS_HALF; x <= cx + LOTUS_HALF; x++) {
            for (int z = cz - LOTUS_HALF; z <= cz + LOTUS_HALF; z++) {
                // One chunk is fetched per (x,z) column. Each chunk was checked as resident in
                // phase 0, so a non-null chunk is expected here.
                LevelChunk chunk = level.m_7726_().m_7131_(x >> 4, z >> 4);
                for (int y = LOTUS_Y - LOTUS_HALF_HEIGHT; y <= LOTUS_Y + LOTUS_HALF_HEIGHT; y++) {
                    // Writes directly into the chunk section with local coordinates x & 15, y & 15
                    // and z & 15, skipping the level's setBlock path. This makes refilling
                    // 1,212,741 positions cheap, and the final false argument is passed through
                    // unchanged.
                    chunk.m_183278_(chunk.m_151564_(y))
                            .m_62991_(x & 15, y & 15, z & 15, state, false);
                }
            }
        }
    }

    /** Marks every position of the fixture box that no longer holds stone. */
    private static BitSet lotusAir(ServerLevel level, Vec3 center) {
        // Must use the same floor and bounds as fillLotusFixture, so the bit indexes line up
        // between calls.
        int cx = (int) Math.floor(center.f_82479_);
        int cz = (int) Math.floor(center.f_82481_);
        // 141 along x and z, and 61 along y, so the set holds 141 * 141 * 61 = 1,212,741 bits.
        int side = LOTUS_HALF * 2 + 1;
        int height = LOTUS_HALF_HEIGHT * 2 + 1;
        BitSet air = new BitSet(side * side * height);
        // Index order is x, then z, then y. Position (x,z,y) gets bit ((x - cx + 70) * 141 + (z -
        // cz + 70)) * 61 + (y - 170), so masks from separate calls can be compared with equals and
        // andNot.
        int index = 0;
        for (int x = cx - LOTUS_HALF; x <= cx + LOTUS_HALF; x++) {
            for (int z = cz - LOTUS_HALF; z <= cz + LOTUS_HALF; z++) {
                LevelChunk chunk = level.m_7726_().m_7131_(x >> 4, z >> 4);
                for (int y = LOTUS_Y - LOTUS_HALF_HEIGHT; y <= LOTUS_Y + LOTUS_HALF_HEIGHT;
                        y++) {
                    // Any state other than stone counts as removed. Blocks of other kinds placed
                    // by the crater also count as changed.
                    if (!chunk.m_183278_(chunk.m_151564_(y))
                            .m_62982_(x & 15, y & 15, z & 15)
                            .m_60713_(Blocks.f_50069_)) {
                        air.set(index);
                    }
                    // Advances for every position, set or not, to keep the index layout fixed.
                    index++;
                }
            }
        }
        return air;
    }

    // ---- shared fixtures ------------------------------------------------------------------------

    private record Fixture(QingqiuBiomeSource source, NoiseGeneratorSettings settings,
                           RandomState state, NoiseBasedChunkGenerator generator, int rule) {
    }

    /** @param rule 0 = legacy Qingqiu surface rules, 1 = current Qingqiu surface rules, 2 = vanilla rules only */
    private static Fixture fixture(ServerLevel level, int rule) {
        // The biome registry supplies the three Qingqiu biome holders for the source.
        Registry<Biome> biomes = level.m_9598_().m_175515_(Registries.f_256952_);
        Holder.Reference<MultiNoiseBiomeSourceParameterList> parameters = level.m_9598_()
                .m_255025_(Registries.f_273919_)
                .m_255043_(MultiNoiseBiomeSourceParameterLists.f_273878_);
        // Wraps a multi-noise source built from the registry's parameter list with the fixed seed
        // and the grove, highlands and waters biomes. Every fixture therefore sees the same
        // regions.
        QingqiuBiomeSource source = new QingqiuBiomeSource(
                MultiNoiseBiomeSource.m_274591_(parameters), SEASON2_SEED,
                biomes.m_246971_(QingqiuRegion.GROVE),
                biomes.m_246971_(QingqiuRegion.HIGHLANDS),
                biomes.m_246971_(QingqiuRegion.WATERS));
        // Noise settings taken from the registry. Rules 0 and 1 swap only their surface rules.
        NoiseGeneratorSettings base = level.m_9598_()
                .m_175515_(Registries.f_256932_)
                .m_123013_(NoiseGeneratorSettings.f_64432_);
        // Any rule other than 0 or 1 keeps the base settings unchanged.
        NoiseGeneratorSettings settings = switch (rule) {
            case 0 -> QingqiuWorldgen.withSurfaceForGameTest(base,
                    QingqiuRegion.legacySurfaceRulesForGameTest());
            case 1 -> QingqiuWorldgen.withSurfaceForGameTest(base,
                    QingqiuRegion.surfaceRulesForGameTest());
            default -> base;
        };
        // Random state built from the chosen settings, the noise registry and the fixed seed. It
        // is shared by every generation step that uses this fixture.
        RandomState state = RandomState.m_255302_(settings,
                level.m_9598_().m_255025_(Registries.f_256865_), SEASON2_SEED);
        // The stored rule is capped at 2, so surfaced can use it as an index into its 3-slot
        // timing array.
        return new Fixture(source, settings, state,
                new NoiseBasedChunkGenerator(source, Holder.m_205709_(settings)), Math.min(rule, 2));
    }

    // ---- surface rule reorder -------------------------------------------------------------------

    /**
     * Surfaces the same real chunks with the legacy rules, the reordered rules and the vanilla rules
     * only. Legacy and reordered must be block-identical, the reordered rules must make at most half
     * the biome lookups of the legacy ones, the Qingqiu rules must shape some Qingqiu chunks, and a
     * chunk whose surfacing never sees a Qingqiu biome must be left exactly as the vanilla rules
     * build it.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = BATCH, m_177042_ = TICK_BACKSTOP)
    public static void surfaceRuleReorderIsBlockIdenticalAndSkipsBiomeLookups(GameTestHelper helper) {
        // All three fixtures are built on the server thread before the worker starts, since they
        // read the level's registries.
        ServerLevel level = helper.m_177100_();
        Fixture legacy = fixture(level, 0);
        Fixture reordered = fixture(level, 1);
        Fixture vanilla = fixture(level, 2);
        // The whole comparison runs on a worker thread. A thrown IllegalStateException fails the
        // test through awaitWork.
        CompletableFuture<String> work = CompletableFuture.supplyAsync(() -> {
            // Sample chunks near (1520,-4240), classified with the reordered fixture's biome source
            // at each chunk's middle column.
            List<ChunkPos> qingqiu = new ArrayList<>();
            List<ChunkPos> ordinary = new ArrayList<>();
            // Chunk x 80 to 112 and z -280 to -248 cover blocks about 1280 to 1807 and -4480 to
            // -3953, around (1520,-4240). The outer loop stops once both lists are full, at 10
            // Qingqiu chunks and 6 ordinary ones.
            for (int cx = 80; cx <= 112 && (qingqiu.size() < 10 || ordinary.size() < 6); cx += 2) {
                for (int cz = -280; cz <= -248; cz += 3) {
                    ChunkPos pos = new ChunkPos(cx, cz);
                    // The chunk's middle block converted to quart coordinates; the lookup uses
                    // quart y 16.
                    int quartX = QuartPos.m_175400_(pos.m_151390_());
                    int quartZ = QuartPos.m_175400_(pos.m_151393_());
                    // A chunk is classified only at its middle column, so an "ordinary" chunk can
                    // still touch Qingqiu biomes at its edges. The vanillaQingqiuLookups check
                    // below handles that case.
                    boolean grove = QingqiuSpawnPolicy.isQingqiu(reordered.source()
                            .m_203407_(quartX, 16, quartZ, reordered.state().m_224579_()));
                    if (grove && qingqiu.size() < 10) {
                        qingqiu.add(pos);
                    } else if (!grove && ordinary.size() < 6) {
                        ordinary.add(pos);
                    }
                }
            }
            // Two far-away chunks as extra ordinary samples.
            for (ChunkPos far : List.of(new ChunkPos(92, 0), new ChunkPos(87, 256))) {
                ordinary.add(far);
            }
            // Fewer than 4 Qingqiu samples would make the rule-effect check too weak, so the test
            // stops here.
            if (qingqiu.size() < 4) {
                throw new IllegalStateException("fixture found only " + qingqiu.size()
                        + " Qingqiu chunks near (1520,-4240)");
            }
            long legacyLookups = 0L;
            long reorderedLookups = 0L;
            int qingqiuChanged = 0;
            long compared = 0L;
            List<ChunkPos> all = new ArrayList<>(qingqiu);
            all.addAll(ordinary);
            int ordinaryChecked = 0;
            // Filled by surfaced through each fixture's rule index; divided by the chunk count
            // when building the result.
            long[] surfaceNanos = new long[3]; // [legacy, reordered, vanilla-only]
            for (ChunkPos pos : all) {
                AtomicLong legacyCount = new AtomicLong();
                AtomicLong reorderedCount = new AtomicLong();
                AtomicLong vanillaQingqiuLookups = new AtomicLong();
                // Untimed warm-up pass before the timed legs.
                surfaced(level, reordered, pos, new AtomicLong(), new AtomicLong(), null);
                // Each leg builds a fresh ProtoChunk, so the three results are separate and can be
                // compared block by block.
                ProtoChunk a = surfaced(level, legacy, pos, legacyCount, new AtomicLong(),
                        surfaceNanos);
                ProtoChunk b = surfaced(level, reordered, pos, reorderedCount, new AtomicLong(),
                        surfaceNanos);
                // The vanilla-rules leg counts lookups that returned a Qingqiu biome, which
                // decides whether the chunk's surface ever sees one.
                ProtoChunk c = surfaced(level, vanilla, pos, new AtomicLong(),
                        vanillaQingqiuLookups, surfaceNanos);
                legacyLookups += legacyCount.get();
                reorderedLookups += reorderedCount.get();
                int diff = 0;
                int ruleEffect = 0;
                // Compares every position from the minimum to the maximum build height. compared
                // grows by 16 * 16 * height per chunk.
                for (int y = level.m_141937_(); y < level.m_151558_(); y++) {
                    for (int x = 0; x < 16; x++) {
                        for (int z = 0; z < 16; z++) {
                            BlockPos at = new BlockPos(pos.m_45604_() + x, y, pos.m_45605_() + z);
                            BlockState sa = a.m_8055_(at);
                            BlockState sb = b.m_8055_(at);
                            // Reference comparison is enough here, because block states are
                            // shared, canonical instances.
                            if (sa != sb) {
                                diff++;
                            }
                            // ruleEffect counts blocks where the current Qingqiu rules differ from
                            // the vanilla rules.
                            if (sb != c.m_8055_(at)) {
                                ruleEffect++;
                            }
                            compared++;
                        }
                    }
                }
                // Any difference between legacy and reordered rules fails, naming the chunk.
                if (diff != 0) {
                    throw new IllegalStateException("legacy vs reordered differ in " + diff
                            + " blocks of chunk " + pos);
                }
                // A chunk whose surfacing never looked up a Qingqiu biome must be untouched by the
                // Qingqiu rules.
                if (vanillaQingqiuLookups.get() == 0L) {
                    ordinaryChecked++;
                    if (ruleEffect != 0) {
                        throw new IllegalStateException("Qingqiu rule changed " + ruleEffect
                                + " blocks of chunk " + pos + " whose surface never sees a Qingqiu biome");
                    }
                }
                // Counts a Qingqiu sample only if the rules actually changed its blocks.
                if (qingqiu.contains(pos) && ruleEffect > 0) {
                    qingqiuChanged++;
                }
            }
            if (qingqiuChanged == 0) {
                throw new IllegalStateException("the Qingqiu rule changed no block at all");
            }
            // Reordered lookups must be at most half the legacy count. For example, with legacy
            // 1000 a reordered count of 500 passes and 501 fails.
            if (reorderedLookups * 2L > legacyLookups) {
                throw new IllegalStateException("reordered rule still performs " + reorderedLookups
                        + " biome lookups vs legacy " + legacyLookups);
            }
            // Fails if no chunk went through the untouched-surface check at all.
            if (ordinaryChecked == 0) {
                throw new IllegalStateException("no chunk free of Qingqiu surface biomes");
            }
            // Becomes the detail text of the PASS log line.
            return "chunks=" + all.size() + " qingqiu=" + qingqiu.size() + " ordinary=" + ordinary.size()
                    + " surfaceFreeOfQingqiu=" + ordinaryChecked
                    // Timed buildSurface cost per chunk for each rule set.
                    + String.format(Locale.ROOT,
                            " buildSurfaceMsPerChunk legacy=%.2f reordered=%.2f vanillaRulesOnly=%.2f",
                            surfaceNanos[0] / 1_000_000D / all.size(),
                            surfaceNanos[1] / 1_000_000D / all.size(),
                            surfaceNanos[2] / 1_000_000D / all.size())
                    + " blocksCompared=" + compared
                    + " qingqiuChunksShapedByRule=" + qingqiuChanged
                    + " biomeLookups legacy=" + legacyLookups
                    + " reordered=" + reorderedLookups;
        }, TEST_EXECUTOR);
        awaitWork(helper, work, "surfaceRuleReorder");
    }

    /**
     * Runs biomes, noise and surface for one chunk inside a one-chunk {@link WorldGenRegion}.
     *
     * <p>Biome lookups made by buildSurface go through a counting {@link BiomeManager}: every lookup
     * is counted in {@code lookups}, Qingqiu ones also in {@code qingqiuLookups}. Quarts inside the
     * chunk are answered from the chunk itself, all others from the fixture's biome source. When
     * {@code surfaceNanos} is given, the buildSurface time is added to the fixture's rule slot.
     */
    private static ProtoChunk surfaced(ServerLevel level, Fixture f, ChunkPos pos,
                                       AtomicLong lookups, AtomicLong qingqiuLookups, long[] surfaceNanos) {
        Registry<Biome> biomeRegistry = level.m_9598_().m_175515_(Registries.f_256952_);
        // Fresh chunk for the level's registry with no blending data, taken through the statuses
        // step by step below.
        ProtoChunk chunk = new ProtoChunk(pos, UpgradeData.f_63320_, level, biomeRegistry, null);
        chunk.m_7150_(ChunkStatus.f_62316_);
        // A region holding only this chunk. Lookups outside it are answered from the fixture's
        // biome source in the counting manager below.
        WorldGenRegion region = new WorldGenRegion(level, List.of(chunk), ChunkStatus.f_62319_, 0);
        StructureManager structures = level.m_215010_().m_220468_(region);
        // Both joined generation steps run on Util's background executor and block this worker
        // until they are done, so the chunk is complete before its status is raised.
        f.generator().m_213908_(Util.m_183991_(), f.state(),
                Blender.m_190153_(), structures, chunk).join();
        chunk.m_7150_(ChunkStatus.f_62317_);
        f.generator().m_213974_(Util.m_183991_(), Blender.m_190153_(),
                f.state(), structures, chunk).join();
        chunk.m_7150_(ChunkStatus.f_62318_);
        // Counting biome source for the surface step. Every call adds to lookups, including those
        // outside the chunk.
        BiomeManager biomes = new BiomeManager((qx, qy, qz) -> {
            lookups.incrementAndGet();
            // Quart coordinates are mapped to a chunk coordinate. A match with this chunk reads
            // the biomes it already stored, anything else is asked of the fixture's source.
            int sx = QuartPos.m_175406_(qx);
            int sz = QuartPos.m_175406_(qz);
            Holder<Biome> biome = (sx == pos.f_45578_ && sz == pos.f_45579_)
                    ? chunk.m_203495_(qx, qy, qz)
                    : f.source().m_203407_(qx, qy, qz, f.state().m_224579_());
            // Qingqiu results add to the second counter. For the vanilla leg this counter shows
            // the surface saw a Qingqiu biome.
            if (QingqiuSpawnPolicy.isQingqiu(biome)) {
                qingqiuLookups.incrementAndGet();
            }
            return biome;
        }, BiomeManager.m_47877_(SEASON2_SEED));
        // Only the surface step is timed; the earlier steps are not counted.
        long started = System.nanoTime();
        f.generator().m_224261_(chunk, new WorldGenerationContext(f.generator(), level), f.state(),
                structures, biomes, biomeRegistry, Blender.m_190153_());
        // A null array means an untimed warm-up pass.
        if (surfaceNanos != null) {
            // Indexed by the capped rule, so legacy, reordered and vanilla each add to their own
            // slot.
            surfaceNanos[f.rule()] += System.nanoTime() - started;
        }
        return chunk;
    }

    // ---- WorldgenHeights ------------------------------------------------------------------------

    /**
     * The height memo must return the vanilla value for both worldgen heightmaps, give
     * {@code firstOccupiedHeight} as one below it, serve repeated queries from the memo, and return
     * vanilla values for columns prefilled by {@code warmHeights}.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = BATCH, m_177042_ = TICK_BACKSTOP)
    public static void worldgenHeightsEqualVanillaAndDeduplicate(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        Fixture f = fixture(level, 1);
        CompletableFuture<String> work = CompletableFuture.supplyAsync(() -> {
            // Fixed seed, so the same 160 columns are drawn on every run.
            Random random = new Random(20261009L);
            List<int[]> columns = new ArrayList<>();
            for (int i = 0; i < 160; i++) {
                // x and z each lie in [-6000, 6000).
                columns.add(new int[]{random.nextInt(12000) - 6000, random.nextInt(12000) - 6000});
            }
            // Extreme and boundary columns: near the world border, the origin, -1 and a
            // chunk-corner pair. This gives 166 columns in all.
            for (int[] edge : new int[][]{{29999000, -29999000}, {-29999000, 29999000},
                    {29999000, 5}, {0, 0}, {-1, -1}, {15, -16}}) {
                columns.add(edge);
            }
            // Memo counters read before querying; index 0 counts hits and index 1 misses.
            long[] before = WorldgenHeights.statsForGameTest();
            int checked = 0;
            for (Heightmap.Types type : new Heightmap.Types[]{Heightmap.Types.WORLD_SURFACE_WG,
                    Heightmap.Types.OCEAN_FLOOR_WG}) {
                for (int[] column : columns) {
                    // The value computed directly by the generator, which the memo must reproduce.
                    int vanilla = f.generator().m_214096_(column[0], column[1], type, level, f.state());
                    int first = WorldgenHeights.baseHeight(f.generator(), column[0], column[1], type, level, f.state());
                    // The repeated call is expected to be served from the memo, which the hit
                    // counter checks below.
                    int again = WorldgenHeights.baseHeight(f.generator(), column[0], column[1], type, level, f.state());
                    int occupied = WorldgenHeights.firstOccupiedHeight(f.generator(), column[0], column[1], type, level, f.state());
                    // firstOccupiedHeight must be exactly one below the vanilla base height for
                    // both heightmap types.
                    if (first != vanilla || again != vanilla
                            || occupied != vanilla - 1) {
                        throw new IllegalStateException("height mismatch at " + Arrays.toString(column)
                                + " " + type + " vanilla=" + vanilla + " memo=" + first + "/" + again
                                + " occupied=" + occupied);
                    }
                    // 166 columns times 2 types gives 332 checks in this loop.
                    checked++;
                }
            }
            long[] after = WorldgenHeights.statsForGameTest();
            // Repeated queries must be served from the memo.
            if (after[0] - before[0] < columns.size()) {
                throw new IllegalStateException("repeated queries did not hit the memo: hits+"
                        + (after[0] - before[0]));
            }
            // warmHeights prefills the memo for planner columns; the values must stay vanilla.
            long[] packed = columns.stream()
                    .mapToLong(c -> WorldgenPlanner.column(c[0] + 1, c[1] - 1)).toArray();
            WorldgenPlanner.warmHeights(f.generator(), f.state(), level, packed);
            for (int[] column : columns) {
                for (Heightmap.Types type : new Heightmap.Types[]{Heightmap.Types.WORLD_SURFACE_WG,
                        Heightmap.Types.OCEAN_FLOOR_WG}) {
                    // The shifted column's direct generator value is compared with the value read
                    // back from the memo.
                    int vanilla = f.generator().m_214096_(column[0] + 1, column[1] - 1, type, level, f.state());
                    int warmed = WorldgenHeights.baseHeight(f.generator(), column[0] + 1, column[1] - 1,
                            type, level, f.state());
                    if (warmed != vanilla) {
                        throw new IllegalStateException("warmed height mismatch at "
                                + (column[0] + 1) + "," + (column[1] - 1) + " " + type);
                    }
                    // The warm loop adds another 332 checks, so checked ends at 664.
                    checked++;
                }
            }
            return "columns=" + columns.size() + " comparisons=" + checked
                    + " hits+=" + (after[0] - before[0]) + " misses+=" + (after[1] - before[1]);
        }, TEST_EXECUTOR);
        awaitWork(helper, work, "worldgenHeights");
    }

    // ---- parallel first match -------------------------------------------------------------------

    /**
     * {@link WorldgenPlanner#firstMatch} must give the same outcome as
     * {@code stream().filter().findFirst()}: the lowest-index match, or the exception of the first
     * throwing item in order. Checked on synthetic lists and on the real candidates of a Qingqiu
     * region.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = BATCH, m_177042_ = TICK_BACKSTOP)
    public static void parallelFirstMatchEqualsSequentialFirstFit(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        Fixture f = fixture(level, 1);
        CompletableFuture<String> work = CompletableFuture.supplyAsync(() -> {
            // Fixed seed, so the same predicate layouts repeat on every run.
            Random random = new Random(298L);
            int cases = 0;
            // Sizes include 0 and 1. The sizes around 8 to 10 and above probe boundaries between
            // batches of parallel work. Each size runs 12 trials, for 120 synthetic cases.
            for (int n : new int[]{0, 1, 2, 5, 8, 9, 10, 17, 40, 100}) {
                for (int trial = 0; trial < 12; trial++) {
                    boolean[] truth = new boolean[n];
                    // About a quarter of non-empty trials get one throwing index; the rest never
                    // throw.
                    int thrower = random.nextInt(4) == 0 && n > 0 ? random.nextInt(n) : -1;
                    for (int i = 0; i < n; i++) {
                        // Each item matches with chance 1 in 9, so many trials have no match at
                        // all.
                        truth[i] = random.nextInt(9) == 0;
                    }
                    List<Integer> items = new ArrayList<>();
                    for (int i = 0; i < n; i++) {
                        items.add(i);
                    }
                    // The predicate shares one java.util.Random, which tolerates calls from the
                    // parallel threads.
                    Predicate<Integer> predicate = index -> {
                        // Jitter so completion order differs from index order.
                        try {
                            // Sleeps 0 or 1 ms at random, to shuffle completion order across
                            // threads.
                            Thread.sleep(random.nextInt(2));
                        } catch (InterruptedException ignored) {
                            Thread.currentThread().interrupt();
                        }
                        // Sequential findFirst stops at the first match, so a thrower after a
                        // match never runs. For example, with truth[2] true and thrower 5 both
                        // give value:Optional[2], while with thrower 1 both give throw:boom@1.
                        if (index == thrower) {
                            throw new IllegalArgumentException("boom@" + index);
                        }
                        return truth[index];
                    };
                    // Both outcomes are turned into strings, so a value and an exception can be
                    // compared with equals.
                    String sequential = outcome(() -> items.stream().filter(predicate).findFirst());
                    String parallel = outcome(() -> WorldgenPlanner.firstMatch(items, predicate));
                    if (!sequential.equals(parallel)) {
                        throw new IllegalStateException("n=" + n + " trial=" + trial
                                + " sequential=" + sequential + " parallel=" + parallel);
                    }
                    cases++;
                }
            }
            // Real candidates of the Qingqiu region at (1520,-4240).
            QingqiuRegionIdentity.Region region = f.source().regionAt(1520, -4240, f.state().m_224579_());
            if (region == null) {
                throw new IllegalStateException("no Qingqiu region at (1520,-4240) for this seed");
            }
            // Generation context accepting every biome, used by the real suitability predicate.
            Structure.GenerationContext ctx = new Structure.GenerationContext(
                    level.m_9598_(), f.generator(), f.source(), f.state(),
                    level.m_215082_(), SEASON2_SEED, new ChunkPos(95, -265), level, biome -> true);
            // Limited to the first 24 candidates, or all of them if fewer.
            List<BlockPos> sub = region.candidates().subList(0, Math.min(24, region.candidates().size()));
            long started = System.nanoTime();
            // The parallel run comes first. The sequential run after it may hit caches the
            // parallel run warmed, which is what "sequentialMsWarm" in the result refers to.
            Optional<BlockPos> parallel = WorldgenPlanner.firstMatch(sub, p ->
                    QingqiuVillageStructure.suitableAncestralSiteForGameTest(ctx, p));
            long parallelMs = (System.nanoTime() - started) / 1_000_000L;
            started = System.nanoTime();
            Optional<BlockPos> sequential = sub.stream().filter(p ->
                    QingqiuVillageStructure.suitableAncestralSiteForGameTest(ctx, p)).findFirst();
            long sequentialMs = (System.nanoTime() - started) / 1_000_000L;
            // Only the chosen candidate is checked; the two timings are reported, not compared.
            if (!parallel.equals(sequential)) {
                throw new IllegalStateException("planner first-fit differs: parallel=" + parallel
                        + " sequential=" + sequential);
            }
            return "syntheticCases=" + cases + " realCandidates=" + sub.size()
                    + " anchor=" + parallel + " parallelMs=" + parallelMs
                    + " sequentialMsWarm=" + sequentialMs;
        }, TEST_EXECUTOR);
        awaitWork(helper, work, "parallelFirstMatch");
    }

    /**
     * Only IllegalArgumentException, the type the synthetic thrower raises, becomes a "throw:"
     * result. Any other exception escapes and fails the worker.
     */
    private static String outcome(Supplier<Optional<Integer>> run) {
        try {
            return "value:" + run.get();
        } catch (IllegalArgumentException error) {
            return "throw:" + error.getMessage();
        }
    }

    // ---- sect site warmup and prefetch ----------------------------------------------------------

    /**
     * Warmed siting must resolve every enabled cell exactly like sequential siting, and the cells
     * cached by {@code prefetchNear} around cell (2,3) must equal the sequential results.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = BATCH, m_177042_ = TICK_BACKSTOP)
    public static void sectSiteWarmupAndPrefetchEqualSequentialSiting(GameTestHelper helper) {
        // Thresholds and spawn chance are read on the server thread before the worker starts.
        ServerLevel level = helper.m_177100_();
        Fixture f = fixture(level, 1);
        SectSiteSelector.Thresholds thresholds = SectSettlementFeature.siteThresholdsForTest();
        float chance = (float) ModCommonConfig.sectSettlementCellSpawnChance();
        CompletableFuture<String> work = CompletableFuture.supplyAsync(() -> {
            // Sampler that always asks the generator and biome source directly, giving the
            // reference results for the warmed and prefetched paths.
            SectSiteSelector.TerrainSampler raw = new SectSiteSelector.TerrainSampler() {
                @Override public int minBuildHeight() { return level.m_141937_(); }
                @Override public int maxBuildHeight() { return level.m_151558_(); }
                @Override public int rawBaseHeight(int x, int z, Heightmap.Types type) {
                    return f.generator().m_214096_(x, z, type, level, f.state());
                }
                @Override public Holder<Biome> noiseBiome(int x, int z) {
                    // Biomes are sampled at block height 64, converted to quart coordinates like x
                    // and z.
                    return f.source().m_203407_(QuartPos.m_175400_(x), QuartPos.m_175400_(64),
                            QuartPos.m_175400_(z), f.state().m_224579_());
                }
                @Override public boolean reservedSettlement(int x, int z, int extent) {
                    // A footprint overlapping any Qingqiu biome counts as reserved.
                    return SectPlacementPolicy.overlapsQingqiu(f.source(), f.state().m_224579_(),
                            SectPlacementPolicy.footprint(x, z, extent));
                }
            };
            int cells = 0;
            int accepted = 0;
            long candidatesSum = 0L;
            // 4 x values times 7 z values gives 28 cells.
            for (int cellX = 1; cellX <= 4; cellX++) {
                for (int cellZ = -9; cellZ <= 9; cellZ += 3) {
                    // Each cell is addressed by its middle chunk, cell * 32 + 16. For example,
                    // cell x 2 maps to chunk 80.
                    int chunkX = cellX * 32 + 16;
                    int chunkZ = cellZ * 32 + 16;
                    long[] sequential = SectSettlementFeature.auditResolveCellSite(raw, thresholds,
                            SEASON2_SEED, chunkX, chunkZ, chance, true);
                    // Index 7 marks the cell as enabled; disabled cells are neither compared nor
                    // counted.
                    if (sequential[7] != 0L) {
                        long[] warmed = SectSettlementFeature.auditResolveCellSiteWarmed(f.generator(),
                                f.state(), level, thresholds, SEASON2_SEED, chunkX, chunkZ, chance);
                        // The warmed result must match the sequential one in every array slot, not
                        // only whether a site was accepted.
                        if (!Arrays.equals(sequential, warmed)) {
                            throw new IllegalStateException("cell " + cellX + "," + cellZ
                                    + " sequential=" + Arrays.toString(sequential)
                                    + " warmed=" + Arrays.toString(warmed));
                        }
                        cells++;
                        if (sequential[0] == 1L) {
                            accepted++;
                        }
                        // Negative candidate indexes are clamped to 0 before adding to the
                        // reported sum.
                        candidatesSum += Math.max(0L, sequential[4]);
                    }
                }
            }
            // At least 8 of the 28 cells must be enabled for the comparison to count.
            if (cells < 8) {
                throw new IllegalStateException("only " + cells + " enabled cells were compared");
            }
            // Background prefetch must cache the same result as sequential siting; poll the cache
            // until a deadline.
            SectSettlementFeature.clearSiteCachesForGameTest();
            WorldgenPlanner.resetPrefetchKeysForGameTest();
            // The context chunk (80,112) is the middle chunk of cell (2,3): 2 * 32 + 16 = 80 and 3
            // * 32 + 16 = 112.
            Structure.GenerationContext ctx = new Structure.GenerationContext(
                    level.m_9598_(), f.generator(), f.source(), f.state(),
                    level.m_215082_(), SEASON2_SEED, new ChunkPos(80, 112), level, biome -> true);
            // Returns right away; the caching happens in the background, so the loop below polls
            // for results.
            SectSettlementFeature.prefetchNear(ctx);
            // One shared 120 s deadline covers all nine cells, not 120 s for each.
            long deadline = System.nanoTime() + 120_000_000_000L;
            int prefetched = 0;
            // The 3x3 cells around cell (2,3).
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    int chunkX = (2 + dx) * 32 + 16;
                    int chunkZ = (3 + dz) * 32 + 16;
                    long[] sequential = SectSettlementFeature.auditResolveCellSite(raw, thresholds,
                            SEASON2_SEED, chunkX, chunkZ, chance, true);
                    // Disabled cells are not expected in the cache and are skipped.
                    if (sequential[7] == 0L) {
                        continue;
                    }
                    long[] cached;
                    while ((cached = SectSettlementFeature.cachedSiteForGameTest(
                            SEASON2_SEED, chunkX, chunkZ)) == null) {
                        if (System.nanoTime() > deadline) {
                            throw new IllegalStateException("prefetch never cached cell "
                                    + chunkX + "," + chunkZ);
                        }
                        try {
                            // Polls every 20 ms. On interrupt it restores the flag and fails the
                            // worker.
                            Thread.sleep(20L);
                        } catch (InterruptedException interrupted) {
                            Thread.currentThread().interrupt();
                            throw new IllegalStateException(interrupted);
                        }
                    }
                    if (!Arrays.equals(sequential, cached)) {
                        throw new IllegalStateException("prefetched cell " + chunkX + "," + chunkZ
                                + " cached=" + Arrays.toString(cached)
                                + " sequential=" + Arrays.toString(sequential));
                    }
                    prefetched++;
                }
            }
            // Cleared again so later tests do not see these cached sites.
            SectSettlementFeature.clearSiteCachesForGameTest();
            return "cellsCompared=" + cells + " accepted=" + accepted
                    + " sumAcceptedCandidateIndex=" + candidatesSum
                    + " prefetchedCellsCompared=" + prefetched;
        }, TEST_EXECUTOR);
        awaitWork(helper, work, "sectSiteWarmup");
    }

    // ---- Qingqiu region catalog -----------------------------------------------------------------

    /**
     * While a planner thread is parked inside {@code ancestralSite}, the region lookups
     * {@code regionAt}, {@code lookupNonBlocking}, {@code clanAt} and {@code near} on the server
     * thread must answer within {@value #NON_BLOCKING_CALL_BUDGET_NANOS} ns with the same region,
     * and a second planner of the same region must not plan again but return the first result.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = BATCH, m_177042_ = TICK_BACKSTOP)
    public static void qingqiuCatalogNeverBlocksServerThreadOnPlanning(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        Fixture f = fixture(level, 1);
        QingqiuBiomeSource source = f.source();
        // Looked up on the server thread; the assertion below stops the test if the region is
        // missing.
        QingqiuRegionIdentity.Region region = source.regionAt(1520, -4240, f.state().m_224579_());
        helper.m_246336_(region != null && !region.candidates().isEmpty(),
                "The fixture region at (1520,-4240) must exist");
        // Warm the catalog around the region before the timed lookups.
        source.regionCatalog().near(region.candidates().get(0).m_123341_(),
                region.candidates().get(0).m_123343_(), 64, f.state().m_224579_());
        // Counted down when the first planner enters its predicate, which shows planning is
        // underway.
        CountDownLatch entered = new CountDownLatch(1);
        // Holds the first planner inside its predicate until the lookups are timed, or until the
        // watchdog lets it go.
        CountDownLatch release = new CountDownLatch(1);
        // Frees the parked planner after 2 s if the test has not done so, so it cannot stay parked
        // for the full 10 s wait.
        Thread watchdog = new Thread(() -> {
            try {
                if (!release.await(2L, TimeUnit.SECONDS)) {
                    release.countDown();
                }
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }, "worldgen-cost-0298-latch-watchdog");
        watchdog.setDaemon(true);
        AtomicInteger secondPlannerCalls = new AtomicInteger();
        // Results of both planners; the second must return the first one's result.
        AtomicReference<Optional<BlockPos>> firstResult = new AtomicReference<>();
        AtomicReference<Optional<BlockPos>> secondResult = new AtomicReference<>();
        // The first planner's predicate parks on its first call and always returns false, so its
        // result is empty. Once released, later calls no longer wait.
        Thread planner = new Thread(() -> firstResult.set(
                source.regionCatalog().ancestralSite(region, p -> {
                    entered.countDown();
                    try {
                        release.await(10L, TimeUnit.SECONDS);
                    } catch (InterruptedException ignored) {
                        Thread.currentThread().interrupt();
                    }
                    return false;
                })), "worldgen-cost-0298-planner");
        planner.setDaemon(true);
        // 0 = start the planner; 1 = start the second planner and time the lookups; 2 = wait for
        // both planners and check their results.
        AtomicInteger phase = new AtomicInteger();
        long startedAt = System.nanoTime();
        AtomicReference<Thread> second = new AtomicReference<>();
        // Phase machine run every tick.
        helper.m_177423_(() -> {
            if (phase.get() == 0) {
                planner.start();
                phase.set(1);
                return;
            }
            if (phase.get() == 1) {
                try {
                    // Waits at most 1 ms per tick, so the server thread is never stalled long
                    // while the planner starts.
                    if (!entered.await(1L, TimeUnit.MILLISECONDS)) {
                        failAfterWallClock(helper, startedAt, "background planning never started");
                        return;
                    }
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    return;
                }
                // The second planner's predicate always matches and counts its calls. If it ran
                // its own planning it would return a candidate instead of the first planner's
                // empty result.
                Thread t = new Thread(() -> secondResult.set(
                        source.regionCatalog().ancestralSite(region, p -> {
                            secondPlannerCalls.incrementAndGet();
                            return true;
                        })), "worldgen-cost-0298-second-planner");
                t.setDaemon(true);
                t.start();
                second.set(t);
                // Started only now, so its 2 s window covers the timed lookups.
                watchdog.start();
                BlockPos inside = region.candidates().get(0);
                // Time the lookups while the first planner is still parked.
                long started = System.nanoTime();
                QingqiuRegionIdentity.Region at = source.regionAt(inside.m_123341_(), inside.m_123343_(),
                        f.state().m_224579_());
                QingqiuRegionIdentity.Lookup lookup = source.regionCatalog()
                        .lookupNonBlocking(inside.m_123341_(), inside.m_123343_(), f.state().m_224579_());
                OptionalInt clan = source.clanAt(inside.m_123341_(), inside.m_123343_());
                List<QingqiuRegionIdentity.Region> near = source.regionCatalog()
                        .near(inside.m_123341_(), inside.m_123343_(), 64, f.state().m_224579_());
                long elapsed = System.nanoTime() - started;
                // Read before the countDown below. It shows the first planner was still parked
                // while the lookups ran, unless the watchdog had already released it.
                boolean planning = release.getCount() > 0L;
                release.countDown();
                helper.m_246336_(elapsed < NON_BLOCKING_CALL_BUDGET_NANOS && planning,
                        "Region lookups on the server thread must not wait for background planning;"
                                + " ms=" + (elapsed / 1_000_000L) + " stillPlanning=" + planning);
                // Each lookup must name the fixture region by id, and clanAt must give its clan.
                helper.m_246336_(at != null && at.id() == region.id()
                        && lookup.region() != null && lookup.region().id() == region.id()
                        && clan.isPresent() && clan.getAsInt() == region.clan()
                        && near.stream().anyMatch(r -> r.id() == region.id()),
                        "Lock-free lookups must return the same region and clan");
                phase.set(2);
                return;
            }
            // Each tick waits for both planner threads to end before the single-flight check.
            if (planner.isAlive() || second.get().isAlive()) {
                failAfterWallClock(helper, startedAt, "planners did not finish");
                return;
            }
            // Both results must be the same empty Optional, and the second predicate must never
            // have run.
            helper.m_246336_(firstResult.get() != null && firstResult.get().isEmpty()
                            && firstResult.get().equals(secondResult.get()) && secondPlannerCalls.get() == 0,
                    "A second planner of the same region must wait for the first result instead of"
                            + " re-planning; first=" + firstResult.get() + " second=" + secondResult.get()
                            + " secondCalls=" + secondPlannerCalls.get());
            log("qingqiuCatalog", startedAt, "lookups non-blocking during planning, single-flight per region");
            helper.m_177412_();
        });
    }

    // ---- spirit vein core markDirty -------------------------------------------------------------

    /**
     * A spirit vein core sits on the east edge of a held chunk whose east neighbour is ticketed but
     * not yet resident. The first {@code addQi} must not load the neighbour and must leave the
     * comparator update pending; once the neighbour is resident, {@code serverTick} flushes it.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = BATCH, m_177042_ = TICK_BACKSTOP, m_177047_ = 2L)
    public static void spiritVeinCoreMarkDirtyNeverLoadsNeighbourChunk(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // The east edge of the held chunk borders the neighbour that is ticketed but not resident.
        ChunkPos edge = VEIN_EDGE;
        ChunkPos neighbour = east(edge);
        // Both chunks must start unloaded, or the test could not show that the neighbour was left
        // unloaded.
        helper.m_246336_(!resident(level, edge) && !resident(level, neighbour),
                "Both reserved vein chunks must start truly unloaded");
        // Holds only the edge chunk; the neighbour is ticketed later, inside the phase-0 tick.
        hold(level, edge, 0);
        // Placed on the edge chunk's east edge, in the middle row of z (local 8).
        BlockPos corePos = new BlockPos(edge.m_45608_(), CELL_Y, edge.m_45605_() + 8);
        AtomicInteger phase = new AtomicInteger();
        AtomicReference<SpiritVeinCoreBlockEntity> core = new AtomicReference<>();
        long startedAt = System.nanoTime();
        helper.m_177423_(() -> {
            if (phase.get() == 0) {
                if (!resident(level, edge)) {
                    failAfterWallClock(helper, startedAt, "edge chunk never became resident");
                    return;
                }
                // Placed through the level with the fixture flags, so the block entity is created.
                level.m_7731_(corePos, ModBlocks.LOW_SPIRIT_VEIN_CORE.get().m_49966_(),
                        FIXTURE_FLAGS);
                BlockEntity blockEntity = level.m_7702_(corePos);
                if (!(blockEntity instanceof SpiritVeinCoreBlockEntity be)) {
                    helper.m_177284_("The spirit vein core block entity must exist");
                    return;
                }
                core.set(be);
                // Ticketing and checking happen in the same tick, so the neighbour is ticketed but
                // cannot have finished loading yet.
                openFullTicketWindow(level, neighbour);
                // The second condition asks the level about the neighbour's ticketed state, which
                // the message calls FULL.
                helper.m_246336_(!resident(level, neighbour)
                                && level.m_7726_().m_5563_(neighbour.f_45578_, neighbour.f_45579_),
                        "The east neighbour must be ticketed for FULL but not finished in this tick");
                // The first addQi must not load the cold neighbour; it only records the owed
                // comparator update.
                long start = System.nanoTime();
                // Adds Qi, which sets off the mark-dirty path that reaches the neighbouring chunk.
                be.addQi(10L);
                long elapsed = System.nanoTime() - start;
                boolean neighbourCold = !resident(level, neighbour);
                // Checks that the call was fast, that the neighbour stayed unloaded and that the
                // comparator update is still owed.
                helper.m_246336_(elapsed < NON_BLOCKING_CALL_BUDGET_NANOS && neighbourCold
                                && be.outputSignalPendingForGameTest(),
                        "markDirtyAndSync next to a pending neighbour must not load it; ms="
                                + (elapsed / 1_000_000L) + " neighbourCold=" + neighbourCold
                                + " pending=" + be.outputSignalPendingForGameTest());
                // A further hold on the neighbour, after which phase 1 waits for it to become
                // resident.
                hold(level, neighbour, 0);
                phase.set(1);
                return;
            }
            if (!resident(level, neighbour)) {
                failAfterWallClock(helper, startedAt, "east neighbour never became resident");
                return;
            }
            // With the neighbour resident, serverTick flushes the owed update.
            core.get().serverTick();
            helper.m_246336_(!core.get().outputSignalPendingForGameTest(),
                    "The owed comparator update must be flushed once the neighbour is resident");
            // The fixture block is removed before release, so the reserved chunk holds no leftover
            // block entity.
            level.m_7731_(corePos, Blocks.f_50016_.m_49966_(), FIXTURE_FLAGS);
            release(level, neighbour, 0);
            release(level, edge, 0);
            log("spiritVeinMarkDirty", startedAt, "neighbour stayed cold; comparator update flushed later");
            helper.m_177412_();
        });
    }

    // ---- floating sect free seat ----------------------------------------------------------------

    /**
     * A cushion sits on the east edge of a held chunk whose east neighbour is ticketed but not yet
     * resident. {@code freeSeat} must skip that edge cushion without loading the neighbour and must
     * still find an interior cushion; once the neighbour is resident the edge cushion is usable.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = BATCH, m_177042_ = TICK_BACKSTOP, m_177047_ = 2L)
    public static void floatingSectFreeSeatNeverLoadsNeighbourChunk(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ChunkPos edge = SEAT_EDGE;
        ChunkPos neighbour = east(edge);
        helper.m_246336_(!resident(level, edge) && !resident(level, neighbour),
                "Both reserved seat chunks must start truly unloaded");
        hold(level, edge, 0);
        // Edge cushion on the east edge of the edge chunk, at local z 8.
        BlockPos cushion = new BlockPos(edge.m_45608_(), CELL_Y, edge.m_45605_() + 8);
        // Interior cushion at local x 6, far enough from the east edge that freeSeat is expected
        // to find it.
        BlockPos interior = new BlockPos(edge.m_45604_() + 6, CELL_Y, edge.m_45605_() + 8);
        AtomicInteger phase = new AtomicInteger();
        long startedAt = System.nanoTime();
        helper.m_177423_(() -> {
            if (phase.get() == 0) {
                if (!resident(level, edge)) {
                    failAfterWallClock(helper, startedAt, "edge chunk never became resident");
                    return;
                }
                // One cushion on the chunk's east edge, one in its interior.
                level.m_7731_(cushion, ModBlocks.CUSHION.get().m_49966_(), FIXTURE_FLAGS);
                level.m_7731_(interior, ModBlocks.CUSHION.get().m_49966_(), FIXTURE_FLAGS);
                openFullTicketWindow(level, neighbour);
                helper.m_246336_(!resident(level, neighbour)
                                && level.m_7726_().m_5563_(neighbour.f_45578_, neighbour.f_45579_),
                        "The east neighbour must be ticketed for FULL but not finished in this tick");
                long start = System.nanoTime();
                // Must return null here, because the seat's collision box reaches the neighbour
                // that is not yet resident.
                BlockPos edgeSeat = FloatingSectPopulation.freeSeatForGameTest(level, cushion);
                long elapsed = System.nanoTime() - start;
                boolean neighbourCold = !resident(level, neighbour);
                helper.m_246336_(elapsed < NON_BLOCKING_CALL_BUDGET_NANOS && neighbourCold
                                && edgeSeat == null,
                        "freeSeat on the chunk edge must skip seats whose collision box reaches a cold"
                                + " neighbour; ms=" + (elapsed / 1_000_000L)
                                + " neighbourCold=" + neighbourCold + " seat=" + edgeSeat);
                // The interior seat is still found while the neighbour stays cold.
                BlockPos interiorSeat = FloatingSectPopulation.freeSeatForGameTest(level, interior);
                helper.m_246336_(interior.equals(interiorSeat) && !resident(level, neighbour),
                        "An interior seat is still found without touching the neighbour; seat="
                                + interiorSeat);
                hold(level, neighbour, 0);
                phase.set(1);
                return;
            }
            if (!resident(level, neighbour)) {
                failAfterWallClock(helper, startedAt, "east neighbour never became resident");
                return;
            }
            // Once the neighbour is resident the same call must return the edge cushion itself.
            BlockPos seat = FloatingSectPopulation.freeSeatForGameTest(level, cushion);
            helper.m_246336_(cushion.equals(seat),
                    "Once the neighbour is resident the edge seat is usable; seat=" + seat);
            level.m_7731_(cushion, Blocks.f_50016_.m_49966_(), FIXTURE_FLAGS);
            level.m_7731_(interior, Blocks.f_50016_.m_49966_(), FIXTURE_FLAGS);
            release(level, neighbour, 0);
            release(level, edge, 0);
            log("floatingFreeSeat", startedAt, "edge seat waited for its neighbour, interior seat unaffected");
            helper.m_177412_();
        });
    }

    // ---- crafting core forLoaded ----------------------------------------------------------------

    /**
     * {@code forLoaded} visits cores whose chunk is resident. After the chunk is demoted it must
     * skip them without promoting the chunk again, while they stay registered; once the chunk is
     * resident again the same cores are visited again.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = BATCH, m_177042_ = TICK_BACKSTOP, m_177047_ = 2L)
    public static void craftingCoreForLoadedNeverReloadsDemotedChunk(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ChunkPos chunk = CORE_CHUNK;
        // The west chunk is held as a keeper. Per the precondition message below, this leaves the
        // core chunk at level 34 with its block entities still registered after its own hold is
        // released.
        ChunkPos keeper = west(chunk);
        helper.m_246336_(!resident(level, chunk), "The reserved core chunk must start unloaded");
        hold(level, chunk, 0);
        // Two cores at different interior spots of the same chunk.
        BlockPos refiningPos = new BlockPos(chunk.m_45604_() + 6, CELL_Y, chunk.m_45605_() + 6);
        BlockPos alchemyPos = new BlockPos(chunk.m_45604_() + 9, CELL_Y, chunk.m_45605_() + 9);
        AtomicInteger phase = new AtomicInteger();
        AtomicReference<RefiningCoreBlockEntity> refining = new AtomicReference<>();
        AtomicReference<AlchemyCoreBlockEntity> alchemy = new AtomicReference<>();
        long startedAt = System.nanoTime();
        helper.m_177423_(() -> {
            switch (phase.get()) {
                case 0 -> {
                    if (!resident(level, chunk)) {
                        failAfterWallClock(helper, startedAt, "core chunk never became resident");
                        return;
                    }
                    level.m_7731_(refiningPos, ModBlocks.REFINING_CORE.get().m_49966_(),
                            FIXTURE_FLAGS);
                    level.m_7731_(alchemyPos, ModBlocks.ALCHEMY_CORE.get().m_49966_(),
                            FIXTURE_FLAGS);
                    BlockEntity refiningEntity = level.m_7702_(refiningPos);
                    if (!(refiningEntity instanceof RefiningCoreBlockEntity r)) {
                        helper.m_177284_("Both crafting core block entities must exist");
                        return;
                    }
                    BlockEntity alchemyEntity = level.m_7702_(alchemyPos);
                    if (!(alchemyEntity instanceof AlchemyCoreBlockEntity a)) {
                        helper.m_177284_("Both crafting core block entities must exist");
                        return;
                    }
                    refining.set(r);
                    alchemy.set(a);
                    // Both cores must be visited while the chunk is resident; visits counts only
                    // these two instances.
                    helper.m_246336_(visits(level, r, a) == 2,
                            "Resident cores must be visited by forLoaded");
                    // The keeper is held before the core chunk is released, so the core chunk is
                    // demoted rather than left with no nearby ticket.
                    hold(level, keeper, 0);
                    release(level, chunk, 0);
                    phase.set(1);
                }
                case 1 -> {
                    // Waits until the core chunk is no longer resident, retrying every tick until
                    // the wall-clock limit.
                    if (resident(level, chunk)) {
                        failAfterWallClock(helper, startedAt, "core chunk never left FULL");
                        return;
                    }
                    // The precondition must hold, or skipping the cores would not show anything.
                    helper.m_246336_(RefiningCoreBlockEntity.registeredForGameTest(level, refining.get())
                                    && AlchemyCoreBlockEntity.registeredForGameTest(level, alchemy.get()),
                            "Precondition: a demoted (level 34) chunk keeps its block entities registered");
                    long start = System.nanoTime();
                    // Timed: visiting must not bring the chunk back. visited must be 0 and the
                    // chunk must still not be resident.
                    int visited = visits(level, refining.get(), alchemy.get());
                    long elapsed = System.nanoTime() - start;
                    boolean cold = !resident(level, chunk);
                    helper.m_246336_(elapsed < NON_BLOCKING_CALL_BUDGET_NANOS && cold && visited == 0,
                            "forLoaded must skip a non-resident core instead of re-promoting its chunk;"
                                    + " ms=" + (elapsed / 1_000_000L) + " stillCold=" + cold
                                    + " visited=" + visited);
                    helper.m_246336_(RefiningCoreBlockEntity.registeredForGameTest(level, refining.get())
                                    && AlchemyCoreBlockEntity.registeredForGameTest(level, alchemy.get()),
                            "Skipped cores must stay registered for when their chunk is FULL again");
                    // Holds the core chunk again; the default branch waits for it to become
                    // resident.
                    hold(level, chunk, 0);
                    phase.set(2);
                }
                default -> {
                    if (!resident(level, chunk)) {
                        failAfterWallClock(helper, startedAt, "core chunk never became resident again");
                        return;
                    }
                    // The same two block entity instances must be visited again.
                    helper.m_246336_(visits(level, refining.get(), alchemy.get()) == 2,
                            "Re-promoted cores must be visited again without a reload event");
                    level.m_7731_(refiningPos, Blocks.f_50016_.m_49966_(), FIXTURE_FLAGS);
                    level.m_7731_(alchemyPos, Blocks.f_50016_.m_49966_(), FIXTURE_FLAGS);
                    release(level, chunk, 0);
                    release(level, keeper, 0);
                    log("craftingCoreForLoaded", startedAt, "demoted chunk stayed cold; cores kept and revisited");
                    helper.m_177412_();
                }
            }
        });
    }

    private static int visits(ServerLevel level, RefiningCoreBlockEntity refining, AlchemyCoreBlockEntity alchemy) {
        // Only the two given instances are counted, by reference, so other cores in the level do
        // not change the result. The result is 0, 1 or 2.
        AtomicInteger count = new AtomicInteger();
        RefiningCoreBlockEntity.forLoaded(level, core -> {
            if (core == refining) {
                count.incrementAndGet();
            }
        });
        AlchemyCoreBlockEntity.forLoaded(level, core -> {
            if (core == alchemy) {
                count.incrementAndGet();
            }
        });
        return count.get();
    }

    // ---- harness ------------------------------------------------------------------------------

    private static void awaitWork(GameTestHelper helper, CompletableFuture<String> work, String name) {
        // The wall clock starts when polling begins, not when the worker started.
        long startedAt = System.nanoTime();
        helper.m_177423_(() -> {
            // An unfinished worker just retries next tick. The test fails only after the
            // wall-clock limit.
            if (!work.isDone()) {
                failAfterWallClock(helper, startedAt, name + " did not finish");
                return;
            }
            String detail;
            try {
                // join rethrows a worker exception wrapped in a RuntimeException; its cause is
                // reported, or the exception itself if it has none.
                detail = work.join();
            } catch (RuntimeException error) {
                Throwable cause = error.getCause() != null ? error.getCause() : error;
                helper.m_177284_(name + ": " + cause);
                return;
            }
            // Logs the worker's detail text before marking the test as passed.
            log(name, startedAt, detail);
            helper.m_177412_();
        });
    }

    private static void log(String test, long startedAt, String detail) {
        // Every PASS line carries the same tag and the elapsed wall time in ms, so results can be
        // found in the log.
        TeldavoCultivationMod.LOGGER.info("[S2WG-0298] {} PASS wallMs={} {}", test,
                (System.nanoTime() - startedAt) / 1_000_000L, detail);
    }

    private static void failAfterWallClock(GameTestHelper helper, long startedAt, String what) {
        // Before the limit this returns quietly, and the caller returns to retry on the next tick.
        if (System.nanoTime() - startedAt > WALL_CLOCK_LIMIT_NANOS) {
            helper.m_177284_(what + " within " + (WALL_CLOCK_LIMIT_NANOS / 1_000_000_000L) + " s wall clock");
        }
    }

    /**
     * Adds the hold ticket at distance 0 and runs the distance manager updates once, so the chunk is
     * ticketed without having finished loading yet.
     */
    private static void openFullTicketWindow(ServerLevel level, ChunkPos chunk) {
        hold(level, chunk, 0);
        // Runs the ticket updates once, in the same tick as the hold, so the chunk counts as
        // ticketed before it can finish loading.
        level.m_7726_().m_8466_();
    }

    private static boolean resident(ServerLevel level, ChunkPos chunk) {
        // A chunk counts as resident only when this lookup returns a non-null chunk.
        return level.m_7726_().m_7131_(chunk.f_45578_, chunk.f_45579_) != null;
    }

    private static void hold(ServerLevel level, ChunkPos chunk, int distance) {
        // Adds a HOLD ticket keyed by this chunk at the given distance. Each call must be matched
        // by a release with the same arguments.
        level.m_7726_().m_8387_(HOLD, chunk, distance, chunk);
    }

    private static void release(ServerLevel level, ChunkPos chunk, int distance) {
        // Removes the matching HOLD ticket.
        level.m_7726_().m_8438_(HOLD, chunk, distance, chunk);
    }

    private static ChunkPos east(ChunkPos chunk) {
        // The neighbour one chunk toward positive x.
        return new ChunkPos(chunk.f_45578_ + 1, chunk.f_45579_);
    }

    private static ChunkPos west(ChunkPos chunk) {
        // The neighbour one chunk toward negative x.
        return new ChunkPos(chunk.f_45578_ - 1, chunk.f_45579_);
    }
}
