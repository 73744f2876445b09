/*
 * Runs /demontower leave while the host player is outside the tower and expects result 0, no
 * pending return and no returning message. Output is drained first so only this command's text is
 * searched.
 */
package com.teldavo.cultivation.cultivation.tower;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.teldavo.cultivation.TestHost;
import host.Launcher;
import org.junit.jupiter.api.Test;

/** /demontower leave only starts a return from inside the tower. */
class TowerRuntimeTest {
    @Test
    void leavingOutsideTheTowerIsRefusedAndQueuesNoReturn() {
        Launcher host = TestHost.get();
        TestHost.output();
        assertEquals(0, host.command("demontower leave"));
        assertFalse(TowerRuntime.pending(host.player.m_20148_()));
        assertFalse(TestHost.output().contains("tower.teldavo_cultivation.returning"));
    }
}
