/*
 * Sapling for one lingjie wood, with block properties copied from a vanilla block. Its grower
 * always resolves to the configured feature named lingjie_<wood>_tree.
 */
package com.teldavo.cultivation.worldgen.lingjie;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SaplingBlock;
import net.minecraft.world.level.block.grower.AbstractTreeGrower;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;

public final class LingjieSaplingBlock extends SaplingBlock {
    public LingjieSaplingBlock(String wood) {
        super(new AbstractTreeGrower() {
            @Override
            protected ResourceKey<ConfiguredFeature<?, ?>> m_213888_(RandomSource random, boolean flowers) {
                return ResourceKey.m_135785_(Registries.f_256911_, LingjieContent.id("lingjie_" + wood + "_tree"));
            }
        }, BlockBehaviour.Properties.m_60926_(Blocks.f_50746_));
    }
}
