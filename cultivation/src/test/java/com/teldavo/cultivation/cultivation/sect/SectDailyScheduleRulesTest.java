/*
 * Checks SectDailyScheduleRules as pure functions of the day time: where each phase begins and
 * ends, and which activity is picked from a time and two flags.
 */
package com.teldavo.cultivation.cultivation.sect;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The sect members' day: assembly, duties and meditation by the time of day. */
class SectDailyScheduleRulesTest {
    @Test
    void thePhasesTurnAtTheirExactTicksOnAnyDayAndWorkComesBeforePatrol() {
        // Assembly runs to tick 999, day duties from 1,000 to 11,999 and night meditation from
        // 12,000.
        assertEquals(SectDailyScheduleRules.Phase.MORNING_ASSEMBLY, SectDailyScheduleRules.phaseAt(999L));
        assertEquals(SectDailyScheduleRules.Phase.DAY_DUTIES, SectDailyScheduleRules.phaseAt(1_000L));
        assertEquals(SectDailyScheduleRules.Phase.DAY_DUTIES, SectDailyScheduleRules.phaseAt(11_999L));
        assertEquals(SectDailyScheduleRules.Phase.NIGHT_MEDITATION, SectDailyScheduleRules.phaseAt(12_000L));
        // 3 × 24,000 + 10 is ten ticks into a later day and gives the same phase as tick 10, so
        // phases repeat every 24,000 ticks.
        assertEquals(SectDailyScheduleRules.Phase.MORNING_ASSEMBLY, SectDailyScheduleRules.phaseAt(3 * 24_000L + 10L));
        // A negative time counts back from a day's end: -1 falls in night meditation.
        assertEquals(SectDailyScheduleRules.Phase.NIGHT_MEDITATION, SectDailyScheduleRules.phaseAt(-1L));
        // At 6,000 the first flag picks department work even when the second is set; the second
        // alone gives patrol, neither gives day cultivation.
        assertEquals(SectDailyScheduleRules.Activity.DEPARTMENT_WORK, SectDailyScheduleRules.scheduledActivity(6_000L, true, true));
        assertEquals(SectDailyScheduleRules.Activity.DAY_PATROL, SectDailyScheduleRules.scheduledActivity(6_000L, false, true));
        assertEquals(SectDailyScheduleRules.Activity.DAY_CULTIVATION, SectDailyScheduleRules.scheduledActivity(6_000L, false, false));
        // At 20,000 night meditation is chosen whatever the flags.
        assertEquals(SectDailyScheduleRules.Activity.NIGHT_MEDITATION, SectDailyScheduleRules.scheduledActivity(20_000L, true, true));
        // An unknown network id maps to NONE.
        assertEquals(SectDailyScheduleRules.Activity.NONE, SectDailyScheduleRules.Activity.byNetworkId(99));
    }
}
