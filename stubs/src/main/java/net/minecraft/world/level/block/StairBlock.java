// Stand-in for Minecraft's StairBlock: a stair block, its states facing one of the four horizontal ways.
package net.minecraft.world.level.block;

import java.util.function.Supplier;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

public class StairBlock extends Block {
    /** FACING */
    public static final DirectionProperty f_56841_ = HorizontalDirectionalBlock.f_54117_;

    /** HALF */
    public static final net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.world.level.block.state.properties.Half> f_56842_ =
            net.minecraft.world.level.block.state.properties.EnumProperty.m_61587_("half", net.minecraft.world.level.block.state.properties.Half.class);

    /** SHAPE: how the stair bends to meet its neighbours */
    public static final net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.world.level.block.state.properties.StairsShape> f_56843_ =
            net.minecraft.world.level.block.state.properties.EnumProperty.m_61587_("shape", net.minecraft.world.level.block.state.properties.StairsShape.class);

    private final Supplier<BlockState> baseState;

    public StairBlock(Supplier<BlockState> baseState, BlockBehaviour.Properties properties) {
        super(properties);
        this.baseState = baseState;
        m_49959_(m_49966_().m_61124_(f_56842_, net.minecraft.world.level.block.state.properties.Half.BOTTOM));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // Minecraft's stair also registers waterlogged and works out shape from its neighbours;
        // this stub registers only these three and never sets shape.
        builder.m_61104_(f_56841_, f_56842_, f_56843_);
    }

    /** rotate: the stair turns its facing with the rotation */
    @Override
    public BlockState m_6843_(BlockState state, net.minecraft.world.level.block.Rotation rotation) {
        return state.m_61124_(f_56841_, rotation.m_55954_(state.m_61143_(f_56841_)));
    }
}
