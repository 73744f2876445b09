/*
 * Plans city plots around canyon patches supplied by a QingqiuBiomeSource and answers placement
 * queries against those plans. Each ServerLevel gets its own State, held in a weak map, with
 * caches for eligibility, planned groups and built sites, a map of in-flight plans, and a
 * two-thread planner. prepare and planAsync start planning without blocking, while plots, reserves
 * and intersecting join it. A plan comes from CanyonCityPlans, then the group cache, then a shared
 * in-flight future, and is otherwise computed by select, which fills the QUOTA slots in order from
 * a patch-seeded Random. clear stops the planners and drops all state, so the next call builds
 * fresh state.
 */
package com.teldavo.cultivation.city;

import com.teldavo.cultivation.util.ModThreads;
import com.teldavo.cultivation.worldgen.WorldgenPlanner;
import com.teldavo.cultivation.worldgen.beast.TaotieRegion;
import com.teldavo.cultivation.worldgen.qingqiu.QingqiuBiomeSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.PriorityQueue;
import java.util.Random;
import java.util.WeakHashMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.IntBinaryOperator;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.levelgen.DensityFunction;

/**
 * Deterministic city slots along canyon shelves.
 */
public final class CanyonCities {
    /** Maximum distance of a city plot from its canyon center on either axis. */
    public static final int REACH = 4096;
    /**
     * Clearance kept between plots; used as the expansion in intersects, and half of it pads each
     * side of the footprint in owns.
     */
    public static final int CITY_GAP = 320;
    public static final int CANYON_GAP = 256;
    /**
     * Apron width around each footprint, checked for structures, city policy and height, and
     * passed to every Site.
     */
    public static final int TERRAIN_WIDTH = 128;

    /**
     * Margin added around a chunk in prepare when finding patches to plan.
     */
    static final int PREPARE_REACH = 1024;

    /** One Large slot followed by two Medium and four Small slots. */
    private static final CitySize[] QUOTA = {
            CitySize.LARGE,
            CitySize.MEDIUM, CitySize.MEDIUM,
            CitySize.SMALL, CitySize.SMALL, CitySize.SMALL, CitySize.SMALL
    };

    /**
     * x and z are the minimum corner; the footprint is a size() by size() square covering x to x +
     * size() - 1 on each axis.
     */
    public record Plot(int x, int z, int ground, long seed, CitySize kind) {
        public int size() { return kind.blocks; }

        /**
         * Query bounds are inclusive, so a plot at x = 0 with size 64 and expansion 320 matches a
         * box with minX 383 (383 < 384) but not one with minX 384; the gap may be at most the
         * expansion.
         */
        public boolean intersects(int minX, int minZ, int maxX, int maxZ, int expansion) {
            return maxX >= x - expansion && minX < x + size() + expansion
                    && maxZ >= z - expansion && minZ < z + size() + expansion;
        }
    }

    /**
     * The LRU maps are guarded by locking on the State instance itself; flights is concurrent and
     * is used without that lock.
     */
    private static final class State {
        /**
         * Keyed by patch seed, like groups and flights, so two patches sharing a seed share their
         * entries.
         */
        final Map<Long, Boolean> eligible = lru(512);
        final Map<Long, List<Plot>> groups = lru(128);
        final Map<Plot, CityFeature.Site> sites = lru(64);
        /**
         * At most one future per patch seed while it is being planned, so concurrent requests
         * share one computation.
         */
        final ConcurrentHashMap<Long, CompletableFuture<List<Plot>>> flights = new ConcurrentHashMap<>();
        /**
         * shutdownNow in clear interrupts these threads, which select notices and turns into a
         * CancellationException.
         */
        final ExecutorService planner = Executors.newFixedThreadPool(2, ModThreads.factory("Teldavo-Canyon-Cities"));
        /**
         * Volatile so a planner thread sees it without the state lock; it is also read under that
         * lock before results are stored.
         */
        volatile boolean closed;
    }

    /**
     * Access-ordered, so even get moves an entry to the end; once size passes the limit the least
     * recently accessed entry is evicted. Every read and write therefore needs the state lock.
     */
    private static <K, V> Map<K, V> lru(int limit) {
        return new LinkedHashMap<>(32, 0.75F, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> e) { return size() > limit; }
        };
    }

    /**
     * Weak keys let a level's State be collected once the level itself is no longer referenced.
     */
    private static final Map<ServerLevel, State> STATES =
            Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Creates the State lazily on the first request for a level.
     */
    private static State state(ServerLevel level) {
        synchronized (STATES) {
            return STATES.computeIfAbsent(level, owner -> new State());
        }
    }

    private CanyonCities() {
    }

    /**
     * Marks each State closed before interrupting its planner, so a task that finishes late stores
     * nothing; callers still waiting on a cancelled future get a CancellationException.
     */
    public static void clear() {
        synchronized (STATES) {
            for (var state : STATES.values()) {
                state.closed = true;
                state.planner.shutdownNow();
                state.flights.values().forEach(f -> f.cancel(false));
            }
            STATES.clear();
        }
    }

    /**
     * Null unless every gate passes and the generator's biome source is a QingqiuBiomeSource; each
     * public entry point then returns an empty or false result.
     */
    private static QingqiuBiomeSource source(ServerLevel level) {
        return CanyonCityPlans.tracked(level)
                && CityFeature.allowedDimension(level)
                && CityGenerationPolicy.ready(level)
                && level.m_7654_().m_129910_().m_246337_().m_247749_()
                && level.m_7726_().m_8481_().m_62218_() instanceof QingqiuBiomeSource biomes
                ? biomes : null;
    }

    /**
     * Checked once per patch seed over a square centred on the patch with side REACH * 2 + 1, 8193
     * blocks. The state lock is held during the check, so other callers for this level wait.
     */
    private static boolean eligible(ServerLevel level, TaotieRegion.Patch p) {
        var state = state(level);
        synchronized (state) {
            return state.eligible.computeIfAbsent(p.seed(), key ->
                    CityGenerationPolicy.canyonFrontier(
                            level, p.x() - REACH, p.z() - REACH, REACH * 2 + 1));
        }
    }

    /** Final feature-placement reservation check. */
    public static boolean reserves(ServerLevel level, int x, int z, int size) {
        // Without a usable biome source no city can claim the area.
        QingqiuBiomeSource source = source(level);
        if (source == null) return false;
        // The query rectangle is the candidate footprint grown by CITY_GAP on every side.
        var neighbours = near(source, x - CITY_GAP, z - CITY_GAP,
                x + size - 1 + CITY_GAP, z + size - 1 + CITY_GAP);
        for (var p : neighbours) {
            // A patch is skipped when a neighbour is nearer to the whole rectangle or when it is
            // not eligible.
            if (!possiblyOwns(neighbours, p,
                    x - CITY_GAP, z - CITY_GAP, x + size - 1 + CITY_GAP, z + size - 1 + CITY_GAP)
                    || !eligible(level, p)) continue;
            // A patch's plots lie within REACH of its centre, so a rectangle wholly beyond that
            // square cannot touch them.
            if (x + size - 1 + CITY_GAP < p.x() - REACH || x - CITY_GAP > p.x() + REACH
                    || z + size - 1 + CITY_GAP < p.z() - REACH || z - CITY_GAP > p.z() + REACH) continue;
            // plots joins planning, so this call may block until select finishes for the patch.
            for (var plot : plots(level, p)) {
                if (plot.intersects(x, z, x + size - 1, z + size - 1, CITY_GAP)) return true;
            }
        }
        return false;
    }

    /**
     * Patches come from a 2048-block grid of cells, each asked for at most one candidate; null
     * cells are dropped.
     */
    private static List<TaotieRegion.Patch> near(QingqiuBiomeSource source,
                                                 int minX, int minZ, int maxX, int maxZ) {
        var result = new ArrayList<TaotieRegion.Patch>();
        // The range is widened by REACH because a patch centre up to REACH away can own plots
        // here; a single point at 0,0 covers cells -2 to 2 on each axis, 25 lookups.
        for (int cx = Math.floorDiv(minX - REACH, 2048);
             cx <= Math.floorDiv(maxX + REACH, 2048); cx++) {
            for (int cz = Math.floorDiv(minZ - REACH, 2048);
                 cz <= Math.floorDiv(maxZ + REACH, 2048); cz++) {
                TaotieRegion.Patch p = source.taotieCandidate(cx, cz);
                if (p != null) result.add(p);
            }
        }
        return result;
    }

    /**
     * Sites are built only for plots whose footprint, grown by margin, touches the box.
     */
    public static List<CityFeature.Site> intersecting(ServerLevel level, int minX, int minZ,
                                                      int maxX, int maxZ, int margin) {
        QingqiuBiomeSource source = source(level);
        if (source == null) return List.of();
        var result = new ArrayList<CityFeature.Site>();
        var neighbours = near(source, minX - margin, minZ - margin, maxX + margin, maxZ + margin);
        for (var p : neighbours) {
            if (maxX + margin < p.x() - REACH || minX - margin > p.x() + REACH
                    || maxZ + margin < p.z() - REACH || minZ - margin > p.z() + REACH
                    || !eligible(level, p)
                    || !possiblyOwns(neighbours, p,
                    minX - margin, minZ - margin, maxX + margin, maxZ + margin)) continue;
            for (Plot plot : plots(level, p)) {
                if (plot.intersects(minX, minZ, maxX, maxZ, margin)) {
                    var state = state(level);
                    synchronized (state) {
                        // Sites are cached per plot, up to 64, so CityPlan.create runs once per
                        // plot while cached; an evicted site is rebuilt from the plot's own seed.
                        result.add(state.sites.computeIfAbsent(plot,
                                k -> new CityFeature.Site(k.x, k.z, k.ground, k.seed,
                                        CityPlan.create(k.seed, k.kind), TERRAIN_WIDTH)));
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns an already completed empty list when the level or patch does not qualify, otherwise
     * the shared planning future.
     */
    public static CompletableFuture<List<Plot>> planAsync(ServerLevel level, TaotieRegion.Patch patch) {
        QingqiuBiomeSource source = source(level);
        if (source == null || !eligible(level, patch)) return CompletableFuture.completedFuture(List.of());
        return future(level, source, patch);
    }

    /** Direct callers may join; chunk generation uses {@link #planAsync}. */
    public static List<Plot> plots(ServerLevel level, TaotieRegion.Patch patch) {
        // join rethrows a planning failure wrapped in a CompletionException, and cancellation by
        // clear as a CancellationException.
        QingqiuBiomeSource source = source(level);
        if (source == null || !eligible(level, patch)) return List.of();
        return future(level, source, patch).join();
    }

    /**
     * Lookup order: persisted plans, then the in-memory group cache, then an in-flight future, and
     * only then a new planner task.
     */
    private static CompletableFuture<List<Plot>> future(ServerLevel level, QingqiuBiomeSource source,
                                                        TaotieRegion.Patch patch) {
        // Plans remembered through CanyonCityPlans take precedence over in-memory results.
        List<Plot> saved = CanyonCityPlans.known(level, patch.seed());
        if (saved != null) {
            return CompletableFuture.completedFuture(saved);
        }
        var state = state(level);
        List<Plot> known;
        synchronized (state) {
            known = state.groups.get(patch.seed());
            if (known != null) {
                return CompletableFuture.completedFuture(known);
            }
        }
        var mine = new CompletableFuture<List<Plot>>();
        // putIfAbsent lets only one caller submit the task; every other caller gets that caller's
        // future.
        var previous = state.flights.putIfAbsent(patch.seed(), mine);
        if (previous != null) return previous;
        try {
            state.planner.execute(() -> {
                try {
                    List<Plot> result = select(level, source, patch);
                    synchronized (state) {
                        // After clear nothing is cached or remembered, though the future still
                        // completes with the result.
                        if (!state.closed) {
                            state.groups.put(patch.seed(), result);
                            CanyonCityPlans.remember(level, patch.seed(), result);
                        }
                    }
                    mine.complete(result);
                } catch (Throwable error) {
                    mine.completeExceptionally(error);
                } finally {
                    // The two-argument remove deletes only this task's own entry.
                    state.flights.remove(patch.seed(), mine);
                }
            });
        } catch (RejectedExecutionException stopped) {
            state.flights.remove(patch.seed(), mine);
            mine.completeExceptionally(stopped);
        }
        return mine;
    }

    /** Starts planning every canyon group that may own plots near one chunk. */
    public static CompletableFuture<Void> prepare(ServerLevel level, ChunkPos chunk, ChunkStatus status) {
        // Only the f_62315_ status starts planning; every other status completes at once.
        if (status != ChunkStatus.f_62315_) return CompletableFuture.completedFuture(null);
        QingqiuBiomeSource source = source(level);
        if (source == null) return CompletableFuture.completedFuture(null);
        int reach = PREPARE_REACH;
        // The chunk's block bounds are grown by 1024 on each side, so chunk 0,0 covers -1024 to
        // 1039.
        int minX = chunk.m_45604_() - reach, minZ = chunk.m_45605_() - reach;
        int maxX = chunk.m_45608_() + reach, maxZ = chunk.m_45609_() + reach;
        var work = new ArrayList<CompletableFuture<List<Plot>>>();
        var neighbours = near(source, minX, minZ, maxX, maxZ);
        for (var patch : neighbours) {
            if (possiblyOwns(neighbours, patch, minX, minZ, maxX, maxZ)
                    && patch.x() + REACH >= minX && patch.x() - REACH <= maxX
                    && patch.z() + REACH >= minZ && patch.z() - REACH <= maxZ
                    && eligible(level, patch)) {
                work.add(future(level, source, patch));
            }
        }
        // Completes when every started plan is done, and exceptionally if any of them fails.
        return CompletableFuture.allOf(work.toArray(CompletableFuture[]::new));
    }

    // Markers recording why a tested candidate was rejected.
    private static final Object TERRAIN = new Object();
    /**
     * Markers are compared by identity in the outcome map.
     */
    private static final Object STRUCTURE = new Object();
    /**
     * Defaults to parallel testing; setting the system property
     * teldavo.canyon.sequentialCandidates to true switches to a sequential stream.
     */
    private static final boolean PARALLEL =
            !Boolean.getBoolean("teldavo.canyon.sequentialCandidates");

    /**
     * Fills QUOTA slots in order, so the Large slot chooses first and each chosen plot blocks
     * later ones through CITY_GAP; a slot with no winner after 12 batches stays empty.
     */
    private static List<Plot> select(ServerLevel level, QingqiuBiomeSource source,
                                      TaotieRegion.Patch patch) {
        var chosen = new ArrayList<Plot>();
        // Full-resolution column heights, shared by candidate tests that may run in parallel.
        Map<Long, Integer> heights = new ConcurrentHashMap<>();
        // Coarse surface estimates on a 32-block grid, used only to rank candidates.
        Map<Long, Integer> roughHeights = new HashMap<>();
        // Cached per 32-block cell and sampled at the cell corner: 70,-5 maps to cell 2,-1 and is
        // sampled at 64,-32. Used only on the planner thread while generating candidates.
        IntBinaryOperator rough = (sx, sz) -> roughHeights.computeIfAbsent(
                ChunkPos.m_45589_(Math.floorDiv(sx, 32), Math.floorDiv(sz, 32)),
                k -> roughSurface(level, Math.floorDiv(sx, 32) * 32, Math.floorDiv(sz, 32) * 32));
        // May be called from several threads during parallel candidate tests, hence the concurrent
        // map.
        IntBinaryOperator sample = (sx, sz) -> {
            long key = ChunkPos.m_45589_(sx, sz);
            Integer cached = heights.get(key);
            if (cached == null) {
                cached = CityFeature.height(level, sx, sz);
                heights.put(key, cached);
            }
            return cached;
        };
        var neighbours = near(source, patch.x() - REACH, patch.z() - REACH,
                patch.x() + REACH, patch.z() + REACH);
        // Seeded from the patch seed, so the same patch yields the same sequence of candidate
        // draws.
        var random = new Random(CityGrid.mix(patch.seed() ^ 0x46524f4e54494552L));
        double phase = random.nextDouble() * Math.PI * 2.0D;

        // Each slot gets up to 12 batches of 128 random attempts; the best-scoring survivors of
        // each batch go on to the full terrain test.
        for (int slot = 0; slot < QUOTA.length; slot++) {
            CitySize kind = QUOTA[slot];
            int size = kind.blocks;
            boolean placed = false;
            int terrainRejected = 0, structureRejected = 0, feasibility = 0, termCandidates = 0;
            record Candidate(int x, int z, double score) {}
            var tested = new ArrayList<Candidate>();
            for (int batch = 0; batch < 12 && !placed; batch++) {
                var ranked = new PriorityQueue<Candidate>(Comparator.comparingDouble(Candidate::score).reversed());
                for (int attempt = 0; attempt < 128; attempt++) {
                    // Interruption from shutdownNow ends planning; the exception fails the task's
                    // future.
                    if (Thread.currentThread().isInterrupted()) throw new CancellationException();
                    // The base direction rotates by a fixed step per slot; the first 32 attempts
                    // stay within 0.45 radians of it, later ones may point anywhere.
                    double angle = phase + slot * 2.399963229728653D
                            + (random.nextDouble() - 0.5D) * (attempt < 32 ? 0.9D : Math.PI * 2.0D);
                    // Distance from the patch centre to its ellipse along this angle; with rx = rz
                    // = 500 it is 500.
                    double unit = 1.0D / Math.sqrt(Math.pow(Math.cos(angle) / patch.rx(), 2)
                            + Math.pow(Math.sin(angle) / patch.rz(), 2));
                    // Puts the candidate outside the ellipse by 256 plus roughly half the
                    // footprint's diagonal, plus up to 1599 more blocks in the first two batches
                    // and up to 2999 after.
                    double radius = unit + 256.0D + size * 0.71D + random.nextInt(batch < 2 ? 1_600 : 3_000);
                    BlockPos candidate = patch.at((int) Math.round(Math.cos(angle) * radius), 0,
                            (int) Math.round(Math.sin(angle) * radius));
                    // Centres the footprint on the candidate and snaps down to a 16-block grid:
                    // centre 1000 with size 128 gives 936, snapped to 928.
                    int x = Math.floorDiv(candidate.m_123341_() - size / 2, 16) * 16;
                    int z = Math.floorDiv(candidate.m_123343_() - size / 2, 16) * 16;
                    // Cheap rejections come first: beyond REACH, too near the canyon, not owned by
                    // this patch, or too close to a settlement the biome source reserves.
                    if (Math.abs(x - patch.x()) + size > REACH || Math.abs(z - patch.z()) + size > REACH
                            || !clearOfCanyon(patch, x, z, size) || !owns(neighbours, patch, x, z, size)
                            || source.reservesSettlementNear(x + size / 2, z + size / 2, size / 2 + TERRAIN_WIDTH + 16)) continue;
                    boolean occupied = false;
                    for (var other : chosen) {
                        if (other.intersects(x, z, x + size - 1, z + size - 1, CITY_GAP)) {
                            occupied = true;
                            break;
                        }
                    }
                    if (occupied || !CityGenerationPolicy.allowsCity(level,
                            x - TERRAIN_WIDTH, z - TERRAIN_WIDTH, size + TERRAIN_WIDTH * 2)) continue;

                    // Coarse biome and height check on a 3x3 grid before any full-resolution sampling.
                    int low = Integer.MAX_VALUE, high = Integer.MIN_VALUE;
                    boolean land = true;
                    // Samples corners, edge midpoints and centre; biome lookups use coordinates
                    // shifted right by two.
                    for (int dx : new int[]{0, size / 2, size - 1}) {
                        for (int dz : new int[]{0, size / 2, size - 1}) {
                            if (!CityFeature.frontierLand(source.m_203407_(
                                    (x + dx) >> 2, 28, (z + dz) >> 2,
                                    level.m_7726_().m_214994_().m_224579_()))) {
                                land = false;
                                break;
                            }
                            int h = rough.applyAsInt(x + dx, z + dz);
                            low = Math.min(low, h);
                            high = Math.max(high, h);
                        }
                    }
                    // A 3x3 sample below 48, or with more than 80 blocks of relief, drops the
                    // candidate before any full-resolution work.
                    if (!land || low < 48) continue;
                    if (high - low > 80) continue;
                    // Lower scores are preferred: flat, high ground close to the canyon.
                    double approximate = (high - low) * 2.0D + Math.max(0, 72 - low) * 4.0D
                            + radius / 100.0D;
                    ranked.add(new Candidate(x, z, approximate));
                    // The queue's head is the worst score, so polling keeps the best 32; a score
                    // example: high 90, low 70, radius 2000 gives 40 + 8 + 20 = 68.
                    if (ranked.size() > 32) ranked.poll();
                }
                // Sorting by score, then x, then z gives a fixed test order, since PriorityQueue
                // iteration order is unspecified.
                var nearby = new ArrayList<>(ranked);
                nearby.sort(Comparator.comparingDouble(Candidate::score).thenComparingInt(Candidate::x).thenComparingInt(Candidate::z));
                termCandidates += nearby.size();
                var evaluated = new ArrayList<Candidate>();
                for (var candidate : nearby) {
                    int x = candidate.x, z = candidate.z;
                    // Skip candidates within 128 blocks of one already tested; test at most 16 per batch.
                    if (tested.stream().anyMatch(prior -> Math.abs(prior.x - x) < 128 && Math.abs(prior.z - z) < 128)) continue;
                    if (evaluated.size() >= 16) break;
                    // tested persists across this slot's batches, so the 128-block spacing holds
                    // between batches too.
                    tested.add(candidate);
                    evaluated.add(candidate);
                }
                // Each test records TERRAIN, STRUCTURE or the Integer ground height; concurrent
                // because tests may run in parallel.
                Map<Candidate, Object> outcome = new ConcurrentHashMap<>();
                Predicate<Candidate> test = trial -> {
                    OptionalInt ground = frontierGround(level, trial.x, trial.z, size, sample);
                    if (ground.isEmpty()) { outcome.put(trial, TERRAIN); return false; }
                    if (CityStructureAvoidance.overlaps(level, trial.x - TERRAIN_WIDTH, trial.z - TERRAIN_WIDTH,
                            size + TERRAIN_WIDTH * 2, true)) { outcome.put(trial, STRUCTURE); return false; }
                    outcome.put(trial, ground.getAsInt());
                    return true;
                };
                // The sequential branch picks the first passing candidate in sorted order.
                Optional<Candidate> winner = PARALLEL ? WorldgenPlanner.firstMatch(evaluated, test) : evaluated.stream().filter(test).findFirst();
                // Counts candidates up to and including the winner; any earlier candidate whose
                // outcome is not TERRAIN is counted as a structure rejection.
                for (var candidate : evaluated) {
                    feasibility++;
                    if (winner.isPresent() && winner.get() == candidate) break;
                    if (outcome.get(candidate) == TERRAIN) terrainRejected++;
                    else structureRejected++;
                }
                if (winner.isPresent()) {
                    var win = winner.get();
                    // The plot seed mixes the patch seed, the packed plot position and the slot
                    // index, so each plot's CityPlan depends on all three.
                    long seed = CityGrid.mix(patch.seed()
                            ^ ChunkPos.m_45589_(win.x, win.z) ^ slot * -7_046_029_254_386_353_131L);
                    chosen.add(new Plot(win.x, win.z, (int) outcome.get(win), seed, kind));
                    placed = true;
                }
            }
            // With the system property teldavo.city.audit set, one line of counts is printed per
            // slot and a summary per patch.
            if (Boolean.getBoolean("teldavo.city.audit")) System.out.println("[CANYON359] slot=" + slot
                    + " candidates=" + termCandidates
                    + " attempts=" + feasibility + " terrain=" + terrainRejected
                    + " structures=" + structureRejected);
        }
        if (Boolean.getBoolean("teldavo.city.audit")) System.out.println("[CANYON359] "
                + patch.x() + "," + patch.z() + " cities=" + chosen.size() + " heights=" + heights.size());
        // Returns an unmodifiable copy; it is what gets cached, remembered and shared among
        // callers.
        return List.copyOf(chosen);
    }

    /**
     * Scans down in 16-block steps from the lower of the level value and 320 to 32, returning the
     * first y whose density exceeds the threshold. 0 means nothing was found and fails the low <
     * 48 check.
     */
    private static int roughSurface(ServerLevel level, int x, int z) {
        var density = level.m_7726_().m_214994_().m_224578_().f_209390_();
        for (int y = Math.min(level.m_151558_(), 320); y >= 32; y -= 16) {
            if (density.m_207386_(new DensityFunction.SinglePointContext(x, y, z)) > 0.390625D) {
                return y;
            }
        }
        return 0;
    }

    /**
     * Stages run from cheapest to dearest: biome grid, 5x5 footprint heights, median, then apron
     * heights; the first failure records a reason and returns empty.
     */
    private static OptionalInt frontierGround(ServerLevel level, int x, int z, int size,
                                              IntBinaryOperator height) {
        ChunkGenerator generator = level.m_7726_().m_8481_();
        Climate.Sampler sampler = level.m_7726_().m_214994_().m_224579_();
        // Steps of 32 include the far edge, clamped to size - 1: size 96 samples offsets 0, 32, 64
        // and 95.
        for (int dx = 0; dx <= size; dx += 32) {
            for (int dz = 0; dz <= size; dz += 32) {
                if (!CityFeature.frontierLand(generator.m_62218_().m_203407_(
                        (x + Math.min(dx, size - 1)) >> 2, 28,
                        (z + Math.min(dz, size - 1)) >> 2, sampler))) {
                    CityFeature.reject("frontier fine biome");
                    return OptionalInt.empty();
                }
            }
        }
        int[] heights = new int[25];
        int count = 0, wet = 0, min = 999, max = -999;
        // Samples a 5x5 grid spread evenly over the footprint; size 129 gives offsets 0, 32, 64,
        // 96 and 128.
        for (int i = 0; i < 5; i++) {
            for (int j = 0; j < 5; j++) {
                int h = height.applyAsInt(x + i * (size - 1) / 4, z + j * (size - 1) / 4);
                heights[count++] = h;
                if (h < generator.m_6337_()) wet++;
                min = Math.min(min, h);
                max = Math.max(max, h);
                // Checked after every sample so bad ground exits early: any sample more than 24
                // below m_6337_, relief above 80 so far, or more than 10 of the 25 samples below
                // m_6337_.
                if (h < generator.m_6337_() - 24 || max - min > 80 || wet > 10) {
                    CityFeature.reject(h < generator.m_6337_() - 24 ? "frontier depth"
                            : max - min > 80 ? "frontier relief" : "frontier wet");
                    return OptionalInt.empty();
                }
            }
        }
        Arrays.sort(heights);
        // The median of 25 sorted samples is the 13th, index 12.
        int ground = heights[12];
        if (ground < generator.m_6337_() + 1) {
            CityFeature.reject("frontier median");
            return OptionalInt.empty();
        }
        // Tests 12 points, three per side at TERRAIN_WIDTH outside the footprint, against the
        // median.
        for (int d : new int[]{-TERRAIN_WIDTH, size / 2, size - 1 + TERRAIN_WIDTH}) {
            for (int[] p : new int[][]{
                    {x + d, z - TERRAIN_WIDTH}, {x + d, z + size - 1 + TERRAIN_WIDTH},
                    {x - TERRAIN_WIDTH, z + d}, {x + size - 1 + TERRAIN_WIDTH, z + d}
            }) {
                // Samples around the terrain apron must stay within 80 blocks of the median ground.
                if (Math.abs(height.applyAsInt(p[0], p[1]) - ground) > 80) {
                    CityFeature.reject("frontier apron");
                    return OptionalInt.empty();
                }
            }
        }
        return OptionalInt.of(ground);
    }

    /**
     * True when the footprint, measured through two opposite corners in patch-local coordinates,
     * lies on or outside the patch ellipse enlarged by 5% plus 256 blocks.
     */
    public static boolean clearOfCanyon(TaotieRegion.Patch p, int x, int z, int size) {
        int ax = p.localX(x, z), az = p.localZ(x, z);
        int bx = p.localX(x + size - 1, z + size - 1), bz = p.localZ(x + size - 1, z + size - 1);
        // Distance from zero to the interval between the two local values, or 0 when it spans
        // zero: 100 and 300 give 100, -300 and -100 give 100, -50 and 80 give 0.
        double dx = Math.max(0, Math.max(Math.min(ax, bx), -Math.max(ax, bx)));
        double dz = Math.max(0, Math.max(Math.min(az, bz), -Math.max(az, bz)));
        // With rx = 1000 the x bound is 1306, so a footprint 1306 local blocks out on x alone just
        // passes.
        return Math.pow(dx / (p.rx() * 1.05D + 256.0D), 2)
                + Math.pow(dz / (p.rz() * 1.05D + 256.0D), 2) >= 1.0D;
    }

    /** Conservative ownership: false only when some neighbour is nearer to the whole rectangle. */
    private static boolean possiblyOwns(List<TaotieRegion.Patch> neighbours,
                                        TaotieRegion.Patch owner,
                                        int minX, int minZ, int maxX, int maxZ) {
        // Bisector test for each neighbour: a point is nearer to the neighbour when its offset
        // from owner, dotted with the centre offset, reaches half that offset's squared length.
        // Neighbours at the owner's own position, the owner included, are skipped.
        for (var other : neighbours) {
            if (other.x() == owner.x() && other.z() == owner.z()) continue;
            double dx = other.x() - (double) owner.x();
            double dz = other.z() - (double) owner.z();
            // Test the rectangle corner farthest from the neighbour.
            int x = dx >= 0.0D ? minX : maxX;
            int z = dz >= 0.0D ? minZ : maxZ;
            // With owner 0,0 and neighbour 2048,0 the bisector is x = 1024; a rectangle with minX
            // 1100 gives 1100 * 2048 >= 2048 * 2048 / 2, so the owner is ruled out.
            if ((x - owner.x()) * dx + (z - owner.z()) * dz
                    >= (dx * dx + dz * dz) / 2.0D) return false;
        }
        return true;
    }

    /**
     * Stricter than possiblyOwns: all four corners of the footprint, padded by CITY_GAP / 2, must
     * lie strictly on the owner's side of every bisector. Neighbours at the owner's position are
     * skipped, so d is never zero.
     */
    private static boolean owns(List<TaotieRegion.Patch> neighbours, TaotieRegion.Patch owner,
                                int x, int z, int size) {
        for (var p : neighbours) {
            if (p.x() == owner.x() && p.z() == owner.z()) continue;
            double dx = p.x() - (double) owner.x(), dz = p.z() - (double) owner.z();
            double d = Math.hypot(dx, dz);
            // With owner 0,0 and neighbour 2048,0, x + size - 1 + 160 must stay below 1024.
            for (int wx : new int[]{x - CITY_GAP / 2, x + size - 1 + CITY_GAP / 2}) {
                for (int wz : new int[]{z - CITY_GAP / 2, z + size - 1 + CITY_GAP / 2}) {
                    if (((wx - owner.x()) * dx + (wz - owner.z()) * dz) / d >= d / 2.0D) return false;
                }
            }
        }
        return true;
    }
}
