/*
 * A structure piece that builds one seven-block-wide cross-section of a path at x, y, z. The
 * section runs across the path's direction and is either a flat surface or a stair step. Placement
 * clears the space above the path, optionally adds edge rails with posts, and fills gaps below
 * down to supporting ground. The five-argument constructor turns rails on, and the tag constructor
 * reads back the keys that m_183620_ writes.
 */
package com.teldavo.cultivation.worldgen.qingqiu;

import com.teldavo.cultivation.registry.ModStructurePieces;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

public final class QingqiuPathPiece extends StructurePiece {
    private final int x; private final int y; private final int z;
    private final Direction direction; private final boolean step; private final boolean rails;
    public QingqiuPathPiece(int x, int y, int z, Direction direction, boolean step) {
        this(x, y, z, direction, step, true);
    }
    public QingqiuPathPiece(int x, int y, int z, Direction direction, boolean step, boolean rails) {
        // The box spans 3 blocks on each side, 24 below and 4 above, which matches the cleared
        // headroom and the maximum fill depth.
        super((StructurePieceType) ModStructurePieces.QINGQIU_PATH.get(), 0, new BoundingBox(x - 3, y - 24, z - 3, x + 3, y + 4, z + 3));
        this.x = x; this.y = y; this.z = z; this.direction = direction; this.step = step; this.rails = rails;
    }
    public QingqiuPathPiece(CompoundTag tag) {
        super((StructurePieceType) ModStructurePieces.QINGQIU_PATH.get(), tag);
        x = tag.m_128451_("X"); y = tag.m_128451_("Y"); z = tag.m_128451_("Z");
        // The direction is stored by its integer index and rebuilt from it, so both sides must use
        // the same index mapping.
        direction = Direction.m_122407_(tag.m_128451_("Dir"));
        step = tag.m_128471_("Step"); rails = tag.m_128471_("Rails");
    }
    @Override protected void m_183620_(StructurePieceSerializationContext c, CompoundTag t) {
        t.m_128405_("X", x); t.m_128405_("Y", y); t.m_128405_("Z", z);
        t.m_128405_("Dir", direction.m_122416_()); t.m_128379_("Step", step); t.m_128379_("Rails", rails);
    }
    @Override public void m_213694_(WorldGenLevel level, StructureManager manager, ChunkGenerator generator,
        RandomSource random, BoundingBox clip, ChunkPos piecePos, BlockPos pivot) {
        // i runs across the path: along x when the direction lies on the Z axis, and along z when
        // it lies on the X axis. For an axis-Z path at x=100, the columns run from x 97 to 103.
        for (int i = -3; i <= 3; i++) {
            BlockPos p = new BlockPos(x + (direction.m_122434_() == Direction.Axis.Z ? i : 0), y,
                z + (direction.m_122434_() == Direction.Axis.X ? i : 0));
            // Columns outside the clip box are skipped, so each chunk's placement pass writes only
            // its own share.
            if (!clip.m_71051_(p)) continue;
            for (int dy = 1; dy <= 4; dy++) level.m_7731_(p.m_6630_(dy), Blocks.f_50016_.m_49966_(), 2);
            // Clear leaves and similar overhanging blocks above the path.
            for (int dy = 5; dy <= 32 && y + dy < level.m_151558_(); dy++) {
                BlockPos above = p.m_6630_(dy); BlockState existing = level.m_8055_(above);
                if (existing.m_204336_(BlockTags.f_13035_)
                        || existing.m_60713_(Blocks.f_271170_)
                        || existing.m_60713_(Blocks.f_271348_)
                        || existing.m_60713_(Blocks.f_50717_)) {
                    // Any block entity at that position is removed before the block is replaced by
                    // the default state of the block written here.
                    if (existing.m_155947_())
                        level.m_46865_(above).m_8114_(above);
                    level.m_7731_(above, Blocks.f_50016_.m_49966_(), 2);
                }
            }
            // A step section uses a stair facing the path direction across the full width. A flat
            // section uses one block on the two edge columns (|i| == 3) and another in the middle.
            BlockState surface = step ? Blocks.f_50641_.m_49966_()
                .m_61124_(StairBlock.f_56841_, direction)
                : Math.abs(i) == 3 ? Blocks.f_50714_.m_49966_() : Blocks.f_50387_.m_49966_();
            level.m_7731_(p, surface, 2);
            // Rails go only on the edge columns. The block two up depends on the coordinate along
            // the path, with floorMod keeping negatives in range; for example, z=-16 gives 0, so
            // it gets the first block, and z=-3 gives 5, so it gets the other.
            if (rails && Math.abs(i) == 3) {
                level.m_7731_(p.m_7494_(), Blocks.f_50714_.m_49966_(), 2);
                int along = direction.m_122434_() == Direction.Axis.Z ? z : x;
                if (Math.floorMod(along, 8) == 0) {
                    level.m_7731_(p.m_6630_(2), Blocks.f_50283_.m_49966_(), 2);
                } else {
                    level.m_7731_(p.m_6630_(2), Blocks.f_50650_.m_49966_(), 2);
                }
            }
            // Fill beneath the path down to the first solid block.
            for (int depth = 1; depth <= 24 && p.m_123342_() - depth > level.m_141937_(); depth++) {
                BlockPos support = p.m_6625_(depth);
                if (level.m_8055_(support).m_60804_(level, support)) break;
                level.m_7731_(support, Blocks.f_50222_.m_49966_(), 2);
            }
        }
    }
}
