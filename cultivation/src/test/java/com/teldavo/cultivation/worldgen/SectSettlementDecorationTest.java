/*
 * Decorates three chunks of a known world-seed-0 sect site through the host's decoration path.
 * Each chunk gets a region that holds only that chunk. The centre chunk must then hold the
 * formation core plate, and the two end chunks must hold the ends of the road spine. The finally
 * block clears blocks at y 56 to 119 in all three chunks and resets the feature's caches and
 * spawner state.
 */
package com.teldavo.cultivation.worldgen;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.registry.ModBlocks;
import host.HostDecor;
import host.Launcher;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkStatus;
import org.junit.jupiter.api.Test;

/** Chunks decorated as the host makes them: each chunk of a planned sect's site places its share, so the site is whole. */
class SectSettlementDecorationTest {
    @Test
    void theSitesCentreAndEndChunksEachPlaceTheirShare() {
        Launcher host = TestHost.get();
        ServerLevel level = host.level;
        // World seed 0: the array sect centred at 296, 744 (chunk 18, 46); its road spine runs along x 296 from z 623 to
        // z 838 (chunks 38 to 52).
        try {
            // Chunks 38, 46 and 52 span z 608 to 623, 736 to 751 and 832 to 847, so they hold the
            // z values 623, 744 and 838 checked below.
            for (int chunkZ : new int[] {38, 46, 52}) {
                HostDecor.decorate(level, new ChunkPos(18, chunkZ),
                        new WorldGenRegion(level, List.of(level.m_6325_(18, chunkZ)), ChunkStatus.f_62326_, 0));
            }
            assertTrue(level.m_8055_(new BlockPos(296, 64, 744)).m_60713_(ModBlocks.HIGH_FORMATION_CORE_PLATE.get()), "the core plate");
            assertTrue(level.m_8055_(new BlockPos(296, 63, 623)).m_60713_(Blocks.f_152481_), "the spine's north end");
            assertTrue(level.m_8055_(new BlockPos(296, 63, 838)).m_60713_(Blocks.f_152481_), "the spine's south end");
        } finally {
            for (int chunkZ : new int[] {38, 46, 52}) {
                for (int x = 288; x < 304; x++) {
                    // chunkZ << 4 is the chunk's first block z, for example 46 << 4 = 736, so this
                    // walks its 16 rows; x 288 to 303 is chunk x 18.
                    for (int z = chunkZ << 4; z < (chunkZ << 4) + 16; z++) {
                        for (int y = 56; y < 120; y++) {
                            level.m_7731_(new BlockPos(x, y, z), Blocks.f_50016_.m_49966_(), 2 | 16);
                        }
                    }
                }
            }
            SectSettlementFeature.clearRestoreGeometryCacheForServerStop();
            SectSettlementFeature.clearSiteCachesForGameTest();
            SectSettlementFeature.DeferredSectNpcSpawner.resetRuntimeForGameTest();
        }
    }
}
