/*
 * Lays one cross-section of a road: a row of columns across the travel direction at height y,
 * centred on (x, z). Each column in the generation box has the space above it rewritten, gets a
 * surface block, may get rail supports, and is filled below until the m_60804_ test passes. The
 * constructors choose between an outer-rail mode, driven by the rails flag, and an explicit
 * seven-entry rail pattern. The tag constructor and m_183620_ round-trip those choices.
 * clearanceColumns reports the inner columns that no rail occupies.
 */
package com.teldavo.cultivation.worldgen.qingqiu;

import com.teldavo.cultivation.registry.ModStructurePieces;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;

public final class QingqiuPathPiece extends StructurePiece {
    /**
     * Centre of the row; the surface is placed at y, and each column is offset from x or z by its
     * index i, depending on the direction's axis.
     */
    private final int x, y, z;
    private final Direction direction;
    /**
     * The surface is chosen in this order: pattern 7, crest, step, rail base, default. A crest row
     * therefore never gets the stair surface, even when step is set.
     */
    private final boolean step;
    private final boolean rails;
    private final boolean crest;
    /**
     * True for every constructed piece. Only a tag can restore false, which empties
     * clearanceColumns and makes the edge columns rail bases even when rails is false.
     */
    private final boolean graded;
    // One entry per road column across the seven columns; 0 leaves the column open.
    private int[] railPattern;
    /**
     * Columns run from -halfWidth to +halfWidth: 3 gives seven columns and 2 gives five, leaving
     * pattern entries 0 and 6 unused.
     */
    private int halfWidth = 3;

    public QingqiuPathPiece(int x, int y, int z, Direction direction, boolean step) {
        this(x, y, z, direction, step, true);
    }

    public QingqiuPathPiece(int x, int y, int z, Direction direction, boolean step, boolean rails) {
        this(x, y, z, direction, step, rails, false);
    }

    /**
     * The box always spans the full seven-column width on both horizontal axes, 24 blocks below
     * for the fill and 4 above, whatever the direction or halfWidth.
     */
    public QingqiuPathPiece(int x, int y, int z, Direction direction, boolean step, boolean rails, boolean crest) {
        super(ModStructurePieces.QINGQIU_PATH.get(), 0,
            new BoundingBox(x - 3, y - 24, z - 3, x + 3, y + 4, z + 3));
        this.x = x;
        this.y = y;
        this.z = z;
        this.direction = direction;
        this.step = step;
        this.rails = rails;
        this.crest = crest;
        graded = true;
    }

    public QingqiuPathPiece(int x, int y, int z, Direction direction, boolean step,
                            boolean crest, int[] railPattern) {
        // Delegates with rails false, so rail placement comes only from the pattern. The length
        // check runs after delegation, and the clone keeps later changes to the caller's array out
        // of the piece.
        this(x, y, z, direction, step, false, crest);
        if (railPattern.length != 7) throw new IllegalArgumentException("Seven road columns required");
        this.railPattern = railPattern.clone();
    }

    public QingqiuPathPiece(int x, int y, int z, Direction direction, boolean step,
                            boolean crest, int halfWidth, int[] railPattern) {
        this(x, y, z, direction, step, crest, railPattern);
        // Limiting the width to 2 or 3 keeps i + 3 inside the seven-entry pattern for every
        // column.
        if (halfWidth < 2 || halfWidth > 3) throw new IllegalArgumentException("Road width outside authored entrance range");
        this.halfWidth = halfWidth;
    }

    public QingqiuPathPiece(CompoundTag tag) {
        super(ModStructurePieces.QINGQIU_PATH.get(), tag);
        x = tag.m_128451_("X"); y = tag.m_128451_("Y"); z = tag.m_128451_("Z");
        direction = Direction.m_122407_(tag.m_128451_("Dir"));
        step = tag.m_128471_("Step"); rails = tag.m_128471_("Rails"); crest = tag.m_128471_("Crest");
        // A stored pattern of any length other than seven is ignored and the outer-rail mode
        // applies; any stored width other than 2 reads back as 3.
        graded = tag.m_128471_("Graded0231");
        int[] pattern = tag.m_128465_("RailPattern0233");
        if (pattern.length == 7) railPattern = pattern;
        if (tag.m_128451_("HalfWidth0234") == 2) this.halfWidth = 2;
    }

    @Override
    protected void m_183620_(StructurePieceSerializationContext context, CompoundTag tag) {
        tag.m_128405_("X", x); tag.m_128405_("Y", y); tag.m_128405_("Z", z);
        tag.m_128405_("Dir", direction.m_122416_()); tag.m_128379_("Step", step);
        tag.m_128379_("Rails", rails); tag.m_128379_("Crest", crest);
        tag.m_128379_("Graded0231", graded);
        // Pattern and width are written only when they differ from the defaults, matching how the
        // tag constructor treats their absence.
        if (railPattern != null) tag.m_128385_("RailPattern0233", railPattern);
        if (halfWidth != 3) tag.m_128405_("HalfWidth0234", halfWidth);
    }

    /**
     * Offsets run from 1 - halfWidth to halfWidth - 1, dropping both edge columns and any column
     * with a nonzero entry. With halfWidth 3 and pattern {1,0,0,2,0,0,1} this yields offsets -2,
     * -1, 1 and 2.
     */
    public List<BlockPos> clearanceColumns() {
        if (!graded) return List.of();
        List<BlockPos> columns = new ArrayList<>();
        for (int i = 1 - halfWidth; i < halfWidth; i++) {
            if (railPattern != null && railPattern[i + 3] != 0) continue;
            columns.add(new BlockPos(
                x + (direction.m_122434_() == Direction.Axis.Z ? i : 0),
                y,
                z + (direction.m_122434_() == Direction.Axis.X ? i : 0)));
        }
        return columns;
    }

    @Override
    public void m_213694_(WorldGenLevel level, StructureManager structures, ChunkGenerator generator,
                          RandomSource random, BoundingBox box, ChunkPos chunk, BlockPos pivot) {
        for (int i = -halfWidth; i <= halfWidth; i++) {
            BlockPos position = new BlockPos(x + (direction.m_122434_() == Direction.Axis.Z ? i : 0),
                y, z + (direction.m_122434_() == Direction.Axis.X ? i : 0));
            // Columns that fail the box's m_71051_ test are skipped whole, including clearing and
            // fill.
            if (!box.m_71051_(position)) continue;
            // The four blocks directly above the surface are always overwritten with one fixed
            // state, whatever they held.
            for (int up = 1; up <= 4; up++) level.m_7731_(position.m_6630_(up), Blocks.f_50016_.m_49966_(), 2);
            // From 5 to 32 above, stopping below the m_151558_ limit, only states in the tag or
            // the three listed blocks are replaced.
            for (int up = 5; up <= 32 && y + up < level.m_151558_(); up++) {
                BlockPos above = position.m_6630_(up); BlockState state = level.m_8055_(above);
                if (state.m_204336_(BlockTags.f_13035_) || state.m_60713_(Blocks.f_271170_)
                    || state.m_60713_(Blocks.f_271348_) || state.m_60713_(Blocks.f_50717_)) {
                    // For a matching state flagged by m_155947_, the chunk's m_8114_ runs on that
                    // position before it is overwritten.
                    if (state.m_155947_()) level.m_46865_(above).m_8114_(above);
                    level.m_7731_(above, Blocks.f_50016_.m_49966_(), 2);
                }
            }
            // Pattern mode reads the entry for offset i. Outer-rail mode treats every column as
            // code 0 and marks only offsets ±3 as rail bases.
            int pattern = railPattern == null ? 0 : railPattern[i + 3];
            boolean railBase = railPattern != null ? pattern > 0 :
                Math.abs(i) == 3 && (!graded || rails);
            BlockState ground = pattern == 7 ? Blocks.f_50472_.m_49966_() :
                crest ? Blocks.f_50602_.m_49966_() :
                step ? Blocks.f_50641_.m_49966_().m_61124_(StairBlock.f_56841_, direction) :
                railBase ? Blocks.f_50714_.m_49966_() :
                Blocks.f_50387_.m_49966_();
            level.m_7731_(position, ground, 2);
            // Codes 7 and 1 add their own support plus a block at height 2, and 6 adds a top slab.
            // Codes 2 to 5 add an upside-down stair facing north, south, west or east, and any
            // larger code an east-facing one; zero or negative codes add nothing.
            if (pattern > 0) {
                BlockState support = pattern == 7 ? Blocks.f_50472_.m_49966_() :
                    pattern == 1 ? Blocks.f_50283_.m_49966_() :
                    pattern == 6 ? Blocks.f_50650_.m_49966_()
                        .m_61124_(SlabBlock.f_56353_, SlabType.TOP) :
                    Blocks.f_50637_.m_49966_()
                        .m_61124_(StairBlock.f_56842_, Half.TOP)
                        .m_61124_(StairBlock.f_56841_, switch (pattern) {
                            case 2 -> Direction.NORTH;
                            case 3 -> Direction.SOUTH;
                            case 4 -> Direction.WEST;
                            default -> Direction.EAST;
                        });
                level.m_7731_(position.m_7494_(), support, 2);
                if (pattern == 1 || pattern == 7) {
                    level.m_7731_(position.m_6630_(2), Blocks.f_50650_.m_49966_(), 2);
                }
            } else if (railPattern == null && rails && Math.abs(i) == 3) {
                level.m_7731_(position.m_7494_(), Blocks.f_50714_.m_49966_(), 2);
                int station = Math.floorMod(direction.m_122434_() == Direction.Axis.Z ? z : x, 8);
                if (station == 0) {
                    level.m_7731_(position.m_6630_(2), Blocks.f_50283_.m_49966_(), 2);
                } else {
                    level.m_7731_(position.m_6630_(2), Blocks.f_50650_.m_49966_(), 2);
                }
            }
            // Fills downward up to 24 blocks, stopping at the first position that passes m_60804_
            // or one block above m_141937_. A column whose next block down already passes gets no
            // fill.
            for (int down = 1; down <= 24 && position.m_123342_() - down > level.m_141937_(); down++) {
                BlockPos below = position.m_6625_(down);
                if (level.m_8055_(below).m_60804_(level, below)) break;
                level.m_7731_(below, Blocks.f_50222_.m_49966_(), 2);
            }
        }
    }

}
