/*
 * Defines one block class for two roles chosen by a constructor flag: a statue that players use to
 * open the sealed tower through SealedTowerRuntime, and a pillar that only takes up space. Both
 * kinds create a SealedStatueBlockEntity, which picks its own entity type by testing the block
 * state. Only statues get a ticker, and it hands each tick to SealedStatueBlockEntity.tick, which
 * prepares the beast display.
 */
package com.teldavo.cultivation.block.tower;

import com.teldavo.cultivation.cultivation.tower.SealedTowerRuntime;
import com.teldavo.cultivation.registry.TowerContent;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class SealedStatueBlock extends BaseEntityBlock {
    /**
     * Fixed at construction. True gives the tall box, no ticker and no use action. False gives the
     * interactive statue with a thin slab box.
     */
    private final boolean pillar;

    public SealedStatueBlock(boolean pillar) {
        super(BlockBehaviour.Properties.m_284310_().m_60913_(3.5F, 6.0F).m_60918_(SoundType.f_56742_).m_60955_());
        this.pillar = pillar;
    }

    @Override public RenderShape m_7514_(BlockState state) { return RenderShape.ENTITYBLOCK_ANIMATED; }
    /**
     * Pillars and statues share this entity class; the entity constructor chooses PILLAR_ENTITY or
     * STATUE_ENTITY by checking whether the state is TowerContent.PILLAR.
     */
    @Override public BlockEntity m_142194_(BlockPos pos, BlockState state) { return new SealedStatueBlockEntity(pos, state); }

    @Override public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The pillar box covers the full 16 by 16 footprint and rises 59.2 units, while the statue
        // box is a slab 1 unit high.
        return pillar ? m_49796_(0, 0, 0, 16, 59.2, 16) : m_49796_(0, 0, 0, 16, 1, 16);
    }

    @Override public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Pillars reuse the tall box from the method above; statues return Shapes.m_83040_ in
        // place of their slab.
        return pillar ? m_5940_(state, level, pos, context) : Shapes.m_83040_();
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // A ticker exists only when f_46443_ is false and the block is a statue, so pillars never
        // tick. The registered STATUE_ENTITY type is passed to m_152132_ together with the lambda.
        return !level.f_46443_ && !pillar
                ? m_152132_(type, TowerContent.STATUE_ENTITY.get(), (tickLevel, tickPos, tickState, tickEntity) ->
                SealedStatueBlockEntity.tick(tickLevel, tickPos, tickState, tickEntity)) : null;
    }

    @Override public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // Using a pillar always passes. On a statue, the tower opens only for a ServerPlayer when
        // a SealedStatueBlockEntity sits at the position. The returned result depends only on
        // f_46443_, even when nothing was opened.
        if (pillar) return InteractionResult.PASS;
        if (player instanceof ServerPlayer serverPlayer && level.m_7702_(pos) instanceof SealedStatueBlockEntity statue)
            SealedTowerRuntime.open(serverPlayer, statue);
        return InteractionResult.m_19078_(level.f_46443_);
    }
}
