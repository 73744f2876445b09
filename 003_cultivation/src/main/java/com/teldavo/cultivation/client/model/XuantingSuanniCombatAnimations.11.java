package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Death-clip channels for the right-side limbs, mane and tail, each keyed by a part name on the
 * builder passed in. Every channel starts at 0.0 with all three values zero and ends at 2.0. Every
 * key time sits on a 1/24 grid, e.g. 0.29167 = 7/24, 1.20833 = 29/24, 1.625 = 39/24, so new keys
 * placed on that grid line up with the existing ones.
 */
public final class XuantingSuanniCombatAnimations {
    /**
     * From 1.20833 the z value wobbles around its end value, using the same offsets here and on
     * every tail channel: +1.99935, -0.59806, +0.21238, then 0 at 2.0. For the mane, -5 + 1.99935
     * = -3.00065. Keys before that follow the shared easing profile scaled to the end pose, e.g. x
     * -3 * 0.9466 = -2.83984 at 1.04167.
     */
    private static void addDeathManeRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("mane_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.375f, KeyframeAnimations.m_253186_(-0.12171f, 0.0f, -0.20285f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.75f, KeyframeAnimations.m_253186_(-2.19083f, 0.0f, -3.65139f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.04167f, KeyframeAnimations.m_253186_(-2.83984f, 0.0f, -4.73306f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.20833f, KeyframeAnimations.m_253186_(-3.0f, 0.0f, -3.00065f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.41667f, KeyframeAnimations.m_253186_(-3.0f, 0.0f, -5.59806f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.625f, KeyframeAnimations.m_253186_(-3.0f, 0.0f, -4.78762f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.0f, KeyframeAnimations.m_253186_(-3.0f, 0.0f, -5.0f), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Intermediate keys are the end pose scaled by one shared easing profile: about 0.0406 at
     * 0.375, 0.1607 at 0.45833, 0.5926 at 0.66667, 0.7303 at 0.75, 0.8268 at 0.91667, 0.98 at
     * 1.08333 and 1.0 at 2.0. With z ending at 24 this gives 0.9737, 3.85727 and onward up to
     * 23.52175. Changing the end pose without rescaling every key by the same fractions changes
     * the shape of the curve. The zero key at 0.29167 holds the leg still for the first 7/24 of a
     * second.
     */
    private static void addDeathFrontLegRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("front_leg_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.29167f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.375f, KeyframeAnimations.m_253186_(-0.64914f, 0.0f, 0.9737f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.45833f, KeyframeAnimations.m_253186_(-2.57152f, 0.0f, 3.85727f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.66667f, KeyframeAnimations.m_253186_(-9.48158f, 0.0f, 14.22238f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.75f, KeyframeAnimations.m_253186_(-11.68445f, 0.0f, 17.52667f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.91667f, KeyframeAnimations.m_253186_(-13.22962f, 0.0f, 19.84443f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.08333f, KeyframeAnimations.m_253186_(-15.68117f, 0.0f, 23.52175f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.0f, KeyframeAnimations.m_253186_(-16.0f, 0.0f, 24.0f), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Same profile as front_leg_r, scaled to 22, e.g. 22 * 0.0406 = 0.89256 at 0.375.
     */
    private static void addDeathFrontShinRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("front_shin_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.29167f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.375f, KeyframeAnimations.m_253186_(0.89256f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.45833f, KeyframeAnimations.m_253186_(3.53583f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.66667f, KeyframeAnimations.m_253186_(13.03718f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.75f, KeyframeAnimations.m_253186_(16.06612f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.91667f, KeyframeAnimations.m_253186_(18.19073f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.08333f, KeyframeAnimations.m_253186_(21.5616f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.0f, KeyframeAnimations.m_253186_(22.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Uses only three of the profile's points, 0.375, 0.75 and 1.08333, scaled to -9: -0.36514,
     * -6.5725 and -8.82066. hind_paw_r holds the exact negation.
     */
    private static void addDeathFrontPawRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("front_paw_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.375f, KeyframeAnimations.m_253186_(-0.36514f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.75f, KeyframeAnimations.m_253186_(-6.5725f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.08333f, KeyframeAnimations.m_253186_(-8.82066f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.0f, KeyframeAnimations.m_253186_(-9.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Both keys are zero, so this toe holds zero from 0.0 to 2.0; the r_0 and r_p1 toes below are
     * identical. The two keys give the channel the same 0.0 to 2.0 span as the other channels.
     */
    private static void addDeathFrontToeRM1Rotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("front_toe_r_m1", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)}));
    }

    private static void addDeathFrontToeR0Rotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("front_toe_r_0", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)}));
    }

    private static void addDeathFrontToeRP1Rotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("front_toe_r_p1", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Shares front_leg_r's z values key for key, so both right legs move together on z. Only x
     * differs: it is half of z here, ending at 12, against -16 on the front leg.
     */
    private static void addDeathHindLegRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("hind_leg_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.29167f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.375f, KeyframeAnimations.m_253186_(0.48685f, 0.0f, 0.9737f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.45833f, KeyframeAnimations.m_253186_(1.92864f, 0.0f, 3.85727f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.66667f, KeyframeAnimations.m_253186_(7.11119f, 0.0f, 14.22238f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.75f, KeyframeAnimations.m_253186_(8.76334f, 0.0f, 17.52667f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.91667f, KeyframeAnimations.m_253186_(9.92221f, 0.0f, 19.84443f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.08333f, KeyframeAnimations.m_253186_(11.76088f, 0.0f, 23.52175f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.0f, KeyframeAnimations.m_253186_(12.0f, 0.0f, 24.0f), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Here x equals minus hind_leg_r's z at every key, ending at -24. Edit the two channels
     * together to keep that match.
     */
    private static void addDeathHindShinRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("hind_shin_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.29167f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.375f, KeyframeAnimations.m_253186_(-0.9737f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.45833f, KeyframeAnimations.m_253186_(-3.85727f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.66667f, KeyframeAnimations.m_253186_(-14.22238f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.75f, KeyframeAnimations.m_253186_(-17.52667f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.91667f, KeyframeAnimations.m_253186_(-19.84443f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.08333f, KeyframeAnimations.m_253186_(-23.52175f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.0f, KeyframeAnimations.m_253186_(-24.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Exact negation of front_paw_r at every key, so a change to one needs the same change, sign
     * flipped, in the other.
     */
    private static void addDeathHindPawRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("hind_paw_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.375f, KeyframeAnimations.m_253186_(0.36514f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.75f, KeyframeAnimations.m_253186_(6.5725f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.08333f, KeyframeAnimations.m_253186_(8.82066f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.0f, KeyframeAnimations.m_253186_(9.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * The tail chain's end poses step by -3 on each axis per segment: tail_1 (-8, 7, -9), tail_2
     * (-11, 4, -12), tail_3 (-14, 1, -15), tail_tip (-17, -2, -18). Each tail's z wobble is the
     * mane's offsets added to that segment's end z, e.g. -9 + 1.99935 = -7.00065.
     */
    private static void addDeathTail1Rotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("tail_1", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.375f, KeyframeAnimations.m_253186_(-0.32457f, 0.284f, -0.36514f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.75f, KeyframeAnimations.m_253186_(-5.84222f, 5.11195f, -6.5725f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.04167f, KeyframeAnimations.m_253186_(-7.5729f, 6.62628f, -8.51951f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.20833f, KeyframeAnimations.m_253186_(-8.0f, 7.0f, -7.00065f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.41667f, KeyframeAnimations.m_253186_(-8.0f, 7.0f, -9.59806f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.625f, KeyframeAnimations.m_253186_(-8.0f, 7.0f, -8.78762f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.0f, KeyframeAnimations.m_253186_(-8.0f, 7.0f, -9.0f), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Has a key at 1.08333 that tail_1 and the mane lack. Its values are the profile's 0.98 of the
     * end pose, e.g. x -11 * 0.98 = -10.7808.
     */
    private static void addDeathTail2Rotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("tail_2", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.375f, KeyframeAnimations.m_253186_(-0.44628f, 0.16228f, -0.48685f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.75f, KeyframeAnimations.m_253186_(-8.03306f, 2.92111f, -8.76334f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.04167f, KeyframeAnimations.m_253186_(-10.41273f, 3.78645f, -11.35935f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.08333f, KeyframeAnimations.m_253186_(-10.7808f, 3.92029f, -11.53667f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.20833f, KeyframeAnimations.m_253186_(-11.0f, 4.0f, -10.00065f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.41667f, KeyframeAnimations.m_253186_(-11.0f, 4.0f, -12.59806f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.625f, KeyframeAnimations.m_253186_(-11.0f, 4.0f, -11.78762f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.0f, KeyframeAnimations.m_253186_(-11.0f, 4.0f, -12.0f), AnimationChannel.Interpolations.f_232229_)}));
    }

    private static void addDeathTail3Rotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("tail_3", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.375f, KeyframeAnimations.m_253186_(-0.56799f, 0.04057f, -0.60856f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.75f, KeyframeAnimations.m_253186_(-10.22389f, 0.73028f, -10.95417f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.04167f, KeyframeAnimations.m_253186_(-13.25257f, 0.94661f, -14.19918f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.08333f, KeyframeAnimations.m_253186_(-13.72102f, 0.98007f, -14.47689f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.20833f, KeyframeAnimations.m_253186_(-14.0f, 1.0f, -13.00065f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.41667f, KeyframeAnimations.m_253186_(-14.0f, 1.0f, -15.59806f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.625f, KeyframeAnimations.m_253186_(-14.0f, 1.0f, -14.78762f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.0f, KeyframeAnimations.m_253186_(-14.0f, 1.0f, -15.0f), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Holds zero until 0.29167 like the legs and has no key at 1.04167. From 1.20833 on it follows
     * the same wobble as the other tail segments.
     */
    private static void addDeathTailTipRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("tail_tip", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.29167f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.375f, KeyframeAnimations.m_253186_(-0.68971f, -0.08114f, -0.73028f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.45833f, KeyframeAnimations.m_253186_(-2.73224f, -0.32144f, -2.89296f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.75f, KeyframeAnimations.m_253186_(-12.41473f, -1.46056f, -13.145f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.08333f, KeyframeAnimations.m_253186_(-16.66124f, -1.96015f, -17.41711f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.20833f, KeyframeAnimations.m_253186_(-17.0f, -2.0f, -16.00065f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.41667f, KeyframeAnimations.m_253186_(-17.0f, -2.0f, -18.59806f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.625f, KeyframeAnimations.m_253186_(-17.0f, -2.0f, -17.78762f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.0f, KeyframeAnimations.m_253186_(-17.0f, -2.0f, -18.0f), AnimationChannel.Interpolations.f_232229_)}));
    }
}
