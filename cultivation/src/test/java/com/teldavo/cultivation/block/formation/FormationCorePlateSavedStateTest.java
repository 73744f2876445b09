/*
 * Tests the plate's load path by editing a tag the plate itself saved and loading it back, so
 * every key the test leaves alone keeps its saved value. One test loads an active teleport state
 * and travels through it. One shows that a pending protection recovery cancels a saved activation.
 * One writes a minimal legacy journal file and runs the migration over it. The place and clear
 * helpers set the plate together with the block beneath it, and reset both.
 */
package com.teldavo.cultivation.block.formation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.transport.TransportRuntime;
import com.teldavo.cultivation.transport.TransportSavedData;
import host.Launcher;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A plate saved active with its formation in the single-formation fields runs it when loaded; one saved while its protection recovers loads inactive; an old shell journal with no buckets still migrates. */
class FormationCorePlateSavedStateTest {
    private static FormationCorePlateBlockEntity place(ServerLevel level, BlockPos pos) {
        // The block under the plate is set first; clear resets the plate first and the block below
        // it after.
        level.m_7731_(pos.m_7495_(), Blocks.f_50069_.m_49966_(), 2);
        level.m_7731_(pos, ModBlocks.LOW_FORMATION_CORE_PLATE.get().m_49966_(), 2);
        return (FormationCorePlateBlockEntity) level.m_7702_(pos);
    }

    private static void clear(ServerLevel level, BlockPos pos) {
        level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 2);
        level.m_7731_(pos.m_7495_(), Blocks.f_50016_.m_49966_(), 2);
    }

    @Test
    void aSavedActiveTeleportPlateTakesAndRecordsATraveller() {
        Launcher host = TestHost.get();
        BlockPos pos = new BlockPos(106_500, 80, 100);
        Vec3 home = host.player.m_20182_();
        FormationCorePlateBlockEntity plate = place(host.level, pos);
        try {
            // Starting from the plate's own saved tag means only the keys written below differ
            // from a freshly placed plate.
            CompoundTag saved = plate.m_187480_();
            saved.m_128379_("activated", true);
            saved.m_128356_("currentQi", 5_000L);
            // These keys fill the single-formation fields: formation teleport, flag tier low,
            // radius 1.
            saved.m_128359_("activeFormation", "teleport");
            saved.m_128359_("activeFlagTier", "low");
            saved.m_128405_("activeRadius", 1);
            plate.m_142466_(saved);
            // Qi reads back as written, which shows the load took effect before travel is tried.
            assertEquals(5_000L, plate.getCurrentQi());
            // travel must return true, and the player must end at the plate's own position.
            assertTrue(TransportRuntime.travel(host.player, host.level, plate));
            assertEquals(pos, host.player.m_20183_());
            assertTrue(TransportSavedData.get(host.server).knows(host.player.m_20148_(), plate.transportId()), "arrival records the plate");
        } finally {
            // The finally block forgets the plate's transport record and moves the player back, so
            // later tests see neither.
            TransportSavedData.get(host.server).forget(plate.transportId());
            host.player.m_6021_(home.f_82479_, home.f_82480_, home.f_82481_);
            clear(host.level, pos);
        }
    }

    @Test
    void aPlateSavedActiveWhileItsProtectionRecoversLoadsInactive() {
        Launcher host = TestHost.get();
        BlockPos pos = new BlockPos(106_520, 80, 100);
        FormationCorePlateBlockEntity plate = place(host.level, pos);
        try {
            CompoundTag saved = plate.m_187480_();
            saved.m_128379_("activated", true);
            saved.m_128356_("currentQi", 5_000L);
            // The recovery deadline is set 100 past the server's current reading, so the recovery
            // is still pending when the tag loads.
            saved.m_128356_("ProtectionBrokenUntil1643", host.server.m_129783_().m_46467_() + 100L);
            plate.m_142466_(saved);
            assertFalse(plate.isActive());
            // Reloading the same tag with the deadline at 0 isolates this key as the one that kept
            // the plate inactive.
            saved.m_128356_("ProtectionBrokenUntil1643", 0L);
            plate.m_142466_(saved);
            assertTrue(plate.isActive(), "with no recovery running the saved activation holds");
        } finally {
            clear(host.level, pos);
        }
    }

    @Test
    void anOldShellJournalWithNoBucketsMigrates(@TempDir Path world) throws Exception {
        // The journal goes into a temporary world's data folder under the file name the migration
        // reads.
        Path journal = Files.createDirectories(world.resolve("data")).resolve("teldavo_cultivation_formation_shell_maintenance.dat");
        CompoundTag data = new CompoundTag();
        // Version 5 with an empty Chunks list is the no-buckets case; the compound is wrapped
        // under a root "data" key before it is written.
        data.m_128405_("Version", 5);
        data.m_128365_("Chunks", new ListTag());
        CompoundTag root = new CompoundTag();
        root.m_128365_("data", data);
        NbtIo.m_128944_(root, journal.toFile());
        // The migration is judged only by the journal file being gone afterwards.
        LegacyShellMigration.migrateWorld(world);
        assertFalse(Files.exists(journal), "the migrated journal is removed");
    }
}
