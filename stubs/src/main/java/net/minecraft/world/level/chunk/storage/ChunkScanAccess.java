// Stand-in for Minecraft's ChunkScanAccess: reads a chunk's saved data through a visitor without loading the chunk.
package net.minecraft.world.level.chunk.storage;

import java.util.concurrent.CompletableFuture;
import net.minecraft.nbt.StreamTagVisitor;
import net.minecraft.world.level.ChunkPos;

public interface ChunkScanAccess {
    /** scanChunk: the visitor reads the chunk's saved data, if there is any; the future completes when done */
    CompletableFuture<Void> m_196358_(ChunkPos chunk, StreamTagVisitor visitor);
}
