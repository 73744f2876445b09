/*
 * Builds a small network: a taichu machine core with a qi reservoir east of it and a juling array
 * stone west of it, plus a lone core ten blocks south. The world is then ticked so the network can
 * settle. TechNetworks.powered is checked on the connected core and its conduit and against the
 * lone core, and the reservoir's qi must drop as it pays the core.
 */
package com.teldavo.cultivation.technology;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class TechNetworksTest {
    /**
     * Sets the block and returns its block entity for the caller to act on; a block that creates
     * no TechBlockEntity fails the test at once.
     */
    private static TechBlockEntity place(Launcher host, BlockPos pos, String id) {
        host.level.m_7731_(pos, TechContent.BLOCKS.get(id).get().m_49966_(), 3);
        return assertInstanceOf(TechBlockEntity.class, host.level.m_7702_(pos));
    }

    @Test
    void aTaichuCoreFedByAReservoirPowersItsNetworkAndALoneCoreDoesNot() {
        Launcher host = TestHost.get();
        BlockPos core = new BlockPos(17060, 64, 20), reservoirPos = core.m_122029_(), conduit = core.m_122024_();
        BlockPos lone = core.m_7918_(0, 0, 10);
        try {
            place(host, core, "taichu_machine_core");
            TechBlockEntity reservoir = place(host, reservoirPos, "low_qiankun_reservoir");
            place(host, conduit, "juling_array_stone_1");
            place(host, lone, "taichu_machine_core");
            // These 500 qi are the network's only source; the lone core has none.
            reservoir.addQi(500L);
            // Sixty ticks give the network time to form and the core time to draw its upkeep.
            host.tick(60);
            assertTrue(TechNetworks.powered(host.level, core), "the core pays its upkeep from the reservoir");
            assertTrue(TechNetworks.powered(host.level, conduit), "the whole network is powered");
            assertTrue(reservoir.qi() < 500L, "the reservoir fed the core: " + reservoir.qi());
            assertFalse(TechNetworks.powered(host.level, lone), "a core with no qi source stays dark");
        } finally {
            for (BlockPos p : new BlockPos[]{core, reservoirPos, conduit, lone}) {
                host.level.m_7731_(p, Blocks.f_50016_.m_49966_(), 3);
            }
            // One tick after clearing lets the world run its updates for the removed blocks before
            // another test.
            host.tick(1);
        }
    }
}
