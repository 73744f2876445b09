/*
 * Checks three fixed rules of FormationType. The sect-protection dome's Qi cost per damage point
 * follows a table by item tier. STORAGE, LIFT and TELEPORT conflict with one another but not with
 * themselves, and MAZE does not conflict with LIFT. Lift travel cost is positive and falls
 * strictly along ItemTier order, starting at 20 for LOW.
 */
package com.teldavo.cultivation.cultivation.qi.formation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.cultivation.ItemTier;

import java.util.List;

import org.junit.jupiter.api.Test;

class FormationTypeTest {
    @Test
    void domeQiPerDamageFollowsTheTierTable() {
        FormationType dome = FormationType.SECT_PROTECTION;
        // The table steps 100, 50, 20, 5, 1 from LOW to IMMORTAL, so a LOW dome is charged 100 for
        // each point of damage.
        assertEquals(100L, dome.sectProtectionQiPerDamage(ItemTier.LOW));
        assertEquals(50L, dome.sectProtectionQiPerDamage(ItemTier.MID));
        assertEquals(20L, dome.sectProtectionQiPerDamage(ItemTier.HIGH));
        assertEquals(5L, dome.sectProtectionQiPerDamage(ItemTier.SUPREME));
        assertEquals(1L, dome.sectProtectionQiPerDamage(ItemTier.IMMORTAL));
    }

    @Test
    void spatialFlagsExcludeEachOtherButNotThemselves() {
        List<FormationType> spatial = List.of(FormationType.STORAGE, FormationType.LIFT, FormationType.TELEPORT);
        for (FormationType left : spatial) {
            for (FormationType right : spatial) {
                // left != right is the expected answer, so each distinct pair must conflict and
                // each type must not conflict with itself. All nine ordered pairs are checked,
                // which also covers symmetry.
                assertEquals(left != right, left.conflictsWith(right));
            }
        }
        assertFalse(FormationType.MAZE.conflictsWith(FormationType.LIFT));
    }

    @Test
    void higherLiftTiersCostStrictlyLess() {
        // Starting at Long.MAX_VALUE lets the first tier pass with any positive cost. The loop
        // follows ItemTier.values() order, so declaration order is what this test treats as the
        // rising tier.
        long previous = Long.MAX_VALUE;
        for (ItemTier tier : ItemTier.values()) {
            long cost = FormationType.liftTravelCost(tier);
            assertTrue(cost > 0 && cost < previous);
            previous = cost;
        }
        assertEquals(20L, FormationType.liftTravelCost(ItemTier.LOW));
    }
}
