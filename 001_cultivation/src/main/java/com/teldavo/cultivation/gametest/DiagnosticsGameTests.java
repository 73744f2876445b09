package com.teldavo.cultivation.gametest;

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
import java.util.stream.Stream;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Verifies the diagnostics toolkit's pure cores inside the real game framework:
 *
 * <ul>
 *   <li>eviction order and the exact surviving window of the trail;</li>
 *   <li>the one-nanosecond boundary, the capture cap and the single-recovery
 *       rule of the watchdog;</li>
 *   <li>pruning never deleting the active session, and the UTF-8 round trip
 *       of diagnostic files;</li>
 *   <li>the shape of a capture, including the embedded recent-action trail;</li>
 *   <li>a {@code GameTest} run opening no session of its own, and therefore the
 *       recording hooks being safe no-ops;</li>
 *   <li>the unload black box's frame labelling.</li>
 * </ul>
 *
 * <p>Everything runs with {@link Diagnostics} deliberately <em>not</em> started —
 * see {@link #recordingHooksStayInertAndSafeWhileNoSessionIsOpen}.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class DiagnosticsGameTests {
    private static final String BATCH = "diagnosticsBatch";
    private static final String TEMPLATE = "sect_cleanup_empty";

    private DiagnosticsGameTests() {}

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 60)
    public static void eventTrailKeepsNewestEntriesInOrderWithinItsBound(GameTestHelper helper) {
        EventTrail trail = new EventTrail(16);
        int capacity = trail.capacity();
        helper.m_246336_(capacity == 16 && trail.snapshot().isEmpty(),
                "A fresh trail must honour its bound and start empty");

        // Offer three times the capacity so eviction is guaranteed, not lucky.
        for (int index = 0; index < capacity * 3; index++) {
            trail.add(index, "test", "entry-" + index);
        }

        List<EventTrail.Entry> snapshot = trail.snapshot();
        // The counter tracks every offer ever made (48 here), not just the retained entries, so it
        // must exceed the snapshot size after an overrun.
        helper.m_246336_(snapshot.size() == capacity && trail.recorded() == capacity * 3L,
                "An overrun trail must retain exactly its capacity while counting every offer");

        boolean ascending = true;
        for (int index = 1; index < snapshot.size(); index++) {
            // Strict comparison with &= means any equal or falling pair sinks the whole check;
            // duplicate sequence numbers fail too.
            ascending &= snapshot.get(index).sequence() > snapshot.get(index - 1).sequence();
        }
        EventTrail.Entry newest = snapshot.get(snapshot.size() - 1);
        EventTrail.Entry oldest = snapshot.get(0);
        helper.m_246336_(ascending
                        && newest.message().equals("entry-" + (capacity * 3 - 1))
                        && oldest.message().equals("entry-" + (capacity * 2)),
                "The surviving window must be the newest entries, oldest first");

        trail.clear();
        helper.m_246336_(trail.snapshot().isEmpty() && trail.recorded() == 0L,
                "Clearing must drop every entry and reset the counter");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 60)
    public static void stallWatchdogCapturesRepeatedlyThenStopsAndReportsRecovery(GameTestHelper helper) {
        // The watchdog reads this counter instead of a real clock, so time moves only when the
        // test advances it and nothing sleeps. It starts at zero.
        AtomicLong clock = new AtomicLong();
        // Ten seconds in nanoseconds; the repeat interval below is five seconds and the cap is
        // three captures.
        long threshold = 10_000_000_000L;
        long repeat = 5_000_000_000L;
        StallWatchdog watchdog = new StallWatchdog(StallWatchdog.Side.SERVER, clock::get, threshold, repeat, 3);

        watchdog.heartbeat();

        // Strictly greater than the threshold, not "at least": one nanosecond
        // early must not capture.
        clock.addAndGet(threshold - 1L);
        helper.m_246336_(watchdog.check() == null && !watchdog.isStalled(),
                "A side must not be called stalled one nanosecond before its threshold");

        // Elapsed time since the heartbeat is now threshold + 1 ns, the first value strictly past
        // the threshold.
        clock.addAndGet(2L);
        StallWatchdog.Action first = watchdog.check();
        helper.m_246336_(first != null
                        && first.kind() == StallWatchdog.Kind.CAPTURE
                        && first.captureIndex() == 1
                        && first.madeNoProgress()
                        && watchdog.isStalled(),
                "Crossing the threshold must produce the first capture and prove no tick progress");

        // The clock has not moved since the first capture, so no repeat interval has passed yet.
        helper.m_246336_(watchdog.check() == null,
                "An ongoing stall must not spam a capture on every watchdog pass");

        // Each step adds one repeat interval: captures 2 and 3 land at +5 s and +10 s after the
        // first, and the +15 s pass would be a fourth capture, which the cap of 3 suppresses.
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

        // The clock is not advanced here; it already reads 25_000_000_001 ns past the first
        // heartbeat, so any stall duration measured from it is well above zero. The recovery
        // reports the last capture index, 3, not a fourth.
        watchdog.heartbeat();
        StallWatchdog.Action resolved = watchdog.check();
        helper.m_246336_(resolved != null
                        && resolved.kind() == StallWatchdog.Kind.RESOLVED
                        && resolved.captureIndex() == 3
                        && resolved.stalledMillis() > 0L
                        && !watchdog.isStalled(),
                "A resumed tick must close the stall and report how long it lasted");

        helper.m_246336_(watchdog.check() == null,
                "A closed stall must not keep reporting recovery");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 80)
    public static void sessionPruningKeepsNewestAndNeverDeletesTheActiveFolder(GameTestHelper helper) {
        Path root;
        try {
            // A fresh temporary directory keeps the pruning fixture away from any real diagnostics
            // folder.
            root = Files.createTempDirectory("teldavo-diagnostics-prune");
        } catch (IOException exception) {
            throw new IllegalStateException("Pruning fixture needs a temporary root", exception);
        }
        try {
            for (int index = 1; index <= 6; index++) {
                // Names differ only in the last digit of the date part, so name order and age
                // order agree.
                Path session = DiagnosticsPaths.sessionDir(root, "2026010" + index + "-000000");
                DiagnosticsPaths.writeDocument(session.resolve("manifest.txt"), "session " + index);
            }
            // The oldest by name is passed as the active session: pruning
            // must count it but never delete it.
            Path active = DiagnosticsPaths.sessionDir(root, "20260101-000000");
            helper.m_246336_(Files.isDirectory(active),
                    "The oldest folder is the deliberate protected fixture");

            // Six folders with a cap of 3 and the oldest protected leaves the active folder plus
            // the two newest. The three between them are removed, so the active folder counts
            // toward the cap.
            int removed = DiagnosticsPaths.pruneSessions(root, 3, active);
            // Counted before encoding.txt is written below; counting after it would see four
            // children and fail the cap check.
            long remaining = countChildren(root);
            helper.m_246336_(removed == 3 && remaining == 3L && Files.isDirectory(active),
                    "Pruning must bring the folder down to the cap and never delete the active one "
                            + "[removed=" + removed + ", remaining=" + remaining + "]");
            helper.m_246336_(Files.isDirectory(DiagnosticsPaths.sessionDir(root, "20260106-000000"))
                            && Files.isDirectory(DiagnosticsPaths.sessionDir(root, "20260105-000000"))
                            && !Files.isDirectory(DiagnosticsPaths.sessionDir(root, "20260102-000000"))
                            && !Files.isDirectory(DiagnosticsPaths.sessionDir(root, "20260104-000000")),
                    "The newest sessions must survive and every older unprotected one must not");

            Path utf8 = root.resolve("encoding.txt");
            // Non-ASCII text shows whether the file is written as UTF-8 rather than in the
            // platform default charset.
            DiagnosticsPaths.writeDocument(utf8, "宗門 五嶽 地府");
            helper.m_246336_(readUtf8(utf8).equals("宗門 五嶽 地府"),
                    "Diagnostic files must round-trip as UTF-8 regardless of platform encoding");
            helper.m_177412_();
        } finally {
            // Runs even when an assertion throws, so a failing run does not leave the temporary
            // tree behind.
            DiagnosticsPaths.deleteRecursivelyForGameTest(root);
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 80)
    public static void captureCarriesDeadlockVerdictThreadsAndTheEventTrail(GameTestHelper helper) {
        EventTrail trail = new EventTrail(16);
        trail.add(41L, "dimension", "player moved overworld -> difu");
        trail.add(42L, "level", "level loaded teldavo_cultivation:difu");

        // The context spans two lines; the report must reproduce the second line intact.
        String report = ThreadDumpWriter.capture(
                "unit capture", "side=server\nstalled_for_ms=12345", trail.snapshot());

        helper.m_246336_(report.contains("=== unit capture ===")
                        && report.contains("stalled_for_ms=12345")
                        && report.contains("--- deadlock verdict ---")
                        && report.contains("--- memory ---")
                        && report.contains("--- all threads ---"),
                "A capture must carry its title, context and every mandatory section");

        // A JVM running this test holds no wait cycle, and the formatter must
        // say so explicitly.
        helper.m_246336_(report.contains("NO JVM-DETECTED DEADLOCK"),
                "A healthy JVM must be reported as having no deadlock rather than staying silent");

        helper.m_246336_(report.contains("player moved overworld -> difu")
                        && report.contains("level loaded teldavo_cultivation:difu")
                        && report.indexOf("player moved") < report.indexOf("level loaded"),
                "The recent action trail must be embedded oldest-first inside the capture");

        // Either a named server thread or any stack frame line counts; the check only demands that
        // real stack content appears.
        helper.m_246336_(report.contains("\"Server thread\"") || report.contains("\tat "),
                "A capture must contain real thread stacks, not just headers");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 60)
    public static void recordingHooksStayInertAndSafeWhileNoSessionIsOpen(GameTestHelper helper) {
        // Precondition for the rest of the test: if a session were open, the hooks below would
        // record for real, and the test would no longer prove they are inert.
        helper.m_246336_(!Diagnostics.isActive() && Diagnostics.sessionDirectory() == null,
                "A GameTest run must not open a diagnostics session of its own");

        // None of these may throw and none may start anything.
        Diagnostics.note("test", "plain message");
        // A supplier, not a String: with no session it must never be
        // evaluated at all.
        Diagnostics.note("test", () -> {
            throw new IllegalStateException("supplier must not be evaluated while inactive");
        });
        Diagnostics.noteError("test", new IllegalStateException("recorded while inactive"));
        Diagnostics.serverHeartbeat(1L);
        Diagnostics.clientHeartbeat();
        Diagnostics.recordSlowTick(10_000L, "context");
        Diagnostics.pumpWatchdogForGameTest();
        // Stopping with no session open must also do nothing; isActive is checked again
        // afterwards.
        Diagnostics.stop();

        helper.m_246336_(!Diagnostics.isActive(),
                "Every recording hook must be a safe no-op when no session is open");
        helper.m_177412_();
    }

    /**
     * Pins the unload black box's frame labelling.
     *
     * <p>Only a substantive mod frame may be named: the recorder's own classes,
     * synthetic lambda proxies, event-bus wrappers, foreign frames and a missing
     * class name are all rejected. The classifier sees the frame's class as a
     * string, so these checks need no compiled frame of their own.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 60)
    public static void unloadBlackBoxNamesBusinessFramesAndSkipsItsOwnGlue(GameTestHelper helper) {
        // The recorder: its own class, an inner class and a lambda of it —
        // every one is glue and must never be blamed.
        helper.m_246336_(!DifuUnloadDiagnostics.isSubstantiveModFrame(
                        "com.teldavo.cultivation.event.DifuUnloadDiagnostics")
                        && !DifuUnloadDiagnostics.isSubstantiveModFrame(
                        "com.teldavo.cultivation.event.DifuUnloadDiagnostics$1")
                        && !DifuUnloadDiagnostics.isSubstantiveModFrame(
                        "com.teldavo.cultivation.event.DifuUnloadDiagnostics$$Lambda$71/0x12ab"),
                "The recorder itself, its inner classes and its lambdas are never the culprit");

        // Synthetic lambda proxies and event-bus wrappers.
        helper.m_246336_(!DifuUnloadDiagnostics.isSubstantiveModFrame(
                        "com.teldavo.cultivation.event.SoulHookHandler$$Lambda$14/0x7f00")
                        && !DifuUnloadDiagnostics.isSubstantiveModFrame(
                        "com.teldavo.cultivation.ASMEventHandler_42_SoulHookHandler_onTick"),
                "Synthetic lambda proxies and event-bus wrappers name no business logic");

        // Real mod classes, including nested ones.
        helper.m_246336_(DifuUnloadDiagnostics.isSubstantiveModFrame(
                        "com.teldavo.cultivation.cultivation.reincarnation.ReincarnationManager")
                        && DifuUnloadDiagnostics.isSubstantiveModFrame(
                        "com.teldavo.cultivation.event.SoulHookHandler")
                        && DifuUnloadDiagnostics.isSubstantiveModFrame(
                        "com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity$1"),
                "Real mod classes, including their nested classes, must still be nameable");

        // Foreign frames and unreadable ones name nobody.
        helper.m_246336_(!DifuUnloadDiagnostics.isSubstantiveModFrame(
                        "net.minecraft.server.level.DistanceManager")
                        && !DifuUnloadDiagnostics.isSubstantiveModFrame(null),
                "Foreign frames and a missing class name must both be rejected safely");
        helper.m_177412_();
    }

    private static String readUtf8(Path file) {
        try {
            return Files.readString(file, StandardCharsets.UTF_8);
        } catch (IOException exception) {
            // Returns a marker instead of throwing, so a read failure shows up as a failed
            // equality check carrying the cause.
            return "<unreadable: " + exception + ">";
        }
    }

    private static long countChildren(Path directory) {
        try (Stream<Path> children = Files.list(directory)) {
            return children.count();
        } catch (IOException exception) {
            // -1 can never equal the expected count, so an unreadable directory fails the
            // assertion instead of throwing from the helper.
            return -1L;
        }
    }
}
