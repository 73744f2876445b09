// Stand-in for Minecraft's StructurePiece: one part of a structure, with its box, orientation and saved form.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

/**
 * Saves depth, box and orientation with the subclass's data to a tag the tag constructor reads
 * back.
 */
public abstract class StructurePiece {
    protected final StructurePieceType f_73381_;
    /** genDepth */
    protected int f_73384_;
    /** boundingBox */
    protected BoundingBox f_73383_;
    private Direction orientation;

    protected StructurePiece(StructurePieceType type, int genDepth, BoundingBox box) {
        this.f_73381_ = type;
        this.f_73384_ = genDepth;
        this.f_73383_ = box;
    }

    /** Loads the common part (depth, box, orientation) from a saved tag. */
    public StructurePiece(StructurePieceType type, CompoundTag tag) {
        this(type, tag.m_128451_("GD"), boxFrom(tag.m_128465_("BB")));
        int o = tag.m_128451_("O");
        this.orientation = o < 0 ? null : Direction.values()[o % Direction.values().length];
    }

    private static BoundingBox boxFrom(int[] bb) {
        return bb.length >= 6 ? new BoundingBox(bb[0], bb[1], bb[2], bb[3], bb[4], bb[5]) : new BoundingBox(0, 0, 0, 0, 0, 0);
    }

    /** createTag: the common part plus the piece's own data. */
    public final CompoundTag m_192644_(StructurePieceSerializationContext context) {
        CompoundTag tag = new CompoundTag();
        tag.m_128385_("BB", new int[] {f_73383_.m_162395_(), f_73383_.m_162396_(), f_73383_.m_162398_(),
                f_73383_.m_162399_(), f_73383_.m_162400_(), f_73383_.m_162401_()});
        // Orientation is stored as its ordinal, unlike Minecraft, which stores its horizontal data
        // value.
        tag.m_128405_("O", orientation == null ? -1 : orientation.ordinal());
        tag.m_128405_("GD", f_73384_);
        m_183620_(context, tag);
        return tag;
    }

    /** addAdditionalSaveData */
    protected abstract void m_183620_(StructurePieceSerializationContext context, CompoundTag tag);

    /** postProcess: places the piece's blocks inside the chunk box. */
    public abstract void m_213694_(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
            RandomSource random, BoundingBox box, ChunkPos chunkPos, BlockPos pivot);

    /** getBoundingBox */
    public BoundingBox m_73547_() {
        return f_73383_;
    }

    /** getGenDepth */
    public int m_73548_() {
        return f_73384_;
    }

    /** getType */
    public StructurePieceType m_210000_() {
        return f_73381_;
    }

    /** getOrientation */
    public Direction m_73549_() {
        return orientation;
    }

    /** setOrientation */
    public void m_73519_(Direction orientation) {
        // Only stores the direction, unlike Minecraft, which also sets mirror and rotation from
        // it.
        this.orientation = orientation;
    }
}
