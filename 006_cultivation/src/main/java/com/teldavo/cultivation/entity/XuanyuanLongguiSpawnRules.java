/*
 * Decides whether this turtle may spawn at a position. A one-in-three random roll runs first, and
 * only a passing roll reaches the waterside position test in WatersideSpawnRules. check ignores
 * the entity type and spawn reason. The remaining methods pass straight through to
 * WatersideSpawnRules.
 */
package com.teldavo.cultivation.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.LevelAccessor;

/**
 * 玄轅靈龜出生規則：先做一次 1/3 擲骰，
 * 合格後沿用 {@link WatersideSpawnRules}「水面 / 水岸」判定。
 */
public final class XuanyuanLongguiSpawnRules {
    /** 生成機率分母（1/3）。 */
    public static final int SPAWN_CHANCE_DENOMINATOR = 3;

    private XuanyuanLongguiSpawnRules() {
    }

    public static boolean passesChanceGate(RandomSource random) {
        // A null random fails the gate. Otherwise this draws an integer below the denominator, and
        // only a zero passes: with 3, one of the values 0, 1 and 2.
        return random != null && random.m_188503_(SPAWN_CHANCE_DENOMINATOR) == 0;
    }

    /**
     * 完整生成判定：1/3 機率擲骰，再交由水邊規則判定位置。
     */
    public static boolean check(EntityType<XuanyuanLongguiEntity> type,
                                LevelAccessor level,
                                MobSpawnType reason,
                                BlockPos pos,
                                RandomSource random) {
        // Short-circuit order means the level is queried only after the roll passes.
        return passesChanceGate(random) && WatersideSpawnRules.check(level, pos);
    }

    public static boolean isWaterSpawn(LevelAccessor level, BlockPos pos) {
        return WatersideSpawnRules.isWaterSpawn(level, pos);
    }

    public static boolean isShoreSpawn(LevelAccessor level, BlockPos pos) {
        return WatersideSpawnRules.isShoreSpawn(level, pos);
    }

    /** 駐留判定，交由水邊規則處理。 */
    public static boolean resident(LevelAccessor level, BlockPos pos) {
        return WatersideSpawnRules.resident(level, pos);
    }
}
