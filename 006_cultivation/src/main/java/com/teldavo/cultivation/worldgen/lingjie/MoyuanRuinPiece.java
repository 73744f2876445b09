package com.teldavo.cultivation.worldgen.lingjie;

import com.teldavo.cultivation.registry.ModStructurePieces;

import java.util.ArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.TerrainAdjustment;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraftforge.common.world.PieceBeardifierModifier;

/**
 * A ruin piece placed without terrain adjustment. Where the ground under its floor lies lower than
 * the floor and nothing of the piece stands above a floor tile, that tile is moved down onto the
 * ground instead of being left hanging.
 */
public final class MoyuanRuinPiece extends PoolElementStructurePiece implements PieceBeardifierModifier {

    MoyuanRuinPiece(StructureTemplateManager manager, StructurePoolElement element, BlockPos pivot,
                             Rotation rotation, BoundingBox bounds) {
        super(manager, element, pivot, 1, rotation, bounds);
    }

    /** Reads a saved piece. */
    public MoyuanRuinPiece(StructurePieceSerializationContext context, CompoundTag nbt) {
        super(context, nbt);
    }

    @Override
    public StructurePieceType m_210000_() {
        return ModStructurePieces.MOYUAN_RUIN.get();
    }

    @Override
    public TerrainAdjustment getTerrainAdjustment() {
        // No terrain adjustment; the ground is shaped here and in MoyuanRuinGround instead.
        return TerrainAdjustment.NONE;
    }

    @Override
    public BoundingBox getBeardifierBox() {
        return m_73547_();
    }

    @Override
    public void m_213694_(WorldGenLevel level, StructureManager structures, ChunkGenerator generator,
                          RandomSource random, BoundingBox clip, ChunkPos chunk, BlockPos pivot) {
        BoundingBox box = m_73547_();
        // The box's bottom layer is the foundation; the floor tiles sit one above it.
        int floor = box.m_162396_() + 1;
        // Before the piece is placed, find the columns whose ground lies below the floor with no
        // fluid on top of it.
        ArrayList<BlockPos> lowGround = new ArrayList<>();
        for (int x = Math.max(box.m_162395_(), clip.m_162395_()); x <= Math.min(box.m_162399_(), clip.m_162399_()); x++) {
            for (int z = Math.max(box.m_162398_(), clip.m_162398_()); z <= Math.min(box.m_162401_(), clip.m_162401_()); z++) {
                BlockPos soil = MoyuanRuinGround.soilAt(level, x, z);
                // Only ground strictly below the floor and inside the clip counts, so writes stay
                // within this call's area.
                if (soil == null || soil.m_123342_() >= floor || !clip.m_71051_(soil)) continue;
                // Soil with fluid directly above it is left as it is.
                if (level.m_6425_(soil.m_7494_()).m_76178_()) lowGround.add(soil);
            }
        }
        super.m_213694_(level, structures, generator, random, clip, chunk, pivot);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (BlockPos soil : lowGround) {
            BlockPos tile = soil.m_175288_(floor);
            // Only tiles standing on the piece's bottom layer block, with air above them up to the
            // piece's top.
            if (!level.m_8055_(tile.m_7495_()).m_60713_(Blocks.f_152551_)) continue;
            cursor.m_122190_(tile).m_122184_(0, 1, 0);
            while (cursor.m_123342_() <= box.m_162400_() && level.m_46859_(cursor)) cursor.m_122184_(0, 1, 0);
            if (cursor.m_123342_() <= box.m_162400_()) continue;
            if (level.m_46859_(tile)) continue;
            BlockState paving = level.m_8055_(tile);
            level.m_7731_(tile, Blocks.f_50016_.m_49966_(), 2);
            // With soil at floor - 1, the block under the tile is the soil itself and is
            // overwritten next. Deeper soil gets the block under the tile cleared as well.
            if (soil.m_123342_() < floor - 1) {
                level.m_7731_(tile.m_7495_(), Blocks.f_50016_.m_49966_(), 2);
            }
            // The tile replaces the soil block itself, so it ends one layer into the ground.
            level.m_7731_(soil, paving, 2);
        }
    }
}
