// Stand-in for Forge's ChunkEvent: a chunk of a level loads or unloads.
package net.minecraftforge.event.level;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;

public class ChunkEvent extends LevelEvent {
    private final ChunkAccess chunk;

    public ChunkEvent(ChunkAccess chunk, Level level) {
        super(level);
        this.chunk = chunk;
    }

    public ChunkAccess getChunk() {
        return chunk;
    }

    /** The chunk was loaded. */
    public static class Load extends ChunkEvent {
        public Load(ChunkAccess chunk, Level level) {
            super(chunk, level);
        }

        /** The chunk was loaded (newChunk: it was just generated, which nothing here reads); the level is the chunk's own, when it has one. */
        public Load(ChunkAccess chunk, boolean newChunk) {
            super(chunk, chunk instanceof net.minecraft.world.level.chunk.LevelChunk levelChunk ? levelChunk.m_62953_() : null);
        }
    }

    /** The chunk is being unloaded. */
    public static class Unload extends ChunkEvent {
        public Unload(ChunkAccess chunk, Level level) {
            super(chunk, level);
        }
    }
}
