/*
 * Checks the spirit-root enum's mapping from five-bit element masks to roots and its draw pool. It
 * also checks the category weights and the cultivation-efficiency steps. Bit i of a mask stands
 * for the i-th element in the BASIC list, and each test checks one rule against that layout.
 */
package com.teldavo.cultivation.cultivation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class SpiritRootTest {
    /**
     * Order matters: index i here is bit i of a mask, so metal is 1, wood 2, water 4, fire 8,
     * earth 16.
     */
    private static final List<QiElement> BASIC =
            List.of(QiElement.METAL, QiElement.WOOD, QiElement.WATER, QiElement.FIRE, QiElement.EARTH);

    @Test
    void everyNonEmptyMaskResolvesToItsOwnRoot() {
        Set<SpiritRoot> seen = new HashSet<>();
        // Masks 1 through 31 are every non-empty subset of the five elements. Each must map to a
        // distinct root whose mask, element count and per-element answers agree with the mask.
        for (int mask = 1; mask <= 31; mask++) {
            SpiritRoot root = SpiritRoot.fromBasicElementMask(mask);
            assertNotSame(SpiritRoot.NONE, root);
            assertEquals(mask, root.basicElementMask());
            assertEquals(Integer.bitCount(mask), root.basicElementCount());
            for (int bit = 0; bit < BASIC.size(); bit++) {
                // For example, mask 5 sets bits 0 and 2, so only metal and water report true.
                assertEquals((mask & (1 << bit)) != 0, root.hasBasicElement(BASIC.get(bit)));
            }
            // Set.add returns false on a repeat, so two masks sharing one root would fail here.
            assertTrue(seen.add(root));
        }
    }

    @Test
    void outOfRangeMasksFailClosed() {
        // Zero, negative and oversized masks return NONE instead of throwing.
        assertSame(SpiritRoot.NONE, SpiritRoot.fromBasicElementMask(0));
        assertSame(SpiritRoot.NONE, SpiritRoot.fromBasicElementMask(-1));
        assertSame(SpiritRoot.NONE, SpiritRoot.fromBasicElementMask(32));
    }

    @Test
    void drawPoolIsTheBasicCombinationsPlusIceLightningAndHidden() {
        List<SpiritRoot> selectable = SpiritRoot.selectableValues();
        // 34 is the 31 basic combinations plus mutant ice, mutant lightning and heavenly hidden.
        // The second check rules out duplicates.
        assertEquals(34, selectable.size());
        assertEquals(34, new HashSet<>(selectable).size());
        assertTrue(selectable.containsAll(List.of(SpiritRoot.MUTANT_ICE, SpiritRoot.MUTANT_LIGHTNING,
                SpiritRoot.HEAVENLY_HIDDEN, SpiritRoot.FIVE_ROOT)));
        // Older roots kept for saved data, and NONE, must never be drawn.
        for (SpiritRoot legacy : List.of(SpiritRoot.TRIPLE, SpiritRoot.QUADRUPLE, SpiritRoot.HEAVENLY_SWORD,
                SpiritRoot.FIVE_ELEMENT_CHAOS, SpiritRoot.BROKEN_VEIN_BODY, SpiritRoot.NONE)) {
            assertFalse(selectable.contains(legacy));
        }
    }

    @Test
    void categoryWeightsSumToOneHundred() {
        // The weights sum to 100, so each category's weight reads as a percentage.
        assertEquals(100, SpiritRoot.Category.totalDrawWeight());
    }

    @Test
    void efficiencyFallsFromMutantToHidden() {
        // The multiplier falls as more elements mix in: single heavenly 1.35, dual 1.25, triple
        // 1.15, quadruple 1.10, five 1.05. Mutant is highest and hidden has no bonus.
        assertEquals(1.40, SpiritRoot.MUTANT_ICE.cultivationEfficiencyMultiplier(), 1e-9);
        assertEquals(1.35, SpiritRoot.HEAVENLY_METAL.cultivationEfficiencyMultiplier(), 1e-9);
        assertEquals(1.25, SpiritRoot.DUAL_METAL_WOOD.cultivationEfficiencyMultiplier(), 1e-9);
        assertEquals(1.15, SpiritRoot.TRIPLE_METAL_WOOD_WATER.cultivationEfficiencyMultiplier(), 1e-9);
        assertEquals(1.10, SpiritRoot.QUADRUPLE_METAL_WOOD_WATER_FIRE.cultivationEfficiencyMultiplier(), 1e-9);
        assertEquals(1.05, SpiritRoot.FIVE_ROOT.cultivationEfficiencyMultiplier(), 1e-9);
        assertEquals(1.00, SpiritRoot.HEAVENLY_HIDDEN.cultivationEfficiencyMultiplier(), 1e-9);
    }
}
