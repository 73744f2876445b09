/*
 * Answers, per level, tower structure and chunk, whether a demon tower starts there and where, for
 * callers that poll each tick. poll tries several sources in order. It first checks a bounded
 * cache, then a LevelChunk held by the chunk source, then an asynchronous read of selected fields
 * from the saved chunk. Only for chunks whose save showed no structure data does it start a
 * prediction on a shared priority pool. Pool work only completes futures; pump, called each server
 * tick, drains finished reads and predictions into the cache. A generation number bumped by clear
 * makes work begun before it come back as UNKNOWN or cancelled.
 */
package com.teldavo.cultivation.cultivation.tower;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.city.CityFeature;
import com.teldavo.cultivation.city.CityGenerationPolicy;
import com.teldavo.cultivation.util.ModThreads;
import com.teldavo.cultivation.worldgen.tower.DemonTowerStructure;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.visitors.CollectFields;
import net.minecraft.nbt.visitors.FieldSelector;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.ForgeGameTestHooks;

/**
 * Resolves demon tower positions for the eye. Tower facts only come from loaded chunks
 * or one compound-only header read per chunk; everything else is predicted on a
 * priority thread pool.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class TowerEyeResolver {
    /**
     * Task priorities, where a smaller value leaves the queue sooner, so player requests go ahead
     * of claims and claims ahead of prewarming.
     */
    static final int PLAYER = 0, CLAIM = 1, PREWARM = 2;

    /**
     * Upper bound for each level's answer cache and for its absent set.
     */
    static final int CACHE_LIMIT = 100_000;
    /**
     * HEADER_LIMIT caps concurrent header reads across all levels, while prewarm requests stop at
     * PREWARM_HEADER_LIMIT. With 8 prewarm reads in flight, player requests can still start 56
     * more. RETRY_TICKS is the wait after a failed read or an UNKNOWN prediction.
     */
    static final int HEADER_LIMIT = 64, PREWARM_HEADER_LIMIT = 8, PREWARM_PREDICTION_LIMIT = 2, RETRY_TICKS = 20;
    /**
     * Predictions taking at least this many milliseconds are logged.
     */
    static final long SLOW_MS = 2000;
    /** Half the cores, clamped to 2..6; idle workers time out after 30 seconds. */
    static final int THREADS = Mth.m_14045_(Runtime.getRuntime().availableProcessors() / 2, 2, 6);

    /**
     * Shared counter that gives each Task a unique, increasing number, so equal priorities run in
     * submission order.
     */
    private static final AtomicLong SEQUENCE = new AtomicLong();

    /** Lower priority values run first; FIFO within a priority, and escalation re-queues
     *  at the upgraded priority (stale entries no-op). */
    private static final class Task implements Runnable, Comparable<Task> {
        final int priority;
        final long sequence;
        final Runnable body;

        Task(int priority, Runnable body) {
            this.priority = priority;
            // Taken at construction, so a task re-queued by escalation sorts after tasks already
            // waiting at its new priority.
            this.sequence = SEQUENCE.getAndIncrement();
            this.body = body;
        }

        @Override
        public void run() {
            this.body.run();
        }

        @Override
        public int compareTo(Task other) {
            // Example: a PLAYER task (0) sorts before a PREWARM task (2) whatever their sequences;
            // two CLAIM tasks compare by sequence, older first.
            return this.priority != other.priority
                    ? Integer.compare(this.priority, other.priority)
                    : Long.compare(this.sequence, other.sequence);
        }
    }

    private static final ThreadPoolExecutor POOL = pool();
    private static ThreadPoolExecutor pool() {
        // Core and maximum size are both THREADS and the priority queue is unbounded, so extra
        // work waits in Task order instead of adding threads.
        ThreadPoolExecutor pool = new ThreadPoolExecutor(
                THREADS, THREADS, 30L, TimeUnit.SECONDS,
                new PriorityBlockingQueue<>(), ModThreads.factory("Teldavo-TowerEye"));
        // Lets even core threads exit after the 30 second keep-alive, so an idle pool shrinks to
        // zero threads.
        pool.allowCoreThreadTimeOut(true);
        return pool;
    }

    /**
     * All pool submissions go through here, so the priority queue only ever holds Task objects,
     * which it needs in order to compare entries.
     */
    static void execute(int priority, Runnable body) {
        POOL.execute(new Task(priority, body));
    }

    /** Bumped by {@link #clear()}; predictions from an older generation resolve as UNKNOWN. */
    private static volatile int generation;

    /** One header read must satisfy EVERY tower family in its chunk. */
    private record Header(CollectFields fields, CompletableFuture<Void> future, int priority) {}

    /**
     * Per-level bookkeeping, created lazily by state; keys pair a tower id with the packed chunk
     * position.
     */
    private static final class LevelState {
        final ServerLevel level;
        final List<ResourceLocation> towerIds;

        /** Kept in insertion order; the eldest entries drop once CACHE_LIMIT is exceeded. */
        final LinkedHashMap<Key, Answer> cache =
                new LinkedHashMap<Key, Answer>(1024, 0.75F, false) {
                    @Override
                    protected boolean removeEldestEntry(Map.Entry<Key, Answer> eldest) {
                        // With access order off, the eldest entry is the earliest inserted.
                        // Re-putting an existing key keeps its place, so upgrading a prediction to
                        // a fact does not make it newer.
                        return this.size() > CACHE_LIMIT;
                    }
                };
        /** Chunks whose saved header held no structure data; cleared wholesale when full. */
        final Set<Long> absent = new HashSet<>();
        /**
         * Pending saved-chunk reads by packed chunk position; there is at most one per chunk, and
         * it serves every tower id in that chunk.
         */
        final Map<Long, Header> headers = new HashMap<>();
        /**
         * Predictions in progress; an entry stays until pump finds its future done.
         */
        final Map<Key, Flight> flights = new HashMap<>();
        /** Tick before which an UNKNOWN prediction or failed header read is not retried. */
        final Map<Key, Integer> retryAt = new HashMap<>();
        /**
         * Same rule as retryAt, but per chunk, for header reads that failed.
         */
        final Map<Long, Integer> headerRetryAt = new HashMap<>();

        LevelState(ServerLevel level) {
            this.level = level;
            // Tower ids are gathered once, when the level is first seen.
            this.towerIds = TowerEyeResolver.towerIds(level);
        }
    }

    /**
     * Compared by identity and emptied only by clear.
     */
    private static final Map<ServerLevel, LevelState> LEVELS = new IdentityHashMap<>();

    /** Global counts, bounded by HEADER_LIMIT / PREWARM_HEADER_LIMIT and
     *  PREWARM_PREDICTION_LIMIT. */
    private static int headersInFlight, prewarmPredictions;

    /** Statistics counters. */
    static long residentFacts, headerReads, headerFacts, headerAbsent;
    /**
     * Plain fields updated on the poll and pump side and reset by clear; only the gate counters
     * are atomic because pool threads bump them.
     */
    static long predictionsStarted, predictionsTower, predictionsNone, unknowns;
    /** Predictions with a non-random-spread placement, and those that reached the placement check. */
    static final AtomicLong GATE_CANDIDATES = new AtomicLong(), GATE_CALLS = new AtomicLong();
    /** Snapshots of the gate counters taken on each pump. */
    static long gateCandidates, gateCalls;

    private TowerEyeResolver() {
    }

    private static LevelState state(ServerLevel level) {
        // Creates state on first use; the read-only helpers use LEVELS.get instead, so they never
        // create it.
        return LEVELS.computeIfAbsent(level, LevelState::new);
    }

    /**
     * Collects the id of every registered structure that is a DemonTowerStructure, sorted by
     * string form so the order is stable.
     */
    static List<ResourceLocation> towerIds(ServerLevel level) {
        Registry<Structure> registry = level.m_9598_().m_175515_(Registries.f_256944_);
        List<ResourceLocation> ids = new ArrayList<>();
        for (Map.Entry<ResourceKey<Structure>, Structure> entry : registry.m_6579_()) {
            if (entry.getValue() instanceof DemonTowerStructure) {
                ids.add(entry.getKey().m_135782_());
            }
        }
        ids.sort(Comparator.comparing(ResourceLocation::toString));
        return ids;
    }

    static Answer known(ServerLevel level, Key key) {
        // Null for an unseen level or an uncached key.
        LevelState st = LEVELS.get(level);
        return st == null ? null : st.cache.get(key);
    }

    static void putForGameTest(ServerLevel level, Key key, Answer answer) {
        // UNKNOWN is not stored, keeping the cache to TOWER and NONE answers as everywhere else.
        if (answer.outcome() != Outcome.UNKNOWN) {
            state(level).cache.put(key, answer);
        }
    }

    static int cacheSize(ServerLevel level) {
        LevelState st = LEVELS.get(level);
        return st == null ? 0 : st.cache.size();
    }

    // ---- request ----

    /** Returns a cached or resident answer, or null while a header read or prediction is
     *  pending.
     *  @param mayStart whether a new header read or prediction may be started */
    static Answer poll(ServerLevel level, Candidate c, int priority, boolean mayStart, int now) {
        LevelState st = state(level);
        Key key = c.key();
        // A fact is final and returned at once; a predicted answer may still be upgraded below.
        Answer known = st.cache.get(key);
        if (known != null && !known.predicted()) {
            return known;
        }

        // Asks the level's chunk source for the chunk; a non-null LevelChunk here is treated as
        // ground truth.
        LevelChunk resident = level.m_7726_()
                .m_7131_(c.chunk().f_45578_, c.chunk().f_45579_);
        // A predicted answer stands while no chunk is returned.
        if (known != null && resident == null) {
            return known;
        }
        if (resident != null) {
            BlockPos locator = DemonTowerStructure.locatorOf(resident.m_213652_(c.structure()));
            // A missing locator records a NONE fact, replacing any earlier prediction for the key.
            Answer answer = locator != null ? Answer.tower(locator, false) : Answer.NONE_FACT;
            st.cache.put(key, answer);
            residentFacts++;
            return answer;
        }

        Flight flight = st.flights.get(key);
        // A pending prediction is not restarted. A more urgent request escalates it instead, e.g.
        // a PLAYER poll on a flight started at PREWARM.
        if (flight != null) {
            if (priority < flight.priority) {
                escalate(flight, priority);
            }
            return null;
        }
        long chunk = c.chunk().m_45588_();
        // A header read already pending for the chunk covers this key too; with mayStart false,
        // only cached or resident answers can be returned.
        if (st.headers.containsKey(chunk) || !mayStart) {
            return null;
        }

        // Read the saved chunk header first; only a known-absent chunk falls through to prediction.
        if (!st.absent.contains(chunk)) {
            // Missing entries default to MIN_VALUE, so a chunk that never failed passes. A failure
            // at tick 100 stores 120, which blocks ticks 100 to 119 and allows 120.
            if (st.headerRetryAt.getOrDefault(chunk, Integer.MIN_VALUE) > now) {
                return null;
            }
            int limit = priority == PREWARM ? PREWARM_HEADER_LIMIT : HEADER_LIMIT;
            if (headersInFlight >= limit) {
                return null;
            }
            // Selects only DataVersion, Status and structures.starts, so the read collects those
            // fields instead of the whole chunk.
            CollectFields fields = new CollectFields(
                    new FieldSelector(IntTag.f_128670_, "DataVersion"),
                    new FieldSelector(StringTag.f_129288_, "Status"),
                    new FieldSelector("structures", CompoundTag.f_128326_, "starts"));
            CompletableFuture<Void> reading;
            try {
                reading = level.m_7726_().f_8325_.m_196922_().m_196358_(c.chunk(), fields);
            } catch (RuntimeException failure) {
                // A failed read is retried after RETRY_TICKS.
                st.headerRetryAt.put(chunk, now + RETRY_TICKS);
                // unknowns counts every transient failure, whether from a read or a prediction.
                unknowns++;
                return null;
            }
            // Recorded so pump can finish the read; headersInFlight drops again there.
            st.headers.put(chunk, new Header(fields, reading, priority));
            headersInFlight++;
            headerReads++;
            // null tells the caller to poll again on a later tick.
            return null;
        }
        // From here on, the saved chunk is known to hold no structure data, so the answer can only
        // be predicted.
        if (st.retryAt.getOrDefault(key, Integer.MIN_VALUE) > now) {
            return null;
        }
        // At most two PREWARM predictions run at a time across all levels; other priorities have
        // no cap here.
        if (priority == PREWARM && prewarmPredictions >= PREWARM_PREDICTION_LIMIT) {
            return null;
        }

        startPrediction(level, st, c, priority);
        return null;
    }

    /**
     * The flight is registered before submission, so a repeat poll finds it. Only PREWARM flights
     * take a prewarm slot, and prewarmCounted makes sure the slot is released exactly once.
     */
    private static void startPrediction(ServerLevel level, LevelState st, Candidate c, int priority) {
        Flight flight = new Flight(level, c, priority);
        st.flights.put(c.key(), flight);
        predictionsStarted++;
        if (priority == PREWARM) {
            flight.prewarmCounted = true;
            prewarmPredictions++;
        }
        submit(flight, priority);
    }

    /**
     * Releases the prewarm slot at once, since the flight is no longer prewarm. If it has not
     * started, a second Task is queued at the new priority; whichever copy runs first sets
     * started, and the other returns immediately.
     */
    private static void escalate(Flight flight, int priority) {
        flight.priority = priority;
        if (flight.prewarmCounted) {
            flight.prewarmCounted = false;
            prewarmPredictions--;
        }
        if (!flight.started.get()) {
            submit(flight, priority);
        }
    }

    private static void submit(Flight flight, int priority) {
        // A rejected submission still completes the result, so pump removes the flight and
        // schedules a retry instead of waiting forever.
        try {
            execute(priority, () -> run(flight));
        } catch (RejectedExecutionException rejected) {
            // Rejected by the pool: resolve as UNKNOWN.
            flight.result.complete(Answer.UNKNOWN);
        }
    }

    /** Pool thread: the tick pump checks the generation before caching the answer. */
    private static void run(Flight flight) {
        // Only the first queued copy of a flight runs; escalation may have queued it twice.
        if (!flight.started.compareAndSet(false, true)) {
            return;
        }
        // Work queued before clear is skipped; pump also discards such results by the same
        // generation check.
        if (flight.born != generation) {
            flight.result.complete(Answer.UNKNOWN);
            return;
        }
        long started = System.nanoTime();
        try {
            Answer answer = predictNow(flight);
            // Wall time in whole milliseconds; e.g. 2_500_000_000 ns gives 2500, which reaches
            // SLOW_MS and is logged.
            long ms = (System.nanoTime() - started) / 1_000_000;
            if (ms >= SLOW_MS) {
                TeldavoCultivationMod.LOGGER.info(
                        "[EYE377] slow prediction {} at {}: {} ms -> {}",
                        flight.candidate.id(), flight.candidate.chunk(), ms, answer.outcome());
            }
            flight.result.complete(answer);
        } catch (Throwable failure) {
            // A failed prediction is never cached; the pump schedules a retry.
            TeldavoCultivationMod.LOGGER.warn("[EYE377] prediction failed for {} at {}; retried later",
                    flight.candidate.id(), flight.candidate.chunk(), failure);
            flight.result.complete(Answer.UNKNOWN);
        }
    }

    /**
     * Finds the structure's start point for the candidate chunk, then asks the placement whether
     * the chunk qualifies; a point the placement rejects gives NONE_PREDICTED.
     */
    private static Answer predictNow(Flight flight) {
        Candidate c = flight.candidate;
        ServerLevel level = flight.level;
        // Read once into a local so a concurrent clear cannot null it between the check and the
        // call; a null result from the seam becomes UNKNOWN.
        Function<Candidate, Answer> seam = predictionForGameTest;
        if (seam != null && ForgeGameTestHooks.isGametestServer()) {
            Answer answer = seam.apply(c);
            return answer != null ? answer : Answer.UNKNOWN;
        }

        MinecraftServer server = level.m_7654_();
        // Predicting with inputs not ready could give a wrong answer, so UNKNOWN makes pump retry
        // it later.
        if (!inputsReady(server, level)) {
            return Answer.UNKNOWN;
        }

        ServerChunkCache source = level.m_7726_();
        ChunkGenerator generator = source.m_8481_();
        ChunkGeneratorStructureState state = source.m_255415_();
        // The context uses the level's own generator, registry access and seeds, aimed at the
        // candidate chunk.
        Structure.GenerationContext context = new Structure.GenerationContext(
                level.m_9598_(), generator, generator.m_62218_(),
                source.m_214994_(), level.m_215082_(), level.m_7328_(),
                c.chunk(), level, c.structure().m_226559_()::m_203333_);

        // Count candidates whose placement is not plain random spread.
        boolean modded = c.placement().getClass() != RandomSpreadStructurePlacement.class;
        if (modded) {
            GATE_CANDIDATES.incrementAndGet();
        }
        // Empty when the structure yields no generation stub for this chunk.
        Optional<BlockPos> point = c.structure().m_262864_(context).map(Structure.GenerationStub::f_226669_);
        if (point.isPresent()) {
            if (modded) {
                // Counts only non-random-spread candidates that produced a start, just before
                // their placement check.
                GATE_CALLS.incrementAndGet();
            }
            if (!c.placement().m_255071_(state, c.chunk().f_45578_, c.chunk().f_45579_)) {
                // The placement rejects this chunk: no tower here.
                point = Optional.empty();
            }
        }
        // Inputs may have changed while the prediction ran.
        if (!inputsReady(server, level)) {
            return Answer.UNKNOWN;
        }
        // Predictions carry predicted=true, so a resident chunk or a later header can replace
        // them.
        return point.map(p -> Answer.tower(p, true)).orElse(Answer.NONE_PREDICTED);
    }

    /** True while the server is running and, in a city-bearing dimension, city generation
     *  is ready. */
    static boolean inputsReady(MinecraftServer server, ServerLevel level) {
        return server.m_130010_()
                && (!CityFeature.allowedDimension(level) || CityGenerationPolicy.ready(level));
    }

    /** Server tick: collect finished header reads and prediction results. */
    static void pump(int now) {
        // Copies the atomics into plain fields once per tick.
        gateCandidates = GATE_CANDIDATES.get();
        gateCalls = GATE_CALLS.get();
        for (LevelState st : LEVELS.values()) {
            if (!st.headers.isEmpty()) {
                Iterator<Map.Entry<Long, Header>> it = st.headers.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<Long, Header> e = it.next();
                    Header h = e.getValue();
                    // Unfinished reads stay for a later tick; finished ones are removed through
                    // the iterator during the walk.
                    if (!h.future().isDone()) {
                        continue;
                    }
                    it.remove();
                    // Balances the increment made in poll when the read started.
                    headersInFlight--;
                    if (h.future().isCompletedExceptionally()) {
                        // A read failure is a transient UNKNOWN, never an absence.
                        st.headerRetryAt.put(e.getKey(), now + RETRY_TICKS);
                        unknowns++;
                        continue;
                    }
                    // Hands the collected result to applyHeader, which records facts or marks the
                    // chunk absent.
                    applyHeader(st, e.getKey(), h.fields().m_197713_());
                }
            }
            if (!st.flights.isEmpty()) {
                Iterator<Map.Entry<Key, Flight>> it = st.flights.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<Key, Flight> e = it.next();
                    Flight f = e.getValue();
                    if (!f.result.isDone()) {
                        continue;
                    }
                    it.remove();
                    // Releases the prewarm slot unless escalation already did.
                    if (f.prewarmCounted) {
                        f.prewarmCounted = false;
                        prewarmPredictions--;
                    }
                    Answer answer = f.result.getNow(Answer.UNKNOWN);
                    // A result from an earlier generation, or an UNKNOWN one, is not cached; the
                    // key becomes eligible again RETRY_TICKS later.
                    if (f.born != generation || answer.outcome() == Outcome.UNKNOWN) {
                        st.retryAt.put(e.getKey(), now + RETRY_TICKS);
                        unknowns++;
                        continue;
                    }
                    if (answer.outcome() == Outcome.TOWER) {
                        predictionsTower++;
                    } else {
                        predictionsNone++;
                    }
                    // putIfAbsent keeps a fact that came from a resident chunk or header while the
                    // prediction ran.
                    st.cache.putIfAbsent(e.getKey(), answer);
                }
            }
        }
    }

    /**
     * Turns one finished header read into cache entries for every tower id of the level, or
     * records the chunk as absent.
     */
    private static void applyHeader(LevelState st, long chunk, Tag result) {
        // A saved chunk past the empty status yields a fact for every tower id;
        // anything else marks the chunk absent.
        if (result instanceof CompoundTag saved
                && ChunkStatus.m_62397_(saved.m_128461_("Status")) != ChunkStatus.f_62314_) {
            headerFacts++;
            CompoundTag starts = saved.m_128469_("structures").m_128469_("starts");
            for (ResourceLocation id : st.towerIds) {
                CompoundTag start = starts.m_128469_(id.toString());
                BlockPos locator = null;
                // Starts that are empty or whose id is INVALID give no locator and so record
                // NONE_FACT.
                if (!start.m_128456_() && !start.m_128461_("id").equals("INVALID")) {
                    // 10 is the compound tag type
                    for (Tag piece : start.m_128437_("Children", 10)) {
                        CompoundTag tag = (CompoundTag) piece;
                        // Within a piece, TowerLocator274 is preferred over TowerGate385; the
                        // first piece carrying either one supplies the position.
                        String key = tag.m_128441_("TowerLocator274") ? "TowerLocator274"
                                : tag.m_128441_("TowerGate385") ? "TowerGate385" : null;
                        if (key != null) {
                            locator = BlockPos.m_122022_(tag.m_128454_(key));
                            break;
                        }
                    }
                }
                // putIfAbsent leaves any existing entry for the key untouched.
                st.cache.putIfAbsent(new Key(id, chunk),
                        locator != null ? Answer.tower(locator, false) : Answer.NONE_FACT);
            }
        } else {
            // Emptying the whole set bounds memory; chunks dropped from it simply have their
            // header read again.
            if (st.absent.size() >= CACHE_LIMIT) {
                st.absent.clear();
            }
            // Only chunks in this set go on to prediction in poll.
            st.absent.add(chunk);
            headerAbsent++;
        }
    }

    /** A loaded chunk upgrades predicted entries to facts. */
    @SubscribeEvent
    public static void chunkLoaded(ChunkEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !(event.getChunk() instanceof LevelChunk chunk)) {
            return;
        }
        // Only on the server thread.
        if (!level.m_7654_().m_18695_()) {
            return;
        }
        LevelState st = LEVELS.get(level);
        // With nothing cached there is nothing to upgrade.
        if (st == null || st.cache.isEmpty()) {
            return;
        }
        long pos = chunk.m_7697_().m_45588_();
        Registry<Structure> registry = level.m_9598_().m_175515_(Registries.f_256944_);
        for (ResourceLocation id : st.towerIds) {
            Key key = new Key(id, pos);
            Answer known = st.cache.get(key);
            // Only predicted entries are replaced; facts and uncached ids are left as they are,
            // and an id whose registry entry is not a DemonTowerStructure is skipped.
            if (known != null && known.predicted() && registry.m_7745_(id) instanceof DemonTowerStructure tower) {
                BlockPos locator = DemonTowerStructure.locatorOf(chunk.m_213652_(tower));
                st.cache.put(key, locator != null ? Answer.tower(locator, false) : Answer.NONE_FACT);
            }
        }
    }

    // ---- claim ----

    /** Runs a claim's structure start prediction on the pool at priority {@link #CLAIM};
     *  fails with a CancellationException once {@link #clear()} has run. */
    static CompletableFuture<TowerFinder.Prediction> predictForClaim(
            MinecraftServer server, Structure structure, Structure.GenerationContext context) {
        CompletableFuture<TowerFinder.Prediction> future = new CompletableFuture<>();
        // Read on the calling thread; if clear runs before the task starts, the future fails with
        // CancellationException and nothing is computed.
        int born = generation;
        try {
            execute(CLAIM, () -> {
                if (born != generation) {
                    future.completeExceptionally(new CancellationException("server stopped"));
                    return;
                }
                try {
                    Optional<BlockPos> start = structure.m_262864_(context)
                            .map(Structure.GenerationStub::f_226669_);
                    future.complete(new TowerFinder.Prediction(start, server.m_18695_()));
                } catch (Throwable failure) {
                    future.completeExceptionally(failure);
                }
            });
        } catch (RejectedExecutionException rejected) {
            // A rejected submission fails the future instead of throwing to the caller.
            future.completeExceptionally(rejected);
        }
        return future;
    }

    /** Retires every prediction from this generation and drops level state and counters. */
    static void clear() {
        // Bumped first, so queued flights and claim tasks see a newer generation and end as
        // UNKNOWN or cancelled.
        generation++;
        // Dropping level state discards caches, pending reads and flights; pump walks LEVELS, so
        // it never sees their futures again.
        LEVELS.clear();
        headersInFlight = 0;
        prewarmPredictions = 0;
        predictionForGameTest = null;
        unknowns = predictionsNone = predictionsTower = predictionsStarted = 0;
        headerAbsent = headerFacts = headerReads = residentFacts = 0;
        GATE_CANDIDATES.set(0);
        GATE_CALLS.set(0);
        gateCalls = gateCandidates = 0;
    }

    static int headersInFlight() {
        return headersInFlight;
    }

    static int flightsInFlight() {
        // Sums pending predictions over all levels.
        int n = 0;
        for (LevelState st : LEVELS.values()) {
            n += st.flights.size();
        }
        return n;
    }

    /** Queued, not yet started tasks. */
    static int queued() {
        // Includes stale duplicate Tasks queued by escalation, which return at once when run.
        return POOL.getQueue().size();
    }

    // ---- test seams ----

    /** Replaces the prediction on a gametest server. */
    static volatile Function<Candidate, Answer> predictionForGameTest;

    /**
     * key() combines the id with the packed chunk position, matching the keys built by applyHeader
     * and chunkLoaded.
     */
    record Candidate(ResourceLocation id, Structure structure, StructurePlacement placement,
                     ChunkPos chunk, long distSq) {
        Key key() {
            return new Key(this.id, this.chunk.m_45588_());
        }
    }

    /**
     * UNKNOWN marks a transient failure and is never cached.
     */
    enum Outcome { TOWER, NONE, UNKNOWN }

    record Key(ResourceLocation structure, long chunk) {
    }

    /**
     * predicted is false for facts from a resident chunk or saved header, and true for pool
     * predictions and UNKNOWN.
     */
    record Answer(Outcome outcome, BlockPos point, boolean predicted) {
        static final Answer NONE_FACT = new Answer(Outcome.NONE, null, false);
        static final Answer NONE_PREDICTED = new Answer(Outcome.NONE, null, true);
        static final Answer UNKNOWN = new Answer(Outcome.UNKNOWN, null, true);

        static Answer tower(BlockPos point, boolean predicted) {
            return new Answer(Outcome.TOWER, point.m_7949_(), predicted);
        }
    }

    /**
     * One prediction. Its result is completed once by run, by a rejected submission or by the
     * generation check, and pump reads it.
     */
    private static final class Flight {
        final ServerLevel level;
        final Candidate candidate;
        final CompletableFuture<Answer> result = new CompletableFuture<>();
        final AtomicBoolean started = new AtomicBoolean();
        /**
         * Captured at creation, so run and pump can tell whether the flight outlived a clear.
         */
        final int born = generation;
        /**
         * Lowered by escalation; only the poll side changes it.
         */
        int priority;
        boolean prewarmCounted;

        Flight(ServerLevel level, Candidate candidate, int priority) {
            this.level = level;
            this.candidate = candidate;
            this.priority = priority;
        }
    }
}
