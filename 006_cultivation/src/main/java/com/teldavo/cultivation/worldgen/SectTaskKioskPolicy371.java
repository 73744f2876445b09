/*
 * Fixes, once per world, a set of cells where planned task kiosks may not appear, and answers
 * eligibility queries against it. When the overworld loads, the saved set is read; on first run it
 * is instead built from the region files of the overworld and Lingjie, saved, and checked by
 * reading it back. The result goes into a shared volatile field. Every publish, including the
 * reset at server stop and any failure, clears the settlement plan caches so cached plans are
 * recomputed. GameTest servers see no eligible cell unless a test enables them.
 */
package com.teldavo.cultivation.worldgen;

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
 * Task kiosk generation boundary. On first load the region files already present in the
 * overworld and Lingjie are recorded as frozen cells and saved; planned kiosks are only
 * eligible in cells whose neighbourhood contains no frozen cell.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class SectTaskKioskPolicy371
{
    /**
     * Lives in the overworld's data folder; once it exists, region files are never scanned again.
     */
    private static final String FILE = "teldavo_task_kiosk371.dat";
    /**
     * Matches region file names such as r.-1.3.mca, capturing the signed region X and Z.
     */
    private static final Pattern REGION = Pattern.compile("r\\.(-?\\d+)\\.(-?\\d+)\\.mca");
    /**
     * Null until a set is published for this session, and null again after stop or failure.
     */
    private static volatile Set<Long> frozenCells;
    private static volatile boolean enabledForGameTest;

    private SectTaskKioskPolicy371() {}

    public static boolean eligible(int cellX, int cellZ)
    {
        Set<Long> frozen = frozenCells;
        // An unpublished set blocks every cell, and so does a GameTest server that has not enabled
        // kiosks.
        if (frozen == null || ForgeGameTestHooks.isGametestServer() && !enabledForGameTest)
            return false;
        // A cell is eligible only if it and all eight neighbours are unfrozen; for cell (4, -2),
        // any frozen cell with X from 3 to 5 and Z from -3 to -1 rejects it.
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++)
            if (frozen.contains(ChunkPos.m_45589_(cellX + dx, cellZ + dz))) return false;
        return true;
    }

    public static boolean seamDefault()
    {
        return !ForgeGameTestHooks.isGametestServer() || enabledForGameTest;
    }

    public static boolean published()
    {
        return frozenCells != null;
    }

    public static void overrideFrozenCellsForGameTest(Set<Long> frozen)
    {
        if (!ForgeGameTestHooks.isGametestServer())
            throw new IllegalStateException("GameTest only");
        publish(frozen == null ? null : Set.copyOf(frozen));
    }

    /** Null means no frozen cell set has been published in this server session. */
    public static Set<Long> frozenCellsForGameTest()
    {
        return frozenCells;
    }

    public static void setEnabledForGameTest(boolean enabled)
    {
        if (!ForgeGameTestHooks.isGametestServer())
            throw new IllegalStateException("GameTest only");
        enabledForGameTest = enabled;
        // Cached plans depend on this flag, so they are dropped when it changes.
        SectSettlementFeature.clearPlanCachesForTaskKiosk();
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void loaded(LevelEvent.Load event)
    {
        // Only the server overworld triggers the load; HIGH priority runs it ahead of
        // normal-priority handlers of the same event.
        if (!(event.getLevel() instanceof ServerLevel level)
                || level.m_46472_() != Level.f_46428_) return;
        try
        {
            Path root = level.m_7654_().m_129843_(LevelResource.f_78182_);
            Path file = DimensionType.m_196975_(Level.f_46428_, root).resolve("data").resolve(FILE);
            CompoundTag payload;
            if (Files.exists(file)) payload = read(file);
            else
            {
                Set<Long> cells = new HashSet<>();
                scan(DimensionType.m_196975_(Level.f_46428_, root).resolve("region"), cells);
                scan(DimensionType.m_196975_(LingjieContent.WORLD, root).resolve("region"), cells);
                payload = new CompoundTag();
                payload.m_128405_("Schema", 1);
                payload.m_128356_("WorldSeed", level.m_7328_());
                payload.m_128388_("FrozenCells",
                        cells.stream().mapToLong(Long::longValue).sorted().toArray());
                AtomicSavedDataFile.writePayload(payload, file.toFile());
                // The write is accepted only if reading the file back gives an equal payload.
                if (!payload.equals(read(file)))
                    throw new IOException("Task kiosk migration did not persist exactly");
            }
            // Read and fresh payloads alike must carry schema 1, this world's seed and a
            // long-array FrozenCells tag (NBT type 12).
            if (payload.m_128451_("Schema") != 1
                    || payload.m_128454_("WorldSeed") != level.m_7328_()
                    || !payload.m_128425_("FrozenCells", 12))
                throw new IOException("Invalid or foreign task kiosk migration");
            Set<Long> frozen = new HashSet<>();
            for (long cell : payload.m_128467_("FrozenCells")) frozen.add(cell);
            publish(Set.copyOf(frozen));
        }
        catch (Exception failure)
        {
            // Without a valid boundary no cell is eligible for planned kiosks this session.
            publish(null);
            TeldavoCultivationMod.LOGGER.error(
                    "[KIOSK371] task kiosk generation boundary unavailable; no planned kiosks "
                            + "this session (backfill still applies)", failure);
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event)
    {
        // Dropping the set at stop means the next session must load its own boundary before any
        // cell is eligible.
        publish(null);
    }

    private static void publish(Set<Long> frozen)
    {
        frozenCells = frozen;
        SectSettlementFeature.clearPlanCachesForTaskKiosk();
    }

    private static CompoundTag read(Path path) throws IOException
    {
        CompoundTag root = NbtIo.m_128937_(path.toFile());
        // The payload must sit in a compound tag (NBT type 10) named data at the file root.
        if (!root.m_128425_("data", 10)) throw new IOException("Missing task kiosk migration payload");
        return root.m_128469_("data");
    }

    private static void scan(Path folder, Set<Long> out) throws IOException
    {
        // Collects region coordinates from the .mca file names; missing folders are simply empty.
        if (!Files.isDirectory(folder)) return;
        try (DirectoryStream<Path> files = Files.newDirectoryStream(folder, "*.mca"))
        {
            for (Path path : files)
            {
                Matcher match = REGION.matcher(path.getFileName().toString());
                // Names that fail the pattern are skipped; a coordinate too large for an int
                // throws, which loaded treats as a failed boundary.
                if (match.matches())
                    out.add(ChunkPos.m_45589_(Integer.parseInt(match.group(1)),
                            Integer.parseInt(match.group(2))));
            }
        }
    }
}
