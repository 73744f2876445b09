// Stand-in for Minecraft's OreConfiguration: how an ore vein is configured (set by data; only its codec is named here).
package net.minecraft.world.level.levelgen.feature.configurations;

import com.mojang.serialization.Codec;

public class OreConfiguration implements FeatureConfiguration {
    /** CODEC */
    public static final Codec<OreConfiguration> f_67837_ = new Codec<>() {
        @Override
        public String toString() {
            return "OreConfiguration.CODEC";
        }
    };
}
