package com.teldavo.cultivation.qinglong;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.teldavo.cultivation.TestHost;
import host.Launcher;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** A human-form caster's tidal breath starts at the mouth of the breath pose the server reads: at eye height, 7/16 ahead. */
class QinglongBreathOriginTest {
    @Test
    void aHumanBreathesFromTheMouthOfTheHostPose() {
        Launcher host = TestHost.get();
        Vec3 origin = QinglongSpellSockets.breath(host.player, 20);
        Vec3 at = host.player.m_20182_();
        assertEquals(at.f_82480_ + host.player.m_20192_(), origin.f_82480_, 0.01);
        assertEquals(7.0 / 16.0, Math.hypot(origin.f_82479_ - at.f_82479_, origin.f_82481_ - at.f_82481_), 1.0E-6);
    }
}
