// Stand-in for Minecraft's PoolElementStructurePiece: a structure piece that places one pool element.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public class PoolElementStructurePiece extends StructurePiece {
    protected final StructurePoolElement f_72594_;
    protected BlockPos f_72595_;
    private final int groundLevelDelta;
    protected final Rotation f_72596_;

    public PoolElementStructurePiece(StructureTemplateManager templates, StructurePoolElement element, BlockPos position,
            int groundLevelDelta, Rotation rotation, BoundingBox box) {
        // The piece type is null in this stub, unlike Minecraft, which passes the jigsaw type.
        super(null, 0, box);
        this.f_72594_ = element;
        this.f_72595_ = position;
        this.groundLevelDelta = groundLevelDelta;
        this.f_72596_ = rotation;
    }

    public PoolElementStructurePiece(StructurePieceSerializationContext context, CompoundTag tag) {
        super(null, tag);
        this.f_72595_ = new BlockPos(tag.m_128451_("PosX"), tag.m_128451_("PosY"), tag.m_128451_("PosZ"));
        this.groundLevelDelta = tag.m_128451_("ground_level_delta");
        // Rebuilt from a saved location with a rigid projection, unlike Minecraft, which decodes
        // the whole element by codec.
        this.f_72594_ = StructurePoolElement.m_210526_(tag.m_128461_("pool_element"))
                .apply(StructureTemplatePool.Projection.RIGID);
        String rotation = tag.m_128461_("rotation");
        Rotation r = Rotation.NONE;
        // An unknown name gives NONE here, unlike Minecraft's valueOf, which throws.
        for (Rotation value : Rotation.values()) if (value.name().equals(rotation)) r = value;
        this.f_72596_ = r;
    }

    @Override
    protected void m_183620_(StructurePieceSerializationContext context, CompoundTag tag) {
        tag.m_128405_("PosX", f_72595_.m_123341_());
        tag.m_128405_("PosY", f_72595_.m_123342_());
        tag.m_128405_("PosZ", f_72595_.m_123343_());
        tag.m_128405_("ground_level_delta", groundLevelDelta);
        tag.m_128359_("pool_element", f_72594_.location());
        tag.m_128359_("rotation", f_72596_.name());
    }

    /** postProcess: the host places the element; the stand-in places nothing. */
    @Override
    public void m_213694_(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
            RandomSource random, BoundingBox box, ChunkPos chunkPos, BlockPos pivot) {
    }

    /** getElement */
    public StructurePoolElement m_209918_() {
        return f_72594_;
    }

    /** getPosition */
    public BlockPos m_72646_() {
        return f_72595_;
    }

    /** getGroundLevelDelta */
    public int m_72647_() {
        return groundLevelDelta;
    }

    /** getRotation */
    public Rotation m_6830_() {
        return f_72596_;
    }
}
