package com.teldavo.cultivation.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Where the moss-backed Taibei Linghe spawns naturally: on sturdy wetland ground (the damp footing
 * of its moss bonus, TaibeiLingheEntity.isMossTerrain, and the root block f_220833_), on a dry
 * cell, between four blocks below and twenty blocks above sea level. Spawns that are not natural
 * or world generation (eggs, commands, summons) are not limited.
 */
public final class TaibeiLingheSpawnRules {
    public static final int BAND_BELOW_SEA = 4;
    public static final int BAND_ABOVE_SEA = 20;

    private TaibeiLingheSpawnRules() {
    }

    /** Inclusive band sea-4 .. sea+20. */
    public static boolean isWithinNaturalSpawnBand(int y, int seaLevel) {
        return y >= seaLevel - BAND_BELOW_SEA && y <= seaLevel + BAND_ABOVE_SEA;
    }

    /** Whether the block is wetland ground: damp footing (TaibeiLingheEntity.isMossTerrain) or the root block. */
    public static boolean isAllowedGround(BlockState ground) {
        return ground != null && (TaibeiLingheEntity.isMossTerrain(ground) || ground.m_60713_(Blocks.f_220833_));
    }

    /** Ground allowed and sturdy, no water at the spawn cell, spawn height within the band. */
    public static boolean canSpawnOn(BlockState ground, boolean sturdy, boolean water, int y, int seaLevel) {
        return sturdy && !water && isAllowedGround(ground) && isWithinNaturalSpawnBand(y, seaLevel);
    }

    /** The entity type's spawn predicate. */
    public static boolean check(EntityType<?> type, LevelAccessor level, MobSpawnType reason, BlockPos pos,
                                RandomSource random) {
        if (reason != MobSpawnType.NATURAL && reason != MobSpawnType.CHUNK_GENERATION) return true;
        BlockPos below = pos.m_7495_();
        BlockState ground = level.m_8055_(below);
        boolean sturdy = ground.m_60783_(level, below, Direction.UP);
        boolean water = !level.m_6425_(pos).m_76178_();
        return canSpawnOn(ground, sturdy, water, pos.m_123342_(), level.m_5736_());
    }
}
