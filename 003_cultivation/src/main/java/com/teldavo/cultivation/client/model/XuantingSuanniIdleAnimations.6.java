package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/*
 * Run-cycle rotation channels for the right front toes, right hind leg,
 * hind shin, hind paw and the tail segments, added to an animation builder.
 */
public final class XuantingSuanniIdleAnimations {
    /**
     * Each right front toe channel has only a zero frame at 0.0 and another at 0.7, so the toe
     * stays unmoved for the whole cycle while still spanning the same 0.7 as the leg and tail
     * channels.
     */
    private static void addRunFrontToeRM1Rotation(AnimationDefinition.Builder animationBuilder) {
        animationBuilder.m_232279_("front_toe_r_m1", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Same flat zero channel as front_toe_r_m1; only the part name differs.
     */
    private static void addRunFrontToeR0Rotation(AnimationDefinition.Builder animationBuilder) {
        animationBuilder.m_232279_("front_toe_r_0", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Same flat zero channel as the other two right front toes.
     */
    private static void addRunFrontToeRP1Rotation(AnimationDefinition.Builder animationBuilder) {
        animationBuilder.m_232279_("front_toe_r_p1", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * One 0.7 cycle sampled on a grid of 0.7 / 32 = 0.021875, written rounded to five places
     * (0.02187, 0.04375, 0.06562 and so on). Not every grid point has a frame.
     */
    private static void addRunHindLegRRotation(AnimationDefinition.Builder animationBuilder) {
        // The second half mirrors the first: each value from 0.35 on is the negation of the value
        // 0.35 earlier. For example, 28.29644 at 0.0 becomes -28.29644 at 0.35, and 37.94337 at
        // 0.0875 becomes -37.94337 at 0.4375. The frame at 0.7 repeats the one at 0.0, so the
        // cycle ends where it began; edit both ends together.
        animationBuilder.m_232279_("hind_leg_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(28.29644F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.02187F, KeyframeAnimations.m_253186_(32.70005F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.04375F, KeyframeAnimations.m_253186_(35.84873F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.06562F, KeyframeAnimations.m_253186_(37.61864F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.0875F, KeyframeAnimations.m_253186_(37.94337F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.10938F, KeyframeAnimations.m_253186_(36.80929F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.13125F, KeyframeAnimations.m_253186_(34.26148F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.15312F, KeyframeAnimations.m_253186_(30.39762F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.19687F, KeyframeAnimations.m_253186_(19.35734F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.30625F, KeyframeAnimations.m_253186_(-16.43628F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.35F, KeyframeAnimations.m_253186_(-28.29644F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.37187F, KeyframeAnimations.m_253186_(-32.70005F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.39375F, KeyframeAnimations.m_253186_(-35.84873F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.41562F, KeyframeAnimations.m_253186_(-37.61864F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4375F, KeyframeAnimations.m_253186_(-37.94337F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45937F, KeyframeAnimations.m_253186_(-36.81013F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.48125F, KeyframeAnimations.m_253186_(-34.26148F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.50312F, KeyframeAnimations.m_253186_(-30.39762F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.525F, KeyframeAnimations.m_253186_(-25.36359F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.56875F, KeyframeAnimations.m_253186_(-12.60432F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.65625F, KeyframeAnimations.m_253186_(16.43628F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(28.29644F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Keyframe times ascend in every channel here, and each channel starts at 0.0 and ends at 0.7
     * with the same value at both ends.
     */
    private static void addRunHindShinRRotation(AnimationDefinition.Builder animationBuilder) {
        // Two equal zero frames at 0.0875 and 0.41562 hold the shin still across that span. All of
        // its bend falls between 0.41562 and the wrap back to 0.0875, deepest near -35.94635 at
        // 0.6125. The frames at 0.0 and 0.7 share -24.02866 so the cycle closes without a jump.
        animationBuilder.m_232279_("hind_shin_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(-24.02866F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.02187F, KeyframeAnimations.m_253186_(-18.33853F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.06562F, KeyframeAnimations.m_253186_(-5.08745F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.0875F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.41562F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4375F, KeyframeAnimations.m_253186_(-1.96469F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.48125F, KeyframeAnimations.m_253186_(-15.57121F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.525F, KeyframeAnimations.m_253186_(-26.80715F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.54688F, KeyframeAnimations.m_253186_(-30.98064F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.56875F, KeyframeAnimations.m_253186_(-33.96195F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.59062F, KeyframeAnimations.m_253186_(-35.63871F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6125F, KeyframeAnimations.m_253186_(-35.94635F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.63437F, KeyframeAnimations.m_253186_(-34.87276F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.65625F, KeyframeAnimations.m_253186_(-32.45824F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.67812F, KeyframeAnimations.m_253186_(-28.79774F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(-24.02866F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    private static void addRunHindPawRRotation(AnimationDefinition.Builder animationBuilder) {
        // From 0.0875 to 0.39375 the paw replays the hind_leg_r values shifted by half a cycle
        // (0.35). For example, -37.94337 here at 0.0875 is the leg's value at 0.4375, and 28.29644
        // here at 0.35 is the leg's value at 0.0. Changing those leg frames without these puts the
        // two out of step. After 0.39375 the paw rises on its own to 58.12788 at 0.525, then falls
        // back to 1.07193 at 0.7, matching the 0.0 frame.
        animationBuilder.m_232279_("hind_paw_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(1.07193F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.04375F, KeyframeAnimations.m_253186_(-21.25425F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.06562F, KeyframeAnimations.m_253186_(-31.40065F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.0875F, KeyframeAnimations.m_253186_(-37.94337F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.10938F, KeyframeAnimations.m_253186_(-36.80929F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.13125F, KeyframeAnimations.m_253186_(-34.26148F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.15312F, KeyframeAnimations.m_253186_(-30.39762F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.175F, KeyframeAnimations.m_253186_(-25.36359F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.21875F, KeyframeAnimations.m_253186_(-12.60432F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.30625F, KeyframeAnimations.m_253186_(16.43628F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.35F, KeyframeAnimations.m_253186_(28.29644F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.37187F, KeyframeAnimations.m_253186_(32.70005F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.39375F, KeyframeAnimations.m_253186_(35.84873F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4375F, KeyframeAnimations.m_253186_(40.34466F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45937F, KeyframeAnimations.m_253186_(47.73455F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.48125F, KeyframeAnimations.m_253186_(53.29295F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.50312F, KeyframeAnimations.m_253186_(56.8013F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.525F, KeyframeAnimations.m_253186_(58.12788F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.54688F, KeyframeAnimations.m_253186_(57.21963F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.56875F, KeyframeAnimations.m_253186_(54.11337F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.59062F, KeyframeAnimations.m_253186_(48.92851F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6125F, KeyframeAnimations.m_253186_(41.86059F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.63437F, KeyframeAnimations.m_253186_(33.18754F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.65625F, KeyframeAnimations.m_253186_(23.23491F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(1.07193F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * The tail segments share one pattern. In every frame the second value is -2.5 times the
     * first. The first and third values lie on a circle of radius 2: with phase a = 2π·t/0.7 they
     * are 2·sin(a) and 2·cos(a). For example, at 0.175 the phase is π/2, giving (2, -5, 0). Keep
     * the ratio and the radius when retuning, or the segments stop following one curve.
     */
    private static void addRunTail1Rotation(AnimationDefinition.Builder animationBuilder) {
        // Main frames sit a quarter cycle (0.175) apart, with eighth-cycle points between them.
        // For example, 1.41421 = 2·sin(π/4) and -3.53553 = -2.5 × 1.41421.
        animationBuilder.m_232279_("tail_1", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 2.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.0875F, KeyframeAnimations.m_253186_(1.41421F, -3.53553F, 1.41421F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.175F, KeyframeAnimations.m_253186_(2.0F, -5.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2625F, KeyframeAnimations.m_253186_(1.41421F, -3.53553F, -1.41421F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.35F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -2.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4375F, KeyframeAnimations.m_253186_(-1.41421F, 3.53553F, -1.41421F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.50312F, KeyframeAnimations.m_253186_(-1.96155F, 4.90388F, -0.39027F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.59062F, KeyframeAnimations.m_253186_(-1.66299F, 4.15747F, 1.11107F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 2.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Same curve as tail_1, but 0.5 radian behind it, which is about 0.7 × 0.5 / (2π) ≈ 0.056 of
     * time. At 0.0 the first value is 2·sin(-0.5) = -0.95885 and the third is 2·cos(0.5) =
     * 1.75517.
     */
    private static void addRunTail2Rotation(AnimationDefinition.Builder animationBuilder) {
        animationBuilder.m_232279_("tail_2", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(-0.95885F, 2.39713F, 1.75517F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.15312F, KeyframeAnimations.m_253186_(1.53432F, -3.8358F, 1.28291F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.24062F, KeyframeAnimations.m_253186_(1.99208F, -4.98021F, -0.17777F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.30625F, KeyframeAnimations.m_253186_(1.55754F, -3.89384F, -1.25462F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.39375F, KeyframeAnimations.m_253186_(0.21419F, -0.53548F, -1.9885F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.48125F, KeyframeAnimations.m_253186_(-1.25462F, 3.13656F, -1.55754F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.54688F, KeyframeAnimations.m_253186_(-1.90853F, 4.77132F, -0.59793F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6125F, KeyframeAnimations.m_253186_(-1.9191F, 4.79775F, 0.56308F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(-0.95885F, 2.39713F, 1.75517F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Another 0.5 radian behind tail_2, so 1.0 behind tail_1. At 0.0 the values are 2·sin(-1) =
     * -1.68294, then -2.5 × that = 4.20735, then 2·cos(1) = 1.0806.
     */
    private static void addRunTail3Rotation(AnimationDefinition.Builder animationBuilder) {
        animationBuilder.m_232279_("tail_3", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(-1.68294F, 4.20735F, 1.0806F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.13125F, KeyframeAnimations.m_253186_(0.35431F, -0.88579F, 1.96837F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.21875F, KeyframeAnimations.m_253186_(1.64238F, -4.10596F, 1.14131F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.28437F, KeyframeAnimations.m_253186_(1.99967F, -4.99916F, 0.03659F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.37187F, KeyframeAnimations.m_253186_(1.43985F, -3.59963F, -1.3881F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45937F, KeyframeAnimations.m_253186_(0.03659F, -0.09148F, -1.99967F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.56875F, KeyframeAnimations.m_253186_(-1.64238F, 4.10596F, -1.14131F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.63437F, KeyframeAnimations.m_253186_(-1.99967F, 4.99916F, -0.03659F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(-1.68294F, 4.20735F, 1.0806F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Another 0.5 radian behind tail_3, so 1.5 in all. The sway therefore reaches each segment
     * later, from base to tip. At 0.0 the values are 2·sin(-1.5) = -1.99499 and 2·cos(1.5) =
     * 0.14147.
     */
    private static void addRunTailTipRotation(AnimationDefinition.Builder animationBuilder) {
        animationBuilder.m_232279_("tail_tip", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(-1.99499F, 4.98747F, 0.14147F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.06562F, KeyframeAnimations.m_253186_(-1.58023F, 3.95057F, 1.22592F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.175F, KeyframeAnimations.m_253186_(0.14147F, -0.35369F, 1.99499F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2625F, KeyframeAnimations.m_253186_(1.51071F, -3.77677F, 1.31063F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.35F, KeyframeAnimations.m_253186_(1.99499F, -4.98747F, -0.14147F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.41562F, KeyframeAnimations.m_253186_(1.58023F, -3.95057F, -1.22592F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.525F, KeyframeAnimations.m_253186_(-0.14147F, 0.35369F, -1.99499F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6125F, KeyframeAnimations.m_253186_(-1.51071F, 3.77677F, -1.31063F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(-1.99499F, 4.98747F, 0.14147F), AnimationChannel.Interpolations.f_232229_)}));
    }

}
