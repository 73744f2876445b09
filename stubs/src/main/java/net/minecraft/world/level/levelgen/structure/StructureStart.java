// Stand-in for Minecraft's StructureStart: one placed structure in a chunk and the pieces it was built from.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer;

public class StructureStart {
    /** INVALID_START: the start of no structure. */
    public static final StructureStart f_73561_ = new StructureStart(null, new ChunkPos(0, 0), 0, new PiecesContainer(List.of()));

    private final Structure structure;
    private final ChunkPos chunkPos;
    private int references;
    private final PiecesContainer pieces;

    public StructureStart(Structure structure, ChunkPos chunkPos, int references, PiecesContainer pieces) {
        this.structure = structure;
        this.chunkPos = chunkPos;
        this.references = references;
        this.pieces = pieces;
    }

    /** isValid: true when the start has pieces. */
    public boolean m_73603_() {
        return !pieces.f_192741_().isEmpty();
    }

    /** getPieces */
    public List<StructurePiece> m_73602_() {
        return pieces.f_192741_();
    }

    /** getBoundingBox: the box around all pieces. */
    public BoundingBox m_73601_() {
        return pieces.m_192757_();
    }

    /** getStructure */
    public Structure m_226861_() {
        return structure;
    }

    /** getChunkPos */
    public ChunkPos m_163625_() {
        return chunkPos;
    }
}
