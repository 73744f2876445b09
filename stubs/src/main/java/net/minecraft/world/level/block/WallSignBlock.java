// Stand-in for Minecraft's WallSignBlock: a sign hung on a wall.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * Unlike Minecraft's, this stub does not override rotating or mirroring its facing, nor its shape
 * or support check.
 */
public class WallSignBlock extends SignBlock {
    /** FACING: the way the sign's front faces */
    public static final DirectionProperty f_58064_ = DirectionProperty.m_156003_("facing", Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST);

    public WallSignBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        super.m_7926_(builder);
        builder.m_61104_(f_58064_);
    }
}
