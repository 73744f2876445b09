/*
 * Builds, checks and breaks a wall board three cells wide and two tall. Every cell is this block,
 * and its state records its COLUMN and ROW offset from the bottom-left anchor cell. Placement
 * checks all six cells first; setPlacedBy then fills the other five, gives each cell's block
 * entity one shared board id and registers the board in the sect saved data. Neighbour changes and
 * block-entity loads schedule a tick that re-validates the board from its anchor. Removing a cell
 * passes the anchor, facing, id and drop flag to the saved data.
 */
package com.teldavo.cultivation.block;

import com.teldavo.cultivation.cultivation.sect.SectSavedData;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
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
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class SectTaskBoardBlock extends BaseEntityBlock {
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.f_54117_;
    /**
     * Column runs 0 to 2 across and row runs 0 to 1 upward; cell (0, 0) is the anchor that cell()
     * and anchor() convert to and from.
     */
    public static final IntegerProperty COLUMN = IntegerProperty.m_61631_("column", 0, 2);
    public static final IntegerProperty ROW = IntegerProperty.m_61631_("row", 0, 1);

    public SectTaskBoardBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Every new state starts as the anchor cell facing north; placement and setPlacedBy
        // overwrite the facing and the offsets.
        m_49959_(f_49792_.m_61090_()
                .m_61124_(FACING, Direction.NORTH)
                .m_61124_(COLUMN, 0)
                .m_61124_(ROW, 0));
    }

    /**
     * Steps column cells clockwise from the facing and row cells upward. Example: anchor (0, 64,
     * 0) facing NORTH, column 2, row 1 gives (2, 65, 0).
     */
    public static BlockPos cell(BlockPos anchor, Direction facing, int column, int row) {
        return anchor.m_5484_(facing.m_122427_(), column).m_6630_(row);
    }

    /**
     * Inverse of cell(): steps back by the stored column and down by the stored row. From (2, 65,
     * 0) facing NORTH with column 2, row 1 it returns (0, 64, 0).
     */
    public static BlockPos anchor(BlockPos pos, BlockState state) {
        return pos.m_5484_(
                state.m_61143_(FACING).m_122427_(),
                -state.m_61143_(COLUMN)).m_6625_(state.m_61143_(ROW));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FACING, COLUMN, ROW);
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.MODEL;
    }

    /**
     * Pistons may not move a cell, since a moved cell would no longer sit at the offset its state
     * records.
     */
    @Override
    public PushReaction getPistonPushReaction(BlockState state) {
        return PushReaction.BLOCK;
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        return state;
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new SectTaskBoardBlockEntity(pos, state);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Each cell is a slab 5.1 pixels thick against the face opposite its facing; NORTH, the
        // default case, covers z from 10.9 to 16.
        return switch (state.m_61143_(FACING)) {
            case SOUTH -> m_49796_(0.0, 0.0, 0.0, 16.0, 16.0, 5.1);
            case EAST -> m_49796_(0.0, 0.0, 0.0, 5.1, 16.0, 16.0);
            case WEST -> m_49796_(10.9, 0.0, 0.0, 16.0, 16.0, 16.0);
            default -> m_49796_(0.0, 0.0, 10.9, 16.0, 16.0, 16.0);
        };
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        Level level = context.m_43725_();
        // The board faces back toward the placing player and extends clockwise from that facing,
        // starting at the clicked position.
        Direction facing = context.m_8125_().m_122424_();
        BlockPos anchor = context.m_8083_();
        // All six cells are checked before anything is placed; returning null cancels the
        // placement unless every cell passes.
        for (int column = 0; column < 3; ++column)
            for (int row = 0; row < 2; ++row) {
                BlockPos pos = cell(anchor, facing, column, row);
                // A cell fails if its chunk is not loaded, it is outside build height or the world
                // border, its block cannot be replaced here, or the placing player may not modify
                // it; with no player the permission check is skipped.
                if (!level.m_46805_(pos)
                        || level.m_151570_(pos)
                        || !level.m_6857_().m_61937_(pos)
                        || !level.m_8055_(pos).m_60629_(context)
                        || context.m_43723_() != null && !level.m_7966_(context.m_43723_(), pos))
                    return null;
            }
        return m_49966_().m_61124_(FACING, facing);
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, LivingEntity placer,
                            ItemStack stack) {
        // Only the server builds the rest of the board and assigns ids.
        if (level.f_46443_)
            return;
        // One fresh id is shared by all six cells, replacing the random id each block entity
        // starts with.
        UUID id = UUID.randomUUID();
        for (int columnIndex = 0; columnIndex < 3; ++columnIndex)
            for (int rowIndex = 0; rowIndex < 2; ++rowIndex) {
                BlockPos part = cell(pos, state.m_61143_(FACING), columnIndex, rowIndex);
                // The anchor already holds the placed state, so only the other five cells are set,
                // with flag 3 so neighbours and clients are updated.
                if (columnIndex != 0 || rowIndex != 0)
                    level.m_7731_(part, state.m_61124_(COLUMN, columnIndex).m_61124_(ROW, rowIndex), 3);
                if (level.m_7702_(part) instanceof SectTaskBoardBlockEntity entity) {
                    entity.boardId = id;
                    entity.m_6596_();
                }
            }
        // Registration happens after every cell exists and carries the id; the placed position is
        // the anchor.
        SectSavedData.get((ServerLevel) level).taskBoards.validate(
                (ServerLevel) level, pos, state, id);
    }

    @Override
    public BlockState m_7417_(BlockState state, Direction direction, BlockState neighbor,
                                  LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // On the server a neighbour change only schedules a tick two game ticks later; the state
        // itself is returned unchanged.
        if (!level.m_5776_())
            level.m_186460_(pos, this, 2);
        return state;
    }

    @Override
    public void m_213897_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Validation works from the anchor derived from this cell's offsets and uses the id stored
        // in this cell's block entity.
        if (level.m_7702_(pos) instanceof SectTaskBoardBlockEntity entity)
            SectSavedData.get(level).taskBoards.validate(level, anchor(pos, state),
                    state, entity.boardId);
    }

    @Override
    public void m_5707_(Level level, BlockPos pos, BlockState state, Player player) {
        // The drop flag is set before removal, so onRemove passes false for dropping when a
        // creative player breaks the board.
        if (player.m_7500_() && level.m_7702_(
                pos) instanceof SectTaskBoardBlockEntity entity)
            entity.suppressDrop = true;
        super.m_5707_(level, pos, state, player);
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState next,
                         boolean moving) {
        // Runs only when the cell becomes a different block, not on a state change, and before
        // super removes the block entity, so the id and flag can still be read.
        if (!state.m_60713_(next.m_60734_()) && level instanceof ServerLevel server
                && level.m_7702_(pos) instanceof SectTaskBoardBlockEntity entity)
            SectSavedData.get(server).taskBoards.breakBoard(server, anchor(pos, state),
                    state.m_61143_(FACING), entity.boardId, !entity.suppressDrop, pos);
        super.m_6810_(state, level, pos, next, moving);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                 InteractionHand hand, BlockHitResult hit) {
        // Only the main hand on the server opens the board, using the clicked cell rather than the
        // anchor; the result is success on the client and consume on the server.
        if (hand == InteractionHand.MAIN_HAND && player instanceof ServerPlayer serverPlayer)
            SectSavedData.get(serverPlayer.m_284548_()).taskBoards.open(serverPlayer, pos);
        return InteractionResult.m_19078_(level.f_46443_);
    }
}
