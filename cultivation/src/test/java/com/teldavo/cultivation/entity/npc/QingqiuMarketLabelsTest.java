package com.teldavo.cultivation.entity.npc;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;

import com.teldavo.cultivation.TestHost;
import org.junit.jupiter.api.Test;

/** The Qingqiu market reads its category labels from the language files when it loads; without them it cannot open. */
class QingqiuMarketLabelsTest {
    @Test
    void theMarketLoadsWithItsCategoryLabels() {
        TestHost.get();
        assertDoesNotThrow(() -> QingqiuMarket.catalog(1, 0));
    }
}
