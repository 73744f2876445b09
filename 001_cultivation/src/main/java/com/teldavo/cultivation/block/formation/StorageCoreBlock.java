/*
 * Defines a half-size core block backed by a StorageCoreBlockEntity. Collision and the other shape
 * both use one cube centred in the cell, and m_214162_ spawns gold-coloured dust at random.
 * m_6227_ returns early when f_46443_ is set; otherwise it hands off to the block entity's
 * openStorageNetwork. The ticker forwards to StorageCoreBlockEntity.serverTick, which checks the
 * plate below.
 */
package com.teldavo.cultivation.block.formation;

import com.teldavo.cultivation.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * 储物阵核 · 悬于阵眼之上, 周身散出金色微尘.
 * 体积为方块一半, 视觉与碰撞箱皆居中于本格.
 * 右键开启储物网络.
 */
public class StorageCoreBlock extends BaseEntityBlock {

    /** 阵核相较原版方块的缩放比例. */
    public static final float VISUAL_SCALE = 0.5f;

    /**
     * HALF is a half-extent in sixteenths of a block: 8 × 0.5 = 4, so SHAPE spans 4 to 12 on each
     * axis, an 8-unit cube centred in the cell. Changing VISUAL_SCALE rescales the shape; for
     * example, 0.75 gives 2 to 14.
     */
    private static final double HALF = 8.0 * VISUAL_SCALE;
    /** 居中于本格的半尺寸方块. */
    private static final VoxelShape SHAPE = Block.m_49796_(
            8.0 - HALF, 8.0 - HALF, 8.0 - HALF,
            8.0 + HALF, 8.0 + HALF, 8.0 + HALF);
    private static final DustParticleOptions MOTE =
            new DustParticleOptions(new Vector3f(0.91f, 0.78f, 0.50f), 0.6f);

    public StorageCoreBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public @NotNull RenderShape m_7514_(@NotNull BlockState state) {
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    public @NotNull VoxelShape m_5940_(@NotNull BlockState state, @NotNull BlockGetter level,
                                       @NotNull BlockPos pos, @NotNull CollisionContext context) {
        return SHAPE;
    }

    @Override
    public @NotNull VoxelShape m_5939_(@NotNull BlockState state, @NotNull BlockGetter level,
                                       @NotNull BlockPos pos, @NotNull CollisionContext context) {
        return SHAPE;
    }

    @Override
    public void m_214162_(@NotNull BlockState state, @NotNull Level level, @NotNull BlockPos pos,
                          @NotNull RandomSource random) {
        // Only calls where m_188503_(4) returns 0 go on to spawn a mote.
        if (random.m_188503_(4) != 0) {
            return;
        }
        // Motes sit on a ring of radius 0.34 around the cell's centre at a random angle, with y
        // set to 0.30 plus 0.40 times a random value. Each mote drifts with a vertical speed of
        // 0.012. For example, an angle of 0 puts x at pos.m_123341_() + 0.84 and z at
        // pos.m_123343_() + 0.5.
        double radius = 0.34;
        double angle = random.m_188500_() * Math.PI * 2.0;
        double x = pos.m_123341_() + 0.5 + Math.cos(angle) * radius;
        double z = pos.m_123343_() + 0.5 + Math.sin(angle) * radius;
        double y = pos.m_123342_() + 0.30 + random.m_188500_() * 0.40;
        level.m_7106_(MOTE, x, y, z, 0.0, 0.012, 0.0);
    }

    @Override
    public @Nullable BlockEntity m_142194_(@NotNull BlockPos pos, @NotNull BlockState state) {
        return new StorageCoreBlockEntity(pos, state);
    }

    @Override
    public @Nullable <T extends BlockEntity> BlockEntityTicker<T> m_142354_(@NotNull Level level,
                                                                            @NotNull BlockState state,
                                                                            @NotNull BlockEntityType<T> type) {
        // Both the requested type and STORAGE_CORE go to m_152132_, together with a lambda that
        // forwards to serverTick. serverTick itself returns early for a level that is not a
        // ServerLevel.
        return m_152132_(type, ModBlockEntities.STORAGE_CORE.get(),
                (lvl, blockPos, blockState, be) -> StorageCoreBlockEntity.serverTick(lvl, blockPos, blockState, be));
    }

    @Override
    public @NotNull InteractionResult m_6227_(@NotNull BlockState state, @NotNull Level level,
                                              @NotNull BlockPos pos, @NotNull Player player,
                                              @NotNull InteractionHand hand, @NotNull BlockHitResult hit) {
        // With f_46443_ set, the block reports SUCCESS without touching the block entity.
        if (level.f_46443_) {
            return InteractionResult.SUCCESS;
        }
        // A missing or different block entity still returns CONSUME, so the interaction ends
        // without opening anything.
        if (!(level.m_7702_(pos) instanceof StorageCoreBlockEntity core)) {
            return InteractionResult.CONSUME;
        }
        return core.openStorageNetwork(player);
    }

    @Override
    public boolean m_7357_(@NotNull BlockState state, @NotNull BlockGetter level, @NotNull BlockPos pos,
                           @NotNull PathComputationType type) {
        return false;
    }
}
