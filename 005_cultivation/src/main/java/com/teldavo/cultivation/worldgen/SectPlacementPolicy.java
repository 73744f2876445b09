/*
 * Decides whether a structure footprint would intrude on Qingqiu land. A QingqiuBiomeSource
 * answers through its settlement reservation around the footprint centre; any other source is
 * skipped when it lists no Qingqiu biome, else scanned under the footprint.
 */
package com.teldavo.cultivation.worldgen;

import com.teldavo.cultivation.worldgen.qingqiu.QingqiuBiomeSource;
import com.teldavo.cultivation.worldgen.qingqiu.QingqiuSpawnPolicy;

import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

public final class SectPlacementPolicy {
    public static final int SKY_GROUND_CLEARANCE = 128;

    private SectPlacementPolicy() {
    }

    public static boolean overlapsQingqiu(
            BiomeSource source,
            Climate.Sampler climate,
            net.minecraft.world.level.levelgen.structure.BoundingBox footprint
    ) {
        int x = footprint.m_162395_() + footprint.m_71056_() / 2;
        int z = footprint.m_162398_() + footprint.m_71058_() / 2;
        // Half the larger span, rounded up: a box from 92 with span 17 gives centre 92 + 8 = 100
        // and extent (17 + 1) / 2 = 9.
        int extent = (Math.max(footprint.m_71056_(), footprint.m_71058_()) + 1) / 2;
        if (source instanceof QingqiuBiomeSource qingqiu) {
            return qingqiu.reservesSettlementNear(x, z, extent);
        }
        if (source.m_207840_().stream().noneMatch(QingqiuSpawnPolicy::isQingqiu)) {
            return false;
        }

        // Sample biomes at quart resolution across the footprint, at two heights.
        for (int qx = footprint.m_162395_() >> 2; qx <= footprint.m_162399_() >> 2; qx++) {
            for (int qz = footprint.m_162398_() >> 2; qz <= footprint.m_162401_() >> 2; qz++) {
                if (QingqiuSpawnPolicy.isQingqiu(source.m_203407_(qx, 16, qz, climate))
                        || QingqiuSpawnPolicy.isQingqiu(source.m_203407_(qx, 32, qz, climate))) {
                    return true;
                }
            }
        }
        return false;
    }

    public static BoundingBox footprint(int x, int z, int extent) {
        // Height is fixed at 0 since only x and z are read; each axis spans 2 * extent + 1 blocks.
        return new BoundingBox(x - extent, 0, z - extent, x + extent, 0, z + extent);
    }
}
