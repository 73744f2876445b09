/*
 * Loads an optional closeable resource through a factory and hands it to enqueue; publish only
 * ever receives null, before loading starts, so a successful load reaches only enqueue. On failure
 * a partly obtained candidate is closed and the error is logged instead of rethrown.
 */
package com.teldavo.cultivation.util;

import com.mojang.logging.LogUtils;

import java.util.function.Consumer;

/** Optional shader publication with a single authoritative failure path. */
public final class OptionalShaderLoader {
    private OptionalShaderLoader() {}

    @FunctionalInterface
    public interface Factory<T> {
        T load() throws Exception;
    }

    public static <T extends AutoCloseable> void load(String name, Factory<T> factory,
            Consumer<T> enqueue, Consumer<T> publish) {
        publish.accept(null);
        T candidate = null;
        try {
            candidate = factory.load();
            enqueue.accept(candidate);
        } catch (Exception failure) {
            // The candidate is non-null here only when enqueue threw, since a throwing factory
            // leaves it null.
            if (candidate != null) {
                try {
                    candidate.close();
                } catch (Exception cleanup) {
                    failure.addSuppressed(cleanup);
                }
            }
            LogUtils.getLogger().error(
                    "Optional shader {} unavailable; skipping effect until resource reload", name, failure);
        }
    }
}
