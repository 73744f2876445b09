// Stand-in for Minecraft's ChunkGenerator: makes a dimension's terrain; here only its height query is named.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;

public abstract class ChunkGenerator {
    /** getBaseHeight: the height the generator gives a column before features */
    public abstract int m_214096_(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState state);

    /**
     * Host use: the stand-ins shape no terrain, so a column whose blocks the level handed in (or a region over it) already
     * holds stands at that level's height for it (its heightmap); a column with no blocks there at the generator's own.
     */
    protected static int heightIn(LevelHeightAccessor level, int x, int z, Heightmap.Types type, int generated) {
        if (level instanceof net.minecraft.world.level.LevelReader reader) {
            int height = reader.m_6924_(type, x, z);
            if (height > reader.m_141937_()) return height;
        }
        return generated;
    }

    /** Host use: lays a new chunk's ground (none by default; the host's generators shape no terrain of their own). */
    public void buildGround(net.minecraft.world.level.Level level, net.minecraft.world.level.ChunkPos chunk) {
    }

    private net.minecraft.world.level.biome.BiomeSource biomeSource;

    /** getBiomeSource (null until the host sets one) */
    public net.minecraft.world.level.biome.BiomeSource m_62218_() {
        return biomeSource;
    }

    /** Host use: the biome source this generator places biomes from. */
    public void setBiomeSource(net.minecraft.world.level.biome.BiomeSource biomeSource) {
        this.biomeSource = biomeSource;
        this.f_62137_ = biomeSource;
    }

    /** biomeSource (the field subclasses read) */
    protected net.minecraft.world.level.biome.BiomeSource f_62137_;

    public ChunkGenerator() {
    }

    public ChunkGenerator(net.minecraft.world.level.biome.BiomeSource biomeSource) {
        setBiomeSource(biomeSource);
    }

    /** codec: how the generator is saved (none by default) */
    protected com.mojang.serialization.Codec<? extends ChunkGenerator> m_6909_() {
        return null;
    }

    /**
     * createState: the structure placement state for a level with this seed, holding the looked-up structure sets of
     * which a structure may start in a biome this generator's biome source can give.
     */
    public ChunkGeneratorStructureState m_255169_(net.minecraft.core.HolderLookup<net.minecraft.world.level.levelgen.structure.StructureSet> lookup,
            RandomState random, long seed) {
        java.util.Set<net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome>> possible = m_62218_().m_207840_();
        ChunkGeneratorStructureState state = new ChunkGeneratorStructureState(random, seed);
        lookup.m_214062_().filter(set -> set.m_203334_().f_210003_().stream().anyMatch(entry ->
                possible.stream().anyMatch(entry.f_210026_().m_203334_().m_226559_()::m_203333_))).forEach(state.m_255252_()::add);
        return state;
    }

    /** fillFromNoise: fills the chunk's terrain (plain generators leave it as it is) */
    public java.util.concurrent.CompletableFuture<ChunkAccess> m_213974_(java.util.concurrent.Executor executor,
            net.minecraft.world.level.levelgen.blending.Blender blender, RandomState random,
            net.minecraft.world.level.StructureManager structures, ChunkAccess chunk) {
        return java.util.concurrent.CompletableFuture.completedFuture(chunk);
    }

    /** applyCarvers: cuts caves (none by default) */
    public void m_213679_(net.minecraft.server.level.WorldGenRegion region, long seed, RandomState random,
            net.minecraft.world.level.biome.BiomeManager biomes, net.minecraft.world.level.StructureManager structures,
            ChunkAccess chunk, net.minecraft.world.level.levelgen.GenerationStep.Carving step) {
    }

    /** buildSurface: lays the surface blocks (none by default) */
    public void m_214194_(net.minecraft.server.level.WorldGenRegion region, net.minecraft.world.level.StructureManager structures,
            RandomState random, ChunkAccess chunk) {
    }

    /** applyBiomeDecoration: places the features (none by default) */
    public void m_213609_(net.minecraft.world.level.WorldGenLevel level, ChunkAccess chunk,
            net.minecraft.world.level.StructureManager structures) {
    }

    /** spawnOriginalMobs: the mobs placed with new terrain (none by default) */
    public void m_6929_(net.minecraft.server.level.WorldGenRegion region) {
    }

    /** getGenDepth: how many block rows the generator fills */
    public int m_6331_() {
        return 384;
    }

    /** getMinY: the lowest block row the generator fills */
    public int m_142062_() {
        return -64;
    }

    /** getBaseColumn: the column of states at x, z as generated (all air by default) */
    public net.minecraft.world.level.NoiseColumn m_214184_(int x, int z, LevelHeightAccessor level, RandomState random) {
        return new net.minecraft.world.level.NoiseColumn(m_142062_(), new net.minecraft.world.level.block.state.BlockState[0]);
    }

    /** addDebugScreenInfo: lines for the debug screen (none by default) */
    public void m_213600_(java.util.List<String> out, RandomState random, net.minecraft.core.BlockPos pos) {
    }

    /** getSeaLevel */
    public int m_6337_() {
        return 63;
    }

    /** getFirstOccupiedHeight: the top block row of the column (one below the base height) */
    public int getFirstOccupiedHeight(int x, int z, net.minecraft.world.level.levelgen.Heightmap.Types type,
            net.minecraft.world.level.LevelHeightAccessor level, net.minecraft.world.level.levelgen.RandomState state) {
        return m_214096_(x, z, type, level, state) - 1;
    }

    /** getBiomeSource (readable name). */
    public net.minecraft.world.level.biome.BiomeSource getBiomeSource() {
        return m_62218_();
    }

    /** getBaseHeight (readable name). */
    public int getBaseHeight(int x, int z, net.minecraft.world.level.levelgen.Heightmap.Types type,
            net.minecraft.world.level.LevelHeightAccessor level, net.minecraft.world.level.levelgen.RandomState state) {
        return m_214096_(x, z, type, level, state);
    }

    /**
     * createBiomes: places the biome source's biome in every quart (4x4x4 blocks) of a chunk being
     * generated, over the chunk's height range.
     */
    public java.util.concurrent.CompletableFuture<ChunkAccess> m_213908_(java.util.concurrent.Executor executor,
            RandomState random, net.minecraft.world.level.levelgen.blending.Blender blender,
            net.minecraft.world.level.StructureManager structures, ChunkAccess chunk) {
        if (chunk instanceof ProtoChunk proto && m_62218_() != null) {
            net.minecraft.world.level.ChunkPos pos = proto.m_7697_();
            LevelHeightAccessor height = proto.heightAccessor();
            int minQuartY = height.m_141937_() >> 2;
            int maxQuartY = (height.m_151558_() - 1) >> 2;
            for (int qx = pos.f_45578_ << 2; qx < (pos.f_45578_ << 2) + 4; qx++) {
                for (int qz = pos.f_45579_ << 2; qz < (pos.f_45579_ << 2) + 4; qz++) {
                    for (int qy = minQuartY; qy <= maxQuartY; qy++) {
                        proto.setNoiseBiome(qx, qy, qz, m_62218_().m_203407_(qx, qy, qz, random.m_224579_()));
                    }
                }
            }
        }
        return java.util.concurrent.CompletableFuture.completedFuture(chunk);
    }
}
