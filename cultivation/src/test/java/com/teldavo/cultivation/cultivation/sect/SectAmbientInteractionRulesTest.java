/*
 * Plays out a contacted sect's ambient scenes. The sect is marked contacted, the level value read
 * into dayTime is set to 2000, and two outer disciples placed two blocks apart are registered. One
 * check interval later both must play the same greeting, conversation or sparring scene, and they
 * must be free again after sparring's duration plus another interval. A second pair then gets a
 * sparring started directly, and the sparring event count must rise by exactly one over 40 ticks.
 * The finally block unmarks the sect and restores the saved value.
 */
package com.teldavo.cultivation.cultivation.sect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.sect.SectSavedData.SectEventType;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import org.junit.jupiter.api.Test;

/** A contacted sect's day: two nearby free members play an ambient scene, which ends with its kind's duration; a sparring logs one event. */
class SectAmbientInteractionRulesTest {
    /**
     * These are the scene kinds the sect's check may pick, so the test accepts any of them.
     */
    private static final Set<SectDailyScheduleRules.Activity> SCENES = Set.of(SectDailyScheduleRules.Activity.GREETING,
            SectDailyScheduleRules.Activity.CONVERSATION, SectDailyScheduleRules.Activity.SPARRING);

    /**
     * Places an outer disciple at the block's centre, gives the entity its membership, adds it to
     * the level and registers it with the sect's saved data, failing the test if registration is
     * refused.
     */
    private static WanderingCultivatorEntity member(ServerLevel level, SectSavedData data, SectSavedData.SectRecord sect, BlockPos pos) {
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        npc.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0.0F, 0.0F);
        npc.assignSectMembership(sect.id, sect.name, SectRole.OUTER_DISCIPLE, pos, null, null, null, false);
        npc.m_21557_(true);
        level.m_7967_(npc);
        assertTrue(data.registerNpcMember(npc, sect.id, SectRole.OUTER_DISCIPLE, pos, null, null, null));
        return npc;
    }

    @Test
    void aContactedSectPlaysAnAmbientSceneAtDayDutiesAndASparringIsLoggedOnce() {
        Launcher host = TestHost.get();
        ServerLevel level = host.level;
        SectSavedData data = SectSavedData.get(level);
        long dayTime = level.m_46468_();
        BlockPos center = new BlockPos(142_100, 64, 100);
        SectSavedData.SectRecord record = data.getOrCreateGeneratedSect(level, 1_420_001L, center, false, 16);
        try {
            data.setSectInteractedForGameTest(record.id, true);
            level.m_8615_(2_000L);
            WanderingCultivatorEntity first = member(level, data, record, center.m_7918_(1, 0, 0));
            WanderingCultivatorEntity second = member(level, data, record, center.m_7918_(3, 0, 0));
            // One tick past the interval makes sure at least one sect check has run.
            host.tick(SectAmbientInteractionRules.CHECK_INTERVAL_TICKS + 1);
            assertTrue(first.isSectAmbientInteractionActive() && second.isSectAmbientInteractionActive(), "the sect's check starts a scene");
            SectDailyScheduleRules.Activity scene = first.getSectDailyActivity();
            assertTrue(SCENES.contains(scene) && second.getSectDailyActivity() == scene, "both play the same scene: " + scene);
            // One sparring is expected only when the rolled scene was sparring; the other two
            // scenes log none.
            assertEquals(scene == SectDailyScheduleRules.Activity.SPARRING ? 1 : 0, data.eventCountForGameTest(record.id, SectEventType.SPARRING));
            // The wait uses sparring's duration whatever scene was rolled, so the assertion
            // expects the rolled scene to be over by then.
            host.tick(SectAmbientInteractionRules.Kind.SPARRING.durationTicks() + SectAmbientInteractionRules.CHECK_INTERVAL_TICKS);
            assertFalse(first.isSectAmbientInteractionActive() || second.isSectAmbientInteractionActive(), "the scene ends with its duration");

            // A sparring (the roll's third kind) is logged once when it starts, not on each beat.
            int sparrings = data.eventCountForGameTest(record.id, SectEventType.SPARRING);
            // The second pair sits two blocks along z from the first, again two blocks apart.
            WanderingCultivatorEntity third = member(level, data, record, center.m_7918_(1, 0, 2));
            WanderingCultivatorEntity fourth = member(level, data, record, center.m_7918_(3, 0, 2));
            // The call returns true when the scene started, which skips the random roll.
            assertTrue(data.startAmbientInteractionForGameTest(level, record.id, SectAmbientInteractionRules.Kind.SPARRING));
            host.tick(40);
            assertTrue(third.isSectAmbientInteractionActive() && fourth.isSectAmbientInteractionActive());
            // Across 40 ticks of an active sparring the count rises by exactly one.
            assertEquals(sparrings + 1, data.eventCountForGameTest(record.id, SectEventType.SPARRING));
        } finally {
            // Runs even after a failed assertion, so the sect is never left marked contacted and
            // the level value never stays at 2000.
            data.setSectInteractedForGameTest(record.id, false);
            level.m_8615_(dayTime);
        }
    }
}
