package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Keyframe builders for one model's retract and emerge animations. Each method only adds channels
 * to the builder passed in, so a bone animates only in a definition whose builder received its
 * method. Retract channels end at 0.45 and emerge channels at 0.70. Keep new keyframes within
 * those times so every channel of a set finishes together.
 */
public final class XuanGuiAnimations {

    /**
     * All four legs retract with the same numbers: 2.6 along the second axis and scale 0.4, 0.4,
     * 0.6 at 0.45. If one leg is changed without the other three, the legs pull in unevenly.
     */
    private static void addRetractLegFLPosition(AnimationDefinition.Builder builder) {
        builder.m_232279_("leg_FL", new AnimationChannel(AnimationChannel.Targets.f_232250_,
                new Keyframe[]{new Keyframe(0.00F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.45F, KeyframeAnimations.m_253126_(0.0F, 2.6F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    private static void addRetractLegFLScale(AnimationDefinition.Builder builder) {
        // The scale doubles are the floats 0.4F and 0.6F widened to double. That is why they read
        // 0.40000000596046448 and 0.60000002384185791 rather than 0.4 and 0.6. At 0.45 each leg is
        // 40% of its size on the first two axes and 60% on the third.
        builder.m_232279_("leg_FL", new AnimationChannel(AnimationChannel.Targets.f_232252_,
                new Keyframe[]{new Keyframe(0.00F, KeyframeAnimations.m_253004_(1.0D, 1.0D, 1.0D), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.45F, KeyframeAnimations.m_253004_(0.40000000596046448D, 0.40000000596046448D, 0.60000002384185791D), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * A single zero keyframe at 0.00 gives this channel nothing to move toward. The foot therefore
     * holds its zero value for the whole retract, and this applies to every foot channel in the
     * retract set.
     */
    private static void addRetractFootFLRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("foot_FL", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe[]{new Keyframe(0.00F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    private static void addRetractFootFLPosition(AnimationDefinition.Builder builder) {
        builder.m_232279_("foot_FL", new AnimationChannel(AnimationChannel.Targets.f_232250_,
                new Keyframe[]{new Keyframe(0.00F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    private static void addRetractLegFRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("leg_FR", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe[]{new Keyframe(0.00F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    private static void addRetractLegFRPosition(AnimationDefinition.Builder builder) {
        builder.m_232279_("leg_FR", new AnimationChannel(AnimationChannel.Targets.f_232250_,
                new Keyframe[]{new Keyframe(0.00F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.45F, KeyframeAnimations.m_253126_(0.0F, 2.6F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    private static void addRetractLegFRScale(AnimationDefinition.Builder builder) {
        builder.m_232279_("leg_FR", new AnimationChannel(AnimationChannel.Targets.f_232252_,
                new Keyframe[]{new Keyframe(0.00F, KeyframeAnimations.m_253004_(1.0D, 1.0D, 1.0D), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.45F, KeyframeAnimations.m_253004_(0.40000000596046448D, 0.40000000596046448D, 0.60000002384185791D), AnimationChannel.Interpolations.f_232229_)}));
    }

    private static void addRetractFootFRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("foot_FR", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe[]{new Keyframe(0.00F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    private static void addRetractFootFRPosition(AnimationDefinition.Builder builder) {
        builder.m_232279_("foot_FR", new AnimationChannel(AnimationChannel.Targets.f_232250_,
                new Keyframe[]{new Keyframe(0.00F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    private static void addRetractLegBLRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("leg_BL", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe[]{new Keyframe(0.00F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    private static void addRetractLegBLPosition(AnimationDefinition.Builder builder) {
        builder.m_232279_("leg_BL", new AnimationChannel(AnimationChannel.Targets.f_232250_,
                new Keyframe[]{new Keyframe(0.00F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.45F, KeyframeAnimations.m_253126_(0.0F, 2.6F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    private static void addRetractLegBLScale(AnimationDefinition.Builder builder) {
        builder.m_232279_("leg_BL", new AnimationChannel(AnimationChannel.Targets.f_232252_,
                new Keyframe[]{new Keyframe(0.00F, KeyframeAnimations.m_253004_(1.0D, 1.0D, 1.0D), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.45F, KeyframeAnimations.m_253004_(0.40000000596046448D, 0.40000000596046448D, 0.60000002384185791D), AnimationChannel.Interpolations.f_232229_)}));
    }

    private static void addRetractFootBLRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("foot_BL", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe[]{new Keyframe(0.00F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    private static void addRetractFootBLPosition(AnimationDefinition.Builder builder) {
        builder.m_232279_("foot_BL", new AnimationChannel(AnimationChannel.Targets.f_232250_,
                new Keyframe[]{new Keyframe(0.00F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    private static void addRetractLegBRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("leg_BR", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe[]{new Keyframe(0.00F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    private static void addRetractLegBRPosition(AnimationDefinition.Builder builder) {
        builder.m_232279_("leg_BR", new AnimationChannel(AnimationChannel.Targets.f_232250_,
                new Keyframe[]{new Keyframe(0.00F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.45F, KeyframeAnimations.m_253126_(0.0F, 2.6F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    private static void addRetractLegBRScale(AnimationDefinition.Builder builder) {
        builder.m_232279_("leg_BR", new AnimationChannel(AnimationChannel.Targets.f_232252_,
                new Keyframe[]{new Keyframe(0.00F, KeyframeAnimations.m_253004_(1.0D, 1.0D, 1.0D), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.45F, KeyframeAnimations.m_253004_(0.40000000596046448D, 0.40000000596046448D, 0.60000002384185791D), AnimationChannel.Interpolations.f_232229_)}));
    }

    private static void addRetractFootBRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("foot_BR", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe[]{new Keyframe(0.00F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    private static void addRetractFootBRPosition(AnimationDefinition.Builder builder) {
        builder.m_232279_("foot_BR", new AnimationChannel(AnimationChannel.Targets.f_232250_,
                new Keyframe[]{new Keyframe(0.00F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * The tail pulls in more at its base than at its tip. tail_1 turns -10 and shifts -3 along the
     * third axis, while tail_2 turns -8 and shifts -2. Both reach these values at 0.45, the same
     * time as the legs.
     */
    private static void addRetractTail1Rotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("tail_1", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe[]{new Keyframe(0.00F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.45F, KeyframeAnimations.m_253186_(-10.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    private static void addRetractTail1Position(AnimationDefinition.Builder builder) {
        builder.m_232279_("tail_1", new AnimationChannel(AnimationChannel.Targets.f_232250_,
                new Keyframe[]{new Keyframe(0.00F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.45F, KeyframeAnimations.m_253126_(0.0F, 0.0F, -3.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    private static void addRetractTail2Rotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("tail_2", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe[]{new Keyframe(0.00F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.45F, KeyframeAnimations.m_253186_(-8.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    private static void addRetractTail2Position(AnimationDefinition.Builder builder) {
        builder.m_232279_("tail_2", new AnimationChannel(AnimationChannel.Targets.f_232250_,
                new Keyframe[]{new Keyframe(0.00F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.45F, KeyframeAnimations.m_253126_(0.0F, 0.0F, -2.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * The shell swells to 1.02 at 0.20 and returns to 1.0 at 0.45, so it ends at the size it
     * started. 1.0199999809265137 is 1.02F widened to double. Moving the 0.45 keyframe earlier or
     * later puts the shell out of step with the legs and tail.
     */
    private static void addRetractShellScale(AnimationDefinition.Builder builder) {
        builder.m_232279_("shell", new AnimationChannel(AnimationChannel.Targets.f_232252_,
                new Keyframe[]{new Keyframe(0.00F, KeyframeAnimations.m_253004_(1.0D, 1.0D, 1.0D), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.20F, KeyframeAnimations.m_253004_(1.0199999809265137D, 1.0199999809265137D, 1.0199999809265137D), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.45F, KeyframeAnimations.m_253004_(1.0D, 1.0D, 1.0D), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * The neck starts turned 14 and pushed 5.5 along the third axis. It covers most of the way by
     * the middle keyframe: 14 to 2 is 12 of 14, about 86%, done in the first 0.35 of 0.70. The
     * position follows the same pattern, 5.5 to 0.6, about 89%.
     */
    private static void addEmergeNeckRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("neck", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe[]{new Keyframe(0.00F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.35F, KeyframeAnimations.m_253186_(2.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.70F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    private static void addEmergeNeckPosition(AnimationDefinition.Builder builder) {
        builder.m_232279_("neck", new AnimationChannel(AnimationChannel.Targets.f_232250_,
                new Keyframe[]{new Keyframe(0.00F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 5.5F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.35F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.6F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.70F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * The head's starting turn of -14 is the neck's 14 with the opposite sign. It then swings -8
     * on the second axis at 0.35 and +8 at 0.55 before reaching zero at 0.70. Changing the neck's
     * first value without this one leaves the two starts no longer opposite.
     */
    private static void addEmergeHeadRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("head", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe[]{new Keyframe(0.00F, KeyframeAnimations.m_253186_(-14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.35F, KeyframeAnimations.m_253186_(4.0F, -8.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.55F, KeyframeAnimations.m_253186_(2.0F, 8.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.70F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * The head position reaches zero at 0.55, and the repeated zero at 0.70 holds it there. That
     * way this channel ends at 0.70 like the other emerge channels.
     */
    private static void addEmergeHeadPosition(AnimationDefinition.Builder builder) {
        builder.m_232279_("head", new AnimationChannel(AnimationChannel.Targets.f_232250_,
                new Keyframe[]{new Keyframe(0.00F, KeyframeAnimations.m_253126_(0.0F, -0.5F, 4.5F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.35F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.4F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.55F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.70F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * FL and BL start at +20 on the third axis and FR starts at -20. Each foot starts with the
     * opposite sign of its leg. Flipping one sign without its partner breaks that mirror. Twenty
     * down to 4 by 0.40 is 80% of the turn in 4/7 of the time.
     */
    private static void addEmergeLegFLRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("leg_FL", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe[]{new Keyframe(0.00F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 20.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.40F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 4.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.70F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * The legs start 3.2 along the second axis and drop to 0.4 by 0.40. So 2.8 of the 3.2, about
     * 88%, happens before the last 0.30. All three emerge leg position channels use these same
     * numbers.
     */
    private static void addEmergeLegFLPosition(AnimationDefinition.Builder builder) {
        builder.m_232279_("leg_FL", new AnimationChannel(AnimationChannel.Targets.f_232250_,
                new Keyframe[]{new Keyframe(0.00F, KeyframeAnimations.m_253126_(0.0F, 3.2F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.40F, KeyframeAnimations.m_253126_(0.0F, 0.4F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.70F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * The foot has no middle keyframe, so its -20 runs across the full 0.70. The leg, by contrast,
     * has already passed 4 at 0.40.
     */
    private static void addEmergeFootFLRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("foot_FL", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe[]{new Keyframe(0.00F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -20.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.70F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * FR uses FL's numbers with the opposite sign: -20, then -4 at 0.40, then zero at 0.70.
     */
    private static void addEmergeLegFRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("leg_FR", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe[]{new Keyframe(0.00F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -20.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.40F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -4.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.70F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    private static void addEmergeLegFRPosition(AnimationDefinition.Builder builder) {
        builder.m_232279_("leg_FR", new AnimationChannel(AnimationChannel.Targets.f_232250_,
                new Keyframe[]{new Keyframe(0.00F, KeyframeAnimations.m_253126_(0.0F, 3.2F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.40F, KeyframeAnimations.m_253126_(0.0F, 0.4F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.70F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * This foot starts at +20, the reverse of its leg's -20, just as foot_FL reverses leg_FL.
     */
    private static void addEmergeFootFRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("foot_FR", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe[]{new Keyframe(0.00F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 20.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.70F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * BL repeats FL's rotation exactly, so change the two together.
     */
    private static void addEmergeLegBLRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("leg_BL", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe[]{new Keyframe(0.00F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 20.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.40F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 4.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.70F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    private static void addEmergeLegBLPosition(AnimationDefinition.Builder builder) {
        builder.m_232279_("leg_BL", new AnimationChannel(AnimationChannel.Targets.f_232250_,
                new Keyframe[]{new Keyframe(0.00F, KeyframeAnimations.m_253126_(0.0F, 3.2F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.40F, KeyframeAnimations.m_253126_(0.0F, 0.4F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.70F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

}
