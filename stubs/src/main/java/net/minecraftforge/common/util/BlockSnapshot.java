// Stand-in for Forge's BlockSnapshot: a block position in a level with the state it had when the snapshot was taken.
package net.minecraftforge.common.util;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

public class BlockSnapshot {
    private final LevelAccessor level;
    private final BlockPos pos;
    private final BlockState state;

    public BlockSnapshot(LevelAccessor level, BlockPos pos, BlockState state) {
        this.level = level;
        this.pos = pos.m_7949_();
        this.state = state;
    }

    public LevelAccessor getLevel() {
        return level;
    }

    public BlockPos getPos() {
        return pos;
    }

    /** create(dimension, level, pos): snapshots the state now at pos */
    public static BlockSnapshot create(net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension,
            LevelAccessor level, BlockPos pos) {
        return new BlockSnapshot(level, pos, level.m_8055_(pos));
    }

    public BlockState getReplacedBlock() {
        return state;
    }

    /** restore(force, notifyNeighbors): puts the snapshotted state back (block update flags 3, or 2 without neighbours) */
    public boolean restore(boolean force, boolean notifyNeighbors) {
        if (!force && !level.m_8055_(pos).m_60734_().equals(state.m_60734_())) {
            return false;
        }
        return level.m_7731_(pos, state, notifyNeighbors ? 3 : 2);
    }
}
