package com.teldavo.cultivation.cultivation.sect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.registry.ModItems;
import org.junit.jupiter.api.Test;

/** The harvested gourd is a spirit-plant good a sect may ask for, though it has no seed of its own. */
class SectTaskMarketRulesTest {
    @Test
    void aSectMayRequestTheHarvestedGourdAndEachPlantKeepsItsSeed() {
        TestHost.get();
        assertTrue(SectTaskMarketRules.isCuratedRequestItem(ModItems.GOURD.get()));
        assertTrue(ModItems.SPIRIT_PLANT_GOODS.contains(ModItems.GOURD));
        assertEquals(ModItems.SPIRIT_PLANT_SEEDS.size(), ModItems.SPIRIT_PLANT_ITEMS.size(), "the plants pair with the seeds by index");
        assertTrue(!ModItems.SPIRIT_PLANT_ITEMS.contains(ModItems.GOURD));
    }
}
