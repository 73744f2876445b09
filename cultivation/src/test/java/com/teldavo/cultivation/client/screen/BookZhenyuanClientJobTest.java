/*
 * Gives the player one unspent zhenyuan point, syncs it and spends it on constitution from the
 * cultivation book, then checks that the pool drops to zero and that constitution rose by exactly
 * one.
 */
package com.teldavo.cultivation.client.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.event.CapabilityEvents;
import host.Launcher;
import org.junit.jupiter.api.Test;

/** A free zhenyuan point is spent on an attribute from the cultivation book. */
class BookZhenyuanClientJobTest {
    @Test
    void aZhenyuanPointIsSpentFromTheBook() {
        Launcher host = TestHost.get();
        host.run("tick 1");
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        data.addUnallocatedZhenyuan(1);
        // The baseline is read before spending, so the check holds whatever constitution the
        // player started with.
        int constitution = data.getAttrConstitution();
        // The client book must see the free point before it offers the spend button.
        CapabilityEvents.syncToClient(host.player);
        host.run("key key.teldavo_cultivation.open_cultivation_book");
        host.run("press screen.teldavo_cultivation.cultivation.spend_zhenyuan.constitution");
        host.run("close");
        assertEquals(0, data.getUnallocatedZhenyuan());
        assertEquals(constitution + 1, data.getAttrConstitution());
    }
}
