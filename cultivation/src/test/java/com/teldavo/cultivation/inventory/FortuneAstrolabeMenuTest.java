/*
 * Checks that FortuneAstrolabeMenu stays valid only within a set distance of its block and only
 * while that block stands, and that the menu has no slots for a shift-click to move. The block is
 * cleared and the player's position put back in finally.
 */
package com.teldavo.cultivation.inventory;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.registry.ModBlocks;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class FortuneAstrolabeMenuTest {
    @Test
    void theBoardStaysOpenNearTheAstrolabeOnlyWhileItStands() {
        Launcher host = TestHost.get();
        Vec3 home = host.player.m_20182_();
        // A spot well away from the blocks used in the other tests.
        BlockPos base = new BlockPos(12170, 70, 180);
        try {
            host.level.m_7731_(base, ModBlocks.FORTUNE_ASTROLABE.get().m_49966_(), 3);
            FortuneAstrolabeMenu menu = new FortuneAstrolabeMenu(4, host.player.m_150109_(), base);
            // 8.0 blocks east of the block centre and one block up must still be in range.
            host.player.m_6034_(base.m_123341_() + 0.5D + 8.0D, base.m_123342_() + 1.0D, base.m_123343_() + 0.5D);
            assertTrue(menu.m_6875_(host.player));
            assertTrue(menu.m_7648_(host.player, 0).m_41619_(), "the board has no slots to move");
            // 8.1 blocks away fails, so the limit lies between 8.0 and 8.1 blocks.
            host.player.m_6034_(base.m_123341_() + 0.5D + 8.1D, base.m_123342_() + 1.0D, base.m_123343_() + 0.5D);
            assertFalse(menu.m_6875_(host.player));
            // The player is brought back to 2 blocks away, so the next failure is caused only by
            // removing the block.
            host.player.m_6034_(base.m_123341_() + 0.5D, base.m_123342_() + 1.0D, base.m_123343_() + 2.5D);
            host.level.m_7731_(base, Blocks.f_50016_.m_49966_(), 3);
            assertFalse(menu.m_6875_(host.player), "the board closes once the astrolabe is gone");
        } finally {
            host.level.m_7731_(base, Blocks.f_50016_.m_49966_(), 3);
            host.player.m_6034_(home.f_82479_, home.f_82480_, home.f_82481_);
        }
    }
}
