package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Holds the glide keyframe tracks, one helper per part. Each helper adds a single channel to the
 * builder it is given and keeps no state. All three tracks share the same grid: 33 keyframes, 0.1
 * apart, rising from 0.0 to 3.2, with the same interpolation on every key.
 */
public final class JiaorenMaleGlideAnimations {

    /**
     * Adds the "tail_4" track. The curve is antisymmetric over a half cycle: the key at t + 1.6 is
     * the exact negation of the key at t. For example, (3.133309, 0.177200, -0.271553) at 0.0
     * becomes (-3.133309, -0.177200, 0.271553) at 1.6, so the motion swings evenly about zero. The
     * first component peaks at ±5.086586, at 0.5 and 2.1.
     */
    private static void addGlideTail4Rotation(AnimationDefinition.Builder builder) {
        // The key at 3.2 repeats the key at 0.0 so a looping play has no jump at the seam. Edit
        // both together, and keep the pairs 1.6 apart negated if the swing should stay even about
        // zero.
        builder.m_232279_("tail_4", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(3.133309f, 0.177200f, -0.271553f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1f, KeyframeAnimations.m_253186_(3.858142f, 0.281128f, -0.334372f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2f, KeyframeAnimations.m_253186_(4.434708f, 0.374252f, -0.384341f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3f, KeyframeAnimations.m_253186_(4.840852f, 0.452993f, -0.419540f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4f, KeyframeAnimations.m_253186_(5.060964f, 0.514327f, -0.438617f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5f, KeyframeAnimations.m_253186_(5.086586f, 0.555895f, -0.440837f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6f, KeyframeAnimations.m_253186_(4.916734f, 0.576100f, -0.426117f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7f, KeyframeAnimations.m_253186_(4.557934f, 0.574166f, -0.395021f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8f, KeyframeAnimations.m_253186_(4.023975f, 0.550167f, -0.348745f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9f, KeyframeAnimations.m_253186_(3.335377f, 0.505026f, -0.289066f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0f, KeyframeAnimations.m_253186_(2.518603f, 0.440477f, -0.218279f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1f, KeyframeAnimations.m_253186_(1.605040f, 0.359000f, -0.139103f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2f, KeyframeAnimations.m_253186_(0.629796f, 0.263727f, -0.054582f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3f, KeyframeAnimations.m_253186_(-0.369650f, 0.158320f, 0.032036f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4f, KeyframeAnimations.m_253186_(-1.354891f, 0.046828f, 0.117424f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5f, KeyframeAnimations.m_253186_(-2.288064f, -0.066463f, 0.198299f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6f, KeyframeAnimations.m_253186_(-3.133309f, -0.177200f, 0.271553f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7f, KeyframeAnimations.m_253186_(-3.858142f, -0.281128f, 0.334372f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8f, KeyframeAnimations.m_253186_(-4.434708f, -0.374252f, 0.384341f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9f, KeyframeAnimations.m_253186_(-4.840852f, -0.452993f, 0.419540f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0f, KeyframeAnimations.m_253186_(-5.060964f, -0.514327f, 0.438617f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1f, KeyframeAnimations.m_253186_(-5.086586f, -0.555895f, 0.440837f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2f, KeyframeAnimations.m_253186_(-4.916734f, -0.576100f, 0.426117f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3f, KeyframeAnimations.m_253186_(-4.557934f, -0.574166f, 0.395021f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4f, KeyframeAnimations.m_253186_(-4.023975f, -0.550167f, 0.348745f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.5f, KeyframeAnimations.m_253186_(-3.335377f, -0.505026f, 0.289066f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.6f, KeyframeAnimations.m_253186_(-2.518603f, -0.440477f, 0.218279f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.7f, KeyframeAnimations.m_253186_(-1.605040f, -0.359000f, 0.139103f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8f, KeyframeAnimations.m_253186_(-0.629796f, -0.263727f, 0.054582f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.9f, KeyframeAnimations.m_253186_(0.369650f, -0.158320f, -0.032036f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.0f, KeyframeAnimations.m_253186_(1.354891f, -0.046828f, -0.117424f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.1f, KeyframeAnimations.m_253186_(2.288064f, 0.066463f, -0.198299f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.2f, KeyframeAnimations.m_253186_(3.133309f, 0.177200f, -0.271553f), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Adds the "fin_l" track. The first two components flip sign between t and t + 1.6, but the
     * third is mirrored about -3.0 rather than zero: -2.201007 at 0.0 and -3.798993 at 1.6 sum to
     * -6.0. So the third component rests at an offset of -3.0 and swings about ±1.02 around it,
     * from -4.016594 at 1.3 to -1.983406 at 2.9.
     */
    private static void addGlideFinLRotation(AnimationDefinition.Builder builder) {
        // The 3.2 key equals the 0.0 key to close the loop. When moving the rest offset, shift
        // every third component by the same amount so each pair 1.6 apart still mirrors about the
        // new centre.
        builder.m_232279_("fin_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(1.212042f, -0.858300f, -2.201007f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1f, KeyframeAnimations.m_253186_(1.068404f, -0.734292f, -2.340054f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2f, KeyframeAnimations.m_253186_(0.883707f, -0.582066f, -2.504464f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3f, KeyframeAnimations.m_253186_(0.665050f, -0.407471f, -2.687916f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4f, KeyframeAnimations.m_253186_(0.420836f, -0.217218f, -2.883362f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5f, KeyframeAnimations.m_253186_(0.160449f, -0.018616f, -3.083290f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6f, KeyframeAnimations.m_253186_(-0.106104f, 0.180700f, -3.280017f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7f, KeyframeAnimations.m_253186_(-0.368580f, 0.373073f, -3.465983f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8f, KeyframeAnimations.m_253186_(-0.616891f, 0.551108f, -3.634042f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9f, KeyframeAnimations.m_253186_(-0.841495f, 0.707965f, -3.777735f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0f, KeyframeAnimations.m_253186_(-1.033761f, 0.837615f, -3.891540f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1f, KeyframeAnimations.m_253186_(-1.186300f, 0.935076f, -3.971084f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2f, KeyframeAnimations.m_253186_(-1.293251f, 0.996602f, -4.013309f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3f, KeyframeAnimations.m_253186_(-1.350502f, 1.019830f, -4.016594f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4f, KeyframeAnimations.m_253186_(-1.355855f, 1.003866f, -3.980811f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5f, KeyframeAnimations.m_253186_(-1.309102f, 0.949324f, -3.907337f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6f, KeyframeAnimations.m_253186_(-1.212042f, 0.858300f, -3.798993f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7f, KeyframeAnimations.m_253186_(-1.068404f, 0.734292f, -3.659946f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8f, KeyframeAnimations.m_253186_(-0.883707f, 0.582066f, -3.495536f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9f, KeyframeAnimations.m_253186_(-0.665050f, 0.407471f, -3.312084f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0f, KeyframeAnimations.m_253186_(-0.420836f, 0.217218f, -3.116638f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1f, KeyframeAnimations.m_253186_(-0.160449f, 0.018616f, -2.916710f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2f, KeyframeAnimations.m_253186_(0.106104f, -0.180700f, -2.719983f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3f, KeyframeAnimations.m_253186_(0.368580f, -0.373073f, -2.534017f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4f, KeyframeAnimations.m_253186_(0.616891f, -0.551108f, -2.365958f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.5f, KeyframeAnimations.m_253186_(0.841495f, -0.707965f, -2.222265f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.6f, KeyframeAnimations.m_253186_(1.033761f, -0.837615f, -2.108460f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.7f, KeyframeAnimations.m_253186_(1.186300f, -0.935076f, -2.028916f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8f, KeyframeAnimations.m_253186_(1.293251f, -0.996602f, -1.986691f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.9f, KeyframeAnimations.m_253186_(1.350502f, -1.019830f, -1.983406f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.0f, KeyframeAnimations.m_253186_(1.355855f, -1.003866f, -2.019189f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.1f, KeyframeAnimations.m_253186_(1.309102f, -0.949324f, -2.092663f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.2f, KeyframeAnimations.m_253186_(1.212042f, -0.858300f, -2.201007f), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Adds the "fluke_l" track. As with "fin_l", the first two components negate after 1.6 while
     * the third is mirrored about a fixed centre, here -2.0: -1.418763 at 0.0 plus -2.581237 at
     * 1.6 gives -4.0. The third component ranges from -0.641625 at 0.6 to -3.358375 at 2.2.
     */
    private static void addGlideFlukeLRotation(AnimationDefinition.Builder builder) {
        // Starts and ends on the same key so the cycle joins cleanly. This track peaks at
        // different times from "tail_4": its first component is largest in magnitude at 0.6 and
        // 2.2, not 0.5 and 2.1, so the parts are offset in phase. Retiming one track alone changes
        // that offset.
        builder.m_232279_("fluke_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(-0.911168f, -0.210325f, -1.418763f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1f, KeyframeAnimations.m_253186_(-1.393646f, -0.274489f, -1.190061f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2f, KeyframeAnimations.m_253186_(-1.822567f, -0.328105f, -0.992484f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3f, KeyframeAnimations.m_253186_(-2.181449f, -0.369112f, -0.833625f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4f, KeyframeAnimations.m_253186_(-2.456498f, -0.395934f, -0.719589f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5f, KeyframeAnimations.m_253186_(-2.637145f, -0.407541f, -0.654759f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6f, KeyframeAnimations.m_253186_(-2.716449f, -0.403486f, -0.641625f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7f, KeyframeAnimations.m_253186_(-2.691360f, -0.383925f, -0.680693f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8f, KeyframeAnimations.m_253186_(-2.562845f, -0.349611f, -0.770462f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9f, KeyframeAnimations.m_253186_(-2.335840f, -0.301861f, -0.907481f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0f, KeyframeAnimations.m_253186_(-2.019071f, -0.242510f, -1.086485f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1f, KeyframeAnimations.m_253186_(-1.624710f, -0.173841f, -1.300594f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2f, KeyframeAnimations.m_253186_(-1.167912f, -0.098490f, -1.541582f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3f, KeyframeAnimations.m_253186_(-0.666232f, -0.019355f, -1.800186f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4f, KeyframeAnimations.m_253186_(-0.138949f, 0.060524f, -2.066469f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5f, KeyframeAnimations.m_253186_(0.393674f, 0.138078f, -2.330197f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6f, KeyframeAnimations.m_253186_(0.911168f, 0.210325f, -2.581237f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7f, KeyframeAnimations.m_253186_(1.393646f, 0.274489f, -2.809939f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8f, KeyframeAnimations.m_253186_(1.822567f, 0.328105f, -3.007516f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9f, KeyframeAnimations.m_253186_(2.181449f, 0.369112f, -3.166375f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0f, KeyframeAnimations.m_253186_(2.456498f, 0.395934f, -3.280411f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1f, KeyframeAnimations.m_253186_(2.637145f, 0.407541f, -3.345241f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2f, KeyframeAnimations.m_253186_(2.716449f, 0.403486f, -3.358375f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3f, KeyframeAnimations.m_253186_(2.691360f, 0.383925f, -3.319307f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4f, KeyframeAnimations.m_253186_(2.562845f, 0.349611f, -3.229538f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.5f, KeyframeAnimations.m_253186_(2.335840f, 0.301861f, -3.092519f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.6f, KeyframeAnimations.m_253186_(2.019071f, 0.242510f, -2.913515f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.7f, KeyframeAnimations.m_253186_(1.624710f, 0.173841f, -2.699406f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8f, KeyframeAnimations.m_253186_(1.167912f, 0.098490f, -2.458418f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.9f, KeyframeAnimations.m_253186_(0.666232f, 0.019355f, -2.199814f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.0f, KeyframeAnimations.m_253186_(0.138949f, -0.060524f, -1.933531f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.1f, KeyframeAnimations.m_253186_(-0.393674f, -0.138078f, -1.669803f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.2f, KeyframeAnimations.m_253186_(-0.911168f, -0.210325f, -1.418763f), AnimationChannel.Interpolations.f_232229_)
        ));
    }
}
