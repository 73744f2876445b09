/*
 * A crop that accepts only a SpiritFieldBlock as ground, of any tier or multiplier. Survival looks
 * only at the block directly below. Random-tick growth is handed to a static method on
 * SpiritPlantCropBlock instead of the inherited logic. Bonemeal is valid only over a spirit field
 * and while the state is not the one m_52307_ reports.
 */
package com.teldavo.cultivation.block;

import com.teldavo.cultivation.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.NotNull;

public class HerbCropBlock extends CropBlock {
    public HerbCropBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected boolean m_6266_(@NotNull BlockState state, @NotNull BlockGetter level, @NotNull BlockPos pos) {
        // Any SpiritFieldBlock or subclass qualifies, regardless of tier.
        return state.m_60734_() instanceof SpiritFieldBlock;
    }

    @Override
    public boolean m_7898_(@NotNull BlockState state, @NotNull LevelReader level, @NotNull BlockPos pos) {
        BlockPos below = pos.m_7495_();
        // Survival rests only on the ground check of the block below; nothing else is consulted.
        return this.m_6266_(level.m_8055_(below), level, below);
    }

    @Override
    public void m_213898_(@NotNull BlockState state, @NotNull ServerLevel level, @NotNull BlockPos pos, @NotNull RandomSource random) {
        // Growth logic is shared with SpiritPlantCropBlock through its static helper, so changes
        // there affect both crops.
        SpiritPlantCropBlock.growWithoutLightOnSpiritField(this, state, level, pos, random);
    }

    @Override
    public boolean m_7370_(@NotNull LevelReader level, @NotNull BlockPos pos, @NotNull BlockState state, boolean client) {
        // Requires a spirit field below and a state not yet reported by m_52307_.
        return level.m_8055_(pos.m_7495_()).m_60734_() instanceof SpiritFieldBlock && !this.m_52307_(state);
    }

    @Override
    protected @NotNull ItemLike m_6404_() {
        // 种子物品。
        return (ItemLike) ModItems.HERB_SEEDS.get();
    }
}
