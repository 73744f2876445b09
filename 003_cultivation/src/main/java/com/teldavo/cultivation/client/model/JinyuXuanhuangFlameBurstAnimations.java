/*
 * Assembles one fixed keyframed animation, FLAME_BURST, from hard-coded sample tables for 22 named
 * model parts. createFlameBurst creates a single AnimationDefinition.Builder with length 2.800f
 * and passes it to one private helper per part. It then calls m_232282_ to produce the definition
 * held in the static field. Each helper only appends one channel to the builder it receives and
 * keeps no state of its own. The builder is therefore the one shared object, and the only ordering
 * rule is that every helper runs before m_232282_. Left and right wing parts carry sign-flipped
 * copies of each other's values, and each tail tip is derived from its tail segment.
 */
package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Builds the flame burst animation from one rotation track per model part.
 */
public final class JinyuXuanhuangFlameBurstAnimations {

    /**
     * Built once, during class initialization, by createFlameBurst, and shared by every reader of
     * the constant. The helpers read no static fields, so the result does not depend on the order
     * in which static members are initialized. Nothing else in the class assigns this field. Any
     * change to timing or pose therefore has to be made in the keyframe tables below or in the
     * length passed to the builder.
     */
    public static final AnimationDefinition FLAME_BURST = createFlameBurst();

    /**
     * Private and empty, so the final class cannot be instantiated or subclassed from outside. It
     * exists only to hold FLAME_BURST and the static helpers that fill it.
     */
    private JinyuXuanhuangFlameBurstAnimations() {
    }

    /**
     * Called only from the FLAME_BURST initializer, and it creates a fresh builder on each call.
     * The helpers are called in a fixed order: head parts, then wings left before right, then
     * tail_base, then each tail segment followed by its tip. Each helper attaches a separate part
     * name, so this order only decides when each channel is added. To animate another part, write
     * one more helper of the same shape and call it here before the return statement. A helper
     * that is written but never called here contributes nothing to the animation.
     */
    private static AnimationDefinition createFlameBurst() {
        // 2.800f is the animation length, and it equals the last keyframe time in every table
        // below. Every channel starts at 0 and ends exactly at 2.8. If a table is extended past
        // 2.8, or this number is lowered, later keyframes fall outside the stated length. If the
        // number is raised, there is a span after 2.8 that no table has any keyframe for. Keep
        // this value and the final keyframe of each table in step when retiming the animation.
        AnimationDefinition.Builder builder = AnimationDefinition.Builder.m_232275_(2.800f);
        // neck: Its return from 1.6 to 2.2 follows the same normalized curve as crest, jaw, mantle
        // and tail_base. At 1.7 every one of those five parts still holds 0.972 of its held value
        // (for example -9.72 of -10 and 28.188 of 29). At 1.9 each is exactly halfway (-5, -3.5,
        // 14.5, -4 and 4), so these parts settle together. Retiming one of them alone breaks that
        // match.
        addFlameBurstNeckRotation(builder);
        // head: Its x column is the neck's x column copied value for value at identical times, so
        // head and neck move in step on x. Only the head carries y and z movement, taken from one
        // slow sine across the whole 2.8 s. A change to the neck's x values therefore needs the
        // same change in the head table to keep the two parts locked together.
        addFlameBurstHeadRotation(builder);
        // jaw: Uses the same 0-to-1 opening curve as mantle and tail_base, scaled to 29 instead of
        // -8 and 8. At 0.66667 all three sit at about 0.0197 of their peak (0.57082/29 and
        // 0.15747/8 agree to four places). All three are held from 0.86667 to 1.6, so the jaw
        // opens and closes in step with those two parts.
        addFlameBurstJawRotation(builder);
        // crest: Through 0.63333 its values are exactly five sixths of the neck's at the same
        // time, for example 3.00526 against 3.60631 at 0.2. After that it follows its own dip to
        // -7 while the neck goes to -10. Both then rejoin the shared return curve from 1.6, so
        // crest and neck agree in shape at the start and end but not in the middle.
        addFlameBurstCrestRotation(builder);
        // mantle: Every value is the negation of tail_base's value at the same time, for example
        // -1.25 against 1.25 at 0.7 and -8 against 8 across the hold. The two parts therefore move
        // by equal amounts with opposite sign. A change to either table needs the matching
        // sign-flipped change in the other to keep that pairing.
        addFlameBurstMantleRotation(builder);
        // wing_l: Paired with wing_r, added further down. wing_r's y and z are this channel's
        // values with the sign flipped at every keyframe time, for example (0, -5, 80) here
        // against (0, 5, -80) there at t = 0. Both channels have the same keyframe times, so the
        // wings reach each pose together.
        addFlameBurstWingLRotation(builder);
        // forewing_l: Mirrored by forewing_r, which keeps x at 0 and negates y and z. Both
        // forewings start and end at plus or minus 172 on z and hold at minus or plus 3 on z
        // during the hold. The three left wing parts are added before the three right ones, but
        // each pair carries mirrored values on the same times.
        addFlameBurstForewingLRotation(builder);
        // handwing_l: Mirrored by handwing_r, with y and z negated. All three left wing parts hold
        // their pose from 0.9 to 1.7. All three return exactly to their t = 0 values at 2.8, so
        // the left wing ends on the pose it started from, unlike the head y and z or the tail
        // channels.
        addFlameBurstHandwingLRotation(builder);
        // wing_r: Same keyframe times as wing_l, including the hold from 0.9 to 1.7, so the two
        // wings reach each stage together. Only the sign of y and z differs. At the hold this
        // channel sits at (0, 4, 9) while wing_l sits at (0, -4, -9).
        addFlameBurstWingRRotation(builder);
        // forewing_r: Its table is forewing_l's with x unchanged and y and z negated at every
        // time. For example, forewing_l has (0, 0.6, -53.7) at 0.5 and forewing_r has (0, -0.6,
        // 53.7). Any edit to one forewing table needs the sign-flipped edit in the other, or the
        // two forewings stop matching.
        addFlameBurstForewingRRotation(builder);
        // handwing_r: Negates handwing_l's y and z at the same keyframe times. At 0.9 it holds (0,
        // -5, 4) while handwing_l holds (0, 5, -4). At t = 0 and 2.8 it sits at (0, -10, -170)
        // against (0, 10, 170).
        addFlameBurstHandwingRRotation(builder);
        // tail_base: Shares the jaw and mantle timing: still until 0.63333, eased to 8 by 0.86667,
        // held until 1.6 and back to 0 at 2.2. It is the only tail part that follows this stepped
        // timing. The five tail segments and five tips added after it oscillate continuously
        // instead.
        addFlameBurstTailBaseRotation(builder);
        // tail_1: First of five tail segments that share one oscillation. In each of them, every
        // value at t + 2.0 is the negation of the value at t, and z is always -x. The segments
        // differ only in how far along that cycle they start, with later segments further ahead.
        addFlameBurstTail1Rotation(builder);
        // tail_tip_1: Uses tail_1's y and z unchanged and twice its x, for example 0.28524 against
        // 0.14262 at t = 0. Each tail_tip_N channel pairs with tail_N the same way, so a tip's x
        // range is about plus or minus 1.2 while its segment's is about plus or minus 0.6.
        addFlameBurstTailTip1Rotation(builder);
        // tail_2: Its x at t = 0 is 0.27707, larger than tail_1's 0.14262, because it starts
        // further along the shared cycle. The starting x grows down the chain: 0.14262, 0.27707,
        // 0.39563, 0.49151 and 0.55922 for tail_1 through tail_5.
        addFlameBurstTail2Rotation(builder);
        // tail_tip_2: Twice tail_2's x with the same y and z, for example 0.55414 against 0.27707
        // at t = 0.
        addFlameBurstTailTip2Rotation(builder);
        // tail_3: Its y reaches its most negative value, about -1.097, around 1.6 to 1.7. tail_2
        // reaches its low of -1.09853 at 1.4 and tail_1 reaches -1.09963 at 1.2, so each segment
        // lags the one before it by roughly 0.2 s.
        addFlameBurstTail3Rotation(builder);
        // tail_tip_3: Twice tail_3's x, with y and z copied unchanged, for example 0.79126 against
        // 0.39563 at t = 0.
        addFlameBurstTailTip3Rotation(builder);
        // tail_4: Its y reaches its most negative value, -1.09841, at 1.9. That comes after
        // tail_3's low around 1.6 to 1.7 and before tail_5's low at 2.1, continuing the lag down
        // the chain.
        addFlameBurstTail4Rotation(builder);
        // tail_tip_4: Its x is twice tail_4's x to within the last digit, for example 0.98303
        // against 0.49151 at t = 0. Its y and z are copied unchanged.
        addFlameBurstTailTip4Rotation(builder);
        // tail_5: Last segment in the chain. It starts highest on x (0.55922) and reaches its y
        // low last, -1.09957 at 2.1. The lag of each low therefore runs from tail_1 to tail_5.
        addFlameBurstTail5Rotation(builder);
        // tail_tip_5: Doubles tail_5's x (1.11845 at t = 0) and copies y and z. Like every tip,
        // its x range is about plus or minus 1.2, twice the plus or minus 0.6 of its segment.
        addFlameBurstTailTip5Rotation(builder);
        // Every helper call must come before this line, because the method returns straight after
        // it and the builder is not stored anywhere else. The value returned is what m_232282_
        // produces from the builder once all 22 channels have been attached. That value is what
        // FLAME_BURST holds for the life of the class.
        return builder.m_232282_();
    }

    /**
     * Adds the neck channel, which moves on x only. x rises from 0 to just under 12 by about 0.55
     * and falls through 0 between 0.8 and 0.83333. It reaches -10 at 1.2, holds -10 until 1.6,
     * returns to 0 by 2.2 and stays at 0 to 2.8. Keyframes are 1/30 s apart where x changes
     * fastest and 0.1 s apart on the holds. Every keyframe uses the same interpolation constant
     * f_232229_, so the easing comes from the sample values themselves.
     */
    private static void addFlameBurstNeckRotation(AnimationDefinition.Builder builder) {
        // The peak lies between 0.53333 (11.96760) and 0.56667 (11.96789). The dip is centred on
        // 1.0, where x is -5.8. Times equally far from 1.0 have values that sum to -11.6, twice
        // -5.8: for example -2.22222 at 0.9 with -9.37778 at 1.1, and -1.67493 at 0.86667 with
        // -9.92507 at 1.13333. The head table repeats this x column exactly, so any value edited
        // here must be copied there at the same time.
        builder.m_232279_("neck", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe[]{new Keyframe(0.000f, KeyframeAnimations.m_253186_(0.00000f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.03333f, KeyframeAnimations.m_253186_(0.12686f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.06667f, KeyframeAnimations.m_253186_(0.48623f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.100f, KeyframeAnimations.m_253186_(1.04583f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.13333f, KeyframeAnimations.m_253186_(1.77369f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.16667f, KeyframeAnimations.m_253186_(2.63804f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.200f, KeyframeAnimations.m_253186_(3.60631f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.300f, KeyframeAnimations.m_253186_(6.81593f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.36667f, KeyframeAnimations.m_253186_(8.88899f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.400f, KeyframeAnimations.m_253186_(9.80917f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.43333f, KeyframeAnimations.m_253186_(10.60916f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.46667f, KeyframeAnimations.m_253186_(11.25709f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.500f, KeyframeAnimations.m_253186_(11.72051f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.53333f, KeyframeAnimations.m_253186_(11.96760f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.56667f, KeyframeAnimations.m_253186_(11.96789f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.600f, KeyframeAnimations.m_253186_(11.73333f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.63333f, KeyframeAnimations.m_253186_(11.32104f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.66667f, KeyframeAnimations.m_253186_(10.59323f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.700f, KeyframeAnimations.m_253186_(8.63750f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.73333f, KeyframeAnimations.m_253186_(5.84860f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.76667f, KeyframeAnimations.m_253186_(2.84030f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.800f, KeyframeAnimations.m_253186_(0.22917f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.83333f, KeyframeAnimations.m_253186_(-1.37105f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.86667f, KeyframeAnimations.m_253186_(-1.67493f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.900f, KeyframeAnimations.m_253186_(-2.22222f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.93333f, KeyframeAnimations.m_253186_(-3.18425f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.96667f, KeyframeAnimations.m_253186_(-4.42318f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.000f, KeyframeAnimations.m_253186_(-5.80000f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.03333f, KeyframeAnimations.m_253186_(-7.17682f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.06667f, KeyframeAnimations.m_253186_(-8.41575f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.100f, KeyframeAnimations.m_253186_(-9.37778f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.13333f, KeyframeAnimations.m_253186_(-9.92507f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.200f, KeyframeAnimations.m_253186_(-10.00000f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.300f, KeyframeAnimations.m_253186_(-10.00000f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.400f, KeyframeAnimations.m_253186_(-10.00000f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.500f, KeyframeAnimations.m_253186_(-10.00000f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.600f, KeyframeAnimations.m_253186_(-10.00000f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.66667f, KeyframeAnimations.m_253186_(-9.96739f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.700f, KeyframeAnimations.m_253186_(-9.72000f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.73333f, KeyframeAnimations.m_253186_(-9.25931f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.76667f, KeyframeAnimations.m_253186_(-8.62067f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.800f, KeyframeAnimations.m_253186_(-7.84000f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.83333f, KeyframeAnimations.m_253186_(-6.95269f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.900f, KeyframeAnimations.m_253186_(-5.00000f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.96667f, KeyframeAnimations.m_253186_(-3.04731f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.000f, KeyframeAnimations.m_253186_(-2.16000f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.03333f, KeyframeAnimations.m_253186_(-1.37933f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.06667f, KeyframeAnimations.m_253186_(-0.74069f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.100f, KeyframeAnimations.m_253186_(-0.28000f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.13333f, KeyframeAnimations.m_253186_(-0.03261f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.200f, KeyframeAnimations.m_253186_(0.00000f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.300f, KeyframeAnimations.m_253186_(0.00000f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.400f, KeyframeAnimations.m_253186_(0.00000f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.500f, KeyframeAnimations.m_253186_(0.00000f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.600f, KeyframeAnimations.m_253186_(0.00000f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.700f, KeyframeAnimations.m_253186_(0.00000f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.800f, KeyframeAnimations.m_253186_(0.00000f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Adds the head channel. Its x column repeats the neck's. Its y and z follow one sine over the
     * whole 2.8 s instead of the neck's stages and holds. y falls from 0 to -2 at 1.0, climbs back
     * through 0 at 2.0 and keeps rising to 2.8. z does the opposite at a quarter of the size, so z
     * equals -y/4 at every keyframe.
     */
    private static void addFlameBurstHeadRotation(AnimationDefinition.Builder builder) {
        // Worked values: y = -2·sin(πt/2) and z = 0.5·sin(πt/2). At t = 0.5, y = -2·0.70711 =
        // -1.41421 and z = 0.35355. At t = 1.66667, y = -0.99999 and z = 0.25. At t = 2.8, y =
        // 1.90211 and z = -0.47553. To add or move a keyframe, compute y and z from these
        // expressions and copy x from the neck table at the same time, or head and neck no longer
        // match on x.
        builder.m_232279_("head", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe[]{new Keyframe(0.000f, KeyframeAnimations.m_253186_(0.00000f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.03333f, KeyframeAnimations.m_253186_(0.12686f, -0.10466f, 0.02617f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.06667f, KeyframeAnimations.m_253186_(0.48623f, -0.20907f, 0.05227f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.100f, KeyframeAnimations.m_253186_(1.04583f, -0.31287f, 0.07822f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.13333f, KeyframeAnimations.m_253186_(1.77369f, -0.41581f, 0.10395f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.16667f, KeyframeAnimations.m_253186_(2.63804f, -0.51765f, 0.12941f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.200f, KeyframeAnimations.m_253186_(3.60631f, -0.61803f, 0.15451f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.300f, KeyframeAnimations.m_253186_(6.81593f, -0.90798f, 0.22700f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.36667f, KeyframeAnimations.m_253186_(8.88899f, -1.08929f, 0.27232f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.400f, KeyframeAnimations.m_253186_(9.80917f, -1.17557f, 0.29389f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.43333f, KeyframeAnimations.m_253186_(10.60916f, -1.25863f, 0.31466f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.46667f, KeyframeAnimations.m_253186_(11.25709f, -1.33827f, 0.33457f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.500f, KeyframeAnimations.m_253186_(11.72051f, -1.41421f, 0.35355f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.53333f, KeyframeAnimations.m_253186_(11.96760f, -1.48628f, 0.37157f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.56667f, KeyframeAnimations.m_253186_(11.96789f, -1.55430f, 0.38857f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.600f, KeyframeAnimations.m_253186_(11.73333f, -1.61803f, 0.40451f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.63333f, KeyframeAnimations.m_253186_(11.32104f, -1.67734f, 0.41933f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.66667f, KeyframeAnimations.m_253186_(10.59323f, -1.73206f, 0.43301f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.700f, KeyframeAnimations.m_253186_(8.63750f, -1.78201f, 0.44550f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.73333f, KeyframeAnimations.m_253186_(5.84860f, -1.82709f, 0.45677f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.76667f, KeyframeAnimations.m_253186_(2.84030f, -1.86716f, 0.46679f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.800f, KeyframeAnimations.m_253186_(0.22917f, -1.90211f, 0.47553f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.83333f, KeyframeAnimations.m_253186_(-1.37105f, -1.93185f, 0.48296f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.86667f, KeyframeAnimations.m_253186_(-1.67493f, -1.95630f, 0.48907f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.900f, KeyframeAnimations.m_253186_(-2.22222f, -1.97538f, 0.49384f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.93333f, KeyframeAnimations.m_253186_(-3.18425f, -1.98904f, 0.49726f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.96667f, KeyframeAnimations.m_253186_(-4.42318f, -1.99726f, 0.49931f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.000f, KeyframeAnimations.m_253186_(-5.80000f, -2.00000f, 0.50000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.03333f, KeyframeAnimations.m_253186_(-7.17682f, -1.99726f, 0.49931f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.06667f, KeyframeAnimations.m_253186_(-8.41575f, -1.98904f, 0.49726f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.100f, KeyframeAnimations.m_253186_(-9.37778f, -1.97538f, 0.49384f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.13333f, KeyframeAnimations.m_253186_(-9.92507f, -1.95630f, 0.48907f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.200f, KeyframeAnimations.m_253186_(-10.00000f, -1.90211f, 0.47553f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.300f, KeyframeAnimations.m_253186_(-10.00000f, -1.78201f, 0.44550f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.400f, KeyframeAnimations.m_253186_(-10.00000f, -1.61803f, 0.40451f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.500f, KeyframeAnimations.m_253186_(-10.00000f, -1.41421f, 0.35355f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.600f, KeyframeAnimations.m_253186_(-10.00000f, -1.17557f, 0.29389f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.66667f, KeyframeAnimations.m_253186_(-9.96739f, -0.99999f, 0.25000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.700f, KeyframeAnimations.m_253186_(-9.72000f, -0.90798f, 0.22700f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.73333f, KeyframeAnimations.m_253186_(-9.25931f, -0.81348f, 0.20337f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.76667f, KeyframeAnimations.m_253186_(-8.62067f, -0.71673f, 0.17918f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.800f, KeyframeAnimations.m_253186_(-7.84000f, -0.61803f, 0.15451f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.83333f, KeyframeAnimations.m_253186_(-6.95269f, -0.51765f, 0.12941f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.900f, KeyframeAnimations.m_253186_(-5.00000f, -0.31287f, 0.07822f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.96667f, KeyframeAnimations.m_253186_(-3.04731f, -0.10466f, 0.02617f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.000f, KeyframeAnimations.m_253186_(-2.16000f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.03333f, KeyframeAnimations.m_253186_(-1.37933f, 0.10466f, -0.02617f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.06667f, KeyframeAnimations.m_253186_(-0.74069f, 0.20907f, -0.05227f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.100f, KeyframeAnimations.m_253186_(-0.28000f, 0.31287f, -0.07822f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.13333f, KeyframeAnimations.m_253186_(-0.03261f, 0.41581f, -0.10395f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.200f, KeyframeAnimations.m_253186_(0.00000f, 0.61803f, -0.15451f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.300f, KeyframeAnimations.m_253186_(0.00000f, 0.90798f, -0.22700f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.400f, KeyframeAnimations.m_253186_(0.00000f, 1.17557f, -0.29389f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.500f, KeyframeAnimations.m_253186_(0.00000f, 1.41421f, -0.35355f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.600f, KeyframeAnimations.m_253186_(0.00000f, 1.61803f, -0.40451f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.700f, KeyframeAnimations.m_253186_(0.00000f, 1.78201f, -0.44550f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.800f, KeyframeAnimations.m_253186_(0.00000f, 1.90211f, -0.47553f), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Adds the jaw channel, which moves on x only. x is 0 until 0.63333, rises to 29 by 0.86667,
     * holds 29 until 1.6, falls back to 0 by 2.2 and stays at 0 to 2.8. At 29 it has the largest x
     * excursion of any part outside the wings. The repeated zeros at 0.1 s steps before 0.63333
     * and after 2.2 keep the channel sampled across the full length.
     */
    private static void addFlameBurstJawRotation(AnimationDefinition.Builder builder) {
        // The opening from 0.63333 to 0.86667 is symmetric about 0.75: values equally far either
        // side sum to 29 (0.57082 + 28.42918, 4.53125 + 24.46875, 10.90786 + 18.09214). The jaw
        // therefore passes 14.5 at 0.75 even though no keyframe sits there. The closing passes
        // 14.5 at 1.9, with keyframes every 1/30 s from 1.66667 to 2.13333 and 0.1 s steps after
        // 2.2.
        builder.m_232279_("jaw", new AnimationChannel(AnimationChannel.Targets.f_232251_, 
            new Keyframe(0.00000F, KeyframeAnimations.m_253186_(0.00000F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(0.10000F, KeyframeAnimations.m_253186_(0.00000F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(0.20000F, KeyframeAnimations.m_253186_(0.00000F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(0.30000F, KeyframeAnimations.m_253186_(0.00000F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(0.40000F, KeyframeAnimations.m_253186_(0.00000F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(0.50000F, KeyframeAnimations.m_253186_(0.00000F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(0.60000F, KeyframeAnimations.m_253186_(0.00000F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(0.63333F, KeyframeAnimations.m_253186_(0.00000F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(0.66667F, KeyframeAnimations.m_253186_(0.57082F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(0.70000F, KeyframeAnimations.m_253186_(4.53125F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(0.73333F, KeyframeAnimations.m_253186_(10.90786F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(0.76667F, KeyframeAnimations.m_253186_(18.09214F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(0.80000F, KeyframeAnimations.m_253186_(24.46875F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(0.83333F, KeyframeAnimations.m_253186_(28.42918F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(0.86667F, KeyframeAnimations.m_253186_(29.00000F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(0.90000F, KeyframeAnimations.m_253186_(29.00000F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(1.00000F, KeyframeAnimations.m_253186_(29.00000F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(1.10000F, KeyframeAnimations.m_253186_(29.00000F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(1.20000F, KeyframeAnimations.m_253186_(29.00000F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(1.30000F, KeyframeAnimations.m_253186_(29.00000F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(1.40000F, KeyframeAnimations.m_253186_(29.00000F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(1.50000F, KeyframeAnimations.m_253186_(29.00000F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(1.60000F, KeyframeAnimations.m_253186_(29.00000F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(1.66667F, KeyframeAnimations.m_253186_(28.90544F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(1.70000F, KeyframeAnimations.m_253186_(28.18800F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(1.73333F, KeyframeAnimations.m_253186_(26.85201F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(1.76667F, KeyframeAnimations.m_253186_(24.99994F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(1.80000F, KeyframeAnimations.m_253186_(22.73600F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(1.83333F, KeyframeAnimations.m_253186_(20.16279F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(1.86667F, KeyframeAnimations.m_253186_(17.38253F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(1.90000F, KeyframeAnimations.m_253186_(14.50000F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(1.93333F, KeyframeAnimations.m_253186_(11.61747F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(1.96667F, KeyframeAnimations.m_253186_(8.83721F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(2.00000F, KeyframeAnimations.m_253186_(6.26400F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(2.03333F, KeyframeAnimations.m_253186_(4.00006F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(2.06667F, KeyframeAnimations.m_253186_(2.14799F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(2.10000F, KeyframeAnimations.m_253186_(0.81200F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(2.13333F, KeyframeAnimations.m_253186_(0.09456F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(2.20000F, KeyframeAnimations.m_253186_(0.00000F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(2.30000F, KeyframeAnimations.m_253186_(0.00000F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(2.40000F, KeyframeAnimations.m_253186_(0.00000F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(2.50000F, KeyframeAnimations.m_253186_(0.00000F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(2.60000F, KeyframeAnimations.m_253186_(0.00000F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(2.70000F, KeyframeAnimations.m_253186_(0.00000F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(2.80000F, KeyframeAnimations.m_253186_(0.00000F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Adds the crest channel, which moves on x only. x rises to about 9.97 near 0.55 and comes
     * back through 0 just after 0.83333. It then dips to -7 by 1.2, holds -7 until 1.6 and returns
     * to 0 by 2.2, staying there to 2.8. Through 0.63333 the values track the neck at five sixths
     * of its size, as noted where the helpers are called.
     */
    private static void addFlameBurstCrestRotation(AnimationDefinition.Builder builder) {
        // The dip to -7 is centred on 1.0, where x is -3.5. Times equally far from 1.0 sum to -7,
        // for example -0.51852 at 0.9 with -6.48148 at 1.1, and -2.35265 at 0.96667 with -4.64735
        // at 1.03333. The return samples skip some 1/30 s steps the neck has (no 1.76667 or
        // 1.83333). Crest and neck therefore share keyframe times only in part after 1.73333, even
        // though their return values follow the same normalized curve.
        builder.m_232279_("crest", new AnimationChannel(AnimationChannel.Targets.f_232251_, 
            new Keyframe(0.00000F, KeyframeAnimations.m_253186_(0.00000F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(0.03333F, KeyframeAnimations.m_253186_(0.10572F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(0.06667F, KeyframeAnimations.m_253186_(0.40519F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(0.10000F, KeyframeAnimations.m_253186_(0.87153F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(0.13333F, KeyframeAnimations.m_253186_(1.47808F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(0.20000F, KeyframeAnimations.m_253186_(3.00526F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(0.30000F, KeyframeAnimations.m_253186_(5.67994F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(0.36667F, KeyframeAnimations.m_253186_(7.40749F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(0.40000F, KeyframeAnimations.m_253186_(8.17431F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(0.43333F, KeyframeAnimations.m_253186_(8.84097F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(0.46667F, KeyframeAnimations.m_253186_(9.38091F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(0.50000F, KeyframeAnimations.m_253186_(9.76709F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(0.53333F, KeyframeAnimations.m_253186_(9.97300F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(0.56667F, KeyframeAnimations.m_253186_(9.97324F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(0.60000F, KeyframeAnimations.m_253186_(9.77778F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(0.63333F, KeyframeAnimations.m_253186_(9.43420F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(0.66667F, KeyframeAnimations.m_253186_(8.85394F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(0.70000F, KeyframeAnimations.m_253186_(7.40625F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(0.73333F, KeyframeAnimations.m_253186_(5.37535F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(0.76667F, KeyframeAnimations.m_253186_(3.19874F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(0.80000F, KeyframeAnimations.m_253186_(1.31597F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(0.83333F, KeyframeAnimations.m_253186_(0.16454F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(0.86667F, KeyframeAnimations.m_253186_(-0.06244F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(0.90000F, KeyframeAnimations.m_253186_(-0.51852F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(0.93333F, KeyframeAnimations.m_253186_(-1.32021F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(0.96667F, KeyframeAnimations.m_253186_(-2.35265F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(1.00000F, KeyframeAnimations.m_253186_(-3.50000F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(1.03333F, KeyframeAnimations.m_253186_(-4.64735F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(1.06667F, KeyframeAnimations.m_253186_(-5.67979F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(1.10000F, KeyframeAnimations.m_253186_(-6.48148F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(1.13333F, KeyframeAnimations.m_253186_(-6.93756F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(1.20000F, KeyframeAnimations.m_253186_(-7.00000F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(1.30000F, KeyframeAnimations.m_253186_(-7.00000F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(1.40000F, KeyframeAnimations.m_253186_(-7.00000F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(1.50000F, KeyframeAnimations.m_253186_(-7.00000F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(1.60000F, KeyframeAnimations.m_253186_(-7.00000F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(1.66667F, KeyframeAnimations.m_253186_(-6.97718F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(1.70000F, KeyframeAnimations.m_253186_(-6.80400F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(1.73333F, KeyframeAnimations.m_253186_(-6.48152F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(1.80000F, KeyframeAnimations.m_253186_(-5.48800F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(1.90000F, KeyframeAnimations.m_253186_(-3.50000F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(2.00000F, KeyframeAnimations.m_253186_(-1.51200F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(2.06667F, KeyframeAnimations.m_253186_(-0.51848F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(2.10000F, KeyframeAnimations.m_253186_(-0.19600F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(2.13333F, KeyframeAnimations.m_253186_(-0.02282F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(2.20000F, KeyframeAnimations.m_253186_(0.00000F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(2.30000F, KeyframeAnimations.m_253186_(0.00000F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(2.40000F, KeyframeAnimations.m_253186_(0.00000F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(2.50000F, KeyframeAnimations.m_253186_(0.00000F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(2.60000F, KeyframeAnimations.m_253186_(0.00000F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(2.70000F, KeyframeAnimations.m_253186_(0.00000F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(2.80000F, KeyframeAnimations.m_253186_(0.00000F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_)));
    }

/**
 * Private helpers that add rotation keyframe channels for the flame burst mantle and left wing.
 */
    private static void addFlameBurstMantleRotation(AnimationDefinition.Builder builder) {
        // Moves on x only and stays at 0 for the first eight keyframes, up to 0.63333. It eases to
        // -8 by 0.86667, holds -8 until 1.6 and returns to 0 by 2.2. The opening is symmetric
        // about 0.75: -1.25 at 0.7 with -6.75 at 0.8 sum to -8, and -3.00906 with -4.99094 do too.
        // The return passes -4 at 1.9 and -1.728 at 2.0. tail_base carries these same numbers with
        // the opposite sign.
        builder.m_232279_("mantle", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.63333f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.66667f, KeyframeAnimations.m_253186_(-0.15747f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7f, KeyframeAnimations.m_253186_(-1.25f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.73333f, KeyframeAnimations.m_253186_(-3.00906f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.76667f, KeyframeAnimations.m_253186_(-4.99094f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8f, KeyframeAnimations.m_253186_(-6.75f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.83333f, KeyframeAnimations.m_253186_(-7.84253f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.86667f, KeyframeAnimations.m_253186_(-8f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9f, KeyframeAnimations.m_253186_(-8f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1f, KeyframeAnimations.m_253186_(-8f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1f, KeyframeAnimations.m_253186_(-8f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2f, KeyframeAnimations.m_253186_(-8f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3f, KeyframeAnimations.m_253186_(-8f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4f, KeyframeAnimations.m_253186_(-8f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5f, KeyframeAnimations.m_253186_(-8f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6f, KeyframeAnimations.m_253186_(-8f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.66667f, KeyframeAnimations.m_253186_(-7.97392f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7f, KeyframeAnimations.m_253186_(-7.776f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.73333f, KeyframeAnimations.m_253186_(-7.40745f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.76667f, KeyframeAnimations.m_253186_(-6.89654f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8f, KeyframeAnimations.m_253186_(-6.272f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9f, KeyframeAnimations.m_253186_(-4f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2f, KeyframeAnimations.m_253186_(-1.728f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.03333f, KeyframeAnimations.m_253186_(-1.10346f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.06667f, KeyframeAnimations.m_253186_(-0.59255f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1f, KeyframeAnimations.m_253186_(-0.224f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.13333f, KeyframeAnimations.m_253186_(-0.02608f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Adds the wing_l channel, which moves on y and z only, with x fixed at 0. z swings from 80
     * down to -9 in two eased stages that meet at 17.7 at 0.5. It holds -9 from 0.9 to 1.7, then
     * rises in one eased stage back to 80 at 2.8, so the channel ends on its starting pose. y
     * moves only between -5 and -4 over the same stages.
     */
    private static void addFlameBurstWingLRotation(AnimationDefinition.Builder builder) {
        // y and z stay on one straight line, z = 80 - 89·(y + 5). At y = -4.3, z = 80 - 89·0.7 =
        // 17.7, and at y = -4, z = -9. Each stage is symmetric about its midpoint: 4.35 at 0.7 is
        // halfway between 17.7 and -9, and the values at 2.2 and 2.3 (29.44853, 41.55147) average
        // to 35.5, halfway between -9 and 80. Editing z without moving y along this line changes
        // the path.
        builder.m_232279_("wing_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0f, KeyframeAnimations.m_253186_(0f, -5f, 80f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.03333f, KeyframeAnimations.m_253186_(0f, -4.99108f, 79.20641f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.06667f, KeyframeAnimations.m_253186_(0f, -4.96598f, 76.97239f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.10f, KeyframeAnimations.m_253186_(0f, -4.92720f, 73.52080f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.13333f, KeyframeAnimations.m_253186_(0f, -4.87722f, 69.07261f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.16667f, KeyframeAnimations.m_253186_(0f, -4.81851f, 63.84759f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.20f, KeyframeAnimations.m_253186_(0f, -4.75360f, 58.07040f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.30f, KeyframeAnimations.m_253186_(0f, -4.54640f, 39.62960f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.33333f, KeyframeAnimations.m_253186_(0f, -4.48149f, 33.85241f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.36667f, KeyframeAnimations.m_253186_(0f, -4.42278f, 28.62739f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.40f, KeyframeAnimations.m_253186_(0f, -4.37280f, 24.17920f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.43333f, KeyframeAnimations.m_253186_(0f, -4.33402f, 20.72761f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.46667f, KeyframeAnimations.m_253186_(0f, -4.30892f, 18.49359f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.50f, KeyframeAnimations.m_253186_(0f, -4.30000f, 17.70000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.53333f, KeyframeAnimations.m_253186_(0f, -4.29410f, 17.17475f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.56667f, KeyframeAnimations.m_253186_(0f, -4.27778f, 15.72204f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.60f, KeyframeAnimations.m_253186_(0f, -4.25312f, 13.52813f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.63333f, KeyframeAnimations.m_253186_(0f, -4.22223f, 10.77807f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.66667f, KeyframeAnimations.m_253186_(0f, -4.18715f, 7.65627f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.70f, KeyframeAnimations.m_253186_(0f, -4.15000f, 4.35000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.73333f, KeyframeAnimations.m_253186_(0f, -4.11285f, 1.04373f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.76667f, KeyframeAnimations.m_253186_(0f, -4.07777f, -2.07807f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.80f, KeyframeAnimations.m_253186_(0f, -4.04688f, -4.82812f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.83333f, KeyframeAnimations.m_253186_(0f, -4.02222f, -7.02204f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.86667f, KeyframeAnimations.m_253186_(0f, -4.00590f, -8.47475f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.90f, KeyframeAnimations.m_253186_(0f, -4.00000f, -9.00000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.00f, KeyframeAnimations.m_253186_(0f, -4.00000f, -9.00000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.10f, KeyframeAnimations.m_253186_(0f, -4.00000f, -9.00000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.20f, KeyframeAnimations.m_253186_(0f, -4.00000f, -9.00000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.30f, KeyframeAnimations.m_253186_(0f, -4.00000f, -9.00000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.40f, KeyframeAnimations.m_253186_(0f, -4.00000f, -9.00000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.50f, KeyframeAnimations.m_253186_(0f, -4.00000f, -9.00000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.60f, KeyframeAnimations.m_253186_(0f, -4.00000f, -9.00000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.70f, KeyframeAnimations.m_253186_(0f, -4.00000f, -9.00000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.73333f, KeyframeAnimations.m_253186_(0f, -4.00270f, -8.75982f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.76667f, KeyframeAnimations.m_253186_(0f, -4.01058f, -8.05882f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8f, KeyframeAnimations.m_253186_(0f, -4.02329f, -6.92712f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.83333f, KeyframeAnimations.m_253186_(0f, -4.04051f, -5.39431f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.86667f, KeyframeAnimations.m_253186_(0f, -4.06192f, -3.48945f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9f, KeyframeAnimations.m_253186_(0f, -4.08715f, -1.24343f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.93333f, KeyframeAnimations.m_253186_(0f, -4.11589f, 1.31459f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.96667f, KeyframeAnimations.m_253186_(0f, -4.14782f, 4.15576f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2f, KeyframeAnimations.m_253186_(0f, -4.18257f, 7.24869f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.03333f, KeyframeAnimations.m_253186_(0f, -4.21983f, 10.56445f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.06667f, KeyframeAnimations.m_253186_(0f, -4.25926f, 14.07443f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1f, KeyframeAnimations.m_253186_(0f, -4.30053f, 17.74681f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.13333f, KeyframeAnimations.m_253186_(0f, -4.34329f, 21.55289f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2f, KeyframeAnimations.m_253186_(0f, -4.43201f, 29.44853f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3f, KeyframeAnimations.m_253186_(0f, -4.56799f, 41.55147f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.36667f, KeyframeAnimations.m_253186_(0f, -4.65671f, 49.44711f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4f, KeyframeAnimations.m_253186_(0f, -4.69947f, 53.25319f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.43333f, KeyframeAnimations.m_253186_(0f, -4.74074f, 56.92557f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.46667f, KeyframeAnimations.m_253186_(0f, -4.78017f, 60.43555f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5f, KeyframeAnimations.m_253186_(0f, -4.81743f, 63.75131f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.53333f, KeyframeAnimations.m_253186_(0f, -4.85218f, 66.84424f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.56667f, KeyframeAnimations.m_253186_(0f, -4.88411f, 69.68541f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6f, KeyframeAnimations.m_253186_(0f, -4.91285f, 72.24343f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.63333f, KeyframeAnimations.m_253186_(0f, -4.93808f, 74.48945f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.66667f, KeyframeAnimations.m_253186_(0f, -4.95949f, 76.39431f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7f, KeyframeAnimations.m_253186_(0f, -4.97671f, 77.92712f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.73333f, KeyframeAnimations.m_253186_(0f, -4.98942f, 79.05882f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.76667f, KeyframeAnimations.m_253186_(0f, -4.99730f, 79.75982f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8f, KeyframeAnimations.m_253186_(0f, -5f, 80f), AnimationChannel.Interpolations.f_232229_)));
    }

/**
 * Builds the flame burst animations, including the left forewing rotation channel.
 */
    private static void addFlameBurstForewingLRotation(AnimationDefinition.Builder builder) {
            // Same stage timing as wing_l: two eased stages meet at 0.5 at (0, 0.6, -53.7), the
            // pose holds at (0, 3, -3) from 0.9 to 1.7, and one stage returns to (0, -5, -172) at
            // 2.8. y and z keep z = -172 + 21.125·(y + 5), so y = 3 gives -172 + 169 = -3. y
            // crosses 0 near 0.4 (0.0176) on the way out and near 2.16667 (-0.0979) on the way
            // back. Midpoint check: 0.7 holds -28.35, halfway between -53.7 and -3.
            builder.m_232279_("forewing_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                    new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, -5.0F, -172.0F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.03333F, KeyframeAnimations.m_253186_(0.0F, -4.92867F, -170.49306F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.06667F, KeyframeAnimations.m_253186_(0.0F, -4.72786F, -166.25095F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.0F, -4.4176F, -159.6968F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.13333F, KeyframeAnimations.m_253186_(0.0F, -4.01776F, -151.25023F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.16667F, KeyframeAnimations.m_253186_(0.0F, -3.5481F, -141.32858F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.0F, -3.0288F, -130.3584F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.23333F, KeyframeAnimations.m_253186_(0.0F, -2.47964F, -118.75741F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.26667F, KeyframeAnimations.m_253186_(0.0F, -1.92036F, -106.94259F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.3F, KeyframeAnimations.m_253186_(0.0F, -1.3712F, -95.3416F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.33333F, KeyframeAnimations.m_253186_(0.0F, -0.8519F, -84.37142F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.36667F, KeyframeAnimations.m_253186_(0.0F, -0.38224F, -74.44977F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.4F, KeyframeAnimations.m_253186_(0.0F, 0.0176F, -66.0032F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.43333F, KeyframeAnimations.m_253186_(0.0F, 0.32786F, -59.44905F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.46667F, KeyframeAnimations.m_253186_(0.0F, 0.52867F, -55.20694F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.5F, KeyframeAnimations.m_253186_(0.0F, 0.6F, -53.7F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.53333F, KeyframeAnimations.m_253186_(0.0F, 0.64721F, -52.70262F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.56667F, KeyframeAnimations.m_253186_(0.0F, 0.77779F, -49.94409F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.6F, KeyframeAnimations.m_253186_(0.0F, 0.975F, -45.77813F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.63333F, KeyframeAnimations.m_253186_(0.0F, 1.2222F, -40.55612F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.66667F, KeyframeAnimations.m_253186_(0.0F, 1.50281F, -34.6282F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.7F, KeyframeAnimations.m_253186_(0.0F, 1.8F, -28.35F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.73333F, KeyframeAnimations.m_253186_(0.0F, 2.09719F, -22.0718F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.76667F, KeyframeAnimations.m_253186_(0.0F, 2.3778F, -16.14388F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.8F, KeyframeAnimations.m_253186_(0.0F, 2.625F, -10.92188F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.83333F, KeyframeAnimations.m_253186_(0.0F, 2.82221F, -6.75591F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.86667F, KeyframeAnimations.m_253186_(0.0F, 2.95279F, -3.99738F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.9F, KeyframeAnimations.m_253186_(0.0F, 3.0F, -3.0F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.0F, KeyframeAnimations.m_253186_(0.0F, 3.0F, -3.0F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.1F, KeyframeAnimations.m_253186_(0.0F, 3.0F, -3.0F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.2F, KeyframeAnimations.m_253186_(0.0F, 3.0F, -3.0F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.3F, KeyframeAnimations.m_253186_(0.0F, 3.0F, -3.0F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.4F, KeyframeAnimations.m_253186_(0.0F, 3.0F, -3.0F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.5F, KeyframeAnimations.m_253186_(0.0F, 3.0F, -3.0F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.6F, KeyframeAnimations.m_253186_(0.0F, 3.0F, -3.0F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.7F, KeyframeAnimations.m_253186_(0.0F, 3.0F, -3.0F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.73333F, KeyframeAnimations.m_253186_(0.0F, 2.97841F, -3.45607F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.76667F, KeyframeAnimations.m_253186_(0.0F, 2.9154F, -4.78719F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.8F, KeyframeAnimations.m_253186_(0.0F, 2.81367F, -6.93614F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.83333F, KeyframeAnimations.m_253186_(0.0F, 2.67589F, -9.84677F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.86667F, KeyframeAnimations.m_253186_(0.0F, 2.50467F, -13.46384F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.9F, KeyframeAnimations.m_253186_(0.0F, 2.30278F, -17.72878F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.93333F, KeyframeAnimations.m_253186_(0.0F, 2.07285F, -22.58612F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.96667F, KeyframeAnimations.m_253186_(0.0F, 1.81746F, -27.98117F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(2.0F, KeyframeAnimations.m_253186_(0.0F, 1.53944F, -33.85424F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(2.03333F, KeyframeAnimations.m_253186_(0.0F, 1.2414F, -40.15048F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(2.06667F, KeyframeAnimations.m_253186_(0.0F, 0.92589F, -46.8155F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(2.1F, KeyframeAnimations.m_253186_(0.0F, 0.59579F, -53.78888F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(2.13333F, KeyframeAnimations.m_253186_(0.0F, 0.25367F, -61.01616F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(2.16667F, KeyframeAnimations.m_253186_(0.0F, -0.0979F, -68.44316F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(2.2F, KeyframeAnimations.m_253186_(0.0F, -0.45605F, -76.00902F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(2.3F, KeyframeAnimations.m_253186_(0.0F, -1.54395F, -98.99098F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(2.33333F, KeyframeAnimations.m_253186_(0.0F, -1.9021F, -106.55684F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(2.36667F, KeyframeAnimations.m_253186_(0.0F, -2.25367F, -113.98384F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(2.4F, KeyframeAnimations.m_253186_(0.0F, -2.59579F, -121.21112F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(2.43333F, KeyframeAnimations.m_253186_(0.0F, -2.92589F, -128.1845F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(2.46667F, KeyframeAnimations.m_253186_(0.0F, -3.2414F, -134.84952F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(2.5F, KeyframeAnimations.m_253186_(0.0F, -3.53944F, -141.14577F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(2.53333F, KeyframeAnimations.m_253186_(0.0F, -3.81746F, -147.01883F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(2.56667F, KeyframeAnimations.m_253186_(0.0F, -4.07285F, -152.41388F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(2.6F, KeyframeAnimations.m_253186_(0.0F, -4.30278F, -157.27122F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(2.63333F, KeyframeAnimations.m_253186_(0.0F, -4.50467F, -161.53616F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(2.66667F, KeyframeAnimations.m_253186_(0.0F, -4.67589F, -165.15323F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(2.7F, KeyframeAnimations.m_253186_(0.0F, -4.81367F, -168.06386F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(2.73333F, KeyframeAnimations.m_253186_(0.0F, -4.9154F, -170.21281F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(2.76667F, KeyframeAnimations.m_253186_(0.0F, -4.97841F, -171.54393F), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(2.8F, KeyframeAnimations.m_253186_(0.0F, -5.0F, -172.0F), AnimationChannel.Interpolations.f_232229_)
            ));
    }

    /**
     * Adds the rotation channel of the left hand wing for the flame burst animation to the builder.
     */
    private static void addFlameBurstHandwingLRotation(AnimationDefinition.Builder animationBuilder) {
        // Same staging again: (0, 10, 170) at the start and end, (0, 6.5, 48.2) at 0.5, and a hold
        // at (0, 5, -4) from 0.9 to 1.7. y and z lie on z = 170 - 34.8·(10 - y), so y = 6.5 gives
        // 170 - 121.8 = 48.2 and y = 5 gives -4. Stage midpoints confirm the symmetric easing:
        // 22.1 at 0.7 is halfway between 48.2 and -4, and the 2.2 and 2.3 values (71.16905,
        // 94.83095) average to 83.
        animationBuilder.m_232279_("handwing_l",
                new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 10.0F, 170.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.03333F, KeyframeAnimations.m_253186_(0.0F, 9.95542F, 168.44849F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.06667F, KeyframeAnimations.m_253186_(0.0F, 9.82991F, 164.08086F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.0F, 9.636F, 157.3328F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.13333F, KeyframeAnimations.m_253186_(0.0F, 9.3861F, 148.63634F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.16667F, KeyframeAnimations.m_253186_(0.0F, 9.09256F, 138.42114F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.0F, 8.768F, 127.1264F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.23333F, KeyframeAnimations.m_253186_(0.0F, 8.42478F, 115.18219F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.26667F, KeyframeAnimations.m_253186_(0.0F, 8.07522F, 103.01781F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.3F, KeyframeAnimations.m_253186_(0.0F, 7.732F, 91.0736F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.33333F, KeyframeAnimations.m_253186_(0.0F, 7.40744F, 79.77886F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.36667F, KeyframeAnimations.m_253186_(0.0F, 7.1139F, 69.56367F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.4F, KeyframeAnimations.m_253186_(0.0F, 6.864F, 60.8672F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.43333F, KeyframeAnimations.m_253186_(0.0F, 6.67009F, 54.11914F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.46667F, KeyframeAnimations.m_253186_(0.0F, 6.54458F, 49.75152F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.5F, KeyframeAnimations.m_253186_(0.0F, 6.5F, 48.2F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.53333F, KeyframeAnimations.m_253186_(0.0F, 6.47049F, 47.17312F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.56667F, KeyframeAnimations.m_253186_(0.0F, 6.38888F, 44.33297F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.6F, KeyframeAnimations.m_253186_(0.0F, 6.26562F, 40.04375F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.63333F, KeyframeAnimations.m_253186_(0.0F, 6.11113F, 34.66725F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.66667F, KeyframeAnimations.m_253186_(0.0F, 5.93575F, 28.56395F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.7F, KeyframeAnimations.m_253186_(0.0F, 5.75F, 22.1F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.73333F, KeyframeAnimations.m_253186_(0.0F, 5.56425F, 15.63605F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.76667F, KeyframeAnimations.m_253186_(0.0F, 5.38887F, 9.53275F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.8F, KeyframeAnimations.m_253186_(0.0F, 5.23438F, 4.15625F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.83333F, KeyframeAnimations.m_253186_(0.0F, 5.11112F, -0.13297F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.86667F, KeyframeAnimations.m_253186_(0.0F, 5.02951F, -2.97312F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.9F, KeyframeAnimations.m_253186_(0.0F, 5.0F, -4.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.0F, KeyframeAnimations.m_253186_(0.0F, 5.0F, -4.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.1F, KeyframeAnimations.m_253186_(0.0F, 5.0F, -4.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.2F, KeyframeAnimations.m_253186_(0.0F, 5.0F, -4.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.3F, KeyframeAnimations.m_253186_(0.0F, 5.0F, -4.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.4F, KeyframeAnimations.m_253186_(0.0F, 5.0F, -4.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.5F, KeyframeAnimations.m_253186_(0.0F, 5.0F, -4.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.6F, KeyframeAnimations.m_253186_(0.0F, 5.0F, -4.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.7F, KeyframeAnimations.m_253186_(0.0F, 5.0F, -4.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.73333F, KeyframeAnimations.m_253186_(0.0F, 5.01349F, -3.53044F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.76667F, KeyframeAnimations.m_253186_(0.0F, 5.05288F, -2.15993F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.8F, KeyframeAnimations.m_253186_(0.0F, 5.11645F, 0.05259F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.83333F, KeyframeAnimations.m_253186_(0.0F, 5.20257F, 3.04933F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.86667F, KeyframeAnimations.m_253186_(0.0F, 5.30958F, 6.77343F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.9F, KeyframeAnimations.m_253186_(0.0F, 5.43576F, 11.16454F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.93333F, KeyframeAnimations.m_253186_(0.0F, 5.57947F, 16.1656F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.96667F, KeyframeAnimations.m_253186_(0.0F, 5.73909F, 21.72026F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.0F, KeyframeAnimations.m_253186_(0.0F, 5.91285F, 27.76709F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.03333F, KeyframeAnimations.m_253186_(0.0F, 6.09913F, 34.2496F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.06667F, KeyframeAnimations.m_253186_(0.0F, 6.29632F, 41.11181F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.1F, KeyframeAnimations.m_253186_(0.0F, 6.50263F, 48.29151F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.13333F, KeyframeAnimations.m_253186_(0.0F, 6.71645F, 55.73261F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.16667F, KeyframeAnimations.m_253186_(0.0F, 6.93619F, 63.37935F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.2F, KeyframeAnimations.m_253186_(0.0F, 7.16003F, 71.16905F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.3F, KeyframeAnimations.m_253186_(0.0F, 7.83997F, 94.83095F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.33333F, KeyframeAnimations.m_253186_(0.0F, 8.06381F, 102.62065F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.36667F, KeyframeAnimations.m_253186_(0.0F, 8.28355F, 110.26739F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.4F, KeyframeAnimations.m_253186_(0.0F, 8.49737F, 117.70849F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.43333F, KeyframeAnimations.m_253186_(0.0F, 8.70368F, 124.88819F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.46667F, KeyframeAnimations.m_253186_(0.0F, 8.90087F, 131.7504F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.5F, KeyframeAnimations.m_253186_(0.0F, 9.08715F, 138.23291F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.53333F, KeyframeAnimations.m_253186_(0.0F, 9.26091F, 144.27974F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.56667F, KeyframeAnimations.m_253186_(0.0F, 9.42053F, 149.8344F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.6F, KeyframeAnimations.m_253186_(0.0F, 9.56424F, 154.83546F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.63333F, KeyframeAnimations.m_253186_(0.0F, 9.69042F, 159.22656F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.66667F, KeyframeAnimations.m_253186_(0.0F, 9.79743F, 162.95067F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.7F, KeyframeAnimations.m_253186_(0.0F, 9.88355F, 165.9474F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.73333F, KeyframeAnimations.m_253186_(0.0F, 9.94712F, 168.15993F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.76667F, KeyframeAnimations.m_253186_(0.0F, 9.98651F, 169.53044F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.8F, KeyframeAnimations.m_253186_(0.0F, 10.0F, 170.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

/**
 * Holds keyframe data for the flame burst animation. Each helper adds one bone's channel to a
 * caller-supplied builder, so the builder, not this class, owns the finished definition.
 */
    // Right wing rotation keyframes for the flame burst animation.
    private static void addFlameBurstWingRRotation(AnimationDefinition.Builder builder) {
        // Each keyframe has wing_l's time and x, with y and z negated: (0, 5, -80) at 0 and 2.8,
        // (0, 4.3, -17.7) at 0.5, and a hold at (0, 4, 9) from 0.9 to 1.7. The straight-line
        // relation holds with the signs flipped, z = -80 + 89·(5 - y), so y = 4 gives -80 + 89 =
        // 9. Midpoint check: -4.35 at 0.7 is halfway between -17.7 and 9.
        builder.m_232279_("wing_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 5.0F, -80.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.03333F, KeyframeAnimations.m_253186_(0.0F, 4.99108F, -79.20641F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.06667F, KeyframeAnimations.m_253186_(0.0F, 4.96598F, -76.97239F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.0F, 4.9272F, -73.5208F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.13333F, KeyframeAnimations.m_253186_(0.0F, 4.87722F, -69.07261F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.16667F, KeyframeAnimations.m_253186_(0.0F, 4.81851F, -63.84759F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.0F, 4.7536F, -58.0704F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(0.0F, 4.5464F, -39.6296F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.33333F, KeyframeAnimations.m_253186_(0.0F, 4.48149F, -33.85241F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.36667F, KeyframeAnimations.m_253186_(0.0F, 4.42278F, -28.62739F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(0.0F, 4.3728F, -24.1792F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.43333F, KeyframeAnimations.m_253186_(0.0F, 4.33402F, -20.72761F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.46667F, KeyframeAnimations.m_253186_(0.0F, 4.30892F, -18.49359F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(0.0F, 4.3F, -17.7F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.53333F, KeyframeAnimations.m_253186_(0.0F, 4.2941F, -17.17475F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.56667F, KeyframeAnimations.m_253186_(0.0F, 4.27778F, -15.72204F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(0.0F, 4.25312F, -13.52813F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.63333F, KeyframeAnimations.m_253186_(0.0F, 4.22223F, -10.77807F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.66667F, KeyframeAnimations.m_253186_(0.0F, 4.18715F, -7.65627F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(0.0F, 4.15F, -4.35F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.73333F, KeyframeAnimations.m_253186_(0.0F, 4.11285F, -1.04373F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.76667F, KeyframeAnimations.m_253186_(0.0F, 4.07777F, 2.07807F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, KeyframeAnimations.m_253186_(0.0F, 4.04688F, 4.82812F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.83333F, KeyframeAnimations.m_253186_(0.0F, 4.02222F, 7.02204F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.86667F, KeyframeAnimations.m_253186_(0.0F, 4.0059F, 8.47475F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, KeyframeAnimations.m_253186_(0.0F, 4.0F, 9.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253186_(0.0F, 4.0F, 9.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(0.0F, 4.0F, 9.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, KeyframeAnimations.m_253186_(0.0F, 4.0F, 9.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253186_(0.0F, 4.0F, 9.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F, KeyframeAnimations.m_253186_(0.0F, 4.0F, 9.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253186_(0.0F, 4.0F, 9.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F, KeyframeAnimations.m_253186_(0.0F, 4.0F, 9.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7F, KeyframeAnimations.m_253186_(0.0F, 4.0F, 9.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.73333F, KeyframeAnimations.m_253186_(0.0F, 4.0027F, 8.75982F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.76667F, KeyframeAnimations.m_253186_(0.0F, 4.01058F, 8.05882F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8F, KeyframeAnimations.m_253186_(0.0F, 4.02329F, 6.92712F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.83333F, KeyframeAnimations.m_253186_(0.0F, 4.04051F, 5.39431F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.86667F, KeyframeAnimations.m_253186_(0.0F, 4.06192F, 3.48945F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9F, KeyframeAnimations.m_253186_(0.0F, 4.08715F, 1.24343F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.93333F, KeyframeAnimations.m_253186_(0.0F, 4.11589F, -1.31459F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.96667F, KeyframeAnimations.m_253186_(0.0F, 4.14782F, -4.15576F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253186_(0.0F, 4.18257F, -7.24869F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.03333F, KeyframeAnimations.m_253186_(0.0F, 4.21983F, -10.56445F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.06667F, KeyframeAnimations.m_253186_(0.0F, 4.25926F, -14.07443F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1F, KeyframeAnimations.m_253186_(0.0F, 4.30053F, -17.74681F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.13333F, KeyframeAnimations.m_253186_(0.0F, 4.34329F, -21.55289F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2F, KeyframeAnimations.m_253186_(0.0F, 4.43201F, -29.44853F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3F, KeyframeAnimations.m_253186_(0.0F, 4.56799F, -41.55147F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.36667F, KeyframeAnimations.m_253186_(0.0F, 4.65671F, -49.44711F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4F, KeyframeAnimations.m_253186_(0.0F, 4.69947F, -53.25319F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.43333F, KeyframeAnimations.m_253186_(0.0F, 4.74074F, -56.92557F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.46667F, KeyframeAnimations.m_253186_(0.0F, 4.78017F, -60.43555F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5F, KeyframeAnimations.m_253186_(0.0F, 4.81743F, -63.75131F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.53333F, KeyframeAnimations.m_253186_(0.0F, 4.85218F, -66.84424F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.56667F, KeyframeAnimations.m_253186_(0.0F, 4.88411F, -69.68541F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6F, KeyframeAnimations.m_253186_(0.0F, 4.91285F, -72.24343F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.63333F, KeyframeAnimations.m_253186_(0.0F, 4.93808F, -74.48945F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.66667F, KeyframeAnimations.m_253186_(0.0F, 4.95949F, -76.39431F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7F, KeyframeAnimations.m_253186_(0.0F, 4.97671F, -77.92712F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.73333F, KeyframeAnimations.m_253186_(0.0F, 4.98942F, -79.05882F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.76667F, KeyframeAnimations.m_253186_(0.0F, 4.9973F, -79.75982F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8F, KeyframeAnimations.m_253186_(0.0F, 5.0F, -80.0F),
                        AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Adds the handwing_r channel, the mirror of handwing_l with y and z negated on the same
     * keyframe times. It starts and ends at (0, -10, -170) and holds (0, -5, 4) from 0.9 to 1.7.
     * Like the other wing channels, it eases in two stages meeting at 0.5 and returns in one stage
     * from 1.7 to 2.8.
     */
    private static void addFlameBurstHandwingRRotation(AnimationDefinition.Builder builder) {
        // Worked check of the mirror: at 0.5 this table has (0, -6.5, -48.2) and handwing_l has
        // (0, 6.5, 48.2). The line relation here becomes z = -170 + 34.8·(10 + y), so y = -5 gives
        // -170 + 174 = 4. The entries are passed as an explicit Keyframe array, which carries the
        // same keyframes as the varargs form used by other helpers.
        builder.m_232279_("handwing_r",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe[] {
                                new Keyframe(0.00000F, KeyframeAnimations.m_253186_(0.00000F, -10.00000F, -170.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.03333F, KeyframeAnimations.m_253186_(0.00000F, -9.95542F, -168.44849F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.06667F, KeyframeAnimations.m_253186_(0.00000F, -9.82991F, -164.08086F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.10000F, KeyframeAnimations.m_253186_(0.00000F, -9.63600F, -157.33280F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.13333F, KeyframeAnimations.m_253186_(0.00000F, -9.38610F, -148.63634F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.16667F, KeyframeAnimations.m_253186_(0.00000F, -9.09256F, -138.42114F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.20000F, KeyframeAnimations.m_253186_(0.00000F, -8.76800F, -127.12640F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.23333F, KeyframeAnimations.m_253186_(0.00000F, -8.42478F, -115.18219F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.26667F, KeyframeAnimations.m_253186_(0.00000F, -8.07522F, -103.01781F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.30000F, KeyframeAnimations.m_253186_(0.00000F, -7.73200F, -91.07360F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.33333F, KeyframeAnimations.m_253186_(0.00000F, -7.40744F, -79.77886F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.36667F, KeyframeAnimations.m_253186_(0.00000F, -7.11390F, -69.56367F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.40000F, KeyframeAnimations.m_253186_(0.00000F, -6.86400F, -60.86720F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.43333F, KeyframeAnimations.m_253186_(0.00000F, -6.67009F, -54.11914F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.46667F, KeyframeAnimations.m_253186_(0.00000F, -6.54458F, -49.75152F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.50000F, KeyframeAnimations.m_253186_(0.00000F, -6.50000F, -48.20000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.53333F, KeyframeAnimations.m_253186_(0.00000F, -6.47049F, -47.17312F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.56667F, KeyframeAnimations.m_253186_(0.00000F, -6.38888F, -44.33297F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.60000F, KeyframeAnimations.m_253186_(0.00000F, -6.26562F, -40.04375F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.63333F, KeyframeAnimations.m_253186_(0.00000F, -6.11113F, -34.66725F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.66667F, KeyframeAnimations.m_253186_(0.00000F, -5.93575F, -28.56395F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.70000F, KeyframeAnimations.m_253186_(0.00000F, -5.75000F, -22.10000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.73333F, KeyframeAnimations.m_253186_(0.00000F, -5.56425F, -15.63605F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.76667F, KeyframeAnimations.m_253186_(0.00000F, -5.38887F, -9.53275F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.80000F, KeyframeAnimations.m_253186_(0.00000F, -5.23438F, -4.15625F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.83333F, KeyframeAnimations.m_253186_(0.00000F, -5.11112F, 0.13297F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.86667F, KeyframeAnimations.m_253186_(0.00000F, -5.02951F, 2.97312F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.90000F, KeyframeAnimations.m_253186_(0.00000F, -5.00000F, 4.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.00000F, KeyframeAnimations.m_253186_(0.00000F, -5.00000F, 4.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.10000F, KeyframeAnimations.m_253186_(0.00000F, -5.00000F, 4.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.20000F, KeyframeAnimations.m_253186_(0.00000F, -5.00000F, 4.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.30000F, KeyframeAnimations.m_253186_(0.00000F, -5.00000F, 4.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.40000F, KeyframeAnimations.m_253186_(0.00000F, -5.00000F, 4.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.50000F, KeyframeAnimations.m_253186_(0.00000F, -5.00000F, 4.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.60000F, KeyframeAnimations.m_253186_(0.00000F, -5.00000F, 4.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.70000F, KeyframeAnimations.m_253186_(0.00000F, -5.00000F, 4.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.73333F, KeyframeAnimations.m_253186_(0.00000F, -5.01349F, 3.53044F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.76667F, KeyframeAnimations.m_253186_(0.00000F, -5.05288F, 2.15993F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.80000F, KeyframeAnimations.m_253186_(0.00000F, -5.11645F, -0.05259F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.83333F, KeyframeAnimations.m_253186_(0.00000F, -5.20257F, -3.04933F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.86667F, KeyframeAnimations.m_253186_(0.00000F, -5.30958F, -6.77343F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.90000F, KeyframeAnimations.m_253186_(0.00000F, -5.43576F, -11.16454F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.93333F, KeyframeAnimations.m_253186_(0.00000F, -5.57947F, -16.16560F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.96667F, KeyframeAnimations.m_253186_(0.00000F, -5.73909F, -21.72026F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.00000F, KeyframeAnimations.m_253186_(0.00000F, -5.91285F, -27.76709F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.03333F, KeyframeAnimations.m_253186_(0.00000F, -6.09913F, -34.24960F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.06667F, KeyframeAnimations.m_253186_(0.00000F, -6.29632F, -41.11181F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.10000F, KeyframeAnimations.m_253186_(0.00000F, -6.50263F, -48.29151F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.13333F, KeyframeAnimations.m_253186_(0.00000F, -6.71645F, -55.73261F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.16667F, KeyframeAnimations.m_253186_(0.00000F, -6.93619F, -63.37935F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.20000F, KeyframeAnimations.m_253186_(0.00000F, -7.16003F, -71.16905F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.30000F, KeyframeAnimations.m_253186_(0.00000F, -7.83997F, -94.83095F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.33333F, KeyframeAnimations.m_253186_(0.00000F, -8.06381F, -102.62065F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.36667F, KeyframeAnimations.m_253186_(0.00000F, -8.28355F, -110.26739F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.40000F, KeyframeAnimations.m_253186_(0.00000F, -8.49737F, -117.70849F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.43333F, KeyframeAnimations.m_253186_(0.00000F, -8.70368F, -124.88819F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.46667F, KeyframeAnimations.m_253186_(0.00000F, -8.90087F, -131.75040F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.50000F, KeyframeAnimations.m_253186_(0.00000F, -9.08715F, -138.23291F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.53333F, KeyframeAnimations.m_253186_(0.00000F, -9.26091F, -144.27974F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.56667F, KeyframeAnimations.m_253186_(0.00000F, -9.42053F, -149.83440F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.60000F, KeyframeAnimations.m_253186_(0.00000F, -9.56424F, -154.83546F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.63333F, KeyframeAnimations.m_253186_(0.00000F, -9.69042F, -159.22656F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.66667F, KeyframeAnimations.m_253186_(0.00000F, -9.79743F, -162.95067F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.70000F, KeyframeAnimations.m_253186_(0.00000F, -9.88355F, -165.94740F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.73333F, KeyframeAnimations.m_253186_(0.00000F, -9.94712F, -168.15993F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.76667F, KeyframeAnimations.m_253186_(0.00000F, -9.98651F, -169.53044F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.80000F, KeyframeAnimations.m_253186_(0.00000F, -10.00000F, -170.00000F), AnimationChannel.Interpolations.f_232229_)
                        }));
    }

    /**
     * Adds the tail_base channel, which moves on x only. It stays at 0 until 0.63333, reaches 8 at
     * 0.86667, holds 8 until 1.6 and returns to 0 at 2.2, staying there to 2.8. This follows the
     * stepped timing of the head parts rather than the continuous oscillation of the tail segments
     * added after it.
     */
    private static void addFlameBurstTailBaseRotation(AnimationDefinition.Builder builder) {
        // The values are the mantle's with the sign flipped. The opening pairs around 0.75
        // therefore sum to 8 (1.25 at 0.7 with 6.75 at 0.8), and the return passes 4 at 1.9 and
        // 1.728 at 2.0. Keyframes between 0.63333 and 0.86667 and between 1.6 and 2.13333 come at
        // 1/30 s steps, except 1.8 to 2.0, which uses 0.1 s steps.
        builder.m_232279_("tail_base",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe[] {
                                new Keyframe(0.00000F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.10000F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.20000F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.30000F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.40000F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.50000F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.60000F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.63333F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.66667F, KeyframeAnimations.m_253186_(0.15747F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.70000F, KeyframeAnimations.m_253186_(1.25000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.73333F, KeyframeAnimations.m_253186_(3.00906F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.76667F, KeyframeAnimations.m_253186_(4.99094F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.80000F, KeyframeAnimations.m_253186_(6.75000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.83333F, KeyframeAnimations.m_253186_(7.84253F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.86667F, KeyframeAnimations.m_253186_(8.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.90000F, KeyframeAnimations.m_253186_(8.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.00000F, KeyframeAnimations.m_253186_(8.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.10000F, KeyframeAnimations.m_253186_(8.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.20000F, KeyframeAnimations.m_253186_(8.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.30000F, KeyframeAnimations.m_253186_(8.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.40000F, KeyframeAnimations.m_253186_(8.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.50000F, KeyframeAnimations.m_253186_(8.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.60000F, KeyframeAnimations.m_253186_(8.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.66667F, KeyframeAnimations.m_253186_(7.97392F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.70000F, KeyframeAnimations.m_253186_(7.77600F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.73333F, KeyframeAnimations.m_253186_(7.40745F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.76667F, KeyframeAnimations.m_253186_(6.89654F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.80000F, KeyframeAnimations.m_253186_(6.27200F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.90000F, KeyframeAnimations.m_253186_(4.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.00000F, KeyframeAnimations.m_253186_(1.72800F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.03333F, KeyframeAnimations.m_253186_(1.10346F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.06667F, KeyframeAnimations.m_253186_(0.59255F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.10000F, KeyframeAnimations.m_253186_(0.22400F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.13333F, KeyframeAnimations.m_253186_(0.02608F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.20000F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.30000F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.40000F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.50000F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.60000F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.70000F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.80000F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_)
                        }));
    }

// Flame burst animation builders that add rotation channels for the tail and tail tip bones.
    private static void addFlameBurstTail1Rotation(AnimationDefinition.Builder builder) {
        // Samples every 0.1 s from 0 to 2.8, 29 keyframes with no holds, and z is -x at every
        // keyframe. x is most negative at 1.2 (-0.59835), and y is too (-1.09963). Values at t +
        // 2.0 are the negation of those at t: (0.14262, 0.36684, -0.14262) at 0 and (-0.14262,
        // -0.36684, 0.14262) at 2.0. The x column fits 0.6·cos(πt/2 + 1.331), giving 0.6·0.2377 =
        // 0.14262 at t = 0.
        builder.m_232279_("tail_1", new AnimationChannel(AnimationChannel.Targets.f_232251_, 
            new Keyframe[] {
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.14262f, 0.36684f, -0.14262f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1f, KeyframeAnimations.m_253186_(0.04970f, 0.20009f, -0.04970f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2f, KeyframeAnimations.m_253186_(-0.04445f, 0.02842f, 0.04445f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3f, KeyframeAnimations.m_253186_(-0.13751f, -0.14395f, 0.13751f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4f, KeyframeAnimations.m_253186_(-0.22718f, -0.31277f, 0.22718f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5f, KeyframeAnimations.m_253186_(-0.31126f, -0.47390f, 0.31126f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6f, KeyframeAnimations.m_253186_(-0.38767f, -0.62335f, 0.38767f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7f, KeyframeAnimations.m_253186_(-0.45453f, -0.75746f, 0.45453f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8f, KeyframeAnimations.m_253186_(-0.51021f, -0.87292f, 0.51021f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9f, KeyframeAnimations.m_253186_(-0.55332f, -0.96688f, 0.55332f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0f, KeyframeAnimations.m_253186_(-0.58280f, -1.03703f, 0.58280f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1f, KeyframeAnimations.m_253186_(-0.59794f, -1.08165f, 0.59794f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2f, KeyframeAnimations.m_253186_(-0.59835f, -1.09963f, 0.59835f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3f, KeyframeAnimations.m_253186_(-0.58403f, -1.09054f, 0.58403f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4f, KeyframeAnimations.m_253186_(-0.55533f, -1.05460f, 0.55533f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5f, KeyframeAnimations.m_253186_(-0.51295f, -0.99268f, 0.51295f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6f, KeyframeAnimations.m_253186_(-0.45795f, -0.90633f, 0.45795f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7f, KeyframeAnimations.m_253186_(-0.39166f, -0.79765f, 0.39166f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8f, KeyframeAnimations.m_253186_(-0.31574f, -0.66934f, 0.31574f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9f, KeyframeAnimations.m_253186_(-0.23204f, -0.52455f, 0.23204f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0f, KeyframeAnimations.m_253186_(-0.14262f, -0.36684f, 0.14262f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1f, KeyframeAnimations.m_253186_(-0.04970f, -0.20009f, 0.04970f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2f, KeyframeAnimations.m_253186_(0.04445f, -0.02842f, -0.04445f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3f, KeyframeAnimations.m_253186_(0.13751f, 0.14395f, -0.13751f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4f, KeyframeAnimations.m_253186_(0.22718f, 0.31277f, -0.22718f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5f, KeyframeAnimations.m_253186_(0.31126f, 0.47390f, -0.31126f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6f, KeyframeAnimations.m_253186_(0.38767f, 0.62335f, -0.38767f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7f, KeyframeAnimations.m_253186_(0.45453f, 0.75746f, -0.45453f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8f, KeyframeAnimations.m_253186_(0.51021f, 0.87292f, -0.51021f), AnimationChannel.Interpolations.f_232229_)
            }
        ));
    }

    /**
     * Adds the tail_tip_1 channel, derived from tail_1 on the same 0.1 s times: x doubled, y and z
     * copied unchanged. Because z is copied rather than doubled, z here equals -x/2 instead of
     * tail_1's -x.
     */
    private static void addFlameBurstTailTip1Rotation(AnimationDefinition.Builder builder) {
        // Worked values: at 1.2, tail_1 holds (-0.59835, -1.09963, 0.59835) and this table holds
        // (-1.19670, -1.09963, 0.59835). The tip's x therefore spans about plus or minus 1.2 while
        // its z stays within plus or minus 0.6. x changes sign between 0.1 (0.09939) and 0.2
        // (-0.08891), in the same interval as tail_1. Any edit to tail_1 needs this table
        // recomputed from it.
        builder.m_232279_("tail_tip_1", new AnimationChannel(AnimationChannel.Targets.f_232251_, 
            new Keyframe[] {
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.28524f, 0.36684f, -0.14262f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1f, KeyframeAnimations.m_253186_(0.09939f, 0.20009f, -0.04970f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2f, KeyframeAnimations.m_253186_(-0.08891f, 0.02842f, 0.04445f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3f, KeyframeAnimations.m_253186_(-0.27502f, -0.14395f, 0.13751f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4f, KeyframeAnimations.m_253186_(-0.45436f, -0.31277f, 0.22718f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5f, KeyframeAnimations.m_253186_(-0.62251f, -0.47390f, 0.31126f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6f, KeyframeAnimations.m_253186_(-0.77533f, -0.62335f, 0.38767f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7f, KeyframeAnimations.m_253186_(-0.90906f, -0.75746f, 0.45453f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8f, KeyframeAnimations.m_253186_(-1.02041f, -0.87292f, 0.51021f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9f, KeyframeAnimations.m_253186_(-1.10663f, -0.96688f, 0.55332f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0f, KeyframeAnimations.m_253186_(-1.16561f, -1.03703f, 0.58280f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1f, KeyframeAnimations.m_253186_(-1.19588f, -1.08165f, 0.59794f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2f, KeyframeAnimations.m_253186_(-1.19670f, -1.09963f, 0.59835f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3f, KeyframeAnimations.m_253186_(-1.16806f, -1.09054f, 0.58403f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4f, KeyframeAnimations.m_253186_(-1.11066f, -1.05460f, 0.55533f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5f, KeyframeAnimations.m_253186_(-1.02590f, -0.99268f, 0.51295f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6f, KeyframeAnimations.m_253186_(-0.91589f, -0.90633f, 0.45795f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7f, KeyframeAnimations.m_253186_(-0.78333f, -0.79765f, 0.39166f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8f, KeyframeAnimations.m_253186_(-0.63147f, -0.66934f, 0.31574f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9f, KeyframeAnimations.m_253186_(-0.46407f, -0.52455f, 0.23204f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0f, KeyframeAnimations.m_253186_(-0.28524f, -0.36684f, 0.14262f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1f, KeyframeAnimations.m_253186_(-0.09939f, -0.20009f, 0.04970f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2f, KeyframeAnimations.m_253186_(0.08891f, -0.02842f, -0.04445f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3f, KeyframeAnimations.m_253186_(0.27502f, 0.14395f, -0.13751f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4f, KeyframeAnimations.m_253186_(0.45436f, 0.31277f, -0.22718f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5f, KeyframeAnimations.m_253186_(0.62251f, 0.47390f, -0.31126f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6f, KeyframeAnimations.m_253186_(0.77533f, 0.62335f, -0.38767f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7f, KeyframeAnimations.m_253186_(0.90906f, 0.75746f, -0.45453f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8f, KeyframeAnimations.m_253186_(1.02041f, 0.87292f, -0.51021f), AnimationChannel.Interpolations.f_232229_)
            }
        ));
    }

    /**
     * Adds the tail_2 channel on the same 29-keyframe, 0.1 s grid as tail_1. It runs its own phase
     * of the shared oscillation, further along the cycle than tail_1.
     */
    private static void addFlameBurstTail2Rotation(AnimationDefinition.Builder builder) {
        // x starts at 0.27707 and first changes sign between 0.3 (0.00526) and 0.4 (-0.08867). y
        // reaches its low of -1.09853 at 1.4, about 0.2 s after tail_1's. The half-cycle rule
        // holds: 2.0 gives (-0.27707, -0.69167, 0.27707), the negation of the t = 0 values, and z
        // equals -x at every keyframe.
        builder.m_232279_("tail_2", new AnimationChannel(AnimationChannel.Targets.f_232251_, 
            new Keyframe[] {
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.27707f, 0.69167f, -0.27707f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1f, KeyframeAnimations.m_253186_(0.19040f, 0.54935f, -0.19040f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2f, KeyframeAnimations.m_253186_(0.09905f, 0.39351f, -0.09905f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3f, KeyframeAnimations.m_253186_(0.00526f, 0.22797f, -0.00526f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4f, KeyframeAnimations.m_253186_(-0.08867f, 0.05682f, 0.08867f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5f, KeyframeAnimations.m_253186_(-0.18040f, -0.11572f, 0.18040f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6f, KeyframeAnimations.m_253186_(-0.26770f, -0.28542f, 0.26770f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7f, KeyframeAnimations.m_253186_(-0.34840f, -0.44809f, 0.34840f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8f, KeyframeAnimations.m_253186_(-0.42053f, -0.59973f, 0.42053f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9f, KeyframeAnimations.m_253186_(-0.48230f, -0.73660f, 0.48230f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0f, KeyframeAnimations.m_253186_(-0.53220f, -0.85533f, 0.53220f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1f, KeyframeAnimations.m_253186_(-0.56899f, -0.95300f, 0.56899f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2f, KeyframeAnimations.m_253186_(-0.59177f, -1.02721f, 0.59177f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3f, KeyframeAnimations.m_253186_(-0.59998f, -1.07612f, 0.59998f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4f, KeyframeAnimations.m_253186_(-0.59341f, -1.09853f, 0.59341f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5f, KeyframeAnimations.m_253186_(-0.57224f, -1.09390f, 0.57224f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6f, KeyframeAnimations.m_253186_(-0.53697f, -1.06233f, 0.53697f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7f, KeyframeAnimations.m_253186_(-0.48848f, -1.00460f, 0.48848f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8f, KeyframeAnimations.m_253186_(-0.42796f, -0.92213f, 0.42796f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9f, KeyframeAnimations.m_253186_(-0.35691f, -0.81696f, 0.35691f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0f, KeyframeAnimations.m_253186_(-0.27707f, -0.69167f, 0.27707f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1f, KeyframeAnimations.m_253186_(-0.19040f, -0.54935f, 0.19040f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2f, KeyframeAnimations.m_253186_(-0.09905f, -0.39351f, 0.09905f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3f, KeyframeAnimations.m_253186_(-0.00526f, -0.22797f, 0.00526f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4f, KeyframeAnimations.m_253186_(0.08867f, -0.05682f, -0.08867f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5f, KeyframeAnimations.m_253186_(0.18040f, 0.11572f, -0.18040f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6f, KeyframeAnimations.m_253186_(0.26770f, 0.28542f, -0.26770f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7f, KeyframeAnimations.m_253186_(0.34840f, 0.44809f, -0.34840f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8f, KeyframeAnimations.m_253186_(0.42053f, 0.59973f, -0.42053f), AnimationChannel.Interpolations.f_232229_)
            }
        ));
    }

    /**
     * Adds the tail_tip_2 channel: tail_2's y and z copied unchanged and its x doubled, on the
     * same 0.1 s times.
     */
    private static void addFlameBurstTailTip2Rotation(AnimationDefinition.Builder builder) {
        // At 1.3, where tail_2's x is -0.59998, this table's x is -1.19995, the tip's extreme. The
        // y of -1.07612 and z of 0.59998 there are copied unchanged. The sign change of x falls in
        // the same 0.3 to 0.4 interval as tail_2's (0.01051, then -0.17733).
        builder.m_232279_("tail_tip_2", new AnimationChannel(AnimationChannel.Targets.f_232251_, 
            new Keyframe[] {
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.55414f, 0.69167f, -0.27707f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1f, KeyframeAnimations.m_253186_(0.38080f, 0.54935f, -0.19040f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2f, KeyframeAnimations.m_253186_(0.19810f, 0.39351f, -0.09905f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3f, KeyframeAnimations.m_253186_(0.01051f, 0.22797f, -0.00526f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4f, KeyframeAnimations.m_253186_(-0.17733f, 0.05682f, 0.08867f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5f, KeyframeAnimations.m_253186_(-0.36081f, -0.11572f, 0.18040f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6f, KeyframeAnimations.m_253186_(-0.53540f, -0.28542f, 0.26770f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7f, KeyframeAnimations.m_253186_(-0.69681f, -0.44809f, 0.34840f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8f, KeyframeAnimations.m_253186_(-0.84106f, -0.59973f, 0.42053f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9f, KeyframeAnimations.m_253186_(-0.96460f, -0.73660f, 0.48230f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0f, KeyframeAnimations.m_253186_(-1.06439f, -0.85533f, 0.53220f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1f, KeyframeAnimations.m_253186_(-1.13798f, -0.95300f, 0.56899f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2f, KeyframeAnimations.m_253186_(-1.18354f, -1.02721f, 0.59177f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3f, KeyframeAnimations.m_253186_(-1.19995f, -1.07612f, 0.59998f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4f, KeyframeAnimations.m_253186_(-1.18683f, -1.09853f, 0.59341f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5f, KeyframeAnimations.m_253186_(-1.14447f, -1.09390f, 0.57224f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6f, KeyframeAnimations.m_253186_(-1.07394f, -1.06233f, 0.53697f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7f, KeyframeAnimations.m_253186_(-0.97696f, -1.00460f, 0.48848f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8f, KeyframeAnimations.m_253186_(-0.85593f, -0.92213f, 0.42796f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9f, KeyframeAnimations.m_253186_(-0.71382f, -0.81696f, 0.35691f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0f, KeyframeAnimations.m_253186_(-0.55414f, -0.69167f, 0.27707f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1f, KeyframeAnimations.m_253186_(-0.38080f, -0.54935f, 0.19040f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2f, KeyframeAnimations.m_253186_(-0.19810f, -0.39351f, 0.09905f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3f, KeyframeAnimations.m_253186_(-0.01051f, -0.22797f, 0.00526f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4f, KeyframeAnimations.m_253186_(0.17733f, -0.05682f, -0.08867f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5f, KeyframeAnimations.m_253186_(0.36081f, 0.11572f, -0.18040f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6f, KeyframeAnimations.m_253186_(0.53540f, 0.28542f, -0.26770f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7f, KeyframeAnimations.m_253186_(0.69681f, 0.44809f, -0.34840f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8f, KeyframeAnimations.m_253186_(0.84106f, 0.59973f, -0.42053f), AnimationChannel.Interpolations.f_232229_)
            }
        ));
    }

/*
 * Private helpers that each add one rotation track for a tail bone of the
 * flame burst animation. The tracks are built from fixed keyframe tables and
 * registered on the animation builder.
 */
    private static void addFlameBurstTail3Rotation(AnimationDefinition.Builder builder) {
        // Same 0.1 s grid from 0 to 2.8, with z equal to -x. x starts at 0.39563, crosses 0
        // between 0.4 and 0.5 (0.05493, -0.03921) and reaches about -0.599 at 1.5. y starts at
        // 0.93732 and crosses 0 between 0.6 and 0.7 (0.08519, -0.08742). Half-cycle check: 2.0
        // holds (-0.39563, -0.93732, 0.39563), the negation of t = 0.
        builder.m_232279_("tail_3", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0f, KeyframeAnimations.m_253186_(0.39563f, 0.93732f, -0.39563f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1f, KeyframeAnimations.m_253186_(0.32019f, 0.83572f, -0.32019f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2f, KeyframeAnimations.m_253186_(0.23687f, 0.71354f, -0.23687f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3f, KeyframeAnimations.m_253186_(0.14772f, 0.57379f, -0.14772f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4f, KeyframeAnimations.m_253186_(0.05493f, 0.41992f, -0.05493f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5f, KeyframeAnimations.m_253186_(-0.03921f, 0.2557f, 0.03921f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6f, KeyframeAnimations.m_253186_(-0.13239f, 0.08519f, 0.13239f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7f, KeyframeAnimations.m_253186_(-0.22231f, -0.08742f, 0.22231f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8f, KeyframeAnimations.m_253186_(-0.30675f, -0.25788f, 0.30675f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9f, KeyframeAnimations.m_253186_(-0.38364f, -0.42199f, 0.38364f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1f, KeyframeAnimations.m_253186_(-0.45108f, -0.5757f, 0.45108f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1f, KeyframeAnimations.m_253186_(-0.50742f, -0.71524f, 0.50742f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2f, KeyframeAnimations.m_253186_(-0.55126f, -0.83717f, 0.55126f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3f, KeyframeAnimations.m_253186_(-0.58153f, -0.93849f, 0.58153f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4f, KeyframeAnimations.m_253186_(-0.59748f, -1.0167f, 0.59748f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5f, KeyframeAnimations.m_253186_(-0.59872f, -1.06987f, 0.59872f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6f, KeyframeAnimations.m_253186_(-0.58521f, -1.0967f, 0.58521f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7f, KeyframeAnimations.m_253186_(-0.5573f, -1.09652f, 0.5573f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8f, KeyframeAnimations.m_253186_(-0.51566f, -1.06935f, 0.51566f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9f, KeyframeAnimations.m_253186_(-0.46132f, -1.01584f, 0.46132f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2f, KeyframeAnimations.m_253186_(-0.39563f, -0.93732f, 0.39563f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1f, KeyframeAnimations.m_253186_(-0.32019f, -0.83572f, 0.32019f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2f, KeyframeAnimations.m_253186_(-0.23687f, -0.71354f, 0.23687f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3f, KeyframeAnimations.m_253186_(-0.14772f, -0.57379f, 0.14772f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4f, KeyframeAnimations.m_253186_(-0.05493f, -0.41992f, 0.05493f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5f, KeyframeAnimations.m_253186_(0.03921f, -0.2557f, -0.03921f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6f, KeyframeAnimations.m_253186_(0.13239f, -0.08519f, -0.13239f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7f, KeyframeAnimations.m_253186_(0.22231f, 0.08742f, -0.22231f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8f, KeyframeAnimations.m_253186_(0.30675f, 0.25788f, -0.30675f), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Adds the tail_tip_3 channel, built from tail_3 with x doubled and y and z copied, on the
     * same 0.1 s times.
     */
    private static void addFlameBurstTailTip3Rotation(AnimationDefinition.Builder builder) {
        // At 1.5, tail_3's x of -0.59872 becomes -1.19743 here. At t = 0, x is 0.79126 against
        // 0.39563. y and z match tail_3 entry for entry, for example (-0.5757, 0.45108) at 1.0. x
        // changes sign between 0.4 and 0.5 (0.10986, -0.07842), as in tail_3.
        builder.m_232279_("tail_tip_3", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0f, KeyframeAnimations.m_253186_(0.79126f, 0.93732f, -0.39563f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1f, KeyframeAnimations.m_253186_(0.64039f, 0.83572f, -0.32019f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2f, KeyframeAnimations.m_253186_(0.47375f, 0.71354f, -0.23687f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3f, KeyframeAnimations.m_253186_(0.29544f, 0.57379f, -0.14772f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4f, KeyframeAnimations.m_253186_(0.10986f, 0.41992f, -0.05493f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5f, KeyframeAnimations.m_253186_(-0.07842f, 0.2557f, 0.03921f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6f, KeyframeAnimations.m_253186_(-0.26478f, 0.08519f, 0.13239f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7f, KeyframeAnimations.m_253186_(-0.44461f, -0.08742f, 0.22231f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8f, KeyframeAnimations.m_253186_(-0.6135f, -0.25788f, 0.30675f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9f, KeyframeAnimations.m_253186_(-0.76728f, -0.42199f, 0.38364f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1f, KeyframeAnimations.m_253186_(-0.90217f, -0.5757f, 0.45108f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1f, KeyframeAnimations.m_253186_(-1.01484f, -0.71524f, 0.50742f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2f, KeyframeAnimations.m_253186_(-1.10252f, -0.83717f, 0.55126f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3f, KeyframeAnimations.m_253186_(-1.16306f, -0.93849f, 0.58153f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4f, KeyframeAnimations.m_253186_(-1.19496f, -1.0167f, 0.59748f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5f, KeyframeAnimations.m_253186_(-1.19743f, -1.06987f, 0.59872f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6f, KeyframeAnimations.m_253186_(-1.17042f, -1.0967f, 0.58521f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7f, KeyframeAnimations.m_253186_(-1.11459f, -1.09652f, 0.5573f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8f, KeyframeAnimations.m_253186_(-1.03132f, -1.06935f, 0.51566f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9f, KeyframeAnimations.m_253186_(-0.92265f, -1.01584f, 0.46132f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2f, KeyframeAnimations.m_253186_(-0.79126f, -0.93732f, 0.39563f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1f, KeyframeAnimations.m_253186_(-0.64039f, -0.83572f, 0.32019f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2f, KeyframeAnimations.m_253186_(-0.47375f, -0.71354f, 0.23687f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3f, KeyframeAnimations.m_253186_(-0.29544f, -0.57379f, 0.14772f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4f, KeyframeAnimations.m_253186_(-0.10986f, -0.41992f, 0.05493f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5f, KeyframeAnimations.m_253186_(0.07842f, -0.2557f, -0.03921f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6f, KeyframeAnimations.m_253186_(0.26478f, -0.08519f, -0.13239f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7f, KeyframeAnimations.m_253186_(0.44461f, 0.08742f, -0.22231f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8f, KeyframeAnimations.m_253186_(0.6135f, 0.25788f, -0.30675f), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Adds the tail_4 channel, the next segment along the shared cycle after tail_3, on the same
     * 0.1 s grid of 29 keyframes.
     */
    private static void addFlameBurstTail4Rotation(AnimationDefinition.Builder builder) {
        // x starts at 0.49151 and crosses 0 between 0.6 (0.01051) and 0.7 (-0.08346). Its extreme
        // is -0.59991 at 1.6, and y's is -1.09841 at 1.9. z mirrors x at every keyframe. The 2.0
        // keyframe holds the negated t = 0 values, (-0.49151, -1.07565, 0.49151).
        builder.m_232279_("tail_4", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0f, KeyframeAnimations.m_253186_(0.49151f, 1.07565f, -0.49151f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1f, KeyframeAnimations.m_253186_(0.43163f, 1.0264f, -0.43163f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2f, KeyframeAnimations.m_253186_(0.36112f, 0.95188f, -0.36112f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3f, KeyframeAnimations.m_253186_(0.28172f, 0.85392f, -0.28172f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4f, KeyframeAnimations.m_253186_(0.19538f, 0.73493f, -0.19538f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5f, KeyframeAnimations.m_253186_(0.10423f, 0.59785f, -0.10423f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6f, KeyframeAnimations.m_253186_(0.01051f, 0.44605f, -0.01051f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7f, KeyframeAnimations.m_253186_(-0.08346f, 0.28326f, 0.08346f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8f, KeyframeAnimations.m_253186_(-0.17538f, 0.1135f, 0.17538f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9f, KeyframeAnimations.m_253186_(-0.26299f, -0.05906f, 0.26299f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1f, KeyframeAnimations.m_253186_(-0.34411f, -0.23016f, 0.34411f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1f, KeyframeAnimations.m_253186_(-0.41677f, -0.3956f, 0.41677f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2f, KeyframeAnimations.m_253186_(-0.47916f, -0.55129f, 0.47916f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3f, KeyframeAnimations.m_253186_(-0.52975f, -0.69341f, 0.52975f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4f, KeyframeAnimations.m_253186_(-0.5673f, -0.81846f, 0.5673f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5f, KeyframeAnimations.m_253186_(-0.59088f, -0.92335f, 0.59088f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6f, KeyframeAnimations.m_253186_(-0.59991f, -1.00551f, 0.59991f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7f, KeyframeAnimations.m_253186_(-0.59417f, -1.0629f, 0.59417f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8f, KeyframeAnimations.m_253186_(-0.57379f, -1.09413f, 0.57379f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9f, KeyframeAnimations.m_253186_(-0.53929f, -1.09841f, 0.53929f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2f, KeyframeAnimations.m_253186_(-0.49151f, -1.07565f, 0.49151f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1f, KeyframeAnimations.m_253186_(-0.43163f, -1.0264f, 0.43163f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2f, KeyframeAnimations.m_253186_(-0.36112f, -0.95188f, 0.36112f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3f, KeyframeAnimations.m_253186_(-0.28172f, -0.85392f, 0.28172f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4f, KeyframeAnimations.m_253186_(-0.19538f, -0.73493f, 0.19538f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5f, KeyframeAnimations.m_253186_(-0.10423f, -0.59785f, 0.10423f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6f, KeyframeAnimations.m_253186_(-0.01051f, -0.44605f, 0.01051f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7f, KeyframeAnimations.m_253186_(0.08346f, -0.28326f, -0.08346f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8f, KeyframeAnimations.m_253186_(0.17538f, -0.1135f, -0.17538f), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Adds the tail_tip_4 channel. Its x is twice tail_4's x up to rounding in the last digit, and
     * its y and z are copied unchanged, on the same 0.1 s times.
     */
    private static void addFlameBurstTailTip4Rotation(AnimationDefinition.Builder builder) {
        // Example: tail_4's 0.49151 doubles to 0.98302, written here as 0.98303, and at 1.6 its
        // -0.59991 becomes -1.19982. The x sign change stays in the 0.6 to 0.7 interval (0.02103,
        // -0.16693), matching tail_4. Its y and z at 1.9, (-1.09841, 0.53929), are tail_4's
        // exactly.
        builder.m_232279_("tail_tip_4", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0f, KeyframeAnimations.m_253186_(0.98303f, 1.07565f, -0.49151f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1f, KeyframeAnimations.m_253186_(0.86327f, 1.0264f, -0.43163f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2f, KeyframeAnimations.m_253186_(0.72224f, 0.95188f, -0.36112f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3f, KeyframeAnimations.m_253186_(0.56344f, 0.85392f, -0.28172f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4f, KeyframeAnimations.m_253186_(0.39076f, 0.73493f, -0.19538f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5f, KeyframeAnimations.m_253186_(0.20846f, 0.59785f, -0.10423f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6f, KeyframeAnimations.m_253186_(0.02103f, 0.44605f, -0.01051f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7f, KeyframeAnimations.m_253186_(-0.16693f, 0.28326f, 0.08346f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8f, KeyframeAnimations.m_253186_(-0.35077f, 0.1135f, 0.17538f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9f, KeyframeAnimations.m_253186_(-0.52597f, -0.05906f, 0.26299f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1f, KeyframeAnimations.m_253186_(-0.68822f, -0.23016f, 0.34411f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1f, KeyframeAnimations.m_253186_(-0.83353f, -0.3956f, 0.41677f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2f, KeyframeAnimations.m_253186_(-0.95831f, -0.55129f, 0.47916f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3f, KeyframeAnimations.m_253186_(-1.0595f, -0.69341f, 0.52975f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4f, KeyframeAnimations.m_253186_(-1.1346f, -0.81846f, 0.5673f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5f, KeyframeAnimations.m_253186_(-1.18175f, -0.92335f, 0.59088f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6f, KeyframeAnimations.m_253186_(-1.19982f, -1.00551f, 0.59991f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7f, KeyframeAnimations.m_253186_(-1.18833f, -1.0629f, 0.59417f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8f, KeyframeAnimations.m_253186_(-1.14759f, -1.09413f, 0.57379f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9f, KeyframeAnimations.m_253186_(-1.07859f, -1.09841f, 0.53929f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2f, KeyframeAnimations.m_253186_(-0.98303f, -1.07565f, 0.49151f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1f, KeyframeAnimations.m_253186_(-0.86327f, -1.0264f, 0.43163f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2f, KeyframeAnimations.m_253186_(-0.72224f, -0.95188f, 0.36112f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3f, KeyframeAnimations.m_253186_(-0.56344f, -0.85392f, 0.28172f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4f, KeyframeAnimations.m_253186_(-0.39076f, -0.73493f, 0.19538f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5f, KeyframeAnimations.m_253186_(-0.20846f, -0.59785f, 0.10423f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6f, KeyframeAnimations.m_253186_(-0.02103f, -0.44605f, 0.01051f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7f, KeyframeAnimations.m_253186_(0.16693f, -0.28326f, -0.08346f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8f, KeyframeAnimations.m_253186_(0.35077f, -0.1135f, -0.17538f), AnimationChannel.Interpolations.f_232229_)
        ));
    }

// Adds the rotation keyframe channels for the flame burst tail bones to an animation builder.
    private static void addFlameBurstTail5Rotation(AnimationDefinition.Builder builder) {
        // On the 0.1 s grid with z equal to -x, this segment is furthest along the cycle. Its y is
        // still rising at t = 0 (1.09083, then 1.09957 at 0.1) while every earlier segment's y is
        // already falling. x crosses 0 between 0.7 and 0.8 (0.06016, -0.03396). The half-cycle
        // rule gives (-0.55922, -1.09083, 0.55922) at 2.0.
        builder.m_232279_("tail_5", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.55922F, 1.09083F, -0.55922F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.51833F, 1.09957F, -0.51833F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.46467F, 1.08124F, -0.46467F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(0.39957F, 1.03628F, -0.39957F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(0.32463F, 0.96581F, -0.32463F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(0.2417F, 0.87155F, -0.2417F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(0.15281F, 0.75584F, -0.15281F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(0.06016F, 0.62151F, -0.06016F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(-0.03396F, 0.47188F, 0.03396F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(-0.12726F, 0.31063F, 0.12726F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(-0.21741F, 0.14173F, 0.21741F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(-0.30222F, -0.03066F, 0.30222F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(-0.37958F, -0.20229F, 0.37958F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253186_(-0.4476F, -0.36895F, 0.4476F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4F, KeyframeAnimations.m_253186_(-0.5046F, -0.52651F, 0.5046F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5F, KeyframeAnimations.m_253186_(-0.54917F, -0.67112F, 0.54917F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6F, KeyframeAnimations.m_253186_(-0.58021F, -0.79919F, 0.58021F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7F, KeyframeAnimations.m_253186_(-0.59698F, -0.90759F, 0.59698F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8F, KeyframeAnimations.m_253186_(-0.59904F, -0.99365F, 0.59904F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9F, KeyframeAnimations.m_253186_(-0.58635F, -1.05523F, 0.58635F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0F, KeyframeAnimations.m_253186_(-0.55922F, -1.09083F, 0.55922F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1F, KeyframeAnimations.m_253186_(-0.51833F, -1.09957F, 0.51833F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2F, KeyframeAnimations.m_253186_(-0.46467F, -1.08124F, 0.46467F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3F, KeyframeAnimations.m_253186_(-0.39957F, -1.03628F, 0.39957F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4F, KeyframeAnimations.m_253186_(-0.32463F, -0.96581F, 0.32463F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.5F, KeyframeAnimations.m_253186_(-0.2417F, -0.87155F, 0.2417F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.6F, KeyframeAnimations.m_253186_(-0.15281F, -0.75584F, 0.15281F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.7F, KeyframeAnimations.m_253186_(-0.06016F, -0.62151F, 0.06016F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8F, KeyframeAnimations.m_253186_(0.03396F, -0.47188F, -0.03396F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Adds the tail_tip_5 channel, the last one createFlameBurst attaches. It is built from tail_5
     * with x doubled and y and z copied, on the same 0.1 s times.
     */
    private static void addFlameBurstTailTip5Rotation(AnimationDefinition.Builder builder) {
        // Example: 0.55922 at t = 0 becomes 1.11845 here, and -0.59904 at 1.8 becomes -1.19808,
        // with y and z there staying (-0.99365, 0.59904). Its x sign change, from 0.12033 at 0.7
        // to -0.06793 at 0.8, is the latest of the five tips. Those changes fall after 0.1, 0.3,
        // 0.4 and 0.6 for tips 1 to 4.
        builder.m_232279_("tail_tip_5", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(1.11845F, 1.09083F, -0.55922F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(1.03665F, 1.09957F, -0.51833F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.92934F, 1.08124F, -0.46467F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(0.79914F, 1.03628F, -0.39957F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(0.64926F, 0.96581F, -0.32463F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(0.48339F, 0.87155F, -0.2417F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(0.30562F, 0.75584F, -0.15281F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(0.12033F, 0.62151F, -0.06016F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(-0.06793F, 0.47188F, 0.03396F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(-0.25451F, 0.31063F, 0.12726F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(-0.43483F, 0.14173F, 0.21741F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(-0.60444F, -0.03066F, 0.30222F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(-0.75917F, -0.20229F, 0.37958F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253186_(-0.8952F, -0.36895F, 0.4476F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4F, KeyframeAnimations.m_253186_(-1.00919F, -0.52651F, 0.5046F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5F, KeyframeAnimations.m_253186_(-1.09833F, -0.67112F, 0.54917F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6F, KeyframeAnimations.m_253186_(-1.16043F, -0.79919F, 0.58021F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7F, KeyframeAnimations.m_253186_(-1.19395F, -0.90759F, 0.59698F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8F, KeyframeAnimations.m_253186_(-1.19808F, -0.99365F, 0.59904F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9F, KeyframeAnimations.m_253186_(-1.1727F, -1.05523F, 0.58635F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0F, KeyframeAnimations.m_253186_(-1.11845F, -1.09083F, 0.55922F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1F, KeyframeAnimations.m_253186_(-1.03665F, -1.09957F, 0.51833F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2F, KeyframeAnimations.m_253186_(-0.92934F, -1.08124F, 0.46467F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3F, KeyframeAnimations.m_253186_(-0.79914F, -1.03628F, 0.39957F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4F, KeyframeAnimations.m_253186_(-0.64926F, -0.96581F, 0.32463F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.5F, KeyframeAnimations.m_253186_(-0.48339F, -0.87155F, 0.2417F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.6F, KeyframeAnimations.m_253186_(-0.30562F, -0.75584F, 0.15281F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.7F, KeyframeAnimations.m_253186_(-0.12033F, -0.62151F, 0.06016F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8F, KeyframeAnimations.m_253186_(0.06793F, -0.47188F, -0.03396F), AnimationChannel.Interpolations.f_232229_)));
    }

    // ---- Channel methods restored for the calls above whose bodies were missing from this file ----

    private static void addFlameBurstForewingRRotation(AnimationDefinition.Builder builder) {
        // Restored channel: mirror of forewing_l (x kept, y and z negated).
        builder.m_232279_("forewing_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 5.0F, 172.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.03333F, KeyframeAnimations.m_253186_(0.0F, 4.92867F, 170.49306F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.06667F, KeyframeAnimations.m_253186_(0.0F, 4.72786F, 166.25095F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.0F, 4.4176F, 159.6968F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.13333F, KeyframeAnimations.m_253186_(0.0F, 4.01776F, 151.25023F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.16667F, KeyframeAnimations.m_253186_(0.0F, 3.5481F, 141.32858F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.0F, 3.0288F, 130.3584F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.23333F, KeyframeAnimations.m_253186_(0.0F, 2.47964F, 118.75741F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.26667F, KeyframeAnimations.m_253186_(0.0F, 1.92036F, 106.94259F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(0.0F, 1.3712F, 95.3416F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.33333F, KeyframeAnimations.m_253186_(0.0F, 0.8519F, 84.37142F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.36667F, KeyframeAnimations.m_253186_(0.0F, 0.38224F, 74.44977F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(0.0F, -0.0176F, 66.0032F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.43333F, KeyframeAnimations.m_253186_(0.0F, -0.32786F, 59.44905F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.46667F, KeyframeAnimations.m_253186_(0.0F, -0.52867F, 55.20694F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(0.0F, -0.6F, 53.7F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.53333F, KeyframeAnimations.m_253186_(0.0F, -0.64721F, 52.70262F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.56667F, KeyframeAnimations.m_253186_(0.0F, -0.77779F, 49.94409F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(0.0F, -0.975F, 45.77813F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.63333F, KeyframeAnimations.m_253186_(0.0F, -1.2222F, 40.55612F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.66667F, KeyframeAnimations.m_253186_(0.0F, -1.50281F, 34.6282F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(0.0F, -1.8F, 28.35F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.73333F, KeyframeAnimations.m_253186_(0.0F, -2.09719F, 22.0718F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.76667F, KeyframeAnimations.m_253186_(0.0F, -2.3778F, 16.14388F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(0.0F, -2.625F, 10.92188F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.83333F, KeyframeAnimations.m_253186_(0.0F, -2.82221F, 6.75591F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.86667F, KeyframeAnimations.m_253186_(0.0F, -2.95279F, 3.99738F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(0.0F, -3.0F, 3.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(0.0F, -3.0F, 3.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(0.0F, -3.0F, 3.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(0.0F, -3.0F, 3.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253186_(0.0F, -3.0F, 3.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4F, KeyframeAnimations.m_253186_(0.0F, -3.0F, 3.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5F, KeyframeAnimations.m_253186_(0.0F, -3.0F, 3.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6F, KeyframeAnimations.m_253186_(0.0F, -3.0F, 3.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7F, KeyframeAnimations.m_253186_(0.0F, -3.0F, 3.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.73333F, KeyframeAnimations.m_253186_(0.0F, -2.97841F, 3.45607F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.76667F, KeyframeAnimations.m_253186_(0.0F, -2.9154F, 4.78719F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8F, KeyframeAnimations.m_253186_(0.0F, -2.81367F, 6.93614F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.83333F, KeyframeAnimations.m_253186_(0.0F, -2.67589F, 9.84677F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.86667F, KeyframeAnimations.m_253186_(0.0F, -2.50467F, 13.46384F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9F, KeyframeAnimations.m_253186_(0.0F, -2.30278F, 17.72878F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.93333F, KeyframeAnimations.m_253186_(0.0F, -2.07285F, 22.58612F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.96667F, KeyframeAnimations.m_253186_(0.0F, -1.81746F, 27.98117F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0F, KeyframeAnimations.m_253186_(0.0F, -1.53944F, 33.85424F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.03333F, KeyframeAnimations.m_253186_(0.0F, -1.2414F, 40.15048F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.06667F, KeyframeAnimations.m_253186_(0.0F, -0.92589F, 46.8155F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1F, KeyframeAnimations.m_253186_(0.0F, -0.59579F, 53.78888F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.13333F, KeyframeAnimations.m_253186_(0.0F, -0.25367F, 61.01616F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.16667F, KeyframeAnimations.m_253186_(0.0F, 0.0979F, 68.44316F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2F, KeyframeAnimations.m_253186_(0.0F, 0.45605F, 76.00902F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3F, KeyframeAnimations.m_253186_(0.0F, 1.54395F, 98.99098F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.33333F, KeyframeAnimations.m_253186_(0.0F, 1.9021F, 106.55684F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.36667F, KeyframeAnimations.m_253186_(0.0F, 2.25367F, 113.98384F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4F, KeyframeAnimations.m_253186_(0.0F, 2.59579F, 121.21112F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.43333F, KeyframeAnimations.m_253186_(0.0F, 2.92589F, 128.1845F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.46667F, KeyframeAnimations.m_253186_(0.0F, 3.2414F, 134.84952F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.5F, KeyframeAnimations.m_253186_(0.0F, 3.53944F, 141.14577F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.53333F, KeyframeAnimations.m_253186_(0.0F, 3.81746F, 147.01883F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.56667F, KeyframeAnimations.m_253186_(0.0F, 4.07285F, 152.41388F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.6F, KeyframeAnimations.m_253186_(0.0F, 4.30278F, 157.27122F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.63333F, KeyframeAnimations.m_253186_(0.0F, 4.50467F, 161.53616F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.66667F, KeyframeAnimations.m_253186_(0.0F, 4.67589F, 165.15323F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.7F, KeyframeAnimations.m_253186_(0.0F, 4.81367F, 168.06386F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.73333F, KeyframeAnimations.m_253186_(0.0F, 4.9154F, 170.21281F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.76667F, KeyframeAnimations.m_253186_(0.0F, 4.97841F, 171.54393F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8F, KeyframeAnimations.m_253186_(0.0F, 5.0F, 172.0F), AnimationChannel.Interpolations.f_232229_)));
    }
}
