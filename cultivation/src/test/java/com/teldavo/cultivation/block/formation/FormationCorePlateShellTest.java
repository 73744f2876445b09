/*
 * Counts barrier blocks in a cube around a high-tier plate set up through the generated-sect path
 * with one protection flag, before and after the plate is broken. The raised shell is checked with
 * no tick in between. Removal is polled one tick at a time, because the clearing runs over ticks.
 */
package com.teldavo.cultivation.block.formation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.registry.ModBlocks;
import host.Launcher;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** A small protection dome gets its barrier shell when its plate starts, and loses it when the plate is broken. */
class FormationCorePlateShellTest {
    /**
     * Scans the 13-block cube from -6 to +6 on each axis, which holds a radius-5 dome, and counts
     * the sect protection barrier blocks in it.
     */
    private static int barriers(ServerLevel level, BlockPos center) {
        int n = 0;
        for (BlockPos pos : BlockPos.m_121940_(center.m_7918_(-6, -6, -6), center.m_7918_(6, 6, 6))) {
            if (level.m_8055_(pos).m_60713_(ModBlocks.SECT_PROTECTION_BARRIER.get())) n++;
        }
        return n;
    }

    @Test
    void aStartedPlatePlacesItsShellAtOnceAndBreakingItClearsTheShell() {
        Launcher host = TestHost.get();
        ServerLevel level = host.level;
        BlockPos core = new BlockPos(108_010, 80, 20);
        BlockPos flag = new BlockPos(108_010, 80, 24);
        TestHost.keepLoaded(level, core, flag);
        try {
            level.m_7731_(core.m_7495_(), Blocks.f_50069_.m_49966_(), 2);
            level.m_7731_(flag.m_7495_(), Blocks.f_50069_.m_49966_(), 2);
            level.m_7731_(core, ModBlocks.HIGH_FORMATION_CORE_PLATE.get().m_49966_(), 2);
            level.m_7731_(flag, ModBlocks.HIGH_SECT_PROTECTION_FLAG.get().m_49966_(), 2);
            FormationCorePlateBlockEntity plate = (FormationCorePlateBlockEntity) level.m_7702_(core);
            // The flag and the array both get radius 5; configure must return true, and the shell
            // must stand before any tick runs.
            assertTrue(plate.configureGeneratedSectArray("h13 shell", Map.of(flag, 5), 5));
            assertTrue(barriers(level, core) > 0, "the started plate's shell stands at once");

            // The staged scheduler clears the shell within its tick budget: tick until it is gone.
            level.m_46961_(core, false);
            // The loop stops as soon as the count reaches zero. The 3000-tick cap keeps a failure
            // from hanging, and the assertion below reports that failure.
            for (int t = 0; t < 3000 && barriers(level, core) > 0; t++) host.tick(1);
            assertEquals(0, barriers(level, core), "breaking the plate clears its shell");
        } finally {
            // Cleanup resets every cell of the scanned cube that is not already reset, catching
            // leftover barriers as well as the plate, the flag and the blocks beneath them, then
            // ticks once.
            for (BlockPos pos : BlockPos.m_121940_(core.m_7918_(-6, -6, -6), core.m_7918_(6, 6, 6))) {
                if (!level.m_8055_(pos).m_60795_()) level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 2);
            }
            host.tick(1);
        }
    }
}
