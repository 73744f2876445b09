/*
 * Builds one text report for a stall. It starts with a header holding the title, the capture time
 * and optional context, then adds deadlock, memory, chunk ticket census and recent event sections,
 * and ends with every live thread's stack. The deadlock and thread sections catch their own
 * RuntimeException and the census catches any Throwable, so their failures become an "unavailable"
 * line and the rest of the report is still returned. appendThread() renders thread entries for
 * both the deadlock section and the all-threads section.
 */
package com.teldavo.cultivation.diagnostics;

import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.time.Instant;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/** Renders a complete thread snapshot plus a deadlock analysis. */
public final class ThreadDumpWriter {
    private ThreadDumpWriter() {}

    public static String capture(
            String title,
            String context,
            @Nullable List<EventTrail.Entry> trail
    ) {
        // A 64 KiB initial capacity limits regrowth while appending large multi-thread dumps.
        StringBuilder out = new StringBuilder(65536);
        out.append("=== ").append(title).append(" ===").append('\n');
        out.append("captured: ").append(Instant.now()).append('\n');
        if (context != null && !context.isBlank()) {
            out.append(context).append('\n');
        }
        out.append('\n');

        ThreadMXBean threads = ManagementFactory.getThreadMXBean();
        appendDeadlockVerdict(out, threads);
        appendMemory(out);
        appendChunkCensus(out);
        appendTrail(out, trail);

        out.append("--- all threads ---").append('\n');
        ThreadInfo[] all;
        try {
            // Monitor and synchronizer details are requested only where the JVM supports them,
            // since asking for unsupported ones throws UnsupportedOperationException.
            all = threads.dumpAllThreads(
                    threads.isObjectMonitorUsageSupported(),
                    threads.isSynchronizerUsageSupported());
        } catch (RuntimeException exception) {
            out.append("thread dump unavailable: ").append(exception).append('\n');
            return out.toString();
        }
        for (ThreadInfo info : all) {
            if (info != null) appendThread(out, info);
        }
        return out.toString();
    }

    private static void appendDeadlockVerdict(StringBuilder out, ThreadMXBean threads) {
        out.append("--- deadlock verdict ---").append('\n');
        long[] deadlocked = null;
        try {
            // findDeadlockedThreads also covers ownable synchronizers such as ReentrantLock;
            // without synchronizer support, only cycles on object monitors can be found.
            deadlocked = threads.isSynchronizerUsageSupported()
                    ? threads.findDeadlockedThreads()
                    : threads.findMonitorDeadlockedThreads();
        } catch (RuntimeException exception) {
            // Returns before any verdict, so the report shows the failure instead of a claim
            // either way.
            out.append("deadlock detection unavailable: ").append(exception).append('\n').append('\n');
            return;
        }
        // Both methods return null when no deadlock exists. If detection threw, no verdict is
        // written below.
        if (deadlocked != null && deadlocked.length != 0) {
            out.append("DEADLOCK DETECTED across ").append(deadlocked.length)
                    .append(" thread(s)").append('\n');
            ThreadInfo[] infos = threads.getThreadInfo(deadlocked,
                    threads.isObjectMonitorUsageSupported(),
                    threads.isSynchronizerUsageSupported());
            for (ThreadInfo info : infos) {
                // getThreadInfo yields null for a thread that has ended since detection ran.
                if (info != null) appendThread(out, info);
            }
            out.append('\n');
            return;
        }
        out.append("NO JVM-DETECTED DEADLOCK").append('\n')
                .append("The stall is a long-running or externally blocked operation rather ")
                .append("than a circular lock wait; read the stalled thread's stack below.")
                .append('\n').append('\n');
    }

    private static void appendMemory(StringBuilder out) {
        // Example: 512 MiB committed with 200 MiB free reports used=312MB; max is the heap ceiling
        // the JVM may grow to.
        Runtime runtime = Runtime.getRuntime();
        long max = runtime.maxMemory();
        long total = runtime.totalMemory();
        long free = runtime.freeMemory();
        out.append("--- memory ---").append('\n')
                .append("used=").append(megabytes(total - free)).append("MB")
                .append(" committed=").append(megabytes(total)).append("MB")
                .append(" max=").append(megabytes(max)).append("MB")
                .append('\n').append('\n');
    }

    private static void appendChunkCensus(StringBuilder out) {
        try {
            // Catching Throwable records even an Error from the census, and the rest of the dump
            // still renders.
            out.append(ChunkTicketCensus.render());
        } catch (Throwable exception) {
            out.append("--- chunk ticket census ---").append('\n')
                    .append("unavailable: ").append(exception).append('\n').append('\n');
        }
    }

    private static void appendTrail(StringBuilder out, @Nullable List<EventTrail.Entry> trail) {
        out.append("--- recent mod events (oldest first) ---").append('\n');
        // Null and empty both produce the same placeholder.
        if (trail == null || trail.isEmpty()) {
            out.append("(none recorded)").append('\n').append('\n');
            return;
        }
        for (EventTrail.Entry entry : trail) {
            // Writes one line per entry in list order: sequence, game time, thread, category and
            // message.
            out.append('#').append(entry.sequence())
                    .append(" t=").append(entry.gameTime())
                    .append(" [").append(entry.thread()).append(']')
                    .append(' ').append(entry.category()).append(": ")
                    .append(entry.message())
                    .append('\n');
        }
        out.append('\n');
    }

    private static void appendThread(StringBuilder out, ThreadInfo info) {
        out.append('"').append(info.getThreadName()).append("\" Id=").append(info.getThreadId())
                .append(' ').append(info.getThreadState());
        // A lock name appears only when the thread is blocked or waiting on something, and an
        // owner only when another thread holds that lock.
        if (info.getLockName() != null) {
            out.append(" on ").append(info.getLockName());
        }
        if (info.getLockOwnerName() != null) {
            out.append(" owned by \"").append(info.getLockOwnerName())
                    .append("\" Id=").append(info.getLockOwnerId());
        }
        if (info.isSuspended()) out.append(" (suspended)");
        if (info.isInNative()) out.append(" (in native)");
        out.append('\n');

        StackTraceElement[] stack = info.getStackTrace();
        MonitorInfo[] monitors = info.getLockedMonitors();
        // Each locked monitor is printed under the frame where it was acquired, by matching
        // getLockedStackDepth to the frame index; every frame is printed with no depth cap.
        for (int depth = 0; depth < stack.length; depth++) {
            out.append("\tat ").append(stack[depth]).append('\n');
            for (MonitorInfo monitor : monitors) {
                if (monitor.getLockedStackDepth() == depth) {
                    out.append("\t-  locked ").append(monitor).append('\n');
                }
            }
        }
        // Ownable synchronizers held by the thread; the array is empty when they were not
        // requested or are not supported.
        LockInfo[] synchronizers = info.getLockedSynchronizers();
        if (synchronizers.length > 0) {
            out.append("\tNumber of locked synchronizers = ")
                    .append(synchronizers.length).append('\n');
            for (LockInfo lock : synchronizers) {
                out.append("\t- ").append(lock).append('\n');
            }
        }
        out.append('\n');
    }

    /**
     * Integer division truncates. Example: 1.5 MiB reports as 1.
     */
    private static long megabytes(long bytes) {
        return bytes / (1024L * 1024L);
    }
}
