// Stand-in for Minecraft's LevelAccessor: the level view spawn rules and features use (reads plus scheduled ticks).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.material.Fluid;

public interface LevelAccessor extends LevelReader {
    /** scheduleTick(pos, fluid, delay): the stand-in has no flowing fluids, so fluid ticks do nothing */
    default void m_186469_(BlockPos pos, Fluid fluid, int delay) {
    }

    /** setBlock: true when the block changed (views that cannot write say so) */
    default boolean m_7731_(BlockPos pos, net.minecraft.world.level.block.state.BlockState state, int flags) {
        throw new UnsupportedOperationException("this level view cannot place blocks");
    }

    /** getMinBuildHeight */
    default int m_141937_() {
        return -64;
    }

    /** getMaxBuildHeight: one above the highest row */
    default int m_151558_() {
        return 320;
    }

    /** isOutsideBuildHeight */
    default boolean m_151570_(BlockPos pos) {
        return pos.m_123342_() < m_141937_() || pos.m_123342_() >= m_151558_();
    }
}
