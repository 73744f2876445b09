// Stand-in for Minecraft's TallGrassBlock: short grass or fern, which bone meal turns tall.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class TallGrassBlock extends BushBlock implements BonemealableBlock {
    public TallGrassBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** isValidBonemealTarget: when there is room above. */
    @Override
    public boolean m_7370_(LevelReader level, BlockPos pos, BlockState state, boolean client) {
        return level.m_46859_(pos.m_7494_());
    }
}
