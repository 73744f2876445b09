// Stand-in for Forge's IClientBlockExtensions: per-block client hooks; the defaults change nothing.
package net.minecraftforge.client.extensions.common;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;

public interface IClientBlockExtensions {
    /** The hooks every block has unless it registers its own. */
    IClientBlockExtensions DEFAULT = new IClientBlockExtensions() {
    };

    /** the hooks of a block state's block */
    static IClientBlockExtensions of(BlockState state) {
        return DEFAULT;
    }

    /** whether the breaking particles take the block's tint (by default they do) */
    default boolean areBreakingParticlesTinted(BlockState state, BlockAndTintGetter level, BlockPos pos) {
        return true;
    }
}
