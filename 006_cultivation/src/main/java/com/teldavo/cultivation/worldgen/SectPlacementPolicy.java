package com.teldavo.cultivation.worldgen;

import com.teldavo.cultivation.worldgen.qingqiu.QingqiuBiomeSource;
import com.teldavo.cultivation.worldgen.qingqiu.QingqiuSpawnPolicy;

import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * Decides whether a sect settlement footprint would overlap Qingqiu territory, including the
 * settlement and Taotie reservations of a Qingqiu biome source.
 */
public final class SectPlacementPolicy
{
    public static final int SKY_GROUND_CLEARANCE = 128;

    private SectPlacementPolicy() {}

    public static boolean overlapsQingqiu(BiomeSource source, Climate.Sampler climate,
            BoundingBox footprint)
    {
        // Centre and half-size of the footprint for the Qingqiu source's own reservation checks.
        int x = footprint.m_162395_() + footprint.m_71056_() / 2;
        // A span of 9 starting at 100 gives centre 104 and extent (9+1)/2 = 5, so the square
        // rounds up to cover the footprint.
        int z = footprint.m_162398_() + footprint.m_71058_() / 2;
        int extent = (Math.max(footprint.m_71056_(), footprint.m_71058_()) + 1) / 2;
        if (source instanceof QingqiuBiomeSource qingqiu)
            return qingqiu.reservesSettlementNear(x, z, extent)
                    || qingqiu.reservesTaotie(x, z, extent);
        // If no biome the source can produce is Qingqiu, sampling is skipped.
        if (source.m_207840_().stream()
                .noneMatch(QingqiuSpawnPolicy::isQingqiu))
            return false;

        // Shifting by 2 turns block coordinates into quart (4-block) coordinates. Quart heights 16
        // and 32 are block Y 64 and 128.
        for (int qx = footprint.m_162395_() >> 2; qx <= footprint.m_162399_() >> 2; qx++)
        {
            for (int qz = footprint.m_162398_() >> 2; qz <= footprint.m_162401_() >> 2; qz++)
                // Probe each quart column of the footprint at two fixed quart heights.
                if (QingqiuSpawnPolicy.isQingqiu(
                        source.m_203407_(qx, 16, qz, climate))
                        || QingqiuSpawnPolicy.isQingqiu(
                        source.m_203407_(qx, 32, qz, climate)))
                    return true;
        }
        return false;
    }

    /** Flat square box of the given half-size around (x, z). */
    public static BoundingBox footprint(int x, int z, int extent)
    {
        // Both Y bounds are 0, so only X and Z extents are meaningful.
        return new BoundingBox(x - extent, 0, z - extent, x + extent, 0, z + extent);
    }
}
