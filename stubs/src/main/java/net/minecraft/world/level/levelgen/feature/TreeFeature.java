// Stand-in for Minecraft's TreeFeature: the tree feature (a straight trunk under a round crown) and its position check.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

public class TreeFeature extends Feature<net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration> {
    protected TreeFeature(com.mojang.serialization.Codec<net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration> codec) {
        super(codec);
    }

    /**
     * place: grows the configured tree at the origin: a trunk of the trunk placer's height, each of its cells a valid tree
     * position (else nothing is placed), then the crown: the foliage placer's height in layers, the top one just above the
     * trunk, each a square of the placer's radius without its corners (the top layer one less), in the valid positions.
     */
    @Override
    public boolean place(FeaturePlaceContext<net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration> context) {
        if (!(context.m_159778_() instanceof net.minecraft.world.level.levelgen.feature.configurations.TreeConfiguration config)) {
            return false;
        }
        net.minecraft.world.level.WorldGenLevel level = context.m_159774_();
        BlockPos origin = context.m_159777_();
        int height = config.f_68190_.m_226153_(context.m_225041_());
        int crown = config.f_68189_.m_214116_(context.m_225041_(), height, config);
        for (int y = 0; y < height; y++) {
            if (!m_67272_(level, origin.m_6630_(y))) {
                return false;
            }
        }
        for (int y = 0; y < height; y++) {
            level.m_7731_(origin.m_6630_(y), config.f_68185_.m_213972_(context.m_225041_(), origin.m_6630_(y)), 3);
        }
        int top = height + config.f_68189_.offset();
        for (int y = top - crown + 1; y <= top; y++) {
            int radius = y == top ? config.f_68189_.radius() - 1 : config.f_68189_.radius();
            for (int x = -radius; x <= radius; x++) {
                for (int z = -radius; z <= radius; z++) {
                    BlockPos pos = origin.m_7918_(x, y, z);
                    if (radius > 0 && Math.abs(x) == radius && Math.abs(z) == radius || !m_67272_(level, pos)) {
                        continue;
                    }
                    level.m_7731_(pos, config.f_161213_.m_213972_(context.m_225041_(), pos), 3);
                }
            }
        }
        return true;
    }

    /** validTreePos: a tree may grow into the position when it is air or replaceable. */
    public static boolean m_67272_(LevelAccessor level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        return state.m_60795_() || state.m_247087_();
    }
}
