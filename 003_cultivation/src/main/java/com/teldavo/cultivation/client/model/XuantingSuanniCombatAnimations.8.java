package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

// Private helpers that add rotation channels for the thunder call animation
// to a given animation builder.
public final class XuantingSuanniCombatAnimations {
    /**
     * Every channel here starts at 0.0 and ends at 3.0 with all three components at zero. Each
     * part therefore begins and finishes at rest, and all channels cover the same 3.0 s span.
     * Keyframe times within a channel ascend, and every keyframe uses the same interpolation
     * constant. This channel has only those two rest keyframes, so hind_shin_l is held at zero for
     * the whole span.
     */
    private static void addThunderCallHindShinLRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("hind_shin_l", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0f, KeyframeAnimations.m_253186_((float) 0.0f, (float) 0.0f, (float) 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.0f, KeyframeAnimations.m_253186_((float) 0.0f, (float) 0.0f, (float) 0.0f), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * This channel has only rest keyframes, zero at both 0.0 and 3.0, so hind_paw_l does not move.
     */
    private static void addThunderCallHindPawLRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("hind_paw_l", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0f, KeyframeAnimations.m_253186_((float) 0.0f, (float) 0.0f, (float) 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.0f, KeyframeAnimations.m_253186_((float) 0.0f, (float) 0.0f, (float) 0.0f), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * The Z values have the same shape as front_leg_r and hind_leg_r, scaled by 4.0 instead of
     * 2.5. For example, 3.90398 / 4 = 0.976 and 1.29602 / 4 = 0.324, which match 2.43999 / 2.5 and
     * 0.81001 / 2.5. Editing one of these three channels alone breaks their shared timing at 1.3,
     * 2.1 and 2.45.
     */
    private static void addThunderCallEarRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("ear_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0f, KeyframeAnimations.m_253186_((float) 0.0f, (float) 0.0f, (float) 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.3f, KeyframeAnimations.m_253186_((float) 0.0f, (float) 0.0f, (float) 4.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.1f, KeyframeAnimations.m_253186_((float) 0.0f, (float) 0.0f, (float) 3.90398f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.45f, KeyframeAnimations.m_253186_((float) 0.0f, (float) 0.0f, (float) 1.29602f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.0f, KeyframeAnimations.m_253186_((float) 0.0f, (float) 0.0f, (float) 0.0f), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Z changes sign about every 0.25 s. It grows from -0.27204 to a plateau of ±0.57063 between
     * 1.35 and 1.85, shrinks to 0.27475 at 2.35, then settles at 0. Keeping the signs alternating
     * is what keeps the motion back and forth instead of a one-sided tilt.
     */
    private static void addThunderCallHornRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("horn_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0f, KeyframeAnimations.m_253186_((float) 0.0f, (float) 0.0f, (float) 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.65f, KeyframeAnimations.m_253186_((float) 0.0f, (float) 0.0f, (float) -0.27204f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.9f, KeyframeAnimations.m_253186_((float) 0.0f, (float) 0.0f, (float) 0.39804f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.15f, KeyframeAnimations.m_253186_((float) 0.0f, (float) 0.0f, (float) -0.53799f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.35f, KeyframeAnimations.m_253186_((float) 0.0f, (float) 0.0f, (float) 0.57063f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.6f, KeyframeAnimations.m_253186_((float) 0.0f, (float) 0.0f, (float) -0.57063f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.85f, KeyframeAnimations.m_253186_((float) 0.0f, (float) 0.0f, (float) 0.57063f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.1f, KeyframeAnimations.m_253186_((float) 0.0f, (float) 0.0f, (float) -0.55694f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.35f, KeyframeAnimations.m_253186_((float) 0.0f, (float) 0.0f, (float) 0.27475f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.0f, KeyframeAnimations.m_253186_((float) 0.0f, (float) 0.0f, (float) 0.0f), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Between 1.35 and 1.9, X and Z trade magnitudes: (8.14127, -5.85873), then (5.85873,
     * -8.14127), then back again. In each of these pairs the absolute values sum to 14, so the
     * swing shifts between the two axes while the total stays fixed. Y is 0 in every keyframe.
     */
    private static void addThunderCallManeRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("mane_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0f, KeyframeAnimations.m_253186_((float) 0.0f, (float) 0.0f, (float) 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.2f, KeyframeAnimations.m_253186_((float) 0.85127f, (float) 0.0f, (float) -1.04204f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.4f, KeyframeAnimations.m_253186_((float) 2.99471f, (float) 0.0f, (float) -2.1551f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.65f, KeyframeAnimations.m_253186_((float) 2.79301f, (float) 0.0f, (float) -3.88115f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.9f, KeyframeAnimations.m_253186_((float) 5.67887f, (float) 0.0f, (float) -4.0867f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.15f, KeyframeAnimations.m_253186_((float) 5.52361f, (float) 0.0f, (float) -7.67559f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.35f, KeyframeAnimations.m_253186_((float) 8.14127f, (float) 0.0f, (float) -5.85873f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.6f, KeyframeAnimations.m_253186_((float) 5.85873f, (float) 0.0f, (float) -8.14127f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.9f, KeyframeAnimations.m_253186_((float) 8.14127f, (float) 0.0f, (float) -5.85873f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.1f, KeyframeAnimations.m_253186_((float) 5.71809f, (float) 0.0f, (float) -7.94583f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.15f, KeyframeAnimations.m_253186_((float) 5.34117f, (float) 0.0f, (float) -7.42207f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.3f, KeyframeAnimations.m_253186_((float) 4.56084f, (float) 0.0f, (float) -3.72585f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.4f, KeyframeAnimations.m_253186_((float) 3.16158f, (float) 0.0f, (float) -2.27518f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.6f, KeyframeAnimations.m_253186_((float) 1.57483f, (float) 0.0f, (float) -2.18837f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.0f, KeyframeAnimations.m_253186_((float) 0.0f, (float) 0.0f, (float) 0.0f), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * front_leg_r and hind_leg_r have identical keyframes, so both legs on this side move in step.
     * Z peaks at 2.5 at 1.3, stays near 2.44 until 2.1, drops to 0.81001 at 2.45, then returns to
     * zero. Change both channels together.
     */
    private static void addThunderCallFrontLegRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("front_leg_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0f, KeyframeAnimations.m_253186_((float) 0.0f, (float) 0.0f, (float) 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.3f, KeyframeAnimations.m_253186_((float) 0.0f, (float) 0.0f, (float) 2.5f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.1f, KeyframeAnimations.m_253186_((float) 0.0f, (float) 0.0f, (float) 2.43999f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.45f, KeyframeAnimations.m_253186_((float) 0.0f, (float) 0.0f, (float) 0.81001f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.0f, KeyframeAnimations.m_253186_((float) 0.0f, (float) 0.0f, (float) 0.0f), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * This channel has only rest keyframes and holds front_shin_r at zero. Only the upper leg on
     * this side moves.
     */
    private static void addThunderCallFrontShinRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("front_shin_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0f, KeyframeAnimations.m_253186_((float) 0.0f, (float) 0.0f, (float) 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.0f, KeyframeAnimations.m_253186_((float) 0.0f, (float) 0.0f, (float) 0.0f), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * This channel has only rest keyframes and holds front_paw_r at zero for the full 3.0 s.
     */
    private static void addThunderCallFrontPawRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("front_paw_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0f, KeyframeAnimations.m_253186_((float) 0.0f, (float) 0.0f, (float) 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.0f, KeyframeAnimations.m_253186_((float) 0.0f, (float) 0.0f, (float) 0.0f), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * This is a rest-only toe channel. front_toe_r_m1, front_toe_r_0 and front_toe_r_p1 all stay
     * at zero.
     */
    private static void addThunderCallFrontToeRM1Rotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("front_toe_r_m1", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0f, KeyframeAnimations.m_253186_((float) 0.0f, (float) 0.0f, (float) 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.0f, KeyframeAnimations.m_253186_((float) 0.0f, (float) 0.0f, (float) 0.0f), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * This channel has only rest keyframes, the same as the other front_toe_r channels.
     */
    private static void addThunderCallFrontToeR0Rotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("front_toe_r_0", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0f, KeyframeAnimations.m_253186_((float) 0.0f, (float) 0.0f, (float) 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.0f, KeyframeAnimations.m_253186_((float) 0.0f, (float) 0.0f, (float) 0.0f), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * This channel has only rest keyframes, the same as the other front_toe_r channels.
     */
    private static void addThunderCallFrontToeRP1Rotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("front_toe_r_p1", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0f, KeyframeAnimations.m_253186_((float) 0.0f, (float) 0.0f, (float) 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.0f, KeyframeAnimations.m_253186_((float) 0.0f, (float) 0.0f, (float) 0.0f), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * This channel has the same keyframes as front_leg_r, and it also follows the ear_r profile
     * scaled to 2.5.
     */
    private static void addThunderCallHindLegRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("hind_leg_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0f, KeyframeAnimations.m_253186_((float) 0.0f, (float) 0.0f, (float) 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.3f, KeyframeAnimations.m_253186_((float) 0.0f, (float) 0.0f, (float) 2.5f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.1f, KeyframeAnimations.m_253186_((float) 0.0f, (float) 0.0f, (float) 2.43999f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.45f, KeyframeAnimations.m_253186_((float) 0.0f, (float) 0.0f, (float) 0.81001f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.0f, KeyframeAnimations.m_253186_((float) 0.0f, (float) 0.0f, (float) 0.0f), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * This channel has only rest keyframes, so hind_shin_r stays at zero while hind_leg_r moves.
     */
    private static void addThunderCallHindShinRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("hind_shin_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0f, KeyframeAnimations.m_253186_((float) 0.0f, (float) 0.0f, (float) 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.0f, KeyframeAnimations.m_253186_((float) 0.0f, (float) 0.0f, (float) 0.0f), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * This channel has only rest keyframes, so hind_paw_r stays at zero for the full span.
     */
    private static void addThunderCallHindPawRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("hind_paw_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0f, KeyframeAnimations.m_253186_((float) 0.0f, (float) 0.0f, (float) 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.0f, KeyframeAnimations.m_253186_((float) 0.0f, (float) 0.0f, (float) 0.0f), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * X climbs to 5.0 by 1.3 and holds there through 2.05. Over that time Y sweeps from 4.97867,
     * through 0 at 1.7, to -4.80913. The keyframes at 1.5 and 1.9 mirror each other (Y ±3.36848, Z
     * 1.47802 in both), so the sweep is symmetric about 1.7.
     */
    private static void addThunderCallTail1Rotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("tail_1", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0f, KeyframeAnimations.m_253186_((float) 0.0f, (float) 0.0f, (float) 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.45f, KeyframeAnimations.m_253186_((float) 2.05391f, (float) -2.04515f, (float) -0.0758f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.6f, KeyframeAnimations.m_253186_((float) 2.28504f, (float) -1.8235f, (float) -0.55082f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.8f, KeyframeAnimations.m_253186_((float) 2.96296f, (float) -0.54444f, (float) -1.16501f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.0f, KeyframeAnimations.m_253186_((float) 4.032f, (float) 2.12257f, (float) -1.37123f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.15f, KeyframeAnimations.m_253186_((float) 4.714f, (float) 4.2198f, (float) -0.84048f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.3f, KeyframeAnimations.m_253186_((float) 5.0f, (float) 4.97867f, (float) 0.18454f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.5f, KeyframeAnimations.m_253186_((float) 5.0f, (float) 3.36848f, (float) 1.47802f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.7f, KeyframeAnimations.m_253186_((float) 5.0f, (float) 0.0f, (float) 2.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.9f, KeyframeAnimations.m_253186_((float) 5.0f, (float) -3.36848f, (float) 1.47802f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.05f, KeyframeAnimations.m_253186_((float) 5.0f, (float) -4.80913f, (float) 0.54733f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.15f, KeyframeAnimations.m_253186_((float) 4.5583f, (float) -4.53885f, (float) -0.16823f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.25f, KeyframeAnimations.m_253186_((float) 3.54047f, (float) -3.1693f, (float) -0.63125f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.4f, KeyframeAnimations.m_253186_((float) 1.9417f, (float) -1.02217f, (float) -0.66035f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.55f, KeyframeAnimations.m_253186_((float) 1.458f, (float) 0.0f, (float) -0.5832f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.7f, KeyframeAnimations.m_253186_((float) 0.972f, (float) 0.51169f, (float) -0.33056f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.0f, KeyframeAnimations.m_253186_((float) 0.0f, (float) 0.0f, (float) 0.0f), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * This follows the same sweep as tail_1 but later and wider. Y peaks at 7.49946 at 1.4,
     * compared with 4.97867 at 1.3 on tail_1. That is about 1.5 times larger and 0.1 s behind. X
     * is again capped at 5.0, held from 1.4 to 1.95.
     */
    private static void addThunderCallTail2Rotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("tail_2", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0f, KeyframeAnimations.m_253186_((float) 0.0f, (float) 0.0f, (float) 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.2f, KeyframeAnimations.m_253186_((float) 0.67618f, (float) -0.28925f, (float) 0.38886f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.5f, KeyframeAnimations.m_253186_((float) 2.1976f, (float) -3.2473f, (float) 0.22672f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.75f, KeyframeAnimations.m_253186_((float) 2.73237f, (float) -2.99552f, (float) -1.11893f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.9f, KeyframeAnimations.m_253186_((float) 3.4877f, (float) -1.3712f, (float) -2.01946f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.1f, KeyframeAnimations.m_253186_((float) 4.51763f, (float) 3.09309f, (float) -2.41174f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.25f, KeyframeAnimations.m_253186_((float) 4.96496f, (float) 6.37853f, (float) -1.53773f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.4f, KeyframeAnimations.m_253186_((float) 5.0f, (float) 7.49946f, (float) 0.036f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.55f, KeyframeAnimations.m_253186_((float) 5.0f, (float) 6.3288f, (float) 1.60979f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.75f, KeyframeAnimations.m_253186_((float) 5.0f, (float) 1.96577f, (float) 2.89512f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.95f, KeyframeAnimations.m_253186_((float) 5.0f, (float) -3.42335f, (float) 2.66925f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.1f, KeyframeAnimations.m_253186_((float) 4.87997f, (float) -6.26934f, (float) 1.5114f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.2f, KeyframeAnimations.m_253186_((float) 4.09259f, (float) -6.04746f, (float) 0.42221f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.3f, KeyframeAnimations.m_253186_((float) 2.95953f, (float) -4.35361f, (float) -0.34721f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.45f, KeyframeAnimations.m_253186_((float) 1.62003f, (float) -1.77605f, (float) -0.66342f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.65f, KeyframeAnimations.m_253186_((float) 1.176f, (float) -0.14167f, (float) -0.70332f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.0f, KeyframeAnimations.m_253186_((float) 0.0f, (float) 0.0f, (float) 0.0f), AnimationChannel.Interpolations.f_232229_)}));
    }
}
