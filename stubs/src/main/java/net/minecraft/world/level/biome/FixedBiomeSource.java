// Stand-in for Minecraft's FixedBiomeSource: one biome everywhere (the host's overworld uses it).
package net.minecraft.world.level.biome;

import java.util.stream.Stream;
import net.minecraft.core.Holder;

public class FixedBiomeSource extends BiomeSource {
    private final Holder<Biome> biome;

    public FixedBiomeSource(Holder<Biome> biome) {
        this.biome = biome;
    }

    @Override
    protected Stream<Holder<Biome>> m_274359_() {
        return Stream.of(biome);
    }

    @Override
    public Holder<Biome> m_203407_(int x, int y, int z, Climate.Sampler sampler) {
        return biome;
    }
}
