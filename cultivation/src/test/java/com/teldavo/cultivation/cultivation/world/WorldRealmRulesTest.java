/*
 * Exercises the static rules of WorldRealmRules for the human world and for LINGJIE. They cover
 * the ceiling realm for a current realm, whether a step may advance, the message key for a held
 * breakthrough, how gains are slowed and carried, and the realm and stage a world allows. Every
 * check is a plain call with fixed arguments.
 */
package com.teldavo.cultivation.cultivation.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;

/** The human worlds hold cultivation at the soul formation: one may enter it, not pass it, and gains there slow to a hundredth. */
class WorldRealmRulesTest {
    @Test
    void theOverworldCeilingAdmitsTheSoulFormationOnlyAtItsStart() {
        TestHost.get();
        // A Golden Core is capped at Soul Formation in the human world and at True Immortal in
        // Lingjie, while Lingjie returns null for a Loose Immortal.
        assertEquals(Realm.SOUL_FORMATION, WorldRealmRules.ceiling(Level.f_46428_, Realm.GOLDEN_CORE));
        assertEquals(Realm.TRUE_IMMORTAL, WorldRealmRules.ceiling(WorldRealmRules.LINGJIE, Realm.GOLDEN_CORE));
        assertNull(WorldRealmRules.ceiling(WorldRealmRules.LINGJIE, Realm.LOOSE_IMMORTAL));
        // In the human world, entering Soul Formation early from the Nascent Soul peak is allowed,
        // but moving within it or past it is refused; Lingjie lets the peak go on.
        assertTrue(WorldRealmRules.mayAdvance(Level.f_46428_, Realm.NASCENT_SOUL, SubStage.PEAK, Realm.SOUL_FORMATION, SubStage.EARLY));
        assertFalse(WorldRealmRules.mayAdvance(Level.f_46428_, Realm.SOUL_FORMATION, SubStage.EARLY, Realm.SOUL_FORMATION, SubStage.MIDDLE));
        assertFalse(WorldRealmRules.mayAdvance(Level.f_46428_, Realm.SOUL_FORMATION, SubStage.PEAK, Realm.LOOSE_IMMORTAL, SubStage.EARLY));
        assertTrue(WorldRealmRules.mayAdvance(WorldRealmRules.LINGJIE, Realm.SOUL_FORMATION, SubStage.PEAK, Realm.LOOSE_IMMORTAL, SubStage.EARLY));
        assertEquals("progression.teldavo_cultivation.world_ceiling_human",
                WorldRealmRules.breakthroughCeilingKey(Level.f_46428_, Realm.SOUL_FORMATION, SubStage.EARLY));
        // An empty key marks a breakthrough that no ceiling holds.
        assertEquals("", WorldRealmRules.breakthroughCeilingKey(Level.f_46428_, Realm.GOLDEN_CORE, SubStage.EARLY));
    }

    @Test
    void gainsAtTheCeilingKeepAHundredthAndCarryTheRest() {
        // Worked: 250 raw points plus a carry of 60 make 310 hundredths, so 3 whole points pass
        // and 10 stay carried.
        WorldRealmRules.Gain slowed = WorldRealmRules.gain(Level.f_46428_, Realm.SOUL_FORMATION, 250L, 60);
        assertEquals(3L, slowed.whole());
        assertEquals(10, slowed.remainder());
        // Below the ceiling nothing is slowed: all 250 points pass.
        WorldRealmRules.Gain free = WorldRealmRules.gain(Level.f_46428_, Realm.GOLDEN_CORE, 250L, -1);
        assertEquals(250L, free.whole());
        assertEquals(99, free.remainder());
        // A Mahayana late stage in the human world is pulled down to Soul Formation early.
        assertEquals(Realm.SOUL_FORMATION, WorldRealmRules.natural(Level.f_46428_, Realm.MAHAYANA, SubStage.LATE, 3).realm());
        assertEquals(SubStage.EARLY, WorldRealmRules.natural(Level.f_46428_, Realm.MAHAYANA, SubStage.LATE, 3).stage());
    }
}
