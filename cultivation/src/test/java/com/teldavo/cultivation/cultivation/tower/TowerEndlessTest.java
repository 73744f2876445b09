/*
 * Checks the endless tower's rank arithmetic without a server. The per-wave step is two or three
 * and is stable for a given chain and wave. nextRank adds a step, caps the result at rank 11, and
 * maps an out-of-range stored step into 2..3.
 */
package com.teldavo.cultivation.cultivation.tower;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import java.util.UUID;
import org.junit.jupiter.api.Test;

/** The endless tower: each wave climbs two or three ranks, fixed per run, from true immortal to the top rank and no further. */
class TowerEndlessTest {
    @Test
    void wavesClimbTwoOrThreeRanksAndStopAtTheTop() {
        UUID chain = UUID.randomUUID();
        for (long wave = 1; wave <= 20; wave++) {
            int step = TowerEndless.step(chain, wave);
            assertTrue(step == 2 || step == 3);
            assertEquals(step, TowerEndless.step(chain, wave), "fixed for a run and wave");
        }
        assertEquals(7, TowerEndless.nextRank(4, 3));
        assertEquals(11, TowerEndless.maximumRank());
        // Rank 10 plus 3 would be 13, which is cut back to 11.
        assertEquals(11, TowerEndless.nextRank(10, 3), "capped at the top rank");
        assertEquals(2, TowerEndless.nextRank(-5, 0), "a stored step is forced into 2..3");
        assertEquals(TowerEndless.maximumRank(), TowerEndless.nextRank(TowerEndless.maximumRank(), 3));
        // Ranks below and above the range map to the first and last realms.
        assertEquals(Realm.TRUE_IMMORTAL, TowerEndless.realm(-3));
        assertEquals(Realm.GREAT_DAO_SAINT, TowerEndless.realm(99));
        assertEquals(0, TowerEndless.initialRank(new CultivationData()), "a mortal starts at the first rank");
    }
}
