/*
 * Drives RollingStackLog and AsyncDiagnosticWriter through static check methods, each of which
 * fails by throwing AssertionError from require. Every check opens a LogFixture, which owns a temp
 * directory and a writer and registers itself in LOG_FIXTURES until closed. Closing a fixture
 * releases its latches, joins its helper threads, closes the writer, deletes the directory tree
 * and unregisters the fixture. cleanupForGameTest closes any fixture a failed check left open.
 * Time is supplied through a nanosecond clock lambda, and latch-gated jobs hold the writer busy so
 * that in-flight and queued budgets can be observed.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.diagnostics.AsyncDiagnosticWriter;
import com.teldavo.cultivation.diagnostics.RollingStackLog;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/** GameTest coverage for the isolated diagnostic stack logger and writer. */
final class DiagnosticsLogChecks {
    /**
     * Open fixtures, added at the end of construction and removed as the last step of close, so
     * cleanupForGameTest can still reach a fixture whose check threw. It is a concurrent key set
     * because the writer and helper threads run alongside the check that owns it.
     */
    private static final Set<LogFixture> LOG_FIXTURES = ConcurrentHashMap.newKeySet();

    private DiagnosticsLogChecks() {
    }

    /**
     * All offers start at clock zero, and these constructor arguments admit two samples per sixty
     * seconds. Offers 1 and 2 are queued, offer 3 is dropped (count 1), and offer 4 at 60 s minus
     * 1 ns is dropped too (count 2). Offer 5 at exactly 60 s is queued again and still reports
     * both drops.
     */
    public static void fullStackQuotaUsesSlidingMinuteAndMarksDrops() throws IOException {
        try (LogFixture fixture = new LogFixture(8, 4096L)) {
            AtomicLong clock = new AtomicLong();
            RollingStackLog log = new RollingStackLog(
                    fixture.root.resolve("session-quota"), clock::get, 256L, 3, 2, 256);

            require(log.offer(fixture.writer, 1L, "sample_tick=1").status().equals("queued"), "First quota slot");
            require(log.offer(fixture.writer, 2L, "sample_tick=2").status().equals("queued"), "Second quota slot");
            RollingStackLog.Receipt denied = log.offer(fixture.writer, 3L, "sample_tick=3");
            require(denied.status().equals("rate_limited") && denied.reference().equals("unavailable")
                            && denied.metadata().contains("stack_quota_dropped=1"),
                    "Quota drop must be explicit");

            // One nanosecond short of a minute after the two admissions at time zero, so a sliding
            // window still holds both slots.
            clock.set(TimeUnit.MINUTES.toNanos(1L) - 1L);
            require(log.offer(fixture.writer, 4L, "sample_tick=4").status().equals("rate_limited"),
                    "A fixed clock-minute boundary must not admit a burst before sixty elapsed seconds");

            // The clock now reads exactly sixty seconds, the first instant at which the time-zero
            // admissions may expire.
            clock.incrementAndGet();
            RollingStackLog.Receipt next = log.offer(fixture.writer, 5L, "sample_tick=5");
            require(next.status().equals("queued") && next.quotaDropped() == 2L,
                    "Sliding quota must expire exactly at sixty seconds and preserve drop totals");
            require(fixture.writer.drain(2000L), "Quota fixture must drain");
            // Ticks 1 and 5 must land in the same segment as each other, while ticks 3 and 4 must
            // be absent from it, so rejected samples never reached disk.
            String retained = Files.readString(referencePath(fixture.root, next));
            require(retained.contains("sample_tick=1") && retained.contains("sample_tick=5")
                            && !retained.contains("sample_tick=3") && !retained.contains("sample_tick=4"),
                    "Rejected full stacks must not enter the writer");

            // Once admission is closed an offer must return session_closed without queuing a job,
            // even though the writer itself is still open.
            log.closeAdmission();
            require(log.offer(fixture.writer, 6L, "sample_tick=6").status().equals("session_closed")
                            && fixture.writer.pending() == 0L,
                    "Stopping admission before drain must reject a late watchdog sample");
        }
    }

    /**
     * Each sample is 98 characters ("sample_tick=N " plus 84 x), so two samples cannot share a
     * 128-byte segment. With at most three segments retained, the fourth write must expire the
     * first. A restarted instance on the same directory, and a second session directory, must keep
     * creating fresh segment identities.
     */
    public static void fullStackSegmentsRollWithStableReferencesAcrossSessions() throws IOException {
        try (LogFixture fixture = new LogFixture(16, 4096L)) {
            Path directory = fixture.root.resolve("session-first");
            RollingStackLog first = new RollingStackLog(directory, () -> 0L, 128L, 3, 60, 128);
            List<RollingStackLog.Receipt> receipts = new ArrayList<>();
            for (int tick = 1; tick <= 4; tick++) {
                receipts.add(writeStack(fixture, first, tick));
            }

            require(!Files.exists(referencePath(fixture.root, receipts.get(0))),
                    "The fourth segment must expire the oldest, never rename a new sample onto its reference");
            // Same directory and arguments as the first instance, so any identity derived only
            // from directory state would collide here.
            RollingStackLog restarted = new RollingStackLog(directory, () -> 0L, 128L, 3, 60, 128);
            receipts.add(writeStack(fixture, restarted, 5));
            RollingStackLog secondSession = new RollingStackLog(
                    fixture.root.resolve("session-second"), () -> 0L, 128L, 3, 60, 128);
            receipts.add(writeStack(fixture, secondSession, 6));
            receipts.add(writeStack(fixture, secondSession, 7));

            // Seven offers must yield seven different references, across the restart and the
            // second session.
            require(receipts.stream().map(RollingStackLog.Receipt::reference).distinct().count() == 7L,
                    "Restarting even in the same session directory must never reuse a segment identity");
            List<Path> files = fixture.files();
            // fixture.files walks the whole root, so this counts segments in every session
            // directory together.
            require(files.size() == 3, "Retention must be global across sessions and restarts");
            long total = 0L;
            for (Path file : files) {
                long size = Files.size(file);
                require(size <= 128L, "A segment exceeded its byte limit");
                total += size;
            }
            // 384 is three retained segments at the 128-byte limit each.
            require(total <= 384L, "All retained full-stack files exceeded the global byte limit");
            for (int index = 0; index < receipts.size(); index++) {
                Path file = referencePath(fixture.root, receipts.get(index));
                // The trailing space in the expected text pins the tick number, so the content
                // must match the sample that was written under that exact reference.
                if (Files.exists(file)) {
                    require(Files.readString(file).contains("sample_tick=" + (index + 1) + " "),
                            "A surviving reference resolved to a different sample after rolling");
                }
            }

            // A 512-byte file sits beside an unrelated file. Pruning must remove the oversized
            // segment-style file and leave notes.log unchanged.
            Path legacy = fixture.root.resolve("session-legacy/slow-tick-stacks.log");
            Files.createDirectories(legacy.getParent());
            Files.writeString(legacy, "x".repeat(512));
            Path unrelated = legacy.resolveSibling("notes.log");
            Files.writeString(unrelated, "preserve");
            // Pruning runs as a writer job with a 1-byte budget, and drain confirms it finished
            // before the files are checked.
            require(fixture.writer.submit("restart retention", 1L, secondSession::pruneRetainedSegments)
                            && fixture.writer.drain(2000L),
                    "Startup retention must finish");
            require(!Files.exists(legacy) && Files.readString(unrelated).equals("preserve"),
                    "Startup must prune oversized legacy companions without deleting unrelated evidence");
        }
    }

    /**
     * The last constructor argument caps a record at 64 here. U+6F22 takes three bytes in UTF-8,
     * so 22 of them are only 22 characters but 66 bytes, over the cap. The record must be refused
     * whole, with an oversize count and nothing queued.
     */
    public static void oversizedFullStackIsRejectedWithoutPartialRecord() throws IOException {
        try (LogFixture fixture = new LogFixture(4, 1024L)) {
            RollingStackLog log = new RollingStackLog(
                    fixture.root.resolve("session-size"), () -> 0L, 256L, 3, 60, 64);
            RollingStackLog.Receipt rejected = log.offer(fixture.writer, 1L, "\u6f22".repeat(22));
            require(rejected.status().equals("oversize") && rejected.oversizedDropped() == 1L
                            && rejected.metadata().contains("stack_ref=unavailable")
                            && fixture.writer.pending() == 0L,
                    "UTF-8 byte overflow must reject the whole record, not publish a truncated full stack");

            // This stack holds a real newline and carriage return, and the written line must show
            // them escaped as backslash-n and backslash-r.
            RollingStackLog.Receipt accepted = log.offer(fixture.writer, 2L, "sample_tick=2\ncaller\rentry");
            require(accepted.status().equals("queued") && fixture.writer.drain(2000L),
                    "Small stack must write");
            List<String> lines = Files.readAllLines(referencePath(fixture.root, accepted));
            require(lines.size() == 1 && lines.get(0).contains("\\ncaller\\rentry"),
                    "A retained full stack must occupy exactly one physical line");
        }
    }

    /**
     * Capacity 1 and a 1024-byte budget. The blocker holds 1000 bytes in flight and a 20-byte job
     * fills the one queue slot. A 34-character stack then overruns the 1020 bytes already held and
     * is refused. A 1-byte job would fit the byte budget but not the queue, making two drops.
     */
    public static void writerDrainIncludesInFlightAndReportsFailure() throws IOException, InterruptedException {
        try (LogFixture fixture = new LogFixture(1, 1024L)) {
            CountDownLatch entered = new CountDownLatch(1);
            CountDownLatch release = fixture.blocker();
            require(fixture.writer.submit("blocked", 1000L, () -> awaitBlocker(entered, release)),
                    "Blocker admitted");
            require(entered.await(2L, TimeUnit.SECONDS), "Writer entered blocker");
            // The worker has taken the blocker off the queue, yet drain must still time out and
            // pending must still count it with its 1000 bytes.
            require(!fixture.writer.drain(5L) && fixture.writer.pending() == 1L
                            && fixture.writer.pendingBytes() == 1000L,
                    "An empty queue must not claim the in-flight filesystem operation has drained");

            require(fixture.writer.submit("queued", 20L, () -> {}), "One waiting job admitted");
            RollingStackLog log = new RollingStackLog(
                    fixture.root.resolve("session-queue"), () -> 0L, 256L, 3, 60, 256);
            RollingStackLog.Receipt rejected = log.offer(fixture.writer, 2L, "sample_tick=2 " + "x".repeat(20));
            require(rejected.status().equals("queue_rejected") && rejected.queueDropped() == 1L,
                    "In-flight byte budget rejection must be carried in the summary receipt");
            require(!fixture.writer.submit("queue-full", 1L, () -> {}) && fixture.writer.dropped() == 2L,
                    "Queue cardinality also remains bounded and counted");

            release.countDown();
            require(fixture.writer.drain(2000L), "Released writer must drain both jobs");
            // From here the reporter throws after counting, so the next write failure exercises
            // both the failure counter and the reporter-failure counter.
            fixture.failReporter.set(true);
            Path blockedDirectory = fixture.root.resolve("session-file-obstacle");
            // A regular file occupies the path used as the segment directory, so the queued write
            // fails on the filesystem rather than at admission.
            Files.writeString(blockedDirectory, "A regular file cannot be a segment directory");
            RollingStackLog failing = new RollingStackLog(
                    blockedDirectory, () -> 0L, 256L, 3, 60, 256);
            require(failing.offer(fixture.writer, 3L, "sample_tick=3").status().equals("queued")
                            && fixture.writer.drain(2000L),
                    "Queue admission must remain distinct from the real filesystem failure that follows");
            AtomicBoolean survived = new AtomicBoolean();
            require(fixture.writer.submit("after-failure", 1L, () -> survived.set(true))
                            && fixture.writer.drain(2000L) && survived.get(),
                    "A failed file must not kill the writer");
            // Only the obstacle write fails over the fixture's life, so every counter is exactly
            // 1, and the failed job's bytes must be returned.
            require(fixture.writer.failed() == 1L && fixture.reportedFailures.get() == 1L
                            && fixture.writer.reporterFailed() == 1L && fixture.writer.pendingBytes() == 0L,
                    "Write/reporting failures must count independently and release the job budget");
        }
        // Runs after the fixture above is closed, using its own fixture with an admission probe.
        closingWriterCannotOvertakeAcceptedAdmission();
    }

    /**
     * The fixture's admission probe parks the submitting thread inside submit after admission has
     * accepted. A concurrent close must then be BLOCKED on the same monitor instead of seeing an
     * empty writer and finishing. Once the probe is released, the submitted job must still run
     * before close returns.
     */
    private static void closingWriterCannotOvertakeAcceptedAdmission()
            throws IOException, InterruptedException {
        CountDownLatch entered = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        try (LogFixture fixture = new LogFixture(2, 1024L, () -> {
            try {
                awaitBlocker(entered, release);
            } catch (IOException failure) {
                throw new java.io.UncheckedIOException(failure);
            }
        })) {
            // Registered so that fixture close releases the probe if an assertion fails while the
            // submitter is parked.
            fixture.blockers.add(release);
            AtomicBoolean wrote = new AtomicBoolean();
            AtomicBoolean closed = new AtomicBoolean();
            AtomicReference<Throwable> failure = new AtomicReference<>();
            Thread submitter = fixture.thread("diagnostics-submit-close-admission", () -> {
                try {
                    require(fixture.writer.submit("racing-close", 1L, () -> wrote.set(true)),
                            "Submission already inside admission must complete");
                } catch (Throwable problem) {
                    failure.set(problem);
                }
            });
            submitter.start();
            require(entered.await(2L, TimeUnit.SECONDS), "Submission paused after accepting check");
            Thread closer = fixture.thread("diagnostics-submit-close-drain", () -> {
                try {
                    fixture.writer.close();
                    closed.set(true);
                } catch (Throwable problem) {
                    failure.set(problem);
                }
            });
            closer.start();
            // Deadline comparison by subtraction stays correct even if System.nanoTime wraps.
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(2L);
            // Spins until the closer reaches BLOCKED, or until it closes early, a thread records a
            // failure, or two seconds pass; the require below tells those cases apart.
            while (!closed.get() && closer.getState() != Thread.State.BLOCKED
                    && failure.get() == null && System.nanoTime() - deadline < 0L) {
                Thread.yield();
            }
            require(!closed.get() && closer.getState() == Thread.State.BLOCKED,
                    "Close must share admission's monitor; it cannot observe pending=0 before an accepted enqueue");
            release.countDown();
            submitter.join(2000L);
            closer.join(2000L);
            require(failure.get() == null && !submitter.isAlive() && !closer.isAlive() && closed.get()
                            && wrote.get() && fixture.writer.pending() == 0L,
                    "Closing must drain the accepted racing submission and leave no stranded job");
        }
    }

    /**
     * Throws FixtureAbort while a blocker is running and a file job is queued, then checks in the
     * catch what try-with-resources cleanup did. Close must release the blocker, let the writer
     * finish the file job, delete the directory and unregister the fixture, all without adding a
     * suppressed exception.
     */
    public static void failedDiagnosticFixtureReleasesWorkerAndDeletesFiles()
            throws IOException, InterruptedException {
        int initialFixtures = LOG_FIXTURES.size();
        LogFixture fixture = new LogFixture(2, 1024L);
        AtomicBoolean wroteBeforeCleanup = new AtomicBoolean();
        // The alias keeps the fixture reachable in the catch block after try-with-resources has
        // closed it.
        try (LogFixture owned = fixture) {
            CountDownLatch entered = new CountDownLatch(1);
            CountDownLatch release = fixture.blocker();
            require(fixture.writer.submit("aborted-blocker", 1L,
                            () -> awaitBlocker(entered, release)), "Blocker admitted");
            require(entered.await(2L, TimeUnit.SECONDS), "Fixture reached the pending window");
            require(fixture.writer.submit("aborted-file", 1L, () -> {
                        Files.writeString(fixture.root.resolve("pending.log"), "complete before cleanup");
                        wroteBeforeCleanup.set(true);
                    }),
                    "Fixture queued its pending file");
            throw new FixtureAbort();
        } catch (FixtureAbort expected) {
            require(expected.getSuppressed().length == 0,
                    "The intentional abort must not hide a suppressed fixture cleanup failure");
            require(wroteBeforeCleanup.get(), "Abort cleanup must drain before removing its directory");
            require(!Files.exists(fixture.root) && fixture.writer.pending() == 0L
                            && LOG_FIXTURES.size() == initialFixtures && !LOG_FIXTURES.contains(fixture),
                    "An assertion-window abort must release its worker, temp files and batch fallback ownership");
            return;
        }
    }

    /**
     * Closes every still-registered fixture even if some fail. The first failure creates one
     * IOException and every failure is attached to it as suppressed. The loop works on a copy
     * because close removes each fixture from the live set.
     */
    public static void cleanupForGameTest() throws IOException {
        IOException failure = null;
        for (LogFixture fixture : List.copyOf(LOG_FIXTURES)) {
            try {
                fixture.close();
            } catch (IOException | RuntimeException problem) {
                if (failure == null) {
                    failure = new IOException("Diagnostics fixture cleanup failed");
                }
                failure.addSuppressed(problem);
            }
        }
        if (failure != null) {
            throw failure;
        }
    }

    /**
     * Offers a 98-character sample and waits for it to reach disk. Setting the file time to the
     * tick in milliseconds gives segments written in the same instant ages ordered by tick.
     */
    private static RollingStackLog.Receipt writeStack(LogFixture fixture, RollingStackLog log, int tick)
            throws IOException {
        RollingStackLog.Receipt receipt = log.offer(
                fixture.writer, tick, "sample_tick=" + tick + " " + "x".repeat(84));
        require(receipt.status().equals("queued") && fixture.writer.drain(2000L),
                "Rolling stack must finish");
        Files.setLastModifiedTime(referencePath(fixture.root, receipt), FileTime.fromMillis(tick));
        return receipt;
    }

    /**
     * References look like a relative path, then '#', then a suffix; the part before the first '#'
     * is resolved against the root. A reference with no '#', such as "unavailable", makes
     * substring throw StringIndexOutOfBoundsException.
     */
    private static Path referencePath(Path root, RollingStackLog.Receipt receipt) {
        return root.resolve(receipt.reference().substring(0, receipt.reference().indexOf('#')));
    }

    /**
     * Signals that the job has started, then waits up to two seconds. A timeout becomes an
     * IOException, and an interrupt is turned into an IOException after the thread's interrupt
     * flag is restored.
     */
    private static void awaitBlocker(CountDownLatch entered, CountDownLatch release) throws IOException {
        entered.countDown();
        try {
            if (!release.await(2L, TimeUnit.SECONDS)) {
                throw new IOException("Fixture blocker was not released");
            }
        } catch (InterruptedException failure) {
            Thread.currentThread().interrupt();
            throw new IOException(failure);
        }
    }

    /**
     * Exception type used only by the abort check, so its catch cannot swallow a real assertion or
     * cleanup failure.
     */
    private static final class FixtureAbort extends RuntimeException {
    }

    private static final class LogFixture implements AutoCloseable {
        private final Path root;
        private final AsyncDiagnosticWriter writer;
        /**
         * Counts every reporter call, including those that then throw.
         */
        private final AtomicLong reportedFailures = new AtomicLong();
        /**
         * When set, the reporter throws after counting, to test how the writer handles a failing
         * reporter.
         */
        private final AtomicBoolean failReporter = new AtomicBoolean();
        /**
         * Latches counted down first in close, so any job or thread waiting on them can finish.
         */
        private final List<java.util.concurrent.CountDownLatch> blockers = new ArrayList<>();
        /**
         * Helper threads joined in close; one still alive after two seconds fails cleanup.
         */
        private final List<Thread> threads = new ArrayList<>();

        private LogFixture(int capacity, long bytes) throws IOException {
            this(capacity, bytes, null);
        }

        /**
         * The temp directory is created first. If the writer constructor throws, the still-empty
         * directory is deleted and the fixture is never registered. A null admissionProbe is
         * passed straight through.
         */
        private LogFixture(int capacity, long bytes, Runnable admissionProbe) throws IOException {
            root = Files.createTempDirectory("teldavo-diagnostics-1513-");
            boolean initialized = false;
            try {
                writer = new AsyncDiagnosticWriter(capacity, bytes, "diagnostics-isolated-check",
                        (description, failure, total) -> {
                            reportedFailures.incrementAndGet();
                            if (failReporter.get()) {
                                throw new IllegalStateException("Injected reporting failure");
                            }
                        }, admissionProbe);
                // Registration happens only once the writer exists, so cleanupForGameTest never
                // sees a fixture without one.
                LOG_FIXTURES.add(this);
                initialized = true;
            } finally {
                if (!initialized) {
                    Files.deleteIfExists(root);
                }
            }
        }

        private CountDownLatch blocker() {
            CountDownLatch result = new CountDownLatch(1);
            blockers.add(result);
            return result;
        }

        /**
         * Daemon, so a stuck helper cannot keep the JVM alive. It is recorded so close can join
         * it.
         */
        private Thread thread(String name, Runnable task) {
            Thread result = new Thread(task, name);
            result.setDaemon(true);
            threads.add(result);
            return result;
        }

        /**
         * Walks the whole root, so the result includes every session subdirectory.
         */
        private List<Path> files() throws IOException {
            try (var files = Files.walk(root)) {
                return files.filter(Files::isRegularFile).toList();
            }
        }

        /**
         * The order matters. Latches are released before joining threads and closing the writer,
         * otherwise those would wait on jobs that never end. Files are deleted only after the
         * writer is closed. If any step throws, the fixture stays registered, so
         * cleanupForGameTest can try again.
         */
        @Override
        public void close() throws IOException {
            for (CountDownLatch blocker : blockers) {
                blocker.countDown();
            }
            for (Thread thread : threads) {
                try {
                    thread.join(2000L);
                } catch (InterruptedException failure) {
                    Thread.currentThread().interrupt();
                    throw new IOException("Fixture thread cleanup was interrupted", failure);
                }
                if (thread.isAlive()) {
                    throw new IOException("Fixture thread did not finish: " + thread.getName());
                }
            }
            writer.close();
            if (Files.exists(root)) {
                try (var files = Files.walk(root)) {
                    // Reverse path order lists children before their parents, so each directory is
                    // already empty when it is deleted.
                    for (Path path : files.sorted(Comparator.reverseOrder()).toList()) {
                        Files.deleteIfExists(path);
                    }
                }
            }
            LOG_FIXTURES.remove(this);
        }
    }

    /**
     * Throws AssertionError rather than an IOException, so catch blocks for IOException or
     * FixtureAbort do not absorb a failed check.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }
}
