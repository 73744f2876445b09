package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Keyframe animations for the cast mountain seal pose.
 */
public final class XuanyuanLongguiCastMountainSealAnimations {

    // Adds the neck position channel, built from a timed series of linear keyframes.
    private static void addCastMountainSealNeckPosition(AnimationDefinition.Builder builder) {
        // Every key here has an X of 0, so the neck only moves along Y and Z, and both start and
        // end at zero. The pose therefore begins and finishes on the rest position, and a new key
        // that leaves a nonzero end value would make the neck jump when the animation stops or
        // restarts.
        builder.m_232279_("neck", new AnimationChannel(
                AnimationChannel.Targets.f_232250_,
                new Keyframe[]{
                        new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.0500F, KeyframeAnimations.m_253126_(0.0000F, 0.00784F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.1000F, KeyframeAnimations.m_253126_(0.0000F, 0.02912F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.1500F, KeyframeAnimations.m_253126_(0.0000F, 0.06048F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.2000F, KeyframeAnimations.m_253126_(0.0000F, 0.09856F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.2500F, KeyframeAnimations.m_253126_(0.0000F, 0.14F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.3000F, KeyframeAnimations.m_253126_(0.0000F, 0.18144F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.3500F, KeyframeAnimations.m_253126_(0.0000F, 0.21952F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.4000F, KeyframeAnimations.m_253126_(0.0000F, 0.25088F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.4500F, KeyframeAnimations.m_253126_(0.0000F, 0.27216F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.5000F, KeyframeAnimations.m_253126_(0.0000F, 0.28F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.5500F, KeyframeAnimations.m_253126_(0.0000F, 0.29023F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.6000F, KeyframeAnimations.m_253126_(0.0000F, 0.31852F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.6500F, KeyframeAnimations.m_253126_(0.0000F, 0.36125F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.7000F, KeyframeAnimations.m_253126_(0.0000F, 0.41481F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.7500F, KeyframeAnimations.m_253126_(0.0000F, 0.4756F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.8000F, KeyframeAnimations.m_253126_(0.0000F, 0.54F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.8500F, KeyframeAnimations.m_253126_(0.0000F, 0.6044F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.9000F, KeyframeAnimations.m_253126_(0.0000F, 0.66519F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.9500F, KeyframeAnimations.m_253126_(0.0000F, 0.71875F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.0000F, KeyframeAnimations.m_253126_(0.0000F, 0.76148F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.0500F, KeyframeAnimations.m_253126_(0.0000F, 0.78977F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.1000F, KeyframeAnimations.m_253126_(0.0000F, 0.8F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.1500F, KeyframeAnimations.m_253126_(0.0000F, 0.8F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.2000F, KeyframeAnimations.m_253126_(0.0000F, 0.8F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.2500F, KeyframeAnimations.m_253126_(0.0000F, 0.8F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.3000F, KeyframeAnimations.m_253126_(0.0000F, 0.8F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.3500F, KeyframeAnimations.m_253126_(0.0000F, 0.8F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.383333F, KeyframeAnimations.m_253126_(0.0000F, 0.8F, -0.00103F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.4000F, KeyframeAnimations.m_253126_(0.0000F, 0.8F, -0.03542F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.416667F, KeyframeAnimations.m_253126_(0.0000F, 0.79608F, -0.1132F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.433333F, KeyframeAnimations.m_253126_(0.0000F, 0.78491F, -0.22716F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.4500F, KeyframeAnimations.m_253126_(0.0000F, 0.76741F, -0.37005F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.466667F, KeyframeAnimations.m_253126_(0.0000F, 0.74447F, -0.53465F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.5000F, KeyframeAnimations.m_253126_(0.0000F, 0.68593F, -0.9F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.533333F, KeyframeAnimations.m_253126_(0.0000F, 0.61652F, -1.26536F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.5500F, KeyframeAnimations.m_253126_(0.0000F, 0.58F, -1.42995F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.566667F, KeyframeAnimations.m_253126_(0.0000F, 0.54348F, -1.57284F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.583333F, KeyframeAnimations.m_253126_(0.0000F, 0.50787F, -1.6868F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.6000F, KeyframeAnimations.m_253126_(0.0000F, 0.47407F, -1.76458F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.616667F, KeyframeAnimations.m_253126_(0.0000F, 0.44299F, -1.79897F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.633333F, KeyframeAnimations.m_253126_(0.0000F, 0.41553F, -1.79657F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.6500F, KeyframeAnimations.m_253126_(0.0000F, 0.39259F, -1.78323F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.666667F, KeyframeAnimations.m_253126_(0.0000F, 0.37509F, -1.76088F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.7000F, KeyframeAnimations.m_253126_(0.0000F, 0.36F, -1.69357F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.716667F, KeyframeAnimations.m_253126_(0.0000F, 0.3598F, -1.65085F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.7500F, KeyframeAnimations.m_253126_(0.0000F, 0.35828F, -1.55283F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8000F, KeyframeAnimations.m_253126_(0.0000F, 0.35375F, -1.39104F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8500F, KeyframeAnimations.m_253126_(0.0000F, 0.34734F, -1.23828F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.883333F, KeyframeAnimations.m_253126_(0.0000F, 0.34249F, -1.15628F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.9000F, KeyframeAnimations.m_253126_(0.0000F, 0.34F, -1.12458F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.916667F, KeyframeAnimations.m_253126_(0.0000F, 0.33751F, -1.10055F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.933333F, KeyframeAnimations.m_253126_(0.0000F, 0.33505F, -1.08532F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.9500F, KeyframeAnimations.m_253126_(0.0000F, 0.33266F, -1.08F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.0000F, KeyframeAnimations.m_253126_(0.0000F, 0.32625F, -1.07082F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.0500F, KeyframeAnimations.m_253126_(0.0000F, 0.32172F, -1.0451F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.1000F, KeyframeAnimations.m_253126_(0.0000F, 0.32F, -1.00561F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.1500F, KeyframeAnimations.m_253126_(0.0000F, 0.31862F, -0.9551F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.2000F, KeyframeAnimations.m_253126_(0.0000F, 0.31461F, -0.89633F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.2500F, KeyframeAnimations.m_253126_(0.0000F, 0.3082F, -0.83204F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.3000F, KeyframeAnimations.m_253126_(0.0000F, 0.29961F, -0.765F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.3500F, KeyframeAnimations.m_253126_(0.0000F, 0.28905F, -0.69796F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.4000F, KeyframeAnimations.m_253126_(0.0000F, 0.27674F, -0.63367F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.4500F, KeyframeAnimations.m_253126_(0.0000F, 0.2629F, -0.5749F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.5000F, KeyframeAnimations.m_253126_(0.0000F, 0.24776F, -0.52439F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.5500F, KeyframeAnimations.m_253126_(0.0000F, 0.23152F, -0.4849F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.6000F, KeyframeAnimations.m_253126_(0.0000F, 0.2144F, -0.45918F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.6500F, KeyframeAnimations.m_253126_(0.0000F, 0.19663F, -0.45F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.7000F, KeyframeAnimations.m_253126_(0.0000F, 0.17843F, -0.44427F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.7500F, KeyframeAnimations.m_253126_(0.0000F, 0.16F, -0.42813F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.8000F, KeyframeAnimations.m_253126_(0.0000F, 0.14158F, -0.4032F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.8500F, KeyframeAnimations.m_253126_(0.0000F, 0.12337F, -0.37107F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.9000F, KeyframeAnimations.m_253126_(0.0000F, 0.1056F, -0.33333F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.9500F, KeyframeAnimations.m_253126_(0.0000F, 0.08848F, -0.2916F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.0000F, KeyframeAnimations.m_253126_(0.0000F, 0.07224F, -0.24747F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.0500F, KeyframeAnimations.m_253126_(0.0000F, 0.0571F, -0.20253F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.1000F, KeyframeAnimations.m_253126_(0.0000F, 0.04326F, -0.1584F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.1500F, KeyframeAnimations.m_253126_(0.0000F, 0.03095F, -0.11667F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.2000F, KeyframeAnimations.m_253126_(0.0000F, 0.02039F, -0.07893F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.2500F, KeyframeAnimations.m_253126_(0.0000F, 0.0118F, -0.0468F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.3000F, KeyframeAnimations.m_253126_(0.0000F, 0.00539F, -0.02187F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.3500F, KeyframeAnimations.m_253126_(0.0000F, 0.00138F, -0.00573F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.4000F, KeyframeAnimations.m_253126_(0.0000F, 0.0000F / 10, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.4500F, KeyframeAnimations.m_253126_(0.0000F, 0.0000F / 10, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.5000F, KeyframeAnimations.m_253126_(0.0000F, 0.0000F / 10, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.5500F, KeyframeAnimations.m_253126_(0.0000F, 0.0000F / 10, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.6000F, KeyframeAnimations.m_253126_(0.0000F, 0.0000F / 10, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.6500F, KeyframeAnimations.m_253126_(0.0000F, 0.0000F / 10, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.7000F, KeyframeAnimations.m_253126_(0.0000F, 0.0000F / 10, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.7500F, KeyframeAnimations.m_253126_(0.0000F, 0.0000F / 10, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.8000F, KeyframeAnimations.m_253126_(0.0000F, 0.0000F / 10, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.8500F, KeyframeAnimations.m_253126_(0.0000F, 0.0000F / 10, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.9000F, KeyframeAnimations.m_253126_(0.0000F, 0.0000F / 10, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.9500F, KeyframeAnimations.m_253126_(0.0000F, 0.0000F / 10, 0.0000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(4.0000F, KeyframeAnimations.m_253126_(0.0000F, 0.0000F / 10, 0.0000F), AnimationChannel.Interpolations.f_232229_)
                }));
    }
}
