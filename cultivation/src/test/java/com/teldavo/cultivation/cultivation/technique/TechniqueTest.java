/*
 * Checks Technique's catalogue rules: id lookup and normalisation, the neutral element multiplier,
 * shared icons, one loadout kind per art, and per-art grades.
 */
package com.teldavo.cultivation.cultivation.technique;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.cultivation.QiElement;
import com.teldavo.cultivation.cultivation.grade.CultivationGrade;

import org.junit.jupiter.api.Test;

class TechniqueTest {
    @Test
    void byIdRoundTripsAndReturnsNullForUnknownIds() {
        for (Technique technique : Technique.values()) {
            // Every technique maps back to itself by its id, an id that is not in the catalogue
            // gives null, and normalizeId turns the padded mixed-case form into an id byId
            // accepts.
            assertSame(technique, Technique.byId(technique.id()));
        }
        assertNull(Technique.byId("no_such_art"));
        assertSame(Technique.BASIC_BODY, Technique.byId(Technique.normalizeId("  Basic_Body ")));
    }

    @Test
    void neutralBonusLeavesEverySpellElementAtOne() {
        for (QiElement element : QiElement.values()) {
            // NONE gives exactly 1.0 for every element. A builder that sets only FIRE leaves WATER
            // at 1.0.
            assertEquals(1.0, Technique.Bonus.NONE.spellMultFor(element));
        }
        Technique.Bonus fire = Technique.Bonus.builder().elementSpellMult(QiElement.FIRE, 1.3).build();
        assertEquals(1.3, fire.spellMultFor(QiElement.FIRE));
        assertEquals(1.0, fire.spellMultFor(QiElement.WATER));
    }

    @Test
    void beastArtsShareTheBeastIconAndUniversalArtsShareTheirs() {
        for (Technique technique : Technique.values()) {
            // Every beast art must use BEAST_DAO_ICON. NATAL_SWORD_ART shares
            // ETERNAL_QI_REFINING's icon at size 16.
            if (technique.isBeastDao()) assertEquals(Technique.BEAST_DAO_ICON, technique.iconTexture());
        }
        assertEquals(Technique.ETERNAL_QI_REFINING.iconTexture(), Technique.NATAL_SWORD_ART.iconTexture());
        assertEquals(16, Technique.NATAL_SWORD_ART.iconTextureSize());
    }

    @Test
    void loadoutKindsAreExclusive() {
        for (Technique technique : Technique.values()) {
            // Each technique must fall in exactly one of the four kinds; zero or two fails, with
            // the technique's id as the message.
            int kinds = (technique.isHumanDao() ? 1 : 0) + (technique.isBeastDao() ? 1 : 0)
                    + (technique.isUniversalDao() ? 1 : 0) + (technique.isGhostOnly() ? 1 : 0);
            assertEquals(1, kinds, technique.id());
        }
        assertTrue(Technique.ETERNAL_QI_REFINING.isUniversalDao());
        assertFalse(Technique.BEAST_WILD_INTAKE.isHumanDao());
    }

    @Test
    void daoArtsCarryTheirOwnGrade() {
        // Grades are set per art, so two arts can carry grades as far apart as HEAVENLY_DAO and
        // LOW.
        assertSame(CultivationGrade.HEAVENLY_DAO, Technique.EIGHT_NINE_MYSTERIOUS_ART.grade());
        assertSame(CultivationGrade.LOW, Technique.ETERNAL_QI_REFINING.grade());
    }
}
