/*
 * Runs in-server game tests that exercise the diagnostics code directly, with no session of its
 * own. The event trail, the stall watchdog and session pruning are driven with fixed inputs and an
 * injected clock, so each outcome can be traced by hand. The chunk ticket census and thread dump
 * capture run against the live level. The unload recorder's frame classifiers are checked on fixed
 * class and method names. Every test shares one batch, and the census test leaves a ticket in
 * place that the after-batch hook removes using two static fields.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.diagnostics.ChunkTicketCensus;
import com.teldavo.cultivation.diagnostics.Diagnostics;
import com.teldavo.cultivation.diagnostics.DiagnosticsPaths;
import com.teldavo.cultivation.diagnostics.EventTrail;
import com.teldavo.cultivation.diagnostics.StallWatchdog;
import com.teldavo.cultivation.diagnostics.ThreadDumpWriter;
import com.teldavo.cultivation.event.DifuUnloadDiagnostics;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.AfterBatch;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * In-server checks for the {@code com.teldavo.cultivation.diagnostics} package itself.
 *
 * <p>Timing-dependent logic is driven through an injected clock, so these tests never sleep
 * and never depend on how fast the testing machine is.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class DiagnosticsGameTests {

    /**
     * Every test and the after-batch cleanup name this batch, so the cleanup runs only once the
     * census test's batch is done; renaming it in one place alone would detach the cleanup.
     */
    private static final String BATCH = "diagnosticsBatch";
    /**
     * Structure template shared by every test here; the tests only need a level and a position to
     * work from, not anything particular in the structure.
     */
    private static final String TEMPLATE = "sect_cleanup_empty";

    /**
     * The chunk of the ticket the census test placed, removed again after the batch.
     */
    private static ChunkPos censusProbeChunk;

    /**
     * Level the census probe ticket was placed in. It is kept together with the chunk so the
     * cleanup removes the ticket from the same level, even if the batch hands it a different one.
     */
    private static ServerLevel censusProbeLevel;

    /**
     * Holds only static test methods and is never instantiated.
     */
    private DiagnosticsGameTests() {
    }

    /**
     * The event trail must hold its bound, drop the oldest entries as new ones arrive, and
     * preserve insertion order.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 60)
    public static void eventTrailKeepsNewestEntriesInOrderWithinItsBound(GameTestHelper helper) {
        // A bound of 16 keeps the overrun below to 48 offers, so the expected window can be worked
        // out by hand.
        EventTrail trail = new EventTrail(16);
        int capacity = trail.capacity();
        helper.m_246336_(capacity == 16 && trail.snapshot().isEmpty(),
                "A fresh trail must honour its bound and start empty");

        // Offers three times the capacity, so two full windows have to be evicted. With capacity
        // 16, entries 0 to 47 go in and only 32 to 47 may remain.
        for (int i = 0; i < capacity * 3; i++) {
            trail.add(i, "test", "entry-" + i);
        }
        // The snapshot is taken once and then checked, so every check below looks at the same view
        // of the trail.
        List<EventTrail.Entry> snapshot = trail.snapshot();
        // The retained size stays at 16 while the recorded count must reach 48, which shows that
        // evicted entries are still counted.
        helper.m_246336_(snapshot.size() == capacity && trail.recorded() == capacity * 3L,
                "An overrun trail must retain exactly its capacity while counting every offer");

        // Entries were added with ascending first arguments, so surviving entries must keep
        // strictly increasing sequences from index 0 upward.
        boolean ascending = true;
        for (int i = 1; i < snapshot.size(); i++) {
            ascending &= snapshot.get(i).sequence() > snapshot.get(i - 1).sequence();
        }
        // With capacity 16 the newest message must be "entry-47" (3 × 16 − 1) and the oldest
        // "entry-32" (2 × 16): the first two windows were dropped.
        EventTrail.Entry newest = snapshot.get(snapshot.size() - 1);
        EventTrail.Entry oldest = snapshot.get(0);
        helper.m_246336_(ascending
                        && newest.message().equals("entry-" + (capacity * 3 - 1))
                        && oldest.message().equals("entry-" + (capacity * 2)),
                "The surviving window must be the newest entries, oldest first");

        // Clearing must reset both the entries and the recorded counter; the check looks at both
        // after this call.
        trail.clear();
        helper.m_246336_(trail.snapshot().isEmpty() && trail.recorded() == 0L,
                "Clearing must drop every entry and reset the counter");
        helper.m_177412_();
    }

    /**
     * A side that has not ticked yet must not be reported as frozen.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 60)
    public static void stallWatchdogNeverReportsASideThatHasNeverTicked(GameTestHelper helper) {
        // Manual clock that the watchdog reads through clock::get. The test moves time only by
        // addAndGet, so no real waiting takes place.
        AtomicLong clock = new AtomicLong();
        // Threshold in the clock's units, nanoseconds as the messages state, so ten seconds.
        long threshold = 10_000_000_000L;
        // Built with a 5-second repeat interval and a cap of 3 captures, but no heartbeat is given
        // before the clock jumps.
        StallWatchdog neverBeaten = new StallWatchdog(
                StallWatchdog.Side.CLIENT, clock::get, threshold, 5_000_000_000L, 3);

        // Moves the clock 100 thresholds ahead with no heartbeat at all. A watchdog that measured
        // from zero would fire here, and it must not.
        clock.addAndGet(threshold * 100L);
        helper.m_246336_(neverBeaten.check() == null && !neverBeaten.isStalled(),
                "A side that never ticked must never be reported as stalled");

        // The first heartbeat arms the watchdog. One nanosecond past the threshold after it, a
        // CAPTURE is expected.
        neverBeaten.heartbeat();
        clock.addAndGet(threshold + 1L);
        StallWatchdog.Action capture = neverBeaten.check();
        helper.m_246336_(capture != null && capture.kind() == StallWatchdog.Kind.CAPTURE,
                "Once a side has ticked at least once it must be watched normally");
        helper.m_177412_();
    }

    /**
     * The first capture fires at the threshold, repeats at the interval, stops at the cap,
     * and a later heartbeat reports the recovery with the measured length of the stall.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 60)
    public static void stallWatchdogCapturesRepeatedlyThenStopsAndReportsRecovery(GameTestHelper helper) {
        // Timeline traced below: heartbeat at 0, quiet at threshold − 1, capture 1 at threshold +
        // 1, capture 2 one repeat later, capture 3 two repeats later, nothing after three repeats
        // because the cap is 3.
        AtomicLong clock = new AtomicLong();
        long threshold = 10_000_000_000L;
        long repeat = 5_000_000_000L;
        // The cap of 3 given here is what stops the fourth capture further down.
        StallWatchdog watchdog = new StallWatchdog(StallWatchdog.Side.SERVER, clock::get, threshold, repeat, 3);
        // Starts the measured stall at clock zero; without it the watchdog would stay unarmed and
        // never report, as the previous test shows.
        watchdog.heartbeat();

        // One nanosecond short of the threshold must still count as healthy, which pins down the
        // exact boundary.
        clock.addAndGet(threshold - 1L);
        helper.m_246336_(watchdog.check() == null && !watchdog.isStalled(),
                "A side must not be called stalled one nanosecond before its threshold");

        // Brings the clock to threshold + 1, just past the boundary.
        clock.addAndGet(2L);
        StallWatchdog.Action first = watchdog.check();
        helper.m_246336_(first != null && first.kind() == StallWatchdog.Kind.CAPTURE
                        && first.captureIndex() == 1 && first.madeNoProgress() && watchdog.isStalled(),
                "Crossing the threshold must produce the first capture and prove no tick progress");
        // An immediate second check at the same clock reading must stay quiet; captures are spaced
        // by the repeat interval, not by how often check is called.
        helper.m_246336_(watchdog.check() == null,
                "An ongoing stall must not spam a capture on every watchdog pass");

        // Each step adds exactly one repeat interval, so the three checks fall at threshold + 1
        // plus 5, 10 and 15 seconds.
        clock.addAndGet(repeat);
        StallWatchdog.Action second = watchdog.check();
        clock.addAndGet(repeat);
        StallWatchdog.Action third = watchdog.check();
        clock.addAndGet(repeat);
        StallWatchdog.Action beyondCap = watchdog.check();
        helper.m_246336_(second != null && second.captureIndex() == 2
                        && third != null && third.captureIndex() == 3
                        && beyondCap == null,
                "Repeated captures must continue up to the cap and then stop writing");

        // A heartbeat during the stall ends it. The next check must report RESOLVED, carrying the
        // last capture index (3) and a positive stall length.
        watchdog.heartbeat();
        StallWatchdog.Action resolved = watchdog.check();
        helper.m_246336_(resolved != null && resolved.kind() == StallWatchdog.Kind.RESOLVED
                        && resolved.captureIndex() == 3
                        && resolved.stalledMillis() > 0L
                        && !watchdog.isStalled(),
                "A resumed tick must close the stall and report how long it lasted");
        // The recovery is reported once; a further check with no new stall must return null.
        helper.m_246336_(watchdog.check() == null,
                "A closed stall must not keep reporting recovery");
        helper.m_177412_();
    }

    /**
     * Pruning must bring the folder down to the cap, delete the oldest sessions and nothing
     * newer, and never touch the active session no matter how old its name looks. Diagnostic
     * files must also round-trip as UTF-8.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 80)
    public static void sessionPruningKeepsNewestAndNeverDeletesTheActiveFolder(GameTestHelper helper) {
        // Private temporary root, so pruning can never reach real diagnostic sessions.
        Path root;
        try {
            root = Files.createTempDirectory("teldavo-diagnostics-prune");
        } catch (IOException exception) {
            // Without a root the test cannot run at all, so it fails with the cause attached
            // instead of passing on nothing.
            throw new IllegalStateException("Pruning fixture needs a temporary root", exception);
        }
        try {
            // Builds six sessions whose names differ only in the digit for day, so their names
            // sort in creation order; each gets one manifest file so it is a real, non-empty
            // folder.
            for (int day = 1; day <= 6; day++) {
                Path session = DiagnosticsPaths.sessionDir(root, "2026010" + day + "-000000");
                DiagnosticsPaths.writeDocument(session.resolve("manifest.txt"), "session " + day);
            }
            // The active session is the day-1 folder, the oldest by name, so a pruner that only
            // sorted by name would delete it first.
            Path active = DiagnosticsPaths.sessionDir(root, "20260101-000000");
            helper.m_246336_(Files.isDirectory(active),
                    "The oldest folder is the deliberate protected fixture");

            // Cap of 3 over six sessions with day 1 protected: days 2, 3 and 4 must go and 1, 5
            // and 6 remain, so 3 removed and 3 left.
            int removed = DiagnosticsPaths.pruneSessions(root, 3, active);
            // Counted before the UTF-8 file below is written into the root; swapping the order
            // would make the count 4.
            long remaining = countChildren(root);
            helper.m_246336_(removed == 3 && remaining == 3 && Files.isDirectory(active),
                    "Pruning must bring the folder down to the cap and never delete the active one "
                            + "[removed=" + removed + ", remaining=" + remaining + "]");
            // Checks the newest pair survives and the oldest unprotected ones are gone, for the
            // trace above.
            helper.m_246336_(Files.isDirectory(DiagnosticsPaths.sessionDir(root, "20260106-000000"))
                            && Files.isDirectory(DiagnosticsPaths.sessionDir(root, "20260105-000000"))
                            && !Files.isDirectory(DiagnosticsPaths.sessionDir(root, "20260102-000000"))
                            && !Files.isDirectory(DiagnosticsPaths.sessionDir(root, "20260104-000000")),
                    "The newest sessions must survive and every older unprotected one must not");

            // Written into the same temporary root so the finally block removes it along with the
            // sessions.
            Path utf8 = root.resolve("encoding.txt");
            // Non-ASCII text chosen so a write or read in a platform default charset other than
            // UTF-8 would not compare equal.
            DiagnosticsPaths.writeDocument(utf8, "\u5b97\u9580 \u4e94\u5dbd \u5730\u5e9c");
            helper.m_246336_(readUtf8(utf8).equals("\u5b97\u9580 \u4e94\u5dbd \u5730\u5e9c"),
                    "Diagnostic files must round-trip as UTF-8 regardless of platform encoding");
            helper.m_177412_();
        } finally {
            // Runs even when a check throws, so a failing run still leaves no temporary folders
            // behind.
            DiagnosticsPaths.deleteRecursivelyForGameTest(root);
        }
    }

    /**
     * A capture must carry the deadlock verdict, thread stacks and the action trail, and the
     * verdict must be an explicit statement rather than an empty section. On a healthy JVM
     * "no deadlock" is the expected reading.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 80)
    public static void captureCarriesDeadlockVerdictThreadsAndTheEventTrail(GameTestHelper helper) {
        // A small trail with two known entries whose messages can be searched for in the rendered
        // report.
        EventTrail trail = new EventTrail(16);
        trail.add(41L, "dimension", "player moved overworld -> difu");
        trail.add(42L, "level", "level loaded teldavo_cultivation:difu");

        // The second argument is a multi-line context block that must appear in the report as
        // given.
        String report = ThreadDumpWriter.capture("unit capture",
                "side=server\nstalled_for_ms=12345", trail.snapshot());

        // Checks the title line and each section header, so a capture that skipped a section fails
        // here.
        helper.m_246336_(report.contains("=== unit capture ===")
                        && report.contains("stalled_for_ms=12345")
                        && report.contains("--- deadlock verdict ---")
                        && report.contains("--- memory ---")
                        && report.contains("--- all threads ---"),
                "A capture must carry its title, context and every mandatory section");
        // An explicit no-deadlock line is required, because an empty verdict section cannot be
        // told apart from a failed deadlock check.
        helper.m_246336_(report.contains("NO JVM-DETECTED DEADLOCK"),
                "A healthy JVM must be reported as having no deadlock rather than staying silent");
        // Order is checked with indexOf: the entry with sequence 41 must be rendered before the
        // one with 42.
        helper.m_246336_(report.contains("player moved overworld -> difu")
                        && report.contains("level loaded teldavo_cultivation:difu")
                        && report.indexOf("player moved") < report.indexOf("level loaded"),
                "The recent action trail must be embedded oldest-first inside the capture");
        // Accepts either a quoted server thread header or a tab-indented "at" line, the standard
        // Java stack frame format, as proof that real stacks were written.
        helper.m_246336_(report.contains("\"Server thread\"") || report.contains("\tat "),
                "A capture must contain real thread stacks, not just headers");
        helper.m_177412_();
    }

    /**
     * Every reflective handle the chunk ticket census needs must resolve on this runtime.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 60)
    public static void ticketCensusHandlesResolveOnThisRuntime(GameTestHelper helper) {
        // The unavailable reason is added to the message so a failure says which handle did not
        // resolve.
        helper.m_246336_(ChunkTicketCensus.available(),
                "Every reflective handle of the chunk ticket census must resolve: "
                        + ChunkTicketCensus.unavailableReason());
        helper.m_177412_();
    }

    /**
     * A census requested from a thread other than the server thread must be refused with an
     * {@link IllegalStateException}.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 80)
    public static void ticketCensusRefusesToRunOffTheServerThread(GameTestHelper helper) {
        // The worker's failure is handed back to the test thread through this reference; it stays
        // null if the census returned normally or the worker never finished.
        AtomicReference<Throwable> thrown = new AtomicReference<>();
        // Runs the census on a fresh thread, which is not the server thread, so the census must
        // refuse it.
        Thread worker = new Thread(() -> {
            try {
                ChunkTicketCensus.census(helper.m_177100_());
            } catch (Throwable throwable) {
                thrown.set(throwable);
            }
        }, "teldavo-census-offthread-test");
        // A daemon thread cannot keep the JVM alive if the census blocks instead of throwing.
        worker.setDaemon(true);
        worker.start();
        try {
            // Waits at most five seconds. On timeout the reference is still null and the check
            // below fails, reporting "got null".
            worker.join(5000L);
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag instead of swallowing it, so the interruption stays
            // visible to the caller.
            Thread.currentThread().interrupt();
        }
        helper.m_246336_(thrown.get() instanceof IllegalStateException,
                "A census requested off the server thread must be refused, got " + thrown.get());
        helper.m_177412_();
    }

    /**
     * Against the live table: a freshly added ticket is counted under its {@link TicketType}
     * with the level it was placed at, a just-added entry shows up as recent, and the
     * per-type breakdown agrees with the scalar totals.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 80)
    public static void ticketCensusSeesAKnownTicketByTypeAndLevel(GameTestHelper helper) {
        // This test runs on the server thread, so the census is allowed here, unlike in the
        // previous test.
        ServerLevel level = helper.m_177100_();
        // Turns a position inside the test structure into its chunk, so the probe ticket lands on
        // a chunk the test area already covers.
        ChunkPos probeChunk = new ChunkPos(helper.m_177449_(new BlockPos(1, 1, 1)));
        // Stored before the ticket is placed, so the after-batch cleanup can find it even if a
        // check below fails partway through.
        censusProbeLevel = level;
        censusProbeChunk = probeChunk;
        BlockPos probePos = probeChunk.m_45615_();

        // Places a ticket at distance 0 on the probe chunk. With distance 0 the census is expected
        // to report level 33, the value checked below.
        level.m_7726_().m_8387_(TicketType.f_9447_, probeChunk, 0, probePos);

        ChunkTicketCensus.Snapshot snapshot = ChunkTicketCensus.census(level);
        // Scans every type entry for the one whose name equals the ticket type's toString; if
        // several matched, the last one would be kept.
        ChunkTicketCensus.TypeCount portal = null;
        for (ChunkTicketCensus.TypeCount type : snapshot.byType()) {
            if (type.type().equals(TicketType.f_9447_.toString())) {
                portal = type;
            }
        }
        helper.m_246336_(snapshot.ticketsAvailable() && !snapshot.truncated(),
                "The ticket table must be readable on this runtime");
        // Uses a min/max range that includes 33 instead of equality, since other tickets of the
        // same type may already be in the table.
        helper.m_246336_(portal != null && portal.count() >= 1
                        && portal.minLevel() <= 33 && portal.maxLevel() >= 33
                        && portal.recentShort() >= 1,
                "A freshly added PORTAL distance-0 ticket must be counted at level 33 as a recent add, got "
                        + ChunkTicketCensus.describe(snapshot));
        // Checks the census's own arithmetic: holders split into promisedFull and genRing,
        // promisedFull into fullNow and pendingFull, and ticking counts nest inside full. The type
        // lookup must also return the same object found in the loop.
        helper.m_246336_(snapshot.promisedFull() + snapshot.genRing() == snapshot.holders()
                        && snapshot.fullNow() + snapshot.pendingFull() == snapshot.promisedFull()
                        && snapshot.fullNow() >= snapshot.tickingNow()
                        && snapshot.tickingNow() >= snapshot.entityTickingNow()
                        && snapshot.recentAvailable()
                        && snapshot.typeCount(TicketType.f_9447_.toString()) == portal,
                "Holders must split into promisedFull+genRing, promisedFull into full+pendingFull, "
                        + "delivery counts must nest, got " + ChunkTicketCensus.render());
        // Identity checks: the census must have published this exact snapshot under both the level
        // and its dimension.
        helper.m_246336_(ChunkTicketCensus.latest(level) == snapshot
                        && ChunkTicketCensus.latest(snapshot.dimension()) == snapshot,
                "A census must publish itself as the level's latest snapshot");

        // Capture with no trail entries; the report must still pick up the census published above,
        // with an age line and a pre-stall disclaimer.
        String report = ThreadDumpWriter.capture("census capture", "side=server", List.of());
        helper.m_246336_(report.contains("--- chunk ticket census")
                        && report.contains("age=")
                        && report.contains("pre-stall state")
                        && report.contains(TicketType.f_9447_.toString()),
                "A stall capture must embed the latest census together with its age disclaimer");
        helper.m_177412_();
    }

    /**
     * Removes the PORTAL ticket placed by the census test once the batch has finished.
     */
    @AfterBatch(m_177036_ = BATCH)
    public static void cleanupCensusProbeTicket(ServerLevel level) {
        // Prefers the level recorded by the census test, so the ticket is removed from the level
        // it was placed in; it falls back to the batch's level only when none was recorded.
        ServerLevel target = censusProbeLevel != null ? censusProbeLevel : level;
        ChunkPos probeChunk = censusProbeChunk;
        // The statics are cleared before the removal call, so a removal that throws does not leave
        // them set for a later batch.
        censusProbeLevel = null;
        censusProbeChunk = null;
        // Nothing to remove when the census test never reached its placement step.
        if (target == null || probeChunk == null) {
            return;
        }
        // Arguments match the placement call (type, chunk, distance 0, chunk's origin position),
        // which is what lets the removal find the ticket.
        target.m_7726_().m_8438_(TicketType.f_9447_, probeChunk, 0, probeChunk.m_45615_());
    }

    /**
     * Every recording hook must be a safe no-op while no session is open, and a GameTest run
     * must not open a diagnostics session of its own.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 60)
    public static void recordingHooksStayInertAndSafeWhileNoSessionIsOpen(GameTestHelper helper) {
        // Checks first that no session exists, since the inert behaviour below only holds while
        // none is open.
        helper.m_246336_(!Diagnostics.isActive() && Diagnostics.sessionDirectory() == null,
                "A GameTest run must not open a diagnostics session of its own");

        Diagnostics.note("test", "plain message");
        // The supplier throws, so if note evaluated it while inactive the whole test would fail
        // with that exception.
        Diagnostics.note("test", () -> {
            // The supplier must not even be evaluated while inactive.
            throw new IllegalStateException("supplier must not be evaluated while inactive");
        });
        Diagnostics.noteError("test", new IllegalStateException("recorded while inactive"));
        // Heartbeats and the slow-tick record must not arm any watchdog while inactive; the pump
        // right after would expose one that did.
        Diagnostics.serverHeartbeat(1L);
        Diagnostics.clientHeartbeat();
        Diagnostics.recordSlowTick(10_000L, "context");
        Diagnostics.pumpWatchdogForGameTest();
        // Stopping with no session open must also return quietly.
        Diagnostics.stop();
        helper.m_246336_(!Diagnostics.isActive(), "Every recording hook must be a safe no-op when no session is open");
        helper.m_177412_();
    }

    /**
     * The unload black box blames the nearest business frame, so the recorder itself, its
     * inner classes, lambda proxies and event-bus wrappers must never be taken for the
     * culprit, while real mod classes stay nameable.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 60)
    public static void unloadBlackBoxNamesBusinessFramesAndSkipsItsOwnGlue(GameTestHelper helper) {
        // Full class name of the recorder itself; its nested forms and lambdas are built by
        // appending to this.
        String self = "com.teldavo.cultivation.event.DifuUnloadDiagnostics";
        // The recorder, an anonymous inner class of it, and a lambda proxy of it are all rejected.
        helper.m_246336_(!DifuUnloadDiagnostics.isSubstantiveModFrame(self)
                        && !DifuUnloadDiagnostics.isSubstantiveModFrame(self + "$1")
                        && !DifuUnloadDiagnostics.isSubstantiveModFrame(
                        "com.teldavo.cultivation.event.DifuUnloadDiagnostics$$Lambda$71/0x12ab"),
                "The recorder itself, its inner classes and its lambdas are never the culprit");
        // Lambda proxies marked by $$Lambda, and class names starting with ASMEventHandler, are
        // rejected even when they carry a real handler's name.
        helper.m_246336_(!DifuUnloadDiagnostics.isSubstantiveModFrame(
                        "com.teldavo.cultivation.event.SoulHookHandler$$Lambda$14/0x7f00")
                        && !DifuUnloadDiagnostics.isSubstantiveModFrame(
                        "com.teldavo.cultivation.ASMEventHandler_42_SoulHookHandler_onTick"),
                "Synthetic lambda proxies and event-bus wrappers name no business logic");
        helper.m_246336_(!DifuUnloadDiagnostics.isSubstantiveModFrame(
                        "com.teldavo.cultivation.event.__DifuUnloadDiagnostics_onEntityLeaveLevel_EntityLeaveLevelEvent"),
                "The recorder's own Forge event wrapper must never be named as the culprit");

        // Forge event-bus wrappers are generated as __X_y_Z classes.
        helper.m_246336_(!DifuUnloadDiagnostics.isSubstantiveModFrame(
                        "com.teldavo.cultivation.event.__SoulHookHandler_onTick_TickEvent")
                        && !DifuUnloadDiagnostics.isSubstantiveModFrame(
                        "com.teldavo.cultivation.event.__Foo_bar_BazEvent"),
                "Every Forge __X_y_Z event wrapper is bus glue, not business logic");
        // The double-underscore rule applies to the simple class name only: a name without the
        // prefix, and a package segment starting with __, are both accepted.
        helper.m_246336_(DifuUnloadDiagnostics.isSubstantiveModFrame(
                        "com.teldavo.cultivation.event.Foo_bar_BazEvent")
                        && DifuUnloadDiagnostics.isSubstantiveModFrame(
                        "com.teldavo.cultivation.__glue.RealHandler"),
                "Only the class's own simple name may trigger the event-wrapper skip rule");

        // Nested classes of real mod classes, such as a $1 suffix, must still be accepted, unlike
        // the recorder's own.
        helper.m_246336_(DifuUnloadDiagnostics.isSubstantiveModFrame(
                        "com.teldavo.cultivation.cultivation.reincarnation.ReincarnationManager")
                        && DifuUnloadDiagnostics.isSubstantiveModFrame(
                        "com.teldavo.cultivation.event.SoulHookHandler")
                        && DifuUnloadDiagnostics.isSubstantiveModFrame(
                        "com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity$1"),
                "Real mod classes, including their nested classes, must still be nameable");
        // A vanilla class and null both return false rather than throwing.
        helper.m_246336_(!DifuUnloadDiagnostics.isSubstantiveModFrame("net.minecraft.server.level.DistanceManager")
                        && !DifuUnloadDiagnostics.isSubstantiveModFrame(null),
                "Foreign frames and a missing class name must both be rejected safely");
        helper.m_177412_();
    }

    /**
     * Nesting is counted on DistanceManager frames only, and ticket-driven unloads are
     * recognised by ForgeChunkManager frames and the named vanilla ticket entry points, not
     * by ordinary chunk machinery.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 60)
    public static void unloadBlackBoxOnlyFlagsNestedOrTicketDrivenUnloads(GameTestHelper helper) {
        // Only the exact DistanceManager class counts; the neighbouring ServerChunkCache and null
        // do not.
        helper.m_246336_(DifuUnloadDiagnostics.isDistanceManagerFrame("net.minecraft.server.level.DistanceManager")
                        && !DifuUnloadDiagnostics.isDistanceManagerFrame("net.minecraft.server.level.ServerChunkCache")
                        && !DifuUnloadDiagnostics.isDistanceManagerFrame(null),
                "Nesting is counted on DistanceManager frames only");

        // The second ForgeChunkManager case uses a method name that matches nothing, showing that
        // the class alone decides.
        helper.m_246336_(DifuUnloadDiagnostics.isChunkTicketApiFrame(
                        "net.minecraftforge.common.world.ForgeChunkManager", "forceChunk")
                        && DifuUnloadDiagnostics.isChunkTicketApiFrame(
                        "net.minecraftforge.common.world.ForgeChunkManager", "m_00000_"),
                "Any ForgeChunkManager frame is a chunk-ticket frame whatever the method mapping");
        // For vanilla classes the pairing matters: each accepted method is checked against the
        // class it is named on here.
        helper.m_246336_(DifuUnloadDiagnostics.isChunkTicketApiFrame(
                        "net.minecraft.server.level.ServerChunkCache", "addRegionTicket")
                        && DifuUnloadDiagnostics.isChunkTicketApiFrame(
                        "net.minecraft.server.level.ServerLevel", "setChunkForced")
                        && DifuUnloadDiagnostics.isChunkTicketApiFrame(
                        "net.minecraft.server.level.DistanceManager", "removeRegionTicket"),
                "Named vanilla ticket entry points are recognised in dev and GameTest runs");
        // Same method name on another class (ChunkMap), other methods on accepted classes, and a
        // null class are all rejected.
        helper.m_246336_(!DifuUnloadDiagnostics.isChunkTicketApiFrame(
                        "net.minecraft.server.level.DistanceManager", "runAllUpdates")
                        && !DifuUnloadDiagnostics.isChunkTicketApiFrame(
                        "net.minecraft.server.level.ServerChunkCache", "tick")
                        && !DifuUnloadDiagnostics.isChunkTicketApiFrame(
                        "net.minecraft.server.level.ChunkMap", "addRegionTicket")
                        && !DifuUnloadDiagnostics.isChunkTicketApiFrame(null, "forceChunk"),
                "Ordinary chunk machinery must not be mistaken for a ticket mutation");
        helper.m_177412_();
    }

    /**
     * A body is reported as frozen from its fifth departure on, and after that only on its
     * backoff interval.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 60)
    public static void unloadBlackBoxStillReportsSingleFrameFrozenBodies(GameTestHelper helper) {
        // Counts 1 through 4 stay below the reporting point.
        helper.m_246336_(!DifuUnloadDiagnostics.isFrozenSuspectCount(1)
                        && !DifuUnloadDiagnostics.isFrozenSuspectCount(4),
                "An ordinary unload happens once and must never be called a frozen body");
        helper.m_246336_(DifuUnloadDiagnostics.isFrozenSuspectCount(5),
                "Five departures from one body at one position must be reported");
        // Between the first report at 5 and the next at 65, both 6 and 64 must stay quiet; 65 is
        // the next count the backoff allows.
        helper.m_246336_(!DifuUnloadDiagnostics.isFrozenSuspectCount(6)
                        && !DifuUnloadDiagnostics.isFrozenSuspectCount(64)
                        && DifuUnloadDiagnostics.isFrozenSuspectCount(65),
                "After the first report the same body may only re-report on its backoff interval");
        helper.m_177412_();
    }

    /**
     * Returns a marker string instead of throwing, so an unreadable file fails the equality check
     * with a readable value.
     */
    private static String readUtf8(Path file) {
        try {
            return Files.readString(file, StandardCharsets.UTF_8);
        } catch (IOException exception) {
            return "<unreadable: " + exception + ">";
        }
    }

    /**
     * Counts direct children only, files and folders alike. It returns -1 on failure, which can
     * never equal an expected count.
     */
    private static long countChildren(Path directory) {
        // try-with-resources closes the directory stream that Files.list opens.
        try (Stream<Path> children = Files.list(directory)) {
            return children.count();
        } catch (IOException exception) {
            return -1;
        }
    }
}
