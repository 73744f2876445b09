/*
 * Opens the cultivation book by its key and presses its auto-sedimentation control twice, checking
 * the server-side data after each press; finally closes the book and turns the setting off
 * whatever the result.
 */
package com.teldavo.cultivation.client.screen;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import host.Launcher;
import org.junit.jupiter.api.Test;

/** The book's auto-sedimentation control switches the setting on, and again off. */
class BookAutoSedimentationClientJobTest {
    @Test
    void theBookTogglesAutoSedimentationTwice() {
        Launcher host = TestHost.get();
        // Fetched before the try, so finally can reset the setting even after a failed assertion.
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        try {
            host.run("tick 1");
            host.run("close"); // the identity draw a fresh player is shown first
            host.run("key key.teldavo_cultivation.open_cultivation_book");
            host.run("press screen.teldavo_cultivation.cultivation.auto_sedimentation");
            // A tick after each press lets the toggle reach the player's data before it is read.
            host.run("tick 1");
            assertTrue(data.isAutoSedimentation(), TestHost.output());
            host.run("press screen.teldavo_cultivation.cultivation.auto_sedimentation");
            host.run("tick 1");
            assertFalse(data.isAutoSedimentation(), TestHost.output());
        } finally {
            host.run("close");
            data.setAutoSedimentation(false);
        }
    }
}
