/*
 * Owns every resource that the async saved-data GameTests create: detached AsyncSavedData,
 * latches, observer threads, close actions, files and installed cache keys. close tears them down
 * in a fixed order. It releases latches, joins observers, releases detached data, runs close
 * actions newest-first, deletes files, and then restores the explicit-save tick captured at
 * construction. Each fixture sits in a static registry until it closes without failure, so
 * cleanupBatch can close any fixtures a test left open on a level. Close failures are collected as
 * the first exception, with the rest suppressed, and a failed close can be run again.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.util.AsyncSavedData;
import com.teldavo.cultivation.util.ExplicitSavedDataSave;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;
import net.minecraftforge.gametest.ForgeGameTestHooks;

/**
 * Fixture ownership for the GameTest reproductions. One bundle owns blockers, observer
 * threads, detached data, cache entries and files, and releases them in a fixed order on close.
 */
final class SavedDataAsyncFixture implements AutoCloseable {
    /**
     * Membership is by object identity, and a fixture leaves only after a close that succeeds.
     */
    private static final Set<SavedDataAsyncFixture> ACTIVE = Collections.newSetFromMap(new IdentityHashMap<>());
    private final ServerLevel level;
    /**
     * Captured at construction and written back on every close attempt, failed or not.
     */
    private final Integer previousExplicitSave;
    private final List<AsyncSavedData> detached = new ArrayList<>();
    private final List<CountDownLatch> blockers = new ArrayList<>();
    private final List<Thread> observers = new ArrayList<>();
    private final List<Runnable> cleanup = new ArrayList<>();
    private final List<Path> files = new ArrayList<>();
    private final List<String> installedKeys = new ArrayList<>();
    private boolean closed;

    SavedDataAsyncFixture(GameTestHelper helper) {
        level = helper.getLevel();
        previousExplicitSave = ExplicitSavedDataSave.capturedTickForGameTest(level.getServer());
        ACTIVE.add(this);
    }

    <T extends AsyncSavedData> T own(T data) {
        detached.add(data);
        return data;
    }

    CountDownLatch blocker() {
        // Each latch starts at one; close counts it down first, so any thread awaiting it is freed
        // before observers are joined.
        CountDownLatch latch = new CountDownLatch(1);
        blockers.add(latch);
        return latch;
    }

    /**
     * Registers an action for close. Actions run newest-first, after detached data has been released
     * and before fixture files are deleted.
     */
    void onClose(Runnable action) {
        cleanup.add(action);
    }

    void observe(Thread thread) {
        observers.add(thread);
        // Daemon status is set before start, as Thread requires, so a stuck observer cannot keep
        // the JVM alive. Callers must pass a thread that has not been started.
        thread.setDaemon(true);
        thread.start();
    }

    File file(String name) {
        Path directory = level.getServer().getWorldPath(LevelResource.ROOT).resolve("saved-data-async-gametest");
        try {
            Files.createDirectories(directory);
        } catch (IOException failure) {
            throw new IllegalStateException("Cannot create persistence fixture directory", failure);
        }
        // A random UUID suffix keeps file names from colliding; the path is recorded for deletion,
        // but the file itself is not created here.
        Path path = directory.resolve(name + "-" + UUID.randomUUID() + ".dat");
        files.add(path);
        return path.toFile();
    }

    /**
     * Install through DimensionDataStorage's normal registry and remove only the
     * same instance on close. The unique key keeps two fixtures from ever deleting
     * one another.
     */
    File install(AsyncSavedData data) {
        Map<String, SavedData> cache = dataCache();
        String candidate;
        // Draws random keys until one is absent from the cache.
        do {
            candidate = "async_fixture_" + UUID.randomUUID();
        } while (cache.containsKey(candidate));
        String key = candidate;
        installedKeys.add(key);
        // The two-argument remove deletes the entry only if it still maps to this data instance. A
        // key that remains afterwards means another owner put its own value there.
        onClose(() -> {
            cache.remove(key, data);
            if (cache.containsKey(key)) {
                throw new IllegalStateException("Another owner replaced the fixture cache entry " + key);
            }
        });
        // The cache entry is set only after its removal action has been registered.
        level.getDataStorage().set(key, data);
        // Both the cache entry and the file it may be saved to need rollback.
        Path path = DimensionType.getStorageFolder(level.dimension(), level.getServer().getWorldPath(LevelResource.ROOT))
                .resolve("data").resolve(key + ".dat");
        files.add(path);
        return path.toFile();
    }

    /**
     * Reports whether any key this fixture installed is still in the cache, for example after
     * close has run.
     */
    boolean hasInstalledCacheEntries() {
        Map<String, SavedData> cache = dataCache();
        return installedKeys.stream().anyMatch(cache::containsKey);
    }

    /**
     * Reads DimensionDataStorage's private cache by reflection; only allowed on a GameTest server.
     */
    @SuppressWarnings("unchecked")
    private Map<String, SavedData> dataCache() {
        // Refuses to touch the storage cache outside a GameTest server.
        if (!ForgeGameTestHooks.isGametestServer()) {
            throw new IllegalStateException("SavedData fixture cache access is GameTest-only");
        }
        Map<String, SavedData> cache = (Map<String, SavedData>) ObfuscationReflectionHelper
                .getPrivateValue(DimensionDataStorage.class, level.getDataStorage(), "f_78144_");
        if (cache == null) {
            throw new IllegalStateException("Cannot locate the fixture SavedData cache");
        }
        return cache;
    }

    void deleteOnClose(Path path) {
        files.add(path);
    }

    /**
     * Closes every still-active fixture owned by one level, even if a faulty test
     * forgot to close it.
     */
    static void cleanupBatch(ServerLevel level) {
        RuntimeException failure = null;
        // Iterates over a copy because close removes fixtures from ACTIVE. Fixtures on other
        // levels are skipped, and every failure is gathered before one is thrown.
        for (SavedDataAsyncFixture fixture : List.copyOf(ACTIVE)) {
            try {
                if (fixture.level == level) {
                    fixture.close();
                }
            } catch (RuntimeException problem) {
                failure = record(failure, problem);
            }
        }
        if (failure != null) {
            throw failure;
        }
    }

    @Override
    public void close() {
        // A successful close is a no-op when repeated.
        if (closed) {
            return;
        }
        closed = true;
        RuntimeException failure = null;
        for (CountDownLatch blocker : blockers) {
            blocker.countDown();
        }
        // Observers are joined before data is released and files are deleted.
        for (Thread observer : observers) {
            try {
                // Each observer gets up to ten seconds; one that is still alive is recorded as a
                // failure, and cleanup goes on.
                observer.join(10_000L);
                if (observer.isAlive()) {
                    throw new IllegalStateException("Fixture observer did not terminate");
                }
            } catch (InterruptedException interrupted) {
                // Restores the interrupt flag that join cleared before the failure is recorded.
                Thread.currentThread().interrupt();
                failure = record(failure, new IllegalStateException("Interrupted fixture observer cleanup", interrupted));
            } catch (RuntimeException problem) {
                failure = record(failure, problem);
            }
        }
        for (AsyncSavedData data : detached) {
            try {
                data.releaseForGameTest();
            } catch (RuntimeException problem) {
                failure = record(failure, problem);
            }
        }
        // Cleanup actions run newest-first.
        for (int index = cleanup.size() - 1; index >= 0; index--) {
            try {
                cleanup.get(index).run();
            } catch (RuntimeException problem) {
                failure = record(failure, problem);
            }
        }
        // Files are deleted last, after observers and close actions that might still write them
        // have finished.
        for (Path path : files) {
            try {
                Files.deleteIfExists(path);
            } catch (IOException problem) {
                failure = record(failure, new IllegalStateException("Cannot remove fixture file " + path, problem));
            }
        }
        ExplicitSavedDataSave.restoreForGameTest(level.getServer(), previousExplicitSave);
        if (failure != null) {
            // A failed close may be retried by a later close.
            closed = false;
            throw failure;
        }
        ACTIVE.remove(this);
    }

    /**
     * Keeps the first failure as the one that is thrown and attaches each later one to it as
     * suppressed.
     */
    private static RuntimeException record(RuntimeException first, RuntimeException next) {
        if (first == null) {
            return next;
        }
        first.addSuppressed(next);
        return first;
    }
}
