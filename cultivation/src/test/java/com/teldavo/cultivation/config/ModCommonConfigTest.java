/*
 * Exercises the game-test override layer of the common config. An override is seen both by the
 * typed accessor and by the config value's own get. Passing null removes it, and removal restores
 * the value remembered when the first override was set. It also checks that the direct setters
 * feed their accessors, and it pins the default values the game tests depend on.
 */
package com.teldavo.cultivation.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ModCommonConfigTest {
    @Test
    void aGameTestOverrideIsReadByTheAccessorAndNullPutsTheConfiguredValueBack() {
        // Reads the live value first, so the test works whichever way the config file sets it.
        boolean configured = ModCommonConfig.sectJourneysEnabled();
        ModCommonConfig.overrideForGameTest(ModCommonConfig.ENABLE_SECT_JOURNEYS, !configured);
        assertEquals(!configured, ModCommonConfig.sectJourneysEnabled());
        // The override shows on the config value itself, not only through the accessor, so code
        // reading either path sees it.
        assertEquals(!configured, ModCommonConfig.ENABLE_SECT_JOURNEYS.get());
        // A second override keeps the first remembered value, so one removal restores it.
        ModCommonConfig.overrideForGameTest(ModCommonConfig.ENABLE_SECT_JOURNEYS, configured);
        ModCommonConfig.overrideForGameTest(ModCommonConfig.ENABLE_SECT_JOURNEYS, !configured);
        ModCommonConfig.overrideForGameTest(ModCommonConfig.ENABLE_SECT_JOURNEYS, null);
        assertEquals(configured, ModCommonConfig.sectJourneysEnabled());
    }

    @Test
    void removingAnOverrideThatWasNeverSetChangesNothing() {
        double before = ModCommonConfig.spellDamageGlobalMultiplier();
        // Removing an override when none is set must leave the value alone, since a remembered
        // value only exists after an override.
        ModCommonConfig.overrideForGameTest(ModCommonConfig.SPELL_DAMAGE_GLOBAL_MULTIPLIER, null);
        assertEquals(before, ModCommonConfig.spellDamageGlobalMultiplier());
        ModCommonConfig.overrideForGameTest(ModCommonConfig.SPELL_DAMAGE_GLOBAL_MULTIPLIER, 2.0D);
        assertEquals(2.0D, ModCommonConfig.spellDamageGlobalMultiplier());
        ModCommonConfig.overrideForGameTest(ModCommonConfig.SPELL_DAMAGE_GLOBAL_MULTIPLIER, null);
        assertEquals(before, ModCommonConfig.spellDamageGlobalMultiplier());
    }

    @Test
    void settersChangeTheValuesTheAccessorsRead() {
        // Keeps the current flag so finally can put it back even if an assertion fails.
        boolean forced = ModCommonConfig.spellTerrainDestructionForceDisabled();
        try {
            ModCommonConfig.setSpellTerrainDestructionForceDisabled(true);
            assertTrue(ModCommonConfig.spellTerrainDestructionForceDisabled());
            ModCommonConfig.setSpellTerrainDestructionForceDisabled(false);
            assertFalse(ModCommonConfig.spellTerrainDestructionForceDisabled());
        } finally {
            ModCommonConfig.setSpellTerrainDestructionForceDisabled(forced);
        }
        ModCommonConfig.setSpawnSpellTerrainProtectionCenter(12, -7);
        assertEquals(12, ModCommonConfig.spawnSpellTerrainProtectionCenterX());
        assertEquals(-7, ModCommonConfig.spawnSpellTerrainProtectionCenterZ());
        // Puts the centre back at 0, 0 so later tests start from the origin.
        ModCommonConfig.setSpawnSpellTerrainProtectionCenter(0, 0);
    }

    @Test
    void defaultsTheGameTestsRelyOn() {
        // Relics in one of two ruins; bones and skulls not rarer than relics.
        assertEquals(0.5D, ModCommonConfig.ruinRelicChance(), 1e-9);
        assertTrue(ModCommonConfig.ruinBoneChance() > ModCommonConfig.ruinRelicChance());
        assertTrue(ModCommonConfig.ruinSkullChance() >= ModCommonConfig.ruinRelicChance());
        assertEquals("", ModCommonConfig.forcedCultivationDifficulty());
        assertTrue(ModCommonConfig.sectJourneysEnabled());
    }
}
