/*
 * Builds a bone structure: a level spine running from the origin along X or Z, pairs of ribs bowed
 * out to both sides at regular intervals, and an optional skull just behind the origin. m_142674_
 * rolls all shape values once, then sends every block write through placeBoneGrounded, which
 * applies the area, height and replaceable-block limits and reports whether it wrote; the feature
 * returns true if any write succeeded.
 */
package com.teldavo.cultivation.worldgen;

import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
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
 * 骸骨构造物：沿 X 或 Z 轴的骨脊 + 肋骨两侧拱出 + 骷髅头。
 * 所有放置都限制在发起 chunk 周边 3×3 区块内（WRITE_RADIUS_CHUNKS=1），
 * 且只替换空气、下界岩、岩浆、灵魂沙、灵魂土和骨块，不高于地表 1 格。
 */
public class DifuBoneFeature extends Feature<NoneFeatureConfiguration> {
    /**
     * Writes beyond this chunk distance are dropped, so a long spine that starts near a chunk edge
     * is cut short rather than spilling further.
     */
    private static final int WRITE_RADIUS_CHUNKS = 1;

    public DifuBoneFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    @Override
    public boolean m_142674_(@NotNull FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        WorldGenLevel level = ctx.m_159774_();
        RandomSource random = ctx.m_225041_();
        BlockPos origin = ctx.m_159777_();
        int centerChunkX = SectionPos.m_123171_(origin.m_123341_());
        int centerChunkZ = SectionPos.m_123171_(origin.m_123343_());

        boolean alongX = random.m_188499_();
        Direction.Axis spineAxis = alongX ? Direction.Axis.X : Direction.Axis.Z;
        int len = 8 + random.m_188503_(17);          // 8..24
        int ribSpacing = 2 + random.m_188503_(3);    // 2..4
        int ribHeight = 4 + random.m_188503_(6);     // 4..9（肋骨高度）
        int maxOut = 2 + random.m_188503_(3);        // 2..4（肋骨侧向最大外凸）
        boolean hasSkull = random.m_188503_(3) != 0; // 2/3
        boolean sparse = random.m_188499_();

        BlockState spineBone = Blocks.f_50453_.m_49966_().m_61124_(RotatedPillarBlock.f_55923_, spineAxis);
        BlockState ribBone = Blocks.f_50453_.m_49966_().m_61124_(RotatedPillarBlock.f_55923_, Direction.Axis.Y);

        int ox = origin.m_123341_(), oz = origin.m_123343_();
        // A single base height taken from the origin column only and lowered by 1 or 2; the spine
        // stays level at it wherever the ground rises or falls.
        int baseY = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, ox, oz) - 1 - random.m_188503_(2);

        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        boolean placed = false;
        for (int i = 0; i < len; i++) {
            int sx = alongX ? ox + i : ox;
            int sz = alongX ? oz : oz + i;
            if (placeBoneGrounded(level, pos.m_122178_(sx, baseY, sz), spineBone, centerChunkX, centerChunkZ)) placed = true;

            // 肋骨：按 sin 曲线向两侧拱出，半高处最远 maxOut
            if (i > 0 && i < len - 1 && i % ribSpacing == 0) {
                // Ribs sit on every ribSpacing-th index except the first and last, e.g. len 8 with
                // spacing 3 gives i = 3 and 6; continue skips only this rib pair, since the spine
                // block for this index is already written.
                if (sparse && random.m_188503_(3) == 0) continue;
                for (int side = -1; side <= 1; side += 2) {
                    for (int h = 1; h <= ribHeight; h++) {
                        double frac = (double) h / ribHeight;
                        // maxOut 3 with ribHeight 4 gives offsets 2, 3, 2, 0 for h = 1..4, so each
                        // rib closes back over the spine at its top.
                        int out = (int) Math.round(maxOut * Math.sin(Math.PI * frac));
                        int rx = alongX ? sx : sx + side * out;
                        int rz = alongX ? sz + side * out : sz;
                        if (placeBoneGrounded(level, pos.m_122178_(rx, baseY + h, rz), ribBone, centerChunkX, centerChunkZ)) placed = true;
                    }
                }
            }
        }

        // 骷髅头：以 baseY 为底的 3×3×2 骨块（去掉中心底格）
        if (hasSkull) {
            // The skull's 17 blocks are centred two behind the origin on the spine axis, so they
            // touch but don't overlap the first spine block.
            int skx = alongX ? ox - 2 : ox, skz = alongX ? oz : oz - 2;
            for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) for (int dy = 0; dy <= 1; dy++) {
                if (dx == 0 && dz == 0 && dy == 0) continue;
                if (placeBoneGrounded(level, pos.m_122178_(skx + dx, baseY + dy, skz + dz), ribBone, centerChunkX, centerChunkZ)) placed = true;
            }
        }

        return placed;
    }

    private boolean placeBoneGrounded(WorldGenLevel level, BlockPos pos, BlockState state, int centerChunkX, int centerChunkZ) {
        if (Math.abs(SectionPos.m_123171_(pos.m_123341_()) - centerChunkX) > WRITE_RADIUS_CHUNKS
                || Math.abs(SectionPos.m_123171_(pos.m_123343_()) - centerChunkZ) > WRITE_RADIUS_CHUNKS) return false;
        int surface = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, pos.m_123341_(), pos.m_123343_());
        // Height is judged against the target column's own heightmap, not the origin's: with it at
        // 64, y 65 is still allowed and y 66 is skipped, which can cut off the upper part of tall
        // ribs.
        if (pos.m_123342_() > surface + 1) return false;
        BlockState existing = level.m_8055_(pos);
        // 只覆盖空气、下界岩、岩浆、灵魂沙、灵魂土和骨块
        if (!existing.m_60795_()
                && !existing.m_60713_(Blocks.f_50134_)
                && !existing.m_60713_(Blocks.f_49991_)
                && !existing.m_60713_(Blocks.f_50135_)
                && !existing.m_60713_(Blocks.f_50136_)
                && !existing.m_60713_(Blocks.f_50453_)) {
            return false;
        }
        level.m_7731_(pos, state, 2);
        return true;
    }
}
