package com.teldavo.cultivation.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.registry.ModEffects;
import host.Launcher;
import net.minecraft.client.Minecraft;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** Under Divine Stride IV, the jump key in mid-air hops the player up, three times until he lands again. */
class AirJumpClientJobTest {
    @Test
    void theJumpKeyInMidAirHopsUntilTheCountIsSpentAndLandingGivesItBack() {
        Launcher host = TestHost.get();
        host.player.m_7292_(new MobEffectInstance(ModEffects.DIVINE_STRIDE.get(), 600, 3));
        host.player.m_6853_(false);
        for (int jump = 1; jump <= 4; jump++) {
            host.player.m_20256_(new Vec3(0.0D, -0.3D, 0.0D));
            pressJump(host);
            assertEquals(jump <= 3 ? 0.42D : -0.3D, host.player.m_20184_().f_82480_, 1.0E-6D, "jump " + jump);
        }
        assertEquals(3, host.player.getPersistentData().m_128451_("xc_air_jumps_used"));
        host.player.m_6853_(true);
        host.run("tick 1");
        assertFalse(host.player.getPersistentData().m_128441_("xc_air_jumps_used"), "landing resets the count");
    }

    private static void pressJump(Launcher host) {
        Minecraft.m_91087_().f_91066_.f_92089_.m_7249_(true);
        host.run("tick 1");
        Minecraft.m_91087_().f_91066_.f_92089_.m_7249_(false);
        host.run("tick 1");
    }
}
