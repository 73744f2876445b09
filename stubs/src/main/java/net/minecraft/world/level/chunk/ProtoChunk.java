// Stand-in for Minecraft's ProtoChunk: a chunk still being generated, holding its blocks, block entities, biomes and status.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.blending.BlendingData;

public class ProtoChunk extends ChunkAccess {
    private final LevelHeightAccessor heightAccessor;
    private final Registry<Biome> biomeRegistry;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final Map<Long, Holder<Biome>> biomes = new HashMap<>();
    private ChunkStatus status = ChunkStatus.f_62314_;

    public ProtoChunk(ChunkPos pos, UpgradeData upgrade, LevelHeightAccessor level, Registry<Biome> biomeRegistry,
            BlendingData blending) {
        super(pos);
        this.heightAccessor = level;
        this.biomeRegistry = biomeRegistry;
    }

    /** The level this chunk belongs to, for its height range. */
    public LevelHeightAccessor heightAccessor() {
        return heightAccessor;
    }

    /** The biome registry the chunk's biomes come from. */
    public Registry<Biome> biomeRegistry() {
        return biomeRegistry;
    }

    @Override
    public ChunkStatus m_6415_() {
        return status;
    }

    /** setStatus */
    public void m_7150_(ChunkStatus status) {
        this.status = status;
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        BlockState state = blocks.get(pos.m_7949_());
        return state != null ? state : net.minecraft.world.level.block.Blocks.f_50016_.m_49966_();
    }

    /** setBlockState: stores the state and gives back the one it replaced (null when it was air). */
    @Override
    public BlockState m_6978_(BlockPos pos, BlockState state, boolean moved) {
        return blocks.put(pos.m_7949_(), state);
    }

    @Override
    public BlockEntity m_7702_(BlockPos pos) {
        return blockEntities.get(pos);
    }

    /** getNoiseBiome: the biome placed at the quart (null until biomes are made). */
    public Holder<Biome> m_203495_(int quartX, int quartY, int quartZ) {
        return biomes.get(BlockPos.m_121882_(quartX, quartY, quartZ));
    }

    /** Places the biome at the quart (what biome creation writes). */
    public void setNoiseBiome(int quartX, int quartY, int quartZ, Holder<Biome> biome) {
        biomes.put(BlockPos.m_121882_(quartX, quartY, quartZ), biome);
    }

    /** getMinBuildHeight: the level's */
    @Override
    public int m_141937_() {
        return heightAccessor.m_141937_();
    }

    /** getHeight: the level's number of rows */
    @Override
    public int m_141928_() {
        return heightAccessor.m_141928_();
    }
}
