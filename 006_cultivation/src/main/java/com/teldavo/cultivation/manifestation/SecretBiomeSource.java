/*
 * Biome source for the secret realm dimension, which needs exactly twelve biomes. Cells of
 * CORRUPTED grade map to indices 4 to 11 and all other grades to 0 to 3, with a noise-derived
 * offset choosing the biome within that range.
 */
package com.teldavo.cultivation.manifestation;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraftforge.registries.DeferredRegister;

public final class SecretBiomeSource extends BiomeSource {
    public static final Codec<SecretBiomeSource> CODEC = RecordCodecBuilder.create(instance -> instance.group(
        Biome.CODEC.listOf().fieldOf("biomes").forGetter(source -> source.biomes)
    ).apply(instance, SecretBiomeSource::new));
    public static final DeferredRegister<Codec<? extends BiomeSource>> REGISTER =
        DeferredRegister.create(Registries.BIOME_SOURCE, "teldavo_cultivation");
    static { REGISTER.register("secret_realms", () -> CODEC); }

    private final List<Holder<Biome>> biomes;

    public SecretBiomeSource(List<Holder<Biome>> biomes) {
        // Rejects any list whose size is not exactly twelve and keeps a copy of the list.
        if (biomes.size() != 12) throw new IllegalArgumentException("Secret realms require four ordinary and eight Mojie biomes");
        this.biomes = List.copyOf(biomes);
    }

    @Override protected Codec<? extends BiomeSource> codec() { return CODEC; }
    @Override protected Stream<Holder<Biome>> collectPossibleBiomes() { return biomes.stream(); }

    @Override public Holder<Biome> getNoiseBiome(int x, int y, int z, Climate.Sampler sampler) {
        // Quart coordinates are multiplied by 4 to find the cell, while the noise is sampled at
        // quart coordinates divided by 22. Height is ignored. For example, noise 0.6 gives biome 2
        // in an ordinary cell; in a CORRUPTED cell it gives offset 4 and index 8.
        var cell = SecretGeometry.at(0L, x * 4, z * 4);
        int offset = (int) (SecretGeometry.noise(cell.seed(), x / 22.0, z / 22.0) * (cell.grade() == SecretGrade.CORRUPTED ? 8 : 4));
        int group = cell.grade() == SecretGrade.CORRUPTED ? 4 + Math.min(7, offset) : Math.min(3, offset);
        return biomes.get(group);
    }
}
