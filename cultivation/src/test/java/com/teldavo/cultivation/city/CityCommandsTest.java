/*
 * Starts a small-city locate, retrying up to 400 times with a 50 ms sleep and one server tick
 * between tries until the command returns 1. A second locate is then started; it must return 0 and
 * print the pending key. Up to 400 more ticks are polled until a found, absent or failed key shows
 * up, and only found or absent passes.
 */
package com.teldavo.cultivation.city;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import host.Launcher;
import org.junit.jupiter.api.Test;

/** /xiaoxiangcity locate: one search per player at a time, run off the server thread, answered on a later tick. */
class CityCommandsTest {
    @Test
    void aSecondSearchWaitsForTheFirstWhoseAnswerComesBackOnATick() throws InterruptedException {
        Launcher host = TestHost.get();
        int started = 0;
        // A result of 0 means no search was started. Each retry sleeps and ticks once, so the
        // whole loop waits about twenty seconds at most.
        for (int i = 0; i < 400 && started == 0; i++) {
            started = host.command("xiaoxiangcity locate small");
            if (started == 0) {
                Thread.sleep(50);
                host.tick(1);
            }
        }
        assertEquals(1, started);
        // Drains the output left by the first command, so the pending check reads only the second
        // command's text.
        TestHost.output();
        assertEquals(0, host.command("xiaoxiangcity locate"));
        assertTrue(TestHost.output().contains("command.xiaoxiangcity.pending"));
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < 400 && out.indexOf("command.xiaoxiangcity.found") < 0 && out.indexOf("command.xiaoxiangcity.absent") < 0
                && out.indexOf("command.xiaoxiangcity.failed") < 0; i++) {
            Thread.sleep(50);
            host.tick(1);
            out.append(TestHost.output());
        }
        // A failed key ends the loop but fails here, and the collected output becomes the failure
        // message.
        assertTrue(out.indexOf("command.xiaoxiangcity.found") >= 0 || out.indexOf("command.xiaoxiangcity.absent") >= 0, out.toString());
    }
}
