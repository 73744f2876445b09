/*
 * Asks the game's spawn placement check whether a frost wolf may spawn naturally above one floor
 * block. The block is changed between the three calls, and the fixed-seed random source is reused
 * for all of them. The finally block resets the floor to air.
 */
package com.teldavo.cultivation.entity;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** The frost wolf spawns naturally on the overworld's base stone (deepslate, granite), not on planks. */
class ShuangyaXuelangNaturalSpawnTest {
    @Test
    void aNaturalSpawnTakesBaseStoneGroundAndRefusesPlanks() {
        Launcher host = TestHost.get();
        BlockPos floor = new BlockPos(114_500, 64, 10);
        // A fixed seed makes any random part of the check repeat the same way on every run.
        RandomSource random = RandomSource.m_216335_(1L);
        try {
            host.level.m_7731_(floor, Blocks.f_152550_.m_49966_(), 2);
            // The position checked is the one above the floor block, where the wolf would stand.
            assertTrue(SpawnPlacements.m_217074_(ModEntities.SHUANGYA_XUELANG.get(), host.level, MobSpawnType.NATURAL,
                    floor.m_7494_(), random), "deepslate is base stone");
            host.level.m_7731_(floor, Blocks.f_50122_.m_49966_(), 2);
            assertTrue(SpawnPlacements.m_217074_(ModEntities.SHUANGYA_XUELANG.get(), host.level, MobSpawnType.NATURAL,
                    floor.m_7494_(), random), "granite is base stone");
            host.level.m_7731_(floor, Blocks.f_50705_.m_49966_(), 2);
            assertFalse(SpawnPlacements.m_217074_(ModEntities.SHUANGYA_XUELANG.get(), host.level, MobSpawnType.NATURAL,
                    floor.m_7494_(), random), "planks are not its ground");
        } finally {
            host.level.m_7731_(floor, Blocks.f_50016_.m_49966_(), 2);
        }
    }
}
