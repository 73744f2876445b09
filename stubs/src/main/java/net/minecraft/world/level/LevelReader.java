// Stand-in for Minecraft's LevelReader: the read-only level view (blocks, fluids, light, sea level, loaded chunks).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.material.FluidState;

public interface LevelReader extends BlockGetter {
    /** isLoaded: whether the block's chunk is loaded (every chunk is, unless a level says otherwise) */
    default boolean m_46805_(BlockPos pos) {
        return true;
    }

    /** getSeaLevel */
    default int m_5736_() {
        return 63;
    }

    /** getFluidState: the fluid of the block there */
    default FluidState m_6425_(BlockPos pos) {
        return m_8055_(pos).m_60819_();
    }

    /** getRawBrightness: the stand-in world is in full daylight everywhere */
    default int m_45524_(BlockPos pos, int skyDarken) {
        return 15;
    }

    /** getBiome: the stand-in world has no biome map, so every position is in one plain default biome */
    default net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> m_204166_(BlockPos pos) {
        return DefaultBiome.HOLDER;
    }

    /** The one biome of positions in the stand-in world. */
    final class DefaultBiome {
        static final net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> HOLDER =
                net.minecraft.core.Holder.m_205709_(new net.minecraft.world.level.biome.Biome());

        private DefaultBiome() {
        }
    }

    /** isEmptyBlock: air there */
    default boolean m_46859_(BlockPos pos) {
        return m_8055_(pos).m_60795_();
    }
}
