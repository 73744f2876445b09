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
        if (sections == null) {
            sections = new LevelChunkSection[m_151559_()];
            for (int i = 0; i < sections.length; i++) sections[i] = m_183278_(i);
        }
        return sections;
    }

    // The section array handed out by getSections (one per chunk object), so sections put into it can be applied.
    private LevelChunkSection[] sections;

    /**
     * Applies sections that were put whole into the getSections array: their non-air states are
     * written into the level (flags 2 | 16) and the slot goes back to a view of the level. Called
     * when the chunk's heightmaps are rebuilt and again by m_284190_.
     */
    public void applyReplacedSections() {
        if (sections == null) return;
        int minSection = level.m_141937_() >> 4;
        net.minecraft.core.BlockPos.MutableBlockPos cursor = new net.minecraft.core.BlockPos.MutableBlockPos(0, 0, 0);
        for (int i = 0; i < sections.length; i++) {
            LevelChunkSection section = sections[i];
            if (section == null || !section.holdsOwnStates()) continue;
            for (int y = 0; y < 16; y++) for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++) {
                net.minecraft.world.level.block.state.BlockState state = section.m_62982_(x, y, z);
                if (state.m_60795_()) continue;
                level.m_7731_(cursor.m_122178_(chunkPos.f_45578_ * 16 + x, (minSection + i) * 16 + y, chunkPos.f_45579_ * 16 + z), state, 2 | 16);
            }
            sections[i] = m_183278_(i);
        }
    }

    /** Called after sections were swapped and heightmaps rebuilt: applies any swapped sections (the chunk is otherwise a live view of its level). */
    public void m_284190_() {
        applyReplacedSections();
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

    /** setBlockState(pos, state, moving): writes the block into the level; the state before is returned */
    @Override
    public net.minecraft.world.level.block.state.BlockState m_6978_(net.minecraft.core.BlockPos pos,
            net.minecraft.world.level.block.state.BlockState state, boolean moving) {
        net.minecraft.world.level.block.state.BlockState before = level.m_8055_(pos);
        level.m_7731_(pos, state, moving ? 64 | 2 : 2);
        return before;
    }

    private long inhabitedTime;

    /** getInhabitedTime: ticks players have spent near this chunk */
    public long m_6319_() {
        return inhabitedTime;
    }

    /** setInhabitedTime */
    public void m_6141_(long ticks) {
        this.inhabitedTime = ticks;
    }

    /** getPos (readable name) */
    public net.minecraft.world.level.ChunkPos getPos() {
        return m_7697_();
    }

    /** getHeight(type, x, z) (readable name) */
    public int getHeight(net.minecraft.world.level.levelgen.Heightmap.Types type, int localX, int localZ) {
        return m_5885_(type, localX, localZ);
    }

    /** getNoiseBiome (readable name) */
    public net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> getNoiseBiome(int quartX, int quartY, int quartZ) {
        return m_203495_(quartX, quartY, quartZ);
    }

    /** getFluidState (readable name): the fluid at the position, read through the level */
    public net.minecraft.world.level.material.FluidState getFluidState(net.minecraft.core.BlockPos pos) {
        return level.m_6425_(pos);
    }
}
