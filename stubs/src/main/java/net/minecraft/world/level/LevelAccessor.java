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

    /** isClientSide: views that are no client level answer false */
    default boolean m_5776_() {
        return false;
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

    /** scheduleTick(pos, block, delay): views without ticks of their own drop it */
    default void m_186460_(BlockPos pos, net.minecraft.world.level.block.Block block, int delay) {
    }

    /** getChunkSource: views without chunks of their own have none */
    default net.minecraft.world.level.chunk.ChunkSource m_7726_() {
        throw new UnsupportedOperationException("no chunk source behind this view");
    }

    /** levelEvent: client effects (sounds, particles) by number; the stand-in has no clients */
    default void m_5898_(net.minecraft.world.entity.player.Player player, int type, BlockPos pos, int data) {
    }

    /** levelEvent without a player to leave out */
    default void m_46796_(int type, BlockPos pos, int data) {
        m_5898_(null, type, pos, data);
    }

    /** removeBlock: leaves the fluid the block held, or air */
    default boolean m_7471_(BlockPos pos, boolean moving) {
        return m_7731_(pos, m_6425_(pos).m_76188_(), 3 | (moving ? 64 : 0));
    }

    /** destroyBlock(pos, drop, breaker, recursionLeft): removes the block, leaving its fluid or air */
    default boolean m_7740_(BlockPos pos, boolean drop, net.minecraft.world.entity.Entity breaker, int recursionLeft) {
        if (m_8055_(pos).m_60795_()) return false;
        return m_7731_(pos, m_6425_(pos).m_76188_(), 3);
    }

    /** destroyBlock(pos, drop) */
    default boolean m_46961_(BlockPos pos, boolean drop) {
        return m_7740_(pos, drop, null, 512);
    }

    /** setBlock (readable name). */
    default boolean setBlock(BlockPos pos, net.minecraft.world.level.block.state.BlockState state, int flags) {
        return m_7731_(pos, state, flags);
    }
}
