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
}
