package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Holds keyframe data for the mountain-seal cast as static builder steps; the class is final and
 * has no instance state.
 */
public final class XuanyuanLongguiCastMountainSealAnimations {

    /**
     * Adds one channel for the part named "head" to the given builder; it mutates that builder and
     * returns nothing. Calling it twice on the same builder adds a second channel for the same
     * part rather than replacing the first.
     */
    private static void addCastMountainSealHeadRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("head", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05f, KeyframeAnimations.m_253186_(-0.0588f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1f, KeyframeAnimations.m_253186_(-0.2184f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15f, KeyframeAnimations.m_253186_(-0.4536f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2f, KeyframeAnimations.m_253186_(-0.7392f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25f, KeyframeAnimations.m_253186_(-1.05f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3f, KeyframeAnimations.m_253186_(-1.3608f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35f, KeyframeAnimations.m_253186_(-1.6464f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4f, KeyframeAnimations.m_253186_(-1.8816f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45f, KeyframeAnimations.m_253186_(-2.0412f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5f, KeyframeAnimations.m_253186_(-2.1f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.55f, KeyframeAnimations.m_253186_(-2.17674f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6f, KeyframeAnimations.m_253186_(-2.38889f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.65f, KeyframeAnimations.m_253186_(-2.70938f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7f, KeyframeAnimations.m_253186_(-3.11111f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.75f, KeyframeAnimations.m_253186_(-3.56701f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8f, KeyframeAnimations.m_253186_(-4.05f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.85f, KeyframeAnimations.m_253186_(-4.53299f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9f, KeyframeAnimations.m_253186_(-4.98889f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.95f, KeyframeAnimations.m_253186_(-5.39062f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0f, KeyframeAnimations.m_253186_(-5.71111f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.05f, KeyframeAnimations.m_253186_(-5.92326f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1f, KeyframeAnimations.m_253186_(-6.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.15f, KeyframeAnimations.m_253186_(-6.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2f, KeyframeAnimations.m_253186_(-6.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.25f, KeyframeAnimations.m_253186_(-6.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3f, KeyframeAnimations.m_253186_(-6.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.35f, KeyframeAnimations.m_253186_(-6.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.383333f, KeyframeAnimations.m_253186_(-5.99599f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4f, KeyframeAnimations.m_253186_(-5.86227f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.416667f, KeyframeAnimations.m_253186_(-5.53034f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.433333f, KeyframeAnimations.m_253186_(-5.00343f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.45f, KeyframeAnimations.m_253186_(-4.31646f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.466667f, KeyframeAnimations.m_253186_(-3.50436f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5f, KeyframeAnimations.m_253186_(-1.64444f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.55f, KeyframeAnimations.m_253186_(1.21091f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.566667f, KeyframeAnimations.m_253186_(2.04047f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.583333f, KeyframeAnimations.m_253186_(2.75071f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6f, KeyframeAnimations.m_253186_(3.30671f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.616667f, KeyframeAnimations.m_253186_(3.67356f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.65f, KeyframeAnimations.m_253186_(3.99034f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.683333f, KeyframeAnimations.m_253186_(4.00077f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7f, KeyframeAnimations.m_253186_(3.88612f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.75f, KeyframeAnimations.m_253186_(3.35166f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8f, KeyframeAnimations.m_253186_(2.75649f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.85f, KeyframeAnimations.m_253186_(2.21044f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9f, KeyframeAnimations.m_253186_(1.82336f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.95f, KeyframeAnimations.m_253186_(1.70508f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0f, KeyframeAnimations.m_253186_(1.71741f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.05f, KeyframeAnimations.m_253186_(1.65139f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1f, KeyframeAnimations.m_253186_(1.51071f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.15f, KeyframeAnimations.m_253186_(1.32466f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2f, KeyframeAnimations.m_253186_(1.12613f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.25f, KeyframeAnimations.m_253186_(0.9242f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3f, KeyframeAnimations.m_253186_(0.72794f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.35f, KeyframeAnimations.m_253186_(0.54642f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4f, KeyframeAnimations.m_253186_(0.38873f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.45f, KeyframeAnimations.m_253186_(0.26393f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.5f, KeyframeAnimations.m_253186_(0.18111f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.55f, KeyframeAnimations.m_253186_(0.14935f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.6f, KeyframeAnimations.m_253186_(0.1777f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.65f, KeyframeAnimations.m_253186_(0.27526f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.7f, KeyframeAnimations.m_253186_(0.38952f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.75f, KeyframeAnimations.m_253186_(0.46496f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8f, KeyframeAnimations.m_253186_(0.50619f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.85f, KeyframeAnimations.m_253186_(0.51777f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.9f, KeyframeAnimations.m_253186_(0.50431f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.95f, KeyframeAnimations.m_253186_(0.47037f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.0f, KeyframeAnimations.m_253186_(0.42054f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.05f, KeyframeAnimations.m_253186_(0.35941f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.1f, KeyframeAnimations.m_253186_(0.29156f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.15f, KeyframeAnimations.m_253186_(0.22157f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.2f, KeyframeAnimations.m_253186_(0.15403f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.25f, KeyframeAnimations.m_253186_(0.09352f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.3f, KeyframeAnimations.m_253186_(0.04462f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.35f, KeyframeAnimations.m_253186_(0.01192f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.4f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.45f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.5f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.55f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.6f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.65f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.7f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.75f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.8f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.85f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.9f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.95f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)
        }));
    }

}
