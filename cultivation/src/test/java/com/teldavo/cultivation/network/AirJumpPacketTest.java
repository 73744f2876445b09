/*
 * Checks the server's air-jump handling while the player is off the ground. With divine stride at
 * amplifier 3, the player gets three jumps, each setting vertical speed to 0.42 and keeping
 * horizontal speed at 0.3. A fourth jump is refused, amplifier 2 gives no jump at all, and
 * standing on ground gives none either. The used-jump count lives in the player's persistent data
 * under "xc_air_jumps_used", so the test clears it before each case and again in cleanup.
 */
package com.teldavo.cultivation.network;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.registry.ModEffects;
import host.Launcher;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The air jump, pressed by the player in mid-air and sent to the server through the mod's channel. */
class AirJumpPacketTest {
    /**
     * Puts the motion at (0.3, -0.5, 0) before every send, so a refused jump reads back -0.5 and
     * an accepted one reads 0.42; the vertical component is returned.
     */
    private static double jump(Launcher host) {
        host.player.m_20334_(0.3D, -0.5D, 0.0D);
        ModNetwork.CHANNEL.sendToServer(new AirJumpPacket());
        return host.player.m_20184_().f_82480_;
    }

    @Test
    void divineStrideThreeGivesThreeAirJumpsThatKeepHorizontalSpeedAndLesserStrideNone() {
        Launcher host = TestHost.get();
        Vec3 motion = host.player.m_20184_();
        boolean onGround = host.player.m_20096_();
        try {
            host.player.getPersistentData().m_128473_("xc_air_jumps_used");
            host.player.m_6853_(false);
            host.player.m_7292_(new MobEffectInstance(ModEffects.DIVINE_STRIDE.get(), 200, 2));
            assertEquals(-0.5D, jump(host), 1.0E-9, "stride II gives no air jump");
            host.player.m_21195_(ModEffects.DIVINE_STRIDE.get());
            host.player.m_7292_(new MobEffectInstance(ModEffects.DIVINE_STRIDE.get(), 200, 3));
            // Amplifier 3 grants three jumps, and each must leave the 0.3 horizontal speed that
            // jump() set.
            for (int i = 0; i < 3; i++) {
                assertEquals(0.42D, jump(host), 1.0E-9);
                assertEquals(0.3D, host.player.m_20184_().f_82479_, 1.0E-9);
            }
            assertEquals(-0.5D, jump(host), 1.0E-9, "a fourth jump is refused");
            // Resetting the counter means the next refusal can only come from being on the ground,
            // not from spent jumps.
            host.player.getPersistentData().m_128473_("xc_air_jumps_used");
            host.player.m_6853_(true);
            assertEquals(-0.5D, jump(host), 1.0E-9, "no air jump from the ground");
        } finally {
            // Removes the effect and resets the counter, ground flag and motion, so the shared
            // host is left as it was found.
            host.player.m_21195_(ModEffects.DIVINE_STRIDE.get());
            host.player.getPersistentData().m_128473_("xc_air_jumps_used");
            host.player.m_6853_(onGround);
            host.player.m_20256_(motion);
        }
    }
}
