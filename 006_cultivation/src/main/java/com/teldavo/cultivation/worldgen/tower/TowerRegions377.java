/*
 * Records, once per tower dimension (the overworld and LINGJIE), which region files already exist
 * and persists that set. It then answers whether a chunk range lies wholly outside those regions.
 * On the first server-side load of a level, the snapshot is written to a data file, read back and
 * verified; later loads read the file and check its seed and dimension. A level whose snapshot is
 * missing, still loading or failed maps to UNAVAILABLE, and untouched then answers false.
 * Snapshots are held weakly per level and are cleared when the server stops.
 */
package com.teldavo.cultivation.worldgen.tower;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.registry.ModDimensions;
import com.teldavo.cultivation.util.AtomicSavedDataFile;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class TowerRegions377 {
static final String FILE = "teldavo_tower_regions377.dat";
private static final Pattern REGION = Pattern.compile("r\\.(-?\\d+)\\.(-?\\d+)\\.mca");
/**
 * The compact constructor copies the regions into an immutable set.
 */
private record Snapshot(boolean ready, Set<Long> regions) { Snapshot { regions = Set.copyOf(regions); } }
private static final Snapshot UNAVAILABLE = new Snapshot(false, Set.of());
private static final Map<ServerLevel, Snapshot> SNAPSHOTS = Collections.synchronizedMap(new WeakHashMap<>());
private TowerRegions377() {}
static boolean towerDimension(ServerLevel level) {
return level.m_46472_() == Level.f_46428_ || level.m_46472_().equals(ModDimensions.LINGJIE);
}
@SubscribeEvent(priority = EventPriority.HIGHEST) public static void loaded(LevelEvent.Load event) {
if (!(event.getLevel() instanceof ServerLevel level) || !towerDimension(level)) return;
synchronized (SNAPSHOTS) {
// UNAVAILABLE is stored before the slow file work. Repeated load events then return early, and
// queries made meanwhile answer false.
if (SNAPSHOTS.containsKey(level)) return;
SNAPSHOTS.put(level, UNAVAILABLE);
}
try {
Path folder = DimensionType.m_196975_(level.m_46472_(), level.m_7654_().m_129843_(LevelResource.f_78182_));
Snapshot snapshot = initialize(folder, level.m_7328_(), level.m_46472_().m_135782_().toString());
// Outside the synchronized block, the synchronized map still guards this single put.
SNAPSHOTS.put(level, snapshot);
TeldavoCultivationMod.LOGGER.info("[TOWER377] {} new-tower boundary: {} explored region file(s) frozen", level.m_46472_().m_135782_(), snapshot.regions().size());
} catch (Exception failure) {
// On failure the level keeps UNAVAILABLE, so untouched stays false for the whole session.
TeldavoCultivationMod.LOGGER.error("[TOWER377] Tower region snapshot unavailable in {}; no new tower starts this session", level.m_46472_().m_135782_(), failure);
}
}
private static Snapshot initialize(Path folder, long seed, String dimension) throws IOException {
Path path = folder.resolve("data").resolve(FILE);
// An existing file always wins, so region files created after the first scan never join the set
// and the boundary stays frozen.
if (Files.exists(path)) return decode(read(path), seed, dimension);
CompoundTag tag = new CompoundTag();
tag.m_128405_("Schema", 1);
tag.m_128356_("WorldSeed", seed);
tag.m_128359_("Dimension", dimension);
// Sorting makes the stored array independent of directory order.
tag.m_128388_("Regions", scan(folder.resolve("region")).stream().mapToLong(Long::longValue).sorted().toArray());
Files.createDirectories(path.getParent());
AtomicSavedDataFile.writePayload(tag, path.toFile());
// The payload is read back and compared with what was written; any difference throws and leaves
// the level unavailable.
CompoundTag back = read(path);
if (!tag.equals(back)) throw new IOException("Tower region snapshot did not persist exactly");
return decode(back, seed, dimension);
}
private static CompoundTag read(Path path) throws IOException {
CompoundTag root = NbtIo.m_128937_(path.toFile());
// Type 10 is a compound tag; the payload is wrapped under "data".
if (!root.m_128425_("data", 10)) throw new IOException("Missing tower region payload");
return root.m_128469_("data");
}
private static Snapshot decode(CompoundTag tag, long seed, String dimension) throws IOException {
// Type 4 is long and type 12 is a long array. A snapshot from another seed or dimension, or with
// another schema, is rejected rather than reused.
if (tag.m_128451_("Schema") != 1 || !tag.m_128425_("WorldSeed", 4) || tag.m_128454_("WorldSeed") != seed || !dimension.equals(tag.m_128461_("Dimension")) || !tag.m_128425_("Regions", 12)) throw new IOException("Invalid or foreign tower region snapshot");
Set<Long> regions = new HashSet<>();
for (long region : tag.m_128467_("Regions")) regions.add(region);
return new Snapshot(true, regions);
}
private static Set<Long> scan(Path folder) throws IOException {
Set<Long> result = new HashSet<>();
if (!Files.exists(folder)) return result;
try (DirectoryStream<Path> files = Files.newDirectoryStream(folder, "*.mca")) {
for (Path path : files) {
Matcher match = REGION.matcher(path.getFileName().toString());
// Region coordinates use the same packing as the lookups in untouched. Names that do not match the
// pattern are ignored.
if (match.matches()) result.add(ChunkPos.m_45589_(Integer.parseInt(match.group(1)), Integer.parseInt(match.group(2))));
}
}
return result;
}
public static boolean untouched(ServerLevel level, int minChunkX, int minChunkZ, int maxChunkX, int maxChunkZ) {
Snapshot snapshot;
synchronized (SNAPSHOTS) {
snapshot = SNAPSHOTS.getOrDefault(level, UNAVAILABLE);
}
if (!snapshot.ready()) return false;
// Shifting by 5 maps chunks to 32-chunk regions. For example, chunks 30..40 cover regions 0..1,
// and chunk -1 maps to region -1.
for (int rx = minChunkX >> 5; rx <= maxChunkX >> 5; rx++) {
for (int rz = minChunkZ >> 5; rz <= maxChunkZ >> 5; rz++) {
if (snapshot.regions().contains(ChunkPos.m_45589_(rx, rz))) return false;
}
}
return true;
}
public static int frozenRegionCount(ServerLevel level) {
Snapshot snapshot;
synchronized (SNAPSHOTS) {
snapshot = SNAPSHOTS.getOrDefault(level, UNAVAILABLE);
}
// -1 marks an unavailable snapshot, as distinct from one with zero regions.
return snapshot.ready() ? snapshot.regions().size() : -1;
}
@SubscribeEvent public static void stopped(ServerStoppedEvent event) { SNAPSHOTS.clear(); }
}
