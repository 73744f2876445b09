/*
 * Places a trebuchet the way a player would and has its owner man it. The test checks
 * SiegeStructure.canPlace, writes the state at pos, and calls the block's placement hook with the
 * player as placer. It then checks that the base cell's shape is not empty, moves the player 3.5
 * blocks along z, calls SiegeBlock.interact, and expects the player riding a SiegeSeatEntity
 * placed at machine.station().
 */
package com.teldavo.cultivation.siege;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** A trebuchet placed by its owner stands on its base cell, and its owner mans it at the operator's station. */
class SiegeStationTest {
    @Test
    void aPlacedTrebuchetHasItsBaseAndItsOwnerMansItAtTheStation() {
        Launcher host = TestHost.get();
        BlockPos pos = new BlockPos(17900, 70, 20);
        TestHost.keepLoaded(host.level, pos, pos);
        Vec3 home = host.player.m_20182_();
        BlockState state = SiegeContent.BLOCKS.get(SiegeKind.TREBUCHET.blockId(0)).get().m_49966_();
        try {
            // canPlace is checked before anything is written, so a refusal fails the test with
            // nothing left to clean up.
            assertTrue(SiegeStructure.canPlace(host.level, pos, state, host.player));
            host.level.m_7731_(pos, state, 3);
            // The placement hook runs after the state is written, with the player and an empty
            // stack.
            state.m_60734_().m_6402_(host.level, pos, state, host.player, net.minecraft.world.item.ItemStack.f_41583_);
            assertFalse(SiegeStructure.shape(state, BlockPos.f_121853_).m_83281_(), "the base cell collides");
            SiegeBlockEntity machine = (SiegeBlockEntity) host.level.m_7702_(pos);
            host.player.m_6034_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 3.5D);
            SiegeBlock.interact(host.level, pos, host.player);
            assertInstanceOf(SiegeSeatEntity.class, host.player.m_20202_(), "the owner sits at the station");
            // The seat must sit within 1.0E-6 of the station that the block entity reports.
            assertTrue(host.player.m_20202_().m_20182_().m_82554_(machine.station()) < 1.0E-6);
        } finally {
            // Cleanup ends the ride and restores the player's position before overwriting pos,
            // then ticks once so the change to pos is processed before the next test.
            host.player.m_8127_();
            host.player.m_6034_(home.f_82479_, home.f_82480_, home.f_82481_);
            host.level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
            host.tick(1);
        }
    }
}
