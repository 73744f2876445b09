package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Holds static helpers that each add one named channel to a caller's AnimationDefinition.Builder.
 * Nothing here builds or stores a definition; the caller owns the builder and decides the total
 * length. All three channels finish at 1.2, so a definition shorter than that cuts them off before
 * their final pose.
 */
public final class ShuangyaXuelangDeathAnimations {

    /**
     * Adds the "ear_r" channel. The string must match a part name in the model being animated; a
     * channel whose name has no matching part has no effect.
     */
    private static void addDeathEarRRotation(AnimationDefinition.Builder builder) {
        // Only the third component moves until 1.15, and it follows 0.5 × sin(90° × t) at every
        // keyframe, including past 1.0. For example, t = 0.5 gives 0.5 × 0.70711 = 0.35355, and t
        // = 1.175 gives 0.5 × sin(105.75°) = 0.48123. Because the sine peaks at t = 1.0, the
        // values after it mirror those before it: 1.05 repeats 0.95, and 1.2 repeats 0.8.
        // Hand-edited values that break this pattern will show as a kink at the peak.
        builder.m_232279_(
                "ear_r",
                new AnimationChannel(
                        AnimationChannel.Targets.f_232251_,
                        new Keyframe(
                                0.0f,
                                KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.05f,
                                KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.03923f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.1f,
                                KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.07822f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.15f,
                                KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.11672f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.2f,
                                KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.15451f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.25f,
                                KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.19134f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.3f,
                                KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.227f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.35f,
                                KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.26125f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.4f,
                                KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.29389f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.45f,
                                KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.32472f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.5f,
                                KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.35355f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.55f,
                                KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.3802f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.6f,
                                KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.40451f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.65f,
                                KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.42632f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.7f,
                                KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.4455f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.75f,
                                KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.46194f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.8f,
                                KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.47553f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.85f,
                                KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.48618f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.9f,
                                KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.49384f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.95f,
                                KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.49846f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                1.0f,
                                KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.5f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                1.05f,
                                KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.49846f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                1.1f,
                                KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.49384f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                1.15f,
                                KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.48618f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                1.158333f,
                                KeyframeAnimations.m_253186_(0.09838f, 0.0f, 0.48462f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                1.166667f,
                                KeyframeAnimations.m_253186_(0.37037f, 0.0f, 0.48296f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                1.175f,
                                KeyframeAnimations.m_253186_(0.78125f, 0.0f, 0.48123f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                1.183333f,
                                KeyframeAnimations.m_253186_(1.2963f, 0.0f, 0.47941f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                1.2f,
                                KeyframeAnimations.m_253186_(2.5f, 0.0f, 0.47553f),
                                AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Adds the "front_leg_r" channel. The channel name must match a part name in the model for it
     * to have any effect.
     */
    private static void addDeathFrontLegRRotation(AnimationDefinition.Builder builder) {
        // The first component rises from 0 to 22 by 0.8 and then stays at 22. The repeated
        // keyframes from 0.85 to 1.2 hold that pose until the channel's last time, 1.2, which
        // matches the end of the ear and shin channels. Dropping them changes where this channel's
        // keyframes end, while the other two still run to 1.2.
        builder.m_232279_(
                "front_leg_r",
                new AnimationChannel(
                        AnimationChannel.Targets.f_232251_,
                        new Keyframe(
                                0.0f,
                                KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.025f,
                                KeyframeAnimations.m_253186_(0.17016f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.05f,
                                KeyframeAnimations.m_253186_(0.61875f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.1f,
                                KeyframeAnimations.m_253186_(1.98f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.15f,
                                KeyframeAnimations.m_253186_(3.34125f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.175f,
                                KeyframeAnimations.m_253186_(3.78984f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.2f,
                                KeyframeAnimations.m_253186_(3.96f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.225f,
                                KeyframeAnimations.m_253186_(4.14309f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.25f,
                                KeyframeAnimations.m_253186_(4.646f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.275f,
                                KeyframeAnimations.m_253186_(5.3992f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.3f,
                                KeyframeAnimations.m_253186_(6.33318f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.35f,
                                KeyframeAnimations.m_253186_(8.46533f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.4f,
                                KeyframeAnimations.m_253186_(10.48624f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.425f,
                                KeyframeAnimations.m_253186_(11.28116f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.45f,
                                KeyframeAnimations.m_253186_(11.83969f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.466667f,
                                KeyframeAnimations.m_253186_(12.04638f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.5f,
                                KeyframeAnimations.m_253186_(12.21118f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.525f,
                                KeyframeAnimations.m_253186_(12.63227f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.55f,
                                KeyframeAnimations.m_253186_(13.31393f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.575f,
                                KeyframeAnimations.m_253186_(14.19953f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.6f,
                                KeyframeAnimations.m_253186_(15.23242f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.65f,
                                KeyframeAnimations.m_253186_(17.51346f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.7f,
                                KeyframeAnimations.m_253186_(19.70386f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.725f,
                                KeyframeAnimations.m_253186_(20.62345f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.75f,
                                KeyframeAnimations.m_253186_(21.35043f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.775f,
                                KeyframeAnimations.m_253186_(21.82817f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.8f,
                                KeyframeAnimations.m_253186_(22.0f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.85f,
                                KeyframeAnimations.m_253186_(22.0f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.9f,
                                KeyframeAnimations.m_253186_(22.0f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.95f,
                                KeyframeAnimations.m_253186_(22.0f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                1.0f,
                                KeyframeAnimations.m_253186_(22.0f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                1.05f,
                                KeyframeAnimations.m_253186_(22.0f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                1.1f,
                                KeyframeAnimations.m_253186_(22.0f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                1.15f,
                                KeyframeAnimations.m_253186_(22.0f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                1.2f,
                                KeyframeAnimations.m_253186_(22.0f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Adds the "front_shin_r" channel. The channel name must match a part name in the model for it
     * to have any effect.
     */
    private static void addDeathFrontShinRRotation(AnimationDefinition.Builder builder) {
        // Like the leg channel, the rise pauses twice: near 0.2, where 0.1 gives exactly half of
        // 6.3 (3.15), and again near 0.5, around 19.3 to 19.4. It then reaches 35 at 0.8 and holds
        // there until 1.2. The 1/120 s keyframes, such as 0.008333, 0.191667, 0.208333 and
        // 0.791667, tighten the sampling where the curve starts, turns or settles.
        builder.m_232279_(
                "front_shin_r",
                new AnimationChannel(
                        AnimationChannel.Targets.f_232251_,
                        new Keyframe(
                                0.0f,
                                KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.008333f,
                                KeyframeAnimations.m_253186_(0.0319f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.025f,
                                KeyframeAnimations.m_253186_(0.2707f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.05f,
                                KeyframeAnimations.m_253186_(0.98438f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.075f,
                                KeyframeAnimations.m_253186_(1.99336f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.1f,
                                KeyframeAnimations.m_253186_(3.15f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.125f,
                                KeyframeAnimations.m_253186_(4.30664f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.15f,
                                KeyframeAnimations.m_253186_(5.31562f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.175f,
                                KeyframeAnimations.m_253186_(6.0293f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.191667f,
                                KeyframeAnimations.m_253186_(6.2681f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.2f,
                                KeyframeAnimations.m_253186_(6.3f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.208333f,
                                KeyframeAnimations.m_253186_(6.33373f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.225f,
                                KeyframeAnimations.m_253186_(6.59128f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.233333f,
                                KeyframeAnimations.m_253186_(6.8069f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.25f,
                                KeyframeAnimations.m_253186_(7.39136f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.275f,
                                KeyframeAnimations.m_253186_(8.58964f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.3f,
                                KeyframeAnimations.m_253186_(10.07551f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.35f,
                                KeyframeAnimations.m_253186_(13.46757f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.375f,
                                KeyframeAnimations.m_253186_(15.15254f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.4f,
                                KeyframeAnimations.m_253186_(16.68265f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.425f,
                                KeyframeAnimations.m_253186_(17.9473f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.45f,
                                KeyframeAnimations.m_253186_(18.83587f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.466667f,
                                KeyframeAnimations.m_253186_(19.1647f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.491667f,
                                KeyframeAnimations.m_253186_(19.31128f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.5f,
                                KeyframeAnimations.m_253186_(19.42688f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.508333f,
                                KeyframeAnimations.m_253186_(19.59856f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.525f,
                                KeyframeAnimations.m_253186_(20.09679f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.55f,
                                KeyframeAnimations.m_253186_(21.18126f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.575f,
                                KeyframeAnimations.m_253186_(22.59017f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.6f,
                                KeyframeAnimations.m_253186_(24.2334f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.65f,
                                KeyframeAnimations.m_253186_(27.86232f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.675f,
                                KeyframeAnimations.m_253186_(29.66777f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.7f,
                                KeyframeAnimations.m_253186_(31.34705f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.725f,
                                KeyframeAnimations.m_253186_(32.81003f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.75f,
                                KeyframeAnimations.m_253186_(33.9666f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.775f,
                                KeyframeAnimations.m_253186_(34.72663f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.791667f,
                                KeyframeAnimations.m_253186_(34.96851f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.8f,
                                KeyframeAnimations.m_253186_(35.0f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.85f,
                                KeyframeAnimations.m_253186_(35.0f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.9f,
                                KeyframeAnimations.m_253186_(35.0f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                0.95f,
                                KeyframeAnimations.m_253186_(35.0f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                1.0f,
                                KeyframeAnimations.m_253186_(35.0f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                1.05f,
                                KeyframeAnimations.m_253186_(35.0f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                1.1f,
                                KeyframeAnimations.m_253186_(35.0f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                1.15f,
                                KeyframeAnimations.m_253186_(35.0f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(
                                1.2f,
                                KeyframeAnimations.m_253186_(35.0f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_)));
    }
}
