/*
 * Decides whether a XuanGui may spawn at a position. The height must lie from 8 below to 4 above
 * sea level, m_45524_ at the position must exceed 8, and the block below must pass m_60783_ on its
 * upper face. The spawn block and the one above must have empty m_60812_ shapes, and a fluid
 * tagged FluidTags.f_13131_ must be within six blocks.
 */
package com.teldavo.cultivation.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

public final class XuanGuiSpawnRules {
   private XuanGuiSpawnRules() {
   }

   public static boolean check(
      EntityType<XuanGuiEntity> type,
      LevelAccessor level,
      MobSpawnType reason,
      BlockPos pos,
      RandomSource random
   ) {
      // The cheap height and m_45524_ checks run first so the block and fluid scans are skipped
      // for most rejected positions.
      if (!isWithinNaturalSpawnBand(pos.m_123342_(), level.m_5736_())
         || level.m_45524_(pos, 0) <= 8) {
         return false;
      }

      BlockPos groundPos = pos.m_7495_();
      BlockState ground = level.m_8055_(groundPos);
      if (!ground.m_60783_(level, groundPos, Direction.UP)) {
         return false;
      }

      if (!level.m_8055_(pos).m_60812_(level, pos).m_83281_()
         || !level.m_8055_(pos.m_7494_()).m_60812_(level, pos.m_7494_()).m_83281_()) {
         return false;
      }
      return hasWaterWithin(level, pos, 6);
   }

   /**
    * Inclusive band: with sea level 63, heights 55 through 67 pass.
    */
   public static boolean isWithinNaturalSpawnBand(int y, int seaLevel) {
      return y >= seaLevel - 8
         && y <= seaLevel + 4;
   }

   /**
    * The radius is clamped to 0..6 and columns are taken inside a circle, with a fixed vertical
    * span of two blocks either way. Radius 6 covers 113 columns, or 565 positions; radius 0 checks
    * only the five blocks of the center column.
    */
   public static boolean hasWaterWithin(LevelAccessor level, BlockPos center, int radius) {
      int checkedRadius = Mth.m_14045_(radius, 0, 6);
      int radiusSquared = checkedRadius * checkedRadius;
      BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
      for (int dy = -2; dy <= 2; dy++) {
         for (int dx = -checkedRadius; dx <= checkedRadius; dx++) {
            for (int dz = -checkedRadius; dz <= checkedRadius; dz++) {
               if (dx * dx + dz * dz > radiusSquared) {
                  continue;
               }
               cursor.m_122178_(center.m_123341_() + dx, center.m_123342_() + dy, center.m_123343_() + dz);
               // Positions failing m_46805_ are skipped before their fluid is read, and the first
               // match ends the scan.
               if (level.m_46805_(cursor) && level.m_6425_(cursor).m_205070_(FluidTags.f_13131_)) {
                  return true;
               }
            }
         }
      }
      return false;
   }
}
