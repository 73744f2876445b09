package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Each helper adds one bone channel to a builder the caller supplies. It neither creates nor
 * builds the definition, so the caller decides which channels are combined and in what order they
 * are added. The class holds no state, and its helpers are static.
 */
public final class TaibeiLingheCastSeedAnimations {

    // Position channel for the back-right leg of the cast-seed animation
    private static void addCastSeedLegBrPosition(AnimationDefinition.Builder builder) {
        // The leg's z offset and the paw's x value in addCastSeedPawBrRotation keep a fixed ratio
        // of about 11.93 at every time they share, for example -0.08276 against -0.98726 at 0.1
        // and -0.33850 against -4.03200 at the peak. Scaling one channel without the other lets
        // the paw drift out of step with the leg. Both channels use the same keyframe times,
        // including the uneven 0.50833, 0.59167 and 0.66667, except 0.2250 and 0.8250, which only
        // the leg has. A time added or moved here should be mirrored there. The identical
        // keyframes at 0.45 and 0.5 hold the peak still for 0.05 s before the fast return, which
        // reaches -0.06035 by 0.6. Every value starts and ends at zero, and the four zero
        // keyframes from 1.2 to 1.35 keep the leg at rest through the tail.
        builder.m_232279_("leg_br", new AnimationChannel(
                AnimationChannel.Targets.f_232250_,
                new Keyframe[]{
                    new Keyframe(0.0000f, KeyframeAnimations.m_253126_(0.00000f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.0250f, KeyframeAnimations.m_253126_(0.00000f, 0.00062f, -0.00745f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.0500f, KeyframeAnimations.m_253126_(0.00000f, 0.00216f, -0.02676f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.1000f, KeyframeAnimations.m_253126_(0.00000f, 0.00618f, -0.08276f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.1500f, KeyframeAnimations.m_253126_(0.00000f, 0.00915f, -0.13149f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.2000f, KeyframeAnimations.m_253126_(0.00000f, 0.00993f, -0.14589f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.2250f, KeyframeAnimations.m_253126_(0.00000f, 0.01066f, -0.16014f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.2500f, KeyframeAnimations.m_253126_(0.00000f, 0.01172f, -0.18239f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.3000f, KeyframeAnimations.m_253126_(0.00000f, 0.01399f, -0.24023f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.3500f, KeyframeAnimations.m_253126_(0.00000f, 0.01556f, -0.29808f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.4000f, KeyframeAnimations.m_253126_(0.00000f, 0.01619f, -0.33463f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.4500f, KeyframeAnimations.m_253126_(0.00000f, 0.01625f, -0.33850f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.5000f, KeyframeAnimations.m_253126_(0.00000f, 0.01625f, -0.33850f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.50833f, KeyframeAnimations.m_253126_(0.00000f, 0.01617f, -0.33302f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.5250f, KeyframeAnimations.m_253126_(0.00000f, 0.01549f, -0.29500f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.5500f, KeyframeAnimations.m_253126_(0.00000f, 0.01246f, -0.19934f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.5750f, KeyframeAnimations.m_253126_(0.00000f, 0.00752f, -0.10376f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.59167f, KeyframeAnimations.m_253126_(0.00000f, 0.00503f, -0.06581f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.6000f, KeyframeAnimations.m_253126_(0.00000f, 0.00465f, -0.06035f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.6500f, KeyframeAnimations.m_253126_(0.00000f, 0.00388f, -0.04970f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.66667f, KeyframeAnimations.m_253126_(0.00000f, 0.00373f, -0.04761f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.7000f, KeyframeAnimations.m_253126_(0.00000f, 0.00455f, -0.05893f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.7500f, KeyframeAnimations.m_253126_(0.00000f, 0.00660f, -0.08913f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.8000f, KeyframeAnimations.m_253126_(0.00000f, 0.00823f, -0.11553f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.8250f, KeyframeAnimations.m_253126_(0.00000f, 0.00852f, -0.12045f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.8500f, KeyframeAnimations.m_253126_(0.00000f, 0.00832f, -0.11701f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.9000f, KeyframeAnimations.m_253126_(0.00000f, 0.00758f, -0.10470f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.9500f, KeyframeAnimations.m_253126_(0.00000f, 0.00632f, -0.08495f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.0000f, KeyframeAnimations.m_253126_(0.00000f, 0.00462f, -0.05994f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.0500f, KeyframeAnimations.m_253126_(0.00000f, 0.00275f, -0.03445f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.1000f, KeyframeAnimations.m_253126_(0.00000f, 0.00109f, -0.01328f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.1500f, KeyframeAnimations.m_253126_(0.00000f, 0.00010f, -0.00121f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.2000f, KeyframeAnimations.m_253126_(0.00000f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.2500f, KeyframeAnimations.m_253126_(0.00000f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.3000f, KeyframeAnimations.m_253126_(0.00000f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.3500f, KeyframeAnimations.m_253126_(0.00000f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_)
                }
        ));
    }

    // Rotation channel for the back-right paw of the cast-seed animation
    private static void addCastSeedPawBrRotation(AnimationDefinition.Builder builder) {
        // Only the first component is ever non-zero, so the paw turns about a single axis. Keep
        // the times ascending, since each value is blended with its neighbours in array order. The
        // curve dips twice. It first reaches -4.032 and holds there from 0.45 to 0.5. It then
        // eases back to -0.56813 at 0.66667, swings out again to -1.39542 at 0.85, and settles to
        // zero at 1.2. The trailing zero keyframes match the leg channel, so both reach rest
        // together.
        builder.m_232279_("paw_br", new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe[]{
                    new Keyframe(0.0000f, KeyframeAnimations.m_253186_(0.00000f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.0250f, KeyframeAnimations.m_253186_(-0.08893f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.0500f, KeyframeAnimations.m_253186_(-0.31941f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.1000f, KeyframeAnimations.m_253186_(-0.98726f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.1500f, KeyframeAnimations.m_253186_(-1.56800f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.2000f, KeyframeAnimations.m_253186_(-1.73945f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.2500f, KeyframeAnimations.m_253186_(-2.17421f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.3000f, KeyframeAnimations.m_253186_(-2.86272f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.3500f, KeyframeAnimations.m_253186_(-3.55123f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.4000f, KeyframeAnimations.m_253186_(-3.98599f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.4500f, KeyframeAnimations.m_253186_(-4.03200f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.5000f, KeyframeAnimations.m_253186_(-4.03200f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.50833f, KeyframeAnimations.m_253186_(-3.96683f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.5250f, KeyframeAnimations.m_253186_(-3.51450f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.5500f, KeyframeAnimations.m_253186_(-2.37600f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.5750f, KeyframeAnimations.m_253186_(-1.23750f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.59167f, KeyframeAnimations.m_253186_(-0.78517f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.6000f, KeyframeAnimations.m_253186_(-0.72000f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.6500f, KeyframeAnimations.m_253186_(-0.59300f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.66667f, KeyframeAnimations.m_253186_(-0.56813f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.7000f, KeyframeAnimations.m_253186_(-0.70313f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.7500f, KeyframeAnimations.m_253186_(-1.06319f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.8000f, KeyframeAnimations.m_253186_(-1.37777f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.8500f, KeyframeAnimations.m_253186_(-1.39542f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.9000f, KeyframeAnimations.m_253186_(-1.24878f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.9500f, KeyframeAnimations.m_253186_(-1.01333f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.0000f, KeyframeAnimations.m_253186_(-0.71508f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.0500f, KeyframeAnimations.m_253186_(-0.41112f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.1000f, KeyframeAnimations.m_253186_(-0.15855f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.1500f, KeyframeAnimations.m_253186_(-0.01447f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.2000f, KeyframeAnimations.m_253186_(0.00000f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.2500f, KeyframeAnimations.m_253186_(0.00000f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.3000f, KeyframeAnimations.m_253186_(0.00000f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.3500f, KeyframeAnimations.m_253186_(0.00000f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_)
                }
        ));
    }
}
