package com.teldavo.cultivation.diagnostics;

import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongSupplier;

import org.jetbrains.annotations.Nullable;

/**
 * A stall detector shared by the client and server diagnostics.
 *
 * <p>The owner supplies a monotonic nanosecond clock, calls
 * {@link #heartbeat()} on each tick, and calls {@link #check()} from a
 * separate watchdog thread.</p>
 */
public final class StallWatchdog {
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
            // Truncates: 1_999_999 ns gives 1 ms.
            return stalledNanos / 1_000_000L;
        }

        /**
         * {@code true} means the tick counter had not advanced since the stall
         * was first detected.
         */
        public boolean madeNoProgress() {
            return tick == stalledAtTick;
        }
    }

    private final Side side;
    private final LongSupplier nanoClock;
    private final long stallThresholdNanos;
    private final long repeatIntervalNanos;
    private final int maxCaptures;

    private final AtomicLong lastHeartbeatNanos = new AtomicLong();
    private final AtomicLong ticks = new AtomicLong();

    /**
     * Stall state is plain fields written by check() and resume(); heartbeat() writes only the two
     * atomics above.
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
        // Non-positive settings are raised to 1, so every stall yields at least one capture.
        this.stallThresholdNanos = Math.max(1L, stallThresholdNanos);
        this.repeatIntervalNanos = Math.max(1L, repeatIntervalNanos);
        this.maxCaptures = Math.max(1, maxCaptures);
        // Seeds the heartbeat so the first check measures from construction, not from clock zero.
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
     * Records a loop tick and refreshes the heartbeat.
     */
    public void heartbeat() {
        ticks.incrementAndGet();
        lastHeartbeatNanos.set(nanoClock.getAsLong());
    }

    public synchronized void resume() {
        lastHeartbeatNanos.set(nanoClock.getAsLong());
        // Clears the stall without returning a RESOLVED action, and refreshes the heartbeat
        // without counting a tick.
        stalled = false;
        capturesWritten = 0;
    }

    @Nullable
    public synchronized Action check() {
        long now = nanoClock.getAsLong();
        long since = now - lastHeartbeatNanos.get();
        if (since < stallThresholdNanos) {
            if (!stalled) {
                return null;
            }
            stalled = false;
            long duration = now - stallStartNanos;
            // captureIndex here is the number of captures taken during the stall that just ended.
            return new Action(Kind.RESOLVED, side, stallSequence, capturesWritten, duration,
                    ticks.get(), stalledAtTick);
        }

        if (!stalled) {
            stalled = true;
            stallSequence++;
            // Backdates the stall start to the last heartbeat, so durations count the whole
            // silence. With a 5 s threshold, a first check 7 s after the last heartbeat reports 7
            // s, not 0.
            stallStartNanos = now - since;
            capturesWritten = 0;
            nextCaptureNanos = now;
            stalledAtTick = ticks.get();
        }

        // Each stall yields at most maxCaptures captures, spaced by repeatIntervalNanos. With 3
        // captures and a 10 s interval they come at detection, +10 s and +20 s. nextCaptureNanos
        // is reset when a new stall begins.
        if (capturesWritten < maxCaptures && now >= nextCaptureNanos) {
            capturesWritten++;
            nextCaptureNanos = now + repeatIntervalNanos;
            return new Action(Kind.CAPTURE, side, stallSequence, capturesWritten, now - stallStartNanos,
                    ticks.get(), stalledAtTick);
        }
        return null;
    }
}
