/*
 * Places the task board at an anchor facing north and runs its placement hook. It checks that all
 * six cells of the 3 by 2 grid hold the board block, share the anchor's boardId and map back to
 * the anchor. Removing cell (2, 1) and ticking three times must then empty every cell. Finally it
 * discards entities near the anchor, such as a dropped board, and clears all six cells.
 */
package com.teldavo.cultivation.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.registry.ModBlocks;
import host.Launcher;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.Test;

/** The sect task board stands as one 3 x 2 board: placing it raises all six cells, breaking one takes the board down. */
class SectTaskBoardBlockTest {
    @Test
    void placingRaisesSixCellsOfOneBoardAndBreakingOneRemovesTheRest() {
        Launcher host = TestHost.get();
        BlockPos anchor = new BlockPos(11_800, 70, 100);
        BlockState state = ModBlocks.SECT_TASK_BOARD.get().m_49966_().m_61124_(SectTaskBoardBlock.FACING, Direction.NORTH);
        try {
            host.level.m_7731_(anchor, state, 3);
            state.m_60734_().m_6402_(host.level, anchor, state, host.player, new ItemStack(ModBlocks.SECT_TASK_BOARD.get()));
            // The anchor's board id, which every raised cell must share.
            UUID id = ((SectTaskBoardBlockEntity) host.level.m_7702_(anchor)).boardId;
            for (int column = 0; column < 3; column++) {
                for (int row = 0; row < 2; row++) {
                    // Walks column 0 to 2 and row 0 to 1, six cells in all, using the same cell
                    // helper the block uses.
                    BlockPos cell = SectTaskBoardBlock.cell(anchor, Direction.NORTH, column, row);
                    assertTrue(host.level.m_8055_(cell).m_60713_(ModBlocks.SECT_TASK_BOARD.get()), column + "," + row);
                    assertEquals(id, ((SectTaskBoardBlockEntity) host.level.m_7702_(cell)).boardId);
                    // anchor() gets the anchor back from any cell's position and state, the
                    // inverse of cell().
                    assertEquals(anchor, SectTaskBoardBlock.anchor(cell, host.level.m_8055_(cell)));
                }
            }
            // Removes column 2, row 1, a corner of the grid.
            host.level.m_7731_(SectTaskBoardBlock.cell(anchor, Direction.NORTH, 2, 1), Blocks.f_50016_.m_49966_(), 3);
            // Three host ticks give the remaining cells time to react before the check.
            host.tick(3);
            for (int column = 0; column < 3; column++) {
                for (int row = 0; row < 2; row++) {
                    assertTrue(host.level.m_8055_(SectTaskBoardBlock.cell(anchor, Direction.NORTH, column, row)).m_60795_(), column + "," + row);
                }
            }
        } finally {
            // The dropped board, if any, goes too.
            host.level.entities().stream().filter(e -> e.m_20182_().m_82557_(net.minecraft.world.phys.Vec3.m_82512_(anchor)) < 64)
                    .toList().forEach(net.minecraft.world.entity.Entity::m_146870_);
            // All six cells are cleared whether or not the board came down.
            for (int column = 0; column < 3; column++) {
                for (int row = 0; row < 2; row++) {
                    host.level.m_7731_(SectTaskBoardBlock.cell(anchor, Direction.NORTH, column, row), Blocks.f_50016_.m_49966_(), 3);
                }
            }
        }
    }
}
