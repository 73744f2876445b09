package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Private helpers that add rotation keyframe channels for the flame burst mantle and left wing.
 */
public final class JinyuXuanhuangFlameBurstAnimations {

    /**
     * Keeps the mantle still until 0.63333 s, then tilts it on the first component only. It holds
     * the tilt from 0.86667 s to 1.6 s and is back at rest by 2.2 s. The rest keys after that
     * carry the channel to 2.8 s, the same last key time as the wing channel.
     */
    private static void addFlameBurstMantleRotation(AnimationDefinition.Builder builder) {
        // All keys share one interpolation, so the ease-in and ease-out come from the closely
        // spaced samples, about 1/30 s apart while the part moves. The first component falls from
        // 0 to -8 between 0.63333 s and 0.86667 s. Those samples mirror about 0.75 s, so each pair
        // sums to -8 (-1.25 and -6.75, -3.00906 and -4.99094). The return from 1.6 s to 2.2 s
        // mirrors about 1.9 s, where the value is exactly -4, half the peak; -1.728 and -6.272
        // form one such pair. Changing the -8 peak means rescaling every one of these samples, not
        // only the held keys. The channel is looked up by the name "mantle" among the model's
        // parts, so renaming that part without changing this string leaves the mantle unmoved.
        builder.m_232279_("mantle", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.63333f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.66667f, KeyframeAnimations.m_253186_(-0.15747f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7f, KeyframeAnimations.m_253186_(-1.25f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.73333f, KeyframeAnimations.m_253186_(-3.00906f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.76667f, KeyframeAnimations.m_253186_(-4.99094f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8f, KeyframeAnimations.m_253186_(-6.75f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.83333f, KeyframeAnimations.m_253186_(-7.84253f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.86667f, KeyframeAnimations.m_253186_(-8f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9f, KeyframeAnimations.m_253186_(-8f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1f, KeyframeAnimations.m_253186_(-8f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1f, KeyframeAnimations.m_253186_(-8f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2f, KeyframeAnimations.m_253186_(-8f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3f, KeyframeAnimations.m_253186_(-8f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4f, KeyframeAnimations.m_253186_(-8f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5f, KeyframeAnimations.m_253186_(-8f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6f, KeyframeAnimations.m_253186_(-8f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.66667f, KeyframeAnimations.m_253186_(-7.97392f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7f, KeyframeAnimations.m_253186_(-7.776f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.73333f, KeyframeAnimations.m_253186_(-7.40745f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.76667f, KeyframeAnimations.m_253186_(-6.89654f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8f, KeyframeAnimations.m_253186_(-6.272f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9f, KeyframeAnimations.m_253186_(-4f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2f, KeyframeAnimations.m_253186_(-1.728f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.03333f, KeyframeAnimations.m_253186_(-1.10346f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.06667f, KeyframeAnimations.m_253186_(-0.59255f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1f, KeyframeAnimations.m_253186_(-0.224f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.13333f, KeyframeAnimations.m_253186_(-0.02608f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Sweeps the wing from its start pose (0, -5, 80) to (0, -4.3, 17.7) by 0.5 s, then on to (0,
     * -4, -9) by 0.9 s. It holds there until 1.7 s and returns to the start pose at 2.8 s. Because
     * it ends exactly where it began, a repeated playback starts without a jump.
     */
    private static void addFlameBurstWingLRotation(AnimationDefinition.Builder builder) {
        // The second and third components move in lockstep throughout. Every key satisfies y = -4
        // - (z + 9) / 89, so y shifts by 1 for each 89 that z changes. For example, at 0.5 s z is
        // 17.7, (17.7 + 9) / 89 = 0.3, and y is -4.3. Edit both together, or the wing leaves that
        // line. The easing is baked into the samples rather than left to interpolation. Each
        // segment is symmetric about its midpoint: the 0.2 s and 0.3 s values of z, 58.0704 and
        // 39.6296, sum to 80 + 17.7. Moving a pose at 0, 0.5, 0.9, 1.7 or 2.8 s means recomputing
        // every sample between it and its neighbours.
        builder.m_232279_("wing_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0f, KeyframeAnimations.m_253186_(0f, -5f, 80f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.03333f, KeyframeAnimations.m_253186_(0f, -4.99108f, 79.20641f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.06667f, KeyframeAnimations.m_253186_(0f, -4.96598f, 76.97239f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.10f, KeyframeAnimations.m_253186_(0f, -4.92720f, 73.52080f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.13333f, KeyframeAnimations.m_253186_(0f, -4.87722f, 69.07261f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.16667f, KeyframeAnimations.m_253186_(0f, -4.81851f, 63.84759f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.20f, KeyframeAnimations.m_253186_(0f, -4.75360f, 58.07040f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.30f, KeyframeAnimations.m_253186_(0f, -4.54640f, 39.62960f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.33333f, KeyframeAnimations.m_253186_(0f, -4.48149f, 33.85241f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.36667f, KeyframeAnimations.m_253186_(0f, -4.42278f, 28.62739f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.40f, KeyframeAnimations.m_253186_(0f, -4.37280f, 24.17920f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.43333f, KeyframeAnimations.m_253186_(0f, -4.33402f, 20.72761f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.46667f, KeyframeAnimations.m_253186_(0f, -4.30892f, 18.49359f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.50f, KeyframeAnimations.m_253186_(0f, -4.30000f, 17.70000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.53333f, KeyframeAnimations.m_253186_(0f, -4.29410f, 17.17475f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.56667f, KeyframeAnimations.m_253186_(0f, -4.27778f, 15.72204f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.60f, KeyframeAnimations.m_253186_(0f, -4.25312f, 13.52813f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.63333f, KeyframeAnimations.m_253186_(0f, -4.22223f, 10.77807f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.66667f, KeyframeAnimations.m_253186_(0f, -4.18715f, 7.65627f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.70f, KeyframeAnimations.m_253186_(0f, -4.15000f, 4.35000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.73333f, KeyframeAnimations.m_253186_(0f, -4.11285f, 1.04373f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.76667f, KeyframeAnimations.m_253186_(0f, -4.07777f, -2.07807f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.80f, KeyframeAnimations.m_253186_(0f, -4.04688f, -4.82812f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.83333f, KeyframeAnimations.m_253186_(0f, -4.02222f, -7.02204f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.86667f, KeyframeAnimations.m_253186_(0f, -4.00590f, -8.47475f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.90f, KeyframeAnimations.m_253186_(0f, -4.00000f, -9.00000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.00f, KeyframeAnimations.m_253186_(0f, -4.00000f, -9.00000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.10f, KeyframeAnimations.m_253186_(0f, -4.00000f, -9.00000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.20f, KeyframeAnimations.m_253186_(0f, -4.00000f, -9.00000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.30f, KeyframeAnimations.m_253186_(0f, -4.00000f, -9.00000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.40f, KeyframeAnimations.m_253186_(0f, -4.00000f, -9.00000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.50f, KeyframeAnimations.m_253186_(0f, -4.00000f, -9.00000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.60f, KeyframeAnimations.m_253186_(0f, -4.00000f, -9.00000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.70f, KeyframeAnimations.m_253186_(0f, -4.00000f, -9.00000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.73333f, KeyframeAnimations.m_253186_(0f, -4.00270f, -8.75982f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.76667f, KeyframeAnimations.m_253186_(0f, -4.01058f, -8.05882f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8f, KeyframeAnimations.m_253186_(0f, -4.02329f, -6.92712f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.83333f, KeyframeAnimations.m_253186_(0f, -4.04051f, -5.39431f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.86667f, KeyframeAnimations.m_253186_(0f, -4.06192f, -3.48945f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9f, KeyframeAnimations.m_253186_(0f, -4.08715f, -1.24343f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.93333f, KeyframeAnimations.m_253186_(0f, -4.11589f, 1.31459f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.96667f, KeyframeAnimations.m_253186_(0f, -4.14782f, 4.15576f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2f, KeyframeAnimations.m_253186_(0f, -4.18257f, 7.24869f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.03333f, KeyframeAnimations.m_253186_(0f, -4.21983f, 10.56445f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.06667f, KeyframeAnimations.m_253186_(0f, -4.25926f, 14.07443f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1f, KeyframeAnimations.m_253186_(0f, -4.30053f, 17.74681f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.13333f, KeyframeAnimations.m_253186_(0f, -4.34329f, 21.55289f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2f, KeyframeAnimations.m_253186_(0f, -4.43201f, 29.44853f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3f, KeyframeAnimations.m_253186_(0f, -4.56799f, 41.55147f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.36667f, KeyframeAnimations.m_253186_(0f, -4.65671f, 49.44711f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4f, KeyframeAnimations.m_253186_(0f, -4.69947f, 53.25319f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.43333f, KeyframeAnimations.m_253186_(0f, -4.74074f, 56.92557f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.46667f, KeyframeAnimations.m_253186_(0f, -4.78017f, 60.43555f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5f, KeyframeAnimations.m_253186_(0f, -4.81743f, 63.75131f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.53333f, KeyframeAnimations.m_253186_(0f, -4.85218f, 66.84424f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.56667f, KeyframeAnimations.m_253186_(0f, -4.88411f, 69.68541f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6f, KeyframeAnimations.m_253186_(0f, -4.91285f, 72.24343f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.63333f, KeyframeAnimations.m_253186_(0f, -4.93808f, 74.48945f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.66667f, KeyframeAnimations.m_253186_(0f, -4.95949f, 76.39431f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7f, KeyframeAnimations.m_253186_(0f, -4.97671f, 77.92712f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.73333f, KeyframeAnimations.m_253186_(0f, -4.98942f, 79.05882f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.76667f, KeyframeAnimations.m_253186_(0f, -4.99730f, 79.75982f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8f, KeyframeAnimations.m_253186_(0f, -5f, 80f), AnimationChannel.Interpolations.f_232229_)));
    }
}
