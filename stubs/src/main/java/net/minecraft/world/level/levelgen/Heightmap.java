// Stand-in for Minecraft's Heightmap: the kinds of column height a level can be asked for.
package net.minecraft.world.level.levelgen;

public class Heightmap {
    /** Which blocks count toward a column's height (the stand-in counts every non-air block). */
    public enum Types {
        WORLD_SURFACE_WG,
        WORLD_SURFACE,
        OCEAN_FLOOR_WG,
        OCEAN_FLOOR,
        MOTION_BLOCKING,
        MOTION_BLOCKING_NO_LEAVES;

        /** getSerializationKey */
        public String m_64294_() {
            return name();
        }

        /** sendToClient: the kinds kept after generation (those not ending in _WG) */
        public boolean m_64297_() {
            return !name().endsWith("_WG");
        }

        /** isOpaque: which states count toward the height (the stand-in counts every non-air block) */
        public java.util.function.Predicate<net.minecraft.world.level.block.state.BlockState> m_64299_() {
            return state -> !state.m_60795_();
        }
    }

    private final net.minecraft.world.level.chunk.ChunkAccess chunk;
    private final Types type;

    public Heightmap(net.minecraft.world.level.chunk.ChunkAccess chunk, Types type) {
        this.chunk = chunk;
        this.type = type;
    }

    // One above the column's top counted block, from chunk-local x and z.
    private int firstAvailable(int localX, int localZ) {
        return chunk.m_5885_(type, localX, localZ) + 1;
    }

    /** getRawData: the 256 column heights, one per entry, z-major (the stand-in does not pack them) */
    public long[] m_64239_() {
        long[] data = new long[256];
        for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++) data[z * 16 + x] = firstAvailable(x, z);
        return data;
    }

    /** primeHeightmaps: rebuilds the chunk's heightmaps (heights are read live from the level, once sections put whole into the chunk are applied) */
    public static void m_64256_(net.minecraft.world.level.chunk.ChunkAccess chunk, java.util.Set<Types> types) {
        if (chunk instanceof net.minecraft.world.level.chunk.LevelChunk levelChunk) levelChunk.applyReplacedSections();
    }
}
