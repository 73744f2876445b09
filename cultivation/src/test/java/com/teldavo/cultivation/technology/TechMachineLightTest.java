/*
 * Places a low lingqi furnace, switches its network state directly on the block entity and checks
 * that the LIT property of the block state follows it. The block entity must stay the same object
 * throughout. The finally block sets the position back to air.
 */
package com.teldavo.cultivation.technology;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** A machine its network powers lights up, and goes dark again, keeping its block entity, when the network loses power. */
class TechMachineLightTest {
    @Test
    void aFurnaceFollowsItsNetworkPowerOnAndOff() {
        Launcher host = TestHost.get();
        // A distant x coordinate keeps this furnace clear of blocks placed by other tests.
        BlockPos furnace = new BlockPos(96_100, 64, 20);
        try {
            // Flag 3 both updates neighbours and sends the change to clients.
            host.level.m_7731_(furnace, TechContent.BLOCKS.get("low_lingqi_furnace").get().m_49966_(), 3);
            TechBlockEntity machine = assertInstanceOf(TechBlockEntity.class, host.level.m_7702_(furnace));
            machine.networkState(true);
            assertTrue(host.level.m_8055_(furnace).m_61143_(TechBlock.LIT), "the powered furnace is lit");
            machine.networkState(false);
            assertFalse(host.level.m_8055_(furnace).m_61143_(TechBlock.LIT), "the unpowered furnace goes dark");
            // assertSame checks identity, so a state change that recreated the block entity would
            // fail here.
            assertSame(machine, host.level.m_7702_(furnace), "the furnace keeps its block entity through both changes");
        } finally {
            host.level.m_7731_(furnace, Blocks.f_50016_.m_49966_(), 3);
        }
    }
}
