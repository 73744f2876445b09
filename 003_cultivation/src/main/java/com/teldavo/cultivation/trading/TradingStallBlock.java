/*
 * Places a facing stall block whose LEFT and RIGHT flags mark a same-facing stall on each side,
 * and creates the TradingStallBlockEntity. The flags are set on placement and recomputed on every
 * neighbour update. Placing records the placer as owner when none is set. Using the block opens
 * TradingStallMenu, in management mode when the owner is sneaking and in customer mode otherwise.
 * A creative break of a stall that has stock or proceeds drops an item carrying its state. Pistons
 * cannot move the block.
 */
package com.teldavo.cultivation.trading;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.network.NetworkHooks;

public final class TradingStallBlock extends HorizontalDirectionalBlock implements EntityBlock {
    public static final BooleanProperty LEFT = BooleanProperty.m_61465_("left");
    public static final BooleanProperty RIGHT = BooleanProperty.m_61465_("right");

    public TradingStallBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default state faces north with neither side joined.
        m_49959_(f_49792_.m_61090_().m_61124_(f_54117_, Direction.NORTH)
                .m_61124_(LEFT, false).m_61124_(RIGHT, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_54117_, LEFT, RIGHT);
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        BlockState state = m_49966_().m_61124_(f_54117_, context.m_8125_().m_122424_());
        return joined(state, context.m_43725_(), context.m_8083_());
    }

    private BlockState joined(BlockState state, LevelAccessor level, BlockPos pos) {
        Direction facing = state.m_61143_(f_54117_);
        // Both sides are looked up from the current facing, so LEFT and RIGHT are relative to the
        // way the stall faces, not fixed compass sides.
        state = state.m_61124_(LEFT, joins(state, level.m_8055_(pos.m_121945_(facing.m_122428_()))));
        return state.m_61124_(RIGHT, joins(state, level.m_8055_(pos.m_121945_(facing.m_122427_()))));
    }

    private boolean joins(BlockState state, BlockState neighbor) {
        // Only the same block with the same facing joins, so a stall turned another way beside
        // this one leaves that side unjoined.
        return neighbor.m_60713_(this) && state.m_61143_(f_54117_) == neighbor.m_61143_(f_54117_);
    }

    @Override
    public BlockState m_7417_(BlockState state, Direction dir, BlockState neighbor,
                              LevelAccessor level, BlockPos pos, BlockPos other) {
        // Any neighbour change recomputes both sides, whichever direction actually changed.
        return joined(state, level, pos);
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new TradingStallBlockEntity(pos, state);
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        if (!level.f_46443_ && level.m_7702_(pos) instanceof TradingStallBlockEntity stall) {
            // An owner already set is kept, and a null placer leaves the owner null. changed()
            // runs in both cases.
            if (stall.owner == null && placer != null) stall.owner = placer.m_20148_();
            stall.changed();
        }
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        if (player instanceof ServerPlayer sp && level.m_7702_(pos) instanceof TradingStallBlockEntity stall) {
            // Only a sneaking owner gets management mode, and everyone else, the owner included
            // when standing, gets the customer view.
            boolean management = stall.owns(player) && player.m_6144_();
            NetworkHooks.openScreen(sp, new SimpleMenuProvider((id, inv, menuPlayer) ->
                            new TradingStallMenu(id, inv, stall, management), TradingStallBlockEntity.text("title")),
                    buf -> {
                        // The buffer carries the position first and then the state tag with
                        // "Management" added, so the client side must read them in that order.
                        buf.m_130064_(pos);
                        CompoundTag tag = stall.state(management);
                        tag.m_128379_("Management", management);
                        buf.m_130079_(tag);
                    });
        }
        return InteractionResult.m_19078_(level.f_46443_);
    }

    @Override
    public void m_5707_(Level level, BlockPos pos, BlockState state, Player player) {
        // This only runs for players for which m_7500_ is true, and only when the stall has
        // positive stock or any proceeds. An empty stall drops nothing here.
        if (!level.f_46443_ && player.m_7500_() && level.m_7702_(pos) instanceof TradingStallBlockEntity stall
                && (stall.stock.signum() > 0 || !stall.proceeds.isEmpty())) {
            ItemStack stack = new ItemStack(this);
            // Putting state(true) under "BlockEntityTag" stores the full stall contents inside the
            // dropped item.
            stack.m_41700_("BlockEntityTag", stall.state(true));
            m_49840_(level, pos, stack);
        }
        // The parent break handling runs in every case, whether or not an item was dropped.
        super.m_5707_(level, pos, state, player);
    }

    @Override
    public PushReaction getPistonPushReaction(BlockState state) {
        // BLOCK stops pistons from pushing or pulling the stall, so its block entity stays where
        // it is.
        return PushReaction.BLOCK;
    }

}
