/*
 * Tracks fixture entities per GameTest invocation and retires them when that invocation reaches a
 * terminal callback. track creates a Scope on first use for the helper's invocation and registers
 * it as that invocation's listener. OWNERS maps each tracked entity to its one scope, and
 * onCleanup and trackChild reach scopes through it. Closing runs the cleanup callbacks first, then
 * cleans up each entity and removes both map entries, and then reports any failures on the
 * invocation. Tracking or registering on a closed scope runs its cleanup at once.
 */
package com.teldavo.cultivation.gametest;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.GameTestInfo;
import net.minecraft.gametest.framework.GameTestListener;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

import org.slf4j.Logger;

/**
 * Ties fixture entities to their GameTest invocation and retires them when it ends.
 */
final class TalismanFixtureLifecycle {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Resolved once during class initialization; if GameTestHelper does not have exactly one such
     * field, initialization fails.
     */
    private static final Field HELPER_TEST_INFO = helperTestInfoField();
    /**
     * Identity-keyed, so distinct invocations or entities that compare equal still get separate
     * entries.
     */
    private static final Map<GameTestInfo, Scope> SCOPES = new IdentityHashMap<>();
    private static final Map<Entity, Scope> OWNERS = new IdentityHashMap<>();

    private TalismanFixtureLifecycle() {}

    static void track(GameTestHelper helper, Entity entity) {
        if (entity == null) {
            return;
        }
        GameTestInfo info = testInfo(helper);
        Scope scope = SCOPES.get(info);
        if (scope == null) {
            scope = new Scope(info);
            SCOPES.put(info, scope);
            // The scope closes itself when the invocation passes or fails.
            info.m_127624_(scope);
        }
        scope.track(entity);
        if (info.m_127641_()) {
            // The invocation has already finished, so its listeners will not fire again.
            scope.close();
        }
    }

    /**
     * Adds a child to the scope that owns its source entity, if there is one.
     */
    static void trackChild(Entity source, Entity child) {
        // Null children and sources with no scope are ignored silently.
        Scope scope = OWNERS.get(source);
        if (scope != null && child != null) {
            scope.track(child);
        }
    }

    /**
     * Registers a callback that runs when the owner's scope closes, or at once if it already has.
     */
    static void onCleanup(Entity owner, Runnable cleanup) {
        Scope scope = OWNERS.get(owner);
        if (scope == null) {
            throw new IllegalStateException("Untracked talisman fixture owner");
        }
        scope.onCleanup(cleanup);
    }

    /**
     * Looks the owner up by UUID; fails when the UUID belongs to more than one scope.
     */
    static void onCleanup(UUID ownerUuid, Runnable cleanup) {
        // Several owners with this UUID are fine if they share one scope; the UUID is ambiguous
        // only when they belong to different scopes.
        Scope selected = null;
        for (Map.Entry<Entity, Scope> entry : OWNERS.entrySet()) {
            if (!ownerUuid.equals(entry.getKey().m_20148_())) {
                continue;
            }
            if (selected != null && selected != entry.getValue()) {
                throw new IllegalStateException("Ambiguous talisman fixture owner UUID: " + ownerUuid);
            }
            selected = entry.getValue();
        }
        if (selected == null) {
            throw new IllegalStateException("Untracked fixture UUID: " + ownerUuid);
        }
        selected.onCleanup(cleanup);
    }

    static void closeAll() {
        // Iterates over a copy because each close removes its own entry from SCOPES.
        for (Scope scope : List.copyOf(SCOPES.values())) {
            scope.close();
        }
    }

    private static GameTestInfo testInfo(GameTestHelper helper) {
        try {
            return (GameTestInfo) HELPER_TEST_INFO.get(helper);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Cannot read the GameTest invocation for cleanup", e);
        }
    }

    private static Field helperTestInfoField() {
        List<Field> fields = new ArrayList<>();
        for (Field field : GameTestHelper.class.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers()) && field.getType() == GameTestInfo.class) {
                fields.add(field);
            }
        }
        if (fields.size() != 1) {
            throw new IllegalStateException("Expected one GameTestHelper invocation field");
        }
        Field field = fields.get(0);
        field.setAccessible(true);
        return field;
    }

    /**
     * Holds one invocation's entities and callbacks and closes on its first terminal callback;
     * later calls to close are no-ops.
     */
    private static final class Scope implements GameTestListener {
        private final GameTestInfo info;
        private final ServerLevel level;
        private final Set<Entity> entities = Collections.newSetFromMap(new IdentityHashMap<>());
        private final List<Runnable> callbacks = new ArrayList<>();
        private boolean closed;
        /**
         * The first failure creates this container and every failure, including that first one, is
         * added to it as suppressed.
         */
        private IllegalStateException cleanupFailure;

        private Scope(GameTestInfo info) {
            this.info = info;
            this.level = info.m_127637_();
        }

        private void track(Entity entity) {
            if (closed) {
                // A closed scope cleans up late entities at once.
                cleanupEntity(entity);
                return;
            }
            // Tracking again in the same scope changes nothing; ownership by another scope throws
            // before the entity joins this set.
            Scope previous = OWNERS.putIfAbsent(entity, this);
            if (previous != null && previous != this) {
                throw new IllegalStateException("Entity belongs to a different GameTest invocation");
            }
            entities.add(entity);
        }

        private void onCleanup(Runnable cleanup) {
            if (closed) {
                cleanup.run();
                return;
            }
            callbacks.add(cleanup);
        }

        private void close() {
            if (closed) {
                return;
            }
            // Set before the callbacks run, so any track or onCleanup call made during close
            // cleans up at once instead of adding to lists already copied.
            closed = true;
            for (Runnable callback : List.copyOf(callbacks)) {
                // A failing callback is recorded, and the rest still run.
                try {
                    callback.run();
                } catch (RuntimeException | Error e) {
                    recordFailure(e);
                }
            }
            callbacks.clear();
            for (Entity entity : List.copyOf(entities)) {
                cleanupEntity(entity);
                // The two-argument remove drops the mapping only if it still points to this scope.
                OWNERS.remove(entity, this);
            }
            entities.clear();
            SCOPES.remove(info, this);
            if (cleanupFailure != null) {
                LOGGER.error("Talisman fixture cleanup failed for {}", info.m_127633_(), cleanupFailure);
                // A failure goes onto the invocation's existing error as suppressed, or becomes
                // the error if the invocation has finished without one; otherwise it is only
                // logged.
                if (info.m_127642_() != null) {
                    // Keep the invocation's own error and attach the cleanup failure to it.
                    info.m_127642_().addSuppressed(cleanupFailure);
                } else if (info.m_127641_()) {
                    info.m_127622_(cleanupFailure);
                }
            }
        }

        private void cleanupEntity(Entity entity) {
            try {
                // If support cleanup throws, the entity is discarded directly; the finally block
                // forgets the fixture in every case.
                TalismanExpandedRuntimeGameTestSupport.cleanup(level, entity);
            } catch (RuntimeException | Error e) {
                recordFailure(e);
                try {
                    // Fall back to discarding the entity directly.
                    if (!entity.m_213877_()) {
                        entity.m_146870_();
                    }
                } catch (RuntimeException | Error discardFailure) {
                    recordFailure(discardFailure);
                }
            } finally {
                GameTestEntityIsolationHooks.forgetFixture(entity);
            }
        }

        private void recordFailure(Throwable e) {
            if (cleanupFailure == null) {
                cleanupFailure = new IllegalStateException(
                        "Fixture cleanup did not complete: " + info.m_127633_());
            }
            cleanupFailure.addSuppressed(e);
        }

        @Override
        public void m_8073_(GameTestInfo testInfo) {}

        @Override
        public void m_142378_(GameTestInfo testInfo) {
            close();
        }

        @Override
        public void m_8066_(GameTestInfo testInfo) {
            close();
        }
    }
}
