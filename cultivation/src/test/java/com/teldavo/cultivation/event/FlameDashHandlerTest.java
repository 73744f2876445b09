/*
 * Casts Flame Dash straight through the handler, facing positive X. The test checks that a second
 * cast during the dash returns ALREADY_DASHING. One tick must leave the player short of
 * MAX_DISTANCE, and twenty ticks in all must bring it exactly MAX_DISTANCE ahead. Position and
 * look are restored afterwards, and any dash entity the cast made is discarded.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import host.Launcher;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** Flame Dash carries the caster twelve blocks forward over the following ticks; one dash at a time. */
class FlameDashHandlerTest {
    @Test
    void theDashCarriesTheCasterForwardOverTheNextTicksAndCannotBeRecastMidDash() {
        Launcher host = TestHost.get();
        Vec3 savedPos = host.player.m_20182_();
        float yaw = host.player.m_146908_();
        float pitch = host.player.m_146909_();
        FlameDashHandler.CastResult dash = null;
        try {
            host.player.m_7678_(4320.5D, 70.0D, 310.5D, -90.0F, 0.0F);
            // The direction is passed in as a vector rather than read from the look.
            dash = FlameDashHandler.cast(host.player, new Vec3(1.0D, 0.0D, 0.0D));
            assertTrue(dash.success());
            assertEquals(FlameDashHandler.StopReason.ALREADY_DASHING,
                    FlameDashHandler.cast(host.player, new Vec3(1.0D, 0.0D, 0.0D)).stopReason());
            host.tick(1);
            assertTrue(host.player.m_20185_() < 4320.5D + FlameDashHandler.MAX_DISTANCE, "the dash takes more than one tick");
            host.tick(19);
            // After 1 + 19 = 20 ticks the player must stand at 4320.5 + MAX_DISTANCE on X, within
            // 0.001.
            assertEquals(4320.5D + FlameDashHandler.MAX_DISTANCE, host.player.m_20185_(), 1.0E-3D);
        } finally {
            if (dash != null && dash.dash() != null) {
                dash.dash().m_146870_();
            }
            host.player.m_7678_(savedPos.f_82479_, savedPos.f_82480_, savedPos.f_82481_, yaw, pitch);
            // One tick lets the discard and the restored position settle before the next test.
            host.tick(1);
        }
    }
}
