/*
 * Static helpers that give flying NPCs a target-relative height for ranged or melee fighting, and
 * a point on a circle around the target. Heights are clamped to the level's build range and, for
 * ranged use, to a band above the target's ground column.
 */
package com.teldavo.cultivation.entity.npc.ai;

import com.teldavo.cultivation.util.ChunkResidency;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/** Shared aerial combat geometry for flying NPCs. */
public final class FlightCombatGeometry {
    /**
     * Holds only static helpers, so no instance is created.
     */
    private FlightCombatGeometry() {
    }

    /** Target-relative ranged altitude, clamped above the target's ground column and within world height. */
    public static double rangedY(LivingEntity flyer, LivingEntity target, double heightDelta) {
        // The ground column comes from the resident chunk's heightmap; without one, the target's
        // block Y stands in.
        LevelChunk column = flyer.m_9236_() instanceof ServerLevel level
                ? ChunkResidency.residentChunk(level, target.m_20183_()) : null;
        int ground = column == null ? target.m_146904_() : column.m_5885_(
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, target.m_146903_() & 15, target.m_146907_() & 15);
        // Base height is the higher of m_20188_ plus 1.5 or ground plus 3. The result stays
        // between ground+3 and the lower of build top minus 2 and ground+15. Example: ground 64
        // with base plus delta at 82 is capped to 79.
        double base = Math.max(target.m_20188_() + 1.5D, ground + 3);
        return Math.max(flyer.m_9236_().m_141937_() + 1,
                Math.max(ground + 3, Math.min(Math.min(flyer.m_9236_().m_151558_() - 2, ground + 15),
                        base + heightDelta)));
    }

    /** Melee altitude that centers the flyer vertically on the target, clamped within world height. */
    public static double meleeY(LivingEntity flyer, LivingEntity target, double heightDelta) {
        // Offsets by half the height difference so both bodies share a vertical center;
        // heightDelta is damped to 4% of its value.
        double base = target.m_20186_() + (target.m_20206_() - flyer.m_20206_()) * 0.5D;
        return Math.max(flyer.m_9236_().m_141937_() + 0.1D,
                Math.min(flyer.m_9236_().m_151558_() - flyer.m_20206_() - 0.1D, base + heightDelta * 0.04D));
    }

    /**
     * Rotates the radial vector by angle through m_82524_, normalizes it, scales it to distance
     * and adds it to the target point.
     */
    public static Vec3 radialPoint(Vec3 target, Vec3 radial, double angle, double distance) {
        return target.m_82549_(radial.m_82524_((float) angle).m_82541_().m_82490_(distance));
    }
}
