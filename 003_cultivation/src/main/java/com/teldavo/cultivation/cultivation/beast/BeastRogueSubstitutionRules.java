/*
 * Decides whether a naturally spawned or chunk-generated beast is substituted. The choice is
 * deterministic: seedFor mixes the world seed with the block coordinates, and substitutes draws
 * one boolean from a java.util.Random seeded with that value. The same position in the same world
 * therefore always gives the same answer, true about half the time. isHabitableForHumanForm only
 * allows positions free of water and lava contact.
 */
package com.teldavo.cultivation.cultivation.beast;

import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.MobSpawnType;

import org.jetbrains.annotations.Nullable;

public final class BeastRogueSubstitutionRules {

    /**
     * The salt is XORed into the world seed and also reused as the multiplier for y.
     */
    private static final long SEED_SALT = 0x9E3779B97F4A7C15L;

    private BeastRogueSubstitutionRules() {
    }

    public static boolean isSubstitutableSpawn(@Nullable MobSpawnType spawnType) {
        return spawnType == MobSpawnType.NATURAL
                || spawnType == MobSpawnType.CHUNK_GENERATION;
    }

    public static boolean isHabitableForHumanForm(boolean touchingOrInWaterOrLava) {
        return !touchingOrInWaterOrLava;
    }

    public static boolean substitutes(long worldSeed, BlockPos pos) {
        return new Random(seedFor(worldSeed, pos)).nextBoolean();
    }

    /**
     * A null position is treated as the origin. All multiplications wrap on long overflow, which
     * is intended mixing rather than an error.
     */
    public static long seedFor(long worldSeed, @Nullable BlockPos pos) {
        long x = pos == null ? 0L : pos.m_123341_();
        long y = pos == null ? 0L : pos.m_123342_();
        long z = pos == null ? 0L : pos.m_123343_();
        long mixed = worldSeed ^ SEED_SALT;
        mixed = mixed * 6364136223846793005L + x * 2685821657736338717L;
        mixed = mixed * 6364136223846793005L + y * SEED_SALT;
        mixed = mixed * 6364136223846793005L + z * -4417276706812531889L;
        return mixed;
    }
}
