// Stand-in for Minecraft's LegacyRandomSource: a seeded random source (delegates to the plain RandomSource).
package net.minecraft.world.level.levelgen;

import net.minecraft.util.RandomSource;

/**
 * Forwards every call to a source made by RandomSource.m_216335_, where the game's class keeps its
 * own seed state.
 */
public class LegacyRandomSource implements RandomSource {
    private final RandomSource inner;

    public LegacyRandomSource(long seed) {
        this.inner = RandomSource.m_216335_(seed);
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
