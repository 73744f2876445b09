/*
 * Tests that holding the cast key sustains the Qingyuan Ward. The player gets the realm, the spell
 * equipped in slot 0 with that slot selected, and full Qi, all synced to the client. The key is
 * then held for 30 ticks and released. The release sits in finally so a failed check cannot leave
 * the key pressed.
 */
package com.teldavo.cultivation.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.event.CapabilityEvents;
import com.teldavo.cultivation.qingyuan.QingyuanCast;
import com.teldavo.cultivation.qingyuan.QingyuanCombat;
import host.Launcher;
import org.junit.jupiter.api.Test;

/** The Qingyuan Ward cast by the cast key sustains while the key is held, past its 15-tick hold, and is released when it is let go. */
class QingyuanHoldClientJobTest {
    @Test
    void holdingTheCastKeySustainsTheWard() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        data.setRealm(Realm.TRUE_IMMORTAL);
        data.learnSpell(Spell.QINGYUAN_WARD);
        // Equipping the spell in slot 0 and selecting slot 0 makes it the spell the cast key uses.
        data.setEquippedSpellAt(0, Spell.QINGYUAN_WARD.id());
        data.setSelectedSpellSlot(0);
        // Qi is filled to the maximum so that cost cannot stop the cast.
        data.setCurrentQi(data.getMaxQi());
        CapabilityEvents.syncToClient(host.player);
        ClientKeybindings.CAST_SPELL.m_7249_(true);
        try {
            host.run("tick 30");
            // Thirty ticks is twice the 15-tick hold named in the class comment, so a ward still
            // sustaining has outlasted it.
            assertTrue(QingyuanCombat.owned(host.player).stream().anyMatch(QingyuanCast::sustaining), "sustained past 15 ticks");
        } finally {
            ClientKeybindings.CAST_SPELL.m_7249_(false);
        }
        // A single tick after release is enough for no owned ward to still be sustaining.
        host.run("tick 1");
        assertFalse(QingyuanCombat.owned(host.player).stream().anyMatch(QingyuanCast::sustaining), "letting go releases it");
        // Leftover casts are discarded so they do not carry over to other tests on the shared
        // player.
        QingyuanCombat.owned(host.player).forEach(QingyuanCast::m_146870_);
    }
}
