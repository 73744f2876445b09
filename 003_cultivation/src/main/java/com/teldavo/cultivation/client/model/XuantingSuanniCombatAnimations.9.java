package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Holds one helper per bone and channel, each adding a fixed keyframe list to a caller-supplied
 * builder. Keyframe times are in ascending order within every channel, and new keyframes should
 * keep that order.
 */
public final class XuantingSuanniCombatAnimations {

    /**
     * Tail segment swing over 3.00 s. The first and last keyframes are both the zero vector, so
     * the tail starts and ends at rest.
     */
    private static void addThunderCallTail3Rotation(AnimationDefinition.Builder builder) {
        // The first component climbs to 5.0 and holds there from 1.35 to 1.90. The second swings
        // from about -5 up to nearly 10 and back to about -6.6 before settling.
        builder.m_232279_("tail_3", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25F, KeyframeAnimations.m_253186_(0.97201F, -0.04665F, 0.77739F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45F, KeyframeAnimations.m_253186_(2.05391F, -2.83946F, 1.18737F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.70F, KeyframeAnimations.m_253186_(2.53600F, -5.03768F, -0.23561F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.85F, KeyframeAnimations.m_253186_(3.21800F, -5.04149F, -1.60027F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.00F, KeyframeAnimations.m_253186_(4.03200F, -2.73178F, -3.03488F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.20F, KeyframeAnimations.m_253186_(4.86637F, 3.73263F, -3.59541F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.35F, KeyframeAnimations.m_253186_(5.00000F, 8.12248F, -2.33325F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.50F, KeyframeAnimations.m_253186_(5.00000F, 9.97661F, -0.27339F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.60F, KeyframeAnimations.m_253186_(5.00000F, 9.54982F, 1.18665F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.70F, KeyframeAnimations.m_253186_(5.00000F, 7.83327F, 2.48644F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.90F, KeyframeAnimations.m_253186_(5.00000F, 1.60110F, 3.94840F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.10F, KeyframeAnimations.m_253186_(4.87997F, -5.33559F, 3.26896F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.20F, KeyframeAnimations.m_253186_(4.09259F, -6.64840F, 1.90981F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.40F, KeyframeAnimations.m_253186_(1.94170F, -3.85712F, -0.18040F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.75F, KeyframeAnimations.m_253186_(0.75000F, -0.24016F, -0.59226F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.00F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Follows the same 0 to 3.00 s shape as tail_3 but about 0.1 s later, with wider swings. Its
     * first component holds 5.0 from 1.45 to 2.00, against 1.35 to 1.90 on tail_3. Its second
     * component peaks at 12.49 at 1.65, against 9.98 at 1.50.
     */
    private static void addThunderCallTailTipRotation(AnimationDefinition.Builder builder) {
        // At 2.40 the first component is 1.94170, the same as tail_3 at that time. Changing one
        // without the other breaks that match.
        builder.m_232279_("tail_tip", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.30F, KeyframeAnimations.m_253186_(1.27799F, 0.76318F, 1.24099F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.55F, KeyframeAnimations.m_253186_(2.25000F, -3.54917F, 1.74558F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.80F, KeyframeAnimations.m_253186_(2.96296F, -7.40261F, -0.10663F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.95F, KeyframeAnimations.m_253186_(3.76230F, -7.81354F, -2.09443F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.10F, KeyframeAnimations.m_253186_(4.51763F, -4.66709F, -4.11387F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.25F, KeyframeAnimations.m_253186_(4.96496F, 1.58933F, -4.92409F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.45F, KeyframeAnimations.m_253186_(5.00000F, 9.53470F, -3.23332F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.55F, KeyframeAnimations.m_253186_(5.00000F, 11.81086F, -1.63724F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.65F, KeyframeAnimations.m_253186_(5.00000F, 12.49190F, 0.17994F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.80F, KeyframeAnimations.m_253186_(5.00000F, 10.38401F, 2.78345F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.00F, KeyframeAnimations.m_253186_(5.00000F, 2.98588F, 4.85526F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.15F, KeyframeAnimations.m_253186_(4.55830F, -3.51104F, 4.33655F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.25F, KeyframeAnimations.m_253186_(3.54047F, -5.58477F, 2.74674F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.40F, KeyframeAnimations.m_253186_(1.94170F, -4.58663F, 0.63581F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.60F, KeyframeAnimations.m_253186_(1.34400F, -3.08739F, -0.53030F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.80F, KeyframeAnimations.m_253186_(0.52800F, -0.54547F, -0.48081F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.00F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Both keyframes are zero, so this channel keeps root at a zero value for the full 2.0 s of
     * the death clip.
     */
    private static void addDeathRootRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("root", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Registered under the same "root" name as the rotation channel above, but with a different
     * target, so root gets both channels.
     */
    private static void addDeathRootPosition(AnimationDefinition.Builder builder) {
        // The first and third components always keep z = -0.75 * x. For example, the final (-2,
        // 1.5) is a horizontal move of 2.5 units along one fixed direction. Keep that ratio when
        // editing either value.
        builder.m_232279_("root", new AnimationChannel(AnimationChannel.Targets.f_232250_,
                new Keyframe(0.00000F, KeyframeAnimations.m_253126_(0.00000F, 0.08000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.04167F, KeyframeAnimations.m_253126_(0.00000F, 0.28847F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.08333F, KeyframeAnimations.m_253126_(0.00000F, 0.80026F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.16667F, KeyframeAnimations.m_253126_(0.00000F, 2.06192F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.20833F, KeyframeAnimations.m_253126_(0.00000F, 2.51703F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25000F, KeyframeAnimations.m_253126_(0.00000F, 2.69401F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.33333F, KeyframeAnimations.m_253126_(-0.01692F, 2.46520F, 0.01269F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.42500F, KeyframeAnimations.m_253126_(-0.21264F, 2.64327F, 0.15948F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45000F, KeyframeAnimations.m_253126_(-0.29425F, 2.55827F, 0.22068F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.47500F, KeyframeAnimations.m_253126_(-0.38521F, 2.29517F, 0.28891F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.50000F, KeyframeAnimations.m_253126_(-0.48084F, 1.78252F, 0.36063F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.51667F, KeyframeAnimations.m_253126_(-0.55062F, 1.25462F, 0.41296F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.54167F, KeyframeAnimations.m_253126_(-0.65527F, 0.20985F, 0.49145F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.55833F, KeyframeAnimations.m_253126_(-0.72768F, -0.67907F, 0.54576F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.58333F, KeyframeAnimations.m_253126_(-0.83634F, -2.24350F, 0.62725F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.60833F, KeyframeAnimations.m_253126_(-0.94400F, -4.03218F, 0.70799F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.64167F, KeyframeAnimations.m_253126_(-1.08356F, -6.64966F, 0.81266F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.66667F, KeyframeAnimations.m_253126_(-1.18520F, -8.72619F, 0.88890F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.69167F, KeyframeAnimations.m_253126_(-1.27583F, -10.66405F, 0.95687F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.70000F, KeyframeAnimations.m_253126_(-1.30602F, -10.79575F, 0.97951F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.79167F, KeyframeAnimations.m_253126_(-1.54983F, -10.29382F, 1.16237F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.94167F, KeyframeAnimations.m_253126_(-1.69694F, -10.07427F, 1.27270F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.04167F, KeyframeAnimations.m_253126_(-1.89322F, -8.28837F, 1.41992F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.08333F, KeyframeAnimations.m_253126_(-1.96015F, -7.66542F, 1.47011F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.12500F, KeyframeAnimations.m_253126_(-1.99690F, -7.21399F, 1.49768F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.16667F, KeyframeAnimations.m_253126_(-2.00000F, -7.03517F, 1.50000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.20833F, KeyframeAnimations.m_253126_(-2.00000F, -6.96436F, 1.50000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.25000F, KeyframeAnimations.m_253126_(-2.00000F, -7.02014F, 1.50000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.37500F, KeyframeAnimations.m_253126_(-2.00000F, -7.49740F, 1.50000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.41667F, KeyframeAnimations.m_253126_(-2.00000F, -7.57776F, 1.50000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.62500F, KeyframeAnimations.m_253126_(-2.00000F, -7.41334F, 1.50000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.00000F, KeyframeAnimations.m_253126_(-2.00000F, -7.49312F, 1.50000F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * The last keyframe is (-5, 0, 79), so the body ends far from its starting pose at 2.0 s
     * rather than returning to zero.
     */
    private static void addDeathBodyRotation(AnimationDefinition.Builder builder) {
        // Up to 0.25 the first two components mirror each other, and the third is three times the
        // second. At 0.08333 this gives (-0.77772, 0.77772, 2.33317), and at 0.25 it gives (-3, 3,
        // 9).
        builder.m_232279_("body", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.00000F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.08333F, KeyframeAnimations.m_253186_(-0.77772F, 0.77772F, 2.33317F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.20833F, KeyframeAnimations.m_253186_(-2.77774F, 2.77774F, 8.33323F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25000F, KeyframeAnimations.m_253186_(-3.00000F, 3.00000F, 9.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.33333F, KeyframeAnimations.m_253186_(-2.61454F, 2.57225F, 8.38490F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.37500F, KeyframeAnimations.m_253186_(-2.37785F, 2.17500F, 9.73011F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.41667F, KeyframeAnimations.m_253186_(-2.24136F, 1.77775F, 12.65834F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45833F, KeyframeAnimations.m_253186_(-2.27584F, 1.47224F, 17.11358F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.50000F, KeyframeAnimations.m_253186_(-2.55210F, 1.35000F, 23.04324F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.66667F, KeyframeAnimations.m_253186_(-3.91802F, 0.95502F, 49.68039F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.70833F, KeyframeAnimations.m_253186_(-4.13276F, 0.79222F, 55.15720F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75000F, KeyframeAnimations.m_253186_(-4.28362F, 0.63223F, 59.58864F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.79167F, KeyframeAnimations.m_253186_(-4.36390F, 0.48933F, 62.68622F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.83333F, KeyframeAnimations.m_253186_(-4.36698F, 0.37779F, 64.16270F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.87500F, KeyframeAnimations.m_253186_(-4.33281F, 0.31179F, 64.46739F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.91667F, KeyframeAnimations.m_253186_(-4.43405F, 0.29980F, 66.22063F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.04167F, KeyframeAnimations.m_253186_(-5.01941F, 0.28635F, 75.64142F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.12500F, KeyframeAnimations.m_253186_(-5.25973F, 0.26748F, 80.58637F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.20833F, KeyframeAnimations.m_253186_(-5.24250F, 0.24250F, 81.72686F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.41667F, KeyframeAnimations.m_253186_(-5.16362F, 0.16362F, 78.89280F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.62500F, KeyframeAnimations.m_253186_(-5.08083F, 0.08083F, 79.45486F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.00000F, KeyframeAnimations.m_253186_(-5.00000F, 0.00000F, 79.00000F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Reaches -3 at 0.25, at the same time as the body's first component reaches -3. It then
     * springs back to -1.79 and settles at -2 by 2.0.
     */
    private static void addDeathChestRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("chest", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.00000F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25000F, KeyframeAnimations.m_253186_(-3.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45833F, KeyframeAnimations.m_253186_(-1.79368F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.00000F, KeyframeAnimations.m_253186_(-2.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * The second component is always zero, and the third stays at 3/7 of the first. For example,
     * -7 * 3/7 = -3 at 2.0, and -5.11195 * 3/7 ≈ -2.19083 at 0.75.
     */
    private static void addDeathNeckRotation(AnimationDefinition.Builder builder) {
        // The neck barely moves before 0.375 and does most of its travel between 0.375 and 1.08.
        // That puts its movement after the body's early jolt.
        builder.m_232279_("neck", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.00000F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.37500F, KeyframeAnimations.m_253186_(-0.28400F, 0.00000F, -0.12171F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75000F, KeyframeAnimations.m_253186_(-5.11195F, 0.00000F, -2.19083F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.08333F, KeyframeAnimations.m_253186_(-6.86051F, 0.00000F, -2.94022F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.00000F, KeyframeAnimations.m_253186_(-7.00000F, 0.00000F, -3.00000F), AnimationChannel.Interpolations.f_232229_)));
    }

}
