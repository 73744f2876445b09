package com.teldavo.cultivation.worldgen;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.util.ModThreads;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Predicate;

import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Thread pools for parallel worldgen planning: an urgent pool for pure leaf tasks
 * (parallel scans, task fan-out and height warms) and two low-priority prefetch
 * lanes. Work on a pool thread never fans out again; nested calls run inline.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class WorldgenPlanner {
    private static final int CORES = Runtime.getRuntime().availableProcessors();
    /** Size of the urgent pool. */
    public static final int LEAF_THREADS = Math.max(2, Math.min(12, CORES / 2));

    /** Soft cap for the prefetch dedup set; beyond it the set clears (the next
     * prefetch recomputes whatever it still wants). */
    private static final int PREFETCH_KEYS_CAP = 16_384;

    /** Set on urgent pool threads, so nested planner calls there run sequentially. */
    private static final ThreadLocal<Boolean> ON_LEAF = ThreadLocal.withInitial(() -> false);

    /** Set on prefetch threads: {@link Urgency#forCaller} is not urgent there, so
     * prefetch work does not farm the urgent pool. */
    private static final ThreadLocal<Boolean> ON_PREFETCH = ThreadLocal.withInitial(() -> false);

    private static final ExecutorService URGENT =
            pool("Teldavo-Worldgen-Plan", LEAF_THREADS, 1, Thread.NORM_PRIORITY);
    private static final ExecutorService PREFETCH_SECT =
            pool("Teldavo-Worldgen-PrefetchSect", 2, 2, Thread.MIN_PRIORITY);
    private static final ExecutorService PREFETCH_REGION =
            pool("Teldavo-Worldgen-PrefetchRegion", 2, 2, Thread.MIN_PRIORITY);
    private static final Set<Object> PREFETCHED = ConcurrentHashMap.newKeySet();
    private static final LongAdder PREFETCH_SUBMITTED = new LongAdder();
    private static final LongAdder PARALLEL_JOBS = new LongAdder();

    private WorldgenPlanner() {}

    /** Whether a planner call may fan out onto the urgent pool. {@link #forCaller}
     * is urgent everywhere except on a prefetch thread; {@link #escalate} makes it
     * urgent later. */
    public static final class Urgency {
        /**
         * Volatile so an escalate from another thread is seen by later urgent() reads.
         */
        private volatile boolean urgent;
        private Urgency(boolean urgent) { this.urgent = urgent; }

        public static Urgency forCaller() {
            return new Urgency(!ON_PREFETCH.get());
        }

        /** Marks this urgency as urgent (volatile store). */
        public void escalate() { urgent = true; }
        public boolean urgent() { return urgent; }
    }

    public static boolean onLeafThread() { return ON_LEAF.get(); }
    public static boolean onPrefetchThread() { return ON_PREFETCH.get(); }

    private static ExecutorService pool(String name, int threads, int kind, int priority) {
        AtomicInteger counter = new AtomicInteger();
        // Core and max sizes are equal and the queue is unbounded, so submissions are never
        // rejected. Idle threads exit after 30 seconds because core timeout is allowed.
        ThreadPoolExecutor pool = new ThreadPoolExecutor(threads, threads, 30, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(),
                runnable -> {
                    Thread thread = ModThreads.daemon(() -> {
                        // The flags are set inside the thread body, so they mark the pool thread
                        // itself, including threads created again after a timeout.
                        if (kind == 1) ON_LEAF.set(true);
                        if (kind == 2) ON_PREFETCH.set(true);
                        runnable.run();
                    }, name + "-" + counter.incrementAndGet());
                    thread.setPriority(priority);
                    thread.setUncaughtExceptionHandler((t, error) ->
                            TeldavoCultivationMod.LOGGER.error(
                                    "Worldgen planner thread {} failed", t.getName(), error));
                    return thread;
                });
        pool.allowCoreThreadTimeOut(true);
        return pool;
    }

    /** Bounded submission window: at most this many items are in flight ahead of
     * the one the caller tests. */
    private static int window() {
        // Example: 8 leaf threads give a window of 9 submitted tests ahead of the caller's item.
        return LEAF_THREADS + 1;
    }

    // ---- ordered first match ----

    /** Uses the caller's urgency. */
    public static <T> Optional<T> firstMatch(List<T> items, Predicate<? super T> pure) {
        return firstMatch(items, pure, Urgency.forCaller());
    }

    /** Returns the first item in list order that passes {@code pure}. When urgent and
     * not on a leaf thread, later items are tested on the urgent pool within a
     * bounded window while the caller tests the current one; {@code pure} must be
     * free of side effects. Worker exceptions are rethrown when their result is
     * joined. */
    public static <T> Optional<T> firstMatch(List<T> items, Predicate<? super T> pure,
                                             Urgency urgency) {
        int n = items.size();
        int i = 0;
        // Sequential while on a leaf thread, not urgent, or with one item left.
        while (i < n && (ON_LEAF.get() || !urgency.urgent() || n - i <= 1)) {
            if (pure.test(items.get(i))) return Optional.of(items.get(i));
            i++;
        }
        if (i >= n) return Optional.empty();
        PARALLEL_JOBS.increment();
        List<Future<Boolean>> pending = new ArrayList<>(n - i);
        int next = i + 1;
        try {
            // Submits items i+1 through i+window, in item order.
            while (next < n && next - i <= window()) {
                T candidate = items.get(next++);
                pending.add(URGENT.submit(() -> pure.test(candidate)));
            }
            if (pure.test(items.get(i))) return Optional.of(items.get(i));
            for (int k = i + 1; k < n; k++) {
                // Futures are added in item order, so item k's future is at k-i-1. Each join
                // refills one slot, keeping the window full. The lowest index that matches wins,
                // even if a later item finished first.
                boolean ok = join(pending.get(k - i - 1));
                if (ok) return Optional.of(items.get(k));
                if (next < n) {
                    T candidate = items.get(next++);
                    pending.add(URGENT.submit(() -> pure.test(candidate)));
                }
            }
            return Optional.empty();
        } finally {
            // Runs on return and when the caller's own test throws. cancel(false) never interrupts
            // tests already running; only queued ones are dropped.
            for (Future<Boolean> future : pending) future.cancel(false);
        }
    }

    // ---- parallel task fan-out ----

    /** Runs the tasks in parallel when there is more than one, the caller is not on
     * a leaf thread and the urgency is urgent; the caller runs the first task and
     * joins the rest. Returns false without running anything otherwise. A task's
     * exception is rethrown when it is joined. */
    public static boolean runAll(List<Runnable> tasks, Urgency urgency) {
        if (tasks.size() <= 1 || ON_LEAF.get() || !urgency.urgent()) return false;
        PARALLEL_JOBS.increment();
        List<Future<?>> tail = new ArrayList<>(tasks.size() - 1);
        try {
            for (int i = 1; i < tasks.size(); i++) tail.add(URGENT.submit(tasks.get(i)));
            // If this task throws, the finally cancels the queued tasks and the rest are not
            // joined.
            tasks.get(0).run(); // the caller thread is one of the workers
            for (Future<?> future : tail) join(future);
            return true;
        } finally {
            for (Future<?> future : tail) future.cancel(false);
        }
    }

    /** Packs x and z into one long key. */
    public static long column(int x, int z) {
        // The low 32 bits of the shifted x are zero, so XOR acts as OR. Example: column(-1, 5) =
        // 0xFFFFFFFF00000005. warmRange unpacks it with an arithmetic shift, which restores the
        // sign of x.
        return ((long) x << 32) ^ (z & 0xffffffffL);
    }

    private static final Heightmap.Types[] BOTH = {
            Heightmap.Types.WORLD_SURFACE_WG, Heightmap.Types.OCEAN_FLOOR_WG
    };

    /** Warms both worldgen heightmaps for the given packed columns. */
    public static void warmHeights(ChunkGenerator generator, RandomState state,
                                   LevelHeightAccessor heights, long[] columns) {
        warmHeights(generator, state, heights, columns, BOTH);
    }

    public static void warmHeights(ChunkGenerator generator, RandomState state,
                                   LevelHeightAccessor heights, long[] columns,
                                   Heightmap.Types... types) {
        if (!warmHeights(generator, state, heights, columns, Urgency.forCaller(), types))
            warmRange(generator, state, heights, columns, 0, columns.length, types);
    }

    /** Warms the given heightmaps for the packed columns, split across the urgent
     * pool for larger inputs. Only runs when urgent and not on a leaf thread; returns
     * whether the columns were warmed. */
    public static boolean warmHeights(ChunkGenerator generator, RandomState state,
                                      LevelHeightAccessor heights, long[] columns,
                                      Urgency urgency,
                                      Heightmap.Types... types) {
        if (columns.length == 0) return true;
        if (urgency.urgent() && !ON_LEAF.get()) {
            // Fewer than 8 columns run on the caller. Otherwise up to window() workers are used,
            // with at least 4 columns each.
            int workers = !ON_LEAF.get() && columns.length >= 8
                    ? Math.min(window(), columns.length / 4) : 1;
            if (workers <= 1) {
                warmRange(generator, state, heights, columns, 0, columns.length, types);
                return true;
            }
            PARALLEL_JOBS.increment();
            // Ceiling division. Example: 40 columns and 9 workers give per = 5. Workers 1..7 take
            // [5w, 5w+5), the caller takes [0,5), and worker 8 starts at 40 and stops the loop.
            int per = (columns.length + workers - 1) / workers;
            List<Future<?>> pending = new ArrayList<>(workers - 1);
            try {
                for (int w = 1; w < workers; w++) {
                    int from = w * per;
                    int to = Math.min(columns.length, from + per);
                    if (from >= to) break;
                    pending.add(URGENT.submit(() ->
                            warmRange(generator, state, heights, columns, from, to, types)));
                }
                warmRange(generator, state, heights, columns, 0, Math.min(columns.length, per), types);
                for (Future<?> future : pending) join(future);
                return true;
            } finally {
                for (Future<?> future : pending) future.cancel(false);
            }
        }
        return false;
    }

    private static void warmRange(ChunkGenerator generator, RandomState state,
                                  LevelHeightAccessor heights, long[] columns,
                                  int from, int to, Heightmap.Types[] types) {
        for (int i = from; i < to; i++) {
            int x = (int) (columns[i] >> 32);
            int z = (int) columns[i];
            for (Heightmap.Types type : types)
                WorldgenHeights.baseHeight(generator, x, z, type, heights, state);
        }
    }

    /**
     * Waits through interrupts and restores the interrupt flag afterwards. Unchecked causes are
     * rethrown as they are; anything else is wrapped in CompletionException.
     */
    private static <V> V join(Future<V> future) {
        boolean interrupted = false;
        try {
            while (true) {
                try {
                    return future.get();
                } catch (InterruptedException ignored) {
                    interrupted = true;
                } catch (ExecutionException error) {
                    Throwable cause = error.getCause();
                    if (cause instanceof RuntimeException re) throw re;
                    if (cause instanceof Error e) throw e;
                    throw new CompletionException(cause);
                }
            }
        } finally {
            if (interrupted) Thread.currentThread().interrupt();
        }
    }

    // ---- prefetch lanes ----

    /** Selects the prefetch lane; sect and region warms run on separate pools. */
    public enum PrefetchKind { SECT, REGION }

    /**
     * Runs the task on the chosen prefetch lane once per key; returns false if the
     * key was already submitted. Failures are logged and not rethrown.
     */
    public static boolean prefetch(Object key, PrefetchKind kind, Runnable task) {
        // The key is claimed before the task runs, so a failed or pending task is not resubmitted
        // for the same key.
        if (!PREFETCHED.add(key)) return false;
        if (PREFETCHED.size() > PREFETCH_KEYS_CAP) {
            // Clearing at the cap forgets every earlier key, so those keys may be submitted again.
            PREFETCHED.clear();
            PREFETCHED.add(key);
        }
        PREFETCH_SUBMITTED.increment();
        (kind == PrefetchKind.SECT ? PREFETCH_SECT : PREFETCH_REGION).execute(() -> {
            // Only RuntimeExceptions are caught here. An Error escapes to the thread's uncaught
            // handler, which logs it.
            try {
                task.run();
            } catch (RuntimeException e) {
                // a failed warm is computed later by the worldgen lane
                TeldavoCultivationMod.LOGGER.warn(
                        "Worldgen prefetch {} failed; the worldgen lane will compute it", key, e);
            }
        });
        return true;
    }

    // ---- observability & lifecycle ----

    public static void resetPrefetchKeysForGameTest() {
        PREFETCHED.clear();
    }

    /** {@code [0]} prefetch submissions, {@code [1]} parallel jobs. */
    public static long[] statsForGameTest() {
        return new long[]{PREFETCH_SUBMITTED.sum(), PARALLEL_JOBS.sum()};
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        ((ThreadPoolExecutor) PREFETCH_SECT).getQueue().clear();
        ((ThreadPoolExecutor) PREFETCH_REGION).getQueue().clear();
        PREFETCHED.clear();
        WorldgenHeights.clear();
    }
}
