/*
 * Picks biomes for the Mojie dimension by asking a wrapped biome source for its biome at each
 * point, classifying that biome's path string by keyword, and returning one of eight fixed biomes
 * kept in a list. The codec and the constructor both go through the eight-entry check. The codec
 * is registered on a deferred register that MojieContent attaches to the event bus.
 */
package com.teldavo.cultivation.worldgen.mojie;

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

public final class MojieBiomeSource extends BiomeSource {
    /**
     * Decoding calls the constructor, so a serialized biome list without exactly eight entries
     * hits the same size check.
     */
    public static final Codec<MojieBiomeSource> CODEC = RecordCodecBuilder.create(i -> i.group(
        BiomeSource.f_47888_.fieldOf("delegate").forGetter(s -> s.delegate),
        Biome.f_47431_.listOf().fieldOf("biomes").forGetter(s -> s.biomes)
    ).apply(i, MojieBiomeSource::new));
    public static final DeferredRegister<Codec<? extends BiomeSource>> REGISTER = DeferredRegister.create(Registries.f_256826_, "teldavo_cultivation");
    static { REGISTER.register("mojie", () -> CODEC); }

    private final BiomeSource delegate;
    private final List<Holder<Biome>> biomes;

    public MojieBiomeSource(BiomeSource delegate, List<Holder<Biome>> biomes) {
        // The lookup below indexes slots 0 to 7, so any other size is rejected up front.
        if (biomes.size() != 8) throw new IllegalArgumentException("Mojie needs eight climate biomes");
        this.delegate = delegate;
        this.biomes = List.copyOf(biomes);
    }

    @Override protected Codec<? extends BiomeSource> m_5820_() { return CODEC; }
    @Override protected Stream<Holder<Biome>> m_274359_() { return this.biomes.stream(); }

    @Override
    public Holder<Biome> m_203407_(int x, int y, int z, Climate.Sampler climate) {
        // Map the delegate's biome path onto one of the eight Mojie biome slots
        String found = this.delegate.m_203407_(x, y, z, climate).m_203543_()
            .map(k -> k.m_135782_().m_135815_()).orElse("plains");
        // Checks run in order and the first match wins: windswept_forest contains windswept and
        // gets 2 before the forest test, dark_forest gets 7, frozen_river gets 4, and a name that
        // matches nothing, including the plains fallback, gets 0.
        int row = found.contains("ocean") ? 5 : found.contains("river") ? 4
            : (found.contains("beach") || found.equals("stony_shore")) ? 6
            : found.contains("swamp") ? 3
            : (found.contains("peak") || found.contains("mountain") || found.contains("windswept") || found.equals("grove") || found.equals("snowy_slopes")) ? 2
            : (found.contains("mushroom") || found.equals("dark_forest")) ? 7
            : (found.contains("forest") || found.contains("taiga") || found.contains("jungle")) ? 1 : 0;
        // At y below 8, a sampled value above 4500 overrides the keyword choice with slot 7.
        if (y < 8 && climate.m_183445_(x, y, z).f_187004_() > 4500L) row = 7;
        return this.biomes.get(row);
    }
}
