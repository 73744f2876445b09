package com.teldavo.cultivation.worldgen.rogue;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/**
 * Deterministic keys and rolls for rogue caves, ruins and lairs. Everything is a pure function of
 * its inputs: a piece seed comes from (world seed, start chunk), a cave key from (dimension, start
 * chunk), and each roll derives its own hash from a key and a fixed salt, so changing one salt
 * leaves every other roll unchanged.
 */
public final class RogueCaveKeys {
    private RogueCaveKeys() {
    }

    /** A 64-bit finalizer (SplitMix64): well-spread output for consecutive or similar inputs. */
    public static long mix64(long z) {
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }

    /** The hash of one roll: a key combined with a salt that names the roll. */
    public static long derive(long key, long salt) {
        return mix64(key ^ mix64(salt + 0x9E3779B97F4A7C15L));
    }

    /** A hash reduced to 0..bound-1 (bound must be at least 1). */
    public static int boundedInt(long hash, int bound) {
        return (int) Math.floorMod(hash, (long) bound);
    }

    /** A hash as a double in [0, 1), from its top 53 bits. */
    public static double unit(long hash) {
        return (hash >>> 11) * 0x1.0p-53;
    }

    /** The seed of the piece started in a chunk of a world: a pure function of (world seed, start chunk). */
    public static long pieceSeed(long worldSeed, ChunkPos start) {
        return derive(worldSeed, start.m_45588_());
    }

    /** The key of the cave started in a chunk of a dimension: a pure function of (dimension, start chunk). */
    public static long caveKey(ResourceKey<Level> dimension, ChunkPos start) {
        long dim = mix64(dimension.m_135782_().toString().hashCode() * 0x9E3779B97F4A7C15L);
        return derive(dim, start.m_45588_());
    }

    /** A roll in [0, 1) for one block of a piece, under a salt. */
    public static double positionHash(long pieceSeed, BlockPos pos, long salt) {
        return unit(derive(pieceSeed ^ pos.m_121878_(), salt));
    }
}
