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

    /** sampler: the climate at a position (neutral everywhere, as a flat level's dummy noise gives, unless the state has climate noise) */
    public net.minecraft.world.level.biome.Climate.Sampler m_224579_() {
        return climate ? this::climateAt : (x, y, z) -> NEUTRAL;
    }

    private boolean climate;

    /** Host use: a state of a noise generator's settings for the same seed, whose sampler gives climate noise. */
    public RandomState withClimate() {
        RandomState state = new RandomState(seed);
        state.climate = true;
        return state;
    }

    /**
     * The climate noise (plain, chosen): temperature, humidity, continentalness, erosion and weirdness each a smooth value
     * noise of x and z over a lattice of 64 quarts (256 blocks) with values in -1..1 from the seed, quantized by 10000;
     * depth 0.
     */
    private net.minecraft.world.level.biome.Climate.TargetPoint climateAt(int x, int y, int z) {
        return new net.minecraft.world.level.biome.Climate.TargetPoint(noise(0, x, z), noise(1, x, z), noise(2, x, z),
                noise(3, x, z), 0L, noise(4, x, z));
    }

    private long noise(int parameter, int x, int z) {
        int ix = Math.floorDiv(x, 64), iz = Math.floorDiv(z, 64);
        double fx = (x - ix * 64) / 64.0, fz = (z - iz * 64) / 64.0;
        fx = fx * fx * (3 - 2 * fx);
        fz = fz * fz * (3 - 2 * fz);
        double a = lattice(parameter, ix, iz) + fx * (lattice(parameter, ix + 1, iz) - lattice(parameter, ix, iz));
        double b = lattice(parameter, ix, iz + 1) + fx * (lattice(parameter, ix + 1, iz + 1) - lattice(parameter, ix, iz + 1));
        return Math.round((a + fz * (b - a)) * 10000.0D);
    }

    private double lattice(int parameter, int x, int z) {
        long v = seed * 31L + parameter * 0x9E3779B97F4A7C15L + x * 341873128712L + z * 132897987541L;
        v = (v ^ (v >>> 30)) * 0xBF58476D1CE4E5B9L;
        v = (v ^ (v >>> 27)) * 0x94D049BB133111EBL;
        v ^= v >>> 31;
        return (v >>> 11) * 0x1.0p-53 * 2.0D - 1.0D;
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
