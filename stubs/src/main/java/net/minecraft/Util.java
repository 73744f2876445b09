// Stand-in for Minecraft's Util: the clock, the shared worker pools, the nil UUID and the host platform.
package net.minecraft;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Util {
    private Util() {
    }

    /** NIL_UUID: the all-zero UUID */
    public static final UUID f_137441_ = new UUID(0L, 0L);

    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool(daemon("Worker"));
    private static final ExecutorService IO = Executors.newCachedThreadPool(daemon("IO-Worker"));

    private static final java.util.concurrent.atomic.AtomicInteger THREAD_NUMBERS = new java.util.concurrent.atomic.AtomicInteger();

    private static java.util.concurrent.ThreadFactory daemon(String name) {
        return runnable -> {
            Thread thread = new Thread(runnable, name + "-" + THREAD_NUMBERS.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }

    /** getMillis: a monotonic millisecond clock */
    public static long m_137550_() {
        return System.nanoTime() / 1_000_000L;
    }

    /** getNanos: a monotonic nanosecond clock */
    public static long m_137569_() {
        return System.nanoTime();
    }

    /** backgroundExecutor: the pool for background work */
    public static ExecutorService m_183991_() {
        return BACKGROUND;
    }

    /** ioPool: the pool for file and network work */
    public static ExecutorService m_183992_() {
        return IO;
    }

    /** getPlatform: the operating system the game runs on */
    public static OS m_137581_() {
        return OS.UNKNOWN;
    }

    /** The host operating system; the stand-in host opens nothing. */
    public enum OS {
        UNKNOWN;

        /** openUri(String): asks the system to open the address (no desktop here: does nothing) */
        public void m_137646_(String uri) {
        }
    }
}
