// Stand-in for Minecraft's StructurePieceType: a registered piece kind that loads a piece from its saved tag.
package net.minecraft.world.level.levelgen.structure.pieces;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public interface StructurePieceType {
    /** load */
    StructurePiece m_191999_(StructurePieceSerializationContext context, CompoundTag tag);

    /** A piece kind that needs nothing but its tag. */
    interface ContextlessType extends StructurePieceType {
        StructurePiece m_192107_(CompoundTag tag);

        @Override
        default StructurePiece m_191999_(StructurePieceSerializationContext context, CompoundTag tag) {
            return m_192107_(tag);
        }
    }

    /** A piece kind that loads its template through the template manager. */
    interface StructureTemplateType extends StructurePieceType {
        StructurePiece m_228243_(StructureTemplateManager templates, CompoundTag tag);

        @Override
        default StructurePiece m_191999_(StructurePieceSerializationContext context, CompoundTag tag) {
            return m_228243_(context.f_192762_(), tag);
        }
    }
}
