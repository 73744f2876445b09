/*
 * Lays an 11 by 11 floor under the origin and runs the flora feature once with seed 7. The ground
 * under the negative x offsets must change, the stone must stay as it is with nothing standing on
 * it, and a second run at a spot 300 blocks off along z, over a single stone block, must report
 * failure. The finally box is long enough on z to clear both spots.
 */
package com.teldavo.cultivation.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import org.junit.jupiter.api.Test;

class DifuNetherFloraFeatureTest {
    @Test
    void netherrackColumnsTurnToNyliumAndOtherGroundIsLeftAlone() {
        Launcher host = TestHost.get();
        BlockPos origin = new BlockPos(16100, 70, 40);
        DifuNetherFloraFeature feature = new DifuNetherFloraFeature(NoneFeatureConfiguration.f_67815_);
        for (int dx = -5; dx <= 5; dx++) {
            for (int dz = -5; dz <= 5; dz++) {
                // West half netherrack, east half stone.
                host.level.m_7731_(origin.m_7918_(dx, -1, dz), (dx < 0 ? Blocks.f_50134_ : Blocks.f_50069_).m_49966_(), 2);
            }
        }
        try {
            // Seed 7 is fixed, so the same blocks are changed on every run.
            assertTrue(feature.m_142674_(new FeaturePlaceContext<>(host.level, RandomSource.m_216335_(7L), origin, new NoneFeatureConfiguration())));
            BlockPos west = origin.m_7918_(-1, -1, 0);
            // The column one west of the origin is the nearest netherrack column. Either of the
            // two blocks named here passes.
            assertTrue(host.level.m_8055_(west).m_60713_(Blocks.f_50690_) || host.level.m_8055_(west).m_60713_(Blocks.f_50699_), "nylium");
            for (int dz = -5; dz <= 5; dz++) {
                // Offset 0 is stone as well, because only negative offsets got netherrack. The
                // check looks one column further east, across the whole z range.
                assertTrue(host.level.m_8055_(origin.m_7918_(1, -1, dz)).m_60713_(Blocks.f_50069_), "stone stays stone");
                // Checks one block above the floor, two columns into the stone half, for anything
                // placed there.
                assertTrue(host.level.m_8055_(origin.m_7918_(2, 0, dz)).m_60795_(), "nothing grows on stone");
            }
            BlockPos bare = origin.m_7918_(0, 0, 300);
            host.level.m_7731_(bare.m_7495_(), Blocks.f_50069_.m_49966_(), 2);
            // Only the block under this spot is set, so the feature finds no netherrack here and
            // must return false.
            assertFalse(feature.m_142674_(new FeaturePlaceContext<>(host.level, RandomSource.m_216335_(7L), bare, new NoneFeatureConfiguration())));
        } finally {
            // The box runs to 306 on z to reach the second spot, and up to 14 above the floor to
            // catch anything the feature grew.
            for (BlockPos p : BlockPos.m_121940_(origin.m_7918_(-6, -1, -6), origin.m_7918_(6, 14, 306))) {
                host.level.m_7731_(p.m_7949_(), Blocks.f_50016_.m_49966_(), 2);
            }
        }
    }
}
