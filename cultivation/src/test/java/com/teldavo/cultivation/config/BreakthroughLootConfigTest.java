/*
 * Checks the breakthrough loot rules as the loot rolls read them: each natural material has a
 * configured rule, a rule's chest chance is scaled by the chest multiplier and kept between zero
 * and one, and an item outside the set has no rule. The second test changes the shared multiplier
 * through the game-test override and removes it in finally, so later reads see the configured
 * value again.
 */
package com.teldavo.cultivation.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.registry.ModItems;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** The breakthrough loot section of the common config, as the loot rolls read it. */
class BreakthroughLootConfigTest {
    @Test
    void everyNaturalMaterialHasAConfiguredRuleThatTheChestRollReads() {
        TestHost.get();
        for (String id : BreakthroughLootConfig.NATURAL_MATERIALS) {
            assertNotNull(BreakthroughLootConfig.MATERIALS.get(id), id);
        }
        BreakthroughLootConfig.Rule zhuji = BreakthroughLootConfig.rule(ModItems.ZHUJI_DAN.get());
        assertNotNull(zhuji);
        // With the configured multiplier the chest roll reads 0.010; the doubled case below reads
        // 0.020, which shows the base chance is 0.01 and the configured multiplier is 1.
        assertEquals(0.010, BreakthroughLootConfig.chance(zhuji.chestChance(), BreakthroughLootConfig.CHEST_MULTIPLIER), 1e-9);
        assertEquals(1.0 / 3.0, zhuji.weightedAcceptance().get(), 1e-9);
        assertEquals(0.5, zhuji.inventoryDeathRetention().get(), 1e-9);
        BreakthroughLootConfig.Rule jian = BreakthroughLootConfig.rule(ModItems.DONG_XU_LING_JIAN.get());
        assertEquals(0.0, jian.weightedAcceptance().get(), 1e-12);
    }

    @Test
    void multipliersScaleTheChanceClampedToOneAndOtherItemsHaveNoRule() {
        TestHost.get();
        BreakthroughLootConfig.Rule zhuji = BreakthroughLootConfig.rule(ModItems.ZHUJI_DAN.get());
        try {
            ModCommonConfig.overrideForGameTest(BreakthroughLootConfig.CHEST_MULTIPLIER, 2.0);
            assertEquals(0.020, BreakthroughLootConfig.chance(zhuji.chestChance(), BreakthroughLootConfig.CHEST_MULTIPLIER), 1e-9);
            ModCommonConfig.overrideForGameTest(BreakthroughLootConfig.CHEST_MULTIPLIER, 100.0);
            // 0.01 × 100 lands on the upper bound of 1.0, where the clamp holds it; larger
            // multipliers give the same certainty.
            assertEquals(1.0, BreakthroughLootConfig.chance(zhuji.chestChance(), BreakthroughLootConfig.CHEST_MULTIPLIER), 1e-9);
            ModCommonConfig.overrideForGameTest(BreakthroughLootConfig.CHEST_MULTIPLIER, 0.0);
            assertEquals(0.0, BreakthroughLootConfig.chance(zhuji.chestChance(), BreakthroughLootConfig.CHEST_MULTIPLIER), 1e-9);
        } finally {
            // Passing null removes the override; without this the last multiplier set here (zero)
            // would stay in force for every later test sharing the config.
            ModCommonConfig.overrideForGameTest(BreakthroughLootConfig.CHEST_MULTIPLIER, null);
        }
        assertEquals(0.010, BreakthroughLootConfig.chance(zhuji.chestChance(), BreakthroughLootConfig.CHEST_MULTIPLIER), 1e-9);
        assertNull(BreakthroughLootConfig.rule(Items.f_42416_));
    }
}
