/*
 * Sets the host player's race by command, runs three ticks and fails if the captured output shows
 * a failed tick or an initializer error; it then checks the pose asset's bone count.
 */
package com.teldavo.cultivation.qinglong;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.teldavo.cultivation.TestHost;
import host.Launcher;
import org.junit.jupiter.api.Test;

/** A Qinglong demon player ticks cleanly: the dragon body reads its (placeholder) model asset. */
class QinglongDemonPlayerTickTest {
    @Test
    void aQinglongDemonPlayerTicksWithoutFailing() {
        Launcher host = TestHost.get();
        // Discards earlier output so only the command and the three ticks are scanned.
        TestHost.output();
        host.run("/teldavo race set Dev demon qinglong");
        host.run("tick 3");
        String out = TestHost.output();
        // The whole output is the failure message, so the cause shows in the report.
        assertFalse(out.contains("tick failed") || out.contains("ExceptionInInitializerError"), out);
        // Pins the count at 106, so a change to the model asset fails here.
        assertEquals(106, QinglongPose.asset().bones);
    }
}
