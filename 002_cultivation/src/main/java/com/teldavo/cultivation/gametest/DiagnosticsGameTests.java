/*
 * Exercises the diagnostics helpers in isolation: the bounded event trail, the stall watchdog
 * driven by a hand-advanced clock, session-folder pruning in a throwaway directory, thread-dump
 * text, the global recording hooks and the unload black box's frame and count classifiers. Each
 * test builds its own fixtures, feeds them known inputs and checks exact outcomes, so a failure
 * names one rule rather than a vague symptom. The tests share only the batch and template
 * constants. The filesystem test removes its temporary root in a finally block, so a failed check
 * leaves nothing behind.
 */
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

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Proves that the diagnostics instrumentation itself behaves correctly.
 *
 * <p>These tests check the event trail, the stall watchdog, thread-dump
 * captures, session pruning and the unload black box deterministically
 * (injected clock, synthetic events, real thread probing). They open no
 * diagnostics session of their own.
 */
@PrefixGameTestTemplate(false)
@GameTestHolder("teldavo_cultivation")
public final class DiagnosticsGameTests {
    /**
     * All tests run in one batch on the same template, so they are scheduled together and need no
     * world content of their own.
     */
    private static final String BATCH = "diagnosticsBatch";
    private static final String TEMPLATE = "sect_cleanup_empty";

    /**
     * The class only holds static test methods and is never instantiated.
     */
    private DiagnosticsGameTests() {
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 60)
    public static void eventTrailKeepsNewestEntriesInOrderWithinItsBound(final GameTestHelper helper) {
        // A bound of 16 keeps the overrun arithmetic small: three times the capacity means 48
        // offers for 16 slots.
        final EventTrail trail = new EventTrail(16);
        final int capacity = trail.capacity();
        helper.m_246336_(capacity == 16 && trail.snapshot().isEmpty(),
                "A fresh trail must honour its bound and start empty");

        // Offers 0 to 47 are added with the index as the sequence number, so the surviving window
        // can be checked by message text as well as by order.
        for (int index = 0; index < capacity * 3; index++) {
            trail.add(index, "test", "entry-" + index);
        }

        final List<EventTrail.Entry> snapshot = trail.snapshot();
        // With 48 offers and capacity 16, the trail must hold 16 entries, while the recorded
        // counter still reports all 48 offers.
        helper.m_246336_(snapshot.size() == capacity && trail.recorded() == capacity * 3L,
                "An overrun trail must retain exactly its capacity while counting every offer");

        // Strictly increasing sequence numbers prove that the snapshot is ordered oldest first and
        // contains no duplicates after wrap-around.
        boolean ascending = true;
        for (int index = 1; index < snapshot.size(); index++) {
            ascending &= snapshot.get(index).sequence() > snapshot.get(index - 1).sequence();
        }
        // With 48 offers the newest survivor is entry-47 (capacity * 3 - 1) and the oldest is
        // entry-32 (capacity * 2), because entries 0 to 31 were overwritten.
        final EventTrail.Entry newest = snapshot.get(snapshot.size() - 1);
        final EventTrail.Entry oldest = snapshot.get(0);
        helper.m_246336_(ascending
                        && newest.message().equals("entry-" + (capacity * 3 - 1))
                        && oldest.message().equals("entry-" + (capacity * 2)),
                "The surviving window must be the newest entries, oldest first");

        // The test expects clear to reset both the stored entries and the offer counter, not just
        // the visible window.
        trail.clear();
        helper.m_246336_(trail.snapshot().isEmpty() && trail.recorded() == 0L,
                "Clearing must drop every entry and reset the counter");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 60)
    public static void stallWatchdogCapturesRepeatedlyThenStopsAndReportsRecovery(final GameTestHelper helper) {
        // The watchdog reads time only through this supplier, so the test moves time in exact
        // nanosecond steps instead of sleeping.
        final AtomicLong clock = new AtomicLong();
        // The threshold is 10 seconds and the repeat interval is 5 seconds, both in nanoseconds;
        // the final constructor argument 3 is the capture cap that the later checks expect.
        final long threshold = 10_000_000_000L;
        final long repeat = 5_000_000_000L;
        final StallWatchdog watchdog = new StallWatchdog(
                StallWatchdog.Side.SERVER, clock::get, threshold, repeat, 3);

        // The heartbeat at clock 0 sets the baseline that all later elapsed times are measured
        // from.
        watchdog.heartbeat();

        // Boundary: nothing may be reported one nanosecond before the threshold.
        clock.addAndGet(threshold - 1L);
        helper.m_246336_(watchdog.check() == null && !watchdog.isStalled(),
                "A side must not be called stalled one nanosecond before its threshold");

        // The clock now reads 10,000,000,001 ns, one nanosecond past the threshold, so the first
        // check after the boundary must fire.
        clock.addAndGet(2L);
        final StallWatchdog.Action first = watchdog.check();
        helper.m_246336_(first != null
                        && first.kind() == StallWatchdog.Kind.CAPTURE
                        && first.captureIndex() == 1
                        && first.madeNoProgress()
                        && watchdog.isStalled(),
                "Crossing the threshold must produce the first capture and prove no tick progress");
        // No time has passed since the first capture, so a second check within the repeat interval
        // must return nothing.
        helper.m_246336_(watchdog.check() == null,
                "An ongoing stall must not spam a capture on every watchdog pass");

        // Each further 5-second step allows one more capture: 15 s gives capture 2 and 20 s gives
        // capture 3; at 25 s the cap of 3 has been reached, so no action is returned.
        clock.addAndGet(repeat);
        final StallWatchdog.Action second = watchdog.check();
        clock.addAndGet(repeat);
        final StallWatchdog.Action third = watchdog.check();
        clock.addAndGet(repeat);
        final StallWatchdog.Action beyondCap = watchdog.check();
        helper.m_246336_(second != null && second.captureIndex() == 2
                        && third != null && third.captureIndex() == 3
                        && beyondCap == null,
                "Repeated captures must continue up to the cap and then stop writing");

        // A heartbeat during the stall counts as tick progress, so the next check must report
        // recovery rather than another capture.
        watchdog.heartbeat();
        final StallWatchdog.Action resolved = watchdog.check();
        // RESOLVED carries the index of the last capture written, 3 here, not a new index;
        // stalledMillis must be positive because about 25 seconds of simulated time passed.
        helper.m_246336_(resolved != null
                        && resolved.kind() == StallWatchdog.Kind.RESOLVED
                        && resolved.captureIndex() == 3
                        && resolved.stalledMillis() > 0L
                        && !watchdog.isStalled(),
                "A resumed tick must close the stall and report how long it lasted");
        // Recovery is reported once; a later check with no new stall must stay silent.
        helper.m_246336_(watchdog.check() == null,
                "A closed stall must not keep reporting recovery");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 80)
    public static void sessionPruningKeepsNewestAndNeverDeletesTheActiveFolder(final GameTestHelper helper) {
        // A fresh temporary directory keeps pruning away from any real diagnostics folder.
        final Path root;
        try {
            root = Files.createTempDirectory("teldavo-diagnostics-prune");
        } catch (final IOException exception) {
            // Without a root the test cannot run, so the IOException is turned into a failure
            // instead of being swallowed.
            throw new IllegalStateException("Pruning fixture needs a temporary root", exception);
        }
        try {
            // Six session folders are created whose names differ only in one digit, 1 to 6, each
            // with a manifest file so that every folder is non-empty.
            for (int index = 1; index <= 6; index++) {
                final Path session = DiagnosticsPaths.sessionDir(root, "2026010" + index + "-000000");
                DiagnosticsPaths.writeDocument(session.resolve("manifest.txt"), "session " + index);
            }
            // The oldest folder is also passed as protected: it must survive
            // even though the cap alone would select it for deletion.
            final Path active = DiagnosticsPaths.sessionDir(root, "20260101-000000");
            helper.m_246336_(Files.isDirectory(active), "The oldest folder is the deliberate protected fixture");

            // With six folders, a cap of 3 and folder 1 protected, the expected result is three
            // removals (folders 2, 3 and 4), leaving folders 1, 5 and 6.
            final int removed = DiagnosticsPaths.pruneSessions(root, 3, active);
            // A listing failure yields -1, which makes the remaining check fail rather than throw.
            final long remaining = countChildren(root);
            helper.m_246336_(removed == 3 && remaining == 3L && Files.isDirectory(active),
                    "Pruning must bring the folder down to the cap and never delete the active one"
                            + " [removed=" + removed + ", remaining=" + remaining + "]");
            // Folders 2 and 4 bracket the deleted range; checking both ends shows that the
            // unprotected folders were removed.
            helper.m_246336_(Files.isDirectory(DiagnosticsPaths.sessionDir(root, "20260106-000000"))
                            && Files.isDirectory(DiagnosticsPaths.sessionDir(root, "20260105-000000"))
                            && !Files.isDirectory(DiagnosticsPaths.sessionDir(root, "20260102-000000"))
                            && !Files.isDirectory(DiagnosticsPaths.sessionDir(root, "20260104-000000")),
                    "The newest sessions must survive and every older unprotected one must not");

            // The encoding file is written after pruning, so it does not change the folder count
            // checked above.
            final Path utf8 = root.resolve("encoding.txt");
            // Non-ASCII text is written and read back with an explicit UTF-8 read, so a writer
            // that used the platform default charset would fail here on non-UTF-8 systems.
            DiagnosticsPaths.writeDocument(utf8, "\u5b97\u9580 \u4e94\u5dbd \u5730\u5e9c");
            helper.m_246336_(readUtf8(utf8).equals("\u5b97\u9580 \u4e94\u5dbd \u5730\u5e9c"),
                    "Diagnostic files must round-trip as UTF-8 regardless of platform encoding");
            helper.m_177412_();
        } finally {
            // Cleanup runs even when a check throws, so repeated runs do not pile up temporary
            // folders.
            DiagnosticsPaths.deleteRecursivelyForGameTest(root);
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 80)
    public static void captureCarriesDeadlockVerdictThreadsAndTheEventTrail(final GameTestHelper helper) {
        // Two trail entries with known sequence numbers let the capture check their order inside
        // the report.
        final EventTrail trail = new EventTrail(16);
        trail.add(41L, "dimension", "player moved overworld -> difu");
        trail.add(42L, "level", "level loaded teldavo_cultivation:difu");

        // The capture probes the live JVM's threads, so the thread and deadlock sections reflect
        // the real test process.
        final String report = ThreadDumpWriter.capture(
                "unit capture", "side=server\nstalled_for_ms=12345", trail.snapshot());

        helper.m_246336_(report.contains("=== unit capture ===")
                        && report.contains("stalled_for_ms=12345")
                        && report.contains("--- deadlock verdict ---")
                        && report.contains("--- memory ---")
                        && report.contains("--- all threads ---"),
                "A capture must carry its title, context and every mandatory section");
        // The verdict line must appear even when no deadlock exists, so a missing section cannot
        // be mistaken for a healthy result.
        helper.m_246336_(report.contains("NO JVM-DETECTED DEADLOCK"),
                "A healthy JVM must be reported as having no deadlock rather than staying silent");
        // Comparing the index positions of the two messages proves that the oldest entry is
        // printed first.
        helper.m_246336_(report.contains("player moved overworld -> difu")
                        && report.contains("level loaded teldavo_cultivation:difu")
                        && report.indexOf("player moved") < report.indexOf("level loaded"),
                "The recent action trail must be embedded oldest-first inside the capture");
        // Either a quoted server thread name or a tab-indented stack line counts, because in a
        // given run the server thread may carry a different name.
        helper.m_246336_(report.contains("\"Server thread\"") || report.contains("\tat "),
                "A capture must contain real thread stacks, not just headers");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 60)
    public static void recordingHooksStayInertAndSafeWhileNoSessionIsOpen(final GameTestHelper helper) {
        // The GameTest JVM must have no diagnostics session of its own.
        // Every hook is then a safe no-op.
        helper.m_246336_(!Diagnostics.isActive() && Diagnostics.sessionDirectory() == null,
                "A GameTest run must not open a diagnostics session of its own");
        // Each hook below is called while inactive; any exception would fail the test, which is
        // what "safe no-op" means here.
        Diagnostics.note("test", "plain message");
        // This supplier throws if evaluated, so the test also proves that lazy messages are not
        // built while no session is open.
        Diagnostics.note("test", () -> {
            throw new IllegalStateException("supplier must not be evaluated while inactive");
        });
        Diagnostics.noteError("test", new IllegalStateException("recorded while inactive"));
        Diagnostics.serverHeartbeat(1L);
        Diagnostics.clientHeartbeat();
        Diagnostics.recordSlowTick(10_000L, "context");
        Diagnostics.pumpWatchdogForGameTest();
        // Stopping with no session open must not throw or leave the system active.
        Diagnostics.stop();
        helper.m_246336_(!Diagnostics.isActive(),
                "Every recording hook must be a safe no-op when no session is open");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 60)
    public static void unloadBlackBoxNamesBusinessFramesAndSkipsItsOwnGlue(final GameTestHelper helper) {
        // Frames that never name business logic: the recorder itself,
        // synthetic lambda/inner proxies and event-bus wrappers.
        helper.m_246336_(!DifuUnloadDiagnostics.isSubstantiveModFrame(
                        "com.teldavo.cultivation.event.DifuUnloadDiagnostics")
                        && !DifuUnloadDiagnostics.isSubstantiveModFrame(
                        "com.teldavo.cultivation.event.DifuUnloadDiagnostics$1")
                        && !DifuUnloadDiagnostics.isSubstantiveModFrame(
                        "com.teldavo.cultivation.event.DifuUnloadDiagnostics$$Lambda$71/0x12ab"),
                "The recorder itself, its inner classes and its lambdas are never the culprit");
        // Lambda proxy names contain $$Lambda and ASM bus wrappers embed the handler name, yet
        // both must be rejected even though the handler itself is a mod class.
        helper.m_246336_(!DifuUnloadDiagnostics.isSubstantiveModFrame(
                        "com.teldavo.cultivation.event.SoulHookHandler$$Lambda$14/0x7f00")
                        && !DifuUnloadDiagnostics.isSubstantiveModFrame(
                        "com.teldavo.cultivation.ASMEventHandler_42_SoulHookHandler_onTick"),
                "Synthetic lambda proxies and event-bus wrappers name no business logic");
        // Forge's typed event wrappers are spelled `__X_y_Z`.
        helper.m_246336_(!DifuUnloadDiagnostics.isSubstantiveModFrame(
                        "com.teldavo.cultivation.event.__DifuUnloadDiagnostics_onEntityLeaveLevel_EntityLeaveLevelEvent"),
                "The recorder's own Forge event wrapper must never be named as the culprit");
        // The wrapper rule applies to any class whose simple name starts with __, not only to the
        // recorder's own wrappers.
        helper.m_246336_(!DifuUnloadDiagnostics.isSubstantiveModFrame(
                        "com.teldavo.cultivation.event.__SoulHookHandler_onTick_TickEvent")
                        && !DifuUnloadDiagnostics.isSubstantiveModFrame(
                        "com.teldavo.cultivation.event.__Foo_bar_BazEvent"),
                "Every Forge __X_y_Z event wrapper is bus glue, not business logic");
        // Foo_bar_BazEvent has no leading underscores, and __glue sits in the package path, not in
        // the simple name, so both must stay substantive.
        helper.m_246336_(DifuUnloadDiagnostics.isSubstantiveModFrame(
                        "com.teldavo.cultivation.event.Foo_bar_BazEvent")
                        && DifuUnloadDiagnostics.isSubstantiveModFrame(
                        "com.teldavo.cultivation.__glue.RealHandler"),
                "Only the class's own simple name may trigger the event-wrapper skip rule");
        // A $1 nested class of an ordinary mod class is accepted; only the recorder's own nested
        // classes are excluded.
        helper.m_246336_(DifuUnloadDiagnostics.isSubstantiveModFrame(
                        "com.teldavo.cultivation.cultivation.reincarnation.ReincarnationManager")
                        && DifuUnloadDiagnostics.isSubstantiveModFrame(
                        "com.teldavo.cultivation.event.SoulHookHandler")
                        && DifuUnloadDiagnostics.isSubstantiveModFrame(
                        "com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity$1"),
                "Real mod classes, including their nested classes, must still be nameable");
        // A vanilla class is not a mod frame, and a null class name must be rejected without
        // throwing.
        helper.m_246336_(!DifuUnloadDiagnostics.isSubstantiveModFrame("net.minecraft.server.level.DistanceManager")
                        && !DifuUnloadDiagnostics.isSubstantiveModFrame(null),
                "Foreign frames and a missing class name must both be rejected safely");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 60)
    public static void unloadBlackBoxOnlyFlagsNestedOrTicketDrivenUnloads(final GameTestHelper helper) {
        // Nesting depth is counted on DistanceManager frames only.
        helper.m_246336_(DifuUnloadDiagnostics.isDistanceManagerFrame("net.minecraft.server.level.DistanceManager")
                        && !DifuUnloadDiagnostics.isDistanceManagerFrame("net.minecraft.server.level.ServerChunkCache")
                        && !DifuUnloadDiagnostics.isDistanceManagerFrame(null),
                "Nesting is counted on DistanceManager frames only");
        // Any ForgeChunkManager frame counts as a chunk-ticket frame,
        // whatever name its method carries.
        helper.m_246336_(DifuUnloadDiagnostics.isChunkTicketApiFrame(
                        "net.minecraftforge.common.world.ForgeChunkManager", "forceChunk")
                        && DifuUnloadDiagnostics.isChunkTicketApiFrame(
                        "net.minecraftforge.common.world.ForgeChunkManager", "m_00000_"),
                "Any ForgeChunkManager frame is a chunk-ticket frame whatever the method mapping");
        // These vanilla method names are checked by name, so they match only where the server runs
        // with readable method names.
        helper.m_246336_(DifuUnloadDiagnostics.isChunkTicketApiFrame(
                        "net.minecraft.server.level.ServerChunkCache", "addRegionTicket")
                        && DifuUnloadDiagnostics.isChunkTicketApiFrame(
                        "net.minecraft.server.level.ServerLevel", "setChunkForced")
                        && DifuUnloadDiagnostics.isChunkTicketApiFrame(
                        "net.minecraft.server.level.DistanceManager", "removeRegionTicket"),
                "Named vanilla ticket entry points are recognised in dev and GameTest runs");
        // The same method name on an unlisted class, here addRegionTicket on ChunkMap, must not
        // match, which shows the match is on the class and method together.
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

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 60)
    public static void unloadBlackBoxStillReportsSingleFrameFrozenBodies(final GameTestHelper helper) {
        // Counts 1 to 4 are treated as normal departures; the first report comes at 5.
        helper.m_246336_(!DifuUnloadDiagnostics.isFrozenSuspectCount(1)
                        && !DifuUnloadDiagnostics.isFrozenSuspectCount(4),
                "An ordinary unload happens once and must never be called a frozen body");
        helper.m_246336_(DifuUnloadDiagnostics.isFrozenSuspectCount(5),
                "Five departures from one body at one position must be reported");
        // After the report at 5, counts 6 through 64 stay quiet and 65 reports again, so the shown
        // gap between reports is 60 departures.
        helper.m_246336_(!DifuUnloadDiagnostics.isFrozenSuspectCount(6)
                        && !DifuUnloadDiagnostics.isFrozenSuspectCount(64)
                        && DifuUnloadDiagnostics.isFrozenSuspectCount(65),
                "After the first report the same body may only re-report on its backoff interval");
        helper.m_177412_();
    }

    /**
     * On a read failure this returns a marker string instead of throwing, so the caller's equality
     * check fails with readable context.
     */
    private static String readUtf8(final Path file) {
        try {
            return Files.readString(file, StandardCharsets.UTF_8);
        } catch (final IOException exception) {
            return "<unreadable: " + exception + ">";
        }
    }

    /**
     * Files.list holds an open directory handle, so the stream is closed by try-with-resources;
     * failure returns -1 as a sentinel that no real count can equal.
     */
    private static long countChildren(final Path directory) {
        try (var children = Files.list(directory)) {
            return children.count();
        } catch (final IOException exception) {
            return -1L;
        }
    }
}
