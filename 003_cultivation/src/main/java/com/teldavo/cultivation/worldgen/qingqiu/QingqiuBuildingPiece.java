/*
 * Places one building template as a structure piece and does extra work around it during
 * placement. That work clears plants above ground level, extends support columns under
 * ground-level blocks, fills containers with loot and adds cores in the shrine. Rotation and pivot
 * are kept so both constructors can rebuild identical placement settings. m_183620_ writes them
 * back together with the settlement tag that setSettlement fills. worldPosition, blocks and
 * stateAt query the same template at the same position that placement uses, so callers can find
 * where template blocks end up in the world.
 */
package com.teldavo.cultivation.worldgen.qingqiu;

import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModStructurePieces;
import com.teldavo.cultivation.worldgen.QingqiuContainerLoot;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.TemplateStructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/** A placed Qingqiu building template piece. */
public final class QingqiuBuildingPiece extends TemplateStructurePiece {
  /**
   * Saved as "Rot" and "Pivot" and read back by the loading constructor; worldPosition needs both
   * to map template-local positions.
   */
  private final Rotation rotation;
  private final BlockPos pivot;
  /** Settlement data saved with the piece. */
  private CompoundTag settlement = new CompoundTag();

  /**
   * Stores a version number with the data and packs the site position into a long; a second call
   * overwrites the same keys.
   */
  public void setSettlement(BlockPos site, long region, int clan, boolean ancestral) {
    settlement.m_128405_("Version", 1);
    settlement.m_128356_("Site", site.m_121878_());
    settlement.m_128356_("Region", region);
    settlement.m_128405_("Clan", clan);
    settlement.m_128379_("Ancestral", ancestral);
  }

  public CompoundTag settlement() {
    return settlement.m_6426_();
  }

  public String buildingName() {
    String id = f_163658_;
    // Keeps the text after the last '/'. For example, "teldavo_cultivation:qingqiu/shrine" gives
    // "shrine", and an id without '/' is returned whole.
    return id.substring(id.lastIndexOf('/') + 1);
  }

  /** Converts a template-local block to its placed world position. */
  public BlockPos worldPosition(BlockPos local) {
    // Applies the stored rotation about the stored pivot, then adds f_73658_, the origin the block
    // queries below also pass.
    return StructureTemplate.m_74593_(local, Mirror.NONE, rotation, pivot)
        .m_121955_(f_73658_);
  }

  public List<BlockPos> blocks(Block block) {
    // Passes null where the pier pass passes its clip box, and callers such as the container fill
    // check each result against their own clip.
    return f_73656_.m_74603_(f_73658_, f_73657_.m_74374_().m_74381_(null), block).stream()
        .map(info -> info.f_74675_().m_7949_())
        .toList();
  }

  public BlockState stateAt(BlockPos world) {
    // Only trading stall blocks are searched, so any other position returns the default air state.
    return f_73656_.m_74603_(f_73658_, f_73657_.m_74374_().m_74381_(null), ModBlocks.TRADING_STALL.get()).stream()
        .filter(info -> info.f_74675_().equals(world))
        .map(info -> info.f_74676_())
        .findFirst()
        .orElse(Blocks.f_50016_.m_49966_());
  }

  public QingqiuBuildingPiece(
      StructureTemplateManager templates,
      ResourceLocation id,
      BlockPos cornerAtGroundLevel,
      Rotation rotation,
      BlockPos pivot) {
    // Uses the id's full string as the template name, which buildingName trims to its last path
    // segment.
    super(
        ModStructurePieces.QINGQIU_BUILDING.get(),
        0,
        templates,
        id,
        id.toString(),
        settings(rotation, pivot),
        cornerAtGroundLevel);
    this.rotation = rotation;
    this.pivot = pivot;
    // Both constructors replace the box with f_73383_.m_191961_(6), so a piece loaded from a tag
    // gets the same box as a newly created one.
    this.f_73383_ = f_73383_.m_191961_(6);
  }

  public QingqiuBuildingPiece(
      StructureTemplateManager templates, CompoundTag tag) {
    // The settings lambda reads Rot and Pivot from the tag itself because the fields cannot be
    // assigned before super returns; Rotation.valueOf throws if the stored name is not a Rotation
    // constant.
    super(
        ModStructurePieces.QINGQIU_BUILDING.get(),
        tag,
        templates,
        id ->
            settings(
                Rotation.valueOf(tag.m_128461_("Rot")),
                NbtUtils.m_129239_(tag.m_128469_("Pivot"))));
    this.rotation = Rotation.valueOf(tag.m_128461_("Rot"));
    this.pivot = NbtUtils.m_129239_(tag.m_128469_("Pivot"));
    this.settlement = tag.m_128469_("QingqiuSettlement").m_6426_();
    this.f_73383_ = f_73383_.m_191961_(6);
  }

  /**
   * Shared by both constructors so new and reloaded pieces place the template identically.
   */
  private static StructurePlaceSettings settings(Rotation rotation, BlockPos pivot) {
    return new StructurePlaceSettings()
        .m_74379_(rotation)
        .m_74385_(pivot)
        .m_74392_(true)
        .m_74402_(true);
  }

  @Override
  protected void m_183620_(
      StructurePieceSerializationContext context, CompoundTag tag) {
    super.m_183620_(context, tag);
    // Keys must match those read by the loading constructor.
    tag.m_128359_("Rot", rotation.name());
    tag.m_128365_("Pivot", NbtUtils.m_129224_(pivot));
    tag.m_128365_("QingqiuSettlement", settlement.m_6426_());
  }

  @Override
  protected void m_213704_(
      String marker, BlockPos pos, ServerLevelAccessor level, RandomSource random, BoundingBox box) {
    // Data markers are ignored.
  }

  /**
   * synchronized, so two calls on the same piece never overlap, which keeps the save and restore
   * of f_73383_ around template placement from interleaving.
   */
  @Override
  public synchronized void m_213694_(
      WorldGenLevel level,
      StructureManager structureManager,
      ChunkGenerator generator,
      RandomSource random,
      BoundingBox clip,
      ChunkPos chunk,
      BlockPos pivot) {
    // Clear plants above the floor level across the piece's footprint.
    for (int x = Math.max(clip.m_162395_(), f_73383_.m_162395_());
        x <= Math.min(clip.m_162399_(), f_73383_.m_162399_());
        x++) {
      for (int z = Math.max(clip.m_162398_(), f_73383_.m_162398_());
          z <= Math.min(clip.m_162401_(), f_73383_.m_162401_());
          z++) {
        // Starts one above the template's y, so the floor level is never cleared, and stops five
        // above the piece box top or at m_151558_() - 1, whichever is lower; x and z cover only
        // the overlap of clip and the piece box.
        for (int y = f_73658_.m_123342_() + 1;
            y <= Math.min(level.m_151558_() - 1, f_73383_.m_162400_() + 5);
            y++) {
          BlockPos cleared = new BlockPos(x, y, z);
          BlockState state = level.m_8055_(cleared);
          if (state.m_60713_(Blocks.f_271115_)
              || state.m_60713_(Blocks.f_271170_)
              || state.m_60713_(Blocks.f_271348_)
              || state.m_60713_(Blocks.f_50717_)
              || state.m_60713_(Blocks.f_50034_)
              || state.m_60713_(Blocks.f_50359_)
              || state.m_204336_(BlockTags.f_13041_)) {
            // The block entity is removed from the chunk before the block becomes air.
            if (state.m_155947_()) {
              level.m_46865_(cleared).m_8114_(cleared);
            }
            level.m_7731_(cleared, Blocks.f_50016_.m_49966_(), 2);
          }
        }
      }
    }

    // Extend support columns down from ground-level blocks until they reach a solid block.
    for (Block pierSurface : List.of(
        Blocks.f_50222_,
        Blocks.f_50387_,
        Blocks.f_50714_,
        Blocks.f_50283_,
        Blocks.f_50470_,
        Blocks.f_50609_)) {
      for (StructureTemplate.StructureBlockInfo info :
          f_73656_.m_74603_(
              f_73658_,
              f_73657_.m_74374_().m_74381_(clip),
              pierSurface)) {
        BlockPos surface = info.f_74675_();
        // Only template blocks exactly at the template's y that lie inside clip get a column, so
        // each column is built by the call whose clip holds its top.
        if (surface.m_123342_() != f_73658_.m_123342_() || !clip.m_71051_(surface)) continue;
        // Bridges get no support columns.
        if (!buildingName().equals("bridge")) {
          // Fills downward from one below the surface, at most 32 blocks and never below
          // m_141937_(), stopping at the first block passing m_60804_. Example: a surface at y 70
          // over ground at y 64 fills y 69 to 65. This runs before the template is placed.
          for (int y = surface.m_123342_() - 1;
              y >= Math.max(level.m_141937_(), surface.m_123342_() - 32);
              y--) {
            BlockPos support = new BlockPos(surface.m_123341_(), y, surface.m_123343_());
            BlockState below = level.m_8055_(support);
            if (below.m_60804_(level, support)) break;
            level.m_7731_(support, Blocks.f_50222_.m_49966_(), 2);
          }
        }
      }
    }

    // Restored in finally, so a change to f_73383_ during template placement, or an exception
    // there, leaves the piece with its grown box.
    BoundingBox buildingArea = this.f_73383_;
    try {
      super.m_213694_(level, structureManager, generator, random, clip, chunk, pivot);
      // Fill containers once the template has been placed.
      for (Block block : List.of(Blocks.f_50087_, Blocks.f_50325_, Blocks.f_50618_)) {
        for (BlockPos pos : blocks(block)) {
          if (clip.m_71051_(pos)
              && level.m_7702_(pos) instanceof RandomizableContainerBlockEntity chest) {
            // Seeding with m_7328_() XOR the packed position gives each container the same loot
            // seed whichever chunk call fills it.
            QingqiuContainerLoot.fill(chest, level.m_7328_() ^ pos.m_121878_());
          }
        }
      }
      // In the shrine, stack the spirit-vein core on top of an existing core at two fixed heights.
      if (buildingName().equals("shrine")) {
        // 15 is tried before 16, so a core placed at 15 lets 16 qualify in the same call; each
        // spot is filled only when it is air directly above a core.
        for (int y : new int[] {15, 16}) {
          BlockPos core = worldPosition(new BlockPos(15, y, 18));
          if (clip.m_71051_(core)
              && level.m_8055_(core).m_60795_()
              && level.m_8055_(core.m_7495_())
                  .m_60713_(ModBlocks.IMMORTAL_SPIRIT_VEIN_CORE.get())) {
            level.m_7731_(
                core,
                ModBlocks.IMMORTAL_SPIRIT_VEIN_CORE.get().m_49966_(),
                2);
          }
        }
      }
    } finally {
      this.f_73383_ = buildingArea;
    }
  }
}
