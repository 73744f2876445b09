/*
 * Decides whether a wolf may spawn naturally at a position. The position must be no more than 4
 * blocks below sea level, it and the blocks from pos.m_7495_() and pos.m_7494_() must be resident,
 * the floor must match an allowed tag or block and be sturdy on top, neither position may hold the
 * f_13131_ fluid, and pos and the block from m_7494_ must have collision shapes satisfying
 * m_83281_. canSpawnOn applies the rules that need no level access.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.util.ChunkResidency;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class ShuangyaXuelangSpawnRules {
    private ShuangyaXuelangSpawnRules() {}

    /**
     * There is no upper limit: with sea level 63, any y of 59 or more passes.
     */
    public static boolean isWithinNaturalSpawnBand(int y, int seaLevel) {
        return y >= seaLevel - 4;
    }

    public static boolean isAllowedGround(BlockState ground) {
        return ground.m_204336_(BlockTags.f_144279_)
                || ground.m_204336_(BlockTags.f_144274_)
                || ground.m_204336_(BlockTags.f_13061_)
                || ground.m_60713_(Blocks.f_50069_)
                || ground.m_60713_(Blocks.f_50440_)
                || ground.m_60713_(Blocks.f_50493_);
    }

    /**
     * Sturdiness and water are passed in as booleans, so this rule can be evaluated without a
     * level.
     */
    public static boolean canSpawnOn(
            BlockState ground, boolean sturdy, boolean water, int y, int seaLevel) {
        return isWithinNaturalSpawnBand(y, seaLevel) && !water && sturdy && isAllowedGround(ground);
    }

    public static boolean check(
            EntityType<ShuangyaXuelangEntity> type,
            LevelAccessor level,
            MobSpawnType reason,
            BlockPos pos,
            RandomSource random) {
        // Residency is checked before any block or fluid reads at these positions.
        if (!isWithinNaturalSpawnBand(pos.m_123342_(), level.m_5736_())
                || !resident(level, pos)
                || !resident(level, pos.m_7495_())
                || !resident(level, pos.m_7494_())) {
            return false;
        }
        BlockPos floor = pos.m_7495_();
        BlockState ground = level.m_8055_(floor);
        if (!canSpawnOn(
                ground,
                ground.m_60783_(level, floor, Direction.UP),
                level.m_6425_(pos).m_205070_(FluidTags.f_13131_)
                        || level.m_6425_(floor).m_205070_(FluidTags.f_13131_),
                pos.m_123342_(),
                level.m_5736_())) {
            return false;
        }
        return level.m_8055_(pos).m_60812_(level, pos).m_83281_()
                && level.m_8055_(pos.m_7494_()).m_60812_(level, pos.m_7494_()).m_83281_();
    }

    /**
     * A ServerLevel goes through ChunkResidency; any other accessor falls back to m_46805_.
     */
    private static boolean resident(LevelAccessor level, BlockPos pos) {
        return level instanceof ServerLevel server ? ChunkResidency.isResident(server, pos) : level.m_46805_(pos);
    }
}
