// Stand-in for Minecraft's BushBlock: a plant that stays only on ground it may be placed on.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class BushBlock extends Block implements net.minecraftforge.common.IPlantable {
    public BushBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** mayPlaceOn: whether the block below is ground this plant grows on (for a plain bush, the two soils f_50440_ and f_50493_). */
    protected boolean m_6266_(BlockState state, BlockGetter level, BlockPos pos) {
        return state.m_60713_(Blocks.f_50440_) || state.m_60713_(Blocks.f_50493_);
    }

    /** canSurvive: only on ground it may be placed on. */
    @Override
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        BlockPos below = pos.m_7495_();
        return m_6266_(level.m_8055_(below), level, below);
    }

    /** Forge: the plant's state at the position (this block's default state when another block stands there). */
    @Override
    public BlockState getPlant(BlockGetter level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        return state.m_60734_() == this ? state : m_49966_();
    }
}
