package com.teldavo.cultivation.client;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side expiry game-times of entity ids that may pass through item shields.
 *
 * <p>A later expiry for the same entity id extends its membership. Missing entries
 * evaluate to {@code false} (no pass-through).</p>
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class ItemShieldPassthroughClientState {
    /** Prune interval in client level ticks; bounded map without touching on every incidental lookup. */
    private static final int PRUNE_INTERVAL_TICKS = 40;

    /**
     * The concurrent map lets pruneExpired remove through its iterator while entries are added or
     * removed without a ConcurrentModificationException.
     */
    private static final Map<Integer, Long> EXPIRY = new ConcurrentHashMap<>();

    private ItemShieldPassthroughClientState() {
    }

    /**
     * @return {@code true} while {@code nowGameTime} has not passed {@code expiryGameTime}
     *         inclusive (tick equal to expiry is still active; +1 clears).
     */
    public static boolean isUnexpired(long expiryGameTime, long nowGameTime) {
        // With expiry 100: true at tick 100, false at tick 101.
        return nowGameTime <= expiryGameTime;
    }

    public static void accept(int entityId, long expiryGameTime) {
        // Ids of zero or below are never stored, so they never pass.
        if (entityId <= 0) {
            return;
        }
        // Keeps the later expiry: stored 120 plus accept(100) stays 120, so a shorter grant never
        // cuts one short.
        EXPIRY.merge(entityId, expiryGameTime, Math::max);
    }

    public static boolean mayPass(int entityId, long nowGameTime) {
        Long expiry = EXPIRY.get(entityId);
        if (expiry == null) {
            return false;
        }
        if (!isUnexpired(expiry, nowGameTime)) {
            // Lazy removal of this stale entry via removal-by-value instead of a map-wide scan.
            EXPIRY.remove(entityId, expiry);
            return false;
        }
        return true;
    }

    public static void forget(int entityId) {
        EXPIRY.remove(entityId);
    }

    /**
     * Removes every expired entry and reports how many were cleared.
     *
     * <p>Called periodically from the client level tick.</p>
     *
     * @param nowGameTime client {@code level.m_46467_()} reference
     * @return number of entries removed
     */
    public static int pruneExpired(long nowGameTime) {
        int removed = 0;
        Iterator<Map.Entry<Integer, Long>> it = EXPIRY.entrySet().iterator();
        while (it.hasNext()) {
            if (!isUnexpired(it.next().getValue(), nowGameTime)) {
                it.remove();
                removed++;
            }
        }
        return removed;
    }

    /** Clears all entries (e.g. when leaving a world). */
    public static void clear() {
        EXPIRY.clear();
    }

    /** Number of tracked entries (tests and diagnostics). */
    public static int trackedCountForTest() {
        return EXPIRY.size();
    }

    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !event.level.f_46443_) {
            return;
        }
        long now = event.level.m_46467_();
        // Prunes only on ticks divisible by 40. A game time that jumps over a multiple skips that
        // prune, and mayPass still removes stale entries lazily.
        if (now % PRUNE_INTERVAL_TICKS != 0L) {
            return;
        }
        pruneExpired(now);
    }

    @SubscribeEvent
    public static void onEntityLeaveLevel(EntityLeaveLevelEvent event) {
        if (!event.getLevel().m_5776_()) {
            return;
        }
        // Dropping the entry on leave keeps a later entity with the same id from inheriting
        // pass-through.
        forget(event.getEntity().m_19879_());
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        if (event.getLevel().m_5776_()) {
            clear();
        }
    }
}
