/*
 * Checks the fixed data of the physique enum. It covers the demon blood of the five half-demon
 * stages, the size of the weighted draw pool and its half-demon share, and the mapping from old
 * spirit-root ids to physiques.
 */
package com.teldavo.cultivation.cultivation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class PhysiqueTest {
    @Test
    void halfDemonLineCarriesItsDemonBloodInEighths() {
        List<Physique> line = List.of(Physique.HALF_DEMON_FAINT, Physique.HALF_DEMON_THIN,
                Physique.HALF_DEMON_AWAKENED, Physique.HALF_DEMON_TRUE, Physique.HALF_DEMON_HARMONIZED);
        // Blood in eighths per stage. The awakened and true stages both hold 3/8, so the amount
        // does not rise at every step.
        int[] eighths = {1, 2, 3, 3, 4};
        for (int i = 0; i < line.size(); i++) {
            assertEquals(eighths[i], line.get(i).demonBloodEighths());
        }
        // Every physique is half-demon exactly when it is one of the five listed stages.
        for (Physique physique : Physique.values()) {
            assertEquals(line.contains(physique), physique.isHalfDemon());
        }
    }

    @Test
    void weightedPoolHas571EntriesWithAHalfDemonShareOf15To20Percent() {
        // The pool holds weighted entries, so its size counts repeats, not distinct physiques.
        assertEquals(571, Physique.weightedPool().size());
        double share = Physique.halfDemonPoolShare();
        // The share is a fraction, 0.15 to 0.20, and the message prints the actual value when it
        // falls outside.
        assertTrue(share >= 0.15 && share <= 0.20, "share " + share);
    }

    @Test
    void legacySpiritRootIdsMapToPhysiquesAndOthersDoNot() {
        assertSame(Physique.INNATE_SWORD_BODY, Physique.fromLegacySpiritRootId("heavenly_sword"));
        assertSame(Physique.CHAOS_BODY, Physique.fromLegacySpiritRootId("five_element_chaos"));
        assertNull(Physique.fromLegacySpiritRootId("heavenly_metal"));
        // A null id returns null instead of throwing.
        assertNull(Physique.fromLegacySpiritRootId(null));
    }
}
