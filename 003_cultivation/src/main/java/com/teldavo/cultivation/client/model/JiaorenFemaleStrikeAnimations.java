/*
 * Builds one keyframe animation, STRIKE, a single time when the class is initialized. createStrike
 * makes a builder from 1.35f, calls one private helper per named part to add that part's
 * AnimationChannel, and stores the built AnimationDefinition in the static final field. Every
 * channel uses the target constant Targets.f_232251_, every keyframe uses
 * Interpolations.f_232229_, and each channel starts at time 0 and ends at 1.35 with its last value
 * equal to its first, so the closing pose matches the opening one. Most left and right parts carry
 * the same numbers with some components negated. No state changes after initialization; the
 * helpers only need to run before builder.m_232282_() is called.
 */
package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Final holder for a single prebuilt animation; with a private constructor and only static
 * members, the class is used only through its STRIKE field.
 */
public final class JiaorenFemaleStrikeAnimations {

    /**
     * Initialized once, during class initialization, by running createStrike; every reader of
     * STRIKE gets that same AnimationDefinition object, and no code here replaces it afterwards.
     */
    public static final AnimationDefinition STRIKE = createStrike();

    /**
     * Private and empty so the class cannot be instantiated; STRIKE and the static helpers are the
     * only things it provides.
     */
    private JiaorenFemaleStrikeAnimations() {
    }

    /**
     * Creates the builder, passes it through 23 helpers that each add a channel under a different
     * part name, then returns the built definition. No part name repeats, so each helper owns
     * exactly one channel and can be edited without touching the others.
     */
    private static AnimationDefinition createStrike() {
        // 1.35f is the same number as the time of the final keyframe in every channel below; if
        // this value or any last keyframe time changes, change the other to match so no channel
        // stops early or runs past it.
        AnimationDefinition.Builder builder = AnimationDefinition.Builder.m_232275_(1.35f);
        // Body, chest and head are added first; their keyframe times fall on the same grid of
        // 1.35/41 ≈ 0.032927, for example 0.098780 is 3 steps and 0.263415 is 8 steps.
        addStrikeBodyRotation(builder);
        addStrikeChestRotation(builder);
        addStrikeHeadRotation(builder);
        // The two hair_ channels are the only ones besides the tail and arm chain whose first
        // value is not all zeros (0.8 and 1.4 in the first component), so they hold a fixed offset
        // at rest.
        addStrikeHair1Rotation(builder);
        addStrikeHair2Rotation(builder);
        // The two front hair channels are not copies of each other with signs flipped: they use
        // different keyframe times and their second components share the same sign, so each one
        // must be edited on its own.
        addStrikeHairFrontLRotation(builder);
        addStrikeHairFrontRRotation(builder);
        // From ear_l to mantle_l the left-side parts are added as a group; the right-side group
        // follows after mantle_l with matching part names ending in _r.
        addStrikeEarLRotation(builder);
        // The arm_l, forearm_l and hand_l channels move only a few units from their rest values,
        // while the matching right-side chain makes the large swing.
        addStrikeArmLRotation(builder);
        addStrikeForearmLRotation(builder);
        addStrikeHandLRotation(builder);
        addStrikeMantleLRotation(builder);
        // ear_r, mantle_r and sash_r use the same times and first components as their left
        // partners with the second and third components negated, so a change to one side should be
        // mirrored by hand on the other.
        addStrikeEarRRotation(builder);
        // The right arm chain starts and ends at the left chain's rest values with the second and
        // third components negated, for example arm_l (-173.91008, 30.550972, 155.92497) against
        // arm_r (-173.91008, -30.550972, -155.92497).
        addStrikeArmRRotation(builder);
        addStrikeForearmRRotation(builder);
        addStrikeHandRRotation(builder);
        addStrikeMantleRRotation(builder);
        // The sash pair is added after both arm groups; like the ears and mantle, sash_r is sash_l
        // with the second and third components negated.
        addStrikeSashLRotation(builder);
        addStrikeSashRRotation(builder);
        // The four tail channels each hold one constant value for the whole animation, so they pin
        // those parts in a fixed pose while the rest moves.
        addStrikeTail1Rotation(builder);
        addStrikeTail2Rotation(builder);
        addStrikeTail3Rotation(builder);
        addStrikeTail4Rotation(builder);
        // Called only after all 23 channels are added, so the returned definition contains every
        // part; a channel added after this line would not be in STRIKE.
        return builder.m_232282_();
    }

    /**
     * Adds the body channel with 31 keyframes; the third component is 0 in every keyframe, so only
     * the first two components move.
     */
    private static void addStrikeBodyRotation(AnimationDefinition.Builder builder) {
        // The second component rises to 6.986714 at 0.263415 (step 8), crosses zero between
        // 0.362195 (2.633165) and 0.395122 (-1.697439), reaches -8.996733 at 0.493902, then eases
        // back to 0 by 1.35. That is a swing of about 15.98 units over 7 grid steps. From 0.757317
        // to 0.856098 three grid steps pass with almost equal values (-0.971852 to -0.980716),
        // which makes a short hold before the final settle.
        builder.m_232279_("body",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.032927f, KeyframeAnimations.m_253186_(-0.040585f, 0.094699f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.065854f, KeyframeAnimations.m_253186_(-0.265554f, 0.619625f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.098780f, KeyframeAnimations.m_253186_(-0.718540f, 1.676593f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.164634f, KeyframeAnimations.m_253186_(-1.984762f, 4.631112f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.197561f, KeyframeAnimations.m_253186_(-2.532651f, 5.909518f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.230488f, KeyframeAnimations.m_253186_(-2.875010f, 6.708356f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.263415f, KeyframeAnimations.m_253186_(-2.994306f, 6.986714f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.296341f, KeyframeAnimations.m_253186_(-2.970758f, 6.941516f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.329268f, KeyframeAnimations.m_253186_(-2.376278f, 5.752556f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.362195f, KeyframeAnimations.m_253186_(-0.816583f, 2.633165f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.395122f, KeyframeAnimations.m_253186_(1.348719f, -1.697439f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.428049f, KeyframeAnimations.m_253186_(3.394737f, -5.789474f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.460976f, KeyframeAnimations.m_253186_(4.663866f, -8.327733f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.493902f, KeyframeAnimations.m_253186_(4.998367f, -8.996733f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.526829f, KeyframeAnimations.m_253186_(4.954512f, -8.954512f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.559756f, KeyframeAnimations.m_253186_(4.587552f, -8.587552f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.592683f, KeyframeAnimations.m_253186_(3.761316f, -7.761316f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.625610f, KeyframeAnimations.m_253186_(2.574120f, -6.574120f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.658537f, KeyframeAnimations.m_253186_(1.263885f, -5.263885f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.691463f, KeyframeAnimations.m_253186_(0.110993f, -4.110993f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.724390f, KeyframeAnimations.m_253186_(-0.658869f, -3.341131f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.757317f, KeyframeAnimations.m_253186_(-0.971852f, -3.028148f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.856098f, KeyframeAnimations.m_253186_(-0.980716f, -2.942147f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.921951f, KeyframeAnimations.m_253186_(-0.897497f, -2.692492f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.987805f, KeyframeAnimations.m_253186_(-0.741785f, -2.225355f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.119512f, KeyframeAnimations.m_253186_(-0.325009f, -0.975027f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.185366f, KeyframeAnimations.m_253186_(-0.148622f, -0.445867f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.251220f, KeyframeAnimations.m_253186_(-0.039455f, -0.118364f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.350000f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_)
                ));
    }

    /**
     * Adds the chest channel, which follows body through the first part of the motion and then
     * holds its far position longer.
     */
    private static void addStrikeChestRotation(AnimationDefinition.Builder builder) {
        // Up to 0.263415 the second component here equals body's exactly and the first component
        // is two thirds of body's, for example -2.994306 × 2/3 = -1.996204. After that they
        // differ: chest stays near (3, -8) from 0.493902 to 0.592683 while body has already
        // started back, and chest returns to 0 from positive first values (0.039258 at 1.251220)
        // while body returns from negative ones.
        builder.m_232279_("chest",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.032927f, KeyframeAnimations.m_253186_(-0.027057f, 0.094699f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.065854f, KeyframeAnimations.m_253186_(-0.177036f, 0.619625f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.098780f, KeyframeAnimations.m_253186_(-0.479027f, 1.676593f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.164634f, KeyframeAnimations.m_253186_(-1.323175f, 4.631112f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.197561f, KeyframeAnimations.m_253186_(-1.688434f, 5.909518f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.230488f, KeyframeAnimations.m_253186_(-1.916673f, 6.708356f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.263415f, KeyframeAnimations.m_253186_(-1.996204f, 6.986714f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.296341f, KeyframeAnimations.m_253186_(-1.981724f, 6.945171f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.329268f, KeyframeAnimations.m_253186_(-1.610174f, 5.830521f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.362195f, KeyframeAnimations.m_253186_(-0.635364f, 2.906093f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.395122f, KeyframeAnimations.m_253186_(0.717950f, -1.153849f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.428049f, KeyframeAnimations.m_253186_(1.996710f, -4.990131f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.460976f, KeyframeAnimations.m_253186_(2.789916f, -7.369749f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.493902f, KeyframeAnimations.m_253186_(2.998979f, -7.996938f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.526829f, KeyframeAnimations.m_253186_(2.999101f, -7.997602f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.592683f, KeyframeAnimations.m_253186_(2.967191f, -7.912510f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.658537f, KeyframeAnimations.m_253186_(2.855745f, -7.615320f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.691463f, KeyframeAnimations.m_253186_(2.762544f, -7.366784f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.757317f, KeyframeAnimations.m_253186_(2.499885f, -6.666359f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.823171f, KeyframeAnimations.m_253186_(2.148524f, -5.729398f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.987805f, KeyframeAnimations.m_253186_(1.090391f, -2.907708f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.053659f, KeyframeAnimations.m_253186_(0.699171f, -1.864455f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.119512f, KeyframeAnimations.m_253186_(0.381244f, -1.016650f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.152439f, KeyframeAnimations.m_253186_(0.257562f, -0.686832f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.185366f, KeyframeAnimations.m_253186_(0.159559f, -0.425492f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.251220f, KeyframeAnimations.m_253186_(0.039258f, -0.104689f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.350000f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_)
                ));
    }

    /**
     * Adds the head channel with the third component fixed at 0; in the early keyframes its second
     * component runs opposite to body's, and its first component stays 0 until 0.263415.
     */
    private static void addStrikeHeadRotation(AnimationDefinition.Builder builder) {
        // During the opening, the second component is -6/7 of body's at the same time, for example
        // 6.986714 × 6/7 = 5.988612, which appears here as -5.988612. After the crossing it peaks
        // at 6.997902 at 0.526829 while body sits near -8.95, so the head keeps turning against
        // the body on that component until both settle to 0.
        builder.m_232279_("head",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.032927f, KeyframeAnimations.m_253186_(0f, -0.081171f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.065854f, KeyframeAnimations.m_253186_(0f, -0.531107f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.098780f, KeyframeAnimations.m_253186_(0f, -1.437080f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.164634f, KeyframeAnimations.m_253186_(0f, -3.969525f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.197561f, KeyframeAnimations.m_253186_(0f, -5.065301f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.230488f, KeyframeAnimations.m_253186_(0f, -5.750019f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.263415f, KeyframeAnimations.m_253186_(0f, -5.988612f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.296341f, KeyframeAnimations.m_253186_(-0.007310f, -5.952482f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.329268f, KeyframeAnimations.m_253186_(-0.155930f, -4.986452f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.362195f, KeyframeAnimations.m_253186_(-0.545854f, -2.451947f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.395122f, KeyframeAnimations.m_253186_(-1.087180f, 1.066669f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.428049f, KeyframeAnimations.m_253186_(-1.598684f, 4.391447f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.460976f, KeyframeAnimations.m_253186_(-1.915967f, 6.453783f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.493902f, KeyframeAnimations.m_253186_(-1.999592f, 6.997346f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.526829f, KeyframeAnimations.m_253186_(-1.999400f, 6.997902f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.592683f, KeyframeAnimations.m_253186_(-1.978128f, 6.923447f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.658537f, KeyframeAnimations.m_253186_(-1.903830f, 6.663405f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.691463f, KeyframeAnimations.m_253186_(-1.841696f, 6.445936f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.757317f, KeyframeAnimations.m_253186_(-1.666590f, 5.833064f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.823171f, KeyframeAnimations.m_253186_(-1.432350f, 5.013223f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.987805f, KeyframeAnimations.m_253186_(-0.726927f, 2.544245f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.053659f, KeyframeAnimations.m_253186_(-0.466114f, 1.631398f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.119512f, KeyframeAnimations.m_253186_(-0.254163f, 0.889569f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.152439f, KeyframeAnimations.m_253186_(-0.171708f, 0.600978f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.185366f, KeyframeAnimations.m_253186_(-0.106373f, 0.372305f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.251220f, KeyframeAnimations.m_253186_(-0.026172f, 0.091603f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.350000f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_)
                ));
    }

    /**
     * Adds hair_1 with 10 sparse keyframes around a rest value of (0.8, 0, 0) that appears at both
     * ends.
     */
    private static void addStrikeHair1Rotation(AnimationDefinition.Builder builder) {
        // The first component falls from 0.8 to 0.062900 at 0.526829, then rises past rest to
        // 1.180457 at 0.954878 before coming back to 0.838683 at 1.251220 and 0.8 at 1.35. The
        // second components at 0.197561 and 0.428049 (-0.043060, -0.176795) are the same numbers
        // used by the front hair channels at those times.
        builder.m_232279_("hair_1",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0f, KeyframeAnimations.m_253186_(0.8f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.197561f, KeyframeAnimations.m_253186_(0.737429f, -0.043060f, 0.013688f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.428049f, KeyframeAnimations.m_253186_(0.185127f, -0.176795f, 0.134504f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.526829f, KeyframeAnimations.m_253186_(0.062900f, -0.154976f, 0.161241f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.625610f, KeyframeAnimations.m_253186_(0.189333f, -0.061836f, 0.133584f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.856098f, KeyframeAnimations.m_253186_(1.011541f, 0.170947f, -0.046275f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.954878f, KeyframeAnimations.m_253186_(1.180457f, 0.167717f, -0.083225f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.053659f, KeyframeAnimations.m_253186_(1.133588f, 0.109285f, -0.072972f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.251220f, KeyframeAnimations.m_253186_(0.838683f, 0.006335f, -0.008462f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.350000f, KeyframeAnimations.m_253186_(0.8f, 0f, 0f), AnimationChannel.Interpolations.f_232229_)
                ));
    }

    /**
     * Adds hair_2 with 13 keyframes around a rest value of (1.4, 0, 0); unlike hair_1 it first
     * rises slightly, to 1.458096 at 0.164634, before dropping.
     */
    private static void addStrikeHair2Rotation(AnimationDefinition.Builder builder) {
        // The low point of the first component, -0.017628 at 0.592683, and the high point,
        // 1.774288 at 1.086585, both come later than hair_1's (0.526829 and 0.954878), so this
        // part trails hair_1 by about two to four grid steps. Moving these times earlier would
        // remove that lag.
        builder.m_232279_("hair_2",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0f, KeyframeAnimations.m_253186_(1.4f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.164634f, KeyframeAnimations.m_253186_(1.458096f, -0.026647f, -0.007531f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.263415f, KeyframeAnimations.m_253186_(1.313944f, -0.085665f, 0.011155f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.329268f, KeyframeAnimations.m_253186_(1.068689f, -0.132136f, 0.042948f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.493902f, KeyframeAnimations.m_253186_(0.227074f, -0.170947f, 0.152046f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.592683f, KeyframeAnimations.m_253186_(-0.017628f, -0.099073f, 0.183767f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.625610f, KeyframeAnimations.m_253186_(-0.003889f, -0.061836f, 0.181986f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.691463f, KeyframeAnimations.m_253186_(0.174019f, 0.021020f, 0.158923f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.889024f, KeyframeAnimations.m_253186_(1.338272f, 0.178147f, 0.008002f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.987805f, KeyframeAnimations.m_253186_(1.726765f, 0.152258f, -0.042358f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.086585f, KeyframeAnimations.m_253186_(1.774288f, 0.085665f, -0.048519f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.251220f, KeyframeAnimations.m_253186_(1.476953f, 0.006335f, -0.009975f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.350000f, KeyframeAnimations.m_253186_(1.4f, 0f, 0f), AnimationChannel.Interpolations.f_232229_)
                ));
    }

    /**
     * Adds hair_front_l with 7 keyframes, starting and ending at zero.
     */
    private static void addStrikeHairFrontLRotation(AnimationDefinition.Builder builder) {
        // The largest gap is from 0.921951 to 1.35, 13 grid steps with no keyframe between, during
        // which the values (0.197963, 0.176795, -0.092383) fall to zero. The values at 0.493902
        // and 0.592683 share their second components with hair_2 at those times.
        builder.m_232279_("hair_front_l",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.197561f, KeyframeAnimations.m_253186_(-0.040319f, -0.043060f, 0.018815f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.493902f, KeyframeAnimations.m_253186_(-0.325170f, -0.170947f, 0.151746f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.592683f, KeyframeAnimations.m_253186_(-0.280468f, -0.099073f, 0.130885f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.790244f, KeyframeAnimations.m_253186_(0.052141f, 0.130663f, -0.024332f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.921951f, KeyframeAnimations.m_253186_(0.197963f, 0.176795f, -0.092383f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.350000f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_)
                ));
    }

    /**
     * Adds hair_front_r with 8 keyframes; its times (0.428049, 0.559756, 0.658537) differ from
     * hair_front_l's, so the two front pieces do not move in step.
     */
    private static void addStrikeHairFrontRRotation(AnimationDefinition.Builder builder) {
        // The first component reaches its lowest value, -0.362288, at 0.559756, later than
        // hair_front_l's low of -0.325170 at 0.493902. The third component is positive in the
        // early keyframes on both front sides rather than negated, which is why these two are not
        // treated as a mirrored pair.
        builder.m_232279_("hair_front_r",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.197561f, KeyframeAnimations.m_253186_(-0.017683f, -0.043060f, 0.008252f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.428049f, KeyframeAnimations.m_253186_(-0.279417f, -0.176795f, 0.130395f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.559756f, KeyframeAnimations.m_253186_(-0.362288f, -0.130663f, 0.169068f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.658537f, KeyframeAnimations.m_253186_(-0.288687f, -0.021020f, 0.134721f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.790244f, KeyframeAnimations.m_253186_(-0.062479f, 0.130663f, 0.029157f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.954878f, KeyframeAnimations.m_253186_(0.147878f, 0.167717f, -0.069010f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.350000f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_)
                ));
    }

    /**
     * Adds ear_l with 9 keyframes; its first component is 0 in every keyframe, so only the second
     * and third components move.
     */
    private static void addStrikeEarLRotation(AnimationDefinition.Builder builder) {
        // The third component swings from -0.320665 at 0.460976 to +0.320665 at 0.889024, equal
        // size in both directions, then returns through 0.237845 and 0.047965 to 0 at 1.35.
        builder.m_232279_("ear_l",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.197561f, KeyframeAnimations.m_253186_(0f, 0.030874f, -0.077509f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.460976f, KeyframeAnimations.m_253186_(0f, 0.296309f, -0.320665f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.625610f, KeyframeAnimations.m_253186_(0f, 0.253332f, -0.111304f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.790244f, KeyframeAnimations.m_253186_(0f, -0.013016f, 0.235193f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.889024f, KeyframeAnimations.m_253186_(0f, -0.141441f, 0.320665f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.020732f, KeyframeAnimations.m_253186_(0f, -0.165744f, 0.237845f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.185366f, KeyframeAnimations.m_253186_(0f, -0.051324f, 0.047965f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.350000f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_)
                ));
    }

    /**
     * Adds arm_l with 31 keyframes that start and end at (-173.91008, 30.550972, 155.92497); this
     * arm moves only a little during the animation.
     */
    private static void addStrikeArmLRotation(AnimationDefinition.Builder builder) {
        // Over the whole channel the first component stays between -174.4248 and -172.00018, the
        // second rises from 30.550972 to 35.290863 at 0.526829, and the third drops from 155.92497
        // to about 149.39 near 0.395122. The keys are dense, mostly one grid step apart, with
        // two-step gaps around the plateau after 0.460976.
        builder.m_232279_("arm_l",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0f, KeyframeAnimations.m_253186_(-173.91008f, 30.550972f, 155.92497f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.032927f, KeyframeAnimations.m_253186_(-173.91826f, 30.560781f, 155.88782f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.065854f, KeyframeAnimations.m_253186_(-173.9674f, 30.62164f, 155.6604f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.098780f, KeyframeAnimations.m_253186_(-174.07253f, 30.765036f, 155.14543f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.131707f, KeyframeAnimations.m_253186_(-174.21608f, 31.005392f, 154.34682f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.164634f, KeyframeAnimations.m_253186_(-174.3529f, 31.344995f, 153.35039f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.197561f, KeyframeAnimations.m_253186_(-174.4248f, 31.777702f, 152.2872f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.230488f, KeyframeAnimations.m_253186_(-174.37866f, 32.289787f, 151.29326f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.263415f, KeyframeAnimations.m_253186_(-174.18298f, 32.85821f, 150.47676f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.296341f, KeyframeAnimations.m_253186_(-173.83994f, 33.448742f, 149.89735f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.329268f, KeyframeAnimations.m_253186_(-173.39037f, 34.017056f, 149.55858f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.362195f, KeyframeAnimations.m_253186_(-172.9081f, 34.514828f, 149.41464f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.395122f, KeyframeAnimations.m_253186_(-172.48068f, 34.90015f, 149.39108f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.428049f, KeyframeAnimations.m_253186_(-172.17963f, 35.14938f, 149.41379f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.460976f, KeyframeAnimations.m_253186_(-172.03073f, 35.267117f, 149.43446f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.526829f, KeyframeAnimations.m_253186_(-172.00018f, 35.290863f, 149.43939f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.592683f, KeyframeAnimations.m_253186_(-172.08263f, 35.226456f, 149.42662f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.625610f, KeyframeAnimations.m_253186_(-172.1931f, 35.138557f, 149.4122f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.691463f, KeyframeAnimations.m_253186_(-172.57198f, 34.821255f, 149.38998f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.757317f, KeyframeAnimations.m_253186_(-173.10503f, 34.32138f, 149.45477f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.823171f, KeyframeAnimations.m_253186_(-173.66412f, 33.688206f, 149.73038f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.889024f, KeyframeAnimations.m_253186_(-174.11464f, 32.996677f, 150.31805f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.954878f, KeyframeAnimations.m_253186_(-174.37144f, 32.32194f, 151.23947f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.020732f, KeyframeAnimations.m_253186_(-174.42159f, 31.722336f, 152.41116f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.086585f, KeyframeAnimations.m_253186_(-174.31674f, 31.235035f, 153.65668f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.152439f, KeyframeAnimations.m_253186_(-174.1461f, 30.879831f, 154.75406f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.185366f, KeyframeAnimations.m_253186_(-174.06496f, 30.75399f, 155.18407f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.218293f, KeyframeAnimations.m_253186_(-173.99832f, 30.66177f, 155.51334f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.251220f, KeyframeAnimations.m_253186_(-173.95084f, 30.600746f, 155.73788f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.284146f, KeyframeAnimations.m_253186_(-173.92313f, 30.566656f, 155.86563f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.350000f, KeyframeAnimations.m_253186_(-173.91008f, 30.550972f, 155.92497f), AnimationChannel.Interpolations.f_232229_)
                ));
    }

    /**
     * Adds forearm_l with 38 keyframes starting and ending at (0.818219, -1.756243, -76.95397).
     */
    private static void addStrikeForearmLRotation(AnimationDefinition.Builder builder) {
        // The third component carries almost all the motion: -76.95397 falls to -111.125305 at
        // 0.493902, a change of about 34.17, and comes back. The keys at 0.329268 and 0.790244
        // hold identical values (1.675906, -1.909, -104.74711), so the rise and fall pass through
        // the same pose. The second component only moves between about -1.756 and -1.913.
        builder.m_232279_("forearm_l",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0f, KeyframeAnimations.m_253186_(0.818219f, -1.756243f, -76.95397f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.032927f, KeyframeAnimations.m_253186_(0.821445f, -1.757676f, -77.065506f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.065854f, KeyframeAnimations.m_253186_(0.841382f, -1.766359f, -77.752464f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.098780f, KeyframeAnimations.m_253186_(0.887767f, -1.785477f, -79.337456f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.131707f, KeyframeAnimations.m_253186_(0.963471f, -1.813529f, -81.88813f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.164634f, KeyframeAnimations.m_253186_(1.065616f, -1.845474f, -85.26963f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.197561f, KeyframeAnimations.m_253186_(1.18711f, -1.875095f, -89.22097f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.263415f, KeyframeAnimations.m_253186_(1.449492f, -1.909846f, -97.58973f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.296341f, KeyframeAnimations.m_253186_(1.571058f, -1.912907f, -101.43207f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.329268f, KeyframeAnimations.m_253186_(1.675906f, -1.909f, -104.74711f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.362195f, KeyframeAnimations.m_253186_(1.759296f, -1.901539f, -107.39223f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.395122f, KeyframeAnimations.m_253186_(1.819098f, -1.893786f, -109.297356f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.428049f, KeyframeAnimations.m_253186_(1.855787f, -1.888024f, -110.4706f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.460976f, KeyframeAnimations.m_253186_(1.87261f, -1.885124f, -111.0099f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.493902f, KeyframeAnimations.m_253186_(1.876206f, -1.884483f, -111.125305f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.559756f, KeyframeAnimations.m_253186_(1.87355f, -1.884957f, -111.04008f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.592683f, KeyframeAnimations.m_253186_(1.866836f, -1.886138f, -110.82471f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.625610f, KeyframeAnimations.m_253186_(1.854224f, -1.888285f, -110.42057f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.658537f, KeyframeAnimations.m_253186_(1.834582f, -1.891448f, -109.79204f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.691463f, KeyframeAnimations.m_253186_(1.807167f, -1.895494f, -108.91659f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.724390f, KeyframeAnimations.m_253186_(1.771584f, -1.900111f, -107.78303f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.757317f, KeyframeAnimations.m_253186_(1.727753f, -1.904817f, -106.39038f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.790244f, KeyframeAnimations.m_253186_(1.675906f, -1.909f, -104.74711f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.823171f, KeyframeAnimations.m_253186_(1.616585f, -1.911956f, -102.87066f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.856098f, KeyframeAnimations.m_253186_(1.550645f, -1.912963f, -100.78718f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.889024f, KeyframeAnimations.m_253186_(1.479255f, -1.91135f, -98.53117f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.921951f, KeyframeAnimations.m_253186_(1.403882f, -1.90659f, -96.14515f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.020732f, KeyframeAnimations.m_253186_(1.17211f, -1.871915f, -88.736565f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.053659f, KeyframeAnimations.m_253186_(1.099737f, -1.854693f, -86.386215f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.086585f, KeyframeAnimations.m_253186_(1.033185f, -1.836046f, -84.20266f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.119512f, KeyframeAnimations.m_253186_(0.974221f, -1.817204f, -82.24705f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.152439f, KeyframeAnimations.m_253186_(0.924258f, -1.799477f, -80.572205f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.185366f, KeyframeAnimations.m_253186_(0.884225f, -1.78407f, -79.21706f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.218293f, KeyframeAnimations.m_253186_(0.854449f, -1.771897f, -78.20081f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.251220f, KeyframeAnimations.m_253186_(0.834554f, -1.763417f, -77.51758f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.284146f, KeyframeAnimations.m_253186_(0.823376f, -1.758529f, -77.132195f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.317073f, KeyframeAnimations.m_253186_(0.818904f, -1.756548f, -76.97767f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.350000f, KeyframeAnimations.m_253186_(0.818219f, -1.756243f, -76.95397f), AnimationChannel.Interpolations.f_232229_)
                ));
    }

    /**
     * Adds hand_l with 36 keyframes starting and ending at (-161.24033, -22.154179, -145.0373).
     */
    private static void addStrikeHandLRotation(AnimationDefinition.Builder builder) {
        // The third component first dips to -148.03926 at 0.164634, then rises to -130.69264 at
        // 0.493902 and returns to -145.0373. The first component goes from -161.24033 to
        // -153.94899 at the same peak time, so this hand's largest change lines up with
        // forearm_l's at 0.493902.
        builder.m_232279_("hand_l",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0f, KeyframeAnimations.m_253186_(-161.24033f, -22.154179f, -145.0373f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.032927f, KeyframeAnimations.m_253186_(-161.20055f, -22.075684f, -145.15527f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.065854f, KeyframeAnimations.m_253186_(-160.97916f, -21.639366f, -145.74716f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.098780f, KeyframeAnimations.m_253186_(-160.54048f, -20.744455f, -146.74284f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.131707f, KeyframeAnimations.m_253186_(-159.95515f, -19.48903f, -147.6968f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.164634f, KeyframeAnimations.m_253186_(-159.3109f, -18.109571f, -148.03926f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.197561f, KeyframeAnimations.m_253186_(-158.64659f, -16.903524f, -147.30345f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.230488f, KeyframeAnimations.m_253186_(-157.95113f, -16.10678f, -145.31438f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.263415f, KeyframeAnimations.m_253186_(-157.20892f, -15.738401f, -142.35896f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.296341f, KeyframeAnimations.m_253186_(-156.43575f, -15.507316f, -139.24008f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.329268f, KeyframeAnimations.m_253186_(-155.68285f, -15.272835f, -136.43726f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.362195f, KeyframeAnimations.m_253186_(-155.01459f, -15.057157f, -134.11633f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.395122f, KeyframeAnimations.m_253186_(-154.49034f, -14.883463f, -132.39238f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.428049f, KeyframeAnimations.m_253186_(-154.14748f, -14.767877f, -131.30682f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.460976f, KeyframeAnimations.m_253186_(-153.98436f, -14.712361f, -130.80135f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.493902f, KeyframeAnimations.m_253186_(-153.94899f, -14.700278f, -130.69264f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.559756f, KeyframeAnimations.m_253186_(-153.97513f, -14.709209f, -130.77293f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.592683f, KeyframeAnimations.m_253186_(-154.04079f, -14.7316f, -130.97539f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.625610f, KeyframeAnimations.m_253186_(-154.16243f, -14.772949f, -131.3535f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.658537f, KeyframeAnimations.m_253186_(-154.34773f, -14.835571f, -131.93697f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.691463f, KeyframeAnimations.m_253186_(-154.59824f, -14.919517f, -132.74068f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.724390f, KeyframeAnimations.m_253186_(-154.91011f, -15.026401f, -133.76082f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.790244f, KeyframeAnimations.m_253186_(-155.6832f, -15.422109f, -136.19225f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.823171f, KeyframeAnimations.m_253186_(-156.12373f, -15.75375f, -137.46187f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.889024f, KeyframeAnimations.m_253186_(-157.06528f, -16.688713f, -139.84906f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.921951f, KeyframeAnimations.m_253186_(-157.55081f, -17.264446f, -140.89825f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.954878f, KeyframeAnimations.m_253186_(-158.03716f, -17.884338f, -141.8236f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.987805f, KeyframeAnimations.m_253186_(-158.5175f, -18.524008f, -142.61632f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.020732f, KeyframeAnimations.m_253186_(-158.98431f, -19.158993f, -143.27547f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.053659f, KeyframeAnimations.m_253186_(-159.42897f, -19.766476f, -143.80637f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.086585f, KeyframeAnimations.m_253186_(-159.84189f, -20.326567f, -144.21893f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.119512f, KeyframeAnimations.m_253186_(-160.21312f, -20.823189f, -144.52621f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.185366f, KeyframeAnimations.m_253186_(-160.79462f, -21.583515f, -144.88606f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.251220f, KeyframeAnimations.m_253186_(-161.1274f, -22.009516f, -145.01491f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.284146f, KeyframeAnimations.m_253186_(-161.2043f, -22.107767f, -145.03252f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.350000f, KeyframeAnimations.m_253186_(-161.24033f, -22.154179f, -145.0373f), AnimationChannel.Interpolations.f_232229_)
                ));
    }

    /**
     * Adds mantle_l with 10 keyframes, starting and ending at zero.
     */
    private static void addStrikeMantleLRotation(AnimationDefinition.Builder builder) {
        // The first component reaches -0.904389 at 0.526829 and then goes the other way to
        // 0.473555 at 1.020732 before settling to 0.089827 at 1.218293 and 0 at 1.35. The second
        // component's extremes, 0.353590 and -0.353590 at 0.428049 and 0.921951, are equal in
        // size.
        builder.m_232279_("mantle_l",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.197561f, KeyframeAnimations.m_253186_(-0.088210f, 0.086121f, -0.107043f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.428049f, KeyframeAnimations.m_253186_(-0.772597f, 0.353590f, -0.567049f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.526829f, KeyframeAnimations.m_253186_(-0.904389f, 0.309952f, -0.567661f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.625610f, KeyframeAnimations.m_253186_(-0.723806f, 0.123671f, -0.339301f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.823171f, KeyframeAnimations.m_253186_(0.183643f, -0.309952f, 0.343658f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.921951f, KeyframeAnimations.m_253186_(0.468619f, -0.353590f, 0.472575f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.020732f, KeyframeAnimations.m_253186_(0.473555f, -0.264273f, 0.391526f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.218293f, KeyframeAnimations.m_253186_(0.089827f, -0.028806f, 0.054552f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.350000f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_)
                ));
    }

    /**
     * Adds ear_r with the same times as ear_l; at each time the second and third components are
     * ear_l's negated and the first component is 0.
     */
    private static void addStrikeEarRRotation(AnimationDefinition.Builder builder) {
        // For example ear_l at 0.460976 is (0, 0.296309, -0.320665) and ear_r is (0, -0.296309,
        // 0.320665). If ear_l's values change, these must be changed by the same amounts with the
        // opposite sign to keep the two ears symmetric.
        builder.m_232279_("ear_r",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.197561f, KeyframeAnimations.m_253186_(0f, -0.030874f, 0.077509f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.460976f, KeyframeAnimations.m_253186_(0f, -0.296309f, 0.320665f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.625610f, KeyframeAnimations.m_253186_(0f, -0.253332f, 0.111304f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.790244f, KeyframeAnimations.m_253186_(0f, 0.013016f, -0.235193f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.889024f, KeyframeAnimations.m_253186_(0f, 0.141441f, -0.320665f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.020732f, KeyframeAnimations.m_253186_(0f, 0.165744f, -0.237845f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.185366f, KeyframeAnimations.m_253186_(0f, 0.051324f, -0.047965f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.350000f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_)
                ));
    }

    /**
     * Adds arm_r with 42 keyframes, one on each grid step from 0 to 1.35, starting and ending at
     * arm_l's rest values with the second and third components negated; this channel makes the
     * large swing.
     */
    private static void addStrikeArmRRotation(AnimationDefinition.Builder builder) {
        // The first component eases from -173.91008 to -175.3204 at 0.131707, then moves fast to
        // -102.90365 at 0.493902, about 71 units in the 6 steps after 0.296341. The largest single
        // step is -141.10083 to -121.03302, about 20.07. The third component passes -180 on the
        // way to -195.79149. A second movement brings the first component back near -160 from
        // 0.921951 to 0.987805 before it eases to rest.
        builder.m_232279_("arm_r",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0f, KeyframeAnimations.m_253186_(-173.91008f, -30.550972f, -155.92497f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.032927f, KeyframeAnimations.m_253186_(-174.01765f, -30.654886f, -155.49704f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.065854f, KeyframeAnimations.m_253186_(-174.53035f, -31.235466f, -153.29242f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.098780f, KeyframeAnimations.m_253186_(-175.18484f, -32.478966f, -149.54698f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.131707f, KeyframeAnimations.m_253186_(-175.3204f, -34.444546f, -145.68326f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.164634f, KeyframeAnimations.m_253186_(-174.45811f, -37.000732f, -142.99855f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.197561f, KeyframeAnimations.m_253186_(-172.80571f, -39.55706f, -141.89944f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.230488f, KeyframeAnimations.m_253186_(-171.3774f, -41.22317f, -141.77281f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.263415f, KeyframeAnimations.m_253186_(-170.95068f, -41.668484f, -141.80472f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.296341f, KeyframeAnimations.m_253186_(-169.85368f, -42.058594f, -142.78394f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.329268f, KeyframeAnimations.m_253186_(-160.71913f, -44.359856f, -150.8561f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.362195f, KeyframeAnimations.m_253186_(-141.10083f, -44.771015f, -167.61221f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.395122f, KeyframeAnimations.m_253186_(-121.03302f, -38.410275f, -183.53001f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.428049f, KeyframeAnimations.m_253186_(-109.07044f, -28.174202f, -191.91048f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.460976f, KeyframeAnimations.m_253186_(-104.0083f, -19.780338f, -195.10304f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.493902f, KeyframeAnimations.m_253186_(-102.90365f, -17.156698f, -195.79149f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.526829f, KeyframeAnimations.m_253186_(-103.04503f, -17.370905f, -195.74463f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.559756f, KeyframeAnimations.m_253186_(-103.90157f, -18.642918f, -195.44229f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.592683f, KeyframeAnimations.m_253186_(-104.94923f, -20.079313f, -195.0509f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.625610f, KeyframeAnimations.m_253186_(-105.31394f, -20.552172f, -194.90923f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.658537f, KeyframeAnimations.m_253186_(-105.5364f, -20.877289f, -194.80698f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.691463f, KeyframeAnimations.m_253186_(-107.22961f, -23.153221f, -194.00447f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.724390f, KeyframeAnimations.m_253186_(-111.46604f, -27.690966f, -191.81862f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.757317f, KeyframeAnimations.m_253186_(-118.92501f, -33.199005f, -187.44467f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.790244f, KeyframeAnimations.m_253186_(-129.55383f, -37.89678f, -180.36922f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.823171f, KeyframeAnimations.m_253186_(-141.58632f, -40.406975f, -171.5801f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.856098f, KeyframeAnimations.m_253186_(-151.78726f, -40.73368f, -163.72597f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.889024f, KeyframeAnimations.m_253186_(-157.89555f, -40.17323f, -158.91328f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.921951f, KeyframeAnimations.m_253186_(-159.9817f, -39.844673f, -157.25746f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.954878f, KeyframeAnimations.m_253186_(-160.10864f, -39.819977f, -157.15973f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.987805f, KeyframeAnimations.m_253186_(-160.44275f, -39.694046f, -156.98405f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.020732f, KeyframeAnimations.m_253186_(-161.51596f, -39.272144f, -156.43208f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.053659f, KeyframeAnimations.m_253186_(-163.3652f, -38.477634f, -155.53455f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.086585f, KeyframeAnimations.m_253186_(-165.70271f, -37.331127f, -154.53474f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.119512f, KeyframeAnimations.m_253186_(-168.10182f, -35.945564f, -153.7571f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.152439f, KeyframeAnimations.m_253186_(-170.19571f, -34.494884f, -153.44551f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.185366f, KeyframeAnimations.m_253186_(-171.78691f, -33.156044f, -153.6591f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.218293f, KeyframeAnimations.m_253186_(-172.84906f, -32.058773f, -154.26248f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.251220f, KeyframeAnimations.m_253186_(-173.46878f, -31.267933f, -154.99387f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.284146f, KeyframeAnimations.m_253186_(-173.77643f, -30.790707f, -155.58163f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.317073f, KeyframeAnimations.m_253186_(-173.89209f, -30.584864f, -155.87434f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.350000f, KeyframeAnimations.m_253186_(-173.91008f, -30.550972f, -155.92497f), AnimationChannel.Interpolations.f_232229_)
                ));
    }

    /**
     * Adds forearm_r with 42 keyframes from (0.818219, 1.756243, 76.95397), forearm_l's rest with
     * the second and third components negated, back to the same values at 1.35.
     */
    private static void addStrikeForearmRRotation(AnimationDefinition.Builder builder) {
        // The third component rises to 127.05761 at 0.263415, then falls to 55.325672 at 0.493902
        // as arm_r reaches its far position, a drop of about 71.7 over 7 steps with single steps
        // near 20 (114.2592 to 97.58249 to 77.107735). It climbs again to 108.428185 at 0.954878
        // and returns to 76.95397, so its turning points match arm_r's.
        builder.m_232279_("forearm_r",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0f, KeyframeAnimations.m_253186_(0.818219f, 1.756243f, 76.95397f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.032927f, KeyframeAnimations.m_253186_(0.847693f, 1.769048f, 77.96917f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.065854f, KeyframeAnimations.m_253186_(1.006221f, 1.827705f, 83.311005f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.098780f, KeyframeAnimations.m_253186_(1.304031f, 1.895402f, 92.970604f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.131707f, KeyframeAnimations.m_253186_(1.664026f, 1.909748f, 104.37106f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.164634f, KeyframeAnimations.m_253186_(1.988524f, 1.860652f, 114.753136f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.197561f, KeyframeAnimations.m_253186_(2.214097f, 1.789399f, 122.23162f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.230488f, KeyframeAnimations.m_253186_(2.327156f, 1.740916f, 126.11856f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.263415f, KeyframeAnimations.m_253186_(2.353958f, 1.728061f, 127.05761f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.296341f, KeyframeAnimations.m_253186_(2.344532f, 1.732644f, 126.72652f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.329268f, KeyframeAnimations.m_253186_(2.253111f, 1.77369f, 123.560295f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.362195f, KeyframeAnimations.m_253186_(1.973323f, 1.864314f, 114.2592f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.395122f, KeyframeAnimations.m_253186_(1.449263f, 1.909833f, 97.58249f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.428049f, KeyframeAnimations.m_253186_(0.822668f, 1.758216f, 77.107735f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.460976f, KeyframeAnimations.m_253186_(0.380539f, 1.480767f, 60.561066f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.493902f, KeyframeAnimations.m_253186_(0.259371f, 1.367769f, 55.325672f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.526829f, KeyframeAnimations.m_253186_(0.267922f, 1.376449f, 55.710564f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.559756f, KeyframeAnimations.m_253186_(0.319902f, 1.426806f, 57.996784f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.592683f, KeyframeAnimations.m_253186_(0.380235f, 1.480509f, 60.548485f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.625610f, KeyframeAnimations.m_253186_(0.400444f, 1.497453f, 61.381565f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.658537f, KeyframeAnimations.m_253186_(0.415762f, 1.509969f, 62.00645f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.691463f, KeyframeAnimations.m_253186_(0.526157f, 1.592436f, 66.36042f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.724390f, KeyframeAnimations.m_253186_(0.760818f, 1.729489f, 74.95323f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.757317f, KeyframeAnimations.m_253186_(1.069817f, 1.846648f, 85.40742f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.790244f, KeyframeAnimations.m_253186_(1.368387f, 1.903254f, 95.01888f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.823171f, KeyframeAnimations.m_253186_(1.590615f, 1.912639f, 102.049965f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.856098f, KeyframeAnimations.m_253186_(1.718997f, 1.905629f, 106.11258f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.889024f, KeyframeAnimations.m_253186_(1.775399f, 1.89965f, 107.90444f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.921951f, KeyframeAnimations.m_253186_(1.791306f, 1.89764f, 108.41096f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.954878f, KeyframeAnimations.m_253186_(1.791847f, 1.89757f, 108.428185f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.987805f, KeyframeAnimations.m_253186_(1.783741f, 1.898614f, 108.17f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.020732f, KeyframeAnimations.m_253186_(1.755997f, 1.901908f, 107.28738f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.053659f, KeyframeAnimations.m_253186_(1.701104f, 1.907154f, 105.54525f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.086585f, KeyframeAnimations.m_253186_(1.614956f, 1.91201f, 102.81919f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.119512f, KeyframeAnimations.m_253186_(1.49777f, 1.912038f, 99.11649f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.152439f, KeyframeAnimations.m_253186_(1.355953f, 1.901918f, 94.623795f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.185366f, KeyframeAnimations.m_253186_(1.202896f, 1.878299f, 89.72983f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.218293f, KeyframeAnimations.m_253186_(1.057208f, 1.843092f, 84.99356f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.251220f, KeyframeAnimations.m_253186_(0.938203f, 1.804591f, 81.04143f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.284146f, KeyframeAnimations.m_253186_(0.859731f, 1.774101f, 78.38163f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.317073f, KeyframeAnimations.m_253186_(0.824176f, 1.758882f, 77.159805f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.350000f, KeyframeAnimations.m_253186_(0.818219f, 1.756243f, 76.95397f), AnimationChannel.Interpolations.f_232229_)
                ));
    }

    /**
     * Adds hand_r with 42 keyframes from hand_l's rest values with the second and third components
     * negated; it has the widest range of any channel.
     */
    private static void addStrikeHandRRotation(AnimationDefinition.Builder builder) {
        // The third component goes from 145.0373 to 184.76372 at 0.362195, then jumps to 259.27478
        // in one step, 74.5 units, and reaches 320.6259 at 0.493902 before coming back. The second
        // component crosses zero going down between 0.131707 (2.38737) and 0.164634 (-9.303783),
        // reaches -65.26644 at 0.395122, and turns positive again at 1.119512 (0.730854). These
        // values go past ±180 and are given as they are, not kept in any range.
        builder.m_232279_("hand_r",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0f, KeyframeAnimations.m_253186_(-161.24033f, 22.154179f, 145.0373f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.032927f, KeyframeAnimations.m_253186_(-160.88737f, 21.657547f, 145.32108f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.065854f, KeyframeAnimations.m_253186_(-159.06822f, 18.777082f, 146.83524f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.098780f, KeyframeAnimations.m_253186_(-156.04967f, 12.330942f, 149.52385f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.131707f, KeyframeAnimations.m_253186_(-153.2091f, 2.38737f, 152.28519f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.164634f, KeyframeAnimations.m_253186_(-151.6024f, -9.303783f, 154.14198f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.197561f, KeyframeAnimations.m_253186_(-151.26358f, -19.706043f, 155.03511f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.230488f, KeyframeAnimations.m_253186_(-151.48174f, -25.962765f, 155.38664f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.263415f, KeyframeAnimations.m_253186_(-151.58914f, -27.58005f, 155.46722f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.296341f, KeyframeAnimations.m_253186_(-151.43376f, -28.889772f, 156.03226f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.329268f, KeyframeAnimations.m_253186_(-151.57948f, -39.25917f, 161.52704f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.362195f, KeyframeAnimations.m_253186_(-164.7155f, -59.405163f, 184.76372f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.395122f, KeyframeAnimations.m_253186_(-226.51874f, -65.26644f, 259.27478f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.428049f, KeyframeAnimations.m_253186_(-256.11377f, -45.216618f, 301.7741f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.460976f, KeyframeAnimations.m_253186_(-261.66812f, -30.171165f, 316.85004f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.493902f, KeyframeAnimations.m_253186_(-262.53122f, -26.169353f, 320.6259f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.526829f, KeyframeAnimations.m_253186_(-262.3979f, -26.564878f, 320.22437f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.559756f, KeyframeAnimations.m_253186_(-261.51813f, -29.47413f, 317.49472f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.592683f, KeyframeAnimations.m_253186_(-259.98346f, -34.700447f, 312.98126f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.625610f, KeyframeAnimations.m_253186_(-258.40784f, -40.10819f, 308.71173f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.658537f, KeyframeAnimations.m_253186_(-256.85843f, -43.750416f, 305.32727f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.691463f, KeyframeAnimations.m_253186_(-254.3378f, -45.02885f, 300.99097f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.724390f, KeyframeAnimations.m_253186_(-249.45619f, -45.409878f, 293.9186f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.757317f, KeyframeAnimations.m_253186_(-241.20572f, -46.08331f, 284.00522f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.790244f, KeyframeAnimations.m_253186_(-229.68484f, -46.806004f, 272.373f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.823171f, KeyframeAnimations.m_253186_(-216.15588f, -46.935516f, 260.09384f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.856098f, KeyframeAnimations.m_253186_(-202.66972f, -46.20174f, 247.7564f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.889024f, KeyframeAnimations.m_253186_(-190.54144f, -44.965683f, 234.93533f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.921951f, KeyframeAnimations.m_253186_(-179.54312f, -43.45685f, 220.76788f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.954878f, KeyframeAnimations.m_253186_(-168.91583f, -40.73148f, 205.4074f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.987805f, KeyframeAnimations.m_253186_(-159.32892f, -35.45089f, 190.72433f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.020732f, KeyframeAnimations.m_253186_(-152.17874f, -27.658886f, 178.5001f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.053659f, KeyframeAnimations.m_253186_(-148.02332f, -18.240948f, 169.19968f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.086585f, KeyframeAnimations.m_253186_(-146.65097f, -8.40332f, 162.32506f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.119512f, KeyframeAnimations.m_253186_(-147.51018f, 0.730854f, 157.12578f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.152439f, KeyframeAnimations.m_253186_(-149.91179f, 8.359102f, 153.04192f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.185366f, KeyframeAnimations.m_253186_(-153.08107f, 14.107532f, 149.83742f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.218293f, KeyframeAnimations.m_253186_(-156.24675f, 18.011122f, 147.50095f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.251220f, KeyframeAnimations.m_253186_(-158.7991f, 20.377249f, 146.03499f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.284146f, KeyframeAnimations.m_253186_(-160.42076f, 21.607601f, 145.3085f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.317073f, KeyframeAnimations.m_253186_(-161.126f, 22.081585f, 145.06706f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.350000f, KeyframeAnimations.m_253186_(-161.24033f, 22.154179f, 145.0373f), AnimationChannel.Interpolations.f_232229_)
                ));
    }

    /**
     * Adds mantle_r with the same times and first components as mantle_l, and its second and third
     * components negated.
     */
    private static void addStrikeMantleRRotation(AnimationDefinition.Builder builder) {
        // For example mantle_l at 0.428049 is (-0.772597, 0.353590, -0.567049) and mantle_r is
        // (-0.772597, -0.353590, 0.567049), so both sides move the same way on the first component
        // and in opposite directions on the other two.
        builder.m_232279_("mantle_r",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.197561f, KeyframeAnimations.m_253186_(-0.088210f, -0.086121f, 0.107043f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.428049f, KeyframeAnimations.m_253186_(-0.772597f, -0.353590f, 0.567049f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.526829f, KeyframeAnimations.m_253186_(-0.904389f, -0.309952f, 0.567661f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.625610f, KeyframeAnimations.m_253186_(-0.723806f, -0.123671f, 0.339301f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.823171f, KeyframeAnimations.m_253186_(0.183643f, 0.309952f, -0.343658f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.921951f, KeyframeAnimations.m_253186_(0.468619f, 0.353590f, -0.472575f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.020732f, KeyframeAnimations.m_253186_(0.473555f, 0.264273f, -0.391526f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.218293f, KeyframeAnimations.m_253186_(0.089827f, 0.028806f, -0.054552f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.350000f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_)
                ));
    }

    /**
     * Adds sash_l with 16 keyframes starting and ending at zero; its first component starts out
     * slightly positive (0.042521 at 0.131707) before turning negative.
     */
    private static void addStrikeSashLRotation(AnimationDefinition.Builder builder) {
        // The low point of the first component is -1.524842 at 0.592683 and the high point
        // 0.485256 at 0.987805. Both come later and reach further than mantle_l's (-0.904389 at
        // 0.526829, 0.473555 at 1.020732 for the high), so the sash follows the mantle with a
        // delay and a larger movement.
        builder.m_232279_("sash_l",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.131707f, KeyframeAnimations.m_253186_(0.042521f, 0.020042f, -0.014818f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.230488f, KeyframeAnimations.m_253186_(-0.074060f, 0.130346f, -0.125298f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.296341f, KeyframeAnimations.m_253186_(-0.307982f, 0.255165f, -0.258733f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.428049f, KeyframeAnimations.m_253186_(-1.031884f, 0.500033f, -0.542367f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.493902f, KeyframeAnimations.m_253186_(-1.353605f, 0.541669f, -0.606984f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.559756f, KeyframeAnimations.m_253186_(-1.520304f, 0.493422f, -0.576622f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.592683f, KeyframeAnimations.m_253186_(-1.524842f, 0.434960f, -0.523540f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.625610f, KeyframeAnimations.m_253186_(-1.472565f, 0.356625f, -0.447597f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.691463f, KeyframeAnimations.m_253186_(-1.208408f, 0.158156f, -0.244323f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.856098f, KeyframeAnimations.m_253186_(-0.078453f, -0.307555f, 0.274753f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.921951f, KeyframeAnimations.m_253186_(0.286885f, -0.378240f, 0.369530f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.987805f, KeyframeAnimations.m_253186_(0.485256f, -0.364683f, 0.373502f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.086585f, KeyframeAnimations.m_253186_(0.464106f, -0.236421f, 0.254475f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.251220f, KeyframeAnimations.m_253186_(0.083763f, -0.025566f, 0.030289f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.350000f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_)
                ));
    }

    /**
     * Adds sash_r with the same times and first components as sash_l, and its second and third
     * components negated.
     */
    private static void addStrikeSashRRotation(AnimationDefinition.Builder builder) {
        // For example at 0.493902 sash_l is (-1.353605, 0.541669, -0.606984) and sash_r is
        // (-1.353605, -0.541669, 0.606984); changing one side without the other breaks that
        // symmetry.
        builder.m_232279_("sash_r",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.131707f, KeyframeAnimations.m_253186_(0.042521f, -0.020042f, 0.014818f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.230488f, KeyframeAnimations.m_253186_(-0.074060f, -0.130346f, 0.125298f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.296341f, KeyframeAnimations.m_253186_(-0.307982f, -0.255165f, 0.258733f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.428049f, KeyframeAnimations.m_253186_(-1.031884f, -0.500033f, 0.542367f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.493902f, KeyframeAnimations.m_253186_(-1.353605f, -0.541669f, 0.606984f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.559756f, KeyframeAnimations.m_253186_(-1.520304f, -0.493422f, 0.576622f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.592683f, KeyframeAnimations.m_253186_(-1.524842f, -0.434960f, 0.523540f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.625610f, KeyframeAnimations.m_253186_(-1.472565f, -0.356625f, 0.447597f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.691463f, KeyframeAnimations.m_253186_(-1.208408f, -0.158156f, 0.244323f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.856098f, KeyframeAnimations.m_253186_(-0.078453f, 0.307555f, -0.274753f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.921951f, KeyframeAnimations.m_253186_(0.286885f, 0.378240f, -0.369530f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.987805f, KeyframeAnimations.m_253186_(0.485256f, 0.364683f, -0.373502f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.086585f, KeyframeAnimations.m_253186_(0.464106f, 0.236421f, -0.254475f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.251220f, KeyframeAnimations.m_253186_(0.083763f, 0.025566f, -0.030289f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.350000f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_)
                ));
    }

    /**
     * Adds tail_1 with two keyframes that have the same value at 0 and 1.35, so the value stays
     * constant for the whole animation.
     */
    private static void addStrikeTail1Rotation(AnimationDefinition.Builder builder) {
        // 0.317020 is the smallest of the four tail values; down the chain they grow to 1.049826,
        // 1.875490 and 2.286183, so each later segment is held at a larger first component than
        // the one before.
        builder.m_232279_("tail_1",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0f, KeyframeAnimations.m_253186_(0.317020f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.350000f, KeyframeAnimations.m_253186_(0.317020f, 0f, 0f), AnimationChannel.Interpolations.f_232229_)
                ));
    }

    /**
     * Adds tail_2 with two equal keyframes, holding the first component at 1.049826 from start to
     * end.
     */
    private static void addStrikeTail2Rotation(AnimationDefinition.Builder builder) {
        // Giving the two keyframes different values would make this segment move steadily across
        // the whole 1.35 with no points in between.
        builder.m_232279_("tail_2",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0f, KeyframeAnimations.m_253186_(1.049826f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.350000f, KeyframeAnimations.m_253186_(1.049826f, 0f, 0f), AnimationChannel.Interpolations.f_232229_)
                ));
    }

    /**
     * Adds tail_3 with two equal keyframes, holding the first component at 1.875490 from start to
     * end.
     */
    private static void addStrikeTail3Rotation(AnimationDefinition.Builder builder) {
        // Only the first component is nonzero in all four tail channels; the second and third stay
        // 0.
        builder.m_232279_("tail_3",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0f, KeyframeAnimations.m_253186_(1.875490f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.350000f, KeyframeAnimations.m_253186_(1.875490f, 0f, 0f), AnimationChannel.Interpolations.f_232229_)
                ));
    }

    /**
     * Adds tail_4, the last channel added, with two equal keyframes that hold the first component
     * at 2.286183.
     */
    private static void addStrikeTail4Rotation(AnimationDefinition.Builder builder) {
        // Like the other tail channels, its last keyframe time of 1.350000 has to match the value
        // passed to the builder in createStrike.
        builder.m_232279_("tail_4",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0f, KeyframeAnimations.m_253186_(2.286183f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.350000f, KeyframeAnimations.m_253186_(2.286183f, 0f, 0f), AnimationChannel.Interpolations.f_232229_)
                ));
    }
}
