/*
 * Checks that build synthetic stack-trace arrays, pass them to SlowTickStackFormatter.format with
 * a tick number, and assert on the returned Sample's inline stack, complete stack, frame counts,
 * chunk-request flag and metadata text. Other checks drive SlowTickSampleBuffer publish/consume
 * pairing and StallWatchdog heartbeat timing through an injected nano clock, and six methods only
 * forward to DiagnosticsLogChecks. Each check reports failure by throwing AssertionError from
 * require, so a normal return is a pass. The fixture and frame helpers give every synthetic frame
 * a line number equal to its array index, which is what lets assertions match ":index" substrings.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.diagnostics.SlowTickSampleBuffer;
import com.teldavo.cultivation.diagnostics.SlowTickStackFormatter;
import com.teldavo.cultivation.diagnostics.StallWatchdog;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongSupplier;

/** Synthetic-stack checks run by the GameTest entry point. */
public final class DiagnosticsStackChecks {
    /**
     * Static-only holder; the private constructor stops instantiation.
     */
    private DiagnosticsStackChecks() {}

    /**
     * Plants one com.teldavo frame at index 40 of a 100-frame stack and requires indices 32
     * through 48 (40 ± 8) to stay inline with nothing required omitted. It then plants three such
     * callers in a 200-frame stack and requires each caller's ±8 window to survive.
     */
    public static void modCallerKeepsEightNeighbours() {
        StackTraceElement[] frames = fixture(100);
        frames[40] = frame(
                "com.teldavo.cultivation.event.SampleHandler",
                "onTick",
                40
        );
        SlowTickStackFormatter.Sample sample = SlowTickStackFormatter.format(42L, frames);
        // Index 40 was replaced, so it is matched by its SampleHandler.onTick:40 rendering instead
        // of step40:40.
        for (int index = 32; index <= 48; index++) {
            require(
                    sample.inlineStack().contains("step" + index + ":" + index)
                            || (index == 40 && sample.inlineStack().contains("SampleHandler.onTick:40")),
                    "Missing mod caller neighbour " + index
            );
        }
        require(sample.requiredContextOmitted() == 0, "A fitting context union must stay inline");
        require(sample.inlineFrames() <= 60, "Inline stack exceeded 60 frames");
        StackTraceElement[] crowded = fixture(200);
        // Three windows of 17 frames give 51 mandatory frames, which still fits under the 60-frame
        // inline cap, so none of them may be dropped in favour of head or tail frames.
        for (int anchor : new int[] {40, 90, 140}) {
            crowded[anchor] = frame("com.teldavo.cultivation.Caller" + anchor, "onTick", anchor);
        }
        SlowTickStackFormatter.Sample fitting = SlowTickStackFormatter.format(43L, crowded);
        for (int anchor : new int[] {40, 90, 140}) {
            for (int index = anchor - 8; index <= anchor + 8; index++) {
                // A leading colon plus either a following " <- " or the end of the string pins the
                // exact number, so index 32 cannot be satisfied by ":132 <- " and index 4 could
                // not be satisfied by ":40".
                require(
                        fitting.inlineStack().contains(":" + index + " <- ") || fitting.inlineStack().endsWith(":" + index),
                        "Optional head/tail frames evicted fitting mandatory neighbour " + index
                );
            }
        }
        require(fitting.inlineFrames() <= 60, "Crowded inline context exceeded 60 frames");
    }

    /**
     * No frame is under com.teldavo, so context comes only from the chunk frame at 26 and the
     * packet frame at 44: 26 − 8 = 18 through 44 + 8 = 52.
     */
    public static void vanillaPacketChunkCallerSurvivesWithoutModFrames() {
        StackTraceElement[] frames = packetFixture();
        SlowTickStackFormatter.Sample sample = SlowTickStackFormatter.format(42L, frames);
        // Frame 27 also lies inside this range; the loop only checks that each line number
        // appears, not which class rendered it.
        for (int index = 18; index <= 52; index++) {
            require(
                    sample.inlineStack().contains(":" + index + " <- ") || sample.inlineStack().endsWith(":" + index),
                    "Missing vanilla chunk/packet context " + index
            );
        }
        // Beyond line numbers, both anchor frames must keep their owner and method names in the
        // inline form.
        require(
                sample.inlineStack().contains("ServerChunkCache.m_7587_:26")
                        && sample.inlineStack().contains("ServerGamePacketListenerImpl.m_9999_:44"),
                "SRG chunk request and actual packet caller must survive"
        );
        require(sample.chunkRequest(), "SRG getChunk was not recognised");
    }

    /**
     * Turns indices 20 through 119 into 100 distinct mod frames, more than a 60-frame inline form
     * can hold with their neighbours. The inline form must stop at exactly 60 and report a
     * positive omitted count, while the complete stack keeps all 140 frames unabbreviated.
     */
    public static void overflowingModFramesRemainInCompleteStack() {
        StackTraceElement[] frames = fixture(140);
        for (int index = 20; index < 120; index++) {
            frames[index] = frame("com.teldavo.cultivation.synthetic.Caller" + index, "call" + index, index);
        }
        SlowTickStackFormatter.Sample sample = SlowTickStackFormatter.format(900L, frames);
        require(
                sample.inlineFrames() == 60
                        && sample.requiredContextOmitted() > 0,
                "Overflow must be bounded and explicitly reported"
        );
        // Splitting with limit -1 keeps trailing empty pieces, so the piece count equals 140 only
        // when every entry is present and joined by the separator.
        require(sample.completeStack().split(" <- ", -1).length == frames.length, "Complete stack lost an original frame");
        for (int index = 20; index < 120; index++) {
            require(
                    sample.completeStack().contains("com.teldavo.cultivation.synthetic.Caller" + index + ".call" + index + "("),
                    "Complete stack lost mod caller " + index
            );
        }
        // The check treats the "frames)…" marker as evidence of abbreviation, which the complete
        // form must never carry.
        require(!sample.completeStack().contains("frames)…"), "Complete stack was abbreviated");
    }

    /**
     * Level.getChunk at index 12 must set chunkRequest and emit metadata stating that requested
     * coordinates and residency are unavailable, because a StackTraceElement carries no local
     * variables. Swapping in getChunkNow on the same array must clear the flag.
     */
    public static void chunkLocalsStayUnavailableAndNamedMappingWorks() {
        StackTraceElement[] frames = fixture(30);
        frames[12] = frame("net.minecraft.world.level.Level", "getChunk", 12);
        SlowTickStackFormatter.Sample sample = SlowTickStackFormatter.format(5L, frames);
        require(
                sample.chunkRequest()
                        && sample.metadata().contains("chunk_request=unavailable")
                        && sample.metadata().contains("chunk_resident=unavailable")
                        && sample.metadata().contains("stacktrace_has_no_locals"),
                "A Java frame cannot establish requested coordinates or residency"
        );
        frames[12] = frame("net.minecraft.world.level.Level", "getChunkNow", 12);
        require(!SlowTickStackFormatter.format(5L, frames).chunkRequest(), "Nonblocking getChunkNow must not be labelled a blocking request");
    }

    /**
     * A two-frame stack must render inline exactly as simple class name, method and line joined by
     * " <- ", with the package dropped. The second part feeds owner and method names containing \n
     * and \r and requires neither form to carry a line break.
     */
    public static void shortStacksKeepLegacyFrameShapeAndSingleLine() {
        StackTraceElement[] frames = {
                frame("com.teldavo.cultivation.Handler", "tick", 19),
                frame("net.minecraft.server.MinecraftServer", "runServer", 661)
        };
        SlowTickStackFormatter.Sample sample = SlowTickStackFormatter.format(7L, frames);
        require(
                sample.inlineStack().equals("Handler.tick:19 <- MinecraftServer.runServer:661"),
                "Short inline stack changed legacy owner.method:line shape"
        );
        // sample_tick=7 ties the metadata to the tick passed as format's first argument.
        require(sample.metadata().contains("sample_tick=7"), "Sample identity is missing");
        StackTraceElement[] unsafe = {frame("synthetic.Line\nBreak", "bad\rMethod", 1)};
        SlowTickStackFormatter.Sample cleaned = SlowTickStackFormatter.format(7L, unsafe);
        require(
                !cleaned.inlineStack().contains("\n")
                        && !cleaned.inlineStack().contains("\r")
                        && !cleaned.completeStack().contains("\n")
                        && !cleaned.completeStack().contains("\r"),
                "Stack representations must stay on a single physical line"
        );
    }

    /**
     * Traced: a sample formatted for tick 10 is returned by consume(11) but not by consume(10) or
     * consume(12), and each pairing hands it out only once. A later publish replaces an earlier
     * one, so consume(13) yields the tick-12 sample rather than the tick-10 one.
     */
    public static void samplePairingRejectsStaleAndPreservesFuture() {
        SlowTickSampleBuffer buffer = new SlowTickSampleBuffer();
        SlowTickStackFormatter.Sample first = SlowTickStackFormatter.format(10L, fixture(3));
        buffer.publish(first);
        require(buffer.consumeForCompletedTick(10L) == null, "Future sample consumed by older END");
        require(buffer.consumeForCompletedTick(11L) == first, "Exact sample must survive older END");
        require(buffer.consumeForCompletedTick(11L) == null, "Same sample attached twice");
        buffer.publish(first);
        require(buffer.consumeForCompletedTick(12L) == null, "Stale sample attached to a later tick");
        SlowTickStackFormatter.Sample second = SlowTickStackFormatter.format(12L, fixture(4));
        buffer.publish(first);
        buffer.publish(second);
        require(buffer.consumeForCompletedTick(13L) == second, "Producer replacement must publish tick and its stack as one object");
    }

    /**
     * Overwrites the caller's array after formatting and requires the Sample to still show the
     * original two frames. It then requires a zero-length input to give an empty complete stack
     * and zero inline frames.
     */
    public static void sampleDoesNotRetainMutableInputArray() {
        StackTraceElement[] frames = fixture(2);
        SlowTickStackFormatter.Sample sample = SlowTickStackFormatter.format(1L, frames);
        frames[0] = frame("synthetic.Mutated", "afterPublish", 900);
        require(
                !sample.completeStack().contains("Mutated") && sample.totalFrames() == 2,
                "Published sample must not alias a mutable caller array"
        );
        SlowTickStackFormatter.Sample empty = SlowTickStackFormatter.format(2L, new StackTraceElement[0]);
        require(empty.completeStack().isEmpty() && empty.inlineFrames() == 0, "An empty captured stack must remain empty");
    }

    public static void heartbeatCounterPublishesAfterTimestamp() {
        // The injected nano clock starts below zero, so the check also covers a negative clock
        // reading.
        AtomicLong clock = new AtomicLong(-1_000_000L);
        AtomicBoolean blockNextRead = new AtomicBoolean();
        CountDownLatch entered = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // Reads the shared clock. When blockNextRead is armed, exactly one read signals entered
        // and then parks until release, holding the heartbeat that made the read inside it.
        LongSupplier injected = () -> {
            if (blockNextRead.compareAndSet(true, false)) {
                entered.countDown();
                try {
                    // The two-second bound turns a missed release into an AssertionError instead
                    // of a hung thread.
                    if (!release.await(2L, TimeUnit.SECONDS)) {
                        throw new AssertionError("Heartbeat publication probe was not released");
                    }
                } catch (InterruptedException failure) {
                    Thread.currentThread().interrupt();
                    throw new AssertionError(failure);
                }
            }
            return clock.get();
        };
        StallWatchdog watchdog = new StallWatchdog(
                StallWatchdog.Side.SERVER,
                injected,
                1_000_000_000L,
                1_000_000_000L,
                2
        );
        // Before any heartbeat the watchdog must report no tick thread and zero ticks.
        require(watchdog.tickThread() == null && watchdog.ticks() == 0L, "An unstarted side remains unobserved even with a negative injected nano clock");
        watchdog.heartbeat();
        clock.addAndGet(600_000_000L);
        // 600_000_000 ns after the first heartbeat is 600 ms, so the first tick already reads as
        // slow before the second heartbeat starts.
        require(watchdog.millisSinceHeartbeat() == 600L, "The old tick must first be slow");
        // Armed only now, so the next clock read the test expects is the one made by the writer
        // thread's heartbeat.
        blockNextRead.set(true);
        Thread writer = new Thread(watchdog::heartbeat, "diagnostics-heartbeat-publication-check");
        writer.setDaemon(true);
        writer.start();
        try {
            require(entered.await(2L, TimeUnit.SECONDS), "Heartbeat must reach its timestamp read");
            // While the writer is held inside its clock read, the counter must still read 1. A
            // counter bumped first would pair tick 2 with the 600 ms-old timestamp.
            require(watchdog.ticks() == 1L, "A new tick must not be published with the previous tick's slow timestamp");
        } catch (InterruptedException failure) {
            Thread.currentThread().interrupt();
            throw new AssertionError(failure);
        } finally {
            // Release and join run in finally, so the writer is freed even when an earlier require
            // throws.
            release.countDown();
            try {
                writer.join(2_000L);
            } catch (InterruptedException failure) {
                Thread.currentThread().interrupt();
                throw new AssertionError(failure);
            }
        }
        // The clock does not move after release, so the second heartbeat's timestamp equals the
        // current reading and its age is 0 ms.
        require(!writer.isAlive() && watchdog.ticks() == 2L && watchdog.millisSinceHeartbeat() == 0L,
                "Published second heartbeat must expose its fresh age and terminate the probe");
    }

    /**
     * The file-log checks live in DiagnosticsLogChecks. These forwarders expose them under this
     * class so the GameTest holder calls a single class.
     */
    public static void fullStackQuotaUsesSlidingMinuteAndMarksDrops() throws IOException {
        DiagnosticsLogChecks.fullStackQuotaUsesSlidingMinuteAndMarksDrops();
    }

    public static void fullStackSegmentsRollWithStableReferencesAcrossSessions() throws IOException {
        DiagnosticsLogChecks.fullStackSegmentsRollWithStableReferencesAcrossSessions();
    }

    public static void oversizedFullStackIsRejectedWithoutPartialRecord() throws IOException {
        DiagnosticsLogChecks.oversizedFullStackIsRejectedWithoutPartialRecord();
    }

    public static void writerDrainIncludesInFlightAndReportsFailure() throws IOException, InterruptedException {
        DiagnosticsLogChecks.writerDrainIncludesInFlightAndReportsFailure();
    }

    public static void failedDiagnosticFixtureReleasesWorkerAndDeletesFiles() throws IOException, InterruptedException {
        DiagnosticsLogChecks.failedDiagnosticFixtureReleasesWorkerAndDeletesFiles();
    }

    /**
     * Called from the GameTest after-batch hook once the batch's tests have run.
     */
    public static void cleanupForGameTest() throws IOException {
        DiagnosticsLogChecks.cleanupForGameTest();
    }

    /**
     * A 100-frame fixture with net.minecraft frames replaced at 26, 27 and 44. Since every frame
     * is under net.minecraft, no frame sits under com.teldavo.
     */
    public static StackTraceElement[] packetFixture() {
        StackTraceElement[] frames = fixture(100);
        frames[26] = frame("net.minecraft.server.level.ServerChunkCache", "m_7587_", 26);
        frames[27] = frame("net.minecraft.world.level.Level", "m_6522_", 27);
        frames[44] = frame("net.minecraft.server.network.ServerGamePacketListenerImpl", "m_9999_", 44);
        return frames;
    }

    /**
     * Frame i is net.minecraft.synthetic.Frame<i>.step<i> at line i, so its rendering ends with
     * step<i>:<i>. A size of 0 yields an empty array.
     */
    private static StackTraceElement[] fixture(int size) {
        StackTraceElement[] frames = new StackTraceElement[size];
        for (int index = 0; index < size; index++) {
            frames[index] = frame(
                    "net.minecraft.synthetic.Frame" + index,
                    "step" + index,
                    index
            );
        }
        return frames;
    }

    /**
     * Every synthetic frame names Fixture.java as its file; only the owner, method and line vary.
     */
    private static StackTraceElement frame(String owner, String method, int line) {
        return new StackTraceElement(owner, method, "Fixture.java", line);
    }

    /**
     * Throws rather than returning a flag, so a failure propagates through the forwarding methods
     * and the GameTest wrappers unchanged.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }
}
