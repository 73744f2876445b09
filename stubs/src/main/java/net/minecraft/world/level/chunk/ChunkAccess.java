// Stand-in for Minecraft's ChunkAccess: a 16x16 column of a level at a chunk position.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;

public abstract class ChunkAccess {
    protected final ChunkPos chunkPos;

    protected ChunkAccess(ChunkPos chunkPos) {
        this.chunkPos = chunkPos;
    }

    /** getPos */
    public ChunkPos m_7697_() {
        return chunkPos;
    }

    // The structure starts placed in this chunk, by structure.
    private final java.util.Map<net.minecraft.world.level.levelgen.structure.Structure,
            net.minecraft.world.level.levelgen.structure.StructureStart> structureStarts = new java.util.HashMap<>();

    /** getAllStarts */
    public java.util.Map<net.minecraft.world.level.levelgen.structure.Structure,
            net.minecraft.world.level.levelgen.structure.StructureStart> m_6633_() {
        return java.util.Collections.unmodifiableMap(structureStarts);
    }

    /** getStartForStructure: the chunk's start of that structure, or null. */
    public net.minecraft.world.level.levelgen.structure.StructureStart m_213652_(
            net.minecraft.world.level.levelgen.structure.Structure structure) {
        return structureStarts.get(structure);
    }

    /** setStartForStructure */
    public void m_213792_(net.minecraft.world.level.levelgen.structure.Structure structure,
            net.minecraft.world.level.levelgen.structure.StructureStart start) {
        structureStarts.put(structure, start);
    }
}
