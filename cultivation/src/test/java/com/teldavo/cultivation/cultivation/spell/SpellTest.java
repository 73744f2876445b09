/*
 * Checks the Spell catalogue's static rules with plain calls on its constants. Realm gating is
 * tested through canCastAtRealmId and isRealmSpell, automatic grants through the per-realm lists,
 * and identity through id lookup and fixed ordinals. The escape wheel, the natal sword family and
 * a factory tooltip's key order are checked last. No test changes shared state, so they can run in
 * any order.
 */
package com.teldavo.cultivation.cultivation.spell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.network.chat.contents.TranslatableContents;
import org.junit.jupiter.api.Test;

class SpellTest {
    @Test
    void realmSpellIsCastableOnlyFromItsUnlockRealm() {
        // The gate admits the unlock realm and the higher mahayana, and refuses the lower
        // golden_core. The other pairs check that SWORD_FLIGHT, VOID_STEP and DUN_GUANG are
        // refused below their realm.
        assertTrue(Spell.canCastAtRealmId(Spell.QI_FLIGHT, "nascent_soul"));
        assertTrue(Spell.canCastAtRealmId(Spell.QI_FLIGHT, "mahayana"));
        assertFalse(Spell.canCastAtRealmId(Spell.QI_FLIGHT, "golden_core"));
        assertFalse(Spell.canCastAtRealmId(Spell.SWORD_FLIGHT, "mortal"));
        assertFalse(Spell.canCastAtRealmId(Spell.VOID_STEP, "foundation_building"));
        assertTrue(Spell.canCastAtRealmId(Spell.DUN_GUANG, "nascent_soul"));
        assertFalse(Spell.canCastAtRealmId(Spell.DUN_GUANG, "golden_core"));
    }

    @Test
    void ordinarySpellsAreNotCaughtByTheRealmGate() {
        // FIREBALL passes at mortal, the lowest realm id used here, so a spell outside the realm
        // gate is never refused by realm.
        assertTrue(Spell.canCastAtRealmId(Spell.FIREBALL, "mortal"));
        assertFalse(Spell.isRealmSpell(Spell.PERSONAL_SPIRIT_SHIELD));
        assertTrue(Spell.canCastAtRealmId(Spell.PERSONAL_SPIRIT_SHIELD, "mortal"));
    }

    @Test
    void activeImmortalSpellsStartAtMahayanaWhilePassiveArtsDoNot() {
        assertFalse(Spell.canCastAtRealmId(Spell.STAR_FALL, "body_integration"));
        assertTrue(Spell.canCastAtRealmId(Spell.STAR_FALL, "mahayana"));
        // IMMORTAL_INCANTATION passes at mortal, so it is not held to the mahayana start that
        // STAR_FALL is.
        assertTrue(Spell.canCastAtRealmId(Spell.IMMORTAL_INCANTATION, "mortal"));
    }

    @Test
    void unknownRealmOrSpellFailsClosed() {
        // A null spell, a null realm id and an unrecognised realm id all give false rather than an
        // exception.
        assertFalse(Spell.canCastAtRealmId(null, "mahayana"));
        assertFalse(Spell.canCastAtRealmId(Spell.FIREBALL, null));
        assertFalse(Spell.canCastAtRealmId(Spell.FIREBALL, "no_such_realm"));
    }

    @Test
    void realmAutomaticSpellsAccumulateUpTheLadder() {
        // Each list keeps the grants of lower realms. Mortal is empty, foundation_building has one
        // spell, and golden_core keeps QI_SHIELD first and appends two in a fixed order. Later
        // realms are checked only with contains and containsAll, so their order is not pinned.
        assertTrue(Spell.realmAutomaticSpellsForRealmId("mortal").isEmpty());
        assertEquals(List.of(Spell.QI_SHIELD), Spell.realmAutomaticSpellsForRealmId("foundation_building"));
        assertEquals(List.of(Spell.QI_SHIELD, Spell.PERSONAL_SPIRIT_SHIELD, Spell.VOID_STEP),
                Spell.realmAutomaticSpellsForRealmId("golden_core"));
        List<Spell> nascent = Spell.realmAutomaticSpellsForRealmId("nascent_soul");
        assertTrue(nascent.containsAll(List.of(Spell.VOID_STEP, Spell.QI_FLIGHT, Spell.DUN_GUANG)));
        assertFalse(nascent.contains(Spell.VOID_ESCAPE));
        assertTrue(Spell.realmAutomaticSpellsForRealmId("tribulation_transcendence")
                .containsAll(List.of(Spell.VOID_ESCAPE, Spell.DHARMA_BODY_MANIFESTATION)));
        // DEMON_TRANSFORMATION is missing even at true_immortal, so no realm checked here grants
        // it.
        assertFalse(Spell.realmAutomaticSpellsForRealmId("true_immortal").contains(Spell.DEMON_TRANSFORMATION));
    }

    @Test
    void byIdRoundTripsEveryIdAndRejectsUnknownOnes() {
        // Every constant must map back to itself by its own id, which also rules out two constants
        // sharing an id. An id that is not in the catalogue, and null, both give null.
        for (Spell spell : Spell.values()) {
            assertSame(spell, Spell.byId(spell.id()));
        }
        assertNull(Spell.byId("natal_sword_strike"));
        assertNull(Spell.byId(null));
    }

    @Test
    void pinnedOrdinalsStayInPlace() {
        Spell[] all = Spell.values();
        // These indices are fixed, so inserting or reordering constants ahead of them fails here.
        // QI_SHIELD must also come before LIGHTNING_ARC.
        assertSame(Spell.FROST_HOWL, all[97]);
        assertSame(Spell.DEMON_TRANSFORMATION, all[101]);
        assertSame(Spell.DUN_GUANG, all[128]);
        assertSame(Spell.DUO_JI_SHU, all[129]);
        assertSame(Spell.HUAN_XUE_DA_FA, all[130]);
        assertSame(Spell.TUN_SHI_BEN_YUAN, all[131]);
        assertTrue(Spell.QI_SHIELD.ordinal() < Spell.LIGHTNING_ARC.ordinal(), "the learned list's order pins Qi Shield first");
    }

    @Test
    void escapeWheelKeepsItsAppendOnlyOrder() {
        // The wheel must hold exactly these six in this order, and each one must report itself as
        // an escape technique. SHADOW_STEP and VOID_STEP must not.
        assertEquals(List.of(Spell.FLAME_DASH, Spell.BLOOD_SHADOW_DASH, Spell.THUNDER_BLINK,
                Spell.VOID_ESCAPE, Spell.DUN_GUANG, Spell.SHRINK_EARTH), Spell.escapeTechniques());
        assertTrue(Spell.escapeTechniques().stream().allMatch(Spell::isEscapeTechnique));
        assertFalse(Spell.SHADOW_STEP.isEscapeTechnique());
        assertFalse(Spell.VOID_STEP.isEscapeTechnique());
    }

    @Test
    void natalSwordFamilyHasSevenArts() {
        assertEquals(7, Spell.natalSwordSpells().size());
        assertTrue(Spell.natalSwordSpells().stream().allMatch(Spell::isNatalSwordArt));
    }

    @Test
    void factorySpellsShowTheirCompactLinesAfterTheName() {
        assertTrue(Spell.LIGHTNING_ARC.usesFactoryCompactTooltip());
        // skip(2) drops the first two tooltip lines. Each remaining line's contents are cast to
        // TranslatableContents, so a non-translatable line there fails with ClassCastException
        // rather than a list mismatch. The keys must be these four, in this order.
        List<String> keys = Spell.LIGHTNING_ARC.tooltipLines(false).stream().skip(2)
                .map(line -> ((TranslatableContents) line.m_214077_()).m_237508_()).toList();
        assertEquals(List.of("spell.teldavo_cultivation.lightning_arc.desc", "spell.teldavo_cultivation.lightning_arc.chain",
                "spell.teldavo_cultivation.lightning_arc.decay", "spell.teldavo_cultivation.lightning_arc.nums"), keys);
    }
}
