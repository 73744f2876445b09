// Stand-in for Minecraft's LanternBlock: a lantern standing or hanging.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class LanternBlock extends Block {
    /** HANGING: hangs from the block above */
    public static final BooleanProperty f_153459_ = net.minecraft.world.level.block.state.properties.BlockStateProperties.f_61435_;

    public LanternBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        super.m_7926_(builder);
        // Minecraft's lantern also registers a waterlogged property; this stub registers hanging
        // alone.
        builder.m_61104_(f_153459_);
    }
}
