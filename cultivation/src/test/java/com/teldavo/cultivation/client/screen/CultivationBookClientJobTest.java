/*
 * Opens the cultivation book by its key and checks a screen dump for the screen class, its buttons
 * and the values it displays. The second test saves the player's cultivation data as NBT, raises
 * the realm with a token while the book is open, and restores and syncs the saved data afterwards.
 */
package com.teldavo.cultivation.client.screen;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.event.CapabilityEvents;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;

/** The book's key opens the cultivation book, whose controls are its buttons and which shows the values it reads. */
class CultivationBookClientJobTest {
    @Test
    void theBookKeyOpensTheBookWithItsControls() {
        Launcher host = TestHost.get();
        host.run("tick 1");
        // Earlier output is dropped, so only this dump is searched.
        TestHost.output();
        host.run("key key.teldavo_cultivation.open_cultivation_book");
        host.run("screen");
        host.run("close");
        String out = TestHost.output();
        assertTrue(out.contains("screen: " + CultivationScreen.class.getName()), out);
        // The trailing newline makes the match exact, so a longer key sharing this prefix would
        // not pass.
        assertTrue(out.contains("button screen.teldavo_cultivation.cultivation.breakthrough\n"), out);
        assertTrue(out.contains("button screen.teldavo_cultivation.cultivation.spend_zhenyuan.constitution\n"), out);
    }

    @Test
    void theBookShowsTheRealmAndLifespanItReads() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        // A snapshot of the whole record, so finally can undo the realm change.
        CompoundTag saved = data.serializeNBT();
        try {
            host.run("tick 1");
            // The origin draw that a new player is shown closes first.
            host.run("close");
            host.run("key key.teldavo_cultivation.open_cultivation_book");
            TestHost.output();
            // The token is used while the book is open, so the check shows the open book picking
            // up the new realm after a tick.
            host.run("use teldavo_cultivation:realm_token_golden_core");
            host.run("tick 1");
            host.run("screen");
            String out = TestHost.output();
            assertTrue(out.contains("text screen.teldavo_cultivation.attr.id.realm[hud.teldavo_cultivation.npc_overhead.realm_stage["
                    + "realm.teldavo_cultivation.golden_core, sub_stage.teldavo_cultivation.early]]\n"), out);
            // A lifespan of 300 is expected once the player is at early Golden Core.
            assertTrue(out.contains("text screen.teldavo_cultivation.attr.lifespan[300]\n"), out);
        } finally {
            host.run("close");
            data.deserializeNBT(saved);
            // The restored data is synced, so the client stops showing the raised realm.
            CapabilityEvents.syncToClient(host.player);
        }
    }
}
