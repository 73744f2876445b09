// Stand-in for Minecraft's BiomeResolver: picks the biome for one quarter-block biome cell.
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;

@FunctionalInterface
public interface BiomeResolver {
    /** getNoiseBiome(x, y, z, sampler): the biome of the cell (quarter-block coordinates) */
    Holder<Biome> m_203406_(int x, int y, int z, Climate.Sampler sampler);
}
