/*
 * Uses a cushion block and checks that the player ends up riding a SeatEntity tied to the
 * cushion's position. A second use while seated returns PASS and adds no second seat. Replacing
 * the cushion with air dismounts the player and removes the seat. The finally block dismounts the
 * player, restores the cell's earlier state and moves the player back to the saved start.
 */
package com.teldavo.cultivation.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.entity.SeatEntity;
import com.teldavo.cultivation.registry.ModBlocks;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The meditation cushion: using it seats the player, and taking it away leaves nobody sitting on air. */
class CushionBlockTest {
    @Test
    void usingTheCushionSeatsThePlayerOnceAndRemovingItUnseatsThem() {
        Launcher host = TestHost.get();
        BlockPos pos = new BlockPos(19_200, 80, 100);
        BlockState before = host.level.m_8055_(pos);
        // Saved because seating moves the player.
        Vec3 start = host.player.m_20182_();
        try {
            host.level.m_7731_(pos, ModBlocks.CUSHION.get().m_49966_(), 3);
            BlockState cushion = host.level.m_8055_(pos);
            BlockHitResult hit = new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false);
            assertEquals(InteractionResult.CONSUME, cushion.m_60664_(host.level, host.player, InteractionHand.MAIN_HAND, hit));
            SeatEntity seat = assertInstanceOf(SeatEntity.class, host.player.m_20202_());
            // The seat remembers which cushion it belongs to.
            assertEquals(pos, seat.cushionPosition());
            // A second use while seated is passed on, and the count below still finds only one
            // seat within a block of the cushion.
            assertEquals(InteractionResult.PASS, cushion.m_60664_(host.level, host.player, InteractionHand.MAIN_HAND, hit), "already seated");
            assertEquals(1, host.level.m_45976_(SeatEntity.class, new AABB(pos).m_82400_(1)).size());

            // Removing the cushion must take the seat away at once; no host ticks run before the
            // checks.
            host.level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
            assertFalse(host.player.m_20159_(), "the seat goes with the cushion");
            assertTrue(host.level.m_45976_(SeatEntity.class, new AABB(pos).m_82400_(1)).isEmpty());
        } finally {
            // Dismounts even if an assertion failed while the player was seated.
            host.player.m_8127_();
            host.level.m_7731_(pos, before, 3);
            host.player.m_6034_(start.f_82479_, start.f_82480_, start.f_82481_);
        }
    }
}
