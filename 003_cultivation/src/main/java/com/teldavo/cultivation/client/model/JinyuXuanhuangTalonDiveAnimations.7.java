package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Builds the talon-dive animation. These methods add the rotation channels for the right
 * forewing and right handwing bones to an animation builder.
 */
public final class JinyuXuanhuangTalonDiveAnimations {

    /**
     * Adds one channel to the shared builder that is passed in and returns nothing. Calling this
     * twice on the same builder adds the channel twice.
     */
    private static void addTalonDiveForewingRRotation(AnimationDefinition.Builder builder) {
        // The middle angle is eased between three poses in 0.025 s steps: -3 to -51 over 0 to 0.5
        // s, back to -36.6 by 0.9 s, then to -3 by 1.35 s. Each leg follows a smoothstep curve,
        // 3t² − 2t³. For the first leg at 0.125 s, t = 0.25 gives 0.15625, and 48 × 0.15625 = 7.5,
        // so the value is -10.5. Midpoints such as -27 at 0.25 s and -43.8 at 0.7 s sit exactly
        // halfway. A retimed leg needs its samples recomputed with the same curve, or the motion
        // will kink where legs meet. Times must stay ascending. The first and third angles stay at
        // 0 and 3 throughout.
        builder.m_232279_("forewing_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
                new Keyframe(0.000F, KeyframeAnimations.m_253186_(0.0F, -3.0F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.025F, KeyframeAnimations.m_253186_(0.0F, -3.348F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.050F, KeyframeAnimations.m_253186_(0.0F, -4.344F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.075F, KeyframeAnimations.m_253186_(0.0F, -5.916F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.100F, KeyframeAnimations.m_253186_(0.0F, -7.992F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.125F, KeyframeAnimations.m_253186_(0.0F, -10.5F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.150F, KeyframeAnimations.m_253186_(0.0F, -13.368F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.175F, KeyframeAnimations.m_253186_(0.0F, -16.524F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.200F, KeyframeAnimations.m_253186_(0.0F, -19.896F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.250F, KeyframeAnimations.m_253186_(0.0F, -27.0F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.300F, KeyframeAnimations.m_253186_(0.0F, -34.104F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.325F, KeyframeAnimations.m_253186_(0.0F, -37.476F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.350F, KeyframeAnimations.m_253186_(0.0F, -40.632F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.375F, KeyframeAnimations.m_253186_(0.0F, -43.5F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.400F, KeyframeAnimations.m_253186_(0.0F, -46.008F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.425F, KeyframeAnimations.m_253186_(0.0F, -48.084F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.450F, KeyframeAnimations.m_253186_(0.0F, -49.656F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.475F, KeyframeAnimations.m_253186_(0.0F, -50.652F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.500F, KeyframeAnimations.m_253186_(0.0F, -51.0F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.525F, KeyframeAnimations.m_253186_(0.0F, -50.83828F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.550F, KeyframeAnimations.m_253186_(0.0F, -50.38125F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.575F, KeyframeAnimations.m_253186_(0.0F, -49.67109F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.600F, KeyframeAnimations.m_253186_(0.0F, -48.75F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.625F, KeyframeAnimations.m_253186_(0.0F, -47.66016F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.650F, KeyframeAnimations.m_253186_(0.0F, -46.44375F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.700F, KeyframeAnimations.m_253186_(0.0F, -43.8F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.750F, KeyframeAnimations.m_253186_(0.0F, -41.15625F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.775F, KeyframeAnimations.m_253186_(0.0F, -39.93984F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.800F, KeyframeAnimations.m_253186_(0.0F, -38.85F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.825F, KeyframeAnimations.m_253186_(0.0F, -37.92891F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.850F, KeyframeAnimations.m_253186_(0.0F, -37.21875F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.875F, KeyframeAnimations.m_253186_(0.0F, -36.76172F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.900F, KeyframeAnimations.m_253186_(0.0F, -36.6F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.925F, KeyframeAnimations.m_253186_(0.0F, -36.30041F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.950F, KeyframeAnimations.m_253186_(0.0F, -35.44774F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.975F, KeyframeAnimations.m_253186_(0.0F, -34.11111F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.000F, KeyframeAnimations.m_253186_(0.0F, -32.35967F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.025F, KeyframeAnimations.m_253186_(0.0F, -30.26255F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.050F, KeyframeAnimations.m_253186_(0.0F, -27.88889F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.075F, KeyframeAnimations.m_253186_(0.0F, -25.30782F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.100F, KeyframeAnimations.m_253186_(0.0F, -22.58848F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.150F, KeyframeAnimations.m_253186_(0.0F, -17.01152F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.175F, KeyframeAnimations.m_253186_(0.0F, -14.29218F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.200F, KeyframeAnimations.m_253186_(0.0F, -11.71111F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.225F, KeyframeAnimations.m_253186_(0.0F, -9.33745F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.250F, KeyframeAnimations.m_253186_(0.0F, -7.24033F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.275F, KeyframeAnimations.m_253186_(0.0F, -5.48889F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.300F, KeyframeAnimations.m_253186_(0.0F, -4.15226F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.325F, KeyframeAnimations.m_253186_(0.0F, -3.29959F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.350F, KeyframeAnimations.m_253186_(0.0F, -3.0F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.400F, KeyframeAnimations.m_253186_(0.0F, -3.0F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.450F, KeyframeAnimations.m_253186_(0.0F, -3.0F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.500F, KeyframeAnimations.m_253186_(0.0F, -3.0F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.550F, KeyframeAnimations.m_253186_(0.0F, -3.0F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.600F, KeyframeAnimations.m_253186_(0.0F, -3.0F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.650F, KeyframeAnimations.m_253186_(0.0F, -3.0F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.700F, KeyframeAnimations.m_253186_(0.0F, -3.0F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.750F, KeyframeAnimations.m_253186_(0.0F, -3.0F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.800F, KeyframeAnimations.m_253186_(0.0F, -3.0F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.850F, KeyframeAnimations.m_253186_(0.0F, -3.0F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.900F, KeyframeAnimations.m_253186_(0.0F, -3.0F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.950F, KeyframeAnimations.m_253186_(0.0F, -3.0F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.000F, KeyframeAnimations.m_253186_(0.0F, -3.0F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.050F, KeyframeAnimations.m_253186_(0.0F, -3.0F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.100F, KeyframeAnimations.m_253186_(0.0F, -3.0F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.150F, KeyframeAnimations.m_253186_(0.0F, -3.0F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.200F, KeyframeAnimations.m_253186_(0.0F, -3.0F, 3.0F), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Adds the handwing channel to the same builder as the forewing method. The string
     * "handwing_r" has to match the bone name used by the model for the pose to land on that part.
     */
    private static void addTalonDiveHandwingRRotation(AnimationDefinition.Builder builder) {
        // Both keyframes hold (0, -5, 4), so this bone keeps one fixed pose for the whole 2.2 s
        // rather than moving. The keyframe at 2.2 makes the channel end at the same time as the
        // forewing channel.
        builder.m_232279_("handwing_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
                new Keyframe(0.000F, KeyframeAnimations.m_253186_(0.0F, -5.0F, 4.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.200F, KeyframeAnimations.m_253186_(0.0F, -5.0F, 4.0F), AnimationChannel.Interpolations.f_232229_)
        }));
    }

}
