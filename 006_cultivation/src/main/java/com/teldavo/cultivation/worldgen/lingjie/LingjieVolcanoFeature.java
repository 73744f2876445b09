/*
 * Reshapes each chunk of the volcanic badlands biome during world generation into rough dark-stone
 * terrain with volcano cones, crater lava pools and thin lava seams. place first collects cones
 * from a jittered lattice of cells near the chunk, then rewrites every badlands column of the
 * chunk. Each cone's size and position come from a seed-keyed hash, so neighbouring chunks agree
 * on the same cones. For each column it picks a target height from the original surface, ridge
 * noise and the most strongly blending cone. It then fills from a few blocks below the lower of
 * the old and new surfaces up to the highest of the old surface, new surface and lava level.
 */
package com.teldavo.cultivation.worldgen.lingjie;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.Mth;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

public final class LingjieVolcanoFeature extends Feature<NoneFeatureConfiguration> {
    public LingjieVolcanoFeature() { super(NoneFeatureConfiguration.CODEC); }

    /**
     * Cone centre, ground height under it, base radius before wobble, peak height above the base,
     * and the angle offset for its rim wobble.
     */
    public record Cone(int x, int z, int base, double radius, double height, double phase) {}

    /**
     * Xor-shift and multiply rounds spread every input bit over the whole 64-bit result, so
     * neighbouring inputs give unrelated outputs.
     */
    private static long mix(long v) {
        v = (v ^ (v >>> 30)) * -4658895280553007687L;
        v = (v ^ (v >>> 27)) * -7723592293110705685L;
        return v ^ (v >>> 31);
    }

    private static double value(long seed, int x, int z) {
        // Folds the grid point into the seed with large multipliers, hashes it, and scales the top
        // 53 bits to a value from 0 up to but not including 1; the same seed and point always give
        // the same value.
        return (mix(seed + (long) x * 341873128712L + (long) z * 132897987541L) >>> 11) * 1.1102230246251565e-16;
    }

    /**
     * Value noise: the four lattice values around the point are blended bilinearly with smoothstep
     * easing, so the output stays within 0 to 1 and is continuous across cell edges.
     */
    private static double noise(long seed, double x, double z) {
        int ix = Mth.floor(x), iz = Mth.floor(z);
        double fx = x - ix, fz = z - iz;
        fx = fx * fx * (3 - 2 * fx);
        fz = fz * fz * (3 - 2 * fz);
        double a = Mth.lerp(fx, value(seed, ix, iz), value(seed, ix + 1, iz));
        double b = Mth.lerp(fx, value(seed, ix, iz + 1), value(seed, ix + 1, iz + 1));
        return Mth.lerp(fz, a, b);
    }

    @Override
    public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        // The RandomState used for heights and climate is reached through the server level, so any
        // other level type makes the feature do nothing.
        if (!(ctx.level() instanceof WorldGenRegion region)) return false;
        WorldGenLevel level = ctx.level();
        ChunkGenerator generator = ctx.chunkGenerator();
        RandomState random = region.getLevel().getChunkSource().randomState();
        BiomeSource biomes = generator.getBiomeSource();
        Climate.Sampler climate = random.sampler();
        long seed = level.getSeed();
        // Snaps the origin to the chunk's north-west corner; the feature always works on the whole
        // 16 by 16 chunk.
        int minX = ctx.origin().getX() & ~15, minZ = ctx.origin().getZ() & ~15;
        boolean changed = false;
        List<Cone> cones = new ArrayList<>();

        // Volcano centres sit on a jittered 112-block lattice; only cells whose centre lies in the badlands get a cone.
        for (int cellX = Math.floorDiv(minX - 64, 112); cellX <= Math.floorDiv(minX + 79, 112); cellX++)
            for (int cellZ = Math.floorDiv(minZ - 64, 112); cellZ <= Math.floorDiv(minZ + 79, 112); cellZ++) {
            // Centres fall 24 to 87 blocks into their cell, so neighbouring centres on an axis are
            // at least 49 blocks apart; for a chunk at minX 0 the scan covers cells -1 and 0.
            int x = cellX * 112 + 24 + (int) (value(seed, cellX, cellZ) * 64);
            int z = cellZ * 112 + 24 + (int) (value(seed + 19, cellX, cellZ) * 64);
            if (!biomes.getNoiseBiome(x >> 2, 20, z >> 2, climate).is(LingjieContent.id("lingjie_volcanic_badlands")))
                continue;
            // Base is the generator's predicted ocean-floor height at the centre minus one,
            // sampled even when the centre lies outside this chunk.
            int base = generator.getBaseHeight(x, z, Heightmap.Types.OCEAN_FLOOR_WG, level, random) - 1;
            // Radius 42 to under 61 blocks, peak height 38 to under 61 blocks, and wobble phase 0
            // to under 2π, each from its own seed offset.
            cones.add(new Cone(x, z, base, 42 + value(seed + 7, cellX, cellZ) * 19,
                38 + value(seed + 11, cellX, cellZ) * 23,
                value(seed + 13, cellX, cellZ) * Math.PI * 2));
            }

        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = minX; x < minX + 16; x++) for (int z = minZ; z < minZ + 16; z++) {
            if (!biomes.getNoiseBiome(x >> 2, 20, z >> 2, climate).is(LingjieContent.id("lingjie_volcanic_badlands")))
                continue;
            // Surface before reshaping; columns within 6 blocks of the bottom or 10 of the top of
            // the build range are skipped.
            int original = level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z) - 1;
            if (original < level.getMinBuildHeight() + 6 || original > level.getMaxBuildHeight() - 10) continue;
            // Two octaves of ridge noise add up to about ±3.5 and ±6 blocks of roughness.
            double ridge = (noise(seed + 31, x / 9.0, z / 9.0) - 0.5) * 7
                + (noise(seed + 41, x / 23.0, z / 23.0) - 0.5) * 12;
            double terrain = original + ridge;
            int crater = -999;
            double strongest = 0;
            for (Cone cone : cones) {
                double dx = x - cone.x, dz = z - cone.z;
                double angle = Math.atan2(dz, dx);
                double distance = Math.sqrt(dx * dx + dz * dz);
                // Three- and seven-lobed sine terms wobble the rim by up to 15.5%, so cones are
                // not circular.
                double radius = cone.radius * (1 + 0.10 * Math.sin(angle * 3 + cone.phase)
                    + 0.055 * Math.sin(angle * 7 - cone.phase));
                double r = distance / radius;
                if (r >= 1) continue;
                // Blend the cone into the surrounding terrain over the outer quarter of its radius.
                double blend = Mth.clamp((1 - r) / 0.25, 0, 1);
                // Anything inside r 0.75 is fully cone; at r 0.875 the raw blend is 0.5, which
                // smoothstep keeps at 0.5.
                blend = blend * blend * (3 - 2 * blend);
                // Profile as a fraction of the cone's height: 0.43 at the centre, rising to a 0.86
                // rim at r 0.27, then falling to 0 at the edge. With base 70 and height 50, the
                // crater floor is 91.5 and the rim is 113.
                double shape = r < 0.27
                    ? 0.43 + 0.43 * (r / 0.27) * (r / 0.27)
                    : 0.86 * Math.pow((1 - r) / 0.73, 0.85);
                double y = cone.base + cone.height * shape + ridge * 0.4;
                // Where cones overlap, a cone replaces the height only if it blends more strongly
                // than every earlier one, and it lerps from the terrain already chosen.
                if (blend > strongest) {
                    strongest = blend;
                    terrain = Mth.lerp(blend, terrain, y);
                    // Inside r 0.18 of the winning cone, lava rises to 0.54 of the height, which
                    // is 97 in the example above; -999 marks no lava.
                    crater = r < 0.18 ? (int) (cone.base + cone.height * 0.54) : -999;
                }
            }
            double vein = Math.abs(noise(seed + 73, x / 26.0, z / 26.0) - 0.5);
            // Seams follow a narrow band of the vein noise, are limited to patches of the coarse
            // noise and are kept off cone interiors; each seam sinks the surface 3 blocks and
            // fills it with lava to one block below the old height.
            boolean lavaGlow = vein < 0.024 && noise(seed + 79, x / 65.0, z / 65.0) > 0.40 && strongest < 0.8;
            if (lavaGlow) { crater = (int) Math.floor(terrain) - 1; terrain -= 3; }
            // Uses the same build-range margins that skip columns, so the fill stays inside the
            // world.
            int floodTop = Mth.clamp((int) Math.floor(terrain), level.getMinBuildHeight() + 6,
                level.getMaxBuildHeight() - 12);
            crater = Math.min(crater, level.getMaxBuildHeight() - 12);
            int top = Math.max(original, Math.max(floodTop, crater));
            // Old terrain above the new height is cleared because the loop runs to the highest of
            // the old surface, new surface and lava level.
            for (int y = Math.min(original - 5, floodTop - 5); y <= top; y++) {
                pos.set(x, y, z);
                BlockState old = level.getBlockState(pos);
                // Leave block entities and bedrock untouched.
                if (old.hasBlockEntity() || old.is(Blocks.BEDROCK)) continue;
                BlockState state;
                // Above the new surface, lava fills up to the crater level and air goes everywhere
                // else.
                if (y > floodTop) state = y <= crater ? Blocks.LAVA.defaultBlockState() : Blocks.AIR.defaultBlockState();
                else {
                    // Slanting the mineral noise with height makes the stone bands lean instead of
                    // stacking straight.
                    double mineral = noise(seed + 97, x / 8.0 + y * 0.035, z / 8.0 - y * 0.025);
                    // Magma caps only the top block of seams and craters; crater columns favour
                    // obsidian, and elsewhere ash rock, blackstone and basalt are split by noise
                    // thresholds.
                    Block material = y == floodTop && (lavaGlow && mineral < 0.5 || crater > -900 && mineral < .60)
                        ? Blocks.MAGMA_BLOCK
                        : crater > -900 && mineral < 0.36 ? Blocks.OBSIDIAN
                        : mineral < 0.20 ? LingjieContent.block("ash_rock")
                        : mineral < 0.43 ? Blocks.BLACKSTONE : Blocks.BASALT;
                    state = material.defaultBlockState();
                }
                // Identical states are skipped, so unchanged blocks are not rewritten.
                if (!old.equals(state)) {
                // Notify clients but skip neighbour shape updates.
                level.setBlock(pos, state, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
            }
            }
            // Any column that reaches the fill loop counts as changed, even if no block differed.
            changed = true;
        }
        return changed;
    }
}
