package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.QiElement;
import com.teldavo.cultivation.registry.ModDimensions;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

/**
 * Heaven-and-earth Qi that gathers by itself. Most worlds breathe it out at a base rate of
 * {@link #BASE_ORBS_PER_SECOND} (six a minute, "normal"), more on heights and far more in the
 * spirit realm; the underworld and the pocket worlds of cultivators produce none.
 */
public final class NaturalQiSpawner {
    private NaturalQiSpawner() {}

    public static final double BASE_ORBS_PER_SECOND = 0.1D;

    /** What a Qi-sensing tool reads at a spot: orbs per second and the element that dominates (or null). */
    public record Reading(double orbsPerSecond, @Nullable QiElement dominantElement) {}

    public static boolean producesNaturalQi(ResourceKey<Level> dimension) {
        return dimension != null && !dimension.equals(ModDimensions.DIFU) && !dimension.equals(ModDimensions.INNER_WORLD)
                && !dimension.equals(ModDimensions.SMALL_DONGTIAN) && !dimension.equals(ModDimensions.BATTLE_HISTORY);
    }

    public static Reading localReading(ServerLevel level, BlockPos pos) {
        if (!producesNaturalQi(level.m_46472_())) return new Reading(0.0D, null);
        boolean spiritRealm = level.m_46472_().equals(ModDimensions.LINGJIE);
        double rate = BASE_ORBS_PER_SECOND * (spiritRealm ? 3.0D : 1.0D);
        // Heights are richer: +50 % above y 100.
        if (pos.m_123342_() > 100) rate *= 1.5D;
        return new Reading(rate, spiritRealm ? QiElement.PURE : null);
    }

    /** Blocks around a player within which natural Qi gathers. */
    public static final int SAMPLE_RADIUS = 16;
    /** Qi one naturally gathered orb carries. */
    public static final int ORB_QI = 10;

    /**
     * One second of natural Qi around a player: a random spot within {@link #SAMPLE_RADIUS}
     * blocks is picked and, with the spot's orbs-per-second rate as the chance, an orb of its
     * dominant element (a random basic element where none dominates) gathers on the surface there.
     * A spot in a chunk that is not resident is skipped: sampling never loads or waits for a chunk.
     */
    public static void tickPlayer(ServerLevel level, net.minecraft.server.level.ServerPlayer player) {
        if (level == null || player == null || !producesNaturalQi(level.m_46472_())) return;
        net.minecraft.util.RandomSource random = level.m_213780_();
        int x = player.m_146903_() + random.m_188503_(2 * SAMPLE_RADIUS + 1) - SAMPLE_RADIUS;
        int z = player.m_146907_() + random.m_188503_(2 * SAMPLE_RADIUS + 1) - SAMPLE_RADIUS;
        if (!com.teldavo.cultivation.util.ChunkResidency.isResident(level, x >> 4, z >> 4)) return;
        BlockPos surface = level.m_5452_(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                new BlockPos(x, 0, z));
        Reading reading = localReading(level, surface);
        if (random.m_188500_() >= reading.orbsPerSecond()) return;
        QiElement element = reading.dominantElement() != null ? reading.dominantElement()
                : QiElement.values()[1 + random.m_188503_(5)];
        level.m_7967_(new com.teldavo.cultivation.entity.QiOrbEntity(level, surface.m_123341_() + 0.5D,
                surface.m_123342_() + 0.5D, surface.m_123343_() + 0.5D, element, ORB_QI));
    }
}
