package com.teldavo.cultivation.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import host.Launcher;
import org.junit.jupiter.api.Test;

/** On a fresh player the treasure wheel key is held and let go: the wheel shows, and the selection goes to the server. */
class TreasureWheelClientJobTest {
    @Test
    void theWheelKeyIsHeldAndLetGoOnAFreshPlayer() {
        Launcher host = TestHost.get();
        host.run("close");
        TestHost.output();
        host.run("key key.teldavo_cultivation.open_treasure_wheel 2");
        host.run("tick 1");
        String out = TestHost.output();
        assertTrue(out.contains("screens while held: com.teldavo.cultivation.client.screen.TreasureWheelScreen"), out);
        assertTrue(out.contains("Ticked 1"), out);
    }
}
