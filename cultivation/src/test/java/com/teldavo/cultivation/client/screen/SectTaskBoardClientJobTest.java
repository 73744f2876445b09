/*
 * Sets up a sect with the player as an outer disciple and one system purchase task, then places
 * the task board from the hand and opens the sect screen by clicking it. After each press the
 * screen is dumped as text: accepting must show the abandon button, and abandoning must bring
 * accept back. The task is then accepted again, the iron it asks for is given, the board is
 * refreshed, and delivery must leave no iron in any inventory slot. Cleanup removes the
 * membership, restores position and yaw, and clears the support block and the board's six cells.
 */
package com.teldavo.cultivation.client.screen;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.block.SectTaskBoardBlock;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.registry.ModBlocks;
import host.Launcher;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** A sect member opens the sect's task board and accepts, abandons, takes again and delivers a task from its screen. */
class SectTaskBoardClientJobTest {
    @Test
    void aTaskIsAcceptedAbandonedAndDeliveredFromTheBoard() {
        Launcher host = TestHost.get();
        BlockPos anchor = new BlockPos(12_600, 70, 600);
        // The loaded span runs from −16 to +16 on x and z around the anchor, covering the support
        // block and every board cell.
        TestHost.keepLoaded(host.level, anchor.m_7918_(-16, 0, -16), anchor.m_7918_(16, 0, 16));
        // The launcher cannot raise a sect (the settlement feature places nothing): the sect, the player's place in it
        // and one open task are set here.
        SectSavedData sects = SectSavedData.get(host.level);
        // The sect is made directly, since the launcher's settlement feature places nothing; the
        // task below asks for one of Items.f_42416_, the iron given later.
        SectSavedData.SectRecord sect = sects.createIsolatedGeneratedSectForGameTest(host.level, 14034L, anchor, false, 32);
        sects.joinPlayer(host.player, sect.id, SectRole.OUTER_DISCIPLE);
        sects.addSystemPurchaseTaskForGameTest(sect.id, Items.f_42416_, 1, host.level.m_46467_());
        double x = host.player.m_20185_(), y = host.player.m_20186_(), z = host.player.m_20189_();
        float yaw = host.player.m_146908_();
        // Any open screen is closed first, so the screen asserted after the board click can only
        // come from that click.
        host.run("close");
        try {
            // The coordinates put the player at the anchor's block centre on x and 2.5 blocks
            // toward negative z, the north side, matching Direction.NORTH used for the cells.
            host.player.m_6021_(anchor.m_123341_() + 0.5, anchor.m_123342_(), anchor.m_123343_() - 2.5);
            // The yaw saved above is given back in the finally block after this 0.0F.
            host.player.m_146922_(0.0F);
            // The board is set down from the hand on a block, facing back north to the player, and raises its six cells.
            host.run("/setblock " + anchor.m_123341_() + " " + (anchor.m_123342_() - 1) + " " + anchor.m_123343_() + " minecraft:nether_bricks");
            host.run("hold teldavo_cultivation:sect_task_board");
            // The click lands on the nether bricks one block under the anchor, so the board is
            // placed at the anchor itself.
            host.run("click " + anchor.m_123341_() + " " + (anchor.m_123342_() - 1) + " " + anchor.m_123343_());
            // Column 2, row 1 is the far corner of the 3 × 2 cells cleared in finally, so finding
            // the board there shows it spread beyond the clicked block.
            assertTrue(host.level.m_8055_(SectTaskBoardBlock.cell(anchor, Direction.NORTH, 2, 1)).m_60713_(ModBlocks.SECT_TASK_BOARD.get()), TestHost.output());
            // This second click, on the anchor where the board now stands, is what opens the
            // screen.
            host.run("click " + anchor.m_123341_() + " " + anchor.m_123342_() + " " + anchor.m_123343_());
            host.run("tick 1");
            assertInstanceOf(SectScreen.class, Minecraft.m_91087_().f_91080_, TestHost.output());
            host.run("press screen.teldavo_cultivation.sect.board.accept");
            host.run("tick 1");
            host.run("screen");
            String accepted = TestHost.output();
            // The dump is read once into a variable, so the same text is both checked and shown in
            // the failure message.
            assertTrue(accepted.contains("button screen.teldavo_cultivation.sect.board.abandon"), accepted);
            host.run("press screen.teldavo_cultivation.sect.board.abandon");
            host.run("tick 1");
            host.run("screen");
            String abandoned = TestHost.output();
            assertTrue(abandoned.contains("button screen.teldavo_cultivation.sect.board.accept"), abandoned);

            // Taken again, with the iron it asks for in hand, it is delivered.
            host.run("press screen.teldavo_cultivation.sect.board.accept");
            host.run("/give Dev minecraft:iron_ingot 1");
            host.run("tick 1");
            // Refresh is pressed after the given iron has had a tick to arrive, and before
            // delivery.
            host.run("press screen.teldavo_cultivation.sect.board.refresh");
            host.run("tick 1");
            host.run("press screen.teldavo_cultivation.sect.board.deliver");
            host.run("tick 1");
            // Every inventory slot is checked, so iron left in any one of them fails the job.
            for (int i = 0; i < host.player.m_150109_().m_6643_(); i++) {
                assertFalse(host.player.m_150109_().m_8020_(i).m_150930_(Items.f_42416_), "the iron went to the task: " + TestHost.output());
            }
        } finally {
            host.run("close");
            sects.removeMember(host.player.m_20148_());
            host.player.m_6021_(x, y, z);
            host.player.m_146922_(yaw);
            host.level.m_7731_(anchor.m_7495_(), Blocks.f_50016_.m_49966_(), 3);
            // The two loops visit columns 0 to 2 and rows 0 to 1, the six cells the board raised.
            for (int column = 0; column < 3; column++) {
                for (int row = 0; row < 2; row++) {
                    host.level.m_7731_(SectTaskBoardBlock.cell(anchor, Direction.NORTH, column, row), Blocks.f_50016_.m_49966_(), 3);
                }
            }
        }
    }
}
