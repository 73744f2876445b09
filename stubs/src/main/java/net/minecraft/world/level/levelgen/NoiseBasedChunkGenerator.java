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

    /** buildSurface: lays the surface blocks of a chunk by the settings' surface rule (the stand-in shapes no terrain, so there is no surface to lay). */
    public void m_224261_(net.minecraft.world.level.chunk.ChunkAccess chunk, WorldGenerationContext context, RandomState random,
            net.minecraft.world.level.StructureManager structures, net.minecraft.world.level.biome.BiomeManager biomes,
            net.minecraft.core.Registry<net.minecraft.world.level.biome.Biome> biomeRegistry,
            net.minecraft.world.level.levelgen.blending.Blender blender) {
    }
}
