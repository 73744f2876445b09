/*
 * Checks each sect alignment's morality range, that random draws stay inside it, and the lookup
 * from id back to alignment with its fallback.
 */
package com.teldavo.cultivation.cultivation.sect;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.util.RandomSource;
import org.junit.jupiter.api.Test;

/** A sect's moral class and the morality range that goes with it. */
class SectAlignmentTest {
    @Test
    void eachClassHoldsItsOwnRangeWithGapsBetweenAndAnUnknownIdIsRighteous() {
        assertTrue(SectAlignment.RIGHTEOUS.contains(51) && SectAlignment.RIGHTEOUS.contains(500));
        // 50 and -50 fall in no class, and 46 lies outside neutral, so the ranges leave gaps
        // instead of meeting end to end.
        assertFalse(SectAlignment.RIGHTEOUS.contains(50) || SectAlignment.NEUTRAL.contains(46) || SectAlignment.EVIL.contains(-50));
        assertTrue(SectAlignment.NEUTRAL.contains(-45) && SectAlignment.EVIL.contains(-51));
        // A fixed seed and 200 draws per alignment make the range check repeatable.
        RandomSource random = RandomSource.m_216335_(7L);
        for (SectAlignment alignment : SectAlignment.values()) {
            for (int i = 0; i < 200; i++) {
                assertTrue(alignment.contains(alignment.randomMorality(random)));
            }
            assertSame(alignment, SectAlignment.byId(alignment.id()));
        }
        // "Evil" is not an id byId accepts, and it falls back to RIGHTEOUS just as null does.
        assertSame(SectAlignment.RIGHTEOUS, SectAlignment.byId("Evil"));
        assertSame(SectAlignment.RIGHTEOUS, SectAlignment.byId(null));
    }
}
