/*
 * Raises the player to Foundation Building and uses two technique books in turn, then equips the
 * second from the cultivation book. The test checks that both techniques end up equipped, in the
 * order they were learned.
 */
package com.teldavo.cultivation.client.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.event.CapabilityEvents;
import host.Launcher;
import java.util.List;
import org.junit.jupiter.api.Test;

/** The first technique book equips itself; a second learned technique is equipped from the cultivation book. */
class BookTechniqueClientJobTest {
    @Test
    void aSecondTechniqueIsEquippedFromTheBook() {
        Launcher host = TestHost.get();
        host.run("tick 1");
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        // The realm is raised and synced before the books are used, so learning them is not
        // refused.
        data.setRealm(Realm.FOUNDATION_BUILDING);
        CapabilityEvents.syncToClient(host.player);
        // This first book equips itself, so it needs no button.
        host.run("use teldavo_cultivation:technique_book_basic_body");
        host.run("use teldavo_cultivation:technique_book_basic_mind");
        host.run("key key.teldavo_cultivation.open_cultivation_book");
        host.run("press screen.teldavo_cultivation.cultivation.equip_technique.basic_mind");
        host.run("close");
        // The list must hold body then mind, in the order they were equipped.
        assertEquals(List.of("basic_body", "basic_mind"), data.getEquippedTechniqueIds());
    }
}
