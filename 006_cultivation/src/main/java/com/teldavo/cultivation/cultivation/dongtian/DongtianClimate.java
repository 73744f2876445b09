/*
 * Holds one dongtian's day clock and weather, and saves and loads them as NBT. The clock stores a
 * time together with the game tick it was anchored at, so time(now) adds elapsed ticks only while
 * cycling is on. In NATURAL mode, advance flips rain and thunder at seeded random ticks, while the
 * other modes fix the weather. configure sets the time of day and clears the weather schedule when
 * the mode changes.
 */
package com.teldavo.cultivation.cultivation.dongtian;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;

/** 栩境可配置的昼夜与天气；读取存档时把数值限制在有效范围内。 */
public final class DongtianClimate {
    /**
     * Weather modes held in weather; load clamps stored values to this 0..3 range.
     */
    public static final int NATURAL = 0, CLEAR = 1, RAIN = 2, THUNDER = 3;
    public boolean cycling = true;
    public long time = 6000;
    public long anchor;
    public int weather = NATURAL;
    public boolean rain, thunder;
    public long nextRain, nextThunder;
    private long checked = Long.MIN_VALUE;

    /**
     * Elapsed ticks never count as negative; time 6000, anchor 100 and now 400 give 6300.
     */
    public long time(long now) {
        return Math.max(0, time + (cycling ? Math.max(0, now - anchor) : 0));
    }

    public boolean raining() {
        // thundering also requires raining, so THUNDER mode reports both.
        return weather == RAIN || weather == THUNDER || weather == NATURAL && rain;
    }

    public boolean thundering() {
        return raining() && (weather == THUNDER || weather == NATURAL && thunder);
    }

    public void configure(long now, boolean cycle, int dayTick, int mode) {
        // Keeps the day count and replaces the time of day: time 30000 with dayTick 1000 gives
        // 25000, and dayTick -1 wraps to 23999.
        time = Math.floorDiv(time(now), 24000) * 24000 + Math.floorMod(dayTick, 24000);
        anchor = now;
        cycling = cycle;
        if (weather != mode) {
            weather = mode;
            nextRain = nextThunder = 0;
            rain = thunder = false;
        }
        // Resetting checked lets advance run again in the same tick.
        checked = Long.MIN_VALUE;
    }

    public boolean advance(long now, long seed) {
        // Runs at most once per tick, and only in NATURAL mode.
        if (checked == now || weather != NATURAL) return false;
        checked = now;
        boolean changed = false;
        if (nextRain == 0 || now >= nextRain) {
            // Zero means nothing is scheduled yet, so the first call sets a schedule without
            // flipping the weather.
            if (nextRain != 0) rain = !rain;
            // The seed is mixed with the tick, so the same seed and tick always give the same
            // duration.
            RandomSource random = RandomSource.m_216335_(seed ^ now ^ 0x52A19L);
            // Rain lasts 6000..18000 ticks and dry spells 12000..180000; below, thunder lasts
            // 3600..15600 ticks.
            nextRain = now + (rain ? 6000 + random.m_188503_(12001) : 12000 + random.m_188503_(168001));
            changed = true;
        }
        if (nextThunder == 0 || now >= nextThunder) {
            if (nextThunder != 0) thunder = !thunder;
            RandomSource random = RandomSource.m_216335_(seed ^ now ^ 0x9FBA7L);
            nextThunder = now + (thunder ? 3600 + random.m_188503_(12001) : 12000 + random.m_188503_(168001));
            changed = true;
        }
        return changed;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128379_("Cycle", cycling); tag.m_128356_("Time", time); tag.m_128356_("Anchor", anchor);
        tag.m_128405_("Weather", weather); tag.m_128379_("Rain", rain); tag.m_128379_("Thunder", thunder);
        tag.m_128356_("NextRain", nextRain); tag.m_128356_("NextThunder", nextThunder);
        return tag;
    }

    public static DongtianClimate load(CompoundTag tag) {
        DongtianClimate value = new DongtianClimate();
        value.cycling = tag.m_128471_("Cycle"); value.time = Math.max(0, tag.m_128454_("Time"));
        value.anchor = Math.max(0, tag.m_128454_("Anchor")); value.weather = Math.max(0, Math.min(3, tag.m_128451_("Weather")));
        value.rain = tag.m_128471_("Rain"); value.thunder = tag.m_128471_("Thunder");
        value.nextRain = Math.max(0, tag.m_128454_("NextRain")); value.nextThunder = Math.max(0, tag.m_128454_("NextThunder"));
        return value;
    }

    /** 旧存档：固定在午夜、晴天，不循环昼夜。 */
    public static DongtianClimate legacy() {
        DongtianClimate value = new DongtianClimate();
        // 18000 is midnight on the 24000-tick day.
        value.cycling = false; value.time = 18000; value.weather = CLEAR;
        return value;
    }
}
