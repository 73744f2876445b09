/*
 * Builds one fixed keyframe animation, HURT, once when the class is initialised, and keeps it in a
 * static field. createHurt makes a single AnimationDefinition.Builder with 0.7F, hands it to 24
 * add methods in turn, then returns builder.m_232282_(). The add methods share no state except
 * that builder. Each one builds one AnimationChannel from a hard-coded Keyframe array in ascending
 * time order and gives it to the builder with a part name. Every channel starts at 0.0F and ends
 * at 0.7F on the value it started with, and the ear, arm, forearm, hand, mantle and sash pairs
 * mirror each other with y and z negated.
 */
package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationChannel.Interpolations;
import net.minecraft.client.animation.AnimationChannel.Targets;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Holds only static data and private static helpers. The final modifier stops subclassing and the
 * private constructor stops instances, so HURT is the only member other classes can reach.
 */
public final class JiaorenFemaleHurtAnimations {
   /**
    * Built once, during class initialisation, by the call to createHurt, and shared by every
    * reader. An exception thrown while building the keyframes would surface as an initialisation
    * error on the class's first active use, not at the point where HURT is read.
    */
   public static final AnimationDefinition HURT = createHurt();

   /**
    * Left empty because nothing here needs per-instance state; keeping it private means no caller
    * can make an instance.
    */
   private JiaorenFemaleHurtAnimations() {
   }

   /**
    * Creates one builder, passes it through every add method in a fixed sequence, then returns the
    * builder's result. Each add method only appends to the builder it is given and returns
    * nothing. No add method reads anything another one added, so the call order carries no data
    * from one channel to the next.
    */
   private static AnimationDefinition createHurt() {
      // 0.7F equals the time of the final keyframe in every channel below, and every channel's
      // first keyframe is at 0.0F, so the keyframes span exactly this value. Changing it without
      // moving the final keyframes, or the reverse, puts the two out of step. For example, 1.0F
      // here would leave 0.3F after every channel's last keyframe.
      AnimationDefinition.Builder builder = AnimationDefinition.Builder.m_232275_(0.7F);
      // Root is the only channel built with Targets.f_232250_ and KeyframeAnimations.m_253126_;
      // the other 23 all pair Targets.f_232251_ with KeyframeAnimations.m_253186_. A new channel
      // should use the same pairing as the channel it resembles.
      addHurtRootPosition(builder);
      // Body, chest and head share one x curve: chest is 4/7 of body's x, and head is -5/7 of it.
      // Editing one of these without the others breaks that ratio.
      addHurtBodyRotation(builder);
      addHurtChestRotation(builder);
      addHurtHeadRotation(builder);
      // The two hair channels, the two front-hair channels and both mantle channels share one y
      // curve at their common times: hair and front hair use it as is, and the mantles use it
      // scaled by -2 or 2.
      addHurtHair1Rotation(builder);
      addHurtHair2Rotation(builder);
      addHurtHairFrontLRotation(builder);
      addHurtHairFrontRRotation(builder);
      // The left-side group is added first, as ear, arm, forearm, hand and mantle. The right-side
      // group follows in the same sequence, and each of its channels mirrors the matching left
      // one.
      addHurtEarLRotation(builder);
      addHurtArmLRotation(builder);
      addHurtForearmLRotation(builder);
      addHurtHandLRotation(builder);
      addHurtMantleLRotation(builder);
      // Each right-side channel repeats its left counterpart's keyframe times and x values, with y
      // and z negated at every keyframe.
      addHurtEarRRotation(builder);
      addHurtArmRRotation(builder);
      addHurtForearmRRotation(builder);
      addHurtHandRRotation(builder);
      addHurtMantleRRotation(builder);
      // The sash pair is mirrored in the same way as the limb pairs.
      addHurtSashLRotation(builder);
      addHurtSashRRotation(builder);
      // The four tail channels keep one value each for the whole clip, and those x values grow
      // along the chain from tail_1 to tail_4.
      addHurtTail1Rotation(builder);
      addHurtTail2Rotation(builder);
      addHurtTail3Rotation(builder);
      addHurtTail4Rotation(builder);
      // Returns the definition built from the 24 channels added above; this value becomes HURT.
      return builder.m_232282_();
   }

   /**
    * Only y ever moves here: x and z are 0.0F in all 12 keyframes. y dips from 0.0F to its lowest
    * value, -0.11988F, at 0.133333F. It eases back to -0.054F at 0.3F and -0.027F at 0.5F, and
    * returns to 0.0F at 0.7F.
    */
   private static void addHurtRootPosition(AnimationDefinition.Builder builder) {
      // Times are multiples of 1/30 (0.033333F is 1/30 and 0.266667F is 8/30). They sit closer
      // together around the dip, between 0.1F and 0.2F, and 0.1F apart from 0.3F to 0.7F.
      builder.m_232279_("root", new AnimationChannel(Targets.f_232250_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), Interpolations.f_232229_), new Keyframe(0.033333F, KeyframeAnimations.m_253126_(0.0F, -0.010963F, 0.0F), Interpolations.f_232229_), new Keyframe(0.1F, KeyframeAnimations.m_253126_(0.0F, -0.102636F, 0.0F), Interpolations.f_232229_), new Keyframe(0.133333F, KeyframeAnimations.m_253126_(0.0F, -0.11988F, 0.0F), Interpolations.f_232229_), new Keyframe(0.166667F, KeyframeAnimations.m_253126_(0.0F, -0.117657F, 0.0F), Interpolations.f_232229_), new Keyframe(0.2F, KeyframeAnimations.m_253126_(0.0F, -0.101836F, 0.0F), Interpolations.f_232229_), new Keyframe(0.266667F, KeyframeAnimations.m_253126_(0.0F, -0.058258F, 0.0F), Interpolations.f_232229_), new Keyframe(0.3F, KeyframeAnimations.m_253126_(0.0F, -0.054F, 0.0F), Interpolations.f_232229_), new Keyframe(0.4F, KeyframeAnimations.m_253126_(0.0F, -0.04841F, 0.0F), Interpolations.f_232229_), new Keyframe(0.5F, KeyframeAnimations.m_253126_(0.0F, -0.027F, 0.0F), Interpolations.f_232229_), new Keyframe(0.6F, KeyframeAnimations.m_253126_(0.0F, -0.00559F, 0.0F), Interpolations.f_232229_), new Keyframe(0.7F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), Interpolations.f_232229_)}));
   }

   /**
    * Body keyframes keep two rules: z is always the negative of y, and y is always -3/7 of x.
    * Worked at 0.3F: x = -3.15F, so y = 3.15 × 3/7 = 1.35F and z = -1.35F. x reaches its extreme
    * of -6.992971F at 0.133333F.
    */
   private static void addHurtBodyRotation(AnimationDefinition.Builder builder) {
      // There are 18 keyframes, spaced 1/30 apart early on and wider later (0.3F to 0.366667F,
      // 0.433333F to 0.5F). To rescale the motion, multiply x, y and z by the same factor so both
      // ratios survive.
      builder.m_232279_("body", new AnimationChannel(Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), Interpolations.f_232229_), new Keyframe(0.033333F, KeyframeAnimations.m_253186_(-0.639523F, 0.274081F, -0.274081F), Interpolations.f_232229_), new Keyframe(0.066667F, KeyframeAnimations.m_253186_(-3.187972F, 1.366274F, -1.366274F), Interpolations.f_232229_), new Keyframe(0.1F, KeyframeAnimations.m_253186_(-5.987089F, 2.565895F, -2.565895F), Interpolations.f_232229_), new Keyframe(0.133333F, KeyframeAnimations.m_253186_(-6.992971F, 2.996988F, -2.996988F), Interpolations.f_232229_), new Keyframe(0.166667F, KeyframeAnimations.m_253186_(-6.863349F, 2.941435F, -2.941435F), Interpolations.f_232229_), new Keyframe(0.2F, KeyframeAnimations.m_253186_(-5.940451F, 2.545908F, -2.545908F), Interpolations.f_232229_), new Keyframe(0.233333F, KeyframeAnimations.m_253186_(-4.484485F, 1.921922F, -1.921922F), Interpolations.f_232229_), new Keyframe(0.266667F, KeyframeAnimations.m_253186_(-3.398403F, 1.456458F, -1.456458F), Interpolations.f_232229_), new Keyframe(0.3F, KeyframeAnimations.m_253186_(-3.15F, 1.35F, -1.35F), Interpolations.f_232229_), new Keyframe(0.366667F, KeyframeAnimations.m_253186_(-3.038194F, 1.302083F, -1.302083F), Interpolations.f_232229_), new Keyframe(0.4F, KeyframeAnimations.m_253186_(-2.823926F, 1.210254F, -1.210254F), Interpolations.f_232229_), new Keyframe(0.433333F, KeyframeAnimations.m_253186_(-2.488889F, 1.066667F, -1.066667F), Interpolations.f_232229_), new Keyframe(0.5F, KeyframeAnimations.m_253186_(-1.575F, 0.675F, -0.675F), Interpolations.f_232229_), new Keyframe(0.566667F, KeyframeAnimations.m_253186_(-0.661111F, 0.283333F, -0.283333F), Interpolations.f_232229_), new Keyframe(0.6F, KeyframeAnimations.m_253186_(-0.326074F, 0.139746F, -0.139746F), Interpolations.f_232229_), new Keyframe(0.633333F, KeyframeAnimations.m_253186_(-0.111806F, 0.047917F, -0.047917F), Interpolations.f_232229_), new Keyframe(0.7F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), Interpolations.f_232229_)}));
   }

   /**
    * Only x moves. At each time it shares with body, it is 4/7 of body's x. For example, at 0.3F
    * it is -3.15 × 4/7 = -1.8F, and at 0.5F it is -1.575 × 4/7 = -0.9F. It peaks at -3.995983F at
    * 0.133333F.
    */
   private static void addHurtChestRotation(AnimationDefinition.Builder builder) {
      // There are 16 keyframes: this lacks body's 0.433333F and 0.566667F entries. Between 0.4F
      // and 0.6F it is therefore interpolated over 0.1F gaps, where body has tighter ones.
      builder.m_232279_("chest", new AnimationChannel(Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), Interpolations.f_232229_), new Keyframe(0.033333F, KeyframeAnimations.m_253186_(-0.365442F, 0.0F, 0.0F), Interpolations.f_232229_), new Keyframe(0.066667F, KeyframeAnimations.m_253186_(-1.821698F, 0.0F, 0.0F), Interpolations.f_232229_), new Keyframe(0.1F, KeyframeAnimations.m_253186_(-3.421194F, 0.0F, 0.0F), Interpolations.f_232229_), new Keyframe(0.133333F, KeyframeAnimations.m_253186_(-3.995983F, 0.0F, 0.0F), Interpolations.f_232229_), new Keyframe(0.166667F, KeyframeAnimations.m_253186_(-3.921914F, 0.0F, 0.0F), Interpolations.f_232229_), new Keyframe(0.2F, KeyframeAnimations.m_253186_(-3.394543F, 0.0F, 0.0F), Interpolations.f_232229_), new Keyframe(0.233333F, KeyframeAnimations.m_253186_(-2.562563F, 0.0F, 0.0F), Interpolations.f_232229_), new Keyframe(0.266667F, KeyframeAnimations.m_253186_(-1.941944F, 0.0F, 0.0F), Interpolations.f_232229_), new Keyframe(0.3F, KeyframeAnimations.m_253186_(-1.8F, 0.0F, 0.0F), Interpolations.f_232229_), new Keyframe(0.366667F, KeyframeAnimations.m_253186_(-1.736111F, 0.0F, 0.0F), Interpolations.f_232229_), new Keyframe(0.4F, KeyframeAnimations.m_253186_(-1.613672F, 0.0F, 0.0F), Interpolations.f_232229_), new Keyframe(0.5F, KeyframeAnimations.m_253186_(-0.9F, 0.0F, 0.0F), Interpolations.f_232229_), new Keyframe(0.6F, KeyframeAnimations.m_253186_(-0.186328F, 0.0F, 0.0F), Interpolations.f_232229_), new Keyframe(0.633333F, KeyframeAnimations.m_253186_(-0.063889F, 0.0F, 0.0F), Interpolations.f_232229_), new Keyframe(0.7F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), Interpolations.f_232229_)}));
   }

   /**
    * x runs opposite to body's x at 5/7 of its size, y is always -0.4 × x, and z stays 0.0F.
    * Worked at 0.3F: x = 3.15 × 5/7 = 2.25F and y = -0.4 × 2.25 = -0.9F.
    */
   private static void addHurtHeadRotation(AnimationDefinition.Builder builder) {
      // The 18 keyframe times match body's list exactly, so head and body reach their extremes
      // together at 0.133333F (4.994979F here against -6.992971F there).
      builder.m_232279_("head", new AnimationChannel(Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), Interpolations.f_232229_), new Keyframe(0.033333F, KeyframeAnimations.m_253186_(0.456802F, -0.182721F, 0.0F), Interpolations.f_232229_), new Keyframe(0.066667F, KeyframeAnimations.m_253186_(2.277123F, -0.910849F, 0.0F), Interpolations.f_232229_), new Keyframe(0.1F, KeyframeAnimations.m_253186_(4.276492F, -1.710597F, 0.0F), Interpolations.f_232229_), new Keyframe(0.133333F, KeyframeAnimations.m_253186_(4.994979F, -1.997992F, 0.0F), Interpolations.f_232229_), new Keyframe(0.166667F, KeyframeAnimations.m_253186_(4.902392F, -1.960957F, 0.0F), Interpolations.f_232229_), new Keyframe(0.2F, KeyframeAnimations.m_253186_(4.243179F, -1.697272F, 0.0F), Interpolations.f_232229_), new Keyframe(0.233333F, KeyframeAnimations.m_253186_(3.203203F, -1.281281F, 0.0F), Interpolations.f_232229_), new Keyframe(0.266667F, KeyframeAnimations.m_253186_(2.427431F, -0.970972F, 0.0F), Interpolations.f_232229_), new Keyframe(0.3F, KeyframeAnimations.m_253186_(2.25F, -0.9F, 0.0F), Interpolations.f_232229_), new Keyframe(0.366667F, KeyframeAnimations.m_253186_(2.170139F, -0.868056F, 0.0F), Interpolations.f_232229_), new Keyframe(0.4F, KeyframeAnimations.m_253186_(2.01709F, -0.806836F, 0.0F), Interpolations.f_232229_), new Keyframe(0.433333F, KeyframeAnimations.m_253186_(1.777778F, -0.711111F, 0.0F), Interpolations.f_232229_), new Keyframe(0.5F, KeyframeAnimations.m_253186_(1.125F, -0.45F, 0.0F), Interpolations.f_232229_), new Keyframe(0.566667F, KeyframeAnimations.m_253186_(0.472222F, -0.188889F, 0.0F), Interpolations.f_232229_), new Keyframe(0.6F, KeyframeAnimations.m_253186_(0.23291F, -0.093164F, 0.0F), Interpolations.f_232229_), new Keyframe(0.633333F, KeyframeAnimations.m_253186_(0.079861F, -0.031944F, 0.0F), Interpolations.f_232229_), new Keyframe(0.7F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), Interpolations.f_232229_)}));
   }

   /**
    * Unlike the torso channels, this one rests at x = 0.8F, not 0.0F, at both 0.0F and 0.7F. Its y
    * values at the 0.1F steps (-0.036796F, -0.148984F, -0.1031F, 0.1031F, 0.148984F, 0.036796F)
    * are the shared hair y curve.
    */
   private static void addHurtHair1Rotation(AnimationDefinition.Builder builder) {
      // x falls from 0.8F to 0.132414F at 0.266667F, rises past its rest to 1.149563F at 0.5F,
      // then returns to 0.8F. There are 11 keyframes; those at 0.266667F, 0.333333F and 0.466667F
      // add detail around the turns.
      builder.m_232279_("hair_1", new AnimationChannel(Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.8F, 0.0F, 0.0F), Interpolations.f_232229_), new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.748698F, -0.036796F, 0.011222F), Interpolations.f_232229_), new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.336685F, -0.148984F, 0.10135F), Interpolations.f_232229_), new Keyframe(0.266667F, KeyframeAnimations.m_253186_(0.132414F, -0.147347F, 0.146034F), Interpolations.f_232229_), new Keyframe(0.3F, KeyframeAnimations.m_253186_(0.16065F, -0.1031F, 0.139858F), Interpolations.f_232229_), new Keyframe(0.333333F, KeyframeAnimations.m_253186_(0.287748F, -0.037052F, 0.112055F), Interpolations.f_232229_), new Keyframe(0.4F, KeyframeAnimations.m_253186_(0.723179F, 0.1031F, 0.016805F), Interpolations.f_232229_), new Keyframe(0.466667F, KeyframeAnimations.m_253186_(1.086179F, 0.16238F, -0.062602F), Interpolations.f_232229_), new Keyframe(0.5F, KeyframeAnimations.m_253186_(1.149563F, 0.148984F, -0.076467F), Interpolations.f_232229_), new Keyframe(0.6F, KeyframeAnimations.m_253186_(0.949463F, 0.036796F, -0.032695F), Interpolations.f_232229_), new Keyframe(0.7F, KeyframeAnimations.m_253186_(0.8F, 0.0F, 0.0F), Interpolations.f_232229_)}));
   }

   /**
    * This follows the same y curve as hair_1 but rests at x = 1.4F. It adds keyframes at
    * 0.133333F, 0.366667F and 0.533333F, for 14 in all. x first rises slightly to 1.438582F at
    * 0.1F, falls to 0.12017F at 0.3F, then reaches 1.750378F at 0.533333F before returning to
    * 1.4F.
    */
   private static void addHurtHair2Rotation(AnimationDefinition.Builder builder) {
      // z stays within about ±0.17 and changes sign between 0.466667F (0.000368F) and 0.5F
      // (-0.031244F).
      builder.m_232279_("hair_2", new AnimationChannel(Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(1.4F, 0.0F, 0.0F), Interpolations.f_232229_), new Keyframe(0.1F, KeyframeAnimations.m_253186_(1.438582F, -0.036796F, -0.005001F), Interpolations.f_232229_), new Keyframe(0.133333F, KeyframeAnimations.m_253186_(1.337338F, -0.073848F, 0.008123F), Interpolations.f_232229_), new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.840418F, -0.148984F, 0.072538F), Interpolations.f_232229_), new Keyframe(0.266667F, KeyframeAnimations.m_253186_(0.260254F, -0.147347F, 0.147745F), Interpolations.f_232229_), new Keyframe(0.3F, KeyframeAnimations.m_253186_(0.12017F, -0.1031F, 0.165904F), Interpolations.f_232229_), new Keyframe(0.333333F, KeyframeAnimations.m_253186_(0.148969F, -0.037052F, 0.162171F), Interpolations.f_232229_), new Keyframe(0.366667F, KeyframeAnimations.m_253186_(0.34808F, 0.037052F, 0.13636F), Interpolations.f_232229_), new Keyframe(0.4F, KeyframeAnimations.m_253186_(0.674205F, 0.1031F, 0.094084F), Interpolations.f_232229_), new Keyframe(0.466667F, KeyframeAnimations.m_253186_(1.397163F, 0.16238F, 0.000368F), Interpolations.f_232229_), new Keyframe(0.5F, KeyframeAnimations.m_253186_(1.641022F, 0.148984F, -0.031244F), Interpolations.f_232229_), new Keyframe(0.533333F, KeyframeAnimations.m_253186_(1.750378F, 0.115335F, -0.045419F), Interpolations.f_232229_), new Keyframe(0.6F, KeyframeAnimations.m_253186_(1.636315F, 0.036796F, -0.030633F), Interpolations.f_232229_), new Keyframe(0.7F, KeyframeAnimations.m_253186_(1.4F, 0.0F, 0.0F), Interpolations.f_232229_)}));
   }

   /**
    * Eight keyframes sit at even 0.1F steps, starting and ending at zero, and y follows the shared
    * hair curve. z has the opposite sign to y at every nonzero keyframe; at 0.2F, for example, y
    * is -0.148984F and z is 0.105326F.
    */
   private static void addHurtHairFrontLRotation(AnimationDefinition.Builder builder) {
      // x runs from -0.267497F at 0.3F to 0.185972F at 0.5F. These values differ from
      // hair_front_r, so the two front channels are not mirror images.
      builder.m_232279_("hair_front_l", new AnimationChannel(Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), Interpolations.f_232229_), new Keyframe(0.1F, KeyframeAnimations.m_253186_(-0.033696F, -0.036796F, 0.015725F), Interpolations.f_232229_), new Keyframe(0.2F, KeyframeAnimations.m_253186_(-0.225698F, -0.148984F, 0.105326F), Interpolations.f_232229_), new Keyframe(0.3F, KeyframeAnimations.m_253186_(-0.267497F, -0.1031F, 0.124832F), Interpolations.f_232229_), new Keyframe(0.4F, KeyframeAnimations.m_253186_(0.017387F, 0.1031F, -0.008114F), Interpolations.f_232229_), new Keyframe(0.5F, KeyframeAnimations.m_253186_(0.185972F, 0.148984F, -0.086787F), Interpolations.f_232229_), new Keyframe(0.6F, KeyframeAnimations.m_253186_(0.067977F, 0.036796F, -0.031723F), Interpolations.f_232229_), new Keyframe(0.7F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), Interpolations.f_232229_)}));
   }

   /**
    * This has the same times and y values as hair_front_l; only x and z differ. The opposite-sign
    * rule between y and z holds at every nonzero keyframe except 0.4F, where y = 0.1031F and z =
    * 0.041345F are both positive.
    */
   private static void addHurtHairFrontRRotation(AnimationDefinition.Builder builder) {
      // x reaches -0.325163F at 0.3F and 0.138064F at 0.5F, a slightly deeper dip than the left
      // channel's -0.267497F.
      builder.m_232279_("hair_front_r", new AnimationChannel(Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), Interpolations.f_232229_), new Keyframe(0.1F, KeyframeAnimations.m_253186_(-0.013859F, -0.036796F, 0.006468F), Interpolations.f_232229_), new Keyframe(0.2F, KeyframeAnimations.m_253186_(-0.203783F, -0.148984F, 0.095099F), Interpolations.f_232229_), new Keyframe(0.3F, KeyframeAnimations.m_253186_(-0.325163F, -0.1031F, 0.151743F), Interpolations.f_232229_), new Keyframe(0.4F, KeyframeAnimations.m_253186_(-0.088597F, 0.1031F, 0.041345F), Interpolations.f_232229_), new Keyframe(0.5F, KeyframeAnimations.m_253186_(0.138064F, 0.148984F, -0.06443F), Interpolations.f_232229_), new Keyframe(0.6F, KeyframeAnimations.m_253186_(0.07057F, 0.036796F, -0.032933F), Interpolations.f_232229_), new Keyframe(0.7F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), Interpolations.f_232229_)}));
   }

   /**
    * x is 0.0F at all 10 keyframes. z is antisymmetric about 0.35F: the value at time t is the
    * negative of the value at 0.7F - t.
    */
   private static void addHurtEarLRotation(AnimationDefinition.Builder builder) {
      // Worked pairs for z: -0.268171F at 0.2F and 0.268171F at 0.5F; -0.18558F at 0.3F and
      // 0.18558F at 0.4F. y does not follow that rule: it is 0.205867F at 0.2F but -0.16022F at
      // 0.5F.
      builder.m_232279_("ear_l", new AnimationChannel(Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), Interpolations.f_232229_), new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.0F, 0.025513F, -0.066233F), Interpolations.f_232229_), new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.0F, 0.205867F, -0.268171F), Interpolations.f_232229_), new Keyframe(0.266667F, KeyframeAnimations.m_253186_(0.0F, 0.28762F, -0.265224F), Interpolations.f_232229_), new Keyframe(0.3F, KeyframeAnimations.m_253186_(0.0F, 0.270366F, -0.18558F), Interpolations.f_232229_), new Keyframe(0.4F, KeyframeAnimations.m_253186_(0.0F, 0.017026F, 0.18558F), Interpolations.f_232229_), new Keyframe(0.433333F, KeyframeAnimations.m_253186_(0.0F, -0.074445F, 0.265224F), Interpolations.f_232229_), new Keyframe(0.5F, KeyframeAnimations.m_253186_(0.0F, -0.16022F, 0.268171F), Interpolations.f_232229_), new Keyframe(0.6F, KeyframeAnimations.m_253186_(0.0F, -0.064903F, 0.066233F), Interpolations.f_232229_), new Keyframe(0.7F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), Interpolations.f_232229_)}));
   }

   /**
    * This starts and ends at the same nonzero value (-173.91008F, 30.550972F, 155.92497F), so the
    * clip moves away from that value and back. It reaches its extreme at 0.133333F, the same time
    * as body, where y has grown by about 6.24 and z has dropped by about 8.10.
    */
   private static void addHurtArmLRotation(AnimationDefinition.Builder builder) {
      // x barely moves, staying between -173.9965F and -171.42982F across all 20 keyframes. Most
      // of the change is in y and z.
      builder.m_232279_("arm_l", new AnimationChannel(Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(-173.91008F, 30.550972F, 155.92497F), Interpolations.f_232229_), new Keyframe(0.033333F, KeyframeAnimations.m_253186_(-173.98836F, 31.001608F, 154.73897F), Interpolations.f_232229_), new Keyframe(0.066667F, KeyframeAnimations.m_253186_(-173.71689F, 33.002487F, 150.95312F), Interpolations.f_232229_), new Keyframe(0.1F, KeyframeAnimations.m_253186_(-172.28366F, 35.68434F, 148.35907F), Interpolations.f_232229_), new Keyframe(0.133333F, KeyframeAnimations.m_253186_(-171.42982F, 36.793266F, 147.8263F), Interpolations.f_232229_), new Keyframe(0.166667F, KeyframeAnimations.m_253186_(-171.55122F, 36.645805F, 147.88257F), Interpolations.f_232229_), new Keyframe(0.2F, KeyframeAnimations.m_253186_(-172.3185F, 35.634876F, 148.38905F), Interpolations.f_232229_), new Keyframe(0.233333F, KeyframeAnimations.m_253186_(-173.21227F, 34.1743F, 149.55235F), Interpolations.f_232229_), new Keyframe(0.266667F, KeyframeAnimations.m_253186_(-173.65245F, 33.18494F, 150.70245F), Interpolations.f_232229_), new Keyframe(0.3F, KeyframeAnimations.m_253186_(-173.72781F, 32.96987F, 150.99933F), Interpolations.f_232229_), new Keyframe(0.366667F, KeyframeAnimations.m_253186_(-173.75874F, 32.874374F, 151.1371F), Interpolations.f_232229_), new Keyframe(0.4F, KeyframeAnimations.m_253186_(-173.81287F, 32.693584F, 151.40834F), Interpolations.f_232229_), new Keyframe(0.433333F, KeyframeAnimations.m_253186_(-173.88411F, 32.41661F, 151.85164F), Interpolations.f_232229_), new Keyframe(0.466667F, KeyframeAnimations.m_253186_(-173.95193F, 32.070404F, 152.45645F), Interpolations.f_232229_), new Keyframe(0.5F, KeyframeAnimations.m_253186_(-173.9965F, 31.694635F, 153.18262F), Interpolations.f_232229_), new Keyframe(0.566667F, KeyframeAnimations.m_253186_(-173.98996F, 31.017126F, 154.70073F), Interpolations.f_232229_), new Keyframe(0.6F, KeyframeAnimations.m_253186_(-173.95749F, 30.778595F, 155.30728F), Interpolations.f_232229_), new Keyframe(0.633333F, KeyframeAnimations.m_253186_(-173.92812F, 30.62854F, 155.71007F), Interpolations.f_232229_), new Keyframe(0.666667F, KeyframeAnimations.m_253186_(-173.91278F, 30.562061F, 155.89397F), Interpolations.f_232229_), new Keyframe(0.7F, KeyframeAnimations.m_253186_(-173.91008F, 30.550972F, 155.92497F), Interpolations.f_232229_)}));
   }

   /**
    * z carries almost all the motion. It goes from -76.95397F to -106.37372F at 0.133333F, about
    * 29.4 further, and stays near -91.7F between 0.3F and 0.333333F before returning. x changes by
    * under 1 and y by under 0.2.
    */
   private static void addHurtForearmLRotation(AnimationDefinition.Builder builder) {
      // There are 22 keyframes, 1/30 apart for the whole span, so the return from 0.3F to 0.7F is
      // sampled evenly.
      builder.m_232279_("forearm_l", new AnimationChannel(Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.818219F, -1.756243F, -76.95397F), Interpolations.f_232229_), new Keyframe(0.033333F, KeyframeAnimations.m_253186_(0.913771F, -1.795546F, -80.218376F), Interpolations.f_232229_), new Keyframe(0.066667F, KeyframeAnimations.m_253186_(1.270376F, -1.890363F, -91.89553F), Interpolations.f_232229_), new Keyframe(0.1F, KeyframeAnimations.m_253186_(1.615507F, -1.911992F, -102.83658F), Interpolations.f_232229_), new Keyframe(0.133333F, KeyframeAnimations.m_253186_(1.727228F, -1.904867F, -106.37372F), Interpolations.f_232229_), new Keyframe(0.166667F, KeyframeAnimations.m_253186_(1.713202F, -1.906142F, -105.92879F), Interpolations.f_232229_), new Keyframe(0.2F, KeyframeAnimations.m_253186_(1.610167F, -1.91216F, -102.667816F), Interpolations.f_232229_), new Keyframe(0.233333F, KeyframeAnimations.m_253186_(1.436429F, -1.909032F, -97.17626F), Interpolations.f_232229_), new Keyframe(0.266667F, KeyframeAnimations.m_253186_(1.298044F, -1.894553F, -92.77959F), Interpolations.f_232229_), new Keyframe(0.3F, KeyframeAnimations.m_253186_(1.265354F, -1.889555F, -91.73483F), Interpolations.f_232229_), new Keyframe(0.333333F, KeyframeAnimations.m_253186_(1.263231F, -1.88921F, -91.6669F), Interpolations.f_232229_), new Keyframe(0.366667F, KeyframeAnimations.m_253186_(1.250514F, -1.887085F, -91.25959F), Interpolations.f_232229_), new Keyframe(0.4F, KeyframeAnimations.m_253186_(1.221859F, -1.881955F, -90.339935F), Interpolations.f_232229_), new Keyframe(0.433333F, KeyframeAnimations.m_253186_(1.176484F, -1.872856F, -88.87793F), Interpolations.f_232229_), new Keyframe(0.466667F, KeyframeAnimations.m_253186_(1.117137F, -1.85912F, -86.95342F), Interpolations.f_232229_), new Keyframe(0.5F, KeyframeAnimations.m_253186_(1.049227F, -1.840791F, -84.73117F), Interpolations.f_232229_), new Keyframe(0.533333F, KeyframeAnimations.m_253186_(0.979915F, -1.819121F, -82.43686F), Interpolations.f_232229_), new Keyframe(0.566667F, KeyframeAnimations.m_253186_(0.916955F, -1.796747F, -80.3259F), Interpolations.f_232229_), new Keyframe(0.6F, KeyframeAnimations.m_253186_(0.867233F, -1.777198F, -78.63802F), Interpolations.f_232229_), new Keyframe(0.633333F, KeyframeAnimations.m_253186_(0.835094F, -1.763651F, -77.53616F), Interpolations.f_232229_), new Keyframe(0.666667F, KeyframeAnimations.m_253186_(0.820642F, -1.75732F, -77.037735F), Interpolations.f_232229_), new Keyframe(0.7F, KeyframeAnimations.m_253186_(0.818219F, -1.756243F, -76.95397F), Interpolations.f_232229_)}));
   }

   /**
    * All three values move toward zero up to 0.133333F and then go back to the start by 0.7F. x
    * goes from -161.24033F to -151.87152F (about 9.37), y from -22.154179F to -13.871741F (about
    * 8.28), and z from -145.0373F to -137.36472F (about 7.67).
    */
   private static void addHurtHandLRotation(AnimationDefinition.Builder builder) {
      // The keyframe times match arm_l except for 0.466667F, which appears only in the arm.
      builder.m_232279_("hand_l", new AnimationChannel(Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(-161.24033F, -22.154179F, -145.0373F), Interpolations.f_232229_), new Keyframe(0.033333F, KeyframeAnimations.m_253186_(-160.43451F, -21.626778F, -144.22226F), Interpolations.f_232229_), new Keyframe(0.066667F, KeyframeAnimations.m_253186_(-157.12646F, -19.095535F, -141.34473F), Interpolations.f_232229_), new Keyframe(0.1F, KeyframeAnimations.m_253186_(-153.3026F, -15.438515F, -138.4327F), Interpolations.f_232229_), new Keyframe(0.133333F, KeyframeAnimations.m_253186_(-151.87152F, -13.871741F, -137.36472F), Interpolations.f_232229_), new Keyframe(0.166667F, KeyframeAnimations.m_253186_(-152.05786F, -14.081707F, -137.50412F), Interpolations.f_232229_), new Keyframe(0.2F, KeyframeAnimations.m_253186_(-153.36815F, -15.507739F, -138.48155F), Interpolations.f_232229_), new Keyframe(0.233333F, KeyframeAnimations.m_253186_(-155.38202F, -17.523932F, -139.99234F), Interpolations.f_232229_), new Keyframe(0.266667F, KeyframeAnimations.m_253186_(-156.84627F, -18.854107F, -141.12282F), Interpolations.f_232229_), new Keyframe(0.3F, KeyframeAnimations.m_253186_(-157.17691F, -19.138552F, -141.38493F), Interpolations.f_232229_), new Keyframe(0.333333F, KeyframeAnimations.m_253186_(-157.1982F, -19.156656F, -141.4019F), Interpolations.f_232229_), new Keyframe(0.366667F, KeyframeAnimations.m_253186_(-157.32524F, -19.264238F, -141.50356F), Interpolations.f_232229_), new Keyframe(0.4F, KeyframeAnimations.m_253186_(-157.60861F, -19.501093F, -141.7322F), Interpolations.f_232229_), new Keyframe(0.433333F, KeyframeAnimations.m_253186_(-158.04947F, -19.86098F, -142.09363F), Interpolations.f_232229_), new Keyframe(0.5F, KeyframeAnimations.m_253186_(-159.23825F, -20.779343F, -143.11162F), Interpolations.f_232229_), new Keyframe(0.566667F, KeyframeAnimations.m_253186_(-160.40714F, -21.608248F, -144.19563F), Interpolations.f_232229_), new Keyframe(0.6F, KeyframeAnimations.m_253186_(-160.83069F, -21.89045F, -144.61514F), Interpolations.f_232229_), new Keyframe(0.633333F, KeyframeAnimations.m_253186_(-161.10016F, -22.064955F, -144.8909F), Interpolations.f_232229_), new Keyframe(0.666667F, KeyframeAnimations.m_253186_(-161.22026F, -22.141466F, -145.0162F), Interpolations.f_232229_), new Keyframe(0.7F, KeyframeAnimations.m_253186_(-161.24033F, -22.154179F, -145.0373F), Interpolations.f_232229_)}));
   }

   /**
    * The values are small and start and end at zero. y is -2 times the shared hair y at the same
    * time, to rounding. For example, it is 0.073592F against -0.036796F at 0.1F, and -0.32476F
    * against 0.16238F at 0.466667F.
    */
   private static void addHurtMantleLRotation(AnimationDefinition.Builder builder) {
      // x swings from -0.821771F at 0.266667F to 0.457771F at 0.5F, crossing zero just after 0.4F
      // (-0.048645F there).
      builder.m_232279_("mantle_l", new AnimationChannel(Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), Interpolations.f_232229_), new Keyframe(0.1F, KeyframeAnimations.m_253186_(-0.072893F, 0.073592F, -0.090698F), Interpolations.f_232229_), new Keyframe(0.2F, KeyframeAnimations.m_253186_(-0.588193F, 0.297967F, -0.458309F), Interpolations.f_232229_), new Keyframe(0.266667F, KeyframeAnimations.m_253186_(-0.821771F, 0.294694F, -0.527876F), Interpolations.f_232229_), new Keyframe(0.3F, KeyframeAnimations.m_253186_(-0.772474F, 0.2062F, -0.430733F), Interpolations.f_232229_), new Keyframe(0.333333F, KeyframeAnimations.m_253186_(-0.60149F, 0.074105F, -0.255457F), Interpolations.f_232229_), new Keyframe(0.4F, KeyframeAnimations.m_253186_(-0.048645F, -0.2062F, 0.175536F), Interpolations.f_232229_), new Keyframe(0.466667F, KeyframeAnimations.m_253186_(0.390222F, -0.32476F, 0.421553F), Interpolations.f_232229_), new Keyframe(0.5F, KeyframeAnimations.m_253186_(0.457771F, -0.297967F, 0.417775F), Interpolations.f_232229_), new Keyframe(0.533333F, KeyframeAnimations.m_253186_(0.42144F, -0.230671F, 0.34426F), Interpolations.f_232229_), new Keyframe(0.6F, KeyframeAnimations.m_253186_(0.185439F, -0.073592F, 0.125677F), Interpolations.f_232229_), new Keyframe(0.7F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), Interpolations.f_232229_)}));
   }

   /**
    * This mirrors ear_l. At 0.2F, for example, it holds (0.0F, -0.205867F, 0.268171F) against
    * (0.0F, 0.205867F, -0.268171F) on the left. An edit to one ear needs the negated edit here to
    * keep them symmetric.
    */
   private static void addHurtEarRRotation(AnimationDefinition.Builder builder) {
      builder.m_232279_("ear_r", new AnimationChannel(Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), Interpolations.f_232229_), new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.0F, -0.025513F, 0.066233F), Interpolations.f_232229_), new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.0F, -0.205867F, 0.268171F), Interpolations.f_232229_), new Keyframe(0.266667F, KeyframeAnimations.m_253186_(0.0F, -0.28762F, 0.265224F), Interpolations.f_232229_), new Keyframe(0.3F, KeyframeAnimations.m_253186_(0.0F, -0.270366F, 0.18558F), Interpolations.f_232229_), new Keyframe(0.4F, KeyframeAnimations.m_253186_(0.0F, -0.017026F, -0.18558F), Interpolations.f_232229_), new Keyframe(0.433333F, KeyframeAnimations.m_253186_(0.0F, 0.074445F, -0.265224F), Interpolations.f_232229_), new Keyframe(0.5F, KeyframeAnimations.m_253186_(0.0F, 0.16022F, -0.268171F), Interpolations.f_232229_), new Keyframe(0.6F, KeyframeAnimations.m_253186_(0.0F, 0.064903F, -0.066233F), Interpolations.f_232229_), new Keyframe(0.7F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), Interpolations.f_232229_)}));
   }

   /**
    * This mirrors arm_l at all 20 keyframes. x is identical and y and z are negated, so the
    * resting value here is (-173.91008F, -30.550972F, -155.92497F).
    */
   private static void addHurtArmRRotation(AnimationDefinition.Builder builder) {
      builder.m_232279_("arm_r", new AnimationChannel(Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(-173.91008F, -30.550972F, -155.92497F), Interpolations.f_232229_), new Keyframe(0.033333F, KeyframeAnimations.m_253186_(-173.98836F, -31.001608F, -154.73897F), Interpolations.f_232229_), new Keyframe(0.066667F, KeyframeAnimations.m_253186_(-173.71689F, -33.002487F, -150.95312F), Interpolations.f_232229_), new Keyframe(0.1F, KeyframeAnimations.m_253186_(-172.28366F, -35.68434F, -148.35907F), Interpolations.f_232229_), new Keyframe(0.133333F, KeyframeAnimations.m_253186_(-171.42982F, -36.793266F, -147.8263F), Interpolations.f_232229_), new Keyframe(0.166667F, KeyframeAnimations.m_253186_(-171.55122F, -36.645805F, -147.88257F), Interpolations.f_232229_), new Keyframe(0.2F, KeyframeAnimations.m_253186_(-172.3185F, -35.634876F, -148.38905F), Interpolations.f_232229_), new Keyframe(0.233333F, KeyframeAnimations.m_253186_(-173.21227F, -34.1743F, -149.55235F), Interpolations.f_232229_), new Keyframe(0.266667F, KeyframeAnimations.m_253186_(-173.65245F, -33.18494F, -150.70245F), Interpolations.f_232229_), new Keyframe(0.3F, KeyframeAnimations.m_253186_(-173.72781F, -32.96987F, -150.99933F), Interpolations.f_232229_), new Keyframe(0.366667F, KeyframeAnimations.m_253186_(-173.75874F, -32.874374F, -151.1371F), Interpolations.f_232229_), new Keyframe(0.4F, KeyframeAnimations.m_253186_(-173.81287F, -32.693584F, -151.40834F), Interpolations.f_232229_), new Keyframe(0.433333F, KeyframeAnimations.m_253186_(-173.88411F, -32.41661F, -151.85164F), Interpolations.f_232229_), new Keyframe(0.466667F, KeyframeAnimations.m_253186_(-173.95193F, -32.070404F, -152.45645F), Interpolations.f_232229_), new Keyframe(0.5F, KeyframeAnimations.m_253186_(-173.9965F, -31.694635F, -153.18262F), Interpolations.f_232229_), new Keyframe(0.566667F, KeyframeAnimations.m_253186_(-173.98996F, -31.017126F, -154.70073F), Interpolations.f_232229_), new Keyframe(0.6F, KeyframeAnimations.m_253186_(-173.95749F, -30.778595F, -155.30728F), Interpolations.f_232229_), new Keyframe(0.633333F, KeyframeAnimations.m_253186_(-173.92812F, -30.62854F, -155.71007F), Interpolations.f_232229_), new Keyframe(0.666667F, KeyframeAnimations.m_253186_(-173.91278F, -30.562061F, -155.89397F), Interpolations.f_232229_), new Keyframe(0.7F, KeyframeAnimations.m_253186_(-173.91008F, -30.550972F, -155.92497F), Interpolations.f_232229_)}));
   }

   /**
    * This mirrors forearm_l. Its large z motion runs the other way, from 76.95397F to 106.37372F
    * at 0.133333F and back.
    */
   private static void addHurtForearmRRotation(AnimationDefinition.Builder builder) {
      builder.m_232279_("forearm_r", new AnimationChannel(Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.818219F, 1.756243F, 76.95397F), Interpolations.f_232229_), new Keyframe(0.033333F, KeyframeAnimations.m_253186_(0.913771F, 1.795546F, 80.218376F), Interpolations.f_232229_), new Keyframe(0.066667F, KeyframeAnimations.m_253186_(1.270376F, 1.890363F, 91.89553F), Interpolations.f_232229_), new Keyframe(0.1F, KeyframeAnimations.m_253186_(1.615507F, 1.911992F, 102.83658F), Interpolations.f_232229_), new Keyframe(0.133333F, KeyframeAnimations.m_253186_(1.727228F, 1.904867F, 106.37372F), Interpolations.f_232229_), new Keyframe(0.166667F, KeyframeAnimations.m_253186_(1.713202F, 1.906142F, 105.92879F), Interpolations.f_232229_), new Keyframe(0.2F, KeyframeAnimations.m_253186_(1.610167F, 1.91216F, 102.667816F), Interpolations.f_232229_), new Keyframe(0.233333F, KeyframeAnimations.m_253186_(1.436429F, 1.909032F, 97.17626F), Interpolations.f_232229_), new Keyframe(0.266667F, KeyframeAnimations.m_253186_(1.298044F, 1.894553F, 92.77959F), Interpolations.f_232229_), new Keyframe(0.3F, KeyframeAnimations.m_253186_(1.265354F, 1.889555F, 91.73483F), Interpolations.f_232229_), new Keyframe(0.333333F, KeyframeAnimations.m_253186_(1.263231F, 1.88921F, 91.6669F), Interpolations.f_232229_), new Keyframe(0.366667F, KeyframeAnimations.m_253186_(1.250514F, 1.887085F, 91.25959F), Interpolations.f_232229_), new Keyframe(0.4F, KeyframeAnimations.m_253186_(1.221859F, 1.881955F, 90.339935F), Interpolations.f_232229_), new Keyframe(0.433333F, KeyframeAnimations.m_253186_(1.176484F, 1.872856F, 88.87793F), Interpolations.f_232229_), new Keyframe(0.466667F, KeyframeAnimations.m_253186_(1.117137F, 1.85912F, 86.95342F), Interpolations.f_232229_), new Keyframe(0.5F, KeyframeAnimations.m_253186_(1.049227F, 1.840791F, 84.73117F), Interpolations.f_232229_), new Keyframe(0.533333F, KeyframeAnimations.m_253186_(0.979915F, 1.819121F, 82.43686F), Interpolations.f_232229_), new Keyframe(0.566667F, KeyframeAnimations.m_253186_(0.916955F, 1.796747F, 80.3259F), Interpolations.f_232229_), new Keyframe(0.6F, KeyframeAnimations.m_253186_(0.867233F, 1.777198F, 78.63802F), Interpolations.f_232229_), new Keyframe(0.633333F, KeyframeAnimations.m_253186_(0.835094F, 1.763651F, 77.53616F), Interpolations.f_232229_), new Keyframe(0.666667F, KeyframeAnimations.m_253186_(0.820642F, 1.75732F, 77.037735F), Interpolations.f_232229_), new Keyframe(0.7F, KeyframeAnimations.m_253186_(0.818219F, 1.756243F, 76.95397F), Interpolations.f_232229_)}));
   }

   /**
    * This mirrors hand_l. x is the same, and y and z run from 22.154179F and 145.0373F down to
    * 13.871741F and 137.36472F at 0.133333F.
    */
   private static void addHurtHandRRotation(AnimationDefinition.Builder builder) {
      builder.m_232279_("hand_r", new AnimationChannel(Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(-161.24033F, 22.154179F, 145.0373F), Interpolations.f_232229_), new Keyframe(0.033333F, KeyframeAnimations.m_253186_(-160.43451F, 21.626778F, 144.22226F), Interpolations.f_232229_), new Keyframe(0.066667F, KeyframeAnimations.m_253186_(-157.12646F, 19.095535F, 141.34473F), Interpolations.f_232229_), new Keyframe(0.1F, KeyframeAnimations.m_253186_(-153.3026F, 15.438515F, 138.4327F), Interpolations.f_232229_), new Keyframe(0.133333F, KeyframeAnimations.m_253186_(-151.87152F, 13.871741F, 137.36472F), Interpolations.f_232229_), new Keyframe(0.166667F, KeyframeAnimations.m_253186_(-152.05786F, 14.081707F, 137.50412F), Interpolations.f_232229_), new Keyframe(0.2F, KeyframeAnimations.m_253186_(-153.36815F, 15.507739F, 138.48155F), Interpolations.f_232229_), new Keyframe(0.233333F, KeyframeAnimations.m_253186_(-155.38202F, 17.523932F, 139.99234F), Interpolations.f_232229_), new Keyframe(0.266667F, KeyframeAnimations.m_253186_(-156.84627F, 18.854107F, 141.12282F), Interpolations.f_232229_), new Keyframe(0.3F, KeyframeAnimations.m_253186_(-157.17691F, 19.138552F, 141.38493F), Interpolations.f_232229_), new Keyframe(0.333333F, KeyframeAnimations.m_253186_(-157.1982F, 19.156656F, 141.4019F), Interpolations.f_232229_), new Keyframe(0.366667F, KeyframeAnimations.m_253186_(-157.32524F, 19.264238F, 141.50356F), Interpolations.f_232229_), new Keyframe(0.4F, KeyframeAnimations.m_253186_(-157.60861F, 19.501093F, 141.7322F), Interpolations.f_232229_), new Keyframe(0.433333F, KeyframeAnimations.m_253186_(-158.04947F, 19.86098F, 142.09363F), Interpolations.f_232229_), new Keyframe(0.5F, KeyframeAnimations.m_253186_(-159.23825F, 20.779343F, 143.11162F), Interpolations.f_232229_), new Keyframe(0.566667F, KeyframeAnimations.m_253186_(-160.40714F, 21.608248F, 144.19563F), Interpolations.f_232229_), new Keyframe(0.6F, KeyframeAnimations.m_253186_(-160.83069F, 21.89045F, 144.61514F), Interpolations.f_232229_), new Keyframe(0.633333F, KeyframeAnimations.m_253186_(-161.10016F, 22.064955F, 144.8909F), Interpolations.f_232229_), new Keyframe(0.666667F, KeyframeAnimations.m_253186_(-161.22026F, 22.141466F, 145.0162F), Interpolations.f_232229_), new Keyframe(0.7F, KeyframeAnimations.m_253186_(-161.24033F, 22.154179F, 145.0373F), Interpolations.f_232229_)}));
   }

   /**
    * This mirrors mantle_l, so y here is +2 times the shared hair y. At 0.1F, for example, it is
    * -0.073592F against hair's -0.036796F.
    */
   private static void addHurtMantleRRotation(AnimationDefinition.Builder builder) {
      builder.m_232279_("mantle_r", new AnimationChannel(Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), Interpolations.f_232229_), new Keyframe(0.1F, KeyframeAnimations.m_253186_(-0.072893F, -0.073592F, 0.090698F), Interpolations.f_232229_), new Keyframe(0.2F, KeyframeAnimations.m_253186_(-0.588193F, -0.297967F, 0.458309F), Interpolations.f_232229_), new Keyframe(0.266667F, KeyframeAnimations.m_253186_(-0.821771F, -0.294694F, 0.527876F), Interpolations.f_232229_), new Keyframe(0.3F, KeyframeAnimations.m_253186_(-0.772474F, -0.2062F, 0.430733F), Interpolations.f_232229_), new Keyframe(0.333333F, KeyframeAnimations.m_253186_(-0.60149F, -0.074105F, 0.255457F), Interpolations.f_232229_), new Keyframe(0.4F, KeyframeAnimations.m_253186_(-0.048645F, 0.2062F, -0.175536F), Interpolations.f_232229_), new Keyframe(0.466667F, KeyframeAnimations.m_253186_(0.390222F, 0.32476F, -0.421553F), Interpolations.f_232229_), new Keyframe(0.5F, KeyframeAnimations.m_253186_(0.457771F, 0.297967F, -0.417775F), Interpolations.f_232229_), new Keyframe(0.533333F, KeyframeAnimations.m_253186_(0.42144F, 0.230671F, -0.34426F), Interpolations.f_232229_), new Keyframe(0.6F, KeyframeAnimations.m_253186_(0.185439F, 0.073592F, -0.125677F), Interpolations.f_232229_), new Keyframe(0.7F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), Interpolations.f_232229_)}));
   }

   /**
    * With 15 keyframes, this has the most of the small-valued channels. At 0.1F, x has hardly
    * moved (0.000678F) while y and z have already reached 0.06885F and -0.0629F.
    */
   private static void addHurtSashLRotation(AnimationDefinition.Builder builder) {
      // x falls to -1.390739F at 0.3F, then rises through zero between 0.4F and 0.466667F to
      // 0.470784F at 0.533333F. y and z change sign between 0.366667F and 0.4F.
      builder.m_232279_("sash_l", new AnimationChannel(Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), Interpolations.f_232229_), new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.000678F, 0.06885F, -0.0629F), Interpolations.f_232229_), new Keyframe(0.133333F, KeyframeAnimations.m_253186_(-0.139209F, 0.161161F, -0.15885F), Interpolations.f_232229_), new Keyframe(0.2F, KeyframeAnimations.m_253186_(-0.715479F, 0.396184F, -0.421302F), Interpolations.f_232229_), new Keyframe(0.266667F, KeyframeAnimations.m_253186_(-1.295917F, 0.488007F, -0.553156F), Interpolations.f_232229_), new Keyframe(0.3F, KeyframeAnimations.m_253186_(-1.390739F, 0.420583F, -0.499328F), Interpolations.f_232229_), new Keyframe(0.333333F, KeyframeAnimations.m_253186_(-1.293571F, 0.280916F, -0.3636F), Interpolations.f_232229_), new Keyframe(0.366667F, KeyframeAnimations.m_253186_(-1.017185F, 0.096848F, -0.172486F), Interpolations.f_232229_), new Keyframe(0.4F, KeyframeAnimations.m_253186_(-0.621683F, -0.091591F, 0.032455F), Interpolations.f_232229_), new Keyframe(0.466667F, KeyframeAnimations.m_253186_(0.165F, -0.331298F, 0.31655F), Interpolations.f_232229_), new Keyframe(0.5F, KeyframeAnimations.m_253186_(0.395838F, -0.343929F, 0.347147F), Interpolations.f_232229_), new Keyframe(0.533333F, KeyframeAnimations.m_253186_(0.470784F, -0.29312F, 0.306871F), Interpolations.f_232229_), new Keyframe(0.6F, KeyframeAnimations.m_253186_(0.275151F, -0.113943F, 0.126891F), Interpolations.f_232229_), new Keyframe(0.666667F, KeyframeAnimations.m_253186_(0.031046F, -0.008143F, 0.010008F), Interpolations.f_232229_), new Keyframe(0.7F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), Interpolations.f_232229_)}));
   }

   /**
    * This mirrors sash_l: x is the same at all 15 keyframes, and y and z are negated, for example
    * (-1.390739F, -0.420583F, 0.499328F) at 0.3F.
    */
   private static void addHurtSashRRotation(AnimationDefinition.Builder builder) {
      builder.m_232279_("sash_r", new AnimationChannel(Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), Interpolations.f_232229_), new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.000678F, -0.06885F, 0.0629F), Interpolations.f_232229_), new Keyframe(0.133333F, KeyframeAnimations.m_253186_(-0.139209F, -0.161161F, 0.15885F), Interpolations.f_232229_), new Keyframe(0.2F, KeyframeAnimations.m_253186_(-0.715479F, -0.396184F, 0.421302F), Interpolations.f_232229_), new Keyframe(0.266667F, KeyframeAnimations.m_253186_(-1.295917F, -0.488007F, 0.553156F), Interpolations.f_232229_), new Keyframe(0.3F, KeyframeAnimations.m_253186_(-1.390739F, -0.420583F, 0.499328F), Interpolations.f_232229_), new Keyframe(0.333333F, KeyframeAnimations.m_253186_(-1.293571F, -0.280916F, 0.3636F), Interpolations.f_232229_), new Keyframe(0.366667F, KeyframeAnimations.m_253186_(-1.017185F, -0.096848F, 0.172486F), Interpolations.f_232229_), new Keyframe(0.4F, KeyframeAnimations.m_253186_(-0.621683F, 0.091591F, -0.032455F), Interpolations.f_232229_), new Keyframe(0.466667F, KeyframeAnimations.m_253186_(0.165F, 0.331298F, -0.31655F), Interpolations.f_232229_), new Keyframe(0.5F, KeyframeAnimations.m_253186_(0.395838F, 0.343929F, -0.347147F), Interpolations.f_232229_), new Keyframe(0.533333F, KeyframeAnimations.m_253186_(0.470784F, 0.29312F, -0.306871F), Interpolations.f_232229_), new Keyframe(0.6F, KeyframeAnimations.m_253186_(0.275151F, 0.113943F, -0.126891F), Interpolations.f_232229_), new Keyframe(0.666667F, KeyframeAnimations.m_253186_(0.031046F, 0.008143F, -0.010008F), Interpolations.f_232229_), new Keyframe(0.7F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), Interpolations.f_232229_)}));
   }

   /**
    * All eight keyframes, 0.1F apart, hold x = 0.31702F with y and z at 0.0F, so this channel
    * never changes over the clip. Changing this value changes the held offset for the whole clip,
    * not the motion.
    */
   private static void addHurtTail1Rotation(AnimationDefinition.Builder builder) {
      builder.m_232279_("tail_1", new AnimationChannel(Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.31702F, 0.0F, 0.0F), Interpolations.f_232229_), new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.31702F, 0.0F, 0.0F), Interpolations.f_232229_), new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.31702F, 0.0F, 0.0F), Interpolations.f_232229_), new Keyframe(0.3F, KeyframeAnimations.m_253186_(0.31702F, 0.0F, 0.0F), Interpolations.f_232229_), new Keyframe(0.4F, KeyframeAnimations.m_253186_(0.31702F, 0.0F, 0.0F), Interpolations.f_232229_), new Keyframe(0.5F, KeyframeAnimations.m_253186_(0.31702F, 0.0F, 0.0F), Interpolations.f_232229_), new Keyframe(0.6F, KeyframeAnimations.m_253186_(0.31702F, 0.0F, 0.0F), Interpolations.f_232229_), new Keyframe(0.7F, KeyframeAnimations.m_253186_(0.31702F, 0.0F, 0.0F), Interpolations.f_232229_)}));
   }

   /**
    * This is held at x = 1.049826F at every keyframe, the same constant-channel pattern as tail_1
    * with a larger value.
    */
   private static void addHurtTail2Rotation(AnimationDefinition.Builder builder) {
      builder.m_232279_("tail_2", new AnimationChannel(Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(1.049826F, 0.0F, 0.0F), Interpolations.f_232229_), new Keyframe(0.1F, KeyframeAnimations.m_253186_(1.049826F, 0.0F, 0.0F), Interpolations.f_232229_), new Keyframe(0.2F, KeyframeAnimations.m_253186_(1.049826F, 0.0F, 0.0F), Interpolations.f_232229_), new Keyframe(0.3F, KeyframeAnimations.m_253186_(1.049826F, 0.0F, 0.0F), Interpolations.f_232229_), new Keyframe(0.4F, KeyframeAnimations.m_253186_(1.049826F, 0.0F, 0.0F), Interpolations.f_232229_), new Keyframe(0.5F, KeyframeAnimations.m_253186_(1.049826F, 0.0F, 0.0F), Interpolations.f_232229_), new Keyframe(0.6F, KeyframeAnimations.m_253186_(1.049826F, 0.0F, 0.0F), Interpolations.f_232229_), new Keyframe(0.7F, KeyframeAnimations.m_253186_(1.049826F, 0.0F, 0.0F), Interpolations.f_232229_)}));
   }

   /**
    * This is held at x = 1.87549F at every keyframe, so it too adds no motion over the clip.
    */
   private static void addHurtTail3Rotation(AnimationDefinition.Builder builder) {
      builder.m_232279_("tail_3", new AnimationChannel(Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(1.87549F, 0.0F, 0.0F), Interpolations.f_232229_), new Keyframe(0.1F, KeyframeAnimations.m_253186_(1.87549F, 0.0F, 0.0F), Interpolations.f_232229_), new Keyframe(0.2F, KeyframeAnimations.m_253186_(1.87549F, 0.0F, 0.0F), Interpolations.f_232229_), new Keyframe(0.3F, KeyframeAnimations.m_253186_(1.87549F, 0.0F, 0.0F), Interpolations.f_232229_), new Keyframe(0.4F, KeyframeAnimations.m_253186_(1.87549F, 0.0F, 0.0F), Interpolations.f_232229_), new Keyframe(0.5F, KeyframeAnimations.m_253186_(1.87549F, 0.0F, 0.0F), Interpolations.f_232229_), new Keyframe(0.6F, KeyframeAnimations.m_253186_(1.87549F, 0.0F, 0.0F), Interpolations.f_232229_), new Keyframe(0.7F, KeyframeAnimations.m_253186_(1.87549F, 0.0F, 0.0F), Interpolations.f_232229_)}));
   }

   /**
    * This is held at x = 2.286183F at every keyframe, the largest of the four tail values. The x
    * values increase from tail_1 to tail_4: 0.31702F, 1.049826F, 1.87549F and 2.286183F.
    */
   private static void addHurtTail4Rotation(AnimationDefinition.Builder builder) {
      builder.m_232279_("tail_4", new AnimationChannel(Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(2.286183F, 0.0F, 0.0F), Interpolations.f_232229_), new Keyframe(0.1F, KeyframeAnimations.m_253186_(2.286183F, 0.0F, 0.0F), Interpolations.f_232229_), new Keyframe(0.2F, KeyframeAnimations.m_253186_(2.286183F, 0.0F, 0.0F), Interpolations.f_232229_), new Keyframe(0.3F, KeyframeAnimations.m_253186_(2.286183F, 0.0F, 0.0F), Interpolations.f_232229_), new Keyframe(0.4F, KeyframeAnimations.m_253186_(2.286183F, 0.0F, 0.0F), Interpolations.f_232229_), new Keyframe(0.5F, KeyframeAnimations.m_253186_(2.286183F, 0.0F, 0.0F), Interpolations.f_232229_), new Keyframe(0.6F, KeyframeAnimations.m_253186_(2.286183F, 0.0F, 0.0F), Interpolations.f_232229_), new Keyframe(0.7F, KeyframeAnimations.m_253186_(2.286183F, 0.0F, 0.0F), Interpolations.f_232229_)}));
   }
}
