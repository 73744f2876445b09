/*
 * Computes, from tick ages that may carry a partial tick, where each of four waves sits and how
 * formed or faded it is. Travel distance is summed tick by tick from a speed that eases from 0.28
 * to 1.0 over five ticks, scaled by 0.66, and each wave's position is expressed relative to the
 * lead wave. After impact a second clock, stateAge, drives staggered dissipation, a pulse and a
 * smooth approach and rise. Wave indices are clamped, so out-of-range waves reuse the first or
 * last entries.
 */
package com.teldavo.cultivation.client;

import net.minecraft.util.Mth;

/** 涌浪视觉时间轴：各浪的出生、推进、冲击与消散进度。 */
public final class SurgingWaveVfxTimeline {
    /**
     * Each per-wave array holds WAVE_COUNT entries, which clampWave relies on.
     */
    public static final int WAVE_COUNT = 4;
    public static final int RISE_TICKS = 4;
    public static final int IMPACT_PULSE_TICKS = 9;
    public static final int DISSIPATE_WAVE_TICKS = 6;

    /**
     * The steady-state speed is 0.66 per tick times the wave's multiplier.
     */
    private static final float LAUNCH_PHASE_TICKS = 5.0F;
    private static final float LAUNCH_START_SPEED = 0.28F;
    private static final float NORMAL_SPEED = 1.0F;
    private static final float VISUAL_VELOCITY_SCALE = 0.66F;

    /**
     * Births are five ticks apart, equal to the launch phase.
     */
    private static final float[] BIRTH_TICKS = {0.0F, 5.0F, 10.0F, 15.0F};
    private static final float[] HEIGHTS = {1.20F, 1.80F, 2.40F, 3.20F};
    private static final float[] WIDTHS = {2.60F, 3.00F, 3.40F, 3.80F};
    private static final float[] THICKNESSES = {0.32F, 0.36F, 0.40F, 0.46F};
    private static final float[] SPEED_MULTIPLIERS = {1.0F, 1.0F, 1.0F, 1.08F};
    /**
     * Dissipation starts two ticks later per wave, so wave 3 finishes at 6 + 6 = 12.
     */
    private static final float[] DISSIPATE_DELAYS = {0.0F, 2.0F, 4.0F, 6.0F};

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
     * Negative before the wave is born.
     */
    public static float localAge(float travelAge, int wave) {
        return travelAge - birthTick(wave);
    }

    /** 所有波浪共用四 tick 的平滑成形。 */
    public static float riseProgress(float travelAge, int wave) {
        return smoothstep(Mth.m_14036_(localAge(travelAge, wave) / RISE_TICKS, 0.0F, 1.0F));
    }

    /** 相对领头波的局部 z 偏移（通常为负）。 */
    public static float travelLocalZ(float travelAge, int wave) {
        float age = localAge(travelAge, wave);
        if (age < 0.0F) {
            // An unborn wave stays at the origin, a full lead distance behind.
            return -leadTravelDistance(travelAge);
        }
        // Wave 3's 1.08 multiplier slowly closes its gap on the lead.
        return waveTravelDistance(age, wave) - leadTravelDistance(travelAge);
    }

    public static float leadTravelDistance(float travelAge) {
        return visualDistance(Math.max(0.0F, travelAge), NORMAL_SPEED);
    }

    public static float waveTravelDistance(float localAge, int wave) {
        return visualDistance(Math.max(0.0F, localAge), SPEED_MULTIPLIERS[clampWave(wave)]);
    }

    public static float dissipateProgress(float stateAge, int wave) {
        // Example: wave 2 at stateAge 7 gives local 3 and smoothstep(0.5) = 0.5.
        float local = stateAge - DISSIPATE_DELAYS[clampWave(wave)];
        return smoothstep(Mth.m_14036_(local / DISSIPATE_WAVE_TICKS, 0.0F, 1.0F));
    }

    /** 延迟之后在九 tick 内从 0 升到 1 的冲击脉冲进度。 */
    public static float impactPulseProgress(float stateAge, float delay) {
        // Returns 0 before delay.
        return Mth.m_14036_((stateAge - delay) / IMPACT_PULSE_TICKS, 0.0F, 1.0F);
    }

    /** 命中前在 delay 内将波面平滑推进到 -0.08 处；首波或无延迟时为 0，延迟已过后停在 -0.08。 */
    public static float impactApproachLocalZ(float travelAgeAtImpact, float stateAge, int wave, float delay) {
        if (wave <= 0 || delay <= 0.0F) {
            return 0.0F;
        }
        if (stateAge >= delay) {
            return -0.08F;
        }
        float start = travelLocalZ(travelAgeAtImpact, wave);
        if (localAge(travelAgeAtImpact, wave) < 0.0F) {
            // An unborn wave's offset can be large, so its start is capped at 0.75 behind.
            start = Math.max(start, -0.75F);
        }
        // Never starts ahead of the -0.08 target.
        start = Math.min(start, -0.08F);
        float arrival = smoothstep(Mth.m_14036_(stateAge / delay, 0.0F, 1.0F));
        return Mth.m_14179_(arrival, start, -0.08F);
    }

    /** 命中后高度从当前起势进度平滑升至 1，不重新起势。 */
    public static float impactApproachRise(float travelAgeAtImpact, float stateAge, int wave, float delay) {
        if (wave <= 0 || delay <= 0.0F) {
            return 1.0F;
        }
        float initial = localAge(travelAgeAtImpact, wave) < 0.0F
                ? 0.0F
                : riseProgress(travelAgeAtImpact, wave);
        // The extra rise takes the delay, bounded to 1–4 ticks: delay 2 gives 2, delay 10 gives 4.
        float riseDuration = Math.max(1.0F, Math.min(RISE_TICKS, delay));
        float additionalRise = smoothstep(Mth.m_14036_(stateAge / riseDuration, 0.0F, 1.0F));
        return Mth.m_14179_(additionalRise, initial, 1.0F);
    }

    /** 按 tick 累加视觉速度，末尾不足一 tick 的部分按比例计入。 */
    private static float visualDistance(float age, float speedMultiplier) {
        if (age <= 0.0F) {
            return 0.0F;
        }
        // Example age 2.5: speed at 1 plus speed at 2, plus half the speed at 2.5.
        int wholeTicks = Mth.m_14143_(age);
        float distance = 0.0F;
        for (int tick = 1; tick <= wholeTicks; tick++) {
            distance += visualSpeedAt(tick) * speedMultiplier;
        }
        float fraction = age - wholeTicks;
        if (fraction > 0.0F) {
            distance += visualSpeedAt(wholeTicks + fraction) * speedMultiplier * fraction;
        }
        return distance;
    }

    private static float visualSpeedAt(float age) {
        // Formation reaches 1 at age 5 and stays there.
        float formation = smoothstep(Mth.m_14036_(age / LAUNCH_PHASE_TICKS, 0.0F, 1.0F));
        return VISUAL_VELOCITY_SCALE * Mth.m_14179_(
                formation,
                LAUNCH_START_SPEED,
                NORMAL_SPEED
        );
    }

    private static int clampWave(int wave) {
        // Example: -1 → 0 and 7 → 3.
        return Mth.m_14045_(wave, 0, WAVE_COUNT - 1);
    }

    private static float smoothstep(float value) {
        float v = Mth.m_14036_(value, 0.0F, 1.0F);
        return v * v * (3.0F - 2.0F * v);
    }
}
