/*
 * Defines a fruit block that needs a block in BlockTags.f_13035_ directly above it and breaks when
 * that support is gone. On use, it turns the block entity's age into a fruit item. A change on the
 * upper side schedules a tick one tick later, and that tick breaks the block if support is still
 * missing. On the server, using the block copies the years from CultivationFruitBlockEntity onto a
 * new item, removes the block and gives the item to the player. Aging runs in the block entity's
 * serverTick, and m_142354_ attaches it only on server levels.
 */
package com.teldavo.cultivation.block;

import com.teldavo.cultivation.item.CultivationFruitItem;
import com.teldavo.cultivation.registry.ModBlockEntities;
import com.teldavo.cultivation.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CultivationFruitBlock extends BaseEntityBlock {
    /**
     * Covers x and z from 3 to 13 and y from 6 to 16 in sixteenths, so it is a 10 by 10 box
     * hanging from the top of the cell.
     */
    private static final VoxelShape SHAPE = Block.m_49796_(3.0d, 6.0d, 3.0d, 13.0d, 16.0d, 13.0d);

    public CultivationFruitBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public boolean m_7898_(@NotNull BlockState state, @NotNull LevelReader level, @NotNull BlockPos pos) {
        return level.m_8055_(pos.m_7494_()).m_204336_(BlockTags.f_13035_);
    }

    @Override
    public @NotNull BlockState m_7417_(@NotNull BlockState state, @NotNull Direction direction,
            @NotNull BlockState neighborState, @NotNull LevelAccessor level,
            @NotNull BlockPos pos, @NotNull BlockPos neighborPos) {
        // Only a change on the UP side can remove support. The break is put off by one tick
        // instead of happening during the neighbour update.
        if (direction == Direction.UP && !state.m_60710_(level, pos)) {
            level.m_186460_(pos, this, 1);
        }
        return state;
    }

    @Override
    public void m_213897_(@NotNull BlockState state, @NotNull ServerLevel level, @NotNull BlockPos pos,
            @NotNull RandomSource random) {
        // Support is checked again because it may have come back before the tick ran.
        if (!state.m_60710_(level, pos)) level.m_46961_(pos, true);
    }

    @Override
    public @NotNull VoxelShape m_5940_(@NotNull BlockState state, @NotNull BlockGetter level,
            @NotNull BlockPos pos, @NotNull CollisionContext context) {
        return SHAPE;
    }

    @Override
    public @NotNull RenderShape m_7514_(@NotNull BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public @NotNull InteractionResult m_6227_(@NotNull BlockState state, @NotNull Level level,
            @NotNull BlockPos pos, @NotNull Player player, @NotNull InteractionHand hand,
            @NotNull BlockHitResult hit) {
        // The client reports success without changing anything, and the server does the harvest.
        if (level.f_46443_) return InteractionResult.SUCCESS;
        if (!(level.m_7702_(pos) instanceof CultivationFruitBlockEntity fruit)) return InteractionResult.PASS;

        ItemStack harvested = new ItemStack(ModItems.CULTIVATION_FRUIT.get());
        // The years go onto the item before m_7471_ removes the block at pos.
        CultivationFruitItem.setYears(harvested, fruit.getYears());
        level.m_7471_(pos, false);
        // If the inventory cannot take the item, the player drops it instead.
        if (!player.m_150109_().m_36054_(harvested)) player.m_36176_(harvested, false);
        level.m_5594_(null, pos, SoundEvents.f_12457_, SoundSource.BLOCKS,
                1.0f, 0.9f + level.f_46441_.m_188501_() * 0.2f);
        return InteractionResult.CONSUME;
    }

    @Override
    public @Nullable BlockEntity m_142194_(@NotNull BlockPos pos, @NotNull BlockState state) {
        return new CultivationFruitBlockEntity(pos, state);
    }

    @Override
    public @Nullable <T extends BlockEntity> BlockEntityTicker<T> m_142354_(
            @NotNull Level level, @NotNull BlockState state, @NotNull BlockEntityType<T> type) {
        // Clients get no ticker, so aging happens only on the server. The ServerLevel is captured
        // for the lambda.
        if (level.f_46443_ || !(level instanceof ServerLevel serverLevel)) return null;
        return m_152132_(type, ModBlockEntities.CULTIVATION_FRUIT.get(),
                (ignored, pos, liveState, fruit) -> CultivationFruitBlockEntity.serverTick(
                        serverLevel, pos, liveState, fruit));
    }
}
