/*
 * Pins SubStage's declaration order EARLY, MIDDLE, LATE, PEAK, and checks that next and prev move
 * one stage and stop at PEAK and EARLY. byId must round-trip every id, while an unknown or null id
 * gives EARLY.
 */
package com.teldavo.cultivation.cultivation.realm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class SubStageTest {
    @Test
    void stagesRiseFromEarlyToPeak() {
        assertArrayEquals(new SubStage[] {SubStage.EARLY, SubStage.MIDDLE, SubStage.LATE, SubStage.PEAK},
                SubStage.values());
    }

    @Test
    void nextAndPrevStepOneStageAndStopAtTheEnds() {
        assertSame(SubStage.MIDDLE, SubStage.EARLY.next());
        // next on PEAK returns PEAK instead of wrapping to EARLY, and prev on EARLY likewise stays
        // put.
        assertSame(SubStage.PEAK, SubStage.PEAK.next());
        assertSame(SubStage.LATE, SubStage.PEAK.prev());
        assertSame(SubStage.EARLY, SubStage.EARLY.prev());
    }

    @Test
    void byIdRoundTripsAndFallsBackToEarly() {
        for (SubStage stage : SubStage.values()) {
            assertSame(stage, SubStage.byId(stage.id()));
        }
        assertSame(SubStage.EARLY, SubStage.byId("foo"));
        assertSame(SubStage.EARLY, SubStage.byId(null));
    }
}
