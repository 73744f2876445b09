// Stand-in for Minecraft's FenceBlock: a fence post whose states connect toward the four sides.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class FenceBlock extends Block {
    /** NORTH */
    public static final BooleanProperty f_52309_ = BooleanProperty.m_61465_("north");
    /** EAST */
    public static final BooleanProperty f_52310_ = BooleanProperty.m_61465_("east");
    /** SOUTH */
    public static final BooleanProperty f_52311_ = BooleanProperty.m_61465_("south");
    /** WEST */
    public static final BooleanProperty f_52312_ = BooleanProperty.m_61465_("west");

    public FenceBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(m_49966_().m_61124_(f_52309_, false).m_61124_(f_52310_, false).m_61124_(f_52311_, false)
                .m_61124_(f_52312_, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // Unlike Minecraft's fence, this stub has no waterlogged property and never sets its four
        // side flags from neighbours.
        builder.m_61104_(f_52309_, f_52310_, f_52311_, f_52312_);
    }
}
