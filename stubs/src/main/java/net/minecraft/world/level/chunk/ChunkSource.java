// Stand-in for Minecraft's ChunkSource: where a level's chunks come from.
package net.minecraft.world.level.chunk;

public abstract class ChunkSource {
    /** getChunkNow: the loaded chunk, or null */
    public abstract LevelChunk m_7131_(int chunkX, int chunkZ);

    /** getChunkNow (readable name). */
    public LevelChunk getChunkNow(int chunkX, int chunkZ) {
        return m_7131_(chunkX, chunkZ);
    }

    /** getChunk(x, z, status, load): the loaded chunk (chunks are not generated or loaded on demand here) */
    public LevelChunk m_7587_(int chunkX, int chunkZ, ChunkStatus status, boolean load) {
        return m_7131_(chunkX, chunkZ);
    }

    /** getLightEngine: the stand-in keeps no light data */
    public net.minecraft.world.level.lighting.LevelLightEngine m_7827_() {
        return new net.minecraft.world.level.lighting.LevelLightEngine();
    }
}
