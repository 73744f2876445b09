/*
 * Checks that the peach log, blood peach log, leaves and sapling report a positive Forge
 * flammability, that the peach log is in the tag of logs that burn, and that the thunderstruck log
 * is not.
 */
package com.teldavo.cultivation.registry;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Block;
import org.junit.jupiter.api.Test;

/** The peach wood, leaves and sapling catch fire as wood and plants do; thunderstruck wood does not. */
class ModBlocksTest {
    @Test
    void thePeachBlocksCarryForgeFireValues() {
        Launcher host = TestHost.get();
        // A far position. Each block's default state is asked for flammability with the level,
        // this position and the up face, without the block being placed.
        BlockPos pos = new BlockPos(390_000, 64, 0);
        for (Block block : new Block[] {ModBlocks.PEACH_LOG.get(), ModBlocks.BLOOD_PEACH_LOG.get(),
                ModBlocks.PEACH_LEAVES.get(), ModBlocks.PEACH_SAPLING.get()}) {
            assertTrue(block.m_49966_().getFlammability(host.level, pos, Direction.UP) > 0, block + " burns");
        }
        // BlockTags.f_13105_ is the tag of logs that burn.
        assertTrue(ModBlocks.PEACH_LOG.get().m_49966_().m_204336_(BlockTags.f_13105_), "a log that burns");
        assertFalse(ModBlocks.THUNDERSTRUCK_LOG.get().m_49966_().m_204336_(BlockTags.f_13105_), "thunderstruck wood is fireproof");
    }
}
