/*
 * Scatters jade and crystal formations into the air pockets of the crystal grotto biome, one chunk
 * at a time. It samples 24 columns in the chunk and climbs each from y -48, stopping at the first
 * air block in that biome that touches a tagged block above or below. The support block turns to
 * crystal_rock. Then either a herb or a short rock spire capped by a jade cluster grows into the
 * gap. It reports success when at least one column got a formation.
 */
package com.teldavo.cultivation.worldgen.lingjie;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.AmethystClusterBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

public final class LingjieGrottoFeature extends Feature<NoneFeatureConfiguration> {
    public LingjieGrottoFeature() { super(NoneFeatureConfiguration.f_67815_); }

    @Override
    public boolean m_142674_(final FeaturePlaceContext<NoneFeatureConfiguration> context) {
        final WorldGenLevel level = context.m_159774_();
        final RandomSource random = context.m_225041_();
        // Clearing the low four bits snaps to the chunk's lowest corner: 37 gives 32 and -5 gives
        // -16.
        final int bx = context.m_159777_().m_123341_() & ~15;
        final int bz = context.m_159777_().m_123343_() & ~15;
        int placed = 0;
        for (int sample = 0; sample < 24; sample++) {
            // Offsets 2 to 13 keep sampled columns two blocks inside the chunk, so the neighbour
            // writes one block away land at 1 to 14 and stay in it.
            final int x = bx + 2 + random.m_188503_(12);
            final int z = bz + 2 + random.m_188503_(12);
            for (int y = -48; y < 40; y++) {
                final BlockPos p = new BlockPos(x, y, z);
                if (!level.m_8055_(p).m_60795_()
                    || !level.m_204166_(p).m_203373_(LingjieContent.id("lingjie_crystal_grotto"))) continue;
                final boolean floor = level.m_8055_(p.m_7495_()).m_204336_(BlockTags.f_13061_);
                final boolean ceiling = level.m_8055_(p.m_7494_()).m_204336_(BlockTags.f_13061_);
                if (!floor && !ceiling) continue;
                // A floor wins when both exist; the formation grows away from its support, up from
                // a floor and down from a ceiling.
                final Direction direction = floor ? Direction.UP : Direction.DOWN;
                final BlockPos anchor = p.m_121945_(direction.m_122424_());
                // Flag 2 sends each change to clients without neighbour updates.
                level.m_7731_(anchor, LingjieContent.block("crystal_rock").m_49966_(), 2);
                // Samples 0, 3, ..., 21, eight of the 24, get plants instead of spires.
                if (sample % 3 == 0) {
                    BlockState plant = LingjieConceptDecoration.herb(floor ? "crystal_bloom" : "jade_vine");
                    if (!floor) plant = plant.m_61124_(LingjieHabitatCropBlock.HANGING, true);
                    if (plant.m_60710_(level, p)) {
                        level.m_7731_(p, plant, 2);
                        // A hanging vine is doubled into the air below, giving two blocks.
                        if (!floor && level.m_8055_(p.m_7495_()).m_60795_())
                            level.m_7731_(p.m_7495_(), plant, 2);
                    }
                } else {
                    // Counts air along the growth direction, at most 7; p is air, so clear is at
                    // least 1. Example: clear 3 and a random height 4 give h = 2, with
                    // jade_veined_rock at p, jade_rock next, and the cluster in the last free
                    // block.
                    int clear = 0;
                    while (clear < 7 && level.m_8055_(p.m_5484_(direction, clear)).m_60795_()) clear++;
                    final int h = Math.min(clear - 1, 1 + random.m_188503_(4));
                    if (h < 0) continue;
                    for (int n = 0; n < h; n++)
                        level.m_7731_(p.m_5484_(direction, n), LingjieContent.block(n % 3 == 0 ? "jade_veined_rock" : "jade_rock")
                            .m_49966_(), 2);
                    final BlockPos tip = p.m_5484_(direction, h);
                    final BlockState cluster = LingjieContent.block("jade_cluster").m_49966_()
                        .m_61124_(AmethystClusterBlock.f_152006_, direction);
                    if (cluster.m_60710_(level, tip)) level.m_7731_(tip, cluster, 2);
                    // Only floors get the ring of mossy rock and blooms on the four horizontal
                    // neighbours that are air over a tagged block.
                    if (floor) for (final Direction side : Direction.Plane.HORIZONTAL) {
                        final BlockPos q = p.m_121945_(side);
                        if (!level.m_8055_(q).m_60795_() || !level.m_8055_(q.m_7495_()).m_204336_(BlockTags.f_13061_)) continue;
                        level.m_7731_(q.m_7495_(), LingjieContent.block("mossy_rock").m_49966_(), 2);
                        final BlockState herb = LingjieConceptDecoration.herb("crystal_bloom");
                        if (herb.m_60710_(level, q)) level.m_7731_(q, herb, 2);
                    }
                }
                // One formation per column; break moves on to the next sample.
                placed++;
                break;
            }
        }
        return placed > 0;
    }
}
