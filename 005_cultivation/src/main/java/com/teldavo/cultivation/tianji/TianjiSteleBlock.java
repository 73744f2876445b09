/*
 * Two-block stele whose lower half owns the block entity and ticker, while the upper half is a
 * copy of the state flagged UPPER. Placement is refused unless both blocks fit, and setPlacedBy
 * adds the upper half. Breaking either half removes the other. REMOVING_PAIR suppresses that
 * cascade while a creative break clears the partner. Using either half opens an "all" session on
 * the lower half's position.
 */
package com.teldavo.cultivation.tianji;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;

/** Two-block-tall stele that opens the Tianji Jade screen. */
public final class TianjiSteleBlock extends HorizontalDirectionalBlock implements EntityBlock {
    /**
     * Set only during the creative pair removal in m_5707_, so m_6810_ on the partner does not try
     * to break this half again.
     */
    private static final ThreadLocal<Boolean> REMOVING_PAIR =
            ThreadLocal.withInitial(() -> false);
    /**
     * UPPER marks the top half; GLOW is copied to both halves by the entity's tick.
     */
    public static final BooleanProperty UPPER = BooleanProperty.m_61465_("upper");
    public static final BooleanProperty GLOW = BooleanProperty.m_61465_("glow");

    public TianjiSteleBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(f_49792_.m_61090_().m_61124_(f_54117_, Direction.NORTH)
                .m_61124_(UPPER, false).m_61124_(GLOW, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_54117_, UPPER, GLOW);
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        BlockPos position = context.m_8083_();
        // Stable two-block capture: never place a lower half with a missing
        // upper half.
        if (position.m_123342_() >= context.m_43725_().m_151558_() - 1
                || !context.m_43725_().m_8055_(position.m_7494_()).m_60629_(context)) {
            return null;
        }
        // Faces opposite the placer's horizontal direction, so the front faces them.
        return m_49966_().m_61124_(f_54117_,
                context.m_8125_().m_122424_());
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state,
                        LivingEntity placer, ItemStack stack) {
        // Copies the placed state to the block above with UPPER set, keeping facing and GLOW equal
        // on both halves.
        level.m_7731_(pos.m_7494_(), state.m_61124_(UPPER, true), 3);
    }

    @Override
    public PushReaction getPistonPushReaction(BlockState state) { return PushReaction.BLOCK; }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // Only the lower half gets an entity, so sessions and ticks always use the lower position.
        return state.m_61143_(UPPER) ? null : new TianjiSteleEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(
            Level level, BlockState state, BlockEntityType<T> type) {
        return !level.f_46443_ && !state.m_61143_(UPPER)
                ? (ticked, position, ignoredState, entity) -> {
                    if (entity instanceof TianjiSteleEntity stele) stele.serverTick();
                } : null;
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos,
                                     Player player, InteractionHand hand, BlockHitResult hit) {
        if (player instanceof ServerPlayer serverPlayer) {
            // Both halves resolve to the lower position, where the entity lives.
            TianjiSessions.open(serverPlayer, "all",
                    state.m_61143_(UPPER) ? pos.m_7495_() : pos);
        }
        return InteractionResult.m_19078_(level.f_46443_);
    }

    @Override
    public void m_5707_(Level level, BlockPos pos, BlockState state, Player player) {
        // In creative mode the partner is cleared to air directly, with the flag set across the
        // call and always reset in finally.
        if (!level.f_46443_ && player.m_7500_()) {
            BlockPos other = state.m_61143_(UPPER) ? pos.m_7495_() : pos.m_7494_();
            if (level.m_8055_(other).m_60713_(this)) {
                REMOVING_PAIR.set(true);
                try {
                    level.m_7731_(other, Blocks.f_50016_.m_49966_(), 35);
                } finally {
                    REMOVING_PAIR.remove();
                }
            }
        }
        super.m_5707_(level, pos, state, player);
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos,
                        BlockState replacement, boolean moved) {
        super.m_6810_(state, level, pos, replacement, moved);
        // A replacement by the same block, such as a GLOW change, is only a state update and must
        // not break the pair. Client-side removals and the flagged creative removal are skipped
        // too.
        if (state.m_60713_(replacement.m_60734_()) || level.f_46443_
                || REMOVING_PAIR.get()) {
            return;
        }
        BlockPos other = state.m_61143_(UPPER) ? pos.m_7495_() : pos.m_7494_();
        BlockState otherState = level.m_8055_(other);
        // Checking that UPPER differs makes sure only the matching opposite half is broken, with
        // drops, and not an unrelated stele block.
        if (otherState.m_60713_(this)
                && otherState.m_61143_(UPPER) != state.m_61143_(UPPER)) {
            // Break the matching other half together with this one.
            level.m_46961_(other, true);
        }
    }
}
