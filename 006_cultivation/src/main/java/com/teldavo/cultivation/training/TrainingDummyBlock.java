/*
 * A two-block dummy whose lower half holds the block entity and server ticker, with the upper half
 * being the same block with UPPER set. Placing the lower half writes the upper above it. A
 * neighbour update turns a half into air when its partner is missing, and breaking the top also
 * breaks the bottom. Removing the lower half tells its block entity to drop its target. Sneak-use
 * on either half resolves to the base position.
 */
package com.teldavo.cultivation.training;

import com.teldavo.cultivation.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Two-block-tall training dummy; the "upper" state property marks the top half. */
public final class TrainingDummyBlock extends BaseEntityBlock {
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.f_54117_;
    public static final BooleanProperty UPPER = BooleanProperty.m_61465_("upper");

    public TrainingDummyBlock(BlockBehaviour.Properties properties) {
        // Default state faces north and is the lower half.
        super(properties); m_49959_(f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH).m_61124_(UPPER, false));
    }

    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { builder.m_61104_(FACING, UPPER); }
    @Override public RenderShape m_7514_(BlockState state) { return RenderShape.INVISIBLE; }
    /**
     * Pistons cannot push either half.
     */
    @Override public PushReaction getPistonPushReaction(BlockState state) { return PushReaction.BLOCK; }

    /**
     * Placement needs y below m_151558_() - 1 and a position above that m_60629_ accepts for this
     * context; otherwise null cancels it. Facing comes from the context's m_8125_ through
     * m_122424_.
     */
    @Override public BlockState m_5573_(BlockPlaceContext context) {
        return context.m_8083_().m_123342_() < context.m_43725_().m_151558_() - 1
                && context.m_43725_().m_8055_(context.m_8083_().m_7494_()).m_60629_(context)
                ? m_49966_().m_61124_(FACING, context.m_8125_().m_122424_()) : null;
    }

    @Override public void m_6402_(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        // The upper half keeps the placed facing; flags 3 are passed to m_7731_.
        level.m_7731_(pos.m_7494_(), state.m_61124_(UPPER, true), 3);
    }

    /**
     * Maps either half to the lower position that holds the block entity.
     */
    public static BlockPos base(BlockPos pos, BlockState state) { return state.m_61143_(UPPER) ? pos.m_7495_() : pos; }

    @Override public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The top is a 10x11x10 pixel post. The bottom joins a 13.5-pixel-wide plate 0.75 high
        // with a full-height 10x10 post.
        return state.m_61143_(UPPER) ? m_49796_(3, 0, 3, 13, 11, 13)
                : Shapes.m_83110_(m_49796_(1.25, 0, 1.25, 14.75, .75, 14.75), m_49796_(3, .75, 3, 13, 16, 13));
    }

    @Override public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // Only the lower half gets a block entity, so callers need base() to find it.
        return state.m_61143_(UPPER) ? null : new TrainingDummyBlockEntity(pos, state);
    }

    @Override public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // Registers a ticker only when the level's f_46443_ is false, and only for the
        // TRAINING_DUMMY type.
        return level.f_46443_ ? null : m_152132_(type, ModBlockEntities.TRAINING_DUMMY.get(),
                (tickLevel, tickPos, tickState, dummy) -> TrainingDummyBlockEntity.tick(tickLevel, tickPos, tickState, dummy));
    }

    @Override public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        return recover(player, base(pos, state));
    }

    public static InteractionResult recover(Player player, BlockPos pos) {
        // Non-sneaking use passes. A sneaking server player who passes m_142265_ for the base and
        // is within m_20275_ 36 of its centre has f_8941_.m_9280_ called on the base.
        if (!player.m_6144_()) return InteractionResult.PASS;
        if (player instanceof ServerPlayer sp && sp.m_142265_(sp.m_9236_(), pos)
                && sp.m_20275_(pos.m_123341_()+.5, pos.m_123342_()+.5, pos.m_123343_()+.5) <= 36) sp.f_8941_.m_9280_(pos);
        return InteractionResult.m_19078_(player.m_9236_().f_46443_);
    }

    @Override public BlockState m_7417_(BlockState state, Direction direction, BlockState neighbor, LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        var support = state.m_61143_(UPPER) ? Direction.DOWN : Direction.UP;
        // The upper half checks below and the lower half checks above. The half becomes air if
        // that neighbour is not this block, or is a half of the same kind, such as two lower
        // halves stacked.
        return direction == support && (!neighbor.m_60713_(this) || neighbor.m_61143_(UPPER) == state.m_61143_(UPPER)) ? Blocks.f_50016_.m_49966_()
                : super.m_7417_(state, direction, neighbor, level, pos, neighborPos);
    }

    @Override public void m_5707_(Level level, BlockPos pos, BlockState state, Player player) {
        // Drops from the base depend on the player's m_7500_. A broken bottom removes the top
        // through the neighbour update instead.
        if (!level.f_46443_ && state.m_61143_(UPPER)) { BlockPos below = pos.m_7495_(); if (level.m_8055_(below).m_60713_(this)) level.m_46961_(below, !player.m_7500_()); }
        super.m_5707_(level, pos, state, player);
    }

    @Override public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        // Runs only when the block itself changes, not on a state-only update, and only for the
        // lower half that owns the entity.
        if (!state.m_60713_(newState.m_60734_()) && !state.m_61143_(UPPER) && level.m_7702_(pos) instanceof TrainingDummyBlockEntity be) be.removeTarget();
        super.m_6810_(state, level, pos, newState, moving);
    }
}
