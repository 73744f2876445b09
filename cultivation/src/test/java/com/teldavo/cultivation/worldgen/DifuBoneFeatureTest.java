/*
 * Places the bone feature twelve times at one origin, with seeds 1 to 12, on a floor laid one
 * block under the origin across an 81 by 81 area. Every bone block found afterwards must lie
 * within one chunk of the origin's chunk on both axes and no more than three blocks below the
 * origin. More than eight must be found in all. The scan and the cleanup use the same box, from
 * three below to twelve above the origin.
 */
package com.teldavo.cultivation.worldgen;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import org.junit.jupiter.api.Test;

class DifuBoneFeatureTest {
    @Test
    void theSpineLiesInTheNetherrackSurfaceAndStaysInTheChunksAroundTheOrigin() {
        Launcher host = TestHost.get();
        BlockPos origin = new BlockPos(16040, 70, 40);
        DifuBoneFeature feature = new DifuBoneFeature(NoneFeatureConfiguration.f_67815_);
        // The floor reaches 40 blocks each way. Origin x 16040 is in chunk 1002, so bones are
        // allowed from 16016 to 16063, while the floor runs from 16000 to 16080. A bone placed
        // outside the allowed chunks could therefore still land on the floor and be caught.
        for (BlockPos p : BlockPos.m_121940_(origin.m_7918_(-40, -1, -40), origin.m_7918_(40, -1, 40))) {
            host.level.m_7731_(p.m_7949_(), Blocks.f_50134_.m_49966_(), 2);
        }
        try {
            // Each seed is placed on top of what the earlier seeds left, so the bone count below
            // is a total over all twelve runs.
            for (long seed = 1; seed <= 12; seed++) {
                assertTrue(feature.m_142674_(new FeaturePlaceContext<>(host.level, RandomSource.m_216335_(seed), origin, new NoneFeatureConfiguration())));
            }
            int bones = 0;
            for (BlockPos p : BlockPos.m_121940_(origin.m_7918_(-40, -3, -40), origin.m_7918_(40, 12, 40))) {
                if (host.level.m_8055_(p).m_60713_(Blocks.f_50453_)) {
                    bones++;
                    // Compares chunk indices rather than block distance. A bone at x 16063 passes
                    // (chunk 1003), and one at 16064 fails (chunk 1004).
                    assertTrue(Math.abs(SectionPos.m_123171_(p.m_123341_()) - SectionPos.m_123171_(origin.m_123341_())) <= 1, "x chunk " + p);
                    assertTrue(Math.abs(SectionPos.m_123171_(p.m_123343_()) - SectionPos.m_123171_(origin.m_123343_())) <= 1, "z chunk " + p);
                    assertTrue(p.m_123342_() >= origin.m_123342_() - 3, "bones lie in the surface, not deep below " + p);
                }
            }
            // The test needs nine or more bone blocks across the twelve placements.
            assertTrue(bones > 8, "a spine of at least 8 bones: " + bones);
        } finally {
            for (BlockPos p : BlockPos.m_121940_(origin.m_7918_(-40, -3, -40), origin.m_7918_(40, 12, 40))) {
                host.level.m_7731_(p.m_7949_(), Blocks.f_50016_.m_49966_(), 2);
            }
        }
    }
}
