/*
 * Checks whether everything an explosion's entity query would reach is loaded. It builds a cube
 * that reaches 2 * radius + 1 from the center and requires every chunk under it to be loaded.
 * Then, for each entity found in that cube, it also requires the chunks under the cube joined with
 * the entity's bounds widened by 1. Non-finite input or bounds, or a footprint over 256 chunks,
 * gives false.
 */
package com.teldavo.cultivation.talisman;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

final class TalismanExplosionFootprint {

    /** The entity query extends twice the explosion radius from the center. */
    private static final double VANILLA_ENTITY_DIAMETER_MULTIPLIER = 2.0;
    /** Extra one-block margin around the query box and each entity's bounds. */
    private static final double VANILLA_BOUNDS_MARGIN = 1.0;
    /**
     * 256 chunks in total; a 16 by 17 area (272) is refused even though each side alone is within
     * range.
     */
    private static final int MAX_CHUNKS_PER_FOOTPRINT = 16 * 16;

    private TalismanExplosionFootprint() {}

    /** Whether all chunks under the explosion's entity query and the entities it finds are loaded. */
    static boolean isLoaded(final ServerLevel level, final Vec3 center, final double radius) {
        if (level == null || !TalismanExecutor.finite(center) || !Double.isFinite(radius) || radius <= 0.0) {
            return false;
        }

        // For example, radius 4 gives a reach of 9, a cube 18 blocks across centered on the
        // explosion.
        final double reach = radius * VANILLA_ENTITY_DIAMETER_MULTIPLIER + VANILLA_BOUNDS_MARGIN;
        final AABB vanillaQuery = new AABB(
                center.f_82479_ - reach, center.f_82480_ - reach, center.f_82481_ - reach,
                center.f_82479_ + reach, center.f_82480_ + reach, center.f_82481_ + reach);
        if (!areChunksLoaded(level, vanillaQuery.f_82288_, vanillaQuery.f_82291_,
                vanillaQuery.f_82290_, vanillaQuery.f_82293_)) {
            return false;
        }

        // An entity that reaches past the cube widens the area that must be loaded, so one large
        // entity at the edge can fail the whole check.
        for (Entity candidate : level.m_45933_(null, vanillaQuery)) {
            final AABB bounds = candidate.m_20191_();
            if (!finite(bounds)) return false;
            if (!areChunksLoaded(level,
                    Math.min(vanillaQuery.f_82288_, bounds.f_82288_ - VANILLA_BOUNDS_MARGIN),
                    Math.max(vanillaQuery.f_82291_, bounds.f_82291_ + VANILLA_BOUNDS_MARGIN),
                    Math.min(vanillaQuery.f_82290_, bounds.f_82290_ - VANILLA_BOUNDS_MARGIN),
                    Math.max(vanillaQuery.f_82293_, bounds.f_82293_ + VANILLA_BOUNDS_MARGIN))) {
                return false;
            }
        }
        return true;
    }

    private static boolean areChunksLoaded(final ServerLevel level, final double minX, final double maxX,
                                           final double minZ, final double maxZ) {
        if (!Double.isFinite(minX) || !Double.isFinite(maxX)
                || !Double.isFinite(minZ) || !Double.isFinite(maxZ)) {
            return false;
        }
        // Flooring before the arithmetic shift keeps negative coordinates in the right chunk: -0.5
        // floors to -1, and -1 >> 4 is -1, not 0.
        final int minChunkX = Mth.m_14107_(minX) >> 4;
        final int maxChunkX = Mth.m_14107_(maxX) >> 4;
        final int minChunkZ = Mth.m_14107_(minZ) >> 4;
        final int maxChunkZ = Mth.m_14107_(maxZ) >> 4;
        // Sizes are computed in long so that extreme chunk indices cannot overflow int.
        final long chunkWidth = (long) maxChunkX - minChunkX + 1L;
        final long chunkDepth = (long) maxChunkZ - minChunkZ + 1L;
        // Example: a reach of 9 around x = 0 spans blocks -9..9, which is chunks -1..0, a width of
        // 2.
        if (chunkWidth <= 0L || chunkDepth <= 0L
                || chunkWidth > MAX_CHUNKS_PER_FOOTPRINT
                || chunkDepth > MAX_CHUNKS_PER_FOOTPRINT
                || chunkWidth * chunkDepth > MAX_CHUNKS_PER_FOOTPRINT) {
            return false;
        }
        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                // A chunk for which m_7131_ yields null fails the whole footprint.
                if (level.m_7726_().m_7131_(chunkX, chunkZ) == null) return false;
            }
        }
        return true;
    }

    private static boolean finite(final AABB bounds) {
        return bounds != null
                && Double.isFinite(bounds.f_82288_) && Double.isFinite(bounds.f_82289_)
                && Double.isFinite(bounds.f_82290_) && Double.isFinite(bounds.f_82291_)
                && Double.isFinite(bounds.f_82292_) && Double.isFinite(bounds.f_82293_);
    }
}
