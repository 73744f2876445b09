/*
 * Searches the feature's chunk for a high column with a steep drop on one side and puts one water
 * source into that cliff face just below the top. Candidate columns are tried in a shuffled order.
 * Each horizontal direction is tested for a shelf and a deeper valley. canPlace requires natural
 * ground at the spot, below it, behind it and at both sides, plus an open face outward. The first
 * success ends the call, so at most one spring is placed.
 */
package com.teldavo.cultivation.worldgen.qingqiu;

import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraft.world.level.material.Fluids;

/** Places a water source in a cliff face above a steep drop. */
public final class QingqiuCliffSpringFeature extends Feature<NoneFeatureConfiguration> {
  public QingqiuCliffSpringFeature(Codec<NoneFeatureConfiguration> codec) {
    super(codec);
  }

  @Override
  public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> context) {
    WorldGenLevel level = context.m_159774_();
    int originX = context.m_159777_().m_123341_() & ~15;
    int originZ = context.m_159777_().m_123343_() & ~15;
    int start = context.m_225041_().m_188503_(64);
    for (int attempt = 0; attempt < 64; attempt++) {
      // 37 shares no factor with 64, so the 64 attempts visit every slot once, in an order set by
      // the random start; start 5 gives 5, 42, 15 and so on.
      int slot = (start + attempt * 37) % 64;
      // Slots form an 8 by 8 grid at chunk offsets 4 to 11, so probes up to 4 blocks out stay
      // within offsets 0 to 15 of the same chunk.
      int x = originX + 4 + slot % 8;
      int z = originZ + 4 + slot / 8;
      int sourceY = level.m_6924_(Heightmap.Types.OCEAN_FLOOR_WG, x, z);
      if (sourceY < level.m_5736_() + 10) continue;

      for (Direction outward : Direction.Plane.HORIZONTAL) {
        int shelfY = level.m_6924_(Heightmap.Types.OCEAN_FLOOR_WG, x + outward.m_122429_(), z + outward.m_122431_());
        int valleyY = level.m_6924_(Heightmap.Types.OCEAN_FLOOR_WG, x + outward.m_122429_() * 4, z + outward.m_122431_() * 4);
        // Needs ground one block out at least 2 lower and four blocks out at least 8 lower.
        // Example: sourceY 80, shelfY 77 and valleyY 70 pass, and the loop then tries y 79 and 78.
        if (sourceY - shelfY < 2 || sourceY - valleyY < 8) continue;

        for (int y = sourceY - 1; y >= Math.max(shelfY + 1, sourceY - 4); y--) {
          BlockPos origin = new BlockPos(x, y, z);
          if (canPlace(level, origin, outward)) {
            level.m_7731_(origin, Blocks.f_49990_.m_49966_(), 2);
            // Schedules a fluid tick one tick later so the new source starts to flow.
            level.m_186469_(origin, Fluids.f_76193_, 1);
            return true;
          }
        }
      }
    }
    return false;
  }

  private static boolean canPlace(WorldGenLevel level, BlockPos origin, Direction outward) {
    if (!naturalGround(level, origin) || !naturalGround(level, origin.m_7495_())
        || !naturalGround(level, origin.m_121945_(outward.m_122424_()))
        || !naturalGround(level, origin.m_121945_(outward.m_122427_()))
        || !naturalGround(level, origin.m_121945_(outward.m_122428_()))) return false;

    // The face must pass m_46859_ with nothing above it by the WORLD_SURFACE_WG heightmap, and the
    // block under the face must also pass m_46859_, so the water falls instead of pooling at the
    // face.
    BlockPos face = origin.m_121945_(outward);
    if (!level.m_46859_(face)
        || level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, face.m_123341_(), face.m_123343_()) > face.m_123342_())
      return false;

    return level.m_46859_(face.m_7495_());
  }

  private static boolean naturalGround(WorldGenLevel level, BlockPos pos) {
    BlockState state = level.m_8055_(pos);
    // Either of two block tags counts; origin itself must match too, so the source always replaces
    // a ground block.
    return state.m_204336_(BlockTags.f_13061_) || state.m_204336_(BlockTags.f_144274_);
  }
}
