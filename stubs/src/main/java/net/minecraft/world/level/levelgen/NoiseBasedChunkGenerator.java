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

    /** Host use: the row of the ground the stand-in lays in every column (it shapes no terrain): y 63, as the host's flat ground. */
    private static final int GROUND = 63;

    /**
     * getBaseHeight (the first free row above the ground): no terrain is shaped here, so every column's ground stands at
     * y 63, one row below (a column the level handed in holds blocks in: the level's height there).
     */
    @Override
    public int m_214096_(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState state) {
        return heightIn(level, x, z, type, GROUND + 1);
    }

    /** getSeaLevel: the settings' sea level */
    @Override
    public int m_6337_() {
        return settings.m_203334_().f_64444_();
    }

    /** Host use: a new chunk's ground, one layer of grass at y 63 (the stand-in shapes no terrain). */
    @Override
    public void buildGround(net.minecraft.world.level.Level level, net.minecraft.world.level.ChunkPos chunk) {
        level.placeGround(chunk, GROUND, net.minecraft.world.level.block.Blocks.f_50440_.m_49966_());
    }

    /** buildSurface: lays the surface blocks of a chunk by the settings' surface rule (the stand-in shapes no terrain, so there is no surface to lay). */
    public void m_224261_(net.minecraft.world.level.chunk.ChunkAccess chunk, WorldGenerationContext context, RandomState random,
            net.minecraft.world.level.StructureManager structures, net.minecraft.world.level.biome.BiomeManager biomes,
            net.minecraft.core.Registry<net.minecraft.world.level.biome.Biome> biomeRegistry,
            net.minecraft.world.level.levelgen.blending.Blender blender) {
    }
}
