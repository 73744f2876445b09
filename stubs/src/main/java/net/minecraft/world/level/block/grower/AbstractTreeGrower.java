// Stand-in for Minecraft's AbstractTreeGrower: picks which configured tree feature a sapling grows into.
package net.minecraft.world.level.block.grower;

import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;

public abstract class AbstractTreeGrower {
    /** getConfiguredFeature: the tree to grow (null for none). */
    protected abstract ResourceKey<ConfiguredFeature<?, ?>> m_213888_(RandomSource random, boolean hasFlowers);

    /**
     * growTree: the sapling's place is cleared and the configured tree of that key, looked up in the configured feature
     * registry, placed there; when there is none or it does not place, the sapling stays. True when the tree grew.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public boolean m_213817_(net.minecraft.server.level.ServerLevel level, net.minecraft.world.level.chunk.ChunkGenerator generator,
            net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state, RandomSource random) {
        ResourceKey<ConfiguredFeature<?, ?>> key = m_213888_(random, false);
        ConfiguredFeature tree = key == null ? null
                : (ConfiguredFeature) net.minecraftforge.registries.ForgeRegistry.of(net.minecraft.core.registries.Registries.f_256911_)
                        .getValue(key.m_135782_());
        if (tree == null) {
            return false;
        }
        level.m_7731_(pos, level.m_6425_(pos).m_76188_(), 4);
        if (tree.f_65377_().m_225028_(tree.f_65378_(), level, generator, random, pos)) {
            return true;
        }
        level.m_7731_(pos, state, 4);
        return false;
    }
}
