/*
 * A crop block for Mojie spirit plants that may stand on a spirit field or on any block
 * MojieTreeFeature.soil accepts. It passes its own particle supplier to the shared crop base. Its
 * default state is the age-3 state, but placement returns age 0, and its outline rises a quarter
 * block per age.
 */
package com.teldavo.cultivation.worldgen.mojie;

import com.teldavo.cultivation.block.SpiritFieldBlock;
import com.teldavo.cultivation.block.SpiritPlantCropBlock;
import com.teldavo.cultivation.cultivation.spiritplant.SpiritPlantType;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class MojieSpiritCrop extends SpiritPlantCropBlock {
    public MojieSpiritCrop(BlockBehaviour.Properties p, SpiritPlantType t,
                           Supplier<Item> plant,
                           Supplier<Item> seed) {
        super(p, t, plant, seed, () -> ParticleTypes.f_123746_);
        // The default state is the age-3 state, so only the placement override below makes a newly
        // placed crop start at age 0.
        m_49959_(m_52289_(3));
    }

    @Override
    protected boolean m_6266_(BlockState state, BlockGetter level, BlockPos pos) {
        return state.m_60734_() instanceof SpiritFieldBlock || MojieTreeFeature.soil(state);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Indexed by age, so ages must stay within 0 to 3. Age 2 gives a shape 12/16 of a block
        // tall, inset 2 pixels on each side.
        int[] heights = {4, 8, 12, 16};
        return Block.m_49796_(2.0D, 0.0D, 2.0D, 14.0D, heights[m_52305_(state)], 14.0D);
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) { return m_52289_(0); }
}
