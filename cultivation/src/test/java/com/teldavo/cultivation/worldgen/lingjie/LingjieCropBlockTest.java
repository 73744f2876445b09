/*
 * Checks which ground each Lingjie herb accepts. It sets one block under a fixed spot and asks the
 * herb's default state whether it could survive there, without ever placing the herb.
 */
package com.teldavo.cultivation.worldgen.lingjie;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class LingjieCropBlockTest {
    /**
     * The ground block is written first and overwritten again in finally, so each call starts from
     * the same surroundings. The survival answer is returned after cleanup.
     */
    private static boolean survivesOn(Launcher host, String herb, Block ground) {
        BlockPos pos = new BlockPos(17100, 65, 20);
        host.level.m_7731_(pos.m_7495_(), ground.m_49966_(), 2);
        try {
            return LingjieContent.block(herb).m_49966_().m_60710_(host.level, pos);
        } finally {
            host.level.m_7731_(pos.m_7495_(), Blocks.f_50016_.m_49966_(), 2);
        }
    }

    @Test
    void herbsGrowOnDirtAndEachStoneHerbOnlyOnItsOwnStone() {
        Launcher host = TestHost.get();
        assertTrue(survivesOn(host, "moon_lotus", Blocks.f_50440_));
        assertFalse(survivesOn(host, "moon_lotus", Blocks.f_50069_), "stone is no soil");
        assertTrue(survivesOn(host, "glass_sedge", LingjieContent.block("glazestone")));
        // Glazestone accepts glass sedge but refuses cinnabar bud, and cinnabar stone in turn
        // refuses moon lotus. Each stone therefore serves only its own herb.
        assertFalse(survivesOn(host, "cinnabar_bud", LingjieContent.block("glazestone")), "the glazestone is glass sedge's alone");
        assertTrue(survivesOn(host, "cinnabar_bud", LingjieContent.block("cinnabar_stone")));
        assertFalse(survivesOn(host, "moon_lotus", LingjieContent.block("cinnabar_stone")));
    }
}
