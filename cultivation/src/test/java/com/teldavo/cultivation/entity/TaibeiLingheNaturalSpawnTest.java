/*
 * Checks the registered spawn placement rule for the Taibei Linghe. The test sets a single ground
 * block at sea level to mud, moss, stone and sand in turn, and asks whether a natural spawn is
 * admitted on the block above. The ground block is reset in the finally block.
 */
package com.teldavo.cultivation.entity;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** The moss-backed raccoon's registered spawn rule admits a natural spawn on damp wetland ground only. */
class TaibeiLingheNaturalSpawnTest {
    /**
     * Places the block with flag 2 and asks the registered rule about the space one block up; the
     * seeded random with seed 1 makes any random part of the rule repeat from run to run.
     */
    private static boolean admitted(Launcher host, BlockPos ground, Block block) {
        host.level.m_7731_(ground, block.m_49966_(), 2);
        return SpawnPlacements.m_217074_(ModEntities.TAIBEI_LINGHE.get(), host.level, MobSpawnType.NATURAL,
                ground.m_7494_(), RandomSource.m_216335_(1L));
    }

    @Test
    void mudAndMossAtSeaLevelAdmitANaturalSpawnStoneAndSandDoNot() {
        Launcher host = TestHost.get();
        // The ground's y is taken from the level, so it follows the level's own sea level rather
        // than a fixed number.
        BlockPos ground = new BlockPos(140010, host.level.m_5736_(), 20);
        try {
            // Each call overwrites the same block, so every case sees only the block it names.
            assertTrue(admitted(host, ground, Blocks.f_220864_), "mud");
            assertTrue(admitted(host, ground, Blocks.f_152544_), "moss");
            assertFalse(admitted(host, ground, Blocks.f_50069_), "stone");
            assertFalse(admitted(host, ground, Blocks.f_49992_), "sand");
        } finally {
            // Resets the ground to the default state of Blocks.f_50016_ with the same flag used to
            // set it.
            host.level.m_7731_(ground, Blocks.f_50016_.m_49966_(), 2);
        }
    }
}
