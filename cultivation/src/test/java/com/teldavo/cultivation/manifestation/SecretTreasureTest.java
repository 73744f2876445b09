package com.teldavo.cultivation.manifestation;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.registry.ModItems;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** A secret treasure's prize: a technique book passes only up to its grade's tier. */
class SecretTreasureTest {
    @Test
    void theBloodPathBooksPassByTheirOwnTiers() {
        TestHost.get();
        ItemStack clot = new ItemStack(ModItems.techniqueBookItem(Technique.BLOOD_CLOT_ART));
        ItemStack evergreen = new ItemStack(ModItems.techniqueBookItem(Technique.EVERGREEN_BLOOD_ART));
        ItemStack bloodthirst = new ItemStack(ModItems.techniqueBookItem(Technique.BLOODTHIRST_DEMON_ART));
        // The blood clot art is the low-grade entry of the Blood Path, the evergreen art mid-grade.
        assertTrue(SecretTreasure.ordinaryAllowed(clot, SecretGrade.HUMAN));
        assertFalse(SecretTreasure.ordinaryAllowed(evergreen, SecretGrade.HUMAN));
        assertTrue(SecretTreasure.ordinaryAllowed(evergreen, SecretGrade.EARTH));
        // The bloodthirst demon art is immortal-grade: above every grade's limit.
        for (SecretGrade grade : SecretGrade.values()) {
            assertFalse(SecretTreasure.ordinaryAllowed(bloodthirst, grade), grade.name());
        }
    }
}
