/*
 * Turns a round patch of surface around the origin into one of two block sets chosen by a single
 * coin flip, then may grow a tall stalk with a cap at the origin. Each column in the disc is read
 * through the surface heightmap. Only tops made of one of three listed blocks are swapped for the
 * floor block, and an air block above may receive a random plant. The stalk is tried only when
 * some column was converted, and the result reports whether any was.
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

/** 帝弋碎龙冥土地表：把已成型的地表变成枯穴殿——赤土/诡土铺地，枯发根、暗骨林、灰穴芽漫生，偶有骨伞拔起。 */
public class DifuNetherFloraFeature extends Feature<NoneFeatureConfiguration> {

    public DifuNetherFloraFeature(Codec<NoneFeatureConfiguration> codec) { super(codec); }

    @Override
    public boolean m_142674_(@NotNull FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        WorldGenLevel level = ctx.m_159774_();
        RandomSource rand = ctx.m_225041_();
        BlockPos o = ctx.m_159777_();
        // One flip picks every block set below, so a single patch never mixes the two sets.
        boolean warped = rand.m_188499_();
        BlockState nylium = (warped ? Blocks.f_50690_ : Blocks.f_50699_).m_49966_();
        BlockState roots = (warped ? Blocks.f_50693_ : Blocks.f_50654_).m_49966_(); // 暗骨林/枯发根
        BlockState fungus = (warped ? Blocks.f_50691_ : Blocks.f_50700_).m_49966_(); // 灰穴芽/骨伞
        BlockState stem = (warped ? Blocks.f_50686_ : Blocks.f_50695_).m_49966_().m_61124_(RotatedPillarBlock.f_55923_, Direction.Axis.Y);
        BlockState wart = (warped ? Blocks.f_50692_ : Blocks.f_50451_).m_49966_();
        BlockState sprouts = Blocks.f_50694_.m_49966_();

        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // The radius is 2 to 4, and the dx² + dz² test keeps a disc. Radius 2 keeps 13 of its 25
        // columns.
        int patchR = 2 + rand.m_188503_(3);
        boolean placed = false;
        for (int dx = -patchR; dx <= patchR; dx++) {
            for (int dz = -patchR; dz <= patchR; dz++) {
                if (dx * dx + dz * dz > patchR * patchR) continue;
                int x = o.m_123341_() + dx, z = o.m_123343_() + dz;
                // The heightmap gives the first free y, so one below it is the column's top block.
                int topSolid = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, x, z) - 1;
                BlockState ground = level.m_8055_(p.m_122178_(x, topSolid, z));
                // Columns whose top is none of the three listed blocks are left alone and don't
                // count toward placed.
                if (!ground.m_60713_(Blocks.f_50134_) && !ground.m_60713_(Blocks.f_50135_) && !ground.m_60713_(Blocks.f_50136_)) continue;
                level.m_7731_(p.m_122178_(x, topSolid, z), nylium, 2);
                placed = true;
                if (level.m_8055_(p.m_122178_(x, topSolid + 1, z)).m_60795_()) {
                    // Of 12 outcomes, 0–3 place roots, 4–5 sprouts, 6 the fungus, and 7–11
                    // nothing. So 5 in 12 open tops stay bare.
                    int r = rand.m_188503_(12);
                    if (r < 4) {
                        level.m_7731_(p.m_122178_(x, topSolid + 1, z), roots, 2);
                    } else if (r < 6) {
                        level.m_7731_(p.m_122178_(x, topSolid + 1, z), sprouts, 2);
                    } else if (r == 6) {
                        level.m_7731_(p.m_122178_(x, topSolid + 1, z), fungus, 2);
                    }
                }
            }
        }

        // 偶尔拔起一株骨伞：4–7 格高的细柄 + 3×3 冠冕
        if (placed && rand.m_188503_(3) == 0) {
            int x = o.m_123341_(), z = o.m_123343_();
            // The stalk starts at the column's current first free y and writes its blocks without
            // checking what is already there.
            int base = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, x, z);
            int h = 4 + rand.m_188503_(4);
            for (int i = 0; i < h; i++) level.m_7731_(p.m_122178_(x, base + i, z), stem, 2);
            int capY = base + h;
            for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) level.m_7731_(p.m_122178_(x + dx, capY, z + dz), wart, 2);
            level.m_7731_(p.m_122178_(x, capY + 1, z), wart, 2);
            // This replaces the top stalk block under the cap centre. With base 64 and h 4, the
            // stalk fills 64–67, the cap layer is 68, the crown is 69, and 67 becomes this block.
            level.m_7731_(p.m_122178_(x, capY - 1, z), Blocks.f_50701_.m_49966_(), 2);
        }
        return placed;
    }
}
