/*
 * Defines a crop that may stand only on a SpiritFieldBlock and hands its random ticks to
 * SpiritPlantCropBlock.growWithoutLightOnSpiritField. It returns false from m_7370_ for every
 * input. Once the state passes m_52307_, its drops go through
 * SpiritFieldBlock.applyProductHarvestMultiplier. The seed item it reports is the herb seeds
 * registry entry.
 */
package com.teldavo.cultivation.block;

import com.teldavo.cultivation.registry.ModItems;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootParams;

import org.jetbrains.annotations.NotNull;

/**
 * Spirit Herb crop; can only be planted on spirit field blocks and cannot be bonemealed.
 */
public class HerbCropBlock extends CropBlock {

    public HerbCropBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected boolean m_6266_(@NotNull BlockState state, @NotNull BlockGetter level, @NotNull BlockPos pos) {
        // Only the block of the supporting state is checked; level and position are ignored, so
        // any SpiritFieldBlock state qualifies whatever its properties.
        return state.m_60734_() instanceof SpiritFieldBlock;
    }

    @Override
    public boolean m_7898_(@NotNull BlockState state, @NotNull LevelReader level, @NotNull BlockPos pos) {
        // Survival reuses the placement rule against the block directly below, so the crop holds
        // only while a SpiritFieldBlock remains underneath.
        BlockPos below = pos.m_7495_();
        return m_6266_(level.m_8055_(below), level, below);
    }

    @Override
    public void m_213898_(@NotNull BlockState state, @NotNull ServerLevel level, @NotNull BlockPos pos,
            @NotNull RandomSource random) {
        SpiritPlantCropBlock.growWithoutLightOnSpiritField(this, state, level, pos, random);
    }

    @Override
    public boolean m_7370_(@NotNull LevelReader level, @NotNull BlockPos pos,
            @NotNull BlockState state, boolean client) {
        return false;
    }

    @Override
    public @NotNull java.util.List<ItemStack> m_49635_(@NotNull BlockState state,
            @NotNull LootParams.Builder builder) {
        java.util.List<ItemStack> drops = super.m_49635_(state, builder);
        // A state that fails m_52307_ gets the plain drops unchanged; only a state passing it has
        // the multiplier applied for the HERB item.
        if (!m_52307_(state)) {
            return drops;
        }
        return SpiritFieldBlock.applyProductHarvestMultiplier(
                drops, builder, ModItems.HERB.get());
    }

    @Override
    protected @NotNull ItemLike m_6404_() {
        return ModItems.HERB_SEEDS.get();
    }
}
