/*
 * Sets the player up as a True Immortal who knows Void Step and holds 1000 Qi, then presses the
 * Void Step key twice. The first press has no movement key held and checks the upward launch
 * velocity. The second has forward held and checks the horizontal dash, its Qi cost and the
 * distance it carries him. The finally block restores the player's fall distance and position
 * whatever fails.
 */
package com.teldavo.cultivation.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.event.CapabilityEvents;
import host.Launcher;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/**
 * The Void Step key launches the player three blocks up, or, with a movement key held, eight blocks
 * that way from where he faces, and the launch moves him; each step pays its Qi.
 */
class VoidStepKeyClientJobTest {
    @Test
    void theKeyJumpsAndDashesTheWayTheHeldKeyPoints() {
        Launcher host = TestHost.get();
        host.run("close");
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        data.setRealm(Realm.TRUE_IMMORTAL);
        data.learnSpell(Spell.VOID_STEP);
        data.setCurrentQi(1000L);
        // Pushes the changed realm, spell and Qi to the client before any key is pressed.
        CapabilityEvents.syncToClient(host.player);
        Vec3 home = host.player.m_20182_();
        // Yaw 0 faces south (+Z), so a forward dash should show only on Z.
        host.player.m_146922_(0.0F);
        try {
            host.player.m_20256_(Vec3.f_82478_);
            host.run("key key.teldavo_cultivation.void_step");
            // 3 blocks over 4 ticks gives 0.75 per tick; Qi drops from 1000 to 985, so the jump
            // costs 15.
            assertEquals(0.75D, host.player.m_20184_().f_82480_, 1.0E-6D, "the jump: 3 blocks up over 4 ticks");
            assertEquals(985L, data.getCurrentQi());

            host.run("/tp Dev " + home.f_82479_ + " " + home.f_82480_ + " " + home.f_82481_ + " 0 0");
            host.player.m_20256_(Vec3.f_82478_);
            host.run("key key.forward down");
            host.run("key key.teldavo_cultivation.void_step");
            Vec3 launch = host.player.m_20184_();
            host.run("key key.forward up");
            assertEquals(2.0D, launch.f_82481_, 1.0E-6D, "the dash ahead of a player facing south: 8 blocks south over 4 ticks");
            assertEquals(0.0D, launch.f_82479_, 1.0E-6D);
            // Qi drops from 985 to 925, so the dash costs 60.
            assertEquals(925L, data.getCurrentQi());
            assertTrue(host.player.m_20189_() > home.f_82481_ + 3.0D, "the dash moves the player: " + host.player.m_20182_());
        } finally {
            host.player.f_19789_ = 0.0F;
            host.run("/tp Dev " + home.f_82479_ + " " + home.f_82480_ + " " + home.f_82481_);
        }
    }
}
