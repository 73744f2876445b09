// Stand-in for Minecraft's NoiseColumn: one column of block states a generator reports for probing, from minY up.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class NoiseColumn {
    private final int minY;
    private final BlockState[] column;

    public NoiseColumn(int minY, BlockState[] column) {
        this.minY = minY;
        this.column = column;
    }

    /** getBlock(y): the state at that height (air outside the column) */
    public BlockState m_183556_(int y) {
        int index = y - minY;
        return index < 0 || index >= column.length ? Blocks.f_50016_.m_49966_() : column[index];
    }

    /** getBlockState(pos) (column lookups go by y only) */
    public BlockState m_8055_(BlockPos pos) {
        return m_183556_(pos.m_123342_());
    }
}
