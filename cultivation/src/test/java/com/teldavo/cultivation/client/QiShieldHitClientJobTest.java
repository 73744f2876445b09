/*
 * Tests that a hit paid for by the Qi Shield reaches the HUD. The player gets Qi Shield and 1000
 * Qi, with the realm's spirit shield off, and is hit for 6 by a zombie two blocks away. Health
 * must be unchanged and Qi must drop to 994. One tick then carries the hit to the client-side
 * figures in QiShieldHitPacket. A client level is built only when none exists, and the original
 * value, possibly null, is put back in finally.
 */
package com.teldavo.cultivation.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.network.QiShieldHitPacket;
import host.Launcher;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;

/** A hit the player's full Qi Shield pays for reaches the client's shield HUD, with what it absorbed. */
class QiShieldHitClientJobTest {
    @Test
    void aHitTheShieldPaysForShowsOnTheHud() {
        Launcher host = TestHost.get();
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel before = mc.f_91073_;
        if (before == null) mc.f_91073_ = new ClientLevel(Level.f_46428_);
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        Zombie raider = EntityType.f_20501_.m_20615_(host.level);
        try {
            data.setIdentityId("farmer");
            data.setRealm(Realm.TRUE_IMMORTAL);
            data.learnSpell(Spell.QI_SHIELD);
            data.setSpellEnabled(Spell.PERSONAL_SPIRIT_SHIELD, false); // the realm's spirit shield stays down
            data.setCurrentQi(1000L);
            raider.m_6034_(host.player.m_20185_() + 2.0D, host.player.m_20186_(), host.player.m_20189_());
            host.level.m_7967_(raider);
            float health = host.player.m_21223_();
            // The player's agility roll to sidestep is held still: seeded so it misses (0.73 against under 0.6).
            host.player.m_217043_().m_188584_(0L);
            host.player.m_6469_(host.player.m_269291_().m_269333_(raider), 6.0F);
            assertEquals(health, host.player.m_21223_(), 0.001F, "the shield takes the whole hit");
            assertEquals(994L, data.getCurrentQi(), "six Qi for six damage");
            host.run("tick 1");
            // A ticksSinceHit of 0 right after the tick means the hit arrived during that very
            // tick. lastAbsorbed must equal the full 6 damage.
            assertEquals(0L, QiShieldHitPacket.ticksSinceHit(), "the HUD shows the hit now");
            assertEquals(6.0F, QiShieldHitPacket.lastAbsorbed(), 0.001F);
        } finally {
            // The raider is removed and the client level restored even when an assertion fails,
            // because the player and levels are shared with later tests.
            raider.m_146870_();
            mc.f_91073_ = before;
        }
    }
}
