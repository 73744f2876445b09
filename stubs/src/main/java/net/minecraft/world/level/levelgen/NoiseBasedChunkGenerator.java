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

    /**
     * getBaseHeight (the first free row above the ground): no terrain is shaped here, so every column's ground stands at
     * the settings' sea level, one row below (a column the level handed in holds blocks in: the level's height there).
     */
    @Override
    public int m_214096_(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState state) {
        return heightIn(level, x, z, type, settings.m_203334_().f_64444_() + 1);
    }

    /** Host use: a new chunk's ground, one layer of grass at the settings' sea level (the stand-in shapes no terrain). */
    @Override
    public void buildGround(net.minecraft.world.level.Level level, net.minecraft.world.level.ChunkPos chunk) {
        level.placeGround(chunk, settings.m_203334_().f_64444_(), net.minecraft.world.level.block.Blocks.f_50440_.m_49966_());
    }

    /** buildSurface: lays the surface blocks of a chunk by the settings' surface rule (the stand-in shapes no terrain, so there is no surface to lay). */
    public void m_224261_(net.minecraft.world.level.chunk.ChunkAccess chunk, WorldGenerationContext context, RandomState random,
            net.minecraft.world.level.StructureManager structures, net.minecraft.world.level.biome.BiomeManager biomes,
            net.minecraft.core.Registry<net.minecraft.world.level.biome.Biome> biomeRegistry,
            net.minecraft.world.level.levelgen.blending.Blender blender) {
    }
}
