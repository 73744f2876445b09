// Stand-in for Minecraft's RandomSource: a seeded random number source (backed by java.util.Random).
package net.minecraft.util;

import java.util.Random;
import net.minecraft.world.level.levelgen.PositionalRandomFactory;

public interface RandomSource {
    /** create: a randomly seeded source; with the system property host.seed set (the tests set it), the seeds follow from it, so a run repeats. */
    static RandomSource m_216327_() {
        return new Simple(Seeds.SOURCE.nextLong());
    }

    /** Where create's seeds come from. */
    final class Seeds {
        private static final Random SOURCE = Long.getLong("host.seed") == null ? new Random() : new Random(Long.getLong("host.seed"));
    }

    /** create: a source with the given seed. */
    static RandomSource m_216335_(long seed) {
        return new Simple(seed);
    }

    /** fork: a new source seeded from this one. */
    RandomSource m_213769_();

    /** forkPositional */
    PositionalRandomFactory m_188582_();

    /** setSeed */
    void m_188584_(long seed);

    /** nextInt */
    int m_188502_();

    /** nextInt(bound): 0 (inclusive) to bound (exclusive). */
    int m_188503_(int bound);

    /** nextLong */
    long m_188505_();

    /** nextBoolean */
    boolean m_188499_();

    /** nextFloat: 0 (inclusive) to 1 (exclusive). */
    float m_188501_();

    /** nextDouble: 0 (inclusive) to 1 (exclusive). */
    double m_188500_();

    /** nextGaussian */
    double m_188583_();

    /** nextInt(bound) (readable name) */
    default int nextInt(int bound) { return m_188503_(bound); }

    /** nextInt (readable name) */
    default int nextInt() { return m_188502_(); }

    /** create(seed) (readable name) */
    static RandomSource create(long seed) { return m_216335_(seed); }

    /** create (readable name) */
    static RandomSource create() { return m_216327_(); }

    /** nextLong (readable name) */
    default long nextLong() { return m_188505_(); }

    /** nextBoolean (readable name) */
    default boolean nextBoolean() { return m_188499_(); }

    /** nextFloat (readable name) */
    default float nextFloat() { return m_188501_(); }

    /** nextDouble (readable name) */
    default double nextDouble() { return m_188500_(); }

    /** nextGaussian (readable name) */
    default double nextGaussian() { return m_188583_(); }

    /** The plain source behind create(). */
    final class Simple implements RandomSource {
        private final Random random;

        Simple(long seed) {
            this.random = new Random(seed);
        }

        @Override
        public RandomSource m_213769_() {
            return new Simple(random.nextLong());
        }

        @Override
        public PositionalRandomFactory m_188582_() {
            long seed = random.nextLong();
            return new PositionalRandomFactory() {
                @Override
                public String toString() {
                    return "PositionalRandomFactory[" + seed + "]";
                }
            };
        }

        @Override
        public void m_188584_(long seed) {
            random.setSeed(seed);
        }

        @Override
        public int m_188502_() {
            return random.nextInt();
        }

        @Override
        public int m_188503_(int bound) {
            return random.nextInt(bound);
        }

        @Override
        public long m_188505_() {
            return random.nextLong();
        }

        @Override
        public boolean m_188499_() {
            return random.nextBoolean();
        }

        @Override
        public float m_188501_() {
            return random.nextFloat();
        }

        @Override
        public double m_188500_() {
            return random.nextDouble();
        }

        @Override
        public double m_188583_() {
            return random.nextGaussian();
        }
    }
}
