/*
 * Moves diagnostic writes onto one background daemon thread, started lazily, so callers do not
 * wait on the I/O. Under the writer's lock, submit reserves a share of a byte budget and a queue
 * slot. It counts a drop when either is used up or the writer is closed. The thread polls jobs,
 * runs each action, passes failures to the reporter and then releases that job's budget. drain
 * waits for the shared pending count to reach zero, and close stops admission, drains, then joins
 * the thread.
 */
package com.teldavo.cultivation.diagnostics;

import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public final class AsyncDiagnosticWriter implements AutoCloseable {

    @FunctionalInterface
    public interface WriteAction {
        void write() throws IOException;
    }

    @FunctionalInterface
    public interface FailureReporter {
        void report(String description, Exception failure, long failureCount);
    }

    private static final long POLL_MILLIS = 50L;

    /**
     * bytes is the amount reserved at submit. The writer thread gives it back after the action
     * returns or throws.
     */
    private record Job(String description, long bytes, WriteAction action) {
    }

    private final ArrayBlockingQueue<Job> queue;
    private final long byteCapacity;
    private final String threadName;
    private final FailureReporter failures;
    private final Runnable admissionProbe;
    /**
     * Incremented before the offer, so it never falls below the number of queued jobs that the run
     * loop still has to handle.
     */
    private final AtomicLong pending = new AtomicLong();
    private final AtomicLong pendingBytes = new AtomicLong();
    private final AtomicLong dropped = new AtomicLong();
    private final AtomicLong failed = new AtomicLong();
    private final AtomicLong reporterFailed = new AtomicLong();
    private volatile boolean accepting = true;
    private volatile Thread thread;

    public AsyncDiagnosticWriter(int capacity, long byteCapacity, String threadName, FailureReporter failures) {
        this(capacity, byteCapacity, threadName, failures, null);
    }

    public AsyncDiagnosticWriter(int capacity, long byteCapacity, String threadName,
                          FailureReporter failures, Runnable admissionProbe) {
        if (capacity < 1 || byteCapacity < 1) throw new IllegalArgumentException("Invalid writer budget");
        this.queue = new ArrayBlockingQueue<>(capacity);
        this.byteCapacity = byteCapacity;
        this.threadName = threadName;
        this.failures = failures;
        this.admissionProbe = admissionProbe;
    }

    public synchronized boolean submit(String description, long bytes, WriteAction action) {
        // Sizes of zero or less count as one byte, so every job uses some budget; for example,
        // bytes=0 reserves 1.
        long jobBytes = Math.max(1L, bytes);
        if (!accepting || action == null) {
            incrementSaturated(dropped);
            return false;
        }
        // The probe runs only for jobs that passed the open and null checks, before any budget is
        // reserved.
        if (admissionProbe != null) admissionProbe.run();
        if (!reserveBytes(jobBytes)) {
            incrementSaturated(dropped);
            return false;
        }
        pending.incrementAndGet();
        // On a full queue both reservations are undone, so the counters match what is actually
        // queued.
        if (!queue.offer(new Job(description, jobBytes, action))) {
            pending.decrementAndGet();
            pendingBytes.addAndGet(-jobBytes);
            incrementSaturated(dropped);
            return false;
        }
        start();
        return true;
    }

    /**
     * The check subtracts from capacity instead of adding to current. With capacity 100 and
     * current 70, a 40-byte job fails (40 > 30) and a 30-byte job brings the total to 100. A
     * failed compareAndSet retries with the fresh value.
     */
    private boolean reserveBytes(long jobBytes) {
        while (true) {
            long current = pendingBytes.get();
            if (jobBytes > byteCapacity - current) return false;
            if (pendingBytes.compareAndSet(current, current + jobBytes)) return true;
        }
    }

    private void start() {
        // The volatile read skips the lock once the thread exists; the second check under the lock
        // stops two threads being created.
        if (thread != null) return;
        synchronized (queue) {
            if (thread != null) return;
            Thread writer = new Thread(this::run, threadName);
            writer.setDaemon(true);
            thread = writer;
            writer.start();
        }
    }

    private void run() {
        // After close the loop keeps going until pending reaches zero, so admitted jobs are still
        // written. The poll timeout lets it recheck the flag.
        while (accepting || pending.get() > 0L) {
            try {
                Job job = queue.poll(POLL_MILLIS, TimeUnit.MILLISECONDS);
                if (job == null) continue;
                try {
                    job.action().write();
                } catch (IOException | RuntimeException exception) {
                    long count = incrementSaturated(failed);
                    reportFailure(job.description(), exception, count);
                } finally {
                    pendingBytes.addAndGet(-job.bytes());
                    pending.decrementAndGet();
                }
            } catch (InterruptedException interrupted) {
                // An interrupt ends the loop at once, and any jobs still queued stay counted in
                // pending.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private void reportFailure(String description, Exception failure, long count) {
        try {
            failures.report(description, failure, count);
        } catch (RuntimeException reporterFailure) {
            incrementSaturated(reporterFailed);
        }
    }

    public boolean drain(long timeoutMillis) {
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(Math.max(0L, timeoutMillis));
        while (pending.get() > 0L) {
            // Comparing the difference stays correct if nanoTime wraps; a zero or negative timeout
            // checks pending just once.
            if (System.nanoTime() - deadline >= 0L) return false;
            try {
                Thread.sleep(5L);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    public long dropped() { return dropped.get(); }
    public long failed() { return failed.get(); }
    public long reporterFailed() { return reporterFailed.get(); }
    public long pending() { return pending.get(); }
    public long pendingBytes() { return pendingBytes.get(); }

    @Override
    public void close() {
        // Setting the flag under the submit lock means no admission is in progress when it flips,
        // and every later submit is dropped.
        synchronized (this) {
            accepting = false;
        }
        drain(2_000L);
        Thread writer = thread;
        if (writer == null) return;
        try {
            writer.join(2_000L);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
        // Reached when the writer is still alive after the 2-second drain and the 2-second join.
        if (writer.isAlive()) throw new IllegalStateException("Diagnostics writer did not finish");
    }

    private static long incrementSaturated(AtomicLong counter) {
        // Counters stop at Long.MAX_VALUE instead of wrapping to negative.
        return counter.updateAndGet(value -> value == Long.MAX_VALUE ? value : value + 1L);
    }
}
