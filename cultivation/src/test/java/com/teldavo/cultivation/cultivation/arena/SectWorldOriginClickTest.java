package com.teldavo.cultivation.cultivation.arena;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.block.SectCoreBlock;
import com.teldavo.cultivation.registry.ModBlocks;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** A sneaking click on a sect core with the arena origin in hand goes past the core's screen to the origin's link. */
class SectWorldOriginClickTest {
    @Test
    void aSneakingClickReachesTheOrigin() {
        Launcher host = TestHost.get();
        BlockPos core = new BlockPos(18_400, 65, 20);
        double x = host.player.m_20185_(), y = host.player.m_20186_(), z = host.player.m_20189_();
        try {
            host.level.m_7731_(core, ModBlocks.SECT_CORE.get().m_49966_(), 3);
            host.level.m_7731_(core.m_7494_(), ModBlocks.SECT_CORE.get().m_49966_().m_61124_(SectCoreBlock.UPPER, true), 3);
            host.player.m_6021_(18_401.5, 65, 20.5);
            host.run("hold teldavo_cultivation:arena_world_origin");
            host.player.m_20260_(true);
            TestHost.output();
            host.run("click 18400 65 20");
            String out = TestHost.output();
            // The core belongs to no sect of the player's, so the origin answers that he is no member.
            assertTrue(out.contains("arena274.not_member") && out.contains(": FAIL"), out);
        } finally {
            host.player.m_20260_(false);
            host.player.m_6021_(x, y, z);
            host.level.m_7731_(core.m_7494_(), Blocks.f_50016_.m_49966_(), 3);
            host.level.m_7731_(core, Blocks.f_50016_.m_49966_(), 3);
        }
    }
}
