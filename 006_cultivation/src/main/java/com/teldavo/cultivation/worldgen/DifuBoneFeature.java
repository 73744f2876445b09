/*
 * Lays a bone skeleton on the terrain surface. A straight spine runs along +X or +Z from the
 * origin, pairs of curved ribs rise from spine positions, and an optional skull cluster sits
 * behind the start. All shape parameters are drawn from the context random before anything is
 * written. Every write goes through placeBoneGrounded, which limits writes to the origin chunk and
 * its neighbours, to cells near the surface of their column, and to a short list of replaceable
 * blocks. The result is true when at least one block was written.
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

/** 帝弋碎龙原位残骸：地面剥露的帝骨脊梁，而非嵌进地底的整副骨架。 */
public class DifuBoneFeature extends Feature<NoneFeatureConfiguration> {
    /**
     * Writes are allowed only in chunks whose X and Z chunk coordinates are each within this many
     * of the origin's chunk.
     */
    private static final int WRITE_RADIUS_CHUNKS = 1;

    public DifuBoneFeature(Codec<NoneFeatureConfiguration> codec) { super(codec); }

    @Override
    public boolean m_142674_(@NotNull FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        WorldGenLevel level = ctx.m_159774_();
        RandomSource random = ctx.m_225041_();
        BlockPos origin = ctx.m_159777_();
        // The origin is converted to chunk coordinates once, so placeBoneGrounded can compare each
        // target's chunk against it.
        int centerChunkX = SectionPos.m_123171_(origin.m_123341_());
        int centerChunkZ = SectionPos.m_123171_(origin.m_123343_());

        boolean alongX = random.m_188499_();
        Direction.Axis spineAxis = alongX ? Direction.Axis.X : Direction.Axis.Z;
        int len = 8 + random.m_188503_(17);          // 脊总长 8–24
        int ribSpacing = 2 + random.m_188503_(3);    // 肋间距 2–4
        int ribHeight = 4 + random.m_188503_(6);     // 肋高 4–9
        int maxOut = 2 + random.m_188503_(3);        // 肋最大外展 2–4
        boolean hasSkull = random.m_188503_(3) != 0;
        boolean sparse = random.m_188499_();

        // Spine bones lie along the spine axis, while rib and skull bones stand upright.
        BlockState spineBone = Blocks.f_50453_.m_49966_().m_61124_(RotatedPillarBlock.f_55923_, spineAxis);
        BlockState ribBone = Blocks.f_50453_.m_49966_().m_61124_(RotatedPillarBlock.f_55923_, Direction.Axis.Y);

        int ox = origin.m_123341_(), oz = origin.m_123343_();
        // The spine sits one or two blocks below the first free height at the origin column. It
        // keeps that y for its whole length, even where the terrain rises or falls.
        int baseY = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, ox, oz) - 1 - random.m_188503_(2); // 剥露在地表

        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        boolean placed = false;

        // 脊梁（直线，X 或 Z）
        for (int i = 0; i < len; i++) {
            int sx = alongX ? ox + i : ox;
            int sz = alongX ? oz : oz + i;
            if (placeBoneGrounded(level, pos.m_122178_(sx, baseY, sz), spineBone, centerChunkX, centerChunkZ)) placed = true;
            // 肋骨：起终点不植肋
            if (i > 0 && i < len - 1 && i % ribSpacing == 0 && !(sparse && random.m_188503_(3) == 0)) {
                for (int side = -1; side <= 1; side += 2) {
                    for (int h = 1; h <= ribHeight; h++) {
                        double frac = (double) h / ribHeight;
                        // The offset follows half a sine wave, so each rib bows outward and closes
                        // back over the spine. With ribHeight 4 and maxOut 2, h 1 to 4 gives
                        // offsets 1, 2, 1, 0.
                        int out = (int) Math.round(maxOut * Math.sin(Math.PI * frac));
                        // Offsets run across the spine: a spine along X moves the ribs in Z, and a
                        // spine along Z moves them in X. Each rib is built once with side -1 and
                        // once with +1.
                        int rx = alongX ? sx : sx + side * out;
                        int rz = alongX ? sz + side * out : sz;
                        if (placeBoneGrounded(level, pos.m_122178_(rx, baseY + h, rz), ribBone, centerChunkX, centerChunkZ)) placed = true;
                    }
                }
            }
        }

        // 龙首：脊骨一端的粗骨块团
        if (hasSkull) {
            // The skull cluster is centred two blocks back from the spine start, on the side away
            // from the spine.
            int skx = alongX ? ox - 2 : ox;
            int skz = alongX ? oz : oz - 2;
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    for (int dy = 0; dy <= 1; dy++) {
                        // Skipping the centre of the lower layer leaves 17 of the 18 cells in the
                        // 3×3×2 block.
                        if (dx == 0 && dz == 0 && dy == 0) continue;
                        if (placeBoneGrounded(level, pos.m_122178_(skx + dx, baseY + dy, skz + dz), ribBone, centerChunkX, centerChunkZ)) placed = true;
                    }
                }
            }
        }
        return placed;
    }

    /** 仅在接近地表处替换空气与少数可覆盖方块，且不写出中心区块周围一圈之外。 */
    private boolean placeBoneGrounded(WorldGenLevel level, BlockPos pos, BlockState state, int centerChunkX, int centerChunkZ) {
        // Example: origin x 20 lies in chunk 1, so with radius 1 only chunks 0 to 2 (x 0 to 47)
        // can be written.
        if (Math.abs(SectionPos.m_123171_(pos.m_123341_()) - centerChunkX) > WRITE_RADIUS_CHUNKS
                || Math.abs(SectionPos.m_123171_(pos.m_123343_()) - centerChunkZ) > WRITE_RADIUS_CHUNKS) {
            return false;
        }
        int surface = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, pos.m_123341_(), pos.m_123343_());
        // Cells more than one above their own column's surface height are skipped, so rib tops
        // that rise past nearby terrain are cut off.
        if (pos.m_123342_() > surface + 1) return false;
        BlockState existing = level.m_8055_(pos);
        // Only air or five listed blocks are replaced. The last of them is the bone block itself,
        // so overlapping spine, rib and skull cells can be written again.
        if (!(existing.m_60795_() || existing.m_60713_(Blocks.f_50134_) || existing.m_60713_(Blocks.f_49991_)
                || existing.m_60713_(Blocks.f_50135_) || existing.m_60713_(Blocks.f_50136_) || existing.m_60713_(Blocks.f_50453_))) {
            return false;
        }
        level.m_7731_(pos, state, 2);
        return true;
    }
}
