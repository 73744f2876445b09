/*
 * Answers natural spawn checks for the Xuan'gui by passing them to the shared waterside rules, and
 * exposes those rules' shore-band and nearby-water tests.
 */
package com.teldavo.cultivation.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.LevelAccessor;

/**
 * Natural spawn checks for Xuan'gui, delegating to the shared waterside spawn rules.
 */
public final class XuanGuiSpawnRules {
    private XuanGuiSpawnRules() {}

    /**
     * The entity type, spawn reason and random source are ignored; only the level and position
     * decide the result.
     */
    public static boolean check(EntityType<XuanGuiEntity> type, LevelAccessor level,
            MobSpawnType reason, BlockPos pos, RandomSource random) {
        return WatersideSpawnRules.check(level, pos);
    }

    public static boolean isWithinNaturalSpawnBand(int y, int seaLevel) {
        return WatersideSpawnRules.isInShoreSpawnBand(y, seaLevel);
    }

    public static boolean hasWaterWithin(LevelAccessor level, BlockPos center, int radius) {
        return WatersideSpawnRules.hasWaterWithin(level, center, radius);
    }
}
