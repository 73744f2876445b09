// Stand-in for Minecraft's NoneFeatureConfiguration: the empty feature configuration.
package net.minecraft.world.level.levelgen.feature.configurations;

import com.mojang.serialization.Codec;

public class NoneFeatureConfiguration implements FeatureConfiguration {
    private static final NoneFeatureConfiguration INSTANCE = new NoneFeatureConfiguration();
    /** CODEC */
    public static final Codec<NoneFeatureConfiguration> f_67815_ = Codec.unit(INSTANCE);
    /** CODEC (readable name). */
    public static final Codec<NoneFeatureConfiguration> CODEC = f_67815_;
}
