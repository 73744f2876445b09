// Stand-in for Minecraft's LeverBlock: a lever on a floor, wall or ceiling.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class LeverBlock extends HorizontalDirectionalBlock {
    /** FACE: floor, wall or ceiling */
    public static final EnumProperty<net.minecraft.world.level.block.state.properties.AttachFace> f_53179_ =
            EnumProperty.m_61587_("face", net.minecraft.world.level.block.state.properties.AttachFace.class);

    public LeverBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        super.m_7926_(builder);
        // Minecraft's lever also registers a powered property and gives a redstone signal; this
        // stub has only face and facing.
        builder.m_61104_(f_53179_, f_54117_);
    }
}
