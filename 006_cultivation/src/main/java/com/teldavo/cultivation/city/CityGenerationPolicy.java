/*
 * Decides, per server dimension, where new cities and sects may go by freezing the parts of the
 * world that already existed when this code first loaded that dimension. On level load, initialize
 * reads or creates an NBT payload in the dimension's data folder. It fills each missing region
 * list from a scan of the region folder and checks every write by reading the file back. decode
 * then turns the payload into an immutable Snapshot, which is stored per level. The placement
 * queries read that Snapshot and answer false while it is absent or not ready, so placement waits
 * for Load and stays off after a failed migration.
 */
package com.teldavo.cultivation.city;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.util.AtomicSavedDataFile;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class CityGenerationPolicy {
    private static final String FILE = "teldavo_city_generation355.dat";
    /**
     * Matches region file names such as r.-2.3.mca, capturing -2 as the region x and 3 as the
     * region z.
     */
    private static final Pattern REGION = Pattern.compile("r\\.(-?\\d+)\\.(-?\\d+)\\.mca");
    /**
     * Distance in blocks added on every side of a city footprint before allows looks for legacy
     * regions.
     */
    public static final int LEGACY_REGION_HALO = 512;
    /**
     * Inclusive block bounds, in x and z, of a sect footprint that existed before migration.
     */
    private record Rect(int minX, int minZ, int maxX, int maxZ) {
        boolean intersects(int x, int z, int size, int gap) {
            // Widens the rectangle by gap on every side and tests overlap with the inclusive span
            // x..x+size-1. The long arithmetic keeps sums near the int limits from wrapping.
            // Example: rect maxX 99 with gap 16 reaches 115, so a footprint starting at x 110
            // counts as touching.
            return (long) minX - gap <= (long) x + size - 1L && (long) maxX + gap >= x
                    && (long) minZ - gap <= (long) z + size - 1L && (long) maxZ + gap >= z;
        }
    }
    /**
     * Each Long set holds keys of 512-block regions. explored is the union of the five region
     * sets, and frozenCells maps that union onto 2048-block city cells.
     */
    private record Snapshot(boolean ready, Set<Long> regions, List<Rect> sects,
                            Set<Long> terrainRegions, Set<Long> canyonRegions,
                            Set<Long> sectRegions, Set<Long> cityRegions,
                            Set<Long> explored, Set<Long> frozenCells) {
        /**
         * Set.copyOf and List.copyOf give unmodifiable copies, so a published Snapshot cannot
         * change under concurrent readers.
         */
        Snapshot {
            regions = Set.copyOf(regions);
            sects = List.copyOf(sects);
            terrainRegions = Set.copyOf(terrainRegions);
            canyonRegions = Set.copyOf(canyonRegions);
            sectRegions = Set.copyOf(sectRegions);
            cityRegions = Set.copyOf(cityRegions);
            explored = Set.copyOf(explored);
            frozenCells = Set.copyOf(frozenCells);
        }

        Snapshot(boolean ready, Set<Long> regions, List<Rect> sects,
                 Set<Long> terrainRegions, Set<Long> canyonRegions,
                 Set<Long> sectRegions, Set<Long> cityRegions) {
            // The short form derives explored and frozenCells, so every snapshot built from
            // decoded or test data keeps both in step with its five region sets.
            this(ready, regions, sects, terrainRegions, canyonRegions, sectRegions, cityRegions,
                    union(regions, terrainRegions, canyonRegions, sectRegions, cityRegions),
                    cellsOf(union(regions, terrainRegions, canyonRegions, sectRegions, cityRegions)));
        }

        @SafeVarargs
        private static Set<Long> union(Set<Long>... sets) {
            Set<Long> all = new HashSet<>();
            for (Set<Long> set : sets) all.addAll(set);
            return all;
        }

        private static Set<Long> cellsOf(Set<Long> regions) {
            Set<Long> cells = new HashSet<>();
            // CityGrid.CELL is 2048, so per is 4 regions per cell edge. Region (-1, 5) maps to
            // cell (floorDiv(-1,4), floorDiv(5,4)) = (-1, 1).
            int per = CityGrid.CELL / 512;
            for (long region : regions) {
                cells.add(ChunkPos.m_45589_(
                        Math.floorDiv(ChunkPos.m_45592_(region), per),
                        Math.floorDiv(ChunkPos.m_45602_(region), per)));
            }
            return cells;
        }
    }
    /**
     * Not-ready placeholder with empty sets. It makes every placement query answer false, both
     * while loading is in progress and after a failed migration.
     */
    private static final Snapshot UNAVAILABLE = new Snapshot(false, Set.of(), List.of(),
            Set.of(), Set.of(), Set.of(), Set.of(), Set.of(), Set.of());
    /**
     * Weak keys let an unloaded level be collected. Collections.synchronizedMap still needs manual
     * locking when iterating, as levelFor does.
     */
    private static final Map<ServerLevel, Snapshot> SNAPSHOTS = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Dimension ids already warned about, so each early query logs only once per dimension until
     * server stop.
     */
    private static final Set<String> EARLY_QUERIES = ConcurrentHashMap.newKeySet();

    private CityGenerationPolicy() {}

    /**
     * HIGHEST priority publishes the snapshot before lower-priority listeners of the same Load
     * event run.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void loaded(LevelEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !CityFeature.allowedDimension(level)) return;
        // Claiming the level with UNAVAILABLE under the lock makes a repeated Load event return
        // early. It also means concurrent queries get the placeholder without the early-query
        // warning.
        synchronized (SNAPSHOTS) {
            if (SNAPSHOTS.containsKey(level)) return;
            SNAPSHOTS.put(level, UNAVAILABLE);
        }
        // The file work runs outside the lock so queries on other levels are not blocked.
        try {
            Path folder = DimensionType.m_196975_(level.m_46472_(), level.m_7654_().m_129843_(LevelResource.f_78182_));
            // The supplier for legacy sect footprints is called only when the migration file does
            // not yet exist.
            Snapshot snapshot = initialize(folder, level.m_7328_(), level.m_46472_().m_135782_().toString(), () -> {
                List<Rect> sects = new ArrayList<>();
                for (BoundingBox box : SectSavedData.cityLegacyFootprints(level)) {
                    sects.add(new Rect(box.m_162395_(), box.m_162398_(), box.m_162399_(), box.m_162401_()));
                }
                return sects;
            });
            SNAPSHOTS.put(level, snapshot);
        } catch (Exception failure) {
            TeldavoCultivationMod.LOGGER.error("[CITY355] Generation migration unavailable in {}; new city/sect placement disabled this session",
                    level.m_46472_().m_135782_(), failure);
        }
    }

    private static Snapshot initialize(Path folder, long seed, String dimension,
                                       Supplier<List<Rect>> legacySects) throws IOException {
        Path path = folder.resolve("data").resolve(FILE);
        CompoundTag payload;
        // An existing file is trusted as the frozen record; the region folder is rescanned only
        // for keys it lacks.
        if (Files.exists(path)) payload = read(path);
        else {
            Set<Long> regions = scanRegions(folder.resolve("region"));
            // On first creation, the single scan fills the legacy set and all four later region
            // sets, so every rule freezes exactly the regions present now.
            payload = encode(seed, dimension, new Snapshot(true, regions, legacySects.get(),
                    regions, regions, regions, regions));
            AtomicSavedDataFile.writePayload(payload, path.toFile());
            // Reading back and comparing confirms the file holds exactly the payload; a mismatch
            // aborts the load.
            if (!payload.equals(read(path))) throw new IOException("City generation migration did not persist exactly");
        }
        // Type 12 is the NBT long array. A file written before this key existed gets it from a
        // fresh scan, so only regions present at this load are frozen for that rule. The later
        // steps follow the same pattern.
        if (!payload.m_128425_("Terrain356Regions", 12)) {
            // Decoding first rejects a foreign or malformed file before anything is added to it
            // and rewritten.
            decode(payload, seed, dimension);
            payload.m_128388_("Terrain356Regions", scanRegions(folder.resolve("region")).stream()
                    .mapToLong(Long::longValue).sorted().toArray());
            AtomicSavedDataFile.writePayload(payload, path.toFile());
            if (!payload.equals(read(path))) throw new IOException("City terrain migration did not persist exactly");
        }
        if (!payload.m_128425_("Canyon359Regions", 12)) {
            decode(payload, seed, dimension);
            payload.m_128388_("Canyon359Regions", scanRegions(folder.resolve("region")).stream()
                    .mapToLong(Long::longValue).sorted().toArray());
            AtomicSavedDataFile.writePayload(payload, path.toFile());
            if (!payload.equals(read(path))) throw new IOException("Canyon city migration did not persist exactly");
        }
        if (!payload.m_128425_("Sect369Regions", 12)) {
            decode(payload, seed, dimension);
            payload.m_128388_("Sect369Regions", scanRegions(folder.resolve("region")).stream()
                    .mapToLong(Long::longValue).sorted().toArray());
            AtomicSavedDataFile.writePayload(payload, path.toFile());
            if (!payload.equals(read(path))) throw new IOException("Sect cell migration did not persist exactly");
        }
        if (!payload.m_128425_("City374Regions", 12)) {
            decode(payload, seed, dimension);
            payload.m_128388_("City374Regions", scanRegions(folder.resolve("region")).stream()
                    .mapToLong(Long::longValue).sorted().toArray());
            AtomicSavedDataFile.writePayload(payload, path.toFile());
            if (!payload.equals(read(path))) throw new IOException("City grid migration did not persist exactly");
        }
        // The final decode also validates the payload on the path where no migration step ran.
        return decode(payload, seed, dimension);
    }

    private static CompoundTag read(Path path) throws IOException {
        CompoundTag root = NbtIo.m_128937_(path.toFile());
        // Type 10 is an NBT compound; the region lists and sects live under the root's data entry.
        if (!root.m_128425_("data", 10)) throw new IOException("Missing city migration payload");
        return root.m_128469_("data");
    }

    private static Set<Long> scanRegions(Path folder) throws IOException {
        Set<Long> result = new HashSet<>();
        // A dimension with no region folder has nothing to freeze, so the result is an empty set.
        if (!Files.exists(folder)) return result;
        try (DirectoryStream<Path> files = Files.newDirectoryStream(folder, "*.mca")) {
            for (Path path : files) {
                Matcher match = REGION.matcher(path.getFileName().toString());
                // Files named *.mca that do not fit the r.X.Z.mca pattern are skipped.
                if (match.matches()) result.add(ChunkPos.m_45589_(
                        Integer.parseInt(match.group(1)), Integer.parseInt(match.group(2))));
            }
        }
        return result;
    }

    private static CompoundTag encode(long seed, String dimension, Snapshot snapshot) {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("Schema", 1);
        tag.m_128356_("WorldSeed", seed);
        tag.m_128359_("Dimension", dimension);
        // Sorting makes the same set always encode to the same array, whatever the hash set's
        // order.
        tag.m_128388_("LegacyRegions", snapshot.regions.stream().mapToLong(Long::longValue).sorted().toArray());
        tag.m_128388_("Terrain356Regions", snapshot.terrainRegions.stream().mapToLong(Long::longValue).sorted().toArray());
        tag.m_128388_("Canyon359Regions", snapshot.canyonRegions.stream().mapToLong(Long::longValue).sorted().toArray());
        tag.m_128388_("Sect369Regions", snapshot.sectRegions.stream().mapToLong(Long::longValue).sorted().toArray());
        tag.m_128388_("City374Regions", snapshot.cityRegions.stream().mapToLong(Long::longValue).sorted().toArray());
        ListTag rows = new ListTag();
        for (Rect rect : snapshot.sects) {
            CompoundTag row = new CompoundTag();
            row.m_128405_("MinX", rect.minX); row.m_128405_("MinZ", rect.minZ);
            row.m_128405_("MaxX", rect.maxX); row.m_128405_("MaxZ", rect.maxZ);
            rows.add(row);
        }
        tag.m_128365_("LegacySects", rows);
        return tag;
    }

    private static Snapshot decode(CompoundTag tag, long seed, String dimension) throws IOException {
        // Schema must be 1, and the long WorldSeed (type 4) and Dimension must match this level.
        // LegacyRegions and LegacySects (list, type 9) must be present, or the file is rejected.
        if (tag.m_128451_("Schema") != 1 || !tag.m_128425_("WorldSeed", 4)
                || tag.m_128454_("WorldSeed") != seed || !dimension.equals(tag.m_128461_("Dimension"))
                || !tag.m_128425_("LegacyRegions", 12) || !tag.m_128425_("LegacySects", 9)) {
            throw new IOException("Invalid or foreign city generation migration");
        }
        Set<Long> regions = new HashSet<>();
        for (long region : tag.m_128467_("LegacyRegions")) regions.add(region);
        List<Rect> sects = new ArrayList<>();
        for (Tag value : tag.m_128437_("LegacySects", 10)) {
            // The cast holds because the list is requested with element type 10.
            CompoundTag row = (CompoundTag) value;
            for (String key : List.of("MinX", "MinZ", "MaxX", "MaxZ")) {
                // Type 3 is the NBT int; each footprint needs all four bounds.
                if (!row.m_128425_(key, 3)) throw new IOException("Incomplete legacy sect footprint");
            }
            Rect rect = new Rect(row.m_128451_("MinX"), row.m_128451_("MinZ"), row.m_128451_("MaxX"), row.m_128451_("MaxZ"));
            // Inverted bounds are rejected rather than stored as an empty rectangle.
            if (rect.minX > rect.maxX || rect.minZ > rect.maxZ) throw new IOException("Invalid legacy sect footprint");
            sects.add(rect);
        }
        Set<Long> terrainRegions = new HashSet<>();
        for (long region : tag.m_128467_("Terrain356Regions")) terrainRegions.add(region);
        Set<Long> canyonRegions = new HashSet<>();
        for (long region : tag.m_128467_("Canyon359Regions")) canyonRegions.add(region);
        Set<Long> sectRegions = new HashSet<>();
        for (long region : tag.m_128467_("Sect369Regions")) sectRegions.add(region);
        Set<Long> cityRegions = new HashSet<>();
        for (long region : tag.m_128467_("City374Regions")) cityRegions.add(region);
        return new Snapshot(true, regions, sects, terrainRegions, canyonRegions, sectRegions, cityRegions);
    }

    private static Snapshot snapshot(ServerLevel level) {
        Snapshot snapshot;
        synchronized (SNAPSHOTS) {
            snapshot = SNAPSHOTS.get(level);
        }
        // A stored entry, even the placeholder, is returned without any warning.
        if (snapshot != null) return snapshot;
        // The warning needs an allowed dimension and the server condition checked here.
        // EARLY_QUERIES.add is false after the first query, so it logs once per dimension id.
        if (CityFeature.allowedDimension(level) && level.m_7654_().m_130010_()
                && EARLY_QUERIES.add(level.m_46472_().m_135782_().toString())) {
            TeldavoCultivationMod.LOGGER.warn("[CITY355] Generation policy queried in {} before LevelEvent.Load; placement waits for Load",
                    level.m_46472_().m_135782_());
        }
        return UNAVAILABLE;
    }

    public static boolean ready(ServerLevel level) {
        return snapshot(level).ready;
    }

    /**
     * Finds the loaded level whose chunk source holds this exact generator and random state,
     * compared by identity, or null if none matches.
     */
    public static ServerLevel levelFor(ChunkGenerator generator, RandomState random) {
        synchronized (SNAPSHOTS) {
            // Manual lock required while iterating the synchronized map's key set.
            for (ServerLevel level : SNAPSHOTS.keySet()) {
                if (level.m_7726_().m_8481_() == generator
                        && level.m_7726_().m_214994_() == random) return level;
            }
        }
        return null;
    }

    /** True when no canyon-migration region lies in any 2048-block cell overlapped by the footprint. */
    public static boolean canyonFrontier(ServerLevel level, int x, int z, int size) {
        Snapshot snapshot = snapshot(level);
        if (!snapshot.ready) return false;
        // Each 2048-block cell spans four 512-block regions per axis. With x = 1000 and size =
        // 1500, cells 0..1 give regions 0..7.
        int minX = Math.floorDiv(x, 2048) * 4;
        int maxX = Math.floorDiv(x + size - 1, 2048) * 4 + 3;
        int minZ = Math.floorDiv(z, 2048) * 4;
        int maxZ = Math.floorDiv(z + size - 1, 2048) * 4 + 3;
        for (int rx = minX; rx <= maxX; rx++) for (int rz = minZ; rz <= maxZ; rz++) {
            if (snapshot.canyonRegions.contains(ChunkPos.m_45589_(rx, rz))) return false;
        }
        return true;
    }

    /** True when none of the four-by-four regions of the containing 2048-block cell was recorded by the terrain migration. */
    public static boolean naturalTerrain(ServerLevel level, int x, int z) {
        Snapshot snapshot = snapshot(level);
        if (!snapshot.ready) return false;
        // Negative coordinates floor correctly: x = -1 gives cell -1, so regions -4..-1 are
        // checked.
        int rx = Math.floorDiv(x, 2048) * 4;
        int rz = Math.floorDiv(z, 2048) * 4;
        for (int dx = 0; dx < 4; dx++) for (int dz = 0; dz < 4; dz++) {
            if (snapshot.terrainRegions.contains(ChunkPos.m_45589_(rx + dx, rz + dz))) return false;
        }
        return true;
    }

    /** True when the cell key is among the legacy regions. */
    public static boolean legacySectCell(ServerLevel level, int cellX, int cellZ) {
        // No ready check is needed, because the placeholder's regions set is empty and so gives
        // false.
        return snapshot(level).regions.contains(ChunkPos.m_45589_(cellX, cellZ));
    }

    /** True when the cell was not recorded by the sect migration. */
    public static boolean newSectSeedCell(ServerLevel level, int cellX, int cellZ) {
        return newSectSeedCell(snapshot(level), cellX, cellZ);
    }

    private static boolean newSectSeedCell(Snapshot snapshot, int cellX, int cellZ) {
        // The cell is used directly as a key into the sect region set.
        return snapshot.ready && !snapshot.sectRegions.contains(ChunkPos.m_45589_(cellX, cellZ));
    }

    /** Returns true when this 2048-block cell contains a region that existed at load. */
    public static boolean legacyCityCell(ServerLevel level, int cellX, int cellZ) {
        Snapshot snapshot = snapshot(level);
        // frozenCells already holds cell keys, so one lookup covers all sixteen regions of the
        // cell.
        return snapshot.ready && snapshot.frozenCells.contains(ChunkPos.m_45589_(cellX, cellZ));
    }

    /**
     * Whole-footprint test for the three-tier grid: the footprint, widened by
     * the grid margin, must not touch any 2048-block cell frozen at load.
     */
    public static boolean tierCityAllowed(ServerLevel level, int x, int z, int size) {
        Snapshot snapshot = snapshot(level);
        if (!snapshot.ready) return false;
        int margin = CityGrid.MARGIN;
        // With MARGIN 128, x = 100 and size = 200 span blocks -28..427, so cells -1 and 0 are
        // tested.
        for (int cx = Math.floorDiv(x - margin, CityGrid.CELL);
             cx <= Math.floorDiv(x + size - 1 + margin, CityGrid.CELL); cx++) {
            for (int cz = Math.floorDiv(z - margin, CityGrid.CELL);
                 cz <= Math.floorDiv(z + size - 1 + margin, CityGrid.CELL); cz++) {
                if (snapshot.frozenCells.contains(ChunkPos.m_45589_(cx, cz))) return false;
            }
        }
        return true;
    }

    /** True when every 512-block region overlapped by the inclusive block box is pristine at load. */
    public static boolean untouched374(ServerLevel level, int minX, int minZ, int maxX, int maxZ) {
        Snapshot snapshot = snapshot(level);
        if (!snapshot.ready) return false;
        // Bounds are inclusive; minX = -1 and maxX = 511 cover regions -1 and 0.
        for (int rx = Math.floorDiv(minX, 512); rx <= Math.floorDiv(maxX, 512); rx++) {
            for (int rz = Math.floorDiv(minZ, 512); rz <= Math.floorDiv(maxZ, 512); rz++) {
                if (snapshot.explored.contains(ChunkPos.m_45589_(rx, rz))) return false;
            }
        }
        return true;
    }

    /** Pristine test for a sect grid cell against everything explored at load. */
    public static boolean untouchedSectCell(ServerLevel level, int cellX, int cellZ) {
        Snapshot snapshot = snapshot(level);
        return snapshot.ready && !snapshot.explored.contains(ChunkPos.m_45589_(cellX, cellZ));
    }

    /**
     * Runs the migration on the given folder. Output is the explored region
     * count, the frozen cell count, then one 0/1 answer per probe cell.
     */
    public static long[] migrationForGameTest(Path folder, long seed, String dimension,
                                              int[][] probeCells) throws IOException {
        // No legacy sects are supplied. The data file is written under folder if it does not exist
        // yet.
        Snapshot snapshot = initialize(folder, seed, dimension, List::of);
        // Two count slots come before the probes; three probe cells give a five-element result.
        long[] result = new long[probeCells.length + 2];
        result[0] = snapshot.explored.size();
        result[1] = snapshot.frozenCells.size();
        for (int i = 0; i < probeCells.length; i++) {
            result[i + 2] = snapshot.frozenCells.contains(ChunkPos.m_45589_(
                    probeCells[i][0], probeCells[i][1])) ? 1L : 0L;
        }
        return result;
    }

    /**
     * Holds, per level, the snapshot in effect before the first test override, so repeated
     * overrides never stack on one another.
     */
    private static final Map<ServerLevel, Snapshot> GAME_TEST_PUBLISHED =
            Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * GameTest seam. Extra city regions are unioned into the originally
     * published snapshot; {@code null} restores that original snapshot.
     */
    public static void freezeForGameTest(ServerLevel level, Set<Long> extraRegions) {
        synchronized (SNAPSHOTS) {
            if (extraRegions == null) {
                // Restoring removes the saved base; a level that was never overridden is left
                // unchanged.
                Snapshot real = GAME_TEST_PUBLISHED.remove(level);
                if (real != null) SNAPSHOTS.put(level, real);
                return;
            }
            Snapshot current = SNAPSHOTS.get(level);
            // Overrides need a published, ready snapshot to extend.
            if (current == null || !current.ready) {
                throw new IllegalStateException("City policy not published");
            }
            // putIfAbsent keeps the first published snapshot as the base; each call rebuilds from
            // it with only the latest extra regions.
            GAME_TEST_PUBLISHED.putIfAbsent(level, current);
            Snapshot base = GAME_TEST_PUBLISHED.get(level);
            Set<Long> city = new HashSet<>(base.cityRegions);
            city.addAll(extraRegions);
            // The short constructor recomputes explored and frozenCells, so the extra regions also
            // freeze their cells for tierCityAllowed and legacyCityCell.
            SNAPSHOTS.put(level, new Snapshot(true, base.regions, base.sects,
                    base.terrainRegions, base.canyonRegions, base.sectRegions, city));
        }
    }

    public static boolean allowsCity(ServerLevel level, int x, int z, int size) {
        return allows(snapshot(level), x, z, size);
    }

    private static boolean allows(Snapshot snapshot, int x, int z, int size) {
        if (!snapshot.ready) return false;
        // Example: x = 0, size = 256 with a 512-block halo spans blocks -512..767, so regions
        // -1..1 on this axis are checked.
        int minX = Math.floorDiv(x - LEGACY_REGION_HALO, 512);
        int maxX = Math.floorDiv(x + size - 1 + LEGACY_REGION_HALO, 512);
        int minZ = Math.floorDiv(z - LEGACY_REGION_HALO, 512);
        int maxZ = Math.floorDiv(z + size - 1 + LEGACY_REGION_HALO, 512);
        for (int rx = minX; rx <= maxX; rx++) {
            for (int rz = minZ; rz <= maxZ; rz++) {
                if (snapshot.regions.contains(ChunkPos.m_45589_(rx, rz))) return false;
            }
        }
        // Legacy sect footprints must also stay at least 16 blocks from the city footprint.
        for (Rect rect : snapshot.sects) {
            if (rect.intersects(x, z, size, 16)) return false;
        }
        return true;
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Clearing forces the next server start to reload every snapshot from disk and allows
        // early-query warnings again.
        SNAPSHOTS.clear();
        EARLY_QUERIES.clear();
    }
}
