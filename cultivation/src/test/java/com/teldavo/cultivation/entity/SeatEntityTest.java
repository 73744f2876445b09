/*
 * Checks the seat entity that a rider sits on at a cushion block. One test mounts a rider, checks
 * its height on the cushion, then replaces the cushion with air and expects the seat to go and the
 * rider to be set down. The other test shows that a seat with no rider removes itself on its first
 * tick. Each test uses its own block position, 12010 and 12012 on x, so the two never share a
 * cushion.
 */
package com.teldavo.cultivation.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class SeatEntityTest {
    @Test
    void aSeatHoldsItsRiderOnTheCushionAndGoesWhenTheCushionDoes() {
        Launcher host = TestHost.get();
        BlockPos pos = new BlockPos(12010, 70, 30);
        host.level.m_7731_(pos, ModBlocks.CUSHION.get().m_49966_(), 3);
        // The seat is created for this cushion position, and seat.cushionPosition() later reports
        // the same position back.
        SeatEntity seat = new SeatEntity(host.level, pos);
        Entity rider = ModEntities.XUAN_GUI.get().m_20615_(host.level);
        try {
            // The rider starts one block above the cushion, centred on the block.
            rider.m_6034_(pos.m_123341_() + 0.5D, pos.m_123342_() + 1, pos.m_123343_() + 0.5D);
            host.level.m_7967_(seat);
            host.level.m_7967_(rider);
            assertTrue(rider.m_7998_(seat, true));
            assertEquals(pos, seat.cushionPosition());
            // One tick lets the seat run its own check once while the cushion is still in place.
            host.tick(1);
            assertFalse(seat.m_213877_());
            assertSame(seat, rider.m_20202_());
            // The rider sits 0.125 above the cushion block's base, for example 70.125 for a
            // cushion at y 70.
            assertEquals(pos.m_123342_() + 0.125D, rider.m_20186_(), 1.0E-6);

            // Taking the cushion away is what should end the seat on the next tick.
            host.level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
            host.tick(1);
            assertTrue(seat.m_213877_());
            assertNull(rider.m_20202_());
        } finally {
            // Cleanup runs even if an assertion failed: both entities are removed and the cushion
            // position is set back to air.
            seat.m_146870_();
            rider.m_146870_();
            host.level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
            host.tick(1);
        }
    }

    @Test
    void anEmptySeatRemovesItself() {
        Launcher host = TestHost.get();
        BlockPos pos = new BlockPos(12012, 70, 30);
        host.level.m_7731_(pos, ModBlocks.CUSHION.get().m_49966_(), 3);
        SeatEntity seat = new SeatEntity(host.level, pos);
        try {
            host.level.m_7967_(seat);
            host.tick(1);
            assertTrue(seat.m_213877_());
        } finally {
            seat.m_146870_();
            host.level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        }
    }
}
