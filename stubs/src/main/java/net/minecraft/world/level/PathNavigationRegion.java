// Stand-in for Minecraft's PathNavigationRegion: the part of a level a path search reads (the stand-in reads the whole level).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class PathNavigationRegion implements BlockGetter {
    private final Level level;

    public PathNavigationRegion(Level level, BlockPos from, BlockPos to) {
        this.level = level;
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        return level.m_8055_(pos);
    }

    @Override
    public BlockEntity m_7702_(BlockPos pos) {
        return level.m_7702_(pos);
    }

    @Override
    public net.minecraft.world.level.material.FluidState m_6425_(BlockPos pos) {
        return level.m_6425_(pos);
    }
}
