/*
 * Checks that the first Puff step of the AMBER_EYE_SEEK_FORAGE effect for the TAI_BEI lineage is
 * named by the particle id "minecraft:composter".
 */
package com.teldavo.cultivation.entity.beastvfx;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import org.junit.jupiter.api.Test;

/** The beasts' spell effects, described step by step. */
class BeastSpellVfxTest {
    @Test
    void theAmberEyeForagePuffIsNamedByItsVanillaParticle() {
        // This call only starts the host; its result is not kept.
        TestHost.get();
        // If the program has no Puff step, orElseThrow fails the test.
        BeastSpellVfx.Puff puff = BeastSpellVfx.steps(BeastSpellVfx.Program.AMBER_EYE_SEEK_FORAGE, BeastLineage.TAI_BEI).stream()
                .filter(step -> step instanceof BeastSpellVfx.Puff).map(step -> (BeastSpellVfx.Puff) step).findFirst().orElseThrow();
        assertEquals("minecraft:composter", BeastSpellVfx.particleId(puff.particle()));
    }
}
