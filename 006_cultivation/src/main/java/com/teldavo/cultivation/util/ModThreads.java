/*
 * Creates daemon worker threads with readable names and this mod's classloader as their context
 * loader, plus a small shared background pool built from them.
 */
package com.teldavo.cultivation.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Names and classloader bindings for mod-owned worker threads. */
public final class ModThreads {
    private static final ClassLoader LOADER = ModThreads.class.getClassLoader();

    /** Shared two-thread background pool whose idle threads time out. */
    public static final ExecutorService BACKGROUND = background();

    private ModThreads() {
    }

    public static Thread daemon(Runnable task, String name) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        // Tasks that load classes through the context loader resolve them with the loader that
        // loaded ModThreads.
        thread.setContextClassLoader(LOADER);
        return thread;
    }

    public static ThreadFactory factory(String prefix) {
        // Each factory has its own counter, so two factories with different prefixes both start
        // numbering at 1.
        AtomicInteger ids = new AtomicInteger();
        // Numbering starts at 1, as in "teldavo-background-1".
        return task -> daemon(task, prefix + "-" + ids.incrementAndGet());
    }

    private static ExecutorService background() {
        ThreadPoolExecutor executor = new ThreadPoolExecutor(
                2, 2, 30L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(), factory("teldavo-background"));
        // Lets even core threads exit after 30 seconds idle; a new thread starts with the next
        // task.
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }
}
