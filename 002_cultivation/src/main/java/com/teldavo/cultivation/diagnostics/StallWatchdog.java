/*
 * Detects a stalled loop: the loop thread calls heartbeat each iteration, and a separate timer
 * calls check, which compares the time since the last heartbeat with a threshold. A stall opens on
 * the first check over the threshold. It then yields spaced CAPTURE actions up to a limit and
 * closes with one RESOLVED action once heartbeats are recent again. Heartbeat fields are atomic or
 * volatile, so heartbeat takes no lock, while stall fields are touched only in synchronized
 * methods.
 */
package com.teldavo.cultivation.diagnostics;

import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongSupplier;

import org.jetbrains.annotations.Nullable;

/**
 * 卡顿自动取证（stall flare）的纯判定内核。
 *
 * <p>主循环通过 {@link #heartbeat()} 上报心跳，由另一个定时器调用 {@link #check()}：
 * 检测到主循环停滞超过阈值就返回一次 CAPTURE 动作，要求调用方立刻采样栈；
 * 停顿解除时返回一次 RESOLVED 动作，汇报本轮持续时长。
 *
 * <p>不依赖任何 MC / 游戏状态，便于纯 JVM 单测。
 *
 * <p>采集节奏：同一轮停顿内最多写 {@code maxCaptures} 份快照，相邻两份间隔 ≥ {@code repeatIntervalNanos}；
 * 一轮停顿解除后才允许开始下一轮。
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
        /** 进入（或重复覆盖）一次停顿，调用方应立刻采样栈 */
        CAPTURE,
        /** 停顿解除，调用方可汇报本轮时长 */
        RESOLVED
    }

    /**
     * For CAPTURE, captureIndex is the 1-based capture number; for RESOLVED it is how many
     * captures the stall produced. stalledNanos counts from the last heartbeat before the stall.
     */
    public record Action(Kind kind, Side side, int stallSequence, int captureIndex,
                          long stalledNanos, long tick, long stalledAtTick) {
        public long stalledMillis() {
            return stalledNanos / 1_000_000L;
        }

        /**
         * True when no heartbeat arrived after the stall began, e.g. tick and stalledAtTick are
         * both 500.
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
    /** 首次调用 {@link #heartbeat()} 的线程，供采样时定位主循环线程。 */
    @Nullable
    private volatile Thread tickThread;

    private boolean stalled;
    private long stallStartNanos;
    private long nextCaptureNanos;
    private int capturesWritten;
    private int stallSequence;
    /** 本轮停顿起点时的 tick 计数快照；用来判定停顿结束前主循环是否推进过（绝对停滞 vs 慢推进）。 */
    private long stalledAtTick;

    public StallWatchdog(Side side, LongSupplier nanoClock,
                         long stallThresholdNanos, long repeatIntervalNanos, int maxCaptures) {
        this.side = side;
        this.nanoClock = nanoClock;
        // Values below 1 are raised to 1, so every stall allows at least one capture and the
        // interval stays positive.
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

    /** tick 循环结束时调用一次。推进 tick 计数、刷新心跳时刻，首次调用时记录当前线程。 */
    public void heartbeat() {
        ticks.incrementAndGet();
        lastHeartbeatNanos.set(nanoClock.getAsLong());
        if (tickThread == null) {
            tickThread = Thread.currentThread();
        }
    }

    /** 首次调用 {@link #heartbeat()} 的线程；尚无任何心跳时为 null。 */
    @Nullable
    public Thread tickThread() {
        return tickThread;
    }

    /** 距离最近一次心跳的毫秒数。 */
    public long millisSinceHeartbeat() {
        return (nanoClock.getAsLong() - lastHeartbeatNanos.get()) / 1_000_000L;
    }

    /**
     * 刷新心跳时刻并清除停顿状态与本轮采集计数，不产生 RESOLVED 动作。
     */
    public synchronized void resume() {
        // stallSequence is kept, and because stalled is cleared here, the interrupted stall never
        // gets a RESOLVED action.
        lastHeartbeatNanos.set(nanoClock.getAsLong());
        stalled = false;
        capturesWritten = 0;
    }

    /**
     * 应当由一个与驱动心跳解耦的定时器周期调用。
     *
     * @return 需要立即采样栈或汇报的动作，平时没有步骤时返回 null。
     */
    @Nullable
    public synchronized Action check() {
        long now = nanoClock.getAsLong();
        long since = now - lastHeartbeatNanos.get();
        if (since < stallThresholdNanos) {
            if (!stalled) {
                return null;
            }
            stalled = false;
            // Duration runs up to this check rather than to the heartbeat that ended the stall, so
            // it can exceed the real stall by up to one timer period.
            long duration = now - stallStartNanos;
            return new Action(Kind.RESOLVED, side, stallSequence, capturesWritten, duration, ticks.get(), stalledAtTick);
        }
        if (!stalled) {
            stalled = true;
            stallSequence++;
            // Start is the last heartbeat time, not the detection time: with a 2 s threshold, a
            // heartbeat at 10 s and a check at 12.5 s, start is 10 s and the first capture reports
            // 2.5 s.
            stallStartNanos = now - since;
            capturesWritten = 0;
            nextCaptureNanos = now;
            stalledAtTick = ticks.get();
        }
        // With maxCaptures 3, a 5 s interval and checks every second from 12.5 s, captures come at
        // 12.5, 17.5 and 22.5 s, then check returns null until the stall resolves.
        if (capturesWritten >= maxCaptures || now < nextCaptureNanos) {
            return null;
        }
        capturesWritten++;
        nextCaptureNanos = now + repeatIntervalNanos;
        return new Action(Kind.CAPTURE, side, stallSequence, capturesWritten, now - stallStartNanos, ticks.get(), stalledAtTick);
    }
}
