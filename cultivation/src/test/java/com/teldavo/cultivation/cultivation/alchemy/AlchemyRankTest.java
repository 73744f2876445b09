/*
 * Drives crafting experience through the alchemy and refining rank ladders on plain data. It
 * checks that an add returns whether the rank rose, that leftover experience carries over, that
 * rank and experience survive a save and load, and that the immortal refining rank is the top.
 */
package com.teldavo.cultivation.cultivation.alchemy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.refining.RefiningRank;
import org.junit.jupiter.api.Test;

/** Crafting experience climbs the alchemy and refining ladders one step at a time and stops at the immortal rank. */
class AlchemyRankTest {
    @Test
    void experiencePaysEachRanksStepCarriesTheRestAndStopsAtImmortal() {
        TestHost.get();
        CultivationData data = new CultivationData();
        // Experience needed to leave Apprentice.
        int first = AlchemyRank.APPRENTICE.xpToNext();
        // One short of the step returns false and keeps the rank.
        assertFalse(data.addAlchemyXp(first - 1), "one short of the step");
        assertSame(AlchemyRank.APPRENTICE, data.getAlchemyRank());
        // The gain is 1 to finish Apprentice, all of Rank 1's step, then 7 more. That is two
        // rank-ups, ending at Rank 2 with 7 left over.
        assertTrue(data.addAlchemyXp(1 + AlchemyRank.RANK_1.xpToNext() + 7), "a big gain can climb two steps");
        assertSame(AlchemyRank.RANK_2, data.getAlchemyRank());
        assertEquals(7, data.getAlchemyXp(), "the rest is banked toward the next step");

        CultivationData loaded = new CultivationData();
        // A round trip through saved data keeps both the rank and the leftover 7.
        loaded.deserializeNBT(data.serializeNBT());
        assertSame(AlchemyRank.RANK_2, loaded.getAlchemyRank());
        assertEquals(7, loaded.getAlchemyXp());

        // The largest int is enough to reach Immortal from the start.
        assertTrue(data.addRefiningXp(Integer.MAX_VALUE), "refining climbs the same way");
        assertSame(RefiningRank.IMMORTAL, data.getRefiningRank());
        // At Immortal, more experience returns false and the rank stays.
        assertFalse(data.addRefiningXp(Integer.MAX_VALUE), "the immortal rank is the last");
        assertSame(RefiningRank.IMMORTAL, data.getRefiningRank());
    }
}
