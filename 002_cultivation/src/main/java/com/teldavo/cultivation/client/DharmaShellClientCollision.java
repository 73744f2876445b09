/*
 * Decides on the client whether a living entity may move into a block cell near other entities'
 * active shells. For each shell reported by DharmaBodyClientEffects, it fetches that shell's
 * geometry through a static per-owner cache that is valid for one level tick. The cell is blocked
 * only when it lies in a shell's wall band and the mover is outside that shell. The cache is
 * cleared whenever no shell is active.
 */
package com.teldavo.cultivation.client;

import com.teldavo.cultivation.event.DharmaBodyProtectionGeometry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class DharmaShellClientCollision {
    private static final double SHELL_BAND_TOLERANCE = 1.6;
    /**
     * One entry per owner id, reused only while its stored tick matches, so many cell checks in
     * one tick build each geometry once.
     */
    private static final Map<Integer, CachedGeometry> GEOMETRY_CACHE = new ConcurrentHashMap<>();

    private record CachedGeometry(long tick, DharmaBodyProtectionGeometry geometry) {}

    private DharmaShellClientCollision() {
    }

    public static boolean livingMayPass(Level level, BlockPos pos, LivingEntity living) {
        if (level == null || pos == null || living == null) {
            return true;
        }
        // Clearing here keeps geometry from outliving the shells it describes.
        if (!DharmaBodyClientEffects.hasAnyActiveShell()) {
            GEOMETRY_CACHE.clear();
            return true;
        }

        Vec3 cellCenter = Vec3.m_82512_(pos);
        Vec3 livingCenter = living.m_20191_().m_82399_();
        double inflation = livingCollisionInflation(living);
        long tick = level.m_46467_();
        // A one-element array lets the lambda record a result; once it is set, the remaining
        // shells are skipped.
        final boolean[] blocked = {false};
        DharmaBodyClientEffects.forEachActiveShell(tick, (entityId, scale, yawDegrees, ageTicks) -> {
            // An entity's own shell never blocks it.
            if (blocked[0] || living.m_19879_() == entityId) {
                return;
            }

            DharmaBodyProtectionGeometry geometry = cachedGeometry(level, tick, entityId, scale, yawDegrees, ageTicks);
            if (geometry == null) {
                return;
            }
            // The cell lies in the shell's wall band; block it unless the living entity is already inside the shell.
            if (geometry.contains(cellCenter, SHELL_BAND_TOLERANCE) && !geometry.contains(cellCenter, -SHELL_BAND_TOLERANCE)) {
                if (!geometry.contains(livingCenter, inflation)) {
                    blocked[0] = true;
                }
            }
        });
        return !blocked[0];
    }

    private static DharmaBodyProtectionGeometry cachedGeometry(
            Level level,
            long tick,
            int entityId,
            float scale,
            float yawDegrees,
            int ageTicks) {
        CachedGeometry cached = GEOMETRY_CACHE.get(entityId);
        if (cached != null && cached.tick() == tick) {
            return cached.geometry();
        }

        Entity owner = level.m_6815_(entityId);
        if (owner instanceof LivingEntity ownerLiving) {
            DharmaBodyProtectionGeometry geometry = DharmaBodyProtectionGeometry.of(
                    ownerLiving,
                    scale,
                    yawDegrees,
                    transitionBucket(ageTicks));
            GEOMETRY_CACHE.put(entityId, new CachedGeometry(tick, geometry));
            return geometry;
        }

        // When the owner is missing or not living, its entry is dropped and that shell is ignored
        // for this cell.
        GEOMETRY_CACHE.remove(entityId);
        return null;
    }

    /**
     * Maps shell age to a stage from 0 to 10: 0 for the first 120 ticks, then 0 to 9 over the next
     * 20 ticks, and 10 after that. For example, age 130 gives 10*10/20 = 5.
     */
    private static int transitionBucket(int ageTicks) {
        int riseTicks = 120;
        int shrinkTicks = 20;
        if (ageTicks < riseTicks) {
            return 0;
        }
        int shrinkAge = ageTicks - riseTicks;
        if (shrinkAge >= shrinkTicks) {
            return 10;
        }
        return Math.min(9, shrinkAge * 10 / shrinkTicks);
    }

    // Half-diagonal of the entity's bounding box, used as the containment margin.
    private static double livingCollisionInflation(LivingEntity living) {
        // The 0.05 floors keep the margin positive for tiny boxes. For width 0.6 and height 1.8,
        // the result is sqrt(0.18+0.81) ≈ 0.995.
        double halfWidth = Math.max(0.05, living.m_20205_() * 0.5);
        double halfHeight = Math.max(0.05, living.m_20206_() * 0.5);
        return Math.sqrt(halfWidth * halfWidth * 2.0 + halfHeight * halfHeight);
    }
}
