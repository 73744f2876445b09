/*
 * Computes a circular array radius around a sect centre from the horizontal footprints of its
 * generated buildings, and tests whether a footprint lies wholly inside or wholly outside a circle
 * of given radius. fit finds the footprint corner farthest from the centre and rounds its distance
 * up. It then adds BUILDING_MARGIN and passes the sum through
 * FormationCorePlateBlockEntity.clampFlagEffectRadius. It also reports whether the counted
 * buildings cover both types in REQUIRED_LEGACY_BUILDINGS. Only x and z are compared; heights play
 * no part.
 */
package com.teldavo.cultivation.cultivation.sect;

import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;

/** Deterministic migration fit for procedural sect array radii. */
public final class GeneratedSectArrayRadiusRules {
    public static final int SCHEMA_VERSION = 1;
    /**
     * Blocks added beyond the farthest corner distance before clamping.
     */
    public static final int BUILDING_MARGIN = 5;
    /** Gate type ignored by the radius fit. */
    public static final String PILLARED_GATEHOUSE = "pillared_gatehouse";

    /**
     * fit sets sufficientForLegacyRecalibration only when both types appear among the buildings it
     * counted.
     */
    private static final Set<String> REQUIRED_LEGACY_BUILDINGS = Set.of("sect_protection_array", "sect_main_hall");

    private GeneratedSectArrayRadiusRules() {
    }

    public record BuildingBounds(String type, BlockPos origin, int sizeX, int sizeZ) {
        public BuildingBounds {
            // Null parts are replaced so later calls need no null checks; the empty type is then
            // rejected by valid.
            type = type == null ? "" : type;
            origin = origin == null ? BlockPos.f_121853_ : origin.m_7949_();
        }

        public boolean valid() {
            // Footprints are inclusive: a size of 4 spans origin through origin plus 3.
            return !type.isBlank() && sizeX > 0 && sizeZ > 0;
        }
    }

    public record FitResult(boolean sufficientForLegacyRecalibration, int radius,
                            int farthestBuildingCornerDistance, int includedBuildingCount) {
        private static FitResult insufficient() {
            return new FitResult(false, 0, 0, 0);
        }
    }

    public static FitResult fit(BlockPos sectCenter, Collection<BuildingBounds> buildings) {
        // Null or empty input, or input in which every building is skipped, yields an all-zero
        // insufficient result.
        if (sectCenter == null || buildings == null || buildings.isEmpty()) return FitResult.insufficient();
        long farthestDistanceSquared = -1L;
        int included = 0;
        Set<String> presentTypes = new LinkedHashSet<>();
        for (BuildingBounds building : buildings) {
            // Gatehouses, nulls and invalid bounds are skipped and do not count toward
            // includedBuildingCount.
            if (building == null || !building.valid() || PILLARED_GATEHOUSE.equals(building.type())) continue;
            included++;
            presentTypes.add(building.type());
            int maxX = building.origin().m_123341_() + building.sizeX() - 1;
            int maxZ = building.origin().m_123343_() + building.sizeZ() - 1;
            // Example: centre at x=0, z=0 and a 4 by 3 footprint at x=10, z=0 has its farthest
            // corner at (13, 2); 13*13 + 2*2 = 173, whose root 13.15 rounds up to 14, and 14 + 5 =
            // 19 goes to the clamp.
            farthestDistanceSquared = Math.max(farthestDistanceSquared,
                    distanceSquared(sectCenter, building.origin().m_123341_(), building.origin().m_123343_()));
            farthestDistanceSquared = Math.max(farthestDistanceSquared,
                    distanceSquared(sectCenter, building.origin().m_123341_(), maxZ));
            farthestDistanceSquared = Math.max(farthestDistanceSquared,
                    distanceSquared(sectCenter, maxX, building.origin().m_123343_()));
            farthestDistanceSquared = Math.max(farthestDistanceSquared,
                    distanceSquared(sectCenter, maxX, maxZ));
        }
        if (included == 0 || farthestDistanceSquared < 0L) return FitResult.insufficient();
        // Rounding up keeps the farthest corner within the unclamped radius.
        int farthest = (int) Math.ceil(Math.sqrt((double) farthestDistanceSquared));
        int radius = FormationCorePlateBlockEntity.clampFlagEffectRadius(farthest + BUILDING_MARGIN);
        // Radius and counts are filled in even when this flag is false.
        boolean sufficientForLegacyRecalibration = presentTypes.containsAll(REQUIRED_LEGACY_BUILDINGS);
        return new FitResult(sufficientForLegacyRecalibration, radius, farthest, included);
    }

    /** True when every (x,z) cell of the building's footprint lies beyond the radius. */
    public static boolean fullyOutside(BlockPos sectCenter, int radius, BuildingBounds building) {
        // Invalid input gives false here and in fullyInside, so such a building counts as neither;
        // a footprint crossing the circle is also neither.
        if (sectCenter == null || building == null || !building.valid()) return false;
        long radiusSquared = (long) radius * radius;
        int maxX = building.origin().m_123341_() + building.sizeX() - 1;
        int maxZ = building.origin().m_123343_() + building.sizeZ() - 1;
        // Every cell is tested, sizeX times sizeZ checks, because a circle can cut a rectangle's
        // edge between corners while all four corners stay outside.
        for (int x = building.origin().m_123341_(); x <= maxX; x++) {
            for (int z = building.origin().m_123343_(); z <= maxZ; z++) {
                if (distanceSquared(sectCenter, x, z) <= radiusSquared) return false;
            }
        }
        return true;
    }

    /** True when every horizontal corner is inside the circle. */
    public static boolean fullyInside(BlockPos sectCenter, int radius, BuildingBounds building) {
        if (sectCenter == null || building == null || !building.valid()) return false;
        // Corners suffice here: the disc is convex, so if all four corners lie within it the whole
        // rectangle does.
        long radiusSquared = (long) radius * radius;
        int maxX = building.origin().m_123341_() + building.sizeX() - 1;
        int maxZ = building.origin().m_123343_() + building.sizeZ() - 1;
        return distanceSquared(sectCenter, building.origin().m_123341_(), building.origin().m_123343_()) <= radiusSquared
                && distanceSquared(sectCenter, building.origin().m_123341_(), maxZ) <= radiusSquared
                && distanceSquared(sectCenter, maxX, building.origin().m_123343_()) <= radiusSquared
                && distanceSquared(sectCenter, maxX, maxZ) <= radiusSquared;
    }

    private static long distanceSquared(BlockPos center, int x, int z) {
        // Coordinates are widened to long before subtracting and squaring so that extreme
        // positions cannot overflow int.
        long dx = (long) x - center.m_123341_();
        long dz = (long) z - center.m_123343_();
        return dx * dx + dz * dz;
    }
}
