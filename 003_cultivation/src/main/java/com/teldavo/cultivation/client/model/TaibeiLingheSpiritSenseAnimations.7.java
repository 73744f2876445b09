package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Holds the keyframe data for the "ear_r" channel as a static helper. The class is final and has
 * no instance state, so the data is only reached by passing a builder in.
 */
public final class TaibeiLingheSpiritSenseAnimations {
    // Adds the right-ear rotation channel to an animation builder.
    private static void addSpiritSenseEarRRotation(AnimationDefinition.Builder builder) {
        // The channel starts and ends at (0, 0, 0), so the part comes back to its rest pose at 3.2
        // s and a replay starts without a jump. The first 0.45 s and the last 0.45 s are mirror
        // images: the key at 0.01667 matches the one at 3.18333, 0.05 matches 3.15, and so on.
        // Changing one end without the other breaks that symmetry.
        builder.m_232279_("ear_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe[]{
                        new Keyframe(0.00F, KeyframeAnimations.m_253186_(0.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.01667F, KeyframeAnimations.m_253186_(0.02810F, 0.03211F, -0.01204F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.05000F, KeyframeAnimations.m_253186_(0.24005F, 0.27435F, -0.10288F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.10000F, KeyframeAnimations.m_253186_(0.88340F, 1.00960F, -0.37860F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.15000F, KeyframeAnimations.m_253186_(1.81481F, 2.07407F, -0.77778F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.20000F, KeyframeAnimations.m_253186_(2.91907F, 3.33608F, -1.25103F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.25000F, KeyframeAnimations.m_253186_(4.08093F, 4.66392F, -1.74897F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.30000F, KeyframeAnimations.m_253186_(5.18519F, 5.92593F, -2.22222F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.35000F, KeyframeAnimations.m_253186_(6.11660F, 6.99040F, -2.62140F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.40000F, KeyframeAnimations.m_253186_(6.75995F, 7.72565F, -2.89712F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.43333F, KeyframeAnimations.m_253186_(6.97190F, 7.96789F, -2.98796F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.45000F, KeyframeAnimations.m_253186_(7.00000F, 8.00000F, -3.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.50000F, KeyframeAnimations.m_253186_(7.00000F, 8.09563F, -3.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.55000F, KeyframeAnimations.m_253186_(7.00000F, 8.35876F, -3.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.60000F, KeyframeAnimations.m_253186_(7.00000F, 8.75375F, -3.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.65000F, KeyframeAnimations.m_253186_(7.00000F, 9.24497F, -3.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.70000F, KeyframeAnimations.m_253186_(7.00000F, 9.79677F, -3.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.75000F, KeyframeAnimations.m_253186_(7.00000F, 10.37352F, -3.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.80000F, KeyframeAnimations.m_253186_(7.00000F, 10.93958F, -3.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.85000F, KeyframeAnimations.m_253186_(7.00000F, 11.45931F, -3.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.90000F, KeyframeAnimations.m_253186_(7.00000F, 11.89707F, -3.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.95000F, KeyframeAnimations.m_253186_(7.00000F, 12.21722F, -3.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.00000F, KeyframeAnimations.m_253186_(7.00000F, 12.38413F, -3.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.05000F, KeyframeAnimations.m_253186_(7.00000F, 12.40000F, -3.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.10000F, KeyframeAnimations.m_253186_(7.00000F, 12.40000F, -3.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.15000F, KeyframeAnimations.m_253186_(7.00000F, 12.40000F, -3.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.20000F, KeyframeAnimations.m_253186_(7.00000F, 12.40000F, -3.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.25000F, KeyframeAnimations.m_253186_(7.00000F, 12.40000F, -3.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.30000F, KeyframeAnimations.m_253186_(7.00000F, 12.36703F, -3.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.35000F, KeyframeAnimations.m_253186_(7.00000F, 12.01988F, -3.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.40000F, KeyframeAnimations.m_253186_(7.00000F, 11.35272F, -3.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.45000F, KeyframeAnimations.m_253186_(7.00000F, 10.43830F, -3.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.50000F, KeyframeAnimations.m_253186_(7.00000F, 9.34933F, -3.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.55000F, KeyframeAnimations.m_253186_(7.00000F, 8.15853F, -3.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.56667F, KeyframeAnimations.m_253186_(7.24551F, 7.75155F, -3.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.60000F, KeyframeAnimations.m_253186_(8.04876F, 6.93865F, -3.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.65000F, KeyframeAnimations.m_253186_(9.21106F, 5.76241F, -3.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.70000F, KeyframeAnimations.m_253186_(10.25837F, 4.70253F, -3.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.75000F, KeyframeAnimations.m_253186_(11.11884F, 3.83174F, -3.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.80000F, KeyframeAnimations.m_253186_(11.72059F, 3.22276F, -3.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.85000F, KeyframeAnimations.m_253186_(11.99176F, 2.94834F, -3.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.90000F, KeyframeAnimations.m_253186_(12.00000F, 2.94000F, -3.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.95000F, KeyframeAnimations.m_253186_(12.00000F, 2.94000F, -3.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.00000F, KeyframeAnimations.m_253186_(12.00000F, 2.94000F, -3.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.05000F, KeyframeAnimations.m_253186_(12.00000F, 2.94000F, -3.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.10000F, KeyframeAnimations.m_253186_(12.00000F, 2.94000F, -3.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.15000F, KeyframeAnimations.m_253186_(11.93897F, 3.00176F, -3.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.20000F, KeyframeAnimations.m_253186_(11.59892F, 3.34590F, -3.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.25000F, KeyframeAnimations.m_253186_(11.02770F, 3.92397F, -3.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.30000F, KeyframeAnimations.m_253186_(10.30238F, 4.65800F, -3.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.35000F, KeyframeAnimations.m_253186_(9.50000F, 5.47000F, -3.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.40000F, KeyframeAnimations.m_253186_(8.69762F, 6.28200F, -3.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.45000F, KeyframeAnimations.m_253186_(7.97230F, 7.01603F, -3.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.50000F, KeyframeAnimations.m_253186_(7.40108F, 7.59410F, -3.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.55000F, KeyframeAnimations.m_253186_(7.06103F, 7.93824F, -3.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.60000F, KeyframeAnimations.m_253186_(7.00000F, 8.00000F, -3.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.65000F, KeyframeAnimations.m_253186_(7.00000F, 8.00000F, -3.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.70000F, KeyframeAnimations.m_253186_(7.00000F, 8.00000F, -3.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.75000F, KeyframeAnimations.m_253186_(7.00000F, 8.00000F, -3.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.76667F, KeyframeAnimations.m_253186_(6.97190F, 7.96789F, -2.98796F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.80000F, KeyframeAnimations.m_253186_(6.75995F, 7.72565F, -2.89712F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.85000F, KeyframeAnimations.m_253186_(6.11660F, 6.99040F, -2.62140F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.90000F, KeyframeAnimations.m_253186_(5.18519F, 5.92593F, -2.22222F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.95000F, KeyframeAnimations.m_253186_(4.08093F, 4.66392F, -1.74897F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.00000F, KeyframeAnimations.m_253186_(2.91907F, 3.33608F, -1.25103F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.05000F, KeyframeAnimations.m_253186_(1.81481F, 2.07407F, -0.77778F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.10000F, KeyframeAnimations.m_253186_(0.88340F, 1.00960F, -0.37860F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.15000F, KeyframeAnimations.m_253186_(0.24005F, 0.27435F, -0.10288F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.18333F, KeyframeAnimations.m_253186_(0.02810F, 0.03211F, -0.01204F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.20000F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_)
                }));
    }
}
