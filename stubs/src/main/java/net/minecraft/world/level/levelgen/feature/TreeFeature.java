// Stand-in for Minecraft's TreeFeature: the tree feature (the stand-in grows no trees) and its position check.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

public class TreeFeature extends Feature<net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration> {
    protected TreeFeature(com.mojang.serialization.Codec<net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration> codec) {
        super(codec);
    }

    /** validTreePos: a tree may grow into the position when it is air or replaceable. */
    public static boolean m_67272_(LevelAccessor level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        return state.m_60795_() || state.m_247087_();
    }
}
