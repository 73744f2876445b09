/*
 * Places a demon tower gate at a remote spot, has the player use it, and expects the invalid-gate
 * reply in the captured output. It then sends a tower action carrying a random nonce and expects
 * neither a pending entry for the player nor any tower message. The finally block returns the
 * player to the starting position and removes the gate.
 */
package com.teldavo.cultivation.network;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.tower.TowerRuntime;
import com.teldavo.cultivation.registry.ModBlocks;
import host.Launcher;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The demon tower gate: only the gate of a tower answers with the tower prompt, and an action needs that prompt's nonce. */
class TowerActionPacketTest {
    @Test
    void aGateOutsideATowerIsRefusedAndAnActionWithoutAnOpenPromptDoesNothing() {
        Launcher host = TestHost.get();
        // The test depends on no tower standing at this far-off spot.
        BlockPos gate = new BlockPos(38400, 64, 400);
        // Kept so the finally block can move the player back.
        Vec3 home = host.player.m_20182_();
        try {
            BlockState state = ModBlocks.DEMON_TOWER_GATE.get().m_49966_();
            host.level.m_7731_(gate, state, 3);
            // The player is put 2.5 blocks along x from the gate position, beside the block rather
            // than inside it.
            host.player.m_6021_(gate.m_123341_() + 2.5, 64, gate.m_123343_() + 0.5);
            // The result is dropped: this call only empties the captured output, so the next check
            // sees just what using the gate prints.
            TestHost.output();
            // The block's interaction is called directly, as a main-hand click on the gate's upper
            // face.
            state.m_60734_().m_6227_(state, host.level, gate, host.player, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.m_82512_(gate), Direction.UP, gate, false));
            assertTrue(TestHost.output().contains("tower.teldavo_cultivation.invalid_gate"), "a gate no tower stands on is refused");

            // The random UUID matches no prompt the server ever issued, so the action has no nonce
            // to match.
            ModNetwork.CHANNEL.sendToServer(new TowerActionPacket(UUID.randomUUID(), "enter"));
            assertFalse(TowerRuntime.pending(host.player.m_20148_()), "no prompt, no entry");
            // The earlier read already took the invalid-gate reply, so any tower key found here
            // would have come from the action packet.
            assertFalse(TestHost.output().contains("tower.teldavo_cultivation."), "and no answer");
        } finally {
            host.player.m_6021_(home.f_82479_, home.f_82480_, home.f_82481_);
            host.level.m_7731_(gate, Blocks.f_50016_.m_49966_(), 3);
        }
    }
}
