// Stand-in for Minecraft's BlockGetter: a view of the blocks and block entities at positions.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public interface BlockGetter extends LevelHeightAccessor {
    /** getBlockState */
    BlockState m_8055_(BlockPos pos);

    /** getBlockEntity */
    BlockEntity m_7702_(BlockPos pos);

    /** getFluidState: the fluid of the block there */
    default net.minecraft.world.level.material.FluidState m_6425_(BlockPos pos) {
        return m_8055_(pos).m_60819_();
    }

    /** getMinBuildHeight (views without their own say: the stand-in world's -64) */
    @Override
    default int m_141937_() {
        return -64;
    }

    /** getHeight: rows (views without their own say: the stand-in world's 384) */
    @Override
    default int m_141928_() {
        return 384;
    }

    /** getBlockState (readable name). */
    default BlockState getBlockState(BlockPos pos) {
        return m_8055_(pos);
    }

    /** getBlockEntity (readable name). */
    default BlockEntity getBlockEntity(BlockPos pos) {
        return m_7702_(pos);
    }

    /**
     * traverseBlocks: walks the block cells the segment from start to end passes through, in order; the tester's
     * first non-null answer ends the walk, and when none answers the fail function gives the result.
     */
    static <T, C> T m_151361_(net.minecraft.world.phys.Vec3 start, net.minecraft.world.phys.Vec3 end, C context,
            java.util.function.BiFunction<C, BlockPos, T> tester, java.util.function.Function<C, T> onFail) {
        if (start.equals(end)) return onFail.apply(context);
        double dx = end.f_82479_ - start.f_82479_, dy = end.f_82480_ - start.f_82480_, dz = end.f_82481_ - start.f_82481_;
        int x = (int) Math.floor(start.f_82479_), y = (int) Math.floor(start.f_82480_), z = (int) Math.floor(start.f_82481_);
        int endX = (int) Math.floor(end.f_82479_), endY = (int) Math.floor(end.f_82480_), endZ = (int) Math.floor(end.f_82481_);
        BlockPos.MutableBlockPos cell = new BlockPos.MutableBlockPos(x, y, z);
        T first = tester.apply(context, cell);
        if (first != null) return first;
        int stepX = Integer.signum(endX - x), stepY = Integer.signum(endY - y), stepZ = Integer.signum(endZ - z);
        double tDeltaX = stepX == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0D / dx);
        double tDeltaY = stepY == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0D / dy);
        double tDeltaZ = stepZ == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0D / dz);
        double tMaxX = stepX == 0 ? Double.POSITIVE_INFINITY : ((stepX > 0 ? x + 1 : x) - start.f_82479_) / dx;
        double tMaxY = stepY == 0 ? Double.POSITIVE_INFINITY : ((stepY > 0 ? y + 1 : y) - start.f_82480_) / dy;
        double tMaxZ = stepZ == 0 ? Double.POSITIVE_INFINITY : ((stepZ > 0 ? z + 1 : z) - start.f_82481_) / dz;
        int guard = Math.abs(endX - x) + Math.abs(endY - y) + Math.abs(endZ - z) + 3;
        while (guard-- > 0 && (x != endX || y != endY || z != endZ)) {
            if (tMaxX <= tMaxY && tMaxX <= tMaxZ) { x += stepX; tMaxX += tDeltaX; }
            else if (tMaxY <= tMaxZ) { y += stepY; tMaxY += tDeltaY; }
            else { z += stepZ; tMaxZ += tDeltaZ; }
            cell.m_122178_(x, y, z);
            T found = tester.apply(context, cell);
            if (found != null) return found;
        }
        return onFail.apply(context);
    }
}
