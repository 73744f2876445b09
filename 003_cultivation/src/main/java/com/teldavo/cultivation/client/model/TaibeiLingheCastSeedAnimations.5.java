package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

// Keyframe builders for the left hind leg and left paw of the cast-seed pose.
public final class TaibeiLingheCastSeedAnimations {

    // Position channel of the left hind leg.
    private static void addCastSeedLegBlPosition(AnimationDefinition.Builder anim) {
        // Keyframe times must stay in ascending order, with every key using the same interpolation
        // constant, because each value is blended only with its time neighbours. The channel
        // starts and ends at a zero offset, so the leg returns to its rest position. Keys from
        // 1.20 to 1.35 repeat zero, so nothing moves after 1.20, and the final time of 1.35
        // matches the paw channel's. The identical keys at 0.45 and 0.50 hold the deepest offset,
        // z = -0.33850, for 0.05 before the fast return to about -0.06 by 0.60. The extra keys at
        // 0.50833 and 0.59167 shape that quick return more finely than the 0.025–0.05 spacing used
        // elsewhere. After a low point at 0.66667, a second, smaller push peaks at 0.825 (z =
        // -0.12045) and then eases out to zero. The y offset stays tiny and follows the same rise
        // and fall as z, peaking at 0.01625 with the z peak.
        anim.m_232279_("leg_bl", new AnimationChannel(AnimationChannel.Targets.f_232250_,
            new Keyframe(0.00000F, KeyframeAnimations.m_253126_(0f, 0.00000F, 0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.02500F, KeyframeAnimations.m_253126_(0f, 0.00062F, -0.00745F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05000F, KeyframeAnimations.m_253126_(0f, 0.00216F, -0.02676F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.10000F, KeyframeAnimations.m_253126_(0f, 0.00618F, -0.08276F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15000F, KeyframeAnimations.m_253126_(0f, 0.00915F, -0.13149F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.20000F, KeyframeAnimations.m_253126_(0f, 0.00993F, -0.14589F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.22500F, KeyframeAnimations.m_253126_(0f, 0.01066F, -0.16014F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25000F, KeyframeAnimations.m_253126_(0f, 0.01172F, -0.18239F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.30000F, KeyframeAnimations.m_253126_(0f, 0.01399F, -0.24023F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35000F, KeyframeAnimations.m_253126_(0f, 0.01556F, -0.29808F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.40000F, KeyframeAnimations.m_253126_(0f, 0.01619F, -0.33463F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45000F, KeyframeAnimations.m_253126_(0f, 0.01625F, -0.33850F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.50000F, KeyframeAnimations.m_253126_(0f, 0.01625F, -0.33850F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.50833F, KeyframeAnimations.m_253126_(0f, 0.01617F, -0.33302F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.52500F, KeyframeAnimations.m_253126_(0f, 0.01549F, -0.29500F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.55000F, KeyframeAnimations.m_253126_(0f, 0.01246F, -0.19934F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.57500F, KeyframeAnimations.m_253126_(0f, 0.00752F, -0.10376F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.59167F, KeyframeAnimations.m_253126_(0f, 0.00503F, -0.06581F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.60000F, KeyframeAnimations.m_253126_(0f, 0.00465F, -0.06035F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.65000F, KeyframeAnimations.m_253126_(0f, 0.00388F, -0.04970F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.66667F, KeyframeAnimations.m_253126_(0f, 0.00373F, -0.04761F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.70000F, KeyframeAnimations.m_253126_(0f, 0.00455F, -0.05893F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.75000F, KeyframeAnimations.m_253126_(0f, 0.00660F, -0.08913F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.80000F, KeyframeAnimations.m_253126_(0f, 0.00823F, -0.11553F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.82500F, KeyframeAnimations.m_253126_(0f, 0.00852F, -0.12045F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.85000F, KeyframeAnimations.m_253126_(0f, 0.00832F, -0.11701F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.90000F, KeyframeAnimations.m_253126_(0f, 0.00758F, -0.10470F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.95000F, KeyframeAnimations.m_253126_(0f, 0.00632F, -0.08495F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.00000F, KeyframeAnimations.m_253126_(0f, 0.00462F, -0.05994F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.05000F, KeyframeAnimations.m_253126_(0f, 0.00275F, -0.03445F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.10000F, KeyframeAnimations.m_253126_(0f, 0.00109F, -0.01328F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.15000F, KeyframeAnimations.m_253126_(0f, 0.00010F, -0.00121F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.20000F, KeyframeAnimations.m_253126_(0f, 0.00000F, 0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.25000F, KeyframeAnimations.m_253126_(0f, 0.00000F, 0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.30000F, KeyframeAnimations.m_253126_(0f, 0.00000F, 0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.35000F, KeyframeAnimations.m_253126_(0f, 0.00000F, 0f), AnimationChannel.Interpolations.f_232229_)));
    }

    // Rotation channel of the left hind paw.
    private static void addCastSeedPawBlRotation(AnimationDefinition.Builder anim) {
        // The x values here track the leg's z offset at a near-constant ratio of about 11.9, for
        // example -0.98726 against -0.08276 at 0.10, -4.032 against -0.33850 at 0.45, and -1.2375
        // against -0.10376 at 0.575. When retiming or rescaling one channel, change the other the
        // same way, or the paw will drift out of step with the leg. This channel has no keys at
        // 0.225 and 0.825, which the leg channel has, so the paw is interpolated across those
        // gaps. At 0.225 it gets the midpoint of its neighbours, (-1.73945 + -2.17421) / 2 =
        // -1.95683, about 12.2 times the leg's -0.16014 there. Like the leg, it holds its peak
        // across 0.45–0.50 and a smaller second dip near 0.85 (-1.39542). It settles at exactly
        // zero from 1.20, with held zero keys to the end at 1.35.
        anim.m_232279_("paw_bl", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.00000F, KeyframeAnimations.m_253186_(0f, 0.00000F, 0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.02500F, KeyframeAnimations.m_253186_(-0.08893F, 0.00000F, 0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05000F, KeyframeAnimations.m_253186_(-0.31941F, 0.00000F, 0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.10000F, KeyframeAnimations.m_253186_(-0.98726F, 0.00000F, 0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15000F, KeyframeAnimations.m_253186_(-1.568F, 0.00000F, 0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.20000F, KeyframeAnimations.m_253186_(-1.73945F, 0.00000F, 0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25000F, KeyframeAnimations.m_253186_(-2.17421F, 0.00000F, 0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.30000F, KeyframeAnimations.m_253186_(-2.86272F, 0.00000F, 0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35000F, KeyframeAnimations.m_253186_(-3.55123F, 0.00000F, 0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.40000F, KeyframeAnimations.m_253186_(-3.98599F, 0.00000F, 0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45000F, KeyframeAnimations.m_253186_(-4.032F, 0.00000F, 0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.50000F, KeyframeAnimations.m_253186_(-4.032F, 0.00000F, 0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.50833F, KeyframeAnimations.m_253186_(-3.96683F, 0.00000F, 0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.52500F, KeyframeAnimations.m_253186_(-3.5145F, 0.00000F, 0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.55000F, KeyframeAnimations.m_253186_(-2.376F, 0.00000F, 0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.57500F, KeyframeAnimations.m_253186_(-1.2375F, 0.00000F, 0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.59167F, KeyframeAnimations.m_253186_(-0.78517F, 0.00000F, 0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.60000F, KeyframeAnimations.m_253186_(-0.72F, 0.00000F, 0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.65000F, KeyframeAnimations.m_253186_(-0.593F, 0.00000F, 0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.66667F, KeyframeAnimations.m_253186_(-0.56813F, 0.00000F, 0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.70000F, KeyframeAnimations.m_253186_(-0.70313F, 0.00000F, 0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.75000F, KeyframeAnimations.m_253186_(-1.06319F, 0.00000F, 0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.80000F, KeyframeAnimations.m_253186_(-1.37777F, 0.00000F, 0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.85000F, KeyframeAnimations.m_253186_(-1.39542F, 0.00000F, 0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.90000F, KeyframeAnimations.m_253186_(-1.24878F, 0.00000F, 0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.95000F, KeyframeAnimations.m_253186_(-1.01333F, 0.00000F, 0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.00000F, KeyframeAnimations.m_253186_(-0.71508F, 0.00000F, 0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.05000F, KeyframeAnimations.m_253186_(-0.41112F, 0.00000F, 0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.10000F, KeyframeAnimations.m_253186_(-0.15855F, 0.00000F, 0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.15000F, KeyframeAnimations.m_253186_(-0.01447F, 0.00000F, 0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.20000F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.25000F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.30000F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.35000F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0f), AnimationChannel.Interpolations.f_232229_)));
    }
}
