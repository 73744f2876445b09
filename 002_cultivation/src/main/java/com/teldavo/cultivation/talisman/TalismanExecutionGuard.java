/*
 * Limits talisman work with three controls. One is the nesting depth of a Context, up to
 * MAX_DEPTH. Another is an operation count per lineage UUID, shared by a root Context and every
 * child() derived from it. The third is a count per server for the current game tick, read from
 * m_129783_().m_46467_(). All claim methods share one class-wide lock and check every budget
 * before writing any usage. enter makes a Context the thread's current one, and its Scope restores
 * the previous one, so scopes must close in reverse order. Each tick drops lineages idle longer
 * than the retention, and stopping the server clears all state.
 */
package com.teldavo.cultivation.talisman;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Reentrancy depth and operation budgets for talisman execution, per lineage and per server tick.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class TalismanExecutionGuard {

    /**
     * Root contexts have depth 0, so depths 0 through 3 are accepted and deeper ones are refused.
     */
    public static final int MAX_DEPTH = 3;
    /**
     * Every child of a root draws on this single lineage cap.
     */
    public static final int MAX_OPERATIONS_PER_LINEAGE = 160;
    /**
     * 96 operations per server per tick, shared by all lineages and scheduled steps.
     */
    public static final int MAX_OPERATIONS_PER_SERVER_TICK = 24 * 4;

    /** How long an untouched lineage keeps its used operation count. */
    private static final long LINEAGE_RETENTION_TICKS = 20L * 30L;

    /**
     * A null lineage is rejected and a negative depth is clamped to 0.
     */
    public record Context(UUID lineageId, int depth) {
        public Context {
            if (lineageId == null) throw new IllegalArgumentException("lineageId");
            depth = Math.max(0, depth);
        }

        public static Context root() {
            // A fresh random lineage gives each root its own full budget.
            return new Context(UUID.randomUUID(), 0);
        }

        public Context child() {
            // The child keeps the lineage, so nested work spends the same budget while its depth
            // moves toward MAX_DEPTH.
            return new Context(lineageId, depth + 1);
        }
    }

    public interface Scope extends AutoCloseable {
        @Override
        void close();
    }

    /**
     * Both state records are immutable; each update replaces the map entry.
     */
    private record LineageState(int operations, long lastTouchedTick) {}

    private record TickState(long tick, int operations) {}

    private static final ThreadLocal<Context> ACTIVE_CONTEXT = new ThreadLocal<>();
    private static final Map<UUID, LineageState> LINEAGES = new HashMap<>();
    /**
     * Keyed weakly by server, with only the latest tick stored, so a server instance dropped
     * elsewhere is not kept reachable here.
     */
    private static final Map<MinecraftServer, TickState> SERVER_TICKS =
            new WeakHashMap<>();

    private TalismanExecutionGuard() {}

    @Nullable
    public static Context currentContext() {
        return ACTIVE_CONTEXT.get();
    }

    /**
     * The closer restores the context that was current at entry, or removes it when there was
     * none; closing out of order would reinstate a stale context.
     */
    public static Scope enter(final Context context) {
        final Context previous = ACTIVE_CONTEXT.get();
        ACTIVE_CONTEXT.set(context);
        return () -> {
            if (previous == null) ACTIVE_CONTEXT.remove();
            else ACTIVE_CONTEXT.set(previous);
        };
    }

    /** Claims lineage operations plus one operation of the current server tick. */
    public static boolean tryClaim(final ServerLevel level, final Context context, final int operations) {
        // Default cost of one operation against the tick budget.
        return tryClaim(level, context, operations, 1);
    }

    /** Atomically claims lineage operations and the given number of operations
     * from the current server tick's budget. */
    public static synchronized boolean tryClaim(final ServerLevel level, final Context context,
                                                final int operations, final int immediateOperations) {
        if (level == null || context == null || context.depth() > MAX_DEPTH
                || operations <= 0 || operations > MAX_OPERATIONS_PER_LINEAGE
                || immediateOperations < 0 || immediateOperations > MAX_OPERATIONS_PER_SERVER_TICK) {
            return false;
        }
        final MinecraftServer server = level.m_7654_();
        if (server == null) return false;
        final long now = server.m_129783_().m_46467_();

        final TickState tickState = SERVER_TICKS.get(server);
        // A stored tick that differs from now reads as zero, so the per-tick count resets lazily
        // without a tick handler.
        final int tickUsed = tickState != null && tickState.tick() == now ? tickState.operations() : 0;
        // Comparing against the remaining room avoids summing first; with 90 used, a claim of 6
        // passes to reach 96 while 7 is refused.
        if (tickUsed > MAX_OPERATIONS_PER_SERVER_TICK - immediateOperations) return false;

        final LineageState lineage = LINEAGES.get(context.lineageId());
        // An expired lineage starts again from zero here, whether or not it has been pruned yet.
        final int lineageUsed = lineage != null
                && now - lineage.lastTouchedTick() <= LINEAGE_RETENTION_TICKS
                ? lineage.operations() : 0;
        // With 150 used, a claim of 10 passes to reach 160 and 11 is refused.
        if (lineageUsed > MAX_OPERATIONS_PER_LINEAGE - operations) return false;

        // Both checks come before any write, so a refusal records nothing. A zero immediate cost
        // leaves the tick entry untouched but still records the lineage.
        if (immediateOperations > 0) {
            SERVER_TICKS.put(server, new TickState(now, tickUsed + immediateOperations));
        }
        // Writing now as the touch time extends the lineage's retention window.
        LINEAGES.put(context.lineageId(), new LineageState(lineageUsed + operations, now));
        return true;
    }

    /** Claims only server-tick budget for a delayed step; no lineage is touched. */
    public static synchronized boolean tryClaimScheduledStep(final ServerLevel level,
                                                             final int operations) {
        // Only the tick budget is checked and spent; lineage and depth play no part.
        if (level == null || operations <= 0 || operations > MAX_OPERATIONS_PER_SERVER_TICK) return false;
        final MinecraftServer server = level.m_7654_();
        if (server == null) return false;
        final long now = server.m_129783_().m_46467_();
        final TickState tickState = SERVER_TICKS.get(server);
        final int tickUsed = tickState != null && tickState.tick() == now ? tickState.operations() : 0;
        if (tickUsed > MAX_OPERATIONS_PER_SERVER_TICK - operations) return false;
        SERVER_TICKS.put(server, new TickState(now, tickUsed + operations));
        return true;
    }

    /** Claims tick budget for a continuing chain, keeping a retained lineage's count
     * or restoring the lineage with the remaining reservation. */
    public static synchronized boolean tryClaimContinuation(final ServerLevel level,
                                                            final Context context,
                                                            final int remainingReservation,
                                                            final int immediateOperations) {
        if (level == null || context == null || context.depth() > MAX_DEPTH
                || remainingReservation <= 0
                || remainingReservation > MAX_OPERATIONS_PER_LINEAGE
                || immediateOperations <= 0
                || immediateOperations > MAX_OPERATIONS_PER_SERVER_TICK) return false;
        final MinecraftServer server = level.m_7654_();
        if (server == null) return false;
        final long now = server.m_129783_().m_46467_();
        final TickState tickState = SERVER_TICKS.get(server);
        final int tickUsed = tickState != null && tickState.tick() == now ? tickState.operations() : 0;
        if (tickUsed > MAX_OPERATIONS_PER_SERVER_TICK - immediateOperations) return false;

        final LineageState lineage = LINEAGES.get(context.lineageId());
        final boolean retained = lineage != null
                && now - lineage.lastTouchedTick() <= LINEAGE_RETENTION_TICKS;
        // A retained lineage keeps its own count and ignores remainingReservation; an expired or
        // missing one is recreated with remainingReservation. For example, a retained count of 40
        // stays 40 even if 70 is passed.
        final int reserved = retained ? lineage.operations() : remainingReservation;
        if (reserved <= 0 || reserved > MAX_OPERATIONS_PER_LINEAGE) return false;

        // The immediate cost goes only to the tick budget; the lineage count is not raised, only
        // its touch time is refreshed.
        SERVER_TICKS.put(server, new TickState(now, tickUsed + immediateOperations));
        LINEAGES.put(context.lineageId(), new LineageState(reserved, now));
        return true;
    }

    /** Refreshes a retained lineage, or restores an expired or missing one with the given reservation. */
    public static synchronized boolean ensureLineageReservation(final ServerLevel level,
                                                                final Context context,
                                                                final int reservation) {
        if (level == null || context == null || context.depth() > MAX_DEPTH
                || reservation <= 0 || reservation > MAX_OPERATIONS_PER_LINEAGE) return false;
        final MinecraftServer server = level.m_7654_();
        if (server == null) return false;
        final long now = server.m_129783_().m_46467_();
        final LineageState existing = LINEAGES.get(context.lineageId());
        // Unlike tryClaimContinuation, this spends no tick budget and always succeeds once its
        // arguments pass.
        if (existing == null || now - existing.lastTouchedTick() > LINEAGE_RETENTION_TICKS) {
            LINEAGES.put(context.lineageId(), new LineageState(reservation, now));
        } else {
            LINEAGES.put(context.lineageId(), new LineageState(existing.operations(), now));
        }
        return true;
    }

    @SubscribeEvent
    public static synchronized void onServerTick(final TickEvent.ServerTickEvent event) {
        // Pruning runs once per tick, in the END phase only.
        if (event.phase != TickEvent.Phase.END || event.getServer() == null) return;
        final long now = event.getServer().m_129783_().m_46467_();
        LINEAGES.entrySet().removeIf(entry ->
                now - entry.getValue().lastTouchedTick() > LINEAGE_RETENTION_TICKS);
    }

    @SubscribeEvent
    public static synchronized void onServerStopped(ServerStoppedEvent event) {
        // Removing ACTIVE_CONTEXT affects only the thread that delivers this event.
        LINEAGES.clear();
        SERVER_TICKS.clear();
        ACTIVE_CONTEXT.remove();
    }
}
