// Stand-in for Minecraft's ChunkSource: where a level's chunks come from.
package net.minecraft.world.level.chunk;

public abstract class ChunkSource {
    /** getChunkNow: the loaded chunk, or null */
    public abstract LevelChunk m_7131_(int chunkX, int chunkZ);

    /** getChunkNow (readable name). */
    public LevelChunk getChunkNow(int chunkX, int chunkZ) {
        return m_7131_(chunkX, chunkZ);
    }
}
