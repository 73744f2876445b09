// Stand-in for Minecraft's SimpleWaterloggedBlock: a block that may hold a water source in its space.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

public interface SimpleWaterloggedBlock {
    /** canPlaceLiquid: water may go into a state that is not yet waterlogged. */
    default boolean m_6044_(BlockGetter level, BlockPos pos, BlockState state, Fluid fluid) {
        return fluid == Fluids.f_76193_ && state.m_61138_(BlockStateProperties.f_61362_)
                && !state.m_61143_(BlockStateProperties.f_61362_);
    }
}
