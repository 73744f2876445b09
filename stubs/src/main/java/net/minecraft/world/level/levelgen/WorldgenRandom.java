// Stand-in for Minecraft's WorldgenRandom: a random source for world generation that can be reseeded from a seed and coordinates.
package net.minecraft.world.level.levelgen;

import net.minecraft.util.RandomSource;

public class WorldgenRandom implements RandomSource {
    private final RandomSource inner;

    public WorldgenRandom(RandomSource inner) {
        this.inner = inner;
    }

    /** setDecorationSeed-style reseed: from a decoration seed, a feature index and a generation step. */
    public void m_190064_(long seed, int index, int step) {
        m_188584_(seed + index + 10000L * step);
    }

    /** setLargeFeatureSeed: reseeds from the level seed and the chunk coordinates. */
    public void m_190068_(long levelSeed, int chunkX, int chunkZ) {
        m_188584_(levelSeed ^ (chunkX * 341873128712L) ^ (chunkZ * 132897987541L));
    }

    @Override
    public RandomSource m_213769_() {
        return inner.m_213769_();
    }

    @Override
    public PositionalRandomFactory m_188582_() {
        return inner.m_188582_();
    }

    @Override
    public void m_188584_(long seed) {
        inner.m_188584_(seed);
    }

    @Override
    public int m_188502_() {
        return inner.m_188502_();
    }

    @Override
    public int m_188503_(int bound) {
        return inner.m_188503_(bound);
    }

    @Override
    public long m_188505_() {
        return inner.m_188505_();
    }

    @Override
    public boolean m_188499_() {
        return inner.m_188499_();
    }

    @Override
    public float m_188501_() {
        return inner.m_188501_();
    }

    @Override
    public double m_188500_() {
        return inner.m_188500_();
    }

    @Override
    public double m_188583_() {
        return inner.m_188583_();
    }
}
