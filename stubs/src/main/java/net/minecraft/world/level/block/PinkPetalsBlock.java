// Stand-in for Minecraft's PinkPetalsBlock: a carpet of 1 to 4 petals facing one horizontal way.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * Minecraft's pink petals is a bush that bone meal adds to; here it is a plain block.
 */
public class PinkPetalsBlock extends Block {
    /** FACING */
    public static final DirectionProperty f_271347_ = DirectionProperty.m_156003_("facing",
            Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST);
    /** AMOUNT */
    public static final IntegerProperty f_271373_ = IntegerProperty.m_61631_("flower_amount", 1, 4);

    public PinkPetalsBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_271347_, f_271373_);
    }
}
