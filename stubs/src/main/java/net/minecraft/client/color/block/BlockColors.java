// Stand-in for Minecraft's BlockColors: the tint of a block; untinted (white) here.
package net.minecraft.client.color.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;

public class BlockColors {
    /** getColor(state, level, pos, tintIndex): -1 means no tint */
    public int m_92577_(BlockState state, BlockAndTintGetter level, BlockPos pos, int tintIndex) {
        return -1;
    }
}
