/*
 * Checks the game mode around a nascent soul projection. From SURVIVAL, toggling in switches to
 * SPECTATOR and toggling back gives SURVIVAL again. From CREATIVE, a projection cut off by
 * simulateCrashForGameTest and undone by restoreFromPersistentTag gives CREATIVE back. The finally
 * block stops any projection, removes the handler's TAG from persistent data, and restores the
 * saved mode and position.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import host.Launcher;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The projected soul roams as a spectator; returning, or an unclean stop undone at login, gives the body back its own game mode. */
class NascentSoulProjectionModeTest {
    @Test
    void theSoulRoamsAsASpectatorAndTheBodyKeepsItsMode() {
        Launcher host = TestHost.get();
        GameType before = host.player.f_8941_.m_9290_();
        Vec3 body = host.player.m_20182_();
        try {
            host.player.m_143403_(GameType.SURVIVAL);
            assertTrue(NascentSoulOutOfBodyHandler.toggle(host.player));
            assertEquals(GameType.SPECTATOR, host.player.f_8941_.m_9290_());
            assertTrue(NascentSoulOutOfBodyHandler.toggle(host.player));
            assertEquals(GameType.SURVIVAL, host.player.f_8941_.m_9290_());

            // CREATIVE differs from the SURVIVAL of the first half, so the restore is shown to
            // give back the mode saved at this toggle.
            host.player.m_143403_(GameType.CREATIVE);
            NascentSoulOutOfBodyHandler.toggle(host.player);
            NascentSoulOutOfBodyHandler.simulateCrashForGameTest();
            assertTrue(NascentSoulOutOfBodyHandler.restoreFromPersistentTag(host.player));
            assertEquals(GameType.CREATIVE, host.player.f_8941_.m_9290_(), "the login restore gives back the saved mode");
        } finally {
            NascentSoulOutOfBodyHandler.stopIfActive(host.player, false);
            // Removing TAG keeps a leftover projection record from reaching later tests.
            host.player.getPersistentData().m_128473_(NascentSoulOutOfBodyHandler.TAG);
            host.player.m_143403_(before);
            host.player.m_6034_(body.f_82479_, body.f_82480_, body.f_82481_);
        }
    }
}
