// Stand-in for Minecraft's BlockStateConfiguration: a feature configuration that names one block state.
package net.minecraft.world.level.levelgen.feature.configurations;

import net.minecraft.world.level.block.state.BlockState;

public class BlockStateConfiguration implements FeatureConfiguration {
    /** state: the block state the feature places. */
    public final BlockState f_67547_;

    public BlockStateConfiguration(BlockState state) {
        this.f_67547_ = state;
    }
}
