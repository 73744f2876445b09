package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

// Helper methods that add rotation keyframe channels for the right hind leg
// to a death animation builder.
public final class ShuangyaXuelangDeathAnimations {
    /**
     * Adds one channel for "hind_shin_r" that changes only the first of the three values; the
     * other two stay 0.0 in every key. The curve starts at 0.0 and rises steadily to 58 at 0.8.
     * Keys from 0.85 through 1.2 all repeat 58, so the shin stays at its final angle while the
     * animation runs on. This channel, like the paw channel, ends at 1.2, so both settle on the
     * same frame.
     */
    private static void addDeathHindShinRRotation(AnimationDefinition.Builder builder) {
        // The name string is the key this channel is registered under, and the paw method uses the
        // same form. Keyframes must stay in ascending time order, with no duplicate times. Some
        // gaps are 0.025 wide and others are finer steps such as 0.008333 (one twelfth of 0.1),
        // for example 0.191667, 0.2 and 0.208333. Keep the fine keys if you retime the curve,
        // because they fix its shape where it bends: it slows to about 10.4 near 0.2, again to
        // about 32 near 0.5, and flattens into 58 between 0.775 and 0.8. Every key uses the same
        // interpolation constant. Changing one key alters the motion on both sides of it.
        builder.m_232279_("hind_shin_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.008333f, KeyframeAnimations.m_253186_(0.05287f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.025f, KeyframeAnimations.m_253186_(0.44859f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.033333f, KeyframeAnimations.m_253186_(0.77333f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.05f, KeyframeAnimations.m_253186_(1.63125f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.075f, KeyframeAnimations.m_253186_(3.30328f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1f, KeyframeAnimations.m_253186_(5.22f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.125f, KeyframeAnimations.m_253186_(7.13672f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.15f, KeyframeAnimations.m_253186_(8.80875f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.166667f, KeyframeAnimations.m_253186_(9.66667f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.175f, KeyframeAnimations.m_253186_(9.99141f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.191667f, KeyframeAnimations.m_253186_(10.38714f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2f, KeyframeAnimations.m_253186_(10.44f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.208333f, KeyframeAnimations.m_253186_(10.49589f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.216667f, KeyframeAnimations.m_253186_(10.65905f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.225f, KeyframeAnimations.m_253186_(10.92268f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.233333f, KeyframeAnimations.m_253186_(11.28f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25f, KeyframeAnimations.m_253186_(12.24854f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.258333f, KeyframeAnimations.m_253186_(12.84618f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.275f, KeyframeAnimations.m_253186_(14.23426f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3f, KeyframeAnimations.m_253186_(16.69656f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.316667f, KeyframeAnimations.m_253186_(18.51234f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.35f, KeyframeAnimations.m_253186_(22.31769f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.375f, KeyframeAnimations.m_253186_(25.10992f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4f, KeyframeAnimations.m_253186_(27.64554f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.416667f, KeyframeAnimations.m_253186_(29.10287f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.425f, KeyframeAnimations.m_253186_(29.74124f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.441667f, KeyframeAnimations.m_253186_(30.80346f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45f, KeyframeAnimations.m_253186_(31.21373f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.466667f, KeyframeAnimations.m_253186_(31.75865f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.491667f, KeyframeAnimations.m_253186_(32.00155f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5f, KeyframeAnimations.m_253186_(32.19311f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.508333f, KeyframeAnimations.m_253186_(32.47761f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.525f, KeyframeAnimations.m_253186_(33.30325f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.533333f, KeyframeAnimations.m_253186_(33.83333f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.55f, KeyframeAnimations.m_253186_(35.10037f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.558333f, KeyframeAnimations.m_253186_(35.82626f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.575f, KeyframeAnimations.m_253186_(37.43514f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6f, KeyframeAnimations.m_253186_(40.1582f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.65f, KeyframeAnimations.m_253186_(46.17184f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.675f, KeyframeAnimations.m_253186_(49.16373f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7f, KeyframeAnimations.m_253186_(51.94653f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.725f, KeyframeAnimations.m_253186_(54.37091f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.741667f, KeyframeAnimations.m_253186_(55.71428f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75f, KeyframeAnimations.m_253186_(56.28751f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.766667f, KeyframeAnimations.m_253186_(57.20939f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.775f, KeyframeAnimations.m_253186_(57.54699f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.791667f, KeyframeAnimations.m_253186_(57.94782f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8f, KeyframeAnimations.m_253186_(58f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.85f, KeyframeAnimations.m_253186_(58f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9f, KeyframeAnimations.m_253186_(58f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.95f, KeyframeAnimations.m_253186_(58f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0f, KeyframeAnimations.m_253186_(58f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.05f, KeyframeAnimations.m_253186_(58f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1f, KeyframeAnimations.m_253186_(58f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.15f, KeyframeAnimations.m_253186_(58f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2f, KeyframeAnimations.m_253186_(58f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Adds the matching channel for "hind_paw_r". It uses the same time range as the shin, but
     * every value has the opposite sign, so the paw turns against the shin. The paw falls from 0.0
     * to -27 at 0.8 and then holds -27 through 1.2. At 0.8 the shin is at 58 and the paw at -27, a
     * 31 difference between the two channels on that axis. Adjust both channels together to keep
     * that relation.
     */
    private static void addDeathHindPawRRotation(AnimationDefinition.Builder builder) {
        // The paw keys mostly sit on a plain 0.025 grid, with a single 0.466667 key. The slope
        // eases near -4.86 at 0.2 and near -15 around 0.5, which lines up with the pauses in the
        // shin curve at about the same times. Extending the animation past 1.2 needs a new hold
        // key added here and in the shin channel. Otherwise the two channels would stop at
        // different times.
        builder.m_232279_("hind_paw_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.025f, KeyframeAnimations.m_253186_(-0.20883f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.05f, KeyframeAnimations.m_253186_(-0.75938f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.075f, KeyframeAnimations.m_253186_(-1.53773f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1f, KeyframeAnimations.m_253186_(-2.43f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.125f, KeyframeAnimations.m_253186_(-3.32227f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.15f, KeyframeAnimations.m_253186_(-4.10062f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.175f, KeyframeAnimations.m_253186_(-4.65117f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2f, KeyframeAnimations.m_253186_(-4.86f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.225f, KeyframeAnimations.m_253186_(-5.0847f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25f, KeyframeAnimations.m_253186_(-5.70191f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.275f, KeyframeAnimations.m_253186_(-6.62629f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3f, KeyframeAnimations.m_253186_(-7.77254f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.35f, KeyframeAnimations.m_253186_(-10.38927f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.375f, KeyframeAnimations.m_253186_(-11.6891f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4f, KeyframeAnimations.m_253186_(-12.86947f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.425f, KeyframeAnimations.m_253186_(-13.84506f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45f, KeyframeAnimations.m_253186_(-14.53053f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.466667f, KeyframeAnimations.m_253186_(-14.7842f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5f, KeyframeAnimations.m_253186_(-14.98645f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.525f, KeyframeAnimations.m_253186_(-15.50324f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.55f, KeyframeAnimations.m_253186_(-16.33983f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.575f, KeyframeAnimations.m_253186_(-17.4267f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6f, KeyframeAnimations.m_253186_(-18.69434f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.65f, KeyframeAnimations.m_253186_(-21.49379f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7f, KeyframeAnimations.m_253186_(-24.18201f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.725f, KeyframeAnimations.m_253186_(-25.31059f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75f, KeyframeAnimations.m_253186_(-26.20281f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.775f, KeyframeAnimations.m_253186_(-26.78911f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8f, KeyframeAnimations.m_253186_(-27f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.85f, KeyframeAnimations.m_253186_(-27f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9f, KeyframeAnimations.m_253186_(-27f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.95f, KeyframeAnimations.m_253186_(-27f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0f, KeyframeAnimations.m_253186_(-27f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.05f, KeyframeAnimations.m_253186_(-27f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1f, KeyframeAnimations.m_253186_(-27f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.15f, KeyframeAnimations.m_253186_(-27f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2f, KeyframeAnimations.m_253186_(-27f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)
        ));
    }
}
