// Stand-in for Minecraft's ChunkStatus: how far a chunk has been generated.
package net.minecraft.world.level.chunk;

public class ChunkStatus {
    /** FULL: the chunk is complete and loaded as a LevelChunk (the last of the 13 generation steps). */
    public static final ChunkStatus f_62326_ = new ChunkStatus("full", 12);

    private final String name;
    private final int index;

    protected ChunkStatus(String name, int index) {
        this.name = name;
        this.index = index;
    }

    /** getIndex: the step's position in generation order. */
    public int m_62445_() {
        return index;
    }

    @Override
    public String toString() {
        return name;
    }
}
