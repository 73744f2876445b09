/*
 * Raises the player's realm and fills their qi, learns fireball from its book item, equips it from
 * the cultivation book, then casts it with the cast key. The test compares qi before and after to
 * prove the spell was actually cast.
 */
package com.teldavo.cultivation.client.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.event.CapabilityEvents;
import host.Launcher;
import org.junit.jupiter.api.Test;

/** A spell learned from its book is put on the wheel from the cultivation book, and the cast key then casts it. */
class BookSpellWheelClientJobTest {
    @Test
    void aBookLearnedSpellGoesOnTheWheelFromTheBookAndIsCast() {
        Launcher host = TestHost.get();
        host.run("tick 1");
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        // The realm is raised and qi filled, so learning and casting the spell are not refused.
        data.setRealm(Realm.FOUNDATION_BUILDING);
        data.setCurrentQi(data.getMaxQi());
        CapabilityEvents.syncToClient(host.player);
        host.run("use teldavo_cultivation:spell_book_fireball");
        host.run("key key.teldavo_cultivation.open_cultivation_book");
        host.run("press screen.teldavo_cultivation.cultivation.equip_spell.fireball");
        host.run("close");
        // Equipping from the book puts the spell in the first slot, position 0, 0.
        assertEquals("fireball", data.getEquippedSpellAt(0, 0));
        host.run("key key.teldavo_cultivation.open_spell_wheel 3");
        // Qi is read just before the cast, so any drop after it is the spell's cost.
        long qi = data.getCurrentQi();
        TestHost.output();
        host.run("key key.teldavo_cultivation.cast_spell");
        // A few ticks let the cast run on the server before qi is read again.
        host.run("tick 3");
        assertTrue(data.getCurrentQi() < qi, TestHost.output());
    }
}
