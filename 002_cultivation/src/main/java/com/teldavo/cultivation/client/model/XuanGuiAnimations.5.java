package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

// Private helper methods that each add one animation channel, such as bite and slam poses,
// to an animation builder.
public final class XuanGuiAnimations {

    /**
     * Every position helper pairs target f_232250_ with m_253126_, and every rotation helper pairs
     * f_232251_ with m_253186_. All keyframes in this class use interpolation f_232229_. Each leg
     * bone gets one channel from each kind, through two separate calls with the same bone name.
     * The back legs have no offset: all four keyframes are zero, and the channel ends at 0.78.
     */
    private static void addSlamLegBRPosition(AnimationDefinition.Builder builder) {
        builder.m_232279_("leg_BR", new AnimationChannel(AnimationChannel.Targets.f_232250_, new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.45F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.62F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.78F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * leg_BL uses the same values. The legs hold 8 from 0.45 to 0.62, swing to -6 at 0.78,
     * overshoot to 4 at 0.92, and settle at 0 by 1.5.
     */
    private static void addSlamLegBRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("leg_BR", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.45F, KeyframeAnimations.m_253186_(8.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.62F, KeyframeAnimations.m_253186_(8.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.78F, KeyframeAnimations.m_253186_(-6.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.92F, KeyframeAnimations.m_253186_(4.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.5F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    private static void addSlamLegBLRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("leg_BL", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.45F, KeyframeAnimations.m_253186_(8.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.62F, KeyframeAnimations.m_253186_(8.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.78F, KeyframeAnimations.m_253186_(-6.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.92F, KeyframeAnimations.m_253186_(4.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.5F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    private static void addSlamLegBLPosition(AnimationDefinition.Builder builder) {
        builder.m_232279_("leg_BL", new AnimationChannel(AnimationChannel.Targets.f_232250_, new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.45F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.62F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.78F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * The front legs tilt the opposite way to the back legs during the hold: -18 and -15 against
     * 8. They then swing to +24 at 0.78. leg_FL is identical.
     */
    private static void addSlamLegFRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("leg_FR", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.45F, KeyframeAnimations.m_253186_(-18.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.62F, KeyframeAnimations.m_253186_(-15.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.78F, KeyframeAnimations.m_253186_(24.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.92F, KeyframeAnimations.m_253186_(4.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.5F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * The front legs lift y to 2.6 at 0.45 and 2.4 at 0.62, then return to 0 at 0.78, the shared
     * contact time. The back legs have no lift.
     */
    private static void addSlamLegFRPosition(AnimationDefinition.Builder builder) {
        builder.m_232279_("leg_FR", new AnimationChannel(AnimationChannel.Targets.f_232250_, new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.45F, KeyframeAnimations.m_253126_(0.0F, 2.6F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.62F, KeyframeAnimations.m_253126_(0.0F, 2.4F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.78F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    private static void addSlamLegFLRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("leg_FL", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.45F, KeyframeAnimations.m_253186_(-18.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.62F, KeyframeAnimations.m_253186_(-15.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.78F, KeyframeAnimations.m_253186_(24.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.92F, KeyframeAnimations.m_253186_(4.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.5F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    private static void addSlamLegFLPosition(AnimationDefinition.Builder builder) {
        builder.m_232279_("leg_FL", new AnimationChannel(AnimationChannel.Targets.f_232250_, new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.45F, KeyframeAnimations.m_253126_(0.0F, 2.6F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.62F, KeyframeAnimations.m_253126_(0.0F, 2.4F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.78F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Follows the body's timing, 0.45 to 0.62 hold, 0.78 drop, 0.92 rebound, but with the opposite
     * sign during the hold: -12 against the body's 14.
     */
    private static void addSlamNeckRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("neck", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.45F, KeyframeAnimations.m_253186_(-12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.62F, KeyframeAnimations.m_253186_(-12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.78F, KeyframeAnimations.m_253186_(-4.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.92F, KeyframeAnimations.m_253186_(3.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.5F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * The head has no keyframes at 0.62 or 0.92. It keeps tilting from -8 to -12 through the drop
     * and has no rebound.
     */
    private static void addSlamHeadRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("head", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.45F, KeyframeAnimations.m_253186_(-8.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.78F, KeyframeAnimations.m_253186_(-12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.5F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Like the head, this has only four keyframes. It moves the same way as the body, 14 then -10,
     * without the rebound steps.
     */
    private static void addSlamTail1Rotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("tail_1", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.45F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.78F, KeyframeAnimations.m_253186_(-10.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.5F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * The body is the only rotation with a keyframe at 1.1. It gives a second small overshoot: -8,
     * then 3, then -1.5, then 0. The position channel below shares these times.
     */
    private static void addSlamBodyRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("body", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.45F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.62F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.78F, KeyframeAnimations.m_253186_(-8.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.92F, KeyframeAnimations.m_253186_(3.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.1F, KeyframeAnimations.m_253186_(-1.5F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.5F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * y rises to 1.0 and holds until 0.62, dips to -0.8 at 0.78, then damps through 0.3 and -0.2
     * to 0 at 1.5.
     */
    private static void addSlamBodyPosition(AnimationDefinition.Builder builder) {
        builder.m_232279_("body", new AnimationChannel(AnimationChannel.Targets.f_232250_, new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.45F, KeyframeAnimations.m_253126_(0.0F, 1.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.62F, KeyframeAnimations.m_253126_(0.0F, 1.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.78F, KeyframeAnimations.m_253126_(0.0F, -0.8F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.92F, KeyframeAnimations.m_253126_(0.0F, 0.3F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.1F, KeyframeAnimations.m_253126_(0.0F, -0.2F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.5F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * The shell is the only part using target f_232252_ with m_253004_, which takes doubles, not
     * floats. 1.034999966621399 is the float 1.035 widened to double. The pulse sits between 0.78
     * and 1.0, so this channel ends at 1.0 while most slam rotations end at 1.5.
     */
    private static void addSlamShellScale(AnimationDefinition.Builder builder) {
        builder.m_232279_("shell", new AnimationChannel(AnimationChannel.Targets.f_232252_, new Keyframe(0.0F, KeyframeAnimations.m_253004_(1.0, 1.0, 1.0), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.78F, KeyframeAnimations.m_253004_(1.0, 1.0, 1.0), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.84F, KeyframeAnimations.m_253004_(1.034999966621399, 1.034999966621399, 1.034999966621399), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.0F, KeyframeAnimations.m_253004_(1.0, 1.0, 1.0), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Keyframes are evenly spaced at 1.5 / 4 = 0.375. x swings +34 then -20.4, and z swings +16
     * then -16, returning to zero at 0.75 and 1.5.
     */
    private static void addSlamWhiskerLRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("whisker_L", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.375F, KeyframeAnimations.m_253186_(34.0F, 0.0F, 16.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.75F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.125F, KeyframeAnimations.m_253186_(-20.4F, 0.0F, -16.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.5F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Same shape as the slam whisker but over 0.65, with spacing 0.65 / 4 = 0.1625. The z signs
     * are the reverse of whisker_L's: -14 then +14, against +16 then -16.
     */
    private static void addBiteWhiskerRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("whisker_R", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.1625F, KeyframeAnimations.m_253186_(30.0F, 0.0F, -14.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.325F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.4875F, KeyframeAnimations.m_253186_(-18.0F, 0.0F, 14.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.65F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Unlike every slam channel, this one has no keyframe at 0; its first keyframe is at 0.32. The
     * keyframes at 0.32 and 0.325 sit 0.005 apart, and y falls from 0.254 to 0.127 by 0.4875.
     * foot_FR uses the same list, so change both together.
     */
    private static void addBiteFootFLPosition(AnimationDefinition.Builder builder) {
        builder.m_232279_("foot_FL", new AnimationChannel(AnimationChannel.Targets.f_232250_, new Keyframe(0.32F, KeyframeAnimations.m_253126_(0.0F, 0.254F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.325F, KeyframeAnimations.m_253126_(0.0F, 0.251F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.45F, KeyframeAnimations.m_253126_(0.0F, 0.156F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.4875F, KeyframeAnimations.m_253126_(0.0F, 0.127F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    private static void addBiteFootFRPosition(AnimationDefinition.Builder builder) {
        builder.m_232279_("foot_FR", new AnimationChannel(AnimationChannel.Targets.f_232250_, new Keyframe(0.32F, KeyframeAnimations.m_253126_(0.0F, 0.254F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.325F, KeyframeAnimations.m_253126_(0.0F, 0.251F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.45F, KeyframeAnimations.m_253126_(0.0F, 0.156F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.4875F, KeyframeAnimations.m_253126_(0.0F, 0.127F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Only two keyframes, 0.0175 apart (0.1625 to 0.18), raising y from 0.217 to 0.24. foot_BR
     * repeats them exactly.
     */
    private static void addBiteFootBLPosition(AnimationDefinition.Builder builder) {
        builder.m_232279_("foot_BL", new AnimationChannel(AnimationChannel.Targets.f_232250_, new Keyframe(0.1625F, KeyframeAnimations.m_253126_(0.0F, 0.217F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.18F, KeyframeAnimations.m_253126_(0.0F, 0.24F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    private static void addBiteFootBRPosition(AnimationDefinition.Builder builder) {
        builder.m_232279_("foot_BR", new AnimationChannel(AnimationChannel.Targets.f_232250_, new Keyframe(0.1625F, KeyframeAnimations.m_253126_(0.0F, 0.217F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.18F, KeyframeAnimations.m_253126_(0.0F, 0.24F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

}
