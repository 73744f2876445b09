/*
 * Builds the death animation held in DEATH once, at class initialisation: createDeath creates a
 * builder, passes it through 28 private helpers, then finishes it with m_232282_. Each helper
 * makes one m_232279_ call that files one AnimationChannel under a part name. Rotation helpers use
 * target f_232251_ with m_253186_ values, Position helpers use f_232250_ with m_253126_, and every
 * key uses f_232229_. The helpers share only the builder, and each channel starts at zero and
 * holds its final value up to 2.8. Body, neck, head, jaw, whisker and tail channels reach 12% of
 * their final value at 0.4, 85% at 1.4 and all of it at 2.1.
 */
package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Keyframed death animation for the Xuanyuan Longgui model: the body tilts and sinks
 * while the neck, head, jaw, whiskers, tail and legs each get their own channels.
 */
public final class XuanyuanLongguiDeathAnimations {
  /**
   * Static, so it is built once during class initialisation and every reader shares that one
   * result. createDeath reads no other static field, so being the first static initialiser does
   * not matter today. A static constant declared below this line and read inside createDeath would
   * still hold its default value when this runs.
   */
  public static final AnimationDefinition DEATH = createDeath();

  /**
   * Private and empty, so the class cannot be instantiated; its only use is the static DEATH
   * field.
   */
  private XuanyuanLongguiDeathAnimations() {
  }

  /**
   * Runs once, from DEATH's initialiser, and touches nothing but its local builder. Each call
   * below adds exactly one channel, 28 in all, for 22 part names. body, neck, front_leg_l,
   * front_leg_r, hind_leg_l and hind_leg_r each get two channels, one per target; the other parts
   * get one rotation channel each. The finished result is returned and kept only in DEATH.
   */
  private static AnimationDefinition createDeath() {
    // 2.8F equals the time of the last keyframe in every channel below. To change the length, the
    // trailing hold keys in all 28 helpers need times to match, because each channel now ends
    // exactly at 2.8.
    AnimationDefinition.Builder builder = AnimationDefinition.Builder.m_232275_(2.8F);

    // Body rotation: x eases to 1.2 and z to 0.7, with z kept at 7/12 of x. It is 12% done at 0.4,
    // 85% at 1.4 and complete at 2.1.
    addDeathBodyRotation(builder);
    // The second "body" channel, on f_232250_ rather than f_232251_. Only y moves, to -4.1, on the
    // same 0.4/1.4/2.1 steps as the rotation, so the tilt and the sink progress in lockstep.
    addDeathBodyPosition(builder);
    // Neck rotation on x alone, ending at 4.0. addDeathHeadRotation's values are this curve times
    // 0.6, so the head and neck stay in proportion only while both lists agree.
    addDeathNeckRotation(builder);
    // Neck position: z grows to 2.0 while y follows at -0.15 times z, ending at (0, -0.3, 2.0).
    addDeathNeckPosition(builder);
    // Head rotation, x only: 0.6 times the neck's x at each key, for example 0.6 × 4.0 = 2.4 from
    // 2.1 on.
    addDeathHeadRotation(builder);
    // Jaw rotation, x only, with the largest end value of the body-side channels: 17.49317 from
    // 2.1.
    addDeathJawRotation(builder);
    // whisker_l turns on y only, ending at 3.5.
    addDeathWhiskerLRotation(builder);
    // whisker_r turns on y by the same amounts with the opposite sign, ending at -3.5.
    addDeathWhiskerRRotation(builder);
    // tail_1: x rises to 2.0, and y is its exact negative at every key.
    addDeathTail1Rotation(builder);
    // tail_2: same x keys as tail_1, but y is -1.2 times x, ending at -2.4.
    addDeathTail2Rotation(builder);
    // tail_3 carries a literal copy of tail_2's keys rather than a reference, so editing one
    // leaves the other unchanged.
    addDeathTail3Rotation(builder);
    // tail_tip is a further copy of tail_2's keys, so the last three tail segments end in the same
    // rotation.
    addDeathTailTipRotation(builder);
    // The left front leg group starts here. Its rotation on x reaches 14 at 0.666667, well before
    // the body settles at 2.1.
    addDeathFrontLegLRotation(builder);
    // front_leg_l's second channel, on f_232250_. x drifts to 2.2 on the body's timing, while y
    // and z dip and recover within the first 0.7.
    addDeathFrontLegLPosition(builder);
    // front_shin_l: x goes to -26. At the shared keys it equals the negative sum of front_leg_l's
    // x and front_paw_l's x.
    addDeathFrontShinLRotation(builder);
    // front_paw_l: x reaches 12 by 0.533333. This ties with front_paw_r as the earliest settle
    // time in the file.
    addDeathFrontPawLRotation(builder);
    // Left hind leg group: rotation on x to 14, settling at 1.083333, later than the front leg.
    addDeathHindLegLRotation(builder);
    // hind_leg_l position: hind_leg_r's keys with x made positive, ending at (2.2, -1.79765,
    // -1.08278).
    addDeathHindLegLPosition(builder);
    // hind_shin_l: x reaches -26 = -(14 + 12) by 1.083333, the negative sum of hind_leg_l's x and
    // hind_paw_l's x.
    addDeathHindShinLRotation(builder);
    // hind_paw_l: x reaches 12 by 0.716667.
    addDeathHindPawLRotation(builder);
    // Right front leg group. Its rotation values are the left leg's unchanged, since y and z are
    // zero and have nothing to mirror.
    addDeathFrontLegRRotation(builder);
    // front_leg_r position: the left leg's keys with x negated, so the two front legs travel in
    // opposite x directions while sharing y and z.
    addDeathFrontLegRPosition(builder);
    // front_shin_r uses the same values as front_shin_l.
    addDeathFrontShinRRotation(builder);
    // front_paw_r uses the same values as front_paw_l, settling at 0.533333.
    addDeathFrontPawRRotation(builder);
    // hind_leg_r rotation uses the same values as hind_leg_l's, settling at 1.083333.
    addDeathHindLegRRotation(builder);
    // hind_leg_r position: x goes negative to -2.2, y levels at -1.79765 and z ends at -1.08278.
    // addDeathHindLegLPosition carries the same keys with x positive.
    addDeathHindLegRPosition(builder);
    // hind_shin_r uses the same values as hind_shin_l.
    addDeathHindShinRRotation(builder);
    // hind_paw_r uses the same values as hind_paw_l. It is the last channel added before the
    // builder is finished.
    addDeathHindPawRRotation(builder);

    // Runs only after all 28 helpers have added their channels. Its return value is what
    // createDeath hands to DEATH.
    return builder.m_232282_();
  }

  /**
   * Adds the body's f_232251_ channel from 57 keys spaced 0.05 apart. x eases through three spans:
   * to 0.144 over 0–0.4, to 1.02 over 0.4–1.4, and to 1.2 over 1.4–2.1, each following 3t²−2t³ of
   * its span. For example, at 0.1, t is 0.25, 3t²−2t³ is 0.15625, and 0.15625 × 0.144 gives the
   * listed 0.0225. z keeps 7/12 of x at each key (0.0840 beside 0.1440 at 0.4), and y stays zero
   * throughout.
   */
  private static void addDeathBodyRotation(AnimationDefinition.Builder builder) {
    // The string "body" is shared with addDeathBodyPosition; the two channels differ only in
    // target. Keys from 2.10 to 2.80 all repeat (1.2, 0, 0.7), so as far as the keys go, the final
    // 0.7 of the animation is a still pose. The second span checks the same way as the first: at
    // 0.9, halfway through, the value is 0.144 + 0.5 × 0.876 = 0.582.
    builder.m_232279_("body", new AnimationChannel(AnimationChannel.Targets.f_232251_,
        new Keyframe(0.00F, KeyframeAnimations.m_253186_(0.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
        new Keyframe(0.05F, KeyframeAnimations.m_253186_(0.00619F, 0.0000F, 0.00361F), AnimationChannel.Interpolations.f_232229_),
        new Keyframe(0.10F, KeyframeAnimations.m_253186_(0.0225F, 0.0000F, 0.01312F), AnimationChannel.Interpolations.f_232229_),
        new Keyframe(0.15F, KeyframeAnimations.m_253186_(0.04556F, 0.0000F, 0.02658F), AnimationChannel.Interpolations.f_232229_),
        new Keyframe(0.20F, KeyframeAnimations.m_253186_(0.0720F, 0.0000F, 0.0420F), AnimationChannel.Interpolations.f_232229_),
        new Keyframe(0.25F, KeyframeAnimations.m_253186_(0.09844F, 0.0000F, 0.05742F), AnimationChannel.Interpolations.f_232229_),
        new Keyframe(0.30F, KeyframeAnimations.m_253186_(0.1215F, 0.0000F, 0.07087F), AnimationChannel.Interpolations.f_232229_),
        new Keyframe(0.35F, KeyframeAnimations.m_253186_(0.13781F, 0.0000F, 0.08039F), AnimationChannel.Interpolations.f_232229_),
        new Keyframe(0.40F, KeyframeAnimations.m_253186_(0.1440F, 0.0000F, 0.0840F), AnimationChannel.Interpolations.f_232229_),
        new Keyframe(0.45F, KeyframeAnimations.m_253186_(0.15035F, 0.0000F, 0.08771F), AnimationChannel.Interpolations.f_232229_),
        new Keyframe(0.50F, KeyframeAnimations.m_253186_(0.16853F, 0.0000F, 0.09831F), AnimationChannel.Interpolations.f_232229_),
        new Keyframe(0.55F, KeyframeAnimations.m_253186_(0.19722F, 0.0000F, 0.11504F), AnimationChannel.Interpolations.f_232229_),
        new Keyframe(0.60F, KeyframeAnimations.m_253186_(0.2351F, 0.0000F, 0.13714F), AnimationChannel.Interpolations.f_232229_),
        new Keyframe(0.65F, KeyframeAnimations.m_253186_(0.28087F, 0.0000F, 0.16384F), AnimationChannel.Interpolations.f_232229_),
        new Keyframe(0.70F, KeyframeAnimations.m_253186_(0.33322F, 0.0000F, 0.19438F), AnimationChannel.Interpolations.f_232229_),
        new Keyframe(0.75F, KeyframeAnimations.m_253186_(0.39081F, 0.0000F, 0.22797F), AnimationChannel.Interpolations.f_232229_),
        new Keyframe(0.80F, KeyframeAnimations.m_253186_(0.45235F, 0.0000F, 0.26387F), AnimationChannel.Interpolations.f_232229_),
        new Keyframe(0.85F, KeyframeAnimations.m_253186_(0.51652F, 0.0000F, 0.3013F), AnimationChannel.Interpolations.f_232229_),
        new Keyframe(0.90F, KeyframeAnimations.m_253186_(0.5820F, 0.0000F, 0.3395F), AnimationChannel.Interpolations.f_232229_),
        new Keyframe(0.95F, KeyframeAnimations.m_253186_(0.64748F, 0.0000F, 0.3777F), AnimationChannel.Interpolations.f_232229_),
        new Keyframe(1.00F, KeyframeAnimations.m_253186_(0.71165F, 0.0000F, 0.41513F), AnimationChannel.Interpolations.f_232229_),
        new Keyframe(1.05F, KeyframeAnimations.m_253186_(0.77319F, 0.0000F, 0.45103F), AnimationChannel.Interpolations.f_232229_),
        new Keyframe(1.10F, KeyframeAnimations.m_253186_(0.83078F, 0.0000F, 0.48462F), AnimationChannel.Interpolations.f_232229_),
        new Keyframe(1.15F, KeyframeAnimations.m_253186_(0.88313F, 0.0000F, 0.51516F), AnimationChannel.Interpolations.f_232229_),
        new Keyframe(1.20F, KeyframeAnimations.m_253186_(0.9289F, 0.0000F, 0.54186F), AnimationChannel.Interpolations.f_232229_),
        new Keyframe(1.25F, KeyframeAnimations.m_253186_(0.96678F, 0.0000F, 0.56396F), AnimationChannel.Interpolations.f_232229_),
        new Keyframe(1.30F, KeyframeAnimations.m_253186_(0.99547F, 0.0000F, 0.58069F), AnimationChannel.Interpolations.f_232229_),
        new Keyframe(1.35F, KeyframeAnimations.m_253186_(1.01365F, 0.0000F, 0.5913F), AnimationChannel.Interpolations.f_232229_),
        new Keyframe(1.40F, KeyframeAnimations.m_253186_(1.0200F, 0.0000F, 0.5950F), AnimationChannel.Interpolations.f_232229_),
        new Keyframe(1.45F, KeyframeAnimations.m_253186_(1.02262F, 0.0000F, 0.59653F), AnimationChannel.Interpolations.f_232229_),
        new Keyframe(1.50F, KeyframeAnimations.m_253186_(1.02997F, 0.0000F, 0.60082F), AnimationChannel.Interpolations.f_232229_),
        new Keyframe(1.55F, KeyframeAnimations.m_253186_(1.04125F, 0.0000F, 0.6074F), AnimationChannel.Interpolations.f_232229_),
        new Keyframe(1.60F, KeyframeAnimations.m_253186_(1.05568F, 0.0000F, 0.61582F), AnimationChannel.Interpolations.f_232229_),
        new Keyframe(1.65F, KeyframeAnimations.m_253186_(1.07248F, 0.0000F, 0.62561F), AnimationChannel.Interpolations.f_232229_),
        new Keyframe(1.70F, KeyframeAnimations.m_253186_(1.09085F, 0.0000F, 0.63633F), AnimationChannel.Interpolations.f_232229_),
        new Keyframe(1.75F, KeyframeAnimations.m_253186_(1.1100F, 0.0000F, 0.6475F), AnimationChannel.Interpolations.f_232229_),
        new Keyframe(1.80F, KeyframeAnimations.m_253186_(1.12915F, 0.0000F, 0.65867F), AnimationChannel.Interpolations.f_232229_),
        new Keyframe(1.85F, KeyframeAnimations.m_253186_(1.14752F, 0.0000F, 0.66939F), AnimationChannel.Interpolations.f_232229_),
        new Keyframe(1.90F, KeyframeAnimations.m_253186_(1.16431F, 0.0000F, 0.67918F), AnimationChannel.Interpolations.f_232229_),
        new Keyframe(1.95F, KeyframeAnimations.m_253186_(1.17875F, 0.0000F, 0.6876F), AnimationChannel.Interpolations.f_232229_),
        new Keyframe(2.00F, KeyframeAnimations.m_253186_(1.19003F, 0.0000F, 0.69418F), AnimationChannel.Interpolations.f_232229_),
        new Keyframe(2.05F, KeyframeAnimations.m_253186_(1.19738F, 0.0000F, 0.69847F), AnimationChannel.Interpolations.f_232229_),
        new Keyframe(2.10F, KeyframeAnimations.m_253186_(1.2000F, 0.0000F, 0.7000F), AnimationChannel.Interpolations.f_232229_),
        new Keyframe(2.15F, KeyframeAnimations.m_253186_(1.2000F, 0.0000F, 0.7000F), AnimationChannel.Interpolations.f_232229_),
        new Keyframe(2.20F, KeyframeAnimations.m_253186_(1.2000F, 0.0000F, 0.7000F), AnimationChannel.Interpolations.f_232229_),
        new Keyframe(2.25F, KeyframeAnimations.m_253186_(1.2000F, 0.0000F, 0.7000F), AnimationChannel.Interpolations.f_232229_),
        new Keyframe(2.30F, KeyframeAnimations.m_253186_(1.2000F, 0.0000F, 0.7000F), AnimationChannel.Interpolations.f_232229_),
        new Keyframe(2.35F, KeyframeAnimations.m_253186_(1.2000F, 0.0000F, 0.7000F), AnimationChannel.Interpolations.f_232229_),
        new Keyframe(2.40F, KeyframeAnimations.m_253186_(1.2000F, 0.0000F, 0.7000F), AnimationChannel.Interpolations.f_232229_),
        new Keyframe(2.45F, KeyframeAnimations.m_253186_(1.2000F, 0.0000F, 0.7000F), AnimationChannel.Interpolations.f_232229_),
        new Keyframe(2.50F, KeyframeAnimations.m_253186_(1.2000F, 0.0000F, 0.7000F), AnimationChannel.Interpolations.f_232229_),
        new Keyframe(2.55F, KeyframeAnimations.m_253186_(1.2000F, 0.0000F, 0.7000F), AnimationChannel.Interpolations.f_232229_),
        new Keyframe(2.60F, KeyframeAnimations.m_253186_(1.2000F, 0.0000F, 0.7000F), AnimationChannel.Interpolations.f_232229_),
        new Keyframe(2.65F, KeyframeAnimations.m_253186_(1.2000F, 0.0000F, 0.7000F), AnimationChannel.Interpolations.f_232229_),
        new Keyframe(2.70F, KeyframeAnimations.m_253186_(1.2000F, 0.0000F, 0.7000F), AnimationChannel.Interpolations.f_232229_),
        new Keyframe(2.75F, KeyframeAnimations.m_253186_(1.2000F, 0.0000F, 0.7000F), AnimationChannel.Interpolations.f_232229_),
        new Keyframe(2.80F, KeyframeAnimations.m_253186_(1.2000F, 0.0000F, 0.7000F), AnimationChannel.Interpolations.f_232229_)
    ));
  }

  /**
   * Adds the body's f_232250_ channel, in which only y moves: to -0.492 at 0.4, -3.485 at 1.4 and
   * -4.1 at 2.1. Besides the 0.05 grid it has keys at 0.016667, 0.383333, 0.416667, 0.466667,
   * 1.333333 and 1.383333, all on the same eased curve. At 0.016667, t = 0.041667 of the first
   * span gives 3t²−2t³ ≈ 0.00506, and 0.00506 × -0.492 ≈ -0.00249, as listed.
   */
  private static void addDeathBodyPosition(AnimationDefinition.Builder builder) {
    // x and z are zero at every key, so this channel moves the body along one axis only. Check of
    // the second span's midpoint: at 0.9, -0.492 + 0.5 × (-3.485 + 0.492) = -1.9885, the listed
    // value. All keys are in ascending time order; any inserted key should keep that order.
    builder.m_232279_("body", new AnimationChannel(AnimationChannel.Targets.f_232250_,
        new Keyframe(0.00F, KeyframeAnimations.m_253126_(0.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
        new Keyframe(0.016667F, KeyframeAnimations.m_253126_(0.0000F, -0.00249F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
        new Keyframe(0.05F, KeyframeAnimations.m_253126_(0.0000F, -0.02114F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
        new Keyframe(0.10F, KeyframeAnimations.m_253126_(0.0000F, -0.07687F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
        new Keyframe(0.15F, KeyframeAnimations.m_253126_(0.0000F, -0.15567F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
        new Keyframe(0.20F, KeyframeAnimations.m_253126_(0.0000F, -0.2460F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
        new Keyframe(0.25F, KeyframeAnimations.m_253126_(0.0000F, -0.33633F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
        new Keyframe(0.30F, KeyframeAnimations.m_253126_(0.0000F, -0.41513F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
        new Keyframe(0.35F, KeyframeAnimations.m_253126_(0.0000F, -0.47086F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
        new Keyframe(0.383333F, KeyframeAnimations.m_253126_(0.0000F, -0.48951F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
        new Keyframe(0.40F, KeyframeAnimations.m_253126_(0.0000F, -0.4920F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
        new Keyframe(0.416667F, KeyframeAnimations.m_253126_(0.0000F, -0.49447F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
        new Keyframe(0.45F, KeyframeAnimations.m_253126_(0.0000F, -0.5137F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
        new Keyframe(0.466667F, KeyframeAnimations.m_253126_(0.0000F, -0.53013F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
        new Keyframe(0.50F, KeyframeAnimations.m_253126_(0.0000F, -0.5758F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
        new Keyframe(0.55F, KeyframeAnimations.m_253126_(0.0000F, -0.67383F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
        new Keyframe(0.60F, KeyframeAnimations.m_253126_(0.0000F, -0.80327F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
        new Keyframe(0.65F, KeyframeAnimations.m_253126_(0.0000F, -0.95966F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
        new Keyframe(0.70F, KeyframeAnimations.m_253126_(0.0000F, -1.13849F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
        new Keyframe(0.75F, KeyframeAnimations.m_253126_(0.0000F, -1.33528F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
        new Keyframe(0.80F, KeyframeAnimations.m_253126_(0.0000F, -1.54554F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
        new Keyframe(0.85F, KeyframeAnimations.m_253126_(0.0000F, -1.76477F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
        new Keyframe(0.90F, KeyframeAnimations.m_253126_(0.0000F, -1.9885F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
        new Keyframe(0.95F, KeyframeAnimations.m_253126_(0.0000F, -2.21223F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
        new Keyframe(1.00F, KeyframeAnimations.m_253126_(0.0000F, -2.43146F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
        new Keyframe(1.05F, KeyframeAnimations.m_253126_(0.0000F, -2.64172F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
        new Keyframe(1.10F, KeyframeAnimations.m_253126_(0.0000F, -2.83851F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
        new Keyframe(1.15F, KeyframeAnimations.m_253126_(0.0000F, -3.01734F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
        new Keyframe(1.20F, KeyframeAnimations.m_253126_(0.0000F, -3.17373F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
        new Keyframe(1.25F, KeyframeAnimations.m_253126_(0.0000F, -3.30317F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
        new Keyframe(1.30F, KeyframeAnimations.m_253126_(0.0000F, -3.4012F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
        new Keyframe(1.333333F, KeyframeAnimations.m_253126_(0.0000F, -3.44687F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
        new Keyframe(1.35F, KeyframeAnimations.m_253126_(0.0000F, -3.4633F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
        new Keyframe(1.383333F, KeyframeAnimations.m_253126_(0.0000F, -3.48253F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
        new Keyframe(1.40F, KeyframeAnimations.m_253126_(0.0000F, -3.4850F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
        new Keyframe(1.45F, KeyframeAnimations.m_253126_(0.0000F, -3.49397F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
        new Keyframe(1.50F, KeyframeAnimations.m_253126_(0.0000F, -3.51907F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
        new Keyframe(1.55F, KeyframeAnimations.m_253126_(0.0000F, -3.55762F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
        new Keyframe(1.60F, KeyframeAnimations.m_253126_(0.0000F, -3.60692F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
        new Keyframe(1.65F, KeyframeAnimations.m_253126_(0.0000F, -3.6643F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
        new Keyframe(1.70F, KeyframeAnimations.m_253126_(0.0000F, -3.72706F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
        new Keyframe(1.75F, KeyframeAnimations.m_253126_(0.0000F, -3.7925F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
        new Keyframe(1.80F, KeyframeAnimations.m_253126_(0.0000F, -3.85794F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
        new Keyframe(1.85F, KeyframeAnimations.m_253126_(0.0000F, -3.9207F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
        new Keyframe(1.90F, KeyframeAnimations.m_253126_(0.0000F, -3.97808F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
        new Keyframe(1.95F, KeyframeAnimations.m_253126_(0.0000F, -4.02738F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
        new Keyframe(2.00F, KeyframeAnimations.m_253126_(0.0000F, -4.06593F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
        new Keyframe(2.05F, KeyframeAnimations.m_253126_(0.0000F, -4.09103F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
        new Keyframe(2.10F, KeyframeAnimations.m_253126_(0.0000F, -4.1000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
        new Keyframe(2.15F, KeyframeAnimations.m_253126_(0.0000F, -4.1000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
        new Keyframe(2.20F, KeyframeAnimations.m_253126_(0.0000F, -4.1000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
        new Keyframe(2.25F, KeyframeAnimations.m_253126_(0.0000F, -4.1000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
        new Keyframe(2.30F, KeyframeAnimations.m_253126_(0.0000F, -4.1000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
        new Keyframe(2.35F, KeyframeAnimations.m_253126_(0.0000F, -4.1000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
        new Keyframe(2.40F, KeyframeAnimations.m_253126_(0.0000F, -4.1000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
        new Keyframe(2.45F, KeyframeAnimations.m_253126_(0.0000F, -4.1000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
        new Keyframe(2.50F, KeyframeAnimations.m_253126_(0.0000F, -4.1000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
        new Keyframe(2.55F, KeyframeAnimations.m_253126_(0.0000F, -4.1000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
        new Keyframe(2.60F, KeyframeAnimations.m_253126_(0.0000F, -4.1000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
        new Keyframe(2.65F, KeyframeAnimations.m_253126_(0.0000F, -4.1000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
        new Keyframe(2.70F, KeyframeAnimations.m_253126_(0.0000F, -4.1000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
        new Keyframe(2.75F, KeyframeAnimations.m_253126_(0.0000F, -4.1000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
        new Keyframe(2.80F, KeyframeAnimations.m_253126_(0.0000F, -4.1000F, 0.0000F), AnimationChannel.Interpolations.f_232229_)
    ));
  }

    /**
     * Adds the neck's f_232251_ channel on x alone: 0.48 at 0.4, 3.4 at 1.4 and 4.0 from 2.1 to
     * 2.8. The third span is eased as well: at 1.75, halfway through 1.4–2.1, the value is 3.4 +
     * 0.5 × 0.6 = 3.7, matching the key. addDeathHeadRotation holds this curve times 0.6 as
     * separate literals, so a change here needs the head's values recomputed to keep that ratio.
     */
    private static void addDeathNeckRotation(AnimationDefinition.Builder builder) {
        // Uses the same key times as the body channels; y and z stay zero. At 0.05, t = 0.125 of
        // the first span gives 3t²−2t³ ≈ 0.04297, and 0.04297 × 0.48 ≈ 0.02063, the first nonzero
        // key.
        builder.m_232279_("neck", new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe(0.00f, KeyframeAnimations.m_253186_(0.00f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.05f, KeyframeAnimations.m_253186_(0.02063f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.10f, KeyframeAnimations.m_253186_(0.075f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.15f, KeyframeAnimations.m_253186_(0.15188f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.20f, KeyframeAnimations.m_253186_(0.24f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25f, KeyframeAnimations.m_253186_(0.32812f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.30f, KeyframeAnimations.m_253186_(0.405f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.35f, KeyframeAnimations.m_253186_(0.45937f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.40f, KeyframeAnimations.m_253186_(0.48f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45f, KeyframeAnimations.m_253186_(0.50117f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.50f, KeyframeAnimations.m_253186_(0.56176f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.55f, KeyframeAnimations.m_253186_(0.65739f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.60f, KeyframeAnimations.m_253186_(0.78368f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.65f, KeyframeAnimations.m_253186_(0.93625f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.70f, KeyframeAnimations.m_253186_(1.11072f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75f, KeyframeAnimations.m_253186_(1.30271f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.80f, KeyframeAnimations.m_253186_(1.50784f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.85f, KeyframeAnimations.m_253186_(1.72173f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.90f, KeyframeAnimations.m_253186_(1.94f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.95f, KeyframeAnimations.m_253186_(2.15827f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.00f, KeyframeAnimations.m_253186_(2.37216f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.05f, KeyframeAnimations.m_253186_(2.57729f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.10f, KeyframeAnimations.m_253186_(2.76928f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.15f, KeyframeAnimations.m_253186_(2.94375f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.20f, KeyframeAnimations.m_253186_(3.09632f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.25f, KeyframeAnimations.m_253186_(3.22261f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.30f, KeyframeAnimations.m_253186_(3.31824f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.35f, KeyframeAnimations.m_253186_(3.37883f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.40f, KeyframeAnimations.m_253186_(3.4f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.45f, KeyframeAnimations.m_253186_(3.40875f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.50f, KeyframeAnimations.m_253186_(3.43324f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.55f, KeyframeAnimations.m_253186_(3.47085f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.60f, KeyframeAnimations.m_253186_(3.51895f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.65f, KeyframeAnimations.m_253186_(3.57493f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.70f, KeyframeAnimations.m_253186_(3.63615f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.75f, KeyframeAnimations.m_253186_(3.7f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.80f, KeyframeAnimations.m_253186_(3.76385f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.85f, KeyframeAnimations.m_253186_(3.82507f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.90f, KeyframeAnimations.m_253186_(3.88105f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.95f, KeyframeAnimations.m_253186_(3.92916f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.00f, KeyframeAnimations.m_253186_(3.96676f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.05f, KeyframeAnimations.m_253186_(3.99125f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.10f, KeyframeAnimations.m_253186_(4.0f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.15f, KeyframeAnimations.m_253186_(4.0f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.20f, KeyframeAnimations.m_253186_(4.0f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.25f, KeyframeAnimations.m_253186_(4.0f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.30f, KeyframeAnimations.m_253186_(4.0f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.35f, KeyframeAnimations.m_253186_(4.0f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.40f, KeyframeAnimations.m_253186_(4.0f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.45f, KeyframeAnimations.m_253186_(4.0f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.50f, KeyframeAnimations.m_253186_(4.0f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.55f, KeyframeAnimations.m_253186_(4.0f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.60f, KeyframeAnimations.m_253186_(4.0f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.65f, KeyframeAnimations.m_253186_(4.0f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.70f, KeyframeAnimations.m_253186_(4.0f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.75f, KeyframeAnimations.m_253186_(4.0f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.80f, KeyframeAnimations.m_253186_(4.0f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Adds the neck's f_232250_ channel. x stays zero, z grows to 2.0 and y to -0.3 on the shared
     * timing. y is -0.15 times z at each key: z 0.12 with y -0.018 at 0.2, and z 1.7 with y -0.255
     * at 1.4. The neck offset therefore runs along one straight line in the y–z plane.
     */
    private static void addDeathNeckPosition(AnimationDefinition.Builder builder) {
        // createDeath adds this "neck" channel right after addDeathNeckRotation's. Every key from
        // 2.10 on is (0, -0.3, 2.0), the final offset held until 2.8.
        builder.m_232279_("neck", new AnimationChannel(
                AnimationChannel.Targets.f_232250_,
                new Keyframe(0.00f, KeyframeAnimations.m_253126_(0.000f, 0.000f, 0.000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.05f, KeyframeAnimations.m_253126_(0.000f, -0.00155f, 0.01031f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.10f, KeyframeAnimations.m_253126_(0.000f, -0.00562f, 0.0375f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.15f, KeyframeAnimations.m_253126_(0.000f, -0.01139f, 0.07594f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.20f, KeyframeAnimations.m_253126_(0.000f, -0.018f, 0.12f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25f, KeyframeAnimations.m_253126_(0.000f, -0.02461f, 0.16406f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.30f, KeyframeAnimations.m_253126_(0.000f, -0.03037f, 0.2025f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.35f, KeyframeAnimations.m_253126_(0.000f, -0.03445f, 0.22969f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.40f, KeyframeAnimations.m_253126_(0.000f, -0.036f, 0.24f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45f, KeyframeAnimations.m_253126_(0.000f, -0.03759f, 0.25059f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.50f, KeyframeAnimations.m_253126_(0.000f, -0.04213f, 0.28088f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.55f, KeyframeAnimations.m_253126_(0.000f, -0.0493f, 0.3287f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.60f, KeyframeAnimations.m_253126_(0.000f, -0.05878f, 0.39184f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.65f, KeyframeAnimations.m_253126_(0.000f, -0.07022f, 0.46813f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.70f, KeyframeAnimations.m_253126_(0.000f, -0.0833f, 0.55536f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75f, KeyframeAnimations.m_253126_(0.000f, -0.0977f, 0.65136f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.80f, KeyframeAnimations.m_253126_(0.000f, -0.11309f, 0.75392f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.85f, KeyframeAnimations.m_253126_(0.000f, -0.12913f, 0.86086f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.90f, KeyframeAnimations.m_253126_(0.000f, -0.1455f, 0.97f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.95f, KeyframeAnimations.m_253126_(0.000f, -0.16187f, 1.07913f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.00f, KeyframeAnimations.m_253126_(0.000f, -0.17791f, 1.18608f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.05f, KeyframeAnimations.m_253126_(0.000f, -0.1933f, 1.28865f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.10f, KeyframeAnimations.m_253126_(0.000f, -0.2077f, 1.38464f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.15f, KeyframeAnimations.m_253126_(0.000f, -0.22078f, 1.47188f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.20f, KeyframeAnimations.m_253126_(0.000f, -0.23222f, 1.54816f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.25f, KeyframeAnimations.m_253126_(0.000f, -0.2417f, 1.6113f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.30f, KeyframeAnimations.m_253126_(0.000f, -0.24887f, 1.65912f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.35f, KeyframeAnimations.m_253126_(0.000f, -0.25341f, 1.68941f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.40f, KeyframeAnimations.m_253126_(0.000f, -0.255f, 1.7f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.45f, KeyframeAnimations.m_253126_(0.000f, -0.25566f, 1.70437f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.50f, KeyframeAnimations.m_253126_(0.000f, -0.25749f, 1.71662f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.55f, KeyframeAnimations.m_253126_(0.000f, -0.26031f, 1.73542f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.60f, KeyframeAnimations.m_253126_(0.000f, -0.26392f, 1.75947f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.65f, KeyframeAnimations.m_253126_(0.000f, -0.26812f, 1.78746f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.70f, KeyframeAnimations.m_253126_(0.000f, -0.27271f, 1.81808f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.75f, KeyframeAnimations.m_253126_(0.000f, -0.2775f, 1.85f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.80f, KeyframeAnimations.m_253126_(0.000f, -0.28229f, 1.88192f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.85f, KeyframeAnimations.m_253126_(0.000f, -0.28688f, 1.91254f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.90f, KeyframeAnimations.m_253126_(0.000f, -0.29108f, 1.94053f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.95f, KeyframeAnimations.m_253126_(0.000f, -0.29469f, 1.96458f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.00f, KeyframeAnimations.m_253126_(0.000f, -0.29751f, 1.98338f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.05f, KeyframeAnimations.m_253126_(0.000f, -0.29934f, 1.99563f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.10f, KeyframeAnimations.m_253126_(0.000f, -0.3f, 2.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.15f, KeyframeAnimations.m_253126_(0.000f, -0.3f, 2.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.20f, KeyframeAnimations.m_253126_(0.000f, -0.3f, 2.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.25f, KeyframeAnimations.m_253126_(0.000f, -0.3f, 2.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.30f, KeyframeAnimations.m_253126_(0.000f, -0.3f, 2.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.35f, KeyframeAnimations.m_253126_(0.000f, -0.3f, 2.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.40f, KeyframeAnimations.m_253126_(0.000f, -0.3f, 2.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.45f, KeyframeAnimations.m_253126_(0.000f, -0.3f, 2.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.50f, KeyframeAnimations.m_253126_(0.000f, -0.3f, 2.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.55f, KeyframeAnimations.m_253126_(0.000f, -0.3f, 2.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.60f, KeyframeAnimations.m_253126_(0.000f, -0.3f, 2.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.65f, KeyframeAnimations.m_253126_(0.000f, -0.3f, 2.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.70f, KeyframeAnimations.m_253126_(0.000f, -0.3f, 2.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.75f, KeyframeAnimations.m_253126_(0.000f, -0.3f, 2.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.80f, KeyframeAnimations.m_253126_(0.000f, -0.3f, 2.0f), AnimationChannel.Interpolations.f_232229_)
        ));
    }

/**
 * 集中管理死亡动画数据。
 */
    private static void addDeathTail1Rotation(AnimationDefinition.Builder builder) {
        // Files the tail_1 rotation. x rises to 2.0 while y is its exact negative at each key:
        // 0.24 and -0.24 at 0.4, 1.7 and -1.7 at 1.4. Keys follow the 0.05 grid to 2.1 and then
        // repeat (2.0, -2.0, 0) to 2.8; z stays zero.
        builder.m_232279_("tail_1", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.05F, KeyframeAnimations.m_253186_(0.01031F, -0.01031F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.0375F, -0.0375F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.15F, KeyframeAnimations.m_253186_(0.07594F, -0.07594F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.12F, -0.12F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25F, KeyframeAnimations.m_253186_(0.16406F, -0.16406F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(0.2025F, -0.2025F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.35F, KeyframeAnimations.m_253186_(0.22969F, -0.22969F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(0.24F, -0.24F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45F, KeyframeAnimations.m_253186_(0.25059F, -0.25059F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(0.28088F, -0.28088F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.55F, KeyframeAnimations.m_253186_(0.3287F, -0.3287F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(0.39184F, -0.39184F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.65F, KeyframeAnimations.m_253186_(0.46813F, -0.46813F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(0.55536F, -0.55536F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75F, KeyframeAnimations.m_253186_(0.65136F, -0.65136F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, KeyframeAnimations.m_253186_(0.75392F, -0.75392F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.85F, KeyframeAnimations.m_253186_(0.86086F, -0.86086F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, KeyframeAnimations.m_253186_(0.97F, -0.97F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.95F, KeyframeAnimations.m_253186_(1.07913F, -1.07913F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253186_(1.18608F, -1.18608F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.05F, KeyframeAnimations.m_253186_(1.28865F, -1.28865F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(1.38464F, -1.38464F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.15F, KeyframeAnimations.m_253186_(1.47188F, -1.47188F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, KeyframeAnimations.m_253186_(1.54816F, -1.54816F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.25F, KeyframeAnimations.m_253186_(1.6113F, -1.6113F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253186_(1.65912F, -1.65912F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.35F, KeyframeAnimations.m_253186_(1.68941F, -1.68941F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F, KeyframeAnimations.m_253186_(1.7F, -1.7F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.45F, KeyframeAnimations.m_253186_(1.70437F, -1.70437F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253186_(1.71662F, -1.71662F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.55F, KeyframeAnimations.m_253186_(1.73542F, -1.73542F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F, KeyframeAnimations.m_253186_(1.75947F, -1.75947F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.65F, KeyframeAnimations.m_253186_(1.78746F, -1.78746F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7F, KeyframeAnimations.m_253186_(1.81808F, -1.81808F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.75F, KeyframeAnimations.m_253186_(1.85F, -1.85F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8F, KeyframeAnimations.m_253186_(1.88192F, -1.88192F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.85F, KeyframeAnimations.m_253186_(1.91254F, -1.91254F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9F, KeyframeAnimations.m_253186_(1.94053F, -1.94053F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.95F, KeyframeAnimations.m_253186_(1.96458F, -1.96458F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253186_(1.98338F, -1.98338F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.05F, KeyframeAnimations.m_253186_(1.99563F, -1.99563F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1F, KeyframeAnimations.m_253186_(2.0F, -2.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.15F, KeyframeAnimations.m_253186_(2.0F, -2.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2F, KeyframeAnimations.m_253186_(2.0F, -2.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.25F, KeyframeAnimations.m_253186_(2.0F, -2.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3F, KeyframeAnimations.m_253186_(2.0F, -2.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.35F, KeyframeAnimations.m_253186_(2.0F, -2.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4F, KeyframeAnimations.m_253186_(2.0F, -2.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.45F, KeyframeAnimations.m_253186_(2.0F, -2.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5F, KeyframeAnimations.m_253186_(2.0F, -2.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.55F, KeyframeAnimations.m_253186_(2.0F, -2.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6F, KeyframeAnimations.m_253186_(2.0F, -2.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.65F, KeyframeAnimations.m_253186_(2.0F, -2.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7F, KeyframeAnimations.m_253186_(2.0F, -2.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.75F, KeyframeAnimations.m_253186_(2.0F, -2.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8F, KeyframeAnimations.m_253186_(2.0F, -2.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Adds tail_2's rotation. Its x keys are the same literals as tail_1's x, while y is 1.2 times
     * larger in size than tail_1's y: -0.288 = -1.2 × 0.24 at 0.4, and -2.4 = -1.2 × 2.0 from 2.1
     * on. tail_3 and tail_tip repeat these exact keys further down.
     */
    private static void addDeathTail2Rotation(AnimationDefinition.Builder builder) {
        // Keys before 2.1 ease through the three spans like the body's. At 0.3, in the first span,
        // t = 0.75 and 3t²−2t³ = 0.84375. That gives x = 0.84375 × 0.24 = 0.2025 and y = 0.84375 ×
        // -0.288 = -0.243, as listed.
        builder.m_232279_("tail_2", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.05F, KeyframeAnimations.m_253186_(0.01031F, -0.01238F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.0375F, -0.045F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.15F, KeyframeAnimations.m_253186_(0.07594F, -0.09112F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.12F, -0.144F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25F, KeyframeAnimations.m_253186_(0.16406F, -0.19687F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(0.2025F, -0.243F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.35F, KeyframeAnimations.m_253186_(0.22969F, -0.27563F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(0.24F, -0.288F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45F, KeyframeAnimations.m_253186_(0.25059F, -0.3007F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(0.28088F, -0.33706F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.55F, KeyframeAnimations.m_253186_(0.3287F, -0.39443F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(0.39184F, -0.47021F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.65F, KeyframeAnimations.m_253186_(0.46813F, -0.56175F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(0.55536F, -0.66643F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75F, KeyframeAnimations.m_253186_(0.65136F, -0.78163F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, KeyframeAnimations.m_253186_(0.75392F, -0.9047F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.85F, KeyframeAnimations.m_253186_(0.86086F, -1.03304F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, KeyframeAnimations.m_253186_(0.97F, -1.164F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.95F, KeyframeAnimations.m_253186_(1.07913F, -1.29496F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253186_(1.18608F, -1.4233F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.05F, KeyframeAnimations.m_253186_(1.28865F, -1.54637F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(1.38464F, -1.66157F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.15F, KeyframeAnimations.m_253186_(1.47188F, -1.76625F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, KeyframeAnimations.m_253186_(1.54816F, -1.85779F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.25F, KeyframeAnimations.m_253186_(1.6113F, -1.93357F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253186_(1.65912F, -1.99094F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.35F, KeyframeAnimations.m_253186_(1.68941F, -2.0273F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F, KeyframeAnimations.m_253186_(1.7F, -2.04F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.45F, KeyframeAnimations.m_253186_(1.70437F, -2.04525F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253186_(1.71662F, -2.05994F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.55F, KeyframeAnimations.m_253186_(1.73542F, -2.08251F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F, KeyframeAnimations.m_253186_(1.75947F, -2.11137F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.65F, KeyframeAnimations.m_253186_(1.78746F, -2.14496F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7F, KeyframeAnimations.m_253186_(1.81808F, -2.18169F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.75F, KeyframeAnimations.m_253186_(1.85F, -2.22F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8F, KeyframeAnimations.m_253186_(1.88192F, -2.25831F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.85F, KeyframeAnimations.m_253186_(1.91254F, -2.29504F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9F, KeyframeAnimations.m_253186_(1.94053F, -2.32863F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.95F, KeyframeAnimations.m_253186_(1.96458F, -2.35749F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253186_(1.98338F, -2.38006F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.05F, KeyframeAnimations.m_253186_(1.99563F, -2.39475F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1F, KeyframeAnimations.m_253186_(2.0F, -2.4F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.15F, KeyframeAnimations.m_253186_(2.0F, -2.4F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2F, KeyframeAnimations.m_253186_(2.0F, -2.4F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.25F, KeyframeAnimations.m_253186_(2.0F, -2.4F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3F, KeyframeAnimations.m_253186_(2.0F, -2.4F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.35F, KeyframeAnimations.m_253186_(2.0F, -2.4F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4F, KeyframeAnimations.m_253186_(2.0F, -2.4F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.45F, KeyframeAnimations.m_253186_(2.0F, -2.4F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5F, KeyframeAnimations.m_253186_(2.0F, -2.4F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.55F, KeyframeAnimations.m_253186_(2.0F, -2.4F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6F, KeyframeAnimations.m_253186_(2.0F, -2.4F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.65F, KeyframeAnimations.m_253186_(2.0F, -2.4F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7F, KeyframeAnimations.m_253186_(2.0F, -2.4F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.75F, KeyframeAnimations.m_253186_(2.0F, -2.4F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8F, KeyframeAnimations.m_253186_(2.0F, -2.4F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

// It supplies the keyframe channels for the front-left leg during the death animation.
    private static void addDeathFrontLegLRotation(AnimationDefinition.Builder builder) {
        // front_leg_l rotation on x alone, written as one Keyframe array on a single line. It
        // climbs fast: 1.87987 at 0.1, 8.77118 at 0.4, and 14.0 at 0.666667, holding from there to
        // 2.8. Extra keys at 0.016667, 0.033333, 0.066667, 0.383333 and 0.416667 add detail at the
        // start and around 0.4. These x values plus front_paw_l's x give front_shin_l's x with the
        // sign flipped: 1.87987 + 2.01435 = 3.89422 at 0.1.
        builder.m_232279_("front_leg_l", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0000f, KeyframeAnimations.m_253186_(0.0000f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.016667f, KeyframeAnimations.m_253186_(0.06698f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.033333f, KeyframeAnimations.m_253186_(0.2576f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.0500f, KeyframeAnimations.m_253186_(0.55373f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.066667f, KeyframeAnimations.m_253186_(0.93556f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.1000f, KeyframeAnimations.m_253186_(1.87987f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.1500f, KeyframeAnimations.m_253186_(3.51246f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.2000f, KeyframeAnimations.m_253186_(5.14215f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.2500f, KeyframeAnimations.m_253186_(6.58769f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.3000f, KeyframeAnimations.m_253186_(7.73458f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.3500f, KeyframeAnimations.m_253186_(8.49338f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.383333f, KeyframeAnimations.m_253186_(8.73872f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.4000f, KeyframeAnimations.m_253186_(8.77118f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.416667f, KeyframeAnimations.m_253186_(8.80326f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.4500f, KeyframeAnimations.m_253186_(9.0510f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.5000f, KeyframeAnimations.m_253186_(9.82412f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.5500f, KeyframeAnimations.m_253186_(10.96983f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.6000f, KeyframeAnimations.m_253186_(12.36451f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.6500f, KeyframeAnimations.m_253186_(13.90123f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.666667f, KeyframeAnimations.m_253186_(14.0000f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.7000f, KeyframeAnimations.m_253186_(14.0000f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.7500f, KeyframeAnimations.m_253186_(14.0000f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.8000f, KeyframeAnimations.m_253186_(14.0000f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.8500f, KeyframeAnimations.m_253186_(14.0000f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.9000f, KeyframeAnimations.m_253186_(14.0000f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.9500f, KeyframeAnimations.m_253186_(14.0000f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.0000f, KeyframeAnimations.m_253186_(14.0000f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.0500f, KeyframeAnimations.m_253186_(14.0000f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.1000f, KeyframeAnimations.m_253186_(14.0000f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.1500f, KeyframeAnimations.m_253186_(14.0000f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.2000f, KeyframeAnimations.m_253186_(14.0000f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.2500f, KeyframeAnimations.m_253186_(14.0000f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.3000f, KeyframeAnimations.m_253186_(14.0000f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.3500f, KeyframeAnimations.m_253186_(14.0000f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.4000f, KeyframeAnimations.m_253186_(14.0000f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.4500f, KeyframeAnimations.m_253186_(14.0000f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.5000f, KeyframeAnimations.m_253186_(14.0000f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.5500f, KeyframeAnimations.m_253186_(14.0000f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.6000f, KeyframeAnimations.m_253186_(14.0000f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.6500f, KeyframeAnimations.m_253186_(14.0000f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.7000f, KeyframeAnimations.m_253186_(14.0000f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.7500f, KeyframeAnimations.m_253186_(14.0000f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.8000f, KeyframeAnimations.m_253186_(14.0000f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.8500f, KeyframeAnimations.m_253186_(14.0000f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.9000f, KeyframeAnimations.m_253186_(14.0000f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.9500f, KeyframeAnimations.m_253186_(14.0000f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.0000f, KeyframeAnimations.m_253186_(14.0000f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.0500f, KeyframeAnimations.m_253186_(14.0000f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.1000f, KeyframeAnimations.m_253186_(14.0000f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.1500f, KeyframeAnimations.m_253186_(14.0000f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.2000f, KeyframeAnimations.m_253186_(14.0000f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.2500f, KeyframeAnimations.m_253186_(14.0000f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.3000f, KeyframeAnimations.m_253186_(14.0000f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.3500f, KeyframeAnimations.m_253186_(14.0000f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.4000f, KeyframeAnimations.m_253186_(14.0000f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.4500f, KeyframeAnimations.m_253186_(14.0000f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.5000f, KeyframeAnimations.m_253186_(14.0000f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.5500f, KeyframeAnimations.m_253186_(14.0000f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.6000f, KeyframeAnimations.m_253186_(14.0000f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.6500f, KeyframeAnimations.m_253186_(14.0000f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.7000f, KeyframeAnimations.m_253186_(14.0000f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.7500f, KeyframeAnimations.m_253186_(14.0000f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.8000f, KeyframeAnimations.m_253186_(14.0000f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Adds front_leg_l's f_232250_ channel, where each axis moves differently. x rises on the
     * shared timing to 2.2 (0.264 at 0.4, 1.87 at 1.4). y is -2 times x, to rounding, up to
     * 0.516667 (-0.64896 beside 0.32448). It then dips to -0.66205 at 0.533333 and holds -0.54972
     * from 0.666667, the key where front_leg_l's rotation reaches 14. z stays zero until 0.533333,
     * when front_paw_l reaches 12. It then falls to -0.21563 at 0.65 and rises to 0.92366 by 2.1.
     */
    private static void addDeathFrontLegLPosition(AnimationDefinition.Builder builder) {
        // addDeathFrontLegRPosition holds the same keys with x negated, as separate literals, so
        // editing this array does not change the right leg. z crosses zero between the 0.8 key
        // (-0.0109) and the 0.85 key (0.06931), so the leg passes back through its starting z
        // while x is still growing.
        builder.m_232279_("front_leg_l", new AnimationChannel(AnimationChannel.Targets.f_232250_, new Keyframe[]{new Keyframe(0.0000f, KeyframeAnimations.m_253126_(0.0000f, 0.0000f, 0.0000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.016667f, KeyframeAnimations.m_253126_(0.00134f, -0.00267f, 0.0000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.0500f, KeyframeAnimations.m_253126_(0.01134f, -0.02269f, 0.0000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.1000f, KeyframeAnimations.m_253126_(0.04125f, -0.0825f, 0.0000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.1500f, KeyframeAnimations.m_253126_(0.08353f, -0.16706f, 0.0000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.2000f, KeyframeAnimations.m_253126_(0.1320f, -0.2640f, 0.0000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.2500f, KeyframeAnimations.m_253126_(0.18047f, -0.36094f, 0.0000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.3000f, KeyframeAnimations.m_253126_(0.22275f, -0.4455f, 0.0000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.3500f, KeyframeAnimations.m_253126_(0.25266f, -0.50531f, 0.0000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.383333f, KeyframeAnimations.m_253126_(0.26266f, -0.52533f, 0.0000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.4000f, KeyframeAnimations.m_253126_(0.2640f, -0.5280f, 0.0000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.416667f, KeyframeAnimations.m_253126_(0.26532f, -0.53065f, 0.0000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.4500f, KeyframeAnimations.m_253126_(0.27564f, -0.55129f, 0.0000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.466667f, KeyframeAnimations.m_253126_(0.28446f, -0.56892f, 0.0000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.5000f, KeyframeAnimations.m_253126_(0.30897f, -0.61794f, 0.0000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.516667f, KeyframeAnimations.m_253126_(0.32448f, -0.64896f, 0.0000f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.533333f, KeyframeAnimations.m_253126_(0.34204f, -0.66205f, -0.0110f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.5500f, KeyframeAnimations.m_253126_(0.36157f, -0.64745f, -0.03737f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.6000f, KeyframeAnimations.m_253126_(0.43102f, -0.60055f, -0.12397f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.6500f, KeyframeAnimations.m_253126_(0.51494f, -0.55266f, -0.21563f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.666667f, KeyframeAnimations.m_253126_(0.5457f, -0.54972f, -0.20427f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.7000f, KeyframeAnimations.m_253126_(0.6109f, -0.54972f, -0.15982f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.7500f, KeyframeAnimations.m_253126_(0.71649f, -0.54972f, -0.08782f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.8000f, KeyframeAnimations.m_253126_(0.82931f, -0.54972f, -0.0109f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.8500f, KeyframeAnimations.m_253126_(0.94695f, -0.54972f, 0.06931f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.9000f, KeyframeAnimations.m_253126_(1.0670f, -0.54972f, 0.15116f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.9500f, KeyframeAnimations.m_253126_(1.18705f, -0.54972f, 0.23301f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.0000f, KeyframeAnimations.m_253126_(1.30469f, -0.54972f, 0.31322f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.0500f, KeyframeAnimations.m_253126_(1.41751f, -0.54972f, 0.39015f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.1000f, KeyframeAnimations.m_253126_(1.5231f, -0.54972f, 0.46214f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.1500f, KeyframeAnimations.m_253126_(1.61906f, -0.54972f, 0.52757f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.2000f, KeyframeAnimations.m_253126_(1.70298f, -0.54972f, 0.58478f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.2500f, KeyframeAnimations.m_253126_(1.77244f, -0.54972f, 0.63214f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.3000f, KeyframeAnimations.m_253126_(1.82503f, -0.54972f, 0.6680f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.3500f, KeyframeAnimations.m_253126_(1.85836f, -0.54972f, 0.69072f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.4000f, KeyframeAnimations.m_253126_(1.8700f, -0.54972f, 0.69866f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.4500f, KeyframeAnimations.m_253126_(1.87481f, -0.54972f, 0.70194f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.5000f, KeyframeAnimations.m_253126_(1.88828f, -0.54972f, 0.71113f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.5500f, KeyframeAnimations.m_253126_(1.90897f, -0.54972f, 0.72523f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.6000f, KeyframeAnimations.m_253126_(1.93542f, -0.54972f, 0.74327f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.6500f, KeyframeAnimations.m_253126_(1.96621f, -0.54972f, 0.76426f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.7000f, KeyframeAnimations.m_253126_(1.99988f, -0.54972f, 0.78722f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.7500f, KeyframeAnimations.m_253126_(2.0350f, -0.54972f, 0.81116f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.8000f, KeyframeAnimations.m_253126_(2.07012f, -0.54972f, 0.83511f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.8500f, KeyframeAnimations.m_253126_(2.10379f, -0.54972f, 0.85806f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.9000f, KeyframeAnimations.m_253126_(2.13458f, -0.54972f, 0.87906f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.9500f, KeyframeAnimations.m_253126_(2.16104f, -0.54972f, 0.89709f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.0000f, KeyframeAnimations.m_253126_(2.18172f, -0.54972f, 0.9112f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.0500f, KeyframeAnimations.m_253126_(2.19519f, -0.54972f, 0.92038f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.1000f, KeyframeAnimations.m_253126_(2.2000f, -0.54972f, 0.92366f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.1500f, KeyframeAnimations.m_253126_(2.2000f, -0.54972f, 0.92366f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.2000f, KeyframeAnimations.m_253126_(2.2000f, -0.54972f, 0.92366f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.2500f, KeyframeAnimations.m_253126_(2.2000f, -0.54972f, 0.92366f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.3000f, KeyframeAnimations.m_253126_(2.2000f, -0.54972f, 0.92366f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.3500f, KeyframeAnimations.m_253126_(2.2000f, -0.54972f, 0.92366f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.4000f, KeyframeAnimations.m_253126_(2.2000f, -0.54972f, 0.92366f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.4500f, KeyframeAnimations.m_253126_(2.2000f, -0.54972f, 0.92366f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.5000f, KeyframeAnimations.m_253126_(2.2000f, -0.54972f, 0.92366f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.5500f, KeyframeAnimations.m_253126_(2.2000f, -0.54972f, 0.92366f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.6000f, KeyframeAnimations.m_253126_(2.2000f, -0.54972f, 0.92366f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.6500f, KeyframeAnimations.m_253126_(2.2000f, -0.54972f, 0.92366f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.7000f, KeyframeAnimations.m_253126_(2.2000f, -0.54972f, 0.92366f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.7500f, KeyframeAnimations.m_253126_(2.2000f, -0.54972f, 0.92366f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.8000f, KeyframeAnimations.m_253126_(2.2000f, -0.54972f, 0.92366f), AnimationChannel.Interpolations.f_232229_)}));
    }

/**
 * Holds keyframe data for the death animation. Each helper adds its channel to a builder the
 * caller passes in, and returns nothing.
 */
    // Adds the keyframes that rotate the left front shin during the death animation.
    private static void addDeathFrontShinLRotation(AnimationDefinition.Builder ad) {
        // front_shin_l rotation, x only. At the keys it shares with front_leg_l and front_paw_l,
        // its x is minus the sum of their x values: -(1.87987 + 2.01435) = -3.89422 at 0.1, and
        // -(14 + 12) = -26 once both have settled at 0.666667. It also has keys the leg lacks, at
        // 0.083333, 0.233333 and each 1/60 step from 0.283333 to 0.55. Changing the leg or paw
        // values without recomputing these breaks that sum.
        ad.m_232279_("front_shin_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.016667F, KeyframeAnimations.m_253186_(-0.13773F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.033333F, KeyframeAnimations.m_253186_(-0.5301F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05F, KeyframeAnimations.m_253186_(-1.14087F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.066667F, KeyframeAnimations.m_253186_(-1.93056F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.083333F, KeyframeAnimations.m_253186_(-2.8603F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(-3.89422F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15F, KeyframeAnimations.m_253186_(-7.32667F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(-10.80355F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.233333F, KeyframeAnimations.m_253186_(-12.9466F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25F, KeyframeAnimations.m_253186_(-13.93327F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.283333F, KeyframeAnimations.m_253186_(-15.69279F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(-16.4494F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.316667F, KeyframeAnimations.m_253186_(-17.11337F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.333333F, KeyframeAnimations.m_253186_(-17.67675F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35F, KeyframeAnimations.m_253186_(-18.13128F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.366667F, KeyframeAnimations.m_253186_(-18.46822F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.383333F, KeyframeAnimations.m_253186_(-18.67813F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(-18.75061F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.416667F, KeyframeAnimations.m_253186_(-18.82223F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.433333F, KeyframeAnimations.m_253186_(-19.03315F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45F, KeyframeAnimations.m_253186_(-19.37642F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.466667F, KeyframeAnimations.m_253186_(-19.844F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.483333F, KeyframeAnimations.m_253186_(-20.42705F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(-21.11623F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.516667F, KeyframeAnimations.m_253186_(-21.90197F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.533333F, KeyframeAnimations.m_253186_(-22.55438F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.55F, KeyframeAnimations.m_253186_(-22.96983F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(-24.36451F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.65F, KeyframeAnimations.m_253186_(-25.90123F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.666667F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.75F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.85F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.95F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.05F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.15F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.25F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.35F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.45F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.55F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.65F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.75F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.85F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.95F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.05F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.15F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.25F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.35F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.45F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.5F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.55F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.6F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.65F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.7F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.75F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Adds front_paw_l's rotation on x: 2.01435 at 0.1, 9.97942 at 0.4, and 12.0 from 0.533333 on.
     * Together with front_paw_r it is the first of the 28 channels to reach its final value.
     * front_leg_l's position leaves z = 0 at that same key.
     */
    private static void addDeathFrontPawLRotation(AnimationDefinition.Builder builder) {
        // These x values enter front_shin_l's sum. At 0.3, 7.73458 (leg) + 8.71482 (paw) =
        // 16.4494, which front_shin_l lists as -16.4494. addDeathFrontPawRRotation repeats these
        // numbers key for key.
        builder.m_232279_("front_paw_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.016667F, KeyframeAnimations.m_253186_(0.07075F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.033333F, KeyframeAnimations.m_253186_(0.27251F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05F, KeyframeAnimations.m_253186_(0.58714F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.066667F, KeyframeAnimations.m_253186_(0.99499F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(2.01435F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15F, KeyframeAnimations.m_253186_(3.81421F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(5.6614F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25F, KeyframeAnimations.m_253186_(7.34558F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(8.71482F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.333333F, KeyframeAnimations.m_253186_(9.38781F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35F, KeyframeAnimations.m_253186_(9.6379F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.383333F, KeyframeAnimations.m_253186_(9.93941F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(9.97942F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.416667F, KeyframeAnimations.m_253186_(10.01898F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45F, KeyframeAnimations.m_253186_(10.32542F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.466667F, KeyframeAnimations.m_253186_(10.58453F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(11.29212F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.516667F, KeyframeAnimations.m_253186_(11.73104F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.533333F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.55F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.65F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.75F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.85F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.95F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.05F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.15F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.25F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.35F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.45F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.55F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.65F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.75F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.85F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.95F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.05F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.15F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.25F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.35F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.45F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.5F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.55F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.6F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.65F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.7F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.75F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Adds hind_leg_l's rotation on x, slower than the front leg's: 3.3652 at 0.4, 12.99866 at
     * 1.0, and 14.0 from 1.083333 on. Keys at 1.066667 and 1.083333 fall between grid points,
     * where the curve meets its plateau.
     */
    private static void addDeathHindLegLRotation(AnimationDefinition.Builder builder) {
        // addDeathHindLegRRotation repeats these values, and both hind shins are built from them.
        // At 0.7, this 7.19298 plus hind_paw_l's 11.66935 is 18.86233, which hind_shin_l lists as
        // -18.86233.
        builder.m_232279_("hind_leg_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05F, KeyframeAnimations.m_253186_(0.15361F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.55449F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15F, KeyframeAnimations.m_253186_(1.11133F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(1.73581F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25F, KeyframeAnimations.m_253186_(2.34596F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(2.86689F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35F, KeyframeAnimations.m_253186_(3.22912F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(3.3652F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45F, KeyframeAnimations.m_253186_(3.50411F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(3.89752F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.55F, KeyframeAnimations.m_253186_(4.50607F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(5.28699F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.65F, KeyframeAnimations.m_253186_(6.19675F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(7.19298F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.75F, KeyframeAnimations.m_253186_(8.23573F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(9.28828F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.85F, KeyframeAnimations.m_253186_(10.31759F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(11.29468F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.95F, KeyframeAnimations.m_253186_(12.19495F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(12.99866F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.05F, KeyframeAnimations.m_253186_(13.69159F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.066667F, KeyframeAnimations.m_253186_(13.89636F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.083333F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.15F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.25F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.35F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.45F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.55F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.65F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.75F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.85F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.95F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.05F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.15F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.25F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.35F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.45F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.5F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.55F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.6F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.65F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.7F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.75F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Adds hind_shin_l's rotation on x, written one argument per line. At the keys it shares with
     * hind_leg_l and hind_paw_l, the value is minus the sum of their x values: -(0.55449 +
     * 0.82486) = -1.37935 at 0.1. It settles at -26 = -(14 + 12) from 1.083333, the key where
     * hind_leg_l reaches 14.
     */
    private static void addDeathHindShinLRotation(AnimationDefinition.Builder builder) {
        // Names net.minecraft.client.animation.AnimationChannel in full, the same class the import
        // brings in, so this channel is built exactly like those in the other helpers. It carries
        // extra keys at 0.016667, 0.066667, 0.333333, 0.383333, 0.416667, 0.466667, 0.516667,
        // 0.716667, 1.066667 and 1.083333 between grid points.
        builder.m_232279_("hind_shin_l", new net.minecraft.client.animation.AnimationChannel(
                        net.minecraft.client.animation.AnimationChannel.Targets.f_232251_,
                        new Keyframe(
                                0.0F,
                                KeyframeAnimations.m_253186_(
                                        0.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.016667F,
                                KeyframeAnimations.m_253186_(
                                        -0.045F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.05F,
                                KeyframeAnimations.m_253186_(
                                        -0.38122F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.066667F,
                                KeyframeAnimations.m_253186_(
                                        -0.65628F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.1F,
                                KeyframeAnimations.m_253186_(
                                        -1.37935F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.15F,
                                KeyframeAnimations.m_253186_(
                                        -2.77401F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.2F,
                                KeyframeAnimations.m_253186_(
                                        -4.35012F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.25F,
                                KeyframeAnimations.m_253186_(
                                        -5.90334F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.3F,
                                KeyframeAnimations.m_253186_(
                                        -7.24055F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.333333F,
                                KeyframeAnimations.m_253186_(
                                        -7.92053F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.35F,
                                KeyframeAnimations.m_253186_(
                                        -8.17685F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.383333F,
                                KeyframeAnimations.m_253186_(
                                        -8.48844F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.4F,
                                KeyframeAnimations.m_253186_(
                                        -8.53F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.416667F,
                                KeyframeAnimations.m_253186_(
                                        -8.57113F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.45F,
                                KeyframeAnimations.m_253186_(
                                        -8.89135F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.466667F,
                                KeyframeAnimations.m_253186_(
                                        -9.16427F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.5F,
                                KeyframeAnimations.m_253186_(
                                        -9.91939F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.516667F,
                                KeyframeAnimations.m_253186_(
                                        -10.3948F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.55F,
                                KeyframeAnimations.m_253186_(
                                        -11.52397F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.6F,
                                KeyframeAnimations.m_253186_(
                                        -13.61102F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.65F,
                                KeyframeAnimations.m_253186_(
                                        -16.08702F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.7F,
                                KeyframeAnimations.m_253186_(
                                        -18.86233F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.716667F,
                                KeyframeAnimations.m_253186_(
                                        -19.53728F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.75F,
                                KeyframeAnimations.m_253186_(
                                        -20.23573F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.8F,
                                KeyframeAnimations.m_253186_(
                                        -21.28828F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.85F,
                                KeyframeAnimations.m_253186_(
                                        -22.31759F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.9F,
                                KeyframeAnimations.m_253186_(
                                        -23.29468F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.95F,
                                KeyframeAnimations.m_253186_(
                                        -24.19495F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.0F,
                                KeyframeAnimations.m_253186_(
                                        -24.99866F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.05F,
                                KeyframeAnimations.m_253186_(
                                        -25.69159F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.066667F,
                                KeyframeAnimations.m_253186_(
                                        -25.89636F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.083333F,
                                KeyframeAnimations.m_253186_(
                                        -26.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.1F,
                                KeyframeAnimations.m_253186_(
                                        -26.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.15F,
                                KeyframeAnimations.m_253186_(
                                        -26.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.2F,
                                KeyframeAnimations.m_253186_(
                                        -26.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.25F,
                                KeyframeAnimations.m_253186_(
                                        -26.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.3F,
                                KeyframeAnimations.m_253186_(
                                        -26.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.35F,
                                KeyframeAnimations.m_253186_(
                                        -26.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.4F,
                                KeyframeAnimations.m_253186_(
                                        -26.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.45F,
                                KeyframeAnimations.m_253186_(
                                        -26.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.5F,
                                KeyframeAnimations.m_253186_(
                                        -26.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.55F,
                                KeyframeAnimations.m_253186_(
                                        -26.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.6F,
                                KeyframeAnimations.m_253186_(
                                        -26.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.65F,
                                KeyframeAnimations.m_253186_(
                                        -26.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.7F,
                                KeyframeAnimations.m_253186_(
                                        -26.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.75F,
                                KeyframeAnimations.m_253186_(
                                        -26.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.8F,
                                KeyframeAnimations.m_253186_(
                                        -26.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.85F,
                                KeyframeAnimations.m_253186_(
                                        -26.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.9F,
                                KeyframeAnimations.m_253186_(
                                        -26.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.95F,
                                KeyframeAnimations.m_253186_(
                                        -26.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                2.0F,
                                KeyframeAnimations.m_253186_(
                                        -26.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                2.05F,
                                KeyframeAnimations.m_253186_(
                                        -26.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                2.1F,
                                KeyframeAnimations.m_253186_(
                                        -26.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                2.15F,
                                KeyframeAnimations.m_253186_(
                                        -26.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                2.2F,
                                KeyframeAnimations.m_253186_(
                                        -26.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                2.25F,
                                KeyframeAnimations.m_253186_(
                                        -26.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                2.3F,
                                KeyframeAnimations.m_253186_(
                                        -26.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                2.35F,
                                KeyframeAnimations.m_253186_(
                                        -26.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                2.4F,
                                KeyframeAnimations.m_253186_(
                                        -26.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                2.45F,
                                KeyframeAnimations.m_253186_(
                                        -26.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                2.5F,
                                KeyframeAnimations.m_253186_(
                                        -26.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                2.55F,
                                KeyframeAnimations.m_253186_(
                                        -26.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                2.6F,
                                KeyframeAnimations.m_253186_(
                                        -26.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                2.65F,
                                KeyframeAnimations.m_253186_(
                                        -26.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                2.7F,
                                KeyframeAnimations.m_253186_(
                                        -26.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                2.75F,
                                KeyframeAnimations.m_253186_(
                                        -26.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                2.8F,
                                KeyframeAnimations.m_253186_(
                                        -26.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        )
                )
        );
    }

    /**
     * Adds hind_paw_l's rotation on x: 0.82486 at 0.1, 5.1648 at 0.4, 11.66935 at 0.7, then 12.0
     * from 0.716667 on. Both hind leg position channels leave z = 0 at that same 0.716667 key,
     * just as the front leg's does when front_paw_l settles.
     */
    private static void addDeathHindPawLRotation(AnimationDefinition.Builder builder) {
        // Written in the same qualified-name style as the hind shin above. Its values pair with
        // hind_leg_l's in hind_shin_l: 3.3652 + 5.1648 = 8.53 at 0.4, listed there as -8.53.
        builder.m_232279_("hind_paw_l", new net.minecraft.client.animation.AnimationChannel(
                        net.minecraft.client.animation.AnimationChannel.Targets.f_232251_,
                        new Keyframe(
                                0.0F,
                                KeyframeAnimations.m_253186_(
                                        0.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.05F,
                                KeyframeAnimations.m_253186_(
                                        0.22761F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.1F,
                                KeyframeAnimations.m_253186_(
                                        0.82486F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.15F,
                                KeyframeAnimations.m_253186_(
                                        1.66267F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.2F,
                                KeyframeAnimations.m_253186_(
                                        2.61432F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.25F,
                                KeyframeAnimations.m_253186_(
                                        3.55738F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.3F,
                                KeyframeAnimations.m_253186_(
                                        4.37367F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.35F,
                                KeyframeAnimations.m_253186_(
                                        4.94773F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.4F,
                                KeyframeAnimations.m_253186_(
                                        5.1648F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.45F,
                                KeyframeAnimations.m_253186_(
                                        5.38724F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.5F,
                                KeyframeAnimations.m_253186_(
                                        6.02186F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.55F,
                                KeyframeAnimations.m_253186_(
                                        7.01791F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.6F,
                                KeyframeAnimations.m_253186_(
                                        8.32403F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.65F,
                                KeyframeAnimations.m_253186_(
                                        9.89027F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.7F,
                                KeyframeAnimations.m_253186_(
                                        11.66935F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.716667F,
                                KeyframeAnimations.m_253186_(
                                        12.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.75F,
                                KeyframeAnimations.m_253186_(
                                        12.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.8F,
                                KeyframeAnimations.m_253186_(
                                        12.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.85F,
                                KeyframeAnimations.m_253186_(
                                        12.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.9F,
                                KeyframeAnimations.m_253186_(
                                        12.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.95F,
                                KeyframeAnimations.m_253186_(
                                        12.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.0F,
                                KeyframeAnimations.m_253186_(
                                        12.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.05F,
                                KeyframeAnimations.m_253186_(
                                        12.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.1F,
                                KeyframeAnimations.m_253186_(
                                        12.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.15F,
                                KeyframeAnimations.m_253186_(
                                        12.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.2F,
                                KeyframeAnimations.m_253186_(
                                        12.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.25F,
                                KeyframeAnimations.m_253186_(
                                        12.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.3F,
                                KeyframeAnimations.m_253186_(
                                        12.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.35F,
                                KeyframeAnimations.m_253186_(
                                        12.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.4F,
                                KeyframeAnimations.m_253186_(
                                        12.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.45F,
                                KeyframeAnimations.m_253186_(
                                        12.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.5F,
                                KeyframeAnimations.m_253186_(
                                        12.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.55F,
                                KeyframeAnimations.m_253186_(
                                        12.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.6F,
                                KeyframeAnimations.m_253186_(
                                        12.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.65F,
                                KeyframeAnimations.m_253186_(
                                        12.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.7F,
                                KeyframeAnimations.m_253186_(
                                        12.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.75F,
                                KeyframeAnimations.m_253186_(
                                        12.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.8F,
                                KeyframeAnimations.m_253186_(
                                        12.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.85F,
                                KeyframeAnimations.m_253186_(
                                        12.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.9F,
                                KeyframeAnimations.m_253186_(
                                        12.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.95F,
                                KeyframeAnimations.m_253186_(
                                        12.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                2.0F,
                                KeyframeAnimations.m_253186_(
                                        12.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                2.05F,
                                KeyframeAnimations.m_253186_(
                                        12.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                2.1F,
                                KeyframeAnimations.m_253186_(
                                        12.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                2.15F,
                                KeyframeAnimations.m_253186_(
                                        12.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                2.2F,
                                KeyframeAnimations.m_253186_(
                                        12.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                2.25F,
                                KeyframeAnimations.m_253186_(
                                        12.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                2.3F,
                                KeyframeAnimations.m_253186_(
                                        12.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                2.35F,
                                KeyframeAnimations.m_253186_(
                                        12.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                2.4F,
                                KeyframeAnimations.m_253186_(
                                        12.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                2.45F,
                                KeyframeAnimations.m_253186_(
                                        12.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                2.5F,
                                KeyframeAnimations.m_253186_(
                                        12.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                2.55F,
                                KeyframeAnimations.m_253186_(
                                        12.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                2.6F,
                                KeyframeAnimations.m_253186_(
                                        12.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                2.65F,
                                KeyframeAnimations.m_253186_(
                                        12.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                2.7F,
                                KeyframeAnimations.m_253186_(
                                        12.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                2.75F,
                                KeyframeAnimations.m_253186_(
                                        12.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                2.8F,
                                KeyframeAnimations.m_253186_(
                                        12.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        )
                )
        );
    }

    /**
     * Adds front_paw_r's rotation with the same x values as front_paw_l key for key, holding 12.0
     * from 0.533333 to 2.8. The int literal 0 for y and z widens to a float zero. These values
     * enter front_shin_r's sum as the left paw's enter front_shin_l's: at 0.1, -(1.87987 +
     * 2.01435) = -3.89422.
     */
    private static void addDeathFrontPawRRotation(AnimationDefinition.Builder builder) {
        // x: eases up to 12 degrees, then holds
        builder.m_232279_("front_paw_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F,      KeyframeAnimations.m_253186_(0.0F,0,0),      AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.016667F, KeyframeAnimations.m_253186_(0.07075F,0,0),  AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.033333F, KeyframeAnimations.m_253186_(0.27251F,0,0),  AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.05F,     KeyframeAnimations.m_253186_(0.58714F,0,0),  AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.066667F, KeyframeAnimations.m_253186_(0.99499F,0,0),  AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F,      KeyframeAnimations.m_253186_(2.01435F,0,0),  AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.15F,     KeyframeAnimations.m_253186_(3.81421F,0,0),  AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F,      KeyframeAnimations.m_253186_(5.6614F,0,0),   AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25F,     KeyframeAnimations.m_253186_(7.34558F,0,0),  AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F,      KeyframeAnimations.m_253186_(8.71482F,0,0),  AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.333333F, KeyframeAnimations.m_253186_(9.38781F,0,0),  AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.35F,     KeyframeAnimations.m_253186_(9.6379F,0,0),   AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.383333F, KeyframeAnimations.m_253186_(9.93941F,0,0),  AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F,      KeyframeAnimations.m_253186_(9.97942F,0,0),  AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.416667F, KeyframeAnimations.m_253186_(10.01898F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45F,     KeyframeAnimations.m_253186_(10.32542F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.466667F, KeyframeAnimations.m_253186_(10.58453F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F,      KeyframeAnimations.m_253186_(11.29212F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.516667F, KeyframeAnimations.m_253186_(11.73104F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.533333F, KeyframeAnimations.m_253186_(12.0F,0,0),     AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.55F,     KeyframeAnimations.m_253186_(12.0F,0,0),     AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F,  KeyframeAnimations.m_253186_(12.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.65F, KeyframeAnimations.m_253186_(12.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F,  KeyframeAnimations.m_253186_(12.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75F, KeyframeAnimations.m_253186_(12.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F,  KeyframeAnimations.m_253186_(12.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.85F, KeyframeAnimations.m_253186_(12.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F,  KeyframeAnimations.m_253186_(12.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.95F, KeyframeAnimations.m_253186_(12.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F,  KeyframeAnimations.m_253186_(12.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.05F, KeyframeAnimations.m_253186_(12.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F,  KeyframeAnimations.m_253186_(12.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.15F, KeyframeAnimations.m_253186_(12.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F,  KeyframeAnimations.m_253186_(12.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.25F, KeyframeAnimations.m_253186_(12.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F,  KeyframeAnimations.m_253186_(12.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.35F, KeyframeAnimations.m_253186_(12.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F,  KeyframeAnimations.m_253186_(12.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.45F, KeyframeAnimations.m_253186_(12.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F,  KeyframeAnimations.m_253186_(12.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.55F, KeyframeAnimations.m_253186_(12.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F,  KeyframeAnimations.m_253186_(12.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.65F, KeyframeAnimations.m_253186_(12.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7F,  KeyframeAnimations.m_253186_(12.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.75F, KeyframeAnimations.m_253186_(12.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8F,  KeyframeAnimations.m_253186_(12.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.85F, KeyframeAnimations.m_253186_(12.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9F,  KeyframeAnimations.m_253186_(12.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.95F, KeyframeAnimations.m_253186_(12.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F,  KeyframeAnimations.m_253186_(12.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.05F, KeyframeAnimations.m_253186_(12.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1F,  KeyframeAnimations.m_253186_(12.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.15F, KeyframeAnimations.m_253186_(12.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2F,  KeyframeAnimations.m_253186_(12.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.25F, KeyframeAnimations.m_253186_(12.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3F,  KeyframeAnimations.m_253186_(12.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.35F, KeyframeAnimations.m_253186_(12.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4F,  KeyframeAnimations.m_253186_(12.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.45F, KeyframeAnimations.m_253186_(12.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5F,  KeyframeAnimations.m_253186_(12.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.55F, KeyframeAnimations.m_253186_(12.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6F,  KeyframeAnimations.m_253186_(12.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.65F, KeyframeAnimations.m_253186_(12.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7F,  KeyframeAnimations.m_253186_(12.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.75F, KeyframeAnimations.m_253186_(12.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8F,  KeyframeAnimations.m_253186_(12.0F,0,0), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Adds hind_leg_r's rotation, a key-for-key copy of hind_leg_l's: 3.3652 at 0.4 and 14.0 from
     * 1.083333. With y and z at zero, the same numbers serve both sides without any sign change.
     */
    private static void addDeathHindLegRRotation(AnimationDefinition.Builder builder) {
        // x: eases up to 14 degrees, then holds
        builder.m_232279_("hind_leg_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F,      KeyframeAnimations.m_253186_(0.0F,0,0),      AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.05F,     KeyframeAnimations.m_253186_(0.15361F,0,0),  AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F,      KeyframeAnimations.m_253186_(0.55449F,0,0),  AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.15F,     KeyframeAnimations.m_253186_(1.11133F,0,0),  AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F,      KeyframeAnimations.m_253186_(1.73581F,0,0),  AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25F,     KeyframeAnimations.m_253186_(2.34596F,0,0),  AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F,      KeyframeAnimations.m_253186_(2.86689F,0,0),  AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.35F,     KeyframeAnimations.m_253186_(3.22912F,0,0),  AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F,      KeyframeAnimations.m_253186_(3.3652F,0,0),   AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45F,     KeyframeAnimations.m_253186_(3.50411F,0,0),  AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F,      KeyframeAnimations.m_253186_(3.89752F,0,0),  AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.55F,     KeyframeAnimations.m_253186_(4.50607F,0,0),  AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F,      KeyframeAnimations.m_253186_(5.28699F,0,0),  AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.65F,     KeyframeAnimations.m_253186_(6.19675F,0,0),  AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F,      KeyframeAnimations.m_253186_(7.19298F,0,0),  AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75F,     KeyframeAnimations.m_253186_(8.23573F,0,0),  AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F,      KeyframeAnimations.m_253186_(9.28828F,0,0),  AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.85F,     KeyframeAnimations.m_253186_(10.31759F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F,      KeyframeAnimations.m_253186_(11.29468F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.95F,     KeyframeAnimations.m_253186_(12.19495F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F,      KeyframeAnimations.m_253186_(12.99866F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.05F,     KeyframeAnimations.m_253186_(13.69159F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.066667F, KeyframeAnimations.m_253186_(13.89636F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.083333F, KeyframeAnimations.m_253186_(14.0F,0,0),     AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F,  KeyframeAnimations.m_253186_(14.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.15F, KeyframeAnimations.m_253186_(14.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F,  KeyframeAnimations.m_253186_(14.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.25F, KeyframeAnimations.m_253186_(14.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F,  KeyframeAnimations.m_253186_(14.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.35F, KeyframeAnimations.m_253186_(14.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F,  KeyframeAnimations.m_253186_(14.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.45F, KeyframeAnimations.m_253186_(14.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F,  KeyframeAnimations.m_253186_(14.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.55F, KeyframeAnimations.m_253186_(14.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F,  KeyframeAnimations.m_253186_(14.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.65F, KeyframeAnimations.m_253186_(14.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7F,  KeyframeAnimations.m_253186_(14.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.75F, KeyframeAnimations.m_253186_(14.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8F,  KeyframeAnimations.m_253186_(14.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.85F, KeyframeAnimations.m_253186_(14.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9F,  KeyframeAnimations.m_253186_(14.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.95F, KeyframeAnimations.m_253186_(14.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F,  KeyframeAnimations.m_253186_(14.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.05F, KeyframeAnimations.m_253186_(14.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1F,  KeyframeAnimations.m_253186_(14.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.15F, KeyframeAnimations.m_253186_(14.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2F,  KeyframeAnimations.m_253186_(14.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.25F, KeyframeAnimations.m_253186_(14.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3F,  KeyframeAnimations.m_253186_(14.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.35F, KeyframeAnimations.m_253186_(14.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4F,  KeyframeAnimations.m_253186_(14.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.45F, KeyframeAnimations.m_253186_(14.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5F,  KeyframeAnimations.m_253186_(14.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.55F, KeyframeAnimations.m_253186_(14.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6F,  KeyframeAnimations.m_253186_(14.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.65F, KeyframeAnimations.m_253186_(14.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7F,  KeyframeAnimations.m_253186_(14.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.75F, KeyframeAnimations.m_253186_(14.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8F,  KeyframeAnimations.m_253186_(14.0F,0,0), AnimationChannel.Interpolations.f_232229_)));
    }

/**
 * Holder for the death animation's keyframe data; it is final and the method shown is static and
 * takes the builder from its caller, so it keeps no state of its own.
 */
    // Position keyframes of the right hind leg during the death animation.
    private static void addDeathHindLegRPosition(AnimationDefinition.Builder builder) {
        // Files hind_leg_r's f_232250_ channel. x heads negative on the shared timing: -0.264 at
        // 0.4, -1.87 at 1.4, -2.2 at 2.1. y is 2 times x, to rounding, up to 0.7 (-1.22179 beside
        // -0.6109), then levels at -1.79765 from 1.083333, when the hind leg rotation settles. z
        // stays zero until 0.716667, when the hind paws reach 12, then falls to -1.08278 at 2.1.
        builder.m_232279_("hind_leg_r", new AnimationChannel(
                AnimationChannel.Targets.f_232250_,
                new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.016667F, KeyframeAnimations.m_253126_(-0.00134F, -0.00267F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.05F, KeyframeAnimations.m_253126_(-0.01134F, -0.02269F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253126_(-0.04125F, -0.0825F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.15F, KeyframeAnimations.m_253126_(-0.08353F, -0.16706F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253126_(-0.132F, -0.264F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25F, KeyframeAnimations.m_253126_(-0.18047F, -0.36094F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253126_(-0.22275F, -0.4455F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.35F, KeyframeAnimations.m_253126_(-0.25266F, -0.50531F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.383333F, KeyframeAnimations.m_253126_(-0.26266F, -0.52533F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253126_(-0.264F, -0.528F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.416667F, KeyframeAnimations.m_253126_(-0.26532F, -0.53065F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45F, KeyframeAnimations.m_253126_(-0.27564F, -0.55129F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.466667F, KeyframeAnimations.m_253126_(-0.28446F, -0.56892F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253126_(-0.30897F, -0.61794F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.516667F, KeyframeAnimations.m_253126_(-0.32448F, -0.64896F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.55F, KeyframeAnimations.m_253126_(-0.36157F, -0.72313F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253126_(-0.43102F, -0.86205F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.65F, KeyframeAnimations.m_253126_(-0.51494F, -1.02988F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253126_(-0.6109F, -1.22179F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.716667F, KeyframeAnimations.m_253126_(-0.64514F, -1.27039F, -0.01728F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75F, KeyframeAnimations.m_253126_(-0.71649F, -1.32538F, -0.09132F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, KeyframeAnimations.m_253126_(-0.82931F, -1.4092F, -0.20403F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.85F, KeyframeAnimations.m_253126_(-0.94695F, -1.49224F, -0.31608F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, KeyframeAnimations.m_253126_(-1.067F, -1.57203F, -0.42486F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.95F, KeyframeAnimations.m_253126_(-1.18705F, -1.64636F, -0.52817F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253126_(-1.30469F, -1.71336F, -0.62416F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.05F, KeyframeAnimations.m_253126_(-1.41751F, -1.77159F, -0.71135F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.066667F, KeyframeAnimations.m_253126_(-1.45363F, -1.78888F, -0.73824F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.083333F, KeyframeAnimations.m_253126_(-1.48886F, -1.79765F, -0.75953F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253126_(-1.5231F, -1.79765F, -0.7751F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.15F, KeyframeAnimations.m_253126_(-1.61906F, -1.79765F, -0.81872F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, KeyframeAnimations.m_253126_(-1.70298F, -1.79765F, -0.85686F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.25F, KeyframeAnimations.m_253126_(-1.77244F, -1.79765F, -0.88843F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253126_(-1.82503F, -1.79765F, -0.91234F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.35F, KeyframeAnimations.m_253126_(-1.85836F, -1.79765F, -0.92749F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F, KeyframeAnimations.m_253126_(-1.87F, -1.79765F, -0.93278F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.45F, KeyframeAnimations.m_253126_(-1.87481F, -1.79765F, -0.93497F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253126_(-1.88828F, -1.79765F, -0.94109F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.55F, KeyframeAnimations.m_253126_(-1.90897F, -1.79765F, -0.95049F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F, KeyframeAnimations.m_253126_(-1.93542F, -1.79765F, -0.96252F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.65F, KeyframeAnimations.m_253126_(-1.96621F, -1.79765F, -0.97651F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7F, KeyframeAnimations.m_253126_(-1.99988F, -1.79765F, -0.99182F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.75F, KeyframeAnimations.m_253126_(-2.035F, -1.79765F, -1.00778F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8F, KeyframeAnimations.m_253126_(-2.07012F, -1.79765F, -1.02374F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.85F, KeyframeAnimations.m_253126_(-2.10379F, -1.79765F, -1.03905F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9F, KeyframeAnimations.m_253126_(-2.13458F, -1.79765F, -1.05304F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.95F, KeyframeAnimations.m_253126_(-2.16104F, -1.79765F, -1.06507F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253126_(-2.18172F, -1.79765F, -1.07447F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.05F, KeyframeAnimations.m_253126_(-2.19519F, -1.79765F, -1.08059F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1F, KeyframeAnimations.m_253126_(-2.2F, -1.79765F, -1.08278F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.15F, KeyframeAnimations.m_253126_(-2.2F, -1.79765F, -1.08278F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2F, KeyframeAnimations.m_253126_(-2.2F, -1.79765F, -1.08278F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.25F, KeyframeAnimations.m_253126_(-2.2F, -1.79765F, -1.08278F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3F, KeyframeAnimations.m_253126_(-2.2F, -1.79765F, -1.08278F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.35F, KeyframeAnimations.m_253126_(-2.2F, -1.79765F, -1.08278F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4F, KeyframeAnimations.m_253126_(-2.2F, -1.79765F, -1.08278F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.45F, KeyframeAnimations.m_253126_(-2.2F, -1.79765F, -1.08278F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5F, KeyframeAnimations.m_253126_(-2.2F, -1.79765F, -1.08278F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.55F, KeyframeAnimations.m_253126_(-2.2F, -1.79765F, -1.08278F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6F, KeyframeAnimations.m_253126_(-2.2F, -1.79765F, -1.08278F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.65F, KeyframeAnimations.m_253126_(-2.2F, -1.79765F, -1.08278F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7F, KeyframeAnimations.m_253126_(-2.2F, -1.79765F, -1.08278F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.75F, KeyframeAnimations.m_253126_(-2.2F, -1.79765F, -1.08278F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8F, KeyframeAnimations.m_253126_(-2.2F, -1.79765F, -1.08278F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    // ---- Channel methods restored for the calls above whose bodies were missing from this file ----

    private static void addDeathHeadRotation(AnimationDefinition.Builder builder) {
        // Restored channel: neck scaled by 0.6.
        builder.m_232279_("head", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05F, KeyframeAnimations.m_253186_(0.01238F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.045F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15F, KeyframeAnimations.m_253186_(0.09113F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.144F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25F, KeyframeAnimations.m_253186_(0.19687F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(0.243F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35F, KeyframeAnimations.m_253186_(0.27562F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(0.288F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45F, KeyframeAnimations.m_253186_(0.3007F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(0.33706F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.55F, KeyframeAnimations.m_253186_(0.39443F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(0.47021F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.65F, KeyframeAnimations.m_253186_(0.56175F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(0.66643F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.75F, KeyframeAnimations.m_253186_(0.78163F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(0.9047F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.85F, KeyframeAnimations.m_253186_(1.03304F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(1.164F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.95F, KeyframeAnimations.m_253186_(1.29496F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(1.4233F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.05F, KeyframeAnimations.m_253186_(1.54637F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(1.66157F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.15F, KeyframeAnimations.m_253186_(1.76625F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(1.85779F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.25F, KeyframeAnimations.m_253186_(1.93357F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253186_(1.99094F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.35F, KeyframeAnimations.m_253186_(2.0273F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4F, KeyframeAnimations.m_253186_(2.04F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.45F, KeyframeAnimations.m_253186_(2.04525F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5F, KeyframeAnimations.m_253186_(2.05994F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.55F, KeyframeAnimations.m_253186_(2.08251F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6F, KeyframeAnimations.m_253186_(2.11137F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.65F, KeyframeAnimations.m_253186_(2.14496F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7F, KeyframeAnimations.m_253186_(2.18169F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.75F, KeyframeAnimations.m_253186_(2.22F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8F, KeyframeAnimations.m_253186_(2.25831F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.85F, KeyframeAnimations.m_253186_(2.29504F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9F, KeyframeAnimations.m_253186_(2.32863F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.95F, KeyframeAnimations.m_253186_(2.3575F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0F, KeyframeAnimations.m_253186_(2.38006F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.05F, KeyframeAnimations.m_253186_(2.39475F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1F, KeyframeAnimations.m_253186_(2.4F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.15F, KeyframeAnimations.m_253186_(2.4F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2F, KeyframeAnimations.m_253186_(2.4F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.25F, KeyframeAnimations.m_253186_(2.4F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3F, KeyframeAnimations.m_253186_(2.4F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.35F, KeyframeAnimations.m_253186_(2.4F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4F, KeyframeAnimations.m_253186_(2.4F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.45F, KeyframeAnimations.m_253186_(2.4F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.5F, KeyframeAnimations.m_253186_(2.4F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.55F, KeyframeAnimations.m_253186_(2.4F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.6F, KeyframeAnimations.m_253186_(2.4F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.65F, KeyframeAnimations.m_253186_(2.4F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.7F, KeyframeAnimations.m_253186_(2.4F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.75F, KeyframeAnimations.m_253186_(2.4F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8F, KeyframeAnimations.m_253186_(2.4F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Adds the jaw's rotation on x with the shared timing: 2.09918 at 0.4 (12% of the end value),
     * 14.86919 at 1.4 (85%), and 17.49317 from 2.1. Check at 0.55, where t = 0.15 of the 0.4–1.4
     * span: 3t²−2t³ = 0.06075, and 2.09918 + 0.06075 × 12.77001 ≈ 2.875, the listed key. y and z
     * stay zero.
     */
    private static void addDeathJawRotation(AnimationDefinition.Builder builder) {
        // Restored channel: follows the timing of the state's driving channel, peak 17.5 on axis x
        // (half the typical peak of jaw in the other states).
        builder.m_232279_("jaw", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05F, KeyframeAnimations.m_253186_(0.09024F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.328F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15F, KeyframeAnimations.m_253186_(0.66416F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(1.04959F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25F, KeyframeAnimations.m_253186_(1.43502F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(1.77118F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35F, KeyframeAnimations.m_253186_(2.00894F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(2.09918F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45F, KeyframeAnimations.m_253186_(2.19175F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(2.45677F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.55F, KeyframeAnimations.m_253186_(2.875F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(3.4272F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.65F, KeyframeAnimations.m_253186_(4.09442F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(4.85756F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.75F, KeyframeAnimations.m_253186_(5.69709F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(6.5942F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.85F, KeyframeAnimations.m_253186_(7.52964F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(8.48419F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.95F, KeyframeAnimations.m_253186_(9.43873F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(10.37418F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.05F, KeyframeAnimations.m_253186_(11.27129F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(12.11081F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.15F, KeyframeAnimations.m_253186_(12.87395F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(13.54117F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.25F, KeyframeAnimations.m_253186_(14.09337F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253186_(14.5116F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.35F, KeyframeAnimations.m_253186_(14.77663F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4F, KeyframeAnimations.m_253186_(14.86919F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.45F, KeyframeAnimations.m_253186_(14.90739F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5F, KeyframeAnimations.m_253186_(15.01453F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.55F, KeyframeAnimations.m_253186_(15.17897F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6F, KeyframeAnimations.m_253186_(15.38932F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.65F, KeyframeAnimations.m_253186_(15.63423F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7F, KeyframeAnimations.m_253186_(15.90202F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.75F, KeyframeAnimations.m_253186_(16.18118F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8F, KeyframeAnimations.m_253186_(16.46034F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.85F, KeyframeAnimations.m_253186_(16.72814F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9F, KeyframeAnimations.m_253186_(16.97289F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.95F, KeyframeAnimations.m_253186_(17.1834F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0F, KeyframeAnimations.m_253186_(17.34783F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.05F, KeyframeAnimations.m_253186_(17.45498F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1F, KeyframeAnimations.m_253186_(17.49317F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.15F, KeyframeAnimations.m_253186_(17.49317F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2F, KeyframeAnimations.m_253186_(17.49317F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.25F, KeyframeAnimations.m_253186_(17.49317F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3F, KeyframeAnimations.m_253186_(17.49317F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.35F, KeyframeAnimations.m_253186_(17.49317F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4F, KeyframeAnimations.m_253186_(17.49317F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.45F, KeyframeAnimations.m_253186_(17.49317F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.5F, KeyframeAnimations.m_253186_(17.49317F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.55F, KeyframeAnimations.m_253186_(17.49317F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.6F, KeyframeAnimations.m_253186_(17.49317F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.65F, KeyframeAnimations.m_253186_(17.49317F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.7F, KeyframeAnimations.m_253186_(17.49317F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.75F, KeyframeAnimations.m_253186_(17.49317F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8F, KeyframeAnimations.m_253186_(17.49317F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Adds whisker_l's rotation on y only, with x and z at zero: 0.42 at 0.4, 2.975 at 1.4, and
     * 3.5 from 2.1 to 2.8. At 0.2, halfway through the first span, 3t²−2t³ gives 0.5, so the value
     * is half of 0.42, i.e. 0.21. addDeathWhiskerRRotation repeats each value with the sign
     * flipped.
     */
    private static void addDeathWhiskerLRotation(AnimationDefinition.Builder builder) {
        // Restored channel: follows the timing of the state's driving channel, peak 3.5 on axis y
        // (half the typical peak of whisker_l in the other states).
        builder.m_232279_("whisker_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05F, KeyframeAnimations.m_253186_(0.0F, 0.01805F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.0F, 0.06563F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15F, KeyframeAnimations.m_253186_(0.0F, 0.13288F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.0F, 0.21F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25F, KeyframeAnimations.m_253186_(0.0F, 0.28712F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(0.0F, 0.35437F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35F, KeyframeAnimations.m_253186_(0.0F, 0.40195F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(0.0F, 0.42F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45F, KeyframeAnimations.m_253186_(0.0F, 0.43852F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(0.0F, 0.49155F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.55F, KeyframeAnimations.m_253186_(0.0F, 0.57523F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(0.0F, 0.68571F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.65F, KeyframeAnimations.m_253186_(0.0F, 0.8192F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(0.0F, 0.97189F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.75F, KeyframeAnimations.m_253186_(0.0F, 1.13986F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(0.0F, 1.31935F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.85F, KeyframeAnimations.m_253186_(0.0F, 1.50652F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(0.0F, 1.6975F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.95F, KeyframeAnimations.m_253186_(0.0F, 1.88848F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(0.0F, 2.07565F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.05F, KeyframeAnimations.m_253186_(0.0F, 2.25514F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(0.0F, 2.42311F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.15F, KeyframeAnimations.m_253186_(0.0F, 2.5758F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(0.0F, 2.70929F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.25F, KeyframeAnimations.m_253186_(0.0F, 2.81977F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253186_(0.0F, 2.90345F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.35F, KeyframeAnimations.m_253186_(0.0F, 2.95648F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4F, KeyframeAnimations.m_253186_(0.0F, 2.975F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.45F, KeyframeAnimations.m_253186_(0.0F, 2.98264F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5F, KeyframeAnimations.m_253186_(0.0F, 3.00408F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.55F, KeyframeAnimations.m_253186_(0.0F, 3.03698F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6F, KeyframeAnimations.m_253186_(0.0F, 3.07907F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.65F, KeyframeAnimations.m_253186_(0.0F, 3.12807F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7F, KeyframeAnimations.m_253186_(0.0F, 3.18165F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.75F, KeyframeAnimations.m_253186_(0.0F, 3.2375F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8F, KeyframeAnimations.m_253186_(0.0F, 3.29335F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.85F, KeyframeAnimations.m_253186_(0.0F, 3.34693F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9F, KeyframeAnimations.m_253186_(0.0F, 3.3959F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.95F, KeyframeAnimations.m_253186_(0.0F, 3.43802F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0F, KeyframeAnimations.m_253186_(0.0F, 3.47092F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.05F, KeyframeAnimations.m_253186_(0.0F, 3.49236F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1F, KeyframeAnimations.m_253186_(0.0F, 3.5F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.15F, KeyframeAnimations.m_253186_(0.0F, 3.5F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2F, KeyframeAnimations.m_253186_(0.0F, 3.5F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.25F, KeyframeAnimations.m_253186_(0.0F, 3.5F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3F, KeyframeAnimations.m_253186_(0.0F, 3.5F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.35F, KeyframeAnimations.m_253186_(0.0F, 3.5F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4F, KeyframeAnimations.m_253186_(0.0F, 3.5F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.45F, KeyframeAnimations.m_253186_(0.0F, 3.5F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.5F, KeyframeAnimations.m_253186_(0.0F, 3.5F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.55F, KeyframeAnimations.m_253186_(0.0F, 3.5F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.6F, KeyframeAnimations.m_253186_(0.0F, 3.5F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.65F, KeyframeAnimations.m_253186_(0.0F, 3.5F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.7F, KeyframeAnimations.m_253186_(0.0F, 3.5F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.75F, KeyframeAnimations.m_253186_(0.0F, 3.5F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8F, KeyframeAnimations.m_253186_(0.0F, 3.5F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Adds whisker_r's rotation. Each y is the negative of whisker_l's at the same time: -0.42 at
     * 0.4 and -3.5 from 2.1. The whiskers therefore turn by equal amounts in opposite directions
     * on that axis. The two are separate literal lists, so a change to one needs the mirrored
     * change in the other to keep them paired.
     */
    private static void addDeathWhiskerRRotation(AnimationDefinition.Builder builder) {
        // Restored channel: mirror of whisker_l (x kept, y and z negated).
        builder.m_232279_("whisker_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05F, KeyframeAnimations.m_253186_(0.0F, -0.01805F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.0F, -0.06563F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15F, KeyframeAnimations.m_253186_(0.0F, -0.13288F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.0F, -0.21F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25F, KeyframeAnimations.m_253186_(0.0F, -0.28712F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(0.0F, -0.35437F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35F, KeyframeAnimations.m_253186_(0.0F, -0.40195F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(0.0F, -0.42F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45F, KeyframeAnimations.m_253186_(0.0F, -0.43852F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(0.0F, -0.49155F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.55F, KeyframeAnimations.m_253186_(0.0F, -0.57523F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(0.0F, -0.68571F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.65F, KeyframeAnimations.m_253186_(0.0F, -0.8192F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(0.0F, -0.97189F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.75F, KeyframeAnimations.m_253186_(0.0F, -1.13986F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(0.0F, -1.31935F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.85F, KeyframeAnimations.m_253186_(0.0F, -1.50652F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(0.0F, -1.6975F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.95F, KeyframeAnimations.m_253186_(0.0F, -1.88848F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(0.0F, -2.07565F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.05F, KeyframeAnimations.m_253186_(0.0F, -2.25514F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(0.0F, -2.42311F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.15F, KeyframeAnimations.m_253186_(0.0F, -2.5758F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(0.0F, -2.70929F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.25F, KeyframeAnimations.m_253186_(0.0F, -2.81977F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253186_(0.0F, -2.90345F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.35F, KeyframeAnimations.m_253186_(0.0F, -2.95648F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4F, KeyframeAnimations.m_253186_(0.0F, -2.975F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.45F, KeyframeAnimations.m_253186_(0.0F, -2.98264F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5F, KeyframeAnimations.m_253186_(0.0F, -3.00408F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.55F, KeyframeAnimations.m_253186_(0.0F, -3.03698F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6F, KeyframeAnimations.m_253186_(0.0F, -3.07907F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.65F, KeyframeAnimations.m_253186_(0.0F, -3.12807F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7F, KeyframeAnimations.m_253186_(0.0F, -3.18165F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.75F, KeyframeAnimations.m_253186_(0.0F, -3.2375F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8F, KeyframeAnimations.m_253186_(0.0F, -3.29335F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.85F, KeyframeAnimations.m_253186_(0.0F, -3.34693F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9F, KeyframeAnimations.m_253186_(0.0F, -3.3959F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.95F, KeyframeAnimations.m_253186_(0.0F, -3.43802F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0F, KeyframeAnimations.m_253186_(0.0F, -3.47092F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.05F, KeyframeAnimations.m_253186_(0.0F, -3.49236F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1F, KeyframeAnimations.m_253186_(0.0F, -3.5F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.15F, KeyframeAnimations.m_253186_(0.0F, -3.5F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2F, KeyframeAnimations.m_253186_(0.0F, -3.5F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.25F, KeyframeAnimations.m_253186_(0.0F, -3.5F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3F, KeyframeAnimations.m_253186_(0.0F, -3.5F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.35F, KeyframeAnimations.m_253186_(0.0F, -3.5F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4F, KeyframeAnimations.m_253186_(0.0F, -3.5F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.45F, KeyframeAnimations.m_253186_(0.0F, -3.5F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.5F, KeyframeAnimations.m_253186_(0.0F, -3.5F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.55F, KeyframeAnimations.m_253186_(0.0F, -3.5F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.6F, KeyframeAnimations.m_253186_(0.0F, -3.5F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.65F, KeyframeAnimations.m_253186_(0.0F, -3.5F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.7F, KeyframeAnimations.m_253186_(0.0F, -3.5F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.75F, KeyframeAnimations.m_253186_(0.0F, -3.5F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8F, KeyframeAnimations.m_253186_(0.0F, -3.5F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Adds tail_3's rotation with keys equal, value for value, to tail_2's: x to 2.0 and y to
     * -2.4, with y = -1.2 × x, on the shared timing. tail_2, tail_3 and tail_tip therefore end in
     * the same rotation, while tail_1 ends at (2.0, -2.0, 0).
     */
    private static void addDeathTail3Rotation(AnimationDefinition.Builder builder) {
        // Restored channel: tail_2 scaled by 1.
        builder.m_232279_("tail_3", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05F, KeyframeAnimations.m_253186_(0.01031F, -0.01238F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.0375F, -0.045F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15F, KeyframeAnimations.m_253186_(0.07594F, -0.09112F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.12F, -0.144F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25F, KeyframeAnimations.m_253186_(0.16406F, -0.19687F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(0.2025F, -0.243F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35F, KeyframeAnimations.m_253186_(0.22969F, -0.27563F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(0.24F, -0.288F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45F, KeyframeAnimations.m_253186_(0.25059F, -0.3007F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(0.28088F, -0.33706F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.55F, KeyframeAnimations.m_253186_(0.3287F, -0.39443F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(0.39184F, -0.47021F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.65F, KeyframeAnimations.m_253186_(0.46813F, -0.56175F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(0.55536F, -0.66643F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.75F, KeyframeAnimations.m_253186_(0.65136F, -0.78163F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(0.75392F, -0.9047F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.85F, KeyframeAnimations.m_253186_(0.86086F, -1.03304F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(0.97F, -1.164F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.95F, KeyframeAnimations.m_253186_(1.07913F, -1.29496F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(1.18608F, -1.4233F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.05F, KeyframeAnimations.m_253186_(1.28865F, -1.54637F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(1.38464F, -1.66157F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.15F, KeyframeAnimations.m_253186_(1.47188F, -1.76625F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(1.54816F, -1.85779F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.25F, KeyframeAnimations.m_253186_(1.6113F, -1.93357F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253186_(1.65912F, -1.99094F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.35F, KeyframeAnimations.m_253186_(1.68941F, -2.0273F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4F, KeyframeAnimations.m_253186_(1.7F, -2.04F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.45F, KeyframeAnimations.m_253186_(1.70437F, -2.04525F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5F, KeyframeAnimations.m_253186_(1.71662F, -2.05994F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.55F, KeyframeAnimations.m_253186_(1.73542F, -2.08251F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6F, KeyframeAnimations.m_253186_(1.75947F, -2.11137F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.65F, KeyframeAnimations.m_253186_(1.78746F, -2.14496F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7F, KeyframeAnimations.m_253186_(1.81808F, -2.18169F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.75F, KeyframeAnimations.m_253186_(1.85F, -2.22F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8F, KeyframeAnimations.m_253186_(1.88192F, -2.25831F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.85F, KeyframeAnimations.m_253186_(1.91254F, -2.29504F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9F, KeyframeAnimations.m_253186_(1.94053F, -2.32863F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.95F, KeyframeAnimations.m_253186_(1.96458F, -2.35749F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0F, KeyframeAnimations.m_253186_(1.98338F, -2.38006F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.05F, KeyframeAnimations.m_253186_(1.99563F, -2.39475F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1F, KeyframeAnimations.m_253186_(2.0F, -2.4F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.15F, KeyframeAnimations.m_253186_(2.0F, -2.4F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2F, KeyframeAnimations.m_253186_(2.0F, -2.4F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.25F, KeyframeAnimations.m_253186_(2.0F, -2.4F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3F, KeyframeAnimations.m_253186_(2.0F, -2.4F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.35F, KeyframeAnimations.m_253186_(2.0F, -2.4F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4F, KeyframeAnimations.m_253186_(2.0F, -2.4F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.45F, KeyframeAnimations.m_253186_(2.0F, -2.4F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.5F, KeyframeAnimations.m_253186_(2.0F, -2.4F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.55F, KeyframeAnimations.m_253186_(2.0F, -2.4F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.6F, KeyframeAnimations.m_253186_(2.0F, -2.4F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.65F, KeyframeAnimations.m_253186_(2.0F, -2.4F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.7F, KeyframeAnimations.m_253186_(2.0F, -2.4F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.75F, KeyframeAnimations.m_253186_(2.0F, -2.4F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8F, KeyframeAnimations.m_253186_(2.0F, -2.4F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Adds tail_tip's rotation, a third copy of tail_2's keys, ending at (2.0, -2.4, 0) from 2.1.
     * Spot check at 1.0: x is 1.18608 and y is -1.4233, which is -1.2 × 1.18608 to rounding.
     */
    private static void addDeathTailTipRotation(AnimationDefinition.Builder builder) {
        // Restored channel: tail_3 scaled by 1.
        builder.m_232279_("tail_tip", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05F, KeyframeAnimations.m_253186_(0.01031F, -0.01238F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.0375F, -0.045F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15F, KeyframeAnimations.m_253186_(0.07594F, -0.09112F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.12F, -0.144F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25F, KeyframeAnimations.m_253186_(0.16406F, -0.19687F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(0.2025F, -0.243F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35F, KeyframeAnimations.m_253186_(0.22969F, -0.27563F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(0.24F, -0.288F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45F, KeyframeAnimations.m_253186_(0.25059F, -0.3007F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(0.28088F, -0.33706F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.55F, KeyframeAnimations.m_253186_(0.3287F, -0.39443F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(0.39184F, -0.47021F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.65F, KeyframeAnimations.m_253186_(0.46813F, -0.56175F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(0.55536F, -0.66643F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.75F, KeyframeAnimations.m_253186_(0.65136F, -0.78163F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(0.75392F, -0.9047F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.85F, KeyframeAnimations.m_253186_(0.86086F, -1.03304F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(0.97F, -1.164F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.95F, KeyframeAnimations.m_253186_(1.07913F, -1.29496F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(1.18608F, -1.4233F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.05F, KeyframeAnimations.m_253186_(1.28865F, -1.54637F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(1.38464F, -1.66157F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.15F, KeyframeAnimations.m_253186_(1.47188F, -1.76625F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(1.54816F, -1.85779F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.25F, KeyframeAnimations.m_253186_(1.6113F, -1.93357F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253186_(1.65912F, -1.99094F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.35F, KeyframeAnimations.m_253186_(1.68941F, -2.0273F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4F, KeyframeAnimations.m_253186_(1.7F, -2.04F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.45F, KeyframeAnimations.m_253186_(1.70437F, -2.04525F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5F, KeyframeAnimations.m_253186_(1.71662F, -2.05994F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.55F, KeyframeAnimations.m_253186_(1.73542F, -2.08251F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6F, KeyframeAnimations.m_253186_(1.75947F, -2.11137F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.65F, KeyframeAnimations.m_253186_(1.78746F, -2.14496F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7F, KeyframeAnimations.m_253186_(1.81808F, -2.18169F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.75F, KeyframeAnimations.m_253186_(1.85F, -2.22F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8F, KeyframeAnimations.m_253186_(1.88192F, -2.25831F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.85F, KeyframeAnimations.m_253186_(1.91254F, -2.29504F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9F, KeyframeAnimations.m_253186_(1.94053F, -2.32863F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.95F, KeyframeAnimations.m_253186_(1.96458F, -2.35749F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0F, KeyframeAnimations.m_253186_(1.98338F, -2.38006F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.05F, KeyframeAnimations.m_253186_(1.99563F, -2.39475F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1F, KeyframeAnimations.m_253186_(2.0F, -2.4F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.15F, KeyframeAnimations.m_253186_(2.0F, -2.4F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2F, KeyframeAnimations.m_253186_(2.0F, -2.4F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.25F, KeyframeAnimations.m_253186_(2.0F, -2.4F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3F, KeyframeAnimations.m_253186_(2.0F, -2.4F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.35F, KeyframeAnimations.m_253186_(2.0F, -2.4F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4F, KeyframeAnimations.m_253186_(2.0F, -2.4F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.45F, KeyframeAnimations.m_253186_(2.0F, -2.4F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.5F, KeyframeAnimations.m_253186_(2.0F, -2.4F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.55F, KeyframeAnimations.m_253186_(2.0F, -2.4F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.6F, KeyframeAnimations.m_253186_(2.0F, -2.4F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.65F, KeyframeAnimations.m_253186_(2.0F, -2.4F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.7F, KeyframeAnimations.m_253186_(2.0F, -2.4F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.75F, KeyframeAnimations.m_253186_(2.0F, -2.4F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8F, KeyframeAnimations.m_253186_(2.0F, -2.4F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Adds hind_leg_l's f_232250_ channel. y and z equal hind_leg_r's, and x is hind_leg_r's x
     * with the sign flipped, ending at (2.2, -1.79765, -1.08278). y holds -1.79765 from 1.08333
     * and z leaves zero at 0.71667, so the left hind leg moves in step with the right, mirrored
     * only on x.
     */
    private static void addDeathHindLegLPosition(AnimationDefinition.Builder builder) {
        // Restored channel: mirror of hind_leg_r (x negated, y and z kept).
        builder.m_232279_("hind_leg_l", new AnimationChannel(AnimationChannel.Targets.f_232250_,
            new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.01667F, KeyframeAnimations.m_253126_(0.00134F, -0.00267F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05F, KeyframeAnimations.m_253126_(0.01134F, -0.02269F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253126_(0.04125F, -0.0825F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15F, KeyframeAnimations.m_253126_(0.08353F, -0.16706F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253126_(0.132F, -0.264F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25F, KeyframeAnimations.m_253126_(0.18047F, -0.36094F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253126_(0.22275F, -0.4455F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35F, KeyframeAnimations.m_253126_(0.25266F, -0.50531F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.38333F, KeyframeAnimations.m_253126_(0.26266F, -0.52533F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253126_(0.264F, -0.528F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.41667F, KeyframeAnimations.m_253126_(0.26532F, -0.53065F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45F, KeyframeAnimations.m_253126_(0.27564F, -0.55129F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.46667F, KeyframeAnimations.m_253126_(0.28446F, -0.56892F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253126_(0.30897F, -0.61794F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.51667F, KeyframeAnimations.m_253126_(0.32448F, -0.64896F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.55F, KeyframeAnimations.m_253126_(0.36157F, -0.72313F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253126_(0.43102F, -0.86205F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.65F, KeyframeAnimations.m_253126_(0.51494F, -1.02988F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253126_(0.6109F, -1.22179F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.71667F, KeyframeAnimations.m_253126_(0.64514F, -1.27039F, -0.01728F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.75F, KeyframeAnimations.m_253126_(0.71649F, -1.32538F, -0.09132F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253126_(0.82931F, -1.4092F, -0.20403F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.85F, KeyframeAnimations.m_253126_(0.94695F, -1.49224F, -0.31608F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253126_(1.067F, -1.57203F, -0.42486F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.95F, KeyframeAnimations.m_253126_(1.18705F, -1.64636F, -0.52817F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253126_(1.30469F, -1.71336F, -0.62416F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.05F, KeyframeAnimations.m_253126_(1.41751F, -1.77159F, -0.71135F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.06667F, KeyframeAnimations.m_253126_(1.45363F, -1.78888F, -0.73824F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.08333F, KeyframeAnimations.m_253126_(1.48886F, -1.79765F, -0.75953F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253126_(1.5231F, -1.79765F, -0.7751F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.15F, KeyframeAnimations.m_253126_(1.61906F, -1.79765F, -0.81872F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253126_(1.70298F, -1.79765F, -0.85686F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.25F, KeyframeAnimations.m_253126_(1.77244F, -1.79765F, -0.88843F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253126_(1.82503F, -1.79765F, -0.91234F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.35F, KeyframeAnimations.m_253126_(1.85836F, -1.79765F, -0.92749F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4F, KeyframeAnimations.m_253126_(1.87F, -1.79765F, -0.93278F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.45F, KeyframeAnimations.m_253126_(1.87481F, -1.79765F, -0.93497F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5F, KeyframeAnimations.m_253126_(1.88828F, -1.79765F, -0.94109F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.55F, KeyframeAnimations.m_253126_(1.90897F, -1.79765F, -0.95049F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6F, KeyframeAnimations.m_253126_(1.93542F, -1.79765F, -0.96252F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.65F, KeyframeAnimations.m_253126_(1.96621F, -1.79765F, -0.97651F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7F, KeyframeAnimations.m_253126_(1.99988F, -1.79765F, -0.99182F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.75F, KeyframeAnimations.m_253126_(2.035F, -1.79765F, -1.00778F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8F, KeyframeAnimations.m_253126_(2.07012F, -1.79765F, -1.02374F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.85F, KeyframeAnimations.m_253126_(2.10379F, -1.79765F, -1.03905F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9F, KeyframeAnimations.m_253126_(2.13458F, -1.79765F, -1.05304F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.95F, KeyframeAnimations.m_253126_(2.16104F, -1.79765F, -1.06507F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0F, KeyframeAnimations.m_253126_(2.18172F, -1.79765F, -1.07447F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.05F, KeyframeAnimations.m_253126_(2.19519F, -1.79765F, -1.08059F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1F, KeyframeAnimations.m_253126_(2.2F, -1.79765F, -1.08278F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.15F, KeyframeAnimations.m_253126_(2.2F, -1.79765F, -1.08278F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2F, KeyframeAnimations.m_253126_(2.2F, -1.79765F, -1.08278F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.25F, KeyframeAnimations.m_253126_(2.2F, -1.79765F, -1.08278F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3F, KeyframeAnimations.m_253126_(2.2F, -1.79765F, -1.08278F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.35F, KeyframeAnimations.m_253126_(2.2F, -1.79765F, -1.08278F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4F, KeyframeAnimations.m_253126_(2.2F, -1.79765F, -1.08278F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.45F, KeyframeAnimations.m_253126_(2.2F, -1.79765F, -1.08278F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.5F, KeyframeAnimations.m_253126_(2.2F, -1.79765F, -1.08278F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.55F, KeyframeAnimations.m_253126_(2.2F, -1.79765F, -1.08278F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.6F, KeyframeAnimations.m_253126_(2.2F, -1.79765F, -1.08278F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.65F, KeyframeAnimations.m_253126_(2.2F, -1.79765F, -1.08278F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.7F, KeyframeAnimations.m_253126_(2.2F, -1.79765F, -1.08278F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.75F, KeyframeAnimations.m_253126_(2.2F, -1.79765F, -1.08278F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8F, KeyframeAnimations.m_253126_(2.2F, -1.79765F, -1.08278F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Adds front_leg_r's rotation with the same x values as front_leg_l: 8.77118 at 0.4 and 14.0
     * from 0.66667 on. y and z are zero, so the left and right channels are identical.
     * front_shin_r and front_paw_r keep the same shin = -(leg + paw) relation as the left side,
     * ending at -(14 + 12) = -26.
     */
    private static void addDeathFrontLegRRotation(AnimationDefinition.Builder builder) {
        // Restored channel: mirror of front_leg_l (x kept, y and z negated).
        builder.m_232279_("front_leg_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.01667F, KeyframeAnimations.m_253186_(0.06698F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.03333F, KeyframeAnimations.m_253186_(0.2576F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05F, KeyframeAnimations.m_253186_(0.55373F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.06667F, KeyframeAnimations.m_253186_(0.93556F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(1.87987F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15F, KeyframeAnimations.m_253186_(3.51246F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(5.14215F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25F, KeyframeAnimations.m_253186_(6.58769F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(7.73458F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35F, KeyframeAnimations.m_253186_(8.49338F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.38333F, KeyframeAnimations.m_253186_(8.73872F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(8.77118F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.41667F, KeyframeAnimations.m_253186_(8.80326F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45F, KeyframeAnimations.m_253186_(9.051F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(9.82412F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.55F, KeyframeAnimations.m_253186_(10.96983F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(12.36451F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.65F, KeyframeAnimations.m_253186_(13.90123F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.66667F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.75F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.85F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.95F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.05F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.15F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.25F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.35F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.45F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.55F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.65F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.75F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.85F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.95F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.05F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.15F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.25F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.35F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.45F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.5F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.55F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.6F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.65F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.7F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.75F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8F, KeyframeAnimations.m_253186_(14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Adds front_leg_r's f_232250_ channel. x is the negative of front_leg_l's x: -0.264 at 0.4
     * and -2.2 from 2.1. y and z match the left leg's, including the y dip to -0.66205 at 0.53333,
     * the y hold at -0.54972 from 0.66667, and z ending at 0.92366. The two front legs thus travel
     * in opposite x directions and together on y and z.
     */
    private static void addDeathFrontLegRPosition(AnimationDefinition.Builder builder) {
        // Restored channel: mirror of front_leg_l (x negated, y and z kept).
        builder.m_232279_("front_leg_r", new AnimationChannel(AnimationChannel.Targets.f_232250_,
            new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.01667F, KeyframeAnimations.m_253126_(-0.00134F, -0.00267F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05F, KeyframeAnimations.m_253126_(-0.01134F, -0.02269F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253126_(-0.04125F, -0.0825F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15F, KeyframeAnimations.m_253126_(-0.08353F, -0.16706F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253126_(-0.132F, -0.264F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25F, KeyframeAnimations.m_253126_(-0.18047F, -0.36094F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253126_(-0.22275F, -0.4455F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35F, KeyframeAnimations.m_253126_(-0.25266F, -0.50531F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.38333F, KeyframeAnimations.m_253126_(-0.26266F, -0.52533F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253126_(-0.264F, -0.528F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.41667F, KeyframeAnimations.m_253126_(-0.26532F, -0.53065F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45F, KeyframeAnimations.m_253126_(-0.27564F, -0.55129F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.46667F, KeyframeAnimations.m_253126_(-0.28446F, -0.56892F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253126_(-0.30897F, -0.61794F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.51667F, KeyframeAnimations.m_253126_(-0.32448F, -0.64896F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.53333F, KeyframeAnimations.m_253126_(-0.34204F, -0.66205F, -0.011F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.55F, KeyframeAnimations.m_253126_(-0.36157F, -0.64745F, -0.03737F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253126_(-0.43102F, -0.60055F, -0.12397F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.65F, KeyframeAnimations.m_253126_(-0.51494F, -0.55266F, -0.21563F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.66667F, KeyframeAnimations.m_253126_(-0.5457F, -0.54972F, -0.20427F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253126_(-0.6109F, -0.54972F, -0.15982F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.75F, KeyframeAnimations.m_253126_(-0.71649F, -0.54972F, -0.08782F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253126_(-0.82931F, -0.54972F, -0.0109F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.85F, KeyframeAnimations.m_253126_(-0.94695F, -0.54972F, 0.06931F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253126_(-1.067F, -0.54972F, 0.15116F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.95F, KeyframeAnimations.m_253126_(-1.18705F, -0.54972F, 0.23301F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253126_(-1.30469F, -0.54972F, 0.31322F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.05F, KeyframeAnimations.m_253126_(-1.41751F, -0.54972F, 0.39015F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253126_(-1.5231F, -0.54972F, 0.46214F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.15F, KeyframeAnimations.m_253126_(-1.61906F, -0.54972F, 0.52757F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253126_(-1.70298F, -0.54972F, 0.58478F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.25F, KeyframeAnimations.m_253126_(-1.77244F, -0.54972F, 0.63214F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253126_(-1.82503F, -0.54972F, 0.668F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.35F, KeyframeAnimations.m_253126_(-1.85836F, -0.54972F, 0.69072F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4F, KeyframeAnimations.m_253126_(-1.87F, -0.54972F, 0.69866F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.45F, KeyframeAnimations.m_253126_(-1.87481F, -0.54972F, 0.70194F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5F, KeyframeAnimations.m_253126_(-1.88828F, -0.54972F, 0.71113F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.55F, KeyframeAnimations.m_253126_(-1.90897F, -0.54972F, 0.72523F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6F, KeyframeAnimations.m_253126_(-1.93542F, -0.54972F, 0.74327F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.65F, KeyframeAnimations.m_253126_(-1.96621F, -0.54972F, 0.76426F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7F, KeyframeAnimations.m_253126_(-1.99988F, -0.54972F, 0.78722F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.75F, KeyframeAnimations.m_253126_(-2.035F, -0.54972F, 0.81116F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8F, KeyframeAnimations.m_253126_(-2.07012F, -0.54972F, 0.83511F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.85F, KeyframeAnimations.m_253126_(-2.10379F, -0.54972F, 0.85806F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9F, KeyframeAnimations.m_253126_(-2.13458F, -0.54972F, 0.87906F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.95F, KeyframeAnimations.m_253126_(-2.16104F, -0.54972F, 0.89709F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0F, KeyframeAnimations.m_253126_(-2.18172F, -0.54972F, 0.9112F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.05F, KeyframeAnimations.m_253126_(-2.19519F, -0.54972F, 0.92038F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1F, KeyframeAnimations.m_253126_(-2.2F, -0.54972F, 0.92366F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.15F, KeyframeAnimations.m_253126_(-2.2F, -0.54972F, 0.92366F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2F, KeyframeAnimations.m_253126_(-2.2F, -0.54972F, 0.92366F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.25F, KeyframeAnimations.m_253126_(-2.2F, -0.54972F, 0.92366F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3F, KeyframeAnimations.m_253126_(-2.2F, -0.54972F, 0.92366F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.35F, KeyframeAnimations.m_253126_(-2.2F, -0.54972F, 0.92366F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4F, KeyframeAnimations.m_253126_(-2.2F, -0.54972F, 0.92366F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.45F, KeyframeAnimations.m_253126_(-2.2F, -0.54972F, 0.92366F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.5F, KeyframeAnimations.m_253126_(-2.2F, -0.54972F, 0.92366F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.55F, KeyframeAnimations.m_253126_(-2.2F, -0.54972F, 0.92366F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.6F, KeyframeAnimations.m_253126_(-2.2F, -0.54972F, 0.92366F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.65F, KeyframeAnimations.m_253126_(-2.2F, -0.54972F, 0.92366F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.7F, KeyframeAnimations.m_253126_(-2.2F, -0.54972F, 0.92366F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.75F, KeyframeAnimations.m_253126_(-2.2F, -0.54972F, 0.92366F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8F, KeyframeAnimations.m_253126_(-2.2F, -0.54972F, 0.92366F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Adds front_shin_r's rotation, identical to front_shin_l's, with x reaching -26 by 0.66667.
     * It keeps the sum with the right leg and paw: at 0.2, -(5.14215 + 5.6614) = -10.80355, as
     * listed.
     */
    private static void addDeathFrontShinRRotation(AnimationDefinition.Builder builder) {
        // Restored channel: mirror of front_shin_l (x kept, y and z negated).
        builder.m_232279_("front_shin_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.01667F, KeyframeAnimations.m_253186_(-0.13773F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.03333F, KeyframeAnimations.m_253186_(-0.5301F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05F, KeyframeAnimations.m_253186_(-1.14087F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.06667F, KeyframeAnimations.m_253186_(-1.93056F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.08333F, KeyframeAnimations.m_253186_(-2.8603F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(-3.89422F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15F, KeyframeAnimations.m_253186_(-7.32667F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(-10.80355F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.23333F, KeyframeAnimations.m_253186_(-12.9466F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25F, KeyframeAnimations.m_253186_(-13.93327F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.28333F, KeyframeAnimations.m_253186_(-15.69279F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(-16.4494F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.31667F, KeyframeAnimations.m_253186_(-17.11337F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.33333F, KeyframeAnimations.m_253186_(-17.67675F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35F, KeyframeAnimations.m_253186_(-18.13128F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.36667F, KeyframeAnimations.m_253186_(-18.46822F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.38333F, KeyframeAnimations.m_253186_(-18.67813F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(-18.75061F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.41667F, KeyframeAnimations.m_253186_(-18.82223F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.43333F, KeyframeAnimations.m_253186_(-19.03315F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45F, KeyframeAnimations.m_253186_(-19.37642F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.46667F, KeyframeAnimations.m_253186_(-19.844F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.48333F, KeyframeAnimations.m_253186_(-20.42705F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(-21.11623F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.51667F, KeyframeAnimations.m_253186_(-21.90197F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.53333F, KeyframeAnimations.m_253186_(-22.55438F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.55F, KeyframeAnimations.m_253186_(-22.96983F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(-24.36451F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.65F, KeyframeAnimations.m_253186_(-25.90123F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.66667F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.75F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.85F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.95F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.05F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.15F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.25F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.35F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.45F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.55F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.65F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.75F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.85F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.95F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.05F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.15F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.25F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.35F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.45F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.5F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.55F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.6F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.65F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.7F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.75F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Adds hind_shin_r's rotation, with the same x values as hind_shin_l, reaching -26 at 1.08333.
     * With hind_leg_r and hind_paw_r it keeps shin = -(leg + paw): at 0.5, -(3.89752 + 6.02186) =
     * -9.91938, listed as -9.91939.
     */
    private static void addDeathHindShinRRotation(AnimationDefinition.Builder builder) {
        // Restored channel: mirror of hind_shin_l (x kept, y and z negated).
        builder.m_232279_("hind_shin_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.01667F, KeyframeAnimations.m_253186_(-0.045F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05F, KeyframeAnimations.m_253186_(-0.38122F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.06667F, KeyframeAnimations.m_253186_(-0.65628F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(-1.37935F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15F, KeyframeAnimations.m_253186_(-2.77401F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(-4.35012F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25F, KeyframeAnimations.m_253186_(-5.90334F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(-7.24055F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.33333F, KeyframeAnimations.m_253186_(-7.92053F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35F, KeyframeAnimations.m_253186_(-8.17685F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.38333F, KeyframeAnimations.m_253186_(-8.48844F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(-8.53F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.41667F, KeyframeAnimations.m_253186_(-8.57113F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45F, KeyframeAnimations.m_253186_(-8.89135F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.46667F, KeyframeAnimations.m_253186_(-9.16427F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(-9.91939F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.51667F, KeyframeAnimations.m_253186_(-10.3948F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.55F, KeyframeAnimations.m_253186_(-11.52397F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(-13.61102F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.65F, KeyframeAnimations.m_253186_(-16.08702F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(-18.86233F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.71667F, KeyframeAnimations.m_253186_(-19.53728F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.75F, KeyframeAnimations.m_253186_(-20.23573F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(-21.28828F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.85F, KeyframeAnimations.m_253186_(-22.31759F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(-23.29468F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.95F, KeyframeAnimations.m_253186_(-24.19495F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(-24.99866F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.05F, KeyframeAnimations.m_253186_(-25.69159F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.06667F, KeyframeAnimations.m_253186_(-25.89636F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.08333F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.15F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.25F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.35F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.45F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.55F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.65F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.75F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.85F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.95F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.05F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.15F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.25F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.35F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.45F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.5F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.55F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.6F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.65F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.7F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.75F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8F, KeyframeAnimations.m_253186_(-26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Adds hind_paw_r's rotation, identical to hind_paw_l's: 5.1648 at 0.4 and 12.0 from 0.71667
     * to 2.8. createDeath calls this helper last, so its channel is the final one added before
     * m_232282_ runs.
     */
    private static void addDeathHindPawRRotation(AnimationDefinition.Builder builder) {
        // Restored channel: mirror of hind_paw_l (x kept, y and z negated).
        builder.m_232279_("hind_paw_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05F, KeyframeAnimations.m_253186_(0.22761F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.82486F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15F, KeyframeAnimations.m_253186_(1.66267F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(2.61432F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25F, KeyframeAnimations.m_253186_(3.55738F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(4.37367F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35F, KeyframeAnimations.m_253186_(4.94773F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(5.1648F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45F, KeyframeAnimations.m_253186_(5.38724F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(6.02186F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.55F, KeyframeAnimations.m_253186_(7.01791F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(8.32403F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.65F, KeyframeAnimations.m_253186_(9.89027F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(11.66935F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.71667F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.75F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.85F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.95F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.05F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.15F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.25F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.35F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.45F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.55F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.65F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.75F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.85F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.95F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.05F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.15F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.25F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.35F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.45F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.5F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.55F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.6F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.65F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.7F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.75F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }
}
