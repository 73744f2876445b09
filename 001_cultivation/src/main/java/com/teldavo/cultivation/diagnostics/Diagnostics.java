package com.teldavo.cultivation.diagnostics;

import com.teldavo.cultivation.TeldavoCultivationMod;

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
 * Facade of the diagnostics system: an event trail, a server and a client stall
 * watchdog, and best-effort log files inside a per-session directory.
 *
 * <p>Invariants:
 * <ul>
 *   <li>Diagnostics never changes game behavior: no gameplay state is written,
 *       no network packet is sent, no tick work is performed.</li>
 *   <li>Public methods swallow their own failures and are cheap when no
 *       session is active.</li>
 *   <li>{@link #start} opens a session only when {@link Settings#enabled} is on;
 *       with the gate off the system is inert and no files are written.</li>
 *   <li>Recording the event trail is lock-free. Only start/stop are
 *       synchronized.</li>
 * </ul>
 */
public final class Diagnostics {
    /**
     * These names resolve inside the session directory. Stall captures and the per-side stall logs
     * build their names from the side id instead.
     */
    public static final String MANIFEST_FILE = "manifest.txt";
    public static final String ERRORS_FILE = "errors.log";
    public static final String SLOW_TICKS_FILE = "slow-ticks.log";

    /** Folder stamp format {@code yyyyMMdd-HHmmss}. Sorts chronologically as text. */
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");
    /** Watchdog poll granularity. Detection latency is bounded by this. */
    private static final long WATCHDOG_POLL_MILLIS = 1_000L;

    /**
     * start claims this flag with compare-and-set before the session exists, so a second start is
     * refused even while the first is still opening. Hot-path callers read it without locking.
     */
    private static final AtomicBoolean ACTIVE = new AtomicBoolean();
    /**
     * Every reader copies this field to a local once and uses only that copy, so a concurrent stop
     * cannot turn it null partway through a call.
     */
    private static volatile Session session;

    private Diagnostics() {
    }

    /** Startup configuration for a diagnostics session. */
    public record Settings(
            boolean enabled,
            int stallThresholdMillis,
            int repeatMillis,
            int maxCaptures,
            int slowTickMillis,
            int eventTrailSize,
            int keptSessions) {
        /**
         * Zero or negative settings are raised to 1 ms so the watchdog never gets a zero
         * threshold; the default 10_000 ms becomes 10_000_000_000 ns.
         */
        public long stallThresholdNanos() {
            return Math.max(1L, stallThresholdMillis) * 1_000_000L;
        }

        public long repeatIntervalNanos() {
            return Math.max(1L, repeatMillis) * 1_000_000L;
        }
    }

    public static boolean isActive() {
        return ACTIVE.get();
    }

    /** The current session directory; {@code null} when the system is inert. */
    @Nullable
    public static Path sessionDirectory() {
        Session current = session;
        return current == null ? null : current.directory;
    }

    /**
     * Opens a session, writes its manifest, prunes old session directories and
     * starts the watchdog. No-op when {@code settings.enabled()} is off or when
     * another session is already open; a session that fails to open tears itself
     * down and leaves diagnostics inert instead of throwing.
     */
    public static synchronized void start(Path gameDir, Settings settings, String manifestBody) {
        // A null game directory or null settings is treated like a disabled gate, not as an error.
        if (gameDir == null || settings == null || !settings.enabled()) {
            return;
        }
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
                    new StallWatchdog(StallWatchdog.Side.SERVER, System::nanoTime,
                            settings.stallThresholdNanos(), settings.repeatIntervalNanos(),
                            settings.maxCaptures()),
                    new StallWatchdog(StallWatchdog.Side.CLIENT, System::nanoTime,
                            settings.stallThresholdNanos(), settings.repeatIntervalNanos(),
                            settings.maxCaptures()));
            // The session is published before the manifest, pruning and watchdog steps, so events
            // noted during the rest of startup already reach the trail.
            session = opened;
            DiagnosticsPaths.writeDocument(directory.resolve(MANIFEST_FILE), manifestBody);
            // The manifest write above has already created this directory, so it counts toward
            // keptSessions. Passing it as protected keeps pruning from removing the session just
            // opened.
            DiagnosticsPaths.pruneSessions(root, settings.keptSessions(), directory);
            opened.startWatchdog();
            TeldavoCultivationMod.LOGGER.info("[DIAG] Diagnostics session open at {}", directory);
        } catch (RuntimeException exception) {
            // Both the flag and the field are reset so a later start can open a fresh session.
            ACTIVE.set(false);
            session = null;
            TeldavoCultivationMod.LOGGER.warn("[DIAG] Diagnostics failed to start", exception);
        }
    }

    /** Closes the active session (if any) and stops the watchdog. */
    public static synchronized void stop() {
        // The field is cleared first so that note and heartbeat calls become no-ops at once. The
        // method is a no-op when no session is open.
        Session current = session;
        session = null;
        ACTIVE.set(false);
        if (current != null) {
            current.stopWatchdog();
        }
    }

    // ---------------------------------------------------------------------
    // Event trail
    // ---------------------------------------------------------------------

    /** Records one event into the in-memory trail. Near-free when inert. */
    public static void note(String category, String message) {
        Session current = session;
        if (current == null) {
            return;
        }
        try {
            // Events carry the game time of the last server heartbeat, which is 0 until the first
            // heartbeat arrives.
            current.trail.add(current.gameTime, category, message);
        } catch (RuntimeException ignored) {
            // Diagnostics never throws into the caller.
        }
    }

    /**
     * Records one event whose message is built lazily, so that no string work
     * happens while diagnostics is inert.
     */
    public static void note(String category, Supplier<String> message) {
        // The supplier runs only once a session is open, and its exceptions are swallowed like
        // those of the trail.
        Session current = session;
        if (current == null || message == null) {
            return;
        }
        try {
            current.trail.add(current.gameTime, category, message.get());
        } catch (RuntimeException ignored) {
            // Diagnostics never throws into the caller.
        }
    }

    /** Appends a throwable caught by a risky path to {@code errors.log} and notes it in the trail. */
    public static void noteError(String where, @Nullable Throwable throwable) {
        Session current = session;
        if (current == null) {
            return;
        }
        // The trail gets only the location. The stack trace goes to errors.log.
        note("error", where);
        StringWriter rendered = new StringWriter();
        rendered.append("=== ").append(where).append(" @ ")
                .append(LocalDateTime.now().toString()).append(" ===\n");
        // A null throwable still writes the header, so the call site is logged without a trace.
        if (throwable != null) {
            try (PrintWriter printer = new PrintWriter(rendered)) {
                throwable.printStackTrace(printer);
            }
        }
        rendered.append('\n');
        DiagnosticsPaths.appendLine(current.directory.resolve(ERRORS_FILE), rendered.toString());
    }

    // ---------------------------------------------------------------------
    // Watchdog inputs
    // ---------------------------------------------------------------------

    /**
     * Called from the server tick: proves the server thread is alive and stamps
     * subsequent events with the fresh game time, so the trail needs no
     * per-event time source.
     */
    public static void serverHeartbeat(long gameTime) {
        Session current = session;
        if (current == null) {
            return;
        }
        // Game time is stored before the heartbeat, so events noted after this call carry the new
        // value.
        current.gameTime = gameTime;
        current.serverWatchdog.heartbeat();
    }

    /** Client-thread heartbeat. */
    public static void clientHeartbeat() {
        Session current = session;
        if (current != null) {
            current.clientWatchdog.heartbeat();
        }
    }

    /** Appends one line to {@code slow-ticks.log} when the duration reaches the configured budget. */
    public static void recordSlowTick(long durationMillis, String context) {
        Session current = session;
        // A duration equal to slowTickMillis is logged. With the default of 500, a 500 ms tick is
        // written and a 499 ms tick is not.
        if (current == null || durationMillis < current.settings.slowTickMillis()) {
            return;
        }
        DiagnosticsPaths.appendLine(
                current.directory.resolve(SLOW_TICKS_FILE),
                LocalDateTime.now() + " tick=" + current.serverWatchdog.ticks()
                        + " duration=" + durationMillis + "ms " + context);
    }

    /** Runs exactly one watchdog poll on the calling thread. */
    public static void pumpWatchdogForGameTest() {
        Session current = session;
        if (current != null) {
            // This runs on the caller's thread and can overlap a poll by the background loop.
            current.pump();
        }
    }

    /** One open diagnostics session. */
    private static final class Session {
        private final Path directory;
        private final Settings settings;
        private final EventTrail trail;
        private final StallWatchdog serverWatchdog;
        private final StallWatchdog clientWatchdog;
        /** Game time of the most recent server tick; written by the server thread only. */
        private volatile long gameTime;
        @Nullable
        private volatile Thread watchdogThread;
        private volatile boolean running = true;

        private Session(Path directory, Settings settings, EventTrail trail,
                        StallWatchdog serverWatchdog, StallWatchdog clientWatchdog) {
            this.directory = directory;
            this.settings = settings;
            this.trail = trail;
            this.serverWatchdog = serverWatchdog;
            this.clientWatchdog = clientWatchdog;
        }

        private void startWatchdog() {
            // The loop is bound to this session, so a thread left from a stopped session never
            // writes into a newer one.
            Thread thread = new Thread(this::watchdogLoop, "teldavo-diagnostics-watchdog");
            // As a daemon thread it cannot keep the JVM alive, and minimum priority keeps polling
            // out of the game threads' way.
            thread.setDaemon(true);
            thread.setPriority(Thread.MIN_PRIORITY);
            this.watchdogThread = thread;
            thread.start();
        }

        private void stopWatchdog() {
            // running is cleared before the interrupt, so a poll already in progress exits at the
            // next loop check. stop does not wait for the thread to end.
            this.running = false;
            Thread thread = this.watchdogThread;
            if (thread != null) {
                thread.interrupt();
            }
        }

        private void watchdogLoop() {
            while (running) {
                try {
                    // Sleeping first means the first check happens one poll interval after start.
                    Thread.sleep(WATCHDOG_POLL_MILLIS);
                } catch (InterruptedException interrupted) {
                    // The interrupt flag is restored before the thread exits.
                    Thread.currentThread().interrupt();
                    return;
                }
                pump();
            }
        }

        private void pump() {
            try {
                // Both sides share one try block, so a failure on the server side skips the client
                // check for that poll only.
                handle(serverWatchdog.check());
                handle(clientWatchdog.check());
            } catch (RuntimeException | Error ignored) {
                // The watchdog must survive whatever it observes.
            }
        }

        private void handle(@Nullable StallWatchdog.Action action) {
            if (action == null) {
                return;
            }
            String sideId = action.side().id();
            // A RESOLVED action appends one summary line to the side's stalls log and writes no
            // thread dump.
            if (action.kind() == StallWatchdog.Kind.RESOLVED) {
                DiagnosticsPaths.appendLine(
                        directory.resolve(sideId + "-stalls.log"),
                        LocalDateTime.now() + " stall #" + action.stallSequence()
                                + " recovered after " + action.stalledMillis()
                                + "ms with " + action.captureIndex() + " capture(s)");
                return;
            }
            // The name includes the stall sequence and capture index, so repeated captures of one
            // stall never overwrite each other.
            String name = sideId + "-stall-" + action.stallSequence() + "-" + action.captureIndex() + ".txt";
            // The snapshot takes no lock, so a capture still completes while the stalled thread
            // holds locks.
            List<EventTrail.Entry> snapshot = trail.snapshot();
            String context = "side=" + sideId
                    + "\nstalled_for_ms=" + action.stalledMillis()
                    + "\ncapture=" + action.captureIndex() + "/" + settings.maxCaptures()
                    + "\ntick_now=" + action.tick()
                    + "\ntick_when_stall_began=" + action.stalledAtTick()
                    + "\nprogress_since_stall=" + (action.madeNoProgress() ? "NONE" : "some");
            DiagnosticsPaths.writeDocument(
                    directory.resolve(name),
                    ThreadDumpWriter.capture("Teldavo stall capture (" + sideId + ")", context, snapshot));
            TeldavoCultivationMod.LOGGER.warn("[DIAG] {} stalled {}ms; wrote {}",
                    sideId, action.stalledMillis(), name);
        }
    }
}
