/*
 * Checks that the deposit lookup picks the stone within 16 blocks of a query point, and that a
 * strike charges it for exactly 20 ticks. Two deposits are set 20 blocks apart along z. Queries
 * offset from the nearer one cover the in-range and out-of-range cases. A strike then sets
 * CHARGED, which stays set through 19 ticks and is gone after the 20th. The finally block resets
 * both positions so later tests on the shared host start clean.
 */
package com.teldavo.cultivation.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.TribulationStoneRules;
import com.teldavo.cultivation.registry.ModBlocks;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** A tribulation stone deposit within 16 blocks draws the bolt, holds the charge for 20 ticks, then cools. */
class TribulationStoneDepositBlockTest {
    @Test
    void theNearestDepositInRangeTakesTheStrikeAndCoolsAfterTwentyTicks() {
        Launcher host = TestHost.get();
        BlockPos stone = new BlockPos(10_900, 70, 100);
        // The second deposit is 20 blocks further along z, so the query at offset (3, 0, 3) is 17
        // along z from it and the nearer stone must be the one returned.
        BlockPos far = new BlockPos(10_900, 70, 120);
        host.level.m_7731_(stone, ModBlocks.TRIBULATION_STONE_DEPOSIT.get().m_49966_(), 3);
        host.level.m_7731_(far, ModBlocks.TRIBULATION_STONE_DEPOSIT.get().m_49966_(), 3);
        try {
            assertEquals(stone, TribulationStoneRules.nearby(host.level, stone.m_7918_(3, 0, 3)));
            // An offset of 17 along x is one past the 16-block reach, and the other deposit is
            // farther still, so no deposit answers.
            assertNull(TribulationStoneRules.nearby(host.level, stone.m_7918_(-17, 0, 0)), "beyond 16 blocks");

            TribulationStoneDepositBlock.receiveStrike(host.level, stone);
            assertTrue(host.level.m_8055_(stone).m_61143_(TribulationStoneDepositBlock.CHARGED));
            // After 19 ticks the charge still holds; one more tick must clear it, which fixes the
            // hold at exactly 20 ticks.
            host.tick(19);
            assertTrue(host.level.m_8055_(stone).m_61143_(TribulationStoneDepositBlock.CHARGED));
            host.tick(1);
            assertFalse(host.level.m_8055_(stone).m_61143_(TribulationStoneDepositBlock.CHARGED));

            // A position with no deposit: a strike there must leave it as it was rather than
            // create a charged stone.
            BlockPos plain = stone.m_7494_();
            TribulationStoneDepositBlock.receiveStrike(host.level, plain);
            assertTrue(host.level.m_8055_(plain).m_60795_(), "no deposit there, nothing changes");
        } finally {
            host.level.m_7731_(stone, Blocks.f_50016_.m_49966_(), 3);
            host.level.m_7731_(far, Blocks.f_50016_.m_49966_(), 3);
        }
    }
}
