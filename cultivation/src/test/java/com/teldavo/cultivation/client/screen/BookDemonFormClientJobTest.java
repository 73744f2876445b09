/*
 * Makes the player a demon at the realm where the transformation is granted, syncs that to the
 * client, and presses the book's transformation toggle. The test then checks both the human-form
 * flag and the chat message key.
 */
package com.teldavo.cultivation.client.screen;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.race.DemonFormRules;
import com.teldavo.cultivation.event.CapabilityEvents;
import host.Launcher;
import org.junit.jupiter.api.Test;

/** A demon who has the transformation takes human form from the cultivation book. */
class BookDemonFormClientJobTest {
    @Test
    void aDemonTogglesItsFormFromTheBook() {
        Launcher host = TestHost.get();
        host.run("tick 1");
        host.run("/teldavo race set Dev demon");
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        // At this realm the transformation is granted, so the book shows its toggle.
        data.setRealm(DemonFormRules.AUTO_GRANT_REALM);
        // The client book reads synced data, so the new race and realm must be sent before it
        // opens.
        CapabilityEvents.syncToClient(host.player);
        // Earlier output is dropped, so the message check only sees what the toggle produced.
        TestHost.output();
        host.run("key key.teldavo_cultivation.open_cultivation_book");
        host.run("press screen.teldavo_cultivation.cultivation.toggle_spell.demon_transformation");
        // The book is closed before output is read, so the read covers the whole exchange.
        host.run("close");
        String out = TestHost.output();
        assertTrue(data.isHumanForm(), out);
        assertTrue(out.contains("message.teldavo_cultivation.demon_transformation.human_form"), out);
    }
}
