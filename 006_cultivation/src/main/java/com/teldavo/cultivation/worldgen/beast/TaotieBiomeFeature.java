/*
 * A world-gen feature that, for each chunk, rebuilds whole block columns inside a Taotie region
 * and blends the region's terrain into the world's existing ground near its edge. It places
 * rampart, tower and enclosure blocks from the region's plans, and a rare small tree. It only acts
 * under a QingqiuBiomeSource that reports a region for the 2048-block cell holding the chunk. It
 * records chunks where the perimeter wall was built with TaotieFrontier.
 */
package com.teldavo.cultivation.worldgen.beast;

import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.worldgen.qingqiu.QingqiuBiomeSource;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

public final class TaotieBiomeFeature extends Feature<NoneFeatureConfiguration> {
    private static final int[] TOWERS = TaotieRampart.TOWERS;

    public TaotieBiomeFeature() {
        super(NoneFeatureConfiguration.f_67815_);
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        if (!(context.m_159775_().m_62218_() instanceof QingqiuBiomeSource source)) return false;
        // & -16 snaps the origin to the chunk's minimum corner. For example, -5 becomes -16.
        int originX = context.m_159777_().m_123341_() & -16;
        int originZ = context.m_159777_().m_123343_() & -16;
        TaotieRegion.Patch region = source.taotieCandidate(Math.floorDiv(originX, 2048), Math.floorDiv(originZ, 2048));
        if (region == null) return false;
        int[] towerDecks = new int[TOWERS.length];
        for (int i = 0; i < TOWERS.length; i++) towerDecks[i] = region.deck(TOWERS[i]);
        TaotieEnclosure.Plan enclosure = TaotieEnclosure.plan(region);
        WorldGenLevel level = context.m_159774_();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        boolean changed = false;
        boolean perimeterBuilt = false;
        // The textbook wall plan is used only when the policy allows it and this chunk is not one
        // of the textbook chunks. Otherwise the enclosure's own wall columns are used.
        TaotieEnclosureTextbook.Plan perimeterTextbook = TaotieEnclosurePolicy377.textbook(level.m_6018_(), region)
                && !TaotieEnclosureTextbook.textbookChunk(region, originX >> 4, originZ >> 4)
                ? TaotieEnclosureTextbook.plan(region, level.m_6018_()) : null;
        for (int worldX = originX; worldX < originX + 16; worldX++) {
            for (int worldZ = originZ; worldZ < originZ + 16; worldZ++) {
                int worldX0 = region.localX(worldX, worldZ), worldZ0 = region.localZ(worldX, worldZ);
                double edge = region.edge(worldX0, worldZ0);
                TaotieEnclosure.Column wall = enclosure.column(worldX0, worldZ0);
                // Columns outside the region's edge are left untouched unless they hold a wall
                // column.
                if (edge >= 1 && wall == null) continue;
                TaotieEnclosureTextbook.Column textbookWall = perimeterTextbook == null || wall == null
                        ? null : perimeterTextbook.column(wall, worldX0, worldZ0);
                if (wall != null && wall.distance() < 17) perimeterBuilt = true;
                int naturalGround = region.deck(worldX0);
                int originalSurface = level.m_6924_(Heightmap.Types.WORLD_SURFACE, worldX, worldZ) - 1;
                int worldGround = originalSurface;
                // Step down through leaves, logs and dry replaceable blocks to the real ground.
                for (int scan = 0; scan < 32 && worldGround > level.m_141937_(); worldGround--, scan++) {
                    BlockState ordinary = level.m_8055_(new BlockPos(worldX, worldGround, worldZ));
                    if (ordinary.m_204336_(BlockTags.f_13106_) || ordinary.m_204336_(BlockTags.f_13035_)
                            || ordinary.m_247087_() && ordinary.m_60819_().m_76178_()) continue;
                    break;
                }
                BlockState vanillaSurface = level.m_8055_(new BlockPos(worldX, worldGround, worldZ));
                // Weight of the region's height against the existing ground. The smooth input
                // reaches 1 when edge falls to .78. For example, edge .89 gives an input of .5.
                double challenge = TaotieRegion.smooth((1 - edge) / .22);
                int ground = (int) Math.round(worldGround * (1 - challenge) + region.height(worldX0, worldZ0) * challenge);
                // In the blend band near the edge, the noise decides where the vanilla-style
                // surface, dirt and stone palette is used instead of banded rock.
                boolean highPalette = edge > .78 && 1 - challenge > (TaotieRegion.noise(region.seed() + 83, worldX0 / 8.0, worldZ0 / 8.0) + 1) * .5;
                // Keeps the existing top block when it is one of the four listed kinds. Otherwise
                // it uses the same block the grass rows use.
                BlockState surfaceBlock = vanillaSurface.m_60713_(Blocks.f_49992_) || vanillaSurface.m_60713_(Blocks.f_49993_)
                        || vanillaSurface.m_60713_(Blocks.f_50127_) || vanillaSurface.m_60713_(Blocks.f_49994_)
                        ? vanillaSurface : Blocks.f_50440_.m_49966_();
                int outer = region.wallZ(worldX0);
                // Only the exact centre column can reach the summit height. Every other column is
                // held at least one block below it.
                ground = Math.min(ground, worldX0 == 0 && worldZ0 == 0 ? region.height(0, 0) : region.height(0, 0) - 1);
                ground = region.wallGround(worldX0, worldZ0, ground);
                if (wall != null) {
                    ground = textbookWall != null ? textbookWall.ground(ground) : wall.ground(ground);
                }
                // Columns are cleared up to 36 above the deck. This is raised to the wall top, and
                // within 25 x and 29 z of a tower, to that tower's deck + 36.
                int localTop = region.deck(worldX0) + 36;
                if (wall != null) localTop = Math.max(localTop, textbookWall != null ? textbookWall.top() : wall.top());
                for (int i = 0; i < TOWERS.length; i++) {
                    if (Math.abs(worldX0 - TOWERS[i]) <= 25 && Math.abs(worldZ0 - region.wallZ(TOWERS[i])) <= 29) {
                        localTop = Math.max(localTop, towerDecks[i] + 36);
                    }
                }
                // Top stays at least one above both the old and new ground, so the old surface is
                // replaced by air when the ground is lowered.
                int top = Math.min(level.m_151558_() - 1, Math.max(Math.max(originalSurface, ground) + 1, localTop));
                // Rewrites from at least 8 below the lower of the two grounds, and from y 48 if
                // that is lower, but never below minimum build height + 5. For example, old 70 and
                // new 64 give min(48, 56) = 48.
                int bottom = Math.max(level.m_141937_() + 5, Math.min(48, Math.min(originalSurface, ground) - 8));
                int phase = (int) (TaotieRegion.noise(region.seed(), worldX0 / 45.0, worldZ0 / 45.0) * 18);
                double mountainRadius = Math.sqrt(worldX0 * worldX0 + worldZ0 * worldZ0);
                // Slope is the largest height change across 6 blocks along x or z.
                int slope = Math.max(Math.abs(region.height(worldX0 + 3, worldZ0) - region.height(worldX0 - 3, worldZ0)),
                        Math.abs(region.height(worldX0, worldZ0 + 3) - region.height(worldX0, worldZ0 - 3)));
                double innerGrass = TaotieRegion.smooth((worldZ0 - outer - 24) / 150.0);
                // Grass needs to be more than 24 blocks past the wall line and on slope under 9.
                // Its chance rises smoothly over the next 150 blocks, against a noise threshold.
                boolean grass = worldZ0 > outer + 24 && slope < 9 && innerGrass > (TaotieRegion.noise(region.seed() + 86, worldX0 / 17.0, worldZ0 / 17.0) + 1) * .5;
                boolean scree = !grass && !highPalette && slope < 13 && TaotieRegion.noise(region.seed() + 87, worldX0 / 9.0, worldZ0 / 9.0) > .18;
                for (int y = bottom; y <= top; y++) {
                    BlockState state = Blocks.f_50016_.m_49966_();
                    if (y <= ground) {
                        // Rock bands repeat every 39 blocks. Bands 0 to 1 and band 2 use two
                        // accent blocks, and the rest use the base stone. The noise phase shifts
                        // bands by up to 18 blocks.
                        int band = Math.floorMod(y + phase, 39);
                        state = band < 2 ? Blocks.f_152496_.m_49966_() : band < 3 ? Blocks.f_50334_.m_49966_() : Blocks.f_152550_.m_49966_();
                        if (y == ground && scree) state = Blocks.f_152551_.m_49966_();
                        if (grass && y >= ground - 2) state = (y == ground ? Blocks.f_50440_ : Blocks.f_50493_).m_49966_();
                        // The palette overrides run in order, so the high palette replaces any
                        // grass or scree set before it.
                        if (highPalette) state = y == ground ? surfaceBlock : (y >= ground - 3 ? Blocks.f_50493_ : Blocks.f_50069_).m_49966_();
                        // Jade appears only within 120 blocks of the centre, above y 120 and in
                        // the top six ground blocks. The vein thresholds grow toward the centre
                        // and with height, and the centre column within radius 3 is always seam.
                        if (mountainRadius < 120 && y > 120 && y >= ground - 5) {
                            double radial = TaotieRegion.smooth((120 - mountainRadius) / 50);
                            double height = TaotieRegion.smooth((y - 120) / 65.0);
                            double vein = Math.abs(TaotieRegion.noise(region.seed() + 61, worldX0 / 19.0 + y / 63.0, worldZ0 / 19.0 - y / 47.0));
                            if (mountainRadius < 3 || vein < .045 * (radial * height)) {
                                state = ModBlocks.TAOTIE_JADE_SEAM.get().m_49966_();
                            } else if (vein < .22 * (radial * height)) {
                                state = ModBlocks.TAOTIE_JADE_SHALE.get().m_49966_();
                            }
                        }
                    }
                    // Rampart blocks take priority, and only then the wall plan. Both are rotated
                    // to the region's turn.
                    BlockState engineered = TaotieRampart.at(region, worldX0, y, worldZ0, naturalGround, towerDecks, ground);
                    if (engineered == null) engineered = textbookWall != null
                            ? TaotieEnclosureTextbook.at(textbookWall, y)
                            : TaotieEnclosure.at(wall, y);
                    if (engineered != null) state = rotate(engineered, region.turn());
                    pos.m_122178_(worldX, y, worldZ);
                    // Every y from bottom to top is written, air included, so any processed column
                    // sets changed.
                    level.m_7731_(pos, state, 2);
                    changed = true;
                }
            }
        }
        if (perimeterBuilt) {
            TaotieFrontier.markEnclosure(level.m_6018_(), region, new ChunkPos(originX >> 4, originZ >> 4));
        }
        // Mixing the seed with the origin gives the same roll each time for a chunk. The low three
        // bits pick a tree in about one chunk in eight.
        long roll = TaotieRegion.mix(region.seed() ^ originX * 73428767L ^ originZ * 912931L);
        if (changed && (roll & 7) == 0) {
            // The offsets 4 + (0..7) keep the trunk 4 to 11 blocks into the chunk, so the 5x5
            // canopy stays inside the chunk.
            int treeX = originX + 4 + (int) ((roll >>> 8) & 7), treeZ = originZ + 4 + (int) ((roll >>> 12) & 7);
            int treeXLocal = region.localX(treeX, treeZ), treeZLocal = region.localZ(treeX, treeZ);
            int treeY = level.m_6924_(Heightmap.Types.WORLD_SURFACE, treeX, treeZ);
            // Trees need to be more than 95 blocks past the wall, inside edge .96, and on the
            // grass block just written.
            if (treeZLocal > region.wallZ(treeXLocal) + 95 && region.edge(treeXLocal, treeZLocal) < .96
                    && level.m_8055_(new BlockPos(treeX, treeY - 1, treeZ)).m_60713_(Blocks.f_50440_)) {
                // A tree is placed only if it fits below the build limit, the 5x5 surface around
                // it is within 2 blocks of the trunk base, and rows +2 to +6 are empty.
                boolean dry = treeY + 7 < level.m_151558_();
                for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) {
                    int ground = level.m_6924_(Heightmap.Types.WORLD_SURFACE, treeX + dx, treeZ + dz);
                    if (Math.abs(ground - treeY) > 2) dry = false;
                    for (int y = treeY + 2; y <= treeY + 6; y++) if (!level.m_8055_(new BlockPos(treeX + dx, y, treeZ + dz)).m_60795_()) dry = false;
                }
                if (dry) {
                    // The trunk is five logs, from treeY to treeY + 4.
                    for (int y = treeY; y < treeY + 5; y++) level.m_7731_(new BlockPos(treeX, y, treeZ), Blocks.f_49999_.m_49966_(), 2);
                    for (int y = treeY + 2; y <= treeY + 5; y++) for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) {
                        // The leaf layers from +2 to +4 form a diamond of Manhattan radius 3. The
                        // top layer at +5 has radius 1.
                        if (Math.abs(dx) + Math.abs(dz) > (y == treeY + 5 ? 1 : 3)) continue;
                        BlockPos leaf = new BlockPos(treeX + dx, y, treeZ + dz);
                        if (level.m_8055_(leaf).m_60795_()) {
                            // Sets the leaf property to the Manhattan offset plus one, capped at
                            // 6. Only air is replaced.
                            level.m_7731_(leaf, Blocks.f_50050_.m_49966_().m_61124_(LeavesBlock.f_54418_, Math.min(6, Math.abs(dx) + Math.abs(dz) + 1)), 2);
                        }
                    }
                }
            }
        }
        return changed;
    }

    /**
     * Turn counts 1 to 3 map to clockwise quarter turns, with 3 given as counterclockwise 90. Any
     * other value leaves the state unrotated.
     */
    private static BlockState rotate(BlockState state, int turns) {
        Rotation rotation = switch (turns) {
            case 1 -> Rotation.CLOCKWISE_90;
            case 2 -> Rotation.CLOCKWISE_180;
            case 3 -> Rotation.COUNTERCLOCKWISE_90;
            default -> Rotation.NONE;
        };
        return state.m_60717_(rotation);
    }
}
