// Stand-in for Minecraft's LeavesBlock: leaves with their distance to a log and whether a player placed them.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class LeavesBlock extends Block {
    /** DISTANCE: steps to the nearest log (7 = none in reach, the leaves decay). */
    public static final IntegerProperty f_54418_ = IntegerProperty.m_61631_("distance", 1, 7);
    /** PERSISTENT: placed by a player, never decays. */
    public static final BooleanProperty f_54419_ = BooleanProperty.m_61465_("persistent");

    public LeavesBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(m_49966_().m_61124_(f_54418_, 7).m_61124_(f_54419_, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_54418_, f_54419_);
    }
}
