// Stand-in for Minecraft's RarityFilter: keeps a position with probability 1/chance.
package net.minecraft.world.level.levelgen.placement;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;

public class RarityFilter extends PlacementFilter {
    /** CODEC: written as {"chance": n} */
    public static final Codec<RarityFilter> f_191895_ = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, RarityFilter filter) {
            if (filter == null) return DataResult.error("No rarity filter to encode");
            return DataResult.success(ops.createMap(java.util.Map.of("chance", ops.createInt(filter.chance))));
        }

        @Override
        public String toString() {
            return "RarityFilter.CODEC";
        }
    };

    private static final PlacementModifierType<RarityFilter> TYPE = () -> f_191895_;

    private final int chance;

    /**
     * No factory in this stub calls this, unlike Minecraft, whose onAverageOnceEvery builds a
     * filter.
     */
    private RarityFilter(int chance) {
        this.chance = chance;
    }

    @Override
    protected boolean m_213917_(PlacementContext context, RandomSource random, BlockPos pos) {
        return random.m_188501_() < 1.0F / (float) chance;
    }

    @Override
    public PlacementModifierType<?> m_183327_() {
        return TYPE;
    }
}
