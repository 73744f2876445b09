/*
 * Builds one wandering pillar from two blocks below the origin column's surface up to two below
 * the world top, writing fence blocks on heights divisible by 4 and brick elsewhere. Each height
 * writes only where canReplace accepts the existing block, and a random sideways step may follow,
 * so the column can drift away from the origin over its run.
 */
package com.teldavo.cultivation.worldgen;

import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

import org.jetbrains.annotations.NotNull;

/**
 * 锁链柱：从地表下 2 格起向上一直砌到世界顶部 -2，
 * 用下界砖块砌成，每 4 格一节下界砖栅栏；途中偶尔随机横移一格。
 */
public class DifuChainFeature extends Feature<NoneFeatureConfiguration> {
    public DifuChainFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    @Override
    public boolean m_142674_(@NotNull FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        WorldGenLevel level = ctx.m_159774_();
        RandomSource random = ctx.m_225041_();
        BlockPos origin = ctx.m_159777_();
        int x = origin.m_123341_(), z = origin.m_123343_();
        int groundY = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, x, z);
        int topY = level.m_151558_() - 2;
        // Needs more than eight blocks between the surface and topY; otherwise nothing is
        // generated and false is returned.
        if (groundY >= topY - 8) return false;  // 海拔过高没空间，忽略

        BlockState brick = Blocks.f_50197_.m_49966_();
        BlockState fence = Blocks.f_50198_.m_49966_();

        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int curX = x, curZ = z;
        // 起点：地表下 2 格
        int startY = groundY - 2;
        boolean placedAny = false;
        for (int y = startY; y <= topY; y++) {
            pos.m_122178_(curX, y, curZ);
            BlockState existing = level.m_8055_(pos);
            if (canReplace(existing)) {
                // floorMod keeps the 4-block rhythm below y 0 as well: y -4 and 0 get fence and y
                // -3 gets brick, where % would give -3.
                level.m_7731_(pos, (Math.floorMod(y, 4) == 0) ? fence : brick, 2);
                placedAny = true;
            }
            // 每格 1/10 概率在 X、Z 上各偏移 -1..1
            if (random.m_188503_(10) == 0) {
                curX += random.m_188503_(3) - 1;
                curZ += random.m_188503_(3) - 1;
            }
        }
        return placedAny;
    }

    /**
     * Accepts its own brick and fence as well, so overlapping pillars can pass through each other.
     */
    private static boolean canReplace(BlockState state) {
        return state.m_60795_()
                || state.m_60713_(Blocks.f_50134_)    // 下界岩
                || state.m_60713_(Blocks.f_49991_)    // 岩浆
                || state.m_60713_(Blocks.f_50135_)    // 灵魂沙
                || state.m_60713_(Blocks.f_50136_)    // 灵魂土
                || state.m_60713_(Blocks.f_50453_)    // 骨块
                || state.m_60713_(Blocks.f_50197_)    // 下界砖块
                || state.m_60713_(Blocks.f_50198_);   // 下界砖栅栏
    }
}
