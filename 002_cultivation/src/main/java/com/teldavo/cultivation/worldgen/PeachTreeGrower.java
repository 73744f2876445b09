/*
 * Gives AbstractTreeGrower one fixed configured-feature key, built from the teldavo_cultivation
 * namespace and the peach_tree path, for growing peach saplings.
 */
package com.teldavo.cultivation.worldgen;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.grower.AbstractTreeGrower;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;

import org.jetbrains.annotations.Nullable;

/**
 * 桃树的生长器，始终生成桃树配置特征。
 */
public final class PeachTreeGrower extends AbstractTreeGrower {

    /**
     * It must match a configured feature registered as teldavo_cultivation:peach_tree.
     */
    public static final ResourceKey<ConfiguredFeature<?, ?>> PEACH_TREE = ResourceKey.m_135785_(Registries.f_256911_, new ResourceLocation("teldavo_cultivation", "peach_tree"));

    /**
     * Returns the same key on every call: neither the random source nor the hasFlowers flag
     * affects the result, so there is no flowering variant.
     */
    @Override
    @Nullable
    protected ResourceKey<ConfiguredFeature<?, ?>> m_213888_(RandomSource rand, boolean hasFlowers) {
        return PEACH_TREE;
    }
}
