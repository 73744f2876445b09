package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Each private static helper adds one channel to the builder it is given. The channel is keyed by
 * a part-name string, and its keyframes run in rising time order. Keep that order when adding
 * keys.
 */
public final class XuantingSuanniCombatAnimations {

    /**
     * The z value stays 0.875 of the x value at every key. For example 8.0 gives 7.0, 6.75 gives
     * 5.90625 and 2.168 gives 1.897. Scale both axes together to keep that tilt.
     */
    private static void addRoarEarRRotation(AnimationDefinition.Builder rotation) {
        rotation.m_232279_("ear_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.55F, KeyframeAnimations.m_253186_(0.34375F, 0.0F, 0.30078F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.8F, KeyframeAnimations.m_253186_(6.75F, 0.0F, 5.90625F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.9F, KeyframeAnimations.m_253186_(8.0F, 0.0F, 7.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.75F, KeyframeAnimations.m_253186_(7.832F, 0.0F, 6.853F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.15F, KeyframeAnimations.m_253186_(2.168F, 0.0F, 1.897F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.8F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Both keys are zero, at 0.0 and 2.8. The part gets no offset over the same 2.8 span as the
     * moving roar channels.
     */
    private static void addRoarHornRRotation(AnimationDefinition.Builder rotation) {
        rotation.m_232279_("horn_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.8F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * The peak repeats: 9.23637 x at 0.9 and 1.35, and 6.76363 x at 1.1 and 1.65. Each pair sums
     * to 16, so x swings evenly around 8 between those times. Z stays negative at every key except
     * the zero ends.
     */
    private static void addRoarManeRRotation(AnimationDefinition.Builder rotation) {
        rotation.m_232279_("mane_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.55F, KeyframeAnimations.m_253186_(0.31092F, 0.0F, -0.32604F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.65F, KeyframeAnimations.m_253186_(2.14005F, 0.0F, -2.51576F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.75F, KeyframeAnimations.m_253186_(5.46875F, 0.0F, -4.78516F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.85F, KeyframeAnimations.m_253186_(8.8395F, 0.0F, -5.78903F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.9F, KeyframeAnimations.m_253186_(9.23637F, 0.0F, -6.04894F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.1F, KeyframeAnimations.m_253186_(6.76363F, 0.0F, -7.95106F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.2F, KeyframeAnimations.m_253186_(7.23588F, 0.0F, -7.58779F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.35F, KeyframeAnimations.m_253186_(9.23637F, 0.0F, -6.04894F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.65F, KeyframeAnimations.m_253186_(6.76363F, 0.0F, -7.95106F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.8F, KeyframeAnimations.m_253186_(8.08052F, 0.0F, -5.91206F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.85F, KeyframeAnimations.m_253186_(7.74008F, 0.0F, -5.06901F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.05F, KeyframeAnimations.m_253186_(2.98118F, 0.0F, -3.12617F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.15F, KeyframeAnimations.m_253186_(1.83294F, 0.0F, -2.15474F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.35F, KeyframeAnimations.m_253186_(1.9483F, 0.0F, -1.27595F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.8F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * The peak x value of 4.0 comes at 0.45, which is before the ear, mane and tail peaks. The
     * channel returns to zero by 2.8.
     */
    private static void addRoarFrontLegRRotation(AnimationDefinition.Builder rotation) {
        rotation.m_232279_("front_leg_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.45F, KeyframeAnimations.m_253186_(4.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.9F, KeyframeAnimations.m_253186_(2.0F, 0.0F, 2.3F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.75F, KeyframeAnimations.m_253186_(1.22473F, 0.0F, 2.2517F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.15F, KeyframeAnimations.m_253186_(0.91658F, 0.0F, 0.6233F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.8F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * This has only zero keys, at 0.0 and 2.8, the same span as the moving roar channels.
     */
    private static void addRoarFrontShinRRotation(AnimationDefinition.Builder rotation) {
        rotation.m_232279_("front_shin_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.8F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * This has only zero keys, at 0.0 and 2.8.
     */
    private static void addRoarFrontPawRRotation(AnimationDefinition.Builder rotation) {
        rotation.m_232279_("front_paw_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.8F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * This has only zero keys, at 0.0 and 2.8.
     */
    private static void addRoarFrontToeRM1Rotation(AnimationDefinition.Builder rotation) {
        rotation.m_232279_("front_toe_r_m1", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.8F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * This has only zero keys, at 0.0 and 2.8.
     */
    private static void addRoarFrontToeR0Rotation(AnimationDefinition.Builder rotation) {
        rotation.m_232279_("front_toe_r_0", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.8F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * This has only zero keys, at 0.0 and 2.8.
     */
    private static void addRoarFrontToeRP1Rotation(AnimationDefinition.Builder rotation) {
        rotation.m_232279_("front_toe_r_p1", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.8F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * The x values are the front_leg_r x values times -0.75, so the hind leg swings the other way:
     * 4.0 gives -3.0 and 1.22473 gives -0.91854. The z values match front_leg_r at every time,
     * from 0.45 to 2.8. Edit both methods together.
     */
    private static void addRoarHindLegRRotation(AnimationDefinition.Builder rotation) {
        rotation.m_232279_("hind_leg_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.45F, KeyframeAnimations.m_253186_(-3.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.9F, KeyframeAnimations.m_253186_(-1.5F, 0.0F, 2.3F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.75F, KeyframeAnimations.m_253186_(-0.91854F, 0.0F, 2.2517F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.15F, KeyframeAnimations.m_253186_(-0.68743F, 0.0F, 0.6233F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.8F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * This has only zero keys, at 0.0 and 2.8.
     */
    private static void addRoarHindShinRRotation(AnimationDefinition.Builder rotation) {
        rotation.m_232279_("hind_shin_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.8F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * This has only zero keys, at 0.0 and 2.8.
     */
    private static void addRoarHindPawRRotation(AnimationDefinition.Builder rotation) {
        rotation.m_232279_("hind_paw_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.8F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * All four tail channels use x 0.21484 at 0.55 (tail_tip has no key there) and x 1.355 at
     * 2.15. Changing one of these shared values in only one channel makes the tail parts drift
     * apart.
     */
    private static void addRoarTail1Rotation(AnimationDefinition.Builder rotation) {
        rotation.m_232279_("tail_1", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.55F, KeyframeAnimations.m_253186_(0.21484F, -0.16223F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.8F, KeyframeAnimations.m_253186_(4.21875F, -3.29038F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.9F, KeyframeAnimations.m_253186_(5.0F, -3.60388F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.8F, KeyframeAnimations.m_253186_(4.61F, 2.88339F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.15F, KeyframeAnimations.m_253186_(1.355F, 1.07718F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.8F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Y first goes negative, down to -5.99286 at 0.9, then turns positive after 1.2. The x value
     * holds at 5.0 from 0.9 to 1.7 while y changes.
     */
    private static void addRoarTail2Rotation(AnimationDefinition.Builder rotation) {
        rotation.m_232279_("tail_2", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.55F, KeyframeAnimations.m_253186_(0.21484F, -0.19098F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.8F, KeyframeAnimations.m_253186_(4.21875F, -4.98465F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.9F, KeyframeAnimations.m_253186_(5.0F, -5.99286F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.2F, KeyframeAnimations.m_253186_(5.0F, -4.50292F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.7F, KeyframeAnimations.m_253186_(5.0F, 1.61888F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.85F, KeyframeAnimations.m_253186_(4.19F, 2.87954F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.15F, KeyframeAnimations.m_253186_(1.355F, 1.55912F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.8F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Y reaches its lowest value, -7.99915, at 1.05. That is later than tail_1 and tail_2 but
     * earlier than tail_tip.
     */
    private static void addRoarTail3Rotation(AnimationDefinition.Builder rotation) {
        rotation.m_232279_("tail_3", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.55F, KeyframeAnimations.m_253186_(0.21484F, -0.14461F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.65F, KeyframeAnimations.m_253186_(1.58203F, -1.54914F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.85F, KeyframeAnimations.m_253186_(4.78516F, -6.8488F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.05F, KeyframeAnimations.m_253186_(5.0F, -7.99915F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.35F, KeyframeAnimations.m_253186_(5.0F, -6.32682F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.75F, KeyframeAnimations.m_253186_(4.895F, -0.11436F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.95F, KeyframeAnimations.m_253186_(3.125F, 2.10341F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.15F, KeyframeAnimations.m_253186_(1.355F, 1.67509F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.8F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * The first two keys are both zero, so the tip does not move before 0.5. It starts later than
     * tail_1 to tail_3, which already move by 0.55. Y reaches -9.99415 at 1.25, the largest swing
     * of the tail.
     */
    private static void addRoarTailTipRotation(AnimationDefinition.Builder rotation) {
        rotation.m_232279_("tail_tip", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.5F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.6F, KeyframeAnimations.m_253186_(0.78125F, -0.22793F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.7F, KeyframeAnimations.m_253186_(2.5F, -1.81179F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.9F, KeyframeAnimations.m_253186_(5.0F, -7.3087F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.1F, KeyframeAnimations.m_253186_(5.0F, -9.54624F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.25F, KeyframeAnimations.m_253186_(5.0F, -9.99415F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.4F, KeyframeAnimations.m_253186_(5.0F, -9.32039F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.55F, KeyframeAnimations.m_253186_(5.0F, -7.60057F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.75F, KeyframeAnimations.m_253186_(4.895F, -3.94366F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.9F, KeyframeAnimations.m_253186_(3.68F, -0.57352F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.0F, KeyframeAnimations.m_253186_(2.57F, 0.74979F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.15F, KeyframeAnimations.m_253186_(1.355F, 1.25862F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.35F, KeyframeAnimations.m_253186_(1.05469F, 1.69318F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.8F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * This channel ends at 1.3, not at 2.8 like the roar helpers. Both of its keys are zero.
     */
    private static void addRivingPeakRootRotation(AnimationDefinition.Builder rotation) {
        rotation.m_232279_("root", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.3F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

}
