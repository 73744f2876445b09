/*
 * Checks the spirit altar cast end to end. A 7 by 7 square of ground is laid one block below the
 * player's feet, and the player is aimed first upward and then downward. The preflight result, the
 * cast outcome, the altar's height and who it covers are then checked. A mob spawned 60 blocks
 * away must fall outside the altar's cover. The finally block puts back everything the test
 * changed: the ground, the mob, the altar, and the player's position, yaw and pitch.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.entity.SpiritAltarEntity;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The spirit altar is set on the ground the caster looks at, never in the air, and covers those near it. */
class SpiritAltarHandlerTest {
    @Test
    void theAltarStandsOnTheGroundLookedAtAndCoversOnlyThoseNearIt() {
        Launcher host = TestHost.get();
        Vec3 home = host.player.m_20182_();
        float yaw = host.player.m_146908_();
        float pitch = host.player.m_146909_();
        // The ground layer sits at y 69, so its top face is at 70, the height the player stands at
        // and the altar is expected to occupy.
        BlockPos center = new BlockPos(21_200, 69, 100);
        // The empty body makes an anonymous subclass, so a Mob can be built directly for the
        // coverage check.
        Mob far = new Mob(new EntityType<Mob>(), host.level) {
        };
        // At x 21260.5 the mob is 60 blocks along x from the square's centre at 21200.5, far
        // beyond the 7 by 7 ground.
        far.m_6034_(21_260.5, 70, 100.5);
        host.level.m_7967_(far);
        try {
            for (int dx = -3; dx <= 3; dx++) {
                for (int dz = -3; dz <= 3; dz++) {
                    host.level.m_7731_(center.m_7918_(dx, 0, dz), Blocks.f_50069_.m_49966_(), 3);
                }
            }
            // The player stands on the square's top at y 70, 2 blocks short of the centre along z
            // (98.5 against 100.5), so a downward look meets the laid ground.
            host.player.m_6034_(21_200.5, 70, 98.5);
            host.player.m_146922_(0.0F);
            host.player.m_146926_(-30.0F);
            // Pitch -30 aims above the horizon, so no ground is hit and preflight must report
            // invalid ground, after which the cast must fail as well.
            assertEquals(SpiritAltarHandler.FailureReason.INVALID_GROUND, SpiritAltarHandler.preflightPlayer(host.player),
                    "looking at the sky");
            assertFalse(SpiritAltarHandler.castPlayer(host.player).success());

            // Pitch 50 aims down at the square a little ahead of the player, the case that must
            // pass preflight and cast.
            host.player.m_146926_(50.0F);
            assertEquals(SpiritAltarHandler.FailureReason.SUCCESS, SpiritAltarHandler.preflightPlayer(host.player));
            assertTrue(SpiritAltarHandler.castPlayer(host.player).success());
            SpiritAltarEntity altar = SpiritAltarHandler.activeAltar(host.player);
            assertNotNull(altar);
            // Y 70 is one above the ground layer at 69, so the altar stands on top of the hit
            // block rather than inside it.
            assertEquals(70, altar.m_20183_().m_123342_(), "set on top of the ground");
            assertTrue(SpiritAltarHandler.covers(host.player));
            assertFalse(SpiritAltarHandler.covers(far));
        } finally {
            // This runs even when an assertion failed before the cast, so finish receives whatever
            // activeAltar returns at that point.
            SpiritAltarHandler.finish(SpiritAltarHandler.activeAltar(host.player), SpiritAltarEntity.ReleaseReason.TEST_CLEANUP);
            far.m_146870_();
            for (int dx = -3; dx <= 3; dx++) {
                for (int dz = -3; dz <= 3; dz++) {
                    // The same 7 by 7 square is rewritten with another block state, undoing the
                    // ground laid for the test.
                    host.level.m_7731_(center.m_7918_(dx, 0, dz), Blocks.f_50016_.m_49966_(), 3);
                }
            }
            host.player.m_6034_(home.f_82479_, home.f_82480_, home.f_82481_);
            host.player.m_146922_(yaw);
            host.player.m_146926_(pitch);
        }
    }
}
