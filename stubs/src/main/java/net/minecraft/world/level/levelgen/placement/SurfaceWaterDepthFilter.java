// Stand-in for Minecraft's SurfaceWaterDepthFilter: keeps a position only where the water over the ground is shallow enough.
package net.minecraft.world.level.levelgen.placement;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.Heightmap;

public class SurfaceWaterDepthFilter extends PlacementFilter {
    private static final PlacementModifierType<SurfaceWaterDepthFilter> TYPE = () -> null;

    private final int maxWaterDepth;

    public SurfaceWaterDepthFilter(int maxWaterDepth) {
        this.maxWaterDepth = maxWaterDepth;
    }

    /** The water depth is the gap between the world surface and the ocean floor of the column. */
    @Override
    protected boolean m_213917_(PlacementContext context, RandomSource random, BlockPos pos) {
        int surface = context.m_191831_().m_6924_(Heightmap.Types.WORLD_SURFACE_WG, pos.m_123341_(), pos.m_123343_());
        int floor = context.m_191831_().m_6924_(Heightmap.Types.OCEAN_FLOOR_WG, pos.m_123341_(), pos.m_123343_());
        return surface - floor <= maxWaterDepth;
    }

    @Override
    public PlacementModifierType<?> m_183327_() {
        return TYPE;
    }
}
