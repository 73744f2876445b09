// Stand-in for Minecraft's TreeFeature: only its position check used by tree-like features.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

public final class TreeFeature {
    private TreeFeature() {
    }

    /** validTreePos: a tree may grow into the position when it is air or replaceable. */
    public static boolean m_67272_(LevelAccessor level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        return state.m_60795_() || state.m_247087_();
    }
}
