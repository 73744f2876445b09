/*
 * Decides whether a QingxiaoYulinEntity may spawn at a position: first a random roll, then a
 * terrain probe. The five-argument check binds that probe to terrainAllows for the given level and
 * position, while the six-argument form accepts any probe.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.util.ChunkResidency;

import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

public final class QingxiaoYulinSpawnRules {
    private QingxiaoYulinSpawnRules() {
    }

    public static boolean check(
            EntityType<QingxiaoYulinEntity> type,
            LevelAccessor level,
            MobSpawnType reason,
            BlockPos pos,
            RandomSource random
    ) {
        return check(type, level, reason, pos, random, () -> terrainAllows(level, pos));
    }

    public static boolean check(
            EntityType<QingxiaoYulinEntity> type,
            LevelAccessor level,
            MobSpawnType reason,
            BlockPos pos,
            RandomSource random,
            BooleanSupplier terrainProbe
    ) {
        if (random == null || terrainProbe == null) {
            return false;
        }
        // The roll is an integer from 0 to 4 judged by YulinMotionRules. The probe is evaluated
        // only when the roll passes, so failed rolls read no blocks.
        if (!YulinMotionRules.passesSpawnChance(random.m_188503_(5))) {
            return false;
        }
        return terrainProbe.getAsBoolean();
    }

    public static boolean terrainAllows(LevelAccessor level, BlockPos pos) {
        if (level == null || pos == null) {
            return false;
        }
        BlockPos floor = pos.m_7495_();
        BlockPos head = pos.m_7494_();
        // Residency of the feet, floor and head positions is checked before any block or fluid is
        // read at them.
        if (!resident(level, pos) || !resident(level, floor) || !resident(level, head)) {
            return false;
        }
        BlockState ground = level.m_8055_(floor);
        boolean solidBelow = ground.m_60783_(level, floor, Direction.UP);
        boolean feetInFluid = !level.m_6425_(pos).m_76178_() || !level.m_6425_(floor).m_76178_();
        boolean headroomClear = level.m_8055_(pos).m_60812_(level, pos).m_83281_()
                && level.m_8055_(head).m_60812_(level, head).m_83281_();
        // The three terrain facts and the value of m_46803_ at the feet are all passed to
        // YulinMotionRules, which makes the final decision.
        return YulinMotionRules.spawnAllowed(solidBelow, feetInFluid, headroomClear, level.m_46803_(pos));
    }

    public static boolean resident(LevelAccessor level, BlockPos pos) {
        // A ServerLevel is checked with ChunkResidency; any other accessor falls back to its own
        // m_46805_.
        return level instanceof ServerLevel server ? ChunkResidency.isResident(server, pos) : level.m_46805_(pos);
    }
}
