// Stand-in for Minecraft's ChunkLevel: the ticket level that a chunk status needs (lower is more active; 33 is a
// full chunk, each step of activity one less, each step of generation short of full one more).
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.ChunkStatus;

public final class ChunkLevel {
    private static final int FULL_LEVEL = 33;

    private ChunkLevel() {
    }

    /** byStatus(FullChunkStatus) */
    public static int m_287154_(FullChunkStatus status) {
        return switch (status) {
            case INACCESSIBLE -> FULL_LEVEL + 1;
            case FULL -> FULL_LEVEL;
            case BLOCK_TICKING -> FULL_LEVEL - 1;
            case ENTITY_TICKING -> FULL_LEVEL - 2;
        };
    }

    /** byStatus(ChunkStatus) */
    public static int m_287141_(ChunkStatus status) {
        return FULL_LEVEL + (ChunkStatus.f_62326_.m_62445_() - status.m_62445_());
    }
}
