// Stand-in for Minecraft's BlockStateConfiguration: a feature configuration that names one block state.
package net.minecraft.world.level.levelgen.feature.configurations;

import net.minecraft.world.level.block.state.BlockState;

public class BlockStateConfiguration implements FeatureConfiguration {
    /** state: the block state the feature places. */
    public final BlockState f_67547_;

    public BlockStateConfiguration(BlockState state) {
        this.f_67547_ = state;
    }

    /** CODEC: how the configuration is read from data (the stand-in reads none) */
    public static final com.mojang.serialization.Codec<BlockStateConfiguration> f_67546_ = new com.mojang.serialization.Codec<>() {
        @Override
        public String toString() {
            return "BlockStateConfiguration.CODEC";
        }
    };
}
