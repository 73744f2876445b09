package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

// Private helpers that add sprint and charge-impact keyframe channels for the body parts to an animation builder.
public final class XuanGuiAnimations {

   // ================================================================= SPRINT
   // Sprint keyframes span 0.9s, with half-cycle markers every 0.225s.
   private static void addSprintFootFLRotation(AnimationDefinition.Builder builder) {
      // Diagonal pairs share a phase. foot_FL and foot_BR reach -13.5 pitch and their y 1.0 lift
      // at 0.225, while foot_FR and foot_BL do so at 0.675. Flipping a sign or moving a lift on
      // one foot breaks the pairing.
      builder.m_232279_("foot_FL", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.00F, KeyframeAnimations.m_253186_(0.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.225F, KeyframeAnimations.m_253186_(-13.50F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.450F, KeyframeAnimations.m_253186_(0.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.675F, KeyframeAnimations.m_253186_(13.50F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.900F, KeyframeAnimations.m_253186_(0.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_)}));
   }

   /**
    * Front feet rest at y 0.645 rather than 0, so they can rise to 1.0 and also sink to 0. The
    * 0.451 keys sit 0.125s and the 0.593 keys 0.175s either side of the 0.675 low point. They are
    * mirrored so the descent and the rise have the same shape, and moving one without its twin
    * makes the dip lopsided.
    */
   private static void addSprintFootFLPosition(AnimationDefinition.Builder builder) {
      builder.m_232279_("foot_FL", new AnimationChannel(AnimationChannel.Targets.f_232250_, new Keyframe[]{new Keyframe(0.00F, KeyframeAnimations.m_253126_(0.00F, 0.645F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.225F, KeyframeAnimations.m_253126_(0.00F, 1.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.450F, KeyframeAnimations.m_253126_(0.00F, 0.645F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.500F, KeyframeAnimations.m_253126_(0.00F, 0.593F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.550F, KeyframeAnimations.m_253126_(0.00F, 0.451F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.675F, KeyframeAnimations.m_253126_(0.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.800F, KeyframeAnimations.m_253126_(0.00F, 0.451F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.850F, KeyframeAnimations.m_253126_(0.00F, 0.593F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.900F, KeyframeAnimations.m_253126_(0.00F, 0.645F, 0.00F), AnimationChannel.Interpolations.f_232229_)}));
   }

   /**
    * Peaks are 30 degrees each way at 0.225 and 0.675, with zero at 0, 0.45 and 0.9. leg_FR and
    * leg_BL swing together, and leg_BR runs opposite.
    */
   private static void addSprintLegFRRotation(AnimationDefinition.Builder builder) {
      builder.m_232279_("leg_FR", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.00F, KeyframeAnimations.m_253186_(0.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.225F, KeyframeAnimations.m_253186_(-30.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.450F, KeyframeAnimations.m_253186_(0.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.675F, KeyframeAnimations.m_253186_(30.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.900F, KeyframeAnimations.m_253186_(0.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_)}));
   }

   /**
    * The foot amplitude is 0.45 of the leg's: 30 × 0.45 = 13.5.
    */
   private static void addSprintFootFRRotation(AnimationDefinition.Builder builder) {
      // Rotates against the leg swing.
      builder.m_232279_("foot_FR", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.00F, KeyframeAnimations.m_253186_(0.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.225F, KeyframeAnimations.m_253186_(13.50F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.450F, KeyframeAnimations.m_253186_(0.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.675F, KeyframeAnimations.m_253186_(-13.50F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.900F, KeyframeAnimations.m_253186_(0.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_)}));
   }

   private static void addSprintFootFRPosition(AnimationDefinition.Builder builder) {
      // This is the same dip shape as foot_FL, moved to a 0.225 low point (0.451 at ±0.125s, 0.593
      // at ±0.175s), with the 1.0 peak at 0.675. Unlike foot_FL it has no 0.645 key at 0.45, so
      // the rise runs straight from 0.593 at 0.4 to the peak.
      builder.m_232279_("foot_FR", new AnimationChannel(AnimationChannel.Targets.f_232250_, new Keyframe[]{new Keyframe(0.000F, KeyframeAnimations.m_253126_(0.00F, 0.645F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.050F, KeyframeAnimations.m_253126_(0.00F, 0.593F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.100F, KeyframeAnimations.m_253126_(0.00F, 0.451F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.225F, KeyframeAnimations.m_253126_(0.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.350F, KeyframeAnimations.m_253126_(0.00F, 0.451F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.400F, KeyframeAnimations.m_253126_(0.00F, 0.593F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.675F, KeyframeAnimations.m_253126_(0.00F, 1.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.900F, KeyframeAnimations.m_253126_(0.00F, 0.645F, 0.00F), AnimationChannel.Interpolations.f_232229_)}));
   }

   private static void addSprintLegBLRotation(AnimationDefinition.Builder builder) {
      builder.m_232279_("leg_BL", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.00F, KeyframeAnimations.m_253186_(0.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.225F, KeyframeAnimations.m_253186_(-30.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.450F, KeyframeAnimations.m_253186_(0.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.675F, KeyframeAnimations.m_253186_(30.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.900F, KeyframeAnimations.m_253186_(0.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_)}));
   }

   private static void addSprintFootBLRotation(AnimationDefinition.Builder builder) {
      // Rotates against the leg swing.
      builder.m_232279_("foot_BL", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.00F, KeyframeAnimations.m_253186_(0.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.225F, KeyframeAnimations.m_253186_(13.50F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.450F, KeyframeAnimations.m_253186_(0.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.675F, KeyframeAnimations.m_253186_(-13.50F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.900F, KeyframeAnimations.m_253186_(0.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_)}));
   }

   /**
    * Back feet rest at 0 instead of the front feet's 0.645, and they only rise, never dip. The
    * repeated 0 at 0.45 keeps the foot planted for the whole first half, so the lift to 1.0 at
    * 0.675 happens only in the second half.
    */
   private static void addSprintFootBLPosition(AnimationDefinition.Builder builder) {
      builder.m_232279_("foot_BL", new AnimationChannel(AnimationChannel.Targets.f_232250_, new Keyframe[]{new Keyframe(0.00F, KeyframeAnimations.m_253126_(0.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.45F, KeyframeAnimations.m_253126_(0.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.675F, KeyframeAnimations.m_253126_(0.00F, 1.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.900F, KeyframeAnimations.m_253126_(0.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_)}));
   }

   /**
    * This has the opposite sign to leg_FR and leg_BL: +30 at 0.225.
    */
   private static void addSprintLegBRRotation(AnimationDefinition.Builder builder) {
      builder.m_232279_("leg_BR", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.00F, KeyframeAnimations.m_253186_(0.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.225F, KeyframeAnimations.m_253186_(30.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.450F, KeyframeAnimations.m_253186_(0.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.675F, KeyframeAnimations.m_253186_(-30.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.900F, KeyframeAnimations.m_253186_(0.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_)}));
   }

   private static void addSprintFootBRRotation(AnimationDefinition.Builder builder) {
      // Rotates against the leg swing.
      builder.m_232279_("foot_BR", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.00F, KeyframeAnimations.m_253186_(0.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.225F, KeyframeAnimations.m_253186_(-13.50F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.450F, KeyframeAnimations.m_253186_(0.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.675F, KeyframeAnimations.m_253186_(13.50F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.900F, KeyframeAnimations.m_253186_(0.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_)}));
   }

   /**
    * This mirrors foot_BL. It lifts to 1.0 at 0.225, in step with foot_FL, and holds 0 from 0.45
    * to 0.9.
    */
   private static void addSprintFootBRPosition(AnimationDefinition.Builder builder) {
      builder.m_232279_("foot_BR", new AnimationChannel(AnimationChannel.Targets.f_232250_, new Keyframe[]{new Keyframe(0.00F, KeyframeAnimations.m_253126_(0.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.225F, KeyframeAnimations.m_253126_(0.00F, 1.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.450F, KeyframeAnimations.m_253126_(0.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.900F, KeyframeAnimations.m_253126_(0.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_)}));
   }

   /**
    * The ±2 roll peaks fall on the same 0.225 and 0.675 frames as the diagonal lifts.
    */
   private static void addSprintBodyRotation(AnimationDefinition.Builder builder) {
      // Constant 5 deg pitch with a small side-to-side roll (z).
      builder.m_232279_("body", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.00F, KeyframeAnimations.m_253186_(-5.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.225F, KeyframeAnimations.m_253186_(-5.00F, 0.00F, 2.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.450F, KeyframeAnimations.m_253186_(-5.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.675F, KeyframeAnimations.m_253186_(-5.00F, 0.00F, -2.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.900F, KeyframeAnimations.m_253186_(-5.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_)}));
   }

   /**
    * The body bobs twice per 0.9s cycle, once per diagonal lift. It sits at -0.15 on the planted
    * frames and rises to 0.25 at 0.225 and 0.675, a 0.4 rise.
    */
   private static void addSprintBodyPosition(AnimationDefinition.Builder builder) {
      // First and last keyframes match so the cycle loops without a snap.
      builder.m_232279_("body", new AnimationChannel(AnimationChannel.Targets.f_232250_, new Keyframe[]{new Keyframe(0.00F, KeyframeAnimations.m_253126_(0.00F, -0.15F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.225F, KeyframeAnimations.m_253126_(0.00F, 0.25F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.450F, KeyframeAnimations.m_253126_(0.00F, -0.15F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.675F, KeyframeAnimations.m_253126_(0.00F, 0.25F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.900F, KeyframeAnimations.m_253126_(0.00F, -0.15F, 0.00F), AnimationChannel.Interpolations.f_232229_)}));
   }

   /**
    * A single keyframe at 0 holds this offset for the whole sprint, so the neck does not follow
    * the gait.
    */
   private static void addSprintNeckRotation(AnimationDefinition.Builder builder) {
      builder.m_232279_("neck", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.00F, KeyframeAnimations.m_253186_(-6.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_)}));
   }

   /**
    * The neck is shifted a fixed -1.2 on z for the whole sprint.
    */
   private static void addSprintNeckPosition(AnimationDefinition.Builder builder) {
      builder.m_232279_("neck", new AnimationChannel(AnimationChannel.Targets.f_232250_, new Keyframe[]{new Keyframe(0.00F, KeyframeAnimations.m_253126_(0.00F, 0.00F, -1.20F), AnimationChannel.Interpolations.f_232229_)}));
   }

   /**
    * The head is held at a fixed +8 pitch, while neck pitches -6.
    */
   private static void addSprintHeadRotation(AnimationDefinition.Builder builder) {
      builder.m_232279_("head", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.00F, KeyframeAnimations.m_253186_(8.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_)}));
   }

   /**
    * tail_1 and tail_2 are held at fixed pitches of -18 and -12. A single keyframe carries no
    * timing, so these channels need no change if the cycle length changes.
    */
   private static void addSprintTail1Rotation(AnimationDefinition.Builder builder) {
      builder.m_232279_("tail_1", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.00F, KeyframeAnimations.m_253186_(-18.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_)}));
   }

   private static void addSprintTail2Rotation(AnimationDefinition.Builder builder) {
      builder.m_232279_("tail_2", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.00F, KeyframeAnimations.m_253186_(-12.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_)}));
   }

   /**
    * The forward swing is 22 and the back swing is -13.2, which is 0.6 of it (22 × 0.6 = 13.2).
    * Only the z roll flips sign between sides.
    */
   private static void addSprintWhiskerLRotation(AnimationDefinition.Builder builder) {
      builder.m_232279_("whisker_L", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.00F, KeyframeAnimations.m_253186_(0.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.225F, KeyframeAnimations.m_253186_(22.00F, 0.00F, 10.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.450F, KeyframeAnimations.m_253186_(0.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.675F, KeyframeAnimations.m_253186_(-13.20F, 0.00F, -10.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.900F, KeyframeAnimations.m_253186_(0.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_)}));
   }

   /**
    * This uses the same x values as whisker_L with z negated. Edit both together to keep them
    * mirrored.
    */
   private static void addSprintWhiskerRRotation(AnimationDefinition.Builder builder) {
      builder.m_232279_("whisker_R", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.00F, KeyframeAnimations.m_253186_(0.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.225F, KeyframeAnimations.m_253186_(22.00F, 0.00F, -10.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.450F, KeyframeAnimations.m_253186_(0.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.675F, KeyframeAnimations.m_253186_(-13.20F, 0.00F, 10.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.900F, KeyframeAnimations.m_253186_(0.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_)}));
   }

   // ============================================================= CHARGE IMPACT
   // Body pitch over the impact: windup -> snap -> recoil -> settle, keyframes spanning 1.1s.
   private static void addChargeImpactBodyRotation(AnimationDefinition.Builder builder) {
      // It starts and ends at 0, so it leaves and returns to the rest pose. After the +3 windup,
      // each swing past zero shrinks: -9, then +5, then -2, then 0 at 1.1s. The recoil from -9 to
      // 5 is the largest step, 14 degrees in 0.2s.
      builder.m_232279_("body", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.00F, KeyframeAnimations.m_253186_(0.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.250F, KeyframeAnimations.m_253186_(3.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.450F, KeyframeAnimations.m_253186_(-9.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.650F, KeyframeAnimations.m_253186_(5.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.850F, KeyframeAnimations.m_253186_(-2.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.100F, KeyframeAnimations.m_253186_(0.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_)}));
   }

}
