/*
 * A sapling whose grower resolves, on every call, to one of two configured features in the
 * teldavo_cultivation namespace, chosen by the fungus flag given at construction. Valid soil is
 * whatever MojieTreeFeature.soil accepts. Random growth first requires the loaded area, then
 * either the MOJIE dimension or enough light, then a 1-in-7 roll. The growth step then rechecks
 * the loaded area on its own.
 */
package com.teldavo.cultivation.worldgen.mojie;

import com.teldavo.cultivation.registry.ModDimensions;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.SaplingBlock;
import net.minecraft.world.level.block.grower.AbstractTreeGrower;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;

/** 魔界树苗：按类型长成巨型真菌或扭曲树。 */
public final class MojieSaplingBlock extends SaplingBlock {
    public MojieSaplingBlock(boolean fungus, BlockBehaviour.Properties props) {
        super(new AbstractTreeGrower() {
            // Ignores both arguments, so the large flag never selects a different feature.
            @Override protected ResourceKey<ConfiguredFeature<?, ?>> m_213888_(
                    RandomSource random, boolean large) {
                return ResourceKey.m_135785_(Registries.f_256911_, new ResourceLocation(
                        "teldavo_cultivation", fungus ? "mojie_giant_fungus" : "mojie_twisted_tree"));
            }
        }, props);
    }

    /**
     * Sharing the feature's soil rule keeps placement consistent with where the tree may grow.
     */
    @Override protected boolean m_6266_(BlockState state, BlockGetter level, BlockPos pos) {
        return MojieTreeFeature.soil(state);
    }

    @Override public void m_213898_(BlockState st, ServerLevel level, BlockPos pos, RandomSource r) {
        // 周围区块已加载，且身处魔界或光照足够时，以 1/7 概率生长。
        if (level.m_46832_(pos.m_7918_(-4, -1, -4), pos.m_7918_(4, 16, 4)) && (level.m_46472_().equals(ModDimensions.MOJIE) || level.m_46803_(pos.m_7494_()) >= 9)
                && r.m_188503_(7) == 0) {
            m_222000_(level, pos, st, r);
        }
    }

    @Override public void m_222000_(ServerLevel level, BlockPos pos, BlockState state, RandomSource r) {
        // Repeats the same box check, so growth reached by any caller only starts when that area
        // is loaded.
        if (level.m_46832_(pos.m_7918_(-4, -1, -4), pos.m_7918_(4, 16, 4))) super.m_222000_(level, pos, state, r);
    }
}
