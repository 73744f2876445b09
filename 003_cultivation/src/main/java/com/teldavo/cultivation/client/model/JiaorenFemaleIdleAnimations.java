/*
 * Builds one keyframed animation definition and keeps it in a static constant. createIdle makes a
 * builder, passes it to 29 private helpers that each attach a channel for one named part, and then
 * finishes it. Every channel carries 49 keys from 0.0 to 4.8 in 0.1 steps, and each ends on
 * exactly the values it starts with, so the end of the timeline meets its start. Most channels are
 * sampled sine waves with a 4.8 period, and left and right parts mirror each other by flipping the
 * sign of some axes. The helpers keep no state of their own; the only object they share is the
 * builder that createIdle passes down.
 */
package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Builds the looping idle animation for the female Jiaoren model: a root position channel plus
 * one rotation channel per model part.
 */
public final class JiaorenFemaleIdleAnimations {
    /**
     * Set once, during class initialization, by running createIdle, and every reader then gets the
     * same definition object. It is the only static field. Java runs static initializers in
     * textual order, so a static value that createIdle reads, if declared below this line, would
     * still hold its default (null or zero) when createIdle runs. An exception thrown while
     * building surfaces as an ExceptionInInitializerError the first time the class is used, and
     * the class cannot be initialized again after that.
     */
    public static final AnimationDefinition IDLE = createIdle();

    /**
     * Private and empty, so no code outside the class can create an instance. Every member is
     * static, so an instance would carry nothing, and the only way to reach the animation is
     * through IDLE.
     */
    private JiaorenFemaleIdleAnimations() {
    }

    /**
     * Assembles the whole definition in order. It creates a builder from 4.8F, applies m_232274_
     * to it, attaches the 29 part channels one call at a time, and returns whatever m_232282_
     * produces. The 4.8F equals the last key time of every channel, so no channel runs past that
     * length or stops short of it. Each helper is called exactly once with a distinct part name,
     * so no two channels aim at the same string. A new part needs a helper of its own plus a call
     * here, placed before the final m_232282_ call.
     */
    private static AnimationDefinition createIdle() {
        // The 4.8F passed here and the 4.8 key that closes each helper's table have to change
        // together. If only one changes, the builder's length and the span of the keyframes no
        // longer agree, and the stretch between them has no keys of its own.
        AnimationDefinition.Builder builder = AnimationDefinition.Builder.m_232275_(4.8F);
        // The value this call returns is thrown away, so it matters only for what it does to
        // builder. It runs before any channel is attached and takes no arguments, so it does not
        // depend on the part data below.
        builder.m_232274_();
        // The only channel built with target f_232250_ and KeyframeAnimations.m_253126_. Every
        // other call below attaches an f_232251_ channel whose values come from m_253186_. Its
        // method name says it sets position, unlike the rotation helpers after it.
        addIdleRootPosition(builder);
        // Body, chest, neck and head all pass through zero at 0.0, 2.4 and 4.8 and reach their
        // extremes at 1.2 and 3.6, the same timing as the root channel. These four parts therefore
        // turn in lockstep, with no lag between them.
        addIdleBodyRotation(builder);
        // Chest turns on x opposite to body: at 1.2 body x is -0.65 while chest x is +0.8. The
        // chest channel moves on x only, while body also moves on z.
        addIdleChestRotation(builder);
        // Neck x has the same sign as body x at each key but under half its size: -0.3 against
        // -0.65 at 1.2.
        addIdleNeckRotation(builder);
        // Head is the only one of these four with a y swing. It reaches -1.0 on y at 1.2 and +1.0
        // at 3.6, and the hair channels copy a scaled version of that y.
        addIdleHeadRotation(builder);
        // hair_1 keeps the head's timing on y, but its x and z extremes come 0.4 later, at 1.6 and
        // 4.0, so the hair trails the head.
        addIdleHair1Rotation(builder);
        // hair_2 trails further, with x and z extremes at 2.0 and 4.4: 0.8 after the y extremes
        // and 0.4 after hair_1's.
        addIdleHair2Rotation(builder);
        // Moves on x only and reaches about 0.9375 in size at 1.2 and 3.6, in step with the head
        // rather than with the delayed hair_1 and hair_2.
        addIdleHairFrontLRotation(builder);
        // Gets the same key values as hair_front_l at every time. That channel has zero y and z
        // throughout, so flipping their sign changes nothing.
        addIdleHairFrontRRotation(builder);
        // The left-side parts are added as a block (ear, arm, forearm, hand, mantle) before the
        // matching right-side block. The order inside each block is the same.
        addIdleEarLRotation(builder);
        // arm_l holds values near (-173.9, 30.6, 155.9) that shift by about one unit at most over
        // the cycle. Most other channels here stay within a few units of zero.
        addIdleArmLRotation(builder);
        // forearm_l copies forearm_r's numbers with y and z negated, but the two helpers are
        // separate literal tables. Editing one does not update the other.
        addIdleForearmLRotation(builder);
        // hand_l repeats hand_r's numbers in the same way, with x kept, y and z negated, and
        // values rounded to five decimals.
        addIdleHandLRotation(builder);
        // Closes the left block. mantle_r, further down, uses the same x values with y and z
        // negated.
        addIdleMantleLRotation(builder);
        // Start of the right-side block, with the parts in the same order as the left one.
        addIdleEarRRotation(builder);
        // Same x as arm_l at every key, with y and z sign-flipped key for key.
        addIdleArmRRotation(builder);
        // Holds the numbers that forearm_l reproduces with y and z negated.
        addIdleForearmRRotation(builder);
        // Holds the numbers that hand_l reproduces with y and z negated.
        addIdleHandRRotation(builder);
        // Same x as mantle_l at every key, with y and z negated key for key.
        addIdleMantleRRotation(builder);
        // The sash pair has a wide, lopsided x swing, dropping to about -2.41 near 1.9 but rising
        // only to about 0.29 near 4.3.
        addIdleSashLRotation(builder);
        // Same x as sash_l at every key, with y and z negated.
        addIdleSashRRotation(builder);
        // The four tail calls form a chain. Each later segment shares tail_1's y and z keys
        // exactly but has a wider x swing whose extremes arrive later.
        addIdleTail1Rotation(builder);
        // tail_2's x extremes arrive 0.3 after tail_1's, at 1.9 and 4.3.
        addIdleTail2Rotation(builder);
        // tail_3's x extremes arrive at 2.3 and 4.7, another 0.4 along the chain.
        addIdleTail3Rotation(builder);
        // tail_4's x extremes arrive at 2.6 and 0.2. The second one falls past the end of the
        // timeline and lands near the start.
        addIdleTail4Rotation(builder);
        // The fins and flukes go in as a left pair and then a right pair, with the fin before the
        // fluke on each side.
        addIdleFinLRotation(builder);
        // fluke_l's x swing (1.5) is more than twice fin_l's (0.7), while its z swing (0.8) is
        // smaller than fin_l's (1.2).
        addIdleFlukeLRotation(builder);
        // Same x as fin_l with z negated. y stays 0 in both channels.
        addIdleFinRRotation(builder);
        // Same x as fluke_l with z negated. y stays 0 in both channels.
        addIdleFlukeRRotation(builder);
        // Runs last, after every helper above has attached its channel to builder, and its result
        // is the value IDLE holds.
        return builder.m_232282_();
    }

    /**
     * Only y moves; x and z are 0 at every key. The y values match 0.22 times sin(2 pi t / 4.8).
     * At t = 0.1 the angle is 7.5 degrees, its sine is 0.130526, and 0.22 times that gives
     * 0.028716, the second key. Each 0.1 step adds 7.5 degrees, so 48 steps make a full 360, and
     * the last key returns to 0. A larger or smaller bob only needs every y scaled by the same
     * factor.
     */
    private static void addIdleRootPosition(AnimationDefinition.Builder builder) {
        // The first half (0.1 to 2.3) is positive and peaks at 0.22 at 1.2. The second half
        // repeats the same sizes with the sign flipped and bottoms out at -0.22 at 3.6. Keys 1.0
        // and 1.4 both hold 0.212504, so each half is symmetric about its peak. Editing one key
        // without its mirror partner bends that symmetry.
        builder.m_232279_("root", new AnimationChannel(AnimationChannel.Targets.f_232250_,
            new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253126_(0.0F, 0.028716F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253126_(0.0F, 0.056940F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253126_(0.0F, 0.084190F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253126_(0.0F, 0.110000F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253126_(0.0F, 0.133928F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253126_(0.0F, 0.155563F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253126_(0.0F, 0.174538F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253126_(0.0F, 0.190526F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253126_(0.0F, 0.203253F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253126_(0.0F, 0.212504F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253126_(0.0F, 0.218118F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253126_(0.0F, 0.220000F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253126_(0.0F, 0.218118F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4F, KeyframeAnimations.m_253126_(0.0F, 0.212504F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5F, KeyframeAnimations.m_253126_(0.0F, 0.203253F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6F, KeyframeAnimations.m_253126_(0.0F, 0.190526F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7F, KeyframeAnimations.m_253126_(0.0F, 0.174538F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8F, KeyframeAnimations.m_253126_(0.0F, 0.155563F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9F, KeyframeAnimations.m_253126_(0.0F, 0.133928F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0F, KeyframeAnimations.m_253126_(0.0F, 0.110000F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1F, KeyframeAnimations.m_253126_(0.0F, 0.084190F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2F, KeyframeAnimations.m_253126_(0.0F, 0.056940F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3F, KeyframeAnimations.m_253126_(0.0F, 0.028716F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.5F, KeyframeAnimations.m_253126_(0.0F, -0.028716F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.6F, KeyframeAnimations.m_253126_(0.0F, -0.056940F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.7F, KeyframeAnimations.m_253126_(0.0F, -0.084190F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8F, KeyframeAnimations.m_253126_(0.0F, -0.110000F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.9F, KeyframeAnimations.m_253126_(0.0F, -0.133928F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.0F, KeyframeAnimations.m_253126_(0.0F, -0.155563F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.1F, KeyframeAnimations.m_253126_(0.0F, -0.174538F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.2F, KeyframeAnimations.m_253126_(0.0F, -0.190526F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.3F, KeyframeAnimations.m_253126_(0.0F, -0.203253F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.4F, KeyframeAnimations.m_253126_(0.0F, -0.212504F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.5F, KeyframeAnimations.m_253126_(0.0F, -0.218118F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.6F, KeyframeAnimations.m_253126_(0.0F, -0.220000F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.7F, KeyframeAnimations.m_253126_(0.0F, -0.218118F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.8F, KeyframeAnimations.m_253126_(0.0F, -0.212504F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.9F, KeyframeAnimations.m_253126_(0.0F, -0.203253F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.0F, KeyframeAnimations.m_253126_(0.0F, -0.190526F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.1F, KeyframeAnimations.m_253126_(0.0F, -0.174538F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.2F, KeyframeAnimations.m_253126_(0.0F, -0.155563F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.3F, KeyframeAnimations.m_253126_(0.0F, -0.133928F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.4F, KeyframeAnimations.m_253126_(0.0F, -0.110000F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.5F, KeyframeAnimations.m_253126_(0.0F, -0.084190F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.6F, KeyframeAnimations.m_253126_(0.0F, -0.056940F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.7F, KeyframeAnimations.m_253126_(0.0F, -0.028716F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.8F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F),
                AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Moves x and z together while y stays 0. x is -0.65 times sin(2 pi t / 4.8) and z is 0.4
     * times it. At t = 0.4 the sine is 0.5, which gives x = -0.325 and z = 0.2, the keys listed
     * there. The ratio of z to x stays 0.4 to -0.65 at every nonzero key, so the body tilts along
     * one fixed diagonal. Scaling one axis alone changes that diagonal.
     */
    private static void addIdleBodyRotation(final AnimationDefinition.Builder builder) {
        // At 1.2, x reaches -0.65 with z at 0.4. At 3.6 the signs swap to 0.65 and -0.4. The keys
        // at 0.0, 2.4 and 4.8 are exactly zero on all three axes, so the part passes through its
        // unrotated offset three times per timeline.
        builder.m_232279_("body", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1f, KeyframeAnimations.m_253186_(-0.084842f, 0.0f, 0.05221f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2f, KeyframeAnimations.m_253186_(-0.168232f, 0.0f, 0.103528f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3f, KeyframeAnimations.m_253186_(-0.248744f, 0.0f, 0.153073f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4f, KeyframeAnimations.m_253186_(-0.325f, 0.0f, 0.2f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5f, KeyframeAnimations.m_253186_(-0.395695f, 0.0f, 0.243505f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6f, KeyframeAnimations.m_253186_(-0.459619f, 0.0f, 0.282843f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7f, KeyframeAnimations.m_253186_(-0.51568f, 0.0f, 0.317341f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8f, KeyframeAnimations.m_253186_(-0.562917f, 0.0f, 0.34641f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9f, KeyframeAnimations.m_253186_(-0.600522f, 0.0f, 0.369552f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0f, KeyframeAnimations.m_253186_(-0.627852f, 0.0f, 0.38637f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1f, KeyframeAnimations.m_253186_(-0.644439f, 0.0f, 0.396578f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2f, KeyframeAnimations.m_253186_(-0.65f, 0.0f, 0.4f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3f, KeyframeAnimations.m_253186_(-0.644439f, 0.0f, 0.396578f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4f, KeyframeAnimations.m_253186_(-0.627852f, 0.0f, 0.38637f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5f, KeyframeAnimations.m_253186_(-0.600522f, 0.0f, 0.369552f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6f, KeyframeAnimations.m_253186_(-0.562917f, 0.0f, 0.34641f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7f, KeyframeAnimations.m_253186_(-0.51568f, 0.0f, 0.317341f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8f, KeyframeAnimations.m_253186_(-0.459619f, 0.0f, 0.282843f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9f, KeyframeAnimations.m_253186_(-0.395695f, 0.0f, 0.243505f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0f, KeyframeAnimations.m_253186_(-0.325f, 0.0f, 0.2f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1f, KeyframeAnimations.m_253186_(-0.248744f, 0.0f, 0.153073f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2f, KeyframeAnimations.m_253186_(-0.168232f, 0.0f, 0.103528f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3f, KeyframeAnimations.m_253186_(-0.084842f, 0.0f, 0.05221f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.5f, KeyframeAnimations.m_253186_(0.084842f, 0.0f, -0.05221f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.6f, KeyframeAnimations.m_253186_(0.168232f, 0.0f, -0.103528f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.7f, KeyframeAnimations.m_253186_(0.248744f, 0.0f, -0.153073f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8f, KeyframeAnimations.m_253186_(0.325f, 0.0f, -0.2f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.9f, KeyframeAnimations.m_253186_(0.395695f, 0.0f, -0.243505f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.0f, KeyframeAnimations.m_253186_(0.459619f, 0.0f, -0.282843f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.1f, KeyframeAnimations.m_253186_(0.51568f, 0.0f, -0.317341f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.2f, KeyframeAnimations.m_253186_(0.562917f, 0.0f, -0.34641f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.3f, KeyframeAnimations.m_253186_(0.600522f, 0.0f, -0.369552f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.4f, KeyframeAnimations.m_253186_(0.627852f, 0.0f, -0.38637f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.5f, KeyframeAnimations.m_253186_(0.644439f, 0.0f, -0.396578f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.6f, KeyframeAnimations.m_253186_(0.65f, 0.0f, -0.4f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.7f, KeyframeAnimations.m_253186_(0.644439f, 0.0f, -0.396578f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.8f, KeyframeAnimations.m_253186_(0.627852f, 0.0f, -0.38637f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.9f, KeyframeAnimations.m_253186_(0.600522f, 0.0f, -0.369552f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.0f, KeyframeAnimations.m_253186_(0.562917f, 0.0f, -0.34641f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.1f, KeyframeAnimations.m_253186_(0.51568f, 0.0f, -0.317341f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.2f, KeyframeAnimations.m_253186_(0.459619f, 0.0f, -0.282843f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.3f, KeyframeAnimations.m_253186_(0.395695f, 0.0f, -0.243505f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.4f, KeyframeAnimations.m_253186_(0.325f, 0.0f, -0.2f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.5f, KeyframeAnimations.m_253186_(0.248744f, 0.0f, -0.153073f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.6f, KeyframeAnimations.m_253186_(0.168232f, 0.0f, -0.103528f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.7f, KeyframeAnimations.m_253186_(0.084842f, 0.0f, -0.05221f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.8f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Only x moves, as 0.8 times sin(2 pi t / 4.8). Worked check: 0.8 times sin(7.5 degrees) is
     * 0.8 times 0.130526, which gives 0.104421, the key at 0.1. At 0.4 the sine is 0.5, giving
     * exactly 0.4.
     */
    private static void addIdleChestRotation(final AnimationDefinition.Builder builder) {
        // x rises to 0.8 at 1.2, is zero again at 2.4, falls to -0.8 at 3.6 and returns to zero at
        // 4.8. At every key the chest's sign on x is the opposite of the body's, so when body x is
        // negative, chest x is positive. Reversing this table's signs would make chest and body
        // turn the same way.
        builder.m_232279_("chest", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1f, KeyframeAnimations.m_253186_(0.104421f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2f, KeyframeAnimations.m_253186_(0.207055f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3f, KeyframeAnimations.m_253186_(0.306147f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4f, KeyframeAnimations.m_253186_(0.4f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5f, KeyframeAnimations.m_253186_(0.487009f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6f, KeyframeAnimations.m_253186_(0.565685f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7f, KeyframeAnimations.m_253186_(0.634683f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8f, KeyframeAnimations.m_253186_(0.69282f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9f, KeyframeAnimations.m_253186_(0.739104f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0f, KeyframeAnimations.m_253186_(0.772741f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1f, KeyframeAnimations.m_253186_(0.793156f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2f, KeyframeAnimations.m_253186_(0.8f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3f, KeyframeAnimations.m_253186_(0.793156f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4f, KeyframeAnimations.m_253186_(0.772741f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5f, KeyframeAnimations.m_253186_(0.739104f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6f, KeyframeAnimations.m_253186_(0.69282f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7f, KeyframeAnimations.m_253186_(0.634683f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8f, KeyframeAnimations.m_253186_(0.565685f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9f, KeyframeAnimations.m_253186_(0.487009f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0f, KeyframeAnimations.m_253186_(0.4f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1f, KeyframeAnimations.m_253186_(0.306147f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2f, KeyframeAnimations.m_253186_(0.207055f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3f, KeyframeAnimations.m_253186_(0.104421f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.5f, KeyframeAnimations.m_253186_(-0.104421f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.6f, KeyframeAnimations.m_253186_(-0.207055f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.7f, KeyframeAnimations.m_253186_(-0.306147f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8f, KeyframeAnimations.m_253186_(-0.4f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.9f, KeyframeAnimations.m_253186_(-0.487009f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.0f, KeyframeAnimations.m_253186_(-0.565685f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.1f, KeyframeAnimations.m_253186_(-0.634683f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.2f, KeyframeAnimations.m_253186_(-0.69282f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.3f, KeyframeAnimations.m_253186_(-0.739104f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.4f, KeyframeAnimations.m_253186_(-0.772741f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.5f, KeyframeAnimations.m_253186_(-0.793156f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.6f, KeyframeAnimations.m_253186_(-0.8f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.7f, KeyframeAnimations.m_253186_(-0.793156f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.8f, KeyframeAnimations.m_253186_(-0.772741f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.9f, KeyframeAnimations.m_253186_(-0.739104f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.0f, KeyframeAnimations.m_253186_(-0.69282f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.1f, KeyframeAnimations.m_253186_(-0.634683f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.2f, KeyframeAnimations.m_253186_(-0.565685f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.3f, KeyframeAnimations.m_253186_(-0.487009f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.4f, KeyframeAnimations.m_253186_(-0.4f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.5f, KeyframeAnimations.m_253186_(-0.306147f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.6f, KeyframeAnimations.m_253186_(-0.207055f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.7f, KeyframeAnimations.m_253186_(-0.104421f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.8f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Only x moves, as -0.3 times sin(2 pi t / 4.8). At t = 0.4 the sine is 0.5 and the key is
     * -0.15; at 0.1 it is -0.3 times 0.130526, which gives -0.039158. y and z stay 0 at all 49
     * keys.
     */
    private static void addIdleNeckRotation(AnimationDefinition.Builder builder) {
        // The extremes are -0.3 at 1.2 and 0.3 at 3.6, the same timing as body and chest, so the
        // three parts turn together with no lag. Neck x has the same sign as body x at each key.
        builder.m_232279_("neck", new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(-0.039158F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(-0.077646F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(-0.114805F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(-0.15F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(-0.182628F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(-0.212132F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(-0.238006F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, KeyframeAnimations.m_253186_(-0.259808F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, KeyframeAnimations.m_253186_(-0.277164F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253186_(-0.289778F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(-0.297433F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, KeyframeAnimations.m_253186_(-0.3F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253186_(-0.297433F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F, KeyframeAnimations.m_253186_(-0.289778F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253186_(-0.277164F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F, KeyframeAnimations.m_253186_(-0.259808F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7F, KeyframeAnimations.m_253186_(-0.238006F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8F, KeyframeAnimations.m_253186_(-0.212132F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9F, KeyframeAnimations.m_253186_(-0.182628F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253186_(-0.15F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1F, KeyframeAnimations.m_253186_(-0.114805F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2F, KeyframeAnimations.m_253186_(-0.077646F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3F, KeyframeAnimations.m_253186_(-0.039158F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5F, KeyframeAnimations.m_253186_(0.039158F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6F, KeyframeAnimations.m_253186_(0.077646F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7F, KeyframeAnimations.m_253186_(0.114805F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8F, KeyframeAnimations.m_253186_(0.15F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.9F, KeyframeAnimations.m_253186_(0.182628F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.0F, KeyframeAnimations.m_253186_(0.212132F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.1F, KeyframeAnimations.m_253186_(0.238006F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.2F, KeyframeAnimations.m_253186_(0.259808F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.3F, KeyframeAnimations.m_253186_(0.277164F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.4F, KeyframeAnimations.m_253186_(0.289778F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.5F, KeyframeAnimations.m_253186_(0.297433F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.6F, KeyframeAnimations.m_253186_(0.3F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.7F, KeyframeAnimations.m_253186_(0.297433F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.8F, KeyframeAnimations.m_253186_(0.289778F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.9F, KeyframeAnimations.m_253186_(0.277164F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0F, KeyframeAnimations.m_253186_(0.259808F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.1F, KeyframeAnimations.m_253186_(0.238006F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.2F, KeyframeAnimations.m_253186_(0.212132F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.3F, KeyframeAnimations.m_253186_(0.182628F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.4F, KeyframeAnimations.m_253186_(0.15F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.5F, KeyframeAnimations.m_253186_(0.114805F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.6F, KeyframeAnimations.m_253186_(0.077646F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.7F, KeyframeAnimations.m_253186_(0.039158F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.8F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Two axes move in a fixed ratio. x is -0.55 times sin(2 pi t / 4.8), y is -1.0 times it, and
     * z stays 0. At t = 0.4 that gives x = -0.275 and y = -0.5, matching the listed keys. Since y
     * uses a factor of 1.0, the y column is the raw sine with its sign flipped.
     */
    private static void addIdleHeadRotation(AnimationDefinition.Builder builder) {
        // Peaks at (-0.55, -1.0) at 1.2 and (0.55, 1.0) at 3.6. The hair_1 and hair_2 y keys equal
        // 0.225 times these y keys at every time; for example, 0.225 times -0.130526 gives
        // -0.029368 at 0.1. Changing the head's y swing does not carry over to the hair tables.
        builder.m_232279_("head", new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(-0.071789F, -0.130526F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(-0.14235F, -0.258819F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(-0.210476F, -0.382683F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(-0.275F, -0.5F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(-0.334819F, -0.608761F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(-0.388909F, -0.707107F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(-0.436344F, -0.793353F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, KeyframeAnimations.m_253186_(-0.476314F, -0.866025F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, KeyframeAnimations.m_253186_(-0.508134F, -0.92388F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253186_(-0.531259F, -0.965926F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(-0.545295F, -0.991445F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, KeyframeAnimations.m_253186_(-0.55F, -1.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253186_(-0.545295F, -0.991445F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F, KeyframeAnimations.m_253186_(-0.531259F, -0.965926F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253186_(-0.508134F, -0.92388F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F, KeyframeAnimations.m_253186_(-0.476314F, -0.866025F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7F, KeyframeAnimations.m_253186_(-0.436344F, -0.793353F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8F, KeyframeAnimations.m_253186_(-0.388909F, -0.707107F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9F, KeyframeAnimations.m_253186_(-0.334819F, -0.608761F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253186_(-0.275F, -0.5F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1F, KeyframeAnimations.m_253186_(-0.210476F, -0.382683F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2F, KeyframeAnimations.m_253186_(-0.14235F, -0.258819F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3F, KeyframeAnimations.m_253186_(-0.071789F, -0.130526F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5F, KeyframeAnimations.m_253186_(0.071789F, 0.130526F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6F, KeyframeAnimations.m_253186_(0.14235F, 0.258819F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7F, KeyframeAnimations.m_253186_(0.210476F, 0.382683F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8F, KeyframeAnimations.m_253186_(0.275F, 0.5F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.9F, KeyframeAnimations.m_253186_(0.334819F, 0.608761F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.0F, KeyframeAnimations.m_253186_(0.388909F, 0.707107F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.1F, KeyframeAnimations.m_253186_(0.436344F, 0.793353F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.2F, KeyframeAnimations.m_253186_(0.476314F, 0.866025F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.3F, KeyframeAnimations.m_253186_(0.508134F, 0.92388F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.4F, KeyframeAnimations.m_253186_(0.531259F, 0.965926F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.5F, KeyframeAnimations.m_253186_(0.545295F, 0.991445F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.6F, KeyframeAnimations.m_253186_(0.55F, 1.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.7F, KeyframeAnimations.m_253186_(0.545295F, 0.991445F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.8F, KeyframeAnimations.m_253186_(0.531259F, 0.965926F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.9F, KeyframeAnimations.m_253186_(0.508134F, 0.92388F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0F, KeyframeAnimations.m_253186_(0.476314F, 0.866025F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.1F, KeyframeAnimations.m_253186_(0.436344F, 0.793353F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.2F, KeyframeAnimations.m_253186_(0.388909F, 0.707107F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.3F, KeyframeAnimations.m_253186_(0.334819F, 0.608761F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.4F, KeyframeAnimations.m_253186_(0.275F, 0.5F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.5F, KeyframeAnimations.m_253186_(0.210476F, 0.382683F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.6F, KeyframeAnimations.m_253186_(0.14235F, 0.258819F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.7F, KeyframeAnimations.m_253186_(0.071789F, 0.130526F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.8F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Unlike the channels above, this one does not start at zero: x begins and ends at 0.8, so the
     * curve moves around that offset. y is -0.225 times sin(2 pi t / 4.8). x and z follow curves
     * whose extremes trail y by 0.4: x bottoms out at -0.296084 at 1.6 and tops out at 1.143414 at
     * 4.0. The resulting drag lets the hair follow the head.
     */
    private static void addIdleHair1Rotation(AnimationDefinition.Builder builder) {
        // z starts and ends at 0, peaks at 0.239768 at 1.6 and dips only to -0.075122 at 4.0, so
        // its two swings are unequal. The keys are not mirror images around 2.4: at 2.4, x is
        // 0.04733, not the 0.8 it holds at both ends. A symmetry shortcut such as copying the
        // first half with flipped signs does not fit this table.
        builder.m_232279_("hair_1", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.8F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.716661F, -0.029368F, 0.01823F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.628309F, -0.058234F, 0.037557F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.3F, KeyframeAnimations.m_253186_(0.536455F, -0.086104F, 0.05765F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.4F, KeyframeAnimations.m_253186_(0.442672F, -0.1125F, 0.078166F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.5F, KeyframeAnimations.m_253186_(0.348563F, -0.136971F, 0.098752F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.6F, KeyframeAnimations.m_253186_(0.255739F, -0.159099F, 0.119057F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.7F, KeyframeAnimations.m_253186_(0.165789F, -0.178505F, 0.138734F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.8F, KeyframeAnimations.m_253186_(0.080251F, -0.194856F, 0.157445F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.9F, KeyframeAnimations.m_253186_(5.89E-4F, -0.207873F, 0.174871F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.0F, KeyframeAnimations.m_253186_(-0.071835F, -0.217333F, 0.190714F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.1F, KeyframeAnimations.m_253186_(-0.13578F, -0.223075F, 0.204702F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.2F, KeyframeAnimations.m_253186_(-0.190152F, -0.225F, 0.216596F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.3F, KeyframeAnimations.m_253186_(-0.234023F, -0.223075F, 0.226192F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.4F, KeyframeAnimations.m_253186_(-0.26664F, -0.217333F, 0.233327F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.5F, KeyframeAnimations.m_253186_(-0.287445F, -0.207873F, 0.237879F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.6F, KeyframeAnimations.m_253186_(-0.296084F, -0.194856F, 0.239768F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.7F, KeyframeAnimations.m_253186_(-0.292407F, -0.178505F, 0.238964F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.8F, KeyframeAnimations.m_253186_(-0.276478F, -0.159099F, 0.23548F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.9F, KeyframeAnimations.m_253186_(-0.24857F, -0.136971F, 0.229375F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.0F, KeyframeAnimations.m_253186_(-0.209159F, -0.1125F, 0.220754F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.1F, KeyframeAnimations.m_253186_(-0.158921F, -0.086104F, 0.209764F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.2F, KeyframeAnimations.m_253186_(-0.098714F, -0.058234F, 0.196594F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.3F, KeyframeAnimations.m_253186_(-0.029569F, -0.029368F, 0.181468F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.4F, KeyframeAnimations.m_253186_(0.04733F, 0.0F, 0.164646F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.5F, KeyframeAnimations.m_253186_(0.130669F, 0.029368F, 0.146416F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.6F, KeyframeAnimations.m_253186_(0.219021F, 0.058234F, 0.127089F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.7F, KeyframeAnimations.m_253186_(0.310875F, 0.086104F, 0.106996F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.8F, KeyframeAnimations.m_253186_(0.404659F, 0.1125F, 0.086481F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.9F, KeyframeAnimations.m_253186_(0.498767F, 0.136971F, 0.065895F), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.0F, KeyframeAnimations.m_253186_(0.591591F, 0.159099F, 0.045589F), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.1F, KeyframeAnimations.m_253186_(0.681541F, 0.178505F, 0.025913F), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.2F, KeyframeAnimations.m_253186_(0.767079F, 0.194856F, 0.007201F), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.3F, KeyframeAnimations.m_253186_(0.846742F, 0.207873F, -0.010225F), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.4F, KeyframeAnimations.m_253186_(0.919165F, 0.217333F, -0.026067F), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.5F, KeyframeAnimations.m_253186_(0.98311F, 0.223075F, -0.040055F), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.6F, KeyframeAnimations.m_253186_(1.037483F, 0.225F, -0.051949F), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.7F, KeyframeAnimations.m_253186_(1.081353F, 0.223075F, -0.061546F), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.8F, KeyframeAnimations.m_253186_(1.11397F, 0.217333F, -0.068681F), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.9F, KeyframeAnimations.m_253186_(1.134776F, 0.207873F, -0.073232F), AnimationChannel.Interpolations.f_232229_), new Keyframe(4.0F, KeyframeAnimations.m_253186_(1.143414F, 0.194856F, -0.075122F), AnimationChannel.Interpolations.f_232229_), new Keyframe(4.1F, KeyframeAnimations.m_253186_(1.139738F, 0.178505F, -0.074318F), AnimationChannel.Interpolations.f_232229_), new Keyframe(4.2F, KeyframeAnimations.m_253186_(1.123809F, 0.159099F, -0.070833F), AnimationChannel.Interpolations.f_232229_), new Keyframe(4.3F, KeyframeAnimations.m_253186_(1.0959F, 0.136971F, -0.064728F), AnimationChannel.Interpolations.f_232229_), new Keyframe(4.4F, KeyframeAnimations.m_253186_(1.05649F, 0.1125F, -0.056107F), AnimationChannel.Interpolations.f_232229_), new Keyframe(4.5F, KeyframeAnimations.m_253186_(1.006251F, 0.086104F, -0.045117F), AnimationChannel.Interpolations.f_232229_), new Keyframe(4.6F, KeyframeAnimations.m_253186_(0.946044F, 0.058234F, -0.031947F), AnimationChannel.Interpolations.f_232229_), new Keyframe(4.7F, KeyframeAnimations.m_253186_(0.8769F, 0.029368F, -0.016822F), AnimationChannel.Interpolations.f_232229_), new Keyframe(4.8F, KeyframeAnimations.m_253186_(0.8F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Uses the same y keys as hair_1, but x starts from 1.4 and swings further. Its lowest key is
     * -0.868914 at 2.0 and its highest is 1.561076 at 4.4. That is 0.8 after the y extremes and
     * 0.4 after hair_1's, so each lower strand lags one more step behind the head.
     */
    private static void addIdleHair2Rotation(AnimationDefinition.Builder builder) {
        // z peaks at 0.294119 at 2.0 and dips to -0.02088 at 4.4. Both x and z end on the exact
        // values they start with, 1.4 and 0, so the last key joins the first even though the keys
        // in between are not symmetric about 2.4.
        builder.m_232279_("hair_2", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(1.4F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.1F, KeyframeAnimations.m_253186_(1.312074F, -0.029368F, 0.011398F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.2F, KeyframeAnimations.m_253186_(1.20762F, -0.058234F, 0.024938F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.3F, KeyframeAnimations.m_253186_(1.088424F, -0.086104F, 0.040389F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.4F, KeyframeAnimations.m_253186_(0.956527F, -0.1125F, 0.057487F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.5F, KeyframeAnimations.m_253186_(0.814185F, -0.136971F, 0.075939F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.6F, KeyframeAnimations.m_253186_(0.663834F, -0.159099F, 0.095429F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.7F, KeyframeAnimations.m_253186_(0.508045F, -0.178505F, 0.115624F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.8F, KeyframeAnimations.m_253186_(0.349486F, -0.194856F, 0.136178F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.9F, KeyframeAnimations.m_253186_(0.190868F, -0.207873F, 0.156739F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.0F, KeyframeAnimations.m_253186_(0.034906F, -0.217333F, 0.176957F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.1F, KeyframeAnimations.m_253186_(-0.115732F, -0.223075F, 0.196484F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.2F, KeyframeAnimations.m_253186_(-0.258468F, -0.225F, 0.214987F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.3F, KeyframeAnimations.m_253186_(-0.39086F, -0.223075F, 0.232149F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.4F, KeyframeAnimations.m_253186_(-0.510643F, -0.217333F, 0.247676F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.5F, KeyframeAnimations.m_253186_(-0.615767F, -0.207873F, 0.261303F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.6F, KeyframeAnimations.m_253186_(-0.704433F, -0.194856F, 0.272797F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.7F, KeyframeAnimations.m_253186_(-0.775125F, -0.178505F, 0.281961F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.8F, KeyframeAnimations.m_253186_(-0.826633F, -0.159099F, 0.288638F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.9F, KeyframeAnimations.m_253186_(-0.858076F, -0.136971F, 0.292713F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.0F, KeyframeAnimations.m_253186_(-0.868914F, -0.1125F, 0.294119F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.1F, KeyframeAnimations.m_253186_(-0.858964F, -0.086104F, 0.292829F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.2F, KeyframeAnimations.m_253186_(-0.828396F, -0.058234F, 0.288866F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.3F, KeyframeAnimations.m_253186_(-0.777731F, -0.029368F, 0.282299F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.4F, KeyframeAnimations.m_253186_(-0.707838F, 0.0F, 0.273238F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.5F, KeyframeAnimations.m_253186_(-0.619913F, 0.029368F, 0.261841F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.6F, KeyframeAnimations.m_253186_(-0.515458F, 0.058234F, 0.2483F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.7F, KeyframeAnimations.m_253186_(-0.396263F, 0.086104F, 0.232849F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.8F, KeyframeAnimations.m_253186_(-0.264366F, 0.1125F, 0.215751F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.9F, KeyframeAnimations.m_253186_(-0.122024F, 0.136971F, 0.197299F), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.0F, KeyframeAnimations.m_253186_(0.028328F, 0.159099F, 0.177809F), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.1F, KeyframeAnimations.m_253186_(0.184116F, 0.178505F, 0.157615F), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.2F, KeyframeAnimations.m_253186_(0.342676F, 0.194856F, 0.137061F), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.3F, KeyframeAnimations.m_253186_(0.501294F, 0.207873F, 0.116499F), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.4F, KeyframeAnimations.m_253186_(0.657256F, 0.217333F, 0.096282F), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.5F, KeyframeAnimations.m_253186_(0.807894F, 0.223075F, 0.076755F), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.6F, KeyframeAnimations.m_253186_(0.95063F, 0.225F, 0.058252F), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.7F, KeyframeAnimations.m_253186_(1.083022F, 0.223075F, 0.04109F), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.8F, KeyframeAnimations.m_253186_(1.202804F, 0.217333F, 0.025562F), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.9F, KeyframeAnimations.m_253186_(1.307928F, 0.207873F, 0.011935F), AnimationChannel.Interpolations.f_232229_), new Keyframe(4.0F, KeyframeAnimations.m_253186_(1.396595F, 0.194856F, 4.41E-4F), AnimationChannel.Interpolations.f_232229_), new Keyframe(4.1F, KeyframeAnimations.m_253186_(1.467287F, 0.178505F, -0.008722F), AnimationChannel.Interpolations.f_232229_), new Keyframe(4.2F, KeyframeAnimations.m_253186_(1.518795F, 0.159099F, -0.015399F), AnimationChannel.Interpolations.f_232229_), new Keyframe(4.3F, KeyframeAnimations.m_253186_(1.550237F, 0.136971F, -0.019475F), AnimationChannel.Interpolations.f_232229_), new Keyframe(4.4F, KeyframeAnimations.m_253186_(1.561076F, 0.1125F, -0.02088F), AnimationChannel.Interpolations.f_232229_), new Keyframe(4.5F, KeyframeAnimations.m_253186_(1.551126F, 0.086104F, -0.01959F), AnimationChannel.Interpolations.f_232229_), new Keyframe(4.6F, KeyframeAnimations.m_253186_(1.520557F, 0.058234F, -0.015628F), AnimationChannel.Interpolations.f_232229_), new Keyframe(4.7F, KeyframeAnimations.m_253186_(1.469893F, 0.029368F, -0.00906F), AnimationChannel.Interpolations.f_232229_), new Keyframe(4.8F, KeyframeAnimations.m_253186_(1.4F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

/**
 * Each helper adds one part's keyframed channel to a builder that the caller passes in. A null
 * builder throws NullPointerException at the first call on it. Both tracks run from 0.0 to 4.8 s
 * in 0.1 s steps, 49 keys each, with key times strictly ascending. Every key uses the same
 * interpolation constant. New keys should stay in ascending order and on the same 0.1 s grid so
 * the two tracks keep lining up. The class is final and holds only static helpers, so it carries
 * no per-instance state.
 */
    // Idle rotation keyframes for the left ear, looping over 4.8 seconds.
    private static void addIdleEarLRotation(AnimationDefinition.Builder builder) {
        // x is 0 throughout. z is -0.405 times sin(2 pi t / 4.8); for example, -0.405 times 0.5
        // gives -0.2025 at 0.4. y does not follow that pattern: it climbs to 0.465931 at 1.6, is
        // still 0.302038 at 2.4, and bottoms out at -0.163893 at 4.0. Its extremes therefore trail
        // z's by 0.4, as hair_1's do. Both axes are back at 0 at 4.8.
        builder.m_232279_("ear_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.1f, KeyframeAnimations.m_253186_(0.0f, 0.037374f, -0.052863f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.2f, KeyframeAnimations.m_253186_(0.0f, 0.076693f, -0.104822f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.3f, KeyframeAnimations.m_253186_(0.0f, 0.117284f, -0.154987f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.4f, KeyframeAnimations.m_253186_(0.0f, 0.158452f, -0.2025f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.5f, KeyframeAnimations.m_253186_(0.0f, 0.199493f, -0.246548f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.6f, KeyframeAnimations.m_253186_(0.0f, 0.239704f, -0.286378f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.7f, KeyframeAnimations.m_253186_(0.0f, 0.278398f, -0.321308f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.8f, KeyframeAnimations.m_253186_(0.0f, 0.314912f, -0.35074f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.9f, KeyframeAnimations.m_253186_(0.0f, 0.348622f, -0.374171f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.0f, KeyframeAnimations.m_253186_(0.0f, 0.378952f, -0.3912f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.1f, KeyframeAnimations.m_253186_(0.0f, 0.405381f, -0.401535f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.2f, KeyframeAnimations.m_253186_(0.0f, 0.427458f, -0.405f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.3f, KeyframeAnimations.m_253186_(0.0f, 0.444805f, -0.401535f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.4f, KeyframeAnimations.m_253186_(0.0f, 0.457125f, -0.3912f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.5f, KeyframeAnimations.m_253186_(0.0f, 0.464207f, -0.374171f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.6f, KeyframeAnimations.m_253186_(0.0f, 0.465931f, -0.35074f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.7f, KeyframeAnimations.m_253186_(0.0f, 0.462267f, -0.321308f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8f, KeyframeAnimations.m_253186_(0.0f, 0.453277f, -0.286378f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.9f, KeyframeAnimations.m_253186_(0.0f, 0.439116f, -0.246548f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.0f, KeyframeAnimations.m_253186_(0.0f, 0.420025f, -0.2025f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.1f, KeyframeAnimations.m_253186_(0.0f, 0.396331f, -0.154987f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.2f, KeyframeAnimations.m_253186_(0.0f, 0.36844f, -0.104822f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.3f, KeyframeAnimations.m_253186_(0.0f, 0.336829f, -0.052863f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.4f, KeyframeAnimations.m_253186_(0.0f, 0.302038f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.5f, KeyframeAnimations.m_253186_(0.0f, 0.264664f, 0.052863f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.6f, KeyframeAnimations.m_253186_(0.0f, 0.225345f, 0.104822f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.7f, KeyframeAnimations.m_253186_(0.0f, 0.184754f, 0.154987f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.8f, KeyframeAnimations.m_253186_(0.0f, 0.143586f, 0.2025f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.9f, KeyframeAnimations.m_253186_(0.0f, 0.102545f, 0.246548f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.0f, KeyframeAnimations.m_253186_(0.0f, 0.062334f, 0.286378f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.1f, KeyframeAnimations.m_253186_(0.0f, 0.02364f, 0.321308f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.2f, KeyframeAnimations.m_253186_(0.0f, -0.012874f, 0.35074f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.3f, KeyframeAnimations.m_253186_(0.0f, -0.046584f, 0.374171f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.4f, KeyframeAnimations.m_253186_(0.0f, -0.076913f, 0.3912f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.5f, KeyframeAnimations.m_253186_(0.0f, -0.103343f, 0.401535f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.6f, KeyframeAnimations.m_253186_(0.0f, -0.125419f, 0.405f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.7f, KeyframeAnimations.m_253186_(0.0f, -0.142766f, 0.401535f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.8f, KeyframeAnimations.m_253186_(0.0f, -0.155087f, 0.3912f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.9f, KeyframeAnimations.m_253186_(0.0f, -0.162169f, 0.374171f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(4.0f, KeyframeAnimations.m_253186_(0.0f, -0.163893f, 0.35074f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(4.1f, KeyframeAnimations.m_253186_(0.0f, -0.160229f, 0.321308f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(4.2f, KeyframeAnimations.m_253186_(0.0f, -0.151239f, 0.286378f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(4.3f, KeyframeAnimations.m_253186_(0.0f, -0.137078f, 0.246548f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(4.4f, KeyframeAnimations.m_253186_(0.0f, -0.117987f, 0.2025f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(4.5f, KeyframeAnimations.m_253186_(0.0f, -0.094293f, 0.154987f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(4.6f, KeyframeAnimations.m_253186_(0.0f, -0.066402f, 0.104822f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(4.7f, KeyframeAnimations.m_253186_(0.0f, -0.03479f, 0.052863f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(4.8f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_)));
    }

    // Idle rotation keyframes for the left arm, looping over 4.8 seconds.
    private static void addIdleArmLRotation(AnimationDefinition.Builder builder) {
        // All three axes sit far from zero, around (-173.9, 30.6, 155.9), and vary only slightly.
        // x moves between -173.77708 at 1.2 and -174.03563 at 3.6, a range of about 0.26, while z
        // moves between 155.41504 and 156.44872. The keys at 0.0, 2.4 and 4.8 are identical, and
        // each half mirrors about its extreme; for example, 0.1 and 2.3 both hold -173.89314 on x.
        builder.m_232279_("arm_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.0f, KeyframeAnimations.m_253186_(-173.91008f, 30.550972f, 155.92497f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.1f, KeyframeAnimations.m_253186_(-173.89314f, 30.591131f, 155.85764f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.2f, KeyframeAnimations.m_253186_(-173.87637f, 30.63072f, 155.79169f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.3f, KeyframeAnimations.m_253186_(-173.86006f, 30.669048f, 155.72823f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.4f, KeyframeAnimations.m_253186_(-173.84451f, 30.705448f, 155.6683f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.5f, KeyframeAnimations.m_253186_(-173.83f, 30.739277f, 155.61293f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.6f, KeyframeAnimations.m_253186_(-173.8168f, 30.769938f, 155.56299f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.7f, KeyframeAnimations.m_253186_(-173.80518f, 30.79688f, 155.5193f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.8f, KeyframeAnimations.m_253186_(-173.79533f, 30.819624f, 155.48257f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.9f, KeyframeAnimations.m_253186_(-173.78748f, 30.837755f, 155.45338f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.0f, KeyframeAnimations.m_253186_(-173.78174f, 30.850946f, 155.43219f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.1f, KeyframeAnimations.m_253186_(-173.77826f, 30.85896f, 155.41934f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.2f, KeyframeAnimations.m_253186_(-173.77708f, 30.861647f, 155.41504f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.3f, KeyframeAnimations.m_253186_(-173.77826f, 30.85896f, 155.41934f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.4f, KeyframeAnimations.m_253186_(-173.78174f, 30.850946f, 155.43219f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.5f, KeyframeAnimations.m_253186_(-173.78748f, 30.837755f, 155.45338f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.6f, KeyframeAnimations.m_253186_(-173.79533f, 30.819624f, 155.48257f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.7f, KeyframeAnimations.m_253186_(-173.80518f, 30.79688f, 155.5193f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8f, KeyframeAnimations.m_253186_(-173.8168f, 30.769938f, 155.56299f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.9f, KeyframeAnimations.m_253186_(-173.83f, 30.739277f, 155.61293f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.0f, KeyframeAnimations.m_253186_(-173.84451f, 30.705448f, 155.6683f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.1f, KeyframeAnimations.m_253186_(-173.86006f, 30.669048f, 155.72823f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.2f, KeyframeAnimations.m_253186_(-173.87637f, 30.63072f, 155.79169f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.3f, KeyframeAnimations.m_253186_(-173.89314f, 30.591131f, 155.85764f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.4f, KeyframeAnimations.m_253186_(-173.91008f, 30.550972f, 155.92497f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.5f, KeyframeAnimations.m_253186_(-173.9269f, 30.510927f, 155.99254f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.6f, KeyframeAnimations.m_253186_(-173.9433f, 30.471684f, 156.05919f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.7f, KeyframeAnimations.m_253186_(-173.95901f, 30.4339f, 156.12375f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.8f, KeyframeAnimations.m_253186_(-173.9738f, 30.398212f, 156.18509f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.9f, KeyframeAnimations.m_253186_(-173.98741f, 30.36521f, 156.24214f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.0f, KeyframeAnimations.m_253186_(-173.99963f, 30.335438f, 156.29387f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.1f, KeyframeAnimations.m_253186_(-174.0103f, 30.309383f, 156.33934f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.2f, KeyframeAnimations.m_253186_(-174.01924f, 30.287468f, 156.37773f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.3f, KeyframeAnimations.m_253186_(-174.02634f, 30.270046f, 156.40836f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.4f, KeyframeAnimations.m_253186_(-174.03146f, 30.2574f, 156.43065f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.5f, KeyframeAnimations.m_253186_(-174.03458f, 30.249731f, 156.44418f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.6f, KeyframeAnimations.m_253186_(-174.03563f, 30.247162f, 156.44872f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.7f, KeyframeAnimations.m_253186_(-174.03458f, 30.249731f, 156.44418f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.8f, KeyframeAnimations.m_253186_(-174.03146f, 30.2574f, 156.43065f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.9f, KeyframeAnimations.m_253186_(-174.02634f, 30.270046f, 156.40836f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(4.0f, KeyframeAnimations.m_253186_(-174.01924f, 30.287468f, 156.37773f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(4.1f, KeyframeAnimations.m_253186_(-174.0103f, 30.309383f, 156.33934f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(4.2f, KeyframeAnimations.m_253186_(-173.99963f, 30.335438f, 156.29387f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(4.3f, KeyframeAnimations.m_253186_(-173.98741f, 30.36521f, 156.24214f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(4.4f, KeyframeAnimations.m_253186_(-173.9738f, 30.398212f, 156.18509f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(4.5f, KeyframeAnimations.m_253186_(-173.95901f, 30.4339f, 156.12375f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(4.6f, KeyframeAnimations.m_253186_(-173.9433f, 30.471684f, 156.05919f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(4.7f, KeyframeAnimations.m_253186_(-173.9269f, 30.510927f, 155.99254f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(4.8f, KeyframeAnimations.m_253186_(-173.91008f, 30.550972f, 155.92497f),
                                AnimationChannel.Interpolations.f_232229_)));
    }

/**
 * Holds the idle keyframe channels. Each method keeps no state of its own and changes only the
 * builder passed in. Both channels use the same timing: 49 keys, one every 0.1 s from 0.0 to 4.8.
 * The two parts therefore stay in step, and retiming one channel without the other makes them
 * drift apart.
 */
    // Adds the idle rotation channel for the left mantle.
    private static void addIdleMantleLRotation(AnimationDefinition.Builder builder) {
        // y is 0.45 times sin(2 pi t / 4.8); for example, 0.45 times 0.5 gives 0.225 at 0.4. x and
        // z are not plain sines. x reaches its lowest key, -1.331232, at 1.6 and its highest,
        // 0.468266, at 4.0, while z reaches -0.807813 at 1.4 and 0.53961 at 3.8. The negative
        // swings are larger than the positive ones on both axes, so across the cycle the part
        // leans more one way than the other.
        builder.m_232279_("mantle_l", new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(-0.106784F, 0.058737F, -0.087496F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(-0.219124F, 0.116469F, -0.17579F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(-0.335097F, 0.172208F, -0.26337F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(-0.45272F, 0.225F, -0.348739F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(-0.569979F, 0.273943F, -0.430435F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(-0.684869F, 0.318198F, -0.50706F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(-0.795423F, 0.357009F, -0.577305F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, KeyframeAnimations.m_253186_(-0.899749F, 0.389711F, -0.639966F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, KeyframeAnimations.m_253186_(-0.996064F, 0.415746F, -0.693971F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253186_(-1.082719F, 0.434667F, -0.738397F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(-1.15823F, 0.44615F, -0.772483F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, KeyframeAnimations.m_253186_(-1.221307F, 0.45F, -0.795647F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253186_(-1.27087F, 0.44615F, -0.807491F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F, KeyframeAnimations.m_253186_(-1.306071F, 0.434667F, -0.807813F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253186_(-1.326307F, 0.415746F, -0.796608F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F, KeyframeAnimations.m_253186_(-1.331232F, 0.389711F, -0.774067F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7F, KeyframeAnimations.m_253186_(-1.320763F, 0.357009F, -0.740577F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8F, KeyframeAnimations.m_253186_(-1.295078F, 0.318198F, -0.696709F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9F, KeyframeAnimations.m_253186_(-1.254616F, 0.273943F, -0.643215F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253186_(-1.20007F, 0.225F, -0.58101F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1F, KeyframeAnimations.m_253186_(-1.132374F, 0.172208F, -0.511158F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2F, KeyframeAnimations.m_253186_(-1.052685F, 0.116469F, -0.434855F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3F, KeyframeAnimations.m_253186_(-0.962367F, 0.058737F, -0.353405F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4F, KeyframeAnimations.m_253186_(-0.862966F, 0.0F, -0.268204F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5F, KeyframeAnimations.m_253186_(-0.756182F, -0.058737F, -0.180707F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6F, KeyframeAnimations.m_253186_(-0.643842F, -0.116469F, -0.092414F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7F, KeyframeAnimations.m_253186_(-0.527869F, -0.172208F, -0.004833F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8F, KeyframeAnimations.m_253186_(-0.410246F, -0.225F, 0.080535F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.9F, KeyframeAnimations.m_253186_(-0.292987F, -0.273943F, 0.162231F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.0F, KeyframeAnimations.m_253186_(-0.178097F, -0.318198F, 0.238857F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.1F, KeyframeAnimations.m_253186_(-0.067543F, -0.357009F, 0.309101F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.2F, KeyframeAnimations.m_253186_(0.036783F, -0.389711F, 0.371762F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.3F, KeyframeAnimations.m_253186_(0.133098F, -0.415746F, 0.425767F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.4F, KeyframeAnimations.m_253186_(0.219753F, -0.434667F, 0.470193F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.5F, KeyframeAnimations.m_253186_(0.295264F, -0.44615F, 0.50428F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.6F, KeyframeAnimations.m_253186_(0.358341F, -0.45F, 0.527443F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.7F, KeyframeAnimations.m_253186_(0.407904F, -0.44615F, 0.539287F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.8F, KeyframeAnimations.m_253186_(0.443105F, -0.434667F, 0.53961F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.9F, KeyframeAnimations.m_253186_(0.463341F, -0.415746F, 0.528405F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0F, KeyframeAnimations.m_253186_(0.468266F, -0.389711F, 0.505864F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.1F, KeyframeAnimations.m_253186_(0.457797F, -0.357009F, 0.472373F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.2F, KeyframeAnimations.m_253186_(0.432112F, -0.318198F, 0.428505F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.3F, KeyframeAnimations.m_253186_(0.39165F, -0.273943F, 0.375011F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.4F, KeyframeAnimations.m_253186_(0.337104F, -0.225F, 0.312806F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.5F, KeyframeAnimations.m_253186_(0.269408F, -0.172208F, 0.242954F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.6F, KeyframeAnimations.m_253186_(0.189719F, -0.116469F, 0.166651F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.7F, KeyframeAnimations.m_253186_(0.099401F, -0.058737F, 0.085202F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.8F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Mirrors ear_l: x stays 0, and at every key y and z are the negatives of ear_l's. For
     * example, at 0.4 ear_l holds (0, 0.158452, -0.2025) and this channel holds (0, -0.158452,
     * 0.2025). The two ears therefore turn in opposite directions on y and z at every moment.
     */
    private static void addIdleEarRRotation(AnimationDefinition.Builder builder) {
        // The two ear helpers hold separate literal tables, so a change to one ear's curve does
        // not reach the other, and keeping them as exact negatives has to be done by hand. As in
        // ear_l, y here trails z by 0.4, reaching -0.465931 at 1.6 and 0.163893 at 4.0.
        builder.m_232279_("ear_r", new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.0F, -0.037374F, 0.052863F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.0F, -0.076693F, 0.104822F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(0.0F, -0.117284F, 0.154987F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(0.0F, -0.158452F, 0.2025F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(0.0F, -0.199493F, 0.246548F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(0.0F, -0.239704F, 0.286378F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(0.0F, -0.278398F, 0.321308F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, KeyframeAnimations.m_253186_(0.0F, -0.314912F, 0.35074F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, KeyframeAnimations.m_253186_(0.0F, -0.348622F, 0.374171F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253186_(0.0F, -0.378952F, 0.3912F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(0.0F, -0.405381F, 0.401535F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, KeyframeAnimations.m_253186_(0.0F, -0.427458F, 0.405F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253186_(0.0F, -0.444805F, 0.401535F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F, KeyframeAnimations.m_253186_(0.0F, -0.457125F, 0.3912F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253186_(0.0F, -0.464207F, 0.374171F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F, KeyframeAnimations.m_253186_(0.0F, -0.465931F, 0.35074F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7F, KeyframeAnimations.m_253186_(0.0F, -0.462267F, 0.321308F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8F, KeyframeAnimations.m_253186_(0.0F, -0.453277F, 0.286378F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9F, KeyframeAnimations.m_253186_(0.0F, -0.439116F, 0.246548F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253186_(0.0F, -0.420025F, 0.2025F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1F, KeyframeAnimations.m_253186_(0.0F, -0.396331F, 0.154987F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2F, KeyframeAnimations.m_253186_(0.0F, -0.36844F, 0.104822F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3F, KeyframeAnimations.m_253186_(0.0F, -0.336829F, 0.052863F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4F, KeyframeAnimations.m_253186_(0.0F, -0.302038F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5F, KeyframeAnimations.m_253186_(0.0F, -0.264664F, -0.052863F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6F, KeyframeAnimations.m_253186_(0.0F, -0.225345F, -0.104822F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7F, KeyframeAnimations.m_253186_(0.0F, -0.184754F, -0.154987F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8F, KeyframeAnimations.m_253186_(0.0F, -0.143586F, -0.2025F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.9F, KeyframeAnimations.m_253186_(0.0F, -0.102545F, -0.246548F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.0F, KeyframeAnimations.m_253186_(0.0F, -0.062334F, -0.286378F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.1F, KeyframeAnimations.m_253186_(0.0F, -0.02364F, -0.321308F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.2F, KeyframeAnimations.m_253186_(0.0F, 0.012874F, -0.35074F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.3F, KeyframeAnimations.m_253186_(0.0F, 0.046584F, -0.374171F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.4F, KeyframeAnimations.m_253186_(0.0F, 0.076913F, -0.3912F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.5F, KeyframeAnimations.m_253186_(0.0F, 0.103343F, -0.401535F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.6F, KeyframeAnimations.m_253186_(0.0F, 0.125419F, -0.405F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.7F, KeyframeAnimations.m_253186_(0.0F, 0.142766F, -0.401535F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.8F, KeyframeAnimations.m_253186_(0.0F, 0.155087F, -0.3912F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.9F, KeyframeAnimations.m_253186_(0.0F, 0.162169F, -0.374171F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0F, KeyframeAnimations.m_253186_(0.0F, 0.163893F, -0.35074F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.1F, KeyframeAnimations.m_253186_(0.0F, 0.160229F, -0.321308F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.2F, KeyframeAnimations.m_253186_(0.0F, 0.151239F, -0.286378F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.3F, KeyframeAnimations.m_253186_(0.0F, 0.137078F, -0.246548F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.4F, KeyframeAnimations.m_253186_(0.0F, 0.117987F, -0.2025F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.5F, KeyframeAnimations.m_253186_(0.0F, 0.094293F, -0.154987F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.6F, KeyframeAnimations.m_253186_(0.0F, 0.066402F, -0.104822F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.7F, KeyframeAnimations.m_253186_(0.0F, 0.03479F, -0.052863F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.8F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

// Idle keyframe builders for the right arm and right forearm rotations of the female model.
    private static void addIdleArmRRotation(AnimationDefinition.Builder builder) {
        // x matches arm_l at every key, and y and z are arm_l's values with the sign flipped; at
        // 0.0 this holds (-173.91008, -30.550972, -155.92497) against arm_l's (-173.91008,
        // 30.550972, 155.92497). The swing is as small as arm_l's: z moves between -155.41504 at
        // 1.2 and -156.44872 at 3.6.
        builder.m_232279_("arm_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0f, KeyframeAnimations.m_253186_(-173.91008f, -30.550972f, -155.92497f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.1f, KeyframeAnimations.m_253186_(-173.89314f, -30.591131f, -155.85764f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.2f, KeyframeAnimations.m_253186_(-173.87637f, -30.63072f, -155.79169f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.3f, KeyframeAnimations.m_253186_(-173.86006f, -30.669048f, -155.72823f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.4f, KeyframeAnimations.m_253186_(-173.84451f, -30.705448f, -155.6683f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.5f, KeyframeAnimations.m_253186_(-173.83f, -30.739277f, -155.61293f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.6f, KeyframeAnimations.m_253186_(-173.8168f, -30.769938f, -155.56299f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.7f, KeyframeAnimations.m_253186_(-173.80518f, -30.79688f, -155.5193f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.8f, KeyframeAnimations.m_253186_(-173.79533f, -30.819624f, -155.48257f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.9f, KeyframeAnimations.m_253186_(-173.78748f, -30.837755f, -155.45338f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.0f, KeyframeAnimations.m_253186_(-173.78174f, -30.850946f, -155.43219f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.1f, KeyframeAnimations.m_253186_(-173.77826f, -30.85896f, -155.41934f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.2f, KeyframeAnimations.m_253186_(-173.77708f, -30.861647f, -155.41504f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.3f, KeyframeAnimations.m_253186_(-173.77826f, -30.85896f, -155.41934f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.4f, KeyframeAnimations.m_253186_(-173.78174f, -30.850946f, -155.43219f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.5f, KeyframeAnimations.m_253186_(-173.78748f, -30.837755f, -155.45338f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.6f, KeyframeAnimations.m_253186_(-173.79533f, -30.819624f, -155.48257f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.7f, KeyframeAnimations.m_253186_(-173.80518f, -30.79688f, -155.5193f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.8f, KeyframeAnimations.m_253186_(-173.8168f, -30.769938f, -155.56299f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.9f, KeyframeAnimations.m_253186_(-173.83f, -30.739277f, -155.61293f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.0f, KeyframeAnimations.m_253186_(-173.84451f, -30.705448f, -155.6683f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.1f, KeyframeAnimations.m_253186_(-173.86006f, -30.669048f, -155.72823f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.2f, KeyframeAnimations.m_253186_(-173.87637f, -30.63072f, -155.79169f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.3f, KeyframeAnimations.m_253186_(-173.89314f, -30.591131f, -155.85764f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.4f, KeyframeAnimations.m_253186_(-173.91008f, -30.550972f, -155.92497f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.5f, KeyframeAnimations.m_253186_(-173.9269f, -30.510927f, -155.99254f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.6f, KeyframeAnimations.m_253186_(-173.9433f, -30.471684f, -156.05919f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.7f, KeyframeAnimations.m_253186_(-173.95901f, -30.4339f, -156.12375f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.8f, KeyframeAnimations.m_253186_(-173.9738f, -30.398212f, -156.18509f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.9f, KeyframeAnimations.m_253186_(-173.98741f, -30.36521f, -156.24214f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.0f, KeyframeAnimations.m_253186_(-173.99963f, -30.335438f, -156.29387f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.1f, KeyframeAnimations.m_253186_(-174.0103f, -30.309383f, -156.33934f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.2f, KeyframeAnimations.m_253186_(-174.01924f, -30.287468f, -156.37773f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.3f, KeyframeAnimations.m_253186_(-174.02634f, -30.270046f, -156.40836f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.4f, KeyframeAnimations.m_253186_(-174.03146f, -30.2574f, -156.43065f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.5f, KeyframeAnimations.m_253186_(-174.03458f, -30.249731f, -156.44418f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.6f, KeyframeAnimations.m_253186_(-174.03563f, -30.247162f, -156.44872f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.7f, KeyframeAnimations.m_253186_(-174.03458f, -30.249731f, -156.44418f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.8f, KeyframeAnimations.m_253186_(-174.03146f, -30.2574f, -156.43065f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.9f, KeyframeAnimations.m_253186_(-174.02634f, -30.270046f, -156.40836f), AnimationChannel.Interpolations.f_232229_), new Keyframe(4.0f, KeyframeAnimations.m_253186_(-174.01924f, -30.287468f, -156.37773f), AnimationChannel.Interpolations.f_232229_), new Keyframe(4.1f, KeyframeAnimations.m_253186_(-174.0103f, -30.309383f, -156.33934f), AnimationChannel.Interpolations.f_232229_), new Keyframe(4.2f, KeyframeAnimations.m_253186_(-173.99963f, -30.335438f, -156.29387f), AnimationChannel.Interpolations.f_232229_), new Keyframe(4.3f, KeyframeAnimations.m_253186_(-173.98741f, -30.36521f, -156.24214f), AnimationChannel.Interpolations.f_232229_), new Keyframe(4.4f, KeyframeAnimations.m_253186_(-173.9738f, -30.398212f, -156.18509f), AnimationChannel.Interpolations.f_232229_), new Keyframe(4.5f, KeyframeAnimations.m_253186_(-173.95901f, -30.4339f, -156.12375f), AnimationChannel.Interpolations.f_232229_), new Keyframe(4.6f, KeyframeAnimations.m_253186_(-173.9433f, -30.471684f, -156.05919f), AnimationChannel.Interpolations.f_232229_), new Keyframe(4.7f, KeyframeAnimations.m_253186_(-173.9269f, -30.510927f, -155.99254f), AnimationChannel.Interpolations.f_232229_), new Keyframe(4.8f, KeyframeAnimations.m_253186_(-173.91008f, -30.550972f, -155.92497f), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * All three axes are positive and vary little around (0.82, 1.76, 77). z runs from 78.028366
     * at 1.2 down to 75.8536 at 3.6, a range of about 2.17 and the largest of the three. The keys
     * at 0.0, 2.4 and 4.8 are identical, so the part starts, passes the middle and ends on the
     * same pose.
     */
    private static void addIdleForearmRRotation(AnimationDefinition.Builder builder) {
        // Within each half the keys mirror about the extreme; for example, 1.1 and 1.3 both hold
        // 78.01928 on z. forearm_l is built from these numbers with y and z negated, so an edit
        // here leaves forearm_l unchanged until the same edit is made there.
        builder.m_232279_("forearm_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.818219f, 1.756243f, 76.95397f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.1f, KeyframeAnimations.m_253186_(0.822319f, 1.758062f, 77.095665f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.2f, KeyframeAnimations.m_253186_(0.82634f, 1.759834f, 77.2345f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.3f, KeyframeAnimations.m_253186_(0.830216f, 1.76153f, 77.36814f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.4f, KeyframeAnimations.m_253186_(0.833879f, 1.763124f, 77.494354f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.5f, KeyframeAnimations.m_253186_(0.83727f, 1.764591f, 77.61105f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.6f, KeyframeAnimations.m_253186_(0.84033f, 1.765908f, 77.71632f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.7f, KeyframeAnimations.m_253186_(0.843011f, 1.767056f, 77.808426f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.8f, KeyframeAnimations.m_253186_(0.845266f, 1.768018f, 77.885895f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.9f, KeyframeAnimations.m_253186_(0.84706f, 1.76878f, 77.94747f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.0f, KeyframeAnimations.m_253186_(0.848363f, 1.769332f, 77.99217f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.1f, KeyframeAnimations.m_253186_(0.849153f, 1.769667f, 78.01928f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.2f, KeyframeAnimations.m_253186_(0.849418f, 1.769779f, 78.028366f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.3f, KeyframeAnimations.m_253186_(0.849153f, 1.769667f, 78.01928f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.4f, KeyframeAnimations.m_253186_(0.848363f, 1.769332f, 77.99217f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.5f, KeyframeAnimations.m_253186_(0.84706f, 1.76878f, 77.94747f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.6f, KeyframeAnimations.m_253186_(0.845266f, 1.768018f, 77.885895f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.7f, KeyframeAnimations.m_253186_(0.843011f, 1.767056f, 77.808426f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.8f, KeyframeAnimations.m_253186_(0.84033f, 1.765908f, 77.71632f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.9f, KeyframeAnimations.m_253186_(0.83727f, 1.764591f, 77.61105f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.0f, KeyframeAnimations.m_253186_(0.833879f, 1.763124f, 77.494354f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.1f, KeyframeAnimations.m_253186_(0.830216f, 1.76153f, 77.36814f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.2f, KeyframeAnimations.m_253186_(0.82634f, 1.759834f, 77.2345f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.3f, KeyframeAnimations.m_253186_(0.822319f, 1.758062f, 77.095665f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.4f, KeyframeAnimations.m_253186_(0.818219f, 1.756243f, 76.95397f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.5f, KeyframeAnimations.m_253186_(0.81411f, 1.754409f, 76.81184f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.6f, KeyframeAnimations.m_253186_(0.810064f, 1.75259f, 76.67171f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.7f, KeyframeAnimations.m_253186_(0.80615f, 1.75082f, 76.536f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.8f, KeyframeAnimations.m_253186_(0.802437f, 1.74913f, 76.4071f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.9f, KeyframeAnimations.m_253186_(0.798988f, 1.747551f, 76.28726f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.0f, KeyframeAnimations.m_253186_(0.795864f, 1.746113f, 76.17864f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.1f, KeyframeAnimations.m_253186_(0.793121f, 1.744845f, 76.08317f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.2f, KeyframeAnimations.m_253186_(0.790807f, 1.743771f, 76.00256f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.3f, KeyframeAnimations.m_253186_(0.788962f, 1.742912f, 75.9383f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.4f, KeyframeAnimations.m_253186_(0.787621f, 1.742286f, 75.89153f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.5f, KeyframeAnimations.m_253186_(0.786807f, 1.741905f, 75.86313f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.6f, KeyframeAnimations.m_253186_(0.786534f, 1.741777f, 75.8536f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.7f, KeyframeAnimations.m_253186_(0.786807f, 1.741905f, 75.86313f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.8f, KeyframeAnimations.m_253186_(0.787621f, 1.742286f, 75.89153f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.9f, KeyframeAnimations.m_253186_(0.788962f, 1.742912f, 75.9383f), AnimationChannel.Interpolations.f_232229_), new Keyframe(4.0f, KeyframeAnimations.m_253186_(0.790807f, 1.743771f, 76.00256f), AnimationChannel.Interpolations.f_232229_), new Keyframe(4.1f, KeyframeAnimations.m_253186_(0.793121f, 1.744845f, 76.08317f), AnimationChannel.Interpolations.f_232229_), new Keyframe(4.2f, KeyframeAnimations.m_253186_(0.795864f, 1.746113f, 76.17864f), AnimationChannel.Interpolations.f_232229_), new Keyframe(4.3f, KeyframeAnimations.m_253186_(0.798988f, 1.747551f, 76.28726f), AnimationChannel.Interpolations.f_232229_), new Keyframe(4.4f, KeyframeAnimations.m_253186_(0.802437f, 1.74913f, 76.4071f), AnimationChannel.Interpolations.f_232229_), new Keyframe(4.5f, KeyframeAnimations.m_253186_(0.80615f, 1.75082f, 76.536f), AnimationChannel.Interpolations.f_232229_), new Keyframe(4.6f, KeyframeAnimations.m_253186_(0.810064f, 1.75259f, 76.67171f), AnimationChannel.Interpolations.f_232229_), new Keyframe(4.7f, KeyframeAnimations.m_253186_(0.81411f, 1.754409f, 76.81184f), AnimationChannel.Interpolations.f_232229_), new Keyframe(4.8f, KeyframeAnimations.m_253186_(0.818219f, 1.756243f, 76.95397f), AnimationChannel.Interpolations.f_232229_)}));
    }

	/**
	 * Holds a pose far from zero with a small drift. x moves between -161.0916 at 1.2 and
	 * -161.38573 at 3.6, y between 21.943733 and 22.354702, and z stays between 144.99945 and
	 * 145.08672. The keys at 0.0, 2.4 and 4.8 are identical. hand_l reuses these numbers with y
	 * and z negated, so edits here have to be copied there.
	 */
	private static void addIdleHandRRotation(AnimationDefinition.Builder builder) {
		// 初始基准: X=-161.2° Y=22.2° Z=145.0°
		builder.m_232279_("hand_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
			new Keyframe(0.0F, KeyframeAnimations.m_253186_(-161.24033f, 22.154179f, 145.0373f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.1F, KeyframeAnimations.m_253186_(-161.2211f, 22.127275f, 145.03171f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.2F, KeyframeAnimations.m_253186_(-161.20215f, 22.100668f, 145.02641f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.3F, KeyframeAnimations.m_253186_(-161.18379f, 22.074823f, 145.02148f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.4F, KeyframeAnimations.m_253186_(-161.16637f, 22.050203f, 145.01697f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.5F, KeyframeAnimations.m_253186_(-161.15018f, 22.027256f, 145.01292f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.6F, KeyframeAnimations.m_253186_(-161.1355f, 22.006405f, 145.00937f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.7F, KeyframeAnimations.m_253186_(-161.12259f, 21.98804f, 145.00635f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.8F, KeyframeAnimations.m_253186_(-161.11171f, 21.972507f, 145.00388f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.9F, KeyframeAnimations.m_253186_(-161.10303f, 21.960106f, 145.00194f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.0F, KeyframeAnimations.m_253186_(-161.09671f, 21.951069f, 145.00055f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.1F, KeyframeAnimations.m_253186_(-161.09288f, 21.945578f, 144.99973f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.2F, KeyframeAnimations.m_253186_(-161.0916f, 21.943733f, 144.99945f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.3F, KeyframeAnimations.m_253186_(-161.09288f, 21.945578f, 144.99973f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.4F, KeyframeAnimations.m_253186_(-161.09671f, 21.951069f, 145.00055f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.5F, KeyframeAnimations.m_253186_(-161.10303f, 21.960106f, 145.00194f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.6F, KeyframeAnimations.m_253186_(-161.11171f, 21.972507f, 145.00388f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.7F, KeyframeAnimations.m_253186_(-161.12259f, 21.98804f, 145.00635f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.8F, KeyframeAnimations.m_253186_(-161.1355f, 22.006405f, 145.00937f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.9F, KeyframeAnimations.m_253186_(-161.15018f, 22.027256f, 145.01292f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.0F, KeyframeAnimations.m_253186_(-161.16637f, 22.050203f, 145.01697f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.1F, KeyframeAnimations.m_253186_(-161.18379f, 22.074823f, 145.02148f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.2F, KeyframeAnimations.m_253186_(-161.20215f, 22.100668f, 145.02641f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.3F, KeyframeAnimations.m_253186_(-161.2211f, 22.127275f, 145.03171f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.4F, KeyframeAnimations.m_253186_(-161.24033f, 22.154179f, 145.0373f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.5F, KeyframeAnimations.m_253186_(-161.25949f, 22.180914f, 145.04308f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.6F, KeyframeAnimations.m_253186_(-161.27829f, 22.207026f, 145.04895f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.7F, KeyframeAnimations.m_253186_(-161.29637f, 22.232082f, 145.05481f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.8F, KeyframeAnimations.m_253186_(-161.31345f, 22.255674f, 145.06052f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.9F, KeyframeAnimations.m_253186_(-161.32924f, 22.277426f, 145.06596f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(3.0F, KeyframeAnimations.m_253186_(-161.34349f, 22.296991f, 145.071f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(3.1F, KeyframeAnimations.m_253186_(-161.35596f, 22.314074f, 145.07552f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(3.2F, KeyframeAnimations.m_253186_(-161.36644f, 22.32841f, 145.07939f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(3.3F, KeyframeAnimations.m_253186_(-161.37477f, 22.339785f, 145.08253f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(3.4F, KeyframeAnimations.m_253186_(-161.38083f, 22.348032f, 145.08484f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(3.5F, KeyframeAnimations.m_253186_(-161.38449f, 22.353027f, 145.08624f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(3.6F, KeyframeAnimations.m_253186_(-161.38573f, 22.354702f, 145.08672f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(3.7F, KeyframeAnimations.m_253186_(-161.38449f, 22.353027f, 145.08624f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(3.8F, KeyframeAnimations.m_253186_(-161.38083f, 22.348032f, 145.08484f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(3.9F, KeyframeAnimations.m_253186_(-161.37477f, 22.339785f, 145.08253f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(4.0F, KeyframeAnimations.m_253186_(-161.36644f, 22.32841f, 145.07939f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(4.1F, KeyframeAnimations.m_253186_(-161.35596f, 22.314074f, 145.07552f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(4.2F, KeyframeAnimations.m_253186_(-161.34349f, 22.296991f, 145.071f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(4.3F, KeyframeAnimations.m_253186_(-161.32924f, 22.277426f, 145.06596f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(4.4F, KeyframeAnimations.m_253186_(-161.31345f, 22.255674f, 145.06052f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(4.5F, KeyframeAnimations.m_253186_(-161.29637f, 22.232082f, 145.05481f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(4.6F, KeyframeAnimations.m_253186_(-161.27829f, 22.207026f, 145.04895f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(4.7F, KeyframeAnimations.m_253186_(-161.25949f, 22.180914f, 145.04308f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(4.8F, KeyframeAnimations.m_253186_(-161.24033f, 22.154179f, 145.0373f), AnimationChannel.Interpolations.f_232229_)
		));
	}

	/**
	 * Same x as mantle_l at every key, with y and z negated. At 0.4, mantle_l holds (-0.45272,
	 * 0.225, -0.348739) and this channel holds (-0.45272, -0.225, 0.348739). The lopsided x range,
	 * -1.331232 to 0.468266, therefore applies to both mantles at once, while their y and z lean
	 * opposite ways.
	 */
	private static void addIdleMantleRRotation(AnimationDefinition.Builder builder) {
		// 初始基准: X=0.0° Y=0.0° Z=0.0°
		builder.m_232279_("mantle_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
			new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.1F, KeyframeAnimations.m_253186_(-0.106784f, -0.058737f, 0.087496f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.2F, KeyframeAnimations.m_253186_(-0.219124f, -0.116469f, 0.17579f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.3F, KeyframeAnimations.m_253186_(-0.335097f, -0.172208f, 0.26337f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.4F, KeyframeAnimations.m_253186_(-0.45272f, -0.225f, 0.348739f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.5F, KeyframeAnimations.m_253186_(-0.569979f, -0.273943f, 0.430435f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.6F, KeyframeAnimations.m_253186_(-0.684869f, -0.318198f, 0.50706f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.7F, KeyframeAnimations.m_253186_(-0.795423f, -0.357009f, 0.577305f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.8F, KeyframeAnimations.m_253186_(-0.899749f, -0.389711f, 0.639966f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(0.9F, KeyframeAnimations.m_253186_(-0.996064f, -0.415746f, 0.693971f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.0F, KeyframeAnimations.m_253186_(-1.082719f, -0.434667f, 0.738397f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.1F, KeyframeAnimations.m_253186_(-1.15823f, -0.44615f, 0.772483f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.2F, KeyframeAnimations.m_253186_(-1.221307f, -0.45f, 0.795647f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.3F, KeyframeAnimations.m_253186_(-1.27087f, -0.44615f, 0.807491f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.4F, KeyframeAnimations.m_253186_(-1.306071f, -0.434667f, 0.807813f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.5F, KeyframeAnimations.m_253186_(-1.326307f, -0.415746f, 0.796608f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.6F, KeyframeAnimations.m_253186_(-1.331232f, -0.389711f, 0.774067f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.7F, KeyframeAnimations.m_253186_(-1.320763f, -0.357009f, 0.740577f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.8F, KeyframeAnimations.m_253186_(-1.295078f, -0.318198f, 0.696709f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(1.9F, KeyframeAnimations.m_253186_(-1.254616f, -0.273943f, 0.643215f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.0F, KeyframeAnimations.m_253186_(-1.20007f, -0.225f, 0.58101f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.1F, KeyframeAnimations.m_253186_(-1.132374f, -0.172208f, 0.511158f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.2F, KeyframeAnimations.m_253186_(-1.052685f, -0.116469f, 0.434855f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.3F, KeyframeAnimations.m_253186_(-0.962367f, -0.058737f, 0.353405f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.4F, KeyframeAnimations.m_253186_(-0.862966f, 0.0f, 0.268204f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.5F, KeyframeAnimations.m_253186_(-0.756182f, 0.058737f, 0.180707f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.6F, KeyframeAnimations.m_253186_(-0.643842f, 0.116469f, 0.092414f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.7F, KeyframeAnimations.m_253186_(-0.527869f, 0.172208f, 0.004833f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.8F, KeyframeAnimations.m_253186_(-0.410246f, 0.225f, -0.080535f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(2.9F, KeyframeAnimations.m_253186_(-0.292987f, 0.273943f, -0.162231f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(3.0F, KeyframeAnimations.m_253186_(-0.178097f, 0.318198f, -0.238857f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(3.1F, KeyframeAnimations.m_253186_(-0.067543f, 0.357009f, -0.309101f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(3.2F, KeyframeAnimations.m_253186_(0.036783f, 0.389711f, -0.371762f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(3.3F, KeyframeAnimations.m_253186_(0.133098f, 0.415746f, -0.425767f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(3.4F, KeyframeAnimations.m_253186_(0.219753f, 0.434667f, -0.470193f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(3.5F, KeyframeAnimations.m_253186_(0.295264f, 0.44615f, -0.50428f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(3.6F, KeyframeAnimations.m_253186_(0.358341f, 0.45f, -0.527443f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(3.7F, KeyframeAnimations.m_253186_(0.407904f, 0.44615f, -0.539287f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(3.8F, KeyframeAnimations.m_253186_(0.443105f, 0.434667f, -0.53961f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(3.9F, KeyframeAnimations.m_253186_(0.463341f, 0.415746f, -0.528405f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(4.0F, KeyframeAnimations.m_253186_(0.468266f, 0.389711f, -0.505864f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(4.1F, KeyframeAnimations.m_253186_(0.457797f, 0.357009f, -0.472373f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(4.2F, KeyframeAnimations.m_253186_(0.432112f, 0.318198f, -0.428505f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(4.3F, KeyframeAnimations.m_253186_(0.39165f, 0.273943f, -0.375011f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(4.4F, KeyframeAnimations.m_253186_(0.337104f, 0.225f, -0.312806f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(4.5F, KeyframeAnimations.m_253186_(0.269408f, 0.172208f, -0.242954f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(4.6F, KeyframeAnimations.m_253186_(0.189719f, 0.116469f, -0.166651f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(4.7F, KeyframeAnimations.m_253186_(0.099401f, 0.058737f, -0.085202f), AnimationChannel.Interpolations.f_232229_),
			new Keyframe(4.8F, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)
		));
	}

/**
 * Builds idle animations for the female Jiaoren model.
 * Includes the left and right sash rotation channels.
 */
    private static void addIdleSashLRotation(AnimationDefinition.Builder b) {
        // y and z are not single sines. y tops out at 0.757453 at 1.4 and bottoms out at -0.411694
        // at 3.8, while z bottoms out at -0.875317 at 1.5 and tops out at 0.38465 at 3.9. x is
        // lopsided: it falls from 0 to -2.407312 at 1.9, rises only to 0.292329 at 4.3, and
        // returns to 0 at 4.8, where all three axes close the loop.
        b.m_232279_("sash_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(-0.118581F, 0.074426F, -0.077839F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(-0.253227F, 0.150537F, -0.158544F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(-0.401635F, 0.227031F, -0.240734F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(-0.561264F, 0.302597F, -0.323003F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(-0.729383F, 0.375945F, -0.403942F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(-0.903117F, 0.445817F, -0.482168F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(-1.079492F, 0.51102F, -0.556342F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(-1.255491F, 0.570437F, -0.625194F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(-1.428102F, 0.623052F, -0.687547F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(-1.594372F, 0.667964F, -0.742333F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(-1.751455F, 0.704405F, -0.788615F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(-1.896665F, 0.731751F, -0.825602F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253186_(-2.027516F, 0.749535F, -0.85266F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4F, KeyframeAnimations.m_253186_(-2.14177F, 0.757453F, -0.869327F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5F, KeyframeAnimations.m_253186_(-2.237471F, 0.755368F, -0.875317F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6F, KeyframeAnimations.m_253186_(-2.312983F, 0.743316F, -0.870528F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7F, KeyframeAnimations.m_253186_(-2.367012F, 0.721504F, -0.855041F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8F, KeyframeAnimations.m_253186_(-2.398636F, 0.690306F, -0.829122F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9F, KeyframeAnimations.m_253186_(-2.407312F, 0.650253F, -0.793215F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0F, KeyframeAnimations.m_253186_(-2.392892F, 0.602033F, -0.747933F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1F, KeyframeAnimations.m_253186_(-2.355624F, 0.54647F, -0.694051F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2F, KeyframeAnimations.m_253186_(-2.296144F, 0.484515F, -0.632492F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3F, KeyframeAnimations.m_253186_(-2.21547F, 0.417227F, -0.564308F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4F, KeyframeAnimations.m_253186_(-2.114983F, 0.345759F, -0.490667F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.5F, KeyframeAnimations.m_253186_(-1.996402F, 0.271332F, -0.412828F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.6F, KeyframeAnimations.m_253186_(-1.861755F, 0.195221F, -0.332123F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.7F, KeyframeAnimations.m_253186_(-1.713348F, 0.118728F, -0.249933F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8F, KeyframeAnimations.m_253186_(-1.553719F, 0.043161F, -0.167664F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.9F, KeyframeAnimations.m_253186_(-1.385599F, -0.030186F, -0.086725F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.0F, KeyframeAnimations.m_253186_(-1.211865F, -0.100059F, -0.008499F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.1F, KeyframeAnimations.m_253186_(-1.03549F, -0.165261F, 0.065675F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.2F, KeyframeAnimations.m_253186_(-0.859491F, -0.224678F, 0.134527F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.3F, KeyframeAnimations.m_253186_(-0.686881F, -0.277293F, 0.196879F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.4F, KeyframeAnimations.m_253186_(-0.520611F, -0.322205F, 0.251666F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.5F, KeyframeAnimations.m_253186_(-0.363527F, -0.358646F, 0.297948F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.6F, KeyframeAnimations.m_253186_(-0.218318F, -0.385993F, 0.334935F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.7F, KeyframeAnimations.m_253186_(-0.087467F, -0.403777F, 0.361993F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.8F, KeyframeAnimations.m_253186_(0.026787F, -0.411694F, 0.37866F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.9F, KeyframeAnimations.m_253186_(0.122488F, -0.409609F, 0.38465F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.0F, KeyframeAnimations.m_253186_(0.198F, -0.397558F, 0.37986F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.1F, KeyframeAnimations.m_253186_(0.25203F, -0.375746F, 0.364374F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.2F, KeyframeAnimations.m_253186_(0.283653F, -0.344547F, 0.338455F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.3F, KeyframeAnimations.m_253186_(0.292329F, -0.304495F, 0.302548F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.4F, KeyframeAnimations.m_253186_(0.27791F, -0.256274F, 0.257266F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.5F, KeyframeAnimations.m_253186_(0.240641F, -0.200711F, 0.203384F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.6F, KeyframeAnimations.m_253186_(0.181161F, -0.138756F, 0.141825F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.7F, KeyframeAnimations.m_253186_(0.100487F, -0.071468F, 0.073641F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.8F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Mirrors sash_l: x matches at each key while y and z carry the opposite sign. At 1.0, sash_l
     * holds (-1.594372, 0.667964, -0.742333) and this channel holds (-1.594372, -0.667964,
     * 0.742333).
     */
    private static void addIdleSashRRotation(AnimationDefinition.Builder b) {
        // Both sashes share x, so they move together on that axis while y and z turn opposite
        // ways. Editing x in only one of the two helpers breaks that match, and nothing in the
        // code checks that they stay paired.
        b.m_232279_("sash_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(-0.118581F, -0.074426F, 0.077839F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(-0.253227F, -0.150537F, 0.158544F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(-0.401635F, -0.227031F, 0.240734F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(-0.561264F, -0.302597F, 0.323003F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(-0.729383F, -0.375945F, 0.403942F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(-0.903117F, -0.445817F, 0.482168F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(-1.079492F, -0.51102F, 0.556342F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(-1.255491F, -0.570437F, 0.625194F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(-1.428102F, -0.623052F, 0.687547F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(-1.594372F, -0.667964F, 0.742333F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(-1.751455F, -0.704405F, 0.788615F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(-1.896665F, -0.731751F, 0.825602F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253186_(-2.027516F, -0.749535F, 0.85266F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4F, KeyframeAnimations.m_253186_(-2.14177F, -0.757453F, 0.869327F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5F, KeyframeAnimations.m_253186_(-2.237471F, -0.755368F, 0.875317F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6F, KeyframeAnimations.m_253186_(-2.312983F, -0.743316F, 0.870528F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7F, KeyframeAnimations.m_253186_(-2.367012F, -0.721504F, 0.855041F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8F, KeyframeAnimations.m_253186_(-2.398636F, -0.690306F, 0.829122F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9F, KeyframeAnimations.m_253186_(-2.407312F, -0.650253F, 0.793215F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0F, KeyframeAnimations.m_253186_(-2.392892F, -0.602033F, 0.747933F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1F, KeyframeAnimations.m_253186_(-2.355624F, -0.54647F, 0.694051F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2F, KeyframeAnimations.m_253186_(-2.296144F, -0.484515F, 0.632492F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3F, KeyframeAnimations.m_253186_(-2.21547F, -0.417227F, 0.564308F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4F, KeyframeAnimations.m_253186_(-2.114983F, -0.345759F, 0.490667F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.5F, KeyframeAnimations.m_253186_(-1.996402F, -0.271332F, 0.412828F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.6F, KeyframeAnimations.m_253186_(-1.861755F, -0.195221F, 0.332123F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.7F, KeyframeAnimations.m_253186_(-1.713348F, -0.118728F, 0.249933F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8F, KeyframeAnimations.m_253186_(-1.553719F, -0.043161F, 0.167664F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.9F, KeyframeAnimations.m_253186_(-1.385599F, 0.030186F, 0.086725F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.0F, KeyframeAnimations.m_253186_(-1.211865F, 0.100059F, 0.008499F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.1F, KeyframeAnimations.m_253186_(-1.03549F, 0.165261F, -0.065675F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.2F, KeyframeAnimations.m_253186_(-0.859491F, 0.224678F, -0.134527F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.3F, KeyframeAnimations.m_253186_(-0.686881F, 0.277293F, -0.196879F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.4F, KeyframeAnimations.m_253186_(-0.520611F, 0.322205F, -0.251666F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.5F, KeyframeAnimations.m_253186_(-0.363527F, 0.358646F, -0.297948F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.6F, KeyframeAnimations.m_253186_(-0.218318F, 0.385993F, -0.334935F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.7F, KeyframeAnimations.m_253186_(-0.087467F, 0.403777F, -0.361993F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.8F, KeyframeAnimations.m_253186_(0.026787F, 0.411694F, -0.37866F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.9F, KeyframeAnimations.m_253186_(0.122488F, 0.409609F, -0.38465F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.0F, KeyframeAnimations.m_253186_(0.198F, 0.397558F, -0.37986F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.1F, KeyframeAnimations.m_253186_(0.25203F, 0.375746F, -0.364374F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.2F, KeyframeAnimations.m_253186_(0.283653F, 0.344547F, -0.338455F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.3F, KeyframeAnimations.m_253186_(0.292329F, 0.304495F, -0.302548F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.4F, KeyframeAnimations.m_253186_(0.27791F, 0.256274F, -0.257266F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.5F, KeyframeAnimations.m_253186_(0.240641F, 0.200711F, -0.203384F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.6F, KeyframeAnimations.m_253186_(0.181161F, 0.138756F, -0.141825F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.7F, KeyframeAnimations.m_253186_(0.100487F, 0.071468F, -0.073641F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.8F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

/**
 * Holds keyframe data for the idle motion of two tail bones. Each method appends one channel,
 * named "tail_1" or "tail_2", to the builder it is passed, and the class keeps no state of its
 * own. Both channels use the same 0 to 4.8 timeline, the same 0.1 spacing and the same sideways
 * components. The second bone follows the first with a wider swing, so changing the timing of one
 * channel without the other puts the two bones out of step.
 */
    // Adds the rotation keyframe channel for the first tail bone to an idle animation builder.
    private static void addIdleTail1Rotation(AnimationDefinition.Builder builder) {
        // y is -0.4 times and z is 0.3 times sin(2 pi t / 4.8); for example, -0.4 times 0.130526
        // gives -0.05221 at 0.1. x starts at 0.31702, is exactly -0.31702 at 2.4, and returns to
        // 0.31702 at 4.8. Every second-half key is the key from 2.4 earlier with all signs
        // flipped: 0.1 holds 0.232847 and 2.5 holds -0.232847. x peaks at -0.698995 at 1.6 and
        // 0.698995 at 4.0.
        builder.m_232279_("tail_1", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0F, KeyframeAnimations.m_253186_(0.317020f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.232847f, -0.052210f, 0.039158f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.144690f, -0.103528f, 0.077646f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(0.054057f, -0.153073f, 0.114805f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(-0.037501f, -0.200000f, 0.150000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(-0.128417f, -0.243505f, 0.182628f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(-0.217137f, -0.282843f, 0.212132f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(-0.302140f, -0.317341f, 0.238006f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, KeyframeAnimations.m_253186_(-0.381974f, -0.346410f, 0.259808f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, KeyframeAnimations.m_253186_(-0.455273f, -0.369552f, 0.277164f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1F, KeyframeAnimations.m_253186_(-0.520781f, -0.386370f, 0.289778f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(-0.577379f, -0.396578f, 0.297433f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, KeyframeAnimations.m_253186_(-0.624098f, -0.400000f, 0.300000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253186_(-0.660138f, -0.396578f, 0.297433f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F, KeyframeAnimations.m_253186_(-0.684883f, -0.386370f, 0.289778f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253186_(-0.697910f, -0.369552f, 0.277164f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F, KeyframeAnimations.m_253186_(-0.698995f, -0.346410f, 0.259808f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7F, KeyframeAnimations.m_253186_(-0.688120f, -0.317341f, 0.238006f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8F, KeyframeAnimations.m_253186_(-0.665471f, -0.282843f, 0.212132f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9F, KeyframeAnimations.m_253186_(-0.631436f, -0.243505f, 0.182628f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2F, KeyframeAnimations.m_253186_(-0.586597f, -0.200000f, 0.150000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1F, KeyframeAnimations.m_253186_(-0.531721f, -0.153073f, 0.114805f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2F, KeyframeAnimations.m_253186_(-0.467747f, -0.103528f, 0.077646f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3F, KeyframeAnimations.m_253186_(-0.395769f, -0.052210f, 0.039158f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4F, KeyframeAnimations.m_253186_(-0.317020f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5F, KeyframeAnimations.m_253186_(-0.232847f, 0.052210f, -0.039158f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6F, KeyframeAnimations.m_253186_(-0.144690f, 0.103528f, -0.077646f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7F, KeyframeAnimations.m_253186_(-0.054057f, 0.153073f, -0.114805f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8F, KeyframeAnimations.m_253186_(0.037501f, 0.200000f, -0.150000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.9F, KeyframeAnimations.m_253186_(0.128417f, 0.243505f, -0.182628f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3F, KeyframeAnimations.m_253186_(0.217137f, 0.282843f, -0.212132f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.1F, KeyframeAnimations.m_253186_(0.302140f, 0.317341f, -0.238006f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.2F, KeyframeAnimations.m_253186_(0.381974f, 0.346410f, -0.259808f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.3F, KeyframeAnimations.m_253186_(0.455273f, 0.369552f, -0.277164f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.4F, KeyframeAnimations.m_253186_(0.520781f, 0.386370f, -0.289778f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.5F, KeyframeAnimations.m_253186_(0.577379f, 0.396578f, -0.297433f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.6F, KeyframeAnimations.m_253186_(0.624098f, 0.400000f, -0.300000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.7F, KeyframeAnimations.m_253186_(0.660138f, 0.396578f, -0.297433f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.8F, KeyframeAnimations.m_253186_(0.684883f, 0.386370f, -0.289778f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.9F, KeyframeAnimations.m_253186_(0.697910f, 0.369552f, -0.277164f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4F, KeyframeAnimations.m_253186_(0.698995f, 0.346410f, -0.259808f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.1F, KeyframeAnimations.m_253186_(0.688120f, 0.317341f, -0.238006f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.2F, KeyframeAnimations.m_253186_(0.665471f, 0.282843f, -0.212132f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.3F, KeyframeAnimations.m_253186_(0.631436f, 0.243505f, -0.182628f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.4F, KeyframeAnimations.m_253186_(0.586597f, 0.200000f, -0.150000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.5F, KeyframeAnimations.m_253186_(0.531721f, 0.153073f, -0.114805f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.6F, KeyframeAnimations.m_253186_(0.467747f, 0.103528f, -0.077646f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.7F, KeyframeAnimations.m_253186_(0.395769f, 0.052210f, -0.039158f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.8F, KeyframeAnimations.m_253186_(0.317020f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_)));
    }

    // Adds the rotation keyframe channel for the second tail bone to an idle animation builder.
    private static void addIdleTail2Rotation(AnimationDefinition.Builder builder) {
        // y and z repeat tail_1's keys exactly. x starts at 1.049826 and keeps the same half-cycle
        // sign flip; for example, 0.3 holds 0.6765 and 2.7 holds -0.6765. Its extremes are
        // -1.299635 at 1.9 and 1.299635 at 4.3, so next to tail_1 the x swing is about 1.86 times
        // as large and comes 0.3 later.
        builder.m_232279_("tail_2", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0F, KeyframeAnimations.m_253186_(1.049826f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.940767f, -0.052210f, 0.039158f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.815611f, -0.103528f, 0.077646f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(0.676500f, -0.153073f, 0.114805f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(0.525813f, -0.200000f, 0.150000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(0.366130f, -0.243505f, 0.182628f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(0.200183f, -0.282843f, 0.212132f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(0.030810f, -0.317341f, 0.238006f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, KeyframeAnimations.m_253186_(-0.139090f, -0.346410f, 0.259808f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, KeyframeAnimations.m_253186_(-0.306610f, -0.369552f, 0.277164f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1F, KeyframeAnimations.m_253186_(-0.468884f, -0.386370f, 0.289778f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(-0.623135f, -0.396578f, 0.297433f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, KeyframeAnimations.m_253186_(-0.766724f, -0.400000f, 0.300000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253186_(-0.897195f, -0.396578f, 0.297433f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F, KeyframeAnimations.m_253186_(-1.012314f, -0.386370f, 0.289778f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253186_(-1.110112f, -0.369552f, 0.277164f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F, KeyframeAnimations.m_253186_(-1.188916f, -0.346410f, 0.259808f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7F, KeyframeAnimations.m_253186_(-1.247377f, -0.317341f, 0.238006f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8F, KeyframeAnimations.m_253186_(-1.284495f, -0.282843f, 0.212132f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9F, KeyframeAnimations.m_253186_(-1.299635f, -0.243505f, 0.182628f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2F, KeyframeAnimations.m_253186_(-1.292538f, -0.200000f, 0.150000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1F, KeyframeAnimations.m_253186_(-1.263325f, -0.153073f, 0.114805f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2F, KeyframeAnimations.m_253186_(-1.212496f, -0.103528f, 0.077646f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3F, KeyframeAnimations.m_253186_(-1.140922f, -0.052210f, 0.039158f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4F, KeyframeAnimations.m_253186_(-1.049826f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5F, KeyframeAnimations.m_253186_(-0.940767f, 0.052210f, -0.039158f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6F, KeyframeAnimations.m_253186_(-0.815611f, 0.103528f, -0.077646f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7F, KeyframeAnimations.m_253186_(-0.676500f, 0.153073f, -0.114805f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8F, KeyframeAnimations.m_253186_(-0.525813f, 0.200000f, -0.150000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.9F, KeyframeAnimations.m_253186_(-0.366130f, 0.243505f, -0.182628f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3F, KeyframeAnimations.m_253186_(-0.200183f, 0.282843f, -0.212132f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.1F, KeyframeAnimations.m_253186_(-0.030810f, 0.317341f, -0.238006f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.2F, KeyframeAnimations.m_253186_(0.139090f, 0.346410f, -0.259808f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.3F, KeyframeAnimations.m_253186_(0.306610f, 0.369552f, -0.277164f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.4F, KeyframeAnimations.m_253186_(0.468884f, 0.386370f, -0.289778f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.5F, KeyframeAnimations.m_253186_(0.623135f, 0.396578f, -0.297433f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.6F, KeyframeAnimations.m_253186_(0.766724f, 0.400000f, -0.300000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.7F, KeyframeAnimations.m_253186_(0.897195f, 0.396578f, -0.297433f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.8F, KeyframeAnimations.m_253186_(1.012314f, 0.386370f, -0.289778f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.9F, KeyframeAnimations.m_253186_(1.110112f, 0.369552f, -0.277164f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4F, KeyframeAnimations.m_253186_(1.188916f, 0.346410f, -0.259808f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.1F, KeyframeAnimations.m_253186_(1.247377f, 0.317341f, -0.238006f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.2F, KeyframeAnimations.m_253186_(1.284495f, 0.282843f, -0.212132f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.3F, KeyframeAnimations.m_253186_(1.299635f, 0.243505f, -0.182628f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.4F, KeyframeAnimations.m_253186_(1.292538f, 0.200000f, -0.150000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.5F, KeyframeAnimations.m_253186_(1.263325f, 0.153073f, -0.114805f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.6F, KeyframeAnimations.m_253186_(1.212496f, 0.103528f, -0.077646f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.7F, KeyframeAnimations.m_253186_(1.140922f, 0.052210f, -0.039158f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.8F, KeyframeAnimations.m_253186_(1.049826f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Third tail segment. y and z again equal tail_1's, and x keeps the rule that the key at t
     * plus 2.4 is the negative of the key at t. x starts at 1.87549 and reaches -1.899151 at 2.3
     * and 1.899151 at 4.7, just before the timeline ends.
     */
    private static void addIdleTail3Rotation(AnimationDefinition.Builder builder) {
        // With the x extremes at 2.3 and 4.7, x is still near its peak when the timeline wraps:
        // 1.899151 at 4.7, 1.87549 at 4.8 and again at 0.0, then 1.819739 at 0.1. The join is
        // smooth only because the 4.8 and 0.0 keys hold the same value.
        builder.m_232279_("tail_3", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(1.875490F, 0.000000F, 0.000000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(1.819739F, -0.052210F, 0.039158F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(1.732852F, -0.103528F, 0.077646F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(1.616315F, -0.153073F, 0.114805F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(1.472123F, -0.200000F, 0.150000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(1.302742F, -0.243505F, 0.182628F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(1.111071F, -0.282843F, 0.212132F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(0.900389F, -0.317341F, 0.238006F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, KeyframeAnimations.m_253186_(0.674302F, -0.346410F, 0.259808F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, KeyframeAnimations.m_253186_(0.436677F, -0.369552F, 0.277164F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253186_(0.191580F, -0.386370F, 0.289778F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(-0.056795F, -0.396578F, 0.297433F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, KeyframeAnimations.m_253186_(-0.304198F, -0.400000F, 0.300000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253186_(-0.546396F, -0.396578F, 0.297433F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F, KeyframeAnimations.m_253186_(-0.779245F, -0.386370F, 0.289778F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253186_(-0.998762F, -0.369552F, 0.277164F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F, KeyframeAnimations.m_253186_(-1.201188F, -0.346410F, 0.259808F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7F, KeyframeAnimations.m_253186_(-1.383063F, -0.317341F, 0.238006F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8F, KeyframeAnimations.m_253186_(-1.541272F, -0.282843F, 0.212132F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9F, KeyframeAnimations.m_253186_(-1.673111F, -0.243505F, 0.182628F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253186_(-1.776321F, -0.200000F, 0.150000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1F, KeyframeAnimations.m_253186_(-1.849139F, -0.153073F, 0.114805F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2F, KeyframeAnimations.m_253186_(-1.890317F, -0.103528F, 0.077646F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3F, KeyframeAnimations.m_253186_(-1.899151F, -0.052210F, 0.039158F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4F, KeyframeAnimations.m_253186_(-1.875490F, 0.000000F, 0.000000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5F, KeyframeAnimations.m_253186_(-1.819739F, 0.052210F, -0.039158F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6F, KeyframeAnimations.m_253186_(-1.732852F, 0.103528F, -0.077646F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7F, KeyframeAnimations.m_253186_(-1.616315F, 0.153073F, -0.114805F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8F, KeyframeAnimations.m_253186_(-1.472123F, 0.200000F, -0.150000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.9F, KeyframeAnimations.m_253186_(-1.302742F, 0.243505F, -0.182628F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.0F, KeyframeAnimations.m_253186_(-1.111071F, 0.282843F, -0.212132F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.1F, KeyframeAnimations.m_253186_(-0.900389F, 0.317341F, -0.238006F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.2F, KeyframeAnimations.m_253186_(-0.674302F, 0.346410F, -0.259808F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.3F, KeyframeAnimations.m_253186_(-0.436677F, 0.369552F, -0.277164F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.4F, KeyframeAnimations.m_253186_(-0.191580F, 0.386370F, -0.289778F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.5F, KeyframeAnimations.m_253186_(0.056795F, 0.396578F, -0.297433F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.6F, KeyframeAnimations.m_253186_(0.304198F, 0.400000F, -0.300000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.7F, KeyframeAnimations.m_253186_(0.546396F, 0.396578F, -0.297433F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.8F, KeyframeAnimations.m_253186_(0.779245F, 0.386370F, -0.289778F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.9F, KeyframeAnimations.m_253186_(0.998762F, 0.369552F, -0.277164F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0F, KeyframeAnimations.m_253186_(1.201188F, 0.346410F, -0.259808F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.1F, KeyframeAnimations.m_253186_(1.383063F, 0.317341F, -0.238006F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.2F, KeyframeAnimations.m_253186_(1.541272F, 0.282843F, -0.212132F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.3F, KeyframeAnimations.m_253186_(1.673111F, 0.243505F, -0.182628F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.4F, KeyframeAnimations.m_253186_(1.776321F, 0.200000F, -0.150000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.5F, KeyframeAnimations.m_253186_(1.849139F, 0.153073F, -0.114805F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.6F, KeyframeAnimations.m_253186_(1.890317F, 0.103528F, -0.077646F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.7F, KeyframeAnimations.m_253186_(1.899151F, 0.052210F, -0.039158F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.8F, KeyframeAnimations.m_253186_(1.875490F, 0.000000F, 0.000000F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * y and z match the other tail segments. x has the widest range of any channel here: it starts
     * at 2.286183, rises to 2.397304 at 0.2, and then falls to -2.397304 at 2.6. The half-cycle
     * sign flip still holds; for example, 0.2 and 2.6 are exact negatives.
     */
    private static void addIdleTail4Rotation(AnimationDefinition.Builder builder) {
        // Its extremes arrive 0.3 after tail_3's (2.3 to 2.6, and 4.7 to 0.2 of the next pass),
        // continuing the chain of negative peaks: tail_1 at 1.6, tail_2 at 1.9, tail_3 at 2.3 and
        // tail_4 at 2.6. The size grows along the chain as well, from 0.698995 to 1.299635 to
        // 1.899151 to 2.397304.
        builder.m_232279_("tail_4", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(2.286183F, 0.000000F, 0.000000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(2.361950F, -0.052210F, 0.039158F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(2.397304F, -0.103528F, 0.077646F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(2.391639F, -0.153073F, 0.114805F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(2.345053F, -0.200000F, 0.150000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(2.258342F, -0.243505F, 0.182628F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(2.132990F, -0.282843F, 0.212132F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(1.971142F, -0.317341F, 0.238006F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, KeyframeAnimations.m_253186_(1.775567F, -0.346410F, 0.259808F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, KeyframeAnimations.m_253186_(1.549612F, -0.369552F, 0.277164F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253186_(1.297143F, -0.386370F, 0.289778F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(1.022479F, -0.396578F, 0.297433F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, KeyframeAnimations.m_253186_(0.730320F, -0.400000F, 0.300000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253186_(0.425666F, -0.396578F, 0.297433F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F, KeyframeAnimations.m_253186_(0.113728F, -0.386370F, 0.289778F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253186_(-0.200156F, -0.369552F, 0.277164F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F, KeyframeAnimations.m_253186_(-0.510615F, -0.346410F, 0.259808F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7F, KeyframeAnimations.m_253186_(-0.812338F, -0.317341F, 0.238006F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8F, KeyframeAnimations.m_253186_(-1.100161F, -0.282843F, 0.212132F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9F, KeyframeAnimations.m_253186_(-1.369160F, -0.243505F, 0.182628F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253186_(-1.614732F, -0.200000F, 0.150000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1F, KeyframeAnimations.m_253186_(-1.832676F, -0.153073F, 0.114805F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2F, KeyframeAnimations.m_253186_(-2.019262F, -0.103528F, 0.077646F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3F, KeyframeAnimations.m_253186_(-2.171298F, -0.052210F, 0.039158F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4F, KeyframeAnimations.m_253186_(-2.286183F, 0.000000F, 0.000000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5F, KeyframeAnimations.m_253186_(-2.361950F, 0.052210F, -0.039158F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6F, KeyframeAnimations.m_253186_(-2.397304F, 0.103528F, -0.077646F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7F, KeyframeAnimations.m_253186_(-2.391639F, 0.153073F, -0.114805F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8F, KeyframeAnimations.m_253186_(-2.345053F, 0.200000F, -0.150000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.9F, KeyframeAnimations.m_253186_(-2.258342F, 0.243505F, -0.182628F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.0F, KeyframeAnimations.m_253186_(-2.132990F, 0.282843F, -0.212132F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.1F, KeyframeAnimations.m_253186_(-1.971142F, 0.317341F, -0.238006F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.2F, KeyframeAnimations.m_253186_(-1.775567F, 0.346410F, -0.259808F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.3F, KeyframeAnimations.m_253186_(-1.549612F, 0.369552F, -0.277164F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.4F, KeyframeAnimations.m_253186_(-1.297143F, 0.386370F, -0.289778F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.5F, KeyframeAnimations.m_253186_(-1.022479F, 0.396578F, -0.297433F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.6F, KeyframeAnimations.m_253186_(-0.730320F, 0.400000F, -0.300000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.7F, KeyframeAnimations.m_253186_(-0.425666F, 0.396578F, -0.297433F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.8F, KeyframeAnimations.m_253186_(-0.113728F, 0.386370F, -0.289778F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.9F, KeyframeAnimations.m_253186_(0.200156F, 0.369552F, -0.277164F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0F, KeyframeAnimations.m_253186_(0.510615F, 0.346410F, -0.259808F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.1F, KeyframeAnimations.m_253186_(0.812338F, 0.317341F, -0.238006F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.2F, KeyframeAnimations.m_253186_(1.100161F, 0.282843F, -0.212132F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.3F, KeyframeAnimations.m_253186_(1.369160F, 0.243505F, -0.182628F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.4F, KeyframeAnimations.m_253186_(1.614732F, 0.200000F, -0.150000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.5F, KeyframeAnimations.m_253186_(1.832676F, 0.153073F, -0.114805F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.6F, KeyframeAnimations.m_253186_(2.019262F, 0.103528F, -0.077646F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.7F, KeyframeAnimations.m_253186_(2.171298F, 0.052210F, -0.039158F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.8F, KeyframeAnimations.m_253186_(2.286183F, 0.000000F, 0.000000F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * y stays 0. x is -0.7 times and z is -1.2 times sin(2 pi t / 4.8). Worked check: at 0.4 the
     * sine is 0.5, giving x = -0.35 and z = -0.6, the keys listed there.
     */
    private static void addIdleFinLRotation(AnimationDefinition.Builder builder) {
        // The extremes are (-0.7, 0, -1.2) at 1.2 and (0.7, 0, 1.2) at 3.6, with zeros at 0.0, 2.4
        // and 4.8. That is the body's timing, so the fin swings with the torso rather than with
        // the delayed tail segments.
        builder.m_232279_("fin_l", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.1f, KeyframeAnimations.m_253186_(-0.091368f, 0.0f, -0.156631f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.2f, KeyframeAnimations.m_253186_(-0.181173f, 0.0f, -0.310583f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.3f, KeyframeAnimations.m_253186_(-0.267878f, 0.0f, -0.45922f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.4f, KeyframeAnimations.m_253186_(-0.35f, 0.0f, -0.6f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.5f, KeyframeAnimations.m_253186_(-0.426133f, 0.0f, -0.730514f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.6f, KeyframeAnimations.m_253186_(-0.494975f, 0.0f, -0.848528f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.7f, KeyframeAnimations.m_253186_(-0.555347f, 0.0f, -0.952024f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.8f, KeyframeAnimations.m_253186_(-0.606218f, 0.0f, -1.03923f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.9f, KeyframeAnimations.m_253186_(-0.646716f, 0.0f, -1.108655f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.0f, KeyframeAnimations.m_253186_(-0.676148f, 0.0f, -1.159111f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.1f, KeyframeAnimations.m_253186_(-0.694011f, 0.0f, -1.189734f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.2f, KeyframeAnimations.m_253186_(-0.7f, 0.0f, -1.2f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.3f, KeyframeAnimations.m_253186_(-0.694011f, 0.0f, -1.189734f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.4f, KeyframeAnimations.m_253186_(-0.676148f, 0.0f, -1.159111f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.5f, KeyframeAnimations.m_253186_(-0.646716f, 0.0f, -1.108655f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.6f, KeyframeAnimations.m_253186_(-0.606218f, 0.0f, -1.03923f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.7f, KeyframeAnimations.m_253186_(-0.555347f, 0.0f, -0.952024f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.8f, KeyframeAnimations.m_253186_(-0.494975f, 0.0f, -0.848528f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.9f, KeyframeAnimations.m_253186_(-0.426133f, 0.0f, -0.730514f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.0f, KeyframeAnimations.m_253186_(-0.35f, 0.0f, -0.6f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.1f, KeyframeAnimations.m_253186_(-0.267878f, 0.0f, -0.45922f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.2f, KeyframeAnimations.m_253186_(-0.181173f, 0.0f, -0.310583f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.3f, KeyframeAnimations.m_253186_(-0.091368f, 0.0f, -0.156631f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.4f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.5f, KeyframeAnimations.m_253186_(0.091368f, 0.0f, 0.156631f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.6f, KeyframeAnimations.m_253186_(0.181173f, 0.0f, 0.310583f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.7f, KeyframeAnimations.m_253186_(0.267878f, 0.0f, 0.45922f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.8f, KeyframeAnimations.m_253186_(0.35f, 0.0f, 0.6f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.9f, KeyframeAnimations.m_253186_(0.426133f, 0.0f, 0.730514f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.0f, KeyframeAnimations.m_253186_(0.494975f, 0.0f, 0.848528f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.1f, KeyframeAnimations.m_253186_(0.555347f, 0.0f, 0.952024f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.2f, KeyframeAnimations.m_253186_(0.606218f, 0.0f, 1.03923f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.3f, KeyframeAnimations.m_253186_(0.646716f, 0.0f, 1.108655f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.4f, KeyframeAnimations.m_253186_(0.676148f, 0.0f, 1.159111f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.5f, KeyframeAnimations.m_253186_(0.694011f, 0.0f, 1.189734f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.6f, KeyframeAnimations.m_253186_(0.7f, 0.0f, 1.2f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.7f, KeyframeAnimations.m_253186_(0.694011f, 0.0f, 1.189734f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.8f, KeyframeAnimations.m_253186_(0.676148f, 0.0f, 1.159111f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.9f, KeyframeAnimations.m_253186_(0.646716f, 0.0f, 1.108655f), AnimationChannel.Interpolations.f_232229_), new Keyframe(4.0f, KeyframeAnimations.m_253186_(0.606218f, 0.0f, 1.03923f), AnimationChannel.Interpolations.f_232229_), new Keyframe(4.1f, KeyframeAnimations.m_253186_(0.555347f, 0.0f, 0.952024f), AnimationChannel.Interpolations.f_232229_), new Keyframe(4.2f, KeyframeAnimations.m_253186_(0.494975f, 0.0f, 0.848528f), AnimationChannel.Interpolations.f_232229_), new Keyframe(4.3f, KeyframeAnimations.m_253186_(0.426133f, 0.0f, 0.730514f), AnimationChannel.Interpolations.f_232229_), new Keyframe(4.4f, KeyframeAnimations.m_253186_(0.35f, 0.0f, 0.6f), AnimationChannel.Interpolations.f_232229_), new Keyframe(4.5f, KeyframeAnimations.m_253186_(0.267878f, 0.0f, 0.45922f), AnimationChannel.Interpolations.f_232229_), new Keyframe(4.6f, KeyframeAnimations.m_253186_(0.181173f, 0.0f, 0.310583f), AnimationChannel.Interpolations.f_232229_), new Keyframe(4.7f, KeyframeAnimations.m_253186_(0.091368f, 0.0f, 0.156631f), AnimationChannel.Interpolations.f_232229_), new Keyframe(4.8f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Same shape as fin_l with different sizes: x is -1.5 times and z is -0.8 times sin(2 pi t /
     * 4.8). At 0.1, 1.5 times 0.130526 gives 0.195789, so x is -0.195789.
     */
    private static void addIdleFlukeLRotation(AnimationDefinition.Builder builder) {
        // Peaks at (-1.5, 0, -0.8) at 1.2 and (1.5, 0, 0.8) at 3.6. Like fin_l's, its y axis is
        // zero at all 49 keys, and its zeros fall at 0.0, 2.4 and 4.8.
        builder.m_232279_("fluke_l", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.1f, KeyframeAnimations.m_253186_(-0.195789f, 0.0f, -0.104421f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.2f, KeyframeAnimations.m_253186_(-0.388229f, 0.0f, -0.207055f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.3f, KeyframeAnimations.m_253186_(-0.574025f, 0.0f, -0.306147f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.4f, KeyframeAnimations.m_253186_(-0.75f, 0.0f, -0.4f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.5f, KeyframeAnimations.m_253186_(-0.913142f, 0.0f, -0.487009f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.6f, KeyframeAnimations.m_253186_(-1.06066f, 0.0f, -0.565685f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.7f, KeyframeAnimations.m_253186_(-1.19003f, 0.0f, -0.634683f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.8f, KeyframeAnimations.m_253186_(-1.299038f, 0.0f, -0.69282f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.9f, KeyframeAnimations.m_253186_(-1.385819f, 0.0f, -0.739104f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.0f, KeyframeAnimations.m_253186_(-1.448889f, 0.0f, -0.772741f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.1f, KeyframeAnimations.m_253186_(-1.487167f, 0.0f, -0.793156f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.2f, KeyframeAnimations.m_253186_(-1.5f, 0.0f, -0.8f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.3f, KeyframeAnimations.m_253186_(-1.487167f, 0.0f, -0.793156f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.4f, KeyframeAnimations.m_253186_(-1.448889f, 0.0f, -0.772741f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.5f, KeyframeAnimations.m_253186_(-1.385819f, 0.0f, -0.739104f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.6f, KeyframeAnimations.m_253186_(-1.299038f, 0.0f, -0.69282f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.7f, KeyframeAnimations.m_253186_(-1.19003f, 0.0f, -0.634683f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.8f, KeyframeAnimations.m_253186_(-1.06066f, 0.0f, -0.565685f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.9f, KeyframeAnimations.m_253186_(-0.913142f, 0.0f, -0.487009f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.0f, KeyframeAnimations.m_253186_(-0.75f, 0.0f, -0.4f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.1f, KeyframeAnimations.m_253186_(-0.574025f, 0.0f, -0.306147f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.2f, KeyframeAnimations.m_253186_(-0.388229f, 0.0f, -0.207055f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.3f, KeyframeAnimations.m_253186_(-0.195789f, 0.0f, -0.104421f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.4f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.5f, KeyframeAnimations.m_253186_(0.195789f, 0.0f, 0.104421f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.6f, KeyframeAnimations.m_253186_(0.388229f, 0.0f, 0.207055f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.7f, KeyframeAnimations.m_253186_(0.574025f, 0.0f, 0.306147f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.8f, KeyframeAnimations.m_253186_(0.75f, 0.0f, 0.4f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.9f, KeyframeAnimations.m_253186_(0.913142f, 0.0f, 0.487009f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.0f, KeyframeAnimations.m_253186_(1.06066f, 0.0f, 0.565685f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.1f, KeyframeAnimations.m_253186_(1.19003f, 0.0f, 0.634683f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.2f, KeyframeAnimations.m_253186_(1.299038f, 0.0f, 0.69282f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.3f, KeyframeAnimations.m_253186_(1.385819f, 0.0f, 0.739104f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.4f, KeyframeAnimations.m_253186_(1.448889f, 0.0f, 0.772741f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.5f, KeyframeAnimations.m_253186_(1.487167f, 0.0f, 0.793156f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.6f, KeyframeAnimations.m_253186_(1.5f, 0.0f, 0.8f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.7f, KeyframeAnimations.m_253186_(1.487167f, 0.0f, 0.793156f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.8f, KeyframeAnimations.m_253186_(1.448889f, 0.0f, 0.772741f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.9f, KeyframeAnimations.m_253186_(1.385819f, 0.0f, 0.739104f), AnimationChannel.Interpolations.f_232229_), new Keyframe(4.0f, KeyframeAnimations.m_253186_(1.299038f, 0.0f, 0.69282f), AnimationChannel.Interpolations.f_232229_), new Keyframe(4.1f, KeyframeAnimations.m_253186_(1.19003f, 0.0f, 0.634683f), AnimationChannel.Interpolations.f_232229_), new Keyframe(4.2f, KeyframeAnimations.m_253186_(1.06066f, 0.0f, 0.565685f), AnimationChannel.Interpolations.f_232229_), new Keyframe(4.3f, KeyframeAnimations.m_253186_(0.913142f, 0.0f, 0.487009f), AnimationChannel.Interpolations.f_232229_), new Keyframe(4.4f, KeyframeAnimations.m_253186_(0.75f, 0.0f, 0.4f), AnimationChannel.Interpolations.f_232229_), new Keyframe(4.5f, KeyframeAnimations.m_253186_(0.574025f, 0.0f, 0.306147f), AnimationChannel.Interpolations.f_232229_), new Keyframe(4.6f, KeyframeAnimations.m_253186_(0.388229f, 0.0f, 0.207055f), AnimationChannel.Interpolations.f_232229_), new Keyframe(4.7f, KeyframeAnimations.m_253186_(0.195789f, 0.0f, 0.104421f), AnimationChannel.Interpolations.f_232229_), new Keyframe(4.8f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)}));
    }

/**
 * Keyframe data for the parts "fin_r" and "fluke_r". Each method appends one channel to a builder
 * the caller supplies. Both channels share the same 4.8 second period and phase. They cross zero
 * at 0.0, 2.4 and 4.8 and reach their extremes at 1.2 and 3.6, so the fin and fluke move in step.
 * Changing the period of one without the other makes them drift apart.
 */
    // Right fin rotation: one full sway cycle over 4.8 seconds, sampled every 0.1 seconds.
    private static void addIdleFinRRotation(AnimationDefinition.Builder builder) {
        // Same x as fin_l with z negated: at 1.2 this channel holds (-0.7, 0, 1.2) where fin_l
        // holds (-0.7, 0, -1.2). y stays 0 at every key.
        builder.m_232279_("fin_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1f, KeyframeAnimations.m_253186_(-0.091368f, 0.0f, 0.156631f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2f, KeyframeAnimations.m_253186_(-0.181173f, 0.0f, 0.310583f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3f, KeyframeAnimations.m_253186_(-0.267878f, 0.0f, 0.45922f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4f, KeyframeAnimations.m_253186_(-0.35f, 0.0f, 0.6f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5f, KeyframeAnimations.m_253186_(-0.426133f, 0.0f, 0.730514f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6f, KeyframeAnimations.m_253186_(-0.494975f, 0.0f, 0.848528f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7f, KeyframeAnimations.m_253186_(-0.555347f, 0.0f, 0.952024f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8f, KeyframeAnimations.m_253186_(-0.606218f, 0.0f, 1.03923f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9f, KeyframeAnimations.m_253186_(-0.646716f, 0.0f, 1.108655f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0f, KeyframeAnimations.m_253186_(-0.676148f, 0.0f, 1.159111f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1f, KeyframeAnimations.m_253186_(-0.694011f, 0.0f, 1.189734f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2f, KeyframeAnimations.m_253186_(-0.7f, 0.0f, 1.2f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3f, KeyframeAnimations.m_253186_(-0.694011f, 0.0f, 1.189734f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4f, KeyframeAnimations.m_253186_(-0.676148f, 0.0f, 1.159111f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5f, KeyframeAnimations.m_253186_(-0.646716f, 0.0f, 1.108655f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6f, KeyframeAnimations.m_253186_(-0.606218f, 0.0f, 1.03923f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7f, KeyframeAnimations.m_253186_(-0.555347f, 0.0f, 0.952024f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8f, KeyframeAnimations.m_253186_(-0.494975f, 0.0f, 0.848528f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9f, KeyframeAnimations.m_253186_(-0.426133f, 0.0f, 0.730514f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0f, KeyframeAnimations.m_253186_(-0.35f, 0.0f, 0.6f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1f, KeyframeAnimations.m_253186_(-0.267878f, 0.0f, 0.45922f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2f, KeyframeAnimations.m_253186_(-0.181173f, 0.0f, 0.310583f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3f, KeyframeAnimations.m_253186_(-0.091368f, 0.0f, 0.156631f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5f, KeyframeAnimations.m_253186_(0.091368f, 0.0f, -0.156631f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6f, KeyframeAnimations.m_253186_(0.181173f, 0.0f, -0.310583f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7f, KeyframeAnimations.m_253186_(0.267878f, 0.0f, -0.45922f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8f, KeyframeAnimations.m_253186_(0.35f, 0.0f, -0.6f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.9f, KeyframeAnimations.m_253186_(0.426133f, 0.0f, -0.730514f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.0f, KeyframeAnimations.m_253186_(0.494975f, 0.0f, -0.848528f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.1f, KeyframeAnimations.m_253186_(0.555347f, 0.0f, -0.952024f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.2f, KeyframeAnimations.m_253186_(0.606218f, 0.0f, -1.03923f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.3f, KeyframeAnimations.m_253186_(0.646716f, 0.0f, -1.108655f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.4f, KeyframeAnimations.m_253186_(0.676148f, 0.0f, -1.159111f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.5f, KeyframeAnimations.m_253186_(0.694011f, 0.0f, -1.189734f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.6f, KeyframeAnimations.m_253186_(0.7f, 0.0f, -1.2f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.7f, KeyframeAnimations.m_253186_(0.694011f, 0.0f, -1.189734f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.8f, KeyframeAnimations.m_253186_(0.676148f, 0.0f, -1.159111f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.9f, KeyframeAnimations.m_253186_(0.646716f, 0.0f, -1.108655f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0f, KeyframeAnimations.m_253186_(0.606218f, 0.0f, -1.03923f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.1f, KeyframeAnimations.m_253186_(0.555347f, 0.0f, -0.952024f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.2f, KeyframeAnimations.m_253186_(0.494975f, 0.0f, -0.848528f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.3f, KeyframeAnimations.m_253186_(0.426133f, 0.0f, -0.730514f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.4f, KeyframeAnimations.m_253186_(0.35f, 0.0f, -0.6f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.5f, KeyframeAnimations.m_253186_(0.267878f, 0.0f, -0.45922f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.6f, KeyframeAnimations.m_253186_(0.181173f, 0.0f, -0.310583f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.7f, KeyframeAnimations.m_253186_(0.091368f, 0.0f, -0.156631f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.8f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    // Right fluke rotation: one full sway cycle over 4.8 seconds, sampled every 0.1 seconds.
    private static void addIdleFlukeRRotation(AnimationDefinition.Builder builder) {
        // Same x as fluke_l with z negated, for example (-1.5, 0, 0.8) at 1.2 against fluke_l's
        // (-1.5, 0, -0.8). Both right-side tail parts share x with their left partners, so each
        // pair moves together on x and apart on z.
        builder.m_232279_("fluke_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1f, KeyframeAnimations.m_253186_(-0.195789f, 0.0f, 0.104421f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2f, KeyframeAnimations.m_253186_(-0.388229f, 0.0f, 0.207055f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3f, KeyframeAnimations.m_253186_(-0.574025f, 0.0f, 0.306147f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4f, KeyframeAnimations.m_253186_(-0.75f, 0.0f, 0.4f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5f, KeyframeAnimations.m_253186_(-0.913142f, 0.0f, 0.487009f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6f, KeyframeAnimations.m_253186_(-1.06066f, 0.0f, 0.565685f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7f, KeyframeAnimations.m_253186_(-1.19003f, 0.0f, 0.634683f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8f, KeyframeAnimations.m_253186_(-1.299038f, 0.0f, 0.69282f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9f, KeyframeAnimations.m_253186_(-1.385819f, 0.0f, 0.739104f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0f, KeyframeAnimations.m_253186_(-1.448889f, 0.0f, 0.772741f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1f, KeyframeAnimations.m_253186_(-1.487167f, 0.0f, 0.793156f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2f, KeyframeAnimations.m_253186_(-1.5f, 0.0f, 0.8f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3f, KeyframeAnimations.m_253186_(-1.487167f, 0.0f, 0.793156f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4f, KeyframeAnimations.m_253186_(-1.448889f, 0.0f, 0.772741f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5f, KeyframeAnimations.m_253186_(-1.385819f, 0.0f, 0.739104f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6f, KeyframeAnimations.m_253186_(-1.299038f, 0.0f, 0.69282f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7f, KeyframeAnimations.m_253186_(-1.19003f, 0.0f, 0.634683f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8f, KeyframeAnimations.m_253186_(-1.06066f, 0.0f, 0.565685f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9f, KeyframeAnimations.m_253186_(-0.913142f, 0.0f, 0.487009f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0f, KeyframeAnimations.m_253186_(-0.75f, 0.0f, 0.4f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1f, KeyframeAnimations.m_253186_(-0.574025f, 0.0f, 0.306147f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2f, KeyframeAnimations.m_253186_(-0.388229f, 0.0f, 0.207055f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3f, KeyframeAnimations.m_253186_(-0.195789f, 0.0f, 0.104421f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5f, KeyframeAnimations.m_253186_(0.195789f, 0.0f, -0.104421f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6f, KeyframeAnimations.m_253186_(0.388229f, 0.0f, -0.207055f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7f, KeyframeAnimations.m_253186_(0.574025f, 0.0f, -0.306147f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8f, KeyframeAnimations.m_253186_(0.75f, 0.0f, -0.4f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.9f, KeyframeAnimations.m_253186_(0.913142f, 0.0f, -0.487009f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.0f, KeyframeAnimations.m_253186_(1.06066f, 0.0f, -0.565685f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.1f, KeyframeAnimations.m_253186_(1.19003f, 0.0f, -0.634683f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.2f, KeyframeAnimations.m_253186_(1.299038f, 0.0f, -0.69282f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.3f, KeyframeAnimations.m_253186_(1.385819f, 0.0f, -0.739104f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.4f, KeyframeAnimations.m_253186_(1.448889f, 0.0f, -0.772741f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.5f, KeyframeAnimations.m_253186_(1.487167f, 0.0f, -0.793156f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.6f, KeyframeAnimations.m_253186_(1.5f, 0.0f, -0.8f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.7f, KeyframeAnimations.m_253186_(1.487167f, 0.0f, -0.793156f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.8f, KeyframeAnimations.m_253186_(1.448889f, 0.0f, -0.772741f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.9f, KeyframeAnimations.m_253186_(1.385819f, 0.0f, -0.739104f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0f, KeyframeAnimations.m_253186_(1.299038f, 0.0f, -0.69282f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.1f, KeyframeAnimations.m_253186_(1.19003f, 0.0f, -0.634683f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.2f, KeyframeAnimations.m_253186_(1.06066f, 0.0f, -0.565685f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.3f, KeyframeAnimations.m_253186_(0.913142f, 0.0f, -0.487009f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.4f, KeyframeAnimations.m_253186_(0.75f, 0.0f, -0.4f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.5f, KeyframeAnimations.m_253186_(0.574025f, 0.0f, -0.306147f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.6f, KeyframeAnimations.m_253186_(0.388229f, 0.0f, -0.207055f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.7f, KeyframeAnimations.m_253186_(0.195789f, 0.0f, -0.104421f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.8f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    // ---- Channel methods restored for the calls above whose bodies were missing from this file ----

    private static void addIdleHairFrontLRotation(AnimationDefinition.Builder builder) {
        // Restored channel: one sine cycle over 4.8 s, amplitude 0.937 on axis x (half the typical
        // peak of hair_front_l in the other states).
        builder.m_232279_("hair_front_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(-0.12237F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(-0.24264F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(-0.35876F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(-0.46875F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(-0.57071F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(-0.66291F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(-0.74376F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(-0.81189F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(-0.86613F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(-0.90555F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(-0.92947F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(-0.93749F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253186_(-0.92947F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4F, KeyframeAnimations.m_253186_(-0.90555F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5F, KeyframeAnimations.m_253186_(-0.86613F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6F, KeyframeAnimations.m_253186_(-0.81189F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7F, KeyframeAnimations.m_253186_(-0.74376F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8F, KeyframeAnimations.m_253186_(-0.66291F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9F, KeyframeAnimations.m_253186_(-0.57071F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0F, KeyframeAnimations.m_253186_(-0.46875F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1F, KeyframeAnimations.m_253186_(-0.35876F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2F, KeyframeAnimations.m_253186_(-0.24264F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3F, KeyframeAnimations.m_253186_(-0.12237F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.5F, KeyframeAnimations.m_253186_(0.12237F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.6F, KeyframeAnimations.m_253186_(0.24264F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.7F, KeyframeAnimations.m_253186_(0.35876F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8F, KeyframeAnimations.m_253186_(0.46875F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.9F, KeyframeAnimations.m_253186_(0.57071F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.0F, KeyframeAnimations.m_253186_(0.66291F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.1F, KeyframeAnimations.m_253186_(0.74376F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.2F, KeyframeAnimations.m_253186_(0.81189F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.3F, KeyframeAnimations.m_253186_(0.86613F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.4F, KeyframeAnimations.m_253186_(0.90555F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.5F, KeyframeAnimations.m_253186_(0.92947F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.6F, KeyframeAnimations.m_253186_(0.93749F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.7F, KeyframeAnimations.m_253186_(0.92947F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.8F, KeyframeAnimations.m_253186_(0.90555F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.9F, KeyframeAnimations.m_253186_(0.86613F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.0F, KeyframeAnimations.m_253186_(0.81189F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.1F, KeyframeAnimations.m_253186_(0.74376F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.2F, KeyframeAnimations.m_253186_(0.66291F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.3F, KeyframeAnimations.m_253186_(0.57071F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.4F, KeyframeAnimations.m_253186_(0.46875F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.5F, KeyframeAnimations.m_253186_(0.35876F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.6F, KeyframeAnimations.m_253186_(0.24264F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.7F, KeyframeAnimations.m_253186_(0.12237F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.8F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Every key here equals the hair_front_l key at the same time. Both hold x = -0.9375 times
     * sin(2 pi t / 4.8) with zero y and z, and negating zeros leaves them unchanged. At 0.1 both
     * give -0.12237, which is 0.9375 times 0.130526 rounded to five decimals.
     */
    private static void addIdleHairFrontRRotation(AnimationDefinition.Builder builder) {
        // Restored channel: mirror of hair_front_l (x kept, y and z negated).
        builder.m_232279_("hair_front_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(-0.12237F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(-0.24264F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(-0.35876F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(-0.46875F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(-0.57071F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(-0.66291F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(-0.74376F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(-0.81189F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(-0.86613F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(-0.90555F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(-0.92947F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(-0.93749F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253186_(-0.92947F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4F, KeyframeAnimations.m_253186_(-0.90555F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5F, KeyframeAnimations.m_253186_(-0.86613F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6F, KeyframeAnimations.m_253186_(-0.81189F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7F, KeyframeAnimations.m_253186_(-0.74376F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8F, KeyframeAnimations.m_253186_(-0.66291F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9F, KeyframeAnimations.m_253186_(-0.57071F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0F, KeyframeAnimations.m_253186_(-0.46875F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1F, KeyframeAnimations.m_253186_(-0.35876F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2F, KeyframeAnimations.m_253186_(-0.24264F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3F, KeyframeAnimations.m_253186_(-0.12237F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.5F, KeyframeAnimations.m_253186_(0.12237F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.6F, KeyframeAnimations.m_253186_(0.24264F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.7F, KeyframeAnimations.m_253186_(0.35876F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8F, KeyframeAnimations.m_253186_(0.46875F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.9F, KeyframeAnimations.m_253186_(0.57071F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.0F, KeyframeAnimations.m_253186_(0.66291F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.1F, KeyframeAnimations.m_253186_(0.74376F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.2F, KeyframeAnimations.m_253186_(0.81189F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.3F, KeyframeAnimations.m_253186_(0.86613F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.4F, KeyframeAnimations.m_253186_(0.90555F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.5F, KeyframeAnimations.m_253186_(0.92947F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.6F, KeyframeAnimations.m_253186_(0.93749F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.7F, KeyframeAnimations.m_253186_(0.92947F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.8F, KeyframeAnimations.m_253186_(0.90555F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.9F, KeyframeAnimations.m_253186_(0.86613F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.0F, KeyframeAnimations.m_253186_(0.81189F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.1F, KeyframeAnimations.m_253186_(0.74376F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.2F, KeyframeAnimations.m_253186_(0.66291F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.3F, KeyframeAnimations.m_253186_(0.57071F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.4F, KeyframeAnimations.m_253186_(0.46875F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.5F, KeyframeAnimations.m_253186_(0.35876F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.6F, KeyframeAnimations.m_253186_(0.24264F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.7F, KeyframeAnimations.m_253186_(0.12237F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.8F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * The values are forearm_r's rounded to five decimals, so they can differ from an exact
     * negation by up to 0.000005; forearm_r's first x is 0.818219, while this one is 0.81822. z
     * runs from -78.02837 at 1.2 to -75.8536 at 3.6, matching forearm_r's 78.028366 and 75.8536
     * with the sign flipped.
     */
    private static void addIdleForearmLRotation(AnimationDefinition.Builder builder) {
        // Restored channel: mirror of forearm_r (x kept, y and z negated).
        builder.m_232279_("forearm_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.81822F, -1.75624F, -76.95397F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.82232F, -1.75806F, -77.09566F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.82634F, -1.75983F, -77.2345F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(0.83022F, -1.76153F, -77.36814F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(0.83388F, -1.76312F, -77.49435F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(0.83727F, -1.76459F, -77.61105F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(0.84033F, -1.76591F, -77.71632F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(0.84301F, -1.76706F, -77.80843F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(0.84527F, -1.76802F, -77.8859F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(0.84706F, -1.76878F, -77.94747F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(0.84836F, -1.76933F, -77.99217F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(0.84915F, -1.76967F, -78.01928F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(0.84942F, -1.76978F, -78.02837F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253186_(0.84915F, -1.76967F, -78.01928F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4F, KeyframeAnimations.m_253186_(0.84836F, -1.76933F, -77.99217F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5F, KeyframeAnimations.m_253186_(0.84706F, -1.76878F, -77.94747F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6F, KeyframeAnimations.m_253186_(0.84527F, -1.76802F, -77.8859F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7F, KeyframeAnimations.m_253186_(0.84301F, -1.76706F, -77.80843F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8F, KeyframeAnimations.m_253186_(0.84033F, -1.76591F, -77.71632F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9F, KeyframeAnimations.m_253186_(0.83727F, -1.76459F, -77.61105F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0F, KeyframeAnimations.m_253186_(0.83388F, -1.76312F, -77.49435F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1F, KeyframeAnimations.m_253186_(0.83022F, -1.76153F, -77.36814F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2F, KeyframeAnimations.m_253186_(0.82634F, -1.75983F, -77.2345F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3F, KeyframeAnimations.m_253186_(0.82232F, -1.75806F, -77.09566F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4F, KeyframeAnimations.m_253186_(0.81822F, -1.75624F, -76.95397F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.5F, KeyframeAnimations.m_253186_(0.81411F, -1.75441F, -76.81184F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.6F, KeyframeAnimations.m_253186_(0.81006F, -1.75259F, -76.67171F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.7F, KeyframeAnimations.m_253186_(0.80615F, -1.75082F, -76.536F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8F, KeyframeAnimations.m_253186_(0.80244F, -1.74913F, -76.4071F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.9F, KeyframeAnimations.m_253186_(0.79899F, -1.74755F, -76.28726F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.0F, KeyframeAnimations.m_253186_(0.79586F, -1.74611F, -76.17864F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.1F, KeyframeAnimations.m_253186_(0.79312F, -1.74484F, -76.08317F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.2F, KeyframeAnimations.m_253186_(0.79081F, -1.74377F, -76.00256F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.3F, KeyframeAnimations.m_253186_(0.78896F, -1.74291F, -75.9383F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.4F, KeyframeAnimations.m_253186_(0.78762F, -1.74229F, -75.89153F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.5F, KeyframeAnimations.m_253186_(0.78681F, -1.74191F, -75.86313F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.6F, KeyframeAnimations.m_253186_(0.78653F, -1.74178F, -75.8536F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.7F, KeyframeAnimations.m_253186_(0.78681F, -1.74191F, -75.86313F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.8F, KeyframeAnimations.m_253186_(0.78762F, -1.74229F, -75.89153F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.9F, KeyframeAnimations.m_253186_(0.78896F, -1.74291F, -75.9383F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.0F, KeyframeAnimations.m_253186_(0.79081F, -1.74377F, -76.00256F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.1F, KeyframeAnimations.m_253186_(0.79312F, -1.74484F, -76.08317F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.2F, KeyframeAnimations.m_253186_(0.79586F, -1.74611F, -76.17864F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.3F, KeyframeAnimations.m_253186_(0.79899F, -1.74755F, -76.28726F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.4F, KeyframeAnimations.m_253186_(0.80244F, -1.74913F, -76.4071F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.5F, KeyframeAnimations.m_253186_(0.80615F, -1.75082F, -76.536F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.6F, KeyframeAnimations.m_253186_(0.81006F, -1.75259F, -76.67171F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.7F, KeyframeAnimations.m_253186_(0.81411F, -1.75441F, -76.81184F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.8F, KeyframeAnimations.m_253186_(0.81822F, -1.75624F, -76.95397F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Keeps hand_r's x and uses hand_r's y and z negated, rounded to five decimals; for example,
     * hand_r's 22.154179 becomes -22.15418 here. The keys at 0.0, 2.4 and 4.8 are equal, so the
     * part holds the same pose at those times and drifts less than 0.3 on x in between.
     */
    private static void addIdleHandLRotation(AnimationDefinition.Builder builder) {
        // Restored channel: mirror of hand_r (x kept, y and z negated).
        builder.m_232279_("hand_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(-161.24033F, -22.15418F, -145.0373F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(-161.2211F, -22.12728F, -145.03171F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(-161.20215F, -22.10067F, -145.02641F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(-161.18379F, -22.07482F, -145.02148F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(-161.16637F, -22.0502F, -145.01697F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(-161.15018F, -22.02726F, -145.01292F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(-161.1355F, -22.00641F, -145.00937F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(-161.12259F, -21.98804F, -145.00635F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(-161.11171F, -21.97251F, -145.00388F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(-161.10303F, -21.96011F, -145.00194F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(-161.09671F, -21.95107F, -145.00055F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(-161.09288F, -21.94558F, -144.99973F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(-161.0916F, -21.94373F, -144.99945F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253186_(-161.09288F, -21.94558F, -144.99973F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4F, KeyframeAnimations.m_253186_(-161.09671F, -21.95107F, -145.00055F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5F, KeyframeAnimations.m_253186_(-161.10303F, -21.96011F, -145.00194F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6F, KeyframeAnimations.m_253186_(-161.11171F, -21.97251F, -145.00388F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7F, KeyframeAnimations.m_253186_(-161.12259F, -21.98804F, -145.00635F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8F, KeyframeAnimations.m_253186_(-161.1355F, -22.00641F, -145.00937F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9F, KeyframeAnimations.m_253186_(-161.15018F, -22.02726F, -145.01292F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0F, KeyframeAnimations.m_253186_(-161.16637F, -22.0502F, -145.01697F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1F, KeyframeAnimations.m_253186_(-161.18379F, -22.07482F, -145.02148F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2F, KeyframeAnimations.m_253186_(-161.20215F, -22.10067F, -145.02641F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3F, KeyframeAnimations.m_253186_(-161.2211F, -22.12728F, -145.03171F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4F, KeyframeAnimations.m_253186_(-161.24033F, -22.15418F, -145.0373F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.5F, KeyframeAnimations.m_253186_(-161.25949F, -22.18091F, -145.04308F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.6F, KeyframeAnimations.m_253186_(-161.27829F, -22.20703F, -145.04895F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.7F, KeyframeAnimations.m_253186_(-161.29637F, -22.23208F, -145.05481F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8F, KeyframeAnimations.m_253186_(-161.31345F, -22.25567F, -145.06052F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.9F, KeyframeAnimations.m_253186_(-161.32924F, -22.27743F, -145.06596F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.0F, KeyframeAnimations.m_253186_(-161.34349F, -22.29699F, -145.071F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.1F, KeyframeAnimations.m_253186_(-161.35596F, -22.31407F, -145.07552F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.2F, KeyframeAnimations.m_253186_(-161.36644F, -22.32841F, -145.07939F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.3F, KeyframeAnimations.m_253186_(-161.37477F, -22.33978F, -145.08253F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.4F, KeyframeAnimations.m_253186_(-161.38083F, -22.34803F, -145.08484F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.5F, KeyframeAnimations.m_253186_(-161.38449F, -22.35303F, -145.08624F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.6F, KeyframeAnimations.m_253186_(-161.38573F, -22.3547F, -145.08672F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.7F, KeyframeAnimations.m_253186_(-161.38449F, -22.35303F, -145.08624F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.8F, KeyframeAnimations.m_253186_(-161.38083F, -22.34803F, -145.08484F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.9F, KeyframeAnimations.m_253186_(-161.37477F, -22.33978F, -145.08253F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.0F, KeyframeAnimations.m_253186_(-161.36644F, -22.32841F, -145.07939F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.1F, KeyframeAnimations.m_253186_(-161.35596F, -22.31407F, -145.07552F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.2F, KeyframeAnimations.m_253186_(-161.34349F, -22.29699F, -145.071F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.3F, KeyframeAnimations.m_253186_(-161.32924F, -22.27743F, -145.06596F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.4F, KeyframeAnimations.m_253186_(-161.31345F, -22.25567F, -145.06052F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.5F, KeyframeAnimations.m_253186_(-161.29637F, -22.23208F, -145.05481F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.6F, KeyframeAnimations.m_253186_(-161.27829F, -22.20703F, -145.04895F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.7F, KeyframeAnimations.m_253186_(-161.25949F, -22.18091F, -145.04308F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.8F, KeyframeAnimations.m_253186_(-161.24033F, -22.15418F, -145.0373F), AnimationChannel.Interpolations.f_232229_)));
    }
}
