// Stand-in for Forge's ChunkDataEvent: a chunk's saved data is read (Load) or written (Save); handlers read or add their own entries.
package net.minecraftforge.event.level;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;

public class ChunkDataEvent extends ChunkEvent {
    private final CompoundTag data;

    public ChunkDataEvent(ChunkAccess chunk, Level level, CompoundTag data) {
        super(chunk, level);
        this.data = data;
    }

    /** The chunk's saved data. */
    public CompoundTag getData() {
        return data;
    }

    /** The chunk's data was read. */
    public static class Load extends ChunkDataEvent {
        public Load(ChunkAccess chunk, Level level, CompoundTag data) {
            super(chunk, level, data);
        }

        private net.minecraft.world.level.chunk.ChunkStatus.ChunkType type = net.minecraft.world.level.chunk.ChunkStatus.ChunkType.LEVELCHUNK;

        /** The data read for a chunk of that kind (the level is the chunk's own, when it has one). */
        public Load(ChunkAccess chunk, CompoundTag data, net.minecraft.world.level.chunk.ChunkStatus.ChunkType type) {
            super(chunk, chunk instanceof net.minecraft.world.level.chunk.LevelChunk levelChunk ? levelChunk.m_62953_() : null, data);
            this.type = type;
        }

        /** getStatus: which kind of chunk the data was read for */
        public net.minecraft.world.level.chunk.ChunkStatus.ChunkType getStatus() {
            return type;
        }
    }

    /** The chunk's data is being written. */
    public static class Save extends ChunkDataEvent {
        public Save(ChunkAccess chunk, Level level, CompoundTag data) {
            super(chunk, level, data);
        }
    }
}
