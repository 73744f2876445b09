package com.teldavo.cultivation.client.screen;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import host.Launcher;
import org.junit.jupiter.api.Test;

/** The book's key opens the cultivation book, whose controls are its buttons. */
class CultivationBookClientJobTest {
    @Test
    void theBookKeyOpensTheBookWithItsControls() {
        Launcher host = TestHost.get();
        host.run("tick 1");
        TestHost.output();
        host.run("key key.teldavo_cultivation.open_cultivation_book");
        host.run("screen");
        host.run("close");
        String out = TestHost.output();
        assertTrue(out.contains("screen: " + CultivationScreen.class.getName()), out);
        assertTrue(out.contains("button screen.teldavo_cultivation.cultivation.breakthrough\n"), out);
        assertTrue(out.contains("button screen.teldavo_cultivation.cultivation.spend_zhenyuan.constitution\n"), out);
    }
}
