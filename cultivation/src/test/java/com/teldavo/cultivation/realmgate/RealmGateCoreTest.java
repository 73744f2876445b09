/*
 * Builds a realm gate at the same position in the host level and in the nether and binds them with
 * two stones of one random pair, sides 0 and 1. It checks that building needs ground below the
 * base, that the first gate waits with status 4 until its peer claims the other side, that both
 * then turn active with status 3 and each targets the other's address, and that breaking a frame
 * block closes the first gate with status 1. After both areas are cleared, the index must no
 * longer hold side 0 of the pair.
 */
package com.teldavo.cultivation.realmgate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import host.Launcher;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class RealmGateCoreTest {
    /**
     * Makes a gate stone tagged with the pair id and the side it binds.
     */
    private static ItemStack stone(UUID pair, int side) {
        ItemStack stone = new ItemStack(RealmGateContent.STONE.get());
        stone.m_41784_().m_128362_("RealmPair", pair);
        stone.m_41784_().m_128405_("RealmSide", side);
        return stone;
    }

    /**
     * Clears a box from (-5,-1,-3) to (5,9,3) around pos, which includes the ground layer placed
     * at y-1.
     */
    private static void clear(ServerLevel level, BlockPos pos) {
        for (BlockPos p : BlockPos.m_121940_(pos.m_7918_(-5, -1, -3), pos.m_7918_(5, 9, 3))) {
            // The box iterator hands out one reused mutable position, so each is made immutable
            // before use.
            level.m_7731_(p.m_7949_(), Blocks.f_50016_.m_49966_(), 3);
        }
    }

    @Test
    void twoGatesHoldingTheSidesOfABoundPairOpenOntoEachOther() {
        Launcher host = TestHost.get();
        ServerLevel nether = host.server.m_129880_(Level.f_46429_);
        BlockPos pos = new BlockPos(17600, 65, 20);
        UUID pair = UUID.randomUUID();
        RealmGateCore a = null, b = null;
        // Both levels keep the area loaded so the gate in the other dimension can be reached.
        TestHost.keepLoaded(host.level, pos, pos);
        TestHost.keepLoaded(nether, pos, pos);
        try {
            // Checked before any ground is placed.
            assertFalse(RealmGateShape.canBuild(host.level, pos, Direction.NORTH), "a gate needs sturdy ground under its base");
            // Fills a 9 by 3 layer one block below pos as the gate's ground.
            for (BlockPos p : BlockPos.m_121940_(pos.m_7918_(-4, -1, -1), pos.m_7918_(4, -1, 1))) {
                host.level.m_7731_(p.m_7949_(), Blocks.f_50069_.m_49966_(), 3);
            }
            assertTrue(RealmGateShape.canBuild(host.level, pos, Direction.NORTH));
            a = RealmGateShape.build(host.level, pos, Direction.NORTH, false);
            b = RealmGateShape.build(nether, pos, Direction.NORTH, false);
            assertTrue(RealmGateShape.complete(host.level, pos, Direction.NORTH));

            a.inventory.m_6836_(0, stone(pair, 0));
            a.toggle(host.player);
            assertEquals(4, a.status, "side 0 is claimed and waits for its peer");
            assertFalse(a.active);
            b.inventory.m_6836_(0, stone(pair, 1));
            b.toggle(host.player);
            assertTrue(b.active);
            // The first gate is expected to turn active only after this call, once its peer has
            // claimed side 1.
            a.recheck();
            assertTrue(a.active);
            assertEquals(3, a.status);
            assertEquals(b.address(), a.target());
            assertEquals(a.address(), b.target());
            assertTrue(host.level.m_8055_(pos).m_61143_(RealmGateBlock.ACTIVE));

            host.level.m_7731_(RealmGateShape.at(pos, Direction.NORTH, 3, 3, 0), Blocks.f_50016_.m_49966_(), 3);
            a.recheck();
            assertFalse(a.active, "a broken frame closes the gate");
            assertEquals(1, a.status);
        } finally {
            // Only gates that were actually built get their inventories emptied, before their
            // blocks are cleared.
            if (a != null) a.inventory.m_6211_();
            if (b != null) b.inventory.m_6211_();
            clear(host.level, pos);
            clear(nether, pos);
        }
        // Checked after the finally block, once the gates' blocks are gone, and reached only if
        // the body passed.
        assertEquals(null, RealmGateIndex.get(host.server).peer(pair, 0), "removed gates release their claims");
    }
}
