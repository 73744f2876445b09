/*
 * Exercises NascentSoulOutOfBodyHandler's projection state on the shared player, with tearDown
 * calling stopIfActive after each test so no projection carries over. One test toggles in, checks
 * the combat and casting guards, moves the player 10 blocks and toggles back to land exactly on
 * the saved body position. Another checks that a trial projection is not a standard one and cannot
 * be started twice. The last simulates a crash and expects restoreFromPersistentTag to put the
 * body back once, then return false.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import host.Launcher;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class NascentSoulOutOfBodyHandlerTest {
    @AfterEach
    void tearDown() {
        // Runs after every test, including one that failed midway, with false as the second
        // argument.
        NascentSoulOutOfBodyHandler.stopIfActive(TestHost.get().player, false);
    }

    @Test
    void aProjectedSoulCannotFightOrCastAndReturnsToItsBody() {
        Launcher host = TestHost.get();
        Vec3 body = host.player.m_20182_();
        assertTrue(NascentSoulOutOfBodyHandler.toggle(host.player));
        assertTrue(NascentSoulOutOfBodyHandler.blocksCombat(host.player));
        assertTrue(NascentSoulOutOfBodyHandler.blocksSpellCasting(host.player));
        assertTrue(NascentSoulOutOfBodyHandler.refuseCombatAction(host.player));
        // Moving the player while out shows that the return uses the saved body spot, not where
        // the soul stands.
        host.player.m_6034_(body.f_82479_ + 10.0D, body.f_82480_, body.f_82481_);
        assertTrue(NascentSoulOutOfBodyHandler.toggle(host.player));
        assertFalse(NascentSoulOutOfBodyHandler.isActive(host.player));
        // A squared distance of 0 within 1e-9 means the player is back at the exact body position.
        assertEquals(0.0D, host.player.m_20182_().m_82557_(body), 1.0E-9D);
    }

    @Test
    void aTrialProjectionIsNotAStandardOne() {
        Launcher host = TestHost.get();
        assertTrue(NascentSoulOutOfBodyHandler.startTrialProjection(host.player, new Vec3(3.0D, 70.0D, 3.0D), 180.0F, 0.0F));
        assertTrue(NascentSoulOutOfBodyHandler.isTrialProjection(host.player));
        assertFalse(NascentSoulOutOfBodyHandler.isStandardProjection(host.player));
        // A second start while a trial projection is active returns false.
        assertFalse(NascentSoulOutOfBodyHandler.startTrialProjection(host.player, Vec3.f_82478_, 0.0F, 0.0F));
    }

    @Test
    void aProjectionCutOffByACrashIsUndoneOnce() {
        Launcher host = TestHost.get();
        Vec3 body = host.player.m_20182_();
        assertTrue(NascentSoulOutOfBodyHandler.toggle(host.player));
        // After the simulated crash, the projection is read back from the player's persistent tag
        // by the asserts below.
        NascentSoulOutOfBodyHandler.simulateCrashForGameTest();
        host.player.m_6034_(body.f_82479_ + 20.0D, body.f_82480_, body.f_82481_);
        assertTrue(NascentSoulOutOfBodyHandler.hasPersistentProjectionTag(host.player));
        assertTrue(NascentSoulOutOfBodyHandler.restoreFromPersistentTag(host.player));
        assertEquals(0.0D, host.player.m_20182_().m_82557_(body), 1.0E-9D);
        assertFalse(host.player.m_20068_());
        // A second restore returns false, so the body is moved back only once.
        assertFalse(NascentSoulOutOfBodyHandler.restoreFromPersistentTag(host.player));
    }
}
