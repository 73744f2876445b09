/*
 * Keeps at most one static Session, which holds the output directory, the event trail, server and
 * client stall watchdogs and a rolling stack log. start builds and publishes it, writes the
 * manifest, prunes old sessions and launches a low-priority daemon that pumps the watchdogs every
 * 250 ms. stop unpublishes it, stops the daemon and stack admission, then drains asynchronous
 * writes and logs any lost lines. Game hooks supply heartbeats, trail notes, errors and slow-tick
 * reports. Each pump writes stall captures and samples the server stack during an unfinished slow
 * tick, handing that sample through a buffer to recordSlowTick for the same tick.
 */
package com.teldavo.cultivation.diagnostics;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.util.ModThreads;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;

/**
 * Orchestrates the hang investigator. Owns the current {@link Session}.
 *
 * <p>Every entry point ({@link #note}, {@link #recordSlowTick}, the watchdog pump) reads the session
 * volatile and returns immediately when it is {@code null}. {@link #start} only creates anything when
 * {@code enabled}. So diagnostics that are off cost one null check, and diagnostics that are on fail soft.
 */
public final class Diagnostics {

    /**
     * Files inside each session directory: the manifest is written once by start, errors are
     * appended by noteError and slow-tick lines are queued by recordSlowTick.
     */
    public static final String MANIFEST_FILE = "manifest.txt";
    public static final String ERRORS_FILE = "errors.log";
    public static final String SLOW_TICKS_FILE = "slow-ticks.log";
    public static final String SLOW_TICK_STACKS_FILE = "slow-tick-stacks.log";

    /**
     * Second-resolution local time that names each session directory.
     */
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");
    /**
     * Stalls and slow ticks are checked at this granularity, so a slow-tick sample is taken at the
     * earliest about one poll after the threshold passes.
     */
    private static final long WATCHDOG_POLL_MILLIS = 250L;

    /** True while a session is open. */
    private static final AtomicBoolean ACTIVE = new AtomicBoolean();
    /**
     * Written only by the synchronized start and stop; each hook reads it once into a local, so
     * one call works on a single session even if stop runs concurrently.
     */
    private static volatile Session session;
    /**
     * Global rather than per session, so a pause set before stop still holds after the next start.
     */
    private static volatile boolean paused;

    private Diagnostics() {
    }

    public static boolean isActive() {
        // start sets this before it assigns the session, so it can briefly be true while
        // sessionDirectory still returns null.
        return ACTIVE.get();
    }

    /** The current session directory, or {@code null} when diagnostics are off. */
    public static @Nullable Path sessionDirectory() {
        Session current = session;
        return current == null ? null : current.directory;
    }

    /** Open a session if enabled. Safe to call when already active; safe to call with bad inputs. */
    public static synchronized void start(Path gameDir, Settings settings, String manifestBody) {
        // Null inputs or disabled settings leave diagnostics off.
        if (gameDir == null || settings == null || !settings.enabled()) {
            return;
        }
        // A second start while a session is open returns here and leaves that session untouched.
        if (!ACTIVE.compareAndSet(false, true)) {
            return;
        }
        try {
            Path root = DiagnosticsPaths.root(gameDir);
            Path directory = DiagnosticsPaths.sessionDir(root, LocalDateTime.now().format(STAMP));
            Session opened = new Session(
                    directory,
                    settings,
                    new EventTrail(settings.eventTrailSize()),
                    new StallWatchdog(
                            StallWatchdog.Side.SERVER,
                            System::nanoTime,
                            settings.stallThresholdNanos(),
                            settings.repeatIntervalNanos(),
                            settings.maxCaptures()),
                    new StallWatchdog(
                            StallWatchdog.Side.CLIENT,
                            System::nanoTime,
                            settings.stallThresholdNanos(),
                            settings.repeatIntervalNanos(),
                            settings.maxCaptures()));
            // Published before the manifest, pruning and watchdog steps, so hooks can record
            // events during the rest of setup; if a later step throws, the catch unpublishes it.
            session = opened;
            DiagnosticsPaths.writeDocument(
                    directory.resolve(MANIFEST_FILE),
                    manifestBody + RollingStackLog.manifestPolicy());
            DiagnosticsPaths.pruneSessions(root, settings.keptSessions(), directory);
            DiagnosticsPaths.pruneStackSegmentsAsync(opened.fullStacks);
            // Starts last, so the daemon runs only when every earlier step succeeded.
            opened.startWatchdog();
            TeldavoCultivationMod.LOGGER.info("[DIAG] Diagnostics session open at {}", directory);
        } catch (RuntimeException exception) {
            // Diagnostics failing to start is never allowed to block the game.
            ACTIVE.set(false);
            // Clearing the session after a failed start sends every hook back to its null-check
            // return.
            session = null;
            TeldavoCultivationMod.LOGGER.warn("[DIAG] Diagnostics failed to start", exception);
        }
    }

    /** Close the session. Safe to call when already closed. */
    public static synchronized void stop() {
        Session current = session;
        // Unpublished first so hooks return immediately while the watchdog and writes wind down.
        session = null;
        ACTIVE.set(false);
        if (current != null) {
            current.stopWatchdog();
        }
        // Waits up to 2 s for queued writes before reading the loss counters, which are logged
        // only when non-zero.
        DiagnosticsPaths.drainAsyncWrites(2000L);
        long lost = DiagnosticsPaths.asyncDroppedLines();
        if (lost > 0L) {
            TeldavoCultivationMod.LOGGER.warn(
                    "[DIAG] {} diagnostics lines were dropped because the writer queue was full",
                    lost);
        }
        long failed = DiagnosticsPaths.asyncFailedLines();
        if (failed > 0L) {
            TeldavoCultivationMod.LOGGER.warn(
                    "[DIAG] {} queued diagnostics lines failed to write; queued stack references may be unavailable",
                    failed);
        }
    }

    // ---- event taps (can't NPE) ----------------------------------------------------------------
    public static void note(String category, String message) {
        Session current = session;
        if (current == null) {
            return;
        }
        try {
            // gameTime holds the latest server heartbeat value, so notes from any thread carry the
            // server's game time.
            current.trail.add(current.gameTime, category, message);
        } catch (RuntimeException ignored) {
            // a diagnostic hook must never disturb gameplay
        }
    }

    /** Lazy overload: never build the message string unless diagnostics are actually on. */
    public static void note(String category, Supplier<String> message) {
        Session current = session;
        // A null supplier is ignored, and because get runs inside the try, an exception from the
        // supplier is swallowed like a trail failure.
        if (current == null || message == null) {
            return;
        }
        try {
            current.trail.add(current.gameTime, category, message.get());
        } catch (RuntimeException ignored) {
            // a diagnostic hook must never disturb gameplay
        }
    }

    public static void noteError(String where, @Nullable Throwable throwable) {
        Session current = session;
        if (current == null) {
            return;
        }
        // Routed through note, so the error also shows up in the event trail that stall captures
        // include.
        note("error", where);
        StringWriter rendered = new StringWriter();
        rendered.append("=== ").append(where).append(" @ ").append(LocalDateTime.now().toString()).append(" ===\n");
        if (throwable != null) {
            // Closing the PrintWriter also closes the StringWriter, which has no effect, so the
            // rendered text is still readable afterwards.
            try (PrintWriter printer = new PrintWriter(rendered)) {
                throwable.printStackTrace(printer);
            }
        }
        rendered.append('\n');
        DiagnosticsPaths.appendLine(current.directory.resolve(ERRORS_FILE), rendered.toString());
    }

    // ---- beats ---------------------------------------------------------------------------------
    public static void serverHeartbeat(long gameTime) {
        Session current = session;
        if (current == null) {
            return;
        }
        // Stored before the heartbeat so later trail entries carry the current game time.
        current.gameTime = gameTime;
        current.serverWatchdog.heartbeat();
    }

    public static void clientHeartbeat() {
        Session current = session;
        if (current != null) {
            current.clientWatchdog.heartbeat();
        }
    }

    /** While paused, the watchdog pump resumes both watchdogs instead of checking them. */
    public static void setPaused(boolean value) {
        paused = value;
    }

    public static boolean isPaused() {
        return paused;
    }

    /** Logs a completed server tick that took at least the slow-tick threshold, with any sampled stack. */
    public static void recordSlowTick(long durationMillis, String context) {
        Session current = session;
        // Ticks below the threshold return here; e.g. with slowTickMillis 50, a 49 ms tick logs
        // nothing and a 50 ms tick is logged.
        if (current == null || durationMillis < current.settings.slowTickMillis()) {
            return;
        }
        long completedTick = current.serverWatchdog.ticks();
        // Takes the sample the pump published for this tick, if any; without one the line has only
        // the timestamp, tick, duration and context.
        SlowTickStackFormatter.Sample sample = current.slowSamples.consumeForCompletedTick(completedTick);
        DiagnosticsPaths.appendLineAsync(
                current.directory.resolve(SLOW_TICKS_FILE),
                LocalDateTime.now()
                        + " tick=" + completedTick
                        + " duration=" + durationMillis + "ms"
                        + " " + context
                        + (sample == null
                        ? ""
                        : " | server_stack=" + sample.inlineStack()
                        + sample.metadata()
                        + sample.storageMetadata()));
    }

    // ---- the watchdog pump (can't NPE) ---------------------------------------------------------

    /** Runs one watchdog pass on the calling thread, for game tests. */
    public static void pumpWatchdogForGameTest() {
        Session current = session;
        if (current != null) {
            // Runs on the caller; pump is synchronized on the session, so this pass cannot overlap
            // the daemon's pass.
            current.pump();
        }
    }

    /**
     * The sampling fields are read and written only by pump, which is synchronized on the session,
     * so they need no volatile.
     */
    private static final class Session {
        private final Path directory;
        private final Settings settings;
        private final EventTrail trail;
        private final StallWatchdog serverWatchdog;
        private final StallWatchdog clientWatchdog;
        private final RollingStackLog fullStacks;
        /** Game-time stamp for the trail. */
        private volatile long gameTime;
        private volatile @Nullable Thread watchdogThread;
        /**
         * Cleared by stopWatchdog; the loop checks it after every sleep.
         */
        private volatile boolean running = true;

        private Session(Path directory, Settings settings, EventTrail trail,
                        StallWatchdog serverWatchdog, StallWatchdog clientWatchdog) {
            this.directory = directory;
            this.settings = settings;
            this.trail = trail;
            this.serverWatchdog = serverWatchdog;
            this.clientWatchdog = clientWatchdog;
            this.fullStacks = new RollingStackLog(directory);
        }

        private void startWatchdog() {
            Thread thread = ModThreads.daemon(this::watchdogLoop, "teldavo-diagnostics-watchdog");
            thread.setDaemon(true);
            thread.setPriority(Thread.MIN_PRIORITY);
            // Stored before start so stopWatchdog can interrupt the thread as soon as it is
            // running.
            this.watchdogThread = thread;
            thread.start();
        }

        private void stopWatchdog() {
            this.running = false;
            // Stack admission closes so passes still in progress queue no more full stacks.
            this.fullStacks.closeAdmission();
            Thread thread = this.watchdogThread;
            if (thread != null) {
                // The interrupt cuts the sleep short, so the thread exits without finishing its
                // 250 ms wait.
                thread.interrupt();
            }
        }

        private void watchdogLoop() {
            while (this.running) {
                try {
                    Thread.sleep(WATCHDOG_POLL_MILLIS);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    return;
                }
                this.pump();
            }
        }

        private synchronized void pump() {
            try {
                // Returning here also skips slow-tick sampling, so no stacks are taken while
                // paused.
                if (Diagnostics.paused) {
                    this.serverWatchdog.resume();
                    this.clientWatchdog.resume();
                    return;
                }
                // The server is checked before the client; a null action means nothing to write
                // for that side.
                this.handle(this.serverWatchdog.check());
                this.handle(this.clientWatchdog.check());
                this.sampleSlowServerTick();
            } catch (RuntimeException ignored) {
                // a broken diagnostic must never become a player-visible error
            } catch (Error ignored) {
                // The daemon is disposable; never take down the JVM to preserve diagnostics.
            }
        }

        private void handle(StallWatchdog.@Nullable Action action) {
            if (action == null) {
                return;
            }
            String sideId = action.side().id();
            // A resolved stall appends one recovery line to the side's stalls log; any other kind
            // writes a full capture file.
            if (action.kind() == StallWatchdog.Kind.RESOLVED) {
                DiagnosticsPaths.appendLine(
                        this.directory.resolve(sideId + "-stalls.log"),
                        LocalDateTime.now() + " stall #" + action.stallSequence()
                                + " recovered after " + action.stalledMillis() + "ms"
                                + " with " + action.captureIndex() + " capture(s)");
                return;
            }

            // One file per capture, e.g. stall 3, capture 2 is written as <side>-stall-3-2.txt.
            String name = sideId + "-stall-" + action.stallSequence() + "-" + action.captureIndex() + ".txt";
            // The trail snapshot goes into the capture, so the dump shows the events leading up to
            // the stall.
            List<EventTrail.Entry> snapshot = this.trail.snapshot();
            String context = "side=" + sideId
                    + "\nstalled_for_ms=" + action.stalledMillis()
                    + "\ncapture=" + action.captureIndex() + "/" + this.settings.maxCaptures()
                    + "\ntick_now=" + action.tick()
                    + "\ntick_when_stall_began=" + action.stalledAtTick()
                    + "\nprogress_since_stall=" + (action.madeNoProgress() ? "NONE" : "some");

            DiagnosticsPaths.writeDocument(
                    this.directory.resolve(name),
                    ThreadDumpWriter.capture(
                            "Teldavo stall capture (" + sideId + ")",
                            context,
                            snapshot));
            TeldavoCultivationMod.LOGGER.warn(
                    "[DIAG] {} stalled {}ms; wrote {}",
                    sideId, action.stalledMillis(), name);
        }

        private final SlowTickSampleBuffer slowSamples = new SlowTickSampleBuffer();
        /**
         * Starts at -1 so tick 0 can still be sampled.
         */
        private long lastSlowSampleAttemptTick = -1L;
        /**
         * Limits the rejection warning to one per session; later rejections are still passed along
         * in the sample's receipt.
         */
        private boolean reportedStackQueueRejection;

        /** Samples the server thread's stack while a tick is running past the slow-tick threshold,
         *  queues the full stack to the rolling stack log and publishes the sample for that tick. */
        private void sampleSlowServerTick() {
            long tick = this.serverWatchdog.ticks();
            long sinceMs = this.serverWatchdog.millisSinceHeartbeat();
            // The tick counter is read again after each step; a change means the slow tick
            // finished, so frames taken now would belong to a different tick and the sample is
            // dropped. E.g. with threshold 50, 60 ms since the last heartbeat and the same tick,
            // sampling goes ahead.
            if (sinceMs < this.settings.slowTickMillis() || this.serverWatchdog.ticks() != tick) {
                return;
            }
            // Sample each tick at most once.
            if (tick == this.lastSlowSampleAttemptTick) {
                return;
            }
            Thread target = this.serverWatchdog.tickThread();
            if (target == null) {
                return;
            }
            StackTraceElement[] frames = target.getStackTrace();
            // Thread.getStackTrace returns an empty array for a thread that has not started or has
            // ended. The tick and elapsed time are checked again because the stack walk itself
            // takes time.
            if (frames.length == 0 || this.serverWatchdog.ticks() != tick
                    || this.serverWatchdog.millisSinceHeartbeat() < this.settings.slowTickMillis()) {
                return;
            }
            // Marked only after the frames are confirmed valid, so a rejected attempt can retry on
            // the next pass for the same tick.
            this.lastSlowSampleAttemptTick = tick;
            SlowTickStackFormatter.Sample sample = SlowTickStackFormatter.format(tick, frames);
            RollingStackLog.Receipt receipt = DiagnosticsPaths.appendStackAsync(
                    this.fullStacks,
                    tick,
                    LocalDateTime.now() + " tick=" + (tick + 1L)
                            + " | server_stack=" + sample.completeStack()
                            + sample.metadata());
            // Any receipt status other than "queued" counts as a rejection.
            if (!receipt.status().equals("queued") && !this.reportedStackQueueRejection) {
                this.reportedStackQueueRejection = true;
                TeldavoCultivationMod.LOGGER.warn(
                        "[DIAG] Full slow-tick stack dropped at sample_tick={} reason={}; summary records retain bounded drop counts",
                        tick,
                        receipt.status());
            }
            // Attaching the receipt lets the summary line in recordSlowTick refer to where the
            // full stack went.
            sample = sample.withFullStackReceipt(receipt);
            // Publish only if the sampled tick is still the running one.
            if (this.serverWatchdog.ticks() == tick) {
                this.slowSamples.publish(sample);
            }
        }
    }

    /** Settings captured at {@link #start}. */
    public record Settings(
            boolean enabled,
            int stallThresholdMillis,
            int repeatMillis,
            int maxCaptures,
            int slowTickMillis,
            int eventTrailSize,
            int keptSessions) {

        public long stallThresholdNanos() {
            // Clamped to at least 1 ms before converting; e.g. 0 gives 1_000_000 ns and 2000 gives
            // 2_000_000_000 ns.
            return Math.max(1L, this.stallThresholdMillis) * 1_000_000L;
        }

        public long repeatIntervalNanos() {
            // Same clamp and conversion as the stall threshold, applied to the repeat interval.
            return Math.max(1L, this.repeatMillis) * 1_000_000L;
        }
    }
}
