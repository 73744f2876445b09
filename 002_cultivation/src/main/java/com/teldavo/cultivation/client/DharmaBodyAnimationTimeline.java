/*
 * Turns an entity's age in ticks, the partial tick and its remaining lifetime into one immutable
 * PoseFrame of joint pitches and effect intensities. frame first sanitizes its inputs. It then
 * samples the parallel keyframe tables through a monotone cubic Hermite curve (poseValue, tangent,
 * secant, hermite) and shapes alpha, reveal, pulses and breathing with smootherstep easing. Every
 * method is static and keeps no state; the constant tables are the only shared data, and they must
 * stay equal in length and ascending in tick. immortalTrioIntensity reads a finished frame and
 * derives one more intensity from it.
 */
package com.teldavo.cultivation.client;

/**
 * Shared, pure-data timing model for the Dharma Body manifestation animation.
 */
public final class DharmaBodyAnimationTimeline {
    /**
     * Keyframe ticks must stay strictly ascending, because poseValue scans them in order and
     * secant divides by the gap between neighbours.
     */
    public static final int KEYFRAME_BOW_TICK = 0;
    public static final int KEYFRAME_ONE_THIRD_TICK = 46;
    public static final int KEYFRAME_TWO_THIRDS_TICK = 84;
    public static final int KEYFRAME_NEAR_UPRIGHT_TICK = 116;
    public static final int KEYFRAME_UPRIGHT_TICK = 120;
    public static final int FINAL_TICK = 120;

    /**
     * INVISIBLE_END_TICK only shapes convergencePrelude; alpha and reveal stay at zero until
     * REVEAL_START_TICK.
     */
    public static final int INVISIBLE_END_TICK = 6;
    public static final int REVEAL_START_TICK = 8;
    public static final int REVEAL_PEAK_TICK = 16;
    public static final int ALPHA_SETTLE_TICK = 24;
    public static final int FINAL_FADE_TICKS = 12;

    public static final int SHOCKWAVE_START_TICK = 8;
    public static final int SHOCKWAVE_PEAK_TICK = 16;
    public static final int SHOCKWAVE_END_TICK = 36;

    public static final int SETTLE_START_TICK = 84;
    public static final int SETTLE_PEAK_TICK = 116;
    public static final int SETTLE_END_TICK = 148;

    /**
     * alpha is finally clamped to REVEAL_PEAK_ALPHA. The sustained level plus breathing reaches at
     * most 0.44 + 0.025 = 0.465, so the clamp only bites during the reveal.
     */
    public static final float REVEAL_PEAK_ALPHA = 0.62F;
    public static final float SUSTAIN_ALPHA = 0.44F;
    public static final float BREATH_ALPHA_AMPLITUDE = 0.025F;
    public static final float BREATH_PERIOD_TICKS = 54.0F;
    public static final float BREATH_RAMP_TICKS = 12.0F;

    public static final float RADIANS_PER_DEGREE = (float) (Math.PI / 180.0D);
    /**
     * Pitch values, checked against ±π in PoseFrame. Torso falls to NEAR_UPRIGHT and then rises
     * slightly to UPRIGHT. tangent gives that sign change a zero slope, so the turn is flat and
     * does not overshoot.
     */
    public static final float TORSO_PITCH_BOW = 1.2566371F;
    public static final float TORSO_PITCH_ONE_THIRD = 0.75049156F;
    public static final float TORSO_PITCH_TWO_THIRDS = 0.31415927F;
    public static final float TORSO_PITCH_NEAR_UPRIGHT = 0.017453292F;
    public static final float TORSO_PITCH_UPRIGHT = 0.05235988F;

    public static final float HEAD_ABSOLUTE_PITCH_BOW = 1.5358897F;
    public static final float HEAD_ABSOLUTE_PITCH_ONE_THIRD = 1.0821041F;
    public static final float HEAD_ABSOLUTE_PITCH_TWO_THIRDS = 0.4886922F;
    public static final float HEAD_ABSOLUTE_PITCH_NEAR_UPRIGHT = 0.034906585F;
    public static final float HEAD_ABSOLUTE_PITCH_UPRIGHT = 0.10471976F;

    public static final float HIP_PITCH_BOW = 0.9599311F;
    public static final float HIP_PITCH_ONE_THIRD = 0.61086524F;
    public static final float HIP_PITCH_TWO_THIRDS = 0.2443461F;
    public static final float HIP_PITCH_NEAR_UPRIGHT = 0.034906585F;
    public static final float HIP_PITCH_UPRIGHT = 0.05235988F;

    public static final float KNEE_PITCH_BOW = 1.7453293F;
    public static final float KNEE_PITCH_ONE_THIRD = 1.134464F;
    public static final float KNEE_PITCH_TWO_THIRDS = 0.5235988F;
    public static final float KNEE_PITCH_NEAR_UPRIGHT = 0.05235988F;
    public static final float KNEE_PITCH_UPRIGHT = 0.06981317F;

    /**
     * Rise fractions climb monotonically from 0 to 1; halo, energy and immortalTrioIntensity
     * weight their terms by them.
     */
    public static final float RISE_AT_BOW = 0.0F;
    public static final float RISE_AT_ONE_THIRD = 1.0F / 3.0F;
    public static final float RISE_AT_TWO_THIRDS = 2.0F / 3.0F;
    public static final float RISE_AT_NEAR_UPRIGHT = 0.97F;
    public static final float RISE_AT_UPRIGHT = 1.0F;

    private static final float TWO_PI = (float) (Math.PI * 2.0D);
    /**
     * Upper bound used to sanitize age and remaining ticks, so huge or non-finite inputs cannot
     * spread through the float maths.
     */
    private static final float MAX_SAFE_TICKS = 1_000_000.0F;

    /**
     * Parallel tables: index i of each value table belongs to KEYFRAME_TICKS[i], and poseValue
     * indexes them together.
     */
    private static final float[] KEYFRAME_TICKS = {
            KEYFRAME_BOW_TICK,
            KEYFRAME_ONE_THIRD_TICK,
            KEYFRAME_TWO_THIRDS_TICK,
            KEYFRAME_NEAR_UPRIGHT_TICK,
            KEYFRAME_UPRIGHT_TICK
    };
    private static final float[] TORSO_PITCHES = {
            TORSO_PITCH_BOW,
            TORSO_PITCH_ONE_THIRD,
            TORSO_PITCH_TWO_THIRDS,
            TORSO_PITCH_NEAR_UPRIGHT,
            TORSO_PITCH_UPRIGHT
    };
    private static final float[] HEAD_ABSOLUTE_PITCHES = {
            HEAD_ABSOLUTE_PITCH_BOW,
            HEAD_ABSOLUTE_PITCH_ONE_THIRD,
            HEAD_ABSOLUTE_PITCH_TWO_THIRDS,
            HEAD_ABSOLUTE_PITCH_NEAR_UPRIGHT,
            HEAD_ABSOLUTE_PITCH_UPRIGHT
    };
    private static final float[] HIP_PITCHES = {
            HIP_PITCH_BOW,
            HIP_PITCH_ONE_THIRD,
            HIP_PITCH_TWO_THIRDS,
            HIP_PITCH_NEAR_UPRIGHT,
            HIP_PITCH_UPRIGHT
    };
    private static final float[] KNEE_PITCHES = {
            KNEE_PITCH_BOW,
            KNEE_PITCH_ONE_THIRD,
            KNEE_PITCH_TWO_THIRDS,
            KNEE_PITCH_NEAR_UPRIGHT,
            KNEE_PITCH_UPRIGHT
    };
    private static final float[] RISE_PROGRESS = {
            RISE_AT_BOW,
            RISE_AT_ONE_THIRD,
            RISE_AT_TWO_THIRDS,
            RISE_AT_NEAR_UPRIGHT,
            RISE_AT_UPRIGHT
    };

    private DharmaBodyAnimationTimeline() {
    }

    /**
     * Widens the integer counters and delegates to the float overload.
     */
    public static PoseFrame frame(int ageTicks, int remainingTicks, float partialTick) {
        return frame((float) ageTicks, (float) remainingTicks, partialTick);
    }

    public static PoseFrame frame(float ageTicks, float remainingTicks, float partialTick) {
        float age = safeAge(ageTicks, partialTick);
        // A non-finite remaining value becomes 0, which makes the fade 0 and the frame invisible.
        float remaining = finiteClamp(remainingTicks, 0.0F, MAX_SAFE_TICKS, 0.0F);
        float reveal = revealProgress(age);
        // The fade covers the last 12 ticks of lifetime. For example, remaining 6 gives 0.5, and
        // smootherstep(0.5) = 0.5; 12 or more ticks gives 1.
        float lifetimeFade = smootherstep(remaining / FINAL_FADE_TICKS);
        float rise = poseValue(age, RISE_PROGRESS);
        float settle = pulse(age, SETTLE_START_TICK, SETTLE_PEAK_TICK, SETTLE_END_TICK) * lifetimeFade;
        // Negative ages clamp to 0, so breathing is absent before tick 24 and reaches full depth
        // at tick 36. The sine phase also starts at 0 on tick 24.
        float breathRamp = smootherstep((age - ALPHA_SETTLE_TICK) / BREATH_RAMP_TICKS);
        float breathPhase = (age - ALPHA_SETTLE_TICK) * TWO_PI / BREATH_PERIOD_TICKS;
        float breathSine = (float) Math.sin(breathPhase);
        // Maps the sine from [-1,1] to [0,1] before the ramp and fade scale it.
        float breath = unit(breathRamp * (0.5F + 0.5F * breathSine) * lifetimeFade);
        // The weights 0.18 + 0.62 + 0.20 sum to 1, so halo peaks near reveal × fade; breathing
        // modulates it only between 0.92 and 1.0.
        float halo = reveal * lifetimeFade * (0.18F + 0.62F * rise + 0.20F * settle)
                * (0.92F + 0.08F * breath);
        // Energy is the convergence prelude plus a reveal term that leans on early rise through (1
        // − rise). The sum can approach or pass 1, and PoseFrame clamps it to [0,1].
        float energy = lifetimeFade * (convergencePrelude(age)
                + reveal * (0.36F + 0.42F * (1.0F - rise) + 0.22F * settle) * (0.84F + 0.16F * breath));
        float openingShockwave = pulse(age, SHOCKWAVE_START_TICK, SHOCKWAVE_PEAK_TICK, SHOCKWAVE_END_TICK);
        // A second, weaker pulse (62%) over ticks 104–138 peaks at upright. Taking the maximum
        // rather than the sum keeps overlapping waves from adding up.
        float uprightShockwave = 0.62F * pulse(age, 104.0F, SETTLE_PEAK_TICK, 138.0F);
        float shockwave = Math.max(openingShockwave, uprightShockwave) * lifetimeFade;

        return new PoseFrame(
                age,
                poseValue(age, TORSO_PITCHES),
                poseValue(age, HEAD_ABSOLUTE_PITCHES),
                poseValue(age, HIP_PITCHES),
                poseValue(age, KNEE_PITCHES),
                alpha(age, remaining, breathRamp, breathSine),
                reveal,
                lifetimeFade,
                rise,
                settle,
                halo,
                energy,
                shockwave,
                breath);
    }

    /**
     * Quintic 6v⁵ − 15v⁴ + 10v³, whose first and second derivatives are zero at both ends. Input
     * is clamped to [0,1] and non-finite input gives 0; for example 0.5 maps to 0.5.
     */
    public static float smootherstep(float value) {
        float v = unit(value);
        return v * v * v * (v * (v * 6.0F - 15.0F) + 10.0F);
    }

    /**
     * Returns 0 for a null frame. Dividing halo and energy by the fade recovers their unfaded
     * strength, and the guard near zero fade stops that division from blowing up. phase runs from
     * 0.18 to 1 with rise, and modulation stays within [0.82, 1.0].
     */
    public static float immortalTrioIntensity(PoseFrame frame) {
        if (frame == null) {
            return 0.0F;
        }
        float rise = smootherstep(frame.riseProgress());
        float phase = 0.18F + 0.82F * rise;
        float authoredEnergy = frame.lifetimeFade() <= 0.0001F
                ? 0.0F
                : unit(Math.max(frame.haloIntensity(), frame.energyIntensity()) / frame.lifetimeFade());
        float modulation = 0.82F + 0.12F * authoredEnergy + 0.06F * frame.breath();
        return unit(frame.lifetimeFade() * phase * modulation);
    }

    /**
     * Piecewise base: 0 before tick 8, a fast rise to 0.62 by tick 16, an ease down to 0.44 by
     * tick 24, then 0.44 with small breathing. For example, at age 12 inverseLerp gives 0.5,
     * fastReveal gives 0.9375, and the base is about 0.581 before the lifetime fade.
     */
    private static float alpha(float age, float remaining, float breathRamp, float breathSine) {
        float base;
        if (age < REVEAL_START_TICK) {
            base = 0.0F;
        } else if (age <= REVEAL_PEAK_TICK) {
            base = REVEAL_PEAK_ALPHA * fastReveal(inverseLerp(REVEAL_START_TICK, REVEAL_PEAK_TICK, age));
        } else if (age <= ALPHA_SETTLE_TICK) {
            float settle = smootherstep(inverseLerp(REVEAL_PEAK_TICK, ALPHA_SETTLE_TICK, age));
            base = lerp(settle, REVEAL_PEAK_ALPHA, SUSTAIN_ALPHA);
        } else {
            base = SUSTAIN_ALPHA + BREATH_ALPHA_AMPLITUDE * breathRamp * breathSine;
        }
        float fade = smootherstep(remaining / FINAL_FADE_TICKS);
        return finiteClamp(base * fade, 0.0F, REVEAL_PEAK_ALPHA, 0.0F);
    }

    /**
     * Returns 0 up to tick 8 and 1 from tick 16 onwards.
     */
    private static float revealProgress(float age) {
        if (age <= REVEAL_START_TICK) {
            return 0.0F;
        }
        return fastReveal(inverseLerp(REVEAL_START_TICK, REVEAL_PEAK_TICK, age));
    }

    /**
     * Computes 1 − (1 − s)⁴ with s = smootherstep, which front-loads the rise; an input of 0.5
     * gives 0.9375.
     */
    private static float fastReveal(float value) {
        float remaining = 1.0F - smootherstep(value);
        return 1.0F - remaining * remaining * remaining * remaining;
    }

    /**
     * Rises from 0.12 to 0.42 over ticks 0–6, then decays to 0 by tick 18. Both branches give 0.42
     * at tick 6, so the curve is continuous there.
     */
    private static float convergencePrelude(float age) {
        if (age <= INVISIBLE_END_TICK) {
            return 0.12F + 0.30F * smootherstep(age / INVISIBLE_END_TICK);
        }
        if (age >= 18.0F) {
            return 0.0F;
        }
        return 0.42F * (1.0F - smootherstep((age - INVISIBLE_END_TICK) / 12.0F));
    }

    /**
     * Zero outside the open interval (start, end), easing up to 1 at peak and back down. It
     * assumes start < peak < end; otherwise inverseLerp yields 0.
     */
    private static float pulse(float age, float start, float peak, float end) {
        if (age <= start || age >= end) {
            return 0.0F;
        }
        if (age <= peak) {
            return smootherstep(inverseLerp(start, peak, age));
        }
        return 1.0F - smootherstep(inverseLerp(peak, end, age));
    }

    /**
     * Ages at or beyond either end hold the end value. Otherwise the scan stops at the first
     * segment whose end tick is at least age; for example, age 100 lands in segment 2 (ticks
     * 84–116) with t = 16/32 = 0.5.
     */
    private static float poseValue(float age, float[] values) {
        if (age <= KEYFRAME_TICKS[0]) {
            return values[0];
        }
        int last = KEYFRAME_TICKS.length - 1;
        if (age >= KEYFRAME_TICKS[last]) {
            return values[last];
        }

        int segment = 0;
        while (segment + 1 < KEYFRAME_TICKS.length && age > KEYFRAME_TICKS[segment + 1]) {
            segment++;
        }

        float startTick = KEYFRAME_TICKS[segment];
        float endTick = KEYFRAME_TICKS[segment + 1];
        float span = endTick - startTick;
        float t = unit((age - startTick) / span);
        float start = values[segment];
        float end = values[segment + 1];
        // Tangents are in value per tick; multiplying by span turns them into per-t slopes for the
        // Hermite basis.
        float result = hermite(start, end, tangent(segment, values) * span, tangent(segment + 1, values) * span, t);
        // Clamping between the two keyframe values keeps the curve from overshooting, and a
        // non-finite result falls back to the segment start.
        return finiteClamp(result, Math.min(start, end), Math.max(start, end), start);
    }

    /**
     * The first key takes the secant to its neighbour, and the last key takes 0 so motion ends at
     * rest. Interior keys take the harmonic mean of the neighbouring secants, or 0 when either is
     * flat or their signs differ, which keeps each segment monotone. For example, rise secants of
     * about 0.00725 and 0.00877 give a mean of about 0.00794.
     */
    private static float tangent(int index, float[] values) {
        int last = KEYFRAME_TICKS.length - 1;
        if (index <= 0) {
            return secant(0, 1, values);
        }
        if (index >= last) {
            return 0.0F;
        }
        float before = secant(index - 1, index, values);
        float after = secant(index, index + 1, values);
        if (before == 0.0F || after == 0.0F || Math.signum(before) != Math.signum(after)) {
            return 0.0F;
        }
        return 2.0F * before * after / (before + after);
    }

    /**
     * Duplicate keyframe ticks would make this a division by zero.
     */
    private static float secant(int start, int end, float[] values) {
        return (values[end] - values[start]) / (KEYFRAME_TICKS[end] - KEYFRAME_TICKS[start]);
    }

    /**
     * Cubic Hermite basis: t = 0 returns start and t = 1 returns end.
     */
    private static float hermite(float start, float end, float startTangent, float endTangent, float t) {
        float t2 = t * t;
        float t3 = t2 * t;
        return (2.0F * t3 - 3.0F * t2 + 1.0F) * start
                + (t3 - 2.0F * t2 + t) * startTangent
                + (-2.0F * t3 + 3.0F * t2) * end
                + (t3 - t2) * endTangent;
    }

    /**
     * Adds the partial tick (clamped to [0,1], non-finite becomes 0) and floors the total at 0.
     * For example, age 10 with partial 0.25 gives 10.25.
     */
    private static float safeAge(float ageTicks, float partialTick) {
        float age = finiteClamp(ageTicks, -MAX_SAFE_TICKS, MAX_SAFE_TICKS, 0.0F);
        float partial = finiteClamp(partialTick, 0.0F, 1.0F, 0.0F);
        return finiteClamp(age + partial, 0.0F, MAX_SAFE_TICKS, 0.0F);
    }

    /**
     * Returns 0 for an empty or reversed range, and otherwise the clamped fraction.
     */
    private static float inverseLerp(float start, float end, float value) {
        if (end <= start) {
            return 0.0F;
        }
        return unit((value - start) / (end - start));
    }

    private static float lerp(float progress, float start, float end) {
        return start + unit(progress) * (end - start);
    }

    /**
     * Clamps to [0,1]. Any non-finite input, including positive infinity, becomes 0 rather than 1.
     */
    private static float unit(float value) {
        return finiteClamp(value, 0.0F, 1.0F, 0.0F);
    }

    private static float finiteClamp(float value, float minimum, float maximum, float fallback) {
        if (!Float.isFinite(value)) {
            return fallback;
        }
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * The compact constructor re-clamps every field. Any frame, even one built outside frame(),
     * therefore holds pitches within ±π and intensities within [0,1].
     */
    public record PoseFrame(
            float ageTicks,
            float torsoPitch,
            float headAbsolutePitch,
            float hipPitch,
            float kneePitch,
            float alpha,
            float revealProgress,
            float lifetimeFade,
            float riseProgress,
            float settleIntensity,
            float haloIntensity,
            float energyIntensity,
            float shockwaveIntensity,
            float breath) {
        public PoseFrame {
            ageTicks = finiteClamp(ageTicks, 0.0F, MAX_SAFE_TICKS, 0.0F);
            torsoPitch = finiteClamp(torsoPitch, -(float) Math.PI, (float) Math.PI, 0.0F);
            headAbsolutePitch = finiteClamp(headAbsolutePitch, -(float) Math.PI, (float) Math.PI, 0.0F);
            hipPitch = finiteClamp(hipPitch, -(float) Math.PI, (float) Math.PI, 0.0F);
            kneePitch = finiteClamp(kneePitch, -(float) Math.PI, (float) Math.PI, 0.0F);
            alpha = unit(alpha);
            revealProgress = unit(revealProgress);
            lifetimeFade = unit(lifetimeFade);
            riseProgress = unit(riseProgress);
            settleIntensity = unit(settleIntensity);
            haloIntensity = unit(haloIntensity);
            energyIntensity = unit(energyIntensity);
            shockwaveIntensity = unit(shockwaveIntensity);
            breath = unit(breath);
        }

        /**
         * Head pitch relative to the torso; at the bow keyframe, 1.5358897 − 1.2566371 =
         * 0.2792526.
         */
        public float headRelativePitch() {
            return finiteClamp(headAbsolutePitch - torsoPitch, -(float) Math.PI, (float) Math.PI, 0.0F);
        }

        /**
         * False up to tick 8 and whenever remaining is 0, because alpha is then exactly 0.
         */
        public boolean visible() {
            return alpha > 0.0F;
        }
    }
}
