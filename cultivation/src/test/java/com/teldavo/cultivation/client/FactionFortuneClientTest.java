/*
 * Gives FactionFortuneClient a righteous share of 6500 and checks that the evil share is the rest
 * of 10000, 3500, and that a disconnect resets the points to -1.
 */
package com.teldavo.cultivation.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.teldavo.cultivation.cultivation.MoralityHelper;
import org.junit.jupiter.api.Test;

class FactionFortuneClientTest {
    @Test
    void theReceivedFortuneSplitsTenThousandPointsUntilLogout() {
        FactionFortuneClient.receive(6500);
        assertEquals(6500, FactionFortuneClient.points(MoralityHelper.Path.RIGHTEOUS));
        assertEquals(3500, FactionFortuneClient.points(MoralityHelper.Path.EVIL));
        FactionFortuneClient.disconnect(null);
        assertEquals(-1, FactionFortuneClient.points(MoralityHelper.Path.EVIL));
    }
}
