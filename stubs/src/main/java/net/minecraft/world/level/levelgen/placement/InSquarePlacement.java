// Stand-in for Minecraft's InSquarePlacement: moves a position to a random column of its 16x16 square.
package net.minecraft.world.level.levelgen.placement;

import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;

public class InSquarePlacement extends PlacementModifier {
    public InSquarePlacement() {
    }

    @Override
    public Stream<BlockPos> m_213676_(PlacementContext context, RandomSource random, BlockPos pos) {
        return Stream.of(pos.m_7918_(random.m_188503_(16), 0, random.m_188503_(16)));
    }
}
