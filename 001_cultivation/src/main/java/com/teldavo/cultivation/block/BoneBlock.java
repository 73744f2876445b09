/*
 * A slab-height, horizontally facing block that owns a BoneRemainsBlockEntity and is how players
 * reach it. On placement it faces back toward the player. A server-side use opens the entity's
 * container screen. When the block is replaced by a different block, it spills the stored stacks
 * into the world before the parent removal runs. The facing property is registered in m_7926_ and
 * defaults to NORTH in the constructor, so every state carries it.
 */
package com.teldavo.cultivation.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BoneBlock extends HorizontalDirectionalBlock implements EntityBlock {

    /**
     * Covers the full 16x16 footprint and 9 of 16 units of height, and is returned for every state
     * whatever the facing.
     */
    public static final VoxelShape SHAPE = Block.m_49796_(0, 0, 0, 16, 9, 16);

    public BoneBlock(BlockBehaviour.Properties props) {
        super(props);
        // NORTH is only the registered default; m_5573_ replaces it with a facing derived from the
        // placer.
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(f_54117_, Direction.NORTH));
    }

    protected void m_7926_(StateDefinition.@NotNull Builder<Block, BlockState> builder) {
        builder.m_61104_(new Property[]{f_54117_});
    }

    @Nullable
    @Override
    public BlockState m_5573_(@NotNull BlockPlaceContext ctx) {
        // Takes the opposite of the placer's horizontal direction so the front looks back at the
        // player; a player facing east places a block facing west.
        return this.m_49966_().m_61124_(f_54117_, ctx.m_8125_().m_122424_());
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(@NotNull BlockPos pos, @NotNull BlockState state) {
        return new BoneRemainsBlockEntity(pos, state);
    }

    @Override
    public @NotNull InteractionResult m_6227_(@NotNull BlockState state, @NotNull Level level,
                                               @NotNull BlockPos pos, @NotNull Player player,
                                               @NotNull InteractionHand hand, @NotNull BlockHitResult hit) {
        // The client only reports success; the screen itself is opened from the server through
        // NetworkHooks.
        if (level.f_46443_) {
            return InteractionResult.SUCCESS;
        }
        BlockEntity be = level.m_7702_(pos);
        // Needs both a BoneRemainsBlockEntity at pos and a ServerPlayer; otherwise PASS leaves the
        // interaction to other handlers.
        if (be instanceof BoneRemainsBlockEntity bone && player instanceof ServerPlayer sp) {
            NetworkHooks.openScreen(sp, bone);
            return InteractionResult.CONSUME;
        }
        return InteractionResult.PASS;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void m_6810_(@NotNull BlockState state, @NotNull Level level, @NotNull BlockPos pos, @NotNull BlockState newState, boolean isMoving) {
        // Contents are dropped only when the block itself changes, so a change of properties alone
        // keeps the items in place.
        if (!state.m_60713_(newState.m_60734_())) {
            BlockEntity be = level.m_7702_(pos);
            if (be instanceof BoneRemainsBlockEntity bone) {
                // Scatters every stack held by the entity at pos, then notifies neighbours that
                // read this container's output so they recompute.
                Containers.m_19002_(level, pos, bone);
                level.m_46717_(pos, this);
            }
        }
        // The parent runs last, so the block entity still exists while its items are dropped.
        super.m_6810_(state, level, pos, newState, isMoving);
    }

    @Override
    public @NotNull VoxelShape m_5940_(@NotNull BlockState state, @NotNull BlockGetter level,
                                        @NotNull BlockPos pos, @NotNull CollisionContext ctx) {
        return SHAPE;
    }

}
