// Stand-in for Minecraft's DoorBlock: a two-block-tall door (the mod only tells it apart from other blocks).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class DoorBlock extends Block {
    /** FACING: the way the door faces */
    public static final net.minecraft.world.level.block.state.properties.DirectionProperty f_52726_ =
            net.minecraft.world.level.block.state.properties.DirectionProperty.m_156003_("facing",
                    net.minecraft.core.Direction.NORTH, net.minecraft.core.Direction.SOUTH, net.minecraft.core.Direction.WEST, net.minecraft.core.Direction.EAST);
    /** HALF: the lower or upper block of the door */
    public static final net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.world.level.block.state.properties.DoubleBlockHalf> f_52730_ =
            net.minecraft.world.level.block.state.properties.BlockStateProperties.f_61401_;

    public DoorBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void m_7926_(net.minecraft.world.level.block.state.StateDefinition.Builder<Block, net.minecraft.world.level.block.state.BlockState> builder) {
        builder.m_61104_(f_52726_, f_52730_);
    }
}
