/*
 * Covers sect upkeep with one member helper that places a WanderingCultivatorEntity, gives it a
 * role on both the entity and the saved roster, and asserts the roster accepted it. The first case
 * promotes a servant on the tick boundary. The second forces maintenance directly through
 * runSectMaintenanceForGameTest, so it needs no ticking.
 */
package com.teldavo.cultivation.cultivation.sect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import org.junit.jupiter.api.Test;

/** The sect's upkeep: servants at the disciple gate are apprenticed on the sect's minute, and a forced upkeep sends the recruitment chief out. */
class SectMaintenanceTest {
    private static WanderingCultivatorEntity member(ServerLevel level, SectSavedData data, SectSavedData.SectRecord sect, SectRole role, BlockPos pos) {
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        npc.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0.0F, 0.0F);
        npc.assignSectMembership(sect.id, sect.name, role, pos, null, null, null, false);
        npc.m_21557_(true);
        level.m_7967_(npc);
        assertTrue(data.registerNpcMember(npc, sect.id, role, pos, null, null, null));
        return npc;
    }

    @Test
    void onTheSectMinuteAServantAtLateQiRefiningBecomesItsNearestEldersOuterDiscipleAndOneBelowStaysAServant() {
        Launcher host = TestHost.get();
        ServerLevel level = host.level;
        SectSavedData data = SectSavedData.get(level);
        BlockPos center = new BlockPos(110_300, 64, 100);
        SectSavedData.SectRecord record = data.getOrCreateGeneratedSect(level, 1_100_301L, center, false, 32);
        String sect = record.id;
        try {
            // The sect is flagged as interacted only for this case and unflagged in finally, since
            // getOrCreateGeneratedSect hands the same record back to a later caller using this
            // seed.
            data.setSectInteractedForGameTest(sect, true);
            WanderingCultivatorEntity elder = member(level, data, record, SectRole.ELDER, center.m_7918_(1, 0, 1));
            // The elder stands two blocks from ready and three from young, all along x at z + 1;
            // it is the elder the mentorship check expects.
            WanderingCultivatorEntity ready = member(level, data, record, SectRole.SERVANT, center.m_7918_(3, 0, 1));
            WanderingCultivatorEntity young = member(level, data, record, SectRole.SERVANT, center.m_7918_(4, 0, 1));
            data.setMemberCultivationForGameTest(sect, ready.m_20148_(), Realm.QI_REFINING, SubStage.LATE);
            // Only the substage differs: LATE passes the disciple gate, and MIDDLE, one step
            // below, does not.
            data.setMemberCultivationForGameTest(sect, young.m_20148_(), Realm.QI_REFINING, SubStage.MIDDLE);

            // From game time 0 this runs 1201 ticks, reaching 1201, one past the first 1200
            // boundary.
            host.tick((int) (1200L - level.m_46467_() % 1200L) + 1);
            assertEquals(SectRole.OUTER_DISCIPLE.id(), data.memberRoleIdForGameTest(sect, ready.m_20148_()));
            assertEquals(elder.m_20148_(), data.memberMentorIdForGameTest(sect, ready.m_20148_()));
            // The promotion must reach the loaded entity as well as the saved roster, which
            // getSectRole reads.
            assertEquals(SectRole.OUTER_DISCIPLE, ready.getSectRole(), "the loaded body wears its new rank");
            assertEquals(1, data.eventCountForGameTest(sect, SectSavedData.SectEventType.MENTORSHIP));
            assertEquals(SectRole.SERVANT.id(), data.memberRoleIdForGameTest(sect, young.m_20148_()), "below the gate it stays a servant");
        } finally {
            data.setSectInteractedForGameTest(sect, false);
        }
    }

    @Test
    void aForcedUpkeepSendsTheRecruitmentChiefOutEvenAtTheBaseline() {
        Launcher host = TestHost.get();
        ServerLevel level = host.level;
        SectSavedData data = SectSavedData.get(level);
        BlockPos center = new BlockPos(110_500, 64, 100);
        SectSavedData.SectRecord record = data.getOrCreateGeneratedSect(level, 1_100_501L, center, false, 32);
        WanderingCultivatorEntity elder = member(level, data, record, SectRole.ELDER, center.m_7918_(1, 0, 1));
        // With the baseline set to 1, the forced run (true) must still appoint the elder as chief
        // and start a recruit journey.
        data.setPopulationBaselineForGameTest(record.id, 1);
        assertTrue(data.runSectMaintenanceForGameTest(level, record.id, true));
        assertEquals(elder.m_20148_(), data.hallChiefUuidForGameTest(record.id, "recruitment"));
        assertEquals("recruit", data.journeyKindForGameTest(record.id, elder.m_20148_()));
    }
}
