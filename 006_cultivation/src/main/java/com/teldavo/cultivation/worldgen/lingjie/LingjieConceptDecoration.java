/*
 * Decorates one 16×16 chunk of a named Lingjie biome. Each column is scanned down to a ground
 * block, and noise and value samples from LingjieVistaDecoration decide whether that ground
 * becomes the biome's rock and whether herbs, hanging jade vines or water plants go on it.
 * Afterwards the chunk may get one small boulder cluster, and azure_sea chunks may get a rock
 * islet. Placements are checked against the biome at the spot, so decoration stays inside the
 * biome named by the caller. Blocks are looked up by name in LingjieContent, and all writes use
 * flag 2.
 */
package com.teldavo.cultivation.worldgen.lingjie;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

final class LingjieConceptDecoration {
    private LingjieConceptDecoration() {}

    /**
     * Order matters: place picks an entry by noise, so earlier names cover the lower noise range;
     * unknown biomes get the two-entry default.
     */
    static String[] flora(String biome) {
        // replace strips every occurrence, so lingjie_jade_marsh and jade_marsh map to the same
        // entry.
        return switch (biome.replace("lingjie_", "")) {
            case "cinnabar_ridges" -> new String[]{"cinnabar_bud", "golden_spike", "ember_peony"};
            case "maple_valley" -> new String[]{"ember_peony", "golden_spike", "cinnabar_bud"};
            case "golden_grove" -> new String[]{"golden_spike", "golden_bell", "sun_ginseng"};
            case "sunstone_highlands" -> new String[]{"golden_spike", "ember_peony", "sun_ginseng"};
            case "moon_river" -> new String[]{"cloud_orchid", "jade_reed", "glass_sedge"};
            case "jade_marsh" -> new String[]{"silver_blossom", "jade_reed", "azure_fern"};
            case "frost_woodland" -> new String[]{"frost_fern", "silver_blossom", "moon_lotus"};
            case "violet_woodland" -> new String[]{"star_mallow", "violet_bell", "azure_fern"};
            case "jade_peaks" -> new String[]{"silver_blossom", "violet_bell", "frost_fern", "moon_lotus"};
            case "spirit_meadow" -> new String[]{"violet_bell", "silver_blossom", "cloud_orchid"};
            case "cloud_forest" -> new String[]{"azure_fern", "cloud_orchid", "golden_bell"};
            default -> new String[]{"glass_sedge", "jade_reed"};
        };
    }

    /**
     * Chooses the rock block name for both surface patches and boulders; names outside the switch
     * get mossy_rock.
     */
    static String rock(String biome) {
        String path = biome.replace("lingjie_", "");
        return switch (path) {
            case "jade_peaks", "sunstone_highlands", "frost_woodland" -> "jade_rock";
            case "cinnabar_ridges" -> "cinnabar_stone";
            case "moon_river", "jade_marsh", "azure_sea", "glaze_shore" -> "reef_rock";
            case "crystal_grotto" -> "crystal_rock";
            case "volcanic_badlands" -> "ash_rock";
            default -> "mossy_rock";
        };
    }

    /** Whether a block counts as ground that Lingjie decoration may sit on or replace. */
    static boolean ground(BlockState state) {
        if (state.m_204336_(BlockTags.f_144274_) || state.m_204336_(BlockTags.f_13061_)
                || state.m_60713_(Blocks.f_152544_) || state.m_60713_(Blocks.f_49992_)
                || state.m_60713_(Blocks.f_49994_) || state.m_60713_(Blocks.f_50129_)
                || state.m_60713_(Blocks.f_50352_) || state.m_60713_(LingjieContent.STONE.get())
                || state.m_60713_(LingjieContent.block("glazestone"))
                || state.m_60713_(LingjieContent.block("cinnabar_stone"))) return true;
        // Any block named in LingjieContent.CONCEPT_ROCKS also counts, so rocks placed by earlier
        // decoration stay valid ground for later steps.
        for (String name : LingjieContent.CONCEPT_ROCKS) {
            if (state.m_60713_(LingjieContent.block(name))) return true;
        }
        return false;
    }

    /**
     * The set that floor scans through and that decoration may overwrite above the ground.
     */
    static boolean replaceable(BlockState state) {
        return state.m_60795_() || state.m_60713_(Blocks.f_50125_) || state.m_60713_(Blocks.f_50034_)
                || state.m_60713_(Blocks.f_50035_) || state.m_204336_(BlockTags.f_13041_);
    }

    static BlockState herb(String path) {
        // Every herb is placed with LingjieCropBlock.AGE at 3, so the named block must carry that
        // property.
        return LingjieContent.block(path).m_49966_().m_61124_(LingjieCropBlock.AGE, 3);
    }

    static BlockPos floor(WorldGenLevel level, int x, int z) {
        // Starts one below the heightmap top and checks at most 24 blocks, stopping above
        // m_141937_; with a heightmap of 70 it tests y 69 down to 46.
        int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
        for (int n = 0; n < 24 && y > level.m_141937_(); ++n, --y) {
            BlockPos pos = new BlockPos(x, y, z); BlockState state = level.m_8055_(pos);
            if (ground(state)) return pos;
            // A block that is neither replaceable nor in tag f_13035_ ends the search with null,
            // so nothing is placed under solid cover.
            if (!replaceable(state) && !state.m_204336_(BlockTags.f_13035_)) return null;
        }
        return null;
    }

    static void place(FeaturePlaceContext<NoneFeatureConfiguration> context, String biome) {
        if (biome.equals("lingjie_volcanic_badlands") || biome.endsWith("crystal_grotto")) return;
        WorldGenLevel level = context.m_159774_(); long seed = level.m_7328_(); RandomSource random = context.m_225041_();
        // & ~15 rounds down to the chunk's corner, including for negatives: 37 becomes 32 and -5
        // becomes -16.
        int bx = context.m_159777_().m_123341_() & ~15, bz = context.m_159777_().m_123343_() & ~15;
        String[] herbs = flora(biome);
        // wet lowers the herb threshold, and pools decides whether water runs for each column.
        boolean wet = biome.contains("marsh") || biome.contains("river") || biome.contains("shore") || biome.contains("sea");
        boolean pools = wet || biome.contains("forest") || biome.contains("grove") || biome.contains("valley") || biome.contains("meadow");
        for (int dx = 0; dx < 16; ++dx) {
            for (int dz = 0; dz < 16; ++dz) {
                int x = bx + dx, z = bz + dz;
                BlockPos groundPos = floor(level, x, z);
                // The biome is read one block above the ground, where herbs and vines go.
                if (groundPos != null && level.m_204166_(groundPos.m_7494_()).m_203373_(LingjieContent.id(biome))) {
                    BlockPos pos = groundPos.m_7494_();
                    double patch = LingjieVistaDecoration.noise(seed + 814L, x / 9.0, z / 9.0);
                    double v = LingjieVistaDecoration.value(seed + 815L, x, z);
                    // This continue also skips the water call for this column.
                    BlockState old = level.m_8055_(pos); if (!replaceable(old)) continue;
                    // The rock replaces the ground block itself, before the herb's m_60710_ test
                    // runs on the block above it.
                    if (patch > 0.61 && v < 0.45) level.m_7731_(groundPos, LingjieContent.block(rock(biome)).m_49966_(), 2);
                    // Herbs grow in noise patches, more sparsely in wet biomes, plus a rare
                    // scatter wherever v is below 0.018.
                    if ((patch > 0.40 && v < (wet ? 0.18 : 0.36)) || v < 0.018) {
                        // Example: noise 0.7 with three herbs gives index 2; the modulo keeps a
                        // noise of exactly 1.0 at index 0.
                        String plant = herbs[(int) (LingjieVistaDecoration.noise(seed + 818L, x / 5.0, z / 5.0) * herbs.length) % herbs.length];
                        BlockState herbState = herb(plant);
                        if (herbState.m_60710_(level, pos)) level.m_7731_(pos, herbState, 2);
                    }
                    if ((biome.contains("forest") || biome.contains("woodland") || biome.contains("marsh")) && v < 0.075) {
                        // Looks 2 to 9 blocks up for an empty block under a face that passes
                        // m_60783_ downward, hangs 1 to 3 vines from it and uses only the first
                        // such spot.
                        for (int y = 2; y <= 9; ++y) {
                            BlockPos column = pos.m_6630_(y);
                            if (level.m_8055_(column).m_60795_() && level.m_8055_(column.m_7494_()).m_60783_(level, column.m_7494_(), Direction.DOWN)) {
                                BlockState vine = herb("jade_vine").m_61124_(LingjieHabitatCropBlock.HANGING, true);
                                int length = 1 + random.m_188503_(3);
                                // The vine never reaches down to the herb's level.
                                for (int n = 0; n < length && column.m_6625_(n).m_123342_() > pos.m_123342_(); ++n) {
                                    BlockPos at = column.m_6625_(n); if (!level.m_8055_(at).m_60795_() || !vine.m_60710_(level, at)) break;
                                    level.m_7731_(at, vine, 2);
                                }
                                break;
                            }
                        }
                    }
                }
                // Runs for every column of a pool biome, even one without a floor, because water
                // makes its own ground and biome checks.
                if (pools) water(level, x, z, seed, biome);
            }
        }
        if (random.m_188503_(3) == 0) {
            // A centre within bx+2..bx+13 lets the ±2 offsets reach bx+0..bx+15, inside this
            // chunk.
            int x = bx + 2 + random.m_188503_(12), z = bz + 2 + random.m_188503_(12);
            BlockPos base = floor(level, x, z);
            if (base != null) for (int dx = -2; dx <= 2; ++dx) for (int dz = -2; dz <= 2; ++dz) {
                // dx² + dz² ≤ 5 keeps 21 of the 25 cells because the four corners drop out, and
                // each kept cell is then skipped one time in five.
                if (dx * dx + dz * dz > 5 || random.m_188503_(5) == 0) continue;
                BlockPos groundPos = floor(level, x + dx, z + dz);
                // Cells more than 2 blocks above or below the centre's ground, cells outside the
                // biome and cells under a BushBlock are left alone.
                if (groundPos == null || Math.abs(groundPos.m_123342_() - base.m_123342_()) > 2
                        || !level.m_204166_(groundPos.m_7494_()).m_203373_(LingjieContent.id(biome))
                        || level.m_8055_(groundPos.m_7494_()).m_60734_() instanceof BushBlock) continue;
                int height = dx == 0 && dz == 0 ? 2 : 1;
                for (int dy = 0; dy < height; ++dy) {
                    BlockPos at = groundPos.m_6630_(dy);
                    if (!ground(level.m_8055_(at)) && !replaceable(level.m_8055_(at))) break;
                    String material = rock(biome);
                    if (material.equals("jade_rock") && random.m_188503_(4) == 0) material = "jade_veined_rock";
                    level.m_7731_(at, LingjieContent.block(material).m_49966_(), 2);
                }
            }
        }
        // One azure_sea chunk in ten gets an islet; a centre in bx+4..bx+11 keeps its radius-4
        // footprint in the chunk.
        if (biome.endsWith("azure_sea") && random.m_188503_(10) == 0)
            islet(level, bx + 4 + random.m_188503_(8), bz + 4 + random.m_188503_(8), seed, biome);
    }

    /** Raises a small rock islet from a shallow sea floor up above the water surface. */
    private static void islet(WorldGenLevel level, int x, int z, long seed, String biome) {
        int surface = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, x, z);
        BlockPos groundPos = level.m_5452_(Heightmap.Types.OCEAN_FLOOR_WG, new BlockPos(x, 0, z)).m_7495_();
        // depth counts the blocks between floor and surface, and islets only rise where it is 2 to
        // 24.
        int depth = surface - groundPos.m_123342_() - 1; if (depth < 2 || depth > 24) return;
        if (!ground(level.m_8055_(groundPos))
                || !level.m_8055_(new BlockPos(x, surface - 1, z)).m_60713_(Blocks.f_49990_)) return;
        // For a value v the peak is surface + 2 + (int)(5v), e.g. 0.5 gives surface + 4.
        int peak = surface + 2 + (int) (LingjieVistaDecoration.value(seed + 880L, x, z) * 5.0);
        for (int dx = -4; dx <= 4; ++dx) for (int dz = -4; dz <= 4; ++dz) {
            // Jittering the distance by up to 0.8 roughens the outline; cells with d above 4 are
            // skipped.
            double d = Math.sqrt(dx * dx + dz * dz)
                    + LingjieVistaDecoration.value(seed + 881L, x + dx, z + dz) * 0.8;
            if (d > 4.0) continue;
            BlockPos bottom = level.m_5452_(Heightmap.Types.OCEAN_FLOOR_WG,
                    new BlockPos(x + dx, 0, z + dz)).m_7495_();
            if (Math.abs(bottom.m_123342_() - groundPos.m_123342_()) > 6
                    || !level.m_204166_(bottom.m_7494_()).m_203373_(LingjieContent.id(biome))) continue;
            // Inside 3.5 the top curves down from the peak, and at d 0 it equals peak; beyond 3.5
            // it drops below the surface, e.g. d 3.75 with depth 10 gives surface - 5.
            int top = d < 3.5 ? surface - 1 + (int) ((peak - surface + 1) * Math.pow(1.0 - d / 3.5, 0.65))
                    : surface - 2 - (int) ((d - 3.5) * depth * 1.4);
            for (int y = bottom.m_123342_(); y <= top; ++y) {
                BlockPos pos = new BlockPos(x + dx, y, z + dz);
                // Filling stops at the first block that is not air, f_49990_, ground or a habitat
                // crop.
                BlockState old = level.m_8055_(pos); if (!old.m_60795_() && !old.m_60713_(Blocks.f_49990_)
                        && !ground(old) && !(old.m_60734_() instanceof LingjieHabitatCropBlock)) break;
                level.m_7731_(pos, LingjieContent.block(y < surface - 2 ? "reef_rock" : "jade_rock").m_49966_(), 2);
            }
            BlockPos cap = new BlockPos(x + dx, top + 1, z + dz);
            // Only the central cells (d under 1.4) that rise to the surface or higher get a mossy
            // cap and a silver blossom.
            if (top >= surface && d < 1.4 && ground(level.m_8055_(cap.m_7495_())) && level.m_8055_(cap).m_60795_()) {
                level.m_7731_(cap.m_7495_(), LingjieContent.block("mossy_rock").m_49966_(), 2);
                level.m_7731_(cap, herb("silver_blossom"), 2);
            }
        }
    }

    private static void water(WorldGenLevel level, int x, int z, long seed, String biome) {
        BlockPos groundPos = level.m_5452_(Heightmap.Types.OCEAN_FLOOR_WG, new BlockPos(x, 0, z)).m_7495_();
        // The ocean-floor heightmap finds the floor under water; floors that are not ground and
        // floors in other biomes are skipped.
        if (!ground(level.m_8055_(groundPos)) || !level.m_204166_(groundPos.m_7494_()).m_203373_(LingjieContent.id(biome))) return;
        int surface = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, x, z), depth = surface - groundPos.m_123342_() - 1;
        if (depth < 1 || depth > 64) return;
        double v = LingjieVistaDecoration.value(seed + 822L, x, z), noise = LingjieVistaDecoration.noise(seed + 823L, x / 7.0, z / 7.0);
        if (noise > 0.43) level.m_7731_(groundPos, LingjieContent.block("reef_rock").m_49966_(), 2);
        if (v < 0.23 && noise > 0.33) {
            // Sea kelp is 4 + (int)(value × 11) tall; elsewhere v is below 0.23 here, so 1 + v ×
            // 19 gives at most 5; both are capped by depth.
            int height = Math.min(depth, biome.contains("sea") ? 4 + (int) (LingjieVistaDecoration.value(seed + 824L, x, z) * 11.0) : 1 + (int) (v * 19.0));
            for (int y = 1; y <= height; ++y) {
                BlockPos pos = groundPos.m_6630_(y);
                // The column stops at the first block that is not f_49990_ or whose fluid fails
                // m_76170_.
                if (!level.m_8055_(pos).m_60713_(Blocks.f_49990_) || !level.m_6425_(pos).m_76170_()) break;
                BlockState kelp = herb("tide_kelp").m_61124_(LingjieHabitatCropBlock.WATERLOGGED, true);
                if (kelp.m_60710_(level, pos)) level.m_7731_(pos, kelp, 2);
            }
        }
        // Moon pads need v between 0.65 and 0.82, so no column gets both kelp (v below 0.23) and a
        // pad.
        if (!biome.contains("sea") && !biome.contains("shore") && v > 0.65 && v < 0.82 && depth <= 5) {
            BlockPos pos = new BlockPos(x, surface, z); BlockState lotus = herb("moon_pad");
            if (level.m_8055_(pos).m_60795_() && lotus.m_60710_(level, pos)) level.m_7731_(pos, lotus, 2);
        }
    }
}
