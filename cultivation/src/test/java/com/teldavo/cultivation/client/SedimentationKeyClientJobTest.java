/*
 * Tests the sedimentation key. Progress is set five above the next cost and the key is pressed.
 * The output must then contain the success key with that cost, and progress must fall below the
 * cost.
 */
package com.teldavo.cultivation.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.RealmSedimentation;
import host.Launcher;
import org.junit.jupiter.api.Test;

/** The sedimentation key turns cultivation progress into zhenyuan and says so. */
class SedimentationKeyClientJobTest {
    @Test
    void theKeyExchangesProgress() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        // With progress at cost + 5, paying exactly the cost leaves 5. For example, a cost of 100
        // gives 105 and then 5, which is below 100.
        long cost = RealmSedimentation.nextCost(data);
        data.setCultivationProgress(cost + 5L);
        // Reading the output here empties it, so the check below sees only the key's message.
        TestHost.output();
        host.run("key key.teldavo_cultivation.sedimentation");
        assertTrue(TestHost.output().contains("sedimentation.hotkey.success[" + cost + "]"));
        assertTrue(data.getCultivationProgress() < cost, "the progress paid for it");
    }
}
