/*
 * Exercises Spell's realm checks against the actual Realm enum without a server: canCastAtRealm,
 * canUseAtRealm, requiredCastRealm, realmUnlockRealm, the automatic spell lists per realm, and
 * canCastFor on a CultivationData. Each test builds whatever data it needs itself.
 */
package com.teldavo.cultivation.cultivation.spell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import java.util.List;
import org.junit.jupiter.api.Test;

/** The spell realm gate through the real Realm enum (Spell.canCastAtRealm and friends). */
class SpellRealmGateTest {
    @Test
    void everyRealmIsKnownToTheGate() {
        // An ordinary spell needs only the mortal realm, so every realm the enum holds must pass;
        // a realm id missing from the gate's ladder would fail closed here.
        for (Realm realm : Realm.values()) {
            assertTrue(Spell.canCastAtRealm(Spell.FIREBALL, realm), realm.id());
        }
    }

    @Test
    void realmSpellsOpenAtTheirUnlockRealm() {
        // QI_FLIGHT needs NASCENT_SOUL: GOLDEN_CORE is refused while NASCENT_SOUL and
        // TRUE_IMMORTAL pass, so the gate acts as a lower bound on the realm ladder.
        assertFalse(Spell.canCastAtRealm(Spell.QI_FLIGHT, Realm.GOLDEN_CORE));
        assertTrue(Spell.canCastAtRealm(Spell.QI_FLIGHT, Realm.NASCENT_SOUL));
        assertTrue(Spell.canCastAtRealm(Spell.QI_FLIGHT, Realm.TRUE_IMMORTAL));
        // VOID_STEP unlocks at GOLDEN_CORE; canUseAtRealm accepts it there, and canCastAtRealm
        // refuses it at FOUNDATION_BUILDING.
        assertFalse(Spell.canCastAtRealm(Spell.VOID_STEP, Realm.FOUNDATION_BUILDING));
        assertTrue(Spell.canUseAtRealm(Spell.VOID_STEP, Realm.GOLDEN_CORE));
        assertSame(Realm.NASCENT_SOUL, Spell.QI_FLIGHT.requiredCastRealm());
        assertSame(Realm.GOLDEN_CORE, Spell.VOID_STEP.realmUnlockRealm());
        // A spell with no realm unlock gives null from realmUnlockRealm and needs only MORTAL to
        // cast.
        assertNull(Spell.FIREBALL.realmUnlockRealm());
        assertSame(Realm.MORTAL, Spell.FIREBALL.requiredCastRealm());
    }

    @Test
    void activeImmortalSpellsWaitForMahayana() {
        // STAR_FALL is refused at BODY_INTEGRATION and opens at MAHAYANA, while
        // IMMORTAL_INCANTATION can be cast from MORTAL on.
        assertSame(Realm.MAHAYANA, Spell.STAR_FALL.requiredCastRealm());
        assertFalse(Spell.canCastAtRealm(Spell.STAR_FALL, Realm.BODY_INTEGRATION));
        assertTrue(Spell.canCastAtRealm(Spell.STAR_FALL, Realm.MAHAYANA));
        assertTrue(Spell.canCastAtRealm(Spell.IMMORTAL_INCANTATION, Realm.MORTAL));
    }

    @Test
    void realmGrantsItsAutomaticSpells() {
        // The lists build on each other: GOLDEN_CORE repeats QI_SHIELD before its own two, and
        // assertEquals on lists checks that exact order.
        assertEquals(List.of(Spell.QI_SHIELD), Spell.realmAutomaticSpellsFor(Realm.FOUNDATION_BUILDING));
        assertEquals(List.of(Spell.QI_SHIELD, Spell.PERSONAL_SPIRIT_SHIELD, Spell.VOID_STEP),
                Spell.realmAutomaticSpellsFor(Realm.GOLDEN_CORE));
        List<Spell> nascent = Spell.realmAutomaticSpellsFor(Realm.NASCENT_SOUL);
        // For NASCENT_SOUL only membership is checked; VOID_ESCAPE is not in its list but is an
        // automatic spell for VOID_REFINING.
        assertTrue(nascent.containsAll(List.of(Spell.VOID_STEP, Spell.QI_FLIGHT, Spell.SWORD_FLIGHT, Spell.DUN_GUANG)));
        assertFalse(nascent.contains(Spell.VOID_ESCAPE));
        assertTrue(Spell.isRealmAutomaticSpellForRealm(Spell.VOID_ESCAPE, Realm.VOID_REFINING));
        assertFalse(Spell.isRealmAutomaticSpellForRealm(Spell.FIREBALL, Realm.VOID_REFINING));
    }

    @Test
    void nullRealmOrDataFailsClosed() {
        // A null realm or a null data record refuses the cast and gives an empty list rather than
        // throwing.
        assertFalse(Spell.canCastAtRealm(Spell.FIREBALL, null));
        assertFalse(Spell.canCastFor(Spell.FIREBALL, null));
        assertEquals(List.of(), Spell.realmAutomaticSpellsFor(null));
    }

    @Test
    void castGateReadsThePlayersRealm() {
        // canCastFor reads the realm from the data, so the same record is refused QI_FLIGHT at
        // GOLDEN_CORE and allowed it after setRealm to NASCENT_SOUL.
        CultivationData data = new CultivationData();
        data.setRealm(Realm.GOLDEN_CORE);
        assertFalse(Spell.canCastFor(Spell.QI_FLIGHT, data));
        data.setRealm(Realm.NASCENT_SOUL);
        assertTrue(Spell.canCastFor(Spell.QI_FLIGHT, data));
    }
}
