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
}
