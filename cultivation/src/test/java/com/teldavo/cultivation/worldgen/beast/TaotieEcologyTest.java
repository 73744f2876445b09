/*
 * Checks that a jade seam placed by a player becomes a source that turns the dirt around it into
 * jade shale over repeated spread passes. Once the seam block is gone, the source stops spreading
 * and its ground no longer breeds. The test lays dirt around the seam and posts a player place
 * event for it. It then calls spread directly in loops instead of waiting on level ticks.
 */
package com.teldavo.cultivation.worldgen.beast;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.registry.ModBlocks;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.BlockEvent;
import org.junit.jupiter.api.Test;

class TaotieEcologyTest {
    /**
     * Counts jade shale in the 9 by 9 by 9 cube centred on the seam, 729 positions.
     */
    private static int shale(Launcher host, BlockPos seam) {
        int count = 0;
        for (BlockPos p : BlockPos.m_121940_(seam.m_7918_(-4, -4, -4), seam.m_7918_(4, 4, 4))) {
            if (host.level.m_8055_(p).m_60713_(ModBlocks.TAOTIE_JADE_SHALE.get())) count++;
        }
        return count;
    }

    @Test
    void aPlayerPlacedJadeSeamInfectsTheDirtAroundItUntilTheSeamIsGone() {
        Launcher host = TestHost.get();
        BlockPos seam = new BlockPos(17550, 60, 30);
        TaotieEcology ecology = TaotieEcology.get(host.level);
        // Fills that same cube with dirt for the shale to spread into.
        for (BlockPos p : BlockPos.m_121940_(seam.m_7918_(-4, -4, -4), seam.m_7918_(4, 4, 4))) {
            host.level.m_7731_(p.m_7949_(), Blocks.f_50493_.m_49966_(), 3);
        }
        host.level.m_7731_(seam, ModBlocks.TAOTIE_JADE_SEAM.get().m_49966_(), 3);
        try {
            // A player place event for the seam comes before any spread pass.
            MinecraftForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(host.level, seam, host.level.m_8055_(seam), host.player));
            // 200 passes give the spread room to reach some dirt.
            for (int i = 0; i < 200; i++) ecology.spread(host.level);
            int infected = shale(host, seam);
            assertTrue(infected > 0, "the seam spread jade shale into the dirt");
            assertTrue(ecology.infectedSpawn(host.level, seam), "the seam's ground breeds Taotie");

            // Replacing the seam with dirt takes away the source's block.
            host.level.m_7731_(seam, Blocks.f_50493_.m_49966_(), 3);
            for (int i = 0; i < 50; i++) ecology.spread(host.level);
            // The shale count may stay level but must not grow after the seam is gone.
            assertTrue(shale(host, seam) <= infected, "a source whose seam is gone spreads no further");
            assertFalse(ecology.infectedSpawn(host.level, seam));
        } finally {
            // Air at the seam, so the next pass finds no seam there.
            host.level.m_7731_(seam, Blocks.f_50016_.m_49966_(), 3);
            ecology.spread(host.level); // drops the source whose seam is gone
            // Clears a cube one block wider on each side than the dirt fill.
            for (BlockPos p : BlockPos.m_121940_(seam.m_7918_(-5, -5, -5), seam.m_7918_(5, 5, 5))) {
                host.level.m_7731_(p.m_7949_(), Blocks.f_50016_.m_49966_(), 3);
            }
        }
    }
}
