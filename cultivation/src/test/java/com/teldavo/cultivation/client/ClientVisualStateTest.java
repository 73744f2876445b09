/*
 * Checks that ChargingPreviewHandler keeps a lotus target id that is set, such as 42, and reports
 * -1 once a negative id such as -5 is set, leaving the static target cleared.
 */
package com.teldavo.cultivation.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ClientVisualStateTest {
    @Test
    void theLotusChargeTargetIsMinusOneWhenCleared() {
        ChargingPreviewHandler.setBuddhaFireLotusTarget(42);
        assertEquals(42, ChargingPreviewHandler.currentBuddhaFireLotusTargetId());
        ChargingPreviewHandler.setBuddhaFireLotusTarget(-5);
        assertEquals(-1, ChargingPreviewHandler.currentBuddhaFireLotusTargetId());
    }
}
