/*
 * Prepares the player's cultivation data for casting: a realm, full qi, and two learned spells
 * equipped at indices 0 and 1 of the same first index, synced to the client. Holding the wheel key
 * opens the wheel screen, the pointer is moved above the centre, and releasing the key must select
 * slot 1. The cast key then has to spend qi and print the fireball's key in the output.
 */
package com.teldavo.cultivation.client.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.event.CapabilityEvents;
import host.Launcher;
import org.junit.jupiter.api.Test;

/** With the wheel key held, the pointer moved onto the wheel's second slot selects it on release; the cast key casts it. */
class SpellWheelMouseClientJobTest {
    @Test
    void thePointerSelectsTheSecondSpellAndTheCastKeyCastsIt() {
        Launcher host = TestHost.get();
        host.run("close");
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        data.setRealm(Realm.FOUNDATION_BUILDING);
        data.setCurrentQi(data.getMaxQi());
        data.learnSpell(Spell.LIGHTNING_ARC);
        data.learnSpell(Spell.FIREBALL);
        data.setEquippedSpellAt(0, 0, Spell.LIGHTNING_ARC.id());
        data.setEquippedSpellAt(0, 1, Spell.FIREBALL.id());
        // The sync comes after every change, so the client wheel shows both equipped spells.
        CapabilityEvents.syncToClient(host.player);
        try {
            host.run("key key.teldavo_cultivation.open_spell_wheel down");
            host.run("screen");
            // On the 427 × 240 screen the middle is 213 after integer halving and 120, and 120 −
            // 32 = 88 gives the pointer point used below.
            assertTrue(TestHost.output().contains("SpellWheelScreen (size 427x240)"));
            // The wheel's centre is the screen's middle; its second slot sits one cell (32) above it.
            host.run("mouse 213 88");
            host.run("key key.teldavo_cultivation.open_spell_wheel up");
            assertEquals(1, data.getSelectedSpellSlot(), TestHost.output());
            // Qi is read after selection, so any drop below this value comes from the cast and the
            // three ticks after it.
            long qi = data.getCurrentQi();
            host.run("key key.teldavo_cultivation.cast_spell");
            host.run("tick 3");
            assertTrue(data.getCurrentQi() < qi && TestHost.output().contains("spell.teldavo_cultivation.fireball"), TestHost.output());
        } finally {
            host.run("mouse 0 0");
            host.run("close");
        }
    }
}
