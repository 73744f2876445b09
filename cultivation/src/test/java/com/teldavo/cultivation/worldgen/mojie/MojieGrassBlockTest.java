/*
 * Checks MojieGrassBlock at one spot. Its survival rule rejects stone and accepts Mojie loam
 * below. Once placed, its first hook reports whether it can grow and its second replaces it with
 * the two halves of Mojie tall grass: the lower half at the spot and the upper half above. With
 * the space above filled, the first hook reports it cannot grow. The finally block resets the spot
 * and the blocks below and above it.
 */
package com.teldavo.cultivation.worldgen.mojie;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import org.junit.jupiter.api.Test;

class MojieGrassBlockTest {
    @Test
    void witherGrassGrowsOnMojieGroundAndBonemealRaisesItIntoTallGrass() {
        Launcher host = TestHost.get();
        BlockPos pos = new BlockPos(17350, 65, 20);
        BlockState grass = MojieContent.GRASS.get().m_49966_();
        try {
            host.level.m_7731_(pos.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
            assertFalse(grass.m_60710_(host.level, pos), "stone is no Mojie ground");
            host.level.m_7731_(pos.m_7495_(), MojieContent.LOAM.get().m_49966_(), 3);
            assertTrue(grass.m_60710_(host.level, pos));
            host.level.m_7731_(pos, grass, 3);
            // The state's block is cast to MojieGrassBlock so the test can call its growth hooks
            // directly.
            MojieGrassBlock block = (MojieGrassBlock) grass.m_60734_();
            assertTrue(block.m_7370_(host.level, pos, grass, false));
            // A fixed seed of 1 keeps the outcome the same on every run.
            block.m_214148_(host.level, RandomSource.m_216335_(1L), pos, grass);
            assertTrue(host.level.m_8055_(pos).m_60713_(MojieContent.TALL_GRASS.get()));
            assertEquals(DoubleBlockHalf.LOWER, host.level.m_8055_(pos).m_61143_(DoublePlantBlock.f_52858_));
            assertEquals(DoubleBlockHalf.UPPER, host.level.m_8055_(pos.m_7494_()).m_61143_(DoublePlantBlock.f_52858_));
            // The upper half is overwritten with stone and single grass is placed again. The last
            // check then sees a grass block with its growth space taken.
            host.level.m_7731_(pos.m_7494_(), Blocks.f_50069_.m_49966_(), 3);
            host.level.m_7731_(pos, grass, 3);
            assertFalse(block.m_7370_(host.level, pos, grass, false), "no room above for the tall grass");
        } finally {
            for (int dy = -1; dy <= 1; dy++) host.level.m_7731_(pos.m_6630_(dy), Blocks.f_50016_.m_49966_(), 3);
        }
    }
}
