/*
 * Scatters petal blocks over the whole 16x16 chunk that contains the feature origin, placing at
 * most one per column. In each column it scans down at most 32 blocks from the surface to the
 * first ground block. Placement only happens when the spot above that block is in one of three
 * Qingqiu biomes. It returns true if at least one block was placed.
 */
package com.teldavo.cultivation.worldgen.qingqiu;

import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.PinkPetalsBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

public final class QingqiuPetalsFeature extends Feature<NoneFeatureConfiguration> {
    public QingqiuPetalsFeature(Codec<NoneFeatureConfiguration> codec) { super(codec); }

    @Override public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        WorldGenLevel level = context.m_159774_();
        RandomSource random = context.m_225041_();
        // & ~15 rounds down to the chunk's minimum corner; for example, 37 becomes 32 and -5
        // becomes -16.
        int minX = context.m_159777_().m_123341_() & ~15;
        int minZ = context.m_159777_().m_123343_() & ~15;
        boolean placed = false; BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int z = minZ; z < minZ + 16; z++) for (int x = minX; x < minX + 16; x++) {
            int top = level.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z); boolean cherryCanopy = false;
            for (int y = top - 1; y >= Math.max(level.m_141937_(), top - 32); y--) {
                // Records whether a particular block was passed above the ground. Passing it
                // raises both the chance and the petal count.
                BlockState state = level.m_8055_(cursor.m_122178_(x, y, z)); cherryCanopy |= state.m_60713_(Blocks.f_271115_);
                // Air, blocks in the tag and the listed blocks are passed over, so the first other
                // block counts as ground.
                if (state.m_60795_() || state.m_204336_(BlockTags.f_13035_) || state.m_60713_(Blocks.f_271170_)
                        || state.m_60713_(Blocks.f_50034_) || state.m_60713_(Blocks.f_50359_)) continue;
                BlockPos target = cursor.m_7494_(); Holder<Biome> biome = level.m_204166_(target);
                // Uses the biome at the spot above the ground. Outside the three biomes the column
                // is left alone.
                if (!biome.m_203565_(QingqiuRegion.GROVE) && !biome.m_203565_(QingqiuRegion.HIGHLANDS)
                        && !biome.m_203565_(QingqiuRegion.WATERS)) break;
                BlockState existing = level.m_8055_(target); BlockState petals = Blocks.f_271445_.m_49966_();
                // The spot must be air or the listed block, the ground must be in the tag, and the
                // petals must be able to survive there. The chance is 0.28 when the canopy block
                // was passed and 0.0125 otherwise.
                if ((existing.m_60795_() || existing.m_60713_(Blocks.f_50034_))
                        && state.m_204336_(BlockTags.f_144274_) && petals.m_60710_(level, target)
                        && random.m_188501_() < (cherryCanopy ? 0.28F : 0.0125F)) {
                    // The amount is 2 to 4 (2 plus 0 to 2) when the canopy block was passed and 1
                    // otherwise, with a random horizontal facing.
                    petals = petals.m_61124_(PinkPetalsBlock.f_271373_,
                                cherryCanopy ? 2 + random.m_188503_(3) : 1)
                            .m_61124_(PinkPetalsBlock.f_271347_, Direction.Plane.HORIZONTAL.m_235690_(random));
                    level.m_7731_(target, petals, 2); placed = true;
                }
                // Each column stops at its first ground block, whether or not petals were placed.
                break;
            }
        }
        return placed;
    }
}
