/*
 * Runs a terrain-breaking shockwave over a nine-by-nine stone floor that has a barrel set into it.
 * It then checks that the ring broke some blocks and that the barrel and its block entity are
 * still there. The terrain-destruction config flag is saved before the run and put back
 * afterwards. The finally block removes the wave and clears the floor area.
 */
package com.teldavo.cultivation.entity;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.config.ModCommonConfig;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** A terrain-breaking shockwave crumbles the ground its ring crosses, but never a block that holds a block entity. */
class ShockwaveTerrainTest {
    @Test
    void theRingBreaksTheGroundAndLeavesABarrelStanding() {
        Launcher host = TestHost.get();
        BlockPos center = new BlockPos(158_400, 80, 40);
        // The barrel sits two blocks from the centre, inside the ring's radius of 3, so the ring
        // does pass over it.
        BlockPos barrel = center.m_122030_(2);
        // The current config value is kept so the finally block can restore it after the test
        // turns it on.
        boolean terrain = ModCommonConfig.spellTerrainDestructionEnabled();
        // The wave is created with no owner, and its start point is the block above the centre.
        ShockwaveEntity wave = new ShockwaveEntity(host.level, Vec3.m_82539_(center.m_7494_()), null);
        try {
            ModCommonConfig.setSpellTerrainDestructionEnabled(true);
            // Nine by nine blocks, four each side of the centre, all at the centre's height.
            for (BlockPos pos : BlockPos.m_121940_(center.m_7918_(-4, 0, -4), center.m_7918_(4, 0, 4))) {
                host.level.m_7731_(pos, Blocks.f_50069_.m_49966_(), 2);
            }
            host.level.m_7731_(barrel, Blocks.f_50618_.m_49966_(), 2);
            // Confirms that the barrel really holds a block entity before the wave runs, so the
            // later check is meaningful.
            assertNotNull(host.level.m_7702_(barrel));
            wave.m_6034_(center.m_123341_() + 0.5D, center.m_123342_() + 1.0D, center.m_123343_() + 0.5D);
            wave.setMaxRadius(3.0F);
            wave.setBreaksTerrain(true);
            host.level.m_7967_(wave);
            // Ten ticks are given for the ring to spread out to radius 3.
            host.tick(10);
            assertTrue(wave.blocksBrokenForGameTest() > 0, "the ring breaks the ground");
            assertTrue(host.level.m_8055_(barrel).m_60713_(Blocks.f_50618_) && host.level.m_7702_(barrel) != null,
                    "the barrel and its contents stay");
        } finally {
            wave.m_146870_();
            ModCommonConfig.setSpellTerrainDestructionEnabled(terrain);
            for (BlockPos pos : BlockPos.m_121940_(center.m_7918_(-4, 0, -4), center.m_7918_(4, 0, 4))) {
                host.level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 2);
            }
        }
    }
}
