package com.teldavo.cultivation.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.event.CapabilityEvents;
import host.Launcher;
import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/**
 * The Void Step key launches the player three blocks up, or, with a movement key held, eight blocks
 * that way from where he faces; each step pays its Qi.
 */
class VoidStepKeyClientJobTest {
    @Test
    void theKeyJumpsAndDashes() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        data.setRealm(Realm.TRUE_IMMORTAL);
        data.learnSpell(Spell.VOID_STEP);
        data.setCurrentQi(1000L);
        CapabilityEvents.syncToClient(host.player);
        host.player.m_146922_(0.0F);
        host.player.m_20256_(Vec3.f_82478_);
        host.run("key key.teldavo_cultivation.void_step");
        assertEquals(0.75D, host.player.m_20184_().f_82480_, 1.0E-6D, "the jump: 3 blocks up over 4 ticks");
        assertEquals(985L, data.getCurrentQi());

        host.player.m_20256_(Vec3.f_82478_);
        Minecraft.m_91087_().f_91066_.f_92088_.m_7249_(true);
        try {
            host.run("key key.teldavo_cultivation.void_step");
        } finally {
            Minecraft.m_91087_().f_91066_.f_92088_.m_7249_(false);
        }
        Vec3 launch = host.player.m_20184_();
        assertEquals(-2.0D, launch.f_82479_, 1.0E-6D, "the dash to the right of a player facing south: 8 blocks west over 4 ticks");
        assertEquals(0.0D, launch.f_82481_, 1.0E-6D);
        assertEquals(925L, data.getCurrentQi());
    }
}
