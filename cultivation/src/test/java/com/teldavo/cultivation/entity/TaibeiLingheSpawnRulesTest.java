/*
 * Checks the natural spawn band of the Taibei Linghe spawn rules without a world. The band
 * includes both its ends, four blocks below and twenty blocks above sea level, and a null ground
 * is refused.
 */
package com.teldavo.cultivation.entity;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TaibeiLingheSpawnRulesTest {
    @Test
    void naturalSpawnBandRunsFromFourBelowToTwentyAboveSeaLevel() {
        // A fixed sea level of 63 keeps the check independent of any level.
        int sea = 63;
        assertTrue(TaibeiLingheSpawnRules.isWithinNaturalSpawnBand(sea - 4, sea));
        assertTrue(TaibeiLingheSpawnRules.isWithinNaturalSpawnBand(sea + 20, sea));
        // One block past each end is refused; for example, 58 is five below 63.
        assertFalse(TaibeiLingheSpawnRules.isWithinNaturalSpawnBand(sea - 5, sea));
        assertFalse(TaibeiLingheSpawnRules.isWithinNaturalSpawnBand(sea + 21, sea));
        // Null ground is refused rather than raising an exception.
        assertFalse(TaibeiLingheSpawnRules.isAllowedGround(null));
    }
}
