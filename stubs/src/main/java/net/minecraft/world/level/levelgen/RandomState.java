// Stand-in for Minecraft's RandomState: the seeded noise state a chunk generator works with.
package net.minecraft.world.level.levelgen;

public final class RandomState {
    private final long seed;

    public RandomState(long seed) {
        this.seed = seed;
    }

    /** Host use: the world seed the state was made from. */
    public long seed() {
        return seed;
    }

    private static final net.minecraft.world.level.biome.Climate.TargetPoint NEUTRAL =
            new net.minecraft.world.level.biome.Climate.TargetPoint(0L, 0L, 0L, 0L, 0L, 0L);
    private final NoiseRouter router = new NoiseRouter(context -> 0.0D);

    /** sampler: the climate at a position (the stand-in generates no climate: the same neutral point everywhere) */
    public net.minecraft.world.level.biome.Climate.Sampler m_224579_() {
        return (x, y, z) -> NEUTRAL;
    }

    /** router: the noise functions (the stand-in generates no terrain: density 0 everywhere) */
    public NoiseRouter m_224578_() {
        return router;
    }

    /** sampler (readable name). */
    public net.minecraft.world.level.biome.Climate.Sampler sampler() {
        return m_224579_();
    }

    /** create: the state of the settings' noises for the seed (the stand-in keeps only the seed) */
    public static RandomState m_255302_(NoiseGeneratorSettings settings,
            net.minecraft.core.HolderGetter<net.minecraft.world.level.levelgen.synth.NormalNoise.NoiseParameters> noises, long seed) {
        return new RandomState(seed);
    }
}
