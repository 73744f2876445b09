/*
 * Chooses where a floating sect spawns above a chunk's minimum corner and returns a stub that
 * builds its pieces. A seeded SkySectPlan is tried first. It is checked against placement rules
 * using horizontal bounds only, lifted clear of the sampled terrain, translated to that height,
 * and then turned into island and bridge pieces. When the plan is not modern, a single
 * FloatingSectPiece is placed instead, at a height taken from a 17×17 grid of terrain samples.
 * Both branches return empty when the sect would overlap a protected area or another sect, or
 * would come within 8 blocks of the build limit.
 */
package com.teldavo.cultivation.worldgen.floating;

import com.mojang.serialization.Codec;
import com.teldavo.cultivation.registry.ModStructures;
import com.teldavo.cultivation.worldgen.SectPlacementPolicy;
import com.teldavo.cultivation.worldgen.SectSettlementFeature;
import com.teldavo.cultivation.worldgen.WorldgenHeights;
import com.teldavo.cultivation.worldgen.WorldgenPlanner;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

public final class FloatingSectStructure extends Structure {
  /**
   * Builds the codec from the structure settings alone, so this structure serializes no fields of
   * its own.
   */
  public static final Codec<FloatingSectStructure> CODEC = m_226607_(FloatingSectStructure::new);

  public FloatingSectStructure(StructureSettings settings) {
    super(settings);
  }

  @Override
  protected Optional<GenerationStub> m_214086_(GenerationContext context) {
    int x = context.f_226628_().m_151390_();
    int z = context.f_226628_().m_151393_();
    long layoutSeed = context.f_226626_().m_188505_();
    // The plan's layout comes only from this random long, so the same generation random always
    // yields the same layout.
    CompoundTag modernPlan = SkySectPlan.create(layoutSeed);
    if (SkySectPlan.modern(modernPlan)) {
      // The plan is still in local coordinates here, so orElseThrow assumes the plan lists at
      // least one island.
      BoundingBox coarse = BoundingBox.m_162388_(SkySectPlan.islands(modernPlan).stream()
          .map(SkyIslandKind::bounds).toList()).orElseThrow();
      List<BlockPos> axis = SkyBridgePiece.points(modernPlan);
      for (BlockPos pos : axis) {
        coarse.m_162371_(pos);
      }
      // Only x and z are shifted to the chunk corner, so this first placement check is horizontal,
      // made before any height is known.
      coarse.m_162367_(x, 0, z);
      if (!allowed(context, coarse)) {
        return Optional.empty();
      }
      int floor = context.f_226629_().m_141937_();
      int topRel = 0;
      int bottomRel = 0;
      // One height sample per 16 blocks of every island and of the bridge path.
      LongArrayList samples = new LongArrayList();
      for (CompoundTag island : SkySectPlan.islands(modernPlan)) {
        BoundingBox bounds = SkyIslandKind.bounds(island);
        // The loop runs 15 past the far edge and each coordinate is clamped to that edge, so the
        // far edge is always sampled; with minX 0 and maxX 20 the samples fall at 0, 16 and 20.
        for (int sx = bounds.m_162395_(); sx <= bounds.m_162399_() + 15; sx += 16) {
          for (int sz = bounds.m_162398_(); sz <= bounds.m_162401_() + 15; sz += 16) {
            samples.add(WorldgenPlanner.column(x + Math.min(sx, bounds.m_162399_()),
                z + Math.min(sz, bounds.m_162401_())));
          }
        }
      }
      for (int i = 0; i < axis.size(); i += 16) {
        samples.add(WorldgenPlanner.column(x + axis.get(i).m_123341_(), z + axis.get(i).m_123343_()));
      }
      // All columns are warmed in one batch, and the loops below query the same columns again.
      WorldgenPlanner.warmHeights(context.f_226622_(), context.f_226624_(), context.f_226629_(), samples.toLongArray(), Heightmap.Types.WORLD_SURFACE_WG);
      for (CompoundTag island : SkySectPlan.islands(modernPlan)) {
        BoundingBox bounds = SkyIslandKind.bounds(island);
        // topRel becomes the lowest island bottom relative to the plan origin and bottomRel the
        // highest island top; both start at 0, so the origin itself always lies within the range.
        topRel = Math.min(topRel, bounds.m_162396_());
        bottomRel = Math.max(bottomRel, bounds.m_162400_());
        for (int sx = bounds.m_162395_(); sx <= bounds.m_162399_() + 15; sx += 16) {
          for (int sz = bounds.m_162398_(); sz <= bounds.m_162401_() + 15; sz += 16) {
            floor = Math.max(floor, WorldgenHeights.firstOccupiedHeight(context.f_226622_(),
                x + Math.min(sx, bounds.m_162399_()), z + Math.min(sz, bounds.m_162401_()), Heightmap.Types.WORLD_SURFACE_WG,
                context.f_226629_(), context.f_226624_()));
          }
        }
      }
      for (int i = 0; i < axis.size(); i += 16) {
        BlockPos pos = axis.get(i);
        floor = Math.max(floor, WorldgenHeights.firstOccupiedHeight(context.f_226622_(),
            x + pos.m_123341_(), z + pos.m_123343_(), Heightmap.Types.WORLD_SURFACE_WG,
            context.f_226629_(), context.f_226624_()));
      }
      // Keep the lowest island at least 48 blocks above the highest sampled terrain.
      int anchor = Math.max(200, floor + 48 - topRel) + context.f_226626_().m_188503_(9);
      // The anchor is never below 200 and adds 0 to 8 blocks of jitter; the sect is rejected when
      // its highest point would reach within 8 blocks of the maximum build height.
      if (anchor + bottomRel >= context.f_226629_().m_151558_() - 8) {
        return Optional.empty();
      }
      // The plan is translated before the builder lambda captures it, so every piece built later
      // reads world coordinates.
      SkySectPlan.translate(modernPlan, new BlockPos(x, anchor, z));
      return Optional.of(new Structure.GenerationStub(new BlockPos(x, anchor, z), builder -> {
        for (CompoundTag island : SkySectPlan.islands(modernPlan)) {
          // The DANGONG island is built as a FloatingSectPiece over the whole plan, and every
          // other island as its own SkyIslandPiece.
          if (SkyIslandKind.kind(island) == SkyIslandKind.DANGONG) {
            builder.m_142679_(new FloatingSectPiece(context.f_226625_(), modernPlan, true));
          } else {
            builder.m_142679_(new SkyIslandPiece(context.f_226625_(), island, modernPlan));
          }
        }
        if (modernPlan.m_128471_("Bridges")) {
          builder.m_142679_(new SkyBridgePiece(modernPlan, true));
        }
      }));
    }
    // Fallback layout: terrain is sampled every 8 blocks over ±64 around the chunk corner, and
    // floor tracks the highest occupied height found.
    int minY = context.f_226629_().m_141937_();
    LongArrayList samples = new LongArrayList();
    for (int dx = -64; dx <= 64; dx += 8) {
      for (int dz = -64; dz <= 64; dz += 8) {
        samples.add(WorldgenPlanner.column(x + dx, z + dz));
      }
    }
    WorldgenPlanner.warmHeights(context.f_226622_(), context.f_226624_(), context.f_226629_(), samples.toLongArray(), Heightmap.Types.WORLD_SURFACE_WG);
    for (int dx = -64; dx <= 64; dx += 8) {
      for (int dz = -64; dz <= 64; dz += 8) {
        minY = Math.max(minY, WorldgenHeights.firstOccupiedHeight(context.f_226622_(), x + dx, z + dz,
            Heightmap.Types.WORLD_SURFACE_WG, context.f_226629_(), context.f_226624_()));
      }
    }
    // y starts at least 48 above that terrain and at 144 or higher, plus 0 to 16 blocks of jitter;
    // the check then leaves 72 blocks of room above y.
    int y = Math.max(144, minY + 48) + context.f_226626_().m_188503_(17);
    if (y + 72 >= context.f_226629_().m_151558_() - 8) {
      return Optional.empty();
    }
    // The piece origin sits 52 blocks west and 44 blocks north of the chunk corner, and the check
    // runs on the piece's own rotated bounding box.
    BlockPos start = new BlockPos(x - 52, y, z - 44);
    Rotation rotation = Rotation.m_221990_(context.f_226626_());
    long modelSeed = context.f_226626_().m_188505_();
    FloatingSectPiece piece = new FloatingSectPiece(context.f_226625_(), start, rotation, modelSeed);
    if (!allowed(context, piece.m_73547_())) {
      return Optional.empty();
    }
    // The stub is reported 48 blocks above the piece origin.
    return Optional.of(new Structure.GenerationStub(new BlockPos(x, y + 48, z), builder -> builder.m_142679_(piece)));
  }

  /**
   * A site is rejected when SectPlacementPolicy.overlapsQingqiu finds overlap using the
   * generator's biome source and the random state's sampler, or when
   * SectSettlementFeature.resolvedSectOverlaps reports an overlap for these bounds with 128
   * passed.
   */
  private static boolean allowed(Structure.GenerationContext context, BoundingBox bounds) {
    return !SectPlacementPolicy.overlapsQingqiu(context.f_226622_().m_62218_(),
        context.f_226624_().m_224579_(), bounds)
        && !SectSettlementFeature.resolvedSectOverlaps(context, bounds, 128);
  }

  @Override
  public StructureType<?> m_213658_() {
    return ModStructures.FLOATING_SECT.get();
  }
}
