// Stand-in for Minecraft's FullChunkStatus: how active a loaded chunk is.
package net.minecraft.server.level;

public enum FullChunkStatus {
    INACCESSIBLE,
    FULL,
    BLOCK_TICKING,
    ENTITY_TICKING
}
