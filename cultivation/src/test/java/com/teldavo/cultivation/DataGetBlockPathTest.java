/*
 * Places an alchemy core at (8000, 70, 40) and asks /data get block for its id path, expecting a
 * result of 1 and the printed query naming the core. It then expects an unknown path to give 0.
 * The finally block puts air back with flags 3 whatever fails.
 */
package com.teldavo.cultivation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** /data get block X Y Z PATH prints the part of the block entity's saved data that the path names. */
class DataGetBlockPathTest {
    @Test
    void aPathPicksPartOfABlockEntitysData() {
        Launcher host = TestHost.get();
        BlockPos pos = new BlockPos(8_000, 70, 40);
        try {
            host.run("/setblock 8000 70 40 teldavo_cultivation:alchemy_core");
            // Drains the setblock output so the next read holds only the query's answer.
            TestHost.output();
            assertEquals(1, host.command("data get block 8000 70 40 id"));
            String shown = TestHost.output();
            assertTrue(shown.contains("commands.data.block.query[8000, 70, 40, \"teldavo_cultivation:alchemy_core\"]"), shown);
            assertEquals(0, host.command("data get block 8000 70 40 nosuch"));
        } finally {
            host.level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        }
    }
}
