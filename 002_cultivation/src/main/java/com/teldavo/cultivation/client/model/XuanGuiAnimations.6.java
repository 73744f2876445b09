package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

// Helper methods that add rotation, position and scale keyframe channels for the model's swim,
// rest and retract poses to an animation builder.
public final class XuanGuiAnimations {

    /**
     * Swim whisker swing, with keyframes every 0.4 up to 1.6. The values at 0.0, 0.8 and 1.6 are
     * all zero, so the pattern repeats without a jump. The two swings are not mirror images: the
     * first axis goes to 16 then -9.6, and the third axis goes to -12 then 12.
     */
    private static void addSwimWhiskerRRotation(AnimationDefinition.Builder builder) {
        // The target constant f_232251_ is the one every method named Rotation passes. Position
        // methods pass f_232250_ and Scale methods pass f_232252_, so a new channel's target
        // should match its method name.
        builder.m_232279_("whisker_R", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.4F, KeyframeAnimations.m_253186_(16.0F, 0.0F, -12.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.8F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.2F, KeyframeAnimations.m_253186_(-9.6F, 0.0F, 12.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.6F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * The rest cycle moves body from -3.0 to -2.7 at the midpoint 4.5 and back to -3.0 at 9.0, a
     * 0.3 swing. The start and end values match, so repeating the cycle has no jump.
     * -2.70000004768372F is the same float as -2.7F.
     */
    private static void addRestBodyPosition(AnimationDefinition.Builder builder) {
        builder.m_232279_("body", new AnimationChannel(AnimationChannel.Targets.f_232250_,
            new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, -3.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(4.5F, KeyframeAnimations.m_253126_(0.0F, -2.70000004768372F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(9.0F, KeyframeAnimations.m_253126_(0.0F, -3.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * The rest neck rotation (14) and head rotation (-14) are equal and opposite on the first
     * axis. The same pair ends the retract channels at 0.45.
     */
    private static void addRestNeckRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("neck", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    private static void addRestNeckPosition(AnimationDefinition.Builder builder) {
        builder.m_232279_("neck", new AnimationChannel(AnimationChannel.Targets.f_232250_,
            new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 5.5F), AnimationChannel.Interpolations.f_232229_)}));
    }

    private static void addRestHeadRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("head", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(-14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    private static void addRestHeadPosition(AnimationDefinition.Builder builder) {
        builder.m_232279_("head", new AnimationChannel(AnimationChannel.Targets.f_232250_,
            new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, -0.5F, 4.5F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * The left and right whiskers share identical rest values, rotation 24 and offset (0, 3.5, 0),
     * with no sign flip between sides as the feet have.
     */
    private static void addRestWhiskerLRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("whisker_L", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(24.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    private static void addRestWhiskerLPosition(AnimationDefinition.Builder builder) {
        builder.m_232279_("whisker_L", new AnimationChannel(AnimationChannel.Targets.f_232250_,
            new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, 3.5F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    private static void addRestWhiskerRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("whisker_R", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(24.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    private static void addRestWhiskerRPosition(AnimationDefinition.Builder builder) {
        builder.m_232279_("whisker_R", new AnimationChannel(AnimationChannel.Targets.f_232250_,
            new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, 3.5F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * A single keyframe at 0 holds zero for the whole rest pose. The other three legs use the same
     * channel.
     */
    private static void addRestLegFLRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("leg_FL", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Each leg scale and its foot scale are reciprocal on every axis: 0.9 × 1.111 ≈ 1.0 and 0.5 ×
     * 2.0 = 1.0. Change the leg and foot scales together to keep that product at 1. The long
     * literals are the widened float values of 0.9 and 1.111.
     */
    private static void addRestLegFLScale(AnimationDefinition.Builder builder) {
        builder.m_232279_("leg_FL", new AnimationChannel(AnimationChannel.Targets.f_232252_,
            new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253004_(0.8999999761581421, 0.5, 0.8999999761581421), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * The foot rotations follow a sign pattern. Front feet use -6 and back feet use +6 on the
     * first axis. Left feet use -6 and right feet use +6 on the third axis. Keep this pattern when
     * editing any one foot.
     */
    private static void addRestFootFLRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("foot_FL", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(-6.0F, 0.0F, -6.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Two equal keyframes at 0 and 9.0 hold this value still. The 9.0 end matches the length of
     * the body and shell rest cycles. 0.5349999666213989F is the same float as 0.535F.
     */
    private static void addRestFootFLPosition(AnimationDefinition.Builder builder) {
        builder.m_232279_("foot_FL", new AnimationChannel(AnimationChannel.Targets.f_232250_,
            new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, 0.5349999666213989F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(9.0F, KeyframeAnimations.m_253126_(0.0F, 0.5349999666213989F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    private static void addRestFootFLScale(AnimationDefinition.Builder builder) {
        builder.m_232279_("foot_FL", new AnimationChannel(AnimationChannel.Targets.f_232252_,
            new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253004_(1.1109999418258667, 2.0, 1.1109999418258667), AnimationChannel.Interpolations.f_232229_)}));
    }

    private static void addRestLegFRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("leg_FR", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    private static void addRestLegFRScale(AnimationDefinition.Builder builder) {
        builder.m_232279_("leg_FR", new AnimationChannel(AnimationChannel.Targets.f_232252_,
            new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253004_(0.8999999761581421, 0.5, 0.8999999761581421), AnimationChannel.Interpolations.f_232229_)}));
    }

    private static void addRestFootFRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("foot_FR", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(-6.0F, 0.0F, 6.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    private static void addRestFootFRPosition(AnimationDefinition.Builder builder) {
        builder.m_232279_("foot_FR", new AnimationChannel(AnimationChannel.Targets.f_232250_,
            new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, 0.5349999666213989F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(9.0F, KeyframeAnimations.m_253126_(0.0F, 0.5349999666213989F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    private static void addRestFootFRScale(AnimationDefinition.Builder builder) {
        builder.m_232279_("foot_FR", new AnimationChannel(AnimationChannel.Targets.f_232252_,
            new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253004_(1.1109999418258667, 2.0, 1.1109999418258667), AnimationChannel.Interpolations.f_232229_)}));
    }

    private static void addRestLegBLRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("leg_BL", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    private static void addRestLegBLScale(AnimationDefinition.Builder builder) {
        builder.m_232279_("leg_BL", new AnimationChannel(AnimationChannel.Targets.f_232252_,
            new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253004_(0.8999999761581421, 0.5, 0.8999999761581421), AnimationChannel.Interpolations.f_232229_)}));
    }

    private static void addRestFootBLRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("foot_BL", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(6.0F, 0.0F, -6.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    private static void addRestFootBLPosition(AnimationDefinition.Builder builder) {
        builder.m_232279_("foot_BL", new AnimationChannel(AnimationChannel.Targets.f_232250_,
            new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, 0.5349999666213989F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(9.0F, KeyframeAnimations.m_253126_(0.0F, 0.5349999666213989F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    private static void addRestFootBLScale(AnimationDefinition.Builder builder) {
        builder.m_232279_("foot_BL", new AnimationChannel(AnimationChannel.Targets.f_232252_,
            new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253004_(1.1109999418258667, 2.0, 1.1109999418258667), AnimationChannel.Interpolations.f_232229_)}));
    }

    private static void addRestLegBRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("leg_BR", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    private static void addRestLegBRScale(AnimationDefinition.Builder builder) {
        builder.m_232279_("leg_BR", new AnimationChannel(AnimationChannel.Targets.f_232252_,
            new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253004_(0.8999999761581421, 0.5, 0.8999999761581421), AnimationChannel.Interpolations.f_232229_)}));
    }

    private static void addRestFootBRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("foot_BR", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(6.0F, 0.0F, 6.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    private static void addRestFootBRPosition(AnimationDefinition.Builder builder) {
        builder.m_232279_("foot_BR", new AnimationChannel(AnimationChannel.Targets.f_232250_,
            new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, 0.5349999666213989F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(9.0F, KeyframeAnimations.m_253126_(0.0F, 0.5349999666213989F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    private static void addRestFootBRScale(AnimationDefinition.Builder builder) {
        builder.m_232279_("foot_BR", new AnimationChannel(AnimationChannel.Targets.f_232252_,
            new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253004_(1.1109999418258667, 2.0, 1.1109999418258667), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * The two tail segments tilt by -10 and -8 on the first axis and are offset by -3 and -2 on
     * the third. The second segment's values are smaller than the first's in both.
     */
    private static void addRestTail1Rotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("tail_1", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(-10.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    private static void addRestTail1Position(AnimationDefinition.Builder builder) {
        builder.m_232279_("tail_1", new AnimationChannel(AnimationChannel.Targets.f_232250_,
            new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, 0.0F, -3.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    private static void addRestTail2Rotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("tail_2", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(-8.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    private static void addRestTail2Position(AnimationDefinition.Builder builder) {
        builder.m_232279_("tail_2", new AnimationChannel(AnimationChannel.Targets.f_232250_,
            new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, 0.0F, -2.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * The shell scale runs 1.0 → 1.012 → 1.0, a 1.2% swell, on the same 0, 4.5, 9.0 timing as the
     * body position. Its peak comes when the body sits at -2.7, so change both times together.
     */
    private static void addRestShellScale(AnimationDefinition.Builder builder) {
        builder.m_232279_("shell", new AnimationChannel(AnimationChannel.Targets.f_232252_,
            new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253004_(1.0, 1.0, 1.0), AnimationChannel.Interpolations.f_232229_), new Keyframe(4.5F, KeyframeAnimations.m_253004_(1.0119999647140503, 1.0119999647140503, 1.0119999647140503), AnimationChannel.Interpolations.f_232229_), new Keyframe(9.0F, KeyframeAnimations.m_253004_(1.0, 1.0, 1.0), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Each retract channel ends at 0.45 on exactly the value that the matching rest channel holds:
     * neck 14 and (0, 0, 5.5), head -14 and (0, -0.5, 4.5), whiskers 24 and (0, 3.5, 0). Retract
     * therefore finishes on the rest pose, so edit both sets together or the two poses stop
     * meeting.
     */
    private static void addRetractNeckRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("neck", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.45F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    private static void addRetractNeckPosition(AnimationDefinition.Builder builder) {
        builder.m_232279_("neck", new AnimationChannel(AnimationChannel.Targets.f_232250_,
            new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.45F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 5.5F), AnimationChannel.Interpolations.f_232229_)}));
    }

    private static void addRetractHeadRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("head", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.45F, KeyframeAnimations.m_253186_(-14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    private static void addRetractHeadPosition(AnimationDefinition.Builder builder) {
        builder.m_232279_("head", new AnimationChannel(AnimationChannel.Targets.f_232250_,
            new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.45F, KeyframeAnimations.m_253126_(0.0F, -0.5F, 4.5F), AnimationChannel.Interpolations.f_232229_)}));
    }

    private static void addRetractWhiskerLRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("whisker_L", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.45F, KeyframeAnimations.m_253186_(24.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    private static void addRetractWhiskerLPosition(AnimationDefinition.Builder builder) {
        builder.m_232279_("whisker_L", new AnimationChannel(AnimationChannel.Targets.f_232250_,
            new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.45F, KeyframeAnimations.m_253126_(0.0F, 3.5F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    private static void addRetractWhiskerRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("whisker_R", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.45F, KeyframeAnimations.m_253186_(24.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    private static void addRetractWhiskerRPosition(AnimationDefinition.Builder builder) {
        builder.m_232279_("whisker_R", new AnimationChannel(AnimationChannel.Targets.f_232250_,
            new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.45F, KeyframeAnimations.m_253126_(0.0F, 3.5F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * A single zero keyframe holds this leg still. The other retract channels move from zero to
     * their rest values over 0.45.
     */
    private static void addRetractLegFLRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("leg_FL", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

}
