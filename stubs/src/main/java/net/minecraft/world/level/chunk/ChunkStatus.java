// Stand-in for Minecraft's ChunkStatus: how far a chunk has been generated.
package net.minecraft.world.level.chunk;

public class ChunkStatus {
    /** FULL: the chunk is complete and loaded as a LevelChunk (the last of the 13 generation steps). */
    public static final ChunkStatus f_62326_ = new ChunkStatus("full", 12);
    /** EMPTY: nothing generated yet (the first step; also what an unknown name reads as). */
    public static final ChunkStatus f_62314_ = new ChunkStatus("empty", 0);
    /** The step after EMPTY, the one the mod's structure planning waits on. */
    public static final ChunkStatus f_62315_ = new ChunkStatus("f_62315_", 1);
    /** FEATURES: features are placed (the step before FULL in the stand-in's order). */
    public static final ChunkStatus f_62322_ = new ChunkStatus("features", 11);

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

    /** byName: the status of the name (EMPTY for an unknown name) */
    public static ChunkStatus m_62397_(String name) {
        for (ChunkStatus status : new ChunkStatus[] {f_62314_, f_62315_, f_62322_, f_62326_}) {
            if (status.name.equals(name)) return status;
        }
        return f_62314_;
    }

    /** isOrAfter: this step comes at or after the other */
    public boolean m_62427_(ChunkStatus other) {
        return index >= other.index;
    }

    /** The step before biomes are placed (the chunk knows which structures reach into it). */
    public static final ChunkStatus f_62316_ = new ChunkStatus("f_62316_", 2);
    /** BIOMES: the chunk's biomes are placed. */
    public static final ChunkStatus f_62317_ = new ChunkStatus("biomes", 3);
    /** NOISE: the chunk's terrain shape is filled in. */
    public static final ChunkStatus f_62318_ = new ChunkStatus("noise", 4);
    /** SURFACE: the chunk's surface blocks are laid. */
    public static final ChunkStatus f_62319_ = new ChunkStatus("surface", 5);

    /** What a chunk's saved data holds: a chunk still being generated, or a finished one. */
    public enum ChunkType {
        PROTOCHUNK,
        LEVELCHUNK
    }
}
