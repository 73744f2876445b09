// Stand-in for Minecraft's WalkNodeEvaluator: rates blocks for walking mobs (solid blocks block, air over a solid floor is walkable).
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

public class WalkNodeEvaluator extends NodeEvaluator {
    /** getBlockPathType: as getBlockPathTypeStatic */
    @Override
    public BlockPathTypes m_8086_(BlockGetter level, int x, int y, int z) {
        return m_77604_(level, new BlockPos.MutableBlockPos(x, y, z));
    }

    /** getFloorLevel(pos): the height a mob stands at in that block */
    protected double m_142213_(BlockPos pos) {
        return m_77611_(f_77312_, pos);
    }

    /** isAmphibious: walkers are not */
    protected boolean m_141974_() {
        return false;
    }

    /** getBlockPathTypeStatic: water is WATER, a solid block is BLOCKED, else WALKABLE over a solid floor and BLOCKED over air */
    public static BlockPathTypes m_77604_(BlockGetter level, BlockPos.MutableBlockPos pos) {
        BlockState state = level.m_8055_(pos);
        if (!state.m_60819_().m_76178_()) {
            return BlockPathTypes.WATER;
        }
        if (!state.m_60795_()) {
            return BlockPathTypes.BLOCKED;
        }
        BlockState below = level.m_8055_(new BlockPos(pos.m_123341_(), pos.m_123342_() - 1, pos.m_123343_()));
        return below.m_60795_() ? BlockPathTypes.BLOCKED : BlockPathTypes.WALKABLE;
    }

    /** getFloorLevel(level, pos): the top of the block below (the stand-in's blocks are full cubes) */
    public static double m_77611_(BlockGetter level, BlockPos pos) {
        BlockPos below = new BlockPos(pos.m_123341_(), pos.m_123342_() - 1, pos.m_123343_());
        return level.m_8055_(below).m_60795_() ? pos.m_123342_() - 1 : pos.m_123342_();
    }

    /** isBurningBlock: fire, soul fire, lava and magma */
    public static boolean m_77622_(BlockState state) {
        return state.m_60713_(net.minecraft.world.level.block.Blocks.f_50083_) || state.m_60713_(net.minecraft.world.level.block.Blocks.f_50084_)
                || state.m_60713_(net.minecraft.world.level.block.Blocks.f_49991_) || state.m_60713_(net.minecraft.world.level.block.Blocks.f_50450_);
    }
}
