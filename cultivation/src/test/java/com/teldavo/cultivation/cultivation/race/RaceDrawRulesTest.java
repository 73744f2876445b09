/*
 * Pins RaceDrawRules at the edges of its bands. Each Source maps an integer roll to a race, and
 * Source.fromId sends unknown ids to WILD_ROGUE. roll with a null Random yields HUMAN, and WU has
 * weight 0. The second test draws bloodlines: none for a human, and across 200 seeded draws each
 * demon lineage is non-null and outside the mowu and jiangshi families. demonBornInHumanForm is
 * true for a sect member with seed 1 and gives the same answer twice for the same source and seed.
 */
package com.teldavo.cultivation.cultivation.race;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.cultivation.beast.JiangshiRules;
import com.teldavo.cultivation.cultivation.beast.MowuRules;
import java.util.Random;
import org.junit.jupiter.api.Test;

/** Who is born what: each entry source draws human, half-demon or demon from its own bands; never Wu, never a mowu or jiangshi blood. */
class RaceDrawRulesTest {
    @Test
    void eachSourceDrawsFromItsOwnBands() {
        // Sect-member edges: 93 is still HUMAN and 94 is already HALF_DEMON, while 99 is DEMON.
        // The half-demon to demon edge lies somewhere from 95 to 99 and is not pinned here.
        assertEquals(Race.HUMAN, RaceDrawRules.Source.SECT_MEMBER.fromRoll(93));
        assertEquals(Race.HALF_DEMON, RaceDrawRules.Source.SECT_MEMBER.fromRoll(94));
        assertEquals(Race.DEMON, RaceDrawRules.Source.SECT_MEMBER.fromRoll(99));
        // A roll of -1, below any band, still yields DEMON for WILD_ROGUE.
        assertEquals(Race.DEMON, RaceDrawRules.Source.WILD_ROGUE.fromRoll(-1));
        // The fromRoll without a source uses its own edges: 79 HUMAN, 80 HALF_DEMON, 97 DEMON.
        assertEquals(Race.HUMAN, RaceDrawRules.fromRoll(79));
        assertEquals(Race.HALF_DEMON, RaceDrawRules.fromRoll(80));
        assertEquals(Race.DEMON, RaceDrawRules.fromRoll(97));
        assertEquals(RaceDrawRules.Source.WILD_ROGUE, RaceDrawRules.Source.fromId("nowhere"));
        assertEquals(RaceDrawRules.Source.CAVE_OR_RUINS, RaceDrawRules.Source.fromId("cave_or_ruins"));
        // The (Random) cast selects the overload that takes java.util.Random for the null
        // argument.
        assertEquals(Race.HUMAN, RaceDrawRules.roll(RaceDrawRules.Source.WILD_ROGUE, (Random) null));
        assertEquals(0, RaceDrawRules.weightOf(Race.WU));
    }

    @Test
    void aBeastBloodIsDrawnOnlyForBloodedRacesAndNeverMowuOrJiangshi() {
        // Seed 3 makes the 200 draws the same from run to run.
        Random random = new Random(3L);
        assertNull(RaceDrawRules.rollBloodline(Race.HUMAN, random));
        for (int i = 0; i < 200; i++) {
            var lineage = RaceDrawRules.rollBloodline(Race.DEMON, random);
            assertNotNull(lineage);
            assertTrue(!MowuRules.family(lineage) && !JiangshiRules.family(lineage), lineage.toString());
        }
        assertTrue(RaceDrawRules.demonBornInHumanForm(RaceDrawRules.Source.SECT_MEMBER, 1L));
        assertEquals(RaceDrawRules.demonBornInHumanForm(RaceDrawRules.Source.WILD_ROGUE, 9L),
                RaceDrawRules.demonBornInHumanForm(RaceDrawRules.Source.WILD_ROGUE, 9L));
    }
}
