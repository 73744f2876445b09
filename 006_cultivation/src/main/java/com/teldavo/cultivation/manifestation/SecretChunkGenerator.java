/*
 * Builds secret realm terrain without noise: each block from y -64 to 319 is chosen by material,
 * using the SecretGeometry column and cell at that x and z plus a hashed ore roll. The seed
 * arrives through m_255169_ and is kept in a volatile field. The async fill, the column sampler
 * m_214184_, decoration and the debug text all read that field. The fill and m_214184_ both call
 * material, so a sampled column matches the placed blocks.
 */
package com.teldavo.cultivation.manifestation;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.teldavo.cultivation.realmgate.RealmGateRuinPlan;
import com.teldavo.cultivation.worldgen.mojie.MojieContent;

import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraftforge.registries.DeferredRegister;

/** Secret realm terrain, filled column by column from {@link SecretGeometry} on the worker executor. */
public final class SecretChunkGenerator extends ChunkGenerator {
    /**
     * Only the biome source is serialized; the seed is not in the codec and is supplied at runtime
     * through m_255169_.
     */
    public static final Codec<SecretChunkGenerator> CODEC = RecordCodecBuilder.create(instance -> instance
            .group(BiomeSource.f_47888_.fieldOf("biome_source").forGetter(generator -> generator.f_62137_))
            .apply(instance, SecretChunkGenerator::new));
    public static final DeferredRegister<Codec<? extends ChunkGenerator>> REGISTER =
            DeferredRegister.create(Registries.f_256783_, "teldavo_cultivation");
    static { REGISTER.register("secret_realms", () -> CODEC); }
    /**
     * Volatile because m_255169_ writes it and the tasks that m_213974_ submits to the executor
     * read it.
     */
    private volatile long seed;
    public SecretChunkGenerator(BiomeSource source) { super(source); }
    public long terrainSeed() { return seed; }
    @Override protected Codec<? extends ChunkGenerator> m_6909_() { return CODEC; }
    /**
     * Stores the seed before delegating, so later terrain, sampling and decoration use the seed
     * passed here.
     */
    @Override public ChunkGeneratorStructureState m_255169_(HolderLookup<StructureSet> lookup, RandomState random, long seed) {
        this.seed = seed;
        return super.m_255169_(lookup, random, seed);
    }

    @Override public CompletableFuture<ChunkAccess> m_213974_(Executor executor, Blender blender, RandomState random,
                                                             StructureManager manager, ChunkAccess chunk) {
        // Read once into a local, so every column of this chunk uses one seed value.
        long source = seed;
        return CompletableFuture.supplyAsync(() -> {
            BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
            int x0 = chunk.m_7697_().m_45604_(), z0 = chunk.m_7697_().m_45605_();
            for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) {
                int ax = x0 + x, az = z0 + z; SecretGeometry.Column column = SecretGeometry.column(source, ax, az);
                // Looked up once per column; a CORRUPTED grade switches the floor, subfloor and
                // stone to the MojieContent blocks.
                boolean cursed = SecretGeometry.at(source, ax, az).grade() == SecretGrade.CORRUPTED;
                // 384 layers from -64 to 319, matching the values returned by m_6331_ and
                // m_142062_.
                for (int y = -64; y < 320; y++) {
                    BlockState state = material(source, ax, y, az, column, cursed);
                    if (!state.m_60795_()) chunk.m_6978_(p.m_122178_(ax, y, az), state, false);
                }
            }
            // Both worldgen heightmaps are recomputed only after all 256 columns are filled.
            Heightmap.m_64256_(chunk, EnumSet.of(Heightmap.Types.OCEAN_FLOOR_WG, Heightmap.Types.WORLD_SURFACE_WG));
            return chunk;
        }, executor);
    }

    /**
     * Checks run in a fixed order and the first match wins: boundary layers, cavern interior,
     * floor, the layers under it, ore, ceiling band, then stone. So ore never replaces the open
     * cavern or its floor, but it can replace the ceiling band.
     */
    private static BlockState material(long seed, int x, int y, int z, SecretGeometry.Column column, boolean cursed) {
        if (y == -64 || y == 319) return Blocks.f_50752_.m_49966_();
        // Layers strictly between floor and ceiling take one block up to and including water and
        // another above it; with floor 40, ceiling 60 and water 45, y 41 to 45 get the first and y
        // 46 to 59 the second.
        if (column.cavern() && y > column.floor() && y < column.ceiling())
            return (y <= column.water() ? Blocks.f_49990_ : Blocks.f_50016_).m_49966_();
        if (column.cavern() && y == column.floor())
            return (y < column.water() ? Blocks.f_49994_ : cursed ? MojieContent.MOSS.get() : Blocks.f_50440_).m_49966_();
        // Covers the three layers from floor-3 to floor-1.
        if (column.cavern() && y < column.floor() && y > column.floor() - 4)
            return (cursed ? MojieContent.LOAM.get() : Blocks.f_50493_).m_49966_();
        // floorDiv groups positions into 3 by 3 by 3 cells and keeps negatives aligned: x -3 to -1
        // fall in cell -1, and x 0 to 2 in cell 0. Each cell gets one roll, so ore fills whole
        // cubes.
        long ore = RealmGateRuinPlan.mix(seed ^ BlockPos.m_121882_(Math.floorDiv(x, 3), Math.floorDiv(y, 3),
                Math.floorDiv(z, 3)));
        // A cell turns to ore when its roll is divisible by 180, and only below y 110; at y 7 it
        // uses the first ore block, from y 8 the second.
        if (y < 110 && Math.floorMod(ore, 180) == 0) return (y < 8 ? Blocks.f_152474_ : Blocks.f_49996_).m_49966_();
        // Three layers from the ceiling up change where a second noise, seeded 157 above the
        // terrain seed and sampled at an eighth of the block coordinates, exceeds 0.82.
        if (column.cavern() && y >= column.ceiling() && y < column.ceiling() + 3
                && SecretGeometry.noise(seed + 157L, x / 8.0, z / 8.0) > .82) return Blocks.f_152497_.m_49966_();
        return (cursed ? MojieContent.SHALE.get() : y < 0 ? Blocks.f_152550_ : Blocks.f_50069_).m_49966_();
    }

    @Override public void m_213679_(WorldGenRegion region, long seed, RandomState random, BiomeManager biomes,
                                    StructureManager manager, ChunkAccess chunk, GenerationStep.Carving step) {}
    @Override public void m_214194_(WorldGenRegion region, StructureManager manager, RandomState random, ChunkAccess chunk) {}
    @Override public void m_213609_(WorldGenLevel level, ChunkAccess chunk, StructureManager manager) {
        SecretDecoration.decorate(level, chunk, seed);
    }
    @Override public void m_6929_(WorldGenRegion region) {}
    @Override public int m_6331_() { return 384; }
    @Override public int m_6337_() { return 58; }
    @Override public int m_142062_() { return -64; }
    /**
     * Returns 320 for every column and heightmap type, whatever was filled.
     */
    @Override public int m_214096_(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) { return 320; }
    /**
     * Index i maps to y = i - 64, so index 0 is y -64 and index 383 is y 319.
     */
    @Override public NoiseColumn m_214184_(int x, int z, LevelHeightAccessor level, RandomState random) {
        SecretGeometry.Column c = SecretGeometry.column(seed, x, z);
        boolean cursed = SecretGeometry.at(seed, x, z).grade() == SecretGrade.CORRUPTED;
        BlockState[] states = new BlockState[384];
        for (int i = 0; i < states.length; i++) states[i] = material(seed, x, i - 64, z, c, cursed);
        return new NoiseColumn(-64, states);
    }
    @Override public void m_213600_(List<String> out, RandomState random, BlockPos pos) {
        SecretGeometry.Cell cell = SecretGeometry.at(seed, pos.m_123341_(), pos.m_123343_());
        out.add("Secret cavern: " + cell.slot() + " / " + cell.grade() + " / " +
                SecretGeometry.column(seed, pos.m_123341_(), pos.m_123343_()).floor());
    }
}
