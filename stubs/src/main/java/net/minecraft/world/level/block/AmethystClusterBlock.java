// Stand-in for Minecraft's AmethystClusterBlock: a crystal cluster growing out of one face of a block.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

public class AmethystClusterBlock extends Block implements SimpleWaterloggedBlock {
    /** FACING: the way the cluster points (away from the block it grows on) */
    public static final DirectionProperty f_152006_ = BlockStateProperties.f_61372_;
    /** WATERLOGGED */
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.f_61362_;

    private final int height;
    private final int offset;

    public AmethystClusterBlock(int height, int offset, BlockBehaviour.Properties properties) {
        super(properties);
        this.height = height;
        this.offset = offset;
        m_49959_(m_49966_().m_61124_(f_152006_, Direction.UP).m_61124_(WATERLOGGED, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_152006_, WATERLOGGED);
    }

    /** canSurvive: the block it grows out of is sturdy on that face. */
    @Override
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        Direction facing = state.m_61143_(f_152006_);
        BlockPos support = pos.m_121945_(facing.m_122424_());
        return level.m_8055_(support).m_60783_(level, support, facing);
    }
}
