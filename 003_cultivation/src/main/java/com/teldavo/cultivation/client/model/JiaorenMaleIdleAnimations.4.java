/*
 * Builds two looping keyframed channels, one for the tail_2 part and one for the tail_3 part, and
 * adds each to an AnimationDefinition.Builder that the caller passes in and still owns. Each
 * helper adds one channel of 41 keyframes, one every 0.1 s from 0.0 to 4.0. Every keyframe uses
 * the same target constant and the same interpolation constant. The values follow a smooth wave
 * whose 4.0 frame repeats the 0.0 frame, so the cycle closes without a jump. The helpers share no
 * state and can run in either order, but both must run before the builder is built for their
 * channels to be included.
 */
package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Idle animations for the male Jiaoren model. The tail rotation channels use
 * keyframes sampled every 0.1 seconds over a four-second loop.
 */
public final class JiaorenMaleIdleAnimations {

    /**
     * Adds the tail_2 channel. The three numbers in each frame form a wave with a 4.0 s period,
     * and every value at time t+2.0 is the exact negation of the value at t. For example,
     * (1.638383, 0.483163, -0.446786) at 0.0 becomes (-1.638383, -0.483163, 0.446786) at 2.0. The
     * first component swings between about -2.0 (-1.999693 at 1.6) and +2.0 (1.999693 at 3.6). The
     * second stays within ±0.75, peaking at 3.4, and the third stays within ±0.6. Editing one
     * frame without its half-period partner breaks that mirror symmetry.
     */
    private static void addIdleTail2Rotation(AnimationDefinition.Builder builder) {
        // Registers the channel on the passed builder under the name tail_2, which is the only
        // link between these frames and a model part, so it must match that part's name exactly.
        // Frame times are written as literals rising by 0.1 rather than computed as sums, so they
        // carry no accumulated float drift. Any added frame must keep the times in ascending
        // order.
        builder.m_232279_("tail_2", new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(1.638383F, 0.483163F, -0.446786F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(1.438775F, 0.387479F, -0.378637F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(1.20374F, 0.282254F, -0.301164F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(0.939065F, 0.170078F, -0.216276F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(0.651267F, 0.053715F, -0.126062F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(0.347432F, -0.063971F, -0.032745F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(0.035043F, -0.180082F, 0.061379F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(-0.27821F, -0.291758F, 0.153992F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, KeyframeAnimations.m_253186_(-0.584612F, -0.39625F, 0.242812F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, KeyframeAnimations.m_253186_(-0.876618F, -0.490986F, 0.325654F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253186_(-1.14704F, -0.573632F, 0.400478F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(-1.389218F, -0.642153F, 0.46544F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, KeyframeAnimations.m_253186_(-1.597188F, -0.694862F, 0.518941F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253186_(-1.76583F, -0.730461F, 0.559665F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F, KeyframeAnimations.m_253186_(-1.890992F, -0.748074F, 0.586607F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253186_(-1.969592F, -0.747267F, 0.599106F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F, KeyframeAnimations.m_253186_(-1.999693F, -0.72806F, 0.596852F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7F, KeyframeAnimations.m_253186_(-1.980555F, -0.690925F, 0.579902F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8F, KeyframeAnimations.m_253186_(-1.91265F, -0.636777F, 0.548673F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9F, KeyframeAnimations.m_253186_(-1.797649F, -0.56695F, 0.503934F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253186_(-1.638383F, -0.483163F, 0.446786F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1F, KeyframeAnimations.m_253186_(-1.438775F, -0.387479F, 0.378637F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2F, KeyframeAnimations.m_253186_(-1.20374F, -0.282254F, 0.301164F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3F, KeyframeAnimations.m_253186_(-0.939065F, -0.170078F, 0.216276F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4F, KeyframeAnimations.m_253186_(-0.651267F, -0.053715F, 0.126062F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5F, KeyframeAnimations.m_253186_(-0.347432F, 0.063971F, 0.032745F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6F, KeyframeAnimations.m_253186_(-0.035043F, 0.180082F, -0.061379F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7F, KeyframeAnimations.m_253186_(0.27821F, 0.291758F, -0.153992F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8F, KeyframeAnimations.m_253186_(0.584612F, 0.39625F, -0.242812F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.9F, KeyframeAnimations.m_253186_(0.876618F, 0.490986F, -0.325654F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.0F, KeyframeAnimations.m_253186_(1.14704F, 0.573632F, -0.400478F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.1F, KeyframeAnimations.m_253186_(1.389218F, 0.642153F, -0.46544F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.2F, KeyframeAnimations.m_253186_(1.597188F, 0.694862F, -0.518941F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.3F, KeyframeAnimations.m_253186_(1.76583F, 0.730461F, -0.559665F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.4F, KeyframeAnimations.m_253186_(1.890992F, 0.748074F, -0.586607F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.5F, KeyframeAnimations.m_253186_(1.969592F, 0.747267F, -0.599106F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.6F, KeyframeAnimations.m_253186_(1.999693F, 0.72806F, -0.596852F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.7F, KeyframeAnimations.m_253186_(1.980555F, 0.690925F, -0.579902F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.8F, KeyframeAnimations.m_253186_(1.91265F, 0.636777F, -0.548673F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.9F, KeyframeAnimations.m_253186_(1.797649F, 0.56695F, -0.503934F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0F, KeyframeAnimations.m_253186_(1.638383F, 0.483163F, -0.446786F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Adds the tail_3 channel, which has the same 4.0 s wave shape and the same half-period
     * negation as tail_2, for example 2.577792 at 0.0 and -2.577792 at 2.0. Its first component
     * swings wider, up to about 2.6 (2.599102 at 3.9), while the second and third stay within
     * ±0.75 and ±0.6. Every component trails tail_2 by 0.3 s, or three frames. The first
     * components peak at 3.6 for tail_2 and 3.9 for tail_3, the second components at 3.4 and 3.7,
     * and the third components reach their minimum at 3.5 and 3.8.
     */
    private static void addIdleTail3Rotation(AnimationDefinition.Builder builder) {
        // Uses the same target and interpolation constants as tail_2, with its 41 frames at the
        // same 0.1 s times. Both channels therefore sample at matching instants, and the 0.3 s lag
        // stays a whole number of frames. As in tail_2, the 4.0 frame repeats the 0.0 frame, so
        // wrapping from the end back to the start causes no jump. To change the amplitude or the
        // lag, regenerate every frame together, because editing single frames leaves kinks in an
        // otherwise smooth curve and can break the negation between each frame and its partner 2.0
        // s away.
        builder.m_232279_("tail_3", new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(2.577792F, 0.650567F, -0.571254F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(2.493008F, 0.58418F, -0.535517F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(2.346837F, 0.503408F, -0.486593F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(2.14288F, 0.41024F, -0.425688F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(1.886158F, 0.306971F, -0.354302F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(1.582993F, 0.196144F, -0.274191F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(1.240849F, 0.080486F, -0.187328F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(0.868151F, -0.037153F, -0.095853F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, KeyframeAnimations.m_253186_(0.474077F, -0.153877F, -0.002018F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, KeyframeAnimations.m_253186_(0.068329F, -0.266813F, 0.091867F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253186_(-0.339102F, -0.373178F, 0.18349F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(-0.738182F, -0.470355F, 0.270595F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, KeyframeAnimations.m_253186_(-1.119086F, -0.55595F, 0.351037F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253186_(-1.472435F, -0.627856F, 0.422835F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F, KeyframeAnimations.m_253186_(-1.789527F, -0.684302F, 0.484221F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253186_(-2.062555F, -0.723898F, 0.533685F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F, KeyframeAnimations.m_253186_(-2.284796F, -0.745669F, 0.570007F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7F, KeyframeAnimations.m_253186_(-2.450778F, -0.749079F, 0.592294F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8F, KeyframeAnimations.m_253186_(-2.556414F, -0.734045F, 0.599997F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9F, KeyframeAnimations.m_253186_(-2.599102F, -0.700936F, 0.592925F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253186_(-2.577792F, -0.650567F, 0.571254F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1F, KeyframeAnimations.m_253186_(-2.493008F, -0.58418F, 0.535517F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2F, KeyframeAnimations.m_253186_(-2.346837F, -0.503408F, 0.486593F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3F, KeyframeAnimations.m_253186_(-2.14288F, -0.41024F, 0.425688F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4F, KeyframeAnimations.m_253186_(-1.886158F, -0.306971F, 0.354302F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5F, KeyframeAnimations.m_253186_(-1.582993F, -0.196144F, 0.274191F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6F, KeyframeAnimations.m_253186_(-1.240849F, -0.080486F, 0.187328F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7F, KeyframeAnimations.m_253186_(-0.868151F, 0.037153F, 0.095853F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8F, KeyframeAnimations.m_253186_(-0.474077F, 0.153877F, 0.002018F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.9F, KeyframeAnimations.m_253186_(-0.068329F, 0.266813F, -0.091867F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.0F, KeyframeAnimations.m_253186_(0.339102F, 0.373178F, -0.18349F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.1F, KeyframeAnimations.m_253186_(0.738182F, 0.470355F, -0.270595F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.2F, KeyframeAnimations.m_253186_(1.119086F, 0.55595F, -0.351037F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.3F, KeyframeAnimations.m_253186_(1.472435F, 0.627856F, -0.422835F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.4F, KeyframeAnimations.m_253186_(1.789527F, 0.684302F, -0.484221F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.5F, KeyframeAnimations.m_253186_(2.062555F, 0.723898F, -0.533685F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.6F, KeyframeAnimations.m_253186_(2.284796F, 0.745669F, -0.570007F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.7F, KeyframeAnimations.m_253186_(2.450778F, 0.749079F, -0.592294F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.8F, KeyframeAnimations.m_253186_(2.556414F, 0.734045F, -0.599997F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.9F, KeyframeAnimations.m_253186_(2.599102F, 0.700936F, -0.592925F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0F, KeyframeAnimations.m_253186_(2.577792F, 0.650567F, -0.571254F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

}
