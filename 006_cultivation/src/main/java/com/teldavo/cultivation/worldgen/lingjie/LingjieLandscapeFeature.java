/*
 * Decorates one chunk of the lingjie realm per call. It snaps the origin to the chunk corner,
 * reads the biome at the chunk centre's surface and branches on that biome's path. Vista biomes
 * hand off to LingjieVistaDecoration and LingjieConceptDecoration and return early. Glaze shore
 * and cinnabar ridges get a mottled mineral crust and short pillars, and peak and sunstone biomes
 * get stepped stone mounds. Any accepted biome may then roll for a small ruin, whose whole
 * footprint is surveyed with solidGround before anything is written.
 */
package com.teldavo.cultivation.worldgen.lingjie;

import com.teldavo.cultivation.compat.LootrCompat;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**生境专属地表：琉璃岸与丹霞岭在裸露地表铺矿纹并立起矮石柱，峰地堆起石峰；海域与河道不生成遗迹。*/
public final class LingjieLandscapeFeature extends Feature<NoneFeatureConfiguration> {
    public LingjieLandscapeFeature() {
        super(NoneFeatureConfiguration.f_67815_);
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        WorldGenLevel level = context.m_159774_();
        RandomSource random = context.m_225041_();
        // Clearing the low four bits rounds down to the chunk's minimum corner, negatives included
        // (-5 & ~15 = -16). Every loop below then stays inside this 16x16 column.
        int originX = context.m_159777_().m_123341_() & ~15;
        int originZ = context.m_159777_().m_123343_() & ~15;
        BlockPos surface = level.m_5452_(Heightmap.Types.WORLD_SURFACE_WG, new BlockPos(originX + 8, 0, originZ + 8));
        // When the biome has no key, this yields an empty string, which fails the prefix test
        // below.
        String biome = level.m_204166_(surface).m_203543_().map(key -> key.m_135782_().m_135815_()).orElse("");
        // Biomes outside the lingjie_ prefix, and the volcanic badlands, are left untouched and
        // reported as not placed.
        if (!biome.startsWith("lingjie_") || biome.equals("lingjie_volcanic_badlands")) {
            return false;
        }
        // Vista biomes return here, so they never get the crust, pillars or mounds. Their ruin
        // roll also skips the sea and river filter used at the end.
        if (LingjieVistaDecoration.handles(biome)) {
            LingjieVistaDecoration.place(context, biome);
            LingjieConceptDecoration.place(context, biome);
            // One chance in 96 to attempt a ruin, and the attempt can still abort on uneven
            // ground.
            if (random.m_188503_(96) == 0) {
                ruin(level, ruinSite(level, originX, originZ, random), random);
            }
            return true;
        }
        boolean glazed = biome.equals("lingjie_glaze_shore");
        boolean cinnabar = biome.equals("lingjie_cinnabar_ridges");
        if (glazed || cinnabar) {
            // One block state serves both the crust and the pillars: glazestone on the shore,
            // cinnabar stone on the ridges.
            BlockState mine = LingjieContent.block(glazed ? "glazestone" : "cinnabar_stone").m_49966_();
            // Columns 1 to 14 leave a one-block border untouched. Each column is skipped one time
            // in five, so about 157 of the 196 inner columns are tried.
            for (int x = 1; x < 15; x++) {
                for (int z = 1; z < 15; z++) {
                    if (random.m_188503_(5) == 0) {
                        continue;
                    }
                    // The shore uses the ocean-floor heightmap so the crust also reaches submerged
                    // ground. The position just below the heightmap value is the topmost block
                    // itself.
                    BlockPos pos = level.m_5452_(glazed ? Heightmap.Types.OCEAN_FLOOR_WG : Heightmap.Types.WORLD_SURFACE_WG,
                            new BlockPos(originX + x, 0, originZ + z)).m_7495_();
                    BlockState ground = level.m_8055_(pos);
                    BlockState above = level.m_8055_(pos.m_7494_());
                    // Only exposed ground is replaced: air above, or water above on the shore. The
                    // ground must also be one of the listed soil-like blocks or tags, and only the
                    // shore accepts the extra stone tag.
                    if ((above.m_60795_() || glazed && above.m_60713_(Blocks.f_49990_)) && (ground.m_204336_(BlockTags.f_13061_)
                            || ground.m_60713_(Blocks.f_49992_) || ground.m_60713_(Blocks.f_49994_)
                            || ground.m_60713_(Blocks.f_50352_) || glazed && ground.m_204336_(BlockTags.f_144274_))) {
                        level.m_7731_(pos, mine, 2);
                    }
                }
            }
            // Three tries, each at a random column 3 to 12 of the chunk. Sites that fail
            // solidGround are skipped, not retried, so zero to three pillars appear.
            for (int pillar = 0; pillar < 3; pillar++) {
                BlockPos pos = level.m_5452_(Heightmap.Types.WORLD_SURFACE_WG,
                        new BlockPos(originX + 3 + random.m_188503_(10), 0, originZ + 3 + random.m_188503_(10)));
                if (!solidGround(level, pos)) {
                    continue;
                }
                // Heights are 1 to 3. Only air cells are filled, and occupied cells in the pillar
                // are left as they are.
                int height = 1 + random.m_188503_(3);
                for (int i = 0; i < height; i++) {
                    if (level.m_8055_(pos.m_6630_(i)).m_60795_()) {
                        level.m_7731_(pos.m_6630_(i), mine, 2);
                    }
                }
            }
        }
        // Matched by substring, so any biome path containing either word gets mounds.
        if (biome.contains("peaks") || biome.contains("sunstone")) {
            // Zero, one or two mounds. The post-decrement loop runs exactly that many times.
            int towers = random.m_188503_(3);
            while (towers-- > 0) {
                int x = originX + 2 + random.m_188503_(12);
                int z = originZ + 2 + random.m_188503_(12);
                BlockPos site = level.m_5452_(Heightmap.Types.WORLD_SURFACE_WG, new BlockPos(x, 0, z));
                // Each column at (dx,dz) is power minus its Manhattan distance, plus 0 or 1. With
                // power 3, the centre is 3 or 4 tall, (1,1) is 1 or 2, and (2,1) is 0 or 1,
                // skipped when 0.
                int power = 2 + random.m_188503_(4);
                for (int dx = -2; dx <= 2; dx++) {
                    for (int dz = -2; dz <= 2; dz++) {
                        int height = power - Math.abs(dx) - Math.abs(dz) + random.m_188503_(2);
                        if (height < 1) {
                            continue;
                        }
                        BlockPos ground = level.m_5452_(Heightmap.Types.WORLD_SURFACE_WG, new BlockPos(x + dx, 0, z + dz));
                        // Columns more than 5 blocks above or below the mound centre's surface, or
                        // without solid footing, are skipped, so a mound does not spread down
                        // steep drops.
                        if (Math.abs(ground.m_123342_() - site.m_123342_()) > 5 || !solidGround(level, ground)) {
                            continue;
                        }
                        for (int y = 0; y < height; y++) {
                            if (level.m_8055_(ground.m_6630_(y)).m_60795_()) {
                                // Roughly one filled cell in 13 becomes jade and the rest become
                                // lingjie stone.
                                level.m_7731_(ground.m_6630_(y), random.m_188503_(13) == 0
                                        ? LingjieContent.JADE.get().m_49966_() : LingjieContent.STONE.get().m_49966_(), 2);
                            }
                        }
                    }
                }
            }
        }
        // Every non-vista lingjie biome that reaches here gets concept decoration, after the
        // terrain edits above.
        LingjieConceptDecoration.place(context, biome);
        // Sea and river biomes get no ruin. Elsewhere, one chunk in 96 attempts one.
        if (!biome.contains("sea") && !biome.contains("river") && random.m_188503_(96) == 0) {
            ruin(level, ruinSite(level, originX, originZ, random), random);
        }
        // True whenever the biome passed the filter, even if no block was written.
        return true;
    }

    /**
     * Random column 3 to 12 on each axis. This keeps the ruin's 7x7 footprint (±3) inside this
     * chunk.
     */
    private static BlockPos ruinSite(WorldGenLevel level, int originX, int originZ, RandomSource random) {
        return level.m_5452_(Heightmap.Types.WORLD_SURFACE_WG,
                new BlockPos(originX + 3 + random.m_188503_(10), 0, originZ + 3 + random.m_188503_(10)));
    }

    /**
     * Tests the block under pos. It must hold no fluid and be either in one of the two tags or one
     * of the three lingjie stones placed here, so pillars and ruins can stand on the crust laid
     * earlier.
     */
    private static boolean solidGround(WorldGenLevel level, BlockPos pos) {
        BlockState ground = level.m_8055_(pos.m_7495_());
        return ground.m_60819_().m_76178_() && (ground.m_204336_(BlockTags.f_144274_) || ground.m_204336_(BlockTags.f_13061_)
                || ground.m_60713_(LingjieContent.STONE.get()) || ground.m_60713_(LingjieContent.block("glazestone"))
                || ground.m_60713_(LingjieContent.block("cinnabar_stone")));
    }

    /**
     * center is the heightmap position, so offset -1 is the ground layer the floor replaces.
     */
    private static void ruin(WorldGenLevel level, BlockPos center, RandomSource random) {
        // Survey pass before any write. Every column of the 7x7 footprint must lie within 2 blocks
        // of the centre height and on solid ground, or the ruin is abandoned with the chunk
        // unchanged.
        for (int x = -3; x <= 3; x++) {
            for (int z = -3; z <= 3; z++) {
                BlockPos ground = level.m_5452_(Heightmap.Types.WORLD_SURFACE_WG, center.m_7918_(x, 0, z));
                if (Math.abs(ground.m_123342_() - center.m_123342_()) > 2 || !solidGround(level, ground)) {
                    return;
                }
            }
        }
        // Variant 0 caps tall posts with slabs and also gets the chest. Variant 1 puts jade at the
        // centre and has no chest. Variant 2 gets only the chest.
        int variant = random.m_188503_(3);
        for (int x = -3; x <= 3; x++) {
            for (int z = -3; z <= 3; z++) {
                // Each floor column is left out one time in five, which gives a broken floor.
                if (random.m_188503_(5) == 0) {
                    continue;
                }
                BlockPos pos = center.m_7918_(x, -1, z);
                // The top cell is always overwritten. Up to three deeper cells are filled only
                // until one passes the state check, so each column gets at most four blocks.
                for (int depth = 0; depth < 4; depth++) {
                    BlockPos fill = pos.m_6625_(depth);
                    if (depth > 0 && level.m_8055_(fill).m_280296_()) {
                        break;
                    }
                    level.m_7731_(fill, random.m_188503_(3) == 0 ? LingjieContent.MOSSY.get().m_49966_()
                            : LingjieContent.CRACKED.get().m_49966_(), 2);
                }
            }
        }
        // Four posts at the (±2, ±2) corners, each 1 to 4 high, written only where the existing
        // state passes the check.
        for (int x : new int[]{-2, 2}) {
            for (int z : new int[]{-2, 2}) {
                int height = 1 + random.m_188503_(4);
                for (int y = 0; y < height; y++) {
                    if (level.m_8055_(center.m_7918_(x, y, z)).m_247087_()) {
                        level.m_7731_(center.m_7918_(x, y, z), LingjieContent.BRICKS.get().m_49966_(), 2);
                    }
                }
                // Only variant 0 posts taller than 2 get a slab right on top, and the slab is
                // written without a check.
                if (variant == 0 && height > 2) {
                    level.m_7731_(center.m_7918_(x, height, z), LingjieContent.SLAB.get().m_49966_(), 2);
                }
            }
        }
        if (variant == 1) {
            level.m_7731_(center, LingjieContent.JADE.get().m_49966_(), 2);
            return;
        }
        BlockPos chestPos = center.m_7918_(0, 0, 1);
        level.m_7731_(chestPos, Blocks.f_50618_.m_49966_(), 2);
        // A single seed is shared by the container's loot assignment and by LootrCompat, so both
        // get the same table and seed.
        long seed = random.m_188505_();
        ResourceLocation table = LingjieContent.id("chests/lingjie_wayfarer");
        // The loot table is set only when the block entity at that spot is a randomizable
        // container.
        if (level.m_7702_(chestPos) instanceof RandomizableContainerBlockEntity chest) {
            chest.m_59626_(table, seed);
        }
        LootrCompat.convertTable(level, chestPos, table, seed);
    }
}
