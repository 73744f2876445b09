// Stand-in for Minecraft's AbstractFurnaceBlock: the shared base of furnaces, facing a way and lit while burning.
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
 * Placement gives the default state here, unlike Minecraft's furnace, which faces the placing
 * player, and breaking it here drops none of its contents, which Minecraft's does.
 */
public abstract class AbstractFurnaceBlock extends BaseEntityBlock {
    /** FACING */
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.f_54117_;
    /** LIT: burning */
    public static final BooleanProperty f_48684_ = net.minecraft.world.level.block.state.properties.BlockStateProperties.f_61443_;

    protected AbstractFurnaceBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        super.m_7926_(builder);
        builder.m_61104_(FACING, f_48684_);
    }

    /** openContainer: the player opens the furnace's menu */
    protected abstract void m_7137_(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos,
            net.minecraft.world.entity.player.Player player);

    /** use: on the server the furnace's menu opens */
    @Override
    public net.minecraft.world.InteractionResult m_6227_(BlockState state, net.minecraft.world.level.Level level,
            net.minecraft.core.BlockPos pos, net.minecraft.world.entity.player.Player player,
            net.minecraft.world.InteractionHand hand, net.minecraft.world.phys.BlockHitResult hit) {
        if (level.m_5776_()) return net.minecraft.world.InteractionResult.SUCCESS;
        m_7137_(level, pos, player);
        return net.minecraft.world.InteractionResult.CONSUME;
    }
}
