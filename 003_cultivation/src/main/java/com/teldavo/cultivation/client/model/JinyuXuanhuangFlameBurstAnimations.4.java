package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Builds the flame burst animations, including the left forewing rotation channel.
 */
public final class JinyuXuanhuangFlameBurstAnimations {

    /**
     * Adds one channel for "forewing_l" to the builder the caller passes in, and returns nothing.
     * The bone is named by a plain string, so a misspelt name still compiles. Every keyframe has
     * first component 0.0F, so only the second and third components ever move. The last keyframe
     * at 2.8F repeats the first, (0, -5, -172), so the channel ends exactly where it starts. Times
     * are in ascending order, mostly 1/30 s apart (0.03333F steps), with 0.1F steps where the
     * value is held.
     */
    private static void addFlameBurstForewingLRotation(AnimationDefinition.Builder builder) {
            // The motion is in four phases, each eased by listing many samples that all use the
            // same interpolation constant. From 0 to 0.5 s the value rises from (-5, -172) to
            // (0.6, -53.7). Steps are small at both ends and large in the middle: about 1.5 in the
            // third component at the start, about 11.8 midway, and about 1.5 again before 0.5 s.
            // From 0.5 to 0.9 s it eases on to (3, -3), and the 0.7 s keyframe is the midpoint of
            // that phase: (0.6 + 3) / 2 = 1.8 and (-53.7 + -3) / 2 = -28.35. From 0.9 to 1.7 s
            // nine identical keyframes hold (3, -3), so interpolating between them gives no
            // movement. From 1.7 to 2.8 s it eases back to (-5, -172). That return is symmetric
            // about the 2.25 s mark. The 2.2 s and 2.3 s values average to the midpoint of (3, -3)
            // and (-5, -172): (-0.45605 + -1.54395) / 2 = -1 and (-76.00902 + -98.99098) / 2 =
            // -87.5. If you edit one side of a phase, adjust its mirrored samples to keep the
            // curve smooth.
            builder.m_232279_("forewing_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                    new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, -5.0F, -172.0F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.03333F, KeyframeAnimations.m_253186_(0.0F, -4.92867F, -170.49306F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.06667F, KeyframeAnimations.m_253186_(0.0F, -4.72786F, -166.25095F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.0F, -4.4176F, -159.6968F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.13333F, KeyframeAnimations.m_253186_(0.0F, -4.01776F, -151.25023F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.16667F, KeyframeAnimations.m_253186_(0.0F, -3.5481F, -141.32858F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.0F, -3.0288F, -130.3584F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.23333F, KeyframeAnimations.m_253186_(0.0F, -2.47964F, -118.75741F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.26667F, KeyframeAnimations.m_253186_(0.0F, -1.92036F, -106.94259F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.3F, KeyframeAnimations.m_253186_(0.0F, -1.3712F, -95.3416F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.33333F, KeyframeAnimations.m_253186_(0.0F, -0.8519F, -84.37142F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.36667F, KeyframeAnimations.m_253186_(0.0F, -0.38224F, -74.44977F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.4F, KeyframeAnimations.m_253186_(0.0F, 0.0176F, -66.0032F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.43333F, KeyframeAnimations.m_253186_(0.0F, 0.32786F, -59.44905F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.46667F, KeyframeAnimations.m_253186_(0.0F, 0.52867F, -55.20694F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.5F, KeyframeAnimations.m_253186_(0.0F, 0.6F, -53.7F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.53333F, KeyframeAnimations.m_253186_(0.0F, 0.64721F, -52.70262F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.56667F, KeyframeAnimations.m_253186_(0.0F, 0.77779F, -49.94409F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.6F, KeyframeAnimations.m_253186_(0.0F, 0.975F, -45.77813F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.63333F, KeyframeAnimations.m_253186_(0.0F, 1.2222F, -40.55612F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.66667F, KeyframeAnimations.m_253186_(0.0F, 1.50281F, -34.6282F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.7F, KeyframeAnimations.m_253186_(0.0F, 1.8F, -28.35F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.73333F, KeyframeAnimations.m_253186_(0.0F, 2.09719F, -22.0718F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.76667F, KeyframeAnimations.m_253186_(0.0F, 2.3778F, -16.14388F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.8F, KeyframeAnimations.m_253186_(0.0F, 2.625F, -10.92188F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.83333F, KeyframeAnimations.m_253186_(0.0F, 2.82221F, -6.75591F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.86667F, KeyframeAnimations.m_253186_(0.0F, 2.95279F, -3.99738F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.9F, KeyframeAnimations.m_253186_(0.0F, 3.0F, -3.0F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.0F, KeyframeAnimations.m_253186_(0.0F, 3.0F, -3.0F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.1F, KeyframeAnimations.m_253186_(0.0F, 3.0F, -3.0F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.2F, KeyframeAnimations.m_253186_(0.0F, 3.0F, -3.0F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.3F, KeyframeAnimations.m_253186_(0.0F, 3.0F, -3.0F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.4F, KeyframeAnimations.m_253186_(0.0F, 3.0F, -3.0F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.5F, KeyframeAnimations.m_253186_(0.0F, 3.0F, -3.0F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.6F, KeyframeAnimations.m_253186_(0.0F, 3.0F, -3.0F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.7F, KeyframeAnimations.m_253186_(0.0F, 3.0F, -3.0F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.73333F, KeyframeAnimations.m_253186_(0.0F, 2.97841F, -3.45607F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.76667F, KeyframeAnimations.m_253186_(0.0F, 2.9154F, -4.78719F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.8F, KeyframeAnimations.m_253186_(0.0F, 2.81367F, -6.93614F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.83333F, KeyframeAnimations.m_253186_(0.0F, 2.67589F, -9.84677F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.86667F, KeyframeAnimations.m_253186_(0.0F, 2.50467F, -13.46384F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.9F, KeyframeAnimations.m_253186_(0.0F, 2.30278F, -17.72878F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.93333F, KeyframeAnimations.m_253186_(0.0F, 2.07285F, -22.58612F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.96667F, KeyframeAnimations.m_253186_(0.0F, 1.81746F, -27.98117F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(2.0F, KeyframeAnimations.m_253186_(0.0F, 1.53944F, -33.85424F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(2.03333F, KeyframeAnimations.m_253186_(0.0F, 1.2414F, -40.15048F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(2.06667F, KeyframeAnimations.m_253186_(0.0F, 0.92589F, -46.8155F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(2.1F, KeyframeAnimations.m_253186_(0.0F, 0.59579F, -53.78888F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(2.13333F, KeyframeAnimations.m_253186_(0.0F, 0.25367F, -61.01616F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(2.16667F, KeyframeAnimations.m_253186_(0.0F, -0.0979F, -68.44316F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(2.2F, KeyframeAnimations.m_253186_(0.0F, -0.45605F, -76.00902F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(2.3F, KeyframeAnimations.m_253186_(0.0F, -1.54395F, -98.99098F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(2.33333F, KeyframeAnimations.m_253186_(0.0F, -1.9021F, -106.55684F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(2.36667F, KeyframeAnimations.m_253186_(0.0F, -2.25367F, -113.98384F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(2.4F, KeyframeAnimations.m_253186_(0.0F, -2.59579F, -121.21112F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(2.43333F, KeyframeAnimations.m_253186_(0.0F, -2.92589F, -128.1845F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(2.46667F, KeyframeAnimations.m_253186_(0.0F, -3.2414F, -134.84952F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(2.5F, KeyframeAnimations.m_253186_(0.0F, -3.53944F, -141.14577F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(2.53333F, KeyframeAnimations.m_253186_(0.0F, -3.81746F, -147.01883F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(2.56667F, KeyframeAnimations.m_253186_(0.0F, -4.07285F, -152.41388F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(2.6F, KeyframeAnimations.m_253186_(0.0F, -4.30278F, -157.27122F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(2.63333F, KeyframeAnimations.m_253186_(0.0F, -4.50467F, -161.53616F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(2.66667F, KeyframeAnimations.m_253186_(0.0F, -4.67589F, -165.15323F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(2.7F, KeyframeAnimations.m_253186_(0.0F, -4.81367F, -168.06386F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(2.73333F, KeyframeAnimations.m_253186_(0.0F, -4.9154F, -170.21281F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(2.76667F, KeyframeAnimations.m_253186_(0.0F, -4.97841F, -171.54393F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(2.8F, KeyframeAnimations.m_253186_(0.0F, -5.0F, -172.0F), AnimationChannel.Interpolations.f_232229_)
            ));
    }

}
