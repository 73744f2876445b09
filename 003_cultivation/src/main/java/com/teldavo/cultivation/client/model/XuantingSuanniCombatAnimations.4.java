package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

// Private helpers that each add the rotation channel of one bone to a "riving peak" animation builder.
public final class XuantingSuanniCombatAnimations {

    /**
     * Holds horn_l at (0, 0, 0): both keyframes are zero, so the channel spans the whole 1.3
     * without moving the bone.
     */
    private static void addRivingPeakHornLRotation(AnimationDefinition.Builder builder) {
        // Every channel here opens at 0.0 and closes at 1.3 with all three values zero. The bones
        // therefore end where they began and all finish at the same time. Keep both end keyframes
        // when retiming a channel.
        builder.m_232279_("horn_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * The mane first dips on the first value alone, to -3.77852 at 0.300. It then swings the other
     * way to a peak of 7.42493 at 0.525 and settles back to zero by 1.3.
     */
    private static void addRivingPeakManeLRotation(AnimationDefinition.Builder builder) {
        // From 0.350 on, the second value stays at -2/3 of the third, for example -1.85185 against
        // 2.77778 at 0.475. Editing one without the other changes that ratio.
        builder.m_232279_("mane_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.000F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.225F, KeyframeAnimations.m_253186_(-3.70370F, 0.000F, 0.000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.300F, KeyframeAnimations.m_253186_(-3.77852F, 0.000F, 0.000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.350F, KeyframeAnimations.m_253186_(-1.65542F, -0.28615F, 0.42922F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.475F, KeyframeAnimations.m_253186_(6.15301F, -1.85185F, 2.77778F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.525F, KeyframeAnimations.m_253186_(7.42493F, -1.97813F, 2.96719F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.575F, KeyframeAnimations.m_253186_(6.80297F, -1.74143F, 2.61215F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.750F, KeyframeAnimations.m_253186_(1.53851F, -1.11597F, 1.67396F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.900F, KeyframeAnimations.m_253186_(2.04026F, -0.77257F, 1.15885F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.300F, KeyframeAnimations.m_253186_(0.0F, 0.000F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * The front leg swings furthest at 0.275, where the first value reaches -59.89673. The second
     * value turns from positive to negative between 0.375 and 0.400 and bottoms out at -20.29667
     * at 0.525.
     */
    private static void addRivingPeakFrontLegLRotation(AnimationDefinition.Builder builder) {
        // Up to 0.300, the second and third values track the first at fixed ratios of -0.2 and
        // 7/30, for example (-55.55556, 11.11111, -12.96296) at 0.225. From 0.675 on, the second
        // value stays about -2.444 times the third. Changing one axis alone in those spans breaks
        // the ratio. Keyframe times always rise, and new entries must keep that order, since each
        // value between keyframes comes from the pair on either side.
        builder.m_232279_("front_leg_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.000F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.025F, KeyframeAnimations.m_253186_(-1.44795F, 0.28959F, -0.33786F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.050F, KeyframeAnimations.m_253186_(-5.41076F, 1.08215F, -1.26251F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.075F, KeyframeAnimations.m_253186_(-11.31687F, 2.26337F, -2.64060F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.100F, KeyframeAnimations.m_253186_(-18.59473F, 3.71895F, -4.33877F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.175F, KeyframeAnimations.m_253186_(-42.94315F, 8.58863F, -10.02007F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.200F, KeyframeAnimations.m_253186_(-49.99238F, 9.99848F, -11.66489F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.225F, KeyframeAnimations.m_253186_(-55.55556F, 11.11111F, -12.96296F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.250F, KeyframeAnimations.m_253186_(-59.06112F, 11.81222F, -13.78093F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.275F, KeyframeAnimations.m_253186_(-59.89673F, 11.97935F, -13.97590F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.300F, KeyframeAnimations.m_253186_(-56.67773F, 11.33555F, -13.22480F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.325F, KeyframeAnimations.m_253186_(-51.10227F, 9.17143F, -11.35238F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.350F, KeyframeAnimations.m_253186_(-45.43375F, 5.25239F, -8.51234F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.375F, KeyframeAnimations.m_253186_(-40.83424F, 0.35344F, -5.27143F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.400F, KeyframeAnimations.m_253186_(-38.46577F, -4.75043F, -2.19638F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.425F, KeyframeAnimations.m_253186_(-39.49038F, -9.28419F, 0.14607F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.450F, KeyframeAnimations.m_253186_(-42.07576F, -13.07173F, 1.88786F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.475F, KeyframeAnimations.m_253186_(-41.03822F, -16.60717F, 3.94293F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.500F, KeyframeAnimations.m_253186_(-37.04014F, -19.21545F, 5.86113F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.525F, KeyframeAnimations.m_253186_(-31.05134F, -20.29667F, 7.19504F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.550F, KeyframeAnimations.m_253186_(-24.97536F, -20.10688F, 7.84736F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.575F, KeyframeAnimations.m_253186_(-20.71282F, -19.14009F, 7.81818F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.675F, KeyframeAnimations.m_253186_(-13.97755F, -16.37384F, 6.69839F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.725F, KeyframeAnimations.m_253186_(-9.96618F, -13.70858F, 5.60806F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.775F, KeyframeAnimations.m_253186_(-7.50051F, -10.94307F, 4.47671F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.825F, KeyframeAnimations.m_253186_(-6.81578F, -9.07989F, 3.71450F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.900F, KeyframeAnimations.m_253186_(-7.52078F, -8.49822F, 3.47654F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.200F, KeyframeAnimations.m_253186_(-0.93809F, -1.11056F, 0.45432F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.300F, KeyframeAnimations.m_253186_(0.0F, 0.000F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * The shin moves on the first value only. It peaks at 37.93459 at 0.275, the same time as the
     * front leg's peak. It turns negative between 0.450 and 0.525 and reaches -10.39904 at 0.575.
     */
    private static void addRivingPeakFrontShinLRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("front_shin_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.000F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.025F, KeyframeAnimations.m_253186_(0.91704F, 0.000F, 0.000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.050F, KeyframeAnimations.m_253186_(3.42682F, 0.000F, 0.000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.075F, KeyframeAnimations.m_253186_(7.16735F, 0.000F, 0.000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.175F, KeyframeAnimations.m_253186_(27.19733F, 0.000F, 0.000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.225F, KeyframeAnimations.m_253186_(35.18519F, 0.000F, 0.000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.250F, KeyframeAnimations.m_253186_(37.40538F, 0.000F, 0.000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.275F, KeyframeAnimations.m_253186_(37.93459F, 0.000F, 0.000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.300F, KeyframeAnimations.m_253186_(35.89590F, 0.000F, 0.000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.325F, KeyframeAnimations.m_253186_(31.30009F, 0.000F, 0.000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.400F, KeyframeAnimations.m_253186_(11.73235F, 0.000F, 0.000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.425F, KeyframeAnimations.m_253186_(7.57185F, 0.000F, 0.000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.450F, KeyframeAnimations.m_253186_(4.84040F, 0.000F, 0.000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.525F, KeyframeAnimations.m_253186_(-7.23672F, 0.000F, 0.000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.550F, KeyframeAnimations.m_253186_(-9.65888F, 0.000F, 0.000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.575F, KeyframeAnimations.m_253186_(-10.39904F, 0.000F, 0.000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.650F, KeyframeAnimations.m_253186_(-9.46667F, 0.000F, 0.000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.825F, KeyframeAnimations.m_253186_(-4.95267F, 0.000F, 0.000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.950F, KeyframeAnimations.m_253186_(-4.19424F, 0.000F, 0.000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.200F, KeyframeAnimations.m_253186_(-0.60576F, 0.000F, 0.000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.300F, KeyframeAnimations.m_253186_(0.0F, 0.000F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * The paw rises twice on the first value: first to 21.96213 at 0.275, alongside the leg and
     * shin peaks, then to 36.62857 at 0.500. The third value stays zero until 0.325.
     */
    private static void addRivingPeakFrontPawLRotation(AnimationDefinition.Builder builder) {
        // From 0.675 on, the third value is one quarter of the first, for example 14.30694 and
        // 3.57674 at 0.800. Keep that ratio when editing either.
        builder.m_232279_("front_paw_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.000F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.025F, KeyframeAnimations.m_253186_(0.53092F, 0.000F, 0.000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.075F, KeyframeAnimations.m_253186_(4.14952F, 0.000F, 0.000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.175F, KeyframeAnimations.m_253186_(15.74582F, 0.000F, 0.000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.225F, KeyframeAnimations.m_253186_(20.37037F, 0.000F, 0.000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.275F, KeyframeAnimations.m_253186_(21.96213F, 0.000F, 0.000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.325F, KeyframeAnimations.m_253186_(19.64561F, 0.000F, 0.31314F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.350F, KeyframeAnimations.m_253186_(19.97834F, 0.000F, 1.14458F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.375F, KeyframeAnimations.m_253186_(21.73640F, 0.000F, 2.33236F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.400F, KeyframeAnimations.m_253186_(24.87617F, 0.000F, 3.71450F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.450F, KeyframeAnimations.m_253186_(34.02836F, 0.000F, 6.41399F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.475F, KeyframeAnimations.m_253186_(36.52883F, 0.000F, 7.40741F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.500F, KeyframeAnimations.m_253186_(36.62857F, 0.000F, 7.94731F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.525F, KeyframeAnimations.m_253186_(34.33180F, 0.000F, 7.91252F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.575F, KeyframeAnimations.m_253186_(27.89156F, 0.000F, 6.96572F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.675F, KeyframeAnimations.m_253186_(23.81649F, 0.000F, 5.95412F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.800F, KeyframeAnimations.m_253186_(14.30694F, 0.000F, 3.57674F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.825F, KeyframeAnimations.m_253186_(13.20712F, 0.000F, 3.30178F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.950F, KeyframeAnimations.m_253186_(11.18464F, 0.000F, 2.79616F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.200F, KeyframeAnimations.m_253186_(1.61536F, 0.000F, 0.40384F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.300F, KeyframeAnimations.m_253186_(0.0F, 0.000F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Like horn_l, this holds front_toe_l_m1 at zero for the whole 1.3, so the toes stay fixed
     * while the paw bends.
     */
    private static void addRivingPeakFrontToeLM1Rotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("front_toe_l_m1", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Holds front_toe_l_0 at zero from 0.0 to 1.3, matching the other two toe channels.
     */
    private static void addRivingPeakFrontToeL0Rotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("front_toe_l_0", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Holds front_toe_l_p1 at zero from 0.0 to 1.3, matching the other two toe channels.
     */
    private static void addRivingPeakFrontToeLP1Rotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("front_toe_l_p1", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * The hind leg moves on the first value only. It pulls back to -6.98795 at 0.275, while the
     * front leg peaks, then goes forward to 5.32864 at 0.550 and eases to zero by 1.3.
     */
    private static void addRivingPeakHindLegLRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("hind_leg_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.000F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.075F, KeyframeAnimations.m_253186_(-1.32030F, 0.000F, 0.000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.225F, KeyframeAnimations.m_253186_(-6.48148F, 0.000F, 0.000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.275F, KeyframeAnimations.m_253186_(-6.98795F, 0.000F, 0.000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.325F, KeyframeAnimations.m_253186_(-5.61748F, 0.000F, 0.000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.400F, KeyframeAnimations.m_253186_(-0.40172F, 0.000F, 0.000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.475F, KeyframeAnimations.m_253186_(3.36036F, 0.000F, 0.000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.550F, KeyframeAnimations.m_253186_(5.32864F, 0.000F, 0.000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.825F, KeyframeAnimations.m_253186_(2.47633F, 0.000F, 0.000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.300F, KeyframeAnimations.m_253186_(0.0F, 0.000F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Holds hind_shin_l at zero throughout, so the hind leg swings without this bone bending.
     */
    private static void addRivingPeakHindShinLRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("hind_shin_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }
}
