package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Holds two keyframe channels for the "head" part, added by addCastSeedHeadRotation and
 * addCastSeedHeadPosition. Both run on one timeline from 0 to 1.35 and are timed together: both
 * hold still from 0.45 to 0.50, both reach their extreme at 0.60, and both return to all zeros at
 * 1.20. Moving a keyframe time in one method without the matching one in the other puts the two
 * motions out of step. Every keyframe in both channels uses the same interpolation constant, so
 * changing it for one keyframe changes how only that stretch blends.
 */
public final class TaibeiLingheCastSeedAnimations {

    /**
     * Only the first of the three values ever changes; the other two stay 0 throughout. The curve
     * rises from 0 to 11.0 over 0.45, holds 11.0 until 0.50, and then swings to -7.0 by 0.60. That
     * swing moves 18 units in 0.10, about 180 per second against roughly 24 per second on the
     * rise, so it is much the sharpest part of the motion. After 0.60 the curve overshoots instead
     * of settling directly. It crosses zero between 0.75 (-1.69) and 0.78333 (0.65), peaks near
     * 3.87 around 0.87, and eases back to 0 at 1.20.
     */
    private static void addCastSeedHeadRotation(AnimationDefinition.Builder builder) {
        // Keyframe times rise strictly through the list, so a new keyframe must go at its place in
        // time order. Between 0.50 and 0.60 they sit 0.00833 apart, giving 13 keyframes in 0.10,
        // so the fast swing is set point by point rather than left to blending between two
        // far-apart keyframes. That swing is symmetric about 0.55, where the value is 2.0, exactly
        // halfway between 11.0 and -7.0. The zero keyframes at 1.25, 1.30 and 1.35 keep the rest
        // pose until 1.35, matching the last keyframe of the other channel.
        builder.m_232279_("head",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.00F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.00833F, KeyframeAnimations.m_253186_(0.02879F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.02500F, KeyframeAnimations.m_253186_(0.24261F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.05000F, KeyframeAnimations.m_253186_(0.87140F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.10000F, KeyframeAnimations.m_253186_(2.69342F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.12500F, KeyframeAnimations.m_253186_(3.58957F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.15000F, KeyframeAnimations.m_253186_(4.27778F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.16667F, KeyframeAnimations.m_253186_(4.54771F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.20000F, KeyframeAnimations.m_253186_(4.74553F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.22500F, KeyframeAnimations.m_253186_(5.20878F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.25000F, KeyframeAnimations.m_253186_(5.93163F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.30000F, KeyframeAnimations.m_253186_(7.81000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.35000F, KeyframeAnimations.m_253186_(9.68837F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.37500F, KeyframeAnimations.m_253186_(10.41122F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.40000F, KeyframeAnimations.m_253186_(10.87447F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.41667F, KeyframeAnimations.m_253186_(10.99634F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.45000F, KeyframeAnimations.m_253186_(11.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.50000F, KeyframeAnimations.m_253186_(11.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.50833F, KeyframeAnimations.m_253186_(10.64583F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.51667F, KeyframeAnimations.m_253186_(9.66667F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.52500F, KeyframeAnimations.m_253186_(8.18750F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.53333F, KeyframeAnimations.m_253186_(6.33333F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.54167F, KeyframeAnimations.m_253186_(4.22917F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.55000F, KeyframeAnimations.m_253186_(2.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.55833F, KeyframeAnimations.m_253186_(-0.22917F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.56667F, KeyframeAnimations.m_253186_(-2.33333F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.57500F, KeyframeAnimations.m_253186_(-4.18750F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.58333F, KeyframeAnimations.m_253186_(-5.66667F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.59167F, KeyframeAnimations.m_253186_(-6.64583F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.60000F, KeyframeAnimations.m_253186_(-7.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.61667F, KeyframeAnimations.m_253186_(-6.77967F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.65000F, KeyframeAnimations.m_253186_(-5.76531F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.65833F, KeyframeAnimations.m_253186_(-5.57407F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.68333F, KeyframeAnimations.m_253186_(-5.21254F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.70000F, KeyframeAnimations.m_253186_(-4.65275F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.70833F, KeyframeAnimations.m_253186_(-4.27029F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.72500F, KeyframeAnimations.m_253186_(-3.34451F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.75000F, KeyframeAnimations.m_253186_(-1.68658F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.78333F, KeyframeAnimations.m_253186_(0.65462F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.80000F, KeyframeAnimations.m_253186_(1.72177F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.81667F, KeyframeAnimations.m_253186_(2.62548F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.82500F, KeyframeAnimations.m_253186_(2.99390F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.83333F, KeyframeAnimations.m_253186_(3.29489F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.85000F, KeyframeAnimations.m_253186_(3.68675F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.86667F, KeyframeAnimations.m_253186_(3.86263F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.87500F, KeyframeAnimations.m_253186_(3.86542F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.90000F, KeyframeAnimations.m_253186_(3.65139F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.95000F, KeyframeAnimations.m_253186_(2.96296F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.00000F, KeyframeAnimations.m_253186_(2.09088F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.05000F, KeyframeAnimations.m_253186_(1.20210F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.10000F, KeyframeAnimations.m_253186_(0.46359F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.12500F, KeyframeAnimations.m_253186_(0.20285F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.15000F, KeyframeAnimations.m_253186_(0.04230F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.20000F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.25000F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.30000F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.35000F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_)
                )
        );
    }

    /**
     * The first value stays 0 throughout, and only the second and third values move. Up to 0.45
     * the third value is always -2 times the second: 0.00792 with -0.01584, 0.05392 with -0.10785,
     * and 0.10 with -0.20 at 0.45. Both values then hold until 0.50. From there the third value
     * drops to -1.70 by 0.60 while the second rises to 0.20. Unlike the first value of the other
     * channel, the third value never overshoots. It stays negative until it reaches 0 at 1.20. The
     * second value reaches 0 earlier, at 0.90, and stays there.
     */
    private static void addCastSeedHeadPosition(AnimationDefinition.Builder builder) {
        // As in the other channel, the keyframes from 0.50 to 0.60 are spaced 0.00833 apart. The
        // swing is symmetric about 0.55, where the values are 0.15 and -0.95, halfway between
        // (0.10, -0.20) and (0.20, -1.70). The part name must stay the same string as in
        // addCastSeedHeadRotation, or the two motions would land on different parts. The trailing
        // zero keyframes keep this channel running to 1.35 as well.
        builder.m_232279_("head",
                new AnimationChannel(AnimationChannel.Targets.f_232250_,
                        new Keyframe(0.00000F, KeyframeAnimations.m_253126_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.05000F, KeyframeAnimations.m_253126_(0.00000F, 0.00792F, -0.01584F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.10000F, KeyframeAnimations.m_253126_(0.00000F, 0.02449F, -0.04897F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.15000F, KeyframeAnimations.m_253126_(0.00000F, 0.03889F, -0.07778F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.20000F, KeyframeAnimations.m_253126_(0.00000F, 0.04314F, -0.08628F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.25000F, KeyframeAnimations.m_253126_(0.00000F, 0.05392F, -0.10785F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.30000F, KeyframeAnimations.m_253126_(0.00000F, 0.07100F, -0.14200F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.35000F, KeyframeAnimations.m_253126_(0.00000F, 0.08808F, -0.17615F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.40000F, KeyframeAnimations.m_253126_(0.00000F, 0.09886F, -0.19772F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.45000F, KeyframeAnimations.m_253126_(0.00000F, 0.10000F, -0.20000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.50000F, KeyframeAnimations.m_253126_(0.00000F, 0.10000F, -0.20000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.50833F, KeyframeAnimations.m_253126_(0.00000F, 0.10197F, -0.22951F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.51667F, KeyframeAnimations.m_253126_(0.00000F, 0.10741F, -0.31111F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.52500F, KeyframeAnimations.m_253126_(0.00000F, 0.11563F, -0.43438F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.53333F, KeyframeAnimations.m_253126_(0.00000F, 0.12593F, -0.58889F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.54167F, KeyframeAnimations.m_253126_(0.00000F, 0.13762F, -0.76424F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.55000F, KeyframeAnimations.m_253126_(0.00000F, 0.15000F, -0.95000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.55833F, KeyframeAnimations.m_253126_(0.00000F, 0.16238F, -1.13576F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.56667F, KeyframeAnimations.m_253126_(0.00000F, 0.17407F, -1.31111F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.57500F, KeyframeAnimations.m_253126_(0.00000F, 0.18438F, -1.46563F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.58333F, KeyframeAnimations.m_253126_(0.00000F, 0.19259F, -1.58889F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.59167F, KeyframeAnimations.m_253126_(0.00000F, 0.19803F, -1.67049F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.60000F, KeyframeAnimations.m_253126_(0.00000F, 0.20000F, -1.70000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.60833F, KeyframeAnimations.m_253126_(0.00000F, 0.19828F, -1.68536F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.61667F, KeyframeAnimations.m_253126_(0.00000F, 0.19370F, -1.64649F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.62500F, KeyframeAnimations.m_253126_(0.00000F, 0.18717F, -1.59096F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.65000F, KeyframeAnimations.m_253126_(0.00000F, 0.16472F, -1.40015F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.65833F, KeyframeAnimations.m_253126_(0.00000F, 0.15926F, -1.35370F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.66667F, KeyframeAnimations.m_253126_(0.00000F, 0.15629F, -1.32947F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.68333F, KeyframeAnimations.m_253126_(0.00000F, 0.15419F, -1.32216F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.70000F, KeyframeAnimations.m_253126_(0.00000F, 0.14736F, -1.28410F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.70833F, KeyframeAnimations.m_253126_(0.00000F, 0.14230F, -1.25398F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.72500F, KeyframeAnimations.m_253126_(0.00000F, 0.12950F, -1.17503F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.73333F, KeyframeAnimations.m_253126_(0.00000F, 0.12199F, -1.12760F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.75000F, KeyframeAnimations.m_253126_(0.00000F, 0.10533F, -1.02031F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.76667F, KeyframeAnimations.m_253126_(0.00000F, 0.08727F, -0.90109F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.80000F, KeyframeAnimations.m_253126_(0.00000F, 0.05067F, -0.64914F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.82500F, KeyframeAnimations.m_253126_(0.00000F, 0.02650F, -0.47030F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.84167F, KeyframeAnimations.m_253126_(0.00000F, 0.01370F, -0.36640F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.85000F, KeyframeAnimations.m_253126_(0.00000F, 0.00864F, -0.32278F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.85833F, KeyframeAnimations.m_253126_(0.00000F, 0.00464F, -0.28720F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.86667F, KeyframeAnimations.m_253126_(0.00000F, 0.00181F, -0.26072F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.87500F, KeyframeAnimations.m_253126_(0.00000F, 0.00026F, -0.24438F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.90000F, KeyframeAnimations.m_253126_(0.00000F, 0.00000F, -0.22821F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.95000F, KeyframeAnimations.m_253126_(0.00000F, 0.00000F, -0.18519F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.00000F, KeyframeAnimations.m_253126_(0.00000F, 0.00000F, -0.13068F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.05000F, KeyframeAnimations.m_253126_(0.00000F, 0.00000F, -0.07513F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.10000F, KeyframeAnimations.m_253126_(0.00000F, 0.00000F, -0.02897F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.15000F, KeyframeAnimations.m_253126_(0.00000F, 0.00000F, -0.00264F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.20000F, KeyframeAnimations.m_253126_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.25000F, KeyframeAnimations.m_253126_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.30000F, KeyframeAnimations.m_253126_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.35000F, KeyframeAnimations.m_253126_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_)
                )
        );
    }

}
