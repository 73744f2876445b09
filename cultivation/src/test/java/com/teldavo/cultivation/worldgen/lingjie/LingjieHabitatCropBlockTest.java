/*
 * Checks four habitat herbs against the blocks around one spot. The hanging jade vine needs a
 * block above it, the moon pad needs still water below, waterlogged tide kelp stands on stone, and
 * the azure fern takes Lingjie stone but not plain stone or water. Each step keeps earlier writes
 * and rewrites the block below the same spot, so the asserts rely on this order. The finally block
 * resets the spot and the blocks above and below it.
 */
package com.teldavo.cultivation.worldgen.lingjie;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.Test;

class LingjieHabitatCropBlockTest {
    @Test
    void eachConceptHerbGrowsInItsOwnHabitat() {
        Launcher host = TestHost.get();
        BlockPos pos = new BlockPos(17950, 65, 20);
        // The states are built with HANGING and WATERLOGGED already set, since those are the
        // properties each herb's survival rule reads.
        BlockState vine = LingjieContent.block("jade_vine").m_49966_().m_61124_(LingjieHabitatCropBlock.HANGING, true);
        BlockState pad = LingjieContent.block("moon_pad").m_49966_();
        BlockState kelp = LingjieContent.block("tide_kelp").m_49966_().m_61124_(LingjieHabitatCropBlock.WATERLOGGED, true);
        BlockState fern = LingjieContent.block("azure_fern").m_49966_();
        try {
            // Nothing has been placed above the spot yet, so the vine must be refused.
            assertFalse(vine.m_60710_(host.level, pos), "a hanging vine needs something above it");
            host.level.m_7731_(pos.m_7494_(), Blocks.f_50069_.m_49966_(), 3);
            assertTrue(vine.m_60710_(host.level, pos), "a jade vine hangs under stone");
            // The stone above stays for the rest of the test. The fern is refused even with
            // HANGING set, because hanging is allowed only for the vine.
            assertFalse(fern.m_61124_(LingjieHabitatCropBlock.HANGING, true).m_60710_(host.level, pos), "only the jade vine hangs");

            // The block below is replaced with water, and the stone above is still in place.
            host.level.m_7731_(pos.m_7495_(), Blocks.f_49990_.m_49966_(), 3);
            assertTrue(pad.m_60710_(host.level, pos), "a moon pad floats on still water");
            assertFalse(fern.m_60710_(host.level, pos), "a fern does not");

            // Stone goes below again, so the kelp and the fern are judged on the same ground.
            host.level.m_7731_(pos.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
            assertTrue(kelp.m_60710_(host.level, pos), "waterlogged kelp stands on sturdy stone");
            assertFalse(fern.m_60710_(host.level, pos), "plain stone is no soil");
            host.level.m_7731_(pos.m_7495_(), LingjieContent.STONE.get().m_49966_(), 3);
            assertTrue(fern.m_60710_(host.level, pos), "concept herbs take Lingjie cloudstone as soil");
        } finally {
            // dy from -1 to 1 covers the block below, the spot itself and the block above, which
            // are the three positions this test writes.
            for (int dy = -1; dy <= 1; dy++) host.level.m_7731_(pos.m_6630_(dy), Blocks.f_50016_.m_49966_(), 3);
        }
    }
}
