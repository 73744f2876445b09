/*
 * Checks that a herb can survive above a soil block but not above stone or air; the ground cell is
 * cleared in finally.
 */
package com.teldavo.cultivation.block;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.registry.ModBlocks;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.Test;

/** A herb placed in the world. */
class HerbBlockTest {
    @Test
    void aHerbGrowsOnlyOnSoil() {
        Launcher host = TestHost.get();
        BlockPos ground = new BlockPos(2082, 70, 80);
        BlockState herb = ModBlocks.HERB.get().m_49966_();
        try {
            host.level.m_7731_(ground, Blocks.f_50440_.m_49966_(), 3);
            // Asks only whether the herb state could survive at the cell above, without placing
            // it, so only the ground below changes between the checks.
            assertTrue(herb.m_60710_(host.level, ground.m_7494_()));
            host.level.m_7731_(ground, Blocks.f_50069_.m_49966_(), 3);
            assertFalse(herb.m_60710_(host.level, ground.m_7494_()), "stone is no soil");
            host.level.m_7731_(ground, Blocks.f_50016_.m_49966_(), 3);
            // With air below there is nothing to grow on.
            assertFalse(herb.m_60710_(host.level, ground.m_7494_()));
        } finally {
            host.level.m_7731_(ground, Blocks.f_50016_.m_49966_(), 3);
        }
    }
}
