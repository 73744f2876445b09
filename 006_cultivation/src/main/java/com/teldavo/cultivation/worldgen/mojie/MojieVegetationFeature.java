/*
 * Decorates a Mojie chunk in two passes: up to four tree, fungus or spire attempts near the chunk
 * centre, then 28 ground-cover samples, each chosen by the biome at the sampled position.
 * Positions come from the ocean-floor heightmap and need air there and Mojie loam, moss or shale
 * beneath. Trees and fungi go to MojieTreeFeature, which checks its own space and may place
 * nothing, while spires are built here directly.
 */
package com.teldavo.cultivation.worldgen.mojie;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

public final class MojieVegetationFeature extends Feature<NoneFeatureConfiguration> {
    public MojieVegetationFeature() {
        super(NoneFeatureConfiguration.f_67815_);
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        // Outside a level whose generator uses MojieBiomeSource, the feature places nothing.
        if (!(ctx.m_159775_().m_62218_() instanceof MojieBiomeSource)) return false;
        WorldGenLevel level = ctx.m_159774_();
        RandomSource rng = ctx.m_225041_();
        // Clearing the low four bits gives the chunk's origin, e.g. x 37 becomes 32 and x -5
        // becomes -16.
        int baseX = ctx.m_159777_().m_123341_() & ~15, baseZ = ctx.m_159777_().m_123343_() & ~15;

        // Trees, fungi and spires: four attempts near the chunk centre.
        for (int t = 0; t < 4; t++) {
            // Offsets 4 to 11 keep the attempts in the middle eight columns of the chunk.
            int x = baseX + 4 + rng.m_188503_(8), z = baseZ + 4 + rng.m_188503_(8);
            int y = level.m_6924_(Heightmap.Types.OCEAN_FLOOR_WG, x, z);
            BlockPos pos = new BlockPos(x, y, z);
            // Takes the path of the biome key; orElseThrow throws for a biome holder with no key.
            String biome = level.m_204166_(pos).m_203543_().orElseThrow().m_135782_().m_135815_();
            if (!level.m_8055_(pos).m_60795_() || !soil(level.m_8055_(pos.m_7495_()))) continue;
            // Thorn forest tries a tree three times in four, grotto and demon lakes try a fungus
            // half the time, and fractured peaks try a spire only on the first attempt, half the
            // time.
            if (biome.equals("mojie_thorn_forest") && rng.m_188503_(4) != 0) tree(level, pos, rng);
            else if (biome.equals("mojie_fungal_grotto") || biome.equals("mojie_demon_lakes")) {
                if (rng.m_188499_()) mushroom(level, pos, rng);
            }
            else if (biome.equals("mojie_fractured_peaks") && t == 0 && rng.m_188499_()) spire(level, pos, rng);
        }

        // Ground cover: grass, tall grass, reeds near water, ferns and blooms elsewhere.
        for (int s = 0; s < 28; s++) {
            int x = baseX + rng.m_188503_(16), z = baseZ + rng.m_188503_(16);
            int y = level.m_6924_(Heightmap.Types.OCEAN_FLOOR_WG, x, z);
            BlockPos pos = new BlockPos(x, y, z);
            String biome = level.m_204166_(pos).m_203543_().orElseThrow().m_135782_().m_135815_();
            if (!soil(level.m_8055_(pos.m_7495_())) || !level.m_8055_(pos).m_60795_()) continue;
            // Ash wastes keep one sample in five.
            if (biome.equals("mojie_ash_wastes") && rng.m_188503_(5) != 0) continue;
            // Any biome path containing river or lake, including mojie_demon_lakes, gets reeds.
            // Elsewhere, one flower in six is a bloom and the rest are ferns.
            Block flower = (biome.contains("river") || biome.contains("lake")) ? MojieContent.REED.get()
                    : (rng.m_188503_(6) == 0 ? MojieContent.BLOOM.get() : MojieContent.FERN.get());
            // Kinds 0-2 give grass and 3-4 the flower. Kind 0 becomes tall grass when the block
            // above is air, so tall grass is at most one sample in five.
            int kind = rng.m_188503_(5);
            if (kind < 3) {
                if (kind == 0 && level.m_46859_(pos.m_7494_()))
                    DoublePlantBlock.m_153173_(level,
                            MojieContent.TALL_GRASS.get().m_49966_(), pos, 2);
                else level.m_7731_(pos, MojieContent.GRASS.get().m_49966_(), 2);
            } else level.m_7731_(pos, flower.m_49966_(), 2);
        }
        // Returns true even when nothing was placed.
        return true;
    }

    private static boolean soil(BlockState state) {
        // Narrower than MojieTreeFeature.soil: only the three Mojie ground blocks count.
        return state.m_60713_(MojieContent.MOSS.get()) || state.m_60713_(MojieContent.LOAM.get())
                || state.m_60713_(MojieContent.SHALE.get());
    }

    private static boolean clear(WorldGenLevel level, BlockPos pos, int radius, int height) {
        if (pos.m_123342_() + height >= level.m_151558_()) return false;
        for (int dx = -radius; dx <= radius; dx++) for (int dz = -radius; dz <= radius; dz++)
            for (int y = 0; y <= height; y++)
                if (!level.m_8055_(pos.m_7918_(dx, y, dz)).m_60795_()) return false;
        return true;
    }

    private static void tree(WorldGenLevel level, BlockPos pos, RandomSource rng) {
        // The result is ignored, so a failed tree leaves the spot empty.
        MojieTreeFeature.generate(level, pos, rng, false);
    }

    private static void mushroom(WorldGenLevel level, BlockPos pos, RandomSource rng) {
        // The result is ignored, so a failed fungus leaves the spot empty.
        MojieTreeFeature.generate(level, pos, rng, true);
    }

    private static void spire(WorldGenLevel level, BlockPos pos, RandomSource rng) {
        // Height is 12 to 28, and a spire whose top would reach the build limit is skipped.
        int height = 12 + rng.m_188503_(17);
        if (pos.m_123342_() + height >= level.m_151558_()) return;
        for (int y = -4; y < height; y++) {
            // The radius is 3.1 from four blocks underground up to the base, then shrinks
            // linearly. With height 20, y 10 gives 1.55, so only the centre and its four
            // neighbours.
            double radius = 3.1 * (1.0 - Math.max(0, y) / (double) height);
            for (int dx = -3; dx <= 3; dx++) for (int dz = -3; dz <= 3; dz++) {
                // Manhattan distance makes each layer a diamond, and a full layer with radius 3.1
                // has 25 cells.
                if (Math.abs(dx) + Math.abs(dz) > radius) continue;
                BlockPos p = pos.m_7918_(dx, y, dz);
                // Only air, soil, stone and deepslate are replaced.
                BlockState old = level.m_8055_(p);
                if (!old.m_60795_() && !soil(old) && !old.m_60713_(Blocks.f_50069_)
                        && !old.m_60713_(Blocks.f_152550_))
                    continue;
                // About one block in fifteen is crystal, and the rest are shale.
                level.m_7731_(p, (rng.m_188503_(15) == 0 ? MojieContent.CRYSTAL : MojieContent.SHALE)
                        .get().m_49966_(), 2);
            }
        }
    }
}
