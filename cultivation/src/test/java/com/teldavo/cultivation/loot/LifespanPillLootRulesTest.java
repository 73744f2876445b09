/*
 * Probes LifespanPillLootRules with rolls placed just inside and just outside band edges, using
 * the class's own CHEST_TOTAL_CHANCE and NPC band constants instead of copied literals so the
 * checks follow any retuning.
 */
package com.teldavo.cultivation.loot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.registry.ModItems;
import java.util.UUID;
import org.junit.jupiter.api.Test;

/** Which lifespan pill a chest roll or a cultivator's gift gives: a roll maps to one pill band, gated by realm for NPCs. */
class LifespanPillLootRulesTest {
    @Test
    void chestRollsMapToTheirBandsAndMissAboveTheTotal() {
        TestHost.get();
        // 0.0 and 0.0099 both land on the low longevity pill, so that first band covers at least
        // [0, 0.0099]; 0.012 already lies in the mid youth band.
        assertEquals(ModItems.PILL_LONGEVITY_LOW.get(), LifespanPillLootRules.rollChestPill(0.0));
        assertEquals(ModItems.PILL_LONGEVITY_LOW.get(), LifespanPillLootRules.rollChestPill(0.0099));
        assertEquals(ModItems.YOUTH_PILL_MID.get(), LifespanPillLootRules.rollChestPill(0.012));
        assertEquals(ModItems.PILL_LONGEVITY_IMMORTAL.get(),
                LifespanPillLootRules.rollChestPill(LifespanPillLootRules.CHEST_TOTAL_CHANCE - 1.0E-9));
        assertNull(LifespanPillLootRules.rollChestPill(LifespanPillLootRules.CHEST_TOTAL_CHANCE));
        // NaN and negative rolls give null rather than falling into any band.
        assertNull(LifespanPillLootRules.rollChestPill(Double.NaN));
        assertNull(LifespanPillLootRules.rollChestPill(-0.001));
    }

    @Test
    void aCultivatorGivesOnlyPillsItsRealmHasReachedAndAlwaysTheSameOne() {
        TestHost.get();
        // lowOnly sums the first two NPC bands; a roll just past it misses at Foundation Building
        // but reaches the mid longevity band at Golden Core, so a higher realm opens further
        // bands.
        double lowOnly = LifespanPillLootRules.NPC_LONGEVITY_LOW + LifespanPillLootRules.NPC_YOUTH_MID;
        assertNull(LifespanPillLootRules.rollNpcPill(0.0, Realm.QI_REFINING), "below Foundation Building nothing");
        assertEquals(ModItems.PILL_LONGEVITY_LOW.get(), LifespanPillLootRules.rollNpcPill(0.0, Realm.FOUNDATION_BUILDING));
        assertNull(LifespanPillLootRules.rollNpcPill(lowOnly + 1.0E-6, Realm.FOUNDATION_BUILDING));
        assertEquals(ModItems.PILL_LONGEVITY_MID.get(), LifespanPillLootRules.rollNpcPill(lowOnly + 1.0E-6, Realm.GOLDEN_CORE));
        // A null realm gives null instead of failing.
        assertNull(LifespanPillLootRules.rollNpcPill(0.0, null));
        UUID npc = UUID.fromString("00000000-0000-4000-8000-000000006003");
        // rollNpcPill also takes a UUID; two calls with the same id and realm must return the same
        // pill.
        assertEquals(LifespanPillLootRules.rollNpcPill(npc, Realm.NASCENT_SOUL), LifespanPillLootRules.rollNpcPill(npc, Realm.NASCENT_SOUL));
    }
}
