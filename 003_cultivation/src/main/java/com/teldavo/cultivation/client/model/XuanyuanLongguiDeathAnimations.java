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
   * Built once when the class loads, so every use shares this single definition.
   */
  public static final AnimationDefinition DEATH = createDeath();

  /**
   * Only the static DEATH field is meant to be used, so no instances are made.
   */
  private XuanyuanLongguiDeathAnimations() {
  }

  /**
   * Collects every death channel into one definition. Each helper adds its channels to the same
   * builder.
   */
  private static AnimationDefinition createDeath() {
    // The 2.8F length matches the last keyframe time of the two body channels below, both at 2.80.
    // If this length changes, retime those final keys with it, or the held end pose no longer
    // reaches the end.
    AnimationDefinition.Builder builder = AnimationDefinition.Builder.m_232275_(2.8F);

    // The two body channels both target "body" and share phase boundaries at 0.40, 1.40 and 2.10
    // s. Retime them together, or the tilt and the sink drift apart.
    addDeathBodyRotation(builder);
    addDeathBodyPosition(builder);
    addDeathNeckRotation(builder);
    addDeathNeckPosition(builder);
    addDeathHeadRotation(builder);
    addDeathJawRotation(builder);
    addDeathWhiskerLRotation(builder);
    addDeathWhiskerRRotation(builder);
    addDeathTail1Rotation(builder);
    addDeathTail2Rotation(builder);
    addDeathTail3Rotation(builder);
    addDeathTailTipRotation(builder);
    addDeathFrontLegLRotation(builder);
    addDeathFrontLegLPosition(builder);
    addDeathFrontShinLRotation(builder);
    addDeathFrontPawLRotation(builder);
    addDeathHindLegLRotation(builder);
    addDeathHindLegLPosition(builder);
    addDeathHindShinLRotation(builder);
    addDeathHindPawLRotation(builder);
    addDeathFrontLegRRotation(builder);
    addDeathFrontLegRPosition(builder);
    addDeathFrontShinRRotation(builder);
    addDeathFrontPawRRotation(builder);
    addDeathHindLegRRotation(builder);
    addDeathHindLegRPosition(builder);
    addDeathHindShinRRotation(builder);
    addDeathHindPawRRotation(builder);

    // Every channel must be added before this call, because the built definition is what DEATH
    // keeps.
    return builder.m_232282_();
  }

  /**
   * Adds the "body" channel on target f_232251_. Its first value stays 0 throughout, and the other
   * two keep a fixed ratio: the third value is always 7/12 of the first. For example, 0.0720 gives
   * 0.0420, and 1.2000 gives 0.7000. Edit both together or the lean changes direction as well as
   * depth.
   */
  private static void addDeathBodyRotation(AnimationDefinition.Builder builder) {
    // The values run in three eased spans: 0 to 0.144 over 0.00-0.40 s, 0.144 to 1.02 over
    // 0.40-1.40 s, and 1.02 to 1.2 over 1.40-2.10 s. Each span hits its halfway value at its
    // midpoint time. For example, at 0.90 s the first value is 0.144 + 0.876 / 2 = 0.582. The
    // easing is carried by the 0.05 s samples themselves, since every key uses the same f_232229_
    // interpolation, so thinning the keys changes the shape of the curve. From 2.10 s to 2.80 s
    // every key repeats 1.2, 0, 0.7, which holds the final pose until the end.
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
   * Adds the "body" channel on target f_232250_. Only the second value moves; the other two are
   * always 0.
   */
  private static void addDeathBodyPosition(AnimationDefinition.Builder builder) {
    // The second value follows the same three-span timing as the rotation channel: 0 to -0.492 by
    // 0.40 s, -0.492 to -3.485 by 1.40 s, and -3.485 to -4.1 by 2.10 s. Each span eases around its
    // midpoint. For example, at 0.90 s the value is -0.492 + (-2.993 / 2) = -1.9885, and at 1.75 s
    // it is -3.485 + (-0.615 / 2) = -3.7925. This channel also has off-grid keys, at 0.016667,
    // 0.383333, 0.416667, 0.466667, 1.333333 and 1.383333 s, which lie on the same curve. Keep all
    // times ascending when adding keys. From 2.10 s the value stays at -4.1 through the last key
    // at 2.80 s.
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
}
