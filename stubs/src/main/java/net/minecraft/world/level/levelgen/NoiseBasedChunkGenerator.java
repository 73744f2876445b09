// Stand-in for Minecraft's NoiseBasedChunkGenerator: the generator of noise terrain (the stand-in shapes none).
package net.minecraft.world.level.levelgen;

import net.minecraft.core.Holder;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;

public class NoiseBasedChunkGenerator extends ChunkGenerator {
    private final Holder<NoiseGeneratorSettings> settings;

    public NoiseBasedChunkGenerator(BiomeSource biomeSource, Holder<NoiseGeneratorSettings> settings) {
        super(biomeSource);
        this.settings = settings;
    }

    /** generatorSettings */
    public Holder<NoiseGeneratorSettings> m_224341_() {
        return settings;
    }

    /** getBaseHeight: no terrain is shaped here, so every column stands at the settings' sea level */
    @Override
    public int m_214096_(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState state) {
        return settings.m_203334_().f_64444_();
    }
}
