/*
 * Places a MojieTreeFeature built with true on Mojie loam. It checks for a three-block stem of
 * Mojie logs, and for at least 37 cap blocks and exactly nine crystals in a 7 by 8 by 7 box
 * starting two above the origin. The static generate call must then refuse stone ground and a stem
 * blocked at height 2, leaving the blocked origin unwritten. The finally block resets everything
 * from 4 west to 44 east of the origin.
 */
package com.teldavo.cultivation.worldgen.mojie;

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

class MojieTreeFeatureTest {
    @Test
    void theGiantFungusRisesOnMojieLoamAllOrNothing() {
        Launcher host = TestHost.get();
        BlockPos origin = new BlockPos(17000, 65, 60);
        host.level.m_7731_(origin.m_7495_(), MojieContent.LOAM.get().m_49966_(), 2);
        try {
            // A fixed seed of 4 keeps the cap and crystal counts repeatable between runs.
            assertTrue(new MojieTreeFeature(true).m_142674_(new FeaturePlaceContext<>(host.level, RandomSource.m_216335_(4L), origin, new NoneFeatureConfiguration())));
            for (int y = 0; y < 3; y++) {
                assertTrue(host.level.m_8055_(origin.m_6630_(y)).m_60713_(MojieContent.LOG.get()), "stem at " + y);
            }
            int cap = 0, crystal = 0;
            // The box starts at height 2, the stem's top block, and spans 3 blocks on each side,
            // so a cap wider than 3 from the stem would go partly uncounted.
            for (BlockPos p : BlockPos.m_121940_(origin.m_7918_(-3, 2, -3), origin.m_7918_(3, 9, 3))) {
                if (host.level.m_8055_(p).m_60713_(MojieContent.CAP.get())) cap++;
                if (host.level.m_8055_(p).m_60713_(MojieContent.CRYSTAL.get())) crystal++;
            }
            assertTrue(cap >= 37, "a dome of cap blocks: " + cap);
            assertTrue(crystal == 9, "nine crystals line the cap's centre: " + crystal);

            // This spot is 20 east, well clear of the first tree's box, which reaches only 3 east.
            BlockPos stone = origin.m_7918_(20, 0, 0);
            host.level.m_7731_(stone.m_7495_(), Blocks.f_50069_.m_49966_(), 2);
            assertFalse(MojieTreeFeature.generate(host.level, stone, RandomSource.m_216335_(4L), true), "stone is no Mojie soil");
            BlockPos blocked = origin.m_7918_(40, 0, 0);
            host.level.m_7731_(blocked.m_7495_(), MojieContent.LOAM.get().m_49966_(), 2);
            // Stone at height 2 takes the place of the stem's top log, so generate must refuse the
            // whole tree.
            host.level.m_7731_(blocked.m_6630_(2), Blocks.f_50069_.m_49966_(), 2);
            assertFalse(MojieTreeFeature.generate(host.level, blocked, RandomSource.m_216335_(4L), true), "terrain in the stem's way");
            // The origin stays unchanged, which shows the refusal comes before any stem block is
            // written.
            assertTrue(host.level.m_8055_(blocked).m_60795_(), "a refused tree writes nothing");
        } finally {
            // The box covers the first tree, both refusal spots and their ground blocks, reaching
            // 44 east, 12 up and 1 below the origin.
            for (BlockPos p : BlockPos.m_121940_(origin.m_7918_(-4, -1, -4), origin.m_7918_(44, 12, 4))) {
                host.level.m_7731_(p.m_7949_(), Blocks.f_50016_.m_49966_(), 2);
            }
        }
    }
}
