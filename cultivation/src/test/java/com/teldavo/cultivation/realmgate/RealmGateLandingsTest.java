package com.teldavo.cultivation.realmgate;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.registry.ModDimensions;
import com.teldavo.cultivation.worldgen.lingjie.LingjieContent;
import host.Launcher;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;

/** The landing pool: a job's tickets load its chunks far from the player, and the ground they are made with holds a landing. */
class RealmGateLandingsTest {
    @Test
    void theBackgroundJobsFindALandingInTheChunksTheirTicketsLoad() {
        Launcher host = TestHost.get();
        // From tick 100 a job starts each second: Lingjie, Mojie, Difu, then the overworld (seed 0: chunk 199, 148).
        host.run("tick 400");
        RealmGateLandings landings = RealmGateLandings.get(host.server);
        assertTrue(landings.count(LingjieContent.WORLD) > 0, "a Lingjie landing is ready");
        assertTrue(landings.count(ModDimensions.DIFU) > 0, "a Difu landing is ready");
        assertTrue(landings.count(Level.f_46428_) > 0, "an overworld landing is ready");
    }
}
