/*
 * Tests DongtianClimate without a world. configure sets a base tick, a running or frozen clock, an
 * hour offset and a weather mode. time maps a level tick to sky time, and advance moves natural
 * weather along its schedule at most once per tick. The state is also saved and loaded, and legacy
 * is expected to start dry.
 */
package com.teldavo.cultivation.cultivation.dongtian;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The owner's control of a cave heaven's sky: time of day, a frozen or running clock, fixed or natural weather. */
class DongtianClimateTest {
    @Test
    void settingTheHourKeepsTheDayAndAFrozenClockStands() {
        DongtianClimate climate = new DongtianClimate();
        climate.configure(0L, true, 1_000, DongtianClimate.NATURAL);
        // Running clock from base 0 with hour 1000, so tick 500 gives 1000 + 500 = 1500.
        assertEquals(1_000L + 500L, climate.time(500L));
        climate.configure(30_000L, false, -1_000, DongtianClimate.THUNDER);
        // Frozen at base 30000 with hour -1000. The whole days, 24000, are kept and the hour wraps
        // to 23000, giving 47000 whatever the tick.
        assertEquals(24_000L + 23_000L, climate.time(90_000L), "frozen: later ticks add nothing");
        assertTrue(climate.raining() && climate.thundering());
        assertFalse(climate.advance(90_001L, 7L), "fixed weather never changes by itself");

        DongtianClimate loaded = DongtianClimate.load(climate.save());
        assertEquals(climate.time(90_000L), loaded.time(90_000L));
        assertEquals(DongtianClimate.THUNDER, loaded.weather);
        assertFalse(DongtianClimate.legacy().raining());
    }

    @Test
    void naturalWeatherFirstSchedulesThenTogglesAndRunsOncePerTick() {
        DongtianClimate climate = new DongtianClimate();
        assertTrue(climate.advance(100L, 5L));
        assertFalse(climate.rain, "the first call only schedules");
        assertFalse(climate.advance(100L, 5L), "once per tick");
        long turn = climate.nextRain;
        // The first rain is scheduled 12000 to 180000 ticks ahead. Once it toggles, the next
        // change falls 6000 to 18000 ticks after that.
        assertTrue(turn >= 100L + 12_000L && turn <= 100L + 180_000L);
        assertTrue(climate.advance(turn, 5L));
        assertTrue(climate.raining());
        assertTrue(climate.nextRain >= turn + 6_000L && climate.nextRain <= turn + 18_000L);
    }
}
