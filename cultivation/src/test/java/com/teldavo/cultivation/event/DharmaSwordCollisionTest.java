/*
 * Checks the dharma sword's terrain helpers against the live level. safeMotionEnd clips a path at
 * the build limit and refuses motion that starts above it. canCarve allows stone but not bedrock,
 * the owner's own spot or the build-limit row, and firstUnbreakable follows a ray through carvable
 * blocks to the first block that cannot be carved. The two placed blocks are put back from their
 * saved states in the finally block.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The dharma sword's terrain rules: it stays in the world, carves what spells may break and stops at what they may not. */
class DharmaSwordCollisionTest {
    @Test
    void theSwordStaysUnderTheBuildLimitCarvesStoneButNotBedrockOrItsOwnersRoom() {
        Launcher host = TestHost.get();
        // Keeps the chunks from the owner's position to the ray's far end loaded.
        TestHost.keepLoaded(host.level, new BlockPos(19_100, 80, 100), new BlockPos(19_118, 80, 100));
        // The owner is only positioned, never added to the level, and that is enough for the
        // checks below.
        WanderingCultivatorEntity owner = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        owner.m_6034_(19_100.5, 80, 100.5);
        double top = host.level.m_151558_();
        // A path from 20 below to 30 above the limit ends 0.01 under it; for a limit of 320 the
        // end y is 319.99.
        Vec3 end = DharmaSwordCollision.safeMotionEnd(host.level, new Vec3(19_110.5, top - 20, 100.5), new Vec3(19_110.5, top + 30, 100.5));
        assertEquals(top - 0.01, end.f_82480_, 1e-9, "the flight is cut at the build limit");
        Vec3 outside = new Vec3(19_110.5, top + 5, 100.5);
        // A start above the limit comes back unchanged, even for a sideways move.
        assertEquals(outside, DharmaSwordCollision.safeMotionEnd(host.level, outside, outside.m_82520_(5, 0, 0)), "no motion from outside the world");

        BlockPos stone = new BlockPos(19_110, 80, 100);
        BlockPos bedrock = new BlockPos(19_113, 80, 100);
        BlockState[] saved = {host.level.m_8055_(stone), host.level.m_8055_(bedrock)};
        try {
            host.level.m_7731_(stone, Blocks.f_50069_.m_49966_(), 3);
            host.level.m_7731_(bedrock, Blocks.f_50752_.m_49966_(), 3);
            assertTrue(DharmaSwordCollision.canCarve(host.level, owner, stone));
            assertFalse(DharmaSwordCollision.canCarve(host.level, owner, bedrock));
            // Block 19101 is one block from the owner at 19100.5, close enough to count as the
            // owner's room, so it is refused although nothing was placed there.
            assertFalse(DharmaSwordCollision.canCarve(host.level, owner, new BlockPos(19_101, 80, 100)), "the owner's own room is spared");
            // The row at the build limit itself cannot be carved either.
            assertFalse(DharmaSwordCollision.canCarve(host.level, owner, new BlockPos(19_110, (int) top, 100)));

            // The ray from x 19105.5 to 19118.5 meets the stone at 19110 before the bedrock at
            // 19113, so a bedrock hit shows that carvable blocks do not stop it.
            BlockHitResult hit = DharmaSwordCollision.firstUnbreakable(host.level, owner, owner,
                    new Vec3(19_105.5, 80.5, 100.5), new Vec3(19_118.5, 80.5, 100.5));
            assertEquals(HitResult.Type.BLOCK, hit.m_6662_());
            assertEquals(bedrock, hit.m_82425_(), "the ray passes the stone and stops at the bedrock");
        } finally {
            host.level.m_7731_(stone, saved[0], 3);
            host.level.m_7731_(bedrock, saved[1], 3);
        }
    }
}
