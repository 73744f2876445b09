package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

// Helper methods that each add one walk or sprint animation channel (limb, foot,
// body, neck, head, tail and whisker rotations and positions) to an animation builder.
public final class XuanGuiAnimations {

    // ==================== Walk - Fore Legs ====================

    private static void addWalkLegFLRotation(AnimationDefinition.Builder builder) {
        // Walk cycle lasts 2.4 seconds with a keyframe every quarter (0.6). The first and last
        // keyframes are equal so the loop closes without a jump. Every walk channel ends at 2.4,
        // and new keyframe times should keep that alignment. This leg reaches +20 in the first
        // component at 0.6 and -20 at 1.8.
        builder.m_232279_("leg_FL",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.0f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.6f, KeyframeAnimations.m_253186_(20, 0, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.2f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8f, KeyframeAnimations.m_253186_(-20, 0, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.4f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * The foot turns against its leg at half the angle: leg +20 pairs with foot -10 at 0.6, and
     * leg -20 pairs with foot +10 at 1.8. The other three feet keep this opposite-sign, half-size
     * rule.
     */
    private static void addWalkFootFLRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("foot_FL",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.0f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.6f, KeyframeAnimations.m_253186_(-10, 0, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.2f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8f, KeyframeAnimations.m_253186_(10, 0, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.4f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Raises the foot 0.6 in the second component at 0.6, the quarter where leg_FL is at +20. The
     * equal keyframes at 1.2 and 2.4 hold the foot at rest for the second half. Without the 1.2
     * keyframe, the descent would stretch from 0.6 to 2.4.
     */
    private static void addWalkFootFLPosition(AnimationDefinition.Builder builder) {
        builder.m_232279_("foot_FL",
                new AnimationChannel(AnimationChannel.Targets.f_232250_,
                        new Keyframe(0.0f, KeyframeAnimations.m_253126_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.6f, KeyframeAnimations.m_253126_(0, 0.6f, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.2f, KeyframeAnimations.m_253126_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.4f, KeyframeAnimations.m_253126_(0, 0, 0), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Mirrors leg_FL, going to -20 at 0.6 and +20 at 1.8. leg_BR matches leg_FL and leg_BL matches
     * this leg, so diagonal legs move together.
     */
    private static void addWalkLegFRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("leg_FR",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.0f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.6f, KeyframeAnimations.m_253186_(-20, 0, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.2f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8f, KeyframeAnimations.m_253186_(20, 0, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.4f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Same values as foot_FL with the signs flipped, keeping it half as large as leg_FR and
     * opposite to it.
     */
    private static void addWalkFootFRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("foot_FR",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.0f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.6f, KeyframeAnimations.m_253186_(10, 0, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.2f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8f, KeyframeAnimations.m_253186_(-10, 0, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.4f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Lifts at 1.8, when leg_FR is at +20, half a cycle after foot_FL. The equal keyframes at 0.0
     * and 1.2 hold it at rest through the first half. Without the 1.2 keyframe, the rise would
     * begin at time 0.
     */
    private static void addWalkFootFRPosition(AnimationDefinition.Builder builder) {
        builder.m_232279_("foot_FR",
                new AnimationChannel(AnimationChannel.Targets.f_232250_,
                        new Keyframe(0.0f, KeyframeAnimations.m_253126_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.2f, KeyframeAnimations.m_253126_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8f, KeyframeAnimations.m_253126_(0, 0.6f, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.4f, KeyframeAnimations.m_253126_(0, 0, 0), AnimationChannel.Interpolations.f_232229_)));
    }

    // ==================== Walk - Rear Legs ====================

    private static void addWalkLegBLRotation(AnimationDefinition.Builder builder) {
        // Same phase as leg_FR, so this leg and the diagonally opposite fore leg step together.
        builder.m_232279_("leg_BL",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.0f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.6f, KeyframeAnimations.m_253186_(-20, 0, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.2f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8f, KeyframeAnimations.m_253186_(20, 0, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.4f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_)));
    }

    private static void addWalkFootBLRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("foot_BL",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.0f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.6f, KeyframeAnimations.m_253186_(10, 0, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.2f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8f, KeyframeAnimations.m_253186_(-10, 0, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.4f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Lifts at 1.8 together with foot_FR, matching the diagonal pairing of the legs.
     */
    private static void addWalkFootBLPosition(AnimationDefinition.Builder builder) {
        builder.m_232279_("foot_BL",
                new AnimationChannel(AnimationChannel.Targets.f_232250_,
                        new Keyframe(0.0f, KeyframeAnimations.m_253126_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.2f, KeyframeAnimations.m_253126_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8f, KeyframeAnimations.m_253126_(0, 0.6f, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.4f, KeyframeAnimations.m_253126_(0, 0, 0), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Same phase as leg_FL, which forms the other diagonal pair.
     */
    private static void addWalkLegBRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("leg_BR",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.0f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.6f, KeyframeAnimations.m_253186_(20, 0, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.2f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8f, KeyframeAnimations.m_253186_(-20, 0, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.4f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_)));
    }

    private static void addWalkFootBRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("foot_BR",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.0f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.6f, KeyframeAnimations.m_253186_(-10, 0, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.2f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8f, KeyframeAnimations.m_253186_(10, 0, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.4f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Lifts at 0.6 together with foot_FL, half a cycle after foot_BL.
     */
    private static void addWalkFootBRPosition(AnimationDefinition.Builder builder) {
        builder.m_232279_("foot_BR",
                new AnimationChannel(AnimationChannel.Targets.f_232250_,
                        new Keyframe(0.0f, KeyframeAnimations.m_253126_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.6f, KeyframeAnimations.m_253126_(0, 0.6f, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.2f, KeyframeAnimations.m_253126_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.4f, KeyframeAnimations.m_253126_(0, 0, 0), AnimationChannel.Interpolations.f_232229_)));
    }

    // ==================== Walk - Body, Head & Tail ====================

    private static void addWalkBodyRotation(AnimationDefinition.Builder builder) {
        // The body leans one way (+2.2, +1.5) at 0.6 and the other way (-2.2, -1.5) at 1.8, giving
        // one sway per full cycle. tail_1 follows the same signs at the same quarters.
        builder.m_232279_("body",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.0f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.6f, KeyframeAnimations.m_253186_(0, 2.2f, 1.5f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.2f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8f, KeyframeAnimations.m_253186_(0, -2.2f, -1.5f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.4f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Rises 0.35 at both 0.6 and 1.8, so the bob runs twice per cycle, once for each diagonal
     * stride. Keep the two peaks equal, or alternate strides will differ in height.
     */
    private static void addWalkBodyPosition(AnimationDefinition.Builder builder) {
        builder.m_232279_("body",
                new AnimationChannel(AnimationChannel.Targets.f_232250_,
                        new Keyframe(0.0f, KeyframeAnimations.m_253126_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.6f, KeyframeAnimations.m_253126_(0, 0.35f, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.2f, KeyframeAnimations.m_253126_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8f, KeyframeAnimations.m_253126_(0, 0.35f, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.4f, KeyframeAnimations.m_253126_(0, 0, 0), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Dips -2 at both 0.6 and 1.8, matching the two peaks of the body bob.
     */
    private static void addWalkNeckRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("neck",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.0f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.6f, KeyframeAnimations.m_253186_(-2, 0, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.2f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8f, KeyframeAnimations.m_253186_(-2, 0, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.4f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * The second component goes -3 then +3, opposite in sign to the body's +2.2/-2.2 sway. The
     * first component goes to 2 on both halves, at the same quarters as the neck dip.
     */
    private static void addWalkHeadRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("head",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.0f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.6f, KeyframeAnimations.m_253186_(2, -3, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.2f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8f, KeyframeAnimations.m_253186_(2, 3, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.4f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Swings ±9 with the same sign as the body's second component at each quarter, about four
     * times the body's 2.2.
     */
    private static void addWalkTail1Rotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("tail_1",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.0f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.6f, KeyframeAnimations.m_253186_(0, 9, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.2f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8f, KeyframeAnimations.m_253186_(0, -9, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.4f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_)));
    }

    // ==================== Walk - Whiskers ====================

    private static void addWalkWhiskerLRotation(AnimationDefinition.Builder builder) {
        // The first component reaches +10 but only -6 on the return, so the sway is uneven around
        // rest. whisker_R uses the same first-component values with the third component negated,
        // mirroring this side.
        builder.m_232279_("whisker_L",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.0f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.6f, KeyframeAnimations.m_253186_(10, 0, 6), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.2f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8f, KeyframeAnimations.m_253186_(-6, 0, -6), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.4f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_)));
    }

    private static void addWalkWhiskerRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("whisker_R",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.0f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.6f, KeyframeAnimations.m_253186_(10, 0, -6), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.2f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8f, KeyframeAnimations.m_253186_(-6, 0, 6), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.4f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_)));
    }

    // ==================== Sprint - Legs ====================

    private static void addSprintLegFLRotation(AnimationDefinition.Builder builder) {
        // Sprint cycle lasts 0.9 seconds with quarters at 0.225. Legs swing ±30 instead of the
        // walk's ±20. The same closing rule applies: first and last keyframes are equal, and other
        // sprint channels should also end at 0.9.
        builder.m_232279_("leg_FL",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.0f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.225f, KeyframeAnimations.m_253186_(30, 0, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.45f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.675f, KeyframeAnimations.m_253186_(-30, 0, 0), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.9f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_)));
    }

}
