// Stand-in for Minecraft's BiomeSource: chooses the biome of each position of a dimension.
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import net.minecraft.core.Holder;

public abstract class BiomeSource {
    /** CODEC: biome sources are read by their registered codec */
    public static final Codec<BiomeSource> f_47888_ = new Codec<>() {
        /**
         * Reads {"type": id, ...} by the biome source codec registered under that id; minecraft:fixed ({"biome": id})
         * is read here. Other vanilla types are not read.
         */
        @Override
        @SuppressWarnings("unchecked")
        public <T> com.mojang.serialization.DataResult<BiomeSource> parse(com.mojang.serialization.DynamicOps<T> ops, T input) {
            if (!(input instanceof com.google.gson.JsonObject json) || !json.has("type")) {
                return com.mojang.serialization.DataResult.error("No biome source type in " + input);
            }
            net.minecraft.resources.ResourceLocation type = new net.minecraft.resources.ResourceLocation(json.get("type").getAsString());
            if (type.equals(new net.minecraft.resources.ResourceLocation("minecraft", "fixed"))) {
                return Biome.f_47431_.parse(ops, (T) json.get("biome")).flatMap(biome -> com.mojang.serialization.DataResult.success(new FixedBiomeSource(biome)));
            }
            Codec<? extends BiomeSource> codec = net.minecraftforge.registries.ForgeRegistry.of(net.minecraft.core.registries.Registries.f_256826_).getValue(type);
            return codec == null ? com.mojang.serialization.DataResult.error("Unknown biome source " + type)
                    : (com.mojang.serialization.DataResult<BiomeSource>) (com.mojang.serialization.DataResult<?>) codec.parse(ops, input);
        }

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
