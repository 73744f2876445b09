/*
 * Checks SpawnPlacements for the mod's beasts at spots around x 50000 in the shared level. The
 * xuan gui is refused on a bare floor block, accepted once water is placed four blocks away, and
 * registered as on-ground with the no-leaves motion-blocking heightmap, while the jiaoren is
 * in-water. Every listed beast is refused in mid-air under a roof, and the baishe is refused in
 * another dimension. Placed blocks go back to air in finally blocks with flags 2.
 */
package com.teldavo.cultivation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.entity.XuanGuiEntity;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

/** The start's common setup makes each beast's own spawn rule the one natural spawning asks (SpawnPlacements). */
class TeldavoCultivationModTest {
    @Test
    void xuanGuiSpawnsOnTheGroundOfAShoreByItsOwnRule() {
        Launcher host = TestHost.get();
        EntityType<XuanGuiEntity> type = ModEntities.XUAN_GUI.get();
        BlockPos floor = new BlockPos(50010, 64, 10);
        BlockPos water = floor.m_7918_(4, 1, 0);
        // A seeded random keeps any chance roll the rules make the same on every run.
        RandomSource random = RandomSource.m_216335_(1L);
        try {
            host.level.m_7731_(floor, Blocks.f_50069_.m_49966_(), 2);
            // The spawn is asked for the block above the floor; with no water within six blocks,
            // the rule refuses.
            assertFalse(SpawnPlacements.m_217074_(type, host.level, MobSpawnType.NATURAL, floor.m_7494_(), random),
                    "no water within six blocks");
            // Water four blocks along x and one up lies inside the six-block reach the message
            // names, so the answer turns to yes.
            host.level.m_7731_(water, Blocks.f_49990_.m_49966_(), 2);
            assertTrue(SpawnPlacements.m_217074_(type, host.level, MobSpawnType.NATURAL, floor.m_7494_(), random));
            assertEquals(SpawnPlacements.Type.ON_GROUND, SpawnPlacements.m_21752_(type));
            assertEquals(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, SpawnPlacements.m_21765_(type));
            assertEquals(SpawnPlacements.Type.IN_WATER, SpawnPlacements.m_21752_(ModEntities.JIAOREN.get()));
        } finally {
            host.level.m_7731_(floor, Blocks.f_50016_.m_49966_(), 2);
            host.level.m_7731_(water, Blocks.f_50016_.m_49966_(), 2);
        }
    }

    @Test
    void everyBeastRefusesANaturalSpawnItsOwnRuleForbids() {
        Launcher host = TestHost.get();
        // In mid-air under a roof: no ground, no water, no open sky. Each rule refuses it whatever its chance roll.
        BlockPos roof = new BlockPos(50030, 75, 10);
        // Five blocks below the roof, the spot has no ground under it and no open sky above.
        BlockPos at = roof.m_6625_(5);
        RandomSource random = RandomSource.m_216335_(1L);
        try {
            host.level.m_7731_(roof, Blocks.f_50069_.m_49966_(), 2);
            for (EntityType<?> type : List.of(ModEntities.XUAN_GUI.get(), ModEntities.SHUANGYA_XUELANG.get(),
                    ModEntities.TAIBEI_LINGHE.get(), ModEntities.XUANTING_SUANNI.get(), ModEntities.JINYU_XUANHUANG.get(),
                    ModEntities.QINGXIAO_YULIN.get(), ModEntities.XUANYUAN_LONGGUI.get(), ModEntities.JIAOREN.get())) {
                assertFalse(SpawnPlacements.m_217074_(type, host.level, MobSpawnType.NATURAL, at, random),
                        String.valueOf(ForgeRegistries.ENTITY_TYPES.getKey(type)));
            }
            // The same spot in a different level is refused on dimension alone, as the message
            // states.
            assertFalse(SpawnPlacements.m_217074_(ModEntities.BAISHE.get(), host.server.m_129880_(Level.f_46429_),
                    MobSpawnType.NATURAL, at, random), "the Baishe spawns only in the overworld and Lingjie");
        } finally {
            host.level.m_7731_(roof, Blocks.f_50016_.m_49966_(), 2);
        }
    }
}
