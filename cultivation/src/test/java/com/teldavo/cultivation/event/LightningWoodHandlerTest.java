/*
 * Builds a three-block column at a remote position, using three different block constants, and
 * adds a lightning bolt just above its top. It then checks that each block of the column has
 * become ModBlocks.THUNDERSTRUCK_LOG. In finally the bolt is removed and the column overwritten.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.registry.ModBlocks;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** A lightning bolt that strikes beside a tree turns its whole trunk of connected logs into thunderstruck wood. */
class LightningWoodHandlerTest {
    @Test
    void aStrikeTurnsTheConnectedLogsThunderstruck() {
        Launcher host = TestHost.get();
        // A far x keeps this column clear of other tests' blocks in the shared level.
        BlockPos base = new BlockPos(90_030, 64, 30);
        LightningBolt bolt = EntityType.f_20465_.m_20615_(host.level);
        try {
            // Flag 2 sends the change to clients without the neighbour updates of flag 1.
            host.level.m_7731_(base, Blocks.f_49999_.m_49966_(), 2);
            host.level.m_7731_(base.m_7494_(), Blocks.f_50000_.m_49966_(), 2);
            host.level.m_7731_(base.m_6630_(2), Blocks.f_50001_.m_49966_(), 2);
            // The bolt sits at the centre of the block just above the column, three blocks over
            // the base.
            bolt.m_6034_(base.m_123341_() + 0.5, base.m_123342_() + 3, base.m_123343_() + 0.5);
            // No ticks run between adding the bolt and the checks, so the logs must change as the
            // bolt is added.
            host.level.m_7967_(bolt);
            for (int dy = 0; dy < 3; dy++) {
                assertTrue(host.level.m_8055_(base.m_6630_(dy)).m_60713_(ModBlocks.THUNDERSTRUCK_LOG.get()),
                        "the log " + dy + " above the ground is thunderstruck");
            }
        } finally {
            bolt.m_146870_();
            // Each of the three positions is overwritten with the same block state so a failed
            // check still clears the column.
            for (int dy = 0; dy < 3; dy++) host.level.m_7731_(base.m_6630_(dy), Blocks.f_50016_.m_49966_(), 2);
        }
    }
}
