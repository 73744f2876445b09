// Stand-in for Minecraft's BlockColor: the tint of a block at a place.
package net.minecraft.client.color.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;

@FunctionalInterface
public interface BlockColor {
    /** the ARGB tint of the state at the position for a tint index */
    int getColor(BlockState state, BlockAndTintGetter level, BlockPos pos, int tintIndex);
}
