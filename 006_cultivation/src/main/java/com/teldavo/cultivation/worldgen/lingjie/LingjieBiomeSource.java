/*
 * Wraps another biome source and, in columns whose sampled climate passes the spirit-region or
 * volcanic tests, swaps the delegate's biome for one from a fixed Lingjie list. The delegate is
 * always queried first. The registry path of its biome is sorted into an index by substring rules
 * and then used to pick from the list. The list length (8, 14 or 15) decides which climate
 * refinements apply on top of that index.
 */
package com.teldavo.cultivation.worldgen.lingjie;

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

/** Climate slices plus a spirit-region mask decide where Lingjie biomes replace the delegate's biomes. */
public final class LingjieBiomeSource extends BiomeSource {
    /**
     * Decoding goes through the constructor, so a stored list of the wrong length fails with the
     * constructor's exception.
     */
    public static final Codec<LingjieBiomeSource> CODEC = RecordCodecBuilder.create(i -> i.group(
            BiomeSource.f_47888_.fieldOf("delegate").forGetter(s -> s.delegate),
            Biome.f_47431_.listOf().fieldOf("biomes").forGetter(s -> s.biomes)
    ).apply(i, LingjieBiomeSource::new));
    public static final DeferredRegister<Codec<? extends BiomeSource>> REGISTER =
            DeferredRegister.create(Registries.f_256826_, "teldavo_cultivation");
    static { REGISTER.register("lingjie", () -> CODEC); }
    private final BiomeSource delegate;
    private final List<Holder<Biome>> biomes;

    public LingjieBiomeSource(BiomeSource delegate, List<Holder<Biome>> biomes) {
        // The length is the contract for m_203407_: 8 allows indexes 0–7, 14 adds 8–13 and 15 adds
        // the volcanic index 14, so every index chosen there stays in range.
        if (biomes.size() != 8 && biomes.size() != 14 && biomes.size() != 15)
            throw new IllegalArgumentException("Lingjie requires eight legacy, fourteen expanded or fifteen volcanic biomes");
        this.delegate = delegate;
        this.biomes = List.copyOf(biomes);
    }
    @Override protected Codec<? extends BiomeSource> m_5820_() { return CODEC; }
    /**
     * Reports the delegate's biomes plus the Lingjie list, with duplicates removed, as the set
     * this source can return.
     */
    @Override protected Stream<Holder<Biome>> m_274359_() {
        return Stream.concat(delegate.m_207840_().stream(), biomes.stream()).distinct();
    }

    /* Spirit regions are decided from the climate noise alone. */
    public static boolean spiritRegion(Climate.TargetPoint point) {
        return point.f_187008_() >= 0L;
    }
    public static boolean volcanicClimate(Climate.TargetPoint point) {
        // Example: f_187008_ 2000, f_187003_ 0, f_187005_ 600 and f_187006_ -3000 pass all four
        // bounds.
        return spiritRegion(point) && point.f_187008_() > 1800L
                && point.f_187003_() > -1000L && point.f_187005_() > 500L
                && point.f_187006_() < -2800L;
    }

    /* Outside spirit regions the delegate's biome is kept; inside, the delegate's biome
       name picks the matching Lingjie biome. */
    @Override public Holder<Biome> m_203407_(int x, int y, int z, Climate.Sampler climate) {
        Holder<Biome> vanilla = delegate.m_203407_(x, y, z, climate);
        Climate.TargetPoint point = climate.m_183445_(x, y, z);
        // The volcanic test samples at y 20, so it gives one answer per column; with fifteen
        // biomes a volcanic column is replaced even where the point at y fails spiritRegion.
        if (!spiritRegion(point) && (biomes.size() != 15 || !volcanicClimate(climate.m_183445_(x, 20, z)))) return vanilla;
        // A biome with no key is treated as plains and ends at index 0.
        String id = vanilla.m_203543_().map(k -> k.m_135782_().m_135815_()).orElse("plains");
        // Checks run in order, so windswept_savanna gets 2 rather than 4 and snowy_beach gets 5;
        // cherry_grove matches none and falls to 0.
        int index = id.contains("ocean") ? 6 : id.contains("river") || id.contains("beach") || id.equals("stony_shore") ? 5
                : id.contains("peak") || id.contains("mountain") || id.contains("windswept") || id.equals("grove") || id.equals("snowy_slopes") ? 2
                : id.contains("swamp") ? 3 : id.contains("forest") || id.contains("taiga") || id.contains("jungle") ? 1
                : id.contains("desert") || id.contains("badlands") || id.contains("savanna") ? 4 : 0;
        // Cave names override the earlier match, e.g. dripstone_caves becomes 7.
        if (id.contains("caves") || id.equals("deep_dark")) index = 7;
        // The expanded set splits forests, cold plains, shores and dry lands further by climate.
        if (biomes.size() >= 14) {
            if (index == 1) {
                double t = Climate.m_186796_(point.f_187003_()), w = Climate.m_186796_(point.f_187008_());
                // With t at least -0.2, w 0.3 gives 9 and w 0.7 keeps 1.
                index = t < -0.2 ? 10 : w < 0.22 ? 8 : w < 0.44 ? 9 : w < 0.66 ? 11 : 1;
            } else if (index == 0 && point.f_187003_() < -2500L) index = 10;
            else if (index == 5 && point.f_187006_() < 1000L) index = 12;
            else if (index == 4 && point.f_187006_() > 0L) index = 13;
        }
        Climate.TargetPoint surface = climate.m_183445_(x, 20, z);
        // A volcanic surface climate wins over every other choice.
        if (biomes.size() == 15 && volcanicClimate(surface)) index = 14;
        return biomes.get(index);
    }
}
