/*
 * Publishes, per server run, the set of Lingjie region files that keep the 0.3.373 Qingqiu plan,
 * and answers per block position whether a patch falls under it. When the level is loaded, the
 * handler reads a migration file from that level's data folder, or creates it once by scanning the
 * Lingjie region folder, then checks its schema, world seed and tag type before publishing an
 * immutable set in a volatile field. The frozen check reads that field: no set means the old plan
 * everywhere, and an empty set means the new plan everywhere. Server stop clears the field.
 */
package com.teldavo.cultivation.worldgen.qingqiu;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.util.AtomicSavedDataFile;
import com.teldavo.cultivation.worldgen.lingjie.LingjieContent;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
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
import net.minecraftforge.gametest.ForgeGameTestHooks;

/**
 * Decides which Qingqiu patches keep the 0.3.373 plan.
 *
 * The set of Lingjie .mca region files present when the migration file is
 * first written is persisted once.  Patches touching any of those files keep
 * the 0.3.373 plan; all other patches use the new one.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class QingqiuAncestralPolicy374 {
    private static final String FILE = "teldavo_qingqiu_ancestral374.dat";
    /**
     * Only whole names of the form r.X.Z.mca match; each group captures a signed integer region
     * coordinate.
     */
    private static final Pattern REGION =
            Pattern.compile("r\\.(-?\\d+)\\.(-?\\d+)\\.mca");
    /**
     * Extra blocks added to the scaled patch radius before the region-file range is taken.
     */
    private static final int MARGIN = 48;
    /**
     * Null means unpublished, cleared or failed to load. Readers copy it into a local once so a
     * concurrent store cannot change it mid-check.
     */
    private static volatile Set<Long> frozenRegionFiles;

    private QingqiuAncestralPolicy374() {
    }

    /**
     * Pads the patch radii and walks every 512-block region file the padded box covers. For
     * example, radiusX 300 gives ceil(336) + 48 = 384, so centerX 512 spans 128..896, which is
     * region files 0 and 1.
     */
    public static boolean frozen(QingqiuBiomeSource source, int x, int z) {
        Set<Long> files = frozenRegionFiles;
        if (files == null) {
            return true; // fail closed; never leave a gap without its plan
        }
        if (files.isEmpty()) {
            return false; // a genuinely fresh Lingjie world is born in scope
        }
        QingqiuBiomeSource.Patch patch =
                source.patchForCell(Math.floorDiv(x, QingqiuBiomeSource.PATCH_CELL),
                        Math.floorDiv(z, QingqiuBiomeSource.PATCH_CELL));
        if (patch == null) {
            return true; // no patch in this cell
        }
        // A patch whose padded bounds touch any frozen region file keeps the
        // old plan.
        int rx = (int) Math.ceil(patch.radiusX() * 1.12) + MARGIN;
        int rz = (int) Math.ceil(patch.radiusZ() * 1.12) + MARGIN;
        for (int px = Math.floorDiv(patch.centerX() - rx, 512);
             px <= Math.floorDiv(patch.centerX() + rx, 512); px++) {
            for (int pz = Math.floorDiv(patch.centerZ() - rz, 512);
                 pz <= Math.floorDiv(patch.centerZ() + rz, 512); pz++) {
                // Same packed long key that scan stores, so the lookup matches file names
                // directly.
                if (files.contains(ChunkPos.m_45589_(px, pz))) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean published() {
        return frozenRegionFiles != null;
    }

    /**
     * Number of Lingjie .mca files that keep the legacy planner, or -1 when
     * no boundary is published.
     */
    public static int frozenRegionFileCount() {
        Set<Long> files = frozenRegionFiles;
        return files == null ? -1 : files.size();
    }

    /**
     * GameTest hook only.  Production derives this boundary from the persisted
     * migration file.
     */
    public static void overrideFrozenRegionFilesForGameTest(Set<Long> regionFiles) {
        if (!ForgeGameTestHooks.isGametestServer()) {
            throw new IllegalStateException("GameTest only");
        }
        // Null unpublishes the boundary; otherwise an immutable copy is stored, independent of the
        // caller's set.
        frozenRegionFiles = regionFiles == null ? null : Set.copyOf(regionFiles);
    }

    /**
     * HIGH priority publishes the boundary before normal-priority listeners of the same load event
     * run.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void loaded(LevelEvent.Load event) {
        // Only a server level whose dimension key equals Level.f_46428_ triggers the migration;
        // any other level returns without changing the field.
        if (!(event.getLevel() instanceof ServerLevel level)
                || level.m_46472_() != Level.f_46428_) {
            return;
        }
        try {
            Path root = level.m_7654_().m_129843_(LevelResource.f_78182_);
            Path path = DimensionType.m_196975_(Level.f_46428_, root)
                    .resolve("data").resolve(FILE);
            CompoundTag world;
            // An existing file is reused as is, so the frozen set is captured only on the first
            // load without the file.
            if (Files.exists(path)) {
                world = read(path);
            } else {
                Set<Long> known = new HashSet<>();
                // A missing Lingjie region folder leaves the set empty, which marks the world as
                // fresh.
                scan(DimensionType.m_196975_(LingjieContent.WORLD, root)
                        .resolve("region"), known);
                world = new CompoundTag();
                world.m_128405_("Schema", 1);
                world.m_128356_("WorldSeed", level.m_7328_());
                // Sorting makes the stored array independent of directory iteration order.
                world.m_128388_("FrozenRegionFiles", known.stream()
                        .mapToLong(Long::longValue).sorted().toArray());
                AtomicSavedDataFile.writePayload(world, path.toFile());
                // Reading the file back and comparing it turns a write that did not persist
                // exactly into a failure.
                if (!world.equals(read(path))) {
                    throw new IOException(
                            "Qingqiu ancestral migration did not persist exactly");
                }
            }
            // Validation covers both freshly written and previously stored files; a different
            // world seed rejects a file that belongs to another world.
            if (world.m_128451_("Schema") != 1
                    || world.m_128454_("WorldSeed") != level.m_7328_()
                    || !world.m_128425_("FrozenRegionFiles", 12)) {
                throw new IOException("Invalid or foreign Qingqiu ancestral migration");
            }
            Set<Long> files = new HashSet<>();
            for (long file : world.m_128467_("FrozenRegionFiles")) {
                files.add(file);
            }
            frozenRegionFiles = Set.copyOf(files);
            TeldavoCultivationMod.LOGGER.info(
                    "[QINGQIU374] ancestral planner boundary: {} Lingjie region file(s) keep the 0.3.373 plan",
                    files.size());
        } catch (Exception failure) {
            // On any failure the field is null, so frozen returns true for every position this
            // session.
            frozenRegionFiles = null;
            TeldavoCultivationMod.LOGGER.error(
                    "[QINGQIU374] ancestral planner boundary unavailable; every Qingqiu region keeps the 0.3.373 plan this session",
                    failure);
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Clearing stops a later server from reusing this world's set; until the next load, frozen
        // returns true.
        frozenRegionFiles = null;
    }

    /**
     * The payload sits under a "data" compound (NBT type 10); without it the file counts as
     * invalid.
     */
    private static CompoundTag read(Path path) throws IOException {
        CompoundTag tag = NbtIo.m_128937_(path.toFile());
        if (!tag.m_128425_("data", 10)) {
            throw new IOException("Missing Qingqiu ancestral migration payload");
        }
        return tag.m_128469_("data");
    }

    /**
     * Files whose names do not match the pattern are skipped; I/O errors reach the caller and end
     * up in the load handler's failure path.
     */
    private static void scan(Path directory, Set<Long> out) throws IOException {
        if (!Files.isDirectory(directory)) {
            return;
        }
        try (DirectoryStream<Path> files =
                     Files.newDirectoryStream(directory, "*.mca")) {
            for (Path file : files) {
                Matcher match = REGION.matcher(file.getFileName().toString());
                if (match.matches()) {
                    out.add(ChunkPos.m_45589_(Integer.parseInt(match.group(1)),
                            Integer.parseInt(match.group(2))));
                }
            }
        }
    }
}
