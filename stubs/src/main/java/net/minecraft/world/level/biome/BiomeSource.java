// Stand-in for Minecraft's BiomeSource: chooses the biome of each position of a dimension.
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import net.minecraft.core.Holder;

public abstract class BiomeSource {
    /** CODEC: biome sources are read by their registered codec; the stand-in reads none */
    public static final Codec<BiomeSource> f_47888_ = new Codec<>() {
        @Override
        public String toString() {
            return "BiomeSource.CODEC";
        }
    };

    private Set<Holder<Biome>> possibleBiomes;

    /** codec (subclasses override this or the readable codec()) */
    protected Codec<? extends BiomeSource> m_5820_() {
        return codec();
    }

    /** codec (readable name) */
    protected Codec<? extends BiomeSource> codec() {
        throw new UnsupportedOperationException(getClass().getName() + " has no codec");
    }

    /** collectPossibleBiomes (subclasses override this or the readable collectPossibleBiomes()) */
    protected Stream<Holder<Biome>> m_274359_() {
        return collectPossibleBiomes();
    }

    /** collectPossibleBiomes (readable name) */
    protected Stream<Holder<Biome>> collectPossibleBiomes() {
        throw new UnsupportedOperationException(getClass().getName() + " lists no biomes");
    }

    /** possibleBiomes: collected once, in order */
    public Set<Holder<Biome>> m_207840_() {
        if (possibleBiomes == null) {
            possibleBiomes = m_274359_().collect(Collectors.toCollection(LinkedHashSet::new));
        }
        return possibleBiomes;
    }

    /** getNoiseBiome (subclasses override this or the readable getNoiseBiome; each delegates to the other) */
    public Holder<Biome> m_203407_(int x, int y, int z, Climate.Sampler sampler) {
        return getNoiseBiome(x, y, z, sampler);
    }

    /** getNoiseBiome (readable name). */
    public Holder<Biome> getNoiseBiome(int x, int y, int z, Climate.Sampler sampler) {
        return m_203407_(x, y, z, sampler);
    }
}
