package com.teldavo.cultivation.diagnostics;

import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongSupplier;

import org.jetbrains.annotations.Nullable;

/**
 * Watches the heartbeat of a tick thread and reports stalls.
 *
 * <p>{@link #resume()} re-baselines the heartbeat and abandons any stall in progress,
 * so a deliberate pause can be excluded from stall detection.
 */
public final class StallWatchdog {
    /** Which thread this monitor watches. */
    public enum Side {
        SERVER("server"),
        CLIENT("client");

        private final String id;

        Side(String id) {
            this.id = id;
        }

        public String id() {
            return id;
        }
    }

    public enum Kind {
        CAPTURE,
        RESOLVED
    }

    private final Side side;
    private final LongSupplier nanoClock;
    private final long stallThresholdNanos;
    private final long repeatIntervalNanos;
    private final int maxCaptures;

    private final AtomicLong lastHeartbeatNanos = new AtomicLong();
    private final AtomicLong ticks = new AtomicLong();
    @Nullable
    private volatile Thread tickThread;

    /**
     * Plain fields, guarded by this monitor in check(), resume() and isStalled().
     */
    private boolean stalled;
    private long stallStartNanos;
    private long nextCaptureNanos;
    private int capturesWritten;
    private int stallSequence;
    private long stalledAtTick;

    public StallWatchdog(
            Side side,
            LongSupplier nanoClock,
            long stallThresholdNanos,
            long repeatIntervalNanos,
            int maxCaptures
    ) {
        this.side = side;
        this.nanoClock = nanoClock;
        // Values below 1 are clamped so zero or negative settings still give a positive threshold,
        // interval and capture count.
        this.stallThresholdNanos = Math.max(1L, stallThresholdNanos);
        this.repeatIntervalNanos = Math.max(1L, repeatIntervalNanos);
        this.maxCaptures = Math.max(1, maxCaptures);
        this.lastHeartbeatNanos.set(nanoClock.getAsLong());
    }

    public Side side() {
        return side;
    }

    public long ticks() {
        return ticks.get();
    }

    public synchronized boolean isStalled() {
        return stalled;
    }

    /**
     * Records a heartbeat. The first thread that calls this becomes the watched tick thread.
     */
    public void heartbeat() {
        lastHeartbeatNanos.set(nanoClock.getAsLong());
        ticks.incrementAndGet();
        // Only the first caller is recorded, and later callers from other threads do not replace
        // it.
        if (tickThread == null) tickThread = Thread.currentThread();
    }

    @Nullable
    public Thread tickThread() {
        return tickThread;
    }

    /** Milliseconds since the most recent heartbeat. */
    public long millisSinceHeartbeat() {
        return (nanoClock.getAsLong() - lastHeartbeatNanos.get()) / 1_000_000L;
    }

    /** Re-baselines the heartbeat and abandons any stall in progress. Call after a deliberate pause. */
    public synchronized void resume() {
        lastHeartbeatNanos.set(nanoClock.getAsLong());
        stalled = false;
        capturesWritten = 0;
    }

    @Nullable
    public synchronized Action check() {
        // Nothing is reported until a first heartbeat names the tick thread.
        if (tickThread == null) return null;
        long now = nanoClock.getAsLong();
        long since = now - lastHeartbeatNanos.get();

        // Once heartbeats resume, one RESOLVED action is returned per stall, timed from the
        // stall's start.
        if (since < stallThresholdNanos) {
            if (!stalled) return null;
            stalled = false;
            long duration = now - stallStartNanos;
            return new Action(Kind.RESOLVED, side, stallSequence, capturesWritten,
                    duration, ticks.get(), stalledAtTick);
        }

        if (!stalled) {
            stalled = true;
            stallSequence++;
            // The start is back-dated to the last heartbeat. With a 5 s threshold first noticed 7
            // s after the heartbeat, the stall already reads 7 s.
            stallStartNanos = now - since;
            capturesWritten = 0;
            nextCaptureNanos = now;
            stalledAtTick = ticks.get();
        }
        // At most maxCaptures per stall, spaced by repeatIntervalNanos. nextCaptureNanos is
        // reset when a new stall begins.
        if (capturesWritten < maxCaptures && now >= nextCaptureNanos) {
            capturesWritten++;
            nextCaptureNanos = now + repeatIntervalNanos;
            return new Action(Kind.CAPTURE, side, stallSequence, capturesWritten,
                    now - stallStartNanos, ticks.get(), stalledAtTick);
        }
        return null;
    }

    public record Action(
            Kind kind,
            Side side,
            int stallSequence,
            int captureIndex,
            long stalledNanos,
            long tick,
            long stalledAtTick
    ) {
        public long stalledMillis() {
            return stalledNanos / 1_000_000L;
        }

        /** Whether no tick has completed since the stall began. */
        public boolean madeNoProgress() {
            // True when the tick counter has not moved since the stall was detected.
            return tick == stalledAtTick;
        }
    }
}
