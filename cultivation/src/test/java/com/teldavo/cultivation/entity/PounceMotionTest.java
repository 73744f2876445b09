/*
 * Checks the two pounce motion curves as pure functions, with no level involved.
 * XuantingPounceMotion is read by tick: the body stays flat for ticks 0 to 6, forward progress
 * never falls back, and the leap lands by tick 20. QingqiuPounceMotion is read by a fraction from
 * 0 to 1: its forward steps add up to the full distance, and its height rises from 0 to a peak at
 * the midpoint and falls back to 0.
 */
package com.teldavo.cultivation.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PounceMotionTest {
    @Test
    void xuantingPounceCrouchesLeapsAndLandsOnTheFrozenTable() {
        // Ticks 0 to 6 are the crouch, with no forward travel and no height.
        for (int tick = 0; tick < 7; tick++) {
            assertEquals(0.0F, XuantingPounceMotion.forwardFraction(tick));
            assertEquals(0.0F, XuantingPounceMotion.heightBlocks(tick));
        }
        for (int tick = 1; tick <= 44; tick++) {
            assertTrue(XuantingPounceMotion.forwardFraction(tick) >= XuantingPounceMotion.forwardFraction(tick - 1));
        }
        // By tick 20, forward progress is at least 0.99, it reaches exactly 1.0 by tick 44, and
        // the height is back to 0 at both ticks.
        assertTrue(XuantingPounceMotion.forwardFraction(20) >= 0.99F);
        assertEquals(1.0F, XuantingPounceMotion.forwardFraction(44));
        // The peak is checked at tick 10 to within 0.01 of 1.72 blocks.
        assertEquals(1.72F, XuantingPounceMotion.heightBlocks(10), 0.01F);
        assertEquals(0.0F, XuantingPounceMotion.heightBlocks(20));
        assertEquals(0.0F, XuantingPounceMotion.heightBlocks(44));
    }

    @Test
    void qingqiuPounceDeltasSumToTheWholeLeap() {
        double sum = 0.0D;
        for (int tick = 1; tick <= 40; tick++) {
            // The sum telescopes to forward(1.0) − forward(0.0), so this asserts that the whole
            // leap covers exactly DISTANCE_BLOCKS.
            sum += QingqiuPounceMotion.forward(tick / 40.0) - QingqiuPounceMotion.forward((tick - 1) / 40.0);
        }
        assertEquals(QingqiuPounceMotion.DISTANCE_BLOCKS, sum, 1.0E-9);
        assertEquals(0.0D, QingqiuPounceMotion.height(0.0D));
        assertEquals(QingqiuPounceMotion.PEAK_HEIGHT_BLOCKS, QingqiuPounceMotion.height(0.5D), 1.0E-9);
        assertEquals(0.0D, QingqiuPounceMotion.height(1.0D));
    }
}
