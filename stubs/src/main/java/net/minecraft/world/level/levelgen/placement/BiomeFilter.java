// Stand-in for Minecraft's BiomeFilter: keeps a position whose biome lists the feature being placed.
package net.minecraft.world.level.levelgen.placement;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;

public class BiomeFilter extends PlacementFilter {
    private static final PlacementModifierType<BiomeFilter> TYPE = () -> null;

    public BiomeFilter() {
    }

    /** The stand-in's biomes list no features of their own, so a feature placed in one is always listed. */
    @Override
    protected boolean m_213917_(PlacementContext context, RandomSource random, BlockPos pos) {
        return true;
    }

    @Override
    public PlacementModifierType<?> m_183327_() {
        return TYPE;
    }
}
