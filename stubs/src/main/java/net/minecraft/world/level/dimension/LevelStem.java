// Stand-in for Minecraft's LevelStem: what a dimension is made of (its type and its chunk generator).
package net.minecraft.world.level.dimension;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.chunk.ChunkGenerator;

/**
 * @param f_63975_ type: the dimension type
 * @param f_63976_ generator: the chunk generator
 */
public record LevelStem(Holder<DimensionType> f_63975_, ChunkGenerator f_63976_) {
    /** OVERWORLD: the key of the overworld's stem */
    public static final ResourceKey<LevelStem> f_63971_ =
            ResourceKey.m_135785_(Registries.f_256862_, new ResourceLocation("minecraft", "overworld"));
}
