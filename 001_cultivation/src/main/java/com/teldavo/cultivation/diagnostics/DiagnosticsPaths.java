package com.teldavo.cultivation.diagnostics;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.jetbrains.annotations.Nullable;

/**
 * Filesystem layout for the diagnostics system. All writes here are best-effort:
 * a disk problem (full disk, permissions, a path collision) never throws into
 * the caller.
 *
 * <p>Layout: {@code <gamedir>/teldavo_diagnostics/session-<timestamp>/}.
 * Session directories are pruned oldest-first down to a configurable count; only
 * names with the {@code session-} prefix are ever considered, so other folders
 * under {@code teldavo_diagnostics} are left untouched.
 */
public final class DiagnosticsPaths {
    public static final String ROOT_DIR_NAME = "teldavo_diagnostics";
    public static final String SESSION_PREFIX = "session-";
    /** Queued writes wait here; a full queue or byte budget drops the write and counts it. */
    private static final AsyncDiagnosticWriter WRITER = new AsyncDiagnosticWriter(
            256, 4L * RollingStackLog.MAX_RECORD_BYTES, "teldavo-diagnostics-writer",
            (description, failure, failureCount) -> {
                // Failures are only counted; stop reports the total.
            });

    private DiagnosticsPaths() {
    }

    /** The diagnostics root under a game directory. */
    public static Path root(Path gameDir) {
        return gameDir.resolve(ROOT_DIR_NAME);
    }

    /** A session directory named by a pre-formatted stamp ({@code yyyyMMdd-HHmmss}). */
    public static Path sessionDir(Path root, String stamp) {
        // A stamp in the STAMP format gives names that sort by time as text, which pruning relies
        // on.
        return root.resolve(SESSION_PREFIX + stamp);
    }

    /**
     * Deletes the oldest session directories so at most {@code keep} remain.
     *
     * @param root             the diagnostics root ({@link #root})
     * @param keep             sessions to retain, including the current one (clamped to >= 1)
     * @param protectedSession session directory that must never be deleted (may be null)
     * @return how many session directories were removed
     */
    public static int pruneSessions(Path root, int keep, @Nullable Path protectedSession) {
        if (root == null || !Files.isDirectory(root)) {
            return 0;
        }
        // A keep of zero or less still retains one session.
        int bounded = Math.max(1, keep);
        List<Path> sessions = new ArrayList<>();
        // Plain files and folders without the prefix are never listed, so they are never deleted.
        try (Stream<Path> children = Files.list(root)) {
            children.filter(Files::isDirectory)
                    .filter(path -> path.getFileName().toString().startsWith(SESSION_PREFIX))
                    .forEach(sessions::add);
        } catch (IOException ignored) {
            return 0;
        }
        // Same-layout timestamps sort chronologically as text.
        sessions.sort(Comparator.comparing(path -> path.getFileName().toString()));
        // With 7 sessions and keep 5, two are removed. A zero or negative result deletes nothing.
        int removable = sessions.size() - bounded;
        int removed = 0;
        for (Path session : sessions) {
            if (removed >= removable) {
                break;
            }
            // Paths are compared in absolute form so relative and absolute spellings match. The
            // protected session is skipped and the next one in order is tried instead.
            if (protectedSession != null
                    && session.toAbsolutePath().equals(protectedSession.toAbsolutePath())) {
                continue;
            }
            // A failed delete is not counted, so the loop moves on to a newer session to reach the
            // count.
            if (deleteRecursively(session)) {
                removed++;
            }
        }
        return removed;
    }

    /** Test seam: removes a directory tree like startup pruning does. */
    public static boolean deleteRecursivelyForGameTest(Path directory) {
        return deleteRecursively(directory);
    }

    static boolean deleteRecursively(Path directory) {
        // An I/O failure midway leaves a partly deleted tree and returns false.
        try (Stream<Path> walk = Files.walk(directory)) {
            // Reverse order visits children before their parent directories.
            List<Path> entries = walk.sorted(Comparator.reverseOrder()).toList();
            for (Path entry : entries) {
                Files.deleteIfExists(entry);
            }
            return true;
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * Appends one line to a file, creating parent directories as needed. Returns
     * false (instead of throwing) if the write fails.
     */
    public static boolean appendLine(Path file, String line) {
        // Uses the platform line separator.
        return write(file, line + System.lineSeparator(), true);
    }

    /** Writes a whole document, truncating any previous content. */
    public static boolean writeDocument(Path file, String content) {
        return write(file, content, false);
    }

    /** Queues one line for the writer thread. Returns false when the queue refused it. */
    public static boolean appendLineAsync(Path file, String line) {
        if (file == null || line == null) {
            return false;
        }
        byte[] bytes = (line + System.lineSeparator()).getBytes(StandardCharsets.UTF_8);
        return WRITER.submit(file.toString(), bytes.length, () -> {
            Path parent = file.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            Files.write(file, bytes, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        });
    }

    /** Offers one full stack to the session's rolling stack log, written on the writer thread. */
    public static RollingStackLog.Receipt appendStackAsync(RollingStackLog log, long sampleTick, String line) {
        return log.offer(WRITER, sampleTick, line);
    }

    /** Queues the removal of full-stack segments past the retained count. */
    public static boolean pruneStackSegmentsAsync(RollingStackLog log) {
        return WRITER.submit("prune full-stack segments", 1L, log::pruneRetainedSegments);
    }

    /** Waits up to the timeout for queued writes; false when some are still pending. */
    public static boolean drainAsyncWrites(long timeoutMilliseconds) {
        return WRITER.drain(timeoutMilliseconds);
    }

    public static long asyncDroppedLines() {
        return WRITER.dropped();
    }

    public static long asyncFailedLines() {
        return WRITER.failed();
    }

    private static boolean write(Path file, String content, boolean append) {
        if (file == null || content == null) {
            return false;
        }
        try {
            Path parent = file.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            // Append mode creates a missing file. Document mode replaces any earlier content.
            if (append) {
                Files.writeString(file, content, StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } else {
                Files.writeString(file, content, StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING,
                        StandardOpenOption.WRITE);
            }
            return true;
        } catch (IOException | RuntimeException ignored) {
            return false;
        }
    }
}
