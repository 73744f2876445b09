/*
 * Grows a round nether vegetation patch: one coin flip picks the warped or crimson block set, then
 * each column within radius patchR of the origin has its top block converted if it is one of three
 * accepted ground types, with a random plant on top when the space above is empty. Only if at
 * least one column was converted may a huge fungus be built on the centre column, and the returned
 * flag reflects only the patch.
 */
package com.teldavo.cultivation.worldgen;

import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

import org.jetbrains.annotations.NotNull;

/**
 * 下界植被 patch（非血池）：以发起点为中心，把圆形范围内的下界岩/灵魂沙/灵魂土顶块换成菌岩，
 * 其上随机放 [roots / sprouts / fungus / none]；
 * 有放置时 1/3 概率在中心竖一棵 warped 或 crimson 巨型菌。
 */
public class DifuNetherFloraFeature extends Feature<NoneFeatureConfiguration> {
    public DifuNetherFloraFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    @Override
    public boolean m_142674_(@NotNull FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        WorldGenLevel level = ctx.m_159774_();
        RandomSource rand = ctx.m_225041_();
        BlockPos o = ctx.m_159777_();

        boolean warped = rand.m_188499_();
        BlockState nylium = (warped ? Blocks.f_50690_ : Blocks.f_50699_).m_49966_();
        BlockState roots  = (warped ? Blocks.f_50693_ : Blocks.f_50654_).m_49966_();
        BlockState fungus = (warped ? Blocks.f_50691_ : Blocks.f_50700_).m_49966_();
        BlockState stem   = (warped ? Blocks.f_50686_ : Blocks.f_50695_).m_49966_().m_61124_(RotatedPillarBlock.f_55923_, Direction.Axis.Y);
        BlockState wart   = (warped ? Blocks.f_50692_ : Blocks.f_50451_).m_49966_(); // warped/crimson wart block 作菌盖
        BlockState sprouts = Blocks.f_50694_.m_49966_(); // 下界苗
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();

        int patchR = 2 + rand.m_188503_(3); // 2..4
        boolean placed = false;

        for (int dx = -patchR; dx <= patchR; dx++) {
            for (int dz = -patchR; dz <= patchR; dz++) {
                // Keeps only columns inside the disc dx²+dz² ≤ patchR²; for patchR 2 that is 13
                // columns.
                if (dx * dx + dz * dz > patchR * patchR) continue;
                int x = o.m_123341_() + dx, z = o.m_123343_() + dz;
                // The top block is the one just under the heightmap value, so a column is skipped
                // whenever its highest block isn't one of the accepted types.
                int topSolid = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, x, z) - 1;
                BlockState ground = level.m_8055_(p.m_122178_(x, topSolid, z));
                if (ground.m_60713_(Blocks.f_50134_) || ground.m_60713_(Blocks.f_50135_) || ground.m_60713_(Blocks.f_50136_)) {
                    level.m_7731_(p.m_122178_(x, topSolid, z), nylium, 2);
                    placed = true;
                    if (level.m_8055_(p.m_122178_(x, topSolid + 1, z)).m_60795_()) {
                        // Of the 12 outcomes, 0–3 give roots (1/3), 4–5 sprouts (1/6), 6 fungus
                        // (1/12) and 7–11 leave the spot empty.
                        int r = rand.m_188503_(12);
                        if (r < 4) level.m_7731_(p.m_122178_(x, topSolid + 1, z), roots, 2);
                        else if (r < 6) level.m_7731_(p.m_122178_(x, topSolid + 1, z), sprouts, 2);
                        else if (r == 6) level.m_7731_(p.m_122178_(x, topSolid + 1, z), fungus, 2);
                    }
                }
            }
        }

        // 巨型菌：4..7 格茎干 + 3×3 菌盖 + 顶上一格 + 盖下菌光
        if (placed && rand.m_188503_(3) == 0) { // 1/3 概率在中心竖一根
            int x = o.m_123341_(), z = o.m_123343_();
            int base = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, x, z);
            // Stem writes fill base..base+h-1 with h in 4..7, and none of the fungus writes check
            // the existing block, so they overwrite whatever is there.
            int h = 4 + rand.m_188503_(4);
            for (int i = 0; i < h; i++) level.m_7731_(p.m_122178_(x, base + i, z), stem, 2);
            int capY = base + h;
            for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) level.m_7731_(p.m_122178_(x+dx, capY, z+dz), wart, 2);
            level.m_7731_(p.m_122178_(x, capY + 1, z), wart, 2);
            // This write lands on capY-1, the top stem block, so the visible stem is h-1 tall,
            // e.g. 3..6 blocks.
            level.m_7731_(p.m_122178_(x, capY - 1, z), Blocks.f_50701_.m_49966_(), 2); // shroomlight 点缀
        }

        return placed;
    }
}
