package com.teldavo.cultivation.cultivation.beast;

import static org.junit.jupiter.api.Assertions.assertSame;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.registry.ModItems;
import org.junit.jupiter.api.Test;

/** Beast blood essence comes in three ranks: a mid or supreme tier names the essence of its rank. */
class BeastBloodEssenceRulesTest {
    @Test
    void theMidAndSupremeTiersGiveTheEssenceOfTheirRank() {
        TestHost.get();
        assertSame(ModItems.BEAST_BLOOD_ESSENCES.get(ItemTier.LOW).get(), BeastBloodEssenceRules.essenceItem(ItemTier.MID));
        assertSame(ModItems.BEAST_BLOOD_ESSENCES.get(ItemTier.HIGH).get(), BeastBloodEssenceRules.essenceItem(ItemTier.SUPREME));
        assertSame(ModItems.BEAST_BLOOD_ESSENCES.get(ItemTier.IMMORTAL).get(), BeastBloodEssenceRules.essenceItem(ItemTier.IMMORTAL));
    }
}
