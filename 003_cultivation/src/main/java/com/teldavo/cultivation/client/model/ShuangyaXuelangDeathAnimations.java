package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Builds death animations for a model.
 */
public final class ShuangyaXuelangDeathAnimations {

    /*
     * Adds the body rotation keyframes to an animation builder.
     */
    private static void addDeathBodyRotation(AnimationDefinition.Builder builder) {
        // Every keyframe leaves the first two components at 0.000f, so only the third one changes.
        // Any edit that puts a value in the first or second slot adds motion on a new axis rather
        // than adjusting the existing one.
        builder.m_232279_("body", new AnimationChannel(
            AnimationChannel.Targets.f_232251_,
            new Keyframe(0.000f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 0.000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.008333f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 0.07474f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.016667f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 0.29042f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.025f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 0.63422f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.033333f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 1.09333f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.050f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 2.30625f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.058333f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 3.03443f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.075f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 4.67016f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.100f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 7.380f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.125f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 10.08984f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.141667f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 11.72557f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.150f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 12.45375f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.166667f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 13.66667f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.175f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 14.12578f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.183333f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 14.46958f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.191667f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 14.68526f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.200f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 14.760f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.208333f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 14.83902f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.216667f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 15.06969f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.225f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 15.44242f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.233333f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 15.94759f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.241667f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 16.57561f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.250f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 17.3169f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.258333f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 18.16184f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.275f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 20.1243f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.283333f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 21.22263f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.300f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 23.60548f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.316667f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 26.17262f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.350f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 31.55259f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.375f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 35.50023f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.391667f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 37.94644f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.400f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 39.08507f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.416667f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 41.14543f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.425f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 42.04796f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.433333f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 42.85259f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.441667f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 43.54973f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.450f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 44.12976f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.458333f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 44.58311f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.466667f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 44.90016f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.475f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 45.07132f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.491667f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 45.24357f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.500f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 45.5144f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.508333f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 45.91662f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.516667f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 46.44239f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.525f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 47.0839f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.533333f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 47.83333f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.550f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 49.62466f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.558333f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 50.65093f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.575f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 52.92554f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.583333f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 54.15825f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.600f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 56.77539f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.616667f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 59.54267f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.650f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 65.27743f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.675f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 69.50734f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.700f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 73.44165f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.716667f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 75.79603f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.725f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 76.86921f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.741667f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 78.76846f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.750f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 79.57889f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.758333f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 80.28609f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.766667f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 80.88224f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.775f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 81.35953f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.783333f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 81.71013f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.791667f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 81.92623f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.800f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 82.000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.850f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 82.000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.900f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 82.000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.950f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 82.000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.000f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 82.000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.050f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 82.000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.100f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 82.000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.150f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 82.000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.200f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 82.000f), AnimationChannel.Interpolations.f_232229_)        ));
    }

}
