/*
 * Finds a y at which an entity can stand in a given column, for placing sect buildings. Dimensions
 * without a ceiling take the heightmap surface directly. Ceilinged ones clamp the preferred y into
 * a valid band, search outward from it with standable, and fall back to the preferred y when
 * nothing fits.
 */
package com.teldavo.cultivation.cultivation.sect;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * 宗门建筑共享的"脚下地面"求法。
 *
 * <p>以 {@code MOTION_BLOCKING_NO_LEAVES} 高度图为准，在参考高度附近寻找可站立的脚位。
 */
public final class SectGround {
    /** 自参考高度向上/向下搜索的最大距离。 */
    public static final int CEILING_SEARCH = 48;

    private SectGround() {}

    /**
     * 返回该列可站立的脚位 y：脚下方块为实心且无流体，脚与头两格非实心且无流体。
     *
     * @param floor 首选脚位 y
     */
    public static int feetY(ServerLevel level, int x, int z, int floor) {
        LevelChunk chunk = level.m_7726_().m_7131_(x >> 4, z >> 4);
        if (chunk == null) {
            return floor;
        }
        // The plus one turns the heightmap value into the first y above it, e.g. 63 gives 64.
        int surface = chunk.m_5885_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x & 15, z & 15) + 1;
        if (!level.m_6042_().f_63856_()) {
            // 无天花板的维度：直接取高度图地表。
            return surface;
        }
        // 有天花板的维度：在地表与逻辑高度内，自首选脚位上下交替搜索可立之处。
        int floorMin = level.m_141937_() + 1;
        // The cap is the lower of the surface and two below the logical top, so both the feet
        // block and the head block stay within logical height.
        int floorMax = Math.min(surface, level.m_141937_() + level.m_6042_().f_63865_() - 2);
        if (floorMax < floorMin) {
            return floor;
        }
        // Example: with a band of 1 to 100 and a preferred y of 150, the search starts at 100.
        int target = Math.max(floorMin, Math.min(floorMax, floor));
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // At each distance, above is tried before below, so a target of 40 is probed as 40, 41,
        // 39, 42, 38 and so on. Distance 0 is tested once.
        for (int delta = 0; delta <= CEILING_SEARCH; delta++) {
            if (target + delta <= floorMax && standable(chunk, cursor, x, target + delta, z)) {
                return target + delta;
            }
            if (delta > 0 && target - delta >= floorMin && standable(chunk, cursor, x, target - delta, z)) {
                return target - delta;
            }
        }
        // 找不到可立之处时退回首选脚位。
        return floor;
    }

    /** 在给定列上以其 y 为首选脚位求可站立的位置。 */
    public static BlockPos feet(ServerLevel level, BlockPos column) {
        return new BlockPos(column.m_123341_(), feetY(level, column.m_123341_(), column.m_123343_(), column.m_123342_()), column.m_123343_());
    }

    /**
     * The caller's cursor is reused for all three probes, so a whole search allocates a single
     * position.
     */
    private static boolean standable(LevelChunk chunk, BlockPos.MutableBlockPos cursor, int x, int feetY, int z) {
        BlockState floor = chunk.m_8055_(cursor.m_122178_(x, feetY - 1, z));
        if (!floor.m_280555_() || !floor.m_60819_().m_76178_()) {
            return false;
        }
        BlockState feet = chunk.m_8055_(cursor.m_122178_(x, feetY, z));
        if (feet.m_280555_() || !feet.m_60819_().m_76178_()) {
            return false;
        }
        BlockState head = chunk.m_8055_(cursor.m_122178_(x, feetY + 1, z));
        return !head.m_280555_() && head.m_60819_().m_76178_();
    }
}
