/*
 * Builds every bridge link of a sky sect plan as one structure piece. It keeps its own copy of the
 * plan and stores it under SkyPlan when saved. Bridge path and apron points from the plan's Links
 * list decide its bounding box, and deck exposes per-column walkway heights in half-blocks. When
 * placed, it first builds apron landings from a 5×5 height map and then stamps each link's rotated
 * template, so template blocks overwrite any landing blocks they overlap.
 */
package com.teldavo.cultivation.worldgen.floating;

import com.teldavo.cultivation.registry.ModStructurePieces;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;

public final class SkyBridgePiece extends StructurePiece {
  private final CompoundTag plan;

  public SkyBridgePiece(CompoundTag site, boolean generated) {
    super((StructurePieceType) ModStructurePieces.SKY_BRIDGES.get(), 0, bounds(site));
    // The plan is copied, so later changes to the caller's tag do not reach this piece.
    this.plan = site.m_6426_();
  }

  public SkyBridgePiece(CompoundTag tag) {
    super((StructurePieceType) ModStructurePieces.SKY_BRIDGES.get(), tag);
    this.plan = tag.m_128469_("SkyPlan");
  }

  @Override
  protected void m_183620_(StructurePieceSerializationContext context, CompoundTag tag) {
    tag.m_128365_("SkyPlan", plan.m_6426_());
  }

  /**
   * Requires at least one path point; a plan whose links hold no Path entries makes get(0) throw.
   */
  private static BoundingBox bounds(CompoundTag plan) {
    List<BlockPos> points = points(plan);
    BlockPos first = points.get(0);
    // Path heights are stored in half-blocks.
    BoundingBox box = new BoundingBox(first.m_123341_(), first.m_123342_() / 2, first.m_123343_(), first.m_123341_(), first.m_123342_() / 2, first.m_123343_());
    for (BlockPos p : points) {
      box.m_162371_(new BlockPos(p.m_123341_(), p.m_123342_() / 2, p.m_123343_()));
    }
    // The path box is padded 4 blocks sideways, 5 below and 12 above.
    return new BoundingBox(box.m_162395_() - 4, box.m_162396_() - 5, box.m_162398_() - 4,
        box.m_162399_() + 4, box.m_162400_() + 12, box.m_162401_() + 4);
  }

  /**
   * Flattens the packed Path arrays of all links into one list, in link order; the y values stay
   * in half-blocks.
   */
  public static List<BlockPos> points(CompoundTag plan) {
    List<BlockPos> points = new ArrayList<>();
    for (Tag t : plan.m_128437_("Links", 10)) {
      for (long p : ((CompoundTag) t).m_128467_("Path")) {
        points.add(BlockPos.m_122022_(p));
      }
    }
    return points;
  }

  /**
   * Spreads each apron point over a 5×5 patch of columns keyed with y = 0. Where patches overlap,
   * a column keeps the highest apron height, and the LinkedHashMap keeps first-seen order.
   */
  private static Map<Long, Integer> aprons(CompoundTag plan) {
    Map<Long, Integer> cells = new LinkedHashMap<>();
    for (Tag t : plan.m_128437_("Links", 10)) {
      for (long packed : ((CompoundTag) t).m_128467_("Aprons")) {
        BlockPos p = BlockPos.m_122022_(packed);
        for (int x = -2; x <= 2; x++) {
          for (int z = -2; z <= 2; z++) {
            cells.merge(BlockPos.m_121882_(p.m_123341_() + x, 0, p.m_123343_() + z), p.m_123342_(), Math::max);
          }
        }
      }
    }
    return cells;
  }

  public static Map<Long, Integer> deck(CompoundTag plan) {
    // Bridge deck cells are put over the apron heights, so a column under a walkway takes the
    // bridge height, and a later link overwrites an earlier one.
    Map<Long, Integer> cells = aprons(plan);
    for (Tag value : plan.m_128437_("Links", 10)) {
      CompoundTag link = (CompoundTag) value;
      SkyBridgeKind kind = SkyBridgeKind.kind(link);
      for (int z = 0; z <= kind.span; z++) {
        // Columns 1 to 5 are the deck width around the centre column x = 3 that path samples.
        for (int x = 1; x <= 5; x++) {
          BlockPos p = SkyBridgeKind.world(link, new BlockPos(x, 0, z));
          cells.put(BlockPos.m_121882_(p.m_123341_(), 0, p.m_123343_()), p.m_123342_() * 2 + kind.halfHeight(z));
        }
      }
    }
    return cells;
  }

  @Override
  public void m_213694_(WorldGenLevel level, StructureManager structures, ChunkGenerator generator,
      RandomSource random, BoundingBox clip, ChunkPos chunk, BlockPos anchor) {
    // Landings are placed before the templates, so template blocks replace any landing blocks
    // where the two overlap.
    aprons(plan).forEach((packed, h) -> landing(level, clip, BlockPos.m_122022_(packed), h));
    for (Tag value : plan.m_128437_("Links", 10)) {
      CompoundTag link = (CompoundTag) value;
      BlockPos origin = BlockPos.m_122022_(link.m_128454_("BridgeOrigin"));
      // The clip box limits each template to the chunk currently being generated.
      StructurePlaceSettings settings = new StructurePlaceSettings()
          .m_74379_(Rotation.valueOf(link.m_128461_("BridgeRotation")))
          .m_74381_(clip)
          .m_74392_(true);
      level.m_6018_().m_215082_().m_230359_(SkyBridgeKind.kind(link).template())
          .m_230328_(level, origin, origin, settings, random, 2);
    }
  }

  private static void landing(WorldGenLevel level, BoundingBox clip, BlockPos p, int h) {
    // Converts the half-block height: with h 10, y is 4 and gets a full block whose top is at 5;
    // with h 9, y is also 4 but gets a bottom slab.
    int y = Math.floorDiv(h - 1, 2);
    // Even half-heights get a full block, odd ones a bottom slab.
    BlockState surface = h % 2 == 0
        ? Blocks.f_50387_.m_49966_()
        : Blocks.f_50602_.m_49966_().m_61124_(SlabBlock.f_56353_, SlabType.BOTTOM);
    put(level, clip, new BlockPos(p.m_123341_(), y, p.m_123343_()), surface);
    // Up to three blocks under the surface are filled, but only where the level currently holds
    // air.
    for (int d = 1; d <= 3; d++) {
      BlockPos below = new BlockPos(p.m_123341_(), y - d, p.m_123343_());
      if (clip.m_71051_(below) && level.m_8055_(below).m_60795_()) {
        put(level, clip, below, Blocks.f_50222_.m_49966_());
      }
    }
    // Starts at (h + 1) / 2, directly above the surface block or slab (5 for both h 9 and h 10),
    // and sets three blocks there.
    for (int d = 0; d < 3; d++) {
      put(level, clip, new BlockPos(p.m_123341_(), (h + 1) / 2 + d, p.m_123343_()),
          Blocks.f_50016_.m_49966_());
    }
  }

  private static void put(WorldGenLevel level, BoundingBox clip, BlockPos p, BlockState state) {
    // Writes outside the clip box are dropped, so each chunk pass sets only its own blocks.
    if (clip.m_71051_(p)) {
      level.m_7731_(p, state, 2);
    }
  }

}
