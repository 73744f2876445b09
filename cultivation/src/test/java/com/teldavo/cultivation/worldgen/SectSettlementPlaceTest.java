/*
 * Places the world-seed-0 sect by command at its centre 296, 744 and checks the results. The
 * legacy anchor audit must find the sect at chunk 18, 46. The command must place the core plate
 * and the vein core, record the site, and stage spawner work for the protection array. A command
 * in cell (0, 0), which has no sect, must fail. The finally block removes the placed blocks and
 * resets the feature's caches and spawner state.
 */
package com.teldavo.cultivation.worldgen;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.registry.ModBlocks;
import host.Launcher;
import java.util.Arrays;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** /place feature teldavo_cultivation:sect_settlement places the chunk's share of its cell's sect. */
class SectSettlementPlaceTest {
    @Test
    void theCentreChunkGetsTheArrayTheSiteIsRecordedAndTheRegistrationIsStaged() {
        Launcher host = TestHost.get();
        // World seed 0: cell (0, 1) rolls a sect anchored at chunk (18, 46), so its centre is 296, 744.
        long[] legacy = SectSettlementFeature.auditLegacyAnchor(host.level.m_7328_(), 18, 46, 0.25F);
        // Only the first three entries are pinned: 1, chunk x 18 and chunk z 46. Entry 3 is the
        // seed that plans the sect and builds its id.
        assertArrayEquals(new long[] {1L, 18L, 46L}, Arrays.copyOf(legacy, 3));
        assertTrue(SectSettlementFeature.planSect(legacy[3]).protectionArray());
        String sectId = SectSavedData.generatedSectId("minecraft:overworld", legacy[3]);
        BlockPos core = new BlockPos(296, 64, 744);
        try {
            // The site must be unrecorded before the command, so the later true can only come from
            // this placement.
            assertFalse(SectSettlementFeature.naturalSectUnderground(host.level, 18, 46));
            TestHost.output();
            assertEquals(1, host.command("place feature teldavo_cultivation:sect_settlement 296 64 744"));
            assertTrue(TestHost.output().contains("commands.place.feature.success"));
            assertTrue(host.level.m_8055_(core).m_60713_(ModBlocks.HIGH_FORMATION_CORE_PLATE.get()));
            assertTrue(host.level.m_8055_(core.m_122025_(3)).m_60713_(ModBlocks.SUPREME_SPIRIT_VEIN_CORE.get()));
            assertTrue(SectSettlementFeature.naturalSectUnderground(host.level, 18, 46), "the site is recorded");
            // Staged spawner work is looked up by the sect id followed by
            // "|sect_protection_array@".
            assertTrue(SectSettlementFeature.DeferredSectNpcSpawner.hasRuntimeWorkForGameTest(sectId + "|sect_protection_array@"));
            // Cell (0, 0) rolls no sect: nothing is placed there.
            assertEquals(0, host.command("place feature teldavo_cultivation:sect_settlement 8 64 8"));
            assertTrue(TestHost.output().contains("commands.place.feature.failed"));
        } finally {
            // Clears the plate and the four positions three blocks off it, one of which holds the
            // vein core.
            for (BlockPos pos : List.of(core, core.m_122025_(3), core.m_122013_(3), core.m_122020_(3), core.m_122030_(3))) {
                host.level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 2 | 16);
            }
            SectSettlementFeature.clearRestoreGeometryCacheForServerStop();
            SectSettlementFeature.clearSiteCachesForGameTest();
            SectSettlementFeature.DeferredSectNpcSpawner.resetRuntimeForGameTest();
        }
    }
}
