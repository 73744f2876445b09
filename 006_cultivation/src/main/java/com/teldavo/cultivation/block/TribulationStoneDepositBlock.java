/*
 * Defines a decorative stone block with one boolean state, CHARGED. It turns on when receiveStrike
 * is called for its position and turns off on the scheduled tick that call sets up. Its irregular
 * outline is a fixed union of boxes shared by both states. In the code shown, receiveStrike is the
 * path that sets CHARGED, and m_213897_ is the path that clears it.
 */
package com.teldavo.cultivation.block;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * 被雷击后短暂带电的石料块。
 */
public final class TribulationStoneDepositBlock extends Block {
    /**
     * Starts false in the default state set by the constructor.
     */
    public static final BooleanProperty CHARGED = BooleanProperty.m_61465_("charged");
    /**
     * Boxes are in sixteenths of a block. The union is built once and returned for every state,
     * charged or not.
     */
    private static final VoxelShape SHAPE = Shapes.m_83124_(
            Block.m_49796_(8, 0, 0, 12, 9, 1),
            Block.m_49796_(3, 0, 1, 5, 4, 2),
            Block.m_49796_(6, 0, 1, 12, 9, 2),
            Block.m_49796_(1, 0, 2, 12, 3, 3),
            Block.m_49796_(1, 0, 3, 13, 3, 4),
            Block.m_49796_(2, 0, 4, 16, 4, 5),
            Block.m_49796_(0, 0, 5, 16, 8, 8),
            Block.m_49796_(1, 0, 8, 15, 8, 10),
            Block.m_49796_(2, 0, 10, 15, 4, 11),
            Block.m_49796_(2, 0, 11, 14, 4, 13),
            Block.m_49796_(4, 0, 13, 13, 3, 14),
            Block.m_49796_(7, 0, 14, 13, 6, 15),
            Block.m_49796_(9, 0, 15, 13, 6, 16),
            Block.m_49796_(1, 3, 2, 14, 4, 4),
            Block.m_49796_(3, 3, 13, 14, 4, 14),
            Block.m_49796_(3, 4, 2, 15, 5, 4),
            Block.m_49796_(3, 4, 4, 16, 5, 5),
            Block.m_49796_(2, 4, 10, 15, 5, 13),
            Block.m_49796_(3, 4, 13, 15, 5, 14),
            Block.m_49796_(2, 5, 2, 15, 6, 4),
            Block.m_49796_(2, 5, 4, 16, 8, 5),
            Block.m_49796_(2, 5, 10, 15, 6, 14),
            Block.m_49796_(2, 6, 2, 14, 8, 4),
            Block.m_49796_(2, 6, 10, 15, 8, 11),
            Block.m_49796_(2, 6, 11, 14, 8, 14),
            Block.m_49796_(1, 8, 2, 14, 9, 5),
            Block.m_49796_(0, 8, 5, 14, 9, 8),
            Block.m_49796_(1, 8, 8, 14, 9, 14),
            Block.m_49796_(1, 9, 2, 13, 10, 14),
            Block.m_49796_(2, 10, 2, 13, 11, 14),
            Block.m_49796_(4, 11, 2, 12, 12, 4),
            Block.m_49796_(3, 11, 4, 12, 13, 12),
            Block.m_49796_(4, 11, 12, 12, 12, 14),
            Block.m_49796_(6, 12, 2, 12, 13, 4),
            Block.m_49796_(6, 12, 12, 12, 13, 14),
            Block.m_49796_(9, 13, 2, 11, 14, 4),
            Block.m_49796_(4, 13, 4, 12, 14, 12),
            Block.m_49796_(9, 13, 12, 11, 14, 14),
            Block.m_49796_(4, 14, 4, 9, 15, 12),
            Block.m_49796_(5, 15, 4, 7, 16, 12)
    ).m_83296_();

    public TribulationStoneDepositBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(f_49792_.m_61090_().m_61124_(CHARGED, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(CHARGED);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    public void m_5871_(ItemStack stack, BlockGetter level, List<Component> tooltip, TooltipFlag flag) {
        // 16 and 12 are passed as fixed arguments of the translated line.
        tooltip.add(Component.m_237110_("tooltip.teldavo_cultivation.tribulation_stone_block",
                16, 12).m_130940_(ChatFormatting.GRAY));
    }

    @Override
    public void m_213897_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Ticks that arrive while uncharged change nothing. A charged state is reset with flag 3.
        if (state.m_61143_(CHARGED)) {
            level.m_7731_(pos, state.m_61124_(CHARGED, false), 3);
        }
    }

    /**
     * 被雷击时充能，20 刻后由计划刻恢复为未充能。
     */
    public static void receiveStrike(ServerLevel level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        // Positions holding any other block are ignored, so callers can pass a strike point
        // without checking it first.
        if (!(state.m_60734_() instanceof TribulationStoneDepositBlock)) return;
        level.m_7731_(pos, state.m_61124_(CHARGED, true), 3);
        // The tick is scheduled for this same block, and m_213897_ clears CHARGED when it fires. A
        // state that is already charged is still rewritten, and a tick is still requested.
        level.m_186460_(pos, state.m_60734_(), 20);
    }
}
