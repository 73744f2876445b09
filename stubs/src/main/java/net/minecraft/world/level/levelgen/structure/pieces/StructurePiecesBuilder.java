// Stand-in for Minecraft's StructurePiecesBuilder: collects the pieces a structure adds.
package net.minecraft.world.level.levelgen.structure.pieces;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.level.levelgen.structure.StructurePiece;

public class StructurePiecesBuilder {
    private final List<StructurePiece> pieces = new ArrayList<>();

    /** addPiece */
    public void m_142679_(StructurePiece piece) {
        pieces.add(piece);
    }

    /** isEmpty */
    public boolean m_192779_() {
        return pieces.isEmpty();
    }

    /** build: the pieces added so far. */
    public PiecesContainer m_192780_() {
        return new PiecesContainer(pieces);
    }
}
