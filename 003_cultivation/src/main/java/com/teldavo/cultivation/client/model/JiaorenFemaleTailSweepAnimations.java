/*
 * Builds one fixed keyframe animation, the tail sweep, and exposes it as the constant TAIL_SWEEP.
 * When the class is initialized, createTailSweep creates a builder with length 1.9 and calls one
 * private helper per part name, from "body" through "tail_4". Each helper adds a single channel
 * whose keyframes run in ascending time from 0.0 to 1.9. Every channel uses the target f_232251_,
 * builds each value with KeyframeAnimations.m_253186_ from three floats, and uses interpolation
 * f_232229_ on every keyframe. In every channel the triple at 1.9 equals the triple at 0.0. The _l
 * and _r channels for ears, arms, forearms, hands, mantles and sashes differ only in the sign of
 * their second and third components.
 */
package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/** 女性蛟人 tail_sweep 动画 */
public final class JiaorenFemaleTailSweepAnimations {

    /**
     * Built once, during class initialization, by calling createTailSweep, and every reader then
     * gets that same AnimationDefinition instance. The initializer reads no other static field, so
     * the position of this field in the class does not affect it. Each helper below runs exactly
     * once per class load. Nothing here takes parameters, so changing the animation means editing
     * the keyframe numbers in the helpers.
     */
    public static final AnimationDefinition TAIL_SWEEP = createTailSweep();

    /**
     * Private and empty, so no other class can create an instance. The class is final and all its
     * other members are static, and TAIL_SWEEP is the only one that code outside the class can
     * reach.
     */
    private JiaorenFemaleTailSweepAnimations() {}

    /**
     * Assembles the whole animation. It creates one builder with length 1.9, passes it to the
     * twenty-three add helpers in a fixed sequence, and turns it into the AnimationDefinition
     * through m_232282_. Each helper only adds to the builder it is given and returns nothing, so
     * the builder carries all the state between the calls. Every present channel starts at 0.0,
     * ends at 1.9 and finishes on the same triple it starts with.
     */
    private static AnimationDefinition createTailSweep() {
        // The 1.9f length equals the time of the final keyframe in every channel below; body,
        // chest and tail_4, for example, all end with a keyframe at 1.9f. Keyframe times elsewhere
        // step by 0.1 or by thirds of it (0.033333, 0.066667), so 1.9 is 19 steps of 0.1. If the
        // length changes without moving those last keyframes, the two no longer agree.
        AnimationDefinition.Builder builder = AnimationDefinition.Builder.m_232275_(1.9f);

        // The torso group comes first: body, chest, head. In the first half of the clip the body's
        // second component climbs to about 20, while chest and head go negative (about -8 and
        // -12). In the next swing body falls to about -25, while chest and head turn positive
        // (about 9 and 13). So chest and head run against the body in both swings.
        addTailSweepBodyRotation(builder);
        // Chest's second component crosses zero between its 0.7 and 0.8 keyframes (-2.60352 to
        // 3.60352). That is roughly 0.1 after body crosses zero between 0.633333 and 0.7 (3.599339
        // to -7.51411).
        addTailSweepChestRotation(builder);
        // Head reaches its first extreme near 0.433333 (-11.994237), the same time body peaks
        // (19.991804) and earlier than chest's -8.0 at 0.5.
        addTailSweepHeadRotation(builder);
        // Four hair channels follow: hair_1, hair_2, hair_front_l and hair_front_r. All four are
        // keyed every 0.1 from 0.0 to 1.9 and share one second-component track, for example
        // -0.288818 at 0.6 and 0.288818 at 1.3. They differ only in their first and third
        // components.
        addTailSweepHair1Rotation(builder);
        // hair_2 rests at a first component of 1.4, against hair_1's 0.8. It swings wider, from
        // -0.882861 at 0.8 to 2.037392 at 1.5.
        addTailSweepHair2Rotation(builder);
        // hair_front_l and hair_front_r are not sign-flipped copies of each other. At 0.7 their
        // first components are -0.532906 and -0.565533, and their second components are equal.
        addTailSweepHairFrontLRotation(builder);
        // hair_front_r's first component bottoms at 0.8 (-0.590299), one key later than
        // hair_front_l's low at 0.7 (-0.532906).
        addTailSweepHairFrontRRotation(builder);
        // ear_l is added ahead of the other left-side channels. Its sign-flipped partner ear_r is
        // added only after mantle_l.
        addTailSweepEarLRotation(builder);
        // The left arm chain starts here: arm_l, forearm_l and hand_l. Each moves from a start
        // pose to a held pose by 0.4, holds it through 1.3, and returns to the start pose by 1.9.
        // The return takes 0.6, longer than the 0.4 taken going out.
        addTailSweepArmLRotation(builder);
        // forearm_l carries the largest change in the chain. Its third component moves from
        // -76.95397 to -99.76926, a difference of 22.81529.
        addTailSweepForearmLRotation(builder);
        // hand_l finishes the chain, keyed on the same start, hold and return timing as arm_l and
        // forearm_l.
        addTailSweepHandLRotation(builder);
        // mantle_l closes the left side. Unlike the arm chain it has no hold and swings on both
        // sides of zero.
        addTailSweepMantleLRotation(builder);
        // The right-side channels come in the same order as the left ones (ear, arm, forearm,
        // hand, mantle), and each uses exactly the same keyframe times as its left partner.
        addTailSweepEarRRotation(builder);
        addTailSweepArmRRotation(builder);
        addTailSweepForearmRRotation(builder);
        addTailSweepHandRRotation(builder);
        addTailSweepMantleRRotation(builder);
        // sash_l and sash_r form another pair that differs only in the sign of the second and
        // third components. Both are keyed every 0.1 and are added after both arm chains.
        addTailSweepSashLRotation(builder);
        addTailSweepSashRRotation(builder);
        // The tail chain comes last, tail_1 to tail_4 in order. Each segment's swing is larger and
        // later than the one before. Second-component peaks are about 16, 20, 24 and 28 at 0.4,
        // 0.466667, 0.5 and 0.566667. The lows that follow are about -25, -30, -35 and -40 at
        // 0.866667, 0.9, 0.966667 and 1.033333.
        addTailSweepTail1Rotation(builder);
        // In every tail segment the early offset from rest tops out near (3, peak, -2). The first-
        // and third-component ratios therefore shrink as the peak grows. For tail_1 they are 3/16
        // and -2/16; for tail_2 they are 3/20 = 0.15 and -2/20 = -0.1.
        addTailSweepTail2Rotation(builder);
        // After its last high, every tail segment follows the same rule: the third component is
        // 0.0 and the first is rest + 0.4 × second. When the second component reaches 0 at 1.9,
        // this returns each segment exactly to its rest triple.
        addTailSweepTail3Rotation(builder);
        // The late second-component value 3.464894 appears at 1.6 in tail_2, at 1.633333 in tail_3
        // and at 1.666667 in tail_4, one third-step later per segment. In the middle swing the
        // third component of each segment peaks just under 3.0 (2.998944, 2.999933, 2.99993,
        // 2.998601).
        addTailSweepTail4Rotation(builder);

        // m_232282_ is reached only after all twenty-three helpers have run, and only once per
        // class load through TAIL_SWEEP's initializer. The AnimationDefinition it returns is the
        // value TAIL_SWEEP holds.
        return builder.m_232282_();
    }

    /**
     * Adds the "body" channel. Its second component rises from 0 to 19.991804 at 0.433333 and
     * crosses zero between 0.633333 and 0.7. It then falls to -24.989456 at 0.933333, recovers to
     * about -8 from 1.233333 to 1.3, and eases to 0 at 1.9. The first component climbs to 4.998796
     * at 0.9 and dips to about -2 near 1.3, so body is never still between 0.0 and 1.9.
     */
    private static void addTailSweepBodyRotation(AnimationDefinition.Builder builder) {
        // Through 0.4 the three components keep fixed ratios: first = 0.15 × second and third =
        // -0.25 × second. At 0.2, for example, 9.108492 gives 1.366274 and -2.277123. From 1.3
        // onward the triple has the form (-a, -4a, a). At 1.6, a = 0.856337 gives (-0.856337,
        // -3.425349, 0.856337). The keys are unevenly spaced: 0.633333 jumps straight to 0.7, and
        // 1.5 to 1.6.
        builder.m_232279_(
                "body",
                new AnimationChannel(
                        AnimationChannel.Targets.f_232251_,
                        new Keyframe[] {
                                new Keyframe(
                                        0.0f,
                                        KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.033333f,
                                        KeyframeAnimations.m_253186_(0.013268f, 0.088457f, -0.022114f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.066667f,
                                        KeyframeAnimations.m_253186_(0.093225f, 0.621501f, -0.155375f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.1f,
                                        KeyframeAnimations.m_253186_(0.274081f, 1.827208f, -0.456802f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.133333f,
                                        KeyframeAnimations.m_253186_(0.560802f, 3.738677f, -0.934669f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.166667f,
                                        KeyframeAnimations.m_253186_(0.935907f, 6.239379f, -1.559845f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.2f,
                                        KeyframeAnimations.m_253186_(1.366274f, 9.108492f, -2.277123f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.233333f,
                                        KeyframeAnimations.m_253186_(1.809938f, 12.06625f, -3.016563f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.266667f,
                                        KeyframeAnimations.m_253186_(2.222893f, 14.819285f, -3.704821f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.3f,
                                        KeyframeAnimations.m_253186_(2.565895f, 17.105968f, -4.276492f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.333333f,
                                        KeyframeAnimations.m_253186_(2.811263f, 18.741753f, -4.685438f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.366667f,
                                        KeyframeAnimations.m_253186_(2.949678f, 19.664518f, -4.91613f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.4f,
                                        KeyframeAnimations.m_253186_(2.996988f, 19.979918f, -4.994979f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.433333f,
                                        KeyframeAnimations.m_253186_(3.000364f, 19.991804f, -4.997814f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.466667f,
                                        KeyframeAnimations.m_253186_(3.014069f, 19.683441f, -4.915585f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.5f,
                                        KeyframeAnimations.m_253186_(3.063517f, 18.570856f, -4.618895f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.533333f,
                                        KeyframeAnimations.m_253186_(3.160902f, 16.3797f, -4.034587f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.566667f,
                                        KeyframeAnimations.m_253186_(3.308746f, 13.053226f, -3.147527f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.6f,
                                        KeyframeAnimations.m_253186_(3.501795f, 8.709621f, -1.989232f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.633333f,
                                        KeyframeAnimations.m_253186_(3.728918f, 3.599339f, -0.62649f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.7f,
                                        KeyframeAnimations.m_253186_(4.222849f, -7.51411f, 2.337096f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.733333f,
                                        KeyframeAnimations.m_253186_(4.455068f, -12.739037f, 3.73041f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.766667f,
                                        KeyframeAnimations.m_253186_(4.655978f, -17.259495f, 4.935865f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.8f,
                                        KeyframeAnimations.m_253186_(4.813498f, -20.803698f, 5.880986f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.833333f,
                                        KeyframeAnimations.m_253186_(4.921048f, -23.22359f, 6.526291f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.866667f,
                                        KeyframeAnimations.m_253186_(4.979445f, -24.53752f, 6.876672f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.9f,
                                        KeyframeAnimations.m_253186_(4.998796f, -24.9729f, 6.992773f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.933333f,
                                        KeyframeAnimations.m_253186_(4.995658f, -24.989456f, 6.996899f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.966667f,
                                        KeyframeAnimations.m_253186_(4.841657f, -24.615452f, 6.886898f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.0f,
                                        KeyframeAnimations.m_253186_(4.330187f, -23.373312f, 6.521562f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.033333f,
                                        KeyframeAnimations.m_253186_(3.42455f, -21.173908f, 5.874679f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.066667f,
                                        KeyframeAnimations.m_253186_(2.223188f, -18.256313f, 5.016563f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.1f,
                                        KeyframeAnimations.m_253186_(0.906688f, -15.059099f, 4.076206f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.133333f,
                                        KeyframeAnimations.m_253186_(-0.315211f, -12.09163f, 3.203421f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.166667f,
                                        KeyframeAnimations.m_253186_(-1.256622f, -9.805347f, 2.530984f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.2f,
                                        KeyframeAnimations.m_253186_(-1.808501f, -8.465068f, 2.136785f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.233333f,
                                        KeyframeAnimations.m_253186_(-1.991652f, -8.020275f, 2.005963f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.3f,
                                        KeyframeAnimations.m_253186_(-1.991915f, -7.967659f, 1.991915f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.333333f,
                                        KeyframeAnimations.m_253186_(-1.965544f, -7.862177f, 1.965544f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.366667f,
                                        KeyframeAnimations.m_253186_(-1.913254f, -7.653017f, 1.913254f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.4f,
                                        KeyframeAnimations.m_253186_(-1.831438f, -7.325751f, 1.831438f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.433333f,
                                        KeyframeAnimations.m_253186_(-1.71968f, -6.878719f, 1.71968f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.5f,
                                        KeyframeAnimations.m_253186_(-1.417576f, -5.670304f, 1.417576f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.6f,
                                        KeyframeAnimations.m_253186_(-0.856337f, -3.425349f, 0.856337f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.666667f,
                                        KeyframeAnimations.m_253186_(-0.498532f, -1.994128f, 0.498532f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.7f,
                                        KeyframeAnimations.m_253186_(-0.34681f, -1.387239f, 0.34681f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.733333f,
                                        KeyframeAnimations.m_253186_(-0.220783f, -0.883133f, 0.220783f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.766667f,
                                        KeyframeAnimations.m_253186_(-0.123868f, -0.495474f, 0.123868f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.8f,
                                        KeyframeAnimations.m_253186_(-0.057055f, -0.228219f, 0.057055f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.833333f,
                                        KeyframeAnimations.m_253186_(-0.018395f, -0.073579f, 0.018395f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.9f,
                                        KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_)
                        }
                )
        );
    }

    /**
     * Adds the "chest" channel, which moves only its second component; the first and third are 0.0
     * at every keyframe. The value goes 0 → -8.0 at 0.5 → 9.0 at 1.0 → 0 at 1.9. There are no
     * keyframes strictly between 0.2 and 0.3 or between 0.7 and 0.8, so interpolation f_232229_
     * alone covers those spans.
     */
    private static void addTailSweepChestRotation(AnimationDefinition.Builder builder) {
        // Each leg of the curve is point-symmetric about its midpoint, which gives a quick check
        // after an edit. The 0.2 and 0.3 keys hold -2.53952 and -5.46048, summing to -8. The 0.7
        // and 0.8 keys hold -2.60352 and 3.60352, summing to 1 = -8 + 9. The 1.4 and 1.5 keys hold
        // 5.429813 and 3.570187, summing to 9.
        builder.m_232279_(
                "chest",
                new AnimationChannel(
                        AnimationChannel.Targets.f_232251_,
                        new Keyframe[] {
                                new Keyframe(
                                        0.0f,
                                        KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.033333f,
                                        KeyframeAnimations.m_253186_(0.0f, -0.021397f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.066667f,
                                        KeyframeAnimations.m_253186_(0.0f, -0.153726f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.1f,
                                        KeyframeAnimations.m_253186_(0.0f, -0.46336f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.133333f,
                                        KeyframeAnimations.m_253186_(0.0f, -0.974949f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.166667f,
                                        KeyframeAnimations.m_253186_(0.0f, -1.679012f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.2f,
                                        KeyframeAnimations.m_253186_(0.0f, -2.53952f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.3f,
                                        KeyframeAnimations.m_253186_(0.0f, -5.46048f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.333333f,
                                        KeyframeAnimations.m_253186_(0.0f, -6.320988f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.366667f,
                                        KeyframeAnimations.m_253186_(0.0f, -7.025051f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.4f,
                                        KeyframeAnimations.m_253186_(0.0f, -7.53664f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.433333f,
                                        KeyframeAnimations.m_253186_(0.0f, -7.846274f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.466667f,
                                        KeyframeAnimations.m_253186_(0.0f, -7.978603f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.5f,
                                        KeyframeAnimations.m_253186_(0.0f, -8.0f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.533333f,
                                        KeyframeAnimations.m_253186_(0.0f, -7.954532f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.566667f,
                                        KeyframeAnimations.m_253186_(0.0f, -7.673331f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.6f,
                                        KeyframeAnimations.m_253186_(0.0f, -7.01536f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.633333f,
                                        KeyframeAnimations.m_253186_(0.0f, -5.928233f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.666667f,
                                        KeyframeAnimations.m_253186_(0.0f, -4.432099f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.7f,
                                        KeyframeAnimations.m_253186_(0.0f, -2.60352f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.8f,
                                        KeyframeAnimations.m_253186_(0.0f, 3.60352f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.833333f,
                                        KeyframeAnimations.m_253186_(0.0f, 5.432099f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.866667f,
                                        KeyframeAnimations.m_253186_(0.0f, 6.928233f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.9f,
                                        KeyframeAnimations.m_253186_(0.0f, 8.01536f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.933333f,
                                        KeyframeAnimations.m_253186_(0.0f, 8.673331f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.966667f,
                                        KeyframeAnimations.m_253186_(0.0f, 8.954532f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.0f,
                                        KeyframeAnimations.m_253186_(0.0f, 9.0f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.1f,
                                        KeyframeAnimations.m_253186_(0.0f, 8.896205f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.166667f,
                                        KeyframeAnimations.m_253186_(0.0f, 8.575447f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.2f,
                                        KeyframeAnimations.m_253186_(0.0f, 8.3123f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.233333f,
                                        KeyframeAnimations.m_253186_(0.0f, 7.978308f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.3f,
                                        KeyframeAnimations.m_253186_(0.0f, 7.111111f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.4f,
                                        KeyframeAnimations.m_253186_(0.0f, 5.429813f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.5f,
                                        KeyframeAnimations.m_253186_(0.0f, 3.570187f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.6f,
                                        KeyframeAnimations.m_253186_(0.0f, 1.888889f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.666667f,
                                        KeyframeAnimations.m_253186_(0.0f, 1.021692f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.7f,
                                        KeyframeAnimations.m_253186_(0.0f, 0.6877f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.733333f,
                                        KeyframeAnimations.m_253186_(0.0f, 0.424553f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.8f,
                                        KeyframeAnimations.m_253186_(0.0f, 0.103795f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.9f,
                                        KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_)
                        }
                )
        );
    }

    /**
     * Adds the "head" channel. Like chest, it moves only the second component, but with larger
     * swings. It goes down to about -12 between 0.433333 and 0.466667, up to 12.991198 at
     * 0.933333, and back to 0 at 1.9. Its first and third components stay 0.0 throughout.
     */
    private static void addTailSweepHeadRotation(AnimationDefinition.Builder builder) {
        // The middle swing is symmetric about the value 0.5, which is reached at 0.7. The 0.5 and
        // 0.9 keys hold -11.786 and 12.786, and the 0.6 and 0.8 keys hold -7.923 and 8.923; each
        // pair sums to 1.0. The descent after 1.0 uses wider gaps (1.3, 1.4, 1.5) before the keys
        // tighten again near the end.
        builder.m_232279_(
                "head",
                new AnimationChannel(
                        AnimationChannel.Targets.f_232251_,
                        new Keyframe[] {
                                new Keyframe(
                                        0.0f,
                                        KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.033333f,
                                        KeyframeAnimations.m_253186_(0.0f, -0.043514f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.066667f,
                                        KeyframeAnimations.m_253186_(0.0f, -0.308615f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.1f,
                                        KeyframeAnimations.m_253186_(0.0f, -0.916933f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.133333f,
                                        KeyframeAnimations.m_253186_(0.0f, -1.898576f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.166667f,
                                        KeyframeAnimations.m_253186_(0.0f, -3.211394f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.2f,
                                        KeyframeAnimations.m_253186_(0.0f, -4.76025f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.266667f,
                                        KeyframeAnimations.m_253186_(0.0f, -8.036193f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.3f,
                                        KeyframeAnimations.m_253186_(0.0f, -9.481481f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.333333f,
                                        KeyframeAnimations.m_253186_(0.0f, -10.637744f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.366667f,
                                        KeyframeAnimations.m_253186_(0.0f, -11.433929f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.4f,
                                        KeyframeAnimations.m_253186_(0.0f, -11.861606f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.433333f,
                                        KeyframeAnimations.m_253186_(0.0f, -11.994237f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.466667f,
                                        KeyframeAnimations.m_253186_(0.0f, -11.991198f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.5f,
                                        KeyframeAnimations.m_253186_(0.0f, -11.786f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.533333f,
                                        KeyframeAnimations.m_253186_(0.0f, -11.112654f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.566667f,
                                        KeyframeAnimations.m_253186_(0.0f, -9.831901f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.6f,
                                        KeyframeAnimations.m_253186_(0.0f, -7.923f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.633333f,
                                        KeyframeAnimations.m_253186_(0.0f, -5.460025f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.666667f,
                                        KeyframeAnimations.m_253186_(0.0f, -2.58816f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.7f,
                                        KeyframeAnimations.m_253186_(0.0f, 0.5f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.733333f,
                                        KeyframeAnimations.m_253186_(0.0f, 3.58816f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.766667f,
                                        KeyframeAnimations.m_253186_(0.0f, 6.460025f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.8f,
                                        KeyframeAnimations.m_253186_(0.0f, 8.923f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.833333f,
                                        KeyframeAnimations.m_253186_(0.0f, 10.831901f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.866667f,
                                        KeyframeAnimations.m_253186_(0.0f, 12.112654f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.9f,
                                        KeyframeAnimations.m_253186_(0.0f, 12.786f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.933333f,
                                        KeyframeAnimations.m_253186_(0.0f, 12.991198f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.0f,
                                        KeyframeAnimations.m_253186_(0.0f, 12.982512f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.066667f,
                                        KeyframeAnimations.m_253186_(0.0f, 12.801399f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.1f,
                                        KeyframeAnimations.m_253186_(0.0f, 12.60181f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.166667f,
                                        KeyframeAnimations.m_253186_(0.0f, 11.937243f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.2f,
                                        KeyframeAnimations.m_253186_(0.0f, 11.4676f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.233333f,
                                        KeyframeAnimations.m_253186_(0.0f, 10.910033f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.3f,
                                        KeyframeAnimations.m_253186_(0.0f, 9.562241f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.4f,
                                        KeyframeAnimations.m_253186_(0.0f, 7.140264f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.5f,
                                        KeyframeAnimations.m_253186_(0.0f, 4.607402f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.566667f,
                                        KeyframeAnimations.m_253186_(0.0f, 3.074928f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.6f,
                                        KeyframeAnimations.m_253186_(0.0f, 2.399633f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.666667f,
                                        KeyframeAnimations.m_253186_(0.0f, 1.286272f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.7f,
                                        KeyframeAnimations.m_253186_(0.0f, 0.862208f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.733333f,
                                        KeyframeAnimations.m_253186_(0.0f, 0.530205f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.8f,
                                        KeyframeAnimations.m_253186_(0.0f, 0.128693f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.9f,
                                        KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_)
                        }
                )
        );
    }

    /**
     * Adds "hair_1", which rests at (0.8, 0, 0) rather than at zero, so the keyframes at 0.0 and
     * 1.9 both hold 0.8 in the first component. The first component dips to -0.384974 at 0.7 and
     * rises to 1.428593 at 1.4 before settling back to 0.8.
     */
    private static void addTailSweepHair1Rotation(AnimationDefinition.Builder builder) {
        // The third component follows the first as z = -0.21875 × (x - 0.8). At 0.7, x - 0.8 =
        // -1.184974 gives 0.259213; at 1.4, 0.628593 gives -0.137505. The shared second-component
        // track is antisymmetric in time, y(t) = -y(1.9 - t): it is -0.003958 at 0.1 and 0.003958
        // at 1.8.
        builder.m_232279_(
                "hair_1",
                new AnimationChannel(
                        AnimationChannel.Targets.f_232251_,
                        new Keyframe[] {
                                new Keyframe(
                                        0.0f,
                                        KeyframeAnimations.m_253186_(0.8f, 0.0f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.1f,
                                        KeyframeAnimations.m_253186_(0.808487f, -0.003958f, -0.001857f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.2f,
                                        KeyframeAnimations.m_253186_(0.783124f, -0.02914f, 0.003692f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.3f,
                                        KeyframeAnimations.m_253186_(0.660446f, -0.085338f, 0.030528f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.4f,
                                        KeyframeAnimations.m_253186_(0.420743f, -0.164571f, 0.082962f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.5f,
                                        KeyframeAnimations.m_253186_(0.104119f, -0.242748f, 0.152224f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.6f,
                                        KeyframeAnimations.m_253186_(-0.199815f, -0.288818f, 0.21871f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.7f,
                                        KeyframeAnimations.m_253186_(-0.384974f, -0.277654f, 0.259213f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.8f,
                                        KeyframeAnimations.m_253186_(-0.37114f, -0.201269f, 0.256187f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.9f,
                                        KeyframeAnimations.m_253186_(-0.138026f, -0.073562f, 0.205193f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.0f,
                                        KeyframeAnimations.m_253186_(0.263343f, 0.073562f, 0.117394f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.1f,
                                        KeyframeAnimations.m_253186_(0.727017f, 0.201269f, 0.015965f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.2f,
                                        KeyframeAnimations.m_253186_(1.129948f, 0.277654f, -0.072176f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.3f,
                                        KeyframeAnimations.m_253186_(1.376021f, 0.288818f, -0.126005f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.4f,
                                        KeyframeAnimations.m_253186_(1.428593f, 0.242748f, -0.137505f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.5f,
                                        KeyframeAnimations.m_253186_(1.318668f, 0.164571f, -0.113459f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.6f,
                                        KeyframeAnimations.m_253186_(1.126063f, 0.085338f, -0.071326f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.7f,
                                        KeyframeAnimations.m_253186_(0.942118f, 0.02914f, -0.031088f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.8f,
                                        KeyframeAnimations.m_253186_(0.830085f, 0.003958f, -0.006581f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.9f,
                                        KeyframeAnimations.m_253186_(0.8f, 0.0f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_)
                        }
                )
        );
    }

    /**
     * Adds "hair_2", which rests at (1.4, 0, 0) and uses the same 0.1 keys and second-component
     * track as hair_1. Its first component reaches -0.882861 at 0.8 and 2.037392 at 1.5, each one
     * key later than hair_1's extremes at 0.7 and 1.4.
     */
    private static void addTailSweepHair2Rotation(AnimationDefinition.Builder builder) {
        // The third component tracks the first component's offset from 1.4 at a ratio of about
        // -0.1296. At 1.5 the offset 2.037392 - 1.4 = 0.637392 gives -0.082625; at 0.8 the offset
        // -2.282861 gives 0.295926.
        builder.m_232279_(
                "hair_2",
                new AnimationChannel(
                        AnimationChannel.Targets.f_232251_,
                        new Keyframe[] {
                                new Keyframe(
                                        0.0f,
                                        KeyframeAnimations.m_253186_(1.4f, 0.0f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.1f,
                                        KeyframeAnimations.m_253186_(1.443374f, -0.003958f, -0.005623f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.2f,
                                        KeyframeAnimations.m_253186_(1.497073f, -0.02914f, -0.012584f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.3f,
                                        KeyframeAnimations.m_253186_(1.431864f, -0.085338f, -0.00413f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.4f,
                                        KeyframeAnimations.m_253186_(1.153026f, -0.164571f, 0.032015f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.5f,
                                        KeyframeAnimations.m_253186_(0.653544f, -0.242748f, 0.096763f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.6f,
                                        KeyframeAnimations.m_253186_(0.030566f, -0.288818f, 0.177519f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.7f,
                                        KeyframeAnimations.m_253186_(-0.543267f, -0.277654f, 0.251905f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.8f,
                                        KeyframeAnimations.m_253186_(-0.882861f, -0.201269f, 0.295926f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.9f,
                                        KeyframeAnimations.m_253186_(-0.862566f, -0.073562f, 0.293296f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.0f,
                                        KeyframeAnimations.m_253186_(-0.467258f, 0.073562f, 0.242052f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.1f,
                                        KeyframeAnimations.m_253186_(0.198714f, 0.201269f, 0.155722f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.2f,
                                        KeyframeAnimations.m_253186_(0.948779f, 0.277654f, 0.058492f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.3f,
                                        KeyframeAnimations.m_253186_(1.582606f, 0.288818f, -0.023671f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.4f,
                                        KeyframeAnimations.m_253186_(1.958018f, 0.242748f, -0.072336f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.5f,
                                        KeyframeAnimations.m_253186_(2.037392f, 0.164571f, -0.082625f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.6f,
                                        KeyframeAnimations.m_253186_(1.89045f, 0.085338f, -0.063577f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.7f,
                                        KeyframeAnimations.m_253186_(1.653666f, 0.02914f, -0.032883f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.8f,
                                        KeyframeAnimations.m_253186_(1.464646f, 0.003958f, -0.00838f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.9f,
                                        KeyframeAnimations.m_253186_(1.4f, 0.0f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_)
                        }
                )
        );
    }

    /**
     * Adds "hair_front_l", which rests at zero. Its first component dips to -0.532906 at 0.7,
     * comes back up through zero between 1.0 and 1.1, and peaks at 0.325027 at 1.3.
     */
    private static void addTailSweepHairFrontLRotation(AnimationDefinition.Builder builder) {
        // The third component stays at about -0.4667 times the first: -0.532906 at 0.7 gives
        // 0.248689, and 0.325027 at 1.3 gives -0.151679. hair_front_r keeps the same ratio, so the
        // two front channels differ only in their first-component curves.
        builder.m_232279_(
                "hair_front_l",
                new AnimationChannel(
                        AnimationChannel.Targets.f_232251_,
                        new Keyframe[] {
                                new Keyframe(
                                        0.0f,
                                        KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.1f,
                                        KeyframeAnimations.m_253186_(0.001266f, -0.003958f, -0.000591f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.2f,
                                        KeyframeAnimations.m_253186_(-0.018391f, -0.02914f, 0.008582f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.3f,
                                        KeyframeAnimations.m_253186_(-0.085335f, -0.085338f, 0.039823f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.4f,
                                        KeyframeAnimations.m_253186_(-0.203026f, -0.164571f, 0.094746f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.5f,
                                        KeyframeAnimations.m_253186_(-0.347129f, -0.242748f, 0.161993f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.6f,
                                        KeyframeAnimations.m_253186_(-0.47303f, -0.288818f, 0.220747f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.7f,
                                        KeyframeAnimations.m_253186_(-0.532906f, -0.277654f, 0.248689f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.8f,
                                        KeyframeAnimations.m_253186_(-0.495317f, -0.201269f, 0.231148f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.9f,
                                        KeyframeAnimations.m_253186_(-0.359138f, -0.073562f, 0.167598f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.0f,
                                        KeyframeAnimations.m_253186_(-0.155871f, 0.073562f, 0.07274f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.1f,
                                        KeyframeAnimations.m_253186_(0.060827f, 0.201269f, -0.028386f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.2f,
                                        KeyframeAnimations.m_253186_(0.234302f, 0.277654f, -0.109341f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.3f,
                                        KeyframeAnimations.m_253186_(0.325027f, 0.288818f, -0.151679f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.4f,
                                        KeyframeAnimations.m_253186_(0.32363f, 0.242748f, -0.151027f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.5f,
                                        KeyframeAnimations.m_253186_(0.251713f, 0.164571f, -0.117466f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.6f,
                                        KeyframeAnimations.m_253186_(0.15047f, 0.085338f, -0.070219f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.7f,
                                        KeyframeAnimations.m_253186_(0.062129f, 0.02914f, -0.028994f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.8f,
                                        KeyframeAnimations.m_253186_(0.012204f, 0.003958f, -0.005695f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.9f,
                                        KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_)
                        }
                )
        );
    }

    /**
     * Adds "hair_front_r", which rests at zero. Its first component runs later and deeper than the
     * left one, reaching -0.590299 at 0.8 and 0.259059 at 1.4.
     */
    private static void addTailSweepHairFrontRRotation(AnimationDefinition.Builder builder) {
        // The first component is slightly positive at 0.1 and 0.2 (0.006601 and 0.002747) and
        // turns negative at 0.3. The third component is about -0.4667 times the first; for
        // example, -0.590299 gives 0.275473.
        builder.m_232279_(
                "hair_front_r",
                new AnimationChannel(
                        AnimationChannel.Targets.f_232251_,
                        new Keyframe[] {
                                new Keyframe(
                                        0.0f,
                                        KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.1f,
                                        KeyframeAnimations.m_253186_(0.006601f, -0.003958f, -0.00308f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.2f,
                                        KeyframeAnimations.m_253186_(0.002747f, -0.02914f, -0.001282f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.3f,
                                        KeyframeAnimations.m_253186_(-0.044028f, -0.085338f, 0.020547f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.4f,
                                        KeyframeAnimations.m_253186_(-0.148535f, -0.164571f, 0.069316f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.5f,
                                        KeyframeAnimations.m_253186_(-0.297934f, -0.242748f, 0.139036f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.6f,
                                        KeyframeAnimations.m_253186_(-0.453772f, -0.288818f, 0.21176f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.7f,
                                        KeyframeAnimations.m_253186_(-0.565533f, -0.277654f, 0.263915f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.8f,
                                        KeyframeAnimations.m_253186_(-0.590299f, -0.201269f, 0.275473f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.9f,
                                        KeyframeAnimations.m_253186_(-0.510387f, -0.073562f, 0.238181f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.0f,
                                        KeyframeAnimations.m_253186_(-0.341596f, 0.073562f, 0.159411f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.1f,
                                        KeyframeAnimations.m_253186_(-0.128481f, 0.201269f, 0.059958f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.2f,
                                        KeyframeAnimations.m_253186_(0.071551f, 0.277654f, -0.03339f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.3f,
                                        KeyframeAnimations.m_253186_(0.208929f, 0.288818f, -0.0975f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.4f,
                                        KeyframeAnimations.m_253186_(0.259059f, 0.242748f, -0.120894f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.5f,
                                        KeyframeAnimations.m_253186_(0.229078f, 0.164571f, -0.106903f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.6f,
                                        KeyframeAnimations.m_253186_(0.151782f, 0.085338f, -0.070831f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.7f,
                                        KeyframeAnimations.m_253186_(0.06961f, 0.02914f, -0.032485f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.8f,
                                        KeyframeAnimations.m_253186_(0.015684f, 0.003958f, -0.007319f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.9f,
                                        KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_)
                        }
                )
        );
    }

    /**
     * Adds "ear_l", keyed every 0.1. The first component is 0.0 at every keyframe, and the other
     * two stay within about ±0.52.
     */
    private static void addTailSweepEarLRotation(AnimationDefinition.Builder builder) {
        // The third component is antisymmetric about the middle of the clip, z(t) = -z(1.9 - t).
        // It is -0.519872 at 0.6 and 0.519872 at 1.3, and -0.132412 at 0.9 and 0.132412 at 1.0.
        // The second component is not antisymmetric: it peaks at 0.512686 at 0.7 but only reaches
        // -0.284744 at 1.4.
        builder.m_232279_(
                "ear_l",
                new AnimationChannel(
                        AnimationChannel.Targets.f_232251_,
                        new Keyframe[] {
                                new Keyframe(
                                        0.0f,
                                        KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.1f,
                                        KeyframeAnimations.m_253186_(0.0f, -0.002876f, -0.007125f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.2f,
                                        KeyframeAnimations.m_253186_(0.0f, 0.010673f, -0.052453f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.3f,
                                        KeyframeAnimations.m_253186_(0.0f, 0.067426f, -0.153608f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.4f,
                                        KeyframeAnimations.m_253186_(0.0f, 0.174222f, -0.296228f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.5f,
                                        KeyframeAnimations.m_253186_(0.0f, 0.311745f, -0.436947f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.6f,
                                        KeyframeAnimations.m_253186_(0.0f, 0.439878f, -0.519872f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.7f,
                                        KeyframeAnimations.m_253186_(0.0f, 0.512686f, -0.499777f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.8f,
                                        KeyframeAnimations.m_253186_(0.0f, 0.496909f, -0.362285f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.9f,
                                        KeyframeAnimations.m_253186_(0.0f, 0.386267f, -0.132412f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.0f,
                                        KeyframeAnimations.m_253186_(0.0f, 0.205507f, 0.132412f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.1f,
                                        KeyframeAnimations.m_253186_(0.0f, 0.002344f, 0.362285f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.2f,
                                        KeyframeAnimations.m_253186_(0.0f, -0.169573f, 0.499777f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.3f,
                                        KeyframeAnimations.m_253186_(0.0f, -0.269814f, 0.519872f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.4f,
                                        KeyframeAnimations.m_253186_(0.0f, -0.284744f, 0.436947f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.5f,
                                        KeyframeAnimations.m_253186_(0.0f, -0.230167f, 0.296228f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.6f,
                                        KeyframeAnimations.m_253186_(0.0f, -0.142269f, 0.153608f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.7f,
                                        KeyframeAnimations.m_253186_(0.0f, -0.060931f, 0.052453f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.8f,
                                        KeyframeAnimations.m_253186_(0.0f, -0.012603f, 0.007125f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.9f,
                                        KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_)
                        }
                )
        );
    }

    /**
     * Adds "arm_l", the first channel of the left arm chain. It starts far from zero at
     * (-173.91008, 30.550972, 155.92497) and reaches (-175.03568, 31.200224, 152.49904) at 0.4. It
     * repeats that exact triple at every 0.1 key through 1.3, then returns to the start triple at
     * 1.9.
     */
    private static void addTailSweepArmLRotation(AnimationDefinition.Builder builder) {
        // The first component goes past its hold value on the way out, reaching -175.10947 at
        // 0.233333 before settling at -175.03568. It does the same on the way back, reaching
        // -175.10052 at 1.5. The third component moves the most, 155.92497 - 152.49904 = 3.42593
        // in total. The ramps use 0.033333 spacing in places, for example 0.0 to 0.1.
        builder.m_232279_(
                "arm_l",
                new AnimationChannel(
                        AnimationChannel.Targets.f_232251_,
                        new Keyframe[] {
                                new Keyframe(
                                        0.0f,
                                        KeyframeAnimations.m_253186_(-173.91008f, 30.550972f, 155.92497f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.033333f,
                                        KeyframeAnimations.m_253186_(-173.93279f, 30.557093f, 155.87222f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.066667f,
                                        KeyframeAnimations.m_253186_(-174.06041f, 30.592028f, 155.5739f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.1f,
                                        KeyframeAnimations.m_253186_(-174.30974f, 30.663729f, 154.98079f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.166667f,
                                        KeyframeAnimations.m_253186_(-174.8893f, 30.87499f, 153.48964f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.2f,
                                        KeyframeAnimations.m_253186_(-175.05705f, 30.984268f, 152.9471f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.233333f,
                                        KeyframeAnimations.m_253186_(-175.10947f, 31.078451f, 152.64253f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.3f,
                                        KeyframeAnimations.m_253186_(-175.05202f, 31.186888f, 152.50026f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.4f,
                                        KeyframeAnimations.m_253186_(-175.03568f, 31.200224f, 152.49904f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.5f,
                                        KeyframeAnimations.m_253186_(-175.03568f, 31.200224f, 152.49904f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.6f,
                                        KeyframeAnimations.m_253186_(-175.03568f, 31.200224f, 152.49904f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.7f,
                                        KeyframeAnimations.m_253186_(-175.03568f, 31.200224f, 152.49904f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.8f,
                                        KeyframeAnimations.m_253186_(-175.03568f, 31.200224f, 152.49904f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.9f,
                                        KeyframeAnimations.m_253186_(-175.03568f, 31.200224f, 152.49904f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.0f,
                                        KeyframeAnimations.m_253186_(-175.03568f, 31.200224f, 152.49904f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.1f,
                                        KeyframeAnimations.m_253186_(-175.03568f, 31.200224f, 152.49904f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.2f,
                                        KeyframeAnimations.m_253186_(-175.03568f, 31.200224f, 152.49904f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.3f,
                                        KeyframeAnimations.m_253186_(-175.03568f, 31.200224f, 152.49904f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.4f,
                                        KeyframeAnimations.m_253186_(-175.04047f, 31.196487f, 152.49902f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.5f,
                                        KeyframeAnimations.m_253186_(-175.10052f, 31.125816f, 152.55193f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.566667f,
                                        KeyframeAnimations.m_253186_(-175.08815f, 31.020859f, 152.80975f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.6f,
                                        KeyframeAnimations.m_253186_(-175.0234f, 30.955471f, 153.07144f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.633333f,
                                        KeyframeAnimations.m_253186_(-174.90947f, 30.885233f, 153.43095f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.7f,
                                        KeyframeAnimations.m_253186_(-174.56139f, 30.74374f, 154.3617f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.766667f,
                                        KeyframeAnimations.m_253186_(-174.18398f, 30.62688f, 155.28192f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.8f,
                                        KeyframeAnimations.m_253186_(-174.04335f, 30.587301f, 155.61395f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.833333f,
                                        KeyframeAnimations.m_253186_(-173.95473f, 30.563034f, 155.82114f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.9f,
                                        KeyframeAnimations.m_253186_(-173.91008f, 30.550972f, 155.92497f),
                                        AnimationChannel.Interpolations.f_232229_)
                        }
                )
        );
    }

    /**
     * Adds "forearm_l", whose third component drives the motion. It goes from -76.95397 to
     * -99.76926 by 0.4, holds through 1.3, and comes back by 1.9. Meanwhile the first component
     * moves from 0.818219 to 1.518425 and the second from -1.756243 to -1.912583.
     */
    private static void addTailSweepForearmLRotation(AnimationDefinition.Builder builder) {
        // The outward and return ramps pass through one identical triple, (1.385139, -1.904916,
        // -95.55067), keyed at both 0.233333 and 1.533333. The return has dense keys every
        // 0.033333 from 1.366667 to 1.6. During the hold the 0.1 keys all repeat (1.518425,
        // -1.912583, -99.76926).
        builder.m_232279_(
                "forearm_l",
                new AnimationChannel(
                        AnimationChannel.Targets.f_232251_,
                        new Keyframe[] {
                                new Keyframe(
                                        0.0f,
                                        KeyframeAnimations.m_253186_(0.818219f, -1.756243f, -76.95397f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.033333f,
                                        KeyframeAnimations.m_253186_(0.824027f, -1.758816f, -77.15467f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.066667f,
                                        KeyframeAnimations.m_253186_(0.857703f, -1.773257f, -78.312225f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.1f,
                                        KeyframeAnimations.m_253186_(0.929497f, -1.801413f, -80.74865f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.133333f,
                                        KeyframeAnimations.m_253186_(1.034331f, -1.83639f, -84.24046f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.2f,
                                        KeyframeAnimations.m_253186_(1.279903f, -1.891855f, -92.20017f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.233333f,
                                        KeyframeAnimations.m_253186_(1.385139f, -1.904916f, -95.55067f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.266667f,
                                        KeyframeAnimations.m_253186_(1.461322f, -1.910503f, -97.964035f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.3f,
                                        KeyframeAnimations.m_253186_(1.504019f, -1.912228f, -99.31402f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.333333f,
                                        KeyframeAnimations.m_253186_(1.517805f, -1.91257f, -99.749664f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.4f,
                                        KeyframeAnimations.m_253186_(1.518425f, -1.912583f, -99.76926f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.5f,
                                        KeyframeAnimations.m_253186_(1.518425f, -1.912583f, -99.76926f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.6f,
                                        KeyframeAnimations.m_253186_(1.518425f, -1.912583f, -99.76926f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.7f,
                                        KeyframeAnimations.m_253186_(1.518425f, -1.912583f, -99.76926f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.8f,
                                        KeyframeAnimations.m_253186_(1.518425f, -1.912583f, -99.76926f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.9f,
                                        KeyframeAnimations.m_253186_(1.518425f, -1.912583f, -99.76926f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.0f,
                                        KeyframeAnimations.m_253186_(1.518425f, -1.912583f, -99.76926f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.1f,
                                        KeyframeAnimations.m_253186_(1.518425f, -1.912583f, -99.76926f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.2f,
                                        KeyframeAnimations.m_253186_(1.518425f, -1.912583f, -99.76926f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.3f,
                                        KeyframeAnimations.m_253186_(1.518425f, -1.912583f, -99.76926f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.366667f,
                                        KeyframeAnimations.m_253186_(1.518261f, -1.91258f, -99.76407f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.4f,
                                        KeyframeAnimations.m_253186_(1.514394f, -1.912495f, -99.64185f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.433333f,
                                        KeyframeAnimations.m_253186_(1.501475f, -1.912153f, -99.23361f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.466667f,
                                        KeyframeAnimations.m_253186_(1.476277f, -1.911222f, -98.43701f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.5f,
                                        KeyframeAnimations.m_253186_(1.437434f, -1.909098f, -97.20808f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.533333f,
                                        KeyframeAnimations.m_253186_(1.385139f, -1.904916f, -95.55067f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.566667f,
                                        KeyframeAnimations.m_253186_(1.320931f, -1.89769f, -93.50938f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.6f,
                                        KeyframeAnimations.m_253186_(1.247552f, -1.886577f, -91.164635f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.7f,
                                        KeyframeAnimations.m_253186_(1.013399f, -1.82997f, -83.548805f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.733333f,
                                        KeyframeAnimations.m_253186_(0.946442f, -1.807551f, -81.31798f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.766667f,
                                        KeyframeAnimations.m_253186_(0.892166f, -1.787212f, -79.48684f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.8f,
                                        KeyframeAnimations.m_253186_(0.853096f, -1.771329f, -78.15445f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.833333f,
                                        KeyframeAnimations.m_253186_(0.829691f, -1.761302f, -77.350075f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.866667f,
                                        KeyframeAnimations.m_253186_(0.819801f, -1.756947f, -77.008675f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.9f,
                                        KeyframeAnimations.m_253186_(0.818219f, -1.756243f, -76.95397f),
                                        AnimationChannel.Interpolations.f_232229_)
                        }
                )
        );
    }

    /**
     * Adds "hand_l" with the same start, hold and return timing as arm_l and forearm_l. It starts
     * at (-161.24033, -22.154179, -145.0373), holds (-159.69789, -16.6486, -137.72197) from 0.4 to
     * 1.3, and is back at the start triple at 1.9.
     */
    private static void addTailSweepHandLRotation(AnimationDefinition.Builder builder) {
        // Going into the hold, the second and third components rise by 5.505579 and 7.31533. The
        // outward and return ramps meet at (-159.92175, -17.904322, -139.25467), which is keyed at
        // both 0.233333 and 1.533333, the same two times as forearm_l's shared pose.
        builder.m_232279_(
                "hand_l",
                new AnimationChannel(
                        AnimationChannel.Targets.f_232251_,
                        new Keyframe[] {
                                new Keyframe(
                                        0.0f,
                                        KeyframeAnimations.m_253186_(-161.24033f, -22.154179f, -145.0373f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.033333f,
                                        KeyframeAnimations.m_253186_(-161.22443f, -22.117842f, -144.97896f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.066667f,
                                        KeyframeAnimations.m_253186_(-161.13307f, -21.90462f, -144.64192f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.1f,
                                        KeyframeAnimations.m_253186_(-160.94316f, -21.435163f, -143.92809f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.133333f,
                                        KeyframeAnimations.m_253186_(-160.67847f, -20.711353f, -142.88873f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.2f,
                                        KeyframeAnimations.m_253186_(-160.1254f, -18.815678f, -140.39015f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.233333f,
                                        KeyframeAnimations.m_253186_(-159.92175f, -17.904322f, -139.25467f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.266667f,
                                        KeyframeAnimations.m_253186_(-159.78882f, -17.201496f, -138.39381f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.3f,
                                        KeyframeAnimations.m_253186_(-159.7201f, -16.790302f, -137.89384f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.333333f,
                                        KeyframeAnimations.m_253186_(-159.69884f, -16.654728f, -137.7294f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.4f,
                                        KeyframeAnimations.m_253186_(-159.69789f, -16.6486f, -137.72197f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.5f,
                                        KeyframeAnimations.m_253186_(-159.69789f, -16.6486f, -137.72197f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.6f,
                                        KeyframeAnimations.m_253186_(-159.69789f, -16.6486f, -137.72197f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.7f,
                                        KeyframeAnimations.m_253186_(-159.69789f, -16.6486f, -137.72197f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.8f,
                                        KeyframeAnimations.m_253186_(-159.69789f, -16.6486f, -137.72197f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.9f,
                                        KeyframeAnimations.m_253186_(-159.69789f, -16.6486f, -137.72197f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.0f,
                                        KeyframeAnimations.m_253186_(-159.69789f, -16.6486f, -137.72197f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.1f,
                                        KeyframeAnimations.m_253186_(-159.69789f, -16.6486f, -137.72197f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.2f,
                                        KeyframeAnimations.m_253186_(-159.69789f, -16.6486f, -137.72197f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.3f,
                                        KeyframeAnimations.m_253186_(-159.69789f, -16.6486f, -137.72197f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.4f,
                                        KeyframeAnimations.m_253186_(-159.70406f, -16.688412f, -137.77025f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.433333f,
                                        KeyframeAnimations.m_253186_(-159.72406f, -16.815168f, -137.92401f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.466667f,
                                        KeyframeAnimations.m_253186_(-159.76425f, -17.058947f, -138.22025f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.5f,
                                        KeyframeAnimations.m_253186_(-159.8291f, -17.426012f, -138.6678f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.533333f,
                                        KeyframeAnimations.m_253186_(-159.92175f, -17.904322f, -139.25467f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.6f,
                                        KeyframeAnimations.m_253186_(-160.1923f, -19.083048f, -140.7292f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.7f,
                                        KeyframeAnimations.m_253186_(-160.73007f, -20.859653f, -143.09656f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.733333f,
                                        KeyframeAnimations.m_253186_(-160.89934f, -21.321323f, -143.76015f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.766667f,
                                        KeyframeAnimations.m_253186_(-161.04108f, -21.681839f, -144.29866f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.8f,
                                        KeyframeAnimations.m_253186_(-161.1455f, -21.934048f, -144.68793f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.833333f,
                                        KeyframeAnimations.m_253186_(-161.20897f, -22.082281f, -144.92213f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.9f,
                                        KeyframeAnimations.m_253186_(-161.24033f, -22.154179f, -145.0373f),
                                        AnimationChannel.Interpolations.f_232229_)
                        }
                )
        );
    }

    /**
     * Adds "mantle_l", which rests at zero and is keyed every 0.1. All three components swing with
     * no hold. The first dips to -1.464817 at 0.7 and rises to 0.813553 at 1.4; the third dips to
     * -0.968696 at 0.7 and rises to 0.773676 at 1.3.
     */
    private static void addTailSweepMantleLRotation(AnimationDefinition.Builder builder) {
        // The second component is about -2 times the hair channels' shared second component at the
        // same time; at 0.6 the hair value -0.288818 corresponds to 0.577636 here. So it is also
        // antisymmetric in time: 0.007917 at 0.1 and -0.007917 at 1.8.
        builder.m_232279_(
                "mantle_l",
                new AnimationChannel(
                        AnimationChannel.Targets.f_232251_,
                        new Keyframe[] {
                                new Keyframe(
                                        0.0f,
                                        KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.1f,
                                        KeyframeAnimations.m_253186_(0.008217f, 0.007917f, -0.004766f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.2f,
                                        KeyframeAnimations.m_253186_(-0.030494f, 0.058281f, -0.063364f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.3f,
                                        KeyframeAnimations.m_253186_(-0.192645f, 0.170676f, -0.217681f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.4f,
                                        KeyframeAnimations.m_253186_(-0.497778f, 0.329142f, -0.459033f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.5f,
                                        KeyframeAnimations.m_253186_(-0.890701f, 0.485497f, -0.725717f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.6f,
                                        KeyframeAnimations.m_253186_(-1.256795f, 0.577636f, -0.924689f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.7f,
                                        KeyframeAnimations.m_253186_(-1.464817f, 0.555307f, -0.968696f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.8f,
                                        KeyframeAnimations.m_253186_(-1.419741f, 0.402539f, -0.813435f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.9f,
                                        KeyframeAnimations.m_253186_(-1.10362f, 0.147125f, -0.47903f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.0f,
                                        KeyframeAnimations.m_253186_(-0.587163f, -0.147125f, -0.046453f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.1f,
                                        KeyframeAnimations.m_253186_(-0.006697f, -0.402539f, 0.370109f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.2f,
                                        KeyframeAnimations.m_253186_(0.484495f, -0.555307f, 0.664019f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.3f,
                                        KeyframeAnimations.m_253186_(0.770898f, -0.577636f, 0.773676f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.4f,
                                        KeyframeAnimations.m_253186_(0.813553f, -0.485497f, 0.70174f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.5f,
                                        KeyframeAnimations.m_253186_(0.657619f, -0.329142f, 0.50871f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.6f,
                                        KeyframeAnimations.m_253186_(0.406484f, -0.170676f, 0.284141f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.7f,
                                        KeyframeAnimations.m_253186_(0.17409f, -0.058281f, 0.107993f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.8f,
                                        KeyframeAnimations.m_253186_(0.036008f, -0.007917f, 0.018511f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.9f,
                                        KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_)
                        }
                )
        );
    }

    /**
     * Adds "ear_r": at each of ear_l's 0.1 keys it holds ear_l's triple with the second and third
     * components negated. The first component is 0.0 throughout.
     */
    private static void addTailSweepEarRRotation(AnimationDefinition.Builder builder) {
        // At 0.6, for example, ear_l is (0, 0.439878, -0.519872) and ear_r is (0, -0.439878,
        // 0.519872). The antisymmetry of ear_l's third component carries over, so ear_r's third
        // component is 0.519872 at 0.6 and -0.519872 at 1.3.
        builder.m_232279_(
                "ear_r",
                new AnimationChannel(
                        AnimationChannel.Targets.f_232251_,
                        new Keyframe[] {
                                new Keyframe(
                                        0.0f,
                                        KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.1f,
                                        KeyframeAnimations.m_253186_(0.0f, 0.002876f, 0.007125f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.2f,
                                        KeyframeAnimations.m_253186_(0.0f, -0.010673f, 0.052453f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.3f,
                                        KeyframeAnimations.m_253186_(0.0f, -0.067426f, 0.153608f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.4f,
                                        KeyframeAnimations.m_253186_(0.0f, -0.174222f, 0.296228f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.5f,
                                        KeyframeAnimations.m_253186_(0.0f, -0.311745f, 0.436947f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.6f,
                                        KeyframeAnimations.m_253186_(0.0f, -0.439878f, 0.519872f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.7f,
                                        KeyframeAnimations.m_253186_(0.0f, -0.512686f, 0.499777f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.8f,
                                        KeyframeAnimations.m_253186_(0.0f, -0.496909f, 0.362285f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.9f,
                                        KeyframeAnimations.m_253186_(0.0f, -0.386267f, 0.132412f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.0f,
                                        KeyframeAnimations.m_253186_(0.0f, -0.205507f, -0.132412f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.1f,
                                        KeyframeAnimations.m_253186_(0.0f, -0.002344f, -0.362285f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.2f,
                                        KeyframeAnimations.m_253186_(0.0f, 0.169573f, -0.499777f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.3f,
                                        KeyframeAnimations.m_253186_(0.0f, 0.269814f, -0.519872f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.4f,
                                        KeyframeAnimations.m_253186_(0.0f, 0.284744f, -0.436947f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.5f,
                                        KeyframeAnimations.m_253186_(0.0f, 0.230167f, -0.296228f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.6f,
                                        KeyframeAnimations.m_253186_(0.0f, 0.142269f, -0.153608f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.7f,
                                        KeyframeAnimations.m_253186_(0.0f, 0.060931f, -0.052453f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.8f,
                                        KeyframeAnimations.m_253186_(0.0f, 0.012603f, -0.007125f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.9f,
                                        KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_)
                        }
                )
        );
    }

    /**
     * Adds "arm_r". Every keyframe time equals arm_l's, and every triple equals arm_l's with the
     * second and third components negated. The first component, for example -173.91008 at both
     * ends and -175.03568 in the hold, is the same on both arms.
     */
    private static void addTailSweepArmRRotation(AnimationDefinition.Builder builder) {
        // The hold is (-175.03568, -31.200224, -152.49904) from 0.4 through 1.3, and the return
        // overshoot to -175.10052 at 1.5 matches arm_l. An edit to either arm needs the same
        // change, sign-flipped, on the other to keep the pair matched.
        builder.m_232279_(
                "arm_r",
                new AnimationChannel(
                        AnimationChannel.Targets.f_232251_,
                        new Keyframe[] {
                                new Keyframe(
                                        0.0f,
                                        KeyframeAnimations.m_253186_(-173.91008f, -30.550972f, -155.92497f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.033333f,
                                        KeyframeAnimations.m_253186_(-173.93279f, -30.557093f, -155.87222f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.066667f,
                                        KeyframeAnimations.m_253186_(-174.06041f, -30.592028f, -155.5739f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.1f,
                                        KeyframeAnimations.m_253186_(-174.30974f, -30.663729f, -154.98079f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.166667f,
                                        KeyframeAnimations.m_253186_(-174.8893f, -30.87499f, -153.48964f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.2f,
                                        KeyframeAnimations.m_253186_(-175.05705f, -30.984268f, -152.9471f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.233333f,
                                        KeyframeAnimations.m_253186_(-175.10947f, -31.078451f, -152.64253f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.3f,
                                        KeyframeAnimations.m_253186_(-175.05202f, -31.186888f, -152.50026f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.4f,
                                        KeyframeAnimations.m_253186_(-175.03568f, -31.200224f, -152.49904f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.5f,
                                        KeyframeAnimations.m_253186_(-175.03568f, -31.200224f, -152.49904f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.6f,
                                        KeyframeAnimations.m_253186_(-175.03568f, -31.200224f, -152.49904f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.7f,
                                        KeyframeAnimations.m_253186_(-175.03568f, -31.200224f, -152.49904f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.8f,
                                        KeyframeAnimations.m_253186_(-175.03568f, -31.200224f, -152.49904f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.9f,
                                        KeyframeAnimations.m_253186_(-175.03568f, -31.200224f, -152.49904f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.0f,
                                        KeyframeAnimations.m_253186_(-175.03568f, -31.200224f, -152.49904f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.1f,
                                        KeyframeAnimations.m_253186_(-175.03568f, -31.200224f, -152.49904f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.2f,
                                        KeyframeAnimations.m_253186_(-175.03568f, -31.200224f, -152.49904f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.3f,
                                        KeyframeAnimations.m_253186_(-175.03568f, -31.200224f, -152.49904f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.4f,
                                        KeyframeAnimations.m_253186_(-175.04047f, -31.196487f, -152.49902f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.5f,
                                        KeyframeAnimations.m_253186_(-175.10052f, -31.125816f, -152.55193f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.566667f,
                                        KeyframeAnimations.m_253186_(-175.08815f, -31.020859f, -152.80975f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.6f,
                                        KeyframeAnimations.m_253186_(-175.0234f, -30.955471f, -153.07144f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.633333f,
                                        KeyframeAnimations.m_253186_(-174.90947f, -30.885233f, -153.43095f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.7f,
                                        KeyframeAnimations.m_253186_(-174.56139f, -30.74374f, -154.3617f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.766667f,
                                        KeyframeAnimations.m_253186_(-174.18398f, -30.62688f, -155.28192f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.8f,
                                        KeyframeAnimations.m_253186_(-174.04335f, -30.587301f, -155.61395f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.833333f,
                                        KeyframeAnimations.m_253186_(-173.95473f, -30.563034f, -155.82114f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.9f,
                                        KeyframeAnimations.m_253186_(-173.91008f, -30.550972f, -155.92497f),
                                        AnimationChannel.Interpolations.f_232229_)
                        }
                )
        );
    }

    /**
     * Adds "forearm_r", which is forearm_l with the second and third components negated at
     * identical times. It starts at (0.818219, 1.756243, 76.95397) and holds (1.518425, 1.912583,
     * 99.76926) from 0.4 to 1.3.
     */
    private static void addTailSweepForearmRRotation(AnimationDefinition.Builder builder) {
        // The shared pass-through pose appears here as (1.385139, 1.904916, 95.55067) at both
        // 0.233333 and 1.533333, the sign-flipped form of forearm_l's pose.
        builder.m_232279_(
                "forearm_r",
                new AnimationChannel(
                        AnimationChannel.Targets.f_232251_,
                        new Keyframe[] {
                                new Keyframe(
                                        0.0f,
                                        KeyframeAnimations.m_253186_(0.818219f, 1.756243f, 76.95397f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.033333f,
                                        KeyframeAnimations.m_253186_(0.824027f, 1.758816f, 77.15467f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.066667f,
                                        KeyframeAnimations.m_253186_(0.857703f, 1.773257f, 78.312225f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.1f,
                                        KeyframeAnimations.m_253186_(0.929497f, 1.801413f, 80.74865f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.133333f,
                                        KeyframeAnimations.m_253186_(1.034331f, 1.83639f, 84.24046f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.2f,
                                        KeyframeAnimations.m_253186_(1.279903f, 1.891855f, 92.20017f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.233333f,
                                        KeyframeAnimations.m_253186_(1.385139f, 1.904916f, 95.55067f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.266667f,
                                        KeyframeAnimations.m_253186_(1.461322f, 1.910503f, 97.964035f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.3f,
                                        KeyframeAnimations.m_253186_(1.504019f, 1.912228f, 99.31402f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.333333f,
                                        KeyframeAnimations.m_253186_(1.517805f, 1.91257f, 99.749664f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.4f,
                                        KeyframeAnimations.m_253186_(1.518425f, 1.912583f, 99.76926f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.5f,
                                        KeyframeAnimations.m_253186_(1.518425f, 1.912583f, 99.76926f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.6f,
                                        KeyframeAnimations.m_253186_(1.518425f, 1.912583f, 99.76926f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.7f,
                                        KeyframeAnimations.m_253186_(1.518425f, 1.912583f, 99.76926f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.8f,
                                        KeyframeAnimations.m_253186_(1.518425f, 1.912583f, 99.76926f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.9f,
                                        KeyframeAnimations.m_253186_(1.518425f, 1.912583f, 99.76926f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.0f,
                                        KeyframeAnimations.m_253186_(1.518425f, 1.912583f, 99.76926f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.1f,
                                        KeyframeAnimations.m_253186_(1.518425f, 1.912583f, 99.76926f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.2f,
                                        KeyframeAnimations.m_253186_(1.518425f, 1.912583f, 99.76926f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.3f,
                                        KeyframeAnimations.m_253186_(1.518425f, 1.912583f, 99.76926f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.366667f,
                                        KeyframeAnimations.m_253186_(1.518261f, 1.91258f, 99.76407f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.4f,
                                        KeyframeAnimations.m_253186_(1.514394f, 1.912495f, 99.64185f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.433333f,
                                        KeyframeAnimations.m_253186_(1.501475f, 1.912153f, 99.23361f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.466667f,
                                        KeyframeAnimations.m_253186_(1.476277f, 1.911222f, 98.43701f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.5f,
                                        KeyframeAnimations.m_253186_(1.437434f, 1.909098f, 97.20808f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.533333f,
                                        KeyframeAnimations.m_253186_(1.385139f, 1.904916f, 95.55067f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.566667f,
                                        KeyframeAnimations.m_253186_(1.320931f, 1.89769f, 93.50938f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.6f,
                                        KeyframeAnimations.m_253186_(1.247552f, 1.886577f, 91.164635f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.7f,
                                        KeyframeAnimations.m_253186_(1.013399f, 1.82997f, 83.548805f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.733333f,
                                        KeyframeAnimations.m_253186_(0.946442f, 1.807551f, 81.31798f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.766667f,
                                        KeyframeAnimations.m_253186_(0.892166f, 1.787212f, 79.48684f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.8f,
                                        KeyframeAnimations.m_253186_(0.853096f, 1.771329f, 78.15445f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.833333f,
                                        KeyframeAnimations.m_253186_(0.829691f, 1.761302f, 77.350075f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.866667f,
                                        KeyframeAnimations.m_253186_(0.819801f, 1.756947f, 77.008675f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.9f,
                                        KeyframeAnimations.m_253186_(0.818219f, 1.756243f, 76.95397f),
                                        AnimationChannel.Interpolations.f_232229_)
                        }
                )
        );
    }

    /**
     * Adds "hand_r", which is hand_l with the second and third components negated. It starts at
     * (-161.24033, 22.154179, 145.0373) and holds (-159.69789, 16.6486, 137.72197) from 0.4 to
     * 1.3.
     */
    private static void addTailSweepHandRRotation(AnimationDefinition.Builder builder) {
        // Going into the hold, the second and third components fall by 5.505579 and 7.31533, the
        // negatives of hand_l's rises. The first component, -161.24033 to -159.69789, is the same
        // on both hands.
        builder.m_232279_(
                "hand_r",
                new AnimationChannel(
                        AnimationChannel.Targets.f_232251_,
                        new Keyframe[] {
                                new Keyframe(
                                        0.0f,
                                        KeyframeAnimations.m_253186_(-161.24033f, 22.154179f, 145.0373f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.033333f,
                                        KeyframeAnimations.m_253186_(-161.22443f, 22.117842f, 144.97896f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.066667f,
                                        KeyframeAnimations.m_253186_(-161.13307f, 21.90462f, 144.64192f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.1f,
                                        KeyframeAnimations.m_253186_(-160.94316f, 21.435163f, 143.92809f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.133333f,
                                        KeyframeAnimations.m_253186_(-160.67847f, 20.711353f, 142.88873f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.2f,
                                        KeyframeAnimations.m_253186_(-160.1254f, 18.815678f, 140.39015f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.233333f,
                                        KeyframeAnimations.m_253186_(-159.92175f, 17.904322f, 139.25467f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.266667f,
                                        KeyframeAnimations.m_253186_(-159.78882f, 17.201496f, 138.39381f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.3f,
                                        KeyframeAnimations.m_253186_(-159.7201f, 16.790302f, 137.89384f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.333333f,
                                        KeyframeAnimations.m_253186_(-159.69884f, 16.654728f, 137.7294f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.4f,
                                        KeyframeAnimations.m_253186_(-159.69789f, 16.6486f, 137.72197f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.5f,
                                        KeyframeAnimations.m_253186_(-159.69789f, 16.6486f, 137.72197f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.6f,
                                        KeyframeAnimations.m_253186_(-159.69789f, 16.6486f, 137.72197f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.7f,
                                        KeyframeAnimations.m_253186_(-159.69789f, 16.6486f, 137.72197f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.8f,
                                        KeyframeAnimations.m_253186_(-159.69789f, 16.6486f, 137.72197f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.9f,
                                        KeyframeAnimations.m_253186_(-159.69789f, 16.6486f, 137.72197f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.0f,
                                        KeyframeAnimations.m_253186_(-159.69789f, 16.6486f, 137.72197f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.1f,
                                        KeyframeAnimations.m_253186_(-159.69789f, 16.6486f, 137.72197f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.2f,
                                        KeyframeAnimations.m_253186_(-159.69789f, 16.6486f, 137.72197f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.3f,
                                        KeyframeAnimations.m_253186_(-159.69789f, 16.6486f, 137.72197f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.4f,
                                        KeyframeAnimations.m_253186_(-159.70406f, 16.688412f, 137.77025f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.433333f,
                                        KeyframeAnimations.m_253186_(-159.72406f, 16.815168f, 137.92401f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.466667f,
                                        KeyframeAnimations.m_253186_(-159.76425f, 17.058947f, 138.22025f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.5f,
                                        KeyframeAnimations.m_253186_(-159.8291f, 17.426012f, 138.6678f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.533333f,
                                        KeyframeAnimations.m_253186_(-159.92175f, 17.904322f, 139.25467f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.6f,
                                        KeyframeAnimations.m_253186_(-160.1923f, 19.083048f, 140.7292f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.7f,
                                        KeyframeAnimations.m_253186_(-160.73007f, 20.859653f, 143.09656f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.733333f,
                                        KeyframeAnimations.m_253186_(-160.89934f, 21.321323f, 143.76015f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.766667f,
                                        KeyframeAnimations.m_253186_(-161.04108f, 21.681839f, 144.29866f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.8f,
                                        KeyframeAnimations.m_253186_(-161.1455f, 21.934048f, 144.68793f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.833333f,
                                        KeyframeAnimations.m_253186_(-161.20897f, 22.082281f, 144.92213f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.9f,
                                        KeyframeAnimations.m_253186_(-161.24033f, 22.154179f, 145.0373f),
                                        AnimationChannel.Interpolations.f_232229_)
                        }
                )
        );
    }

    /**
     * Adds "mantle_r", which is mantle_l with the second and third components negated at the same
     * 0.1 keys. The first component, down to -1.464817 at 0.7 and up to 0.813553 at 1.4, is
     * shared.
     */
    private static void addTailSweepMantleRRotation(AnimationDefinition.Builder builder) {
        // At 0.7, for example, mantle_l is (-1.464817, 0.555307, -0.968696) and mantle_r is
        // (-1.464817, -0.555307, 0.968696).
        builder.m_232279_(
                "mantle_r",
                new AnimationChannel(
                        AnimationChannel.Targets.f_232251_,
                        new Keyframe[] {
                                new Keyframe(
                                        0.0f,
                                        KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.1f,
                                        KeyframeAnimations.m_253186_(0.008217f, -0.007917f, 0.004766f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.2f,
                                        KeyframeAnimations.m_253186_(-0.030494f, -0.058281f, 0.063364f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.3f,
                                        KeyframeAnimations.m_253186_(-0.192645f, -0.170676f, 0.217681f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.4f,
                                        KeyframeAnimations.m_253186_(-0.497778f, -0.329142f, 0.459033f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.5f,
                                        KeyframeAnimations.m_253186_(-0.890701f, -0.485497f, 0.725717f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.6f,
                                        KeyframeAnimations.m_253186_(-1.256795f, -0.577636f, 0.924689f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.7f,
                                        KeyframeAnimations.m_253186_(-1.464817f, -0.555307f, 0.968696f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.8f,
                                        KeyframeAnimations.m_253186_(-1.419741f, -0.402539f, 0.813435f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.9f,
                                        KeyframeAnimations.m_253186_(-1.10362f, -0.147125f, 0.47903f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.0f,
                                        KeyframeAnimations.m_253186_(-0.587163f, 0.147125f, 0.046453f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.1f,
                                        KeyframeAnimations.m_253186_(-0.006697f, 0.402539f, -0.370109f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.2f,
                                        KeyframeAnimations.m_253186_(0.484495f, 0.555307f, -0.664019f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.3f,
                                        KeyframeAnimations.m_253186_(0.770898f, 0.577636f, -0.773676f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.4f,
                                        KeyframeAnimations.m_253186_(0.813553f, 0.485497f, -0.70174f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.5f,
                                        KeyframeAnimations.m_253186_(0.657619f, 0.329142f, -0.50871f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.6f,
                                        KeyframeAnimations.m_253186_(0.406484f, 0.170676f, -0.284141f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.7f,
                                        KeyframeAnimations.m_253186_(0.17409f, 0.058281f, -0.107993f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.8f,
                                        KeyframeAnimations.m_253186_(0.036008f, 0.007917f, -0.018511f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.9f,
                                        KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_)
                        }
                )
        );
    }

    /**
     * Adds "sash_l", which rests at zero and is keyed every 0.1. Its first component swings
     * furthest, to -2.498644 at 0.8 and 0.810831 at 1.4. The second reaches 0.886046 at 0.7 and
     * -0.620047 at 1.3, and the third reaches -0.994758 at 0.7 and 0.606717 at 1.3.
     */
    private static void addTailSweepSashLRotation(AnimationDefinition.Builder builder) {
        // The first component starts slightly positive (0.03943 at 0.1, 0.067281 at 0.2) and turns
        // negative at 0.3 (-0.05624). The late half of the swing is smaller than the early half,
        // so the curve is not symmetric about the middle of the clip.
        builder.m_232279_(
                "sash_l",
                new AnimationChannel(
                        AnimationChannel.Targets.f_232251_,
                        new Keyframe[] {
                                new Keyframe(
                                        0.0f,
                                        KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.1f,
                                        KeyframeAnimations.m_253186_(0.03943f, 0.000973f, 0.002364f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.2f,
                                        KeyframeAnimations.m_253186_(0.067281f, 0.043614f, -0.034329f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.3f,
                                        KeyframeAnimations.m_253186_(-0.05624f, 0.16913f, -0.159291f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.4f,
                                        KeyframeAnimations.m_253186_(-0.417923f, 0.376753f, -0.378982f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.5f,
                                        KeyframeAnimations.m_253186_(-0.999907f, 0.618412f, -0.647974f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.6f,
                                        KeyframeAnimations.m_253186_(-1.672618f, 0.814728f, -0.882989f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.7f,
                                        KeyframeAnimations.m_253186_(-2.236855f, 0.886046f, -0.994758f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.8f,
                                        KeyframeAnimations.m_253186_(-2.498644f, 0.785688f, -0.924591f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.9f,
                                        KeyframeAnimations.m_253186_(-2.346274f, 0.521437f, -0.67039f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.0f,
                                        KeyframeAnimations.m_253186_(-1.797548f, 0.155997f, -0.290959f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.1f,
                                        KeyframeAnimations.m_253186_(-0.997312f, -0.214167f, 0.113544f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.2f,
                                        KeyframeAnimations.m_253186_(-0.165748f, -0.493267f, 0.437364f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.3f,
                                        KeyframeAnimations.m_253186_(0.481767f, -0.620047f, 0.606717f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.4f,
                                        KeyframeAnimations.m_253186_(0.810831f, -0.587501f, 0.604109f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.5f,
                                        KeyframeAnimations.m_253186_(0.809665f, -0.440795f, 0.469865f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.6f,
                                        KeyframeAnimations.m_253186_(0.580324f, -0.254808f, 0.280877f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.7f,
                                        KeyframeAnimations.m_253186_(0.284648f, -0.101148f, 0.115975f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.8f,
                                        KeyframeAnimations.m_253186_(0.068957f, -0.018692f, 0.022781f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.9f,
                                        KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_)
                        }
                )
        );
    }

    /**
     * Adds "sash_r", which is sash_l with the second and third components negated at the same 0.1
     * keys, with the first component shared.
     */
    private static void addTailSweepSashRRotation(AnimationDefinition.Builder builder) {
        // At 0.8, for example, sash_l is (-2.498644, 0.785688, -0.924591) and sash_r is
        // (-2.498644, -0.785688, 0.924591).
        builder.m_232279_(
                "sash_r",
                new AnimationChannel(
                        AnimationChannel.Targets.f_232251_,
                        new Keyframe[] {
                                new Keyframe(
                                        0.0f,
                                        KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.1f,
                                        KeyframeAnimations.m_253186_(0.03943f, -0.000973f, -0.002364f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.2f,
                                        KeyframeAnimations.m_253186_(0.067281f, -0.043614f, 0.034329f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.3f,
                                        KeyframeAnimations.m_253186_(-0.05624f, -0.16913f, 0.159291f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.4f,
                                        KeyframeAnimations.m_253186_(-0.417923f, -0.376753f, 0.378982f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.5f,
                                        KeyframeAnimations.m_253186_(-0.999907f, -0.618412f, 0.647974f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.6f,
                                        KeyframeAnimations.m_253186_(-1.672618f, -0.814728f, 0.882989f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.7f,
                                        KeyframeAnimations.m_253186_(-2.236855f, -0.886046f, 0.994758f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.8f,
                                        KeyframeAnimations.m_253186_(-2.498644f, -0.785688f, 0.924591f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.9f,
                                        KeyframeAnimations.m_253186_(-2.346274f, -0.521437f, 0.67039f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.0f,
                                        KeyframeAnimations.m_253186_(-1.797548f, -0.155997f, 0.290959f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.1f,
                                        KeyframeAnimations.m_253186_(-0.997312f, 0.214167f, -0.113544f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.2f,
                                        KeyframeAnimations.m_253186_(-0.165748f, 0.493267f, -0.437364f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.3f,
                                        KeyframeAnimations.m_253186_(0.481767f, 0.620047f, -0.606717f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.4f,
                                        KeyframeAnimations.m_253186_(0.810831f, 0.587501f, -0.604109f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.5f,
                                        KeyframeAnimations.m_253186_(0.809665f, 0.440795f, -0.469865f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.6f,
                                        KeyframeAnimations.m_253186_(0.580324f, 0.254808f, -0.280877f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.7f,
                                        KeyframeAnimations.m_253186_(0.284648f, 0.101148f, -0.115975f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.8f,
                                        KeyframeAnimations.m_253186_(0.068957f, 0.018692f, -0.022781f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.9f,
                                        KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_)
                        }
                )
        );
    }

    /**
     * Adds "tail_1", which rests at (0.31702, 0, 0). Its second component reaches 16.0 at 0.4,
     * falls to -24.989437 at 0.866667, and passes -10.0 at 1.1. It then rises to 4.989437 at
     * 1.333333 and settles back to 0 by 1.9.
     */
    private static void addTailSweepTail1Rotation(AnimationDefinition.Builder builder) {
        // Through 0.4 the offsets from rest keep the ratio (3, 16, -2). At 0.2 the triple is
        // (1.81702, 8.0, -1.0), exactly half of the offsets at 0.4. The 1.1 key (-0.68298, -10.0,
        // 1.5) lies halfway between the low of about -25 and the later high of about 5. From 1.4
        // on, the third component is 0.0 and the first is rest + 0.4 × second; at 1.7, 0.31702 +
        // 0.4 × 1.283569 = 0.830448.
        builder.m_232279_(
                "tail_1",
                new AnimationChannel(
                        AnimationChannel.Targets.f_232251_,
                        new Keyframe[] {
                                new Keyframe(
                                        0.0f,
                                        KeyframeAnimations.m_253186_(0.31702f, 0.0f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.033333f,
                                        KeyframeAnimations.m_253186_(0.332284f, 0.081404f, -0.010176f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.066667f,
                                        KeyframeAnimations.m_253186_(0.423502f, 0.567901f, -0.070988f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.1f,
                                        KeyframeAnimations.m_253186_(0.627567f, 1.65625f, -0.207031f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.133333f,
                                        KeyframeAnimations.m_253186_(0.94665f, 3.358025f, -0.419753f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.166667f,
                                        KeyframeAnimations.m_253186_(1.356879f, 5.54591f, -0.693239f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.2f,
                                        KeyframeAnimations.m_253186_(1.81702f, 8.0f, -1.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.233333f,
                                        KeyframeAnimations.m_253186_(2.277162f, 10.45409f, -1.306761f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.266667f,
                                        KeyframeAnimations.m_253186_(2.687391f, 12.641975f, -1.580247f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.3f,
                                        KeyframeAnimations.m_253186_(3.006474f, 14.34375f, -1.792969f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.333333f,
                                        KeyframeAnimations.m_253186_(3.210539f, 15.432099f, -1.929012f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.366667f,
                                        KeyframeAnimations.m_253186_(3.301757f, 15.918596f, -1.989824f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.4f,
                                        KeyframeAnimations.m_253186_(3.31702f, 16.0f, -2.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.433333f,
                                        KeyframeAnimations.m_253186_(3.291637f, 15.851326f, -1.981869f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.466667f,
                                        KeyframeAnimations.m_253186_(3.136995f, 14.945565f, -1.87141f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.5f,
                                        KeyframeAnimations.m_253186_(2.782143f, 12.867144f, -1.617944f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.533333f,
                                        KeyframeAnimations.m_253186_(2.209518f, 9.513197f, -1.208927f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.566667f,
                                        KeyframeAnimations.m_253186_(1.443707f, 5.027736f, -0.661919f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.6f,
                                        KeyframeAnimations.m_253186_(0.540208f, -0.264187f, -0.016563f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.633333f,
                                        KeyframeAnimations.m_253186_(-0.425813f, -5.92231f, 0.673452f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.666667f,
                                        KeyframeAnimations.m_253186_(-1.370759f, -11.456994f, 1.348414f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.7f,
                                        KeyframeAnimations.m_253186_(-2.213844f, -16.395061f, 1.950617f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.733333f,
                                        KeyframeAnimations.m_253186_(-2.88833f, -20.345625f, 2.432393f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.766667f,
                                        KeyframeAnimations.m_253186_(-3.352772f, -23.065924f, 2.764137f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.8f,
                                        KeyframeAnimations.m_253186_(-3.60225f, -24.527155f, 2.942336f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.833333f,
                                        KeyframeAnimations.m_253186_(-3.679618f, -24.98031f, 2.997599f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.866667f,
                                        KeyframeAnimations.m_253186_(-3.680867f, -24.989437f, 2.998944f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.9f,
                                        KeyframeAnimations.m_253186_(-3.63162f, -24.7432f, 2.97432f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.933333f,
                                        KeyframeAnimations.m_253186_(-3.470017f, -23.935184f, 2.893519f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.966667f,
                                        KeyframeAnimations.m_253186_(-3.162636f, -22.398281f, 2.739828f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.0f,
                                        KeyframeAnimations.m_253186_(-2.7045f, -20.1076f, 2.51076f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.033333f,
                                        KeyframeAnimations.m_253186_(-2.113386f, -17.15203f, 2.215203f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.066667f,
                                        KeyframeAnimations.m_253186_(-1.424138f, -13.705793f, 1.870579f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.1f,
                                        KeyframeAnimations.m_253186_(-0.68298f, -10.0f, 1.5f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.133333f,
                                        KeyframeAnimations.m_253186_(0.058179f, -6.294207f, 1.129421f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.166667f,
                                        KeyframeAnimations.m_253186_(0.747426f, -2.84797f, 0.784797f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.2f,
                                        KeyframeAnimations.m_253186_(1.33854f, 0.1076f, 0.48924f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.233333f,
                                        KeyframeAnimations.m_253186_(1.796677f, 2.398281f, 0.260172f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.266667f,
                                        KeyframeAnimations.m_253186_(2.104057f, 3.935185f, 0.106481f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.3f,
                                        KeyframeAnimations.m_253186_(2.26566f, 4.7432f, 0.02568f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.333333f,
                                        KeyframeAnimations.m_253186_(2.314908f, 4.989437f, 0.001056f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.4f,
                                        KeyframeAnimations.m_253186_(2.303969f, 4.967371f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.466667f,
                                        KeyframeAnimations.m_253186_(2.181715f, 4.661736f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.5f,
                                        KeyframeAnimations.m_253186_(2.059177f, 4.355391f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.533333f,
                                        KeyframeAnimations.m_253186_(1.897267f, 3.950617f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.6f,
                                        KeyframeAnimations.m_253186_(1.486538f, 2.923794f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.7f,
                                        KeyframeAnimations.m_253186_(0.830448f, 1.283569f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.766667f,
                                        KeyframeAnimations.m_253186_(0.508395f, 0.478438f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.8f,
                                        KeyframeAnimations.m_253186_(0.40683f, 0.224525f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.833333f,
                                        KeyframeAnimations.m_253186_(0.346476f, 0.07364f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.9f,
                                        KeyframeAnimations.m_253186_(0.31702f, 0.0f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_)
                        }
                )
        );
    }

    /**
     * Adds "tail_2", which rests at (1.049826, 0, 0). Its second component peaks at 19.991623 at
     * 0.466667, bottoms at -29.999327 at 0.9, and returns to 4.999655 at 1.4. It then settles to 0
     * at 1.9.
     */
    private static void addTailSweepTail2Rotation(AnimationDefinition.Builder builder) {
        // Early on, the third component is -0.1 × second and the first is rest + 0.15 × second. At
        // 0.4, 19.707703 gives -1.97077 and 1.049826 + 2.956155 = 4.005981. From 1.466667 the
        // third component is 0.0 and the first is rest + 0.4 × second; at 1.5, 1.049826 + 0.4 ×
        // 4.740491 = 2.946022.
        builder.m_232279_(
                "tail_2",
                new AnimationChannel(
                        AnimationChannel.Targets.f_232251_,
                        new Keyframe[] {
                                new Keyframe(
                                        0.0f,
                                        KeyframeAnimations.m_253186_(1.049826f, 0.0f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.033333f,
                                        KeyframeAnimations.m_253186_(1.060363f, 0.07025f, -0.007025f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.066667f,
                                        KeyframeAnimations.m_253186_(1.124667f, 0.498942f, -0.049894f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.1f,
                                        KeyframeAnimations.m_253186_(1.272545f, 1.484795f, -0.14848f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.133333f,
                                        KeyframeAnimations.m_253186_(1.511811f, 3.079905f, -0.30799f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.166667f,
                                        KeyframeAnimations.m_253186_(1.832845f, 5.220133f, -0.522013f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.2f,
                                        KeyframeAnimations.m_253186_(2.21315f, 7.755498f, -0.77555f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.266667f,
                                        KeyframeAnimations.m_253186_(3.024546f, 13.164805f, -1.31648f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.3f,
                                        KeyframeAnimations.m_253186_(3.387282f, 15.583043f, -1.558304f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.333333f,
                                        KeyframeAnimations.m_253186_(3.681694f, 17.545788f, -1.754579f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.366667f,
                                        KeyframeAnimations.m_253186_(3.889272f, 18.929646f, -1.892965f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.4f,
                                        KeyframeAnimations.m_253186_(4.005981f, 19.707703f, -1.97077f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.433333f,
                                        KeyframeAnimations.m_253186_(4.046813f, 19.979918f, -1.997992f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.466667f,
                                        KeyframeAnimations.m_253186_(4.048653f, 19.991623f, -1.999162f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.5f,
                                        KeyframeAnimations.m_253186_(3.989906f, 19.572f, -1.9572f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.533333f,
                                        KeyframeAnimations.m_253186_(3.77029f, 18.00332f, -1.800332f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.566667f,
                                        KeyframeAnimations.m_253186_(3.33882f, 14.921392f, -1.492139f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.6f,
                                        KeyframeAnimations.m_253186_(2.693964f, 10.315276f, -1.031528f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.633333f,
                                        KeyframeAnimations.m_253186_(1.872406f, 4.447001f, -0.4447f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.666667f,
                                        KeyframeAnimations.m_253186_(0.937805f, -2.228718f, 0.222872f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.7f,
                                        KeyframeAnimations.m_253186_(-0.030442f, -9.144771f, 0.914477f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.733333f,
                                        KeyframeAnimations.m_253186_(-0.948445f, -15.70193f, 1.570193f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.766667f,
                                        KeyframeAnimations.m_253186_(-1.739054f, -21.34914f, 2.134914f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.8f,
                                        KeyframeAnimations.m_253186_(-2.343107f, -25.663801f, 2.56638f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.833333f,
                                        KeyframeAnimations.m_253186_(-2.730663f, -28.432058f, 2.843206f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.866667f,
                                        KeyframeAnimations.m_253186_(-2.912245f, -29.729073f, 2.972907f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.9f,
                                        KeyframeAnimations.m_253186_(-2.95008f, -29.999327f, 2.999933f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.933333f,
                                        KeyframeAnimations.m_253186_(-2.940164f, -29.941605f, 2.994995f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.966667f,
                                        KeyframeAnimations.m_253186_(-2.857409f, -29.458868f, 2.953617f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.0f,
                                        KeyframeAnimations.m_253186_(-2.647009f, -28.231537f, 2.848417f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.033333f,
                                        KeyframeAnimations.m_253186_(-2.286146f, -26.126497f, 2.667986f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.066667f,
                                        KeyframeAnimations.m_253186_(-1.778451f, -23.164948f, 2.414138f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.1f,
                                        KeyframeAnimations.m_253186_(-1.148324f, -19.489206f, 2.099075f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.133333f,
                                        KeyframeAnimations.m_253186_(-0.435239f, -15.329542f, 1.742532f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.166667f,
                                        KeyframeAnimations.m_253186_(0.311945f, -10.970972f, 1.36894f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.2f,
                                        KeyframeAnimations.m_253186_(1.040668f, -6.720085f, 1.004579f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.233333f,
                                        KeyframeAnimations.m_253186_(1.700364f, -2.871857f, 0.674731f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.266667f,
                                        KeyframeAnimations.m_253186_(2.248146f, 0.323538f, 0.40084f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.3f,
                                        KeyframeAnimations.m_253186_(2.654496f, 2.693909f, 0.197665f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.333333f,
                                        KeyframeAnimations.m_253186_(2.908952f, 4.178238f, 0.070437f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.366667f,
                                        KeyframeAnimations.m_253186_(3.025802f, 4.859861f, 0.012012f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.4f,
                                        KeyframeAnimations.m_253186_(3.049766f, 4.999655f, 0.000030f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.466667f,
                                        KeyframeAnimations.m_253186_(3.018022f, 4.920492f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.5f,
                                        KeyframeAnimations.m_253186_(2.946022f, 4.740491f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.533333f,
                                        KeyframeAnimations.m_253186_(2.822783f, 4.432393f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.566667f,
                                        KeyframeAnimations.m_253186_(2.649822f, 3.99999f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.6f,
                                        KeyframeAnimations.m_253186_(2.435783f, 3.464894f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.7f,
                                        KeyframeAnimations.m_253186_(1.698716f, 1.622225f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.766667f,
                                        KeyframeAnimations.m_253186_(1.299783f, 0.624894f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.8f,
                                        KeyframeAnimations.m_253186_(1.168792f, 0.297416f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.833333f,
                                        KeyframeAnimations.m_253186_(1.089345f, 0.0988f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.9f,
                                        KeyframeAnimations.m_253186_(1.049826f, 0.0f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_)
                        }
                )
        );
    }

    /**
     * Adds "tail_3", which rests at (1.87549, 0, 0). Its second component peaks at 23.998243 at
     * 0.5, bottoms at -34.99907 at 0.966667, and returns to 4.967371 at 1.5. It then settles to 0
     * at 1.9.
     */
    private static void addTailSweepTail3Rotation(AnimationDefinition.Builder builder) {
        // Early on, the first component is rest + 0.125 × second and the third is about -0.0833 ×
        // second. At 0.5, 23.998243 gives 4.875271 and -1.999854. From 1.5 the third component is
        // 0.0 and the first is rest + 0.4 × second; at 1.6, 1.87549 + 0.4 × 4.060243 = 3.499588.
        builder.m_232279_(
                "tail_3",
                new AnimationChannel(
                        AnimationChannel.Targets.f_232251_,
                        new Keyframe[] {
                                new Keyframe(
                                        0.0f,
                                        KeyframeAnimations.m_253186_(1.87549f, 0.0f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.033333f,
                                        KeyframeAnimations.m_253186_(1.883067f, 0.060612f, -0.005051f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.066667f,
                                        KeyframeAnimations.m_253186_(1.930048f, 0.43646f, -0.036372f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.1f,
                                        KeyframeAnimations.m_253186_(2.040348f, 1.31886f, -0.109905f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.133333f,
                                        KeyframeAnimations.m_253186_(2.223325f, 2.78268f, -0.23189f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.166667f,
                                        KeyframeAnimations.m_253186_(2.476359f, 4.806948f, -0.400579f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.2f,
                                        KeyframeAnimations.m_253186_(2.787423f, 7.295466f, -0.607956f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.233333f,
                                        KeyframeAnimations.m_253186_(3.137667f, 10.097417f, -0.841451f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.3f,
                                        KeyframeAnimations.m_253186_(3.861606f, 15.888924f, -1.324077f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.333333f,
                                        KeyframeAnimations.m_253186_(4.186647f, 18.489252f, -1.540771f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.366667f,
                                        KeyframeAnimations.m_253186_(4.458713f, 20.665781f, -1.722148f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.4f,
                                        KeyframeAnimations.m_253186_(4.66346f, 22.303759f, -1.858647f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.433333f,
                                        KeyframeAnimations.m_253186_(4.795176f, 23.357483f, -1.946457f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.466667f,
                                        KeyframeAnimations.m_253186_(4.859353f, 23.870907f, -1.989242f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.5f,
                                        KeyframeAnimations.m_253186_(4.875271f, 23.998243f, -1.999854f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.533333f,
                                        KeyframeAnimations.m_253186_(4.866475f, 23.924013f, -1.99356f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.566667f,
                                        KeyframeAnimations.m_253186_(4.760784f, 23.033188f, -1.918067f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.6f,
                                        KeyframeAnimations.m_253186_(4.47005f, 20.58272f, -1.7104f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.633333f,
                                        KeyframeAnimations.m_253186_(3.961876f, 16.299536f, -1.347418f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.666667f,
                                        KeyframeAnimations.m_253186_(3.249383f, 10.294237f, -0.838495f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.7f,
                                        KeyframeAnimations.m_253186_(2.379975f, 2.966375f, -0.217489f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.766667f,
                                        KeyframeAnimations.m_253186_(0.464003f, -13.182533f, 1.151062f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.8f,
                                        KeyframeAnimations.m_253186_(-0.417504f, -20.61238f, 1.78071f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.833333f,
                                        KeyframeAnimations.m_253186_(-1.14829f, -26.77186f, 2.3027f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.866667f,
                                        KeyframeAnimations.m_253186_(-1.67814f, -31.237743f, 2.681165f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.9f,
                                        KeyframeAnimations.m_253186_(-1.989999f, -33.86627f, 2.903921f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.933333f,
                                        KeyframeAnimations.m_253186_(-2.111207f, -34.88788f, 2.990498f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.966667f,
                                        KeyframeAnimations.m_253186_(-2.12437f, -34.99907f, 2.99993f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.0f,
                                        KeyframeAnimations.m_253186_(-2.097358f, -34.81899f, 2.986424f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.033333f,
                                        KeyframeAnimations.m_253186_(-1.974414f, -33.999363f, 2.924952f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.066667f,
                                        KeyframeAnimations.m_253186_(-1.712474f, -32.253094f, 2.793982f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.1f,
                                        KeyframeAnimations.m_253186_(-1.298623f, -29.494087f, 2.587057f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.133333f,
                                        KeyframeAnimations.m_253186_(-0.74441f, -25.799335f, 2.30995f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.166667f,
                                        KeyframeAnimations.m_253186_(-0.080157f, -21.370981f, 1.977824f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.2f,
                                        KeyframeAnimations.m_253186_(0.65073f, -16.498402f, 1.61238f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.233333f,
                                        KeyframeAnimations.m_253186_(1.397449f, -11.520273f, 1.23902f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.266667f,
                                        KeyframeAnimations.m_253186_(2.107492f, -6.786653f, 0.883999f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.3f,
                                        KeyframeAnimations.m_253186_(2.732333f, -2.62105f, 0.571579f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.333333f,
                                        KeyframeAnimations.m_253186_(3.233115f, 0.717502f, 0.321187f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.366667f,
                                        KeyframeAnimations.m_253186_(3.586346f, 3.072369f, 0.144572f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.4f,
                                        KeyframeAnimations.m_253186_(3.789577f, 4.427244f, 0.042957f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.433333f,
                                        KeyframeAnimations.m_253186_(3.867101f, 4.944069f, 0.004195f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.5f,
                                        KeyframeAnimations.m_253186_(3.862438f, 4.967371f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.533333f,
                                        KeyframeAnimations.m_253186_(3.804503f, 4.822531f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.566667f,
                                        KeyframeAnimations.m_253186_(3.684115f, 4.521562f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.6f,
                                        KeyframeAnimations.m_253186_(3.499588f, 4.060243f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.633333f,
                                        KeyframeAnimations.m_253186_(3.261448f, 3.464894f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.7f,
                                        KeyframeAnimations.m_253186_(2.705972f, 2.076206f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.766667f,
                                        KeyframeAnimations.m_253186_(2.209715f, 0.835561f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.8f,
                                        KeyframeAnimations.m_253186_(2.037512f, 0.405054f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.833333f,
                                        KeyframeAnimations.m_253186_(1.930204f, 0.136785f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.9f,
                                        KeyframeAnimations.m_253186_(1.87549f, 0.0f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_)
                        }
                )
        );
    }

    /**
     * Adds "tail_4", which rests at (2.286183, 0, 0) and has the largest swing of the chain. Its
     * second component peaks at 27.999966 at 0.566667, bottoms at -39.97902 at 1.033333, and
     * returns to 4.98839 at 1.5. It then settles to 0 at 1.9.
     */
    private static void addTailSweepTail4Rotation(AnimationDefinition.Builder builder) {
        // Early on, the first component is rest + about 0.1071 × second (3/28) and the third is
        // about -0.0714 × second (-2/28). At 0.566667, 27.999966 gives 5.286179 and -1.999997.
        // From 1.566667 the third component is 0.0 and the first is rest + 0.4 × second; at 1.7,
        // 2.286183 + 0.4 × 2.682445 = 3.359161.
        builder.m_232279_(
                "tail_4",
                new AnimationChannel(
                        AnimationChannel.Targets.f_232251_,
                        new Keyframe[] {
                                new Keyframe(
                                        0.0f,
                                        KeyframeAnimations.m_253186_(2.286183f, 0.0f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.033333f,
                                        KeyframeAnimations.m_253186_(2.291811f, 0.052529f, -0.003752f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.066667f,
                                        KeyframeAnimations.m_253186_(2.327155f, 0.38241f, -0.027315f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.1f,
                                        KeyframeAnimations.m_253186_(2.411482f, 1.169461f, -0.083533f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.133333f,
                                        KeyframeAnimations.m_253186_(2.554062f, 2.500201f, -0.178586f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.166667f,
                                        KeyframeAnimations.m_253186_(2.75571f, 4.382257f, -0.313018f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.2f,
                                        KeyframeAnimations.m_253186_(3.010338f, 6.758777f, -0.48277f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.233333f,
                                        KeyframeAnimations.m_253186_(3.306486f, 9.522834f, -0.680202f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.3f,
                                        KeyframeAnimations.m_253186_(3.959963f, 15.621951f, -1.115854f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.333333f,
                                        KeyframeAnimations.m_253186_(4.281449f, 18.622482f, -1.330177f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.366667f,
                                        KeyframeAnimations.m_253186_(4.575859f, 21.370312f, -1.526451f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.4f,
                                        KeyframeAnimations.m_253186_(4.828071f, 23.724289f, -1.694592f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.433333f,
                                        KeyframeAnimations.m_253186_(5.02686f, 25.579653f, -1.827118f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.466667f,
                                        KeyframeAnimations.m_253186_(5.166443f, 26.88243f, -1.920173f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.5f,
                                        KeyframeAnimations.m_253186_(5.248024f, 27.643848f, -1.974561f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.533333f,
                                        KeyframeAnimations.m_253186_(5.281335f, 27.954756f, -1.996768f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.566667f,
                                        KeyframeAnimations.m_253186_(5.286179f, 27.999966f, -1.999997f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.6f,
                                        KeyframeAnimations.m_253186_(5.25697f, 27.71622f, -1.979134f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.633333f,
                                        KeyframeAnimations.m_253186_(5.093513f, 26.128355f, -1.862379f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.666667f,
                                        KeyframeAnimations.m_253186_(4.727794f, 22.575647f, -1.601151f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.7f,
                                        KeyframeAnimations.m_253186_(4.144623f, 16.91056f, -1.1846f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.733333f,
                                        KeyframeAnimations.m_253186_(3.370401f, 9.389546f, -0.631584f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.766667f,
                                        KeyframeAnimations.m_253186_(2.461875f, 0.563865f, 0.017363f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.8f,
                                        KeyframeAnimations.m_253186_(1.4949f, -8.829604f, 0.708059f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.833333f,
                                        KeyframeAnimations.m_253186_(0.5532f, -17.977552f, 1.380702f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.866667f,
                                        KeyframeAnimations.m_253186_(-0.282876f, -26.099424f, 1.977899f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.9f,
                                        KeyframeAnimations.m_253186_(-0.947586f, -32.55661f, 2.452692f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.933333f,
                                        KeyframeAnimations.m_253186_(-1.401044f, -36.961636f, 2.776591f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        0.966667f,
                                        KeyframeAnimations.m_253186_(-1.640455f, -39.287334f, 2.947598f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.0f,
                                        KeyframeAnimations.m_253186_(-1.711352f, -39.976055f, 2.99824f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.033333f,
                                        KeyframeAnimations.m_253186_(-1.71102f, -39.97902f, 2.998601f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.066667f,
                                        KeyframeAnimations.m_253186_(-1.657452f, -39.577263f, 2.971817f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.1f,
                                        KeyframeAnimations.m_253186_(-1.489095f, -38.314583f, 2.887639f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.133333f,
                                        KeyframeAnimations.m_253186_(-1.174082f, -35.95199f, 2.730132f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.166667f,
                                        KeyframeAnimations.m_253186_(-0.70871f, -32.461693f, 2.497446f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.2f,
                                        KeyframeAnimations.m_253186_(-0.111744f, -27.98445f, 2.198963f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.233333f,
                                        KeyframeAnimations.m_253186_(0.581267f, -22.786867f, 1.852458f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.3f,
                                        KeyframeAnimations.m_253186_(2.063453f, -11.670471f, 1.111365f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.333333f,
                                        KeyframeAnimations.m_253186_(2.74882f, -6.530219f, 0.768681f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.366667f,
                                        KeyframeAnimations.m_253186_(3.333994f, -2.141414f, 0.476094f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.4f,
                                        KeyframeAnimations.m_253186_(3.784849f, 1.239995f, 0.250667f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.433333f,
                                        KeyframeAnimations.m_253186_(4.084609f, 3.488197f, 0.100787f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.466667f,
                                        KeyframeAnimations.m_253186_(4.23954f, 4.650178f, 0.023321f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.5f,
                                        KeyframeAnimations.m_253186_(4.284635f, 4.98839f, 0.000774f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.566667f,
                                        KeyframeAnimations.m_253186_(4.247054f, 4.902177f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.6f,
                                        KeyframeAnimations.m_253186_(4.135935f, 4.624381f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.633333f,
                                        KeyframeAnimations.m_253186_(3.940279f, 4.135241f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.666667f,
                                        KeyframeAnimations.m_253186_(3.672141f, 3.464894f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.7f,
                                        KeyframeAnimations.m_253186_(3.359161f, 2.682445f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.766667f,
                                        KeyframeAnimations.m_253186_(2.745151f, 1.14742f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.8f,
                                        KeyframeAnimations.m_253186_(2.514291f, 0.570271f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.833333f,
                                        KeyframeAnimations.m_253186_(2.364921f, 0.196846f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.866667f,
                                        KeyframeAnimations.m_253186_(2.297536f, 0.028382f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(
                                        1.9f,
                                        KeyframeAnimations.m_253186_(2.286183f, 0.0f, 0.0f),
                                        AnimationChannel.Interpolations.f_232229_)
                        }
                )
        );
    }
}
