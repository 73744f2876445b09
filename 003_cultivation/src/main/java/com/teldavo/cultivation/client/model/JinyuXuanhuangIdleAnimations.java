/*
 * Builds one looping idle animation by adding a keyframed channel for each named bone to a single
 * builder, then storing the built result in the shared IDLE constant. createIdle runs once, when
 * the class is initialised, and calls one helper per bone; each helper adds a channel whose
 * keyframes hold three values and run from 0.0 to 4.0. The neck, head, crest and mantle all follow
 * the same sine wave with a 4 s period. The six wing bones hold a fixed pose. The five tail
 * segments and their tips follow sine waves that fall further behind with each segment, so the
 * swing travels down the tail. The class keeps no other state and cannot be instantiated.
 */
package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * 金鱼玄黄待机动画
 *
 * 说明：
 * - 脖子微晃：neck ±0.8°（X轴 pitch）。
 * - 头左右慢摇：head Y ±2° 幅度。
 * - 双翼保持静止姿态。
 * - 5 段尾巴及尾尖均正弦摇动。
 * - 4s 循环。
 */
public final class JinyuXuanhuangIdleAnimations {

    /**
     * Assigned exactly once, during class initialisation, and shared by every reader. The builder
     * exists only inside createIdle, so no channel can be added to this definition after the field
     * is set; any change to the motion has to be made in the helpers below.
     */
    public static final AnimationDefinition IDLE = createIdle();

    /**
     * Private and empty, so the class only serves as a holder for IDLE and its helpers.
     */
    private JinyuXuanhuangIdleAnimations() {
    }

    /**
     * The methods are called in a fixed order: create the builder, make the argument-less call,
     * run one helper per bone, then make the final call whose result is returned. Every helper has
     * to run before that final call, because it returns the value that becomes IDLE. Each helper
     * writes a different bone name, so no bone gets two channels.
     */
    private static AnimationDefinition createIdle() {
        // The 4.0F here matches the last keyframe time in every helper and the 4 s period of every
        // sine wave below. If this value changes, every channel's keyframe times must be rescaled
        // to match, or the motion will no longer fit the cycle.
        var builder = AnimationDefinition.Builder.m_232275_(4.0F);
        // Made once on the new builder, before any channel is added. It takes no arguments and its
        // return value is ignored, so it acts on the builder itself.
        builder.m_232274_();
        // 头+脖子
        addIdleNeckRotation(builder);
        // The head shares the neck's phase but pitches the opposite way. At t=1.0 the neck X is
        // -0.8 while the head X is +0.6, so the head partly cancels the neck's nod.
        addIdleHeadRotation(builder);
        // The crest pitches the same way as the neck, with an amplitude of 1.5 against the neck's
        // 0.8, so it exaggerates the nod.
        addIdleCrestRotation(builder);
        // The mantle uses half the crest's amplitude and the same phase, so every mantle value is
        // exactly half the crest value at the same time.
        addIdleMantleRotation(builder);

        // 主翼
        addIdleWingLRotation(builder);
        // The three left wing bones form a chain of fixed poses with Z values of 80, -172 and 170.
        // Together they fold the wing without any motion during idle.
        addIdleForewingLRotation(builder);
        addIdleHandwingLRotation(builder);
        // Each right-wing helper mirrors its left partner: X stays 0, and Y and Z take the left
        // values with the sign flipped. For example, wing_l is (0, -5, 80) and wing_r is (0, 5,
        // -80). Edits to one side need the mirrored edit on the other side to keep the pose
        // symmetric.
        addIdleWingRRotation(builder);
        addIdleForewingRRotation(builder);
        addIdleHandwingRRotation(builder);

        // 尾段（5 段正弦）
        addIdleTail1Rotation(builder);
        // Each tip is added straight after its segment because its values come from that segment's
        // values. If a segment's channel is edited, its tip channel has to be recomputed as well.
        addIdleTailTip1Rotation(builder);
        // Segment 2 lags segment 1 by a further 0.24 rad on X and 0.34 rad on Y. The same step is
        // added for every later segment.
        addIdleTail2Rotation(builder);
        addIdleTailTip2Rotation(builder);
        // Segment 3 continues the lag, with phase offsets of 0.72 rad on X and 1.02 rad on Y.
        addIdleTail3Rotation(builder);
        addIdleTailTip3Rotation(builder);
        // Segment 4 has phase offsets of 0.96 rad on X and 1.36 rad on Y.
        addIdleTail4Rotation(builder);
        addIdleTailTip4Rotation(builder);
        // Segment 5 is the last and most delayed segment, with offsets of 1.20 rad on X and 1.70
        // rad on Y. Adding a sixth segment would mean extending the same 0.24 and 0.34 steps.
        addIdleTail5Rotation(builder);
        addIdleTailTip5Rotation(builder);
        // Its result is the only thing returned, so any channel added after this line would be
        // lost with the local builder.
        return builder.m_232282_();
    }

    /**
     * Keyframes fall every 0.25 s, 17 in all, with X = -0.8·sin(2πt/4) and Y and Z held at 0.
     * Worked example at t=0.25: sin(π/8) = 0.38268, times 0.8 is 0.30615, so X = -0.30615. The
     * second half of the cycle is the first half negated, and t=4.0 repeats the value at t=0.0, so
     * one cycle ends where the next begins.
     */
    private static void addIdleNeckRotation(AnimationDefinition.Builder builder) {
        // q=sin(2πt/4), xRot=-0.8*q
        builder.m_232279_("neck", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25F, KeyframeAnimations.m_253186_(-0.30615F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(-0.56569F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75F, KeyframeAnimations.m_253186_(-0.7391F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253186_(-0.8F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.25F, KeyframeAnimations.m_253186_(-0.7391F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253186_(-0.56569F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.75F, KeyframeAnimations.m_253186_(-0.30615F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.25F, KeyframeAnimations.m_253186_(0.30615F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5F, KeyframeAnimations.m_253186_(0.56569F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.75F, KeyframeAnimations.m_253186_(0.7391F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.0F, KeyframeAnimations.m_253186_(0.8F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.25F, KeyframeAnimations.m_253186_(0.7391F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.5F, KeyframeAnimations.m_253186_(0.56569F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.75F, KeyframeAnimations.m_253186_(0.30615F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
        ));
    }
    /**
     * All three axes are built from the same q, so they peak together: (0.6, -2.0, 0.5) at t=1.0
     * and the negated triple at t=3.0. Worked example at t=0.5: q = 0.70711, giving 0.42426,
     * -1.41421 and 0.35355.
     */
    private static void addIdleHeadRotation(AnimationDefinition.Builder builder) {
        // q=sin(2πt/4), xRot=0.6*q, yRot=-2.0*q, zRot=0.5*q
        builder.m_232279_("head", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25F, KeyframeAnimations.m_253186_(0.22961F, -0.76537F, 0.19134F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(0.42426F, -1.41421F, 0.35355F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75F, KeyframeAnimations.m_253186_(0.55433F, -1.84776F, 0.46194F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253186_(0.6F, -2.0F, 0.5F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.25F, KeyframeAnimations.m_253186_(0.55433F, -1.84776F, 0.46194F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253186_(0.42426F, -1.41421F, 0.35355F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.75F, KeyframeAnimations.m_253186_(0.22961F, -0.76537F, 0.19134F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.25F, KeyframeAnimations.m_253186_(-0.22961F, 0.76537F, -0.19134F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5F, KeyframeAnimations.m_253186_(-0.42426F, 1.41421F, -0.35355F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.75F, KeyframeAnimations.m_253186_(-0.55433F, 1.84776F, -0.46194F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.0F, KeyframeAnimations.m_253186_(-0.6F, 2.0F, -0.5F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.25F, KeyframeAnimations.m_253186_(-0.55433F, 1.84776F, -0.46194F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.5F, KeyframeAnimations.m_253186_(-0.42426F, 1.41421F, -0.35355F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.75F, KeyframeAnimations.m_253186_(-0.22961F, 0.76537F, -0.19134F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Only X moves. Worked example at t=0.75: sin(3π/8) = 0.92388, times 1.5 is 1.38582, so X =
     * -1.38582. The value passes through zero at t=0, 2 and 4.
     */
    private static void addIdleCrestRotation(AnimationDefinition.Builder builder) {
        // q=sin(2πt/4), xRot=-1.5*q
        builder.m_232279_("crest", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25F, KeyframeAnimations.m_253186_(-0.57403F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(-1.06066F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75F, KeyframeAnimations.m_253186_(-1.38582F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253186_(-1.5F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.25F, KeyframeAnimations.m_253186_(-1.38582F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253186_(-1.06066F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.75F, KeyframeAnimations.m_253186_(-0.57403F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.25F, KeyframeAnimations.m_253186_(0.57403F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5F, KeyframeAnimations.m_253186_(1.06066F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.75F, KeyframeAnimations.m_253186_(1.38582F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.0F, KeyframeAnimations.m_253186_(1.5F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.25F, KeyframeAnimations.m_253186_(1.38582F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.5F, KeyframeAnimations.m_253186_(1.06066F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.75F, KeyframeAnimations.m_253186_(0.57403F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
        ));
    }
    /**
     * Worked example at t=0.5: 0.75·0.70711 = 0.53033, so X = -0.53033, exactly half the crest
     * value at the same time.
     */
    private static void addIdleMantleRotation(AnimationDefinition.Builder builder) {
        // q=sin(2πt/4), xRot=-0.75*q
        builder.m_232279_("mantle", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25F, KeyframeAnimations.m_253186_(-0.28701F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(-0.53033F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75F, KeyframeAnimations.m_253186_(-0.69291F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253186_(-0.75F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.25F, KeyframeAnimations.m_253186_(-0.69291F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253186_(-0.53033F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.75F, KeyframeAnimations.m_253186_(-0.28701F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.25F, KeyframeAnimations.m_253186_(0.28701F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5F, KeyframeAnimations.m_253186_(0.53033F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.75F, KeyframeAnimations.m_253186_(0.69291F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.0F, KeyframeAnimations.m_253186_(0.75F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.25F, KeyframeAnimations.m_253186_(0.69291F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.5F, KeyframeAnimations.m_253186_(0.53033F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.75F, KeyframeAnimations.m_253186_(0.28701F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Two identical keyframes at 0.0 and 4.0 hold one pose for the whole cycle. Y is also fixed,
     * at -5, alongside the Z of 80. To animate this bone, add intermediate keyframes and keep the
     * values at 0.0 and 4.0 equal so the cycle still joins.
     */
    private static void addIdleWingLRotation(AnimationDefinition.Builder builder) {
        // idle: static Z=80
        builder.m_232279_("wing_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, -5.0F, 80.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0F, KeyframeAnimations.m_253186_(0.0F, -5.0F, 80.0F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Held at (0, -5, -172) for the whole cycle. The Y of -5 matches wing_l.
     */
    private static void addIdleForewingLRotation(AnimationDefinition.Builder builder) {
        // idle: static Z=-172
        builder.m_232279_("forewing_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, -5.0F, -172.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0F, KeyframeAnimations.m_253186_(0.0F, -5.0F, -172.0F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Held at (0, 10, 170). Unlike the other two left bones, its Y is positive 10.
     */
    private static void addIdleHandwingLRotation(AnimationDefinition.Builder builder) {
        // idle: static Z=170
        builder.m_232279_("handwing_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 10.0F, 170.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0F, KeyframeAnimations.m_253186_(0.0F, 10.0F, 170.0F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Mirror of wing_l, with Y and Z negated to (0, 5, -80). Like its partner, it is held for the
     * full 4 s.
     */
    private static void addIdleWingRRotation(AnimationDefinition.Builder builder) {
        // idle: static Z=-80
        builder.m_232279_("wing_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 5.0F, -80.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0F, KeyframeAnimations.m_253186_(0.0F, 5.0F, -80.0F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Mirror of forewing_l: (0, 5, 172) against (0, -5, -172).
     */
    private static void addIdleForewingRRotation(AnimationDefinition.Builder builder) {
        // idle: static Z=172
        builder.m_232279_("forewing_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 5.0F, 172.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0F, KeyframeAnimations.m_253186_(0.0F, 5.0F, 172.0F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Mirror of handwing_l: (0, -10, -170) against (0, 10, 170).
     */
    private static void addIdleHandwingRRotation(AnimationDefinition.Builder builder) {
        // idle: static Z=-170
        builder.m_232279_("handwing_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, -10.0F, -170.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0F, KeyframeAnimations.m_253186_(0.0F, -10.0F, -170.0F), AnimationChannel.Interpolations.f_232229_)
        ));
    }
    /**
     * The samples match X = -0.6·sin(2πt/4 - 0.24), Y = -1.1·sin(2πt/4 - 0.34) and Z = -X. Worked
     * example at t=0: X = -0.6·sin(-0.24) = 0.14262 and Y = -1.1·sin(-0.34) = 0.36684, with Z =
     * -0.14262. Because of the phase offsets, the cycle does not start at zero, but the value at
     * t=4.0 still equals the value at t=0.0.
     */
    private static void addIdleTail1Rotation(AnimationDefinition.Builder builder) {
        // The sine peaks fall between samples, so the largest sampled values stay below the
        // amplitudes. Y peaks near t = 1 + 0.68/π ≈ 1.22, and the nearest sample, at t=1.25, gives
        // -1.09847 rather than -1.1.
        builder.m_232279_("tail_1", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.14262F, 0.36684F, -0.14262F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25F, KeyframeAnimations.m_253186_(-0.09126F, -0.05794F, 0.09126F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(-0.31126F, -0.4739F, 0.31126F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75F, KeyframeAnimations.m_253186_(-0.48386F, -0.81771F, 0.48386F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253186_(-0.5828F, -1.03703F, 0.5828F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.25F, KeyframeAnimations.m_253186_(-0.59302F, -1.09847F, 0.59302F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253186_(-0.51295F, -0.99268F, 0.51295F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.75F, KeyframeAnimations.m_253186_(-0.35479F, -0.73577F, 0.35479F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253186_(-0.14262F, -0.36684F, 0.14262F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.25F, KeyframeAnimations.m_253186_(0.09126F, 0.05794F, -0.09126F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5F, KeyframeAnimations.m_253186_(0.31126F, 0.4739F, -0.31126F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.75F, KeyframeAnimations.m_253186_(0.48386F, 0.81771F, -0.48386F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.0F, KeyframeAnimations.m_253186_(0.5828F, 1.03703F, -0.5828F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.25F, KeyframeAnimations.m_253186_(0.59302F, 1.09847F, -0.59302F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.5F, KeyframeAnimations.m_253186_(0.51295F, 0.99268F, -0.51295F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.75F, KeyframeAnimations.m_253186_(0.35479F, 0.73577F, -0.35479F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0F, KeyframeAnimations.m_253186_(0.14262F, 0.36684F, -0.14262F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Worked example at t=1.0: the segment X of -0.5828 doubles to -1.16561, while Y -1.03703 and
     * Z 0.5828 are copied unchanged. The doubling was done before rounding, so the tip X can
     * differ by one in the last digit from twice the printed segment value.
     */
    private static void addIdleTailTip1Rotation(AnimationDefinition.Builder builder) {
        // 尾尖：X 为对应尾段的 2 倍，Y/Z 与尾段一致
        builder.m_232279_("tail_tip_1", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.28524F, 0.36684F, -0.14262F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25F, KeyframeAnimations.m_253186_(-0.18253F, -0.05794F, 0.09126F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(-0.62251F, -0.4739F, 0.31126F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75F, KeyframeAnimations.m_253186_(-0.96772F, -0.81771F, 0.48386F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253186_(-1.16561F, -1.03703F, 0.5828F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.25F, KeyframeAnimations.m_253186_(-1.18604F, -1.09847F, 0.59302F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253186_(-1.0259F, -0.99268F, 0.51295F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.75F, KeyframeAnimations.m_253186_(-0.70959F, -0.73577F, 0.35479F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253186_(-0.28524F, -0.36684F, 0.14262F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.25F, KeyframeAnimations.m_253186_(0.18253F, 0.05794F, -0.09126F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5F, KeyframeAnimations.m_253186_(0.62251F, 0.4739F, -0.31126F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.75F, KeyframeAnimations.m_253186_(0.96772F, 0.81771F, -0.48386F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.0F, KeyframeAnimations.m_253186_(1.16561F, 1.03703F, -0.5828F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.25F, KeyframeAnimations.m_253186_(1.18604F, 1.09847F, -0.59302F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.5F, KeyframeAnimations.m_253186_(1.0259F, 0.99268F, -0.51295F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.75F, KeyframeAnimations.m_253186_(0.70959F, 0.73577F, -0.35479F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0F, KeyframeAnimations.m_253186_(0.28524F, 0.36684F, -0.14262F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Same wave shape as tail_1, with the phase offsets doubled to 0.48 on X and 0.68 on Y. Worked
     * example at t=0: X = -0.6·sin(-0.48) = 0.6·0.46178 = 0.27707 and Y = 1.1·0.62879 = 0.69167.
     */
    private static void addIdleTail2Rotation(AnimationDefinition.Builder builder) {
        // Z is still the negation of X at every key, for example 0.5322 and -0.5322 at t=3.0. The
        // extra lag moves the sampled X peak from t=1.25 (on tail_1) to between t=1.25 and t=1.5.
        builder.m_232279_("tail_2", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.27707F, 0.69167F, -0.27707F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25F, KeyframeAnimations.m_253186_(0.05231F, 0.3117F, -0.05231F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(-0.1804F, -0.11572F, 0.1804F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75F, KeyframeAnimations.m_253186_(-0.38566F, -0.52553F, 0.38566F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253186_(-0.5322F, -0.85533F, 0.5322F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.25F, KeyframeAnimations.m_253186_(-0.59772F, -1.05491F, 0.59772F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253186_(-0.57224F, -1.0939F, 0.57224F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.75F, KeyframeAnimations.m_253186_(-0.45964F, -0.96634F, 0.45964F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253186_(-0.27707F, -0.69167F, 0.27707F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.25F, KeyframeAnimations.m_253186_(-0.05231F, -0.3117F, 0.05231F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5F, KeyframeAnimations.m_253186_(0.1804F, 0.11572F, -0.1804F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.75F, KeyframeAnimations.m_253186_(0.38566F, 0.52553F, -0.38566F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.0F, KeyframeAnimations.m_253186_(0.5322F, 0.85533F, -0.5322F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.25F, KeyframeAnimations.m_253186_(0.59772F, 1.05491F, -0.59772F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.5F, KeyframeAnimations.m_253186_(0.57224F, 1.0939F, -0.57224F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.75F, KeyframeAnimations.m_253186_(0.45964F, 0.96634F, -0.45964F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0F, KeyframeAnimations.m_253186_(0.27707F, 0.69167F, -0.27707F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Follows the tip rule stated for tip 1: X is twice tail_2's X, and Y and Z are copied. At t=0
     * this gives 0.55414 = 2·0.27707, with 0.69167 and -0.27707 unchanged.
     */
    private static void addIdleTailTip2Rotation(AnimationDefinition.Builder builder) {
        // At t=1.25 the doubled X reaches -1.19543, close to the tip limit of 2·0.6 = 1.2 that
        // every tip stays within.
        builder.m_232279_("tail_tip_2", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.55414F, 0.69167F, -0.27707F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25F, KeyframeAnimations.m_253186_(0.10463F, 0.3117F, -0.05231F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(-0.36081F, -0.11572F, 0.1804F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75F, KeyframeAnimations.m_253186_(-0.77131F, -0.52553F, 0.38566F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253186_(-1.06439F, -0.85533F, 0.5322F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.25F, KeyframeAnimations.m_253186_(-1.19543F, -1.05491F, 0.59772F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253186_(-1.14447F, -1.0939F, 0.57224F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.75F, KeyframeAnimations.m_253186_(-0.91928F, -0.96634F, 0.45964F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253186_(-0.55414F, -0.69167F, 0.27707F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.25F, KeyframeAnimations.m_253186_(-0.10463F, -0.3117F, 0.05231F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5F, KeyframeAnimations.m_253186_(0.36081F, 0.11572F, -0.1804F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.75F, KeyframeAnimations.m_253186_(0.77131F, 0.52553F, -0.38566F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.0F, KeyframeAnimations.m_253186_(1.06439F, 0.85533F, -0.5322F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.25F, KeyframeAnimations.m_253186_(1.19543F, 1.05491F, -0.59772F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.5F, KeyframeAnimations.m_253186_(1.14447F, 1.0939F, -0.57224F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.75F, KeyframeAnimations.m_253186_(0.91928F, 0.96634F, -0.45964F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0F, KeyframeAnimations.m_253186_(0.55414F, 0.69167F, -0.27707F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Phase offsets are 0.72 on X and 1.02 on Y. Worked example at t=0: X = 0.6·sin(0.72) =
     * 0.6·0.65938 = 0.39563 and Y = 1.1·sin(1.02) = 0.93732.
     */
    private static void addIdleTail3Rotation(AnimationDefinition.Builder builder) {
        // With the larger lag, X changes sign between t=0.25 (0.19289) and t=0.5 (-0.03921), while
        // Y does not change sign until between t=0.5 and t=0.75. This shows the Y wave trailing
        // the X wave on the same segment.
        builder.m_232279_("tail_3", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.39563F, 0.93732F, -0.39563F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25F, KeyframeAnimations.m_253186_(0.19289F, 0.64566F, -0.19289F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(-0.03921F, 0.2557F, 0.03921F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75F, KeyframeAnimations.m_253186_(-0.26535F, -0.17318F, 0.26535F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253186_(-0.45108F, -0.5757F, 0.45108F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.25F, KeyframeAnimations.m_253186_(-0.56815F, -0.89058F, 0.56815F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253186_(-0.59872F, -1.06987F, 0.59872F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.75F, KeyframeAnimations.m_253186_(-0.53814F, -1.08628F, 0.53814F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253186_(-0.39563F, -0.93732F, 0.39563F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.25F, KeyframeAnimations.m_253186_(-0.19289F, -0.64566F, 0.19289F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5F, KeyframeAnimations.m_253186_(0.03921F, -0.2557F, -0.03921F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.75F, KeyframeAnimations.m_253186_(0.26535F, 0.17318F, -0.26535F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.0F, KeyframeAnimations.m_253186_(0.45108F, 0.5757F, -0.45108F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.25F, KeyframeAnimations.m_253186_(0.56815F, 0.89058F, -0.56815F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.5F, KeyframeAnimations.m_253186_(0.59872F, 1.06987F, -0.59872F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.75F, KeyframeAnimations.m_253186_(0.53814F, 1.08628F, -0.53814F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0F, KeyframeAnimations.m_253186_(0.39563F, 0.93732F, -0.39563F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Twice tail_3's X, with Y and Z copied. Worked example at t=1.5: 2·-0.59872 = -1.19743 in the
     * unrounded data, with Y -1.06987 and Z 0.59872.
     */
    private static void addIdleTailTip3Rotation(AnimationDefinition.Builder builder) {
        // The keys at t=0.5 and t=2.5 show the sign rule clearly: a small doubled X of ∓0.07842,
        // while the copied Y keeps the same sign at both times (0.2557 and -0.2557 belong to
        // opposite halves).
        builder.m_232279_("tail_tip_3", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.79126F, 0.93732F, -0.39563F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25F, KeyframeAnimations.m_253186_(0.38579F, 0.64566F, -0.19289F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(-0.07842F, 0.2557F, 0.03921F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75F, KeyframeAnimations.m_253186_(-0.53069F, -0.17318F, 0.26535F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253186_(-0.90217F, -0.5757F, 0.45108F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.25F, KeyframeAnimations.m_253186_(-1.1363F, -0.89058F, 0.56815F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253186_(-1.19743F, -1.06987F, 0.59872F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.75F, KeyframeAnimations.m_253186_(-1.07627F, -1.08628F, 0.53814F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253186_(-0.79126F, -0.93732F, 0.39563F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.25F, KeyframeAnimations.m_253186_(-0.38579F, -0.64566F, 0.19289F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5F, KeyframeAnimations.m_253186_(0.07842F, -0.2557F, -0.03921F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.75F, KeyframeAnimations.m_253186_(0.53069F, 0.17318F, -0.26535F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.0F, KeyframeAnimations.m_253186_(0.90217F, 0.5757F, -0.45108F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.25F, KeyframeAnimations.m_253186_(1.1363F, 0.89058F, -0.56815F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.5F, KeyframeAnimations.m_253186_(1.19743F, 1.06987F, -0.59872F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.75F, KeyframeAnimations.m_253186_(1.07627F, 1.08628F, -0.53814F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0F, KeyframeAnimations.m_253186_(0.79126F, 0.93732F, -0.39563F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Phase offsets are 0.96 on X and 1.36 on Y. Worked example at t=0: X = 0.6·sin(0.96) =
     * 0.6·0.81919 = 0.49151 and Y = 1.1·sin(1.36) = 1.1·0.97786 = 1.07565.
     */
    private static void addIdleTail4Rotation(AnimationDefinition.Builder builder) {
        // The sampled X minimum now falls at t=1.5 (-0.59088), a quarter second later than on
        // tail_2. This shows the swing moving down the tail.
        builder.m_232279_("tail_4", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.49151F, 1.07565F, -0.49151F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25F, KeyframeAnimations.m_253186_(0.32241F, 0.90569F, -0.32241F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(0.10423F, 0.59785F, -0.10423F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75F, KeyframeAnimations.m_253186_(-0.12982F, 0.19899F, 0.12982F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253186_(-0.34411F, -0.23016F, 0.34411F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.25F, KeyframeAnimations.m_253186_(-0.50601F, -0.62428F, 0.50601F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253186_(-0.59088F, -0.92335F, 0.59088F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.75F, KeyframeAnimations.m_253186_(-0.58579F, -1.08185F, 0.58579F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253186_(-0.49151F, -1.07565F, 0.49151F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.25F, KeyframeAnimations.m_253186_(-0.32241F, -0.90569F, 0.32241F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5F, KeyframeAnimations.m_253186_(-0.10423F, -0.59785F, 0.10423F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.75F, KeyframeAnimations.m_253186_(0.12982F, -0.19899F, -0.12982F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.0F, KeyframeAnimations.m_253186_(0.34411F, 0.23016F, -0.34411F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.25F, KeyframeAnimations.m_253186_(0.50601F, 0.62428F, -0.50601F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.5F, KeyframeAnimations.m_253186_(0.59088F, 0.92335F, -0.59088F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.75F, KeyframeAnimations.m_253186_(0.58579F, 1.08185F, -0.58579F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0F, KeyframeAnimations.m_253186_(0.49151F, 1.07565F, -0.49151F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * X is twice tail_4's X, and Y and Z are copied. Worked example at t=1.75: 2·-0.58579 =
     * -1.17157, with Y -1.08185 and Z 0.58579.
     */
    private static void addIdleTailTip4Rotation(AnimationDefinition.Builder builder) {
        // The values at t=4.0 repeat those at t=0.0 exactly, which keeps the doubled channel
        // continuous across the loop just like its segment.
        builder.m_232279_("tail_tip_4", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.98303F, 1.07565F, -0.49151F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25F, KeyframeAnimations.m_253186_(0.64483F, 0.90569F, -0.32241F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(0.20846F, 0.59785F, -0.10423F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75F, KeyframeAnimations.m_253186_(-0.25965F, 0.19899F, 0.12982F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253186_(-0.68822F, -0.23016F, 0.34411F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.25F, KeyframeAnimations.m_253186_(-1.01203F, -0.62428F, 0.50601F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253186_(-1.18175F, -0.92335F, 0.59088F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.75F, KeyframeAnimations.m_253186_(-1.17157F, -1.08185F, 0.58579F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253186_(-0.98303F, -1.07565F, 0.49151F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.25F, KeyframeAnimations.m_253186_(-0.64483F, -0.90569F, 0.32241F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5F, KeyframeAnimations.m_253186_(-0.20846F, -0.59785F, 0.10423F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.75F, KeyframeAnimations.m_253186_(0.25965F, -0.19899F, -0.12982F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.0F, KeyframeAnimations.m_253186_(0.68822F, 0.23016F, -0.34411F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.25F, KeyframeAnimations.m_253186_(1.01203F, 0.62428F, -0.50601F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.5F, KeyframeAnimations.m_253186_(1.18175F, 0.92335F, -0.59088F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.75F, KeyframeAnimations.m_253186_(1.17157F, 1.08185F, -0.58579F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0F, KeyframeAnimations.m_253186_(0.98303F, 1.07565F, -0.49151F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Phase offsets are 1.20 on X and 1.70 on Y, five steps of 0.24 and 0.34. Worked example at
     * t=0: X = 0.6·sin(1.2) = 0.6·0.93204 = 0.55922 and Y = 1.1·sin(1.7) = 1.1·0.99166 = 1.09083.
     */
    private static void addIdleTail5Rotation(AnimationDefinition.Builder builder) {
        // On this last segment the X minimum falls at t=1.75 (-0.59986) and the Y minimum at t=2.0
        // (-1.09083). Both come about three quarters of a second after the corresponding samples
        // on tail_1.
        builder.m_232279_("tail_5", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.55922F, 1.09083F, -0.55922F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25F, KeyframeAnimations.m_253186_(0.43345F, 1.06203F, -0.43345F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(0.2417F, 0.87155F, -0.2417F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75F, KeyframeAnimations.m_253186_(0.01314F, 0.54838F, -0.01314F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253186_(-0.21741F, 0.14173F, 0.21741F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.25F, KeyframeAnimations.m_253186_(-0.41487F, -0.2865F, 0.41487F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253186_(-0.54917F, -0.67112F, 0.54917F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.75F, KeyframeAnimations.m_253186_(-0.59986F, -0.95356F, 0.59986F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253186_(-0.55922F, -1.09083F, 0.55922F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.25F, KeyframeAnimations.m_253186_(-0.43345F, -1.06203F, 0.43345F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5F, KeyframeAnimations.m_253186_(-0.2417F, -0.87155F, 0.2417F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.75F, KeyframeAnimations.m_253186_(-0.01314F, -0.54838F, 0.01314F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.0F, KeyframeAnimations.m_253186_(0.21741F, -0.14173F, -0.21741F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.25F, KeyframeAnimations.m_253186_(0.41487F, 0.2865F, -0.41487F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.5F, KeyframeAnimations.m_253186_(0.54917F, 0.67112F, -0.54917F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.75F, KeyframeAnimations.m_253186_(0.59986F, 0.95356F, -0.59986F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0F, KeyframeAnimations.m_253186_(0.55922F, 1.09083F, -0.55922F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * X is twice tail_5's X, and Y and Z are copied. At t=1.75 the tip reaches -1.19971, the
     * largest X swing of any tail bone, because this segment's sample lands almost exactly on its
     * sine peak.
     */
    private static void addIdleTailTip5Rotation(AnimationDefinition.Builder builder) {
        // Like every tail channel, it has 17 keys spaced 0.25 s apart, and the key at 4.0 equals
        // the key at 0.0. Changing the spacing or count here without changing tail_5 in the same
        // way would break the doubling relation between the two channels.
        builder.m_232279_("tail_tip_5", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(1.11845F, 1.09083F, -0.55922F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25F, KeyframeAnimations.m_253186_(0.86691F, 1.06203F, -0.43345F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(0.48339F, 0.87155F, -0.2417F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75F, KeyframeAnimations.m_253186_(0.02628F, 0.54838F, -0.01314F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253186_(-0.43483F, 0.14173F, 0.21741F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.25F, KeyframeAnimations.m_253186_(-0.82974F, -0.2865F, 0.41487F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253186_(-1.09833F, -0.67112F, 0.54917F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.75F, KeyframeAnimations.m_253186_(-1.19971F, -0.95356F, 0.59986F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253186_(-1.11845F, -1.09083F, 0.55922F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.25F, KeyframeAnimations.m_253186_(-0.86691F, -1.06203F, 0.43345F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5F, KeyframeAnimations.m_253186_(-0.48339F, -0.87155F, 0.2417F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.75F, KeyframeAnimations.m_253186_(-0.02628F, -0.54838F, 0.01314F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.0F, KeyframeAnimations.m_253186_(0.43483F, -0.14173F, -0.21741F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.25F, KeyframeAnimations.m_253186_(0.82974F, 0.2865F, -0.41487F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.5F, KeyframeAnimations.m_253186_(1.09833F, 0.67112F, -0.54917F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.75F, KeyframeAnimations.m_253186_(1.19971F, 0.95356F, -0.59986F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0F, KeyframeAnimations.m_253186_(1.11845F, 1.09083F, -0.55922F), AnimationChannel.Interpolations.f_232229_)
        ));
    }
}
