/*
 * Runs queued write actions on one background thread that starts on first use, and limits
 * admission by both a job count and a total byte weight. submit reserves a byte weight and a
 * pending slot before queuing a job. The worker releases both after the action finishes or throws,
 * so pending and pendingBytes count admitted jobs that have not completed. close stops admission,
 * waits for pending work to drain, then joins the worker. The dropped, failed and reporter-failure
 * counters stop at Long.MAX_VALUE instead of wrapping.
 */
package com.teldavo.cultivation.diagnostics;

import com.teldavo.cultivation.util.ModThreads;

import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public final class AsyncDiagnosticWriter implements AutoCloseable {
    /**
     * The poll timeout makes the worker re-check its exit condition about every 50 ms even with an
     * empty queue, so it can stop after close.
     */
    private static final long POLL_MILLIS = 50L;

    @FunctionalInterface
    public interface WriteAction {
        /**
         * Runs on the worker thread; an IOException or RuntimeException it throws is counted and
         * reported, never propagated to the submitter.
         */
        void write() throws IOException;
    }

    @FunctionalInterface
    public interface FailureReporter {
        /**
         * Called on the worker thread with the job description, the exception and the failure
         * count after incrementing, e.g. 1 for the first failure.
         */
        void report(String description, Exception failure, long failureCount);
    }

    private final ArrayBlockingQueue<Job> queue;
    private final long byteCapacity;
    private final FailureReporter failures;
    private final String threadName;
    /**
     * Optional hook run under the writer's lock for every submission that passes the accepting and
     * null checks, before its bytes are reserved; null means none.
     */
    private final Runnable admissionProbe;
    /**
     * Incremented before the offer, so a job the worker finishes at once never drives it below
     * zero or ends the worker loop early.
     */
    private final AtomicLong pending = new AtomicLong();
    private final AtomicLong pendingBytes = new AtomicLong();
    private final AtomicLong dropped = new AtomicLong();
    private final AtomicLong failed = new AtomicLong();
    private final AtomicLong reporterFailed = new AtomicLong();
    /**
     * Cleared in close under the same lock submit holds, so no job is admitted once that block has
     * run.
     */
    private volatile boolean accepting = true;
    /**
     * Stays null until the first job is queued.
     */
    private volatile Thread thread;

    public AsyncDiagnosticWriter(
            int capacity,
            long byteCapacity,
            String threadName,
            FailureReporter failures) {
        this(capacity, byteCapacity, threadName, failures, null);
    }

    public AsyncDiagnosticWriter(
            int capacity,
            long byteCapacity,
            String threadName,
            FailureReporter failures,
            Runnable admissionProbe) {
        if (capacity < 1 || byteCapacity < 1L) {
            throw new IllegalArgumentException("Invalid writer budget");
        }
        this.queue = new ArrayBlockingQueue<>(capacity);
        this.byteCapacity = byteCapacity;
        this.threadName = threadName;
        this.failures = failures;
        this.admissionProbe = admissionProbe;
    }

    /**
     * Returns false and counts a drop when closed, when the action is null, when the byte budget
     * is exceeded or when the queue is full.
     */
    public synchronized boolean submit(String description, long bytes, WriteAction action) {
        // Zero or negative sizes still cost 1, so every job consumes some byte budget.
        long weight = Math.max(1L, bytes);
        if (!this.accepting || action == null) {
            incrementSaturated(this.dropped);
            return false;
        }
        if (this.admissionProbe != null) {
            this.admissionProbe.run();
        }
        if (!this.reserveBytes(weight)) {
            incrementSaturated(this.dropped);
            return false;
        }
        this.pending.incrementAndGet();
        // On a full queue both reservations are rolled back, so the counters reflect only queued
        // jobs.
        if (!this.queue.offer(new Job(description, weight, action))) {
            this.pending.decrementAndGet();
            this.pendingBytes.addAndGet(-weight);
            incrementSaturated(this.dropped);
            return false;
        }
        this.start();
        return true;
    }

    private boolean reserveBytes(long bytes) {
        while (true) {
            long existing = this.pendingBytes.get();
            // Comparing against capacity minus existing avoids overflowing existing plus bytes;
            // e.g. capacity 100 with 90 pending rejects 15 and accepts 10.
            if (bytes > this.byteCapacity - existing) {
                return false;
            }
            // A failed CAS means another thread, such as the worker releasing a job, changed the
            // total, so the check is repeated on the fresh value.
            if (this.pendingBytes.compareAndSet(existing, existing + bytes)) {
                return true;
            }
        }
    }

    private void start() {
        // Lock-free fast path once the worker exists.
        if (this.thread != null) {
            return;
        }
        // Re-checked under the queue monitor so concurrent callers create only one worker.
        synchronized (this.queue) {
            if (this.thread != null) {
                return;
            }
            Thread started = ModThreads.daemon(this::run, this.threadName);
            started.setDaemon(true);
            this.thread = started;
            started.start();
        }
    }

    private void run() {
        // After close the loop continues until every admitted job has run, then exits when pending
        // reaches zero.
        while (this.accepting || this.pending.get() > 0L) {
            try {
                Job job = this.queue.poll(POLL_MILLIS, TimeUnit.MILLISECONDS);
                if (job == null) {
                    continue;
                }
                try {
                    job.action().write();
                } catch (IOException | RuntimeException failure) {
                    long count = incrementSaturated(this.failed);
                    this.reportFailure(job.description(), failure, count);
                } finally {
                    // Releasing in finally lets the budget recover whether the write succeeds or
                    // fails.
                    this.pendingBytes.addAndGet(-job.bytes());
                    this.pending.decrementAndGet();
                }
            } catch (InterruptedException exception) {
                // Interruption ends the worker at once with the interrupt flag restored; jobs
                // still queued are not run.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private void reportFailure(String description, Exception failure, long count) {
        try {
            // A reporter that throws is counted in reporterFailed rather than ending the worker.
            this.failures.report(description, failure, count);
        } catch (RuntimeException reportingFailure) {
            incrementSaturated(this.reporterFailed);
        }
    }

    public boolean drain(long timeoutMilliseconds) {
        // Negative timeouts act as zero, so drain(0) returns true only when nothing is pending.
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(Math.max(0L, timeoutMilliseconds));
        while (this.pending.get() > 0L) {
            // The nanoTime difference is compared with zero instead of comparing absolute values,
            // which stays correct if nanoTime wraps.
            if (System.nanoTime() - deadline >= 0L) {
                return false;
            }
            try {
                Thread.sleep(5L);
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    public long dropped() {
        return this.dropped.get();
    }

    public long failed() {
        return this.failed.get();
    }

    public long reporterFailed() {
        return this.reporterFailed.get();
    }

    public long pending() {
        return this.pending.get();
    }

    public long pendingBytes() {
        return this.pendingBytes.get();
    }

    @Override
    public void close() {
        synchronized (this) {
            this.accepting = false;
        }
        // Up to 2 s to empty the queue, then up to another 2 s for the worker to exit.
        this.drain(2000L);
        Thread started = this.thread;
        // No worker means nothing was ever queued.
        if (started == null) {
            return;
        }
        try {
            started.join(2000L);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
        if (started.isAlive()) {
            throw new IllegalStateException("Diagnostics writer did not finish");
        }
    }

    /**
     * Returns the new value, which stays at Long.MAX_VALUE once reached instead of turning
     * negative.
     */
    private static long incrementSaturated(AtomicLong counter) {
        return counter.updateAndGet(value -> value == Long.MAX_VALUE ? value : value + 1L);
    }

    /**
     * bytes holds the reserved weight, which the worker subtracts after running the action.
     */
    private record Job(String description, long bytes, WriteAction action) {
    }
}
