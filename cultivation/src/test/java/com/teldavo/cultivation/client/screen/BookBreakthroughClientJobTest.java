package com.teldavo.cultivation.client.screen;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.event.CapabilityEvents;
import host.Launcher;
import org.junit.jupiter.api.Test;

/** On a full bar, a breakthrough asked for from the book (or with its key) advances the realm or fails by its roll. */
class BookBreakthroughClientJobTest {
    /** Fills the bar, asks as the words say, and reads whether the realm moved on or the roll failed. */
    private static void breakThrough(String... words) {
        Launcher host = TestHost.get();
        host.run("tick 1");
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        data.setCultivationProgress(data.getMaxCultivation());
        CapabilityEvents.syncToClient(host.player);
        TestHost.output();
        for (String word : words) {
            host.run(word);
        }
        host.run("tick 200");
        String out = TestHost.output();
        assertTrue(data.getRealm() != Realm.MORTAL || out.contains("progression.teldavo_cultivation.roll_failed"), out);
    }

    @Test
    void theBookBreaksThroughOnAFullBar() {
        breakThrough("key key.teldavo_cultivation.open_cultivation_book",
                "press screen.teldavo_cultivation.cultivation.breakthrough", "close");
    }

    @Test
    void theBreakthroughKeyAsksOnTheSavedRoute() {
        breakThrough("key key.teldavo_cultivation.breakthrough");
    }
}
