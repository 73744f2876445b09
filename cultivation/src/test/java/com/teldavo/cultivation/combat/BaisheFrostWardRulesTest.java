/*
 * Exercises the frost ward's rules with a hit path from OUTSIDE, ten blocks out on x, to CENTRE.
 * intercept takes the tick, the hit's id, the path's start and end, the damage, and an eligibility
 * flag. It reports whether the path met the ward, whether the hit is new, how much was absorbed
 * and how much remains. The ward's hp falls only by absorbed damage.
 */
package com.teldavo.cultivation.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;
import org.junit.jupiter.api.Test;

/** The white snake's frost ward: up from tick 36 to 200 after it starts, it absorbs up to 120 of the hits that enter it, each hit once. */
class BaisheFrostWardRulesTest {
    private static final BaisheFrostWardRules.V OUTSIDE = new BaisheFrostWardRules.V(10, 1, 0);
    private static final BaisheFrostWardRules.V CENTRE = new BaisheFrostWardRules.V(0, 1, 0);

    @Test
    void aHitEnteringTheActiveWardIsAbsorbedOnceUntilItsStrengthIsSpent() {
        BaisheFrostWardRules ward = new BaisheFrostWardRules(1_000L);
        UUID first = UUID.randomUUID();
        // Started at 1000, the ward is raised from tick 1036, so tick 1035 makes no contact.
        assertFalse(ward.intercept(1_035L, first, OUTSIDE, CENTRE, 50, true).contact(), "not raised yet");
        BaisheFrostWardRules.Result hit = ward.intercept(1_036L, first, OUTSIDE, CENTRE, 50, true);
        assertTrue(hit.contact() && hit.fresh());
        assertEquals(50, hit.absorbed());
        // The starting strength of 120, less the 50 absorbed, leaves 70.
        assertEquals(70, ward.hp());
        BaisheFrostWardRules.Result again = ward.intercept(1_037L, first, OUTSIDE, CENTRE, 50, true);
        // A repeat of the same UUID is not fresh and drains nothing more.
        assertFalse(again.fresh());
        assertEquals(70, ward.hp(), "the same hit drains once");

        BaisheFrostWardRules.Result big = ward.intercept(1_040L, UUID.randomUUID(), OUTSIDE, CENTRE, 100, true);
        // Only the 70 left can be absorbed, so 30 of the 100 passes on, and reaching zero hp ends
        // the ward before its window does.
        assertEquals(70, big.absorbed());
        assertEquals(30, big.remaining());
        assertFalse(ward.active(1_041L), "spent");
        // Once the ward is spent, a new hit passes through whole.
        assertEquals(100, ward.intercept(1_042L, UUID.randomUUID(), OUTSIDE, CENTRE, 100, true).remaining());
    }

    @Test
    void missesIneligibleHitsAndTheEndOfTheWindowPassThrough() {
        BaisheFrostWardRules ward = new BaisheFrostWardRules(0L);
        // Ending at (10,1,5) keeps the path from entering the ward, so all 40 remain.
        assertEquals(40, ward.intercept(50L, UUID.randomUUID(), OUTSIDE, new BaisheFrostWardRules.V(10, 1, 5), 40, true).remaining(), "a miss");
        assertEquals(40, ward.intercept(51L, UUID.randomUUID(), OUTSIDE, CENTRE, 40, false).remaining(), "not eligible");
        // A NaN damage comes back as 0 remaining rather than NaN.
        assertEquals(0, ward.intercept(52L, UUID.randomUUID(), OUTSIDE, CENTRE, Double.NaN, true).remaining());
        // At start plus 200 the window is already closed.
        assertFalse(ward.intercept(200L, UUID.randomUUID(), OUTSIDE, CENTRE, 40, true).contact(), "expired at 200");
        // None of the misses, ineligible hits or the late hit drained the ward.
        assertEquals(120, ward.hp());
        assertNull(BaisheFrostWardRules.crossing(CENTRE, OUTSIDE), "a start inside the shell never enters");
        // A start below y 0 does not count as entering.
        assertNull(BaisheFrostWardRules.crossing(new BaisheFrostWardRules.V(10, -1, 0), CENTRE), "from below the ground");
    }
}
