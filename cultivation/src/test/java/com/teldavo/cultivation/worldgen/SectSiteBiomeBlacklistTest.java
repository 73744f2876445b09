package com.teldavo.cultivation.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.config.ModCommonConfig;
import host.Launcher;
import java.util.List;
import org.junit.jupiter.api.Test;

/** The sect biome blacklist of the config vetoes a sect site whose centre lies in a listed biome. */
class SectSiteBiomeBlacklistTest {
    @Test
    void aBlacklistedBiomeKeepsTheCellsSectAway() {
        Launcher host = TestHost.get();
        SectSettlementFeature.clearSiteCachesForGameTest();
        ModCommonConfig.SECT_BIOME_BLACKLIST.set(List.of("minecraft:plains"));
        try {
            TestHost.output();
            // World seed 0: cell (0, 1) rolls a sect at 296, 744 (SectSettlementPlaceTest), on the host's plains.
            assertEquals(0, host.command("place feature teldavo_cultivation:sect_settlement 296 64 744"));
            assertTrue(TestHost.output().contains("commands.place.feature.failed"));
        } finally {
            ModCommonConfig.SECT_BIOME_BLACKLIST.set(List.of());
            SectSettlementFeature.clearRestoreGeometryCacheForServerStop();
            SectSettlementFeature.clearSiteCachesForGameTest();
        }
    }
}
