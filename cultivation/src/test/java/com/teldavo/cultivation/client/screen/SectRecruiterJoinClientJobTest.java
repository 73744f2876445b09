/*
 * Places the sect settlement feature at three positions in kept-loaded chunks, runs 1300 ticks,
 * then finds the recruitment hall's chief by the UUID the sect data holds for him. After checking
 * that territory protection refuses the outsider at the centre, it starts the chief's recruit_a
 * action through the debug command and ticks until he is outside the sect's radius. There the
 * player interacts with him, clicks Join on the sect screen and confirms in the join dialogue, and
 * membership is asserted. Cleanup resets the centre block, the membership, the sect record, the
 * settlement caches and the deferred spawner's runtime.
 */
package com.teldavo.cultivation.client.screen;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.sect.SectHall;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.cultivation.sect.SectTerritoryProtection;
import com.teldavo.cultivation.worldgen.SectSettlementFeature;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** An outsider, kept from a placed sect's people on its ground, meets its recruitment chief out on his journey and joins. */
class SectRecruiterJoinClientJobTest {
    @Test
    void anOutsiderJoinsAtTheRecruiterBeyondTheGround() {
        Launcher host = TestHost.get();
        SectSavedData sects = SectSavedData.get(host.level);
        // The id is built from the dimension name and the fourth element returned by
        // auditLegacyAnchor, and it must match the record the placed feature makes, or
        // byId(...).orElseThrow() below fails.
        String sectId = SectSavedData.generatedSectId("minecraft:overworld",
                SectSettlementFeature.auditLegacyAnchor(host.level.m_7328_(), 18, 46, 0.25F)[3]);
        BlockPos center = new BlockPos(296, 64, 744);
        double x = host.player.m_20185_(), y = host.player.m_20186_(), z = host.player.m_20189_();
        try {
            TestHost.keepLoaded(host.level, new BlockPos(296, 64, 712), center);
            // The array's chunk, the main hall's and its door's (the tests' chunks are not decorated).
            for (int at : new int[] {744, 712, 728}) host.run("/place feature teldavo_cultivation:sect_settlement 296 64 " + at);
            host.run("tick 1300");
            Entity chief = host.level.m_8791_(sects.hallChiefUuidForGameTest(sectId, SectHall.RECRUITMENT.id()));
            // This assertion fixes the premise: on the sect's ground the outsider is refused, so
            // joining has to happen away from it.
            assertFalse(SectTerritoryProtection.allows(host.level, center, host.player), "the sect's ground keeps an outsider from its people");
            host.run("/tp Dev " + chief.m_20185_() + " " + chief.m_20186_() + " " + chief.m_20189_() + " 0 90");

            host.run("/teldavo_sect debug_perform recruit_a");
            int radius = sects.byId(sectId).orElseThrow().radius;
            // The loop compares against radius * radius (a radius of 32 gives 1024) and runs at
            // most 100 rounds of 10 ticks, that is 1000 ticks. If the chief never leaves, the job
            // goes on and the membership assertion is what fails.
            for (int i = 0; i < 100 && chief.m_20183_().m_123331_(center) <= radius * radius; i++) host.run("tick 10");
            // The player is sent 2 blocks along x from the chief's current position, near enough
            // for the interact command that follows.
            host.run("/tp Dev " + (chief.m_20185_() + 2) + " " + chief.m_20186_() + " " + chief.m_20189_());
            host.run("interact " + chief.m_19879_());
            host.run("press screen.teldavo_cultivation.wandering_cultivator.sect");
            host.run("tick 1");
            // The sect screen's Join, drawn at 198,166 of its design (see SectOverviewJoinClientJobTest).
            host.run("mouse 251 174 click");
            host.run("tick 1");
            // The Join click only opens the dialogue; this press is what must register the player,
            // checked next against the sect id.
            host.run("press sect_join.teldavo_cultivation.join");
            assertTrue(sects.isRegisteredMemberOfSect(sectId, host.player), TestHost.output());
        } finally {
            host.run("mouse 0 0");
            host.run("close");
            host.level.m_7731_(center, Blocks.f_50016_.m_49966_(), 2 | 16);
            sects.removeMember(host.player.m_20148_());
            sects.removeGeneratedSectRecordForGameTest(sectId);
            SectSettlementFeature.clearRestoreGeometryCacheForServerStop();
            SectSettlementFeature.clearSiteCachesForGameTest();
            SectSettlementFeature.DeferredSectNpcSpawner.resetRuntimeForGameTest();
            host.player.m_6021_(x, y, z);
        }
    }
}
