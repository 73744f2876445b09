// Stand-in for Minecraft's BaseFireBlock: fire, and where fire may be lit.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BaseFireBlock extends Block {
    protected BaseFireBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** getState: the fire state to light at the position (the stand-in lights the one fire block, f_50083_). */
    public static BlockState m_49245_(BlockGetter level, BlockPos pos) {
        return Blocks.f_50083_.m_49966_();
    }

    /** canBePlacedAt: fire may be lit in an empty space with solid ground below. */
    public static boolean m_49255_(Level level, BlockPos pos, Direction direction) {
        if (!level.m_8055_(pos).m_60795_()) return false;
        BlockPos below = pos.m_7495_();
        return level.m_8055_(below).m_60783_(level, below, Direction.UP);
    }
}
