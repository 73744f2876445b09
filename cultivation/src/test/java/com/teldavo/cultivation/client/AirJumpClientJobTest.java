/*
 * Gives the player Divine Stride at amplifier 3, which is level IV because amplifiers count from
 * zero, and lifts them to y 120. Four jump presses are made, each from a set falling velocity. The
 * first three each set the vertical velocity to 0.42 and the fourth leaves it at -0.3, and the
 * persistent counter reads 3. Landing and ten ticks must then remove the counter key. The finally
 * block returns the player home and removes the effect.
 */
package com.teldavo.cultivation.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.registry.ModEffects;
import host.Launcher;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** Under Divine Stride IV, the jump key in mid-air hops the player up, three times until he lands again. */
class AirJumpClientJobTest {
    @Test
    void theJumpKeyInMidAirHopsUntilTheCountIsSpentAndLandingGivesItBack() {
        Launcher host = TestHost.get();
        Vec3 home = host.player.m_20182_();
        host.run("close");
        host.player.m_7292_(new MobEffectInstance(ModEffects.DIVINE_STRIDE.get(), 600, 3));
        try {
            host.run("/tp Dev " + home.f_82479_ + " 120 " + home.f_82481_);
            for (int jump = 1; jump <= 4; jump++) {
                // Each press starts from a falling velocity of -0.3, so a press with no hop left
                // leaves exactly that value.
                host.player.m_20256_(new Vec3(0.0D, -0.3D, 0.0D));
                host.run("key key.jump");
                // Velocity is compared to within 1.0E-6, and the host output is added to the
                // message for diagnosis.
                assertEquals(jump <= 3 ? 0.42D : -0.3D, host.player.m_20184_().f_82480_, 1.0E-6D, "jump " + jump + ": " + TestHost.output());
            }
            assertEquals(3, host.player.getPersistentData().m_128451_("xc_air_jumps_used"));
            // f_19789_ is zeroed before the drop to the ground and again in the finally block
            // before the return home.
            host.player.f_19789_ = 0.0F;
            host.run("/tp Dev " + home.f_82479_ + " 64.5 " + home.f_82481_);
            host.run("tick 10");
            // The key must be gone entirely, not just set to zero, after ten ticks on the ground.
            assertFalse(host.player.getPersistentData().m_128441_("xc_air_jumps_used"), "landing on the ground resets the count");
        } finally {
            host.player.f_19789_ = 0.0F;
            host.run("/tp Dev " + home.f_82479_ + " " + home.f_82480_ + " " + home.f_82481_);
            host.player.m_21195_(ModEffects.DIVINE_STRIDE.get());
        }
    }
}
