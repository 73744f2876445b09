package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

// Private helpers that each add one rotation channel for a body part to a riving-peak
// combat animation builder.
public final class XuantingSuanniCombatAnimations {
    /**
     * Same keys as hind_paw_r; the left and right hind paws share one curve rather than mirroring
     * each other.
     */
    private static void addRivingPeakHindPawLRotation(AnimationDefinition.Builder builder) {
        // Keyframe times must stay in ascending order. Each channel begins at zero at 0.0 and ends
        // at zero at 1.3, so every part starts and finishes at rest and all channels span the same
        // length. Moving the last key off 1.3 would make this channel end at a different time from
        // the others.
        builder.m_232279_("hind_paw_l", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.075f, KeyframeAnimations.m_253186_((float)1.32030f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.225f, KeyframeAnimations.m_253186_((float)6.48148f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.275f, KeyframeAnimations.m_253186_((float)6.98795f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.325f, KeyframeAnimations.m_253186_((float)5.61748f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.4f, KeyframeAnimations.m_253186_((float)0.40172f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.475f, KeyframeAnimations.m_253186_((float)-3.36036f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.55f, KeyframeAnimations.m_253186_((float)-5.32864f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.825f, KeyframeAnimations.m_253186_((float)-2.47633f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.3f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Only the third component moves; its curve matches front_shin_r key for key.
     */
    private static void addRivingPeakEarRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("ear_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.325f, KeyframeAnimations.m_253186_(0.0f, 0.0f, (float)0.19571f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.5f, KeyframeAnimations.m_253186_(0.0f, 0.0f, (float)4.96707f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.825f, KeyframeAnimations.m_253186_(0.0f, 0.0f, (float)2.06361f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.3f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Two identical zero keys hold this part at rest for the whole 0.0 to 1.3 span.
     */
    private static void addRivingPeakHornRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("horn_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.3f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * From 0.35 on, the second and third components keep a fixed 2 to -3 ratio, e.g. 1.85185 and
     * -2.77778 at 0.475, and 0.28615 and -0.42922 at 0.35; keep that ratio when retuning either
     * one.
     */
    private static void addRivingPeakManeRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("mane_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.225f, KeyframeAnimations.m_253186_((float)-3.70370f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.3f, KeyframeAnimations.m_253186_((float)-3.77852f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.35f, KeyframeAnimations.m_253186_((float)-1.65542f, (float)0.28615f, (float)-0.42922f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.475f, KeyframeAnimations.m_253186_((float)6.15301f, (float)1.85185f, (float)-2.77778f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.525f, KeyframeAnimations.m_253186_((float)7.42493f, (float)1.97813f, (float)-2.96719f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.575f, KeyframeAnimations.m_253186_((float)6.80297f, (float)1.74143f, (float)-2.61215f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.75f, KeyframeAnimations.m_253186_((float)1.53851f, (float)1.11597f, (float)-1.67396f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.9f, KeyframeAnimations.m_253186_((float)2.04026f, (float)0.77257f, (float)-1.15885f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.3f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * The values at 0.225 across the channels share one base step of about 0.925926: tail y
     * 9.25926 is 10 steps, hind 6.48148 is 7, this leg's 4.62963 is 5, mane 3.70370 is 4 and tail
     * x 2.77778 is 3. Scaling one channel alone breaks that proportion.
     */
    private static void addRivingPeakFrontLegRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("front_leg_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.075f, KeyframeAnimations.m_253186_((float)0.94307f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.225f, KeyframeAnimations.m_253186_((float)4.62963f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.3f, KeyframeAnimations.m_253186_((float)4.72314f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.35f, KeyframeAnimations.m_253186_((float)2.21234f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.425f, KeyframeAnimations.m_253186_((float)-3.76156f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.475f, KeyframeAnimations.m_253186_((float)-6.76533f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.525f, KeyframeAnimations.m_253186_((float)-8.29210f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.65f, KeyframeAnimations.m_253186_(-7.10000f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.825f, KeyframeAnimations.m_253186_(-3.71450f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.3f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Uses the same times and values as ear_r (0.19571, 4.96707, 2.06361), but on the first
     * component where ear_r uses the third.
     */
    private static void addRivingPeakFrontShinRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("front_shin_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.325f, KeyframeAnimations.m_253186_((float)0.19571f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.5f, KeyframeAnimations.m_253186_((float)4.96707f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.825f, KeyframeAnimations.m_253186_((float)2.06361f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.3f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Through 0.225 this negates front_leg_r (-0.94307 against 0.94307, -4.62963 against 4.62963),
     * then keys at 0.275 and 0.4 differ from the leg's 0.3 and 0.425, so the two stop cancelling
     * exactly after that.
     */
    private static void addRivingPeakFrontPawRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("front_paw_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.075f, KeyframeAnimations.m_253186_((float)-0.94307f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.225f, KeyframeAnimations.m_253186_((float)-4.62963f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.275f, KeyframeAnimations.m_253186_((float)-4.99139f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.325f, KeyframeAnimations.m_253186_((float)-4.02367f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.4f, KeyframeAnimations.m_253186_((float)-0.41960f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.475f, KeyframeAnimations.m_253186_((float)2.13570f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.55f, KeyframeAnimations.m_253186_((float)3.53856f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.825f, KeyframeAnimations.m_253186_((float)1.65089f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.3f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Held at zero from 0.0 to 1.3, like the other front toes.
     */
    private static void addRivingPeakFrontToeRM1Rotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("front_toe_r_m1", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.3f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Held at zero from 0.0 to 1.3, like the other front toes.
     */
    private static void addRivingPeakFrontToeR0Rotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("front_toe_r_0", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.3f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Held at zero from 0.0 to 1.3, like the other front toes.
     */
    private static void addRivingPeakFrontToeRP1Rotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("front_toe_r_p1", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.3f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Every value here is the negation of hind_paw_r at the same time, e.g. 6.48148 at 0.225
     * becomes -6.48148, so leg and paw cancel out at each key; change both sides together to keep
     * that.
     */
    private static void addRivingPeakHindLegRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("hind_leg_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.075f, KeyframeAnimations.m_253186_((float)-1.32030f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.225f, KeyframeAnimations.m_253186_((float)-6.48148f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.275f, KeyframeAnimations.m_253186_((float)-6.98795f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.325f, KeyframeAnimations.m_253186_((float)-5.61748f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.4f, KeyframeAnimations.m_253186_((float)-0.40172f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.475f, KeyframeAnimations.m_253186_((float)3.36036f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.55f, KeyframeAnimations.m_253186_((float)5.32864f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.825f, KeyframeAnimations.m_253186_((float)2.47633f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.3f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Held at zero from 0.0 to 1.3, while the hind leg and paw above it move.
     */
    private static void addRivingPeakHindShinRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("hind_shin_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.3f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Identical to hind_paw_l key for key, so both hind paws move together; editing one without
     * the other breaks that match.
     */
    private static void addRivingPeakHindPawRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("hind_paw_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.075f, KeyframeAnimations.m_253186_((float)1.32030f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.225f, KeyframeAnimations.m_253186_((float)6.48148f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.275f, KeyframeAnimations.m_253186_((float)6.98795f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.325f, KeyframeAnimations.m_253186_((float)5.61748f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.4f, KeyframeAnimations.m_253186_((float)0.40172f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.475f, KeyframeAnimations.m_253186_((float)-3.36036f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.55f, KeyframeAnimations.m_253186_((float)-5.32864f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.825f, KeyframeAnimations.m_253186_((float)-2.47633f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.3f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Two components move together, with the first at about -0.3 times the second, e.g. -0.56584
     * against 1.88615 and -2.77778 against 9.25926. The ratio drifts slightly after the swing
     * crosses zero near 0.4. This is the only channel with a key at 1.2, which eases the last step
     * to rest.
     */
    private static void addRivingPeakTail1Rotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("tail_1", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.075f, KeyframeAnimations.m_253186_((float)-0.56584f, (float)1.88615f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.225f, KeyframeAnimations.m_253186_((float)-2.77778f, (float)9.25926f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.275f, KeyframeAnimations.m_253186_((float)-2.99484f, (float)9.98279f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.3f, KeyframeAnimations.m_253186_((float)-2.83389f, (float)9.44629f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.325f, KeyframeAnimations.m_253186_((float)-2.35157f, (float)7.85162f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.425f, KeyframeAnimations.m_253186_((float)1.35935f, (float)-4.31747f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.475f, KeyframeAnimations.m_253186_((float)2.76290f, (float)-8.90104f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.5f, KeyframeAnimations.m_253186_((float)3.31374f, (float)-10.71467f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.55f, KeyframeAnimations.m_253186_((float)3.62176f, (float)-11.76032f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.675f, KeyframeAnimations.m_253186_((float)2.97706f, (float)-9.67545f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.825f, KeyframeAnimations.m_253186_((float)1.65089f, (float)-5.36539f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.95f, KeyframeAnimations.m_253186_((float)1.39808f, (float)-4.54376f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.2f, KeyframeAnimations.m_253186_((float)0.20192f, (float)-0.65624f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.3f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)}));
    }

}
