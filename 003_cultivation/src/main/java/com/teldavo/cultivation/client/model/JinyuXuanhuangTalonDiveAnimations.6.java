package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Holds per-bone channel builders for the talon dive. Each method adds one keyframed channel to a
 * builder the caller owns, so the caller decides which channels go into the final definition and
 * in what order. Both channels shown run from 0.0 to 2.2 seconds. If one is lengthened or
 * shortened, the other should be retimed to match so the bones stay in step.
 */
public final class JinyuXuanhuangTalonDiveAnimations {

    /**
     * Adds the left foot channel. Only the first of the three values changes; the other two stay
     * 0.0 on every key. The curve has five phases: hold at 25.0 until 0.75, ease up to 43.0 by
     * 1.075, hold until 1.45, ease back to 25.0 by 1.85, then hold to 2.2. The first and last keys
     * are both 25.0, so the pose at the end equals the pose at the start. The builder must not be
     * null, because it is dereferenced straight away.
     */
    private static void addTalonDiveFootLRotation(AnimationDefinition.Builder builder) {
        // The easing lives in the key values themselves, not in the interpolation setting, which
        // is the same on every key. Most keys are 0.05 apart, tightening to 0.025 where the value
        // bends. The return leg is symmetric about its midpoint: it runs from 43.0 at 1.45 to 25.0
        // at 1.85, and at 1.65 the value is 34.0, exactly (43 + 25) / 2. The neighbouring keys 1.6
        // at 37.30469 and 1.7 at 30.69531 also sum to 68. Changing the 25.0 or 43.0 end values
        // means recomputing every in-between key, or the curve will jump. Key times must stay in
        // ascending order.
        builder.m_232279_("foot_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(25.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05f, KeyframeAnimations.m_253186_(25.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1f, KeyframeAnimations.m_253186_(25.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15f, KeyframeAnimations.m_253186_(25.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2f, KeyframeAnimations.m_253186_(25.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25f, KeyframeAnimations.m_253186_(25.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3f, KeyframeAnimations.m_253186_(25.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35f, KeyframeAnimations.m_253186_(25.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4f, KeyframeAnimations.m_253186_(25.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45f, KeyframeAnimations.m_253186_(25.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5f, KeyframeAnimations.m_253186_(25.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.55f, KeyframeAnimations.m_253186_(25.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6f, KeyframeAnimations.m_253186_(25.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.65f, KeyframeAnimations.m_253186_(25.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7f, KeyframeAnimations.m_253186_(25.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.75f, KeyframeAnimations.m_253186_(25.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.775f, KeyframeAnimations.m_253186_(25.31242f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8f, KeyframeAnimations.m_253186_(26.18103f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.825f, KeyframeAnimations.m_253186_(27.50282f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.85f, KeyframeAnimations.m_253186_(29.1748f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.875f, KeyframeAnimations.m_253186_(31.09398f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9f, KeyframeAnimations.m_253186_(33.15735f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.95f, KeyframeAnimations.m_253186_(37.30469f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.975f, KeyframeAnimations.m_253186_(39.18266f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0f, KeyframeAnimations.m_253186_(40.79285f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.025f, KeyframeAnimations.m_253186_(42.03224f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.05f, KeyframeAnimations.m_253186_(42.79785f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.075f, KeyframeAnimations.m_253186_(43.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1f, KeyframeAnimations.m_253186_(43.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.15f, KeyframeAnimations.m_253186_(43.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2f, KeyframeAnimations.m_253186_(43.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.25f, KeyframeAnimations.m_253186_(43.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3f, KeyframeAnimations.m_253186_(43.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.35f, KeyframeAnimations.m_253186_(43.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4f, KeyframeAnimations.m_253186_(43.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.45f, KeyframeAnimations.m_253186_(43.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.475f, KeyframeAnimations.m_253186_(42.79785f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5f, KeyframeAnimations.m_253186_(42.22656f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.525f, KeyframeAnimations.m_253186_(41.33887f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.55f, KeyframeAnimations.m_253186_(40.1875f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.575f, KeyframeAnimations.m_253186_(38.8252f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6f, KeyframeAnimations.m_253186_(37.30469f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.65f, KeyframeAnimations.m_253186_(34.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7f, KeyframeAnimations.m_253186_(30.69531f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.725f, KeyframeAnimations.m_253186_(29.1748f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.75f, KeyframeAnimations.m_253186_(27.8125f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.775f, KeyframeAnimations.m_253186_(26.66113f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8f, KeyframeAnimations.m_253186_(25.77344f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.825f, KeyframeAnimations.m_253186_(25.20215f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.85f, KeyframeAnimations.m_253186_(25.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9f, KeyframeAnimations.m_253186_(25.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.95f, KeyframeAnimations.m_253186_(25.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0f, KeyframeAnimations.m_253186_(25.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.05f, KeyframeAnimations.m_253186_(25.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1f, KeyframeAnimations.m_253186_(25.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.15f, KeyframeAnimations.m_253186_(25.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2f, KeyframeAnimations.m_253186_(25.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Adds the right wing channel. The first value stays 0.0 throughout, and the second and third
     * values move together. The curve rises from (4, 9) to a peak of (41, 38) at 0.5, settles to
     * (29.9, 29.3) at 0.9, and falls back to (4, 9) by 1.35. It then holds there until 2.2, so the
     * end pose matches the start pose. The builder must not be null.
     */
    private static void addTalonDiveWingRRotation(AnimationDefinition.Builder builder) {
        // Each eased leg passes exactly through its halfway point, so any edit to an end value has
        // to carry through to every key between. For example, the rise has (22.5, 23.5) at 0.25,
        // which is the midpoint of (4, 9) and (41, 38). The fall from (29.9, 29.3) at 0.9 to (4,
        // 9) at 1.35 is centred on 1.125, where there is no key. The keys either side pair up
        // about that midpoint: at 1.1 and 1.15 the second values sum to 33.9, twice 16.95, and the
        // third values sum to 38.3, twice 19.15. The step narrows to 0.025 near the turning points
        // so the bend stays smooth.
        builder.m_232279_("wing_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 4.0f, 9.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.025f, KeyframeAnimations.m_253186_(0.0f, 4.26825f, 9.21025f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05f, KeyframeAnimations.m_253186_(0.0f, 5.036f, 9.812f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.075f, KeyframeAnimations.m_253186_(0.0f, 6.24775f, 10.76175f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1f, KeyframeAnimations.m_253186_(0.0f, 7.848f, 12.016f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.125f, KeyframeAnimations.m_253186_(0.0f, 9.78125f, 13.53125f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15f, KeyframeAnimations.m_253186_(0.0f, 11.992f, 15.264f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.175f, KeyframeAnimations.m_253186_(0.0f, 14.42475f, 17.17075f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2f, KeyframeAnimations.m_253186_(0.0f, 17.024f, 19.208f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25f, KeyframeAnimations.m_253186_(0.0f, 22.5f, 23.5f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3f, KeyframeAnimations.m_253186_(0.0f, 27.976f, 27.792f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.325f, KeyframeAnimations.m_253186_(0.0f, 30.57525f, 29.82925f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35f, KeyframeAnimations.m_253186_(0.0f, 33.008f, 31.736f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.375f, KeyframeAnimations.m_253186_(0.0f, 35.21875f, 33.46875f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4f, KeyframeAnimations.m_253186_(0.0f, 37.152f, 34.984f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.425f, KeyframeAnimations.m_253186_(0.0f, 38.75225f, 36.23825f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45f, KeyframeAnimations.m_253186_(0.0f, 39.964f, 37.188f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.475f, KeyframeAnimations.m_253186_(0.0f, 40.73175f, 37.78975f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5f, KeyframeAnimations.m_253186_(0.0f, 41.0f, 38.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.525f, KeyframeAnimations.m_253186_(0.0f, 40.87534f, 37.90229f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.55f, KeyframeAnimations.m_253186_(0.0f, 40.52305f, 37.62617f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.575f, KeyframeAnimations.m_253186_(0.0f, 39.97563f, 37.19712f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6f, KeyframeAnimations.m_253186_(0.0f, 39.26562f, 36.64062f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.65f, KeyframeAnimations.m_253186_(0.0f, 37.48789f, 35.24727f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7f, KeyframeAnimations.m_253186_(0.0f, 35.45f, 33.65f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.75f, KeyframeAnimations.m_253186_(0.0f, 33.41211f, 32.05273f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8f, KeyframeAnimations.m_253186_(0.0f, 31.63437f, 30.65937f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.825f, KeyframeAnimations.m_253186_(0.0f, 30.92437f, 30.10288f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.85f, KeyframeAnimations.m_253186_(0.0f, 30.37695f, 29.67383f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.875f, KeyframeAnimations.m_253186_(0.0f, 30.02466f, 29.39771f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9f, KeyframeAnimations.m_253186_(0.0f, 29.9f, 29.3f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.925f, KeyframeAnimations.m_253186_(0.0f, 29.66907f, 29.119f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.95f, KeyframeAnimations.m_253186_(0.0f, 29.0118f, 28.60384f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.975f, KeyframeAnimations.m_253186_(0.0f, 27.98148f, 27.7963f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0f, KeyframeAnimations.m_253186_(0.0f, 26.63141f, 26.73813f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.025f, KeyframeAnimations.m_253186_(0.0f, 25.01488f, 25.47112f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.05f, KeyframeAnimations.m_253186_(0.0f, 23.18519f, 24.03704f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.075f, KeyframeAnimations.m_253186_(0.0f, 21.19561f, 22.47764f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1f, KeyframeAnimations.m_253186_(0.0f, 19.09945f, 20.83471f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.15f, KeyframeAnimations.m_253186_(0.0f, 14.80055f, 17.46529f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.175f, KeyframeAnimations.m_253186_(0.0f, 12.70439f, 15.82236f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2f, KeyframeAnimations.m_253186_(0.0f, 10.71481f, 14.26296f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.225f, KeyframeAnimations.m_253186_(0.0f, 8.88512f, 12.82888f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.25f, KeyframeAnimations.m_253186_(0.0f, 7.26859f, 11.56187f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.275f, KeyframeAnimations.m_253186_(0.0f, 5.91852f, 10.5037f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3f, KeyframeAnimations.m_253186_(0.0f, 4.8882f, 9.69616f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.325f, KeyframeAnimations.m_253186_(0.0f, 4.23093f, 9.181f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.35f, KeyframeAnimations.m_253186_(0.0f, 4.0f, 9.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4f, KeyframeAnimations.m_253186_(0.0f, 4.0f, 9.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.45f, KeyframeAnimations.m_253186_(0.0f, 4.0f, 9.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5f, KeyframeAnimations.m_253186_(0.0f, 4.0f, 9.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.55f, KeyframeAnimations.m_253186_(0.0f, 4.0f, 9.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6f, KeyframeAnimations.m_253186_(0.0f, 4.0f, 9.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.65f, KeyframeAnimations.m_253186_(0.0f, 4.0f, 9.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7f, KeyframeAnimations.m_253186_(0.0f, 4.0f, 9.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.75f, KeyframeAnimations.m_253186_(0.0f, 4.0f, 9.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8f, KeyframeAnimations.m_253186_(0.0f, 4.0f, 9.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.85f, KeyframeAnimations.m_253186_(0.0f, 4.0f, 9.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9f, KeyframeAnimations.m_253186_(0.0f, 4.0f, 9.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.95f, KeyframeAnimations.m_253186_(0.0f, 4.0f, 9.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0f, KeyframeAnimations.m_253186_(0.0f, 4.0f, 9.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.05f, KeyframeAnimations.m_253186_(0.0f, 4.0f, 9.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1f, KeyframeAnimations.m_253186_(0.0f, 4.0f, 9.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.15f, KeyframeAnimations.m_253186_(0.0f, 4.0f, 9.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2f, KeyframeAnimations.m_253186_(0.0f, 4.0f, 9.0f), AnimationChannel.Interpolations.f_232229_)
        ));
    }

}
