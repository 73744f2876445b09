/*
 * Tests the Lotus Steps jump end to end. The player's cultivation data gets the realm and the
 * spell, enabled and synced to the client, and the player is left airborne and falling. The jump
 * key is then held for one tick. The key is released in a finally block so a failed tick cannot
 * leave it held down for later tests on the shared client.
 */
package com.teldavo.cultivation.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.event.CapabilityEvents;
import com.teldavo.cultivation.event.LotusStepsHandler;
import host.Launcher;
import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** With Lotus Steps on, the jump key in mid-air makes the Lotus Steps jump (LotusStepsHandler.jump). */
class LotusJumpClientJobTest {
    @Test
    void theJumpKeyInMidAirLeaps() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        data.setRealm(Realm.TRUE_IMMORTAL);
        data.learnSpell(Spell.LOTUS_STEPS);
        data.setSpellEnabled(Spell.LOTUS_STEPS, true);
        CapabilityEvents.syncToClient(host.player);
        // The false flag and the downward 0.5 vector give the mid-air, falling state that the
        // class comment names as the jump's condition.
        host.player.m_6853_(false);
        host.player.m_20256_(new Vec3(0.0D, -0.5D, 0.0D));
        Minecraft.m_91087_().f_91066_.f_92089_.m_7249_(true);
        try {
            host.run("tick 1");
        } finally {
            Minecraft.m_91087_().f_91066_.f_92089_.m_7249_(false);
        }
        // After the single held tick the vertical velocity must be 0.55, to within 1e-6, up from
        // the -0.5 set before the tick.
        assertEquals(0.55D, host.player.m_20184_().f_82480_, 1.0E-6D);
        // Ticking one full JUMP_INTERVAL afterwards lets any wait the handler keeps between jumps
        // pass before the shared player is used again.
        host.run("tick " + LotusStepsHandler.JUMP_INTERVAL);
    }
}
