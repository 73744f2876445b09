// Stand-in for Minecraft's MultiNoiseBiomeSource: picks biomes by climate, from a preset (or an inline list).
package net.minecraft.world.level.biome;

import java.util.Optional;
import net.minecraft.resources.ResourceKey;

public class MultiNoiseBiomeSource extends BiomeSource {
    private final ResourceKey<MultiNoiseBiomeSourceParameterList> preset;

    /** A source reading the preset under the key (null: an inline parameter list). */
    public MultiNoiseBiomeSource(ResourceKey<MultiNoiseBiomeSourceParameterList> preset) {
        this.preset = preset;
    }

    /** stable(preset): whether this source reads exactly that preset */
    public boolean m_274493_(ResourceKey<MultiNoiseBiomeSourceParameterList> key) {
        return preset != null && preset.equals(key);
    }

    /** Host use: the preset this source reads, if any. */
    public Optional<ResourceKey<MultiNoiseBiomeSourceParameterList>> preset() {
        return Optional.ofNullable(preset);
    }

    /** collectPossibleBiomes: the host holds no preset's climate points, so the plains alone */
    @Override
    protected java.util.stream.Stream<net.minecraft.core.Holder<Biome>> m_274359_() {
        return java.util.stream.Stream.of(net.minecraft.world.level.LevelReader.hostDefaultBiome());
    }

    /** getNoiseBiome: the plains at every climate (the host holds no preset's climate points) */
    @Override
    public net.minecraft.core.Holder<Biome> m_203407_(int x, int y, int z, Climate.Sampler sampler) {
        return net.minecraft.world.level.LevelReader.hostDefaultBiome();
    }

    /** createFromPreset: a source reading the preset the holder stands for. */
    public static MultiNoiseBiomeSource m_274591_(net.minecraft.core.Holder<MultiNoiseBiomeSourceParameterList> preset) {
        return new MultiNoiseBiomeSource(preset.m_203543_().orElse(null));
    }
}
