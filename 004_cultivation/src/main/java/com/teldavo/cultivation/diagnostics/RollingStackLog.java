/*
 * Keeps a size- and rate-bounded on-disk log of full stack records, with one budget shared by
 * every session directory under a common parent. offer() escapes and sizes a line, admits it
 * through a one-minute sliding window, and assigns it to a numbered segment file named with this
 * instance's random token. It then hands an append task to the asynchronous writer and returns a
 * Receipt carrying a reference and the running drop counters. When that task runs, retain() scans
 * all session-* sibling directories and deletes the oldest segments until the global count and
 * byte budget fit, and only then are the bytes appended. closeAdmission() stops new offers, and
 * pruneRetainedSegments() applies the same budget with nothing protected.
 */
package com.teldavo.cultivation.diagnostics;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public final class RollingStackLog {
    public static final long SEGMENT_BYTES = 20L * 1024 * 1024;
    public static final int RETAINED_SEGMENTS = 3;
    public static final int RECORDS_PER_MINUTE = 60;
    public static final int MAX_RECORD_BYTES = 1024 * 1024;
    private static final long MINUTE_NANOS = TimeUnit.MINUTES.toNanos(1);
    /**
     * Matches both the bare name and the token-and-number form that offer() produces, so retention
     * counts segments from every session.
     */
    private static final Pattern SEGMENT_NAME = Pattern.compile(
            "slow-tick-stacks(?:-[0-9a-f]{32}-[0-9]+)?\\.log");

    private final Path directory;
    private final Path root;
    private final LongSupplier clock;
    private final long segmentBytes;
    private final int retainedSegments;
    private final int maxRecordBytes;
    /**
     * Ring buffer of admission times in clock nanos: oldestAdmission indexes the earliest live
     * entry and admittedCount says how many follow it, so the next free slot is (oldestAdmission +
     * admittedCount) % length.
     */
    private final long[] admittedAt;
    /**
     * Holds 32 hex characters unique to this instance, so segment names from different sessions do
     * not collide even when their segment numbers match.
     */
    private final String token = UUID.randomUUID().toString().replace("-", "");

    private int oldestAdmission;
    private int admittedCount;
    private long segment;
    /**
     * Bytes promised to the current segment by records already handed to the writer, counted when
     * offered rather than after the write.
     */
    private long reservedBytes;
    private long quotaDropped;
    private long oversizedDropped;
    private long queueDropped;
    private boolean closed;

    public RollingStackLog(Path directory) {
        this(directory, System::nanoTime, SEGMENT_BYTES, RETAINED_SEGMENTS,
                RECORDS_PER_MINUTE, MAX_RECORD_BYTES);
    }

    /**
     * Built from the default constants, not from values passed to the full constructor.
     */
    public static String manifestPolicy() {
        return "\nfull_stack_segments_global=" + RETAINED_SEGMENTS
                + "\nfull_stack_segment_bytes=" + SEGMENT_BYTES
                + "\nfull_stack_record_bytes=" + MAX_RECORD_BYTES
                + "\nfull_stack_records_per_60s=" + RECORDS_PER_MINUTE
                + "\nfull_stack_reference_base=teldavo_diagnostics"
                + "\nfull_stack_retention=oldest_segments_across_sessions;"
                + "expired_references_are_not_reused\n";
    }

    public RollingStackLog(Path directory, LongSupplier clock, long segmentBytes,
                           int retainedSegments, int recordsPerMinute, int maxRecordBytes) {
        // Requiring maxRecordBytes <= segmentBytes means any record that passes the size check
        // fits in a freshly started segment.
        if (segmentBytes < 1 || retainedSegments < 1 || recordsPerMinute < 1
                || maxRecordBytes < 1 || maxRecordBytes > segmentBytes) {
            throw new IllegalArgumentException("Invalid full-stack log budget");
        }
        this.directory = directory.toAbsolutePath().normalize();
        // The parent holds the session directories that retention scans, and references are made
        // relative to it.
        this.root = this.directory.getParent();
        this.clock = clock;
        this.segmentBytes = segmentBytes;
        this.retainedSegments = retainedSegments;
        this.maxRecordBytes = maxRecordBytes;
        this.admittedAt = new long[recordsPerMinute];
    }

    public synchronized Receipt offer(
            AsyncDiagnosticWriter writer,
            long sampleTick,
            String line
    ) {
        if (closed) return receipt("session_closed", "unavailable");
        // Escaping CR and LF keeps each record on one line ending in a single newline; the size
        // check applies to the escaped UTF-8 bytes.
        byte[] bytes = (line.replace("\r", "\\r").replace("\n", "\\n") + "\n")
                .getBytes(StandardCharsets.UTF_8);
        if (bytes.length > maxRecordBytes) {
            oversizedDropped = incrementSaturated(oversizedDropped);
            return receipt("oversize", "unavailable");
        }
        long now = clock.getAsLong();
        // Expires admissions at least a minute old. Example with 60 slots: if all 60 were admitted
        // within the last 59 seconds, none expire and the offer is rate limited until the oldest
        // ages past a minute.
        while (admittedCount > 0 && now - admittedAt[oldestAdmission] >= MINUTE_NANOS) {
            oldestAdmission = (oldestAdmission + 1) % admittedAt.length;
            admittedCount--;
        }
        if (admittedCount == admittedAt.length) {
            quotaDropped = incrementSaturated(quotaDropped);
            return receipt("rate_limited", "unavailable");
        }

        // The slot is taken before the writer is asked, so a record the queue rejects still counts
        // against the minute's quota and its bytes stay reserved.
        admittedAt[(oldestAdmission + admittedCount) % admittedAt.length] = now;
        admittedCount++;
        // Rolls over when the record would overflow the current segment. Example with 20 MiB
        // segments: 19.5 MiB reserved leaves 0.5 MiB, so a 1 MiB record advances the segment and
        // starts the new file from 0 reserved.
        if (bytes.length > segmentBytes - reservedBytes) {
            segment++;
            reservedBytes = 0;
        }
        Path file = directory.resolve("slow-tick-stacks-" + token + "-" + segment + ".log");
        reservedBytes += bytes.length;
        if (!writer.submit(file.toString(), bytes.length, () -> append(file, bytes))) {
            queueDropped = incrementSaturated(queueDropped);
            return receipt("queue_rejected", "unavailable");
        }
        // Example: <directory name>/slow-tick-stacks-<token>-0.log#sample_tick=42, with forward
        // slashes on every platform.
        String reference = root.relativize(file).toString().replace('\\', '/')
                + "#sample_tick=" + sampleTick;
        return receipt("queued", reference);
    }

    /**
     * Only offer() checks this flag, so tasks already handed to the writer still run.
     */
    public synchronized void closeAdmission() {
        closed = true;
    }

    private Receipt receipt(String status, String reference) {
        return new Receipt(status, reference, quotaDropped, oversizedDropped, queueDropped);
    }

    /**
     * Applies the global count and byte budget with no segment protected and no bytes pending.
     */
    public void pruneRetainedSegments() throws IOException {
        retain(null, 0);
    }

    /**
     * Runs when the writer executes the task; retention runs before the write so the budget
     * already includes these bytes.
     */
    private void append(Path file, byte[] bytes) throws IOException {
        Files.createDirectories(directory);
        retain(file, bytes.length);
        Files.write(file, bytes, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    private void retain(Path protectedFile, long additionalBytes) throws IOException {
        List<Segment> files = segments();
        long total = 0;

        // The protected segment is never deleted here. Any other segment larger than a
        // full segment is removed before evaluating global retention.
        boolean exists = false;
        for (int index = files.size() - 1; index >= 0; index--) {
            Segment entry = files.get(index);
            if (entry.path().equals(protectedFile)) {
                exists = true;
                // Fails if the bytes already on disk plus this record would push the protected
                // segment past segmentBytes.
                if (entry.bytes() > segmentBytes - additionalBytes) {
                    throw new IOException("Full-stack segment reservation exceeded its limit");
                }
            } else if (entry.bytes() > segmentBytes) {
                Files.delete(entry.path());
                files.remove(index);
                continue;
            }
            total += entry.bytes();
        }
        // A protected file not yet on disk will be created by the write, so it counts as one more
        // segment.
        int count = files.size() + (protectedFile == null || exists ? 0 : 1);
        // multiplyExact throws ArithmeticException instead of wrapping if the byte budget
        // overflows a long.
        long byteLimit = Math.multiplyExact(segmentBytes, retainedSegments);
        // Files are oldest first, so this deletes the oldest other segments across all sessions.
        // Example with 3 retained: three existing segments plus a new protected file give count 4,
        // so the oldest is deleted and count drops to 3.
        for (Segment entry : files) {
            if (count <= retainedSegments && total <= byteLimit - additionalBytes) break;
            if (entry.path().equals(protectedFile)) continue;
            Files.delete(entry.path());
            total -= entry.bytes();
            count--;
        }
        // Reached when deleting every unprotected segment still did not bring count and bytes
        // within the limits.
        if (count > retainedSegments || total > byteLimit - additionalBytes) {
            throw new IOException("Full-stack retention cannot free its bounded disk budget");
        }
    }

    private List<Segment> segments() throws IOException {
        List<Segment> result = new ArrayList<>();
        // A missing root means no segments; links are not followed for the root, the session
        // directories or the files.
        if (!Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS)) return result;
        try (Stream<Path> sessions = Files.list(root)) {
            for (Path session : sessions
                    .filter(path -> path.getFileName().toString().startsWith("session-"))
                    .filter(path -> Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS))
                    .toList()) {
                try (Stream<Path> children = Files.list(session)) {
                    for (Path file : children
                            .filter(path -> SEGMENT_NAME.matcher(
                                    path.getFileName().toString()).matches())
                            .toList()) {
                        if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) continue;
                        result.add(new Segment(file, Files.size(file),
                                Files.getLastModifiedTime(file).toMillis()));
                    }
                }
            }
        }
        // Sorts by oldest modification first, with ties broken by path string so the deletion
        // order is deterministic.
        result.sort(Comparator.comparingLong(Segment::modified)
                .thenComparing(entry -> entry.path().toString()));
        return result;
    }

    /**
     * Drop counters stop at Long.MAX_VALUE rather than wrapping negative.
     */
    private static long incrementSaturated(long value) {
        return value == Long.MAX_VALUE ? value : value + 1;
    }

    /**
     * Carries the counter values as they stood when this receipt was made.
     */
    public record Receipt(String status, String reference, long quotaDropped,
                          long oversizedDropped, long queueDropped) {
        public String metadata() {
            return " | full_stack_status=" + status
                    + " | stack_ref=" + reference
                    + " | stack_quota_dropped=" + quotaDropped
                    + " | stack_oversize_dropped=" + oversizedDropped
                    + " | stack_queue_dropped=" + queueDropped;
        }
    }

    private record Segment(Path path, long bytes, long modified) {}
}
