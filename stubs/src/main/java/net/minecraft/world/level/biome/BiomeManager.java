// Stand-in for Minecraft's BiomeManager: looks up the biome at block positions of a level view.
package net.minecraft.world.level.biome;

public class BiomeManager {
    private final net.minecraft.world.level.LevelReader source;

    public BiomeManager(net.minecraft.world.level.LevelReader source) {
        this.source = source;
    }

    /** The level view biomes are read from. */
    public net.minecraft.world.level.LevelReader source() {
        return source;
    }

    /** Where a biome manager reads the biome of a quart (4x4x4 blocks) from. */
    @FunctionalInterface
    public interface NoiseBiomeSource {
        /** getNoiseBiome: the biome at quart coordinates */
        net.minecraft.core.Holder<Biome> m_203495_(int quartX, int quartY, int quartZ);
    }

    private NoiseBiomeSource noiseSource;

    /** withDifferentSource: the same lookup reading quarts from another source */
    public BiomeManager m_186687_(NoiseBiomeSource source) {
        BiomeManager other = new BiomeManager(this.source);
        other.noiseSource = source;
        return other;
    }

    /**
     * getBiome: the biome of the block's quart, read once from the noise source (the stand-in does
     * not blur quart borders).
     */
    public net.minecraft.core.Holder<Biome> m_204214_(net.minecraft.core.BlockPos pos) {
        int qx = pos.m_123341_() >> 2;
        int qy = pos.m_123342_() >> 2;
        int qz = pos.m_123343_() >> 2;
        if (noiseSource != null) {
            return noiseSource.m_203495_(qx, qy, qz);
        }
        return source.m_204166_(pos);
    }

    /** A lookup that reads every quart from the noise source; the seed is the obfuscated one that real lookups blur quart borders with (the stand-in does not blur). */
    public BiomeManager(NoiseBiomeSource source, long biomeZoomSeed) {
        this.source = null;
        this.noiseSource = source;
    }

    /** obfuscateSeed: the world seed scrambled into the seed biome lookups use (a 64-bit mix of the seed). */
    public static long m_47877_(long seed) {
        long z = seed + 0x9E3779B97F4A7C15L;
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }
}
