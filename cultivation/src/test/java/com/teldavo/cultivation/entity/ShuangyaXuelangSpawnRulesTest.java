/*
 * Calls ShuangyaXuelangSpawnRules.check directly against a small set of prepared blocks. Separate
 * x positions hold a normal floor, a floor nineteen blocks lower, and a plank floor. A block is
 * then added two above the normal floor to take away head room, and one spot is checked with no
 * floor under it. The finally block clears every block the test placed, including the head-room
 * block.
 */
package com.teldavo.cultivation.entity;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** Where the frost-fang wolf may spawn naturally: on natural ground, with room to stand, not far below sea level. */
class ShuangyaXuelangSpawnRulesTest {
    @Test
    void theWolfSpawnsOnNaturalGroundWithRoomAndNotDeepUnderground() {
        Launcher host = TestHost.get();
        // Floors at 6600, 6602 and 6604 on x sit two apart, so each check reads only its own
        // column.
        BlockPos floor = new BlockPos(6600, 69, 460);
        BlockPos deep = new BlockPos(6602, 50, 460);
        BlockPos planks = new BlockPos(6604, 69, 460);
        RandomSource random = RandomSource.m_216335_(1L);
        try {
            host.level.m_7731_(floor, Blocks.f_50493_.m_49966_(), 2);
            host.level.m_7731_(deep, Blocks.f_50493_.m_49966_(), 2);
            host.level.m_7731_(planks, Blocks.f_50705_.m_49966_(), 2);
            // The entity type is passed as null; the rule is still expected to give an answer from
            // the blocks alone.
            assertTrue(ShuangyaXuelangSpawnRules.check(null, host.level, MobSpawnType.NATURAL, floor.m_7494_(), random));
            // The deep floor is at y 50, so the wolf would stand at 51, which is 19 below the y 70
            // spot used elsewhere.
            assertFalse(ShuangyaXuelangSpawnRules.check(null, host.level, MobSpawnType.NATURAL, deep.m_7494_(), random),
                    "more than four below sea level");
            assertFalse(ShuangyaXuelangSpawnRules.check(null, host.level, MobSpawnType.NATURAL, planks.m_7494_(), random),
                    "man-made floor");
            // The wolf stands one above the floor, so a block two above it fills the space where
            // its head would be.
            host.level.m_7731_(floor.m_6630_(2), Blocks.f_50493_.m_49966_(), 2);
            assertFalse(ShuangyaXuelangSpawnRules.check(null, host.level, MobSpawnType.NATURAL, floor.m_7494_(), random),
                    "no head room");
            // No block was placed under this position, so there is nothing to stand on.
            assertFalse(ShuangyaXuelangSpawnRules.check(null, host.level, MobSpawnType.NATURAL, new BlockPos(6606, 70, 460), random),
                    "nothing to stand on");
        } finally {
            host.level.m_7731_(floor, Blocks.f_50016_.m_49966_(), 2);
            host.level.m_7731_(floor.m_6630_(2), Blocks.f_50016_.m_49966_(), 2);
            host.level.m_7731_(deep, Blocks.f_50016_.m_49966_(), 2);
            host.level.m_7731_(planks, Blocks.f_50016_.m_49966_(), 2);
        }
    }
}
