package com.teldavo.cultivation.city;

import com.teldavo.cultivation.TeldavoCultivationMod;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.LongAdder;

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

/** Persists, per dimension, the city site (or the absence of one) found for each examined city cell.
 * The cache is bypassed while city rules are overridden or while a game test asks for it. */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class CityCellPlans extends SavedData {
    static final String FILE = "teldavo_city_cells377";
    /** Save format version. */
    static final int SCHEMA = 1;
    /** Version of the planning logic the cached cells were produced by. */
    static final int REVISION = 1;

    /**
     * The grid is part of the key, so the same cx and cz on different grids are separate entries.
     */
    record Cell(int grid, int cx, int cz) {}
    /** Empty optional = the cell has no city. */
    private record Pending(ServerLevel level, Cell cell, Optional<CityFeature.Site> site) {}

    private static final Map<ServerLevel, CityCellPlans> LEVELS =
            Collections.synchronizedMap(new WeakHashMap<>());
    private static final Queue<Pending> PENDING = new ConcurrentLinkedQueue<>();

    /**
     * A present empty Optional means the cell was examined and has no city. A missing key means it
     * was never examined.
     */
    private final ConcurrentHashMap<Cell, Optional<CityFeature.Site>> cells = new ConcurrentHashMap<>();
    /** World seed the cached cells were planned for. */
    private long seed;

    private CityCellPlans(long seed) { this.seed = seed; }

    private static CityCellPlans load(CompoundTag tag, long seed) {
        CityCellPlans data = new CityCellPlans(seed);
        // A mismatched schema, revision or world seed discards every cached cell. Marking dirty
        // makes the empty set overwrite the stale file on the next save.
        if (tag.m_128451_("Schema") != SCHEMA || tag.m_128451_("Revision") != REVISION
                || tag.m_128454_("WorldSeed") != seed) {
            TeldavoCultivationMod.LOGGER.info("[CITY377] {} ignored (schema {} revision {}); "
                    + "cells are planned again", FILE, tag.m_128451_("Schema"), tag.m_128451_("Revision"));
            data.m_77762_();
            return data;
        }
        for (Tag value : tag.m_128437_("Cells", 10)) {
            CompoundTag row = (CompoundTag) value;
            Cell cell = new Cell(row.m_128451_("G"), row.m_128451_("CX"), row.m_128451_("CZ"));
            if (!row.m_128471_("City")) { data.cells.put(cell, Optional.empty()); continue; }
            CitySize kind;
            try { kind = CitySize.valueOf(row.m_128461_("Kind")); }
            catch (IllegalArgumentException unknown) { continue; } // Rows of an unknown kind are skipped.
            long citySeed = row.m_128454_("Seed");
            // Only the plan inputs are stored. The plan is rebuilt from the city seed and kind, so
            // its output follows the current CityPlan code.
            data.cells.put(cell, Optional.of(new CityFeature.Site(row.m_128451_("X"), row.m_128451_("Z"),
                    row.m_128451_("Ground"), citySeed, CityPlan.create(citySeed, kind),
                    row.m_128451_("TerrainWidth"))));
        }
        return data;
    }

    @Override public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128405_("Schema", SCHEMA);
        tag.m_128405_("Revision", REVISION);
        tag.m_128356_("WorldSeed", seed);
        ListTag rows = new ListTag();
        // Deterministic save order: the underlying map is concurrent, so sort explicitly rather than
        // trusting iteration order.
        cells.entrySet().stream().sorted(Comparator
                .comparingInt((Map.Entry<Cell, Optional<CityFeature.Site>> e) -> e.getKey().grid())
                .thenComparingInt(e -> e.getKey().cx()).thenComparingInt(e -> e.getKey().cz()))
                .forEach(e -> {
                    CompoundTag row = new CompoundTag();
                    Cell c = e.getKey();
                    row.m_128405_("G", c.grid()); row.m_128405_("CX", c.cx()); row.m_128405_("CZ", c.cz());
                    row.m_128379_("City", e.getValue().isPresent());
                    e.getValue().ifPresent(s -> {
                        row.m_128405_("X", s.x()); row.m_128405_("Z", s.z()); row.m_128405_("Ground", s.ground());
                        row.m_128356_("Seed", s.seed()); row.m_128359_("Kind", s.kind().name());
                        row.m_128405_("TerrainWidth", s.terrainWidth());
                    });
                    rows.add(row);
                });
        tag.m_128365_("Cells", rows);
        return tag;
    }

    @SubscribeEvent public static void loaded(LevelEvent.Load event) {
        if (event.getLevel() instanceof ServerLevel level && CityFeature.allowedDimension(level)) {
            // The world seed is captured once and used by both the load path and the
            // fresh-instance path.
            long seed = level.m_7328_();
            LEVELS.put(level, level.m_8895_().m_164861_(
                    tag -> load(tag, seed), () -> new CityCellPlans(seed), FILE));
        }
    }

    /** {@code null} = not cached, or the cache is bypassed; otherwise the cached answer. */
    static Optional<CityFeature.Site> known(ServerLevel level, int grid, int cx, int cz) {
        if (bypassForGameTest || CityFeature.rulesOverridden()) return null;
        CityCellPlans data = LEVELS.get(level);
        if (data == null) return null;
        Optional<CityFeature.Site> site = data.cells.get(new Cell(grid, cx, cz));
        // Hits count cached "no city" answers as well as cached sites.
        if (site != null) HITS.increment();
        return site;
    }

    static void remember(ServerLevel level, int grid, int cx, int cz, Optional<CityFeature.Site> site) {
        // While the cache is bypassed or the level is untracked, nothing is queued at all.
        if (bypassForGameTest || CityFeature.rulesOverridden() || !LEVELS.containsKey(level)) return;
        PENDING.add(new Pending(level, new Cell(grid, cx, cz), site));
    }

    private static void drain() {
        for (Pending p; (p = PENDING.poll()) != null;) {
            CityCellPlans data = LEVELS.get(p.level());
            // The first answer for a cell wins. The data is only marked dirty when a new cell was
            // actually stored.
            if (data == null || data.cells.putIfAbsent(p.cell(), p.site()) != null) continue;
            data.m_77762_();
        }
    }

    @SubscribeEvent public static void tick(TickEvent.ServerTickEvent event) {
        // The emptiness check skips the drain on ticks with nothing queued.
        if (event.phase == TickEvent.Phase.END && !PENDING.isEmpty()) drain();
    }
    /**
     * Applies answers queued since the last tick before the server finishes stopping.
     */
    @SubscribeEvent public static void stopping(ServerStoppingEvent event) { drain(); }
    @SubscribeEvent public static void stopped(ServerStoppedEvent event) {
        // Clears static state so another server in the same process starts empty.
        LEVELS.clear(); PENDING.clear();
    }

    /** Number of cache hits in {@link #known}. */
    public static final LongAdder HITS = new LongAdder();
    /** When set, {@link #known} and {@link #remember} skip the cache. */
    public static volatile boolean bypassForGameTest =
            Boolean.getBoolean("teldavo.city.cellsBypass");

    /** Test-only: how many cells are cached for this level, or -1 if the level is not tracked. */
    public static int sizeForGameTest(ServerLevel level) {
        CityCellPlans data = LEVELS.get(level);
        return data == null ? -1 : data.cells.size();
    }

    /** Test-only: every cached cell for this level as {gridSize, cx, cz, hasCity, x, z,
     * ground, terrainWidth, seed, kind name}. */
    public static List<Object[]> cellsForGameTest(ServerLevel level) {
        CityCellPlans data = LEVELS.get(level);
        if (data == null) return List.of();
        ArrayList<Object[]> out = new ArrayList<>();
        // The map's iteration order is unspecified, unlike the sorted save order. A cell without a
        // city reports 0, 0L and "" for its site fields.
        data.cells.forEach((c, s) -> out.add(new Object[]{c.grid(), c.cx(), c.cz(), s.isPresent(),
                s.map(CityFeature.Site::x).orElse(0), s.map(CityFeature.Site::z).orElse(0),
                s.map(CityFeature.Site::ground).orElse(0), s.map(CityFeature.Site::terrainWidth).orElse(0),
                s.map(CityFeature.Site::seed).orElse(0L), s.map(x -> x.kind().name()).orElse("")}));
        return out;
    }
}
