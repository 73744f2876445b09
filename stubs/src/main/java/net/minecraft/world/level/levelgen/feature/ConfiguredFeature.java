// Stand-in for Minecraft's ConfiguredFeature: a world-gen feature with its configuration (only the type is used).
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

public record ConfiguredFeature<FC extends FeatureConfiguration, F extends Feature<FC>>(F feature, FC config) {
    /** feature */
    public F f_65377_() {
        return feature;
    }

    /** place: the feature placed at the position with this configuration; true when it placed something */
    public boolean m_224953_(net.minecraft.world.level.WorldGenLevel level, net.minecraft.world.level.chunk.ChunkGenerator generator,
            net.minecraft.util.RandomSource random, net.minecraft.core.BlockPos origin) {
        return feature.m_142674_(new FeaturePlaceContext<>(level, random, origin, config));
    }

    /** config */
    public FC f_65378_() {
        return config;
    }
}
