package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Holds the keyframe data for the hind_shin_l and hind_paw_l channels. Both channels start at 0 at
 * time 0, change only their first value, share one target constant and one interpolation constant,
 * and end at 2.8, so they stay aligned in time. Keep their end times equal when editing, so that
 * one channel does not stop before the other. The class is final, so it cannot be subclassed.
 */
public final class XuanyuanLongguiDeathAnimations {
    /**
     * Adds one channel to the given builder under the key "hind_shin_l". The method is private and
     * static, so only code in this class can call it. The builder is used straight away, so
     * passing null throws a NullPointerException before any keyframe is added. The key is a plain
     * string, so a misspelling compiles without error.
     */
    private static void addDeathHindShinLRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("hind_shin_l", new net.minecraft.client.animation.AnimationChannel(
                        net.minecraft.client.animation.AnimationChannel.Targets.f_232251_,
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
                                        -0.045F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.05F,
                                KeyframeAnimations.m_253186_(
                                        -0.38122F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.066667F,
                                KeyframeAnimations.m_253186_(
                                        -0.65628F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.1F,
                                KeyframeAnimations.m_253186_(
                                        -1.37935F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.15F,
                                KeyframeAnimations.m_253186_(
                                        -2.77401F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.2F,
                                KeyframeAnimations.m_253186_(
                                        -4.35012F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.25F,
                                KeyframeAnimations.m_253186_(
                                        -5.90334F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.3F,
                                KeyframeAnimations.m_253186_(
                                        -7.24055F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.333333F,
                                KeyframeAnimations.m_253186_(
                                        -7.92053F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.35F,
                                KeyframeAnimations.m_253186_(
                                        -8.17685F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.383333F,
                                KeyframeAnimations.m_253186_(
                                        -8.48844F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.4F,
                                KeyframeAnimations.m_253186_(
                                        -8.53F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.416667F,
                                KeyframeAnimations.m_253186_(
                                        -8.57113F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.45F,
                                KeyframeAnimations.m_253186_(
                                        -8.89135F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.466667F,
                                KeyframeAnimations.m_253186_(
                                        -9.16427F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.5F,
                                KeyframeAnimations.m_253186_(
                                        -9.91939F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.516667F,
                                KeyframeAnimations.m_253186_(
                                        -10.3948F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.55F,
                                KeyframeAnimations.m_253186_(
                                        -11.52397F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.6F,
                                KeyframeAnimations.m_253186_(
                                        -13.61102F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.65F,
                                KeyframeAnimations.m_253186_(
                                        -16.08702F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.7F,
                                KeyframeAnimations.m_253186_(
                                        -18.86233F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.716667F,
                                KeyframeAnimations.m_253186_(
                                        -19.53728F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.75F,
                                KeyframeAnimations.m_253186_(
                                        -20.23573F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.8F,
                                KeyframeAnimations.m_253186_(
                                        -21.28828F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.85F,
                                KeyframeAnimations.m_253186_(
                                        -22.31759F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.9F,
                                KeyframeAnimations.m_253186_(
                                        -23.29468F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.95F,
                                KeyframeAnimations.m_253186_(
                                        -24.19495F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.0F,
                                KeyframeAnimations.m_253186_(
                                        -24.99866F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.05F,
                                KeyframeAnimations.m_253186_(
                                        -25.69159F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.066667F,
                                KeyframeAnimations.m_253186_(
                                        -25.89636F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.083333F,
                                KeyframeAnimations.m_253186_(
                                        -26.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.1F,
                                KeyframeAnimations.m_253186_(
                                        -26.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.15F,
                                KeyframeAnimations.m_253186_(
                                        -26.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.2F,
                                KeyframeAnimations.m_253186_(
                                        -26.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.25F,
                                KeyframeAnimations.m_253186_(
                                        -26.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.3F,
                                KeyframeAnimations.m_253186_(
                                        -26.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.35F,
                                KeyframeAnimations.m_253186_(
                                        -26.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.4F,
                                KeyframeAnimations.m_253186_(
                                        -26.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.45F,
                                KeyframeAnimations.m_253186_(
                                        -26.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.5F,
                                KeyframeAnimations.m_253186_(
                                        -26.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.55F,
                                KeyframeAnimations.m_253186_(
                                        -26.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.6F,
                                KeyframeAnimations.m_253186_(
                                        -26.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.65F,
                                KeyframeAnimations.m_253186_(
                                        -26.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.7F,
                                KeyframeAnimations.m_253186_(
                                        -26.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.75F,
                                KeyframeAnimations.m_253186_(
                                        -26.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.8F,
                                KeyframeAnimations.m_253186_(
                                        -26.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.85F,
                                KeyframeAnimations.m_253186_(
                                        -26.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.9F,
                                KeyframeAnimations.m_253186_(
                                        -26.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.95F,
                                KeyframeAnimations.m_253186_(
                                        -26.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                2.0F,
                                KeyframeAnimations.m_253186_(
                                        -26.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                2.05F,
                                KeyframeAnimations.m_253186_(
                                        -26.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                2.1F,
                                KeyframeAnimations.m_253186_(
                                        -26.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                2.15F,
                                KeyframeAnimations.m_253186_(
                                        -26.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                2.2F,
                                KeyframeAnimations.m_253186_(
                                        -26.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                2.25F,
                                KeyframeAnimations.m_253186_(
                                        -26.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                2.3F,
                                KeyframeAnimations.m_253186_(
                                        -26.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                2.35F,
                                KeyframeAnimations.m_253186_(
                                        -26.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                2.4F,
                                KeyframeAnimations.m_253186_(
                                        -26.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                2.45F,
                                KeyframeAnimations.m_253186_(
                                        -26.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                2.5F,
                                KeyframeAnimations.m_253186_(
                                        -26.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                2.55F,
                                KeyframeAnimations.m_253186_(
                                        -26.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                2.6F,
                                KeyframeAnimations.m_253186_(
                                        -26.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                2.65F,
                                KeyframeAnimations.m_253186_(
                                        -26.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                2.7F,
                                KeyframeAnimations.m_253186_(
                                        -26.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                2.75F,
                                KeyframeAnimations.m_253186_(
                                        -26.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                2.8F,
                                KeyframeAnimations.m_253186_(
                                        -26.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        )
                )
        );
    }

    /**
     * Adds one channel under the key "hind_paw_l", built the same way as the hind_shin_l channel.
     * The method is private and static, and a null builder throws a NullPointerException on the
     * first call. Because the key is a plain string, a misspelling is not caught when the code
     * compiles.
     */
    private static void addDeathHindPawLRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("hind_paw_l", new net.minecraft.client.animation.AnimationChannel(
                        net.minecraft.client.animation.AnimationChannel.Targets.f_232251_,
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
                                        0.22761F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.1F,
                                KeyframeAnimations.m_253186_(
                                        0.82486F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.15F,
                                KeyframeAnimations.m_253186_(
                                        1.66267F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.2F,
                                KeyframeAnimations.m_253186_(
                                        2.61432F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.25F,
                                KeyframeAnimations.m_253186_(
                                        3.55738F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.3F,
                                KeyframeAnimations.m_253186_(
                                        4.37367F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.35F,
                                KeyframeAnimations.m_253186_(
                                        4.94773F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.4F,
                                KeyframeAnimations.m_253186_(
                                        5.1648F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.45F,
                                KeyframeAnimations.m_253186_(
                                        5.38724F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.5F,
                                KeyframeAnimations.m_253186_(
                                        6.02186F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.55F,
                                KeyframeAnimations.m_253186_(
                                        7.01791F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.6F,
                                KeyframeAnimations.m_253186_(
                                        8.32403F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.65F,
                                KeyframeAnimations.m_253186_(
                                        9.89027F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.7F,
                                KeyframeAnimations.m_253186_(
                                        11.66935F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.716667F,
                                KeyframeAnimations.m_253186_(
                                        12.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.75F,
                                KeyframeAnimations.m_253186_(
                                        12.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.8F,
                                KeyframeAnimations.m_253186_(
                                        12.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.85F,
                                KeyframeAnimations.m_253186_(
                                        12.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.9F,
                                KeyframeAnimations.m_253186_(
                                        12.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.95F,
                                KeyframeAnimations.m_253186_(
                                        12.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.0F,
                                KeyframeAnimations.m_253186_(
                                        12.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.05F,
                                KeyframeAnimations.m_253186_(
                                        12.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.1F,
                                KeyframeAnimations.m_253186_(
                                        12.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.15F,
                                KeyframeAnimations.m_253186_(
                                        12.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.2F,
                                KeyframeAnimations.m_253186_(
                                        12.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.25F,
                                KeyframeAnimations.m_253186_(
                                        12.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.3F,
                                KeyframeAnimations.m_253186_(
                                        12.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.35F,
                                KeyframeAnimations.m_253186_(
                                        12.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.4F,
                                KeyframeAnimations.m_253186_(
                                        12.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.45F,
                                KeyframeAnimations.m_253186_(
                                        12.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.5F,
                                KeyframeAnimations.m_253186_(
                                        12.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.55F,
                                KeyframeAnimations.m_253186_(
                                        12.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.6F,
                                KeyframeAnimations.m_253186_(
                                        12.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.65F,
                                KeyframeAnimations.m_253186_(
                                        12.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.7F,
                                KeyframeAnimations.m_253186_(
                                        12.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.75F,
                                KeyframeAnimations.m_253186_(
                                        12.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.8F,
                                KeyframeAnimations.m_253186_(
                                        12.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.85F,
                                KeyframeAnimations.m_253186_(
                                        12.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.9F,
                                KeyframeAnimations.m_253186_(
                                        12.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.95F,
                                KeyframeAnimations.m_253186_(
                                        12.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                2.0F,
                                KeyframeAnimations.m_253186_(
                                        12.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                2.05F,
                                KeyframeAnimations.m_253186_(
                                        12.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                2.1F,
                                KeyframeAnimations.m_253186_(
                                        12.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                2.15F,
                                KeyframeAnimations.m_253186_(
                                        12.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                2.2F,
                                KeyframeAnimations.m_253186_(
                                        12.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                2.25F,
                                KeyframeAnimations.m_253186_(
                                        12.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                2.3F,
                                KeyframeAnimations.m_253186_(
                                        12.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                2.35F,
                                KeyframeAnimations.m_253186_(
                                        12.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                2.4F,
                                KeyframeAnimations.m_253186_(
                                        12.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                2.45F,
                                KeyframeAnimations.m_253186_(
                                        12.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                2.5F,
                                KeyframeAnimations.m_253186_(
                                        12.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                2.55F,
                                KeyframeAnimations.m_253186_(
                                        12.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                2.6F,
                                KeyframeAnimations.m_253186_(
                                        12.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                2.65F,
                                KeyframeAnimations.m_253186_(
                                        12.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                2.7F,
                                KeyframeAnimations.m_253186_(
                                        12.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                2.75F,
                                KeyframeAnimations.m_253186_(
                                        12.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                2.8F,
                                KeyframeAnimations.m_253186_(
                                        12.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        )
                )
        );
    }

}
