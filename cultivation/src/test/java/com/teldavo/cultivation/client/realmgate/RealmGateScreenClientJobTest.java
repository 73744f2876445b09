/*
 * Builds a realm gate at x 17800 with /setblock, with the frame cells placed facing north around
 * the core, then uses it as a player would. The test opens the core's screen, moves a world origin
 * item in with two slot clicks, presses the enable button and ticks once before reading the core.
 * The finally block closes the screen, returns the player and sets air over a box around the gate.
 */
package com.teldavo.cultivation.client.realmgate;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.realmgate.RealmGateCore;
import com.teldavo.cultivation.realmgate.RealmGateShape;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** A realm gate built with /setblock and keyed with a world origin through its screen's slots is enabled by its button. */
class RealmGateScreenClientJobTest {
    @Test
    void theEnableButtonOpensAKeyedGate() {
        Launcher host = TestHost.get();
        BlockPos pos = new BlockPos(17_800, 65, 20);
        double x = host.player.m_20185_(), y = host.player.m_20186_(), z = host.player.m_20189_();
        try {
            for (RealmGateShape.Cell cell : RealmGateShape.FRAME) {
                BlockPos at = RealmGateShape.at(pos, Direction.NORTH, cell.x(), cell.y(), cell.z());
                host.run("/setblock " + at.m_123341_() + " " + at.m_123342_() + " " + at.m_123343_() + " teldavo_cultivation:realm_gate_frame");
            }
            host.run("/setblock 17800 65 20 teldavo_cultivation:realm_gate_core");
            host.player.m_6021_(17_800.5, 65, 23.5);
            host.run("close");
            // The inventory is emptied so the given item is the only one the slot clicks can pick
            // up.
            host.player.m_150109_().m_6211_();
            host.run("/give Dev teldavo_cultivation:world_origin_lingjie 1");
            host.run("click 17800 65 20");
            host.run("slot 28");
            host.run("slot 0");
            host.run("press realm_gate.teldavo_cultivation.enable");
            host.run("tick 1");
            RealmGateCore core = (RealmGateCore) host.level.m_7702_(pos);
            assertTrue(core.enabled && core.active, TestHost.output());
        } finally {
            host.run("close");
            host.player.m_6021_(x, y, z);
            // The iterated position is reused, so each is copied with m_7949_ before it is handed
            // to the level.
            for (BlockPos p : BlockPos.m_121940_(pos.m_7918_(-5, -1, -3), pos.m_7918_(5, 9, 3))) {
                host.level.m_7731_(p.m_7949_(), Blocks.f_50016_.m_49966_(), 3);
            }
        }
    }
}
