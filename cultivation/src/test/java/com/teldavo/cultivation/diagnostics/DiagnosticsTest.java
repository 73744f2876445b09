/*
 * Runs a diagnostics session against a temporary game directory and reads the files it writes: a
 * stall capture with its recovery line, and a slow-tick line with its sampled stack. Each test
 * first notes whether a session was already running and stops it so that start can open a new one.
 * In finally it restores a session on the real game directory if one had been active. The settings
 * leave only the behaviour under test within reach, with the other limits set far above anything
 * the test does.
 */
package com.teldavo.cultivation.diagnostics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import host.Launcher;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.loading.FMLPaths;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The diagnostics session the server start opens: stall captures with thread dumps, recovery lines, slow ticks. */
class DiagnosticsTest {
    @Test
    void aStalledServerTickIsCapturedWithAThreadDumpAndItsRecoveryIsLogged(@TempDir Path game) throws Exception {
        Launcher host = TestHost.get();
        boolean hostSession = Diagnostics.isActive();
        // Stopping first matters because a second start while a session is open keeps the first
        // session, as the third test shows.
        Diagnostics.stop();
        try {
            // Stall after 150 ms of silence; slow ticks are out of the way (100 s).
            Diagnostics.start(game, new Diagnostics.Settings(true, 150, 10_000, 2, 100_000, 64, 5), "probe");
            Path session = Diagnostics.sessionDirectory();
            assertNotNull(session);
            assertTrue(Files.exists(session.resolve(Diagnostics.MANIFEST_FILE)));
            host.tick(1); // the tick's END heartbeat names this thread as the server thread
            Diagnostics.note("probe", "last words before the stall");
            Path capture = session.resolve("server-stall-1-1.txt");
            // The stall is this wait itself: no further ticks run, so more than 150 ms pass
            // without a heartbeat, and await allows about five seconds.
            assertTrue(await(() -> Files.exists(capture)), "the watchdog writes a capture of the stall");
            String dump = Files.readString(capture);
            assertTrue(dump.contains("side=server"), dump);
            // No tick ran between the heartbeat and the capture, so the capture records no
            // progress.
            assertTrue(dump.contains("progress_since_stall=NONE"), dump);
            assertTrue(dump.contains("NO JVM-DETECTED DEADLOCK"), dump);
            assertTrue(dump.contains("probe: last words before the stall"), dump);
            // The dump names the test thread, which the heartbeat registered as the server thread.
            assertTrue(dump.contains("\"" + Thread.currentThread().getName() + "\""), dump);
            Path stalls = session.resolve("server-stalls.log");
            assertTrue(await(() -> {
                // Ticking inside the condition makes the server beat again on each poll, and that
                // beat is what lets the recovery be logged.
                host.tick(1); // the server ticks again, as it does every 50 ms
                return Files.exists(stalls);
            }), "the recovery is logged once ticks resume");
            assertTrue(Files.readString(stalls).contains("stall #1 recovered after"), Files.readString(stalls));
            assertFalse(Files.exists(session.resolve("client-stall-1-1.txt")), "a side that never ticked is never reported");
        } finally {
            restore(hostSession);
        }
    }

    @Test
    void aServerTickSlowerThanTheLimitIsWrittenToTheSlowTickLogWithItsSampledStack(@TempDir Path game) throws Exception {
        Launcher host = TestHost.get();
        boolean hostSession = Diagnostics.isActive();
        Diagnostics.stop();
        try {
            // A tick before the session opens keeps first-run work in the handlers out of the
            // measured ticks.
            tick(host, 0); // warm: the tick handlers have run once before the session opens
            // Only the slow-tick limit of 300 ms is within reach, because the stall limits are one
            // minute.
            Diagnostics.start(game, new Diagnostics.Settings(true, 60_000, 60_000, 1, 300, 64, 5), "probe");
            Path log = Diagnostics.sessionDirectory().resolve(Diagnostics.SLOW_TICKS_FILE);
            tick(host, 0); // a fast tick is not written
            assertFalse(Files.exists(log), Files.exists(log) ? Files.readString(log) : "");
            // A 900 ms gap between START and END is three times the 300 ms limit, long enough for
            // the watchdog to sample the stack while Thread.sleep runs.
            tick(host, 900); // the watchdog samples the server thread while this tick runs long
            DiagnosticsPaths.drainAsyncWrites(2000L); // the lines are written on the diagnostics writer's thread
            String line = Files.readString(log);
            assertEquals(1, line.lines().count(), line);
            assertTrue(line.contains(" duration=") && line.contains("ms players=1"), line);
            assertTrue(line.contains(" | server_stack=Thread.sleep"), "the slow tick carries its sampled stack: " + line);
            assertTrue(line.contains("full_stack_status=queued"), "and names its full stack: " + line);
            try (var files = Files.list(Diagnostics.sessionDirectory())) {
                Path stacks = files.filter(file -> file.getFileName().toString().startsWith("slow-tick-stacks")).findFirst().orElseThrow();
                assertTrue(Files.readString(stacks).contains("server_stack="), "the full stack is in the slow-tick stack log");
            }
        } finally {
            restore(hostSession);
        }
    }

    /**
     * Posts a START and an END server tick event with the given sleep between them, so the sleep
     * sets the tick duration the diagnostics measure, without running the host's own tick.
     */
    private static void tick(Launcher host, long millis) throws InterruptedException {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, host.server));
            Thread.sleep(millis);
            MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, host.server));
    }

    @Test
    void aDisabledOrSecondStartOpensNoSession(@TempDir Path game) {
        boolean hostSession = Diagnostics.isActive();
        Diagnostics.stop();
        try {
            // With enabled set to false, start opens no session.
            Diagnostics.start(game, new Diagnostics.Settings(false, 150, 150, 1, 40, 64, 5), "off");
            assertFalse(Diagnostics.isActive());
            assertNull(Diagnostics.sessionDirectory());
            Diagnostics.start(game.resolve("a"), new Diagnostics.Settings(true, 60_000, 60_000, 1, 40, 64, 5), "first");
            Path first = Diagnostics.sessionDirectory();
            Diagnostics.start(game.resolve("b"), new Diagnostics.Settings(true, 60_000, 60_000, 1, 40, 64, 5), "second");
            // The second start is ignored while a session is open, so the directory stays the one
            // under "a".
            assertEquals(first, Diagnostics.sessionDirectory());
            Diagnostics.stop();
            assertFalse(Diagnostics.isActive());
            Diagnostics.stop(); // a second stop is harmless
        } finally {
            restore(hostSession);
        }
    }

    private static void restore(boolean hostSession) {
        Diagnostics.stop();
        if (hostSession) {
            Diagnostics.start(FMLPaths.GAMEDIR.get(), DiagnosticsEvents.settings(), "restored after a test");
        }
    }

    /**
     * Polls up to 200 times, 25 ms apart (about five seconds), then returns one last check, so a
     * condition that turns true during the final sleep is still seen.
     */
    private static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
        }
        return condition.getAsBoolean();
    }
}
