/*
 * Builds a two-level step in one chunk, runs QingqiuCliffSpringFeature on it with a fixed seed,
 * and checks where the spring block turns up. terrain lays the ground, water scans the chunk for
 * the block it matches, and clear blanks that same box. The test runs a tall step and then a short
 * one. It clears between them because terrain only adds blocks and would leave the taller
 * plateau's upper layers standing.
 */
package com.teldavo.cultivation.worldgen.qingqiu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import host.Launcher;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import org.junit.jupiter.api.Test;

/** The cliff spring: a water source set into a cliff face above a steep drop, and nowhere else. */
class QingqiuCliffSpringFeatureTest {
    /**
     * X0 and Z0 are both multiples of 16 (6400 = 400·16, 416 = 26·16), so every 16 by 16 loop here
     * covers exactly one chunk.
     */
    private static final int X0 = 6400;
    private static final int Z0 = 416;

    /** A dirt plateau over the chunk's west half, a valley floor over its east half. */
    private static void terrain(Launcher host, int plateauTop, int valleyTop) {
        for (int x = X0; x < X0 + 16; x++) {
            for (int z = Z0; z < Z0 + 16; z++) {
                // Columns X0..X0+7 take the plateau height and X0+8..X0+15 the valley height, so
                // the step's face lies between X0+7 and X0+8.
                int top = x < X0 + 8 ? plateauTop : valleyTop;
                // Every column starts at y 60, so a valleyTop of 60 gives the east half a single
                // layer, and a top below 60 would leave that half empty.
                for (int y = 60; y <= top; y++) {
                    host.level.m_7731_(new BlockPos(x, y, z), Blocks.f_50493_.m_49966_(), 2);
                }
            }
        }
    }

    private static List<BlockPos> water(Launcher host) {
        List<BlockPos> found = new ArrayList<>();
        for (int x = X0; x < X0 + 16; x++) {
            for (int z = Z0; z < Z0 + 16; z++) {
                // The band from 60 to 82 covers both terrain heights used here and room above the
                // plateau top of 80, so a spring anywhere on the step is found.
                for (int y = 60; y <= 82; y++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    if (host.level.m_8055_(pos).m_60713_(Blocks.f_49990_)) found.add(pos);
                }
            }
        }
        return found;
    }

    private static void clear(Launcher host) {
        for (int x = X0; x < X0 + 16; x++) {
            for (int z = Z0; z < Z0 + 16; z++) {
                for (int y = 60; y <= 82; y++) {
                    host.level.m_7731_(new BlockPos(x, y, z), Blocks.f_50016_.m_49966_(), 2);
                }
            }
        }
    }

    @Test
    void aSpringOpensInTheCliffEdgeAboveTheValleyButNotOnAGentleSlope() {
        Launcher host = TestHost.get();
        QingqiuCliffSpringFeature feature = new QingqiuCliffSpringFeature(null);
        try {
            terrain(host, 80, 60);
            // Seed 7 and an origin inside the chunk make the run repeatable, and the 20-block drop
            // from 80 to 60 must make the feature report success.
            assertTrue(feature.m_142674_(new FeaturePlaceContext<NoneFeatureConfiguration>(host.level, RandomSource.m_216335_(7L),
                    new BlockPos(X0 + 5, 70, Z0 + 9), null)));
            List<BlockPos> springs = water(host);
            assertEquals(1, springs.size());
            BlockPos spring = springs.get(0);
            // X0+7 is the plateau's last column, the one facing the valley.
            assertEquals(X0 + 7, spring.m_123341_(), "set in the cliff face");
            assertEquals(80, spring.m_123342_(), "just under the cliff top");
            // The neighbour checked must be open, so the spring faces the drop instead of being
            // buried in the plateau.
            assertTrue(host.level.m_8055_(spring.m_122029_()).m_60795_(), "open to the drop");
            clear(host);
            // A drop of 6 is too gentle: nothing is placed.
            terrain(host, 80, 74);
            // This time the origin is the chunk corner, and the drop from 80 to 74 must make the
            // feature return false and place nothing.
            assertFalse(feature.m_142674_(new FeaturePlaceContext<NoneFeatureConfiguration>(host.level, RandomSource.m_216335_(7L),
                    new BlockPos(X0, 70, Z0), null)));
            assertTrue(water(host).isEmpty());
        } finally {
            // Clearing again in finally means a failed assertion cannot leave the step behind for
            // other tests on the shared host level.
            clear(host);
        }
    }
}
