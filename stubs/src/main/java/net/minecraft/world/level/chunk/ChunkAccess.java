// Stand-in for Minecraft's ChunkAccess: a 16x16 column of a level at a chunk position.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;

public abstract class ChunkAccess {
    protected final ChunkPos chunkPos;

    protected ChunkAccess(ChunkPos chunkPos) {
        this.chunkPos = chunkPos;
    }

    /** getPos */
    public ChunkPos m_7697_() {
        return chunkPos;
    }
}
