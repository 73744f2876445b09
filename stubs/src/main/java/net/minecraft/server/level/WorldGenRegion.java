// Stand-in for Minecraft's WorldGenRegion: the view of a few chunks that world generation writes through (the host decorates the chunks it makes in one).
package net.minecraft.server.level;

public class WorldGenRegion implements net.minecraft.world.level.WorldGenLevel {
    private final ServerLevel level;

    protected WorldGenRegion(ServerLevel level) {
        this.level = level;
    }

    /** getLevel */
    @Override
    public ServerLevel m_6018_() {
        return level;
    }

    /** getLevel (readable name of m_6018_). */
    public ServerLevel getLevel() {
        return level;
    }

    private final java.util.List<net.minecraft.world.level.chunk.ChunkAccess> chunks = new java.util.ArrayList<>();

    /** A region over the chunks, generating toward the status (the write radius cutoff is not enforced by the stand-in). */
    public WorldGenRegion(ServerLevel level, java.util.List<net.minecraft.world.level.chunk.ChunkAccess> chunks,
            net.minecraft.world.level.chunk.ChunkStatus status, int writeRadiusCutoff) {
        this(level);
        this.chunks.addAll(chunks);
    }

    /** The region's chunk holding the block, or null when the block lies outside the region. */
    private net.minecraft.world.level.chunk.ChunkAccess chunkAt(net.minecraft.core.BlockPos pos) {
        for (net.minecraft.world.level.chunk.ChunkAccess chunk : chunks) {
            net.minecraft.world.level.ChunkPos at = chunk.m_7697_();
            if (at.f_45578_ == pos.m_123341_() >> 4 && at.f_45579_ == pos.m_123343_() >> 4) return chunk;
        }
        return null;
    }

    /** getBlockState: from the region's chunk (air outside the region) */
    @Override
    public net.minecraft.world.level.block.state.BlockState m_8055_(net.minecraft.core.BlockPos pos) {
        net.minecraft.world.level.chunk.ChunkAccess chunk = chunkAt(pos);
        return chunk != null ? chunk.m_8055_(pos) : net.minecraft.world.level.block.Blocks.f_50016_.m_49966_();
    }

    /** getBlockEntity: from the region's chunk (none outside the region) */
    @Override
    public net.minecraft.world.level.block.entity.BlockEntity m_7702_(net.minecraft.core.BlockPos pos) {
        net.minecraft.world.level.chunk.ChunkAccess chunk = chunkAt(pos);
        return chunk != null ? chunk.m_7702_(pos) : null;
    }

    /** getHeight: one above the chunk's heightmap top for the column (the lowest row outside the region) */
    @Override
    public int m_6924_(net.minecraft.world.level.levelgen.Heightmap.Types type, int x, int z) {
        net.minecraft.world.level.chunk.ChunkAccess chunk = chunkAt(new net.minecraft.core.BlockPos(x, 0, z));
        return chunk != null ? chunk.m_5885_(type, x & 15, z & 15) + 1 : m_141937_();
    }

    /** getSeed: the level's */
    @Override
    public long m_7328_() {
        return level.m_7328_();
    }

    /** getMinBuildHeight: the level's */
    @Override
    public int m_141937_() {
        return level.m_141937_();
    }

    /** setBlock: into the region's chunk as world generation writes (no neighbour shape updates); refused outside the region */
    @Override
    public boolean m_6933_(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state, int flags, int recursionLeft) {
        return chunkAt(pos) != null && level.m_7731_(pos, state, flags | 16);
    }

    /** getHeight: the level's rows */
    @Override
    public int m_141928_() {
        return level.m_141928_();
    }

    /** registryAccess: the level's */
    @Override
    public net.minecraft.core.RegistryAccess m_9598_() {
        return level.m_9598_();
    }

    /** getBiome: the level's */
    @Override
    public net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> m_204166_(net.minecraft.core.BlockPos pos) {
        return level.m_204166_(pos);
    }

    /** getChunk(x, z, status, required): the region's chunk (the level's outside the region) */
    @Override
    public net.minecraft.world.level.chunk.ChunkAccess m_6522_(int chunkX, int chunkZ, net.minecraft.world.level.chunk.ChunkStatus status, boolean required) {
        net.minecraft.world.level.chunk.ChunkAccess chunk = chunkAt(new net.minecraft.core.BlockPos(chunkX << 4, 0, chunkZ << 4));
        return chunk != null ? chunk : level.m_6522_(chunkX, chunkZ, status, required);
    }
}
