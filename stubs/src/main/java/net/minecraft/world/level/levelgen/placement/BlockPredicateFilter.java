// Stand-in for Minecraft's BlockPredicateFilter: keeps a position where a block test on the level passes.
package net.minecraft.world.level.levelgen.placement;

import java.util.function.BiPredicate;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;

public class BlockPredicateFilter extends PlacementFilter {
    /**
     * Its codec is null in this stub, unlike Minecraft's registered type, which has one.
     */
    private static final PlacementModifierType<BlockPredicateFilter> TYPE = () -> null;

    private final BiPredicate<WorldGenLevel, BlockPos> predicate;

    public BlockPredicateFilter(BiPredicate<WorldGenLevel, BlockPos> predicate) {
        this.predicate = predicate;
    }

    @Override
    protected boolean m_213917_(PlacementContext context, RandomSource random, BlockPos pos) {
        return predicate.test(context.m_191831_(), pos);
    }

    @Override
    public PlacementModifierType<?> m_183327_() {
        return TYPE;
    }
}
