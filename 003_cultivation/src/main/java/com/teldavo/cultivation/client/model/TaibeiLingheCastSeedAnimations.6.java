package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

// Private helpers that add rotation keyframe channels for the right ear and
// front-right leg parts to a cast-seed animation builder.
public final class TaibeiLingheCastSeedAnimations {
    /**
     * Adds the ear_r channel to the builder passed in. The curve starts at 0,0,0 at time 0 and is
     * 0,0,0 again from 1.2 through 1.35. The trailing zero keys at 1.25, 1.3 and 1.35 add no
     * motion; they keep this channel's last key at 1.35, the same as the leg channel. The equal
     * keys at 0.45 and 0.5 hold the pose at -25, -18, 0 before the release. Calling this twice on
     * one builder adds the same part name twice.
     */
    private static void addCastSeedEarRRotation(AnimationDefinition.Builder builder) {
        // The samples are a baked curve. Times step by about 0.00833 where the motion is fast and
        // by 0.025 or 0.05 where it is slow, so edit values as a group rather than one key at a
        // time. Keep the times strictly ascending, because each value is blended with its
        // neighbours by the interpolation constant. Up to 0.5 the second component stays a fixed
        // 0.72 of the first. For example, -12.78 / -17.75 = 0.72 at 0.3, and -18 / -25 = 0.72 at
        // the hold. Change both together or the path bends. From 0.5 to 0.6 the first component
        // swings from -25 to +12 while the second returns to 0, and the third, zero until then,
        // drops to -5. After 0.6 the second component stays 0. The first undershoots to about
        // -6.76 near 0.875, and the third is back to 0 by 0.9. The string "ear_r" must match the
        // part's name in the model this animation is applied to.
        builder.m_232279_("ear_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.00833f, KeyframeAnimations.m_253186_(-0.06543f, -0.04711f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.01667f, KeyframeAnimations.m_253186_(-0.25339f, -0.18244f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.025f, KeyframeAnimations.m_253186_(-0.55138f, -0.39699f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.03333f, KeyframeAnimations.m_253186_(-0.94688f, -0.68176f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.05f, KeyframeAnimations.m_253186_(-1.98045f, -1.42593f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.06667f, KeyframeAnimations.m_253186_(-3.25408f, -2.34294f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1f, KeyframeAnimations.m_253186_(-6.1214f, -4.40741f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.125f, KeyframeAnimations.m_253186_(-8.15811f, -5.87384f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.14167f, KeyframeAnimations.m_253186_(-9.2742f, -6.67743f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.15f, KeyframeAnimations.m_253186_(-9.72222f, -7.0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.15833f, KeyframeAnimations.m_253186_(-10.08022f, -7.25776f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.16667f, KeyframeAnimations.m_253186_(-10.3357f, -7.4417f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.175f, KeyframeAnimations.m_253186_(-10.47614f, -7.54282f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.19167f, KeyframeAnimations.m_253186_(-10.59946f, -7.63161f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2f, KeyframeAnimations.m_253186_(-10.7853f, -7.76542f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.20833f, KeyframeAnimations.m_253186_(-11.05855f, -7.96216f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.225f, KeyframeAnimations.m_253186_(-11.83813f, -8.52346f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.23333f, KeyframeAnimations.m_253186_(-12.3299f, -8.87753f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25f, KeyframeAnimations.m_253186_(-13.48098f, -9.7063f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.275f, KeyframeAnimations.m_253186_(-15.51715f, -11.17235f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3f, KeyframeAnimations.m_253186_(-17.75f, -12.78f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.325f, KeyframeAnimations.m_253186_(-19.98285f, -14.38765f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.35f, KeyframeAnimations.m_253186_(-22.01902f, -15.8537f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.36667f, KeyframeAnimations.m_253186_(-23.1701f, -16.68247f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.375f, KeyframeAnimations.m_253186_(-23.66187f, -17.03654f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.39167f, KeyframeAnimations.m_253186_(-24.44145f, -17.59784f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4f, KeyframeAnimations.m_253186_(-24.7147f, -17.79458f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.41667f, KeyframeAnimations.m_253186_(-24.99169f, -17.99401f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45f, KeyframeAnimations.m_253186_(-25.0f, -18.0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5f, KeyframeAnimations.m_253186_(-25.0f, -18.0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.50833f, KeyframeAnimations.m_253186_(-24.27199f, -17.64583f, -0.09838f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.51667f, KeyframeAnimations.m_253186_(-22.25926f, -16.66667f, -0.37037f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.525f, KeyframeAnimations.m_253186_(-19.21875f, -15.1875f, -0.78125f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.53333f, KeyframeAnimations.m_253186_(-15.40741f, -13.33333f, -1.2963f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.54167f, KeyframeAnimations.m_253186_(-11.08218f, -11.22917f, -1.88079f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.55f, KeyframeAnimations.m_253186_(-6.5f, -9.0f, -2.5f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.55833f, KeyframeAnimations.m_253186_(-1.91782f, -6.77083f, -3.11921f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.56667f, KeyframeAnimations.m_253186_(2.40741f, -4.66667f, -3.7037f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.575f, KeyframeAnimations.m_253186_(6.21875f, -2.8125f, -4.21875f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.58333f, KeyframeAnimations.m_253186_(9.25926f, -1.33333f, -4.62963f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.59167f, KeyframeAnimations.m_253186_(11.27199f, -0.35417f, -4.90162f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6f, KeyframeAnimations.m_253186_(12.0f, 0.0f, -5.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.60833f, KeyframeAnimations.m_253186_(11.89666f, 0.0f, -4.95694f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.61667f, KeyframeAnimations.m_253186_(11.62229f, 0.0f, -4.84262f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.65f, KeyframeAnimations.m_253186_(9.88338f, 0.0f, -4.11808f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.65833f, KeyframeAnimations.m_253186_(9.55556f, 0.0f, -3.98148f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.675f, KeyframeAnimations.m_253186_(9.2066f, 0.0f, -3.89347f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.68333f, KeyframeAnimations.m_253186_(8.92921f, 0.0f, -3.85483f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.69167f, KeyframeAnimations.m_253186_(8.50793f, 0.0f, -3.78402f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7f, KeyframeAnimations.m_253186_(7.95811f, 0.0f, -3.68397f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.70833f, KeyframeAnimations.m_253186_(7.29512f, 0.0f, -3.55759f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.725f, KeyframeAnimations.m_253186_(5.69101f, 0.0f, -3.23758f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75f, KeyframeAnimations.m_253186_(2.81984f, 0.0f, -2.63327f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.78333f, KeyframeAnimations.m_253186_(-1.23151f, 0.0f, -1.71834f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8f, KeyframeAnimations.m_253186_(-3.07644f, 0.0f, -1.26673f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.81667f, KeyframeAnimations.m_253186_(-4.63711f, 0.0f, -0.85021f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.825f, KeyframeAnimations.m_253186_(-5.27245f, 0.0f, -0.66242f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.83333f, KeyframeAnimations.m_253186_(-5.79067f, 0.0f, -0.49218f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.84167f, KeyframeAnimations.m_253186_(-6.17768f, 0.0f, -0.34241f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.85f, KeyframeAnimations.m_253186_(-6.46262f, 0.0f, -0.21603f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.86667f, KeyframeAnimations.m_253186_(-6.76185f, 0.0f, -0.04517f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.875f, KeyframeAnimations.m_253186_(-6.76481f, 0.0f, -0.00653f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9f, KeyframeAnimations.m_253186_(-6.38993f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.925f, KeyframeAnimations.m_253186_(-5.84599f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.95f, KeyframeAnimations.m_253186_(-5.18519f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0f, KeyframeAnimations.m_253186_(-3.65904f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.05f, KeyframeAnimations.m_253186_(-2.10368f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.075f, KeyframeAnimations.m_253186_(-1.40635f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1f, KeyframeAnimations.m_253186_(-0.81128f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.125f, KeyframeAnimations.m_253186_(-0.355f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.15f, KeyframeAnimations.m_253186_(-0.07402f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.25f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.35f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Adds the leg_fr channel to the builder passed in. It uses the same target and interpolation
     * constants as the ear channel and the same start and end: 0 at time 0, 0 from 1.2 through
     * 1.35. Only the first component is animated, so this is a small single-axis dip of under 5
     * that runs in step with the ear's motion.
     */
    private static void addCastSeedLegFrRotation(AnimationDefinition.Builder builder) {
        // Only the first component ever moves here; the other two are 0 on every key. It eases
        // from 0 to -4.704 by 0.45 and holds there through 0.5, mirroring the ear's hold window.
        // It then rises to -0.84 at 0.6 and dips again to about -1.676 at 0.825. It settles to 0
        // by 1.2. The keys at 0.50833 to 0.59167 are spaced more finely to follow the quick
        // release. Keep the times ascending and keep the shared hold and end times aligned with
        // the ear channel, so both parts move off the hold and come to rest together. The string
        // "leg_fr" must match the part's name in the model.
        builder.m_232279_("leg_fr", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.025f, KeyframeAnimations.m_253186_(-0.10375f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.05f, KeyframeAnimations.m_253186_(-0.37264f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1f, KeyframeAnimations.m_253186_(-1.1518f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.15f, KeyframeAnimations.m_253186_(-1.82933f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2f, KeyframeAnimations.m_253186_(-2.02936f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.225f, KeyframeAnimations.m_253186_(-2.22746f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25f, KeyframeAnimations.m_253186_(-2.53658f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3f, KeyframeAnimations.m_253186_(-3.33984f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.35f, KeyframeAnimations.m_253186_(-4.1431f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.375f, KeyframeAnimations.m_253186_(-4.45222f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4f, KeyframeAnimations.m_253186_(-4.65032f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45f, KeyframeAnimations.m_253186_(-4.704f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5f, KeyframeAnimations.m_253186_(-4.704f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.50833f, KeyframeAnimations.m_253186_(-4.62797f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.51667f, KeyframeAnimations.m_253186_(-4.41778f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.525f, KeyframeAnimations.m_253186_(-4.10025f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.55f, KeyframeAnimations.m_253186_(-2.772f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.575f, KeyframeAnimations.m_253186_(-1.44375f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.58333f, KeyframeAnimations.m_253186_(-1.12622f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.59167f, KeyframeAnimations.m_253186_(-0.91603f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6f, KeyframeAnimations.m_253186_(-0.84f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.65f, KeyframeAnimations.m_253186_(-0.69184f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.66667f, KeyframeAnimations.m_253186_(-0.66282f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7f, KeyframeAnimations.m_253186_(-0.82032f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75f, KeyframeAnimations.m_253186_(-1.24039f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8f, KeyframeAnimations.m_253186_(-1.6074f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.825f, KeyframeAnimations.m_253186_(-1.67588f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.85f, KeyframeAnimations.m_253186_(-1.62799f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9f, KeyframeAnimations.m_253186_(-1.4569f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.95f, KeyframeAnimations.m_253186_(-1.18222f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0f, KeyframeAnimations.m_253186_(-0.83426f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.05f, KeyframeAnimations.m_253186_(-0.47964f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1f, KeyframeAnimations.m_253186_(-0.18497f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.15f, KeyframeAnimations.m_253186_(-0.01688f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.25f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.35f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)}));
    }
}
