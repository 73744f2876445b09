// Stand-in for Minecraft's SnowyDirtBlock: grass, podzol or mycelium, which shows snow when snow lies on it.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class SnowyDirtBlock extends Block {
    /** SNOWY */
    public static final BooleanProperty f_56637_ = BooleanProperty.m_61465_("snowy");

    public SnowyDirtBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        super.m_7926_(builder);
        // Unlike Minecraft's, this stub never sets snowy from the block above.
        builder.m_61104_(f_56637_);
    }
}
