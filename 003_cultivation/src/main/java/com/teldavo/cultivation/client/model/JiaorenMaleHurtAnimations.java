/*
 * Builds one keyframed hurt animation for a model with named parts and publishes it through the
 * static HURT field. createHurt seeds a builder with 0.65f and passes that one builder to 21
 * helper methods in turn. Each helper registers one channel under a distinct part-name string, and
 * createHurt then finalizes the builder with m_232282_. The builder is the only state the helpers
 * share, and it is local to createHurt, so the result is computed once during class initialization
 * and never changes afterwards. Most rotation tables reuse one underlying curve scaled per axis,
 * and left and right parts are mirrored or copied.
 */
package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Holds only static data. The class is final and its constructor private, so callers use HURT
 * directly instead of subclassing or creating instances.
 */
public final class JiaorenMaleHurtAnimations {
    /**
     * Private and empty, so no other class can create an instance, and no code in this class calls
     * it either.
     */
    private JiaorenMaleHurtAnimations() {
    }

    /**
     * Evaluated once, when the class is initialized, by calling createHurt. The helper methods
     * read none of this class's fields, so declaring this field before them causes no ordering
     * problem. Every user receives the same definition object, so edits to the tables take effect
     * only through this single build.
     */
    public static final AnimationDefinition HURT = createHurt();

    /**
     * Runs the whole assembly: it creates the builder, lets each add method append its channel,
     * then builds. Every helper runs before m_232282_, so the returned definition is made from all
     * 21 channels.
     */
    private static AnimationDefinition createHurt() {
        // The 0.65f passed here equals the time of the last keyframe in every channel below. Every
        // keyframe time is a multiple of 0.0325, which is 0.65 / 20. Changing the clip's span
        // means changing this value and each channel's final keyframe together, so that they stay
        // aligned.
        AnimationDefinition.Builder builder = AnimationDefinition.Builder.m_232275_(0.65f);
        // Body is registered first. The chest, head, arm, forearm and hand tables hold values that
        // are fixed multiples of this channel's x values wherever they share a key time. Editing
        // the body curve without the others breaks that coupling.
        addHurtBodyRotation(builder);
        addHurtChestRotation(builder);
        addHurtHeadRotation(builder);
        // hair_1 and hair_2 are separate tables with separately computed numbers. hair_2 starts
        // moving later and peaks later than hair_1.
        addHurtHair1Rotation(builder);
        addHurtHair2Rotation(builder);
        // The left-side ear, arm, forearm and hand calls form one group before the matching
        // right-side group. Each right-side table is derived from its left partner.
        addHurtEarLRotation(builder);
        addHurtArmLRotation(builder);
        addHurtForearmLRotation(builder);
        addHurtHandLRotation(builder);
        // ear_r begins the right-side group. Its values are those of ear_l with the y and z signs
        // flipped.
        addHurtEarRRotation(builder);
        addHurtArmRRotation(builder);
        addHurtForearmRRotation(builder);
        addHurtHandRRotation(builder);
        // mantle_l, sash_l and sash_r are three independent tables. sash_r is not a mirrored copy
        // of sash_l.
        addHurtMantleLRotation(builder);
        addHurtSashLRotation(builder);
        addHurtSashRRotation(builder);
        // The four tail channels are added in chain order. Their z-to-x ratios are 1, 2, 3 and 4
        // times about 0.529.
        addHurtTail1Rotation(builder);
        addHurtTail2Rotation(builder);
        addHurtTail3Rotation(builder);
        addHurtTail4Rotation(builder);
        // Added last. It is the only channel built with f_232252_ and m_253004_ rather than
        // f_232251_ and m_253186_.
        addHurtWeaponRootScale(builder);
        // Finalizes the builder. The definition returned here is what HURT holds.
        return builder.m_232282_();
    }

    /**
     * Adds the body channel, whose x values act as the reference curve for several others. y is
     * always -0.4 times x and z is 0.5 times x; for example, at 0.13, x = -9.941691 gives y =
     * 3.976676 and z = -4.970845. From 0.0, x swings out to about -9.94 at 0.13, settles to -6.0
     * by 0.26, then eases back to zero at 0.65.
     */
    private static void addHurtBodyRotation(AnimationDefinition.Builder builder) {
        // From 0.26 onward, the x values fit -6 × (1 − (3u² − 2u³)) with u = (t − 0.26) / 0.39. At
        // t = 0.3575, u = 0.25 and the cubic gives 0.15625, so x = -6 × 0.84375 = -5.0625, as
        // listed. The 17 keys skip the times 0.195, 0.4225, 0.455 and 0.52. Every keyframe in this
        // file uses the same f_232229_ interpolation.
        builder.m_232279_("body", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.0325f, KeyframeAnimations.m_253186_(-1.803205f, 0.721282f, -0.901602f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.0650f, KeyframeAnimations.m_253186_(-5.623553f, 2.249421f, -2.811777f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.0975f, KeyframeAnimations.m_253186_(-9.077148f, 3.630859f, -4.538574f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1300f, KeyframeAnimations.m_253186_(-9.941691f, 3.976676f, -4.970845f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1625f, KeyframeAnimations.m_253186_(-9.117939f, 3.647176f, -4.558970f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2275f, KeyframeAnimations.m_253186_(-6.546602f, 2.618641f, -3.273301f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2600f, KeyframeAnimations.m_253186_(-6.0f, 2.4f, -3.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2925f, KeyframeAnimations.m_253186_(-5.881944f, 2.352778f, -2.940972f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3250f, KeyframeAnimations.m_253186_(-5.555556f, 2.222222f, -2.777778f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3575f, KeyframeAnimations.m_253186_(-5.0625f, 2.025f, -2.53125f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3900f, KeyframeAnimations.m_253186_(-4.444444f, 1.777778f, -2.222222f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4875f, KeyframeAnimations.m_253186_(-2.256944f, 0.902778f, -1.128472f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5525f, KeyframeAnimations.m_253186_(-0.9375f, 0.375f, -0.46875f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5850f, KeyframeAnimations.m_253186_(-0.444444f, 0.177778f, -0.222222f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6175f, KeyframeAnimations.m_253186_(-0.118056f, 0.047222f, -0.059028f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6500f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Chest moves in step with the body. x is 0.6 × body x, y stays 0.0, and z is -0.2 × body x.
     * At 0.13, body x of -9.941691 gives -5.965015 and 1.988338.
     */
    private static void addHurtChestRotation(AnimationDefinition.Builder builder) {
        // This table has 13 keys. It has no key between 0.3575 and 0.5525 and none at 0.195 or
        // 0.585, so in those spans the values come from interpolating the neighbouring keys, not
        // from samples of the body curve. At 0.5525 the ratio still holds: 0.6 × -0.9375 =
        // -0.5625.
        builder.m_232279_("chest", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.0325f, KeyframeAnimations.m_253186_(-1.081923f, 0.0f, 0.360641f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.0650f, KeyframeAnimations.m_253186_(-3.374132f, 0.0f, 1.124711f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.0975f, KeyframeAnimations.m_253186_(-5.446289f, 0.0f, 1.815430f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1300f, KeyframeAnimations.m_253186_(-5.965015f, 0.0f, 1.988338f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1625f, KeyframeAnimations.m_253186_(-5.470763f, 0.0f, 1.823588f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2275f, KeyframeAnimations.m_253186_(-3.927961f, 0.0f, 1.309320f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2600f, KeyframeAnimations.m_253186_(-3.6f, 0.0f, 1.2f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2925f, KeyframeAnimations.m_253186_(-3.529167f, 0.0f, 1.176389f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3575f, KeyframeAnimations.m_253186_(-3.0375f, 0.0f, 1.0125f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5525f, KeyframeAnimations.m_253186_(-0.5625f, 0.0f, 0.1875f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6175f, KeyframeAnimations.m_253186_(-0.070833f, 0.0f, 0.023611f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6500f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Head turns against the body. x is -0.7 × body x, y is body y negated, and z is -0.3 × body
     * x. At 0.26 the body's (-6.0, 2.4, -3.0) becomes (4.2, -2.4, 1.8) here.
     */
    private static void addHurtHeadRotation(AnimationDefinition.Builder builder) {
        // This table shares its 15 key times with hand_l and hand_r, and hand x is exactly head x
        // negated at each of them. Retiming one of these tables without the others breaks that
        // lock.
        builder.m_232279_("head", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.0325f, KeyframeAnimations.m_253186_(1.262243f, -0.721282f, 0.540961f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.0650f, KeyframeAnimations.m_253186_(3.936487f, -2.249421f, 1.687066f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.0975f, KeyframeAnimations.m_253186_(6.354004f, -3.630859f, 2.723145f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1300f, KeyframeAnimations.m_253186_(6.959184f, -3.976676f, 2.982507f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1625f, KeyframeAnimations.m_253186_(6.382557f, -3.647176f, 2.735382f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2275f, KeyframeAnimations.m_253186_(4.582621f, -2.618641f, 1.963981f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2600f, KeyframeAnimations.m_253186_(4.2f, -2.4f, 1.8f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2925f, KeyframeAnimations.m_253186_(4.117361f, -2.352778f, 1.764583f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3250f, KeyframeAnimations.m_253186_(3.888889f, -2.222222f, 1.666667f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3575f, KeyframeAnimations.m_253186_(3.54375f, -2.025f, 1.51875f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5525f, KeyframeAnimations.m_253186_(0.65625f, -0.375f, 0.28125f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5850f, KeyframeAnimations.m_253186_(0.311111f, -0.177778f, 0.133333f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6175f, KeyframeAnimations.m_253186_(0.082639f, -0.047222f, 0.035417f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6500f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * hair_1 is a lagging swing with no fixed ratio to body, and nothing moves before 0.065. x
     * reaches its most negative value, -1.124613, at 0.26. It then crosses sign and peaks at
     * 0.544722 at 0.4875 before returning to zero at 0.65.
     */
    private static void addHurtHair1Rotation(AnimationDefinition.Builder builder) {
        // z mirrors around 0.325, the clip's midpoint. z is 0.0 there, and each z at 0.325 − d is
        // the negative of the z at 0.325 + d; for example, 0.308291 at 0.2275 pairs with -0.308291
        // at 0.4225. x and y do not follow this pattern: x is -1.047518 at 0.2275 against 0.351921
        // at 0.4225.
        builder.m_232279_("hair_1", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.0650f, KeyframeAnimations.m_253186_(-0.003569f, -0.025865f, 0.026942f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.0975f, KeyframeAnimations.m_253186_(-0.091364f, -0.103736f, 0.080037f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1300f, KeyframeAnimations.m_253186_(-0.278398f, -0.237179f, 0.157719f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1950f, KeyframeAnimations.m_253186_(-0.828896f, -0.549732f, 0.298788f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2275f, KeyframeAnimations.m_253186_(-1.047518f, -0.631250f, 0.308291f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2600f, KeyframeAnimations.m_253186_(-1.124613f, -0.608296f, 0.255195f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2925f, KeyframeAnimations.m_253186_(-1.019920f, -0.472222f, 0.144698f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3250f, KeyframeAnimations.m_253186_(-0.745328f, -0.248237f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3900f, KeyframeAnimations.m_253186_(0.033806f, 0.244995f, -0.255195f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4225f, KeyframeAnimations.m_253186_(0.351921f, 0.399576f, -0.308291f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4550f, KeyframeAnimations.m_253186_(0.527405f, 0.449318f, -0.298788f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4875f, KeyframeAnimations.m_253186_(0.544722f, 0.401241f, -0.240000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5850f, KeyframeAnimations.m_253186_(0.118729f, 0.064220f, -0.026942f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6500f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * hair_2 lags further than hair_1. Its first moving key is at 0.0975, where x is a small
     * positive 0.060138 before the large negative swing. x bottoms out at -1.792269 at 0.2925, one
     * step after hair_1's low, then turns positive and tops out at 0.454196 at 0.52.
     */
    private static void addHurtHair2Rotation(AnimationDefinition.Builder builder) {
        // 0.1625 and 0.4875 lie the same distance either side of 0.325, and at those times all
        // three components are exact negatives: (-0.421844, -0.355320, 0.289602) against
        // (0.421844, 0.355320, -0.289602). There are 16 keys, with the first nonzero one not until
        // 0.0975.
        builder.m_232279_("hair_2", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.0975f, KeyframeAnimations.m_253186_(0.060138f, -0.029852f, 0.058246f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1300f, KeyframeAnimations.m_253186_(-0.100246f, -0.155385f, 0.156534f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1625f, KeyframeAnimations.m_253186_(-0.421844f, -0.355320f, 0.289602f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1950f, KeyframeAnimations.m_253186_(-0.860441f, -0.590346f, 0.424538f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2275f, KeyframeAnimations.m_253186_(-1.315399f, -0.797866f, 0.519661f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2600f, KeyframeAnimations.m_253186_(-1.661556f, -0.913250f, 0.539483f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2925f, KeyframeAnimations.m_253186_(-1.792269f, -0.893088f, 0.468174f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3250f, KeyframeAnimations.m_253186_(-1.657646f, -0.731703f, 0.316421f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3575f, KeyframeAnimations.m_253186_(-1.283601f, -0.464635f, 0.118966f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4225f, KeyframeAnimations.m_253186_(-0.231643f, 0.114984f, -0.224353f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4550f, KeyframeAnimations.m_253186_(0.189909f, 0.294366f, -0.296543f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4875f, KeyframeAnimations.m_253186_(0.421844f, 0.355320f, -0.289602f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5200f, KeyframeAnimations.m_253186_(0.454196f, 0.311622f, -0.224098f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6175f, KeyframeAnimations.m_253186_(0.044960f, 0.022404f, -0.011744f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6500f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * ear_l moves only in y and z, and x is 0.0 at every key. y reaches its low, -0.735659, at
     * 0.26, while z is lowest, -0.539509, one step earlier at 0.2275.
     */
    private static void addHurtEarLRotation(AnimationDefinition.Builder builder) {
        // z reverses symmetrically around 0.325. It is 0.0 there, -0.446592 at 0.26 pairs with
        // 0.446592 at 0.39, and -0.539509 at 0.2275 pairs with 0.539509 at 0.4225. ear_r uses
        // these exact numbers with the y and z signs flipped, so any edit here needs the matching
        // edit there.
        builder.m_232279_("ear_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.0975f, KeyframeAnimations.m_253186_(0.0f, -0.079426f, -0.140065f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1950f, KeyframeAnimations.m_253186_(0.0f, -0.578915f, -0.522879f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2275f, KeyframeAnimations.m_253186_(0.0f, -0.708629f, -0.539509f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2600f, KeyframeAnimations.m_253186_(0.0f, -0.735659f, -0.446592f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2925f, KeyframeAnimations.m_253186_(0.0f, -0.638419f, -0.253222f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3250f, KeyframeAnimations.m_253186_(0.0f, -0.431483f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3900f, KeyframeAnimations.m_253186_(0.0f, 0.104172f, 0.446592f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4225f, KeyframeAnimations.m_253186_(0.0f, 0.305936f, 0.539509f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4550f, KeyframeAnimations.m_253186_(0.0f, 0.404376f, 0.522879f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4875f, KeyframeAnimations.m_253186_(0.0f, 0.394912f, 0.420000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5850f, KeyframeAnimations.m_253186_(0.0f, 0.077666f, 0.047148f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6500f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * arm_l keeps y at 0.0. x is -0.8 × body x and z is 1.3 × body x, so body x of -6.0 at 0.26
     * gives 4.8 and -7.8. The largest swing comes at 0.13: 7.953353 and -12.924198.
     */
    private static void addHurtArmLRotation(AnimationDefinition.Builder builder) {
        // This table has 18 keys and none at 0.4225, 0.455 or 0.4875, so the span from 0.39 to
        // 0.52 comes from interpolation alone. Unlike body, it keeps a key at 0.195. arm_r repeats
        // these times and values with z negated.
        builder.m_232279_("arm_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.0325f, KeyframeAnimations.m_253186_(1.442564f, 0.0f, -2.344166f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.0650f, KeyframeAnimations.m_253186_(4.498843f, 0.0f, -7.310619f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.0975f, KeyframeAnimations.m_253186_(7.261719f, 0.0f, -11.800293f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1300f, KeyframeAnimations.m_253186_(7.953353f, 0.0f, -12.924198f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1625f, KeyframeAnimations.m_253186_(7.294351f, 0.0f, -11.853321f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1950f, KeyframeAnimations.m_253186_(6.228863f, 0.0f, -10.121902f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2275f, KeyframeAnimations.m_253186_(5.237281f, 0.0f, -8.510582f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2600f, KeyframeAnimations.m_253186_(4.8f, 0.0f, -7.8f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2925f, KeyframeAnimations.m_253186_(4.705556f, 0.0f, -7.646528f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3250f, KeyframeAnimations.m_253186_(4.444444f, 0.0f, -7.222222f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3575f, KeyframeAnimations.m_253186_(4.05f, 0.0f, -6.58125f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3900f, KeyframeAnimations.m_253186_(3.555556f, 0.0f, -5.777778f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5200f, KeyframeAnimations.m_253186_(1.244444f, 0.0f, -2.022222f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5525f, KeyframeAnimations.m_253186_(0.75f, 0.0f, -1.21875f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5850f, KeyframeAnimations.m_253186_(0.355556f, 0.0f, -0.577778f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6175f, KeyframeAnimations.m_253186_(0.094444f, 0.0f, -0.153472f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6500f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Only x moves in forearm_l, at 1.9 × body x. -6.0 gives -11.4 at 0.26, and -9.941691 gives
     * -18.889214 at 0.13, the largest magnitude anywhere in the clip.
     */
    private static void addHurtForearmLRotation(AnimationDefinition.Builder builder) {
        // With 20 keys, this is the densest table; it lacks only 0.455. From 0.26 onward it
        // follows -11.4 × (1 − (3u² − 2u³)) with u = (t − 0.26) / 0.39. At 0.4225, u = 5/12 and
        // the bracket is about 0.623843, giving -7.111806, as listed. forearm_r repeats these
        // values unchanged.
        builder.m_232279_("forearm_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.0325f, KeyframeAnimations.m_253186_(-3.426089f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.0650f, KeyframeAnimations.m_253186_(-10.684751f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.0975f, KeyframeAnimations.m_253186_(-17.246582f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1300f, KeyframeAnimations.m_253186_(-18.889214f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1625f, KeyframeAnimations.m_253186_(-17.324083f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1950f, KeyframeAnimations.m_253186_(-14.793550f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2275f, KeyframeAnimations.m_253186_(-12.438543f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2600f, KeyframeAnimations.m_253186_(-11.4f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2925f, KeyframeAnimations.m_253186_(-11.175694f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3250f, KeyframeAnimations.m_253186_(-10.555556f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3575f, KeyframeAnimations.m_253186_(-9.61875f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3900f, KeyframeAnimations.m_253186_(-8.444444f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4225f, KeyframeAnimations.m_253186_(-7.111806f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4875f, KeyframeAnimations.m_253186_(-4.288194f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5200f, KeyframeAnimations.m_253186_(-2.955556f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5525f, KeyframeAnimations.m_253186_(-1.78125f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5850f, KeyframeAnimations.m_253186_(-0.844444f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6175f, KeyframeAnimations.m_253186_(-0.224306f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6500f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Only x moves in hand_l, at 0.7 × body x. This is the head's x with its sign flipped: 4.2 on
     * the head at 0.26 pairs with -4.2 here.
     */
    private static void addHurtHandLRotation(AnimationDefinition.Builder builder) {
        // This table uses the head's 15 key times, so it has no key at 0.195 and none between
        // 0.3575 and 0.5525. hand_r repeats it unchanged.
        builder.m_232279_("hand_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.0325f, KeyframeAnimations.m_253186_(-1.262243f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.0650f, KeyframeAnimations.m_253186_(-3.936487f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.0975f, KeyframeAnimations.m_253186_(-6.354004f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1300f, KeyframeAnimations.m_253186_(-6.959184f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1625f, KeyframeAnimations.m_253186_(-6.382557f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2275f, KeyframeAnimations.m_253186_(-4.582621f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2600f, KeyframeAnimations.m_253186_(-4.2f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2925f, KeyframeAnimations.m_253186_(-4.117361f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3250f, KeyframeAnimations.m_253186_(-3.888889f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3575f, KeyframeAnimations.m_253186_(-3.54375f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5525f, KeyframeAnimations.m_253186_(-0.65625f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5850f, KeyframeAnimations.m_253186_(-0.311111f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6175f, KeyframeAnimations.m_253186_(-0.082639f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6500f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * ear_r mirrors ear_l. x stays 0.0, and each y and z equals the ear_l value at the same time
     * with its sign flipped; for example, 0.735659 here at 0.26 pairs with -0.735659 on ear_l.
     */
    private static void addHurtEarRRotation(AnimationDefinition.Builder builder) {
        // This table keeps exactly the 13 key times of ear_l. Adding or moving a key in only one
        // ear breaks the mirror between them, and it also breaks the z reversal around 0.325 that
        // both ears share.
        builder.m_232279_("ear_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.0975f, KeyframeAnimations.m_253186_(0.0f, 0.079426f, 0.140065f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1950f, KeyframeAnimations.m_253186_(0.0f, 0.578915f, 0.522879f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2275f, KeyframeAnimations.m_253186_(0.0f, 0.708629f, 0.539509f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2600f, KeyframeAnimations.m_253186_(0.0f, 0.735659f, 0.446592f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2925f, KeyframeAnimations.m_253186_(0.0f, 0.638419f, 0.253222f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3250f, KeyframeAnimations.m_253186_(0.0f, 0.431483f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3900f, KeyframeAnimations.m_253186_(0.0f, -0.104172f, -0.446592f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4225f, KeyframeAnimations.m_253186_(0.0f, -0.305936f, -0.539509f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4550f, KeyframeAnimations.m_253186_(0.0f, -0.404376f, -0.522879f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4875f, KeyframeAnimations.m_253186_(0.0f, -0.394912f, -0.420000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5850f, KeyframeAnimations.m_253186_(0.0f, -0.077666f, -0.047148f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6500f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * arm_r matches arm_l key for key in time, x and y, and differs only in the sign of z. So 7.8
     * here at 0.26 pairs with -7.8 on arm_l, and the pair stays mirror-symmetric in z.
     */
    private static void addHurtArmRRotation(AnimationDefinition.Builder builder) {
        // z here is -1.3 × body x, so body x of -9.941691 at 0.13 gives 12.924198. Any retiming
        // must also be made in arm_l.
        builder.m_232279_("arm_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.0325f, KeyframeAnimations.m_253186_(1.442564f, 0.0f, 2.344166f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.0650f, KeyframeAnimations.m_253186_(4.498843f, 0.0f, 7.310619f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.0975f, KeyframeAnimations.m_253186_(7.261719f, 0.0f, 11.800293f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1300f, KeyframeAnimations.m_253186_(7.953353f, 0.0f, 12.924198f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1625f, KeyframeAnimations.m_253186_(7.294351f, 0.0f, 11.853321f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1950f, KeyframeAnimations.m_253186_(6.228863f, 0.0f, 10.121902f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2275f, KeyframeAnimations.m_253186_(5.237281f, 0.0f, 8.510582f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2600f, KeyframeAnimations.m_253186_(4.8f, 0.0f, 7.8f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2925f, KeyframeAnimations.m_253186_(4.705556f, 0.0f, 7.646528f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3250f, KeyframeAnimations.m_253186_(4.444444f, 0.0f, 7.222222f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3575f, KeyframeAnimations.m_253186_(4.05f, 0.0f, 6.58125f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3900f, KeyframeAnimations.m_253186_(3.555556f, 0.0f, 5.777778f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5200f, KeyframeAnimations.m_253186_(1.244444f, 0.0f, 2.022222f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5525f, KeyframeAnimations.m_253186_(0.75f, 0.0f, 1.21875f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5850f, KeyframeAnimations.m_253186_(0.355556f, 0.0f, 0.577778f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6175f, KeyframeAnimations.m_253186_(0.094444f, 0.0f, 0.153472f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6500f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * forearm_r is a value-for-value copy of forearm_l. Unlike the ear and arm pairs, no component
     * is negated, so both sides reach the same -18.889214 at 0.13.
     */
    private static void addHurtForearmRRotation(AnimationDefinition.Builder builder) {
        // This table has 20 keys with 0.455 skipped, as on the left. Wherever body has a key at
        // the same time, the x values are 1.9 × body x; for example, 1.9 × -5.0625 = -9.61875 at
        // 0.3575.
        builder.m_232279_("forearm_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.0325f, KeyframeAnimations.m_253186_(-3.426089f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.0650f, KeyframeAnimations.m_253186_(-10.684751f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.0975f, KeyframeAnimations.m_253186_(-17.246582f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1300f, KeyframeAnimations.m_253186_(-18.889214f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1625f, KeyframeAnimations.m_253186_(-17.324083f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1950f, KeyframeAnimations.m_253186_(-14.793550f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2275f, KeyframeAnimations.m_253186_(-12.438543f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2600f, KeyframeAnimations.m_253186_(-11.4f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2925f, KeyframeAnimations.m_253186_(-11.175694f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3250f, KeyframeAnimations.m_253186_(-10.555556f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3575f, KeyframeAnimations.m_253186_(-9.61875f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3900f, KeyframeAnimations.m_253186_(-8.444444f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4225f, KeyframeAnimations.m_253186_(-7.111806f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4875f, KeyframeAnimations.m_253186_(-4.288194f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5200f, KeyframeAnimations.m_253186_(-2.955556f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5525f, KeyframeAnimations.m_253186_(-1.78125f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5850f, KeyframeAnimations.m_253186_(-0.844444f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6175f, KeyframeAnimations.m_253186_(-0.224306f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6500f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * hand_r is identical to hand_l, with no component negated. Its x is therefore also the head's
     * x with the sign flipped.
     */
    private static void addHurtHandRRotation(AnimationDefinition.Builder builder) {
        // This table has 15 keys at the head's times. From 0.26 onward the values follow -4.2 × (1
        // − (3u² − 2u³)) with u = (t − 0.26) / 0.39. At 0.5525, u = 3/4, which gives -4.2 ×
        // 0.15625 = -0.65625.
        builder.m_232279_("hand_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.0325f, KeyframeAnimations.m_253186_(-1.262243f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.0650f, KeyframeAnimations.m_253186_(-3.936487f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.0975f, KeyframeAnimations.m_253186_(-6.354004f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1300f, KeyframeAnimations.m_253186_(-6.959184f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1625f, KeyframeAnimations.m_253186_(-6.382557f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2275f, KeyframeAnimations.m_253186_(-4.582621f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2600f, KeyframeAnimations.m_253186_(-4.2f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2925f, KeyframeAnimations.m_253186_(-4.117361f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3250f, KeyframeAnimations.m_253186_(-3.888889f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3575f, KeyframeAnimations.m_253186_(-3.54375f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5525f, KeyframeAnimations.m_253186_(-0.65625f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5850f, KeyframeAnimations.m_253186_(-0.311111f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6175f, KeyframeAnimations.m_253186_(-0.082639f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6500f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * All three components of mantle_l move, with no fixed ratio to body. There is only a small
     * change at 0.065, then a negative swing deepest around 0.26, where x is -1.471317. The sign
     * changes between 0.325 and 0.39, and a smaller positive swing follows near 0.455, where x is
     * 0.808753.
     */
    private static void addHurtMantleLRotation(AnimationDefinition.Builder builder) {
        // This table has 15 keys and none at 0.0325, 0.1625 or 0.3575. Unlike hair_1, ear_l and
        // sash_l, its z does not reverse symmetrically around 0.325: it is -1.022538 at 0.26
        // against 0.270239 at 0.39.
        builder.m_232279_("mantle_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.0650f, KeyframeAnimations.m_253186_(-0.021996f, 0.006976f, -0.028530f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.0975f, KeyframeAnimations.m_253186_(-0.158852f, -0.050478f, -0.140454f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1300f, KeyframeAnimations.m_253186_(-0.426911f, -0.186186f, -0.344611f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1950f, KeyframeAnimations.m_253186_(-1.157830f, -0.618518f, -0.860770f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2275f, KeyframeAnimations.m_253186_(-1.417258f, -0.807691f, -1.020743f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2600f, KeyframeAnimations.m_253186_(-1.471317f, -0.895609f, -1.022538f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2925f, KeyframeAnimations.m_253186_(-1.276837f, -0.844824f, -0.843419f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3250f, KeyframeAnimations.m_253186_(-0.862966f, -0.657102f, -0.514032f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3900f, KeyframeAnimations.m_253186_(0.208345f, -0.066077f, 0.270239f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4225f, KeyframeAnimations.m_253186_(0.611872f, 0.194433f, 0.541008f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4550f, KeyframeAnimations.m_253186_(0.808753f, 0.352715f, 0.652840f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4875f, KeyframeAnimations.m_253186_(0.789824f, 0.390070f, 0.607900f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5850f, KeyframeAnimations.m_253186_(0.155331f, 0.094552f, 0.107952f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6500f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * sash_l is a lagging swing shaped like hair_1's but larger. x is lowest, -2.130732, at 0.26.
     * It crosses to positive between 0.39 and 0.4225 and tops out at 0.878027 at 0.4875.
     */
    private static void addHurtSashLRotation(AnimationDefinition.Builder builder) {
        // z reverses around 0.325: -0.616582 at 0.2275 pairs with 0.616582 at 0.4225, and
        // -0.053883 at 0.065 pairs with 0.053883 at 0.585. x and y do not follow this pattern.
        // There are 17 keys, with none at 0.0325, 0.1625, 0.3575 or 0.5525.
        builder.m_232279_("sash_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.0650f, KeyframeAnimations.m_253186_(0.027818f, -0.046187f, -0.053883f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.0975f, KeyframeAnimations.m_253186_(-0.094624f, -0.185243f, -0.160075f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1300f, KeyframeAnimations.m_253186_(-0.402351f, -0.423534f, -0.315439f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1950f, KeyframeAnimations.m_253186_(-1.423973f, -0.981664f, -0.597576f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2275f, KeyframeAnimations.m_253186_(-1.891254f, -1.127231f, -0.616582f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2600f, KeyframeAnimations.m_253186_(-2.130732f, -1.086243f, -0.510390f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2925f, KeyframeAnimations.m_253186_(-2.047161f, -0.843254f, -0.289397f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3250f, KeyframeAnimations.m_253186_(-1.635933f, -0.443280f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3900f, KeyframeAnimations.m_253186_(-0.263497f, 0.437491f, 0.510390f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4225f, KeyframeAnimations.m_253186_(0.364476f, 0.713528f, 0.616582f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4550f, KeyframeAnimations.m_253186_(0.762224f, 0.802354f, 0.597576f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4875f, KeyframeAnimations.m_253186_(0.878027f, 0.716502f, 0.480000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5200f, KeyframeAnimations.m_253186_(0.751664f, 0.518185f, 0.315439f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5850f, KeyframeAnimations.m_253186_(0.224947f, 0.114678f, 0.053883f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6175f, KeyframeAnimations.m_253186_(0.051354f, 0.021154f, 0.007260f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6500f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * sash_r is computed separately and does not mirror sash_l. Its first moving key already has x
     * = 0.072458 against sash_l's 0.027818, and its y starts positive where sash_l's starts
     * negative.
     */
    private static void addHurtSashRRotation(AnimationDefinition.Builder builder) {
        // At 0.1625 and 0.4875 all three components are exact negatives: (-0.698020, 0.658187,
        // 0.470432) against (0.698020, -0.658187, -0.470432). x is lowest, -2.232057, at 0.2925, y
        // peaks at 1.226098 at 0.26, and z peaks at 0.693290 at 0.2275. There are 18 keys.
        builder.m_232279_("sash_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.0650f, KeyframeAnimations.m_253186_(0.072458f, 0.018330f, 0.038075f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.0975f, KeyframeAnimations.m_253186_(0.003721f, 0.132377f, 0.133778f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1300f, KeyframeAnimations.m_253186_(-0.250291f, 0.355759f, 0.288789f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1625f, KeyframeAnimations.m_253186_(-0.698020f, 0.658187f, 0.470432f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2275f, KeyframeAnimations.m_253186_(-1.807608f, 1.181048f, 0.693290f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2600f, KeyframeAnimations.m_253186_(-2.170759f, 1.226098f, 0.639780f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2925f, KeyframeAnimations.m_253186_(-2.232057f, 1.064031f, 0.460577f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3250f, KeyframeAnimations.m_253186_(-1.952197f, 0.719138f, 0.190723f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3575f, KeyframeAnimations.m_253186_(-1.390372f, 0.270377f, -0.106679f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3900f, KeyframeAnimations.m_253186_(-0.686331f, -0.173620f, -0.360653f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4225f, KeyframeAnimations.m_253186_(-0.014332f, -0.509893f, -0.515293f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4550f, KeyframeAnimations.m_253186_(0.474159f, -0.673960f, -0.547089f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4875f, KeyframeAnimations.m_253186_(0.698020f, -0.658187f, -0.470432f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5200f, KeyframeAnimations.m_253186_(0.667135f, -0.509314f, -0.329513f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5850f, KeyframeAnimations.m_253186_(0.229173f, -0.129443f, -0.067543f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6175f, KeyframeAnimations.m_253186_(0.055993f, -0.026692f, -0.011554f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6500f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * tail_1 is the first segment of the tail chain. y stays 0.0 and z is always about 0.529 × x;
     * at 0.13, 1.581592 × 0.529 ≈ 0.8373, which matches 0.837313. Its swing peaks earliest of the
     * four segments, at 0.1625, with x = 1.698841.
     */
    private static void addHurtTail1Rotation(AnimationDefinition.Builder builder) {
        // This table has only 9 keys: none at 0.065 and nothing between 0.2925 and 0.5525. Most of
        // the decay is left to interpolation between 1.379355 and 0.171883.
        builder.m_232279_("tail_1", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.0325f, KeyframeAnimations.m_253186_(0.192877f, 0.0f, 0.102111f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.0975f, KeyframeAnimations.m_253186_(1.171728f, 0.0f, 0.620327f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1300f, KeyframeAnimations.m_253186_(1.581592f, 0.0f, 0.837313f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1625f, KeyframeAnimations.m_253186_(1.698841f, 0.0f, 0.899386f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2275f, KeyframeAnimations.m_253186_(1.601278f, 0.0f, 0.847735f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2925f, KeyframeAnimations.m_253186_(1.379355f, 0.0f, 0.730247f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5525f, KeyframeAnimations.m_253186_(0.171883f, 0.0f, 0.090997f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6500f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * For tail_2, z / x is about 1.059, twice tail_1's ratio; at 0.13 it is 1.460494 / 1.379355. x
     * peaks at 1.694916 at 0.195, one step later than tail_1.
     */
    private static void addHurtTail2Rotation(AnimationDefinition.Builder builder) {
        // This table has 9 keys: none at 0.0975, 0.2275 or 0.26, and none between 0.2925 and
        // 0.5525. y stays 0.0 at every key.
        builder.m_232279_("tail_2", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.0325f, KeyframeAnimations.m_253186_(0.146249f, 0.0f, 0.154851f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.0650f, KeyframeAnimations.m_253186_(0.504943f, 0.0f, 0.534645f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1300f, KeyframeAnimations.m_253186_(1.379355f, 0.0f, 1.460494f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1625f, KeyframeAnimations.m_253186_(1.654918f, 0.0f, 1.752267f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1950f, KeyframeAnimations.m_253186_(1.694916f, 0.0f, 1.794617f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2925f, KeyframeAnimations.m_253186_(1.454428f, 0.0f, 1.539983f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5525f, KeyframeAnimations.m_253186_(0.189121f, 0.0f, 0.200246f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6500f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * For tail_3, z / x is about 1.588, three times tail_1's ratio; at 0.195 it is 2.681353 /
     * 1.688259. x is 1.688259 at 0.195 and 1.687401 at 0.2275, so the peak spans those two keys.
     */
    private static void addHurtTail3Rotation(AnimationDefinition.Builder builder) {
        // This table has 13 keys. It is denser through the decay than tail_1 and tail_2, with keys
        // at 0.3575 and 0.4875 as well as 0.5525 and 0.6175.
        builder.m_232279_("tail_3", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.0325f, KeyframeAnimations.m_253186_(0.114635f, 0.0f, 0.182067f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.0650f, KeyframeAnimations.m_253186_(0.404348f, 0.0f, 0.642200f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1300f, KeyframeAnimations.m_253186_(1.183866f, 0.0f, 1.880257f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1625f, KeyframeAnimations.m_253186_(1.511096f, 0.0f, 2.399976f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1950f, KeyframeAnimations.m_253186_(1.688259f, 0.0f, 2.681353f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2275f, KeyframeAnimations.m_253186_(1.687401f, 0.0f, 2.679990f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2925f, KeyframeAnimations.m_253186_(1.528666f, 0.0f, 2.427882f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3575f, KeyframeAnimations.m_253186_(1.237890f, 0.0f, 1.966060f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4875f, KeyframeAnimations.m_253186_(0.514514f, 0.0f, 0.817169f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5525f, KeyframeAnimations.m_253186_(0.209066f, 0.0f, 0.332046f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6175f, KeyframeAnimations.m_253186_(0.025879f, 0.0f, 0.041101f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6500f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * For tail_4, z / x is about 2.118, four times tail_1's ratio. x and z both peak at 0.2275,
     * with 3.598733 / 1.699402, which is the latest peak of the four segments.
     */
    private static void addHurtTail4Rotation(AnimationDefinition.Builder builder) {
        // This table has 13 keys. The x peaks of the four segments all sit near 1.70 (1.698841,
        // 1.694916, 1.688259, 1.699402). The z peak grows along the chain, from 0.899386 on tail_1
        // to 3.598733 here, so the per-segment ratio is what sets how far z moves.
        builder.m_232279_("tail_4", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.0325f, KeyframeAnimations.m_253186_(0.092238f, 0.0f, 0.195329f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.0650f, KeyframeAnimations.m_253186_(0.330583f, 0.0f, 0.700058f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1625f, KeyframeAnimations.m_253186_(1.346682f, 0.0f, 2.851797f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1950f, KeyframeAnimations.m_253186_(1.593881f, 0.0f, 3.375277f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2275f, KeyframeAnimations.m_253186_(1.699402f, 0.0f, 3.598733f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2600f, KeyframeAnimations.m_253186_(1.675219f, 0.0f, 3.547522f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3250f, KeyframeAnimations.m_253186_(1.478419f, 0.0f, 3.130770f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3900f, KeyframeAnimations.m_253186_(1.147835f, 0.0f, 2.430709f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4875f, KeyframeAnimations.m_253186_(0.566525f, 0.0f, 1.199701f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5525f, KeyframeAnimations.m_253186_(0.232306f, 0.0f, 0.491942f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6175f, KeyframeAnimations.m_253186_(0.028962f, 0.0f, 0.061332f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6500f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * weapon_root differs from every other helper: it uses target f_232252_ and builds its
     * keyframe values with m_253004_ from double literals, not m_253186_ from floats.
     */
    private static void addHurtWeaponRootScale(AnimationDefinition.Builder builder) {
        // There are two keys, at 0.0 and 0.65, and both hold (0, 0, 0). Because the keys are
        // equal, the channel gives one constant value for the whole clip, and its last key time
        // still matches the 0.65f given in createHurt.
        builder.m_232279_("weapon_root", new AnimationChannel(AnimationChannel.Targets.f_232252_,
                new Keyframe(0.0f, KeyframeAnimations.m_253004_(0.0D, 0.0D, 0.0D), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6500f, KeyframeAnimations.m_253004_(0.0D, 0.0D, 0.0D), AnimationChannel.Interpolations.f_232229_)));
    }
}
