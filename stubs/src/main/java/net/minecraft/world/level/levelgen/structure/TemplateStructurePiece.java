// Stand-in for Minecraft's TemplateStructurePiece: a structure piece made from a saved template at a position.
package net.minecraft.world.level.levelgen.structure;

import java.util.function.Function;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * Places a named template at a saved position and reports its data markers to the subclass.
 */
public abstract class TemplateStructurePiece extends StructurePiece {
    /** templateName */
    protected final String f_163658_;
    /** template */
    protected StructureTemplate f_73656_;
    /** placeSettings */
    protected StructurePlaceSettings f_73657_;
    /** templatePosition */
    protected BlockPos f_73658_;

    public TemplateStructurePiece(StructurePieceType type, int genDepth, StructureTemplateManager templates,
            ResourceLocation id, String name, StructurePlaceSettings settings, BlockPos position) {
        // The box ignores the settings' rotation and mirror, unlike Minecraft, which builds it
        // from the settings and position.
        super(type, genDepth, boxOf(templates.m_230359_(id), position));
        this.f_163658_ = name;
        this.f_73656_ = templates.m_230359_(id);
        this.f_73657_ = settings;
        this.f_73658_ = position;
    }

    public TemplateStructurePiece(StructurePieceType type, CompoundTag tag, StructureTemplateManager templates,
            Function<ResourceLocation, StructurePlaceSettings> settings) {
        super(type, tag);
        this.f_163658_ = tag.m_128461_("Template");
        this.f_73658_ = new BlockPos(tag.m_128451_("TPX"), tag.m_128451_("TPY"), tag.m_128451_("TPZ"));
        ResourceLocation id = new ResourceLocation(f_163658_);
        this.f_73656_ = templates.m_230359_(id);
        // The saved box is kept, unlike Minecraft, which recomputes it here from the template and
        // settings.
        this.f_73657_ = settings.apply(id);
    }

    /** The box a template of its size takes up when placed at the position. */
    private static BoundingBox boxOf(StructureTemplate template, BlockPos position) {
        net.minecraft.core.Vec3i size = template.m_163801_();
        return new BoundingBox(position.m_123341_(), position.m_123342_(), position.m_123343_(),
                position.m_123341_() + Math.max(size.m_123341_() - 1, 0), position.m_123342_() + Math.max(size.m_123342_() - 1, 0),
                position.m_123343_() + Math.max(size.m_123343_() - 1, 0));
    }

    @Override
    protected void m_183620_(StructurePieceSerializationContext context, CompoundTag tag) {
        tag.m_128405_("TPX", f_73658_.m_123341_());
        tag.m_128405_("TPY", f_73658_.m_123342_());
        tag.m_128405_("TPZ", f_73658_.m_123343_());
        tag.m_128359_("Template", f_163658_);
    }

    /**
     * postProcess: the template placed at its position, clipped to the chunk's box (flags 2), then each data marker (a
     * structure block whose saved "mode" is DATA) handed to handleDataMarker with its "metadata".
     */
    @Override
    public void m_213694_(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
            RandomSource random, BoundingBox box, ChunkPos chunkPos, BlockPos pivot) {
        f_73657_.m_74381_(box);
        f_73383_ = f_73656_.m_74633_(f_73657_, f_73658_);
        // Jigsaw blocks are left as placed, unlike Minecraft, which then swaps each for its saved
        // final state.
        if (f_73656_.m_230328_(level, f_73658_, pivot, f_73657_, random, 2)) {
            for (StructureTemplate.StructureBlockInfo info : f_73656_.m_74603_(f_73658_, f_73657_,
                    net.minecraft.world.level.block.Blocks.f_50677_)) {
                if (info.f_74677_() != null && "DATA".equals(info.f_74677_().m_128461_("mode"))) {
                    m_213704_(info.f_74677_().m_128461_("metadata"), info.f_74675_(), level, random, box);
                }
            }
        }
    }

    /** handleDataMarker: called for each data marker in the placed template. */
    protected abstract void m_213704_(String marker, BlockPos pos, ServerLevelAccessor level, RandomSource random,
            BoundingBox box);

    /** templatePosition */
    public BlockPos m_163822_() {
        return f_73658_;
    }
}
