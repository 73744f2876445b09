/*
 * Calls ThunderBlinkHandler.castPlayer directly, aiming along +x. The first cast is in the open:
 * it must travel exactly MAX_DISTANCE with reason MAX_RANGE, and a repeat cast must be refused
 * with ACTIVE while the first effect lives. The second cast heads toward f_50069_ blocks placed at
 * wall and wall.m_7494_; it must report SOLID_BLOCK and leave the player's box clear of the wall.
 * Both block states, the position and the angles are saved first and written back in finally.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** Thunder Blink carries the caster up to 16 blocks along the aim, stopping short of a wall. */
class ThunderBlinkHandlerTest {
    @Test
    void theBlinkGoesItsFullRangeInTheOpenStopsBeforeAWallAndCannotOverlapItself() {
        Launcher host = TestHost.get();
        Vec3 savedPos = host.player.m_20182_();
        float yaw = host.player.m_146908_();
        float pitch = host.player.m_146909_();
        // The wall block's near face is at x 4106, 9.5 blocks ahead of the second start at 4096.5.
        // That is inside range, so the wall decides the stop, not the range.
        BlockPos wall = new BlockPos(4106, 81, 90);
        BlockState savedWall = host.level.m_8055_(wall);
        BlockState savedWallUp = host.level.m_8055_(wall.m_7494_());
        ThunderBlinkHandler.CastResult open = null;
        ThunderBlinkHandler.CastResult walled = null;
        try {
            host.player.m_7678_(4080.5D, 80.0D, 90.5D, -90.0F, 0.0F);
            open = ThunderBlinkHandler.castPlayer(host.player, new Vec3(1.0D, 0.0D, 0.0D));
            assertTrue(open.success());
            assertEquals(ThunderBlinkHandler.DestinationStopReason.MAX_RANGE, open.stopReason());
            // Comparing only the x change is enough because the direction (1, 0, 0) has no y or z
            // part.
            assertEquals(ThunderBlinkHandler.MAX_DISTANCE, open.end().f_82479_ - open.start().f_82479_, 1.0E-3D);
            assertEquals(open.end().f_82479_, host.player.m_20185_(), 1.0E-3D);
            assertEquals(ThunderBlinkHandler.FailureReason.ACTIVE,
                    ThunderBlinkHandler.castPlayer(host.player, new Vec3(1.0D, 0.0D, 0.0D)).reason());
            // Discarding the first effect with m_146870_ lifts the ACTIVE refusal before the
            // walled cast.
            open.effect().m_146870_();
            host.tick(1);

            host.level.m_7731_(wall, Blocks.f_50069_.m_49966_(), 3);
            host.level.m_7731_(wall.m_7494_(), Blocks.f_50069_.m_49966_(), 3);
            host.player.m_7678_(4096.5D, 81.0D, 90.5D, -90.0F, 0.0F);
            walled = ThunderBlinkHandler.castPlayer(host.player, new Vec3(1.0D, 0.0D, 0.0D));
            assertTrue(walled.success());
            assertEquals(ThunderBlinkHandler.DestinationStopReason.SOLID_BLOCK, walled.stopReason());
            assertTrue(host.player.m_20185_() < wall.m_123341_(), "the caster stops in front of the wall");
            // The box check catches a stop whose box overlaps the block even though the player's x
            // is below the wall's x.
            assertFalse(host.player.m_20191_().m_82381_(new net.minecraft.world.phys.AABB(wall)));
        } finally {
            // Effects are discarded here too, because an assertion failing before the explicit
            // discard would leave them alive.
            for (ThunderBlinkHandler.CastResult result : new ThunderBlinkHandler.CastResult[] {open, walled}) {
                if (result != null && result.effect() != null) {
                    result.effect().m_146870_();
                }
            }
            host.level.m_7731_(wall, savedWall, 3);
            host.level.m_7731_(wall.m_7494_(), savedWallUp, 3);
            host.player.m_7678_(savedPos.f_82479_, savedPos.f_82480_, savedPos.f_82481_, yaw, pitch);
            host.tick(1);
        }
    }
}
