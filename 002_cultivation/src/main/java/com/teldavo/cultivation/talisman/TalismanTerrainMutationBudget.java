/*
 * Shares a per-tick allowance of destructive block changes among callers, capped at 384 for the
 * server and 256 for any one level. Counters are kept per server and start over whenever the game
 * time changes, so no explicit reset per tick is needed. The carve journal claims one slot per
 * block destroyed.
 */
package com.teldavo.cultivation.talisman;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Per-tick throttle for destructive terrain mutations, counted both per server
 * and per level.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class TalismanTerrainMutationBudget {

    public static final int MAX_MUTATIONS_PER_SERVER_TICK = 384;
    public static final int MAX_MUTATIONS_PER_LEVEL_TICK = 256;

    /**
     * A weak map lets a stopped server be collected even without the stop event.
     */
    private static final Map<MinecraftServer, TickBudget> BUDGETS = new WeakHashMap<>();

    private TalismanTerrainMutationBudget() {}

    /**
     * Claims up to {@code requested} destructive slots in the current tick and
     * returns how many were admitted, which may be fewer than requested or zero.
     */
    public static synchronized int claimUpTo(ServerLevel level, int requested) {
        if (level == null || requested <= 0 || level.m_7654_() == null
                || level.m_7654_().m_129783_() == null) return 0;

        MinecraftServer server = level.m_7654_();
        long now = server.m_129783_().m_46467_();
        TickBudget current = BUDGETS.get(server);
        // A new game time replaces the whole record, so both the server and per-level counts drop
        // back to zero.
        if (current == null || current.gameTime != now) {
            current = new TickBudget(now);
            BUDGETS.put(server, current);
        }

        int levelUsed = current.byLevel.getOrDefault(level.m_46472_(), 0);
        int available = Math.min(
                MAX_MUTATIONS_PER_SERVER_TICK - current.serverTotal,
                MAX_MUTATIONS_PER_LEVEL_TICK - levelUsed);
        int admitted = Math.min(requested, Math.max(0, available));
        if (admitted <= 0) return 0;

        current.serverTotal += admitted;
        current.byLevel.put(level.m_46472_(), levelUsed + admitted);
        return admitted;
    }

    @SubscribeEvent
    public static synchronized void onServerStopped(ServerStoppedEvent event) {
        if (event.getServer() != null) BUDGETS.remove(event.getServer());
    }

    private static final class TickBudget {
        private final long gameTime;
        private int serverTotal;
        private final Map<ResourceKey<Level>, Integer> byLevel = new HashMap<>();

        private TickBudget(long gameTime) { this.gameTime = gameTime; }
    }
}
