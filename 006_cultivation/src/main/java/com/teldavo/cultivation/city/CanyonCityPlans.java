/*
 * Keeps, for each server level, the canyon city plots chosen for each patch key, and saves them
 * with that level's data. When a level in an allowed dimension loads, its stored data is read (or
 * created) and registered in a weak map keyed by level. remember only queues a copy of the plots,
 * and drain applies the queue at the end of each server tick and again when the server is
 * stopping. drain keeps the first plan seen for a patch and marks the data dirty. Readers use
 * known, which reads the current immutable snapshot of plans.
 */
package com.teldavo.cultivation.city;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Canyon city plots planned per patch, persisted per dimension. */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class CanyonCityPlans extends SavedData {
    /**
     * Weak keys let an unloaded level be collected; the synchronized wrapper serialises access
     * from every caller.
     */
    private static final Map<ServerLevel, CanyonCityPlans> LEVELS =
            Collections.synchronizedMap(new WeakHashMap<>());
    private static final class Pending {
        final ServerLevel level; final long patch; final List<CanyonCities.Plot> plots;
        Pending(ServerLevel level, long patch, List<CanyonCities.Plot> plots) {
            this.level = level; this.patch = patch; this.plots = plots;
        }
    }
    /**
     * A concurrent queue lets remember add entries from any thread while drain polls them.
     */
    private static final Queue<Pending> PENDING = new ConcurrentLinkedQueue<>();

    /**
     * Never mutated in place: drain swaps in a fresh immutable copy, so a volatile read in known
     * always sees a complete map.
     */
    private volatile Map<Long, List<CanyonCities.Plot>> plans = Map.of();

    private static CanyonCityPlans load(CompoundTag tag) {
        // Any schema other than 1 fails the whole load instead of silently dropping saved plans.
        if (tag.m_128451_("Schema") != 1) throw new IllegalStateException("Unsupported canyon city plan schema");
        CanyonCityPlans data = new CanyonCityPlans();
        Map<Long, List<CanyonCities.Plot>> rows = new HashMap<>();
        // List type 10 is the NBT compound tag, so each group is read as a CompoundTag.
        for (Tag value : tag.m_128437_("Groups", 10)) {
            CompoundTag row = (CompoundTag) value;
            List<CanyonCities.Plot> plots = new ArrayList<>();
            for (Tag entry : row.m_128437_("Cities", 10)) {
                CompoundTag p = (CompoundTag) entry;
                plots.add(new CanyonCities.Plot(p.m_128451_("X"), p.m_128451_("Z"), p.m_128451_("Ground"),
                        p.m_128454_("Seed"), CitySize.valueOf(p.m_128461_("Kind"))));
            }
            // A patch holding more than 7 plots is treated as corrupt data and aborts loading.
            if (plots.size() > 7) throw new IllegalStateException("Invalid canyon city quota");
            rows.put(row.m_128454_("Patch"), List.copyOf(plots));
        }
        data.plans = Map.copyOf(rows);
        return data;
    }

    @Override public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128405_("Schema", 1);
        ListTag rows = new ListTag();
        // Sorting by patch key gives the same output regardless of map iteration order.
        plans.entrySet().stream().sorted(Map.Entry.comparingByKey())
                .forEach(entry -> {
                    CompoundTag row = new CompoundTag();
                    row.m_128356_("Patch", entry.getKey());
                    ListTag cities = new ListTag();
                    for (CanyonCities.Plot p : entry.getValue()) {
                        CompoundTag city = new CompoundTag();
                        city.m_128405_("X", p.x()); city.m_128405_("Z", p.z()); city.m_128405_("Ground", p.ground());
                        city.m_128356_("Seed", p.seed()); city.m_128359_("Kind", p.kind().name());
                        cities.add(city);
                    }
                    row.m_128365_("Cities", cities); rows.add(row);
                });
        tag.m_128365_("Groups", rows);
        return tag;
    }

    @SubscribeEvent public static void loaded(LevelEvent.Load event) {
        if (event.getLevel() instanceof ServerLevel level && CityFeature.allowedDimension(level)) {
            // load is used when the named file exists, and the no-argument constructor otherwise.
            LEVELS.put(level, level.m_8895_().m_164861_(CanyonCityPlans::load,
                    CanyonCityPlans::new, "teldavo_canyon_cities359"));
        }
    }

    static boolean tracked(ServerLevel level) { return LEVELS.containsKey(level); }
    /**
     * Returns null both for an untracked level and for an unplanned patch, and the stored list
     * otherwise.
     */
    static List<CanyonCities.Plot> known(ServerLevel level, long patch) {
        CanyonCityPlans data = LEVELS.get(level);
        return data == null ? null : data.plans.get(patch);
    }

    static void remember(ServerLevel level, long patch, List<CanyonCities.Plot> plots) {
        // The copy is taken here, so later changes to the caller's list cannot reach the saved
        // plan.
        PENDING.add(new Pending(level, patch, List.copyOf(plots)));
    }

    private static void drain() {
        for (Pending pending; (pending = PENDING.poll()) != null;) {
            CanyonCityPlans data = LEVELS.get(pending.level);
            // Plans for untracked levels are dropped, and so is any later plan for a patch that is
            // already stored, so the first plan wins.
            if (data == null || data.plans.containsKey(pending.patch)) continue;
            HashMap<Long, List<CanyonCities.Plot>> next = new HashMap<>(data.plans);
            // Copy-on-write: build the new map, publish it as an immutable copy, then mark the
            // data dirty so it is saved.
            next.put(pending.patch, pending.plots); data.plans = Map.copyOf(next); data.m_77762_();
        }
    }

    @SubscribeEvent public static void tick(TickEvent.ServerTickEvent event) {
        // Queued plans are applied and marked dirty on the server thread.
        if (event.phase == TickEvent.Phase.END) drain();
    }
    /**
     * Applies anything still queued so those plans are in the data before shutdown.
     */
    @SubscribeEvent public static void stopping(ServerStoppingEvent event) { drain(); }
    @SubscribeEvent public static void stopped(ServerStoppedEvent event) {
        // Resets all static state so a later server in the same JVM starts empty.
        LEVELS.clear(); PENDING.clear(); CanyonCities.clear();
    }
}
