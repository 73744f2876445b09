package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

// Adds the death animation rotation channels for the hind leg, hind shin and hind hoof
// on the right side.
public final class QingxiaoYulinDeathAnimations {

    /**
     * Death pose channel for "hind_leg_r". The three channels in this class follow one shared
     * curve, each scaled to its own end value. At any time two channels share, each value is the
     * same fraction of its end value. This leg ends at -33, so it is -2.64 at 0.3 (0.08 of -33),
     * -13.86 at 0.7 (0.42 of -33), -26.943983 at 1.0 (0.816484 of -33) and the full -33.0 at
     * 1.183333. The shin uses 62 and the hoof uses -25 with the same fractions, which keeps the
     * three bones moving in step.
     */
    private static void addDeathHindLegRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_(
                "hind_leg_r",
                new AnimationChannel(
                        AnimationChannel.Targets.f_232251_,
                        new Keyframe(
                                0.0F,
                                KeyframeAnimations.m_253186_(
                                        0.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.05F,
                                KeyframeAnimations.m_253186_(
                                        -0.195556F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.1F,
                                KeyframeAnimations.m_253186_(
                                        -0.684444F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.2F,
                                KeyframeAnimations.m_253186_(
                                        -1.955556F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.25F,
                                KeyframeAnimations.m_253186_(
                                        -2.444444F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.3F,
                                KeyframeAnimations.m_253186_(
                                        -2.64F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.316667F,
                                KeyframeAnimations.m_253186_(
                                        -2.696814F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.35F,
                                KeyframeAnimations.m_253186_(
                                        -3.122109F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.366667F,
                                KeyframeAnimations.m_253186_(
                                        -3.471111F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.4F,
                                KeyframeAnimations.m_253186_(
                                        -4.393125F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.45F,
                                KeyframeAnimations.m_253186_(
                                        -6.190078F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.55F,
                                KeyframeAnimations.m_253186_(
                                        -10.309922F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.6F,
                                KeyframeAnimations.m_253186_(
                                        -12.106875F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.633333F,
                                KeyframeAnimations.m_253186_(
                                        -13.028889F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.65F,
                                KeyframeAnimations.m_253186_(
                                        -13.377891F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.683333F,
                                KeyframeAnimations.m_253186_(
                                        -13.803186F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.7F,
                                KeyframeAnimations.m_253186_(
                                        -13.86F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.716667F,
                                KeyframeAnimations.m_253186_(
                                        -13.927625F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.733333F,
                                KeyframeAnimations.m_253186_(
                                        -14.12409F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.75F,
                                KeyframeAnimations.m_253186_(
                                        -14.43978F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.766667F,
                                KeyframeAnimations.m_253186_(
                                        -14.86508F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.8F,
                                KeyframeAnimations.m_253186_(
                                        -16.00605F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.816667F,
                                KeyframeAnimations.m_253186_(
                                        -16.702492F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.85F,
                                KeyframeAnimations.m_253186_(
                                        -18.29921F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.9F,
                                KeyframeAnimations.m_253186_(
                                        -21.059652F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.95F,
                                KeyframeAnimations.m_253186_(
                                        -24.027779F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.0F,
                                KeyframeAnimations.m_253186_(
                                        -26.943983F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.033333F,
                                KeyframeAnimations.m_253186_(
                                        -28.731077F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.05F,
                                KeyframeAnimations.m_253186_(
                                        -29.548666F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.083333F,
                                KeyframeAnimations.m_253186_(
                                        -30.983854F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.1F,
                                KeyframeAnimations.m_253186_(
                                        -31.582222F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.116667F,
                                KeyframeAnimations.m_253186_(
                                        -32.088287F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.133333F,
                                KeyframeAnimations.m_253186_(
                                        -32.492435F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.15F,
                                KeyframeAnimations.m_253186_(
                                        -32.78505F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.166667F,
                                KeyframeAnimations.m_253186_(
                                        -32.956516F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.183333F,
                                KeyframeAnimations.m_253186_(
                                        -33.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.8F,
                                KeyframeAnimations.m_253186_(
                                        -33.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        )
                )
        );
    }

    /**
     * Death pose channel for "hind_shin_r". It bends with the opposite sign to the leg and hoof
     * and ends at 62. The same fractions as the other channels give 4.96 at 0.3, 26.04 at 0.7 and
     * 62.0 from 1.183333 on. This channel is sampled more densely than the leg, with extra keys at
     * 0.016667, 0.283333, 0.333333, 0.383333 and 0.416667 among others. Key times therefore differ
     * from channel to channel and cannot be copied between them as matched sets. Values at shared
     * times still agree as fractions: at 0.45, 11.629844 / 62, 6.190078 / 33 and 4.689453 / 25 all
     * come to 0.187578.
     */
    private static void addDeathHindShinRRotation(AnimationDefinition.Builder builder) {
        // The first sample after zero, at 0.016667 (1/60), follows the same stage formula. With s
        // = 1/18 of the 0.0 to 0.3 stage, 3s² − 2s³ is 0.008916, and 0.008916 × 4.96 gives
        // 0.044225. Within the 0.3 to 0.7 stage the values mirror around the stage midpoint 15.5,
        // which is (4.96 + 26.04) / 2. At 0.45 the value is 3.870156 below that midpoint and at
        // 0.55 it is 3.870155 above it, so an edit on one side needs the matching edit on the
        // other. The third stage starts at 0.7 and lasts 0.483333 seconds (29/60), longer than the
        // 0.3 and 0.4 of the first two stages. Its steps shrink toward the end, from 61.9183 at
        // 1.166667 to 62.0 at 1.183333, so the bend comes to rest before the hold at 62.0 that
        // lasts until 1.8.
        builder.m_232279_(
                "hind_shin_r",
                new AnimationChannel(
                        AnimationChannel.Targets.f_232251_,
                        new Keyframe(
                                0.0F,
                                KeyframeAnimations.m_253186_(
                                        0.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.016667F,
                                KeyframeAnimations.m_253186_(
                                        0.044225F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.05F,
                                KeyframeAnimations.m_253186_(
                                        0.367407F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.1F,
                                KeyframeAnimations.m_253186_(
                                        1.285926F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.2F,
                                KeyframeAnimations.m_253186_(
                                        3.674074F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.25F,
                                KeyframeAnimations.m_253186_(
                                        4.592593F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.283333F,
                                KeyframeAnimations.m_253186_(
                                        4.915775F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.3F,
                                KeyframeAnimations.m_253186_(
                                        4.96F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.316667F,
                                KeyframeAnimations.m_253186_(
                                        5.066742F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.333333F,
                                KeyframeAnimations.m_253186_(
                                        5.374769F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.35F,
                                KeyframeAnimations.m_253186_(
                                        5.865781F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.366667F,
                                KeyframeAnimations.m_253186_(
                                        6.521482F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.383333F,
                                KeyframeAnimations.m_253186_(
                                        7.323571F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.4F,
                                KeyframeAnimations.m_253186_(
                                        8.25375F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.416667F,
                                KeyframeAnimations.m_253186_(
                                        9.293721F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.45F,
                                KeyframeAnimations.m_253186_(
                                        11.629844F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.55F,
                                KeyframeAnimations.m_253186_(
                                        19.370155F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.583333F,
                                KeyframeAnimations.m_253186_(
                                        21.70628F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.6F,
                                KeyframeAnimations.m_253186_(
                                        22.74625F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.616667F,
                                KeyframeAnimations.m_253186_(
                                        23.67643F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.633333F,
                                KeyframeAnimations.m_253186_(
                                        24.478518F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.65F,
                                KeyframeAnimations.m_253186_(
                                        25.134218F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.666667F,
                                KeyframeAnimations.m_253186_(
                                        25.625233F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.683333F,
                                KeyframeAnimations.m_253186_(
                                        25.933258F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.7F,
                                KeyframeAnimations.m_253186_(
                                        26.04F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.716667F,
                                KeyframeAnimations.m_253186_(
                                        26.167053F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.733333F,
                                KeyframeAnimations.m_253186_(
                                        26.53617F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.75F,
                                KeyframeAnimations.m_253186_(
                                        27.129284F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.766667F,
                                KeyframeAnimations.m_253186_(
                                        27.928331F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.783333F,
                                KeyframeAnimations.m_253186_(
                                        28.91525F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.8F,
                                KeyframeAnimations.m_253186_(
                                        30.071974F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.816667F,
                                KeyframeAnimations.m_253186_(
                                        31.380438F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.833333F,
                                KeyframeAnimations.m_253186_(
                                        32.82258F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.85F,
                                KeyframeAnimations.m_253186_(
                                        34.380333F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.866667F,
                                KeyframeAnimations.m_253186_(
                                        36.035633F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.9F,
                                KeyframeAnimations.m_253186_(
                                        39.56662F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.95F,
                                KeyframeAnimations.m_253186_(
                                        45.1431F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.0F,
                                KeyframeAnimations.m_253186_(
                                        50.622032F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.033333F,
                                KeyframeAnimations.m_253186_(
                                        53.9796F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.05F,
                                KeyframeAnimations.m_253186_(
                                        55.515675F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.066667F,
                                KeyframeAnimations.m_253186_(
                                        56.932526F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.083333F,
                                KeyframeAnimations.m_253186_(
                                        58.21209F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.1F,
                                KeyframeAnimations.m_253186_(
                                        59.336296F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.116667F,
                                KeyframeAnimations.m_253186_(
                                        60.287086F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.133333F,
                                KeyframeAnimations.m_253186_(
                                        61.046394F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.15F,
                                KeyframeAnimations.m_253186_(
                                        61.596153F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.166667F,
                                KeyframeAnimations.m_253186_(
                                        61.9183F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.183333F,
                                KeyframeAnimations.m_253186_(
                                        62.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.8F,
                                KeyframeAnimations.m_253186_(
                                        62.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        )
                )
        );
    }

    /**
     * Death pose channel for "hind_hoof_r". At -25 it has the smallest end value of the three. The
     * shared fractions give -2.0 at 0.3 (0.08 × 25), -10.5 at 0.7 (0.42 × 25) and -20.41211 at 1.0
     * (0.816484 × 25). This channel has the sparsest keys, with none at 0.95, 1.033333 or
     * 1.116667. Between 0.9 and 1.0 its value therefore comes from blending -15.954282 and
     * -20.41211, not from a sample of the curve. Adding a key there should use the curve value,
     * which is 25 times the shared fraction, rather than the midpoint of its neighbours.
     */
    private static void addDeathHindHoofRRotation(AnimationDefinition.Builder builder) {
        // As in the other two channels, the keys at 1.183333 and 1.8 both hold -25.0, so the hoof
        // keeps its final pose for the rest of the animation. The approach to that value slows
        // down, from -24.837158 at 1.15 to -25.0 at 1.183333. Any change to the end value has to
        // scale the whole list by new/old, as with the leg, to avoid a step at the start of the
        // hold.
        builder.m_232279_(
                "hind_hoof_r",
                new AnimationChannel(
                        AnimationChannel.Targets.f_232251_,
                        new Keyframe(
                                0.0F,
                                KeyframeAnimations.m_253186_(
                                        0.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.05F,
                                KeyframeAnimations.m_253186_(
                                        -0.148148F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.1F,
                                KeyframeAnimations.m_253186_(
                                        -0.518518F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.2F,
                                KeyframeAnimations.m_253186_(
                                        -1.481481F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.25F,
                                KeyframeAnimations.m_253186_(
                                        -1.851852F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.3F,
                                KeyframeAnimations.m_253186_(
                                        -2.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.316667F,
                                KeyframeAnimations.m_253186_(
                                        -2.043041F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.35F,
                                KeyframeAnimations.m_253186_(
                                        -2.365234F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.366667F,
                                KeyframeAnimations.m_253186_(
                                        -2.62963F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.4F,
                                KeyframeAnimations.m_253186_(
                                        -3.328125F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.45F,
                                KeyframeAnimations.m_253186_(
                                        -4.689453F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.55F,
                                KeyframeAnimations.m_253186_(
                                        -7.810547F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.6F,
                                KeyframeAnimations.m_253186_(
                                        -9.171875F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.633333F,
                                KeyframeAnimations.m_253186_(
                                        -9.87037F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.65F,
                                KeyframeAnimations.m_253186_(
                                        -10.134766F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.683333F,
                                KeyframeAnimations.m_253186_(
                                        -10.456959F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.7F,
                                KeyframeAnimations.m_253186_(
                                        -10.5F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.716667F,
                                KeyframeAnimations.m_253186_(
                                        -10.551231F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.75F,
                                KeyframeAnimations.m_253186_(
                                        -10.939227F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.766667F,
                                KeyframeAnimations.m_253186_(
                                        -11.261424F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.8F,
                                KeyframeAnimations.m_253186_(
                                        -12.125796F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.816667F,
                                KeyframeAnimations.m_253186_(
                                        -12.653402F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.85F,
                                KeyframeAnimations.m_253186_(
                                        -13.863037F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.9F,
                                KeyframeAnimations.m_253186_(
                                        -15.954282F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.0F,
                                KeyframeAnimations.m_253186_(
                                        -20.41211F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.05F,
                                KeyframeAnimations.m_253186_(
                                        -22.385353F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.083333F,
                                KeyframeAnimations.m_253186_(
                                        -23.472616F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.1F,
                                KeyframeAnimations.m_253186_(
                                        -23.925926F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.133333F,
                                KeyframeAnimations.m_253186_(
                                        -24.61548F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.15F,
                                KeyframeAnimations.m_253186_(
                                        -24.837158F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.183333F,
                                KeyframeAnimations.m_253186_(
                                        -25.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.8F,
                                KeyframeAnimations.m_253186_(
                                        -25.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        )
                )
        );
    }
}
