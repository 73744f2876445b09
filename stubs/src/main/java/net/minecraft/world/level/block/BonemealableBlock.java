// Stand-in for Minecraft's BonemealableBlock: a block that bone meal can make grow.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;

public interface BonemealableBlock {
    /** isValidBonemealTarget: whether bone meal may be used on the state here. */
    boolean m_7370_(LevelReader level, BlockPos pos, BlockState state, boolean client);

    /** performBonemeal: bone meal took effect (nothing happens unless a block says otherwise). */
    default void m_214148_(ServerLevel level, RandomSource random, BlockPos pos, BlockState state) {
    }

    /** isBonemealSuccess: whether this use of bone meal takes effect (always, unless a block says otherwise) */
    default boolean m_214167_(net.minecraft.world.level.Level level, RandomSource random, BlockPos pos, BlockState state) {
        return true;
    }
}
