/*
 * Computes, from tick ages alone and with no mutable state, the shape, rise, travel offset, impact
 * and dissipation values for four staggered waves of one cast. Per-wave constants are read through
 * a clamped index, so out-of-range indices reuse the first or last wave. Travel distance sums a
 * per-tick speed, precomputed into prefix tables for both multipliers in use. Each wave's z offset
 * is its own distance minus the lead wave's distance.
 */
package com.teldavo.cultivation.client;

import net.minecraft.util.Mth;

/**
 * Pure timeline math for one self-contained surging-wave cast.
 */
public final class SurgingWaveVfxTimeline {
    public static final int WAVE_COUNT = 4;

    /** Birth offset of each future wave from the lead wave. */
    private static final float[] BIRTH_TICKS = {0.0F, 5.0F, 10.0F, 15.0F};

    public static final int RISE_TICKS = 4;
    private static final float[] HEIGHTS = {1.2F, 1.8F, 2.4F, 3.2F};
    private static final float[] WIDTHS = {2.6F, 3.0F, 3.4F, 3.8F};
    private static final float[] THICKNESSES = {0.32F, 0.36F, 0.4F, 0.46F};
    private static final float[] SPEED_MULTIPLIERS = {1.0F, 1.0F, 1.0F, 1.08F};

    public static final int IMPACT_PULSE_TICKS = 9;
    public static final int DISSIPATE_WAVE_TICKS = 6;
    private static final float[] DISSIPATE_DELAYS = {0.0F, 2.0F, 4.0F, 6.0F};

    /**
     * Prefix tables cover 96 ticks, and visualDistance caps ages at that value, so a wave stops
     * advancing past 96 ticks of age.
     */
    private static final int DISTANCE_TABLE_TICKS = 96;
    /**
     * Entry n holds the summed speed of ticks 1 to n, and entry 0 stays zero; the two tables match
     * the only multipliers in SPEED_MULTIPLIERS.
     */
    private static final float[] UNIT_PREFIX_DISTANCES = buildPrefixDistances(1.0F);
    private static final float[] W4_PREFIX_DISTANCES = buildPrefixDistances(1.08F);

    private SurgingWaveVfxTimeline() {
    }

    public static float birthTick(int wave) {
        return BIRTH_TICKS[clampWave(wave)];
    }

    public static float height(int wave) {
        return HEIGHTS[clampWave(wave)];
    }

    public static float width(int wave) {
        return WIDTHS[clampWave(wave)];
    }

    public static float thickness(int wave) {
        return THICKNESSES[clampWave(wave)];
    }

    /**
     * Negative before the wave is born; for example, travel age 12 on wave 2 gives 12 - 10 = 2.
     */
    public static float localAge(float travelAge, int wave) {
        return travelAge - birthTick(wave);
    }

    public static float riseProgress(float travelAge, int wave) {
        return smoothstep(Mth.m_14036_(localAge(travelAge, wave) / RISE_TICKS, 0.0F, 1.0F));
    }

    public static float travelLocalZ(float travelAge, int wave) {
        float age = localAge(travelAge, wave);
        // An unborn wave has covered no distance, so it trails the lead wave by the lead's full
        // distance.
        if (age < 0.0F) {
            return -leadTravelDistance(travelAge);
        }
        return waveTravelDistance(age, wave) - leadTravelDistance(travelAge);
    }

    public static float leadTravelDistance(float travelAge) {
        return visualDistance(Math.max(0.0F, travelAge), 1.0F);
    }

    public static float waveTravelDistance(float localAge, int wave) {
        return visualDistance(Math.max(0.0F, localAge), SPEED_MULTIPLIERS[clampWave(wave)]);
    }

    /**
     * Each wave starts fading after its own delay of 0, 2, 4 or 6 ticks; wave 3 at state age 9 has
     * local age 3 of 6, and smoothstep of 0.5 gives 0.5.
     */
    public static float dissipateProgress(float stateAge, int wave) {
        float local = stateAge - DISSIPATE_DELAYS[clampWave(wave)];
        return smoothstep(Mth.m_14036_(local / DISSIPATE_WAVE_TICKS, 0.0F, 1.0F));
    }

    public static float impactPulseProgress(float stateAge, float delay) {
        return Mth.m_14036_((stateAge - delay) / IMPACT_PULSE_TICKS, 0.0F, 1.0F);
    }

    public static float impactApproachLocalZ(
        float travelAgeAtImpact,
        float stateAge,
        int wave,
        float delay
    ) {
        // The lead wave and a zero delay rest at offset zero; an elapsed delay holds the resting
        // offset.
        if (wave <= 0 || delay <= 0.0F) {
            return 0.0F;
        }
        if (stateAge >= delay) {
            return -0.08F;
        }

        // Starts where the wave was at impact; unborn waves start no further back than -0.75, and
        // no wave starts ahead of the resting -0.08.
        float start = travelLocalZ(travelAgeAtImpact, wave);
        if (localAge(travelAgeAtImpact, wave) < 0.0F) {
            start = Math.max(start, -0.75F);
        }
        start = Math.min(start, -0.08F);
        float progress = smoothstep(Mth.m_14036_(stateAge / delay, 0.0F, 1.0F));
        return Mth.m_14179_(progress, start, -0.08F);
    }

    public static float impactApproachRise(
        float travelAgeAtImpact,
        float stateAge,
        int wave,
        float delay
    ) {
        if (wave <= 0 || delay <= 0.0F) {
            return 1.0F;
        }

        float initial = localAge(travelAgeAtImpact, wave) < 0.0F
            ? 0.0F
            : riseProgress(travelAgeAtImpact, wave);
        // The rise spans the delay, bounded to 1..4 ticks: delay 2 gives 2, delay 0.5 gives 1 and
        // delay 10 gives 4.
        float riseDuration = Math.max(1.0F, Math.min(RISE_TICKS, delay));
        float progress = smoothstep(Mth.m_14036_(stateAge / riseDuration, 0.0F, 1.0F));
        return Mth.m_14179_(progress, initial, 1.0F);
    }

    private static float[] buildPrefixDistances(float speedMultiplier) {
        float[] prefix = new float[DISTANCE_TABLE_TICKS + 1];
        float distance = 0.0F;
        for (int tick = 1; tick <= DISTANCE_TABLE_TICKS; tick++) {
            distance += visualSpeedAt(tick) * speedMultiplier;
            prefix[tick] = distance;
        }
        return prefix;
    }

    private static float visualDistance(float age, float speedMultiplier) {
        // The negated comparison also returns zero for NaN ages.
        if (!(age > 0.0F)) {
            return 0.0F;
        }

        float clamped = Math.min(age, DISTANCE_TABLE_TICKS);
        int wholeTicks = Mth.m_14143_(clamped);
        // Exact float equality selects a precomputed table; any other multiplier is summed tick by
        // tick.
        float distance = speedMultiplier == 1.0F
            ? UNIT_PREFIX_DISTANCES[wholeTicks]
            : speedMultiplier == 1.08F
                ? W4_PREFIX_DISTANCES[wholeTicks]
                : visualPrefixDistance(wholeTicks, speedMultiplier);
        // The leftover part of a tick adds the speed at the fractional age, scaled by that
        // fraction.
        float fraction = clamped - wholeTicks;
        if (fraction > 0.0F) {
            distance += visualSpeedAt(wholeTicks + fraction)
                * speedMultiplier
                * fraction;
        }
        return distance;
    }

    private static float visualPrefixDistance(int wholeTicks, float speedMultiplier) {
        float distance = 0.0F;
        for (int tick = 1; tick <= wholeTicks; tick++) {
            distance += visualSpeedAt(tick) * speedMultiplier;
        }
        return distance;
    }

    private static float visualSpeedAt(float age) {
        float formation = smoothstep(Mth.m_14036_(age / 5.0F, 0.0F, 1.0F));
        return 0.66F * Mth.m_14179_(formation, 0.28F, 1.0F);
    }

    private static int clampWave(int wave) {
        return Mth.m_14045_(wave, 0, WAVE_COUNT - 1);
    }

    private static float smoothstep(float value) {
        float v = Mth.m_14036_(value, 0.0F, 1.0F);
        // Cubic ease 3v² - 2v³, so 0 maps to 0, 1 maps to 1, and 0.5 gives 0.25 * 2 = 0.5.
        return v * v * (3.0F - 2.0F * v);
    }
}
