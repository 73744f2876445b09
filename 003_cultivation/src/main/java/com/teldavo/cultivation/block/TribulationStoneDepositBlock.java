/*
 * Defines a block type whose overridden shape query gives the same fixed shape, built once from
 * constant bounds, for every state, position and context.
 */
package com.teldavo.cultivation.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class TribulationStoneDepositBlock extends Block {
    /**
     * Built once when the class loads and shared by every instance, because the shape never
     * depends on block state.
     */
    private static final VoxelShape SHAPE = Block.m_49796_(4, 0, 4, 12, 5.2D, 12);

    public TribulationStoneDepositBlock(BlockBehaviour.Properties properties) { super(properties); }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // All four arguments are ignored, so every placed deposit reports this one shape.
        return SHAPE;
    }

}
