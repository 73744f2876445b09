package com.teldavo.cultivation.city;

import com.mojang.serialization.Codec;
import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.registry.ModDimensions;
import com.teldavo.cultivation.worldgen.WorldgenPlanner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.WeakHashMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.function.IntBinaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public final class CityFeature extends Feature<NoneFeatureConfiguration>
{
    private static final Block[] SURFACES = { Blocks.f_50069_, Blocks.f_50334_, Blocks.f_50387_,
        Blocks.f_50222_, Blocks.f_50224_ };

    /**
     * pavingAt must return 0 to 4 to index SURFACES.
     */
    static Block surfaceAt(CityPlan plan, int x, int z)
    {
        return SURFACES[plan.pavingAt(x, z)];
    }

    /** Natural terrain gets the wide apron, anything else a 16-block one. */
    static int apron(ServerLevel level, int x, int z)
    {
        return CityGenerationPolicy.naturalTerrain(level, x, z) ? APRON : 16;
    }
    /**
     * Legacy cell edge in blocks; locate and intersecting divide world coordinates by it.
     */
    public static final int CELL = 2048;
    public static final int APRON = 64;
    public static final int MAX_SLOPE = 36;
    private static final TagKey<Biome> BIOMES = TagKey.m_203882_(
        Registries.f_256952_, new ResourceLocation("teldavo_cultivation", "city_land"));
    /**
     * terrainWidth is how far the natural terrain ring reaches beyond the footprint; the
     * five-argument form uses 64.
     */
    public record Site(int x, int z, int ground, long seed, CityPlan plan, int terrainWidth)
    {
        public Site(int x, int z, int ground, long seed, CityPlan plan) {
            this(x, z, ground, seed, plan, APRON);
        }

        public int size()
        {
            return plan.size;
        }

        public CitySize kind()
        {
            return plan.kind;
        }

        public BlockPos center()
        {
            // Centre column, one block above the ground: x 1000 with size 256 gives 1128.
            return new BlockPos(x + size() / 2, ground + 1, z + size() / 2);
        }

        /**
         * Half-open: x is inside, x + size is not.
         */
        public boolean contains(int wx, int wz)
        {
            return wx >= x && wz >= z && wx < x + size() && wz < z + size();
        }
    }

    /** Only the overworld and Lingjie hold cities. */
    public static boolean allowedDimension(ServerLevel level)
    {
        return level.m_46472_().equals(Level.f_46428_)
            || level.m_46472_().equals(ModDimensions.LINGJIE);
    }

    /** The city size seeded into legacy cell (cx, cz). */
    public static CitySize kindForCell(long seed, int cx, int cz)
    {
        return CityGrid.kind(seed, cx, cz);
    }

    /**
     * grid is -1 for a legacy cell and the tier index otherwise, so legacy and tier cells with
     * equal coordinates never share an entry.
     */
    private record CellKey(int grid, int cx, int cz)
    {
    }

    /**
     * Weak keys let a level's cached plans go once the level itself is unreachable.
     */
    private static final Map<ServerLevel, Map<CellKey, Optional<Site>>> CACHE = Collections.synchronizedMap(new WeakHashMap<>());

    /** Flight record: one computation, an urgency a second arrival can escalate, and a claim naming who computes. */
    private record Flight(CompletableFuture<Optional<Site>> future, WorldgenPlanner.Urgency urgency, AtomicBoolean started)
    {
    }

    /**
     * Single-flight table per level: the first arrival for a cell computes it,
     * and later arrivals join that one computation.
     */
    private static final Map<ServerLevel, Map<CellKey, Flight>> FLIGHTS = Collections.synchronizedMap(new WeakHashMap<>());

    /** Created lazily on a level's first flight. */
    private static Map<CellKey, Flight> flights(ServerLevel l)
    {
        // Locked so two threads creating a level's table at once get the same map.
        synchronized (FLIGHTS)
        {
            return FLIGHTS.computeIfAbsent(l, k -> new ConcurrentHashMap<>());
        }
    }

    /** Off-thread prerequisites: plans a chunk's neighbourhood ahead of the chunk itself. */
    private static final java.util.concurrent.ExecutorService PLANNER = java.util.concurrent.Executors.newFixedThreadPool(4,
        com.teldavo.cultivation.util.ModThreads.factory("Teldavo-City-Prerequisite"));

    /** Block reach around a chunk: cells planned and awaited, and cells only prefetched. */
    static final int PREPARE_REACH = 512;
    static final int PREFETCH_REACH = 1024;

    /** Prefetch dedup key: plans cache by dimension, so do prefetches. */
    private record PrefetchKey(ServerLevel level, CellKey cell)
    {
    }

    private interface CellVisitor
    {
        void visit(int tier, int cx, int cz);
    }

    /** Opt-in acceptance audit counters, filled under -Dxiaoxiang.city.audit. */
    public static final java.util.Map<String, java.util.concurrent.atomic.LongAdder> AUDIT_REJECTS = new java.util.concurrent.ConcurrentHashMap<>();
    public static final java.util.concurrent.atomic.AtomicInteger AUDIT_PLACED_CHUNKS = new java.util.concurrent.atomic.AtomicInteger();
    public static final java.util.concurrent.atomic.LongAdder PLANNED = new java.util.concurrent.atomic.LongAdder();

    /**
     * Plans directly, bypassing cache, flights and the durable store.
     */
    public static Optional<Site> planForGameTest(ServerLevel level, int grid, int cx, int cz)
    {
        if (!usable(level)) return Optional.empty();
        return planner(level, grid, cx, cz).apply(WorldgenPlanner.Urgency.forCaller());
    }

    static void reject(String reason)
    {
        // Read on every call, so the property can change while running.
        if (Boolean.getBoolean("teldavo.city.audit"))
        {
            AUDIT_REJECTS.computeIfAbsent(reason, k -> new java.util.concurrent.atomic.LongAdder()).increment();
        }
    }

    private static final boolean AUDIT = Boolean.getBoolean("teldavo.city.audit.time");

    /**
     * Adds elapsed microseconds to the step's counter in AUDIT_REJECTS.
     */
    private static long time(String step, long since)
    {
        if (!AUDIT) return 0L;
        long now = System.nanoTime();
        AUDIT_REJECTS.computeIfAbsent(step, k -> new java.util.concurrent.atomic.LongAdder()).add((now - since) / 1000);
        return now;
    }

    private static void stage(ServerLevel level, CitySize kind, String stage)
    {
        if (Boolean.getBoolean("teldavo.city.audit"))
        {
            reject("stage " + level.m_46472_().m_135782_() + " " + kind + " " + stage);
        }
    }

    public CityFeature(Codec<NoneFeatureConfiguration> c)
    {
        super(c);
    }

    public static void clearCaches()
    {
        CACHE.clear();
        synchronized (FLIGHTS)
        {
            // Waiters on a foreign world's flight must not be stranded across the boundary.
            for (Map<CellKey, Flight> flights : FLIGHTS.values())
            {
                for (Flight flight : flights.values())
                {
                    // cancel(false) makes joiners throw CancellationException, so they compute for
                    // themselves; the flight's own fly sees isCancelled and skips every cache
                    // write.
                    flight.future().cancel(false);
                }
            }
            FLIGHTS.clear();
        }
        CityStructureAvoidance.clear();
        CanyonCities.clear();
    }

    public static long mix(long x)
    {
        return CityGrid.mix(x);
    }

    public static long cellSeed(long seed, int cx, int cz)
    {
        return CityGrid.cellSeed(seed, cx, cz);
    }

    public static List<int[]> candidates(long seed, int cx, int cz)
    {
        return CityGrid.candidates(seed, cx, cz);
    }

    /** Bounded per level: past 1024 cells the least recently used is evicted and recomputes on demand. */
    private static Map<CellKey, Optional<Site>> cache(ServerLevel l)
    {
        synchronized (CACHE)
        {
            // Access order (the true argument) makes every get count as use, so eviction drops the
            // least recently read cell; reads reorder the map, hence the synchronized wrapper.
            return CACHE.computeIfAbsent(l, k -> Collections.synchronizedMap(new LinkedHashMap<CellKey, Optional<Site>>(128, 0.75F, true)
            {
                @Override
                protected boolean removeEldestEntry(Map.Entry<CellKey, Optional<Site>> e)
                {
                    return size() > 1024;
                }
            }));
        }
    }

    private static boolean usable(ServerLevel level)
    {
        return allowedDimension(level)
            && level.m_7654_().m_129910_().m_246337_().m_247749_()
            && CityGenerationPolicy.ready(level);
    }

    static boolean lingjie(ServerLevel level)
    {
        return level.m_46472_().equals(ModDimensions.LINGJIE);
    }

    /**
     * The site inside one legacy grid cell. The full result - hit or miss - is
     * cached, since most cells are empty.
     */
    public static Optional<Site> resolve(ServerLevel level, int cx, int cz)
    {
        if (usable(level) && CityGenerationPolicy.legacyCityCell(level, cx, cz))
        {
            return resolveLegacy(level, cx, cz);
        }
        return Optional.empty();
    }

    /** For audits: resolves a legacy cell without the legacy-cell check. */
    public static Optional<Site> resolveLegacyForAudit(ServerLevel level, int cx, int cz)
    {
        return usable(level) ? resolveLegacy(level, cx, cz) : Optional.empty();
    }

    private static Optional<Site> resolveLegacy(ServerLevel level, int cx, int cz)
    {
        return cell(level, new CellKey(-1, cx, cz), urgency -> computeLegacy(level, cx, cz, urgency));
    }

    private static Optional<Site> computeLegacy(ServerLevel level, int cx, int cz, WorldgenPlanner.Urgency urgency)
    {
        CitySize kind = kindForCell(level.m_7328_(), cx, cz);
        // Each candidate's seed XORs the cell seed with x shifted left 32 and with z, so
        // candidates of one cell get different plans.
        return firstFit(level, kind, -1,
            candidates(level.m_7328_(), cx, cz),
            p -> mix(cellSeed(level.m_7328_(), cx, cz) ^ (long) p[0] << 32 ^ p[1]), urgency);
    }

    public static Optional<Site> resolveTier(ServerLevel level, int tier, int cx, int cz)
    {
        if (!usable(level)) return Optional.empty();
        return cell(level, new CellKey(tier, cx, cz), urgency -> computeTier(level, tier, cx, cz, urgency));
    }

    private static Optional<Site> computeTier(ServerLevel level, int tier, int cx, int cz, WorldgenPlanner.Urgency urgency)
    {
        CityGrid.Tier spec = CityGrid.tiers().get(tier);
        long world = CityGrid.tierWorldSeed(level.m_7328_(), lingjie(level));
        // A disabled tier cell is a miss, cached like any other.
        if (!CityGrid.tierEnabled(world, spec, cx, cz)) return Optional.empty();
        return firstFit(level, spec.kind(), tier, CityGrid.tierCandidates(world, spec, cx, cz),
            p -> mix(CityGrid.tierCellSeed(world, spec, cx, cz) ^ (long) p[0] << 32 ^ p[1]), urgency);
    }

    private static Optional<Site> cell(ServerLevel level, CellKey key,
        Function<WorldgenPlanner.Urgency, Optional<Site>> compute)
    {
        Map<CellKey, Optional<Site>> cache = cache(level);
        Optional<Site> known = cache.get(key);
        // A cached Optional.empty() is a remembered miss; only null means the cell was never
        // planned.
        if (known != null) return known;
        // Durably remembered plans outlive the session cache.
        Optional<Site> saved = CityCellPlans
            .known(level, key.grid(), key.cx(), key.cz());
        // Same rule as the session cache: null means unknown, an empty Optional a known miss.
        if (saved != null)
        {
            cache.put(key, saved);
            return saved;
        }
        Map<CellKey, Flight> flights = flights(level);
        // This flight is published already claimed, so no waiting prefetch runner can take it
        // over; only flights published by planAsync start unclaimed and can have their claim
        // stolen.
        Flight mine = new Flight(new CompletableFuture<>(), WorldgenPlanner.Urgency.forCaller(), new AtomicBoolean(true));
        Flight current = flights.putIfAbsent(key, mine);
        // Won the race to publish: compute here and complete the future that every later arrival
        // joins.
        if (current == null) return fly(level, key, mine, compute);
        // A queued prefetch may hold the flight but not have dispatched yet: a
        // real caller steals its claim and computes here instead of joining
        // work that has not started.
        if (current.started().compareAndSet(false, true)) return fly(level, key, current, compute);
        // On a worldgen leaf thread, work serially and inline: a runner that
        // blocks on another runner's future can deadlock the pool.
        if (WorldgenPlanner.onLeafThread()) return compute.apply(mine.urgency());
        // A prefetch thread waits without escalating the flight it joins.
        if (!WorldgenPlanner.onPrefetchThread()) current.urgency().escalate();
        // join waits with no timeout; a failed or cancelled flight arrives as one of the two
        // exceptions below, and the fallback result is neither cached nor remembered.
        try
        {
            return current.future().join();
        }
        catch (CompletionException | CancellationException failed)
        {
            // The flight failed or was cancelled: compute here instead.
            return compute.apply(WorldgenPlanner.Urgency.forCaller());
        }
    }

    /**
     * Whether a plan-time failure is server shutdown rather than a real bug: a
     * cancellation, rejection or interrupt anywhere in the cause chain, or a
     * server that is no longer running.
     */
    private static boolean shutdownNoise(ServerLevel level, Throwable failure)
    {
        for (Throwable t = failure; t != null; t = t.getCause())
        {
            if (t instanceof java.util.concurrent.CancellationException
                || t instanceof java.util.concurrent.RejectedExecutionException
                || t instanceof InterruptedException)
            {
                return true;
            }
            // A throwable that is its own cause ends the walk instead of looping.
            if (t.getCause() == t) break;
        }
        // With no shutdown exception in the chain, any failure while level.m_7654_().m_130010_()
        // is false still counts as shutdown.
        return !level.m_7654_().m_130010_();
    }

    private static Optional<Site> fly(ServerLevel level, CellKey key, Flight flight,
        Function<WorldgenPlanner.Urgency, Optional<Site>> compute)
    {
        try
        {
            // Runs with the flight's urgency, which later joiners may have escalated while this
            // runs.
            Optional<Site> result = compute.apply(flight.urgency());
            PLANNED.increment();
            // Interrupted mid-plan: the compute bailed, so its result is neither
            // cached nor remembered.
            if (Thread.currentThread().isInterrupted())
            {
                // Joiners see an exceptional completion and compute for themselves, so an
                // interrupted run never hands them a partial result.
                flight.future().completeExceptionally(new java.util.concurrent.CancellationException(
                    "city planner interrupted"));
                return result;
            }
            // A flight cancelled by a cache clear must not write into the cleared caches.
            if (flight.future().isCancelled()) return result;
            // The memory cache and durable store are written before the future completes, so
            // anyone arriving after the wake-up finds the result without joining.
            cache(level).put(key, result);
            CityCellPlans
                .remember(level, key.grid(), key.cx(), key.cz(), result);
            flight.future().complete(result);
            return result;
        }
        catch (RuntimeException | Error failure)
        {
            // Joiners are failed before the error propagates, so none waits forever; join surfaces
            // this as CompletionException and they fall back to computing.
            flight.future().completeExceptionally(failure);
            throw failure;
        }
        finally
        {
            // The two-argument remove drops only this exact flight, so a different flight now
            // mapped to the same key stays published.
            flights(level).remove(key, flight);
        }
    }

    /**
     * Plans a cell on the prerequisite pool, or joins the flight already
     * running for it. A failed runner leaves the cell to the chunk's own read.
     */
    private static CompletableFuture<Optional<Site>> planAsync(ServerLevel level, CellKey key,
        Function<WorldgenPlanner.Urgency, Optional<Site>> compute)
    {
        Map<CellKey, Optional<Site>> cache = cache(level);
        Optional<Site> known = cache.get(key);
        if (known != null) return CompletableFuture.completedFuture(known);
        // Durably remembered plans are not planned again, exactly as in `cell`.
        Optional<Site> saved = CityCellPlans
            .known(level, key.grid(), key.cx(), key.cz());
        if (saved != null)
        {
            cache.put(key, saved);
            return CompletableFuture.completedFuture(saved);
        }
        Map<CellKey, Flight> flights = flights(level);
        // Published unclaimed: until a pool thread claims it, a real caller in cell can steal the
        // claim and compute on its own thread.
        Flight mine = new Flight(new CompletableFuture<>(), WorldgenPlanner.Urgency.forCaller(), new AtomicBoolean(false));
        Flight current = flights.putIfAbsent(key, mine);
        // Another arrival already owns this cell; joining its future avoids planning it twice.
        if (current != null)
        {
            // Await at least as urgently as whoever published.
            current.urgency().escalate();
            return current.future();
        }
        try
        {
            PLANNER.execute(() -> {
                // Claiming, not starting, is the dispatch point: a lane that
                // stole the claim in `cell` must never be joined through a
                // runner still parked in the queue.
                if (!mine.started().compareAndSet(false, true)) return;
                // Failures are logged, not rethrown: fly has already failed the future, and
                // prepare maps failed futures to null.
                try
                {
                    fly(level, key, mine, compute);
                }
                catch (RuntimeException | Error failure)
                {
                    if (failure instanceof RuntimeException && shutdownNoise(level, failure))
                    {
                        TeldavoCultivationMod.LOGGER.debug(
                            "City cell {} prerequisite abandoned: server stopping ({})", key, failure.toString());
                    }
                    else
                    {
                        TeldavoCultivationMod.LOGGER.warn(
                            "City cell {} planning failed on the prerequisite thread; the chunk's own lane read recomputes it",
                            key, failure);
                    }
                }
            });
        }
        catch (java.util.concurrent.RejectedExecutionException stopped)
        {
            // The pool refused the task: unpublish the flight so later arrivals start fresh, then
            // fail this future, which prepare turns into null.
            flights.remove(key, mine);
            mine.future().completeExceptionally(stopped);
        }
        return mine.future();
    }

    /** Enumerates the cells one chunk's neighbourhood touches, per grid. */
    private static void forCells(ServerLevel level, ChunkPos chunk, int reach, CellVisitor visitor)
    {
        int minX = chunk.m_45604_() - reach;
        int minZ = chunk.m_45605_() - reach;
        int maxX = chunk.m_45608_() + reach;
        int maxZ = chunk.m_45609_() + reach;
        // Every tier cell in range is visited; legacy cells only where the policy marks a city
        // cell.
        for (int t = 0; t < CityGrid.tiers().size(); t++)
        {
            int cell = CityGrid.tiers().get(t).cell();
            for (int cx = Math.floorDiv(minX, cell); cx <= Math.floorDiv(maxX, cell); cx++)
                for (int cz = Math.floorDiv(minZ, cell); cz <= Math.floorDiv(maxZ, cell); cz++)
                {
                    visitor.visit(t, cx, cz);
                }
        }
        for (int cx = Math.floorDiv(minX, CELL); cx <= Math.floorDiv(maxX, CELL); cx++)
            for (int cz = Math.floorDiv(minZ, CELL); cz <= Math.floorDiv(maxZ, CELL); cz++)
            {
                if (CityGenerationPolicy.legacyCityCell(level, cx, cz))
                {
                    visitor.visit(-1, cx, cz);
                }
            }
    }

    /** The planner one cell runs - the same computation the `resolve*` methods fly. */
    private static Function<WorldgenPlanner.Urgency, Optional<Site>> planner(ServerLevel level, int tier, int cx, int cz)
    {
        // A negative tier selects the legacy planner.
        return tier < 0
            ? (urgency -> computeLegacy(level, cx, cz, urgency))
            : urgency -> computeTier(level, tier, cx, cz, urgency);
    }

    /**
     * Readies one chunk's city plans on the prerequisite pool: cells within
     * PREPARE_REACH are planned and awaited, cells within PREFETCH_REACH that
     * are neither cached nor durably known are prefetched.
     */
    public static CompletableFuture<Void> prepare(ServerLevel level, ChunkPos chunk, ChunkStatus status)
    {
        // Only ChunkStatus.f_62315_ waits on planning; any other status, or an unusable level,
        // completes at once.
        if (status != ChunkStatus.f_62315_ || !usable(level))
        {
            return CompletableFuture.completedFuture(null);
        }
        // One future per nearby cell; a failed plan completes as null.
        ArrayList<CompletableFuture<Optional<Site>>> work = new ArrayList<>();
        // Mapping failures to null keeps allOf below from ever completing exceptionally; the
        // chunk's own read plans the cell again.
        forCells(level, chunk, PREPARE_REACH, (tier, cx, cz) ->
            work.add(planAsync(level, new CellKey(tier, cx, cz), planner(level, tier, cx, cz))
                .exceptionally(failed -> null)));
        // Cells in the prepare ring also fall in this one; a prefetch reaching one still in flight
        // joins it, or takes its claim if no pool thread has yet.
        forCells(level, chunk, PREFETCH_REACH, (tier, cx, cz) -> {
            CellKey key = new CellKey(tier, cx, cz);
            if (cache(level).containsKey(key)
                || CityCellPlans.known(level, tier, cx, cz) != null)
            {
                // Already planned (memory or durable store): nothing to prefetch.
                return;
            }
            com.teldavo.cultivation.worldgen.WorldgenPlanner.prefetch(new PrefetchKey(level, key),
                com.teldavo.cultivation.worldgen.WorldgenPlanner.PrefetchKind.REGION,
                () -> {
                    try
                    {
                        cell(level, key, planner(level, tier, cx, cz));
                    }
                    catch (RuntimeException failure)
                    {
                        if (!shutdownNoise(level, failure)) throw failure;
                        TeldavoCultivationMod.LOGGER.debug(
                            "City cell {} prefetch abandoned: server stopping ({})", key, failure.toString());
                    }
                });
        });
        // Only the prepare ring is awaited; prefetches run detached.
        return CompletableFuture.allOf(work.toArray(CompletableFuture[]::new));
    }

    /**
     * Filters candidates by the cheap checks, then fit-tests the rest through
     * WorldgenPlanner.firstMatch and returns the winner's site.
     */
    private static Optional<Site> firstFit(ServerLevel level, CitySize kind, int tier, List<int[]> candidates,
        java.util.function.ToLongFunction<int[]> seeds, WorldgenPlanner.Urgency urgency)
    {
        int size = kind.blocks;
        List<int[]> pool = new ArrayList<>(candidates.size());
        for (int[] p : candidates)
        {
            // Stop early once interrupted.
            if (Thread.currentThread().isInterrupted()) return Optional.empty();
            stage(level, kind, "candidate");
            if (tier >= 0 && !CityGenerationPolicy.tierCityAllowed(level, p[0], p[1], size))
            {
                reject("frozen 0.3.355 cell");
                continue;
            }
            int apron = apron(level, p[0], p[1]);
            // A tier candidate that gets the wide apron on natural terrain widens it to
            // tierApron(), 80 blocks at the default relief; a 16-block apron is kept.
            if (tier >= 0 && apron == APRON) apron = tierApron();
            // The policy box is the footprint grown by the apron on every side: size 256 with
            // apron 64 checks a 384-block square starting 64 blocks west and north.
            if (!CityGenerationPolicy.allowsCity(level, p[0] - apron, p[1] - apron, size + 2 * apron))
            {
                reject("legacy generation boundary");
                continue;
            }
            // Timing runs only under teldavo.city.audit.time; time() returns the new mark so
            // steps chain, or 0 when off.
            long t0 = AUDIT ? System.nanoTime() : 0L;
            boolean canyon = CanyonCities.reserves(level, p[0], p[1], size);
            long t1 = time("time canyon", t0);
            if (canyon)
            {
                // Reserved by a canyon city: skipped without a rejection record.
                continue;
            }
            // A higher-priority tier nearby owns contested terrain.
            boolean larger = tier > 0 && higherTierNear(level, tier, p[0], p[1], size);
            time("time priority", t1);
            // Tier 0 never runs the check, and higher tiers look only at lower indices, so
            // recursion through resolveTier bottoms out at tier 0.
            if (larger)
            {
                reject("larger city nearby");
                continue;
            }
            pool.add(p);
        }
        if (pool.isEmpty()) return Optional.empty();
        // Keyed by array identity, since arrays do not override equals, so the array firstMatch
        // returns finds exactly the site computed for it.
        ConcurrentHashMap<int[], Optional<Site>> results = new ConcurrentHashMap<>();
        Optional<int[]> winner = WorldgenPlanner.firstMatch(pool, p -> {
            Optional<Site> site = accept(level, kind, tier, p[0], p[1], seeds.applyAsLong(p));
            results.put(p, site);
            return site.isPresent();
        }, urgency);
        // No winner, or a winner with no stored site, is a miss.
        return winner.map(results::get).orElse(Optional.empty());
    }

    /** Terrain, then structures, for one preselected candidate. */
    private static Optional<Site> accept(ServerLevel level, CitySize kind, int tier, int x, int z, long seed)
    {
        int size = kind.blocks;
        int apron = apron(level, x, z);
        // Computed as in firstFit, so the fit test and the recorded terrain width use the same
        // apron.
        if (tier >= 0 && apron == APRON) apron = tierApron();
        long t2 = AUDIT ? System.nanoTime() : 0L;
        OptionalInt ground = ground(level, x, z, size, apron,
            (px, pz) -> height(level, px, pz), tier >= 0);
        long t3 = time("time ground " + kind, t2);
        if (ground.isEmpty()) return Optional.empty();
            stage(level, kind, "terrain passed");
            // Existing structures are checked against the footprint plus apron.
            boolean occupied = tier >= 0
                ? CityStructureAvoidance.overlapsForSizeGrid(level, x - apron, z - apron, size + 2 * apron)
                : CityStructureAvoidance.overlaps(level, x - apron, z - apron, size + 2 * apron);
        time("time structures", t3);
        if (occupied)
        {
            reject("existing large structure");
            return Optional.empty();
        }
        stage(level, kind, "accepted");
            // Tier sites keep a terrain width of at least APRON that grows with a wider apron;
            // legacy sites take the record's default of 64.
            return Optional.of(tier >= 0
                ? new Site(x, z, ground.getAsInt(), seed,
                    CityPlan.create(seed, kind), Math.max(apron, APRON))
                : new Site(x, z, ground.getAsInt(), seed,
                    CityPlan.create(seed, kind)));
    }

    /** Any higher-priority tier site inside this candidate's guarded area. */
    public static boolean higherTierNear(ServerLevel level, int tier, int x, int z, int size)
    {
        // A 256-block guard band on every side; the box bounds are inclusive, hence size - 1.
        int g = 256;
        int minX = x - g, minZ = z - g, maxX = x + size - 1 + g, maxZ = z + size - 1 + g;
        // Only higher-priority tiers: resolving this tier's own cells here would recurse.
        for (int t = 0; t < tier; t++)
        {
            for (Site site : tierSites(level, t, minX, minZ, maxX, maxZ, 0))
            {
                if (intersects(minX, minZ, maxX, maxZ, site.x, site.z, site.size(), 0)) return true;
            }
        }
        return false;
    }

    /** Size-grid tier sites touching one box. */
    public static List<Site> sizeGridIntersecting(ServerLevel level, int minX, int minZ, int maxX, int maxZ, int margin)
    {
        if (!usable(level)) return List.of();
        List<Site> result = new ArrayList<>();
        for (int t = 0; t < CityGrid.tiers().size(); t++)
        {
            result.addAll(tierSites(level, t, minX, minZ, maxX, maxZ, margin));
        }
        return result;
    }

    /** One tier, one box: only the few cells the box can see, never a grid scan. */
    private static List<Site> tierSites(ServerLevel level, int tier, int minX, int minZ, int maxX, int maxZ, int margin)
    {
        CityGrid.Tier spec = CityGrid.tiers().get(tier);
        int cell = spec.cell();
        int size = spec.kind().blocks;
        List<Site> result = new ArrayList<>();
        long world = CityGrid.tierWorldSeed(level.m_7328_(), lingjie(level));
        for (int cx = Math.floorDiv(minX - margin, cell); cx <= Math.floorDiv(maxX + margin, cell); cx++)
            for (int cz = Math.floorDiv(minZ - margin, cell); cz <= Math.floorDiv(maxZ + margin, cell); cz++)
            {
                if (!CityGrid.tierEnabled(world, spec, cx, cz)) continue;
                // The raw candidates are a cheap prefilter: only a cell whose candidate footprint
                // could reach the box is resolved, which may plan it.
                boolean near = false;
                for (int[] p : CityGrid.tierCandidates(world, spec, cx, cz))
                {
                    if (intersects(minX, minZ, maxX, maxZ, p[0], p[1], size, margin))
                    {
                        near = true;
                        break;
                    }
                }
                if (near)
                {
                    resolveTier(level, tier, cx, cz)
                        .filter(s -> intersects(minX, minZ, maxX, maxZ, s.x, s.z, s.size(), margin))
                        .ifPresent(result::add);
                }
            }
        return result;
    }

    static final TagKey<Biome> TIER_BIOMES = TagKey.m_203882_(Registries.f_256952_,
        new ResourceLocation("teldavo_cultivation", "city_land_374"));
    /** The highest relief accepted on a tier site, unless a game test overrides it. */
    public static final int TIER_RELIEF = 48;
    private static volatile int gameTestTierRelief = -1;

    static int tierRelief()
    {
        // Read once into a local so test and return see one value; zero or less means no override.
        int v = gameTestTierRelief;
        return v > 0 ? v : TIER_RELIEF;
    }

    /**
     * The apron a tier placement reserves: 1.5 times the relief plus two,
     * rounded up to a multiple of 8, and never below APRON.
     */
    public static int tierApron()
    {
        // At the default relief of 48: ceil(1.5 * 48 + 2) = 74, rounded up to 80. Relief 20 gives
        // 32, so APRON's 64 wins.
        return Math.max(APRON, ((int) Math.ceil(1.5 * tierRelief() + 2) + 7) / 8 * 8);
    }

    public static void overrideTierReliefForGameTest(int relief)
    {
        gameTestTierRelief = relief;
    }

    private static volatile double gameTestOffBiomeShare = -1.0;

    /** Share of fine samples a tier city may take off its biome: 20% unless a game test overrides it. */
    static double offBiomeShare()
    {
        // Any negative value means no override; 0 is a real override that allows no off-biome
        // sample.
        double v = gameTestOffBiomeShare;
        return v >= 0 ? v : 0.20;
    }

    public static void overrideOffBiomeShareForGameTest(double share)
    {
        gameTestOffBiomeShare = share;
    }

    /** Whether any size-grid rule is overridden for game tests. */
    static boolean rulesOverridden()
    {
        return CityGrid.overridden() || gameTestTierRelief > 0 || gameTestOffBiomeShare >= 0;
    }

    static OptionalInt ground(ServerLevel level, int x, int z, int size, int apron,
        IntBinaryOperator heightsAt)
    {
        return ground(level, x, z, size, apron, heightsAt, false);
    }

    /**
     * The median ground height of a candidate, or empty when its biome, relief,
     * water or apron rule it out. A coarse pass over corners, edge midpoints
     * and centre runs first, then a fine pass on a 16-block grid.
     *
     * @param tier size-grid rules: tier relief, tier biomes and an off-biome allowance
     */
    static OptionalInt ground(ServerLevel level, int x, int z, int size, int apron,
        IntBinaryOperator heightsAt, boolean tier)
    {
        net.minecraft.world.level.chunk.ChunkGenerator gen = level.m_7726_().m_8481_();
        net.minecraft.world.level.levelgen.RandomState state = level.m_7726_().m_214994_();
        // Flat worlds have no sea to measure depth against: the surface is the ground.
        boolean flat = gen instanceof net.minecraft.world.level.levelgen.FlatLevelSource;
        int relief = tier ? tierRelief() : MAX_SLOPE;
        int step = 16;     // fine-pass sample spacing
        int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE, wet = 0;
        List<Integer> heights = new ArrayList<>();
        boolean good = true;
        // Size 256 gives 17 by 17 = 289 fine samples, so offLimit is floor(0.2 * 289) = 57, and up
        // to 57 wet samples also pass.
        int samples = (size / step + 1) * (size / step + 1);
        int offBiome = 0;
        // Only tier cities tolerate a share of off-biome fine samples.
        int offLimit = tier ? (int) Math.floor(offBiomeShare() * samples) : 0;
        // Coarse pass over the 3 by 3 grid of corners, edge midpoints and centre, stopping at the
        // first bad sample.
        for (int dx: new int[]{0, size / 2, size - 1})
        {
            for (int dz: new int[]{0, size / 2, size - 1})
            {
                int h = heightsAt.applyAsInt(x + dx, z + dz);
                // The biome is read in quart coordinates eight blocks above the higher of the
                // sampled height and gen.m_6337_().
                Holder<Biome> biome = gen.m_62218_().m_203407_(
                    QuartPos.m_175400_(x + dx),
                    QuartPos.m_175400_(Math.max(h + 8, gen.m_6337_() + 8)),
                    QuartPos.m_175400_(z + dz),
                    state.m_224579_());
                // For tier cities the centre must be in TIER_BIOMES; other coarse points only need
                // to stay out of BiomeTags.f_207603_.
                if (tier ? !tierBiome(biome, dx == size / 2 && dz == size / 2)
                    : !biome.m_203656_(BIOMES)) { good = false; reject("biome " + biome.m_203543_()); }
                // && binds tighter than ||, so the flat-world exemption covers only the depth
                // test; within 2 blocks of the level bottom or 48 of its top always fails.
                if (!flat && h < gen.m_6337_() - 40
                    || h < level.m_141937_() + 2 || h > level.m_151558_() - 48) { good = false; reject("height " + h); }
                // On non-flat worlds heights below gen.m_6337_() count as gen.m_6337_() for the
                // minimum, so submerged ground does not widen the relief; the maximum takes the
                // raw height.
                min = Math.min(min, flat ? h : Math.max(gen.m_6337_(), h));
                max = Math.max(max, h);
                if (!good) break;
            }
            if (!good) break;
        }
        // Coarse relief is tested once after the loop; if it or any sample failed, the fine pass
        // never runs.
        if (good && max - min <= relief)
        {
            for (int[] offset: fineOrder(size, step))
            {
                int dx = offset[0], dz = offset[1];
                // fineOrder includes offset size itself, so the last row and column are clamped to
                // size - 1 to stay on the footprint.
                int h = heightsAt.applyAsInt(x + Math.min(dx, size - 1), z + Math.min(dz, size - 1));
                min = Math.min(min, flat ? h : Math.max(gen.m_6337_(), h));
                max = Math.max(max, h);
                heights.add(h);
                if (!flat && h < gen.m_6337_()) wet++;
                // The first sample that breaks relief, depth or the wet share ends the pass: with
                // size 256 the 58th wet sample fails it.
                if (max - min > relief
                    || !flat && h < gen.m_6337_() - 40
                    || wet > (size / step + 1) * (size / step + 1) / 5)
                {
                    good = false;
                    reject(max - min > relief ? "fine slope"
                        : wet > (size / step + 1) * (size / step + 1) / 5
                            ? "wet ratio" : "fine water depth");
                    break;
                }
                Holder<Biome> b = gen.m_62218_().m_203407_(
                    QuartPos.m_175400_(x + Math.min(dx, size - 1)),
                    QuartPos.m_175400_(Math.max(h + 8, gen.m_6337_() + 8)),
                    QuartPos.m_175400_(z + Math.min(dz, size - 1)),
                    state.m_224579_());
                if (tier)
                {
                    // A sample outside TIER_BIOMES fails at once if tagged BiomeTags.f_207603_;
                    // otherwise it spends one unit of offLimit, the ++ running only when that tag
                    // test is false.
                    if (!b.m_203656_(TIER_BIOMES) && (b.m_203656_(BiomeTags.f_207603_) || ++offBiome > offLimit))
                    {
                        good = false;
                        reject("fine biome " + b.m_203543_());
                        break;
                    }
                }
                else if (!b.m_203656_(BIOMES))
                {
                    good = false;
                    reject("fine biome " + b.m_203543_());
                    break;
                }
            }
            if (!good) return OptionalInt.empty();
            Collections.sort(heights);
            // The upper median: 289 sorted heights give index 144.
            int ground = heights.get(heights.size() / 2);
            // The median, not the minimum, must stand at least one block above gen.m_6337_().
            if (!flat && ground < gen.m_6337_() + 1)
            {
                reject("median below dry land");
                return OptionalInt.empty();
            }
            // Only aprons wider than 16 are ring-checked, so the 16-block apron skips apronFits.
            if (apron > 16 && !apronFits(level, x, z, size, ground, apron, heightsAt, relief, step))
            {
                reject("apron relief");
                return OptionalInt.empty();
            }
            return OptionalInt.of(ground);
        }
        // Reached only when the coarse pass failed; biome and height reasons were already recorded
        // in the loop.
        if (max - min > relief)
        {
            reject("coarse slope");
        }
        return OptionalInt.empty();
    }

    /**
     * Fine sample order per (size, step): every fourth grid point first, then
     * every second, then the rest. Cached by size and step.
     */
    private static final java.util.Map<Long, int[][]> FINE_ORDER = new java.util.concurrent.ConcurrentHashMap<>();

    static int[][] fineOrder(int size, int step)
    {
        // Size fills the high 32 bits and step the low ones, so each pair gets its own entry.
        return FINE_ORDER.computeIfAbsent((long) size << 32 | step, k -> {
            java.util.List<int[]> points = new java.util.ArrayList<>();
            // i * step <= size includes the far edge: size 256, step 16 yields indices 0 to 16.
            for (int i = 0; i * step <= size; i++)
                for (int j = 0; j * step <= size; j++)
                {
                    // Rank 0 when both indices are multiples of 4, 1 when both are even, 2
                    // otherwise: size 256, step 16 gives 25, 56 and 208 points.
                    points.add(new int[] { i * step, j * step,
                        i % 4 == 0 && j % 4 == 0 ? 0 : i % 2 == 0 && j % 2 == 0 ? 1 : 2 });
                }
            // Stable sort by rank keeps row-major order within a rank.
            points.sort(java.util.Comparator.comparingInt(p -> p[2]));
            return points.toArray(new int[0][]);
        });
    }

    /** The centre must be tier city land; other samples may also be any biome outside BiomeTags.f_207603_. */
    private static boolean tierBiome(Holder<Biome> biome, boolean centre)
    {
        return centre ? biome.m_203656_(TIER_BIOMES)
            : biome.m_203656_(TIER_BIOMES) || !biome.m_203656_(BiomeTags.f_207603_);
    }

    /**
     * City land, or a vanilla biome that is not ocean, peak, caves, deep dark,
     * swamp or mushroom fields.
     */
    static boolean frontierLand(Holder<Biome> biome)
    {
        if (biome.m_203656_(BIOMES)) return true;
        // If m_203543_() is empty, orElseThrow throws NoSuchElementException.
        ResourceLocation id = biome.m_203543_().orElseThrow().m_135782_();
        // Biomes of any other namespace pass only through the BIOMES tag.
        if (!id.m_135827_().equals("minecraft")) return false;
        String name = id.m_135815_();
        // Substring tests: any vanilla path containing ocean, peak, caves or swamp is excluded,
        // deep_ocean among them.
        return !name.contains("ocean") && !name.contains("peak") && !name.contains("caves")
            && !name.equals("deep_dark") && !name.contains("swamp") && !name.equals("mushroom_fields");
    }

    /** Every sample on the apron's outer ring stays within the relief of the city ground. */
    private static boolean apronFits(ServerLevel level, int x, int z, int size, int ground, int apron,
        IntBinaryOperator heightsAt, int relief, int step)
    {
        // Ring samples every step blocks: size 256 with apron 80 takes d = -80, -64, ..., 320, 26
        // points per side.
        for (int d = -apron; d < size + apron; d += step)
            for (int[] p: new int[][] { { x + d, z - apron }, { x + d, z + size - 1 + apron },
                { x - apron, z + d }, { x + size - 1 + apron, z + d } })
            {
                // Each ring sample is compared with the city ground, not the footprint's range:
                // ground 70 with relief 48 accepts 22 to 118.
                if (Math.abs(heightsAt.applyAsInt(p[0], p[1]) - ground) > relief) return false;
            }
        return true;
    }

    /** Generated ground height from the OCEAN_FLOOR_WG heightmap. */
    public static int height(ServerLevel l, int x, int z)
    {
        return com.teldavo.cultivation.worldgen.WorldgenHeights.firstOccupiedHeight(
            l.m_7726_().m_8481_(), x, z,
            net.minecraft.world.level.levelgen.Heightmap.Types.OCEAN_FLOOR_WG, l,
            l.m_7726_().m_214994_());
    }

    /** The city nearest to (x, z), searched over cells within {@code radius} of the point's cell. */
    public static Optional<Site> locate(ServerLevel level, int x, int z, int radius)
    {
        return locate(level, x, z, radius, null);
    }

    /**
     * The city nearest to (x, z), searched over cells within {@code radius} of
     * the point's cell, nearest cells first.
     *
     * @param kind only cities of this size may answer; any size if null
     */
    public static Optional<Site> locate(ServerLevel level, int x, int z, int radius,
        CitySize kind)
    {
        // floorDiv keeps negative coordinates in the right cell: x = -1 falls in cell -1.
        int cx = Math.floorDiv(x, CELL), cz = Math.floorDiv(z, CELL);
        List<int[]> cells = new ArrayList<>();
        // Radius 0 searches only the point's own cell; radius r covers (2r + 1)^2 cells.
        for (int dx = -radius; dx <= radius; dx++)
            for (int dz = -radius; dz <= radius; dz++)
            {
                cells.add(new int[] { cx + dx, cz + dz });
            }
        // Nearest cells first: the first cell that yields a match is the answer.
        cells.sort(Comparator.comparingLong(c -> {
            // Long arithmetic keeps squared distances from overflowing int.
            long a = c[0] * (long) CELL + CELL / 2 - x;
            long b = c[1] * (long) CELL + CELL / 2 - z;
            return a * a + b * b;
        }));
        for (int[] c: cells)
        {
            if (Thread.currentThread().isInterrupted()) break;
            // Each cell is queried as a whole block through intersecting, so tier and canyon sites
            // touching it answer too; among them the centre nearest the point wins.
            Optional<Site> found = intersecting(level, c[0] * CELL, c[1] * CELL,
                (c[0] + 1) * CELL - 1, (c[1] + 1) * CELL - 1, 0).stream()
                .filter(s -> kind == null || s.kind() == kind)
                .min(Comparator.comparingDouble(s -> {
                    double a = s.center().m_123341_() - (double) x;
                    double b = s.center().m_123343_() - (double) z;
                    return a * a + b * b;
                }));
            if (found.isPresent()) return found;
        }
        return Optional.empty();
    }

    /** City candidates touching an area, for both placement and structure avoidance. */
    public static List<Site> intersecting(ServerLevel level, int minX, int minZ, int maxX, int maxZ, int margin)
    {
        // Legacy cells need only these two checks here, since resolve applies usable() itself;
        // canyon sites are appended whatever usable() says.
        if (!allowedDimension(level) || !CityGenerationPolicy.ready(level)) return List.of();
        List<Site> result = new ArrayList<>();
        for (int cx = Math.floorDiv(minX - margin, CELL); cx <= Math.floorDiv(maxX + margin, CELL); cx++)
            for (int cz = Math.floorDiv(minZ - margin, CELL); cz <= Math.floorDiv(maxZ + margin, CELL); cz++)
            {
                if (!CityGenerationPolicy.legacyCityCell(level, cx, cz)) continue;
                // Landscape queries are kind-blind, but their work must still be bounded by real geometry.
                int size = kindForCell(level.m_7328_(), cx, cz).blocks;
                boolean near = false;
                for (int[] p : candidates(level.m_7328_(), cx, cz))
                {
                    if (intersects(minX, minZ, maxX, maxZ, p[0], p[1], size, margin))
                    {
                        near = true;
                        break;
                    }
                }
                if (near)
                {
                    resolve(level, cx, cz).filter(s -> intersects(minX, minZ, maxX, maxZ, s.x, s.z, s.size(), margin))
                        .ifPresent(result::add);
                }
            }
        if (usable(level))
        {
            for (int t = 0; t < CityGrid.tiers().size(); t++)
            {
                // Bounded by the box, never by a grid scan.
                result.addAll(tierSites(level, t, minX, minZ, maxX, maxZ, margin));
            }
        }
        result.addAll(CanyonCities.intersecting(level, minX, minZ, maxX, maxZ, margin));
        return result;
    }

    private static boolean intersects(int minX, int minZ, int maxX, int maxZ, int x, int z, int size, int margin)
    {
        // The box is inclusive at both ends while a site spans [x, x + size), both widened by
        // margin: a box ending at x - margin still touches.
        return maxX >= x - margin && minX < x + size + margin
            && maxZ >= z - margin && minZ < z + size + margin;
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> context)
    {
        WorldGenLevel level = context.m_159774_();
        if (!allowedDimension(level.m_6018_()) || !level.m_6018_().m_7654_().m_129910_().m_246337_().m_247749_())
        {
            return false;
        }
        // Masking the low four bits gives the chunk origin: 37 becomes 32, -5 becomes -16.
        int x = context.m_159777_().m_123341_() & ~15, z = context.m_159777_().m_123343_() & ~15;
        // Queries with a 128-block margin, then keeps only sites within their own terrain width of
        // this chunk.
        List<Site> sites = intersecting(level.m_6018_(), x, z, x + 15, z + 15, 128);
        for (Site s : sites)
        {
            if (!intersects(x, z, x + 15, z + 15, s.x, s.z, s.size(), s.terrainWidth))
            {
                continue;
            }
            long[] cleared = placeChunk(level, s, x, z);
            // Mark the chunk for the city finisher together with its geometry.
            CityFinisher.markGenerated(level.m_6018_(), s, level.m_6325_(x >> 4, z >> 4), cleared);
            if (Boolean.getBoolean("teldavo.city.audit")) AUDIT_PLACED_CHUNKS.incrementAndGet();
        }
        return !sites.isEmpty();
    }

    /**
     * Writes one chunk's share of a city: the terrain skirt and paving, then
     * the template pieces. Returns the mask of columns the natural terrain
     * ring changed, or null when no ring was read.
     */
    public static long[] placeChunk(net.minecraft.world.level.WorldGenLevel level, Site s, int chunkX, int chunkZ)
    {
        // The template clip box: this chunk's columns over the full build height.
        net.minecraft.world.level.levelgen.structure.BoundingBox clip =
            new net.minecraft.world.level.levelgen.structure.BoundingBox(chunkX, level.m_141937_(),
                chunkZ, chunkX + 15, level.m_151558_() - 1, chunkZ + 15);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        BlockState air = Blocks.f_50016_.m_49966_();
        boolean natural = CityGenerationPolicy.naturalTerrain(level.m_6018_(), s.x, s.z);
        ChunkAccess chunk = level.m_6325_(chunkX >> 4, chunkZ >> 4);
        // Exterior: the chunk reaches past the footprint on some side; only such chunks can hold
        // terrain-ring columns.
        boolean exterior = chunkX < s.x || chunkZ < s.z
            || chunkX + 15 >= s.x + s.size() || chunkZ + 15 >= s.z + s.size();
        boolean near = false;
        for (int dx : new int[] { 0, 15 })
            for (int dz : new int[] { 0, 15 })
            {
                // Only the four chunk corners are measured against the terrain width.
                if (CityTerrain.distance(chunkX + dx - s.x, chunkZ + dz - s.z, s.size()) < s.terrainWidth)
                {
                    near = true;
                }
            }
        // The ring's terrain is read only for natural, exterior chunks near the ring; otherwise
        // cleared stays null.
        CityTerrain.Ground[] terrain = natural && exterior && near ? CityTerrain.read(level, chunk) : null;
        // Four longs hold one bit per column of the 16 by 16 chunk.
        long[] cleared = terrain == null ? null : new long[4];
        java.util.List<CitySites.Exit> exits = natural ? CitySites.exits(s) : java.util.List.of();
        for (int x = chunkX; x <= chunkX + 15; x++)
        {
            for (int z = chunkZ; z <= chunkZ + 15; z++)
            {
                int lx = x - s.x, lz = z - s.z;
                // Chebyshev distance outside the footprint, 0 inside: size 256 with lx = -5 or lx
                // = 260 both give 5.
                int distance = Math.max(Math.max(-lx, lx - (s.size() - 1)), Math.max(-lz, lz - (s.size() - 1)));
                if (natural && distance > 0)
                {
                    double d = CityTerrain.distance(lx, lz, s.size());
                    if (d >= s.terrainWidth) continue;
                    if (cleared != null)
                    {
                        CityTerrain.Ground ground = terrain[(z & 15) * 16 + (x & 15)];
                        // The index is z-major: local x 3, z 2 gives 35 in word 0; index 70 lands
                        // in word 1, bit 6.
                        int bit = (z & 15) * 16 + (x & 15);
                        // Record the columns the terrain ring changes.
                        if (d <= 8
                            || CityTerrain.height(s.ground, ground.height(), d, s.terrainWidth) != ground.height())
                        {
                            cleared[bit >> 6] |= 1L << (bit & 63);
                        }
                    }
                    CityTerrain.placeColumn(level, s, x, z, terrain[(z & 15) * 16 + (x & 15)], exits);
                    continue;
                }
                // Non-natural sites touch only a 16-block skirt around the footprint.
                if (distance > 16) continue;

                int base = s.ground;
                if (distance > 0)
                {
                    // Feather from the city ground toward the natural height across the 16-block skirt.
                    int h = height(level.m_6018_(), x, z);
                    // Linear blend: ground 70, natural 90, distance 8 gives 80; at distance 16 the
                    // column meets the natural height.
                    base = (int) Math.round(s.ground + (h - s.ground) * (distance / 16.0));
                }
                // Clears at least 32 blocks above the base, and up to the surface heightmap when
                // that is higher.
                int top = Math.max(base + 32, level.m_6924_(net.minecraft.world.level.levelgen.Heightmap.Types.WORLD_SURFACE_WG, x, z) + 1);
                // Clear everything above the ground, then fill below it down to solid, dry ground.
                for (int y = base + 1; y <= Math.min(top, level.m_151558_() - 1); y++)
                {
                    pos.m_122178_(x, y, z);
                    if (!level.m_46859_(pos)) level.m_7731_(pos, air, 18);
                }
                for (int y = base - 1; y >= level.m_141937_(); y--)
                {
                    pos.m_122178_(x, y, z);
                    BlockState old = level.m_8055_(pos);
                    // The three blocks under the base are always replaced; deeper filling stops at
                    // the first block passing both m_60804_ and m_60819_().m_76178_().
                    if (y < base - 3 && old.m_60804_(level, pos)
                        && old.m_60819_().m_76178_()) break;
                    level.m_7731_(pos, y >= base - 3 ? Blocks.f_50493_.m_49966_()
                        : Blocks.f_50069_.m_49966_(), 18);
                }
                Block surface = surfaceAt(s.plan, lx, lz);
                level.m_7731_(pos.m_122178_(x, base, z), surface.m_49966_(), 18);
            }
        }
        // Released once the column pass, the only user of the ring read, is done.
        CityTerrain.release(chunk);
        StructureTemplateManager manager = level.m_6018_().m_215082_();
        // Piece bounds are city-local, so the chunk is shifted into city coordinates for the
        // overlap test.
        CityPlan.Rect localClip = new CityPlan.Rect(chunkX - s.x, chunkZ - s.z,
            chunkX + 15 - s.x, chunkZ + 15 - s.z);
        for (CityPlan.Piece p : s.plan.pieces)
        {
            if (!p.bounds().intersects(localClip))
            {
                continue;
            }

            // A piece whose template cannot be loaded fails the whole chunk with
            // IllegalStateException.
            StructureTemplate template = manager.m_230407_(
                new ResourceLocation("teldavo_cultivation", "city/" + p.asset()))
                .orElseThrow(() -> new IllegalStateException("Missing city template " + p.asset()));
            AssetCatalog.Asset a = AssetCatalog.ALL.get(p.asset());
            int ox = p.x();
            int oz = p.z();
            // Rotation turns about the origin, so each turn shifts the origin across the rotated
            // footprint: width 10, depth 6 gives ox + 5 for one turn, (9, 5) for two, oz + 9 for
            // three.
            if (p.turns() == 1) ox += a.depth() - 1;
            if (p.turns() == 2)
            {
                ox += a.width() - 1;
                oz += a.depth() - 1;
            }
            if (p.turns() == 3) oz += a.width() - 1;

            // turns indexes Rotation.values() directly and must lie in 0 to 3.
            Rotation rotation = Rotation.values()[p.turns()];
            StructurePlaceSettings settings = new StructurePlaceSettings()
                .m_74379_(rotation)
                .m_74392_(true)
                .m_74402_(true)
                // Clip writes to this chunk.
                .m_74381_(clip);
            BlockPos origin = new BlockPos(s.x + ox, s.ground, s.z + oz);
            // The random depends only on the city seed and piece position, so every chunk a piece
            // spans places it with the same random and its parts line up.
            template.m_230328_(level, origin, origin, settings,
                RandomSource.m_216335_(mix(s.seed ^ p.x() * 31L ^ p.z())), 18);
        }
        return cleared;
    }

}
