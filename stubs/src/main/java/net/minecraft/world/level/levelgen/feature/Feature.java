// Stand-in for Minecraft's Feature: a world-gen feature that places blocks when asked.
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.Codec;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

public abstract class Feature<FC extends FeatureConfiguration> {
    private final Codec<FC> codec;

    public Feature(Codec<FC> codec) {
        this.codec = codec;
    }

    /** configuredCodec: reads this feature's configuration into a configured feature of it */
    public Codec<ConfiguredFeature<FC, Feature<FC>>> m_65787_() {
        Feature<FC> self = this;
        return new Codec<>() {
            @Override
            public <T> com.mojang.serialization.DataResult<ConfiguredFeature<FC, Feature<FC>>> parse(
                    com.mojang.serialization.DynamicOps<T> ops, T input) {
                return codec.parse(ops, input).flatMap(config -> com.mojang.serialization.DataResult.success(new ConfiguredFeature<>(self, config)));
            }
        };
    }

    /** place: places the feature; true when it placed something (a feature overrides this or the readable place). */
    public boolean m_142674_(FeaturePlaceContext<FC> context) {
        return place(context);
    }

    /** place (readable name; reached through m_142674_). */
    public boolean place(FeaturePlaceContext<FC> context) {
        return false;
    }

    /** place(config, level, generator, random, origin): builds the placing context and places the feature */
    public boolean m_225028_(FC config, net.minecraft.world.level.WorldGenLevel level,
            net.minecraft.world.level.chunk.ChunkGenerator generator, net.minecraft.util.RandomSource random,
            net.minecraft.core.BlockPos origin) {
        return m_142674_(new FeaturePlaceContext<>(level, random, origin, config));
    }

    /** TREE: the tree feature, configured by a TreeConfiguration */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static final Feature<net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration> f_65760_ =
            new TreeFeature((com.mojang.serialization.Codec) net.minecraft.world.level.levelgen.feature.configurations.TreeConfiguration.f_68184_);

    static {
        // The game's own features are in the feature registry under their vanilla ids.
        net.minecraftforge.registries.ForgeRegistries.FEATURES.register(new net.minecraft.resources.ResourceLocation("minecraft", "tree"), f_65760_);
    }
}
