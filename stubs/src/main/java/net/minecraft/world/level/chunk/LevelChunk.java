// Stand-in for Minecraft's LevelChunk: a fully loaded chunk of a level.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public class LevelChunk extends ChunkAccess {
    private final Level level;

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos);
        this.level = level;
    }

    /** getBlockState */
    public net.minecraft.world.level.block.state.BlockState m_8055_(net.minecraft.core.BlockPos pos) {
        return level.m_8055_(pos);
    }

    /** getHeight(type, x, z): the y of the column's top block, from chunk-local x and z (0..15) */
    @Override
    public int m_5885_(net.minecraft.world.level.levelgen.Heightmap.Types type, int localX, int localZ) {
        return level.m_6924_(type, chunkPos.f_45578_ * 16 + (localX & 15), chunkPos.f_45579_ * 16 + (localZ & 15)) - 1;
    }

    /** getLevel */
    public Level m_62953_() {
        return level;
    }

    /** getBlockEntity */
    public net.minecraft.world.level.block.entity.BlockEntity m_7702_(net.minecraft.core.BlockPos pos) {
        return level.m_7702_(pos);
    }

    /** getSection(index): the section at an index counted from the level's lowest section */
    public LevelChunkSection m_183278_(int index) {
        int sectionY = index + (level.m_141937_() >> 4);
        return new LevelChunkSection(level, chunkPos.f_45578_ * 16, sectionY * 16, chunkPos.f_45579_ * 16);
    }

    @Override
    public int m_141937_() {
        return level.m_141937_();
    }

    @Override
    public int m_141928_() {
        return level.m_141928_();
    }

    /** getBlockState (readable name). */
    @Override
    public net.minecraft.world.level.block.state.BlockState getBlockState(net.minecraft.core.BlockPos pos) {
        return m_8055_(pos);
    }

    /** getBlockEntities: the chunk's block entities by position */
    public java.util.Map<net.minecraft.core.BlockPos, net.minecraft.world.level.block.entity.BlockEntity> m_62954_() {
        return level.blockEntitiesIn(chunkPos);
    }

    /** How getBlockEntity treats a block entity that is not made yet. */
    public enum EntityCreationType {
        IMMEDIATE,
        QUEUED,
        CHECK
    }

    /** getBlockEntity(pos, creationType): the block entity there (the stand-in's block entities are always made) */
    public net.minecraft.world.level.block.entity.BlockEntity m_5685_(net.minecraft.core.BlockPos pos, EntityCreationType creationType) {
        return m_7702_(pos);
    }

    /** setBlockEntity: puts the block entity into the level */
    @Override
    public void m_142169_(net.minecraft.world.level.block.entity.BlockEntity blockEntity) {
        level.m_151523_(blockEntity);
    }

    /** getSections: views of the chunk's sections from the lowest up */
    @Override
    public LevelChunkSection[] m_7103_() {
        LevelChunkSection[] sections = new LevelChunkSection[m_151559_()];
        for (int i = 0; i < sections.length; i++) sections[i] = m_183278_(i);
        return sections;
    }

    /** Called after sections were swapped and heightmaps rebuilt; the stand-in's chunk is a live view of its level, so nothing to refresh. */
    public void m_284190_() {
    }

    /** getNoiseBiome: the biome at quarter-block (biome) coordinates */
    public net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> m_203495_(int quartX, int quartY, int quartZ) {
        return level.m_204166_(new net.minecraft.core.BlockPos(quartX << 2, quartY << 2, quartZ << 2));
    }

    /** getBlockEntitiesPos: where the chunk's block entities stand */
    @Override
    public java.util.Set<net.minecraft.core.BlockPos> m_5928_() {
        return m_62954_().keySet();
    }

    /** replaceWithPacketData: a client chunk takes the sections sent by the server (the stand-in client keeps no chunk data of its own, so nothing is read) */
    public void m_187971_(net.minecraft.network.FriendlyByteBuf data, net.minecraft.nbt.CompoundTag heightmaps,
            java.util.function.Consumer<?> blockEntities) {
    }

    /** Releases what the client chunk holds before it is dropped (nothing, for the stand-in's view chunks). */
    public void m_187957_() {
    }
}
