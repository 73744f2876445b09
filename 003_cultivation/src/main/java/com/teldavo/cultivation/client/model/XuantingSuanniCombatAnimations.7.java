package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/*
 * Thunder-call combat animation channels, one helper per model body part,
 * each adding its keyframes to an animation builder.
 */
public final class XuantingSuanniCombatAnimations {
    /**
     * The first and third values are equal in every key, so they must be edited as a pair. The
     * middle value alone pulses, for example to 1.03166 at 1.6 s and 1.0309 at 2.1 s. The channel
     * starts and ends at exactly 1.0, so the first and last frames match the unanimated values.
     */
    private static void addThunderCallChestScale(AnimationDefinition.Builder builder) {
        // The 1.35/1.4 s keys and the 1.85/1.9 s keys carry identical values, which holds the
        // chest flat between each pair. Deleting either key of a pair turns the hold into a slope
        // toward the neighbouring key.
        builder.m_232279_(
            "chest",
            new AnimationChannel(
                AnimationChannel.Targets.f_232252_,
                new Keyframe(
                    0.0F, KeyframeAnimations.m_253004_(1.0, 1.0, 1.0), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    0.4F, KeyframeAnimations.m_253004_(1.0066200494766235, 1.0067499876022339, 1.0066200494766235), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    0.6F, KeyframeAnimations.m_253004_(1.0082299709320068, 1.0144699811935425, 1.0082299709320068), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    0.9F, KeyframeAnimations.m_253004_(1.0125600099563599, 1.0127899646759033, 1.0125600099563599), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    1.1F, KeyframeAnimations.m_253004_(1.016260027885437, 1.0285999774932861, 1.016260027885437), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    1.15F, KeyframeAnimations.m_253004_(1.0169700384140015, 1.0298500061035156, 1.0169700384140015), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    1.35F, KeyframeAnimations.m_253004_(1.0180000066757202, 1.018339991569519, 1.0180000066757202), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    1.4F, KeyframeAnimations.m_253004_(1.0180000066757202, 1.018339991569519, 1.0180000066757202), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    1.6F, KeyframeAnimations.m_253004_(1.0180000066757202, 1.0316599607467651, 1.0180000066757202), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    1.7F, KeyframeAnimations.m_253004_(1.0180000066757202, 1.0291099548339844, 1.0180000066757202), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    1.85F, KeyframeAnimations.m_253004_(1.0180000066757202, 1.018339991569519, 1.0180000066757202), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    1.9F, KeyframeAnimations.m_253004_(1.0180000066757202, 1.018339991569519, 1.0180000066757202), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    2.1F, KeyframeAnimations.m_253004_(1.0175700187683105, 1.030900001525879, 1.0175700187683105), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    2.15F, KeyframeAnimations.m_253004_(1.016409993171692, 1.0288599729537964, 1.016409993171692), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    2.35F, KeyframeAnimations.m_253004_(1.0086699724197388, 1.008829951286316, 1.0086699724197388), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    2.6F, KeyframeAnimations.m_253004_(1.0048400163650513, 1.0085099935531616, 1.0048400163650513), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    2.8F, KeyframeAnimations.m_253004_(1.0018999576568604, 1.002210021018982, 1.0018999576568604), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    3.0F, KeyframeAnimations.m_253004_(1.0, 1.0, 1.0), AnimationChannel.Interpolations.f_232229_
                )
            )
        );
    }

    /**
     * The neck follows a curve shared with the ear, the head pitch and both legs. It is held at
     * its peak by 1.3 s, reaches 0.976 of that peak at 2.1 s and 0.324 at 2.45 s, then returns to
     * zero at 3.0 s. For example, -9.0 gives -8.78395 and then -2.91605. Rescale all the keys
     * together so this part stays in step with the others.
     */
    private static void addThunderCallNeckRotation(AnimationDefinition.Builder builder) {
        // Keyframe times are in seconds and must stay in ascending order within each channel.
        // Every channel here starts at 0.0 and ends at 3.0 with zero values, so the end of the
        // animation lands back on the rest pose.
        builder.m_232279_(
            "neck",
            new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe(
                    0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    0.45F, KeyframeAnimations.m_253186_(-3.69703F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    0.7F, KeyframeAnimations.m_253186_(-4.5648F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    1.1F, KeyframeAnimations.m_253186_(-8.13173F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    1.3F, KeyframeAnimations.m_253186_(-9.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    2.1F, KeyframeAnimations.m_253186_(-8.78395F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    2.45F, KeyframeAnimations.m_253186_(-2.91605F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    3.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_
                )
            )
        );
    }

    /**
     * The first value is the same shared curve with a -12.0 peak: -11.71193 at 2.1 s (0.976) and
     * -3.88807 at 2.45 s (0.324). The third value wobbles with the same numbers as horn_l. It
     * matches horn_l exactly at 0.9, 1.15 and 2.1 s, and reuses horn_l's ±0.57063 magnitude at
     * 1.65 and 1.9 s.
     */
    private static void addThunderCallHeadRotation(AnimationDefinition.Builder builder) {
        // The part name string must match the model part's name, or this channel reaches no part.
        builder.m_232279_(
            "head",
            new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe(
                    0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    0.15F, KeyframeAnimations.m_253186_(-0.98588F, 0.0F, 0.04688F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    0.45F, KeyframeAnimations.m_253186_(-4.92938F, 0.0F, -0.14487F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    0.75F, KeyframeAnimations.m_253186_(-6.55769F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    0.9F, KeyframeAnimations.m_253186_(-8.37049F, 0.0F, -0.39804F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    1.15F, KeyframeAnimations.m_253186_(-11.3136F, 0.0F, 0.53799F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    1.3F, KeyframeAnimations.m_253186_(-12.0F, 0.0F, -0.35267F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    1.65F, KeyframeAnimations.m_253186_(-12.0F, 0.0F, 0.57063F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    1.9F, KeyframeAnimations.m_253186_(-12.0F, 0.0F, -0.57063F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    2.1F, KeyframeAnimations.m_253186_(-11.71193F, 0.0F, 0.55694F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    2.45F, KeyframeAnimations.m_253186_(-3.88807F, 0.0F, -0.11427F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    3.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_
                )
            )
        );
    }

    /**
     * From 1.4 to 1.85 s the first value alternates between 6.23915 and 7.76085. That is 7.0 ±
     * 0.76085, a flutter about a steady open value. Outside that span it ramps up from zero and
     * back down to zero by 3.0 s.
     */
    private static void addThunderCallJawRotation(AnimationDefinition.Builder builder) {
        // Only the first value moves in this channel. The second and third values stay zero
        // throughout.
        builder.m_232279_(
            "jaw",
            new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe(
                    0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    0.55F, KeyframeAnimations.m_253186_(3.3616F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    0.85F, KeyframeAnimations.m_253186_(4.01552F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    1.15F, KeyframeAnimations.m_253186_(7.31692F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    1.4F, KeyframeAnimations.m_253186_(6.23915F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    1.6F, KeyframeAnimations.m_253186_(7.76085F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    1.85F, KeyframeAnimations.m_253186_(6.23915F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    2.1F, KeyframeAnimations.m_253186_(7.57454F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    2.4F, KeyframeAnimations.m_253186_(2.42291F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    3.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_
                )
            )
        );
    }

    /**
     * This is the shared curve with a -4.0 peak on the third value: -3.90398 at 2.1 s (0.976) and
     * -1.29602 at 2.45 s (0.324). It uses the same key times as the neck and both legs.
     */
    private static void addThunderCallEarLRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_(
            "ear_l",
            new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe(
                    0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    1.3F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -4.0F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    2.1F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -3.90398F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    2.45F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -1.29602F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    3.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_
                )
            )
        );
    }

    /**
     * Only the third value moves, alternating sign. It reaches ±0.57063 at its widest and settles
     * to zero by 3.0 s. Several keys equal head keys at the same times, so changing one side alone
     * breaks that match.
     */
    private static void addThunderCallHornLRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_(
            "horn_l",
            new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe(
                    0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    0.65F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.27204F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    0.9F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -0.39804F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    1.15F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.53799F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    1.35F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -0.57063F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    1.6F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.57063F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    1.85F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -0.57063F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    2.1F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.55694F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    2.35F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -0.27475F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    3.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_
                )
            )
        );
    }

    /**
     * From 1.35 to 1.9 s the first and third values swap between 8.14127 and 5.85873. Both pairs
     * sum to 14.0, so the sway trades between the two values while their total stays constant.
     * Keep that sum when retuning either value.
     */
    private static void addThunderCallManeLRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_(
            "mane_l",
            new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe(
                    0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    0.2F, KeyframeAnimations.m_253186_(0.85127F, 0.0F, 1.04204F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    0.4F, KeyframeAnimations.m_253186_(2.99471F, 0.0F, 2.1551F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    0.65F, KeyframeAnimations.m_253186_(2.79301F, 0.0F, 3.88115F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    0.9F, KeyframeAnimations.m_253186_(5.67887F, 0.0F, 4.0867F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    1.15F, KeyframeAnimations.m_253186_(5.52361F, 0.0F, 7.67559F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    1.35F, KeyframeAnimations.m_253186_(8.14127F, 0.0F, 5.85873F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    1.6F, KeyframeAnimations.m_253186_(5.85873F, 0.0F, 8.14127F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    1.9F, KeyframeAnimations.m_253186_(8.14127F, 0.0F, 5.85873F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    2.1F, KeyframeAnimations.m_253186_(5.71809F, 0.0F, 7.94583F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    2.15F, KeyframeAnimations.m_253186_(5.34117F, 0.0F, 7.42207F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    2.3F, KeyframeAnimations.m_253186_(4.56084F, 0.0F, 3.72585F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    2.4F, KeyframeAnimations.m_253186_(3.16158F, 0.0F, 2.27518F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    2.6F, KeyframeAnimations.m_253186_(1.57483F, 0.0F, 2.18837F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    3.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_
                )
            )
        );
    }

    /**
     * The keys are identical to hind_leg_l: -2.5 at 1.3 s, -2.43999 at 2.1 s and -0.81001 at 2.45
     * s. That is the shared 0.976/0.324 curve again. Change both legs together or they will drift
     * apart mid-animation.
     */
    private static void addThunderCallFrontLegLRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_(
            "front_leg_l",
            new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe(
                    0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    1.3F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -2.5F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    2.1F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -2.43999F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    2.45F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -0.81001F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    3.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_
                )
            )
        );
    }

    /**
     * Both keys are zero, so this part is held still for the whole run. The 3.0 s key makes the
     * channel span the same three seconds as the moving parts.
     */
    private static void addThunderCallFrontShinLRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_(
            "front_shin_l",
            new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe(
                    0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    3.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_
                )
            )
        );
    }

    /**
     * Same as front_shin_l: two zero keys, at 0.0 and 3.0 s, hold the part at rest for the whole
     * three seconds.
     */
    private static void addThunderCallFrontPawLRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_(
            "front_paw_l",
            new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe(
                    0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    3.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_
                )
            )
        );
    }

    /**
     * Two zero keys hold this toe still for the three seconds.
     */
    private static void addThunderCallFrontToeLM1Rotation(AnimationDefinition.Builder builder) {
        builder.m_232279_(
            "front_toe_l_m1",
            new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe(
                    0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    3.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_
                )
            )
        );
    }

    /**
     * Two zero keys hold this toe still for the three seconds.
     */
    private static void addThunderCallFrontToeL0Rotation(AnimationDefinition.Builder builder) {
        builder.m_232279_(
            "front_toe_l_0",
            new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe(
                    0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    3.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_
                )
            )
        );
    }

    /**
     * Two zero keys hold this toe still for the three seconds.
     */
    private static void addThunderCallFrontToeLP1Rotation(AnimationDefinition.Builder builder) {
        builder.m_232279_(
            "front_toe_l_p1",
            new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe(
                    0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    3.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_
                )
            )
        );
    }

    /**
     * This channel mirrors front_leg_l key for key, so both legs tilt by the same third value at
     * the same times.
     */
    private static void addThunderCallHindLegLRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_(
            "hind_leg_l",
            new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe(
                    0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    1.3F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -2.5F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    2.1F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -2.43999F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    2.45F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -0.81001F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    3.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_
                )
            )
        );
    }

}
