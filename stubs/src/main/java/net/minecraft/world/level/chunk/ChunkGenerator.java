// Stand-in for Minecraft's ChunkGenerator: makes a dimension's terrain; here only its height query is named.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;

public abstract class ChunkGenerator {
    /** getBaseHeight: the height the generator gives a column before features */
    public abstract int m_214096_(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState state);

    private net.minecraft.world.level.biome.BiomeSource biomeSource;

    /** getBiomeSource (null until the host sets one) */
    public net.minecraft.world.level.biome.BiomeSource m_62218_() {
        return biomeSource;
    }

    /** Host use: the biome source this generator places biomes from. */
    public void setBiomeSource(net.minecraft.world.level.biome.BiomeSource biomeSource) {
        this.biomeSource = biomeSource;
    }

    /** getSeaLevel */
    public int m_6337_() {
        return 63;
    }

    /** getFirstOccupiedHeight: the top block row of the column (one below the base height) */
    public int getFirstOccupiedHeight(int x, int z, net.minecraft.world.level.levelgen.Heightmap.Types type,
            net.minecraft.world.level.LevelHeightAccessor level, net.minecraft.world.level.levelgen.RandomState state) {
        return m_214096_(x, z, type, level, state) - 1;
    }

    /** getBiomeSource (readable name). */
    public net.minecraft.world.level.biome.BiomeSource getBiomeSource() {
        return m_62218_();
    }

    /** getBaseHeight (readable name). */
    public int getBaseHeight(int x, int z, net.minecraft.world.level.levelgen.Heightmap.Types type,
            net.minecraft.world.level.LevelHeightAccessor level, net.minecraft.world.level.levelgen.RandomState state) {
        return m_214096_(x, z, type, level, state);
    }
}
