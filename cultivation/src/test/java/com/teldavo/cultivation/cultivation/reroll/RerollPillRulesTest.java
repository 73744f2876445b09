/*
 * Checks the reroll pill rules, mostly as pure functions. A chest roll value is matched against
 * cumulative pill chances, a bone change must differ from the current physique, and a rebirth
 * climbs one rarity with IMMORTAL as the ceiling. The rebirth's health pulses over its duration
 * are also counted. Only the chest roll needs the host, because it returns registered items.
 */
package com.teldavo.cultivation.cultivation.reroll;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.Physique;
import com.teldavo.cultivation.registry.ModItems;
import net.minecraft.util.RandomSource;
import org.junit.jupiter.api.Test;

/** The reroll pills: which one a chest roll finds, what a bone change or rebirth may give, and the rebirth's drain. */
class RerollPillRulesTest {
    @Test
    void aChestRollWalksTheCumulativeChancesAndFindsNothingAbovePointZeroThreeSix() {
        // Readies the host so the registered pill items compared below exist.
        TestHost.get();
        assertSame(ModItems.SPIRIT_ROOT_CLEANSING_PILL.get(), RerollPillRules.rollChestPill(0.0));
        // 0.010 already finds the second pill, so the first pill's band ends at or below 0.010.
        assertSame(ModItems.BLOOD_CHANGING_PILL.get(), RerollPillRules.rollChestPill(0.010));
        // 0.0359 sits just under the last cumulative bound, and 0.037 just above it finds no pill.
        assertSame(ModItems.REBIRTH_BONE_PILL.get(), RerollPillRules.rollChestPill(0.0359));
        assertNull(RerollPillRules.rollChestPill(0.037));
    }

    @Test
    void aChangedBoneIsNeverTheSameAndARebirthClimbsOneRarity() {
        // A fixed seed makes the 50 draws repeat identically on every run.
        RandomSource random = RandomSource.m_216335_(11L);
        Physique current = Physique.weightedPoolFor(com.teldavo.cultivation.cultivation.race.Race.HUMAN).get(0);
        for (int i = 0; i < 50; i++) {
            assertNotEquals(current, RerollPillRules.changeBone(current, random));
        }
        Physique reborn = RerollPillRules.rebirth(null, random);
        // Rebirth may yield null; when it does not, the missing current physique counts as low and
        // climbs to mid.
        if (reborn != null) {
            assertEquals(Physique.Rarity.MID, reborn.rarity(), "no physique counts as low, so it rises to mid");
        }
        assertEquals(Physique.Rarity.IMMORTAL, RerollPillRules.nextRarity(Physique.Rarity.IMMORTAL));
    }

    @Test
    void theRebirthDrainsFivePulsesAndNeverKills() {
        int pulses = 0;
        float health = 20.0F;
        // Counts down the remaining ticks from REBIRTH_TICKS - 1 to 0, asking at each tick whether
        // it is a pulse.
        for (int remaining = RerollPillRules.REBIRTH_TICKS - 1; remaining >= 0; remaining--) {
            if (RerollPillRules.isRebirthPulse(remaining)) {
                pulses++;
                health = RerollPillRules.rebirthDrain(health, 20.0F);
            }
        }
        assertEquals(5, pulses);
        // Five pulses against a maximum of 20 take health from 20 to 10, half of the maximum in
        // total.
        assertEquals(10.0F, health);
        // The drain never goes below a floor of 1, and halfHealth of 1.5 gives 1 rather than 0.75.
        assertEquals(1.0F, RerollPillRules.rebirthDrain(1.5F, 5.0F));
        assertEquals(1.0F, RerollPillRules.halfHealth(1.5F));
    }
}
