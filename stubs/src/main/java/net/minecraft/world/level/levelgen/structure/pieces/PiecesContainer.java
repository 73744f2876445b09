// Stand-in for Minecraft's PiecesContainer: the list of pieces a structure start was built from.
package net.minecraft.world.level.levelgen.structure.pieces;

import java.util.List;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;

/**
 * Keeps an unmodifiable copy of the pieces.
 */
public record PiecesContainer(List<StructurePiece> f_192741_) {
    public PiecesContainer {
        f_192741_ = List.copyOf(f_192741_);
    }

    /** isEmpty */
    public boolean m_192751_() {
        return f_192741_.isEmpty();
    }

    /** calculateBoundingBox: the smallest box holding every piece's box. */
    public BoundingBox m_192757_() {
        // An empty list gives a zero box here, unlike Minecraft, which throws.
        if (f_192741_.isEmpty()) return new BoundingBox(0, 0, 0, 0, 0, 0);
        int x0 = Integer.MAX_VALUE, y0 = Integer.MAX_VALUE, z0 = Integer.MAX_VALUE;
        int x1 = Integer.MIN_VALUE, y1 = Integer.MIN_VALUE, z1 = Integer.MIN_VALUE;
        for (StructurePiece piece : f_192741_) {
            BoundingBox b = piece.m_73547_();
            x0 = Math.min(x0, b.m_162395_()); y0 = Math.min(y0, b.m_162396_()); z0 = Math.min(z0, b.m_162398_());
            x1 = Math.max(x1, b.m_162399_()); y1 = Math.max(y1, b.m_162400_()); z1 = Math.max(z1, b.m_162401_());
        }
        return new BoundingBox(x0, y0, z0, x1, y1, z1);
    }
}
