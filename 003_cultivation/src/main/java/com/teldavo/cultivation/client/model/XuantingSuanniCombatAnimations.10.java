package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Keyframe channels for the death clip, one per named part. Every channel starts at time 0.0 with
 * all zeros, so the clip opens from the unposed state. Every channel also ends at 2.0, so no part
 * stops early. Key times step in multiples of 1/24 written to five places, for example 1.04167 =
 * 25/24. Keys within a channel are listed in ascending time.
 */
public final class XuantingSuanniCombatAnimations {

    // Adds head rotation keyframes to death.
    private static void addDeathHeadRotation(AnimationDefinition.Builder builder) {
        // The y and z values stay fixed at -0.8 and 0.4 times x up to 1.04167, for example 0.32457
        // = -0.8 × -0.40571. From 1.20833 they hold at 8 and -4. Only x then swings from -12 to
        // -9.4, then -10.2, and settles at -10.0, giving a small bounce at the end.
        builder.m_232279_("head", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.375F, KeyframeAnimations.m_253186_(-0.40571F, 0.32457F, -0.16228F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75F, KeyframeAnimations.m_253186_(-7.30278F, 5.84222F, -2.92111F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.04167F, KeyframeAnimations.m_253186_(-9.46612F, 7.5729F, -3.78645F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.20833F, KeyframeAnimations.m_253186_(-11.99935F, 8.0F, -4.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.41667F, KeyframeAnimations.m_253186_(-9.40194F, 8.0F, -4.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.625F, KeyframeAnimations.m_253186_(-10.21238F, 8.0F, -4.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253186_(-10.0F, 8.0F, -4.0F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    // Adds jaw rotation keyframes to death.
    private static void addDeathJawRotation(AnimationDefinition.Builder builder) {
        // Only x moves. It rises to 5.0, drops back to 3.9, then climbs past the end value to
        // 9.28362 before settling at 9.0 by 2.0.
        builder.m_232279_("jaw", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25F, KeyframeAnimations.m_253186_(5.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45833F, KeyframeAnimations.m_253186_(3.90021F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.70833F, KeyframeAnimations.m_253186_(7.33334F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.08333F, KeyframeAnimations.m_253186_(9.28362F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253186_(9.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    // Adds ear l rotation keyframes to death.
    private static void addDeathEarLRotation(AnimationDefinition.Builder builder) {
        // Only z moves, easing to -9.0. ear_r uses the same values with the opposite sign, so the
        // ears open symmetrically.
        builder.m_232279_("ear_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.375F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -0.36514F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -6.5725F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.08333F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -8.82066F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -9.0F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    // Adds horn l rotation keyframes to death.
    private static void addDeathHornLRotation(AnimationDefinition.Builder builder) {
        // Two all-zero keys hold this part at zero for the whole 2.0 span. Removing the channel
        // means this clip no longer sets the part at all.
        builder.m_232279_("horn_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    // Adds mane l rotation keyframes to death.
    private static void addDeathManeLRotation(AnimationDefinition.Builder builder) {
        // Up to 1.04167, x stays at 0.6 times z, for example -0.12171 = 0.6 × -0.20285. From
        // 1.20833, x holds at -3.0 while z rocks between -3.0, -5.6 and -4.8 before settling at
        // -5.0. These are the same key times as the head bounce, so retime both together.
        builder.m_232279_("mane_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.375F, KeyframeAnimations.m_253186_(-0.12171F, 0.0F, -0.20285F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75F, KeyframeAnimations.m_253186_(-2.19083F, 0.0F, -3.65139F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.04167F, KeyframeAnimations.m_253186_(-2.83984F, 0.0F, -4.73306F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.20833F, KeyframeAnimations.m_253186_(-3.0F, 0.0F, -3.00065F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.41667F, KeyframeAnimations.m_253186_(-3.0F, 0.0F, -5.59806F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.625F, KeyframeAnimations.m_253186_(-3.0F, 0.0F, -4.78762F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253186_(-3.0F, 0.0F, -5.0F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    // Adds front leg l rotation keyframes to death.
    private static void addDeathFrontLegLRotation(AnimationDefinition.Builder builder) {
        // The z values and times here match hind_leg_l key for key, so both left legs swing out
        // together. Change the two channels as a pair. The z angle holds at 0 until 0.29167, then
        // climbs to 55.0 at 1.16667. The last two keys are equal, so the pose holds from there to
        // 2.0.
        builder.m_232279_("front_leg_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.29167F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.33333F, KeyframeAnimations.m_253186_(-0.13532F, 0.0F, 0.46517F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.375F, KeyframeAnimations.m_253186_(-0.64914F, 0.0F, 2.2314F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45833F, KeyframeAnimations.m_253186_(-2.57152F, 0.0F, 8.83959F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.66667F, KeyframeAnimations.m_253186_(-9.48158F, 0.0F, 32.59295F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75F, KeyframeAnimations.m_253186_(-11.68445F, 0.0F, 40.16529F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.79167F, KeyframeAnimations.m_253186_(-12.39863F, 0.0F, 42.62029F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.91667F, KeyframeAnimations.m_253186_(-13.22962F, 0.0F, 45.47682F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.08333F, KeyframeAnimations.m_253186_(-15.68117F, 0.0F, 53.90401F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.16667F, KeyframeAnimations.m_253186_(-16.0F, 0.0F, 55.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253186_(-16.0F, 0.0F, 55.0F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    // Adds front shin l rotation keyframes to death.
    private static void addDeathFrontShinLRotation(AnimationDefinition.Builder builder) {
        // Each x value is -22/24 of hind_shin_l's x at the same time, for example 0.89256 ≈
        // -(22/24) × -0.9737. Both shins start moving at 0.29167, the same time as the legs.
        builder.m_232279_("front_shin_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.29167F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.375F, KeyframeAnimations.m_253186_(0.89256F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45833F, KeyframeAnimations.m_253186_(3.53583F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.66667F, KeyframeAnimations.m_253186_(13.03718F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75F, KeyframeAnimations.m_253186_(16.06612F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.91667F, KeyframeAnimations.m_253186_(18.19073F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.08333F, KeyframeAnimations.m_253186_(21.5616F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253186_(22.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    // Adds front paw l rotation keyframes to death.
    private static void addDeathFrontPawLRotation(AnimationDefinition.Builder builder) {
        // Uses the same magnitudes and times as ear_l, ear_r and hind_paw_l (0.36514, 6.5725,
        // 8.82066, 9.0). Here the x axis is negated, ending at -9.0.
        builder.m_232279_("front_paw_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.375F, KeyframeAnimations.m_253186_(-0.36514F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75F, KeyframeAnimations.m_253186_(-6.5725F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.08333F, KeyframeAnimations.m_253186_(-8.82066F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253186_(-9.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    // Adds front toe l m1 rotation keyframes to death.
    private static void addDeathFrontToeLM1Rotation(AnimationDefinition.Builder builder) {
        // Held at zero from 0.0 to 2.0, like the other toe channels.
        builder.m_232279_("front_toe_l_m1", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    // Adds front toe l 0 rotation keyframes to death.
    private static void addDeathFrontToeL0Rotation(AnimationDefinition.Builder builder) {
        // Held at zero from 0.0 to 2.0, like the other toe channels.
        builder.m_232279_("front_toe_l_0", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    // Adds front toe l p1 rotation keyframes to death.
    private static void addDeathFrontToeLP1Rotation(AnimationDefinition.Builder builder) {
        // Held at zero from 0.0 to 2.0, like the other toe channels.
        builder.m_232279_("front_toe_l_p1", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    // Adds hind leg l rotation keyframes to death.
    private static void addDeathHindLegLRotation(AnimationDefinition.Builder builder) {
        // The x values are always -0.75 times front_leg_l's x at the same time, for example
        // 0.10149 = -0.75 × -0.13532 and 12.0 = -0.75 × -16.0. The z values are copied from it
        // unchanged. Keep both rules if either leg is retuned.
        builder.m_232279_("hind_leg_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.29167F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.33333F, KeyframeAnimations.m_253186_(0.10149F, 0.0F, 0.46517F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.375F, KeyframeAnimations.m_253186_(0.48685F, 0.0F, 2.2314F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45833F, KeyframeAnimations.m_253186_(1.92864F, 0.0F, 8.83959F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.66667F, KeyframeAnimations.m_253186_(7.11119F, 0.0F, 32.59295F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75F, KeyframeAnimations.m_253186_(8.76334F, 0.0F, 40.16529F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.79167F, KeyframeAnimations.m_253186_(9.29897F, 0.0F, 42.62029F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.91667F, KeyframeAnimations.m_253186_(9.92221F, 0.0F, 45.47682F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.08333F, KeyframeAnimations.m_253186_(11.76088F, 0.0F, 53.90401F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.16667F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 55.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 55.0F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    // Adds hind shin l rotation keyframes to death.
    private static void addDeathHindShinLRotation(AnimationDefinition.Builder builder) {
        // The x values end at -24.0 and are 24/22 times the matching front_shin_l values with the
        // sign flipped, for example -3.85727 ≈ -(24/22) × 3.53583. There is no 0.33333 key here,
        // unlike the legs, so the shin eases straight from 0.29167 to 0.375.
        builder.m_232279_("hind_shin_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.29167F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.375F, KeyframeAnimations.m_253186_(-0.9737F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45833F, KeyframeAnimations.m_253186_(-3.85727F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.66667F, KeyframeAnimations.m_253186_(-14.22238F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75F, KeyframeAnimations.m_253186_(-17.52667F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.91667F, KeyframeAnimations.m_253186_(-19.84443F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.08333F, KeyframeAnimations.m_253186_(-23.52175F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253186_(-24.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    // Adds hind paw l rotation keyframes to death.
    private static void addDeathHindPawLRotation(AnimationDefinition.Builder builder) {
        // Mirrors front_paw_l with the sign flipped, so the two paws end 9.0 and -9.0 apart on x.
        builder.m_232279_("hind_paw_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.375F, KeyframeAnimations.m_253186_(0.36514F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75F, KeyframeAnimations.m_253186_(6.5725F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.08333F, KeyframeAnimations.m_253186_(8.82066F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253186_(9.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    // Adds ear r rotation keyframes to death.
    private static void addDeathEarRRotation(AnimationDefinition.Builder builder) {
        // Mirror of ear_l: the same times and magnitudes on z, with a positive sign.
        builder.m_232279_("ear_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.375F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.36514F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 6.5725F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.08333F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 8.82066F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 9.0F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    // Adds horn r rotation keyframes to death.
    private static void addDeathHornRRotation(AnimationDefinition.Builder builder) {
        // Held at zero for the whole clip, matching horn_l.
        builder.m_232279_("horn_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

}
