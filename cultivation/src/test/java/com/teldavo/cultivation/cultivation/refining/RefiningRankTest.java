/*
 * Pins the refining rank table with pure value checks and no host. Each rank's probability row
 * holds a failure cell first and then one integer percent per item tier. The test checks the
 * low-rank rows, the top-rank rates, the XP thresholds, the one-step tier upgrade and the last
 * rank's successor. It also checks the golden core grades' shatter-core trial profiles.
 */
package com.teldavo.cultivation.cultivation.refining;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.teldavo.cultivation.cultivation.GoldenCoreDao;
import com.teldavo.cultivation.cultivation.ItemTier;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

class RefiningRankTest {
    @Test
    void everyRowHoldsFailurePlusOneChancePerTierSummingToAHundred() {
        for (RefiningRank rank : RefiningRank.values()) {
            int[] row = rank.probabilities();
            // Adding an ItemTier or changing a rate must keep both of these rules for every rank:
            // one cell per tier plus failure, summing to exactly 100.
            assertEquals(ItemTier.values().length + 1, row.length);
            assertEquals(100, Arrays.stream(row).sum());
        }
    }

    @Test
    void theLowRanksKeepTheOriginalRowsAndTheTopRatesArePinned() {
        // The six-value rows mean five tiers, so index 5 is the top tier's chance, which is pinned
        // below for RANK_9 and IMMORTAL.
        assertEquals(List.of(80, 10, 4, 3, 2, 1), Arrays.stream(RefiningRank.APPRENTICE.probabilities()).boxed().toList());
        assertEquals(List.of(45, 35, 12, 5, 2, 1), Arrays.stream(RefiningRank.RANK_2.probabilities()).boxed().toList());
        assertEquals(6, RefiningRank.RANK_9.probabilities()[5]);
        assertEquals(30, RefiningRank.IMMORTAL.probabilities()[5]);
        // XP thresholds are pinned at both ends of the ladder: 400 to leave APPRENTICE and 256000
        // to leave RANK_9.
        assertEquals(400, RefiningRank.APPRENTICE.xpToNext());
        assertEquals(256000, RefiningRank.RANK_9.xpToNext());
    }

    @Test
    void anUpgradeRaisesOneTierKeepsImmortalAndKeepsFailure() {
        assertEquals(ItemTier.MID, RefiningRank.upgradeItemTier(ItemTier.LOW));
        // IMMORTAL is the ceiling, and a null tier, meaning failure, stays null instead of being
        // upgraded.
        assertEquals(ItemTier.IMMORTAL, RefiningRank.upgradeItemTier(ItemTier.IMMORTAL));
        assertNull(RefiningRank.upgradeItemTier(null));
        // The last rank's next() returns itself, so advancing past the top is a no-op rather than
        // an error.
        assertEquals(RefiningRank.IMMORTAL, RefiningRank.IMMORTAL.next());
    }

    @Test
    void shatterCoreTrialProfilesFollowTheCoreGrade() {
        // Trial health halves from HUMAN to BLOOD to EARTH, then drops to 1000 at HEAVEN.
        assertEquals(10000.0F, GoldenCoreDao.HUMAN.shatterCoreTrialMaxHealth());
        assertEquals(5000.0F, GoldenCoreDao.BLOOD.shatterCoreTrialMaxHealth());
        assertEquals(2500.0F, GoldenCoreDao.EARTH.shatterCoreTrialMaxHealth());
        assertEquals(1000.0F, GoldenCoreDao.HEAVEN.shatterCoreTrialMaxHealth());
        assertEquals(0.0F, GoldenCoreDao.HEAVEN.shatterCoreTrialRegenPerSecond());
        assertEquals(0.01F, GoldenCoreDao.HUMAN.shatterCoreTrialReflectionRatio());
        assertEquals(0.0F, GoldenCoreDao.EARTH.shatterCoreTrialReflectionRatio());
        // NONE has no profile of its own and resolves to HUMAN's trial tier.
        assertEquals(GoldenCoreDao.HUMAN, GoldenCoreDao.NONE.shatterCoreTrialTier());
    }
}
