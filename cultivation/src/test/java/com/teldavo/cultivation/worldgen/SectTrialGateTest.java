package com.teldavo.cultivation.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.arena.SectWorldOriginItem;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.cultivation.tower.TowerClaims274;
import com.teldavo.cultivation.realmgate.RealmGateCore;
import host.Launcher;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** A sect placed while the trial-gate snapshot is published has its trial gate, which reserves a tower for the sect. */
class SectTrialGateTest {
    // World seed 0: the array sect centred at 296, 744; its trial gate's core stands at 302, 64, 788 (chunk 18, 49).
    static final BlockPos CORE = new BlockPos(302, 64, 788);

    final Launcher host = TestHost.get();
    final String sectId = SectSavedData.generatedSectId("minecraft:overworld",
            SectSettlementFeature.auditLegacyAnchor(host.level.m_7328_(), 18, 46, 0.25F)[3]);

    @Test
    void aGeneratedSectHasItsTrialGateAndTheGateReservesItsTower() {
        TestHost.keepLoaded(host.level, CORE, CORE);
        assertEquals(1, host.command("place feature teldavo_cultivation:sect_settlement 302 64 788"));
        RealmGateCore gate = assertInstanceOf(RealmGateCore.class, host.level.m_7702_(CORE));
        assertTrue(gate.generated(), "the trial gate's core is a generated one");
        // The staged trial-gate row runs, and the gate searches for and reserves the nearest natural tower.
        for (int i = 0; i < 40 && !"reserved".equals(SectSavedData.get(host.level).towerClaims.naturalStateForGameTest(gate.identity)); i++) {
            host.tick(20);
        }
        assertEquals("reserved", SectSavedData.get(host.level).towerClaims.naturalStateForGameTest(gate.identity), "the gate reserved its tower");
    }

    @Test
    void aSectTheSnapshotHoldsKeepsItsLayoutWithoutATrialGate() {
        SectSettlementFeature.publishTrialGateLegacy(Set.of(sectId));
        assertEquals(1, host.command("place feature teldavo_cultivation:sect_settlement 302 64 788"));
        assertTrue(host.level.m_8055_(CORE).m_60795_());
    }

    @AfterEach
    void forgetTheGateAndTheSect() {
        for (BlockPos pos : BlockPos.m_121940_(CORE.m_7918_(-1, 0, -4), CORE.m_7918_(1, 8, 4))) {
            host.level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 2 | 16);
        }
        SectSettlementFeature.publishTrialGateLegacy(SectSavedData.legacyTrialGateSects(host.level));
        SectSavedData.get(host.level).removeGeneratedSectRecordForGameTest(sectId);
        // The claim of a sect that is gone ends on the claims' next pass.
        host.tick(40);
        SectSettlementFeature.clearRestoreGeometryCacheForServerStop();
        SectSettlementFeature.clearSiteCachesForGameTest();
        SectSettlementFeature.DeferredSectNpcSpawner.resetRuntimeForGameTest();
    }
}
