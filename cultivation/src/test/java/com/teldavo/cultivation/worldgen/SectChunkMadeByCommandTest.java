package com.teldavo.cultivation.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** A chunk that a command reaches first is generated whole before the command writes, so the player's view finds it finished. */
class SectChunkMadeByCommandTest {
    @Test
    void aBlockSetInASectsChunkFromTheSpawnStaysWhenThePlayerArrives() {
        Launcher host = TestHost.get();
        ServerLevel level = host.level;
        Vec3 home = host.player.m_20182_();
        String decorate = System.getProperty("host.decorate");
        // World seed 0: the array sect centred at 296, 744 runs its road spine along x 296 through chunk (18, 40).
        BlockPos written = new BlockPos(296, 63, 650);
        try {
            System.setProperty("host.decorate", "true");
            assertEquals(1, host.command("setblock 296 63 650 minecraft:nether_bricks"));
            assertTrue(level.m_8055_(written.m_122012_()).m_60713_(Blocks.f_152481_), "the chunk got its share of the sect's road first");
            assertTrue(level.m_8055_(written).m_60713_(Blocks.f_50197_));
            SectSettlementFeature.DeferredSectNpcSpawner.resetRuntimeForGameTest();
            // The view's other chunks are made bare (cheap); then the view reaches the sect's chunk with decoration on.
            System.setProperty("host.decorate", "false");
            host.run("/tp Dev 296.5 65 650.5");
            host.run("tick 1");
            System.setProperty("host.decorate", "true");
            host.run("tick 1");
            assertTrue(level.m_8055_(written).m_60713_(Blocks.f_50197_), "the view decorated the chunk again, over the command's block");
        } finally {
            if (decorate == null) {
                System.clearProperty("host.decorate");
            } else {
                System.setProperty("host.decorate", decorate);
            }
            host.run("/tp Dev " + home.f_82479_ + " " + home.f_82480_ + " " + home.f_82481_);
            for (int x = 288; x < 304; x++) {
                for (int z = 640; z < 656; z++) {
                    for (int y = 56; y < 120; y++) {
                        level.m_7731_(new BlockPos(x, y, z), Blocks.f_50016_.m_49966_(), 2 | 16);
                    }
                }
            }
            SectSettlementFeature.clearRestoreGeometryCacheForServerStop();
            SectSettlementFeature.clearSiteCachesForGameTest();
            SectSettlementFeature.DeferredSectNpcSpawner.resetRuntimeForGameTest();
        }
    }
}
