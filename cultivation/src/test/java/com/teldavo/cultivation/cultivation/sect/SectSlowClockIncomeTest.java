/*
 * Runs a live host through one sect minute to show that the sect's slow clock pays cultivation
 * only to a registered member whose entity is not in the level. The member helper builds and
 * registers each cultivator with the same starting realm, sub-stage and life. The two cases
 * therefore differ only in whether the body was added to the level.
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

/** The sect's minute pays cultivation to members whose body is away; a loaded body cultivates on its own ticks instead. */
class SectSlowClockIncomeTest {
    /**
     * Creates a cultivator at the centre of the given block and gives it outer-disciple
     * membership. It is added to the level only when loaded is true, and registration with the
     * sect data must succeed either way.
     */
    private static WanderingCultivatorEntity member(ServerLevel level, SectSavedData data, SectSavedData.SectRecord sect, BlockPos pos, boolean loaded) {
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        npc.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0.0F, 0.0F);
        npc.assignSectMembership(sect.id, sect.name, SectRole.OUTER_DISCIPLE, pos, null, null, null, false);
        npc.m_21557_(true);
        if (loaded) level.m_7967_(npc);
        assertTrue(data.registerNpcMember(npc, sect.id, SectRole.OUTER_DISCIPLE, pos, null, null, null));
        data.setMemberCultivationForGameTest(sect.id, npc.m_20148_(), Realm.QI_REFINING, SubStage.EARLY);
        data.setMemberLifeForGameTest(sect.id, npc.m_20148_(), 10.0D, 0.0D);
        return npc;
    }

    @Test
    void onTheSectMinuteOnlyTheAwayMemberGainsCultivation() {
        Launcher host = TestHost.get();
        ServerLevel level = host.level;
        SectSavedData data = SectSavedData.get(level);
        BlockPos center = new BlockPos(111_500, 64, 100);
        SectSavedData.SectRecord record = data.getOrCreateGeneratedSect(level, 1_111_501L, center, false, 32);
        try {
            // The sect is flagged as interacted only for this test, and the finally block clears
            // the flag so it does not outlive the test even when an assertion fails.
            data.setSectInteractedForGameTest(record.id, true);
            WanderingCultivatorEntity home = member(level, data, record, center.m_7918_(1, 0, 1), true);
            WanderingCultivatorEntity away = member(level, data, record, center.m_7918_(2, 0, 1), false);
            // Ticks to one past the next multiple of 1200 level ticks. At time 1000 that is 200 +
            // 1 = 201 ticks; at time 0 it is 1201.
            host.tick((int) (1200L - level.m_46467_() % 1200L) + 1);
            assertEquals(0.0D, data.memberCultivationProgressForGameTest(record.id, home.m_20148_()), "the loaded body is not paid");
            assertTrue(data.memberCultivationProgressForGameTest(record.id, away.m_20148_()) > 0.0D, "the away member is");
        } finally {
            data.setSectInteractedForGameTest(record.id, false);
        }
    }
}
