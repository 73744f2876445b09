/*
 * Tests whether a lake placed at a given origin would overlap the ground of any nearby city site.
 * A lake covers a 16 by 16 column from y-4 to y+3. For every city site within 128 blocks, each
 * column near the city is checked, and a ground height is rebuilt for it: the city floor plus the
 * tallest asset over the footprint, or a blend toward natural terrain across the surrounding
 * apron.
 */
package com.teldavo.cultivation.city;

import java.util.function.IntBinaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/** Keeps generated lakes from cutting into the surface of city sites. */
public final class CityLakeProtection {
    /**
     * Tallest asset height minus one; with an empty catalog, orElse(1) makes this 0.
     */
    private static final int TOP = AssetCatalog.ALL.values().stream().mapToInt(AssetCatalog.Asset::height).max().orElse(1) - 1;

    private CityLakeProtection() {}

    public static boolean prevents(WorldGenLevel world, BlockPos origin) {
        // Only runs during chunk generation regions; everything else returns false.
        if (!(world instanceof WorldGenRegion)) return false;
        ServerLevel level = world.m_6018_();
        if (!CityFeature.allowedDimension(level) || !level.m_7654_().m_129910_().m_246337_().m_247749_()) return false;
        BoundingBox lake = new BoundingBox(origin.m_123341_(), origin.m_123342_() - 4, origin.m_123343_(),
                origin.m_123341_() + 15, origin.m_123342_() + 3, origin.m_123343_() + 15);
        for (CityFeature.Site site : CityFeature.intersecting(level, lake.m_162395_(), lake.m_162398_(), lake.m_162399_(), lake.m_162401_(), 128)) {
            if (intersectsSurface(site, lake, (x, z) -> CityFeature.height(level, x, z), CityGenerationPolicy.naturalTerrain(
                    level, site.x(), site.z()))) return true;
        }
        return false;
    }

    private static boolean horizontal(BoundingBox box, int x, int z, int size) {
        // Horizontal overlap of the box with the city footprint widened by 128 on each side.
        return box.m_162399_() >= x - 128 && box.m_162395_() <= x + size - 1 + 128
                && box.m_162401_() >= z - 128 && box.m_162398_() <= z + size - 1 + 128;
    }

    private static boolean intersectsSurface(CityFeature.Site city, BoundingBox lake, IntBinaryOperator terrain) {
        return intersectsSurface(city, lake, terrain, true);
    }

    private static boolean intersectsSurface(CityFeature.Site city, BoundingBox lake,
                                             IntBinaryOperator terrain, boolean natural) {
        if (!horizontal(lake, city.x(), city.z(), city.size())) return false;
        // The apron is the city's terrainWidth for natural terrain and a fixed 16 otherwise.
        int apron = natural ? city.terrainWidth() : 16;
        int minX = Math.max(lake.m_162395_(), city.x() - apron), maxX = Math.min(lake.m_162399_(), city.x() + city.size() - 1 + apron);
        int minZ = Math.max(lake.m_162398_(), city.z() - apron), maxZ = Math.min(lake.m_162401_(), city.z() + city.size() - 1 + apron);
        for (int x = minX; x <= maxX; x++) for (int z = minZ; z <= maxZ; z++) {
            int lx = x - city.x(), lz = z - city.z();
            // Chebyshev distance outside the footprint; for example lx = -3 with lz inside gives
            // 3, and any column inside gives 0.
            int distance = Math.max(Math.max(-lx, lx - (city.size() - 1)), Math.max(-lz, lz - (city.size() - 1)));
            int base = city.ground();
            if (distance > 0) {
                double d = natural ? CityTerrain.distance(lx, lz, city.size()) : distance;
                if (d > apron) continue;
                int h = terrain.applyAsInt(x, z);
                // The non-natural blend is linear; ground 64, terrain 80, d = 8 and apron 16 give
                // 64 + 16 * 0.5 = 72.
                base = natural ? CityTerrain.height(base, h, d, apron) : (int) Math.round(base + (h - base) * (d / apron));
            }
            int top = base + (distance > 0 ? 0 : TOP);
            // Hits when the lake's vertical span overlaps the band from three blocks below base up
            // to top.
            if (lake.m_162400_() >= base - 3 && lake.m_162396_() <= top) return true;
        }
        return false;
    }
}
