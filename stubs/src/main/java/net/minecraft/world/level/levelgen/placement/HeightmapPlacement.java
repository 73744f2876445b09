// Stand-in for Minecraft's HeightmapPlacement: moves a position up or down to the top of its column by a heightmap.
package net.minecraft.world.level.levelgen.placement;

import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.Heightmap;

public class HeightmapPlacement extends PlacementModifier {
    private final Heightmap.Types heightmap;

    public HeightmapPlacement(Heightmap.Types heightmap) {
        this.heightmap = heightmap;
    }

    @Override
    public Stream<BlockPos> m_213676_(PlacementContext context, RandomSource random, BlockPos pos) {
        int y = context.m_191831_().m_6924_(heightmap, pos.m_123341_(), pos.m_123343_());
        return Stream.of(new BlockPos(pos.m_123341_(), y, pos.m_123343_()));
    }
}
