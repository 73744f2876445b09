/*
 * Builds a pounce motion spanning time 0.0 to 2.2 for the right front paw and three of its toes,
 * each method adding one channel to a caller's AnimationDefinition.Builder. Each method builds one
 * AnimationChannel from a fixed Keyframe array and passes it to the builder under a part-name
 * string. The methods share no state, so they can be called in any order. The paw moves across the
 * whole span, while every toe channel holds at zero until 0.71667 and has nearly settled by
 * 1.38333. The m1 and p1 toes are sign-flipped copies of each other, and the toe positions are
 * scaled from their rotations, so related arrays must be edited together.
 */
package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

// These methods add keyframe channels for the front paw and toe parts of a pounce
// animation to an animation builder.
public final class XuantingSuanniPounceAnimations {
    /**
     * Adds the paw's only channel, passing f_232251_ and building each value with m_253186_, the
     * same pair the other Rotation methods use. Times are listed in rising order from 0.0 to 2.2,
     * and the first and last keys are both (0, 0, 0), so the paw starts and ends at rest.
     */
    private static void addPounceFrontPawRRotation(AnimationDefinition.Builder pBuilder) {
        // The x value first pulls back to -35 at 0.25. It then swings through zero between 0.33333
        // and 0.36667 to about 52.4 at 0.8, crosses zero again between 1.01667 and 1.03333,
        // reaches about -18 at 1.11667 and eases back to zero. The y and z values stay zero until
        // 0.51667, then add a twist that peaks near (12.95, -9.97) at 0.8; y flips sign between
        // 0.93333 and 0.95, and z between 0.95 and 0.96667. Every key uses f_232229_, so changing
        // the blending means editing each Keyframe.
        pBuilder.m_232279_("front_paw_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.03333F, KeyframeAnimations.m_253186_(-1.70042F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.06667F, KeyframeAnimations.m_253186_(-6.13981F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.16667F, KeyframeAnimations.m_253186_(-25.92655F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.2F, KeyframeAnimations.m_253186_(-31.36F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.23333F, KeyframeAnimations.m_253186_(-34.5539F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.25F, KeyframeAnimations.m_253186_(-35.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.26667F, KeyframeAnimations.m_253186_(-34.09228F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.3F, KeyframeAnimations.m_253186_(-31.5F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.31667F, KeyframeAnimations.m_253186_(-27.74123F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.33333F, KeyframeAnimations.m_253186_(-18.27955F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.36667F, KeyframeAnimations.m_253186_(6.93994F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.38333F, KeyframeAnimations.m_253186_(17.2653F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.4F, KeyframeAnimations.m_253186_(22.46431F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.51667F, KeyframeAnimations.m_253186_(23.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.55F, KeyframeAnimations.m_253186_(24.37496F, 0.38858F, -0.29891F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.58333F, KeyframeAnimations.m_253186_(28.62303F, 1.58912F, -1.2224F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.63333F, KeyframeAnimations.m_253186_(38.26792F, 4.40433F, -3.38794F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.66667F, KeyframeAnimations.m_253186_(43.087F, 6.61229F, -5.08638F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.7F, KeyframeAnimations.m_253186_(46.11585F, 8.80774F, -6.77519F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.75F, KeyframeAnimations.m_253186_(49.29333F, 11.56083F, -8.89294F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.8F, KeyframeAnimations.m_253186_(52.4432F, 12.95469F, -9.96515F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.86667F, KeyframeAnimations.m_253186_(49.0447F, 12.87013F, -9.9104F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.88333F, KeyframeAnimations.m_253186_(48.18849F, 11.54312F, -8.9932F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.9F, KeyframeAnimations.m_253186_(47.37718F, 9.10545F, -7.30334F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.91667F, KeyframeAnimations.m_253186_(45.79855F, 5.96195F, -5.11506F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.93333F, KeyframeAnimations.m_253186_(42.78103F, 2.51914F, -2.70382F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.95F, KeyframeAnimations.m_253186_(38.22293F, -0.82287F, -0.34058F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.96667F, KeyframeAnimations.m_253186_(31.72543F, -3.65761F, 1.69925F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.98333F, KeyframeAnimations.m_253186_(23.18918F, -5.59131F, 3.14822F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.01667F, KeyframeAnimations.m_253186_(5.65884F, -7.02528F, 4.35802F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.03333F, KeyframeAnimations.m_253186_(-0.86576F, -6.57102F, 4.10688F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.06667F, KeyframeAnimations.m_253186_(-11.43399F, -5.02898F, 3.14312F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.08333F, KeyframeAnimations.m_253186_(-15.28021F, -4.34747F, 2.71717F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.1F, KeyframeAnimations.m_253186_(-17.50787F, -3.84373F, 2.40233F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.11667F, KeyframeAnimations.m_253186_(-17.98625F, -3.60735F, 2.25459F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.25F, KeyframeAnimations.m_253186_(-11.37241F, -1.3145F, 0.82156F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.31667F, KeyframeAnimations.m_253186_(-9.18992F, -0.11287F, 0.07054F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.41667F, KeyframeAnimations.m_253186_(-7.94923F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.65F, KeyframeAnimations.m_253186_(-0.47261F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.2F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Rotation channel for front_toe_r_m1. Its keys hold (0, 0, 0) at both 0.0 and 0.71667, so the
     * toe stays still until 0.73333, late in the paw's forward swing.
     */
    private static void addPounceFrontToeRM1Rotation(AnimationDefinition.Builder pBuilder) {
        // At every key, y is -2.6 times x and z is -0.4 times x, so the toe turns about one fixed
        // tilted axis. For example, x = 2.16 at 0.75 gives y = -5.616 and z = -0.864, and the 10.0
        // peak at 0.83333 gives (10, -26, -4). The peak holds almost unchanged until 0.98333, then
        // falls to about 0.05 by 1.38333, and the channel stays flat until the zero key at 2.2.
        pBuilder.m_232279_("front_toe_r_m1", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.71667F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.73333F, KeyframeAnimations.m_253186_(0.48569F, -1.26281F, -0.19428F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.75F, KeyframeAnimations.m_253186_(2.16F, -5.616F, -0.864F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.78333F, KeyframeAnimations.m_253186_(6.95213F, -18.07553F, -2.78085F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.8F, KeyframeAnimations.m_253186_(8.96F, -23.296F, -3.584F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.81667F, KeyframeAnimations.m_253186_(9.96747F, -25.91543F, -3.98699F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.83333F, KeyframeAnimations.m_253186_(10.0F, -26.0F, -4.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.98333F, KeyframeAnimations.m_253186_(9.99341F, -25.98286F, -3.99736F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.0F, KeyframeAnimations.m_253186_(9.77709F, -25.42044F, -3.91084F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.03333F, KeyframeAnimations.m_253186_(8.62638F, -22.42858F, -3.45055F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.1F, KeyframeAnimations.m_253186_(5.18519F, -13.48148F, -2.07407F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.13333F, KeyframeAnimations.m_253186_(3.8858F, -10.10309F, -1.55432F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.21667F, KeyframeAnimations.m_253186_(3.00673F, -7.81749F, -1.20269F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.33333F, KeyframeAnimations.m_253186_(0.66021F, -1.71654F, -0.26408F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.38333F, KeyframeAnimations.m_253186_(0.04831F, -0.12561F, -0.01932F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.2F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Second channel under the same front_toe_r_m1 string, passing f_232250_ and m_253126_ instead
     * of the rotation pair, so the toe also shifts along x while it turns.
     */
    private static void addPounceFrontToeRM1Position(AnimationDefinition.Builder pBuilder) {
        // Each x offset here is 0.065 times the rotation x at the same time in the method above.
        // For example, 2.16 gives 0.1404 at 0.75, 10.0 gives the 0.65 peak at 0.83333, and 3.8858
        // gives 0.25258 at 1.13333. This array has only nine keys, so between shared times its
        // curve need not track the rotation exactly. Keeping that ratio when editing either array
        // keeps the slide and the turn in step.
        pBuilder.m_232279_("front_toe_r_m1", new AnimationChannel(AnimationChannel.Targets.f_232250_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.71667F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.75F, KeyframeAnimations.m_253126_(0.1404F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.8F, KeyframeAnimations.m_253126_(0.5824F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.83333F, KeyframeAnimations.m_253126_(0.65F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.0F, KeyframeAnimations.m_253126_(0.63551F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.13333F, KeyframeAnimations.m_253126_(0.25258F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.38333F, KeyframeAnimations.m_253126_(0.00314F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.2F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Rotation channel for the middle toe, front_toe_r_0, with the same still start up to 0.71667
     * and the same zero end at 2.2 as the other toes.
     */
    private static void addPounceFrontToeR0Rotation(AnimationDefinition.Builder pBuilder) {
        // Only x moves here, and at each of its times it equals the x of front_toe_r_m1 and
        // front_toe_r_p1, for instance 8.96 at 0.8 and 9.77709 at 1.0. It has no keys at 0.78333,
        // 0.81667, 0.98333, 1.03333, 1.1, 1.21667 or 1.33333, so between keys its x may differ
        // slightly from the outer toes'.
        pBuilder.m_232279_("front_toe_r_0", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.71667F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.73333F, KeyframeAnimations.m_253186_(0.48569F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.75F, KeyframeAnimations.m_253186_(2.16F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.8F, KeyframeAnimations.m_253186_(8.96F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.83333F, KeyframeAnimations.m_253186_(10.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.0F, KeyframeAnimations.m_253186_(9.77709F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.13333F, KeyframeAnimations.m_253186_(3.8858F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.38333F, KeyframeAnimations.m_253186_(0.04831F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.2F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Rotation channel for front_toe_r_p1, using the same times and x values as front_toe_r_m1.
     */
    private static void addPounceFrontToeRP1Rotation(AnimationDefinition.Builder pBuilder) {
        // The y and z values are those of front_toe_r_m1 with the sign flipped, so y = 2.6x and z
        // = 0.4x. At the 0.83333 peak this gives (10, 26, 4) against the m1 toe's (10, -26, -4),
        // turning the two outer toes in opposite directions about y and z. Any edit to one of
        // these two arrays needs the matching sign-flipped edit in the other to keep them
        // symmetric.
        pBuilder.m_232279_("front_toe_r_p1", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.71667F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.73333F, KeyframeAnimations.m_253186_(0.48569F, 1.26281F, 0.19428F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.75F, KeyframeAnimations.m_253186_(2.16F, 5.616F, 0.864F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.78333F, KeyframeAnimations.m_253186_(6.95213F, 18.07553F, 2.78085F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.8F, KeyframeAnimations.m_253186_(8.96F, 23.296F, 3.584F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.81667F, KeyframeAnimations.m_253186_(9.96747F, 25.91543F, 3.98699F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.83333F, KeyframeAnimations.m_253186_(10.0F, 26.0F, 4.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.98333F, KeyframeAnimations.m_253186_(9.99341F, 25.98286F, 3.99736F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.0F, KeyframeAnimations.m_253186_(9.77709F, 25.42044F, 3.91084F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.03333F, KeyframeAnimations.m_253186_(8.62638F, 22.42858F, 3.45055F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.1F, KeyframeAnimations.m_253186_(5.18519F, 13.48148F, 2.07407F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.13333F, KeyframeAnimations.m_253186_(3.8858F, 10.10309F, 1.55432F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.21667F, KeyframeAnimations.m_253186_(3.00673F, 7.81749F, 1.20269F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.33333F, KeyframeAnimations.m_253186_(0.66021F, 1.71654F, 0.26408F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.38333F, KeyframeAnimations.m_253186_(0.04831F, 0.12561F, 0.01932F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.2F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Position channel for front_toe_r_p1, added under the same string as its rotation channel and
     * with the same f_232250_ and m_253126_ pair used for front_toe_r_m1.
     */
    private static void addPounceFrontToeRP1Position(AnimationDefinition.Builder pBuilder) {
        // Offsets are the front_toe_r_m1 values negated, reaching -0.65 at 0.83333 against that
        // toe's 0.65, so the two outer toes shift along x in opposite directions. The zero keys at
        // 0.0, 0.71667 and 2.2 match the rotation channel's, so the slide and the turn start and
        // end together.
        pBuilder.m_232279_("front_toe_r_p1", new AnimationChannel(AnimationChannel.Targets.f_232250_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.71667F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.75F, KeyframeAnimations.m_253126_(-0.1404F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.8F, KeyframeAnimations.m_253126_(-0.5824F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.83333F, KeyframeAnimations.m_253126_(-0.65F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.0F, KeyframeAnimations.m_253126_(-0.63551F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.13333F, KeyframeAnimations.m_253126_(-0.25258F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.38333F, KeyframeAnimations.m_253126_(-0.00314F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.2F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }
}
