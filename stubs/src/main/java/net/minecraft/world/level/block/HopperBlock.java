// Stand-in for Minecraft's HopperBlock: a hopper, its spout facing down or to a side.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class HopperBlock extends Block implements EntityBlock {
    /** FACING: where the spout points (down or a horizontal way) */
    public static final DirectionProperty f_54021_ = DirectionProperty.m_156003_("facing", Direction.DOWN, Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST);

    public HopperBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        super.m_7926_(builder);
        builder.m_61104_(f_54021_);
    }

    /** newBlockEntity: the hopper's slots */
    @Override
    public net.minecraft.world.level.block.entity.BlockEntity m_142194_(net.minecraft.core.BlockPos pos, BlockState state) {
        return new net.minecraft.world.level.block.entity.HopperBlockEntity(pos, state);
    }

    /** rotate: a side spout turns with the rotation */
    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        return state.m_61124_(f_54021_, rotation.m_55954_(state.m_61143_(f_54021_)));
    }
}
