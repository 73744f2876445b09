// Stand-in for Minecraft's TrapDoorBlock: a trapdoor, open or shut, in the lower or upper half of its block.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class TrapDoorBlock extends HorizontalDirectionalBlock {
    /** OPEN */
    public static final BooleanProperty f_57514_ = BooleanProperty.m_61465_("open");
    /** HALF: the half of the block the trapdoor lies in */
    public static final EnumProperty<net.minecraft.world.level.block.state.properties.Half> f_57515_ =
            EnumProperty.m_61587_("half", net.minecraft.world.level.block.state.properties.Half.class);

    public TrapDoorBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        super.m_7926_(builder);
        builder.m_61104_(f_54117_, f_57514_, f_57515_);
    }
}
