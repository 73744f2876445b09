/*
 * Drives a high-tier protection plate the way its screen does: it sets a formation menu for the
 * plate on the player, sends toggle packets, then counts barriers in a cube. The first test checks
 * raising and then removal, both by the toggle and by breaking the plate. The second unloads a
 * neighbouring chunk before raising and reads that chunk without loading it. It then loads the
 * chunk and compares the barriers there with the cells the plate records under "placedBarriers".
 * Both tests restore the player's menu and position afterwards.
 */
package com.teldavo.cultivation.block.formation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.inventory.FormationMenu;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.ToggleFormationPacket;
import com.teldavo.cultivation.registry.ModBlocks;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/**
 * A protection plate switched off from its screen, or broken, takes down every barrier of its shell at once; the shell
 * units it parked on a chunk that was not loaded are placed when that chunk loads.
 */
class PlateShellRemovalTest {
    /**
     * Counts barriers in a cube of half-width r around the centre; an r of 7 covers both the
     * radius-6 and the radius-7 shells used here.
     */
    private static int barriers(Launcher host, BlockPos center, int r) {
        int count = 0;
        for (BlockPos pos : BlockPos.m_121940_(center.m_7918_(-r, -r, -r), center.m_7918_(r, r, r))) {
            if (host.level.m_8055_(pos).m_60713_(ModBlocks.SECT_PROTECTION_BARRIER.get())) count++;
        }
        return count;
    }

    @Test
    void aPlateSwitchedOffOrBrokenLeavesNoBarrier() {
        Launcher host = TestHost.get();
        BlockPos pos = new BlockPos(39_500, 64, 350), flagPos = pos.m_7918_(3, 0, 0);
        // The player's open menu and position are saved here and restored in the finally block.
        AbstractContainerMenu previous = host.player.f_36096_;
        Vec3 home = host.player.m_20182_();
        try {
            host.level.m_7731_(pos, ModBlocks.HIGH_FORMATION_CORE_PLATE.get().m_49966_(), 3);
            host.level.m_7731_(flagPos, ModBlocks.HIGH_SECT_PROTECTION_FLAG.get().m_49966_(), 3);
            FormationCorePlateBlockEntity plate = (FormationCorePlateBlockEntity) host.level.m_7702_(pos);
            plate.linkFlag(flagPos, (FormationFlagBlock) ModBlocks.HIGH_SECT_PROTECTION_FLAG.get());
            plate.setFlagEffectRadius(flagPos, 6);
            // Qi of 100_000 is added directly; the first toggle then starts the plate with it.
            plate.addQi(100_000L);
            host.player.m_6021_(pos.m_123341_() + 1.5, 64, pos.m_123343_() + 1.5);
            // The toggle packets carry only a boolean, and the menu set here holds the plate's
            // position.
            host.player.f_36096_ = new FormationMenu(7, host.player.m_150109_(), pos);

            ModNetwork.CHANNEL.sendToServer(new ToggleFormationPacket(true));
            host.run("tick 1");
            // One tick after the plate is switched on, more than 100 barriers must stand in the
            // 15-block cube.
            assertTrue(barriers(host, pos, 7) > 100, "the raised dome stands on its shell");
            ModNetwork.CHANNEL.sendToServer(new ToggleFormationPacket(false));
            // No tick runs between switching off and counting, so removal must happen at once.
            assertEquals(0, barriers(host, pos, 7), "switched off, no barrier is left");

            ModNetwork.CHANNEL.sendToServer(new ToggleFormationPacket(true));
            assertTrue(barriers(host, pos, 7) > 100);
            // The menu is restored before the plate is broken, and the count straight after the
            // break again runs with no tick in between.
            host.player.f_36096_ = previous;
            host.level.m_46961_(pos, false);
            assertEquals(0, barriers(host, pos, 7), "broken, no barrier is left");
        } finally {
            host.player.f_36096_ = previous;
            host.player.m_6021_(home.f_82479_, home.f_82480_, home.f_82481_);
            host.level.m_7731_(flagPos, Blocks.f_50016_.m_49966_(), 3);
            host.level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        }
    }

    @Test
    void shellUnitsParkedOnAnUnloadedChunkArePlacedWhenItLoads() {
        Launcher host = TestHost.get();
        // The shell (radius 7) lies in one chunk; the cells on its east edge touch the next chunk, which is unloaded.
        BlockPos pos = new BlockPos(41_496, 64, 344), flagPos = pos.m_7918_(3, 0, 0);
        // 41_496 is 8 blocks into chunk x 2593 (41_488 to 41_503), so x+7 reaches that chunk's
        // last column, and cold is chunk 2594 beside it. z 344 ± 7 stays inside chunk z 21.
        net.minecraft.world.level.ChunkPos home = new net.minecraft.world.level.ChunkPos(pos), cold = new net.minecraft.world.level.ChunkPos(2594, 21);
        AbstractContainerMenu previous = host.player.f_36096_;
        Vec3 start = host.player.m_20182_();
        try {
            host.level.m_7731_(pos, ModBlocks.HIGH_FORMATION_CORE_PLATE.get().m_49966_(), 3);
            host.level.m_7731_(flagPos, ModBlocks.HIGH_SECT_PROTECTION_FLAG.get().m_49966_(), 3);
            FormationCorePlateBlockEntity plate = (FormationCorePlateBlockEntity) host.level.m_7702_(pos);
            plate.linkFlag(flagPos, (FormationFlagBlock) ModBlocks.HIGH_SECT_PROTECTION_FLAG.get());
            // setFlagEffectRadius must return true, so radius 7 is accepted for this flag.
            assertTrue(plate.setFlagEffectRadius(flagPos, 7));
            plate.addQi(100_000L);
            host.player.m_6021_(pos.m_123341_() + 1.5, 64, pos.m_123343_() + 1.5);
            host.player.f_36096_ = new FormationMenu(7, host.player.m_150109_(), pos);
            // The neighbouring chunk is unloaded before the toggle, so the units that touch it
            // have to wait.
            host.level.m_7726_().unload(cold);

            ModNetwork.CHANNEL.sendToServer(new ToggleFormationPacket(true));
            host.run("tick 1");
            // The mod's time-sliced scheduler may raise cells in the loaded home chunk meanwhile; the plate's own units wait.
            assertTrue(host.level.m_7726_().m_7131_(cold.f_45578_, cold.f_45579_) == null, "nothing loaded the cold chunk");
            assertEquals(0, barriersIn(host, cold), "the shell waits while a chunk it touches is unloaded");
            // While the units wait, the plate's saved tag has no placedBarriers key at all.
            assertFalse(plate.m_187482_().m_128441_("placedBarriers"), "the plate's units stay parked");
            host.level.m_7726_().load(cold);
            host.run("tick 1");
            java.util.Set<Long> placed = new java.util.HashSet<>();
            // After the chunk loads and one tick runs, placedBarriers lists the packed positions
            // of the plate's placed units.
            for (long cell : plate.m_187482_().m_128467_("placedBarriers")) placed.add(cell);
            int shell = 0;
            for (BlockPos cell : BlockPos.m_121940_(pos.m_7918_(-7, -7, -7), pos.m_7918_(7, 7, 7))) {
                // Squared distance from the plate, truncated to int: cells with 36 < d2 <= 49 form
                // the band between radius 6 and radius 7.
                int d2 = (int) cell.m_123331_(pos);
                if (d2 > 49 || d2 <= 36) continue;
                // Every cell in the band must be non-empty, but only barrier cells are counted and
                // checked below.
                assertFalse(host.level.m_8055_(cell).m_60795_(), "the whole shell stands over the ground: " + cell);
                if (!host.level.m_8055_(cell).m_60713_(ModBlocks.SECT_PROTECTION_BARRIER.get())) continue;
                shell++;
                // Only cells in the cold chunk are checked against the plate's record, because the
                // scheduler may have filled the home chunk on its own.
                if (new net.minecraft.world.level.ChunkPos(cell).equals(cold)) {
                    assertTrue(placed.contains(cell.m_121878_()), "the chunk's loading placed the parked unit there: " + cell);
                }
            }
            // More than 100 barrier cells must stand across both chunks.
            assertTrue(shell > 100);
        } finally {
            host.player.f_36096_ = previous;
            host.player.m_6021_(start.f_82479_, start.f_82480_, start.f_82481_);
            // Breaking the plate is the shell's cleanup here; barrier cells are not reset one by
            // one.
            host.level.m_46961_(pos, false);
            host.level.m_7731_(flagPos, Blocks.f_50016_.m_49966_(), 3);
        }
    }

    /** Barriers in the chunk's own cells, read without loading it. */
    private static int barriersIn(Launcher host, net.minecraft.world.level.ChunkPos at) {
        net.minecraft.world.level.chunk.LevelChunk chunk = host.level.m_7726_().generatingChunk(at.f_45578_, at.f_45579_);
        int count = 0;
        // Scans the chunk's full x-z extent from y 56 to 72, which covers a radius-7 shell centred
        // at y 64 (57 to 71).
        for (BlockPos pos : BlockPos.m_121940_(new BlockPos(at.m_45604_(), 56, at.m_45605_()),
                new BlockPos(at.m_45608_(), 72, at.m_45609_()))) {
            if (chunk.m_8055_(pos).m_60713_(ModBlocks.SECT_PROTECTION_BARRIER.get())) count++;
        }
        return count;
    }
}
