// Stand-in for Minecraft's FeaturePlaceContext: where and with what a feature is placed.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

public class FeaturePlaceContext<FC extends FeatureConfiguration> {
    private final WorldGenLevel level;
    private final RandomSource random;
    private final BlockPos origin;
    private final FC config;

    public FeaturePlaceContext(WorldGenLevel level, RandomSource random, BlockPos origin, FC config) {
        this.level = level;
        this.random = random;
        this.origin = origin;
        this.config = config;
    }

    /** level */
    public WorldGenLevel m_159774_() {
        return level;
    }

    /** random */
    public RandomSource m_225041_() {
        return random;
    }

    /** origin */
    public BlockPos m_159777_() {
        return origin;
    }

    /** config */
    public FC m_159778_() {
        return config;
    }

    /** chunkGenerator: the generator of the level being decorated */
    public net.minecraft.world.level.chunk.ChunkGenerator m_159775_() {
        return level.m_6018_().m_7726_().m_8481_();
    }

    /** level (readable name). */
    public WorldGenLevel level() {
        return m_159774_();
    }

    /** origin (readable name). */
    public BlockPos origin() {
        return m_159777_();
    }

    /** random (readable name). */
    public RandomSource random() {
        return m_225041_();
    }

    /** config (readable name). */
    public FC config() {
        return m_159778_();
    }

    /** chunkGenerator (readable name). */
    public net.minecraft.world.level.chunk.ChunkGenerator chunkGenerator() {
        return m_159775_();
    }
}
