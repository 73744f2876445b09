/*
 * Gets or creates a generated sect at a fixed centre and places an outer disciple there, with its
 * sect home set to that centre. The disciple is registered in the sect saved data. For each of
 * three day times the test sets the clock, ticks once and reads the activity the disciple chose.
 * The finally block discards the disciple, removes its membership and restores the day time saved
 * at the start.
 */
package com.teldavo.cultivation.entity.npc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.sect.SectDailyScheduleRules.Activity;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.Test;

/** A sect disciple at home lives the sect's day on its own ticks: the morning assembly at sunrise, cultivation by day, meditation at night. */
class SectDailyActivityTest {
    @Test
    void aHomeDiscipleFollowsTheSectDayOnItsTicks() {
        Launcher host = TestHost.get();
        // Saved so the clock can be put back after the loop changes it.
        long dayTime = host.level.m_46468_();
        SectSavedData data = SectSavedData.get(host.level);
        BlockPos center = new BlockPos(111_100, 64, 100);
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(host.level, 1_111_101L, center, false, 32);
        WanderingCultivatorEntity disciple = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        try {
            disciple.m_7678_(center.m_123341_() + 0.5, center.m_123342_(), center.m_123343_() + 0.5, 0F, 0F);
            disciple.assignSectMembership(sect.id, sect.name, SectRole.OUTER_DISCIPLE, center, null, null, null, false);
            disciple.m_21557_(true);
            host.level.m_7967_(disciple);
            data.registerNpcMember(disciple, sect.id, SectRole.OUTER_DISCIPLE, center, null, null, null);
            // Day time 0 expects the morning assembly, 1,000 day cultivation and 12,000 night
            // meditation, each pair matched by index.
            long[] times = {0L, 1_000L, 12_000L};
            Activity[] expected = {Activity.MORNING_ASSEMBLY, Activity.DAY_CULTIVATION, Activity.NIGHT_MEDITATION};
            for (int i = 0; i < times.length; i++) {
                host.level.m_8615_(times[i]);
                // A single tick per time means the activity must follow the new clock on the
                // disciple's very next tick.
                host.tick(1);
                assertEquals(expected[i], disciple.getSectDailyActivity(), "at day time " + times[i]);
            }
        } finally {
            disciple.m_146870_();
            data.removeMember(disciple.m_20148_());
            host.level.m_8615_(dayTime);
        }
    }
}
