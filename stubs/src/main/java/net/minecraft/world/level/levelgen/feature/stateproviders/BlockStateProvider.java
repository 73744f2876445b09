// Stand-in for Minecraft's BlockStateProvider: gives the block state a feature places at a position.
package net.minecraft.world.level.levelgen.feature.stateproviders;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BlockStateProvider {
    /** getState */
    public abstract BlockState m_213972_(RandomSource random, BlockPos pos);

}
