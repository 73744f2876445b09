/*
 * Once per world, at overworld load, this code decides which canyons keep the legacy enclosure
 * rules. It sets each canyon's rule version by whether any chunk already saved to disk overlaps
 * its enclosure plan. loaded scans the region file headers only on the first load, stores the
 * frozen set of cells in the world save, and reads that file on every later load. It then
 * publishes the set for textbook and rules to check. The volatile fields legacyCells and summary
 * are the only shared state: loaded sets them, stopped clears them, and a null set makes every
 * canyon legacy.
 */
package com.teldavo.cultivation.worldgen.beast;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.util.AtomicSavedDataFile;
import com.teldavo.cultivation.worldgen.qingqiu.QingqiuBiomeSource;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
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

/**
 * 0.3.377 发布点：冻结 0.3.358 时代已经「碰过界」的旧峡谷 --- 它们保留旧墙廊
 * 规则。一切未碰过界的峡谷（含未发现峡谷的默认值）一律用新规则。
 * 只扫描地表区域文件的 chunk 区块表，不读区块内容、不提前生成任何地形；只处理
 * 主世界，结果随世界存档保存，原子写盘并校验成功后才生效，失败时本次会话全部沿用旧规则。
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class TaotieEnclosurePolicy377 {
    public static final String FILE = "teldavo_taotie_enclosure377.dat";
    public static final int SCHEMA = 1;
    public static final String LEGACY = "legacy358";
    public static final String TEXTBOOK = "textbook377";

    /**
     * Example: "r.-1.2.mca" gives region rx = -1, rz = 2; other names in the folder are skipped.
     */
    private static final Pattern REGION = Pattern.compile("r\\.(-?\\d+)\\.(-?\\d+)\\.mca");
    /**
     * This is null before loading, after a failure or after a stop, and then every patch reports
     * LEGACY.
     */
    private static volatile Set<Long> legacyCells;
    private static volatile String summary = "unpublished";

    private TaotieEnclosurePolicy377() {}

    /** 该峡谷是否使用 0.3.377 规则。 */
    public static boolean textbook(ServerLevel level, TaotieRegion.Patch patch) {
        Set<Long> frozen = legacyCells;
        // Levels other than the overworld always get legacy rules, whatever the set holds.
        return frozen != null && level.m_46472_() == Level.f_46428_
                && !frozen.contains(cell(patch));
    }

    /** 该峡谷使用的规则版本标识。 */
    public static String rules(ServerLevel level, TaotieRegion.Patch patch) {
        return textbook(level, patch) ? TEXTBOOK : LEGACY;
    }

    public static String describe(ServerLevel level) { return summary; }

    static long cell(TaotieRegion.Patch patch) {
        // floorDiv rounds negative coordinates down, so x = -1 falls in cell -1 and x = 2048 in
        // cell 1. The cell pair is packed into a long the same way scan packs it.
        return ChunkPos.m_45589_(Math.floorDiv(patch.x(), 2048),
                Math.floorDiv(patch.z(), 2048));
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void loaded(LevelEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level) || level.m_46472_() != Level.f_46428_) return;
        // Without the Qingqiu biome source no canyon candidates can be computed, so the current
        // state is left untouched.
        if (!(level.m_7726_().m_8481_().m_62218_() instanceof QingqiuBiomeSource source)) return;
        try {
            Path root = level.m_7654_().m_129843_(LevelResource.f_78182_);
            Path folder = DimensionType.m_196975_(Level.f_46428_, root);
            Path file = folder.resolve("data").resolve(FILE);
            CompoundTag payload;
            // An existing file is trusted over a rescan, so the frozen set stays fixed from the
            // first load; chunks saved later never join it.
            if (Files.exists(file)) {
                payload = read(file);
            } else {
                long started = System.nanoTime();
                int[] stats = new int[2]; // region files, saved chunks
                Set<Long> frozen = scan(folder.resolve("region"), source, stats);
                payload = new CompoundTag();
                payload.m_128405_("Schema", SCHEMA);
                payload.m_128359_("Version", "0.3.377");
                payload.m_128356_("WorldSeed", level.m_7328_());
                payload.m_128405_("ScannedRegionFiles", stats[0]);
                payload.m_128405_("ScannedChunks", stats[1]);
                // Sorting keeps the stored array the same for the same set of cells.
                payload.m_128388_("LegacyCanyonCells", frozen.stream().mapToLong(Long::longValue).sorted().toArray());
                Files.createDirectories(file.getParent());
                AtomicSavedDataFile.writePayload(payload, file.toFile());
                // The payload is read back and compared, and any difference aborts to the catch so
                // this session runs on legacy rules.
                if (!payload.equals(read(file))) throw new IOException("Taotie enclosure migration did not persist exactly");
                TeldavoCultivationMod.LOGGER.info(
                        "[TAOTIE377] enclosure migration scan: {} region file(s), {} saved chunk(s), {} ms",
                        stats[0], stats[1], (System.nanoTime() - started) / 1_000_000L);
            }
            // 12 = long array tag
            if (payload.m_128451_("Schema") != SCHEMA || payload.m_128454_("WorldSeed") != level.m_7328_()
                    || !payload.m_128425_("LegacyCanyonCells", 12))
                throw new IOException("Invalid or foreign Taotie enclosure migration");
            Set<Long> frozen = new HashSet<>();
            for (long value : payload.m_128467_("LegacyCanyonCells")) frozen.add(value);
            // An immutable copy is published with one volatile write, so readers see either the
            // whole set or null.
            legacyCells = Set.copyOf(frozen);
            StringBuilder cells = new StringBuilder();
            for (long value : payload.m_128467_("LegacyCanyonCells")) {
                cells.append(' ').append(ChunkPos.m_45592_(value)).append(',').append(ChunkPos.m_45602_(value));
            }
            summary = "published schema=" + SCHEMA + " legacyCanyonCells=" + frozen.size()
                    + (cells.length() > 0 ? " [" + cells.toString().trim() + "]" : "");
            TeldavoCultivationMod.LOGGER.info(
                    "[TAOTIE377] enclosure rules: {} canyon(s) keep the 0.3.358 enclosure, every other canyon uses the 0.3.377 rampart rules",
                    frozen.size());
        } catch (Exception failure) {
            // Any exception, whether I/O, NBT or validation, leaves every canyon on the legacy
            // enclosure for this session.
            legacyCells = null;
            summary = "unavailable " + failure;
            TeldavoCultivationMod.LOGGER.error(
                    "[TAOTIE377] enclosure migration unavailable; every canyon keeps the 0.3.358 enclosure this session", failure);
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) { legacyCells = null; summary = "unpublished"; }

    private static CompoundTag read(Path path) throws IOException {
        CompoundTag root = NbtIo.m_128937_(path.toFile());
        // 10 = compound tag
        if (!root.m_128425_("data", 10)) throw new IOException("Missing Taotie enclosure migration payload");
        return root.m_128469_("data");
    }

    /** 扫描区域文件头：已保存 chunk 与墙廊规划相交的峡谷格一律进旧集合。 */
    static Set<Long> scan(Path folder, QingqiuBiomeSource source, int[] stats) throws IOException {
        Set<Long> frozen = new HashSet<>();
        // With no region folder nothing was ever saved, so the set is empty and every canyon uses
        // the new rules.
        if (!Files.isDirectory(folder)) return frozen;
        Map<Long, TaotieRegion.Patch> patches = new HashMap<>();
        try (DirectoryStream<Path> files = Files.newDirectoryStream(folder, "*.mca")) {
            for (Path path : files) {
                Matcher match = REGION.matcher(path.getFileName().toString());
                if (!match.matches()) continue;
                int rx = Integer.parseInt(match.group(1));
                int rz = Integer.parseInt(match.group(2));
                stats[0]++;
                // The first 4096 bytes are the location table, 1024 four-byte entries; shorter
                // files are still counted in stats[0].
                if (Files.size(path) < 4096L) continue; // 不足首扇区的区域文件没有任何 chunk
                int[] offsets = new int[1024];
                try (InputStream in = Files.newInputStream(path); DataInputStream data = new DataInputStream(in)) {
                    for (int i = 0; i < offsets.length; i++) offsets[i] = data.readInt();
                }
                for (int i = 0; i < offsets.length; i++) {
                    // A zero location entry means that chunk slot was never saved.
                    if (offsets[i] == 0) continue;
                    stats[1]++;
                    // Index i = x + 32·z inside the region. Example: in r.-1.0, i = 33 gives
                    // chunkX = -32 + 1 = -31 and chunkZ = 1.
                    int chunkX = rx * 32 + (i & 31);
                    int chunkZ = rz * 32 + (i >> 5);
                    // A cell is 2048 blocks, which is 128 chunks. Chunk -31 starts at block -496,
                    // so it falls in cell -1.
                    int cellX = Math.floorDiv(chunkX * 16, 2048);
                    int cellZ = Math.floorDiv(chunkZ * 16, 2048);
                    long cell = ChunkPos.m_45589_(cellX, cellZ);
                    // Once a cell is frozen, its remaining chunks skip the costly plan test.
                    if (frozen.contains(cell)) continue;
                    // The cache holds one candidate per cell. A null result is not stored by
                    // computeIfAbsent, so that cell is asked again for its next chunk.
                    TaotieRegion.Patch patch = patches.computeIfAbsent(cell,
                            unused -> source.taotieCandidate(cellX, cellZ));
                    // One saved chunk touching the plan is enough to freeze the whole cell.
                    if (patch != null && inBand(patch, chunkX, chunkZ)) frozen.add(cell);
                }
            }
        }
        return frozen;
    }

    /** 该 chunk 是否与墙廊规划的任一列相交。 */
    static boolean inBand(TaotieRegion.Patch patch, int chunkX, int chunkZ) {
        // The plan is rebuilt on each call from the patch alone.
        TaotieEnclosure.Plan plan = TaotieEnclosure.plan(patch);
        for (int dx = 0; dx < 16; dx++) {
            for (int dz = 0; dz < 16; dz++) {
                int wx = chunkX * 16 + dx;
                int wz = chunkZ * 16 + dz;
                // All 256 columns of the chunk are tested in the patch's local frame. The first
                // column with a non-null plan column returns true.
                if (plan.column(patch.localX(wx, wz), patch.localZ(wx, wz)) != null) return true;
            }
        }
        return false;
    }
}
