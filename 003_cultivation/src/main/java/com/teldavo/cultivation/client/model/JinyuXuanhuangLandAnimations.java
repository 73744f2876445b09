/*
 * Builds one keyframed clip, the public LAND constant, from sixteen part channels. createLand
 * makes a builder with a 2.4 s length, hands it to one private helper per part, and finishes it
 * once when the class is initialized. Each helper adds a single channel keyed by a part-name
 * string. Every keyframe pairs a time in seconds with a three-float value from m_253186_ and the
 * constant f_232229_. All channels share one timeline: a steady or 1.3 s repeating pose up to 1.5,
 * then a change that settles by 2.4, so retiming one part alone pulls it out of step with the
 * rest.
 */
package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.KeyframeAnimations;
import net.minecraft.client.animation.AnimationChannel.Interpolations;

// Helpers that add the neck, head and crest rotation channels to the land animation.
public final class JinyuXuanhuangLandAnimations {
    /**
     * The whole Land clip: every channel helper of this class on one builder. Its length is the
     * last keyframe time among those channels (2.4F), so no channel is cut short.
     */
    public static final AnimationDefinition LAND = createLand();

    /**
     * The only caller is the LAND initializer, so this runs once, during class initialization, and
     * every later read of LAND sees the same definition. The helpers read nothing but the builder
     * they are given and touch no static field, so the order in which this class initializes its
     * static members cannot hand them an unset value. Each helper adds to the same builder in
     * place and returns nothing. The builder therefore holds all sixteen channels before the
     * single finishing call at the end turns it into the returned definition.
     */
    private static AnimationDefinition createLand() {
        // The 2.4F given here agrees with the final keyframe of every helper below, each of which
        // ends at 2.4, written as 2.4F, 2.40F or 2.40000F. The number has to move with the data:
        // retiming the wings to settle at 2.6 instead of 2.06667, for example, would put keyframes
        // past a clip that still declares 2.4. Shortening the clip below 2.4 would instead leave
        // the last settling keyframes of every part outside it.
        AnimationDefinition.Builder builder = AnimationDefinition.Builder.m_232275_(2.4F);
        // The neck and head hold a fixed first value through 1.5, 8.0 and 4.0, so the head sits at
        // half the neck. They fall over the same span afterwards, and at 2.0 the ratio is half
        // again: 0.18633 on the neck against 0.09316 on the head. Between those two times the
        // head's curve is not a scaled copy of the neck's; at 1.8 it reads 1.83334 against
        // 3.31563.
        addLandNeckRotation(builder);
        addLandHeadRotation(builder);
        // The crest and mantle are tied together. Through 1.5 the mantle's first value is exactly
        // one more than the crest's at each shared time: -8.64597 against -9.64597 at 0.0, and
        // -7.0 against -8.0 at 0.2. From 2.1 to 2.4 it is exactly half the crest's: 0.44084
        // against 0.88168 at 2.4. Both lists use the same keyframe times, so editing one channel
        // without the other breaks these relations.
        addLandCrestRotation(builder);
        addLandMantleRotation(builder);
        // wing_l and wing_r (the call two lines down) are mirror images. At every keyframe, and
        // both lists use the same times, the right wing's second and third values are the
        // negatives of the left wing's. At 0.0 the left wing is (0, -4, -30.5746) and the right is
        // (0, 4, 30.5746); at the end they are (0, -5, 80) and (0, 5, -80). Any edit to one wing
        // needs the sign-flipped edit on the other.
        addLandWingLRotation(builder);
        // foot_l and foot_r (two lines down) carry the same keyframe times and the same numbers.
        // The right foot's values are only written with more trailing zeros, for example 25.0000F
        // against 25.0f, which are equal floats. Both feet therefore move together, and changing
        // one alone makes them differ.
        addLandFootLRotation(builder);
        addLandWingRRotation(builder);
        addLandFootRRotation(builder);
        // tail_base follows the feet for the first part of the fall after 1.5, scaled by 6/25. At
        // 1.53333 the foot reads 24.7357 and the tail base 5.93657, both 0.98943 of their held
        // values of 25 and 6. The same ratio holds at 1.56667, 1.6, 1.63333 and 1.7, then breaks
        // at 1.8, where the foot reads 11.31928 and the tail base 2.59204.
        addLandTailBaseRotation(builder);
        // The tail segments tail_1, tail_3, tail_4 and tail_5 all repeat on a 1.3 s cycle. Each
        // segment's values at 0.0, 0.1 and 0.2 reappear exactly at 1.3, 1.4 and 1.5. The peak of
        // the second value comes earlier at each later segment in this list: at 0.46667 for
        // tail_1, 0.33333 for tail_3, 0.26667 for tail_4 and 0.2 for tail_5. This shift is what
        // staggers the segments, so retiming one segment alone breaks the sequence.
        addLandTail1Rotation(builder);
        addLandTail3Rotation(builder);
        // Each tail_tip channel is derived from the tail segment added just before it. At every
        // time both lists share, the second and third values are equal. The first value is 5/3 of
        // the segment's up to 1.5 and twice the segment's from 2.1 on. For tail_3 at 0.0, 0.31048
        // × 5/3 gives the tip's 0.51747; at 2.4, -0.05493 × 2 gives -0.10986. Between 1.5 and 2.1
        // neither ratio holds; at 1.8 the values are 0.09343 against 0.11463.
        addLandTailTip3Rotation(builder);
        addLandTail4Rotation(builder);
        // The tail_4 pair keeps the same derived relation. The tip's 1.57664 at 0.0 is 0.94598 ×
        // 5/3, and its -0.39076 at 2.4 is -0.19538 × 2. At 2.0 the tip and the segment share the
        // second and third values -1.0719 and 0.48007.
        addLandTailTip4Rotation(builder);
        addLandTail5Rotation(builder);
        // The tail_5 pair also keeps that relation. The tip's 2.41087 at 0.0 is 1.44652 × 5/3, and
        // its -0.64926 at 2.4 is -0.32463 × 2. This pair ends with the largest settled offsets of
        // the tail: tail_5's second value at 2.4 is -0.96581, against -0.73493 for tail_4,
        // -0.41992 for tail_3 and 0.31277 for tail_1.
        addLandTailTip5Rotation(builder);
        // The finishing call is made only after all sixteen helpers have added their channels. Its
        // result is returned to the LAND initializer, which keeps it as the one shared clip.
        // Helpers called after this point would have no effect on LAND, because the field is
        // assigned only once.
        return builder.m_232282_();
    }


    /**
     * Holds the neck at (8.0, 0, 0) for sixteen keyframes, one every 0.1 s from 0.0 to 1.5. It
     * then brings the first value down to a low of 0.06335 at 2.03333, and lets it climb back to
     * 0.47023 at 2.4. The second and third values are 0.0 in every keyframe. The rebound after
     * 2.03333 means the neck does not end at rest, unlike the feet, which reach exactly 0.0 at
     * 2.4.
     */
    private static void addLandNeckRotation(AnimationDefinition.Builder builder) {
        // The part is picked out only by the string "neck", so the compiler cannot catch a
        // misspelling. Keyframes after 1.5 are spaced 1/30 s apart (1.53333, 1.56667, 1.6,
        // 1.63333) where the fall starts to bend. The spacing opens to 0.0667 and 0.1 s on the
        // straighter middle stretch, then tightens again from 1.86667 to 2.03333 around the low
        // point. The 0.1 s steps return from 2.1 to 2.4.
        builder.m_232279_("neck", new net.minecraft.client.animation.AnimationChannel(
                net.minecraft.client.animation.AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(8.0F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(8.0F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(8.0F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(8.0F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(8.0F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(8.0F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(8.0F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(8.0F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(8.0F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(8.0F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(8.0F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(8.0F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(8.0F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(8.0F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(8.0F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(8.0F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.53333F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(7.90976F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.56667F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(7.65545F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(7.2618F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.63333F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(6.75314F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(5.48664F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(3.31563F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.86667F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(1.9508F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(1.35826F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.93333F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(0.85329F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.96667F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(0.456F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(0.18633F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.03333F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(0.06335F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(0.12515F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(0.24721F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(0.36319F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(0.47023F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Holds the head at (4.0, 0, 0) for the same sixteen 0.1 s keyframes as the neck. After 1.5
     * the third value is always minus one quarter of the second: -0.35104 pairs with 0.08776 at
     * 1.8, and 1.17557 with -0.29389 at 2.4. The second value first dips negative to -0.35104,
     * passes 0 exactly at 2.0 (the keyframe (0.09316, 0, 0)), then rises. From 2.1 on, the first
     * value is also -0.3 times the second, for example -0.18541 against 0.61803 at 2.2.
     */
    private static void addLandHeadRotation(AnimationDefinition.Builder builder) {
        // Writing "head" here attaches the channel by name alone. Its keyframe times after 1.5 are
        // 1.53333, 1.6, 1.7, 1.8, 1.9 and 1.96667, coarser than the neck's. As a result, the head
        // has no keyframe at 1.56667 or 1.63333 even though the neck does.
        builder.m_232279_("head", new net.minecraft.client.animation.AnimationChannel(
                net.minecraft.client.animation.AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(4.0F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(4.0F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(4.0F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(4.0F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(4.0F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(4.0F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(4.0F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(4.0F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(4.0F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(4.0F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(4.0F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(4.0F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(4.0F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(4.0F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(4.0F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(4.0F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.53333F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(3.96196F, -0.01415F, 0.00354F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(3.68213F, -0.10245F, 0.02561F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(2.87976F, -0.27287F, 0.06822F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(1.83334F, -0.35104F, 0.08776F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(0.807F, -0.25575F, 0.06394F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.96667F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(0.27709F, -0.09818F, 0.02455F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(0.09316F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.03333F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(-0.02051F, 0.10438F, -0.02609F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(-0.09386F, 0.31287F, -0.07822F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(-0.18541F, 0.61803F, -0.15451F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(-0.27239F, 0.90798F, -0.227F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(-0.35267F, 1.17557F, -0.29389F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Swings the crest's first value on a 1.3 s cycle around -8 with an amplitude of about 2. It
     * reads -9.64597 at both 0.0 and 1.3, and -8.0 at both 0.2 and 1.5. The turning points are
     * -6.00162 at 0.53333 and -9.99838 at 1.16667. After 1.5 the value leaves the cycle and runs
     * toward zero. It changes sign between 2.0 (-0.15544) and 2.03333 (0.05957) and ends at
     * 0.88168. The other two values stay 0.0 throughout.
     */
    private static void addLandCrestRotation(AnimationDefinition.Builder builder) {
        // The keyframes at 0.53333 and 1.16667 are the only ones off the 0.1 s grid before 1.5,
        // and they sit on the cycle's turning points. Their 0.1 s neighbours just miss those
        // extremes: -6.01458 at 0.5 and -9.98542 at 1.2. Removing either keyframe would flatten
        // the swing at that end.
        builder.m_232279_("crest", new net.minecraft.client.animation.AnimationChannel(
                net.minecraft.client.animation.AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(-9.64597F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(-8.92945F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(-8.0F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(-7.07055F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(-6.35403F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(-6.01458F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.53333F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(-6.00162F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(-6.12997F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(-6.67375F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(-7.52137F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(-8.47863F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(-9.32625F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(-9.87003F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.16667F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(-9.99838F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(-9.98542F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(-9.64597F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(-8.92945F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(-8.0F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.53333F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(-7.60864F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(-6.53118F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(-4.64913F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(-2.86162F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(-1.31096F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.96667F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(-0.473F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(-0.15544F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.03333F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(0.05957F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(0.23465F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(0.46353F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(0.68099F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(0.88168F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Follows the crest's timing keyframe for keyframe, with the same list of times. Its first
     * value runs between -5.00162 at 0.53333 and -8.99838 at 1.16667, and repeats at 1.3 the
     * -8.64597 it had at 0.0. After 1.5 it heads toward zero, changes sign between 2.0 (-0.13215)
     * and 2.03333 (0.02313), and ends at 0.44084. The second and third values are 0.0 in every
     * keyframe.
     */
    private static void addLandMantleRotation(AnimationDefinition.Builder builder) {
        // Here the keyframes go in as an explicit Keyframe[], while the neck, head and crest
        // helpers pass them as separate arguments. Both shapes hand the same kind of keyframe list
        // to the AnimationChannel constructor, so the form does not change the data. Only the
        // keyframe values and times matter for matching the crest.
        builder.m_232279_("mantle", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(-8.64597f, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.1F, KeyframeAnimations.m_253186_(-7.92945f, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.2F, KeyframeAnimations.m_253186_(-7.0f, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.3F, KeyframeAnimations.m_253186_(-6.07055f, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.4F, KeyframeAnimations.m_253186_(-5.35403f, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.5F, KeyframeAnimations.m_253186_(-5.01458f, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.53333F, KeyframeAnimations.m_253186_(-5.00162f, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.6F, KeyframeAnimations.m_253186_(-5.12997f, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.7F, KeyframeAnimations.m_253186_(-5.67375f, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.8F, KeyframeAnimations.m_253186_(-6.52137f, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.9F, KeyframeAnimations.m_253186_(-7.47863f, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.0F, KeyframeAnimations.m_253186_(-8.32625f, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.1F, KeyframeAnimations.m_253186_(-8.87003f, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.16667F, KeyframeAnimations.m_253186_(-8.99838f, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.2F, KeyframeAnimations.m_253186_(-8.98542f, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.3F, KeyframeAnimations.m_253186_(-8.64597f, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.4F, KeyframeAnimations.m_253186_(-7.92945f, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.5F, KeyframeAnimations.m_253186_(-7.0f, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.53333F, KeyframeAnimations.m_253186_(-6.6139f, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.6F, KeyframeAnimations.m_253186_(-5.57991f, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.7F, KeyframeAnimations.m_253186_(-3.84733f, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.8F, KeyframeAnimations.m_253186_(-2.29797f, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.9F, KeyframeAnimations.m_253186_(-1.03248f, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.96667F, KeyframeAnimations.m_253186_(-0.37427f, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.0F, KeyframeAnimations.m_253186_(-0.13215f, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.03333F, KeyframeAnimations.m_253186_(0.02313f, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.1F, KeyframeAnimations.m_253186_(0.11733f, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.2F, KeyframeAnimations.m_253186_(0.23176f, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.3F, KeyframeAnimations.m_253186_(0.34049f, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.4F, KeyframeAnimations.m_253186_(0.44084f, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Keeps the first value at 0 and the second at -4 while the third swings on a 1.3 s cycle
     * around -10 with an amplitude of about 25. The third value peaks at 14.97974 at 0.53333 and
     * bottoms at -34.97974 at 1.16667, and repeats its 0.0 value, -30.5746, at 1.3. After 1.5 it
     * climbs from -10 to 80 by 2.06667 while the second value drifts from -4 to -5. The pose (0,
     * -5, 80) is then repeated at 2.1, 2.2, 2.3 and 2.4.
     */
    private static void addLandWingLRotation(AnimationDefinition.Builder builder) {
        // The swing is sampled every 1/30 s except between 0.8 and 0.9, the one 0.1 s step in the
        // cycle. That gap lies on the nearly straight middle of the downswing: the midpoint of
        // -4.01711 and -15.98289 is exactly -10.0, the cycle's centre. A keyframe added there
        // would need to fit that line. The repeated end keyframes from 2.1 keep the folded value
        // fixed until the clip's 2.4 end.
        builder.m_232279_("wing_l", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, -4.0f, -30.5746f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.03333F, KeyframeAnimations.m_253186_(0.0F, -4.0f, -28.03034f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.06667F, KeyframeAnimations.m_253186_(0.0F, -4.0f, -25.01823f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.0F, -4.0f, -21.61808f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.13333F, KeyframeAnimations.m_253186_(0.0F, -4.0f, -17.91708f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.16667F, KeyframeAnimations.m_253186_(0.0F, -4.0f, -14.00988f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.0F, -4.0f, -10.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.23333F, KeyframeAnimations.m_253186_(0.0F, -4.0f, -5.99012f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.26667F, KeyframeAnimations.m_253186_(0.0F, -4.0f, -2.08292f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.3F, KeyframeAnimations.m_253186_(0.0F, -4.0f, 1.61808f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.33333F, KeyframeAnimations.m_253186_(0.0F, -4.0f, 5.01823f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.36667F, KeyframeAnimations.m_253186_(0.0F, -4.0f, 8.03034f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.4F, KeyframeAnimations.m_253186_(0.0F, -4.0f, 10.5746f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.43333F, KeyframeAnimations.m_253186_(0.0F, -4.0f, 12.58609f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.46667F, KeyframeAnimations.m_253186_(0.0F, -4.0f, 14.01306f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.5F, KeyframeAnimations.m_253186_(0.0F, -4.0f, 14.81772f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.53333F, KeyframeAnimations.m_253186_(0.0F, -4.0f, 14.97974f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.56667F, KeyframeAnimations.m_253186_(0.0F, -4.0f, 14.49469f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.6F, KeyframeAnimations.m_253186_(0.0F, -4.0f, 13.37541f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.63333F, KeyframeAnimations.m_253186_(0.0F, -4.0f, 11.65084f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.66667F, KeyframeAnimations.m_253186_(0.0F, -4.0f, 9.36487f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.7F, KeyframeAnimations.m_253186_(0.0F, -4.0f, 6.57807f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.73333F, KeyframeAnimations.m_253186_(0.0F, -4.0f, 3.36199f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.76667F, KeyframeAnimations.m_253186_(0.0F, -4.0f, -0.20121f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.8F, KeyframeAnimations.m_253186_(0.0F, -4.0f, -4.01711f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.9F, KeyframeAnimations.m_253186_(0.0F, -4.0f, -15.98289f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.93333F, KeyframeAnimations.m_253186_(0.0F, -4.0f, -19.79879f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.96667F, KeyframeAnimations.m_253186_(0.0F, -4.0f, -23.36199f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.0F, KeyframeAnimations.m_253186_(0.0F, -4.0f, -26.57807f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.03333F, KeyframeAnimations.m_253186_(0.0F, -4.0f, -29.36487f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.06667F, KeyframeAnimations.m_253186_(0.0F, -4.0f, -31.65084f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.1F, KeyframeAnimations.m_253186_(0.0F, -4.0f, -33.37541f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.13333F, KeyframeAnimations.m_253186_(0.0F, -4.0f, -34.49469f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.16667F, KeyframeAnimations.m_253186_(0.0F, -4.0f, -34.97974f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.2F, KeyframeAnimations.m_253186_(0.0F, -4.0f, -34.81772f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.23333F, KeyframeAnimations.m_253186_(0.0F, -4.0f, -34.01306f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.26667F, KeyframeAnimations.m_253186_(0.0F, -4.0f, -32.58609f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.3F, KeyframeAnimations.m_253186_(0.0F, -4.0f, -30.5746f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.33333F, KeyframeAnimations.m_253186_(0.0F, -4.0f, -28.03034f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.36667F, KeyframeAnimations.m_253186_(0.0F, -4.0f, -25.01823f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.4F, KeyframeAnimations.m_253186_(0.0F, -4.0f, -21.61808f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.43333F, KeyframeAnimations.m_253186_(0.0F, -4.0f, -17.91708f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.46667F, KeyframeAnimations.m_253186_(0.0F, -4.0f, -14.00988f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.5F, KeyframeAnimations.m_253186_(0.0F, -4.0f, -10.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.53333F, KeyframeAnimations.m_253186_(0.0F, -4.01057f, -5.08103f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.56667F, KeyframeAnimations.m_253186_(0.0F, -4.04052f, 1.24302f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.6F, KeyframeAnimations.m_253186_(0.0F, -4.08715f, 8.44926f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.66667F, KeyframeAnimations.m_253186_(0.0F, -4.21984f, 23.85192f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.7F, KeyframeAnimations.m_253186_(0.0F, -4.30053f, 31.43873f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.73333F, KeyframeAnimations.m_253186_(0.0F, -4.38722f, 38.6904f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.76667F, KeyframeAnimations.m_253186_(0.0F, -4.47729f, 45.50789f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.8F, KeyframeAnimations.m_253186_(0.0F, -4.56799f, 51.84086f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.83333F, KeyframeAnimations.m_253186_(0.0F, -4.6567f, 57.67829f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.86667F, KeyframeAnimations.m_253186_(0.0F, -4.74075f, 63.01767f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.9F, KeyframeAnimations.m_253186_(0.0F, -4.81743f, 67.83638f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.93333F, KeyframeAnimations.m_253186_(0.0F, -4.8841f, 72.0781f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.96667F, KeyframeAnimations.m_253186_(0.0F, -4.93809f, 75.62703f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.0F, KeyframeAnimations.m_253186_(0.0F, -4.97671f, 78.28995f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.03333F, KeyframeAnimations.m_253186_(0.0F, -4.9973f, 79.79306f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.06667F, KeyframeAnimations.m_253186_(0.0F, -5.0f, 80.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.1F, KeyframeAnimations.m_253186_(0.0F, -5.0f, 80.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.2F, KeyframeAnimations.m_253186_(0.0F, -5.0f, 80.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.3F, KeyframeAnimations.m_253186_(0.0F, -5.0f, 80.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.4F, KeyframeAnimations.m_253186_(0.0F, -5.0f, 80.0f), AnimationChannel.Interpolations.f_232229_)}));
    }

/**
 * Keyframe data for the landing animation, split into one builder method per model part. Each
 * method adds a single channel to the builder it is given and returns nothing. Both channels run
 * from 0.0s to 2.4s and change character at 1.5s, so timing edits need to be made to both
 * together.
 */
    // Left foot holds a 25 degree pitch, then settles back to rest after 1.5s
    private static void addLandFootLRotation(AnimationDefinition.Builder b) {
        // Sixteen keyframes hold (25, 0, 0) every 0.1 s up to 1.5. After that the first value
        // falls to a low of 9.13882 at 1.9, rises a little to 10.61047 at 2.06667, and then drops
        // to exactly 0.0 at 2.4. The other two values are 0.0 throughout. The sampling skips
        // 1.73333, 1.96667, 2.23333 and 2.26667, so 2.2 (7.17582) to 2.3 (2.62548) is a single
        // step.
        b.m_232279_("foot_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(25.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1f, KeyframeAnimations.m_253186_(25.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2f, KeyframeAnimations.m_253186_(25.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3f, KeyframeAnimations.m_253186_(25.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4f, KeyframeAnimations.m_253186_(25.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5f, KeyframeAnimations.m_253186_(25.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6f, KeyframeAnimations.m_253186_(25.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7f, KeyframeAnimations.m_253186_(25.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8f, KeyframeAnimations.m_253186_(25.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9f, KeyframeAnimations.m_253186_(25.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0f, KeyframeAnimations.m_253186_(25.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1f, KeyframeAnimations.m_253186_(25.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2f, KeyframeAnimations.m_253186_(25.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3f, KeyframeAnimations.m_253186_(25.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4f, KeyframeAnimations.m_253186_(25.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5f, KeyframeAnimations.m_253186_(25.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.53333f, KeyframeAnimations.m_253186_(24.7357f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.56667f, KeyframeAnimations.m_253186_(23.98702f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6f, KeyframeAnimations.m_253186_(22.82119f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.63333f, KeyframeAnimations.m_253186_(21.30481f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.66667f, KeyframeAnimations.m_253186_(19.50408f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7f, KeyframeAnimations.m_253186_(17.48685f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.76667f, KeyframeAnimations.m_253186_(13.12124f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8f, KeyframeAnimations.m_253186_(11.31928f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.83333f, KeyframeAnimations.m_253186_(10.06594f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.86667f, KeyframeAnimations.m_253186_(9.36228f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9f, KeyframeAnimations.m_253186_(9.13882f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.93333f, KeyframeAnimations.m_253186_(9.28169f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0f, KeyframeAnimations.m_253186_(10.09878f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.03333f, KeyframeAnimations.m_253186_(10.4743f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.06667f, KeyframeAnimations.m_253186_(10.61047f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1f, KeyframeAnimations.m_253186_(10.28047f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.13333f, KeyframeAnimations.m_253186_(9.54661f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.16667f, KeyframeAnimations.m_253186_(8.4863f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2f, KeyframeAnimations.m_253186_(7.17582f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3f, KeyframeAnimations.m_253186_(2.62548f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.33333f, KeyframeAnimations.m_253186_(1.30305f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.36667f, KeyframeAnimations.m_253186_(0.35858f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)));
    }

    // Right wing flaps until 1.5s, then folds down to -80 degrees and holds
    private static void addLandWingRRotation(AnimationDefinition.Builder b) {
        // Uses the same times as wing_l with the second and third values negated. The second value
        // goes from 4 to 5 and the third swings around 10 instead of -10. The cycle's third value
        // crosses zero between 0.73333 (-3.36199) and 0.76667 (0.20121). After 1.5 it passes zero
        // again between 1.53333 (5.08103) and 1.56667 (-1.24302) on its way to the held fold.
        b.m_232279_("wing_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 4.0f, 30.5746f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.03333f, KeyframeAnimations.m_253186_(0.0f, 4.0f, 28.03034f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.06667f, KeyframeAnimations.m_253186_(0.0f, 4.0f, 25.01823f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1f, KeyframeAnimations.m_253186_(0.0f, 4.0f, 21.61808f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.13333f, KeyframeAnimations.m_253186_(0.0f, 4.0f, 17.91708f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.16667f, KeyframeAnimations.m_253186_(0.0f, 4.0f, 14.00988f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2f, KeyframeAnimations.m_253186_(0.0f, 4.0f, 10.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.23333f, KeyframeAnimations.m_253186_(0.0f, 4.0f, 5.99012f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.26667f, KeyframeAnimations.m_253186_(0.0f, 4.0f, 2.08292f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3f, KeyframeAnimations.m_253186_(0.0f, 4.0f, -1.61808f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.33333f, KeyframeAnimations.m_253186_(0.0f, 4.0f, -5.01823f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.36667f, KeyframeAnimations.m_253186_(0.0f, 4.0f, -8.03034f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4f, KeyframeAnimations.m_253186_(0.0f, 4.0f, -10.5746f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.43333f, KeyframeAnimations.m_253186_(0.0f, 4.0f, -12.58609f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.46667f, KeyframeAnimations.m_253186_(0.0f, 4.0f, -14.01306f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5f, KeyframeAnimations.m_253186_(0.0f, 4.0f, -14.81772f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.53333f, KeyframeAnimations.m_253186_(0.0f, 4.0f, -14.97974f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.56667f, KeyframeAnimations.m_253186_(0.0f, 4.0f, -14.49469f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6f, KeyframeAnimations.m_253186_(0.0f, 4.0f, -13.37541f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.63333f, KeyframeAnimations.m_253186_(0.0f, 4.0f, -11.65084f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.66667f, KeyframeAnimations.m_253186_(0.0f, 4.0f, -9.36487f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7f, KeyframeAnimations.m_253186_(0.0f, 4.0f, -6.57807f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.73333f, KeyframeAnimations.m_253186_(0.0f, 4.0f, -3.36199f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.76667f, KeyframeAnimations.m_253186_(0.0f, 4.0f, 0.20121f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8f, KeyframeAnimations.m_253186_(0.0f, 4.0f, 4.01711f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9f, KeyframeAnimations.m_253186_(0.0f, 4.0f, 15.98289f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.93333f, KeyframeAnimations.m_253186_(0.0f, 4.0f, 19.79879f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.96667f, KeyframeAnimations.m_253186_(0.0f, 4.0f, 23.36199f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0f, KeyframeAnimations.m_253186_(0.0f, 4.0f, 26.57807f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.03333f, KeyframeAnimations.m_253186_(0.0f, 4.0f, 29.36487f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.06667f, KeyframeAnimations.m_253186_(0.0f, 4.0f, 31.65084f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1f, KeyframeAnimations.m_253186_(0.0f, 4.0f, 33.37541f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.13333f, KeyframeAnimations.m_253186_(0.0f, 4.0f, 34.49469f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.16667f, KeyframeAnimations.m_253186_(0.0f, 4.0f, 34.97974f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2f, KeyframeAnimations.m_253186_(0.0f, 4.0f, 34.81772f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.23333f, KeyframeAnimations.m_253186_(0.0f, 4.0f, 34.01306f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.26667f, KeyframeAnimations.m_253186_(0.0f, 4.0f, 32.58609f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3f, KeyframeAnimations.m_253186_(0.0f, 4.0f, 30.5746f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.33333f, KeyframeAnimations.m_253186_(0.0f, 4.0f, 28.03034f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.36667f, KeyframeAnimations.m_253186_(0.0f, 4.0f, 25.01823f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4f, KeyframeAnimations.m_253186_(0.0f, 4.0f, 21.61808f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.43333f, KeyframeAnimations.m_253186_(0.0f, 4.0f, 17.91708f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.46667f, KeyframeAnimations.m_253186_(0.0f, 4.0f, 14.00988f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5f, KeyframeAnimations.m_253186_(0.0f, 4.0f, 10.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.53333f, KeyframeAnimations.m_253186_(0.0f, 4.01057f, 5.08103f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.56667f, KeyframeAnimations.m_253186_(0.0f, 4.04052f, -1.24302f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6f, KeyframeAnimations.m_253186_(0.0f, 4.08715f, -8.44926f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.66667f, KeyframeAnimations.m_253186_(0.0f, 4.21984f, -23.85192f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7f, KeyframeAnimations.m_253186_(0.0f, 4.30053f, -31.43873f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.73333f, KeyframeAnimations.m_253186_(0.0f, 4.38722f, -38.6904f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.76667f, KeyframeAnimations.m_253186_(0.0f, 4.47729f, -45.50789f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8f, KeyframeAnimations.m_253186_(0.0f, 4.56799f, -51.84086f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.83333f, KeyframeAnimations.m_253186_(0.0f, 4.6567f, -57.67829f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.86667f, KeyframeAnimations.m_253186_(0.0f, 4.74075f, -63.01767f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9f, KeyframeAnimations.m_253186_(0.0f, 4.81743f, -67.83638f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.93333f, KeyframeAnimations.m_253186_(0.0f, 4.8841f, -72.0781f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.96667f, KeyframeAnimations.m_253186_(0.0f, 4.93809f, -75.62703f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0f, KeyframeAnimations.m_253186_(0.0f, 4.97671f, -78.28995f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.03333f, KeyframeAnimations.m_253186_(0.0f, 4.9973f, -79.79306f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.06667f, KeyframeAnimations.m_253186_(0.0f, 5.0f, -80.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1f, KeyframeAnimations.m_253186_(0.0f, 5.0f, -80.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2f, KeyframeAnimations.m_253186_(0.0f, 5.0f, -80.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3f, KeyframeAnimations.m_253186_(0.0f, 5.0f, -80.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4f, KeyframeAnimations.m_253186_(0.0f, 5.0f, -80.0f), AnimationChannel.Interpolations.f_232229_)));
    }

/**
 * Keyframe channels of the landing animation: right foot, tail base and first tail segment.
 */
    private static void addLandFootRRotation(AnimationDefinition.Builder builder) {
        // This right-foot channel repeats foot_l's data value for value, including the same gaps
        // in sampling: nothing between 1.7 and 1.76667, none at 1.96667, and 2.20F directly
        // followed by 2.30F. The trailing zeros in numbers such as 0.0000F do not change the
        // floats, so the two feet produce identical curves.
        builder.m_232279_("foot_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.00F, KeyframeAnimations.m_253186_(25.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.10F, KeyframeAnimations.m_253186_(25.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.20F, KeyframeAnimations.m_253186_(25.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.30F, KeyframeAnimations.m_253186_(25.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.40F, KeyframeAnimations.m_253186_(25.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.50F, KeyframeAnimations.m_253186_(25.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.60F, KeyframeAnimations.m_253186_(25.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.70F, KeyframeAnimations.m_253186_(25.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.80F, KeyframeAnimations.m_253186_(25.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.90F, KeyframeAnimations.m_253186_(25.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.00F, KeyframeAnimations.m_253186_(25.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.10F, KeyframeAnimations.m_253186_(25.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.20F, KeyframeAnimations.m_253186_(25.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.30F, KeyframeAnimations.m_253186_(25.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.40F, KeyframeAnimations.m_253186_(25.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.50F, KeyframeAnimations.m_253186_(25.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.53333F, KeyframeAnimations.m_253186_(24.7357F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.56667F, KeyframeAnimations.m_253186_(23.98702F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.60F, KeyframeAnimations.m_253186_(22.82119F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.63333F, KeyframeAnimations.m_253186_(21.30481F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.66667F, KeyframeAnimations.m_253186_(19.50408F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.70F, KeyframeAnimations.m_253186_(17.48685F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.76667F, KeyframeAnimations.m_253186_(13.12124F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.80F, KeyframeAnimations.m_253186_(11.31928F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.83333F, KeyframeAnimations.m_253186_(10.06594F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.86667F, KeyframeAnimations.m_253186_(9.36228F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.90F, KeyframeAnimations.m_253186_(9.13882F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.93333F, KeyframeAnimations.m_253186_(9.28169F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.00F, KeyframeAnimations.m_253186_(10.09878F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.03333F, KeyframeAnimations.m_253186_(10.4743F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.06667F, KeyframeAnimations.m_253186_(10.61047F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.10F, KeyframeAnimations.m_253186_(10.28047F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.13333F, KeyframeAnimations.m_253186_(9.54661F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.16667F, KeyframeAnimations.m_253186_(8.4863F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.20F, KeyframeAnimations.m_253186_(7.17582F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.30F, KeyframeAnimations.m_253186_(2.62548F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.33333F, KeyframeAnimations.m_253186_(1.30305F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.36667F, KeyframeAnimations.m_253186_(0.35858F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.40F, KeyframeAnimations.m_253186_(0.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Holds (6, 0, 0) for sixteen keyframes to 1.5. The first value then falls to 0.0162 at
     * 2.03333 and is exactly 0.0 at 2.1, 2.2, 2.3 and 2.4. Unlike the neck, whose first value
     * rebounds after its low, the tail base stays at rest for the last 0.3 s. The second and third
     * values are 0.0 throughout.
     */
    private static void addLandTailBaseRotation(AnimationDefinition.Builder builder) {
        // After 1.5 the tail base is sampled at 1.53333, 1.56667, 1.6, 1.63333, then every 0.1 s
        // with 1.96667 and 2.03333 added near the end of the fall. Its first value reaches zero in
        // the 2.03333 to 2.1 step.
        builder.m_232279_("tail_base", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.00F, KeyframeAnimations.m_253186_(6.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.10F, KeyframeAnimations.m_253186_(6.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.20F, KeyframeAnimations.m_253186_(6.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.30F, KeyframeAnimations.m_253186_(6.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.40F, KeyframeAnimations.m_253186_(6.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.50F, KeyframeAnimations.m_253186_(6.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.60F, KeyframeAnimations.m_253186_(6.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.70F, KeyframeAnimations.m_253186_(6.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.80F, KeyframeAnimations.m_253186_(6.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.90F, KeyframeAnimations.m_253186_(6.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.00F, KeyframeAnimations.m_253186_(6.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.10F, KeyframeAnimations.m_253186_(6.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.20F, KeyframeAnimations.m_253186_(6.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.30F, KeyframeAnimations.m_253186_(6.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.40F, KeyframeAnimations.m_253186_(6.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.50F, KeyframeAnimations.m_253186_(6.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.53333F, KeyframeAnimations.m_253186_(5.93657F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.56667F, KeyframeAnimations.m_253186_(5.75688F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.60F, KeyframeAnimations.m_253186_(5.47708F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.63333F, KeyframeAnimations.m_253186_(5.11315F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.70F, KeyframeAnimations.m_253186_(4.19684F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.80F, KeyframeAnimations.m_253186_(2.59204F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.90F, KeyframeAnimations.m_253186_(1.09542F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.96667F, KeyframeAnimations.m_253186_(0.37146F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.00F, KeyframeAnimations.m_253186_(0.13974F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.03333F, KeyframeAnimations.m_253186_(0.0162F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.10F, KeyframeAnimations.m_253186_(0.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.20F, KeyframeAnimations.m_253186_(0.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.30F, KeyframeAnimations.m_253186_(0.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.40F, KeyframeAnimations.m_253186_(0.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Moves the first two values on the shared 1.3 s cycle: (-0.99642, -1.2367) at both 0.0 and
     * 1.3. The first value stays within about ±1.8 (1.79135 at 0.46667, -1.79972 at 1.1) and the
     * second within about ±2 (1.99967 and -1.9961). The third value is 0.0 through 1.5, becomes
     * positive up to 0.18967 at 1.9, and from 2.1 on is exactly the negative of the first. For
     * example, at 2.4 the keyframe is (0.22718, 0.31277, -0.22718).
     */
    private static void addLandTail1Rotation(AnimationDefinition.Builder builder) {
        // tail_1 has no keyframe at 1.53333; its first keyframe after 1.5 is at 1.56667. Its third
        // value therefore leaves 0.0 across a 1/15 s step, where tail_3, tail_4 and tail_5 have a
        // keyframe at 1.53333.
        builder.m_232279_("tail_1", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.00F, KeyframeAnimations.m_253186_(-0.99642F, -1.2367F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.10F, KeyframeAnimations.m_253186_(-0.18565F, -0.36459F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.20F, KeyframeAnimations.m_253186_(0.66766F, 0.59104F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.30F, KeyframeAnimations.m_253186_(1.36801F, 1.41127F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.40F, KeyframeAnimations.m_253186_(1.75497F, 1.9082F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.46667F, KeyframeAnimations.m_253186_(1.79135F, 1.99967F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.50F, KeyframeAnimations.m_253186_(1.73989F, 1.96798F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.60F, KeyframeAnimations.m_253186_(1.32622F, 1.57692F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.70F, KeyframeAnimations.m_253186_(0.60873F, 0.82461F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.80F, KeyframeAnimations.m_253186_(-0.24822F, -0.11661F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.90F, KeyframeAnimations.m_253186_(-1.0483F, -1.03112F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.00F, KeyframeAnimations.m_253186_(-1.60822F, -1.70941F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.10F, KeyframeAnimations.m_253186_(-1.79972F, -1.9961F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.13333F, KeyframeAnimations.m_253186_(-1.77137F, -1.99029F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.20F, KeyframeAnimations.m_253186_(-1.57893F, -1.8255F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.30F, KeyframeAnimations.m_253186_(-0.99642F, -1.2367F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.40F, KeyframeAnimations.m_253186_(-0.18565F, -0.36459F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.50F, KeyframeAnimations.m_253186_(0.66766F, 0.59104F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.56667F, KeyframeAnimations.m_253186_(1.0962F, 1.08047F, 0.01935F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.60F, KeyframeAnimations.m_253186_(1.20887F, 1.20929F, 0.03991F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.63333F, KeyframeAnimations.m_253186_(1.24602F, 1.25186F, 0.0646F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.70F, KeyframeAnimations.m_253186_(1.10985F, 1.09502F, 0.11771F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.80F, KeyframeAnimations.m_253186_(0.5723F, 0.4700F, 0.17934F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.90F, KeyframeAnimations.m_253186_(0.05245F, -0.14088F, 0.18967F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.93333F, KeyframeAnimations.m_253186_(-0.05016F, -0.26085F, 0.17926F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.00F, KeyframeAnimations.m_253186_(-0.12512F, -0.33909F, 0.1393F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.10F, KeyframeAnimations.m_253186_(-0.0497F, -0.20009F, 0.0497F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.20F, KeyframeAnimations.m_253186_(0.04445F, -0.02842F, -0.04445F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.30F, KeyframeAnimations.m_253186_(0.13751F, 0.14395F, -0.13751F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.40F, KeyframeAnimations.m_253186_(0.22718F, 0.31277F, -0.22718F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Swings on the 1.3 s cycle shifted ahead of tail_1. Its second value peaks at 1.9993 at
     * 0.33333, where tail_1 peaks at 0.46667, and reaches -1.99706 at 1.0. Its values at 0.0
     * reappear at 1.3: (0.31048, -0.13319, 0). After 1.5 the third value rises to 0.38955 at
     * 1.93333. From 2.1 it equals the negative of the first value, for example -0.32019 and
     * 0.32019 at 2.1. The channel ends at (-0.05493, -0.41992, 0.05493).
     */
    private static void addLandTail3Rotation(AnimationDefinition.Builder builder) {
        // The short form Interpolations.f_232229_ comes from the import of
        // AnimationChannel.Interpolations. It is the same constant written in full elsewhere as
        // AnimationChannel.Interpolations.f_232229_, so every keyframe in this class uses one and
        // the same interpolation.
        builder.m_232279_("tail_3", new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.31048F, -0.13319F, 0.0F), Interpolations.f_232229_),
                        new Keyframe(0.1F, KeyframeAnimations.m_253186_(1.09888F, 0.80945F, 0.0F), Interpolations.f_232229_),
                        new Keyframe(0.2F, KeyframeAnimations.m_253186_(1.63554F, 1.56665F, 0.0F), Interpolations.f_232229_),
                        new Keyframe(0.3F, KeyframeAnimations.m_253186_(1.79752F, 1.96496F, 0.0F), Interpolations.f_232229_),
                        new Keyframe(0.33333F, KeyframeAnimations.m_253186_(1.75909F, 1.9993F, 0.0F), Interpolations.f_232229_),
                        new Keyframe(0.4F, KeyframeAnimations.m_253186_(1.54771F, 1.91311F, 0.0F), Interpolations.f_232229_),
                        new Keyframe(0.5F, KeyframeAnimations.m_253186_(0.94333F, 1.42299F, 0.0F), Interpolations.f_232229_),
                        new Keyframe(0.6F, KeyframeAnimations.m_253186_(0.12285F, 0.60689F, 0.0F), Interpolations.f_232229_),
                        new Keyframe(0.7F, KeyframeAnimations.m_253186_(-0.72577F, -0.34825F, 0.0F), Interpolations.f_232229_),
                        new Keyframe(0.8F, KeyframeAnimations.m_253186_(-1.40813F, -1.22361F, 0.0F), Interpolations.f_232229_),
                        new Keyframe(0.9F, KeyframeAnimations.m_253186_(-1.7679F, -1.81865F, 0.0F), Interpolations.f_232229_),
                        new Keyframe(0.96667F, KeyframeAnimations.m_253186_(-1.78408F, -1.98858F, 0.0F), Interpolations.f_232229_),
                        new Keyframe(1.0F, KeyframeAnimations.m_253186_(-1.72267F, -1.99706F, 0.0F), Interpolations.f_232229_),
                        new Keyframe(1.1F, KeyframeAnimations.m_253186_(-1.28279F, -1.71797F, 0.0F), Interpolations.f_232229_),
                        new Keyframe(1.2F, KeyframeAnimations.m_253186_(-0.54905F, -1.04532F, 0.0F), Interpolations.f_232229_),
                        new Keyframe(1.3F, KeyframeAnimations.m_253186_(0.31048F, -0.13319F, 0.0F), Interpolations.f_232229_),
                        new Keyframe(1.4F, KeyframeAnimations.m_253186_(1.09888F, 0.80945F, 0.0F), Interpolations.f_232229_),
                        new Keyframe(1.5F, KeyframeAnimations.m_253186_(1.63554F, 1.56665F, 0.0F), Interpolations.f_232229_),
                        new Keyframe(1.53333F, KeyframeAnimations.m_253186_(1.71029F, 1.71588F, 0.0063F), Interpolations.f_232229_),
                        new Keyframe(1.56667F, KeyframeAnimations.m_253186_(1.69294F, 1.75937F, 0.02396F), Interpolations.f_232229_),
                        new Keyframe(1.6F, KeyframeAnimations.m_253186_(1.58986F, 1.69813F, 0.051F), Interpolations.f_232229_),
                        new Keyframe(1.63333F, KeyframeAnimations.m_253186_(1.41372F, 1.54125F, 0.08536F), Interpolations.f_232229_),
                        new Keyframe(1.7F, KeyframeAnimations.m_253186_(0.9151F, 1.00864F, 0.16748F), Interpolations.f_232229_),
                        new Keyframe(1.8F, KeyframeAnimations.m_253186_(0.11463F, 0.00736F, 0.29289F), Interpolations.f_232229_),
                        new Keyframe(1.86667F, KeyframeAnimations.m_253186_(-0.25002F, -0.53326F, 0.35613F), Interpolations.f_232229_),
                        new Keyframe(1.9F, KeyframeAnimations.m_253186_(-0.35467F, -0.71958F, 0.3771F), Interpolations.f_232229_),
                        new Keyframe(1.93333F, KeyframeAnimations.m_253186_(-0.40888F, -0.84334F, 0.38955F), Interpolations.f_232229_),
                        new Keyframe(2.0F, KeyframeAnimations.m_253186_(-0.40332F, -0.9236F, 0.38642F), Interpolations.f_232229_),
                        new Keyframe(2.1F, KeyframeAnimations.m_253186_(-0.32019F, -0.83572F, 0.32019F), Interpolations.f_232229_),
                        new Keyframe(2.2F, KeyframeAnimations.m_253186_(-0.23687F, -0.71354F, 0.23687F), Interpolations.f_232229_),
                        new Keyframe(2.3F, KeyframeAnimations.m_253186_(-0.14772F, -0.57379F, 0.14772F), Interpolations.f_232229_),
                        new Keyframe(2.4F, KeyframeAnimations.m_253186_(-0.05493F, -0.41992F, 0.05493F), Interpolations.f_232229_)}));
    }

    /**
     * Carries tail_3's second and third values unchanged at every time both lists share. For
     * instance, both have -0.53326 and 0.35613 at 1.86667. Its first value swings wider, to
     * 2.99586 at 0.3 and -2.99882 at 0.93333, against about ±1.8 on tail_3. This follows from the
     * 5/3 scale: 1.83147 at 0.1 is 1.09888 × 5/3. From 2.1 the first value is twice tail_3's and
     * equals minus twice its own third value, for example -0.64039 with 0.32019.
     */
    private static void addLandTailTip3Rotation(AnimationDefinition.Builder builder) {
        // Adds keyframes that tail_3 lacks at 0.16667, 0.26667, 0.43333, 0.86667, 0.93333, 1.03333
        // and 1.46667. These sit near where the wider first-value swing turns. In turn, tail_3's
        // 0.96667 keyframe has no match here. An edit to a shared time must be copied to both
        // lists, while these extra times have no counterpart in tail_3 to keep in step with.
        builder.m_232279_("tail_tip_3", new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.51747F, -0.13319F, 0.0F), Interpolations.f_232229_),
                        new Keyframe(0.1F, KeyframeAnimations.m_253186_(1.83147F, 0.80945F, 0.0F), Interpolations.f_232229_),
                        new Keyframe(0.16667F, KeyframeAnimations.m_253186_(2.48967F, 1.34696F, 0.0F), Interpolations.f_232229_),
                        new Keyframe(0.2F, KeyframeAnimations.m_253186_(2.7259F, 1.56665F, 0.0F), Interpolations.f_232229_),
                        new Keyframe(0.26667F, KeyframeAnimations.m_253186_(2.98234F, 1.87973F, 0.0F), Interpolations.f_232229_),
                        new Keyframe(0.3F, KeyframeAnimations.m_253186_(2.99586F, 1.96496F, 0.0F), Interpolations.f_232229_),
                        new Keyframe(0.33333F, KeyframeAnimations.m_253186_(2.93181F, 1.9993F, 0.0F), Interpolations.f_232229_),
                        new Keyframe(0.4F, KeyframeAnimations.m_253186_(2.57951F, 1.91311F, 0.0F), Interpolations.f_232229_),
                        new Keyframe(0.43333F, KeyframeAnimations.m_253186_(2.30043F, 1.79481F, 0.0F), Interpolations.f_232229_),
                        new Keyframe(0.5F, KeyframeAnimations.m_253186_(1.57222F, 1.42299F, 0.0F), Interpolations.f_232229_),
                        new Keyframe(0.6F, KeyframeAnimations.m_253186_(0.20476F, 0.60689F, 0.0F), Interpolations.f_232229_),
                        new Keyframe(0.7F, KeyframeAnimations.m_253186_(-1.20962F, -0.34825F, 0.0F), Interpolations.f_232229_),
                        new Keyframe(0.8F, KeyframeAnimations.m_253186_(-2.34688F, -1.22361F, 0.0F), Interpolations.f_232229_),
                        new Keyframe(0.86667F, KeyframeAnimations.m_253186_(-2.81789F, -1.66163F, 0.0F), Interpolations.f_232229_),
                        new Keyframe(0.9F, KeyframeAnimations.m_253186_(-2.9465F, -1.81865F, 0.0F), Interpolations.f_232229_),
                        new Keyframe(0.93333F, KeyframeAnimations.m_253186_(-2.99882F, -1.92858F, 0.0F), Interpolations.f_232229_),
                        new Keyframe(1.0F, KeyframeAnimations.m_253186_(-2.87111F, -1.99706F, 0.0F), Interpolations.f_232229_),
                        new Keyframe(1.03333F, KeyframeAnimations.m_253186_(-2.69442F, -1.95383F, 0.0F), Interpolations.f_232229_),
                        new Keyframe(1.1F, KeyframeAnimations.m_253186_(-2.13799F, -1.71797F, 0.0F), Interpolations.f_232229_),
                        new Keyframe(1.2F, KeyframeAnimations.m_253186_(-0.91508F, -1.04532F, 0.0F), Interpolations.f_232229_),
                        new Keyframe(1.3F, KeyframeAnimations.m_253186_(0.51747F, -0.13319F, 0.0F), Interpolations.f_232229_),
                        new Keyframe(1.4F, KeyframeAnimations.m_253186_(1.83147F, 0.80945F, 0.0F), Interpolations.f_232229_),
                        new Keyframe(1.46667F, KeyframeAnimations.m_253186_(2.48967F, 1.34696F, 0.0F), Interpolations.f_232229_),
                        new Keyframe(1.5F, KeyframeAnimations.m_253186_(2.7259F, 1.56665F, 0.0F), Interpolations.f_232229_),
                        new Keyframe(1.53333F, KeyframeAnimations.m_253186_(2.84838F, 1.71588F, 0.0063F), Interpolations.f_232229_),
                        new Keyframe(1.56667F, KeyframeAnimations.m_253186_(2.81357F, 1.75937F, 0.02396F), Interpolations.f_232229_),
                        new Keyframe(1.6F, KeyframeAnimations.m_253186_(2.63276F, 1.69813F, 0.051F), Interpolations.f_232229_),
                        new Keyframe(1.63333F, KeyframeAnimations.m_253186_(2.32776F, 1.54125F, 0.08536F), Interpolations.f_232229_),
                        new Keyframe(1.7F, KeyframeAnimations.m_253186_(1.46933F, 1.00864F, 0.16748F), Interpolations.f_232229_),
                        new Keyframe(1.8F, KeyframeAnimations.m_253186_(0.09343F, 0.00736F, 0.29289F), Interpolations.f_232229_),
                        new Keyframe(1.86667F, KeyframeAnimations.m_253186_(-0.53541F, -0.53326F, 0.35613F), Interpolations.f_232229_),
                        new Keyframe(1.9F, KeyframeAnimations.m_253186_(-0.71682F, -0.71958F, 0.3771F), Interpolations.f_232229_),
                        new Keyframe(1.93333F, KeyframeAnimations.m_253186_(-0.81131F, -0.84334F, 0.38955F), Interpolations.f_232229_),
                        new Keyframe(2.0F, KeyframeAnimations.m_253186_(-0.80101F, -0.9236F, 0.38642F), Interpolations.f_232229_),
                        new Keyframe(2.1F, KeyframeAnimations.m_253186_(-0.64039F, -0.83572F, 0.32019F), Interpolations.f_232229_),
                        new Keyframe(2.2F, KeyframeAnimations.m_253186_(-0.47375F, -0.71354F, 0.23687F), Interpolations.f_232229_),
                        new Keyframe(2.3F, KeyframeAnimations.m_253186_(-0.29544F, -0.57379F, 0.14772F), Interpolations.f_232229_),
                        new Keyframe(2.4F, KeyframeAnimations.m_253186_(-0.10986F, -0.41992F, 0.05493F), Interpolations.f_232229_)}));
    }

    /**
     * Runs the 1.3 s cycle ahead of tail_3. Its second value peaks at 1.99764 at 0.26667 and
     * bottoms at -1.99898 at 0.93333. The first value reaches 1.79768 at 0.2, and the same
     * keyframe (1.79768, 1.86408, 0) recurs at 1.5, the cycle position the transition starts from.
     * Its third value climbs to 0.48007 at 2.0. From 2.1 the third value equals minus the first,
     * ending at (-0.19538, -0.73493, 0.19538).
     */
    private static void addLandTail4Rotation(AnimationDefinition.Builder builder) {
        // Apart from the part name and the data, the call is built the same way as tail_3's: an
        // explicit Keyframe[] with the imported Interpolations shorthand. Because the channel is
        // keyed only by the "tail_4" string, swapping the string with a neighbour's would move
        // this curve onto another segment without any compile error.
        builder.m_232279_("tail_4", new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.94598F, 0.46249F, 0.0F), Interpolations.f_232229_),
                        new Keyframe(0.1F, KeyframeAnimations.m_253186_(1.54929F, 1.31377F, 0.0F), Interpolations.f_232229_),
                        new Keyframe(0.2F, KeyframeAnimations.m_253186_(1.79768F, 1.86408F, 0.0F), Interpolations.f_232229_),
                        new Keyframe(0.26667F, KeyframeAnimations.m_253186_(1.7341F, 1.99764F, 0.0F), Interpolations.f_232229_),
                        new Keyframe(0.3F, KeyframeAnimations.m_253186_(1.63424F, 1.98735F, 0.0F), Interpolations.f_232229_),
                        new Keyframe(0.4F, KeyframeAnimations.m_253186_(1.09641F, 1.65535F, 0.0F), Interpolations.f_232229_),
                        new Keyframe(0.5F, KeyframeAnimations.m_253186_(0.30741F, 0.94412F, 0.0F), Interpolations.f_232229_),
                        new Keyframe(0.6F, KeyframeAnimations.m_253186_(-0.55201F, 0.01661F, 0.0F), Interpolations.f_232229_),
                        new Keyframe(0.7F, KeyframeAnimations.m_253186_(-1.28498F, -0.91471F, 0.0F), Interpolations.f_232229_),
                        new Keyframe(0.8F, KeyframeAnimations.m_253186_(-1.72357F, -1.63648F, 0.0F), Interpolations.f_232229_),
                        new Keyframe(0.9F, KeyframeAnimations.m_253186_(-1.76731F, -1.98335F, 0.0F), Interpolations.f_232229_),
                        new Keyframe(0.93333F, KeyframeAnimations.m_253186_(-1.68966F, -1.99898F, 0.0F), Interpolations.f_232229_),
                        new Keyframe(1.0F, KeyframeAnimations.m_253186_(-1.40619F, -1.87586F, 0.0F), Interpolations.f_232229_),
                        new Keyframe(1.1F, KeyframeAnimations.m_253186_(-0.72292F, -1.33863F, 0.0F), Interpolations.f_232229_),
                        new Keyframe(1.2F, KeyframeAnimations.m_253186_(0.12596F, -0.49474F, 0.0F), Interpolations.f_232229_),
                        new Keyframe(1.3F, KeyframeAnimations.m_253186_(0.94598F, 0.46249F, 0.0F), Interpolations.f_232229_),
                        new Keyframe(1.4F, KeyframeAnimations.m_253186_(1.54929F, 1.31377F, 0.0F), Interpolations.f_232229_),
                        new Keyframe(1.5F, KeyframeAnimations.m_253186_(1.79768F, 1.86408F, 0.0F), Interpolations.f_232229_),
                        new Keyframe(1.53333F, KeyframeAnimations.m_253186_(1.76385F, 1.92542F, 0.0063F), Interpolations.f_232229_),
                        new Keyframe(1.56667F, KeyframeAnimations.m_253186_(1.63958F, 1.87696F, 0.02425F), Interpolations.f_232229_),
                        new Keyframe(1.6F, KeyframeAnimations.m_253186_(1.43953F, 1.72652F, 0.05228F), Interpolations.f_232229_),
                        new Keyframe(1.63333F, KeyframeAnimations.m_253186_(1.18289F, 1.48911F, 0.08863F), Interpolations.f_232229_),
                        new Keyframe(1.7F, KeyframeAnimations.m_253186_(0.58835F, 0.83844F, 0.17856F), Interpolations.f_232229_),
                        new Keyframe(1.8F, KeyframeAnimations.m_253186_(-0.19311F, -0.21359F, 0.32591F), Interpolations.f_232229_),
                        new Keyframe(1.86667F, KeyframeAnimations.m_253186_(-0.47914F, -0.72741F, 0.40913F), Interpolations.f_232229_),
                        new Keyframe(1.9F, KeyframeAnimations.m_253186_(-0.54162F, -0.89484F, 0.44084F), Interpolations.f_232229_),
                        new Keyframe(2.0F, KeyframeAnimations.m_253186_(-0.51F, -1.0719F, 0.48007F), Interpolations.f_232229_),
                        new Keyframe(2.1F, KeyframeAnimations.m_253186_(-0.43163F, -1.0264F, 0.43163F), Interpolations.f_232229_),
                        new Keyframe(2.2F, KeyframeAnimations.m_253186_(-0.36112F, -0.95188F, 0.36112F), Interpolations.f_232229_),
                        new Keyframe(2.3F, KeyframeAnimations.m_253186_(-0.28172F, -0.85392F, 0.28172F), Interpolations.f_232229_),
                        new Keyframe(2.4F, KeyframeAnimations.m_253186_(-0.19538F, -0.73493F, 0.19538F), Interpolations.f_232229_)}));
    }

    /**
     * Derived from tail_4 in the same way as the other tips. The second and third values match
     * tail_4 at shared times, for example -1.0719 and 0.48007 at 2.0. The first value is 5/3 of
     * tail_4's up to 1.5 and twice tail_4's from 2.1 on: -0.86327 at 2.1 against -0.43163. At 2.0
     * the first value is -1.01001 where tail_4 has -0.51, so the doubling begins only at 2.1.
     */
    private static void addLandTailTip4Rotation(AnimationDefinition.Builder builder) {
        // This tip channel has keyframes at 0.06667, 0.16667, 0.23333, 0.33333, 0.76667, 0.86667,
        // 1.36667, 1.46667, 1.76667 and 1.83333, which tail_4 lacks. tail_4's 0.26667 and 1.86667
        // are absent here. The extra points track the larger first-value swing, which reaches
        // 2.99613 at 0.2 and -2.99867 at 0.86667.
        builder.m_232279_("tail_tip_4", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(1.57664F, 0.46249F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.06667F, KeyframeAnimations.m_253186_(2.30376F, 1.05488F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.10000F, KeyframeAnimations.m_253186_(2.58215F, 1.31377F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.16667F, KeyframeAnimations.m_253186_(2.93291F, 1.72370F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.20000F, KeyframeAnimations.m_253186_(2.99613F, 1.86408F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.23333F, KeyframeAnimations.m_253186_(2.98177F, 1.95618F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.30000F, KeyframeAnimations.m_253186_(2.72373F, 1.98735F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.33333F, KeyframeAnimations.m_253186_(2.48677F, 1.92560F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.40000F, KeyframeAnimations.m_253186_(1.82736F, 1.65535F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.50000F, KeyframeAnimations.m_253186_(0.51236F, 0.94412F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.60000F, KeyframeAnimations.m_253186_(-0.92002F, 0.01661F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.70000F, KeyframeAnimations.m_253186_(-2.14163F, -0.91471F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.76667F, KeyframeAnimations.m_253186_(-2.69669F, -1.43087F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.80000F, KeyframeAnimations.m_253186_(-2.87261F, -1.63648F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.86667F, KeyframeAnimations.m_253186_(-2.99867F, -1.91636F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.90000F, KeyframeAnimations.m_253186_(-2.94552F, -1.98335F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.93333F, KeyframeAnimations.m_253186_(-2.81610F, -1.99898F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.00000F, KeyframeAnimations.m_253186_(-2.34364F, -1.87586F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.10000F, KeyframeAnimations.m_253186_(-1.20487F, -1.33863F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.20000F, KeyframeAnimations.m_253186_(0.20993F, -0.49474F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.30000F, KeyframeAnimations.m_253186_(1.57664F, 0.46249F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.36667F, KeyframeAnimations.m_253186_(2.30376F, 1.05488F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.40000F, KeyframeAnimations.m_253186_(2.58215F, 1.31377F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.46667F, KeyframeAnimations.m_253186_(2.93291F, 1.72370F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.50000F, KeyframeAnimations.m_253186_(2.99613F, 1.86408F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.53333F, KeyframeAnimations.m_253186_(2.93766F, 1.92542F, 0.00630F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.56667F, KeyframeAnimations.m_253186_(2.72455F, 1.87696F, 0.02425F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.60000F, KeyframeAnimations.m_253186_(2.38178F, 1.72652F, 0.05228F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.63333F, KeyframeAnimations.m_253186_(1.94194F, 1.48911F, 0.08863F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.70000F, KeyframeAnimations.m_253186_(0.92106F, 0.83844F, 0.17856F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.76667F, KeyframeAnimations.m_253186_(-0.04357F, 0.11627F, 0.27787F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.80000F, KeyframeAnimations.m_253186_(-0.43048F, -0.21359F, 0.32591F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.83333F, KeyframeAnimations.m_253186_(-0.72968F, -0.49859F, 0.37027F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.90000F, KeyframeAnimations.m_253186_(-1.04964F, -0.89484F, 0.44084F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.00000F, KeyframeAnimations.m_253186_(-1.01001F, -1.07190F, 0.48007F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.10000F, KeyframeAnimations.m_253186_(-0.86327F, -1.02640F, 0.43163F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.20000F, KeyframeAnimations.m_253186_(-0.72224F, -0.95188F, 0.36112F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.30000F, KeyframeAnimations.m_253186_(-0.56344F, -0.85392F, 0.28172F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.40000F, KeyframeAnimations.m_253186_(-0.39076F, -0.73493F, 0.19538F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Runs the 1.3 s cycle furthest ahead of the tail segments. Its second value peaks at 1.99499
     * at 0.2 and bottoms at -1.9999 at 0.86667, and its first value spans 1.77867 at 0.1 to
     * -1.79311 at 0.8. The 0.0 keyframe (1.44652, 1.01685, 0) recurs at 1.3. After 1.5 the third
     * value rises to 0.5462 at 2.0, and from 2.1 it equals minus the first, for example 0.51833
     * against -0.51833.
     */
    private static void addLandTail5Rotation(AnimationDefinition.Builder builder) {
        // After 1.5 tail_5 is sampled at 1.53333, 1.6, 1.7, then 1.76667, 1.8, 1.83333 and 1.9,
        // with no 1.56667 or 1.63333 keyframe unlike tail_3 and tail_4. Its bend toward the
        // settled pose is therefore drawn from fewer points over its first 0.2 s.
        builder.m_232279_("tail_5", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(1.44652F, 1.01685F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.10000F, KeyframeAnimations.m_253186_(1.77867F, 1.70073F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.20000F, KeyframeAnimations.m_253186_(1.70334F, 1.99499F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.23333F, KeyframeAnimations.m_253186_(1.58795F, 1.99185F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.30000F, KeyframeAnimations.m_253186_(1.23780F, 1.83222F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.40000F, KeyframeAnimations.m_253186_(0.48870F, 1.24971F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.50000F, KeyframeAnimations.m_253186_(-0.37236F, 0.38091F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.60000F, KeyframeAnimations.m_253186_(-1.14812F, -0.57515F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.70000F, KeyframeAnimations.m_253186_(-1.66085F, -1.39946F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.80000F, KeyframeAnimations.m_253186_(-1.79311F, -1.90316F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.86667F, KeyframeAnimations.m_253186_(-1.65098F, -1.99990F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.90000F, KeyframeAnimations.m_253186_(-1.51458F, -1.97088F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.00000F, KeyframeAnimations.m_253186_(-0.88908F, -1.58709F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.10000F, KeyframeAnimations.m_253186_(-0.05991F, -0.83971F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.20000F, KeyframeAnimations.m_253186_(0.78299F, 0.10003F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.30000F, KeyframeAnimations.m_253186_(1.44652F, 1.01685F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.40000F, KeyframeAnimations.m_253186_(1.77867F, 1.70073F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.50000F, KeyframeAnimations.m_253186_(1.70334F, 1.99499F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.53333F, KeyframeAnimations.m_253186_(1.56523F, 1.96323F, 0.00593F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.60000F, KeyframeAnimations.m_253186_(1.07936F, 1.60289F, 0.05057F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.70000F, KeyframeAnimations.m_253186_(0.16242F, 0.60139F, 0.17941F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.76667F, KeyframeAnimations.m_253186_(-0.33084F, -0.10068F, 0.28637F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.80000F, KeyframeAnimations.m_253186_(-0.50111F, -0.39983F, 0.34025F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.83333F, KeyframeAnimations.m_253186_(-0.61483F, -0.64688F, 0.39168F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.90000F, KeyframeAnimations.m_253186_(-0.68891F, -0.96758F, 0.47930F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.00000F, KeyframeAnimations.m_253186_(-0.58488F, -1.09802F, 0.54620F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.10000F, KeyframeAnimations.m_253186_(-0.51833F, -1.09957F, 0.51833F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.20000F, KeyframeAnimations.m_253186_(-0.46467F, -1.08124F, 0.46467F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.30000F, KeyframeAnimations.m_253186_(-0.39957F, -1.03628F, 0.39957F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.40000F, KeyframeAnimations.m_253186_(-0.32463F, -0.96581F, 0.32463F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Matches tail_5 in the second and third values at shared times, for example -1.09802 and
     * 0.5462 at 2.0. Its first value is 5/3 of tail_5's through 1.5: 2.96444 at 0.1 is 1.77867 ×
     * 5/3. It swings to 2.99993 at 0.13333 and 1.43333, and to -2.99189 at 0.76667. From 2.1 the
     * first value is twice tail_5's: -1.03665 against -0.51833.
     */
    private static void addLandTailTip5Rotation(AnimationDefinition.Builder builder) {
        // Adds keyframes at 0.06667, 0.13333, 0.66667, 0.76667, 0.83333, 0.93333, 1.26667, 1.36667
        // and 1.43333, where tail_5 has none, while tail_5's 0.86667 has no match here. Like the
        // other tips, this channel is tied to its segment only through these numbers, so a change
        // to tail_5 has to be carried over by hand using the 5/3 and 2 scales.
        builder.m_232279_("tail_tip_5", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(2.41087F, 1.01685F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.06667F, KeyframeAnimations.m_253186_(2.85219F, 1.50991F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.10000F, KeyframeAnimations.m_253186_(2.96444F, 1.70073F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.13333F, KeyframeAnimations.m_253186_(2.99993F, 1.84751F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.20000F, KeyframeAnimations.m_253186_(2.83890F, 1.99499F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.23333F, KeyframeAnimations.m_253186_(2.64658F, 1.99185F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.30000F, KeyframeAnimations.m_253186_(2.06300F, 1.83222F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.40000F, KeyframeAnimations.m_253186_(0.81449F, 1.24971F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.50000F, KeyframeAnimations.m_253186_(-0.62061F, 0.38091F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.60000F, KeyframeAnimations.m_253186_(-1.91353F, -0.57515F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.66667F, KeyframeAnimations.m_253186_(-2.54674F, -1.15216F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.70000F, KeyframeAnimations.m_253186_(-2.76809F, -1.39946F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.76667F, KeyframeAnimations.m_253186_(-2.99189F, -1.77991F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.80000F, KeyframeAnimations.m_253186_(-2.98851F, -1.90316F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.83333F, KeyframeAnimations.m_253186_(-2.90775F, -1.97713F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.90000F, KeyframeAnimations.m_253186_(-2.52430F, -1.97088F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.93333F, KeyframeAnimations.m_253186_(-2.23161F, -1.89081F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.00000F, KeyframeAnimations.m_253186_(-1.48181F, -1.58709F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.10000F, KeyframeAnimations.m_253186_(-0.09984F, -0.83971F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.20000F, KeyframeAnimations.m_253186_(1.30499F, 0.10003F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.26667F, KeyframeAnimations.m_253186_(2.09328F, 0.72745F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.30000F, KeyframeAnimations.m_253186_(2.41087F, 1.01685F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.36667F, KeyframeAnimations.m_253186_(2.85219F, 1.50991F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.40000F, KeyframeAnimations.m_253186_(2.96444F, 1.70073F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.43333F, KeyframeAnimations.m_253186_(2.99993F, 1.84751F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.50000F, KeyframeAnimations.m_253186_(2.83890F, 1.99499F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.53333F, KeyframeAnimations.m_253186_(2.60674F, 1.96323F, 0.00593F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.60000F, KeyframeAnimations.m_253186_(1.78207F, 1.60289F, 0.05057F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.70000F, KeyframeAnimations.m_253186_(0.21090F, 0.60139F, 0.17941F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.76667F, KeyframeAnimations.m_253186_(-0.64686F, -0.10068F, 0.28637F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.80000F, KeyframeAnimations.m_253186_(-0.94861F, -0.39983F, 0.34025F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.83333F, KeyframeAnimations.m_253186_(-1.15528F, -0.64688F, 0.39168F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.90000F, KeyframeAnimations.m_253186_(-1.30795F, -0.96758F, 0.47930F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.00000F, KeyframeAnimations.m_253186_(-1.15687F, -1.09802F, 0.54620F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.10000F, KeyframeAnimations.m_253186_(-1.03665F, -1.09957F, 0.51833F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.20000F, KeyframeAnimations.m_253186_(-0.92934F, -1.08124F, 0.46467F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.30000F, KeyframeAnimations.m_253186_(-0.79914F, -1.03628F, 0.39957F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.40000F, KeyframeAnimations.m_253186_(-0.64926F, -0.96581F, 0.32463F), AnimationChannel.Interpolations.f_232229_)
        ));
    }
}
