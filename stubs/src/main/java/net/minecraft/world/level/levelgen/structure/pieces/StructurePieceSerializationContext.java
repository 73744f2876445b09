// Stand-in for Minecraft's StructurePieceSerializationContext: what a piece may need while being saved or loaded.
package net.minecraft.world.level.levelgen.structure.pieces;

import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public record StructurePieceSerializationContext(StructureTemplateManager f_192762_) {
    /** structureTemplateManager */
    public StructureTemplateManager m_226958_() {
        return f_192762_;
    }

    /** The structure template manager (another accessor of the same component). */
    public StructureTemplateManager f_226956_() {
        return f_192762_;
    }

    /** The context for saving pieces of the level: its structure template manager */
    public static StructurePieceSerializationContext m_192770_(net.minecraft.server.level.ServerLevel level) {
        return new StructurePieceSerializationContext(level.m_215082_());
    }
}
