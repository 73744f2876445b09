package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.util.ChunkResidency;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * 金羽玄皇 natural spawn gates.
 *
 * <p>A spawn passes a 1-in-{@link #SPAWN_CHANCE_DENOMINATOR} chance roll, a chunk
 * residency check, and the geometry gates: at or above {@link #MIN_SPAWN_Y} and
 * at or above the column's {@code WORLD_SURFACE} height, so nothing covers the
 * spawn point.</p>
 */
public final class JinyuXuanhuangSpawnRules {

    /** Denominator of the chance gate (1 in 6). */
    public static final int SPAWN_CHANCE_DENOMINATOR = 6;

    /** Lowest y at which a natural spawn is allowed. */
    public static final int MIN_SPAWN_Y = 62;

    private JinyuXuanhuangSpawnRules() {}

    /** Chance gate; a missing random source never passes. */
    public static boolean passesChanceGate(RandomSource random) {
        return random != null && random.m_188503_(SPAWN_CHANCE_DENOMINATOR) == 0;
    }

    /** Band gate. */
    public static boolean isWithinNaturalSpawnBand(int y) {
        // Inclusive: y 62 passes, y 61 fails.
        return y >= MIN_SPAWN_Y;
    }

    /** Sky-visibility gate: no block above the spawn point. */
    public static boolean isSkyVisible(int y, int worldSurfaceY) {
        // Equality passes, so a spawn point level with the surface height counts as open sky.
        return y >= worldSurfaceY;
    }

    /** Band + sky gates, the deterministic half of {@link #check}. */
    public static boolean passesGeometryGates(int y, int worldSurfaceY) {
        return isWithinNaturalSpawnBand(y) && isSkyVisible(y, worldSurfaceY);
    }

    /**
     * Gates run cheapest first: the chance roll, then residency, then the heightmap. Each later
     * gate runs only when the earlier ones pass.
     */
    public static boolean check(
            EntityType<JinyuXuanhuangEntity> type,
            LevelAccessor level,
            MobSpawnType reason,
            BlockPos pos,
            RandomSource random) {
        // Five of six attempts stop here, before any chunk lookup.
        if (!passesChanceGate(random)) return false;

        // A residency veto short-circuits before the surface height probe.
        if (!resident(level, pos)) return false;

        // Surface height is read for the spawn position's own column.
        int worldSurface = level.m_6924_(Heightmap.Types.WORLD_SURFACE, pos.m_123341_(), pos.m_123343_());
        return passesGeometryGates(pos.m_123342_(), worldSurface);
    }

    /**
     * Residency check so a spawn attempt never targets an unloaded chunk. Server
     * levels ask {@link ChunkResidency}; other levels fall back to whether the
     * chunk at {@code pos} is present.
     */
    public static boolean resident(LevelAccessor level, BlockPos pos) {
        return level instanceof ServerLevel server
                ? ChunkResidency.isResident(server, pos)
                : level.m_46805_(pos);
    }
}
