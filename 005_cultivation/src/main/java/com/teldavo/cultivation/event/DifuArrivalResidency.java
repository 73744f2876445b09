/*
 * Keeps a 5x5 chunk square around each DIFU arrival point held by the WARM ticket, and releases
 * those squares once nothing needs them. await records the use of a center chunk in WINDOWS, adds
 * its tickets again when needed, and reports whether every chunk in the square is present; centers
 * found incomplete are noted in PREPARING. Every 20 ticks of the DIFU level, tick calls await for
 * each player there, then frees windows that no player stands in and no recent await found
 * unready, once they are too old or too many. Server stop releases every window and empties both
 * maps.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.config.ModCommonConfig;
import com.teldavo.cultivation.registry.ModDimensions;

import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class DifuArrivalResidency {

    /**
     * Long::compare orders these tickets by their long argument, which tickets() sets to the
     * center's key, so overlapping squares from different centers stay distinct tickets.
     */
    private static final TicketType<Long> WARM = TicketType.m_9465_(
            "teldavo_difu_warm",
            Long::compare,
            72100
    );
    /**
     * Per level, center chunk key to the time of its latest await; LinkedHashMap keeps
     * first-insertion order, which the size trim in tick() follows.
     */
    private static final Map<ServerLevel, Map<Long, Long>> WINDOWS = new IdentityHashMap<>();
    /**
     * Per level, centers whose latest await found the square incomplete, with that time; tick()
     * counts entries up to 20 ticks old as in use.
     */
    private static final Map<ServerLevel, Map<Long, Long>> PREPARING = new IdentityHashMap<>();

    private DifuArrivalResidency() {
    }

    public static boolean await(ServerLevel level, BlockPos arrival) {
        ChunkPos center = new ChunkPos(arrival);
        long now = level.m_46467_();
        long key = center.m_45588_();
        Map<Long, Long> windows = WINDOWS.computeIfAbsent(level, k -> new LinkedHashMap<>());
        Long previous = windows.put(key, now);
        // Tickets go on at the first await for a center and whenever now is a multiple of 20,
        // which covers every call from tick(); other repeats only refresh the time.
        if (previous == null || now % 20L == 0L) {
            tickets(level, center, true);
        }
        boolean ready = true;
        // Covers all 25 chunks; one null marks the square not ready, though the loop still visits
        // the rest.
        for (int x = center.f_45578_ - 2; x <= center.f_45578_ + 2; ++x) {
            for (int z = center.f_45579_ - 2; z <= center.f_45579_ + 2; ++z) {
                if (level.m_7726_().m_7131_(x, z) == null) {
                    ready = false;
                }
            }
        }
        Map<Long, Long> preparing = PREPARING.computeIfAbsent(level, k -> new HashMap<>());
        if (ready) {
            preparing.remove(key);
        } else {
            preparing.put(key, now);
        }
        return ready;
    }

    private static void tickets(
            ServerLevel level,
            ChunkPos center,
            boolean add
    ) {
        for (int x = center.f_45578_ - 2; x <= center.f_45578_ + 2; ++x) {
            for (int z = center.f_45579_ - 2; z <= center.f_45579_ + 2; ++z) {
                ChunkPos p = new ChunkPos(x, z);
                if (add) {
                    level.m_7726_().m_8387_(WARM, p, 0, center.m_45588_());
                } else {
                    level.m_7726_().m_8438_(WARM, p, 0, center.m_45588_());
                }
            }
        }
    }

    @SubscribeEvent
    public static void tick(
            TickEvent.ServerTickEvent e
    ) {
        if (e.phase != TickEvent.Phase.END) {
            return;
        }
        ServerLevel level = e.getServer().m_129880_(ModDimensions.DIFU);
        // Skips ticks whose time is not a multiple of 20, so the await calls below always re-add
        // tickets.
        if (level == null || level.m_46467_() % 20L != 0L) {
            return;
        }
        for (ServerPlayer p : level.m_6907_()) {
            await(level, p.m_20183_());
        }
        Map<Long, Long> windows = WINDOWS.get(level);
        if (windows == null) {
            return;
        }
        HashSet<Long> active = new HashSet<>();
        for (ServerPlayer p : level.m_6907_()) {
            active.add(p.m_146902_().m_45588_());
        }
        Map<Long, Long> preparing = PREPARING.get(level);
        if (preparing != null) {
            preparing.entrySet().removeIf(preparingEntry -> level.m_46467_() - preparingEntry.getValue() > 20L);
            active.addAll(preparing.keySet());
        }
        Iterator<Map.Entry<Long, Long>> it = windows.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, Long> entry = it.next();
            // size() is read for each entry, so inactive windows are evicted in insertion order
            // while over the limit: with a limit of 4 and 6 windows, the first two inactive ones
            // go even if recent.
            if (!active.contains(entry.getKey()) && (
                    level.m_46467_() - entry.getValue()
                            >= 20L * ModCommonConfig.difuWarmSeconds()
                            || windows.size() > ModCommonConfig.difuWarmWindows()
            )) {
                tickets(level, new ChunkPos(entry.getKey()), false);
                it.remove();
            }
        }
    }

    @SubscribeEvent
    public static void stop(
            ServerStoppingEvent e
    ) {
        WINDOWS.forEach((l, w) -> w.keySet()
                .forEach(k -> tickets(l, new ChunkPos(k), false)));
        WINDOWS.clear();
        PREPARING.clear();
    }
}
