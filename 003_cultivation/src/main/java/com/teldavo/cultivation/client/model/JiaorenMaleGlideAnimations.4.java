package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Holds the keyframe data for the right arm, forearm and hand during the glide. Each helper adds
 * one rotation channel to the builder it is given, keyed by part name. All three channels sample a
 * 3.2-long cycle every 0.1 and use the same target and interpolation constants. If you change the
 * cycle length in one channel, change it in the others too, or the arm parts drift out of step
 * over repeated loops.
 */
public final class JiaorenMaleGlideAnimations {
    // Adds the looping rotation keyframes of the right arm to the glide animation.
    private static void addGlideArmRRotation(AnimationDefinition.Builder builder) {
        // The last keyframe at 3.2 repeats the one at 0, so the pose matches where the loop wraps
        // and the arm does not jump. All three axes move together around (3, -3, 13). They reach
        // their extremes at 0.9 (X 1.476704, Y -3.507765, Z 13.677020) and at 2.5 (X 4.523296, Y
        // -2.492235, Z 12.322980), so X swings ±1.523296 around 3. Keep the keyframes in rising
        // time order. If you retime or trim the loop, change the first and last keyframes
        // together.
        builder.m_232279_("arm_r", new AnimationChannel(
                AnimationChannel.Targets.f_232251_, new Keyframe(0F, KeyframeAnimations.m_253186_(3.437507F, -2.854164F, 12.805552F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(3.143076F, -2.952308F, 12.936411F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(2.843146F, -3.052285F, 13.069713F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(2.549245F, -3.150252F, 13.200336F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(2.272666F, -3.242445F, 13.323260F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(2.024037F, -3.325321F, 13.433761F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(1.812915F, -3.395695F, 13.527593F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(1.647411F, -3.450863F, 13.601151F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, KeyframeAnimations.m_253186_(1.533887F, -3.488704F, 13.651606F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, KeyframeAnimations.m_253186_(1.476704F, -3.507765F, 13.677020F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1F, KeyframeAnimations.m_253186_(1.478061F, -3.507313F, 13.676417F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(1.537906F, -3.487365F, 13.649820F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, KeyframeAnimations.m_253186_(1.653937F, -3.448688F, 13.598250F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253186_(1.821697F, -3.392768F, 13.523690F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F, KeyframeAnimations.m_253186_(2.034739F, -3.321754F, 13.429005F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253186_(2.284875F, -3.238375F, 13.317833F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F, KeyframeAnimations.m_253186_(2.562493F, -3.145836F, 13.194448F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7F, KeyframeAnimations.m_253186_(2.856924F, -3.047692F, 13.063589F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8F, KeyframeAnimations.m_253186_(3.156854F, -2.947715F, 12.930287F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9F, KeyframeAnimations.m_253186_(3.450755F, -2.849748F, 12.799664F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2F, KeyframeAnimations.m_253186_(3.727334F, -2.757555F, 12.676740F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1F, KeyframeAnimations.m_253186_(3.975963F, -2.674679F, 12.566239F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2F, KeyframeAnimations.m_253186_(4.187085F, -2.604305F, 12.472407F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3F, KeyframeAnimations.m_253186_(4.352589F, -2.549137F, 12.398849F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4F, KeyframeAnimations.m_253186_(4.466113F, -2.511296F, 12.348394F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5F, KeyframeAnimations.m_253186_(4.523296F, -2.492235F, 12.322980F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6F, KeyframeAnimations.m_253186_(4.521939F, -2.492687F, 12.323583F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7F, KeyframeAnimations.m_253186_(4.462094F, -2.512635F, 12.350180F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8F, KeyframeAnimations.m_253186_(4.346063F, -2.551312F, 12.401750F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.9F, KeyframeAnimations.m_253186_(4.178303F, -2.607232F, 12.476310F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3F, KeyframeAnimations.m_253186_(3.965261F, -2.678246F, 12.570995F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.1F, KeyframeAnimations.m_253186_(3.715125F, -2.761625F, 12.682167F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.2F, KeyframeAnimations.m_253186_(3.437507F, -2.854164F, 12.805552F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Adds the forearm's rotation channel to the builder. It shares the arm's 3.2 cycle but runs
     * later in phase.
     */
    private static void addGlideForearmRRotation(AnimationDefinition.Builder builder) {
        // Only X moves; Y and Z stay at 0 for every keyframe. X swings ±1.359148 around -12: it is
        // lowest at 1.2 (-13.359148) and highest at 2.8 (-10.640852). Those extremes come 0.3
        // after the upper arm's (0.9 and 2.5), so the forearm trails it by that much over the same
        // 3.2 cycle. The 3.2 keyframe repeats the value at 0 so the loop closes without a jump.
        builder.m_232279_("forearm_r", new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe(0F, KeyframeAnimations.m_253186_(-11.072971F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(-11.284918F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(-11.524344F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(-11.782050F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(-12.048131F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(-12.312363F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(-12.564591F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(-12.795122F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, KeyframeAnimations.m_253186_(-12.995097F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, KeyframeAnimations.m_253186_(-13.156831F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1F, KeyframeAnimations.m_253186_(-13.274108F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(-13.342422F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, KeyframeAnimations.m_253186_(-13.359148F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253186_(-13.323642F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F, KeyframeAnimations.m_253186_(-13.237270F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253186_(-13.103350F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F, KeyframeAnimations.m_253186_(-12.927029F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7F, KeyframeAnimations.m_253186_(-12.715082F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8F, KeyframeAnimations.m_253186_(-12.475656F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9F, KeyframeAnimations.m_253186_(-12.217950F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2F, KeyframeAnimations.m_253186_(-11.951869F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1F, KeyframeAnimations.m_253186_(-11.687637F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2F, KeyframeAnimations.m_253186_(-11.435409F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3F, KeyframeAnimations.m_253186_(-11.204878F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4F, KeyframeAnimations.m_253186_(-11.004903F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5F, KeyframeAnimations.m_253186_(-10.843169F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6F, KeyframeAnimations.m_253186_(-10.725892F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7F, KeyframeAnimations.m_253186_(-10.657578F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8F, KeyframeAnimations.m_253186_(-10.640852F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.9F, KeyframeAnimations.m_253186_(-10.676358F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3F, KeyframeAnimations.m_253186_(-10.762730F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.1F, KeyframeAnimations.m_253186_(-10.896650F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.2F, KeyframeAnimations.m_253186_(-11.072971F, 0F, 0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Adds the hand's rotation channel to the builder. It trails the forearm slightly over the
     * same 3.2 cycle.
     */
    private static void addGlideHandRRotation(AnimationDefinition.Builder builder) {
        // Z stays at 2 and Y at 0 throughout. The first keyframe's 2.0F is the same value as 2F
        // and is not a separate setting. X swings ±1.01983 around 5: it is lowest at 1.3
        // (3.980170) and highest at 2.9 (6.019830), 0.1 behind the forearm and 0.4 behind the
        // upper arm. The 3.2 keyframe equals the one at 0, so this channel loops as seamlessly as
        // the other two.
        builder.m_232279_("hand_r", new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe(0F, KeyframeAnimations.m_253186_(5.8583F, 0F, 2.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(5.734292F, 0F, 2F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(5.582066F, 0F, 2F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(5.407471F, 0F, 2F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(5.217218F, 0F, 2F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(5.018616F, 0F, 2F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(4.8193F, 0F, 2F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(4.626927F, 0F, 2F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, KeyframeAnimations.m_253186_(4.448892F, 0F, 2F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, KeyframeAnimations.m_253186_(4.292035F, 0F, 2F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1F, KeyframeAnimations.m_253186_(4.162385F, 0F, 2F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(4.064924F, 0F, 2F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, KeyframeAnimations.m_253186_(4.003398F, 0F, 2F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253186_(3.980170F, 0F, 2F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F, KeyframeAnimations.m_253186_(3.996134F, 0F, 2F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253186_(4.050676F, 0F, 2F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F, KeyframeAnimations.m_253186_(4.1417F, 0F, 2F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7F, KeyframeAnimations.m_253186_(4.265708F, 0F, 2F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8F, KeyframeAnimations.m_253186_(4.417934F, 0F, 2F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9F, KeyframeAnimations.m_253186_(4.592529F, 0F, 2F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2F, KeyframeAnimations.m_253186_(4.782782F, 0F, 2F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1F, KeyframeAnimations.m_253186_(4.981384F, 0F, 2F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2F, KeyframeAnimations.m_253186_(5.1807F, 0F, 2F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3F, KeyframeAnimations.m_253186_(5.373073F, 0F, 2F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4F, KeyframeAnimations.m_253186_(5.551108F, 0F, 2F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5F, KeyframeAnimations.m_253186_(5.707965F, 0F, 2F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6F, KeyframeAnimations.m_253186_(5.837615F, 0F, 2F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7F, KeyframeAnimations.m_253186_(5.935076F, 0F, 2F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8F, KeyframeAnimations.m_253186_(5.996602F, 0F, 2F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.9F, KeyframeAnimations.m_253186_(6.019830F, 0F, 2F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3F, KeyframeAnimations.m_253186_(6.003866F, 0F, 2F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.1F, KeyframeAnimations.m_253186_(5.949324F, 0F, 2F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.2F, KeyframeAnimations.m_253186_(5.8583F, 0F, 2F), AnimationChannel.Interpolations.f_232229_)));
    }
}
