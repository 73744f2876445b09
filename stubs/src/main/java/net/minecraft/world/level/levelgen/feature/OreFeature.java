// Stand-in for Minecraft's OreFeature: places an ore vein, plainly.
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.Codec;
import net.minecraft.world.level.levelgen.feature.configurations.OreConfiguration;

public class OreFeature extends Feature<OreConfiguration> {
    public OreFeature(Codec<OreConfiguration> codec) {
        super(codec);
    }

    /**
     * A plain vein: size tries at random spots within 1 + size / 8 blocks of the origin; a block a target matches
     * becomes that target's state. True when a block was replaced.
     */
    @Override
    public boolean m_142674_(FeaturePlaceContext<OreConfiguration> context) {
        OreConfiguration config = context.m_159778_();
        net.minecraft.util.RandomSource random = context.m_225041_();
        int reach = 1 + config.size / 8;
        boolean placed = false;
        for (int i = 0; i < config.size; i++) {
            net.minecraft.core.BlockPos pos = context.m_159777_().m_7918_(random.m_188503_(2 * reach + 1) - reach,
                    random.m_188503_(2 * reach + 1) - reach, random.m_188503_(2 * reach + 1) - reach);
            net.minecraft.world.level.block.state.BlockState old = context.m_159774_().m_8055_(pos);
            for (OreConfiguration.Target target : config.targets) {
                if (target.target().test(old)) {
                    placed |= context.m_159774_().m_7731_(pos, target.state(), 2);
                    break;
                }
            }
        }
        return placed;
    }
}
