/*
 * Defines a horizontally facing stall block whose LEFT and RIGHT flags show whether the block on
 * each side is a stall with the same facing. The flags are recomputed on placement and on every
 * neighbour update. Each block carries a TradingStallBlockEntity, and placing it on the server
 * gives ownership to the placer if none is stored. Using the block opens a TradingStallMenu and
 * sends its starting state in the extra buffer.
 */
package com.teldavo.cultivation.trading;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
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
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.network.NetworkHooks;

public final class TradingStallBlock extends HorizontalDirectionalBlock implements EntityBlock {
    public static final BooleanProperty LEFT = BooleanProperty.m_61465_("left");
    public static final BooleanProperty RIGHT = BooleanProperty.m_61465_("right");

    public TradingStallBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Starts facing NORTH with neither side joined, until placement or a neighbour update sets
        // the flags.
        m_49959_(f_49792_.m_61090_().m_61124_(f_54117_, Direction.NORTH).m_61124_(LEFT, false).m_61124_(RIGHT, false));
    }

    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { builder.m_61104_(new Property[]{f_54117_, LEFT, RIGHT}); }

    @Override public BlockState m_5573_(BlockPlaceContext context) {
        return joined(m_49966_().m_61124_(f_54117_, context.m_8125_().m_122424_()), context.m_43725_(), context.m_8083_());
    }

    /**
     * LEFT checks the neighbour in facing.m_122428_() and RIGHT the one in facing.m_122427_();
     * joins() accepts only stalls with equal facing.
     */
    private BlockState joined(BlockState state, LevelAccessor level, BlockPos pos) {
        Direction facing = state.m_61143_(f_54117_);
        return state.m_61124_(LEFT, joins(state, level.m_8055_(pos.m_121945_(facing.m_122428_()))))
                .m_61124_(RIGHT, joins(state, level.m_8055_(pos.m_121945_(facing.m_122427_()))));
    }

    private boolean joins(BlockState first, BlockState second) {
        return second.m_60713_(this) && first.m_61143_(f_54117_) == second.m_61143_(f_54117_);
    }

    /**
     * Recomputes both flags on any neighbour change, whatever side it came from.
     */
    @Override public BlockState m_7417_(BlockState state, Direction dir, BlockState neighbor, LevelAccessor level, BlockPos pos, BlockPos other) {
        return joined(state, level, pos);
    }

    @Override public BlockEntity m_142194_(BlockPos pos, BlockState state) { return new TradingStallBlockEntity(pos, state); }

    @Override public void m_6402_(Level level, BlockPos pos, BlockState state, LivingEntity who, ItemStack stack) {
        // Runs only on the server; an owner already stored is kept, and changed() then sends the
        // state to clients.
        if (!level.f_46443_ && level.m_7702_(pos) instanceof TradingStallBlockEntity stall) {
            if (stall.owner == null && who != null) stall.owner = who.m_20148_();
            stall.changed();
        }
    }

    @Override public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        if (player instanceof ServerPlayer sp && level.m_7702_(pos) instanceof TradingStallBlockEntity stall) {
            // Management needs both ownership and m_6144_, so the owner alone otherwise gets the
            // buying view. The same flag decides whether state() includes proceeds, and it is
            // copied into the tag as Management.
            boolean management = stall.owns(player) && player.m_6144_();
            NetworkHooks.openScreen(sp, new SimpleMenuProvider(
                    (id, inv, p) -> new TradingStallMenu(id, inv, stall, management), TradingStallBlockEntity.text("title")),
                    (Consumer<FriendlyByteBuf>) buf -> {
                        // The position is written before the state tag, so the reader of this
                        // buffer must take them in that order.
                        buf.m_130064_(pos);
                        CompoundTag tag = stall.state(management);
                        tag.m_128379_("Management", management);
                        buf.m_130079_(tag);
                    });
        }
        return InteractionResult.m_19078_(level.f_46443_);
    }

    @Override public void m_5707_(Level level, BlockPos pos, BlockState state, Player player) {
        // Only for a player where m_7500_ holds and a stall still holding stock or proceeds: drops
        // an item with its full state, proceeds included, under BlockEntityTag, before normal
        // break handling. An empty stall drops nothing here.
        if (!level.f_46443_ && player.m_7500_() && level.m_7702_(pos) instanceof TradingStallBlockEntity stall
                && (stall.stock.signum() > 0 || !stall.proceeds.isEmpty())) {
            ItemStack stack = new ItemStack(this);
            stack.m_41700_("BlockEntityTag", stall.state(true));
            m_49840_(level, pos, stack);
        }
        super.m_5707_(level, pos, state, player);
    }

    /**
     * BLOCK keeps pistons from moving the stall.
     */
    @Override public PushReaction getPistonPushReaction(BlockState state) { return PushReaction.BLOCK; }
}
